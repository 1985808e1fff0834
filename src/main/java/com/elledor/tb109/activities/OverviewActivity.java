/*
 * Shows a map on which the user picks a pickup point, and lets the user start the other screens or
 * place a phone call. Touching or panning the map through MyOverlay asks TaxiApplication for
 * reverse geocoding of the map center. The answer comes back as a broadcast to MyOverlay's
 * receiver, which parses it into a new Store.FavouriteLocation in TaxiApplication.currentLocation
 * and an address text in locInfo. A message to GeocoderHandler then writes locInfo into the
 * address TextView. onStart builds mOSMap, overlay and mMyLocationOverlay, and onClick relies on
 * them being set.
 */
package com.elledor.tb109.activities;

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

import com.elledor.tb109.DataManager;
import com.elledor.tb109.R;
import com.elledor.tb109.Store;
import com.elledor.tb109.TaxiApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapView;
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
 * Main dialog, displaying maps with OpenStreetMap
 */
public class OverviewActivity extends Activity implements View.OnClickListener {
	/**
	 * Assigned in onStart, not onCreate, and rebuilt with fresh overlays on each start.
	 */
	public MapView mOSMap;
	/**
	 * Address text shown under the map. MyOverlay.update clears it, and the parse methods fill it
	 * as "street number" plus a newline and "zip city".
	 */
	private String locInfo;
	/**
	 * Copied from the application when a location is known, and set back to null by each
	 * MyOverlay.update call.
	 */
	private Store.FavouriteLocation currentLocation;
	private LinearLayout buttonbar2;
	/**
	 * 0 means the second button bar is hidden and 1 means it is shown. Only the more-options
	 * button toggles it.
	 */
	private int buttonbarflag=0;
	private boolean infoComplete;
	private boolean infoCompleteCity;
	private MyOverlay overlay;
	/**
	 * True only when the activity was created without saved state. onStart passes it once to
	 * handleMainActivityStart and then clears it, so later restarts skip the check.
	 */
	private boolean doPerformVersionCheck;
	
	/**
	 * Being non-null marks the receiver as registered. It is never reset, so this instance
	 * registers at most once.
	 */
	IntentFilter intentFilterGPS;
	/**
	 * Registered on the application context, so it outlives the activity unless onDestroy
	 * unregisters it.
	 */
	private BroadcastReceiver revGeoReceiver;
	private static final String TAG = "Taxi-eng";
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Paired with handleTopActivityPaused in onPause, so the application sees each resume and
	    // pause of this screen.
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
        
        // A null bundle means a fresh start rather than a recreation, for example after a
        // rotation.
        doPerformVersionCheck = (savedInstanceState == null);
        
        // The theme must be set before setContentView so the inflated layout uses it.
        setTheme(android.R.style.Theme_Black);
        setContentView(R.layout.overview);
        
		// All nine buttons share this activity as listener, and onClick tells them apart by view
		// id.
		Button imgbtn = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
		imgbtn.setOnClickListener(this);
		imgbtn = (Button) findViewById(R.id.abholort_ok_btn);
		imgbtn.setOnClickListener(this);
		imgbtn = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
		imgbtn.setOnClickListener(this);
		imgbtn = (Button) findViewById(R.id.BtnManuellEingabe);
		imgbtn.setOnClickListener(this);
		imgbtn = (Button) findViewById(R.id.abholort_mehroptionen);
		imgbtn.setOnClickListener(this);
		imgbtn = (Button) findViewById(R.id.abholort_help);
		imgbtn.setOnClickListener(this);
		imgbtn = (Button) findViewById(R.id.abholort_impressum);
		imgbtn.setOnClickListener(this);
		imgbtn = (Button) findViewById(R.id.abholort_profil);
		imgbtn.setOnClickListener(this);
		imgbtn = (Button) findViewById(R.id.button1);
		imgbtn.setOnClickListener(this);
		
