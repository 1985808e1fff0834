/*
 * Lets the user pick a pickup place on a map and returns it to the caller as FavouriteLocation XML
 * under RESULT_LOCATION. A single marker follows the map center on every touch. When the finger
 * lifts, or the position button jumps to the device location, a background geocoder lookup fills
 * currentLocation and the address label. currentLocation, infoComplete, locInfo and lookupPoint
 * are shared between the UI thread and that lookup. A lookup's result is applied on the UI thread,
 * and only if no newer point has come since. OK returns the chosen location, and the favourite
 * button stores it under a name through TaxiApplication.
 */
package com.elledor.tb15.activities;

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
import com.elledor.tb15.R;
import com.elledor.tb15.Store;
import com.elledor.tb15.TaxiApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AbholortActivity extends MapActivity implements  LocationListener
,View.OnClickListener{
	
	/**
	 * Intent extra key; its value is FavouriteLocation.toXML output, which
	 * FavouriteLocation.parseXML can read back.
	 */
	public static final String RESULT_LOCATION = "location";
	
	private static final String TAG = "Taxi-Map";
	
	private MyOverlay overlay;
	
	/**
	 * Label shown on the marker and in the street text view; it is empty while a lookup is
	 * pending.
	 */
	private String locInfo;
	
	/**
	 * True when the last applied lookup found both a street and a city; the favourite button
	 * requires it.
	 */
	private boolean   infoComplete;
	
	/**
	 * The location that OK returns; null until a lookup result has been applied for the latest
	 * point.
	 */
	private Store.FavouriteLocation currentLocation;
	
	// The map point of the latest update; a lookup's answer for an older point is dropped.
	private GeoPoint lookupPoint;
	
	/**
	 * Both lifecycle hooks report to TaxiApplication, as the other activities here do.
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
		 // Map and buttons are only set up when a network is active; otherwise the alert below
		 // ends the activity when its button is pressed.
		 ConnectivityManager con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		 if (con.getActiveNetworkInfo() != null) {
			Button positionButton = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
			Button favSelectButton = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
			Button okButton = (Button) findViewById(R.id.abholort_ok_btn );
		
			MapView map = (MapView)findViewById(R.id.mymap);
			Drawable drawable = this.getResources().getDrawable(R.drawable.dot);
		    // The overlay must exist before update runs, because update adds the marker item to
		    // it.
		    overlay = new MyOverlay(drawable);
		    map.getOverlays().add(overlay);
		    
		    map.setBuiltInZoomControls(true);
		    map.getController().setZoom(15);

			positionButton.setOnClickListener(this);
			favSelectButton.setOnClickListener(this);
			okButton.setOnClickListener(this);
			// Places the marker at the initial map center and starts its address lookup, since b
			// is true.
			overlay.update(map,true);
			
			doTestForInitialHelp();
		 } else {
			// no network available 
			new AlertDialog.Builder(this)
        	.setTitle(R.string.Alert_NetworkError_Title)
        	.setMessage(R.string.Alert_NetworkError_Message)
        	.setCancelable(false)
        	.setPositiveButton(R.string.Button_OK,
        			new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			finish();
        		}
        	})
        	.show();			 
		 }
	}

	/**
	 * The flag is written false before the dialog shows, so the hint appears once even if it is
	 * dismissed unread; getPreferences keeps the flag per activity.
	 */
	private void doTestForInitialHelp() {
		SharedPreferences p = getPreferences( MODE_PRIVATE);
		if (p.getBoolean("firstStart",true)) {
			p.edit().putBoolean("firstStart", false).commit();
			new AlertDialog.Builder(this)
			.setTitle(R.string.Alert_AdviceToMoveMap_Title)
			.setMessage(R.string.Alert_AdviceToMoveMap_Message)
			.setPositiveButton(R.string.Button_OK, null)
			.show();
		}
	}

	/**
	 * The LocationListener callbacks do nothing; the position button takes its location from
	 * TaxiApplication instead.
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.abholort_aktuelle_pos_btn:
			MapView map = (MapView)findViewById(R.id.mymap);
			
			MapController mapControl = map.getController();
			Store.FavouriteLocation tmp =  ((TaxiApplication) getApplication()).getCurrentLocation();
			if (tmp != null) {
				currentLocation = tmp;
				// Converts degrees to the GeoPoint's integer microdegrees, e.g. 48.137154 becomes
				// 48137154; the int cast drops any remaining fraction.
				GeoPoint newPoint = new GeoPoint((int)(currentLocation.latitude*1E6) ,(int) (currentLocation.longitude*1E6));
				mapControl.animateTo(newPoint);
				// update clears currentLocation and resolves this point again in the background,
				// so OK reports failure until that answer arrives.
				overlay.update(map, true,newPoint);
				Toast.makeText(this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this,R.string.TOAST_LocatingFails,Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.abholort_fav_hinzufuegen_btn:
			doHandle_abholort_fav_hinzufuegen_btn();
			break;
		case R.id.abholort_ok_btn:
			// Null while a lookup is pending or after it found nothing.
			if (currentLocation == null) {
				Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
				break;
			}
			Intent result = new Intent();
			result.putExtra(RESULT_LOCATION, currentLocation.toXML());
			setResult(RESULT_OK, result);
			finish();
			break;
		}
		
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/**
	 * Needs a resolved location with both street and city; otherwise only the failure toast
	 * appears.
	 */
	private void doHandle_abholort_fav_hinzufuegen_btn() {
		if ((currentLocation != null) && (infoComplete == true))  {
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
			} else  {
				city.setText(R.string.Notice_MapView_UnknownLocation);
			}
			buttonOK.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						EditText nameET = (EditText) dialog.findViewById(R.id.dialog_fav_hizufuegen_fav_name_edit);
						currentLocation.name = nameET.getText().toString();
						dialog.dismiss();
						TaxiApplication myApplication = TaxiApplication.getInstance(AbholortActivity.this);
						// The currentLocation object itself is passed, with its name set from the
						// dialog's text field.
						myApplication.addFavoriteLocation(currentLocation);

					}
			});
		} else {
			Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
		}
	}
	
    /**
     * Holds at most one marker, which always shows the currently selected point.
     */
    private class MyOverlay extends ItemizedOverlay<OverlayItem> {
    	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
    	
    	
    	public MyOverlay(Drawable defaultMarker) {
    	    // Anchors the marker drawable at its bottom center on the point.
    	    super(boundCenterBottom(defaultMarker));
    	}
    	
    	/**
    	 * Replaces item 0 instead of appending, keeping one item. populate must follow each change
    	 * so that ItemizedOverlay reads size and createItem again.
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
    	public int size() {
    	  return mOverlays.size();
    	}
    	
    	@Override
    	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
    			
    		// The address is resolved only when the finger lifts. While dragging, the marker moves
    		// with an empty label and currentLocation is null.
    		update(mapView,(e.getAction() == MotionEvent.ACTION_UP));
    		return super.onTouchEvent(e, mapView);
    	}



    	
    	/**
    	 * Uses the current map center as the point.
    	 */
    	public void update(MapView mapView, boolean b) {
    		update(mapView,b,mapView.getMapCenter());
    	}
    	/**
    	 * Clears locInfo and currentLocation first. When b is false, the lookup returns nothing or
    	 * it throws, no location is left selected, and OK and "add favourite" report failure.
    	 * getFromLocation blocks until the lookup returns, so it runs off the UI thread, and OK and
    	 * "add favourite" report failure until its answer is taken.
    	 */
    	public void update(MapView map, boolean b,final GeoPoint gp) {
    		locInfo = "";
    		currentLocation = null;
    		// Compared by reference on the UI thread; a lookup whose gp is no longer this object
    		// is discarded.
    		lookupPoint = gp;
    		if (b) new Thread() { public void run() {
    			// Resolve the address of the new position
    			try {
    				// GeoPoint stores microdegrees, so 48137154 divided by 1E6 gives 48.137154.
    				// The cast comes first so this is not integer division, which would drop the
    				// fraction.
    				final double  latitude = (double) gp.getLatitudeE6() / 1E6;
    				final double  longitude = (double) gp.getLongitudeE6() / 1E6;
    				Geocoder gc = new Geocoder(getApplicationContext());
    				// Asks for at most one result, and only the first one is used.
    				final List<Address> geocodeResults = gc.getFromLocation(latitude, longitude, 1);
    				// The answer is taken on the UI thread, and only while gp is still the latest
    				// point, so that an older lookup can't overwrite a newer one.
    				runOnUiThread(new Runnable() { public void run() {
    				if (gp != lookupPoint) return;
    				Iterator<Address> locations = geocodeResults.iterator();
    				if (locations.hasNext()) {
    					Address loc = locations.next();
    					Store.FavouriteLocation newLocation =  new Store.FavouriteLocation();
    					newLocation.latitude = latitude;
    					newLocation.longitude = longitude;
    					// Starts true and is cleared when the street or the city is missing; the
    					// location is still kept, labelled with the unknown-location text.
    					infoComplete = true;
                    	if (loc.getThoroughfare() != null) {
                    		newLocation.street = loc.getThoroughfare();
                    		if (loc.getFeatureName() != null && !loc.getFeatureName().equals(loc.getThoroughfare())) 
                    			newLocation.streetNumber = loc.getFeatureName();
                    		else 
                    			newLocation.streetNumber = "";
                    	} else  
                    		infoComplete = false; 
                    	if (loc.getLocality() != null) {
                    		newLocation.city = loc.getLocality();
                    	} else if (loc.getSubAdminArea() != null) {
                    		newLocation.city = loc.getSubAdminArea();
                    	} else {
                    		infoComplete = false;
                    	}
                    	// Label such as "Berlin, Hauptstraße 12"; with a street but no number it
                    	// ends in a space.
                    	if (infoComplete) 
                    		locInfo = newLocation.city + ", " + newLocation.street + " " + newLocation.streetNumber;
                    	else
                    		locInfo = String.valueOf(getText( R.string.Notice_MapView_UnknownLocation));
                    	// Set even when infoComplete is false, so OK can return a location without
                    	// street or city while the favourite button refuses it.
                    	currentLocation = newLocation;
                    	((TextView) findViewById(R.id.abholort_strasse_text)).setText(locInfo);
                    	// Replaces the marker placed below with an empty label by one that carries
                    	// the address.
                    	addOverlay(new OverlayItem(gp, locInfo, ""));
    				}
    				}});
    				
    			} catch (IOException e1) {
    				// Only logged, and the marker keeps its empty label.
    				Log.e(TAG, "Failed to get location info", e1);
    			}
    		}}.start();
    		
    		// These run right after the thread starts, before any answer, so they show the cleared
    		// label and move the marker to gp at once.
    		TextView results = (TextView)findViewById(R.id.abholort_strasse_text);
        	results.setText(locInfo);
        	
    		addOverlay(new OverlayItem(gp, locInfo, ""));
    	}
    };


}
