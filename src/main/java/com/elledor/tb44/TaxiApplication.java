/*
 * The Application object of a taxi-ordering client, and the hub between its screens and the
 * background TaxiService. It keeps the persisted Store in memory, which holds user credentials,
 * favourite addresses with usage counters and taxi history, and writes it back to an XML file
 * after each change. start* methods wrap each request in a ServerCall. A visible call shows a busy
 * dialog and occupies pendingServerCall, one at a time; a hidden call does neither. TaxiService
 * sends the call and hands the result to processServerResponse, which posts to the main handler to
 * dismiss the dialog, run the call's handler and check for a yellow card. Push messages, push
 * connection changes and geocoding replies come back through the other process* methods and
 * parseHTTPResponse.
 */
package com.elledor.tb44;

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

import com.elledor.tb44.activities.MainActivity;
import com.elledor.tb44.activities.MessageActivity;
import com.elledor.tb44.activities.OverviewActivity;
import com.elledor.tb44.activities.RegistrationActivity;
import com.elledor.tb44.activities.SplashActivity;
import com.elledor.tb44.activities.TaxiWaehlenActivity;
import com.elledor.tb44.service.TaxiButtonRequest;
import com.elledor.tb44.service.TaxiButtonResponse;
import com.elledor.tb44.service.TaxiService;
import com.elledor.tb44.utils.DateConversion;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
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

/**
 * Every screen reaches the same instance through getInstance, so its fields are state shared by
 * all screens. Callbacks from the service are posted to handler, so dialog and notification work
 * runs on the thread that created the Application.
 */
public final class TaxiApplication extends Application
{

	private static final String TAG = "Taxi-eng";
	public static final boolean DEBUG=true;
	public static final String TREE_NAME = "dynoptions";
	
	public static final int Interval_PositionRequest=5000;
	/**
	 * Interval_CheckContract, in milliseconds, is the delay makeSplashInvisible waits before
	 * calling skipSplashActivity (4000 ms = 4 s).
	 */
	public static final int Interval_CheckContract=4000;
	public static final int Interval_RadarRequest=5000;
	/**
	 * resetRadarInfo and stopRadarInfo switch this gate; getRadarInfo only acts when it is false,
	 * and then marks the radar as not running.
	 */
	private boolean m_AllowRadar;
	private boolean m_RadarRunning;	
	/**
	 * These static fields are global mutable settings shared by every screen; onCreate resets
	 * radarreichweite to 7 and zipcode to a fixed default on each process start.
	 */
	public static int advanced_time=7;
	public static int radarreichweite;
	public static int zipcode;
	public static int flagPolling = 0;
	/**
	 * Read by skipSplashActivity to decide whether the delayed timer should still navigate away
	 * from the splash screen.
	 */
	public static boolean splashactive = false;
	/**
	 * Carries one request through its full round trip: the request to send, the activity and busy
	 * dialog it belongs to, the handler to run, and what came back in transportError and
	 * responseData.
	 */
	public static class ServerCall
	{
		/**
		 * Any value other than NO_ERROR makes doTestTransportErrorAndShowErrorDialog show a
		 * non-cancelable dialog with the enum name appended, and that dialog's OK button leaves
		 * the app.
		 */
		public enum TransportError
		{
			NO_ERROR,
			CANCELED,
			GENERAL_ERROR,
			ERROR_PREPARE_REQUEST,
			ERROR_CONNECT,
			ERROR_TRANSFER,
			ERROR_PARSE_RESPONSE,
		}
		public int requesttype=TaxiApplication.ERequestTypeOther;
		/**
		 * For a visible call, busyDialogMessage wins when it is non-null; otherwise
		 * busyDialogMessageResId is used, so one of the two must be set.
		 */
		String busyDialogMessage;
		int busyDialogMessageResId;
		Activity pendingActivity;
		AlertDialog busyDialog;
		public TransportError transportError;
		/**
		 * Filled only by startTaxiEvaluate, with the request XML after the dynamic options are
		 * attached; it stays null if parsing that XML fails.
		 */
		public String xmlstring;
		public TaxiButtonRequest.RequestBase requestData;
		/**
		 * Several start methods preallocate this object. If it is null when the response is
		 * checked, doTestResponseErrorAndShowErrorDialog treats the reply as unparseable.
		 */
		public TaxiButtonResponse responseData;
		
		/**
		 * May be null, as for abbortGetTaxis and the favourite and misuse calls;
		 * processServerResponse then skips straight to the yellow-card check.
		 */
		ServerResponseHandler responseHandler;
		
		/**
		 * Kept apart from requestData so the handler gets back the caller's own object; the
		 * registration and user-data handlers cast it to Store.UserData.
		 */
		Object originalRequestData;
	}

	/**
	 * Invoked on the main thread by processServerResponse, after the busy dialog of a visible call
	 * has already been dismissed.
	 */
	interface ServerResponseHandler
	{
		void handleServerResponse(ServerCall serverCall);
	}
	

	/**
	 * Request type tags set by the start methods; ERequestTypeOther is the default for calls that
	 * set none.
	 */
	public static final int ERequestTypeOther=-1;
	public static final int ERequestTypeTaxiCall=1;
	public static final int ERequestTypePollingTaxi=2;
	public static final int ERequestTypeRegistration=3;
	
	/**
	 * Button listener for error dialogs that end the session: it returns to the launcher through
	 * doStartHomeScreen.
	 */
	class MyStartHomeScreenClickListener implements DialogInterface.OnClickListener
	{
		public void onClick(DialogInterface dialog, int which)
		{
			doStartHomeScreen();
		}
	}

	public static final int TimeoutInterval=15*1000;
	private static final String STORE_FILE_NAME = "TaxiButtonData.xml";
	public static final String PREFS_NAME = "MyPrefsFile";
	
	/**
	 * Loaded lazily by getStore. onCreate calls getStore, so methods that read store.userData
	 * directly depend on that having run, and on userData existing, which means the user has
	 * registered.
	 */
	private Store store;
	private String deviceID;
	/**
	 * Non-null exactly while setWakeLock(true) holds the lock, which makes repeated lock and
	 * unlock calls harmless.
	 */
	private PowerManager.WakeLock pushWakeLock;
	/**
	 * Reconnect back-off in milliseconds for the push connection; it grows on each failure and
	 * drops back to zero on a successful connect.
	 */
	private int retryPushConnectionDelay;

	private long timeLastVersionCheck;
	
	/**
	 * The activity currently in the foreground, or null. It decides between showing a dialog and
	 * posting a notification, and it filters GetTaxis responses.
	 */
	Activity myTopActivity;
	/**
	 * Set by processServiceCreated and cleared by processServiceDestroyed; request methods start
	 * the service whenever this is still null.
	 */
	private TaxiService tService;

	public final Handler handler=new Handler();
	public DataManager datamanager=new DataManager();

	/**
	 * The single visible call in flight. It is set by doRequestServerCall and cleared by
	 * processServerResponse when that call's answer is handled.
	 */
	ServerCall pendingServerCall;
	
	/**
	 * The cast holds only while this class is the Application class of the app, since
	 * getApplicationContext returns that object.
	 */
	public static TaxiApplication getInstance(Context context)
	{
		return (TaxiApplication)context.getApplicationContext();
	}

	/**
	 * Activities call this from onResume so the app always knows which screen can host dialogs.
	 */
	static public void handleTopActivityResumed(Activity activity)
	{
		TaxiApplication self=TaxiApplication.getInstance(activity);
		self.myTopActivity=activity;
		Log.d(TAG, "handleTopActivityResumed");
		Log.d(TAG, "FlagPolling: " + flagPolling);
	} 

	/**
	 * Clears the reference only when the pausing activity is still the recorded one, so a pause
	 * that arrives after another screen resumed does not wipe the newer screen.
	 */
	static public void handleTopActivityPaused(Activity activity)
	{
		TaxiApplication self=TaxiApplication.getInstance(activity);
		Log.d(TAG, "handleTopActivityPaused");
		if(self.myTopActivity==activity)
		{
			self.myTopActivity=null;
			Log.d(TAG, "myTopActivity = null");
		}
	}

