/*
 * Central Application object that owns the app's persistent state and brokers every exchange with
 * the background TaxiService. Data lives in a Store that getStore loads lazily from a private XML
 * file and doStoreAppData writes back whole. The start… methods wrap requests in a ServerCall and
 * hand it to the service. processServerResponse then returns each answer to the main thread
 * through handler, where a per-call ServerResponseHandler and the error-dialog helpers handle it.
 * Activities report themselves through handleTopActivityResumed and handleTopActivityPaused, and
 * myTopActivity decides whether push messages, red cards and similar events appear as dialogs or
 * as notifications.
 */
package com.elledor.tb50;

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

import com.elledor.tb50.activities.MainActivity;
import com.elledor.tb50.activities.MessageActivity;
import com.elledor.tb50.activities.OverviewActivity;
import com.elledor.tb50.activities.RegistrationActivity;
import com.elledor.tb50.activities.SplashActivity;
import com.elledor.tb50.activities.TaxiWaehlenActivity;
import com.elledor.tb50.service.TaxiButtonRequest;
import com.elledor.tb50.service.TaxiButtonResponse;
import com.elledor.tb50.service.TaxiService;
import com.elledor.tb50.utils.DateConversion;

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
 * Activities reach this singleton through getInstance, which casts the application context, so the
 * class must be the app's Application.
 */
public final class TaxiApplication extends Application {


	/**
	 * Only gates the info log in onCreate within this class.
	 */
	public final static boolean DEBUG = true;
	private final static String TAG = "Taxi-eng";


	/**
	 * Each notification kind has a fixed id, so a later notify replaces the earlier one and cancel
	 * can remove it; for example a successful push connection cancels NOTIFICATION_ID_PUSH_ERROR.
	 */
	static final int NOTIFICATION_ID_TAXI_PUSH = 1;
	static final int NOTIFICATION_ID_YELLOW_CARD = 2;
	static final int NOTIFICATION_ID_PUSH_ERROR = 3;
	static final int NOTIFICATION_ID_PUSH_AVAILABLE = 10;

	/**
	 * Delays in milliseconds; of these, Interval_CheckContract is used here as the splash delay in
	 * makeSplashInvisible.
	 */
	public static final int Interval_PositionRequest = 5000;
	public static final int Interval_RadarRequest = 5000;
	
	public static final int Interval_CheckContract = 4000;
	public static final int TimeoutInterval = 15000;

	/**
	 * Actions of the broadcasts sent by parseHTTPResponse; the raw response text travels in the
	 * "jsonstring" extra.
	 */
	public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";

	/**
	 * Codes passed to the service with each HTTP request and handed back to parseHTTPResponse,
	 * which groups 0 and 1 as reverse lookups and 2 and 3 as forward lookups.
	 */
	public static final int RequestType_YahooReverseGeocoding = 0;
	public static final int RequestType_OSMReverseGeocoding = 1;
	public static final int RequestType_YahooGeocoding = 2;
	public static final int RequestType_OSMGeocoding = 3;
	public static final int ResponseType_Radar = 1;
	public static final String PREFS_NAME = "MyPrefsFile";
	public static int advanced_time = 7;
	public static int flagPolling = 0;

	/**
	 * Read by skipSplashActivity when the splash timer fires; it only acts while this is true.
	 */
	public static boolean splashactive = false;
	/**
	 * Shared, mutable location that the forward-geocoding builders read; onCreate seeds it with
	 * latitude 53.0 and longitude 10.0.
	 */
	public static Store.FavouriteLocation currentLocation = new Store.FavouriteLocation();
	public static int radarreichweite;
	public static int zipcode;


	/**
	 * Values for ServerCall.requesttype; calls that set nothing keep ERequestTypeOther.
	 */
	public static final int ERequestTypeOther = -1;
	public static final int ERequestTypeTaxiCall = 1;
	public static final int ERequestTypePollingTaxi = 2;
	public static final int ERequestTypeRegistration = 3;

	public static final String TREE_NAME = "dynoptions";

	/**
	 * Stored in the app's private file area through openFileOutput and openFileInput.
	 */
	private static final String STORE_FILE_NAME = "TaxiButtonData.xml";


	final String YAHOOAPPID = new String("YOUR_YAHOO_APP_ID");

	/**
	 * Activity currently in the foreground, or null while the app is in the background;
	 * dialog-or-notification decisions and doHandleResponse_GetTaxis depend on it.
	 */
	Activity myTopActivity;

	/**
	 * Null until the first getStore call; use getStore rather than reading the field directly.
	 */
	private Store store;
	/**
	 * The one visible call with a busy dialog. doRequestServerCall sets it, processServerResponse
	 * clears it, and processServiceCreated re-sends it when the service shows up late.
	 */
	ServerCall pendingServerCall;
	/**
	 * Set by processServiceCreated and cleared by processServiceDestroyed; null means requests can
	 * only start the service.
	 */
	private TaxiService tService;
	/**
	 * Resolved once per process by getDeviceID.
	 */
	private String deviceID;
	/**
	 * Non-null exactly while setWakeLock holds the lock.
	 */
	private PowerManager.WakeLock pushWakeLock;
	/**
	 * Current reconnect delay in milliseconds, grown on each push disconnect and reset to 0 on
	 * connect.
	 */
	private int retryPushConnectionDelay;
	private boolean m_AllowRadar;
	private boolean m_RadarRunning;

	private long timeLastVersionCheck;

	/**
	 * Built on the thread that creates the Application, the main thread, so the Runnables posted
	 * from service callbacks run on the UI thread.
	 */
	public final Handler handler = new Handler();

	public DataManager datamanager = new DataManager();

	public static TaxiApplication getInstance(Context context) {
		return (TaxiApplication)context.getApplicationContext();
	}

	/**
	 * Activities call this when they resume, so myTopActivity always names the last resumed
	 * screen.
	 */
	public static void handleTopActivityResumed(Activity mTopActivity)
	{
		TaxiApplication self=getInstance(mTopActivity);
		self.myTopActivity=mTopActivity;		
		Log.d(TAG, "handleTopActivityResumed");
		Log.d(TAG, "FlagPolling: "+ TaxiApplication.flagPolling);		
	}

	/**
	 * A pause only clears myTopActivity when the pausing activity is still recorded. This stops an
	 * older activity's pause from wiping out a newer one that already registered.
	 */
	public static void handleTopActivityPaused(Activity mTopActivity)
	{
		TaxiApplication self=getInstance(mTopActivity);
		Log.d(TAG, "handleTopActivityPaused");    	
		if(self.myTopActivity==mTopActivity)
		{
			self.myTopActivity=null;
			Log.d(TAG, "myTopActivity = null");    	
		}
	}

	/**
	 * Runs when the splash timer fires. Without a request token it opens the overview; with one it
	 * resumes polling through startPollingActivity, which reads the city and time saved by
	 * doHandleResponse_TaxiEvaluate. myTopActivity must be non-null whenever splashactive is true.
	 */
	public void skipSplashActivity()
	{
		Log.d(TAG, "skipSplashActivity - Timer fires");
		if(splashactive)
		{
			Log.d(TAG, "start Overview on top of SplashActivity");
			if( DataManager.token == null)
			{
				myTopActivity.startActivity(new Intent(myTopActivity, OverviewActivity.class));
			}
			else
			{		
				startPollingActivity(myTopActivity);
			}
		}
	}

