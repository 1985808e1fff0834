/*
 * Lets the user pick a pickup point on a map. The single marker follows the map centre, and the
 * point is reverse-geocoded into a FavouriteLocation held in currentLocation whenever a touch
 * lifts or the current-position button is pressed. The resolved text is shown under the map, and
 * infoComplete records whether both street and city were found. The OK button returns the location
 * as XML under RESULT_LOCATION, and the favourite button saves it, under a name the user types,
 * through TaxiApplication. With no active network the activity shows only an alert whose button
 * finishes it.
 */
package com.elledor.tb54.activities;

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
import com.elledor.tb54.R;
import com.elledor.tb54.Store;
import com.elledor.tb54.TaxiApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Activity for choosing the location of the service 
 *
 */
public final class AbholortActivity extends MapActivity implements LocationListener, View.OnClickListener{
	private static final String TAG = "Taxi-Map";

	/**
	 * Created only when onCreate finds a network; otherwise it stays null and the buttons get no
	 * listeners.
	 */
	private MyOverlay overlay;

	/**
	 * Set to null at the start of every overlay update and set again only when the geocoder
	 * returns an address. It is therefore null while the marker sits on an unresolved point, and
	 * the OK and favourite buttons check for that.
	 */
	private Store.FavouriteLocation currentLocation;

	/**
	 * Text shown under the map and used as the marker title; it stays empty when nothing was
	 * resolved.
	 */
	private String locInfo;

	/**
	 * True only if the last resolved address had a thoroughfare plus a locality or sub-admin area.
	 * It is not reset when geocoding yields no address, but currentLocation is null then, and
	 * callers test that first.
	 */
	private boolean infoComplete;

	/** result carrying the selected abholort
	 * card {@link Store.FavouriteLocation#toXML()}
	 */
	public static final String RESULT_LOCATION = "location";

