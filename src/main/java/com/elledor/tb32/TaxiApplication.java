/*
 * Acts as the app-wide hub of a taxi-calling client. It keeps the persisted Store, which is loaded
 * lazily from an XML file and written back after each change. It builds ServerCall objects for
 * registration, taxi requests, polling, favourites and misuse reports and hands them to the
 * background TaxiService. Calls that show a busy dialog go through doRequestServerCall, which
 * allows only one pending call. processServerResponse later runs each result on the main thread
 * through the shared Handler, dismisses that dialog, runs the call's handler and checks for yellow
 * cards. Activities report resume and pause so dialogs can target the top activity, and the
 * service reports its lifecycle, push messages and connection changes through the process*
 * methods.
 */
package com.elledor.tb32;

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

import com.elledor.tb32.activities.MainActivity;
import com.elledor.tb32.activities.MessageActivity;
import com.elledor.tb32.activities.OverviewActivity;
import com.elledor.tb32.activities.RegistrationActivity;
import com.elledor.tb32.activities.SplashActivity;
import com.elledor.tb32.activities.TaxiWaehlenActivity;
import com.elledor.tb32.service.TaxiButtonRequest;
import com.elledor.tb32.service.TaxiButtonResponse;
import com.elledor.tb32.service.TaxiService;
import com.elledor.tb32.utils.DateConversion;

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
 * getInstance casts getApplicationContext() to this type, so that cast throws ClassCastException
 * unless this class is the Application that Android creates for the process.
 */
public final class TaxiApplication extends Application {
	private static final String TAG = "Taxi-eng"; // Logcat Tag

	/**
	 * Each kind of notification has its own id, so posting one replaces only the earlier
	 * notification of the same kind; id 10 is posted and cancelled by
	 * showPermanentPushNotification and cancelled again when the push connection drops.
	 */
	static final int NOTIFICATION_ID_PUSH_AVAILABLE = 10; // Ongoing Notification, that PushMessages can be received

	static final int NOTIFICATION_ID_TAXI_PUSH = 1; // Notification ID, when TAXI push-notification was received
	static final int NOTIFICATION_ID_YELLOW_CARD = 2; // Notification ID, when YellowCard was received
	static final int NOTIFICATION_ID_PUSH_ERROR = 3; // Notification ID, when Error with Background Service

	/**
	 * parseHTTPResponse sends these two actions with the raw JSON reply in the extra "jsonstring":
	 * GEO after forward geocoding, REVGEO after reverse geocoding.
	 */
	public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO"; // broadcast action
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO"; // broadcast action

	/**
	 * getStore reads this file and doStoreAppData overwrites it; both go through the app's private
	 * file storage (openFileOutput with mode 0, which is MODE_PRIVATE).
	 */
	private static final String STORE_FILE_NAME = "TaxiButtonData.xml"; // XML file
	/**
	 * Only the no-argument getSharedPreferences() uses this file; the device id fallback and the
	 * yellow card counter live in a separate preferences file named after this class's simple
	 * name.
	 */
	public static final String PREFS_NAME = "MyPrefsFile"; // Shared Preferences

	/**
	 * Interval_CheckContract, declared next, is passed to Handler.postDelayed in
	 * makeSplashInvisible, so it is in milliseconds: skipSplashActivity runs 4000 ms after that
	 * call.
	 */
	public static final int Interval_PositionRequest = 5000;
	// Interval for PositionRequest
	public static final int Interval_CheckContract = 4000;
	public static final int Interval_RadarRequest = 5000;
	// Interval for RadarRequest
	public static final int ResponseType_Radar = 1;
	/**
	 * The RequestType_* values below go with a request to TaxiService.sendHttpRequest and come
	 * back into parseHTTPResponse, which only separates reverse (0, 1) from forward (2, 3)
	 * geocoding; whether Yahoo or OSM answered does not change the broadcast.
	 */
	public static final int TimeoutInterval = 15000;
	// Interval for timeout of connection
	public static final int RequestType_YahooReverseGeocoding = 0;
	// Identifier for Yahoo ReverseGeocoding
	public static final int RequestType_OSMReverseGeocoding = 1;
	// Identifier for OSM ReverseGeocoding
	public static final int RequestType_YahooGeocoding = 2;
	// Identifier for Yahoo Geocoding
	public static final int RequestType_OSMGeocoding = 3;
	// Identifier for OSM Geocoding


	final String YAHOOAPPID = new String("YOUR_YAHOO_APP_ID"); // Yahoo-AppId


	/**
	 * These values go into ServerCall.requesttype, which starts at ERequestTypeOther (-1);
	 * startTaxiEvaluate sets 1, startGetTaxis 2 and startRegistration 3, while startSetUserData
	 * and the credential-only hidden calls leave -1.
	 */
	public static final int ERequestTypeOther = -1;
	public static final int ERequestTypeTaxiCall = 1;	// Identifier for Request of Taxi
	public static final int ERequestTypePollingTaxi = 2;
    public static final int ERequestTypeRegistration = 3;

	public static final String TREE_NAME = "dynoptions";
	public static final boolean DEBUG = true;


	/**
	 * Read by skipSplashActivity; when it is false the delayed check started by
	 * makeSplashInvisible opens nothing.
	 */
	public static boolean splashactive = false;
	/**
	 * resetRadarInfo sets this true and stopRadarInfo sets it false; getRadarInfo only reacts when
	 * it is false, by clearing m_RadarRunning.
	 */
	private boolean m_AllowRadar;
	private boolean m_RadarRunning;
	public DataManager datamanager = new DataManager();
	/**
	 * onCreate sets this to 7 each time the process starts.
	 */
	public static int radarreichweite;
	/**
	 * Static, so the value is shared by every activity and is lost when the process ends.
	 */
	public static int advanced_time = 7;
	public static int zipcode;
	/**
	 * In this class flagPolling is only written to the log when an activity resumes.
	 */
	public static int flagPolling = 0;
	/**
	 * A shared, mutable location: onCreate sets its default coordinates, and both geocoding
	 * builders read its street, streetNumber and city fields when they form their URLs.
	 */
	public static Store.FavouriteLocation currentLocation = new Store.FavouriteLocation(); // Store the current
	// Location

	Activity myTopActivity;
	/**
	 * Stays null until getStore first runs. onCreate calls getStore, so methods that read
	 * store.userData directly (startTaxiEvaluate, startGetTaxis, startSetFavorite, and others)
	 * depend on that early load and on userData being present.
	 */
	private Store store;
	/**
	 * Filled once by getDeviceID and reused afterwards.
	 */
	private String deviceID;
	/**
	 * Null until processServiceCreated stores the running service, and set back to null by
	 * processServiceDestroyed; each request method checks for null and starts the service instead
	 * of sending.
	 */
	private TaxiService tService;
	/**
	 * Created while the Application is constructed on the main thread, so every Runnable posted
	 * here runs on the main thread and can safely show dialogs and touch activities.
	 */
	public final Handler handler = new Handler();
	/**
	 * Non-null exactly while setWakeLock(true) holds a partial wake lock; setWakeLock(false)
	 * releases it and sets it back to null.
	 */
	private PowerManager.WakeLock pushWakeLock;
	/**
	 * The delay in milliseconds before the next push reconnect: each disconnect adds 60 000,
	 * capped at 1 800 000, and a successful connect resets it to 0.
	 */
	private int retryPushConnectionDelay;
	private long timeLastVersionCheck;
	ServerCall pendingServerCall;

	/**
	 * The activity recorded here is where red card dialogs and push message dialogs are shown, and
	 * it is compared with a ServerCall's activity to drop stale polling results.
	 */
	public static void handleTopActivityResumed(Activity topActivity) {
		TaxiApplication ta = TaxiApplication.getInstance(topActivity);
		ta.myTopActivity = topActivity;
		Log.d(TAG, "handleTopActivityResumed");
		Log.d(TAG, "FlagPolling: " + flagPolling);
	}

