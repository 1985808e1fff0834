/*
 * Acts as the process-wide hub of the taxi client: it loads a Store of user data, favourite
 * addresses and taxi history from a private XML file, caches it in memory and rewrites the whole
 * file after each change. Server work goes through TaxiService: a visible call shows a blocking
 * busy dialog and is tracked as the single pendingServerCall, while hidden calls and geocoding
 * HTTP requests are only passed to the service. The service reports responses, push messages and
 * push connection changes back through the process* methods, which post them to the main-thread
 * Handler. There they are turned into response handlers, error dialogs, broadcasts or
 * notifications. Activities report resume and pause so that dialogs attach to the current
 * foreground activity.
 */
package com.elledor.tb93;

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
import android.content.SharedPreferences.Editor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.elledor.tb93.Store.FavouriteLocation;
import com.elledor.tb93.Store.Haeufigkeit;
import com.elledor.tb93.activities.MainActivity;
import com.elledor.tb93.activities.MessageActivity;
import com.elledor.tb93.activities.OverviewActivity;
import com.elledor.tb93.activities.RegistrationActivity;
import com.elledor.tb93.activities.SplashActivity;
import com.elledor.tb93.activities.TaxiWaehlenActivity;
import com.elledor.tb93.service.TaxiButtonRequest;
import com.elledor.tb93.service.TaxiButtonResponse;
import com.elledor.tb93.service.TaxiService;
import com.elledor.tb93.utils.DateConversion;

import java.io.FileInputStream;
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
 * Android creates one instance per process. getInstance casts the application context to this
 * class, so the cast only works while this class is the declared application class.
 */
final public class TaxiApplication extends Application {

	/**
	 * Appended as the appid query parameter to both Yahoo geocoding URLs built below.
	 */
	final String YAHOOAPPID=new String("YOUR_YAHOO_APP_ID");
	/**
	 * onCreate and resetRadarInfo set this to true and stopRadarInfo sets it to false;
	 * getRadarInfo only reads it.
	 */
	private boolean m_AllowRadar;
	private boolean m_RadarRunning;
	
	
	/**
	 * Stored in ServerCall.requesttype. Builders that do not set a type leave the call at
	 * ERequestTypeOther.
	 */
	public static final int ERequestTypeOther = -1;
	public static final int ERequestTypeTaxiCall = 1;
	public static final int ERequestTypePollingTaxi = 2;
	public static final int ERequestTypeRegistration = 3;
	
	
	
	/**
	 * Passed with each geocoding URL to TaxiService.sendHttpRequest and handed back to
	 * parseHTTPResponse. Types 0 and 1 are broadcast as reverse-geocoding results and types 2 and
	 * 3 as forward-geocoding results.
	 */
	public static final int RequestType_YahooReverseGeocoding=0;
	public static final int RequestType_OSMReverseGeocoding=1;
	public static final int RequestType_YahooGeocoding=2;
	public static final int RequestType_OSMGeocoding=3;
	
	public static final int ResponseType_Radar=1;
	
	public static final String TREE_NAME="dynoptions";
	
	public static int  advanced_time=7;
	public static int  flagPolling=0;
	/**
	 * Holds the resumed activity, or null when no activity of this app is in front. Error dialogs,
	 * red-card handling, push messages and the splash timer all depend on it.
	 */
	Activity myTopActivity;
	/**
	 * Read by skipSplashActivity when the delayed timer fires; the shown code never sets it to
	 * true.
	 */
	public static boolean splashactive=false;

	/**
	 * Shared address and coordinates. onCreate resets them to latitude 53.0 and longitude 10.0,
	 * and both forward geocoding requests read street, streetNumber and city from here.
	 */
	public static Store.FavouriteLocation currentLocation=new Store.FavouriteLocation();
	/**
	 * onCreate overwrites both values with 7 and 22111 on every process start.
	 */
	public static int radarreichweite;
	public static int zipcode;
	
	
	
	/**
	 * Delay in milliseconds (4 seconds) between makeSplashInvisible and the run of
	 * skipSplashActivity.
	 */
	public static final int Interval_CheckContract = 4000;
	public static final int Interval_PositionRequest = 5000;
	public static final int Interval_RadarRequest = 5000;

	// only for debugging
	public static final boolean DEBUG = true;
	
	
	/**
	 * Action names used by parseHTTPResponse. A receiver must register for exactly these strings
	 * to get the geocoding JSON.
	 */
	public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";
	public static final int TimeoutInterval=15000;


	

	/**
	 * Lives in the app's private file area. getStore reads it once and doStoreAppData replaces its
	 * whole content.
	 */
	private static final String STORE_FILE_NAME = "TaxiButtonData.xml";
	
	/**
	 * Used only by the no-argument getSharedPreferences. The device ID and the yellow-card count
	 * go to a separate preferences file named after this class's simple name.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";
	
	
	
	
	
	
	/**
	 * Notification IDs. A new notify with the same ID replaces the shown notification of that
	 * kind, and cancel removes it by this ID.
	 */
	static final int NOTIFICATION_ID_TAXI_PUSH = 1;
	static final int NOTIFICATION_ID_YELLOW_CARD = 2;
	static final int NOTIFICATION_ID_PUSH_ERROR = 3;
	static final int NOTIFICATION_ID_PUSH_AVAILABLE = 10;
	
	private long timeLastVersionCheck;

	public DataManager datamanager = new DataManager();
	
	// /////////////////////////////////////////////////////////////////////////
	//
	// static helper to keep a global reference to the application
	//
	// /////////////////////////////////////////////////////////////////////////
	public static TaxiApplication getInstance(Context context) {
		// The application context of any component in this process is this single instance, so
		// every caller shares the same store, handler and pending call.
		return (TaxiApplication) context.getApplicationContext();
	}
	
	
	/**
	 * Records the activity that just resumed, so that later dialogs and the splash timer use it as
	 * their context.
	 */
	public static void handleTopActivityResumed(Activity activity) {
		TaxiApplication taxiApp = getInstance(activity);
		taxiApp.myTopActivity = activity;
		Log.d(TAG, "handleTopActivityResumed");
		Log.d(TAG, "FlagPolling: " + flagPolling);
	}

	/**
	 * Clears the reference only when the pausing activity is still the stored one. A pause that
	 * arrives after the next activity's resume therefore does not wipe out the newer reference.
	 */
	public static void handleTopActivityPaused(Activity activity) {
		TaxiApplication taxiApp = getInstance(activity);
		Log.d(TAG, "handleTopActivityPaused");
		if (taxiApp.myTopActivity == activity) {
			taxiApp.myTopActivity = null;
			Log.d(TAG, "myTopActivity = null");
		}
	}
	
	/**
	 * Runs on the main thread once the delay set in makeSplashInvisible has passed. With no
	 * DataManager.token it opens OverviewActivity; otherwise startPollingActivity reopens the taxi
	 * list with the saved city and time. Both paths use myTopActivity as context, so an activity
	 * must be resumed when the timer fires.
	 */
	public void skipSplashActivity(){
		Log.d(TAG,"skipSplashActivity - Timer fires");
		if(splashactive){
			Log.d(TAG,"start Overview on top of SplashActivity");
			if(DataManager.token== null){
				this.myTopActivity.startActivity(new Intent(TaxiApplication.this.myTopActivity,OverviewActivity.class));
			}
			else{
				startPollingActivity(TaxiApplication.this.myTopActivity);
			
			}
		}
	}
	
	/**
	 * Created while the Application is being constructed on the main thread. Every Runnable posted
	 * here therefore runs on the UI thread, where dialogs and activity calls are allowed.
	 */
	public final Handler handler = new Handler();
	
	/**
	 * Only schedules the check. Calling this twice posts two runnables, and each of them runs
	 * skipSplashActivity.
	 */
	public void makeSplashInvisible(){
		Log.d(TAG,"makeSplashInvisible - StartTimer");
		//Hier wird das Handler Objekt genutzt und folgender Code verzoegert ausgefuehrt
		handler.postDelayed(new Runnable() {	
			@Override
			public void run() {
				
				skipSplashActivity();
			}
		}, Interval_CheckContract);
	}

	private static final String TAG = "Taxi-eng";
	
	
	
	/**
	 * Defaults are set first. getStore then loads and caches the file, so later calls reuse the
	 * same Store. Finally the service is started, and its creation comes back through
	 * processServiceCreated.
	 */
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate()");
		currentLocation.latitude=53.0;
		currentLocation.longitude=10.0;
		radarreichweite=7;
		zipcode=22111;  //22111 ist Default
		
