/*
 * Map screen where the user picks a pickup spot by dragging the map: a single marker follows the
 * map centre, and when the finger is lifted the centre is reverse-geocoded into a
 * FavouriteLocation. The inner overlay writes three activity fields, currentLocation, infoComplete
 * and locInfo, and the button handlers then read them. OK returns the location as XML in the
 * result Intent, the favourite button saves it under a user-chosen name through TaxiApplication,
 * and the current-position button centres the map on the application's known location. Without an
 * active network the activity only shows an error dialog and closes.
 */
package com.elledor.tb93.activities;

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
import com.elledor.tb93.R;
import com.elledor.tb93.Store;
import com.elledor.tb93.TaxiApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AbholortActivity extends MapActivity implements
		LocationListener, View.OnClickListener {

	private static final String TAG = "Taxi-Map";

	/**
	 * Extra key under which the OK button returns the chosen location as FavouriteLocation XML.
	 */
	public static final String RESULT_LOCATION = "location";

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Holds at most one marker, the current pick, and refreshes the address label each time that
	 * marker moves.
	 */
	private class MyOverlay extends ItemizedOverlay<OverlayItem> {
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

		public MyOverlay(Drawable defaultMarker) {
			super(boundCenterBottom(defaultMarker));
		}

		/**
		 * Replaces index 0 instead of appending, so the list never grows past one item; populate()
		 * must follow every change so ItemizedOverlay reads size() and createItem() again.
		 */
		public void addOverlay(OverlayItem overlay) {
			if (mOverlays.size() == 0) { // wenn noch keine gesetzt wurde
				mOverlays.add(overlay);
			} else { // wenn schon eine gesetzt wurde
				mOverlays.set(0, overlay);
			}
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e, MapView mapView) {
			// Action value 1 is MotionEvent.ACTION_UP, so geocoding runs only when the finger is
			// lifted; during a drag the marker just follows the centre with an empty label.
			update(mapView, e.getAction() == 1);

			return super.onTouchEvent(e, mapView);
		}

		public void update(MapView mapView, boolean isDropped) {
			update(mapView, isDropped, mapView.getMapCenter());
		}

		public void update(MapView map, boolean isDropped, GeoPoint gp) {

			// Both outputs are cleared first, so a failed lookup, an IOException or an empty
			// geocoder result leaves currentLocation null and the label empty.
			locInfo = "";
			currentLocation = null;

			if (isDropped) {
				try {
					// Coordinates arrive in micro-degrees: 48137154 / 1E6 gives 48.137154.
					double currentLat = gp.getLatitudeE6() / 1E6;
					double currentLon = gp.getLongitudeE6() / 1E6;
					Geocoder geocoder = new Geocoder(getApplicationContext());

					// Asks for one result only, and only the first address is used.
					List<Address> geocodeResults = geocoder.getFromLocation(
							currentLat, currentLon, 1);

					Iterator<Address> locations = geocodeResults.iterator();

					if (locations.hasNext()) {
						Address loc = locations.next();

						Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
						newLocation.latitude = currentLat;
						newLocation.longitude = currentLon;
						// Starts true and is cleared when the street or the city is missing; the
						// location is stored in currentLocation either way, so OK accepts it while
						// the favourite button refuses it.
						infoComplete = true;
						
						if (loc.getThoroughfare() != null) {
							newLocation.street = loc.getThoroughfare();
							if (loc.getFeatureName() != null
									&& !loc.getFeatureName().equals(
											loc.getThoroughfare())) 
								newLocation.streetNumber = loc
										.getFeatureName();
							else
								newLocation.streetNumber = "";
						} else {
							infoComplete = false;
						}

						if (loc.getLocality() != null) {
							newLocation.city = loc.getLocality();
						} else if (loc.getSubAdminArea() != null) {
							newLocation.city = loc.getSubAdminArea();
						} else {
							infoComplete = false;
						}
						if (infoComplete) {
							// Example: city "Bonn", street "Hauptstrasse", number "12" gives
							// "Bonn, Hauptstrasse 12"; an empty number leaves a trailing space.
							locInfo = newLocation.city + ", "
									+ newLocation.street + " "
									+ newLocation.streetNumber;
						} else {
							locInfo = ""
									+ getText(R.string.Notice_MapView_UnknownLocation);
						}
						
						currentLocation = newLocation;
					}
				} catch (IOException e) {
					Log.e(TAG, "Failed to get location info", e);
				}
			}

			// The label and marker are refreshed on every call, dropped or not, with whatever
			// locInfo holds at this point.
			TextView results = (TextView) findViewById(R.id.abholort_strasse_text);

			results.setText(locInfo);

			addOverlay(new OverlayItem(gp, locInfo, ""));
		}

		@Override
		public int size() {
			return mOverlays.size();
		}
	}

	/**
	 * Last pick from the overlay or the current-position button; null until a lookup succeeds.
	 */
	private Store.FavouriteLocation currentLocation;

	private MyOverlay overlay;

	/**
	 * True only when the last geocoded address had both a street and a city.
	 */
	private boolean infoComplete;	
	
	private String locInfo;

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

		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		// The dialog cannot be cancelled, so its OK button, which closes the activity, is the only
		// way out; the buttons and the overlay are not set up in this case.
		if (conMgr.getActiveNetworkInfo() == null) { // no internet connection..
			new AlertDialog.Builder(this)
					.setTitle(R.string.Alert_NetworkError_Title)
					.setMessage(R.string.Alert_NetworkError_Message)
					.setCancelable(false)
					.setPositiveButton(R.string.Button_OK,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									finish();
								}

							}).show();
		} else { // do initialization...

			Button current = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
			Button favourite = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
			Button ok = (Button) findViewById(R.id.abholort_ok_btn);

			MapView map = (MapView) findViewById(R.id.mymap);
			Drawable dot = getResources().getDrawable(R.drawable.dot);

			overlay = new MyOverlay(dot);
			map.getOverlays().add(overlay);
			map.setBuiltInZoomControls(true);
			map.getController().setZoom(15);

			// Buttons
			current.setOnClickListener(this);
			favourite.setOnClickListener(this);
			ok.setOnClickListener(this);

			// Geocodes the initial map centre at once, so the label and the marker appear before
			// any touch.
			overlay.update(map, true);

			doTestForInitialHelp();
		}

	}

	/**
	 * Shows the move-the-map hint once: the flag is written false before the dialog opens, and
	 * getPreferences keeps that flag private to this activity.
	 */
	private void doTestForInitialHelp() {
		SharedPreferences p = getPreferences(MODE_PRIVATE);
		if (p.getBoolean("firstStart", true)) {
			p.edit().putBoolean("firstStart", false).commit();
			// Test for initial help/info regarding moving the map
			new AlertDialog.Builder(this)
					.setTitle(R.string.Alert_AdviceToMoveMap_Title)
					.setMessage(R.string.Alert_AdviceToMoveMap_Message)
					.setPositiveButton(R.string.Button_OK, null).show();

		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		if (id == R.id.abholort_aktuelle_pos_btn) {

			MapView map = (MapView) findViewById(R.id.mymap);
			MapController controller = map.getController();
			TaxiApplication app = (TaxiApplication) getApplication();
			// getCurrentLocation may return null when no position is known; a toast reports that
			// case.
			Store.FavouriteLocation tmp = app.getCurrentLocation();

			if (tmp != null) {
				currentLocation = tmp;

				// Degrees go back to micro-degrees by multiplying by 1E6 and truncating, so
				// 48.1371549 becomes 48137154.
				GeoPoint gp = new GeoPoint((int) (currentLocation.latitude * 1E6),
						(int) (currentLocation.longitude * 1E6));

				controller.animateTo(gp);

				// update clears currentLocation and geocodes gp again, so afterwards the field
				// holds the geocoded address, or null if that lookup fails, rather than tmp
				// itself.
				overlay.update(map, true, gp);

				Toast.makeText(this, R.string.TOAST_LocatingSuccess,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.TOAST_LocatingFails,
						Toast.LENGTH_SHORT).show();
			}

		} else if (id == R.id.abholort_fav_hinzufuegen_btn) {

			doHandle_abholort_fav_hinzufuegen_btn();

		} else if (id == R.id.abholort_ok_btn) {
			// OK needs some location, complete or not; the caller receives it as XML and can read
			// it back with FavouriteLocation.parseXML.
			if (currentLocation == null) {
				Toast.makeText(this, R.string.TOAST_LocatingFails,
						Toast.LENGTH_SHORT).show();
				return;
			}
			Intent result = new Intent();
			result.putExtra(RESULT_LOCATION, currentLocation.toXML());
			setResult(RESULT_OK, result);
			finish();
		}

	}

	private void doHandle_abholort_fav_hinzufuegen_btn() {
		// A favourite needs both a street and a city, which infoComplete confirms.
		if (currentLocation == null || !infoComplete) {

			Toast.makeText(this, R.string.TOAST_LocatingFails,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// We have a valid location, so let the user describe it...

		final Dialog dialog = new Dialog(this);

		dialog.setContentView(R.layout.dialog_fav_hinzufuegen);
		dialog.setTitle(R.string.Button_StoreAsFavourite);
		dialog.show();

		TextView shortDescrCity = (TextView) dialog
				.findViewById(R.id.dialog_fav_hizufuegen_city);

		TextView shortDescrStreet = (TextView) dialog
				.findViewById(R.id.dialog_fav_hizufuegen_street);

		Button buttonOK = (Button) dialog
				.findViewById(R.id.dialog_fav_hizufuegen_speichern_button);

		if (infoComplete) {
			shortDescrCity.setText(currentLocation.city);
			shortDescrStreet.setText(currentLocation.street + " "
					+ currentLocation.streetNumber);
		} else {
			shortDescrCity
					.setText(R.string.Notice_MapView_UnknownLocation);
		}

		buttonOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				EditText favNameET = (EditText) dialog
						.findViewById(R.id.dialog_fav_hizufuegen_fav_name_edit);

				// The name is read only when save is pressed, so an empty field saves an empty
				// name.
				currentLocation.name = favNameET.getText().toString();

				dialog.dismiss();

				TaxiApplication ta = TaxiApplication.getInstance(AbholortActivity.this);
				ta.addFavoriteLocation(currentLocation);
			}
		});
	}

	// To satisfy the LocationListener interface

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
