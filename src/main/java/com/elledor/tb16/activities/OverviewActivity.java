/*
 * Shows a map for choosing a taxi pickup point and turns the map centre into a street address
 * shown under the map. onCreate routes every button to onClick, and onStart builds the map with
 * two overlays, registers a broadcast receiver and asks the application for radar info. When the
 * map is dragged or the current-position button is pressed, MyOverlay.update writes the centre
 * into the static TaxiApplication.currentLocation and asks the application for reverse geocoding.
 * The reply comes back as a broadcast, is parsed into a new location and the locInfo text, and is
 * posted to a GeocoderHandler that writes locInfo into the street text view. intentFilterGPS and
 * registeredRevGeocodeReceiver record whether the receiver is registered, which onStart sets and
 * onDestroy clears.
 */
package com.elledor.tb16.activities;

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

import com.elledor.tb16.DataManager;
import com.elledor.tb16.R;
import com.elledor.tb16.ResourceProxyImpl;
import com.elledor.tb16.Store;
import com.elledor.tb16.TaxiApplication;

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
 * Every clickable control in the layout uses this activity as its listener, and onClick tells them
 * apart by view id.
 */
public class OverviewActivity extends Activity implements View.OnClickListener  {

	private static final String TAG = "Taxi-eng";


	


	  /**
	   * Second button bar that the more-options button shows and hides; buttonbarflag is 0 while
	   * it is treated as hidden and 1 while it is shown, and it starts at 0.
	   */
	  private LinearLayout buttonbar2;
	  private int buttonbarflag = 0;
	  /**
	   * True only when the activity is created without saved state, so a screen rotation does not
	   * ask for the check again; onStart uses it once and then clears it.
	   */
	  private boolean doPerformVersionCheck;


@Override
public void onResume() {
    super.onResume();
    // Resume and pause are reported to the application in pairs so it can track which activity is
    // in front.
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
    doPerformVersionCheck = (savedInstanceState == null);

    setTheme(android.R.style.Theme_Black);
    setContentView(R.layout.overview);

    Button aktuellePosButton = (Button)findViewById(R.id.abholort_aktuelle_pos_btn);	     
    aktuellePosButton.setOnClickListener(this);
	
	final Button button = (Button) findViewById(R.id.abholort_ok_btn);     
    button.setOnClickListener(this);
	    
	Button favhinzufuegenButton = (Button)findViewById(R.id.abholort_fav_hinzufuegen_btn);     
	favhinzufuegenButton.setOnClickListener(this);
	
	Button manuellePositionEintragenButton = (Button)findViewById(R.id.BtnManuellEingabe);     
	manuellePositionEintragenButton.setOnClickListener(this);    

	Button pfeilButton = (Button)findViewById(R.id.abholort_mehroptionen);     
	pfeilButton.setOnClickListener(this);
	
	Button helpButton = (Button)findViewById(R.id.abholort_help);     
	helpButton.setOnClickListener(this);

	Button impressumButton = (Button)findViewById(R.id.abholort_impressum);     
	impressumButton.setOnClickListener(this);
	
	Button profilButton = (Button)findViewById(R.id.abholort_profil);     
	profilButton.setOnClickListener(this);
	
	Button phoneButton = (Button)findViewById(R.id.button1);
	phoneButton.setOnClickListener(this);
	
	buttonbar2 = (LinearLayout)findViewById(R.id.abholort_buttonbar2);
	
}

@Override
public void onDestroy() {
    super.onDestroy();
    Log.d(TAG, "Overview OnDestroy");
    // A non-null receiver means onStart registered it on the application context, so it must be
    // unregistered on that same context; clearing intentFilterGPS lets a later onStart register
    // again.
    if (registeredRevGeocodeReceiver != null) {
        getApplicationContext().unregisterReceiver(registeredRevGeocodeReceiver);
        registeredRevGeocodeReceiver = null;
        intentFilterGPS = null;
    }
    TaxiApplication myApplication = TaxiApplication.getInstance(this);
	// Pairs with the resetRadarInfo and getRadarInfo calls at the end of onStart.
	myApplication.stopRadarInfo();
}

public final Handler handler = new Handler();

@Override
public void onStart() {
	super.onStart();
	Log.d(TAG, "Overview OnStart");
	TaxiApplication myApplication = TaxiApplication.getInstance(this);
   
	// The flag is passed once and then cleared, so later restarts of the same instance pass false.
	myApplication.handleMainActivityStart(this, doPerformVersionCheck);
    doPerformVersionCheck = false;
    
    mOSMap = (MapView)this.findViewById(R.id.mymap);

    mOSMap.setBuiltInZoomControls(false);

    mOSMap.setMultiTouchControls(true);

    final ResourceProxy resourceProxy = new ResourceProxyImpl(getApplicationContext());
	mOSMap.getController().setZoom(14);
    	

	Drawable defaultMarker = getResources().getDrawable(R.drawable.dot);
	overlay = new MyOverlay(defaultMarker, resourceProxy);
    
	// Clearing before adding keeps repeated onStart calls from stacking overlays;
	// mMyLocationOverlay is added after this one, so it is drawn on top.
	mOSMap.getOverlays().clear();
	mOSMap.getOverlays().add(overlay);
	
	// On each scroll the single marker in mMyLocationOverlay is moved to the new map centre.
	// Returning false leaves the event unconsumed. The listener only runs after onStart has
	// finished, by which time mMyLocationOverlay has been assigned.
	mOSMap.setMapListener(new MapListener(){
		@Override
	    public boolean onScroll(ScrollEvent event) {
	    	Log.d(TAG,"OnScroll");
	    	IGeoPoint gp = event.getSource().getMapCenter();
	    	// Microdegrees are turned into degrees, for example 48137000 / 1E6 = 48.137.
	    	double latitude = (double)gp.getLatitudeE6() / 1E6;
	    	double longitude = (double)gp.getLongitudeE6() / 1E6;
	    	
			OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(latitude, longitude));
			
			Drawable dot = getResources().getDrawable(R.drawable.dot);
			
			mMyLocationOverlay.removeAllItems();
			mMyLocationOverlay.addItem(oItem);
			// A Drawable without bounds draws nothing, so the intrinsic size is set before it
			// becomes the marker.
			dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
			oItem.setMarker(dot);
	     	return false;
	    };
	    @Override
	    public boolean onZoom(ZoomEvent event) {
	      return false;
	    }
	  });
	final ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
	final MapController mapControl = mOSMap.getController();
	
