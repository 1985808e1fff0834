/*
 * Lets the user pick a pickup point on a map and returns it to the caller as XML. A single-item
 * overlay marks the point; on each touch release it reverse-geocodes the map center through the
 * Geocoder and rebuilds currentLocation, locInfo and infoComplete, which the three buttons then
 * read. The current-position button moves the map to the application's last known location and
 * geocodes that point instead. The OK button puts currentLocation.toXML() into the result under
 * RESULT_LOCATION and finishes; the favourite button lets the user name the point and hands it to
 * TaxiApplication.
 */
package com.elledor.tb35.activities;

import android.app.Activity;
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
import com.elledor.tb35.R;
import com.elledor.tb35.Store;
import com.elledor.tb35.TaxiApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AbholortActivity extends MapActivity implements
		LocationListener, View.OnClickListener {

	public static final String RESULT_LOCATION = "location";

	private static final String TAG = "Taxi-Map";

	/**
	 * Null whenever the last update had geocoding off, got no address or hit an IOException, so
	 * the OK and favourite buttons refuse with a toast in those cases.
	 */
	private Store.FavouriteLocation currentLocation; // fuer
														// Result
	private String locInfo;
	/**
	 * Not reset when geocoding yields nothing, so it can hold an older value; it is only read
	 * together with a non-null currentLocation.
	 */
	private boolean infoComplete; // true, wenn Strassenvektor komplett!
	private MyOverlay overlay;

	@Override
	public void onResume() {
		super.onResume();
		// Each visible activity reports its resume and pause to TaxiApplication.
		TaxiApplication.handleTopActivityResumed(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.abholort);
		setTheme(android.R.style.Theme_Black);

		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Without an active network the map is never set up and overlay stays null; the
		// non-cancelable dialog's only way out closes the activity.
		if (cm.getActiveNetworkInfo() == null) {
			// Fehler
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.Alert_NetworkError_Title).setMessage(
							R.string.Alert_NetworkError_Message).setCancelable(
							false).setPositiveButton(R.string.Button_OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									AbholortActivity.this.finish();
								}
							});
			builder.show();
		} else {

			Button currentPositionBT = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
			Button favoriteAddBT = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
			Button okBT = (Button) findViewById(R.id.abholort_ok_btn);

			MapView myMapView = (MapView) this.findViewById(R.id.mymap);
			Drawable marker = getResources().getDrawable(R.drawable.dot);
			overlay = new MyOverlay(marker);
			myMapView.getOverlays().add(overlay);
			myMapView.setBuiltInZoomControls(true);
			// Zoom 15 is the starting level; the user can change it through the built-in controls.
			myMapView.getController().setZoom(15);

			// Listener:
			currentPositionBT.setOnClickListener(this);
			favoriteAddBT.setOnClickListener(this);
			okBT.setOnClickListener(this);

			// Geocodes the initial map center so the address line and result are filled before the
			// user touches the map.
			overlay.update(myMapView, true);
			doTestForInitialHelp();
		}
	}
	
	private void doTestForInitialHelp() {
		
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		// get value from key "firstStart"
		boolean myBool = settings.getBoolean("firstStart", true);
		// The flag is written false before the hint is shown, so it appears only on the first
		// start and never again, even if the dialog is dismissed early.
		if (myBool == true) {
			// set value
			settings.edit().putBoolean("firstStart", false).commit();
			// give first hint:
			AlertDialog.Builder alert = new AlertDialog.Builder(this)
					.setTitle(R.string.Alert_AdviceToMoveMap_Title)
					.setMessage(R.string.Alert_AdviceToMoveMap_Message)
					.setPositiveButton(R.string.Button_OK, null);
			alert.show();
		}
	}

	//
	// Listener:
	//
	public void onClick(View v) {

		int id = v.getId();

		if (id == R.id.abholort_aktuelle_pos_btn) {
			MapView myMapView = (MapView) this.findViewById(R.id.mymap);
			MapController myMC = myMapView.getController();
			Store.FavouriteLocation tmp = ((TaxiApplication) this
					.getApplication()).getCurrentLocation();
			if (tmp != null) {
				// This assignment is short-lived: update below clears currentLocation and sets it
				// again from the geocoded address at newPoint, or leaves it null if none is found.
				currentLocation = tmp;
				// GeoPoint takes microdegrees, so 52.52 becomes 52520000; the int cast truncates
				// any remaining fraction.
				GeoPoint newPoint = new GeoPoint(
						(int) (currentLocation.latitude.doubleValue() * 1E6),
						(int) (currentLocation.longitude.doubleValue() * 1E6));
				myMC.animateTo(newPoint);
				// newPoint is passed explicitly so the marker and geocoding use the target point,
				// not the map center read while animateTo runs.
				overlay.update(myMapView, true, newPoint);
				Toast.makeText(this, R.string.TOAST_LocatingSuccess,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.TOAST_LocatingFails,
						Toast.LENGTH_SHORT).show();
			}

		} else if (id == R.id.abholort_fav_hinzufuegen_btn) {

			doHandle_abholort_fav_hinzufuegen_btn();

		} else if (id == R.id.abholort_ok_btn) {
			if (currentLocation == null) {
				Toast.makeText(this, R.string.TOAST_LocatingFails,
						Toast.LENGTH_SHORT).show();
				return;
			}
			// XML mitschicken
			Intent result = new Intent();
			result.putExtra(RESULT_LOCATION, currentLocation.toXML());
			setResult(Activity.RESULT_OK, result);
			finish();
		}
	}

	private void doHandle_abholort_fav_hinzufuegen_btn() {

		// Both an address and a complete street, number and city are needed before a point can be
		// saved as a favourite.
		if (currentLocation != null && infoComplete) {
			// open Dialog:
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_fav_hinzufuegen);
			dialog.setTitle(R.string.Button_StoreAsFavourite);
			dialog.show();

			// Controls:
			TextView cityTV = (TextView) dialog
					.findViewById(R.id.dialog_fav_hizufuegen_city);
			TextView streetTV = (TextView) dialog
					.findViewById(R.id.dialog_fav_hizufuegen_street);
			Button buttonOK = (Button) dialog
					.findViewById(R.id.dialog_fav_hizufuegen_speichern_button);

			// Werte setzen:
			if (infoComplete) {
				cityTV.setText(currentLocation.city);
				streetTV.setText(currentLocation.street + " "
						+ currentLocation.streetNumber);
			} else {
				cityTV.setText(R.string.Notice_MapView_UnknownLocation);
			}

			// Listener:
			buttonOK.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					EditText favNameET = (EditText) dialog
							.findViewById(R.id.dialog_fav_hizufuegen_fav_name_edit);
					// The listener reads the currentLocation field at click time and stores that
					// same object, now carrying the typed name.
					currentLocation.name = favNameET.getText().toString();
					dialog.dismiss();

					// Favorite hinzufuegen:
					TaxiApplication myApplication = TaxiApplication
							.getInstance(AbholortActivity.this);
					myApplication.addFavoriteLocation(currentLocation);
				}
			});

		} else {
			Toast.makeText(this, R.string.TOAST_LocatingFails,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * MapActivity requires this; no route is ever drawn here.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	private class MyOverlay extends ItemizedOverlay<OverlayItem> {

		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

		public MyOverlay(Drawable defaultMarker) {
			// boundCenterBottom anchors the marker so its bottom center sits on the geographic
			// point.
			super(boundCenterBottom(defaultMarker));
		}

		/**
		 * Keeps at most one item by replacing index 0; populate must follow any change so the
		 * overlay re-reads size and createItem.
		 */
		public void addOverlay(OverlayItem overlay) {
			if (mOverlays.size() == 0) {
				mOverlays.add(overlay);
			} else {
				mOverlays.set(0, overlay);
			}
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event, MapView mapView) {
			// Every touch moves the marker to the map center, but only the finger-lift event
			// triggers geocoding; during a drag currentLocation is cleared and the label empty.
			update(mapView, event.getAction() == MotionEvent.ACTION_UP);
			return super.onTouchEvent(event, mapView);
		}

		public void update(MapView mapView, boolean fetchInfo) {
			update(mapView, fetchInfo, mapView.getMapCenter());
		}

		public void update(MapView mapView, boolean fetchInfo,
				GeoPoint newPosition) {

			// Ermittle Informationen ueber Punkt:
			locInfo = "";
			currentLocation = null;

			if (fetchInfo) {
				try {
					// Converts microdegrees back to degrees, e.g. 52520000 becomes 52.52.
					double lat = newPosition.getLatitudeE6() / 1E6;
					double lng = newPosition.getLongitudeE6() / 1E6;

					Geocoder gc = new Geocoder(getApplicationContext());
					List<Address> list = gc.getFromLocation(lat, lng, 1);
					// A null result list is treated like an empty one, leaving currentLocation
					// null.
					Iterator<Address> iter = list != null ? list.iterator()
							: new ArrayList<Address>().iterator();
					Address loc;
					if (iter.hasNext()) {
						loc = iter.next();

						Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
						newLocation.latitude = lat;
						newLocation.longitude = lng;

						infoComplete = true;

						if (loc.getThoroughfare() != null) {
							newLocation.street = loc.getThoroughfare();

							// A feature name differing from the street counts as the house number:
							// street Hauptstrasse with feature 12 gives number 12, while a feature
							// equal to the street gives an empty number.
							if (loc.getFeatureName() != null
									&& !loc.getFeatureName().equals(
											loc.getThoroughfare())) {
								newLocation.streetNumber = loc.getFeatureName();
							} else {
								newLocation.streetNumber = "";
							}
						} else {
							infoComplete = false;
						}

						// Locality is preferred; the sub-admin area is the fallback city, and
						// lacking both marks the info incomplete.
						if (loc.getLocality() != null) {
							newLocation.city = loc.getLocality();
						} else if (loc.getSubAdminArea() != null) {
							newLocation.city = loc.getSubAdminArea();
						} else {
							infoComplete = false;
						}

						if (infoComplete) {
							locInfo = newLocation.city + ", "
									+ newLocation.street + " "
									+ newLocation.streetNumber;
						} else {
							locInfo = ""
									+ getText(R.string.Notice_MapView_UnknownLocation);
						}
						// Set even when the info is incomplete, so OK can still return a location
						// whose street or city is null.
						currentLocation = newLocation;

					}

				} catch (IOException e) {
					// The lookup failure is only logged; the label stays empty and currentLocation
					// null.
					Log.e(TAG, "Failed to get location info", e);
				}
			}

			TextView tv = (TextView) findViewById(R.id.abholort_strasse_text);
			tv.setText(locInfo);

			OverlayItem overlayitem = new OverlayItem(newPosition, locInfo, "");
			addOverlay(overlayitem);
		}

		public int size() {
			return mOverlays.size();
		}
	}

	/**
	 * These LocationListener callbacks do nothing; the current position comes from TaxiApplication
	 * instead.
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
