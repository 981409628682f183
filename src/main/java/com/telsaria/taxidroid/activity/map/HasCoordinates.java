/*
 * Boxed latitude and longitude of something that can be placed on the map.
 */
package com.telsaria.taxidroid.activity.map;

public interface HasCoordinates
{
  Double getLatitude();

  Double getLongitude();
}