	/**
	 * Clears the top activity only when the paused activity is the recorded one, so a pause
	 * reported by some other activity cannot erase a newer top activity.
	 */
	public static void handleTopActivityPaused(Activity topActivity) {
		TaxiApplication ta = TaxiApplication.getInstance(topActivity);
		Log.d(TAG, "handleTopActivityPaused");
		if (ta.myTopActivity == topActivity) {
			ta.myTopActivity = null;
			Log.d(TAG, "myTopActivity = null");
		}
	}

	/**
	 * Runs Interval_CheckContract ms after makeSplashInvisible. While the splash is active, an
	 * activity must be on top. With a token the polling screen opens; without one the overview opens.
	 */
	public void skipSplashActivity()
	{
		Log.d(TAG,"skipSplashActivity - Timer fires");
	if (splashactive==true)
		{
		Log.d(TAG,"start Overview on top of SplashActivity");

		if (DataManager.token==null )
		{
			myTopActivity.startActivity(new Intent(myTopActivity, OverviewActivity.class));
		}
		else if (DataManager.token!=null)
		{
			startPollingActivity(myTopActivity);
		}
		}


	}

	/**
	 * Each call posts a new delayed Runnable and nothing cancels earlier ones, so calling this
	 * twice makes skipSplashActivity run twice.
	 */
	public void makeSplashInvisible()
	{
		Log.d(TAG,"makeSplashInvisible - StartTimer");
		handler.postDelayed(new Runnable() {
		 @Override
		 public void run() {
		 skipSplashActivity();
		 }
		 }, Interval_CheckContract);
	}

	/**
	 * Sets the default location and radar settings, then loads the Store before anything else, so
	 * later direct uses of the store field find it non-null; afterwards it starts TaxiService and
	 * caches the device id.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		Log.i(TAG, "onCreate()");

		currentLocation.latitude = 53;
		currentLocation.longitude = 10;

		radarreichweite = 7;
		zipcode = 22111;
		m_AllowRadar = true;
		m_RadarRunning = false;

		getStore();
		doStartService();

		String devid = getDeviceID();
		Log.d(TAG, "" + devid);
	}

	/**
	 * Overload without arguments that always opens the PREFS_NAME file in private mode.
	 */
	public SharedPreferences getSharedPreferences() {
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return settings;
	}

	/**
	 * Android calls onTerminate only in emulated processes, so on a device this radar stop does
	 * not run when the process is killed.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.d(TAG, "Terminating App");
		stopRadarInfo();

	}

	/**
	 * startService on a service that is already running does not create a second instance; the
	 * reference used for requests arrives separately through processServiceCreated.
	 */
	private void doStartService() {
		Log.i(TAG, "doStartService");
		Intent it = new Intent(this, TaxiService.class);
		startService(it);
	}

	/**
	 * Only acts when radar is blocked: it marks the radar as not running.
	 */
	public void getRadarInfo() {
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

	public static void startSplashActivity(Activity pendingActivity) {
		TaxiApplication ta = TaxiApplication.getInstance(pendingActivity);
		ta.doStartSplashActivity();
	}


	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context and
	 * not from an activity; CLEAR_TOP brings an existing splash screen forward and removes the
	 * activities above it.
	 */
	private void doStartSplashActivity() {
		startActivity(new Intent(this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * Only one busy call may be pending; a second call before processServerResponse has cleared
	 * the first throws an Error. The non-cancelable busy dialog uses busyDialogMessage if set,
	 * otherwise the resource id. If the service is not running, it is started and
	 * processServiceCreated later sends pendingServerCall. Setting pendingServerCall after
	 * sendRequest still works, because responses are handled through handler.post and so cannot be
	 * processed before this main-thread method returns.
	 */
	private void doRequestServerCall(final ServerCall newServerCall) {
		if (pendingServerCall != null)
			throw new Error("this.pendingServerCall!=null");

		if (newServerCall != null) {
			AlertDialog.Builder adb = new AlertDialog.Builder(newServerCall.pendingActivity);
			adb.setCancelable(false);
			if (newServerCall.busyDialogMessage != null)
				adb.setMessage(newServerCall.busyDialogMessage);
			else
				adb.setMessage(newServerCall.busyDialogMessageResId);
			newServerCall.busyDialog = adb.show();
		}

		if (tService == null) {
			Log.i(TAG, "doRequestServerCall this.tService==null");
			doStartService();
		}
		else
			tService.sendRequest(newServerCall);

		pendingServerCall = newServerCall;
	}



	/**
	 * The coordinates are joined with Double.toString, for example 53.5 and 10.0 give
	 * "location=53.5,10.0"; the reply reaches parseHTTPResponse later, not this method.
	 */
	public void doRequestYahooReverseGeocoding(double latitude, double longitude) {

		String request = new String("https://where.yahooapis.com/geocode?location=" + latitude + "," + longitude + "&flags=J"
				+ "&gflags=R" + "&appid=" + YAHOOAPPID);
		doHttpRequest(request, RequestType_YahooReverseGeocoding);
	}

	/**
	 * The reply to this Nominatim reverse lookup is also handled asynchronously and broadcast as
	 * ACTION_BROADCASTREVGEO.
	 */
	public void doRequestOSMReverseGeocoding(double latitude, double longitude) {
		String request = new String("https://nominatim.openstreetmap.org/reverse?format=json&lat=" + latitude + "&lon=" + longitude
				+ "&zoom=18&addressdetails=1");
		doHttpRequest(request, RequestType_OSMReverseGeocoding);
	}

	/**
	 * currentLocation.street must be non-null, because replaceAll is called on it. After the URL
	 * is assembled, every remaining space, including those in the city and house number, becomes
	 * '+'. The country parameter is always DE.
	 */
	public void doRequestYahooGeocoding() {
		Log.d(TAG, "doRequestYahooGeocoding");
		String street = currentLocation.street.replaceAll(" ", "+");
		Log.d(TAG, "Street: " + street);
		Log.d(TAG, "Streetnumber: " + currentLocation.streetNumber);
		Log.d(TAG, "City: " + currentLocation.city);
		String request = new String("https://where.yahooapis.com/geocode?" + "house=" + currentLocation.streetNumber + "&street=" + street
				+ "&city=" + currentLocation.city + "&country=DE" + "&flags=J" + "&appid=" + YAHOOAPPID).replaceAll(" ", "+");
		Log.d(TAG, "Request: " + request);
		doHttpRequest(request, RequestType_YahooGeocoding);

	}

	/**
	 * Joins street, number and city with '+' and then turns spaces into '+', so "Long Road", "5",
	 * "New Town" become "Long+Road+5+New+Town"; a null field turns into the text "null" through
	 * string concatenation.
	 */
	public void doRequestOSMGeocoding() {
		Log.d(TAG, "doRequestOSMGeocoding");
		Log.d(TAG, "Streetnumber" + currentLocation.streetNumber);
		String address_string = (currentLocation.street + "+" + currentLocation.streetNumber + "+" + currentLocation.city).replace(
				" ", "+");
		Log.d(TAG, "Adress: " + address_string);
		String request = new String("https://nominatim.openstreetmap.org/search?q=" + address_string + "&format=json");
		Log.d(TAG, "Request: " + request);
		doHttpRequest(request, RequestType_OSMGeocoding);
	}

	/**
	 * Hidden calls show no dialog and do not become pendingServerCall, so a call made while
	 * tService is null is not kept and is not resent when the service appears.
	 */
	private void doRequestHiddenServerCall(final ServerCall newServerCall) {
		if (tService == null) {
			Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
			doStartService();
		}
		else
			tService.sendRequest(newServerCall);

	}

	/**
	 * As with hidden calls, a request made while the service is missing only starts the service;
	 * the request itself is not queued.
	 */
	private void doHttpRequest(String request, int requestType) {
		if (tService == null) {
			Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
			doStartService();
		} else
			tService.sendHttpRequest(request, requestType);

	}

	/**
	 * Any request type outside 0 to 3 sends no broadcast at all.
	 */
	public void parseHTTPResponse(String jsonstring, int requestType) {

		if (requestType == RequestType_YahooReverseGeocoding || requestType == RequestType_OSMReverseGeocoding) {
			Log.d(TAG, "Yahoo oder OSM Reverse Geocoding");
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCASTREVGEO);
			broadcastIntent.putExtra("jsonstring", jsonstring);
			sendBroadcast(broadcastIntent);
		}
		if (requestType == RequestType_YahooGeocoding || requestType == RequestType_OSMGeocoding) {
			Log.d(TAG, "Yahoo oder OSM Geocoding");
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCASTGEO);

			broadcastIntent.putExtra("jsonstring", jsonstring);
			sendBroadcast(broadcastIntent);
		}

	}

	/**
	 * A user counts as registered only when the store holds user data whose userId and password
	 * are both non-null and non-empty.
	 */
	private boolean doCheckIsRegistered() {
		boolean result = true;

		getStore();
		if (store == null //
				|| store.userData == null //
				|| store.userData.userId == null //
				|| store.userData.password == null //
				|| store.userData.userId.length() == 0 //
				|| store.userData.password.length() == 0)
			result = false;

		return result;
	}

	/**
	 * The calling activity is finished first, and registration then starts in a new task with
	 * CLEAR_TOP, so the user cannot go back to the unregistered screen.
	 */
	private void doStartRegistrationActivityIfNeeded(Activity pendingActivity) {
		if (this.doCheckIsRegistered() == false) {
			pendingActivity.finish();
			this.startActivity(new Intent(this, RegistrationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP));

		}
	}

	/**
	 * Unregistered users are sent to registration; registered ones only make sure the service
	 * runs.
	 */
	public void handleMainActivityStart(Activity pendingActivity, boolean doPerformVesionCheck) {
		if (this.doCheckIsRegistered() == false) {
			doStartRegistrationActivityIfNeeded(pendingActivity);

		} else {
			doStartService();
		}
	}

	/**
	 * Cancelable dialog whose OK button only closes it.
	 */
	private void doShowErrorDialog(Activity pendingActivity, String title, String message) {
		new AlertDialog.Builder(pendingActivity).setTitle(title).setMessage(message).setCancelable(true)
				.setPositiveButton(R.string.Button_OK, null).show();
	}

	/**
	 * Not cancelable; OK leaves the app for the home screen through
	 * MyStartHomeScreenClickListener.
	 */
	private void doShowErrorDialogAndExit(Activity pendingActivity, String title, String message) {
		new AlertDialog.Builder(pendingActivity).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(R.string.Button_OK, new MyStartHomeScreenClickListener()).show();
	}

	class MyStartHomeScreenClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			doStartHomeScreen();
		}
	}

