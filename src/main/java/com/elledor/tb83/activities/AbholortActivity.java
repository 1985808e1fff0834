/*
 * Lets the user pick a pickup point by moving a map. The map's centre, or the user's current
 * position, is reverse-geocoded, and the address found is shown in a label and as a single marker.
 * MyOverlay owns the marker and runs the lookup; it writes the activity's locInfo, infoComplete,
 * currentLocation and lookupPoint fields, which the button handlers read. The OK button returns
 * the chosen location as FavouriteLocation XML. The favourite button saves it under a name the
 * user types, through TaxiApplication. With no active network the map is not set up, and a dialog
 * closes the activity instead.
 */
package com.elledor.tb83.activities;

import android.app.Activity;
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
import android.net.NetworkInfo;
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
import com.elledor.tb83.R;
import com.elledor.tb83.Store;
import com.elledor.tb83.TaxiApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Aktivity to select the location from what the user wants to be picked up by
 * a taxi.
 * Uses Google MapsAPI.
 */
public final class AbholortActivity extends MapActivity implements
		LocationListener, View.OnClickListener{

	private static final String TAG = "Taxi-Map";
	/**
	 * Key of the result extra holding the chosen location as the XML from FavouriteLocation.toXML,
	 * readable with FavouriteLocation.parseXML.
	 */
	public static final String RESULT_LOCATION = "location";

	private MyOverlay overlay;
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * The LocationListener callbacks do nothing; the current position is taken from
	 * TaxiApplication.getCurrentLocation in onClick.
	 */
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

	@Override
	public void onResume()
	{
		super.onResume();
		// Reports to TaxiApplication that this screen is in front; onPause reports that it has
		// left.
		TaxiApplication.handleTopActivityResumed(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}

	/**
	 * Holds at most one marker: addOverlay inserts the first item and replaces it afterwards.
	 * populate() must follow each change so ItemizedOverlay re-reads size() and createItem.
	 */
	private class MyOverlay extends ItemizedOverlay<OverlayItem> {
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
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		/**
		 * Every touch relabels the map centre, but a geocoding lookup starts only when the finger
		 * lifts (ACTION_UP). Dragging therefore clears the label without sending a request for
		 * each move event.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent e, MapView mapView) {
			update(mapView, e.getAction() == MotionEvent.ACTION_UP);
			return super.onTouchEvent(e, mapView);
		}

		public void update(MapView mapView, boolean all) {
			update(mapView, all, mapView.getMapCenter());
		}

		/**
		 * Clears locInfo and currentLocation first, so when geocoding is off, throws, or finds no
		 * address, the label is empty and nothing is selected; so too while the lookup runs, off the
		 * UI thread as it may go over the network.
		 */
		public void update(MapView map, boolean geocode, final GeoPoint point) {
			locInfo = "";
			currentLocation = null;
			lookupPoint = point;
			if (geocode) new Thread() { public void run() {
				try {
					// GeoPoint holds microdegrees as ints; for example 52520000 / 1E6 = 52.52
					// degrees.
					final double latitude = point.getLatitudeE6() / 1E6;
					final double longitude = point.getLongitudeE6() / 1E6;
					Geocoder gcd = new Geocoder(getApplicationContext());
					final List<Address> geocodeResults;
					// Asks for at most one address; the call runs on this background thread.
					geocodeResults = gcd.getFromLocation(latitude, longitude, 1);
					// The answer is taken on the UI thread, and only while point is still the latest
					// point, so that an older lookup can't overwrite a newer one.
					runOnUiThread(new Runnable() { public void run() {
					if (point != lookupPoint) return;
					Iterator<Address> locations = geocodeResults.iterator();
					if (locations.hasNext()) {
						Address loc = locations.next();
						Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
						newLocation.latitude = latitude;
						newLocation.longitude = longitude;

						// infoComplete starts true and is cleared when the street or city is
						// missing. The location still becomes currentLocation, but the favourite
						// button refuses it while the flag is false.
						infoComplete = true;
						if (loc.getThoroughfare() != null) {
							newLocation.street = loc.getThoroughfare();
							// A feature name equal to the street is not taken as a house number;
							// the number is then empty.
							if (loc.getFeatureName() != null
									&& !loc.getFeatureName().equals(
											loc.getThoroughfare())) {
								newLocation.streetNumber = loc.getFeatureName();
							} else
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
							// Example: city "Springfield", street "Elm Road", number "" gives
							// "Springfield, Elm Road " with a trailing space.
							locInfo = newLocation.city + ", "
									+ newLocation.street + " "
									+ newLocation.streetNumber;
						} else {
							locInfo = ""
									+ getText(R.string.Notice_MapView_UnknownLocation);
						}
						currentLocation = newLocation;
						((TextView) findViewById(R.id.abholort_strasse_text)).setText(locInfo);
						// Moves the marker to point and titles it with the new label.
						addOverlay(new OverlayItem(point, locInfo, ""));
					}
					}});
				} catch (IOException e) {
					Log
							.e(TAG, "Failed to get location info", e);
				}
			}}.start();
			// These lines run at once on the calling thread, while the lookup is still pending, so
			// the label shows the cleared text and the marker jumps to point right away.
			TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
			results.setText(locInfo);
			addOverlay(new OverlayItem(point, locInfo, ""));
		}

		/**
		 * Item count read by ItemizedOverlay; under addOverlay's rule it is 0 or 1.
		 */
		public int size() {
			return mOverlays.size();
		}
	}

	/**
	 * Label text for the latest point; empty until a lookup for that point is accepted.
	 */
	private String locInfo;
	/**
	 * True when the last accepted lookup found both a street and a city; update does not reset it.
	 */
	private boolean infoComplete;
	/**
	 * Selected pickup location. It is null while no lookup result exists for the latest point, and
	 * the position button sets it directly from TaxiApplication.
	 */
	private Store.FavouriteLocation currentLocation;
	// The map point of the latest update; a lookup's answer for an older point is dropped.
	private GeoPoint lookupPoint;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.abholort);
		setTheme(android.R.style.Theme_Black);

		// check for network available
		ConnectivityManager con = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active; the else branch then shows
		// a dialog whose OK button finishes the activity.
		NetworkInfo info = con.getActiveNetworkInfo();
		if (info != null) {

			Button positionButton = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
			Button favSelectButton = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
			Button okButton = (Button) findViewById(R.id.abholort_ok_btn);

			MapView map = (MapView) findViewById(R.id.mymap);
			Drawable drawable = this.getResources().getDrawable(
					R.drawable.dot);
			overlay = new MyOverlay(drawable);
			map.getOverlays().add(overlay);
			map.setBuiltInZoomControls(true);
			map.getController().setZoom(15);

			positionButton.setOnClickListener(this);
			favSelectButton.setOnClickListener(this);
			okButton.setOnClickListener(this);

			// First lookup, for the map's starting centre, with geocoding on.
			overlay.update(map, true);

			doTestForInitialHelp();
		} else {
			// inform user to have an Internet connection
			new AlertDialog.Builder(this).setTitle(
					R.string.Alert_NetworkError_Title).setMessage(
					R.string.Alert_NetworkError_Message).setCancelable(false)
					.setPositiveButton(R.string.Button_OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
								}
							}).show();
		}

	}

	/**
	 * Shows the move-the-map hint only once: the firstStart flag in this activity's private
	 * preferences is set to false before the dialog opens, so later starts skip it.
	 */
	private void doTestForInitialHelp() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs.getBoolean("firstStart", true)) {
			prefs.edit().putBoolean("firstStart", false).commit();

			new AlertDialog.Builder(this).setTitle(
					R.string.Alert_AdviceToMoveMap_Title).setMessage(
					R.string.Alert_AdviceToMoveMap_Message).setPositiveButton(
					R.string.Button_OK, null).show();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Centres on the last known position, for example latitude 48.137 becoming the microdegree
		// int 48137000. currentLocation is set to that position, but update clears it again until
		// the reverse lookup for newPoint answers.
		case R.id.abholort_aktuelle_pos_btn:
			MapView map = (MapView) findViewById(R.id.mymap);
			MapController mapControl = map.getController();
			Store.FavouriteLocation tmp = ((TaxiApplication) getApplication())
					.getCurrentLocation();
			if (tmp != null) {
				// center on current position
				currentLocation = tmp;
				GeoPoint newPoint = new GeoPoint(
						(int) (currentLocation.latitude * 1e6),
						(int) (currentLocation.longitude * 1e6));
				mapControl.animateTo(newPoint);
				overlay.update(map, true, newPoint);
				Toast.makeText(this, R.string.TOAST_LocatingSuccess,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.TOAST_LocatingFails,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.abholort_fav_hinzufuegen_btn:
			doHandle_abholort_fav_hinzufuegen_btn();
			break;
		case R.id.abholort_ok_btn:
			// OK is refused while no location is selected, for example during a lookup or after
			// one that found no address.
			if (currentLocation == null) {
				Toast.makeText(this, R.string.TOAST_LocatingFails,
						Toast.LENGTH_SHORT).show();
				break;
			}
			Intent result = new Intent();
			result.putExtra(RESULT_LOCATION, currentLocation.toXML());
			setResult(Activity.RESULT_OK, result);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Offers to save the selected location only when a lookup found both a street and a city. The
	 * dialog's save button copies the typed name into currentLocation and hands it to
	 * TaxiApplication.addFavoriteLocation.
	 */
	private void doHandle_abholort_fav_hinzufuegen_btn() {
		if ((currentLocation != null && infoComplete)) {
			final Dialog dialog = new Dialog(AbholortActivity.this);

			dialog.setContentView(R.layout.dialog_fav_hinzufuegen);
			dialog.setTitle(R.string.Button_StoreAsFavourite);
			dialog.show();
			TextView city = (TextView) dialog
					.findViewById(R.id.dialog_fav_hizufuegen_city);
			TextView street = (TextView) dialog
					.findViewById(R.id.dialog_fav_hizufuegen_street);
			Button buttonOK = (Button) dialog
					.findViewById(R.id.dialog_fav_hizufuegen_speichern_button);

			if (infoComplete) {
				city.setText(currentLocation.city);
				street.setText(currentLocation.street + " "
						+ currentLocation.streetNumber);
			} else {
				city.setText(R.string.Notice_MapView_UnknownLocation);
			}

			buttonOK.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					EditText nameET = (EditText) dialog
							.findViewById(R.id.dialog_fav_hizufuegen_fav_name_edit);
					currentLocation.name = nameET.getText().toString();
					dialog.dismiss();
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

}