	public void skipSplashActivity(){
		Log.d(TAG, "skipSplashActivity - Timer fires");
		// Runs Interval_CheckContract ms after makeSplashInvisible, and only if the splash is still
		// showing. With no token it opens the overview; otherwise it resumes polling.
		// myTopActivity must be set, which the splash does when it resumes.
		if (splashactive){
			Log.d(TAG, "start Overview on top of SplashActivity");
			
				if (DataManager.token == null){
					myTopActivity.startActivity(new Intent(myTopActivity, OverviewActivity.class));
				}else{
					startPollingActivity(myTopActivity);
				}
		}
	}
	
	/**
	 * Arms the one-shot timer on the main handler; nothing here cancels it, so skipSplashActivity
	 * itself checks splashactive when the timer fires.
	 */
	public void makeSplashInvisible(){
		Log.d(TAG, "makeSplashInvisible - StartTimer");
		handler.postDelayed(new Runnable()
        {
			public void run() {
				skipSplashActivity();
			}

		}, Interval_CheckContract);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.i(TAG, "onCreate()");
		// Fixed starting coordinates for the shared currentLocation, used until a real position or
		// address replaces them.
		currentLocation.latitude=53.0;
		currentLocation.longitude=10.0;
		radarreichweite=7;
		zipcode=22111;
		m_AllowRadar=true;
		m_RadarRunning=false;
		// Loads the persisted Store at once, so the field is ready for methods that read store
		// without calling getStore.
		getStore();
		// The service comes up asynchronously; tService stays null until TaxiService reports back
		// through processServiceCreated.
		doStartService();
		// Resolves and caches the device ID once, which includes the fallback ID persisted to
		// preferences when needed.
		String devid=getDeviceID();
		Log.d(TAG, ""+devid);
	}

