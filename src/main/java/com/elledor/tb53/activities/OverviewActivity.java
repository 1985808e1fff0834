/*
 * Shows a map on which the user picks a taxi pickup point, and offers buttons that lead to the
 * booking, favourites, help, about, profile and phone-call screens. onStart builds the map with
 * two overlays. Lifting a finger on MyOverlay asks TaxiApplication to reverse-geocode the map
 * centre. The reply comes back as an ACTION_BROADCASTREVGEO broadcast; it is parsed into a
 * Store.FavouriteLocation stored in TaxiApplication.currentLocation and into the locInfo text, and
 * a message to GeocoderHandler then shows that text. mMyLocationOverlay keeps a single dot at the
 * last scrolled or located position.
 */
package com.elledor.tb53.activities;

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

import com.elledor.tb53.DataManager;
import com.elledor.tb53.R;
import com.elledor.tb53.ResourceProxyImpl;
import com.elledor.tb53.Store;
import com.elledor.tb53.TaxiApplication;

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
 * Map screen activity; it is its own click listener for every button, so onClick tells them apart
 * by view id.
 */
public class OverviewActivity extends Activity implements View.OnClickListener {
	private LinearLayout buttonbar2;
	/**
	 * 0 while the second button bar is hidden and 1 while it is shown; it is flipped on each press
	 * of the more-options button.
	 */
	private int buttonbarflag = 0;
	private static final String TAG = "Taxi-eng";
	public MapView mOSMap;
	
	/**
	 * Stays null until the first onStart; once it is set, the geocoding receiver counts as
	 * registered and is never registered a second time.
	 */
	IntentFilter intentFilterGPS;
	private BroadcastReceiver registeredRevGeocodeReceiver;
	/**
	 * Action that the reverse-geocoding replies must carry to reach mRevGeocodeReceiver.
	 */
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";

	/**
	 * True only for a fresh creation, not for a recreation from saved state; onStart uses it once
	 * and then clears it.
	 */
	private boolean doPerformVersionCheck;

	private MyOverlay overlay;
	/**
	 * Two-line address text, "street number" then "zip city". Each overlay update resets it to ""
	 * and the response parsers fill it again.
	 */
	private String locInfo;
	private boolean infoCompleteCity;
	private boolean infoComplete;
	
	/**
	 * Location last read from TaxiApplication; MyOverlay.update resets it to null.
	 */
	private Store.FavouriteLocation currentLocation;
	/**
	 * Overlay that keeps exactly one dot: scroll and locate remove every item before adding the
	 * new one.
	 */
	ItemizedIconOverlay<OverlayItem> mMyLocationOverlay;

	public final Handler handler = new Handler();

	/**
	 * Reports this activity as the resumed top activity to TaxiApplication.
	 */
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

