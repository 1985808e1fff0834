/*
 * Shows a map for choosing a taxi pickup point, keeps the address of the map center in a text
 * view, and opens the order, favourites, manual-entry, help, about, profile and phone-call
 * actions. onStart builds the map and two overlays and registers a receiver for reverse-geocoding
 * broadcasts, and onStop unregisters it. When a finger is lifted from the map, MyOverlay writes
 * the center coordinates into TaxiApplication.currentLocation and asks TaxiApplication for a
 * reverse-geocoding request. The answer returns as a broadcast and is parsed into a new
 * TaxiApplication.currentLocation and the two-line text locInfo. A message to GeocoderHandler then
 * puts locInfo into the address view.
 */
package com.elledor.tb32.activities;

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

import com.elledor.tb32.DataManager;
import com.elledor.tb32.R;
import com.elledor.tb32.ResourceProxyImpl;
import com.elledor.tb32.Store;
import com.elledor.tb32.TaxiApplication;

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
	 * Action of the broadcast whose "jsonstring" extra carries the reverse-geocoding answer;
	 * onStart registers MyOverlay's receiver for exactly this action.
	 */
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";
	private static final String TAG = "Taxi-eng";
	/**
	 * Location last taken from TaxiApplication when the map was centered on it; MyOverlay.update
	 * resets it to null.
	 */
	private Store.FavouriteLocation currentLocation;
	/**
	 * Address text for the view under the map, as two lines "street number" and "zip city"; update
	 * clears it to "" and the two parsers fill it.
	 */
	private String locInfo;
	private LinearLayout buttonbar2;
	/**
	 * 0 while the second button bar is hidden, 1 while it is shown; only the more-options button
	 * toggles it.
	 */
	private int buttonbarflag = 0;
	/** drawn overlay for the current location */
	private MyOverlay overlay;
	private boolean infoComplete;
	private boolean infoCompleteCity;

	/** overlay with current location */
	ItemizedIconOverlay<OverlayItem> mMyLocationOverlay;
	public MapView mOSMap;
	public final Handler handler = new Handler();	
	/** flag, if a version check has to be performed on the first start */
	private boolean doPerformVersionCheck;

	/**
	 * Non-null only while the receiver is registered; onStart and onStop use it as that flag, so
	 * registration and unregistration stay paired and a repeated onStart does not register twice.
	 */
	IntentFilter intentFilterGPS;

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
		Log.d(TAG, "Overview OnResume");
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
		Log.d(TAG, "Overview OnPause");
	}

	/**
	 * Startup
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// True only on a fresh creation, false when the activity is recreated from saved state.
		doPerformVersionCheck = savedInstanceState == null;
		
		setTheme(android.R.style.Theme_Black);

		setContentView(R.layout.overview);
		// Current position and OK
		Button aktuelle_pos_btn = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
		aktuelle_pos_btn.setOnClickListener(this);
		Button abholort_ok_btn = (Button) findViewById(R.id.abholort_ok_btn);
		abholort_ok_btn.setOnClickListener(this);
		
		// Add to Favorites
		Button fav_hinzufuegen_btn = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
		fav_hinzufuegen_btn.setOnClickListener(this);

		// Additional Buttons
		Button btnManuellEingabe = (Button) findViewById(R.id.BtnManuellEingabe);
		btnManuellEingabe.setOnClickListener(this);
		Button mehr_btn = (Button) findViewById(R.id.abholort_mehroptionen);
		mehr_btn.setOnClickListener(this);
		Button helpBtn = (Button) findViewById(R.id.abholort_help);
		helpBtn.setOnClickListener(this);

		Button impressumBtn = (Button) findViewById(R.id.abholort_impressum);
		impressumBtn.setOnClickListener(this);

		Button profilBtn = (Button) findViewById(R.id.abholort_profil);
		profilBtn.setOnClickListener(this);

		// Call
		Button callButton = (Button) findViewById(R.id.button1);
		callButton.setOnClickListener(this);
		buttonbar2 = (LinearLayout) findViewById(R.id.abholort_buttonbar2);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Overview OnDestroy");
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.stopRadarInfo();
	}

	/**
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (intentFilterGPS != null) {
			getApplicationContext().unregisterReceiver(
					overlay.mRevGeocodeReceiver);
			intentFilterGPS = null;
		}
	}

	/**
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "Overview OnStart");
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.handleMainActivityStart(this, doPerformVersionCheck);
		// Cleared after the first use, so onStart calls that follow an onStop never repeat the
		// version check.
		doPerformVersionCheck = false;
		// MainMap
		mOSMap = (MapView) findViewById(R.id.mymap);
		mOSMap.setBuiltInZoomControls(false);
		mOSMap.setMultiTouchControls(true);
		ResourceProxy mResourceProxy = new ResourceProxyImpl(
				getApplicationContext());
		mOSMap.getController().setZoom(14);

		Drawable pDefaultMarker = getResources().getDrawable(R.drawable.dot);
		overlay = new MyOverlay(pDefaultMarker, mResourceProxy);

		// onStart runs again after every onStop, so without clearing first each restart would
		// stack another MyOverlay on the map.
		mOSMap.getOverlays().clear();
		mOSMap.getOverlays().add(overlay);
		
		// Keep the location marker in the center of the map while scrolling
		mOSMap.setMapListener(new MapListener(){

			// Rebuilds the marker at the new map center on every scroll: mMyLocationOverlay is
			// emptied and given one item with the dot drawable, so only one marker shows.
			// Returning false leaves the event unconsumed.
			public boolean onScroll(ScrollEvent arg0) {
				Log.d(TAG, "OnScroll");
				IGeoPoint gp=arg0.getSource().getMapCenter();

				// E6 values are integer microdegrees; dividing by 1E6 gives degrees, e.g. 48123456
				// becomes 48.123456.
				double latitude=((double)gp.getLatitudeE6()) / 1E6;
				double longitude=((double)gp.getLongitudeE6()) / 1E6;

				OverlayItem oItem = new OverlayItem("Hannover",
						"SampleDescription", 
						new GeoPoint(latitude ,
								longitude ));
				Drawable dot = OverviewActivity.this.getResources().getDrawable(R.drawable.dot);
				mMyLocationOverlay.removeAllItems();
				mMyLocationOverlay.addItem(oItem);
				// setBounds gives the drawable its intrinsic size; a drawable whose bounds are
				// still empty would draw nothing.
				dot.setBounds(0, 0, dot.getIntrinsicWidth(),
						dot.getIntrinsicHeight());
				oItem.setMarker(dot);
				
				return false;
			}

			public boolean onZoom(ZoomEvent arg0) {
				return false;}
		});
		
		ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
		MapController mapControl = mOSMap.getController();
		Store.FavouriteLocation tmp = 
			((TaxiApplication)getApplication()).getCurrentLocation();
		// Without a known location the map keeps its default center and the marker overlay starts
		// with no items.
		if(tmp!=null) {
			currentLocation=tmp;
			// Degrees are scaled to microdegrees and truncated by the int cast, e.g. 48.1234567
			// gives 48123456.
			GeoPoint newPoint = new GeoPoint(
					(int)(currentLocation.latitude*1E6),
					(int)(currentLocation.longitude*1E6));
			mapControl.animateTo(newPoint);
			// With true this also stores the point in TaxiApplication.currentLocation and starts a
			// reverse-geocoding request, so the address fills in on start.
			overlay.update(mOSMap, true, newPoint);
			OverlayItem oItem = new OverlayItem("Hannover",
					"SampleDescription", 
					newPoint );
			items.add(oItem);
			pDefaultMarker.setBounds(0, 0, pDefaultMarker.getIntrinsicWidth(),
					pDefaultMarker.getIntrinsicHeight());
			oItem.setMarker(pDefaultMarker);
			
		}
		
		// Holds the single center marker; its own update only copies locInfo into the address view
		// on each touch and starts no geocoding request.
		mMyLocationOverlay = new ItemizedIconOverlay<OverlayItem>(
				items,
				new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
					public boolean onItemSingleTapUp(final int index,
							final OverlayItem item) {
						return true;
					}

					public boolean onItemLongPress(final int index,
							final OverlayItem item) {
						return false;
					}
				}, mResourceProxy) {
			@Override
			public boolean onTouchEvent(final MotionEvent e, MapView mapView) {
				// The flag passed here is not read by this update, which just refreshes the
				// address view before normal touch handling.
				update(mapView, (e.getAction() == 2), mapView.getMapCenter());
				return super.onTouchEvent(e, mapView);
			}

			/**
			 * Shows the current address information
			 */
			public void update(MapView map, boolean b, IGeoPoint iGeoPoint) {
				Log.d(TAG, "overlay:Update");
				TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
				results.setText(locInfo);
			}
		};
		mOSMap.getOverlays().add(mMyLocationOverlay);
		mOSMap.invalidate();

		// Register BroadcastReceiver for reverse geocoding results
		if (intentFilterGPS == null) {
			intentFilterGPS = new IntentFilter(ACTION_BROADCASTREVGEO);
			getApplicationContext().registerReceiver(
					overlay.mRevGeocodeReceiver, intentFilterGPS);
		}
		doTestForInitialHelp();

		// Radar info is reset and fetched again on every start; onDestroy stops it.
		myApplication.resetRadarInfo();
		myApplication.getRadarInfo();
	}

	/**
	 * Shows the move-the-map advice once: the "firstStart" flag in this activity's private
	 * preferences defaults to true and is written false with commit before the dialog appears, so
	 * it never appears again however the dialog is closed.
	 */
	private void doTestForInitialHelp() {
		// checkInitialHelp
		SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
		if (p.getBoolean("firstStart", true)) {
			p.edit().putBoolean("firstStart", false).commit();
			new AlertDialog.Builder(this)
					.setTitle(R.string.Alert_AdviceToMoveMap_Title)
					.setMessage(R.string.Alert_AdviceToMoveMap_Message)
					.setPositiveButton(R.string.Button_OK, null).show();

		}
	}

	/**
	 * Dispatches on the clicked view's id; most branches only start another activity.
	 */
	public void onClick(View v) {
		int id = v.getId();
		// Recenters on the location held by TaxiApplication with the same steps onStart uses,
		// starting a new address lookup and replacing the marker; a toast reports success, or
		// failure when no location is known.
		if (id == R.id.abholort_aktuelle_pos_btn) {
			MapView map = (MapView) findViewById(R.id.mymap);
			MapController mapControl = map.getController();
			Store.FavouriteLocation tmp = 
				((TaxiApplication)getApplication()).getCurrentLocation();
			if(tmp!=null) {
				currentLocation=tmp;
				GeoPoint newPoint = new GeoPoint(
						(int)(currentLocation.latitude*1E6),
						(int)(currentLocation.longitude*1E6));
				mapControl.animateTo(newPoint);
				overlay.update(map, true, newPoint);
				Toast.makeText(this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();
				OverlayItem oItem = new OverlayItem("Hannover",
						"SampleDescription", 
						newPoint );
			Drawable dot = getResources().getDrawable(R.drawable.dot);
			mMyLocationOverlay.removeAllItems();
			mMyLocationOverlay.addItem(oItem);
			dot.setBounds(0, 0, dot.getIntrinsicWidth(),
					dot.getIntrinsicHeight());
			oItem.setMarker(dot);
			} else {
				Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
			}
		} else if (id == R.id.abholort_ok_btn) { 
			Intent intent = new Intent(this, TaxiRufenActivity.class);
			startActivity(intent);
		} else if (id == R.id.abholort_fav_hinzufuegen_btn) { 
			Intent intent = new Intent(this, FavoritenActivity.class);
			startActivity(intent);

		} else if (id == R.id.BtnManuellEingabe) { 
			// Street, number and city of the shared location are blanked while its coordinates
			// stay, so the order screen opens without the geocoded address.
			TaxiApplication.currentLocation.street = "";
			TaxiApplication.currentLocation.streetNumber = "";
			TaxiApplication.currentLocation.city = "";
			Intent intent = new Intent(this, TaxiRufenActivity.class);
			startActivity(intent);
		} else if (id == R.id.abholort_mehroptionen) {
			// INVISIBLE rather than GONE keeps the bar's space in the layout; the arrow icon
			// switches between the more and less drawables together with the flag.
			Button ArrowButton = (Button) findViewById(R.id.abholort_mehroptionen);
			if (buttonbarflag == 0) {
				buttonbar2.setVisibility(LinearLayout.VISIBLE);
				buttonbarflag = 1;
				ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.icon_less, 0);
			} else {
				buttonbar2.setVisibility(LinearLayout.INVISIBLE);
				ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.icon_more, 0);
				buttonbarflag = 0;
			}
		} else if (id == R.id.abholort_help) { 
			Intent intent = new Intent(this, HelpActivity.class);
			startActivity(intent);

		} else if (id == R.id.abholort_impressum) {
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
		} else if (id == R.id.button1) {
			// Only a missing handler for the call intent is caught; it is logged and the user gets
			// no message.
			try{ 
				Intent callIntent = new Intent(Intent.ACTION_CALL); 
				callIntent.setData(Uri.parse("tel:"+DataManager.strPhone)); 
				startActivity(callIntent); 
			} catch (ActivityNotFoundException activityException) { 
				Log.d(TAG, "Call failed");
			}			
		} else if (id == R.id.abholort_profil) {
			Log.d(TAG,"Profile");
			Intent intent = new Intent(this, ProfileActivity.class);
			startActivity(intent);			
		}

	}

	/**
	 * Overlay with no items of its own (size is 0) that turns touch releases into address lookups
	 * and owns the receiver and GeocoderHandler that bring the found address to the address view.
	 */
	private class MyOverlay extends ItemizedOverlay<OverlayItem> {
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		private Drawable mDrawable;
		private final static String TAG = "Taxi-eng";
		private GeocoderHandler geohandler;
		
		public MyOverlay(Drawable pDefaultMarker, ResourceProxy resourceProxy) {
			super(pDefaultMarker, resourceProxy);
			mDrawable = pDefaultMarker;
			geohandler=new GeocoderHandler();
		}

		/**
		 * Receive intent from RevGeoCoderService which shall display the
		 * address.
		 */
		public BroadcastReceiver mRevGeocodeReceiver = new BroadcastReceiver() {
			// Chooses the parser by DataManager.strGeoservice: "yahoo" uses parseYahooResponse,
			// any other value parseOSMResponse. The intent must carry a "jsonstring" extra.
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

		@Override
		public boolean onTouchEvent(final MotionEvent e, MapView mapView) {
			Log.d(TAG, "onTouchEvent");
			// The flag is true only for ACTION_UP, so a lookup is requested once when the finger
			// is lifted, not on every move.
			update(mapView, e.getAction() == MotionEvent.ACTION_UP);
			return super.onTouchEvent(e, mapView);
		}

		/**
		 * Update the map with its current center
		 * @param mapView
		 * @param b
		 */
		public void update(MapView mapView, boolean b) {
			Log.d(TAG, "update");
			update(mapView, b, mapView.getMapCenter());
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * org.osmdroid.views.overlay.ItemizedOverlay#size()
		 */
		@Override
		public int size() {
			return 0;
		}

		/*
		 * (non-Javadoc)
		 * @see
		 * org.osmdroid.views.overlay.ItemizedOverlay#onSnapToItem(int,
		 * int, android.graphics.Point,
		 * org.osmdroid.views.MapView)
		 */
		@Override
		public boolean onSnapToItem(final int pX, final int pY,
				final Point pSnapPoint, final MapView pMapView) {
			return false;
		}

		@Override
		protected OverlayItem createItem(int index) {
			return null;
		}

		/**
		 * Update the map
		 * @param map
		 * @param b
		 * @param iGeoPoint
		 */
		public void update(MapView map, boolean b, IGeoPoint iGeoPoint) {
			// locInfo is emptied first, so the view stays blank until the broadcast answer
			// arrives. With b false nothing else happens; with b true the point becomes degrees,
			// is written into TaxiApplication.currentLocation, which must already be non-null, and
			// a reverse-geocoding request starts.
			Log.d(TAG, "overlay:Update");
			locInfo = "";
			currentLocation = null;
			Log.d(TAG, "Update");
			if (b) {
				double latitude=((double)iGeoPoint.getLatitudeE6()) / 1E6;
				double longitude=((double)iGeoPoint.getLongitudeE6()) / 1E6;
				Log.d(TAG, "" + latitude);
				Log.d(TAG, "" + longitude);
				TaxiApplication.currentLocation.latitude = latitude;
				TaxiApplication.currentLocation.longitude = longitude;
				getAddressFromLocation(longitude, latitude,
						getApplicationContext(), new GeocoderHandler());
				OverlayItem oItem = new OverlayItem("Hannover",
						"SampleDescription", new GeoPoint(52370816 ,9735936 ));
				mOverlays.add(oItem);
				mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(),
						mDrawable.getIntrinsicHeight());
				oItem.setMarker(mDrawable);
			}

			TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
			results.setText(locInfo);
		}
		
		/**
		 * Built in MyOverlay's constructor during onStart, so it runs on the main thread and may
		 * touch views; it writes locInfo into the address view, and a what of 1 carries the same
		 * text under "address".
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
				Log.d(TAG, "" + result);

				TextView results = (TextView) findViewById(R.id.abholort_strasse_text);

				results.setText(locInfo);
			}
		}

		/**
		 * Only starts the request through TaxiApplication, choosing Yahoo or OSM by
		 * DataManager.strGeoservice just as the receiver chooses its parser; the calls take
		 * latitude first, the reverse of this method's own order.
		 */
		public void getAddressFromLocation(final double longitude,
				final double latitude, final Context context,
				final Handler handler) {
			Log.d(TAG, "getAddressFromLocation");
			TaxiApplication myApplication = TaxiApplication
					.getInstance(context);
			if (DataManager.strGeoservice.equals("yahoo")) {
				myApplication.doRequestYahooReverseGeocoding(latitude,
						longitude);
			} else {
				myApplication.doRequestOSMReverseGeocoding(latitude, longitude);
			}
		}

		/**
		 * Returns "" instead of throwing when the key is absent or its value cannot be read as a
		 * string, so a missing address part becomes an empty piece of locInfo.
		 */
		public String getJSONString(JSONObject job, String key) {
			String result = "";
			try {
				result = job.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
				result = "";
			}
			return result;
		}
		
		/**
		 * Reads road, house_number, city and postcode from the "address" object and lat/lon from
		 * the top level, replaces TaxiApplication.currentLocation, builds locInfo and posts it to
		 * geohandler; the postcode only goes into locInfo. Example: road "Main St", house_number
		 * "5", postcode "12345", city "Town" give "Main St 5\n12345 Town", and with no house
		 * number "Main St \n12345 Town". A missing "address" object throws JSONException, which is
		 * only logged.
		 */
		public void parseOSMResponse(final String response) {
			Log.d(TAG, "parseOSMResponse");
			Log.d(TAG, response);
			Log.d(TAG, "" + response.length());
			try {
				JSONObject jobb = new JSONObject(response);
				JSONObject address = jobb.getJSONObject("address");

				String street = getJSONString(address, "road");
				String house = getJSONString(address, "house_number");
				String city = getJSONString(address, "city");
				String zip = getJSONString(address, "postcode");

				String latitude = getJSONString(jobb, "lat");
				String longitude = getJSONString(jobb, "lon");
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
				} else {
					msg.what = 0;
				}
				msg.sendToTarget();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Same steps as parseOSMResponse, but all fields, coordinates included, come from the
		 * first element of ResultSet.Results; an empty Results array throws JSONException, which
		 * is only logged and leaves locInfo empty.
		 */
		public void parseYahooResponse(final String response) {
			Log.d(TAG, "parseYahooResponse");
			Log.d(TAG, response);
			Log.d(TAG, "" + response.length());
			try {
				JSONObject jobb = new JSONObject(response);

				JSONObject resultset = jobb.getJSONObject("ResultSet");
				JSONArray results = resultset.getJSONArray("Results");
				JSONObject result = results.getJSONObject(0);

				String street = getJSONString(result, "street");
				String house = getJSONString(result, "house");
				String city = getJSONString(result, "city");
				String zip = getJSONString(result, "postal");

				String latitude = getJSONString(result, "latitude");
				String longitude = getJSONString(result, "longitude");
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

				locInfo = newLocation.street + " " + newLocation.streetNumber;
				locInfo += "\n" + zip + " " + city;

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
				} else {
					msg.what = 0;
				}
				msg.sendToTarget();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