	/**
	 * Brings up the launcher and finishes only the recorded top activity; other activities and the
	 * process remain.
	 */
	private void doStartHomeScreen() {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(i);

		if (myTopActivity != null)
			myTopActivity.finish();
	}

	/**
	 * Formats the server's ISO time with the pattern from resIdTimeFormat and inserts it into
	 * resIdMessage. If parsing fails, the raw ISO string is inserted unchanged, so the message is
	 * still shown.
	 */
	private String doGetTextWithDate(int resIdMessage, int resIdTimeFormat, String isoTimeString) {
		String dateString = isoTimeString;
		Date date;
		try {
			date = DateConversion.convertFromIsoTimeString(isoTimeString);
			SimpleDateFormat df = new SimpleDateFormat(this.getText(resIdTimeFormat).toString());
			dateString = df.format(date);
		} catch (ParseException e) {

		}

		String message = String.format(this.getText(resIdMessage).toString(), dateString);
		return message;
	}

	/**
	 * When no activity is in the foreground, the lock notice is only logged and no notification is
	 * posted.
	 */
	private void doShowError_RedCard(String isoTimeString) {
		if (myTopActivity == null)
			Log.d(TAG, "ignore RedCard in back ground");
		else {
			String message = doGetTextWithDate(R.string.Alert_UserLockedTill_Message, R.string.Alert_UserLockedTill_TimeFormat,
					isoTimeString);

			new AlertDialog.Builder(myTopActivity).setTitle(R.string.Alert_UserLockedTill_Title).setMessage(message)
					.setCancelable(false).setPositiveButton(R.string.Button_OK, new MyStartHomeScreenClickListener()).show();
		}
	}

	/**
	 * Returns true when it has shown something. A transport error gives an exit dialog with the
	 * enum name appended. Otherwise only USER_LOCKED is handled here, and every other server error
	 * code is left to doTestResponseErrorAndShowErrorDialog.
	 */
	private boolean doTestTransportErrorAndShowErrorDialog(ServerCall serverCall) {
		boolean result = false;
		if (serverCall.transportError != ServerCall.TransportError.NO_ERROR) {
			doShowErrorDialogAndExit(serverCall.pendingActivity, this.getText(R.string.Alert_InternalError_Title).toString(), this
					.getText(R.string.Alert_InternalError_Message).toString()
					+ "\n" + serverCall.transportError.toString());

			result = true;
		} else if (serverCall.responseData != null && serverCall.responseData.error != null
				&& TaxiButtonResponse.ErrorCodes.fromInt(serverCall.responseData.error.errorid) != null) {
			switch (TaxiButtonResponse.ErrorCodes.fromInt(serverCall.responseData.error.errorid)) {
			case USER_LOCKED:
				doShowError_RedCard(serverCall.responseData.error.value);
				result = true;
				break;
			default:
				break;
			}
		}

		return result;
	}

	/**
	 * Maps a server field name to a localized label; the dest* names share the labels of the
	 * pickup fields. For an unknown name the resource id stays 0 and the raw name is inserted, so
	 * "phone" shows the Login_Phone text while "foo" shows "foo".
	 */
	private String doFormatWithLocalizedFieldName(int msgResId, String xmlFieldName) {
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
			localizedFieldName = this.getText(localizedFiledResId).toString();

		String msg = String.format(this.getText(msgResId).toString(), localizedFieldName);
		return msg;
	}

