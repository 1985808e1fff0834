/*
 * Holds the app-wide state of the taxi client. It loads and saves a Store of user data, favourite
 * addresses and taxi history as an XML file, tracks the screen in front, and builds server
 * requests that TaxiService sends. Foreground requests go through doRequestServerCall, which
 * allows one pendingServerCall at a time behind a busy dialog, while hidden requests go straight
 * to the service. Both kinds come back through processServerResponse, which runs the call's
 * responseHandler on the main-thread handler and then checks the yellow-card count. Geocoding
 * answers return through parseHTTPResponse and are rebroadcast, and push messages and connection
 * events are posted to the handler and shown as dialogs or notifications.
 */
package com.elledor.tb24;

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

import com.elledor.tb24.activities.MainActivity;
import com.elledor.tb24.activities.MessageActivity;
import com.elledor.tb24.activities.OverviewActivity;
import com.elledor.tb24.activities.RegistrationActivity;
import com.elledor.tb24.activities.SplashActivity;
import com.elledor.tb24.activities.TaxiWaehlenActivity;
import com.elledor.tb24.service.TaxiButtonRequest;
import com.elledor.tb24.service.TaxiButtonResponse;
import com.elledor.tb24.service.TaxiService;
import com.elledor.tb24.utils.DateConversion;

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

public final class TaxiApplication extends Application
{
	
	/**
	 * Appended as the appid parameter to both Yahoo geocoding URLs.
	 */
	final String YAHOOAPPID = new String("YOUR_YAHOO_APP_ID");
	
	public static final int TimeoutInterval = 15000; 
	public static final int Interval_RadarRequest = 5000;
	public static final int Interval_PositionRequest = 5000;
	/**
	 * Delay in milliseconds used by makeSplashInvisible before skipSplashActivity runs.
	 */
	public static final int Interval_CheckContract = 4000;
	
	/**
	 * Stored in ServerCall.requesttype; ERequestTypeOther is the default for calls that set no
	 * type.
	 */
	public static final int ERequestTypeTaxiCall = 1;
	public static final int ERequestTypePollingTaxi = 2;
	public static final int ERequestTypeOther = -1;
	public static final int ERequestTypeRegistration = 3;
	
	private static final String TAG = "Taxi-eng";
	
	private boolean m_AllowRadar;
	private boolean m_RadarRunning;
	
	/**
	 * These are static so screens can read them without an instance; onCreate resets
	 * radarreichweite and zipcode each time the process starts.
	 */
	public static int radarreichweite;
	public static int zipcode; 
	public static int advanced_time = 7;
	
	/**
	 * Passed with each URL to sendHttpRequest and handed back to parseHTTPResponse, which uses it
	 * to pick the broadcast action: 0 and 1 give ACTION_BROADCASTREVGEO, while 2 and 3 give
	 * ACTION_BROADCASTGEO.
	 */
	public static final int RequestType_YahooReverseGeocoding = 0;
	public static final int RequestType_OSMReverseGeocoding = 1;
	public static final int RequestType_YahooGeocoding = 2;
	public static final int RequestType_OSMGeocoding = 3;
	
	public static final int ResponseType_Radar= 1;
	
	/**
	 * The resumed activity, or null. It is set and cleared by handleTopActivityResumed and
	 * handleTopActivityPaused, and it decides between dialogs and notifications.
	 */
	Activity myTopActivity;
	
	private long timeLastVersionCheck;

	public DataManager datamanager = new DataManager();

	public static final boolean DEBUG = true;

	/**
	 * Private app file holding the Store as XML; getStore reads it and doStoreAppData rewrites it.
	 */
	private static final String STORE_FILE_NAME = "TaxiButtonData.xml";
	
    /**
     * IDs passed to NotificationManager.notify and cancel; each kind of notification replaces its
     * own earlier one because it reuses its ID.
     */
    static final int NOTIFICATION_ID_TAXI_PUSH = 1;
    static final int NOTIFICATION_ID_YELLOW_CARD = 2;
    static final int NOTIFICATION_ID_PUSH_ERROR = 3;
    static final int NOTIFICATION_ID_PUSH_AVAILABLE = 10;
    
	
    public final static String TREE_NAME = "dynoptions";
    
    /**
     * Actions of the broadcasts sent by parseHTTPResponse; receivers read the raw JSON from the
     * jsonstring extra.
     */
    public final static String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
    public final static String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";
	
    
	public static final String PREFS_NAME = "MyPrefsFile";
	
	public static int flagPolling=0;

	private String deviceID;
	
	 /**
	  * Created while the Application is constructed, so it posts to the main thread; service
	  * callbacks use it to move UI work there.
	  */
	 public final Handler handler = new Handler();

	/**
	 * Read by skipSplashActivity; the splash timer only acts while this is true.
	 */
	public static boolean splashactive=false;
	
	/**
	 * Shared address read by both forward geocoding requests; its street must be non-null before
	 * doRequestYahooGeocoding runs.
	 */
	public static Store.FavouriteLocation currentLocation = new Store.FavouriteLocation();
	
	//Handle, wenn Activity wieder aktiv wird
	public static void handleTopActivityResumed(Activity activity)
	{
		// Records the activity so that later dialogs, such as the red card or push messages,
		// attach to the screen in front.
		TaxiApplication self=TaxiApplication.getInstance(activity);
		self.myTopActivity = activity; // aktuelle Activity
		Log.d(TAG,"handleTopActivityResumed");
		Log.d(TAG,"FlagPolling: " + flagPolling);
	}
	
	//Activity wird deaktiviert
	public static void handleTopActivityPaused(Activity activity)
	{
		TaxiApplication self=TaxiApplication.getInstance(activity);
		Log.d(TAG,"handleTopActivityPaused");
		// Clears only if the pausing activity is still the recorded one, so a newer activity that
		// already resumed is not lost.
		if (self.myTopActivity == activity)
		{
			self.myTopActivity = null;
			Log.d(TAG,"myTopActivity = null");
		}
	}
	
// Wird vom Timer aufgerufen, um die SplashActivity zu verlassen
	public void skipSplashActivity()
	{
		Log.d("Taxi-eng","skipSplashActivity - Timer fires");
			
		// Acts only while the splash screen is showing; myTopActivity must be non-null here
		// because it starts the next screen.
		if (TaxiApplication.splashactive==true)
		{
			Log.d("Taxi-eng","start Overview on top of SplashActivity");

		// Without a DataManager token the overview opens; with one, the polling screen is reopened
		// from the saved city and time.
		if (DataManager.token==null)
			{
				
		    	myTopActivity.startActivity(new Intent(myTopActivity, OverviewActivity.class));
			}
			else 
				startPollingActivity(myTopActivity);
		}
	}
	
	
	//Timer, um Splash-Screen nach X ms zu deaktivieren
	//Zuerst wird Timer gestartet
	public void makeSplashInvisible()
	{
		
		Log.d("Taxi-eng","makeSplashInvisible - StartTimer");
		// The splash screen is left after Interval_CheckContract ms.
		handler.postDelayed(new Runnable()
   		{public void run()
   		{
	     	skipSplashActivity();
   		}	            
   		},Interval_CheckContract);
	}

	public void onCreate()
	{
		super.onCreate();
		Log.i("Taxi-eng", "onCreate()");
		// Default coordinates, so currentLocation has values before any location is obtained.
		currentLocation.latitude = 53;
		currentLocation.longitude = 10;

		radarreichweite = 7;
		zipcode = 22111;
		m_AllowRadar = true;
		m_RadarRunning = false;
 	
		// Loads the store into the store field; later request builders read store.userData
		// directly and rely on this load.
		getStore();		
		// The service is started early so tService is usually set before the first request; the
		// device ID is resolved now and cached.
		doStartService();
		String devid = getDeviceID();
		Log.d("Taxi-eng", "" + devid);
	}
    
	/**
	 * Uses the PREFS_NAME file, which differs from the class-named preferences file used for the
	 * device ID and the yellow-card count.
	 */
	public SharedPreferences getSharedPreferences(){
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return settings;
	}
	
	
	public void onTerminate()
	{	
		super.onTerminate();
		Log.d("Taxi-eng", "Terminating App" );
		
		// Sets the radar flag so that getRadarInfo returns early.
		stopRadarInfo();
	}
	
	private void doStartService()
	{
		Log.i("Taxi-eng", "doStartService");
		startService(new Intent(this, TaxiService.class));
	}

