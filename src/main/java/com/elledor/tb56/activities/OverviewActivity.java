/*
 * Shows a map on which the user picks a pickup point by moving the map, displays the street
 * address for that point, and offers buttons for booking, favourites, manual entry, help, about,
 * profile and a phone call. On each start it centres the map on the application's last known
 * location, installs two overlays, registers a broadcast receiver for reverse-geocoding replies
 * and starts the radar subsystem. When a touch on the map ends, MyOverlay writes the map centre
 * into the shared TaxiApplication.currentLocation and asks the application for an address lookup.
 * The JSON reply arrives through mRevGeocodeReceiver and is parsed into a new location and the
 * locInfo text, and a GeocoderHandler message puts that text into the street view. onDestroy
 * undoes the receiver registration and stops the radar that onStart began.
 */
package com.elledor.tb56.activities;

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

import com.elledor.tb56.DataManager;
import com.elledor.tb56.R;
import com.elledor.tb56.ResourceProxyImpl;
import com.elledor.tb56.Store;
import com.elledor.tb56.TaxiApplication;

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

public class OverviewActivity extends Activity implements View.OnClickListener{

    private static final String TAG = "Taxi-eng";

    /**
     * Action that the receiver filter in onStart listens for; a reply reaches the parsers only if
     * it carries this action and a "jsonstring" extra.
     */
    public static final String ACTION_BROADCASTREVGEO =  
        "com.elledor.taxibutton.intent.action.BROADCASTREVGEO"; 

    /**
     * Secondary button row shown and hidden by the more-options button; its state is tracked in
     * buttonbarflag.
     */
    private LinearLayout buttonbar2;

    /**
     * Overlay that watches touches and drives the address lookups. It also owns the receiver
     * registered in onStart, and a new one is built on every onStart.
     */
    private MyOverlay overlay;

    /**
     * Copy of the application's location taken when the map is centred; MyOverlay.update sets it
     * back to null as soon as a new point is chosen.
     */
    private Store.FavouriteLocation currentLocation;

    /**
     * Overlay that holds the single visible marker. onScroll and the current-position button empty
     * it before adding one new item, so only one marker is ever shown.
     */
    ItemizedIconOverlay<OverlayItem> mMyLocationOverlay;

    private boolean infoComplete, infoCompleteCity;
    /**
     * Two-line address text shown under the map. Both parsers, MyOverlay.update and the display
     * code of both overlays share it. It is emptied on every update and filled again only when a
     * geocoding reply is parsed.
     */
    private String locInfo;

    private boolean doPerformVersionCheck;


    @Override
    public void onResume() {
        super.onResume();

        // Reports this screen to the application as the top activity; it is paired with
        // handleTopActivityPaused in onPause.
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

        // savedInstanceState is null only on a fresh creation, not when the activity is recreated
        // after a configuration change or restored after its process ended, so the version check
        // runs only on a real launch.
        doPerformVersionCheck = (savedInstanceState == null);    

        // Set the Black Theme.
        this.setTheme(android.R.style.Theme_Black);

        // The theme is set before the layout is inflated so that the inflated views use it.
        setContentView(R.layout.overview);


        // Every button in the layout goes to onClick, which dispatches on the view id.
        Button positionButton = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
        positionButton.setOnClickListener(this);
        Button okButton = (Button) findViewById(R.id.abholort_ok_btn);
        okButton.setOnClickListener(this);
        Button favButton = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
        favButton.setOnClickListener(this);
        Button manButton = (Button) findViewById(R.id.BtnManuellEingabe);
        manButton.setOnClickListener(this);
        Button moreButton = (Button) findViewById(R.id.abholort_mehroptionen);
        moreButton.setOnClickListener(this);
        Button helpButton = (Button) findViewById(R.id.abholort_help);
        helpButton.setOnClickListener(this);
        Button aboutButton = (Button) findViewById(R.id.abholort_impressum);
        aboutButton.setOnClickListener(this);      
        Button profilButton = (Button) findViewById(R.id.abholort_profil);
        profilButton.setOnClickListener(this);   

        Button phoneButton = (Button) findViewById(R.id.button1);
        phoneButton.setOnClickListener(this);


        // Looked up once here; onClick later switches its visibility.
        buttonbar2=(LinearLayout) findViewById(R.id.abholort_buttonbar2);


    }

