/*
 * Lets the user pick a pickup point on a map and returns it to the calling activity as XML under
 * RESULT_LOCATION. Without an active network connection it only shows an alert that finishes the
 * activity. Otherwise a single marker follows the map center: each touch clears the current
 * location, and releasing the finger starts a reverse-geocoding lookup on a worker thread. The
 * result is applied on the UI thread to the fields currentLocation, locInfo and infoComplete,
 * which the OK and favourite buttons then read. The current-position button centers the map on the
 * location the application holds and runs the same lookup.
 */
package com.elledor.tb22.activities;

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
import com.elledor.tb22.R;
import com.elledor.tb22.Store;
import com.elledor.tb22.Store.FavouriteLocation;
import com.elledor.tb22.TaxiApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class AbholortActivity extends MapActivity implements LocationListener, View.OnClickListener {

	public static final String RESULT_LOCATION = "location";
	private static final String TAG = "Taxi-Map";
	
	/**
	 * Null until a lookup for the latest point has delivered an address; every overlay update sets
	 * it back to null, so OK and "add favourite" refuse to act while a lookup is pending or found
	 * nothing.
	 */
	private FavouriteLocation currentLocation;
	// The map point of the latest update; a lookup's answer for an older point is dropped.
	private GeoPoint lookupPoint;
	/**
	 * Text shown under the map and used as the marker title; empty while a lookup is pending.
	 */
	private String locInfo;
	/**
	 * True only when the latest applied address had both a street and a city (or sub-admin area);
	 * the favourite button requires it.
	 */
	private boolean infoComplete;
	private MyOverlay overlay;
	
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
    	
    	ConnectivityManager con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	// With no active network the map is never set up; the dialog cannot be cancelled, so its
    	// OK button, which finishes the activity, is the only way out.
    	if (con.getActiveNetworkInfo() != null) {

    		Button aktuellePosBT = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
    		Button favHinzuBT = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
            Button okBT = (Button) findViewById(R.id.abholort_ok_btn);
            MapView map = (MapView) findViewById(R.id.mymap);

            Drawable drawable = getResources().getDrawable(R.drawable.dot);
            overlay = new MyOverlay(drawable);
            map.getOverlays().add(overlay);

            // show zoom bar
            map.setBuiltInZoomControls(true);
            MapController mapControl = map.getController();
            mapControl.setZoom(15);

            aktuellePosBT.setOnClickListener(this);
            favHinzuBT.setOnClickListener(this);
            okBT.setOnClickListener(this);
            
            // Runs the first lookup for the initial map center, so a location can resolve before
            // the user touches the map.
            overlay.update(map, true);
            
            doTestForInitialHelp();
            
    	} else		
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
	
	
    /**
     * Keeps at most one marker, the currently chosen point, and owns the lookup logic that fills
     * the activity's location fields.
     */
    private class MyOverlay extends ItemizedOverlay<OverlayItem> {
    	
        private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
        
        public MyOverlay(Drawable defaultMarker) {
        	
        	// boundCenterBottom anchors the marker image so its bottom center sits on the point.
        	super(boundCenterBottom(defaultMarker));
        	
        }

        public void addOverlay(OverlayItem overlay) {
            
        	// The first item is added and later ones replace it at index 0, so the list never
        	// grows past one element; populate() must run after each change so ItemizedOverlay
        	// rebuilds its items.
        	if (mOverlays.size() == 0)
        		mOverlays.add(overlay);
        	else mOverlays.set(0, overlay);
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

            final int action = event.getAction();
            // Only ACTION_UP starts a lookup; down and move events still clear the location and
            // move the marker to the current center.
            final boolean fling = action == MotionEvent.ACTION_UP;
		  
            update(mapView, fling);
            
            // The map's own touch handling still runs, so dragging and zooming keep working.
            return super.onTouchEvent(event, mapView);
            
    	}
        
    	public void update(MapView mapView, boolean fling) {
    		
    		update(mapView, fling, mapView.getMapCenter());
    			
    	}
    		
    	/**
    	 * Clears the displayed location and marks gp at once; when fling is true, a worker thread
    	 * reverse-geocodes gp and its answer later fills the fields again.
    	 */
    	public void update(MapView map, boolean fling, final GeoPoint gp) {
    			
    		locInfo = "";
    		currentLocation = null;
    		lookupPoint = gp;

            if (fling) new Thread() { public void run() {
            	
	    		try {

	    			// GeoPoint stores microdegrees, so 52520000 becomes 52.52 degrees.
	    			final double latitude = gp.getLatitudeE6()/1E6;
	    			final double longitude = gp.getLongitudeE6()/1E6;
	    			
	    			Geocoder geocoder = new Geocoder(getApplicationContext());
	    			// Asks for at most one address; this call can block on the network, so it runs
	    			// off the UI thread. On IOException only a log entry is written and
	    			// currentLocation stays null.
	    			final List<Address> aresults = geocoder.getFromLocation(latitude, longitude, 1);
	    			// The answer is taken on the UI thread, and only while gp is still the latest
	    			// point, so that an older lookup can't overwrite a newer one.
	    			runOnUiThread(new Runnable() { public void run() {
	    			if (gp != lookupPoint) return;
		    		// An empty result list leaves the loop without a pass, so the location stays
		    		// unresolved and the text stays empty.
		    		for (Address address : aresults) {
		    		   FavouriteLocation newLocation = new FavouriteLocation();
		    		   newLocation.latitude = latitude;
		    		   newLocation.longitude = longitude;
		    		   infoComplete = true;
		    		   if (address.getThoroughfare() != null)
		    		   {
		    			   newLocation.street = address.getThoroughfare();
		    			   // The feature name is taken as the house number only when it differs
		    			   // from the street; for city A, street B and feature 7, locInfo becomes
		    			   // "A, B 7".
		    			   if (address.getFeatureName() != null && !address.getFeatureName().equals(address.getThoroughfare()))
		    				   newLocation.streetNumber = address.getFeatureName();
		    			   else newLocation.streetNumber = ""; // prevent null strings for persistent storage
		    		   } else infoComplete = false;
		    		   if (address.getLocality() != null)
		    			   newLocation.city = address.getLocality();
		    		   else if (address.getSubAdminArea() != null)
		    			   newLocation.city = address.getSubAdminArea();
		    		   else infoComplete = false;
		    		   if (infoComplete == true)
		    			   locInfo = newLocation.city + ", " + newLocation.street + " " + newLocation.streetNumber;
		    		   else
		    			   locInfo = "" + getText(R.string.Notice_MapView_UnknownLocation);
		       			currentLocation = newLocation;
		    		   ((TextView) findViewById(R.id.abholort_strasse_text)).setText(locInfo);
		    		   addOverlay(new OverlayItem(gp, locInfo, ""));
		    		   break; // take the first item in the list
        		}
	    			}});
	    		
	    		} catch (IOException ex) {
	    			Log.e(TAG, "Failed to get location info", ex);
	    		}

            }}.start();

		    // Runs right away, before any lookup answer, so the text empties and the marker jumps
		    // to gp without waiting.
		    TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
		    results.setText(locInfo);
		    addOverlay(new OverlayItem(gp, locInfo, ""));				

        }
    		
	 }

	@Override
	public void onClick(View v) {
		
		// process click according button id
		int id = v.getId();

		if (id == R.id.abholort_aktuelle_pos_btn) { 
			
            MapView map = (MapView) findViewById(R.id.mymap);
            MapController mapControl = map.getController();
            FavouriteLocation tmp = ((TaxiApplication)getApplication())
            	.getCurrentLocation();
            if (tmp != null) {
            	currentLocation = tmp;
            	// current = abhol-Ort:
            	GeoPoint newPoint = new GeoPoint(
            			(int)(currentLocation.latitude*1E6),
            			(int)(currentLocation.longitude*1E6)
            	);
            	
            	mapControl.animateTo(newPoint);
            	
            	// The update resets currentLocation and starts a lookup for newPoint, whose answer
            	// sets the location again.
            	overlay.update(map, true, newPoint);
            	
            	Toast.makeText(this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();
            	
            } else {
            	
            	Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
            		
            }

		} else if (id == R.id.abholort_fav_hinzufuegen_btn) { 

			doHandle_abholort_fav_hinzufuegen_btn();
			
		} else if (id == R.id.abholort_ok_btn) { 
		
			// no location resolved yet
			if (currentLocation == null) {
				Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent result = new Intent();
			// The location is passed as its XML form; the caller reads it back with the
			// RESULT_LOCATION key.
			result.putExtra(RESULT_LOCATION, currentLocation.toXML());
			setResult(RESULT_OK, result);   				
			finish();
			
		}
	
	}

	private void doHandle_abholort_fav_hinzufuegen_btn() {

		// A favourite needs a resolved address that has both street and city.
		if (currentLocation == null || infoComplete == false) 
			Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
		else {
			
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
			} else city.setText(R.string.Notice_MapView_UnknownLocation);
   	  		buttonOK.setOnClickListener(new View.OnClickListener() {
   	  			public void onClick(View v) {
   	  				EditText nameET = (EditText) dialog.findViewById(R.id.dialog_fav_hizufuegen_fav_name_edit);
   	  				// The name is typed in the dialog and stored on the same location object that
   	  				// is then added as a favourite.
   	  				currentLocation.name = nameET.getText().toString();
   	  				dialog.dismiss();
				    TaxiApplication myApplication =
					TaxiApplication.getInstance(AbholortActivity.this);
			        myApplication.addFavoriteLocation(currentLocation);
   	  			}
   	  		});
  
		}
		
	}
	
	private void doTestForInitialHelp() {

        SharedPreferences p = getPreferences(MODE_PRIVATE);
        // The flag is written before the dialog appears, so the hint is shown only while the
        // preference is missing or true.
        if (p.getBoolean("firstStart", true)) {

        	p.edit().putBoolean("firstStart", false).commit();
        
        	new AlertDialog.Builder(this)
        		.setTitle(R.string.Alert_AdviceToMoveMap_Title)
        		.setMessage(R.string.Alert_AdviceToMoveMap_Message)
        		.setPositiveButton(R.string.Button_OK, null)
        		.show();                
        	
        }	
		
	}

}
