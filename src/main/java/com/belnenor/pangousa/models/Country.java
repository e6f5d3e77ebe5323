/*
 * Serializable country entry holding a flag URL, a name, a prefix and a default flag. All of them
 * are filled through setters after the no-argument constructor.
 */
package com.belnenor.pangousa.models;

import java.io.Serializable;

public class Country implements Serializable
{

  private static final long serialVersionUID = 1L;

  /**
   * The accessors are named getCountryFlagURL and setCountryFlagURL while the field keeps this
   * spelling. Renaming the field would stop Java serialization from matching data written under
   * the current name.
   */
  private String CountrFlagURL;

  private String CountryName;

  private String CountryPrefix;

  private boolean isDefault;


  public Country()
  {
    super();
  }


  public String getCountryFlagURL()
  {
    return CountrFlagURL;
  }


  public void setCountryFlagURL( String countrFlagURL )
  {
    CountrFlagURL = countrFlagURL;
  }


  public String getCountryName()
  {
    return CountryName;
  }


  public void setCountryName( String countryName )
  {
    CountryName = countryName;
  }


  public String getCountryPrefix()
  {
    return CountryPrefix;
  }


  public void setCountryPrefix( String countryPrefix )
  {
    CountryPrefix = countryPrefix;
  }


  public boolean isDefault()
  {
    return isDefault;
  }


  public void setDefault( boolean isDefault )
  {
    this.isDefault = isDefault;
  }

}
