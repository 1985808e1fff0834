/*
 * Shows a map on which the user picks a pickup point by moving it, and turns that point into a
 * street address. Touches reach MyOverlay, which writes the map centre into
 * TaxiApplication.currentLocation and asks the application for a reverse geocode. The reply comes
 * back as a broadcast carrying a JSON string. It is parsed in the Yahoo or OSM format, chosen by
 * DataManager.strGeoservice, and ends in locInfo and the address TextView. onStart rebuilds both
 * overlays and registers the receiver once, onDestroy unregisters it, and the buttons lead to the
 * other screens or place a phone call.
 */
package com.elledor.tb30.activities;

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

import com.elledor.tb30.DataManager;
import com.elledor.tb30.R;
import com.elledor.tb30.ResourceProxyImpl;
import com.elledor.tb30.Store;
import com.elledor.tb30.TaxiApplication;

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
	
	private boolean infoComplete;
	private boolean infoCompleteCity;
	/**
	 * Last location taken from the application; MyOverlay.update sets it back to null before each
	 * new lookup.
	 */
	private Store.FavouriteLocation currentLocation;
	/**
	 * Two-line address text in the form "street number\nzip city", built by the parse methods.
	 * update() resets it to "" before each lookup, so the text view is blank until a reply has
	 * been parsed.
	 */
	private String locInfo;

	private LinearLayout buttonbar2;
	/**
	 * 0 means the second button bar is hidden and 1 means it is shown; only the more-options
	 * button toggles it.
	 */
	private int buttonbarflag = 0;
	/**
	 * True only for a fresh create (no saved state). The first onStart consumes it and clears it,
	 * so restarts and recreations skip the version check.
	 */
	private boolean doPerformVersionCheck;
	
    /**
     * Also acts as a registered marker: it is non-null after the first onStart, so later onStarts
     * of the same instance do not register the receiver again.
     */
    IntentFilter intentFilterGPS;
    /**
     * Registered on the application context rather than the activity, so it outlives the activity
     * unless onDestroy unregisters it.
     */
    private BroadcastReceiver revGeoReceiver;

	public final Handler handler = new Handler();	


	/**
	 * Replaced by a new instance on every onStart; its receiver is the one stored in
	 * revGeoReceiver.
	 */
	private MyOverlay overlay;
	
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
		this.doPerformVersionCheck = (savedInstanceState==null);
		// The theme is set before setContentView so the inflated views pick it up.
		setTheme(android.R.style.Theme_Black);
		setContentView(R.layout.overview);
		
		 // Set the Click listeners
		Button btn = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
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
		
		// Kept as a field because the more-options button switches its visibility on every click.
		buttonbar2 = (LinearLayout)findViewById(R.id.abholort_buttonbar2);
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Overview OnDestroy");

		TaxiApplication myApplication;
		myApplication = TaxiApplication.getInstance(this);
		// Pairs with the resetRadarInfo and getRadarInfo calls at the end of onStart.
		myApplication.stopRadarInfo();
		if (revGeoReceiver != null) {
			// Unregistering must use the same context the receiver was registered on, here the
			// application context.
			getApplicationContext().unregisterReceiver(revGeoReceiver);
			revGeoReceiver = null;
		}
	}

	
	public MapView mOSMap;
	/**
	 * Holds at most one marker item: every caller removes all items before adding the new one.
	 */
	ItemizedIconOverlay<OverlayItem> mMyLocationOverlay;

	
	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "Overview OnStart");

		TaxiApplication myApplication;
		myApplication = TaxiApplication.getInstance(this);
		myApplication.handleMainActivityStart(this, doPerformVersionCheck);
		// Cleared right away so the next onStart passes false.
		doPerformVersionCheck = false;
		
		mOSMap = (MapView) findViewById(R.id.mymap);
		mOSMap.setBuiltInZoomControls(false);
		mOSMap.setMultiTouchControls(true);
        final ResourceProxy mResourceProxy = new ResourceProxyImpl(getApplicationContext());

		// Now create a MapController for the map.
		MapController mapControl = mOSMap.getController();
		// The zoom is reset to 14 on every start, not only on create.
		mapControl.setZoom(14);

		Drawable dot = getResources().getDrawable(R.drawable.dot);
		overlay = new MyOverlay(dot, mResourceProxy);
		// onStart runs again after every onStop, so clearing first keeps the overlays from piling
		// up; mMyLocationOverlay is added again further down.
		mOSMap.getOverlays().clear();
		mOSMap.getOverlays().add(overlay);
		mOSMap.setMapListener(new MapListener() {
		    
			
	        @Override
	        public boolean onScroll(ScrollEvent event)  {
	        	Log.d(TAG, "OnScroll");
	    		IGeoPoint gp = event.getSource().getMapCenter();
			    // E6 values are integer microdegrees: 48137000 / 1E6 gives 48.137 degrees.
			    double latitude = gp.getLatitudeE6()/1E6;
			    double longitude = gp.getLongitudeE6()/1E6;
				OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(latitude,
						longitude));
				Drawable dot = getResources().getDrawable(R.drawable.dot);
								// mMyLocationOverlay is assigned further down in this same
								// onStart, before any scroll event can arrive on the UI thread.
								mMyLocationOverlay.removeAllItems();
								mMyLocationOverlay.addItem(oItem);
				
				// A drawable needs bounds before it can be drawn as a marker; the intrinsic size
				// keeps it unscaled.
				dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
				oItem.setMarker(dot);
				
	           // Returning false leaves the event to any other listeners.
	           return false;
	        }

	        @Override
	        public boolean onZoom(ZoomEvent event)  {
	           return false;
	        }
	        
	     }
	        );
		

		final ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
		
		mapControl = mOSMap.getController();
		// getCurrentLocation may return null; the map then keeps its centre and the marker overlay
		// starts empty.
		Store.FavouriteLocation tmp = ( (TaxiApplication) getApplication()).getCurrentLocation(); 
		if (tmp!=null) {
			currentLocation=tmp;
			// Degrees times 1e6, truncated to int: 9.7359 becomes 9735900, and digits beyond the
			// sixth decimal are dropped.
			GeoPoint newPoint = new GeoPoint((int)(currentLocation.latitude*1e6), (int)(currentLocation.longitude*1e6));
			mapControl.animateTo(newPoint);
			// Passing true makes the overlay store the point and start a reverse geocode for it.
			overlay.update(mOSMap, true, newPoint);

			OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", newPoint);
			items.add(oItem);
			dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
			oItem.setMarker(dot);
		}
		
		mMyLocationOverlay = new ItemizedIconOverlay<OverlayItem>(items,
				new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {

					@Override
					public boolean onItemLongPress(int i, OverlayItem item) {
						return false;
					}

					@Override
					public boolean onItemSingleTapUp(int index, OverlayItem item) {
						// A tap on the marker is reported as handled.
						return true;
					}

				}, mResourceProxy) {
			@Override
			public boolean onTouchEvent(MotionEvent event, MapView mapView) {
				// The flag is true only for ACTION_MOVE, but this update ignores it and only shows
				// the current locInfo again.
				update(mapView, event.getAction() == MotionEvent.ACTION_MOVE, mapView.getMapCenter());
				return super.onTouchEvent(event, mapView);
			}

			// Shows the last resolved address while the map is moved
			public void update(final MapView map, final boolean centerOnLocation, IGeoPoint iGeoPoint) {
				Log.d(TAG, "overlay:Update");
				TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
				results.setText(locInfo);
			}
		};
		// Added after overlay, so it is drawn after it in the overlay list.
		mOSMap.getOverlays().add(mMyLocationOverlay);

		mOSMap.invalidate();
		
		// Registers only once per activity instance; see intentFilterGPS.
		if (intentFilterGPS==null) {
			intentFilterGPS= new IntentFilter(ACTION_BROADCASTREVGEO);
			revGeoReceiver = overlay.mRevGeocodeReceiver;
			getApplicationContext().registerReceiver(revGeoReceiver, intentFilterGPS);
		}
		this.doTestForInitialHelp();
				
		myApplication.resetRadarInfo();
		myApplication.getRadarInfo();
	}
	
	private void doTestForInitialHelp() {
    	SharedPreferences settings = getPreferences(MODE_PRIVATE);
    	// A missing key reads as true, so the dialog appears on the very first start.
    	boolean bFirstStart = settings.getBoolean("firstStart", true);
    	if(bFirstStart ) {
    		// The flag is committed before the dialog is shown, so the advice appears only once,
    		// even if the dialog is never dismissed.
    		settings.edit().putBoolean("firstStart", false).commit();
    		(new AlertDialog.Builder(this))
    				.setTitle(R.string.Alert_AdviceToMoveMap_Title)
    				.setMessage(R.string.Alert_AdviceToMoveMap_Message)
    				.setPositiveButton(R.string.Button_OK, null)
    				.show();
    	}    		
	}

	@Override
	public void onClick(View v) {
		final int viewId = v.getId();

		if (viewId == R.id.abholort_aktuelle_pos_btn) {
			// The same view as mOSMap, looked up again by id.
			MapView map = (MapView) findViewById(R.id.mymap);

			// Now create a MapController for the map.
			MapController mapControl = map.getController();
			
			Store.FavouriteLocation tmp = ((TaxiApplication)getApplication()).getCurrentLocation();
			if (tmp!=null) {
				currentLocation = tmp;
				GeoPoint newPoint = new GeoPoint((int)(currentLocation.latitude*1e6), (int)(currentLocation.longitude*1e6)); 
				mapControl.animateTo(newPoint);
				// Starts a reverse geocode for the location just fetched, the same as in onStart.
				overlay.update(map, true, newPoint);
				Toast.makeText(this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();

				OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", newPoint);
				Drawable dot = getResources().getDrawable(R.drawable.dot);
								mMyLocationOverlay.removeAllItems();
								mMyLocationOverlay.addItem(oItem);
				
				dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
				oItem.setMarker(dot);
			}
			else {
				Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
			}
		}
		else if (viewId == R.id.abholort_ok_btn) {
			startActivity(new Intent(this, TaxiRufenActivity.class));
		}
		else if (viewId == R.id.abholort_fav_hinzufuegen_btn) {
			startActivity(new Intent(this, FavoritenActivity.class));
		}
		else if (viewId == R.id.BtnManuellEingabe) {
			// Only the address fields of the shared location are cleared; latitude and longitude
			// stay, so the next screen opens with an empty address and the picked coordinates.
			TaxiApplication.currentLocation.street = "";
			TaxiApplication.currentLocation.streetNumber = "";
			TaxiApplication.currentLocation.city= "";
			startActivity(new Intent(this, TaxiRufenActivity.class));
		}
		else if (viewId == R.id.abholort_mehroptionen) {
			Button ArrowButton = (Button) findViewById(R.id.abholort_mehroptionen);
			if (buttonbarflag == 0) {
				buttonbar2.setVisibility(View.VISIBLE);
				buttonbarflag = 1;
				ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.icon_less, 0);
			} else {
				// INVISIBLE hides the bar but keeps its layout space, unlike GONE.
				buttonbar2.setVisibility(View.INVISIBLE);
				ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.icon_more, 0);
				buttonbarflag = 0;
			}
		}
		else if (viewId == R.id.abholort_help) {
			startActivity(new Intent(this, HelpActivity.class));
		}
		else if (viewId == R.id.abholort_impressum) {
			startActivity(new Intent(this, AboutActivity.class));
		}
		else if (viewId == R.id.button1) {

			try {
				// ACTION_CALL starts the call directly instead of opening the dialer as
				// ACTION_DIAL would.
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + DataManager.strPhone));
				startActivity(callIntent);

			} catch (ActivityNotFoundException exc) {
				Log.d(TAG, "Call failed");
			}
		}
		else if (viewId == R.id.abholort_profil) {
			Log.d(TAG, "Profile");
			startActivity(new Intent(this, ProfileActivity.class));
		}
	}
	
    /**
     * Broadcast action the receiver listens for; a reverse-geocode reply must be sent with exactly
     * this action to reach mRevGeocodeReceiver.
     */
    public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";


	/**
	 * Touch-driven overlay that starts a reverse geocode for the map centre and parses the reply
	 * into the shared location and locInfo.
	 */
	private class MyOverlay extends ItemizedOverlay<OverlayItem> {


		/**
		 * Every update with centerOnLocation true adds one item; size() reports the count.
		 */
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		private Drawable mDrawable;
		/**
		 * Built as a field initializer while onStart constructs the overlay on the UI thread, so
		 * its messages are handled on the main looper and may touch views.
		 */
		private GeocoderHandler geohandler=new GeocoderHandler();

		
        public BroadcastReceiver mRevGeocodeReceiver=  new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
            	Log.d(TAG, "in mRevGeocodeReceiver");
            	
            	String result;
            	
            	Bundle b = arg1.getExtras();
                // The reply JSON travels in the "jsonstring" extra.
                result = b.getString("jsonstring");
				// "yahoo" selects the Yahoo parser; any other value falls through to the OSM
				// parser, the same choice getAddressFromLocation makes for the request.
				if(DataManager.strGeoservice.equals("yahoo"))
					parseYahooResponse(result);
				else
					parseOSMResponse(result);
            }            
        };
		
        
		public MyOverlay(Drawable pDefaultMarker, ResourceProxy pResourceProxy) {
			super(pDefaultMarker, pResourceProxy);
			mDrawable = pDefaultMarker;
		}

		@Override
		public boolean onTouchEvent(final MotionEvent event,
				final MapView mapView) {
			Log.d(TAG, "onTouchEvent");
			// A geocode is started only on ACTION_UP, so a drag gives one lookup when the finger
			// lifts, not one per move event.
			update(mapView, event.getAction() == MotionEvent.ACTION_UP);
			return super.onTouchEvent(event, mapView);
		}
		
		public void update(final MapView mapView, boolean centerOnLocation) {
			Log.d(TAG, "update");
			update(mapView, centerOnLocation, mapView.getMapCenter());
		}

		public void update(final MapView map, final boolean centerOnLocation, IGeoPoint iGeoPoint) {
			Log.d(TAG, "overlay:Update");
			locInfo = "";
			currentLocation = null;
			Log.d(TAG, "Update");
			// With false, only the now empty address text is shown and no lookup starts.
			if (centerOnLocation) {
				double latitude = iGeoPoint
						.getLatitudeE6() / 1000000.;
				double longitude = iGeoPoint
						.getLongitudeE6() / 1000000.;
				Log.d(TAG, latitude + "");
				Log.d(TAG, longitude + "");

				// The coordinates are stored right away, before any address has come back.
				TaxiApplication.currentLocation.latitude = latitude;
				TaxiApplication.currentLocation.longitude = longitude;
				// Longitude comes first here to match the parameter order; getAddressFromLocation
				// then passes latitude first to the application.
				getAddressFromLocation(longitude, latitude, getApplicationContext(), new GeocoderHandler());
				OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(52370816,
						9735936));
				mOverlays.add(oItem);
				// Bounds are needed before the drawable can serve as the item's marker.
				mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
				oItem.setMarker(mDrawable);
				
			}
			
			TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
			results.setText(locInfo);
		}
		
		@Override
		public boolean onSnapToItem(int arg0, int arg1, Point arg2,
				MapView arg3) {
			// Returning false means no snapping to items.
			return false;
		}

		@Override
		protected OverlayItem createItem(int arg0) {
			return null;
			
		}

		// The result arrives asynchronously through mRevGeocodeReceiver
		public void getAddressFromLocation(final double longitude,
				final double latitude, final Context pContext, final Handler handler) {
			Log.d(TAG, "getAddressFromLocation");
			
			TaxiApplication myApplication = TaxiApplication.getInstance(pContext);
			
			if(DataManager.strGeoservice.equals("yahoo"))
				myApplication.doRequestYahooReverseGeocoding(latitude, longitude);
			else
				myApplication.doRequestOSMReverseGeocoding(latitude, longitude);
			
		}   
		
	    		private class GeocoderHandler extends Handler {
			@Override
			public void handleMessage(Message message) {
				String result;
				Log.d(TAG, "in geohandler");

				// what == 1 carries the address string; any other value gives null.
				switch (message.what) {
				case 1:
					Bundle bundle = message.getData();
					result = bundle.getString("address");
					break;
				default:
					result = null;
				}
				Log.d(TAG, result+"");
				TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
				results.setText(locInfo);
			}
		}

		public void parseYahooResponse(String jsonString) {
			Log.d(TAG, "parseYahooResponse");
			Log.d(TAG,jsonString);
			Log.d(TAG,jsonString.length()+"");
			String street, house, city, zip, latitude, longitude;
			try {
				// Expects {"ResultSet":{"Results":[{...}]}} and reads only the first result; an
				// empty array throws JSONException, which is caught below and leaves locInfo and
				// the shared location unchanged.
				JSONObject jobb = new JSONObject(jsonString);
				JSONObject resultset = jobb.getJSONObject("ResultSet");
				JSONArray results = resultset.getJSONArray("Results");
				JSONObject result = results.getJSONObject(0);
				// A missing key yields "" through getJSONString instead of ending the parse.
				street = getJSONString(result,"street");
				house = getJSONString(result,"house");
				city = getJSONString(result,"city");
				zip = getJSONString(result,"postal");
				latitude = getJSONString(result,"latitude");
				longitude = getJSONString(result,"longitude");
				
				Log.d(TAG,"Kontrolle");
				Log.d(TAG,"Street/House " + street + " " + house);
				Log.d(TAG,"Zip/City" + zip + " " + city);
				
				Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
				// Coordinates arrive as strings and are parsed into doubles.
				newLocation.latitude = Double.parseDouble(latitude);
				newLocation.longitude = Double.parseDouble(longitude);
				newLocation.street = street;
				newLocation.streetNumber = house;
				newLocation.city = city;
				// Replaces the whole shared location object, not only its fields.
				TaxiApplication.currentLocation = newLocation;
				// Example: street "Main St", house "5", zip "12345" and city "Town" give "Main St
				// 5\n12345 Town".
				locInfo = newLocation.street + " " + newLocation.streetNumber;
				locInfo += "\n" + zip + " " + city;

				
				String resultstring = locInfo;
				
				Log.d(TAG, "Resultstring: ");
				Log.d(TAG, resultstring);
			
				// The message is sent to geohandler so the text view is updated on its looper.
				Message msg = Message.obtain();
				msg.setTarget(this.geohandler);
				// resultstring is built by concatenation and is never null here, so what is always
				// 1.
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
		public void parseOSMResponse(String jsonString) {
			Log.d(TAG, "parseOSMResponse");
			Log.d(TAG,jsonString);
			Log.d(TAG,jsonString.length()+"");
			String street, house, city, zip, latitude, longitude;
			try {
				JSONObject jobb = new JSONObject(jsonString);
				// The OSM format keeps road, house_number, city and postcode inside "address",
				// while lat and lon sit at the top level.
				JSONObject addr = jobb.getJSONObject("address");
				street = getJSONString(addr,"road");
				house = getJSONString(addr,"house_number");
				city = getJSONString(addr,"city");
				zip = getJSONString(addr,"postcode");
				latitude = getJSONString(jobb,"lat");
				longitude = getJSONString(jobb,"lon");
				
				Log.d(TAG,"Kontrolle");
				Log.d(TAG,"Street/House " + street + " " + house);
				Log.d(TAG,"Zip/City" + zip + " " + city);
				
				Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
				newLocation.latitude = Double.parseDouble(latitude);
				newLocation.longitude = Double.parseDouble(longitude);
				newLocation.street = street;
				newLocation.streetNumber = house;
				newLocation.city = city;
				TaxiApplication.currentLocation = newLocation;
				// Same two-line format as the Yahoo branch.
				locInfo = newLocation.street + " " + newLocation.streetNumber;
				locInfo += "\n" + zip + " " + city;

				
				String resultstring = locInfo;
				
				Log.d(TAG, "Resultstring: ");
				Log.d(TAG, resultstring);
			
				Message msg = Message.obtain();
				msg.setTarget(this.geohandler);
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
		 * Turns a missing or unreadable key into "" instead of throwing, so one absent field does
		 * not abort the whole parse.
		 */
		public String getJSONString(JSONObject obj, String subobjectname) {
			try {
				return obj.getString(subobjectname);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return new String("");
		}
	    
	    
	    
		@Override
		public int size() {
			// Counts the items collected by update.
			return mOverlays.size();
		}
	}
}
