/*
 * Map screen for picking a pickup place: a single marker follows the map centre, and once a touch
 * gesture ends or the position button is pressed, the point is reverse-geocoded on a background
 * thread and its address is shown. The overlay's update writes the shared fields currentLocation,
 * locInfo, infoComplete and lookupPoint; the button handlers read them. OK returns the location as
 * FavouriteLocation XML under RESULT_LOCATION, and the favourite button hands it to
 * TaxiApplication. With no active network at start, only an alert is shown, and it closes the
 * screen.
 */
package com.elledor.tb32.activities;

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
import com.elledor.tb32.R;
import com.elledor.tb32.Store;
import com.elledor.tb32.TaxiApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AbholortActivity extends MapActivity implements LocationListener, View.OnClickListener {
	/**
	 * The value stored under this key is FavouriteLocation.toXML output, so the receiver reads it
	 * back with FavouriteLocation.parseXML.
	 */
	public static final String RESULT_LOCATION = "location";
	private static final String TAG = "Taxi-Map";
	private MyOverlay overlay;
	/**
	 * Address text shown in the label and used as the marker's title; empty while no lookup result
	 * is available.
	 */
	private String locInfo;
	/**
	 * Null until a lookup for the latest point returns an address; the OK and favourite buttons
	 * refuse to act while it is null.
	 */
	private Store.FavouriteLocation currentLocation;
	// The map point of the latest update; a lookup's answer for an older point is dropped.
	private GeoPoint lookupPoint;
	/**
	 * True only when the last address found had both a street and a city.
	 */
	private boolean infoComplete;

	@Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.abholort);
		setTheme(android.R.style.Theme_Black);
		ConnectivityManager con = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
				// Network is checked only once, at creation; a null active network info means
				// there is no connection.
				boolean netAvail = con.getActiveNetworkInfo() != null;
				if (netAvail == false) {
					// The dialog can't be cancelled, and its OK finishes the activity; on this
					// path the map and overlay are never set up.
					new AlertDialog.Builder(AbholortActivity.this).setTitle(
							R.string.Alert_NetworkError_Title).setMessage(
							R.string.Alert_NetworkError_Message).setCancelable(
							false).setPositiveButton(R.string.Button_OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									AbholortActivity.this.finish();
								}
							}).show();
				} else {
					// get refs
					Button aktuellePosButton = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
					Button favSelectButton = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
					Button okButton = (Button) findViewById(R.id.abholort_ok_btn);
					MapView map = (MapView) findViewById(R.id.mymap);
					// add our icon
					Drawable drawable = getResources().getDrawable(R.drawable.dot);
					overlay = new MyOverlay(drawable);
					map.getOverlays().add(overlay);

					// Zoom Control einbauen
					map.setBuiltInZoomControls(true);
					// Starts at zoom level 15; the built-in controls let the user change it.
					map.getController().setZoom(15);

					// set listeners
					aktuellePosButton.setOnClickListener(this);
					favSelectButton.setOnClickListener(this);
					okButton.setOnClickListener(this);

					// initial update at the map centre
					overlay.update(map, true);
					// Shows the map-moving hint once, after the map is ready.
					doTestForInitialHelp();
				}
		
	}
	
	private void doTestForInitialHelp() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// The flag is committed before the dialog is shown, so the hint appears only on the first
		// start, however the dialog is closed.
		if(prefs.getBoolean("firstStart", true)) {
			prefs.edit().putBoolean("firstStart", false).commit();
			new AlertDialog.Builder(AbholortActivity.this).setTitle(R.string.Alert_AdviceToMoveMap_Title).setMessage(R.string.Alert_AdviceToMoveMap_Message).setPositiveButton(R.string.Button_OK, null).show();
		}
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.abholort_aktuelle_pos_btn) {

			MapView map = (MapView) findViewById(R.id.mymap);
			MapController mapControl = map.getController();
			// zoom zur uns
			// hole locatentrum per location service
			Store.FavouriteLocation tmp = ((TaxiApplication) getApplication()).getCurrentLocation();
			if (tmp!= null) {
				// This value only supplies the point: overlay.update below resets currentLocation
				// to null until the lookup for newPoint returns.
				currentLocation = tmp;
				// Degrees become integer microdegrees for GeoPoint; for example 48.137154 * 1E6 =
				// 48137154, and the cast drops any fraction.
				GeoPoint newPoint = new GeoPoint((int) (currentLocation.latitude * 1E6),
						(int) (currentLocation.longitude * 1E6));
				mapControl.animateTo(newPoint);
				overlay.update(map, true, newPoint);
				Toast.makeText(this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
			}
		} else if (id == R.id.abholort_fav_hinzufuegen_btn) {
			doHandle_abholort_fav_hinzufuegen_btn();
		} else if (id == R.id.abholort_ok_btn) {
			// The screen only returns a result once a lookup has produced an address.
			if (currentLocation == null) {
				Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent result = new Intent();
			result.putExtra(RESULT_LOCATION, currentLocation.toXML());
			setResult(RESULT_OK, result);
			finish();
		}

	}

	private void doHandle_abholort_fav_hinzufuegen_btn() {
		// Both an address and a complete street and city are needed before a favourite can be
		// saved.
		if (currentLocation != null && infoComplete) {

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
					// The name is set on the current location object itself, and that same object
					// is then handed to the application.
					currentLocation.name = nameET.getText().toString();
	
					dialog.dismiss();
					TaxiApplication myApplication = TaxiApplication.getInstance(AbholortActivity.this);
					myApplication.addFavoriteLocation(currentLocation);
				}
			});
		} else {
			Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

    /**
     * Holds at most one item, the marker for the point that was looked up last.
     */
    private class MyOverlay extends ItemizedOverlay<OverlayItem> {
        private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
    	
        public MyOverlay(Drawable defaultMarker) {
            super(boundCenterBottom(defaultMarker));
        }

        public void addOverlay(OverlayItem overlay) {
        	// The first call adds the item and later calls replace it, so the list never grows
        	// past one entry.
        	if (mOverlays.size() == 0) {
        		mOverlays.add(overlay);
        	} else {
        		mOverlays.set(0, overlay);
        	}
        	// populate makes ItemizedOverlay read the items again through size and createItem;
        	// without it, the new marker would not be drawn.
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
        public boolean onTouchEvent(MotionEvent arg0, MapView mapView) {
	        // Only ACTION_UP starts a lookup; down and move events still call update, which clears
	        // the address and moves the marker without a lookup.
	        Boolean gestureFinished = arg0.getAction() == MotionEvent.ACTION_UP;
	        // look up the location name only when the touch is done
	        update(mapView,gestureFinished);
	        // The event still goes to the base class, so the map keeps panning.
	        return super.onTouchEvent(arg0, mapView);
        }
        
        public void update(MapView mapView, boolean doLocationLookup) {
        	GeoPoint mapCenter = mapView.getMapCenter();
        	update(mapView,doLocationLookup,mapCenter);
        }
        /**
         * locInfo and currentLocation are reset first. Without a lookup, while it runs (off the UI
         * thread, as it may go over the network), or when it fails or finds nothing,
         * currentLocation is null and the label is blank. infoComplete changes only
         * when an address comes back, so otherwise it keeps its last value.
         */
        public void update(MapView map, boolean doLocationLookup, final GeoPoint newPoint) {
           // reset the location
        	locInfo = "";
        	currentLocation = null;
        	lookupPoint = newPoint;
         	// Each lookup gets its own thread, because Geocoder may block on the network.
         	if (doLocationLookup) new Thread() { public void run() {
	        	try {
					// Back from microdegrees to degrees, for example 48137154 / 1E6 = 48.137154.
					final double latitude = newPoint.getLatitudeE6() / 1E6;
					final double longitude = newPoint.getLongitudeE6() / 1E6;
					Geocoder reverseGeocoder = new Geocoder(getApplicationContext());
					// At most one result is asked for; an empty list leaves the label blank and
					// currentLocation null.
					final List<Address> locations = reverseGeocoder.getFromLocation(latitude, longitude, 1);
					// The answer is taken on the UI thread, and only while newPoint is still the
					// latest point, so that an older lookup can't overwrite a newer one.
					runOnUiThread(new Runnable() { public void run() {
					// A reference comparison: any newer update call replaces lookupPoint with a
					// different GeoPoint object, even when the position is the same, so this
					// result is dropped.
					if (newPoint != lookupPoint) return;
					Iterator<Address> iter = locations.iterator();
					if (iter.hasNext()) {
		        		Address next = iter.next();
		        		Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
		        		newLocation.latitude = latitude;
		        		newLocation.longitude = longitude;
		        		// Set to true first, then cleared below if the street or the city is
		        		// missing.
		        		AbholortActivity.this.infoComplete = true;
		        		if (next.getThoroughfare() != null) {
		        			newLocation.street = next.getThoroughfare();
		        			if (next.getFeatureName() != null && next.getFeatureName().equals(next.getThoroughfare())==false) {
		        				newLocation.streetNumber = next.getFeatureName();
		        			}
		        			else {
		        				newLocation.streetNumber = "";
		        			}
		        		}
		        		else {
		        			AbholortActivity.this.infoComplete = false;
		        		}
		        		// City fallback, the same as in Store.makeFavouriteLocation; with neither
		        		// field set, the address counts as incomplete.
		        		if (next.getLocality() != null) {
		        			newLocation.city = next.getLocality();
		        		} else if (next.getSubAdminArea() != null) {
		        			newLocation.city = next.getSubAdminArea();
		        		} else {
		        			AbholortActivity.this.infoComplete = false;
		        		}
		        		if (AbholortActivity.this.infoComplete) {
		        			// For example "Springfield, Elm Street 12".
		        			AbholortActivity.this.locInfo = newLocation.city + ", " + newLocation.street + " " + newLocation.streetNumber;
		        		}
		        		else {
		        			// Concatenating with "" turns the CharSequence from getText into a
		        			// String.
		        			AbholortActivity.this.locInfo = "" + getText(R.string.Notice_MapView_UnknownLocation);
		        		}
		        		// The location is kept even when incomplete, so OK can return it, while
		        		// the favourite button still requires infoComplete.
		        		currentLocation = newLocation;
		        		((TextView) findViewById(R.id.abholort_strasse_text)).setText(locInfo);
		        		addOverlay(new OverlayItem(newPoint, locInfo, ""));
					}
					}});
				} catch (IOException e) {
					// A failed lookup is only logged, and the blank label set by update stays in
					// place.
					Log.e(TAG, "Failed to get location info", e);
				}
	        }}.start();
	      	// update our overlay
	    	TextView text = (TextView) findViewById(R.id.abholort_strasse_text);
			// Runs right away on the UI thread, before any lookup finishes, so the label is blank
			// and the marker moves to the new point with an empty title.
			text.setText(locInfo);	
	        addOverlay(new OverlayItem(newPoint, locInfo, ""));

        }
    }

	/**
	 * The LocationListener callbacks take no action; the position button asks TaxiApplication for
	 * the location instead.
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
