/*
 * Application object that holds the app-wide state and routes work between activities, TaxiService
 * and local storage. Activities start server exchanges by building a ServerCall and handing it to
 * doRequestServerCall, which shows a busy dialog, or to doRequestHiddenServerCall, which does not.
 * The service reports back through the process* methods, which post onto the main-thread handler
 * before any response handler or dialog runs. The Store with user data, favourites and taxi
 * history is loaded lazily from a private XML file and written back whole after each change.
 * myTopActivity decides whether messages appear as dialogs or as status-bar notifications.
 */
package com.elledor.tb25;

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
import android.os.PowerManager.WakeLock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.elledor.tb25.Store.FavouriteLocation;
import com.elledor.tb25.Store.Haeufigkeit;
import com.elledor.tb25.Store.Taxi;
import com.elledor.tb25.Store.UserData;
import com.elledor.tb25.activities.MainActivity;
import com.elledor.tb25.activities.MessageActivity;
import com.elledor.tb25.activities.OverviewActivity;
import com.elledor.tb25.activities.RegistrationActivity;
import com.elledor.tb25.activities.SplashActivity;
import com.elledor.tb25.activities.TaxiWaehlenActivity;
import com.elledor.tb25.service.TaxiButtonRequest;
import com.elledor.tb25.service.TaxiButtonRequest.GetTaxis;
import com.elledor.tb25.service.TaxiButtonRequest.Misuse;
import com.elledor.tb25.service.TaxiButtonRequest.Register;
import com.elledor.tb25.service.TaxiButtonRequest.SetFavorite;
import com.elledor.tb25.service.TaxiButtonRequest.TaxiEvaluate;
import com.elledor.tb25.service.TaxiButtonResponse;
import com.elledor.tb25.service.TaxiButtonResponse.AndroidPushRegistrationData;
import com.elledor.tb25.service.TaxiButtonResponse.PushMessage;
import com.elledor.tb25.service.TaxiService;
import com.elledor.tb25.utils.DateConversion;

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

/**
 * One instance per process; activities reach it through getInstance, and the service calls back
 * through processServiceCreated, processServerResponse, processPushMessage,
 * processPushConnectionEvent and processServiceDestroyed.
 */
public final class TaxiApplication extends Application {

	/**
	 * Private app file holding the Store as XML; getStore reads it once and doStoreAppData
	 * rewrites it whole.
	 */
	private static final String STORE_FILE_NAME = "TaxiButtonData.xml";

	private static final String TAG = "Taxi-eng";
	public static final boolean DEBUG = true;
	
	/**
	 * Type codes passed with each HTTP request to TaxiService.sendHttpRequest; parseHTTPResponse
	 * groups 3 and 2 as geocoding and 1 and 0 as reverse geocoding.
	 */
	public static final int RequestType_OSMGeocoding = 3;
	public static final int RequestType_OSMReverseGeocoding = 1;
	public static final int RequestType_YahooGeocoding = 2;
	public static final int RequestType_YahooReverseGeocoding = 0;
	
	/**
	 * Values for ServerCall.requesttype: registration and polling set their own codes, taxi
	 * evaluation uses the taxi call code, and every other call keeps the -1 default.
	 */
	public static final int ERequestTypeOther = -1;
	public static final int ERequestTypeTaxiCall = 1;
	public static final int ERequestTypePollingTaxi = 2;
	public static final int ERequestTypeRegistration = 3;
 	
	public static final int ResponseType_Radar = 1;
	
	final String YAHOOAPPID = new String("YOUR_YAHOO_APP_ID");
	
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO"; 
	public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO"; 
	
	// defaults
    public static int zipcode;
    public static int radarreichweite; //Kilometer
    public static int advanced_time=7;  //Bestellzeit fuer spaeter in Tagen
    public static int flagPolling = 0;
    public static boolean splashactive = false;
    /**
     * Process-wide address shared by all screens; the geocoding request builders read its street,
     * number and city, and onCreate seeds its coordinates.
     */
    public static Store.FavouriteLocation currentLocation = new Store.FavouriteLocation(); 
	/**
	 * Delay in ms that makeSplashInvisible waits before skipSplashActivity runs.
	 */
	public static final int   Interval_CheckContract = 4000;
	public static final int   Interval_PositionRequest = 5000;
	public static final int   Interval_RadarRequest = 5000;
	public static final int   TimeoutInterval = 15000;

	/**
	 * Activity currently in the foreground, or null when none is; red cards are ignored and push
	 * messages become notifications while it is null.
	 */
	Activity myTopActivity;
	/**
	 * Distinct ids, so each kind of notification replaces only its own earlier instance and can be
	 * cancelled on its own.
	 */
	static final int NOTIFICATION_ID_TAXI_PUSH = 1;
	static final int NOTIFICATION_ID_YELLOW_CARD = 2;
	static final int NOTIFICATION_ID_PUSH_ERROR = 3;
	
	static final int NOTIFICATION_ID_PUSH_AVAILABLE = 10;

	/**
	 * Cached by getDeviceID so the telephony lookup and preference fallback run at most once per
	 * process.
	 */
	private String deviceID;

	/**
	 * Loaded lazily by getStore; several start* methods read store.userData directly and so need
	 * getStore to have run first, which onCreate does.
	 */
	private Store store;
	/**
	 * Set by processServiceCreated and cleared by processServiceDestroyed; while null, request
	 * methods start the service instead of sending.
	 */
	private TaxiService tService;
	public DataManager datamanager;
	/**
	 * Non-null exactly while setWakeLock holds the lock, which makes repeated lock or unlock calls
	 * no-ops.
	 */
	private WakeLock pushWakeLock;
	/**
	 * Reconnect delay in ms; reset to 0 on a successful push connection and grown on each failure
	 * in doHandlePushConnectionEvent.
	 */
	private int retryPushConnectionDelay;

	/**
	 * Created during construction, which Android performs on the main thread, so posted work from
	 * service callbacks and the splash timer runs there and may touch views.
	 */
	public final Handler handler = new Handler();

	private boolean m_AllowRadar;
	private boolean m_RadarRunning;

	private long timeLastVersionCheck;

	public TaxiApplication() {
		super();
		
		datamanager = new DataManager();
	}
	
	/**
	 * Paired with handleTopActivityPaused; together they keep myTopActivity pointing at the
	 * activity in the foreground.
	 */
	public static void handleTopActivityResumed(Activity activity){
		TaxiApplication self=getInstance(activity);
		self.myTopActivity=activity;
		Log.d(TAG,"handleTopActivityResumed");
		Log.d(TAG,"FlagPolling: " + flagPolling);
	}

	public static void handleTopActivityPaused(Activity activity) {
		TaxiApplication self = getInstance(activity);
		Log.d(TAG, "handleTopActivityPaused");
		// Clears only when the pausing activity is still the recorded one, so an activity that
		// resumed in between stays recorded.
		if (self.myTopActivity == activity) {
			self.myTopActivity = null;
			Log.d(TAG,"myTopActivity = null");
		}
	}
	
	
	/**
	 * Runs from the timer set by makeSplashInvisible. If the splash is still marked active, it
	 * opens the overview when DataManager has no token and otherwise the polling screen via
	 * startPollingActivity, both launched from myTopActivity.
	 */
	public void skipSplashActivity() {
		Log.d(TAG, "skipSplashActivity - Timer fires");
		if (splashactive)
		{
			Log.d(TAG, "start Overview on top of SplashActivity");

			if (DataManager.token == null)
				myTopActivity.startActivity(new Intent(myTopActivity, OverviewActivity.class));
			else
				startPollingActivity(myTopActivity);
		}
	}
	
	public void makeSplashInvisible() {
		Log.d(TAG, "makeSplashInvisible - StartTimer");
		// Nothing cancels this post, so skipSplashActivity re-checks splashactive itself when it
		// fires 4000 ms later.
		handler.postDelayed(new Runnable() {
			public void run() {
				skipSplashActivity();
			}
		}, Interval_CheckContract);
	}
	
	

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate()");
		
		// Defaults applied at every process start: a fixed coordinate, a radar range of 7 and a
		// zip code; other code may overwrite these statics later.
		TaxiApplication.currentLocation.latitude = 53;
		TaxiApplication.currentLocation.longitude = 10;
		TaxiApplication.radarreichweite = 7;
		TaxiApplication.zipcode = 22111;			
		m_AllowRadar = true;
		m_RadarRunning= false;
			
