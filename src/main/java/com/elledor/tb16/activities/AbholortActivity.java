/*
 * Map screen for choosing a pickup point. The user pans the map, the platform Geocoder looks up
 * the address under the map centre, and the result is shown in a text line and marked with a
 * single pin. The inner overlay's update writes the outer fields locInfo, currentLocation and
 * infoComplete, and the button handlers read them. The current-position button recentres on the
 * application's known location, the favourite button saves the selection under a name the user
 * enters, and OK returns it as FavouriteLocation XML in the result Intent. onCreate must create
 * the overlay before any update or touch happens; without a network it only shows an alert that
 * closes the screen.
 */
package com.elledor.tb16.activities;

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
import com.elledor.tb16.R;
import com.elledor.tb16.Store;
import com.elledor.tb16.TaxiApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class AbholortActivity extends MapActivity implements LocationListener, View.OnClickListener {

	//*********************************************************************************************
	//  Grundlegende Daten (static + Instanzdaten)
	//*********************************************************************************************
	private static final String TAG = "Taxi-Map";
		
	/**
	 * The OK button stores Store.FavouriteLocation.toXML() under this key; the caller can restore
	 * the object with Store.FavouriteLocation.parseXML.
	 */
	public static final String RESULT_LOCATION = "location";


	//*********************************************************************************************
	//  Variable Daten (instanzabhаngig)
	//*********************************************************************************************
	private MyOverlay   overlay;
	/**
	 * Text of the address line and title of the marker, cleared at the start of every overlay
	 * update.
	 */
	private String      locInfo;
	/**
	 * True only when the last geocoded address had both a street and a city. Because update does
	 * not reset it, it can keep an older value; the favourite button therefore also requires
	 * currentLocation to be non-null.
	 */
	private boolean     infoComplete;
	/**
	 * The selection that the OK and favourite buttons act on; null while the map is moving or when
	 * the last lookup found no address.
	 */
	private Store.FavouriteLocation	currentLocation;
	
 
	//*********************************************************************************************
	//  LifeCycle Handling
	//*********************************************************************************************

	@Override
	protected boolean isRouteDisplayed() {
		// No route is drawn on this map, so MapActivity is told false.
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports this screen to TaxiApplication as the top activity; together with onPause this
		// brackets the time the screen is in the foreground.
		TaxiApplication.handleTopActivityResumed (this);
	}

	@Override
	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused (this);
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Generic
    	super.onCreate(savedInstanceState);
    	
    	// Layout
        setContentView(R.layout.abholort);
        setTheme(android.R.style.Theme_Black);
        
        // Beende OnCreate sofort, wenn keine Netzwerkverbindung vorliegt.
        ConnectivityManager con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
        // A null active network means no connection. Only the non-cancelable alert is built then,
        // with no overlay or button listeners, and its OK button finishes the activity.
        if (con.getActiveNetworkInfo() == null) {
            new AlertDialog.Builder(this)
            .setTitle(R.string.Alert_NetworkError_Title)
            .setMessage(R.string.Alert_NetworkError_Message)
            .setCancelable(false)
            .setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                AbholortActivity.this.finish();
              }
            })
            .show();
            
        // Setup (Map)
        } else {
        	Button b1  = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
            Button b2  = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
            Button b3  = (Button) findViewById(R.id.abholort_ok_btn);
        
            MapView mapView = (MapView) findViewById(R.id.mymap);
            Drawable marker = getResources().getDrawable(R.drawable.dot);
            overlay = new MyOverlay(marker);
            // Adding the overlay to the map routes map touches to MyOverlay.onTouchEvent, which
            // drives the address lookup.
            mapView.getOverlays().add(overlay);
        
            mapView.setBuiltInZoomControls(true);
    		MapController mc = mapView.getController();
    		mc.setZoom(15);
    		       
	        b1.setOnClickListener(this);
	        b2.setOnClickListener(this);
	        b3.setOnClickListener(this);
	        
	        // The first lookup runs for the starting map centre, so the address line and
	        // currentLocation are filled before the user touches the map.
	        overlay.update(mapView, true);
	        
	        // Initiale Hilfe
	        doTestForInitialHelp ();
        }
    }
    
	
    //*********************************************************************************************
    //  Interface LocationListener
    //*********************************************************************************************
	public void onLocationChanged(Location location) {
	}
	public void onProviderDisabled(String provider) {
	}
	public void onProviderEnabled(String provider) {
	}
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
   
    
    //*********************************************************************************************
    //  Initiale Hilfe (wenn die App zum ersten Mal gestartet wird)
    //*********************************************************************************************
	private void doTestForInitialHelp() {
		// Preferences are private to this activity. firstStart defaults to true and is committed
		// as false before the hint is shown, so the hint appears only on the first start.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE); 
		if (prefs.getBoolean("firstStart", true)) {
			prefs.edit().putBoolean("firstStart", false).commit();
			
			//  Hinweis zur Bedienung der Map
			AlertDialog.Builder adb = new AlertDialog.Builder(AbholortActivity.this);
  			adb.setTitle(R.string.Alert_AdviceToMoveMap_Title)
  				.setMessage(R.string.Alert_AdviceToMoveMap_Message)
  				.setPositiveButton(R.string.Button_OK, null)
  				.show();
		}
	}

    
    //*********************************************************************************************
    //  Behandlung der Buttons
    //*********************************************************************************************
    /**
     * Behandelt Klicks auf Buttons.
     * Controller-Funktion!
     */
	public void onClick(View v) {
		int id = v.getId();
		
		if (id == R.id.abholort_aktuelle_pos_btn) {
			// Aktuelle Position auslesen...
			
			MapView mapView = (MapView) findViewById(R.id.mymap);
			MapController mapControl = mapView.getController();

			// The application's last known position; null leads to the failure toast and leaves
			// the map unchanged.
			Store.FavouriteLocation location = ((TaxiApplication)this.getApplication()).getCurrentLocation();
			if (location != null) {
				currentLocation = location;
				// GeoPoint takes integer microdegrees: a latitude of 52.520008 becomes 52520008,
				// and the cast truncates any remaining fraction.
				GeoPoint point = new GeoPoint((int) (currentLocation.latitude * 1E6), (int) (currentLocation.longitude * 1E6));
				mapControl.animateTo(point);
				// update clears currentLocation and refills it from a geocoder lookup at this
				// point, so the location kept is the geocoded one; if the lookup finds nothing,
				// currentLocation ends up null.
				overlay.update(mapView, true, point);
				Toast.makeText(this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();
			} else {
	        	Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
	        }
	            	
	    } else if (id == R.id.abholort_fav_hinzufuegen_btn) {
	    	doHandle_abholort_fav_hinzufuegen_btn();

	    } else if (id == R.id.abholort_ok_btn) {
	    	// The screen closes only with a selected location; otherwise a toast appears and the
	    	// user can try again.
	    	if (currentLocation != null) {
	    		Intent resultIntent = new Intent();
	    		// Intent extras carry the location as an XML string rather than as the object
	    		// itself.
	    		resultIntent.putExtra(RESULT_LOCATION, currentLocation.toXML());
	    		setResult(RESULT_OK, resultIntent);
	    		finish();
	    	} else {
	    		Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
	    	}
	    }
	}
	
	private void doHandle_abholort_fav_hinzufuegen_btn () {
		// Saving needs both a location and a complete street and city, so partial geocoder results
		// can be returned by OK but not stored as favourites.
		if ((currentLocation != null) && infoComplete) {
	    	// Dialog
			final Dialog     dialog = new Dialog (AbholortActivity.this);
			dialog.setContentView (R.layout.dialog_fav_hinzufuegen);
			dialog.setTitle(R.string.Button_StoreAsFavourite);
			dialog.show();
			
			// Connect...
			final TextView city = (TextView) dialog.findViewById (R.id.dialog_fav_hizufuegen_city);
			final TextView street = (TextView) dialog.findViewById (R.id.dialog_fav_hizufuegen_street);
			final Button buttonOK = (Button) dialog.findViewById (R.id.dialog_fav_hizufuegen_speichern_button);
		            	
			// Fill input...
			if (infoComplete) {
				city.setText(currentLocation.city);
				// Shows street and number joined by a space, for example "Hauptstraße 12".
				street.setText(currentLocation.street+" "+currentLocation.streetNumber);
			} else {
				city.setText(R.string.Notice_MapView_UnknownLocation);
			}
		        	
			// Button
			buttonOK.setOnClickListener(new View.OnClickListener () {
				public void onClick (View v)
				{
					EditText nickET = (EditText) dialog.findViewById (R.id.dialog_fav_hizufuegen_fav_name_edit);
					// The listener reads currentLocation when the save button is clicked, names
					// that same object and hands it to the application.
					currentLocation.name = nickET.getText().toString();
					dialog.dismiss();
						    		
					TaxiApplication myApplication = TaxiApplication.getInstance(AbholortActivity.this);
					myApplication.addFavoriteLocation(currentLocation);
				}
			});
		} else {
			Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
		}
	}

    
    //*********************************************************************************************
    //  Inner Class: Behandlung der Overlays
    //*********************************************************************************************
    private class MyOverlay extends ItemizedOverlay<OverlayItem> {
		 	/**
		 	 * Holds at most one item, because addOverlay replaces index 0 once the list is
		 	 * non-empty.
		 	 */
		 	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		 	
		 	public MyOverlay(Drawable defaultMarker) {
		 		 super(boundCenterBottom(defaultMarker));
		 	}
		 	
		 	public void addOverlay(OverlayItem overlay) {
		 		 if (mOverlays.size()==0) {
		 		    	 mOverlays.add(overlay);
		 		 } else {
		 			 	 mOverlays.set(0, overlay);
		 		 }
		 		 // populate() makes ItemizedOverlay re-read size() and createItem(), so the
		 		 // changed marker shows up.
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
		 	public boolean onTouchEvent (MotionEvent e, MapView mapView)
		 	{
		 	    // Every touch moves the marker to the new map centre, but only ACTION_UP (finger
		 	    // lifted) triggers a geocoder lookup. While dragging, the address text is blank
		 	    // and currentLocation is null.
		 	    boolean b = (e.getAction() == MotionEvent.ACTION_UP);
		 	    this.update(mapView, b);
		 	    
				// Hands the event on to ItemizedOverlay's own handling and returns its result.
				return super.onTouchEvent(e, mapView);
		 	}
		 	
		 	public void update(MapView mapView, boolean refreshAddress) {
		 		// Without an explicit point, the current map centre is used.
		 		this.update(mapView, refreshAddress, mapView.getMapCenter());
		 	}
		 	public void update(MapView mapView, boolean refreshAddress, GeoPoint point) {
		 		String strAddr1 = "";
		 		String strAddr2 = "";
		 		String strAddr3 = "";
		 		
		 		// Clearing first means that a skipped lookup, an empty result or an IOException
		 		// all leave an empty address line and no selection.
		 		locInfo         = "";
		 		currentLocation = null;
		 		
		 		// Adresse ermitteln (wenn sich der Mittelpunkt geändert hat)
			 	if (refreshAddress) {
			 		try {
				 		// Converts microdegrees back to degrees, for example 52520008 / 1E6 =
				 		// 52.520008.
				 		double lat = point.getLatitudeE6() / 1E6;
						double lng = point.getLongitudeE6() / 1E6;
							
						Geocoder myLocation = new Geocoder(getApplicationContext());
						// Asks for at most one address; an empty list skips the loop and leaves
						// the cleared state.
						List<Address> myList = myLocation.getFromLocation(lat, lng, 1);
					
						// The break at the end of the body means only the first address is used.
						for (Address addr : myList) {
							Store.FavouriteLocation l = new Store.FavouriteLocation();
							l.latitude  = lat;
							l.longitude = lng;
							
							// Starts as true and is cleared when the street or the city is
							// missing; the same rules as Store.makeFavouriteLocation, except that
							// partial results are kept here.
							infoComplete = true;
							if (addr.getThoroughfare() != null) {
								strAddr1 = addr.getThoroughfare();
								l.street = addr.getThoroughfare();
								// The feature name is taken as the house number only when it
								// differs from the street name, for example feature "12" on
								// "Hauptstraße"; otherwise the number is "".
								if ((addr.getFeatureName() != null) &&
									!(addr.getFeatureName().equals(addr.getThoroughfare()))) {
									strAddr2 = addr.getFeatureName();
									l.streetNumber = addr.getFeatureName();
								} else {
									strAddr2 = "";
									l.streetNumber = "";
								}
							} else {
								strAddr1 = "";
								strAddr2 = "";
								infoComplete = false;
							}
							
							// Falls back to subAdminArea when there is no locality.
							if (addr.getLocality()!=null) {
								strAddr3 = addr.getLocality();
								l.city = addr.getLocality();
							} else if (addr.getSubAdminArea()!=null) {
								strAddr3 = addr.getSubAdminArea();
								l.city = addr.getSubAdminArea();
							} else {
								strAddr3 = "";
								infoComplete = false;
							}
							
							// A complete result reads, for example, "Berlin, Hauptstraße 12";
							// otherwise the unknown-location notice is shown, while
							// currentLocation still receives the partial fields.
							if (infoComplete) {
								locInfo =
									strAddr3 + ", " +
									strAddr1 + " " + strAddr2;
							} else {
								locInfo += "" + getText(R.string.Notice_MapView_UnknownLocation);
							}
							currentLocation = l;
							break;
						}
			 		} catch (IOException e) {
			 			// A failed lookup is only logged; the screen keeps the cleared address
			 			// line and no selection.
			 			Log.e(TAG, "Failed to get location info", e);
			 		}
		 		}
		 		
				TextView tv1 = (TextView) findViewById(R.id.abholort_strasse_text);
				tv1.setText(locInfo);
				
				// Marker (je eins pro Map-view.)
		 		OverlayItem overlayitem = new OverlayItem(point, locInfo, "");
		 		addOverlay (overlayitem);
		 	}

	}//MyOverlay
}
