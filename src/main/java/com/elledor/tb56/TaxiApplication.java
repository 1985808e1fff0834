/*
 * Acts as the app's central controller. It runs for the whole process and is reached from any
 * Context through getInstance. Activities report resume and pause, so it knows which screen can
 * host dialogs. It owns a lazily loaded Store that is saved as XML in private storage and holds
 * user credentials, favourites with frequency counters, and taxi history. Server work is packed
 * into ServerCall objects and sent through TaxiService; service callbacks (responses, push
 * messages, connection events) are posted onto the main-thread handler and then dispatched to
 * per-call handlers, dialogs or notifications.
 */
package com.elledor.tb56;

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

import com.elledor.tb56.activities.MainActivity;
import com.elledor.tb56.activities.MessageActivity;
import com.elledor.tb56.activities.OverviewActivity;
import com.elledor.tb56.activities.RegistrationActivity;
import com.elledor.tb56.activities.SplashActivity;
import com.elledor.tb56.activities.TaxiWaehlenActivity;
import com.elledor.tb56.service.TaxiButtonRequest;
import com.elledor.tb56.service.TaxiButtonResponse;
import com.elledor.tb56.service.TaxiService;
import com.elledor.tb56.utils.DateConversion;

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
	 * Private file that getStore reads and doStoreAppData overwrites as a whole; both use this one
	 * name, so changing it loses all stored data for existing installs.
	 */
	private static final String STORE_FILE_NAME = "TaxiButtonData.xml";
	private static final String TAG = "Taxi-eng";
	/**
	 * The single visible request that owns the busy dialog. doRequestServerCall sets it,
	 * processServerResponse clears it when that same call's response arrives, and
	 * processServiceCreated resends it if the service was not running yet.
	 */
	ServerCall pendingServerCall;
	
    /**
     * Delay in milliseconds (4000) that makeSplashInvisible waits before skipSplashActivity runs.
     */
    public static final int Interval_CheckContract  =   4 * 1000;
    public static final int Interval_PositionRequest  =   5 * 1000;
    public static final int Interval_RadarRequest  =   5 * 1000;
    /**
     * Values in this group are milliseconds, written as seconds times 1000.
     */
    public static final int TimeoutInterval = 15 * 1000; 
    public static int advanced_time = 7;
    public static int flagPolling = 0;   //Flag für Polling-Vorgang
    /**
     * Read by skipSplashActivity, so a timer that fires after the splash screen has gone does
     * nothing.
     */
    public static boolean splashactive = false; //Flag gibt an ob die Splashscreen-Activity sichtbar ist oder nicht
	/**
	 * Name of the preference file returned by the no-argument getSharedPreferences below;
	 * getDeviceID and doCheckYellowCard use a different file named after this class.
	 */
	public static final String PREFS_NAME = "MyPrefsFile"; //für SharedPreferences
    
    public static final boolean DEBUG = true;
    
    public static final String TREE_NAME = "dynoptions";

	public static final int ResponseType_Radar = 1;
	
	public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";
	
	public static final int RequestType_YahooReverseGeocoding = 0;
	public static final int RequestType_OSMReverseGeocoding = 1;
	public static final int RequestType_YahooGeocoding = 2;
	public static final int RequestType_OSMGeocoding = 3;

	public static final int ERequestTypeOther = -1;		//andere Requests
	public static final int ERequestTypeTaxiCall = 1;   //Request zum herausschicken
	public static final int ERequestTypePollingTaxi = 2;	//Request, währenddessen Polling-Vorgang auf dem Display laeuft
	public static final int ERequestTypeRegistration = 3; //Registration-Request

	/**
	 * Created with the Application, so it is bound to the main thread; every process* method posts
	 * through it so that service callbacks touch dialogs and activities only on that thread.
	 */
	public final Handler handler = new Handler();
	
	/**
	 * Non-null exactly while setWakeLock(true) holds the lock, which makes repeated lock or unlock
	 * calls no-ops.
	 */
	private PowerManager.WakeLock pushWakeLock;
	
	/**
	 * Notification ids; notifying again with the same id replaces the shown notification, and
	 * cancel removes it by id.
	 */
	static final int NOTIFICATION_ID_TAXI_PUSH = 1;
	static final int NOTIFICATION_ID_YELLOW_CARD = 2;
	static final int NOTIFICATION_ID_PUSH_ERROR = 3;
	static final int NOTIFICATION_ID_PUSH_AVAILABLE = 10;
	
	/**
	 * Cached after the first getDeviceID call so the telephony and preference lookup runs once per
	 * process.
	 */
	private String deviceID;
	/**
	 * Loaded lazily by getStore; null only until the first getStore call, which onCreate makes.
	 */
	private Store store;
    /**
     * Shared, mutable address used as input by both geocoding request builders; onCreate seeds its
     * coordinates before anything else writes it.
     */
    public static Store.FavouriteLocation currentLocation = new Store.FavouriteLocation(); 
    public static int radarreichweite;
    public static int zipcode;
	public DataManager datamanager = new DataManager();
	/**
	 * Radar gate: stopRadarInfo clears it, resetRadarInfo sets it, and getRadarInfo marks radar as
	 * not running while it is false.
	 */
	private boolean m_AllowRadar;
	private boolean m_RadarRunning;
	
	final String YAHOOAPPID = new String ("YOUR_YAHOO_APP_ID");
	
	/**
	 * Activity currently in the foreground, or null when none is; used as the host for dialogs
	 * raised outside a request context.
	 */
	Activity myTopActivity;
	
	
	/**
	 * Each activity is expected to call this from onResume so that dialogs and response filters
	 * know the visible screen.
	 */
	public static void handleTopActivityResumed(Activity activity) {
		TaxiApplication self = TaxiApplication.getInstance(activity);
		self.myTopActivity = activity;
		Log.d(TAG,"handleTopActivityResumed");
        Log.d(TAG,"FlagPolling: " + flagPolling);
        
	}
	
	/**
	 * The identity check keeps a late pause of an older activity from clearing a newer activity
	 * that has already registered itself.
	 */
	public static void handleTopActivityPaused(Activity activity) {
		TaxiApplication self = TaxiApplication.getInstance(activity);
		Log.d(TAG,"handleTopActivityPaused");
		if (self.myTopActivity == activity) { 
			self.myTopActivity = null;
			Log.d(TAG,"myTopActivity = null");
		}
	}
	
	/**
	 * Timer callback from makeSplashInvisible. If the splash is still showing, it opens the
	 * overview when DataManager.token is null, otherwise the polling screen for the saved request.
	 * Both use myTopActivity as the starting activity, so the splash must be the registered top
	 * activity when the timer fires.
	 */
	public void skipSplashActivity(){
		Log.d(TAG,"skipSplashActivity - Timer fires");
		if(splashactive)
		   {
		    Log.d(TAG,"start Overview on top of SplashActivity");	
		    if (DataManager.token == null)
		    {
			myTopActivity.startActivity(new Intent(myTopActivity, OverviewActivity.class));
			}
		else startPollingActivity(myTopActivity);
		}
       }
     
    /**
     * Posts skipSplashActivity on the main handler after Interval_CheckContract, which is 4000 ms.
     */
    public void makeSplashInvisible(){
    Log.d(TAG,"makeSplashInvisible - StartTimer");
    handler.postDelayed(new Runnable() {
    	@Override
    	public void run(){
    		skipSplashActivity();
		}
	}, Interval_CheckContract);
    }
    
	@Override
	public void onCreate() {
		// Runs once per process before any activity. It seeds the shared location, radar range and
		// zip code, loads the store, and starts TaxiService, which later reports back through
		// processServiceCreated.
		super.onCreate();
		Log.i(TAG,"onCreate()");
		
		
		//Initialisierung der aktuellen Position
		currentLocation.latitude=53;
		currentLocation.longitude=10;
		
		//Initialisierung um Radarfernung auf einen Startwert zu setzen
		radarreichweite = 7;
		
		//Initialisierung um ZipCode auf einen Startwert zu setzen
		zipcode = 22111;
		
		m_AllowRadar = true;
		m_RadarRunning = false;
		
		// Called for its side effect, so the XML file is parsed once at startup instead of on the
		// first user action.
		getStore();
		doStartService();
		
		// Warms the device id cache, including writing the fallback id to preferences when
		// telephony gives none.
		String devid = getDeviceID();
		Log.d(TAG,""+devid);
		
	}
	
	/**
	 * Overload of the framework method with no arguments, always opening the PREFS_NAME file in
	 * private mode.
	 */
	public SharedPreferences getSharedPreferences(){
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return settings;
	}
	
	
	@Override
	public void onTerminate() {
		// The framework does not call onTerminate on real devices, so radar stopping here cannot
		// be relied on for cleanup.
		super.onTerminate();
		Log.d(TAG,"Terminating App");
		this.stopRadarInfo();
	}
	
	/**
	 * Starting an already running service only delivers another start command, so this is called
	 * freely whenever tService is missing or credentials change.
	 */
	private void doStartService() {
		Log.i(TAG,"doStartService");
		startService(new Intent(this, TaxiService.class));
	}
	
	/**
	 * Does nothing while radar is allowed; when blocked it only records that radar is not running.
	 */
	public void getRadarInfo() {
		if (m_AllowRadar == false) {
			Log.d(TAG,"getRadarInfo blocked");
			m_RadarRunning = false;	
		}
	}
	
	public void resetRadarInfo()  {
		Log.d(TAG,"resetRadarInfo");
		m_AllowRadar = true;
	}
	
	public void stopRadarInfo() {
		Log.d(TAG,"stopRadarInfo");
		m_AllowRadar = false;
	}
	
    public static void startSplashActivity(Activity activity) {
		TaxiApplication self = TaxiApplication.getInstance(activity);
		
		self.doStartSplashActivity();
	}
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because this starts from the Application context, not an
	 * activity; CLEAR_TOP brings an existing splash instance forward and removes the screens above
	 * it.
	 */
	private void doStartSplashActivity() {
		startActivity(new Intent(this,SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
	
	/**
	 * One request/response round trip. The caller fills pendingActivity, requestData, the handler
	 * and an optional busy message. TaxiService fills responseData and transportError, and
	 * processServerResponse hands the whole object back to responseHandler on the main thread.
	 */
	public static class ServerCall {
		Activity pendingActivity;
		AlertDialog busyDialog;
		ServerResponseHandler responseHandler;
		/**
		 * The caller's own object (UserData or TaxiEvaluate), carried to the response handler
		 * untouched so it can be completed or stored after success.
		 */
		Object originalRequestData;

		/**
		 * Defaults to ERequestTypeOther.
		 */
		public int requesttype = ERequestTypeOther;
		
		public TaxiButtonRequest.RequestBase requestData;
		/**
		 * Some callers create an empty response here before sending; the service is expected to
		 * fill it.
		 */
		public TaxiButtonResponse responseData;
		
		/**
		 * Takes precedence over busyDialogMessageResId when both are set.
		 */
		String busyDialogMessage;
		
		/**
		 * Set only by startTaxiEvaluate, holding the request XML with the options subtree added;
		 * it stays null when that XML could not be rebuilt.
		 */
		public String xmlstring; //direkter XML-String des Requests

		int busyDialogMessageResId;
		
		/**
		 * NO_ERROR means the round trip worked and responseData can be inspected; any other value
		 * makes doTestTransportErrorAndShowErrorDialog show a fatal dialog.
		 */
		public TransportError transportError;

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
	
	/**
	 * Called on the main thread, after the busy dialog of a visible call has been dismissed.
	 */
	interface ServerResponseHandler {
		void handleServerResponse(ServerCall serverCall);
	}
	
	/**
	 * Starts a visible request. Only one may be in flight: a second call before the first response
	 * throws Error. It opens a non-cancelable busy dialog on the caller's activity and sends at
	 * once if the service exists; otherwise it starts the service, and processServiceCreated sends
	 * the call stored below. The assignment after sending is still seen by the response, because
	 * processServerResponse always defers through the handler.
	 */
	private void doRequestServerCall(ServerCall newServerCall) {
		
		if (this.pendingServerCall != null) {
			throw new Error("this.pendingServerCall!=null");
		}
		
		if (newServerCall != null) {
			AlertDialog.Builder adb = new AlertDialog.Builder(newServerCall.pendingActivity);
			adb.setCancelable(false);
			if (newServerCall.busyDialogMessage != null) {
				adb.setMessage(newServerCall.busyDialogMessage);
			}
			else {
				adb.setMessage(newServerCall.busyDialogMessageResId);
			}
			newServerCall.busyDialog = adb.show();
		}
		
		if (tService == null) {
			Log.i(TAG,"doRequestServerCall this.tService==null");
			doStartService();
		}
		else {
			tService.sendRequest(newServerCall);
		}
		
		this.pendingServerCall = newServerCall;
		
	}
	
	//Test für Yahoo Reverse Geocoding
	public void doRequestYahooReverseGeocoding(double lat, double lng)
	{
		
		// Sends the coordinates to Yahoo's geocoding API; the answer arrives later in
		// parseHTTPResponse and is rebroadcast with ACTION_BROADCASTREVGEO.
		String request = new String("http://where.yahooapis.com/geocode?location="+lat+","+lng+"&flags=J&gflags=R&appid="+YAHOOAPPID);
		doHttpRequest(request,RequestType_YahooReverseGeocoding);
		
	}
	
	//Test für OSM Reverse Geocoding
	public void doRequestOSMReverseGeocoding(double lat, double lng)
	{
		
		// Same flow as the Yahoo variant but against OpenStreetMap Nominatim, tagged with the OSM
		// request type so the response is routed the same way.
		String request = new String("http://nominatim.openstreetmap.org/reverse?format=json&lat="+lat+"&lon="+lng+"&zoom=18&addressdetails=1");
		doHttpRequest(request,RequestType_OSMReverseGeocoding);
		
	}
	
	
	public void doRequestYahooGeocoding()
	{
		Log.d(TAG,"doRequestYahooGeocoding");
		
		// Requires currentLocation.street to be non-null. Spaces become plus signs for the query
		// string, e.g. "Neue Str" turns into "Neue+Str".
		String street = currentLocation.street.replaceAll(" ", "+"); //Alle Leerzeichen durch + ersetzen
		Log.d(TAG,"Street: "+street);
		Log.d(TAG,"Streetnumber: "+currentLocation.streetNumber);
		Log.d(TAG,"City: "+currentLocation.city);
		
		// The second replaceAll also covers spaces in house number and city, which were inserted
		// without encoding.
		String request = new String("http://where.yahooapis.com/geocode?house="+currentLocation.streetNumber+"&street="+street+"&city="+currentLocation.city+"&country=DE&flags=J&appid="+YAHOOAPPID).replaceAll(" ", "+");
		Log.d(TAG,"Request: "+request);
		doHttpRequest(request,RequestType_YahooGeocoding);
		
	}
	
	
	public void doRequestOSMGeocoding()
	{	
		Log.d(TAG,"doRequestOSMGeocoding");
		Log.d(TAG,"Streetnumber"+currentLocation.streetNumber);
		// Joins street, number and city with plus signs and encodes remaining spaces the same way,
		// e.g. "Neue Str", "5", "Kiel" gives "Neue+Str+5+Kiel".
		String address_string = (currentLocation.street+"+"+currentLocation.streetNumber+"+"+currentLocation.city).replace(" ", "+");
		Log.d(TAG,"Adress: "+address_string);
		
		String request = new String("http://nominatim.openstreetmap.org/search?q="+address_string+"&format=json");
		Log.d(TAG,"Request: "+request);
		doHttpRequest(request,RequestType_OSMGeocoding);
	}
	
	/**
	 * Sends without a busy dialog and without touching pendingServerCall. When the service is
	 * missing it is only started, and nothing keeps this call for a later send.
	 */
	private void doRequestHiddenServerCall(ServerCall newServerCall) {
		if (tService == null) {
			Log.i(TAG,"doRequestHiddenServerCall this.tService==null");
			doStartService();
		}
		else {
			tService.sendRequest(newServerCall);
		}
	}
	
	
	//RequestType 0/1 für Reverse Geocoding, 2/3 für Geocoding
	private void doHttpRequest(String request, int requesttype)
	{
		if (tService == null) 
		{
			Log.i(TAG,"doRequestHiddenServerCall this.tService==null");
			doStartService();
		}
		else 
		{
			tService.sendHttpRequest(request, requesttype);
		}
		
	}
	
	/**
	 * Forwards the raw response body as the "jsonstring" extra. Types 0 and 1 go out as the
	 * reverse-geocoding broadcast, types 2 and 3 as the geocoding broadcast, and any other type is
	 * dropped.
	 */
	public void parseHTTPResponse(String response, int requesttype)
	{
		if (requesttype == RequestType_YahooReverseGeocoding || requesttype == RequestType_OSMReverseGeocoding)
		{
			Log.d(TAG,"Yahoo oder OSM Reverse Geocoding");
		    Intent broadcastIntent = new Intent();
		    broadcastIntent.setAction(ACTION_BROADCASTREVGEO);
		    broadcastIntent.putExtra("jsonstring", response);
		    sendBroadcast(broadcastIntent);
		}
		
		
		else if(requesttype == RequestType_YahooGeocoding || requesttype == RequestType_OSMGeocoding)
		{
			Log.d(TAG,"Yahoo oder OSM Geocoding");
		    Intent broadcastIntent = new Intent();
		    broadcastIntent.setAction(ACTION_BROADCASTGEO);
		    broadcastIntent.putExtra("jsonstring", response);
		    sendBroadcast(broadcastIntent);
		}
		
	}
	
	
	/**
	 * Registered means a stored user id and password that are both non-null and non-empty; a
	 * missing store file yields an empty Store and therefore false.
	 */
	private boolean doCheckIsRegistered() {
		this.getStore();
		if (this.store==null || this.store.userData==null || this.store.userData.userId==null || this.store.userData.password==null || this.store.userData.userId.length()==0 || this.store.userData.password.length()==0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Finishes the calling screen first, so Back from registration does not return to a screen
	 * that needs an account.
	 */
	private void doStartRegistrationActivityIfNeeded(Activity pendingActivity) {
	
			if (doCheckIsRegistered() == false) {
				pendingActivity.finish();
				Intent intent = new Intent(this, RegistrationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
	}
	
	
	public void handleMainActivityStart(Activity pendingActivity,boolean doPerformVesionCheck) {
		
		if (doCheckIsRegistered() == false) {
			doStartRegistrationActivityIfNeeded (pendingActivity);
		}
		else {
			doStartService();
		}
		
	}
	
	/**
	 * Informational dialog: cancelable, and OK only closes it.
	 */
	private void doShowErrorDialog(Activity pendingActivity,String title,String message) {
		new AlertDialog.Builder(pendingActivity)
		.setTitle(title)
		.setMessage(message)
		.setCancelable(true)
		.setPositiveButton(R.string.Button_OK, null)
		.show();
	}
	
	/**
	 * Fatal dialog: cannot be dismissed with Back, and OK sends the user to the home screen and
	 * finishes the top activity.
	 */
	private void doShowErrorDialogAndExit(Activity pendingActivity,String title,String message) {
		new AlertDialog.Builder(pendingActivity)
		.setTitle(title)
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(R.string.Button_OK, new MyStartHomeScreenClickListener())
		.show();
	}
	
	class MyStartHomeScreenClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog,int which) {
			doStartHomeScreen();
		}
	}
	
	/**
	 * Launches the launcher's home intent, then finishes the registered foreground activity so it
	 * is not shown again on return.
	 */
	private void doStartHomeScreen() {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		if (this.myTopActivity!=null) {
			this.myTopActivity.finish();
		}
	}
	
	/**
	 * Formats the message resource with the date rendered in the resource's own pattern. If the
	 * ISO string cannot be parsed, the raw string is inserted instead, so a value like "soon"
	 * still produces readable text.
	 */
	private String doGetTextWithDate(int resIdMessage,int resIdTimeFormat,String isoTimeString) {
		String dateString = isoTimeString;
		try {
			Date date = DateConversion.convertFromIsoTimeString(isoTimeString);
			SimpleDateFormat df = new SimpleDateFormat(getText(resIdTimeFormat).toString());
			dateString = df.format(date);
		} catch (ParseException e) {
		}
		
		String message = String.format(getText(resIdMessage).toString(),dateString);
		return message;
	}
	
	/**
	 * A locked user is only told when a screen is visible; in the background the notice is
	 * skipped, not queued.
	 */
	private void doShowError_RedCard(String isoTimeString) {
		if (this.myTopActivity==null) {
			if (TaxiApplication.DEBUG) Log.d(TAG,"ignore RedCard in back ground");
			return;
		}
		String message = doGetTextWithDate(R.string.Alert_UserLockedTill_Message,R.string.Alert_UserLockedTill_TimeFormat,isoTimeString);
		new AlertDialog.Builder(this.myTopActivity)
		.setTitle(R.string.Alert_UserLockedTill_Title)
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(R.string.Button_OK, new MyStartHomeScreenClickListener())
		.show();
	}
	
	/**
	 * Returns true when a dialog was shown and the caller must stop. Any transport error leads to
	 * the exit dialog with the error name appended. Otherwise only USER_LOCKED is acted on here;
	 * other server error codes return false and are left to doTestResponseErrorAndShowErrorDialog.
	 */
	private boolean doTestTransportErrorAndShowErrorDialog(ServerCall serverCall) {
		boolean result;
		if (serverCall.transportError != ServerCall.TransportError.NO_ERROR) {
			doShowErrorDialogAndExit(serverCall.pendingActivity, getText(R.string.Alert_InternalError_Title).toString(), getText(R.string.Alert_InternalError_Message).toString()+"\n"+serverCall.transportError.toString());
			result = true;
		}
		else {
			
			if (serverCall.responseData != null && serverCall.responseData.error != null) {
				switch (TaxiButtonResponse.ErrorCodes.fromInt(serverCall.responseData.error.errorid)) {
				case USER_LOCKED:
					doShowError_RedCard(serverCall.responseData.error.value);
					return true;
				default:
					break;
				}
			}
			
			result = false;
		}
		return result;
	}
	
	/**
	 * Maps the server's XML field names to localized form labels for error text, e.g. "phone"
	 * becomes the Login_Phone string; unknown names are inserted as they are.
	 */
	private String doFormatWithLocalizedFieldName(int msgResId,String xmlFieldName) {
		int localizedFiledResId = 0;
		if ("lastname".equals(xmlFieldName)) {
			localizedFiledResId = R.string.Login_LastName;
		}
		else if ("forename".equals(xmlFieldName)) {
			localizedFiledResId = R.string.Login_FirstName;
		}
		else if ("phone".equals(xmlFieldName)) {
			localizedFiledResId = R.string.Login_Phone;
		}
		else if ("time".equals(xmlFieldName)) {
			localizedFiledResId = R.string.TaxiCall_Time;
		}
		else if ("street".equals(xmlFieldName)) {
			localizedFiledResId = R.string.AddressEdit_Street;
		}
		else if ("streetnumber".equals(xmlFieldName)) {
			localizedFiledResId = R.string.AddressEdit_Streetnumber;
		}
		else if ("city".equals(xmlFieldName)) {
			localizedFiledResId = R.string.AddressEdit_City;
		}
		else if ("deststreet".equals(xmlFieldName)) {
			localizedFiledResId = R.string.AddressEdit_Street;
		}
		else if ("deststreetnumber".equals(xmlFieldName)) {
			localizedFiledResId = R.string.AddressEdit_Streetnumber;
		}
		else if ("destcity".equals(xmlFieldName)) {
			localizedFiledResId = R.string.AddressEdit_City;
		}
		
		String localizedFieldName = xmlFieldName;
		if (localizedFiledResId!=0) {
			localizedFieldName = getText(localizedFiledResId).toString();
		}
		
		String msg = String.format(getText(msgResId).toString(),localizedFieldName);
		return msg;
	}
	
	/**
	 * Returns true when a dialog was shown. A null response is turned into ERROR_PARSE_RESPONSE
	 * and shown as a fatal transport error; an error id that fromInt cannot map shows a fatal
	 * dialog with the raw id and value. Known codes pick title and message resources, and a few
	 * force the exit variant regardless of exitOnError.
	 */
	private boolean doTestResponseErrorAndShowErrorDialog(ServerCall serverCall,boolean exitOnError) {
		boolean result;
		
		TaxiButtonResponse response = serverCall.responseData;
		if (response==null) {
			// A missing response is treated like a parse failure, so the user gets the same fatal
			// dialog as for a broken transfer.
			serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
			doTestTransportErrorAndShowErrorDialog(serverCall);
			result = true;
		}
		else if (response.error != null) {
			TaxiButtonResponse.ErrorCodes error = TaxiButtonResponse.ErrorCodes.fromInt(response.error.errorid);
			if (error==null) {
				doShowErrorDialogAndExit(serverCall.pendingActivity, getText(R.string.Alert_InternalError_Title).toString(), getText(R.string.Alert_InternalError_Message).toString()+"\nid="+response.error.errorid+"\n"+response.error.value);
				result = true;
			}
			else {
				String title = null;
				String msg = null;
				int titleResId=0;
				int msgResId=0;
				boolean handled = false;
				
				switch (error) {
				case USER_LOCKED:
					doShowError_RedCard(serverCall.responseData.error.value);
					return true;
				case GENERAL:
					titleResId=R.string.Alert_GeneralError_Title;
					msgResId=R.string.Alert_GeneralError_Message;
					break;
				case NO_MORE_REGISTRATIONS_ALLOWED:
					exitOnError = true;
					titleResId=R.string.Alert_NoMoreRegistrationsAllowed_Title;
					msgResId=R.string.Alert_NoMoreRegistrationsAllowed_Message;
					break;
				case MISSING_REQUEST_PARAM:
					titleResId=R.string.Alert_MissingParameter_Title;
					msgResId=R.string.Alert_MissingParameter_Message;
					// The error value names the offending field, e.g. "street" produces the
					// message with the localized street label inserted.
					msg = doFormatWithLocalizedFieldName(msgResId,serverCall.responseData.error.value);
					break;
				case INVALID_REQUEST_PARAM:
					titleResId=R.string.Alert_InvalidParameter_Title;  
					msgResId=R.string.Alert_InvalidParameter_Message;
					msg = doFormatWithLocalizedFieldName(msgResId,serverCall.responseData.error.value);
					
					break;
				case LOGIN_FAILED:
					titleResId=R.string.Alert_UserLoginFailed_Title;
					msgResId=R.string.Alert_UserLoginFailed_Message;
					exitOnError = true;
					break;
				case TO_MANY_UNANSWERED_REQUESTS:
					titleResId=R.string.Alert_ToManyUnansweredRequests_Title;
					// This message is fully built here, so the msgResId fallback below does not
					// apply to it.
					msg = doGetTextWithDate(R.string.Alert_ToManyUnansweredRequests_Message,R.string.Alert_ToManyUnansweredRequests_TimeFormat,serverCall.responseData.error.value);
					exitOnError = true;
					break;
				default:
					break;
				}
				
				if (handled==false) {
					// Codes that set no title fall back to the internal-error title.
					if (titleResId==0) titleResId =R.string.Alert_InternalError_Title;
					title = getText(titleResId).toString();
				}
				
				if (msg==null) {
					if (msgResId!=0) {
						msg = getText(msgResId).toString();
					}
					else {
						// Unmapped codes show the internal error text with the enum name, numeric
						// id and value, so the dialog still carries the server's detail.
						msg = getText(R.string.Alert_InternalError_Message).toString()+"\nid="+error+"\n"+response.error.errorid+"\n"+response.error.value;
					}
				}
				
				if (exitOnError) {
					doShowErrorDialogAndExit(serverCall.pendingActivity, title, msg);
				}
				else {
					doShowErrorDialog(serverCall.pendingActivity, title, msg);
				}
				result = true;
			}
		}
		else {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Valid only because this class is the application declared for the process; the cast fails
	 * otherwise.
	 */
	public static TaxiApplication getInstance(Context context) {
		return (TaxiApplication) context.getApplicationContext();
	}
	
	/**
	 * Creates UserData on first use, seeded with the SIM's line number, which may be null. The new
	 * object is only in memory until something calls doStoreAppData.
	 */
	public Store.UserData getUserData() {
		Store myStore = getStore();
		if (myStore.userData==null) {
			TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE); 
			myStore.userData = new Store.UserData();				    
			myStore.userData.phone = tm.getLine1Number();
		}
		return myStore.userData;
	}
	
	/**
	 * Holds a partial wake lock (CPU on, screen may be off) while push must be received, and
	 * registers or unregisters the service's receiver together with it. The null checks make
	 * repeated calls no-ops, and tService must already be set.
	 */
	public void setWakeLock(boolean lock) {
		if (lock) {
			if (pushWakeLock == null) {
				PowerManager pm = (PowerManager)(this.getSystemService(Context.POWER_SERVICE)); 
				pushWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				pushWakeLock.acquire();
				tService.registerReceiver();
				Log.d(TAG,"!!!!!!!!!!!!!!pushWakeLock active!");
			}
		}
		else if (lock == false && pushWakeLock!=null) {
			pushWakeLock.release();
			pushWakeLock = null;
			tService.unregisterReceiver();
			
		}
	}
	
	/**
	 * Returns the stored list itself, so changes by the caller change the store.
	 */
	public List<Store.FavouriteLocation> getFavouriteLocations() {
		Store myStore = getStore();
		return myStore.favorits; //null, falls noch keine Favoriten abgelegt sind
	}
	
	/**
	 * Sorts the stored list in place by lastTour, oldest first, then reverses it, so newest comes
	 * first. E.g. tours on days 1, 3, 2 end up as 3, 2, 1. The new order is not written to disk
	 * here.
	 */
	public List<Store.Taxi> getTaxiHistory() {
		Store myStore = getStore();
		
		if (myStore.taxis!=null) {
			Collections.sort(myStore.taxis,new Comparator<Store.Taxi>() {
				@Override
				public int compare(Store.Taxi t1, Store.Taxi t2) {
					return t1.lastTour.compareTo(t2.lastTour);
				}});
			Collections.reverse(myStore.taxis);
		}
		return myStore.taxis; //null, falls noch keine Taxifahrten durchgeführt
	}
	
	/**
	 * updateFlag is sent as the string "1" or "0", telling the server whether this is a first
	 * registration or a re-registration of the same device.
	 */
	public void startRegistration(Activity activity, final Store.UserData userData,boolean updateFlag) {
		
		ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_Register;
		newServerCall.pendingActivity = activity;
		newServerCall.requesttype = ERequestTypeRegistration;
		newServerCall.responseHandler = new ServerResponseHandler() {
			@Override
			public void handleServerResponse(ServerCall serverCall) {
				doHandleResponse_Registration(serverCall);
			}};
			
		newServerCall.originalRequestData = userData;
		
		TaxiButtonRequest.Register r = new TaxiButtonRequest.Register();
		r.deviceid = this.getDeviceID();
		r.firstname = userData.foreName;
		r.lastname = userData.lastName;
		r.phone = userData.phone;
		r.system = DataManager.androidos;
		r.version = DataManager.bundleVersion;
		r.pushtoken = DataManager.pushToken;
		r.bundleid = DataManager.bundleid;
		if (updateFlag) 
		{ 
			  r.update = new String("1");
		}
		else r.update = new String("0");
		
		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.requestData = r;
		doRequestServerCall(newServerCall);
	}
	
	/**
	 * On success copies the server-issued credentials and push data into the user data the caller
	 * passed, stores it, restarts the service so it can use the new push data, and opens the
	 * overview. A response without a registration block is shown as a parse error.
	 */
	private void doHandleResponse_Registration(ServerCall serverCall) {
		
		Store.UserData newUserData = (Store.UserData)serverCall.originalRequestData;
		
		if (doTestTransportErrorAndShowErrorDialog(serverCall) == false &&
			doTestResponseErrorAndShowErrorDialog(serverCall,false) == false) {
			
			TaxiButtonResponse response = serverCall.responseData;
			if (response.registration==null) {
				serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
				doTestTransportErrorAndShowErrorDialog(serverCall);
			}
			else {
				
				newUserData.userId = response.registration.username;
				newUserData.password = response.registration.password;
				newUserData.androidPushRegistrationData = response.registration.androidPushRegistrationData;
				
				Log.d(TAG,"PushregistrationData");
				// These logs read the push data fields and therefore need the registration
				// response to include that block.
				Log.d(TAG,"deviceid: " + newUserData.androidPushRegistrationData.deviceid);
				Log.d(TAG,"xmppid: " + newUserData.androidPushRegistrationData.xmppid);
				Log.d(TAG,"xmpport: " + newUserData.androidPushRegistrationData.xmpport);
				Log.d(TAG,"xmppserver: " + newUserData.androidPushRegistrationData.xmppserver);
				Log.d(TAG,"xmppservice: " + newUserData.androidPushRegistrationData.xmppservice);
				
				Store myStore = this.getStore();
				myStore.userData = newUserData;
				doStoreAppData();
				doStartService();
				
				startActivity(new Intent(this,OverviewActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				
			}
		}
	}
	
	//Liefert String zu einem Key in einem JSON-String zurück
	public String getJSONString(JSONObject job, String key)
	{
		String result = null;
		
		try 
		{
			result = job.getString(key);
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
		
	}
	
	
	//Erzeugt einen Subtree
	public void attachOptionsToRoot(Document doc)
	{
		Element root = doc.getRootElement();
	    Element options = new Element("options");

	    root.addContent(options);
	    JSONArray formdata = DataManager.jarrMoreOptions;
	    
	    for (int i = 0; i < formdata.length(); i++) 
	    {
            try 
            {
               JSONArray header = formdata.getJSONArray(i);
               String typname = (String) header.get(0);
               
               
               if (typname.equals("text") || typname.equals("select") || typname.equals("checkbox") || typname.equals("date"))
               {
            	   JSONObject widget = (JSONObject) header.get(1); 
            	   String xmlname = this.getJSONString(widget,"name");
            	   String answer = this.getJSONString(widget, "answer");
            	   if (answer != null)
            	   {
            		   Log.d(TAG,"Answer ungleich null");
            		   Element outputname = new Element(xmlname).setText(answer);
                       options.addContent(outputname);
            	   }
            	   else Log.d(TAG,"Answer ist null");
               }
               else if (typname.equals("multiple"))
               {
            	   JSONObject widget = (JSONObject) header.get(1);
            	   String xmlname = this.getJSONString(widget,"name");
            	   String answer = this.getJSONString(widget, "answer");
            	   if (answer != null)
            	   {
            	   // E.g. answer "a,b" gives two values and so two value children under the
            	   // element.
            	   String[] separated = answer.split(",");
            	   if (separated.length > 0)
            	   {
            		   Element subnode = new Element(xmlname);
            		   options.addContent(subnode);
            		   for (int k = 0;k<separated.length;k++)
            		   {
            			   String value = separated[k];
            			   subnode.addContent(new Element("value").setText(value));
            		   }
            	   }
            	   Log.d(TAG,"Answer ungleich null");
            	   }
            	   else Log.d(TAG,"Answer ist null");
            	   
    
               }
               
            }
            catch  (JSONException e) 
            {
                e.printStackTrace();
            	Log.d(TAG,"JSONException");
            }
            
		}
	    
	}
	
	/**
	 * Builds the taxi order. The caller's data is cloned and the clone gets the stored credentials
	 * and app info, while the original is kept as originalRequestData. Registered credentials are
	 * required, because store.userData is read directly. The request XML is then re-parsed, the
	 * options subtree added, and the pretty-printed result put into xmlstring; if that fails,
	 * xmlstring stays null and the call is still sent.
	 */
	public void startTaxiEvaluate(Activity activity, TaxiButtonRequest.TaxiEvaluate data) {
		
		ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_TaxiEvaluate;
		newServerCall.pendingActivity = activity;
		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.requesttype = ERequestTypeTaxiCall;
		newServerCall.responseHandler = new ServerResponseHandler() {
			@Override
			public void handleServerResponse(ServerCall serverCall) {
				doHandleResponse_TaxiEvaluate(serverCall);
			}};
		
		newServerCall.originalRequestData = data;
		
		TaxiButtonRequest.TaxiEvaluate r = (TaxiButtonRequest.TaxiEvaluate)data.clone();
		r.username = store.userData.userId;
		r.password = store.userData.password;
		r.version = DataManager.bundleVersion;
		r.pushtoken = DataManager.pushToken;
		r.bundleid = DataManager.bundleid;
		
		newServerCall.requestData = r;
		
		String xmldata = r.toXML();
		Log.d(TAG,"Anfang XML Daten");
		Log.d(TAG,"XML length: "+xmldata.length());
		Log.d(TAG,"Ende XML Daten");
		
		//DynOptions-Baum in XML-String mit einbauen
		
		  SAXBuilder builder = new SAXBuilder();
		  Document document;
		try {
			Reader reader = new StringReader(xmldata);
			document = builder.build(reader);
			this.attachOptionsToRoot(document);
			XMLOutputter xmlOutput = new XMLOutputter();
			xmlOutput.setFormat(Format.getPrettyFormat());
		    String output = xmlOutput.outputString(document);
		    newServerCall.xmlstring = output;
		} catch (IOException io) {
		    System.out.println(io.getMessage());
		    Log.d(TAG,"IOException");
		  } catch (JDOMException jdomex) {
		    System.out.println(jdomex.getMessage());
		    Log.d(TAG,"JDOMException");
		  }
		
		doRequestServerCall(newServerCall);
	
	}
	
	/**
	 * Reopens the polling screen for a request saved earlier by doHandleResponse_TaxiEvaluate.
	 * DataManager.savedTime must hold a decimal number of milliseconds; null or other text makes
	 * Long.parseLong throw.
	 */
	public void startPollingActivity(Activity pendingActivity)
	{
		//Polling-Vorgang wird gestartet
		Intent i = new Intent(pendingActivity,TaxiWaehlenActivity.class);
		
		String city = DataManager.savedCity;
		String time = DataManager.savedTime;

		long parsedTime = Long.parseLong(time);
		
		i.putExtra("city", city); //String
		i.putExtra("time", parsedTime);
		pendingActivity.startActivity(i);
		
	}
	
	
	/**
	 * Clears the pending date and time fields first, so they are reset whether the order fails or
	 * succeeds. On any error the saved request token is deleted; on success the token, city and
	 * pickup time are saved and the polling screen starts.
	 */
	void doHandleResponse_TaxiEvaluate(ServerCall serverCall) {
		
		Log.d(TAG,"doHandleResponse_TaxiEvaluate");
		
		DataManager.dateTime=null;
		DataManager.strTime=null;
		
		if (doTestTransportErrorAndShowErrorDialog(serverCall)) {
			DataManager.deleteRequestToken(serverCall.pendingActivity);  //Label wird wieder genullt
		}
		else if (doTestResponseErrorAndShowErrorDialog(serverCall,false)) {
			DataManager.deleteRequestToken(serverCall.pendingActivity);  //Label wird wieder genullt
		}
		else {
			//Polling-Vorgang wird gestartet
			Intent i = new Intent(serverCall.pendingActivity,TaxiWaehlenActivity.class);
			
			//Intent an TaxiWaehlenActivity wird übergeben
			if (serverCall.responseData.taxicall != null) 
			{
				Log.d(TAG,"Requesttoken is: " + serverCall.responseData.taxicall.requesttoken);
				DataManager.saveRequestToken(this, serverCall.responseData.taxicall.requesttoken);
			}
			else { Log.d(TAG,"Taxicall is nil"); }
			
			TaxiButtonRequest.TaxiEvaluate request = (TaxiButtonRequest.TaxiEvaluate)serverCall.requestData;
			
			// Pickup time defaults to now and is replaced by the requested ISO time when present
			// and parseable.
			long time = System.currentTimeMillis();
			if (request.pickuptime!=null) {
				try {
					time = DateConversion.convertFromIsoTimeString(request.pickuptime).getTime();
				} catch (ParseException e) {
				}
			}
			
			i.putExtra("city", request.city); //String
			i.putExtra("time", time);
			
			// Saved as a decimal string of milliseconds, the format startPollingActivity parses
			// back with Long.parseLong.
			DataManager.saveRequestTimeAndCity(serverCall.pendingActivity,new String(""+time),request.city);
			
			serverCall.pendingActivity.startActivity(i);
		}
		
	}
	
	/**
	 * Sent hidden, with no pending activity and no response handler, so processServerResponse only
	 * runs the yellow card check on its answer.
	 */
	public void abbortGetTaxis() {
		ServerCall newServerCall = new ServerCall();
		TaxiButtonRequest.GetTaxis r = new TaxiButtonRequest.GetTaxis();
		r.username = store.userData.userId;
		r.password = store.userData.password;
		newServerCall.requestData = r;
		
		doRequestHiddenServerCall(newServerCall);
	}
	
	/**
	 * Fire-and-forget: the request goes out hidden, then the app returns to the splash and shows
	 * the toast at once, without waiting for the server.
	 */
	public void startSetFavorite(Store.Taxi taxi) {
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
	 * Same fire-and-forget pattern as startSetFavorite, with a clone of the caller's report
	 * carrying the credentials.
	 */
	public void startReportMisuse(TaxiButtonRequest.Misuse missuse,Store.Taxi taxi) {		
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
	 * Polling request sent hidden with no busy dialog; the handler below decides whether the
	 * answer is still wanted.
	 */
	public void startGetTaxis(final TaxiWaehlenActivity pendingActivity) {
		ServerCall newServerCall = new ServerCall();
		newServerCall.pendingActivity = pendingActivity;
		newServerCall.requesttype = ERequestTypePollingTaxi; //Anderes Requesttyp für Polling-Auswahlvorgang
		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.responseHandler = new ServerResponseHandler() {
			@Override
			public void handleServerResponse(ServerCall serverCall) {
				doHandleResponse_GetTaxis(serverCall);
			}};
		
		TaxiButtonRequest.GetTaxis r = new TaxiButtonRequest.GetTaxis();
		r.username = store.userData.userId; 
		r.password = store.userData.password;
		r.version = DataManager.bundleVersion;
		r.pushtoken = DataManager.pushToken;
		r.bundleid = DataManager.bundleid;
		
		newServerCall.requestData = r;
		doRequestHiddenServerCall(newServerCall);
	}
	
	/**
	 * Drops the answer while a different visible call is in flight, or when the polling screen
	 * that asked is no longer in front. Only otherwise is the response passed to that screen.
	 */
	private void doHandleResponse_GetTaxis(ServerCall serverCall) {
		
		if (pendingServerCall!=null && pendingServerCall!=serverCall) {
			Log.v(TAG,"Ignore doHandleResponse_GetTaxis other event pending");
		}
		else if (this.myTopActivity!=serverCall.pendingActivity) {
			Log.v(TAG,"Ignore doHandleResponse_GetTaxis screen not active");
		}
		else {
			((TaxiWaehlenActivity)serverCall.pendingActivity).handleGetTaxis(serverCall.responseData);
		}
	}
	

	/**
	 * Records the chosen taxi in history first, so it is saved even if the dialog is never
	 * confirmed; confirming only returns to the splash.
	 */
	public void startCallTaxi(Activity pendingActivity, Store.Taxi taxi) {

		doAddTaxi(taxi);
		
		String message = String.format(""+getText(R.string.Alert_SelectTaxiConfirmation_Message), taxi.nickName);
		new AlertDialog.Builder(pendingActivity)
		.setTitle(R.string.Alert_SelectTaxiConfirmation_Title)
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doStartSplashActivity();
			}})
		.show();
		
	}
	
	
	
	private void doHandleResponse_CallTaxi(ServerCall serverCall) {
		
	}
	
	/**
	 * Reuses the Register request with only device id and profile fields, so it carries no update
	 * flag or app info.
	 */
	public void startSetUserData(Activity activity, final Store.UserData userData) {
		ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_UpdateProfile;
		newServerCall.pendingActivity = activity;
		newServerCall.responseHandler = new ServerResponseHandler() {
			@Override
			public void handleServerResponse(ServerCall serverCall) {
				doHandleResponse_UserData(serverCall);
			}};
			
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
	 * Keeps the stored user id, password and push data and takes only the edited profile fields
	 * from the caller's object. This needs existing stored user data, then it persists and returns
	 * to the splash.
	 */
	void doHandleResponse_UserData(ServerCall serverCall) {
		Store.UserData newUserData = (Store.UserData)serverCall.originalRequestData;
		if (doTestTransportErrorAndShowErrorDialog(serverCall) == false &&
			doTestResponseErrorAndShowErrorDialog(serverCall,false) == false) {
		
			// replace loginData with newUserData, but copy current loginData to newUserData first
			Store myStore = this.getStore();
			Store.UserData userData = myStore.userData;
			newUserData.userId = myStore.userData.userId;
			newUserData.password = myStore.userData.password;
			newUserData.androidPushRegistrationData = myStore.userData.androidPushRegistrationData;
			myStore.userData = newUserData;
			
			doStoreAppData();
			doStartSplashActivity();
		}
	}
	
	
	/**
	 * favorits and favcounters are parallel lists tied by index, so nothing is sorted when their
	 * sizes differ. A bubble sort orders both by counter, highest first, swapping both lists at
	 * the same step; ties keep their order because only strictly smaller counters move. E.g.
	 * [1,3,2] becomes [3,1,2] and then [3,2,1], and a further pass with no swap ends the loop. The
	 * result is always saved.
	 */
	public void sortFavorites()
	{
		//Sortiert Favoriten absteigend nach Häufigkeit
		
		Store myStore = getStore();
		if (myStore.favorits != null && myStore.favcounters != null)
		{
			List<Store.FavouriteLocation> favs = myStore.favorits;
			List<Store.Haeufigkeit> fcts = myStore.favcounters;
			
			int anzahlfavorits = favs.size();
			int anzahlcounter = fcts.size();
			
			if (anzahlfavorits == anzahlcounter) //Bedingung, da Elemente in beiden Listen an einem Index korrespondieren müssen
			{
				
				Log.d(TAG,"Unsortierte Liste");
				
				for (int index = 0; index < anzahlfavorits; index++)
				{
					Store.FavouriteLocation loc = favs.get(index);
					Store.Haeufigkeit ha = fcts.get(index);
					if (loc != null && ha != null)
					{
						Log.d(TAG,loc.city + " " + loc.street + " " + loc.streetNumber + " " +ha.counter);
					}
					
				}
				
				
				boolean unsortiert = true;
				
		        while(unsortiert == true) {
		            unsortiert = false;
		            for(int i = 0; i < (fcts.size() - 1); i++) {
		            	Store.Haeufigkeit fct = fcts.get(i);
		            	Store.Haeufigkeit next_fct = fcts.get(i+1); 
		                
		                int counter1 = fct.counter;
		                int counter2 = next_fct.counter;
		                
		                if(counter1 < counter2) 
		                {
		                	//Tausche Eintraege
		                	Collections.swap(favs, i, i+1);
		                	Collections.swap(fcts, i, i+1); 
		                    unsortiert = true;
		                   
		                }
		            }
		        }
		        
		        doStoreAppData();
		        
		        for (int index = 0; index < anzahlfavorits; index++)
				{
					Store.FavouriteLocation loc = favs.get(index);
					Store.Haeufigkeit ha = fcts.get(index);
					if (loc != null && ha != null)
					{
						Log.d(TAG,loc.city + " " + loc.street + " " + loc.streetNumber + " " +ha.counter);
					}
					
				}	        
		        
			}
		}
	}
	
	
	
	/**
	 * Counts uses of an address. The key is street, number and city joined without separators,
	 * e.g. "Neue Str", "5", "Kiel" gives "Neue Str5Kiel". A known key increments its counter; a
	 * new one appends the clone with counter 1 to both lists in step, saves, and shows a toast.
	 * Addresses missing any part are not counted, but the lists are still re-sorted.
	 */
	public void addFavoriteLocation(Store.FavouriteLocation newLocation) {
		
		Log.d(TAG,"addFavoriteLocation");
		
		Store.FavouriteLocation add = newLocation.clone();
		Store myStore = getStore();
		
		if (myStore.favorits == null)
		{
			myStore.favorits = new ArrayList<Store.FavouriteLocation>(10);
		}
		
		if (myStore.favcounters == null)
		{
			myStore.favcounters = new ArrayList<Store.Haeufigkeit>(10);
		}
		
		//In Anzahlcounter wird Häufigkeit bei existierendem Eintrag hochgezählt
		
		List<Store.Haeufigkeit> fcts  = myStore.favcounters;
		int anzahlcounter  = fcts.size();
		
		if (newLocation != null && newLocation.street != null && newLocation.streetNumber != null && newLocation.city != null && newLocation.street.equals("") == false && newLocation.streetNumber.equals("") == false && newLocation.city.equals("") == false)
		{
		
			
			String identifier = newLocation.street + newLocation.streetNumber + newLocation.city;
			boolean gefunden = false;
			
			for (int j = 0; j < anzahlcounter; j++)
			{
				Store.Haeufigkeit fct = fcts.get(j);
				// The loop does not stop at the first match, so every counter with this key is
				// incremented.
				if (fct != null && fct.identifier.equals(identifier))
				{
					gefunden = true;
					fct.counter++;
					Log.d(TAG,"Erhoeht: "+ fct.identifier + " auf " + fct.counter);
				}
			}
			
			if (gefunden == false) //Also neues Tupel aus favorit und counter anlegen
			{
				Store.Haeufigkeit newfavcounter = new Store.Haeufigkeit();
				newfavcounter.identifier = identifier;
				newfavcounter.counter = 1;
				myStore.favorits.add(add);
				myStore.favcounters.add(newfavcounter);
				Log.d(TAG,"Neu: "+ newfavcounter.identifier + " auf " + newfavcounter.counter);
				
				doStoreAppData();
				
				String fmt = getText(R.string.TOAST_Location_StoredAsFavourite).toString();
				String txt = String.format(fmt, add.street+" "+add.streetNumber);
				Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
			}
			
		}
		
		
		
	 // Re-sorting also saves, which is what persists an incremented counter for a known address.
	 this.sortFavorites();
		
	}
	
	
	//Dient dazu, um Listen, die noch vor dem Counterkonzept erstellt worden sind, zu prüfen und ggf. die count-Liste aufzufüllen
	//Initialisieren = 1
	
	public void checkFavListCompatibility()
	{
		
		Log.d(TAG,"Compatibility-Check");
		
		Store myStore = getStore();
		
		if (myStore.favorits == null)
		{
			myStore.favorits = new ArrayList<Store.FavouriteLocation>(10);
		}
		
		if (myStore.favcounters == null)
		{
			myStore.favcounters = new ArrayList<Store.Haeufigkeit>(10);
		}
		
		List<Store.FavouriteLocation> favs = myStore.favorits;
		List<Store.Haeufigkeit> fcts  = myStore.favcounters;
		// Captured once, so counters appended during this loop are not searched; two favourites
		// with the same key each get their own new counter.
		int anzahlcounter  = fcts.size();
		int anzahlfavorits = favs.size();
		
		for (int i = 0; i < anzahlfavorits; i++)
		{
			Store.FavouriteLocation loc = favs.get(i);
			
			if (loc != null && loc.street != null && loc.streetNumber != null && loc.city != null)
			{
				String identifier = loc.street + loc.streetNumber + loc.city;
				boolean gefunden = false;
				
				for (int j = 0; j < anzahlcounter; j++)
				{
					Store.Haeufigkeit fct = fcts.get(j);
					if (fct != null && fct.identifier.equals(identifier))
					{
						gefunden = true;
					}
				}
				
				if (gefunden == false) //Also neues Tupel aus favorit und counter anlegen
				{
					Store.Haeufigkeit newfavcounter = new Store.Haeufigkeit();
					newfavcounter.identifier = identifier;
					newfavcounter.counter = 1;
					myStore.favcounters.add(newfavcounter);
					Log.d(TAG,"Neu: "+ newfavcounter.identifier + " auf " + newfavcounter.counter);
				}
			}
			
		}
		
		this.doStoreAppData();	
		this.sortFavorites();
		
	}
	
	/**
	 * Taxis are matched by nickId. A match updates phone and nickname, and lastTour only moves
	 * forward, so an older tour never overwrites a newer one; otherwise the clone is appended.
	 * Each call saves the store.
	 */
	public void doAddTaxi(Store.Taxi newTaxi) {
		Store.Taxi add = newTaxi.clone();
		boolean inList=false;
		
		Store myStore = getStore();
		if (myStore.taxis!=null) {
			int count = myStore.taxis.size();
			for (int i=0; i<count; ++i) {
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
		}
		else {
			myStore.taxis = new ArrayList<Store.Taxi>(10);
		}
		if (inList==false) {
			myStore.taxis.add(add);
		}
		doStoreAppData();
	}
	
	
	public void storeAppData() {
		doStoreAppData();
	}
	
	/**
	 * Rewrites the whole file from the in-memory store. Failures are only printed, so the previous
	 * file content stays; before the store is loaded nothing is written.
	 */
	private void doStoreAppData() {
		if (this.store!=null) {
			try {
				FileOutputStream fos = openFileOutput(STORE_FILE_NAME,MODE_PRIVATE);
				this.store.toXML(fos);
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Any read or parse failure, including a missing file on first run, yields an empty Store, so
	 * this never returns null and callers may dereference it directly.
	 */
	public Store getStore() {
		
		if (this.store==null) {
			Store newStore = null;
			try {
				FileInputStream fis = openFileInput(STORE_FILE_NAME);
				newStore = Store.parseXML(fis);
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (newStore==null) {
				newStore = new Store();
			}
			this.store = newStore;
		}
		return this.store;
	}
	
	/**
	 * Uses the telephony id when there is one. A null id or the all-zero string is replaced by a
	 * generated "Emulator" plus current-millis id, kept in a preference file named after this
	 * class so it stays the same across runs.
	 */
	public String getDeviceID() {
		if (deviceID==null) {
			TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE); 
			deviceID = tm.getDeviceId();
			Log.i(TAG,"deviceID="+deviceID);
			if (deviceID==null || deviceID.equals("000000000000000")) {
				SharedPreferences pref = this.getSharedPreferences(this.getClass().getSimpleName(), Context.MODE_PRIVATE);
				deviceID = pref.getString("deviceID", null);
				Log.i(TAG,"pref.deviceID="+deviceID);
				if (deviceID==null) {
					SharedPreferences.Editor ed = pref.edit();
					deviceID = "Emulator"+System.currentTimeMillis();
					ed.putString("deviceID", deviceID);
					ed.commit();
				}
			}
			Log.i(TAG,"deviceID="+deviceID);
		}
		return this.deviceID;
	}
	
	/**
	 * May be called from the service's thread. The work is posted to the main thread, where the
	 * busy dialog is dismissed only when this is the visible call, then the call's handler runs,
	 * and every response goes through the yellow card check.
	 */
	public void processServerResponse(final ServerCall serverCall) {
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				
				if (serverCall == TaxiApplication.this.pendingServerCall) {
					serverCall.busyDialog.dismiss();
					TaxiApplication.this.pendingServerCall = null;
				}
				
				if (serverCall.responseHandler!=null) {
					serverCall.responseHandler.handleServerResponse(serverCall);
				}
				
				doCheckYellowCard(serverCall.responseData);
			}});
	}
	
	/**
	 * The last seen count lives in preferences, starting at 0. Any change is saved, but a
	 * notification is shown only for an increase: going from 1 to 2 notifies, going from 2 to 0
	 * only stores 0.
	 */
	private void doCheckYellowCard(TaxiButtonResponse response) {
		
		if (response!=null && response.yellowCardCount!=null) {
			int newYellowCardCount = response.yellowCardCount.intValue();
			
			SharedPreferences pref = this.getSharedPreferences(this.getClass().getSimpleName(), Context.MODE_PRIVATE);
			int oldYellowCardCount = pref.getInt("yellowCardCount", 0);
			if (newYellowCardCount != oldYellowCardCount) {
				SharedPreferences.Editor ed = pref.edit();
				ed.putInt("yellowCardCount", newYellowCardCount);
				ed.commit();
				if (newYellowCardCount > oldYellowCardCount) {
	
					CharSequence statusTitle = getText(R.string.Notifification_YellowCardReceived_StatusTitle);
					CharSequence notificationTitle = getText(R.string.Notifification_YellowCardReceived_Title);
					CharSequence notificationMessage = getText(R.string.Notifification_YellowCardReceived_Message);
					
					CharSequence longTitle = getText(R.string.Alert_YellowCardReceived_Title);
					CharSequence longMessage = getText(R.string.Alert_YellowCardReceived_Message);
					CharSequence longButton = getText(R.string.Button_OK);
					
					NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
	
					Notification notification = new Notification(R.drawable.icon_push_notification,statusTitle,System.currentTimeMillis());
					
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.defaults = Notification.DEFAULT_ALL;
					
					Intent notificationIntent = new Intent(this,MessageActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("titel", longTitle)
					.putExtra("message", longMessage)
					.putExtra("button", longButton);
					// FLAG_UPDATE_CURRENT makes a later notification with the same request code
					// replace the extras, so the shown message is always the latest.
					PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
					
					notification.setLatestEventInfo(this, notificationTitle, notificationMessage, contentIntent);
					notificationManager.notify(NOTIFICATION_ID_YELLOW_CARD, notification);
				}
			}
		}
	}

	/**
	 * A message shows as a simple dialog when a screen is in front; otherwise it becomes a
	 * notification that opens MessageActivity with the same text.
	 */
	private void doHandlePushMessage(TaxiButtonResponse.PushMessage pushMsg) {
		
		Log.d(TAG,"doHandlePushMessage");
		
		if (myTopActivity!=null) {
			new AlertDialog.Builder(myTopActivity)
				.setMessage(pushMsg.message)
				.setPositiveButton(R.string.Button_OK, null)
				.show();
		}
		else {
			NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
			
			Notification notification = new Notification(R.drawable.icon_push_notification,getText(R.string.Notification_StatusTitle_TAXI_PUSH),System.currentTimeMillis());
					
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_ALL;
	
			Intent notificationIntent = new Intent(this,MessageActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			.putExtra("titel", getText(R.string.Notification_AlertTitle_TAXI_PUSH))
			.putExtra("message", pushMsg.message)
			.putExtra("button", getText(R.string.Button_OK));
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
					
			notification.setLatestEventInfo(this, getText(R.string.Notification_StatusTitle_TAXI_PUSH), pushMsg.message, contentIntent);
			notificationManager.notify(NOTIFICATION_ID_TAXI_PUSH, notification);
		}
	}
	
	public void processPushMessage(final TaxiButtonResponse.PushMessage pushMsg) {
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				doHandlePushMessage(pushMsg);
			}});
	}
	
	/**
	 * Backoff for push reconnects in milliseconds. A connect resets it to 0, and each failure adds
	 * 60000 up to 1800000.
	 */
	private int retryPushConnectionDelay;
	
	/**
	 * On connect, clears the error notification, resets the backoff and starts the regular
	 * keep-alive; this branch needs tService to be set. On loss, and only for users with push
	 * data, the delay grows 60000, 120000, up to 1800000 and stays there. The retry timer is
	 * scheduled when the service exists, the permanent push notification is replaced by an error
	 * one, and tapping it restarts TaxiService.
	 */
	private void doHandlePushConnectionEvent(boolean isConnected) {
		
		Log.d(TAG,"doHandlePushConnectionEvent isConnected="+isConnected);
		
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

		if (isConnected) {
			notificationManager.cancel(NOTIFICATION_ID_PUSH_ERROR);
			this.retryPushConnectionDelay = 0;
			tService.startKeepAliveTimer(TaxiService.PUSH_KEEP_ALIVE_INTERVALL);
		}
		else if (this.getPushRegistrationData()!=null) {
			retryPushConnectionDelay += 60*1000;
			if (retryPushConnectionDelay > 30*60*1000) retryPushConnectionDelay = 30*60*1000;
			Log.d(TAG,"try reconnect in after="+retryPushConnectionDelay);
			if (tService != null) {
				tService.startKeepAliveTimer(retryPushConnectionDelay);
			}
			
			notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
			
			Notification notification = new Notification(R.drawable.ic_push_error,getText(R.string.Notification_StatusTitle_PUSH_ERROR),System.currentTimeMillis());
			
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
			Intent notificationIntent = new Intent(this,TaxiService.class);

			PendingIntent contentIntent = PendingIntent.getService(this, 0, notificationIntent,0);
			
			notification.setLatestEventInfo(this, getText(R.string.Notification_Title_PUSH_ERROR), getText(R.string.Notification_Message_PUSH_ERROR), contentIntent);
			notificationManager.notify(NOTIFICATION_ID_PUSH_ERROR, notification);
		}
	}
	
	/**
	 * Ongoing notification that cannot be swiped away while push is available; it opens
	 * MainActivity and is removed by calling this with false.
	 */
	public void showPermanentPushNotification(boolean show) {
		
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		
		if (show) {
			Notification notification = new Notification(R.drawable.icon_push_notification,getText(R.string.Notification_StatusTitle_PUSH_AVAILABLE),0);
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			
			Intent notificationIntent = new Intent(this,MainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,0);
			
			notification.setLatestEventInfo(this, getText(R.string.Notification_Title_PUSH_AVAILABLE), getText(R.string.Notification_Message_PUSH_AVAILABLE), contentIntent);
			
			notificationManager.notify(NOTIFICATION_ID_PUSH_AVAILABLE, notification);
		}
		else {
			notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
		}
	}
	
	public void processPushConnectionEvent(final boolean isConnected) {
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				doHandlePushConnectionEvent(isConnected);
			}});
	}
	
	private TaxiService tService;
	
	/**
	 * The service reports itself once created. Any visible call that arrived while it was missing
	 * is sent now, which completes the deferred path of doRequestServerCall.
	 */
	public void processServiceCreated(TaxiService service) {
		Log.i(TAG,"onServiceConnected");
		this.tService = service;
		if (this.pendingServerCall!=null) {
			tService.sendRequest(this.pendingServerCall);
		}
	}
		
	/**
	 * Returns the stored object itself, or null when the user has not registered for push.
	 */
	public TaxiButtonResponse.AndroidPushRegistrationData getPushRegistrationData() {
		
		Store myStore = this.getStore();
		
		TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData = null;
		
		if (myStore.userData!=null && myStore.userData.androidPushRegistrationData!=null) {
			
			Log.d(TAG,"deviceid:" + myStore.userData.androidPushRegistrationData.deviceid);
			Log.d(TAG,"server:" + myStore.userData.androidPushRegistrationData.xmppserver);
			Log.d(TAG,"service:" + myStore.userData.androidPushRegistrationData.xmppservice);
			Log.d(TAG,"id:" + myStore.userData.androidPushRegistrationData.xmppid);
			Log.d(TAG,"port:" + myStore.userData.androidPushRegistrationData.xmpport);
			
			androidPushRegistrationData = myStore.userData.androidPushRegistrationData; //copy reference is ok
		}
		
		return androidPushRegistrationData;
	}
	
	/**
	 * The service is treated as a lost push connection. With tService already null, the retry
	 * timer is skipped and only the error notification appears.
	 */
	public void processServiceDestroyed() {
		tService = null;
		if (this.getPushRegistrationData()!=null) {
			doHandlePushConnectionEvent(false);
		}
	}
		/**
		 * Goes through all location providers and uses the first last-known fix not at exactly
		 * 0,0. It reverse-geocodes up to one address, and if that gives nothing it falls back to
		 * plain coordinates with accuracy truncated to whole meters. Returns null when no provider
		 * has a usable fix.
		 */
		public Store.FavouriteLocation getCurrentLocation() {
		
		Store.FavouriteLocation currentLoc=null;
		LocationManager lman = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE); 
		List<String>l = lman.getAllProviders();
		for (String s: l) {
			Location loc = lman.getLastKnownLocation(s);
			if (loc!=null && (loc.getLongitude()!=0d || loc.getLatitude()!=0d)) {
				Geocoder coder = new Geocoder(getApplicationContext());
				try {
					List<Address> results = coder.getFromLocation(loc.getLatitude(),loc.getLongitude(), 1);
					if (results!=null && results.size()>0) {
						Address address = results.get(0);
						currentLoc = Store.makeFavouriteLocation(address);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (currentLoc==null) {
					currentLoc = new Store.FavouriteLocation();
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