	// The application may have no location yet; then the map keeps its default centre and the
	// marker list stays empty.
	Store.FavouriteLocation tmp = ((TaxiApplication)this.getApplication()).getCurrentLocation();
	if (tmp != null) {
		currentLocation = tmp;
    	// Degrees are scaled to integer microdegrees and truncated, for example 52.5 * 1E6 =
    	// 52500000.
    	final GeoPoint newPoint = new GeoPoint((int)(currentLocation.latitude*1E6), (int)(currentLocation.longitude*1E6));
    	mapControl.animateTo(newPoint);
    	// Passing true makes the overlay store this point and start reverse geocoding for it.
    	overlay.update(mOSMap, true, newPoint);
    	final OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", newPoint);
    	items.add(oItem);
    	defaultMarker.setBounds(0, 0, defaultMarker.getIntrinsicWidth(), defaultMarker.getIntrinsicHeight());
    	oItem.setMarker(defaultMarker);
    	
	}
	
	
    // Holds the one visible position marker, starting with zero or one item; a single tap returns
    // true so the tap is consumed.
    mMyLocationOverlay = new ItemizedIconOverlay<OverlayItem>(items, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
        @Override
        public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
            return true; // We 'handled' this event.
        }

        @Override
        public boolean onItemLongPress(final int index, final OverlayItem item) {
            return false;
        }
    }, resourceProxy) 
    {
    	@Override
    	 public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {
    	      // True only while the finger moves. The update below ignores its arguments and only
    	      // refreshes the address text from locInfo.
    	      final boolean allowMoveMap = (event.getAction() == MotionEvent.ACTION_MOVE);

    	      update(mapView, allowMoveMap,mapView.getMapCenter());

    	      return super.onTouchEvent(event, mapView);
    	     }

    	
    	
    	 public void update(MapView map, boolean allowMove, IGeoPoint geoPoint) {
      	   Log.d(TAG,"overlay:Update");

     	   TextView results = (TextView)findViewById(R.id.abholort_strasse_text);
     	   results.setText(locInfo);
    	     }

    	};


    	this.mOSMap.getOverlays().add(this.mMyLocationOverlay);


    mOSMap.invalidate();

    
    // Register receiver for reverse geocoding
    if (intentFilterGPS == null) { 
      intentFilterGPS = new IntentFilter( ACTION_BROADCASTREVGEO );
      registeredRevGeocodeReceiver = overlay.mRevGeocodeReceiver;
      getApplicationContext().registerReceiver( registeredRevGeocodeReceiver, intentFilterGPS );
    }
    // Runs after the map is set up, so the first-start hint appears over a ready map.
    doTestForInitialHelp();
    
    myApplication.resetRadarInfo();
    // Radar state is reset before it is requested, once on each start.
    myApplication.getRadarInfo();

}

