package com.belnenor.pangousa.models;

/**
 * Represents information about the current user.
 */
public class DriverInfo
{
  // the currently logged in user's username
  private String userName;

  // the phone number of the user
  private String phoneNumber;

  // the current location of the user
  private ParkingLocation currentLocation;

  // the default on the street parking location
  private ParkingLocation defaultOnstreetLocation;

  // the default off the street parking location
  private ParkingLocation defaultOffstreetLocation;

  // the default valet parking location
  private ParkingLocation defaultValetLocation;

  // the parking types that can be seen on the driver's map
  private int visibleParkingTypes;

  // the parking types that the driver has subscribed for
  private int allowedParkingTypes;

  // the title displayed on the account information
  private String accountInformationTitle;

  // the url of the account information
  private String accountInformationUrl;

  // true if the driver is a prepaid user
  private boolean isPrepaidUser;

  /**
   * Unlike most models here, this class is not Serializable and has no constructor, so all fields
   * start null, 0 or false.
   */
  private boolean validationCodeEnabled;


  public String getUserName()
  {
    return userName;
  }


  public void setUserName( String userName )
  {
    this.userName = userName;
  }


  public String getPhoneNumber()
  {
    return phoneNumber;
  }


  public void setPhoneNumber( String phoneNumber )
  {
    this.phoneNumber = phoneNumber;
  }


  /**
   * Getters return the stored ParkingLocation object itself. Any change made through a returned
   * location changes this driver's data.
   */
  public ParkingLocation getCurrentLocation()
  {
    return currentLocation;
  }


  public void setCurrentLocation( ParkingLocation currentLocation )
  {
    this.currentLocation = currentLocation;
  }


  public ParkingLocation getDefaultOnstreetLocation()
  {
    return defaultOnstreetLocation;
  }


  public void setDefaultOnstreetLocation( ParkingLocation defaultOnstreetLocation )
  {
    this.defaultOnstreetLocation = defaultOnstreetLocation;
  }


  public ParkingLocation getDefaultOffstreetLocation()
  {
    return defaultOffstreetLocation;
  }


  public void setDefaultOffstreetLocation( ParkingLocation defaultOffstreetLocation )
  {
    this.defaultOffstreetLocation = defaultOffstreetLocation;
  }


  public ParkingLocation getDefaultValetLocation()
  {
    return defaultValetLocation;
  }


  public void setDefaultValetLocation( ParkingLocation defaultValetLocation )
  {
    this.defaultValetLocation = defaultValetLocation;
  }


  /**
   * Stored as a raw int and never checked or converted here. Callers must agree on its meaning
   * with allowedParkingTypes.
   */
  public int getVisibleParkingTypes()
  {
    return visibleParkingTypes;
  }


  public void setVisibleParkingTypes( int visibleParkingTypes )
  {
    this.visibleParkingTypes = visibleParkingTypes;
  }


  public int getAllowedParkingTypes()
  {
    return allowedParkingTypes;
  }


  public void setAllowedParkingTypes( int allowedParkingTypes )
  {
    this.allowedParkingTypes = allowedParkingTypes;
  }


  public String getAccountInformationTitle()
  {
    return accountInformationTitle;
  }


  public void setAccountInformationTitle( String accountInformationTitle )
  {
    this.accountInformationTitle = accountInformationTitle;
  }


  public String getAccountInformationUrl()
  {
    return accountInformationUrl;
  }


  public void setAccountInformationUrl( String accountInformationUrl )
  {
    this.accountInformationUrl = accountInformationUrl;
  }


  /**
   * Reads the field isPrepaidUser. Following the usual bean naming, its setter is setPrepaidUser.
   */
  public boolean isPrepaidUser()
  {
    return isPrepaidUser;
  }


  public void setPrepaidUser( boolean isPrepaidUser )
  {
    this.isPrepaidUser = isPrepaidUser;
  }


  /**
   * Defaults to false until set. CarStatus keeps its own validation flag separately.
   */
  public boolean isValidationCodeEnabled()
  {
    return validationCodeEnabled;
  }


  public void setValidationCodeEnabled( boolean validationCodeEnabled )
  {
    this.validationCodeEnabled = validationCodeEnabled;
  }

}
