/*
 * Shows a map screen for choosing a pickup point and sends button taps to the other screens.
 * onCreate only wires the buttons, while onStart rebuilds the map, its two overlays and the
 * reverse-geocoding receiver each time the screen becomes visible; onStop unregisters that
 * receiver. When a touch on the map ends, MyOverlay writes the map centre into
 * TaxiApplication.currentLocation and asks the application for an address lookup. The JSON answer
 * comes back as an ACTION_BROADCASTREVGEO broadcast and is parsed into a new location and the
 * two-line text in locInfo, which GeocoderHandler then shows.
 */
package com.elledor.tb35.activities;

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

import com.elledor.tb35.DataManager;
import com.elledor.tb35.R;
import com.elledor.tb35.ResourceProxyImpl;
import com.elledor.tb35.Store;
import com.elledor.tb35.TaxiApplication;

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

public class OverviewActivity extends Activity implements
		View.OnClickListener {

	/**
	 * The receiver registered in onStart listens for this action and reads the reverse-geocoding
	 * JSON from the intent's "jsonstring" extra.
	 */
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";
	private static final String TAG = "Taxi-eng";
	/**
	 * Icon overlay that holds the single centre marker; it is created in onStart, and the scroll
	 * listener and the current-position button empty and refill it.
	 */
	ItemizedIconOverlay<OverlayItem> mMyLocationOverlay;
	public MapView mOSMap;
	private MyOverlay overlay;
	private LinearLayout buttonbar2;
	/**
	 * 0 while the second button bar is hidden and 1 while it is shown; only the more-options
	 * button toggles it.
	 */
	private int buttonbarflag = 0;
	/**
	 * Address text shown in the street view, as "street number", a newline, then "zip city"; the
	 * parse methods write it and MyOverlay.update resets it to empty.
	 */
	private String locInfo;
	public final Handler handler = new Handler();
	private boolean infoCompleteCity;
	private boolean infoComplete;
	private Store.FavouriteLocation currentLocation;
	IntentFilter intentFilterGPS;
	/**
	 * True only for the first onStart after a fresh creation.
	 */
	private boolean doPerformVersionCheck;

	@Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
		Log.d(TAG, "Overview OnResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
		Log.d(TAG, "Overview OnPause");
	}

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// A null bundle means a fresh start rather than a recreation after a configuration change,
		// so a version check is requested only then.
		doPerformVersionCheck = (savedInstanceState == null);

		// Theme setzen
		setTheme(android.R.style.Theme_Black);

		setContentView(R.layout.overview);

		// Aktuelle Position Button
		Button aktuellePositionButton = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
		// Every button uses this activity as its listener, and onClick tells them apart by view
		// id.
		aktuellePositionButton.setOnClickListener(this);

		// onClick Button
		Button okButton = (Button) findViewById(R.id.abholort_ok_btn);
		okButton.setOnClickListener(this);

		// onClick Button
		Button favoritHinzuButton = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
		favoritHinzuButton.setOnClickListener(this);

		// onClick BtnManuellEingabe
		Button btnManuellEingabe = (Button) findViewById(R.id.BtnManuellEingabe);
		btnManuellEingabe.setOnClickListener(this);

		// onClick mehr Optionen
		Button abholort_mehroptionen = (Button) findViewById(R.id.abholort_mehroptionen);
		abholort_mehroptionen.setOnClickListener(this);

		// onClick help
		Button help = (Button) findViewById(R.id.abholort_help);
		help.setOnClickListener(this);

		// onClick about
		Button impressum = (Button) findViewById(R.id.abholort_impressum);
		impressum.setOnClickListener(this);

		// onClick profil
		Button profil = (Button) findViewById(R.id.abholort_profil);
		profil.setOnClickListener(this);

		// onClick Callbutton
		Button callbutton = (Button) findViewById(R.id.button1);
		callbutton.setOnClickListener(this);

		// Buttonleiste2
		buttonbar2 = (LinearLayout) findViewById(R.id.abholort_buttonbar2);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Overview OnDestroy");
		TaxiApplication application = TaxiApplication.getInstance(this);
		// Counterpart of the resetRadarInfo and getRadarInfo calls at the end of onStart.
		application.stopRadarInfo();
	}

	@Override
	public void onStop() {
		super.onStop();
		// A non-null filter marks the receiver as registered. It was registered on the application
		// context, so it is unregistered there, and clearing the filter lets the next onStart
		// register again. overlay is replaced only in onStart, so this is the receiver from the
		// latest start.
		if (intentFilterGPS != null) {
			getApplicationContext().unregisterReceiver(overlay.mRevGeocodeReceiver);
			intentFilterGPS = null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "Overview OnStart");
		TaxiApplication application = TaxiApplication.getInstance(this);
		// The flag is passed once and then cleared, so coming back to this screen from another
		// activity does not repeat the version check.
		application.handleMainActivityStart(this, doPerformVersionCheck);
		doPerformVersionCheck = false;
		
        mOSMap = (MapView) this.findViewById(R.id.mymap);
		mOSMap.setBuiltInZoomControls(false);
		mOSMap.setMultiTouchControls(true);
		ResourceProxy mResourceProxy;
        mResourceProxy = new ResourceProxyImpl(getApplicationContext());
		mOSMap.getController().setZoom(14);
        Drawable icon = getResources().getDrawable(R.drawable.dot);
        overlay = new MyOverlay(icon, mResourceProxy);
        // onStart runs again on each return to the screen, so the old overlays are cleared before
        // new ones are added.
        mOSMap.getOverlays().clear();
        mOSMap.getOverlays().add(overlay); 
		mOSMap.setMapListener(new MapListener(){
			
		// Reads the map centre in microdegrees and divides by 1E6, so 52370816 becomes 52.370816.
		// It then replaces every item of mMyLocationOverlay with one dot at that centre. Returning
		// false leaves the event unconsumed.
		public boolean onScroll(ScrollEvent event) {
		    Log.d(TAG, "OnScroll");
		    IGeoPoint gp = event.getSource().getMapCenter();
		    double latitude =  gp.getLatitudeE6()/1E6;
		    double longitude =  gp.getLongitudeE6()/1E6;
			OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(latitude, longitude));
			Drawable marker = getResources().getDrawable(R.drawable.dot);
			mMyLocationOverlay.removeAllItems();
			mMyLocationOverlay.addItem(oItem);
			// The bounds come from the drawable's intrinsic size, which gives the marker an area
			// to draw in.
			marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
			oItem.setMarker(marker);				
	        return false;
		}
		
		public boolean onZoom(ZoomEvent event) {
	        return false;
		}
		});
		
        ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
        MapController mapControl = mOSMap.getController();
        /* Initialisierung */
    	Store.FavouriteLocation tmp = ((TaxiApplication) getApplication()).getCurrentLocation();
    	if (tmp != null) {
    		currentLocation = tmp;
            // GeoPoint takes integer microdegrees, and the cast truncates toward zero, so
            // 9.7359368 becomes 9735936.
            GeoPoint newPoint =  new GeoPoint((int)(currentLocation.latitude * 1E6), (int)(currentLocation.longitude * 1E6));
            mapControl.animateTo(newPoint);
    		// Passing true starts a reverse-geocoding lookup for this point, so the address text
    		// is refreshed on each start.
    		overlay.update(mOSMap, true, newPoint);
        	OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", newPoint);
            items.add(oItem);
    		icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
    		oItem.setMarker(icon);				
       	}
		// Second overlay: it shows the centre marker and consumes single taps. On every touch its
		// own update copies the current locInfo into the street view, ignoring the move flag and
		// the point.
		mMyLocationOverlay = new ItemizedIconOverlay<OverlayItem>(items,
				new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
					@Override
					public boolean onItemSingleTapUp(int index, OverlayItem item) {				
						return true;
					}

					@Override
					public boolean onItemLongPress(int index, OverlayItem item) {
						return false;
					}
				}, mResourceProxy){

			@Override
			public boolean onTouchEvent(MotionEvent e, MapView mapView){
        		update(mapView, e.getAction() == MotionEvent.ACTION_MOVE, mapView.getMapCenter());
				return super.onTouchEvent(e, mapView);
			}

			public void update(MapView map, boolean addMarker,
					IGeoPoint pt) {
				Log.d(TAG, "overlay:Update");
				TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
				results.setText(locInfo);
			}
		};
		
		mOSMap.getOverlays().add(mMyLocationOverlay);
        mOSMap.invalidate();

        // Registered on the application context to match the unregister in onStop; the null check
        // keeps it to one registration per start.
        if (intentFilterGPS == null) {
        	intentFilterGPS = new IntentFilter(ACTION_BROADCASTREVGEO);
            getApplicationContext().registerReceiver(overlay.mRevGeocodeReceiver,intentFilterGPS);
        }
        
        doTestForInitialHelp();
        
        // Radar info is reset and then requested again on each start, and onDestroy stops it.
        application.resetRadarInfo();
        application.getRadarInfo();
	}

	
	private void doTestForInitialHelp() {
		// Get preferences, open default file
		SharedPreferences p = getPreferences(MODE_PRIVATE);
		// A missing key counts as a first start. The flag is committed before the dialog is shown,
		// so the hint appears only once, even if the screen is left without pressing OK.
		if(p.getBoolean("firstStart", true)) {
			// Mark first run as done
			p.edit().putBoolean("firstStart", false).commit();
			// Advice to move map
			AlertDialog.Builder dialog = new AlertDialog.Builder(this)
			  .setTitle(R.string.Alert_AdviceToMoveMap_Title)
			  .setMessage(R.string.Alert_AdviceToMoveMap_Message)
			  .setPositiveButton(R.string.Button_OK, null);				
			dialog.show();
		}		
	}

	@Override
	public void onClick(View v) {

		// Recentres the map on the location the application reports, restarts the address lookup
		// and puts the single marker there. If no location is known, only a failure toast is
		// shown.
		if (v.getId() == R.id.abholort_aktuelle_pos_btn) {
	        MapView map = (MapView) this.findViewById(R.id.mymap);
			MapController mapControl = map.getController();
	    	Store.FavouriteLocation tmp = ((TaxiApplication) getApplication()).getCurrentLocation();
	    	if (tmp != null) {
	    		currentLocation = tmp;
	            GeoPoint newPoint =  new GeoPoint((int)(currentLocation.latitude * 1E6), (int)(currentLocation.longitude * 1E6));
	           mapControl.animateTo(newPoint);
	    		overlay.update(map, true, newPoint);
	    		Toast.makeText(this,
						R.string.TOAST_LocatingSuccess,
						Toast.LENGTH_SHORT).show();
	        	OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", newPoint);
	    		Drawable marker = getResources().getDrawable(R.drawable.dot);
	    		mMyLocationOverlay.removeAllItems();
	    		mMyLocationOverlay.addItem(oItem);
	    		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
	    		oItem.setMarker(marker);				
	     	} else {
	     		Toast.makeText(this,
						R.string.TOAST_LocatingFails,
						Toast.LENGTH_SHORT).show();
	     	}

		} else if (v.getId() == R.id.abholort_ok_btn) {
			startActivity(new Intent(this,
					TaxiRufenActivity.class));
		} else if (v.getId() == R.id.abholort_fav_hinzufuegen_btn) {
			startActivity(new Intent(this, FavoritenActivity.class));
		} else if (v.getId() == R.id.BtnManuellEingabe) {
			// Keeps the coordinates of the shared location but blanks its address parts before
			// opening TaxiRufenActivity.
			TaxiApplication.currentLocation.street = "";
			TaxiApplication.currentLocation.streetNumber = "";
			TaxiApplication.currentLocation.city = "";
			startActivity(new Intent(this, TaxiRufenActivity.class));
		} else if (v.getId() == R.id.abholort_mehroptionen) {
			Button ArrowButton = (Button) findViewById(R.id.abholort_mehroptionen);
			// INVISIBLE hides the bar but keeps its layout space, and the arrow icon is swapped to
			// match the state.
			if (buttonbarflag == 0) {
				buttonbar2.setVisibility(LinearLayout.VISIBLE);
				buttonbarflag = 1;
				ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_less, 0);
			} else {
				buttonbar2.setVisibility(LinearLayout.INVISIBLE);
				ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
				buttonbarflag = 0;
			}
		} else if (v.getId() == R.id.abholort_help) {
			startActivity(new Intent(this, HelpActivity.class));
		} else if (v.getId() == R.id.abholort_impressum) {
			startActivity(new Intent(this, AboutActivity.class));
		} else if (v.getId() == R.id.button1) {
			// ACTION_CALL dials DataManager.strPhone directly. If no app handles the intent, the
			// failure is only logged and the screen stays open.
			try
			{
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + DataManager.strPhone));
				startActivity(callIntent);
			}
			catch (ActivityNotFoundException activityException) 
			{
				Log.d(TAG, "Call failed");
			}
			 
		} else if (v.getId() == R.id.abholort_profil) {
			Log.d(TAG, "Profile");
			startActivity(new Intent(this, ProfileActivity.class));
		}

		
	}

		/**
		 * Map overlay that turns the end of a touch into a reverse-geocoding request and parses
		 * the broadcast answer into the shared location and locInfo; it never snaps to its items.
		 */
		private class MyOverlay extends ItemizedOverlay<OverlayItem> {

		private static final String TAG = "Taxi-eng";
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		/**
		 * Created on the main thread together with this overlay in onStart, so its messages run on
		 * the UI thread and can change views.
		 */
		private GeocoderHandler geohandler = new GeocoderHandler();

		/**
		 * Only logs the address taken from the message; the view is filled from locInfo, which the
		 * parse methods set before they send the message.
		 */
		private class GeocoderHandler extends Handler {
		    @Override
		    public void handleMessage(Message message) {
		    	String result;
		    	Log.d(TAG, "in geohandler");
		        switch (message.what) {
		        case 1:
		            Bundle bundle = message.getData();
		            result = bundle.getString("address");
		            break;
		        default:
		            result = null;
		        }
		    	Log.d(TAG, ""+result);
				TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
				results.setText(locInfo);
		       			        
		    }
		}
		
		/**
		 * Picks the parser from DataManager.strGeoservice: "yahoo" selects the Yahoo layout and
		 * any other value the OSM layout. The intent extras must hold "jsonstring".
		 */
		public BroadcastReceiver mRevGeocodeReceiver = new BroadcastReceiver() 
	    { 
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "in mRevGeocodeReceiver");
				Bundle bundle = intent.getExtras();
				String buf = bundle.getString("jsonstring");
				if(DataManager.strGeoservice.equals("yahoo")){
					parseYahooResponse(buf);
				} else {
					parseOSMResponse(buf);
				}
			} 
	    }; 
	    
	    private Drawable mDrawable;

	    public MyOverlay(Drawable pDefaultMarker, ResourceProxy pResourceProxy) {
			super(pDefaultMarker, pResourceProxy);
			this.mDrawable = pDefaultMarker;
		}

		@Override
		public boolean onTouchEvent(MotionEvent e, MapView mapView){
			Log.d(TAG, "onTouchEvent");
			// Only ACTION_UP starts a lookup, so a drag does not send one request per move event;
			// any other action just clears the address text.
			update(mapView, e.getAction() == MotionEvent.ACTION_UP);
			return super.onTouchEvent(e, mapView);
		}
		
	    public void update(MapView mapView, boolean addMarker) {
	    	Log.d(TAG, "update");
	        update(mapView, addMarker, mapView.getMapCenter());
	    }

	    /**
	     * Returns "" when the key is absent or cannot be converted, so a missing field such as
	     * house_number still leaves the rest of the address usable.
	     */
	    public String getJSONString(JSONObject job, String key) {
	    	String result;
	        try {
	        	result = job.getString(key);
	        } catch (JSONException e) {
	        	result = new String("");
	        	e.printStackTrace();
	        }
	        return result;
	    }
	    
	    /**
	     * Reads the "address" object and the top-level lat and lon of an OSM-style reply. For
	     * example, road "Main St", house_number "5", postcode "12345" and city "Town" give locInfo
	     * "Main St 5\n12345 Town". A reply without "address" throws JSONException, which is
	     * caught, and then nothing changes.
	     */
	    public void parseOSMResponse(String response) {
	    	Log.d(TAG,"parseOSMResponse");
	    	Log.d(TAG,response);
	    	Log.d(TAG, ""+response.length());
	        JSONObject jobb;
	        String resultstring;
			try {
				jobb = new JSONObject(response);
		        JSONObject address = jobb.getJSONObject("address");
		        String street = getJSONString(address, "road");
		        String house = getJSONString(address, "house_number");
		        String city = getJSONString(address, "city");
		        String zip = getJSONString(address, "postcode");
		        String latitude = getJSONString(jobb, "lat");
		        String longitude = getJSONString(jobb, "lon");
				
				Log.d(TAG,"Kontrolle");
				Log.d(TAG,"Street/House "+street+" "+house);
				Log.d(TAG,"Zip/City"+zip+" "+city);

				Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
				newLocation.latitude = Double.parseDouble(latitude);
				newLocation.longitude = Double.parseDouble(longitude);
				newLocation.street = street;
				newLocation.streetNumber = house;
				newLocation.city = city;				
				
				// Replaces the shared location object instead of editing it, so earlier references
				// keep their old values.
				TaxiApplication.currentLocation = newLocation;
		        locInfo = newLocation.street+" "+newLocation.streetNumber;
		        locInfo= locInfo+"\n"+zip+" "+city;
				resultstring = locInfo;
				Log.d(TAG, "Resultstring: ");
				Log.d(TAG, resultstring);
				
		        // GeocoderHandler sets the text through the message queue after onReceive returns.
		        // resultstring is built by concatenation, so what is 1 on this path.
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
	     * Works like parseOSMResponse but reads the first entry of ResultSet.Results, with the
	     * keys street, house, city, postal, latitude and longitude. An empty Results array throws
	     * JSONException at getJSONObject(0), which is caught.
	     */
	    public void parseYahooResponse(String response) {
	    	Log.d(TAG,"parseYahooResponse");
	    	Log.d(TAG,response);
	    	Log.d(TAG, ""+response.length());
	        JSONObject jobb;
	        String resultstring;
			try {
				jobb = new JSONObject(response);
		        JSONObject resultset = jobb.getJSONObject("ResultSet");
		        JSONArray results = resultset.getJSONArray("Results");
		        JSONObject result = results.getJSONObject(0);
				String street = getJSONString(result, "street");
				String house = getJSONString(result, "house");
				String city = getJSONString(result, "city");
				String zip = getJSONString(result, "postal");
				String latitude = getJSONString(result, "latitude");
				String longitude = getJSONString(result, "longitude");
				
				Log.d(TAG,"Kontrolle");
				Log.d(TAG,"Street/House "+street+" "+house);
				Log.d(TAG,"Zip/City"+zip+" "+city);

				Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
				newLocation.latitude = Double.parseDouble(latitude);
				newLocation.longitude = Double.parseDouble(longitude);
				newLocation.street = street;
				newLocation.streetNumber = house;
				newLocation.city = city;				
				
				TaxiApplication.currentLocation = newLocation;
		        locInfo = newLocation.street+" "+newLocation.streetNumber;
		        locInfo= locInfo+"\n"+zip+" "+city;
				resultstring = locInfo;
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
			}
	    }
	    	    
	    /**
	     * Takes longitude before latitude but passes latitude first to the application's request
	     * methods. The answer arrives later as a broadcast, not as a return value.
	     */
	    public void getAddressFromLocation(final double longitude, final double latitude, final Context context, final Handler handler) {		 
       	 Log.d(TAG, "getAddressFromLocation");
	 	 	TaxiApplication application = TaxiApplication.getInstance(context);
	        if(DataManager.strGeoservice.equals("yahoo")){
	        	application.doRequestYahooReverseGeocoding(latitude, longitude);
	        } else {
	        	application.doRequestOSMReverseGeocoding(latitude, longitude);
	        }
	     }
	    
	    // Show the updated coordinates for the location.
	    
		public void update(MapView mapView, boolean addMarker,
				IGeoPoint pt) {
			Log.d(TAG, "overlay:Update");
			// The old address and the activity's location are cleared first, so the street view
			// stays empty until the next lookup answer arrives; when addMarker is false, that is
			// all this method does.
			OverviewActivity.this.locInfo = "";
			OverviewActivity.this.currentLocation = null;
			Log.d(TAG, "Update");
			if (addMarker) {
				double latitude = pt.getLatitudeE6()/1E6;
				double longitude = pt.getLongitudeE6()/1E6;
				Log.d(TAG, ""+latitude);
				Log.d(TAG, ""+longitude);
				// Writes into the shared location object, which must already exist, before the
				// lookup replaces it with the parsed one.
				TaxiApplication.currentLocation.latitude = latitude;
				TaxiApplication.currentLocation.longitude = longitude;
				getAddressFromLocation(longitude, latitude, getApplicationContext(), new GeocoderHandler());
            	OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(52370816, 9735936));
				mOverlays.add(oItem);
				mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
				oItem.setMarker(mDrawable);				
			}
			TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
			results.setText(locInfo);
		}
	    
		@Override
		public int size() {
			// ItemizedOverlay reads its item count from size(); here that is the number of items
			// that update has added to mOverlays.
			return mOverlays.size();
		}

		@Override
		public boolean onSnapToItem(int arg0, int arg1, Point arg2, MapView arg3) {
			// Returning false means a tap never snaps the map to an item.
			return false;
		}

		@Override
		protected OverlayItem createItem(int arg0) {
			return null;
		}
	}

}
