/*
 * Map location holding a latitude, a longitude and an optional marker drawable; the public double
 * fields are also exposed boxed through HasCoordinates.
 */
package com.telsaria.taxidroid.activity.map;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class MapPoint implements Serializable, HasCoordinates
{
  private static final long serialVersionUID = -5406326312842152155L;

  /**
   * Null unless set; the location task sets it on each update when a rotating drawable is given.
   */
  public Drawable marker;

  public double latitude;

  public double longitude;

  public MapPoint(double latitude, double longitude)
  {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public MapPoint(Drawable marker, double latitude, double longitude)
  {
    this(latitude, longitude);

    this.marker = marker;
  }

  public Double getLatitude()
  {
    return latitude;
  }

  public Double getLongitude()
  {
    return longitude;
  }
}
