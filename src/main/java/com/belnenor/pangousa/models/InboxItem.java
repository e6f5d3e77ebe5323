/*
 * Serializable inbox entry pairing a long date with a list of InboxMessage objects. The list
 * reference is stored and returned as is, so callers share one list.
 */
package com.belnenor.pangousa.models;

import java.io.Serializable;
import java.util.ArrayList;

public class InboxItem implements Serializable
{
  private static final long serialVersionUID = 1L;

  private long date;

  private ArrayList<InboxMessage> messages;


  public long getDate()
  {
    return date;
  }


  public void setDate( long date )
  {
    this.date = date;
  }


  public ArrayList<InboxMessage> getMessages()
  {
    return messages;
  }


  public void setMessages( ArrayList<InboxMessage> messages )
  {
    this.messages = messages;
  }
}
