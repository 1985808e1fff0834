/*
 * Shows a map on which the user picks a pickup point by moving it, turns the map center into a
 * street address, and sends button taps to other screens. Each onStart rebuilds the map: it adds
 * MyOverlay, which on touch release stores the center coordinates in
 * TaxiApplication.currentLocation and asks TaxiApplication for reverse geocoding, and an
 * ItemizedIconOverlay that holds the marker dot. The answer comes back as an
 * ACTION_BROADCASTREVGEO broadcast. MyOverlay's receiver, registered in onStart and unregistered
 * in onStop, parses it into a new TaxiApplication.currentLocation and the locInfo text. A Handler
 * message then puts locInfo into the address TextView.
 */
package com.elledor.tb15.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elledor.tb15.DataManager;
import com.elledor.tb15.R;
import com.elledor.tb15.ResourceProxyImpl;
import com.elledor.tb15.Store;
import com.elledor.tb15.TaxiApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class OverviewActivity extends Activity implements View.OnClickListener {
    /**
     * Action matched by the filter registered in onStart; the broadcast must carry the geocoder
     * response as a "jsonstring" extra, which the receiver reads.
     */
    public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";
    private LinearLayout buttonbar2;
    /**
     * 0 while buttonbar2 is hidden and 1 while it is shown; the more-options branch of onClick
     * flips it together with the arrow icon.
     */
    private int buttonbarflag = 0;
    private static final String TAG = "Taxi-eng";

    /**
     * Assigned in onStart, so it is null before the first onStart.
     */
    public MapView mOSMap;
    /**
     * Rebuilt in each onStart; the scroll listener and the position button call removeAllItems
     * before adding, so after either of them it holds exactly one marker.
     */
    ItemizedIconOverlay<OverlayItem> mMyLocationOverlay;
    private MyOverlay overlay;
    private boolean infoComplete,infoCompleteCity;
    /**
     * Set from TaxiApplication.getCurrentLocation() in onStart and by the position button, and set
     * back to null by MyOverlay.update.
     */
    private Store.FavouriteLocation currentLocation;
    /**
     * Two-line address text "street number\nzip city" built by the parsers, reset to "" by
     * MyOverlay.update, and written into the address TextView by both update methods and
     * GeocoderHandler.
     */
    private String locInfo;
    /**
     * True only for a fresh creation; onStart passes it once to handleMainActivityStart and then
     * clears it, so later restarts skip the version check.
     */
    private boolean doPerformVersionCheck;

    @Override
    public void onResume() {
        super.onResume();
        // Paired with handleTopActivityPaused in onPause so TaxiApplication knows when this
        // activity is in the foreground.
        TaxiApplication.handleTopActivityResumed(this);
        Log.d(TAG, "Overview OnResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        TaxiApplication.handleTopActivityPaused(this);
        Log.d(TAG, "Overview OnPause");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Example: first launch gives savedInstanceState null, so the flag is true; a recreation
        // after rotation passes a Bundle, so it is false.
        doPerformVersionCheck=(savedInstanceState==null);
        
        // The theme is set before setContentView so the layout inflates with it.
        setTheme(android.R.style.Theme_Black);
        setContentView(R.layout.overview);
        
        // Every button uses this activity as its listener; onClick tells them apart by view id.
        Button positionButton=(Button) findViewById(R.id.abholort_aktuelle_pos_btn);
        positionButton.setOnClickListener(this);
        Button okButton=(Button) findViewById(R.id.abholort_ok_btn);
        okButton.setOnClickListener(this);
        Button favButton=(Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
        favButton.setOnClickListener(this);
        Button manButton=(Button) findViewById(R.id.BtnManuellEingabe);
        manButton.setOnClickListener(this);
        Button moreButton=(Button) findViewById(R.id.abholort_mehroptionen);
        moreButton.setOnClickListener(this);
        Button helpButton=(Button) findViewById(R.id.abholort_help);
        helpButton.setOnClickListener(this);
        Button aboutButton=(Button) findViewById(R.id.abholort_impressum);
        aboutButton.setOnClickListener(this);
        Button profilButton=(Button) findViewById(R.id.abholort_profil);
        profilButton.setOnClickListener(this);
        Button phoneButton=(Button)findViewById(R.id.button1);
        phoneButton.setOnClickListener(this);
        
        // Kept so the more-options button can show and hide this second button bar.
        buttonbar2=(LinearLayout)findViewById(R.id.abholort_buttonbar2);

        
        
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Overview OnDestroy");
        
        TaxiApplication myApplication = TaxiApplication.getInstance(this);
        // Stops the radar info that onStart starts with resetRadarInfo and getRadarInfo.
        myApplication.stopRadarInfo();

    }

    @Override
    public void onStop() {
        super.onStop();
        // intentFilterGPS is non-null only while the receiver is registered. Setting it back to
        // null lets the next onStart register the new overlay's receiver. Unregistering must use
        // the application context and the same receiver instance that onStart registered.
        if (intentFilterGPS != null) {
            getApplicationContext().unregisterReceiver(overlay.mRevGeocodeReceiver);
            intentFilterGPS = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "Overview OnStart");
        
        
        TaxiApplication myApplication = TaxiApplication.getInstance(this);
        // The flag is cleared right after use, so the version check runs at most once for each
        // fresh creation.
        myApplication.handleMainActivityStart(this, doPerformVersionCheck);
        doPerformVersionCheck=false;

        
        // Get Map View and set up
        mOSMap = (MapView) findViewById(R.id.mymap);
        mOSMap.setBuiltInZoomControls(false);
        mOSMap.setMultiTouchControls(true);
        // One ResourceProxy is shared by both overlays created below.
        ResourceProxy mResourceProxy = new ResourceProxyImpl(getApplicationContext());
        mOSMap.getController().setZoom(14);
        
        // initialize custom overlay and add
        Drawable icon = getResources().getDrawable(R.drawable.dot);
        overlay = new MyOverlay(icon,mResourceProxy);

        // Clearing first keeps repeated onStart calls from stacking old overlays; the old
        // overlay's receiver was already unregistered in onStop.
        mOSMap.getOverlays().clear();
        mOSMap.getOverlays().add(overlay);
 
        // On every scroll the marker moves to the new map center. The listener reads the
        // mMyLocationOverlay field when the event fires, so it uses the overlay assigned later in
        // this method.
        mOSMap.setMapListener(new MapListener() {
                public boolean onScroll(ScrollEvent event) {
                        Log.d(TAG,"OnScroll");
                        IGeoPoint gp = event.getSource().getMapCenter();  // get location context from screen
                         // Dividing microdegrees as a double keeps the fraction, for example
                         // 52370816 / 1000000 = 52.370816; integer division would drop it.
                         double latitude = (double) gp.getLatitudeE6() / 1000000;
                         double longitude = (double) gp.getLongitudeE6() / 1000000;
                         OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(latitude, longitude));
                         Drawable dot = getResources().getDrawable(R.drawable.dot);
                         mMyLocationOverlay.removeAllItems();
                         mMyLocationOverlay.addItem( oItem );
                         dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
                         oItem.setMarker(dot);
                          // Returning false leaves the scroll unconsumed.
                          return false;
                }

                public boolean onZoom(ZoomEvent event) {
                        return false;
                }
        });

        
       // @formatter:off
          
          ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
          MapController mapControl = mOSMap.getController();
          
          // When the application has no location, the item list stays empty and the map keeps its
          // center; otherwise the map animates there and overlay.update(..., true, ...) starts a
          // geocoding request.
          Store.FavouriteLocation tmp = ((TaxiApplication) getApplication()).getCurrentLocation();
          if (tmp != null) {
          
              // Degrees are scaled to int microdegrees by multiplying by 1E6 and truncating, for
              // example 9.735936 becomes 9735936.
              currentLocation = tmp;
              // Create a GeoPoint with the Latitude and Longitude as parameters
              GeoPoint newPoint = new GeoPoint((int) (currentLocation.latitude.doubleValue() * 1E6),
                      (int) (currentLocation.longitude.doubleValue() * 1E6));
              
              // Animate to the location
              mapControl.animateTo(newPoint);
                        
              // update custom overlay 
              overlay.update(mOSMap, true, newPoint);

              OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", newPoint);
              
                           items.add(oItem);
              
                               
              // A drawable used as a marker needs bounds, here its intrinsic size, before it can
              // be drawn.
              icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
              oItem.setMarker(icon);          

          }
                
          // @formatter:on
          
          mMyLocationOverlay = new ItemizedIconOverlay<OverlayItem>(items,new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {

            // Returning true consumes a single tap on the marker.
            @Override
            public boolean onItemSingleTapUp(int arg0, OverlayItem arg1) {
                return true;
            }

            @Override
            public boolean onItemLongPress(int arg0, OverlayItem arg1) {
                // Returning false leaves long presses to other handlers.
                return false;
            }}, mResourceProxy) {
                  
          @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
          // Runs on every touch. Only ACTION_MOVE passes true, but update below ignores its
          // arguments, so each touch just refreshes the address text from locInfo.
          update(mapView,event.getAction() == MotionEvent.ACTION_MOVE,mapView.getMapCenter());
          return super.onTouchEvent(event, mapView);
    }
        
            // Writes whatever locInfo holds at that moment, which may be "" after a reset or the
            // text from the last parsed answer.
            public void update(MapView map, boolean withMarker,IGeoPoint iGeoPoint) {
                  
                  Log.d(TAG,"overlay:Update");
                  
                                TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
                                results.setText(locInfo);
                              
                  
                  

            }

        };

          // Added after MyOverlay, so the marker overlay is drawn above it.
          mOSMap.getOverlays().add(mMyLocationOverlay);
          mOSMap.invalidate();
          
          
          // Registers only when no receiver is registered. The receiver belongs to the overlay
          // created in this call, and onStop unregisters that same instance.
          if (intentFilterGPS == null) {
              
              intentFilterGPS = new IntentFilter(ACTION_BROADCASTREVGEO);
              getApplicationContext().registerReceiver(overlay.mRevGeocodeReceiver, intentFilterGPS);
          }

          // Shows the one-time hint about moving the map.
          doTestForInitialHelp();

          // Testweise automatisches Laden der Fahrzeuge
          myApplication.resetRadarInfo();
          // Resets and then requests vehicle radar info on each start; onDestroy stops it.
          myApplication.getRadarInfo();
        
    }
    
    /**
     * Zeigt beim ersten Start einmalig einen Hinweis zum Verschieben der Karte an.
     */
    private void doTestForInitialHelp() {
        // getPreferences uses a private file for this activity; the default true makes a missing
        // key count as the first start.
        SharedPreferences p = this.getPreferences(Activity.MODE_PRIVATE);
        if (p.getBoolean("firstStart", true)) {
            // The flag is written before the dialog is shown, so the hint appears only once even
            // if the dialog is dismissed at once.
            p.edit().putBoolean("firstStart", false).commit();
            new AlertDialog.Builder(this).setTitle(R.string.Alert_AdviceToMoveMap_Title).setMessage(R.string.Alert_AdviceToMoveMap_Message)
                    .setPositiveButton(R.string.Button_OK, null).show();
        }

    }

    /**
     * Doubles as the registration flag for the geocoding receiver; see onStart and onStop.
     */
    IntentFilter intentFilterGPS;

    public final Handler handler = new Handler();
    

    @Override
    public void onClick(View v) {

        // Each branch below handles one button id; an id with no branch is ignored.
        int id = v.getId();

        
      
        // Does the same as the location block in onStart, then also shows a toast and puts a
        // single new marker at the location.
        if (id == R.id.abholort_aktuelle_pos_btn) {

            // Get Map View
              MapView map = (MapView) findViewById(R.id.mymap);
              MapController mapControl = map.getController();
              
              // Get location data from global environment 
            Store.FavouriteLocation tmp = ((TaxiApplication) getApplication()).getCurrentLocation();
            if (tmp != null) {
            
                currentLocation = tmp;
        
                // Create a GeoPoint with the Latitude and Longitude as parameters
                GeoPoint newPoint = new GeoPoint((int) (currentLocation.latitude.doubleValue() * 1E6),
                        (int) (currentLocation.longitude.doubleValue() * 1E6));
    
                // Animate to the location
                mapControl.animateTo(newPoint);
    
                // update custom overlay 
                overlay.update(map, true, newPoint);
    
                // overwrite MyLocationOverlay
                Toast.makeText(OverviewActivity.this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT)
                        .show();
                
                OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", newPoint);
                Drawable dot = getResources().getDrawable(R.drawable.dot);
                // Removing all items first keeps only one marker on the map.
                mMyLocationOverlay.removeAllItems();
                mMyLocationOverlay.addItem( oItem );
                dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
                oItem.setMarker(dot);

                    }
            else
            {
                // Without an application location the map, marker and text stay as they are.
                Toast.makeText(OverviewActivity.this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT)
                        .show();
            }
        }
        else if( id == R.id.abholort_ok_btn)
        {
            // Change to Taxi order screen
            startActivity(new Intent(OverviewActivity.this, TaxiRufenActivity.class));
        }
        else if (id == R.id.abholort_fav_hinzufuegen_btn)
        {
            // Change to Favorites list
            startActivity(new Intent(OverviewActivity.this, FavoritenActivity.class));

        }

        else if (id == R.id.BtnManuellEingabe) {

            // Aktuelle Adresse verwerfen
            TaxiApplication.currentLocation.street="";
            // Together with the street line above, only the address fields of the shared location
            // are emptied; latitude and longitude stay, and the order screen opens without an
            // address.
            TaxiApplication.currentLocation.streetNumber="";
            TaxiApplication.currentLocation.city="";
            startActivity(new Intent(OverviewActivity.this, TaxiRufenActivity.class));

        }
        
        else if(id == R.id.abholort_mehroptionen)
        {
            Button ArrowButton=(Button) findViewById(R.id.abholort_mehroptionen); 
            // Flips between shown and hidden and changes the arrow icon to match.
            if(buttonbarflag==0)
            {
                buttonbar2.setVisibility(View.VISIBLE);
                buttonbarflag=1;
                ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_less, 0);                
            }
            else
            {
                // INVISIBLE hides the bar but keeps its layout space, unlike GONE.
                buttonbar2.setVisibility(View.INVISIBLE);
                ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
                buttonbarflag=0;
            }
        }
        else if(id == R.id.abholort_help)
        {
            startActivity(new Intent(OverviewActivity.this, HelpActivity.class));
        }
        else if(id == R.id.abholort_impressum)
        {
            startActivity(new Intent(OverviewActivity.this, AboutActivity.class));
        }
        
        else if (id==R.id.button1){
            // ACTION_CALL dials "tel:" plus DataManager.strPhone directly, without the dialer
            // asking first. If no activity handles the intent, the failure is only logged.
            try {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:"+DataManager.strPhone));
                startActivity(callIntent);
}
catch (ActivityNotFoundException e) {
                Log.d(TAG,"Call failed");
}
        }
        else if (id == R.id.abholort_profil){
            Log.d(TAG,"Profile");
            startActivity(new Intent(OverviewActivity.this, ProfileActivity.class));}
    }

    // custom overlay for map view, handles reverse geocoding of the map center

    private class MyOverlay extends ItemizedOverlay<OverlayItem> {

          private static final String TAG = "Taxi-eng";
          /**
           * Backs size(); every update with a marker adds one item and nothing here removes items.
           */
          private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
          private Drawable mDrawable;
          /**
           * Handler() binds to the looper of the thread that builds the overlay, the main thread
           * in onStart, so handleMessage may touch views.
           */
          private GeocoderHandler geohandler = new GeocoderHandler();

            public MyOverlay(Drawable pDefaultMarker, ResourceProxy pResourceProxy) {
                      super(pDefaultMarker,pResourceProxy);
                      // Kept so update can set bounds on it and use it for each item it adds.
                      this.mDrawable=pDefaultMarker;
                      

            }

            @Override
            public boolean onTouchEvent(MotionEvent event, MapView mapView) {
                  
                  Log.d(TAG,"onTouchEvent");
                  
                  // Only ACTION_UP passes true, so geocoding starts when the finger lifts and not
                  // on every move.
                  update(mapView,event.getAction() == MotionEvent.ACTION_UP);
                  return super.onTouchEvent(event, mapView);
            }

            
            public void update(MapView mapView, boolean isDown) {
                  
                  Log.d(TAG,"update");
                  
                    // Always geocodes the map center, not the touched point.
                    update(mapView,isDown,mapView.getMapCenter());
            }
            
            /**
             * Registered without a Handler, so onReceive runs on the main thread. The parser is
             * chosen by DataManager.strGeoservice in the same way as the request: "yahoo" gives
             * the Yahoo parser and any other value gives the OSM one.
             */
            public BroadcastReceiver mRevGeocodeReceiver = new BroadcastReceiver() {
                
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG,"in mRevGeocodeReceiver");
                    String response = intent.getExtras().getString("jsonstring");
                    
                    if (DataManager.strGeoservice.equals("yahoo"))
                       parseYahooResponse(response);
                    else
                        parseOSMResponse(response);
                }
            };

            
            /**
             * Returns "" when the field is missing or cannot be read as a string, so a missing
             * address part becomes an empty string and does not abort parsing.
             */
            public String getJSONString(JSONObject job,String field)
            {
                String result;
                try {
                    result = job.getString(field);
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = new String("");
                }
                return result;
            }
            
            /**
             * Expects an object with an "address" object plus top-level "lat" and "lon". A missing
             * "address" throws JSONException. A missing "lat" gives "", which makes parseDouble
             * throw NumberFormatException. Both are caught before TaxiApplication.currentLocation
             * or locInfo change.
             */
            public void parseOSMResponse(String response) {

                Log.d(TAG,"parseOSMResponse");
                Log.d(TAG,response);
                Log.d(TAG,""+response.length());
                
                try {
                    // Daten in JSON-Objekt wandeln
                    JSONObject jobb = new JSONObject(response);

                    // Ergebnis-Objekt auslesen;
                    JSONObject jaddress=jobb.getJSONObject("address");
                    
                    // Jetzt die einzelnen Zutaten (Straße...) auslesen
                    String street,house,city,zip,latitude,longitude;
                    street = getJSONString(jaddress,"road");
                    house  = getJSONString(jaddress,"house_number");
                    city   = getJSONString(jaddress,"city");
                    zip    = getJSONString(jaddress,"postcode");
                    latitude = getJSONString(jobb, "lat");
                    longitude = getJSONString(jobb,"lon");
                    
                    Log.d(TAG, "Kontrolle");
                    Log.d(TAG,"Street/House "+street+" "+house);
                    Log.d(TAG,"Zip/City"+zip+" "+city);
                    
                    Store.FavouriteLocation newLocation;
                    newLocation = new Store.FavouriteLocation();
                    newLocation.latitude = Double.parseDouble(latitude);
                    newLocation.longitude = Double.parseDouble(longitude);
                    newLocation.street = street;
                    newLocation.streetNumber = house;
                    newLocation.city = city;
                    
                    // Replaces the shared location with a new object rather than changing the old
                    // one.
                    TaxiApplication.currentLocation = newLocation;
                    
                    // Example: road "Elm Road", house "5", postcode "12345", city "Town" give "Elm
                    // Road 5\n12345 Town"; empty fields leave their spaces in place.
                    locInfo = newLocation.street + " "+newLocation.streetNumber ;
                    locInfo = locInfo + "\n" + zip + " " + city;
                    
                    String resultstring = locInfo;
                    
                    Log.d(TAG, "Resultstring: ");
                    Log.d(TAG, resultstring);
                    // locInfo comes from string concatenation, so it is not null here, and the
                    // message carries what = 1 with the address in its bundle.
                    Message msg = Message.obtain();
                    msg.setTarget(geohandler);
                
                    if (resultstring != null) {
                        msg.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putString("address", resultstring);
                        msg.setData(bundle);
                    } else
                        msg.what = 0;
                    msg.sendToTarget();
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }                
            }


            
            
            /**
             * Expects ResultSet.Results to be an array and takes its first entry; an empty array
             * makes getJSONObject(0) throw JSONException, which is caught before anything changes.
             */
            public void parseYahooResponse(String response) {

                Log.d(TAG,"parseYahooResponse");
                Log.d(TAG,response);
                Log.d(TAG,""+response.length());
                
                try {
                    // Daten in JSON-Objekt wandeln
                    JSONObject jobb = new JSONObject(response);
                    
                    JSONObject result = jobb.getJSONObject("ResultSet");
                    JSONArray jResults = result.getJSONArray("Results");
                    
                    // Ergebnis-Objekt auslesen;
                    JSONObject jObj_location=jResults.getJSONObject(0);
                    
                    // Jetzt die einzelnen Zutaten (Straße...) auslesen
                    String street,house,city,zip,latitude,longitude;
                    // Same steps as parseOSMResponse, but every value, coordinates included, comes
                    // from the first result under the keys street, house, city, postal, latitude
                    // and longitude.
                    street = getJSONString(jObj_location,"street");
                    house  = getJSONString(jObj_location,"house");
                    city   = getJSONString(jObj_location,"city");
                    zip    = getJSONString(jObj_location,"postal");
                    latitude = getJSONString(jObj_location, "latitude");
                    longitude = getJSONString(jObj_location,"longitude");
                    
                    Log.d(TAG, "Kontrolle");
                    Log.d(TAG,"Street/House "+street+" "+house);
                    Log.d(TAG,"Zip/City"+zip+" "+city);
                    
                    Store.FavouriteLocation newLocation;
                    newLocation = new Store.FavouriteLocation();
                    newLocation.latitude = Double.parseDouble(latitude);
                    newLocation.longitude = Double.parseDouble(longitude);
                    newLocation.street = street;
                    newLocation.streetNumber = house;
                    newLocation.city = city;
                    
                    TaxiApplication.currentLocation = newLocation;
                    
                    locInfo = newLocation.street + " "+newLocation.streetNumber ;
                    locInfo = locInfo + "\n" + zip + " " + city;
                    
                    String resultstring = locInfo;
                    
                    Log.d(TAG, "Resultstring: ");
                    Log.d(TAG, resultstring);
                    Message msg = Message.obtain();
                    msg.setTarget(geohandler);
                
                    if (resultstring != null) {
                        msg.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putString("address", resultstring);
                        msg.setData(bundle);
                    } else
                        msg.what = 0;
                    msg.sendToTarget();
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }                
            }

            /**
             * Takes longitude first but passes latitude first to both TaxiApplication requests.
             * The answer arrives later as an ACTION_BROADCASTREVGEO broadcast, not through the
             * handler argument.
             */
            public void getAddressFromLocation(double longitude, double latitude, Context context,Handler handler) {
                
                Log.d(TAG,"getAddressFromLocation");

                TaxiApplication myApplication = TaxiApplication.getInstance(context);
                if (DataManager.strGeoservice.equals("yahoo"))
                    myApplication.doRequestYahooReverseGeocoding(latitude, longitude);
                else
                    myApplication.doRequestOSMReverseGeocoding(latitude, longitude);

                //TODO: handler benutzen !
            }
            
            
        /**
         * Reads the "address" extra only to log it; the TextView gets the locInfo field, which the
         * parser set before sending.
         */
        private class GeocoderHandler extends Handler {
            @Override
            public void handleMessage(Message message) {
                String result;
                Log.d(TAG,"in geohandler");
                switch (message.what) {
                case 1:
                    Bundle bundle = message.getData();
                    result = bundle.getString("address");
                    break;
                default:
                    result = null;
                }
                Log.d(TAG,""+result);
                TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
                          results.setText(locInfo);               
            }
        }

            /**
             * Clears locInfo and currentLocation first, so the address text is blank until the
             * next geocoding answer arrives. With withMarker true it writes the point's degrees
             * into the existing TaxiApplication.currentLocation, which must be non-null here, and
             * then requests geocoding.
             */
            public void update(MapView map, boolean withMarker,IGeoPoint iGeoPoint) {
                  
                  Log.d(TAG,"overlay:Update");
                  
                  
                  locInfo="";
                  currentLocation=null;
                  
                  Log.d(TAG,"Update");
                  
                  

                  if (withMarker) {

                      // Get very exact latitude and longitude                        
                      double latitude = (double) iGeoPoint.getLatitudeE6() / 1000000;
                        double longitude = (double) iGeoPoint.getLongitudeE6() / 1000000;
                        
                        Log.d(TAG,""+latitude);
                        Log.d(TAG,""+longitude);
                        
                        TaxiApplication.currentLocation.latitude=latitude;
                        TaxiApplication.currentLocation.longitude=longitude;
                        
                        getAddressFromLocation(longitude, latitude, OverviewActivity.this.getApplicationContext(),new GeocoderHandler() );

                        // The item added to mOverlays uses this fixed GeoPoint, not iGeoPoint;
                        // size() counts these items.
                        OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(52370816, 9735936));
                        
                        
                        mOverlays.add(oItem);
                        
                        
                        mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
                        oItem.setMarker(mDrawable);
                        
                    }
                    // Runs in both cases, so the text shows "" right after each update.
                    TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
                              results.setText(locInfo);               
            }

        @Override
        protected OverlayItem createItem(int i) {
              return null;
        }

        @Override
        public int size() {
              // ItemizedOverlay uses this count of items in mOverlays.
              return mOverlays.size();
        }

        @Override
        public boolean onSnapToItem(int arg0, int arg1, Point arg2, MapView arg3) {
              // Returning false turns off snapping to items.
              return false;
        }


    }
}
