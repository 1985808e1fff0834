/*
 * Shows a map on which the user picks a pickup point, puts the reverse-geocoded address of that
 * point under the map, and opens the ordering, favourites, help, about, profile and phone-call
 * actions. onStart rebuilds the map each time with two layers: a MyOverlay that reacts to touches,
 * and a one-marker ItemizedIconOverlay that follows the map centre while scrolling. When a
 * finished touch or the position button runs MyOverlay.update, the centre coordinates are written
 * into TaxiApplication.currentLocation and a reverse-geocoding request goes out through
 * TaxiApplication. The reply arrives as a broadcast on ACTION_BROADCASTREVGEO and is parsed by the
 * parser for the configured service, which fills locInfo and posts to GeocoderHandler to show it.
 * The receiver is registered on the application context once per instance and is unregistered in
 * onDestroy.
 */
package com.elledor.tb81.activities;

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

import com.elledor.tb81.DataManager;
import com.elledor.tb81.R;
import com.elledor.tb81.ResourceProxyImpl;
import com.elledor.tb81.Store;
import com.elledor.tb81.TaxiApplication;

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
	private Store.FavouriteLocation currentLocation;
	private boolean infoCompleteCity;
	/**
	 * Address text for the street TextView, in the form "street number\nzip city".
	 * MyOverlay.update clears it and the response parsers fill it again.
	 */
	private String locInfo;
	private boolean infoComplete;
	/**
	 * 0 while the second button bar is hidden and 1 while it is shown; only the more-options
	 * button toggles it.
	 */
	private int buttonbarflag = 0;
	public MapView mOSMap;
	/**
	 * Holds the single visible position marker; scrolling and the position button always replace
	 * its content rather than adding to it.
	 */
	ItemizedIconOverlay<OverlayItem> mMyLocationOverlay;
	
	public final Handler handler = new Handler();
	/**
	 * True only for a fresh create without saved state; the first onStart uses it up, so restarts
	 * and recreations pass false.
	 */
	private boolean doPerformVersionCheck;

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

		// A non-null bundle means the activity is being recreated, so the check from the first
		// launch is not repeated.
		doPerformVersionCheck = (savedInstanceState == null);

		setTheme(android.R.style.Theme_Black);

		setContentView(R.layout.overview);
		Button posbutton = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
		posbutton.setOnClickListener(this);

		Button okbutton = (Button) findViewById(R.id.abholort_ok_btn);
		okbutton.setOnClickListener(this);
		Button favbutton = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
		favbutton.setOnClickListener(this);
		Button manButton = (Button) findViewById(R.id.BtnManuellEingabe);
		manButton.setOnClickListener(this);

		Button morebutton = (Button) findViewById(R.id.abholort_mehroptionen);
		morebutton.setOnClickListener(this);
		Button helpbutton = (Button) findViewById(R.id.abholort_help);
		helpbutton.setOnClickListener(this);
		Button impressumbutton = (Button) findViewById(R.id.abholort_impressum);
		impressumbutton.setOnClickListener(this);
		Button profilbutton = (Button) findViewById(R.id.abholort_profil);
		profilbutton.setOnClickListener(this);
		Button callbutton = (Button) findViewById(R.id.button1);
		callbutton.setOnClickListener(this);

		buttonbar2 = (LinearLayout) findViewById(R.id.abholort_buttonbar2);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "Overview OnDestroy");

		TaxiApplication taxiApp = TaxiApplication.getInstance(this);
		taxiApp.stopRadarInfo();

		if (revGeocodeReceiver != null) {
			getApplicationContext().unregisterReceiver(revGeocodeReceiver);
			revGeocodeReceiver = null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		Log.d(TAG, "Overview OnStart");

		TaxiApplication taxiApp = TaxiApplication.getInstance(this);

		taxiApp.handleMainActivityStart(this, doPerformVersionCheck);
		// Cleared so later onStart calls on this same instance do not ask for the check again.
		doPerformVersionCheck = false;

		mOSMap = (MapView) findViewById(R.id.mymap);

		mOSMap.setBuiltInZoomControls(false);
		mOSMap.setMultiTouchControls(true);
		ResourceProxy mResourceProxy = new ResourceProxyImpl(getApplicationContext());
		mOSMap.getController().setZoom(14);
		Drawable dot = getResources().getDrawable(R.drawable.dot);
		overlay = new MyOverlay(dot, mResourceProxy);
		// onStart runs every time the activity becomes visible, so the old layers are removed
		// first; without this each restart would stack another MyOverlay and marker layer on the
		// map.
		mOSMap.getOverlays().clear();
		mOSMap.getOverlays().add(overlay);

		mOSMap.setMapListener(new MapListener() {

			@Override
			public boolean onZoom(ZoomEvent events) {
				return false;
			}

			@Override
			public boolean onScroll(ScrollEvent events) {
				Log.d(TAG, "OnScroll");

				// E6 values are integer micro-degrees; for example 48137000 divided by 1000000
				// gives 48.137 degrees.
				IGeoPoint gp = events.getSource().getMapCenter();
				double LatitudeE6 = ((double) gp.getLatitudeE6()) / 1000000;
				double LongitudeE6 = ((double) gp.getLongitudeE6()) / 1000000;

				OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(LatitudeE6,
						LongitudeE6));
				
				Drawable dot = getResources().getDrawable(R.drawable.dot);
	
				// Removing first keeps exactly one dot on the map, placed at the new centre.
				mMyLocationOverlay.removeAllItems();
				mMyLocationOverlay.addItem(oItem);
				// The drawable gets its intrinsic size as bounds, anchored at 0,0, before it is
				// used as the marker of the new item.
				dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
				oItem.setMarker(dot);
				return false;
			}
		});

		ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

		MapController mapControl = mOSMap.getController();

		// If the application has no current location, the map keeps its default view and the
		// marker layer starts empty.
		Store.FavouriteLocation tmp = ((TaxiApplication) getApplication()).getCurrentLocation();
		if (tmp != null) {
			currentLocation = tmp;
			// Degrees become integer E6 by multiplying and truncating; for example 52.5 becomes
			// 52500000.
			GeoPoint newPoint = new GeoPoint((int) (currentLocation.latitude * 1E6),
					(int) (currentLocation.longitude * 1E6));
			mapControl.animateTo(newPoint);
			// With true, this writes the point into TaxiApplication.currentLocation and starts a
			// reverse-geocoding request. It also sets the currentLocation field above to null.
			overlay.update(mOSMap, true, newPoint);
			OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", newPoint);
			items.add(oItem);
			dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
			oItem.setMarker(dot);
		}

		// Its update override ignores its arguments and only copies locInfo into the street
		// TextView, so each touch on this layer redraws whatever address is known at that moment.
		mMyLocationOverlay = new ItemizedIconOverlay<OverlayItem>(items,
				new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {

			public boolean onItemLongPress(int i, OverlayItem item) {
				return false;
			}

			// Returning true consumes a tap on the marker.
			public boolean onItemSingleTapUp(int i, OverlayItem item) {
				return true;
			}
		}, mResourceProxy) {
			public void update(MapView map, boolean updateLocation, IGeoPoint locationToUse) {
				Log.d(TAG, "overlay:Update");
				TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
				results.setText(locInfo);
			}

			@Override
			public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {

				update(mapView, event.getAction() == MotionEvent.ACTION_MOVE, mapView.getMapCenter());

				return super.onTouchEvent(event, mapView);
			}

		};

		mOSMap.getOverlays().add(mMyLocationOverlay);
		mOSMap.invalidate();

		// Register the reverse geocoding receiver only once
		if (intentFilterGPS == null) {
			intentFilterGPS = new IntentFilter(ACTION_BROADCASTREVGEO);
			revGeocodeReceiver = overlay.mRevGeocodeReceiver;
			// Registered on the application context, so it must be unregistered on that same
			// context, as onDestroy does.
			getApplicationContext().registerReceiver(revGeocodeReceiver, intentFilterGPS);
		}

		doTestForInitialHelp();

		// Every start resets the radar info and then requests it again; onDestroy stops it.
		taxiApp.resetRadarInfo();
		taxiApp.getRadarInfo();
	}

	/**
	 * Shows the advice to move the map only once, guarded by a flag in this activity's private
	 * preferences that defaults to true.
	 */
	private void doTestForInitialHelp() {
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		boolean firstStart = prefs.getBoolean("firstStart", true);
		if (firstStart) {
			// The flag is committed before the dialog is shown, so the advice does not reappear
			// even if the dialog is never confirmed.
			prefs.edit().putBoolean("firstStart", false).commit();

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.Alert_AdviceToMoveMap_Title);
			builder.setMessage(R.string.Alert_AdviceToMoveMap_Message);

			builder.setPositiveButton(R.string.Button_OK, null);

			builder.show();
		}
	}

	private LinearLayout buttonbar2;

	@Override
	public void onClick(View v) {
		final int viewId = v.getId();
		if (viewId == R.id.abholort_aktuelle_pos_btn) {
			// Aktuelle Position auf Map übernehmen
			MapView map = (MapView) findViewById(R.id.mymap);
			MapController mapControl = map.getController();

			// Same lookup as in onStart. A null result means no position is known, and then only
			// the failure toast is shown.
			Store.FavouriteLocation tmp = ((TaxiApplication) getApplication()).getCurrentLocation();
			if (tmp != null) {
				currentLocation = tmp;
				GeoPoint newPoint = new GeoPoint((int) (currentLocation.latitude * 1E6),
						(int) (currentLocation.longitude * 1E6));
				mapControl.animateTo(newPoint);
				overlay.update(map, true, newPoint);
				Toast.makeText(this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();

				OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", newPoint);
				Drawable dot = getResources().getDrawable(R.drawable.dot);

				// Moves the single marker to the located point instead of adding a second one.
				mMyLocationOverlay.removeAllItems();
				mMyLocationOverlay.addItem(oItem);
				dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
				oItem.setMarker(dot);

			} else {
				Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
			}

		} else if (viewId == R.id.abholort_ok_btn) {
			Intent taxi_rufen = new Intent(this, TaxiRufenActivity.class);
			startActivity(taxi_rufen);
		} else if (viewId == R.id.abholort_fav_hinzufuegen_btn) {
			Intent favoriten = new Intent(this, FavoritenActivity.class);
			startActivity(favoriten);

		} else if (viewId == R.id.BtnManuellEingabe) {

			// Manual entry clears the address parts of the shared location but keeps its
			// coordinates, then opens the order screen.
			TaxiApplication.currentLocation.street = "";
			TaxiApplication.currentLocation.streetNumber = "";
			TaxiApplication.currentLocation.city = "";
			startActivity(new Intent(this, TaxiRufenActivity.class));

		} else if (viewId == R.id.abholort_mehroptionen) {
			Button ArrowButton = (Button) findViewById(R.id.abholort_mehroptionen);
			// Toggles the second bar and switches the arrow icon between the less and more
			// drawables to match.
			if (buttonbarflag == 0) {
				buttonbar2.setVisibility(View.VISIBLE);
				buttonbarflag = 1;
				ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_less, 0);
			} else {
				// INVISIBLE hides the bar but keeps its layout space, so the surrounding views do
				// not move.
				buttonbar2.setVisibility(View.INVISIBLE);
				ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
				buttonbarflag = 0;
			}
		} else if (viewId == R.id.abholort_help) {
			Intent help = new Intent(this, HelpActivity.class);
			startActivity(help);
		} else if (viewId == R.id.abholort_impressum) {
			Intent Impressum = new Intent(this, AboutActivity.class);
			startActivity(Impressum);
		} else if (viewId == R.id.button1) {
			// Anruf
			try {
				// ACTION_CALL places the call directly to the number in DataManager.strPhone. If
				// no activity handles the intent, the failure is only logged.
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + DataManager.strPhone));
				startActivity(callIntent);
			} catch (ActivityNotFoundException activityException) {
				Log.d("Taxi-eng", "Call failed");
			}
		} else if (viewId == R.id.abholort_profil) {
			// Profilverwaltung

			Log.d("Taxi-eng", "Profile");
			Intent call = new Intent(this, ProfileActivity.class);
			startActivity(call);
		}
	}

	// OSM overlay

	private MyOverlay overlay;

	/**
	 * Holds no drawable items of its own. It turns map touches into location updates and owns the
	 * receiver and handler that carry reverse-geocoding replies back to the screen.
	 */
	private class MyOverlay extends ItemizedOverlay<OverlayItem> {
		/**
		 * Gains one item on each location update with updateLocation true; size() reports its
		 * count.
		 */
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		private Drawable mDrawable;
		private GeocoderHandler geohandler = new GeocoderHandler();

		public MyOverlay(Drawable pDefaultMarker, ResourceProxy pResourceProxy) {
			super(pDefaultMarker, pResourceProxy);
			mDrawable = pDefaultMarker;
		}

		/**
		 * Reads the "jsonstring" extra and chooses the parser from DataManager.strGeoservice, the
		 * same setting getAddressFromLocation uses to choose the request.
		 */
		public BroadcastReceiver mRevGeocodeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "in mRevGeocodeReceiver");
				String jsonstring = intent.getExtras().getString("jsonstring");

				if (DataManager.strGeoservice.equals("yahoo"))
					parseYahooResponse(jsonstring);
				else
					parseOSMResponse(jsonstring);
			}
		};

		@Override
		protected OverlayItem createItem(int arg0) {
			return null;
		}

		@Override
		public int size() {
			return mOverlays.size();
		}

		@Override
		public boolean onTouchEvent(final MotionEvent event, final MapView mapView) {
			Log.d(TAG, "onTouchEvent");
			// Only ACTION_UP starts a geocode; every other touch event clears the address text.
			// During a drag, for example, the MOVE events blank the text, and lifting the finger
			// requests the address of the final map centre.
			update(mapView, event.getAction() == MotionEvent.ACTION_UP);
			return super.onTouchEvent(event, mapView);
		}

		@Override
		public boolean onSnapToItem(int arg0, int arg1, Point arg2, MapView arg3) {
			return false;
		}

		public void update(final MapView mapView, boolean updateLocation) {
			Log.d(TAG, "update");
			update(mapView, updateLocation, mapView.getMapCenter());

		}

		/**
		 * A missing key gives an empty string plus a logged stack trace, so missing address parts
		 * show up as blanks instead of aborting the parse.
		 */
		public String getJSONString(JSONObject jobb, String name) {

			String r;
			try {
				r = jobb.getString(name);
			} catch (JSONException e) {
				e.printStackTrace();
				r = new String("");
			}
			return r;
		}

		/**
		 * Expects an object holding an "address" object with road, house_number, city and
		 * postcode, plus top-level lat and lon. If "address" is missing, JSONException is thrown
		 * and nothing is updated.
		 */
		public void parseOSMResponse(String str) {
			Log.d(TAG, "parseOSMResponse");
			Log.d(TAG, str);
			Log.d(TAG, "" + str.length());
			String resultstring;
			String street, house, city, zip, latitude, longitude;

			JSONObject jobb;
			try {
				jobb = new JSONObject(str);
				JSONObject geo = jobb.getJSONObject("address");
				street = getJSONString(geo, "road");
				house = getJSONString(geo, "house_number");
				city = getJSONString(geo, "city");
				zip = getJSONString(geo, "postcode");
				latitude = getJSONString(jobb, "lat");
				longitude = getJSONString(jobb, "lon");

				// Kontrolle ist kein muss
				Log.d(TAG, "Kontrolle");
				Log.d(TAG, "Street/House " + street + " " + house);
				Log.d(TAG, "Zip/City" + zip + " " + city);

				Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
				newLocation.latitude = Double.parseDouble(latitude);
				newLocation.longitude = Double.parseDouble(longitude);
				newLocation.street = street;
				newLocation.streetNumber = house;
				newLocation.city = city;
				// Replaces the shared location object as a whole, so later readers of
				// TaxiApplication.currentLocation see the geocoded street, number and city.
				TaxiApplication.currentLocation = newLocation;
				// For example road "Main St", house_number "5", postcode "12345" and city "Town"
				// give "Main St 5\n12345 Town".
				locInfo = newLocation.street + " " + newLocation.streetNumber;
				locInfo += ("\n" + zip + " " + city);

				resultstring = locInfo;
				Log.d(TAG, "Resultstring: ");
				Log.d(TAG, resultstring);

				// The text is updated through geohandler rather than directly. That handler was
				// created when MyOverlay was built in onStart, so it runs on that thread's looper.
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

			} catch (JSONException e1) {			
				e1.printStackTrace();
			}
		}

		/**
		 * Expects ResultSet.Results to be an array and uses only its first entry. An empty array
		 * throws JSONException, and then nothing is updated.
		 */
		public void parseYahooResponse(String str) {
			Log.d(TAG, "parseYahooResponse");
			Log.d(TAG, str);
			Log.d(TAG, "" + str.length());
			String resultstring;
			String street, house, city, zip, latitude, longitude;

			JSONObject jobb;
			try {
				jobb = new JSONObject(str);
				JSONObject res = jobb.getJSONObject("ResultSet");
				JSONArray result_array = res.getJSONArray("Results");
				JSONObject geo = result_array.getJSONObject(0);
				street = getJSONString(geo, "street");
				house = getJSONString(geo, "house");
				city = getJSONString(geo, "city");
				zip = getJSONString(geo, "postal");
				latitude = getJSONString(geo, "latitude");
				longitude = getJSONString(geo, "longitude");

				// Kontrolle ist kein muss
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
				locInfo += ("\n" + zip + " " + city);

				resultstring = locInfo;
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

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		/**
		 * The label is always set from the locInfo field; the bundled address is only logged.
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
					break;
				}
				Log.d(TAG, "" + result);

				TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
				results.setText(locInfo);
			}
		}

		/**
		 * Nothing is returned here and the handler argument is not used; the reply comes back
		 * through mRevGeocodeReceiver. The parameters arrive longitude first but are passed on
		 * latitude first.
		 */
		public void getAddressFromLocation(double longitude, double latitude, Context context, Handler handler) {
			Log.d(TAG, "getAddressFromLocation");

			TaxiApplication taxiAppifc = TaxiApplication.getInstance(context);
			if (DataManager.strGeoservice.equals("yahoo"))
				taxiAppifc.doRequestYahooReverseGeocoding(latitude, longitude);
			else
				taxiAppifc.doRequestOSMReverseGeocoding(latitude, longitude);
		}

		/**
		 * Clears locInfo and the activity's currentLocation on every call. When updateLocation is
		 * true, it writes the point into the existing TaxiApplication.currentLocation in place, so
		 * that object must already exist. The label stays empty until the geocoding reply arrives.
		 */
		public void update(MapView map, boolean updateLocation, IGeoPoint locationTouse) {
			Log.d(TAG, "overlay:Update");
			locInfo = "";
			currentLocation = null;
			Log.d(TAG, "Update");
			if (updateLocation) {
				int LatitudeE6 = locationTouse.getLatitudeE6();
				int LongitudeE6 = locationTouse.getLongitudeE6();
				// For example LatitudeE6 48137000 gives 48.137.
				double latitude = ((double) LatitudeE6) / 1000000;
				double longitude = ((double) LongitudeE6) / 1000000;
				Log.d(TAG, "" + latitude);
				Log.d(TAG, "" + longitude);

				TaxiApplication.currentLocation.latitude = latitude;
				TaxiApplication.currentLocation.longitude = longitude;

				getAddressFromLocation(longitude, latitude, getApplicationContext(), new GeocoderHandler());

				// Adds an item at a fixed point rather than at the touched location.
				OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(52370816, 9735936));
				mOverlays.add(oItem);
				mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
				oItem.setMarker(mDrawable);
			}
			TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
			results.setText(locInfo);
		}
	}

	/**
	 * Besides being the filter, a non-null value marks the receiver as already registered for this
	 * instance.
	 */
	IntentFilter intentFilterGPS;
	private BroadcastReceiver revGeocodeReceiver;
	/**
	 * Action on which the reverse-geocoding reply is broadcast; mRevGeocodeReceiver listens only
	 * for it.
	 */
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";

}
