/*
 * Coordinates the taxi app for the whole process. It loads the persistent Store lazily from a
 * private XML file and writes it back after each change. It builds ServerCall objects for
 * registration, profile updates, taxi evaluation, taxi polling, favourites and misuse reports, and
 * passes them to TaxiService. The service reports back through processServerResponse,
 * processPushMessage and processPushConnectionEvent, and each of these posts onto the main-thread
 * handler before it touches dialogs or notifications. Activities report resume and pause, and the
 * recorded top activity decides whether a message becomes a dialog or a notification. At most one
 * call with a busy dialog may be pending; geocoding JSON returns as package-local broadcasts.
 */
package com.elledor.tb45;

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

import com.elledor.tb45.activities.MainActivity;
import com.elledor.tb45.activities.MessageActivity;
import com.elledor.tb45.activities.OverviewActivity;
import com.elledor.tb45.activities.RegistrationActivity;
import com.elledor.tb45.activities.SplashActivity;
import com.elledor.tb45.activities.TaxiWaehlenActivity;
import com.elledor.tb45.service.TaxiButtonRequest;
import com.elledor.tb45.service.TaxiButtonResponse;
import com.elledor.tb45.service.TaxiService;
import com.elledor.tb45.utils.DateConversion;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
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

public final class TaxiApplication extends Application {
	/**
	 * Action names of the broadcasts sent by parseHTTPResponse. Receivers find the raw JSON text
	 * in the extra "jsonstring"; GEO carries forward geocoding results and REVGEO carries reverse
	 * geocoding results.
	 */
	public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";
	/**
	 * Values stored in ServerCall.requesttype. ERequestTypeOther is the field's default, so calls
	 * that never set a type (favourite, misuse, profile update) keep -1.
	 */
	public static final int ERequestTypeTaxiCall = 1;
	public static final int ERequestTypePollingTaxi = 2;
	public static final int ERequestTypeRegistration = 3;
	public static final int ERequestTypeOther = -1;
	public static final int ResponseType_Radar = 1;
	final String YAHOOAPPID = new String("YOUR_YAHOO_APP_ID");
	/**
	 * All intervals are in milliseconds. Interval_CheckContract (4000 ms) is the delay
	 * makeSplashInvisible waits before skipSplashActivity runs.
	 */
	public static final int Interval_PositionRequest = 5*1000;
	public static final int Interval_CheckContract = 4*1000;
	public static final int Interval_RadarRequest = 5*1000;
	public static final String TREE_NAME = "dynoptions";
	/**
	 * Name of the private file that getStore reads once and doStoreAppData overwrites on every
	 * save.
	 */
	private static final String STORE_FILE_NAME = "TaxiButtonData.xml";
	public static final int TimeoutInterval = 15*1000;
	/**
	 * Codes passed to TaxiService.sendHttpRequest and handed back to parseHTTPResponse, which
	 * treats 0 and 1 alike as reverse geocoding and 2 and 3 alike as forward geocoding.
	 */
	public static final int RequestType_YahooReverseGeocoding = 0;
	public static final int RequestType_OSMReverseGeocoding = 1;
	public static final int RequestType_YahooGeocoding = 2;
	public static final int RequestType_OSMGeocoding = 3;
	/**
	 * Static mutable values shared by all screens of the process; onCreate resets radarreichweite
	 * to 7 and zipcode to 22111 each time the process starts.
	 */
	public static int advanced_time = 7;
	public static int flagPolling = 0;
	/**
	 * Set to true by resetRadarInfo and onCreate, and to false by stopRadarInfo, which onTerminate
	 * also calls.
	 */
	private boolean m_AllowRadar;
	private boolean m_RadarRunning;
	public static int radarreichweite;
	public static int zipcode;
	/**
	 * Read by skipSplashActivity when the splash timer fires; the next screen is only opened while
	 * this is true.
	 */
	public static boolean splashactive = false;
	
	/**
	 * The PREFS_NAME string represents the file name that holds the shared
	 * preferences.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";
	
	private static final String TAG = "Taxi-eng";
	public static final boolean DEBUG = true;
	
	/**
	 * Notification ids; posting again with the same id replaces the earlier notification, and the
	 * push error and push available ids are cancelled by id in doHandlePushConnectionEvent.
	 */
	static final int NOTIFICATION_ID_TAXI_PUSH = 1;
	static final int NOTIFICATION_ID_YELLOW_CARD = 2;
	static final int NOTIFICATION_ID_PUSH_ERROR = 3;
	static final int NOTIFICATION_ID_PUSH_AVAILABLE = 10;

	/**
	 * Static location shared across screens. onCreate seeds it with latitude 53 and longitude 10,
	 * and the forward geocoding methods build their queries from its street, streetNumber and
	 * city.
	 */
	public static Store.FavouriteLocation currentLocation = new Store.FavouriteLocation();
	/**
	 * Filled lazily by getStore. onCreate calls getStore first, which is why the request builders
	 * can read this.store directly later in the process.
	 */
	private Store store;
	/**
	 * Set by processServiceCreated and cleared by processServiceDestroyed; while null, requests
	 * cannot be handed to the service.
	 */
	private TaxiService tService;
	/**
	 * The single call that shows a busy dialog. Set in doRequestServerCall, cleared in
	 * processServerResponse, and resent by processServiceCreated if the service was not running
	 * when it was made.
	 */
	ServerCall pendingServerCall;
	/**
	 * Created together with the Application object on the main thread, so runnables posted here
	 * run on the main thread where dialogs and notifications may be built.
	 */
	public final Handler handler = new Handler();
	/**
	 * Activity currently in the foreground, or null while the app is in the background; dialogs
	 * for server errors and push messages attach to it.
	 */
	Activity myTopActivity;
	private String deviceID;
	public DataManager datamanager = new DataManager();
	/**
	 * Held between setWakeLock(true) and setWakeLock(false); null means no lock is held.
	 */
	private PowerManager.WakeLock pushWakeLock;
	/**
	 * Reconnect delay in milliseconds for the push connection; grows by one minute per failure and
	 * is reset to 0 on success.
	 */
	private int retryPushConnectionDelay;
	private long timeLastVersionCheck;
    
    /**
     * Activities call this when they resume, so that later dialogs and push messages go to the
     * visible screen.
     */
    public static void handleTopActivityResumed(Activity activity) {
    	TaxiApplication self = TaxiApplication.getInstance(activity);
    	self.myTopActivity = activity;
		
		if (DEBUG) {Log.d(TAG, "handleTopActivityResumed");}
		if (DEBUG) {Log.d(TAG, "FlagPolling: "+flagPolling);}
    }

    /**
     * Clears the record only when the pausing activity is the one recorded, so a pause that
     * arrives after another activity has already registered itself does not wipe that newer
     * record.
     */
    public static void handleTopActivityPaused(Activity activity) {
       TaxiApplication self = TaxiApplication.getInstance(activity);

       if (DEBUG) {Log.d(TAG, "handleTopActivityPaused");}
       if (self.myTopActivity == activity) {
    	   self.myTopActivity = null;
    	   if (DEBUG) {Log.d(TAG, "myTopActivity = null");}
       }
    }
    
	/**
	 * Runs from the timer in makeSplashInvisible. Without a DataManager token it opens
	 * OverviewActivity; with a token it opens the polling screen. It relies on myTopActivity being
	 * set, which holds while the splash screen is resumed.
	 */
	public void skipSplashActivity() { 	
		if (DEBUG) {Log.d(TAG, "skipSplashActivity - Timer fires");}
    	if (splashactive) {
    		if (DEBUG) {Log.d(TAG, "start Overview on top of SplashActivity");}
    		if(DataManager.token == null)
    		{
    			myTopActivity.startActivity(new Intent( myTopActivity, OverviewActivity.class));
    		}
    		else
    		{
    			startPollingActivity(myTopActivity);
    		}
    	}
	}
	
