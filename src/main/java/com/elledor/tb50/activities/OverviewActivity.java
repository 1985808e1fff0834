/*
 * Shows a map for picking a pickup point and keeps the address text under it in step with the map
 * center. It also sends each button tap to another screen, a phone call, or a toggle of the second
 * button bar. Touching the map makes MyOverlay store the center in TaxiApplication.currentLocation
 * and ask the application for reverse geocoding. A broadcast with ACTION_BROADCASTREVGEO is then
 * parsed into a new current location and the locInfo text, which GeocoderHandler puts on screen.
 * The receiver is registered in onStart and unregistered in onStop, and a fresh MyOverlay is built
 * on every onStart.
 */
package com.elledor.tb50.activities;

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

import com.elledor.tb50.DataManager;
import com.elledor.tb50.R;
import com.elledor.tb50.ResourceProxyImpl;
import com.elledor.tb50.Store;
import com.elledor.tb50.TaxiApplication;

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

public class OverviewActivity extends Activity implements View.OnClickListener
{
	private LinearLayout buttonbar2;
	/**
	 * Holds 0 while the second button bar is hidden and 1 while it is shown; only the more-options
	 * branch of onClick flips it.
	 */
	private int buttonbarflag = 0;
	private static final String TAG = "Taxi-eng";

	/**
	 * This is the only action the filter built in onStart matches, so only broadcasts carrying it
	 * reach mRevGeocodeReceiver.
	 */
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";
	public final Handler handler = new Handler();

	/**
	 * Two-line address text such as "Main St 5\n12345 Town". MyOverlay.update sets it to "", the
	 * parse methods fill it, and both overlays and GeocoderHandler copy it into the address
	 * TextView.
	 */
	private String locInfo;
	private boolean infoCompleteCity;
	private boolean infoComplete;
	/**
	 * Set from the application's stored location when the map is centered on it, and set back to
	 * null by every MyOverlay.update.
	 */
	private Store.FavouriteLocation currentLocation;

	public MapView mOSMap;
	/**
	 * Holds at most one marker: onScroll and the current-position button clear it before adding
	 * one, and onStart creates it with zero or one item.
	 */
	ItemizedIconOverlay<OverlayItem> mMyLocationOverlay;
	private MyOverlay overlay;
	/**
	 * Also serves as the flag that the receiver is registered: it is non-null only between
	 * registration in onStart and unregistration in onStop.
	 */
	IntentFilter intentFilterGPS;
	/**
	 * True only when the activity is created without saved state; the first onStart uses it and
	 * then clears it.
	 */
	private boolean doPerformVersionCheck;

	@Override
	public void onResume()
	{
		super.onResume();

		TaxiApplication.handleTopActivityResumed(this);

		Log.d(TAG, "Overview OnResume");
	}

	@Override
	public void onPause()
	{
		super.onPause();

		TaxiApplication.handleTopActivityPaused(this);

		Log.d(TAG, "Overview OnPause");
	}

	// //////
	// Lifecycle
	// /////
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A null bundle means a fresh start rather than a re-creation, for example after rotation,
		// so the version check is not repeated on re-creation.
		doPerformVersionCheck = (savedInstanceState == null);

		// The theme is set before setContentView so the inflated views pick it up.
		setTheme(android.R.style.Theme_Black);

		setContentView(R.layout.overview);

		Button pickupAdressButton = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
		pickupAdressButton.setOnClickListener(this);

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

