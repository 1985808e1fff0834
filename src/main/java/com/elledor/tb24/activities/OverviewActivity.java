/*
 * Shows a map whose centre sets the taxi pickup point, turns that point into a street address, and
 * offers buttons to book, call, manage favourites or open other screens. onStart rebuilds the map
 * with two overlays. MyOverlay turns touches into reverse-geocoding requests through
 * TaxiApplication. An icon overlay holds the single dot marker. The reply comes back as a
 * broadcast with a jsonstring extra to MyOverlay's receiver, which parses it, stores it in
 * TaxiApplication.currentLocation and locInfo, and posts a message whose handler writes locInfo
 * into the address text view. The receiver is registered once in onStart and unregistered in
 * onDestroy.
 */
package com.elledor.tb24.activities;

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

import com.elledor.tb24.DataManager;
import com.elledor.tb24.R;
import com.elledor.tb24.ResourceProxyImpl;
import com.elledor.tb24.Store;
import com.elledor.tb24.TaxiApplication;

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

	// ===========================================================
	// Constants
	// ===========================================================

	private static final String TAG = "Taxi-eng";
	/**
	 * Action of the reverse-geocoding result broadcast; onStart builds its IntentFilter from an
	 * identical string literal, so both must change together.
	 */
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";

	// ===========================================================
	// Fields
	// ===========================================================
	
	public MapView mOSMap;
	/**
	 * Created while the activity is constructed on the main thread, so it is bound to the main
	 * looper.
	 */
	public final Handler handler = new Handler();
	
	/**
	 * True only when onCreate had no saved state; onStart hands it to handleMainActivityStart once
	 * and then clears it, so rotations and later restarts skip the version check.
	 */
	private boolean doPerformVersionCheck;

	/**
	 * Rebuilt on every onStart; its receiver object is the one registered for geocoding replies
	 * only if it was created on the first start.
	 */
	private MyOverlay overlay;
	/**
	 * Holds at most one item, the dot marker, because every move removes all items before adding
	 * the new one.
	 */
	ItemizedIconOverlay<OverlayItem> mMyLocationOverlay;
	/**
	 * 0 while buttonbar2 is hidden, 1 while it is shown; flipped by the more-options button.
	 */
	private int buttonbarflag=0;
	private LinearLayout buttonbar2; 
	/**
	 * Set from the application's stored location in onStart and onClick, and reset to null by
	 * MyOverlay.update.
	 */
	private Store.FavouriteLocation currentLocation;
	/**
	 * Address text shown in the address field, "street number" on one line and "zip city" on the
	 * next; emptied by update and refilled by the parsers.
	 */
	private String locInfo;
	private boolean infoComplete=false;
	private boolean infoCompleteCity=false;
	// --------------------------------------------------------------------
	// public methods
	// --------------------------------------------------------------------

	@Override
	public void onResume() {
		super.onResume();
		// Paired with handleTopActivityPaused in onPause so the application can track which
		// activity is in front.
		TaxiApplication.handleTopActivityResumed(this);
		Log.d(TAG, "Overview OnResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
		Log.d(TAG, "Overview OnPause");
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Wenn der Bundle nicht gefuellt ist (also ein completely new create und nicht nur ein 
		// Rotate): Macht dann einen VersionChecker.
		doPerformVersionCheck= (savedInstanceState == null);
		// Applied before setContentView so that the layout is inflated with the black theme.
		setTheme(android.R.style.Theme_Black);
		setContentView(R.layout.overview);

		// Reused for the buttons that need no later reference; each only gets this activity as its
		// click listener.
		Button myButton;

		// Button Aktuelle Position (ID im Layout)
		final Button locatebutton = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
		locatebutton.setOnClickListener(this);

		// OK-Button
		final Button okButton = (Button) findViewById(R.id.abholort_ok_btn);
		okButton.setOnClickListener(this);

		// Favoriten Button
		final Button favButton = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
		favButton.setOnClickListener(this);

		// Manuelle Eingabe
		final Button manuelleEingabeButton = (Button) findViewById(R.id.BtnManuellEingabe);
		manuelleEingabeButton.setOnClickListener(this);

		// Mehr Optionen
		final Button moreOptionsButton = (Button) findViewById(R.id.abholort_mehroptionen);
		moreOptionsButton.setOnClickListener(this);

		// Help
		myButton = (Button) findViewById(R.id.abholort_help);
		myButton.setOnClickListener(this);

		// Impressum
		myButton = (Button) findViewById(R.id.abholort_impressum);
		myButton.setOnClickListener(this);

		// Profil
		myButton = (Button) findViewById(R.id.abholort_profil);
		myButton.setOnClickListener(this);
		
		// Call
		myButton = (Button) findViewById(R.id.button1);
		// button1 is the phone-call button handled in onClick.
		myButton.setOnClickListener(this);

		// Nested Button Bar
		buttonbar2 = (LinearLayout) findViewById(R.id.abholort_buttonbar2);
		
	}

	
	/**
	 * Wird beim Beenden der Activity aufgerufen.
	 */
	@Override
	public void onDestroy() {
		// Stops the radar info requested in every onStart. The receiver is unregistered from the
		// application context it was registered on. Nulling the filter lets the registration check
		// in onStart pass again.
		super.onDestroy();
		Log.d(TAG, "Overview OnDestroy");
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.stopRadarInfo();
		if (registeredRevGeoReceiver != null) {
			getApplicationContext().unregisterReceiver(registeredRevGeoReceiver);
			registeredRevGeoReceiver = null;
			intentFilterGPS = null;
		}
	}

	/**
	 * Richtet Karte, Overlays und den Empfaenger fuer die Reverse-Geocoding-Ergebnisse ein.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "Overview OnStart");
		
		// Add map into activity
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
	    // Clearing the flag right after use keeps later onStart calls, such as returning from
	    // another screen, from repeating the version check.
	    myApplication.handleMainActivityStart(this, doPerformVersionCheck);
	    doPerformVersionCheck=false;

		// Locating the MapView (in Layout)
		mOSMap = (MapView) findViewById(R.id.mymap);
		// Built-in zoom buttons are hidden; pinch zoom stays available.
		mOSMap.setBuiltInZoomControls(false);
		mOSMap.setMultiTouchControls(true);

		// One resource proxy is shared by both overlays created below.
		ResourceProxy mResourceProxy = new ResourceProxyImpl(
				getApplicationContext());

		// Adding info to MapController
		mOSMap.getController().setZoom(14);

		// Drawable Dot
		final Drawable icon = this.getResources().getDrawable(R.drawable.dot);

		// Static overlay
		overlay = new MyOverlay(icon, mResourceProxy);
		// onStart runs on every return to this activity, so the overlay list is cleared first;
		// without this, overlays from earlier starts would pile up on the map.
		mOSMap.getOverlays().clear();
		mOSMap.getOverlays().add(overlay);

        // On each scroll the dot marker is moved to the new map centre; scroll and zoom events are
        // both returned unconsumed.
        mOSMap.setMapListener(new MapListener() 
        {
            public boolean onScroll(final ScrollEvent e) 
            {
            	Log.d(TAG, "OnScroll");
                IGeoPoint gp=e.getSource().getMapCenter();
                // E6 values are microdegrees; dividing by 1e6 gives degrees, e.g. 48137000 becomes
                // 48.137.
                double latitude=gp.getLatitudeE6()/1e6;
                double longitude=gp.getLongitudeE6()/1e6;
            	OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription",new GeoPoint(latitude,longitude));

        		final Drawable icon = OverviewActivity.this.getResources().getDrawable(R.drawable.dot);

        		// Remove item
        		mMyLocationOverlay.removeAllItems();
        		// Adding new item
        		mMyLocationOverlay.addItem(oItem);

        		// Setting the background marker
        		int markerWidth = icon.getIntrinsicWidth();
        		int markerHeight = icon.getIntrinsicHeight();
        		// A drawable has empty bounds until set, so the marker is given its intrinsic size
        		// anchored at its top-left corner.
        		icon.setBounds(0, 0, markerWidth, markerHeight);
        		oItem.setMarker(icon);

               return false;
            }
            public boolean onZoom(final ZoomEvent e) 
            {
                return false;
            }
        });

		
		
		// Item container
		ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
		MapController mapControl = mOSMap.getController();
		// Null when the application has no position yet; then the marker overlay starts empty and
		// the map keeps its default centre.
		Store.FavouriteLocation tmp=((TaxiApplication) getApplication()).getCurrentLocation();
		if (tmp!=null) {
			// eine gueltige Position ist gesetzt
			currentLocation=tmp;
			// Degrees are scaled by 1E6 and truncated to int for the E6 GeoPoint constructor, e.g.
			// 9.5 becomes 9500000.
			GeoPoint newPoint= new GeoPoint((int)(currentLocation.latitude*1E6),(int)(currentLocation.longitude*1E6));
			mapControl.animateTo(newPoint);
			// Passing true clears the address field, copies this point into
			// TaxiApplication.currentLocation and sends a reverse-geocoding request for it.
			overlay.update(mOSMap, true, newPoint);
			OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", newPoint);

			items.add(oItem);
	
			// Setting the background marker
			int markerWidth = icon.getIntrinsicWidth();
			int markerHeight = icon.getIntrinsicHeight();
			icon.setBounds(0, 0, markerWidth, markerHeight);
			oItem.setMarker(icon);
		}
		// Create marker overlay
		mMyLocationOverlay = new ItemizedIconOverlay<OverlayItem>(
				items,
				new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
					@Override
					public boolean onItemLongPress(final int index,
							final OverlayItem item) {
						return false;
					}

					@Override
					public boolean onItemSingleTapUp(final int index,
							final OverlayItem item) {
						// Single taps on the marker are reported as handled; long presses are left
						// to other listeners.
						return true;
					}
				}, mResourceProxy) {
			// Every touch on this overlay rewrites the address field from locInfo; its update
			// ignores the move flag and the centre it is given.
			public boolean onTouchEvent(MotionEvent e, MapView mapView) {
				update(mapView,e.getAction()==MotionEvent.ACTION_MOVE,mapView.getMapCenter());
				return super.onTouchEvent(e, mapView);
			}
			public void update(MapView map, boolean updateLocation,
					IGeoPoint iGeoPoint) {
				Log.d(TAG, "overlay:Update");
				TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
				results.setText(locInfo);
			}
		};

		// Add the marker overlay to the map
		mOSMap.getOverlays().add(mMyLocationOverlay);

		// Refresh
		mOSMap.invalidate();

		// The filter is null on the first start and after onDestroy, so the receiver is registered
		// once per activity instance even though onStart repeats.
		if (intentFilterGPS == null) {
			intentFilterGPS = new IntentFilter(
					"com.elledor.taxibutton.intent.action.BROADCASTREVGEO");
			registeredRevGeoReceiver = overlay.mRevGeocodeReceiver;
	        // The permission is the app's own signature permission, so other apps cannot send to this receiver.
	        getApplicationContext().registerReceiver(registeredRevGeoReceiver, intentFilterGPS, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}

		// Shows the map hint dialog on the very first start only.
		doTestForInitialHelp();
		
	    // Radar-Info anfordern!
        myApplication.resetRadarInfo();
	    // Radar info is reset and requested again on every start; onDestroy stops it.
	    myApplication.getRadarInfo();
	}

	
	// ===========================================================
	// Methods
	// ===========================================================
	IntentFilter intentFilterGPS;
	/**
	 * The receiver object actually registered, kept so onDestroy unregisters the same instance
	 * even after the overlay has been replaced.
	 */
	private BroadcastReceiver registeredRevGeoReceiver;
	
	/**
	 * Uses this activity's private preferences. firstStart defaults to true when absent and is
	 * committed as false before the dialog opens, so the hint appears once per install even if it
	 * is dismissed without pressing OK.
	 */
	private void doTestForInitialHelp(){
		// Testen, ob somit irgendwann gestartet die App zum ersten Mal...
		SharedPreferences p= this.getPreferences(Context.MODE_PRIVATE);
		
		if(p.getBoolean("firstStart", true)){
			// Im ersten Aufruf gleich einen kurzen Hinweis schreiben, wie mit der Karte umzugehen ist!

			// Flag entsprechend umsetzen
			p.edit().putBoolean("firstStart", false).commit();
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder
	        .setTitle(R.string.Alert_AdviceToMoveMap_Title)
	        .setMessage(R.string.Alert_AdviceToMoveMap_Message)
	        .setPositiveButton(R.string.Button_OK, null)
	        .show();
		}
	}
	
	/**
	 * Overlay that reacts to touches by clearing the address field and, when the finger lifts,
	 * asking for the address of the map centre. It also receives and parses the reply. Its own
	 * item list is only appended to in update, and size reports that list's length.
	 */
	private class MyOverlay extends ItemizedOverlay<OverlayItem> {

		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		private Drawable mDrawable;
		/**
		 * Built together with the overlay on the UI thread, so parsed results posted to it are
		 * shown on the thread that may touch views.
		 */
		private GeocoderHandler geohandler=new GeocoderHandler();
		private static final String TAG = "Taxi-eng";

		/**
		 * Receives the reverse geocoding result broadcast
		 */
		public BroadcastReceiver mRevGeocodeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "in mRevGeocodeReceiver");
				String response = intent.getExtras().getString("jsonstring");
				if(DataManager.strGeoservice.equals("yahoo")){
					parseYahooResponse(response);
				}else {
					parseOSMResponse(response);
				}
			}
		};

		/**
		 * Executed by the overlay on Touch or Update. Basically fetches MapView Center and location and later by the Geocoder is translated 
		 */
		public boolean onTouchEvent(MotionEvent e, MapView mapView) {
			Log.d(TAG, "onTouchEvent");
			// Only ACTION_UP, the finger lifting, triggers a geocoding request; down and move
			// events just blank the address field.
			update(mapView, e.getAction() == MotionEvent.ACTION_UP);
			return super.onTouchEvent(e, mapView);
		}


		/**
		 * Will run the usual update
		 * 
		 * @param mapView
		 * @param updateLocation
		 */
		public void update(MapView mapView, boolean updateLocation) {
			Log.d(TAG, "update");
			update(mapView, updateLocation, mapView.getMapCenter());
		}

		/**
		 * A message with what 1 carries the address in its bundle; any other value yields null.
		 * That value is only logged, and the view is filled from locInfo, which the parser set
		 * before posting.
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
				Log.d(TAG, result+"");
				TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
				results.setText(locInfo);
			}
		}

		public MyOverlay(Drawable pDefaultMarker, ResourceProxy pResourceProxy) {
			super(pDefaultMarker, pResourceProxy);
			mDrawable = pDefaultMarker;
		}
		
		/**
		 * Returns the value for key, or an empty string when the key is absent. For example, a
		 * reply without house_number yields "Main St " with a trailing space in the display.
		 */
		public String getJSONString(JSONObject job, String key) {
			String result;
			try {
				result=job.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
				result=new String("");
			}
			return result;
		}
		

		/**
		 * Handles the returned JSON string and writes a readable address to
		 * information display String
		 * 
		 * @param response
		 */

		public void parseOSMResponse(String response) {
			Log.d(TAG, "parseOSMResponse");
			Log.d(TAG, response);
			Log.d(TAG,""+response.length());
			try {
				// Expects a top-level object with lat, lon and an address object holding road,
				// house_number, city and postcode; if the address object is missing, JSONException
				// is caught below and nothing is changed.
				JSONObject jobb=new JSONObject(response);
				JSONObject address=jobb.getJSONObject("address");
				String street=getJSONString(address,"road");
				String house=getJSONString(address,"house_number");
				String city=getJSONString(address,"city");
				String zip=getJSONString(address,"postcode");
				String latitude=getJSONString(jobb,"lat");
				String longitude=getJSONString(jobb,"lon");
				Log.d(TAG,"Kontrolle");
				Log.d(TAG,"Street/House "+street+" "+house);
				Log.d(TAG,"Zip/City"+zip+" "+city);
				
				// Publishes a fresh location object through the static
				// TaxiApplication.currentLocation and formats locInfo; road "Main St",
				// house_number "5", postcode "12345" and city "Town" give "Main St 5\n12345 Town".
				Store.FavouriteLocation newLocation=new Store.FavouriteLocation();
				newLocation.latitude=Double.parseDouble(latitude);
				newLocation.longitude=Double.parseDouble(longitude);
				newLocation.street=street;
				newLocation.streetNumber=house;
				newLocation.city=city;
				
				// Uebernehme Ergebnis
				TaxiApplication.currentLocation=newLocation;
				// Erzeuge String fuer Activity-Display
				
				String strLocation=newLocation.street+" "+newLocation.streetNumber;
				// Jetzt Zip+City hinzufuegen
				locInfo=strLocation+"\n"+zip+" "+city;
				
				String resultstring=locInfo;
				Log.d(TAG, "Resultstring: ");
				Log.d(TAG, resultstring);
				

				// Built from concatenation, resultstring cannot be null here, so the message
				// always has what 1 and carries the address bundle to geohandler.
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
		 * Handles the returned JSON string and writes a readable address to
		 * information display String
		 * 
		 * @param response
		 */
		public void parseYahooResponse(String response) {
			Log.d(TAG, "parseYahooResponse");
			Log.d(TAG, response);
			Log.d(TAG,""+response.length());
			try {
				JSONObject jobb=new JSONObject(response);
				// Uses only the first entry of ResultSet.Results; an empty array makes
				// getJSONObject throw JSONException, caught below, leaving the location and
				// display unchanged.
				JSONObject resultset=jobb.getJSONObject("ResultSet");
				JSONArray results=resultset.getJSONArray("Results");
				JSONObject result=results.getJSONObject(0);
				String street=getJSONString(result,"street");
				String house=getJSONString(result,"house");
				String city=getJSONString(result,"city");
				String zip=getJSONString(result,"postal");
				String latitude=getJSONString(result,"latitude");
				String longitude=getJSONString(result,"longitude");
				Log.d(TAG,"Kontrolle");
				Log.d(TAG,"Street/House "+street+" "+house);
				Log.d(TAG,"Zip/City"+zip+" "+city);
				
				Store.FavouriteLocation newLocation=new Store.FavouriteLocation();
				// Field names differ from the OSM reply (house, postal, latitude, longitude), but
				// the same location object and locInfo format are built.
				newLocation.latitude=Double.parseDouble(latitude);
				newLocation.longitude=Double.parseDouble(longitude);
				newLocation.street=street;
				newLocation.streetNumber=house;
				newLocation.city=city;
				
				// Uebernehme Ergebnis
				TaxiApplication.currentLocation=newLocation;
				// Erzeuge String fuer Activity-Display
				
				String strLocation=newLocation.street+" "+newLocation.streetNumber;
				// Jetzt Zip+City hinzufuegen
				locInfo=strLocation+"\n"+zip+" "+city;
				
				String resultstring=locInfo;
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
		 * Only sends the request; the address arrives later as the broadcast handled by
		 * mRevGeocodeReceiver. Note the parameter order is longitude then latitude, while the
		 * TaxiApplication calls take latitude first.
		 */
		public void getAddressFromLocation(double longitude, double latitude,
				Context context, Handler target) {
			Log.d(TAG, "getAddressFromLocation");
			
			TaxiApplication myApplication = TaxiApplication
					.getInstance(context);

			// Je nach eingestelltem Geo-Service anfragen
			if(DataManager.strGeoservice.equals("yahoo")){
				myApplication.doRequestYahooReverseGeocoding(latitude, longitude);
			}else {
				myApplication.doRequestOSMReverseGeocoding(latitude, longitude);
				
			}
		}

		/**
		 * The Real Workhorse
		 * 
		 * @param map
		 * @param updateLocation
		 * @param iGeoPoint
		 */
		public void update(MapView map, boolean updateLocation,
				IGeoPoint iGeoPoint) {
			// Always empties locInfo and ends by writing it to the address field, so the field
			// stays blank until the geocoding reply's handler fills it.
			Log.d(TAG, "overlay:Update");
			// Clear the screen

			locInfo = "";
			currentLocation=null;
			// User has let go, display the information
			Log.d(TAG, "Update");
			if (updateLocation) {
				double latitude=iGeoPoint.getLatitudeE6()/1e6;
				double longitude=iGeoPoint.getLongitudeE6()/1e6;
				Log.d(TAG, ""+latitude);
				Log.d(TAG, ""+longitude);
				// Writes into the existing TaxiApplication.currentLocation object, which must be
				// non-null here; the parsers later replace that object with a new one.
				TaxiApplication.currentLocation.latitude=latitude;
				TaxiApplication.currentLocation.longitude=longitude;
				// Do the reverse geocoding asynchronously
				getAddressFromLocation(longitude,latitude, getApplicationContext(), new GeocoderHandler());

				OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription",new GeoPoint(52370816, 9735936));
				mOverlays.add(oItem);

				// Setting the background marker
				int markerWidth = mDrawable.getIntrinsicWidth();
				int markerHeight = mDrawable.getIntrinsicHeight();
				mDrawable.setBounds(0, 0, markerWidth, markerHeight);
				oItem.setMarker(mDrawable);
			}
			TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
			results.setText(locInfo);

		}

		/**
		 * Counts the items appended by update calls with updateLocation true.
		 */
		public int size() {
			return mOverlays.size();
		}

		/**
		 * Don't need the function for this purpose. That is why returning false
		 */
		public boolean onSnapToItem(int arg0, int arg1, Point arg2, MapView arg3) {
			return false;
		}

		@Override
		protected OverlayItem createItem(int i) {
			return null;
		}

	}

	/**
	 * Dispatches on the clicked view's id; each button wired up in onCreate has one branch.
	 */
	public void onClick(View v) {
		// In Abhaengigkeit vom Button

		// Aktuelle-Position
		if (v.getId() == R.id.abholort_aktuelle_pos_btn) {
			MapView map = (MapView) findViewById(R.id.mymap);
			MapController mapControl = map.getController();

			// Re-centres on the application's stored location: animates the map there, starts
			// geocoding through overlay.update and replaces the dot marker. With no stored
			// location only a failure toast is shown.
			Store.FavouriteLocation tmp=((TaxiApplication) getApplication()).getCurrentLocation();
			if (tmp!=null) {
				currentLocation=tmp;
				GeoPoint newPoint= new GeoPoint((int)(currentLocation.latitude*1E6),(int)(currentLocation.longitude*1E6));
				mapControl.animateTo(newPoint);
				overlay.update(map, true, newPoint);
				Toast.makeText(this,R.string.TOAST_LocatingSuccess,Toast.LENGTH_SHORT).show();

				OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", newPoint);

				// Das Bild, was auf dem Overlay angezeigt wird!
				final Drawable icon = this.getResources().getDrawable(R.drawable.dot);

				// Remove item
				mMyLocationOverlay.removeAllItems();
				// Adding new item
				mMyLocationOverlay.addItem(oItem);

				// Setting the background marker
				int markerWidth = icon.getIntrinsicWidth();
				int markerHeight = icon.getIntrinsicHeight();
				icon.setBounds(0, 0, markerWidth, markerHeight);
				oItem.setMarker(icon);
			}else {
				// ErrorToast
				Toast.makeText(this,R.string.TOAST_LocatingFails,Toast.LENGTH_SHORT).show();
			}
		}

		// Button zum Taxi-Rufen
		else if (v.getId() == R.id.abholort_ok_btn) {
			// Springe weiter zum Rufzentrum
			startActivity(new Intent(this, TaxiRufenActivity.class));
		}

		else if (v.getId() == R.id.abholort_fav_hinzufuegen_btn) {
			startActivity(new Intent(this, FavoritenActivity.class));
		}

		// Manuelle Eingabe
		else if (v.getId() == R.id.BtnManuellEingabe) {
			// Alles loeschen, was momentan an Locations-Informationen gesetzt
			TaxiApplication.currentLocation.street="";
			// Street, number and city on the shared location object are blanked before the booking
			// screen opens, leaving only its coordinates; the object must already exist.
			TaxiApplication.currentLocation.streetNumber="";
			TaxiApplication.currentLocation.city="";
			
			startActivity(new Intent(this, TaxiRufenActivity.class));
		}

		// Button Mehr Optionen
		else if (v.getId() == R.id.abholort_mehroptionen) {
			Button ArrowButton = (Button) findViewById(R.id.abholort_mehroptionen);

			// INVISIBLE hides the second button bar but keeps its layout space, so the surrounding
			// views do not shift when it toggles.
			if(buttonbarflag==0){
				buttonbar2.setVisibility(LinearLayout.VISIBLE);
				buttonbarflag=1;
				ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_less, 0);
			}else{
				buttonbar2.setVisibility(LinearLayout.INVISIBLE);
				ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
				buttonbarflag=0;
			}

		}

		// Help
		else if (v.getId() == R.id.abholort_help) {
			startActivity(new Intent(this, HelpActivity.class));
		}

		// Impressum
		else if (v.getId() == R.id.abholort_impressum) {
			startActivity(new Intent(this, AboutActivity.class));
		}

		// TELEFON CALL
		else if (v.getId() == R.id.button1) {
			try {
			    Intent callIntent = new Intent(Intent.ACTION_CALL);
			    // ACTION_CALL starts the call to DataManager.strPhone at once, without a dialler
			    // confirmation; if no activity handles it, the failure is only logged.
			    callIntent.setData(Uri.parse("tel:" + DataManager.strPhone));
			    startActivity(callIntent);
			} catch (ActivityNotFoundException activityException) {
			    Log.d(TAG, "Call failed");
			}
		}
		
		// Profil
		else if (v.getId() == R.id.abholort_profil) {
			Log.d(TAG, "Profile");
			startActivity(new Intent(this, ProfileActivity.class));
		}
	}
}