	/**
	 * Schedules skipSplashActivity on the main thread after Interval_CheckContract, 4000 ms;
	 * nothing here cancels an earlier scheduled run.
	 */
	public void makeSplashInvisible()
	{
		Log.d(TAG, "makeSplashInvisible - StartTimer");
		handler.postDelayed(new Runnable() {
			public void run() {
				skipSplashActivity();
			}
		}, Interval_CheckContract);
	}

	/**
	 * Seeds the shared defaults (radar range 7, zip code 22111), loads the store, starts the
	 * service and resolves the device id. For a device without a usable id, that last step
	 * generates the fallback id and saves it now.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		if (DEBUG) Log.i(TAG, "onCreate()");

		currentLocation.latitude = 53.0;
		currentLocation.longitude = 10.0;
		radarreichweite = 7;
		zipcode = 22111;
		m_AllowRadar = true;
		m_RadarRunning = false;

		// Loading here means the first later read of the store does not hit the file system.
		getStore();

		doStartService();
		String devid;
		devid = getDeviceID();
		Log.d(TAG, ""+devid);
	}

	/**
	 * Overload with no arguments for the PREFS_NAME file; getDeviceID and doCheckYellowCard use a
	 * different file named after the class's simple name.
	 */
	public SharedPreferences getSharedPreferences(){
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return settings;
	}

	public void onTerminate() {
		super.onTerminate();
		Log.d(TAG, "Terminating App");
		stopRadarInfo();
	}

	/**
	 * startService either creates TaxiService or, if it is already running, only delivers another
	 * start command. Callers without tService rely on this to get processServiceCreated called
	 * eventually.
	 */
	private void doStartService() {
		Log.i(TAG, "doStartService");

		startService(new Intent(this, TaxiService.class));
	}


	/**
	 * When radar updates are blocked by stopRadarInfo, marks the radar as not running and returns
	 * at once.
	 */
	public void getRadarInfo(){
		if(!m_AllowRadar){
			Log.d(TAG, "getRadarInfo blocked");
			m_RadarRunning = false;
			return;
		}
	}


	/**
	 * Allows getRadarInfo again after stopRadarInfo.
	 */
	public void resetRadarInfo(){
		Log.d(TAG, "resetRadarInfo");
		m_AllowRadar = true;
	}


	public void stopRadarInfo(){
		Log.d(TAG, "stopRadarInfo");
		m_AllowRadar = false;
	}

	/**
	 * Static entry point for activities that have no reference to the application.
	 */
	public static void startSplashActivity(final Activity activity) {
		final TaxiApplication self = getInstance(activity);
		self.doStartSplashActivity();
	}

	/**
	 * NEW_TASK is required because the start comes from the application context rather than an
	 * activity; CLEAR_TOP drops everything above an existing splash instance.
	 */
	private void doStartSplashActivity() {            
		startActivity(new Intent(this, SplashActivity.class)
		.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * Starts a blocking request: shows a busy dialog that cannot be cancelled on the call's
	 * activity, then sends the call or, without a service, starts one. Only one visible call may
	 * be outstanding, and a second throws an Error. pendingServerCall is assigned after
	 * sendRequest. This is still in time because responses reach processServerResponse only
	 * through a handler post, which cannot run before this main-thread method returns.
	 */
	private void doRequestServerCall(ServerCall newServerCall) {

		if (this.pendingServerCall != null) {
			throw new Error("this.pendingServerCall!=null");
		}

		if (newServerCall != null) {

			AlertDialog.Builder adb = new AlertDialog.Builder(newServerCall.pendingActivity);
			adb.setCancelable(false);
			// An explicit message string takes precedence over the resource id.
			if (newServerCall.busyDialogMessage != null) {
				adb.setMessage( newServerCall.busyDialogMessage );
			} else {
				adb.setMessage( newServerCall.busyDialogMessageResId );
			}
			newServerCall.busyDialog = adb.show();
		}

		// Without a service the call is only recorded, and processServiceCreated sends it once the
		// service reports in.
		if ( this.tService == null ) {
			Log.i(TAG, "doRequestServerCall this.tService==null");
			doStartService();
		} else {
			this.tService.sendRequest(newServerCall);
		}

		this.pendingServerCall = newServerCall;
	}

	/**
	 * Reverse lookup by coordinates; the answer comes back through parseHTTPResponse as an
	 * ACTION_BROADCASTREVGEO broadcast.
	 */
	public void doRequestYahooReverseGeocoding(double latitude, double longitude){


		String request = new String("http://where.yahooapis.com/geocode?location="+latitude+","+longitude+"&flags=J&gflags=R&appid="+YAHOOAPPID);

		doHttpRequest(request, RequestType_YahooReverseGeocoding);
	}

	/**
	 * Same flow as the Yahoo variant, answered through the same reverse-geocoding broadcast.
	 */
	public void doRequestOSMReverseGeocoding(double latitude, double longitude){
		String request = new String("http://nominatim.openstreetmap.org/reverse?format=json&lat="+latitude+"&lon="+longitude+"&zoom=18&addressdetails=1");

		doHttpRequest(request, RequestType_OSMReverseGeocoding);
	}

	/**
	 * Forward lookup of currentLocation; street must be non-null or the first replaceAll throws.
	 */
	public void doRequestYahooGeocoding(){
		Log.d(TAG, "doRequestYahooGeocoding");
		String street = currentLocation.street.replaceAll(" ", "+");
		Log.d(TAG, "Street: "+street);
		Log.d(TAG, "Streetnumber: "+currentLocation.streetNumber);
		Log.d(TAG, "City: "+currentLocation.city);


		String request = new String("http://where.yahooapis.com/geocode?house="+currentLocation.streetNumber+"&street="+street+"&city="+currentLocation.city+"&country=DE&flags=J&appid="+YAHOOAPPID);

		// The second pass turns spaces from the house number and city into '+' as well, so "New
		// Town" becomes "New+Town".
		request = request.replaceAll(" ", "+");

		Log.d(TAG, "Request: "+request);
		doHttpRequest(request, RequestType_YahooGeocoding);

	}

	/**
	 * Joins street, number and city with '+' and turns the remaining spaces into '+'; for example
	 * street "A Str", number "5", city "Town" gives "A+Str+5+Town".
	 */
	public void doRequestOSMGeocoding(){
		Log.d(TAG, "doRequestOSMGeocoding");

		Log.d(TAG, "Streetnumber"+currentLocation.streetNumber);

		String address_string = (currentLocation.street+"+"+currentLocation.streetNumber+"+"+currentLocation.city).replace(" ","+");
		Log.d(TAG, "Adress: "+address_string);

		String request = new String("http://nominatim.openstreetmap.org/search?q="+address_string+"&format=json");
		Log.d(TAG, "Request: "+request);
		doHttpRequest(request, RequestType_OSMGeocoding);
	}

	/**
	 * Background request: no busy dialog and no entry in pendingServerCall, so a call made while
	 * tService is null is not re-sent by processServiceCreated.
	 */
	private void doRequestHiddenServerCall(ServerCall newServerCall) {



		if ( this.tService == null ) {
			Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
			doStartService();
		} else {
			this.tService.sendRequest(newServerCall);
		}
	}

	/**
	 * Hands a raw URL request to the service; as with hidden calls, nothing is kept if the service
	 * is not yet available.
	 */
	private void doHttpRequest(String strRequest, int requestType){



		if ( this.tService == null ) {
			Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
			doStartService();
		} else {
			this.tService.sendHttpRequest(strRequest, requestType);
		}
	}

	/**
	 * Turns a raw HTTP answer into one of two broadcasts, chosen by the request type it was sent
	 * with; receivers parse the JSON themselves, and unknown types are dropped silently.
	 */
	public void parseHTTPResponse(String strResponse, int requestType)
	{
		if(requestType == RequestType_YahooReverseGeocoding || requestType == RequestType_OSMReverseGeocoding)
		{
			Log.d(TAG, "Yahoo oder OSM Reverse Geocoding");

			Intent	broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCASTREVGEO);
			broadcastIntent .putExtra("jsonstring", strResponse);	
			sendBroadcast(broadcastIntent);
		}
		else if(requestType == RequestType_YahooGeocoding || requestType == RequestType_OSMGeocoding)
		{
			Log.d(TAG, "Yahoo oder OSM Geocoding");

			Intent	broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCASTGEO);
			broadcastIntent .putExtra("jsonstring", strResponse);	
			sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * A user counts as registered only when the store holds both a user id and a password of
	 * non-zero length. getStore never leaves store null, so the null check on store cannot fail
	 * here.
	 */
	private boolean doCheckIsRegistered() {
		getStore();
		return ((store != null) && (store.userData != null)
				&& (store.userData.userId != null) && (store.userData.password != null)
				&& (store.userData.userId.length() != 0) && (store.userData.password.length() != 0));
	}

	/**
	 * The calling activity is finished first so that it does not stay in the back stack behind
	 * registration.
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
	 * Unregistered users are sent to registration; registered ones only make sure the service is
	 * running.
	 */
	public void handleMainActivityStart(Activity pendingActivity, boolean doPerformVesionCheck) {
		if (!doCheckIsRegistered()) {
			doStartRegistrationActivityIfNeeded(pendingActivity);
		} else {
			doStartService();
		}
	}

	/**
	 * Plain error dialog: cancelable, and OK merely dismisses it.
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
	 * OK handler for the fatal dialogs; leaving to the home screen is how those dialogs end the
	 * app.
	 */
	class MyStartHomeScreenClickListener implements android.content.DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			doStartHomeScreen();
		}
	}