		buttonbar2 = (LinearLayout) findViewById(R.id.abholort_buttonbar2);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		Log.d(TAG, "Overview OnDestroy");

		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		// Stops the radar info that onStart resets and requests again on each start.
		myApplication.stopRadarInfo();
	}

	@Override
	public void onStop()
	{
		// Unregisters only if onStart registered. The application context is used because the
		// receiver was registered on it. Clearing the filter lets the next onStart register the
		// new overlay's receiver.
		if ( intentFilterGPS != null)
		{
			getApplicationContext().unregisterReceiver(overlay.mRevGeocodeReceiver);
			intentFilterGPS = null;
		}

		super.onStop();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		Log.d(TAG, "Overview OnStart");

		TaxiApplication myApplication = TaxiApplication.getInstance(this);	
		myApplication.handleMainActivityStart(this,doPerformVersionCheck);
		// Cleared so later onStart calls, such as returning from another screen, do not repeat the
		// version check.
		doPerformVersionCheck = false;

		mOSMap = (MapView) this.findViewById(R.id.mymap);
		mOSMap.setBuiltInZoomControls(false); // Sperren der integrierten
												// Zoom-Funktion
		mOSMap.setMultiTouchControls(true); // Freigabe von Multi-Touch

		ResourceProxy mResourceProxy;
		mResourceProxy = new ResourceProxyImpl(getApplicationContext());
		MapController mMapController = mOSMap.getController();
		mMapController.setZoom(14);

		Drawable marker = getResources().getDrawable(R.drawable.dot);
	
		overlay = new MyOverlay(marker, mResourceProxy);
		// Clearing first stops overlays from earlier onStart calls from piling up, since a new
		// MyOverlay and location overlay are added each time.
		mOSMap.getOverlays().clear();
		mOSMap.getOverlays().add(overlay);

		// On every scroll the single marker is replaced by one at the new map center. Returning
		// false leaves the event unconsumed.
		mOSMap.setMapListener(new MapListener()
		{

			@Override
			public boolean onScroll(ScrollEvent arg0)
			{
				Log.d(TAG,"OnScroll");

				IGeoPoint gp = arg0.getSource().getMapCenter();
				// The center comes in microdegrees, so dividing by one million gives degrees;
				// 48137154 becomes 48.137154.
				double latitude = (double) gp.getLatitudeE6() / 1000000;
				double longitude = (double) gp.getLongitudeE6() / 1000000;
				OverlayItem oItem = new OverlayItem("Hannover",
						"SampleDescription", new GeoPoint(latitude, longitude));
				Drawable marker = getResources().getDrawable(R.drawable.dot);

				mMyLocationOverlay.removeAllItems();
				mMyLocationOverlay.addItem(oItem);

				// Bounds must be set before the drawable is used as a marker; the intrinsic size
				// draws it at its natural size.
				marker.setBounds(0, 0, marker.getIntrinsicWidth(),
						marker.getIntrinsicHeight());
				oItem.setMarker(marker);

				return false;
			}

			@Override
			public boolean onZoom(ZoomEvent arg0)
			{
				return false;
			}

		});

		ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
		MapController mapControl = mOSMap.getController();
		
		Store.FavouriteLocation tmp = ((TaxiApplication)getApplication()).getCurrentLocation();
		// Without a stored location the map keeps its default center, and the location overlay
		// starts with no items.
		if (tmp != null)
		{
			currentLocation = tmp;
			// Degrees are scaled to microdegrees and cast, which truncates toward zero; 13.4050001
			// becomes 13405000.
			GeoPoint newPoint = new GeoPoint(
					(int) (currentLocation.latitude * 1e6),
					(int) (currentLocation.longitude * 1e6));
			mapControl.animateTo(newPoint);				
			// Passing recenter as true starts reverse geocoding for this point and blanks the
			// address text until the reply arrives.
			overlay.update(mOSMap, true, newPoint);
						
			OverlayItem oItem = new OverlayItem("Hannover",
					"SampleDescription", newPoint);
			items.add(oItem);
			marker.setBounds(0, 0, marker.getIntrinsicWidth(),
					marker.getIntrinsicHeight());
			oItem.setMarker(marker);
		}
		
		// This overlay consumes single taps by returning true and leaves long presses alone. Its
		// touch handler redisplays locInfo on every touch.
		mMyLocationOverlay = new ItemizedIconOverlay<OverlayItem>(items,
				new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>()
				{
					@Override
					public boolean onItemSingleTapUp(int index, OverlayItem item)
					{
						return true;
					}

					@Override
					public boolean onItemLongPress(int index, OverlayItem item)
					{
						return false;
					}
				}, mResourceProxy)
		{
			@Override
			public boolean onTouchEvent(MotionEvent event, MapView mapView)
			{
				final int action = event.getAction();

				update(mapView, action == MotionEvent.ACTION_MOVE,
						mapView.getMapCenter());
				return super.onTouchEvent(event, mapView);
			}

			// Ignores its recenter and point arguments and only copies the current locInfo into
			// the address view.
			public void update(MapView map, boolean recenter, IGeoPoint iGeoPoint)
			{
				Log.d(TAG,"overlay:Update");
				
				TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
				results.setText(locInfo);
			}
		};
		// Added after MyOverlay, so it comes later in the overlay list.
		mOSMap.getOverlays().add(mMyLocationOverlay);
		mOSMap.invalidate();

		// Registers only if not already registered. The receiver belongs to the overlay just
		// created, which is the one onStop will unregister.
		if ( intentFilterGPS == null)
		{
			intentFilterGPS = new IntentFilter(ACTION_BROADCASTREVGEO);
			getApplicationContext().registerReceiver(overlay.mRevGeocodeReceiver,
					intentFilterGPS);
		}

		doTestForInitialHelp();

		// Resets the radar info first so that the request that follows starts from a clean state.
		myApplication.resetRadarInfo();
		myApplication.getRadarInfo();
	}

	private void doTestForInitialHelp()
	{
		// Uses this activity's private preferences. The flag defaults to true, so the dialog shows
		// on the very first start. It is written as false before the dialog, so it is never shown
		// again even if the dialog is dismissed.
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if ( prefs.getBoolean("firstStart", true) )
		{
			prefs.edit().putBoolean("firstStart", false).commit();
			new AlertDialog.Builder(this)
					.setTitle(R.string.Alert_AdviceToMoveMap_Title)
					.setMessage(
							getString(R.string.Alert_AdviceToMoveMap_Message))
					.setPositiveButton(R.string.Button_OK, null).show();

		}
	}

	// /////////////
	// UI-Callbacks
	// ////////////
	@Override
	public void onClick(View v)
	{
		// Each button id has its own branch; an id that matches no branch does nothing.
		final int id = v.getId();
		if ( id == R.id.abholort_aktuelle_pos_btn)
		{
			{// Prüfe auf aktuelle Position
				MapView map = (MapView) this.findViewById(R.id.mymap);
				MapController mapControl = map.getController();
			
				Store.FavouriteLocation tmp = ((TaxiApplication)getApplication()).getCurrentLocation();
				
				// If the application has no location yet, the map does not move and a failure
				// toast is shown.
				if (tmp != null)
				{
					currentLocation = tmp;
					GeoPoint newPoint = new GeoPoint(
							(int) (currentLocation.latitude * 1e6),
							(int) (currentLocation.longitude * 1e6));
					mapControl.animateTo(newPoint);
					// Starts a reverse-geocoding request for the restored point, as onStart does.
					overlay.update(map, true, newPoint);

					Toast.makeText(this,
							getString(R.string.TOAST_LocatingSuccess),
							Toast.LENGTH_SHORT).show();

					OverlayItem oItem = new OverlayItem("Hannover",
							"SampleDescription", newPoint);

					Drawable marker = getResources().getDrawable(R.drawable.dot);

					mMyLocationOverlay.removeAllItems();
					mMyLocationOverlay.addItem(oItem);

					marker.setBounds(0, 0, marker.getIntrinsicWidth(),
							marker.getIntrinsicHeight());

					oItem.setMarker(marker);
				}
				else
				{
					Toast.makeText(this,
							getString(R.string.TOAST_LocatingFails),
							Toast.LENGTH_SHORT).show();
				}
			}		
		}
		else if ( id == R.id.abholort_ok_btn)
		{
			Intent i = new Intent(OverviewActivity.this,
					TaxiRufenActivity.class);
			startActivity(i);
		}
		else if ( id ==  R.id.abholort_fav_hinzufuegen_btn )
		{
			Intent i = new Intent(OverviewActivity.this,
					FavoritenActivity.class);
			startActivity(i);
		}
		else if ( id == R.id.BtnManuellEingabe)
		{
			// Clears the street, number and city of the shared location but keeps its coordinates,
			// so the order screen starts with empty address fields.
			TaxiApplication.currentLocation.street = "";
			TaxiApplication.currentLocation.streetNumber = "";
			TaxiApplication.currentLocation.city = "";
			Intent i = new Intent(OverviewActivity.this,
					TaxiRufenActivity.class);
			startActivity(i);
		}
		else if ( id == R.id.abholort_mehroptionen)
		{// Aufbau zweiter buttonbar, entweder versteckt, oder nicht.
			Button ArrowButton = (Button) findViewById(R.id.abholort_mehroptionen);
			// Switches the bar's visibility and the arrow icon together, so the icon always
			// matches the bar's state.
			if ( buttonbarflag == 0)
			{
				buttonbar2.setVisibility(View.VISIBLE);
				buttonbarflag = 1;
				ArrowButton.setCompoundDrawablesWithIntrinsicBounds(
						0, // left:
						0, // top:
						R.drawable.icon_less, // right:
						0); // bottom:
			}
			else
			{
				// INVISIBLE hides the bar but keeps its layout space, unlike GONE.
				buttonbar2.setVisibility(View.INVISIBLE);
				ArrowButton.setCompoundDrawablesWithIntrinsicBounds(
						0, // left:
						0, // top:
						R.drawable.icon_more, // right:
						0); // bottom:
				buttonbarflag = 0;
			}
		}
		else if ( id ==  R.id.abholort_help )
		{
			Intent i = new Intent(OverviewActivity.this, HelpActivity.class);
			startActivity(i);
		}
		else if ( id ==  R.id.abholort_impressum )
		{
			Intent i = new Intent(OverviewActivity.this, AboutActivity.class);
			startActivity(i);
		}
		else if ( id ==  R.id.button1 )
		{// Tel aufruf
			try
			{
				// ACTION_CALL places the call directly to the number in DataManager.strPhone. If
				// no app handles the intent, the failure is only logged.
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + DataManager.strPhone));
				startActivity(callIntent);
			}
			catch (ActivityNotFoundException activityException)
			{
				Log.d(TAG, "Call failed");
			}
		}
		else if ( id ==  R.id.abholort_profil )
		{
			Log.d(TAG, "Profile");
			Intent i = new Intent(OverviewActivity.this,ProfileActivity.class);
			startActivity(i);
		}
	}

	/**
	 * Does reverse geocoding for the map center and receives the replies. Touch releases trigger
	 * requests, the receiver picks the parser, and parse results reach the screen through
	 * GeocoderHandler. Its item list only grows and is used just for size().
	 */
	private class MyOverlay extends ItemizedOverlay<OverlayItem>
	{

		private static final String TAG = "Taxi-eng";

		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		private GeocoderHandler geohandler = new GeocoderHandler();

		public BroadcastReceiver mRevGeocodeReceiver = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent)
			{
				Log.d(TAG, "in mRevGeocodeReceiver");

				// The reply JSON comes in the "jsonstring" extra. When strGeoservice equals
				// "yahoo" it is parsed in that format; any other value is parsed as an OSM reply.
				Bundle extras = intent.getExtras();
				String jsonString = extras.getString("jsonstring");
				if( DataManager.strGeoservice.equals("yahoo"))
					parseYahooResponse(jsonString);
				else
					parseOSMResponse(jsonString);
			}
		};

		private Drawable mDrawable;

		public MyOverlay(Drawable pDefaultMarker, ResourceProxy pResourceProxy)
		{
			super(pDefaultMarker, pResourceProxy);

			mDrawable = pDefaultMarker;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event, MapView mapView)
		{
			Log.d(TAG, "onTouchEvent");
			// Only lifting a finger (ACTION_UP) triggers a lookup, so a drag produces one request
			// when it ends, not one per move.
			update(mapView, event.getAction() == MotionEvent.ACTION_UP);
			return super.onTouchEvent(event, mapView);
		}

		public void update(MapView mapView, boolean recenter)
		{
			Log.d(TAG, "update");
			update(mapView, recenter, mapView.getMapCenter());
		}

		/**
		 * Returns the value as text, or an empty string when the key is missing. A reply without
		 * "house_number" therefore yields an address line like "Main St ".
		 */
		public String getJSONString(JSONObject obj, String name)
		{
			String result;
			try
			{
				result = obj.getString(name);		
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				result = new String("");
			}
			return result;
		}

		/**
		 * Expects top-level "lat" and "lon" plus an "address" object with road, house_number, city
		 * and postcode. It replaces TaxiApplication.currentLocation with a new object instead of
		 * editing the old one. With road "Main St", house_number "5", postcode "12345" and city
		 * "Town", locInfo becomes "Main St 5\n12345 Town".
		 */
		public void parseOSMResponse(String result)
		{
			Log.d(TAG,"parseOSMResponse");
			Log.d(TAG,result);
			Log.d(TAG,""+result.length());

			try
			{
				JSONObject glob = new JSONObject(result);
				JSONObject obj = glob.getJSONObject("address");
				String strStreet =  getJSONString(obj, "road");
				String strHouse =  getJSONString(obj, "house_number");
				String city =  getJSONString(obj, "city");
				String code =  getJSONString(obj, "postcode");

				Log.d(TAG, "Kontrolle");
				Log.d(TAG, "Street/House " + strStreet + " " + strHouse);
				Log.d(TAG, "Zip/City" + code + " " + city);

				Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
				newLocation.latitude = Double.parseDouble(getJSONString(glob, "lat"));
				newLocation.longitude = Double.parseDouble(getJSONString(glob, "lon"));
				newLocation.street = strStreet;
				newLocation.streetNumber = strHouse;
				newLocation.city = city;		
				
				TaxiApplication.currentLocation = newLocation;
				
				locInfo = newLocation.street + " " + newLocation.streetNumber ;
				
				locInfo = locInfo + "\n"+ code + " " + city;

				String resultstring = locInfo;
				Log.d(TAG, "Resultstring: ");
				Log.d(TAG, resultstring);
				// The message goes to geohandler, which updates the view on the thread that owns
				// that handler.
				Message msg = Message.obtain();
				msg.setTarget(geohandler);
				if ( resultstring != null)
				{
					msg.what = 1;
					Bundle bundle = new Bundle();
					bundle.putString("address", resultstring);
					msg.setData(bundle);
				}
				else msg.what = 0;
				msg.sendToTarget();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Reads only the first entry of ResultSet.Results; any further results are ignored. Fields
		 * are street, house, city, postal, latitude and longitude. The shared location and locInfo
		 * are built in the same way as for the OSM reply.
		 */
		public void parseYahooResponse(String result)
		{
				Log.d(TAG,"parseYahooResponse");
				Log.d(TAG,result);
				Log.d(TAG,""+result.length());

				try
				{
					JSONObject glob = new JSONObject(result);
					JSONObject obj = glob.getJSONObject("ResultSet");
					JSONArray array = obj.getJSONArray("Results");

					JSONObject jso = array.getJSONObject(0);

					String strStreet =  getJSONString(jso, "street");
					String strHouse =  getJSONString(jso, "house");
					String city =  getJSONString(jso, "city");
					String code =  getJSONString(jso, "postal");

					Log.d(TAG, "Kontrolle");
					Log.d(TAG, "Street/House " + strStreet + " " + strHouse);
					Log.d(TAG, "Zip/City" + code + " " + city);

					Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
					newLocation.latitude = Double.parseDouble(getJSONString(jso, "latitude"));
					newLocation.longitude = Double.parseDouble(getJSONString(jso, "longitude"));
					newLocation.street = strStreet;
					newLocation.streetNumber = strHouse;
					newLocation.city = city;		
					
					TaxiApplication.currentLocation = newLocation;
					
					locInfo = newLocation.street + " " + newLocation.streetNumber ;
					
					locInfo = locInfo + "\n"+ code + " " + city;

					String resultstring = locInfo;
					Log.d(TAG, "Resultstring: ");
					Log.d(TAG, resultstring);
					Message msg = Message.obtain();
					msg.setTarget(geohandler);
					if ( resultstring != null)
					{
						msg.what = 1;
						Bundle bundle = new Bundle();
						bundle.putString("address", resultstring);
						msg.setData(bundle);
					}
					else msg.what = 0;
					msg.sendToTarget();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
		}
		
		
		
		/**
		 * Only sends the request to the service selected by strGeoservice. Nothing is returned, so
		 * the address arrives later through a broadcast.
		 */
		public void getAddressFromLocation(final double longitude,
				final double latitude, final Context context,
				final Handler handler)
		{
			Log.d(TAG, "getAddressFromLocation");

			TaxiApplication myApplication = TaxiApplication.getInstance(context);
			
			if( DataManager.strGeoservice.equals("yahoo"))
				myApplication.doRequestYahooReverseGeocoding(latitude, longitude);
			else
				myApplication.doRequestOSMReverseGeocoding(latitude, longitude);
		}


		/**
		 * Blanks locInfo and currentLocation first, so an old address never stays on screen next
		 * to a new center. With recenter false it only redraws the now-empty text.
		 */
		public void update(MapView map, boolean recenter, IGeoPoint iGeoPoint)
		{
			Log.d(TAG,"overlay:Update");

			locInfo = "";
			currentLocation = null;
			Log.d(TAG, "Update");
			if ( recenter)
			{
				double latitude = (double) iGeoPoint.getLatitudeE6() / 1000000;
				double longitude = (double) iGeoPoint.getLongitudeE6() / 1000000;
				Log.d(TAG, "" + latitude);
				Log.d(TAG, "" + longitude);

				// Writes into the existing shared location object in place. The street fields keep
				// their old values until a parse method replaces the whole object.
				TaxiApplication.currentLocation.latitude = latitude;
				TaxiApplication.currentLocation.longitude = longitude;
				getAddressFromLocation(longitude, latitude, getApplicationContext(),
						new GeocoderHandler());

				OverlayItem oItem = new OverlayItem("Hannover",
						"SampleDescription", new GeoPoint(52370816, 9735936));
				mOverlays.add(oItem);

				// The marker bounds are set on each recenter before the drawable is attached to
				// the new item.
				mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(),
						mDrawable.getIntrinsicHeight());
				oItem.setMarker(mDrawable);
			}

			TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
			results.setText(locInfo);
		}

		@Override
		public int size()
		{
			// The base overlay reads its item count from this list.
			return mOverlays.size();
		}

		@Override
		public boolean onSnapToItem(int x, int y, Point snapPoint,
				MapView mapView)
		{
			return false;
		}

		@Override
		protected OverlayItem createItem(int i)
		{
			return null;
		}

		/**
		 * Created when MyOverlay is built in onStart, on the thread that runs onStart.
		 * handleMessage therefore runs on that thread and may touch views. It shows locInfo, which
		 * the parse methods set to the same text they put in the message.
		 */
		private class GeocoderHandler extends Handler
		{
			@Override
			public void handleMessage(Message message)
			{
				Log.d(TAG, "in geohandler");
				String result = null;
				switch (message.what)
				{
				case 1:
					Bundle bundle = message.getData();
					result = bundle.getString("address");
					break;
				default:
					break;
				}
				Log.d(TAG, "" + result);

				TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
				results.setText(locInfo);
			}
		}
	}
}
