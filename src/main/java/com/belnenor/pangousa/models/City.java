/*
 * Serializable city record with public fields: coordinates, space-length bounds, a sensitivity
 * value, its Zone list, a type code, and a default flag stored as an int.
 */
package com.belnenor.pangousa.models;

import java.io.Serializable;
import java.util.ArrayList;

public class City implements Serializable
{

  private static final long serialVersionUID = 1L;

  public int id;

  public String name;

  public double Longitude;

  public double Latitude;

  public int maxSpaceLength;

  public int minSpaceLength;

  public int locationSensetivity;

  public ArrayList<Zone> zones;

  public int cityType;

  public int isDeafult;

}
