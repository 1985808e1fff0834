/*
 * Lets the user pick a pickup point by panning a map. The point under the map center, or the
 * device position taken from TaxiApplication, is reverse-geocoded into a Store.FavouriteLocation
 * held in currentLocation, and shown both as text and as a single marker. The inner overlay drives
 * this: each touch re-runs update, which clears the location and geocodes again only when the
 * finger lifts. The OK button returns the location as XML under RESULT_LOCATION with RESULT_OK,
 * and the favourite button saves it under a name through TaxiApplication. Without an active
 * network the activity only shows an error dialog, whose button finishes it.
 */
package com.elledor.tb121.activities;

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
import com.elledor.tb121.R;
import com.elledor.tb121.Store;
import com.elledor.tb121.TaxiApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class AbholortActivity extends MapActivity implements LocationListener,
        View.OnClickListener {

    private static final String TAG = "Taxi-Map";
    public static final String RESULT_LOCATION = "location";
    private MyOverlay overlay;
    /**
     * Address text for the marker and the street TextView, reset to "" at the start of each
     * overlay update.
     */
    private String locInfo;
    /**
     * Set by the geocoding loop: true when the address had both a street and a city (locality or
     * sub-admin area). The favourite button requires it.
     */
    private boolean infoComplete;
    /**
     * Location the buttons act on. It is cleared at the start of every overlay update and set
     * again only by a successful geocode, so OK and favourite refuse to proceed while the map is
     * being dragged.
     */
    private Store.FavouriteLocation currentLocation;
    
    /**
     * Reports this activity as resumed to TaxiApplication, paired with the pause report below.
     */
    public void onResume() {
    	super.onResume();
    	TaxiApplication.handleTopActivityResumed(this);
    }

    public void onPause() {
    	super.onPause();
    	TaxiApplication.handleTopActivityPaused(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.abholort);
        setTheme(android.R.style.Theme_Black);

    	// getActiveNetworkInfo() returns null when no network is connected; in that case none of
    	// the map setup runs.
    	ConnectivityManager con=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
    	
    	if (con.getActiveNetworkInfo() != null ) {
    		// get all the view objects and intercept where needed
            Button positionButton = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
            Button favSelectButton = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
            Button okButton = (Button) findViewById(R.id.abholort_ok_btn);
            
            MapView map = (MapView) findViewById(R.id.mymap);
            Drawable drawable = this.getResources().getDrawable(R.drawable.dot);
            overlay = new MyOverlay(drawable);
            map.getOverlays().add(overlay);
            map.setBuiltInZoomControls(true);
            map.getController().setZoom(15);

            positionButton.setOnClickListener(this);
            favSelectButton.setOnClickListener(this);
            okButton.setOnClickListener(this);
            
            // Geocodes the initial map center at once, so the text field and marker are filled
            // before the first touch.
            overlay.update(map, true);
            doTestForInitialHelp();
    	} else {
            new AlertDialog.Builder(this).setTitle(R.string.Alert_NetworkError_Title)
    		.setMessage(R.string.Alert_NetworkError_Message).setCancelable(false)
    		.setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				finish();
    			}
    		}).show();
    	}
    }

	private void doTestForInitialHelp() {
		// Uses activity-private preferences. The flag is cleared before the dialog is shown, so
		// the hint to move the map appears only on the first start.
		SharedPreferences p = getPreferences(MODE_PRIVATE);
		if (p.getBoolean("firstStart", true)) {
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
		int id = v.getId();
        if (id == R.id.abholort_aktuelle_pos_btn) {
            MapView map = (MapView) findViewById(R.id.mymap);
    		MapController mapControl = map.getController();
    		Store.FavouriteLocation tmp = ((TaxiApplication)getApplication()).getCurrentLocation();
    		if (tmp != null) {
    			currentLocation = tmp;
    			// GeoPoint takes microdegrees: a latitude of 48.2082 becomes 48208200, with the
    			// cast truncating any further digits.
    			GeoPoint newPoint = new GeoPoint(
    					(int)(currentLocation.latitude * 1E6),
    					(int)(currentLocation.longitude * 1E6)
    					);
    			mapControl.animateTo(newPoint);
    			// update resets currentLocation and replaces it with the reverse-geocoded result
    			// for newPoint, so the value from TaxiApplication only supplies coordinates. If
    			// geocoding finds no address, currentLocation ends up null.
    			overlay.update(map, true, newPoint);
    			Toast.makeText(this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();
    		} else
    			Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.abholort_fav_hinzufuegen_btn) {
        	doHandle_abholort_fav_hinzufuegen_btn();
        } else if (id == R.id.abholort_ok_btn) {
        	// currentLocation is null whenever the last update did not geocode, for example during
        	// a drag or after a geocoder failure.
        	if (currentLocation == null) {
        		Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
        		return;
        	}
        	Intent result = new Intent();
        	result.putExtra(RESULT_LOCATION, currentLocation.toXML());
    		setResult(RESULT_OK,result);
    		finish();
        }
	}

	private void doHandle_abholort_fav_hinzufuegen_btn() {
		// Saving needs a full address, because the dialog fills city, street and number from
		// currentLocation.
		if ((currentLocation == null) || !infoComplete) {
    		Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
    		return;
    	}
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_fav_hinzufuegen);
		dialog.setTitle(R.string.Button_StoreAsFavourite);
		dialog.show();
		
		TextView city = (TextView)dialog.findViewById(R.id.dialog_fav_hizufuegen_city);
		TextView street = (TextView)dialog.findViewById(R.id.dialog_fav_hizufuegen_street);
		Button buttonOK = (Button)dialog.findViewById(R.id.dialog_fav_hizufuegen_speichern_button);
		
		if (infoComplete == true) {
			city.setText(currentLocation.city);
			street.setText(currentLocation.street + " " + currentLocation.streetNumber);
		} else {
			city.setText(R.string.Notice_MapView_UnknownLocation);
		}
		
		// The typed name is written into currentLocation itself, and that same object is handed to
		// TaxiApplication after the dialog closes.
		buttonOK.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText nameET = (EditText)dialog.findViewById(R.id.dialog_fav_hizufuegen_fav_name_edit);
				currentLocation.name = nameET.getText().toString();
				dialog.dismiss();
				TaxiApplication myApplication = TaxiApplication.getInstance(AbholortActivity.this);
				myApplication.addFavoriteLocation(currentLocation);
			}
		});
	}
	
    // no routes are displayed on the map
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
	 * Map overlay that holds at most one marker, placed at the point passed to the last update.
	 */
	private class MyOverlay extends ItemizedOverlay<OverlayItem> {
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		public MyOverlay(Drawable defaultMarker) {
			  // boundCenterBottom anchors the bottom center of the dot image on the point.
			  super(boundCenterBottom(defaultMarker));
		}

		public void addOverlay(OverlayItem overlay) {
		    // Keeps a single item: the first call adds it, and later calls replace index 0.
		    if (mOverlays.size() == 0)
		    	mOverlays.add(overlay);
		    else
		    	mOverlays.set(0, overlay);
		    // populate() makes ItemizedOverlay re-read size() and createItem(), so the replaced
		    // marker is picked up.
		    populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e, MapView mapView) {
			// Every touch event redraws the marker at the map center, but only ACTION_UP geocodes.
			// Moves pass false, which blanks the text and clears currentLocation until the finger
			// lifts.
			update(mapView, e.getAction() == MotionEvent.ACTION_UP);
			return super.onTouchEvent(e, mapView);
		}
		
		public void update(MapView mapView, boolean b) {
			update(mapView, b, mapView.getMapCenter());
		}
		
		/**
		 * Rebuilds the text and the marker for gp; b decides whether the Geocoder is queried.
		 */
		public void update(MapView map, boolean b, GeoPoint gp) {
			locInfo = "";
			currentLocation = null;
			if (b) {
				try	{
					// Converts microdegrees back, so 48208200 gives 48.2082.
					double latitude = (double)gp.getLatitudeE6() / 1E6;
					double longitude = (double)gp.getLongitudeE6() / 1E6;
					Geocoder geocoder = new Geocoder(getApplicationContext());
					// Asks for at most one address. A null result is treated as an empty list,
					// which leaves currentLocation null and locInfo empty.
					List<Address> a = geocoder.getFromLocation(latitude, longitude, 1);
					if (a == null)
						a = new ArrayList<Address>();
					for (Address location : a) {
		    	    	Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
		    	    	newLocation.latitude = latitude;
		    	    	newLocation.longitude = longitude;
		    	    	infoComplete = true;
		    	    	if (location.getThoroughfare() != null) {
		    	    		newLocation.street = location.getThoroughfare();
		    	    		// The feature name serves as the house number unless it just repeats
		    	    		// the street. Thoroughfare "Hauptstraße" with feature "12" gives
		    	    		// "Hauptstraße 12", while a feature equal to the street leaves the
		    	    		// number empty.
		    	    		if (location.getFeatureName() != null && !location.getFeatureName().equals(location.getThoroughfare()))
		    	    			newLocation.streetNumber = location.getFeatureName();
		    	    		else
		    	    			newLocation.streetNumber = "";
		    	    	} else {
		    	    		infoComplete = false;
		    	    	}
		    	    	// The locality is preferred, and the sub-admin area is the fallback for
		    	    	// the city.
		    	    	if (location.getLocality() != null) {
		    	    		newLocation.city = location.getLocality();
		    	    	} else if (location.getSubAdminArea() != null) {
		    	    		newLocation.city = location.getSubAdminArea();
		    	    	} else {
		    	    		infoComplete = false;
		    	    	}
		    	    	
		    	    	if (infoComplete == true) {
		    	    		locInfo = newLocation.city + ", " + newLocation.street +
		    	    				" " + newLocation.streetNumber;
		    	    	} else {
		    	    		// locInfo is still "" here, so it becomes just the unknown-location
		    	    		// notice. The partly filled location is kept anyway, and the loop
		    	    		// stops after this first address.
		    	    		locInfo += getText(R.string.Notice_MapView_UnknownLocation);
		    	    	}
		    	    	currentLocation = newLocation;
						break;
					}
				} catch (IOException e)	{
					// On an IOException from the geocoder the error is logged, the location stays
					// null and the text stays empty.
					Log.e(TAG, "Failed to get location info", e);
				}
			}
						
			TextView result = (TextView)findViewById(R.id.abholort_strasse_text);
			result.setText(locInfo);
			addOverlay(new OverlayItem(gp , locInfo, ""));
		}

		public int size() {
		    return mOverlays.size();
		}
	}
}