	/**
	 * Returns true whenever it has handled the response. A missing response is turned into
	 * ERROR_PARSE_RESPONSE and reported as a transport error. An unknown error id gives an exit
	 * dialog with the id and value. Known codes pick a title and message, and some force
	 * exitOnError whatever the caller passed.
	 */
	private boolean doTestResponseErrorAndShowErrorDialog(ServerCall serverCall, boolean exitOnError) {

		boolean result = false;

		TaxiButtonResponse response = serverCall.responseData;

			if (response == null) {
			serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
			doTestTransportErrorAndShowErrorDialog(serverCall);
			result = true;
		} else if (response.error != null) {
			TaxiButtonResponse.ErrorCodes error = TaxiButtonResponse.ErrorCodes.fromInt(response.error.errorid);

			if (error == null) {
				doShowErrorDialogAndExit(serverCall.pendingActivity, this.getText(R.string.Alert_InternalError_Title).toString(),
						this.getText(R.string.Alert_InternalError_Message).toString() + "\nid=" + response.error.errorid + "\n"
								+ response.error.value);

				result = true;
			} else {
				String msg = null;
				String title = null;
				int titleResId = 0;
				int msgResId = 0;
				// USER_LOCKED sets result, so the generic dialog below is skipped even when the
				// red card was only logged because no activity was on top.
				switch (error) {
				case USER_LOCKED:
					doShowError_RedCard(serverCall.responseData.error.value);
					result = true;
					break;

				case GENERAL:
					titleResId = R.string.Alert_GeneralError_Title;
					msgResId = R.string.Alert_GeneralError_Message;
					break;

				// Refused registrations, failed logins and too many unanswered requests always end
				// with the exit dialog, overriding the caller's exitOnError.
				case NO_MORE_REGISTRATIONS_ALLOWED:
					exitOnError = true;
					titleResId = R.string.Alert_NoMoreRegistrationsAllowed_Title;
					msgResId = R.string.Alert_NoMoreRegistrationsAllowed_Message;
					break;

				case MISSING_REQUEST_PARAM:
					titleResId = R.string.Alert_MissingParameter_Title;
					msgResId = R.string.Alert_MissingParameter_Message;
					// Missing and invalid parameter messages name the field the server reported in
					// error.value, via doFormatWithLocalizedFieldName.
					msg = doFormatWithLocalizedFieldName(msgResId, serverCall.responseData.error.value);
					break;

				case INVALID_REQUEST_PARAM:
					titleResId = R.string.Alert_InvalidParameter_Title;
					msgResId = R.string.Alert_InvalidParameter_Message;
					msg = doFormatWithLocalizedFieldName(msgResId, serverCall.responseData.error.value);
					break;

				case LOGIN_FAILED:
					titleResId = R.string.Alert_UserLoginFailed_Title;
					msgResId = R.string.Alert_UserLoginFailed_Message;
					exitOnError = true;
					break;

				// Only msg is filled here, not msgResId, so the message text with the formatted
				// date is kept and the fallback text below is not used.
				case TO_MANY_UNANSWERED_REQUESTS:
					exitOnError = true;
					titleResId = R.string.Alert_ToManyUnansweredRequests_Title;
					msg = doGetTextWithDate(R.string.Alert_ToManyUnansweredRequests_Message,
							R.string.Alert_ToManyUnansweredRequests_TimeFormat, serverCall.responseData.error.value);
					break;

				// Codes without their own case keep both resource ids at 0 and end with the
				// internal error title and a message listing the enum name, the numeric id and the
				// value.
				default:
					break;
				}

				// Once reached, a dialog is always shown, and missing texts fall back to the
				// internal error resources.
				if (result == false) {

					if (title == null) {
						if (titleResId == 0)
							titleResId = R.string.Alert_InternalError_Title;

						title = this.getText(titleResId).toString();
					}

					if (msg == null) {
						if (msgResId != 0)
							msg = this.getText(msgResId).toString();
						else
							msg = this.getText(R.string.Alert_InternalError_Message).toString() + "\nid=" + error + "\n"
									+ response.error.errorid + "\n" + response.error.value;
					}
					if (exitOnError)
						doShowErrorDialogAndExit(serverCall.pendingActivity, title, msg);
					else
						doShowErrorDialog(serverCall.pendingActivity, title, msg);

					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Works from any Context, since each one returns the same application object.
	 */
	public static TaxiApplication getInstance(Context anyApplicationContext) {
		return (TaxiApplication) anyApplicationContext.getApplicationContext();
	}

	/**
	 * When no user data is stored, creates it with only the phone number from
	 * TelephonyManager.getLine1Number; this object is put into the store but not written to the
	 * file here.
	 */
	public Store.UserData getUserData() {
		Store myStore = getStore();
		if (myStore.userData == null) {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			myStore.userData = new Store.UserData();
			myStore.userData.phone = tm.getLine1Number();
		}
		return myStore.userData;
	}

	/**
	 * Both branches are idempotent: the lock and the service receiver are taken only when no lock
	 * is held and released only when one is. tService must be non-null whenever the state actually
	 * changes.
	 */
	public void setWakeLock(boolean lock) {
		if (lock) {
			if (this.pushWakeLock == null) {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				this.pushWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				this.pushWakeLock.acquire();

				this.tService.registerReceiver();
				Log.d(TAG, "!!!!!!!!!!!!!!pushWakeLock active!");
			}
		} else if (lock == false && this.pushWakeLock != null) {
			this.pushWakeLock.release();
			this.pushWakeLock = null;

			this.tService.unregisterReceiver();
		}

	}

	/**
	 * May return null when no favourites have been stored yet.
	 */
	public List<Store.FavouriteLocation> getFavouriteLocations() {
		Store myStore = getStore();
		return myStore.favorits;
	}

	/**
	 * Sorts the stored list in place, oldest lastTour first, then reverses it, so callers get the
	 * newest tour first; each lastTour must be non-null for compareTo.
	 */
	public List<Store.Taxi> getTaxiHistory() {
		Store myStore = getStore();
		if (myStore.taxis != null) {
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
	 * originalRequestData keeps the caller's UserData so the response handler can fill in the
	 * credentials the server returns. update is sent as "1" when an existing registration is
	 * updated and "0" for a new one.
	 */
	public void startRegistration(Activity pendingActivity, Store.UserData newUserData, boolean updateMode) {
		ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_Register;
		newServerCall.pendingActivity = pendingActivity;
		newServerCall.requesttype = ERequestTypeRegistration;
		newServerCall.responseHandler = new ServerResponseHandler() {

			@Override
			public void handleServerResponse(ServerCall serverCall) {
				doHandleResponse_Registration(serverCall);
			}

		};
		newServerCall.originalRequestData = newUserData;
		TaxiButtonRequest.Register r = new TaxiButtonRequest.Register();
		r.deviceid = getDeviceID();
		r.firstname = newUserData.foreName;
		r.lastname = newUserData.lastName;
		r.phone = newUserData.phone;
		r.system = DataManager.androidos;
		r.version = DataManager.bundleVersion;
		r.pushtoken = DataManager.pushToken;
		r.bundleid = DataManager.bundleid;
		if (updateMode == true) {
			r.update = new String("1");
		} else {
			r.update = new String("0");
		}
		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.requestData = r;
		doRequestServerCall(newServerCall);
	}

	/**
	 * A response without a registration part is reported as a parse error. Otherwise the returned
	 * username, password and push data go into the user data, which is then saved. The logging
	 * requires androidPushRegistrationData to be non-null. Afterwards the service is started if
	 * needed and the overview opens.
	 */
	private void doHandleResponse_Registration(ServerCall serverCall) {
		Store.UserData newUserData = (Store.UserData) serverCall.originalRequestData;


		if (doTestTransportErrorAndShowErrorDialog(serverCall) == false
				&& doTestResponseErrorAndShowErrorDialog(serverCall, false) == false) {
			TaxiButtonResponse response = serverCall.responseData;
			if (response.registration == null) {

				serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
				doTestTransportErrorAndShowErrorDialog(serverCall);
				// no return - continue error handling
			} else {

				newUserData.userId = response.registration.username;
				newUserData.password = response.registration.password;

				newUserData.androidPushRegistrationData = response.registration.androidPushRegistrationData;
				Log.d(TAG,"PushregistrationData");
				Log.d(TAG,"deviceid: " +  newUserData.androidPushRegistrationData.deviceid);
				Log.d(TAG,"xmppid: " +  newUserData.androidPushRegistrationData.xmppid);
				Log.d(TAG,"xmpport: " +  newUserData.androidPushRegistrationData.xmpport);
				Log.d(TAG,"xmppserver: " +  newUserData.androidPushRegistrationData.xmppserver);
				Log.d(TAG,"xmppservice: " +  newUserData.androidPushRegistrationData.xmppservice);
				Store myStore = getStore();
				myStore.userData = newUserData;
				doStoreAppData();

				doStartService();

				startActivity(new Intent(this, OverviewActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP));

			}
		}
	}

	/**
	 * Returns null instead of throwing when the key is missing or not convertible, so callers only
	 * test for null.
	 */
	public String getJSONString(JSONObject job, String type)
	{
		String result;
		try {

			result = job.getString(type);
		} catch (JSONException e1) {
			e1.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * Each entry of DataManager.jarrMoreOptions is an array of a type name and a widget object.
	 * text, select, checkbox and date add <name>answer</name> under a new <options> element.
	 * multiple splits the answer at commas into <value> children, so "a,b" gives two values; ","
	 * splits to an empty array and adds no element. A JSONException skips only that entry.
	 */
	public void attachOptionsToRoot(Document doc) // Attach AnswerOptions for Request
	{
		Element root = doc.getRootElement();

		Element options = new Element("options");
		root.addContent(options);
		JSONArray formdata = DataManager.jarrMoreOptions;
		for (int i = 0; i < formdata.length(); i++) {
			try {
				JSONArray header = formdata.getJSONArray(i);
				String typname = (String) header.get(0);

				if (typname.equals("text") || typname.equals("select") || typname.equals("checkbox") || typname.equals("date"))
				{
					final JSONObject widget = (JSONObject) header.get(1);
					String xmlname = getJSONString(widget, "name");
					String answer = getJSONString(widget, "answer");
					if (answer!=null)
					{
						Log.d(TAG,"Answer ungleich null");
						options.addContent(new Element(xmlname).setText(answer));
					}
					else
					{
						Log.d(TAG,"Answer ist null");
					}
				}

				else if (typname.equals("multiple"))
				{
					final JSONObject widget = (JSONObject) header.get(1);
					String xmlname = getJSONString(widget, "name");
					String answer = getJSONString(widget, "answer");
					if (answer!=null)
					{
						String [] separated = answer.split(",");
						if (separated.length>0)
						{
							Element subnode = new Element(xmlname);
							options.addContent(subnode);
							for (int k = 0; k < separated.length; k++)
							{
								String value = separated[k];
								subnode.addContent(new Element("value").setText(value));
							}
						}
						Log.d(TAG,"Answer ungleich null");
					}
					else
					{
						Log.d(TAG,"Answer ist null");
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG,"JSONException");
			}
		}
	}

	/**
	 * The request data is cloned so the caller's object stays unchanged in originalRequestData,
	 * and the clone gets the stored credentials and app data. Its XML is parsed again, the option
	 * answers are appended, and the pretty-printed result goes into xmlstring. If parsing fails,
	 * xmlstring stays null and the call is still sent.
	 */
	public void startTaxiEvaluate(Activity pendingActivity, TaxiButtonRequest.TaxiEvaluate newReqData) {
		ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_TaxiEvaluate;
		newServerCall.pendingActivity = pendingActivity;
		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.requesttype = ERequestTypeTaxiCall; //Taxiruf
		newServerCall.responseHandler = new ServerResponseHandler() {

			@Override
			public void handleServerResponse(ServerCall serverCall) {
				doHandleResponse_TaxiEvaluate(serverCall);
			}
		};
		newServerCall.originalRequestData = newReqData;
		TaxiButtonRequest.TaxiEvaluate r = (TaxiButtonRequest.TaxiEvaluate) newReqData.clone();
		r.username = store.userData.userId;
		r.password = store.userData.password;
		r.version = DataManager.bundleVersion;
		r.pushtoken = DataManager.pushToken;
		r.bundleid = DataManager.bundleid;
		newServerCall.requestData = r;

		String xmldata = r.toXML();
		Log.d(TAG,"Anfang XML Daten");
		Log.d(TAG,"XML length: " + xmldata.length());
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
		}
				catch (IOException io) {
			System.out.println(io.getMessage());
			Log.d(TAG,"IOException");
		} catch (JDOMException jdomex) {
			System.out.println(jdomex.getMessage());
			Log.d(TAG,"JDOMException");
		}

		doRequestServerCall(newServerCall);
	}
	
	/**
	 * DataManager.savedTime must hold a decimal number of milliseconds, as written by
	 * doHandleResponse_TaxiEvaluate; null or other text makes Long.parseLong throw
	 * NumberFormatException.
	 */
	public void startPollingActivity(Activity pendingActivity)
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
	 * The stored date and time are cleared first, whatever the outcome. On any error the request
	 * token is deleted and no screen opens. On success the token is saved when present. The pickup
	 * time is the parsed request time, or now if absent or unparseable. Time and city are saved,
	 * so startPollingActivity can reopen the same polling screen later.
	 */
	void doHandleResponse_TaxiEvaluate(ServerCall serverCall) {
		Log.d(TAG,"doHandleResponse_TaxiEvaluate");
		DataManager.dateTime = null;
		DataManager.strTime = null;
		
		if(doTestTransportErrorAndShowErrorDialog(serverCall) == true)
		{
			DataManager.deleteRequestToken(serverCall.pendingActivity);
			return;
		}
		
		else if(doTestResponseErrorAndShowErrorDialog(serverCall, false) == true)
		{
			DataManager.deleteRequestToken(serverCall.pendingActivity);
			return;
		}

		Intent i = new Intent(serverCall.pendingActivity, TaxiWaehlenActivity.class);

		if (serverCall.responseData.taxicall != null) {
			Log.d(TAG, "Requesttoken is: " + serverCall.responseData.taxicall.requesttoken);
			DataManager.saveRequestToken(this, serverCall.responseData.taxicall.requesttoken);
		} else {
			Log.d(TAG, "Taxicall is nil");
		}

		TaxiButtonRequest.TaxiEvaluate request = (TaxiButtonRequest.TaxiEvaluate) serverCall.requestData;
		long time = System.currentTimeMillis();
		if (request.pickuptime != null)
		{
			try {
				time = DateConversion.convertFromIsoTimeString(request.pickuptime).getTime();
			} catch (ParseException e) {}
		}
		i.putExtra("city", request.city);
		i.putExtra("time", time);
		DataManager.saveRequestTimeAndCity(serverCall.pendingActivity, new String(""+time) , request.city);

		serverCall.pendingActivity.startActivity(i);
	}



	/**
	 * Sends a GetTaxis request holding only the credentials, with no response handler and no busy
	 * dialog, so any reply is ignored apart from the yellow card check.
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
	 * The request is sent without waiting for an answer, and the splash screen and the
	 * confirmation toast appear at once, whatever the server later replies.
	 */
	public void startSetFavorite(final Store.Taxi taxi) {
		ServerCall newServerCall = new ServerCall();
		TaxiButtonRequest.SetFavorite r = new TaxiButtonRequest.SetFavorite();
		r.userid = store.userData.userId;
		r.password = store.userData.password;
		r.nickid = taxi.nickId;
		newServerCall.requestData = r;
		doRequestHiddenServerCall(newServerCall);

		doStartSplashActivity();

		String fmt = this.getText(R.string.TOAST_Taxi_StoredAsFavourite).toString();
		String txt = String.format(fmt, taxi.nickName);
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Works like startSetFavorite: the clone gets the credentials, the call is sent without a
	 * handler and the toast names the taxi at once.
	 */
	public void startReportMisuse(final TaxiButtonRequest.Misuse misuse, Store.Taxi taxi) {
		ServerCall newServerCall = new ServerCall();
		TaxiButtonRequest.Misuse r = (TaxiButtonRequest.Misuse)misuse.clone();
		r.userid = store.userData.userId;
		r.password = store.userData.password;
		newServerCall.requestData = r;
		doRequestHiddenServerCall(newServerCall);

		doStartSplashActivity();

		String fmt = this.getText(R.string.TOAST_Taxi_SendMisuse).toString();
		String txt = String.format(fmt, taxi.nickName);
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Polling calls are hidden, so they never block the UI, and their results pass through
	 * doHandleResponse_GetTaxis.
	 */
	public void startGetTaxis(TaxiWaehlenActivity pendingActivity) {
		ServerCall newServerCall = new ServerCall();
		newServerCall.pendingActivity = pendingActivity;
		newServerCall.requesttype = ERequestTypePollingTaxi; //GetTaxis
		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.responseHandler = new ServerResponseHandler() {

			@Override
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
	 * A polling result is dropped while a busy call is pending or when its activity is no longer
	 * on top. The cast is valid because startGetTaxis only accepts a TaxiWaehlenActivity.
	 */
	private void doHandleResponse_GetTaxis(ServerCall serverCall) {
		if (pendingServerCall != null && pendingServerCall != serverCall) {
			Log.v(TAG, "Ignore doHandleResponse_GetTaxis other event pending");
		} else if (myTopActivity != serverCall.pendingActivity) {
			Log.v(TAG, "Ignore doHandleResponse_GetTaxis screen not active");
		} else {
			TaxiWaehlenActivity taxiWaehlen = (TaxiWaehlenActivity) serverCall.pendingActivity;

			taxiWaehlen.handleGetTaxis(serverCall.responseData);
		}
	}

	/**
	 * Makes no server call here: the taxi is added to the history first, and OK on the
	 * confirmation dialog returns to the splash screen.
	 */
	public void startCallTaxi(Activity pendingActivity, Store.Taxi taxi) {
		this.doAddTaxi(taxi);

		String message = (String.format("" + this.getText(R.string.Alert_SelectTaxiConfirmation_Message), taxi.nickName));

		new AlertDialog.Builder(pendingActivity).setTitle(R.string.Alert_SelectTaxiConfirmation_Title).setMessage(message)
				.setCancelable(false).setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doStartSplashActivity();
					}
				}).show();

	}

	private void doHandleResponse_CallTaxi(ServerCall serverCall) {
	}

	/**
	 * Reuses the registration request but fills only the device id, names and phone; no update
	 * flag or app data is set and requesttype stays ERequestTypeOther.
	 */
	public void startSetUserData(Activity pendingActivity, Store.UserData userData) {
		ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_UpdateProfile;
		newServerCall.pendingActivity = pendingActivity;
		newServerCall.responseHandler = new ServerResponseHandler() {

			@Override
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
	 * Keeps the stored userId, password and push data and replaces the rest with the edited user
	 * data, then saves and returns to the splash screen; user data must already be stored.
	 */
	void doHandleResponse_UserData(ServerCall serverCall) {
		Store.UserData newUserData = (Store.UserData) serverCall.originalRequestData;

		if (doTestTransportErrorAndShowErrorDialog(serverCall) == false
				&& doTestResponseErrorAndShowErrorDialog(serverCall, false) == false) {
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
	 * favorits and favcounters are parallel lists paired by index. This runs only when their sizes
	 * match. It bubble-sorts by counter in descending order, swapping both lists at the same index
	 * so pairs stay together. Counters [1, 3, 2] become [3, 2, 1]. Because only strictly smaller
	 * counters move, equal counters keep their order. The result is saved.
	 */
	public void sortFavorites() // Sort Favorites list by attached counters
	{
		Store myStore = getStore();
		
		if (myStore.favorits != null && myStore.favcounters != null)
		{
			List<Store.FavouriteLocation> favs = myStore.favorits;
			List<Store.Haeufigkeit> fcts = myStore.favcounters;
			int anzahlfavorits = favs.size();
			int anzahlcounter = fcts.size();
			if (anzahlfavorits == anzahlcounter) // Check if both lists have same length
			{
				Log.d(TAG,"Unsortierte Liste");
				for (int a = 0; a < anzahlfavorits; a++)
				{
					Store.FavouriteLocation loc = favs.get(a);
					Store.Haeufigkeit ha = fcts.get(a);
					if (loc != null && ha != null)
					{
						Log.d(TAG, loc.city + " " + loc.street + " " + loc.streetNumber + " " + ha.counter);
					}
				}

				boolean unsortiert = true;
				while (unsortiert == true) {
					unsortiert = false;
					for (int i = 0; i < fcts.size() - 1; i++) {
						Store.Haeufigkeit fct = fcts.get(i);
						Store.Haeufigkeit next_fct = fcts.get(i+1);
						int counter1 = fct.counter;
						int counter2 = next_fct.counter;
						if (counter1 < counter2) {
							Collections.swap(favs, i, i + 1);
							Collections.swap(fcts, i, i + 1);
							unsortiert = true;
						}
					}
				}

				doStoreAppData();

				for (int a = 0; a < anzahlfavorits; a++)
				{
					Store.FavouriteLocation loc = favs.get(a);
					Store.Haeufigkeit ha = fcts.get(a);
					if (loc != null && ha != null)
					{
						Log.d(TAG, loc.city + " " + loc.street + " " + loc.streetNumber + " " + ha.counter);
					}
				}


			}
		}
	}
	
	/**
	 * An address counts only when street, number and city are all non-empty. The identifier is
	 * their plain concatenation, so "Long Road", "5", "Town" gives "Long Road5Town". Each matching
	 * counter is incremented. A new address is appended to both lists with counter 1, saved and
	 * announced by a toast. sortFavorites runs in every case and also saves the incremented
	 * counters.
	 */
	public void addFavoriteLocation(Store.FavouriteLocation newLocation) // Add location, count occurrences
	{
		Log.d(TAG,"addFavoriteLocation");
		Store.FavouriteLocation add = newLocation.clone();
		Store myStore = getStore();
		
		if (myStore.favorits == null) {
			myStore.favorits = new ArrayList<Store.FavouriteLocation>(10);
		}
		
		if (myStore.favcounters == null) {
			myStore.favcounters = new ArrayList<Store.Haeufigkeit>(10);
		}
		
		List<Store.Haeufigkeit> fcts = myStore.favcounters;
		int anzahlcounter = fcts.size();
		
		boolean gefunden = false;

		if (newLocation != null && newLocation.street != null && newLocation.streetNumber != null && newLocation.city != null) {
		if (!newLocation.street.equals("") && !newLocation.streetNumber.equals("") && !newLocation.city.equals("")){

			String identifier = newLocation.street + newLocation.streetNumber + newLocation.city;


			for (int j = 0; j < anzahlcounter; j++) {
				Store.Haeufigkeit fct = fcts.get(j);

				if (fct != null) {
					if (fct.identifier.equals(identifier)) {
						gefunden = true;
						fct.counter += 1;
						Log.d(TAG, "Erhoeht: " + fct.identifier + " auf " + fct.counter);
					}
				}
			}

			if (gefunden == false) {
				Store.Haeufigkeit newfavcounter = new Store.Haeufigkeit();
				newfavcounter.identifier = identifier;
				newfavcounter.counter = 1;
				myStore.favorits.add(add);
				myStore.favcounters.add(newfavcounter);
				Log.d(TAG, "Neu: " + newfavcounter.identifier + " auf " + newfavcounter.counter);

				doStoreAppData();


				String fmt = this.getText(R.string.TOAST_Location_StoredAsFavourite).toString();
				String txt = String.format(fmt, add.street + " " + add.streetNumber);
				Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
			}




		}

		}
		sortFavorites();
	}
	
	/**
	 * Adds a counter of 1 for each stored favourite that has none, appending in favourite order.
	 * anzahlcounter is read before the loop, so two identical favourites each get their own
	 * counter. sortFavorites pairs by index, so the result lines up when the counter list started
	 * empty or already matched.
	 */
	public void checkFavListCompatibility() // Create missing counters for stored favorites
	{
		Log.d(TAG,"Compatibility-Check");
		Store myStore = getStore();
		
		if (myStore.favorits == null) {
			myStore.favorits = new ArrayList<Store.FavouriteLocation>(10);
		}
		
		if (myStore.favcounters == null) {
			myStore.favcounters = new ArrayList<Store.Haeufigkeit>(10);
		}
		
		List<Store.FavouriteLocation> favs = myStore.favorits;
		List<Store.Haeufigkeit> fcts = myStore.favcounters;
		int anzahlfavorits = favs.size();
		int anzahlcounter = fcts.size();
		
		for (int i = 0; i < anzahlfavorits; i++)
		{
			Store.FavouriteLocation loc = favs.get(i);
			
			if (loc != null && loc.street != null && loc.streetNumber != null && loc.city != null) {
				String identifier = loc.street + loc.streetNumber + loc.city;
				boolean gefunden = false;

				for (int j = 0; j < anzahlcounter; j++) {
					Store.Haeufigkeit fct = fcts.get(j);

					if (fct != null) {
						if (fct.identifier.equals(identifier)) {
							gefunden = true;
						}
					}
				}

				if (gefunden == false) {
					Store.Haeufigkeit newfavcounter = new Store.Haeufigkeit();
					newfavcounter.identifier = identifier;
					newfavcounter.counter = 1;
					myStore.favcounters.add(newfavcounter);
					Log.d(TAG, "Neu: " + newfavcounter.identifier + " auf " + newfavcounter.counter);
				}
			}
		}
	doStoreAppData();
	sortFavorites();
	}

	/**
	 * Taxis are matched by nickId: an existing entry takes the new phone and nickname and keeps
	 * the later of the two lastTour values. An unknown taxi is added as a clone. The history is
	 * saved either way.
	 */
	public void doAddTaxi(final Store.Taxi newTaxi) {
		Store.Taxi add = newTaxi.clone();
		boolean inList = false;

		Store myStore = getStore();
		if (myStore.taxis != null) {
			int count = myStore.taxis.size();
			for (int i = 0; i < count; i++) {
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

	/**
	 * Public entry point for callers that change Store objects directly and must then save them.
	 */
	public void storeAppData() {
		doStoreAppData();
	}

	/**
	 * Writes nothing if the store was never loaded. The file is replaced completely each time.
	 * Write errors are only printed, so the in-memory store and the file can then differ.
	 */
	private void doStoreAppData() {
		if (store != null) {
			try {
				FileOutputStream fos = this.openFileOutput(STORE_FILE_NAME, 0);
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
	 * Loads once and caches the result. Any failure, including a missing or unreadable file,
	 * yields an empty Store, and the next save then overwrites the file with that empty state.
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
			if (newStore == null)
				newStore = new Store();
			store = newStore;
		}
		return store;
	}

	/**
	 * Takes the telephony device id. When it is null or the all-zero id, it falls back to an id
	 * kept in this class's preferences file. If none exists yet, it creates "Emulator" plus the
	 * current milliseconds once and saves it, so the value stays stable across restarts.
	 */
	public String getDeviceID() {
		if (deviceID == null) {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			deviceID = tm.getDeviceId();
			Log.i(TAG, "deviceID=" + deviceID);
			if (deviceID == null || deviceID.equals("000000000000000")) // running on Emulator or without telephony ?
			{
				SharedPreferences pref = this.getSharedPreferences(this.getClass().getSimpleName(), MODE_PRIVATE);
				deviceID = pref.getString("deviceID", null);
				Log.i(TAG, "pref.deviceID=" + deviceID);
				if (deviceID == null) {
					SharedPreferences.Editor ed = pref.edit();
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
	 * May be called from the service's thread; the work is posted to the main thread.
	 * pendingServerCall is cleared before the response handler runs, so a handler that starts a
	 * new busy call does not trigger the Error in doRequestServerCall. Every response, hidden ones
	 * included, is checked for yellow cards.
	 */
	public void processServerResponse(final ServerCall serverCall) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (serverCall == pendingServerCall) {
					serverCall.busyDialog.dismiss();
					pendingServerCall = null;
				}
				if (serverCall.responseHandler != null)
					serverCall.responseHandler.handleServerResponse(serverCall);
				doCheckYellowCard(serverCall.responseData);
			}
		});
	}

	/**
	 * Compares the count sent by the server with the last stored count and saves any change, but
	 * notifies only on an increase: going from 1 to 2 posts a notification, while going from 2 to
	 * 0 is stored silently. defaults = -1 turns on all default sound, vibration and light effects.
	 */
	private void doCheckYellowCard(TaxiButtonResponse response) // Check if the response has a new yellow card
	{
		if (response != null && response.yellowCardCount != null) {
			final int newYellowCardCount = response.yellowCardCount.intValue();
			SharedPreferences pref = this.getSharedPreferences(this.getClass().getSimpleName(), MODE_PRIVATE);
			int oldYellowCardCount = pref.getInt("yellowCardCount", 0);
			if (newYellowCardCount != oldYellowCardCount) {

				SharedPreferences.Editor ed = pref.edit();
				ed.putInt("yellowCardCount", newYellowCardCount);
				ed.commit();

				if (newYellowCardCount > oldYellowCardCount) {
					CharSequence statusTitle = this.getText(R.string.Notifification_YellowCardReceived_StatusTitle);
					CharSequence notificationTitle = this.getText(R.string.Notifification_YellowCardReceived_Title);
					CharSequence notificationMessage = this.getText(R.string.Notifification_YellowCardReceived_Message);
					CharSequence longTitle = this.getText(R.string.Alert_YellowCardReceived_Title);
					CharSequence longMessage = this.getText(R.string.Alert_YellowCardReceived_Message);
					CharSequence longButton = this.getText(R.string.Button_OK);

					NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

					Notification notification = new Notification(R.drawable.icon_push_notification, statusTitle,
							System.currentTimeMillis());
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.defaults = -1;

					Intent notificationIntent = new Intent(this, MessageActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							.putExtra("titel", longTitle).putExtra("message", longMessage).putExtra("button", longButton);
					PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);

					notification.setLatestEventInfo(this, notificationTitle, notificationMessage, contentIntent);
					notificationManager.notify(NOTIFICATION_ID_YELLOW_CARD, notification);
				}
			}
		}
	}

	/**
	 * Shown as a dialog when an activity is on top; otherwise it becomes a notification that opens
	 * MessageActivity with the extras "titel", "message" and "button".
	 */
	private void doHandlePushMessage(TaxiButtonResponse.PushMessage pushMsg) {
        Log.d(TAG,"doHandlePushMessage");
		if (myTopActivity != null) {
			new AlertDialog.Builder(myTopActivity).setMessage(pushMsg.message).setPositiveButton(R.string.Button_OK, null).show();
		} else {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			Notification notification = new Notification(R.drawable.icon_push_notification, this
					.getText(R.string.Notification_StatusTitle_TAXI_PUSH), System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults = -1;

			Intent notificationIntent = new Intent(this, MessageActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(
					"titel", this.getText(R.string.Notification_AlertTitle_TAXI_PUSH)).putExtra("message", pushMsg.message)
					.putExtra("button", this.getText(R.string.Button_OK));
			PendingIntent contentIntent = PendingIntent
					.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			notification.setLatestEventInfo(this, this.getText(R.string.Notification_StatusTitle_TAXI_PUSH), pushMsg.message,
					contentIntent);
			notificationManager.notify(NOTIFICATION_ID_TAXI_PUSH, notification);
		}
	}

	/**
	 * Service callbacks may arrive off the main thread, so the dialog or notification is built in
	 * a posted Runnable.
	 */
	public void processPushMessage(final TaxiButtonResponse.PushMessage pushMsg) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				doHandlePushMessage(pushMsg);
			}
		});
	}

	/**
	 * On connect the error notification is removed, the delay resets and the regular keep-alive
	 * timer starts. On disconnect, and only when push registration data exists, the retry delay
	 * grows by one minute up to 30 minutes: 1, 2, 3 minutes and so on, capped from the 30th
	 * disconnect. The ongoing notification is then replaced by an error notification whose tap
	 * starts TaxiService.
	 */
	private void doHandlePushConnectionEvent(boolean isConnected) {
		Log.d(TAG, "doHandlePushConnectionEvent isConnected=" + isConnected);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (isConnected) {

			// connected
			notificationManager.cancel(NOTIFICATION_ID_PUSH_ERROR);

			this.retryPushConnectionDelay = 0;
			this.tService.startKeepAliveTimer(TaxiService.PUSH_KEEP_ALIVE_INTERVALL);
		} else if (this.getPushRegistrationData() != null) {

			// disconnected

			final long MAX_RETRY_PUSH_CONNECTION_DELAY = 30 * 60 * 1000;

			this.retryPushConnectionDelay += 60 * 1000;
			if (this.retryPushConnectionDelay > MAX_RETRY_PUSH_CONNECTION_DELAY)
				this.retryPushConnectionDelay = (int) MAX_RETRY_PUSH_CONNECTION_DELAY;

			Log.d(TAG, "try reconnect in after=" + this.retryPushConnectionDelay);
			this.tService.startKeepAliveTimer(this.retryPushConnectionDelay);

			notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
			Notification notification = new Notification(R.drawable.ic_push_error, this
					.getText(R.string.Notification_StatusTitle_PUSH_ERROR), System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			Intent notificationIntent = new Intent(this, TaxiService.class);
			PendingIntent contentIntent = PendingIntent.getService(this, 0, notificationIntent, 0);

			notification.setLatestEventInfo(this, this.getText(R.string.Notification_Title_PUSH_ERROR), this
					.getText(R.string.Notification_Message_PUSH_ERROR), contentIntent);
			notificationManager.notify(NOTIFICATION_ID_PUSH_ERROR, notification);
		}
	}

	/**
	 * The ongoing flag keeps the notification until cancel is called; its time is 0 and tapping it
	 * opens MainActivity.
	 */
	public void showPermanentPushNotification(boolean show) {

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (show) {

			Notification notification = new Notification(R.drawable.icon_push_notification, this
					.getText(R.string.Notification_StatusTitle_PUSH_AVAILABLE), 0);
			notification.flags |= Notification.FLAG_ONGOING_EVENT;

			Intent notificationIntent = new Intent(this, MainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

			notification.setLatestEventInfo(this, this.getText(R.string.Notification_Title_PUSH_AVAILABLE), this
					.getText(R.string.Notification_Message_PUSH_AVAILABLE), contentIntent);
			notificationManager.notify(NOTIFICATION_ID_PUSH_AVAILABLE, notification);
		} else
			notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
	}

	public void processPushConnectionEvent(final boolean isConnected) {

		handler.post(new Runnable() {

			@Override
			public void run() {
				doHandlePushConnectionEvent(isConnected);
			}
		});
	}

	/**
	 * A busy call queued while no service was running is sent now; hidden calls and HTTP requests
	 * made in that time were not kept.
	 */
	public void processServiceCreated(TaxiService tService) {
		Log.i(TAG, "onServiceConnected");
		this.tService = tService;
		if (pendingServerCall != null)
			this.tService.sendRequest(pendingServerCall);
	}

	/**
	 * Returns null when no user data or no push data is stored, and callers use that null to skip
	 * push reconnect handling.
	 */
	public TaxiButtonResponse.AndroidPushRegistrationData getPushRegistrationData() {
		TaxiButtonResponse.AndroidPushRegistrationData result;
		Store myStore = getStore();
		if (myStore.userData == null || myStore.userData.androidPushRegistrationData == null)
			result = null;
		else
		{
			Log.d(TAG,"deviceid:" + myStore.userData.androidPushRegistrationData.deviceid);
			Log.d(TAG,"server:" + myStore.userData.androidPushRegistrationData.xmppserver);
			Log.d(TAG,"service:" + myStore.userData.androidPushRegistrationData.xmppservice);
			Log.d(TAG,"id:" + myStore.userData.androidPushRegistrationData.xmppid);
			Log.d(TAG,"port:" + myStore.userData.androidPushRegistrationData.xmpport);
			result = myStore.userData.androidPushRegistrationData;
		}
		return result;
	}

	public void processServiceDestroyed() {
		this.tService = null;

		if (this.getPushRegistrationData() != null) {
			// the push connection is lost together with the service
			this.doHandlePushConnectionEvent(false);
		}
	}


	/**
	 * requesttype starts at ERequestTypeOther. busyDialog is set only for
	 * calls sent through doRequestServerCall.
	 */
	public static class ServerCall {
		public TaxiButtonRequest.RequestBase requestData;
		public TaxiButtonResponse responseData;
		/**
		 * When non-null, this text is used for the busy dialog instead of busyDialogMessageResId.
		 */
		String busyDialogMessage;
		int busyDialogMessageResId;
		Activity pendingActivity;
		/**
		 * Kept unchanged for the response handler to cast back: UserData for registration and
		 * profile calls, the caller's TaxiEvaluate for taxi requests.
		 */
		Object originalRequestData;
		ServerResponseHandler responseHandler;
		/**
		 * Set only when the call is shown through doRequestServerCall, and dismissed in
		 * processServerResponse only for the pending call.
		 */
		AlertDialog busyDialog;
		/**
		 * Filled by startTaxiEvaluate with the request XML plus the appended option answers; null
		 * for other calls or when building failed.
		 */
		public String xmlstring;
		public int requesttype = ERequestTypeOther;

		public enum TransportError {
			NO_ERROR, CANCELED, GENERAL_ERROR, ERROR_PREPARE_REQUEST, ERROR_CONNECT, ERROR_TRANSFER, ERROR_PARSE_RESPONSE,

		}

		/**
		 * The error handlers read this; doTestResponseErrorAndShowErrorDialog and the registration
		 * handler also set it to ERROR_PARSE_RESPONSE themselves when the response is unusable.
		 */
		public TransportError transportError;
	}

	/**
	 * Called on the main thread from processServerResponse, after a pending busy dialog has been
	 * dismissed.
	 */
	interface ServerResponseHandler {
		public void handleServerResponse(ServerCall serverCall);
	}



	/**
	 * Walks the providers in list order and uses the first last-known fix that is not exactly at
	 * (0, 0). It asks Geocoder for one address there, which can block the calling thread. If no
	 * address is found, it returns bare coordinates with the accuracy truncated to an int. It
	 * returns null when no provider has a usable fix.
	 */
	public Store.FavouriteLocation getCurrentLocation()
	{

		Store.FavouriteLocation currentLoc = null;

		LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		List<String> l = lman.getAllProviders();
		for (String s : l) {
			Location loc = lman.getLastKnownLocation(s);
			if (loc != null) {
				if (loc.getLongitude() != 0 || loc.getLatitude() != 0) {
					Geocoder coder = new Geocoder(this.getApplicationContext());
					try {
						List<Address> results = coder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
						if (results != null && results.size() > 0) {
							Address a = results.get(0);

							currentLoc = Store.makeFavouriteLocation(a);
						}
					} catch (IOException e) {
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
		}

		return currentLoc;
	}



}
