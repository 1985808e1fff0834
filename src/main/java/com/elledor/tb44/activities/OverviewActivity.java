/*
 * Lets the user choose a pickup point by moving a map, turns the map centre into a street address,
 * and links to the other screens of the app. When a touch on the map ends, MyOverlay.update stores
 * the centre in TaxiApplication.currentLocation and asks TaxiApplication for reverse geocoding.
 * The reply comes back as a broadcast, which the receiver registered in onStart hands to the Yahoo
 * or OSM parser. The parser replaces TaxiApplication.currentLocation, builds locInfo and posts a
 * message to GeocoderHandler, which shows locInfo in the street TextView. The activity and its
 * overlay share the fields locInfo and currentLocation.
 */
package com.elledor.tb44.activities;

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
import android.os.Build;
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

import com.elledor.tb44.DataManager;
import com.elledor.tb44.R;
import com.elledor.tb44.ResourceProxyImpl;
import com.elledor.tb44.Store;
import com.elledor.tb44.TaxiApplication;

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
	 * Action of the reverse-geocoding reply broadcast; the receiver reads the JSON reply from its
	 * "jsonstring" extra.
	 */
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";
	private static final String TAG = "Taxi-eng";
			
	private LinearLayout buttonbar2;
	/**
	 * Tracks touches on the map and owns the reverse-geocoding receiver and parsers; it is rebuilt
	 * on each onStart.
	 */
	private MyOverlay overlay;
	/**
	 * Set on the first onStart only, so later onStart calls do not register the receiver again.
	 */
	IntentFilter intentFilterGPS;
	/**
	 * Kept so onDestroy can unregister the same receiver from the application context it was
	 * registered on.
	 */
	private BroadcastReceiver revGeoReceiver;

	public MapView mOSMap;
	/**
	 * Holds the single marker for the current position; the scroll listener and the locate button
	 * replace its item.
	 */
	ItemizedIconOverlay<OverlayItem> mMyLocationOverlay;
	/**
	 * Address text in the form "street number\nzip city", written by the parsers and emptied by
	 * each overlay update before a new request.
	 */
	private String locInfo;
	/**
	 * Last location taken from the application; MyOverlay.update sets it back to null.
	 */
	private Store.FavouriteLocation currentLocation;
	
	/**
	 * 0 while the second button bar is hidden, 1 while it is shown.
	 */
	private int buttonbarflag = 0;
	
	/**
	 * True only when the activity is created without saved state, so a recreated activity skips
	 * the check.
	 */
	private boolean doPerformVersionCheck;

	public final Handler handler = new Handler();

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
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		doPerformVersionCheck = savedInstanceState == null;

		// Runs before setContentView, so the inflated views use this theme.
		setTheme(android.R.style.Theme_Black);
		
	    setContentView(R.layout.overview);

	    Button btn;
		btn = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.abholort_ok_btn);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.BtnManuellEingabe);
		btn.setOnClickListener(this);
	    btn = (Button) findViewById(R.id.abholort_mehroptionen);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.abholort_help);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.abholort_impressum);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.abholort_profil);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.button1);
		btn.setOnClickListener(this);
		
		// Shown and hidden by the more-options button, together with buttonbarflag.
		buttonbar2 = (LinearLayout)findViewById(R.id.abholort_buttonbar2);



	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG, "Overview OnDestroy");
		TaxiApplication ta = TaxiApplication.getInstance(OverviewActivity.this);
    	
		// Ends the radar updates that onStart starts with resetRadarInfo and getRadarInfo.
		ta.stopRadarInfo();
		// Null when onStart never got as far as registering, so unregistering is skipped.
		if (revGeoReceiver != null)
			getApplicationContext().unregisterReceiver(revGeoReceiver);
    }
  
	@Override
	public void onStart()
	{
		super.onStart();

		Log.d(TAG, "Overview OnStart");

		TaxiApplication ta = TaxiApplication.getInstance(OverviewActivity.this);

		// The flag is cleared right after being passed, so later onStart calls pass false.
		ta.handleMainActivityStart(this, this.doPerformVersionCheck);
		this.doPerformVersionCheck = false;
	        
		
		 // The map is set up again on each start, and clearing its overlays first keeps repeated
		 // starts from stacking overlays.
		 mOSMap = (MapView)findViewById(R.id.mymap);
		
	        mOSMap.setBuiltInZoomControls(false); //false as default anyway
	        
	        mOSMap.setMultiTouchControls(true);
	        
	        ResourceProxy mResourceProxy = new ResourceProxyImpl(getApplicationContext());
	        

	        mOSMap.getController().setZoom(14);
	        Drawable icon = getResources().getDrawable(R.drawable.dot);
	        
	        overlay = new MyOverlay(icon, mResourceProxy);
           
            mOSMap.getOverlays().clear();
            
            mOSMap.getOverlays().add(overlay);
			


	        // After each scroll the marker moves to the new map centre.
	        mOSMap.setMapListener(new MapListener(){
			 
			@Override
			public boolean onScroll(ScrollEvent event) {
			Log.d("Taxi-eng", "OnScroll");
			IGeoPoint gp = event.getSource().getMapCenter();
			
			// Converts microdegrees to degrees; for example 48137000 becomes 48.137.
			double lat = (double)gp.getLatitudeE6() / 1000000 ;
			double lon = (double)gp.getLongitudeE6() / 1000000 ;
			OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(lat, lon));

			
         	        Drawable dot = getResources().getDrawable(R.drawable.dot);
		        // mMyLocationOverlay is created further down in this method, before any user
		        // scroll can reach this listener.
		        mMyLocationOverlay.removeAllItems();
			mMyLocationOverlay.addItem(oItem);
						                 	
                 	// A drawable needs bounds before it is drawn; without them the marker has no
                 	// size.
                 	dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
			oItem.setMarker(dot);

			// Returning false leaves the event unconsumed.
			return false;
			}

			@Override
			public boolean onZoom(ZoomEvent event) {
			return false;
			}

	        });

            ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
	    
			  MapController mapControl = mOSMap.getController();
 
			    // If the application has no location yet, the item list stays empty and the map
			    // does not move.
			    Store.FavouriteLocation tmp = ((TaxiApplication) getApplication()).getCurrentLocation();

			    if (tmp != null) {
			    	currentLocation = tmp;
			
			    // Degrees become integer microdegrees; for example 52.5 becomes 52500000, and any
			    // further decimals are truncated.
			    GeoPoint newPoint = new GeoPoint((int)(currentLocation.latitude  * 1000000), (int)(currentLocation.longitude * 1000000));
			    mapControl.animateTo(newPoint);
			    // Passing true makes the overlay request the address of this point.
			    overlay.update(mOSMap, true, newPoint);
			    
		        OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", newPoint);
		        items.add(oItem);

		        
		        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		        oItem.setMarker(icon);

			    }
			    
			    
		        // The position overlay starts with either no items or the one item built above.
		        mMyLocationOverlay = new ItemizedIconOverlay<OverlayItem>(items,
		                new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
		                    @Override
		                    public boolean onItemSingleTapUp(final int index, final OverlayItem item) {

		                        // Returning true consumes single taps on the marker.
		                        return true; // We 'handled' this event.
		                    }

		                    @Override
		                    public boolean onItemLongPress(final int index, final OverlayItem item) {
		                        return false;
		                    }
		                }, mResourceProxy){
		        	 @Override
		        	    public boolean onTouchEvent(MotionEvent e, MapView mapView) {

		        	       // Runs on every touch event and only copies the current locInfo into
		        	       // the street TextView.
		        	       this.update(mapView,  e.getAction() == MotionEvent.ACTION_MOVE, mapView.getMapCenter());

		        	       return super.onTouchEvent(e, mapView); 
		        	    }
		        	 	public void update(MapView map, boolean b, IGeoPoint iGeoPoint) {
		        	 		Log.d(TAG,"overlay:Update");
                    	    
                    	    TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
                    	    results.setText(locInfo);
                    	}

		        };
		        
	    	    mOSMap.getOverlays().add(mMyLocationOverlay);

        		
            mOSMap.invalidate();
			
			// intentFilterGPS is null only on the first start, so the receiver is registered once
			// for the life of the activity.
			if (intentFilterGPS == null)
			{		    
				intentFilterGPS = new IntentFilter(ACTION_BROADCASTREVGEO);
				revGeoReceiver = overlay.mRevGeocodeReceiver;
				// From API 33 a runtime receiver can be marked not exported, so only this app's
				// own broadcasts reach it. Below API 33 the app's own signature permission does that.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
					getApplicationContext().registerReceiver(overlay.mRevGeocodeReceiver, intentFilterGPS, Context.RECEIVER_NOT_EXPORTED);
				else
					getApplicationContext().registerReceiver(overlay.mRevGeocodeReceiver, intentFilterGPS, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null); 
			}
			
			// The first-start hint is shown before the radar request is made.
			doTestForInitialHelp();
			
			ta.resetRadarInfo();
			ta.getRadarInfo();
	}
	/**
	 *  PRIVATE
	 */
	
    private void doTestForInitialHelp()
    {
        // These preferences belong to this activity alone.
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        
        if (p.getBoolean("firstStart", true))
        {
            // The flag is saved before the dialog opens, so the hint appears at most once even if
            // the dialog is never confirmed.
            p.edit().putBoolean("firstStart", false).commit();
            new AlertDialog.Builder(this)
        	    .setTitle( R.string.Alert_AdviceToMoveMap_Title )
				.setMessage( R.string.Alert_AdviceToMoveMap_Message)
				.setPositiveButton( R.string.Button_OK, null)
				.show();
        }
    }
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Centres the map on the application's current location, asks for its address and moves
		// the marker there.
		if (id == R.id.abholort_aktuelle_pos_btn) {
			MapView map = (MapView)findViewById(R.id.mymap);
			MapController mapControl = map.getController();
			
			Store.FavouriteLocation tmp = ((TaxiApplication) getApplication()).getCurrentLocation();

			if (tmp != null) {
				currentLocation = tmp;
			
			    GeoPoint newPoint = new GeoPoint((int)(currentLocation.latitude  * 1000000), (int)(currentLocation.longitude * 1000000));
			    mapControl.animateTo(newPoint);
			    overlay.update(map, true, newPoint);
			    Toast.makeText(this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();
			    
		        OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", newPoint);
         	        Drawable dot = getResources().getDrawable(R.drawable.dot);
		        mMyLocationOverlay.removeAllItems();
			mMyLocationOverlay.addItem(oItem);
						                 	
                 	dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
			oItem.setMarker(dot);
		        
			} else {
				Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
			}
		} else if (id == R.id.abholort_ok_btn) {
			
			startActivity(new Intent(this, TaxiRufenActivity.class));

		} else if (id == R.id.abholort_fav_hinzufuegen_btn) {
			startActivity(new Intent(this, FavoritenActivity.class));

		} else if (id == R.id.BtnManuellEingabe) {
			// Clears the shared address before the order screen opens, so the user types it in by
			// hand.
			TaxiApplication.currentLocation.street = "";
			TaxiApplication.currentLocation.streetNumber = "";
			TaxiApplication.currentLocation.city = "";
			startActivity(new Intent(this, TaxiRufenActivity.class));
		} else if (id == R.id.abholort_mehroptionen) {
			Button ArrowButton = (Button)findViewById(R.id.abholort_mehroptionen);
			
			// Toggles the second button bar and swaps the arrow icon to match.
			if(	buttonbarflag == 0 ){
				buttonbar2.setVisibility(View.VISIBLE);
				buttonbarflag = 1;
				ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.icon_less,0);
			}
			else
			{	
				buttonbar2.setVisibility(View.INVISIBLE);
				ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.icon_more,0);
				buttonbarflag = 0;
			}
		} else if (id == R.id.abholort_help) {
			startActivity(new Intent(this, HelpActivity.class));
		} else if (id == R.id.abholort_impressum) {
			startActivity(new Intent(this, AboutActivity.class));
		} else if (id == R.id.button1) {
            try
            {
                // ACTION_CALL places the call directly, which on Android needs the CALL_PHONE
                // permission.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:"+ DataManager.strPhone));
                startActivity(callIntent);		
                // Calls the 'phone-number'.
            }
            catch (ActivityNotFoundException activityException)
            {
              // Reached when no app can handle the call intent; only a log line is written.
              Log.d(TAG,"Call failed");
            }
            
		} else if (id == R.id.abholort_profil) {
			Log.d(TAG,"Profile");

			startActivity(new Intent(this, ProfileActivity.class));
		}
	}
	/**
	 * Detects when a touch on the map ends, requests the address of the map centre, and turns the
	 * JSON reply into the shown address.
	 */
	private class MyOverlay extends ItemizedOverlay<OverlayItem> {

		/**
		 * size() reports how many items this list holds.
		 */
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		private static final String TAG = "Taxi-eng";
		 private GeocoderHandler geohandler = new GeocoderHandler(); 
		private Drawable mDrawable;
		
		public MyOverlay(Drawable pDefaultMarker, ResourceProxy pResourceProxy) {
			super(pDefaultMarker,pResourceProxy);
			mDrawable=pDefaultMarker;
		}

		public boolean onTouchEvent(MotionEvent e, MapView mapView) {

			Log.d(TAG,"onTouchEvent");
		       // Only ACTION_UP passes true, so an address is requested once per gesture; other
		       // events only empty the address text.
		       this.update(mapView,  e.getAction() == MotionEvent.ACTION_UP);     
		       return super.onTouchEvent(e, mapView); 
		}
		public void update(MapView map, boolean b) {

			Log.d(TAG,"update");
			this.update(map,  b, map.getMapCenter());
		}
		
		/**
		 * Returns "" when the key is missing or cannot be read, so callers never get null from it.
		 */
		public String getJSONString(JSONObject job, String key)
		{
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
		 * Expects an object with an "address" object (road, house_number, city, postcode) and
		 * top-level lat and lon. A missing "address" object lands in the catch and leaves every
		 * value unchanged. The lat and lon values must be numeric strings, because a missing one
		 * becomes "" and Double.parseDouble throws NumberFormatException.
		 */
		public void parseOSMResponse(String response)
		{
			Log.d(TAG,"parseOSMResponse");
			Log.d(TAG,response);
			Log.d(TAG,""+response.length());
			
			try {
 
				JSONObject jobb = new JSONObject(response);
				JSONObject address;
				String city;
				String zip;
				String latitude;
				String longitude;
				String street;
 				String house; 
 				String result; 
				
				
				
					
					address = jobb.getJSONObject("address");

					street = getJSONString(address,"road");
                	house = getJSONString(address,"house_number");
                	city = getJSONString(address, "city");
                	zip = getJSONString(address, "postcode");
                	latitude = getJSONString(jobb,"lat");
					longitude = getJSONString(jobb, "lon");
					

					
					Log.d(TAG,"Kontrolle");
					Log.d(TAG,"Street/House "+street+" " + house);
	                Log.d(TAG, "Zip/City" + zip + " "+city);

					
		            Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
		            newLocation.latitude = Double.parseDouble(latitude);
		            newLocation.longitude = Double.parseDouble(longitude);
		            newLocation.street = street;
	                newLocation.streetNumber = house;
	                newLocation.city = city;
		            // Replaces the shared location with a new object, so the coordinates update()
		            // wrote earlier are overwritten by the reply's coordinates.
		            TaxiApplication.currentLocation = newLocation;

	                // For example, road "Main St", house "5", postcode "12345" and city "Town"
	                // give "Main St 5\n12345 Town".
	                locInfo = newLocation.street + " " + newLocation.streetNumber;
					locInfo += "\n" + zip + " " + city;
					
					
					result = locInfo; 
					
					Log.d(TAG,"Resultstring: "); 
					Log.d(TAG,result); 

					// GeocoderHandler is created with MyOverlay in onStart, so its messages run on
					// the main thread, where views may be changed.
					Message msg = Message.obtain();
					msg.setTarget(geohandler);
					
					if (result != null) {
                        // A what value of 1 tells the handler that the bundle holds the address
                        // under "address".
                        msg.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putString("address", result);
                        msg.setData(bundle);
	                } else
                        msg.what = 0;
					    
					msg.sendToTarget();
					
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		/**
		 * Expects ResultSet.Results with at least one entry and reads only the first. An empty
		 * array makes getJSONObject(0) throw JSONException, which the catch absorbs without
		 * changing anything.
		 */
		public void parseYahooResponse(String response)
		{
			Log.d(TAG,"parseYahooResponse");
			Log.d(TAG,response);
			Log.d(TAG,""+response.length());
			
			try {
				JSONObject jobb = new JSONObject(response);
				JSONObject resultset;
				JSONArray results;
				JSONObject result;
				String city;
				String zip;
				String latitude;
				String longitude;
				String street;
 				String house; 
 				String resultstring; 
				
					resultset     = jobb.getJSONObject("ResultSet");
					results       = resultset.getJSONArray("Results");
					result        = results.getJSONObject(0);
					
					street = getJSONString(result,"street");
                			house = getJSONString(result,"house");
	                		city = getJSONString(result, "city");
			                zip = getJSONString(result, "postal");
				        latitude = getJSONString(result,"latitude");
					longitude = getJSONString(result, "longitude");
					
					Log.d(TAG,"Kontrolle");
					Log.d(TAG,"Street/House "+street+" " + house);
	                                Log.d(TAG, "Zip/City" + zip + " "+city);

					
		                        Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
		                        newLocation.latitude = Double.parseDouble(latitude);
		                        newLocation.longitude = Double.parseDouble(longitude);
		                        newLocation.street = street;
                                	newLocation.streetNumber = house;
		                        newLocation.city = city;
                                   	TaxiApplication.currentLocation = newLocation;
                                   	locInfo = newLocation.street + " " + newLocation.streetNumber;
					locInfo += "\n" + zip + " " + city;
					
					
					resultstring = locInfo; 
					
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
		 * Logs the address carried by the message and then shows locInfo, which the parser set
		 * before sending.
		 */
		private class GeocoderHandler extends Handler {
            @Override
            public void handleMessage(Message message) {
            	Log.d(TAG,"in geohandler");
                String result;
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
		 * Chooses the parser from DataManager.strGeoservice: "yahoo" selects the Yahoo format and
		 * any other value the OSM format.
		 */
		public BroadcastReceiver mRevGeocodeReceiver = new BroadcastReceiver()
		    {
		            @Override
		            public void onReceive(Context context, Intent intent)
		            {
				Log.d(TAG,"in mRevGeocodeReceiver");
				    
				// The broadcast must carry extras, because getExtras() is dereferenced without a
				// check.
				String response = intent.getExtras().getString("jsonstring");
				if (DataManager.strGeoservice.equals("yahoo"))
				    parseYahooResponse(response);
				else
				    parseOSMResponse(response);
		            }
		    };
		/**
		 * Takes longitude before latitude but passes them to TaxiApplication with latitude first;
		 * the address reply arrives later as an ACTION_BROADCASTREVGEO broadcast.
		 */
		public void getAddressFromLocation(double startPointLong,double startPointLat,Context context, Handler handler) {
			Log.d(TAG,"getAddressFromLocation");
				TaxiApplication ta = TaxiApplication.getInstance(context);
				
				if (DataManager.strGeoservice.equals("yahoo"))
					ta.doRequestYahooReverseGeocoding(startPointLat, startPointLong);
				else
				    	ta.doRequestOSMReverseGeocoding(startPointLat, startPointLong);
			
         }
				
		
		/**
		 * Empties the address and the activity's location first, so the text stays blank until a
		 * reply arrives. With b true it writes the point into TaxiApplication.currentLocation,
		 * which must already exist, and requests its address. With b false it only empties the
		 * text.
		 */
		public void update(MapView map, boolean b, IGeoPoint iGeoPoint) {
			Log.d(TAG,"overlay:Update");

			locInfo ="";
			currentLocation = null;
			Log.d(TAG,"Update");
                  	if (b) {
		   
		        // Microdegrees to degrees, the same conversion as in the scroll listener.
		        double lat = (double)iGeoPoint.getLatitudeE6() / 1000000 ;
			double lon = (double)iGeoPoint.getLongitudeE6() / 1000000 ;
			Log.d(TAG,""+lat);
			Log.d(TAG,""+lon);
			TaxiApplication.currentLocation.latitude=lat;
			TaxiApplication.currentLocation.longitude=lon;
			
			
	            getAddressFromLocation(lon,lat,getApplicationContext(),new GeocoderHandler());
                	
                	OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(52370816, 9735936));
                	mOverlays.add(oItem);
                 	                 	
                 	// Sets bounds on the shared default marker so it can be drawn.
                 	mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
                	oItem.setMarker(mDrawable);
                 	}
                	// Right after a request this shows the empty locInfo, and the reply fills it
                	// in later.
                	TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
           	    	results.setText(locInfo);
		}



		@Override
		protected OverlayItem createItem(int index) {
			return null;
		}
		@Override
		public int size() {
			return mOverlays.size();
		}
		/**
		 * Returning false disables snapping to items.
		 */
		public boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView) {
			return false;
		}
	} 

}
