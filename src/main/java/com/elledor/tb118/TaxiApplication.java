/*
 * Acts as the shared coordinator for a taxi ordering client. It owns the persisted Store, which is
 * loaded lazily from a private XML file and rewritten after each change, and it builds ServerCall
 * objects for registration, taxi requests, polling, favourites and misuse reports, which it hands
 * to the TaxiService. Visible calls show a blocking busy dialog and are tracked in
 * pendingServerCall so only one runs at a time; hidden calls skip both. The service reports back
 * through processServerResponse, processPushMessage and processPushConnectionEvent, each of which
 * reposts its work onto handler before dispatching to per-request handlers, error dialogs or
 * notifications. The resumed activity recorded in myTopActivity decides whether results appear as
 * dialogs, are ignored or become notifications, and geocoding replies are rebroadcast as raw JSON.
 */
package com.elledor.tb118;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.elledor.tb118.activities.MainActivity;
import com.elledor.tb118.activities.MessageActivity;
import com.elledor.tb118.activities.OverviewActivity;
import com.elledor.tb118.activities.RegistrationActivity;
import com.elledor.tb118.activities.SplashActivity;
import com.elledor.tb118.activities.TaxiWaehlenActivity;
import com.elledor.tb118.service.TaxiButtonRequest;
import com.elledor.tb118.service.TaxiButtonResponse;
import com.elledor.tb118.service.TaxiService;
import com.elledor.tb118.utils.DateConversion;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TaxiApplication extends Application
{
	/**
	 * Request kinds stored in ServerCall.requesttype; registration, taxi evaluation and polling
	 * each set their own value, while calls that leave it unset keep ERequestTypeOther.
	 */
	public static final int ERequestTypeOther = -1; 
	public static final int ERequestTypeTaxiCall = 1; 
	public static final int ERequestTypePollingTaxi = 2;
	public static final int ERequestTypeRegistration = 3; 
	
	public static final int ResponseType_Radar = 1;
	
	private static final String TAG = "Taxi-eng";
	public static final boolean DEBUG = true;
	/**
	 * Timing constants in milliseconds; Interval_CheckContract is the 4000 ms delay
	 * makeSplashInvisible waits before skipSplashActivity runs.
	 */
	public static final int Interval_PositionRequest = 5000;
	public static final int Interval_RadarRequest = 5000;
	public static final int Interval_CheckContract = 4000;
	public static final int TimeoutInterval = 15000;
	public static final String TREE_NAME = "dynoptions";
	public static final String PREFS_NAME = "MyPrefsFile";
	public static int zipcode;
	public static int advanced_time = 7;
	/**
	 * Read here only for logging in handleTopActivityResumed.
	 */
	public static int flagPolling = 0; 
	/**
	 * Gate checked by skipSplashActivity, so a delayed timer that fires after the splash screen is
	 * gone does nothing.
	 */
	public static boolean splashactive = false;
	public static int radarreichweite;
	
	/**
	 * m_AllowRadar is set by resetRadarInfo and cleared by stopRadarInfo; getRadarInfo clears
	 * m_RadarRunning only while it is false.
	 */
	private boolean m_AllowRadar;
	private boolean m_RadarRunning;
	
	/**
	 * Actions of the broadcasts sent by parseHTTPResponse, each carrying the raw reply under the
	 * extra "jsonstring".
	 */
	public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";
	
	/**
	 * Request type codes passed to the service with each geocoding URL and handed back to
	 * parseHTTPResponse to pick the broadcast action.
	 */
	public static final int RequestType_YahooReverseGeocoding = 0;
	public static final int RequestType_OSMReverseGeocoding = 1;
	public static final int RequestType_YahooGeocoding = 2;
	public static final int RequestType_OSMGeocoding = 3;
	
	/**
	 * Sent URL-encoded as the appid query parameter of both geocode-endpoint requests.
	 */
	final String YAHOOAPPID = new String("YOUR_YAHOO_APP_ID");
		
    /**
     * Bundles one request to the backend with everything needed to finish it: the activity that
     * shows the busy dialog and error alerts, the request and response objects, and the handler to
     * run on completion.
     */
    public static class ServerCall
    {
    	public static enum TransportError
    	{
    		NO_ERROR,
    		CANCELED,
    		GENERAL_ERROR,
    		ERROR_PREPARE_REQUEST,
    		ERROR_CONNECT,
    		ERROR_TRANSFER,
    		ERROR_PARSE_RESPONSE
    	};
    	
    	public int requesttype = ERequestTypeOther;
    	/**
    	 * Activity used as the dialog owner and, for polling, compared with myTopActivity to
    	 * decide whether the reply is still wanted.
    	 */
    	Activity pendingActivity;
    	/**
    	 * Set by doRequestServerCall and dismissed by processServerResponse only when this call is
    	 * the pending one; hidden calls leave it null.
    	 */
    	AlertDialog busyDialog;
    	/**
    	 * When busyDialogMessage is null the busy dialog shows this string resource instead.
    	 */
    	int busyDialogMessageResId;
    	String busyDialogMessage;
   	
    	/**
    	 * Runs on the handler thread after the busy dialog is dismissed; null for fire-and-forget
    	 * calls, whose reply is only checked for a yellow card.
    	 */
    	ServerResponseHandler responseHandler;
    	/**
    	 * The caller's own data, such as the UserData being registered, kept so the response
    	 * handler can update and store it.
    	 */
    	Object originalRequestData;
    	
    	/**
    	 * Checked first by doTestTransportErrorAndShowErrorDialog; any value other than NO_ERROR
    	 * ends in an exit dialog.
    	 */
    	public TransportError transportError;
    	public TaxiButtonRequest.RequestBase requestData;
    	public TaxiButtonResponse responseData;
    	/**
    	 * Pretty-printed request XML with the extra option nodes, filled only by
    	 * startTaxiEvaluate.
    	 */
    	public String xmlstring;
    }
	
    private static final String STORE_FILE_NAME = "TaxiButtonData.xml";
    
    private TaxiService tService;
    /**
     * At most one visible call at a time: set in doRequestServerCall, cleared in
     * processServerResponse, and re-sent by processServiceCreated if the service was not running
     * when the call was made.
     */
    ServerCall pendingServerCall;
    private Store store;
    /**
     * Shared address used to build geocoding queries; onCreate sets its starting coordinates.
     */
    public static Store.FavouriteLocation currentLocation = new Store.FavouriteLocation();
    
    /**
     * Reconnect back-off in milliseconds, grown by one minute per lost push connection and reset
     * to 0 on success.
     */
    private int retryPushConnectionDelay;
    private String deviceID;
    
    /**
     * The activity currently in the foreground, or null when none is resumed; dialogs for pushes,
     * red cards and splash navigation are shown on it.
     */
    Activity myTopActivity;
    /**
     * Non-null exactly while the partial wake lock is held, which lets setWakeLock ignore repeated
     * requests.
     */
    private PowerManager.WakeLock pushWakeLock;
    
    private long timeLastVersionCheck = 0;
    
    public DataManager datamanager = new DataManager();
    
	/**
	 * Called from activities' onResume so the application knows which screen can host dialogs.
	 */
	public static void handleTopActivityResumed(Activity topActivity)
	{
		TaxiApplication app = TaxiApplication.getInstance(topActivity);
		app.myTopActivity = topActivity;
		Log.d(TAG, "handleTopActivityResumed");
		Log.d(TAG, "FlagPolling: " + flagPolling);
	}

	/**
	 * Clears the record only when the pausing activity is still the recorded one, so a pause
	 * arriving after another activity has registered itself does not erase it.
	 */
	public static void handleTopActivityPaused(Activity topActivity)
	{
		TaxiApplication app = TaxiApplication.getInstance(topActivity);
		Log.d(TAG, "handleTopActivityPaused");
		if(app.myTopActivity==topActivity)
		{
			app.myTopActivity = null;
			Log.d(TAG, "myTopActivity = null");
		}
	}
	
	/**
	 * Created with the application on the main thread, so every post from the service's callbacks
	 * runs on the UI thread.
	 */
	public final Handler handler=new Handler();
	
	/**
	 * Leaves the splash screen once the timer fires: without a DataManager token it opens the
	 * overview, otherwise it resumes polling; myTopActivity must be non-null here.
	 */
	public void skipSplashActivity()
	{
		Log.d(TAG, "skipSplashActivity - Timer fires");
		if(splashactive==true)
		{
			Log.d(TAG, "start Overview on top of SplashActivity");
			if(DataManager.token == null)
			{
				myTopActivity.startActivity(new Intent(myTopActivity, OverviewActivity.class));
			}
			else
				startPollingActivity(myTopActivity);
		}
	}
	
	/**
	 * The posted runnable is not cancelled if the splash closes early, so skipSplashActivity
	 * rechecks splashactive.
	 */
	public void makeSplashInvisible()
	{
		Log.d(TAG, "makeSplashInvisible - StartTimer");
		handler.postDelayed(new Runnable()
		 {
		     public void run() 
		     { 
		    	 skipSplashActivity(); 
		     }
		 }, Interval_CheckContract);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		if (DEBUG) Log.i(TAG, "onCreate()");
		
		// Start-up defaults: placeholder coordinates for the shared location, a radar range of 7
		// and a fixed zip code, overwritten later by location or user input.
		currentLocation.latitude = 53.0;
		currentLocation.longitude = 10.0;
		radarreichweite = 7;
		zipcode = 22111;
		m_AllowRadar = true;
		m_RadarRunning = false;
		
		// Loads the store before the service starts so later calls find it cached.
		getStore();
		doStartService();
		
		String devid = getDeviceID();
		Log.d(TAG, ""+devid);
	}
	
	/**
	 * Shared preferences file PREFS_NAME; getDeviceID and doCheckYellowCard use a separate file
	 * named after this class.
	 */
	public SharedPreferences getSharedPreferences() 
	{
	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return settings;
	}
	
	@Override
	public void onTerminate() 
	{
		super.onTerminate();
		
		Log.d(TAG, "Terminating App");
		stopRadarInfo();
	}

	/**
	 * Starting an already running service does not create a second one; a new instance reports
	 * itself through processServiceCreated.
	 */
	private void doStartService()
	{
		if (DEBUG) Log.i(TAG, "doStartService");
		startService(new Intent(this, TaxiService.class));
	}
	
	public void getRadarInfo()
	{
		if(m_AllowRadar==false)
		{
			Log.d(TAG, "getRadarInfo blocked");
			m_RadarRunning = false;
		}
	}
	
	public void resetRadarInfo()
	{
		Log.d(TAG, "resetRadarInfo");
		m_AllowRadar = true;
	}
	
	public void stopRadarInfo()
	{
		Log.d(TAG, "stopRadarInfo");
		m_AllowRadar = false;
	}
	
	/**
	 * Static entry for activities; the splash is started from the application context, which is
	 * why doStartSplashActivity needs FLAG_ACTIVITY_NEW_TASK.
	 */
	public static void startSplashActivity(Activity pendingActivity)
	{
		TaxiApplication app = TaxiApplication.getInstance(pendingActivity);
		app.doStartSplashActivity();
	}
	
	/**
	 * CLEAR_TOP removes any activities above an existing splash instance in the task, so the
	 * splash becomes the single return point after actions.
	 */
	private void doStartSplashActivity()
	{
		startActivity(new Intent(this, SplashActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
			);
	}

	/**
	 * Starts a visible call: shows a non-cancellable busy dialog, sends the call if the service
	 * exists, and records it as pending either way.
	 */
	private void doRequestServerCall(ServerCall newServerCall)
	{
		// A second visible call while one is pending is a programming error and aborts with an
		// Error rather than queueing.
		if (this.pendingServerCall != null)
			throw new Error("this.pendingServerCall!=null");
		// A null call records no dialog but still resets pendingServerCall to null below.
		if (newServerCall != null)
		{
			AlertDialog.Builder adb = new AlertDialog.Builder(newServerCall.pendingActivity);
			adb.setCancelable(false);
	    	if (newServerCall.busyDialogMessage != null)
	    		adb.setMessage(newServerCall.busyDialogMessage);
	    	else
	    		adb.setMessage(newServerCall.busyDialogMessageResId);
			newServerCall.busyDialog = adb.show();
		}
		// Without a service the call is only recorded; processServiceCreated sends it once the
		// service reports in.
		if (this.tService == null)
		{
			if (DEBUG)
				Log.i(TAG, "doRequestServerCall this.tService==null");
			doStartService();
		}
		else
		{
			this.tService.sendRequest(newServerCall);
		}
		// processServerResponse compares against this field on the handler thread, so the busy
		// dialog is dismissed only for this exact call.
		this.pendingServerCall = newServerCall;
	}
	
	/**
	 * Builds a reverse geocoding URL from the coordinates; Double.toString gives values such as
	 * "53.0", and the reply returns via parseHTTPResponse.
	 */
	public void doRequestYahooReverseGeocoding(double lat, double lng)
	{
		String request = new String("https://where.yahooapis.com/geocode?location=" + lat + "," + lng + "&flags=J&gflags=R&appid=" + encodeQueryValue(YAHOOAPPID));

		doHttpRequest(request, RequestType_YahooReverseGeocoding);
	}

	/**
	 * Nominatim reverse lookup at zoom 18 with address details, answered as JSON.
	 */
	public void doRequestOSMReverseGeocoding(double lat, double lng)
	{
		String request = new String("https://nominatim.openstreetmap.org/reverse?format=json&lat=" + lat + "&lon=" + lng + "&zoom=18&addressdetails=1");

		doHttpRequest(request, RequestType_OSMReverseGeocoding);
	}
	
	/**
	 * Forward geocoding of currentLocation, restricted to country DE, with each field URL-encoded.
	 */
	public void doRequestYahooGeocoding()
	{
		Log.d(TAG, "doRequestYahooGeocoding");
		String street = encodeQueryValue(currentLocation.street);
		Log.d(TAG, "Street: " + street);
		Log.d(TAG, "Streetnumber: " + currentLocation.streetNumber);
		Log.d(TAG, "City: " + currentLocation.city);
		String request = new String("https://where.yahooapis.com/geocode?house=" + encodeQueryValue(currentLocation.streetNumber) + "&street=" + street + "&city=" + encodeQueryValue(currentLocation.city) + "&country=DE&flags=J&appid=" + encodeQueryValue(YAHOOAPPID));
		Log.d(TAG, "Request: " + request);
		
		doHttpRequest(request, RequestType_YahooGeocoding);
	}

	public void doRequestOSMGeocoding()
	{
		Log.d(TAG, "doRequestOSMGeocoding");
		Log.d(TAG, "Streetnumber" + currentLocation.streetNumber);
		// Street, number and city are each encoded and joined with "+", which the server reads as
		// spaces; "Am Markt", "5", "Kiel" becomes Am+Markt+5+Kiel.
		String address_string = encodeQueryValue(currentLocation.street) + "+" + encodeQueryValue(currentLocation.streetNumber) + "+" + encodeQueryValue(currentLocation.city);
		Log.d(TAG, "Adress: " + address_string);
		String request = new String("https://nominatim.openstreetmap.org/search?q=" + address_string + "&format=json");
		Log.d(TAG, "Request: " + request);
		doHttpRequest(request, RequestType_OSMGeocoding);
	}

	/**
	 * Form-encodes a query value; String.valueOf turns null into the text "null", and spaces
	 * become "+".
	 */
	private static String encodeQueryValue(String value)
	{
		try
		{
			// UTF-8 is a charset every Java platform must support, so the catch only converts the
			// checked exception.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Sends a call with no busy dialog and no pending record; if the service is not yet created,
	 * only the service start happens and this call is not re-sent later by processServiceCreated.
	 */
	private void doRequestHiddenServerCall(ServerCall newServerCall)
	{
		if (this.tService == null)
		{
			if (DEBUG)
				Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
			doStartService();
		}
		else
		{
			this.tService.sendRequest(newServerCall);
		}
	}

	/**
	 * Passes a ready URL and its type code to the service; without a service only the service is
	 * started.
	 */
	private void doHttpRequest(String request, int request_type)
	{
		if (this.tService == null)
		{
			if (DEBUG)
				Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
			doStartService();
		}
		else
		{
			this.tService.sendHttpRequest(request, request_type);
		}
	}

	/**
	 * Turns a geocoding reply into a broadcast: reverse results go out as ACTION_BROADCASTREVGEO,
	 * forward results as ACTION_BROADCASTGEO, and unknown types are dropped.
	 */
	public void parseHTTPResponse(String response, int responsetype)
	{
	
		switch(responsetype)
		{
		 case RequestType_YahooReverseGeocoding:
		 case RequestType_OSMReverseGeocoding:
				Log.d(TAG, "Yahoo oder OSM Reverse Geocoding");
				Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(TaxiApplication.ACTION_BROADCASTREVGEO);
		        broadcastIntent.putExtra("jsonstring", response);        
		        sendBroadcast(broadcastIntent);	 
				break;
		 case RequestType_YahooGeocoding:
		 case RequestType_OSMGeocoding:			
				Log.d(TAG, "Yahoo oder OSM Geocoding");
				Intent broadcastIntent2 = new Intent();
		        broadcastIntent2.setAction(TaxiApplication.ACTION_BROADCASTGEO);
		        broadcastIntent2.putExtra("jsonstring", response);        
		        sendBroadcast(broadcastIntent2);	 
				break;			
		}
	
	}
	
	
	/**
	 * Registered means the stored user data has both a non-empty user id and a non-empty password,
	 * which the server hands out at registration.
	 */
	private boolean doCheckIsRegistered()
	{
		boolean result = false;
		Store myStore = getStore();
    	if (myStore!=null && myStore.userData!=null 
    			&& myStore.userData.userId!=null && myStore.userData.password!=null
    			&& myStore.userData.userId.length()!=0 && myStore.userData.password.length()!=0)
    	{
    		result = true;
    	}
		return result;
	}
	
	/**
	 * Closes the calling activity and opens registration in a fresh task when no credentials are
	 * stored.
	 */
	private void doStartRegistrationActivityIfNeeded(Activity pendingActivity)
	{
		if (!doCheckIsRegistered())
		{
			pendingActivity.finish();
			startActivity(new Intent(this, RegistrationActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				);
		}
	}
	
	/**
	 * Unregistered users go to registration; registered users only get the service started.
	 */
	public void handleMainActivityStart(Activity pendingActivity, boolean doPerformVesionCheck)
	{
		if (!doCheckIsRegistered())
			doStartRegistrationActivityIfNeeded(pendingActivity);
		else
			doStartService();
	}
	
	/**
	 * Works from any context because every context shares the one Application object of the
	 * process.
	 */
	public static TaxiApplication getInstance(Context context)
	{
		return (TaxiApplication)context.getApplicationContext();
	}
	
	// user data
	
	public Store.UserData getUserData()
	{
    	Store myStore = getStore();
    	// Lazily creates user data with the phone number from TelephonyManager; it reaches disk
    	// only at the next doStoreAppData.
    	if (myStore.userData==null)
    	{
    		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    		myStore.userData = new Store.UserData();
    		myStore.userData.phone = tm.getLine1Number();
    	}
    	return myStore.userData;
	}
	
	/**
	 * Idempotent in both directions thanks to the null check on pushWakeLock; tService must be
	 * non-null whenever the lock state changes.
	 */
	public void setWakeLock(boolean lock)
	{
		if(lock == true)
		{
			if(pushWakeLock == null)
			{
				PowerManager power = (PowerManager)getSystemService(POWER_SERVICE);
				pushWakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TaxiApplication.TAG);
				pushWakeLock.acquire();
				// The service receiver is registered together with the lock and unregistered when
				// it is released, keeping the two paired.
				tService.registerReceiver();
				Log.d(TAG, "!!!!!!!!!!!!!!pushWakeLock active!");
			}
		}
		else if(lock == false)
		{
			if(pushWakeLock != null)
			{
				pushWakeLock.release();
				pushWakeLock = null;
				
				tService.unregisterReceiver();
			}
		}
	}
	
	// favorite locations
	
	public List<Store.FavouriteLocation> getFavouriteLocations()
	{
		// Returns the stored list itself, which may be null before any favourite was added.
		Store myStore = getStore();
    	return myStore.favorits;
	}
	
	// Taxi history, sorted from the newest to the oldest tour

	public List<Store.Taxi> getTaxiHistory()
	{
    	Store myStore = getStore();
    	if (myStore.taxis!=null)
    	{
    		// Sorts the stored list in place by lastTour ascending, then reverses it, so the store
    		// keeps the newest-first order afterwards.
    		Collections.sort(myStore.taxis, new Comparator<Store.Taxi>()
    				{
    					public int compare(Store.Taxi t1, Store.Taxi t2)
    					{
    						// A tour without a date sorts as the oldest.
    						if (t1.lastTour == null || t2.lastTour == null) return t1.lastTour == null ? (t2.lastTour == null ? 0 : -1) : 1;
    						return t1.lastTour.compareTo(t2.lastTour); 
    					}
    				});
    		// After the reversal undated tours end up at the tail.
    		Collections.reverse(myStore.taxis);
    	}
    	return myStore.taxis;
	}
	
	/**
	 * Registers or updates the user; updateFlag is sent as "1" or "0", and the original UserData
	 * travels along so the response handler can complete it.
	 */
	public void startRegistration(Activity activity, Store.UserData userData, boolean updateFlag)
	{
		ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_Register;
		newServerCall.pendingActivity = activity;
		newServerCall.requesttype = ERequestTypeRegistration;
		newServerCall.responseHandler = new ServerResponseHandler()
		{	public void handleServerResponse(ServerCall serverCall)
			{
				doHandleResponse_Registration(serverCall);
			}
		};
		newServerCall.originalRequestData = userData;
		
		TaxiButtonRequest.Register r = new TaxiButtonRequest.Register();
		r.deviceid = getDeviceID();
		r.firstname = userData.foreName;
		r.lastname = userData.lastName;
		r.phone = userData.phone;
		r.system = DataManager.androidos;
		r.version = DataManager.bundleVersion;
		r.pushtoken = DataManager.pushToken;
		r.bundleid = DataManager.bundleid;
		if(updateFlag == true)
			r.update = new String("1");
		else
			r.update = new String("0");
		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.requestData = r;
		
		// Shows the BusyMsg_Register dialog on the given activity and becomes the single pending
		// call.
		doRequestServerCall(newServerCall);
	}
	
	/**
	 * On success copies the server-issued user name, password and push registration into the
	 * caller's UserData, stores it, restarts the service and opens the overview.
	 */
	private void doHandleResponse_Registration(ServerCall serverCall)
	{
		Store.UserData newUserData = (Store.UserData)serverCall.originalRequestData;
		if (!doTestTransportErrorAndShowErrorDialog(serverCall))
		{
			if (!doTestResponseErrorAndShowErrorDialog(serverCall, false))
			{
				TaxiButtonResponse response = serverCall.responseData;
		    	// A reply without a registration block is treated as a parse error and shown
		    	// through the transport error dialog, which exits to the home screen.
		    	if (response.registration==null)
		    	{
		    		serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE; 
		    		doTestTransportErrorAndShowErrorDialog(serverCall);
		    	}
		    	else
		    	{
		    		newUserData.userId = response.registration.username;
		    		newUserData.password = response.registration.password;
		    		newUserData.androidPushRegistrationData = response.registration.androidPushRegistrationData;
		    		Log.d(TAG, "PushregistrationData");
	    			Log.d(TAG, "deviceid: "+newUserData.androidPushRegistrationData.deviceid);
	    			Log.d(TAG, "xmppid: "+newUserData.androidPushRegistrationData.xmppid);
	    			Log.d(TAG, "xmpport: "+newUserData.androidPushRegistrationData.xmpport);
	    			Log.d(TAG, "xmppserver: "+newUserData.androidPushRegistrationData.xmppserver);
	    			Log.d(TAG, "xmppservice: "+newUserData.androidPushRegistrationData.xmppservice);
		    		Store myStore = getStore();
		    		// Replaces the stored user data with the caller's object, so the user data
		    		// held before registration is dropped.
		    		myStore.userData = newUserData;
		    		doStoreAppData();
		    		doStartService();
		        	startActivity(new Intent(this, OverviewActivity.class)
		    			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		    			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
		    			);
		    	}
		    }
		}
	}
	
	/**
	 * Returns null instead of throwing when the key is missing or not convertible, which
	 * attachOptionsToRoot treats as no answer.
	 */
	public String getJSONString(JSONObject job, String key)
	{
		String result = null;
		try
		{
			result = job.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Appends an options element to the document root and fills it from
	 * DataManager.jarrMoreOptions, where each entry is an array of a type name and a widget
	 * object.
	 */
	public void attachOptionsToRoot(Document doc)
	{
		Element root = doc.getRootElement();
		Element options = new Element("options");
		root.addContent(options);
		
		JSONArray formdata = DataManager.jarrMoreOptions;
		for (int i = 0; i < formdata.length(); i++)
		{
			try {
				JSONArray header = formdata.getJSONArray(i);
				String typname = (String)header.get(0);
				// Single-value widgets become one element named after the widget's "name" holding
				// its "answer", such as <name>answer</name>.
				if (typname.equals("text") || typname.equals("select") || typname.equals("checkbox") || typname.equals("date"))
				{
					JSONObject widget = (JSONObject) header.get(1);
					
					String xmlname = getJSONString(widget, "name");
					String answer = getJSONString(widget, "answer");
					// Entries whose answer is missing add nothing to options.
					if(answer != null)
					{
						Log.d(TAG, "Answer ungleich null");
						options.addContent(new Element(xmlname).setText(answer));
					}
					else
					{
						Log.d(TAG, "Answer ist null");
					}					
				}
				else if (typname.equals("multiple"))
				{
					JSONObject widget = (JSONObject) header.get(1);
					
					String xmlname = getJSONString(widget, "name");
					String answer = getJSONString(widget, "answer");
					if(answer != null)
					{
						// String.split drops trailing empties: "a,b" gives two value children,
						// "a,,b" gives three with an empty middle, and "a," gives just one.
						String[] separated = answer.split(",");
						// A non-null answer always yields at least one part, so the subnode is
						// always added; an empty answer gives one empty value.
						if(separated.length > 0)
						{
							Element subnode = new Element(xmlname);
							options.addContent(subnode);
							
							for(int k = 0; k < separated.length; k++)
							{
								String value = separated[k];
								subnode.addContent(new Element("value").setText(value));
							}
						}
		
						Log.d(TAG, "Answer ungleich null");
					}
					else
					{
						Log.d(TAG, "Answer ist null");
					}					
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG, "JSONException");
			}
				
		}

	}
	
	/**
	 * Builds a taxi request from a clone of the caller's data, adds stored credentials and app
	 * identifiers, and sends it as a visible call.
	 */
	public void startTaxiEvaluate(Activity activity, TaxiButtonRequest.TaxiEvaluate data)
	{
		ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_TaxiEvaluate;
		newServerCall.pendingActivity = activity;
		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.requesttype = ERequestTypeTaxiCall;
		newServerCall.responseHandler = new ServerResponseHandler()
		{	public void handleServerResponse(ServerCall serverCall)
			{
				doHandleResponse_TaxiEvaluate(serverCall);
			}
		};
		newServerCall.originalRequestData = data;
		// Cloning keeps the caller's object free of credentials; the clone is what the response
		// handler later reads.
		TaxiButtonRequest.TaxiEvaluate r = (TaxiButtonRequest.TaxiEvaluate)data.clone();
		r.username = this.store.userData.userId;
		r.password = this.store.userData.password;
		r.version = DataManager.bundleVersion;
		r.pushtoken = DataManager.pushToken;
		r.bundleid = DataManager.bundleid;
		newServerCall.requestData = r;
		
		// The request's XML is reparsed with JDOM only to append the option nodes, then
		// pretty-printed into xmlstring.
		String xmldata = r.toXML();
		Log.d(TAG, "Anfang XML Daten");
		Log.d(TAG, "XML length: " + xmldata.length());
		Log.d(TAG, "Ende XML Daten");
		
		SAXBuilder builder = new SAXBuilder(); 
		try {
			Reader reader = new StringReader(xmldata);
		    Document document = builder.build(reader);
		    
		    // Options come from DataManager and are not part of the request object, so they exist
		    // only in xmlstring.
		    attachOptionsToRoot(document);
		    
		    XMLOutputter xmlOutput = new XMLOutputter(); 
		    
		    xmlOutput.setFormat(Format.getPrettyFormat());
		    String output = xmlOutput.outputString(document);
			newServerCall.xmlstring = output;  
		} catch (IOException io) {
			System.out.println(io.getMessage());
			Log.d(TAG, "IOException");
		} catch (JDOMException jdomex) {
			System.out.println(jdomex.getMessage());
			Log.d(TAG, "JDOMException");
		}

		// Sent even when parsing failed, in which case xmlstring stays null.
		doRequestServerCall(newServerCall);
	}
	
	/**
	 * Reopens the taxi selection screen with the city and time saved by the last request;
	 * savedTime must hold a decimal number or Long.parseLong throws.
	 */
	public void startPollingActivity(Activity pendingActivity)
	{
		Intent i = new Intent(pendingActivity, TaxiWaehlenActivity.class);
		String city = DataManager.savedCity;
		String time = DataManager.savedTime;
		long b_time = Long.parseLong(time);
		i.putExtra("city", city);
		i.putExtra("time", b_time);
		pendingActivity.startActivity(i);
	}
	
	/**
	 * Clears the stored date and time, then either drops the saved request token on error or saves
	 * the new token, time and city and opens the selection screen.
	 */
	void doHandleResponse_TaxiEvaluate(ServerCall serverCall)
	{
		Log.d(TAG, "doHandleResponse_TaxiEvaluate");
		DataManager.dateTime = null;
		DataManager.strTime = null;
    	// Both error checks show their own dialogs; this branch only adds the token cleanup.
    	if (doTestTransportErrorAndShowErrorDialog(serverCall))
    	{
    		DataManager.deleteRequestToken(serverCall.pendingActivity);
    	}
    	else if (doTestResponseErrorAndShowErrorDialog(serverCall, false))
    	{
    		DataManager.deleteRequestToken(serverCall.pendingActivity);
    	}
    	else
    	{
    		Intent i = new Intent(serverCall.pendingActivity, TaxiWaehlenActivity.class);
    		if(serverCall.responseData.taxicall != null)
    		{
    			Log.d(TAG, "Requesttoken is: " + serverCall.responseData.taxicall.requesttoken);
    			DataManager.saveRequestToken(this, serverCall.responseData.taxicall.requesttoken);
    		}
    		else
    		{
    			Log.d(TAG, "Taxicall is nil");
    		}
    		TaxiButtonRequest.TaxiEvaluate request = (TaxiButtonRequest.TaxiEvaluate)serverCall.requestData;
    		
    		// Falls back to the current time when the request has no pickup time or it fails to
    		// parse as an ISO time.
    		long time = System.currentTimeMillis();
    		
    		if(request.pickuptime != null)
    		{
    			try {
    				time = DateConversion.convertFromIsoTimeString(request.pickuptime).getTime();
    			} catch (ParseException e) {
    			}
    		}
    		
    		i.putExtra("city", request.city);
    		i.putExtra("time", time);
    		// Saved as the decimal string of the millisecond value, the format
    		// startPollingActivity parses back.
    		DataManager.saveRequestTimeAndCity(serverCall.pendingActivity, new String(""+time), request.city);
    		serverCall.pendingActivity.startActivity(i);
    	}
	}
	
	// Sent without a response handler; the answer is not evaluated
	public void abbortGetTaxis()
	{
		// Builds only credentials, without version or push fields, and sends it as a hidden call.
		ServerCall newServerCall = new ServerCall();
		TaxiButtonRequest.GetTaxis r = new TaxiButtonRequest.GetTaxis();
		r.username = this.store.userData.userId;
		r.password = this.store.userData.password;
		newServerCall.requestData = r;
		doRequestHiddenServerCall(newServerCall);
	}
	
	/**
	 * Sends the favourite mark as a hidden call, returns to the splash and confirms with a toast
	 * formatted with the taxi's nickname.
	 */
	public void startSetFavorite(Store.Taxi taxi)
	{
        ServerCall newServerCall = new ServerCall();
		TaxiButtonRequest.SetFavorite r = new TaxiButtonRequest.SetFavorite();
		r.userid = store.userData.userId;
		r.password = store.userData.password;
		r.nickid = taxi.nickId;
		newServerCall.requestData = r;
		doRequestHiddenServerCall(newServerCall);
		
		doStartSplashActivity();
		
		String fmt = getText(R.string.TOAST_Taxi_StoredAsFavourite).toString();
		String txt = String.format(fmt, taxi.nickName);
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sends a credentialed clone of the misuse report without waiting for a reply, then shows the
	 * splash and a toast naming the taxi.
	 */
	public void startReportMisuse(TaxiButtonRequest.Misuse missuse, Store.Taxi taxi)
	{
        ServerCall newServerCall = new ServerCall();
		TaxiButtonRequest.Misuse r = (TaxiButtonRequest.Misuse)missuse.clone();
		r.userid = store.userData.userId;
		r.password = store.userData.password;
		newServerCall.requestData = r;
		doRequestHiddenServerCall(newServerCall);
				
		doStartSplashActivity();
		
		String fmt = getText(R.string.TOAST_Taxi_SendMisuse).toString();
		String txt = String.format(fmt, taxi.nickName);
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Polls for taxis as a hidden call, so no busy dialog appears and pendingServerCall stays
	 * untouched.
	 */
	public void startGetTaxis(TaxiWaehlenActivity pendingActivity)
	{
        ServerCall newServerCall = new ServerCall();
		newServerCall.pendingActivity = pendingActivity;
		newServerCall.requesttype = ERequestTypePollingTaxi;
		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.responseHandler = new ServerResponseHandler()
		{	public void handleServerResponse(ServerCall serverCall)
			{
				doHandleResponse_GetTaxis(serverCall);
			}
		};
		TaxiButtonRequest.GetTaxis r = new TaxiButtonRequest.GetTaxis();
		r.username = this.store.userData.userId;
		r.password = this.store.userData.password;
		r.version = DataManager.bundleVersion;
		r.pushtoken = DataManager.pushToken;
		r.bundleid = DataManager.bundleid;

		newServerCall.requestData = r;
		doRequestHiddenServerCall(newServerCall);
	}
	
	/**
	 * Delivers the poll result only when no other visible call is in flight and the requesting
	 * screen is still in front.
	 */
	private void doHandleResponse_GetTaxis(ServerCall serverCall)
	{
    	if (this.pendingServerCall != null && this.pendingServerCall != serverCall)
    	{
    		// ignore other pending server call
    		Log.v(TAG, "Ignore doHandleResponse_GetTaxis other event pending");
    	}
    	else if (this.myTopActivity != serverCall.pendingActivity)
    	{
    		// ignore event for not visible activity
    		Log.v(TAG, "Ignore doHandleResponse_GetTaxis screen not active");
    	}
    	else
    	{
    		((TaxiWaehlenActivity)serverCall.pendingActivity).handleGetTaxis(serverCall.responseData);
    	}
	}
	
	/**
	 * Records the chosen taxi in the history first, then asks for confirmation; OK only returns to
	 * the splash.
	 */
	public void startCallTaxi(Activity pendingActivity, Store.Taxi taxi)
	{   
		doAddTaxi(taxi);
        
    	String message = String.format(""+getText(R.string.Alert_SelectTaxiConfirmation_Message), taxi.nickName);
        new AlertDialog.Builder(pendingActivity)
        	.setTitle(R.string.Alert_SelectTaxiConfirmation_Title)
        	.setMessage(message)
        	.setCancelable(false)
        	.setPositiveButton(R.string.Button_OK , new DialogInterface.OnClickListener()
        	{
                public void onClick(DialogInterface dialog, int which)
                {
                    doStartSplashActivity();
                }
            })
        	.show();
	}
	
	private void doHandleResponse_CallTaxi(ServerCall serverCall)
	{}
	
	/**
	 * Sends the edited name and phone as a visible call with the BusyMsg_UpdateProfile dialog.
	 */
	public void startSetUserData(Activity activity, Store.UserData userData)
	{
		ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_UpdateProfile;
		newServerCall.pendingActivity = activity;
		newServerCall.responseHandler = new ServerResponseHandler()
		{	public void handleServerResponse(ServerCall serverCall)
			{
				doHandleResponse_UserData(serverCall);
			}
		}; 
		newServerCall.originalRequestData = userData;
		
		TaxiButtonRequest.Register r = new TaxiButtonRequest.Register();
		r.deviceid = getDeviceID();
		r.firstname = userData.foreName;
		r.lastname = userData.lastName;
		r.phone = userData.phone;
		newServerCall.requestData = r;
		
		doRequestServerCall(newServerCall);
	}

	/**
	 * On success replaces the stored user data with the edited object and then stores it.
	 */
	void doHandleResponse_UserData(ServerCall serverCall)
	{
		Store.UserData newUserData = (Store.UserData)serverCall.originalRequestData;
		if (!doTestTransportErrorAndShowErrorDialog(serverCall))
		{
			if (!doTestResponseErrorAndShowErrorDialog(serverCall, false))
			{
		    	Store myStore = getStore();
		    	Store.UserData userData = myStore.userData;
				// The edited object carries only name and phone, so credentials and push data are
				// copied over from the stored data before it replaces it.
				newUserData.userId = myStore.userData.userId;
				newUserData.password = myStore.userData.password;
				newUserData.androidPushRegistrationData = myStore.userData.androidPushRegistrationData;
				myStore.userData = newUserData;
				doStoreAppData();
				doStartSplashActivity();
		    }
		}
	}

	/**
	 * Orders favourites by use count, highest first, keeping the favourites list and the counter
	 * list aligned by index.
	 */
	public void sortFavorites()
	{
		Store myStore = getStore();
		
		if((myStore.favorits != null) && (myStore.favcounters != null))
		{
			List<Store.FavouriteLocation> favs = myStore.favorits;
			List<Store.Haeufigkeit> fcts 	   = myStore.favcounters;
			
			int anzahlfavorits = favs.size();
			int anzahlcounter = fcts.size();
	
			// Runs only when both lists have the same length, since the pairing is by position.
			if(anzahlfavorits == anzahlcounter)
			{
				//Sortierung
				Log.d(TAG, "Unsortierte Liste");
				int a;
				for(a = 0; a < anzahlfavorits; a++)
				{
					Store.FavouriteLocation loc = favs.get(a);
					Store.Haeufigkeit ha = fcts.get(a);	
					if(loc != null && ha != null)
						Log.d(TAG, loc.city + " " + loc.street + " " + loc.streetNumber + " " + ha.counter);
				}
				
				// Bubble sort repeated until a pass makes no swap; counters [1,3,2] become
				// [3,1,2], then [3,2,1], and a final pass confirms the order.
				boolean unsortiert = true;
			    
			    while(unsortiert)
			    {
			    	unsortiert = false;
			    	for(int i = 0; i<fcts.size()-1; i++)
			    	{
			    		Store.Haeufigkeit fct = fcts.get(i);
			    		Store.Haeufigkeit next_fct = fcts.get(i+1);
			    		int counter1 = fct.counter;
			    		int counter2 = next_fct.counter;
			    		// Strict less-than leaves equal counts in their old order, and both lists
			    		// swap together to keep each favourite beside its counter.
			    		if(counter1 < counter2)
			    		{
			    			Collections.swap(favs, i, i+1);
			    			Collections.swap(fcts, i, i+1);
			    			unsortiert = true;
			    		}
			    	}
			    }
			    
			    // Saves after sorting, so every caller of sortFavorites also persists any counter
			    // change made just before.
			    doStoreAppData();
			    
			    for(a = 0; a < anzahlfavorits; a++)
				{
					Store.FavouriteLocation loc = favs.get(a);
					Store.Haeufigkeit ha = fcts.get(a);	
					if(loc != null && ha != null)
						Log.d(TAG, loc.city + " " + loc.street + " " + loc.streetNumber + " " + ha.counter);
				}
		   }
		}
	}
	
	/**
	 * Counts a visit to an address, adding it as a new favourite with counter 1 the first time,
	 * then re-sorts.
	 */
	public void addFavoriteLocation(Store.FavouriteLocation newLocation)
	{
		Log.d(TAG, "addFavoriteLocation");
		// The clone is what gets stored, so later edits to the caller's object do not change the
		// favourite.
		Store.FavouriteLocation add = newLocation.clone();


		Store myStore = getStore();
		
		if (myStore.favorits==null)
    		myStore.favorits = new ArrayList<Store.FavouriteLocation>(10);
		
		if (myStore.favcounters==null)
    		myStore.favcounters = new ArrayList<Store.Haeufigkeit>(10);
		
		List<Store.Haeufigkeit> fcts = myStore.favcounters;
		int anzahlcounter = fcts.size();
		
		if(newLocation != null)
		{
			if((newLocation.street != null) && (newLocation.streetNumber != null) && (newLocation.city != null))
			{
				if(!newLocation.street.equals("") && !newLocation.streetNumber.equals("") && !newLocation.city.equals(""))
				{
						// Addresses match by plain concatenation; "Hauptstr", "5", "Kiel" gives
						// "Hauptstr5Kiel", and the same text split differently would match too.
						String identifier = newLocation.street + newLocation.streetNumber + newLocation.city;
						
						int gefunden = 0;
						// Every counter with a matching identifier is raised, not only the first.
						for(int j = 0; j<anzahlcounter; j++)
						{
							Store.Haeufigkeit fct  = fcts.get(j);
							if((fct != null) && (fct.identifier.equals(identifier)))
							{
								gefunden = 1;
								fct.counter++;
								Log.d(TAG, "Erhoeht: " + fct.identifier + " auf " + fct.counter);
							}
						}
						
						// A new favourite saves here and shows a toast; a repeat visit is saved by
						// the sortFavorites call below.
						if(gefunden == 0)
						{
							Store.Haeufigkeit newfavcounter = new Store.Haeufigkeit();
							
							newfavcounter.identifier = identifier;
							newfavcounter.counter = 1;
							
							myStore.favorits.add(add);
							myStore.favcounters.add(newfavcounter);
							Log.d(TAG, "Neu: " + newfavcounter.identifier + " auf " + newfavcounter.counter);
							doStoreAppData();
							
							String fmt = getText(R.string.TOAST_Location_StoredAsFavourite).toString();
							String txt = String.format(fmt, add.street+" "+add.streetNumber);
							Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
						}
				}
			}
		}
		
		sortFavorites();
	}

	/**
	 * Ensures each complete favourite has a use counter, creating missing ones with count 1, then
	 * saves and sorts.
	 */
	public void checkFavListCompatibility()
	{
		Log.d(TAG, "Compatibility-Check");
		Store myStore = getStore();
		if(myStore.favorits == null)
			myStore.favorits = new ArrayList<Store.FavouriteLocation>(10);
		if(myStore.favcounters == null)
			myStore.favcounters = new ArrayList<Store.Haeufigkeit>(10);
		List<Store.FavouriteLocation> favs = myStore.favorits;
		List<Store.Haeufigkeit> fcts 	   = myStore.favcounters;
		int anzahlfavorits = favs.size();
		// The counter count is read once before the loop, so counters appended during it are not
		// searched.
		int anzahlcounter = fcts.size();
		
		for(int i = 0; i<anzahlfavorits; i++)
		{
			Store.FavouriteLocation loc  = favs.get(i);
			if(loc != null)
			{
				if(loc.street != null && loc.streetNumber != null && loc.city != null)
				{
					String identifier = loc.street + loc.streetNumber + loc.city;
					
					int gefunden = 0;
					for(int j = 0; j<anzahlcounter; j++)
					{
						Store.Haeufigkeit fct  = fcts.get(j);
						if((fct != null) && (fct.identifier.equals(identifier)))
						{
							gefunden = 1;
						}
					}
					
					if(gefunden == 0)
					{
						Store.Haeufigkeit newfavcounter = new Store.Haeufigkeit();
						
						newfavcounter.identifier = identifier;
						newfavcounter.counter = 1;
						
						myStore.favcounters.add(newfavcounter);
						Log.d(TAG, "Neu: " + newfavcounter.identifier + " auf " + newfavcounter.counter);
					}
				}
			}
		}
	
		doStoreAppData();
		sortFavorites();
	}
	
	/**
	 * Merges a taxi into the history by nickId: a known taxi gets the new phone and nickname and
	 * keeps the later lastTour, an unknown one is appended as a clone; the store is saved in both
	 * cases.
	 */
	public void doAddTaxi(Store.Taxi newTaxi)
	{
		Store.Taxi add = newTaxi.clone();
		
		boolean inList = false;
		
		Store myStore = getStore();
		
    	if (myStore.taxis!=null)
    	{
    		int count = myStore.taxis.size();
    		for (int i=0; i<count; i++)
    		{
    			Store.Taxi old = myStore.taxis.get(i);
        		if (old.nickId.equals(add.nickId))
        		{
        			inList = true; 
        			old.phone = add.phone;
        			old.nickName = add.nickName;
        			// Keeps the existing date when the new tour is not later, so the history shows
        			// each taxi's most recent tour.
        			if (old.lastTour.before(add.lastTour))
            			old.lastTour = add.lastTour;
        			break;
        		}
    		}
    	} 
    	else
    	{
    		myStore.taxis = new ArrayList<Store.Taxi>(10);
    	}
    	if (!inList)
    		myStore.taxis.add(add);
    	doStoreAppData();
	}
	
	/**
	 * Public wrapper for callers outside the class.
	 */
	public void storeAppData()
	{
		doStoreAppData();
	}
	
	/**
	 * Rewrites the whole store as XML into the private file, replacing its previous content; a
	 * missing store writes nothing and I/O failures are only logged.
	 */
	private void doStoreAppData()
	{
		if (this.store!=null)
		{
			try
			{
				FileOutputStream fos = this.openFileOutput(STORE_FILE_NAME, Activity.MODE_PRIVATE);
				this.store.toXML(fos);
				fos.close();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Loads the store once and caches it; any failure, including a missing file on first start,
	 * yields an empty Store.
	 */
	public Store getStore()
	{
		if (this.store==null)
		{
			Store newStore = null;
			try
			{
				FileInputStream fis = this.openFileInput(STORE_FILE_NAME);
				newStore = Store.parseXML(fis);
				fis.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	    	if (newStore==null)
	    	{
	    		newStore = new Store();
	    	}
	    	this.store = newStore;
		}
		return this.store;
	}
	
	/**
	 * Caches the telephony device id; when it is absent or all zeros a generated id is used
	 * instead.
	 */
	public String getDeviceID()
	{
		if (this.deviceID==null)
		{
			TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			this.deviceID = tm.getDeviceId();
			if (DEBUG) Log.i(TAG, "deviceID="+this.deviceID);
			
			// The generated id is kept in preferences so it stays the same across restarts.
			if (this.deviceID == null || this.deviceID.equals("000000000000000"))
			{
				// we should be on a emulator;
				SharedPreferences pref = getSharedPreferences(this.getClass().getSimpleName(), Activity.MODE_PRIVATE);
				this.deviceID = pref.getString("deviceID", null);
				if (DEBUG) Log.i(TAG, "pref.deviceID="+this.deviceID);
				if (this.deviceID==null)
				{
					SharedPreferences.Editor ed = pref.edit();
					// The current time in milliseconds makes the generated id unique per
					// installation.
					this.deviceID = "Emulator"+System.currentTimeMillis();
					ed.putString("deviceID", this.deviceID);
					ed.commit();
				}
			}

			if (DEBUG) Log.i(TAG, "deviceID="+this.deviceID);
		}
		return this.deviceID;
	}
	
	/**
	 * Called by the service when a reply arrives; the work is posted to the main thread because it
	 * touches dialogs and activities.
	 */
	public void processServerResponse(final ServerCall serverCall)
	{
		this.handler.post(
				new Runnable()
				{
					public void run()
					{
						// Hidden and polling calls are never pending, so their replies do not
						// dismiss another call's busy dialog.
						if (serverCall == TaxiApplication.this.pendingServerCall)
						{
							serverCall.busyDialog.dismiss();
							TaxiApplication.this.pendingServerCall = null;
						}
			    		// Calls without a handler are fire-and-forget, yet their replies still go
			    		// through the yellow card check below.
			    		if (serverCall.responseHandler != null)
			    			serverCall.responseHandler.handleServerResponse(serverCall);
						doCheckYellowCard(serverCall.responseData);
					}
				}
			);
	}
	
	/**
	 * Remembers the last yellow card count in preferences and notifies only when it rises; 1 to 2
	 * notifies, 2 to 0 only stores 0.
	 */
	private void doCheckYellowCard(TaxiButtonResponse response)
	{
		if (response != null && response.yellowCardCount!=null)
		{
			int newYellowCardCount = response.yellowCardCount; 
			SharedPreferences pref = getSharedPreferences(this.getClass().getSimpleName(), Activity.MODE_PRIVATE);
			int oldYellowCardCount = pref.getInt("yellowCardCount", 0);
			if (newYellowCardCount!=oldYellowCardCount)
			{
				SharedPreferences.Editor ed = pref.edit();
				ed.putInt("yellowCardCount", newYellowCardCount);
				ed.commit();
				if (newYellowCardCount>oldYellowCardCount)
				{
					// notify the user about the new yellow card
					CharSequence statusTitle = getText(R.string.Notifification_YellowCardReceived_StatusTitle);
					CharSequence notificationTitle = getText(R.string.Notifification_YellowCardReceived_Title);
					CharSequence notificationMessage = getText(R.string.Notifification_YellowCardReceived_Message);
					CharSequence longTitle = getText(R.string.Alert_YellowCardReceived_Title);
					CharSequence longMessage = getText(R.string.Alert_YellowCardReceived_Message);
					CharSequence longButton = getText(R.string.Button_OK);

					String ns = Context.NOTIFICATION_SERVICE;
					NotificationManager notificationManager = (NotificationManager)getSystemService(ns);

					Notification notification = new Notification(R.drawable.icon_push_notification, statusTitle, System.currentTimeMillis());
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.defaults = Notification.DEFAULT_ALL;

					Intent notificationIntent = new Intent(this, MessageActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.putExtra("titel", longTitle)
						.putExtra("message", longMessage)
						.putExtra("button", longButton);
				
					// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent, so
					// the message screen shows the latest texts.
					PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					notification.setLatestEventInfo(this, notificationTitle, notificationMessage, contentIntent);

					notificationManager.notify(NOTIFICATION_ID_YELLOW_CARD, notification);
				}
			}
		}
	}
	
	/**
	 * Separate ids let each kind of notification be replaced or cancelled without touching the
	 * others.
	 */
	static final int NOTIFICATION_ID_YELLOW_CARD = 2;  
	static final int NOTIFICATION_ID_TAXI_PUSH = 1;  
	static final int NOTIFICATION_ID_PUSH_ERROR = 3;  
	static final int NOTIFICATION_ID_PUSH_AVAILABLE = 10;
	
	/**
	 * Shows a push message as a dialog on the visible activity, or as a notification opening
	 * MessageActivity when none is in front.
	 */
	private void doHandlePushMessage(TaxiButtonResponse.PushMessage pushMsg)
	{
		Log.d(TAG, "doHandlePushMessage");
		if (this.myTopActivity!=null)
		{
			new AlertDialog.Builder(this.myTopActivity)
				.setMessage(pushMsg.message)
				.setPositiveButton(R.string.Button_OK, null)
				.show();
			return;
		}

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager notificationManager = (NotificationManager)getSystemService(ns);

		Notification notification = new Notification(R.drawable.icon_push_notification, getText(R.string.Notification_StatusTitle_TAXI_PUSH), System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_ALL;

		Intent notificationIntent = new Intent(this, MessageActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			.putExtra("titel", getText(R.string.Notification_AlertTitle_TAXI_PUSH))
			.putExtra("message", pushMsg.message)
			.putExtra("button", getText(R.string.Button_OK));
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(this, getText(R.string.Notification_StatusTitle_TAXI_PUSH), pushMsg.message , contentIntent);

		notificationManager.notify(NOTIFICATION_ID_TAXI_PUSH, notification);
	}
	
	/**
	 * Posts to the main thread because the service may deliver pushes from another thread and the
	 * handler builds dialogs.
	 */
	public void processPushMessage(final TaxiButtonResponse.PushMessage pushMsg)
	{
		this.handler.post(
				new Runnable()
				{
					public void run()
					{
						doHandlePushMessage(pushMsg);
					}
				}
			);
	}
	
	/**
	 * Tracks the push connection state: success cancels the error notice and resets the back-off,
	 * failure grows it when push registration exists.
	 */
	private void doHandlePushConnectionEvent(boolean isConnected)
	{
		Log.d(TAG, "doHandlePushConnectionEvent isConnected="+isConnected);
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager notificationManager = (NotificationManager)getSystemService(ns);
		if (isConnected)
		{
			notificationManager.cancel(NOTIFICATION_ID_PUSH_ERROR);
			this.retryPushConnectionDelay = 0;
			// every 10 minutes keep alive
			if (this.tService != null)
				this.tService.startKeepAliveTimer(TaxiService.PUSH_KEEP_ALIVE_INTERVALL);
		}
		else
		{
			if (getPushRegistrationData() != null)
			{
				// increase delay until next retry till delay is 30 minutes
				this.retryPushConnectionDelay += 1/*min*/*60*1000; 
				if (this.retryPushConnectionDelay > 30 /*min*/*60*1000)
					this.retryPushConnectionDelay = 30 /*min*/*60*1000;
				Log.d(TAG, "try reconnect in after="+this.retryPushConnectionDelay);
				if (this.tService != null)
					this.tService.startKeepAliveTimer(this.retryPushConnectionDelay);

				notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
				
				Notification notification = new Notification(R.drawable.ic_push_error, getText(R.string.Notification_StatusTitle_PUSH_ERROR), System.currentTimeMillis());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				Intent notificationIntent = new Intent(this, TaxiService.class);
				PendingIntent contentIntent = PendingIntent.getService(this, 0, notificationIntent, 0);
				notification.setLatestEventInfo(this, getText(R.string.Notification_Title_PUSH_ERROR), getText(R.string.Notification_Message_PUSH_ERROR), contentIntent);
			}
		}
	}
	
	/**
	 * The shown notification is marked ongoing, so the user cannot swipe it away, and tapping it
	 * opens MainActivity.
	 */
	public void showPermanentPushNotification(boolean show)
	{
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager notificationManager = (NotificationManager)getSystemService(ns);
		if (show)
		{
			Notification notification = new Notification(R.drawable.icon_push_notification, getText(R.string.Notification_StatusTitle_PUSH_AVAILABLE), 0L);
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			Intent notificationIntent = new Intent(this, MainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notification.setLatestEventInfo(this, getText(R.string.Notification_Title_PUSH_AVAILABLE), getText(R.string.Notification_Message_PUSH_AVAILABLE), contentIntent);
			notificationManager.notify(NOTIFICATION_ID_PUSH_AVAILABLE, notification);
		}
		else
		{
			notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
		}
	}
	
	/**
	 * Posts to the main thread so the connection state changes in order with other UI work.
	 */
	public void processPushConnectionEvent(final boolean isConnected)
	{
		this.handler.post(
				new Runnable()
				{
					public void run()
					{
						doHandlePushConnectionEvent(isConnected);
					}
				}
			);
	}
	
	/**
	 * Called when the service starts; stores the reference used by all send methods.
	 */
	public void processServiceCreated(TaxiService service)
	{
		Log.i(TAG, "onServiceConnected");
		this.tService = service;
		// Re-sends the visible call that was recorded while no service existed; hidden calls are
		// not kept and are not re-sent.
		if (this.pendingServerCall != null)
		{
			this.tService.sendRequest(this.pendingServerCall);
		}
	}
	
	/**
	 * Returns the stored push registration, or null before registration has succeeded.
	 */
	public TaxiButtonResponse.AndroidPushRegistrationData getPushRegistrationData()
	{
		TaxiButtonResponse.AndroidPushRegistrationData result = null;
		Store myStore = getStore();
		if (myStore.userData!=null && myStore.userData.androidPushRegistrationData!=null)
		{
			Log.d(TAG, "deviceid:" + myStore.userData.androidPushRegistrationData.deviceid);
			Log.d(TAG, "server:" + myStore.userData.androidPushRegistrationData.xmppserver);
			Log.d(TAG, "service:" + myStore.userData.androidPushRegistrationData.xmppservice);
			Log.d(TAG, "id:" + myStore.userData.androidPushRegistrationData.xmppid);
			Log.d(TAG, "port:" + myStore.userData.androidPushRegistrationData.xmpport);
			result = myStore.userData.androidPushRegistrationData;
		}
		return result;
	}

	
	/**
	 * Called when the service is destroyed; a registered user is treated as disconnected, and with
	 * tService already null only the back-off grows, without a timer.
	 */
	public void processServiceDestroyed()
	{
		this.tService = null;
		if (getPushRegistrationData()!=null)
		{
			doHandlePushConnectionEvent(false);			
		}
	}
	
	/**
	 * Dialog button listener that leaves the app for the home screen.
	 */
	class MyStartHomeScreenClickListener implements DialogInterface.OnClickListener
	{
		public void onClick(DialogInterface arg0, int arg1)
		{
			doStartHomeScreen();
		}
	}
	
	/**
	 * Callback run on the main thread once a ServerCall has finished.
	 */
	interface ServerResponseHandler
	{
		void handleServerResponse(ServerCall serverCall);
	}

	/**
	 * Formats a message resource with a date; when the ISO time does not parse, the raw string is
	 * inserted unchanged.
	 */
	private String doGetTextWithDate(int resIdMessage, int resTimeFormat, String isoTimeString)
	{
		String dateString = isoTimeString;
		try
		{
			Date date = DateConversion.convertFromIsoTimeString(isoTimeString);
			SimpleDateFormat df = new SimpleDateFormat(getText(resTimeFormat).toString());
			dateString = df.format(date);
		}
		catch (ParseException e)
		{}
		String message = String.format(getText(resIdMessage).toString(), dateString);
		return message;
	}
	
	/**
	 * Non-cancellable error dialog whose OK button sends the user to the home screen and finishes
	 * the top activity.
	 */
	private void doShowErrorDialogAndExit(Activity pendingActivity, String title, String message)
	{
        new AlertDialog.Builder(pendingActivity)
        	.setTitle(title)
        	.setMessage(message)
        	.setCancelable(false)
        	.setPositiveButton(R.string.Button_OK , new MyStartHomeScreenClickListener())
        	.show();
	}
	
	/**
	 * Cancellable error dialog whose OK only closes it, leaving the user on the current screen.
	 */
	private void doShowErrorDialog(Activity pendingActivity, String title, String message)
	{
        new AlertDialog.Builder(pendingActivity)
        	.setTitle(title)
        	.setMessage(message)
        	.setCancelable(true)
        	.setPositiveButton(R.string.Button_OK , null)
        	.show();
	}
	
	/**
	 * Shows the account lock with its end date when an activity is visible; in the background the
	 * lock is only logged.
	 */
	private void doShowError_RedCard(String isoTimeString)
	{
		if (this.myTopActivity==null)
		{
			Log.d(TAG, "ignore RedCard in back ground");
		}
		else
		{
	    	String message = doGetTextWithDate(R.string.Alert_UserLockedTill_Message, R.string.Alert_UserLockedTill_TimeFormat, isoTimeString);
	        new AlertDialog.Builder(this.myTopActivity)
	        	.setTitle(R.string.Alert_UserLockedTill_Title)
	        	.setMessage(message)
	        	.setCancelable(false)
	        	.setPositiveButton(R.string.Button_OK , new MyStartHomeScreenClickListener())
	        	.show();
		}
	}
	
	/**
	 * Opens the launcher in a new task and finishes the recorded foreground activity, if any.
	 */
	private void doStartHomeScreen()
	{
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		if (this.myTopActivity!=null)
		{
			this.myTopActivity.finish();
		}
	}

	/**
	 * Returns true when the call must stop: on any transport error (exit dialog) or when the
	 * response carries the USER_LOCKED code (red card dialog).
	 */
	private boolean doTestTransportErrorAndShowErrorDialog(ServerCall serverCall)
	{
		boolean result;
    	if (serverCall.transportError != ServerCall.TransportError.NO_ERROR)
    	{
    		result = true;
    		doShowErrorDialogAndExit(serverCall.pendingActivity
    				, getText(R.string.Alert_InternalError_Title).toString()
    				, getText(R.string.Alert_InternalError_Message).toString()+"\n"+serverCall.transportError.toString());
    	}
    	else
    	{
    		result = false;
        	// Unknown error ids are left to doTestResponseErrorAndShowErrorDialog; only
        	// USER_LOCKED is handled here.
        	if (serverCall.responseData!=null && serverCall.responseData.error!=null
        			&& TaxiButtonResponse.ErrorCodes.fromInt(serverCall.responseData.error.errorid) != null)
        	{
        		switch (TaxiButtonResponse.ErrorCodes.fromInt(serverCall.responseData.error.errorid))
        		{
        			case USER_LOCKED:
        				result = true;
        				doShowError_RedCard(serverCall.responseData.error.value);
        				break;

        			default:
        				break;
        		}
        	}
   	
    	}
		return result;
	}
	
	/**
	 * Maps a server field name to its localized label and formats it into the message;
	 * "deststreet" shares the street label, and unknown names are inserted as sent.
	 */
	private String doFormatWithLocalizedFieldName(int msgResId, String xmlFieldName)
	{
		int localizedFiledResId = 0;
    	if ("lastname".equals(xmlFieldName))
    		localizedFiledResId = R.string.Login_LastName;
    	else if ("forename".equals(xmlFieldName))
    		localizedFiledResId = R.string.Login_FirstName;
    	else if ("phone".equals(xmlFieldName))
    		localizedFiledResId = R.string.Login_Phone;
    	else if ("time".equals(xmlFieldName))
    		localizedFiledResId = R.string.TaxiCall_Time;
    	else if ("street".equals(xmlFieldName))
    		localizedFiledResId = R.string.AddressEdit_Street;
    	else if ("streetnumber".equals(xmlFieldName))
    		localizedFiledResId = R.string.AddressEdit_Streetnumber;
    	else if ("city".equals(xmlFieldName))
    		localizedFiledResId = R.string.AddressEdit_City;
    	else if ("deststreet".equals(xmlFieldName))
    		localizedFiledResId = R.string.AddressEdit_Street;
    	else if ("deststreetnumber".equals(xmlFieldName))
    		localizedFiledResId = R.string.AddressEdit_Streetnumber;
    	else if ("destcity".equals(xmlFieldName))
    		localizedFiledResId = R.string.AddressEdit_City;

    	String localizedFieldName = xmlFieldName;
    	if (localizedFiledResId != 0)
    	{
    		localizedFieldName = getText(localizedFiledResId).toString();
    	}
		String msg = String.format(getText(msgResId).toString(), localizedFieldName);
		return msg;
	}

	/**
	 * Returns true and shows a dialog for any server error; some error codes force the exit dialog
	 * regardless of exitOnError.
	 */
	private boolean doTestResponseErrorAndShowErrorDialog(ServerCall serverCall, boolean exitOnError)
	{
		boolean result;
		TaxiButtonResponse response = serverCall.responseData;
		// A missing response is reported like a parse error through the transport dialog, which
		// also exits.
		if (response==null)
		{
    		serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE; 
			doTestTransportErrorAndShowErrorDialog(serverCall);
			result = true;
		}
		else if (response.error==null)
		{
			result = false;
		}
		else
		{
			TaxiButtonResponse.ErrorCodes errorCode;
			// An id with no matching ErrorCodes value shows the raw id and value in an exit
			// dialog.
			if ((errorCode = TaxiButtonResponse.ErrorCodes.fromInt(response.error.errorid)) == null)
			{
				result = true;
				doShowErrorDialogAndExit(serverCall.pendingActivity
						, this.getText(R.string.Alert_InternalError_Title).toString()
						, this.getText(R.string.Alert_InternalError_Message).toString()+"\nid="+response.error.errorid+"\n"+response.error.value);
			}
			else
			{
				String message = null;
				String title = null;
				int titleResId = 0;
				int msgResId = 0; 
				switch (errorCode)
				{
					case GENERAL:
						titleResId = R.string.Alert_GeneralError_Title;
						msgResId = R.string.Alert_GeneralError_Message;
						break;
					case MISSING_REQUEST_PARAM:
						titleResId = R.string.Alert_MissingParameter_Title;
						msgResId = R.string.Alert_MissingParameter_Message;
						message = doFormatWithLocalizedFieldName(msgResId, serverCall.responseData.error.value);
						break;
					case INVALID_REQUEST_PARAM:
						titleResId = R.string.Alert_InvalidParameter_Title;
						msgResId = R.string.Alert_InvalidParameter_Message;
						message = doFormatWithLocalizedFieldName(msgResId, serverCall.responseData.error.value);
						break;
					case USER_LOCKED:
						result = true;
						doShowError_RedCard(serverCall.responseData.error.value);
						return result;
					case NO_MORE_REGISTRATIONS_ALLOWED:
						// Registration limit, unanswered-request limit and failed login cannot be
						// fixed on the current screen, so they force the exit dialog.
						exitOnError = true;
						titleResId = R.string.Alert_NoMoreRegistrationsAllowed_Title;
						msgResId = R.string.Alert_NoMoreRegistrationsAllowed_Message;
						break;
					case TO_MANY_UNANSWERED_REQUESTS:
						exitOnError = true;
						titleResId = R.string.Alert_ToManyUnansweredRequests_Title;
						message = doGetTextWithDate(R.string.Alert_ToManyUnansweredRequests_Message, R.string.Alert_ToManyUnansweredRequests_TimeFormat, serverCall.responseData.error.value);
						break;
					case LOGIN_FAILED:
						exitOnError = true;
						titleResId = R.string.Alert_UserLoginFailed_Title;
						msgResId = R.string.Alert_UserLoginFailed_Message;
						break;
					default:
						break;
				}
				result = true;
				// Codes without their own text fall back to the internal error message with the
				// code, id and value appended.
				if (message == null)
				{
					if (msgResId != 0)
					{
						message = getText(msgResId).toString();
					}
					else
					{
						message = getText(R.string.Alert_InternalError_Message).toString()+"\nid="+errorCode+"\n"+response.error.errorid+"\n"+response.error.value;
					}
				}
				if (title == null)
				{
					if (titleResId==0)
						titleResId = R.string.Alert_InternalError_Title;
					title = getText(titleResId).toString();
				}
				// Only here does exitOnError choose between the home-screen dialog and the plain
				// dismissable one.
				if (exitOnError)
					doShowErrorDialogAndExit(serverCall.pendingActivity, title, message);
				else
					doShowErrorDialog(serverCall.pendingActivity, title, message);
			}
		}
		return result;
	}
	
	/**
	 * Returns an address for the first last-known fix among all providers, or null when no
	 * provider has a usable fix.
	 */
	public Store.FavouriteLocation getCurrentLocation()
	{
		Store.FavouriteLocation currentLoc = null;
		LocationManager lman = (LocationManager)getSystemService(LOCATION_SERVICE);
		
		List<String> l = lman.getAllProviders();
		for(String s: l)
		{
			Location loc = lman.getLastKnownLocation(s);
			if(loc != null)
			{
				// A fix at exactly 0,0 is taken as invalid and the next provider is tried.
				if((loc.getLongitude() != 0.0) || (loc.getLatitude() != 0.0))
				{
					Geocoder coder = new Geocoder(getApplicationContext());
					try
					{
						// Asks the platform Geocoder for at most one address; an I/O failure
						// leaves currentLoc null for the fallback below.
						List<Address> results = coder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
					    if (results!=null)
						{
					    	if (results.size() > 0)
								{
									Address a = results.get(0);
									currentLoc = Store.makeFavouriteLocation(a);
								}
						}
				    }
				    catch (IOException e) {
				         // we ignore this
				         e.printStackTrace();
				    }
					// Without an address the result carries only the raw coordinates and accuracy,
					// truncated to whole meters.
					if (currentLoc==null)
					{
						currentLoc = new Store.FavouriteLocation();
						currentLoc.accuracy = (int) loc.getAccuracy();
						currentLoc.latitude = loc.getLatitude();
                        currentLoc.longitude = loc.getLongitude();
					}
					// Stops after the first usable fix, so provider order from getAllProviders
					// decides which one wins.
					break;
				}
			}
		}
		return currentLoc;
	}
}