	/**
	 * Returns the PREFS_NAME file. getDeviceID and doCheckYellowCard use a different file, named
	 * after this class's simple name.
	 */
	public SharedPreferences getSharedPreferences()
	{
		SharedPreferences settings=getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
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
	 * Only the blocked case does anything: when the gate is closed it marks the radar as stopped.
	 */
	public void getRadarInfo()
	{
		if(!m_AllowRadar)
		{
			Log.d(TAG, "getRadarInfo blocked");
			m_RadarRunning=false;
		}
	}

	public void resetRadarInfo()
	{
		Log.d(TAG, "resetRadarInfo");
		m_AllowRadar=true;
	}

	public void stopRadarInfo()
	{
		Log.d(TAG, "stopRadarInfo");
		m_AllowRadar=false;
	}
	
	static public void startSplashActivity(Activity activity)
	{
		TaxiApplication self=TaxiApplication.getInstance(activity);
		self.doStartSplashActivity();
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because the start comes from the Application context, not
	 * from an activity. CLEAR_TOP reuses a splash already in the task and drops the screens above
	 * it.
	 */
	private void doStartSplashActivity()
	{
		startActivity(new Intent(this, SplashActivity.class)
		.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
	
	
	/**
	 * Starts a visible request: it shows a non-cancelable busy dialog on the call's activity,
	 * hands the call to the service, and records it as pendingServerCall until
	 * processServerResponse finishes it.
	 */
	private void doRequestServerCall(ServerCall newServerCall)
	{
		// Only one visible call may run at a time. Starting another before the previous answer has
		// been handled aborts with an Error.
		if(this.pendingServerCall!=null)
		{
			throw new Error("this.pendingServerCall!=null");
		}
		
		
		if(newServerCall!=null)
		{
			AlertDialog.Builder adb=new AlertDialog.Builder(newServerCall.pendingActivity);
			adb.setCancelable(false);
			if(newServerCall.busyDialogMessage!=null)
			{
				adb.setMessage(newServerCall.busyDialogMessage);
			}
			else
			{
				adb.setMessage(newServerCall.busyDialogMessageResId);
			}
			
			
			// The dialog is kept on the call so that processServerResponse can dismiss it once
			// this call's answer arrives.
			newServerCall.busyDialog=adb.show();
		}
		
		// When the service is not up yet, the call is not sent here. processServiceCreated sends
		// pendingServerCall once the service registers.
		if(this.tService==null)
		{
			Log.i(TAG,"doRequestServerCall this.tService==null");
			doStartService();
		}
		else
		{
			tService.sendRequest(newServerCall);
		}

		// Set after sendRequest. When this runs on the main thread, the response runnable posted
		// to the same thread cannot run before this assignment.
		this.pendingServerCall=newServerCall;
	}
	
	final String YAHOOAPPID=new String("YOUR_YAHOO_APP_ID");
 	public static final int RequestType_YahooReverseGeocoding = 0;
 	public static final int RequestType_OSMReverseGeocoding = 1;
	public static final int RequestType_YahooGeocoding = 2;
	public static final int RequestType_OSMGeocoding = 3;
	
	public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";
	
	/**
	 * Builds a reverse lookup URL from the coordinates. The JSON reply comes back through
	 * TaxiService and parseHTTPResponse as an ACTION_BROADCASTREVGEO broadcast.
	 */
	public void doRequestYahooReverseGeocoding(double latitude, double longitude)
	{
		String request = new String("http://where.yahooapis.com/geocode?location=" +
		           latitude + "," +longitude+ "&flags=J&gflags=R&appid="+YAHOOAPPID);
		doHttpRequest(request, this.RequestType_YahooReverseGeocoding);
	}

	/**
	 * Same path as the Yahoo variant; only the request type differs, and parseHTTPResponse maps
	 * both types to the same reverse-geocoding broadcast.
	 */
	public void doRequestOSMReverseGeocoding(double latitude, double longitude)	{
		String request = new String("http://nominatim.openstreetmap.org/reverse?format=json&lat=" +
		           latitude + "&lon=" +longitude+ "&zoom=18&addressdetails=1");			
		doHttpRequest(request, this.RequestType_OSMReverseGeocoding);
	}
 
	/**
	 * Reads the shared static currentLocation, so street must be non-null or replaceAll throws.
	 * The second replaceAll turns the spaces left anywhere in the finished URL, including the
	 * city, into '+'.
	 */
	public void doRequestYahooGeocoding(){
	Log.d(TAG, "doRequestYahooGeocoding");
		String street = this.currentLocation.street.replaceAll(" ", "+");
		Log.d(TAG, "Street: " + street);
		Log.d(TAG, "Streetnumber: " + this.currentLocation.streetNumber);
		Log.d(TAG, "City: " + this.currentLocation.city);
	    String request = new String("http://where.yahooapis.com/geocode?house=" +
			this.currentLocation.streetNumber + "&street=" +
			street + "&city=" +
			this.currentLocation.city + "&country=DE&flags=J&appid=" +
			YAHOOAPPID).replaceAll(" ", "+");
		Log.d(TAG, "Request: " + request);
		doHttpRequest(request, this.RequestType_YahooGeocoding);
	}
	
	public void doRequestOSMGeocoding(){
	Log.d(TAG, "doRequestOSMGeocoding");
		Log.d(TAG, "Streetnumber" + this.currentLocation.streetNumber);
		// Joins street, number and city with '+' and then replaces the remaining spaces. For
		// example, street "Main Street", number "5" and city "Springfield" become
		// "Main+Street+5+Springfield".
		String address_string = this.currentLocation.street + "+" + this.currentLocation.streetNumber + "+" + this.currentLocation.city;
		address_string = address_string.replace(" ", "+");
		Log.d(TAG, "Adress: " + address_string);
	    String request = new String("http://nominatim.openstreetmap.org/search?q=" +
	    	address_string + "&format=json");
		Log.d(TAG, "Request: " + request);
		doHttpRequest(request, this.RequestType_OSMGeocoding);
	}	
		
		
	/**
	 * Sends without a busy dialog and without touching pendingServerCall, so it never blocks or is
	 * blocked by a visible call. If the service is not up, only the service start happens, and
	 * this call is not kept for later sending.
	 */
	private void doRequestHiddenServerCall(ServerCall newServerCall)
	{
		if(this.tService==null)
		{
			Log.i(TAG,"doRequestHiddenServerCall this.tService==null");
			doStartService();
		}
		else
		{
			tService.sendRequest(newServerCall);
		}
	}

	/**
	 * Same service check as the server calls. The request is handed over only when tService
	 * exists, and the reply arrives later in parseHTTPResponse.
	 */
	private void doHttpRequest(String request, int ReguestType)
	{
		if(this.tService==null)
		{
			Log.i(TAG,"doRequestHiddenServerCall this.tService==null");
			doStartService();
		}
		else
		{
			tService.sendHttpRequest(request,ReguestType);
		}
	}
	
 /**
  * Forwards the raw JSON reply as a broadcast limited to this app's package, under the
  * "jsonstring" extra. Both reverse types share one action and both forward types share the other;
  * other type values are dropped.
  */
 public void parseHTTPResponse(String jsonstring, int RequestType){
	 
	if (RequestType == this.RequestType_YahooReverseGeocoding || RequestType == this.RequestType_OSMReverseGeocoding ) {	
	 Log.d(TAG, "Yahoo oder OSM Reverse Geocoding");
		Intent intent=new Intent();
		intent.setAction(ACTION_BROADCASTREVGEO);
		intent.setPackage(getPackageName());
		intent.putExtra("jsonstring", jsonstring);		
		sendBroadcast(intent);
	 
	} else if (RequestType == this.RequestType_YahooGeocoding || RequestType == this.RequestType_OSMGeocoding ) {
			Log.d(TAG, "Yahoo oder OSM Geocoding");
			Intent intent=new Intent();
			intent.setAction(ACTION_BROADCASTGEO);
			intent.setPackage(getPackageName());
			intent.putExtra("jsonstring", jsonstring);
			sendBroadcast(intent);		 
	}
 }
 
	/**
	 * Counts as registered only when both userId and password are present and non-empty; a Store
	 * that failed to load yields false.
	 */
	private boolean doCheckIsRegistered()
	{
		getStore();
		return this.store!=null && this.store.userData!=null &&
		 this.store.userData.userId!=null && this.store.userData.password!=null &&
		 this.store.userData.userId.length()!=0 && this.store.userData.password.length()!=0 ;
	}

	private void doStartRegistrationActivityIfNeeded(Activity pendingActivity)
	{
		if(!doCheckIsRegistered())
		{
			// The calling screen is finished before the registration screen opens in a fresh task
			// with CLEAR_TOP.
			pendingActivity.finish();
			startActivity(new Intent(this, RegistrationActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
	}
	
	/**
	 * An unregistered user is sent to registration; a registered one only makes sure the service
	 * is running. startService on a running service does not create a second one.
	 */
	public void handleMainActivityStart(Activity pendingActivity, boolean doPerformVesionCheck)
	{
		if(!doCheckIsRegistered())
		{
			doStartRegistrationActivityIfNeeded(pendingActivity);
		}
		else
		{
			doStartService();
		}
	}

	private void doStartService()
	{
		Log.i(TAG,"doStartService");
		startService(new Intent(this, TaxiService.class));
	}

	/**
	 * Cancelable dialog whose OK button just closes it; the user stays on the current screen.
	 */
	private void doShowErrorDialog(Activity pendingActivity, String title, String message)
	{
		new AlertDialog.Builder(pendingActivity)
		.setTitle(title)
		.setMessage(message)
		.setCancelable(true)
		.setPositiveButton(R.string.Button_OK, null)
		.show();
	}

	/**
	 * Non-cancelable, so the only way out is OK, which goes to the launcher and finishes the top
	 * activity.
	 */
	private void doShowErrorDialogAndExit(Activity pendingActivity, String title, String message)
	{
		new AlertDialog.Builder(pendingActivity)
		.setTitle(title)
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(R.string.Button_OK, new MyStartHomeScreenClickListener())
		.show();
	}

	private void doStartHomeScreen()
	{
		// ACTION_MAIN with CATEGORY_HOME opens the launcher. NEW_TASK is needed because the start
		// comes from the Application context.
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		// Also closes the foreground screen, so the app does not show the failed screen when
		// reopened.
		if(myTopActivity!=null)
		{
			myTopActivity.finish();
		}
	}

	
	/**
	 * Formats a server timestamp with a pattern taken from resources and inserts it into the
	 * message resource, which needs one string placeholder. If the ISO string does not parse, the
	 * raw string is inserted unchanged.
	 */
	private String doGetTextWithDate(int resIdMessage, int resIdTimeFormat, String isoTimeString)
	{
		String dateString=isoTimeString;
		try
		{
			Date date=DateConversion.convertFromIsoTimeString(isoTimeString);
			SimpleDateFormat df = new SimpleDateFormat(getText(resIdTimeFormat).toString());
			dateString=df.format(date);
		}
		catch (java.text.ParseException ex)
		{
			;  // ignore
		}
		
		String message=String.format(getText(resIdMessage).toString(), dateString);
		return message;
	}

	/**
	 * A user-locked reply is shown only when a screen is in the foreground; in the background it
	 * is just logged. The dialog's OK button leaves the app.
	 */
	private void doShowError_RedCard(String isoTimeString)
	{
		if(myTopActivity==null)
		{
			Log.d(TAG,"ignore RedCard in back ground");
		}
		else
		{
			String message=doGetTextWithDate(R.string.Alert_UserLockedTill_Message, R.string.Alert_UserLockedTill_TimeFormat, isoTimeString);
	
			new AlertDialog.Builder(myTopActivity)
			.setTitle(R.string.Alert_UserLockedTill_Title)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(R.string.Button_OK, new MyStartHomeScreenClickListener())
			.show();
		}
	}

	
	/**
	 * Returns true when the call needs no further handling. That is the case after any transport
	 * failure, which shows an exit dialog, or after a USER_LOCKED error, which shows the red-card
	 * dialog. Every other server error returns false, so doTestResponseErrorAndShowErrorDialog can
	 * deal with it.
	 */
	private boolean doTestTransportErrorAndShowErrorDialog(ServerCall serverCall)
	{
		boolean handled=false;
		if(serverCall.transportError!=ServerCall.TransportError.NO_ERROR)
		{
			doShowErrorDialogAndExit(
					serverCall.pendingActivity,
					getText(R.string.Alert_InternalError_Title).toString(),
					getText(R.string.Alert_InternalError_Message).toString()+"\n"+
					serverCall.transportError.toString());
					
			handled=true;
		}
		else if(serverCall.responseData!=null)
		{
			if(serverCall.responseData.error!=null)
			{
				TaxiButtonResponse.ErrorCodes error=TaxiButtonResponse.ErrorCodes.fromInt(serverCall.responseData.error.errorid);
				
				switch(error)
				{
					case USER_LOCKED:
						doShowError_RedCard(serverCall.responseData.error.value);
						handled=true;
						break;
					default:
						break;
				}
			}
		}		
		return handled;
	}


	/**
	 * Maps a field name sent by the server to its label in resources. Destination fields reuse the
	 * pickup labels, and an unknown name is inserted as the raw name. For example, "destcity"
	 * gives the AddressEdit_City text in the message.
	 */
	private String doFormatWithLocalizedFieldName(int msgResId, String xmlFieldName)
	{
		int localizedFiledResId=0;
		
		if("lastname".equals(xmlFieldName) ){localizedFiledResId=R.string.Login_LastName;}
		else if("forename".equals(xmlFieldName) ){localizedFiledResId=R.string.Login_FirstName;}
		else if("phone".equals(xmlFieldName) ){localizedFiledResId=R.string.Login_Phone;}
		
		else if("time".equals(xmlFieldName) ){localizedFiledResId=R.string.TaxiCall_Time;}
		
		else if("street".equals(xmlFieldName) ){localizedFiledResId=R.string.AddressEdit_Street;}
		else if("streetnumber".equals(xmlFieldName) ){localizedFiledResId=R.string.AddressEdit_Streetnumber;}
		else if("city".equals(xmlFieldName) ){localizedFiledResId=R.string.AddressEdit_City;}

		else if("deststreet".equals(xmlFieldName) ){localizedFiledResId=R.string.AddressEdit_Street;}
		else if("deststreetnumber".equals(xmlFieldName) ){localizedFiledResId=R.string.AddressEdit_Streetnumber;}
		else if("destcity".equals(xmlFieldName) ){localizedFiledResId=R.string.AddressEdit_City;}
		
		String localizedFieldName=xmlFieldName;
		if(localizedFiledResId!=0)
		{
			localizedFieldName=getText(localizedFiledResId).toString();
		}
		
		String msg=String.format(getText(msgResId).toString(), localizedFieldName);
		return msg;
	}

	
	/**
	 * Returns false only when a response exists and carries no error. A null response is reported
	 * as ERROR_PARSE_RESPONSE, and an error id that fromInt does not know shows an exit dialog
	 * with the id and value.
	 */
	private boolean doTestResponseErrorAndShowErrorDialog(ServerCall serverCall, boolean exitOnError)
	{
		boolean handled;
		TaxiButtonResponse response=serverCall.responseData;
		if(response==null)
		{
			serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
			doTestTransportErrorAndShowErrorDialog(serverCall);
			handled=true;
		}
		else if(response.error!=null)
		{
			TaxiButtonResponse.ErrorCodes error=TaxiButtonResponse.ErrorCodes.fromInt(response.error.errorid);
			if(error==null)
			{
				doShowErrorDialogAndExit(
						serverCall.pendingActivity,
						getText(R.string.Alert_InternalError_Title).toString(),
						getText(R.string.Alert_InternalError_Message).toString()+
						"\nid="+response.error.errorid+"\n"+response.error.value);
				handled=true;
			}
			else
			{
				int titleResId=0;
				int msgResId=0;
				boolean titleFlag=false;
				String title=null;
				String msg=null;
				// Each known code picks a title and a message, and some codes force exitOnError
				// whatever the caller passed. For example, MISSING_REQUEST_PARAM with value
				// "phone" gives the MissingParameter title and a message naming the localized
				// phone label.
				switch(error)
				{
					case USER_LOCKED:
						doShowError_RedCard(serverCall.responseData.error.value);
						handled=true;
						return handled;
					case GENERAL:
						titleResId=R.string.Alert_GeneralError_Title;
						msgResId=R.string.Alert_GeneralError_Message;
						break;
					case NO_MORE_REGISTRATIONS_ALLOWED:
						exitOnError=true;
						titleResId=R.string.Alert_NoMoreRegistrationsAllowed_Title;
						msgResId=R.string.Alert_NoMoreRegistrationsAllowed_Message;
						break;
					case MISSING_REQUEST_PARAM:
						titleResId=R.string.Alert_MissingParameter_Title;
						msgResId=R.string.Alert_MissingParameter_Message;
						msg=doFormatWithLocalizedFieldName(msgResId,serverCall.responseData.error.value);
						break;
					case INVALID_REQUEST_PARAM:
						titleResId=R.string.Alert_InvalidParameter_Title;
						msgResId=R.string.Alert_InvalidParameter_Message;
						msg=doFormatWithLocalizedFieldName(msgResId,serverCall.responseData.error.value);
						break;
					case LOGIN_FAILED:
						titleResId=R.string.Alert_UserLoginFailed_Title;
						msgResId=R.string.Alert_UserLoginFailed_Message;
						exitOnError=true;
						break;
					case TO_MANY_UNANSWERED_REQUESTS:
						titleResId=R.string.Alert_ToManyUnansweredRequests_Title;
						msg=doGetTextWithDate(
								R.string.Alert_ToManyUnansweredRequests_Message,
								 R.string.Alert_ToManyUnansweredRequests_TimeFormat,
								 serverCall.responseData.error.value);
						exitOnError=true;
						break;
					default:
						break;
				}
				// A code that picked no title falls back to the internal-error title. A code that
				// left both msg and msgResId empty, which is the default case, gets the
				// internal-error text with the code, id and value appended.
				if(!titleFlag)
				{
					if(titleResId==0)
					{
						titleResId=R.string.Alert_InternalError_Title;
					}
					title=getText(titleResId).toString();
				}
				if(msg==null)
				{
					if(msgResId!=0)
					{
						msg=getText(msgResId).toString();
					}
					else
					{
						msg=getText(R.string.Alert_InternalError_Message).toString()+
						"\nid="+error+"\n"+
						response.error.errorid+"\n"+
						response.error.value;
					}
				}
					
				if(exitOnError)
				{
					doShowErrorDialogAndExit(serverCall.pendingActivity,title,msg);
				}
				else
				{
					doShowErrorDialog(serverCall.pendingActivity,title,msg);
				}
				handled=true;
			}
		}
		else
		{
			handled=false;
		}
		
		return handled;
	}
	
	/**
	 * When no user data exists yet, this creates it with the SIM line number as the phone. It is
	 * not written to disk until something calls doStoreAppData.
	 */
	public Store.UserData getUserData()
	{
		Store myStore=getStore();
		if(myStore.userData==null)
		{
			TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
			myStore.userData=new Store.UserData();
			myStore.userData.phone=tm.getLine1Number();
		}
		return myStore.userData;
	}


	/**
	 * Acquires at most one partial wake lock and registers the service receiver along with it;
	 * unlocking releases and unregisters only when a lock is held.
	 */
	public void setWakeLock(boolean lock)
	{
		if(lock)
		{
			if(pushWakeLock==null)
			{
				PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
				pushWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				pushWakeLock.acquire();
				tService.registerReceiver();
				Log.d(TAG,"!!!!!!!!!!!!!!pushWakeLock active!");
			}
		}
		else if(!lock)
		{
			if(pushWakeLock!=null)
			{
				pushWakeLock.release();
				pushWakeLock=null;
				tService.unregisterReceiver();
			}
		}
	}
	
	/**
	 * Returns the live stored list, which may be null before the first favourite or the
	 * compatibility check.
	 */
	public List<Store.FavouriteLocation> getFavouriteLocations()
	{
		Store myStore=getStore();
		
		return myStore.favorits;
	}
	
	/**
	 * Sorts by lastTour ascending and then reverses, giving the newest tour first. The stored list
	 * itself is reordered, and a null lastTour would make compareTo throw.
	 */
	public List<Store.Taxi> getTaxiHistory()
	{
		Store myStore=getStore();
		if(myStore.taxis!=null)
		{
			   Collections.sort(myStore.taxis,new Comparator<Store.Taxi>(){
		         public int compare(Store.Taxi t1, Store.Taxi t2)
		         {
		        	 return t1.lastTour.compareTo(t2.lastTour);
		          }
		        });
			   Collections.reverse(myStore.taxis);
		}
		
		return myStore.taxis;
	}
	
	/**
	 * Registration is a visible call. updateFlag is sent as "1" or "0", and the userData passed in
	 * is kept in originalRequestData so the handler can fill in the credentials the server
	 * assigns.
	 */
	public void startRegistration(Activity activity, final Store.UserData userData, boolean updateFlag)
	{
		ServerCall newServerCall=new ServerCall();
		newServerCall.busyDialogMessageResId=R.string.BusyMsg_Register;
		newServerCall.pendingActivity=activity;
		newServerCall.requesttype=ERequestTypeRegistration;
		newServerCall.responseHandler=new ServerResponseHandler()
		{
			public void handleServerResponse(ServerCall serverCall)
			{
				doHandleResponse_Registration(serverCall);
			}
		};

		
		
		newServerCall.originalRequestData=userData;
		
		TaxiButtonRequest.Register r=new TaxiButtonRequest.Register();
		r.deviceid=getDeviceID();
		r.firstname=userData.foreName;
		r.lastname=userData.lastName;
		r.phone=userData.phone;
		r.system=DataManager.androidos;
		r.version=DataManager.bundleVersion;
		r.pushtoken=DataManager.pushToken;
		r.bundleid=DataManager.bundleid;
		
		if(updateFlag)
			r.update=new String("1");
		else
			r.update=new String("0");
		
		newServerCall.responseData=new TaxiButtonResponse();
		
		newServerCall.requestData=r;
		doRequestServerCall(newServerCall);
	}

	/**
	 * On success, stores the assigned username, password and push registration data in the user
	 * data, persists the Store, starts the service and opens the overview in a fresh task. An
	 * answer without a registration section is reported as a parse error.
	 */
	private void doHandleResponse_Registration(ServerCall serverCall)
	{
		Store.UserData newUserData=(Store.UserData)serverCall.originalRequestData;
		
		if(doTestTransportErrorAndShowErrorDialog(serverCall))
		{
			;  // fehler ignorieren
		}
		else if(doTestResponseErrorAndShowErrorDialog(serverCall, false))
		{
			;  // fehler ignorieren
		}
		else
		{
			TaxiButtonResponse response=serverCall.responseData;
			if(response.registration==null)
			{
				serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
				doTestTransportErrorAndShowErrorDialog(serverCall);
			}
			else
			{
				newUserData.userId=response.registration.username;
				newUserData.password=response.registration.password;
				newUserData.androidPushRegistrationData=response.registration.androidPushRegistrationData;
				Log.d(TAG,"PushregistrationData");
				// A response without push registration data would throw here, before anything is
				// stored.
				Log.d(TAG,"deviceid: "+ newUserData.androidPushRegistrationData.deviceid);
				Log.d(TAG,"xmppid: "+ newUserData.androidPushRegistrationData.xmppid);
				Log.d(TAG,"xmpport: "+ newUserData.androidPushRegistrationData.xmpport);
				Log.d(TAG,"xmppass: ***");
				Log.d(TAG,"xmppserver: "+ newUserData.androidPushRegistrationData.xmppserver);
				Log.d(TAG,"xmppservice: "+ newUserData.androidPushRegistrationData.xmppservice);
				
				
				Store myStore=getStore();
				
				myStore.userData=newUserData;
				doStoreAppData();
				doStartService();
				startActivity(new Intent(this, OverviewActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		}
	}

	/**
	 * Returns null instead of throwing when the key is missing or not convertible; callers use
	 * null to mean "no answer given".
	 */
	public String getJSONString(JSONObject job, String key){
		         String result;
		         try {
		             result = job.getString(key);
		         } catch (JSONException e) {
		             result = null;
		             e.printStackTrace();
		         }
		         return result;
	}
		
	/**
	 * Appends an <options> element under the document root from the dynamic option list. Each
	 * entry is a JSON array of [type, widget]; the widget's "name" becomes the element name and
	 * its "answer" the content.
	 */
	public void attachOptionsToRoot(Document doc)
	{
		Element root = doc.getRootElement();
		Element options = new Element("options"); 
		root.addContent(options);
		JSONArray formdata = DataManager.jarrMoreOptions;
		for(int i=0;i<formdata.length();i++)
		{	  
		  try
		  {
			JSONArray header = formdata.getJSONArray(i);
			String typname = (String) header.get(0);
			// Single-value widgets give one element, for example <name>answer</name>. Entries
			// whose answer is missing add nothing.
			if(typname.equals("text")||typname.equals("select")||typname.equals("checkbox")||typname.equals("date"))
			{
				JSONObject widget = (JSONObject) header.get(1);
				String xmlname = getJSONString(widget, "name");
				String answer = getJSONString(widget, "answer");
				if(answer!=null){
				 Log.d(TAG, "Answer ungleich null");
				 options.addContent(new Element(xmlname).setText(answer));		
				}
				else
				{
				 Log.d(TAG, "Answer ist null");
				}
			}
			else if(typname.equals("multiple"))
			{
				JSONObject widget = (JSONObject) header.get(1);
				String xmlname = getJSONString(widget, "name");
				String answer = getJSONString(widget, "answer");
				if(answer!=null){
				 String[] separated = answer.split(",");
				 if (separated.length >0){
					 Element subnode = new Element(xmlname);
					 options.addContent(subnode);
					 for (int k=0; k< separated.length; k++){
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
		  } 
		  catch (JSONException e) {
		          e.printStackTrace();
		          Log.d(TAG, "JSONException");
		  }		  
		}	
	}
	
	
	
	/**
	 * Builds the taxi request from the clone() result of the caller's data plus the stored
	 * credentials. The XML is rendered, parsed again with JDOM so the dynamic options can be
	 * attached, and kept pretty-printed in xmlstring. It then starts a visible call whose handler
	 * is doHandleResponse_TaxiEvaluate.
	 */
	public void startTaxiEvaluate(Activity activity, TaxiButtonRequest.TaxiEvaluate data)
	{
		ServerCall newServerCall=new ServerCall();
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
		
		TaxiButtonRequest.TaxiEvaluate r=(TaxiButtonRequest.TaxiEvaluate)data.clone();
		// Reads the store field directly, so the user must be registered or this throws on a null
		// userData.
		r.username=store.userData.userId;
		r.password=store.userData.password;
		r.version=DataManager.bundleVersion;
		r.pushtoken=DataManager.pushToken;
		r.bundleid=DataManager.bundleid;
		newServerCall.requestData=r;
		String xmldata = r.toXML(); 
		
		Log.d(TAG, "Anfang XML Daten");
		Log.d(TAG, "XML length: " + xmldata.length());
		Log.d(TAG, "Ende XML Daten");
		
		SAXBuilder builder = new SAXBuilder();
		try {
			Reader reader = new StringReader(xmldata);
			// XML einlesen und die dynamischen Optionen anhaengen
			Document document = builder.build(reader);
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
		
		doRequestServerCall(newServerCall);		
				
	}
	
	
	/**
	 * savedTime must hold decimal milliseconds; doHandleResponse_TaxiEvaluate passes time+"" to
	 * saveRequestTimeAndCity. A null or non-numeric value makes parseLong throw.
	 */
	public void startPollingActivity(Activity pendingActivity){
		Intent i = new Intent(pendingActivity, TaxiWaehlenActivity.class);
		String city = DataManager.savedCity;
		String time = DataManager.savedTime;
		long timel = Long.parseLong(time);
		i.putExtra("city", city);
		i.putExtra("time", timel);		
		pendingActivity.startActivity(i);
	}
	
    /**
     * The pending date and time in DataManager are cleared in every outcome. A failure drops the
     * request token. On success the token is saved, the pickup time and city are recorded and the
     * taxi-selection screen opens.
     */
    void doHandleResponse_TaxiEvaluate(ServerCall serverCall)
    {
    	Log.d(TAG, "doHandleResponse_TaxiEvaluate");
    	DataManager.dateTime = null;
    	DataManager.strTime = null;
    	if(doTestTransportErrorAndShowErrorDialog(serverCall))
		{
    		DataManager.deleteRequestToken(serverCall.pendingActivity);
		}
		else if(doTestResponseErrorAndShowErrorDialog(serverCall, false))
		{
			DataManager.deleteRequestToken(serverCall.pendingActivity);
		}
		else
		{    		
				Intent i = new Intent(serverCall.pendingActivity, TaxiWaehlenActivity.class);
				if(serverCall.responseData.taxicall!=null){
					Log.d(TAG, "Requesttoken is: " + serverCall.responseData.taxicall.requesttoken);
					DataManager.saveRequestToken(this, serverCall.responseData.taxicall.requesttoken);
				}else{
					Log.d(TAG, "Taxicall is nil");
				}
				TaxiButtonRequest.TaxiEvaluate request=(TaxiButtonRequest.TaxiEvaluate)serverCall.requestData;
				// With no pickuptime, or one that fails to parse, the current time is used; a
				// parsed time replaces it.
				long time =  System.currentTimeMillis();
				if(request.pickuptime!=null)
				{
					try
					{
						time=DateConversion.convertFromIsoTimeString(request.pickuptime).getTime();
					}
					catch (java.text.ParseException ex)
					{
						;  // ignore
					}
				}
				i.putExtra("city",request.city);
				i.putExtra("time",time);
				DataManager.saveRequestTimeAndCity(serverCall.pendingActivity, time+"",request.city);
				serverCall.pendingActivity.startActivity(i);		
		}
    }
	
    /**
     * Fire-and-forget GetTaxis with credentials only: no handler, no preallocated response and no
     * activity, so any answer only reaches the yellow-card check.
     */
    public void abbortGetTaxis(){
    	
    	ServerCall newServerCall=new ServerCall();
    	
    	
    	TaxiButtonRequest.GetTaxis r=new TaxiButtonRequest.GetTaxis();
		r.username=store.userData.userId;
		r.password=store.userData.password;
		
		newServerCall.requestData=r;
    	doRequestHiddenServerCall(newServerCall);
    }
	
    
	/**
	 * A hidden call, so the splash and the toast appear at once and do not wait for the server to
	 * confirm.
	 */
	public void startSetFavorite(Store.Taxi taxi)
	{
		ServerCall newServerCall=new ServerCall();
		
		TaxiButtonRequest.SetFavorite r=new TaxiButtonRequest.SetFavorite();
		r.userid=store.userData.userId;
		r.password=store.userData.password;
		r.nickid=taxi.nickId;
		
		newServerCall.requestData=r;
		doRequestHiddenServerCall(newServerCall);	    	
    	doStartSplashActivity();
    	String fmt=getText(R.string.TOAST_Taxi_StoredAsFavourite).toString();
    	String txt=String.format(fmt, taxi.nickName);
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
	}
 
	/**
	 * Same pattern as startSetFavorite, with the request built from the clone() result of the
	 * misuse data plus the stored credentials.
	 */
	public void startReportMisuse(TaxiButtonRequest.Misuse missuse, Store.Taxi taxi)
	{
		ServerCall newServerCall=new ServerCall();
    	
    	TaxiButtonRequest.Misuse r=(TaxiButtonRequest.Misuse)missuse.clone();
		r.userid=store.userData.userId;
		r.password=store.userData.password;
		
		newServerCall.requestData=r;
		doRequestHiddenServerCall(newServerCall);	    	
    	doStartSplashActivity();
    	String fmt=getText(R.string.TOAST_Taxi_SendMisuse).toString();
    	String txt=String.format(fmt, taxi.nickName);
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * Polling request sent hidden, so it never shows a busy dialog and never conflicts with a
	 * visible call; doHandleResponse_GetTaxis decides whether the result is still wanted.
	 */
	public void startGetTaxis(final TaxiWaehlenActivity pendingActivity)
	{
		ServerCall newServerCall=new ServerCall();
		
		newServerCall.pendingActivity=pendingActivity;
		newServerCall.requesttype=ERequestTypePollingTaxi;
		newServerCall.responseData=new TaxiButtonResponse();
		newServerCall.responseHandler=new ServerResponseHandler()
		{
			public void handleServerResponse(ServerCall serverCall)
			{
				doHandleResponse_GetTaxis(serverCall);
			}
		};
		
		TaxiButtonRequest.GetTaxis r=new TaxiButtonRequest.GetTaxis();
		r.username=store.userData.userId;
		r.password=store.userData.password;
		r.version=DataManager.bundleVersion;
		r.pushtoken=DataManager.pushToken;
		r.bundleid=DataManager.bundleid;
		newServerCall.requestData=r;
		
		doRequestHiddenServerCall(newServerCall);
	}
    private void doHandleResponse_GetTaxis(ServerCall serverCall)
    {
		// The result is delivered only when no other visible call is pending and the requesting
		// screen is still in the foreground; otherwise it is dropped.
		if(this.pendingServerCall!=null && this.pendingServerCall!=serverCall)
		{
			Log.v(TAG, "Ignore doHandleResponse_GetTaxis other event pending");
		}
		else if(this.myTopActivity!=serverCall.pendingActivity)
		{
			Log.v(TAG, "Ignore doHandleResponse_GetTaxis screen not active");
		}
		else
		{
			((TaxiWaehlenActivity)serverCall.pendingActivity).handleGetTaxis(serverCall.responseData);
		}
    }
	
    /**
     * The taxi is added to the history before the user confirms; OK only returns to the splash
     * screen.
     */
    public void startCallTaxi(final Activity pendingActivity, Store.Taxi taxi)
    {
    	doAddTaxi(taxi);
		
		
		String message=String.format(""+getText(R.string.Alert_SelectTaxiConfirmation_Message),taxi.nickName);


		AlertDialog.Builder adb=new AlertDialog.Builder(pendingActivity)
		.setTitle(R.string.Alert_SelectTaxiConfirmation_Title)
		.setMessage(message)
		.setCancelable(false)
    	.setPositiveButton(R.string.Button_OK,new DialogInterface.OnClickListener() 
		{
    		public void onClick(DialogInterface dialog, int which) 
    		{
    			doStartSplashActivity();
    	    	
    		}
		});
    			
    			
    	
		adb.show();
    	
    }
    
    private void doHandleResponse_CallTaxi(ServerCall serverCall)
    {
    	
    }

	/**
	 * A visible call reusing the Register request, but without the update flag, version or push
	 * fields. The handler keeps the stored credentials.
	 */
	public void startSetUserData(Activity activity, final Store.UserData userData)
	{
		ServerCall newServerCall=new ServerCall();
		newServerCall.busyDialogMessageResId=R.string.BusyMsg_UpdateProfile;
		newServerCall.pendingActivity=activity;
		newServerCall.responseHandler=new ServerResponseHandler()
		{
			public void handleServerResponse(ServerCall serverCall)
			{
				doHandleResponse_UserData(serverCall);
			}
		};

		newServerCall.originalRequestData=userData;
		
		TaxiButtonRequest.Register r=new TaxiButtonRequest.Register();
		r.deviceid=getDeviceID();
		r.firstname=userData.foreName;
		r.lastname=userData.lastName;
		r.phone=userData.phone;
		newServerCall.requestData=r;
		doRequestServerCall(newServerCall);
	}

	/**
	 * The server does not return new credentials for a profile update, so the stored userId,
	 * password and push data are copied onto the edited object before it replaces the stored one.
	 */
	void doHandleResponse_UserData(ServerCall serverCall)
	{
		Store.UserData newUserData=(Store.UserData)serverCall.originalRequestData;
		
		if(doTestTransportErrorAndShowErrorDialog(serverCall))
		{
			;  // fehler ignorieren
		}
		else if(doTestResponseErrorAndShowErrorDialog(serverCall, false))
		{
			;  // fehler ignorieren
		}
		else
		{
			Store myStore=getStore();
			Store.UserData userData=myStore.userData;
			newUserData.userId=myStore.userData.userId;
			newUserData.password=myStore.userData.password;
			newUserData.androidPushRegistrationData=myStore.userData.androidPushRegistrationData;
			
			myStore.userData=newUserData;
			doStoreAppData();
			doStartSplashActivity();
		}
	}


	/**
	 * favorits and favcounters are parallel lists matched by index. Sorting runs only when both
	 * exist and have equal length, which keeps each counter beside its location.
	 */
	public void sortFavorites(){
		
		Store myStore=getStore();
		if(myStore.favorits != null && myStore.favcounters != null){ 
			
			List<Store.FavouriteLocation> favs  = myStore.favorits;
			List<Store.Haeufigkeit> fcts = myStore.favcounters;
		
			int anzahlfavorits = favs.size();
			int anzahlcounter = fcts.size();
			int index;
			
			if(anzahlfavorits == anzahlcounter){
			
				Log.d(TAG,"Unsortierte Liste");
				for(index = 0;index<anzahlfavorits;index++){
					
					Store.FavouriteLocation loc = favs.get(index);
					Store.Haeufigkeit ha = fcts.get(index);
					if(loc!=null && ha!=null)
					{
						Log.d(TAG, loc.city+" " +loc.street +" "+ loc.streetNumber +" "+ha.counter);
					}
				}
				
				// Bubble sort, descending by counter, that swaps both lists together. Example:
				// counters [1,3,2] become [3,1,2] and then [3,2,1] in the first pass, and the
				// second pass makes no swap and ends the loop.
				boolean unsortiert  = true;
				while (unsortiert){
					unsortiert = false;
					for (int i=0; i< fcts.size()-1; i++){
						Store.Haeufigkeit fct = fcts.get(i);
						Store.Haeufigkeit next_fct = fcts.get(i+1);
						int counter1 = fct.counter;
						int counter2 = next_fct.counter;
						if (counter1 < counter2){ // Tauschen
							Collections.swap(favs,i,i+1);
							Collections.swap(fcts,i,i+1);
							unsortiert = true;
						}
					}
				}
				doStoreAppData();
				for(index = 0;index<anzahlfavorits;index++){
					
					Store.FavouriteLocation loc = favs.get(index);
					Store.Haeufigkeit ha = fcts.get(index);
					if(loc!=null && ha!=null)
					{
						Log.d(TAG, loc.city+" " +loc.street +" "+ loc.streetNumber +" "+ha.counter);
					}
				}
			}
		}	
	}

	
	
	
	
	/**
	 * Shared static location used by the geocoding request builders; onCreate sets its starting
	 * coordinates.
	 */
	public static Store.FavouriteLocation currentLocation = new Store.FavouriteLocation();
	
	/**
	 * Counts how often each complete address is added. A repeat only raises its counter, while a
	 * new address is appended to both parallel lists with counter 1, saved, and announced in a
	 * toast. The list is re-sorted in either case.
	 */
	public void addFavoriteLocation(Store.FavouriteLocation newLocation)
	{
		Log.d(TAG, "addFavoriteLocation");
		Store.FavouriteLocation add=newLocation.clone();
		
		Store myStore=getStore();
		if(myStore.favorits==null){
			myStore.favorits=new ArrayList<Store.FavouriteLocation>(10);
		}
		if(myStore.favcounters==null){
			myStore.favcounters=new ArrayList<Store.Haeufigkeit>(10);
		}
		
		List<Store.Haeufigkeit> fcts = myStore.favcounters;
		int anzahlcounter = fcts.size();
		if(newLocation!=null&&newLocation.street!=null&& newLocation.streetNumber!=null &&
				newLocation.city!=null && !newLocation.street.equals("")&&
				!newLocation.streetNumber.equals("")&&!newLocation.city.equals("")){
			// The key is plain concatenation, for example "Main Street"+"5"+"Springfield" gives
			// "Main Street5Springfield". Different field splits could therefore share a key.
			String identifier = newLocation.street + newLocation.streetNumber + newLocation.city;
			boolean gefunden = false;
			for(int j=0;j<anzahlcounter;j++){
				Store.Haeufigkeit fct = fcts.get(j);
				if(fct!=null && fct.identifier.equals(identifier)){
					gefunden = true;
					fct.counter++;
					Log.d(TAG, "Erhoeht: " +fct.identifier +" " +"auf" + " "+fct.counter);
				}
			}
			if(gefunden == false){
				Store.Haeufigkeit newfavcounter=new Store.Haeufigkeit();
				newfavcounter.identifier = identifier;
				newfavcounter.counter = 1;
				myStore.favorits.add(add);
				myStore.favcounters.add(newfavcounter);
				
				Log.d(TAG, "Neu: " +newfavcounter.identifier +" " +"auf" + " "+newfavcounter.counter);
				
				doStoreAppData();
				String fmt=getText(R.string.TOAST_Location_StoredAsFavourite).toString();
		    	String txt=String.format(fmt, add.street+" "+add.streetNumber);
				
				Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
				
			}
		}
		sortFavorites();
	}
	
	/**
	 * Gives every favourite that has no counter a new counter of 1, so favourites stored without
	 * counters can be sorted. Favourites with a null street, number or city get none; the lists
	 * then differ in length and sortFavorites leaves them as they are.
	 */
	public void checkFavListCompatibility(){
		
		Log.d(TAG, "Compatibility-Check");
		Store myStore=getStore();
		if(myStore.favorits==null){
			myStore.favorits=new ArrayList<Store.FavouriteLocation>(10);
		}
		if(myStore.favcounters==null){
			myStore.favcounters=new ArrayList<Store.Haeufigkeit>(10);
		}
		List<Store.FavouriteLocation> favs = myStore.favorits;
		List<Store.Haeufigkeit> fcts = myStore.favcounters;
		
		int anzahlfavorits = favs.size();
		int anzahlcounter = fcts.size();
		
		for(int i=0; i<anzahlfavorits; i++){
			
			Store.FavouriteLocation loc = favs.get(i);
			if(loc !=null && loc.street!=null && loc.streetNumber !=null && loc.city!=null){
			
			String identifier = loc.street + loc.streetNumber + loc.city;
			boolean gefunden = false;
			for(int j=0;j<anzahlcounter;j++){
				Store.Haeufigkeit fct = fcts.get(j);
				if(fct!=null && fct.identifier.equals(identifier)){
					gefunden = true;
				}
			}
			if(gefunden == false){
				Store.Haeufigkeit newfavcounter=new Store.Haeufigkeit();
				newfavcounter.identifier = identifier;
				newfavcounter.counter = 1;
				myStore.favcounters.add(newfavcounter);
				Log.d(TAG, "Neu: " +newfavcounter.identifier +" " +"auf" + " "+newfavcounter.counter);
			}
			}
		}
		
		doStoreAppData();
		sortFavorites();
	}

	
	
	/**
	 * Merges by nickId. A known taxi gets the new phone and name, and its lastTour only moves
	 * forward; an unknown taxi is appended. The Store is saved afterwards in both cases.
	 */
	public void doAddTaxi(Store.Taxi newTaxi)
	{
		Store.Taxi add=newTaxi.clone();
		boolean inList=false;
		Store myStore=getStore();
		if(myStore.taxis!=null)
		{
			int count=myStore.taxis.size();
			for(int i=0; i<count; i++)
			{
				Store.Taxi old=myStore.taxis.get(i);
				if(old.nickId.equals(add.nickId))
				{
					inList=true;
					
					old.phone=add.phone;
					old.nickName=add.nickName;
					if(old.lastTour.before(add.lastTour))
					{
						old.lastTour=add.lastTour;
					}
					break;
				}
			}
		}
		else
		{
			myStore.taxis=new ArrayList<Store.Taxi>(10);
		}
		
		
		if(!inList)
		{
			myStore.taxis.add(add);
		}
		doStoreAppData();
	}
	
	public void storeAppData()
	{
		doStoreAppData();
	}
    
	/**
	 * Overwrites the private store file with the whole Store as XML (mode 0 is MODE_PRIVATE). With
	 * no Store loaded nothing is written, and write errors are only logged.
	 */
	private void doStoreAppData()
	{
		if(store!=null)
		{
			try 
			{
				FileOutputStream fos = openFileOutput(STORE_FILE_NAME, 0);
				store.toXML(fos);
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
	 * Loads the Store once and caches it. A missing file, or any error while reading or parsing,
	 * gives an empty Store instead of null.
	 */
	public Store getStore()
	{
		if(this.store==null)
		{
			Store newStore=null;
			try 
			{
				FileInputStream fis = openFileInput(STORE_FILE_NAME);
				newStore=Store.parseXML(fis);
				fis.close();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			if(newStore==null)
			{
				newStore=new Store();
			}
			this.store=newStore;
		}
		
		return this.store;
	}

	/**
	 * Uses the telephony device ID. When there is none, it uses an "Emulator" ID plus the current
	 * milliseconds, generated once and kept in preferences so it stays the same across restarts.
	 */
	public String getDeviceID()
	{
		if(this.deviceID==null)
		{
			TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			this.deviceID = tm.getDeviceId();
			Log.i(TAG,"deviceID="+this.deviceID);
			
			
			if(this.deviceID==null || this.deviceID.equals("000000000000000"))  // emulator or no telephony
			{
				SharedPreferences pref=getSharedPreferences(getClass().getSimpleName(), MODE_PRIVATE);
				this.deviceID=pref.getString("deviceID", null);
				Log.i(TAG,"pref.deviceID="+this.deviceID);
				if(this.deviceID==null)
				{
					SharedPreferences.Editor ed=pref.edit();
					this.deviceID = "Emulator"+System.currentTimeMillis();
					ed.putString("deviceID", this.deviceID);
					ed.commit();
					
				}
			}
			Log.i(TAG,"deviceID="+this.deviceID);
		}
		return this.deviceID;
	}

	
	public void processServerResponse(final ServerCall serverCall)
	{
		// Service threads call this, and the work is posted to the main handler so dialogs and
		// handlers run on the UI thread.
		handler.post(new Runnable()
		{
			public void run()
			{
				// Only the visible call owns a busy dialog and occupies pendingServerCall.
				// Clearing the field here is what lets the next doRequestServerCall go ahead.
				if(serverCall==TaxiApplication.this.pendingServerCall)
				{
					serverCall.busyDialog.dismiss();
					TaxiApplication.this.pendingServerCall=null;
				}
				if(serverCall.responseHandler!=null)
				{
					serverCall.responseHandler.handleServerResponse(serverCall);
				}
				doCheckYellowCard(serverCall.responseData);
			} 
		}); 			
	}
	
	
	/**
	 * Each kind of notification has its own ID, so a new one of the same kind replaces the earlier
	 * one and a cancel removes only that kind.
	 */
	static final int NOTIFICATION_ID_TAXI_PUSH=1;
	static final int NOTIFICATION_ID_YELLOW_CARD=2;
	static final int NOTIFICATION_ID_PUSH_ERROR=3;
	static final int NOTIFICATION_ID_PUSH_AVAILABLE=10;
	
	/**
	 * The last yellow-card count is kept in preferences, starting at 0. A rise posts a
	 * notification that opens MessageActivity with the long text, while a drop is only stored.
	 * Example: stored 1 and reply 2 gives a notification, and stored 2 and reply 1 gives none.
	 */
	private void doCheckYellowCard(TaxiButtonResponse response)
	{
		if((response!=null) && (response.yellowCardCount!=null))
		{
			int newYellowCardCount=response.yellowCardCount;
			
			SharedPreferences pref=getSharedPreferences(getClass().getSimpleName(), MODE_PRIVATE);
			int oldYellowCardCount=pref.getInt("yellowCardCount", 0);
		
			if(newYellowCardCount!=oldYellowCardCount)
			{
				SharedPreferences.Editor ed=pref.edit();
				ed.putInt("yellowCardCount", newYellowCardCount);
				ed.commit();
				
				if(newYellowCardCount>oldYellowCardCount)
				{
					CharSequence statusTitle=getText(R.string.Notifification_YellowCardReceived_StatusTitle);
					CharSequence notificationTitle=getText(R.string.Notifification_YellowCardReceived_Title);
					CharSequence notificationMessage=getText(R.string.Notifification_YellowCardReceived_Message);
	
					CharSequence longTitle=getText(R.string.Alert_YellowCardReceived_Title);
					CharSequence longMessage=getText(R.string.Alert_YellowCardReceived_Message);
					CharSequence longButton=getText(R.string.Button_OK);
	
					String ns = Context.NOTIFICATION_SERVICE;
					NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
					
					int icon = R.drawable.icon_push_notification;      
					long when = System.currentTimeMillis();   
					
					Notification notification = new Notification(icon, statusTitle, when);
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.defaults = Notification.DEFAULT_ALL;
					
					
					
					Context context = this;      
					Intent notificationIntent = new Intent(this, MessageActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("titel", longTitle)
					.putExtra("message", longMessage)
					.putExtra("button", longButton);
					
					PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		
					notification.setLatestEventInfo(context, notificationTitle, notificationMessage, contentIntent);
		
					notificationManager.notify(NOTIFICATION_ID_YELLOW_CARD, notification);
				}
			}
		}
	}

	
	
	/**
	 * In the foreground the message is shown as a dialog; otherwise it becomes a notification that
	 * opens MessageActivity with the same text.
	 */
	private void doHandlePushMessage(TaxiButtonResponse.PushMessage pushMsg)
	{
		Log.d(TAG,"doHandlePushMessage");
		if(myTopActivity!=null)
		{
			new AlertDialog.Builder(myTopActivity)
			.setMessage(pushMsg.message)
			.setPositiveButton(R.string.Button_OK, null)
			.show();
		}
		else
		{
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
			int icon = R.drawable.icon_push_notification;        // icon from resources
			long when = System.currentTimeMillis();              // notification time
			
			Notification notification = new Notification(icon, getText(R.string.Notification_StatusTitle_TAXI_PUSH), when);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_ALL;
			
			
			CharSequence notificationMessage = pushMsg.message;
			
			Context context = this;      
			Intent notificationIntent = new Intent(this, MessageActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			.putExtra("titel", getText(R.string.Notification_AlertTitle_TAXI_PUSH))
			.putExtra("message", pushMsg.message)
			.putExtra("button", getText(R.string.Button_OK));
			
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(context, getText(R.string.Notification_StatusTitle_TAXI_PUSH), notificationMessage, contentIntent);
			
			notificationManager.notify(NOTIFICATION_ID_TAXI_PUSH, notification);
		}
	}

	public void processPushMessage(final TaxiButtonResponse.PushMessage pushMsg)
	{
		handler.post(new Runnable()
		{
			public void run()
			{
				doHandlePushMessage(pushMsg);
			} 
		}); 			
	}

	/**
	 * A connect cancels the error notification, resets the back-off and starts the regular
	 * keep-alive timer. A disconnect of a registered user adds 60 s to the retry delay, capped at
	 * 30 minutes: after 31 failures, 1,860,000 ms is clamped to 1,800,000 ms.
	 */
	private void doHandlePushConnectionEvent(boolean isConnected)
	{
		Log.d(TAG,"doHandlePushConnectionEvent isConnected="+isConnected);
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
		
		
		if(isConnected)
		{
			notificationManager.cancel(NOTIFICATION_ID_PUSH_ERROR);
			retryPushConnectionDelay=0;
			tService.startKeepAliveTimer(TaxiService.PUSH_KEEP_ALIVE_INTERVALL);
		}
		else
		{
			if(getPushRegistrationData()!=null)
			{
				retryPushConnectionDelay+=60*1000;
				if(retryPushConnectionDelay>30*60*1000)
				{
					retryPushConnectionDelay=30*60*1000;
				}

				Log.d(TAG,"try reconnect in after="+retryPushConnectionDelay);
				if(tService!=null)
				{
					tService.startKeepAliveTimer(retryPushConnectionDelay);
				}
				
				notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
	
				int icon = R.drawable.ic_push_error;        // icon from resources
				long when = System.currentTimeMillis();              // notification time
				
				Notification notification = new Notification(icon, getText(R.string.Notification_StatusTitle_PUSH_ERROR), when);
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				
				Context context = this;   
				Intent notificationIntent = new Intent(this, TaxiService.class);
				
				PendingIntent contentIntent = PendingIntent.getService(this, 0, notificationIntent, 0);
				notification.setLatestEventInfo(context, getText(R.string.Notification_Title_PUSH_ERROR), getText(R.string.Notification_Message_PUSH_ERROR), contentIntent);
			}
		}
	}

	
	/**
	 * Ongoing notification, which the user cannot swipe away; it opens MainActivity and is removed
	 * only through show=false.
	 */
	public void showPermanentPushNotification(boolean show)
	{
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
		if(show)
		{
			int icon = R.drawable.icon_push_notification;        // icon from resources
			long when = 0;              // notification time
			
			
			Notification notification = new Notification(icon, getText(R.string.Notification_StatusTitle_PUSH_AVAILABLE), when);
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			
			Context context = this;   
			Intent notificationIntent = new Intent(this, MainActivity.class);
			
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notification.setLatestEventInfo(context, getText(R.string.Notification_Title_PUSH_AVAILABLE), getText(R.string.Notification_Message_PUSH_AVAILABLE), contentIntent);
			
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
	
	/**
	 * The service reports in once it exists. A visible call queued while tService was null is sent
	 * now; hidden calls made in that time were not kept.
	 */
	public void processServiceCreated(TaxiService service)
	{
		Log.i(TAG,"onServiceConnected");
		this.tService=service;
		if(pendingServerCall!=null)
		{
			tService.sendRequest(pendingServerCall);
		}
	}
	
	/**
	 * Returns the stored push data, or null when the user is not registered or has no push data; a
	 * null result stops reconnect scheduling.
	 */
	public TaxiButtonResponse.AndroidPushRegistrationData getPushRegistrationData()
	{
		TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData=null;
		Store myStore=getStore();
		
		if((myStore.userData!=null) && (myStore.userData.androidPushRegistrationData!=null) )
		{
			Log.d(TAG,"deviceid:"+myStore.userData.androidPushRegistrationData.deviceid);
			Log.d(TAG,"server:"+myStore.userData.androidPushRegistrationData.xmppserver);
			Log.d(TAG,"service:"+myStore.userData.androidPushRegistrationData.xmppservice);
			Log.d(TAG,"id:"+myStore.userData.androidPushRegistrationData.xmppid);
			Log.d(TAG,"password:***");
			Log.d(TAG,"port:"+myStore.userData.androidPushRegistrationData.xmpport);
			
			androidPushRegistrationData=myStore.userData.androidPushRegistrationData;
		}
		return androidPushRegistrationData;
	}

	/**
	 * tService is cleared first, so the disconnect handling that follows skips the retry timer,
	 * which needs the service.
	 */
	public void processServiceDestroyed()
	{
		tService=null;
		if(getPushRegistrationData()!=null)
		{
			doHandlePushConnectionEvent(false);
		}
	}

	/**
	 * Uses the first provider whose last known fix is not exactly (0,0). It reverse-geocodes that
	 * fix to an address and falls back to coordinates and accuracy alone when no address is found.
	 * It returns null when no provider has a usable fix.
	 */
	public Store.FavouriteLocation getCurrentLocation()
	{
		Store.FavouriteLocation currentLoc = null;
		LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		List<String> l = lman.getAllProviders();
		for(String s: l)
		{
			Location loc=lman.getLastKnownLocation(s); 
			if((loc!=null) && !((loc.getLongitude()==0)&&(loc.getLatitude()==0 )) )
			{
			 	Geocoder coder = new Geocoder(getApplicationContext());
			 	try
			 	{
				 	List<Address> results = coder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
				 	if((results!=null) && (results.size()>0) )
				 	{
				 		Address address=results.get(0);
				 		currentLoc=Store.makeFavouriteLocation(address);
				 	}
			 	}
			 	catch (IOException e)
			 	{
			 		e.printStackTrace();				 	
			 	}
				if(currentLoc==null)
				{
					currentLoc=new Store.FavouriteLocation();
					currentLoc.accuracy=(int)loc.getAccuracy();
					currentLoc.latitude=loc.getLatitude();
					currentLoc.longitude=loc.getLongitude();
				}
				break;
			}
		}
		return currentLoc;
	}
	
	
	
}