	/**
	 * Fatal variant: not cancelable, so the user has to press OK, which goes to the home screen.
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
	 * Opens the launcher in a new task, since this runs from the application context, and finishes
	 * the foreground activity so the app does not reappear on top.
	 */
	private void doStartHomeScreen() {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
		.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity( i );
		if (myTopActivity != null) {
			myTopActivity.finish();
		}
	}

	/**
	 * Reformats an ISO timestamp with the pattern held in resIdTimeFormat and inserts it into the
	 * resIdMessage template. If parsing fails, the raw string is inserted unchanged, so the
	 * message is always produced.
	 */
	private String doGetTextWithDate(int resIdMessage, int resIdTimeFormat, String isoTimeString) {
		String dateString = isoTimeString;
		try {
			Date date = DateConversion.convertFromIsoTimeString(isoTimeString);
			SimpleDateFormat df = new SimpleDateFormat(getText(resIdTimeFormat).toString());
			dateString = df.format(date);
		} catch (ParseException e) {
		}
		String message = String.format(getText(resIdMessage).toString(), dateString);
		return message;
	}

	/**
	 * Red card (user locked) dialog with the lock-end time; it is shown only while an activity is
	 * in front and leaves to the home screen on OK.
	 */
	private void doShowError_RedCard(String isoTimeString) {
		if (myTopActivity == null) {
			Log.d(TAG,"ignore RedCard in back ground");
		} else {
			String message = doGetTextWithDate(
					R.string.Alert_UserLockedTill_Message, R.string.Alert_UserLockedTill_TimeFormat, isoTimeString);
			new AlertDialog.Builder(myTopActivity)
			.setTitle(R.string.Alert_UserLockedTill_Title)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(R.string.Button_OK, new MyStartHomeScreenClickListener())
			.show();
		}
	}

	/**
	 * Returns true when it has already shown a dialog. That happens for any transport error other
	 * than NO_ERROR, shown as a fatal internal error, and for a USER_LOCKED server error. Other
	 * server errors return false and are left to doTestResponseErrorAndShowErrorDialog, which is
	 * why callers chain the two with ||.
	 */
	private boolean doTestTransportErrorAndShowErrorDialog(ServerCall serverCall) {
		boolean isError = false;
		if (serverCall.transportError != ServerCall.TransportError.NO_ERROR) {
			doShowErrorDialogAndExit(
					serverCall.pendingActivity,
					getText(R.string.Alert_InternalError_Title).toString(),
					getText(R.string.Alert_InternalError_Message).toString()
					+ "\n" + serverCall.transportError.toString());
			isError = true;
		} else if ( serverCall.responseData != null
				&& serverCall.responseData.error != null ) {

			// unknown error ids map to null and are left to the response check
			TaxiButtonResponse.ErrorCodes errorCode = TaxiButtonResponse.ErrorCodes.fromInt(serverCall.responseData.error.errorid);
			if (errorCode != null) {
				switch (errorCode) {
				case USER_LOCKED:
					doShowError_RedCard(serverCall.responseData.error.value);
					isError = true;
					break;
				default:
					break;
				}
			}
		}
		return isError;
	}

	/**
	 * Maps a server field name to its on-screen label for the message template; destination fields
	 * reuse the pickup labels, and unknown names are shown as they are, for example "zip" stays
	 * "zip".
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
		if (localizedFiledResId != 0) {
			localizedFieldName = getText(localizedFiledResId).toString();
		}
		String msg = String.format(getText(msgResId).toString(), localizedFieldName);
		return msg;
	}

	/**
	 * Returns true when it has shown a dialog. A missing response is reported as
	 * ERROR_PARSE_RESPONSE through the transport dialog. An error id with no enum value gives a
	 * fatal dialog with the id and value. Known errors get specific texts, and some of them force
	 * exit regardless of exitOnError.
	 */
	private boolean doTestResponseErrorAndShowErrorDialog(ServerCall serverCall, boolean exitOnError) {

		boolean isError = false;
		TaxiButtonResponse response = serverCall.responseData;
		if (response == null) {
			serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
			doTestTransportErrorAndShowErrorDialog(serverCall);
			isError = true;
		} else if (response.error != null) {

			// Callers run doTestTransportErrorAndShowErrorDialog first, so USER_LOCKED normally
			// never reaches this switch through them.
			TaxiButtonResponse.ErrorCodes error = TaxiButtonResponse.ErrorCodes.fromInt(response.error.errorid);
			if (error == null) {
				doShowErrorDialogAndExit(
						serverCall.pendingActivity,
						getText(R.string.Alert_InternalError_Title).toString(),
						getText(R.string.Alert_InternalError_Message).toString()
						+ "\nid=" + response.error.errorid
						+ "\n" + response.error.value);
				isError = true;
			} else {

				boolean isSpecialErrorHandlingDone = false;
				int titleResId = 0;
				int msgResId = 0;
				String title = null;
				String msg = null;
				switch (error) {
				case LOGIN_FAILED:
					titleResId = R.string.Alert_UserLoginFailed_Title;
					msgResId = R.string.Alert_UserLoginFailed_Message;
					// A failed login cannot be recovered in place, so the dialog always leaves the
					// app.
					exitOnError = true;
					break;
				case TO_MANY_UNANSWERED_REQUESTS:
					titleResId = R.string.Alert_ToManyUnansweredRequests_Title;
					// The value is the ISO time until which requests are blocked, shown in the
					// localized time format.
					msg = doGetTextWithDate(
							R.string.Alert_ToManyUnansweredRequests_Message,
							R.string.Alert_ToManyUnansweredRequests_TimeFormat,
							serverCall.responseData.error.value);
					exitOnError = true;
					break;
				case NO_MORE_REGISTRATIONS_ALLOWED:
					exitOnError = true;
					titleResId = R.string.Alert_NoMoreRegistrationsAllowed_Title;
					msgResId = R.string.Alert_NoMoreRegistrationsAllowed_Message;
					break;
				case MISSING_REQUEST_PARAM:
					titleResId = R.string.Alert_MissingParameter_Title;
					msgResId = R.string.Alert_MissingParameter_Message;
					// The value names the offending field, shown through its localized label.
					msg = doFormatWithLocalizedFieldName(msgResId, serverCall.responseData.error.value);
					break;
				case INVALID_REQUEST_PARAM:
					titleResId = R.string.Alert_InvalidParameter_Title;
					msgResId = R.string.Alert_InvalidParameter_Message;
					msg = doFormatWithLocalizedFieldName(msgResId, serverCall.responseData.error.value);
					break;
				case GENERAL:
					titleResId = R.string.Alert_GeneralError_Title;
					msgResId = R.string.Alert_GeneralError_Message;
					break;
				case USER_LOCKED:
					doShowError_RedCard(serverCall.responseData.error.value);
					isSpecialErrorHandlingDone = true;
					isError = true;
					break;
				}

				// Title and message are resolved only when USER_LOCKED has not already shown its
				// own dialog.
				if (!isSpecialErrorHandlingDone) {
					if ( title == null ) {
						if (titleResId == 0) {
							titleResId = R.string.Alert_InternalError_Title;
						}
						title = getText(titleResId).toString();

					}

					if ( msg == null ) {
						if (msgResId != 0) {
							msg = getText(msgResId).toString();
						} else {
							// Fallback for enum values without a case: the internal error text
							// plus enum name, numeric id and value.
							msg =
									getText(R.string.Alert_InternalError_Message).toString() +
									"\nid=" + error +
									"\n" + response.error.errorid +
									"\n" + response.error.value;
						}
					}

					if (exitOnError) {
						doShowErrorDialogAndExit(serverCall.pendingActivity, title, msg);
					} else {
						doShowErrorDialog(serverCall.pendingActivity, title, msg);
					}
					isError = true;
				}
			}
		}
		return isError;
	}