	/**
	 * Posts skipSplashActivity onto the main handler after Interval_CheckContract, 4000 ms.
	 */
	public void makeSplashInvisible() {
		if (DEBUG) {Log.d(TAG, "makeSplashInvisible - StartTimer");}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
		    skipSplashActivity();
			}
		}, Interval_CheckContract);	
	}
    
    @Override
	public void onCreate() {
	    super.onCreate();
	    Log.i(TAG, "onCreate()");
	    
	    currentLocation.latitude = 53d;
	    currentLocation.longitude = 10d;
	    radarreichweite = 7;
	    zipcode = 22111;
	    this.m_AllowRadar = true;
	    this.m_RadarRunning = false;
	    
	    this.getStore();
	    this.doStartService();
	    String devid=this.getDeviceID();
	    if (DEBUG) {Log.d(TAG, ""+devid);}
	}
	
	/**
	 * Returns the preferences file named PREFS_NAME. The yellow card count and the generated
	 * device id live in a different file, named after this class's simple name.
	 */
	public SharedPreferences getSharedPreferences() {
		// Restore preferences
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return settings;
	}
    
    @Override
	public void onTerminate() {
	    super.onTerminate();
	    if (DEBUG) {Log.d(TAG, "Terminating App");}
	    // Disables radar requests as the application is torn down.
	    stopRadarInfo();
	}
    
    /**
     * Starting an already running service does not create a second instance, so this is called
     * freely whenever a request finds no service or data changes.
     */
    private void doStartService() {
		Log.i(TAG, "doStartService");
		startService(new Intent(this, TaxiService.class));
	}
    
    /**
     * Only reacts when radar is disallowed, and then marks it as not running.
     */
    public void getRadarInfo() {
    	if (this.m_AllowRadar==false) {
    		if (DEBUG) {Log.d(TAG, "getRadarInfo blocked");}
			 this.m_RadarRunning = false;
    	}
    }
    public void resetRadarInfo() {
    	if (DEBUG) {Log.d(TAG, "resetRadarInfo");}
    	this.m_AllowRadar = true;
    }
    
    public void stopRadarInfo() {
    	if (DEBUG) {Log.d(TAG, "stopRadarInfo");}
    	this.m_AllowRadar = false;
    }
    
    /**
     * Static entry point so any activity can reach the single application instance and return to
     * the splash screen.
     */
    static public void startSplashActivity(Activity activity) {
		TaxiApplication self = TaxiApplication.getInstance(activity);
		self.doStartSplashActivity();
	}
	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application context
	 * rather than an activity; CLEAR_TOP removes screens stacked above an existing splash
	 * instance.
	 */
	private void doStartSplashActivity() {
		startActivity(new Intent(this, SplashActivity.class)
		.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
		);
	}
	
	/**
	 * Callback stored in ServerCall.responseHandler; processServerResponse invokes it on the main
	 * thread once the service has filled in the response.
	 */
	interface ServerResponseHandler {
		void handleServerResponse(ServerCall serverCall);
	}
	
	/**
	 * Precondition: no other visible call may be pending, otherwise an Error is thrown. The busy
	 * dialog uses busyDialogMessage when set and otherwise the resource id; it is not cancelable,
	 * so the user cannot start a second call while waiting. The call is remembered even when the
	 * service is absent, and processServiceCreated then sends it.
	 */
	private void doRequestServerCall(ServerCall newServerCall) {
		if (this.pendingServerCall!=null)
			throw new Error("this.pendingServerCall!=null");
		// show busy dialog
		if (newServerCall != null) {
			AlertDialog.Builder adb = new AlertDialog.Builder(newServerCall.pendingActivity);
			adb.setCancelable(false);
			if (newServerCall.busyDialogMessage != null)
			 adb.setMessage(newServerCall.busyDialogMessage);
			else
			 adb.setMessage(newServerCall.busyDialogMessageResId);
			
			newServerCall.busyDialog=adb.show();
		}
		if (this.tService==null) {
			Log.i(TAG, "doRequestServerCall this.tService==null");
			this.doStartService();
		} else
			this.tService.sendRequest(newServerCall);
		
		this.pendingServerCall = newServerCall;
	}
	
	/**
	 * The coordinates are appended with Java's default double formatting, for example 53.0,10.0.
	 * The JSON result reaches parseHTTPResponse with type 0 and is broadcast as a reverse
	 * geocoding result.
	 */
	public void doRequestYahooReverseGeocoding(double lat, double lng) {
		String request = new String("https://where.yahooapis.com/geocode?location="+lat+","+lng+"&flags=J&gflags=R&appid="+YAHOOAPPID);
		doHttpRequest(request, RequestType_YahooReverseGeocoding);
		
	}
	
	/**
	 * Same flow as the Yahoo variant, but the result comes back with type 1; parseHTTPResponse
	 * broadcasts both reverse types the same way.
	 */
	public void doRequestOSMReverseGeocoding(double lat, double lng) {
		String request = new String("https://nominatim.openstreetmap.org/reverse?format=json&lat="+lat+"&lon="+lng+"&zoom=18&addressdetails=1");
		doHttpRequest(request, RequestType_OSMReverseGeocoding);
		
	}
	
	/**
	 * Requires currentLocation.street to be non-null, because replaceAll is called on it directly.
	 * Spaces are turned into '+' in the street and then once more across the whole URL, which also
	 * covers spaces in city and house number.
	 */
	public void doRequestYahooGeocoding() {
		if (DEBUG) {Log.d(TAG, "doRequestYahooGeocoding");}
		String street = currentLocation.street.replaceAll(" ", "+");
		if (DEBUG) {Log.d(TAG, "Street: "+street);}
		if (DEBUG) {Log.d(TAG, "Streetnumber: "+currentLocation.streetNumber);}
		if (DEBUG) {Log.d(TAG, "City: "+currentLocation.city);}
		String request = new String("https://where.yahooapis.com/geocode?house="+currentLocation.streetNumber+
				"&street="+street+
				"&city="+currentLocation.city+
				"&country=DE&flags=J&appid="+YAHOOAPPID).replaceAll(" ", "+");
		if (DEBUG) {Log.d(TAG, "Request: "+request);}
		doHttpRequest(request, RequestType_YahooGeocoding);
		
	}
	
	/**
	 * Joins street, number and city with '+' and then replaces remaining spaces, so street "Am
	 * Markt", number "5", city "Kiel" becomes "Am+Markt+5+Kiel". A null field turns into the text
	 * "null" through string concatenation.
	 */
	public void doRequestOSMGeocoding() {
		if (DEBUG) {Log.d(TAG, "doRequestOSMGeocoding");}
		if (DEBUG) {Log.d(TAG, "Streetnumber"+currentLocation.streetNumber);}
		String address_string = (currentLocation.street+"+"+currentLocation.streetNumber+"+"+currentLocation.city).replace(" ", "+");
		if (DEBUG) {Log.d(TAG, "Adress: "+address_string);}
		String request = new String("https://nominatim.openstreetmap.org/search?q="+address_string+"&format=json");
		if (DEBUG) {Log.d(TAG, "Request: "+request);}
		
		doHttpRequest(request, RequestType_OSMGeocoding);
		
	}
	
	/**
	 * Sends without a busy dialog and without touching pendingServerCall. Unlike
	 * doRequestServerCall, nothing is remembered when the service is absent, so the request is
	 * only sent if the service is already running.
	 */
	private void doRequestHiddenServerCall(ServerCall newServerCall) {
		if (this.tService==null) {
			Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
			this.doStartService();
		} else
			this.tService.sendRequest(newServerCall);
	}
	
	/**
	 * Same rule as doRequestHiddenServerCall: with no service running, the service is started and
	 * this request is not sent.
	 */
	private void doHttpRequest(String request, int Type) {
		if (this.tService==null) {
			Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
			this.doStartService();
		} else
			this.tService.sendHttpRequest(request, Type);
	}
	
	/**
	 * The service calls this with the raw response text and the type it was given. The broadcast
	 * is limited to this package through setPackage; a type outside 0 to 3 sends nothing.
	 */
	public void parseHTTPResponse(String string, int requestType) {
		switch (requestType) {
			case RequestType_YahooReverseGeocoding:
			case RequestType_OSMReverseGeocoding: {
				if (DEBUG) {Log.d(TAG, "Yahoo oder OSM Reverse Geocoding");}
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCASTREVGEO);
				broadcastIntent.setPackage(getPackageName());
				broadcastIntent.putExtra("jsonstring", string);
				sendBroadcast(broadcastIntent);
				break;
			}
			case RequestType_YahooGeocoding:
			case RequestType_OSMGeocoding: {
				if (DEBUG) {Log.d(TAG, "Yahoo oder OSM Geocoding");}
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCASTGEO);
				broadcastIntent.setPackage(getPackageName());
				broadcastIntent.putExtra("jsonstring", string);
				sendBroadcast(broadcastIntent);
			}
		}
		
	}
	
	/*
	 * Registration Section
	 */
	
	private boolean doCheckIsRegistered() {
		// Registered means the stored user data has both a non-empty userId and a non-empty
		// password, as filled in by doHandleResponse_Registration.
		boolean isRegistered;
		Store myStore = this.getStore();
		if (myStore==null
				|| myStore.userData==null
				|| myStore.userData.userId==null
				|| myStore.userData.password==null
				|| myStore.userData.userId.length()==0
				|| myStore.userData.password.length()==0)
		 isRegistered = false;
		else
		 isRegistered = true;
		return isRegistered;
	}
	
	/**
	 * Finishes the calling activity before opening registration in a new task, so the user cannot
	 * go back to a screen that needs credentials.
	 */
	private void doStartRegistrationActivityIfNeeded(Activity pendingActivity) {
		if (!doCheckIsRegistered()) {
			pendingActivity.finish();
			startActivity(new Intent(this, RegistrationActivity.class)	
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
							);
		}
	}
	
	/**
	 * Unregistered users are sent to registration; registered users only get the service started,
	 * which is harmless if it already runs.
	 */
	public void handleMainActivityStart(Activity pendingActivity, boolean doPerformVesionCheck) {
		if (!doCheckIsRegistered())
			this.doStartRegistrationActivityIfNeeded(pendingActivity);
		else {
			this.doStartService();
		}
	}
	
	/**
	 * Cancelable dialog whose OK button only dismisses it, leaving the user on the current screen.
	 */
	private void doShowErrorDialog(Activity pendingActivity, String title, String message) {
		new AlertDialog.Builder(pendingActivity)
		 .setTitle(title)
		 .setMessage(message)
		 .setCancelable(true)
		 .setPositiveButton(R.string.Button_OK, null)
		 .show();
	}
	
	/**
	 * Not cancelable; OK runs doStartHomeScreen, which leaves to the launcher and finishes the top
	 * activity.
	 */
	private void doShowErrorDialogAndExit(Activity pendingActivity, String title, String message) {
		new AlertDialog.Builder(pendingActivity)
		 .setTitle(title)
		 .setMessage(message)
		 .setCancelable(false)
		 .setPositiveButton(R.string.Button_OK, new MyStartHomeScreenClickListener())
		 .show();
	}
	
	/**
	 * Shared listener for every dialog that must end the app's current screen.
	 */
	class MyStartHomeScreenClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			doStartHomeScreen();
		}
	}
	
	/**
	 * Launches the home screen and then finishes the recorded top activity, if any, so the app
	 * does not reappear on that screen.
	 */
	private void doStartHomeScreen() {
	    Intent i = new Intent(Intent.ACTION_MAIN);
	    i.addCategory(Intent.CATEGORY_HOME);
	    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
	     .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(i); 
	    if (myTopActivity != null) 
	    	 myTopActivity.finish();

	}
	
	/**
	 * Formats the ISO time with the pattern stored in resource resIdTimeFormat and places it into
	 * the %s of resource resIdMessage. If the ISO text cannot be parsed, the raw string is used
	 * instead, so the message is still shown.
	 */
	private String doGetTextWithDate(int resIdMessage, int resIdTimeFormat, String isoTimeString) {
		
		String dateString = isoTimeString;
		try {
			Date date = DateConversion.convertFromIsoTimeString(isoTimeString);
			SimpleDateFormat df = new SimpleDateFormat(getText(resIdTimeFormat).toString()); 
			dateString = df.format(date);
		} catch (ParseException e1) {
		}		        		        
		String message = String.format(getText(resIdMessage).toString(), dateString);
		
		return message;
	}
	
	/**
	 * Only shown while a screen is in the foreground; in the background the lock notice is
	 * dropped.
	 */
	private void doShowError_RedCard(String isoTimeString) {
		
		if (this.myTopActivity==null) {
			Log.d(TAG, "ignore RedCard in back ground");
			return;
		}
		
		// red card
		String message = this.doGetTextWithDate(R.string.Alert_UserLockedTill_Message, R.string.Alert_UserLockedTill_TimeFormat, isoTimeString);		        
		new AlertDialog.Builder(this.myTopActivity)
		 .setTitle(R.string.Alert_UserLockedTill_Title)
		 .setMessage(message)
		 .setCancelable(false)
		 .setPositiveButton(R.string.Button_OK, new MyStartHomeScreenClickListener())
		 .show();
	}
	
	/**
	 * Returns true when it has shown a dialog. A transport error always ends in an exit dialog
	 * with the enum name appended, for example ERROR_CONNECT. Expects the service to have set
	 * transportError. Of the server error ids it only handles USER_LOCKED here; all others are
	 * left to doTestResponseErrorAndShowErrorDialog.
	 */
	private boolean doTestTransportErrorAndShowErrorDialog(ServerCall serverCall) {
		boolean handled;
		if (serverCall.transportError != ServerCall.TransportError.NO_ERROR) {
			doShowErrorDialogAndExit(serverCall.pendingActivity
									,this.getText(R.string.Alert_InternalError_Title).toString()
									,this.getText(R.string.Alert_InternalError_Message).toString()+"\n"+serverCall.transportError.toString()
			 );
			handled = true;
		} else if (serverCall.responseData!=null
					&& serverCall.responseData.error!=null
					&& TaxiButtonResponse.ErrorCodes.fromInt(serverCall.responseData.error.errorid)!=null ) {
			switch (TaxiButtonResponse.ErrorCodes.fromInt(serverCall.responseData.error.errorid)) {
			case USER_LOCKED: {
				this.doShowError_RedCard(serverCall.responseData.error.value);
				handled = true;
				break;
			}
			default:
				handled = false;
			}
		} else
			handled = false;
		return handled;
	}
	
	/**
	 * Maps a field name reported by the server to a localized label and puts it into the %s of
	 * msgResId. For example "deststreet" and "street" share the same label, while an unknown name
	 * such as "zip" is shown unchanged.
	 */
	private String doFormatWithLocalizedFieldName(int msgResId, String xmlFieldName) {
		
		int localizedFiledResId=0;
		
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
		
		/*
		 * map from field-name used in xml to localized name.
		 * Used for output of missing or invalid fields 
		 */
		
		String localizedFieldName = xmlFieldName;
		if (localizedFiledResId!=0)
			localizedFieldName = getText(localizedFiledResId).toString();
		String msg = String.format(getText(msgResId).toString(), localizedFieldName);
		return msg;
	}
	
	/**
	 * Returns true when a dialog was shown, false when the response has no error and the caller
	 * may use it. A missing response is reported as a parse error. An unknown error id ends in an
	 * exit dialog showing the id and value. Some known errors override exitOnError to true
	 * whatever the caller passed.
	 */
	private boolean doTestResponseErrorAndShowErrorDialog(ServerCall serverCall, boolean exitOnError ) {
		boolean handled;
		
		TaxiButtonResponse response = serverCall.responseData; 
		if (response == null) {
			serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
			this.doTestTransportErrorAndShowErrorDialog(serverCall);
			handled = true;
			
		} else if (response.error!=null) {

			// get id and convert it to internal error code
			TaxiButtonResponse.ErrorCodes error = TaxiButtonResponse.ErrorCodes.fromInt(response.error.errorid);
			
			if (error == null) {
				doShowErrorDialogAndExit(serverCall.pendingActivity
						,this.getText(R.string.Alert_InternalError_Title).toString()
						,this.getText(R.string.Alert_InternalError_Message).toString()+"\nid="+response.error.errorid+"\n"+response.error.value
				);
				handled = true;
			} else {
				
				// map errors to texts
				boolean managedHere = false;
				int titleResId=0;
				int msgResId = 0;
				String title = null;
				String msg = null;
				
	        	switch (error) {
	        	case GENERAL: {
	       			titleResId = R.string.Alert_GeneralError_Title;        			
	       			msgResId = R.string.Alert_GeneralError_Message;
	       			break;
	        	}
        		
	        	// Returns at once, bypassing the shared dialog below; in the background
	        	// doShowError_RedCard shows nothing but the error still counts as handled.
	        	case USER_LOCKED: {
	        		this.doShowError_RedCard(serverCall.responseData.error.value);
	        		return true;
	        	}
	        	
	    		case NO_MORE_REGISTRATIONS_ALLOWED: {
	    			exitOnError = true;
	    			titleResId = R.string.Alert_NoMoreRegistrationsAllowed_Title;        			
	    			msgResId = R.string.Alert_NoMoreRegistrationsAllowed_Message;
	    			break;
	    		}
	    		
	    		case MISSING_REQUEST_PARAM: {
	    			titleResId = R.string.Alert_MissingParameter_Title;
	    			msgResId = R.string.Alert_MissingParameter_Message;
	    			// The formatted message is stored in msg, so the fallback below that reads
	    			// msgResId is skipped for this case.
	    			msg = doFormatWithLocalizedFieldName( msgResId, serverCall.responseData.error.value );
	    			break;
	    		}
	    		
	    		case INVALID_REQUEST_PARAM: {
	    			titleResId = R.string.Alert_InvalidParameter_Title;
	    			msgResId = R.string.Alert_InvalidParameter_Message;
	    			msg = doFormatWithLocalizedFieldName( msgResId, serverCall.responseData.error.value );
	    			break;
	    		}
	    		
	    		case LOGIN_FAILED: {
	    			titleResId = R.string.Alert_UserLoginFailed_Title;
	    			msgResId = R.string.Alert_UserLoginFailed_Message;
	    			exitOnError = true;
	    			break;
	    		}
	    		
	    		// No msgResId is set here; the message is built with the date from the error value
	    		// instead.
	    		case TO_MANY_UNANSWERED_REQUESTS: {
	    			titleResId = R.string.Alert_ToManyUnansweredRequests_Title;
	    			msg = this.doGetTextWithDate(R.string.Alert_ToManyUnansweredRequests_Message, R.string.Alert_ToManyUnansweredRequests_TimeFormat, serverCall.responseData.error.value);
	    			exitOnError = true;
	    			break;
	    		}
	    		
	    		// For a known code without a case, both ids stay 0, so the internal error title is
	    		// used and the message lists the enum name, the numeric id and the value.
	    		default:
	    			break;
	        	}	
	        	if (!managedHere) {
	        		
	        		if (title==null) {
	        			if (titleResId==0)
	        				titleResId = R.string.Alert_InternalError_Title;
	        			title = this.getText(titleResId).toString();
	        		}
	        		
	        		if (msg==null) {
	        			if (msgResId!=0)
	        				msg = this.getText(msgResId).toString();
	        			else
	        				msg = this.getText(R.string.Alert_InternalError_Message).toString()+"\nid="+error+"\n"+response.error.errorid+"\n"+response.error.value;
	        		}
	        		
	 				if (exitOnError)
	 					doShowErrorDialogAndExit(serverCall.pendingActivity, title, msg);
	 				else
	 					doShowErrorDialog(serverCall.pendingActivity, title, msg);
	        	}
	        	handled = true;
			}
	        	
		} else
			handled = false;
		
		return handled;
	}
	
	/**
	 * Runs the transport check and then the response check; only when neither showed a dialog does
	 * it read the response. A response without a registration block is treated as a parse error.
	 */
	private void doHandleResponse_Registration(ServerCall serverCall) {
		TaxiButtonResponse response;
		Store.UserData newUserData = (Store.UserData) serverCall.originalRequestData;
		
		boolean errorHandled = this.doTestTransportErrorAndShowErrorDialog(serverCall);
		if (!errorHandled) {
			errorHandled = this.doTestResponseErrorAndShowErrorDialog(serverCall, false);
			if (!errorHandled) {
				
				// check registrationdata not null
				response = serverCall.responseData;
				if (response.registration==null) {
					serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
					this.doTestTransportErrorAndShowErrorDialog(serverCall);
				} else {
					// Copies the server-issued credentials and push data into the UserData the
					// user entered, which was kept as originalRequestData.
					newUserData.userId = response.registration.username;
					newUserData.password = response.registration.password;
					newUserData.androidPushRegistrationData = response.registration.androidPushRegistrationData;
					if (DEBUG) {
						Log.d(TAG, "PushregistrationData");
						Log.d(TAG, "deviceid: "+newUserData.androidPushRegistrationData.deviceid);
						Log.d(TAG, "xmppid: "+newUserData.androidPushRegistrationData.xmppid);
						Log.d(TAG, "xmpport: "+newUserData.androidPushRegistrationData.xmpport);
						Log.d(TAG, "xmppserver: "+newUserData.androidPushRegistrationData.xmppserver);
						Log.d(TAG, "xmppservice: "+newUserData.androidPushRegistrationData.xmppservice);
					}
					// Replaces the stored user data, persists it, starts the service and opens the
					// overview in a new task.
					Store myStore = this.getStore();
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
	 * Returns the string value for key, or null when the key is missing or not convertible; the
	 * exception is only printed.
	 */
	public String getJSONString(JSONObject job, String key)
	{
		String result;
		try {
			result = job.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	// Hängt das Element "options" mit den Antworten der Zusatzoptionen an den Root an
	public void attachOptionsToRoot(Document doc)
	{
		// Get the root Element
		Element root = doc.getRootElement();
		
		// create our new Element
		Element options = new Element("options");
		// add the new element to the root Element
		root.addContent(options);
		
		// Each entry of DataManager.jarrMoreOptions is itself an array of [type, widget object];
		// the list must be non-null. Types text, select, checkbox and date add one element named
		// by the widget's "name" holding its "answer". Type multiple adds one element with a
		// "value" child per comma-separated part. Other types and unanswered widgets add nothing.
		JSONArray formdata;
		formdata=DataManager.jarrMoreOptions;
		for (int i=0;i<formdata.length(); i++)
		{

			// Hauptarray ist eine Liste von Arrays
			try {
				JSONArray header;
				// A JSONException on one entry is caught at the end of the loop body, so only that
				// entry is skipped and the rest are still processed.
				header = formdata.getJSONArray(i);
			
			
				String typname=null;
				typname = (String) header.get(0);
				if (typname.equals("text") || typname.equals("select") || typname.equals("checkbox") || typname.equals("date")) {
					JSONObject widget;
					widget=(JSONObject)header.get(1);
					String xmlname=getJSONString(widget, "name");
					String answer=getJSONString(widget, "answer");
					// Add subnode with answer as data and name as XML-Tag
					if (answer!=null) {
						if (DEBUG) { Log.d(TAG, "Answer ungleich null"); }
						Element subnode = new Element(xmlname).setText(answer);
						options.addContent(subnode);
					} else {
						if (DEBUG) { Log.d(TAG, "Answer ist null"); }
					}

				} else if (typname.equals("multiple")) {
					JSONObject widget;
					widget=(JSONObject)header.get(1);
					String xmlname=getJSONString(widget, "name");
					String answer=getJSONString(widget, "answer");
					if (answer!=null) {
						// split the answer at commas, one value element per entry
						String[] separated = answer.split(",");
						// An answer made only of commas, such as ",", splits into an empty array,
						// and then no element is added.
						if (separated.length>0) {
							Element subnode = new Element(xmlname);
							options.addContent(subnode);
							for (int k=0, max=separated.length; k < max ; k++) {
								String value = separated[k];	
								Element subnodevalue = new Element("value").setText(value);
								subnode.addContent(subnodevalue);
							}
						}
						if (DEBUG) { Log.d(TAG, "Answer ungleich null"); }	
					} else {
						if (DEBUG) { Log.d(TAG, "Answer ist null"); }
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
				if (DEBUG) { Log.d(TAG, "JSONException"); }
			}
		}
	}
	
	/**
	 * Requires stored user data, since credentials are read from this.store.userData. The caller's
	 * object is kept unchanged as originalRequestData, and a clone carries credentials, version,
	 * push token and bundle id.
	 */
	public void startTaxiEvaluate(Activity activity, TaxiButtonRequest.TaxiEvaluate data) {
		ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_TaxiEvaluate;
		newServerCall.pendingActivity = activity;
		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.requesttype = TaxiApplication.ERequestTypeTaxiCall;
		
		newServerCall.responseHandler = new ServerResponseHandler() {
			
			public void handleServerResponse(ServerCall serverCall) {
				doHandleResponse_TaxiEvaluate(serverCall);
			}
		};
		newServerCall.originalRequestData = data;
		
		// clone object and fill in user data
		TaxiButtonRequest.TaxiEvaluate r = (TaxiButtonRequest.TaxiEvaluate) data.clone();
		r.username = this.store.userData.userId;
		r.password = this.store.userData.password;
		r.version = DataManager.bundleVersion;
		r.pushtoken = DataManager.pushToken;
        r.bundleid = DataManager.bundleid;
		newServerCall.requestData = r;
		
		// The request XML is parsed back with JDOM so that attachOptionsToRoot can add the options
		// element before it is pretty-printed into xmlstring.
		String xmldata = r.toXML();
		if (DEBUG) {Log.d(TAG,"Anfang XML Daten");}
		if (DEBUG) {Log.d(TAG,"Ende XML Daten");}
		
		SAXBuilder builder = new SAXBuilder();
        try
        {
            Reader reader = new StringReader(xmldata);
            Document document = builder.build(reader);
            // calling the method for XML request manipulation 
            this.attachOptionsToRoot(document);
            XMLOutputter xmlOutput = new XMLOutputter();
            xmlOutput.setFormat(Format.getPrettyFormat());
            String output = xmlOutput.outputString(document);
            
            // Daten und Request zu ServerCall
            newServerCall.xmlstring = output;
        }
        catch(IOException io)
        {
            System.out.println( io.getMessage() );
            if (DEBUG) {Log.d(TAG,"IOException");}
        }
        catch(JDOMException jdomex)
        {
            System.out.println( jdomex.getMessage() );
            if (DEBUG) {Log.d(TAG,"JDOMException");}
        }
		
		// Throws an Error if another visible call is still pending.
		doRequestServerCall(newServerCall);
	}
	
	/**
	 * Reopens the polling screen from values saved by doHandleResponse_TaxiEvaluate. The time was
	 * saved as a millisecond count in decimal text, so Long.parseLong restores it; a null or
	 * non-numeric value throws NumberFormatException.
	 */
	public void startPollingActivity(Activity pendingActivity)
	{
		Intent i = new Intent(pendingActivity, TaxiWaehlenActivity.class);
		String city= DataManager.savedCity;
		String time= DataManager.savedTime;
    	long parsedTime=Long.parseLong(time);
		i.putExtra("city",city);
	    i.putExtra("time",parsedTime);     	
	    pendingActivity.startActivity(i);	
		
	}
	
	/**
	 * Clears the stored date and time of the taxi call first, whatever the outcome. If any error
	 * dialog was shown, the request token is deleted, so no polling resumes for a failed call.
	 */
	void doHandleResponse_TaxiEvaluate(ServerCall serverCall) {
		Log.d(TAG,"doHandleResponse_TaxiEvaluate");
		// Settings zu Taxicall loeschen
	   	DataManager.dateTime=null;
	   	DataManager.strTime=null;
		boolean errorHandled = this.doTestTransportErrorAndShowErrorDialog(serverCall);
		if (errorHandled)
		 	DataManager.deleteRequestToken(serverCall.pendingActivity);
		else {
			errorHandled = this.doTestResponseErrorAndShowErrorDialog(serverCall, false);
			if (errorHandled)
			 DataManager.deleteRequestToken(serverCall.pendingActivity);
			 else {

				 Intent i = new Intent(serverCall.pendingActivity, TaxiWaehlenActivity.class);
		
				 // The token is saved only when the response contains a taxicall block; the
				 // polling screen opens either way.
				 if (serverCall.responseData.taxicall!=null)
				 {
					 Log.d(TAG,"Requesttoken is: "+serverCall.responseData.taxicall.requesttoken);
					 // Speichere Requesttoken in Datamanager
					 DataManager.saveRequestToken(this, serverCall.responseData.taxicall.requesttoken);
				 }
				 else {	
				 	Log.d(TAG,"Taxicall is nil");
				 }
			
				 // The cast holds because startTaxiEvaluate stores a TaxiEvaluate clone as
				 // requestData.
				 TaxiButtonRequest.TaxiEvaluate request = (TaxiButtonRequest.TaxiEvaluate)serverCall.requestData;
			
				 // The pickup time defaults to now, and a parseable ISO pickuptime replaces it; an
				 // unparseable one keeps the current time.
				 long time=System.currentTimeMillis();
				 if (request.pickuptime!=null) {
					 try {
						 Date date = DateConversion.convertFromIsoTimeString(request.pickuptime);
						 time = date.getTime();
					 } catch (ParseException e) {
						 // keep default (current time)
					 }
				 }
			
				 i.putExtra("city",request.city);
				 i.putExtra("time",time);
				 // Saved as decimal text so that startPollingActivity can parse it back with
				 // Long.parseLong after the app restarts.
				 DataManager.saveRequestTimeAndCity(serverCall.pendingActivity, new String(""+time), request.city);
			
				 serverCall.pendingActivity.startActivity(i);
		
			 }	
		}
	}
	
	/**
	 * Sends a GetTaxis request that carries only the credentials, as a hidden call with no
	 * response handler, so its answer is never processed.
	 */
	public void abbortGetTaxis() {
		ServerCall newServerCall = new ServerCall();
		
		// fill in user data
		TaxiButtonRequest.GetTaxis r = new TaxiButtonRequest.GetTaxis();
		r.username = this.store.userData.userId;
		r.password = this.store.userData.password;
		newServerCall.requestData = r;
		doRequestHiddenServerCall(newServerCall);
	}
	
	/**
	 * The request is sent without waiting for an answer. The user is returned to the splash screen
	 * and the toast is shown right away, before the server has replied.
	 */
	public void startSetFavorite(Store.Taxi taxi) {
		ServerCall newServerCall = new ServerCall();
		
		// fill in user data
		TaxiButtonRequest.SetFavorite r = new TaxiButtonRequest.SetFavorite();
		r.userid = this.store.userData.userId;
		r.password = this.store.userData.password;
		r.nickid = taxi.nickId;
		newServerCall.requestData = r;
		doRequestHiddenServerCall(newServerCall);
		doStartSplashActivity();
		String fmt = this.getText(R.string.TOAST_Taxi_StoredAsFavourite).toString();
		String txt = String.format(fmt, taxi.nickName);
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Clones the report so the caller's object never receives the credentials; like
	 * startSetFavorite, it returns to the splash screen and confirms at once.
	 */
	public void startReportMisuse(TaxiButtonRequest.Misuse missuse, Store.Taxi taxi) {
		ServerCall newServerCall = new ServerCall();
		
		// clone object and fill in user data
		TaxiButtonRequest.Misuse r = (TaxiButtonRequest.Misuse)missuse.clone();
		r.userid = this.store.userData.userId;
		r.password = this.store.userData.password;
		newServerCall.requestData = r;
		doRequestHiddenServerCall(newServerCall);
		doStartSplashActivity();
		String fmt = this.getText(R.string.TOAST_Taxi_SendMisuse).toString();
		String txt = String.format(fmt, taxi.nickName);
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The polling request for the taxi list. It is sent as a hidden call, so it shows no busy
	 * dialog and does not block visible calls.
	 */
	public void startGetTaxis(TaxiWaehlenActivity pendingActivity) {
		ServerCall newServerCall = new ServerCall();
		newServerCall.pendingActivity = pendingActivity;
		newServerCall.requesttype = TaxiApplication.ERequestTypePollingTaxi;
		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.responseHandler = new ServerResponseHandler() {
			
			public void handleServerResponse(ServerCall serverCall) {
				doHandleResponse_GetTaxis(serverCall);
			}
		};
		
		// fill in user data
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
	 * Drops the answer when another visible call is pending or the polling screen is no longer on
	 * top. The cast holds because startGetTaxis only accepts a TaxiWaehlenActivity.
	 */
	private void doHandleResponse_GetTaxis(ServerCall serverCall) {
		if (this.pendingServerCall!=null && this.pendingServerCall!=serverCall)
			Log.v(TAG, "Ignore doHandleResponse_GetTaxis other event pending");
		else if (this.myTopActivity!=serverCall.pendingActivity)
			Log.v(TAG, "Ignore doHandleResponse_GetTaxis screen not active");
		else
			((TaxiWaehlenActivity)serverCall.pendingActivity).handleGetTaxis(serverCall.responseData);
	}
	
	/**
	 * Records the taxi in the history first, then asks for confirmation; OK returns to the splash
	 * screen. No server request is made here.
	 */
	public void startCallTaxi(Activity pendingActivity, Store.Taxi taxi) {
		this.doAddTaxi(taxi);
		String message = String.format(""+getText(R.string.Alert_SelectTaxiConfirmation_Message), taxi.nickName);	
		new AlertDialog.Builder(pendingActivity)
		 .setTitle(R.string.Alert_SelectTaxiConfirmation_Title)
		 .setMessage(message)
		 .setCancelable(false)
		 .setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				doStartSplashActivity();
			}
		}).show();
	}
	
	private void doHandleResponse_CallTaxi(ServerCall serverCall) {
		
	}
	
	/**
	 * Sends the changed name and phone as a Register request without the system, version and
	 * update fields that startRegistration sets.
	 */
	public void startSetUserData(Activity activity,  Store.UserData userData) {
		ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_UpdateProfile;
		newServerCall.pendingActivity = activity;
		newServerCall.responseHandler = new ServerResponseHandler() {
			
			public void handleServerResponse(ServerCall serverCall) {
				doHandleResponse_UserData(serverCall);
			}
		};
		newServerCall.originalRequestData = userData;
		
		TaxiButtonRequest.Register r = new TaxiButtonRequest.Register();
		r.deviceid = this.getDeviceID();
		r.firstname = userData.foreName;
		r.lastname = userData.lastName;
		r.phone = userData.phone;
		newServerCall.requestData = r;
		doRequestServerCall(newServerCall);
	}
	
	/**
	 * After both checks pass, the new data takes over the stored credentials and push data,
	 * because the profile form does not carry them. It is then persisted and the user returns to
	 * the splash screen.
	 */
	void doHandleResponse_UserData(ServerCall serverCall) {
		Store.UserData newUserData = (Store.UserData) serverCall.originalRequestData;
		boolean errorHandled = this.doTestTransportErrorAndShowErrorDialog(serverCall);
		if (!errorHandled) {
			errorHandled = this.doTestResponseErrorAndShowErrorDialog(serverCall, false);
			if (!errorHandled) {
				
				// take the updated data, but keep the existing credentials
				Store myStore = this.getStore();
				Store.UserData userData = myStore.userData;
				newUserData.userId = myStore.userData.userId;
				newUserData.password = myStore.userData.password;
				newUserData.androidPushRegistrationData = myStore.userData.androidPushRegistrationData;
				myStore.userData = newUserData;
				this.doStoreAppData();
				this.doStartSplashActivity();
			}
		}
		
	}
	
	/**
	 * favorits and favcounters are parallel lists: entry i of one belongs to entry i of the other.
	 * Sorting only happens when both have the same size. Both lists are swapped at the same
	 * indices so the pairs stay aligned, and the result is persisted even if nothing moved.
	 */
	public void sortFavorites() {
		
		Store myStore = this.getStore();
		if (myStore.favorits!=null)
		{
				if (myStore.favcounters!=null)
				{						
					List<Store.FavouriteLocation> favs = myStore.favorits;
					List<Store.Haeufigkeit> fcts = myStore.favcounters;
					int anzahlfavorits=favs.size();
					int anzahlcounter=fcts.size();
					if (anzahlfavorits==anzahlcounter)
					{
						if (DEBUG) { Log.d(TAG, "Unsortierte Liste"); }
						for (int j=0;j<anzahlfavorits;j++)
						{
							Store.FavouriteLocation loc = favs.get(j);
							Store.Haeufigkeit ha = fcts.get(j);
							if ((loc!=null)&&(ha!=null))
							{
								if (DEBUG) { Log.d(TAG, ""+loc.city+" "+loc.street+" "+loc.streetNumber+" "+ha.counter); }
							}
						}
						// bubble sort by descending counter, favourites are swapped along
						boolean unsortiert = true;
						// Bubble sort by descending counter that repeats until a pass makes no
						// swap. Counters [1,3,2] become [3,1,2] and then [3,2,1] in the first
						// pass, and the second pass ends the loop. Equal counters never swap, so
						// their order is kept.
						while (unsortiert) {
							unsortiert = false;
							for (int i=0; i<fcts.size()-1;i++)
							{
								Store.Haeufigkeit fct  = fcts.get(i);
								Store.Haeufigkeit next_fct = fcts.get(i+1);
								int counter1 = fct.counter;
								int counter2 = next_fct.counter;
								if (counter1<counter2)
								{
									Collections.swap(favs, i,i+1);
									Collections.swap(fcts, i,i+1);
									unsortiert = true;
								}
							}
						}
						this.doStoreAppData();
						for (int j=0;j<anzahlfavorits;j++)
						{
							Store.FavouriteLocation loc = favs.get(j);
							Store.Haeufigkeit ha = fcts.get(j);
							if ((loc!=null)&&(ha!=null))
							{
								if (DEBUG) { Log.d(TAG, ""+loc.city+" "+loc.street+" "+loc.streetNumber+" "+ha.counter); }
							}
						}
					}
				}
		}
	}
	
	/**
	 * Counts how often an address is chosen. Its identifier is street, number and city joined
	 * without separators; street "A", number "1", city "B" gives "A1B". Locations with any empty
	 * or null field are not counted, but the lists are still sorted.
	 */
	public void addFavoriteLocation(Store.FavouriteLocation newLocation){
		
		if (DEBUG) { Log.d(TAG, "addFavoriteLocation"); }
		Store.FavouriteLocation add = newLocation.clone();
		Store myStore = this.getStore();	
		if (myStore.favorits == null) {
			// people don't have zillions of favourites, anyway this list will auto-grow
			myStore.favorits = new ArrayList<Store.FavouriteLocation>(10);
		}
		if (myStore.favcounters == null)
		{
			myStore.favcounters = new ArrayList<Store.Haeufigkeit>(10);
		}
		
		List<Store.Haeufigkeit> fcts = myStore.favcounters;
		int anzahlcounter=fcts.size();


				if ((newLocation!=null)&&(newLocation.street!=null)&&(newLocation.streetNumber!=null)&&(newLocation.city!=null)&&(!newLocation.street.equals(""))&&(!newLocation.streetNumber.equals(""))&&(!newLocation.city.equals("")))
				{
					String identifier = (newLocation.street+newLocation.streetNumber+newLocation.city);
					int gefunden=0;
					// Every counter with a matching identifier is incremented, since the loop does
					// not stop at the first match. The increase is saved by the doStoreAppData
					// call inside sortFavorites when both lists have the same size.
					for (int j=0;j<anzahlcounter;j++)
					{
						Store.Haeufigkeit fct=fcts.get(j);
						if ((fct!=null)&&(fct.identifier.equals(identifier)))
						{
							gefunden=1;
							fct.counter++;
							if (DEBUG) { Log.d(TAG, "Erhoeht: "+fct.identifier+" auf "+fct.counter); }
						}
					}
					// A new address is appended to both lists at the same index with counter 1,
					// saved, and confirmed with a toast.
					if (gefunden==0)
					{
						Store.Haeufigkeit newfavcounter= new Store.Haeufigkeit();
						newfavcounter.identifier=identifier;
						newfavcounter.counter=1;
						myStore.favorits.add(add);
						myStore.favcounters.add(newfavcounter);
						if (DEBUG) { Log.d(TAG, "Neu: "+newfavcounter.identifier+" auf "+newfavcounter.counter); }
						this.doStoreAppData();
						String fmt = this.getText(R.string.TOAST_Location_StoredAsFavourite).toString();
						String txt = String.format(fmt, add.street+" "+add.streetNumber);
						Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
					}
				}
		this.sortFavorites();
	}
	
	/**
	 * Backfills counters for favourites stored without one, giving each a counter of 1 at the end
	 * of favcounters. Entries with a null field are skipped. The data is saved and then sorted.
	 */
	public void checkFavListCompatibility() {
		/*
		 * Legt fehlende Eintraege der Haeufigkeitsliste fuer gespeicherte Favoriten an
		 */
		if (DEBUG) { Log.d(TAG, "Compatibility-Check"); }
		Store myStore = this.getStore();	
		if (myStore.favorits == null) {
			// people don't have zillions of favourites, anyway this list will auto-grow
			myStore.favorits = new ArrayList<Store.FavouriteLocation>(10);
		}
		if (myStore.favcounters == null)
		{
			myStore.favcounters = new ArrayList<Store.Haeufigkeit>(10);
		}
		List<Store.FavouriteLocation> favs = myStore.favorits;
		List<Store.Haeufigkeit> fcts = myStore.favcounters;
		int anzahlfavorits=favs.size();
		int anzahlcounter=fcts.size();
		for (int i=0; i<anzahlfavorits; i++)
		{
			Store.FavouriteLocation loc = favs.get(i);
			if ((loc!=null)&&(loc.street!=null)&&(loc.streetNumber!=null)&&(loc.city!=null))
			{
				String identifier = (loc.street+loc.streetNumber+loc.city);
				int gefunden=0;
				for (int j=0;j<anzahlcounter;j++)
				{
					Store.Haeufigkeit fct=fcts.get(j);
					if ((fct!=null)&&(fct.identifier.equals(identifier)))
					{
						gefunden=1;
					}
				}
				if (gefunden==0)
				{
					Store.Haeufigkeit newfavcounter= new Store.Haeufigkeit();
					newfavcounter.identifier=identifier;
					newfavcounter.counter=1;
					myStore.favcounters.add(newfavcounter);
					if (DEBUG) { Log.d(TAG, "Neu: "+newfavcounter.identifier+" auf "+newfavcounter.counter); }
				}
			}
		}
		this.doStoreAppData();
		this.sortFavorites();
	}
	
	/**
	 * Taxis are matched by nickId. A match takes the new phone and nickname, and takes lastTour
	 * only when the new one is later. Otherwise a clone is appended, so later edits to the
	 * caller's object do not change the history. Expects lastTour to be non-null on matched
	 * entries. The store is saved in every case.
	 */
	public void doAddTaxi(Store.Taxi newTaxi) {
		Store.Taxi add = newTaxi.clone();
		boolean inList = false;
		Store myStore = this.getStore();
		if (myStore.taxis!=null) {
			int count = myStore.taxis.size();
			for (int i=0; i<count; i++) {
				Store.Taxi old = myStore.taxis.get(i);
				if (old.nickId.equals(add.nickId)) {
					inList =true;
					old.phone=add.phone;
					old.nickName = add.nickName;
					if (old.lastTour.before(add.lastTour))
						old.lastTour = add.lastTour;
					break;
					
				}
			}// next 
		} else {
			myStore.taxis = new ArrayList<Store.Taxi>(10);
		} // no taxis
		
		if (!inList) {
			myStore.taxis.add(add);
		}
		
		this.doStoreAppData();
	}
	
	/**
	 * Public entry point so screens can persist changes they made directly to the Store.
	 */
	public void storeAppData() {
		this.doStoreAppData();
	}
	
	/**
	 * Writes the whole Store, replacing the previous file. Failures are only printed, and with no
	 * Store loaded nothing is written.
	 */
	private void doStoreAppData() {
		if (this.store!=null) {
			FileOutputStream fos;
			try {
				fos = this.openFileOutput(STORE_FILE_NAME, MODE_PRIVATE);
				store.toXML(fos);
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Loads the Store once and caches it. Any failure, such as no file on first start or
	 * unreadable XML, leaves an empty Store, so callers never receive null.
	 */
	public Store getStore() {
		if(this.store==null) {
			Store newStore = null;
			try {
				FileInputStream fis;
				fis = this.openFileInput(STORE_FILE_NAME);
				newStore = Store.parseXML(fis);
				fis.close();
			} catch (Exception e) {
				// a missing or broken file leads to a new empty store
				e.printStackTrace();
			}
			
			if (newStore==null)
				newStore = new Store();
			
			this.store = newStore;
		}
		return this.store;
	}
	
	/**
	 * Works from any Context of the app because it casts the application context.
	 */
	public static TaxiApplication getInstance(Context context) {
        return (TaxiApplication) context.getApplicationContext();
    }
	
	// creates the user data with the device phone number if none is stored yet
	public Store.UserData getUserData() {
		Store myStore = this.getStore();
		// The new UserData is not saved here; it is only persisted once a later save runs. The
		// phone number may be null when the device does not report one.
		if (myStore.userData==null) {
        	// create UserData object
    		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
    		myStore.userData = new Store.UserData();
    		// store phone number in user data, the remaining fields are filled later
    		myStore.userData.phone = tm.getLine1Number();
		}
		return myStore.userData;
	}
	
	/**
	 * Acquires only when no lock is held and releases only when one is, so repeated calls with the
	 * same argument have no extra effect.
	 */
	public void setWakeLock(boolean lock) {
		if(lock) {
			if (this.pushWakeLock==null) {
				PowerManager powerMan = (PowerManager)getSystemService(POWER_SERVICE);
				// The level is PowerManager.PARTIAL_WAKE_LOCK. The lock is taken once and released
				// once, and tService must be set in both directions.
				this.pushWakeLock = powerMan.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Taxi-eng");
				this.pushWakeLock.acquire();
				this.tService.registerReceiver();
				Log.d("Taxi-eng", "!!!!!!!!!!!!!!pushWakeLock active!");
			}
		} else if (!lock) {
			if (pushWakeLock!=null) {
				pushWakeLock.release(); 
				this.pushWakeLock=null;
				this.tService.unregisterReceiver();
			}
		}
	}

	/**
	 * Returns the stored list itself, which may be null if no favourite was ever added.
	 */
	public List<Store.FavouriteLocation> getFavouriteLocations() {
		Store myStore = this.getStore();
		return myStore.favorits;
	}
	
	// returns the taxis sorted by last tour, newest first
	public List<Store.Taxi> getTaxiHistory() {
		Store myStore = this.getStore();
		if (myStore.taxis != null) {
			// Sorts the stored list in place, ascending by lastTour, and then reverses it. The
			// Store's own order therefore changes, and that order is written on the next save.
			Collections.sort(myStore.taxis, new Comparator<Store.Taxi>(){
				public int compare(Store.Taxi t1, Store.Taxi t2) {
					return t1.lastTour.compareTo(t2.lastTour);
				}
			});
			Collections.reverse(myStore.taxis);
		}
		return myStore.taxis;
	}
	
	/**
	 * Like startSetUserData, but also sends the OS, the app version, the push token, the bundle id
	 * and an update flag of "1" or "0". The answer goes to doHandleResponse_Registration.
	 */
	public void startRegistration(Activity activity, Store.UserData userData, boolean updateFlag) {
		ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_Register;
		newServerCall.pendingActivity = activity;
		newServerCall.requesttype = TaxiApplication.ERequestTypeRegistration;
		newServerCall.responseHandler = new ServerResponseHandler() {
			public void handleServerResponse(ServerCall serverCall) {
				doHandleResponse_Registration(serverCall);
			}
		};
		newServerCall.originalRequestData = userData;
		
		TaxiButtonRequest.Register r = new TaxiButtonRequest.Register();
		r.deviceid = this.getDeviceID();
		r.firstname = userData.foreName;
		r.lastname = userData.lastName;
		r.phone = userData.phone;
		r.system = DataManager.androidos;
		r.version = DataManager.bundleVersion;
		
		if(updateFlag) {
			r.update = new String("1");
		}
		else {
			r.update = new String("0");
		}
		
		r.pushtoken = DataManager.pushToken;
        r.bundleid = DataManager.bundleid;
        
		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.requestData = r;
		doRequestServerCall(newServerCall);
		
	}

	/**
	 * The service may call this from another thread, so the work is posted to the main handler.
	 * The busy dialog is dismissed and pendingServerCall cleared before the response handler runs,
	 * so a handler that starts a new visible call does not trip the pending check. Yellow cards
	 * are checked last.
	 */
	public void processServerResponse(final ServerCall serverCall) {
		handler.post(new Runnable() { public void run() {
		
			if (serverCall==pendingServerCall) {
				serverCall.busyDialog.dismiss();
				pendingServerCall=null;
			}
			
			if(serverCall.responseHandler!=null)
				serverCall.responseHandler.handleServerResponse(serverCall);

			doCheckYellowCard(serverCall.responseData);
			
		}});
	}
	
	/**
	 * The last known count is kept in preferences named after this class. Any change is stored,
	 * but only an increase raises a notification: 1 to 2 notifies, while 2 to 0 is stored
	 * silently. FLAG_UPDATE_CURRENT refreshes the extras of an already pending intent.
	 */
	private void doCheckYellowCard(TaxiButtonResponse response) {
		if (response!=null && response.yellowCardCount!=null) {
			// get new count
			int newYellowCardCount = response.yellowCardCount; 
			
			SharedPreferences pref = this.getSharedPreferences(this.getClass().getSimpleName(), MODE_PRIVATE);
			
			// retreive locally stored count
			int oldYellowCardCount = pref.getInt("yellowCardCount",0);
			
			// if count has changed, update local storage
			if (newYellowCardCount!=oldYellowCardCount) {
				SharedPreferences.Editor ed =  pref.edit();
				ed.putInt("yellowCardCount", newYellowCardCount);
				ed.commit();
				
				if (newYellowCardCount>oldYellowCardCount) {
					// If count got more, show a notification
					CharSequence statusTitle = this.getText(R.string.Notifification_YellowCardReceived_StatusTitle);
					CharSequence notificationTitle = this.getText(R.string.Notifification_YellowCardReceived_Title);
					CharSequence notificationMessage = this.getText(R.string.Notifification_YellowCardReceived_Message);
					CharSequence longTitle = this.getText(R.string.Alert_YellowCardReceived_Title);
					CharSequence longMessage = this.getText(R.string.Alert_YellowCardReceived_Message);
					CharSequence longButton = this.getText(R.string.Button_OK);
					String ns = Context.NOTIFICATION_SERVICE;
					
					// get NotificationManager
					NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
					Notification notification = new Notification(R.drawable.icon_push_notification, statusTitle, System.currentTimeMillis());
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.defaults = Notification.DEFAULT_ALL;
					Intent notificationIntent = new Intent(this, MessageActivity.class)
		            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		            .putExtra("titel", longTitle)
		            .putExtra("message", longMessage)
		            .putExtra("button", longButton);
					PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					notification.setLatestEventInfo(this, notificationTitle, notificationMessage, contentIntent);
					
					// fire notification
					notificationManager.notify(NOTIFICATION_ID_YELLOW_CARD, notification);
				}
					
			}
			
		}
		
	}
	
	/**
	 * With a screen in front, the message appears as a dialog; otherwise a notification opens
	 * MessageActivity with the title, the text and an OK label as extras.
	 */
	private void doHandlePushMessage(TaxiButtonResponse.PushMessage pushMsg) {
		Log.d("Taxi-eng", "doHandlePushMessage");
		
		if (this.myTopActivity!=null) {
			new AlertDialog.Builder(this.myTopActivity)
			 .setMessage(pushMsg.message)
			 .setPositiveButton(R.string.Button_OK, null)
			.show();
		} else {
		
			// get NotificationManager
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// create notification
            Notification notification = new Notification(R.drawable.icon_push_notification,this.getText(R.string.Notification_StatusTitle_TAXI_PUSH), System.currentTimeMillis());
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults = Notification.DEFAULT_ALL;
            Intent notificationIntent = new Intent(this, MessageActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("titel", this.getText(R.string.Notification_AlertTitle_TAXI_PUSH))
            .putExtra("message", pushMsg.message)
            .putExtra("button", this.getText(R.string.Button_OK));
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setLatestEventInfo(this, this.getText(R.string.Notification_StatusTitle_TAXI_PUSH), pushMsg.message, contentIntent);
            
            // fire notification
            notificationManager.notify(NOTIFICATION_ID_TAXI_PUSH, notification);
            
		}
		
	}

	/**
	 * Called by the service; posting to the main handler lets the handler build dialogs and
	 * notifications safely.
	 */
	public void processPushMessage(final TaxiButtonResponse.PushMessage pushMsg) {
		handler.post(new Runnable() { public void run() {
			doHandlePushMessage(pushMsg);
		}});
	}
	
	/**
	 * On connect, the error notification is cancelled, the backoff is reset and the keep-alive
	 * timer uses the normal interval. On disconnect, and only once push data exists, the delay
	 * grows by 60000 ms up to 1800000 ms: the third failure in a row waits 180000 ms, and the
	 * thirtieth and later failures wait 1800000 ms.
	 */
	private void doHandlePushConnectionEvent(boolean isConnected) {
		Log.d("Taxi-eng", "doHandlePushConnectionEvent isConnected="+isConnected);
		// get NotificationManager
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		
		if(isConnected) {
			notificationManager.cancel(NOTIFICATION_ID_PUSH_ERROR);
		    this.retryPushConnectionDelay=0;
			this.tService.startKeepAliveTimer(TaxiService.PUSH_KEEP_ALIVE_INTERVALL);
		} else {
			// check if registration data is received already, if not,
			// then do  not restart connection (going to fail anyway).
			if (this.getPushRegistrationData()!=null) {
				// ramp up delay by 1 minute per attempt
				this.retryPushConnectionDelay+= 1*60*1000;
				// limit delay to 30 minutes.
				if (this.retryPushConnectionDelay>30*60*1000)
					this.retryPushConnectionDelay=30*60*1000;
				Log.d("Taxi-eng", "try reconnect in after="+this.retryPushConnectionDelay);
				// Guarded because processServiceDestroyed calls this after setting tService to
				// null.
				if (this.tService!=null)
					this.tService.startKeepAliveTimer(this.retryPushConnectionDelay);
				
				// remove notification for permanent message 
				notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);

				Notification notification = new Notification(R.drawable.ic_push_error,this.getText(R.string.Notification_StatusTitle_PUSH_ERROR), System.currentTimeMillis());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				Intent notificationIntent = new Intent(this, TaxiService.class);
	            PendingIntent contentIntent = PendingIntent.getService(this, 0, notificationIntent, 0);
	            notification.setLatestEventInfo(this, this.getText(R.string.Notification_Title_PUSH_ERROR), this.getText(R.string.Notification_Message_PUSH_ERROR), contentIntent);
			}
		}
		
	}
	
	/**
	 * The ongoing flag keeps the notification from being swiped away, and a tap opens
	 * MainActivity. It uses id 10, the same id that doHandlePushConnectionEvent cancels on
	 * disconnect.
	 */
	public void showPermanentPushNotification(boolean show) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		if(show) {

			Notification notification = new Notification(
					R.drawable.icon_push_notification,
					this.getText(R.string.Notification_StatusTitle_PUSH_AVAILABLE), 
					0
					);
			notification.flags |= Notification.FLAG_ONGOING_EVENT;

			Intent notificationIntent = new Intent(this, MainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notification.setLatestEventInfo(this,
					this.getText(R.string.Notification_Title_PUSH_AVAILABLE), 
					this.getText(R.string.Notification_Message_PUSH_AVAILABLE),
					contentIntent
					);

			// fire notification
			notificationManager.notify(NOTIFICATION_ID_PUSH_AVAILABLE, notification);

		} else {
			notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
		}
	}

	/**
	 * Posts to the main handler for the same reason as processPushMessage.
	 */
	public void processPushConnectionEvent(final boolean isConnected) {
		handler.post(new Runnable() { public void run() {
			doHandlePushConnectionEvent(isConnected);
		}});
	}
	
	
	/**
	 * Called once the service exists. A visible call made while no service was running was left in
	 * pendingServerCall by doRequestServerCall and is sent now.
	 */
	public void processServiceCreated(TaxiService service) {
		Log.i(TAG, "onServiceConnected");
		this.tService = service;
		if (this.pendingServerCall!=null)
			this.tService.sendRequest(this.pendingServerCall);
	}
	
	/**
	 * Returns null until registration has stored push data. The push reconnect logic uses this to
	 * decide whether a reconnect is worth trying.
	 */
	public  TaxiButtonResponse.AndroidPushRegistrationData getPushRegistrationData() {
		TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData;
		Store myStore = this.getStore();
		if (myStore.userData!=null && myStore.userData.androidPushRegistrationData!=null) {
			Log.d("Taxi-eng", "deviceid:"+myStore.userData.androidPushRegistrationData.deviceid);
			Log.d("Taxi-eng", "server:"+myStore.userData.androidPushRegistrationData.xmppserver);
			Log.d("Taxi-eng", "service:"+myStore.userData.androidPushRegistrationData.xmppservice);
			Log.d("Taxi-eng", "id:"+myStore.userData.androidPushRegistrationData.xmppid);
			Log.d("Taxi-eng", "port:"+myStore.userData.androidPushRegistrationData.xmpport);
			androidPushRegistrationData=myStore.userData.androidPushRegistrationData;
		} else {
			androidPushRegistrationData=null;
		}
		return androidPushRegistrationData;
	}
	
	/**
	 * A destroyed service is treated like a lost push connection when push data exists, which
	 * raises the backoff delay and removes the permanent notification.
	 */
	public void processServiceDestroyed() {
		this.tService = null;
		if (this.getPushRegistrationData()!=null)
			this.doHandlePushConnectionEvent((false));
	}
	
	/**
	 * Cached after the first call. When the telephony id is null or equals the fixed value tested
	 * below, a generated id is taken from the preferences file named after this class, or created
	 * and saved there so later runs reuse it.
	 */
	public String getDeviceID() {
		if (this.deviceID==null) {
			TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
			deviceID = tm.getDeviceId();
			Log.i(TAG, "deviceID="+deviceID);
			// no usable device id (emulator or device without telephony): use a stored generated one
			if (deviceID==null || deviceID.equals("000000000000000")) {
				SharedPreferences pref = this.getSharedPreferences(this.getClass().getSimpleName(), MODE_PRIVATE);
				deviceID = pref.getString("deviceID", null);
				Log.i(TAG, "pref.deviceID="+deviceID);
				if (deviceID==null) {
					SharedPreferences.Editor ed = pref.edit();
					// The field is assigned before putString reads this.deviceID, so the generated
					// value is what gets stored.
					deviceID = "Emulator"+System.currentTimeMillis();
					ed.putString("deviceID", this.deviceID);
					ed.commit();
				}
			}
			Log.i(TAG, "deviceID="+deviceID);
		}
		return deviceID;
	}
	
	/**
	 * Tries the providers in the order returned and stops at the first one whose last known
	 * location is not exactly 0,0, even if geocoding then fails. A geocoded address is preferred;
	 * otherwise only coordinates and the accuracy, truncated to int, are filled. Returns null when
	 * no provider has a usable fix.
	 */
	public Store.FavouriteLocation getCurrentLocation() {
        Store.FavouriteLocation currentLoc = null;
       LocationManager lman = (LocationManager) getSystemService(LOCATION_SERVICE);
        List<String> l = lman.getAllProviders();
        for (String s : l) {
               Location loc = lman.getLastKnownLocation(s);
               if ((loc != null) && (loc.getLongitude() != 0 || loc.getLatitude() != 0)) {
                      Geocoder coder = new Geocoder(getApplicationContext());
                      List<Address> results;
                      try {
                             results = coder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                             if (results != null && results.size() > 0) {
                                    Address address = results.get(0);
                                    currentLoc = Store.makeFavouriteLocation(address);
                             }
                      }
                      catch (IOException e) {
                             e.printStackTrace();
                      }
                      if (currentLoc == null) {
                             currentLoc = new Store.FavouriteLocation();
                             currentLoc.accuracy = (int) loc.getAccuracy();
                             currentLoc.latitude = loc.getLatitude();
                             currentLoc.longitude = loc.getLongitude();
                      }
                      break;
               }
        }
        return currentLoc;
 }
	
	/**
	 * One request and its answer. The application fills in the request and the handler, and the
	 * service fills in responseData and transportError. A call without responseHandler is sent but
	 * never processed further.
	 */
	public static class ServerCall {
		AlertDialog busyDialog;
		String busyDialogMessage;
		int busyDialogMessageResId;
		Object originalRequestData;
		Activity pendingActivity;
		public TaxiButtonRequest.RequestBase requestData;
		public TaxiButtonResponse responseData;
		ServerResponseHandler responseHandler;
		public TransportError transportError;
		public String xmlstring;
		public int requesttype = ERequestTypeOther;

		/**
		 * The enum name appears in the internal error dialog of
		 * doTestTransportErrorAndShowErrorDialog; NO_ERROR is the only value that lets a response
		 * through.
		 */
		public enum TransportError {
			NO_ERROR,
			CANCELED,
			GENERAL_ERROR,
			ERROR_PREPARE_REQUEST,
			ERROR_CONNECT,
			ERROR_TRANSFER,
			ERROR_PARSE_RESPONSE
		}
	}
	
}
