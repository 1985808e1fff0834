/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
 * Own code with only the members the app calls; no map tiles are drawn.
 */
package com.google.android.maps;

/** A point on the earth in microdegrees (degrees * 1E6). */
public class GeoPoint {
	/**
	 * Unlike the add-on's GeoPoint, this class has no equals or hashCode, so two points with the
	 * same coordinates are not equal.
	 */
	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