private void doTestForInitialHelp() {
    // These activity-private preferences store whether the move-the-map hint has been shown. The
    // flag is written before the dialog opens, so the hint appears only on the very first start,
    // however it is dismissed.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    boolean firstStart = prefs.getBoolean("firstStart", true);
    if (firstStart) {
    	prefs.edit().putBoolean("firstStart", false).commit();
	    new AlertDialog.Builder(this)
	    .setTitle(R.string.Alert_AdviceToMoveMap_Title)
	    .setMessage(R.string.Alert_AdviceToMoveMap_Message)
	    .setPositiveButton(R.string.Button_OK, null)
	    .show();
    	return;
    }
	
}

@Override
public void onClick(View arg0) {
	final int id  = arg0.getId();
	if (id == R.id.abholort_ok_btn) {
		startActivity(new Intent(this, TaxiRufenActivity.class));		    
	} else if (id == R.id.abholort_aktuelle_pos_btn) {
		final MapView map = (MapView)findViewById(R.id.mymap);
    	final MapController mapControl = map.getController();
    	
		// Same locating path as onStart, but it also shows a success or failure toast and replaces
		// the marker with one at the new point.
		Store.FavouriteLocation tmp = ((TaxiApplication)this.getApplication()).getCurrentLocation();
		if (tmp != null) {
			currentLocation = tmp;
        	final GeoPoint newPoint = new GeoPoint((int)(currentLocation.latitude*1E6), (int)(currentLocation.longitude*1E6));
        	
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
	} else if (id == R.id.abholort_fav_hinzufuegen_btn) {
		startActivity(new Intent(this, FavoritenActivity.class));
		
	} else if (id == R.id.BtnManuellEingabe) {

		// Manual entry keeps the shared coordinates but blanks the street, number and city fields
		// before opening the order screen; TaxiApplication.currentLocation must not be null here.
		TaxiApplication.currentLocation.street = "";
		TaxiApplication.currentLocation.streetNumber = "";
		TaxiApplication.currentLocation.city = "";
		startActivity(new Intent(this, TaxiRufenActivity.class));		    
		
     } else if (id == R.id.abholort_mehroptionen) { 
    	 
    	 Button pfeilButton = (Button)findViewById(R.id.abholort_mehroptionen);     

 		// Toggles between showing the second bar with a less icon and hiding it with a more icon.
 		if (buttonbarflag == 0) {
			 buttonbar2.setVisibility(View.VISIBLE);
			 buttonbarflag = 1;
			 pfeilButton.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.icon_less, 0 );

			 } else {
				 // INVISIBLE keeps the bar's space in the layout, so the rest of the screen does
				 // not shift.
				 buttonbar2.setVisibility(View.INVISIBLE);
				 pfeilButton.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.icon_more, 0 );
				 buttonbarflag = 0;
				 
			 }
    		 
     } else if (id == R.id.abholort_help) {
 		startActivity(new Intent(this, HelpActivity.class));
 		
     } else if (id == R.id.abholort_impressum) {
  		startActivity(new Intent(this, AboutActivity.class));

     } else if (id == R.id.button1) {
			Intent callIntent;
			// Dials DataManager.strPhone directly as a tel: URI; if no activity can handle the
			// call intent, the failure is only logged.
			try {
				callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:"+ DataManager.strPhone));
				startActivity(callIntent);
			} catch (ActivityNotFoundException ex){
				Log.d(TAG, "Call failed");
			}     	 
     } else if (id == R.id.abholort_profil) {
    	 Log.d(TAG, "Profile");
 		startActivity(new Intent(this, ProfileActivity.class));
}
}

/**
 * Overlay whose job is geocoding: touch events drive update, which records the map centre and
 * sends the request, and the results come back through mRevGeocodeReceiver and geohandler.
 */
private class MyOverlay extends ItemizedOverlay<OverlayItem> {
	private static final String TAG = "Taxi-eng";
	
	private final ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	/**
	 * Created while the activity is starting, so its messages are handled on the main thread,
	 * where touching the text view is allowed.
	 */
	private GeocoderHandler geohandler = new GeocoderHandler();
	private Drawable mDrawable;
	
