/*
 * Shows an osmdroid map on which the user picks a taxi pickup point, and shows the street address
 * for the map center. Touching or recentering the map passes the center to MyOverlay.update, which
 * stores the coordinates in TaxiApplication.currentLocation and asks the application for a reverse
 * geocoding request. The answer arrives as a broadcast that mRevGeocodeReceiver parses into a new
 * current location and the locInfo text, and a GeocoderHandler message then writes locInfo into
 * the street text view. The receiver is registered in onStart and unregistered in onStop, and
 * intentFilterGPS records whether it is registered. Buttons open other screens, toggle a second
 * button bar or start a phone call.
 */
package com.elledor.tb34.activities;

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

import com.elledor.tb34.DataManager;
import com.elledor.tb34.R;
import com.elledor.tb34.ResourceProxyImpl;
import com.elledor.tb34.Store;
import com.elledor.tb34.TaxiApplication;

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
	 * Action of the broadcast that carries reverse geocoding answers; onStart registers
	 * mRevGeocodeReceiver for this action.
	 */
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";
	private static final String TAG = "Taxi-eng";

	public final Handler handler = new Handler();
	private boolean infoComplete;
	/**
	 * Address text for the street text view: MyOverlay.update clears it, and the parse methods
	 * fill it as "street house" on the first line and "zip city" on the second.
	 */
	private String locInfo;
	private boolean infoCompleteCity;
	
	public MapView mOSMap;
	private MyOverlay overlay;
	private LinearLayout buttonbar2;
	/**
	 * 0 while the second button bar is hidden and 1 while it is shown; the more-options button
	 * flips it.
	 */
	private int buttonbarflag = 0;
	/**
	 * Non-null exactly while mRevGeocodeReceiver is registered, so onStop unregisters only once
	 * and onStart does not register twice.
	 */
	IntentFilter intentFilterGPS;
	/**
	 * Last location read from the application; MyOverlay.update sets it back to null.
	 */
	private Store.FavouriteLocation currentLocation;
	/**
	 * True only for a fresh creation; onStart passes it on once and then clears it, so later
	 * starts do not repeat the version check.
	 */
	private boolean doPerformVersionCheck;

	/**
	 * Overlay holding the marker item at the map center; onStart creates it, and scrolling or the
	 * current-position button replace its items.
	 */
	ItemizedIconOverlay<OverlayItem> mMyLocationOverlay;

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

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Saved state is non-null when the activity is recreated from a saved state, so the check
		// is requested only for a new launch.
		doPerformVersionCheck = (savedInstanceState == null);

		setTheme(android.R.style.Theme_Black);
		setContentView(R.layout.overview);

		Button button = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
		button.setOnClickListener(this);

		button = (Button) findViewById(R.id.abholort_ok_btn);
		button.setOnClickListener(this);

		button = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
		button.setOnClickListener(this);

		button = (Button) findViewById(R.id.BtnManuellEingabe);
		button.setOnClickListener(this);

		button = (Button) findViewById(R.id.abholort_mehroptionen);
		button.setOnClickListener(this);

		button = (Button) findViewById(R.id.abholort_help);
		button.setOnClickListener(this);

		button = (Button) findViewById(R.id.abholort_impressum);
		button.setOnClickListener(this);

		button = (Button) findViewById(R.id.abholort_profil);
		button.setOnClickListener(this);

		button = (Button) findViewById(R.id.button1);
		button.setOnClickListener(this);

		// Second button bar, shown or hidden by the more-options button.
		buttonbar2 = (LinearLayout) findViewById(R.id.abholort_buttonbar2);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Overview OnDestroy");
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		// Stops the radar info that onStart requests through getRadarInfo.
		myApplication.stopRadarInfo();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unregisters only if onStart registered, because unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		if (intentFilterGPS != null) {
			// The receiver was registered on the application context, so it has to be unregistered
			// there as well.
			getApplicationContext().unregisterReceiver(overlay.mRevGeocodeReceiver);
			intentFilterGPS = null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "Overview OnStart");
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.handleMainActivityStart(this, doPerformVersionCheck);
		doPerformVersionCheck = false;

		// The map is set up in onStart, so each start rebuilds the overlays; clearing the overlay
		// list first keeps them from piling up across restarts.
		mOSMap = (MapView) findViewById(R.id.mymap);

		mOSMap.setBuiltInZoomControls(false);
		mOSMap.setMultiTouchControls(true);
		ResourceProxy mResourceProxy = new ResourceProxyImpl(getApplicationContext());
		mOSMap.getController().setZoom(14);
		Drawable icon = this.getResources().getDrawable(R.drawable.dot);
		overlay = new MyOverlay(icon, mResourceProxy);
		mOSMap.getOverlays().clear();
		mOSMap.getOverlays().add(overlay);

		/* Moves the marker to the map center while scrolling. */
		mOSMap.setMapListener(new MapListener() {
			@Override
			public boolean onScroll(ScrollEvent event) {
				Log.d(TAG, "OnScroll");
				// E6 values are integer microdegrees, so for example 48123456 / 1E6 gives
				// 48.123456 degrees.
				IGeoPoint gp = event.getSource().getMapCenter();
				double latitude = gp.getLatitudeE6() / 1E6;
				double longitude = gp.getLongitudeE6() / 1E6;
				OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(latitude,longitude));
		        Drawable dot = OverviewActivity.this.getResources().getDrawable(R.drawable.dot);
		        
		        
		        // Clears the old items first so that only one marker, at the new center, remains.
		        mMyLocationOverlay.removeAllItems();
		        mMyLocationOverlay.addItem(oItem);
		        
		        dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
		        oItem.setMarker(dot);
				return false;
			}

			@Override
			public boolean onZoom(ZoomEvent event) {
				return false;
			}
		});

		ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

		final MapController mapControl = mOSMap.getController();
		// If the application holds a location, the map is centered on it and a first address
		// lookup starts.
		Store.FavouriteLocation tmp = ((TaxiApplication) getApplication()).getCurrentLocation();
		if (tmp != null) {
			currentLocation = tmp;
			// Converts degrees to integer microdegrees: 9.5 * 1000000 gives 9500000, and the cast
			// drops any fraction of a microdegree.
			GeoPoint newPoint = new GeoPoint((int) (currentLocation.latitude * 1000000),
					(int) (currentLocation.longitude * 1000000));
			mapControl.animateTo(newPoint);

			// Passing true makes the overlay store this point and request its address.
			overlay.update(mOSMap, true, newPoint);
			
			// Build overlay for crosshair
			OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", newPoint);
			items.add(oItem);
			icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
			oItem.setMarker(icon);

		}

		// items holds the single crosshair item if a location was known, and is empty otherwise.
		mMyLocationOverlay = new ItemizedIconOverlay<OverlayItem>(items,
				new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {

					@Override
					public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
						// Returning true marks a tap on the item as handled.
						return true;
					}

					@Override
					public boolean onItemLongPress(final int index, final OverlayItem item) {
						return false;
					}
		}, mResourceProxy) {
			@Override
			public boolean onTouchEvent(MotionEvent e, final MapView mapView) {
				// Only a move gesture is passed as recentering, but this update ignores both
				// arguments and only shows the current locInfo.
				update(mapView, e.getAction() == MotionEvent.ACTION_MOVE, mapView.getMapCenter());
				return super.onTouchEvent(e, mapView);
			}

			public void update(MapView map, boolean recenter, IGeoPoint iGeoPoint) {
				Log.d(TAG, "overlay:Update");
				TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
				results.setText(locInfo);
			}

		};

		// Added after MyOverlay, so it comes later in the overlay list.
		mOSMap.getOverlays().add(mMyLocationOverlay);
		mOSMap.invalidate();
		
		/* Register the receiver for reverse geocoding results */
		if (intentFilterGPS == null) {
			intentFilterGPS = new IntentFilter(ACTION_BROADCASTREVGEO);
			getApplicationContext().registerReceiver(overlay.mRevGeocodeReceiver, intentFilterGPS);
		}

		
		
		// Shows the first-start hint before the radar info is reset and requested again.
		doTestForInitialHelp();
		myApplication.resetRadarInfo();
		myApplication.getRadarInfo();
		
	}

	
	/**
	 * Shows a hint to move the map only once: the flag lives in this activity's private
	 * preferences and defaults to true.
	 */
	private void doTestForInitialHelp()
	{
		SharedPreferences p = getPreferences(MODE_PRIVATE);
		if (p.getBoolean("firstStart", true)) {
			// The flag is written before the dialog is shown, so the hint does not return even if
			// the dialog is dismissed without OK.
			p.edit().putBoolean("firstStart", false).commit();
			new AlertDialog.Builder(this).setTitle(R.string.Alert_AdviceToMoveMap_Title)
					.setMessage(R.string.Alert_AdviceToMoveMap_Message)
					.setPositiveButton(R.string.Button_OK, null).show();
		}
		
		
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the ids whose buttons were wired to this listener in onCreate.
		int id = v.getId();

		if (id == R.id.abholort_aktuelle_pos_btn) {
			MapView map;
			map = (MapView) findViewById(R.id.mymap);
			final MapController mapControl = map.getController();
			// Same centering as in onStart, plus a toast that reports whether a location was
			// available.
			Store.FavouriteLocation tmp = ((TaxiApplication) getApplication()).getCurrentLocation();
			if (tmp != null) {
				currentLocation = tmp;
				GeoPoint newPoint = new GeoPoint((int) (currentLocation.latitude * 1000000),
						(int) (currentLocation.longitude * 1000000));
				mapControl.animateTo(newPoint);
				overlay.update(map, true, newPoint);

				Toast.makeText(OverviewActivity.this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();
				
				OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", newPoint);
		        Drawable dot = OverviewActivity.this.getResources().getDrawable(R.drawable.dot);
		        // Replaces the marker so only the item at the new point remains.
		        mMyLocationOverlay.removeAllItems();
		        mMyLocationOverlay.addItem(oItem);
	            dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
			    oItem.setMarker(dot);
				
			} else {
				Toast.makeText(OverviewActivity.this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
			}

		} else if (id == R.id.abholort_ok_btn) {
			startActivity(new Intent(this, TaxiRufenActivity.class));
		}

		else if (id == R.id.abholort_fav_hinzufuegen_btn) {

			startActivity(new Intent(this, FavoritenActivity.class));

		}

		else if (id == R.id.BtnManuellEingabe) {
			// Blanks the address fields of the shared location before opening the order screen, so
			// the address is entered by hand; the coordinates are kept.
			TaxiApplication.currentLocation.street = "";
			TaxiApplication.currentLocation.streetNumber = "";
			TaxiApplication.currentLocation.city = "";
			startActivity(new Intent(this, TaxiRufenActivity.class));
		}

		else if (id == R.id.abholort_mehroptionen) {
			Button ArrowButton = (Button) findViewById(R.id.abholort_mehroptionen);

			// Toggles visibility and swaps the arrow icon between its "less" and "more" forms.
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
			startActivity(new Intent(this, HelpActivity.class));
		} else if (id == R.id.abholort_impressum) {
			startActivity(new Intent(this, AboutActivity.class));
		} else if (id == R.id.button1) {
			try {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				// Calls the number in DataManager.strPhone with ACTION_CALL; if no activity
				// handles the intent, the failure is only logged.
				callIntent.setData(Uri.parse("tel:" + DataManager.strPhone));
				startActivity(callIntent);
			} catch (ActivityNotFoundException e) {
				Log.d(TAG, "Call failed");
			}
		}

		else if (id == R.id.abholort_profil) {
			Log.d(TAG, "Profile");
			startActivity(new Intent(this, ProfileActivity.class));
		}
	}



	/**
	 * An overlay that reports no items; it serves as the touch callback and holds the reverse
	 * geocoding receiver and handler, and its update methods link the map position to the address
	 * text.
	 */
	private class MyOverlay extends ItemizedOverlay<OverlayItem> {
		private static final String TAG = "Taxi-eng";

		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		private Drawable mDrawable;
		/**
		 * The handler is created with the overlay in onStart, on the main thread, so its messages
		 * run on that thread's looper.
		 */
		private GeocoderHandler geohandler = new GeocoderHandler();

		public MyOverlay(Drawable pDefaultMarker, ResourceProxy pResourceProxy) {
			super(pDefaultMarker, pResourceProxy);
			this.mDrawable = pDefaultMarker;
		}

		@Override
		protected OverlayItem createItem(int i) {
			return null;
		}

		@Override
		public int size() {
			return 0;
		}

		@Override
		public boolean onTouchEvent(MotionEvent e, final MapView mapView) {
			Log.d(TAG, "onTouchEvent");
			// A finger lift counts as recentering, so a lookup for the new center starts when a
			// drag ends; other touch actions only clear the text.
			update(mapView, e.getAction() == MotionEvent.ACTION_UP);
			return super.onTouchEvent(e, mapView);
		}

		/**
		 * Uses the map's current center as the point to update.
		 */
		public void update(MapView map, boolean recenter) {
			Log.d(TAG, "update");
			update(map, recenter, map.getMapCenter());
		}

		/**
		 * Returns the value at key as a string, or an empty string if the key is missing, so an
		 * absent field such as house_number gives "" instead of ending the parse.
		 */
		public String getJSONString(JSONObject job, String key) {
			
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
		 * Reads a reply of the OSM service: address fields come from the nested "address" object
		 * and lat and lon from the top level, and the result replaces the application's current
		 * location and is posted to geohandler.
		 */
		public void parseOSMResponse(String response) {


			Log.d(TAG, "parseOSMResponse");
			Log.d(TAG, response);
			Log.d(TAG, "" + response.length());

			JSONObject jobb;

			try {
				jobb = new JSONObject(response);

				
				// Unlike the field reads, a missing "address" object throws here, and the catch
				// ends the parse with state unchanged.
				JSONObject address = jobb.getJSONObject("address");

				String street = getJSONString(address,"road");
				String house = getJSONString(address,"house_number");
				String city = getJSONString(address,"city");
				String zip = getJSONString(address,"postcode");
				String latitude = getJSONString(jobb,"lat");
				String longitude = getJSONString(jobb,"lon");
				

				Log.d(TAG, "Kontrolle");
				Log.d(TAG, "Street/House " + street+" "+house);
				Log.d(TAG, "Zip/City" + zip+" "+ city);

				Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
				newLocation.latitude = Double.parseDouble(latitude);
				newLocation.longitude = Double.parseDouble(longitude);
				newLocation.street = street;
				newLocation.streetNumber = house;
				newLocation.city = city;
				// Replaces the shared location object, so the coordinates that update wrote are
				// overwritten by those in the reply.
				TaxiApplication.currentLocation = newLocation;
				// Example: road "Main St", number "5", postcode "12345" and city "Town" give "Main
				// St 5" and "12345 Town" on two lines.
				locInfo = (newLocation.street) + " " + (newLocation.streetNumber);
				locInfo += "\n" + zip+" "+ city;

				String resultstring = locInfo;
				Log.d(TAG, "Resultstring: ");
				Log.d(TAG, resultstring);

				// The text view is updated through a message to geohandler rather than directly
				// from the parser.
				Message msg = Message.obtain();
				msg.setTarget(geohandler);
				// resultstring is built by concatenation and so is not null here, which makes what
				// equal 1.
				if (resultstring != null) {
					msg.what = 1;
					Bundle bundle = new Bundle();
					bundle.putString("address", resultstring);
					msg.setData(bundle);
				} else
					msg.what = 0;

				msg.sendToTarget();

			}

			catch (JSONException e1) {
				e1.printStackTrace();
			}

		}

		/**
		 * Does the same as parseOSMResponse, but reads all fields, coordinates included, from the
		 * first entry of ResultSet.Results.
		 */
		public void parseYahooResponse(String response) {

			/*
			 * Expects {"ResultSet": {"Results": [{...}]}} and reads street, house,
			 * city, postal, latitude and longitude from the first result.
			 */

			Log.d(TAG, "parseYahooResponse");
			Log.d(TAG, response);
			Log.d(TAG, "" + response.length());

			JSONObject jobb;

			try {
				jobb = new JSONObject(response);

				JSONObject resultset = jobb.getJSONObject("ResultSet");

				JSONArray results = resultset.getJSONArray("Results");

				// An empty Results array throws JSONException here, which is caught below with
				// state unchanged.
				JSONObject result = results.getJSONObject(0);

				String street = getJSONString(result, "street");
				String house = getJSONString(result,"house");
				String city = getJSONString(result,"city");
				String zip = getJSONString(result,"postal");
				String latitude = getJSONString(result,"latitude");
				String longitude = getJSONString(result,"longitude");
				
				

				Log.d(TAG, "Kontrolle");
				Log.d(TAG, "Street/House " + street+" "+house);
				Log.d(TAG, "Zip/City" + zip+" "+ city);

				Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
				newLocation.latitude = Double.parseDouble(latitude);
				newLocation.longitude = Double.parseDouble(longitude);
				newLocation.street = street;
				newLocation.streetNumber = house;
				newLocation.city = city;
				TaxiApplication.currentLocation = newLocation;
				locInfo = (newLocation.street) + " " + (newLocation.streetNumber);
				locInfo += "\n" + zip+" "+ city;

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

			}

			catch (JSONException e1) {
				e1.printStackTrace();
			}

		}


		/**
		 * Reads the "jsonstring" extra and picks the parser by DataManager.strGeoservice, the same
		 * setting getAddressFromLocation uses to pick the request.
		 */
		public BroadcastReceiver mRevGeocodeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				/* Receives the reverse geocoding answer as a JSON string and
				 * parses it according to the configured geo service.
				 */
				Log.d(TAG, "in mRevGeocodeReceiver");
				String response = intent.getExtras().getString("jsonstring");
				
				if (DataManager.strGeoservice.equals("yahoo")) {
					parseYahooResponse(response);
				}
				else {
					parseOSMResponse(response);
				}

			};
		};

		/**
		 * Only starts the request, with latitude passed before longitude; the address does not
		 * return here but arrives later through mRevGeocodeReceiver.
		 */
		public void getAddressFromLocation(double longitude, double latitude, final Context context,
				Handler handler) {
			
			Log.d(TAG, "getAddressFromLocation");
			TaxiApplication myApplication = TaxiApplication.getInstance(context);
			if (DataManager.strGeoservice.equals("yahoo")) {
				myApplication.doRequestYahooReverseGeocoding(latitude, longitude);
			}
			else {
				myApplication.doRequestOSMReverseGeocoding (latitude, longitude); 
			}
			

		}

		


		/**
		 * Clears locInfo and currentLocation first, so no old address shows while a lookup runs;
		 * with recenter true it stores the point's coordinates in the shared location and starts a
		 * lookup.
		 */
		public void update(MapView map, boolean recenter, IGeoPoint iGeoPoint) {
			Log.d(TAG, "overlay:Update");
			locInfo = "";
			currentLocation = null;

			Log.d(TAG, "Update");
			if (recenter) {
				double latitude = iGeoPoint.getLatitudeE6() / 1E6;
				double longitude = iGeoPoint.getLongitudeE6() / 1E6;
				Log.d(TAG, "" + latitude);
				Log.d(TAG, "" + longitude);

				// Writes into the existing shared object, so TaxiApplication.currentLocation must
				// already be set at this point.
				TaxiApplication.currentLocation.latitude = latitude;
				TaxiApplication.currentLocation.longitude = longitude;
				getAddressFromLocation(longitude, latitude, getApplicationContext(),
						new GeocoderHandler());

				// Appends an item at fixed coordinates to mOverlays and gives it the overlay's
				// default marker.
				OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(
						52370816, 9735936));
				mOverlays.add(oItem);

				mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable
						.getIntrinsicHeight());
				oItem.setMarker(mDrawable);

			}

			// Runs whether or not recenter is true, so any touch other than a lift blanks the text
			// until an answer arrives.
			TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
			results.setText(locInfo);
		}

		@Override
		public boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView) {
			return false;
		}

		/**
		 * Shows locInfo, the same text the parser also bundled under "address", on the thread
		 * whose looper it was created on.
		 */
		private class GeocoderHandler extends Handler {
			@Override
			public void handleMessage(Message message) {
				Log.d(TAG, "in geohandler");
				String result = null;
				// what 1 carries the address in the bundle; any other value leaves result null,
				// which is only logged.
				switch (message.what) {
				case 1:
					Bundle bundle = message.getData();
					result = bundle.getString("address");
					break;
				default:
				}
				Log.d(TAG, "" + result);
				TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
				results.setText(locInfo);
			}
		}
	}
}
