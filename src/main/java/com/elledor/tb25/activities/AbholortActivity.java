/*
 * Map screen for choosing a pickup location. The user pans the map or jumps to the device
 * position, and the map centre is reverse-geocoded into a FavouriteLocation that appears as text
 * and as a single marker. The inner MyOverlay writes the outer fields currentLocation, locInfo and
 * infoComplete on each update, and the button handlers read them afterwards. The OK button returns
 * the location as XML under RESULT_LOCATION, and the favourite button saves it with a user-chosen
 * name through TaxiApplication. Without an active network the activity only shows an alert that
 * closes it.
 */
package com.elledor.tb25.activities;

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
import com.elledor.tb25.R;
import com.elledor.tb25.Store;
import com.elledor.tb25.TaxiApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AbholortActivity extends MapActivity implements LocationListener, View.OnClickListener {
	
	public static final String RESULT_LOCATION = "location";
	private static final String TAG = "Taxi-Map";

	/**
	 * Null until a geocode finds an address, and reset to null at the start of every overlay
	 * update. While the map is being dragged it therefore stays null, and the OK and favourite
	 * buttons refuse to act.
	 */
	private Store.FavouriteLocation currentLocation;
	private String locInfo;
	private MyOverlay overlay;
	/**
	 * True only when the last found address had both a street and a city. Updates that skip
	 * geocoding or find no address leave it unchanged.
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
		
		// if no network, show alert and close activity again.
		ConnectivityManager con = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		// With no active network none of the buttons get listeners and overlay stays null. The
		// alert cannot be cancelled, so its OK button, which finishes the activity, is the only
		// way out.
		if (con.getActiveNetworkInfo() != null) {

			Button b1 = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
			Button b2 = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
			Button b3 = (Button) findViewById(R.id.abholort_ok_btn);

			MapView map = (MapView)findViewById(R.id.mymap);
			Drawable marker = getResources().getDrawable(R.drawable.dot);
			overlay = new MyOverlay(marker);
			map.getOverlays().add(overlay);
			map.setBuiltInZoomControls(true);
			map.getController().setZoom(15);

			b1.setOnClickListener(this);
			b2.setOnClickListener(this);
			b3.setOnClickListener(this);
			
			// Geocodes the initial map centre so the address line and marker show something before
			// the first touch.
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

	/**
	 * getPreferences is private to this activity. The flag is written as false before the dialog
	 * is shown, so the hint appears on the first visit only, however it is dismissed.
	 */
	private void doTestForInitialHelp() {
		SharedPreferences p = getPreferences(MODE_PRIVATE);
		boolean firstStart = p.getBoolean("firstStart", true);
		if (firstStart) {
			p.edit().putBoolean("firstStart", false).commit();
			new AlertDialog.Builder(this)
			.setTitle(R.string.Alert_AdviceToMoveMap_Title)
			.setMessage(R.string.Alert_AdviceToMoveMap_Message)
			.setPositiveButton(R.string.Button_OK, null)
			.show();
		}
	}
	
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.abholort_aktuelle_pos_btn) {
			MapView map = (MapView) findViewById(R.id.mymap);
			MapController mapControl = map.getController();
			// A null result means no position is available. The map is then left where it is and
			// only a failure toast is shown.
			Store.FavouriteLocation tmp = ((TaxiApplication)getApplication()).getCurrentLocation();
			if (tmp != null) {
				currentLocation = tmp;
				// GeoPoint takes micro-degrees: latitude 52.52 becomes 52520000. The int cast
				// truncates any remaining fraction.
				GeoPoint newPoint = new GeoPoint((int)(currentLocation.latitude * 1E6), (int)(currentLocation.longitude * 1E6));
				mapControl.animateTo(newPoint);
				// Geocodes newPoint instead of the map centre, because the animation is still
				// moving. update first clears currentLocation and then sets it to the geocoded
				// result, so tmp itself is replaced.
				overlay.update(map, true, newPoint);
				Toast.makeText(this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
			}
		}
		else if (id == R.id.abholort_fav_hinzufuegen_btn) {
			doHandle_abholort_fav_hinzufuegen_btn();
		}
		else if (id == R.id.abholort_ok_btn) {
			// Null while dragging, after an empty geocoder result or after a geocoder IOException.
			if (currentLocation == null) {
				Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent result = new Intent();
			// Sends the location as XML text, which Store.FavouriteLocation.parseXML can turn back
			// into an object.
			result.putExtra(RESULT_LOCATION, currentLocation.toXML());
			setResult(RESULT_OK, result);
			finish();
		}
	}

	private void doHandle_abholort_fav_hinzufuegen_btn() {
		// Needs both a location and a complete address, meaning street and city, before offering
		// to save.
		if (currentLocation != null && infoComplete) {
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_fav_hinzufuegen);
			dialog.setTitle(R.string.Button_StoreAsFavourite);
			dialog.show();
			TextView viewCity = (TextView) dialog.findViewById(R.id.dialog_fav_hizufuegen_city);
			TextView viewStreet = (TextView) dialog.findViewById(R.id.dialog_fav_hizufuegen_street);
			Button buttonOK = (Button) dialog.findViewById(R.id.dialog_fav_hizufuegen_speichern_button);
			if (infoComplete) {
				viewCity.setText(currentLocation.city);
				viewStreet.setText(currentLocation.street + " " + currentLocation.streetNumber);
			}
			else {
				viewCity.setText(R.string.Notice_MapView_UnknownLocation);
			}
			
			buttonOK.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					EditText viewName = (EditText) dialog.findViewById(R.id.dialog_fav_hizufuegen_fav_name_edit);
					String sname = viewName.getText().toString();
					// An empty name field stores an empty name, which FavoritenActivity's
					// makeEntry then leaves out.
					currentLocation.name = sname;
					dialog.dismiss();
					TaxiApplication myApplication = TaxiApplication.getInstance(AbholortActivity.this);					
					myApplication.addFavoriteLocation(currentLocation);
				}
			});
		}
		else {
			Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
		}			
	}

	/**
	 * MapActivity requires this; no route is drawn on this map.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/**
	 * The LocationListener callbacks do nothing here; the device position comes from
	 * TaxiApplication.getCurrentLocation instead.
	 */
	public void onLocationChanged(Location location) {
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	
	private class MyOverlay extends ItemizedOverlay<OverlayItem> {

		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		
		public MyOverlay(Drawable defaultMarker) {
			// boundCenterBottom anchors the marker's bottom centre at the item's point, so the dot
			// sits on the location.
			super(boundCenterBottom(defaultMarker));
		}
		
		/**
		 * Keeps at most one item: the first call adds it and later calls replace index 0.
		 * populate() must follow every change so ItemizedOverlay reads size() and createItem()
		 * again.
		 */
		public void addOverlay(OverlayItem overlay) {
		    if (mOverlays.size() == 0)
		    	mOverlays.add(overlay);
		    else
		    	mOverlays.set(0, overlay);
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
			// geocode only once the finger is lifted
			boolean up = (event.getAction() == MotionEvent.ACTION_UP);
			// Every event that is not ACTION_UP still clears currentLocation and the address text,
			// and moves the marker to the centre.
			update(mapView, up);
			return super.onTouchEvent(event, mapView);
		}
		
		public void update(MapView mapView, boolean geocode) {
			update(mapView, geocode, mapView.getMapCenter());
		}		
		
		public void update(MapView mapView, boolean geocode, GeoPoint mapCenter) {
			// Reset first, so a skipped or failed geocode leaves empty text and no location.
			locInfo = "";
			currentLocation = null;
			if (geocode) {
				try {
					// Example: 52520000 micro-degrees becomes 52.52 degrees.
					double lat = (double) mapCenter.getLatitudeE6() / 1E6;
					double lon = (double) mapCenter.getLongitudeE6() / 1E6;
					Geocoder geocoder = new Geocoder(getApplicationContext());
					List<Address> addresses;
					// Asks for at most one address; the call blocks until the geocoder answers.
					addresses = geocoder.getFromLocation(lat, lon, 1);
					Iterator<Address> i = addresses.iterator();
					// An empty list leaves currentLocation null and the text empty, while
					// infoComplete keeps its previous value.
					if (i.hasNext()) {
						Address a = i.next();
						Store.FavouriteLocation locInfoObj; 
						locInfoObj = new Store.FavouriteLocation();
						locInfoObj.latitude = lat;
						locInfoObj.longitude = lon;
						infoComplete = true;
						if (a.getThoroughfare() != null) {
							locInfoObj.street = a.getThoroughfare();
							if ((a.getFeatureName() != null) && !(a.getFeatureName().equals(a.getThoroughfare()))) 
								locInfoObj.streetNumber = a.getFeatureName();
							else 
								locInfoObj.streetNumber = "";
						}
						else
							infoComplete = false;
						if (a.getLocality() != null) 
							locInfoObj.city = a.getLocality();
						else if (a.getSubAdminArea() != null)
							locInfoObj.city = a.getSubAdminArea();
						else
							infoComplete = false;
						// Example: "Berlin", "Hauptstraße" and "12" give "Berlin, Hauptstraße 12".
						// Otherwise the unknown-location notice is appended to the empty string.
						if (infoComplete) 
							locInfo = locInfoObj.city + ", " + locInfoObj.street + " " + locInfoObj.streetNumber;
						else
							locInfo += getText(R.string.Notice_MapView_UnknownLocation);
						// Set even when the address is incomplete, so OK can return a location
						// missing a street or city. Saving as a favourite also requires
						// infoComplete.
						currentLocation = locInfoObj; 
					}
				} catch (IOException e) {
					// Geocoder failures are only logged, and currentLocation stays null.
					Log.e(TAG, "Failed to get location info", e);
				}
			}
			TextView tv = (TextView)findViewById(R.id.abholort_strasse_text);
			tv.setText(locInfo);
			// The marker always moves to mapCenter, even without geocoding, with locInfo as its
			// title.
			addOverlay(new OverlayItem(mapCenter, locInfo, ""));
		}
		
	}

}