	public void getRadarInfo()
	{	
		// Returns at once while stopRadarInfo has blocked the radar, and marks it as not running;
		// resetRadarInfo lifts the block.
		if (m_AllowRadar == false)
		{
			Log.d("Taxi-eng", "getRadarInfo blocked");
			m_RadarRunning = false;
			return;
		}
	}
	
	
	
	public void resetRadarInfo()
	{
			Log.d("Taxi-eng", "resetRadarInfo" );
			
			m_AllowRadar = true;
	  
	}

	public void stopRadarInfo()
	{
		Log.d("Taxi-eng", "stopRadarInfo" );
		
		m_AllowRadar = false;
	}	
	
	public static void startSplashActivity(Activity activity)
	{
		TaxiApplication self=TaxiApplication.getInstance(activity);
		self.doStartSplashActivity();
	}
	
	private void doStartSplashActivity()
	{
		// NEW_TASK is needed because the Application context is not an activity; CLEAR_TOP brings
		// an existing SplashActivity forward and removes the screens above it.
		startActivity(new Intent(this, SplashActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));	
	}	
	
	/**
	 * The one foreground call waiting for an answer. It is set by doRequestServerCall, cleared in
	 * processServerResponse, and resent by processServiceCreated when the service starts late.
	 */
	ServerCall pendingServerCall;
	private PowerManager.WakeLock pushWakeLock;
	/**
	 * Milliseconds until the next push reconnect. It grows by one minute per failure, is capped at
	 * 30 minutes, and is reset to 0 on connect.
	 */
	private int retryPushConnectionDelay;
	private TaxiService tService;
	/**
	 * Cached Store, loaded lazily by getStore and written by doStoreAppData.
	 */
	private Store store;
	
	private void doRequestServerCall(ServerCall newServerCall)
	{
		// Only one foreground call may wait at a time; a second request before the first answer
		// throws an Error instead of being queued.
		if (this.pendingServerCall!=null) throw new Error("this.pendingServerCall!=null");
		if (newServerCall!=null)
		{
			// Shows a non-cancelable busy dialog on the calling activity, which
			// processServerResponse dismisses. busyDialogMessage wins over the resource ID when
			// both are set.
			AlertDialog.Builder adb=new AlertDialog.Builder(newServerCall.pendingActivity);
			adb.setCancelable(false);
			if (newServerCall.busyDialogMessage!=null)
				adb.setMessage(newServerCall.busyDialogMessage);
			else
				adb.setMessage(newServerCall.busyDialogMessageResId);
			newServerCall.busyDialog=adb.show();
		}
		// If the service is not running yet it is only started. The call is still stored as
		// pending below, and processServiceCreated sends it once the service reports in.
		if (this.tService==null)
		{
			Log.i("Taxi-eng", "doRequestServerCall this.tService==null");
			doStartService();
		}
		else
			this.tService.sendRequest(newServerCall);
		this.pendingServerCall=newServerCall;
	}
	
	public void doRequestYahooReverseGeocoding(double lat, double lng)
	{
		// Reverse lookup: the coordinates go straight into the location parameter, and the answer
		// arrives later in parseHTTPResponse tagged RequestType_YahooReverseGeocoding.
		String request = new String( "https://where.yahooapis.com/geocode?location=" + lat + "," + lng + "&flags=J&gflags=R&appid=" + YAHOOAPPID);
		doHttpRequest(request, RequestType_YahooReverseGeocoding);
	}
	
	public void doRequestOSMReverseGeocoding(double lat, double lng)
	{
		// The OSM reverse lookup asks for address details at zoom 18; the answer comes back tagged
		// RequestType_OSMReverseGeocoding.
		String request = new String( "https://nominatim.openstreetmap.org/reverse?format=json&lat=" + lat + "&lon=" + lng + "&zoom=18&addressdetails=1" );
		doHttpRequest(request, RequestType_OSMReverseGeocoding);	
	}

	public void doRequestYahooGeocoding()
	{
		Log.d("Taxi-eng","doRequestYahooGeocoding");
		// Spaces become plus signs. The whole URL then passes through the same replacement again,
		// so spaces in the city or house number are encoded too.
		String street = currentLocation.street.replaceAll(" ", "+");
		Log.d("Taxi-eng","Street: " + street );
		Log.d("Taxi-eng","Streetnumber: " + currentLocation.streetNumber );
		Log.d("Taxi-eng","City: " + currentLocation.city );
	
		String request = new String("https://where.yahooapis.com/geocode?house=" + currentLocation.streetNumber + "&street=" + street + "&city=" + currentLocation.city + "&country=DE&flags=J&appid=" + YAHOOAPPID).replaceAll(" ", "+");
		
		Log.d("Taxi-eng", "Request: " + request );
		doHttpRequest(request, RequestType_YahooGeocoding);
	}
	
	public void doRequestOSMGeocoding()
	{
		Log.d("Taxi-eng","doRequestOSMGeocoding");
		Log.d("Taxi-eng","Streetnumber"+ currentLocation.streetNumber);
		// Example: street Main Street, number 12 and city Springfield give the query
		// Main+Street+12+Springfield.
		String address_string = currentLocation.street + "+" + currentLocation.streetNumber + "+" + currentLocation.city;
		address_string = address_string.replace(" ", "+");
		Log.d("Taxi-eng","Adress: " + address_string );
		String request = new String("https://nominatim.openstreetmap.org/search?q=" + address_string + "&format=json");
		Log.d("Taxi-eng", "Request: " + request );
		doHttpRequest(request, RequestType_OSMGeocoding);
	}
	
	private void doRequestHiddenServerCall(ServerCall newServerCall)
	{
		// There is no busy dialog and no pendingServerCall here; when tService is null, only the
		// service start happens.
		if (this.tService==null)
		{
			
			Log.i("Taxi-eng", "doRequestHiddenServerCall this.tService==null");
			doStartService();
		}
		else
			this.tService.sendRequest(newServerCall);
	}
	
