/*
 * Map screen for choosing a taxi pickup location. onCreate first checks for an active network and,
 * if there is none, shows a dialog that finishes the activity; otherwise it sets up a map with
 * MyOverlay, which keeps a single marker at the map centre. Each touch on the map moves the
 * marker, and when a touch ends the overlay reverse-geocodes the centre into the shared fields
 * currentLocation, infoComplete and locInfo. The "current position" button centres the map on the
 * position known to TaxiApplication instead. OK returns currentLocation as XML in the result
 * intent, and the favourite button lets the user name the location and hands it to the
 * application.
 */
package com.elledor.tb56.activities;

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
import com.elledor.tb56.R;
import com.elledor.tb56.Store;
import com.elledor.tb56.TaxiApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** 
 * Activity AbholortActivity
 * 
 */
public final class AbholortActivity extends MapActivity implements LocationListener, View.OnClickListener
{
	/**
	 * Extra key under which the result intent carries FavouriteLocation.toXML() of the chosen
	 * location.
	 */
	public static final String RESULT_LOCATION="location";
	/**
	 * Cleared at the start of every MyOverlay.update and set only when a geocode returns an
	 * address, so null means the marker's current position has no looked-up location.
	 */
	private Store.FavouriteLocation currentLocation;
	private MyOverlay overlay;
	private static final String TAG = "Taxi-Map"; 
	/**
	 * True only when the last address found had both a street and a city; the add-favourite action
	 * requires it.
	 */
	private boolean infoComplete=false;
	/**
	 * Text shown under the map and used as the marker title; empty when no lookup was done or it
	 * failed.
	 */
	private String locInfo="";
	
	/**
	 * The listener callbacks do nothing; the current position is taken from TaxiApplication on
	 * demand.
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
		
		ConnectivityManager con=(ConnectivityManager)getSystemService(Activity.CONNECTIVITY_SERVICE);

			// A null active network means no connection; the dialog cannot be cancelled and its OK
			// closes the screen, and the return skips the map setup, so no geocoding is attempted
			// offline.
			if (con.getActiveNetworkInfo()==null) {
				new AlertDialog.Builder(this).
				setTitle(R.string.Alert_NetworkError_Title).
				setMessage(R.string.Alert_NetworkError_Message).
				setCancelable(false).
				setPositiveButton(R.string.Button_OK,new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();						
					}}).	
				show();
				return;
			}		

		
		Button btn_ap = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
		Button btn_fav= (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
		Button btn_ok = (Button) findViewById(R.id.abholort_ok_btn);
		
		MapView mapView = (MapView) findViewById(R.id.mymap);
        Drawable marker = getResources().getDrawable(R.drawable.dot);
        overlay = new MyOverlay(marker);
        mapView.getOverlays().add(overlay);
                
        mapView.setBuiltInZoomControls(true);
        
        mapView.getController().setZoom(15);
   
        btn_ap.setOnClickListener(this);
        btn_fav.setOnClickListener(this);
        btn_ok.setOnClickListener(this);
        
        // Initial lookup for the map centre, so the address text and marker appear before the
        // first touch.
        overlay.update(mapView, true);
        
        doTestForInitialHelp();
	}

	private void
	doTestForInitialHelp() {
		// Uses preferences private to this activity; the flag is written as false before the
		// dialog shows, so the map hint appears only on the first start.
		SharedPreferences settings= getPreferences(Activity.MODE_PRIVATE);
		if (settings.getBoolean("firstStart", true)) {
			settings.edit().putBoolean("firstStart", false).commit();
			
			new AlertDialog.Builder(this).
			setTitle(R.string.Alert_AdviceToMoveMap_Title).
			setMessage(R.string.Alert_AdviceToMoveMap_Message).
			setPositiveButton(R.string.Button_OK, null).
			show();
		}
	}
	
	@Override
	public void onClick(View v) {

		int vid = v.getId();

		if (vid == R.id.abholort_aktuelle_pos_btn) {
			// Button pressed: "Aktuelle Position"
			
			MapView mapView = (MapView) findViewById(R.id.mymap);
			MapController mapControl=mapView.getController();
			
			// Null when the application has no position yet, which leads to the failure toast
			// below.
			Store.FavouriteLocation tmp= ((TaxiApplication) getApplication()).getCurrentLocation();
			
			if (tmp != null) {
				currentLocation=tmp;
				
				// GeoPoint takes microdegrees, e.g. latitude 48.137 becomes 48137000.
				GeoPoint newPoint=new GeoPoint((int) (currentLocation.latitude*1e6),
						(int) (currentLocation.longitude*1e6));
				
				mapControl.animateTo(newPoint);
				// update first clears currentLocation and refills it only from the geocoder, so
				// after this call it holds the geocoded location for newPoint rather than tmp
				// itself.
				overlay.update(mapView, true, newPoint);
				
				Toast.makeText(this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();
			} else {
				// no current position available
				Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
			}
		} else if (vid == R.id.abholort_fav_hinzufuegen_btn) {
			// Button pressed: "Zu Favoriten hinzufügen"

			doHandle_abholort_fav_hinzufuegen_btn();
		} else if (vid == R.id.abholort_ok_btn) {
			// Button pressed: "OK" button

			if (currentLocation == null) {
				// no location determined yet
				Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
				return;
			}

			// The location is passed as XML because FavouriteLocation is not put into the intent
			// directly; the caller reads it with FavouriteLocation.parseXML.
			Intent returnBundle = new Intent();
			returnBundle.putExtra(RESULT_LOCATION, currentLocation.toXML());
			setResult(RESULT_OK, returnBundle);
			finish();
		}
	}

	/**
	 * Submit the Location as Favourite and inform the user via a Toast-Box
	 */
	private void doHandle_abholort_fav_hinzufuegen_btn() {
		// Both a location and a complete address are required before a favourite can be named.
		if ( currentLocation==null || !infoComplete) {
			// no current position available
			Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
			return;
		}

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_fav_hinzufuegen);	
		dialog.setTitle(R.string.Button_StoreAsFavourite);
		dialog.show();
		