	/**
	 * Only wires the buttons here; the map, overlays and receiver are built in onStart so they are
	 * rebuilt each time the activity becomes visible.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		doPerformVersionCheck = (savedInstanceState == null);

		setTheme(android.R.style.Theme_Black); // Set the theme black
		setContentView(R.layout.overview);

		Button positionButton = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
		positionButton.setOnClickListener(this);
		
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

		// Its visibility is toggled by the more-options button together with buttonbarflag.
		buttonbar2 = (LinearLayout) findViewById(R.id.abholort_buttonbar2);

	}

	/**
	 * Stops the radar info started in onStart and unregisters the receiver from the application
	 * context, since that is where it was registered; nulling the field stops a second unregister.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Overview OnDestroy");
		
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.stopRadarInfo();

		if (registeredRevGeocodeReceiver != null) {
			getApplicationContext().unregisterReceiver(registeredRevGeocodeReceiver);
			registeredRevGeocodeReceiver = null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		
		Log.d(TAG, "Overview OnStart");

		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.handleMainActivityStart(this, doPerformVersionCheck);
		// Cleared so that a later onStart after onStop does not run the version check again.
		doPerformVersionCheck = false;

		mOSMap = (MapView) this.findViewById(R.id.mymap);
		mOSMap.setBuiltInZoomControls(false);
		mOSMap.setMultiTouchControls(true);
		ResourceProxy mResourceProxy = new ResourceProxyImpl(this
				.getApplicationContext());
		// Fixed start zoom; the location below only moves the centre, not the zoom.
		mOSMap.getController().setZoom(14);
		Drawable icon = this.getResources().getDrawable(R.drawable.dot);
		overlay = new MyOverlay(icon, mResourceProxy);

		// Controller OSMap
		mOSMap.getOverlays().clear();
		// The overlay list was just cleared, so repeated onStart calls do not stack old overlays;
		// MyOverlay goes in first and mMyLocationOverlay is added after it.
		mOSMap.getOverlays().add(overlay);
		
		// mMyLocationOverlay is assigned further down in this method, but scroll events only
		// arrive later, by which time it is set.
		mOSMap.setMapListener(new MapListener() {
			public boolean onScroll(ScrollEvent e) {
				Log.d(TAG, "OnScroll");
				IGeoPoint gp;
				gp = e.getSource().getMapCenter();
				// Microdegrees to degrees, e.g. 48123456 / 1000000 = 48.123456.
				double latitude = (double) gp.getLatitudeE6() / 1000000;
				double longitude = (double) gp.getLongitudeE6() / 1000000;

				final OverlayItem oItem = new OverlayItem("Hannover",
						"SampleDescription", new GeoPoint(latitude, longitude));
				final Drawable dot = getResources().getDrawable(R.drawable.dot);

				// Clearing first keeps the dot count at one, whatever the number of scrolls.
				mMyLocationOverlay.removeAllItems();
				// Add the new location
				mMyLocationOverlay.addItem(oItem);

				// A marker drawable needs bounds before it can be drawn; its intrinsic size is
				// used.
				dot.setBounds(0, 0, dot.getIntrinsicWidth(),
						dot.getIntrinsicHeight());
				oItem.setMarker(dot);

				return false;

			}

			public boolean onZoom(ZoomEvent e) {
				return false;

			}
		});

		// Layer with dots for "your own location"
		final ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

		final MapController mapControl = mOSMap.getController();

		// Get Current Location
		Store.FavouriteLocation tmp = ((TaxiApplication) this.getApplication())
		.getCurrentLocation();

		// With no known location the map keeps its default centre and the dot layer starts empty.
		if (tmp != null) {
			currentLocation = tmp;

			// Degrees to microdegrees, truncated by the cast, e.g. 10.1234567 * 1e6 = 10123456.7
			// becomes 10123456.
			GeoPoint newPoint = new GeoPoint(
					(int) (currentLocation.latitude.doubleValue() * 1e6),
					(int) (currentLocation.longitude.doubleValue() * 1e6));

			mapControl.animateTo(newPoint);

			// locate is true, so this starts reverse geocoding of newPoint; the address text fills
			// in only when the broadcast reply arrives.
			overlay.update(mOSMap, true, newPoint);
			final OverlayItem oItem = new OverlayItem("Hannover",
					"SampleDescription", newPoint);
			items.add(oItem);
			// set boundaries and add marker
			icon.setBounds(0, 0, icon.getIntrinsicWidth(),
					icon.getIntrinsicHeight());
			oItem.setMarker(icon);

		}

		// A tap on a dot is reported as handled, while a long press is passed on.
		mMyLocationOverlay = new ItemizedIconOverlay<OverlayItem>(items,
				new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
					public boolean onItemSingleTapUp(int index, OverlayItem item) {

						return true; // We 'handled' this event.
					}

					public boolean onItemLongPress(int index, OverlayItem item) {
						return false;
					}
				}, mResourceProxy) {

			public boolean onTouchEvent(MotionEvent e, MapView mapView) {
				// This anonymous update only copies locInfo into the address view, whatever the
				// arguments; only MyOverlay's update starts geocoding.
				update(mapView, e.getAction() == MotionEvent.ACTION_MOVE, mapView.getMapCenter());
				return super.onTouchEvent(e, mapView);
			}

			public void update(MapView map, boolean locate, IGeoPoint iGeoPoint){
				Log.d(TAG, "overlay:Update");
				// Get the TextView to update
				TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
				results.setText(locInfo);
			}	
		};
		
		mOSMap.getOverlays().add(mMyLocationOverlay);
		mOSMap.invalidate();

		// Registration happens on the first onStart only, so the receiver in use belongs to the
		// MyOverlay created then, even though later starts create a new overlay.
		if (intentFilterGPS == null) {
			intentFilterGPS = new IntentFilter(ACTION_BROADCASTREVGEO);
			registeredRevGeocodeReceiver = overlay.mRevGeocodeReceiver;
			getApplicationContext().registerReceiver(
					registeredRevGeocodeReceiver, intentFilterGPS);
		}
		// Shows the move-the-map hint on the very first start only.
		doTestForInitialHelp();

		// The radar info is reset before each new request, on every onStart.
		myApplication.resetRadarInfo();
		myApplication.getRadarInfo();


	}

	/**
	 * getPreferences is private to this activity, so the firstStart flag is separate from other
	 * screens' preferences.
	 */
	private void doTestForInitialHelp() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		// The flag is written before the dialog is shown, so the hint appears once even if the
		// dialog is dismissed or the app closes.
		if (prefs.getBoolean("firstStart", true)) {
			// note the first start and store this as flag
			prefs.edit().putBoolean("firstStart", false).commit();

			new AlertDialog.Builder(this)
					.setTitle(R.string.Alert_AdviceToMoveMap_Title)
					.setMessage(R.string.Alert_AdviceToMoveMap_Message)
					.setPositiveButton(R.string.Button_OK, null).show();

		}
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		// Re-centres on the location held by TaxiApplication, the same way onStart does, and gives
		// a toast for success or failure.
		if (id == R.id.abholort_aktuelle_pos_btn) {
			MapView map = (MapView) findViewById(R.id.mymap);
			MapController mapControl = map.getController();
			// Get Current Location
			Store.FavouriteLocation tmp = ((TaxiApplication) this.getApplication()).getCurrentLocation();

			if (tmp != null) {
				currentLocation = tmp;

				GeoPoint newPoint = new GeoPoint(
						(int) (currentLocation.latitude.doubleValue() * 1e6),
						(int) (currentLocation.longitude.doubleValue() * 1e6));

				mapControl.animateTo(newPoint);

				// Starts reverse geocoding for the new point and clears the address text until the
				// reply arrives.
				overlay.update(map, true, newPoint);
				Toast.makeText(OverviewActivity.this,
						R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT)
						.show();
				final OverlayItem oItem = new OverlayItem("Hannover",
						"SampleDescription", newPoint);
				final Drawable dot = getResources().getDrawable(R.drawable.dot);

				// Keeps a single dot, as in the scroll listener.
				mMyLocationOverlay.removeAllItems();
				// Add the new location
				mMyLocationOverlay.addItem(oItem);

				dot.setBounds(0, 0, dot.getIntrinsicWidth(),
						dot.getIntrinsicHeight());
				oItem.setMarker(dot);

			} else {

				Toast.makeText(OverviewActivity.this,
						R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();

			}

		} else if (id == R.id.abholort_ok_btn) {
			Intent i = new Intent(OverviewActivity.this, TaxiRufenActivity.class);
			startActivity(i);

		} else if (id == R.id.abholort_fav_hinzufuegen_btn) {

			Intent i = new Intent(OverviewActivity.this, FavoritenActivity.class);
			startActivity(i);

		} else if (id == R.id.BtnManuellEingabe) {
			// Empty Location
			TaxiApplication.currentLocation.street = "";
			// Only the street, number and city are cleared; the latitude and longitude in the
			// shared location keep their last values.
			TaxiApplication.currentLocation.streetNumber = "";
			TaxiApplication.currentLocation.city = "";
			Intent i = new Intent(OverviewActivity.this, TaxiRufenActivity.class);
			startActivity(i);

		} else if (id == R.id.abholort_mehroptionen) {
			Button ArrowButton = (Button) findViewById(R.id.abholort_mehroptionen);
			if (buttonbarflag == 0) {
				buttonbar2.setVisibility(View.VISIBLE);
				buttonbarflag = 1;
				ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.icon_less, 0);

			} else {
				// INVISIBLE keeps the bar's space in the layout, where GONE would give that space
				// back.
				buttonbar2.setVisibility(View.INVISIBLE);
				ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.icon_more, 0);
				buttonbarflag = 0;

			}

		} else if (id == R.id.abholort_help) {
			Intent i = new Intent(OverviewActivity.this, HelpActivity.class);
			startActivity(i);

		} else if (id == R.id.abholort_impressum) {
			Intent i = new Intent(OverviewActivity.this, AboutActivity.class);
			startActivity(i);

		} else if (id == R.id.button1) {
			// Places the call straight to DataManager.strPhone; if no app handles the call intent,
			// the failure is only logged.
			try {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + DataManager.strPhone));
				startActivity(callIntent);
			} catch (ActivityNotFoundException e) {
				Log.d(TAG, "Call failed");
			}

		} else if (id == R.id.abholort_profil) {
			Log.d(TAG, "Profile");
			Intent i = new Intent(OverviewActivity.this, ProfileActivity.class);
			startActivity(i);

		}
	}


	// Overlay Items
	// Items defining the layer with the current location
	private class MyOverlay extends ItemizedOverlay<OverlayItem> {
		/**
		 * Each located update appends one item here, and size() reports this count.
		 */
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		private Drawable mDrawable;
		private final static String TAG = "Taxi-eng";
		/**
		 * The field initializer runs in the overlay's constructor, which onStart calls, so this
		 * Handler is bound to the main looper and its messages update views on the UI thread.
		 */
		private GeocoderHandler geohandler = new GeocoderHandler();

		/**
		 * Reads the "jsonstring" extra and chooses the parser by DataManager.strGeoservice:
		 * "yahoo" picks the Yahoo format and any other value picks OSM.
		 */
		public BroadcastReceiver mRevGeocodeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				Log.d(TAG, "in mRevGeocodeReceiver");

				Bundle bundle = intent.getExtras();
				String jsonstring = bundle.getString("jsonstring");

				if (DataManager.strGeoservice.equals("yahoo")) {
					parseYahooResponse(jsonstring);

				} else {
					parseOSMResponse(jsonstring);
				}
			}
		};

		/**
		 * Keeps the marker drawable for the items that update adds.
		 */
		public MyOverlay(Drawable pDefaultMarker, ResourceProxy pResourceProxy) {
			super(pDefaultMarker, pResourceProxy);
			mDrawable = pDefaultMarker;
		}

		/**
		 * Geocoding runs only on ACTION_UP; any other touch action goes through update with locate
		 * false, which only empties the address text.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent e, MapView mapView) {

			Log.d(TAG, "onTouchEvent");
			update(mapView, e.getAction() == MotionEvent.ACTION_UP);
			return super.onTouchEvent(e, mapView);

		}

		/**
		 * Uses the current map centre as the point.
		 */
		public void update(MapView mapView, boolean locate) {
			Log.d(TAG, "update");

			update(mapView, locate, mapView.getMapCenter());

		}

		/**
		 * what 1 carries the address string, which is logged; the view shows locInfo, which the
		 * parser set before sending.
		 */
		private class GeocoderHandler extends Handler {
			@Override
			public void handleMessage(Message message) {

				Log.d(TAG, "in geohandler");
				String s;
				switch (message.what) {
				case 1:
					Bundle bundle = message.getData();
					s = bundle.getString("address");
					break;
				default:
					s = null;
				}
				Log.d(TAG, "" + s);
				TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
				results.setText(locInfo);
			}
		}

		/**
		 * Passes latitude first to TaxiApplication, though this method takes longitude first. The
		 * results come back later through the broadcast to mRevGeocodeReceiver, not through the
		 * handler argument.
		 */
		public void getAddressFromLocation(double longitude, double latitude,
				Context context, Handler handler) {

			Log.d(TAG, "getAddressFromLocation");

			TaxiApplication myApplication = TaxiApplication.getInstance(context);
			if (DataManager.strGeoservice.equals("yahoo")) {
				myApplication.doRequestYahooReverseGeocoding(latitude,
						longitude);
			} else {
				myApplication.doRequestOSMReverseGeocoding(latitude, longitude);
			}

		}

		/**
		 * A missing key gives "" in place of an exception, so, e.g., a reply with no house_number
		 * still builds the address with an empty number.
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

		// parse OSM Response
		public void parseOSMResponse(String response) {

			// Expects an object with an "address" object and top-level "lat" and "lon". Malformed
			// JSON or a missing "address" throws a JSONException, which is caught, so nothing is
			// updated. E.g. road "Main St", house_number "5", postcode "12345" and city "Town"
			// give "Main St 5\n12345 Town".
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

				// Replaces the shared location object as a whole rather than changing its fields.
				TaxiApplication.currentLocation = newLocation;

				locInfo = newLocation.street + " " + newLocation.streetNumber;
				locInfo = locInfo + "\n" + zip + " " + city;

				String resultstring = locInfo;
				Log.d(TAG, "Resultstring: ");
				Log.d(TAG, resultstring);
				// Message.obtain reuses a pooled message; sendToTarget queues it on geohandler's
				// looper, so the view changes after this receiver returns.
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

		// parse Yahoo Response
		public void parseYahooResponse(String response) {

			Log.d(TAG, "parseYahooResponse");

			Log.d(TAG, response);
			Log.d(TAG, "" + response.length());

			try {

				// Uses only the first entry of ResultSet.Results; an empty array makes
				// getJSONObject(0) throw, and that exception is caught like malformed JSON.
				JSONObject jobb = new JSONObject(response);
				JSONObject resultset = jobb.getJSONObject("ResultSet");
				JSONArray results = resultset.getJSONArray("Results");
				JSONObject r = results.getJSONObject(0);

				String street = getJSONString(r, "street");
				String house = getJSONString(r, "house");
				String city = getJSONString(r, "city");
				String zip = getJSONString(r, "postal");
				String latitude = getJSONString(r, "latitude");
				String longitude = getJSONString(r, "longitude");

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
				} else
					msg.what = 0;
				msg.sendToTarget();

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		/**
		 * Always empties locInfo and the address view first. Only when locate is true does it
		 * write the point into the existing TaxiApplication.currentLocation, which must not be
		 * null, start the request and append an item.
		 */
		public void update(MapView mapView, boolean locate, IGeoPoint iGeoPoint) {

			Log.d(TAG, "overlay:Update");
			locInfo = "";
			currentLocation = null;
			Log.d(TAG, "Update");
			if (locate) {
				// Get Latitude & Longitude
				double latitude = (double) iGeoPoint.getLatitudeE6() / 1000000;
				double longitude = (double) iGeoPoint.getLongitudeE6() / 1000000;
				Log.d(TAG, latitude + "");
				Log.d(TAG, longitude + "");
				TaxiApplication.currentLocation.latitude = latitude;
				TaxiApplication.currentLocation.longitude = longitude;


				// handler will deal with the locInfo
				getAddressFromLocation(longitude, latitude,
						getApplicationContext(), new GeocoderHandler());

				final OverlayItem oItem = new OverlayItem("Hannover",
						"SampleDescription", new GeoPoint(52370816, 9735936));

				// One item is added per located update, so this list grows with each finger lift.
				mOverlays.add(oItem);
				mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(),
						mDrawable.getIntrinsicHeight());
				oItem.setMarker(mDrawable);

			}
			// Get the TextView to update
			TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
			// locInfo is "" at this point; the address shows up only when the geocoding reply
			// reaches geohandler.
			results.setText(locInfo);
		}

		@Override
		protected OverlayItem createItem(int arg0) {
			// Not needed
			return null;
		}

		@Override
		public int size() {
			return mOverlays.size();
		}

		/**
		 * Returning false means the map never snaps to an item.
		 */
		@Override
		public boolean onSnapToItem(int arg0, int arg1, Point arg2,
				MapView arg3) {
			return false;
		}
	}

}
