/*
 * Shows an osmdroid map for choosing a pickup point, turns the map center into a street address
 * and routes the screen's buttons to other activities. Lifting a finger on MyOverlay runs update,
 * which writes the center into TaxiApplication.currentLocation and asks the application for a
 * Yahoo or OSM reverse geocode, chosen by DataManager.strGeoservice. The JSON answer reaches
 * mRevGeocodeReceiver, whose parser builds locInfo, replaces the shared location and messages
 * GeocoderHandler, which puts locInfo into the address text view. onStart builds both overlays and
 * registers the receiver, and onStop unregisters it, so onClick relies on onStart having run.
 */
package com.elledor.tb3.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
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

import com.elledor.tb3.DataManager;
import com.elledor.tb3.R;
import com.elledor.tb3.ResourceProxyImpl;
import com.elledor.tb3.Store;
import com.elledor.tb3.TaxiApplication;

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

/**
 * Also serves as the click listener for each of the eight buttons wired in onCreate, dispatching
 * in onClick by view id.
 */
public class OverviewActivity extends Activity implements
        View.OnClickListener {

    /**
     * The receiver is registered for this action in onStart and reads the geocoder's JSON from the
     * "jsonstring" extra of such broadcasts.
     */
    public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";
    /**
     * Filled from the application's current location in onStart and onClick, and set back to null
     * at the start of every MyOverlay update.
     */
    private Store.FavouriteLocation currentLocation;
    public MapView mOSMap;
    /**
     * Marker overlay that holds zero or one item: onScroll and the current-position button both
     * empty it before adding the single new marker.
     */
    ItemizedIconOverlay<OverlayItem> mMyLocationOverlay;
    /**
     * Address text for abholort_strasse_text. The parsers build it as street, number, newline,
     * postcode, city, and update empties it first, so the view stays blank until an answer
     * arrives.
     */
    private String locInfo;
    private LinearLayout buttonbar2;
    private boolean infoComplete;
    private boolean infoCompleteCity;
    private MyOverlay overlay;
    private boolean doPerformVersionCheck;
    /**
     * 0 while buttonbar2 is hidden and 1 while it is shown, toggled by the abholort_mehroptionen
     * button.
     */
    private int buttonbarflag = 0;

    private static final String TAG = "Taxi-eng";
    /**
     * Touch-driven overlay that starts reverse geocoding of the map center and turns the JSON
     * answer back into the address text.
     */
    private class MyOverlay extends ItemizedOverlay<OverlayItem> {
        private static final String TAG = "Taxi-eng";
        /**
         * update appends one marker here for each locate request, and size() reports the count.
         */
        private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
        private Drawable mDrawable;
        /**
         * Created while onStart builds the overlay on the main thread, so its messages are handled
         * on that thread and may touch views.
         */
        private GeocoderHandler geohandler = new GeocoderHandler();

        public MyOverlay(final Drawable pDefaultMarker,
                final ResourceProxy pResourceProxy) {
            super(pDefaultMarker, pResourceProxy);
            mDrawable = pDefaultMarker;
        }

        /**
         * Every touch action calls update, but only ACTION_UP, the finger being lifted after a
         * drag, requests an address; other actions just blank the text view.
         */
        @Override
        public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {
            Log.d(TAG, "onTouchEvent");
            update(mapView, event.getAction() == MotionEvent.ACTION_UP);
            return super.onTouchEvent(event, mapView);
        }

        public void update(final MapView mapView, final boolean locate) {
            Log.d(TAG, "update");
            update(mapView, locate, mapView.getMapCenter());
        }

        /**
         * Never returns null: a missing key or unreadable value gives the empty string, so a reply
         * without "house_number" still produces a line such as "Main " in the text.
         */
        public String getJSONString(JSONObject job, String key){
            String result;
            try {
                result = job.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
                result = new String("");
            }
            return result;
        }

        /**
         * Registered without a handler, so onReceive runs on the main thread. It picks the parser
         * with the same strGeoservice test that getAddressFromLocation used, so the reply format
         * matches the request.
         */
        public BroadcastReceiver mRevGeocodeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context pContext, final Intent pIntent) {
                Log.d(TAG, "in mRevGeocodeReceiver");

                final String response = pIntent.getExtras().getString("jsonstring");
                if( DataManager.strGeoservice.equals("yahoo"))
                    parseYahooResponse(response);
                else
                    parseOSMResponse(response);
            }
        };

        /**
         * Expects an object with an "address" object (road, house_number, city, postcode) and
         * top-level lat and lon strings. Non-JSON input or a missing "address" throws
         * JSONException, which is caught, and then nothing is updated.
         */
        public void parseOSMResponse(String response)
        {
            Log.d(TAG,"parseOSMResponse");
            Log.d(TAG,response);
            Log.d(TAG,""+response.length());

            try {
                JSONObject jobb = new JSONObject(response);
                JSONObject address = jobb.getJSONObject("address");
                String street = getJSONString(address,"road");
                String house = getJSONString(address,"house_number");
                String city = getJSONString(address,"city");
                String zip = getJSONString(address,"postcode");
                String latitude= getJSONString(jobb,"lat");
                String longitude = getJSONString(jobb,"lon");
                Log.d(TAG, "Kontrolle");
                Log.d(TAG, "Street/House "+street+" "+house);
                Log.d(TAG, "Zip/City"+zip+" "+city);
                Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
                newLocation.latitude = Double.parseDouble(latitude);
                newLocation.longitude = Double.parseDouble(longitude);
                newLocation.street = street;
                newLocation.streetNumber = house;
                newLocation.city = city;
                // Replaces the shared location with a new object holding the geocoded coordinates
                // and address, so other screens read this result.
                TaxiApplication.currentLocation = newLocation;
                locInfo = newLocation.street + " " + newLocation.streetNumber;
                // Example: street "A", number "7", postcode "123", city "B" give locInfo "A 7\n123
                // B".
                locInfo += "\n" + zip +" "+ city;
                String resultstring = locInfo;
                Log.d(TAG,"Resultstring: ");
                Log.d(TAG,resultstring);

                // what 1 carries the address in the bundle under "address", and 0 would mean no
                // address. Sending the message, rather than touching the view here, leaves the
                // view update to GeocoderHandler.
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
            }
        }

        /**
         * Reads the first entry of ResultSet.Results, taking keys street, house, city, postal,
         * latitude and longitude. An empty Results array makes getJSONObject(0) throw
         * JSONException, which is caught, and then nothing is updated.
         */
        public void parseYahooResponse(String response)
        {
            Log.d(TAG,"parseYahooResponse");
            Log.d(TAG,response);
            Log.d(TAG,""+response.length());

        try {
            JSONObject jobb = new JSONObject(response);
            JSONObject resultset = jobb.getJSONObject("ResultSet");
            JSONArray results = resultset.getJSONArray("Results");
            JSONObject result = results.getJSONObject(0);
            String street = getJSONString(result,"street");
            String house = getJSONString(result,"house");
            String city = getJSONString(result,"city");
            String zip = getJSONString(result,"postal");
            String latitude= getJSONString(result,"latitude");
            String longitude = getJSONString(result,"longitude");
            Log.d(TAG, "Kontrolle");
            Log.d(TAG, "Street/House "+street+" "+house);
            Log.d(TAG, "Zip/City"+zip+" "+city);

                Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
                newLocation.latitude = Double.parseDouble(latitude);
                newLocation.longitude = Double.parseDouble(longitude);
                newLocation.street = street;
                newLocation.streetNumber = house;
                newLocation.city = city;
                TaxiApplication.currentLocation = newLocation;
                locInfo = newLocation.street + " " + newLocation.streetNumber;
                locInfo += "\n" + zip +" "+ city;
                String resultstring = locInfo;
                Log.d(TAG,"Resultstring: ");
                Log.d(TAG,resultstring);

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
            }
        }

        /**
         * Only starts the request and returns at once; the address arrives later through
         * mRevGeocodeReceiver. Longitude comes first here, but latitude is passed first to the
         * application's request methods.
         */
        public void getAddressFromLocation(final double longitude, final double latitude, final Context context, final Handler handler) {

            Log.d(TAG,"getAddressFromLocation");

            TaxiApplication myApplication = TaxiApplication.getInstance(context);

            if( DataManager.strGeoservice.equals("yahoo"))
            {
                myApplication.doRequestYahooReverseGeocoding(latitude, longitude);
            }
            else
            {
                myApplication.doRequestOSMReverseGeocoding(latitude, longitude);
            }
        }

        /**
         * Clears locInfo and currentLocation before anything else. When locate is set, it turns
         * the E6 center into degrees, e.g. latitudeE6 48500000 / 1E6 = 48.5, stores it and
         * requests the address. The text view is then rewritten with the cleared locInfo.
         */
        public void update(final MapView mapView, final boolean locate, final IGeoPoint mapCenter)
        {
            Log.d(TAG, "overlay:Update");

            locInfo = "";
            currentLocation = null;
            Log.d(TAG, "Update");

            if (locate) {
                double latitude = mapCenter.getLatitudeE6() / 1E6;
                double longitude = mapCenter.getLongitudeE6() / 1E6;
                Log.d(TAG, "" + latitude);
                Log.d(TAG, "" + longitude);
                // Writes into the existing shared location object at once, before any address is
                // known, so that object must already exist; a successful parse later replaces it
                // whole.
                TaxiApplication.currentLocation.latitude = latitude;
                TaxiApplication.currentLocation.longitude = longitude;

                getAddressFromLocation(longitude, latitude,
                        getApplicationContext(), new GeocoderHandler());

                // Adds one more item to mOverlays on every locate update, so the list grows with
                // each geocode request.
                OverlayItem oItem = new OverlayItem("Hannover",
                        "SampleDescription", new GeoPoint(52370816, 9735936));

                mOverlays.add(oItem);

                // A Drawable draws only inside its bounds, so the marker gets its intrinsic size
                // here before it is used.
                mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(),
                        mDrawable.getIntrinsicHeight());
                oItem.setMarker(mDrawable);
            }

            // Update view
            final TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
            // After a locate request this shows the empty locInfo; GeocoderHandler fills in the
            // address when the reply has been parsed.
            results.setText(locInfo);
        }

        @Override
        public int size() {
            return mOverlays.size();
        }

        /**
         * Returning false means the map never snaps to one of this overlay's items.
         */
        @Override
        public boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView) {
            return false;
        }

        @Override
        protected OverlayItem createItem(int i) {
            return null;
        }

        /**
         * Runs on the main thread and writes locInfo, which the parser set just before sending, so
         * the view shows the same text the message carries under "address".
         */
        private class GeocoderHandler extends Handler {

            @Override
            public void handleMessage(final Message message) {
                Log.d(TAG, "in geohandler");
                String result = null;
                switch (message.what) {
                    case 1:
                        result = message.getData().getString("address");
                        break;
                    default:
                        result = null;
                }
                Log.d(TAG, "" + result);

                // Update view
                final TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
                results.setText(locInfo);
            }
        }
    }
    /**
     * Reports to the application that this activity is on top; onPause below reports the matching
     * pause.
     */
    @Override
    public void onResume() {
        super.onResume();

        TaxiApplication.handleTopActivityResumed(this);

        Log.d(TAG, "Overview OnResume");
    }

    public final Handler handler = new Handler();

    @Override
    public void onPause() {
        super.onPause();

        TaxiApplication.handleTopActivityPaused(this);

        Log.d(TAG, "Overview OnPause");
    }

    /**
     * Only wires the buttons and the extra bar. The map, overlays and receiver are built in
     * onStart, so they are rebuilt each time the activity becomes visible again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only perform the version check on a fresh start, not after recreation
        doPerformVersionCheck = savedInstanceState == null;
        // The theme must be set before setContentView inflates the layout, or the views would not
        // use it.
        this.setTheme(android.R.style.Theme_Black);
        this.setContentView(R.layout.overview);

        Button button = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
        button.setOnClickListener(this);

        button = (Button) findViewById(R.id.abholort_ok_btn);
        button.setOnClickListener(this);

        button = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
        button.setOnClickListener(this);

        button = (Button) findViewById(R.id.BtnManuellEingabe);
        button.setOnClickListener(this);

        button = (Button) findViewById(R.id.abholort_mehroptionen);
        button.setOnClickListener(this);

        button = (Button) findViewById(R.id.abholort_help);
        button.setOnClickListener(this);

        button = (Button) findViewById(R.id.abholort_impressum);
        button.setOnClickListener(this);

        button = (Button) findViewById(R.id.button1);
        button.setOnClickListener(this);

        buttonbar2 = (LinearLayout) findViewById(R.id.abholort_buttonbar2);
    }

    /**
     * Unregisters the receiver from the same application context that onStart registered it on.
     * Without this, each stop and start would leave one more receiver behind. overlay is set in
     * onStart, so it is non-null here.
     */
    @Override
    public void onStop() {
        super.onStop();
        getApplicationContext().unregisterReceiver(overlay.mRevGeocodeReceiver);
    }

    /**
     * Stops the radar updates that onStart resets and requests.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Overview OnDestroy");

        TaxiApplication myApplication = TaxiApplication.getInstance(this);
        myApplication.stopRadarInfo();
    }

    /**
     * Builds the map state again on every start: new overlay, cleared overlay list, new marker
     * overlay and a fresh receiver registration.
     */
    @Override
    public void onStart() {

        super.onStart();
        Log.d(TAG, "Overview OnStart");

        TaxiApplication myApplication = TaxiApplication.getInstance(this);
        // doPerformVersionCheck is true only on the first start after a fresh onCreate.
        myApplication.handleMainActivityStart(this, doPerformVersionCheck);
        doPerformVersionCheck = false; //reset for refresh, see onCreate

        mOSMap = (MapView) findViewById(R.id.mymap);
        mOSMap.setBuiltInZoomControls(false);
        mOSMap.setMultiTouchControls(true);
        ResourceProxy mResourceProxy= new ResourceProxyImpl(getApplicationContext());
        mOSMap.getController().setZoom(14);

        final Drawable icon = this.getResources().getDrawable(R.drawable.dot);
        overlay = new MyOverlay(icon, mResourceProxy);
        // Clearing first keeps overlays from piling up over repeated starts. MyOverlay goes in
        // before mMyLocationOverlay, which is added later and so comes after it in the list.
        mOSMap.getOverlays().clear();
        mOSMap.getOverlays().add(overlay);

        // On every scroll the single marker moves to the new map center. Returning false from both
        // callbacks leaves the events unconsumed.
        mOSMap.setMapListener(new MapListener(){

            @Override
            public boolean onScroll(ScrollEvent event) {
                Log.d(TAG, "OnScroll");
                IGeoPoint gp = event.getSource().getMapCenter();
                // Dividing the E6 integers by 1E6 gives degrees for the double-based GeoPoint
                // constructor.
                double latitude = gp.getLatitudeE6() / 1E6;
                double longitude = gp.getLongitudeE6() / 1E6;
                final OverlayItem oItem = new OverlayItem("Hannover",
                        "SampleDescription", new GeoPoint(latitude, longitude));
                final Drawable dot = OverviewActivity.this.getResources().getDrawable(R.drawable.dot);

                mMyLocationOverlay.removeAllItems();
                mMyLocationOverlay.addItem(oItem);

                dot.setBounds(0, 0, dot.getIntrinsicWidth(),
                        dot.getIntrinsicHeight());
                oItem.setMarker(dot);

                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {

                return false;
            }
        });

        ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

        // Position map to current location
        final MapController mapControl = mOSMap.getController();


        // A null location leaves the map where it is and the marker list empty.
        final Store.FavouriteLocation tmp = ((TaxiApplication) getApplication()).getCurrentLocation();
        if(tmp != null)
        {
		    currentLocation = tmp;

            // The E6 constructor needs integers: 48.1234567 * 1E6 truncates to 48123456.
            final GeoPoint newPoint = new GeoPoint((int) (currentLocation.latitude * 1E6),
				    (int) (currentLocation.longitude * 1E6));
	   	    mapControl.animateTo(newPoint);

		    OverlayItem oItem = new OverlayItem("Hannover",
                        "SampleDescription", newPoint);

            items.add(oItem);

            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            oItem.setMarker(icon);
        }

        // A single tap on the marker returns true and consumes the event; a long press returns
        // false.
        mMyLocationOverlay =new ItemizedIconOverlay<OverlayItem>(items,
                new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {

                    @Override
                    public boolean onItemSingleTapUp(int index, OverlayItem item) {
                        return true;
                    }

                    @Override
                    public boolean onItemLongPress(int index, OverlayItem item) {
                        return false;
                    }

                    }, mResourceProxy)
                    {
                        // Passes ACTION_MOVE as locate, but this overlay's own update ignores that
                        // flag and only writes locInfo into the text view, so the address text is
                        // refreshed during a drag.
                        @Override
                        public boolean onTouchEvent(final MotionEvent event,final MapView mapView){
                            update(mapView,event.getAction()==MotionEvent.ACTION_MOVE,mapView.getMapCenter());
                        return super.onTouchEvent(event, mapView);
                        }

                        public void update(final MapView mapView, final boolean locate, final IGeoPoint mapCenter)
                        {
                                Log.d(TAG, "overlay:Update");

                                // Update view
                                final TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
                                results.setText(locInfo);
                        }
                    };

        mOSMap.getOverlays().add(mMyLocationOverlay);

        mOSMap.invalidate();

        // The receiver stays registered until onStop unregisters it.
        final IntentFilter intentFilterGPS=new IntentFilter(ACTION_BROADCASTREVGEO);
        // The permission is the app's own signature permission, so other apps cannot send to this receiver.
        getApplicationContext().registerReceiver(overlay.mRevGeocodeReceiver, intentFilterGPS, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);


        doTestForInitialHelp();

        //make sure radar information will be refresh
        myApplication.resetRadarInfo();
        // Requested right after the reset, so the radar information is fetched fresh on each
        // start.
        myApplication.getRadarInfo();
   }


    /**
     * Shows the hint to move the map on the first start.
     */
    private void doTestForInitialHelp()
    {
        // getPreferences keeps its own preferences for this activity. "firstStart" reads as true
        // when absent, and commit saves false before the dialog appears, so the hint is shown only
        // once.
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        boolean firstStart = p.getBoolean("firstStart", true );
        if (firstStart) {
            p.edit().putBoolean("firstStart", false).commit();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.Alert_AdviceToMoveMap_Title).setMessage(R.string.Alert_AdviceToMoveMap_Message).setPositiveButton(R.string.Button_OK, null).show();
        }
    }



    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        // When the application has a location, the map animates to it and a geocode of that exact
        // point is requested; otherwise only a failure toast appears.
        if (viewId == R.id.abholort_aktuelle_pos_btn) {
            final MapView map = (MapView) findViewById(R.id.mymap);
            final MapController mapControl = map.getController();

            final Store.FavouriteLocation tmp = ((TaxiApplication) getApplication()).getCurrentLocation();
            if(tmp != null) {
                currentLocation = tmp;
                final GeoPoint newPoint = new GeoPoint(
                        (int) (currentLocation.latitude * 1E6),
                        (int) (currentLocation.longitude * 1E6));

                mapControl.animateTo(newPoint);

                // newPoint is passed as the center because the map is still animating, so
                // getMapCenter could return a point between the old and new positions.
                overlay.update(map, true, newPoint);

                Toast.makeText(this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();

                final OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", newPoint);
                final Drawable dot = this.getResources().getDrawable(R.drawable.dot);

                // Same one-marker rule as onScroll: the marker overlay is emptied, then gets only
                // the item at the located point.
                mMyLocationOverlay.removeAllItems();
                mMyLocationOverlay.addItem(oItem);

                dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
                oItem.setMarker(dot);
            }
            else
            {
                Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
            }
        } else if (viewId == R.id.abholort_ok_btn) {
            startActivity(new Intent(this, TaxiRufenActivity.class));
        } else if (viewId == R.id.abholort_fav_hinzufuegen_btn) {
            startActivity(new Intent(this, FavoritenActivity.class));
        } else if (viewId == R.id.BtnManuellEingabe) {
            // Blanks the address fields of the shared location before the taxi screen opens,
            // keeping its coordinates, so the address is entered by hand there.
            TaxiApplication.currentLocation.street = "";
            TaxiApplication.currentLocation.streetNumber = "";
            TaxiApplication.currentLocation.city = "";
            startActivity(new Intent(this, TaxiRufenActivity.class));
        } else if (viewId == R.id.abholort_mehroptionen) {
            final Button ArrowButton = (Button) findViewById(R.id.abholort_mehroptionen);

            // INVISIBLE hides the bar but keeps its layout space; the arrow icon switches between
            // more and less to match the flag.
            if (buttonbarflag == 0) {
                buttonbar2.setVisibility(View.VISIBLE);
                buttonbarflag = 1;
                ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_less, 0);
            }
            else {
                buttonbar2.setVisibility(View.INVISIBLE);
                ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
                buttonbarflag = 0;
            }

        } else if (viewId == R.id.abholort_help) {
            startActivity(new Intent(this, HelpActivity.class));
        } else if (viewId == R.id.abholort_impressum) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (viewId == R.id.button1) {
            startActivity(new Intent(this, ProfileActivity.class));
        }
    }

}