		 m_AllowRadar=true;
		 m_RadarRunning=false;
		getStore();
		doStartService();
		String devid=getDeviceID();
	    Log.d(TAG,""+devid);
		
	}

	

    /**
     * Overload without arguments that returns the private preferences file named by PREFS_NAME.
     */
    public SharedPreferences getSharedPreferences(){
		
    	SharedPreferences settings=getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	return settings;
		
	}
    
    
	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.d(TAG, "Terminating App");
		// Sets m_AllowRadar to false, so any later getRadarInfo call reports radar as not running.
		stopRadarInfo();
	}

	private void doStartService() {
		Log.i(TAG, "doStartService");
		// Starting a service that is already running does not create a second instance; Android
		// delivers another start command to the existing one.
		startService(new Intent(this, TaxiService.class));
	}
	
	
	public void getRadarInfo() {  
		// Acts only when radar is disallowed; when it is allowed the method changes nothing.
		if (m_AllowRadar == false) {
            Log.d(TAG, "getRadarInfo blocked");
            m_RadarRunning = false;
        }
	}
	
	public void resetRadarInfo() {
		Log.d(TAG, "resetRadarInfo");
		m_AllowRadar = true;
	}

	
	public void stopRadarInfo() {
		Log.d(TAG, "stopRadarInfo");
		m_AllowRadar = false;
		
	}
	

	// /////////////////////////////////////////////////////////////////////////
	//
	// static helper to start SplashActivity from other context
	//
	// /////////////////////////////////////////////////////////////////////////
	public static void startSplashActivity(Activity activity) {
		TaxiApplication taxiApp = getInstance(activity);
		taxiApp.doStartSplashActivity();
	}
	
	private void doStartSplashActivity() {
		// NEW_TASK is needed because the start comes from the Application context rather than an
		// Activity. CLEAR_TOP closes any activities stacked above an existing SplashActivity.
		startActivity(new Intent(this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}


	// /////////////////////////////////////////////////////////////////////////
	//
	// general facility to communicate with the server
	//
	// /////////////////////////////////////////////////////////////////////////
	public static class ServerCall {
		/**
		 * Activity used as parent of the busy dialog and of error dialogs, and handed to response
		 * handlers. Hidden calls may leave it null.
		 */
		Activity pendingActivity;
		/**
		 * One server request and its outcome. Callers fill requestData and, for visible calls, the
		 * busy-dialog text and pendingActivity. processServerResponse later runs responseHandler
		 * on the main thread with responseData and transportError set.
		 */
		public int requesttype=ERequestTypeOther;
		public TaxiButtonRequest.RequestBase requestData;
		public TaxiButtonResponse responseData;
		/**
		 * The caller's own object, kept without cloning so that the response handler can write
		 * server results such as credentials into it before storing it.
		 */
		Object originalRequestData;
		AlertDialog busyDialog;
		ServerResponseHandler responseHandler;
		/**
		 * When non-null this text is shown in the busy dialog; otherwise busyDialogMessageResId is
		 * used.
		 */
		String busyDialogMessage;
		int busyDialogMessageResId;
		/**
		 * Set only by startTaxiEvaluate, to the request XML extended with the options node. It
		 * stays null when that XML could not be parsed.
		 */
		public String xmlstring=null;
		public enum TransportError {
			/**
			 * Anything other than NO_ERROR makes doTestTransportErrorAndShowErrorDialog show a
			 * fatal dialog that includes the enum name.
			 */
			NO_ERROR, CANCELED, GENERAL_ERROR, ERROR_PREPARE_REQUEST, ERROR_CONNECT, ERROR_TRANSFER, ERROR_PARSE_RESPONSE
		}

		public ServerCall.TransportError transportError;
	}

	interface ServerResponseHandler {
		void handleServerResponse(ServerCall call);
	}

	/**
	 * At most one visible call at a time. doRequestServerCall sets it, processServerResponse
	 * clears it when that same call's response arrives, and processServiceCreated resends it if
	 * the service was not running at request time.
	 */
	ServerCall pendingServerCall;

	private void doRequestServerCall(ServerCall newServerCall) {
		// A second visible call while one is still outstanding is thrown as java.lang.Error, which
		// ends the app unless something catches it.
		if (pendingServerCall != null) {
			throw new Error("this.pendingServerCall!=null");
		}
		if (newServerCall != null) {
			// The dialog cannot be cancelled, which keeps the user from starting another visible
			// call until processServerResponse dismisses it.
			AlertDialog.Builder adb = new AlertDialog.Builder(newServerCall.pendingActivity);
			adb.setCancelable(false);
			if (newServerCall.busyDialogMessage != null) {
				adb.setMessage(newServerCall.busyDialogMessage);
			} else {
				adb.setMessage(newServerCall.busyDialogMessageResId);
			}
			newServerCall.busyDialog = adb.show();
		}
		// The request is not lost when the service is down: it is stored as pendingServerCall just
		// below, and processServiceCreated sends it once the service reports in.
		if (this.tService == null) {
			Log.i(TAG, "doRequestServerCall this.tService==null");
			doStartService();
		} else {
			tService.sendRequest(newServerCall);
		}
		this.pendingServerCall = newServerCall;
	}

	
	public void doRequestYahooReverseGeocoding(double lat,double lng){
		// Latitude and longitude are joined with Double.toString, so 53.0 and 10.0 become
		// "53.0,10.0". The JSON reply comes back through parseHTTPResponse as an
		// ACTION_BROADCASTREVGEO broadcast.
		String request = new String("http://where.yahooapis.com/geocode?location="+lat+","+lng+"&flags=J&gflags=R&appid="+YAHOOAPPID);
		doHttpRequest(request,RequestType_YahooReverseGeocoding);
	}
	
	
	public void doRequestOSMReverseGeocoding(double lat,double lng){
		// Same flow as the Yahoo variant, with the OpenStreetMap reverse endpoint at zoom 18 with
		// address details.
		String request=new String("http://nominatim.openstreetmap.org/reverse?format=json&lat="+lat+"&lon="+lng+"&zoom=18&addressdetails=1");
		doHttpRequest(request,RequestType_OSMReverseGeocoding);
	}
	
	
	/**
	 * Needs currentLocation.street to be set before the call, because replaceAll is invoked on it
	 * directly.
	 */
	public void doRequestYahooGeocoding(){
		Log.d(TAG,"doRequestYahooGeocoding");
		String street=currentLocation.street.replaceAll(" ","+");
		Log.d(TAG,"Street: "+street);
		Log.d(TAG,"Streetnumber: "+currentLocation.streetNumber);
		Log.d(TAG,"City: "+currentLocation.city);
		
		String request = new String("http://where.yahooapis.com/geocode?house="+currentLocation.streetNumber+"&street="+street+"&city="+currentLocation.city+"&country=DE&flags=J&appid="+YAHOOAPPID); 
		// Also turns spaces coming from the house number or city into '+'. For example, city "Bad
		// Neustadt" becomes "Bad+Neustadt"; no other characters are changed.
		request=request.replaceAll(" ", "+");
		Log.d(TAG,"Request: "+request);
		             doHttpRequest(request,RequestType_YahooGeocoding);
		
	}
	

	public void doRequestOSMGeocoding(){
		Log.d(TAG,"doRequestOSMGeocoding");
		Log.d(TAG,"Streetnumber"+currentLocation.streetNumber);
		// Joins street, number and city with '+' and then turns spaces into '+'. For example
		// "Lange Reihe", "5" and "Hamburg" become "Lange+Reihe+5+Hamburg".
		String address_string=(currentLocation.street+"+"+currentLocation.streetNumber+"+"+currentLocation.city).replace(" ", "+");
		Log.d(TAG,"Adress: "+address_string);
		String request=new String("http://nominatim.openstreetmap.org/search?q="+address_string+"&format=json");
		Log.d(TAG,"Request: "+request);
		doHttpRequest(request,RequestType_OSMGeocoding);
		
	}
	
	
	
	
	/**
	 * No busy dialog and no pendingServerCall entry. Unlike doRequestServerCall, nothing is kept
	 * for processServiceCreated to resend, so a call made while tService is null only starts the
	 * service.
	 */
	private void doRequestHiddenServerCall(ServerCall newServerCall) {
		
		
		if (this.tService == null) {
			Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
			doStartService();
		} else {
			tService.sendRequest(newServerCall);
		}
		
	}
	
	
	
	/**
	 * Like hidden calls, a request made without a running service is not queued; only the service
	 * is started.
	 */
	private void doHttpRequest(String request,int requesttype){
		
		
		if(this.tService==null){
			Log.i(TAG,"doRequestHiddenServerCall this.tService==null");
			doStartService();
		}
		else
		{
			tService.sendHttpRequest(request,requesttype);
		}
	}
	
	
	
	/**
	 * Forwards the raw reply text unparsed in the "jsonstring" extra. setPackage limits delivery
	 * to this app's own receivers, and request types other than the four geocoding ones produce no
	 * broadcast.
	 */
	public void parseHTTPResponse(String response,int requesttype){
		
if(requesttype==RequestType_YahooReverseGeocoding || requesttype==RequestType_OSMReverseGeocoding){
			
			Log.d(TAG,"Yahoo oder OSM Reverse Geocoding");
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCASTREVGEO);
			broadcastIntent.setPackage(getPackageName());
			broadcastIntent.putExtra("jsonstring", response);
			this.sendBroadcast(broadcastIntent);
		}
		
else if(requesttype==RequestType_YahooGeocoding||requesttype==RequestType_OSMGeocoding){
			
			Log.d(TAG,"Yahoo oder OSM Geocoding");
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCASTGEO);
			broadcastIntent.setPackage(getPackageName());
			broadcastIntent.putExtra("jsonstring", response);
			this.sendBroadcast(broadcastIntent);
		}
		

	}
	
	
	
	
	
	
	/**
	 * An unregistered user is sent to registration and the calling activity is finished; a
	 * registered user only gets the service started.
	 */
	public void handleMainActivityStart(Activity pendingActivity, boolean doPerformVesionCheck) {
		if (doCheckIsRegistered() == false) {
			doStartRegistrationActivityIfNeeded(pendingActivity);
		} else {
			doStartService();
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// helper for all Activities to show error dialogs
	//
	// /////////////////////////////////////////////////////////////////////////
	class MyStartHomeScreenClickListener implements DialogInterface.OnClickListener {
		/**
		 * OK button of the fatal dialogs: it leaves for the home screen and finishes the top
		 * activity.
		 */
		public void onClick(DialogInterface dialog, int which) {
			doStartHomeScreen();
		}
	};
	
	
	/**
	 * Cancellable dialog whose OK button only closes it, so the user stays on the current screen.
	 */
	private void doShowErrorDialog(Activity pendingActivity, String title, String message) {
		new AlertDialog.Builder(pendingActivity).setTitle(title)
				.setMessage(message).setCancelable(true)
				.setPositiveButton(R.string.Button_OK, null)
				.show();
	}

	
	/**
	 * Not cancellable, so the only way out is OK, which leaves the app through doStartHomeScreen.
	 */
	private void doShowErrorDialogAndExit(Activity pendingActivity, String title, String message) {
		new AlertDialog.Builder(pendingActivity).setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.Button_OK,
						new MyStartHomeScreenClickListener()).show();
	}

	/**
	 * Brings the launcher to the front and finishes only myTopActivity; other activities in the
	 * back stack stay alive.
	 */
	private void doStartHomeScreen() {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		if (myTopActivity != null) {
			myTopActivity.finish();
		}
	}

	/**
	 * Parses the ISO time, formats it with the pattern stored in resIdTimeFormat and puts it into
	 * the format string of resIdMessage. When parsing fails the unchanged ISO string is inserted
	 * instead.
	 */
	private String doGetTextWithDate(int resIdMessage, int resIdTimeFormat, String isoTimeString) {
		String dateString = isoTimeString;
		try {
			Date date = DateConversion.convertFromIsoTimeString(isoTimeString);
			SimpleDateFormat df = new SimpleDateFormat(this.getText(resIdTimeFormat).toString());
			dateString = df.format(date);
		} catch (java.text.ParseException e2) {
		}
		String message = String.format(getText(resIdMessage).toString(),dateString);
		return message;
	}
	
	
	private void doShowError_RedCard(String isoTimeString) {
		
		
		// A locked user is told only while an activity is in front; in the background the event is
		// just logged.
		if(myTopActivity==null){
			Log.d(TAG,"ignore RedCard in back ground");
		}
		else
		{
		
		String message = doGetTextWithDate(R.string.Alert_UserLockedTill_Message,R.string.Alert_UserLockedTill_TimeFormat,isoTimeString);
		new AlertDialog.Builder(myTopActivity)
				.setTitle(R.string.Alert_UserLockedTill_Title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.Button_OK,new MyStartHomeScreenClickListener()).show();
		}
		
	}
	

	/**
	 * Returns true when it has already shown a dialog. A transport error gives a fatal dialog with
	 * the enum name, and a USER_LOCKED response error gives the red-card dialog. All other
	 * response errors are left to doTestResponseErrorAndShowErrorDialog.
	 */
	private boolean doTestTransportErrorAndShowErrorDialog(ServerCall serverCall) {
		if (serverCall.transportError != ServerCall.TransportError.NO_ERROR) {
			doShowErrorDialogAndExit(serverCall.pendingActivity,
					this.getText(R.string.Alert_InternalError_Title).toString(),
					this.getText(R.string.Alert_InternalError_Message)
							.toString()
							+ "\n"
							+ serverCall.transportError.toString());
			return true;
		} else if (serverCall.responseData != null) {
			if (serverCall.responseData.error != null) {
				switch (TaxiButtonResponse.ErrorCodes.fromInt(serverCall.responseData.error.errorid)) {
					case USER_LOCKED:
						doShowError_RedCard(serverCall.responseData.error.value);
						return true;
					default:
						break;
				}
			}
		}
		return false;
	}
	
	/**
	 * Maps a server XML field name to a localized label and formats it into msgResId. For example
	 * "phone" uses the Login_Phone text, the dest* names reuse the address labels, and an unknown
	 * name such as "email" is inserted as it is.
	 */
	private String doFormatWithLocalizedFieldName(int msgResId, String xmlFieldName) {
		int localizedFiledResId = 0;
		if ("lastname".equals(xmlFieldName)) {
			localizedFiledResId = R.string.Login_LastName;
		} else if ("forename".equals(xmlFieldName)) {
			localizedFiledResId = R.string.Login_FirstName;
		} else if ("phone".equals(xmlFieldName)) {
			localizedFiledResId = R.string.Login_Phone;
		} else if ("time".equals(xmlFieldName)) {
			localizedFiledResId = R.string.TaxiCall_Time;
		} else if ("street".equals(xmlFieldName)) {
			localizedFiledResId = R.string.AddressEdit_Street;
		} else if ("streetnumber".equals(xmlFieldName)) {
			localizedFiledResId = R.string.AddressEdit_Streetnumber;
		} else if ("city".equals(xmlFieldName)) {
			localizedFiledResId = R.string.AddressEdit_City;
		} else if ("deststreet".equals(xmlFieldName)) {
			localizedFiledResId = R.string.AddressEdit_Street;
		} else if ("deststreetnumber".equals(xmlFieldName)) {
			localizedFiledResId = R.string.AddressEdit_Streetnumber;
		} else if ("destcity".equals(xmlFieldName)) {
			localizedFiledResId = R.string.AddressEdit_City;
		}
		String localizedFieldName = xmlFieldName;
		if(localizedFiledResId != 0) {
			localizedFieldName = this.getText(localizedFiledResId).toString();
		}
		String msg = String.format(this.getText(msgResId).toString(),localizedFieldName);
		return msg;
	}
	
	/**
	 * Returns true whenever a dialog was shown. A missing response becomes ERROR_PARSE_RESPONSE,
	 * an unknown error id gives a fatal dialog with the id and value, and known codes get their
	 * own title and message. NO_MORE_REGISTRATIONS_ALLOWED, LOGIN_FAILED and
	 * TO_MANY_UNANSWERED_REQUESTS force the exit dialog whatever exitOnError says.
	 */
	private boolean doTestResponseErrorAndShowErrorDialog(ServerCall serverCall, boolean exitOnError) {
		TaxiButtonResponse response = serverCall.responseData;
		if (response == null) {
			serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
			doTestTransportErrorAndShowErrorDialog(serverCall);
			return true;
		}
		if (response.error != null) {
			TaxiButtonResponse.ErrorCodes error = TaxiButtonResponse.ErrorCodes.fromInt(response.error.errorid);
			// fromInt returned null, meaning the numeric id matches no known ErrorCodes constant.
			if (error == null) {
				doShowErrorDialogAndExit(
						serverCall.pendingActivity,
						this.getText(R.string.Alert_InternalError_Title).toString(),
						this.getText(R.string.Alert_InternalError_Message).toString() + "\n" + "id=" + response.error.errorid + "\n" + response.error.value);
				return true;
			}
			String title = null;
			String msg = null;
			int titleResId = 0;
			int msgResId = 0;
			switch (error) {
				case USER_LOCKED:
					doShowError_RedCard(serverCall.responseData.error.value);
					return true;
				case GENERAL:
					titleResId = R.string.Alert_GeneralError_Title;
					msgResId = R.string.Alert_GeneralError_Message;
					break;
				case NO_MORE_REGISTRATIONS_ALLOWED:
					exitOnError = true;
					titleResId = R.string.Alert_NoMoreRegistrationsAllowed_Title;
					msgResId = R.string.Alert_NoMoreRegistrationsAllowed_Message;
					break;
				case MISSING_REQUEST_PARAM:
					titleResId = R.string.Alert_MissingParameter_Title;
					msgResId = R.string.Alert_MissingParameter_Message;
					// The server's error value names the field concerned, which is turned into its
					// localized label.
					msg = doFormatWithLocalizedFieldName(msgResId,serverCall.responseData.error.value);
					break;
				case INVALID_REQUEST_PARAM:
					titleResId = R.string.Alert_InvalidParameter_Title;
					msgResId = R.string.Alert_InvalidParameter_Message;
					msg = doFormatWithLocalizedFieldName(msgResId,serverCall.responseData.error.value);
					break;
				case LOGIN_FAILED:
					titleResId = R.string.Alert_UserLoginFailed_Title;
					msgResId = R.string.Alert_UserLoginFailed_Message;
					exitOnError = true;
					break;
				case TO_MANY_UNANSWERED_REQUESTS:
					titleResId = R.string.Alert_ToManyUnansweredRequests_Title;
					msg = doGetTextWithDate(R.string.Alert_ToManyUnansweredRequests_Message,R.string.Alert_ToManyUnansweredRequests_TimeFormat,serverCall.responseData.error.value);
					exitOnError = true;
					break;
			}
			// Codes with no case of their own fall back to the internal-error title. Their message
			// lists the enum name, the numeric id and the value.
			if(title == null) {
				if(titleResId == 0) {
					titleResId = R.string.Alert_InternalError_Title;
				}
				title = this.getText(titleResId).toString();
			}
			if(msg == null) {
				if(msgResId != 0) {
					msg = this.getText(msgResId).toString();
				}
				else {
					msg = this.getText(R.string.Alert_InternalError_Message).toString() + "\n" + "id=" + error + "\n"+ response.error.errorid + "\n" + response.error.value;
				}				
			}
			if(exitOnError) {
				doShowErrorDialogAndExit(serverCall.pendingActivity,title,msg);
			}else {
				doShowErrorDialog(serverCall.pendingActivity,title,msg);
			}				
			return true;
		}
		return false;
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// REGISTRATION - startet die RegistrationActivity, falls nicht registriert
	//
	// /////////////////////////////////////////////////////////////////////////
	private boolean doCheckIsRegistered() {
		// Counts as registered only when the stored user has both a non-empty userId and a
		// non-empty password, both of which come from a successful registration response.
		Store myStore = getStore();
		return myStore != null
				&& myStore.userData != null
				&& myStore.userData.userId != null
				&& myStore.userData.password != null
				&& myStore.userData.userId.length() != 0
				&& myStore.userData.password.length() != 0;
	}

	private void doStartRegistrationActivityIfNeeded( Activity pendingActivity) {
		if (doCheckIsRegistered() == false) {
			// The calling screen is finished first. RegistrationActivity then opens as a new task,
			// with any copy already on the stack brought to the top.
			pendingActivity.finish();
			startActivity(new Intent(this, RegistrationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// global store for extensible user data
	//
	// /////////////////////////////////////////////////////////////////////////
	public Store.UserData getUserData() {
		// When no user data exists yet, an empty record is created with the phone number from
		// TelephonyManager. It lives only in memory until doStoreAppData runs.
		Store myStore = getStore();
		if (myStore.userData == null) {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			myStore.userData = new Store.UserData();
			myStore.userData.phone = tm.getLine1Number();
		}
		return myStore.userData;
	}

	/**
	 * Non-null exactly while the partial wake lock is held; setWakeLock uses it to avoid acquiring
	 * or releasing twice.
	 */
	private PowerManager.WakeLock pushWakeLock;

	/**
	 * Repeated calls with the same flag do nothing. Locking keeps the CPU running and registers
	 * the service's receiver, and unlocking undoes both, so tService must be set whenever the
	 * state actually changes.
	 */
	public void setWakeLock(boolean lock) {
		if (lock) {
			if (pushWakeLock == null) {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				pushWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"Taxi-eng");
				pushWakeLock.acquire();

				tService.registerReceiver();
				Log.d(TAG, "!!!!!!!!!!!!!!pushWakeLock active!");
			}
		} else if (!lock) {
			if (pushWakeLock != null) {
				pushWakeLock.release();
				pushWakeLock = null;

				tService.unregisterReceiver();
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// favourites and taxi history (taxi history returned as sorted list)
	//
	// /////////////////////////////////////////////////////////////////////////
	public List<Store.FavouriteLocation> getFavouriteLocations() {
		Store myStore = getStore();
		// Returns the stored list itself, not a copy; it is null until a favourite is added or
		// checkFavListCompatibility runs.
		return myStore.favorits;
	}

	public List<Store.Taxi> getTaxiHistory() {
		Store myStore = getStore();
		if (myStore.taxis != null) {
			// Sorts oldest first by lastTour and then reverses, giving newest first. Tours at
			// times 1, 3, 2 end up as 3, 2, 1. The sort happens in place, so the stored list keeps
			// this order.
			Collections.sort(myStore.taxis, new Comparator<Store.Taxi>() {
				public int compare(Store.Taxi t1, Store.Taxi t2) {
					return (t1.lastTour.compareTo(t2.lastTour));
				}
			});
			Collections.reverse(myStore.taxis);
		}
		return myStore.taxis;
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// REGISTRATION - Server-Call
	//
	// /////////////////////////////////////////////////////////////////////////
	public void startRegistration(Activity activity,
			Store.UserData userData, boolean updateFlag) {
		// The response goes to doHandleResponse_Registration, which stores the credentials issued
		// by the server.
		ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_Register;
		newServerCall.pendingActivity = activity;
		newServerCall.requesttype = ERequestTypeRegistration;
		newServerCall.responseHandler = new ServerResponseHandler() {
			@Override
			public void handleServerResponse(ServerCall serverCall) {
				doHandleResponse_Registration(serverCall);
			}
		};
		// The caller's UserData object itself; the handler writes the new credentials into it and
		// makes it the stored user.
		newServerCall.originalRequestData = userData;

		TaxiButtonRequest.Register r = new TaxiButtonRequest.Register();
		r.deviceid = getDeviceID();
		r.firstname = userData.foreName;
		r.lastname = userData.lastName;
		r.phone = userData.phone;
		r.system = DataManager.androidos;
		r.version = DataManager.bundleVersion;
		r.pushtoken=DataManager.pushToken;
		r.bundleid= DataManager.bundleid;
		// The server receives "1" for a profile update and "0" for a first registration.
		if (updateFlag) {
			r.update = new String("1");
		} else {
			r.update = new String("0");
		}

		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.requestData = r;
		doRequestServerCall(newServerCall);
	}

	
	private void doHandleResponse_Registration(ServerCall serverCall) {
		// Credentials and push data are copied into the caller's object and not into the stored
		// one, which this object then replaces.
		Store.UserData newUserData = (Store.UserData) serverCall.originalRequestData;
		if (doTestTransportErrorAndShowErrorDialog(serverCall)) {
			return;
		} else if (doTestResponseErrorAndShowErrorDialog(serverCall, false)) {
			return;
		}
		TaxiButtonResponse response = serverCall.responseData;
		// A response without a registration block is reported like an unreadable response, through
		// the fatal internal-error dialog.
		if (response.registration == null) {
			serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
			doTestTransportErrorAndShowErrorDialog(serverCall);
			return;
		} else {
			newUserData.userId = response.registration.username;
			newUserData.password = response.registration.password;
			newUserData.androidPushRegistrationData= response.registration.androidPushRegistrationData;
			Log.d(TAG,"PushregistrationData");
			if (newUserData.androidPushRegistrationData != null) {
			Log.d(TAG,"deviceid: "+newUserData.androidPushRegistrationData.deviceid);
			Log.d(TAG,"xmppid: "+newUserData.androidPushRegistrationData.xmppid);
			Log.d(TAG,"xmpport: "+newUserData.androidPushRegistrationData.xmpport);
			Log.d(TAG,"xmppserver: "+newUserData.androidPushRegistrationData.xmppserver);
			Log.d(TAG,"xmppservice: "+newUserData.androidPushRegistrationData.xmppservice);
			}
			
			
			
			// The new user replaces the stored one and is written to disk at once, so the
			// credentials outlast a restart before the overview opens.
			Store myStore = getStore();
			myStore.userData = newUserData;
			doStoreAppData();
			doStartService();

			startActivity(new Intent(this, OverviewActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// TAXI EVALUATE
	//
	// /////////////////////////////////////////////////////////////////////////
	
	
	
	public String getJSONString(JSONObject job,String key){
		// Returns null when the key is missing or its value cannot be read as a string. In
		// attachOptionsToRoot, that null selects the branch that skips the widget.
		String result=null;
		
		try {
			result=job.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		return result;
		
		
	}
	
	
	
	
	/**
	 * Each entry of DataManager.jarrMoreOptions is an array [type, widget]. Answered text, select,
	 * checkbox and date widgets become <name>answer</name> under a new <options> node. Answered
	 * multiple widgets become <name><value>..</value></name>, and other types are skipped. The
	 * <options> node is added even when no answers exist, and jarrMoreOptions must not be null.
	 */
	public void attachOptionsToRoot(Document doc){
		
		//erzeuge unter dem Root-Element einen neuen Knoten "options"
		//und fuege dort die beantworteten MoreOptions ein
		
		Element root=doc.getRootElement();
		
		
		Element options = new Element("options");
		root.addContent(options);
		
		
		
		
		JSONArray formdata=DataManager.jarrMoreOptions;
		
		for(int i=0;i<formdata.length();i++){
			
			try {
				
				JSONArray header=formdata.getJSONArray(i);
				
				String typname=(String)header.get(0);  //header enthaelt den Widget-Typ
				
				if(typname.equals("text") || typname.equals("select") || typname.equals("checkbox") || typname.equals("date")){
				
				JSONObject widget=(JSONObject)header.get(1); //liefert den Header des Widgets (also das JSONObject)
				
				String xmlname=getJSONString(widget, "name");
				
				String answer=getJSONString(widget, "answer");
				
				if(answer!=null){
					Log.d(TAG,"Answer ungleich null");
					
					 // The widget's name becomes the element name, so it must be a legal XML name;
					 // JDOM rejects others with IllegalNameException.
					 Element child = new Element(xmlname);
					 options.addContent(child);
					 child.setText(answer);
				}
				
				else{
					Log.d(TAG,"Answer ist null");
				}
				
				
				}
				
else if(typname.equals("multiple")){	
	
	JSONObject widget=(JSONObject)header.get(1);
	String xmlname=getJSONString(widget, "name");
	String answer=getJSONString(widget, "answer");
	
	if(answer!=null){
		
		// Splits on commas. For example "a,b" under name "extras" gives
		// <extras><value>a</value><value>b</value></extras>, and "a,,b" keeps an empty middle
		// value.
		String[] separated = answer.split(",");
		
		// String.split drops trailing empty parts: "" yields one empty value, while "," yields no
		// parts, so no node is added.
		if(separated.length>0){
		
			Element subnode=new Element(xmlname);
    		options.addContent(subnode);
    		for(int k=0;k<separated.length;k++){
    			String value= separated[k];
    			subnode.addContent(new Element("value").setText(value));
    			
    		}
		}
		
		
		Log.d(TAG,"Answer ungleich null");
		
		
		
		   
	}
	
	else{
		Log.d(TAG,"Answer ist null");
	}
				
				
				
			}		
					
				 
				
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG,"JSONException");
				
			}
			
		}
	
	
	
	
	
}
	
	public void startTaxiEvaluate(Activity activity,
			TaxiButtonRequest.TaxiEvaluate data) {
		// Needs a registered user, since the credentials are read straight from the cached store's
		// userData, which onCreate has already loaded through getStore.
		ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_TaxiEvaluate;
		newServerCall.pendingActivity = activity;
		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.requesttype=ERequestTypeTaxiCall;
		newServerCall.responseHandler = new ServerResponseHandler() {
			@Override
			public void handleServerResponse(ServerCall serverCall) {
				doHandleResponse_TaxiEvaluate(serverCall);
			}
		};
		// The caller's object is kept unchanged; only the clone below receives credentials and
		// version data.
		newServerCall.originalRequestData = data;

		TaxiButtonRequest.TaxiEvaluate r = (TaxiButtonRequest.TaxiEvaluate) data.clone();
		r.username = this.store.userData.userId;
		r.password = this.store.userData.password;
		r.version = DataManager.bundleVersion;
		r.pushtoken = DataManager.pushToken;
		r.bundleid = DataManager.bundleid;
		newServerCall.requestData = r;
		String xmldata=r.toXML();
		
		Log.d(TAG,"Anfang XML Daten");
		Log.d(TAG,"xmldata length="+xmldata.length());
		Log.d(TAG,"Ende XML Daten");
		// The request is serialized, parsed back into a JDOM tree, extended with the options node
		// and pretty-printed into xmlstring.
		SAXBuilder builder = new SAXBuilder();
		Document document;
		try{
		Reader reader = new StringReader(xmldata);
		
		document = builder.build(reader);
		
		attachOptionsToRoot(document);
        
		XMLOutputter xmlOutput = new XMLOutputter();
	      xmlOutput.setFormat(Format.getPrettyFormat());
	     
	      String output=xmlOutput.outputString(document);
	      	      
	      newServerCall.xmlstring=output;
	      
			}
		catch(IOException io){
		System.out.println(io.getMessage());
		Log.d(TAG,"IOException");
	}
	catch(JDOMException jdomex){
		System.out.println(jdomex.getMessage());
		Log.d(TAG,"JDOMException");
	}
	      
		doRequestServerCall(newServerCall);
	}
	
	/**
	 * Reopens the taxi list with the values saved by doHandleResponse_TaxiEvaluate. savedTime must
	 * hold a decimal millisecond string, or parseLong throws NumberFormatException.
	 */
	public void startPollingActivity( Activity pendingActivity){
		
		
		Intent i = new Intent(pendingActivity, TaxiWaehlenActivity.class);
		
		String city=DataManager.savedCity;
		String time=DataManager.savedTime;
		
		
		
		long parsedTime = Long.parseLong(time);
		i.putExtra("city",city);
		i.putExtra("time", parsedTime);
		
		pendingActivity.startActivity(i);
		
	}
	
	/**
	 * The DataManager date and time fields are always cleared. Errors delete the stored request
	 * token. On success the returned token is saved and the pickup time is resolved; that time and
	 * the city are saved for startPollingActivity, and TaxiWaehlenActivity opens with both as
	 * extras.
	 */
	void doHandleResponse_TaxiEvaluate(ServerCall serverCall) {
		Log.d(TAG, "doHandleResponse_TaxiEvaluate");
		DataManager.dateTime=null;
		DataManager.strTime=null;
		
		// The transport-error branch has no return, but the else chain still keeps the success
		// branch from running.
		if (doTestTransportErrorAndShowErrorDialog(serverCall)) {
			DataManager.deleteRequestToken(serverCall.pendingActivity);
			
		
		}
		else if (doTestResponseErrorAndShowErrorDialog(serverCall, false)) {
			DataManager.deleteRequestToken(serverCall.pendingActivity);
			return;
		}
	else{
		Intent i = new Intent(serverCall.pendingActivity, TaxiWaehlenActivity.class);
		if (serverCall.responseData.taxicall != null) {
			Log.d(TAG,
					"Requesttoken is: "
							+ serverCall.responseData.taxicall.requesttoken);
			DataManager.saveRequestToken(this,
					serverCall.responseData.taxicall.requesttoken);
		} else {
			Log.d(TAG, "Taxicall is nil");
		}
		
		TaxiButtonRequest.TaxiEvaluate request = (TaxiButtonRequest.TaxiEvaluate) serverCall.requestData;
		
		// The default is the current time, used when there is no pickup time or it cannot be
		// parsed.
		long time=System.currentTimeMillis();
		if(request.pickuptime!=null){
		
		try {
			time= DateConversion.convertFromIsoTimeString(request.pickuptime).getTime();
		} catch (java.text.ParseException e) {
		}
		
		}
		
		
		
		
		i.putExtra("city", request.city);
		i.putExtra("time", time);
		// The time is stored as a decimal string, so 123456789 is saved as "123456789", which
		// parseLong in startPollingActivity reads back.
		DataManager.saveRequestTimeAndCity(serverCall.pendingActivity, new String(""+time), request.city);
		serverCall.pendingActivity.startActivity(i);
		
			}
	
	
	}
	
	public void abbortGetTaxis() {
		// A hidden GetTaxis call that carries only the credentials and has no response handler, so
		// its response passes only through the yellow-card check.
		ServerCall newServerCall = new ServerCall();
		
		TaxiButtonRequest.GetTaxis r = new TaxiButtonRequest.GetTaxis();
		r.username = this.store.userData.userId;
		r.password = this.store.userData.password;
		newServerCall.requestData = r;
		doRequestHiddenServerCall(newServerCall);
	
	}
	

	// /////////////////////////////////////////////////////////////////////////
	//
	// SetFavorite
	//
	// /////////////////////////////////////////////////////////////////////////
	public void startSetFavorite(Store.Taxi taxi) {
		// Fire-and-forget: the request is handed on, the app returns to the splash screen and a
		// toast names the taxi without waiting for the server.
		ServerCall newServerCall = new ServerCall();
		TaxiButtonRequest.SetFavorite r = new TaxiButtonRequest.SetFavorite();
		r.userid = this.store.userData.userId;
		r.password = this.store.userData.password;
		r.nickid = taxi.nickId;
		newServerCall.requestData = r;
		doRequestHiddenServerCall( newServerCall);
		doStartSplashActivity();
		String fmt = this.getText(R.string.TOAST_Taxi_StoredAsFavourite).toString();
		String txt = String.format(fmt, taxi.nickName);
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// ReportMisuse
	//
	// /////////////////////////////////////////////////////////////////////////
	public void startReportMisuse(TaxiButtonRequest.Misuse missuse,
			Store.Taxi taxi) {
		// Same pattern as startSetFavorite. The misuse report is cloned first so that the
		// credentials are not written into the caller's object.
		ServerCall newServerCall = new ServerCall();
		
		TaxiButtonRequest.Misuse r = (TaxiButtonRequest.Misuse) missuse
				.clone();
		r.userid = this.store.userData.userId;
		r.password = this.store.userData.password;
		newServerCall.requestData = r;
		doRequestHiddenServerCall(newServerCall);
		doStartSplashActivity();
		String fmt = this.getText(R.string.TOAST_Taxi_SendMisuse).toString();
		String txt = String.format(fmt, taxi.nickName);
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// getTaxis (hidden call = kein popUp)
	//
	// /////////////////////////////////////////////////////////////////////////
	public void startGetTaxis(TaxiWaehlenActivity pendingActivity) {
		// Polling request sent without a busy dialog. The handler delivers the result to the given
		// TaxiWaehlenActivity only while it is still in front.
		ServerCall newServerCall = new ServerCall();
		newServerCall.pendingActivity = pendingActivity;
		newServerCall.requesttype=ERequestTypePollingTaxi;
		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.responseHandler = new ServerResponseHandler() {
			public void handleServerResponse(ServerCall serverCall) {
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
		doRequestHiddenServerCall( newServerCall);
	}

	private void doHandleResponse_GetTaxis(ServerCall serverCall) {
		// Drops the result while a different visible call is outstanding or when the polling
		// screen is no longer the top activity. This keeps it from updating an activity that is
		// paused or finished.
		if (this.pendingServerCall != null
				&& this.pendingServerCall != serverCall) {
			Log.v(TAG,
					"Ignore doHandleResponse_GetTaxis other event pending");
		} else if (myTopActivity != serverCall.pendingActivity) {
			Log.v(TAG,
					"Ignore doHandleResponse_GetTaxis screen not active");
		} else {
			((TaxiWaehlenActivity)serverCall.pendingActivity).handleGetTaxis(serverCall.responseData); 
		}
	}

	
	// /////////////////////////////////////////////////////////////////////////
	//
	// CallTaxi
	//
	// /////////////////////////////////////////////////////////////////////////
	public void startCallTaxi(Activity pendingActivity, Store.Taxi taxi) {
		// Records the taxi in the history, which is saved at once. No server request is made here;
		// confirming only returns to the splash screen.
		doAddTaxi(taxi);

		String message = String.format(""
				+ this.getText(R.string.Alert_SelectTaxiConfirmation_Message),
				taxi.nickName);

		new AlertDialog.Builder(pendingActivity).setTitle(
				R.string.Alert_SelectTaxiConfirmation_Title).setMessage(
				message).setCancelable(false).setPositiveButton(
				R.string.Button_OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						doStartSplashActivity();
					}
				}).show();
	}

	private void doHandleResponse_CallTaxi(ServerCall serverCall) {
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// SetUserData
	//
	// /////////////////////////////////////////////////////////////////////////
	public void startSetUserData(Activity activity, Store.UserData userData) {
		// Sends a Register request with device ID and name fields only and no requesttype, so the
		// call stays ERequestTypeOther.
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
		doRequestServerCall( newServerCall);
	}

	void doHandleResponse_UserData(ServerCall serverCall) {
		// Server credentials and push data are taken from the stored user into the edited object,
		// because the edit screen does not hold them. A stored user must therefore already exist.
		Store.UserData newUserData = (Store.UserData) serverCall.originalRequestData;
		if (doTestTransportErrorAndShowErrorDialog(serverCall)) {
			return;
		} else if (doTestResponseErrorAndShowErrorDialog(serverCall, false)) {
			return;
		}
		Store myStore = getStore();
		Store.UserData userData = myStore.userData;
		// try to preserve data set's that not editable by this Activity
		newUserData.userId = myStore.userData.userId;
		newUserData.password = myStore.userData.password;
		newUserData.androidPushRegistrationData = myStore.userData.androidPushRegistrationData;
		myStore.userData = newUserData;
		doStoreAppData();
		doStartSplashActivity();
	}

	

	// /////////////////////////////////////////////////////////////////////////
	//
	// Speichern und Sortierung der Favoritenliste
	//
	// /////////////////////////////////////////////////////////////////////////
	
	
	public void sortFavorites(){
		
		// favorits and favcounters are parallel lists in which the same index describes the same
		// address. Sorting is skipped when either list is missing or their sizes differ, since the
		// pairing would then be undefined.
		Store myStore=getStore();
		if(myStore.favorits==null|| myStore.favcounters==null){
			return;
		}
		
		List<FavouriteLocation> favs=myStore.favorits;
		List<Haeufigkeit> fcts=myStore.favcounters;
		
		
		int anzahlfavorits=favs.size();
		int anzahlcounter=fcts.size();
		
		if(anzahlfavorits!=anzahlcounter){
			return;
		}
		
		
		Log.d(TAG, "Unsortierte Liste");
		//Vorher:
		for(int index=0;index<anzahlfavorits;index++){
			FavouriteLocation loc=favs.get(index);
			Haeufigkeit ha=fcts.get(index);
			if(loc==null || ha==null){
				continue;
			}
			else{
			Log.d(TAG, loc.city+" "+loc.street+" "+loc.streetNumber+" "+ha.counter);
			}	
		}
		
	
		
		
		// Bubblesort nach absteigender Haeufigkeit, beide Listen parallel
		boolean unsortiert=true;
		
		// Bubble sort by descending counter, swapping both lists together. Counters [1,3,2] become
		// [3,1,2] and then [3,2,1] in the first pass; the second pass makes no swap and ends the
		// loop.
		while(unsortiert){
		
		unsortiert=false;
		
		for(int i=0;i<fcts.size()-1;i++){
		
			Haeufigkeit fct=fcts.get(i);
			Haeufigkeit next_fct=fcts.get(i+1);
			int counter1=fct.counter;
			int counter2=next_fct.counter;	
			
			
			
			
			// The strict comparison keeps entries with equal counts in their existing order.
			if(counter1<counter2){
				Collections.swap(favs, i, i+1);
				Collections.swap(fcts, i, i+1);
				unsortiert=true;
			}	
			
		}
		
		}
		// Persists the new order, including any counter changes made by the caller before this
		// call.
		doStoreAppData();
				
	
		//verschoben:
			for(int index=0;index<anzahlfavorits;index++){
				FavouriteLocation loc=favs.get(index);
				Haeufigkeit ha=fcts.get(index);
				
				if(loc==null || ha==null){
					continue;
				}
				else{
					Log.d(TAG, loc.city+" "+loc.street+" "+loc.streetNumber+" "+ha.counter);
				}
				
			}
		
		
		
	}
	
	
	/**
	 * Counts how often each complete address is used. A known address has its counter raised. A
	 * new one is appended to both lists with counter 1, saved and announced by a toast. Every path
	 * ends in sortFavorites, which also saves.
	 */
	public void addFavoriteLocation(Store.FavouriteLocation newLocation) {
		Log.d(TAG, "addFavoriteLocation");
		Store.FavouriteLocation add = newLocation.clone();
		Store myStore = getStore();
		if(myStore.favorits==null){
			myStore.favorits=new ArrayList<FavouriteLocation>(10);
		}
		if(myStore.favcounters==null){
			myStore.favcounters=new ArrayList<Haeufigkeit>(10);
		}
		
		List<Haeufigkeit> fcts=myStore.favcounters;
		int anzahlcounter=fcts.size();
		
		// Addresses with a missing or empty street, number or city are never stored; only a resort
		// is done.
		if(newLocation==null || newLocation.street==null || newLocation.streetNumber==null||newLocation.city==null||newLocation.street.equals("")||newLocation.streetNumber.equals("")||newLocation.city.equals("")){
			sortFavorites();
			return;
		}
		
		
		// The identifier is the three parts joined without separator, for example "Hauptstr", "5"
		// and "Kiel" give "Hauptstr5Kiel".
		String identifier=newLocation.street+newLocation.streetNumber+newLocation.city;
		
		boolean gefunden=false;
		
		for(int j=0;j<anzahlcounter;j++){
			Haeufigkeit fct=fcts.get(j);
			
			if(fct==null){
				continue;
			}
			
			if(	fct.identifier.equals(identifier)){
				gefunden=true;
				// The raised counter is written to disk by the sortFavorites call at the end.
				fct.counter++;
				
				Log.d(TAG, "Erhoeht: "+fct.identifier+" auf "+fct.counter);
				
				
			}
			
		}
		
		if(gefunden==false){
			Haeufigkeit newfavcounter=new Haeufigkeit();
			newfavcounter.identifier=identifier;
			newfavcounter.counter=1;
			myStore.favorits.add(add);
			myStore.favcounters.add(newfavcounter);
			Log.d(TAG, "Neu: "+newfavcounter.identifier+" auf "+newfavcounter.counter);
			doStoreAppData();
			String fmt = this.getText(R.string.TOAST_Location_StoredAsFavourite).toString();
			String txt = String.format(fmt,add.street+" "+add.streetNumber);
			Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
			
			}
		
		
		sortFavorites();
		
	}
	
	
	//prueft, ob Favoriten in der Liste stehen, die nicht mit einer Haeufigkeit verknuepft sind.
	//fuer jeden Favoriten der keiner Haeufigkeit zugeordnet ist, wird eine Haeufigkeit auf 1 angelegt
	public void checkFavListCompatibility(){
		Log.d(TAG,"Compatibility-Check");
		
		Store myStore=getStore();
		
		if(myStore.favorits==null){
			myStore.favorits=new ArrayList<FavouriteLocation>(10);
		}
		if(myStore.favcounters==null){
			myStore.favcounters=new ArrayList<Haeufigkeit>(10);
		}
		
		List<FavouriteLocation> favs = myStore.favorits;
		List<Haeufigkeit> fcts= myStore.favcounters;
		
		
		int anzahlfavorits=favs.size();
        // The count is taken before the loop, so counters added during the loop are not searched,
        // and two favourites with the same address each get their own counter.
        int anzahlcounter=fcts.size();
        
		for(int i=0;i<anzahlfavorits;i++){
			FavouriteLocation loc=favs.get(i);
			if(loc==null || loc.street==null|| loc.streetNumber==null|| loc.city==null){
				continue;
			}
			
			String identifier=loc.street+loc.streetNumber+loc.city;
			boolean gefunden=false;
			
			for(int j=0;j<anzahlcounter;j++){
				
				Haeufigkeit fct=fcts.get(j);
				if(fct==null){
					continue;
				}
				
				if(fct.identifier.equals(identifier)){
					gefunden=true;
				}
			
			}
			
			if(gefunden==false){
				Haeufigkeit newfavcounter=new Haeufigkeit();
				newfavcounter.identifier=identifier;
				newfavcounter.counter=1;
				myStore.favcounters.add(newfavcounter);
				Log.d(TAG, "Neu: "+newfavcounter.identifier+" auf "+newfavcounter.counter);
				
				}
				
			}
		
		
		doStoreAppData();
		
		
		sortFavorites();
		
	}
	
	

	// /////////////////////////////////////////////////////////////////////////
	//
	// doAddTaxi
	//
	// /////////////////////////////////////////////////////////////////////////
	public void doAddTaxi(Store.Taxi newTaxi) {
		// Taxis are matched by nickId. A match takes the new phone and nickname, and its lastTour
		// only moves forward: stored 5 and new 3 keep 5. A taxi without a match is appended, and
		// the history is saved either way.
		Store.Taxi add = newTaxi.clone();
		boolean inList = false;
		Store myStore = getStore();
		if (myStore.taxis != null) {
			int count = myStore.taxis.size();
			for (int i = 0; i < count; ++i) {
				Store.Taxi old = myStore.taxis.get(i);
				if (old.nickId.equals(add.nickId)) {
					inList = true;
					old.phone = add.phone;
					old.nickName = add.nickName;
					if (old.lastTour.before(add.lastTour)) {
						old.lastTour = add.lastTour;
					}
					break;
				}
			}
		} else {
			myStore.taxis = new ArrayList<Store.Taxi>(10);
		}
		if (inList == false) {
			myStore.taxis.add(add);
		}
		doStoreAppData();
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// store to file managment
	//
	// /////////////////////////////////////////////////////////////////////////
	public void storeAppData() {
		// Public entry for activities that changed the store directly.
		doStoreAppData();
	}

	/**
	 * Rewrites the whole file from the in-memory store. A failed write is only printed, and the
	 * memory copy stays as it is.
	 */
	private void doStoreAppData() {
		if (store != null) {
			try {
				FileOutputStream fos = this.openFileOutput( STORE_FILE_NAME,	MODE_PRIVATE);
				store.toXML(fos);
				fos.close();
			} catch (java.io.FileNotFoundException e) {
				e.printStackTrace();
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loaded once by getStore; every later read and change goes through this single instance.
	 */
	private Store store;

	/**
	 * Any failure while reading, such as no file on first start or unreadable XML, falls back to
	 * an empty Store, so the result is never null. The fallback is not written to disk until
	 * doStoreAppData runs.
	 */
	public Store getStore() {
		if (this.store == null) {
			Store newStore = null;
			try {
				FileInputStream fis = openFileInput( STORE_FILE_NAME);
				newStore = Store.parseXML(fis);
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (newStore == null) {
				newStore = new Store();
			}
			this.store = newStore;
		}
		return this.store;
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// device id
	//
	// /////////////////////////////////////////////////////////////////////////

	private String deviceID;

	/**
	 * Cached after the first call. When the telephony ID is null or equals the constant compared
	 * here, an ID stored in preferences is used. If none exists, "Emulator" plus the current
	 * milliseconds is created and committed, so the same value returns after restarts.
	 */
	public String getDeviceID() {
		if (deviceID == null) {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			deviceID = tm.getDeviceId();
			Log.i(TAG, "deviceID=" + deviceID);
			if (deviceID == null || deviceID.equals("000000000000000")) {
				SharedPreferences pref = getSharedPreferences(
						getClass().getSimpleName(), MODE_PRIVATE);
				deviceID = pref.getString("deviceID", null);
				Log.i(TAG, "pref.deviceID=" + deviceID);
				if (deviceID == null) {
					Editor ed = pref.edit();
					deviceID = "Emulator" + System.currentTimeMillis();
					ed.putString("deviceID", deviceID);
					ed.commit();
				}
			}
			Log.i(TAG, "deviceID=" + deviceID);
		}
		return deviceID;
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// server responses and push messages
	//
	// /////////////////////////////////////////////////////////////////////////
	public void processServerResponse(final ServerCall serverCall) {
		handler.post(new Runnable() {
			public void run() {
				// Only the visible call recorded as pending has a busy dialog; hidden calls skip
				// this step.
				if (serverCall == pendingServerCall) {
					serverCall.busyDialog.dismiss();
					pendingServerCall = null;
				}
				if (serverCall.responseHandler != null) {
					serverCall.responseHandler.handleServerResponse(serverCall);
				}
				doCheckYellowCard(serverCall.responseData);
			}
		});
	}

	/**
	 * Compares the server's count with the one last stored, which is 0 when none exists. Every
	 * change is stored, but only a rise raises a notification: going from 1 to 2 notifies, and
	 * going from 2 to 0 is only recorded.
	 */
	private void doCheckYellowCard(TaxiButtonResponse response) {
		if (response != null && response.yellowCardCount != null) {
			int newYellowCardCount = response.yellowCardCount;
			SharedPreferences pref = getSharedPreferences(getClass()
					.getSimpleName(), MODE_PRIVATE);
			int oldYellowCardCount = pref.getInt("yellowCardCount", 0);
			if (newYellowCardCount != oldYellowCardCount) {
				Editor ed = pref.edit();
				ed.putInt("yellowCardCount", newYellowCardCount);
				ed.commit();
				if (newYellowCardCount > oldYellowCardCount) {
					CharSequence statusTitle = this
							.getText(R.string.Notifification_YellowCardReceived_StatusTitle);
					CharSequence notificationTitle = this
							.getText(R.string.Notifification_YellowCardReceived_Title);
					CharSequence notificationMessage = this
							.getText(R.string.Notifification_YellowCardReceived_Message);
					CharSequence longTitle = this
							.getText(R.string.Alert_YellowCardReceived_Title);
					CharSequence longMessage = this
							.getText(R.string.Alert_YellowCardReceived_Message);
					CharSequence longButton = this
							.getText(R.string.Button_OK);
					NotificationManager notificationManager = (NotificationManager) this
							.getSystemService(NOTIFICATION_SERVICE);
					Notification notification = new Notification(
							R.drawable.icon_push_notification, statusTitle,
							System.currentTimeMillis());
					// Tapping removes the notification, and DEFAULT_ALL adds the default sound,
					// vibration and lights.
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.defaults = Notification.DEFAULT_ALL;
					Intent notificationIntent = new Intent(this,
							MessageActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							.putExtra("titel", longTitle).putExtra("message",
									longMessage).putExtra("button",
									longButton);
					// FLAG_UPDATE_CURRENT replaces the extras of an existing matching
					// PendingIntent, so the tap always opens the current texts.
					PendingIntent contentIntent = PendingIntent.getActivity(
							this, 0, notificationIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					notification.setLatestEventInfo(this, notificationTitle,
							notificationMessage, contentIntent);
					notificationManager.notify(NOTIFICATION_ID_YELLOW_CARD,
							notification);
				}
			}
		}
	}

	/**
	 * Shows the message as a dialog when an activity is in front. Otherwise it posts a
	 * notification whose tap opens MessageActivity with the same text.
	 */
	private void doHandlePushMessage(
			TaxiButtonResponse.PushMessage pushMsg) {
		Log.d(TAG, "doHandlePushMessage");
		if (myTopActivity != null) {
			new AlertDialog.Builder(myTopActivity).setMessage(
					pushMsg.message).setPositiveButton(
					R.string.Button_OK, null).show();
		} else {
			NotificationManager notificationManager = (NotificationManager) this
					.getSystemService(NOTIFICATION_SERVICE);
			Notification notification = new Notification(
					R.drawable.icon_push_notification,
					this
							.getText(R.string.Notification_StatusTitle_TAXI_PUSH),
					System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_ALL;
			Intent notificationIntent = new Intent(this,
					MessageActivity.class).addFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("titel",
					this
							.getText(R.string.Notification_AlertTitle_TAXI_PUSH))
					.putExtra("message", pushMsg.message).putExtra("button",
							this.getText(R.string.Button_OK));
			PendingIntent contentIntent = PendingIntent.getActivity(this,
					0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(this, this
					.getText(R.string.Notification_StatusTitle_TAXI_PUSH),
					pushMsg.message, contentIntent);
			notificationManager.notify(NOTIFICATION_ID_TAXI_PUSH,
					notification);
		}
	}

	/**
	 * Called by the service; posting moves the dialog or notification work onto the main thread.
	 */
	public void processPushMessage(final TaxiButtonResponse.PushMessage pushMsg) {
		handler.post(new Runnable() {
			public void run() {
				doHandlePushMessage(pushMsg);
			}
		});
	}

	/**
	 * Reconnect delay in milliseconds; it grows with each failed connection and returns to 0 once
	 * connected.
	 */
	private int retryPushConnectionDelay;

	/**
	 * Connected: the error notification is removed, the back-off is reset and the normal
	 * keep-alive interval is started. Disconnected while registered for push: the delay grows by
	 * one minute per failure, to 60000, then 120000, up to a cap of 1800000. The permanent
	 * notification is replaced by an error notification. Without push registration nothing
	 * happens.
	 */
	private void doHandlePushConnectionEvent(boolean isConnected) {
		Log.d(TAG, "doHandlePushConnectionEvent isConnected=" + isConnected);
		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		if (isConnected) {
			notificationManager.cancel(NOTIFICATION_ID_PUSH_ERROR);
			retryPushConnectionDelay = 0;
			tService.startKeepAliveTimer(TaxiService.PUSH_KEEP_ALIVE_INTERVALL);
		} else if (this.getPushRegistrationData() != null) {
			retryPushConnectionDelay += (1000 * 60); // ms sec min
			if (retryPushConnectionDelay > (1000 * 60 * 30)) // ms sec min
			{
				retryPushConnectionDelay = (1000 * 60 * 30); // ms sec min
			}
			Log.d(TAG,
					"try reconnect in after="
							+ retryPushConnectionDelay);
			// The service may already be gone when this runs from processServiceDestroyed, so no
			// timer can be started then.
			if (tService != null) {
				tService.startKeepAliveTimer(retryPushConnectionDelay);
			}
			notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);

			Notification notification = new Notification(
					R.drawable.ic_push_error,
					this
							.getText(R.string.Notification_StatusTitle_PUSH_ERROR),
					System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			Intent notificationIntent = new Intent(this, TaxiService.class);
			// Tapping the error notification starts TaxiService again instead of opening a screen.
			PendingIntent contentIntent = PendingIntent.getService(this, 0,
					notificationIntent, 0);
			notification.setLatestEventInfo(this,
					this.getText(R.string.Notification_Title_PUSH_ERROR), this
							.getText(R.string.Notification_Message_PUSH_ERROR),
					contentIntent);
			notificationManager.notify(NOTIFICATION_ID_PUSH_ERROR,
					notification);
		}
	}

	/**
	 * An ongoing notification with no sound or vibration that stays until it is cancelled with
	 * show set to false. Tapping it opens MainActivity.
	 */
	public void showPermanentPushNotification(boolean show) {
		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		if (show) {
			Notification notification = new Notification(
					R.drawable.icon_push_notification,
					this
							.getText(R.string.Notification_StatusTitle_PUSH_AVAILABLE),
					0);
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			// no sound and no vibration
			Intent notificationIntent = new Intent(this,
					MainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this,
					0, notificationIntent, 0);
			notification.setLatestEventInfo(this, this
					.getText(R.string.Notification_Title_PUSH_AVAILABLE), this
					.getText(R.string.Notification_Message_PUSH_AVAILABLE),
					contentIntent);
			notificationManager.notify(NOTIFICATION_ID_PUSH_AVAILABLE,
					notification);
		} else {
			notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
		}
	}

	/**
	 * Posted so that the notification and timer work runs on the main thread.
	 */
	public void processPushConnectionEvent(final boolean isConnected) {
		handler.post(new Runnable() {
			public void run() {
				doHandlePushConnectionEvent(isConnected);
			}
		});
	}

	/**
	 * Set by processServiceCreated and cleared by processServiceDestroyed. While it is null,
	 * requests start the service instead of sending.
	 */
	private TaxiService tService;

	public void processServiceCreated(TaxiService service) {
		Log.i(TAG, "onServiceConnected");
		tService = service;
		// Sends the visible call that was waiting for the service. Hidden calls and HTTP requests
		// made meanwhile are not resent.
		if( pendingServerCall != null) {
			tService.sendRequest( pendingServerCall);
		}
	}

	/**
	 * Returns null when no push registration data is stored; several methods use that null to mean
	 * the user is not registered for push.
	 */
	public TaxiButtonResponse.AndroidPushRegistrationData getPushRegistrationData() {
		Store myStore = getStore();
		if (myStore.userData == null
				|| myStore.userData.androidPushRegistrationData == null) {
			return null;
		}
		
		Log.d(TAG,"deviceid:"+myStore.userData.androidPushRegistrationData.deviceid);
		Log.d(TAG,"server:"+myStore.userData.androidPushRegistrationData.xmppserver);
		Log.d(TAG,"service:"+myStore.userData.androidPushRegistrationData.xmppservice);
		Log.d(TAG,"id:"+myStore.userData.androidPushRegistrationData.xmppid);
		Log.d(TAG,"port:"+myStore.userData.androidPushRegistrationData.xmpport);
		
		return myStore.userData.androidPushRegistrationData;
	}

	public void processServiceDestroyed() {
		tService = null;
		// Treated like a lost push connection: it shows the error notification and grows the retry
		// delay. No timer starts, because tService is now null.
		if (this.getPushRegistrationData() != null) // only if push registered
		{
			doHandlePushConnectionEvent(false);
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	//
	// current location from the first provider with a last known location
	//
	// /////////////////////////////////////////////////////////////////////////

	

	public Store.FavouriteLocation getCurrentLocation() {
		Store.FavouriteLocation currentLoc = null;
		LocationManager lman = (LocationManager) getSystemService(LOCATION_SERVICE);
		List<String> l = lman.getAllProviders();
		for (String provider : l) {
			Location loc = lman.getLastKnownLocation(provider);
			// A position of exactly 0.0 and 0.0 counts as having no fix, and the next provider is
			// tried.
			if( loc != null && (loc.getLongitude() != 0.0 || loc.getLatitude() != 0.0)) {
				Geocoder coder = new Geocoder(getApplicationContext());

				try {
					List<Address> results = coder.getFromLocation(loc
							.getLatitude(), loc.getLongitude(), 1);
					if( results != null && results.size() > 0) {
						Address address = results.get(0);
						currentLoc = Store.makeFavouriteLocation(address);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if( currentLoc == null) {
					currentLoc = new Store.FavouriteLocation();
					// The int cast drops the fraction, so an accuracy of 12.8 metres is stored as
					// 12.
					currentLoc.accuracy = (int) loc.getAccuracy(); 
					currentLoc.latitude = loc.getLatitude();
					currentLoc.longitude = loc.getLongitude();
				}
				// The loop ends at the first usable provider even when geocoding it failed; other
				// providers are not tried for an address.
				break;
			}
		}
		return currentLoc;
	}

}
