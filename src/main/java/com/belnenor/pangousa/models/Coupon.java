/*
 * Plain coupon record whose public string fields default to empty. getRedemptiontype maps the
 * free-text RedemptionType onto the Redemptiontype enum.
 */
package com.belnenor.pangousa.models;

public class Coupon {
  public static enum Redemptiontype {
    NONE, BARCODE, BARCODEREDEEM, REVERSEQR
  }

  public String link="";

  public int image_id;

  public int LocationID;

  public String Title="";

  public String QR_Image="";

  public String small_image="";

  public String large_image="";

  public String organizationName="";

  public String description="";

  public String userID="";

  public String RedemptionType="";


  /**
   * Each constant name is matched case-insensitively, so "barcode" gives BARCODE. Null, empty or
   * unknown text gives NONE.
   */
  public Redemptiontype getRedemptiontype() {
    if ( RedemptionType != null ) {
      for ( Redemptiontype type : Redemptiontype.values() ) {
        if ( RedemptionType.equalsIgnoreCase( type.name() ) )
          return type;
      }
    }
    return Redemptiontype.NONE;
  }
}