	/**
	 * Creates user data on first use with the SIM's line number as the phone. It is attached to
	 * the store but written to disk only by a later doStoreAppData.
	 */
	public Store.UserData getUserData() {
		Store myStore = getStore();

		if ( myStore.userData == null ) {

			TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);


			myStore.userData = new Store.UserData();
			myStore.userData.phone = tm.getLine1Number();
		}

		return myStore.userData;
	}

	/**
	 * Acquires a partial wake lock and registers the service's receiver, or releases both; the
	 * null checks make repeated calls with the same flag no-ops. tService must be set whenever the
	 * state changes.
	 */
	public void setWakeLock(boolean lock) {
		if ( lock ) {
			if ( this.pushWakeLock == null ) {
				PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
				this.pushWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Taxi-eng");
				this.pushWakeLock.acquire();

				this.tService.registerReceiver();
				Log.d(TAG, "!!!!!!!!!!!!!!pushWakeLock active!");
			}
		}
		else if ( !lock ) {
			if ( this.pushWakeLock != null ) {
				this.pushWakeLock.release();
				this.pushWakeLock = null;

				this.tService.unregisterReceiver();
			}
		}
	}

	/**
	 * Returns the stored list itself, which may be null before the first favourite is added.
	 */
	public List<Store.FavouriteLocation> getFavouriteLocations() {
		Store myStore = getStore();
		return myStore.favorits;
	}

	/**
	 * Sorts the stored list in place, so the store's own order changes too; every taxi needs a
	 * non-null lastTour. Tours dated 1, 3 and 2 sort to 1, 2, 3 and are then reversed to 3, 2, 1.
	 */
	public List<Store.Taxi> getTaxiHistory() {
		Store myStore = getStore();
		if ( myStore.taxis != null ) {
			// newest tour first
			Collections.sort(myStore.taxis, new Comparator<Store.Taxi>() {
				@Override
				public int compare(Store.Taxi t1, Store.Taxi t2) {
					return t1.lastTour.compareTo(t2.lastTour);
				}  
			});
			Collections.reverse(myStore.taxis);
		}
		return myStore.taxis;
	}



	/**
	 * Builds the registration request from the user's form data and the DataManager values. update
	 * is "1" when an existing profile is re-registered and "0" otherwise. The caller's UserData
	 * rides along as originalRequestData so the response handler can fill in the credentials.
	 */
	public void startRegistration(Activity activity, Store.UserData userData, boolean updateFlag) {

		ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_Register;
		newServerCall.pendingActivity = activity;
		newServerCall.requesttype = ERequestTypeRegistration;
		newServerCall.responseHandler = new ServerResponseHandler() {
			public void handleServerResponse(ServerCall serverCall) {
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

		if(updateFlag){
			r.update = new String("1");
		}else{
			r.update = new String("0");
		}

		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.requestData = r;
		doRequestServerCall(newServerCall);
	}

	/**
	 * On success it copies the server-issued username, password and push connection data into the
	 * submitted UserData, stores and saves it, restarts the service and opens the overview on a
	 * cleared stack. A response without a registration element is treated as a parse error; push
	 * registration data must be present for the logging below.
	 */
	private void doHandleResponse_Registration(ServerCall serverCall) {

		Store.UserData newUserData = (Store.UserData)serverCall.originalRequestData;

		if (    doTestTransportErrorAndShowErrorDialog(serverCall)
				|| doTestResponseErrorAndShowErrorDialog(serverCall, false) ) {
		} else {
			TaxiButtonResponse response = serverCall.responseData;
			if ( response.registration == null ) {
				serverCall.transportError=ServerCall.TransportError.ERROR_PARSE_RESPONSE;
				doTestTransportErrorAndShowErrorDialog(serverCall);
				return;
			} else {

				newUserData.userId = response.registration.username;
				newUserData.password = response.registration.password;
				newUserData.androidPushRegistrationData = response.registration.androidPushRegistrationData;

				Log.d(TAG, "PushregistrationData");
				Log.d(TAG, "deviceid: " + newUserData.androidPushRegistrationData.deviceid);
				Log.d(TAG, "xmppid: " + newUserData.androidPushRegistrationData.xmppid);
				Log.d(TAG, "xmpport: " + newUserData.androidPushRegistrationData.xmpport);
				Log.d(TAG, "xmppserver: " + newUserData.androidPushRegistrationData.xmppserver);
				Log.d(TAG, "xmppservice: " + newUserData.androidPushRegistrationData.xmppservice);

				Store myStore = getStore();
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
	 * Returns null when the key is missing or not convertible; attachOptionsToRoot treats null as
	 * no answer.
	 */
	public String getJSONString(JSONObject job, String key)
	{
		String result = null;

		try {	


			result = job.getString(key);


		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		return result;
	}

	/**
	 * Appends an options element to the request document, built from DataManager.jarrMoreOptions,
	 * where each entry is a [type, widget] pair. Single-value types become name→answer elements,
	 * and "multiple" becomes name with one value child per comma-separated answer. Entries of
	 * other types, or without an answer, add nothing. A JSONException skips only its own entry
	 * because the try sits inside the loop.
	 */
	public void attachOptionsToRoot(Document doc)
	{
		Element root = doc.getRootElement();	

		Element options = new Element("options");
		root.addContent(options);


		JSONArray formdata = DataManager.jarrMoreOptions;

		for(int i = 0 ; i < formdata.length() ; i++){

			try {

				JSONArray header = formdata.getJSONArray(i);		
				String typname = (String) header.get(0);


				if(typname.equals("text") || typname.equals("select") || typname.equals("checkbox") || typname.equals("date")){			

					JSONObject widget = (JSONObject) header.get(1);


					String xmlname = getJSONString(widget, "name");

					String answer = getJSONString(widget, "answer");

					if(answer != null){						

						Log.d(TAG, "Answer ungleich null");
						options.addContent(new Element(xmlname).setText(answer));
					}

					else
					{		
						Log.d(TAG, "Answer ist null");
					}
				}

				else if(typname.equals("multiple")){	  

					JSONObject widget = (JSONObject) header.get(1);								

					String xmlname = getJSONString(widget, "name");

					String answer = getJSONString(widget, "answer");

					if(answer != null){					

						// split drops trailing empty parts but keeps inner ones: "a,,b" gives
						// three values including an empty one, and "" gives one empty value.
						String[] separated = answer.split(",");

						if(separated.length > 0){
							Element subnode = new Element(xmlname);
							options.addContent(subnode);

							for(int k = 0 ; k < separated.length ; k++){									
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
	 * Sends the taxi request as a blocking call. The caller's object is cloned so that credentials
	 * and app data go into a copy, while the original stays as originalRequestData. The request
	 * XML is parsed back, extended with the extra options and pretty-printed into xmlstring. If
	 * that round trip fails, xmlstring stays unset and the call is still sent. A registered user
	 * is required.
	 */
	public void startTaxiEvaluate(Activity activity, TaxiButtonRequest.TaxiEvaluate data) {

		ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_TaxiEvaluate;
		newServerCall.pendingActivity = activity;
		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.requesttype = ERequestTypeTaxiCall;
		newServerCall.responseHandler = new ServerResponseHandler() {
			public void handleServerResponse(ServerCall serverCall) {
				doHandleResponse_TaxiEvaluate(serverCall);
			}
		};
		newServerCall.originalRequestData = data;

		TaxiButtonRequest.TaxiEvaluate r = (TaxiButtonRequest.TaxiEvaluate)data.clone();
		r.username = store.userData.userId;
		r.password = store.userData.password;
		r.version = DataManager.bundleVersion;
		r.pushtoken = DataManager.pushToken;
		r.bundleid = DataManager.bundleid;
		newServerCall.requestData = r;


		String xmldata = r.toXML();
		Log.d(TAG, "Anfang XML Daten");
		Log.d(TAG, "Ende XML Daten");

		SAXBuilder builder = new SAXBuilder();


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
			Log.d(TAG, "IOException");
		} catch (JDOMException jdomex) {
			System.out.println(jdomex.getMessage());
			Log.d(TAG, "JDOMException");
		}

		doRequestServerCall(newServerCall);
	}

	/**
	 * Resumes the taxi list for the saved request. savedTime must hold decimal epoch milliseconds,
	 * as written by doHandleResponse_TaxiEvaluate, or parseLong throws.
	 */
	public void startPollingActivity(Activity pendingActivity){		

		Intent i = new Intent(pendingActivity, TaxiWaehlenActivity.class);
		String city = DataManager.savedCity;
		String time = DataManager.savedTime;
		long parsedTime = Long.parseLong(time);

		i.putExtra("city", city);
		i.putExtra("time", parsedTime);

		pendingActivity.startActivity(i);
	}	

	/**
	 * The pending date and time fields are cleared whatever the outcome. Any error drops the
	 * stored request token. On success it saves the new token when one came back and opens the
	 * taxi list. It also persists the pickup time, or the current time if none was sent or it
	 * fails to parse, as millisecond text along with the city for later resumption.
	 */
	void doHandleResponse_TaxiEvaluate(ServerCall serverCall) {
		Log.d(TAG, "doHandleResponse_TaxiEvaluate");
		DataManager.dateTime = null;
		DataManager.strTime = null;

		if(doTestTransportErrorAndShowErrorDialog(serverCall))
		{
			DataManager.deleteRequestToken(serverCall.pendingActivity);
		}
		else if(doTestResponseErrorAndShowErrorDialog(serverCall, false)){
			DataManager.deleteRequestToken(serverCall.pendingActivity);
		}
		else {

			Intent i = new Intent(serverCall.pendingActivity, TaxiWaehlenActivity.class);

			if(serverCall.responseData.taxicall != null){
				Log.d(TAG,"Requesttoken is: " + serverCall.responseData.taxicall.requesttoken);
				DataManager.saveRequestToken(this, serverCall.responseData.taxicall.requesttoken);
			} else {
				Log.d(TAG,"Taxicall is nil");
			}



			TaxiButtonRequest.TaxiEvaluate request = (TaxiButtonRequest.TaxiEvaluate)serverCall.requestData;

			long time = System.currentTimeMillis();

			if(request.pickuptime != null){

				try {
					time = DateConversion.convertFromIsoTimeString(request.pickuptime).getTime();

				} catch (ParseException e) {
				}
			}

			i.putExtra("city", request.city);
			i.putExtra("time", time);

			DataManager.saveRequestTimeAndCity(serverCall.pendingActivity, (new String("" + time)), request.city);

			serverCall.pendingActivity.startActivity(i);
		}

	}

	/**
	 * Sends only the credentials as a hidden call without a response handler, so any answer passes
	 * solely through the yellow-card check.
	 */
	public void abbortGetTaxis() {

		TaxiButtonRequest.GetTaxis r = new TaxiButtonRequest.GetTaxis();
		ServerCall newServerCall = new ServerCall();

		r.username = store.userData.userId;
		r.password = store.userData.password;

		newServerCall.requestData = r;
		doRequestHiddenServerCall(newServerCall);
	}


	/**
	 * Fire-and-forget: the toast confirms right away, without waiting for the server, and the user
	 * is returned to the splash screen.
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
	 * Same flow as startSetFavorite; the report is cloned so the credentials do not end up in the
	 * caller's object.
	 */
	public void startReportMisuse(TaxiButtonRequest.Misuse missuse, Store.Taxi taxi) {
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
	 * Polling request for the taxi list, sent hidden so that it never blocks the screen with a
	 * dialog.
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
	 * Drops the result while another visible call is pending or once the requesting screen is no
	 * longer in front; for example, a poll answered after the user left the list is discarded.
	 */
	private void doHandleResponse_GetTaxis(ServerCall serverCall) {
		if ( (this.pendingServerCall != null) && (this.pendingServerCall != serverCall)) {
			Log.v(TAG,"Ignore doHandleResponse_GetTaxis other event pending");
		} else if (myTopActivity != serverCall.pendingActivity) {
			Log.v(TAG,"Ignore doHandleResponse_GetTaxis screen not active");
		} else {
			TaxiWaehlenActivity twa = (TaxiWaehlenActivity)serverCall.pendingActivity; 
			twa.handleGetTaxis(serverCall.responseData);
		}
	}







	/**
	 * Records the taxi in the local history, updating it if already present, and confirms the
	 * choice; OK returns to the splash screen.
	 */
	public void startCallTaxi(Activity pendingActivity, Store.Taxi taxi) {

		doAddTaxi(taxi);		

		String message = String.format("" + getText(R.string.Alert_SelectTaxiConfirmation_Message), taxi.nickName);
		new AlertDialog.Builder(pendingActivity)
		.setTitle(R.string.Alert_SelectTaxiConfirmation_Title)
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				doStartSplashActivity();
			}
		})
		.show();		
	}


	private void doHandleResponse_CallTaxi(ServerCall serverCall) {

	}





	/**
	 * Sends the edited profile (names, phone, device id) as a blocking call;
	 * doHandleResponse_UserData applies it once the server accepts.
	 */
	public void startSetUserData(Activity activity, Store.UserData userData) {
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
		r.deviceid = getDeviceID();
		r.firstname = userData.foreName;
		r.lastname = userData.lastName;
		r.phone = userData.phone;
		newServerCall.requestData = r;

		doRequestServerCall(newServerCall);
	}

	/**
	 * Keeps the stored credentials and push data and replaces only the profile fields by swapping
	 * in the submitted object, then saves. A stored UserData must already exist.
	 */
	void doHandleResponse_UserData(ServerCall serverCall) {
		Store.UserData newUserData = (Store.UserData)serverCall.originalRequestData;

		if (    doTestTransportErrorAndShowErrorDialog(serverCall)
				|| doTestResponseErrorAndShowErrorDialog(serverCall, false) ) {
		} else {

			Store myStore = getStore();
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
	 * Orders favourites by use count, highest first. It only runs when both lists exist and have
	 * equal length, because index i of one list pairs with index i of the other, and both are
	 * swapped together to keep the pairs aligned. Counters 1, 3, 2 end as 3, 2, 1, and equal
	 * counts keep their order. The result is saved.
	 */
	public void sortFavorites(){
		Store myStore = getStore();

		if(myStore.favorits != null){
			if(myStore.favcounters != null){


				List<Store.FavouriteLocation> favs = myStore.favorits;				
				List<Store.Haeufigkeit> fcts = myStore.favcounters;

				int anzahlfavorits = favs.size();
				int anzahlcounter = fcts.size();

				if(anzahlfavorits == anzahlcounter){

					Log.d(TAG, "Unsortierte Liste");
					for(int a = 0 ; a < anzahlfavorits ; a++){

						Store.FavouriteLocation loc = favs.get(a);
						Store.Haeufigkeit ha = fcts.get(a);


						if(loc != null && ha != null){

							Log.d(TAG, "" + loc.city + " " + loc.street + " " +loc.streetNumber+ " " +ha.counter);
						}
					}

					// bubble sort both lists in parallel by descending use counter
					boolean unsortiert = true;

					while(unsortiert){

						unsortiert = false;

						for(int i = 0 ; i < fcts.size() - 1; i++){

							Store.Haeufigkeit fct = fcts.get(i);
							Store.Haeufigkeit next_fct = fcts.get(i+1);

							int counter1 = fct.counter;
							int counter2 = next_fct.counter;

							if(counter1 < counter2){								

								Collections.swap(favs, i, i+1);
								Collections.swap(fcts, i, i+1);

								unsortiert = true;

							}
						}
					}

					doStoreAppData();


					for(int a = 0 ; a < anzahlfavorits ; a++){

						Store.FavouriteLocation loc = favs.get(a);
						Store.Haeufigkeit ha = fcts.get(a);


						if(loc != null && ha != null){

							Log.d(TAG, "" + loc.city + " " + loc.street + " " +loc.streetNumber+ " " +ha.counter);
						}
					}
				}
			}
		}
	}

	/**
	 * Counts a use of an address keyed by street, number and city concatenated, for example "A
	 * Str"+"5"+"Town" gives "A Str5Town". A known key only gets its counter raised; a new one is
	 * appended to both lists with count 1, saved and confirmed by a toast. Addresses with a
	 * missing or empty part are not recorded, and every call ends with a re-sort.
	 */
	public void addFavoriteLocation(Store.FavouriteLocation newLocation) {

		Log.d(TAG, "addFavoriteLocation");



		Store.FavouriteLocation add = newLocation.clone();

		Store myStore = getStore();

		if(myStore.favorits == null){
			myStore.favorits = new ArrayList<Store.FavouriteLocation>(10);		
		}

		if(myStore.favcounters == null){
			myStore.favcounters = new ArrayList<Store.Haeufigkeit>(10);	
		}

		List<Store.Haeufigkeit> fcts = myStore.favcounters;		
		int anzahlcounter = fcts.size();

		if(newLocation != null){
			if(newLocation.street != null && newLocation.streetNumber != null && newLocation.city != null){
				if( !newLocation.street.equals("") && !newLocation.streetNumber.equals("") && !newLocation.city.equals("")){
					String identifier = newLocation.street + newLocation.streetNumber + newLocation.city;

					boolean gefunden = false;
					for(int j = 0 ; j < anzahlcounter ; j++){
						Store.Haeufigkeit fct = fcts.get(j);
						if(fct != null){
							if(fct.identifier.equals(identifier)){
								gefunden = true;
								fct.counter++;
								Log.d(TAG, "Erhoeht: " +fct.identifier + " auf " + fct.counter);
							}
						}
					}
					if(gefunden == false){	
						Store.Haeufigkeit newfavcounter = new Store.Haeufigkeit();
						newfavcounter.identifier = identifier;
						newfavcounter.counter = 1;
						myStore.favorits.add(add);				
						myStore.favcounters.add(newfavcounter);	
						Log.d(TAG, "Neu: " +newfavcounter.identifier + " auf " + newfavcounter.counter);
						doStoreAppData();

						String fmt = getText(R.string.TOAST_Location_StoredAsFavourite).toString();
						String txt = String.format(fmt,add.street + " " + add.streetNumber);
						Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();	
					}					
				}
			}
		}		

		sortFavorites();
	}

	/**
	 * Gives every complete favourite without a matching counter a new counter of 1, so that stores
	 * holding favourites but no counters get paired lists. Favourites missing a field get no
	 * counter, and sortFavorites then skips the lists while their lengths differ.
	 */
	public void checkFavListCompatibility(){

		Log.d(TAG, "Compatibility-Check");
		Store myStore = getStore();

		if(myStore.favorits == null){
			myStore.favorits = new ArrayList<Store.FavouriteLocation>(10);		
		}

		if(myStore.favcounters == null){
			myStore.favcounters = new ArrayList<Store.Haeufigkeit>(10);		
		}

		List<Store.FavouriteLocation> favs = myStore.favorits;		
		List<Store.Haeufigkeit> fcts = myStore.favcounters;
		int anzahlfavorits = favs.size();
		int anzahlcounter = fcts.size();



		for(int i = 0 ; i < anzahlfavorits ; i++){
			Store.FavouriteLocation loc = favs.get(i);

			if(loc != null && loc.street != null && loc.streetNumber != null && loc.city != null){

				String identifier = loc.street + loc.streetNumber + loc.city;

				boolean gefunden = false;
				for(int j = 0 ; j < anzahlcounter ; j++){
					Store.Haeufigkeit fct = fcts.get(j);
					if(fct != null){
						if(fct.identifier.equals(identifier)){
							gefunden = true;							
						}
					}
				}
				if(gefunden == false){	
					Store.Haeufigkeit newfavcounter = new Store.Haeufigkeit();
					newfavcounter.identifier = identifier;
					newfavcounter.counter = 1;
					myStore.favcounters.add(newfavcounter);	
					Log.d(TAG, "Neu: " +newfavcounter.identifier + " auf " + newfavcounter.counter);
				}
			}
		}

		doStoreAppData();
		sortFavorites();
	}

	/**
	 * Keeps one history entry per nickId. A repeat updates phone and nickname and moves lastTour
	 * only forward, so an older tour never overwrites a newer one. A new taxi is stored as a
	 * clone, and the history is saved either way.
	 */
	public void doAddTaxi(Store.Taxi newTaxi) {

		Store.Taxi add = newTaxi.clone();
		boolean inList = false;
		Store myStore = getStore();
		if ( myStore.taxis != null ) {
			int count = myStore.taxis.size(); 
			for (int i = 0; i<count; i++) {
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
		if (!inList) {
			myStore.taxis.add(add);
		}
		doStoreAppData();
	}

	/**
	 * Public entry for screens that changed store contents directly.
	 */
	public void storeAppData() {
		doStoreAppData();
	}

	/**
	 * Rewrites the whole file from the in-memory store; I/O errors are only printed, and nothing
	 * is written if the store was never loaded.
	 */
	private void doStoreAppData() {
		if ( this.store != null ) {
			try {

				FileOutputStream fos = openFileOutput(STORE_FILE_NAME,  Context.MODE_PRIVATE);
				store.toXML(fos);
				fos.close();
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads the store once per process. Any failure, including the missing file on first start,
	 * yields an empty Store, which the next save then writes over the old file.
	 */
	public Store getStore() {
		if ( this.store == null ) {
			Store newStore = null;
			try {
				FileInputStream fis = openFileInput(STORE_FILE_NAME);

				newStore = Store.parseXML(fis);

				fis.close();
			}
			catch ( Exception e ) {
				e.printStackTrace();
			}

			if ( newStore == null ) {
				newStore = new Store();
			}

			this.store = newStore;
		}

		return this.store;
	}

	/**
	 * Caches the telephony device id, or else a generated "Emulator" plus current-milliseconds id
	 * kept in this class's preferences so it stays the same across restarts.
	 */
	public String getDeviceID() {

		if ( this.deviceID == null ) {

			TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
			deviceID = tm.getDeviceId();

			Log.i(TAG, "deviceID=" + deviceID);

			// emulators report an all-zero id and devices without telephony none, so a generated one is kept in the preferences
			if (deviceID == null || deviceID.equals("000000000000000")) {
				SharedPreferences pref = this.getSharedPreferences(
						this.getClass().getSimpleName(), MODE_PRIVATE);
				deviceID = pref.getString("deviceID", null);

				Log.i(TAG, "pref.deviceID=" + deviceID);
				if (deviceID==null) {
					SharedPreferences.Editor ed = pref.edit();
					deviceID = "Emulator" + System.currentTimeMillis();
					ed.putString("deviceID", deviceID);
					ed.commit();
				}
			}

			Log.i(TAG, "deviceID=" + deviceID);
		}

		return this.deviceID;
	}

	/**
	 * May be called from the service's thread, so all handling is posted to the main thread. The
	 * visible call's busy dialog closes and pendingServerCall is cleared before the handler runs,
	 * so a handler can start the next blocking call without hitting the Error in
	 * doRequestServerCall. Every response, hidden ones included, is then checked for yellow cards.
	 */
	public void processServerResponse(final ServerCall serverCall) {
		this.handler.post( new Runnable() {
			@Override
			public void run() {

				if (serverCall == TaxiApplication.this.pendingServerCall) {
					serverCall.busyDialog.dismiss();
					TaxiApplication.this.pendingServerCall = null;
				}
				if (serverCall.responseHandler != null) {
					serverCall.responseHandler.handleServerResponse(serverCall);
				}

				doCheckYellowCard(serverCall.responseData);

			}
		});
	}

	/**
	 * Compares the server's yellow card count with the last one stored (default 0) and saves any
	 * change. Only a rise raises a notification that opens MessageActivity with the long text: 1
	 * to 2 notifies, while 2 to 0 is just stored.
	 */
	private void doCheckYellowCard(TaxiButtonResponse response) {
		if ( (response != null) && (response.yellowCardCount != null) ) {
			int newYellowCardCount = response.yellowCardCount.intValue();
			SharedPreferences pref = this.getSharedPreferences(this.getClass().getSimpleName(), MODE_PRIVATE);
			int oldYellowCardCount = pref.getInt("yellowCardCount", 0);
			if (newYellowCardCount != oldYellowCardCount) {
				SharedPreferences.Editor ed = pref.edit();
				ed.putInt("yellowCardCount", newYellowCardCount);
				ed.commit();

				if ( newYellowCardCount > oldYellowCardCount ) {
					CharSequence statusTitle = this.getText(R.string.Notifification_YellowCardReceived_StatusTitle);
					CharSequence notificationTitle = this.getText(R.string.Notifification_YellowCardReceived_Title);
					CharSequence notificationMessage = this.getText(R.string.Notifification_YellowCardReceived_Message);
					CharSequence longTitle = this.getText(R.string.Alert_YellowCardReceived_Title);
					CharSequence longMessage =this.getText(R.string.Alert_YellowCardReceived_Message);
					CharSequence longButton = this.getText(R.string.Button_OK);
					NotificationManager notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
					Notification notification = new Notification(R.drawable.icon_push_notification, statusTitle, System.currentTimeMillis());
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.defaults = Notification.DEFAULT_ALL;

					Intent notificationIntent = new Intent(this, MessageActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("titel", longTitle)
					.putExtra("message",longMessage)
					.putExtra("button",longButton);
					PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					notification.setLatestEventInfo(this, notificationTitle, notificationMessage, contentIntent);
					notificationManager.notify(NOTIFICATION_ID_YELLOW_CARD, notification);
				}
			}
		}
	}

	/**
	 * Shows the message as a dialog when an activity is in front, otherwise as a notification
	 * opening MessageActivity; the fixed id means a newer message replaces an older unread one.
	 */
	private void doHandlePushMessage(TaxiButtonResponse.PushMessage pushMsg) {

		Log.d(TAG, "doHandlePushMessage");

		if (this.myTopActivity != null) {
			new AlertDialog.Builder(this.myTopActivity)
			.setMessage(pushMsg.message)
			.setPositiveButton(R.string.Button_OK, null) 
			.show();

		} else {
			NotificationManager notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
			Notification notification = new Notification(R.drawable.icon_push_notification, this.getText(R.string.Notification_StatusTitle_TAXI_PUSH), System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_ALL;


			Intent notificationIntent = new Intent(this, MessageActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			.putExtra("titel", this.getText(R.string.Notification_AlertTitle_TAXI_PUSH))
			.putExtra("message", pushMsg.message)
			.putExtra("button", this.getText(R.string.Button_OK));
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(this, this.getText(R.string.Notification_StatusTitle_TAXI_PUSH), pushMsg.message, contentIntent);
			notificationManager.notify(NOTIFICATION_ID_TAXI_PUSH, notification);
		}
	}

	/**
	 * Service-side entry; the message is handled on the main thread.
	 */
	public void processPushMessage(final TaxiButtonResponse.PushMessage pushMsg) {
		this.handler.post( new Runnable() {
			@Override
			public void run() {
				doHandlePushMessage(pushMsg);
			}
		});
	}

	/**
	 * On connect it clears the error notification, resets the back-off and starts the keep-alive
	 * timer, which needs tService to be set. On disconnect, and only when push is configured, it
	 * raises the delay: 60 s after the first failure, 300 s after the fifth, and 1800 s from the
	 * thirtieth on. It then schedules the retry if a service exists and swaps the "push available"
	 * notification for an error one whose tap restarts TaxiService.
	 */
	private void doHandlePushConnectionEvent(boolean isConnected) {
		Log.d(TAG, "doHandlePushConnectionEvent isConnected=" + isConnected);
		NotificationManager notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
		if ( isConnected ) {
			notificationManager.cancel(NOTIFICATION_ID_PUSH_ERROR);
			this.retryPushConnectionDelay = 0;

			this.tService.startKeepAliveTimer(TaxiService.PUSH_KEEP_ALIVE_INTERVALL);
		} else {
			if ( getPushRegistrationData() != null) {
				// back off the reconnect delay by one minute per failure, capped at 30 minutes
				this.retryPushConnectionDelay += 60 * 1000;
				if (this.retryPushConnectionDelay > 30 * 60 * 1000) {
					this.retryPushConnectionDelay = 30 * 60 * 1000;
				}
				
				
				Log.d(TAG, "try reconnect in after=" + this.retryPushConnectionDelay);
				if (this.tService != null) {
					this.tService.startKeepAliveTimer(this.retryPushConnectionDelay);
				}
				
				
				notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);

				CharSequence statusTitle = this.getText(R.string.Notification_StatusTitle_PUSH_ERROR);
				CharSequence notificationTitle = this.getText(R.string.Notification_Title_PUSH_ERROR);
				CharSequence notificationMessage = this.getText(R.string.Notification_Message_PUSH_ERROR);
				Notification notification = new Notification(R.drawable.ic_push_error, statusTitle, System.currentTimeMillis());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				
				Intent notificationIntent = new Intent(this, TaxiService.class);
				PendingIntent contentIntent = PendingIntent.getService(this, 0, notificationIntent, 0);
				
				notification.setLatestEventInfo(this, notificationTitle, notificationMessage, contentIntent);
				notificationManager.notify(NOTIFICATION_ID_PUSH_ERROR, notification);
				
			}
		}
	}
	
	/**
	 * Ongoing notification that cannot be swiped away and opens MainActivity; passing false
	 * removes it.
	 */
	public void showPermanentPushNotification( boolean show ) {
		NotificationManager notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
		if ( show ) {
			
			Notification notification = new Notification(R.drawable.icon_push_notification, this.getText(R.string.Notification_StatusTitle_PUSH_AVAILABLE), 0);
			notification.flags |= Notification.FLAG_ONGOING_EVENT;

			Intent notificationIntent = new Intent(this, MainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);
			notification.setLatestEventInfo(this,
					this.getText(R.string.Notification_Title_PUSH_AVAILABLE), 
					this.getText(R.string.Notification_Message_PUSH_AVAILABLE),
					contentIntent);
			notificationManager.notify(NOTIFICATION_ID_PUSH_AVAILABLE, notification);
		}
		else {
			notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
		}
	}
	/**
	 * Service-side entry; the event is handled on the main thread.
	 */
	public void processPushConnectionEvent(final boolean isConnected) {
		this.handler.post( new Runnable() {
			@Override
			public void run() {
				doHandlePushConnectionEvent(isConnected);
			}
		});
	}

	/**
	 * Called by the service once it exists; it stores the reference and sends any visible call
	 * that was queued while no service was available.
	 */
	public void processServiceCreated(TaxiService service) {
		Log.i(TAG, "onServiceConnected");
		this.tService = service;

		if (pendingServerCall != null) {
			this.tService.sendRequest(this.pendingServerCall);
		}
	}

	/**
	 * Returns null when no push configuration is stored; that null suppresses reconnect attempts
	 * and error notifications.
	 */
	public TaxiButtonResponse.AndroidPushRegistrationData getPushRegistrationData() {
		TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData = null;
		Store myStore = getStore();
		if ( (myStore.userData != null)
				&& (myStore.userData.androidPushRegistrationData != null) ) {
			Log.d(TAG, "deviceid:"+myStore.userData.androidPushRegistrationData.deviceid);
			Log.d(TAG, "server:"+myStore.userData.androidPushRegistrationData.xmppserver);
			Log.d(TAG, "service:"+myStore.userData.androidPushRegistrationData.xmppservice);
			Log.d(TAG, "id:"+myStore.userData.androidPushRegistrationData.xmppid);
			Log.d(TAG, "port:"+myStore.userData.androidPushRegistrationData.xmpport);
			androidPushRegistrationData = myStore.userData.androidPushRegistrationData;
		}
		return androidPushRegistrationData;
	}

	/**
	 * Clears the reference before reporting a disconnect, so the reconnect timer is skipped and
	 * only the error notification appears.
	 */
	public void processServiceDestroyed() {
		this.tService = null;
		if (getPushRegistrationData() != null) {
			doHandlePushConnectionEvent(false);
		}
	}

	/**
	 * Takes the first provider, enabled or not, whose last known fix is not exactly (0,0) and
	 * reverse-geocodes it synchronously on the calling thread. If no address comes back, it
	 * returns just the coordinates and accuracy. It returns null when no provider has such a fix.
	 */
	public Store.FavouriteLocation getCurrentLocation(){
		Store.FavouriteLocation currentLoc = null;



		LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		List<String> providers = lman.getAllProviders();

		// use the first provider with a usable last known position
		for(String provider : providers) {			  
			Location loc = lman.getLastKnownLocation(provider);
			if(loc != null){
				if(loc.getLongitude() != 0.0 || loc.getLatitude() != 0.0){

					Geocoder coder = new Geocoder(getApplicationContext());
					try {
						List<Address> results = coder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);

						if(results != null){
							if(results.size()>0){						
								Address a = results.get(0);									
								currentLoc = Store.makeFavouriteLocation(a);		
							}		
						}							
					} catch (IOException e) {
						e.printStackTrace();
					}	

					if(currentLoc == null){
						currentLoc = new Store.FavouriteLocation();
						currentLoc.accuracy = (int) loc.getAccuracy();
						currentLoc.latitude = loc.getLatitude();
						currentLoc.longitude = loc.getLongitude();
					}

					break;
				}
			}
		}		
		return currentLoc;
	}

	/**
	 * State of one request as it travels from a start… method through the service and back into
	 * processServerResponse.
	 */
	public static class ServerCall {
		/**
		 * Set only for visible calls; processServerResponse dismisses it.
		 */
		AlertDialog busyDialog;
		String busyDialogMessage;
		int busyDialogMessageResId;
		/**
		 * The caller's own object, handed back untouched so the response handler can complete it.
		 */
		Object originalRequestData;
		/**
		 * Hosts the busy and error dialogs and is the screen compared with myTopActivity for
		 * polling results.
		 */
		Activity pendingActivity;
		public TaxiButtonRequest.RequestBase requestData;
		public TaxiButtonResponse responseData;
		ServerResponseHandler responseHandler;
		/**
		 * Anything other than NO_ERROR, null included, counts as a failure in
		 * doTestTransportErrorAndShowErrorDialog.
		 */
		public TransportError transportError;
		/**
		 * Pretty-printed request XML including the extra options; only startTaxiEvaluate sets it.
		 */
		public String xmlstring;
		/**
		 * One of the ERequestType values.
		 */
		public int requesttype = ERequestTypeOther;

		/**
		 * NO_ERROR is the only value treated as success; the others are shown by name in the
		 * internal-error dialog.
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

	/**
	 * Callback run on the main thread by processServerResponse after the busy dialog of a visible
	 * call is gone.
	 */
	interface ServerResponseHandler {
		void handleServerResponse(ServerCall serverCall);
	}

}
