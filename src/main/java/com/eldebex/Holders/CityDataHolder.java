/*
 * Holds one selectable city: its id, display name, centre coordinates and search radius, all set
 * by the single constructor.
 */
package com.eldebex.Holders;

/**
 * A city that can be picked instead of the device's location: its centre and the radius, in km,
 * that its events are searched within.
 */
public class CityDataHolder {

	public int id;
	public String name;
	public double latitude;
	public double longitude;
	public int radius;

	public CityDataHolder(int id, String name, double latitude, double longitude, int radius) {
		this.id = id;
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
	}
}
