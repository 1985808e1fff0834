/*
 * Lets the user pick a pickup location on a map. The map centre, or the device position taken from
 * the application, is reverse-geocoded into a FavouriteLocation and shown as a single marker with
 * an address line. OK returns it to the caller as XML, and the favourite button saves it under a
 * name. The inner overlay's update methods own the shared state: each call clears locInfo and
 * currentLocation, then refills them and infoComplete from the geocoder. Touching the map re-runs
 * update, but geocoding happens only when the finger lifts. Without an active network connection
 * only a non-cancelable error dialog is shown, and confirming it finishes the activity.
 */
package com.elledor.tb3.activities;

import android.app.AlertDialog;
import android.app.Dialog;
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
import com.elledor.tb3.R;
import com.elledor.tb3.Store;
import com.elledor.tb3.TaxiApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AbholortActivity extends MapActivity implements LocationListener,
		View.OnClickListener {

	private static final String TAG = "Taxi-Map";
	
	/**
	 * Intent extra key under which OK returns the chosen location as FavouriteLocation XML.
	 */
	public static final String RESULT_LOCATION = "location";
	
	/**
	 * Label text for the marker and the address line; it stays empty until a geocode result
	 * arrives.
	 */
	private String locInfo;
	/**
	 * True only when the last geocode result had both a street and a city, and it gates saving as
	 * a favourite; it is not changed when the geocoder returns no address.
	 */
	private boolean infoComplete;

	/**
	 * The selected address; while it is null, OK and the favourite button show a failure toast
	 * instead of acting.
	 */
	private Store.FavouriteLocation currentLocation;

	private MyOverlay overlay;
	
	@Override
	public void onResume(){
	  super.onResume();
	  // Reports to the application that this activity is in front; it is paired with the call in
	  // onPause.
	  TaxiApplication.handleTopActivityResumed(this);
	}
	
	@Override
	public void onPause(){
	  super.onPause();
	  TaxiApplication.handleTopActivityPaused(this);
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.abholort);
		setTheme(android.R.style.Theme_Black);
		ConnectivityManager con = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is connected; the map, overlay and
		// buttons are set up only in the connected case.
		if (con.getActiveNetworkInfo() != null) {
			
			Button positionButton = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
			Button favSelectButton = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
			Button okButton = (Button) findViewById(R.id.abholort_ok_btn);
			
			MapView map = (MapView) findViewById(R.id.mymap);
			
			Drawable marker = getResources().getDrawable(R.drawable.dot);
			overlay = new MyOverlay(marker);
			
			map.getOverlays().add(overlay);
			map.setBuiltInZoomControls(true);
			map.getController().setZoom(15);
			
			positionButton.setOnClickListener(this);
			favSelectButton.setOnClickListener(this);
			okButton.setOnClickListener(this);
	
			// Geocodes the initial map centre, so the marker and address appear before any touch.
			overlay.update(map, true);
	
			doTestForInitialHelp();
		}
		else {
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

	private void doTestForInitialHelp() {
		SharedPreferences p = getPreferences(MODE_PRIVATE);
		
		if(p.getBoolean("firstStart", true)) {
			// The flag is committed before the dialog is shown, so the hint appears only on the
			// first creation of this activity, even if the dialog is never confirmed.
			p.edit().putBoolean("firstStart", false).commit();
			
			new AlertDialog.Builder(this)
			.setTitle(R.string.Alert_AdviceToMoveMap_Title)
			.setMessage(R.string.Alert_AdviceToMoveMap_Message)
			.setPositiveButton(R.string.Button_OK, null)
			.show();
		}
	}

	
	public void onClick(View v) {
		
		final int id = v.getId();
		if (id == R.id.abholort_aktuelle_pos_btn) {
			MapView map = (MapView) findViewById(R.id.mymap);
			MapController mapControl =  map.getController();
			Store.FavouriteLocation tmp  = ((TaxiApplication) getApplication()).getCurrentLocation();
			if (tmp != null) {
				currentLocation = tmp;
				// Degrees become integer microdegrees for GeoPoint, e.g. 52.520008 becomes
				// 52520008; the cast drops any further digits.
				GeoPoint newPoint = new GeoPoint((int)(currentLocation.latitude*1000000),(int)(currentLocation.longitude*1000000));
				mapControl.animateTo(newPoint);
				// update clears currentLocation and replaces it with the reverse-geocoded result
				// for newPoint, so the value assigned above survives only as the map target; if
				// geocoding finds nothing, currentLocation ends up null.
				overlay.update(map, true, newPoint);
				Toast.makeText(this, R.string.TOAST_LocatingSuccess,Toast.LENGTH_SHORT).show();
				}
			else {
				Toast.makeText(this, R.string.TOAST_LocatingFails,Toast.LENGTH_SHORT).show();
			}
		} else if (id == R.id.abholort_fav_hinzufuegen_btn) {
			doHandle_abholort_fav_hinzufuegen_btn();
		} else if (id == R.id.abholort_ok_btn) {

			// currentLocation stellt die gewählte Adresse dar
			if (currentLocation != null) {
				Intent result = new Intent();
				result.putExtra(RESULT_LOCATION, currentLocation.toXML());
				setResult(RESULT_OK, result);
				finish();
			} else {
				Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
			}
		}
	}


	private void doHandle_abholort_fav_hinzufuegen_btn() {
		// Saving requires a complete geocode result with both street and city; otherwise a failure
		// toast is shown.
		if ((currentLocation != null) && infoComplete) {
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_fav_hinzufuegen);
			dialog.setTitle(R.string.Button_StoreAsFavourite);

			dialog.show();

			TextView city = (TextView) dialog.findViewById(R.id.dialog_fav_hizufuegen_city);
			TextView street = (TextView) dialog.findViewById(R.id.dialog_fav_hizufuegen_street);
			Button buttonOK = (Button) dialog.findViewById(R.id.dialog_fav_hizufuegen_speichern_button);

			if (infoComplete) {
				city.setText(currentLocation.city);
				street.setText(currentLocation.street + " " + currentLocation.streetNumber);
			} else {
				city.setText(R.string.Notice_MapView_UnknownLocation);
			}

			buttonOK.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					EditText nameET = (EditText) dialog
							.findViewById(R.id.dialog_fav_hizufuegen_fav_name_edit);
					// Writes the typed name into the selected location object itself, then hands
					// that same object to the application; an empty field gives an empty name.
					currentLocation.name = nameET.getText().toString();
					
					dialog.dismiss();
					TaxiApplication myApplication 
					   = TaxiApplication.getInstance(AbholortActivity.this);
					myApplication.addFavoriteLocation(currentLocation);
				}
			});
		} else {

			Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();

		}

	}

	/**
	 * MapActivity requires this; no route is drawn on this map, so it returns false.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Holds at most one marker, the current pick, and refreshes the activity's shared location
	 * state on every update.
	 */
	private class MyOverlay extends ItemizedOverlay<OverlayItem> {
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem> ();

		public MyOverlay(Drawable defaultMarker) {
			super(boundCenterBottom(defaultMarker));
		}

		public void addOverlay(OverlayItem overlay) {
			// Keeps the list at one item: the first call adds it, and later calls replace index 0.
			// populate() must follow, so the overlay reads the items again through size and
			// createItem.
			if (mOverlays.size() == 0 ){
			mOverlays.add(overlay);
			} else {
				mOverlays.set(0,overlay);
			}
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
		public boolean onTouchEvent(MotionEvent event, MapView mapView) {
			
			// Every touch event re-runs update at the map centre, but only ACTION_UP geocodes;
			// during a drag the label is empty and currentLocation is null.
			update(mapView, event.getAction() == MotionEvent.ACTION_UP);
			return super.onTouchEvent(event, mapView);
		}

		/**
		 * describes current pointer
		 * 
		 * @param mapView
		 *            current map view
		 * @param geocode
		 *            if true, use reverse geocoding
		 */
		public void update(MapView mapView, boolean geocode) {
			// Uses the map centre, so the marker always sits where the map is currently centred.
			update(mapView, geocode, mapView.getMapCenter());
		}

		public void update(MapView map, boolean geocode, GeoPoint pos) {

			// Reset first, so a failed or empty geocode leaves no stale address behind.
			locInfo = "";
			currentLocation = null;

			if (geocode) {

				try {
					// Converts microdegrees back to degrees with floating division, e.g. 48137154
					// becomes 48.137154.
					double latitude = pos.getLatitudeE6()/1000000.0;
					double longitude = pos.getLongitudeE6()/1000000.0;
					Geocoder coder = new Geocoder(getApplicationContext());
					// Asks for at most one address; an IOException from the lookup is logged below
					// and leaves the reset state in place.
					List<Address> geocodeResults = coder.getFromLocation(latitude, longitude, 1);
					Iterator<Address> locations = geocodeResults.iterator();

					if (locations.hasNext()) {
						Address address = locations.next();
						Store.FavouriteLocation tmp = new Store.FavouriteLocation();

						tmp.latitude = latitude;
						tmp.longitude = longitude;

						infoComplete =  true;
												
						if (address.getThoroughfare() != null) {
							tmp.street = address.getThoroughfare();
							// A feature name equal to the street name carries no house number, so
							// the number stays empty: street Hauptstraße with feature 12 gives 12,
							// and with feature Hauptstraße it gives an empty string.
							if ((address.getFeatureName() != null) && !address.getFeatureName().equals(address.getThoroughfare()) ) {
								tmp.streetNumber = address.getFeatureName();
							} else {
								tmp.streetNumber = "";
							}
						} else {
							infoComplete = false;
						}

						// The city falls back to the sub-admin area; with neither, the location is
						// kept but marked incomplete.
						if (address.getLocality()!= null) {
							tmp.city = address.getLocality();
						} else if (address.getSubAdminArea()!= null) {
							tmp.city = address.getSubAdminArea();
						} else {
							infoComplete = false;
						}

						if (infoComplete) {
							// For example, this gives Berlin, Hauptstraße 12.
							locInfo = tmp.city + ", " +  tmp.street +" "+ tmp.streetNumber;
						} else {
							locInfo = ""
									+ getText(R.string.Notice_MapView_UnknownLocation);
						}
						// Stored even when incomplete, so OK can still return a location that
						// lacks a street or a city.
						currentLocation = tmp;

					}
				} catch (IOException ex) {
					Log.e(TAG, "Failed to get location info", ex);
				}
			}

		
			final TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
								
			results.setText(locInfo);
			
			// The marker label is the same text as the address line.
			this.addOverlay(new OverlayItem(pos,locInfo,""));
				
			
		}
	}

	/**
	 * Location callbacks do nothing; the current-position button reads the position from the
	 * application instead.
	 */
	public void onLocationChanged(Location location) {
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
