/*
 * Shows a map for choosing a taxi pickup point, turns a map point into a street address by reverse
 * geocoding, and shows that address in a text view. Touching the map or pressing the locate button
 * passes a point to MyOverlay.update, which stores its coordinates in the static
 * TaxiApplication.currentLocation and asks the application for a Yahoo or OSM lookup, depending on
 * DataManager.strGeoservice. A receiver registered for ACTION_BROADCASTREVGEO parses the JSON
 * reply, replaces TaxiApplication.currentLocation with the parsed address and fills the shared
 * locInfo string, which a Handler then writes to the address view. The other buttons open the
 * booking, favourites, help, about and profile screens, toggle a second button bar, or dial
 * DataManager.strPhone.
 */
package com.elledor.tb119.activities;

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

import com.elledor.tb119.DataManager;
import com.elledor.tb119.R;
import com.elledor.tb119.ResourceProxyImpl;
import com.elledor.tb119.Store;
import com.elledor.tb119.TaxiApplication;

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
	 * Intent action the reverse-geocoding receiver listens for; the reply JSON is read from the
	 * intent's "jsonstring" extra.
	 */
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";
	private boolean infoComplete;
	private boolean infoCompleteCity;
	/**
	 * Address text for the view, in the form "street number\nzip city". The parsers write it,
	 * MyOverlay.update resets it to "", and both overlays and GeocoderHandler display it.
	 */
	private String locInfo;
	/**
	 * Set from the application's location in onStart and onClick, and set back to null by every
	 * MyOverlay.update call.
	 */
	private Store.FavouriteLocation currentLocation;
	private MyOverlay overlay;
	public MapView mOSMap;
	private static final String TAG = "Taxi-eng";
	/**
	 * True only when the activity is created fresh, not restored from saved state, so the start-up
	 * check in onStart runs at most once per new instance.
	 */
	private boolean doPerformVersionCheck;
	/**
	 * Besides holding the filter, a non-null value marks the receiver as already registered, so
	 * later onStart calls do not register it again.
	 */
	IntentFilter intentFilterGPS;
	/**
	 * Kept so onDestroy can unregister the same object that onStart registered.
	 */
	private BroadcastReceiver revGeocodeReceiver;
	/**
	 * Marker overlay that holds at most one item at a time. The scroll listener and the locate
	 * button both empty it before adding the new marker.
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
		// savedInstanceState is null only on a fresh launch, not after a configuration change or
		// process restore.
		doPerformVersionCheck = (savedInstanceState == null);
		setTheme(android.R.style.Theme_Black);
		setContentView(R.layout.overview);
		Button btn = (Button) findViewById(R.id.abholort_aktuelle_pos_btn);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.abholort_ok_btn);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.abholort_fav_hinzufuegen_btn);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.BtnManuellEingabe);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.abholort_mehroptionen);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.abholort_help);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.abholort_impressum);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.abholort_profil);
		btn.setOnClickListener(this);
		
		btn = (Button) findViewById(R.id.button1);
		btn.setOnClickListener(this);
		// The second button bar starts in its layout state, and onClick toggles it through
		// buttonbarflag.
		buttonbar2 = (LinearLayout) findViewById(R.id.abholort_buttonbar2);
	}	 

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Overview OnDestroy");
		if (revGeocodeReceiver != null) {
			// Registration was done on the application context, so unregistering must use that
			// same context. Nulling the field stops a second unregister.
			getApplicationContext().unregisterReceiver(revGeocodeReceiver);
			revGeocodeReceiver = null;
		}
        final TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.stopRadarInfo();
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "Overview OnStart");
		final TaxiApplication myApplication = TaxiApplication.getInstance(this);
		// Passes the flag and then clears it, so the check runs only on the first onStart after a
		// fresh onCreate and not after later restarts.
		myApplication.handleMainActivityStart(this, this.doPerformVersionCheck);
		this.doPerformVersionCheck = false;
		
		mOSMap = (org.osmdroid.views.MapView) this.findViewById(R.id.mymap);
		mOSMap.setBuiltInZoomControls(false);
		mOSMap.setMultiTouchControls(true);
		
		
		
		final ResourceProxy mResourceProxy = new ResourceProxyImpl(
				getApplicationContext());

		final MapController mapControl = mOSMap.getController();
		// Zoom is reset to 14 on every start, because onStart runs again after each onStop.
		mapControl.setZoom(14);
		
		final Drawable icon = getResources().getDrawable(R.drawable.dot);

		overlay = new MyOverlay(icon, mResourceProxy);
		
		// onStart can run many times, so earlier overlays are removed first. Without this, each
		// restart would stack another MyOverlay and marker overlay on the map.
		mOSMap.getOverlays().clear();
		mOSMap.getOverlays().add(overlay);
		mOSMap.setMapListener(new MapListener() {

			public boolean onScroll(ScrollEvent event) {
				Log.d(TAG, "OnScroll");
				
			    IGeoPoint gp = event.getSource().getMapCenter();
			    // The centre is in micro-degrees, so dividing by one million gives degrees, for
			    // example 52370816 becomes 52.370816.
			    double latitude = gp.getLatitudeE6()/1000000.0;
			    double longitude = gp.getLongitudeE6()/1000000.0;
			    
			    
				OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", new GeoPoint (latitude, longitude));
				
				final Drawable dot = getResources().getDrawable(R.drawable.dot);
				// Removing all items first keeps a single marker, placed at the new map centre.
				mMyLocationOverlay.removeAllItems();
				
				mMyLocationOverlay.addItem(oItem);
				dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
				oItem.setMarker(dot);
				// Returning false leaves the scroll event unconsumed.
				return false;
			}

			public boolean onZoom(ZoomEvent event) {
				return false;
			}
			
		});

		final ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

		
		
		{
			final Store.FavouriteLocation tmp = ((TaxiApplication) getApplication())
					.getCurrentLocation();
			if (tmp != null) {
				currentLocation = tmp;
				// GeoPoint here takes micro-degrees, so the degrees are scaled and cut to int, for
				// example 9.735936 becomes 9735936.
				GeoPoint newPoint = new GeoPoint(
						(int) (currentLocation.latitude * 1E6),
						(int) (currentLocation.longitude * 1E6));
				mapControl.animateTo(newPoint);
				// refresh is true, so this starts a reverse-geocoding request for the stored
				// location.
				overlay.update(mOSMap, true, newPoint);
				
				OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", newPoint);
				items.add(oItem);
				icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
				oItem.setMarker(icon);
				
			}
			
		}

		// The list starts with the current-location marker when one exists, and is empty
		// otherwise.
		mMyLocationOverlay = new ItemizedIconOverlay<OverlayItem>(items,
				new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
					public boolean onItemSingleTapUp(final int index,
							final OverlayItem item) {
						// A single tap on a marker is reported as handled; a long press is not.
						return true;
					}

					public boolean onItemLongPress(final int index,
							final OverlayItem item) {
						return false;
					}
				}, mResourceProxy){

					@Override
					public boolean onTouchEvent(final MotionEvent event,
							final MapView mapView) {
						// The value of this refresh flag has no effect, because this update only
						// copies locInfo into the address view.
						update(mapView, event.getAction() == MotionEvent.ACTION_MOVE, mapView.getMapCenter());
						
					return super.onTouchEvent(event, mapView);
					}
					
					// Unlike MyOverlay.update, this version does not geocode or clear anything. It
					// only shows the latest locInfo.
					public void update(MapView map, boolean refresh, IGeoPoint iGeoPoint) {
						Log.d(TAG, "overlay:Update");
						
						TextView results = (TextView) findViewById(R.id.abholort_strasse_text);
						
						
						
						results.setText(locInfo);
						
						
						}
						

					
			};

		this.mOSMap.getOverlays().add(mMyLocationOverlay);
		this.mOSMap.invalidate();
		
		if (intentFilterGPS == null) {
            intentFilterGPS = new IntentFilter (ACTION_BROADCASTREVGEO);
            // The receiver kept is the one from the overlay built on the first onStart. Its
            // parsers write to this activity's fields, so the address view still updates after
            // later restarts.
            revGeocodeReceiver = overlay.mRevGeocodeReceiver;
            getApplicationContext().registerReceiver(revGeocodeReceiver, intentFilterGPS);
        }
		
		doTestForInitialHelp();
		
		myApplication.resetRadarInfo();
		myApplication.getRadarInfo();
	}
	
	/**
	 * Shows the map-moving hint only on the activity's first ever start, using the activity's
	 * private preferences.
	 */
	private void doTestForInitialHelp() {
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		final boolean firstStart = prefs.getBoolean("firstStart", true); 
		if (firstStart) {
		    // activate "first start" flag now
		    prefs.edit().putBoolean("firstStart", false).commit();
		    new AlertDialog.Builder(this)
		    .setTitle(R.string.Alert_AdviceToMoveMap_Title)
		    .setMessage(R.string.Alert_AdviceToMoveMap_Message)
		    .setPositiveButton(R.string.Button_OK, null)
		    .show();
		}
	}

	public void onClick(View v) {
		// Dispatches on the view id. Ids not matched below are ignored.
		final int id = v.getId();
		if (id == R.id.abholort_aktuelle_pos_btn) {
            final MapView map= (MapView) this.findViewById(R.id.mymap);
			final MapController mapControl = map.getController();
			final Store.FavouriteLocation tmp = ((TaxiApplication) getApplication())
                .getCurrentLocation();
            // A null location means none is known yet, so the map stays where it is and a failure
            // toast is shown.
            if (tmp != null) {
				currentLocation = tmp;
				GeoPoint newPoint = new GeoPoint(
						(int) (currentLocation.latitude * 1E6),
						(int) (currentLocation.longitude * 1E6));
				mapControl.animateTo(newPoint);
				// Geocodes the new point. Like the scroll listener, it then swaps the single
				// marker to the new point.
				overlay.update(map, true, newPoint);
				
				Toast.makeText(this, R.string.TOAST_LocatingSuccess, Toast.LENGTH_SHORT).show();
				
				OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", newPoint);
				final Drawable dot = getResources().getDrawable(R.drawable.dot);
				mMyLocationOverlay.removeAllItems();
				
				mMyLocationOverlay.addItem(oItem);
				dot.setBounds(0, 0, dot.getIntrinsicWidth(), dot.getIntrinsicHeight());
				oItem.setMarker(dot);
				
			} 
            else {
                Toast.makeText(this, R.string.TOAST_LocatingFails, Toast.LENGTH_SHORT).show();
            }
			
		} else if (id == R.id.abholort_ok_btn) {
			Intent i = new Intent(OverviewActivity.this, TaxiRufenActivity.class);
			startActivity(i);
		} else if (id == R.id.abholort_fav_hinzufuegen_btn) {
			Intent i = new Intent(OverviewActivity.this, FavoritenActivity.class);
			startActivity(i);
        } else if (id == R.id.BtnManuellEingabe) {
        	// Clears the address parts so the booking screen receives a location without a street,
        	// number or city for manual entry. TaxiApplication.currentLocation must not be null
        	// here.
        	TaxiApplication.currentLocation.street="";
        	TaxiApplication.currentLocation.streetNumber="";
        	TaxiApplication.currentLocation.city="";
			startActivity(new Intent(OverviewActivity.this, TaxiRufenActivity.class));
        } else if (id == R.id.abholort_mehroptionen) {
        	
        	Button ArrowButton = (Button) this.findViewById(R.id.abholort_mehroptionen);
        	// buttonbarflag is 0 while the second bar is hidden and 1 while it is shown, and the
        	// arrow icon follows it.
        	if (buttonbarflag == 0) {
                buttonbar2.setVisibility( buttonbar2.VISIBLE);
                buttonbarflag = 1;
	 		    ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_less, 0);
        	} else {
        		// INVISIBLE hides the bar but keeps its space in the layout.
        		buttonbar2.setVisibility( buttonbar2.INVISIBLE);
        		ArrowButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        		buttonbarflag = 0;
        	}
        	
		} else if (id == R.id.abholort_help) {
			startActivity(new Intent(this, HelpActivity.class));
		} else if (id == R.id.abholort_impressum) {
			startActivity(new Intent(this, AboutActivity.class));
		} else if (id == R.id.button1) {
            Intent callIntent;
            try {
                // ACTION_CALL dials straight away instead of opening the dialer. If no activity
                // can handle it, the error is only logged.
                callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + DataManager.strPhone));
                startActivity(callIntent);
            }
            catch (android.content.ActivityNotFoundException ex){						
                Log.d(TAG, "Call failed");
            }
        } else if (id == R.id.abholort_profil) {
        	Log.d(TAG, "Profile");
            startActivity(new Intent(this, ProfileActivity.class));

        }
	}

	public final Handler handler = new Handler();
	

	private LinearLayout buttonbar2;
	/**
	 * Toggle state for buttonbar2 (0 hidden, 1 shown), read and flipped only in onClick.
	 */
	private int buttonbarflag = 0;
	
	/**
	 * Overlay that turns touches into reverse-geocoding requests and takes the replies through its
	 * receiver. Its item list is mOverlays, which update fills.
	 */
	private class MyOverlay extends ItemizedOverlay<OverlayItem> {

		private static final String TAG = "Taxi-eng";
		private Drawable mDrawable;
		private final ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

		
        /**
         * Created with Handler's no-argument constructor while onStart builds the overlay, so its
         * messages are handled on the main thread's looper.
         */
        private GeocoderHandler geohandler = new GeocoderHandler();

        public BroadcastReceiver mRevGeocodeReceiver = new BroadcastReceiver() {
        	String jsonstring;
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "in mRevGeocodeReceiver");
                // The extra holds the raw reply. Which parser runs depends on the geocoding
                // service set in DataManager.strGeoservice, with any value other than "yahoo"
                // treated as OSM.
                jsonstring = intent.getExtras().getString("jsonstring");
 
                
            	if (DataManager.strGeoservice.equals("yahoo")) {
            		parseYahooResponse(jsonstring);
            	}
            	else {
                   	parseOSMResponse(jsonstring);
            	}
                
                
            }
        };
        
		public MyOverlay(final Drawable pDefaultMarker, ResourceProxy pResourceProxy) {
			super(pDefaultMarker, pResourceProxy);
			mDrawable = pDefaultMarker;
		}
		

		@Override
		public boolean onTouchEvent(final MotionEvent event,
				final MapView mapView) {
			Log.d(TAG, "onTouchEvent");
			// Only ACTION_UP refreshes, so one lookup runs when a touch ends instead of one per
			// move event. Other actions just clear the address text.
			update(mapView, event.getAction() == MotionEvent.ACTION_UP);
			return super.onTouchEvent(event, mapView);
		}

		public void update(MapView mapView, boolean refresh) {
			Log.d(TAG, "update");
			update(mapView, refresh, mapView.getMapCenter());
		}
		
		/**
		 * Returns the string for key, or "" when the key is missing or can't be read, so one
		 * absent field such as a house number does not stop the whole parse.
		 */
		public String getJSONString(JSONObject job, String key) {
			String result = null;
			
			try {
				result = job.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
				result = String.valueOf("");
				
			} 
			return result;
		}
		
		
		/**
		 * Reads an OSM reverse-geocoding reply: a top-level "address" object with road,
		 * house_number, city and postcode, plus top-level "lat" and "lon" strings.
		 */
		public void parseOSMResponse(String response) {
			Log.d(TAG, "parseOSMResponse");
			Log.d(TAG, response);
			Log.d(TAG, "" + response.length());
			try {				
				JSONObject jobb = new JSONObject(response);
		        // A missing "address" object throws JSONException. The catch below only logs it,
		        // so neither locInfo nor the current location changes.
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
                final Store.FavouriteLocation newLocation = new Store.FavouriteLocation();
                newLocation.latitude = Double.parseDouble(latitude);
                newLocation.longitude = Double.parseDouble(longitude);
                newLocation.street = street;
                newLocation.streetNumber = house;
                newLocation.city = city;
                // Replaces the static current location with a new object instead of editing the
                // old one.
                TaxiApplication.currentLocation = newLocation;
				
				locInfo=newLocation.street + " " + newLocation.streetNumber;
				// For example road "Main", house_number "5", postcode "12345" and city "Town" give
				// "Main 5\n12345 Town".
				locInfo = locInfo + "\n" + zip + " " + city;
				
		        String resultstring = locInfo;


		        Log.d(TAG, "Resultstring: ");
		        Log.d(TAG, resultstring);
		        Message msg = Message.obtain();
	            msg.setTarget(geohandler);
	            // resultstring is built by concatenation, so it is never null here and msg.what is
	            // 1.
	            if (resultstring != null) {

	                msg.what = 1;
	                Bundle bundle = new Bundle();
	                bundle.putString("address", resultstring);
	                msg.setData(bundle);
	            } else
	                msg.what = 0;
	            // Hands the result to geohandler, which updates the view from its own message
	            // loop.
	            msg.sendToTarget();

			} catch (JSONException e) {
				
				e.printStackTrace();
				}

			}

			/**
			 * Reads a Yahoo reply of the form ResultSet.Results[0] with street, house, city,
			 * postal, latitude and longitude fields, and then does the same as the OSM parser.
			 */
			public void parseYahooResponse(String response) {
				Log.d(TAG, "parseYahooResponse");
				Log.d(TAG, response);
				Log.d(TAG, "" + response.length());
				
				try {

					JSONObject jobb = new JSONObject(response);

					JSONObject resultset = jobb.getJSONObject("ResultSet");

					JSONArray results = resultset.getJSONArray("Results");

					// An empty Results array throws JSONException here, which is caught, so
					// nothing is updated.
					JSONObject result = results.getJSONObject(0);
					
					String street = getJSONString(result ,"street");
					String house = getJSONString(result ,"house");
					String city = getJSONString(result ,"city");
					String zip = getJSONString(result ,"postal");
					String latitude = getJSONString(result ,"latitude");
					String longitude = getJSONString(result ,"longitude");

					Log.d(TAG, "Kontrolle");
					Log.d(TAG, "Street/House " + street + " " + house);
					Log.d(TAG, "Zip/City" + zip + " " + city);
	                final Store.FavouriteLocation newLocation = new Store.FavouriteLocation();

	                newLocation.latitude = Double.parseDouble(latitude);
	                newLocation.longitude = Double.parseDouble(longitude);
	                newLocation.street = street;
	                newLocation.streetNumber = house;
	                newLocation.city = city;
	                
	                TaxiApplication.currentLocation = newLocation;
					
					locInfo=newLocation.street + " " + newLocation.streetNumber;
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
         * Picks the geocoding request from DataManager.strGeoservice, with "yahoo" or else OSM.
         * The context only serves to find the application, and the handler argument is not used.
         */
        public void getAddressFromLocation(double longitude, double latitude, Context context, Handler handler) {
        	Log.d(TAG, "getAddressFromLocation");
        	
        	
        	final TaxiApplication myApplication = TaxiApplication.getInstance(context);

        	if (DataManager.strGeoservice.equals("yahoo")) {
            	myApplication.doRequestYahooReverseGeocoding(latitude, longitude);
        	}
        	else {
               	myApplication.doRequestOSMReverseGeocoding(latitude, longitude);
        		
        	}
            

        }

		@Override
		protected OverlayItem createItem(int i) {
			return null;
		}
        
                
        /**
         * Shows the result of a parse on the main thread.
         */
        private class GeocoderHandler extends Handler {
            
            @Override
            public void handleMessage(Message message) {
            	Log.d(TAG, "in geohandler");
                String result;
                switch (message.what) {
                case 1:
                    Bundle bundle = message.getData();
                    // Message code 1 carries the address in the "address" bundle entry. Any other
                    // code gives null. The result is only logged.
                    result = bundle.getString("address");
                    break;
                default:
                    result = null;
                }

                Log.d(TAG, String.valueOf(result));
                TextView results = (TextView) findViewById(R.id.abholort_strasse_text);

                // Shows locInfo rather than result. Both are the same string after a successful
                // parse.
                results.setText(locInfo);

            }
        }
        
		@Override
		public boolean onSnapToItem(int arg0, int arg1, Point arg2, MapView arg3) {
			
			// Returning false means the map never snaps to an item.
			return false;
		}

		@Override
		public int size() {
			// The count comes from mOverlays, the list that update appends to.
			return mOverlays.size();
		}


        
		/**
		 * Clears locInfo and currentLocation first, so the view goes blank until a new reply is
		 * parsed. When refresh is true it also stores the point in TaxiApplication.currentLocation
		 * and starts a lookup.
		 */
		public void update(MapView map, boolean refresh, IGeoPoint iGeoPoint) {

			Log.d(TAG, "overlay:Update");
			
			locInfo="";

			currentLocation = null;

			Log.d(TAG, "Update");

			if (refresh) {
				// Converts micro-degrees to degrees, for example 52370816 becomes 52.370816.
				final double latitude = iGeoPoint.getLatitudeE6() / 1000000.0;
				final double longitude = iGeoPoint.getLongitudeE6() / 1000000.0;
				Log.d(TAG, "" + latitude);
				Log.d(TAG, "" + longitude);
                // Edits the existing static location in place, so TaxiApplication.currentLocation
                // must not be null when a refresh runs.
                TaxiApplication.currentLocation.latitude = latitude;
                TaxiApplication.currentLocation.longitude = longitude;
                 
                getAddressFromLocation(longitude, latitude, getApplicationContext(), new GeocoderHandler());
				// Each refresh appends one marker at a fixed coordinate to mOverlays.
				OverlayItem oItem = new OverlayItem("Hannover", "SampleDescription", new GeoPoint (52370816, 9735936));
				mOverlays.add(oItem);
				mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
				oItem.setMarker(mDrawable);
			}
			
		TextView results = (TextView) OverviewActivity.this.findViewById(R.id.abholort_strasse_text);
		
		
		// Shows locInfo right away, which was just cleared, so the address field stays empty until
		// the geocoding reply arrives.
		results.setText(locInfo);
		
		
		}
		
	}
	

}
