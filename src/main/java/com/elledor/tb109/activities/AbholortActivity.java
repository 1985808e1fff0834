/*
 * Lets the user pick a pickup place on a map, with MyOverlay marking the map centre. Each touch or
 * position request calls update, which clears the current address and may geocode the point on a
 * background thread. The answer is posted back to the UI thread and fills currentLocation,
 * infoComplete and locInfo; locInfo is shown in the text view and as the marker title. OK returns
 * currentLocation as XML under RESULT_LOCATION, and the favourite button lets the user name the
 * place and hands it to TaxiApplication. If no network is active at creation, only an alert is
 * shown, and it closes the activity.
 */
package com.elledor.tb109.activities;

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
import com.elledor.tb109.R;
import com.elledor.tb109.Store;
import com.elledor.tb109.TaxiApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * Auswahl des Abholorts auf der Karte. Die Adresse am Kartenmittelpunkt wird
 * ermittelt und kann als Ergebnis zurueckgegeben oder als Favorit gespeichert
 * werden.
 */
public final class AbholortActivity extends MapActivity implements
		LocationListener, View.OnClickListener {

	// Konstanten
	public static final String RESULT_LOCATION = "location";
	private static final String TAG = "Taxi-Map";
	// Members
	private String locInfo;
	/**
	 * Address found for the latest looked-up point. It is null until a lookup answers and is
	 * cleared by each update; both OK and the favourite button check it.
	 */
	private Store.FavouriteLocation currentLocation;
	// The map point of the latest update; a lookup's answer for an older point is dropped.
	private GeoPoint lookupPoint;
	/**
	 * True only when the latest answered lookup gave both a street and a city. The favourite
	 * button needs it; OK does not.
	 */
	private boolean infoComplete;

	private MyOverlay overlay;

	private class MyOverlay extends ItemizedOverlay<OverlayItem> {

		public MyOverlay(Drawable defaultMarker) {
			// boundCenterBottom places the bottom centre of the marker on the point.
			super(boundCenterBottom(defaultMarker));
		}

		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

		/**
		 * Keeps at most one item by replacing index 0, so only the latest point is marked.
		 * populate must follow any change so that ItemizedOverlay re-reads size and createItem.
		 */
		public void addOverlay(OverlayItem poi) {
			if (mOverlays.size() == 0) {
				mOverlays.add(poi);
			} else {
				mOverlays.set(0, poi);
			}
			populate();
		}

		@Override
		protected OverlayItem createItem(int index) {
			return mOverlays.get(index);
		}

		@Override
		public int size() {
			return mOverlays.size();
		}

		@Override
		public boolean onTouchEvent(MotionEvent e, MapView mapView) {
			// Every touch event moves the marker to the map centre, but the geocoder runs only
			// when the finger lifts, not for each move event.
			update(mapView, e.getAction() == MotionEvent.ACTION_UP);
			return super.onTouchEvent(e, mapView);
		}
		
		public void update(MapView mapView, boolean b) {
			update(mapView, b, mapView.getMapCenter());
		}

		/**
		 * Resets locInfo and currentLocation first, so a failed or skipped lookup leaves no stale
		 * address behind. OK and the favourite button then report that locating failed, also while
		 * the lookup still runs: it may go over the network, so it runs off the UI thread.
		 */
		public void update(MapView map, boolean queryLocation, final GeoPoint gp) {
			locInfo = "";
			currentLocation = null;
			lookupPoint = gp;
			if (queryLocation) new Thread() { public void run() {
				try {
					// Map points are stored in microdegrees, so 48137000 becomes 48.137.
					final double latitude = gp.getLatitudeE6() / 1E6;
					final double longitude = gp.getLongitudeE6() / 1E6;
					Geocoder geocoder = new Geocoder(getApplicationContext());
					// Asks for at most one result. A null list is treated like an empty one, which
					// leaves the cleared state in place.
					final List<Address> addresses = geocoder.getFromLocation(
							latitude, longitude, 1);
					// The answer is taken on the UI thread, and only while gp is still the latest
					// point, so that an older lookup can't overwrite a newer one.
					runOnUiThread(new Runnable() { public void run() {
					if (gp != lookupPoint) return;
					Iterator<Address> i = addresses != null ? addresses.iterator()
							: new ArrayList<Address>().iterator();
					if (i.hasNext()) {

						Address loc = i.next();

						Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
						newLocation.latitude = latitude;
						newLocation.longitude = longitude;
						// infoComplete starts true and is cleared by a missing street or city. An
						// incomplete address is still kept in currentLocation, so OK can return it
						// with a null street or city.
						infoComplete = true;
						if (loc.getThoroughfare() != null) {
							newLocation.street = loc.getThoroughfare();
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
							locInfo = "" + getText(R.string.Notice_MapView_UnknownLocation);
						}
						currentLocation = newLocation;
						((TextView) findViewById(R.id.abholort_strasse_text)).setText(locInfo);
						addOverlay(new OverlayItem(gp, locInfo, ""));
					}
					}});
				} catch (IOException ex) {
					// A failed lookup is only logged; locInfo stays empty and currentLocation
					// stays null.
					Log.e(TAG, "Failed to get location info", ex);
				}
			}}.start();
			// Runs at once, before the lookup answers, so the text is cleared and the marker sits
			// at gp with an empty title.
			TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
			results.setText(locInfo);
			addOverlay(new OverlayItem(gp, locInfo, ""));
		}

	}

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

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.abholort);

		setTheme(android.R.style.Theme_Black);

		// Test auf eine aktive Verbindung. Wenn nicht aktiv, dann reagieren wir
		// hier schon, um uns nicht sinnlos aufzuhaengen.
		ConnectivityManager con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (con.getActiveNetworkInfo() != null) {

			Button positionButton = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);

			Button favSelectButton = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);

			Button ok = (Button) findViewById(R.id.abholort_ok_btn);

			MapView map = (MapView) findViewById(R.id.mymap);

			Drawable myMarker = getResources().getDrawable(R.drawable.dot);
			overlay = new MyOverlay(myMarker);
			map.getOverlays().add(overlay);
			map.setBuiltInZoomControls(true);
			map.getController().setZoom(15);

			positionButton.setOnClickListener(this);
			favSelectButton.setOnClickListener(this);
			ok.setOnClickListener(this);

			// The first lookup is for the map centre at start.
			overlay.update(map, true);

			doTestForInitialHelp();
		} else {
			new AlertDialog.Builder(this)
					.setTitle(R.string.Alert_NetworkError_Title)
					.setMessage(R.string.Alert_NetworkError_Message)
					.setCancelable(false)
					.setPositiveButton(R.string.Button_OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									AbholortActivity.this.finish();
								}
							}).show();
		}
	}

	private void doTestForInitialHelp() {
		// Mode 0 gives private per-activity preferences. The flag is written before the dialog
		// shows, so the hint appears only on the first creation that had a network.
		SharedPreferences p = getPreferences(0);
		if(p.getBoolean("firstStart", true)) {
			p.edit().putBoolean("firstStart", false).commit();
			new AlertDialog.Builder(this)
				.setTitle(R.string.Alert_AdviceToMoveMap_Title)
				.setMessage(R.string.Alert_AdviceToMoveMap_Message)
				.setPositiveButton(R.string.Button_OK, null)
				.show();
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.abholort_aktuelle_pos_btn: {
			MapView map = (MapView) findViewById(R.id.mymap);
			MapController mapControl = map.getController();
			Store.FavouriteLocation tmp = ((TaxiApplication) getApplication())
					.getCurrentLocation();
			if (tmp != null) {
				// update then clears currentLocation again, so the address later comes from the
				// lookup for newPoint. Degrees become microdegrees by multiplying by 1E6 and
				// truncating.
				currentLocation = tmp;
				GeoPoint newPoint = new GeoPoint((int) (currentLocation.latitude * 1E6),
						(int) (currentLocation.longitude * 1E6));
				mapControl.animateTo(newPoint);
				overlay.update(map, true, newPoint);
				Toast.makeText(this, R.string.TOAST_LocatingSuccess,
						Toast.LENGTH_SHORT).show();
			} 
			else {
				Toast.makeText(this, R.string.TOAST_LocatingFails,
						Toast.LENGTH_SHORT).show();
			}

			break;
		}
		case R.id.abholort_fav_hinzufuegen_btn:
			doHandle_abholort_fav_hinzufuegen_btn();
			break;
		case R.id.abholort_ok_btn:
			// Ohne ermittelte Adresse gibt es kein Ergebnis.
			if (currentLocation == null) {
				Toast.makeText(this, R.string.TOAST_LocatingFails,
						Toast.LENGTH_SHORT).show();
				break;
			}

			Intent result = new Intent();
			result.putExtra(AbholortActivity.RESULT_LOCATION,
					currentLocation.toXML());
			setResult(Activity.RESULT_OK, result);
			finish();
			break;
		}
	}

	private void doHandle_abholort_fav_hinzufuegen_btn() {
		// Only a complete address can be saved; otherwise the same locating-failed toast as for OK
		// is shown.
		if (currentLocation != null && infoComplete) {
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_fav_hinzufuegen);
			dialog.setTitle(R.string.Button_StoreAsFavourite);
			dialog.show();

			// Elemente initialisieren.
			TextView city = (TextView) dialog
					.findViewById(R.id.dialog_fav_hizufuegen_city);
			TextView street = (TextView) dialog
					.findViewById(R.id.dialog_fav_hizufuegen_street);
			Button buttonOK = (Button) dialog
					.findViewById(R.id.dialog_fav_hizufuegen_speichern_button);

			// Setze Adress-Infos
			if(infoComplete) {
				city.setText(currentLocation.city);
				street.setText(currentLocation.street + " "
						+currentLocation.streetNumber);
			} else {
				city.setText(R.string.Notice_MapView_UnknownLocation);
			}
			
			buttonOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Bereite currentLocation vor und füge sie in die Liste
					// der Favoriten hinzu.
					EditText nameET = (EditText) dialog
							.findViewById(R.id.dialog_fav_hizufuegen_fav_name_edit);
					// The named object itself is handed over. A later lookup assigns a new object
					// to currentLocation rather than changing this one.
					currentLocation.name = nameET.getText().toString();
					dialog.dismiss();
					TaxiApplication myApplication = TaxiApplication.getInstance(AbholortActivity.this);
					myApplication.addFavoriteLocation(currentLocation);
				}
			});

		} else {
			Toast.makeText(this, R.string.TOAST_LocatingFails,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Location callbacks do nothing here. The current position comes from
	 * TaxiApplication.getCurrentLocation when the position button is pressed.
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

}
