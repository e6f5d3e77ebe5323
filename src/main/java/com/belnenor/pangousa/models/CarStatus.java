/*
 * Serializable snapshot of one car's parking session: charges, balance, start and end times,
 * location, validation flags and an optional permit. It is built empty or copied from another
 * CarStatus or from a ParkingHistory, and both copies rebuild the location rather than sharing it.
 * Times are stored as raw longs and are multiplied by 1000 only when exposed as strings. getPermit
 * hides a permit whose permit_id is 0, and toString leaves the permit out.
 */
package com.belnenor.pangousa.models;

import java.io.Serializable;

public class CarStatus implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String currencySymbol;

  private String car_no;

  private String parkingTime = "";

  private String nickName = "";

  private ParkingLocation location;

  private float actual_charge;

  private float balance;

  private boolean parked;

  private long lastModifiedTime;

  private long end_time;

  private long start_time;

  private int parkingType = 0;

  private boolean get_my_car_request_sent;

  private boolean validation_enabled;

  private double convenienceFee;

  private String validationCode = "";

  /**
   * No setter exists in this class, and isReminderServiceOn treats only the value 1 as on.
   */
  private int hasReminderService;

  private Permit permit;


  /**
   * Numeric fields and flags keep their zero or false defaults, and permit stays null, so
   * getPermit returns null on a fresh instance.
   */
  public CarStatus()
  {
    currencySymbol = "";
    parkingTime = "";
    nickName = "";
    car_no = "";
    parkingType = 0;
    end_time = 0;
    start_time = 0;
    location = new ParkingLocation();
  }


  /**
   * The location is rebuilt through new ParkingLocation, and a null location becomes a fresh
   * default one. validationCode, hasReminderService and permit are not assigned here.
   */
  public CarStatus( CarStatus other )
  {
    this.car_no = other.car_no;
    this.actual_charge = other.actual_charge;
    this.balance = other.balance;
    this.currencySymbol = other.currencySymbol;
    this.parked = other.parked;
    this.lastModifiedTime = other.lastModifiedTime;
    this.location = ( other.location == null ? new ParkingLocation() : new ParkingLocation( other.location ) );
    this.end_time = other.end_time;
    this.start_time = other.start_time;
    this.parkingTime = other.parkingTime;
    this.parkingType = other.parkingType;
    this.validation_enabled = other.validation_enabled;
    this.get_my_car_request_sent = other.get_my_car_request_sent;
    this.convenienceFee = other.convenienceFee;
    this.nickName = other.nickName;
  }


  /**
   * Field names differ from the source: lastModified feeds lastModifiedTime, validationCodeEnabled
   * feeds validation_enabled, and valetRequestSent feeds get_my_car_request_sent. balance is not
   * copied and stays 0.
   */
  public CarStatus( ParkingHistory other )
  {
    this.car_no = other.car_no;
    // The explicit cast narrows the source charge to float, so digits beyond float precision are
    // dropped.
    this.actual_charge = (float)other.actual_charge;
    this.currencySymbol = other.currencySymbol;
    this.parked = other.parked;
    this.lastModifiedTime = other.lastModified;
    this.location = ( other.location == null ? new ParkingLocation() : new ParkingLocation( other.location ) );
    this.end_time = other.end_time;
    this.start_time = other.start_time;
    this.parkingTime = other.parkingTime;
    this.parkingType = other.parkingType;
    this.validation_enabled = other.validationCodeEnabled;
    this.get_my_car_request_sent = other.valetRequestSent;
    this.convenienceFee = other.convenienceFee;
    this.nickName = other.nickName;
  }


  public float getActual_charge()
  {
    return actual_charge;
  }


  public void setActual_charge( float actual_charge )
  {
    this.actual_charge = actual_charge;
  }


  public float getBalance()
  {
    return balance;
  }


  public void setBalance( float balance )
  {
    this.balance = balance;
  }


  public String getCar_no()
  {
    return car_no;
  }


  public void setCar_no( String car_no )
  {
    this.car_no = car_no;
  }


  public double getConvenienceFee()
  {
    return convenienceFee;
  }


  public void setConvenienceFee( double convenienceFee )
  {
    this.convenienceFee = convenienceFee;
  }


  public String getCurrencySymbol()
  {
    return currencySymbol;
  }


  public void setCurrencySymbol( String currencySymbol )
  {
    this.currencySymbol = currencySymbol;
  }


  public long getEnd_time()
  {
    return end_time;
  }


  public void setEnd_time( long end_time )
  {
    this.end_time = end_time;
  }


  public boolean isGet_my_car_request_sent()
  {
    return get_my_car_request_sent;
  }


  public void setGet_my_car_request_sent( boolean get_my_car_request_sent )
  {
    this.get_my_car_request_sent = get_my_car_request_sent;
  }


  public long getLastModifiedTime()
  {
    return lastModifiedTime;
  }


  public void setLastModifiedTime( long lastModifiedTime )
  {
    this.lastModifiedTime = lastModifiedTime;
  }


  public ParkingLocation getParkingLocation()
  {
    return location;
  }


  /**
   * Stores the reference as given, with no copy and no null replacement, unlike the constructors.
   */
  public void setParkingLocation( ParkingLocation parkingLocation )
  {
    this.location = parkingLocation;
  }


  public boolean isParked()
  {
    return parked;
  }


  public void setParked( boolean parked )
  {
    this.parked = parked;
  }


  public String getParkingTime()
  {
    return parkingTime;
  }


  public void setParkingTime( String parkingTime )
  {
    this.parkingTime = parkingTime;
  }


  public int getParkingType()
  {
    return parkingType;
  }


  public void setParkingType( int parkingType )
  {
    this.parkingType = parkingType;
  }


  /**
   * The long is multiplied by 1000 before string conversion: a start_time of 1500 yields
   * "1500000", and an unset time yields "0". This and getParkingEndTime are the only readers of
   * the raw times here.
   */
  public String getParkingStartTime()
  {
    return start_time * 1000 + "";
  }


  /**
   * Same scaling as getParkingStartTime: an end_time of 90 yields "90000".
   */
  public String getParkingEndTime()
  {
    return end_time * 1000 + "";
  }


  public void setStart_time( long start_time )
  {
    this.start_time = start_time;
  }


  public boolean isValidation_enabled()
  {
    return validation_enabled;
  }


  public void setValidation_enabled( boolean validation_enabled )
  {
    this.validation_enabled = validation_enabled;
  }


  public String getNickName()
  {
    return nickName;
  }


  public void setNickName( String nickName )
  {
    this.nickName = nickName;
  }


  public boolean isReminderServiceOn()
  {
    return hasReminderService == 1;
  }


  public String getValidationCode()
  {
    return validationCode;
  }


  public void setValidationCode( String validationCode )
  {
    this.validationCode = validationCode;
  }


  @Override
  public String toString()
  {
    return "CarStatus [actual_charge=" + actual_charge + ", balance=" + balance + ", car_no=" + car_no
        + ", convenienceFee=" + convenienceFee + ", currencySymbol=" + currencySymbol + ", end_time=" + end_time
        + ", get_my_car_request_sent=" + get_my_car_request_sent + ", lastModifiedTime=" + lastModifiedTime
        + ", location=" + location + ", parked=" + parked + ", parkingTime=" + parkingTime + ", nickName=" + nickName
        + ", parkingType=" + parkingType + ", start_time=" + start_time + ", validation_enabled=" + validation_enabled
        + ", hasReminderService=" + hasReminderService + ", validationCode=" + validationCode + "]";
  }


  /**
   * Returns null both when no permit is set and when permit_id is 0, so callers cannot tell those
   * two cases apart.
   */
  public Permit getPermit()
  {
    if ( permit == null || permit.permit_id == 0 )
      return null;
    return permit;
  }


  public void setPermit( Permit permit )
  {
    this.permit = permit;
  }


}
