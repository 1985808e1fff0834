/*
 * Lets the user pick a pickup point on a map and either return it as the XML of a
 * Store.FavouriteLocation or save it as a favourite. MyOverlay keeps a single marker that follows
 * the map centre, and reverse-geocoding fills the shared fields locInfo, currentLocation and
 * infoComplete. The three buttons read those fields: one recentres on the application's current
 * location, one saves a complete address as a named favourite through TaxiApplication, and OK
 * returns currentLocation. When no network is active, onCreate sets nothing up and only offers a
 * dialog that finishes the activity.
 */
package com.elledor.tb116.activities;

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
import com.elledor.tb116.R;
import com.elledor.tb116.Store;
import com.elledor.tb116.TaxiApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Display a map so the user can pick a location. The confirmed selection is returned as an intent
 * result. Additionally, the user is able to store a location as a favourite.
 */
public final class AbholortActivity extends MapActivity implements LocationListener,
		View.OnClickListener {

	/* Public fields to be used in the result of this map view. */
	public static final String RESULT_LOCATION = "location";

	/**
	 * True only when the last geocoded address had both a street and a city; saving a favourite
	 * requires it.
	 */
	private boolean infoComplete;

	/**
	 * Created in onCreate only when a network is active; otherwise it stays null.
	 */
	private MyOverlay overlay;

	/**
	 * MapActivity requires this method; no route is drawn on this screen, so it returns false.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	private static final String TAG = "Taxi-Map";

	/**
	 * The LocationListener callbacks are empty; the device position is taken from TaxiApplication
	 * in onClick instead.
	 */
	public void onLocationChanged(Location location) {
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/** Display AND update the current location in the map view according to the center. */
	private class MyOverlay extends ItemizedOverlay<OverlayItem> {
		/**
		 * Holds at most one item, because addOverlay replaces index 0 rather than appending.
		 */
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

		public MyOverlay(Drawable defaultMarker) {
			super(boundCenterBottom(defaultMarker));
		}

		public void addOverlay(OverlayItem overlay) {
			if (mOverlays.size() == 0) {
				mOverlays.add(overlay);
			} else {
				mOverlays.set(0, overlay);
			}
			// populate() must run after each change so ItemizedOverlay rereads size() and
			// createItem() and redraws the marker.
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
			// Geocoding runs only on ACTION_UP, when the finger lifts. While dragging,
			// update clears the selection and the label and only moves the marker.
			update(mapView, event.getAction() == MotionEvent.ACTION_UP);
			return super.onTouchEvent(event, mapView);
		}

		/**
		 * Uses the current map centre, so the marker follows the centre as the map is dragged.
		 */
		public void update(MapView mapView, boolean fetchInfo) {
			update(mapView, fetchInfo, mapView.getMapCenter());
		}

		/**
		 * Clears locInfo and currentLocation before geocoding, so a failed or empty lookup leaves
		 * no selection and an empty label.
		 */
		public void update(MapView map, boolean fetchInfo, GeoPoint gp) {
			locInfo = "";
			currentLocation = null;
			if (fetchInfo) {
				try {
					// GeoPoint stores microdegrees; for example 52520008 / 1E6 gives 52.520008
					// degrees.
					double latitude = gp.getLatitudeE6() / 1E6;
					double longitude = gp.getLongitudeE6() / 1E6;
					Geocoder geocoder = new Geocoder(getApplicationContext());
					// Asks for at most one address, and a null result is treated like an empty
					// list.
					List<Address> geocodeResults = geocoder.getFromLocation(latitude, longitude, 1);
					Iterator<Address> locations = geocodeResults != null ? geocodeResults.iterator()
							: new ArrayList<Address>().iterator();
					if (locations.hasNext()) {
						Address loc = locations.next();
						Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
						newLocation.latitude = latitude;
						newLocation.longitude = longitude;
						infoComplete = true;
						if (loc.getThoroughfare() != null) {
							newLocation.street = loc.getThoroughfare();
							// The feature name becomes the house number only when it differs from
							// the street: thoroughfare "Main St" with feature name "12" gives
							// number "12", while a feature name equal to "Main St" gives an empty
							// number.
							if (loc.getFeatureName() != null
									&& !loc.getFeatureName().equals(loc.getThoroughfare())) {
								newLocation.streetNumber = loc.getFeatureName();
							} else {
								newLocation.streetNumber = "";
							}
						} else {
							infoComplete = false;
						}
						// The city falls back to the sub-admin area; with neither, the address
						// counts as incomplete but is still kept as currentLocation.
						if (loc.getLocality() != null) {
							newLocation.city = loc.getLocality();
						} else if (loc.getSubAdminArea() != null) {
							newLocation.city = loc.getSubAdminArea();
						} else {
							infoComplete = false;
						}

						// Label example: city Berlin, street Main and number 5 give "Berlin, Main
						// 5".
						if (infoComplete) {
							locInfo = newLocation.city + ", " + newLocation.street + " " +
									newLocation.streetNumber;
						} else {
							locInfo = "" + getText(R.string.Notice_MapView_UnknownLocation);
						}
						
						currentLocation = newLocation;
					}
				} catch (IOException ex) {
					// After a geocoder I/O error, the empty label and null selection set above
					// stay in place.
					Log.e(TAG, "Failed to get location info", ex);
				}
			}

			// The label and marker are updated even when no lookup ran, so while dragging they
			// show empty text.
			final TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
			results.setText(locInfo);
			addOverlay(new OverlayItem(gp, locInfo, ""));
		}
	}

	private String locInfo;

	private Store.FavouriteLocation currentLocation;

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
		
		//Prüft, ob eine Netzwerk- (GPRS/Edge) oder Wlan-Verbindung besteht.
		ConnectivityManager con=(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// The dialog cannot be cancelled, so its OK button, which finishes the activity, is the
		// only way out.
		if (con.getActiveNetworkInfo()==null){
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
			 
		}else{		
			final Button positionButton = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
			final Button favSelectButton = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
			final Button okButton = (Button) findViewById(R.id.abholort_ok_btn);
			final MapView map = (MapView) findViewById(R.id.mymap);
	
			final Drawable dot = this.getResources().getDrawable(R.drawable.dot);
			overlay = new MyOverlay(dot);
			map.getOverlays().add(overlay);
	
			map.setBuiltInZoomControls(true);
			map.getController().setZoom(15);
	
			positionButton.setOnClickListener(this);
			favSelectButton.setOnClickListener(this);
			okButton.setOnClickListener(this);
	
			// Set overlay initial position.
			overlay.update(map, true);
	
			// show a help dialog the first time user starts this activity
			doTestForInitialHelp();
		}
	}

	private void doTestForInitialHelp() {
		// getPreferences stores values per activity, so the hint appears once for this screen; the
		// flag is committed before the dialog is shown.
		final SharedPreferences p = getPreferences(MODE_PRIVATE);
		if (p.getBoolean("firstStart", true)) {
			p.edit().putBoolean("firstStart", false).commit();
			new AlertDialog.Builder(this).setTitle(R.string.Alert_AdviceToMoveMap_Title)
					.setMessage(R.string.Alert_AdviceToMoveMap_Message).setPositiveButton(
							R.string.Button_OK, null).show();
		}
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.abholort_aktuelle_pos_btn) {
			final MapView map = (MapView) findViewById(R.id.mymap);
			// Animate to current position.
			final MapController mapControl = map.getController();
			// When the application has no location, the map does not move and a failure toast is
			// shown.
			Store.FavouriteLocation tmp = ((TaxiApplication) getApplication()).getCurrentLocation();
			if (tmp != null) {
				currentLocation = tmp;
				// Degrees are scaled to microdegrees and truncated; for example 48.1371549 becomes
				// 48137154.
				GeoPoint newPoint = new GeoPoint((int) (currentLocation.latitude * 1000000),
						(int) (currentLocation.longitude * 1000000));
				mapControl.animateTo(newPoint);
				// update clears currentLocation and sets it from the geocoder result at newPoint.
				// The value assigned above is therefore replaced, or left null if geocoding finds
				// nothing.
				overlay.update(map, true, newPoint);
				Toast.makeText(this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
			}
		} else if (id == R.id.abholort_fav_hinzufuegen_btn) {
			doHandle_abholort_fav_hinzufuegen_btn();
		} else if (id == R.id.abholort_ok_btn) {
			// OK needs a geocoded selection; with none, a toast is shown and the activity stays
			// open.
			if (currentLocation == null) {
				Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
				return;
			}
			final Intent result = new Intent();
			// The caller can rebuild the selection from this extra with
			// Store.FavouriteLocation.parseXML.
			result.putExtra(RESULT_LOCATION, currentLocation.toXML());
			setResult(Activity.RESULT_OK, result);
			finish();
		}
	}

	private void doHandle_abholort_fav_hinzufuegen_btn() {
		// A favourite needs both a selection and a complete street and city; otherwise only a
		// toast is shown.
		if (currentLocation == null || !infoComplete) {
			Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
		} else {
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_fav_hinzufuegen);
			dialog.setTitle(R.string.Button_StoreAsFavourite);
			dialog.show();

			final TextView city = (TextView) dialog
					.findViewById(R.id.dialog_fav_hizufuegen_city);
			final TextView street = (TextView) dialog
					.findViewById(R.id.dialog_fav_hizufuegen_street);
			final Button buttonOK = (Button) dialog
					.findViewById(R.id.dialog_fav_hizufuegen_speichern_button);

			if (infoComplete) {
				city.setText(currentLocation.city);
				street.setText(currentLocation.street + " " + currentLocation.streetNumber);
			} else {
				city.setText(R.string.Notice_MapView_UnknownLocation);
			}

			// The listener reads the currentLocation field when save is pressed. The typed name is
			// set on the selection current at that moment, and that same object is passed to the
			// application.
			buttonOK.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final EditText nameET = (EditText) dialog
							.findViewById(R.id.dialog_fav_hizufuegen_fav_name_edit);
					currentLocation.name = nameET.getText().toString();
					dialog.dismiss();
					final TaxiApplication myApplication = TaxiApplication
							.getInstance(AbholortActivity.this);
					myApplication.addFavoriteLocation(currentLocation);
				}
			});
		}
	}

}
