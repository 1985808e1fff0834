/*
 * Keeps the app-wide state of the taxi client: a lazily loaded Store saved as XML in private
 * storage, a cached device id, a shared current location and at most one visible server call.
 * Activities call the start* methods, which fill a ServerCall and pass it either to
 * doRequestServerCall (busy dialog, tracked in pendingServerCall) or to doRequestHiddenServerCall
 * (no dialog, not tracked); both go through TaxiService and start it when no service has
 * registered itself yet. TaxiService reports back on its own thread through processServerResponse,
 * processPushMessage and processPushConnectionEvent, and each of these re-posts onto the
 * main-thread handler before touching any dialog, notification or activity. Response handlers
 * check transport errors, then server error codes, then save changes with doStoreAppData and open
 * the next activity, while geocoding answers are passed on as raw JSON in broadcasts.
 */
package com.elledor.tb35;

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

import com.elledor.tb35.Store.FavouriteLocation;
import com.elledor.tb35.Store.Haeufigkeit;
import com.elledor.tb35.Store.Taxi;
import com.elledor.tb35.Store.UserData;
import com.elledor.tb35.activities.MainActivity;
import com.elledor.tb35.activities.MessageActivity;
import com.elledor.tb35.activities.OverviewActivity;
import com.elledor.tb35.activities.RegistrationActivity;
import com.elledor.tb35.activities.SplashActivity;
import com.elledor.tb35.activities.TaxiWaehlenActivity;
import com.elledor.tb35.service.TaxiButtonRequest;
import com.elledor.tb35.service.TaxiButtonResponse;
import com.elledor.tb35.service.TaxiService;
import com.elledor.tb35.utils.DateConversion;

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
	 * Notification ids: posting with an id replaces whatever is already shown under that id, and
	 * cancel removes only that id. Taxi push messages, yellow cards, push errors and the ongoing
	 * push-available notice therefore each keep one slot of their own.
	 */
	static final int NOTIFICATION_ID_TAXI_PUSH = 1;
	static final int NOTIFICATION_ID_YELLOW_CARD = 2;
	static final int NOTIFICATION_ID_PUSH_ERROR = 3;
	static final int NOTIFICATION_ID_PUSH_AVAILABLE = 10;
	/**
	 * Gates the verbose logs in doHandleResponse_GetTaxis that say why a polling answer was
	 * dropped.
	 */
	public static final boolean DEBUG = true;
	private static final String TAG = "Taxi-eng";
	/**
	 * Read once by getStore and rewritten in full by doStoreAppData, inside the app's private file
	 * area.
	 */
	private static final String STORE_FILE_NAME = "TaxiButtonData.xml";
	/**
	 * Used by the no-argument getSharedPreferences overload. The device id and the yellow card
	 * count are kept in a different preferences file, named after this class's simple name.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";
	public static final String TREE_NAME = "dynoptions";
	/**
	 * Also used as the splash delay in makeSplashInvisible, so the splash screen stays up for 4000
	 * ms before skipSplashActivity runs.
	 */
	public static final int Interval_CheckContract = 4000;
	public static final int Interval_PositionRequest = 5000;
	public static final int Interval_RadarRequest = 5000;
	public static final int TimeoutInterval = 15000;
	/**
	 * Radar switch: resetRadarInfo sets it and stopRadarInfo clears it. getRadarInfo reads it only
	 * to clear m_RadarRunning while the radar is blocked.
	 */
	private boolean m_AllowRadar;
	private boolean m_RadarRunning;
	/**
	 * Static, so every activity sees the same value; onCreate resets radarreichweite and zipcode
	 * each time the process starts.
	 */
	public static int radarreichweite;
	public static int zipcode;
	public static int advanced_time = 7;
	/**
	 * Only logged in this class, by handleTopActivityResumed.
	 */
	public static int flagPolling = 0;
	/**
	 * Read by skipSplashActivity when its timer fires; the timer cannot be cancelled, so this flag
	 * decides whether it still acts.
	 */
	public static boolean splashactive = false;
	/**
	 * Shared mutable address used as input by both geocoding request builders; onCreate sets its
	 * starting coordinates.
	 */
	public static FavouriteLocation currentLocation = new FavouriteLocation();
	/**
	 * Created while the Application is built on the main thread, so it is bound to the main
	 * looper. It carries the delayed splash timer and every callback that TaxiService delivers
	 * from other threads.
	 */
	public final Handler handler = new Handler();

	/**
	 * Stored in ServerCall.requesttype: registration, taxi evaluation and taxi polling each get
	 * their own code, and any call that does not set one stays at -1.
	 */
	public static final int ERequestTypeTaxiCall = 1;
	public static final int ERequestTypePollingTaxi = 2;
	public static final int ERequestTypeRegistration = 3;
	public static final int ERequestTypeOther = -1;

	/**
	 * Broadcast actions for geocoding results; parseHTTPResponse limits delivery to this package
	 * and puts the body in the "jsonstring" extra.
	 */
	public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";

	/**
	 * Filled on the first getDeviceID call and reused afterwards.
	 */
	private String deviceID;

	/**
	 * Null until getStore first runs, which onCreate does at startup; several request builders
	 * read this field directly and rely on that.
	 */
	private Store store;

	public DataManager datamanager = new DataManager();

	/**
	 * OK handler for dialogs that must not leave the user inside the app: it opens the home screen
	 * and finishes the foreground activity.
	 */
	class MyStartHomeScreenClickListener implements
			DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int id) {
			doStartHomeScreen();
		}
	}

	private long timeLastVersionCheck;
	/**
	 * Non-null only while the partial wake lock is held, which lets setWakeLock ignore repeated
	 * requests.
	 */
	private PowerManager.WakeLock pushWakeLock;
	/**
	 * Back-off for push reconnects, in milliseconds: each failure adds one minute up to 30
	 * minutes, and a successful connection resets it to 0.
	 */
	private int retryPushConnectionDelay;

	/**
	 * Order matters: defaults are set first, then the store is loaded from disk before the service
	 * is started, so that service callbacks such as getPushRegistrationData find the saved user
	 * data. The device id is resolved early so later requests reuse the cached value.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate()");
		currentLocation.latitude = 53.0;
		currentLocation.longitude = 10.0;
		radarreichweite = 7;
		zipcode = 22111;
		m_AllowRadar = true;
		m_RadarRunning = false;
		getStore(); // initialisiert
		doStartService();
		String devid = this.getDeviceID();
		Log.d(TAG, "" + devid);
	}

	/**
	 * Convenience overload that always opens the PREFS_NAME file in private mode.
	 */
	public SharedPreferences getSharedPreferences() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Activities report their resume here, and myTopActivity then becomes the foreground activity.
	 * Red card dialogs, push dialogs, the splash timer and the polling-response filter all depend
	 * on it.
	 */
	public static void handleTopActivityResumed(Activity activity) {
		final TaxiApplication self = getInstance(activity);
		self.myTopActivity = activity;
		Log.d(TAG, "handleTopActivityResumed");
		Log.d(TAG, "FlagPolling: " + flagPolling);
	}

	/**
	 * Clears the record only when the pausing activity is the one recorded, so a pause arriving
	 * after another activity has registered does not wipe that newer registration.
	 */
	public static void handleTopActivityPaused(Activity activity) {
		final TaxiApplication self = getInstance(activity);
		Log.d(TAG, "handleTopActivityPaused");
		if (self.myTopActivity == activity) {
			self.myTopActivity = null;
			Log.d(TAG, "myTopActivity = null");
		}
	}

	/**
	 * Timer callback: when the splash is still shown, it opens the overview if DataManager.token
	 * is null and otherwise resumes the taxi list. It starts activities from myTopActivity, so
	 * that activity must still be recorded when the timer fires.
	 */
	public void skipSplashActivity() {
		Log.d(TAG, "skipSplashActivity - Timer fires");
		if (splashactive == true) {
			Log.d(TAG, "start Overview on top of SplashActivity");
			if (DataManager.token == null) {
				myTopActivity.startActivity(new Intent(myTopActivity,
						OverviewActivity.class));
			} else {
				startPollingActivity(myTopActivity);
			}
		}
	}

	/**
	 * Posts skipSplashActivity to the main handler with a 4000 ms delay, so it runs on the UI
	 * thread.
	 */
	public void makeSplashInvisible() {
		Log.d(TAG, "makeSplashInvisible - StartTimer");
		final int timout_ms = Interval_CheckContract;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				skipSplashActivity();
			}
		}, timout_ms);
	}

	/**
	 * Starting an already running service only delivers another start command to it; the service
	 * registers itself later through processServiceCreated.
	 */
	private void doStartService() {
		Log.i(TAG, "doStartService");
		startService(new Intent(this, TaxiService.class));
	}

	Activity myTopActivity;

	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.d(TAG, "Terminating App");
		stopRadarInfo();
	}

	/**
	 * Does nothing while the radar is allowed; when it is blocked, it marks the radar as not
	 * running.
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

	/**
	 * Static entry point for activities: it resolves the Application instance from the activity
	 * and opens the splash screen.
	 */
	public static void startSplashActivity(Activity activity) {
		final TaxiApplication self = getInstance(activity);
		self.doStartSplashActivity();
	}

	/**
	 * NEW_TASK is needed because the start comes from the Application context and not from an
	 * activity. CLEAR_TOP closes any activities stacked above an existing splash screen.
	 */
	private void doStartSplashActivity() {
		startActivity(new Intent(this, SplashActivity.class).addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * One request/response exchange with the server. Its fields carry the request, the reply, the
	 * UI owner and the error state between the start* method, the service and the response
	 * handler.
	 */
	public static class ServerCall {
		/**
		 * NO_ERROR means the exchange itself completed; any other value makes
		 * doTestTransportErrorAndShowErrorDialog show an internal error with the enum name and
		 * leave the app.
		 */
		public enum TransportError {
			NO_ERROR, CANCELED, GENERAL_ERROR, ERROR_PREPARE_REQUEST, ERROR_CONNECT, ERROR_TRANSFER, ERROR_PARSE_RESPONSE
		}

		/**
		 * Activity that owns the busy dialog and any error dialogs, and from which follow-up
		 * activities are started.
		 */
		Activity pendingActivity;
		int busyDialogMessageResId;
		/**
		 * When set, this text takes priority over busyDialogMessageResId in doRequestServerCall.
		 */
		String busyDialogMessage;
		public int requesttype = ERequestTypeOther;
		public TaxiButtonRequest.RequestBase requestData;
		public TaxiButtonResponse responseData;
		ServerResponseHandler responseHandler; // called in main thread
		/**
		 * The caller's own object, such as the UserData being registered; response handlers fill
		 * it with server results and then store it.
		 */
		Object originalRequestData;
		AlertDialog busyDialog;
		public TransportError transportError;
		/**
		 * Pretty-printed request XML with the options element added, built only by
		 * startTaxiEvaluate; it stays null when that build fails.
		 */
		public String xmlstring;
	}

	/**
	 * Callback run on the main thread from processServerResponse after the busy dialog has been
	 * dismissed.
	 */
	interface ServerResponseHandler {
		void handleServerResponse(ServerCall serverCall);
	}

	/**
	 * The single visible call in progress. doRequestServerCall sets it, processServerResponse
	 * clears it, and processServiceCreated sends it again once the service exists.
	 */
	ServerCall pendingServerCall;
	private TaxiService tService;

	/**
	 * Only one visible call may be in progress: a second call before the first is answered throws
	 * an Error. The dialog cannot be cancelled, so the user waits for processServerResponse to
	 * dismiss it. The field is assigned after sendRequest, but when this runs on the main thread
	 * the answer is still handled after this method returns, because processServerResponse
	 * re-posts onto the main handler.
	 */
	private void doRequestServerCall(ServerCall newServerCall) {
		if (this.pendingServerCall != null) {
			throw new Error("this.pendingServerCall!=null");
		}
		if (newServerCall != null) {
			final AlertDialog.Builder adb = new AlertDialog.Builder(
					newServerCall.pendingActivity);
			adb.setCancelable(false);
			if (newServerCall.busyDialogMessage != null) {
				adb.setMessage(newServerCall.busyDialogMessage);
			} else {
				adb.setMessage(newServerCall.busyDialogMessageResId);
			}
			newServerCall.busyDialog = adb.show();
		}
		// Without a service the request is not sent yet; pendingServerCall is still recorded
		// below, and processServiceCreated sends it once the new service registers.
		if (this.tService == null) {
			Log.i(TAG, "doRequestServerCall this.tService==null");
			doStartService();
		} else {
			tService.sendRequest(newServerCall);
		}
		this.pendingServerCall = newServerCall;
	}

	/**
	 * HTTP request kinds passed to the service and back into parseHTTPResponse: 0 and 1 are
	 * reverse lookups (coordinates to address), and 2 and 3 are forward lookups (address to
	 * coordinates).
	 */
	public static final int RequestType_OSMReverseGeocoding = 1;
	public static final int RequestType_YahooReverseGeocoding = 0;
	public static final int RequestType_OSMGeocoding = 3;
	public static final int RequestType_YahooGeocoding = 2;

	/**
	 * Appended as the appid parameter of both Yahoo requests.
	 */
	final String YAHOOAPPID = new String("YOUR_YAHOO_APP_ID");

	/**
	 * Reverse lookup on the Yahoo geocoding service. Latitude and longitude are joined with a
	 * comma in the location parameter, and the answer comes back through parseHTTPResponse as a
	 * BROADCASTREVGEO broadcast.
	 */
	public void doRequestYahooReverseGeocoding(double lat, double lng) {
		final String request = new String("http://where.yahooapis.com/geocode?location="
				+ lat
				+ ","
				+ lng
				+ "&flags=J&gflags=R&appid="
				+ YAHOOAPPID);
		doHttpRequest(request, RequestType_YahooReverseGeocoding);
	}

	/**
	 * Reverse lookup on the OpenStreetMap Nominatim service with full address details; the answer
	 * is broadcast as BROADCASTREVGEO by parseHTTPResponse.
	 */
	public void doRequestOSMReverseGeocoding(double lat, double lng) {
		final String request = new String("http://nominatim.openstreetmap.org/reverse?format=json&lat="
				+ lat + "&lon=" + lng + "&zoom=18&addressdetails=1");
		doHttpRequest(request, RequestType_OSMReverseGeocoding);
	}

	/**
	 * Forward lookup of currentLocation on Yahoo with the country fixed to DE. street must be
	 * non-null, and spaces become '+', for example "Neue Strasse" becomes "Neue+Strasse"; the
	 * whole URL is then passed through the same replacement so spaces in the city are covered too.
	 */
	public void doRequestYahooGeocoding() {
		Log.d(TAG, "doRequestYahooGeocoding");
		String street = currentLocation.street.replaceAll(" ", "+");
		Log.d(TAG, "Street: " + street);
		Log.d(TAG, "Streetnumber: " + currentLocation.streetNumber);
		Log.d(TAG, "City: " + currentLocation.city);
		String request = new String("http://where.yahooapis.com/geocode?house="
				+ currentLocation.streetNumber + "&street=" + street + "&city="
				+ currentLocation.city + "&country=DE&flags=J&appid="
				+ YAHOOAPPID).replaceAll(" ", "+");
		Log.d(TAG, "Request: " + request);
		doHttpRequest(request, RequestType_YahooGeocoding);
	}

	/**
	 * Forward lookup on Nominatim. Street, number and city are joined with '+' and the remaining
	 * spaces are replaced, so "Am Markt", "5", "Berlin" becomes "Am+Markt+5+Berlin". Only spaces
	 * are changed; all other characters go into the URL unchanged.
	 */
	public void doRequestOSMGeocoding() {
		Log.d(TAG, "doRequestOSMGeocoding");
		Log.d(TAG, "Streetnumber" + currentLocation.streetNumber);
		String address_string = currentLocation.street + "+"
				+ currentLocation.streetNumber + "+" + currentLocation.city;
		String adress = address_string.replace(" ", "+");
		Log.d(TAG, "Adress: " + adress);
		String request = new String(
				"http://nominatim.openstreetmap.org/search?q="
						+ adress
						+ "&format=json");
		Log.d(TAG, "Request: " + request);
		doHttpRequest(request, RequestType_OSMGeocoding);
	}

	/**
	 * No busy dialog and no pendingServerCall entry, so several hidden calls can run at the same
	 * time as a visible one. When the service is absent, this only starts it and the call is not
	 * stored for later sending.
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
	 * Same dispatch as the hidden server call, but sends a plain URL with its type code, which
	 * comes back in parseHTTPResponse.
	 */
	private void doHttpRequest(String request, int type) {
		if (this.tService == null) {
			Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
			doStartService();
		} else {
			tService.sendHttpRequest(request, type);
		}
	}

	/**
	 * Called with the raw response body. Reverse and forward lookups are told apart only by type
	 * code, and any other code is ignored. setPackage limits delivery to receivers inside this
	 * app.
	 */
	public void parseHTTPResponse(String response, int httpType) {
		if (httpType == RequestType_YahooReverseGeocoding
				|| httpType == RequestType_OSMReverseGeocoding) {
			Log.d(TAG, "Yahoo oder OSM Reverse Geocoding");
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCASTREVGEO);
			broadcastIntent.setPackage(getPackageName());
			broadcastIntent.putExtra("jsonstring", response);
			sendBroadcast(broadcastIntent);
		} else if (httpType == RequestType_YahooGeocoding
				|| httpType == RequestType_OSMGeocoding) {
			Log.d(TAG, "Yahoo oder OSM Geocoding");
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCASTGEO);
			broadcastIntent.setPackage(getPackageName());
			broadcastIntent.putExtra("jsonstring", response);
			sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Registered means a stored user with both a non-empty user id and a non-empty password, as
	 * set by doHandleResponse_Registration.
	 */
	private boolean doCheckIsRegistered() {
		final Store tmpStore = getStore();
		return (tmpStore != null && tmpStore.userData != null
				&& tmpStore.userData.userId != null
				&& tmpStore.userData.password != null
				&& tmpStore.userData.userId.length() != 0 && tmpStore.userData.password
					.length() != 0);
	}

	/**
	 * Finishes the calling activity before opening registration in a fresh task, so Back does not
	 * return to a screen that needs an account.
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
	 * Unregistered users are sent to registration; registered users only make sure the service is
	 * running.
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
	 * Cancellable dialog whose OK button has no listener, so it only closes the dialog and the
	 * user stays on the current screen.
	 */
	private void doShowErrorDialog(Activity pendingActivity, String title,
			String message) {
		new AlertDialog.Builder(pendingActivity).setTitle(title).setMessage(
				message).setCancelable(true).setPositiveButton(
				R.string.Button_OK, null).show();
	}

	/**
	 * The dialog cannot be cancelled, and OK leads to doStartHomeScreen, which leaves the app.
	 */
	private void doShowErrorDialogAndExit(Activity pendingActivity,
			String title, String message) {
		new AlertDialog.Builder(pendingActivity).setTitle(title).setMessage(
				message).setCancelable(false).setPositiveButton(
				R.string.Button_OK, new MyStartHomeScreenClickListener())
				.show();
	}

	/**
	 * Opens the launcher as a new task and then finishes the foreground activity if one is
	 * recorded, so the app disappears from view.
	 */
	private void doStartHomeScreen() {
		final Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET).addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		if (myTopActivity != null) {
			myTopActivity.finish();
		}
	}

	/**
	 * Turns the ISO time string into a Date and formats it with the pattern stored in
	 * resIdTimeFormat. If parsing fails, the raw string is used instead, and the result is put
	 * into the message resource with String.format.
	 */
	private String doGetTextWithDate(int resIdMessage, int resIdTimeFormat,
			String isoTimeString) {
		String dateString = isoTimeString;
		try {
			final Date date = DateConversion
					.convertFromIsoTimeString(isoTimeString);
			final SimpleDateFormat df = new SimpleDateFormat(
					getText(resIdTimeFormat).toString());
			dateString = df.format(date);
		} catch (ParseException e) {
		}
		String message = String.format(getText(resIdMessage).toString(),
				dateString);
		return message;
	}

	/**
	 * Shown only while an activity is in the foreground; in the background the lock is only
	 * logged. OK on the dialog leaves the app.
	 */
	private void doShowError_RedCard(String isoTimeString) {
		if (myTopActivity == null) {
			Log.d(TAG, "ignore RedCard in back ground");
		} else {
			final String message = doGetTextWithDate(
					R.string.Alert_UserLockedTill_Message,
					R.string.Alert_UserLockedTill_TimeFormat, isoTimeString);
			new AlertDialog.Builder(myTopActivity).setTitle(
					R.string.Alert_UserLockedTill_Title).setMessage(message)
					.setCancelable(false)
					.setPositiveButton(R.string.Button_OK,
							new MyStartHomeScreenClickListener()).show();
		}
	}

	/**
	 * Returns true and shows a dialog for two cases only: a failed exchange (internal error, then
	 * exit) or a server reply with the USER_LOCKED code (red card). Any other server error returns
	 * false here and is left to doTestResponseErrorAndShowErrorDialog.
	 */
	private boolean doTestTransportErrorAndShowErrorDialog(ServerCall serverCall) {
		boolean isError;
		if (serverCall.transportError != ServerCall.TransportError.NO_ERROR) {
			isError = true;
			doShowErrorDialogAndExit(serverCall.pendingActivity,
					getText(R.string.Alert_InternalError_Title).toString(),
					getText(R.string.Alert_InternalError_Message).toString()
							+ "\n" + serverCall.transportError.toString());
		} else {
			if (serverCall.responseData != null
					&& serverCall.responseData.error != null) {
				switch (TaxiButtonResponse.ErrorCodes
						.fromInt(serverCall.responseData.error.errorid)) {
				case USER_LOCKED:
					doShowError_RedCard(serverCall.responseData.error.value);
					isError = true;
					break;
				default:
					isError = false;
					break;
				}
			} else {
				isError = false;
			}
		}
		return isError;
	}

	/**
	 * Maps the server's XML field name to the label the user saw in the form; the dest* names
	 * reuse the pickup labels. For example "deststreet" gives the AddressEdit_Street text, and
	 * unknown names are shown as they are.
	 */
	private String doFormatWithLocalizedFieldName(int msgResId,
			String xmlFieldName) {
		final String localizedFieldName;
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
		if (localizedFiledResId != 0) {
			localizedFieldName = getText(localizedFiledResId).toString();
		} else {
			localizedFieldName = xmlFieldName;
		}
		String msg = String.format(getText(msgResId).toString(),
				localizedFieldName);
		return msg;
	}

	/**
	 * Full server-error handling: true means a dialog was shown. A missing reply is handled as
	 * ERROR_PARSE_RESPONSE, an error id outside the enum gives an internal error with the id and
	 * value and then exits, and known codes choose their own title and text.
	 */
	private boolean doTestResponseErrorAndShowErrorDialog(
			ServerCall serverCall, boolean exitOnError) {
		final TaxiButtonResponse responseData = serverCall.responseData;
		boolean isError;
		if (responseData == null) {
			isError = true;
			serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
			doTestTransportErrorAndShowErrorDialog(serverCall);
		} else {
			if (responseData.error != null) {
				final TaxiButtonResponse.ErrorCodes error = TaxiButtonResponse.ErrorCodes
						.fromInt(responseData.error.errorid);
				if (error == null) {
					isError = true;
					doShowErrorDialogAndExit(serverCall.pendingActivity,
							getText(R.string.Alert_InternalError_Title)
									.toString(), getText(
									R.string.Alert_InternalError_Message)
									.toString()
									+ "\nid="
									+ responseData.error.errorid
									+ "\n"
									+ responseData.error.value);
				} else {
					isError = true;
					// title is never assigned in the switch below, so the title always comes from
					// titleResId, falling back to the internal-error title.
					String title = null;
					String msg = null;
					int titleResId = 0;
					int msgResId = 0;
					switch (error) {
					// The red card already shows its own dialog, so the method returns here and
					// skips the generic dialog below.
					case USER_LOCKED:
						doShowError_RedCard(serverCall.responseData.error.value);
						return true;
					case GENERAL:
						titleResId = R.string.Alert_GeneralError_Title;
						msgResId = R.string.Alert_GeneralError_Message;
						break;
					case NO_MORE_REGISTRATIONS_ALLOWED:
						// These codes force exitOnError whatever the caller passed, so the user
						// cannot keep using the app after the dialog.
						exitOnError = true;
						titleResId = R.string.Alert_NoMoreRegistrationsAllowed_Title;
						msgResId = R.string.Alert_NoMoreRegistrationsAllowed_Message;
						break;
					case MISSING_REQUEST_PARAM:
						titleResId = R.string.Alert_MissingParameter_Title;
						msgResId = R.string.Alert_MissingParameter_Message;
						msg = doFormatWithLocalizedFieldName(msgResId,
								serverCall.responseData.error.value);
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
						exitOnError = true;
						break;
					case TO_MANY_UNANSWERED_REQUESTS:
						titleResId = R.string.Alert_ToManyUnansweredRequests_Title;
						// msgResId stays 0 here, but msg is already set, so the fallback below
						// does not replace the dated text.
						msg = doGetTextWithDate(
								R.string.Alert_ToManyUnansweredRequests_Message,
								R.string.Alert_ToManyUnansweredRequests_TimeFormat,
								serverCall.responseData.error.value);
						exitOnError = true;
						break;
					// Codes without a case keep both resource ids at 0, so the dialog shows the
					// internal-error text followed by the enum name, the numeric id and the server
					// value.
					default:
						break;
					}
					if (title == null) {
						if (titleResId == 0) {
							titleResId = R.string.Alert_InternalError_Title;
						}
						title = getText(titleResId).toString();
					}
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
									+ responseData.error.errorid
									+ "\n"
									+ responseData.error.value;
						}
					}
					if (exitOnError) {
						doShowErrorDialogAndExit(serverCall.pendingActivity,
								title, msg);
					} else {
						doShowErrorDialog(serverCall.pendingActivity, title,
								msg);
					}
				}
			} else {
				isError = false;
			}
		}
		return isError;
	}

	/**
	 * The cast succeeds only when the application context is an instance of this class.
	 */
	public static TaxiApplication getInstance(Context context) {
		return (TaxiApplication) context.getApplicationContext();
	}

	/**
	 * On first use, creates an empty UserData filled in with the phone number the TelephonyManager
	 * reports, which may be null. It is not saved here; the caller saves it.
	 */
	public UserData getUserData() {
		final Store myStore = getStore();
		if (myStore.userData == null) {
			final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			myStore.userData = new UserData();
			myStore.userData.phone = tm.getLine1Number();
		}
		return myStore.userData;
	}

	/**
	 * A partial wake lock keeps the CPU running while the screen is off, and taking or releasing
	 * it also registers or unregisters the service's receiver. Repeated calls with the same value
	 * do nothing, and tService must exist when the state changes.
	 */
	public void setWakeLock(boolean lock) {
		if (lock) {
			if (pushWakeLock == null) {
				final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				pushWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"Taxi-eng");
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

	/**
	 * Returns the stored list itself, not a copy, and null until the first favourite has been
	 * added or checkFavListCompatibility has run.
	 */
	public List<FavouriteLocation> getFavouriteLocations() {
		final Store myStore = getStore();
		return myStore.favorits;
	}

	/**
	 * Sorts the stored list in place by lastTour in ascending order and then reverses it, so tours
	 * at t1 < t2 < t3 come out as t3, t2, t1. The new order is not saved here.
	 */
	public List<Taxi> getTaxiHistory() {
		final Store myStore = getStore();
		if (myStore.taxis != null) {
			Collections.sort(myStore.taxis, new Comparator<Taxi>() {

				public int compare(Taxi t1, Taxi t2) {
					return t1.lastTour.compareTo(t2.lastTour);
				}
			});
			Collections.reverse(myStore.taxis);
		}
		return myStore.taxis;
	}

	/**
	 * The busy dialog blocks the screen while the Register request runs. update is sent as "1"
	 * when an existing profile is being updated and "0" otherwise, and responseData is created in
	 * advance for the service to fill.
	 */
	public void startRegistration(Activity activity, UserData userData,
			boolean updateFlag) {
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
		final TaxiButtonRequest.Register r = new TaxiButtonRequest.Register();
		r.deviceid = getDeviceID();
		r.firstname = userData.foreName;
		r.lastname = userData.lastName;
		r.phone = userData.phone;
		r.system = DataManager.androidos;
		r.version = DataManager.bundleVersion;
		r.pushtoken = DataManager.pushToken;
		r.bundleid = DataManager.bundleid;
		if (updateFlag)
			r.update = new String("1");
		else
			r.update = new String("0");
		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.requestData = r;
		doRequestServerCall(newServerCall);
	}

	/**
	 * The empty branches are intentional: the test methods have already shown their dialogs. On
	 * success the server-issued user name, password and push settings go into the caller's
	 * UserData, which replaces the stored user and is saved. The service is then started again and
	 * the overview opens. The logging expects the reply to include push registration data.
	 */
	private void doHandleResponse_Registration(ServerCall serverCall) {
		final UserData newUserData = (UserData) serverCall.originalRequestData;
		if (doTestTransportErrorAndShowErrorDialog(serverCall)) {
		} else {
			if (doTestResponseErrorAndShowErrorDialog(serverCall, false)) {
			} else {
				final TaxiButtonResponse response = serverCall.responseData;
				if (response.registration == null) {
					serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
					doTestTransportErrorAndShowErrorDialog(serverCall);
				} else {
					newUserData.userId = response.registration.username;
					newUserData.password = response.registration.password;
					newUserData.androidPushRegistrationData = response.registration.androidPushRegistrationData;
					Log.d(TAG, "PushregistrationData");
					Log.d(TAG, "deviceid: "
							+ newUserData.androidPushRegistrationData.deviceid);
					Log.d(TAG, "xmppid: "
							+ newUserData.androidPushRegistrationData.xmppid);
					Log.d(TAG, "xmpport: "
							+ newUserData.androidPushRegistrationData.xmpport);
					// The push password is kept out of the log.
					Log.d(TAG, "xmppass: ***");
					Log.d(TAG, "xmppserver: "
							+ newUserData.androidPushRegistrationData.xmppserver);
					Log.d(TAG, "xmppservice: "
							+ newUserData.androidPushRegistrationData.xmppservice);
					final Store myStore = getStore();
					myStore.userData = newUserData;
					doStoreAppData();
					doStartService();
					startActivity(new Intent(this, OverviewActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
									Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
			}
		}
	}

	/**
	 * Returns null and prints the trace when the key is missing or cannot be read as a string;
	 * callers treat null as "no value".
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
	 * DataManager.jarrMoreOptions holds [type, widget] pairs, and their answers are added under a
	 * new options element below the root. text, select, checkbox and date each become one element
	 * holding the answer. Other types are skipped, and a JSON error skips only that entry. The
	 * widget "name" becomes the element name, so it must be a legal XML name.
	 */
	public void attachOptionsToRoot(Document doc) {
		final Element root = doc.getRootElement();
		final Element options = new Element("options");
		root.addContent(options);
		final JSONArray formdata = DataManager.jarrMoreOptions;
		for (int i = 0; i < formdata.length(); i++) {

			try {
				final JSONArray header = formdata.getJSONArray(i);
				final String typname = (String) header.get(0);
				if (typname.equals("text") || typname.equals("select")
						|| typname.equals("checkbox") || typname.equals("date")) {
					final JSONObject widget = (JSONObject) header.get(1);
					final String xmlname = getJSONString(widget, "name");

					final String answer = getJSONString(widget, "answer");

					if (answer != null) {
						Log.d(TAG, "Answer ungleich null");
						options.addContent(new Element(xmlname).setText(answer));
					} else {
						Log.d(TAG, "Answer ist null");
					}

				} else if (typname.equals("multiple")) {
					final JSONObject widget = (JSONObject) header.get(1);
					final String xmlname = getJSONString(widget, "name");

					final String answer = getJSONString(widget, "answer");
					if (answer != null) {
						// A multiple-choice answer is a comma list, for example name "extras" with
						// answer "a,b" gives an extras element holding two value children, "a" and
						// "b".
						final String[] separated = answer.split(",");
						if (separated.length > 0) {
							final Element subnode = new Element(xmlname);
							options.addContent(subnode);
							for (int k = 0; k < separated.length; k++) {
								final String value = separated[k];
								subnode.addContent(new Element("value")
										.setText(value));
							}
						}
						Log.d(TAG, "Answer ungleich null");
					} else {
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
	 * Clones the caller's request so the credentials and app identifiers are added only to the
	 * copy. The copy is turned into XML, parsed again with SAXBuilder so the options can be added,
	 * and pretty-printed into xmlstring. If parsing fails, xmlstring stays null and the call is
	 * still sent. The store must already hold a registered user.
	 */
	public void startTaxiEvaluate(Activity activity,
			TaxiButtonRequest.TaxiEvaluate data) {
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
		final TaxiButtonRequest.TaxiEvaluate r = (TaxiButtonRequest.TaxiEvaluate) data
				.clone();
		r.username = this.store.userData.userId;
		r.password = this.store.userData.password;
		r.version = DataManager.bundleVersion;
		r.pushtoken = DataManager.pushToken;
		r.bundleid = DataManager.bundleid;
		newServerCall.requestData = r;

		final String xmldata = r.toXML();

		Log.d(TAG, "Anfang XML Daten");
		Log.d(TAG, "Laenge: " + xmldata.length());
		Log.d(TAG, "Ende XML Daten");
		final SAXBuilder builder = new SAXBuilder();
		try {
			final Reader reader = new StringReader(xmldata);
			final Document document = builder.build(reader);
			attachOptionsToRoot(document);
			final XMLOutputter xmlOutput = new XMLOutputter();
			xmlOutput.setFormat(Format.getPrettyFormat());
			final String output = xmlOutput.outputString(document);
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
	 * Resumes the taxi list from the city and time saved by doHandleResponse_TaxiEvaluate. The
	 * time is stored as a decimal string of epoch milliseconds, so Long.parseLong throws if
	 * nothing numeric was saved.
	 */
	public void startPollingActivity(Activity pendingActivity) {

		final Intent i = new Intent(pendingActivity, TaxiWaehlenActivity.class);
		final String city = DataManager.savedCity;
		final String time = DataManager.savedTime;
		final long parsedTime = Long.parseLong(time);
		i.putExtra("city", city);
		i.putExtra("time", parsedTime);
		pendingActivity.startActivity(i);
	}

	/**
	 * The stored date and time strings are cleared first, whatever the outcome. On any error the
	 * saved request token is deleted, so no stale request is resumed.
	 */
	void doHandleResponse_TaxiEvaluate(ServerCall serverCall) {
		Log.d(TAG, "doHandleResponse_TaxiEvaluate");
		DataManager.dateTime = null;
		DataManager.strTime = null;
		if (doTestTransportErrorAndShowErrorDialog(serverCall)) {
			DataManager.deleteRequestToken(serverCall.pendingActivity);
		} else {
			if (doTestResponseErrorAndShowErrorDialog(serverCall, false)) {
				DataManager.deleteRequestToken(serverCall.pendingActivity);
			} else {
				final Intent i = new Intent(serverCall.pendingActivity,
						TaxiWaehlenActivity.class);
				// The token returned by the server is kept so that later polling can refer to this
				// request; without a taxicall element nothing is saved.
				if (serverCall.responseData.taxicall != null) {
					Log.d(TAG, "Requesttoken is: "
							+ serverCall.responseData.taxicall.requesttoken);
					DataManager.saveRequestToken(this,
							serverCall.responseData.taxicall.requesttoken);
				} else {
					Log.d(TAG, "Taxicall is nil");
				}

				final TaxiButtonRequest.TaxiEvaluate request = (TaxiButtonRequest.TaxiEvaluate) serverCall.requestData;
				// The pickup time defaults to now. A parsable ISO pickuptime replaces it with its
				// epoch milliseconds, and an unparsable one keeps the current time.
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
				// City and time are saved so that startPollingActivity can reopen the same list
				// later, for example from the splash timer.
				DataManager.saveRequestTimeAndCity(serverCall.pendingActivity,
						new String(time + ""), request.city);
				serverCall.pendingActivity.startActivity(i);
			}
		}
	}

	/**
	 * Hidden GetTaxis request with only the credentials and no response handler. Its answer is
	 * never acted on, and doCheckYellowCard skips it because responseData stays null.
	 */
	public void abbortGetTaxis() {
		final ServerCall newServerCall = new ServerCall();
		final TaxiButtonRequest.GetTaxis r = new TaxiButtonRequest.GetTaxis();
		r.username = this.store.userData.userId;
		r.password = this.store.userData.password;
		newServerCall.requestData = r;
		doRequestHiddenServerCall(newServerCall);
	}

	/**
	 * Fire-and-forget: the splash screen and the confirmation toast appear at once without waiting
	 * for the server, and the toast's format string receives the taxi's nickname.
	 */
	public void startSetFavorite(Taxi taxi) {
		final ServerCall newServerCall = new ServerCall();
		final TaxiButtonRequest.SetFavorite r = new TaxiButtonRequest.SetFavorite();
		r.userid = this.store.userData.userId;
		r.password = this.store.userData.password;
		r.nickid = taxi.nickId;
		newServerCall.requestData = r;
		doRequestHiddenServerCall(newServerCall);
		doStartSplashActivity();
		String fmt = getText(R.string.TOAST_Taxi_StoredAsFavourite).toString();
		String txt = String.format(fmt, taxi.nickName);
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The report is cloned so the credentials are added only to the copy; like the favourite call,
	 * it returns to the splash screen and shows a toast at once.
	 */
	public void startReportMisuse(TaxiButtonRequest.Misuse missuse, Taxi taxi) {
		final ServerCall newServerCall = new ServerCall();
		final TaxiButtonRequest.Misuse r = (TaxiButtonRequest.Misuse) missuse
				.clone();
		r.userid = this.store.userData.userId;
		r.password = this.store.userData.password;
		newServerCall.requestData = r;
		doRequestHiddenServerCall(newServerCall);
		doStartSplashActivity();
		String fmt = getText(R.string.TOAST_Taxi_SendMisuse).toString();
		String txt = String.format(fmt, taxi.nickName);
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Polling request with no busy dialog, so repeated polls neither block the screen nor run into
	 * the single-visible-call check; answers arrive in doHandleResponse_GetTaxis.
	 */
	public void startGetTaxis(TaxiWaehlenActivity pendingActivity) {
		final ServerCall newServerCall = new ServerCall();
		newServerCall.pendingActivity = pendingActivity;
		newServerCall.requesttype = ERequestTypePollingTaxi;
		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.responseHandler = new ServerResponseHandler() {
			public void handleServerResponse(ServerCall serverCall) {
				doHandleResponse_GetTaxis(serverCall);
			}
		};
		final TaxiButtonRequest.GetTaxis r = new TaxiButtonRequest.GetTaxis();
		r.username = this.store.userData.userId;
		r.password = this.store.userData.password;
		r.version = DataManager.bundleVersion;
		r.pushtoken = DataManager.pushToken;
		r.bundleid = DataManager.bundleid;
		newServerCall.requestData = r;
		doRequestHiddenServerCall(newServerCall);
	}

	/**
	 * A polling answer is dropped while a different visible call is in progress, or when the
	 * polling screen is no longer in the foreground. Only then is it safe to cast pendingActivity
	 * and update its list.
	 */
	private void doHandleResponse_GetTaxis(ServerCall serverCall) {
		if ((this.pendingServerCall != null)
				&& (this.pendingServerCall != serverCall)) {
			if (DEBUG)
				Log.v(TAG,
						"Ignore doHandleResponse_GetTaxis other event pending");
		} else if (myTopActivity != serverCall.pendingActivity) {
			if (DEBUG)
				Log.v(TAG,
						"Ignore doHandleResponse_GetTaxis screen not active");
		} else {
			((TaxiWaehlenActivity) serverCall.pendingActivity)
					.handleGetTaxis(serverCall.responseData);
		}
	}

	/**
	 * Saves the chosen taxi to the history first, so it is stored even if the dialog is dismissed
	 * by other means. The confirmation's OK returns to the splash screen.
	 */
	public void startCallTaxi(Activity pendingActivity, Taxi taxi) {
		doAddTaxi(taxi);
		final String message = String.format(""
				+ getText(R.string.Alert_SelectTaxiConfirmation_Message),
				taxi.nickName);
		new AlertDialog.Builder(pendingActivity).setTitle(
				R.string.Alert_SelectTaxiConfirmation_Title).setMessage(
				message).setCancelable(false).setPositiveButton(
				R.string.Button_OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						doStartSplashActivity();
					}
				}).show();
	}

	private void doHandleResponse_CallTaxi(ServerCall serverCall) {
	}

	/**
	 * Reuses the Register request but fills in only the device id, names and phone; no requesttype
	 * is set, so it stays at the default code.
	 */
	public void startSetUserData(Activity activity, UserData userData) {
		final ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_UpdateProfile;
		newServerCall.pendingActivity = activity;
		newServerCall.responseHandler = new ServerResponseHandler() {

			public void handleServerResponse(ServerCall serverCall) {
				doHandleResponse_UserData(serverCall);
			}
		};
		newServerCall.originalRequestData = userData;
		final TaxiButtonRequest.Register r = new TaxiButtonRequest.Register();
		r.deviceid = getDeviceID();
		r.firstname = userData.foreName;
		r.lastname = userData.lastName;
		r.phone = userData.phone;
		newServerCall.requestData = r;
		doRequestServerCall(newServerCall);
	}

	/**
	 * The caller's UserData only carries profile fields, so the stored user id, password and push
	 * data are copied into it before it replaces the stored user and is saved.
	 */
	void doHandleResponse_UserData(ServerCall serverCall) {
		final UserData newUserData = (UserData) serverCall.originalRequestData;
		if (doTestTransportErrorAndShowErrorDialog(serverCall)) {
		} else {
			if (doTestResponseErrorAndShowErrorDialog(serverCall, false)) {
			} else {
				final Store myStore = getStore();
				final UserData userData = myStore.userData;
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
	 * favorits and favcounters are parallel lists in which index i of both describes the same
	 * address, so the method sorts only when their sizes match. It bubble-sorts by counter in
	 * descending order and swaps both lists together. For counters [1,3,2], the first pass gives
	 * [3,1,2] and then [3,2,1], and a second pass with no swaps ends the loop. Equal counters are
	 * never swapped, so they keep their order.
	 */
	public void sortFavorites() {
		final Store myStore = getStore();
		if (myStore.favorits != null && myStore.favcounters != null) {
			final List<Store.FavouriteLocation> favs = myStore.favorits;
			final List<Store.Haeufigkeit> fcts = myStore.favcounters;
			final int anzahlfavorits = favs.size();
			final int anzahlcounter = fcts.size();
			if (anzahlfavorits == anzahlcounter) {
				Log.d(TAG, "Unsortierte Liste");
				for (int a = 0; a < anzahlfavorits; a++) {
					final FavouriteLocation loc = favs.get(a);
					final Haeufigkeit ha = fcts.get(a);
					if (loc != null && ha != null) {
						Log.d(TAG, loc.city + " " + loc.street + " "
								+ loc.streetNumber + " " + ha.counter);
					}
				}
				boolean unsortiert = true;
				while (unsortiert) {
					unsortiert = false;
					for (int i = 0; i < (fcts.size() - 1); i++) {
						final Haeufigkeit fct = fcts.get(i);
						final Haeufigkeit next_fct = fcts.get(i + 1);
						final int counter1 = fct.counter;
						final int counter2 = next_fct.counter;
						if (counter1 < counter2) {
							Collections.swap(favs, i, i + 1);
							Collections.swap(fcts, i, i + 1);
							unsortiert = true;
						}
					}

				}

				// This save also writes the counter increments made by addFavoriteLocation, which
				// does not save them itself.
				storeAppData();
				for (int a = 0; a < anzahlfavorits; a++) {
					final FavouriteLocation loc = favs.get(a);
					final Haeufigkeit ha = fcts.get(a);
					if (loc != null && ha != null) {
						Log.d(TAG, loc.city + " " + loc.street + " "
								+ loc.streetNumber + " " + ha.counter);
					}
				}
			}

		}
	}

	/**
	 * Lists are created on demand. A complete address is keyed by street, number and city joined
	 * without separators, for example "Hauptstr." "12" "Koeln" gives "Hauptstr.12Koeln". Every
	 * counter with that key is increased; an unknown key appends the location and a counter of 1
	 * at the same index of both lists, then saves and shows a toast. An incomplete address only
	 * triggers the sort.
	 */
	public void addFavoriteLocation(FavouriteLocation newLocation) {
		Log.d(TAG, "addFavoriteLocation");
		final FavouriteLocation add = newLocation.clone();
		Haeufigkeit newfavcounter;
		final Store myStore = getStore();
		if (myStore.favorits == null) {
			myStore.favorits = new ArrayList<Store.FavouriteLocation>(10);
		}
		if (myStore.favcounters == null) {
			myStore.favcounters = new ArrayList<Store.Haeufigkeit>(10);
		}
		final List<Haeufigkeit> fcts = myStore.favcounters;
		final int anzahlcounter = fcts.size();

		if (newLocation != null && newLocation.street != null
				&& newLocation.streetNumber != null && newLocation.city != null
				&& !newLocation.street.equals("")
				&& !newLocation.streetNumber.equals("")
				&& !newLocation.city.equals("")) {
			final String identifier = newLocation.street
					+ newLocation.streetNumber + newLocation.city;
			boolean gefunden = false;
			for (int j = 0; j < anzahlcounter; j++) {
				final Haeufigkeit fct = fcts.get(j);
				if (fct != null && fct.identifier.equals(identifier)) {
					gefunden = true;
					fct.counter++;
					Log.d(TAG, "Erhoeht: " + fct.identifier + " auf "
							+ fct.counter);
				}
			}

			if (gefunden == false) {
				newfavcounter = new Haeufigkeit();
				newfavcounter.identifier = identifier;
				newfavcounter.counter = 1;
				myStore.favorits.add(add);
				myStore.favcounters.add(newfavcounter);
				Log.d(TAG, "Neu: " + newfavcounter.identifier + " auf "
						+ newfavcounter.counter);
				doStoreAppData();
				String fmt = getText(
						R.string.TOAST_Location_StoredAsFavourite).toString();
				String txt = String.format(fmt, add.street + " "
						+ add.streetNumber);
				Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
			}
		}
		sortFavorites();
	}

	/**
	 * Gives each stored favourite without a counter a counter of 1, appended in favourites order.
	 * When no counters exist at all, the new counters therefore line up index by index with the
	 * favourites. The counter list size is read before the loop, so counters added during this run
	 * are not searched again.
	 */
	public void checkFavListCompatibility() {
		Log.d(TAG, "Compatibility-Check");
		Haeufigkeit newfavcounter;
		final Store myStore = getStore();
		if (myStore.favorits == null) {
			myStore.favorits = new ArrayList<Store.FavouriteLocation>(10);
		}
		if (myStore.favcounters == null) {
			myStore.favcounters = new ArrayList<Store.Haeufigkeit>(10);
		}
		final List<Store.FavouriteLocation> favs = myStore.favorits;
		final List<Store.Haeufigkeit> fcts = myStore.favcounters;
		final int anzahlfavorits = favs.size();
		final int anzahlcounter = fcts.size();
		for (int i = 0; i < anzahlfavorits; i++) {
			final FavouriteLocation loc = favs.get(i);
			if (loc != null && loc.street != null && loc.streetNumber != null
					&& loc.city != null) {
				final String identifier = loc.street + loc.streetNumber
						+ loc.city;
				boolean gefunden = false;
				for (int j = 0; j < anzahlcounter; j++) {
					final Haeufigkeit fct = fcts.get(j);
					if (fct != null && fct.identifier.equals(identifier)) {
						gefunden = true;
					}
				}
				if (gefunden == false) {
					newfavcounter = new Haeufigkeit();
					newfavcounter.identifier = identifier;
					newfavcounter.counter = 1;
					myStore.favcounters.add(newfavcounter);
					Log.d(TAG, "Neu: " + newfavcounter.identifier + " auf "
							+ newfavcounter.counter);
				}
			}
		}
		doStoreAppData();
		sortFavorites();
	}

	/**
	 * Taxis are matched by nickId. A known taxi gets the new phone and nickname, and its lastTour
	 * only moves forward: a stored tour later than the new one is kept. An unknown taxi is
	 * appended as a clone, and the history is always saved.
	 */
	public void doAddTaxi(Taxi newTaxi) {
		final Taxi add = newTaxi.clone();
		boolean inList = false;
		final Store myStore = getStore();
		if (myStore.taxis != null) {
			final int count = myStore.taxis.size();
			for (int i = 0; i < count; i++) {
				final Taxi old = myStore.taxis.get(i);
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

	public void storeAppData() {
		doStoreAppData();
	}

	/**
	 * Writes the whole Store over the previous file in private mode (0). Errors are only printed,
	 * and nothing is written before the store has been loaded.
	 */
	private void doStoreAppData() {
		if (this.store != null) {
			try {
				final FileOutputStream fos = openFileOutput(STORE_FILE_NAME, 0);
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
	 * Loads the store on first use and then always returns the cached instance, so it never
	 * returns null. Any failure, such as a missing file on first start or unreadable XML, yields a
	 * new empty Store instead.
	 */
	public Store getStore() {
		if (this.store == null) {
			Store newStore = null;
			try {
				final FileInputStream fis = openFileInput(STORE_FILE_NAME);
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

	public String getDeviceID() {
		// Resolved once per process and then cached.
		if (deviceID == null) {
			final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			deviceID = tm.getDeviceId();
			Log.i(TAG, "deviceID=" + deviceID);
			// devices without a real IMEI get a generated, persisted id
			if (deviceID == null || deviceID.equals("000000000000000")) {
				// The fallback id is kept in the preferences file named after this class, so the
				// same value is used across restarts.
				SharedPreferences pref = getSharedPreferences(getClass()
						.getSimpleName(), MODE_PRIVATE);
				deviceID = pref.getString("deviceID", null);
				Log.i(TAG, "pref.deviceID=" + deviceID);
				if (deviceID == null) {
					SharedPreferences.Editor ed = pref.edit();
					// Unique per install because it includes the current milliseconds, and it is
					// written only when no id was stored before.
					deviceID = "Emulator" + System.currentTimeMillis();
					ed.putString("deviceID", deviceID);
					ed.commit();
				}
			}
			Log.i(TAG, "deviceID=" + deviceID);
		}
		return deviceID;
	}

	// called from other thread
	public void processServerResponse(final ServerCall serverCall) {
		// Runs on the main thread through the handler. Only the visible pending call dismisses its
		// dialog and frees the slot, and hidden calls leave them untouched. The slot is freed
		// before the response handler runs, so that handler can start a new visible call without
		// hitting the Error in doRequestServerCall. Every reply, visible or hidden, is then
		// checked for yellow cards.
		this.handler.post(new Runnable() {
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
	 * The last known yellow card count is kept in preferences, with 0 before any reply has carried
	 * one. Every change is stored, but only an increase posts a notification: 1 to 2 notifies, 2
	 * to 0 only stores 0. Tapping the notification opens MessageActivity with the longer text, and
	 * FLAG_UPDATE_CURRENT makes an existing PendingIntent carry the new extras.
	 */
	private void doCheckYellowCard(TaxiButtonResponse response) {
		if (response != null && response.yellowCardCount != null) {
			final int newYellowCardCount = response.yellowCardCount;
			SharedPreferences pref = getSharedPreferences(getClass()
					.getSimpleName(), MODE_PRIVATE);
			final int oldYellowCardCount = pref.getInt("yellowCardCount", 0);
			if (newYellowCardCount != oldYellowCardCount) {
				SharedPreferences.Editor ed = pref.edit();
				ed.putInt("yellowCardCount", newYellowCardCount);
				ed.commit();
				if (newYellowCardCount > oldYellowCardCount) {
					final CharSequence statusTitle = getText(R.string.Notifification_YellowCardReceived_StatusTitle);
					final CharSequence notificationTitle = getText(R.string.Notifification_YellowCardReceived_Title);
					final CharSequence notificationMessage = getText(R.string.Notifification_YellowCardReceived_Message);
					final CharSequence longTitle = getText(R.string.Alert_YellowCardReceived_Title);
					final CharSequence longMessage = getText(R.string.Alert_YellowCardReceived_Message);
					final CharSequence longButton = getText(R.string.Button_OK);

					final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					final Notification notification = new Notification(
							R.drawable.icon_push_notification, statusTitle,
							System.currentTimeMillis());
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.defaults = Notification.DEFAULT_ALL;
					Intent notificationIntent = new Intent(this,
							MessageActivity.class).addFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("titel",
							longTitle).putExtra("message", longMessage)
							.putExtra("button", longButton);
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
	 * With an activity in the foreground the message is shown as a dialog. Otherwise it becomes an
	 * auto-cancelling notification under the taxi-push id, which replaces any earlier one.
	 */
	private void doHandlePushMessage(TaxiButtonResponse.PushMessage pushMsg) {
		Log.d(TAG, "doHandlePushMessage");
		if (myTopActivity != null) {
			new AlertDialog.Builder(myTopActivity).setMessage(pushMsg.message)
					.setPositiveButton(R.string.Button_OK, null).show();
		} else {
			final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			final Notification notification = new Notification(
					R.drawable.icon_push_notification,
					getText(R.string.Notification_StatusTitle_TAXI_PUSH),
					System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_ALL;
			final Intent notificationIntent = new Intent(this,
					MessageActivity.class).addFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("titel",
					getText(R.string.Notification_AlertTitle_TAXI_PUSH))
					.putExtra("message", pushMsg.message).putExtra("button",
							getText(R.string.Button_OK));
			final PendingIntent contentIntent = PendingIntent.getActivity(this,
					0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(this,
					getText(R.string.Notification_StatusTitle_TAXI_PUSH),
					pushMsg.message, contentIntent);
			notificationManager.notify(NOTIFICATION_ID_TAXI_PUSH, notification);
		}
	}

	/**
	 * Called by the service from its own thread; the handler moves the work to the main thread,
	 * where dialogs may be shown.
	 */
	public void processPushMessage(final TaxiButtonResponse.PushMessage pushMsg) {
		this.handler.post(new Runnable() {

			public void run() {
				doHandlePushMessage(pushMsg);
			}
		});
	}

	/**
	 * A connection cancels the push-error notice, resets the back-off and starts the normal
	 * keep-alive timer. A loss with push data grows the retry delay by one minute per failure up
	 * to 30 minutes: 60000, 120000, and so on, up to 1800000 ms. The ongoing push-available notice
	 * is then removed.
	 */
	private void doHandlePushConnectionEvent(boolean isConnected) {
		Log.d(TAG, "doHandlePushConnectionEvent isConnected=" + isConnected);
		final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (isConnected) {
			notificationManager.cancel(NOTIFICATION_ID_PUSH_ERROR);
			this.retryPushConnectionDelay = 0;
			this.tService.startKeepAliveTimer(TaxiService.PUSH_KEEP_ALIVE_INTERVALL);
		} else {
			if (getPushRegistrationData() != null) {
				this.retryPushConnectionDelay += 60 * 1000;
				if (this.retryPushConnectionDelay > 30 * 60 * 1000) {
					this.retryPushConnectionDelay = 30 * 60 * 1000;
				}
				Log.d(TAG, "try reconnect in after="
						+ this.retryPushConnectionDelay);
				// the service may already be gone (see processServiceDestroyed)
				if (this.tService != null) {
					// The same timer schedules the reconnect attempt after the back-off delay.
					this.tService.startKeepAliveTimer(this.retryPushConnectionDelay);
				}
				notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
				Notification notification = new Notification(
						R.drawable.ic_push_error,
						getText(R.string.Notification_StatusTitle_PUSH_ERROR),
						System.currentTimeMillis());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				Intent notificationIntent = new Intent(this, TaxiService.class);
				PendingIntent contentIntent = PendingIntent.getService(this, 0,
						notificationIntent, 0);
				notification.setLatestEventInfo(this, getText(
						R.string.Notification_Title_PUSH_ERROR),
						getText(R.string.Notification_Message_PUSH_ERROR),
						contentIntent);
			}
		}
	}

	/**
	 * FLAG_ONGOING_EVENT keeps the notice in place until it is cancelled here with show set to
	 * false. Tapping it opens MainActivity.
	 */
	public void showPermanentPushNotification(boolean show) {
		final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (show) {
			Notification notification = new Notification(
					R.drawable.icon_push_notification,
					getText(R.string.Notification_StatusTitle_PUSH_AVAILABLE),
					0L);
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			Intent notificationIntent = new Intent(this, MainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);
			notification.setLatestEventInfo(this, getText(
					R.string.Notification_Title_PUSH_AVAILABLE),
					getText(R.string.Notification_Message_PUSH_AVAILABLE),
					contentIntent);
			notificationManager.notify(NOTIFICATION_ID_PUSH_AVAILABLE,
					notification);
		} else {
			notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
		}
	}

	/**
	 * Moves the service's connection event to the main thread before any timer or notification
	 * change.
	 */
	public void processPushConnectionEvent(final boolean isConnected) {
		this.handler.post(new Runnable() {

			public void run() {
				doHandlePushConnectionEvent(isConnected);
			}
		});
	}

	/**
	 * The service registers itself here after it starts, and a visible call that was requested
	 * while no service existed is sent now.
	 */
	public void processServiceCreated(TaxiService service) {
		Log.i(TAG, "onServiceConnected");
		this.tService = service;
		if (this.pendingServerCall != null) {
			this.tService.sendRequest(this.pendingServerCall);
		}
	}

	/**
	 * Returns the stored push settings, or null when no user or no push data is stored; callers
	 * use null as "not registered for push". The password is never logged.
	 */
	public TaxiButtonResponse.AndroidPushRegistrationData getPushRegistrationData() {
		TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData;
		final Store myStore = getStore();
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
			Log.d(TAG, "password:***");
			Log.d(TAG, "port:"
					+ myStore.userData.androidPushRegistrationData.xmpport);
			androidPushRegistrationData = myStore.userData.androidPushRegistrationData;
		} else {
			androidPushRegistrationData = null;
		}
		return androidPushRegistrationData;
	}

	/**
	 * Clears the reference so the next request starts the service again. When push is set up, the
	 * loss is handled like a dropped connection, whose reconnect step checks for the missing
	 * service.
	 */
	public void processServiceDestroyed() {
		this.tService = null;
		if (getPushRegistrationData() != null) {
			doHandlePushConnectionEvent(false);
		}
	}

	/**
	 * Goes through the providers in the order the LocationManager returns them and uses the first
	 * last-known fix that is not exactly 0,0; providers without a fix are skipped. The Geocoder
	 * looks up at most one address and turns it into a FavouriteLocation, blocking the calling
	 * thread. If no address is found, only the coordinates and the accuracy (truncated to whole
	 * metres) are kept. The result is null when no provider has a usable fix.
	 */
	public FavouriteLocation getCurrentLocation() {
		FavouriteLocation currentLoc = null;
		LocationManager lman = (LocationManager) getSystemService(LOCATION_SERVICE);
		List<String> l = lman.getAllProviders();
		for (String s : l) {
			Location loc = lman.getLastKnownLocation(s);
			if (loc != null) {
				if (loc.getLongitude() == 0 && loc.getLatitude() == 0) {
					continue;
				}
				Geocoder coder = new Geocoder(getApplicationContext());
				List<Address> results;
				try {
					results = coder.getFromLocation(loc.getLatitude(), loc
							.getLongitude(), 1);
					if (results != null) {
						if (results.size() > 0) {
							Address a = results.get(0);
							currentLoc = Store.makeFavouriteLocation(a);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (currentLoc == null) {
					currentLoc = new FavouriteLocation();
					currentLoc.accuracy = (int) loc.getAccuracy();
					currentLoc.latitude = loc.getLatitude();
					currentLoc.longitude = loc.getLongitude();
				}
				break;
			}
		}
		return currentLoc;
	}
}
