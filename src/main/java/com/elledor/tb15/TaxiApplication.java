/*
 * Acts as the app-wide coordinator that sits between the activities, a background TaxiService and
 * a locally stored Store. Server work goes out as ServerCall objects. Visible calls get a busy
 * dialog and are tracked as the single pendingServerCall, while hidden calls are sent without
 * either. The service reports replies through processServerResponse, which hops to the main
 * thread, dismisses the dialog, runs the call's handler and then checks the yellow-card count. A
 * response is turned into a dialog, a notification or the next activity, depending on its error
 * code and on which activity is recorded in front. Favourites, their counters, taxi history and
 * user credentials live in the Store, which is loaded lazily once per process and written back to
 * a private XML file after each change.
 */
package com.elledor.tb15;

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

import com.elledor.tb15.activities.MainActivity;
import com.elledor.tb15.activities.MessageActivity;
import com.elledor.tb15.activities.OverviewActivity;
import com.elledor.tb15.activities.RegistrationActivity;
import com.elledor.tb15.activities.SplashActivity;
import com.elledor.tb15.activities.TaxiWaehlenActivity;
import com.elledor.tb15.service.TaxiButtonRequest;
import com.elledor.tb15.service.TaxiButtonResponse;
import com.elledor.tb15.service.TaxiService;
import com.elledor.tb15.utils.DateConversion;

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
 * Single Application object for the process; other classes reach it through getInstance and share
 * its static fields, its handler and the cached Store.
 */
public final class TaxiApplication extends Application {
	/**
	 * Callback attached to a ServerCall; processServerResponse invokes it on the main thread,
	 * after the busy dialog of a visible call has been dismissed.
	 */
	interface ServerResponseHandler {
		public abstract void handleServerResponse(ServerCall serverCall);
	};

	/**
	 * Carries one server request from its start method, through TaxiService, back to its response
	 * handler; the service side fills responseData and transportError before processServerResponse
	 * is called.
	 */
	public static class ServerCall {
		/**
		 * Any value other than NO_ERROR makes doTestTransportErrorAndShowErrorDialog show an exit
		 * dialog with the enum name appended to the message.
		 */
		public static enum TransportError {
			NO_ERROR, CANCELED, GENERAL_ERROR, ERROR_PREPARE_REQUEST, ERROR_CONNECT, ERROR_TRANSFER, ERROR_PARSE_RESPONSE
		};

		/**
		 * Activity that owns the busy and error dialogs; hidden calls built by abbortGetTaxis,
		 * startSetFavorite and startReportMisuse leave it null.
		 */
		Activity pendingActivity;
		/**
		 * Set by doRequestServerCall; processServerResponse dismisses it only when this call is
		 * still the pendingServerCall.
		 */
		AlertDialog busyDialog;
		int busyDialogMessageResId; // res id of message shown in busy dialog
		/**
		 * When non-null this text is used for the busy dialog and busyDialogMessageResId is
		 * ignored.
		 */
		String busyDialogMessage;
		ServerResponseHandler responseHandler;
		public TaxiButtonRequest.RequestBase requestData;
		/**
		 * Callers set it to ERequestTypeRegistration, ERequestTypeTaxiCall or
		 * ERequestTypePollingTaxi; every other call keeps ERequestTypeOther.
		 */
		public int requesttype = ERequestTypeOther;
		/**
		 * Filled by startTaxiEvaluate with the pretty-printed request XML that carries the extra
		 * options element; it stays null if parsing that XML fails.
		 */
		public String xmlstring;
		/**
		 * The caller's object, kept uncloned, so the response handler can cast it back: a
		 * Store.UserData for registration and profile updates, a TaxiEvaluate for taxi calls.
		 */
		Object originalRequestData;
		/**
		 * Several start methods pre-create an empty TaxiButtonResponse here;
		 * doTestResponseErrorAndShowErrorDialog treats a null value as a parse error.
		 */
		public TaxiButtonResponse responseData;
		public TransportError transportError;
	}

	/**
	 * Activity currently in front, or null while none of ours is resumed; decides dialog versus
	 * notification and filters stale GetTaxis replies.
	 */
	Activity myTopActivity;

	/**
	 * Name of the XML file in app-private storage that getStore reads and doStoreAppData
	 * overwrites.
	 */
	private static final String STORE_FILE_NAME = "TaxiButtonData.xml";
	private static final String TAG = "Taxi-eng";
	
		final String YAHOOAPPID = new String("YOUR_YAHOO_APP_ID");

	public static final boolean DEBUG = true;
	private Store store;
	/**
	 * Broadcast actions sent by parseHTTPResponse; the raw JSON body travels in the "jsonstring"
	 * extra.
	 */
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";
	public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
	/**
	 * Request type codes passed to doHttpRequest and handed back to parseHTTPResponse, where they
	 * select which of the two broadcast actions is sent.
	 */
	public static final int RequestType_YahooReverseGeocoding = 0;
	public static final int RequestType_OSMReverseGeocoding = 1;
	public static final int RequestType_YahooGeocoding = 2;
	public static final int RequestType_OSMGeocoding = 3;
	public static final int ResponseType_Radar = 1;

	private TaxiService tService;

	/**
	 * Intervals in milliseconds; Interval_CheckContract is also the 4000 ms delay that
	 * makeSplashInvisible waits before skipSplashActivity runs.
	 */
	public static final int TimeoutInterval = 15000;

	public static final int Interval_CheckContract = 4000;

	public static final int Interval_PositionRequest = 5000;

	public static final int Interval_RadarRequest = 5000;

	/**
	 * Notification ids; each kind of notification gets its own id, so one can be cancelled or
	 * replaced without touching the others.
	 */
	static final int NOTIFICATION_ID_TAXI_PUSH = 1;
	static final int NOTIFICATION_ID_YELLOW_CARD = 2;
	static final int NOTIFICATION_ID_PUSH_ERROR = 3;

	static final int NOTIFICATION_ID_PUSH_AVAILABLE = 10;

	/**
	 * Non-null exactly while setWakeLock holds the lock; setWakeLock uses it to ignore repeated
	 * lock or unlock requests.
	 */
	private PowerManager.WakeLock pushWakeLock;
	/**
	 * Radar gate: resetRadarInfo sets it, stopRadarInfo and onTerminate clear it, and getRadarInfo
	 * checks it.
	 */
	private boolean m_AllowRadar;
	private boolean m_RadarRunning;

	public static final String PREFS_NAME = "MyPrefsFile";
	public final Handler handler = new Handler();
	/**
	 * The one visible call in flight; it is non-null from doRequestServerCall until
	 * processServerResponse handles that same call, and processServiceCreated resends it.
	 */
	ServerCall pendingServerCall;
	/**
	 * Process-wide static state, reset in onCreate; currentLocation is the address that the
	 * geocoding request methods read.
	 */
	public static int advanced_time = 7;
	public static int radarreichweite;
	public static int zipcode;
	public static int flagPolling = 0;
	public static boolean splashactive = false;
	public static Store.FavouriteLocation currentLocation = new Store.FavouriteLocation();

