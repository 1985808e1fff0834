/*
 * Shows a map of the current location whose center, once the user lifts a finger or taps the
 * current-position button, is written into TaxiApplication.currentLocation and sent through
 * TaxiApplication for reverse geocoding. The reply arrives as an ACTION_BROADCASTREVGEO broadcast
 * carrying a JSON string. The inner MyOverlay parses it in the format chosen by
 * DataManager.strGeoservice, stores the result as the new application location and shows a
 * two-line street text through a Handler message. onStart rebuilds the overlays and registers the
 * receiver once, and onDestroy unregisters it. The buttons open other screens, place a phone call
 * or toggle a second button bar.
 */
package com.elledor.tb25.activities;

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

import com.elledor.tb25.DataManager;
import com.elledor.tb25.R;
import com.elledor.tb25.ResourceProxyImpl;
import com.elledor.tb25.Store;
import com.elledor.tb25.TaxiApplication;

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
 * Hauptbildschirm (Ansicht des aktuellen Ortes)
 */
public class OverviewActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "Taxi-eng";

	/**
	 * True only when the activity is created without saved state; onStart passes it on once and
	 * then clears it.
	 */
	private boolean doPerformVersionCheck;
	/**
	 * Broadcast action that carries a reverse-geocoding reply; the overlay's receiver is
	 * registered for it in onStart.
	 */
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";
	/**
	 * Stays null until the first onStart, so it also marks that the receiver is registered and
	 * keeps later starts from registering again.
	 */
	IntentFilter intentFilterGPS;
	/**
	 * Kept so onDestroy can unregister the same receiver from the application context it was
	 * registered with.
	 */
	private BroadcastReceiver registeredRevGeocodeReceiver;

	/** Der aktuelle Standort */
	private Store.FavouriteLocation currentLocation;
	/** True wenn Info vollstaendig */
	private boolean infoComplete;
	/** True wenn Stadt-Info vollstaendig */
	private boolean infoCompleteCity;
	public MapView mOSMap;

	/**
	 * 0 while the second button bar is hidden, 1 while it is shown; toggled by the more-options
	 * button.
	 */
	private int buttonbarflag = 0;
	private LinearLayout buttonbar2;
	/** zum Anzeigen der Strasse */
	private String locInfo;

	/**
	 * Holds at most one marker, replaced whenever the map is scrolled or the current-position
	 * button finds a location.
	 */
	ItemizedIconOverlay<OverlayItem> mMyLocationOverlay;

	/**
	 * Turns touches into reverse-geocoding requests and owns the broadcast receiver that handles
	 * the replies.
	 */
	private MyOverlay overlay;

	public final Handler handler = new Handler();

	@Override
	public void onResume() {
		super.onResume();
		// Lets the application track which activity is in front; onPause reports the matching
		// pause.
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
	 * Buttons are bound once here, while the map and overlays are set up in onStart, so they are
	 * rebuilt on each start.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doPerformVersionCheck = savedInstanceState == null;
		setTheme(android.R.style.Theme_Black);
		setContentView(R.layout.overview);

		final Button abholort_aktuelle_pos_btn = (Button) this
				.findViewById(R.id.abholort_aktuelle_pos_btn);
		abholort_aktuelle_pos_btn.setOnClickListener(this);

		final Button btn = (Button) this.findViewById(R.id.abholort_ok_btn);
		btn.setOnClickListener(this);

		final Button favButton = (Button) this.findViewById(R.id.abholort_fav_hinzufuegen_btn);
		favButton.setOnClickListener(this);

		final Button manuelleEingabeButton = (Button) this.findViewById(R.id.BtnManuellEingabe);
		manuelleEingabeButton.setOnClickListener(this);

		final Button moreOptionsButton = (Button) this.findViewById(R.id.abholort_mehroptionen);
		moreOptionsButton.setOnClickListener(this);

		final Button helpButton = (Button) this.findViewById(R.id.abholort_help);
		helpButton.setOnClickListener(this);

		final Button impressumButton = (Button) this.findViewById(R.id.abholort_impressum);
		impressumButton.setOnClickListener(this);

		final Button profilButton = (Button) this.findViewById(R.id.abholort_profil);
		profilButton.setOnClickListener(this);

		final Button callButton = (Button) this.findViewById(R.id.button1);
		callButton.setOnClickListener(this);

		buttonbar2 = (LinearLayout) findViewById(R.id.abholort_buttonbar2);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Overview OnDestroy");
		// Unregisters only if onStart registered a receiver, and nulls the field so it is not
		// unregistered twice.
		if (registeredRevGeocodeReceiver != null) {
			getApplicationContext().unregisterReceiver(registeredRevGeocodeReceiver);
			registeredRevGeocodeReceiver = null;
		}
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		// Ends the radar info that onStart restarts.
		myApplication.stopRadarInfo();
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "Overview OnStart");

		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.handleMainActivityStart(this, doPerformVersionCheck);

		// Cleared after the first start, so later restarts of the same instance pass false.
		doPerformVersionCheck = false;

		// Osmdroid initialisierung
		mOSMap = (MapView) findViewById(R.id.mymap);
		mOSMap.setBuiltInZoomControls(false);
		mOSMap.setMultiTouchControls(true);
		final ResourceProxy mResourceProxy = new ResourceProxyImpl(getApplicationContext());
		mOSMap.getController().setZoom(14);

		Drawable icon = getResources().getDrawable(R.drawable.dot);
		overlay = new MyOverlay(icon, mResourceProxy);

		// Clearing first keeps overlays from earlier starts from piling up, since onStart runs
		// again whenever the activity comes back.
		mOSMap.getOverlays().clear();
		mOSMap.getOverlays().add(overlay);

		mOSMap.setMapListener(new MapListener() {

			@Override
			public boolean onScroll(ScrollEvent event) {
				Log.d(TAG, "OnScroll");
				// Converts the center from micro-degrees to degrees, e.g. 48123456 becomes
				// 48.123456, and moves the single marker there so it follows the center while
				// scrolling.
				IGeoPoint gp = event.getSource().getMapCenter();
				double latitude = gp.getLatitudeE6() / 1E6;
				double longitude = gp.getLongitudeE6() / 1E6;

				OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(
						latitude, longitude));
				Drawable dot = OverviewActivity.this.getResources().getDrawable(R.drawable.dot);

				mMyLocationOverlay.removeAllItems();
				mMyLocationOverlay.addItem(oItem);
				dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
				oItem.setMarker(dot);

				// Returning false leaves the event unconsumed.
				return false;
			}

			@Override
			public boolean onZoom(ZoomEvent event) {

				return false;
			}
		});

		ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
		MapController mapControl = mOSMap.getController();

		// If the application knows a location, the map centers on it, and overlay.update with
		// locate true stores the point and requests its address.
		Store.FavouriteLocation tmp = ((TaxiApplication) getApplication()).getCurrentLocation();
		if (tmp != null) {
			currentLocation = tmp;
			GeoPoint newPoint = new GeoPoint((int) (currentLocation.latitude * 1E6),
					(int) (currentLocation.longitude * 1E6));
			mapControl.animateTo(newPoint);
			overlay.update(mOSMap, true, newPoint);

			OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", newPoint);
			items.add(oItem);
			icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
			oItem.setMarker(icon);
		}
		// Wraps the list built above, so the marker exists from the start when a location was
		// known; a single tap on a marker is consumed, a long press is not.
		mMyLocationOverlay = new ItemizedIconOverlay<OverlayItem>(items,
				new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
					@Override
					public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
						return true;
					}

					@Override
					public boolean onItemLongPress(final int index, final OverlayItem item) {

						return false;
					}
				}, mResourceProxy) {

			@Override
			public boolean onTouchEvent(MotionEvent e, MapView mapView) {
				// Runs for every touch; this update ignores its flag and point and only re-shows
				// the latest locInfo text.
				update(mapView, (e.getAction() == MotionEvent.ACTION_MOVE), mapView.getMapCenter());
				return super.onTouchEvent(e, mapView);

			}

			public void update(MapView map, boolean locate, IGeoPoint iGeoPoint) {
				Log.d(TAG, "overlay:Update");

				TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
				results.setText(locInfo);

			}
		};

		mOSMap.getOverlays().add(mMyLocationOverlay);

		mOSMap.invalidate();

		// Only the first start registers. Later starts create a new MyOverlay, but the registered
		// receiver stays that of the first one, whose parse methods still write into this
		// activity's locInfo and text view.
		if (intentFilterGPS == null) {
			intentFilterGPS = new IntentFilter(ACTION_BROADCASTREVGEO);
			registeredRevGeocodeReceiver = overlay.mRevGeocodeReceiver;
			getApplicationContext().registerReceiver(registeredRevGeocodeReceiver, intentFilterGPS);
		}
		doTestForInitialHelp();

		// restart radar info
		myApplication.resetRadarInfo();
		// Follows the reset, so radar info starts afresh on each start.
		myApplication.getRadarInfo();
	}

	/**
	 * Shows the move-the-map advice only once: the flag lives in this activity's private
	 * preferences and is committed as false before the dialog appears, so it stays hidden later
	 * even if the dialog was never confirmed.
	 */
	private void doTestForInitialHelp() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		boolean doShowInfo = prefs.getBoolean("firstStart", true);
		if (doShowInfo) {
			prefs.edit().putBoolean("firstStart", false).commit();
			new AlertDialog.Builder(this).setTitle(R.string.Alert_AdviceToMoveMap_Title)
					.setMessage(R.string.Alert_AdviceToMoveMap_Message)
					.setPositiveButton(R.string.Button_OK, null).show();
		}
	}

	@Override
	public void onClick(final View v) {
		// Dispatches by view id, with one branch per button registered in onCreate; other ids do
		// nothing.
		int id = v.getId();
		if (id == R.id.abholort_aktuelle_pos_btn) {
			MapView map = (MapView) findViewById(R.id.mymap);
			MapController mapControl = map.getController();
			// Without a known application location only the failure toast appears and the map
			// stays where it is.
			Store.FavouriteLocation tmp = ((TaxiApplication) getApplication()).getCurrentLocation();
			if (tmp != null) {
				currentLocation = tmp;
				GeoPoint newPoint = new GeoPoint((int) (currentLocation.latitude * 1E6),
						(int) (currentLocation.longitude * 1E6));
				mapControl.animateTo(newPoint);
				// Stores the point, requests its address and blanks the street text until the
				// reply arrives.
				overlay.update(map, true, newPoint);

				Toast.makeText(this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();

				OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", newPoint);
				Drawable dot = this.getResources().getDrawable(R.drawable.dot);

				// Replaces any earlier marker so only the current position is shown.
				mMyLocationOverlay.removeAllItems();
				mMyLocationOverlay.addItem(oItem);
				dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
				oItem.setMarker(dot);
			} else {
				Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
			}

		} else if (id == R.id.abholort_ok_btn) {
			startActivity(new Intent(this, TaxiRufenActivity.class));

		} else if (id == R.id.abholort_fav_hinzufuegen_btn) {
			startActivity(new Intent(this, FavoritenActivity.class));

		} else if (id == R.id.BtnManuellEingabe) {
			// set empty adress
			TaxiApplication.currentLocation.street = "";
			TaxiApplication.currentLocation.streetNumber = "";
			TaxiApplication.currentLocation.city = "";
			// The order screen then gets the coordinates kept in TaxiApplication.currentLocation
			// but a blank street, number and city.
			startActivity(new Intent(this, TaxiRufenActivity.class));

		} else if (id == R.id.abholort_help) {
			startActivity(new Intent(this, HelpActivity.class));

		} else if (id == R.id.abholort_impressum) {
			startActivity(new Intent(this, AboutActivity.class));

		} else if (id == R.id.abholort_profil) {
			Log.d(TAG, "Profile");
			startActivity(new Intent(this, ProfileActivity.class));

		} else if (id == R.id.button1) {
			try {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				// Calls the number in DataManager.strPhone directly; if no activity handles the
				// call intent, the failure is only logged.
				callIntent.setData(Uri.parse("tel:" + DataManager.strPhone));
				startActivity(callIntent);
			} catch (ActivityNotFoundException ex) {
				Log.d(TAG, "Call failed");
			}

		} else if (id == R.id.abholort_mehroptionen) {

			Button ArrowButton = (Button) this.findViewById(R.id.abholort_mehroptionen);

			// INVISIBLE hides the bar but keeps its space in the layout, and the arrow icon
			// switches between more and less.
			if (buttonbarflag == 0) {
				buttonbar2.setVisibility(View.VISIBLE);
				buttonbarflag = 1;
				ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_less, 0);
			}
			else {
				buttonbar2.setVisibility(View.INVISIBLE);
				ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
				buttonbarflag = 0;
			}
		}

	}

	/**
	 * Turns touches on the map into reverse-geocoding requests for the map center and parses the
	 * replies; its size comes from mOverlays, which grows by one item per request.
	 */
	private class MyOverlay extends ItemizedOverlay<OverlayItem> {
		private static final String TAG = "Taxi-eng";
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

		private Drawable mDrawable;

		public MyOverlay(Drawable pDefaultMarker, ResourceProxy pResourceProxy) {
			super(pDefaultMarker, pResourceProxy);
			mDrawable = pDefaultMarker;
		}

		/**
		 * Created with the overlay during onStart, so parsed results are posted to the thread that
		 * ran onStart.
		 */
		private GeocoderHandler geohandler = new GeocoderHandler();

		@Override
		protected OverlayItem createItem(int i) {
			return null;
		}

		@Override
		public boolean onTouchEvent(MotionEvent e, MapView mapView) {
			Log.d(TAG, "onTouchEvent");
			// Only lifting a finger (ACTION_UP) starts a lookup; any other touch action still
			// blanks the street text through update.
			update(mapView, (e.getAction() == MotionEvent.ACTION_UP));
			return super.onTouchEvent(e, mapView);
		}

		public void update(MapView mapView, boolean b) {
			Log.d(TAG, "update");

			update(mapView, b, mapView.getMapCenter());
		}

		private class GeocoderHandler extends Handler {
			@Override
			public void handleMessage(Message message) {

				Log.d(TAG, "in geohandler");
				String adressResult;
				switch (message.what) {
				case 1:
					Bundle bundle = message.getData();
					adressResult = bundle.getString("address");
					break;
				default:
					adressResult = null;
				}

				Log.d(TAG, "" + adressResult);

				TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
				results.setText(locInfo);

			}
		}

		/**
		 * Reads the JSON from the "jsonstring" extra and parses it in the format named by
		 * DataManager.strGeoservice, treating any value other than yahoo as the OSM format.
		 */
		public BroadcastReceiver mRevGeocodeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "in mRevGeocodeReceiver");
				String responseString = intent.getExtras().getString("jsonstring");
				if (DataManager.strGeoservice.equals("yahoo"))
					parseYahooResponse(responseString);
				else
					parseOSMResponse(responseString);
			}
		};

		/**
		 * Returns an empty string instead of failing when the key is missing, so absent address
		 * parts show as blanks; a missing coordinate then makes Double.parseDouble throw, which
		 * the callers catch.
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
		 * Expects an address object holding road, house_number, city and postcode, with lat and
		 * lon at the top level; if address is missing or a coordinate cannot be parsed, the
		 * exception is caught and nothing is stored or shown.
		 */
		public void parseOSMResponse(String jsonresponse) {
			Log.d(TAG, "parseOSMResponse");
			Log.d(TAG, jsonresponse);
			Log.d(TAG, "" + jsonresponse.length());

			try {
				JSONObject jobb = new JSONObject(jsonresponse);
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
				// Replaces the application-wide location with a new object; the postcode is shown
				// but not stored.
				TaxiApplication.currentLocation = newLocation;
				// For road S, number N, postcode Z and city C the text becomes "S N", a line
				// break, then "Z C".
				locInfo = newLocation.street + " " + newLocation.streetNumber;
				locInfo += "\n" + zip + " " + city;

				String resultstring = locInfo;
				Log.d(TAG, "Resultstring: ");
				Log.d(TAG, resultstring);
				Message message = Message.obtain();
				message.setTarget(geohandler);
				// Built by concatenation, so it is never null and the message carries what 1 with
				// the address.
				if (resultstring != null) {
					message.what = 1;
					Bundle bundle = new Bundle();
					bundle.putString("address", resultstring);
					message.setData(bundle);
				} else
					message.what = 0;
				// The text view is set later, when geohandler handles this message, not here.
				message.sendToTarget();

			} catch (JSONException | NumberFormatException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Same steps as parseOSMResponse, but reads street, house, city, postal, latitude and
		 * longitude from the first entry of ResultSet.Results; an empty Results array throws
		 * JSONException, which is caught so nothing changes.
		 */
		public void parseYahooResponse(String jsonresponse) {
			Log.d(TAG, "parseYahooResponse");
			Log.d(TAG, jsonresponse);
			Log.d(TAG, "" + jsonresponse.length());

			try {
				JSONObject jobb = new JSONObject(jsonresponse);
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
				Message message = Message.obtain();
				message.setTarget(geohandler);
				if (resultstring != null) {
					message.what = 1;
					Bundle bundle = new Bundle();
					bundle.putString("address", resultstring);
					message.setData(bundle);
				} else
					message.what = 0;
				message.sendToTarget();

			} catch (JSONException | NumberFormatException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Takes longitude before latitude but passes latitude first to the application, which
		 * requests the service named by DataManager.strGeoservice; the reply comes back as the
		 * broadcast handled by mRevGeocodeReceiver.
		 */
		public void getAddressFromLocation(final double longitude, final double latitude,
				final Context context, final Handler handler) {
			Log.d(TAG, "getAddressFromLocation");
			TaxiApplication myApplication = TaxiApplication.getInstance(context);
			if (DataManager.strGeoservice.equals("yahoo"))
				myApplication.doRequestYahooReverseGeocoding(latitude, longitude);
			else
				myApplication.doRequestOSMReverseGeocoding(latitude, longitude);

		}

		/**
		 * Always empties locInfo, clears the activity's currentLocation and writes the text view,
		 * so the street text stays blank until a reply arrives. With locate true the point, e.g.
		 * 48123456 micro-degrees becoming 48.123456, is written into the existing
		 * TaxiApplication.currentLocation, which must not be null here, and its address is
		 * requested.
		 */
		public void update(MapView map, boolean locate, IGeoPoint iGeoPoint) {
			Log.d(TAG, "overlay:Update");
			locInfo = "";
			currentLocation = null;

			Log.d(TAG, "Update");
			if (locate) {
				double latitude = iGeoPoint.getLatitudeE6() / 1E6;
				double longitude = iGeoPoint.getLongitudeE6() / 1E6;
				Log.d(TAG, "" + latitude);
				Log.d(TAG, "" + longitude);
				TaxiApplication.currentLocation.latitude = latitude;
				TaxiApplication.currentLocation.longitude = longitude;
				getAddressFromLocation(longitude, latitude, getApplicationContext(),
						new GeocoderHandler());

				// Adds one item at a fixed point on every lookup, so size() grows by one per
				// request.
				OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(
						52370816, 9735936));

				mOverlays.add(oItem);

				mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable
						.getIntrinsicHeight());

				oItem.setMarker(mDrawable);
			}

			TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
			results.setText(locInfo);

		}

		@Override
		public int size() {
			return mOverlays.size();
		}

		@Override
		public boolean onSnapToItem(int arg0, int arg1, Point arg2, MapView arg3) {
			return false;
		}

	}

}
