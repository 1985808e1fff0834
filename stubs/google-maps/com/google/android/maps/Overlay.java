/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
 * Own code with only the members the app calls; no map tiles are drawn.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/** Something drawn over a MapView that may take its touch events. */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true if the event was handled here; then the map does not pan. */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}
}
