/*
 * Lets the user pick a pickup point by moving a map and shows the street address for that point.
 * When a touch on the map ends, MyOverlay takes the map centre, writes it into
 * TaxiApplication.currentLocation and asks TaxiApplication for a reverse-geocoding lookup with the
 * Yahoo or OSM service, chosen by DataManager.strGeoservice. The reply comes in through
 * mRevGeocodeReceiver, is parsed into a new Store.FavouriteLocation, and is formatted into
 * locInfo, which the overlays and GeocoderHandler copy into the street TextView. onStart rebuilds
 * the overlays and registers the receiver once per activity instance, and onDestroy unregisters
 * it. The buttons open other screens, toggle a second button bar or place a phone call.
 */
package com.elledor.tb54.activities;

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
import android.os.Build;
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

import com.elledor.tb54.DataManager;
import com.elledor.tb54.R;
import com.elledor.tb54.ResourceProxyImpl;
import com.elledor.tb54.Store;
import com.elledor.tb54.TaxiApplication;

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
	private static final String TAG ="Taxi-eng";
	public MapView mOSMap;
	private Store.FavouriteLocation currentLocation;
	private boolean infoComplete, infoCompleteCity;
	/**
	 * 0 while the second button bar is hidden and 1 while it is shown; the options button in
	 * onClick flips it together with the bar's visibility and arrow icon.
	 */
	private int buttonbarflag = 0;
	private LinearLayout buttonbar2;
	ItemizedIconOverlay<OverlayItem> mMyLocationOverlay;
	/**
	 * True only when the activity is created fresh, with no saved state; onStart passes it to
	 * handleMainActivityStart once and then clears it.
	 */
	private boolean doPerformVersionCheck;
	/**
	 * Address text in the form "street number\nzip city", built by the parse methods, cleared by
	 * MyOverlay.update and shown in the street TextView.
	 */
	private String locInfo;
	private MyOverlay overlay;
	/**
	 * Also serves as the marker that the receiver is registered: onStart registers only while it
	 * is null, and onDestroy resets it after unregistering.
	 */
	IntentFilter intentFilterGPS;	
	/**
	 * Holds the object registered on the application context so that onDestroy can unregister that
	 * same receiver.
	 */
	private BroadcastReceiver registeredRevGeoReceiver;
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";

	public final Handler handler = new Handler();

	/**
	 * Tells TaxiApplication that this screen is on top; paired with the call in onPause.
	 */
	@Override
	public void onResume(){
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
		Log.d(TAG,"Overview OnResume");

	}
	
	@Override
	public void onPause(){
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
		Log.d(TAG,"Overview OnPause");

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null bundle means a first creation rather than a recreation, for example after
		// rotation.
		doPerformVersionCheck = savedInstanceState == null;
		setTheme(android.R.style.Theme_Black);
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
		buttonbar2 = (LinearLayout) findViewById(R.id.abholort_buttonbar2);

	}
	
	/**
	 * The receiver is registered on the application context, which outlives the activity, so it
	 * has to be unregistered here.
	 */
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		Log.d(TAG,"Overview OnDestroy");
		TaxiApplication myApplication = TaxiApplication.getInstance(OverviewActivity.this);
		myApplication.stopRadarInfo();
		if (registeredRevGeoReceiver != null) {
			this.getApplicationContext().unregisterReceiver(registeredRevGeoReceiver);
			registeredRevGeoReceiver = null;
			intentFilterGPS = null;
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		Log.d(TAG,"Overview OnStart");
		TaxiApplication myApplication = TaxiApplication.getInstance(OverviewActivity.this);
		// Clearing the flag right away keeps later onStart calls, such as after returning from
		// another screen, from asking for the version check again.
		myApplication.handleMainActivityStart(this, doPerformVersionCheck);
		doPerformVersionCheck = false;

		mOSMap = (MapView) findViewById(R.id.mymap);
		mOSMap.setBuiltInZoomControls(false);
		mOSMap.setMultiTouchControls(true);
		
		ResourceProxy mResourceProxy = new ResourceProxyImpl(getApplicationContext());
		
		mOSMap.getController().setZoom(14);
		Drawable icon = getResources().getDrawable(R.drawable.dot);			


		// Clearing the overlay list first keeps each onStart from adding its overlays on top of
		// those from an earlier start.
		overlay = new MyOverlay(icon, mResourceProxy);
		mOSMap.getOverlays().clear();
		mOSMap.getOverlays().add (overlay);

		mOSMap.setMapListener(new MapListener() {
			@Override
			public boolean onScroll(ScrollEvent scrollEvent) {
				Log.d(TAG,"OnScroll");
				IGeoPoint gp = scrollEvent.getSource().getMapCenter();
				// The centre comes in millionths of a degree, so dividing gives degrees, for
				// example 48137100 becomes 48.1371.
				double latitude = gp.getLatitudeE6()/1000000.0d;
				double longitude = gp.getLongitudeE6()/1000000.0d;
				OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", new GeoPoint( latitude,  longitude));
				Drawable dot = getResources().getDrawable(R.drawable.dot);
				// The location overlay keeps one item: the marker is removed and added again at
				// the new centre.
				mMyLocationOverlay.removeAllItems();				
				mMyLocationOverlay.addItem(oItem);
				// A Drawable with no bounds set has zero size, so its intrinsic size is given
				// before it is used as the marker.
				dot.setBounds(
						0,
						0,
						dot.getIntrinsicWidth(),
						dot.getIntrinsicHeight());
				oItem.setMarker(dot);
				return false;
			}			
			@Override
			public boolean onZoom(ZoomEvent zoomEvent) {
				return false;
			}
		});		
		
		
		ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();		
		MapController mapControl =  mOSMap.getController();
		// With a known location the map moves there, and update with true starts a geocoding
		// lookup for that point. Degrees are scaled to millionths and truncated, so 48.13712
		// becomes 48137120.
		Store.FavouriteLocation tmp = ((TaxiApplication)this.getApplication()).getCurrentLocation();
		if (tmp!=null){
			currentLocation = tmp;
			GeoPoint newPoint = new GeoPoint((int) (currentLocation.latitude * 1000000d), (int) (currentLocation.longitude * 1000000d));
			mapControl.animateTo(newPoint);		
			overlay.update(mOSMap, true, newPoint);

			OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", newPoint);           			
			items.add(oItem);
			icon.setBounds(
					0,
					0,
					icon.getIntrinsicWidth(),
					icon.getIntrinsicHeight());
			oItem.setMarker(icon);
		}

		// Single taps on an item return true and long presses return false. Every touch on this
		// overlay copies the current locInfo back into the street TextView.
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
			public boolean onTouchEvent(final MotionEvent e, final MapView mapView) {
				update(mapView, (e.getAction() == MotionEvent.ACTION_MOVE), mapView.getMapCenter());
				return super.onTouchEvent(e, mapView);
			}

			public void update(MapView map, boolean updateLocation, IGeoPoint iGeoPoint){
				Log.d(TAG,"overlay:Update");
				TextView results = (TextView)findViewById(R.id.abholort_strasse_text);
				results.setText(locInfo);
			}
		};		
		mOSMap.getOverlays().add(mMyLocationOverlay);
		mOSMap.invalidate();
		
		  // Register the reverse geocoding receiver
	    if (intentFilterGPS == null) {
	      intentFilterGPS = new IntentFilter (ACTION_BROADCASTREVGEO);
	      // The receiver is a field of MyOverlay, so broadcasts reach that overlay's parse methods
	      // and its locInfo handling.
	      registeredRevGeoReceiver = overlay.mRevGeocodeReceiver;
	      // RECEIVER_NOT_EXPORTED exists from API 33. It keeps broadcasts from other apps away
	      // from the receiver. Below API 33 the app's own signature permission does that.
	      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	        this.getApplicationContext().registerReceiver(overlay.mRevGeocodeReceiver, intentFilterGPS, Context.RECEIVER_NOT_EXPORTED);
	      } else {
	        this.getApplicationContext().registerReceiver(overlay.mRevGeocodeReceiver, intentFilterGPS, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
	      }
	    }
	    
	    // Runs after the map is ready, so the first-start dialog appears over a working map; the
	    // radar info is then reset before it is requested again.
	    doTestForInitialHelp();
		myApplication.resetRadarInfo();
		myApplication.getRadarInfo();

	}
	
	
	private void doTestForInitialHelp() {
		
		// The flag is stored in this activity's private preferences and is written as false before
		// the dialog is shown. The dialog therefore appears only on the first start, even if it is
		// closed without pressing OK.
		SharedPreferences p = getPreferences(Activity.MODE_PRIVATE);
		if (p.getBoolean("firstStart", true)) {
			// alert info Dialog
			p.edit().putBoolean("firstStart", false).commit();
			AlertDialog.Builder alertUserInput = new AlertDialog.Builder(OverviewActivity.this)				
			.setTitle(R.string.Alert_AdviceToMoveMap_Title)
			.setMessage(R.string.Alert_AdviceToMoveMap_Message)						
			.setPositiveButton(R.string.Button_OK, null);
			alertUserInput.show();
		}
	}
	
	@Override
	public void onClick(View v){
		final int id = v.getId();
		// Recentres on the application's stored location in the same way onStart does, with a
		// toast for success or failure.
		if (id == R.id.abholort_aktuelle_pos_btn) {
			MapView map = (MapView)findViewById(R.id.mymap);
			MapController mapControl =  map.getController();
			Store.FavouriteLocation tmp = ((TaxiApplication)this.getApplication()).getCurrentLocation();
			if (tmp!=null){
				currentLocation = tmp;
				GeoPoint newPoint = new GeoPoint((int) (currentLocation.latitude * 1000000d), (int) (currentLocation.longitude * 1000000d));
				mapControl.animateTo(newPoint);		
				overlay.update(map, true, newPoint);
				Toast.makeText(this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();
				OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", newPoint);           			

				Drawable dot = getResources().getDrawable(R.drawable.dot);
				mMyLocationOverlay.removeAllItems();				
				mMyLocationOverlay.addItem(oItem);
				dot.setBounds(
						0,
						0,
						dot.getIntrinsicWidth(),
						dot.getIntrinsicHeight());
				oItem.setMarker(dot);
			}
			else {Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
			}
		} else
			if (id == R.id.abholort_ok_btn) {

				Intent i = new Intent(this, TaxiRufenActivity.class);
				startActivity(i); 

			} else
				if (id == R.id.abholort_fav_hinzufuegen_btn) {

					Intent i = new Intent(this, FavoritenActivity.class);
					startActivity(i); 
				} else
					if (id == R.id.BtnManuellEingabe) {

						// Blanks the address parts of the shared location but keeps its
						// coordinates, then opens the same screen as the OK button.
						TaxiApplication.currentLocation.street = "";
						TaxiApplication.currentLocation.streetNumber = "";
						TaxiApplication.currentLocation.city = ""; 

						Intent i = new Intent(this, TaxiRufenActivity.class);
						startActivity(i); 
						
					} else
						if (id == R.id.abholort_mehroptionen) {
							Button ArrowButton = (Button) findViewById(R.id.abholort_mehroptionen);

							if (buttonbarflag==0) {
								buttonbar2.setVisibility(View.VISIBLE);
								buttonbarflag=1;
								ArrowButton.setCompoundDrawablesWithIntrinsicBounds
								(0, 0, R.drawable.icon_less, 0);
							} else {buttonbar2.setVisibility(View.INVISIBLE);
							ArrowButton.setCompoundDrawablesWithIntrinsicBounds
							(0, 0, R.drawable.icon_more, 0);
							buttonbarflag=0;}
						} else
							if (id == R.id.abholort_help) {
								Intent i = new Intent(this, HelpActivity.class);
								startActivity(i); 
							} else
								if (id == R.id.abholort_impressum) {
									Intent i = new Intent(this, AboutActivity.class);
									startActivity(i); 
								} else
									if(id == R.id.button1)
									{
										try
										{
											// ACTION_CALL places the call directly to
											// DataManager.strPhone; only ActivityNotFoundException
											// is caught, and it is logged.
											Intent callIntent = new Intent(Intent.ACTION_CALL);
											callIntent.setData(Uri.parse("tel:"+ DataManager.strPhone));
											startActivity(callIntent);
										}
										catch (ActivityNotFoundException ex)
										{
											Log.d(TAG,"Call failed");
										}
									} else
										if (id == R.id.abholort_profil) {
										Log.d(TAG,"Profile");
										Intent i = new Intent(this, ProfileActivity.class);
										startActivity(i); 
									}
	}
	/**
	 * Map overlay that starts a reverse-geocoding lookup when a touch ends, and that owns the
	 * receiver and handler which deliver the resulting address. size() reports mOverlays, which
	 * gains one item each time update runs with updateLocation true.
	 */
	private class MyOverlay extends ItemizedOverlay<OverlayItem> {
		private static final String TAG ="Taxi-eng";

		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		private Drawable mDrawable;
		/**
		 * Created while onStart builds the overlay, so it is bound to the UI thread's looper and
		 * its messages may touch views.
		 */
		private GeocoderHandler geohandler = new GeocoderHandler();

		
		public MyOverlay(final Drawable pDefaultMarker, ResourceProxy pResourceProxy) {
			super(pDefaultMarker,pResourceProxy);
			mDrawable = pDefaultMarker;
		}

		
		/**
		 * Reads the reply from the "jsonstring" extra. It picks the parser with the same
		 * strGeoservice test that getAddressFromLocation uses, so the parser matches the service
		 * that was asked.
		 */
		public BroadcastReceiver mRevGeocodeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG,"in mRevGeocodeReceiver");
				Bundle extras = intent.getExtras();																		// Auswerten der Informationen
				String result = extras.getString("jsonstring");	
				if (DataManager.strGeoservice.equals("yahoo")){
					parseYahooResponse(result);
				} 
				else {
					parseOSMResponse(result);
				}
		
			}
		};
		
		@Override
		protected OverlayItem createItem(final int i) {
			return null;
		}


		@Override
		public int size() {
			return mOverlays.size();
		}
		@Override
		public boolean onSnapToItem(final int x, final int y, final Point snapPoint, final MapView mapView) {
			return false;
		}

		/**
		 * Every touch calls update, which blanks the address; only ACTION_UP, when the finger
		 * lifts, starts a new lookup. During a drag the street text therefore stays empty.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent e, MapView mapView) {
			Log.d(TAG,"onTouchEvent");

			update(mapView, e.getAction() == MotionEvent.ACTION_UP);
			return super.onTouchEvent(e, mapView);

		}

		public void update(final MapView mapView, final boolean updateLocation) {
			Log.d(TAG,"update");
			update(mapView, updateLocation, mapView.getMapCenter());
		}

		/**
		 * A missing key raises JSONException, and the method turns that into an empty string. For
		 * example, a reply without a house number gives "Main St " as the first line.
		 */
		public String getJSONString(JSONObject job, String key){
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
		 * Expects an object holding an "address" object and top-level "lat" and "lon" strings. If
		 * the JSON is malformed or "address" is missing, the exception is caught and nothing is
		 * changed.
		 */
		public void parseOSMResponse (String result)
		{
			Log.d(TAG,"parseOSMResponse");
			Log.d(TAG,result);
			Log.d(TAG,""+result.length());
			JSONObject jobj;
			try
			{
				jobj = new JSONObject(result);
				JSONObject AdressObject=jobj.getJSONObject("address");
				String Street = getJSONString(AdressObject,"road");
				String House = getJSONString(AdressObject, "house_number");
				String City = getJSONString(AdressObject, "city");
				String Zipcode = getJSONString(AdressObject, "postcode");
				String Latitude = getJSONString(jobj, "lat");
				String Longitude = getJSONString(jobj, "lon");
				Log.d(TAG,"Kontrolle");
				Log.d(TAG,"Street/House " + Street + " " + House);
				Log.d(TAG,"Zip/City" + Zipcode + " " + City);
				
				Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
				newLocation.latitude = Double.parseDouble(Latitude);
				newLocation.longitude = Double.parseDouble(Longitude);
				newLocation.street = Street;
				newLocation.streetNumber = House;
				newLocation.city = City;
				
				// Replaces the application-wide location with the service's own coordinates and
				// address parts, overwriting the values update wrote.
				TaxiApplication.currentLocation = newLocation;
				// Example: road "Main St", number "5", postcode "12345", city "Town" gives "Main
				// St 5\n12345 Town".
				locInfo = newLocation.street + " " + newLocation.streetNumber;
				locInfo = locInfo + "\n" + Zipcode + " " + City;
								String resultstring = locInfo;
				Log.d(TAG,"Resultstring: ");
				Log.d(TAG,resultstring);
				// what=1 with the text under "address" is the format GeocoderHandler reads;
				// sending it through the handler makes the display run on the handler's looper.
				Message msg = Message.obtain();
				msg.setTarget(geohandler);
				if (resultstring!=null){
					msg.what = 1;
					Bundle bundle = new Bundle();
					bundle.putString("address", resultstring);
					msg.setData(bundle);
				} 
				else {
					msg.what=0;
				}			
				msg.sendToTarget();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		public void parseYahooResponse (String result)
		{
			Log.d(TAG,"parseYahooResponse");
			Log.d(TAG,result);
			Log.d(TAG,""+result.length());
			JSONObject jobj;
			try
			{
				jobj = new JSONObject(result);
				JSONObject ResultSet = jobj.getJSONObject("ResultSet");
				JSONArray ResultsArray = ResultSet.getJSONArray("Results");
				// Only the first entry of ResultSet.Results is used; an empty array throws
				// JSONException, which is caught below, and nothing is updated.
				JSONObject Result=ResultsArray.getJSONObject(0);
				
				String Street = getJSONString(Result,"street");
				String House = getJSONString(Result, "house");
				String City = getJSONString(Result, "city");
				String Zipcode = getJSONString(Result, "postal");
				String Latitude = getJSONString(Result, "latitude");
				String Longitude = getJSONString(Result, "longitude");
				Log.d(TAG,"Kontrolle");
				Log.d(TAG,"Street/House " + Street + " " + House);
				Log.d(TAG,"Zip/City" + Zipcode + " " + City);

				Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
				newLocation.latitude = Double.parseDouble(Latitude);
				newLocation.longitude = Double.parseDouble(Longitude);
				newLocation.street = Street;
				newLocation.streetNumber = House;
				newLocation.city = City;
				
				TaxiApplication.currentLocation = newLocation;
				locInfo = newLocation.street + " " + newLocation.streetNumber;
				locInfo = locInfo + "\n" + Zipcode + " " + City;
				
				String resultstring = locInfo;
				Log.d(TAG,"Resultstring: ");
				Log.d(TAG,resultstring);
				Message msg = Message.obtain();
				msg.setTarget(geohandler);
				if (resultstring!=null){
					msg.what = 1;
					Bundle bundle = new Bundle();
					bundle.putString("address", resultstring);
					msg.setData(bundle);
				} 
				else {
					msg.what=0;
				}			
				msg.sendToTarget();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		/**
		 * The parameters come as longitude then latitude, but both requests take latitude first.
		 * Nothing is returned; the address arrives later through the parse methods.
		 */
		public void getAddressFromLocation(double longitude, double latitude, Context pContext, Handler pHandler) {
			Log.d(TAG,"getAddressFromLocation");

			TaxiApplication myApplication = TaxiApplication.getInstance(pContext);
			if (DataManager.strGeoservice.equals("yahoo")){
				myApplication.doRequestYahooReverseGeocoding(latitude, longitude);
			} 
			else {
				myApplication.doRequestOSMReverseGeocoding(latitude, longitude);
			}
		
		}

		/**
		 * Always clears locInfo and the activity's currentLocation and blanks the street text, so
		 * an old address never stays up while a new lookup is pending. With updateLocation true it
		 * converts the centre from millionths to degrees and needs TaxiApplication.currentLocation
		 * to be non-null.
		 */
		public void update(final MapView pMapView, final boolean updateLocation, IGeoPoint pMapCenter) {
			Log.d(TAG,"overlay:Update");				
			locInfo="";
			currentLocation = null;

			Log.d(TAG,"Update");

			if (updateLocation) {


				double latitude = pMapCenter.getLatitudeE6()/1000000.0d;
				double longitude = pMapCenter.getLongitudeE6()/1000000.0d;

				Log.d(TAG,""+latitude);
				Log.d(TAG,""+longitude);

				TaxiApplication.currentLocation.latitude = latitude;
				TaxiApplication.currentLocation.longitude = longitude;


				getAddressFromLocation(longitude,latitude,getApplicationContext(),new GeocoderHandler());

				// Add a marker item at a fixed position
				OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", new GeoPoint(52370816,9735936));				
				mOverlays.add(oItem);

				mDrawable.setBounds(
						0,
						0,
						mDrawable.getIntrinsicWidth(),
						mDrawable.getIntrinsicHeight());
				oItem.setMarker(mDrawable);
			}		
			{
				TextView results = (TextView)findViewById(R.id.abholort_strasse_text);
				results.setText(locInfo);
			}
		}

		/**
		 * The address in the message is only logged; the view shows locInfo, which the parse
		 * method set before sending the message.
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
				Log.d(TAG,""+result);
				{
					TextView results = (TextView)findViewById(R.id.abholort_strasse_text);
					results.setText(locInfo);
				}
			}
		}
	}		
}
