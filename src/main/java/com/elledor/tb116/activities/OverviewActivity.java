/*
 * Shows a pickup-location map: an osmdroid map centred on the application's current location,
 * where touching the map asks for the address of the map centre and shows the street and city in a
 * label. onCreate connects the buttons to onClick, and onStart builds the map, its two overlays
 * and the broadcast receiver. Results come back as broadcasts to MyOverlay, whose parse methods
 * fill TaxiApplication.currentLocation and locInfo and then post a message that copies locInfo
 * into the label. Other buttons open further screens, toggle a second button bar or place a phone
 * call.
 */
package com.elledor.tb116.activities;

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

import com.elledor.tb116.DataManager;
import com.elledor.tb116.R;
import com.elledor.tb116.ResourceProxyImpl;
import com.elledor.tb116.Store;
import com.elledor.tb116.TaxiApplication;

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
 * Click listener for every button registered in onCreate.
 */
public class OverviewActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "Taxi-eng";
	public MapView mOSMap;
	ItemizedIconOverlay<OverlayItem> mMyLocationOverlay;
	/**
	 * 0 means the second button bar is hidden and 1 means it is shown; only the more-options
	 * button changes it.
	 */
	private int buttonbarflag = 0;
	private LinearLayout buttonbar2;
	public final Handler handler = new Handler();
	/**
	 * Set from the application's location on start or when the my-position button is pressed, and
	 * reset to null by each MyOverlay.update.
	 */
	private Store.FavouriteLocation currentLocation;
	/**
	 * Two-line address text written by the parse methods and shown in abholort_strasse_text; each
	 * overlay update resets it to an empty string.
	 */
	private String locInfo;
	private boolean infoComplete;
	private boolean infoCompleteCity;
	private MyOverlay overlay;
	/**
	 * True only until the first onStart after a creation without saved state; onStart clears it
	 * after passing it on, so restarts skip the check.
	 */
	private boolean doPerformVersionCheck;
	/**
	 * Also acts as a flag: once it is non-null, the receiver has been registered, so each activity
	 * instance registers it only once.
	 */
	IntentFilter intentFilterGPS;
	/**
	 * Kept so onDestroy can unregister it from the application context it was registered with.
	 */
	private BroadcastReceiver revGeocodeReceiver;



	/**
	 * Reverse-geocoding results arrive as broadcasts with this action and a "jsonstring" extra.
	 */
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";

	@Override
	public void onResume() {
		super.onResume();
		// Reports this activity as the foreground one; handleTopActivityPaused in onPause is its
		// counterpart.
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

		// Saved state means the activity is being recreated, for example after rotation, so only a
		// fresh creation leads to a version check.
		doPerformVersionCheck = (savedInstanceState == null);

		// The theme is set before setContentView so the layout is inflated with it.
		setTheme(android.R.style.Theme_Black);
		setContentView(R.layout.overview);

		Button mylocbtn = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
		mylocbtn.setOnClickListener(this);
		Button okbtn = (Button) findViewById(R.id.abholort_ok_btn);
		okbtn.setOnClickListener(this);
		Button favbtn = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
		favbtn.setOnClickListener(this);
		Button manbtn = (Button) findViewById(R.id.BtnManuellEingabe);
		manbtn.setOnClickListener(this);
		Button morebtn = (Button) findViewById(R.id.abholort_mehroptionen);
		morebtn.setOnClickListener(this);
		Button helpbtn = (Button) findViewById(R.id.abholort_help);
		helpbtn.setOnClickListener(this);
		Button aboutbtn = (Button) findViewById(R.id.abholort_impressum);
		aboutbtn.setOnClickListener(this);
		Button profilebtn = (Button) findViewById(R.id.abholort_profil);
		profilebtn.setOnClickListener(this);
		Button phonebtn = (Button) findViewById(R.id.button1);
		phonebtn.setOnClickListener(this);

		// Kept as a field because onClick toggles its visibility.
		buttonbar2 = (LinearLayout) findViewById(R.id.abholort_buttonbar2);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "Overview OnDestroy");

		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		// Stops the radar updates that onStart requests.
		myApplication.stopRadarInfo();
		// Unregisters from the application context, matching where onStart registered the
		// receiver; setting it to null prevents a second unregister.
		if (revGeocodeReceiver != null) {
			getApplicationContext().unregisterReceiver(revGeocodeReceiver);
			revGeocodeReceiver = null;
		}

	}

	@Override
	public void onStart() {
		super.onStart();

		Log.d(TAG, "Overview OnStart");

		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		// The flag is cleared right after use, so a later onStart after the activity was stopped
		// does not repeat the version check.
		myApplication.handleMainActivityStart(this, doPerformVersionCheck);
		doPerformVersionCheck = false;



		mOSMap = (MapView) findViewById(R.id.mymap);
		// Pinch zoom replaces the built-in zoom buttons, and the zoom level starts at 14.
		mOSMap.setBuiltInZoomControls(false);
		mOSMap.setMultiTouchControls(true);
		ResourceProxy mResourceProxy = new ResourceProxyImpl(getApplicationContext());
		mOSMap.getController().setZoom(14);

		Drawable icon = getResources().getDrawable(R.drawable.dot);
		overlay = new MyOverlay(icon, mResourceProxy);
		// onStart runs again each time the activity returns from being stopped, so clearing first
		// keeps overlays from piling up.
		mOSMap.getOverlays().clear();
		mOSMap.getOverlays().add(overlay);
		// Each scroll moves the single marker to the new map centre; the centre's E6 integers are
		// divided by 1E6, so 52500000 becomes 52.5 degrees.
		mOSMap.setMapListener(new MapListener() {

			@Override
			public boolean onScroll(ScrollEvent arg0) {
				Log.d(TAG, "OnScroll");
				IGeoPoint gp = arg0.getSource().getMapCenter();
				double latitude = gp.getLatitudeE6() / 1E6;
				double longitude = gp.getLongitudeE6() / 1E6;

				OverlayItem oItem = new OverlayItem("Hannover",
						"SampleDescription", new GeoPoint(latitude, longitude));
		        Drawable dot = getResources().getDrawable(R.drawable.dot);
		        // mMyLocationOverlay is only assigned later in this method, so this listener
		        // depends on that assignment happening before the first scroll event.
		        mMyLocationOverlay.removeAllItems();
		        mMyLocationOverlay.addItem(oItem);

		        // The drawable needs bounds, or the marker has no size when drawn.
		        dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
		        oItem.setMarker(dot);

				return false;
			}

			@Override
			public boolean onZoom(ZoomEvent arg0) {
				return false;
			}
		});

		ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
		MapController mapControl = mOSMap.getController();

		// If the application has no location yet, the map keeps its default centre and the marker
		// list stays empty.
		Store.FavouriteLocation tmp = ((TaxiApplication)getApplication()).getCurrentLocation();
		if (tmp!=null) {
			currentLocation = tmp;
			// Degrees are turned into micro-degree integers; for example 9.75 becomes 9750000, and
			// the int cast truncates any remaining fraction.
			GeoPoint newPoint = new GeoPoint((int)(currentLocation.latitude.doubleValue()*1e6),
											 (int)(currentLocation.longitude.doubleValue()*1e6));


			mapControl.animateTo(newPoint);
			// Passing true makes MyOverlay start a reverse-geocoding request for this point at
			// once.
			overlay.update(mOSMap, true, newPoint);

			OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", newPoint);
			items.add(oItem);
			icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
			oItem.setMarker(icon);
		}
        // The marker overlay consumes single taps on its item and passes long presses on.
        mMyLocationOverlay =
                new ItemizedIconOverlay<OverlayItem>(
                        items,
                        new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                            @Override
                            public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                                return true; // We 'handled' this event.
                            }

                            @Override
                            public boolean onItemLongPress(final int index, final OverlayItem item) {
                                return false;
                            }
                        }, mResourceProxy)
                {
                    // Every touch that reaches this overlay refreshes the address label; the flag
                    // is true only for ACTION_MOVE.
                    @Override
                    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
                        // Uses the MapView's center as the geopoint
                        update(mapView, (e.getAction() == MotionEvent.ACTION_MOVE),mapView.getMapCenter());
                        return super.onTouchEvent(e, mapView);

                    }

					// Only copies the current locInfo into the label: the map, flag and point are
					// ignored, and no lookup is started.
					public void update(MapView map, boolean b,
							IGeoPoint iGeoPoint) {
						Log.d(TAG, "overlay:Update");
						final TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
						results.setText(locInfo);

					}
                };
        mOSMap.getOverlays().add(mMyLocationOverlay);
		mOSMap.invalidate();



		if (intentFilterGPS==null) {
			/* Create an intent filter to listen to the broadcast of reverse geocoding results */
			intentFilterGPS = new IntentFilter(ACTION_BROADCASTREVGEO);
			/* Map the intent filter to the receiver */
			revGeocodeReceiver = overlay.mRevGeocodeReceiver;
			getApplicationContext().registerReceiver(revGeocodeReceiver, intentFilterGPS);
		}

		// Runs after the map is built, so the first-start dialog appears over a ready map.
		doTestForInitialHelp();

		// Resetting before requesting means each start fetches radar information again.
		myApplication.resetRadarInfo();
		myApplication.getRadarInfo();
	}


	/**
	 * If this is the first start of the application, we display a popup, where we advice the user, to move the map
	 * to a suitable place.
	 */
	private void doTestForInitialHelp() {
		// Uses preferences private to this activity; a missing "firstStart" key reads as true, so
		// the advice shows on the very first start.
		SharedPreferences p = getPreferences(MODE_PRIVATE);
		if (p.getBoolean("firstStart", true)) {
			// Mark that the next tome we launch the application, we don't have a first time start...
			p.edit().putBoolean("firstStart", false).commit();
			// Show the advice
            new AlertDialog.Builder(this)
			.setTitle(R.string.Alert_AdviceToMoveMap_Title)
			.setMessage(R.string.Alert_AdviceToMoveMap_Message)
			.setPositiveButton(R.string.Button_OK,null)
			.show();
		}
	}

	/**
	 * Dispatches on the view id; an id matching no branch does nothing.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.abholort_aktuelle_pos_btn) {
			// Same centring as in onStart, plus a toast that reports whether a location was
			// available.
			final MapView map = (MapView) findViewById(R.id.mymap);
			MapController mapControl = map.getController();
			Store.FavouriteLocation tmp = ((TaxiApplication)getApplication()).getCurrentLocation();
			if (tmp!=null) {
				currentLocation = tmp;
				GeoPoint newPoint = new GeoPoint((int)(currentLocation.latitude.doubleValue()*1e6),
												 (int)(currentLocation.longitude.doubleValue()*1e6));


				mapControl.animateTo(newPoint);
				overlay.update(map, true, newPoint);
        		Toast.makeText(this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();


				OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", newPoint);


				Drawable dot = getResources().getDrawable(R.drawable.dot);
				// Replaces the items instead of adding, so the map keeps a single marker.
				mMyLocationOverlay.removeAllItems();
				mMyLocationOverlay.addItem(oItem);
				dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
				oItem.setMarker(dot);
			}else {
        		Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
			}
		} else if (id == R.id.abholort_ok_btn) {
			Intent myIntent = new Intent(OverviewActivity.this, TaxiRufenActivity.class);
			startActivity(myIntent);

		} else if (id == R.id.abholort_fav_hinzufuegen_btn) {
			Intent myIntent = new Intent(OverviewActivity.this, FavoritenActivity.class);
			startActivity(myIntent);
		} else if (id == R.id.BtnManuellEingabe) {
			// Blanks the address fields of the shared location, so the next screen starts with
			// empty street, number and city for manual entry.
			TaxiApplication.currentLocation.street = "";
			TaxiApplication.currentLocation.streetNumber = "";
			TaxiApplication.currentLocation.city = "";
			Intent myIntent = new Intent(OverviewActivity.this, TaxiRufenActivity.class);
			startActivity(myIntent);
		} else if (id == R.id.abholort_mehroptionen) {
			final Button ArrowButton = (Button) findViewById(R.id.abholort_mehroptionen);
			// INVISIBLE keeps the bar's layout space reserved while it is hidden.
			if (buttonbarflag == 0) {
				buttonbar2.setVisibility(View.VISIBLE);
				buttonbarflag = 1;
				ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_less, 0);
			} else {
				buttonbar2.setVisibility(View.INVISIBLE);
				ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
				buttonbarflag = 0;
			}
		} else if (id == R.id.abholort_help) {
			Intent myIntent = new Intent(OverviewActivity.this, HelpActivity.class);
			startActivity(myIntent);
		} else if (id == R.id.abholort_impressum) {
			Intent myIntent = new Intent(OverviewActivity.this, AboutActivity.class);
			startActivity(myIntent);
		} else if (id == R.id.button1) {
			try {
				// If no activity can handle the call intent, the failure is only logged.
				Intent callIntent = new Intent(Intent.ACTION_CALL);

				callIntent.setData(Uri.parse("tel:" + DataManager.strPhone)); // "tel:" prefix passes the phone number
				startActivity(callIntent);

			} catch (ActivityNotFoundException activityException) {
				Log.d(TAG, "Call failed");
			}		
		} else if (id == R.id.abholort_profil) {
			Log.d(TAG, "Profile");
			Intent myIntent = new Intent(OverviewActivity.this,
					ProfileActivity.class);
			startActivity(myIntent);
		}

	}

	/**
	 * Turns touches into reverse-geocoding requests for the map centre and turns the broadcast
	 * replies into the address label; size reports the length of mOverlays.
	 */
	private class MyOverlay extends ItemizedOverlay<OverlayItem> {

		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		private Drawable mDrawable = null;
		/**
		 * Created during onStart on the main thread, so its messages run on the UI thread, where
		 * the TextView may be changed.
		 */
		private GeocoderHandler geohandler = new GeocoderHandler();
		private static final String TAG = "Taxi-eng";

		/**
		 * Reads the "jsonstring" extra and picks the parser from DataManager.strGeoservice:
		 * "yahoo" selects parseYahooResponse, and any other value selects parseOSMResponse.
		 */
		public BroadcastReceiver mRevGeocodeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "in mRevGeocodeReceiver");
				String response = intent.getExtras().getString("jsonstring");

				if (DataManager.strGeoservice.equals("yahoo")) {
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
        public boolean onTouchEvent(MotionEvent e, MapView mapView) {
			Log.d(TAG,"onTouchEvent");
			// A lookup is requested only when the finger lifts (ACTION_UP), so a drag yields one
			// request for its final centre instead of one per move.
			update(mapView, e.getAction() == MotionEvent.ACTION_UP);
			return super.onTouchEvent(e, mapView);

		}

		/**
		 * Uses the map's current centre as the point.
		 */
		public void update(MapView mapView, boolean b) {
			Log.d(TAG,"update");
			update(mapView, b,mapView.getMapCenter());
		}

		@Override
		protected OverlayItem createItem(int i) {
			return null;
		}

		@Override
		public int size() {
			return mOverlays.size();
		}

		@Override
		public boolean onSnapToItem(int arg0, int arg1, android.graphics.Point arg2,
				MapView arg3) {
			// Returning false means a tap never snaps to an item.
			return false;
		}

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
				Log.d(TAG, "" + result);

                final TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
                results.setText(locInfo);

			}
		}


		/**
		 * JSONObject.getString throws on a missing key, so a missing field such as house_number
		 * becomes an empty string with a printed stack trace.
		 */
		public String getJSONString (JSONObject job, String key) {
  			String result;
  			try {
  				result = job.getString(key);
  			} catch (JSONException e) {
  				e.printStackTrace();
  				result = new String("");
  			}
  			return result;
		}

		public void parseOSMResponse(String response)
		{
			Log.d(TAG,"parseOSMResponse");
			// Replaces the shared location with a clone whose address fields are blank, so a
			// response that fails to parse leaves no address from an earlier lookup.
			TaxiApplication.currentLocation = TaxiApplication.currentLocation.clone();
			TaxiApplication.currentLocation.street = "";
			TaxiApplication.currentLocation.streetNumber = "";
			TaxiApplication.currentLocation.city = "";

			Log.d(TAG,response);
			Log.d(TAG,"" + response.length());

     		try {

      			// Expects top-level "lat" and "lon" plus an "address" object with road,
      			// house_number, city and postcode; if "address" is missing, a JSONException skips
      			// the rest.
      			JSONObject jobb = new JSONObject(response);
      			JSONObject address = jobb.getJSONObject("address");
      			String street = getJSONString (address,"road");
      			String house = getJSONString (address, "house_number");
      			String city = getJSONString (address, "city");
      			String zip = getJSONString (address, "postcode");

      			String latitude = getJSONString (jobb, "lat");
      			String longitude = getJSONString (jobb, "lon");

      			Log.d(TAG,"Kontrolle");
      			Log.d(TAG,"Street/House " + street + " " + house);
      			Log.d(TAG,"Zip/City" + zip + " " + city);


      			Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
      			// The stored coordinates are those of the response, not the map centre that was
      			// sent.
      			newLocation.latitude = Double.parseDouble(latitude);
      			newLocation.longitude = Double.parseDouble(longitude);
      			newLocation.street = street;
      			newLocation.streetNumber = house;
      			newLocation.city = city;

          		TaxiApplication.currentLocation = newLocation;

      			// Road "Main St", house "5", postcode "12345" and city "Town" give "Main St
      			// 5\n12345 Town".
      			locInfo = newLocation.street + " " + newLocation.streetNumber;
      			locInfo = locInfo + "\n" + zip + " " + city;

      			String resultstring = locInfo;
 				 Log.d(TAG, "Resultstring: ");
 				 Log.d(TAG, resultstring);
 				// The label update goes through geohandler's message queue instead of happening
 				// directly in the receiver.
 				Message msg = Message.obtain();
 				msg.setTarget(geohandler);

 				// resultstring is built by concatenation, so it is never null here and what is
 				// always set to 1.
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
		 * Same flow as parseOSMResponse for the other format: all fields, coordinates included,
		 * come from the first entry of ResultSet.Results; an empty Results array throws
		 * JSONException and leaves the blanked location.
		 */
		public void parseYahooResponse(String response)
		{
			Log.d(TAG,"parseYahooResponse");
			TaxiApplication.currentLocation = TaxiApplication.currentLocation.clone();
			TaxiApplication.currentLocation.street = "";
			TaxiApplication.currentLocation.streetNumber = "";
			TaxiApplication.currentLocation.city = "";

			Log.d(TAG,response);
			Log.d(TAG,"" + response.length());

     		try {

      			JSONObject jobb = new JSONObject(response);
      			JSONObject resultset = jobb.getJSONObject("ResultSet");
      			JSONArray ar = resultset.getJSONArray("Results");
      			JSONObject address = ar.getJSONObject(0);

      			String street = getJSONString (address,"street");
      			String house = getJSONString (address, "house");
      			String city = getJSONString (address, "city");
      			String zip = getJSONString (address, "postal");

      			String latitude = getJSONString (address, "latitude");
      			String longitude = getJSONString (address, "longitude");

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

      			locInfo = newLocation.street + " " + newLocation.streetNumber;
      			locInfo = locInfo + "\n" + zip + " " + city;

      			String resultstring = locInfo;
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
		 * Picks the service from the same strGeoservice value the receiver checks, so request and
		 * parser match; the reply arrives later as a broadcast, and the handler argument goes
		 * unused. The application calls take latitude first.
		 */
		public void getAddressFromLocation (final double longitude, final double latitude, final Context context, final Handler handler)
		{
			Log.d(TAG,"getAddressFromLocation");
			TaxiApplication myApplication = TaxiApplication.getInstance(context);
			if (DataManager.strGeoservice.equals("yahoo"))
			{
				myApplication.doRequestYahooReverseGeocoding(latitude, longitude);
			}
			else
			{
				myApplication.doRequestOSMReverseGeocoding(latitude, longitude);
			}
		}



		/**
		 * Always clears locInfo and currentLocation and blanks the label. With b true, it also
		 * stores the point in the shared location and starts an asynchronous lookup, whose
		 * broadcast refills the label later.
		 */
		public void update(MapView map, boolean b, IGeoPoint iGeoPoint) {

			Log.d(TAG,"overlay:Update");
			locInfo="";
			currentLocation = null;

			Log.d(TAG,"Update");

			if (b) {
				double latitude = iGeoPoint.getLatitudeE6() / 1E6;
				double longitude = iGeoPoint.getLongitudeE6() / 1E6;

				Log.d(TAG, "" + latitude);
				Log.d(TAG, "" + longitude);

				// Coordinates are stored before the request, so the shared location already has
				// the point while the address is pending.
				TaxiApplication.currentLocation.latitude = latitude;
				TaxiApplication.currentLocation.longitude = longitude;

				getAddressFromLocation(longitude, latitude, getApplicationContext(), new GeocoderHandler());

				// Each requested update adds one more item with a fixed point to mOverlays,
				// whatever the map centre is.
				OverlayItem oItem = new OverlayItem("Hannover",
						"SampleDescription", new GeoPoint(52370816, 9735936));

				mOverlays.add(oItem);
				mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
				oItem.setMarker(mDrawable);
			}

            final TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
            results.setText(locInfo);

		}

	} // MyOverlay

};
