/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
 * Own code with only the members the app calls; no map tiles are drawn.
 */
package com.google.android.maps;

import android.app.Activity;

/** An activity that shows a MapView. */
public abstract class MapActivity extends Activity {

	/** Whether the map shows a route; asked of every map activity. */
	protected abstract boolean isRouteDisplayed();
}