		TextView tv_city 	 = (TextView) dialog.findViewById(R.id.dialog_fav_hizufuegen_city);	
		TextView tv_strasse  = (TextView) dialog.findViewById(R.id.dialog_fav_hizufuegen_street);			
		Button btn_ok        = (Button) dialog.findViewById(R.id.dialog_fav_hizufuegen_speichern_button);
		
		if (infoComplete) {
			tv_city.setText(currentLocation.city);
			tv_strasse.setText(currentLocation.street+" "+currentLocation.streetNumber);
		}
		else { 
			tv_city.setText(R.string.Notice_MapView_UnknownLocation);
		}
		
		// find "OK" button
		btn_ok.setOnClickListener(
				new View.OnClickListener() {
					
					// The name is written into currentLocation itself, and that same object is
					// then passed to the application.
					@Override
					public void onClick(View view) {
						//handle ok button
						EditText et =  (EditText) dialog.findViewById(R.id.dialog_fav_hizufuegen_fav_name_edit);	 
						
						// Write the new name to the favourite
						currentLocation.name = et.getText().toString();
						
						// close the Dialog
						dialog.dismiss();
						
						TaxiApplication myApplication = TaxiApplication.getInstance(AbholortActivity.this);
						myApplication.addFavoriteLocation(currentLocation);
					}
				}
		);
	}
	
	/*
	 * Overlay definition
	 */
	
    private class MyOverlay extends ItemizedOverlay<OverlayItem> {

        /**
         * Holds at most one item, because addOverlay replaces index 0 once the list has an entry.
         */
        private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

        public MyOverlay(Drawable defaultMarker) {
            super(boundCenterBottom(defaultMarker));
        }

        /**
         * populate() makes ItemizedOverlay read size() and createItem() again, so the map redraws
         * the replaced marker.
         */
        public void addOverlay(OverlayItem overlay) {
        	if (mOverlays.size()==0) {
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
         * Every touch event moves the marker to the map centre, but only ACTION_UP triggers
         * geocoding; during a drag each update clears currentLocation and locInfo until the finger
         * is lifted.
         */
        @Override
        public boolean onTouchEvent (MotionEvent event, MapView mapView) {
    		this.update(mapView, event.getAction()==MotionEvent.ACTION_UP);
    		return super.onTouchEvent(event, mapView);
        }          
    
        public void update(MapView map, boolean doLookup) {
            this.update(map, doLookup, map.getMapCenter());
        }
        
        /**
         * Converts the microdegree point back to degrees (48137000 / 1E6 = 48.137) and asks for
         * one address. With no address or an IOException, currentLocation stays null, locInfo
         * stays empty and infoComplete keeps its previous value.
         */
        public void update(MapView map, boolean doLookup, GeoPoint point) {
            locInfo="";
            currentLocation = null;
            
	    	if (doLookup) {
				try {
					double loclat      = (double) point.getLatitudeE6() / 1E6;
					double loclon      = (double) point.getLongitudeE6() / 1E6;
					
					Geocoder g = new Geocoder(AbholortActivity.this.getApplicationContext());
					List<Address> addresses;
					addresses = g.getFromLocation(loclat, loclon, 1);
					Iterator<Address> it = addresses.iterator();
					if (it.hasNext()) {
						Address a = it.next();
						Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
						newLocation.latitude = loclat;
						newLocation.longitude= loclon;
						// Starts as complete and is cleared below when the street or the city is
						// missing.
						infoComplete=true; // default: assume ok :-)
						
						if (a.getThoroughfare() != null) {
							newLocation.street= a.getThoroughfare();
							// When the feature name is the same as the street, it is not a house
							// number, so streetNumber is left empty.
							if (a.getFeatureName()!=null && !a.getFeatureName().equals(a.getThoroughfare()))
								newLocation.streetNumber= a.getFeatureName();
							else
								newLocation.streetNumber="";
						} else
							infoComplete=false;
						
						if (a.getLocality()!=null)
							newLocation.city=a.getLocality();
						else
							if (a.getSubAdminArea() != null)
								newLocation.city= a.getSubAdminArea();
							else
								infoComplete=false;
						
						if (infoComplete) {
							locInfo=newLocation.city+", "+newLocation.street+" "+ newLocation.streetNumber;
						} else
							locInfo=AbholortActivity.this.getText(R.string.Notice_MapView_UnknownLocation)+"";

						// Set even when the address is incomplete, so OK can still return
						// coordinates while the favourite button refuses.
						currentLocation = newLocation;
					}
				} catch (IOException e) {
					Log.e(TAG,"Failed to get location info",e);
				}
	    	}                	

	    	// Runs even without a lookup, so the text and the marker always follow the given
	    	// point.
	    	TextView t=(TextView)findViewById(R.id.abholort_strasse_text);
	    	t.setText(locInfo);
            addOverlay(new OverlayItem(point, locInfo, ""));
        }
        
        public int size() {
            return mOverlays.size();
        }
    }	
	/**
	 * MapActivity requires this method; this screen shows no route.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}
	
}