	/**
	 * Back-off delay in milliseconds for push reconnects; it grows by one minute on each failure,
	 * is capped at 30 minutes and is reset to 0 on connect.
	 */
	private int retryPushConnectionDelay;

	private long timeLastVersionCheck;

	/**
	 * Values for ServerCall.requesttype.
	 */
	public static final int ERequestTypeOther = -1;
	public static final int ERequestTypeTaxiCall = 1;
	public static final int ERequestTypePollingTaxi = 2;
	public static final int ERequestTypeRegistration = 3;

	// ---- Instance ----
	public static TaxiApplication getInstance(Context context) {
		// Works from any Context of this app because the application context of each one is this
		// object.
		return (TaxiApplication) context.getApplicationContext();
	}

	/**
	 * Records the resuming activity as the one in front, so later dialogs attach to it.
	 */
	public static void handleTopActivityResumed(Activity activity) {
		TaxiApplication self = getInstance(activity);
		self.myTopActivity = activity;
		Log.d(TAG, "handleTopActivityResumed");
		Log.d(TAG, "FlagPolling: " + flagPolling);
	}

	public static void handleTopActivityPaused(Activity activity) {
		TaxiApplication self = getInstance(activity);
		Log.d(TAG, "handleTopActivityPaused");
		// Clears the reference only if the pausing activity is still the recorded one, so a pause
		// that arrives after another activity has resumed does not wipe the newer reference.
		if (self.myTopActivity == activity) {
			self.myTopActivity = null;
			Log.d(TAG, "myTopActivity = null");
		}

	}

	// ---- Timer elapsed, now foc. ----
	public void skipSplashActivity() {
		Log.d(TAG, "skipSplashActivity - Timer fires");
		// The timer can fire after the splash screen has already gone; the flag check makes the
		// late callback do nothing then, and myTopActivity must be non-null when it is set.
		if (splashactive == true) // Abfrage, ob Splash noch sichtar ist
		{
			Log.d(TAG, "start Overview on top of SplashActivity");
			// With no token the user lands on the overview; otherwise startPollingActivity reopens
			// the taxi list from the saved city and time.
			if (DataManager.token == null)
				myTopActivity.startActivity(new Intent(myTopActivity, OverviewActivity.class));
			else
				startPollingActivity(myTopActivity);
		}
	}

	// ---- Splash starts, timer started now ----
	public void makeSplashInvisible() {
		// Schedules skipSplashActivity on the main-thread handler after Interval_CheckContract
		// milliseconds.
		Log.d(TAG, "makeSplashInvisible - StartTimer");
		// Let SplashActivity stay 4 seconds, then start Overview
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

		// Defaults for the shared static location and radar values are set before the Store is
		// loaded and the service is started.
		currentLocation.latitude = 53.0;
		currentLocation.longitude = 10.0;
		radarreichweite = 7;
		zipcode = 22111;
		m_AllowRadar = true;
		m_RadarRunning = false;
		getStore(); // force load xml data to cache and extract the userData
		// Only asks the system to start TaxiService; tService stays null until the service calls
		// processServiceCreated.
		doStartService();

		String devid = getDeviceID();

		Log.d(TAG, "" + devid);
	}

	/**
	 * Returns the PREFS_NAME preferences file, which is separate from the file named after this
	 * class that holds deviceID and yellowCardCount.
	 */
	public SharedPreferences getSharedPreferences() {
		SharedPreferences settings;

		settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		return settings;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.d(TAG, "Terminating App");
		stopRadarInfo();
	}

	/**
	 * Repeated calls are harmless: startService on a running service reuses the existing instance.
	 */
	private void doStartService() {
		Log.i(TAG, "doStartService");
		startService(new Intent(this, TaxiService.class));
	}

