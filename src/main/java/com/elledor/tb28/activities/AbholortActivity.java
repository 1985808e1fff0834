/*
 * Lets the user pick a pickup point on a map. The map centre, or the device position fetched from
 * TaxiApplication, is reverse-geocoded into a Store.FavouriteLocation held in currentLocation. The
 * inner MyOverlay geocodes on every finger lift, keeps a single marker at the chosen point and
 * writes the address text below the map. The OK button returns the location as XML in the
 * RESULT_LOCATION extra, and the favourite button opens a naming dialog that passes the location
 * to TaxiApplication. Without an active network the activity shows only an alert that finishes it.
 */
package com.elledor.tb28.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.elledor.tb28.R;
import com.elledor.tb28.Store;
import com.elledor.tb28.TaxiApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AbholortActivity extends MapActivity
implements LocationListener, View.OnClickListener
{
	private static final String TAG = "Taxi-Map";
	public static final String RESULT_LOCATION = "location";

	/**
	 * Address text shown under the map and used as the marker title; it is reset to empty on every
	 * overlay update.
	 */
	private String locInfo;

	private MyOverlay overlay;

	/**
	 * Null until a geocode succeeds, and cleared at the start of each overlay update. A touch that
	 * is not a lift therefore clears it until the next lift geocodes again.
	 */
	private Store.FavouriteLocation currentLocation;

	/**
	 * Set true only when the last geocoded address had both a thoroughfare and a city. It keeps
	 * its old value when a geocode returns no address.
	 */
	private boolean infoComplete;
	@Override
	protected boolean isRouteDisplayed()
	{
		return false;
	}

	/**
	 * The location callbacks do nothing here; the device position is fetched from TaxiApplication
	 * when the position button is pressed.
	 */
	public void onLocationChanged(Location location) {
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports this activity as the top one to TaxiApplication; it is paired with the call in
		// onPause.
		TaxiApplication.handleTopActivityResumed(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}

	public void onCreate(Bundle savedInstanceState) {
		


		super.onCreate(savedInstanceState);
		setContentView(R.layout.abholort);
		setTheme(android.R.style.Theme_Black);
		ConnectivityManager con = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

		// getActiveNetworkInfo returns null when no network is connected. In that case the map and
		// buttons are never set up, because geocoding needs the network.
		if (con.getActiveNetworkInfo() != null) {

			// Initialise a series of buttons 	
			Button positionButton = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
			Button favSelectButton = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);		
			Button okButton = (Button) findViewById(R.id.abholort_ok_btn);

			// Obtain the MapView from the layout
			MapView map=(MapView)findViewById(R.id.mymap);

			// Create the marker overlay
			Drawable drawable=this.getResources().getDrawable(R.drawable.dot);		
			// The dot drawable is anchored at its bottom centre by the MyOverlay constructor.
			overlay=new MyOverlay(drawable);

			// Add the overlay to the MapView
			map.getOverlays().add(overlay);			

			// Add the zoom overlay
			map.setBuiltInZoomControls(true);

			map.getController().setZoom(15);

			positionButton.setOnClickListener(this);
			favSelectButton.setOnClickListener(this);
			okButton.setOnClickListener(this);
			
			// And update the overlay
			overlay.update(map, true);
			doTestForInitialHelp();
		} else {
			new AlertDialog.Builder(this)
			.setTitle(R.string.Alert_NetworkError_Title)
			.setMessage(R.string.Alert_NetworkError_Message)
			.setCancelable(false)
			.setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.show();
		}
	}
	
	/**
	 * Shows the move-the-map hint only once. The firstStart flag in this activity's private
	 * preferences is cleared before the dialog appears, so later starts return early.
	 */
	private void doTestForInitialHelp() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs.getBoolean("firstStart", true) == true) {
			prefs.edit().putBoolean("firstStart", false).commit();
		} else {
			return;
		}
		new AlertDialog.Builder(this)
		.setTitle(R.string.Alert_AdviceToMoveMap_Title)
		.setMessage(R.string.Alert_AdviceToMoveMap_Message)
		.setPositiveButton(R.string.Button_OK, null)
		.show();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.abholort_aktuelle_pos_btn:
			// Obtain the MapView from the layout
			MapView map=(MapView)findViewById(R.id.mymap);			
			MapController mapControl = map.getController();

			Store.FavouriteLocation tmp =	((TaxiApplication)getApplication()).getCurrentLocation();
			if (tmp != null) {
				currentLocation = tmp;
				// GeoPoint takes microdegrees: for example, 48.137154 becomes 48137154, and the
				// int cast truncates any further digits.
				GeoPoint newPoint =
					new GeoPoint(
							(int)(currentLocation.latitude*1E6), 
							(int)(currentLocation.longitude*1E6));
				mapControl.animateTo(newPoint);
				// The point is passed explicitly so that the device position is geocoded rather
				// than the map centre, which is still moving during the animation.
				overlay.update(map, true, newPoint);
				Toast.makeText(this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.abholort_fav_hinzufuegen_btn:
			doHandle_abholort_fav_hinzufuegen_btn();
			break;
		case R.id.abholort_ok_btn:
			// no location resolved yet, nothing to return
			if (currentLocation == null) {
				Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
				break;
			}
			Intent result = new Intent();
			// The caller receives XML that Store.FavouriteLocation.parseXML can read back.
			result.putExtra(RESULT_LOCATION, currentLocation.toXML());
			setResult(RESULT_OK, result);
			finish();
			break;

		}	
	}
	
	private void doHandle_abholort_fav_hinzufuegen_btn() {
		// Saving needs both a geocoded location and a complete street and city.
		if (currentLocation == null || !infoComplete) {
			Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
			return;
		}
		
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_fav_hinzufuegen);
		// set the custom dialog components - text and button
		dialog.setTitle(R.string.Button_StoreAsFavourite);
		dialog.show();
		
		TextView city = (TextView) dialog.findViewById(R.id.dialog_fav_hizufuegen_city);
		TextView street = (TextView) dialog.findViewById(R.id.dialog_fav_hizufuegen_street);		
		final Button buttonOK = (Button) dialog.findViewById(R.id.dialog_fav_hizufuegen_speichern_button);
		
		if (infoComplete) {
			city.setText(currentLocation.city);
			street.setText(currentLocation.street + " " + currentLocation.streetNumber);
		} else {
			city.setText(R.string.Notice_MapView_UnknownLocation);
		}

		buttonOK.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				EditText nameET = (EditText)dialog.findViewById(R.id.dialog_fav_hizufuegen_fav_name_edit);				
				// Writes the typed name onto currentLocation itself and then hands that same
				// object to TaxiApplication.
				currentLocation.name = nameET.getText().toString();	
				dialog.dismiss();		
				
				TaxiApplication myApplication = TaxiApplication.getInstance(AbholortActivity.this);

				myApplication.addFavoriteLocation(currentLocation);
			}
		});
	}
	

	/**
	 * Map overlay that holds at most one marker and turns the touched or given point into
	 * currentLocation and locInfo.
	 */
	private class MyOverlay extends ItemizedOverlay<OverlayItem> {

		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

		public MyOverlay(Drawable defaultMarker)
		{
			super(boundCenterBottom(defaultMarker));
		}

		// Add another marker to the overlay
		public void addOverlay(OverlayItem overlay) {
			// Right now we accept only one marker
			if (mOverlays.size() == 0)
				mOverlays.add(overlay);
			else
				mOverlays.set(0, overlay);
			// populate must run after each change so that ItemizedOverlay re-reads size and
			// createItem.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		@Override
		public int size() {
			return mOverlays.size();
		}

		@Override
		public boolean onTouchEvent(MotionEvent e, MapView mapView) {
			// Every touch event runs update. Only ACTION_UP geocodes; any other action clears the
			// location and shows an empty address line.
			update(mapView, e.getAction() == MotionEvent.ACTION_UP);
			return super.onTouchEvent(e, mapView);
		}

		public void update(MapView mapView, boolean finger) {
			// The point used is the current map centre, which is where the map was dragged to.
			update(mapView, finger, mapView.getMapCenter());
		}

		public void update(MapView map, boolean finger, GeoPoint point) {

			locInfo = "";

			currentLocation = null;
			// When finger is false, geocoding is skipped, so currentLocation stays null and
			// locInfo stays empty, but the marker still moves to the point.
			if (finger)
				try
			{
					// Reverse-geocode the point to an address
					double latitude = point.getLatitudeE6()/1E6;
					double longitude = point.getLongitudeE6()/1E6;
					Geocoder geoCoder = 
						new Geocoder(
								getApplicationContext());
					// Runs synchronously on the calling thread and asks for at most one address.
					// An empty list leaves currentLocation null.
					List<Address> results = 
						geoCoder.getFromLocation(
								latitude, 
								longitude, 
								1);

					Iterator<Address> locations = results.iterator();				

					if(locations.hasNext())
					{
						Address loc = locations.next();					
						Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
						newLocation.latitude = latitude;
						newLocation.longitude = longitude;
						// Starts as true, and a missing street or city sets it false. The partial
						// location is still stored in currentLocation and can be returned with OK.
						infoComplete = true;
						if (loc.getThoroughfare() != null) {
							newLocation.street = loc.getThoroughfare();
							if ((loc.getFeatureName() != null) && !loc.getFeatureName().equals(loc.getThoroughfare()))
								newLocation.streetNumber = loc.getFeatureName();
							else
								newLocation.streetNumber = "";
						} else 
							infoComplete = false;
						// Uses the same city fallback as Store.makeFavouriteLocation.
						if (loc.getLocality() != null) {
							newLocation.city = loc.getLocality();
						} else if (loc.getSubAdminArea() != null)
							newLocation.city = loc.getSubAdminArea();
						else {						
							infoComplete = false;
						}

						// For example, city Berlin, street Hauptstrasse and number 5 give "Berlin,
						// Hauptstrasse 5". An incomplete address shows only the unknown-location
						// notice.
						if (infoComplete) 
							locInfo = newLocation.city + ", " + newLocation.street + " " + newLocation.streetNumber;
						else
							locInfo +=  getText(R.string.Notice_MapView_UnknownLocation);
						currentLocation = newLocation;
					}
			} catch (IOException ex)
			{
				// When the geocoder fails, currentLocation stays null and the address line stays
				// empty.
				Log.e(TAG, "Failed to get location info", ex);
			}

			 TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
			 results.setText(locInfo); 

			// Replaces the single marker, using the address text as its title.
			addOverlay(new OverlayItem(point, locInfo, ""));
		}
	}
}