	@Override
	public void onResume() {
		super.onResume();
		// Reports this screen to TaxiApplication as the top activity; onPause reports that it is
		// leaving.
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

		// test if network connection is available
		ConnectivityManager con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active. In that case none of the
		// map setup runs.
		if (con.getActiveNetworkInfo() != null) {
			// get buttons and MapView and set up an OnClickListener to each
			Button btn_abholort_aktuelle_pos = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
			Button btn_abholort_fav_hinzufuegen = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
			Button btn_abhoelort_ok = (Button) findViewById(R.id.abholort_ok_btn);
			MapView mapView = (MapView) findViewById(R.id.mymap);
			Drawable markerDrawable = this.getResources().getDrawable(R.drawable.dot);
			overlay = new MyOverlay(markerDrawable);
			mapView.getOverlays().add(overlay);
			mapView.setBuiltInZoomControls(true);
			mapView.getController().setZoom(15);

			btn_abholort_aktuelle_pos.setOnClickListener(this);
			btn_abholort_fav_hinzufuegen.setOnClickListener(this);
			btn_abhoelort_ok.setOnClickListener(this);

			// update the overlay (dot) and the position name
			overlay.update(mapView, true);
			
			doTestForInitialHelp();
		}else {
			new AlertDialog.Builder(this).setTitle(R.string.Alert_NetworkError_Title)
			.setMessage(R.string.Alert_NetworkError_Message).setCancelable(false)
			.setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			}).show();
		}
	}

	/**
	 * The hint to move the map appears only once. The flag in this activity's private preferences
	 * defaults to true and is cleared before the dialog is shown, so the hint does not return even
	 * if the user leaves without dismissing it.
	 */
	private void doTestForInitialHelp() {
		SharedPreferences p = getPreferences(MODE_PRIVATE);
		if (p.getBoolean("firstStart", true)) {
			p.edit().putBoolean("firstStart", false).commit();
			new AlertDialog.Builder(this).setTitle(R.string.Alert_AdviceToMoveMap_Title).setMessage(R.string.Alert_AdviceToMoveMap_Message).setPositiveButton(R.string.Button_OK, null).show();
		}
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.abholort_aktuelle_pos_btn) {
			final MapView mapView = (MapView) findViewById(R.id.mymap); 
			MapController mapControl = mapView.getController();
			// A null result shows the failure toast and leaves the marker and currentLocation as
			// they were.
			Store.FavouriteLocation tmp = ((TaxiApplication) getApplication()).getCurrentLocation();
			if (tmp != null) {
				currentLocation = tmp;
				// Update the dot on the screen and transform to the given center
				GeoPoint newPoint = new GeoPoint((int) (currentLocation.latitude * 1E6), (int) (currentLocation.longitude * 1E6));
				mapControl.animateTo(newPoint);
				// Passes the point explicitly so it is geocoded directly rather than read from the
				// map centre while animateTo is still moving the map. currentLocation ends up as
				// that geocoded result, not tmp. Example: latitude 48.1234567 becomes 48123456
				// microdegrees, because the cast truncates.
				overlay.update(mapView, true, newPoint);

				Toast.makeText(this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();
			} else Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();

		} else if (id == R.id.abholort_fav_hinzufuegen_btn) {
			doHandle_abholort_fav_hinzufuegen_btn();

		} else if (id == R.id.abholort_ok_btn) {
			// no location resolved yet, nothing to return
			if (currentLocation == null) {
				Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent result = new Intent();
			// The result holds the last geocoded point as XML, which
			// Store.FavouriteLocation.parseXML reads back.
			result.putExtra(RESULT_LOCATION, currentLocation.toXML());
			setResult(RESULT_OK, result);
			finish();
		}
	}

	/**
	 * Handler for the click event on the favourite add button
	 * opens a dialog and request a favourite location name
	 */
	private void doHandle_abholort_fav_hinzufuegen_btn() {
		// Saving needs a resolved location with both street and city; otherwise only a failure
		// toast appears.
		if (currentLocation != null && infoComplete) {
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_fav_hinzufuegen);
			dialog.setTitle(R.string.Button_StoreAsFavourite);
			// The dialog's views are looked up after setContentView, which is all findViewById
			// needs.
			dialog.show();

			TextView city = (TextView) dialog.findViewById(R.id.dialog_fav_hizufuegen_city);
			TextView street = (TextView) dialog.findViewById(R.id.dialog_fav_hizufuegen_street);
			Button buttonOK = (Button) dialog.findViewById(R.id.dialog_fav_hizufuegen_speichern_button);

			if (infoComplete) {
				city.setText(currentLocation.city);
				street.setText(currentLocation.street + " " + currentLocation.streetNumber);
			}
			else {
				city.setText(R.string.Notice_MapView_UnknownLocation);
			}

			buttonOK.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					EditText nameET = (EditText) dialog.findViewById(R.id.dialog_fav_hizufuegen_fav_name_edit);
					String favName = nameET.getText().toString();
					// Sets the name on the currentLocation object itself before passing it to the
					// application; if the field is left empty, the name is an empty string.
					currentLocation.name = favName;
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
	 * Location updates are ignored; the position comes from TaxiApplication.getCurrentLocation
	 * when the button is pressed.
	 */
	public void onLocationChanged(Location location) {
		// nothing
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onProviderDisabled(String provider) {
	}

	/**
	 * Overlay that holds at most one marker. addOverlay replaces item 0, and populate makes the
	 * map call size and createItem again.
	 */
	private class MyOverlay extends ItemizedOverlay<OverlayItem> {
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

		public MyOverlay(Drawable defaultMarker) {
			// boundCenterBottom anchors the bottom centre of the dot on the geo point.
			super(boundCenterBottom(defaultMarker));
		}


		public void addOverlay(OverlayItem overlay) {
			if (mOverlays.size() == 0) {
				mOverlays.add(overlay);
			} else mOverlays.set(0, overlay);
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e, MapView m) {
			// shall do nothing except for MotionEvent.ACTION_UP
			update(m, e.getAction() == MotionEvent.ACTION_UP);
			return super.onTouchEvent(e, m);
		}

		public void update(MapView m, boolean doupdate) {
			update(m, doupdate, m.getMapCenter());
		}

		/**
		 * Resolves gp to at most one address and always ends by showing locInfo and moving the
		 * marker to gp.
		 */
		public void update(MapView m, boolean doupdate, GeoPoint gp) {
			locInfo = "";
			currentLocation = null;
			if (doupdate) {
				try {
					// GeoPoint stores microdegrees, so 48123456 becomes 48.123456.
					double lat = ((double) gp.getLatitudeE6()) / 1.0E6;
					double lng = ((double) gp.getLongitudeE6()) / 1.0E6;

					Geocoder geocoder = new Geocoder(getApplicationContext());
					List<Address> list;
					// An IOException from this call is logged and leaves currentLocation null and
					// the text empty.
					list = geocoder.getFromLocation(lat, lng, 1);
					// A null result is treated like an empty list, so no location is set.
					if (list == null) list = new ArrayList<Address>();
					Iterator<Address> locations = list.iterator();
					if (locations.hasNext()) {
						Address loc = locations.next();
						Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
						newLocation.latitude = lat;
						newLocation.longitude = lng;

						// infoComplete starts true and is cleared by each missing part. Unlike
						// makeFavouriteLocation, a partial address still becomes currentLocation,
						// with street or city left null.
						infoComplete = true;
						if (loc.getThoroughfare() != null) {
							newLocation.street = loc.getThoroughfare();
							// strasse und strasszennummer sind oft gleich (dann keine SNR vorgeben!)
							if (loc.getFeatureName() != null && ! loc.getFeatureName().equals(loc.getThoroughfare()))
								newLocation.streetNumber = loc.getFeatureName();
							else newLocation.streetNumber = "";
						} else infoComplete = false;
						if (loc.getLocality() != null) newLocation.city = loc.getLocality();
						else if (loc.getSubAdminArea() != null) newLocation.city = loc.getSubAdminArea();
						else {
							infoComplete = false;
						}
						if (infoComplete) {
							locInfo = newLocation.city
									+ ", "
									+ newLocation.street
									+ " "
									+ newLocation.streetNumber;
						}else {
							// Shown when the address lacked a street or a city.
							locInfo = ""+getText(R.string.Notice_MapView_UnknownLocation);
						}
						currentLocation = newLocation;
					}
				} catch (IOException e) {
					Log.e(TAG, "Failed to get location info", e);
				}
			}
			TextView results = (TextView) findViewById(R.id.abholort_strasse_text );
			results.setText(locInfo);
			// The marker moves to gp even when geocoding failed, and its title is the current
			// locInfo.
			this.addOverlay(new OverlayItem(gp, locInfo, ""));
		}
		@Override
		public int size() {
			return mOverlays.size();
		}


	}
}
