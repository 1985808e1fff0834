/*
 * Shows a map where the user picks a pickup point and turns the map centre into a street address.
 * Touching or moving the map asks TaxiApplication for reverse geocoding. The answer comes back as
 * an ACTION_BROADCASTREVGEO broadcast, which MyOverlay parses as Yahoo or OSM JSON according to
 * DataManager.strGeoservice. The parsed place goes into TaxiApplication.currentLocation, and the
 * formatted address goes into locInfo, which every path reads when it fills abholort_strasse_text.
 * onStart builds the map, its two overlays and the receiver, and onDestroy unregisters the
 * receiver and stops radar info. The buttons open other screens, place a phone call or toggle a
 * second button bar.
 */
package com.elledor.tb83.activities;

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

import com.elledor.tb83.DataManager;
import com.elledor.tb83.R;
import com.elledor.tb83.ResourceProxyImpl;
import com.elledor.tb83.Store;
import com.elledor.tb83.TaxiApplication;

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
	 * 0 means the second button bar is hidden and 1 means it is shown; the more-options branch of
	 * onClick flips it together with the arrow icon.
	 */
	private int buttonbarflag = 0;
	private LinearLayout buttonbar2;

	/**
	 * The receiver from MyOverlay is registered for this action on the application context, so
	 * broadcasts sent with it reach the geocoding parser.
	 */
	public final static String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";
	/**
	 * True only when the activity is freshly created. onStart passes it once to
	 * handleMainActivityStart and then clears it, so later starts and restored instances skip the
	 * version check.
	 */
	private boolean doPerformVersionCheck;

	public final Handler handler = new Handler();

	public MapView mOSMap;
	/**
	 * Overlay that holds the single location dot; onScroll and the position button empty it and
	 * add the dot again at the new point.
	 */
	ItemizedIconOverlay<OverlayItem> mMyLocationOverlay;
	private MyOverlay overlay;
	private boolean infoComplete;
	private boolean infoCompleteCity;
	IntentFilter intentFilterGPS;
	/**
	 * Kept so onDestroy unregisters exactly the receiver that onStart registered, and only if one
	 * was registered.
	 */
	private BroadcastReceiver registeredRevGeocodeReceiver;
	/**
	 * Formatted address: street and number, a newline, then postcode and city. The parse methods
	 * write it, MyOverlay.update clears it to "", and all code that fills the address TextView
	 * reads it.
	 */
	private String locInfo;


	@Override
	public void onResume() {
		super.onResume();
		// Registers this activity with TaxiApplication as the one in front; onPause undoes this
		// with handleTopActivityPaused.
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
		this.doPerformVersionCheck = (savedInstanceState == null);
		// setTheme runs before setContentView, so the inflated layout gets the theme.
		this.setTheme(android.R.style.Theme_Black);
		this.setContentView(R.layout.overview);


		// Listener für die Buttons setzen
		final Button positionButton = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
		positionButton.setOnClickListener(this);

		final Button okButton = (Button) findViewById(R.id.abholort_ok_btn);
		okButton.setOnClickListener(this);

		final Button favButton = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
		favButton.setOnClickListener(this);

		final Button manButton = (Button) findViewById(R.id.BtnManuellEingabe);
		manButton.setOnClickListener(this);

		final Button moreButton = (Button) findViewById(R.id.abholort_mehroptionen);
		moreButton.setOnClickListener(this);

		final Button helpButton = (Button) findViewById(R.id.abholort_help);
		helpButton.setOnClickListener(this);

		final Button aboutButton = (Button) findViewById(R.id.abholort_impressum);
		aboutButton.setOnClickListener(this);
		
		final Button profilButton = (Button) findViewById(R.id.abholort_profil);
		profilButton.setOnClickListener(this);
		
		final Button phoneButton = (Button) findViewById(R.id.button1);
		phoneButton.setOnClickListener(this);
		
		// Second row of buttons, shown and hidden by the more-options button.
		this.buttonbar2 = (LinearLayout) findViewById(R.id.abholort_buttonbar2);
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Overview OnDestroy");
		
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		// Ends the radar-info work that onStart resets and requests.
		myApplication.stopRadarInfo();

		// The receiver is registered only on the first onStart. Unregistering a receiver that was
		// never registered throws IllegalArgumentException, so the null check is needed.
		if (this.registeredRevGeocodeReceiver != null) {
			this.getApplicationContext().unregisterReceiver(this.registeredRevGeocodeReceiver);
			this.registeredRevGeocodeReceiver = null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		Log.d(TAG, "Overview OnStart");

		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		// On a fresh launch this is the only call that receives true.
		myApplication.handleMainActivityStart(this, this.doPerformVersionCheck);
		this.doPerformVersionCheck = false;

		mOSMap = (MapView) this.findViewById(R.id.mymap);
		mOSMap.setBuiltInZoomControls(false);
		mOSMap.setMultiTouchControls(true);
		ResourceProxy mResourceProxy = new ResourceProxyImpl(getApplicationContext());
		mOSMap.getController().setZoom(14);

		Drawable icon = getResources().getDrawable(R.drawable.dot);
		// A new MyOverlay is built on every onStart. The receiver registered below still belongs
		// to the instance from the first onStart.
		overlay = new MyOverlay(icon, mResourceProxy);

		// Clearing first stops repeated onStart calls, for example after returning from another
		// screen, from piling up overlays.
		mOSMap.getOverlays().clear();
		mOSMap.getOverlays().add(overlay);
		// The listener uses mMyLocationOverlay, which is assigned further down in this method, so
		// it relies on that assignment having happened before the first scroll event.
		mOSMap.setMapListener(new MapListener() {
			@Override
			public boolean onZoom(ZoomEvent zoomEvent) {
				return false;
			}

			@Override
			public boolean onScroll(ScrollEvent scrollEvent) {
				Log.d(TAG, "OnScroll");

				IGeoPoint gp = scrollEvent.getSource().getMapCenter();

				// E6 values are integer microdegrees; dividing by 1E6 gives degrees, e.g. 48123456
				// becomes 48.123456.
				double latitude = gp.getLatitudeE6() / 1E6;
				double longitude = gp.getLongitudeE6() / 1E6;
				OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(latitude,
						longitude));
				Drawable dot = getResources().getDrawable(R.drawable.dot);

				// remove old taxidots
				mMyLocationOverlay.removeAllItems();

				// Removing all items before adding this one keeps exactly one dot, at the current
				// map centre.
				mMyLocationOverlay.addItem(oItem);
				dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
				oItem.setMarker(dot);
				return false;
			}
		});

		ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
		MapController mapControl = mOSMap.getController();
		// Null when no location is known yet; the map then stays where it is and the item list
		// starts empty.
		Store.FavouriteLocation tmp = ((TaxiApplication) this.getApplication()).getCurrentLocation();
		if (tmp != null) {
			currentLocation = tmp;
			// Degrees become truncated microdegrees for GeoPoint, e.g. 13.4049547 times 1E6 cast
			// to int gives 13404954.
			int uLatitude = (int) (currentLocation.latitude.doubleValue() * 1E6);
			int uLongitude = (int) (currentLocation.longitude.doubleValue() * 1E6);
			GeoPoint newPoint = new GeoPoint(uLatitude, uLongitude);
			mapControl.animateTo(newPoint);
			// With true, update clears locInfo and sends a reverse-geocoding request for this
			// point; the address text is filled in later, when the broadcast answer arrives.
			overlay.update(mOSMap, true, newPoint);

			OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", newPoint);
			items.add(oItem);
			icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
			oItem.setMarker(icon);
		}

		// Add Itemized Overlay
		this.mMyLocationOverlay = new ItemizedIconOverlay<OverlayItem>(items,
				new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
					// Returning true marks a tap on the dot as handled.
					public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
						return true; // We 'handled' this event.
					}

					// Returning false lets long presses pass on to other overlays.
					public boolean onItemLongPress(final int index, final OverlayItem item) {
						return false;
					}
				}, mResourceProxy) {
			// Every touch on this overlay passes through here. This update ignores its flag and
			// point and only shows the current locInfo, and the event is then handed on.
			@Override
			public boolean onTouchEvent(MotionEvent e, MapView mapView) {
				update(mapView, e.getAction() == MotionEvent.ACTION_MOVE, mapView.getMapCenter());
				return super.onTouchEvent(e, mapView);
			}

			public void update(MapView map, boolean updateLocation, IGeoPoint iGeoPoint) {
				Log.d(TAG, "overlay:Update");
				TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
				results.setText(locInfo);
			}
		};
		mOSMap.getOverlays().add(mMyLocationOverlay);

		mOSMap.invalidate();

		// intentFilterGPS is null only on the first onStart of this activity instance, so the
		// receiver is registered once per instance.
		if (this.intentFilterGPS == null) {
			this.intentFilterGPS = new IntentFilter(ACTION_BROADCASTREVGEO);
			this.registeredRevGeocodeReceiver = this.overlay.mRevGeocodeReceiver;
			this.getApplicationContext().registerReceiver(this.registeredRevGeocodeReceiver, intentFilterGPS);
		}

		this.doTestForInitialHelp();
		
		// Resets radar info before requesting it again; onDestroy stops it.
		myApplication.resetRadarInfo();
		myApplication.getRadarInfo();
	}

	private void doTestForInitialHelp() {
		// getPreferences gives a preference file private to this activity.
		SharedPreferences p = this.getPreferences(MODE_PRIVATE);
		// A missing key counts as a first start. The flag is stored before the dialog is shown, so
		// the hint appears only once.
		if(p.getBoolean("firstStart", true)) {
			p.edit().putBoolean("firstStart", false).commit();
			
			// Anzeigen der Info-Nachricht
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.Alert_AdviceToMoveMap_Title).
					setMessage(R.string.Alert_AdviceToMoveMap_Message).
					setPositiveButton(R.string.Button_OK, null).
					show();
		}
	}

	/**
	 * Set from TaxiApplication when a location is available; MyOverlay.update sets it back to
	 * null.
	 */
	private Store.FavouriteLocation currentLocation;

	@Override
	public void onClick(View v) {
		final int id = v.getId();

		if (id == R.id.abholort_aktuelle_pos_btn) {

			MapView map = (MapView) findViewById(R.id.mymap);
			MapController mapControl = map.getController();
			// Same conversion and centring as in onStart, plus a toast that reports whether a
			// location was known.
			Store.FavouriteLocation tmp = ((TaxiApplication) this.getApplication()).getCurrentLocation();
			if (tmp != null) {
				currentLocation = tmp;
				int uLatitude = (int) (currentLocation.latitude.doubleValue() * 1E6);
				int uLongitude = (int) (currentLocation.longitude.doubleValue() * 1E6);
				GeoPoint newPoint = new GeoPoint(uLatitude, uLongitude);
				mapControl.animateTo(newPoint);
				overlay.update(map, true, newPoint);
				Toast toast = Toast.makeText(this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT);
				toast.show();

				OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", newPoint);
				Drawable dot = getResources().getDrawable(R.drawable.dot);

				// remove old taxidots
				mMyLocationOverlay.removeAllItems();
				// Replaces the previous dot so only the new position is marked.
				mMyLocationOverlay.addItem(oItem);
				dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
				oItem.setMarker(dot);
			} else {
				Toast toast = Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT);
				toast.show();
			}
		} else if (id == R.id.abholort_ok_btn) {
			final Intent i = new Intent(this, TaxiRufenActivity.class);
			startActivity(i);
		} else if (id == R.id.abholort_fav_hinzufuegen_btn) {
			final Intent i = new Intent(this, FavoritenActivity.class);
			startActivity(i);
		} else if (id == R.id.BtnManuellEingabe) {
			final Intent i = new Intent(this, TaxiRufenActivity.class);
			// Only the street, number and city of the shared location are blanked, so the next
			// screen opens empty for manual entry while the coordinates stay.
			TaxiApplication.currentLocation.street = "";
			TaxiApplication.currentLocation.streetNumber = "";
			TaxiApplication.currentLocation.city = "";
			startActivity(i);
		} else if (id == R.id.abholort_mehroptionen) {
			final Button ArrowButton = (Button) this.findViewById(R.id.abholort_mehroptionen);

			if (this.buttonbarflag == 0) {
				this.buttonbar2.setVisibility(View.VISIBLE);
				this.buttonbarflag = 1;
				ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_less, 0);
			}
			else {
				// INVISIBLE keeps the bar's layout space reserved, unlike GONE.
				this.buttonbar2.setVisibility(View.INVISIBLE);
				ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
				this.buttonbarflag = 0;
			}
		
		}
		else if (id == R.id.abholort_help) {
			final Intent i = new Intent(this, HelpActivity.class);
			startActivity(i);
			
		}
		else if (id == R.id.abholort_impressum) {
			final Intent i = new Intent(this, AboutActivity.class);
			startActivity(i);
			
		}
		else if (id == R.id.button1) {
			try {
		          // ACTION_CALL starts the call directly to the number in DataManager.strPhone.
		          // Only ActivityNotFoundException is caught; it is logged and otherwise ignored.
		          Intent callIntent = new Intent(Intent.ACTION_CALL);
		          callIntent.setData(Uri.parse("tel:" + DataManager.strPhone));
		          startActivity(callIntent);
		        } catch (ActivityNotFoundException activityException) {
		          Log.d(TAG, "Call failed");
		        }
		}
		else if (id == R.id.abholort_profil) {
			Log.d(TAG, "Profile");
			final Intent startIntent = new Intent(this, com.elledor.tb83.activities.ProfileActivity.class);
			startActivity(startIntent);
			
		}
	}

	/**
	 * Overlay that turns map positions into reverse-geocoding requests and turns the broadcast
	 * answers into locInfo and TaxiApplication.currentLocation.
	 */
	private class MyOverlay extends ItemizedOverlay<OverlayItem> {

		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		private Drawable mDrawable;
		private static final String TAG = "Taxi-eng";
		/**
		 * A Handler built with no arguments binds to the Looper of the thread that creates it,
		 * here the UI thread in onStart, so handleMessage may touch views.
		 */
		private GeocoderHandler geohandler;

		public MyOverlay(Drawable pDefaultMarker, ResourceProxy pResourceProxy) {
			super(pDefaultMarker, pResourceProxy);
			this.geohandler = new GeocoderHandler();
			mDrawable = pDefaultMarker;
		}

		@Override
		public boolean onTouchEvent(MotionEvent e, MapView mapView) {
			Log.d(TAG, "onTouchEvent");
			// Only ACTION_UP sends a request. Other actions call update with false, which blanks
			// the address text while the map is being dragged.
			this.update(mapView, e.getAction() == MotionEvent.ACTION_UP);
			return super.onTouchEvent(e, mapView);
		}

		public void update(MapView mapView, boolean updateLocation) {
			Log.d(TAG, "update");
			this.update(mapView, updateLocation, mapView.getMapCenter());
		}
		
	    /**
	     * The JSON answer arrives in the "jsonstring" extra. The parser is picked by the same
	     * strGeoservice test that getAddressFromLocation uses, so request and parser match.
	     */
	    public BroadcastReceiver mRevGeocodeReceiver = new BroadcastReceiver() {
	    	@Override
	    	public void onReceive(Context context, Intent intent) {
	    		Log.d(TAG, "in mRevGeocodeReceiver");
	            // Get extra data included in the Intent
	            String jsonresponse = intent.getExtras().getString("jsonstring");
	            if(DataManager.strGeoservice.equals("yahoo"))
	            	MyOverlay.this.parseYahooResponse(jsonresponse);
	            else
	            	MyOverlay.this.parseOSMResponse(jsonresponse);
	            
	    	}
	    };
	    
	    /**
	     * A missing key or a non-string value gives "" instead of an exception, so an absent part
	     * leaves a gap, e.g. no house number gives "Main St " with a trailing space.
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
		 * Expects a top-level object holding an "address" object (road, house_number, city,
		 * postcode) and top-level "lat" and "lon"; here cityname holds the postcode.
		 */
		public void parseOSMResponse(String jsonresponse) {
			Log.d(TAG,"parseOSMResponse");
			String streetnr;
			String streetname;
			String city;
			String cityname;
			String latitude;
			String longitude;

			Log.d(TAG, jsonresponse);
			Log.d(TAG, ""+jsonresponse.length());
			JSONObject jobb;
			try {
				jobb = new JSONObject(jsonresponse);
				// If "address" is missing this throws, the catch only logs it, and locInfo and
				// currentLocation stay as they were.
				JSONObject address = jobb.getJSONObject("address");

				streetname = this.getJSONString(address, "road");

				streetnr = this.getJSONString(address, "house_number");

				city = this.getJSONString(address, "city");

				cityname = this.getJSONString(address, "postcode");

				latitude = this.getJSONString(jobb, "lat");

				longitude = this.getJSONString(jobb, "lon");

				Log.d(TAG, "Kontrolle");
				Log.d(TAG, "Street/House " + streetname + " " + streetnr);
				Log.d(TAG, "Zip/City" + cityname + " " + city);

				// Setzte in der TaxiApplication die derzeitige Position
				Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
				newLocation.latitude = Double.parseDouble(latitude);
				newLocation.longitude = Double.parseDouble(longitude);
				newLocation.street = streetname;
				newLocation.streetNumber = streetnr;
				newLocation.city = city;
				// Replaces the shared location object, which the other screens read, for example
				// TaxiRufenActivity after the OK button.
				TaxiApplication.currentLocation = newLocation;

				locInfo = newLocation.street + " " + newLocation.streetNumber;
				// E.g. road "Main St", number "5", postcode "12345", city "Springfield" gives
				// "Main St 5\n12345Springfield" with a space before the city, i.e. "Main St 5"
				// over "12345 Springfield".
				locInfo = locInfo + "\n" + cityname + " " + city;

				String resultstring = locInfo;

				Log.d(TAG, "Resultstring: ");
				Log.d(TAG, resultstring);
				Message msg = Message.obtain();
				msg.setTarget(geohandler);
				// resultstring is built by concatenation and is never null, so what is always 1
				// here.
				if (resultstring != null) {
					msg.what = 1;
					Bundle bundle = new Bundle();
					bundle.putString("address", resultstring);
					msg.setData(bundle);
				} else
					msg.what = 0;
				// The message is posted to geohandler's queue, so the text is updated on the UI
				// thread and not on the thread that delivered the broadcast.
				msg.sendToTarget();

			} catch (JSONException e) {
				e.printStackTrace();
			}
			

		}

		/**
		 * Expects ResultSet.Results as an array and uses only its first entry, with keys street,
		 * house, city, postal, latitude and longitude. An empty array throws JSONException, which
		 * is caught, and nothing is updated.
		 */
		public void parseYahooResponse(String jsonresponse) {
			Log.d(TAG,"parseYahooResponse");
			String streetnr;
			String streetname;
			String city;
			String cityname;
			String latitude;
			String longitude;

			Log.d(TAG, jsonresponse);
			Log.d(TAG, ""+jsonresponse.length());
			JSONObject jobb;
			try {
				jobb = new JSONObject(jsonresponse);
				JSONObject resultset = jobb.getJSONObject("ResultSet");
				JSONArray results = resultset.getJSONArray("Results");
				JSONObject result = results.getJSONObject(0);

				streetname = this.getJSONString(result, "street");

				streetnr = this.getJSONString(result, "house");

				city = this.getJSONString(result, "city");

				cityname = this.getJSONString(result, "postal");

				latitude = this.getJSONString(result, "latitude");

				longitude = this.getJSONString(result, "longitude");

				Log.d(TAG, "Kontrolle");
				Log.d(TAG, "Street/House " + streetname + " " + streetnr);
				Log.d(TAG, "Zip/City" + cityname + " " + city);

				// Setzte in der TaxiApplication die derzeitige Position
				Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
				newLocation.latitude = Double.parseDouble(latitude);
				newLocation.longitude = Double.parseDouble(longitude);
				newLocation.street = streetname;
				newLocation.streetNumber = streetnr;
				newLocation.city = city;
				TaxiApplication.currentLocation = newLocation;

				locInfo = newLocation.street + " " + newLocation.streetNumber;
				locInfo = locInfo + "\n" + cityname + " " + city;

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
		 * Takes longitude first but passes latitude first to both application requests; the
		 * context is used only to look up the application.
		 */
		public void getAddressFromLocation(double longitude, double latitude, Context context, Handler handler) {
			Log.d(TAG,"getAddressFromLocation");
			
			TaxiApplication myApplication = TaxiApplication.getInstance(context);
			if(DataManager.strGeoservice.equals("yahoo"))
				myApplication.doRequestYahooReverseGeocoding(latitude, longitude);
			else
				myApplication.doRequestOSMReverseGeocoding(latitude, longitude);

		}

		/**
		 * Clears locInfo and currentLocation every time. Only when updateLocation is true does it
		 * store the point in TaxiApplication.currentLocation and request its address, which
		 * arrives asynchronously through mRevGeocodeReceiver.
		 */
		public void update(MapView map, boolean updateLocation, IGeoPoint iGeoPoint) {
			Log.d(TAG, "overlay:Update");

			locInfo = "";
			currentLocation = null;
			Log.d(TAG, "Update");
			if (updateLocation) {
				double latitude = iGeoPoint.getLatitudeE6() / 1E6;
				double longitude = iGeoPoint.getLongitudeE6() / 1E6;
				Log.d(TAG, "" + latitude);
				Log.d(TAG, "" + longitude);

				// Writes into the existing shared object, so TaxiApplication.currentLocation must
				// be non-null when this runs.
				TaxiApplication.currentLocation.latitude = latitude;
				TaxiApplication.currentLocation.longitude = longitude;

				getAddressFromLocation(longitude, latitude, OverviewActivity.this.getApplicationContext(),
						new GeocoderHandler());
				OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(52370816, 9735936));

				mOverlays.add(oItem);
				mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
				oItem.setMarker(mDrawable);
			}

			TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
			// Shows "" right away; the address replaces it once geohandler runs.
			results.setText(locInfo);
		}

		@Override
		public int size() {
			// Counts the items that update has added to mOverlays.
			return mOverlays.size();
		}

		@Override
		protected OverlayItem createItem(int pI) {
			return null;
		}

		@Override
		public boolean onSnapToItem(int arg0, int arg1, Point arg2, MapView arg3) {
			// Returning false turns off snapping to items.
			return false;
		}

		/**
		 * Reads the "address" bundle entry only for logging. The TextView is filled from locInfo,
		 * which the parser set to the same string before sending.
		 */
		private class GeocoderHandler extends Handler {
			@Override
			public void handleMessage(Message message) {
				String result;
				Log.d(TAG, "in geohandler");
				// what 1 carries an address in the data bundle; any other value gives null.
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

		

	}
}