    /**
     * Starts at 0, so the first press of the more-options button shows the bar.
     */
    private int buttonbarflag = 0; // 0 = invisible, 1 = visible

    public MapView mOSMap;

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "Overview OnDestroy");

        // Stops the radar updates that onStart begins with resetRadarInfo and getRadarInfo.
        TaxiApplication app = TaxiApplication.getInstance(this);
        app.stopRadarInfo();

        // The receiver was registered on the application context, so it is unregistered there.
        // Setting the field to null keeps a second call from unregistering it again, which would
        // throw IllegalArgumentException.
        if (registeredRevGeocodeReceiver != null) {
            getApplicationContext().unregisterReceiver(registeredRevGeocodeReceiver);
            registeredRevGeocodeReceiver = null;
        }
         
    }
    @Override
    public void onStart() {
        super.onStart();

        Log.d(TAG, "Overview OnStart");

        TaxiApplication app = TaxiApplication.getInstance(this);
        // doPerformVersionCheck is true only on the first start after a fresh onCreate.
        app.handleMainActivityStart(this, doPerformVersionCheck);

        // Cleared so that coming back to this screen, which runs onStart again, does not repeat
        // the check.
        doPerformVersionCheck = false;

        mOSMap = (MapView) findViewById(R.id.mymap);
        mOSMap.setBuiltInZoomControls(false);
        // Zooming works by pinch only; the built-in zoom buttons are hidden.
        mOSMap.setMultiTouchControls(true);


        ResourceProxy mResourceProxy = new ResourceProxyImpl(getApplicationContext());
        mOSMap.getController().setZoom(14);

        // The same drawable serves as MyOverlay's default marker and as the marker of the starting
        // item below.
        Drawable icon = this.getResources().getDrawable(R.drawable.dot);
        overlay = new MyOverlay(icon, mResourceProxy);
        // Clearing first stops overlays from piling up. onStart runs on every return to this
        // screen and adds new overlay objects each time.
        mOSMap.getOverlays().clear();
        mOSMap.getOverlays().add(overlay);
        mOSMap.setMapListener(new MapListener() {
            // Keeps the single marker at the map centre while the map is panned, by replacing the
            // item in mMyLocationOverlay. Returning false leaves the event unconsumed.
            public boolean onScroll(ScrollEvent arg0) {
                // Move the marker to the new map center
                Log.d(TAG, "OnScroll");
                IGeoPoint gp = arg0.getSource().getMapCenter();
                // The map centre comes in microdegrees, and dividing by 1E6 gives degrees; for
                // example 48123456 becomes 48.123456.
                double lat = gp.getLatitudeE6() / 1E6;
                double lon = gp.getLongitudeE6() / 1E6;
                OverlayItem oItem = new OverlayItem("Hannover",
                "SampleDescription", new GeoPoint(lat, lon));
                Drawable dot = getResources().getDrawable(R.drawable.dot);
                mMyLocationOverlay.removeAllItems();
                mMyLocationOverlay.addItem(oItem);    
                // The bounds give the drawable its natural size; a drawable whose bounds are still
                // empty draws nothing.
                dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
                oItem.setMarker(dot);

                return false;              
            }

            public boolean onZoom(ZoomEvent arg0) {
                return false;
            }
        });


        ArrayList<OverlayItem> items = new ArrayList<OverlayItem>(); // Overlay
        // Items       

        // Normal way for setting position
        final MapController mapControl = mOSMap.getController();

        // Starts the map at the application's last known location. When no location is known, the
        // map keeps its default view and no starting marker is added.
        TaxiApplication app2 = (TaxiApplication) getApplication();
        Store.FavouriteLocation tmp = app2.getCurrentLocation();
        if (tmp != null) {
            currentLocation = tmp;
            // Degrees are turned into integer microdegrees, so 48.5 becomes 48500000; the cast
            // cuts off any digits beyond the sixth decimal.
            GeoPoint newPoint = new GeoPoint((int) (currentLocation.latitude * 1E6),
                    (int) (currentLocation.longitude * 1E6));

            mapControl.animateTo(newPoint);
            // Passing true runs MyOverlay.update for this point. That stores the point in the
            // shared location, starts an address lookup and sets currentLocation back to null.
            overlay.update(mOSMap, true, newPoint);

            OverlayItem oItem = new OverlayItem("Hannover",
                    "SampleDescription", newPoint);
            // the overlay
            items.add(oItem);

            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            oItem.setMarker(icon);

        }

        // Marker overlay, seeded with the starting marker when one was added above. A single tap
        // on a marker is consumed, and a long press is passed on.
        mMyLocationOverlay = new ItemizedIconOverlay<OverlayItem>(
                items,
                new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                    public boolean onItemSingleTapUp(final int index,
                            final OverlayItem item) {
                        return true; // We 'handled' this event.
                    }

                    public boolean onItemLongPress(final int index,
                            final OverlayItem item) {
                        return false;
                    }

                }, mResourceProxy) {
                            // Every touch refreshes the street text from locInfo and then lets the
                            // base overlay handle the event. This update only copies locInfo into
                            // the view, whatever flag and point it is given.
                            @Override
                            public boolean onTouchEvent(MotionEvent event, MapView mapView) {
                                update(mapView, (event.getAction() == MotionEvent.ACTION_MOVE), mapView.getMapCenter());
                                return super.onTouchEvent(event, mapView); 

                            }
                            public void update(MapView map, final boolean moved, final IGeoPoint iGeoPoint) {
                                Log.d(TAG,"overlay:Update");
                                final TextView results = (TextView) findViewById(R.id.abholort_strasse_text);                
                                results.setText(locInfo);
                            }

                        };
                        // This is added after MyOverlay, and the list was cleared above, so the
                        // map holds exactly these two overlays.
                        mOSMap.getOverlays().add(mMyLocationOverlay);
                        mOSMap.invalidate();


                        // intentFilterGPS is set only here, so the receiver is registered once per
                        // activity instance even though onStart runs on every return. The instance
                        // registered comes from the first MyOverlay built, and onDestroy
                        // unregisters it.
                        if (intentFilterGPS == null) {
                            intentFilterGPS = new IntentFilter();
                            intentFilterGPS.addAction(ACTION_BROADCASTREVGEO);
                            registeredRevGeocodeReceiver = overlay.mRevGeocodeReceiver;
                            this.getApplicationContext().registerReceiver(registeredRevGeocodeReceiver, intentFilterGPS);
                        }


                        // Show an informative dialog to the user on first start.

                        doTestForInitialHelp();

                        // Also start the Radar Subsystem
                        app.resetRadarInfo();
                        // Resets and then requests radar info on every start; onDestroy stops it.
                        app.getRadarInfo();

    }    


    /**
     * Shows the move-the-map hint only once. The flag lives in this activity's private preferences
     * and is written as false before the dialog opens, so the hint does not come back however the
     * dialog is closed.
     */
    private void doTestForInitialHelp() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        boolean initialHelp = preferences.getBoolean("firstStart", true);    
        if (initialHelp) {
            preferences.edit().putBoolean("firstStart", false).commit();

            new AlertDialog.Builder(this).setTitle(R.string.Alert_AdviceToMoveMap_Title).setMessage(R.string.Alert_AdviceToMoveMap_Message).setPositiveButton(R.string.Button_OK, null).show();
        }



    }    
    /**
     * Besides holding the filter, a non-null value shows that the receiver is already registered;
     * see onStart.
     */
    IntentFilter intentFilterGPS;
    /**
     * Kept so that onDestroy can unregister the exact instance that was registered.
     */
    private BroadcastReceiver registeredRevGeocodeReceiver;

    public final Handler handler = new Handler();

    /**
     * Dispatches on the view id; any id not listed here does nothing.
     */
    public void onClick(View src) {
        int id = src.getId();

        // Centres the map again on the application's last known location and replaces the marker,
        // or shows a failure toast when no location is known.
        if (id == R.id.abholort_aktuelle_pos_btn) {
            final MapView map = (MapView) findViewById(R.id.mymap);

            final MapController mapControl = map.getController();




            TaxiApplication app = (TaxiApplication) getApplication();
            Store.FavouriteLocation tmp = app.getCurrentLocation();
            if (tmp != null) {
                currentLocation = tmp;
                GeoPoint newPoint = new GeoPoint((int) (currentLocation.latitude * 1E6),
                        (int) (currentLocation.longitude * 1E6));
                mapControl.animateTo(newPoint);
                // As in onStart, this stores the point, starts a new address lookup and sets
                // currentLocation back to null.
                overlay.update(map, true, newPoint);



                Toast.makeText(OverviewActivity.this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();
                // draw point also
                OverlayItem oItem = new OverlayItem("Hannover",
                        "SampleDescription", newPoint);
                Drawable dot = getResources().getDrawable(R.drawable.dot);
                mMyLocationOverlay.removeAllItems();
                mMyLocationOverlay.addItem(oItem);

                dot.setBounds(0, 0, dot.getIntrinsicWidth(),
                        dot.getIntrinsicHeight());
                oItem.setMarker(dot);
            }
            else {
                Toast.makeText(OverviewActivity.this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();

            }

        } else if (id == R.id.abholort_ok_btn) {

            // Goes straight to booking with whatever address the shared location holds at this
            // moment.
            Intent taxiIntent = new Intent(this,
                    TaxiRufenActivity.class);
            startActivity(taxiIntent);

        } else if (id == R.id.abholort_fav_hinzufuegen_btn) {

            Intent Favliste = new Intent(this,
                    FavoritenActivity.class);

            startActivity(Favliste);

        } else if (id == R.id.BtnManuellEingabe) {

            // Empty the old location info first
            TaxiApplication.currentLocation.street = ""; 
            TaxiApplication.currentLocation.streetNumber = ""; 
            TaxiApplication.currentLocation.city = ""; 

            // Only the address fields are cleared and latitude and longitude keep their last
            // values, so the booking screen opens with an empty address for the user to type in.
            Intent manueleEingabe = new Intent(this,
                    TaxiRufenActivity.class);

            startActivity(manueleEingabe);

        } else if (id == R.id.abholort_mehroptionen) {
            // buttonbarflag picks the direction: 0 shows the bar and switches the arrow to the
            // less icon, while 1 hides it and puts back the more icon. INVISIBLE keeps the bar's
            // space in the layout.
            Button ArrowButton=(Button) findViewById(R.id.abholort_mehroptionen);
            if (buttonbarflag == 0) { 
                buttonbar2.setVisibility(LinearLayout.VISIBLE);
                buttonbarflag = 1;
                ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.icon_less,0);
            }
            else {
                buttonbar2.setVisibility(LinearLayout.INVISIBLE);
                ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.icon_more,0);
                buttonbarflag = 0;
            }
        } else if (id == R.id.abholort_help) {

            Intent helpIntent = new Intent(this,
                    HelpActivity.class);

            startActivity(helpIntent);
        } else if (id == R.id.abholort_impressum) {

            Intent aboutIntent = new Intent(this,
                    AboutActivity.class);

            startActivity(aboutIntent);
        } else if (id == R.id.button1) {
            try {
                // ACTION_CALL places the call at once, with no dialer confirmation. If no app
                // handles it, the failure is only logged and the user sees nothing.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + DataManager.strPhone));
                startActivity(callIntent); 
            } catch (android.content.ActivityNotFoundException primaryFailure) {
                Log.d(TAG,"Call failed");
            }

        } else if (id == R.id.abholort_profil) {

            Log.d(TAG,"Profile");   

            Intent profilIntent = new Intent(this,
                    ProfileActivity.class);

            startActivity(profilIntent);
        }
    }


    /**
     * Overlay that catches map touches and turns the map centre into an address lookup. It holds
     * the receiver for geocoding replies and a handler that puts the resulting text into the
     * street view.
     */
    private class MyOverlay extends ItemizedOverlay<OverlayItem> {
        private static final String TAG = "Taxi-eng";
        /**
         * Grows by one item on each update that has moved set; size reports its length.
         */
        private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();


        /**
         * Created while the overlay is built in onStart on the main thread, so its messages are
         * handled on that thread, where views may be changed.
         */
        private GeocoderHandler geohandler = new GeocoderHandler();

        /**
         * Entry point for geocoding replies. It reads the JSON from the "jsonstring" extra and
         * parses it with the parser for the configured service, the same setting
         * getAddressFromLocation checked when it sent the request.
         */
        public BroadcastReceiver mRevGeocodeReceiver = new BroadcastReceiver() { 

            @Override 
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "in mRevGeocodeReceiver");

                String response =intent.getExtras().getString("jsonstring");

                if (DataManager.strGeoservice.equals("yahoo")) {
                    parseYahooResponse(response);
                }
                else {
                    parseOSMResponse(response);
                }

            } 
        }; 

        
        private Drawable mDrawable;

        /**
         * The default marker is kept so that update can put it on the items it adds.
         */
        public MyOverlay(final Drawable pDefaultMarker, ResourceProxy pResourceProxy) {
            super(pDefaultMarker, pResourceProxy);
            mDrawable = pDefaultMarker;
        }

        @Override
        public int size() {
            return mOverlays.size();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event, MapView mapView) {
            // Only the end of a touch (ACTION_UP) counts as a completed move, so a lookup is
            // requested when the finger lifts rather than on every move event. The event is still
            // passed on so the map can pan.
            Log.d(TAG,"onTouchEvent");
            update(mapView, (event.getAction() == MotionEvent.ACTION_UP));
            return super.onTouchEvent(event, mapView);
        }

        /**
         * Uses the current map centre as the chosen point.
         */
        public void update(MapView mapView, boolean completed) {
            Log.d(TAG,"update");
            update(mapView, completed, mapView.getMapCenter());
        }

        
        
        /**
         * Runs on the thread that created geohandler. For what 1 messages it reads the address
         * only to log it. The text it shows is locInfo, which the parsers set to that same string
         * just before sending.
         */
        private class GeocoderHandler extends Handler {
            @Override
            public void handleMessage(Message message) {
                Log.d(TAG, "in geohandler");
                String result;
                switch (message.what) {
                    case 1:
                        Bundle bundle = message.getData();
                        result = bundle.getString("address");
                        break;
                    default:
                        result = null;
                }

                Log.d(TAG, "" + result);

                final TextView results = (TextView) findViewById(R.id.abholort_strasse_text);

                results.setText(locInfo);                 
                    
                

            }
        }    
        
        /**
         * Returns the named field as a string, or an empty string if the key is missing or the
         * value cannot be read. That way one absent address part does not stop the parsing.
         */
        public String getJSONString(JSONObject jobb, String element) {
        	String strResult;
            try {
            	strResult = jobb.getString(element);
            } catch (JSONException e1) {
                e1.printStackTrace();
                strResult = new String("");

            }      
            
            return strResult;
        }
        
        // "address" is the first, big response string from the server.
        // contains various fields which need to be extracted
        public void parseOSMResponse(String address) {
                // Expects a top-level object with "lat", "lon" and an "address" object holding
                // "road", "house_number", "city" and "postcode". Malformed JSON or a missing
                // "address" object throws JSONException before anything is written, so the
                // previous location and text stay as they were.
                Log.d(TAG, "parseOSMResponse");
                Log.d(TAG, address);
                Log.d(TAG, "" + address.length()); 
                
                String strStreet;
                String strHouse;
                String strCity;
                String strZip;
                String strLat;
                String strLon;
                
                // decode JSON
                final JSONObject jobb;
                try {
                    jobb = new JSONObject(address);
                    JSONObject jobbaddress = jobb.getJSONObject("address");
                    
                    strStreet = getJSONString(jobbaddress,"road");
                    strHouse = getJSONString(jobbaddress,"house_number");
                    strCity = getJSONString(jobbaddress,"city"); // Ortsbereich

                    strZip = getJSONString(jobbaddress,"postcode");
                    
                    strLat = getJSONString(jobb,"lat"); 
                    
                    strLon = getJSONString(jobb,"lon");          
                    Log.d(TAG, "Kontrolle");
                    Log.d(TAG, "Street/House " + strStreet + " " + strHouse);
                    Log.d(TAG, "Zip/City" + strZip + " " + strCity);
                    // Put information into the current Location location
                    Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
                    newLocation.latitude = Double.parseDouble(strLat); 
                    newLocation.longitude = Double.parseDouble(strLon);
                    newLocation.street  = strStreet;
                    newLocation.streetNumber  = strHouse;
                    newLocation.city  = strCity;
                    // The whole shared location is replaced, so the coordinates that update stored
                    // earlier give way to the ones sent back with the address.
                    TaxiApplication.currentLocation = newLocation;
                     
                    // Builds two lines. For example, road "Main Road", number "5", postcode
                    // "12345" and city "Town" give "Main Road 5" and then "12345 Town". Missing
                    // parts become empty strings, leaving only the spaces.
                    OverviewActivity.this.locInfo = newLocation.street + " " + newLocation.streetNumber;
                    OverviewActivity.this.locInfo = OverviewActivity.this.locInfo + "\n" + strZip + " " + strCity;
                 

                    String resultstring = OverviewActivity.this.locInfo;
                    Log.d(TAG, "Resultstring: ");
                    Log.d(TAG, resultstring);

                    // Pass the information to a Handler
                    Message msg = Message.obtain();
                    // Targeting geohandler queues the text change as a message on that handler's
                    // thread instead of doing it directly in the receiver.
                    msg.setTarget(geohandler);
                    
                    if (resultstring != null) {
                        // Code 1 carries the text under "address"; any other code makes the
                        // handler log null.
                        msg.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putString("address", resultstring);
                        msg.setData(bundle);
                    } else {
                        msg.what = 0;
                    }

                    msg.sendToTarget();

                    


                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }      
        
        
        // "address" is the first, big response string from the server.
        // contains various fields which need to be extracted
        // TODO: Code ist fast identisch mit parseOSMResponse, vereinheitlichen
        public void parseYahooResponse(String address) {
            // Follows the same steps as parseOSMResponse for a reply with a "ResultSet" object
            // holding a "Results" array. Only the first result is read. An empty array throws
            // JSONException at getJSONObject(0), and then nothing is updated.
            Log.d(TAG, "parseYahooResponse");
            Log.d(TAG, address);
            Log.d(TAG, "" + address.length()); 
            
            String strStreet;
            String strHouse;
            String strCity;
            String strZip;
            String strLat;
            String strLon;
            
            // decode JSON
            final JSONObject jobb;
            try {
                jobb = new JSONObject(address);
                JSONObject jobbResultSet = jobb.getJSONObject("ResultSet");
                JSONArray jobbResults = jobbResultSet.getJSONArray("Results");

                JSONObject jobbResult = jobbResults.getJSONObject(0); 
                
                // The field names differ from the OSM reply: street, house, city, postal, latitude
                // and longitude.
                strStreet = getJSONString(jobbResult,"street");
                strHouse = getJSONString(jobbResult,"house");
                strCity = getJSONString(jobbResult,"city");

                strZip = getJSONString(jobbResult,"postal");
                
                strLat = getJSONString(jobbResult,"latitude"); 
                
                strLon = getJSONString(jobbResult,"longitude");         
                
                Log.d(TAG, "Kontrolle");
                Log.d(TAG, "Street/House " + strStreet + " " + strHouse);
                Log.d(TAG, "Zip/City" + strZip + " " + strCity);
                
                // Put information into the current Location location
                Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
                newLocation.latitude = Double.parseDouble(strLat); 
                newLocation.longitude = Double.parseDouble(strLon);
                newLocation.street  = strStreet;
                newLocation.streetNumber  = strHouse;
                newLocation.city  = strCity;
                TaxiApplication.currentLocation = newLocation;
                 
                // Gives the same two-line layout as the OSM parser: street and house number, then
                // postcode and city.
                OverviewActivity.this.locInfo = newLocation.street + " " + newLocation.streetNumber;
                OverviewActivity.this.locInfo = OverviewActivity.this.locInfo + "\n" + strZip + " " + strCity;
             

                String resultstring = OverviewActivity.this.locInfo;
                Log.d(TAG, "Resultstring: ");
                Log.d(TAG, resultstring);

                // Pass the information to a Handler
                Message msg = Message.obtain();
                msg.setTarget(geohandler);
                
                if (resultstring != null) {
                    msg.what = 1;
                    Bundle bundle = new Bundle();
                    bundle.putString("address", resultstring);
                    msg.setData(bundle);
                } else {
                    msg.what = 0;
                }

                msg.sendToTarget();

                


            } catch (JSONException e) {
                e.printStackTrace();
            }
    }   
    
    
        
        // Distinguishes between various possible reverse geocoders
        // and requests the lookup from the configured one.
        public void getAddressFromLocation(final double longitude, final double latitude,final Context context, final Handler handler) {

            // Picks the service from DataManager.strGeoservice, the same setting the receiver
            // reads, and passes latitude first to the application's request methods. Nothing is
            // returned; the address text reaches the screen later through mRevGeocodeReceiver,
            // which is registered for ACTION_BROADCASTREVGEO.
            Log.d(TAG,"getAddressFromLocation");
                    

            TaxiApplication app = TaxiApplication.getInstance(context);
            if (DataManager.strGeoservice.equals("yahoo")) {
                app.doRequestYahooReverseGeocoding(latitude, longitude);
            }
            else {
                app.doRequestOSMReverseGeocoding(latitude, longitude);    
            }
            
        }    
        
        
        
        /**
         * Called with moved true to choose a new point, or false just to refresh the view. In both
         * cases the old address text and currentLocation are dropped first.
         */
        public void update(MapView map, final boolean moved, final IGeoPoint iGeoPoint) {

            Log.d(TAG,"overlay:Update");
            // Clear old Location Info, as a new position was selected.
            OverviewActivity.this.locInfo = "";                
            OverviewActivity.this.currentLocation = null;
            Log.d(TAG, "Update");
            if (moved) {
                final double lat = iGeoPoint.getLatitudeE6() / 1E6;
                final double lon = iGeoPoint.getLongitudeE6() / 1E6;
                Log.d(TAG, "" + lat);
                Log.d(TAG, "" + lon);
                // set current location immediately (and more important, its
                // globally available)
                // this may be overwritten with information from geocoder
                // later.
                TaxiApplication.currentLocation.latitude = lat;
                TaxiApplication.currentLocation.longitude = lon;
                // Starts the asynchronous address lookup for the coordinates just stored.
                this.getAddressFromLocation(lon, lat, OverviewActivity.this.getApplicationContext(), new GeocoderHandler());
                
                OverlayItem oItem = new OverlayItem("Hannover",
                        "SampleDescription", new GeoPoint(52370816, 9735936));
                mOverlays.add(oItem);
                mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(),
                        mDrawable.getIntrinsicHeight());
                oItem.setMarker(mDrawable);
            }
            // Shows locInfo, which at this point is the empty string set above, so the old address
            // disappears while the lookup runs.
            final TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
            results.setText(OverviewActivity.this.locInfo);

        }






        @Override
        protected OverlayItem createItem(int i) {
            return null;
        }

        @Override
        public boolean onSnapToItem(int arg0, int arg1, Point arg2, MapView arg3) {
            // Always returns false, so the map never snaps to an item.
            return false;
        }
    };    

}