		buttonbar2 = (LinearLayout) findViewById(R.id.abholort_buttonbar2);
    }
    
    @Override 
	public void onDestroy() { 
    	super.onDestroy();
    	Log.d(TAG, "Overview OnDestroy");
    	// Unregistering a receiver that is not registered throws IllegalArgumentException, so only
    	// a receiver that onStart registered is removed, and the field is cleared.
    	if (revGeoReceiver != null) {
    		getApplicationContext().unregisterReceiver(revGeoReceiver);
    		revGeoReceiver = null;
    	}
    	TaxiApplication myApplication = TaxiApplication.getInstance(this);
    	// Stops the radar info that onStart resets and requests.
    	myApplication.stopRadarInfo();
	} 

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "Overview OnStart");
        
        TaxiApplication myApplication = TaxiApplication.getInstance(this);
 	    // Runs on every start, but the version-check flag is true at most once per creation
 	    // because it is cleared right after.
 	    myApplication.handleMainActivityStart(this, doPerformVersionCheck);
 	    doPerformVersionCheck = false;
        
	     mOSMap = (MapView) findViewById(R.id.mymap);
		 mOSMap.setBuiltInZoomControls(false);
		 mOSMap.setMultiTouchControls(true);
		 ResourceProxy mResourceProxy = new DefaultResourceProxyImpl(getApplicationContext());
		 mOSMap.getController().setZoom(14);
		 
		 Drawable icon = this.getResources().getDrawable(R.drawable.dot);
				
		overlay = this.new MyOverlay(icon, mResourceProxy);
		// Clearing first means each onStart ends with exactly two overlays, MyOverlay and then
		// mMyLocationOverlay, instead of stacking copies on restarts.
		mOSMap.getOverlays().clear();
		mOSMap.getOverlays().add(overlay);
		// Each scroll moves the single marker to the new map center. Zoom events are ignored.
		mOSMap.setMapListener(new MapListener() {
			
			@Override
			public boolean onZoom(ZoomEvent arg0) {
				return false;
			}
			
			@Override
			public boolean onScroll(ScrollEvent arg0) {
				Log.d(TAG, "OnScroll");
				IGeoPoint gp= arg0.getSource().getMapCenter();
				// Converts E6 integer degrees to degrees, for example 48137000 / 1000000 = 48.137.
				double latitude = (double)gp.getLatitudeE6()/1000000;
				double longitude = (double)gp.getLongitudeE6()/1000000;
				
				OverlayItem oItem = new OverlayItem("Hannover",
						"SampleDescription", new GeoPoint(latitude, longitude));
				
				Drawable dot = getResources().getDrawable(R.drawable.dot);	
			    
				// mMyLocationOverlay is assigned further down in this method, before any scroll
				// event can be delivered on the UI thread.
				mMyLocationOverlay.removeAllItems();
			    mMyLocationOverlay.addItem(oItem);
			    // The drawable needs bounds, or the marker has no size.
			    dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
			    oItem.setMarker(dot);
				return false;
			}
		});
		
	    ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
	    
	    OverlayItem anItem;
		MapController mapControl = mOSMap.getController();

		// Updating current location
		Store.FavouriteLocation tmp = ((TaxiApplication) this
				.getApplication()).getCurrentLocation();
		// getCurrentLocation may return null when no position is known yet. The map then stays at
		// the default center with no marker.
		if (tmp != null) {
			this.currentLocation = tmp;
			// Degrees to E6 integers, for example 52.5 * 1E6 = 52500000. The cast truncates any
			// remaining fraction.
			GeoPoint newPoint = new GeoPoint((int) (currentLocation.latitude * 1E6),
					((int) (currentLocation.longitude * 1E6)));
			mapControl.animateTo(newPoint);
			// Passing true makes the overlay store these coordinates and request the address for
			// them.
			overlay.update(mOSMap, true, newPoint);
			
		    anItem = new OverlayItem("Hannover", "SampleDescription", newPoint);
		    items.add(anItem);
		    icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		    anItem.setMarker(icon);
		}

	    // Created anew on each start, holding the location marker if one was added above.
	    mMyLocationOverlay = new ItemizedIconOverlay<OverlayItem>(items,
			new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
		    @Override
		    public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
		    	// Returning true consumes the tap, so no other overlay handles it.
		    	return true; // We 'handled' this event.
		    }

		    @Override
		    public boolean onItemLongPress(final int index, final OverlayItem item) {
		        return false;
		    }
		}, mResourceProxy) {
			
			@Override
		    public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {
		    	// This local update ignores both the flag and the point. It only shows the current
		    	// locInfo again.
		    	this.update(mapView, event.getAction() == MotionEvent.ACTION_MOVE, mapView.getMapCenter());
		    	return super.onTouchEvent(event, mapView);
		    }
			
			public void update(MapView map, boolean b, IGeoPoint iGeoPoint) {
			    Log.d(TAG, "overlay:Update");
			    TextView results =(TextView)findViewById(R.id.abholort_strasse_text);
			    results.setText(locInfo);
		    }

		};
		
		// Added after MyOverlay, so it is drawn above it.
		mOSMap.getOverlays().add(mMyLocationOverlay);
		mOSMap.invalidate();

		// Register the reverse geocoding receiver only once
		if(this.intentFilterGPS == null){
			intentFilterGPS = new IntentFilter(ACTION_BROADCASTREVGEO);
			revGeoReceiver = overlay.mRevGeocodeReceiver;
			getApplicationContext().registerReceiver(revGeoReceiver, intentFilterGPS);
		}
			
		// Test for first start and display Advice-To-Move-Map-Dialog
		this.doTestForInitialHelp();
		
		// Reset and request radar info
		myApplication.resetRadarInfo();
 	    myApplication.getRadarInfo();
    }
    
	private void doTestForInitialHelp() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs.getBoolean("firstStart", true)) {
			// The flag is written before the dialog is shown, so the advice appears only once per
			// install, however the dialog is closed.
			prefs.edit().putBoolean("firstStart", false).commit();
			
			new AlertDialog.Builder(this)
				.setTitle(R.string.Alert_AdviceToMoveMap_Title)
				.setMessage(R.string.Alert_AdviceToMoveMap_Message)
				.setPositiveButton(R.string.Button_OK, null).show();
		}
	}

    
    
    /**
     * The receiver registered in onStart gets only broadcasts carrying this action.
     */
    public static final String ACTION_BROADCASTREVGEO =	"com.elledor.taxibutton.intent.action.BROADCASTREVGEO";

	@Override
    public void onClick(View source) {
    	switch (source.getId()) {
    		case R.id.abholort_aktuelle_pos_btn:
    		
    			// Same view as mOSMap, found again by id.
    			MapView map = (MapView) findViewById(R.id.mymap);
	    		MapController mapControl = map.getController();
	    		
	    		// Getting and updating current location
	    		Store.FavouriteLocation tmp = ((TaxiApplication)this.getApplication()).getCurrentLocation();

	    		// Without a known location, only the failure toast is shown and the map stays
	    		// where it is.
	    		if(tmp != null) {	
		    		currentLocation = tmp;		    		
		    		GeoPoint newPoint = new GeoPoint((int)(currentLocation.latitude*1E6),(int)(currentLocation.longitude*1E6));
		    		mapControl.animateTo(newPoint);
		    		// Requests reverse geocoding for the stored position and clears the shown
		    		// address until the reply arrives.
		    		overlay.update(map, true, newPoint);
		    		
		    		Toast.makeText(this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();
		    		
		    		OverlayItem oItem = new OverlayItem("Hannover",
							"SampleDescription", newPoint);
					
					Drawable dot = getResources().getDrawable(R.drawable.dot);	
				    
					// Replaces any previous marker, so at most one marker is shown.
					this.mMyLocationOverlay.removeAllItems();
				    this.mMyLocationOverlay.addItem(oItem);
				    dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
				    oItem.setMarker(dot);
	    		} else {
	    			Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
	    		}
    		
        		break;
 			case R.id.abholort_ok_btn:
 				startActivity(new Intent(this, TaxiRufenActivity.class));
 				break;
 			case R.id.abholort_fav_hinzufuegen_btn:
 				startActivity(new Intent(this, FavoritenActivity.class));
 				break;
 			case R.id.BtnManuellEingabe:
 				// Clears only the shared address fields and keeps the coordinates, then opens the
 				// same screen as the OK button.
 				TaxiApplication.currentLocation.street = "";
 				TaxiApplication.currentLocation.streetNumber = "";
 				TaxiApplication.currentLocation.city = "";
 				startActivity(new Intent(this, TaxiRufenActivity.class));
 				break;
 			case R.id.abholort_mehroptionen: 
 				Button ArrowButton = (Button) findViewById(R.id.abholort_mehroptionen);
 				if (buttonbarflag==0){
 					// INVISIBLE hides the bar but keeps its space in the layout, so the map does
 					// not resize.
 					buttonbar2.setVisibility(View.VISIBLE);
 					buttonbarflag=1;
 					ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_less, 0);
 				}
 				else
 				{
 					buttonbar2.setVisibility(View.INVISIBLE);
 					ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
 					buttonbarflag=0;
 				}
 				break;
 			case R.id.abholort_help:
 				startActivity(new Intent(this, HelpActivity.class));
 				break;
 			case R.id.abholort_impressum:
 				startActivity(new Intent(this, AboutActivity.class));
 				break;
 			case R.id.button1:
 				try {
 					// ACTION_CALL dials at once, without the dialer confirmation step, and needs
 					// the CALL_PHONE permission. If no activity can handle the intent, the call is
 					// only logged.
 					Intent callIntent = new Intent(Intent.ACTION_CALL);
 					callIntent.setData(Uri.parse("tel:" + DataManager.strPhone));
 					startActivity(callIntent);
 				} catch (ActivityNotFoundException e) {
 					Log.d("Taxi-eng", "Call failed");
 				}
 				break;
 			case R.id.abholort_profil: {
 				Log.d("Taxi-eng", "Profile");
 				startActivity(new Intent(this, ProfileActivity.class));
 				break;
 			}
 			
    	}
    }

    
    public final Handler handler = new Handler();
    
    /**
     * Reports no items of its own. It serves as the touch hook that starts geocoding, and as the
     * home of the broadcast receiver, the parsers and the UI-thread handler.
     */
    private class MyOverlay extends ItemizedOverlay<OverlayItem> {
    	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		private Drawable mDrawable;
		private static final String TAG = "Taxi-eng";
		/**
		 * Built when MyOverlay is constructed in onStart on the main thread, so its messages run
		 * on the UI thread, where views may be changed.
		 */
		private GeocoderHandler geohandler= new GeocoderHandler();
	    
	    /**
	     * Uses the current map center as the point to geocode.
	     */
	    public void update(MapView mapView, boolean b) {
	    	Log.d(TAG, "update");
	    	this.update(mapView, b, mapView.getMapCenter());
	    }
	

		private class GeocoderHandler extends Handler {
		    @Override
		    public void handleMessage(Message message) {
		        String result;
		        Log.d(TAG, "in geohandler");
		        // what 1 carries the address in the "address" extra, and any other value gives
		        // null. The result is only logged, and the view shows locInfo, which the parser
		        // set before sending.
		        switch (message.what) {
		            case 1:
		                Bundle bundle = message.getData();
		                result = bundle.getString("address");
		                break;
		            default:
		                result = null;
		        }
		        Log.d(TAG, "" + result);
		        
				TextView results =(TextView)findViewById(R.id.abholort_strasse_text);
				results.setText(locInfo);
				
		    }
		}
		
		/**
		 * With no scheduler handler given at registration, onReceive runs on the main thread. The
		 * reply JSON comes in the "jsonstring" extra, and DataManager.strGeoservice selects the
		 * parser.
		 */
		public BroadcastReceiver mRevGeocodeReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	Log.d(TAG, "in mRevGeocodeReceiver");
		    	Bundle b = intent.getExtras();
		    	String response = b.getString("jsonstring");
		    	
		    	if(DataManager.strGeoservice.equals("yahoo")){
		    		parseYahooResponse(response);
		    	} else {
		    		parseOSMResponse(response);
		    	}
		    }
		};	
		
		public MyOverlay(Drawable pDefaultMarker, ResourceProxy pResourceProxy) {
			super(pDefaultMarker, pResourceProxy);
			mDrawable = pDefaultMarker;
		}

		@Override
	    public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {
			Log.d(TAG, "onTouchEvent");
	    	// Every touch blanks the address, but only lifting the finger (ACTION_UP) requests a
	    	// new one for the map center.
	    	this.update(mapView, event.getAction() == MotionEvent.ACTION_UP);
	    	return super.onTouchEvent(event, mapView);
	    }
		/**
		 * Returns an empty string instead of throwing when the key is missing, so one absent field
		 * does not abort the whole parse.
		 */
		public String getJSONString(JSONObject job, String s){
			String res;
			try {
				res = job.getString(s);
			} catch (JSONException e1) {
				e1.printStackTrace();
				res = new String("");
			}
			return res;
			
		}
		
		/**
		 * Expects an "address" object with road, house_number, city and postcode, plus top-level
		 * "lat" and "lon". If "address" is missing, the JSONException is caught and neither
		 * currentLocation nor locInfo changes.
		 */
		public void parseOSMResponse(String response) {
			Log.d(TAG, "parseOSMResponse");
			Log.d(TAG, response);
			Log.d(TAG, ""+response.length());
			String street, house, zip, city;
			String latitude, longitude;
		    try {
		    	JSONObject jobb = new JSONObject(response);
		    	JSONObject address = jobb.getJSONObject("address");
		    	street = getJSONString(address,"road");
		    	house = getJSONString(address,"house_number");
		    	city = getJSONString(address,"city");
		    	zip = getJSONString(address,"postcode");
		    	latitude = getJSONString(jobb,"lat");
		    	longitude = getJSONString(jobb,"lon");
				Log.d(TAG, "Kontrolle");

				
				Log.d(TAG, "Street/House " + street + " " + house);
				Log.d(TAG, "Zip/City" + zip + " " + city);
				
				Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
		    	newLocation.latitude = Double.parseDouble(latitude);
		    	newLocation.longitude = Double.parseDouble(longitude);
		    	newLocation.street = street;
		    	newLocation.streetNumber = house;
		    	newLocation.city = city;

		    	// Replaces the shared object rather than editing it, so code still holding the old
		    	// instance keeps the old data.
		    	TaxiApplication.currentLocation = newLocation;

		    	// For example, road "Main St", house "5", postcode "12345" and city "Town" give
		    	// "Main St 5\n12345 Town". Missing fields become empty strings.
		    	locInfo = newLocation.street+" "+newLocation.streetNumber;
		    	locInfo=locInfo + "\n"+zip+" "+city;
		    	String resultstring = locInfo;
		    	
		        Log.d(TAG, "Resultstring: " );
		        Log.d(TAG, resultstring);

		    	// String concatenation never yields null, so what is always 1 here.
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


		public void parseYahooResponse(String response) {
			Log.d(TAG, "parseYahooResponse");
			Log.d(TAG, response);
			Log.d(TAG, ""+response.length());
			
			String street, house, zip, city;
			String latitude, longitude;
		    
		    try {
		    	// Reads the first entry of ResultSet.Results. An empty array or a missing key
		    	// throws a JSONException, which is caught, leaving state unchanged.
		    	JSONObject jobb = new JSONObject(response);
		    	JSONObject resultset = jobb.getJSONObject("ResultSet");
		    	JSONArray results = resultset.getJSONArray("Results");

		    	JSONObject result = results.getJSONObject(0);
		    	
		    	street = getJSONString(result,"street");
		    	house = getJSONString(result,"house");
		    	city = getJSONString(result,"city");
		    	zip = getJSONString(result,"postal");
		    	latitude = getJSONString(result,"latitude");
		    	longitude = getJSONString(result,"longitude");
		    	
				Log.d(TAG, "Kontrolle");

				
				Log.d(TAG, "Street/House " + street + " " + house);
				Log.d(TAG, "Zip/City" + zip + " " + city);
				
		    	Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
		    	newLocation.latitude = Double.parseDouble(latitude);
		    	newLocation.longitude = Double.parseDouble(longitude);
		    	newLocation.street = street;
		    	newLocation.streetNumber = house;
		    	newLocation.city = city;

		    	TaxiApplication.currentLocation = newLocation;

		    	locInfo = newLocation.street+" "+newLocation.streetNumber;
		    	locInfo=locInfo + "\n"+zip+" "+city;
		    	String resultstring = locInfo;
		    	
		        Log.d(TAG, "Resultstring: " );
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
		 * Takes longitude first but passes latitude first to the request methods. The context only
		 * locates the application, and the choice of service matches the one used when parsing.
		 */
		public void getAddressFromLocation(double longitude, double latitude, 
				Context context, Handler handler) {
			Log.d(TAG, "getAddressFromLocation");

			TaxiApplication myApplication = TaxiApplication.getInstance(context);
			if(DataManager.strGeoservice.equals("yahoo")){
				myApplication.doRequestYahooReverseGeocoding(latitude, longitude);
			} else {
				myApplication.doRequestOSMReverseGeocoding(latitude, longitude);
			}
		}
		
		/**
		 * Always clears locInfo and the activity's currentLocation and blanks the TextView. Only
		 * when b is true does it write the point into the shared location and request its address.
		 * For example, E6 values 48137000 and 11575000 become 48.137 and 11.575.
		 */
		public void update(MapView map, boolean b, IGeoPoint iGeoPoint) {
		    Log.d(TAG, "overlay:Update");
		    locInfo = "";
		    OverviewActivity.this.currentLocation=null;
		    Log.d(TAG, "Update");
		    
		    if(b==true) {
		    	double latitude = (double)iGeoPoint.getLatitudeE6()/1E6;
		    	double longitude= (double)iGeoPoint.getLongitudeE6()/1E6;
		    	Log.d(TAG, ""+latitude);
		    	Log.d(TAG, ""+longitude);
		    	
		    	// Edits the shared object in place. The parser later replaces it with a new object
		    	// holding the geocoded address.
		    	TaxiApplication.currentLocation.latitude = latitude;
		    	TaxiApplication.currentLocation.longitude = longitude;
		    	getAddressFromLocation(longitude, latitude, getApplicationContext(), new GeocoderHandler());
			
				OverlayItem oItem = new OverlayItem("Hannover",
						"SampleDescription", new GeoPoint(52370816,9735936));
				
			    mOverlays.add(oItem);
			    
			    mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
			    oItem.setMarker(mDrawable);
		     }

		    // The text stays empty until GeocoderHandler shows the parsed address.
		    TextView results =(TextView)findViewById(R.id.abholort_strasse_text);
		    results.setText(locInfo);
	    }

		@Override
		protected OverlayItem createItem(int arg0) {
			return null;
		}

		@Override
		public int size() {
			// Reporting size 0 means this overlay has no items, so createItem's null is not used
			// for drawing.
			return 0;
		}

		@Override
		public boolean onSnapToItem(int arg0, int arg1, Point arg2, IMapView arg3) {
			// Returning false disables snapping to items on this overlay.
			return false;
		}
    }
    
    /**
     * The marker overlay, rebuilt in onStart and refilled by the scroll listener and the
     * current-position button.
     */
    ItemizedIconOverlay<OverlayItem> mMyLocationOverlay;
}
