/*
 * Shows a map for picking a taxi pickup point, turns the map centre into a street address, and
 * offers buttons that lead to the booking, favourites, help, about, profile and phone-call
 * screens. Each onStart rebuilds two overlays. MyOverlay asks the application for a
 * reverse-geocoding lookup of the centre when a touch ends, and mMyLocationOverlay draws the
 * location dot and refreshes the address text. Lookup results arrive as ACTION_BROADCASTREVGEO
 * broadcasts carrying a "jsonstring" extra. The receiver parses them as Yahoo or OSM JSON, stores
 * the result in the static TaxiApplication.currentLocation and in locInfo, then sends a message to
 * a main-thread handler that writes locInfo into the address TextView.
 */
package com.elledor.tb45.activities;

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

import com.elledor.tb45.DataManager;
import com.elledor.tb45.R;
import com.elledor.tb45.ResourceProxyImpl;
import com.elledor.tb45.Store;
import com.elledor.tb45.TaxiApplication;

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
	private static final String TAG = "Taxi-eng";
	
	/**
	 * Tracks the extra button bar: 0 means hidden and 1 means shown. onClick flips it together
	 * with the bar's visibility and the arrow icon.
	 */
	private int     		buttonbarflag = 0;
	private Store.FavouriteLocation 	currentLocation;	
	private boolean         infoComplete;
	private boolean         infoCompleteCity;
	/**
	 * Two-line address text shown under the map. MyOverlay.update sets it to "" when a lookup
	 * starts, and the parse methods fill it when a response arrives.
	 */
	private String			locInfo;
	private LinearLayout    buttonbar2;
	/**
	 * Intent action the reverse-geocoding receiver is registered for. Broadcasts with the lookup
	 * JSON must use exactly this string.
	 */
	public final static String  ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";
	ItemizedIconOverlay<OverlayItem> mMyLocationOverlay;
	IntentFilter 			intentFilterGPS;
	
	
	private MyOverlay overlay;
	public  MapView   mOSMap;
	
	/**
	 * True only when the activity was created without saved state. onStart passes it on once and
	 * then clears it.
	 */
	private boolean doPerformVersionCheck;
	
    public final Handler handler = new Handler();

	/**
	 * Tells the application that this activity is now in front; onPause reports the matching
	 * pause.
	 */
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
		Log.d(TAG, "Overview OnResume");
	}

	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
		Log.d(TAG, "Overview OnPause");
	}
	
	/******************************************
	* OnCreate 
	******************************************/	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity, for example after rotation, has saved state and so skips the
        // version check that a fresh launch asks for.
        doPerformVersionCheck = (savedInstanceState == null);
		setTheme(android.R.style.Theme_Black);
        setContentView(R.layout.overview);
		
		// Button Listener hinzufügen
        Button positionButton= (Button) findViewById(R.id.abholort_aktuelle_pos_btn);             
        positionButton.setOnClickListener(this); 

        Button okButton= (Button) findViewById(R.id.abholort_ok_btn);             
        okButton.setOnClickListener(this); 
           
        Button favButton= (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);             
        favButton.setOnClickListener(this); 

	    Button manButton= (Button) findViewById(R.id.BtnManuellEingabe);             
	    manButton.setOnClickListener(this); 
		
	    Button moreButton= (Button) findViewById(R.id.abholort_mehroptionen);             
	    moreButton.setOnClickListener(this); 

	    Button helpButton= (Button) findViewById(R.id.abholort_help);             
	    helpButton.setOnClickListener(this); 

	    Button aboutButton= (Button) findViewById(R.id.abholort_impressum);             
	    aboutButton.setOnClickListener(this); 

	    Button profilButton= (Button) findViewById(R.id.abholort_profil);             
	    profilButton.setOnClickListener(this); 

		Button phoneButton= (Button) findViewById(R.id.button1);             
	    phoneButton.setOnClickListener(this); 

		buttonbar2 = (LinearLayout) findViewById(R.id.abholort_buttonbar2);
    }


	/**
	 * Stops the radar updates that onStart starts with resetRadarInfo and getRadarInfo.
	 */
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Overview OnDestroy");
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.stopRadarInfo();
	}


	/******************************************
	* OnStart 
	******************************************/	
	@Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "Overview OnStart");
        TaxiApplication myApplication = TaxiApplication.getInstance(this);
        myApplication.handleMainActivityStart(this, doPerformVersionCheck);
        // Cleared so that later onStart calls, such as returning from another screen, do not
        // repeat the version check.
        doPerformVersionCheck = false;
        
        mOSMap = (MapView) findViewById(R.id.mymap);
		mOSMap.setBuiltInZoomControls(false);
		mOSMap.setMultiTouchControls(true);

		ResourceProxy mResourceProxy = new ResourceProxyImpl(getApplicationContext());

		MapController mapControl = mOSMap.getController();
		// Fixed starting zoom level, applied again on every onStart.
		mapControl.setZoom(14);
		Drawable icon = getResources().getDrawable(R.drawable.dot);
		overlay = new MyOverlay(icon, mResourceProxy);
        // onStart runs each time the activity becomes visible. Clearing the overlays first keeps
        // them from piling up on the map.
        mOSMap.getOverlays().clear();
		mOSMap.getOverlays().add(overlay);

		// On every scroll the dot is moved to the new map centre by replacing the single item in
		// mMyLocationOverlay. Both callbacks return false, so they never consume the event.
		mOSMap.setMapListener(new MapListener(){
			public boolean onScroll(ScrollEvent evt){
				Log.d(TAG, "OnScroll");
				IGeoPoint gp = evt.getSource().getMapCenter();
				// E6 coordinates are integer micro-degrees. For example, 48137000 / 1e6 gives
				// 48.137 degrees.
				double latitude = gp.getLatitudeE6()/1e6;
				double longitude = gp.getLongitudeE6()/1e6;
				OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(latitude, longitude));
				Drawable dot = getResources().getDrawable(R.drawable.dot);
				//Neues Overlay erzeugen
				mMyLocationOverlay.removeAllItems();
				mMyLocationOverlay.addItem(oItem);
				dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
				oItem.setMarker(dot);
				return false;
			}
			public boolean onZoom(ZoomEvent evt){
				return false;
			}
		});

		ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

		mapControl = mOSMap.getController();
		Store.FavouriteLocation tmp = ((TaxiApplication) getApplication())
				.getCurrentLocation();
		if (tmp != null) {
			currentLocation = tmp;
			// Converting degrees back to E6 truncates. For example, 10.1234567 * 1e6 = 10123456.7,
			// which the cast turns into 10123456.
			GeoPoint newPoint = new GeoPoint(
					(int) (currentLocation.latitude * 1e6),
					(int) (currentLocation.longitude * 1e6));
			mapControl.animateTo(newPoint);
			// Passing true starts a reverse-geocoding lookup for the stored location, so the
			// address text gets filled without any touch.
			overlay.update(mOSMap, true, newPoint);
			OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription",
				newPoint);
			items.add(oItem);
			icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon
				.getIntrinsicHeight());
			oItem.setMarker(icon);
		}

		// Overlay holding at most the one dot item. Single taps on an item are consumed by
		// returning true, and long presses are passed on.
		mMyLocationOverlay = new ItemizedIconOverlay<OverlayItem>
			(
				items, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
					@Override
					public boolean onItemSingleTapUp(int index, OverlayItem item) {
						return true;
					}
					@Override
					public boolean onItemLongPress(int index, OverlayItem item) {
						return false;
					}
				}, mResourceProxy) {

			// Every touch on this overlay re-shows the latest locInfo. The computed flag and the
			// map centre are passed along, but this update only uses locInfo.
			public boolean onTouchEvent(MotionEvent event, MapView mapView) {
				boolean b  = event.getAction() == MotionEvent.ACTION_MOVE;								
				update(mapView, b, mapView.getMapCenter());
				return super.onTouchEvent(event, mapView);
			}

			public void update(MapView map, boolean b, IGeoPoint iGeoPoint) {
				Log.d(TAG,"overlay:Update");
				TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
				results.setText(locInfo);
			}

		};
		mOSMap.getOverlays().add(mMyLocationOverlay);
		mOSMap.invalidate();

		// The null check keeps the receiver from being registered again on later onStart calls of
		// the same instance. It is registered on the application context, not on the activity.
		if (intentFilterGPS == null) {
			intentFilterGPS = new IntentFilter(ACTION_BROADCASTREVGEO);
			getApplicationContext().registerReceiver(overlay.mRevGeocodeReceiver,
					intentFilterGPS);
		}
		                
		doTestForInitialHelp();
		
		// Radar info is reset and then requested on every start; onDestroy stops it.
		myApplication.resetRadarInfo();
		myApplication.getRadarInfo();
    }
    
    
    /**
     * Shows the "move the map" hint only while this activity's private preference "firstStart" is
     * missing or true. The flag is written false before the dialog shows, so the dialog appears
     * once even if it is dismissed early.
     */
    private void doTestForInitialHelp() {
    	SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
    	
    	if (p.getBoolean("firstStart", true)) {
    		p.edit().putBoolean("firstStart", false).commit();
    		new AlertDialog.Builder(this)
    		.setTitle(R.string.Alert_AdviceToMoveMap_Title)
    		.setMessage(R.string.Alert_AdviceToMoveMap_Message)
    		.setPositiveButton(R.string.Button_OK, null)
    		.show();
    	}
    }


	/******************************************
    * Button Listener
    ******************************************/	
	public void onClick(View v) {
		
		int       id = v.getId();

		/* Button - Aktuelle Position ermitteln */
		if (id == R.id.abholort_aktuelle_pos_btn) {
			MapView map = (MapView) findViewById(R.id.mymap);
			MapController mapControl = map.getController();
			// A null stored location means no position is known yet, so only the failure toast is
			// shown.
			Store.FavouriteLocation tmp = ((TaxiApplication) getApplication()).getCurrentLocation();
			if (tmp != null) {
				currentLocation = tmp;
				GeoPoint newPoint = new GeoPoint((int)(currentLocation.latitude * 1e6), (int)(currentLocation.longitude * 1e6));
				mapControl.animateTo(newPoint);
				overlay.update(map, true, newPoint);
				Toast.makeText(this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();
				OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", newPoint);
				Drawable dot = getResources().getDrawable(R.drawable.dot);
				//Neues Overlay erzeugen
				mMyLocationOverlay.removeAllItems();
				mMyLocationOverlay.addItem(oItem);
				dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
				oItem.setMarker(dot);
				
						
			} else {
				Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
			}
		}

		/* Button - OK */
		else if (id == R.id.abholort_ok_btn) {                      
			Intent myIntent = new Intent(this, TaxiRufenActivity.class);	//Weiterleitung an Taxiruf
			startActivity(myIntent);			
		} 

		/* Button - Favoriten hinzufügen */	    
		else if (id == R.id.abholort_fav_hinzufuegen_btn) {                      
			Intent myIntent = new Intent(this, FavoritenActivity.class);
			startActivity(myIntent);			
		} 

		/* Button - Manuelle Eingabe */
		else if (id == R.id.BtnManuellEingabe) {
			// Manual entry clears the address parts of the shared location so the booking screen
			// starts empty. Latitude and longitude are kept.
			TaxiApplication.currentLocation.street = "";
			TaxiApplication.currentLocation.streetNumber = "";
			TaxiApplication.currentLocation.city = "";
			Intent myIntent = new Intent(this, TaxiRufenActivity.class);	//Weiterleitung an Taxiruf
			startActivity(myIntent);			
		} 

		/* aufklappen weitere Optionen */		
		else if (id == R.id.abholort_mehroptionen) {                      
			Button ArrowButton= (Button) findViewById(R.id.abholort_mehroptionen);
			if (buttonbarflag == 0) { 	
				buttonbar2.setVisibility(View.VISIBLE);
				buttonbarflag = 1;
			    ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_less, 0);				
			}
			else { 	
				// INVISIBLE hides the bar but keeps its space in the layout.
				buttonbar2.setVisibility(View.INVISIBLE);
				ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);				
				buttonbarflag = 0;
			}
		} 

		/* Button - Help */
		else if (id == R.id.abholort_help) {                      
			Intent myIntent = new Intent(this, HelpActivity.class);		
			startActivity(myIntent);			
		} 

		/* Button - Impressum */		
		else if (id == R.id.abholort_impressum) {                      
			Intent myIntent = new Intent(this, AboutActivity.class);		
			startActivity(myIntent);			
		} 

		/* Button - Anrufen */		
		else if (id == R.id.button1) {                      
		    // ACTION_CALL dials the configured number directly. If no app handles "tel:" URIs, the
		    // ActivityNotFoundException is only logged.
		    try {
		    	Intent callIntent = new Intent(Intent.ACTION_CALL);
			    callIntent.setData(Uri.parse("tel:" + DataManager.strPhone));
			    startActivity(callIntent);
			} catch (ActivityNotFoundException e) {
				Log.d(TAG, "Call failed");
			}
		} 

		/* Button - Profil */		
		else if (id == R.id.abholort_profil) {                      
			Log.d(TAG, "Profile");			
			Intent myIntent = new Intent(this, ProfileActivity.class);		
			startActivity(myIntent);			
		} 
		
	}
	
	
	/**
	 * Overlay that starts the reverse-geocoding lookups and parses their replies. Its item count
	 * comes from mOverlays, and its items are not drawn through createItem.
	 */
	private class MyOverlay extends ItemizedOverlay<OverlayItem> {
		private static final String TAG = "Taxi-eng";
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		private GeocoderHandler geohandler = new GeocoderHandler(); 
		private Drawable mDrawable;
		
		public BroadcastReceiver mRevGeocodeReceiver = new BroadcastReceiver() {
			@Override		
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "in mRevGeocodeReceiver");
				// The extra "jsonstring" holds the raw service reply. DataManager.strGeoservice
				// picks the parser: "yahoo" uses the Yahoo format and any other value uses the OSM
				// format.
				String response = intent.getExtras().getString("jsonstring");
				if (DataManager.strGeoservice.equals("yahoo"))
					parseYahooResponse(response);					
				else
					parseOSMResponse(response);					
			}
		};


		public MyOverlay(Drawable pDefaultMarker, ResourceProxy pResourceProxy) {
			super(pDefaultMarker, pResourceProxy);
			mDrawable = pDefaultMarker;
		}

		@Override
	    public boolean onTouchEvent(MotionEvent event, MapView mapView) 
	    {
			Log.d(TAG, "onTouchEvent");
			// The flag is true only on ACTION_UP, so a lookup starts once when the finger lifts,
			// not for every move event.
			boolean b  = event.getAction() == MotionEvent.ACTION_UP;								
	        update(mapView, b);
	        return super.onTouchEvent(event, mapView);
	    }
	 
		public void update(MapView map, boolean b)
		{
			Log.d(TAG, "update");
			update(map, b, map.getMapCenter());
		}

		/* Extrahiere JSON String */
		public String getJSONString(JSONObject job, String searchstring) {
			String rStr;
			try {
				rStr = job.getString(searchstring);
			} catch (JSONException e) {
				e.printStackTrace();
				rStr = new String("");
			}
		  return rStr;
		}
		
		@SuppressWarnings("static-access")
		public void parseOSMResponse(String response) {
			Log.d(TAG, "parseOSMResponse");
			Log.d(TAG, response);
			Log.d(TAG, "" + response.length());
			try {
				final JSONObject jobb = new JSONObject(response);
				final JSONObject jobb2 = jobb.getJSONObject("address");
				
				final String street = getJSONString(jobb2,"road");
				final String house = getJSONString(jobb2,"house_number");
				final String city = getJSONString(jobb2,"city");
				final String zip = getJSONString(jobb2,"postcode");

				final String lati = getJSONString(jobb,"lat");
				final String longi = getJSONString(jobb,"lon");
				
				Log.d(TAG, "Kontrolle");
				Log.d(TAG, "Street/House " + street + " " + house);
				Log.d(TAG, "Zip/City" + zip + " " + city);
				// This local shadows the activity's currentLocation field. The new object replaces
				// the shared TaxiApplication.currentLocation as a whole.
				Store.FavouriteLocation currentLocation = new Store.FavouriteLocation();
				
				currentLocation.latitude = Double.parseDouble(lati);
				currentLocation.longitude = Double.parseDouble(longi);
				currentLocation.street = street;
				currentLocation.streetNumber = house;
				currentLocation.city = city;
				
				TaxiApplication.currentLocation = currentLocation;
				
				// Builds two lines. For example, road "Ring", house "7", postcode "10000" and city
				// "Town" give "Ring 7\n10000 Town".
				locInfo = currentLocation.street + " " + currentLocation.streetNumber;
				locInfo = locInfo + "\n" + zip + " " + city;
				
			
				String resultstring = locInfo;
				Log.d(TAG, "Resultstring: ");
				Log.d(TAG, resultstring);
				// geohandler was created on the main thread together with this overlay in onStart.
				// Sending the message there lets the TextView be updated on the UI thread.
				Message msg = Message.obtain();
				msg.setTarget(geohandler);			
				if (resultstring != null){
					msg.what = 1;
					Bundle bundle = new Bundle();
					bundle.putString("address", resultstring);
					msg.setData(bundle);	
				} else msg.what = 0;
				msg.sendToTarget();

			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		@SuppressWarnings("static-access")
		public void parseYahooResponse(String response) {
			Log.d(TAG, "parseYahooResponse");
			Log.d(TAG, response);
			Log.d(TAG, "" + response.length());
			try {
				final JSONObject jobb = new JSONObject(response);
				final JSONObject jobb2 = jobb.getJSONObject("ResultSet");
				final JSONArray results = jobb2.getJSONArray("Results");
				final JSONObject jobb3 = results.getJSONObject(0);
				
				final String street = getJSONString(jobb3,"street");
				final String house = getJSONString(jobb3,"house");
				final String city = getJSONString(jobb3,"city");
				final String zip = getJSONString(jobb3,"postal");

				final String lati = getJSONString(jobb3,"latitude");
				final String longi = getJSONString(jobb3,"longitude");
				
				Log.d(TAG, "Kontrolle");
				Log.d(TAG, "Street/House " + street + " " + house);
				Log.d(TAG, "Zip/City" + zip + " " + city);
				Store.FavouriteLocation currentLocation = new Store.FavouriteLocation();
				
				currentLocation.latitude = Double.parseDouble(lati);
				currentLocation.longitude = Double.parseDouble(longi);
				currentLocation.street = street;
				currentLocation.streetNumber = house;
				currentLocation.city = city;
				
				TaxiApplication.currentLocation = currentLocation;
				
				locInfo = currentLocation.street + " " + currentLocation.streetNumber;
				locInfo = locInfo + "\n" + zip + " " + city;
				
			
				String resultstring = locInfo;
				Log.d(TAG, "Resultstring: ");
				Log.d(TAG, resultstring);
				Message msg = Message.obtain();
				msg.setTarget(geohandler);			
				if (resultstring != null){
					msg.what = 1;
					Bundle bundle = new Bundle();
					bundle.putString("address", resultstring);
					msg.setData(bundle);	
				} else msg.what = 0;
				msg.sendToTarget();

			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		/* Hole Adresse aus den koordinaten */
		public void getAddressFromLocation(final double longitude, final double latitude,
				final Context context, final Handler handler) {
			Log.d(TAG, "getAddressFromLocation");
			
			TaxiApplication myApplication = TaxiApplication.getInstance(context);
	
			/****************
			 * Reverse-Geocoding-Abfrage beim eingestellten Dienst anstoßen
			 ***************/
			if (DataManager.strGeoservice.equals("yahoo"))
				myApplication.doRequestYahooReverseGeocoding(latitude,longitude);
			else
				myApplication.doRequestOSMReverseGeocoding(latitude,longitude);
			
		}//getAddressFromLocation	

		
		/**
		 * Blanks the address text first, so an old address is never shown for a new position. Only
		 * when the flag is true does it store the centre, request a lookup and append an item to
		 * mOverlays. The text stays empty until the response handler fills it.
		 */
		public void update(MapView map, boolean b, IGeoPoint iGeoPoint)
		{
			Log.d(TAG, "overlay:Update");
			locInfo = "";
			currentLocation = null;
			
			Log.d(TAG, "Update");
			if (b)
			{
			    double latitude = iGeoPoint.getLatitudeE6() / 1e6;
			    double longitude = iGeoPoint.getLongitudeE6() / 1e6;
			    Log.d(TAG, "" + latitude);
			    Log.d(TAG, "" + longitude);
			    
			    // Requires TaxiApplication.currentLocation to be non-null already. Only its
			    // coordinates are written in place; the address fields stay until a parsed
			    // response replaces the whole object.
			    TaxiApplication.currentLocation.latitude = latitude;
			    TaxiApplication.currentLocation.longitude = longitude;

			    getAddressFromLocation(longitude, latitude,
			    		OverviewActivity.this.getApplicationContext(), new GeocoderHandler());
			    OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(52370816, 9735936));
				Drawable dot = mDrawable;
				mOverlays.add(oItem);
				dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
				oItem.setMarker(dot);
			}

			TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
			results.setText(locInfo);
		}

	    /**
	     * Handles messages from the parse methods: what 1 carries the address in the "address"
	     * bundle entry, and any other value yields null. The TextView is set from locInfo, which
	     * the parse method assigned just before sending.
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
	        	TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
	        	results.setText(locInfo);

	        }
	    }

		@Override
		protected OverlayItem createItem(int index) {
		    return null;
		}

		/**
		 * The count follows mOverlays, which gains one item each time update starts a lookup.
		 */
		@Override
		public int size() {
			return mOverlays.size();
		}
		
		/**
		 * Returning false means taps never snap to an item of this overlay.
		 */
		@Override
	    public boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView)
	    {
	        return false;
	    }

	}	
	
}
