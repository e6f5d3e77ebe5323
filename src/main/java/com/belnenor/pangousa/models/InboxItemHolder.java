/*
 * Converts an epoch value to a local date string once, at construction, using DateTimeUtil.
 */
package com.belnenor.pangousa.models;

import com.belnenor.pangousa.utils.DateTimeUtil;

public class InboxItemHolder
{
  public String date;


  public InboxItemHolder( long epochDate )
  {
    this.date = DateTimeUtil.getStringLocalDateFromEpoch( epochDate );
  }
}