	/**
	 * When radar is not allowed, marks it as not running; otherwise changes nothing.
	 */
	public void getRadarInfo() {
		if (!m_AllowRadar) {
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

	public static void startSplashActivity(Activity activity) {
		TaxiApplication self = TaxiApplication.getInstance(activity);
		self.doStartSplashActivity();
	}

	/**
	 * NEW_TASK is needed because the start comes from the application context; CLEAR_TOP reuses an
	 * existing splash screen and finishes the activities above it, returning the user to the
	 * start.
	 */
	private void doStartSplashActivity() {
		startActivity(new Intent(this, SplashActivity.class).addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * Sends a visible call; only one may be pending, and a second one throws an Error until
	 * processServerResponse clears the first.
	 */
	private void doRequestServerCall(ServerCall newServerCall) {
		if (this.pendingServerCall != null) {
			throw new Error("this.pendingServerCall!=null");
		}

		if (newServerCall != null) {
			// The busy dialog cannot be cancelled by the user; it disappears only when
			// processServerResponse dismisses it.
			AlertDialog.Builder adb = new AlertDialog.Builder(
					newServerCall.pendingActivity);
			adb.setCancelable(false);
			if (newServerCall.busyDialogMessage != null) {
				adb.setMessage(newServerCall.busyDialogMessage);
			} else {
				adb.setMessage(newServerCall.busyDialogMessageResId);
			}
			newServerCall.busyDialog = adb.show();
		}

		// If the service is not bound yet the call is only parked in pendingServerCall, and
		// processServiceCreated sends it once the service exists.
		if (this.tService == null) {
			Log.i(TAG, "doRequestServerCall this.tService==null");
			doStartService();
		} else {
			this.tService.sendRequest(newServerCall);
		}

		// Assigning after sendRequest is enough because processServerResponse posts its work to
		// the main handler, which runs only after this method has returned.
		this.pendingServerCall = newServerCall;
	}

	/**
	 * Builds the reverse-geocoding URL from the coordinates; the service performs the request and
	 * the body returns through parseHTTPResponse as an ACTION_BROADCASTREVGEO broadcast.
	 */
	public void doRequestYahooReverseGeocoding(double lat, double lng) {

		String request = new String(
				"https://where.yahooapis.com/geocode?location=" + lat + ","
						+ lng + "&" + "flags=J&gflags=R&appid=" + YAHOOAPPID);

		doHttpRequest(request, RequestType_YahooReverseGeocoding);
	}

	/**
	 * Requests the Nominatim reverse lookup as JSON with address details, at zoom level 18; the
	 * reply is broadcast as ACTION_BROADCASTREVGEO.
	 */
	public void doRequestOSMReverseGeocoding(double lat, double lng) {

		String request = new String(
				"https://nominatim.openstreetmap.org/reverse?format=json&lat="
						+ lat + "&lon=" + lng + "&zoom=18&addressdetails=1");

		doHttpRequest(request, RequestType_OSMReverseGeocoding);
	}

	/**
	 * Geocodes the static currentLocation, whose street must be non-null because replaceAll is
	 * called on it; the reply comes back as an ACTION_BROADCASTGEO broadcast.
	 */
	public void doRequestYahooGeocoding() {
		Log.d(TAG, "doRequestYahooGeocoding");

		String street = currentLocation.street.replaceAll(" ", "+");
		Log.d(TAG, "Street: " + street);
		Log.d(TAG, "Streetnumber: " + currentLocation.streetNumber);
		Log.d(TAG, "City: " + currentLocation.city);
		String request = new String(
				"https://where.yahooapis.com/geocode?house="
						+ currentLocation.streetNumber + "&street=" + street
						+ "&city=" + currentLocation.city + "&country=DE"
						+ "&flags=J&appid=" + YAHOOAPPID);
		// A second pass turns the spaces left in house number and city into '+', so street "Lange
		// Reihe", number "12 a" and city "Bad Oldesloe" give
		// house=12+a&street=Lange+Reihe&city=Bad+Oldesloe.
		request = request.replaceAll(" ", "+");
		Log.d(TAG, "Request: " + request);

		doHttpRequest(request, RequestType_YahooGeocoding);
	}

	public void doRequestOSMGeocoding() {
		Log.d(TAG, "doRequestOSMGeocoding");
		Log.d(TAG, "Streetnumber" + currentLocation.streetNumber);
		// Joins street, number and city into one free-text query, so "Lange Reihe", "12",
		// "Hamburg" becomes q=Lange+Reihe+12+Hamburg.
		String address_string = currentLocation.street + "+"
				+ currentLocation.streetNumber + "+" + currentLocation.city;
		address_string = address_string.replace(" ", "+");
		Log.d(TAG, "Adress: " + address_string);
		String request = new String(
				"https://nominatim.openstreetmap.org/search?q=" + address_string
						+ "&format=json");
		Log.d(TAG, "Request: " + request);

		doHttpRequest(request, RequestType_OSMGeocoding);
	}

	/**
	 * Sends without a busy dialog and without touching pendingServerCall; when the service is not
	 * yet available, the service is started but this call is not kept, so it is never sent.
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
	 * Same dispatch as the hidden calls; if the service is not yet available, the request is not
	 * kept and no broadcast follows.
	 */
	private void doHttpRequest(String request, int type) {
		if (this.tService == null) {
			Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
			doStartService();
		} else {
			this.tService.sendHttpRequest(request, type);
		}

	}

	/**
	 * Entry point for HTTP replies. The type chooses the broadcast action, setPackage limits
	 * delivery to receivers in this app, the body is passed on unchanged, and unknown types are
	 * dropped.
	 */
	public void parseHTTPResponse(String response, int type) {
		Intent broadcastIntent;

		switch (type) {
		case RequestType_YahooReverseGeocoding:
		case RequestType_OSMReverseGeocoding:
			Log.d(TAG, "Yahoo oder OSM Reverse Geocoding");
			broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCASTREVGEO);
			broadcastIntent.setPackage(getPackageName());
			broadcastIntent.putExtra("jsonstring", response);
			sendBroadcast(broadcastIntent);
			break;
		case RequestType_YahooGeocoding:
		case RequestType_OSMGeocoding:
			Log.d(TAG, "Yahoo oder OSM Geocoding");
			broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCASTGEO);
			broadcastIntent.setPackage(getPackageName());
			broadcastIntent.putExtra("jsonstring", response);
			sendBroadcast(broadcastIntent);
			break;
		default:
			break;
		}
	}

	/**
	 * Counts as registered only when the Store holds user data whose userId and password are both
	 * non-null and non-empty.
	 */
	private boolean doCheckIsRegistered() {
		Store s = this.getStore();
		return s != null && s.userData != null && s.userData.userId != null
				&& s.userData.password != null
				&& s.userData.userId.length() != 0
				&& s.userData.password.length() != 0;
	}

	private void doStartRegistrationActivityIfNeeded(Activity pendingActivity) {
		if (!doCheckIsRegistered()) {
			// finish current activity
			pendingActivity.finish();
			startActivity(new Intent(this, RegistrationActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
	}

	/**
	 * Unregistered users are sent to registration; registered users only get the service started.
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
	 * Cancelable dialog whose OK button only closes it; the user stays on the current screen.
	 */
	private void doShowErrorDialog(Activity pendingActivity, String title,
			String message) {
		new AlertDialog.Builder(pendingActivity).setTitle(title).setMessage(
				message).setCancelable(true).setPositiveButton(
				R.string.Button_OK, null).show();
	}

	/**
	 * Shared OK handler for dialogs that end the session: it sends the user to the home screen.
	 */
	class MyStartHomeScreenClickListener implements
			DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			doStartHomeScreen();
		}
	}

	/**
	 * Not cancelable, so OK is the only way out, and OK leads to doStartHomeScreen.
	 */
	private void doShowErrorDialogAndExit(Activity pendingActivity,
			String title, String message) {
		new AlertDialog.Builder(pendingActivity).setTitle(title).setMessage(
				message).setCancelable(false).setPositiveButton(
				R.string.Button_OK, new MyStartHomeScreenClickListener())
				.show();
	}

	/**
	 * Launches the system home screen and finishes the recorded front activity; the process itself
	 * keeps running.
	 */
	private void doStartHomeScreen() {
		Intent i = new Intent("android.intent.action.MAIN");
		i.addCategory("android.intent.category.HOME");
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET).addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		if (myTopActivity != null) {
			myTopActivity.finish();
		}
	}

	/**
	 * Formats an ISO timestamp with the pattern from resIdTimeFormat and inserts it into the
	 * resIdMessage template; if parsing fails, the raw string is inserted instead.
	 */
	private String doGetTextWithDate(int resIdMessage, int resIdTimeFormat,
			String isoTimeString) {
		String dateString = isoTimeString;
		// try to format date
		try {
			Date date;
			date = DateConversion.convertFromIsoTimeString(isoTimeString);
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
	 * Shown only while one of our activities is in front; in the background the locked state is
	 * logged and nothing else happens.
	 */
	private void doShowError_RedCard(String isoTimeString) {
		if (myTopActivity == null) {
			Log.d(TAG, "ignore RedCard in back ground");
		} else {
			String message = doGetTextWithDate(
					R.string.Alert_UserLockedTill_Message,
					R.string.Alert_UserLockedTill_TimeFormat, isoTimeString);

			new AlertDialog.Builder(myTopActivity).setTitle(
					R.string.Alert_UserLockedTill_Title).setMessage(message)
					.setCancelable(false).setPositiveButton(
							R.string.Button_OK,
							new MyStartHomeScreenClickListener()).show();
		}
	}

	/**
	 * Returns true when it has shown a dialog. It handles transport failures and USER_LOCKED only;
	 * the handlers call it before doTestResponseErrorAndShowErrorDialog, which covers the
	 * remaining server error codes.
	 */
	private boolean doTestTransportErrorAndShowErrorDialog(ServerCall serverCall) {
		if (serverCall.transportError != ServerCall.TransportError.NO_ERROR) {
			doShowErrorDialogAndExit(
					serverCall.pendingActivity,
					getText(R.string.Alert_InternalError_Title).toString(),
					getText(R.string.Alert_InternalError_Message).toString()
							+ "\n" + serverCall.transportError.toString());
			return true;
		}

		if (serverCall.responseData != null
				&& serverCall.responseData.error != null) {
			TaxiButtonResponse.ErrorCodes error = TaxiButtonResponse.ErrorCodes
					.fromInt(serverCall.responseData.error.errorid);
			if (error != null) {
				switch (error) {
				case USER_LOCKED:
					// show error and exit application
					this.doShowError_RedCard(serverCall.responseData.error.value);
					return true;

				default:
					break;
				}
			}
		}

		return false;
	}

	/**
	 * Maps an XML field name from a server error to its localized label and formats msgResId with
	 * it; dest fields reuse the pickup labels, and unknown names are inserted verbatim, so "phone"
	 * yields the Login_Phone text while "zip" stays "zip".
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
	 * Returns true whenever it has shown a dialog: a null response is reported as a parse error,
	 * and any error element ends in a dialog. The caller's exitOnError can be forced on by some
	 * codes.
	 */
	private boolean doTestResponseErrorAndShowErrorDialog(
			ServerCall serverCall, boolean exitOnError) {
		TaxiButtonResponse response = serverCall.responseData;

		if (response == null) {
			serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
			this.doTestTransportErrorAndShowErrorDialog(serverCall);
			return true;
		}

		if (response.error != null) {
			TaxiButtonResponse.ErrorCodes error = TaxiButtonResponse.ErrorCodes
					.fromInt(response.error.errorid);
			// An errorid that ErrorCodes cannot map always ends the session, and the raw id and
			// value are shown.
			if (error == null) {
				doShowErrorDialogAndExit(
						serverCall.pendingActivity,
						getText(R.string.Alert_InternalError_Title).toString(),
						getText(R.string.Alert_InternalError_Message)
								.toString()
								+ "\nid="
								+ response.error.errorid
								+ "\n"
								+ response.error.value);
				return true;
			}

			boolean processed = false;
			String title = null;
			String msg = null;
			int titleResId = 0;
			int msgResId = 0;
			switch (error) {
			// Cases that set exitOnError override the caller's choice, so these errors always end
			// on the home screen.
			case NO_MORE_REGISTRATIONS_ALLOWED:
				exitOnError = true;
				titleResId = R.string.Alert_NoMoreRegistrationsAllowed_Title;
				msgResId = R.string.Alert_NoMoreRegistrationsAllowed_Message;
				break;

			case USER_LOCKED:
				// show error and exit application
				this.doShowError_RedCard(serverCall.responseData.error.value);
				return true;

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

			case MISSING_REQUEST_PARAM:
				titleResId = R.string.Alert_MissingParameter_Title;
				msgResId = R.string.Alert_MissingParameter_Message;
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
				msg = doGetTextWithDate(
						R.string.Alert_ToManyUnansweredRequests_Message,
						R.string.Alert_ToManyUnansweredRequests_TimeFormat,
						serverCall.responseData.error.value);
				exitOnError = true;
				break;

			default:
				break;
			}

			if (!processed) {
				// Known codes without their own title fall back to the internal-error title.
				if (titleResId == 0)
					titleResId = R.string.Alert_InternalError_Title;
				title = getText(titleResId).toString();
			}

			// Messages not already formatted come from msgResId; codes without one get the
			// internal-error text plus the enum name, numeric id and value, each on its own line.
			if (msg == null) {
				if (msgResId != 0) {
					msg = getText(msgResId).toString();
				} else {
					msg = getText(R.string.Alert_InternalError_Message)
							.toString()
							+ "\nid="
							+ error
							+ "\n"
							+ response.error.errorid + "\n" + response.error.value;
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
	 * Creates user data on first use, with the phone prefilled from the SIM line number; the new
	 * object lives only in the cached Store until something calls doStoreAppData.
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
	 * A partial wake lock keeps the CPU running with the screen off. It is taken together with the
	 * service's receiver registration and released together with unregistration, and tService must
	 * be non-null for either path.
	 */
	public void setWakeLock(boolean lock) {
		if (lock) {
			if (this.pushWakeLock == null) {
				PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
				this.pushWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Taxi-eng");
				this.pushWakeLock.acquire();
				this.tService.registerReceiver();
				Log.d(TAG, "!!!!!!!!!!!!!!pushWakeLock active!");
				return;
			}
		} else if (!lock && this.pushWakeLock != null) {
			this.pushWakeLock.release();
			this.pushWakeLock = null;
			this.tService.unregisterReceiver();
		}
	}

	/**
	 * Returns the Store's own list, which may be null before the first favourite is added.
	 */
	public List<Store.FavouriteLocation> getFavouriteLocations() {
		Store myStore = getStore();
		return myStore.favorits;
	}

   /**
    * Sorts the stored list in place, ascending by lastTour, and then reverses it, so taxis with
    * tours at times 3, none and 5 end up ordered 5, 3, none; the new order is written to disk only
    * by the next doStoreAppData.
    */
   public List<Store.Taxi> getTaxiHistory() {
		Store myStore = getStore();
		if (myStore.taxis != null) {
			// sort by most recently tour up
			Collections.sort(myStore.taxis, new Comparator<Store.Taxi>() {
				public int compare(Store.Taxi t1, Store.Taxi t2) {
					// A taxi without lastTour counts as the oldest one.
					if (t1.lastTour == null || t2.lastTour == null)
						return (t1.lastTour == null ? 0 : 1) - (t2.lastTour == null ? 0 : 1);
					return t1.lastTour.compareTo(t2.lastTour);
				}
			});
			// and reverse list so that recent tour list sorted in top
			Collections.reverse(myStore.taxis);
		}
		return myStore.taxis;
	}

	/**
	 * Builds a Register request from the entered user data plus device and app identifiers; update
	 * is sent as "1" for a profile update of an existing registration and "0" for a new one.
	 */
	public void startRegistration(Activity activity,
			final Store.UserData userData, boolean updateFlag) {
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
		// The handler later fills the server-issued credentials into this same object before it
		// becomes the Store's user data.
		newServerCall.originalRequestData = userData;

		TaxiButtonRequest.Register r = new TaxiButtonRequest.Register();
		r.deviceid = getDeviceID();
		r.firstname = userData.foreName;
		r.lastname = userData.lastName;
		r.phone = userData.phone;
		r.system = DataManager.androidos;
		r.version = DataManager.bundleVersion;
		r.pushtoken=DataManager.pushToken;
		r.bundleid=DataManager.bundleid;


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
	 * Checks transport errors, then server errors, then the presence of a registration element;
	 * only when all three pass are the credentials stored and the overview opened.
	 */
	private void doHandleResponse_Registration(ServerCall serverCall) {
		Store.UserData newUserData = (Store.UserData) serverCall.originalRequestData;

		if (this.doTestTransportErrorAndShowErrorDialog(serverCall)) {
			return;
		}

		if (this.doTestResponseErrorAndShowErrorDialog(serverCall, false))
			return;

		TaxiButtonResponse response = serverCall.responseData;
		if (response.registration == null) {
			serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
			this.doTestTransportErrorAndShowErrorDialog(serverCall);
			return;
		}

		// The entered data is completed with the server's username, password and push settings,
		// and it replaces any earlier user data in the Store.
		newUserData.userId = response.registration.username;
		newUserData.password = response.registration.password;
		newUserData.androidPushRegistrationData = response.registration.androidPushRegistrationData;

		Log.d(TAG, "PushregistrationData");
		Log.d(TAG, "deviceid: "
				+ newUserData.androidPushRegistrationData.deviceid);
		Log
				.d(TAG, "xmppid: "
						+ newUserData.androidPushRegistrationData.xmppid);
		Log.d(TAG, "xmpport: "
				+ newUserData.androidPushRegistrationData.xmpport);
		Log.d(TAG, "xmppserver: "
				+ newUserData.androidPushRegistrationData.xmppserver);
		Log.d(TAG, "xmppservice: "
				+ newUserData.androidPushRegistrationData.xmppservice);

		Store myStore = this.getStore();
		myStore.userData = newUserData;
		// The credentials are persisted before the service is started, so the service can read the
		// new registration through the Store.
		doStoreAppData();

		doStartService();
		// start next activity
		startActivity(new Intent(this, OverviewActivity.class).addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * Returns null instead of throwing when the key is missing or cannot be read as a string.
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
	 * Appends an options element to the request root. Each entry of DataManager.jarrMoreOptions is
	 * read as a two-element array of a widget type and a widget object; entries with a null answer
	 * or an unknown type add nothing.
	 */
	public void attachOptionsToRoot(Document doc) {
		Element root = doc.getRootElement();
		Element options = new Element("options");
		root.addContent(options);

		JSONArray formdata;

		String xmlname = null;
		String answer = null;

		formdata = DataManager.jarrMoreOptions;
		for (int i = 0; i < formdata.length(); i++) {
			try {
				// Get every step
				JSONArray header = formdata.getJSONArray(i);
				// Single-value types become one element named by the widget, such as a "text"
				// widget named note with answer "quiet" giving <note>quiet</note>.
				String typname = (String) header.get(0);
				if (typname.equals("text") || typname.equals("select")
						|| typname.equals("checkbox")
						|| typname.equals("date")) {
					JSONObject widget = (JSONObject) header.get(1);
					xmlname = getJSONString(widget, "name");
					answer = getJSONString(widget, "answer");
					if (answer != null) {
						Log.d(TAG, "Answer ungleich null");
						options.addContent(new Element(xmlname).setText(answer));
					} else
						Log.d(TAG, "Answer ist null");
				} else if (typname.equals("multiple")) {
					JSONObject widget = (JSONObject) header.get(1);
					xmlname = getJSONString(widget, "name");
					answer = getJSONString(widget, "answer");
					if (answer != null) {
						// A "multiple" answer of "a,b" gives
						// <name><value>a</value><value>b</value></name>; an answer made only of
						// commas splits into an empty array and adds no element.
						String[] separated = answer.split(",");
						if (separated.length > 0)
						{
							Element subnode = new Element(xmlname);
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
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG, "JSONException");
			}
		}
	}

	/**
	 * Sends a taxi call with a busy dialog. The caller's data is cloned so the credentials and
	 * version fields are set only on the copy, while the uncloned original is kept in
	 * originalRequestData.
	 */
	public void startTaxiEvaluate(Activity activity,
			TaxiButtonRequest.TaxiEvaluate data) {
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

		TaxiButtonRequest.TaxiEvaluate r = (TaxiButtonRequest.TaxiEvaluate) data
				.clone();
		// Reads the store field directly rather than through getStore; onCreate's getStore call
		// has loaded it, and the user must be registered so that userData is non-null.
		r.username = store.userData.userId;
		r.password = store.userData.password;
		r.version = DataManager.bundleVersion;
		r.pushtoken=DataManager.pushToken;
		r.bundleid=DataManager.bundleid;
		newServerCall.requestData = r;

		// XML verändern
		String xmldata = r.toXML();
		Log.d(TAG, "Anfang XML Daten");
		Log.d(TAG, "XML length: " + xmldata.length());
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
	 * Reopens the taxi list from the saved city and time; savedTime must hold a decimal
	 * millisecond string, like the one doHandleResponse_TaxiEvaluate saves, or parseLong throws.
	 */
	public void startPollingActivity(Activity pendingActivity) {
		Intent i = new Intent(pendingActivity, TaxiWaehlenActivity.class);
		String city, time2;
		long time;
		city = DataManager.savedCity;
		time2 = DataManager.savedTime;
		time = Long.parseLong(time2);
		i.putExtra("city", city);
		i.putExtra("time", time);
		pendingActivity.startActivity(i);
	}

	/**
	 * Handles the taxi-call reply. DataManager's date fields are cleared first, whatever the
	 * outcome; on any error the request token is deleted, and on success the token, time and city
	 * are saved and the taxi list is opened.
	 */
	void doHandleResponse_TaxiEvaluate(ServerCall serverCall) {
		Log.d(TAG, "doHandleResponse_TaxiEvaluate");

		DataManager.dateTime = null;
		DataManager.strTime = null;

		if (this.doTestTransportErrorAndShowErrorDialog(serverCall))
		{
			DataManager.deleteRequestToken(serverCall.pendingActivity);
			return;
		}

		if (this.doTestResponseErrorAndShowErrorDialog(serverCall, false))
		{
			DataManager.deleteRequestToken(serverCall.pendingActivity);
			return;
		}

		Intent i = new Intent(serverCall.pendingActivity,
				TaxiWaehlenActivity.class);

		String requesttoken;
		if(serverCall.responseData.taxicall != null)
		{
			Log.d(TAG, "Requesttoken is: "+serverCall.responseData.taxicall.requesttoken);
			requesttoken = serverCall.responseData.taxicall.requesttoken;
			DataManager.saveRequestToken(this, requesttoken);}
		else
			Log.d(TAG, "Taxicall is nil");
		
		long time;
		TaxiButtonRequest.TaxiEvaluate request = (TaxiButtonRequest.TaxiEvaluate) serverCall.requestData;

		// Falls back to the current time when no pickup time was given or the ISO string cannot be
		// parsed.
		time = System.currentTimeMillis();
		if (request.pickuptime != null) {
			try {
				time = DateConversion.convertFromIsoTimeString(request.pickuptime)
						.getTime();
			} catch (ParseException e) {
			}
		}
		i.putExtra("city", request.city);
		i.putExtra("time", time);

		// Saves the same time and city that go into the extras, so startPollingActivity can later
		// rebuild this screen.
		DataManager.saveRequestTimeAndCity(serverCall.pendingActivity,
				new String("" + time), request.city);
		serverCall.pendingActivity.startActivity(i);
	}

	/**
	 * Hidden GetTaxis request that carries only the credentials; it has no response handler, so
	 * its reply does nothing beyond the yellow-card check.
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
	 * Sends the favourite request without waiting for a reply, returns to the splash screen and
	 * confirms with a toast that shows the taxi's nickName.
	 */
	public void startSetFavorite(Store.Taxi taxi) {
		ServerCall newServerCall = new ServerCall();
		TaxiButtonRequest.SetFavorite r = new TaxiButtonRequest.SetFavorite();
		r.userid = store.userData.userId;
		r.password = store.userData.password;
		r.nickid = taxi.nickId;
		newServerCall.requestData = r;

		this.doRequestHiddenServerCall(newServerCall);
		doStartSplashActivity();
		String fmt = getText(R.string.TOAST_Taxi_StoredAsFavourite).toString();
		String txt = String.format(fmt, taxi.nickName);
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The caller's Misuse object is cloned, so the credentials are added only to the copy that is
	 * sent.
	 */
	public void startReportMisuse(TaxiButtonRequest.Misuse missuse, Store.Taxi taxi) {
		ServerCall newServerCall = new ServerCall();
		TaxiButtonRequest.Misuse r = (TaxiButtonRequest.Misuse) missuse.clone();
		r.userid = store.userData.userId;
		r.password = store.userData.password;
		newServerCall.requestData = r;

		this.doRequestHiddenServerCall(newServerCall);
		doStartSplashActivity();
		String fmt = getText(R.string.TOAST_Taxi_SendMisuse).toString();
		String txt = String.format(fmt, taxi.nickName);
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Polling request sent as a hidden call, but with a handler, so its replies reach
	 * doHandleResponse_GetTaxis without a busy dialog.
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
		r.pushtoken=DataManager.pushToken;
		r.bundleid=DataManager.bundleid;
		newServerCall.requestData = r;

		this.doRequestHiddenServerCall(newServerCall);
	}

	/**
	 * Delivers the taxi list only to the TaxiWaehlenActivity that asked for it; startGetTaxis
	 * always sets such an activity as pendingActivity, which makes the cast valid.
	 */
	private void doHandleResponse_GetTaxis(ServerCall serverCall) {

		// Replies are dropped while another visible call is pending, or when the asking screen is
		// no longer in front.
		if (pendingServerCall != null && pendingServerCall != serverCall) {
			Log.v(TAG, "Ignore doHandleResponse_GetTaxis other event pending");
		} else if (this.myTopActivity!=serverCall.pendingActivity) {
			Log.v(TAG, "Ignore doHandleResponse_GetTaxis screen not active");
		} else {
			TaxiWaehlenActivity tw = (TaxiWaehlenActivity)serverCall.pendingActivity;
			tw.handleGetTaxis(serverCall.responseData);
		}
	}

	/**
	 * Adds or updates the taxi in the history at once, then asks for confirmation; OK only returns
	 * to the splash screen, and no server call is made here.
	 */
	public void startCallTaxi(Activity pendingActivity, Store.Taxi taxi) {
		doAddTaxi(taxi);
		String fmt = getText(R.string.Alert_SelectTaxiConfirmation_Message)
				.toString();
		String message = String.format(fmt, taxi.nickName);

		new AlertDialog.Builder(pendingActivity).setTitle(
				R.string.Alert_SelectTaxiConfirmation_Title).setMessage(
				message).setCancelable(false).setPositiveButton(
				R.string.Button_OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						doStartSplashActivity();
					}
				}).show();
	}

	private void doHandleResponse_CallTaxi(ServerCall serverCall) {
	}

	/**
	 * Profile update sent as a Register request with a busy dialog; unlike startRegistration it
	 * sets neither update nor the version and push fields.
	 */
	public void startSetUserData(Activity activity,
			final Store.UserData userData) {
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
	 * After the error checks, the stored credentials and push data are copied into the edited
	 * data, which then replaces the Store's user data and is saved; the splash screen follows.
	 */
	void doHandleResponse_UserData(ServerCall serverCall) {

		Store.UserData newUserData = (Store.UserData) serverCall.originalRequestData;

		if (this.doTestTransportErrorAndShowErrorDialog(serverCall)) {
			return;
		}

		if (this.doTestResponseErrorAndShowErrorDialog(serverCall, false))
			return;
		Store myStore = this.getStore();
		Store.UserData userData = myStore.userData;

		// update data have same password as before
		newUserData.userId = myStore.userData.userId;
		newUserData.password = myStore.userData.password;
		newUserData.androidPushRegistrationData = myStore.userData.androidPushRegistrationData;

		myStore.userData = newUserData;
		this.doStoreAppData();

		this.doStartSplashActivity();
	}

	/**
	 * favorits and favcounters are parallel lists, with the counter at index i belonging to the
	 * favourite at index i. The sort is skipped unless both exist and have the same size.
	 */
	public void sortFavorites()
	{
		Store myStore = getStore();
		int i;
		boolean unsortiert;
		
		 if(myStore.favorits == null || myStore.favcounters == null)
		 	return;
		
		List<Store.FavouriteLocation> favs = myStore.favorits;
		List<Store.Haeufigkeit> fcts = myStore.favcounters;

		int anzahlfavorits = favs.size();
		int anzahlcounter = fcts.size();

		Store.FavouriteLocation loc;
		Store.Haeufigkeit ha;
		
		// nur sortieren, wenn die Listen gleich lang sind
		if(anzahlfavorits != anzahlcounter)
			return;
		
		Log.d(TAG, "Unsortierte Liste");
		for(i = 0; i < anzahlfavorits; i++)
		{
			loc = favs.get(i);
			ha = fcts.get(i);
			if (loc != null && ha != null)
				Log.d(TAG, loc.city + " " + loc.street + " " + loc.streetNumber + " "+ha.counter);
		}
		
		// sortiert absteigend nach counter, haeufigste Eintraege oben
		unsortiert=true;
		// Bubble sort that swaps both lists in lockstep and swaps only on a strictly smaller
		// counter, so equal counters keep their order; counters 1, 3, 2 become 3, 1, 2 and then 3,
		// 2, 1, and a pass with no swap ends the loop.
		while (unsortiert) {
			unsortiert = false;
			for (i = 0; i < fcts.size() - 1; i++) {
				Store.Haeufigkeit fct = fcts.get(i);
				Store.Haeufigkeit next_fct = fcts.get(i + 1);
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
		for(i = 0; i < anzahlfavorits; i++)
		{
			loc = favs.get(i);
			ha = fcts.get(i);
			if(loc != null && ha != null)
				Log.d(TAG, loc.city + " " + loc.street + " " + loc.streetNumber + " "+ha.counter);
		}
	}

	/**
	 * Counts uses of an address: an existing identifier has its counter raised, while a new one is
	 * appended to both lists with counter 1. Incomplete addresses change nothing, and the lists
	 * are re-sorted in every case.
	 */
	public void addFavoriteLocation(Store.FavouriteLocation newLocation) {
		Log.d(TAG, "addFavoriteLocation");

		Store.FavouriteLocation add;

		add = newLocation.clone();
		Store myStore = getStore();

		if (myStore.favorits == null) {
			myStore.favorits = new ArrayList<Store.FavouriteLocation>(10);
		}
		if (myStore.favcounters == null) {
			myStore.favcounters = new ArrayList<Store.Haeufigkeit>(10);
		}

		Store.Haeufigkeit fct, newfavcounter;


		String identifier;
		int anzahlcounter;

		List<Store.Haeufigkeit> fcts = myStore.favcounters;
		anzahlcounter = fcts.size();

		int gefunden;

		if (newLocation != null && newLocation.street != null
				&& newLocation.streetNumber != null && newLocation.city != null
				&& !newLocation.street.equals("")
				&& !newLocation.streetNumber.equals("")
				&& !newLocation.city.equals("")) {

			// The identifier is the plain concatenation of street, number and city, so "Hauptstr",
			// "5", "Bonn" gives "Hauptstr5Bonn".
			identifier = newLocation.street + newLocation.streetNumber
					+ newLocation.city;
			gefunden = 0;

			// The loop does not stop at the first hit, so every counter with this identifier is
			// raised. Those increments reach disk only through sortFavorites' doStoreAppData,
			// which runs only when both lists have the same size.
			for (int j = 0; j < anzahlcounter; j++) {
				fct = fcts.get(j);
				if (fct != null && fct.identifier.equals(identifier)) {
					gefunden = 1;
					fct.counter++; // erhöhe Zähler für dieses Item
					Log.d(TAG, "Erhoeht: " + fct.identifier + " auf " + fct.counter);
				}
			}
			if (gefunden == 0) {
				// Item war noch nicht in Liste
				newfavcounter = new Store.Haeufigkeit();
				newfavcounter.identifier = identifier;
				newfavcounter.counter = 1;
				myStore.favorits.add(add);
				myStore.favcounters.add(newfavcounter);

				Log.d(TAG, "Neu: " + newfavcounter.identifier + " auf "
						+ newfavcounter.counter);

				doStoreAppData();

				String fmt = getText(R.string.TOAST_Location_StoredAsFavourite).toString();
				String txt = String.format(fmt, add.street + " " + add.streetNumber);
				Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
			}
		}
		sortFavorites();
	}

	/**
	 * Gives every favourite with non-null street, number and city a counter, appending a counter
	 * of 1 at the end of favcounters when none matches; it then saves and re-sorts.
	 */
	public void checkFavListCompatibility() {
		Log.d(TAG, "Compatibility-Check");
		
		Store.FavouriteLocation loc;
		Store.Haeufigkeit fct;
		
		int i; int j;
		String identifier;

		Store myStore = getStore();

		if (myStore.favorits == null) {
			myStore.favorits = new ArrayList<Store.FavouriteLocation>(10);
		}
		if (myStore.favcounters == null) {
			myStore.favcounters = new ArrayList<Store.Haeufigkeit>(10);
		}

		List<Store.FavouriteLocation> favs = myStore.favorits;
		List<Store.Haeufigkeit> fcts = myStore.favcounters;

		int anzahlfavorits, anzahlcounter;
		anzahlfavorits = favs.size();
		anzahlcounter = fcts.size();

		for(i = 0; i < anzahlfavorits; i++)
		{
			loc = favs.get(i);
			if(loc != null && loc.street != null && loc.streetNumber != null && loc.city != null)
			{
				identifier = loc.street + loc.streetNumber + loc.city;
				int gefunden = 0;
			
				for (j = 0; j < anzahlcounter; j++) {
					fct = fcts.get(j);
					if (fct != null && fct.identifier.equals(identifier)) {
						gefunden = 1;
					}
				}
				if (gefunden == 0) {
					// Item war noch nicht in Liste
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
	 * Matches by nickId: a known taxi gets the new phone and nickName, and its lastTour only moves
	 * forward. An unknown taxi is appended as a clone, and the history is saved in both cases.
	 */
	public void doAddTaxi(Store.Taxi newTaxi) {
		boolean inList = false;
		Store.Taxi add;
		Store.Taxi old;
		int i;

		add = newTaxi.clone();

		Store myStore = getStore();
		if (myStore.taxis != null) {
			int count = myStore.taxis.size();
			for (i = 0; i < count; i++) {
				old = myStore.taxis.get(i);
				if (old.nickId.equals(add.nickId)) {
					inList = true;
					old.phone = add.phone;
					old.nickName = add.nickName;
					// change last tour to recently used date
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
	 * Overwrites the whole file with the current Store. Failures are only logged, and nothing is
	 * written while the Store has not been loaded yet.
	 */
	private void doStoreAppData() {
		if (store != null) {
			try {
				FileOutputStream fos = this.openFileOutput(STORE_FILE_NAME,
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
	 * Loads the file once per process. Any failure, including a missing file on first start,
	 * yields an empty Store, and the cached instance is returned from then on.
	 */
	public Store getStore() {
		if (this.store == null) {

			Store newStore = null;
			try {
				FileInputStream fis = this.openFileInput(STORE_FILE_NAME);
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

	private String deviceID;

	/**
	 * The result is cached in deviceID; only the first call asks TelephonyManager and possibly the
	 * preferences file.
	 */
	public String getDeviceID() {
		if (deviceID == null) {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			this.deviceID = tm.getDeviceId();
			Log.i(TAG, "deviceID=" + this.deviceID);

			// For this fixed id, or when no id is available, a generated id is used instead. It is
			// saved in this class's preferences file, so the same value is returned on every later
			// start.
			if (deviceID == null || deviceID.equals("000000000000000")) {
				SharedPreferences pref = getSharedPreferences(getClass()
						.getSimpleName(), MODE_PRIVATE);
				this.deviceID = pref.getString("deviceID", null);
				Log.i(TAG, "pref.deviceID=" + this.deviceID);
				if (this.deviceID == null) {
					SharedPreferences.Editor ed = pref.edit();
					// The fallback id is the prefix followed by the current milliseconds, such as
					// "Emulator1700000000000".
					this.deviceID = "Emulator" + System.currentTimeMillis();
					ed.putString("deviceID", this.deviceID);
					ed.commit();
				}
			}

			Log.i(TAG, "deviceID=" + this.deviceID);
		}
		return deviceID;
	}

	/**
	 * Can be called from the service's thread, so all work is posted to the main handler. The busy
	 * dialog is dismissed and pendingServerCall cleared before the handler runs, so a handler may
	 * start the next visible call without hitting the Error in doRequestServerCall.
	 */
	public void processServerResponse(final ServerCall serverCall) {

		this.handler.post(new Runnable() {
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
	 * Compares the server's yellow-card count with the last stored one (default 0) in this class's
	 * preferences file. Any change is saved, but only an increase raises a notification, so going
	 * from 1 to 2 notifies while going from 2 to 0 is stored silently.
	 */
	private void doCheckYellowCard(TaxiButtonResponse response) {

		if (response == null) {
			return;
		}

		if (response.yellowCardCount == null) {
			return;
		}

		int newYellowCardCount = response.yellowCardCount.intValue();
		SharedPreferences pref = getSharedPreferences(getClass()
				.getSimpleName(), MODE_PRIVATE);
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
				CharSequence lonbButton = getText(R.string.Button_OK);

				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = new Notification(
						R.drawable.icon_push_notification, statusTitle,
						System.currentTimeMillis());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.defaults = Notification.DEFAULT_ALL;

				Intent notificationIntent = new Intent(this,
						MessageActivity.class).addFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("titel",
						longTitle).putExtra("message", longMessage).putExtra(
						"button", lonbButton);
				// FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent,
				// so tapping shows the latest title and message.
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
						notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.setLatestEventInfo(this, notificationTitle,
						notificationMessage, contentIntent);
				notificationManager
						.notify(NOTIFICATION_ID_YELLOW_CARD, notification);
			}
		}
	}

	/**
	 * With an activity in front the message is shown as a dialog; otherwise an auto-cancelling
	 * notification opens MessageActivity with the message.
	 */
	private void doHandlePushMessage(TaxiButtonResponse.PushMessage pushMsg) {
		Log.d(TAG, "doHandlePushMessage");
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

			Intent notificationIntent = new Intent(this, MessageActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("titel",
							getText(R.string.Notification_AlertTitle_TAXI_PUSH))
					.putExtra("message", pushMsg.message).putExtra("button",
							getText(R.string.Button_OK));
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification
					.setLatestEventInfo(
							this,
							getText(R.string.Notification_StatusTitle_TAXI_PUSH),
							pushMsg.message, contentIntent);
			notificationManager.notify(NOTIFICATION_ID_TAXI_PUSH, notification);
		}
	}

	/**
	 * Posts to the main handler because dialogs and notifications are created here from the
	 * service's callbacks.
	 */
	public void processPushMessage(final TaxiButtonResponse.PushMessage pushMsg) {
		this.handler.post(new Runnable() {
			public void run() {
				doHandlePushMessage(pushMsg);
			}
		});
	}

	/**
	 * On connect, the error notification is cleared, the back-off is reset and the keep-alive
	 * timer restarts at its normal interval, which needs a non-null tService. On disconnect, only
	 * registered users get a retry.
	 */
	private void doHandlePushConnectionEvent(boolean isConnected) {

		Log.d(TAG, "doHandlePushConnectionEvent isConnected=" + isConnected);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (isConnected) {
			notificationManager.cancel(NOTIFICATION_ID_PUSH_ERROR);
			this.retryPushConnectionDelay = 0;
			this.tService.startKeepAliveTimer(TaxiService.PUSH_KEEP_ALIVE_INTERVALL);

		} else if (getPushRegistrationData() != null) {
			// Each failure adds 60000 ms, so retries come after 1, 2, 3 minutes and so on, up to
			// 1800000 ms from the 30th failure onward.
			this.retryPushConnectionDelay += 1 * 60 * 1000;
			if (this.retryPushConnectionDelay > 30 * 60 * 1000) {
				this.retryPushConnectionDelay = 30 * 60 * 1000;
			}
			Log.d(TAG, "try reconnect in after="
					+ this.retryPushConnectionDelay);
			// processServiceDestroyed clears tService before calling here, so this check is what
			// lets the disconnect path run without a service.
			if (this.tService != null) {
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

			// the error notification is built but not posted
			notification.setLatestEventInfo(this, getText(R.string.Notification_Title_PUSH_ERROR), getText(R.string.Notification_Message_PUSH_ERROR), contentIntent);
		}
	}

	/**
	 * An ongoing notification with time 0 shows that push is available and opens MainActivity;
	 * passing false removes it.
	 */
	public void showPermanentPushNotification(boolean show) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (show) {
			Notification notification = new Notification(
					R.drawable.icon_push_notification,
					getText(R.string.Notification_StatusTitle_PUSH_AVAILABLE),
					0);
			notification.flags |= Notification.FLAG_ONGOING_EVENT;

			Intent notificationIntent = new Intent(this, MainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);

			notification
					.setLatestEventInfo(
							this,
							getText(R.string.Notification_Title_PUSH_AVAILABLE),
							getText(R.string.Notification_Message_PUSH_AVAILABLE),
							contentIntent);
			notificationManager.notify(NOTIFICATION_ID_PUSH_AVAILABLE,
					notification);
		} else {
			notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
		}
	}

	public void processPushConnectionEvent(final boolean isConnected) {
		this.handler.post(new Runnable() {
			public void run() {
				doHandlePushConnectionEvent(isConnected);
			}
		});
	}

	/**
	 * Stores the service reference and resends a visible call that was parked while the service
	 * was missing; hidden calls dropped in that time are not resent.
	 */
	public void processServiceCreated(TaxiService service) {
		Log.i(TAG, "onServiceConnected");
		this.tService = service;
		if (this.pendingServerCall != null) {
			this.tService.sendRequest(this.pendingServerCall);
		}
	}

	/**
	 * Non-null only after a registration response has delivered push settings; connection handling
	 * uses it to decide whether reconnecting is worthwhile.
	 */
	public TaxiButtonResponse.AndroidPushRegistrationData getPushRegistrationData() {
		Store myStore = this.getStore();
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
			return myStore.userData.androidPushRegistrationData;
		} else {
			return null;
		}
	}

	/**
	 * Clearing tService first makes later requests start the service again; a registered user's
	 * push connection is then treated as lost.
	 */
	public void processServiceDestroyed() {
		this.tService = null;
		if (this.getPushRegistrationData() != null) {
			this.doHandlePushConnectionEvent(false);
		}
	}

	/**
	 * Takes the first provider, in getAllProviders order, whose last known fix is not exactly at
	 * 0,0 and reverse-geocodes it to one address. If geocoding fails or finds nothing, the raw
	 * coordinates and the truncated accuracy are used; with no usable fix the result is null.
	 */
	public Store.FavouriteLocation getCurrentLocation() {
		Store.FavouriteLocation currentLoc = null;
		LocationManager lman = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		List<String> l = lman.getAllProviders();

		Location loc;
		for (String s : l) {
			loc = lman.getLastKnownLocation(s);
			if (loc != null
					&& !(loc.getLongitude() == 0.0 && loc.getLatitude() == 0.0)) {
				Geocoder coder = new Geocoder(this.getApplicationContext());
				try {
					List<Address> results = coder.getFromLocation(loc
							.getLatitude(), loc.getLongitude(), 1);
					if (results != null && results.size() > 0) {
						Address address = results.get(0);
						currentLoc = Store.makeFavouriteLocation(address);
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
		return currentLoc;
	}

}
