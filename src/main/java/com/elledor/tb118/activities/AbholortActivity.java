/*
 * Map screen for choosing a pickup point. The map centre, or the app's last known position, is
 * marked by a single overlay item, and a background Geocoder lookup fills currentLocation with
 * street, number and city. The OK button returns currentLocation as XML under RESULT_LOCATION, and
 * the favourite button asks for a name and hands the location to TaxiApplication. MyOverlay.update
 * clears the shown text and currentLocation and starts the lookup. The lookup's answer is applied
 * on the UI thread only if its point is still lookupPoint, so answers for earlier drags are
 * dropped. Without an active network, only an alert is shown, and it finishes the activity on OK.
 */
package com.elledor.tb118.activities;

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
import com.elledor.tb118.R;
import com.elledor.tb118.Store;
import com.elledor.tb118.TaxiApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AbholortActivity extends MapActivity implements LocationListener, View.OnClickListener {
	
	public static final String RESULT_LOCATION = "location";
	
	private final static String TAG = "Taxi-Map";

	/**
	 * Null while a lookup runs and whenever the last lookup gave no address or failed, because
	 * update() clears it before each lookup.
	 */
	private Store.FavouriteLocation currentLocation;
	/** The point of the latest update; a lookup's answer for an older point is dropped. */
	private GeoPoint lookupPoint;
	/**
	 * True only when the last applied lookup gave both a street and a city. The favourite button
	 * refuses to act without it.
	 */
	private boolean infoComplete;
	private MyOverlay overlay;
	/**
	 * Text shown in abholort_strasse_text and used as the overlay item's title. It is emptied at
	 * the start of every update.
	 */
	private String locInfo;
	
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}
	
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

        // test for at least an active network of any type
		ConnectivityManager con = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// A null active network info means no network at all. In that case none of the map setup
		// runs, and overlay stays null.
		if (con.getActiveNetworkInfo() != null) {
        
	        Button positionButton = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
	        Button favSelectButton = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
	        Button okButton = (Button) findViewById(R.id.abholort_ok_btn);
	        
	        MapView map = (MapView) findViewById(R.id.mymap);
	        Drawable drawable = this.getResources().getDrawable(R.drawable.dot);
	        overlay = new MyOverlay(drawable);
	        map.getOverlays().add(overlay);
			map.setBuiltInZoomControls(true);
			MapController mapController = map.getController();
			mapController.setZoom(15);
			
			positionButton.setOnClickListener(this);
			favSelectButton.setOnClickListener(this);
			okButton.setOnClickListener(this);
			
		    // show the address of the initial map center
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
				})
				.show();
			;
		}
    }
    
    /** Show user the help hint to move the map if it's the first start. */
    private void doTestForInitialHelp() {
    	SharedPreferences p = getPreferences(MODE_PRIVATE);
    	// A missing preference counts as true, so only the first run shows the hint. The flag is
    	// saved as false before the dialog appears.
    	if (p.getBoolean("firstStart", true)) {
    		p.edit().putBoolean("firstStart", false).commit();
    		new AlertDialog.Builder(this)
    			.setTitle(R.string.Alert_AdviceToMoveMap_Title)
    			.setMessage(R.string.Alert_AdviceToMoveMap_Message)
    			.setPositiveButton(R.string.Button_OK, null)
    			.show();
    	}
    }
    
    public void onClick(View v) {
		switch (v.getId()) {
		case R.id.abholort_aktuelle_pos_btn:

			MapView map = (MapView) findViewById(R.id.mymap);
			MapController mapControl = map.getController();
			// Take the last known location from the application instance
			// (TaxiApplication) and apply it to the map
			Store.FavouriteLocation tmp = ((TaxiApplication) getApplication()).getCurrentLocation();
			// The application returns null when it has no known position; then only the failure
			// toast is shown.
			if (tmp != null) {
				// update() below resets currentLocation to null until its own lookup answers, so
				// OK and the favourite button use the geocoded result, not tmp.
				currentLocation = tmp;
				// Degrees become integer microdegrees for GeoPoint, e.g. 48.137 gives 48137000.
				// The cast truncates any remaining fraction.
				GeoPoint newPoint = new GeoPoint((int) (currentLocation.latitude * 1E6), 
						(int) (currentLocation.longitude * 1E6));
				mapControl.animateTo(newPoint);
				overlay.update(map, true, newPoint);
				Toast.makeText(this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
            break;
            
		case R.id.abholort_fav_hinzufuegen_btn:
    		doHandle_abholort_fav_hinzufuegen_btn();
            break;
            
		case R.id.abholort_ok_btn:
			// currentLocation is null while a lookup is pending, or after one gave no address or
			// failed, so no result is returned then.
			if (currentLocation == null) {
				Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
				break;
			}
			Intent result = new Intent();
			// The caller receives the location as XML, which Store.FavouriteLocation.parseXML can
			// read back.
			result.putExtra(RESULT_LOCATION, currentLocation.toXML());
			setResult(RESULT_OK, result);
			finish();
			break;
		}
	}

	/**
	 * helper to handle the click on abholort_fav_hinzufuegen_btn
	 * gets called from onClick()
	 */
	private void doHandle_abholort_fav_hinzufuegen_btn() {
		// Needs both a geocoded location and complete street and city info before offering to
		// save.
		if (currentLocation == null || infoComplete == false) {
			Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
		} else {
			// Open a dialog for storing the favourite:
			// - Name of favourite (input)
			// - Name of street (as a label)
			// - Name of city (as a label)
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.dialog_fav_hinzufuegen);
			dialog.setTitle(R.string.Button_StoreAsFavourite);
			dialog.show();

			TextView cityLabel = (TextView) dialog.findViewById(R.id.dialog_fav_hizufuegen_city);
			TextView streetLabel = (TextView) dialog.findViewById(R.id.dialog_fav_hizufuegen_street);
			Button buttonOK = (Button) dialog.findViewById(R.id.dialog_fav_hizufuegen_speichern_button);

			if (infoComplete) {
				cityLabel.setText(currentLocation.city);
				streetLabel.setText(currentLocation.street + " " + currentLocation.streetNumber);
			} else {
				cityLabel.setText(R.string.Notice_MapView_UnknownLocation);
			}

			buttonOK.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					EditText nameET = (EditText) dialog.findViewById(R.id.dialog_fav_hizufuegen_fav_name_edit);
					// The typed name is written into the same object that is then stored as the
					// favourite.
					currentLocation.name = nameET.getText().toString();
					dialog.dismiss();
					
					// store new favourite
					TaxiApplication myApplication = TaxiApplication.getInstance(AbholortActivity.this);
					myApplication.addFavoriteLocation(currentLocation);
				}
			});
		}
	}

	/**
	 * LocationListener interface methods
	 */
	public void onLocationChanged(Location location) {
		// no need to handle in this activity
	}
	public void onProviderDisabled(String provider) {
		// no need to handle in this activity
	}
	public void onProviderEnabled(String provider) {
		// no need to handle in this activity
	}
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// no need to handle in this activity
	}
    
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
    
    private class MyOverlay extends ItemizedOverlay<OverlayItem> {

        /**
         * Holds at most one item, because addOverlay replaces slot 0 instead of appending.
         */
        private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

        public MyOverlay(Drawable defaultMarker) {
        	// boundCenterBottom places the marker so its bottom centre sits on the point.
        	super(boundCenterBottom(defaultMarker));
        }
        
        public void addOverlay(OverlayItem overlay) {
        	if (mOverlays.size() == 0)
            mOverlays.add(overlay);
        	else
        	  mOverlays.set(0, overlay);
            
            // populate() must run after the items change, so ItemizedOverlay re-reads size() and
            // createItem().
            populate();
        }

        @Override
        protected OverlayItem createItem(int id) {
        	return mOverlays.get(id);
        }

        @Override
        public int size() {
        	return mOverlays.size();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event, MapView mapView) 
        {
        	// the address is only looked up when the finger is lifted
        	update(mapView, event.getAction() == MotionEvent.ACTION_UP);
            return super.onTouchEvent(event, mapView);
        }
        
        public void update(MapView map, boolean refreshInfo) {
        	update(map, refreshInfo, map.getMapCenter());
        }
        
        /**
         * Resets the visible state at once, then optionally looks up the address on a new thread.
         * The result is accepted only if point is still the latest one.
         */
        public void update(MapView map, boolean refreshInfo, final GeoPoint point) {
        	locInfo = "";
        	currentLocation = null;
        	// Set before the thread starts. The later check compares object identity, so any later
        	// update with a different GeoPoint object makes this lookup's answer stale.
        	lookupPoint = point;
        	if (refreshInfo) new Thread() { public void run() {
        		try {
        			// Converts microdegrees back to degrees, e.g. 48137000 / 1E6 = 48.137.
        			final double lat = point.getLatitudeE6()/1E6;
					final double lon = point.getLongitudeE6()/1E6;
        		  // Asks for at most one address.
        		  final List<Address> addresses = new Geocoder(getApplicationContext()).getFromLocation(
        				  lat,
	        							  lon, 
	        							  1);
        		  // The lookup may go over the network, so only it runs off the UI thread. Its answer
        		  // is taken on the UI thread, and only while point is still the latest one.
        		  runOnUiThread(new Runnable() { public void run() {
        		  if (point != lookupPoint) return;
        		  Iterator<Address> it = addresses.iterator();
        		  // With an empty result nothing is applied: currentLocation stays null, and the
        		  // text and marker title stay empty.
        		  if (it.hasNext() == true) {
        			  Address address = it.next();
        			  Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
        			  newLocation.latitude = lat;
        			  newLocation.longitude = lon;

        			  // Assumed complete, then cleared below if the street or the city is missing.
        			  infoComplete = true;
        			  
        			  if (address.getThoroughfare() != null) {
        				  newLocation.street = address.getThoroughfare();
        				  if(address.getFeatureName()!=null && !address.getFeatureName().equals(address.getThoroughfare())) {
        					  newLocation.streetNumber = address.getFeatureName();
        				  } else {
        					  newLocation.streetNumber = "";
        				  }
        			  } else {
        				  // Without a thoroughfare, street and streetNumber stay null.
        				  infoComplete = false;
        			  }
        			  
        			  if (address.getLocality() != null) {
        				  newLocation.city = address.getLocality();
        			  } else if (address.getSubAdminArea() != null) {
        				  newLocation.city = address.getSubAdminArea();
        			  } else {
        				  infoComplete = false;
        			  }
        			  
        			  if (infoComplete) {
        				  // Example: city "Berlin", street "Main St", number "12" gives "Berlin,
        				  // Main St 12".
        				  locInfo = newLocation.city + ", " + newLocation.street + " " + newLocation.streetNumber;
        			  } else {
        				  locInfo = "" + getText(R.string.Notice_MapView_UnknownLocation);
        			  }
        			  // Stored even when info is incomplete, so OK can return a location whose
        			  // street or city is null, while the favourite button still refuses.
        			  currentLocation = newLocation;
        			  ((TextView) findViewById(R.id.abholort_strasse_text)).setText(locInfo);
        			  addOverlay(new OverlayItem(point, locInfo, ""));
        		  }
        		  }});
        		  
        		} catch (IOException e) {
        		  // A failed lookup is only logged. currentLocation stays null and the text stays
        		  // empty.
        		  Log.e(TAG, "Failed to get location info", e);
        		}
        	}}.start();
        	// Runs at once on the calling thread, before any lookup answers. It shows the emptied
        	// text and moves the marker to point with an empty title.
        	TextView results = (TextView) findViewById(R.id.abholort_strasse_text); 
            results.setText(locInfo);
            
        	addOverlay(new OverlayItem(point, locInfo, ""));
        }
    }
}
