/*
 * Serializable counts of garage spaces, capacity and availability, built empty, parsed from
 * numeric strings, or copied from another instance.
 */
package com.belnenor.pangousa.models;

import android.text.TextUtils;

import java.io.Serializable;

public class GaragePlaces implements Serializable
{

  private static final long serialVersionUID = 1L;

  private int spaces = 0;

  private int capacity = 0;

  /**
   * The default is 9, not 0, both here and when the string constructor receives a null or empty
   * value.
   */
  private int available = 9;


  public GaragePlaces()
  {
    super();
  }


  /**
   * The parameters come in the order capacity, available, spaces, which differs from the field
   * order. TextUtils.isEmpty treats null and "" alike, and non-numeric text makes Integer.parseInt
   * throw NumberFormatException.
   */
  public GaragePlaces( String capacity, String available, String spaces )
  {
    if ( !TextUtils.isEmpty( spaces ) )
      setSpaces( Integer.parseInt( spaces ) );
    else
      setSpaces( 0 );

    if ( !TextUtils.isEmpty( capacity ) )
      setCapacity( Integer.parseInt( capacity ) );
    else
      setCapacity( 0 );

    if ( !TextUtils.isEmpty( available ) )
      setAvailable( Integer.parseInt( available ) );
    else
      setAvailable( 9 );
  }


  public int getCapacity()
  {
    return capacity;
  }


  public void setCapacity( int capacity )
  {
    this.capacity = capacity;
  }


  public int getAvailable()
  {
    return available;
  }


  public void setAvailable( int available )
  {
    this.available = available;
  }


  public int getSpaces()
  {
    return spaces;
  }


  public void setSpaces( int spaces )
  {
    this.spaces = spaces;
  }


  public GaragePlaces( GaragePlaces other )
  {
    this.spaces = other.spaces;
    this.available = other.available;
    this.capacity = other.capacity;
  }
}