		// Loads the stored data before the service starts, so start* methods that read the store
		// field find it set.
		getStore();
		doStartService();
		// Besides logging, this resolves and, on devices without a usable telephony id, persists
		// the fallback id at startup.
		String devid = this.getDeviceID();
		Log.d(TAG,"" + devid);

	}

	/**
	 * Returns the preferences file named by PREFS_NAME; getDeviceID and doCheckYellowCard use a
	 * different file named after this class.
	 */
	public SharedPreferences getSharedPreferences() {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return prefs;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.d(TAG, "Terminating App");

		this.stopRadarInfo();
	}

	/**
	 * Android delivers another start command to a running service instead of creating a second
	 * instance, so this is called freely whenever tService may be missing.
	 */
	private void doStartService() {
		Log.i(TAG, "doStartService");
		Intent serviceIntent = new Intent(this, TaxiService.class);
		startService(serviceIntent);
	}
	
	/**
	 * Acts only when m_AllowRadar is false: it logs and marks the radar as not running.
	 */
	public void getRadarInfo() {
		if (m_AllowRadar == false)
		{
			Log.d(TAG,"getRadarInfo blocked");
			m_RadarRunning=false;
			return;
		}
	}
	
	/**
	 * Re-enables radar requests after stopRadarInfo, which onTerminate calls.
	 */
	public void resetRadarInfo() {
		
		Log.d(TAG,"resetRadarInfo");
		m_AllowRadar=true;
	}

	public void stopRadarInfo() {
		Log.d(TAG,"stopRadarInfo");
		m_AllowRadar = false;
	}
	
	public static void startSplashActivity(Activity activity) {

		TaxiApplication self = getInstance(activity);
		self.doStartSplashActivity();
	}
	
	/**
	 * Launched from the application context, which needs FLAG_ACTIVITY_NEW_TASK; CLEAR_TOP
	 * finishes any activities above an existing splash in that task.
	 */
	private void doStartSplashActivity() {
		startActivity(new Intent(this, SplashActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
	
	/**
	 * One server exchange: the request to send, the object the reply is parsed into, the handler
	 * run on the main thread, and the activity and busy dialog tied to it. originalRequestData
	 * keeps the caller's own object, for example UserData, for the handler, while requestData is
	 * the object sent.
	 */
	public static class ServerCall {
		public static enum TransportError {
			NO_ERROR, CANCELED, GENERAL_ERROR, ERROR_PREPARE_REQUEST, ERROR_CONNECT, ERROR_TRANSFER, ERROR_PARSE_RESPONSE
		}

		/**
		 * Optional; processServerResponse skips the call when it is null, which is the case for
		 * abbortGetTaxis, startSetFavorite and startReportMisuse.
		 */
		ServerResponseHandler responseHandler;

		public TaxiButtonRequest.RequestBase requestData;
		public TaxiButtonResponse responseData;
		Object originalRequestData;

		Activity pendingActivity;
		
		/**
		 * Set only by doRequestServerCall and dismissed by processServerResponse when this call is
		 * the pending one.
		 */
		AlertDialog busyDialog;
		String busyDialogMessage;
		int busyDialogMessageResId;
		public int requesttype = ERequestTypeOther;
		/**
		 * Pretty-printed request XML with the options block, set only by startTaxiEvaluate and
		 * only when its parse succeeds.
		 */
		public String xmlstring;
		
		
		public TransportError transportError;
	}

	interface ServerResponseHandler {
		public void handleServerResponse(ServerCall serverCall);
	}

	/**
	 * At most one visible call in flight. doRequestServerCall sets it, processServerResponse
	 * clears it, and processServiceCreated re-sends it if the service was absent when the call was
	 * made.
	 */
	ServerCall pendingServerCall;

	/**
	 * Throws Error while another visible call is pending, so callers must wait for its response
	 * first. Shows a non-cancelable busy dialog on the call's activity, using the literal message
	 * if set and else the resource id, then sends through the service or starts the service and
	 * leaves the call pending.
	 */
	private void doRequestServerCall(ServerCall newServerCall) {
		if (pendingServerCall != null)
			throw new Error("this.pendingServerCall!=null");

		if (newServerCall != null) {
			AlertDialog.Builder adb = new AlertDialog.Builder(
					newServerCall.pendingActivity); // dont cancel, show dialog,
													// till process is finished

			adb.setCancelable(false);

			if (newServerCall.busyDialogMessage != null)
				adb.setMessage(newServerCall.busyDialogMessage);
			else
				adb.setMessage(newServerCall.busyDialogMessageResId);

			newServerCall.busyDialog = adb.show();
		}

		
		if (this.tService == null) {
			Log.i(TAG, "doRequestServerCall this.tService==null");
			doStartService();
		} else {
			this.tService.sendRequest(newServerCall);
		}
	
		// Set after sending; processServerResponse posts its work to the main-thread handler, so a
		// call made on the main thread is recorded before its response is handled.
		pendingServerCall = newServerCall;
	}
	
	
	/**
	 * Coordinates are concatenated as Java doubles, e.g. 53.0 and 10.0 give location=53.0,10.0;
	 * the reply returns through parseHTTPResponse as a reverse-geocoding broadcast.
	 */
	public void doRequestYahooReverseGeocoding(double lat, double lng)
	{
		String request = new String("http://where.yahooapis.com/geocode" +
				"?location=" + lat + "," + lng +
				"&flags=J&gflags=R&appid=" + YAHOOAPPID);
				
		
		doHttpRequest(request,RequestType_YahooReverseGeocoding);
	}
	
	/**
	 * The type code makes parseHTTPResponse broadcast the JSON reply on ACTION_BROADCASTREVGEO.
	 */
	public void doRequestOSMReverseGeocoding(double lat, double lng)
	{
		String request = new String("http://nominatim.openstreetmap.org/reverse" +
				"?format=json&lat=" + lat + "&lon=" + lng + "&zoom=18&addressdetails=1");
				
		doHttpRequest(request,RequestType_OSMReverseGeocoding);
	}
	
	/**
	 * Builds the query from currentLocation, which needs a non-null street. Spaces in the street
	 * are replaced first, and the second pass over the whole URL also covers spaces in the city.
	 */
	public void doRequestYahooGeocoding()
	{
		Log.d(TAG,"doRequestYahooGeocoding");
		String street = TaxiApplication.currentLocation.street.replaceAll(" ", "+");
		Log.d(TAG,"Street: " + street);
		Log.d(TAG,"Streetnumber: " + TaxiApplication.currentLocation.streetNumber);
		Log.d(TAG,"City: " + TaxiApplication.currentLocation.city);
		
		String request = new String("http://where.yahooapis.com/geocode" +
				"?house="+ TaxiApplication.currentLocation.streetNumber +
				"&street=" + street +
				"&city=" + TaxiApplication.currentLocation.city + "&country=DE" +
				"&flags=J&appid=" + YAHOOAPPID);
		
		String newRequest = request.replaceAll(" ", "+");
		Log.d(TAG,"Request: " + newRequest);
		
		doHttpRequest(newRequest,RequestType_YahooGeocoding);
	}
	
	/**
	 * Joins street, number and city with '+' and then replaces spaces, e.g. "Main St", "12", "New
	 * Town" give q=Main+St+12+New+Town. Null parts appear as the text null.
	 */
	public void doRequestOSMGeocoding()
	{
		Log.d(TAG,"doRequestOSMGeocoding");
		Log.d(TAG,"Streetnumber" + TaxiApplication.currentLocation.streetNumber);
		String address_string =
				TaxiApplication.currentLocation.street + "+" + TaxiApplication.currentLocation.streetNumber + "+" + TaxiApplication.currentLocation.city;
		
		String newString = address_string.replace(" ", "+");
		Log.d(TAG,"Adress: " + newString);
		
		
		String request = new String("http://nominatim.openstreetmap.org/search?q=" + newString + "&format=json");
		
		Log.d(TAG,"Request: " + request);
		
		doHttpRequest(request,RequestType_OSMGeocoding);
	}
	
	/**
	 * Unlike doRequestServerCall, this shows no dialog and does not record the call as pending, so
	 * processServiceCreated does not re-send it if tService was null.
	 */
	private void doRequestHiddenServerCall(ServerCall newServerCall) {
				
		if (this.tService == null) {
			Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
			doStartService();
		} else {
			this.tService.sendRequest(newServerCall);
		}
	}
	
	/**
	 * Same rule as doRequestHiddenServerCall: with no service the request is not kept, only the
	 * service is started.
	 */
	private void doHttpRequest(String request, int type)
	{
		if (this.tService == null) {
			Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
			doStartService();
		} else {
			this.tService.sendHttpRequest(request,type);
		}
	}
	
	
	
	/**
	 * Passes a raw reply on as a broadcast with the text under the extra jsonstring; the action
	 * separates geocoding (types 3 and 2) from reverse geocoding (1 and 0), and any other type
	 * code produces no broadcast.
	 */
	public void parseHTTPResponse(String response, int type) {
		
		switch(type)
		{
		case RequestType_OSMGeocoding:
		case RequestType_YahooGeocoding:
			Log.d(TAG,"Yahoo oder OSM Geocoding");
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCASTGEO);
			broadcastIntent.putExtra("jsonstring",response);
			sendBroadcast(broadcastIntent);	
			break;
			
		case RequestType_OSMReverseGeocoding:
		case RequestType_YahooReverseGeocoding:
			Log.d(TAG,"Yahoo oder OSM Reverse Geocoding");
			Intent broadcastIntent2 = new Intent();
			broadcastIntent2.setAction(ACTION_BROADCASTREVGEO);
			broadcastIntent2.putExtra("jsonstring",response);
			sendBroadcast(broadcastIntent2);	
			break;
		}
	}

	/**
	 * Registered means the store holds non-null, non-empty userId and password; a stored user with
	 * an empty password counts as not registered.
	 */
	private boolean doCheckIsRegistered() {
		getStore();
		boolean result = this.store != null && this.store.userData != null
				&& this.store.userData.userId != null
				&& this.store.userData.password != null
				&& this.store.userData.userId.length() != 0
				&& this.store.userData.password.length() != 0;
		return result;
	}

	/**
	 * Finishes the calling activity before opening registration in a new task with cleared top, so
	 * the unregistered screen is not left behind it.
	 */
	private void doStartRegistrationActivityIfNeeded(Activity pendingActivity) {

		if (!doCheckIsRegistered()) {

			pendingActivity.finish();

			startActivity(new Intent(this, RegistrationActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
	}

	/**
	 * Unregistered users are sent to registration; for registered ones the only effect is another
	 * service start.
	 */
	public void handleMainActivityStart(Activity pendingActivity,
			boolean doPerformVesionCheck) {

		if (!doCheckIsRegistered())
			doStartRegistrationActivityIfNeeded(pendingActivity);
		else {
			doStartService();
		}
	}

	/**
	 * Cancelable dialog whose OK just closes it.
	 */
	private void doShowErrorDialog(Activity pendingActivity, String title,
			String message) {
		new AlertDialog.Builder(pendingActivity).setTitle(title)
				.setMessage(message).setCancelable(true)
				.setPositiveButton(R.string.Button_OK, null).show();
	}

	/**
	 * Non-cancelable dialog whose OK leaves the app through doStartHomeScreen.
	 */
	private void doShowErrorDialogAndExit(Activity pendingActivity,
			String title, String message) {
		new AlertDialog.Builder(pendingActivity).setTitle(title)
				.setMessage(message).setCancelable(false)
				.setPositiveButton(R.string.Button_OK,
						new MyStartHomeScreenClickListener()).show();
	}

	class MyStartHomeScreenClickListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			doStartHomeScreen();
		}
	}

	/**
	 * Launches the home screen, then finishes the recorded top activity if any; other activities
	 * in the back stack remain.
	 */
	private void doStartHomeScreen() {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET).addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);

		if (myTopActivity != null) {
			myTopActivity.finish();
		}
	}

	/**
	 * Parses isoTimeString, formats it with a pattern kept as a string resource, and inserts it
	 * into the message resource with String.format. On a ParseException the raw string is inserted
	 * unchanged.
	 */
	private String doGetTextWithDate(int resIdMessage, int resIdTimeFormat,
			String isoTimeString) {
		String dateString = isoTimeString;
		try {

			Date date = DateConversion.convertFromIsoTimeString(isoTimeString);
			SimpleDateFormat df = new SimpleDateFormat(getText(resIdTimeFormat)
					.toString());
			dateString = df.format(date);
		} catch (ParseException e) {
			// use unconverted;
		}
		String message = String.format(getText(resIdMessage).toString(),
				dateString);
		return message;
	}

	/**
	 * While no activity is in the foreground, the red card is only logged; otherwise its
	 * non-cancelable dialog exits to the home screen on OK.
	 */
	private void doShowError_RedCard(String isoTimeString) {
		if (myTopActivity == null) {
			Log.d(TAG, "ignore RedCard in back ground");
		} else {
			String message;
			message = doGetTextWithDate(R.string.Alert_UserLockedTill_Message,
					R.string.Alert_UserLockedTill_TimeFormat, isoTimeString);

			new AlertDialog.Builder(myTopActivity)
					.setTitle(R.string.Alert_UserLockedTill_Title)
					.setMessage(message).setCancelable(false)
					.setPositiveButton(R.string.Button_OK,
							new MyStartHomeScreenClickListener()).show();
		}
	}

	/**
	 * Returns true when it has shown a dialog. A transport error gives an exiting internal-error
	 * dialog with the error's name appended; among server errors only USER_LOCKED is handled here.
	 * Callers chain this before doTestResponseErrorAndShowErrorDialog with &&, so a locked user
	 * never reaches the second test.
	 */
	private boolean doTestTransportErrorAndShowErrorDialog(ServerCall serverCall) {
		boolean result;
		if (serverCall.transportError != ServerCall.TransportError.NO_ERROR) {
			doShowErrorDialogAndExit(
					serverCall.pendingActivity,
					getText(R.string.Alert_InternalError_Title).toString(),
					getText(R.string.Alert_InternalError_Message).toString()
							+ "\n" + serverCall.transportError.toString());
			result = true;
		} else {

			if (serverCall.responseData != null
					&& serverCall.responseData.error != null) {
				TaxiButtonResponse.ErrorCodes error = TaxiButtonResponse.ErrorCodes
						.fromInt(serverCall.responseData.error.errorid);
				// unknown error codes are reported by the response check
				if (error != null) {
					switch (error) {
					case USER_LOCKED:
						doShowError_RedCard(serverCall.responseData.error.value);
						return true;

					default:
						break;
					}
				}
			}
			result = false;
		}
		return result;
	}

	/**
	 * Maps an XML field name from a server error to a localized label, e.g. "phone" becomes the
	 * Login_Phone text; destination fields share the pickup labels, and unknown names are inserted
	 * as they are.
	 */
	private String doFormatWithLocalizedFieldName(int msgResId,
			String xmlFieldName) {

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
		if (localizedFiledResId != 0) {
			localizedFieldName = getText(localizedFiledResId).toString();
		}

		String msg = String.format(getText(msgResId).toString(),
				localizedFieldName);
		return msg;
	}

	/**
	 * Returns true after showing a dialog for a missing reply or a reply with an error. A null
	 * reply becomes ERROR_PARSE_RESPONSE and is shown as a transport error; an unknown numeric
	 * code gets an exiting internal-error dialog with id and value. Known codes choose a title and
	 * message, and backToMain or the code itself decides whether OK leaves the app.
	 */
	private boolean doTestResponseErrorAndShowErrorDialog(ServerCall serverCall,
			boolean backToMain) {

		boolean result;
		TaxiButtonResponse response = serverCall.responseData;
		if (response == null) {
			serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
			doTestTransportErrorAndShowErrorDialog(serverCall);
			result = true;
		} else if (response.error != null) {
			TaxiButtonResponse.ErrorCodes error = TaxiButtonResponse.ErrorCodes
					.fromInt(response.error.errorid);

			if (error == null) {
				doShowErrorDialogAndExit(
						serverCall.pendingActivity,
						getText(R.string.Alert_InternalError_Title).toString(),
						getText(
								R.string.Alert_InternalError_Message)
								.toString()
								+ "\nid="
								+ response.error.errorid
								+ "\n"
								+ response.error.value);
				result = true;

			} else {
				String msg = null;
				String title = null;
				int msgResId = 0;
				int titleResId = 0;
				boolean isHandled = false;
				// Starts from the caller's choice; NO_MORE_REGISTRATIONS_ALLOWED, LOGIN_FAILED and
				// TO_MANY_UNANSWERED_REQUESTS force it to true.
				boolean backToMainAtOK = backToMain;
				switch (error) {
				case USER_LOCKED:
					// SpecialHandling

					doShowError_RedCard(serverCall.responseData.error.value);
					return true;
				// The error value names the offending field, which doFormatWithLocalizedFieldName
				// turns into a label inside the message.
				case MISSING_REQUEST_PARAM:
					titleResId = R.string.Alert_MissingParameter_Title;
					msgResId = R.string.Alert_MissingParameter_Message;
					msg = doFormatWithLocalizedFieldName(msgResId,
							serverCall.responseData.error.value);
					break;
				case NO_MORE_REGISTRATIONS_ALLOWED:
					backToMainAtOK = true;
					titleResId = R.string.Alert_NoMoreRegistrationsAllowed_Title;
					msgResId = R.string.Alert_NoMoreRegistrationsAllowed_Message;
					break;
				case GENERAL:
					titleResId = R.string.Alert_GeneralError_Title;
					msgResId = R.string.Alert_GeneralError_Message;
					break;

				case INVALID_REQUEST_PARAM:
					titleResId = R.string.Alert_InvalidParameter_Title;
					msgResId = R.string.Alert_InvalidParameter_Message;
					msg = doFormatWithLocalizedFieldName(msgResId,
							serverCall.responseData.error.value);
					break;
				case LOGIN_FAILED:
					titleResId = R.string.Alert_UserLoginFailed_Title;
					msgResId = R.string.Alert_UserLoginFailed_Message;
					backToMainAtOK = true;
					break;
				// The message is built here with the date, so msgResId stays 0 and the fallback
				// below is not used.
				case TO_MANY_UNANSWERED_REQUESTS:
					titleResId = R.string.Alert_ToManyUnansweredRequests_Title;
					msg = doGetTextWithDate(
							R.string.Alert_ToManyUnansweredRequests_Message,
							R.string.Alert_ToManyUnansweredRequests_TimeFormat,
							serverCall.responseData.error.value);
					backToMainAtOK = true;

				}

				if (!isHandled) {

					// Codes not listed in the switch leave both ids at 0 and end with the
					// internal-error title and a message listing the code name, numeric id and
					// value.
					if (titleResId == 0) {
						titleResId = R.string.Alert_InternalError_Title;
					}
					title = getText(titleResId).toString();

					if (msg == null) {
						if (msgResId != 0) {
							msg = getText(msgResId).toString();
						} else {
							msg = getText(
									R.string.Alert_InternalError_Message)
									.toString()
									+ "\nid="
									+ error
									+ "\n"
									+ response.error.errorid
									+ "\n"
									+ response.error.value;
						}

					}

					if (backToMainAtOK) {
						doShowErrorDialogAndExit(serverCall.pendingActivity,
								title, msg);
					} else
						doShowErrorDialog(serverCall.pendingActivity, title,
								msg);
				}
				result = true;
			}
		} else {
			result = false;
		}
		return result;
	}

	public static final String PREFS_NAME = "MyPrefsFile";

	/**
	 * The cast requires the process's application object to be this class.
	 */
	public static TaxiApplication getInstance(Context context) {

		return (TaxiApplication) context.getApplicationContext();
	}

	/**
	 * When the store has no user yet, a UserData is created with the SIM's line number as phone,
	 * which may be null on devices without one; it stays in memory until something calls
	 * doStoreAppData.
	 */
	public UserData getUserData() {
		final Store myStore = getStore();
		if (myStore.userData == null) {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			myStore.userData = new UserData();
			myStore.userData.phone = tm.getLine1Number();
		}
		return myStore.userData;
	}

	/**
	 * Acquiring creates one partial wake lock and registers the service's receiver; releasing
	 * undoes both. Repeated calls with the same value do nothing, and both paths need tService to
	 * be set.
	 */
	public void setWakeLock(boolean lock) {
        if (lock) {
            if (pushWakeLock==null) {
                PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
                pushWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Taxi-eng");
                pushWakeLock.acquire(); 
                tService.registerReceiver();
                Log.d(TAG,"!!!!!!!!!!!!!!pushWakeLock active!");
            }
        } else {
            if (!lock && pushWakeLock!=null) {
                pushWakeLock.release(); 
                pushWakeLock=null;
                tService.unregisterReceiver();
            }
        }
	}

	/**
	 * May return null until a favourite is added or checkFavListCompatibility runs.
	 */
	public List<FavouriteLocation> getFavouriteLocations() {
		final Store myStore = getStore();
		return myStore.favorits;
	}

	/**
	 * Sorts the stored list itself, oldest first, then reverses it, so the newest lastTour comes
	 * first. Taxis without lastTour come last.
	 */
	public List<Taxi> getTaxiHistory() {
		final Store myStore = getStore();
		if (myStore.taxis != null) {
			Collections.sort(myStore.taxis, new Comparator<Taxi>() {
				public int compare(Taxi t1, Taxi t2) {
					if (t1.lastTour == null || t2.lastTour == null)
						return (t1.lastTour == null ? 0 : 1) - (t2.lastTour == null ? 0 : 1);
					return t1.lastTour.compareTo(t2.lastTour);

				}
			});

			Collections.reverse(myStore.taxis);

		}
		return myStore.taxis;
	}

	/**
	 * Sends a Register request with the user's names and phone plus device id and values from
	 * DataManager; the busy dialog blocks the activity until doHandleResponse_Registration runs.
	 */
	public void startRegistration(Activity activity, UserData userData,
			boolean update) {
		final ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_Register;
		newServerCall.pendingActivity = activity;
		newServerCall.requesttype = ERequestTypeRegistration;

		newServerCall.responseHandler = new ServerResponseHandler() {
			public void handleServerResponse(ServerCall serverCall) {
				doHandleResponse_Registration(serverCall);
			}
		};
		newServerCall.originalRequestData = userData;

		Register r = new Register();
		r.deviceid = getDeviceID();
		r.firstname = userData.foreName;
		r.lastname = userData.lastName;
		r.phone = userData.phone;
		r.system = DataManager.androidos;
		r.version = DataManager.bundleVersion;
		r.pushtoken = DataManager.pushToken;
		r.bundleid = DataManager.bundleid;

		// The server receives the flag as the text "1" for an update and "0" for a first
		// registration.
		if (update)
			r.update = new String("1");
		else
			r.update = new String("0");

		// responseData is created before sending here, as in startTaxiEvaluate and startGetTaxis;
		// startSetUserData leaves it null.
		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.requestData = r;
		

		doRequestServerCall(newServerCall);
	}

	/**
	 * Because of the &&, the response test runs only when the transport test found nothing. On
	 * success the returned credentials and push data go into the caller's UserData, which replaces
	 * the stored user.
	 */
	private void doHandleResponse_Registration(ServerCall serverCall) {
		UserData newUserData = (UserData) serverCall.originalRequestData;
		if (!doTestTransportErrorAndShowErrorDialog(serverCall)
				&& !doTestResponseErrorAndShowErrorDialog(serverCall, false)) {
			final TaxiButtonResponse response = serverCall.responseData;
			// A reply without a registration block is treated as unparsable and shown as a
			// transport error.
			if (response.registration == null) {
				serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
				doTestTransportErrorAndShowErrorDialog(serverCall);
			} else {
				newUserData.userId = response.registration.username;
				newUserData.password = response.registration.password;
				newUserData.androidPushRegistrationData = response.registration.androidPushRegistrationData;
				

				Log.d(TAG,"PushregistrationData");
				Log.d(TAG,"deviceid: " + newUserData.androidPushRegistrationData.deviceid);
				Log.d(TAG,"xmppid: " + newUserData.androidPushRegistrationData.xmppid);
				Log.d(TAG,"xmpport: " + newUserData.androidPushRegistrationData.xmpport);
				Log.d(TAG,"xmppass: ***");
				Log.d(TAG,"xmppserver: " + newUserData.androidPushRegistrationData.xmppserver);
				Log.d(TAG,"xmppservice: " + newUserData.androidPushRegistrationData.xmppservice);
				
				
				// Persists before restarting the service and opening the overview, so the new
				// credentials are already on disk.
				final Store myStore = getStore();
				myStore.userData = newUserData;
				doStoreAppData();

				doStartService();

				startActivity(new Intent(this, OverviewActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		}
	}
	
/**
 * Returns null when the key is missing or not convertible, after printing the exception, so
 * callers test for null.
 */
public String getJSONString(JSONObject job, String key) {
		
		String result = null;
		
		try {
			result = job.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
		
	}
	
/**
 * Appends an options element to the root and fills it from DataManager.jarrMoreOptions, where each
 * entry is a two-item array of type name and widget object. Entries of other types or with no
 * answer add nothing, and a JSONException skips only its own entry.
 */
public void attachOptionsToRoot(Document doc) {
		
		Element root = doc.getRootElement();
		
		Element options = new Element("options");
		root.addContent(options);
		
		JSONArray formdata = DataManager.jarrMoreOptions;
		
		
	
		for (int i=0;i<formdata.length();i++) {
			try {
				
				
				JSONArray header = formdata.getJSONArray(i);
				String typname = (String)header.get(0);
				if (typname.equals("text") || typname.equals("select") || typname.equals("checkbox") || typname.equals("date") )
				{
					// For single-value types the widget's name becomes the element name and its
					// answer the text, e.g. name "x" with answer "y" gives <x>y</x>.
					JSONObject widget = (JSONObject)header.get(1);
					String xmlname = getJSONString(widget,"name");
					String answer = getJSONString(widget,"answer");
					// Check answer for null
					if (answer != null)
					{
						Log.d(TAG,"Answer ungleich null");
						Element subnode = new Element(xmlname).setText(answer);
						options.addContent(subnode);
					}
					else
						Log.d(TAG,"Answer ist null");
				
				}
				else if (typname.equals("multiple"))
				{
					JSONObject widget = (JSONObject)header.get(1);
					String xmlname = getJSONString(widget,"name");
					String answer = getJSONString(widget,"answer");
					if (answer != null)
					{
						// split gives at least one item, e.g. "a,b" yields
						// <value>a</value><value>b</value> and "" yields one empty value element.
						String [] separated = answer.split(",");
					
						if (separated.length>0)
						{
							Element subnode = new Element(xmlname);
							options.addContent(subnode);
						
							for (int k=0;k<separated.length;k++)
							{
								String value = separated[k];
								subnode.addContent(new Element("value").setText(value));
						
							}
						}
						Log.d(TAG,"Answer ungleich null");
					}
					
					else
						Log.d(TAG,"Answer ist null");
					}
		
				
			
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG,"JSONException");
			}
		}
					
	}


	/**
	 * Sends a taxi evaluation with the stored credentials and DataManager values. The request is
	 * also serialized, reparsed, extended with the options block and pretty-printed into
	 * xmlstring. The reply goes to doHandleResponse_TaxiEvaluate.
	 */
	public void startTaxiEvaluate(Activity activity,
			TaxiEvaluate taxiEvaluateData) {

		final ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_TaxiEvaluate;
		newServerCall.pendingActivity = activity;
		newServerCall.responseData = new TaxiButtonResponse();
				
		newServerCall.requesttype = ERequestTypeTaxiCall;
		newServerCall.responseHandler = new ServerResponseHandler() {
			public void handleServerResponse(ServerCall serverCall) {
				doHandleResponse_TaxiEvaluate(serverCall);
			}
		};
		
		
		newServerCall.originalRequestData = taxiEvaluateData;
		// Credentials go onto the result of clone(), while originalRequestData keeps the caller's
		// object as passed.
		TaxiEvaluate r = (TaxiEvaluate) taxiEvaluateData.clone();
		r.username = store.userData.userId;
		r.password = store.userData.password;
		r.version = DataManager.bundleVersion;
		r.pushtoken = DataManager.pushToken;
		r.bundleid = DataManager.bundleid;

		newServerCall.requestData = r;
		
		
		
		
		//XML String erzeugen aus requestData
		
		String xmldata = r.toXML();
		
		Log.d("Taxi-eng","Anfang XML Daten");
		Log.d("Taxi-eng","Ende XML Daten");
		
		SAXBuilder builder = new SAXBuilder();
			
	    // If the XML cannot be read or parsed, only a log entry is written, xmlstring stays null
	    // and the call is still sent below.
	    try {
				Reader reader = new StringReader(xmldata);
				
				Document document = builder.build(reader);
				attachOptionsToRoot(document);
				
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
	 * Reopens the polling screen from the values saved by doHandleResponse_TaxiEvaluate; the saved
	 * time must be a decimal millisecond string, since Long.parseLong throws on anything else.
	 */
	public void startPollingActivity(Activity pendingActivity	)
	{
		Intent i = new Intent(pendingActivity, TaxiWaehlenActivity.class);
		
		
		String city = DataManager.savedCity;
		String time = DataManager.savedTime;
		long parsedTime = Long.parseLong(time);
		i.putExtra("city", city);
		i.putExtra("time", parsedTime);
		
		pendingActivity.startActivity(i);
	}

	/**
	 * DataManager's date and time are cleared in every outcome. On any error the stored request
	 * token is deleted; on success the token is saved if present, and the pickup time and city are
	 * saved and passed to TaxiWaehlenActivity.
	 */
	void doHandleResponse_TaxiEvaluate(ServerCall serverCall) {
		
		Log.d(TAG,"doHandleResponse_TaxiEvaluate");
		
        DataManager.dateTime = null;
        DataManager.strTime = null;
		
			
		if (doTestTransportErrorAndShowErrorDialog(serverCall)) {
			DataManager.deleteRequestToken(serverCall.pendingActivity);
		} else if (doTestResponseErrorAndShowErrorDialog(serverCall, false)) {
			DataManager.deleteRequestToken(serverCall.pendingActivity);
		} 
		else {
			Intent i = new Intent(serverCall.pendingActivity, TaxiWaehlenActivity.class);
			
			
			if (serverCall.responseData.taxicall != null)
			{
				Log.d(TAG,"Requesttoken is: " + serverCall.responseData.taxicall.requesttoken);
				DataManager.saveRequestToken(TaxiApplication.this,serverCall.responseData.taxicall.requesttoken);
			}
			else
			Log.d(TAG,"Taxicall is nil");
			
			String city;
			long time;

			
			// Time defaults to now and is replaced by the request's pickuptime when that parses,
			// e.g. a null or unparsable pickuptime keeps System.currentTimeMillis().
			TaxiEvaluate request = (TaxiEvaluate)serverCall.requestData;
			time = System.currentTimeMillis();
			if (request.pickuptime !=null) {
				try {
					time = DateConversion.convertFromIsoTimeString(request.pickuptime).getTime();
				} catch (ParseException e) {
					// keep the current time
				}
			}
			city = request.city;
			
			i.putExtra("city", city);
			i.putExtra("time", time);
			
			
			// Saved as a decimal string, the form startPollingActivity parses back.
			DataManager.saveRequestTimeAndCity(serverCall.pendingActivity, new String(""+time), city);
			
			serverCall.pendingActivity.startActivity(i);
		}
	}

	
	/**
	 * Hidden GetTaxis call with only the credentials and no response handler, so its reply only
	 * passes the yellow-card check.
	 */
	public void abbortGetTaxis()
	{
		ServerCall newServerCall = new ServerCall();
		
		GetTaxis r = new GetTaxis();
		r.username = store.userData.userId;
		r.password = store.userData.password;
		

		newServerCall.requestData = r;

		doRequestHiddenServerCall(newServerCall);
	}

	/**
	 * Sends the favourite marker as a hidden call, returns to the splash screen at once and
	 * confirms with a toast naming the taxi, without waiting for the reply.
	 */
	public void startSetFavorite(Taxi taxi) {
		ServerCall newServerCall = new ServerCall();

		SetFavorite r = new SetFavorite();
		r.userid = store.userData.userId;
		r.password = store.userData.password;
		r.nickid = taxi.nickId;

		newServerCall.requestData = r;

		doRequestHiddenServerCall(newServerCall);
		doStartSplashActivity();

		String fmt = getText(R.string.TOAST_Taxi_StoredAsFavourite)
				.toString();
		String txt = String.format(fmt, taxi.nickName);
		Toast.makeText(TaxiApplication.this, txt, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Same pattern as startSetFavorite; the stored credentials are set on the result of
	 * missuse.clone().
	 */
	public void startReportMisuse(Misuse missuse, Taxi taxi) {
		ServerCall newServerCall = new ServerCall();

		Misuse r = (Misuse) missuse.clone();
		r.userid = store.userData.userId;
		r.password = store.userData.password;

		newServerCall.requestData = r;

		doRequestHiddenServerCall(newServerCall);
		doStartSplashActivity();

		String fmt = getText(R.string.TOAST_Taxi_SendMisuse).toString();
		String txt = String.format(fmt, taxi.nickName);
		Toast.makeText(TaxiApplication.this, txt, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Hidden polling call, so it never blocks on pendingServerCall; its reply is routed to
	 * doHandleResponse_GetTaxis.
	 */
	public void startGetTaxis(TaxiWaehlenActivity pendingActivity) {

		
		ServerCall newServerCall = new ServerCall();
		newServerCall.pendingActivity = pendingActivity;
		
		newServerCall.requesttype = ERequestTypePollingTaxi;
		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.responseHandler = new ServerResponseHandler() {
			public void handleServerResponse(ServerCall serverCall) {
				doHandleResponse_GetTaxis(serverCall);
			}
		};

		GetTaxis r = new GetTaxis();
		r.username = store.userData.userId;
		r.password = store.userData.password;
		r.version = DataManager.bundleVersion;
		r.pushtoken = DataManager.pushToken;
		r.bundleid = DataManager.bundleid;
		
		


		newServerCall.requestData = r;
		
		doRequestHiddenServerCall(newServerCall);
	}

	/**
	 * The reply is passed on only if no other visible call is pending and the requesting screen is
	 * still in the foreground; otherwise it is just logged.
	 */
	private void doHandleResponse_GetTaxis(ServerCall serverCall) {
		
		if (pendingServerCall != null && pendingServerCall != serverCall) {
			Log.v(TAG, "Ignore doHandleResponse_GetTaxis other event pending");
		} else if (myTopActivity != serverCall.pendingActivity) {
			Log.v(TAG, "Ignore doHandleResponse_GetTaxis screen not active");
		} else

			((TaxiWaehlenActivity) serverCall.pendingActivity)
					.handleGetTaxis(serverCall.responseData);
	}

	/**
	 * Records the taxi in the history first, then shows a non-cancelable confirmation whose OK
	 * returns to the splash screen; no server call is made here.
	 */
	public void startCallTaxi(Activity activity, Taxi taxi) {
		doAddTaxi(taxi);

		String message = String.format(""
				+ getText(R.string.Alert_SelectTaxiConfirmation_Message),
				taxi.nickName);

		new AlertDialog.Builder(activity)
				.setTitle(R.string.Alert_SelectTaxiConfirmation_Title)
				.setMessage(message).setCancelable(false)
				.setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						doStartSplashActivity();
					}
				}).show();

	}

	private void doHandleResponse_CallTaxi(ServerCall serverCall) {
	}

	/**
	 * Sends a Register request with only device id, names and phone, behind a busy dialog; the
	 * reply goes to doHandleResponse_UserData.
	 */
	public void startSetUserData(Activity activity, UserData userData) {
		ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_UpdateProfile;
		newServerCall.pendingActivity = activity;

		newServerCall.responseHandler = new ServerResponseHandler() {
			public void handleServerResponse(ServerCall serverCall) {
				doHandleResponse_UserData(serverCall);
			}
		};
		newServerCall.originalRequestData = userData;

		Register r = new Register();
		r.deviceid = getDeviceID();
		r.firstname = userData.foreName;
		r.lastname = userData.lastName;
		r.phone = userData.phone;

		newServerCall.requestData = r;
		
		
		doRequestServerCall(newServerCall);
	}

	/**
	 * Copies userId, password and push data from the stored user onto the edited UserData before
	 * replacing and persisting it, so a profile edit keeps the login; this needs a stored user to
	 * exist.
	 */
	void doHandleResponse_UserData(ServerCall serverCall) {

		UserData newUserData = (UserData) serverCall.originalRequestData;
		if (!doTestTransportErrorAndShowErrorDialog(serverCall)
				&& !doTestResponseErrorAndShowErrorDialog(serverCall, false)) {

			final Store myStore = getStore();

			UserData oldUserData = myStore.userData;
			newUserData.userId = myStore.userData.userId;
			newUserData.password = myStore.userData.password;
			newUserData.androidPushRegistrationData = myStore.userData.androidPushRegistrationData;
			myStore.userData = newUserData;
			doStoreAppData();

			doStartSplashActivity();

		}
	}

	/**
	 * Favourites and favcounters are parallel lists paired by index. This does nothing when either
	 * list is missing or their sizes differ; otherwise it orders both by counter, highest first,
	 * and persists the result.
	 */
	public void sortFavorites() {
		final Store myStore = getStore();
		
		if (myStore.favorits == null || myStore.favcounters == null)
			return;
		
		List<FavouriteLocation> favs = myStore.favorits;
		List<Haeufigkeit> fcts = myStore.favcounters;
		
		int anzahlfavorits = favs.size();
		int anzahlcounter = fcts.size();
		
		if (anzahlfavorits!=anzahlcounter)
			return;
		
		boolean unsortiert  = true;
		
		Log.d(TAG,"Unsortierte Liste");
		
		
		for (int a=0;a<anzahlfavorits;a++)
		{
			FavouriteLocation loc = favs.get(a);
			Haeufigkeit ha = fcts.get(a);
			if (loc != null && ha != null)
			Log.d(TAG,loc.city + " " + loc.street + " " + loc.streetNumber + " " + ha.counter);
		}
		
		// Bubble sort that swaps both lists together and repeats until a pass makes no swap, e.g.
		// counters 1,3,2 become 3,1,2 and then 3,2,1, and the next pass ends it. Equal counters
		// are never swapped, so their order is kept.
		while (unsortiert)
		{
			unsortiert = false;
		
			for (int i=0;i<fcts.size()-1;i++)
			{
			 Haeufigkeit fct = fcts.get(i);
			 Haeufigkeit next_fct = fcts.get(i+1);
			 int counter1 = fct.counter;
			 int counter2 = next_fct.counter;
			 
			 if (counter1 < counter2)
			 {
				 Collections.swap(favs, i, i+1);
				 Collections.swap(fcts, i, i+1);
				 unsortiert = true;
			 }
		}
		}
		
		
		doStoreAppData();
		
		for (int a=0;a<anzahlfavorits;a++)
		{
			FavouriteLocation loc = favs.get(a);
			Haeufigkeit ha = fcts.get(a);
			if (loc != null && ha != null)
			Log.d(TAG,loc.city + " " + loc.street + " " + loc.streetNumber + " " + ha.counter);
		}
	}
	
	

	/**
	 * Raises the counter of a known address or appends a new favourite with counter 1 and a toast,
	 * then re-sorts, which also persists.
	 */
	public void addFavoriteLocation(FavouriteLocation newLocation) {
		
		Log.d(TAG,"addFavoriteLocation");
		FavouriteLocation add = newLocation.clone();

		final Store myStore = getStore();

		if (myStore.favorits == null) {
			myStore.favorits = new ArrayList<FavouriteLocation>(10);
		}
		
		if (myStore.favcounters == null) {
			myStore.favcounters = new ArrayList<Haeufigkeit>(10);
		}
		
		List<Haeufigkeit> fcts = myStore.favcounters;
		int anzahlcounter = fcts.size();
		int gefunden = 0;
		
		// An incomplete address changes no counter; the lists are only re-sorted.
		if (newLocation == null || newLocation.street == null || newLocation.streetNumber == null || newLocation.city == null || newLocation.street.equals("") || newLocation.streetNumber.equals("") || newLocation.city.equals(""))
		{
			sortFavorites();
			return;
		}
		
		// The key is the plain concatenation of street, number and city, e.g. "Main St", "12",
		// "Town" give "Main St12Town".
		String identifier = newLocation.street + newLocation.streetNumber + newLocation.city;
		
		// There is no break, so every counter with the same key is raised.
		for (int j=0;j<anzahlcounter;j++)
		{
			Haeufigkeit fct = fcts.get(j);
			
			if (fct != null && fct.identifier.equals(identifier))
			{
				gefunden = 1;
				fct.counter += 1;
				
				Log.d(TAG,"Erhoeht: " + fct.identifier + " auf " + fct.counter);
			}
		}
		
		// Falls kein solches Element in der Liste ist, wird ein neues hinzugefuegt.
		if (gefunden == 0)
		{
			Haeufigkeit newfavcounter = new Haeufigkeit();
			
			newfavcounter.identifier = newLocation.street + newLocation.streetNumber + newLocation.city;
			newfavcounter.counter = 1;
			myStore.favorits.add(add);	
			myStore.favcounters.add(newfavcounter);
			
			Log.d(TAG,"Neu: " + newfavcounter.identifier + " auf " + newfavcounter.counter);
			
			doStoreAppData();
			
			String fmt = getText(
					R.string.TOAST_Location_StoredAsFavourite).toString();
			String txt = String.format(fmt, add.street + " " + add.streetNumber);
			Toast.makeText(TaxiApplication.this, txt, Toast.LENGTH_SHORT)
					.show();
		}
		
		sortFavorites();
	}
	
	//Favoritencompatibilitycheck
	public void checkFavListCompatibility() {
		
		Log.d(TAG,"Compatibility-Check");
		final Store myStore = getStore();
		
		if (myStore.favorits == null) {
			myStore.favorits = new ArrayList<FavouriteLocation>(10);
		}
		
		if (myStore.favcounters == null) {
			myStore.favcounters = new ArrayList<Haeufigkeit>(10);
		}
		
		List<FavouriteLocation> favs = myStore.favorits;
		List<Haeufigkeit> fcts = myStore.favcounters;
		
		int anzahlfavorits = favs.size();
		int anzahlcounter = fcts.size();
		
		
		
		for (int i=0;i<anzahlfavorits;i++)
		{
			FavouriteLocation loc = favs.get(i);
			
			if (loc != null && loc.street != null && loc.streetNumber != null && loc.city != null )
			{
				String identifier = loc.street + loc.streetNumber + loc.city;
				
				//Check, ob davon im Counter ein Element ist.
				int gefunden = 0;
				
				// The inner loop uses the size taken before any appends, so a counter added for
				// one favourite is not seen when a later favourite has the same key.
				for (int j=0;j<anzahlcounter;j++)
				{	
					Haeufigkeit fct = fcts.get(j);
					
					if (fct!=null && fct.identifier.equals(identifier))
						gefunden = 1;
				}
				
				//Falls gefunden auf 0 steht, muss ein neuer Listeneintrag erstellt werden.
				if (gefunden == 0)
				{
					Haeufigkeit newfavcounter = new Haeufigkeit();
					
					newfavcounter.identifier = identifier;
					newfavcounter.counter = 1;
					myStore.favcounters.add(newfavcounter);
					
					Log.d(TAG,"Neu: " + newfavcounter.identifier + " auf " + newfavcounter.counter);
				}
			
			}
		}
		
		doStoreAppData();
		sortFavorites();
}

	/**
	 * Matches history entries by nickId: a known taxi gets the new phone and nick name and keeps
	 * the later lastTour; an unknown one is appended as a clone. The history is persisted on every
	 * call.
	 */
	public void doAddTaxi(Taxi newTaxi) {
		Taxi add = newTaxi.clone();
		boolean inList = false;
		final Store myStore = getStore();
		if (myStore.taxis != null) {

			int count = myStore.taxis.size();
			for (int i = 0; i < count; i++) {
				Taxi old = myStore.taxis.get(i);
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
			myStore.taxis = new ArrayList<Taxi>(10);
		}

		if (!inList) {
			myStore.taxis.add(add);
		}

		doStoreAppData();
	}

	/**
	 * Public entry for other classes to persist the current store.
	 */
	public void storeAppData() {

		doStoreAppData();

	}

	/**
	 * Writes only when the store is loaded, replacing the whole file; IO errors are printed and
	 * not passed on.
	 */
	private void doStoreAppData() {
		if (store != null) {
			FileOutputStream fos;
			try {
				fos = openFileOutput(STORE_FILE_NAME, Context.MODE_PRIVATE);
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
	 * Reads the file once and caches the result. Any failure to open or parse yields an empty
	 * Store, and the next doStoreAppData then overwrites the file with it.
	 */
	public Store getStore() {

		if (store == null) {
			Store newStore = null;
			try {
				FileInputStream fis = openFileInput(STORE_FILE_NAME);
				newStore = Store.parseXML(fis);
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (newStore == null) {
				newStore = new Store();
			}
			store = newStore;
		}
		return store;
	}

	/**
	 * Uses the telephony device id unless it is null or equal to the fixed string compared below.
	 * In that case the id comes from this class's preferences, or a new "Emulator" plus current
	 * millis value is created and committed, so later launches reuse it.
	 */
	public String getDeviceID() {
		if (deviceID == null) {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			deviceID = tm.getDeviceId();
			Log.i(TAG, "deviceID=" + deviceID);
			if (deviceID == null || deviceID.equals("000000000000000")) {
				SharedPreferences pref = getSharedPreferences(getClass()
						.getSimpleName(), MODE_PRIVATE);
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

	/**
	 * Runs on the main thread via the handler. Clearing the pending call before the response
	 * handler lets that handler start a new visible call without hitting the Error in
	 * doRequestServerCall.
	 */
	public void processServerResponse(final ServerCall serverCall) {

		handler.post(new Runnable() {
			public void run() {
				if (serverCall == pendingServerCall) {
					serverCall.busyDialog.dismiss();
					pendingServerCall = null;
				}
				if (serverCall.responseHandler != null) {
					serverCall.responseHandler.handleServerResponse(serverCall);
				}

				// Runs for every reply, including hidden calls without a handler.
				doCheckYellowCard(serverCall.responseData);
			}
		});
	}
	
	

	/**
	 * Compares the server's yellow card count with the last stored one and stores any change; a
	 * notification appears only when the count rises, e.g. stored 1 and new 2 notify, while stored
	 * 2 and new 0 only store 0.
	 */
	private void doCheckYellowCard(TaxiButtonResponse response) {
		if (response != null && response.yellowCardCount != null) {
			int newYellowCardCount = response.yellowCardCount.intValue();

			SharedPreferences pref = getSharedPreferences(getClass()
					.getSimpleName(), MODE_PRIVATE);
			int oldYellowCardCount = pref.getInt("yellowCardCount", 0);
			if (newYellowCardCount != oldYellowCardCount) {
				Editor ed = pref.edit();
				ed.putInt("yellowCardCount", newYellowCardCount);
				ed.commit();

				if (newYellowCardCount > oldYellowCardCount) {

					CharSequence statusTitle = getText(R.string.Notifification_YellowCardReceived_StatusTitle);
					CharSequence notificationTitle = getText(R.string.Notifification_YellowCardReceived_Title);
					CharSequence notificationMessage = getText(R.string.Notifification_YellowCardReceived_Message);

					CharSequence longTitle = getText(R.string.Alert_YellowCardReceived_Title);
					CharSequence longMessage = getText(R.string.Alert_YellowCardReceived_Message);
					CharSequence longButton = getText(R.string.Button_OK);

					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

					Notification notification = new Notification(
							R.drawable.icon_push_notification, statusTitle,
							System.currentTimeMillis());
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.defaults = Notification.DEFAULT_ALL;

					// The PendingIntent to launch our activity if the user
					// selects this notification

					Intent notificationIntent = new Intent(this,
							MessageActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							.putExtra("titel", longTitle)
							.putExtra("message", longMessage)
							.putExtra("button", longButton);

					// Request code 0 with FLAG_UPDATE_CURRENT means the pending intent's extras
					// are replaced by the newest texts.
					PendingIntent contentIntent = PendingIntent.getActivity(
							TaxiApplication.this, 0, notificationIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);

					notification.setLatestEventInfo(TaxiApplication.this,
							notificationTitle, notificationMessage,
							contentIntent);

					// Pass the Notification to the NotificationManager:
					notificationManager.notify(NOTIFICATION_ID_YELLOW_CARD,
							notification);
				}
			}
		}
	}

	/**
	 * Shows the message as a dialog on the foreground activity, or else as an auto-cancelling
	 * notification that opens MessageActivity with the title, message and button text as extras.
	 */
	private void doHandlePushMessage(PushMessage pushMsg) {
		Log.d(TAG,"doHandlePushMessage");
		if (myTopActivity != null) {
			new AlertDialog.Builder(myTopActivity).setMessage(pushMsg.message)
					.setPositiveButton(R.string.Button_OK, null).show();
		} else {

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			Notification notification = new Notification(
					R.drawable.icon_push_notification,
					getText(R.string.Notification_StatusTitle_TAXI_PUSH),
					System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_ALL;

			// The PendingIntent to launch our activity if the user selects this
			// notification
			Intent notificationIntent = new Intent(this, MessageActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("titel",
							getText(R.string.Notification_AlertTitle_TAXI_PUSH))
					.putExtra("message", pushMsg.message)
					.putExtra("button", getText(R.string.Button_OK));

			PendingIntent contentIntent = PendingIntent.getActivity(
					TaxiApplication.this, 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			notification.setLatestEventInfo(TaxiApplication.this,
					getText(R.string.Notification_StatusTitle_TAXI_PUSH),
					pushMsg.message, contentIntent);

			// Pass the Notification to the NotificationManager:
			notificationManager.notify(NOTIFICATION_ID_TAXI_PUSH,	notification);
		}
	}

	/**
	 * Moves the push message onto the main thread before any dialog or notification is created.
	 */
	public void processPushMessage(final PushMessage pushMsg) {
		handler.post(new Runnable() {
			public void run() {
				doHandlePushMessage(pushMsg);
			}
		});
	}

	/**
	 * When connected, the error notification is cleared, the backoff is reset and the keep-alive
	 * interval is 600000 ms, i.e. 10 minutes. Each failure adds 60 s to the retry delay, up to
	 * 1800000 ms, i.e. 30 minutes. The delay is 60 s, then 120 s, and so on, reaching the cap on
	 * the 30th failure. The connected path needs tService to be set; without it the failure path
	 * starts no timer.
	 */
	private void doHandlePushConnectionEvent(boolean isConnected) {

		Log.d(TAG, "doHandlePushConnectionEvent isConnected=" + isConnected);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (isConnected) {
			notificationManager.cancel(NOTIFICATION_ID_PUSH_ERROR);
			this.retryPushConnectionDelay = 0;
			tService.startKeepAliveTimer(TaxiService.PUSH_KEEP_ALIVE_INTERVALL);	//startKeepALiveTimer - Abstaende zwischen den PushPaketen - 10 Minuten
		} else if (getPushRegistrationData() != null) {
			this.retryPushConnectionDelay += 60 * 1000;
			if (this.retryPushConnectionDelay > 1800 * 1000)
				this.retryPushConnectionDelay = 1800 * 1000;
			Log.d(TAG, "try reconnect in after="	+ this.retryPushConnectionDelay);
			// processServiceDestroyed clears tService before it reports the lost connection.
			if (tService != null)
				tService.startKeepAliveTimer(this.retryPushConnectionDelay);
			
			notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);

			Notification notification = new Notification(
					R.drawable.ic_push_error,
					getText(R.string.Notification_StatusTitle_PUSH_ERROR),
					System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			Intent notificationIntent = new Intent(this, TaxiService.class);
			PendingIntent contentIntent = PendingIntent.getService(this, 0,
					notificationIntent, 0);

			notification.setLatestEventInfo(this, getText(R.string.Notification_Title_PUSH_ERROR), getText(R.string.Notification_Message_PUSH_ERROR), contentIntent);
			notificationManager.notify(NOTIFICATION_ID_PUSH_ERROR, notification);
		}
	}

	/**
	 * Shows an ongoing notification that opens MainActivity, or cancels it; reusing one id means
	 * repeated shows replace rather than stack it.
	 */
	public void showPermanentPushNotification(boolean showit) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (showit) {
			Notification notification = new Notification(
					R.drawable.icon_push_notification,
					getText(R.string.Notification_StatusTitle_PUSH_AVAILABLE),
					0);
			notification.flags |= Notification.FLAG_ONGOING_EVENT;

			// The PendingIntent to launch our activity if the user selects this
			// notification
			Intent notificationIntent = new Intent(this, MainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);

			notification.setLatestEventInfo(this,
					getText(R.string.Notification_Title_PUSH_AVAILABLE),
					getText(R.string.Notification_Message_PUSH_AVAILABLE),
					contentIntent);
			notificationManager.notify(NOTIFICATION_ID_PUSH_AVAILABLE,
					notification);
		} else {
			notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
		}
	}

	/**
	 * Moves connection events onto the main thread so doHandlePushConnectionEvent can touch
	 * notifications and tService there.
	 */
	public void processPushConnectionEvent(final boolean isConnected) {
		handler.post(new Runnable() {
			public void run() {
				doHandlePushConnectionEvent(isConnected);
			}
		});
	}

	/**
	 * Records the service and sends any visible call that was left pending while the service was
	 * absent; hidden calls and HTTP requests made in that time are not re-sent.
	 */
	public void processServiceCreated(TaxiService service) {
		Log.i(TAG, "onServiceConnected");
		this.tService = service;
		if (pendingServerCall != null) {
			tService.sendRequest(pendingServerCall);
		}
	}

	/**
	 * Returns null when there is no user or no push data; otherwise logs the fields with the
	 * password masked and returns the stored object.
	 */
	public AndroidPushRegistrationData getPushRegistrationData() {
		final Store myStore = getStore();
		AndroidPushRegistrationData androidPushRegistrationData;
		if (myStore.userData == null
				|| myStore.userData.androidPushRegistrationData == null)
			androidPushRegistrationData = null;
		else {
			
			Log.d(TAG, "deviceid:" + myStore.userData.androidPushRegistrationData.deviceid);
			Log.d(TAG, "server:" + myStore.userData.androidPushRegistrationData.xmppserver);
			Log.d(TAG, "service:" + myStore.userData.androidPushRegistrationData.xmppservice);
			Log.d(TAG, "id:" + myStore.userData.androidPushRegistrationData.xmppid);
			Log.d(TAG, "password:***");
			Log.d(TAG, "port:" + myStore.userData.androidPushRegistrationData.xmpport);
			androidPushRegistrationData = myStore.userData.androidPushRegistrationData;
		}
		return androidPushRegistrationData;
	}

	/**
	 * Clears tService first, then, when push data exists, reports a lost connection, which shows
	 * the error notification and grows the retry delay.
	 */
	public void processServiceDestroyed() {
		
		this.tService = null;
		
		if (getPushRegistrationData() != null) {
			doHandlePushConnectionEvent(false);
		}
		
		
	}

	/**
	 * Takes the first provider whose last known fix is not exactly at 0,0, reverse-geocodes it to
	 * one address, and falls back to raw coordinates and accuracy when geocoding fails or finds
	 * nothing. Returns null when no provider has a usable fix.
	 */
	public FavouriteLocation getCurrentLocation() {
		FavouriteLocation currentLoc = null;
		
		    LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		  
		    List<String> l = lman.getAllProviders();
		    for (String s : l) {
		       Location loc = lman.getLastKnownLocation(s);
		      if (loc != null && !(loc.getLongitude()==0.0 && loc.getLatitude()==0.0  ) ) {
		    	  
		          Geocoder coder = new Geocoder(getApplicationContext());
		          try {
		              final List<Address> results = coder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
		              if (results != null && results.size() > 0) {
		            	  Address a = results.get(0);
		            	  currentLoc = Store.makeFavouriteLocation(a);
		              }
		          } catch (IOException e) {
		              e.printStackTrace();
		          }
		          if (currentLoc == null) {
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