	public MyOverlay(Drawable pDefaultMarker, ResourceProxy pResourceProxy) {
		super(pDefaultMarker, pResourceProxy);
		mDrawable = pDefaultMarker;
	}
	
	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView) {
		return false;
	}

    @Override
    public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {
   	       Log.d(TAG,"onTouchEvent");

    	      // True only when the finger is lifted, so one geocoding request is sent at the end
    	      // of a drag instead of one for every move event.
    	      final boolean allowMoveMap = (event.getAction() == MotionEvent.ACTION_UP);

    	      update(mapView, allowMoveMap);

    	      return super.onTouchEvent(event, mapView);
    	     }
   
   /**
    * Uses the current map centre as the point to geocode.
    */
   public void update(final MapView mapView, final boolean allowMoveMap) {
  	       Log.d(TAG,"update");

  	      update(mapView, allowMoveMap, mapView.getMapCenter());
      }
   
   /**
    * Returns "" when the key is missing or cannot be read as a string, so a reply without
    * house_number still gives an address line instead of aborting.
    */
   public String getJSONString(JSONObject job, String key) {
   	String result ="";
   	try {
   		result = job.getString(key);
   	} catch (JSONException e) {
   		e.printStackTrace();
   		result = new String("");
   	}
       return result;
   	
   }
   
   /**
    * Expects an object with a nested "address" object plus top-level "lat" and "lon". If "address"
    * is missing, a JSONException is caught and the location, locInfo and the text view are left
    * unchanged.
    */
   public void parseOSMResponse(String result) {
      Log.d(TAG,"parseOSMResponse");
    	
      Log.d(TAG,result);
      Log.d(TAG,""+(result.length()));
      JSONObject jobb;
   	try {
   		jobb = new JSONObject(result);
   	
   		JSONObject address = jobb.getJSONObject("address");
   	
   		
   		String street = getJSONString(address, "road");
   		String house = getJSONString(address, "house_number");
   		String city = getJSONString(address, "city");
   		String zip = getJSONString(address, "postcode");
   		
   		String latitude = getJSONString(jobb, "lat");
   		String longitude = getJSONString(jobb, "lon");
   		
   		// Kleine Kontrolle
   		Log.d(TAG,"Kontrolle");
   		Log.d(TAG,"Street/House "+ street + " " + house);
   		Log.d(TAG,"Zip/City"+ zip + " " + city);
   		
   		                        	                        	
   		       Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
   		    	
   		    	newLocation.latitude = Double.parseDouble(latitude);
   		    	newLocation.longitude = Double.parseDouble(longitude);
   		    	newLocation.street = street;
   		    	newLocation.streetNumber = house;
   		    	newLocation.city = city;
   		    	
   		    	// The shared static location is replaced by a new object, not changed in place.
   		    	TaxiApplication.currentLocation = newLocation;
   		    	// Builds two lines, street and number, then postcode and city; road "Main St",
   		    	// house "5", postcode "12345" and city "Town" give "Main St 5\n12345 Town".
   		    	locInfo = newLocation.street +" " + newLocation.streetNumber;
   		    	locInfo = locInfo +"\n" + zip + " " + city;
   		    	String resultstring = locInfo;
   		        
   		        Log.d(TAG,"Resultstring: ");
   		     	Log.d(TAG,resultstring);
                        	        
		// return to handler for updating UI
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
    * Reads the first entry of ResultSet.Results and uses the keys street, house, city, postal,
    * latitude and longitude. An empty Results array throws a JSONException, which is caught, and
    * nothing is updated.
    */
   public void parseYahooResponse(String result) {
      Log.d(TAG,"parseYahooResponse");
    	
      Log.d(TAG,result);
      Log.d(TAG,""+(result.length()));
      JSONObject jobb;
   	try {
   		jobb = new JSONObject(result);
   	
   		JSONObject resultset = jobb.getJSONObject("ResultSet");
   	
   		
   		JSONArray results = resultset.getJSONArray("Results");
   		JSONObject result1 = results.getJSONObject(0);
   		
   		String street = getJSONString(result1, "street");
   		String house = getJSONString(result1, "house");
   		String city = getJSONString(result1, "city");
   		String zip = getJSONString(result1, "postal");
   		
   		String latitude = getJSONString(result1, "latitude");
   		String longitude = getJSONString(result1, "longitude");
   		
   		// Kleine Kontrolle
   		Log.d(TAG,"Kontrolle");
   		Log.d(TAG,"Street/House "+ street + " " + house);
   		Log.d(TAG,"Zip/City"+ zip + " " + city);
   		
   		                        	                        	
   		       Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
   		    	
   		    	newLocation.latitude = Double.parseDouble(latitude);
   		    	newLocation.longitude = Double.parseDouble(longitude);
   		    	newLocation.street = street;
   		    	newLocation.streetNumber = house;
   		    	newLocation.city = city;
   		    	
   		    	TaxiApplication.currentLocation = newLocation;
   		    	locInfo = newLocation.street +" " + newLocation.streetNumber;
   		    	locInfo = locInfo +"\n" + zip + " " + city;
   		    	String resultstring = locInfo;
   		        
   		        Log.d(TAG,"Resultstring: ");
   		     	Log.d(TAG,resultstring);
                        	        
		// return to handler for updating UI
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
  * Reads the "jsonstring" extra and picks the parser from DataManager.strGeoservice when the
  * broadcast arrives: "yahoo" selects the Yahoo format, and any other value selects the OSM
  * format.
  */
 public BroadcastReceiver mRevGeocodeReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG,"in mRevGeocodeReceiver");	
		String result = intent.getExtras().getString("jsonstring");

		if (DataManager.strGeoservice.equals("yahoo")) {
			parseYahooResponse(result);
		} else {
			parseOSMResponse(result);
		}
	}
};

/**
 * Takes longitude first but passes latitude first to the application; update calls it as
 * (longitude, latitude), so the order works out.
 */
public void getAddressFromLocation(final double lo, final double la, Context c, Handler h) {
	Log.d(TAG,"getAddressFromLocation");
	TaxiApplication myApplication = TaxiApplication.getInstance(c);

	if (DataManager.strGeoservice.equals("yahoo")) {
		myApplication.doRequestYahooReverseGeocoding(la, lo);
	} else {
		myApplication.doRequestOSMReverseGeocoding(la, lo);	
	}

}


/**
 * locInfo and currentLocation are cleared first, so the address text is blank until a reply
 * arrives. Only when allowMove is true is the point written into the shared static location, which
 * must already exist, and a request sent.
 */
public void update(final MapView map, final  boolean allowMove, IGeoPoint geoPoint) {

    	   Log.d(TAG,"overlay:Update");
 	      	       locInfo ="";
 	      	       currentLocation = null;
	      	      
    			  Log.d(TAG,"Update");
 	      	     
	      	    if (allowMove) {
	      	      // Same microdegree-to-degree conversion as in the scroll listener.
	      	      double latitude = (double)geoPoint.getLatitudeE6() / 1E6;
	    	      double longitude = (double)geoPoint.getLongitudeE6() / 1E6;
	      	     Log.d(TAG,""+(latitude));
	      	     Log.d(TAG,""+(longitude));
	      	     
					TaxiApplication.currentLocation.latitude = latitude;
					TaxiApplication.currentLocation.longitude = longitude;
	
	      	    	getAddressFromLocation(longitude, latitude, getApplicationContext(), new GeocoderHandler());
	      	    	
	      	    	
	    	    	OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(52370816, 9735936));
	    	    	

	    	    	mOverlays.add(oItem);
	    	    	mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
	    	    	oItem.setMarker(mDrawable);
	      	    }
 	      	    
    	   	   // While a request is still pending, locInfo is "" at this point, so the text is
    	   	   // blanked.
    	   	   TextView results = (TextView)findViewById(R.id.abholort_strasse_text);
    	   	   results.setText(locInfo);
    	     }



/**
 * Shows the locInfo field that the parse methods set just before sending the message; the bundle's
 * address value is only logged.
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
       Log.d(TAG,result+"");
	   TextView results = (TextView)findViewById(R.id.abholort_strasse_text);
	   results.setText(locInfo);


    }

   }

@Override
   public int size() {
    return mOverlays.size();
   }

	   @Override
	protected OverlayItem createItem(int i) {
		return null;
	}
}

/**
 * Besides filtering for ACTION_BROADCASTREVGEO, a non-null value also marks the receiver as
 * registered.
 */
IntentFilter intentFilterGPS;
private BroadcastReceiver registeredRevGeocodeReceiver;
/**
 * The receiver only gets broadcasts whose action equals this exact string.
 */
public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";

public MapView mOSMap;

ItemizedIconOverlay<OverlayItem> mMyLocationOverlay;
private MyOverlay overlay;
/**
 * Formatted address shared by the two parse methods, GeocoderHandler and both update methods; it
 * is "" while a lookup is pending.
 */
private String locInfo;
private boolean infoCompleteCity;
private boolean infoComplete;
/**
 * Set from the application's location in onStart and on a locate click, and set to null by
 * MyOverlay.update.
 */
private Store.FavouriteLocation currentLocation;
}
