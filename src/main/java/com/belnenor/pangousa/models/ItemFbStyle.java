/*
 * Mutable menu item holding a display name, a Drawable icon and a constant from the nested
 * menuType enum.
 */
package com.belnenor.pangousa.models;

import android.graphics.drawable.Drawable;

public class ItemFbStyle
{

  private String name;

  private Drawable image;

  private menuType type;


  public ItemFbStyle( String name, menuType type, Drawable image )
  {
    this.type = type;
    this.name = name;
    this.image = image;
  }


  public String getName()
  {
    return name;
  }


  public void setName( String name )
  {
    this.name = name;
  }


  public Drawable getImage()
  {
    return image;
  }


  public void setImage( Drawable image )
  {
    this.image = image;
  }


  public menuType getType()
  {
    return type;
  }


  public void setType( menuType type )
  {
    this.type = type;
  }

  /**
   * Adding or reordering constants changes their ordinal values. The trailing comma after SHARE is
   * legal Java.
   */
  public enum menuType
  {
    MAIN_MAP, PARKING_HISTORY, MY_ACCOUNT, INBOX, PAY_TICKET, FILL_URBS, FIND_MY_CAR, COUPONS, INFO, CONTACT_US, RATE_US, SETTINGS, SHARE,
  }
}