	private void doHttpRequest(String request, int type)
	{
		// Same pattern for raw HTTP requests. The type travels with the request so
		// parseHTTPResponse can route the answer.
		if (this.tService==null)
		{
			Log.i("Taxi-eng", "doRequestHiddenServerCall this.tService==null");
			doStartService();
		}
		else
			this.tService.sendHttpRequest(request, type);
	}
	
	
	// Wenn RequestType_YahooReverseGeocoding oder RequestType_OSMReverseGeocoding
	public void parseHTTPResponse(String response, int type)
	{
		// Forwards the raw response text without parsing it; any other type value is dropped
		// without a broadcast.
		if (type == RequestType_YahooReverseGeocoding || type == RequestType_OSMReverseGeocoding)
		{
			Log.d("Taxi-eng","Yahoo oder OSM Reverse Geocoding");
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCASTREVGEO);
			broadcastIntent.putExtra("jsonstring",response);
			TaxiApplication.this.sendBroadcast(broadcastIntent);
		}	
		// Wenn RequestType_YahooGeocoding oder RequestType_OSMGeocoding
		else if (type == RequestType_YahooGeocoding || type == RequestType_OSMGeocoding)
		{
			Log.d("Taxi-eng","Yahoo oder OSM Geocoding");
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCASTGEO);
			broadcastIntent.putExtra("jsonstring",response);
			TaxiApplication.this.sendBroadcast(broadcastIntent);
		}	
	}
	
	/**
	 * Registered means the stored user has both a non-empty userId and a non-empty password, which
	 * doHandleResponse_Registration takes from the registration reply.
	 */
	private boolean doCheckIsRegistered()
	{
		getStore();
		return
			store!=null && store.userData!=null &&
			store.userData.userId!=null && store.userData.password!=null &&
			store.userData.userId.length()!=0 && store.userData.password.length()!=0;
	}

	private void doStartRegistrationActivityIfNeeded(Activity pendingActivity)
	{
		//finish pending activity
		if (!doCheckIsRegistered())
		{
	    	// The current screen is finished first, so back navigation does not return to it; the
	    	// registration screen then starts as the top of a new task.
	    	pendingActivity.finish();
			startActivity(new Intent(this, RegistrationActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
	}
	
	public void handleMainActivityStart(Activity pendingActivity, boolean doPerformVesionCheck)
	{
		// Registered users only get the service started again; everyone else is sent to
		// registration.
		if (!doCheckIsRegistered())
		{
			doStartRegistrationActivityIfNeeded(pendingActivity);
		}
		else
		{
			doStartService();
		}
	}
	
	private void doShowErrorDialog(Activity pendingActivity, String title, String message)
	{
		// Cancelable dialog whose OK only closes it; used when the user may stay on the current
		// screen.
		new AlertDialog.Builder(pendingActivity)
		.setTitle(title)
		.setMessage(message)
		.setCancelable(true)
		.setPositiveButton(R.string.Button_OK, null)
		.show();
	}
	
	/**
	 * Shared OK handler for fatal dialogs; it leaves the app for the home screen.
	 */
	class MyStartHomeScreenClickListener implements DialogInterface.OnClickListener
	{
		public void onClick(DialogInterface arg0, int arg1)
		{
			doStartHomeScreen();
		}
	}
	
	private void doShowErrorDialogAndExit(Activity pendingActivity, String title, String message)
	{
		// Non-cancelable, so the user must press OK, which sends the app to the home screen.
		new AlertDialog.Builder(pendingActivity)
		.setTitle(title)
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(R.string.Button_OK, new MyStartHomeScreenClickListener())
		.show();
	}
	
	private void doStartHomeScreen()
	{
		// Launching the HOME category hands control to the launcher; the current top activity is
		// then finished if one is known.
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		if (myTopActivity!=null) myTopActivity.finish();
	}
	
	/**
	 * Formats an ISO time from the server with a localized pattern and inserts it into a localized
	 * message; if parsing fails, the raw ISO string is inserted instead.
	 */
	private String doGetTextWithDate(int resIdMessage, int resIdTimeFormat, String isoTimeString)
	{
		String dateString = isoTimeString;
		try
		{
			Date date = DateConversion.convertFromIsoTimeString(isoTimeString);
			SimpleDateFormat df = new SimpleDateFormat(getText(resIdTimeFormat).toString());
			dateString = df.format(date);
		}catch(ParseException ex){}
		String message = String.format(getText(resIdMessage).toString(), dateString);
		return message;
	}
	
	private void doShowError_RedCard(String isoTimeString)
	{
		// A red card that arrives while no screen is in front is dropped, not turned into a
		// notification.
		if (myTopActivity==null)
		{
			Log.d(TAG, "ignore RedCard in back ground");
		}
		else
		{
			String message = doGetTextWithDate(R.string.Alert_UserLockedTill_Message, R.string.Alert_UserLockedTill_TimeFormat, isoTimeString);
			new AlertDialog.Builder(myTopActivity)
			.setTitle(R.string.Alert_UserLockedTill_Title)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(R.string.Button_OK, new MyStartHomeScreenClickListener()).show();
		}
	}
	
	/**
	 * Returns true when the caller must stop. That happens on a transport error (a fatal dialog
	 * showing the error name) or on a server USER_LOCKED error (the red card). Other server errors
	 * return false and are left to doTestResponseErrorAndShowErrorDialog, which is why callers
	 * chain the two with ||.
	 */
	private boolean doTestTransportErrorAndShowErrorDialog(ServerCall serverCall)
	{
		boolean result;
		if (serverCall.transportError!=ServerCall.TransportError.NO_ERROR)
		{
			doShowErrorDialogAndExit(serverCall.pendingActivity, getText(R.string.Alert_InternalError_Title).toString(),
				getText(R.string.Alert_InternalError_Message).toString()+"\n"+serverCall.transportError.toString());
			result=true;
		}
		else if (serverCall.responseData!=null && serverCall.responseData.error!=null)
		{
			// Only USER_LOCKED is handled here; every other code falls through to false.
			switch(TaxiButtonResponse.ErrorCodes.fromInt(serverCall.responseData.error.errorid))
			{
			case USER_LOCKED:doShowError_RedCard(serverCall.responseData.error.value);return true;
			}
			result=false;
		}
		else
			result=false;
			
		return result;
	}
	
	/**
	 * Turns a server field name into its on-screen label for error texts. Destination fields share
	 * the labels of the pickup fields, and unknown names are shown as sent; for example,
	 * deststreet gives the AddressEdit_Street label.
	 */
	private String doFormatWithLocalizedFieldName(int msgResId, String xmlFieldName)
	{
		int localizedFiledResId=0;
		if ("lastname".equals(xmlFieldName)) localizedFiledResId=R.string.Login_LastName;
		else if ("forename".equals(xmlFieldName)) localizedFiledResId=R.string.Login_FirstName;
		else if ("phone".equals(xmlFieldName)) localizedFiledResId=R.string.Login_Phone;
		else if ("time".equals(xmlFieldName)) localizedFiledResId=R.string.TaxiCall_Time;
		else if ("street".equals(xmlFieldName)) localizedFiledResId=R.string.AddressEdit_Street;
		else if ("streetnumber".equals(xmlFieldName)) localizedFiledResId=R.string.AddressEdit_Streetnumber;
		else if ("city".equals(xmlFieldName)) localizedFiledResId=R.string.AddressEdit_City;
		else if ("deststreet".equals(xmlFieldName)) localizedFiledResId=R.string.AddressEdit_Street;
		else if ("deststreetnumber".equals(xmlFieldName)) localizedFiledResId=R.string.AddressEdit_Streetnumber;
		else if ("destcity".equals(xmlFieldName)) localizedFiledResId=R.string.AddressEdit_City;
			
		String localizedFieldName = xmlFieldName;
		if (localizedFiledResId!=0) localizedFieldName = getText(localizedFiledResId).toString();
		
		String msg = String.format(getText(msgResId).toString(), localizedFieldName);
		return msg;
	}
	
	// Zeigt bei Fehlern in der Antwort einen Dialog an und liefert true, sonst false
	private boolean doTestResponseErrorAndShowErrorDialog(ServerCall serverCall, boolean exitOnError)
	{
		TaxiButtonResponse response = serverCall.responseData;
		boolean result;
		// A missing response counts as a parse error and is shown as a fatal transport error.
		if (response==null)
		{
			serverCall.transportError=ServerCall.TransportError.ERROR_PARSE_RESPONSE;
			doTestTransportErrorAndShowErrorDialog(serverCall);
			result=true;
		}
		else if (response.error!=null)
		{
			TaxiButtonResponse.ErrorCodes error = TaxiButtonResponse.ErrorCodes.fromInt(response.error.errorid);
			// A code that fromInt does not know is shown as an internal error with the raw id and
			// value, and the app exits.
			if (error==null)
			{
				doShowErrorDialogAndExit(serverCall.pendingActivity, getText(R.string.Alert_InternalError_Title).toString(),
					getText(R.string.Alert_InternalError_Message).toString()+"\nid="+response.error.errorid+"\n"+response.error.value);
				result=true;
			}
			else
			{
				// title and msg stay null unless a case builds its text directly; resource IDs are
				// resolved after the switch.
				String title=null,msg=null;
				int msgResId=0,titleResId=0;
				boolean res=false;
				switch(error)
				{
				case GENERAL:
					titleResId=R.string.Alert_GeneralError_Title;
					msgResId=R.string.Alert_GeneralError_Message;
					break;
				// This case and the next two force exitOnError even when the caller passed false,
				// so the user leaves the app after pressing OK.
				case LOGIN_FAILED:
					exitOnError=true;
					titleResId=R.string.Alert_UserLoginFailed_Title;
					msgResId=R.string.Alert_UserLoginFailed_Message;
					break;
				case NO_MORE_REGISTRATIONS_ALLOWED:
					exitOnError=true;
					titleResId=R.string.Alert_NoMoreRegistrationsAllowed_Title;
					msgResId=R.string.Alert_NoMoreRegistrationsAllowed_Message;
					break;
				// Shows only the red card; setting res skips the generic dialog below.
				case USER_LOCKED:
					res=true;
					doShowError_RedCard(serverCall.responseData.error.value);
					break;
				case TO_MANY_UNANSWERED_REQUESTS:
					exitOnError=true;
					titleResId=R.string.Alert_ToManyUnansweredRequests_Title;
					// Here the error value holds an ISO time, which doGetTextWithDate inserts into
					// the message.
					msg = doGetTextWithDate(R.string.Alert_ToManyUnansweredRequests_Message, R.string.Alert_ToManyUnansweredRequests_TimeFormat, serverCall.responseData.error.value);
					break;
				case MISSING_REQUEST_PARAM:
					titleResId=R.string.Alert_MissingParameter_Title;
					msgResId=R.string.Alert_MissingParameter_Message;
					// Here the error value names the faulty field, such as phone, which becomes
					// its localized label.
					msg=doFormatWithLocalizedFieldName(msgResId, serverCall.responseData.error.value);
					break;
				case INVALID_REQUEST_PARAM:
					titleResId=R.string.Alert_InvalidParameter_Title;
					msgResId=R.string.Alert_InvalidParameter_Message;
					msg=doFormatWithLocalizedFieldName(msgResId, serverCall.responseData.error.value);
					break;
				}
				if (!res)
				{
					if (title==null)
					{
						// Cases without their own title or message fall back to the internal-error
						// texts, with the enum name, id and value appended.
						if (titleResId==0) titleResId=R.string.Alert_InternalError_Title;
						title = getText(titleResId).toString();
					}
					if (msg==null)
					{
						if (msgResId!=0)
							msg = getText(msgResId).toString();
						else
							msg = getText(R.string.Alert_InternalError_Message).toString()+"\nid="+error+"\n"+response.error.errorid+"\n"+response.error.value;
					}
					if (exitOnError)
						doShowErrorDialogAndExit(serverCall.pendingActivity, title, msg);
					else
						doShowErrorDialog(serverCall.pendingActivity, title, msg);
				}
				// Any server error makes this true, even when no generic dialog was shown, as for
				// USER_LOCKED.
				result=true;
			}
		}
		else
			result=false;
			
		return result;
	}
	
	/**
	 * The application context of any context in this app is this class, so the cast yields the
	 * single instance.
	 */
	public static TaxiApplication getInstance(Context context)
	{
		return (TaxiApplication)context.getApplicationContext();
	}
	
	/**
	 * Creates missing user data with the phone number from TelephonyManager filled in; it stays in
	 * memory only until something calls doStoreAppData.
	 */
	public Store.UserData getUserData()
	{
		Store myStore=getStore();
		if (myStore.userData==null)
		{
			TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			myStore.userData = new Store.UserData();
			myStore.userData.phone = tm.getLine1Number();
		}
		return myStore.userData;
	}
	
	
	/**
	 * A partial wake lock keeps the CPU running while the screen is off. Acquire and release
	 * happen only on a change of state, and each is paired with registering or unregistering the
	 * service's receiver, so tService must be set before either.
	 */
	public void setWakeLock(boolean lock)
	{
		if (lock)
		{
			if (this.pushWakeLock==null)
			{
				this.pushWakeLock=((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,TAG);
				this.pushWakeLock.acquire();
				this.tService.registerReceiver();
				Log.d(TAG,"!!!!!!!!!!!!!!pushWakeLock active!");
			}
		}
		else if (!lock && this.pushWakeLock!=null)
		{
			this.pushWakeLock.release();
			this.pushWakeLock=null;
			this.tService.unregisterReceiver();
		}
	}
	
	
	public List<Store.FavouriteLocation> getFavouriteLocations()
	{
		Store myStore=getStore();
		return myStore.favorits;
	}
	
	
	/**
	 * Sorts the stored list in place by lastTour, oldest first, then reverses it, so callers get
	 * the most recent tour first; for example, tours on days 1, 3 and 2 come back as 3, 2, 1.
	 */
	public List<Store.Taxi> getTaxiHistory()
	{
		Store myStore=getStore();
		if (myStore.taxis!=null)
		{
			Collections.sort(myStore.taxis,new Comparator<Store.Taxi>(){
				public int compare(Store.Taxi lhs,Store.Taxi rhs)
				{return lhs.lastTour.compareTo(rhs.lastTour);
			}});
			Collections.reverse(myStore.taxis);
		}
		return myStore.taxis;
	}
	
	/**
	 * The caller's userData is kept as originalRequestData; on success,
	 * doHandleResponse_Registration adds the server's credentials to it and makes it the stored
	 * user. updateFlag goes to the server as the text 1 or 0.
	 */
	public void startRegistration(Activity activity, Store.UserData userData, boolean updateFlag)
	{
		ServerCall newServerCall= new ServerCall();
		newServerCall.busyDialogMessageResId=R.string.BusyMsg_Register;
		newServerCall.pendingActivity=activity;
		newServerCall.requesttype=ERequestTypeRegistration;
		newServerCall.responseHandler=new ServerResponseHandler()
			{public void handleServerResponse(ServerCall serverCall)
			{doHandleResponse_Registration(serverCall);
			}};
		newServerCall.originalRequestData=userData;
		TaxiButtonRequest.Register r=new TaxiButtonRequest.Register();
		r.deviceid=getDeviceID();
		r.firstname=userData.foreName;
		r.lastname=userData.lastName;
		r.phone=userData.phone;
		r.system = DataManager.androidos;
		r.version = DataManager.bundleVersion;
		r.pushtoken = DataManager.pushToken;
		r.bundleid = DataManager.bundleid;
		if(updateFlag)
			r.update = new String("1");
		else
			r.update = new String("0");
		
		newServerCall.responseData=new  TaxiButtonResponse();
		newServerCall.requestData=r;
		doRequestServerCall(newServerCall);
	}
	

	private void doHandleResponse_Registration(ServerCall serverCall)
	{
		// On either kind of error the dialog has already been shown and nothing is stored.
		Store.UserData newUserData = (Store.UserData)serverCall.originalRequestData;
		if (doTestTransportErrorAndShowErrorDialog(serverCall) || doTestResponseErrorAndShowErrorDialog(serverCall,false))
			return;
		TaxiButtonResponse response = serverCall.responseData;
		// A reply without a registration part is treated as unparsable.
		if (response.registration==null)
		{
			//logical error
			serverCall.transportError=ServerCall.TransportError.ERROR_PARSE_RESPONSE;
			doTestTransportErrorAndShowErrorDialog(serverCall);
		}
		else
		{
		
			newUserData.userId=response.registration.username;
			newUserData.password=response.registration.password;
			newUserData.androidPushRegistrationData=response.registration.androidPushRegistrationData;
			
			if(newUserData.androidPushRegistrationData != null)
			{
				Log.d("Taxi-eng" ,"PushregistrationData");
				Log.d("Taxi-eng" ,"deviceid: " + newUserData.androidPushRegistrationData.deviceid);
				Log.d("Taxi-eng" ,"xmppid: " + newUserData.androidPushRegistrationData.xmppid);
				Log.d("Taxi-eng" ,"xmpport: " + newUserData.androidPushRegistrationData.xmpport);
				Log.d("Taxi-eng" ,"xmppass: ***");
				Log.d("Taxi-eng" ,"xmppserver: " + newUserData.androidPushRegistrationData.xmppserver);
				Log.d("Taxi-eng" ,"xmppservice: " + newUserData.androidPushRegistrationData.xmppservice);
			}
			// The new user is saved to disk, the service is started again, and the overview opens
			// as a fresh task.
			Store myStore = getStore();
			myStore.userData = newUserData;
			doStoreAppData();
			doStartService();
			
			// Wenn Registrierung funktioniert zur OverviewActivity weiterleiten
			startActivity(new Intent(this, OverviewActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
	}

	/**
	 * Returns null instead of throwing when the key is missing or cannot be read as a string, so
	 * callers test answer for null.
	 */
	public String getJSONString(JSONObject job, final String key)
	{
		String result = null;
		try
		{
			result = job.getString(key);
		}
		catch( JSONException e) 
		{
			e.printStackTrace();
			return null;
		}
		return result;
	}

	// JSON und XML
	public void attachOptionsToRoot(Document doc)
	{
		Element root = doc.getRootElement();
		
		Element options = new Element("options");
		root.addContent(options);
		// jarrMoreOptions enthält die Zusatzoptionen
		final JSONArray formdata = DataManager.jarrMoreOptions;
		
		for(int i=0; i < formdata.length(); i++)
		{
			try
			{
				// Array ist ein weiteres Array!
				final JSONArray header = formdata.getJSONArray(i);
				// Aus dem Array wird der erste Eintrag extrahiert, dieser enthält den Typ
				final String typname = (String) header.get(0);
				
				// Single-value types become one element named after the widget, with the answer as
				// its text; for example, name luggage with answer 2 gives an element luggage
				// containing 2.
				if(typname.equals("text")||typname.equals("select")||typname.equals("checkbox")||typname.equals("date"))
				{
					// Aus dem Array wird der zweite Eintrag extrahiert, dieser enthält das Widget-Objekt
					final JSONObject widget = (JSONObject) header.get(1);
					final String xmlname = getJSONString(widget, "name");
					final String answer = getJSONString(widget, "answer");
					if(answer!=null)
					{				
						Log.d("Taxi-eng","Answer ungleich null");
						Element subnode = new Element(xmlname).setText(answer);
						options.addContent(subnode);
					}
					else
					{
						Log.d("Taxi-eng","Answer ist null");
					}
				}
				else if(typname.equals("multiple"))
				{
					// Aus dem Array wird der zweite Eintrag extrahiert, dieser enthält das Widget-Objekt
					final JSONObject widget = (JSONObject) header.get(1);
					final String xmlname = getJSONString(widget, "name");
					
					// Enthält komma-separierte Antworten z.B. von Checkbox-Multiple Abfragen
					final String answer = getJSONString(widget, "answer");				
					if(answer!=null)
					{				
						// Comma-separated answers give one value child per part: answer a,b gives
						// an element with two value children, a and b. An empty answer gives one
						// empty value child, because split returns a single empty string.
						String[] separated = answer.split(",");
						if(separated.length > 0)
						{
							Element subnode = new Element(xmlname);
							options.addContent(subnode);
							
							for(int k=0; k < separated.length; k++)
							{
								final String value = separated[k];						
								subnode.addContent(new Element("value").setText(value));
							}
						}
						Log.d("Taxi-eng","Answer ungleich null");
					}
					else
					{
						Log.d("Taxi-eng","Answer ist null");
					}
				}					
			}
			catch(JSONException e)
			{
				e.printStackTrace();
				Log.d("Taxi-eng", "JSONException");
			}
		}		
	}
	

	/**
	 * The request is a clone of the caller's data with the stored credentials and app version set
	 * on the copy, not on data; the store field must already be loaded, as onCreate does.
	 */
	public void startTaxiEvaluate(Activity activity, TaxiButtonRequest.TaxiEvaluate data)
	{
		ServerCall newServerCall= new ServerCall();
		
		newServerCall.busyDialogMessageResId=R.string.BusyMsg_TaxiEvaluate;
		newServerCall.pendingActivity=activity;
		newServerCall.responseData=new TaxiButtonResponse();
		newServerCall.requesttype=ERequestTypeTaxiCall;
		
		newServerCall.responseHandler=new ServerResponseHandler()
		{
			public void handleServerResponse(ServerCall serverCall)
			{
				doHandleResponse_TaxiEvaluate(serverCall);
			}
		};
		
		newServerCall.originalRequestData=data;
		TaxiButtonRequest.TaxiEvaluate r = (TaxiButtonRequest.TaxiEvaluate)data.clone();
		r.username = store.userData.userId;
		r.password = store.userData.password;
		r.version = DataManager.bundleVersion;
		r.pushtoken = DataManager.pushToken;
		r.bundleid = DataManager.bundleid;
		newServerCall.requestData=r;
		
		// The request XML is parsed again with JDOM only to attach the options element, then
		// pretty-printed into xmlstring.
		String xmldata = r.toXML();
		Log.d("Taxi-eng", "Anfang XML Daten");
		Log.d("Taxi-eng", "XML length: "+xmldata.length());
		Log.d("Taxi-eng", "Ende XML Daten");
		
		// JDOM, um die Zusatzoptionen anzuhängen
		SAXBuilder builder = new SAXBuilder();
		try {
			Reader reader = new StringReader(xmldata);
			Document document = builder.build(reader);
			attachOptionsToRoot(document);
		
			XMLOutputter xmlOutput = new XMLOutputter();
			xmlOutput.setFormat(Format.getPrettyFormat());
			
			String output = xmlOutput.outputString(document);
			newServerCall.xmlstring = output;
		}
		catch (IOException io) {
		    System.out.println(io.getMessage());
		    Log.d("Taxi-eng", "IOException");
		}
		catch (JDOMException jdomex) {
		    System.out.println(jdomex.getMessage());
		    Log.d("Taxi-eng", "JDOMException");
		}	
		doRequestServerCall(newServerCall);
		
	} 
	
	// Um Polling fragen zu starten
	public void startPollingActivity(Activity pendingActivity) 
    {
    	Intent i = new Intent(pendingActivity, TaxiWaehlenActivity.class);
        String city = DataManager.savedCity;
        String time = DataManager.savedTime;
        // savedTime must be a decimal count of milliseconds, the form
        // doHandleResponse_TaxiEvaluate passes to saveRequestTimeAndCity; Long.parseLong throws on
        // null or any other text.
        long parsedTime = Long.parseLong(time);
    	i.putExtra( "city", city );
    	i.putExtra( "time", parsedTime );
    	pendingActivity.startActivity(i);
    }

	void doHandleResponse_TaxiEvaluate(ServerCall serverCall)
	{
		Log.d("Taxi-eng","doHandleResponse_TaxiEvaluate");
		
		// Alle Zeitfenster wieder löschen
		DataManager.dateTime = null;
		DataManager.strTime = null;
		
		// On either kind of error, the request token kept by DataManager is deleted before
		// returning.
		if(doTestTransportErrorAndShowErrorDialog(serverCall))
		{
			DataManager.deleteRequestToken(serverCall.pendingActivity);
			return;
		}
		else if(doTestResponseErrorAndShowErrorDialog(serverCall,false))
		{
			DataManager.deleteRequestToken(serverCall.pendingActivity);
			return;
		}
		else
		{

			Intent i = new Intent(serverCall.pendingActivity, TaxiWaehlenActivity.class);
	        if (serverCall.responseData.taxicall!= null)
	        {
	        	Log.d("Taxi-eng","Requesttoken is: " + serverCall.responseData.taxicall.requesttoken);
	        	DataManager.saveRequestToken(this, serverCall.responseData.taxicall.requesttoken);
	        }
	        else
	        {
	        	Log.d("Taxi-eng","Taxicall is nil" );
	        }
	      		
			// The polling screen gets the pickup time in milliseconds: the requested pickuptime
			// when it parses, otherwise the current time, as when pickuptime is absent.
			long time = System.currentTimeMillis();
			TaxiButtonRequest.TaxiEvaluate request = (TaxiButtonRequest.TaxiEvaluate) serverCall.requestData;
			
			if(request.pickuptime != null) 
			{
				Date date = null;
				try
				{
					date = DateConversion.convertFromIsoTimeString(request.pickuptime);
					time = date.getTime();
			
				} catch (ParseException e) {
			
				}
			}
			
			i.putExtra( "city", request.city );
			i.putExtra( "time", time );
			
			// Stored as decimal text, the form startPollingActivity parses later.
			DataManager.saveRequestTimeAndCity(serverCall.pendingActivity, new String(""+time), request.city);
			serverCall.pendingActivity.startActivity(i);
			}
	}
	
	public void abbortGetTaxis()
	{
		// No responseHandler is set, so processServerResponse runs no handler for the answer to
		// this call.
		ServerCall newServerCall=new ServerCall();
		TaxiButtonRequest.GetTaxis r=new TaxiButtonRequest.GetTaxis();
		r.username=store.userData.userId;
		r.password = store.userData.password;
		newServerCall.requestData=r;
		//use hidden
		doRequestHiddenServerCall(newServerCall);
	}
	
	
	public void startSetFavorite(Store.Taxi taxi)
	{
		// The request is sent hidden, the app returns to the splash screen at once, and a toast
		// names the taxi; the server's answer has no handler.
		ServerCall newServerCall=new ServerCall();
		TaxiButtonRequest.SetFavorite r=new TaxiButtonRequest.SetFavorite();
		r.userid=store.userData.userId;
		r.password = store.userData.password;
		r.nickid = taxi.nickId;
		newServerCall.requestData=r;
		//use hidden
		doRequestHiddenServerCall(newServerCall);
		doStartSplashActivity();
		
		String fmt = getText(R.string.TOAST_Taxi_StoredAsFavourite).toString();
		String txt = String.format(fmt, taxi.nickName);
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();  
	}
	
	public void startReportMisuse(TaxiButtonRequest.Misuse missuse, Store.Taxi taxi)
	{
		ServerCall newServerCall=new ServerCall();
		// The caller's report is cloned before the stored credentials are set on it.
		TaxiButtonRequest.Misuse r=(TaxiButtonRequest.Misuse)missuse.clone();
		r.userid=store.userData.userId;
		r.password = store.userData.password;
		newServerCall.requestData=r;
		//use hidden
		doRequestHiddenServerCall(newServerCall);
		doStartSplashActivity();
		
		String fmt = getText(R.string.TOAST_Taxi_SendMisuse).toString();
		String txt = String.format(fmt, taxi.nickName);
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();  
	}
	
	
	public void startGetTaxis(TaxiWaehlenActivity pendingActivity)
	{
		// Polls hidden, without a busy dialog and without becoming pendingServerCall; the answer
		// goes to the polling screen through doHandleResponse_GetTaxis.
		ServerCall newServerCall=new ServerCall();
		newServerCall.pendingActivity=pendingActivity;
		newServerCall.requesttype=ERequestTypePollingTaxi;
		newServerCall.responseData=new TaxiButtonResponse();
		newServerCall.responseHandler=new ServerResponseHandler()
		{public void handleServerResponse(ServerCall serverCall)
		{
			doHandleResponse_GetTaxis(serverCall);
		}};
		TaxiButtonRequest.GetTaxis r=new TaxiButtonRequest.GetTaxis();
		r.username=store.userData.userId;
		r.password = store.userData.password;
		r.version = DataManager.bundleVersion;
		newServerCall.requestData=r;
		r.pushtoken = DataManager.pushToken;
		r.bundleid = DataManager.bundleid;
		//use hidden
		doRequestHiddenServerCall(newServerCall);

	}
	
	private void doHandleResponse_GetTaxis(ServerCall serverCall)
	{
		// Answers are dropped while another foreground call is pending or once the polling screen
		// is no longer in front, so a stale poll does not update a hidden screen.
		if (this.pendingServerCall==null || this.pendingServerCall==serverCall) ;
		else
		{
			Log.v("Taxi-eng","Ignore doHandleResponse_GetTaxis other event pending");
			return;
		}
		if (this.myTopActivity!=serverCall.pendingActivity)
		{
			Log.v("Taxi-eng","Ignore doHandleResponse_GetTaxis screen not active");
			return;
		}
		//FIXME: use a handler in activity
		((TaxiWaehlenActivity)serverCall.pendingActivity).handleGetTaxis(serverCall.responseData);
	}
	
	
	public void startCallTaxi(Activity pendingActivity, Store.Taxi taxi)
	{
		// The taxi is first added to or updated in the history, then a confirmation is shown; OK
		// returns to the splash screen.
		doAddTaxi(taxi);
		String message = String.format(""+getText(R.string.Alert_SelectTaxiConfirmation_Message),taxi.nickName);
		new AlertDialog.Builder(pendingActivity)
		.setTitle(R.string.Alert_SelectTaxiConfirmation_Title)
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener()
		{public void onClick(DialogInterface dialog,int which)
		{
			doStartSplashActivity();
		}}).show();
	}
	
	private void doHandleResponse_CallTaxi(ServerCall serverCall)
	{
	}
	
	
	public void startSetUserData(Activity activity, Store.UserData userData)
	{
		ServerCall newServerCall= new ServerCall();
		newServerCall.busyDialogMessageResId=R.string.BusyMsg_UpdateProfile;
		newServerCall.pendingActivity=activity;
		newServerCall.responseHandler=new ServerResponseHandler()
		{public void handleServerResponse(ServerCall serverCall)
		{
			doHandleResponse_UserData(serverCall);
		}};
		newServerCall.originalRequestData=userData;
		// Sends the profile as a Register request with the device ID, but without system, version,
		// push token or update flag.
		TaxiButtonRequest.Register r=new TaxiButtonRequest.Register();
		r.deviceid=getDeviceID();
		r.firstname=userData.foreName;
		r.lastname=userData.lastName;
		r.phone=userData.phone;
		
		newServerCall.requestData=r;
		doRequestServerCall(newServerCall);
	}
	
	void doHandleResponse_UserData(ServerCall serverCall)
	{
		Store.UserData newUserData = (Store.UserData)serverCall.originalRequestData;
		if (doTestTransportErrorAndShowErrorDialog(serverCall) || doTestResponseErrorAndShowErrorDialog(serverCall,false))
		{
			return;
		}
		else
		{
			// Credentials and push data are not taken from the reply; they are copied from the
			// current stored user onto the new profile before it replaces that user.
			Store myStore = getStore();
			Store.UserData userData = myStore.userData;
			newUserData.userId=myStore.userData.userId;
			newUserData.password=myStore.userData.password;
			newUserData.androidPushRegistrationData=myStore.userData.androidPushRegistrationData;
			myStore.userData = newUserData;
			doStoreAppData();
			doStartSplashActivity();
		}
	}
	
	
	public void sortFavorites()
	{
		
		Store myStore=getStore();
		// favorits and favcounters are parallel lists, where entry i counts uses of favourite i;
		// sorting happens only when both have the same size.
		if(myStore.favorits!=null && myStore.favcounters!=null)
		{
			List<Store.FavouriteLocation> favs = myStore.favorits;
			List<Store.Haeufigkeit> fcts = myStore.favcounters;
			
			final int anzahlfavorits = favs.size();
			final int anzahlcounter = fcts.size();
			if(anzahlfavorits == anzahlcounter)
			{
				Log.d("Taxi-eng","Unsortierte Liste");
				for(int a=0;a<anzahlfavorits;a++)
				{
					Store.FavouriteLocation loc = favs.get(a);
					Store.Haeufigkeit ha = fcts.get(a);
					if(loc != null && ha != null)
					{
						Log.d("Taxi-eng",loc.city + " " + loc.street + " " + loc.streetNumber + " " + ha.counter);
					}
				}
				
				
				// Bubble sort by counter, largest first, swapping both lists together to keep them
				// aligned. Example: counters 1, 3, 2 become 3, 1, 2 and then 3, 2, 1 in the first
				// pass, and the second pass swaps nothing and ends the loop; equal counters are
				// never swapped, so ties keep their order.
				boolean unsortiert = true;
				while(unsortiert)
				{
					int counter1 = 0;
					int counter2 = 0;
					unsortiert = false;
					for(int i=0; i < fcts.size()-1; i++)
					{
						Store.Haeufigkeit fct = fcts.get(i);
						Store.Haeufigkeit next_fct = fcts.get(i+1);
						counter1 = fct.counter;
						counter2 = next_fct.counter;
						if(counter1<counter2)
						{
							Collections.swap(favs,i,i+1);
							Collections.swap(fcts,i,i+1);
							unsortiert = true;
						}
					}
				}
				
				// Saved to disk after sorting; the loop below only logs the new order.
				doStoreAppData();
				for(int a=0;a<anzahlfavorits;a++)
				{
					Store.FavouriteLocation loc = favs.get(a);
					Store.Haeufigkeit ha = fcts.get(a);
					if(loc != null && ha != null)
					{
						Log.d("Taxi-eng",loc.city + " " + loc.street + " " + loc.streetNumber + " " + ha.counter);
					}
				}
				
			}
		}
		}
	
	
	// Neue Favorit-Adresse in Liste schreiben
	public void addFavoriteLocation(Store.FavouriteLocation newLocation)
	{
		Log.d("Taxi-eng","addFavoriteLocation");
		Store.FavouriteLocation add = newLocation.clone();
		
		
		Store myStore=getStore();
		if (myStore.favorits==null)
		{
			myStore.favorits=new ArrayList<Store.FavouriteLocation>(10);
		}
		if (myStore.favcounters==null)
		{
			myStore.favcounters=new ArrayList<Store.Haeufigkeit>(10);
		}
		
		List<Store.Haeufigkeit> fcts = myStore.favcounters;
		int anzahlcounter = fcts.size();
		
		// Only locations with a non-empty street, number and city are counted or added; all others
		// leave both lists unchanged.
		if(newLocation!= null && newLocation.street !=null && newLocation.streetNumber!=null && newLocation.city != null)
		{
			if(!newLocation.street.equals("") && !newLocation.streetNumber.equals("") && !newLocation.city.equals("") )
			{
				// The key is the three fields joined without separators, so Main Street, 12 and
				// Springfield give Main Street12Springfield; checkFavListCompatibility builds the
				// same form.
				String identifier = newLocation.street + newLocation.streetNumber + newLocation.city;
				boolean gefunden = false;
				for(int j=0;j<anzahlcounter; j++)
				{
					Store.Haeufigkeit fct = fcts.get(j);
					// A known address only has its counter raised; the favourite is not added
					// again, so repeated use moves it up in the sort.
					if(fct != null && fct.identifier.equals(identifier) )
					{	
						gefunden = true;
						fct.counter++;
						Log.d("Taxi-eng","Erhoeht: " + fct.identifier + " auf " + fct.counter);
						
					}
				}
				
				if(gefunden == false)
				{
					Store.Haeufigkeit newfavcounter = new Store.Haeufigkeit();
					newfavcounter.identifier = identifier;
					newfavcounter.counter = 1;
					myStore.favorits.add(add);
					myStore.favcounters.add(newfavcounter);
					Log.d("Taxi-eng","Neu: " + newfavcounter.identifier + " auf " + newfavcounter.counter);
					doStoreAppData();
			
					String fmt = getText(R.string.TOAST_Location_StoredAsFavourite).toString();
					String txt = String.format(fmt, add.street + " " + add.streetNumber);
					Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();  
				}
			}
			
		}	
		// Sorting runs on every call, including when nothing was added.
		sortFavorites();
	}
	
	
	public void checkFavListCompatibility()
	{
		Log.d("Taxi-eng","Compatibility-Check");
		Store myStore=getStore();
		if (myStore.favorits==null)
		{
			myStore.favorits=new ArrayList<Store.FavouriteLocation>(10);
		}
		if (myStore.favcounters==null)
		{
			myStore.favcounters=new ArrayList<Store.Haeufigkeit>(10);
		}
		
		List<Store.FavouriteLocation> favs = myStore.favorits;
		List<Store.Haeufigkeit> fcts = myStore.favcounters;
		
		final int anzahlfavorits = favs.size();
		final int anzahlcounter = fcts.size();
		

		for(int i=0;i<anzahlfavorits;i++)
		{
			Store.FavouriteLocation loc = favs.get(i);
			if(loc != null && loc.street !=null && loc.streetNumber!=null && loc.city != null )
			{
			
			String identifier = loc.street + loc.streetNumber + loc.city;
			boolean gefunden = false;
			// Only counters present before the outer loop are searched, because anzahlcounter is
			// read once.
			for(int j=0;j<anzahlcounter; j++)
			{
				Store.Haeufigkeit fct = fcts.get(j);
				if(fct != null && fct.identifier.equals(identifier) )
				{	
					gefunden = true;
				}
			}
			
			if(gefunden == false)
			{
				Store.Haeufigkeit newfavcounter = new Store.Haeufigkeit();
				newfavcounter.identifier = identifier;
				newfavcounter.counter = 1;
				myStore.favcounters.add(newfavcounter);
				Log.d("Taxi-eng","Neu: " + newfavcounter.identifier + " auf " + newfavcounter.counter);
			}
		}
	}
		doStoreAppData();
		sortFavorites();
	}
	
	
	public void doAddTaxi(Store.Taxi newTaxi)
	{
		
		// Taxis are matched by nickId. A known taxi takes the new phone and nickname and keeps
		// whichever lastTour is later, a new one is appended as a copy, and the history is saved
		// after every call.
		Store.Taxi add = newTaxi.clone();
		boolean inList=false;
		Store myStore=getStore();
		if (myStore.taxis!=null)
		{
			int count = myStore.taxis.size();
			for (int i=0;i<count;i++)
			{
				Store.Taxi old = myStore.taxis.get(i);
				if (old.nickId.equals(add.nickId))
				{
					inList=true;
					old.phone = add.phone;
					old.nickName = add.nickName;
					if (old.lastTour.before(add.lastTour))
						old.lastTour = add.lastTour;
					break;
				}
			}
		}
		else
			myStore.taxis=new ArrayList<Store.Taxi>(10);
		
		if (!inList) myStore.taxis.add(add);
		doStoreAppData();

	}

	public void storeAppData()
	{
		doStoreAppData();
	}
	
	
	private void doStoreAppData()
	{
		// Nothing is written until getStore has loaded or created a store.
		if (this.store!=null)
		{
			try
			{
				// MODE_PRIVATE overwrites the whole file. Errors are only logged, so the
				// in-memory store can differ from disk after a failed write.
				FileOutputStream fos = openFileOutput(STORE_FILE_NAME,MODE_PRIVATE);
				this.store.toXML(fos);
				fos.close();
			}
			catch(FileNotFoundException ex) {ex.printStackTrace();}
			catch(IOException ex) {ex.printStackTrace();}
		}
	}
	
	public Store getStore()
	{
		// Loads once per process. Any failure to open or parse the file yields an empty Store,
		// which replaces the file on the next doStoreAppData, and the result is cached for all
		// later calls.
		if (this.store==null)
		{
			Store newStore=null;
			try{FileInputStream fis = openFileInput(STORE_FILE_NAME);newStore=Store.parseXML(fis);
				fis.close();
			}catch(Exception ex) {ex.printStackTrace();}
			if (newStore==null) newStore=new Store();
			this.store=newStore;
		}
		return this.store;
	}
	
	public String getDeviceID()
	{
		// Resolved once and cached. When the telephony ID is null or equals the fixed string
		// checked below, an ID saved in the class-named preferences is used instead; if none
		// exists, one is built from the prefix Emulator and the current time in milliseconds and
		// saved, so it stays the same on later runs.
		if (this.deviceID==null)
		{
			TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			this.deviceID = tm.getDeviceId();
			Log.i(TAG, "deviceID="+this.deviceID);
			if (this.deviceID==null || this.deviceID.equals("000000000000000"))
			{
			    SharedPreferences pref=getSharedPreferences(this.getClass().getSimpleName(),MODE_PRIVATE);
				deviceID=pref.getString("deviceID", null);
				Log.i(TAG, "pref.deviceID="+deviceID);
				if (this.deviceID==null)
				{
					SharedPreferences.Editor ed = pref.edit();
					deviceID="Emulator"+System.currentTimeMillis();
					ed.putString("deviceID", deviceID);
					// commit writes synchronously, so the generated ID is on disk before it is
					// returned.
					ed.commit();
				}
			}
			Log.i(TAG, "deviceID="+this.deviceID);
		}
		return this.deviceID;
	}

	/**
	 * One request, with everything needed to show progress, send it, and route the answer back.
	 */
	public static class ServerCall
	{
		/**
		 * Screen that owns the busy dialog and receives error dialogs; left null for calls without
		 * a screen.
		 */
		Activity pendingActivity;
		int busyDialogMessageResId;
		String busyDialogMessage;
		/**
		 * The caller's own object, such as the UserData to register, read back by the response
		 * handler.
		 */
		Object originalRequestData;
		ServerResponseHandler responseHandler;
		/**
		 * Set by doRequestServerCall and dismissed in processServerResponse when this call is the
		 * pending one.
		 */
		AlertDialog busyDialog;
		
		// ERequestType*
		public int requesttype = ERequestTypeOther;
		
		/**
		 * NO_ERROR means the transport succeeded; any other value makes
		 * doTestTransportErrorAndShowErrorDialog show its name in a fatal dialog.
		 */
		public enum TransportError{NO_ERROR, CANCELED, GENERAL_ERROR, ERROR_PREPARE_REQUEST, ERROR_CONNECT, ERROR_TRANSFER, ERROR_PARSE_RESPONSE};
		public TransportError transportError;
		
		// ------------------------------------
		// Was hier gespeichert wird geht zum SERVER
		public TaxiButtonRequest.RequestBase requestData;
		// ------------------------------------
		// XML-String mit angehängten Optionen
		public String xmlstring;
		// ------------------------------------
		public TaxiButtonResponse responseData;
	}
	
	
	/**
	 * Callback that processServerResponse runs on the main thread.
	 */
	interface ServerResponseHandler
	{
		void handleServerResponse(ServerCall serverCall);
	}
	
	/**
	 * Can be called from any thread, because the work is posted to the main-thread handler. For
	 * the pending foreground call, the busy dialog is closed and the slot freed before its handler
	 * runs, so the handler may start the next foreground call without hitting the Error in
	 * doRequestServerCall.
	 */
	public void processServerResponse(final ServerCall serverCall)
	{
		handler.post(new Runnable(){public void run()
		{
			if (serverCall==pendingServerCall)
			{
				serverCall.busyDialog.dismiss();
				pendingServerCall=null;
			}
			if (serverCall.responseHandler!=null)
			{
				serverCall.responseHandler.handleServerResponse(serverCall);
			}
			// Every answer, foreground or hidden, is checked for a changed yellow-card count.
			doCheckYellowCard(serverCall.responseData);
		}});
	}
	
	/**
	 * Compares the server's count with the one stored in the class-named preferences, which is 0
	 * if absent. Any change is saved, but only a rise notifies: with 1 stored and 2 received, 2 is
	 * saved and the notification shows; a later 0 is saved silently.
	 */
	private void doCheckYellowCard(TaxiButtonResponse response)
	{
		if (response==null || response.yellowCardCount==null) return;
		int newYellowCardCount = response.yellowCardCount;
		final SharedPreferences pref=getSharedPreferences(this.getClass().getSimpleName(),MODE_PRIVATE);
		int oldYellowCardCount = pref.getInt("yellowCardCount",0);
		if (newYellowCardCount!=oldYellowCardCount)
		{
			SharedPreferences.Editor ed = pref.edit();
			ed.putInt("yellowCardCount", newYellowCardCount);
			ed.commit();
			if (newYellowCardCount>oldYellowCardCount)
			{
				CharSequence statusTitle = getText(R.string.Notifification_YellowCardReceived_StatusTitle);
				CharSequence notificationTitle = getText(R.string.Notifification_YellowCardReceived_Title);
				CharSequence notificationMessage = getText(R.string.Notifification_YellowCardReceived_Message);
				CharSequence longTitle = getText(R.string.Alert_YellowCardReceived_Title);
				CharSequence longMessage = getText(R.string.Alert_YellowCardReceived_Message);
				CharSequence longButton = getText(R.string.Button_OK);
			    NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	            Notification notification = new Notification(R.drawable.icon_push_notification,statusTitle, System.currentTimeMillis());
	            // AUTO_CANCEL removes the notification when tapped; tapping opens MessageActivity
	            // with the long title, message and button text as extras.
	            notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    		notification.defaults = Notification.DEFAULT_ALL;
	            Intent notificationIntent = new Intent(this, MessageActivity.class)
	            	.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
	            	.putExtra("titel", longTitle)
	            	.putExtra("message", longMessage)
	            	.putExtra("button", longButton);
	            // FLAG_UPDATE_CURRENT makes the pending intent carry these extras even if one for
	            // MessageActivity already exists.
	            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
	            notification.setLatestEventInfo(TaxiApplication.this, notificationTitle,notificationMessage, contentIntent);
	            notificationManager.notify(NOTIFICATION_ID_YELLOW_CARD, notification);
			}
		}
	}

	private void doHandlePushMessage(final TaxiButtonResponse.PushMessage pushMsg)
	{	
	     
	   Log.d("Taxi-eng","doHandlePushMessage");
	   
	   // With a screen in front, the message appears as a dialog; otherwise it becomes a
	   // notification that opens MessageActivity.
	   if (myTopActivity!=null)
	   {
		    new AlertDialog.Builder(myTopActivity)
			.setMessage(pushMsg.message)
			.setPositiveButton(R.string.Button_OK,null).show();
	   }
	   else
	   {
		    NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            Notification notification = new Notification(R.drawable.icon_push_notification,getText(R.string.Notification_StatusTitle_TAXI_PUSH), System.currentTimeMillis());
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
    		notification.defaults = Notification.DEFAULT_ALL;
    		Intent notificationIntent = new Intent(this, MessageActivity.class)
            	.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            	.putExtra("titel", getText(R.string.Notification_AlertTitle_TAXI_PUSH))
            	.putExtra("message", pushMsg.message)
            	.putExtra("button", getText(R.string.Button_OK));
           
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setLatestEventInfo(TaxiApplication.this, getText(R.string.Notification_StatusTitle_TAXI_PUSH),
            	pushMsg.message, contentIntent);
            notificationManager.notify(NOTIFICATION_ID_TAXI_PUSH, notification);
	   }
	}

	public void processPushMessage(final TaxiButtonResponse.PushMessage pushMsg)
	{
		// Called from the service; the post moves the dialog or notification work onto the main
		// thread.
		handler.post(new Runnable()
		{
			public void run()
			{
				doHandlePushMessage(pushMsg);
			}
		});
	}

	private void doHandlePushConnectionEvent(boolean isConnected)
	{
		Log.d("Taxi-eng","doHandlePushConnectionEvent isConnected="+isConnected);
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// A successful connection clears the error notification, resets the backoff, and starts
		// the regular keep-alive timer.
		if (isConnected)
		{
			notificationManager.cancel(NOTIFICATION_ID_PUSH_ERROR);
			retryPushConnectionDelay=0;
			tService.startKeepAliveTimer(TaxiService.PUSH_KEEP_ALIVE_INTERVALL);
		}
		else if (getPushRegistrationData()!=null)
		{
			// Backoff for reconnecting: each failure adds one minute, capped at 30 minutes.
			// Example: three failures in a row give 180000 ms, and from the thirtieth on the value
			// stays at 1800000 ms.
			retryPushConnectionDelay+=1000*60;
			if (retryPushConnectionDelay>1000*60*30)
				retryPushConnectionDelay=1000*60*30;
			Log.d("Taxi-eng", "try reconnect in after="+retryPushConnectionDelay);
			if (tService!=null)
				tService.startKeepAliveTimer(retryPushConnectionDelay);
			// The permanent push-available notification is removed while disconnected.
			notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
			Notification notification = new Notification(R.drawable.ic_push_error,getText(R.string.Notification_StatusTitle_PUSH_ERROR), System.currentTimeMillis());
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            Intent notificationIntent = new Intent(this, TaxiService.class);
            PendingIntent contentIntent = PendingIntent.getService(this, 0, notificationIntent,0);
            notification.setLatestEventInfo(this, getText(R.string.Notification_Title_PUSH_ERROR),
            	getText(R.string.Notification_Message_PUSH_ERROR), contentIntent);
		}
	}

	public void showPermanentPushNotification(boolean show)
	{
		// An ongoing notification that the user cannot swipe away, kept until this is called with
		// false; tapping it opens MainActivity.
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (show)
		{
		    Notification notification = new Notification(R.drawable.icon_push_notification,getText(R.string.Notification_StatusTitle_PUSH_AVAILABLE), 0);
		    notification.flags |= Notification.FLAG_ONGOING_EVENT;
	        Intent notificationIntent = new Intent(this, MainActivity.class);
	        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,0);
	        notification.setLatestEventInfo(this, getText(R.string.Notification_Title_PUSH_AVAILABLE),
	        	getText(R.string.Notification_Message_PUSH_AVAILABLE), contentIntent);
	        notificationManager.notify(NOTIFICATION_ID_PUSH_AVAILABLE, notification);
		}
		else
		{
			notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
		}
	}
	
	public void processPushConnectionEvent(final boolean isConnected)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				doHandlePushConnectionEvent(isConnected);
			}
		});
	}
	
	public void processServiceCreated(TaxiService service)
	{
		// Called when the service is up; a foreground call that arrived while tService was null is
		// sent now.
		Log.i(TAG,"onServiceConnected");
		this.tService=service;
		if (this.pendingServerCall!=null)
		{
			this.tService.sendRequest(this.pendingServerCall);
		}
	}
	
	public TaxiButtonResponse.AndroidPushRegistrationData getPushRegistrationData()
	{
		Store myStore = getStore();
		if(myStore.userData != null && myStore.userData.androidPushRegistrationData != null)
		{
			Log.d("Taxi-eng", "deviceid:" +myStore.userData.androidPushRegistrationData.deviceid );
			Log.d("Taxi-eng", "server:" +myStore.userData.androidPushRegistrationData.xmppserver );
			Log.d("Taxi-eng", "service:" +myStore.userData.androidPushRegistrationData.xmppservice );
			Log.d("Taxi-eng", "id:" +myStore.userData.androidPushRegistrationData.xmppid );
			Log.d("Taxi-eng", "password:***" );
			Log.d("Taxi-eng", "port:" +myStore.userData.androidPushRegistrationData.xmpport );
			return myStore.userData.androidPushRegistrationData;
		}
		return null;
	}
	
	public void processServiceDestroyed()
	{
		// With push registered, losing the service is handled like losing the push connection.
		this.tService=null;
		if (getPushRegistrationData()!=null) doHandlePushConnectionEvent(false);
	}
	
	public Store.FavouriteLocation getCurrentLocation()
	{
		// Takes the first provider whose last known fix is not exactly 0,0 and geocodes it into an
		// address synchronously on the calling thread. If geocoding fails or finds nothing, a
		// location with only coordinates and accuracy is returned; it returns null when no
		// provider has a usable fix, and providers after the first usable one are not tried.
		Store.FavouriteLocation currentLoc = null;
		LocationManager lman = (LocationManager)getSystemService( LOCATION_SERVICE );
		List<String> l = lman.getAllProviders();
		for (final String s: l)
		{
			final Location loc = lman.getLastKnownLocation(s);
			if (loc!=null && (loc.getLongitude()!=0 || loc.getLatitude()!=0))
			{
			    Geocoder coder = new Geocoder(getApplicationContext());
			    try
			    {
			      final List<Address> results = coder.getFromLocation(loc.getLatitude(),loc.getLongitude(),1);
			      if (results!=null && results.size()>0)
			      {
			    	  final Address a = results.get(0);
			    	  currentLoc = Store.makeFavouriteLocation(a);
			      }
			    }
			    catch(IOException e)
			    {
			      e.printStackTrace();
			    }
			    if (currentLoc==null)
			    {
			    	currentLoc=new Store.FavouriteLocation();
			    	// The cast truncates the accuracy, so 12.7 becomes 12.
			    	currentLoc.accuracy = (int)loc.getAccuracy();
		    		currentLoc.latitude = loc.getLatitude();
		    		currentLoc.longitude = loc.getLongitude(); 
			    }
				break;
		    }
		}
		return currentLoc;
	}
}
