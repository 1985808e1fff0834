/*
 * Lets the user pick a pickup point on a map: a single pin marks the map center, and each touch
 * release or position-button press reverse-geocodes that center on a background thread into a
 * Store.FavouriteLocation kept in currentLocation. OK returns that location as XML in the result
 * intent under RESULT_LOCATION; the favourite button names it in a dialog and hands it to
 * TaxiApplication. Every overlay update first clears currentLocation and locInfo, so both stay
 * empty until that update's own lookup answers.
 */
package com.elledor.tb119.activities;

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
import com.elledor.tb119.R;
import com.elledor.tb119.Store;
import com.elledor.tb119.TaxiApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AbholortActivity extends MapActivity implements LocationListener, View.OnClickListener {
	private static final String TAG = "Taxi-Map";
	
	public static final String RESULT_LOCATION = "location";

	private MyOverlay overlay;
	
	private Store.FavouriteLocation currentLocation;
	// The map point of the latest update; a lookup's answer for an older point is dropped.
	private GeoPoint lookupPoint;
	/**
	 * True only when the last accepted lookup found both a thoroughfare and a city; update does
	 * not reset it, so it keeps the previous answer's value while a new lookup runs.
	 */
	private boolean infoComplete;
	/**
	 * Text shown under the map and used as the pin's title: city, street and number, the
	 * unknown-location notice, or empty while no answer is in.
	 */
	private String locInfo;
	
	@Override
	public void onResume()	{
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}
	@Override
	public void onPause()	{
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.abholort);
		setTheme(android.R.style.Theme_Black);

		// The map, overlay and buttons are set up only when an active network is reported;
		// otherwise a dialog that can't be cancelled is shown, and its OK finishes the activity.
		ConnectivityManager con = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE); 
		if (con.getActiveNetworkInfo() != null) {
			Button positionButton = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
			Button favSelectButton = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
			Button okButton = (Button) findViewById(R.id.abholort_ok_btn);
			MapView map = (MapView) findViewById(R.id.mymap);
			
			Drawable drawable = getResources().getDrawable(R.drawable.dot);
			overlay = new MyOverlay(drawable);
			map.getOverlays().add(overlay);
			
			map.setBuiltInZoomControls(true);
			MapController controller = map.getController();
			
			controller.setZoom(15);
	
			positionButton.setOnClickListener(this);
			favSelectButton.setOnClickListener(this);
			okButton.setOnClickListener(this);
			
			// Starts the first lookup for the map's initial center, so the address text fills in
			// without a touch.
			overlay.update(map, true);
			
			doTestForInitialHelp();
		} else {
			new AlertDialog.Builder(this)
		 		.setTitle(R.string.Alert_NetworkError_Title)
		 		.setMessage(R.string.Alert_NetworkError_Message)
	 			.setCancelable(false)
	 			.setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
	 			}).show();
		}
	}
    
    /**
     * Shows the move-the-map hint once: the flag in this activity's private preferences is written
     * false before the dialog, so later starts skip it even if the dialog is dismissed unread.
     */
    private void doTestForInitialHelp() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs.getBoolean("firstStart",true)) {
			prefs.edit().putBoolean("firstStart",false).commit();
			
			new AlertDialog.Builder(this)
				.setTitle(R.string.Alert_AdviceToMoveMap_Title)
				.setMessage(R.string.Alert_AdviceToMoveMap_Message)
				.setPositiveButton(R.string.Button_OK, null)
				.show();
		}
	}
    
    public void onClick(View v)	{
		int id = v.getId();
		if (id == R.id.abholort_aktuelle_pos_btn) {
			
			MapView map = (MapView) findViewById(R.id.mymap);

			MapController mapControl = map.getController();
			
			Store.FavouriteLocation tmp = ((TaxiApplication) getApplication()).getCurrentLocation();
			if (tmp != null) {
				currentLocation = tmp;
				// Degrees become the map's integer microdegrees, e.g. latitude 48.137 gives
				// 48137000; the cast drops anything past six decimals.
				GeoPoint newPoint = new GeoPoint(
						(int)(currentLocation.latitude.doubleValue() * 1E6),
		    			(int)(currentLocation.longitude.doubleValue() * 1E6));
				mapControl.animateTo(newPoint);
				// update sets currentLocation back to null and geocodes newPoint, so OK later
				// returns the geocoded location for this point once that lookup answers, not tmp
				// itself.
				overlay.update(map, true, newPoint);
				Toast.makeText(this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
			}
			
		} else if (id == R.id.abholort_fav_hinzufuegen_btn) {
			doHandle_abholort_fav_hinzufuegen_btn();
		} else if (id == R.id.abholort_ok_btn) {
			// currentLocation is null while a lookup is pending or after one found no address, so
			// OK then only shows the failure toast.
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
	/**
	 * Offers saving only when a location exists and its lookup filled street and city; the save
	 * button copies the typed name into currentLocation and passes that same object to
	 * addFavoriteLocation.
	 */
	private void doHandle_abholort_fav_hinzufuegen_btn() {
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
					EditText nameET = (EditText) dialog.findViewById(R.id.dialog_fav_hizufuegen_fav_name_edit);
					currentLocation.name = nameET.getText().toString();
					dialog.dismiss();
					TaxiApplication myApplication = TaxiApplication.getInstance(AbholortActivity.this); 
					myApplication.addFavoriteLocation(currentLocation);
				}
			});
		} else {
			android.widget.Toast.makeText(this, R.string.TOAST_LocatingFails, android.widget.Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * MapActivity requires this answer; no route is drawn on this map.
	 */
	protected boolean isRouteDisplayed() {
		
		return false;
	}
	
	public void onLocationChanged(Location location) {
		
	}
	public void onProviderDisabled(String provider) {
		
	}
	public void onProviderEnabled(String provider) {
		
	}
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	/**
	 * Pin layer that holds at most one item, placed at the center the last update used.
	 */
	private class MyOverlay extends ItemizedOverlay<OverlayItem> {
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		
		public MyOverlay(Drawable defaultMarker) {
			super(boundCenterBottom(defaultMarker));
		}
		
		public void addOverlay(OverlayItem overlay) {
		    // Replaces the single item instead of adding one; populate() must follow each change
		    // so ItemizedOverlay re-reads the items through size() and createItem().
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
			boolean needUpdate = false;
			if (event.getAction() == MotionEvent.ACTION_UP) {
				needUpdate = true;
			}
			update(mapView, needUpdate);
			return super.onTouchEvent(event, mapView);
		}
		
		public void update(MapView mapView, boolean needUpdate)	{
			update(mapView , needUpdate , mapView.getMapCenter());
		}
		
		public void update(MapView map, boolean getLocInfoFromGeocoder, final GeoPoint mapCenter)	{
			
			// Reset first, so when no address is returned or the geocoder throws, currentLocation
			// stays null and the text is empty. The same holds while the lookup still runs: it may
			// go over the network, so it runs off the UI thread.
			locInfo = "";
			currentLocation = null;
			lookupPoint = mapCenter;
			if (getLocInfoFromGeocoder) new Thread() { public void run() {
				try {
					// Back from microdegrees to degrees, e.g. 48137000 / 1E6 = 48.137.
					final double lat = (double) mapCenter.getLatitudeE6() / 1E6;
					final double lon = (double) mapCenter.getLongitudeE6() / 1E6;
					
					final List<Address> addresses = new Geocoder(getApplicationContext()).getFromLocation(lat, lon, 1);
					
					// The answer is taken on the UI thread, and only while mapCenter is still the
					// latest point, so that an older lookup can't overwrite a newer one.
					runOnUiThread(new Runnable() { public void run() {
					if (mapCenter != lookupPoint) return;
					Iterator<Address> it = addresses.iterator();
					if (it.hasNext()) {
						
						Store.FavouriteLocation loc = new Store.FavouriteLocation();
						loc.latitude = lat;
						loc.longitude = lon;
						
						Address a = it.next();
						// Set here and cleared below if the street or city is missing; the
						// location is still stored, and only its text falls back to the unknown
						// notice.
						infoComplete = true;
					
						if (a.getThoroughfare() != null) {
							loc.street = a.getThoroughfare();
							if (a.getFeatureName() != null &&  !a.getFeatureName().equals(a.getThoroughfare())) 
								loc.streetNumber = a.getFeatureName();
							else 
								loc.streetNumber = "";
						} else {
							infoComplete = false;
						}
						
						// City comes from locality, else from the sub-admin area; with neither,
						// the entry is kept but marked incomplete.
						if (a.getLocality() != null) {
							loc.city = a.getLocality();
						} else if (a.getSubAdminArea() != null) {
							loc.city = a.getSubAdminArea();
						} else {
							infoComplete = false;
						}
						
						if (infoComplete) 
							locInfo = loc.city + ", " + loc.street + " " + loc.streetNumber;
						else
							locInfo = "" + getText(R.string.Notice_MapView_UnknownLocation);
						currentLocation = loc;
						((TextView) findViewById(R.id.abholort_strasse_text)).setText(locInfo);
						addOverlay(new OverlayItem(mapCenter, locInfo, ""));
					}
					}});

				} catch (IOException e) {
					Log.e(TAG, "Failed to get location info", e);
				}
			}}.start();
			// Runs right after the thread starts, before any answer, so the pin moves at once with
			// an empty title; when getLocInfoFromGeocoder is false this is all the update does.
			TextView t = (TextView) findViewById(R.id.abholort_strasse_text);
			t.setText(locInfo);
			addOverlay(new OverlayItem(mapCenter, locInfo, ""));
		}
		
		public int size() {
			return mOverlays.size();
		}
		
	}
	
}
