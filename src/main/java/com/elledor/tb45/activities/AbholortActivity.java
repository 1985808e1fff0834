/*
 * Shows a map on which the user picks a pickup point, either by moving the map or by jumping to
 * the app's current location. The marker and the address line follow the map centre, and each
 * reverse-geocode lookup runs on its own thread. currentLocation, locInfo, infoComplete and
 * lookupPoint are shared between MyOverlay.update, which writes them, and the button handlers,
 * which read them. Because update clears currentLocation first, OK and "save as favourite" only
 * show a toast until a lookup has come back. OK returns the location as XML under RESULT_LOCATION,
 * and the LocationListener callbacks do nothing.
 */
package com.elledor.tb45.activities;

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
import com.elledor.tb45.R;
import com.elledor.tb45.Store;
import com.elledor.tb45.TaxiApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AbholortActivity extends MapActivity implements
		LocationListener, View.OnClickListener
		{

	/**
	 * Intent extra key; its value is a FavouriteLocation written with toXML, which the caller
	 * reads back with FavouriteLocation.parseXML.
	 */
	public static final String RESULT_LOCATION = "location";
	private MyOverlay overlay;
	private static final String TAG = "Taxi-Map";
	/**
	 * The location from the latest accepted lookup, or null while a lookup is pending, has failed
	 * or found no address.
	 */
	private Store.FavouriteLocation currentLocation;
	// The map point of the latest update; a lookup's answer for an older point is dropped.
	private GeoPoint lookupPoint;
	/**
	 * Set on each accepted lookup answer: true only when both a street and a city were found.
	 * update does not reset it, which is why the favourite handler also checks currentLocation.
	 */
	private boolean infoComplete;
	/**
	 * The address text shown under the map, also used as the marker's title.
	 */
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

		// pruefen ob NW vorhanden
		ConnectivityManager con = (ConnectivityManager) 
		getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// falls keine ActiveNetworkInfo zuerst Fehler anzeige
		if (con.getActiveNetworkInfo() != null)
		{
			
		//map resourcen stehen zur verfügung
		
		Button positionButton = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
		Button favSelectButton = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
		Button okButton = (Button) findViewById(R.id.abholort_ok_btn);
		MapView map = (MapView) findViewById(R.id.mymap);

		Drawable drawable = this.getResources().getDrawable(R.drawable.dot);
		overlay = new MyOverlay(drawable);
		map.getOverlays().add(overlay);
		map.setBuiltInZoomControls(true);
		// Zoom level 15 on the Google Maps scale.
		map.getController().setZoom(15);
		positionButton.setOnClickListener(this);
		favSelectButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		// Starts reverse-geocoding the initial map centre, so the address text and the marker are
		// filled without a touch.
		overlay.update(map, true);
		doTestForInitialHelp();
		
		} else {
			// With no active network the map is never set up and overlay stays null. The dialog
			// can't be cancelled, and its only button closes the activity.
			new AlertDialog.Builder(
					this)
					.setTitle(R.string.Alert_NetworkError_Title)
					.setMessage(R.string.Alert_NetworkError_Message)
					.setCancelable(false)
					.setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener() {	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AbholortActivity.this.finish();						
						}
					})
					.show();
		}
	}
	
	/**
	 * Shows the "move the map" hint only once. The flag is saved in this activity's private
	 * preferences before the dialog is shown, so the hint won't come back even if the dialog is
	 * dismissed some other way.
	 */
	private void doTestForInitialHelp() {
		final SharedPreferences p = getPreferences(MODE_PRIVATE);
		if (p.getBoolean("firstStart", true)) {

			p.edit().putBoolean("firstStart", false).commit();
			new AlertDialog.Builder(
					AbholortActivity.this)
					.setTitle(R.string.Alert_AdviceToMoveMap_Title)
					.setMessage(R.string.Alert_AdviceToMoveMap_Message)
					.setPositiveButton(R.string.Button_OK, null)
					.show();
		}
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId())
		{
		case R.id.abholort_aktuelle_pos_btn:			
			MapView map = (MapView) findViewById(R.id.mymap);
			MapController mapControl = map.getController();
			// The application's last known location; it may be null, and then only a failure toast
			// is shown.
			Store.FavouriteLocation tmp = ((TaxiApplication) getApplication()).getCurrentLocation();
			if (tmp != null) {
				currentLocation = tmp;
				// GeoPoint takes microdegrees, for example latitude 52.52 becomes 52520000; the
				// int cast drops any fraction.
				GeoPoint newPoint = new GeoPoint((int) (currentLocation.latitude * 1E6), (int) (currentLocation.longitude * 1E6));
				mapControl.animateTo(newPoint);
				// The target point is passed in because the map centre only reaches newPoint as
				// the animation runs. update then clears currentLocation again, so the value set
				// from tmp is replaced by the geocoded result once it arrives.
				overlay.update(map, true, newPoint);
				Toast.makeText(this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
			}
			break;
			
		case R.id.abholort_ok_btn:
			// Null while a lookup is still running or has failed, so OK only works after an answer
			// has been accepted.
			if (currentLocation == null) {
				Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
				break;
			}
			// Intend entsprechend der Location
			Intent result = new Intent();
			result.putExtra(RESULT_LOCATION, currentLocation.toXML());
			setResult(RESULT_OK, result);
			finish();
			break;
			
		case R.id.abholort_fav_hinzufuegen_btn:
			//abholort_fav_hinzufuegen_btn
			doHandle_abholort_fav_hinzufuegen_btn();
		}// switch xmlid
	}
	
	/**
	 * Needs a geocoded location with both street and city. The dialog shows the address, and its
	 * button saves the typed name onto currentLocation before handing it to the application.
	 */
	private void doHandle_abholort_fav_hinzufuegen_btn() {
			
		if (currentLocation != null && infoComplete) 
		{	
		final Dialog dialog = new Dialog(AbholortActivity.this);
		dialog.setContentView(R.layout.dialog_fav_hinzufuegen);
		dialog.setTitle(R.string.Button_StoreAsFavourite);
		dialog.show();
		
		TextView city =(TextView)dialog.findViewById(R.id.dialog_fav_hizufuegen_city);
		TextView street =(TextView)dialog.findViewById(R.id.dialog_fav_hizufuegen_street);
		Button buttonOK =(Button)dialog.findViewById(R.id.dialog_fav_hizufuegen_speichern_button);
		
		if(infoComplete == true) {	
			
			city.setText(currentLocation.city);
			street.setText(currentLocation.street + " " + currentLocation.streetNumber);
		} else {
			city.setText(R.string.Notice_MapView_UnknownLocation);
		}
		
		buttonOK.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				EditText nameET = (EditText)dialog.findViewById(R.id.dialog_fav_hizufuegen_fav_name_edit);
				// The name can be an empty string if nothing was typed.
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

	/**
	 * Holds at most one item, the marker at the chosen point.
	 */
	private class MyOverlay extends ItemizedOverlay<OverlayItem> {

		@SuppressWarnings("deprecation")
		public MyOverlay(Drawable defaultMarker) {
			// Anchors the marker drawable at its bottom centre, so the pin's tip marks the point.
			super(boundCenterBottom(defaultMarker));
		}

		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

		/**
		 * Replaces the single item in place. populate() must follow any change so that
		 * ItemizedOverlay reads size() and createItem() again.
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

			// Every touch event moves the marker to the current centre and clears the address, but
			// only ACTION_UP starts a lookup, so dragging doesn't start one lookup per move event.
			update(mapView, (event.getAction() == MotionEvent.ACTION_UP));
			return super.onTouchEvent(event, mapView);
		}

		public void update(MapView mapView, boolean reverseGeocode) {
			update(mapView, reverseGeocode, mapView.getMapCenter());	
		}

		/**
		 * Clears locInfo and currentLocation first. When geocoding is off, finds nothing or
		 * throws, they stay "" and null, while the marker is still placed; so too while the lookup
		 * runs, off the UI thread as it may go over the network.
		 */
		public void update(final MapView map, final boolean reverseGeocode, final GeoPoint point) {
			locInfo = "";			
			currentLocation = null;
			lookupPoint = point;

			// Each lookup gets a new thread, and older threads are not stopped; only the answer
			// check on the UI thread drops their results.
			if (reverseGeocode) new Thread() { public void run() {
				try {
					// Converts microdegrees back to degrees, for example 52520000 becomes 52.52.
					final double latitude = (double) point.getLatitudeE6() / 1E6;
					final double longitude = (double) point.getLongitudeE6() / 1E6;
					// Asks for at most one address. The call may throw IOException when the
					// service is unreachable, or return an empty list.
					final List<Address> geocodeResults = new Geocoder(getApplicationContext())
							.getFromLocation(latitude, longitude, 1);
					// The answer is taken on the UI thread, and only while point is still the latest
					// point, so that an older lookup can't overwrite a newer one.
					runOnUiThread(new Runnable() { public void run() {
					// Compares object identity, so a newer update with the same coordinates still
					// replaces this lookup.
					if (point != lookupPoint) return;
					final Iterator<Address> locations = geocodeResults == null ? null : geocodeResults.iterator();
					if (locations != null && locations.hasNext()) {
						final Address loc = locations.next();
												
						Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
						newLocation.latitude = latitude;
						newLocation.longitude = longitude;
						// Starts as true, and a missing street or a missing city below turns it
						// off.
						infoComplete = true;
						final String street = loc.getThoroughfare();
						final String streetNumber = loc.getFeatureName();
						if (street != null) {
							newLocation.street = street;
							if (streetNumber != null && !streetNumber.equals(street))
								newLocation.streetNumber = streetNumber;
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
						if(infoComplete == true) {
							// locInfo is "" at this point, so this builds, for example, "Berlin,
							// Hauptstrasse 12"; if the address is incomplete, the unknown-location
							// notice is used instead.
							locInfo += newLocation.city + ", " + newLocation.street + " " + newLocation.streetNumber;
						} else {
							locInfo += getText(R.string.Notice_MapView_UnknownLocation);
						}
						// Set even when the address is incomplete, so OK can return a location
						// with a null street or city, while the favourite handler refuses it.
						currentLocation = newLocation;
						((TextView) findViewById(R.id.abholort_strasse_text)).setText(locInfo);
						addOverlay(new OverlayItem(point, locInfo, ""));
					}
					}});
				} catch (IOException ex) {
					// Only IOException is caught here; currentLocation and locInfo then stay null
					// and "" until the next update.
					Log.e(TAG, "Failed to get location info", ex);
				}
			}}.start();
			
			// Runs at once, before any lookup answer, and shows the cleared text and the marker at
			// the new point.
			final TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
			results.setText(locInfo);
			addOverlay(new OverlayItem(point, locInfo, ""));
		}

		public int size() {
			return mOverlays.size();
		}
	}
}
