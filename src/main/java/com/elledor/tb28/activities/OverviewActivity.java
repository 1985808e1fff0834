/*
 * Runs the map screen where the user picks a pickup location and reaches the app's other screens.
 * onStart rebuilds the map, its two overlays and a broadcast receiver for reverse-geocoding
 * results. Touches, the current-position button and map scrolls feed the map center into
 * MyOverlay.update, which stores the coordinates in TaxiApplication.currentLocation and asks the
 * application for an address lookup. The reply arrives as a broadcast JSON string and is parsed by
 * the provider named in DataManager.strGeoservice. The parsed address replaces
 * TaxiApplication.currentLocation and locInfo, then a message to GeocoderHandler refreshes the
 * address text field. onStop unregisters the receiver, and the next onStart registers it again.
 */
package com.elledor.tb28.activities;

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

import com.elledor.tb28.DataManager;
import com.elledor.tb28.R;
import com.elledor.tb28.ResourceProxyImpl;
import com.elledor.tb28.Store;
import com.elledor.tb28.TaxiApplication;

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
	 * 0 while the second button bar is hidden, 1 while it is shown; only the more-options button
	 * flips it.
	 */
	private int buttonbarflag = 0;

	private LinearLayout buttonbar2;
	/**
	 * Address text shown under the map in the form "street number\nzip city", for example "Main St
	 * 5\n12345 Town". MyOverlay.update clears it and the response parsers rebuild it.
	 */
	private String locInfo;
	/**
	 * Recreated in every onStart; its receiver is the one registered and later unregistered.
	 */
	private MyOverlay overlay;

	/**
	 * True only for the first onStart after a fresh creation; onStart passes it on and then clears
	 * it, so a restart or a recreated activity skips the check.
	 */
	private boolean doPerformVersionCheck;

	public MapView mOSMap;
	/**
	 * Non-null exactly while overlay.mRevGeocodeReceiver is registered, so it also serves as the
	 * registration flag.
	 */
	IntentFilter intentFilterGPS;
	/**
	 * Holds the visible center marker; each replacement removes all items before adding one.
	 */
	ItemizedIconOverlay<OverlayItem> mMyLocationOverlay;

	// currentLocation: aktuell bestimmter Ort

	private Store.FavouriteLocation currentLocation;
	private boolean infoComplete;
	private boolean infoCompleteCity;
	
	/**
	 * Action of the broadcasts that carry a reverse-geocoding reply in the extra "jsonstring"; the
	 * receiver is registered for this action only.
	 */
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";
	
	public final Handler handler = new Handler();

	@Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
		Log.d(TAG,"Overview OnResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
		Log.d(TAG,"Overview OnPause");
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A null bundle means a fresh start rather than a recreation after, for example, rotation.
		this.doPerformVersionCheck = (savedInstanceState == null);

		setTheme(android.R.style.Theme_Black);
		setContentView(R.layout.overview);

		Button abholbutton = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
		abholbutton.setOnClickListener(this);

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

		// Starts in whatever visibility the layout gives it; the more-options button toggles it.
		buttonbar2 = (LinearLayout) findViewById(R.id.abholort_buttonbar2);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG,"Overview OnDestroy");
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		// Pairs with resetRadarInfo and getRadarInfo, which onStart calls each time the screen
		// becomes visible.
		myApplication.stopRadarInfo();
	}

	@Override
	public void onStop() {
		// Unregister Receiver; onStart registers it again
		if (intentFilterGPS != null) {
			// Must use the application context and the same receiver instance that onStart
			// registered; clearing the filter lets the next onStart register the new overlay's
			// receiver.
			getApplicationContext().unregisterReceiver(
					overlay.mRevGeocodeReceiver);
			intentFilterGPS = null;
		}
		super.onStop();
	}

	public void onStart() {

		super.onStart();
		Log.d(TAG,"Overview OnStart");

		// Hier werden die Abläufe automatisiert:
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.handleMainActivityStart(this, doPerformVersionCheck);
		this.doPerformVersionCheck = false;

		mOSMap = (MapView) findViewById(R.id.mymap);
		mOSMap.setBuiltInZoomControls(false);
		mOSMap.setMultiTouchControls(true);
		final ResourceProxy mResourceProxy = new ResourceProxyImpl(
				getApplicationContext());

		// Zoom is fixed at 14 before any centering, so each onStart resets the zoom the user
		// chose.
		mOSMap.getController().setZoom(14);

		final Drawable icon = getResources().getDrawable(
				R.drawable.dot);
		
		overlay = new MyOverlay(
				icon, mResourceProxy);
	
		// onStart runs on every return to the screen; clearing drops the previous start's overlays
		// so they do not pile up.
		mOSMap.getOverlays().clear();
		mOSMap.getOverlays().add(overlay);
		// Zoom events are ignored, and each scroll moves the marker to the new map center.
		mOSMap.setMapListener(new MapListener() {

			public boolean onZoom(final ZoomEvent e) {
				return false;
			}

			public boolean onScroll(final ScrollEvent e) {
				
				Log.d(TAG,"OnScroll");
				
				IGeoPoint gp = e.getSource().getMapCenter();
				// Converts integer microdegrees to degrees, for example 48137000 / 1E6 = 48.137.
				double latitude = (double) gp.getLatitudeE6() / 1E6;
				double longitude = (double) gp.getLongitudeE6() / 1E6;
								

				// replace the marker with one at the new map center
				
	            OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(latitude, longitude));
	            
	            final Drawable icon = getResources().getDrawable(
	    				R.drawable.dot);
	            mMyLocationOverlay.removeAllItems();
	            mMyLocationOverlay.addItem(oItem);
	            // A drawable loaded from resources has empty bounds; without these it would be
	            // drawn at zero size.
	            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
	            oItem.setMarker(icon);

				return false;
			}
		});

		// Stays empty when the application has no location yet, so the marker overlay then starts
		// with no item.
		ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
		
		    
			MapController mapControl = mOSMap.getController();
			Store.FavouriteLocation tmp = ((TaxiApplication) getApplication())
					.getCurrentLocation();
			if (tmp != null) {
				currentLocation = tmp;
				// Degrees times 1e6 are cast to int, which truncates toward zero: 9.7359368
				// becomes 9735936.
				GeoPoint newPoint = new GeoPoint(
						(int) (currentLocation.latitude * 1e6),
						(int) (currentLocation.longitude * 1e6));
				mapControl.animateTo(newPoint);
				
				// Passing true starts an address lookup for this point.
				overlay.update(mOSMap, true, (IGeoPoint) newPoint);
				
		           
	            OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", newPoint);
	            items.add(oItem);
	            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
	            oItem.setMarker(icon);
			}
	    
	    // A single tap is consumed (true) and a long press is not. The subclass refreshes the
	    // address field on every touch.
	    mMyLocationOverlay = 
        	 new ItemizedIconOverlay<OverlayItem>(items,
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
			
	    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
	    
		    // This update only copies locInfo into the text field; the flag and the point it
		    // receives are not used.
		    update(mapView, e.getAction() == MotionEvent.ACTION_MOVE, mapView.getMapCenter());
		    return super.onTouchEvent(e, mapView);
		}
	        
		public void update(MapView map, boolean geocode, IGeoPoint iGeoPoint) {
	
			Log.d(TAG,"overlay:Update");
	
			TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
			results.setText(locInfo);
		}
		
	};
	        
	     mOSMap.getOverlays().add(mMyLocationOverlay);
	     mOSMap.invalidate();
		
	
		// Register Receiver
		if (intentFilterGPS == null) {
			intentFilterGPS = new IntentFilter(
					ACTION_BROADCASTREVGEO);
			getApplicationContext().registerReceiver(
					overlay.mRevGeocodeReceiver, intentFilterGPS);
		}
	doTestForInitialHelp();
	// The reset comes before the fetch, so the radar data is requested fresh on each start.
	myApplication.resetRadarInfo();
	myApplication.getRadarInfo();
	}

	/*
	 * Prüfe, ob dieses Programm schon einmal gestartet wurde;
	 * 
	 * Wenn noch nicht, dann rufe eine Dialog auf, der aufruft, die Karte zu
	 * bewegen
	 */

	private void doTestForInitialHelp() {
		// Activity-private preferences. The flag is written before the dialog appears, so the hint
		// shows only on the first start.
		SharedPreferences p = getPreferences(MODE_PRIVATE);
		if (p.getBoolean("firstStart", true)) {
			// Speichere den Wert, dass schon einmal gestartet wurde
			p.edit().putBoolean("firstStart", false).commit();

			// Starte Dialog
			new AlertDialog.Builder(this)
					.setTitle(R.string.Alert_AdviceToMoveMap_Title)
					.setMessage(R.string.Alert_AdviceToMoveMap_Message)
					.setPositiveButton(R.string.Button_OK, null)
					.show();
		}

	}
	public void onClick(View v) {
		int id = v.getId();

		// Recenters on the location the application holds and geocodes it; when none is known,
		// only a failure toast is shown.
		if (id == R.id.abholort_aktuelle_pos_btn) {

				MapView map = (MapView) findViewById(R.id.mymap);
				MapController mapControl = map.getController();
				Store.FavouriteLocation tmp = ((TaxiApplication) getApplication())
						.getCurrentLocation();
				if (tmp != null) {
					currentLocation = tmp;
					GeoPoint newPoint = new GeoPoint(
							(int) (currentLocation.latitude * 1e6),
							(int) (currentLocation.longitude * 1e6));
					mapControl.animateTo(newPoint);
					overlay.update(map, true, (IGeoPoint) newPoint);
					Toast.makeText(this, R.string.TOAST_LocatingSuccess,
							Toast.LENGTH_SHORT).show();
					
					
		            OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", newPoint);
		            final Drawable icon = getResources().getDrawable(
		    				R.drawable.dot);
		            mMyLocationOverlay.removeAllItems();
		            mMyLocationOverlay.addItem(oItem);
		            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		            oItem.setMarker(icon);		
		          
				} else {
					Toast.makeText(this, R.string.TOAST_LocatingFails,
							Toast.LENGTH_SHORT).show();
				}
			
		} else if (id == R.id.abholort_ok_btn) {
			Intent i = new Intent(this, TaxiRufenActivity.class);
			startActivity(i);
		} else if (id == R.id.abholort_fav_hinzufuegen_btn) {

			Intent i = new Intent(this, FavoritenActivity.class);
			startActivity(i);

		} else if (id == R.id.BtnManuellEingabe) {
			// currentLocation wird auf leere Adresse gesetzt

			TaxiApplication.currentLocation.street = "";
			// Only the address fields are blanked; latitude and longitude stay as they were.
			TaxiApplication.currentLocation.streetNumber = "";
			TaxiApplication.currentLocation.city = "";

			// Same target as the OK button, but the next screen gets an empty address.
			Intent i = new Intent(
					this, TaxiRufenActivity.class);
			startActivity(i);

		} else if (id == R.id.abholort_mehroptionen) {
			Button ArrowButton = (Button) findViewById(R.id.abholort_mehroptionen);
			// INVISIBLE hides the bar but keeps its layout space, so the map does not change size.
			if (buttonbarflag == 0) {
				buttonbar2.setVisibility(View.VISIBLE);
				buttonbarflag = 1;
				ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.icon_less, 0);
			} else {
				buttonbar2.setVisibility(View.INVISIBLE);
				ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.icon_more, 0);
				buttonbarflag = 0;
			}
		} else if (id == R.id.abholort_help) {
			Intent i = new Intent(
					this, HelpActivity.class);
			startActivity(i);
		} else if (id == R.id.abholort_impressum) {
			Intent i = new Intent(
					this, AboutActivity.class);
			startActivity(i);
		} else if (id == R.id.button1) {
			try {
				// ACTION_CALL dials at once instead of opening the dialer. If no activity handles
				// it, the failure is only logged and the user sees nothing.
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + DataManager.strPhone));
				startActivity(callIntent);
			} catch (ActivityNotFoundException activityException) {
				Log.d(TAG, "Call failed");
			}

		} else if (id == R.id.abholort_profil) {
			Log.d(TAG, "Profile");
			Intent i = new Intent(this, ProfileActivity.class);
			startActivity(i);
		}

	}

	//
	// Helper Klassen
	//

	private class MyOverlay extends ItemizedOverlay<OverlayItem> {

		private static final String TAG = "Taxi-eng";
		/**
		 * Backing list for size(); each geocoded update appends one item and nothing removes them.
		 */
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		private Drawable mDrawable;
		/**
		 * Created on the main thread during onStart, so the parsers' messages are handled there
		 * and may touch views.
		 */
		private GeocoderHandler geohandler = new GeocoderHandler();

		// receives the reverse geocoding result as a JSON string
		public BroadcastReceiver mRevGeocodeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG,"in mRevGeocodeReceiver");
				// Any provider value other than "yahoo" is treated as an OSM reply.
				String jsonstring = intent.getExtras().getString("jsonstring");
				if (DataManager.strGeoservice.equals("yahoo")) {
					parseYahooResponse(jsonstring);
				} else {
					parseOSMResponse(jsonstring);
				}
			}
		};

		public MyOverlay(Drawable pDefaultMarker, ResourceProxy pResourceProxy) {
			super(pDefaultMarker, pResourceProxy);
			mDrawable = pDefaultMarker;
		}

		@Override
		protected OverlayItem createItem(int arg0) {
			return null;
		}

		@Override
		public boolean onSnapToItem(int x, int y, Point snapPoint,
				MapView mapView) {
			return false;
		}

		@Override
		public boolean onTouchEvent(MotionEvent e, MapView mapView) {
			Log.d(TAG,"onTouchEvent");
			// Only lifting the finger (ACTION_UP) triggers a lookup of the map center, so dragging
			// does not send a request for every move.
			update(mapView, e.getAction() == MotionEvent.ACTION_UP);
			return super.onTouchEvent(e, mapView);
		}

		@Override
		public int size() {
			return mOverlays.size();
		}

		public void update(MapView mapView, boolean geocode) {			
			Log.d(TAG,"update");
			update(mapView, geocode, mapView.getMapCenter());
		}

		/**
		 * getString throws JSONException when the key is missing; the exception is logged and ""
		 * is returned, so a missing field shows as empty text.
		 */
		public String getJSONString(JSONObject job, String element) {
			String tmp = null;
			try {
				tmp = job.getString(element);
			} catch (JSONException e1) {
				e1.printStackTrace();
				tmp = new String("");
			}
			return tmp;
		}

		/**
		 * Reads road, house_number, city and postcode from the nested "address" object, and lat
		 * and lon from the top level. A missing "address" object raises JSONException, which is
		 * caught, and then nothing is updated.
		 */
		public void parseOSMResponse(String jsonstring) {
			Log.d(TAG,"parseOSMResponse");
			Log.d(TAG,jsonstring);
			Log.d(TAG,""+jsonstring.length());
			String strStreet = null;
			String strHouseNumber = null;
			String strCity = null;
			String strZIP = null;
			String strLat = null;
			String strLong = null;

			String resultstring = null;

			try {

				JSONObject jobb = new JSONObject(jsonstring);
				JSONObject jobAddress = jobb.getJSONObject("address");

				strStreet = getJSONString(jobAddress, "road");
				strHouseNumber = getJSONString(jobAddress, "house_number");
				strCity = getJSONString(jobAddress, "city");
				strZIP = getJSONString(jobAddress, "postcode");
				strLat = getJSONString(jobb, "lat");
				strLong = getJSONString(jobb, "lon");

				Log.d(TAG,"Kontrolle");
				Log.d(TAG,"Street/House "+strStreet+" " +strHouseNumber);
				Log.d(TAG,"Zip/City"+strZIP+" "+strCity);

				Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
				newLocation.latitude = Double.parseDouble(strLat);
				newLocation.longitude = Double.parseDouble(strLong);

				newLocation.street = strStreet;
				newLocation.streetNumber = strHouseNumber;
				newLocation.city = strCity;
				// Replaces the shared object instead of changing it, so a reference taken earlier
				// keeps the old values.
				TaxiApplication.currentLocation = newLocation;

				locInfo = newLocation.street + " " + newLocation.streetNumber;
				locInfo += "\n" + strZIP + " " + strCity;
				resultstring = locInfo;
				Log.d(TAG,"Resultstring: ");
				Log.d(TAG,resultstring);
				Message msg = Message.obtain();
				msg.setTarget(geohandler);
				// In what 1 the text travels under "address"; GeocoderHandler treats any other
				// what as no result.
				if (resultstring != null) {
					msg.what = 1;
					Bundle bundle = new Bundle();
					bundle.putString("address", resultstring);
					msg.setData(bundle);
				} else
					msg.what = 0;
				// Posts to geohandler's looper, so the text field is refreshed after this
				// broadcast callback returns.
				msg.sendToTarget();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Uses only the first element of ResultSet.Results. An empty array makes getJSONObject(0)
		 * throw JSONException, which is caught, and then nothing changes.
		 */
		public void parseYahooResponse(String jsonstring) {
			Log.d(TAG,"parseYahooResponse");
			Log.d(TAG,jsonstring);
			Log.d(TAG,""+jsonstring.length());
			String strStreet = null;
			String strHouseNumber = null;
			String strCity = null;
			String strZIP = null;
			String strLat = null;
			String strLong = null;

			String resultstring = null;

			try {

				JSONObject jobb = new JSONObject(jsonstring);
				JSONObject ResultSet = jobb.getJSONObject("ResultSet");
				JSONArray Results = ResultSet.getJSONArray("Results");
				JSONObject Result1 = Results.getJSONObject(0);

				strStreet = getJSONString(Result1,"street");
				strHouseNumber = getJSONString(Result1,"house");
				strCity = getJSONString(Result1,"city");
				strZIP = getJSONString(Result1,"postal");
				strLat = getJSONString(Result1,"latitude");
				strLong = getJSONString(Result1,"longitude");

				Log.d(TAG,"Kontrolle");
				Log.d(TAG,"Street/House "+strStreet+" " +strHouseNumber);
				Log.d(TAG,"Zip/City"+strZIP+" "+strCity);

				Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
				newLocation.latitude = Double.parseDouble(strLat);
				newLocation.longitude = Double.parseDouble(strLong);

				newLocation.street = strStreet;
				newLocation.streetNumber = strHouseNumber;
				newLocation.city = strCity;
				TaxiApplication.currentLocation = newLocation;

				locInfo = newLocation.street + " " + newLocation.streetNumber;
				locInfo +=  "\n" + strZIP + " " + strCity;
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
		 * Takes longitude first but hands latitude first to the application. The address is not
		 * returned here; it comes back later as an ACTION_BROADCASTREVGEO broadcast.
		 */
		public void getAddressFromLocation(double longitude, double latitude,
				Context context, Handler handler) {
			
			Log.d(TAG,"getAddressFromLocation");
			TaxiApplication myApplication = TaxiApplication
					.getInstance(context);
			if (DataManager.strGeoservice.equals("yahoo")) {
				myApplication.doRequestYahooReverseGeocoding(latitude, longitude);
			} else {
				myApplication.doRequestOSMReverseGeocoding(latitude, longitude);

			}

		}
		
		/**
		 * Clears locInfo and the activity's currentLocation first, so the address field stays
		 * blank until a reply is parsed. With geocode set, it stores the point's coordinates and
		 * requests the lookup.
		 */
		public void update(MapView map, boolean geocode, IGeoPoint iGeoPoint) {

			Log.d(TAG,"overlay:Update");
			locInfo = "";
			currentLocation = null;

			OverlayItem oItem;

			Log.d(TAG,"Update");

			if (geocode) {
				double lat = (double) iGeoPoint.getLatitudeE6() / 1E6;
				double lon = (double) iGeoPoint.getLongitudeE6() / 1E6;

				Log.d(TAG,""+lat);
				Log.d(TAG,""+lon);

				// Writes into the existing shared object, so TaxiApplication.currentLocation must
				// not be null here.
				TaxiApplication.currentLocation.latitude = lat;
				TaxiApplication.currentLocation.longitude = lon;

				getAddressFromLocation(lon, lat, getApplicationContext(),
						new GeocoderHandler());

				oItem = new OverlayItem("Hannover", "SampleDescription",
						new GeoPoint(52370816, 9735936));
				mOverlays.add(oItem);
				mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(),
						mDrawable.getIntrinsicHeight());
				oItem.setMarker(mDrawable);
			}

			// locInfo was just cleared, so this empties the field; the reply fills it later.
			TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
			results.setText(locInfo);

		}

	};

	/**
	 * Handles the parsers' messages. The extracted result is only logged, and the field shows
	 * locInfo, which the parser set before sending.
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
			TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
			results.setText(locInfo);
		}
	}
}
