/*
 * Serializable garage record whose full constructor normalizes raw string input. Null strings
 * become empty, the address and places become fresh copies or new defaults, coordinates are parsed
 * to doubles with 0 as the default, and the rating is cleaned by fixTotalRateFormat. The
 * no-argument constructor sets empty strings and new address and places objects but leaves
 * totalRate null. Setters store whatever they are given, without any normalization.
 */
package com.belnenor.pangousa.models;

import java.io.Serializable;
import java.text.DecimalFormat;

public class BestParkingGarage implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Public and mutable, starting false; within this class it is read only by toString.
   */
  public boolean isOnMap = false;

  private String name;

  private String imgURL;

  private String detailsURL;

  private String totalRate;

  private double longitude;

  private double latitude;

  private GarageAddress address;

  private GaragePlaces garagePlaces;

  public BestParkingGarage()
  {
    detailsURL = "";
    imgURL = "";
    address = new GarageAddress();
    name = "";
    garagePlaces = new GaragePlaces();
  }

  /**
   * Latitude and longitude arrive as strings, and a non-empty, non-numeric value makes
   * Double.parseDouble throw NumberFormatException. detailsURL is stored as given, so it can be
   * null, unlike imgURL and name.
   */
  public BestParkingGarage( final String name, final String imgURL, final String detailsURL, GarageAddress address,
      final String latitude, final String longitude, final String totalRate, GaragePlaces garagePlaces )
  {
    this.detailsURL = detailsURL;
    // Copying through the GaragePlaces copy constructor keeps later changes to the caller's object
    // from reaching this garage.
    this.garagePlaces = ( garagePlaces == null ? new GaragePlaces() : new GaragePlaces( garagePlaces ) );
    this.address = ( address == null ? new GarageAddress() : new GarageAddress( address ) );
    // A null rating or "N/A" becomes "0" before formatting, so fixTotalRateFormat never sees null.
    this.totalRate = ( totalRate == null || totalRate.equals( "N/A" ) ? "0" : totalRate );
        fixTotalRateFormat();
    this.latitude = ( latitude != null && latitude.length() > 0 ) ? Double.parseDouble( latitude ) : 0;
    this.longitude = ( longitude != null && longitude.length() > 0 ) ? Double.parseDouble( longitude ) : 0;
    this.imgURL = ( imgURL == null || imgURL.length() <= 0 ) ? "" : imgURL;
    this.name = ( name == null || name.length() <= 0 ) ? "" : name;
  }


  /**
   * Only rates that contain a dot are reparsed and formatted with the pattern ".#", which keeps at
   * most one fractional digit: "3.46" becomes "3.5" and "0.5" becomes ".5", since the pattern asks
   * for no integer digit. Rates without a dot, such as "4", stay unchanged. DecimalFormat uses the
   * default locale, so the separator in the output may differ from the dot in the input.
   */
  private void fixTotalRateFormat() {
    if ( !this.totalRate.equals( "0" ) ) {
      if ( this.totalRate.contains( "." ) ) {
        double value = Double.parseDouble( this.totalRate );
        DecimalFormat df = new DecimalFormat( ".#" );
        this.totalRate = df.format( value );
      }
    }
  }


  public String getName()
  {
    return name;
  }


  public void setName( String name )
  {
    this.name = name;
  }


  public String getImgURL()
  {
    return imgURL;
  }


  public void setImgURL( String imgURL )
  {
    this.imgURL = imgURL;
  }


  public String getDetailsURL()
  {
    return detailsURL;
  }


  public void setDetailsURL( String detailsURL )
  {
    this.detailsURL = detailsURL;
  }


  public String getTotalRate()
  {
    return totalRate;
  }


  public void setTotalRate( String totalRate )
  {
    this.totalRate = totalRate;
  }


  public double getLongitude()
  {
    return longitude;
  }


  public void setLongitude( double longitude )
  {
    this.longitude = longitude;
  }


  public double getLatitude()
  {
    return latitude;
  }


  public void setLatitude( double latitude )
  {
    this.latitude = latitude;
  }


  public GarageAddress getAddress()
  {
    return address;
  }


  public void setAddress( GarageAddress address )
  {
    this.address = address;
  }


  public GaragePlaces getGaragePlaces()
  {
    return garagePlaces;
  }


  public void setGaragePlaces( GaragePlaces garagePlaces )
  {
    this.garagePlaces = garagePlaces;
  }


  @Override
  public String toString()
  {
    return "BestParkingGarage [name=" + name + ", imgURL=" + imgURL + ", detailsURL=" + detailsURL + ", totalRate="
        + totalRate + ", longitude=" + longitude + ", latitude=" + latitude + ", address=" + address
        + ", garagePlaces=" + garagePlaces + ", isOnMap=" + isOnMap + "]";
  }
}
