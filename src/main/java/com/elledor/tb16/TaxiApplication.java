/*
 * Acts as the app-wide hub. It keeps shared state in static fields, loads and saves a Store as a
 * private XML file, and builds ServerCall requests for TaxiService. Replies come back through
 * processServerResponse, which posts to the main-thread handler; there the per-call
 * ServerResponseHandler checks for errors, shows dialogs and starts the next activity. Geocoding
 * replies are passed on as broadcasts, and push-connection events drive notifications and a
 * reconnect delay. Activities must report resume and pause so myTopActivity is known, and only one
 * visible call may be pending at a time.
 */
package com.elledor.tb16;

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

import com.elledor.tb16.activities.MainActivity;
import com.elledor.tb16.activities.MessageActivity;
import com.elledor.tb16.activities.OverviewActivity;
import com.elledor.tb16.activities.RegistrationActivity;
import com.elledor.tb16.activities.SplashActivity;
import com.elledor.tb16.activities.TaxiWaehlenActivity;
import com.elledor.tb16.service.TaxiButtonRequest;
import com.elledor.tb16.service.TaxiButtonResponse;
import com.elledor.tb16.service.TaxiService;
import com.elledor.tb16.utils.DateConversion;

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
	 * Log tag for every entry here, and also the tag of the partial wake lock created in
	 * setWakeLock.
	 */
	private static final String TAG = "Taxi-eng";

	/**
	 * Sent as the appid query parameter on both Yahoo geocoding URLs built below.
	 */
	final String YAHOOAPPID = new String("YOUR_YAHOO_APP_ID");

	public static final boolean DEBUG = true;

	public static final String PREFS_NAME = "MyPrefsFile";

	/**
	 * Each notification kind has its own id, so notify replaces only a notification of the same
	 * kind and cancel removes only that kind.
	 */
	static final int NOTIFICATION_ID_TAXI_PUSH = 1;
	static final int NOTIFICATION_ID_YELLOW_CARD = 2;
	static final int NOTIFICATION_ID_PUSH_ERROR = 3;
	/**
	 * The ongoing "push available" notification; doHandlePushConnectionEvent cancels it while the
	 * push error notification is shown.
	 */
	static final int NOTIFICATION_ID_PUSH_AVAILABLE = 10;

	public static final int TimeoutInterval = 15000;

	/**
	 * Static seed values that onCreate overwrites each time the process starts.
	 */
	public static int zipcode;
	public static int radarreichweite;
	public static int advanced_time = 7;
	public static boolean splashactive = false;
	/**
	 * Shared by the geocoding requests below, which read street, streetNumber and city from this
	 * object.
	 */
	public static Store.FavouriteLocation currentLocation = new Store.FavouriteLocation();
	/**
	 * Only logged in this class.
	 */
	public static int flagPolling = 0;

	/**
	 * Values stored in ServerCall.requesttype; a new ServerCall starts at ERequestTypeOther until
	 * a caller sets it.
	 */
	public static final int ERequestTypeOther = -1;
	public static final int ERequestTypeTaxiCall = 1;
	public static final int ERequestTypePollingTaxi = 2;
	public static final int ERequestTypeRegistration = 3;

	public static final int ResponseType_Radar = 1;

	/**
	 * Intervals in milliseconds; Interval_CheckContract is the splash delay used by
	 * makeSplashInvisible.
	 */
	public static final int Interval_RadarRequest = 5000;
	public static final int Interval_CheckContract = 4000;
	public static final int Interval_PositionRequest = 5000;
	
	/**
	 * Type codes sent with each HTTP request and handed back to parseHTTPResponse, which uses them
	 * to pick a broadcast action: 0 and 1 go to reverse geocoding, 2 and 3 to forward geocoding.
	 */
	public static final int RequestType_YahooReverseGeocoding = 0;
	public static final int RequestType_OSMReverseGeocoding = 1;
	public static final int RequestType_YahooGeocoding = 2;
	public static final int RequestType_OSMGeocoding=3;

	/**
	 * The same strings are written out literally in parseHTTPResponse, so both places must change
	 * together.
	 */
	public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";

	public static final String TREE_NAME = "dynoptions";

	/**
	 * The activity currently in the foreground, or null. A null value means the app is in the
	 * background: red cards are then ignored and push messages become notifications instead of
	 * dialogs.
	 */
	Activity myTopActivity;
	/**
	 * Set by processServiceCreated and cleared by processServiceDestroyed. While it is null,
	 * requests only trigger a service start.
	 */
	private TaxiService tService;

	public DataManager datamanager = new DataManager();

	/**
	 * The single visible call whose busy dialog is showing. doRequestServerCall refuses a second
	 * one, and processServiceCreated sends it again once the service exists.
	 */
	ServerCall pendingServerCall;
	/**
	 * Non-null exactly while the wake lock is held, which lets setWakeLock acquire and release
	 * only once each.
	 */
	private PowerManager.WakeLock pushWakeLock;
	private boolean m_allowRadar; // Stoppt die Radarabfrage
	private boolean m_running;
	private Store store;
	private String deviceID;
	/**
	 * Reconnect delay in milliseconds for the push connection, grown and reset by
	 * doHandlePushConnectionEvent.
	 */
	private int retryPushConnectionDelay;
	private long timeLastVersionCheck;

	/**
	 * Static so activities can call it from onResume with only their own context; the application
	 * instance is reached through getInstance.
	 */
	public static void handleTopActivityResumed(Activity activity) {
		TaxiApplication _this = getInstance(activity);
		_this.myTopActivity = activity;
		Log.d(TAG, "handleTopActivityResumed");
		Log.d(TAG, "FlagPolling: " + flagPolling);
	}

	/**
	 * Clears the reference only when the pausing activity is the recorded one, so a pause from
	 * some other activity cannot erase the current top.
	 */
	public static void handleTopActivityPaused(Activity activity) {
		TaxiApplication _this = getInstance(activity);
		Log.d(TAG, "handleTopActivityPaused");
		if (_this.myTopActivity == activity) {
			_this.myTopActivity = null;
			Log.d(TAG, "myTopActivity = null");
		}
	}

	/**
	 * Created with the application object on the main thread. The process* methods post to it so
	 * that dialogs and activity starts run there, whichever thread the service reports from.
	 */
	public final Handler handler = new Handler();

	/**
	 * Runs when the splash timer fires. It does nothing unless the splash screen still flags
	 * itself active, and it starts the next screen on top of myTopActivity.
	 */
	public void skipSplashActivity() {
		Log.d(TAG, "skipSplashActivity - Timer fires");
		if (splashactive == true) {
			Log.d(TAG, "start Overview on top of SplashActivity");
			// No request token means no taxi request is outstanding, so the overview opens;
			// otherwise the polling screen resumes with the saved city and time.
			if (DataManager.token == null)
				myTopActivity
						.startActivity(new Intent(myTopActivity,
								OverviewActivity.class));
			else
				startPollingActivity(myTopActivity);

		}
	}

	/**
	 * Schedules skipSplashActivity on the main handler after Interval_CheckContract, that is 4000
	 * ms.
	 */
	public void makeSplashInvisible() {
		Log.d(TAG, "makeSplashInvisible - StartTimer");
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				skipSplashActivity();
			}
		}, Interval_CheckContract);
	}

	/**
	 * Seeds the static location, radar range and zip code, allows the radar, loads the stored
	 * data, starts the service and resolves the device id so later calls get the cached value.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate()");
		TaxiApplication.currentLocation.latitude = 53;
		TaxiApplication.currentLocation.longitude = 10;
		TaxiApplication.radarreichweite = 7;
		TaxiApplication.zipcode = 22111;
		m_allowRadar = true;
		m_running = false;

		// Called for its side effect: the first call reads the XML file into the cached store
		// field, which several request methods later read directly.
		getStore();

		doStartService();

		String devid = getDeviceID();
		Log.d(TAG, "" + devid);

	}

	/**
	 * Returns the prefs file named PREFS_NAME. getDeviceID and doCheckYellowCard use a different
	 * file, named after this class's simple name.
	 */
	public SharedPreferences getSharedPreferences() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return settings;
	}

	/**
	 * Blocks further radar queries by clearing m_allowRadar.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.d(TAG, "Terminating App");
		stopRadarInfo();
	}

	/**
	 * Used wherever a call finds tService null. The service later hands itself over through
	 * processServiceCreated, which flushes any visible call.
	 */
	private void doStartService() {
		Log.i(TAG, "doStartService");
		startService(new Intent(this, TaxiService.class));
	}

	/**
	 * Only acts when the radar is blocked, marking it as not running; when it is allowed, this
	 * method does nothing.
	 */
	public void getRadarInfo() {
		if(m_allowRadar == false){
			Log.d(TAG, "getRadarInfo blocked");
			m_running = false;
		}
	}

	public void resetRadarInfo() {
		Log.d(TAG, "resetRadarInfo");
		m_allowRadar = true;
	}

	public void stopRadarInfo() {
		Log.d(TAG, "stopRadarInfo");

		m_allowRadar = false;
	}

	/**
	 * Static entry point so an activity can return to the splash screen without holding the
	 * application reference.
	 */
	public static void startSplashActivity(Activity activity) {
		TaxiApplication _this = getInstance(activity);
		_this.doStartSplashActivity();
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context rather
	 * than an activity; CLEAR_TOP drops the activities stacked above an existing splash instance.
	 */
	private void doStartSplashActivity() {
		startActivity(new Intent(this, SplashActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * One request and response round trip. It carries the screen that asked, the busy text, the
	 * callback, request and response data, and the transport result that the service fills in.
	 */
	public static class ServerCall {
		public static enum TransportError {
			NO_ERROR, //
			CANCELED, //
			GENERAL_ERROR, //
			ERROR_PREPARE_REQUEST, //
			ERROR_CONNECT, //
			ERROR_TRANSFER, //
			ERROR_PARSE_RESPONSE, //
		}

		Activity pendingActivity;
		/**
		 * When set, it takes precedence over busyDialogMessageResId in doRequestServerCall.
		 */
		String busyDialogMessage;
		int busyDialogMessageResId;
		ServerResponseHandler responseHandler;
		public TaxiButtonRequest.RequestBase requestData;
		public TaxiButtonResponse responseData;
		public int requesttype = ERequestTypeOther;
		public TransportError transportError;
		/**
		 * Pretty-printed request XML with the options element added; startTaxiEvaluate fills it,
		 * and it stays null if building it fails.
		 */
		public String xmlstring; // Fuer MoreOptions
		/**
		 * Set only for visible calls; processServerResponse dismisses it when this call is the
		 * pending one.
		 */
		AlertDialog busyDialog;
		/**
		 * The caller's own object, which the response handler casts back: a Store.UserData for
		 * registration and profile updates, a TaxiEvaluate for taxi requests.
		 */
		Object originalRequestData;
	}

	/**
	 * Starts the visible kind of call, which shows a non-cancelable busy dialog on the calling
	 * screen. Throwing when a call is already pending enforces the one-visible-call rule.
	 * processServerResponse posts its work to the handler, so when this runs on the main thread
	 * the assignment at the end is in place before the reply is matched against pendingServerCall.
	 */
	private void doRequestServerCall(ServerCall newServerCall) {
		if (pendingServerCall != null)
			throw new Error("this.pendingServerCall!=null");
		if (newServerCall != null) {
			AlertDialog.Builder adb = new AlertDialog.Builder(
					newServerCall.pendingActivity);
			adb.setCancelable(false);
			if (newServerCall.busyDialogMessage != null)
				adb.setMessage(newServerCall.busyDialogMessage);
			else
				adb.setMessage(newServerCall.busyDialogMessageResId);
			newServerCall.busyDialog = adb.show();
		}
		// When the service is missing, the call is not lost: it is kept in pendingServerCall and
		// sent by processServiceCreated.
		if (tService == null) {
			Log.i(TAG, "doRequestServerCall this.tService==null");
			doStartService();
		} else {
			tService.sendRequest(newServerCall);
		}
		pendingServerCall = newServerCall;
	}

	/**
	 * Builds the reverse lookup URL from the coordinates. For example, lat 53.5 and lon 10.0 give
	 * location=53.5,10.0, because String.valueOf(double) always prints a decimal point. The JSON
	 * reply comes back through parseHTTPResponse with type 0.
	 */
	public void doRequestYahooReverseGeocoding(double lat, double lon) {
		String request = new String("http://where.yahooapis.com/geocode?"
				+ "location=" + String.valueOf(lat) + ","
				+ String.valueOf(lon) + "&flags=J" + "&gflags=R" + "&appid="
				+ YAHOOAPPID);
		doHttpRequest(request, RequestType_YahooReverseGeocoding);
	}

	/**
	 * Reverse lookup through OpenStreetMap Nominatim; the reply comes back to parseHTTPResponse
	 * with type 1.
	 */
	public void doRequestOSMReverseGeocoding(double lat, double lon) {
		String request = new String(
				"http://nominatim.openstreetmap.org/reverse?"

				+ "format=json&" + "lat=" + String.valueOf(lat) + "&" + "lon="
						+ String.valueOf(lon) + "&" + "zoom=18&"
						+ "addressdetails=1");

		doHttpRequest(request, RequestType_OSMReverseGeocoding);

	}

	/**
	 * Forward lookup of currentLocation through Yahoo. currentLocation.street must be non-null
	 * here, since new String(null) throws.
	 */
	public void doRequestYahooGeocoding() {
		Log.d(TAG, "doRequestYahooGeocoding");
		
		// Entferne bei Strasse Leerzeichen
		
		String street = new String(currentLocation.street);
		// Spaces become '+' so the URL stays one token; for example "Lange Reihe" becomes
		// "Lange+Reihe". The second replaceAll below does the same for the city and any other
		// part.
		street = street.replaceAll(" ", "+");
		
		Log.d(TAG,"Street: " + street);
		Log.d(TAG,"Streetnumber: " + currentLocation.streetNumber);
		Log.d(TAG,"City: " + currentLocation.city);
		
		String request = new String("http://where.yahooapis.com/geocode?"
				
				+ "house="
				+ String.valueOf(currentLocation.streetNumber)
				+ "&street="
				+ street
				+ "&city="
				+ currentLocation.city 
				+ "&country=DE" 
				+ "&flags=J"
				+ "&appid="+ YAHOOAPPID);
				
		request = request.replaceAll(" ", "+");
		Log.d(TAG,"Request: " + request);
		doHttpRequest(request, RequestType_YahooGeocoding);
	}
	
	
	/**
	 * Forward lookup through Nominatim as one free-text query. Street "Lange Reihe", number "5"
	 * and city "Hamburg" give q=Lange+Reihe+5+Hamburg; a null part would appear as the text
	 * "null".
	 */
	public void doRequestOSMGeocoding()
	{
		
		Log.d(TAG, "doRequestOSMGeocoding");
		
		Log.d(TAG, "Streetnumber" + currentLocation.streetNumber);
		
		String address_string = (currentLocation.street + "+"
				+ currentLocation.streetNumber + "+" + currentLocation.city);
	
		
		address_string=address_string.replace(" ", "+");
		Log.d(TAG,"Adress: " + address_string);
		String request = new String("http://nominatim.openstreetmap.org/search?"
				+
				"q="+  address_string
				+ "&format=json");
				
		Log.d(TAG,"Request: " + request);
		doHttpRequest(request, RequestType_OSMGeocoding);
		
	}

	/**
	 * The hidden kind of call: no busy dialog and no pendingServerCall entry. If the service is
	 * not running, only a service start is requested, and this call is not queued for resending.
	 */
	private void doRequestHiddenServerCall(ServerCall newServerCall) {
		if (tService == null) {
			Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
			doStartService();
		} else {
			tService.sendRequest(newServerCall);
		}
		// Kein pendingServerCall
	}
	
	/**
	 * Same routing as the hidden calls: with no service, the URL is dropped and only a service
	 * start happens.
	 */
	private void doHttpRequest(String request, int type){
			if (tService == null) {
				Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
				doStartService();
			} else {
				tService.sendHttpRequest(request, type);
			}
		}

	/**
	 * Sends the raw JSON to listeners as the "jsonstring" extra. The action depends on the type:
	 * reverse lookups go out as the REVGEO action, forward lookups as the GEO action, and any
	 * other type sends nothing.
	 */
	public void parseHTTPResponse(String jsonresponse, int type) {
			/*
			 * (String jsonresponse, int type) jsonresponse ist String, der die
			 * Json enthaelt type 0 -> Reverse Yahoo type 1 -> Reverse OSM
			 * type 2 -> Geocoding Yahoo type 3 -> Geocoding OSM
			 */
			if ((type == RequestType_YahooReverseGeocoding) || (type== RequestType_OSMReverseGeocoding)) {
				// Für beide Fälle ist der Response ein Reverse Geocoding
				Log.d(TAG,"Yahoo oder OSM Reverse Geocoding"); 
				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction("com.elledor.taxibutton.intent.action.BROADCASTREVGEO");
				broadcastIntent.putExtra("jsonstring", jsonresponse);
				sendBroadcast(broadcastIntent);
			} else {
				if ((type == RequestType_YahooGeocoding) || (type== RequestType_OSMGeocoding))
				{
					Log.d(TAG,"Yahoo oder OSM Geocoding"); 
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.elledor.taxibutton.intent.action.BROADCASTGEO");
					broadcastIntent.putExtra("jsonstring", jsonresponse);
					sendBroadcast(broadcastIntent);
				}
			}
		}

	/**
	 * Registration counts as done only when both the stored user id and the password are present
	 * and non-empty.
	 */
	private boolean doCheckIsRegistered() {
		getStore();
		return store != null && store.userData != null
				&& store.userData.userId != null
				&& store.userData.password != null
				&& store.userData.userId.length() != 0
				&& store.userData.password.length() != 0;
	}

	/**
	 * Finishes the calling screen first so that back navigation does not return to it from the
	 * registration screen.
	 */
	private void doStartRegistrationActivityIfNeeded(Activity pendingActivity) {
		if (!doCheckIsRegistered()) {
			pendingActivity.finish();
			startActivity(new Intent(this, RegistrationActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
	}

	/**
	 * A registered user only gets the service (re)started; an unregistered one is sent to
	 * registration.
	 */
	public void handleMainActivityStart(Activity pendingActivity,
			boolean doPerformVesionCheck) {
		if (!doCheckIsRegistered()) {
			doStartRegistrationActivityIfNeeded(pendingActivity);
		} else {
			doStartService();
		}
	}

	/**
	 * The dialog can be cancelled, and OK just closes it, so the user stays on the current screen.
	 */
	private void doShowErrorDialog(Activity pendingActivity, String title,
			String message) {
		new AlertDialog.Builder(pendingActivity).setTitle(title)
				.setMessage(message).setCancelable(true).setPositiveButton(
						R.string.Button_OK, null).show();
	}

	/**
	 * The dialog cannot be cancelled, and OK leads to doStartHomeScreen, which leaves the app.
	 */
	private void doShowErrorDialogAndExit(Activity pendingActivity,
			String title, String message) {
		new AlertDialog.Builder(pendingActivity).setTitle(title)
				.setMessage(message).setCancelable(false).setPositiveButton(
						R.string.Button_OK,
						new MyStartHomeScreenClickListener()).show();
	}

	/**
	 * Opens the launcher home screen and finishes the foreground activity, if there is one.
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

	class MyStartHomeScreenClickListener implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			doStartHomeScreen();
		}
	}

	/**
	 * Builds a message such as "locked until %s". The ISO time is parsed, formatted with the
	 * pattern from resIdTimeFormat, and inserted with String.format. If parsing fails, the raw ISO
	 * string is inserted as it is.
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
		}
		String message = String.format(getText(resIdMessage).toString(),
				dateString);
		return message;
	}

	/**
	 * A red card means the server reports the user as locked. The dialog is shown only while some
	 * activity is in front, and its OK leaves the app.
	 */
	private void doShowError_RedCard(String isoTimeString) {
		if (myTopActivity == null) {
			Log.d(TAG, "ignore RedCard in back ground");
			// bei erhalt einer push nachricht im hintergrund nicht die normalen
			// warnungen anzeigen sonden nur eine push nachricht
			return;
		}
		String message = doGetTextWithDate(
				R.string.Alert_UserLockedTill_Message,
				R.string.Alert_UserLockedTill_TimeFormat, isoTimeString);
		new AlertDialog.Builder(myTopActivity).setTitle(
				R.string.Alert_UserLockedTill_Title).setMessage(message)
				.setCancelable(false).setPositiveButton(R.string.Button_OK,
						new MyStartHomeScreenClickListener()).show();
	}

	/**
	 * Returns true when it has already shown something: a transport failure gives an exit dialog
	 * with the enum name appended, and a USER_LOCKED error gives the red card. Other server errors
	 * return false so that doTestResponseErrorAndShowErrorDialog can report them.
	 */
	private boolean doTestTransportErrorAndShowErrorDialog(
			ServerCall serverCall) {
		if (serverCall.transportError != ServerCall.TransportError.NO_ERROR) {
			doShowErrorDialogAndExit(serverCall.pendingActivity,
					getText(R.string.Alert_InternalError_Title).toString(),
					getText(R.string.Alert_InternalError_Message).toString()
							+ "\n" + serverCall.transportError.toString());
			return true;
		} else {
			if (serverCall.responseData != null) {
				if (serverCall.responseData.error != null) {
					switch (TaxiButtonResponse.ErrorCodes
							.fromInt(serverCall.responseData.error.errorid)) {
					case USER_LOCKED:
						doShowError_RedCard(serverCall.responseData.error.value);
						return true;
					default:
						break;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Maps an XML field name from the server to a localized label for error texts. The dest* names
	 * reuse the labels of the pickup fields, and an unknown name is shown unchanged.
	 */
	private String doFormatWithLocalizedFieldName(int msgResId,
			String xmlFieldName) {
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
		String msg = String.format(getText(msgResId).toString(),
				localizedFieldName);
		return msg;
	}

	/**
	 * Returns true whenever it has reported a problem. A missing response is turned into a parse
	 * error, and an unknown error id gives an internal-error exit dialog showing the id and value.
	 * Known codes pick their own title and message; LOGIN_FAILED, NO_MORE_REGISTRATIONS_ALLOWED
	 * and TO_MANY_UNANSWERED_REQUESTS force the exit dialog even when the caller passed false.
	 */
	private boolean doTestResponseErrorAndShowErrorDialog(ServerCall serverCall,
			boolean exitOnError) {
		final TaxiButtonResponse response = serverCall.responseData;
		if (response == null) {
			// Marking the call as a parse failure lets the transport check show its dialog with
			// ERROR_PARSE_RESPONSE named.
			serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
			doTestTransportErrorAndShowErrorDialog(serverCall);
			return true;
		} else if (response.error != null) {
			final TaxiButtonResponse.ErrorCodes error = TaxiButtonResponse.ErrorCodes
					.fromInt(response.error.errorid);
			if (error == null) {
				doShowErrorDialogAndExit(serverCall.pendingActivity,
						getText(R.string.Alert_InternalError_Title).toString(),
						getText(R.string.Alert_InternalError_Message)
								.toString()
								+ "\nid=" + response.error.errorid + "\n"
								+ response.error.value);
				return true;
			}
			boolean skipDefaultTitle = false;
			int titleResId = 0;
			int msgResId = 0;
			String title = null;
			String msg = null;
			switch (error) {
			case USER_LOCKED:
				// spezial: redcard wird nicht als error angezeigt sondern als
				// info
				doShowError_RedCard(serverCall.responseData.error.value);
				return true;
			case GENERAL:
				titleResId = R.string.Alert_GeneralError_Title;
				msgResId = R.string.Alert_GeneralError_Message;
				break;
			case LOGIN_FAILED:
				exitOnError = true;
				titleResId = R.string.Alert_UserLoginFailed_Title;
				msgResId = R.string.Alert_UserLoginFailed_Message;
				break;
			case INVALID_REQUEST_PARAM:
				titleResId = R.string.Alert_InvalidParameter_Title;
				msgResId = R.string.Alert_InvalidParameter_Message;
				// The error value names the offending field, for example "phone", which is shown
				// with its localized label.
				msg = doFormatWithLocalizedFieldName(msgResId,
						serverCall.responseData.error.value);
				break;
			case MISSING_REQUEST_PARAM:
				titleResId = R.string.Alert_MissingParameter_Title;
				msgResId = R.string.Alert_MissingParameter_Message;
				msg = doFormatWithLocalizedFieldName(msgResId,
						serverCall.responseData.error.value);
				break;
			case NO_MORE_REGISTRATIONS_ALLOWED:
				exitOnError = true;
				titleResId = R.string.Alert_NoMoreRegistrationsAllowed_Title;
				msgResId = R.string.Alert_NoMoreRegistrationsAllowed_Message;
				break;
			case TO_MANY_UNANSWERED_REQUESTS:
				exitOnError = true;
				titleResId = R.string.Alert_ToManyUnansweredRequests_Title;
				// The error value is an ISO time, presumably when requests are allowed again,
				// shown through doGetTextWithDate.
				msg = doGetTextWithDate(
						R.string.Alert_ToManyUnansweredRequests_Message,
						R.string.Alert_ToManyUnansweredRequests_TimeFormat,
						serverCall.responseData.error.value);
				break;
			default:
				break;
			}
			if (!skipDefaultTitle) {
				// Codes without a title of their own, such as the default branch, fall back to the
				// internal-error title.
				if (titleResId == 0)
					titleResId = R.string.Alert_InternalError_Title;
				title = getText(titleResId).toString();
			}
			if (msg == null) {
				if (msgResId != 0) {
					msg = getText(msgResId).toString();
				} else {
					// Fallback text for codes without a message: the internal-error text followed
					// by the enum name, the numeric id and the server value, each on its own line.
					msg = getText(R.string.Alert_InternalError_Message)
							.toString()
							+ "\nid=" + error + "\n"
							+ response.error.errorid + "\n"
							+ response.error.value;
				}
			}
			if (exitOnError) {
				doShowErrorDialogAndExit(serverCall.pendingActivity, title, msg);
			} else {
				doShowErrorDialog(serverCall.pendingActivity, title, msg);
			}
			return true;
		}
		return false;
	}

	/**
	 * The cast succeeds only when this class is the process's Application object.
	 */
	public static TaxiApplication getInstance(Context context) {
		return (TaxiApplication) context.getApplicationContext();
	}

	/**
	 * Callback run on the main thread by processServerResponse once a reply or failure for its
	 * call is known.
	 */
	interface ServerResponseHandler {
		void handleServerResponse(ServerCall serverCall);
	}

	/**
	 * Creates an empty user record on first use, filled with the SIM's line number. The record is
	 * only kept in memory until something calls doStoreAppData.
	 */
	public Store.UserData getUserData() {
		Store myStore = getStore();
		if (myStore.userData == null) {
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			myStore.userData = new Store.UserData();
			myStore.userData.phone = tm.getLine1Number();
		}
		return myStore.userData;
	}

	/**
	 * The wake lock is acquired at most once and released at most once. Push receiver registration
	 * on the service follows it, so tService must be set when this is called.
	 */
	public void setWakeLock(boolean lock) {
		if (lock) {
			if (pushWakeLock == null) {
				pushWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
						.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				pushWakeLock.acquire();
				// Pushregistrierung etablieren
				tService.registerReceiver();
				Log.d(TAG, "!!!!!!!!!!!!!!pushWakeLock active!");
			}
		} else if (!lock && pushWakeLock != null) {
			pushWakeLock.release();
			pushWakeLock = null;
			tService.unregisterReceiver();
		}
	}

	/**
	 * Returns the live stored list; it is null until the first favourite is added.
	 */
	public List<Store.FavouriteLocation> getFavouriteLocations() {
		Store myStore = getStore();
		return myStore.favorits;
	}

	/**
	 * Sorts the stored list in place in ascending lastTour order and then reverses it, so the
	 * newest tour comes first. For example, tours 10:00, 12:00 and none end up as 12:00, 10:00,
	 * none.
	 */
	public List<Store.Taxi> getTaxiHistory() {
		Store myStore = getStore();
		if (myStore.taxis != null) {
			Collections.sort(myStore.taxis, new Comparator<Store.Taxi>() {
				@Override
				public int compare(Store.Taxi t1, Store.Taxi t2) {
					// A taxi without lastTour counts as the oldest one.
					if (t1.lastTour == null || t2.lastTour == null)
						return (t1.lastTour == null ? 0 : 1) - (t2.lastTour == null ? 0 : 1);
					return t1.lastTour.compareTo(t2.lastTour);
				};
			});
			Collections.reverse(myStore.taxis);
		}
		return myStore.taxis;
	}

	/**
	 * Sends a visible registration call. updateFlag is sent as "1" or "0". The caller's UserData
	 * travels as originalRequestData and receives the credentials when the reply arrives.
	 */
	public void startRegistration(Activity activity, final Store.UserData userData,
			boolean updateFlag) {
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
		if (updateFlag) {
			r.update = new String("1");
		} else {
			r.update = new String("0");
		}
		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.requestData = r;
		doRequestServerCall(newServerCall);
	}

	/**
	 * On success it copies the server-issued user name, password and push data into the caller's
	 * UserData, makes that object the stored user, writes the file, restarts the service and opens
	 * the overview as a fresh task.
	 */
	private void doHandleResponse_Registration(ServerCall serverCall) {
		Store.UserData newUserData = (Store.UserData) serverCall.originalRequestData;
		if (doTestTransportErrorAndShowErrorDialog(serverCall)
				|| doTestResponseErrorAndShowErrorDialog(serverCall, false))
			return;
		TaxiButtonResponse response = serverCall.responseData;
		// A successful reply without a registration block is reported as a parse error.
		if (response.registration == null) {
			serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
			doTestTransportErrorAndShowErrorDialog(serverCall);
			return;
		}
		newUserData.userId = response.registration.username;
		newUserData.password = response.registration.password;
		newUserData.androidPushRegistrationData = response.registration.androidPushRegistrationData;

		Log.d(TAG, "PushregistrationData");
		Log.d(TAG, "deviceid: "
				+ newUserData.androidPushRegistrationData.deviceid);
		Log.d(TAG, "xmppid: " + newUserData.androidPushRegistrationData.xmppid);
		Log.d(TAG, "xmpport: "
				+ newUserData.androidPushRegistrationData.xmpport);
		Log.d(TAG, "xmppserver: "
				+ newUserData.androidPushRegistrationData.xmppserver);
		Log.d(TAG, "xmppservice: "
				+ newUserData.androidPushRegistrationData.xmppservice);

		Store myStore = getStore();
		myStore.userData = newUserData;
		doStoreAppData();
		doStartService();
		startActivity(new Intent(this, OverviewActivity.class).addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	// Liest einen String aus dem JSONObject, null falls nicht vorhanden
	public String getJSONString(JSONObject job, String key) {
		String result;
		try { 
			result = job.getString(key); 
		} catch (JSONException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	// Fuege Optionen in XML-File ein
	public void attachOptionsToRoot(Document doc) {
		Element root = doc.getRootElement();
		Element options = new Element("options");
		root.addContent(options);
		Element subnode;

		JSONArray formdata = DataManager.jarrMoreOptions;

		for (int i = 0; i < (formdata).length(); i++) {
			try {
				JSONArray header = formdata.getJSONArray(i);

				String typname = (String) header.get(0);

				// Einfache Widgets: Text, Select, Checkboxen, Datumsfeld
				if ((typname.equals("text"))
						|| (typname.equals("select"))
						|| (typname.equals("checkbox"))
						|| (typname.equals("date"))) {

					JSONObject widget = (JSONObject) header.get(1);
					String xmlname = getJSONString(widget, "name");

					String answer = getJSONString(widget, "answer");

					if (answer != null) {
						Log.d(TAG, "Answer ungleich null");
						options.addContent(new Element(xmlname).setText(answer));
					} else {
						Log.d(TAG, "Answer ist null");
					}

				} else {
					// Check fuer Multiples
					if (typname.equals("multiple")) {
						// Hole Widgetname
						JSONObject widget = (JSONObject) header.get(1);
						String xmlname = getJSONString(widget, "name");
						String answer = getJSONString(widget, "answer");
						if (answer != null) {
							// A multiple answer "a,b" gives a name element holding value a and
							// value b. An answer of just "," splits to an empty array, because
							// Java drops trailing empty strings, so no element is added.
							String[] separated = answer.split(",");

							// Fill xml-file
							if (separated.length > 0) {
								subnode = new Element(xmlname);
								options.addContent(subnode);
								for (int k = 0; k < separated.length; k++) {
									String value = separated[k];
									subnode.addContent(new Element("value")
											.setText(value));
								}
							}
							Log.d(TAG, "Answer ungleich null");
						} else {
							Log.d(TAG, "Answer ist null");
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG, "JSONException");
			}
		}
	}

	/**
	 * Sends a visible taxi request. Credentials and app fields are set on a clone, so the caller's
	 * object stays as originalRequestData. The request XML is parsed, extended with the options
	 * from attachOptionsToRoot and re-serialized into xmlstring. It reads the store field
	 * directly, so the store must already hold user data.
	 */
	public void startTaxiEvaluate(Activity activity,
			final TaxiButtonRequest.TaxiEvaluate data) {
		ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_TaxiEvaluate;
		newServerCall.pendingActivity = activity;
		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.requesttype = ERequestTypeTaxiCall;
		newServerCall.responseHandler = new ServerResponseHandler() {
			@Override
			public void handleServerResponse(ServerCall serverCall) {
				doHandleResponse_TaxiEvaluate(serverCall);
			}
		};
		newServerCall.originalRequestData = data;
		TaxiButtonRequest.TaxiEvaluate r = (TaxiButtonRequest.TaxiEvaluate) data.clone();
		r.username = store.userData.userId;
		r.password = store.userData.password;
		r.version = DataManager.bundleVersion;
		r.pushtoken = DataManager.pushToken;
		r.bundleid = DataManager.bundleid;
		newServerCall.requestData = r;

		String xmldata = r.toXML();

		Log.d(TAG, "Anfang XML Daten");
		Log.d(TAG, "XML length: " + xmldata.length());
		Log.d(TAG, "Ende XML Daten");
		// JSON-Optionen an das XML-Dokument anhaengen
		SAXBuilder builder = new SAXBuilder();

		// If the XML cannot be parsed, the error is only logged; xmlstring stays null and the call
		// is still sent.
		try {
			org.jdom.Document document;
			Reader reader = new StringReader(xmldata);
			document = builder.build(reader);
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
	 * Reopens the polling screen from the saved city and time. savedTime must be the decimal
	 * millisecond string written by doHandleResponse_TaxiEvaluate; Long.parseLong throws on null
	 * or on any other text.
	 */
	public void startPollingActivity(Activity pendingActivity){
		
		Intent i = new Intent(pendingActivity, TaxiWaehlenActivity.class);
		String city;
		String time;
		long parsedTime;
		
		city= DataManager.savedCity;
		time=DataManager.savedTime;
		
		parsedTime = Long.parseLong(time);
		
		i.putExtra("city", city);
		i.putExtra("time", parsedTime);
		pendingActivity.startActivity(i);				
}
	
	
	/**
	 * Any error deletes the saved request token so that the splash screen no longer resumes
	 * polling. On success it saves the token, stores the city and pickup time for later restarts,
	 * and opens the polling screen.
	 */
	void doHandleResponse_TaxiEvaluate(ServerCall serverCall) {
		Log.d(TAG, "doHandleResponse_TaxiEvaluate");

		/*
		 * Loesche Anfragezeit und gespeicherte Stadt
		 */
		DataManager.dateTime = null;
		DataManager.strTime = null;

		if (doTestTransportErrorAndShowErrorDialog(serverCall)) {
			DataManager.deleteRequestToken(serverCall.pendingActivity);
			return;
		} else if (doTestResponseErrorAndShowErrorDialog(serverCall, false)) {
			DataManager.deleteRequestToken(serverCall.pendingActivity);
			return;
		} else {
			
			Intent i = new Intent(serverCall.pendingActivity, TaxiWaehlenActivity.class);
			
			
			if(serverCall.responseData.taxicall!=null){
				Log.d(TAG, "Requesttoken is: "+serverCall.responseData.taxicall.requesttoken);
				DataManager.saveRequestToken(this, serverCall.responseData.taxicall.requesttoken);
			}else{
				Log.d(TAG, "Taxicall is nil");
			}
			// Uebergabe der Parameter an TaxiWaehlenActivity
			TaxiButtonRequest.TaxiEvaluate request = (TaxiButtonRequest.TaxiEvaluate) serverCall.requestData;
			// Without a pickup time, or if the time cannot be parsed, the current time is used.
			long time = System.currentTimeMillis();
			if (request.pickuptime != null) {
				try {
					time = DateConversion.convertFromIsoTimeString(
							request.pickuptime).getTime();
				} catch (ParseException e) {
				}
			}
			i.putExtra("city", request.city);
			i.putExtra("time", time);
			
			/* Speichere angefragte Stadt und Zeit:
			time muss in einen String umgewandelt werden.*/
			DataManager.saveRequestTimeAndCity(serverCall.pendingActivity, new String(""+time), request.city);
			
			serverCall.pendingActivity.startActivity(i);

		}
	}

	/**
	 * A hidden GetTaxis call with only the credentials, carrying no handler and no response
	 * object. processServerResponse then only runs doCheckYellowCard, which returns at once on
	 * null.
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
	 * Sent without waiting for an answer. The user goes back to the splash screen right away, and
	 * a toast names the taxi.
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
		String fmt = getText(R.string.TOAST_Taxi_StoredAsFavourite).toString();
		String txt = String.format(fmt, taxi.nickName);
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The caller's report is cloned before the credentials are added, and the call is sent hidden
	 * like startSetFavorite.
	 */
	public void startReportMisuse(final TaxiButtonRequest.Misuse missuse, Store.Taxi taxi) {
		ServerCall newServerCall = new ServerCall();
		TaxiButtonRequest.Misuse r = (TaxiButtonRequest.Misuse) missuse.clone();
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
	 * Hidden, so polls need no busy dialog and can run while a visible call is pending;
	 * doHandleResponse_GetTaxis filters out stale replies.
	 */
	public void startGetTaxis(TaxiWaehlenActivity pendingActivity) {
		ServerCall newServerCall = new ServerCall();
		newServerCall.pendingActivity = pendingActivity;
		newServerCall.requesttype = ERequestTypePollingTaxi;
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

	private void doHandleResponse_GetTaxis(ServerCall serverCall) {
		// While a different visible call is in progress, poll results are dropped so they do not
		// interfere with it.
		if ((pendingServerCall != null) && (pendingServerCall != serverCall)) {
			Log.v(TAG, "Ignore doHandleResponse_GetTaxis other event pending");
			return;
		}
		// A reply for a screen that is no longer in front is dropped, which also keeps
		// handleGetTaxis from running on a paused screen.
		if (myTopActivity != serverCall.pendingActivity) {
			Log.v(TAG, "Ignore doHandleResponse_GetTaxis screen not active");
			return;
		}
		((TaxiWaehlenActivity) serverCall.pendingActivity)
				.handleGetTaxis(serverCall.responseData);
	}

	/**
	 * Makes no server call: the taxi is recorded in the history, and after confirmation the user
	 * returns to the splash screen.
	 */
	public void startCallTaxi(Activity pendingActivity, final Store.Taxi taxi) {
		this.doAddTaxi(taxi);
		String message = String.format(getText(
				R.string.Alert_SelectTaxiConfirmation_Message) + "", taxi.nickName);
		new AlertDialog.Builder(pendingActivity).setTitle(
				R.string.Alert_SelectTaxiConfirmation_Title).setMessage(message)
				.setCancelable(false).setPositiveButton(R.string.Button_OK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								doStartSplashActivity();
							}
						}).show();

	}

	private void doHandleResponse_CallTaxi(ServerCall serverCall) {
	}

	/**
	 * Sends the changed name and phone in a Register request as a visible call, without the app
	 * and push fields that startRegistration sets.
	 */
	public void startSetUserData(Activity activity, Store.UserData userData) {
		ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_UpdateProfile;
		newServerCall.pendingActivity = activity;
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
	 * Keeps the stored credentials and push data and takes the rest from the edited record, so the
	 * stored user must already exist. The edited object becomes the stored user and is written
	 * out.
	 */
	void doHandleResponse_UserData(ServerCall serverCall) {
		Store.UserData newUserData = (Store.UserData) serverCall.originalRequestData;
		if (doTestTransportErrorAndShowErrorDialog(serverCall)
				|| doTestResponseErrorAndShowErrorDialog(serverCall, false))
			return;
		Store myStore = getStore();
		Store.UserData userData = myStore.userData;
		newUserData.userId = myStore.userData.userId;
		newUserData.password = myStore.userData.password;
		newUserData.androidPushRegistrationData = myStore.userData.androidPushRegistrationData;
		myStore.userData = newUserData;
		doStoreAppData();
		doStartSplashActivity();
	}

	//Diese Methode soll die Liste der Favoriten nach Haeufigkeit sortieren
	
	public void sortFavorites()
	{
		// Sortiere die Liste aufbauend auf fctlist
		
		Store myStore=getStore();
		
		if((myStore.favorits!=null)&&(myStore.favcounters!=null)){
			List<Store.FavouriteLocation> favs = myStore.favorits;
			List<Store.Haeufigkeit> fcts = myStore.favcounters;
			int anzahlfavorits = favs.size();
			int anzahlcounter = fcts.size();
			if(anzahlfavorits==anzahlcounter)
			{
				Log.d(TAG, "Unsortierte Liste");
				/* Check unsortierter Liste. */
				for(int index=0;index<anzahlfavorits;index++)
				{
					Store.FavouriteLocation loc = favs.get(index);
					Store.Haeufigkeit ha = fcts.get(index);
					if((loc!=null)&&(ha!=null))
					{
						Log.d(TAG,loc.city + " " + loc.street + " " + loc.streetNumber + " " + ha.counter);
					}
				}
				/*Bubble-Sort */
				boolean unsortiert=true;
				// Passes repeat until one makes no swap. Counts [1,3,2] become [3,1,2] and then
				// [3,2,1] in the first pass; the second pass finds no swap. Equal counts never
				// swap, so their order is kept.
				while(unsortiert==true)
				{
					unsortiert=false;
					for(int i=0; i<(fcts.size()-1); i++)
					{
						Store.Haeufigkeit fct= fcts.get(i);
						Store.Haeufigkeit next_fct=fcts.get(i+1);
						int counter1 = fct.counter;
						int counter2 = next_fct.counter;
						if(counter1<counter2)
						{
							// Vertausche nun die Eintraege
							Collections.swap(favs,i,i+1);
							Collections.swap(fcts,i,i+1);
							
							unsortiert=true;
						}
					}
				}
				doStoreAppData();
				
				/* Check sortierter Liste. */
				for(int index=0;index<anzahlfavorits;index++)
				{
					Store.FavouriteLocation loc = favs.get(index);
					Store.Haeufigkeit ha = fcts.get(index);
					if((loc!=null)&&(ha!=null))
					{
						Log.d(TAG,loc.city + " " + loc.street + " " + loc.streetNumber + " " + ha.counter);
					}
				}
			}
		}
	}
	
	/**
	 * Counts a use of an address. A new address is appended to both lists with count 1, saved and
	 * announced by a toast; a known one has its counter raised. Empty or null street, number or
	 * city change nothing. The list is always re-sorted at the end.
	 */
	public void addFavoriteLocation(final Store.FavouriteLocation newLocation) {
		Log.d(TAG, "addFavoriteLocation");
		final Store.FavouriteLocation add = newLocation.clone();
		Store myStore = getStore();
		if (myStore.favorits == null) {
			myStore.favorits = new ArrayList<Store.FavouriteLocation>(10);
		}
		
		if(myStore.favcounters==null)
		{
			myStore.favcounters=new ArrayList<Store.Haeufigkeit>(10);
		}
		
		List<Store.Haeufigkeit> fcts = myStore.favcounters;
		int anzahlcounter = fcts.size();
		
		if((newLocation!=null)&&(newLocation.street!=null)&&(newLocation.streetNumber!=null)&&(newLocation.city!=null))
		{	
		
		if((newLocation.street.equals(""))||(newLocation.streetNumber.equals(""))||(newLocation.city.equals("")))
		{
			// Keine Daten, bearbeite Liste nicht
		}
		else
		{
		
			// Generiere Identifier
			String identifier= new String(newLocation.street+newLocation.streetNumber+newLocation.city);
			boolean gefunden=false;
			for(int j=0;j<anzahlcounter;j++)
			{
					Store.Haeufigkeit fct = fcts.get(j);
					if(fct!=null)
					{
						if(fct.identifier.equals(identifier))
						{
							gefunden=true;
							// A raised count reaches the file only through the save in
							// sortFavorites, which happens only when both lists have the same
							// size.
							fct.counter++;
							Log.d(TAG,"Erhoeht: " + fct.identifier + " auf " + fct.counter);
						}
					}
			
			}
			if(!gefunden)
			{
					/* Neuen Identifier erstellen */
					Store.Haeufigkeit newfavcounter= new Store.Haeufigkeit();
					newfavcounter.identifier = identifier;
					newfavcounter.counter = 1;
					myStore.favorits.add(add);
					myStore.favcounters.add(newfavcounter);
					Log.d(TAG,"Neu: " + newfavcounter.identifier + " auf " + newfavcounter.counter);
					doStoreAppData();
					String fmt = getText(R.string.TOAST_Location_StoredAsFavourite).toString();
					String txt = String.format(fmt, add.street + " " + add.streetNumber);
					Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
		}
		}
		}
		sortFavorites(); // Rufe Sortierung auf
		
		
		
	}
	
	/* Methode, um Konsistenz zwischen Favoriten und FavouriteCounter herzustellen, bei Update auf jeweilige neue Version */
	public void checkFavListCompatibility(){
		Log.d(TAG,"Compatibility-Check");
		Store myStore = getStore();
		if (myStore.favorits == null) {
			myStore.favorits = new ArrayList<Store.FavouriteLocation>(10);
		}
		
		if(myStore.favcounters==null)
		{
			myStore.favcounters=new ArrayList<Store.Haeufigkeit>(10);
		}
		
		List<Store.FavouriteLocation> favs = myStore.favorits;
		List<Store.Haeufigkeit> fcts = myStore.favcounters;
		
		int anzahlfavorits = favs.size();
		int anzahlcounter = fcts.size();
		
		for(int i=0; i<anzahlfavorits;i++){
			Store.FavouriteLocation loc = favs.get(i);
			if((loc!=null)&&(loc.street!=null)&&(loc.streetNumber!=null)&&(loc.city!=null))
			{
					String identifier = loc.street + loc.streetNumber + loc.city;
					boolean gefunden = false;
					for(int j=0;j<anzahlcounter; j++)
					{
						Store.Haeufigkeit fct= fcts.get(j);
						if((fct!=null)&&(fct.identifier.equals(identifier)))
						{
							gefunden=true;
						}
					}
					if(gefunden==false)
					{
						Store.Haeufigkeit newfavcounter= new Store.Haeufigkeit();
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
	 * Taxis are identified by nickId. A known taxi gets its phone and nickname updated and keeps
	 * the later lastTour; an unknown one is appended as a clone. The store is written in both
	 * cases.
	 */
	public void doAddTaxi(final Store.Taxi newTaxi) {
		Store.Taxi add = newTaxi.clone();
		boolean inList = false;
		Store myStore = getStore();
		if (myStore.taxis != null) {
			final int count = myStore.taxis.size();
			for (int i = 0; i < count; i++) {
				Store.Taxi old = myStore.taxis.get(i);
				if (old.nickId.equals(add.nickId)) {
					inList = true;
					old.phone = add.phone;
					old.nickName = add.nickName;
					if (old.lastTour == null || old.lastTour.before(add.lastTour)) {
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

	public void storeAppData() {
		doStoreAppData();
	}

	/**
	 * Kept in the app's private file storage through openFileOutput and openFileInput.
	 */
	static final private String STORE_FILE_NAME = "TaxiButtonData.xml";

	/**
	 * Rewrites the whole store file. It does nothing before the store is loaded, and write errors
	 * are only logged.
	 */
	private void doStoreAppData() {
		if (store != null) {
			try {
				FileOutputStream fos = openFileOutput(STORE_FILE_NAME,
						MODE_PRIVATE);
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
	 * Loads the store once and caches it. A missing or unreadable file yields an empty Store, and
	 * later calls do not read the file again.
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
	 * Uses the telephony device id and caches it for the process. When no usable id comes back, an
	 * id of the form "Emulator" plus the current milliseconds is created once and kept in prefs,
	 * so it stays the same across restarts.
	 */
	public String getDeviceID() {
		if (deviceID == null) {

			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			deviceID = tm.getDeviceId();
			Log.i(TAG, "deviceID=" + deviceID);
			if (deviceID == null || deviceID.equals("000000000000000")) // Falls kein Telefon verbaut
			{
				SharedPreferences pref = getSharedPreferences(getClass()
						.getSimpleName(), MODE_PRIVATE);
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
	 * Can be called from any thread. On the main thread it first closes the busy dialog and clears
	 * pendingServerCall, so that the response handler may start a new visible call without the
	 * one-call Error, and then checks the yellow-card count.
	 */
	public void processServerResponse(final ServerCall serverCall) {
		handler.post(new Runnable() {
			@Override
			public void run() {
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
	 * Stores any change of the server's yellow-card count, starting from a stored 0, but notifies
	 * only on an increase. With 1 stored, a 2 notifies and a 0 is saved silently.
	 */
	private void doCheckYellowCard(TaxiButtonResponse response) {
		if (response == null || response.yellowCardCount == null)
			return;

		final int newYellowCardCount = response.yellowCardCount;
		SharedPreferences pref = getSharedPreferences(getClass()
				.getSimpleName(), MODE_PRIVATE);
		int oldYellowCardCount = pref.getInt("yellowCardCount", 0);
		if (newYellowCardCount == oldYellowCardCount)
			return;

		final SharedPreferences.Editor ed = pref.edit();
		ed.putInt("yellowCardCount", newYellowCardCount);
		ed.commit();

		if (newYellowCardCount > oldYellowCardCount) {
			CharSequence statusTitle = getText(R.string.Notifification_YellowCardReceived_StatusTitle);
			CharSequence notificationTitle = getText(R.string.Notifification_YellowCardReceived_Title);
			CharSequence notificationMessage = getText(R.string.Notifification_YellowCardReceived_Message);
			CharSequence longTitle = getText(R.string.Alert_YellowCardReceived_Title);
			CharSequence longMessage = getText(R.string.Alert_YellowCardReceived_Message);
			CharSequence longButton = getText(R.string.Button_OK);

			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			Notification notification = new Notification(
					R.drawable.icon_push_notification, statusTitle, System
							.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_ALL;
			Intent notificationIntent = new Intent(this,
					MessageActivity.class).addFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("titel", longTitle)
					.putExtra("message", longMessage).putExtra("button",
							longButton);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
			// extras, so tapping shows the latest text.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(this, notificationTitle,
					notificationMessage, contentIntent);
			notificationManager.notify(NOTIFICATION_ID_YELLOW_CARD,
					notification);
		}
	}

	/**
	 * In the foreground the message appears as a plain dialog. In the background it becomes an
	 * auto-cancelling notification that opens MessageActivity with title, message and button text.
	 */
	private void doHandlePushMessage(TaxiButtonResponse.PushMessage pushMsg) {
		Log.d(TAG, "doHandlePushMessage");
		if (myTopActivity != null) {
			new AlertDialog.Builder(myTopActivity).setMessage(pushMsg.message)
					.setPositiveButton(R.string.Button_OK, null).show();
		} else {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			Notification notification = new Notification(
					R.drawable.icon_push_notification,
					getText(R.string.Notification_StatusTitle_TAXI_PUSH),
					System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_ALL;
			Intent notificationIntent = new Intent(this, MessageActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("titel",
							getText(R.string.Notification_AlertTitle_TAXI_PUSH))
					.putExtra("message", pushMsg.message).putExtra("button",
							getText(R.string.Button_OK));
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			notification.setLatestEventInfo(this,
					getText(R.string.Notification_StatusTitle_TAXI_PUSH),
					pushMsg.message, contentIntent);
			notificationManager.notify(NOTIFICATION_ID_TAXI_PUSH, notification);
		}
	}

	/**
	 * Lets the service deliver push messages from its own thread; the dialog or notification is
	 * built on the main thread.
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
	 * On connect, the backoff resets and the keep-alive timer is set to PUSH_KEEP_ALIVE_INTERVALL
	 * (10 minutes). On each failure with registration data present, the delay grows by 60 s up to
	 * 30 min. Example: the third failure in a row waits 180000 ms, and the thirtieth and later wait
	 * 1800000 ms.
	 */
	private void doHandlePushConnectionEvent(boolean isConnected) {
		Log.d(TAG, "doHandlePushConnectionEvent isConnected=" + isConnected);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (isConnected) {
			notificationManager.cancel(NOTIFICATION_ID_PUSH_ERROR);
			retryPushConnectionDelay = 0;
			tService.startKeepAliveTimer(TaxiService.PUSH_KEEP_ALIVE_INTERVALL);
		} else if (getPushRegistrationData() != null) {
			retryPushConnectionDelay += 60 * 1000;
			if (retryPushConnectionDelay > 30 * 60 * 1000) {
				retryPushConnectionDelay = 30 * 60 * 1000;
			}
			Log.d(TAG, "try reconnect in after=" + retryPushConnectionDelay);
			tService.startKeepAliveTimer(retryPushConnectionDelay);
			// The "push available" notification is removed while the error notification shows;
			// tapping the error starts TaxiService again.
			notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
			Notification notification = new Notification(
					R.drawable.ic_push_error,
					getText(R.string.Notification_StatusTitle_PUSH_ERROR),
					System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			Intent notificationIntent = new Intent(this, TaxiService.class);
			PendingIntent contentIntent = PendingIntent.getService(this, 0,
					notificationIntent, 0);
			notification.setLatestEventInfo(this,
					getText(R.string.Notification_Title_PUSH_ERROR),
					getText(R.string.Notification_Message_PUSH_ERROR),
					contentIntent);
			notificationManager.notify(NOTIFICATION_ID_PUSH_ERROR, notification);

		}
	}

	/**
	 * An ongoing notification with time 0 that cannot be swiped away and opens MainActivity when
	 * tapped; false removes it.
	 */
	public void showPermanentPushNotification(boolean show) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (show) {
			Notification notification = new Notification(
					R.drawable.icon_push_notification,
					getText(R.string.Notification_StatusTitle_PUSH_AVAILABLE),
					0);
			notification.flags |= Notification.FLAG_ONGOING_EVENT;

			Intent notificationIntent = new Intent(this, MainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);

			notification.setLatestEventInfo(this,
					getText(R.string.Notification_Title_PUSH_AVAILABLE),
					getText(R.string.Notification_Message_PUSH_AVAILABLE),
					contentIntent);
			notificationManager
					.notify(NOTIFICATION_ID_PUSH_AVAILABLE, notification);
		} else {
			notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
		}
	}

	/**
	 * Posted to the handler so that notifications and timers are handled on the main thread.
	 */
	public void processPushConnectionEvent(final boolean isConnected) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				doHandlePushConnectionEvent(isConnected);
			}
		});
	}

	/**
	 * Receives the service instance and sends any visible call queued while the service was down;
	 * that call's busy dialog is still showing.
	 */
	public void processServiceCreated(TaxiService service) {
		Log.i(TAG, "onServiceConnected");
		this.tService = service;
		if (pendingServerCall != null) {
			tService.sendRequest(pendingServerCall);
		}
	}

	/**
	 * Returns null until registration has stored push data, which gates the reconnect path in
	 * doHandlePushConnectionEvent.
	 */
	public TaxiButtonResponse.AndroidPushRegistrationData getPushRegistrationData() {
		TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData = null;
		Store myStore = getStore();
		if (myStore.userData != null
				&& myStore.userData.androidPushRegistrationData != null) {
			Log.d(TAG, "deviceid:"
					+ myStore.userData.androidPushRegistrationData.deviceid);
			Log.d(TAG, "server:"
					+ myStore.userData.androidPushRegistrationData.xmppserver);
			Log.d(TAG, "service:"
					+ myStore.userData.androidPushRegistrationData.xmppservice);
			Log.d(TAG, "id:"
					+ myStore.userData.androidPushRegistrationData.xmppid);
			Log.d(TAG, "port:"
					+ myStore.userData.androidPushRegistrationData.xmpport);
			androidPushRegistrationData = myStore.userData.androidPushRegistrationData;
		}
		return androidPushRegistrationData;
	}

	/**
	 * Forgets the service and, when push registration data exists, passes the loss to
	 * doHandlePushConnectionEvent as a disconnect.
	 */
	public void processServiceDestroyed() {
		tService = null;
		if (getPushRegistrationData() != null) {
			doHandlePushConnectionEvent(false);
		}

	}

	/**
	 * Takes the first provider whose last known fix is not at 0,0 and reverse-geocodes it
	 * synchronously to one address. When no address comes back, only the coordinates and accuracy
	 * are filled in. It returns null when no provider has a usable fix.
	 */
	public Store.FavouriteLocation getCurrentLocation() {
		Store.FavouriteLocation currentLoc = null;
		Location loc=null;
		LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		List<String> l = lman.getAllProviders();
		for (String s : l) {
			loc = lman.getLastKnownLocation(s);
			// && binds tighter than ||, so a fix is skipped when it is null or when both
			// coordinates are zero; a fix at 0, 10 is kept.
			if (loc == null || loc.getLongitude() == 0
					&& loc.getLatitude() == 0)
				continue;
			Geocoder coder = new Geocoder(this.getApplicationContext());
			try {
				List<Address> results = coder.getFromLocation(
						loc.getLatitude(), loc.getLongitude(), 1);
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
		return currentLoc;
	}
}
