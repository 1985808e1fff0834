/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
 * Own code with only the members the app calls; no map tiles are drawn.
 */
package com.google.android.maps;

/** One marked point of an ItemizedOverlay. */
public class OverlayItem {
	private final GeoPoint point;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		// Title and snippet are dropped here; the add-on's OverlayItem keeps them for getTitle and
		// getSnippet.
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}
}
