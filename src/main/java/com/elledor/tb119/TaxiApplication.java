/*
 * The application object that connects the screens with the background TaxiService. Activities
 * report resume and pause so it knows which screen is in front. Server requests are wrapped in
 * ServerCall objects and sent through the service. Responses return through processServerResponse
 * on the main thread and go to a per-request handler. It loads the Store (user data, favourite
 * addresses with parallel usage counters, taxi history) from a private XML file on first use and
 * rewrites that file after changes. Geocoding URLs go out through the service, and their JSON
 * replies are rebroadcast as intents. Push-connection events, push messages and yellow-card counts
 * drive status-bar notifications and a reconnect delay.
 */
package com.elledor.tb119;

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

import com.elledor.tb119.activities.MainActivity;
import com.elledor.tb119.activities.MessageActivity;
import com.elledor.tb119.activities.OverviewActivity;
import com.elledor.tb119.activities.RegistrationActivity;
import com.elledor.tb119.activities.SplashActivity;
import com.elledor.tb119.activities.TaxiWaehlenActivity;
import com.elledor.tb119.service.TaxiButtonRequest;
import com.elledor.tb119.service.TaxiButtonResponse;
import com.elledor.tb119.service.TaxiService;
import com.elledor.tb119.utils.DateConversion;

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
	public static final boolean DEBUG = true;
	/**
	 * Private app file that getStore reads once and doStoreAppData overwrites as a whole on every
	 * save.
	 */
	private static final String STORE_FILE_NAME = "TaxiButtonData.xml";
	/**
	 * Used only by the no-argument getSharedPreferences(); getDeviceID and doCheckYellowCard use a
	 * different preferences file, named after this class's simple name.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";
	private static final String TAG = "Taxi-eng";
	/**
	 * Sent as the appid query parameter in both Yahoo geocoding URLs.
	 */
	final String YAHOOAPPID = new String("YOUR_YAHOO_APP_ID");
	/**
	 * Both broadcasts carry the raw HTTP body in the "jsonstring" extra; GEO is for
	 * address-to-coordinates lookups and REVGEO for coordinates-to-address lookups.
	 */
	public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";
	public static final int Interval_RadarRequest = 5000;
	public static final int Interval_PositionRequest = 5000;
	/**
	 * Interval_CheckContract is the delay in milliseconds that makeSplashInvisible passes to
	 * Handler.postDelayed, so the splash is skipped after 4 seconds.
	 */
	public static final int Interval_CheckContract = 4000;
	// Nummer der Anfrage (Radar oder Request)
	public static final int ResponseType_Radar = 1;

	public static final int TimeoutInterval = 15000;

	// Typ des Server-Requests
	public static final int ERequestTypeOther = -1;
	/**
	 * Stored in ServerCall.requesttype; calls that never set it keep ERequestTypeOther.
	 */
	public static final int ERequestTypeTaxiCall = 1;
	public static final int ERequestTypePollingTaxi = 2;
	public static final int ERequestTypeRegistration = 3;

	// Abgefangen werden die 4 Taxi-Button Funktionen:
	// Yahoo Reverse, Yahoo, OSM Reverse, OSM
	public static final int RequestType_YahooReverseGeocoding = 0;
	/**
	 * These codes are handed to the service together with the URL, and parseHTTPResponse takes the
	 * same codes back. It treats both reverse kinds alike and both forward kinds alike.
	 */
	public static final int RequestType_OSMReverseGeocoding = 1;
	public static final int RequestType_YahooGeocoding = 2;
	public static final int RequestType_OSMGeocoding = 3;

	/**
	 * Only logged in the shown code.
	 */
	public static int flagPolling = 0;
	public static int advanced_time = 7;
	Activity myTopActivity;
	public static boolean splashactive = false;

	/**
	 * Shared static address. onCreate seeds it with latitude 53 and longitude 10, and
	 * doRequestYahooGeocoding and doRequestOSMGeocoding read its street, streetNumber and city.
	 */
	public static Store.FavouriteLocation currentLocation = new Store.FavouriteLocation();

	/**
	 * Static values that onCreate resets to 7 and 22111 on each process start.
	 */
	public static int radarreichweite;
	public static int zipcode;
	/**
	 * m_AllowRadar is cleared by stopRadarInfo and set again by resetRadarInfo. When it is false,
	 * getRadarInfo also clears m_RadarRunning.
	 */
	private boolean m_RadarRunning;
	private boolean m_AllowRadar;

	/**
	 * Activities call this from onResume. myTopActivity later decides whether messages appear as
	 * dialogs or as notifications, and whether a polling response still belongs to the visible
	 * screen.
	 */
	public static void handleTopActivityResumed(Activity activity) {
		TaxiApplication self = getInstance(activity);
		self.myTopActivity = activity;
		Log.d(TAG, "handleTopActivityResumed");
		Log.d(TAG, "FlagPolling: " + flagPolling);
	}

	/**
	 * Clears the reference only when the paused activity is the one recorded. A pause reported by
	 * any other activity therefore leaves the current foreground screen in place.
	 */
	public static void handleTopActivityPaused(Activity activity) {
		TaxiApplication self = getInstance(activity);
		Log.d(TAG, "handleTopActivityPaused");
		if (self.myTopActivity == activity) {
			self.myTopActivity = null;
			Log.d(TAG, "myTopActivity = null");
		}
	}

	/**
	 * Runs from the timer set by makeSplashInvisible and does nothing once splashactive is false.
	 * Without a DataManager.token it opens the overview; with one it reopens the polling screen.
	 * Either way myTopActivity must be non-null when the timer fires, because it is used as the
	 * launching context.
	 */
	public void skipSplashActivity() {
		Log.d(TAG, "skipSplashActivity - Timer fires");
		if (splashactive) {
			Log.d(TAG, "start Overview on top of SplashActivity");
			if (DataManager.token == null) {
				this.myTopActivity.startActivity(new Intent(this.myTopActivity,
						OverviewActivity.class));
			} else {
				startPollingActivity(this.myTopActivity);
			}
		}
	}

	/**
	 * The Application is created on the main thread, so this Handler posts to the main looper. The
	 * process* methods rely on that to run their UI work on the main thread.
	 */
	public final Handler handler = new Handler();
	public DataManager datamanager = new DataManager();

	/**
	 * Schedules skipSplashActivity to run once, Interval_CheckContract milliseconds (4000) from
	 * now.
	 */
	public void makeSplashInvisible() {
		Log.d(TAG, "makeSplashInvisible - StartTimer");
		handler.postDelayed(new Runnable() {
			public void run() {
				skipSplashActivity();
			}
		}, Interval_CheckContract);
	}

	@Override
	public void onCreate() {
		// Defaults are written first. The store is then loaded from disk before the service is
		// started, and the device id is looked up once so it is cached for later requests.
		super.onCreate();
		Log.i(TAG, "onCreate()");
		currentLocation.latitude = 53;
		currentLocation.longitude = 10;
		radarreichweite = 7;
		zipcode = 22111;
		m_AllowRadar = true;
		m_RadarRunning = false;
		// reading the old data from file
		getStore();
		doStartService();
		String devid = getDeviceID();
		Log.d(TAG, "" + devid);
	}

	/**
	 * Returns the PREFS_NAME file in private mode.
	 */
	public SharedPreferences getSharedPreferences() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return settings;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.d(TAG, "Terminating App");
		stopRadarInfo();
	}

	/**
	 * The service starts asynchronously. Anything that needs tService has to wait for
	 * processServiceCreated.
	 */
	private void doStartService() {
		Log.i(TAG, "doStartService");
		this.startService(new Intent(this, TaxiService.class));
	}

	/**
	 * Has an effect only when radar is disallowed, in which case it marks the radar as not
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
	 * Static entry point that resolves the application from any activity and returns to the splash
	 * screen.
	 */
	public static void startSplashActivity(Activity pendingActivity) {
		TaxiApplication self = TaxiApplication.getInstance(pendingActivity);
		self.doStartSplashActivity();
	}

	private void doStartSplashActivity() {
		// NEW_TASK is required because the start comes from the application context rather than an
		// activity. CLEAR_TOP removes any screens above an existing SplashActivity.
		startActivity((new Intent(this, SplashActivity.class))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * Used by the non-cancelable error dialogs. Pressing OK sends the user to the home screen and
	 * finishes the foreground activity.
	 */
	class MyStartHomeScreenClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface arg0, int arg1) {
			doStartHomeScreen();
		}
	}

	/**
	 * Allows only one visible call at a time; a second call before processServerResponse clears
	 * the first throws an Error. A non-cancelable busy dialog is shown on the calling activity,
	 * using busyDialogMessage when set and otherwise the resource id. If the service is not
	 * running, the call is only remembered, and processServiceCreated sends it once the service
	 * arrives.
	 */
	private void doRequestServerCall(ServerCall newServerCall) {
		if (this.pendingServerCall != null)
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
		if (this.tService == null) {
			Log.i(TAG, "doRequestServerCall this.tService==null");
			this.doStartService();
		} else
			this.tService.sendRequest(newServerCall);
		// Recorded after sending so processServerResponse can recognise this call, dismiss its
		// busy dialog and free the slot.
		this.pendingServerCall = newServerCall;
	}

	/**
	 * Builds the location parameter as "lat,lng" from the doubles' default text form, for example
	 * 53.0 and 10.0 give "location=53.0,10.0". The reply comes back through parseHTTPResponse as
	 * an ACTION_BROADCASTREVGEO broadcast.
	 */
	public void doRequestYahooReverseGeocoding(double lat, double lng) {
		String request = new String(
				"http://where.yahooapis.com/geocode?location=" + lat + ","
						+ lng + "&flags=J&gflags=R&appid=" + YAHOOAPPID);
		doHttpRequest(request, RequestType_YahooReverseGeocoding);
	}

	/**
	 * Asks Nominatim for the address at the point as JSON, at zoom 18 with address details
	 * included; the result arrives as an ACTION_BROADCASTREVGEO broadcast.
	 */
	public void doRequestOSMReverseGeocoding(double lat, double lng) {
		String request = new String(
				"http://nominatim.openstreetmap.org/reverse?format=json&lat="
						+ lat + "&lon=" + lng
						+ "&zoom=18&addressdetails=1");
		doHttpRequest(request, RequestType_OSMReverseGeocoding);
	}

	/**
	 * Reads the address from the static currentLocation, whose street must be non-null because
	 * replaceAll is called on it. Spaces are turned into '+' twice: first in the street, then
	 * across the whole URL, so spaces in the house number or city become '+' as well, for example
	 * "Neue Str" gives "Neue+Str". The country is fixed to DE.
	 */
	public void doRequestYahooGeocoding() {
		Log.d(TAG, "doRequestYahooGeocoding");
		String street = TaxiApplication.currentLocation.street.replaceAll(" ",
				"+");
		Log.d(TAG, "Street: " + street);
		Log.d(TAG, "Streetnumber: " + TaxiApplication.currentLocation.streetNumber);
		Log.d(TAG, "City: " + TaxiApplication.currentLocation.city);
		String request = new String(
				"http://where.yahooapis.com/geocode?house="
						+ TaxiApplication.currentLocation.streetNumber
						+ "&street="
						+ street
						+ "&city="
						+ TaxiApplication.currentLocation.city
						+ "&country=DE&flags=J&appid="
						+ YAHOOAPPID)
				.replaceAll(" ", "+");
		Log.d(TAG, "Request: " + request);
		doHttpRequest(request, RequestType_YahooGeocoding);
	}

	/**
	 * Joins street, number and city with '+' and then turns the remaining spaces into '+'. For
	 * example "Neue Str", "12" and "Kiel" give q=Neue+Str+12+Kiel. The reply is sent as an
	 * ACTION_BROADCASTGEO broadcast.
	 */
	public void doRequestOSMGeocoding() {
		Log.d(TAG, "doRequestOSMGeocoding");
		Log.d(TAG, "Streetnumber" + TaxiApplication.currentLocation.streetNumber);
		String address_string = (TaxiApplication.currentLocation.street + "+"
				+ TaxiApplication.currentLocation.streetNumber + "+" + TaxiApplication.currentLocation.city)
				.replace(" ", "+");
		Log.d(TAG, "Adress: " + address_string);
		String request = new String(
				"http://nominatim.openstreetmap.org/search?q=" + address_string
						+ "&format=json");
		Log.d(TAG, "Request: " + request);
		doHttpRequest(request, RequestType_OSMGeocoding);
	}

	/**
	 * A hidden call shows no busy dialog and is not stored in pendingServerCall. When the service
	 * is not yet running it is not kept anywhere; only the service start is triggered.
	 */
	private void doRequestHiddenServerCall(ServerCall newServerCall) {
		if (this.tService == null) {
			Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
			this.doStartService();
		} else
			this.tService.sendRequest(newServerCall);
	}

	/**
	 * Same service-availability rule as doRequestHiddenServerCall. The type code travels with the
	 * URL so the reply can be routed by parseHTTPResponse.
	 */
	private void doHttpRequest(String request, int type) {
		if (this.tService == null) {
			Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
			this.doStartService();
		} else
			this.tService.sendHttpRequest(request, type);
	}

	/**
	 * Does no parsing itself. It only relays the raw reply to broadcast receivers by kind, and a
	 * type outside the four geocoding codes is dropped silently.
	 */
	public void parseHTTPResponse(String response, int type) {
		switch (type) {
		case RequestType_YahooReverseGeocoding: // Yahoo Reverse
		case RequestType_OSMReverseGeocoding: // OSM Reverse
			Log.d(TAG, "Yahoo oder OSM Reverse Geocoding");
			Intent broadCastIntent1 = new Intent();
			broadCastIntent1.setAction(ACTION_BROADCASTREVGEO);
			broadCastIntent1.putExtra("jsonstring", response);
			sendBroadcast(broadCastIntent1);
			break;
		case RequestType_YahooGeocoding: // Yahoo
		case RequestType_OSMGeocoding: // OpenStreetMap
			Log.d(TAG, "Yahoo oder OSM Geocoding");
			Intent broadCastIntent2 = new Intent();
			broadCastIntent2.setAction(ACTION_BROADCASTGEO);
			broadCastIntent2.putExtra("jsonstring", response);
			sendBroadcast(broadCastIntent2);
			break;
		}
	}

	/**
	 * Counts as registered only when the store holds user data with both a non-empty userId and a
	 * non-empty password. getStore loads the file on first use.
	 */
	private boolean doCheckIsRegistered() {
		this.getStore();
		return this.store != null
				&& this.store.userData != null
				&& this.store.userData.userId != null
				&& this.store.userData.password != null
				&& this.store.userData.userId.length() != 0
				&& this.store.userData.password.length() != 0;
	}

	/**
	 * Finishes the calling screen before starting registration in a fresh task, so the user cannot
	 * go back to it.
	 */
	private void doStartRegistrationActivityIfNeeded(Activity pendingActivity) {
		if (doCheckIsRegistered() == false) {
			pendingActivity.finish();
			this.startActivity((new Intent(this, RegistrationActivity.class))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
	}

	/**
	 * An unregistered user is sent to registration; otherwise the service is (re)started. The
	 * doPerformVesionCheck argument is not read.
	 */
	public void handleMainActivityStart(Activity pendingActivity,
			boolean doPerformVesionCheck) {
		if (doCheckIsRegistered() == false) {
			doStartRegistrationActivityIfNeeded(pendingActivity);
		} else {
			doStartService();
		}
	}

	/**
	 * Cancelable dialog whose OK button only closes it.
	 */
	private void doShowErrorDialog(Activity pendingActivity, String title,
			String message) {
		new AlertDialog.Builder(pendingActivity).setTitle(title).setMessage(message)
				.setCancelable(true).setPositiveButton(R.string.Button_OK, null)
				.show();
	}

	/**
	 * Non-cancelable dialog whose OK leaves the app through doStartHomeScreen.
	 */
	private void doShowErrorDialogAndExit(Activity pendingActivity,
			String title, String message) {
		new AlertDialog.Builder(pendingActivity).setTitle(title).setMessage(message)
				.setCancelable(false).setPositiveButton(R.string.Button_OK,
						new MyStartHomeScreenClickListener()).show();
	}

	/**
	 * Brings up the launcher in a new task and then finishes whichever activity is in front, if
	 * any.
	 */
	private void doStartHomeScreen() {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET).addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		if (this.myTopActivity != null)
			this.myTopActivity.finish();
	}

	/**
	 * Parses the ISO time from the server and reformats it with the pattern stored in
	 * resIdTimeFormat. On a ParseException the raw server string is used instead. The result is
	 * inserted with String.format into the message resource, which must contain one %s.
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
			// keep original dateString
		}
		String message = String.format(getText(resIdMessage).toString(),
				dateString);
		return message;
	}

	/**
	 * The lock notice is shown only when some screen is in front; in the background it is just
	 * logged and dropped.
	 */
	private void doShowError_RedCard(String isoTimeString) {
		if (this.myTopActivity == null) {
			Log.d(TAG, "ignore RedCard in back ground");
		} else {
			String message = this.doGetTextWithDate(
					R.string.Alert_UserLockedTill_Message,
					R.string.Alert_UserLockedTill_TimeFormat, isoTimeString);
			new AlertDialog.Builder(this.myTopActivity).setTitle(
					R.string.Alert_UserLockedTill_Title).setMessage(message)
					.setCancelable(false).setPositiveButton(R.string.Button_OK,
							new MyStartHomeScreenClickListener()).show();
		}
	}

	/**
	 * Returns true when it has shown a dialog, telling callers to stop. Any transport error other
	 * than NO_ERROR gives an exit dialog with the enum name appended. A USER_LOCKED error in the
	 * response gives the red-card dialog. All other response errors return false here and are left
	 * to doTestResponseErrorAndShowErrorDialog.
	 */
	private boolean doTestTransportErrorAndShowErrorDialog(ServerCall serverCall) {
		if (serverCall.transportError != ServerCall.TransportError.NO_ERROR) {
			doShowErrorDialogAndExit(serverCall.pendingActivity,
					getText(R.string.Alert_InternalError_Title).toString(),
					getText(R.string.Alert_InternalError_Message).toString()
							+ "\n"
							+ serverCall.transportError.toString());
			return true;
		}
		if (serverCall.responseData != null
				&& serverCall.responseData.error != null) {
			switch (com.elledor.tb119.service.TaxiButtonResponse.ErrorCodes
					.fromInt(serverCall.responseData.error.errorid)) {
			case USER_LOCKED:
				this
						.doShowError_RedCard(serverCall.responseData.error.value);
				return true;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * Turns a server field name into the label the user sees in the form, so for "phone" the
	 * Login_Phone text fills the %s. The dest* fields reuse the pickup labels, and unknown names
	 * are inserted unchanged.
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
	 * Returns true whenever it has reported something. A missing response is recast as
	 * ERROR_PARSE_RESPONSE and shown as a transport error. An error id that ErrorCodes.fromInt
	 * does not know gives an exit dialog showing the id and value. Known codes pick a title and
	 * message from resources, and the caller's exitOnError can be forced to true by the code.
	 */
	private boolean doTestResponseErrorAndShowErrorDialog(ServerCall serverCall,
			boolean exitOnError) {
		TaxiButtonResponse response = serverCall.responseData;
		if (response == null) {
			serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
			doTestTransportErrorAndShowErrorDialog(serverCall);
			return true;
		}
		if (response.error != null) {
			TaxiButtonResponse.ErrorCodes error = com.elledor.tb119.service.TaxiButtonResponse.ErrorCodes
					.fromInt(response.error.errorid);
			if (error == null) {
				doShowErrorDialogAndExit(serverCall.pendingActivity,
						getText(R.string.Alert_InternalError_Title).toString(),
						getText(R.string.Alert_InternalError_Message).toString()
								+ "\nid=" + response.error.errorid + "\n"
								+ response.error.value);
				return true;
			}

			String title = null;
			String msg = null;
			// Zero means no resource chosen yet; the fallbacks after the switch fill these in.
			int titleResId = 0;
			int msgResId = 0;
			boolean showConstructedMessage = false;

			switch (error) {
			case USER_LOCKED:
				this
						.doShowError_RedCard(serverCall.responseData.error.value);
				return true;
			case GENERAL:
				titleResId = R.string.Alert_GeneralError_Title;
				msgResId = R.string.Alert_GeneralError_Message;
				break;
			case NO_MORE_REGISTRATIONS_ALLOWED:
				// Registration cannot succeed later, so the app is left regardless of what the
				// caller asked for.
				exitOnError = true;
				titleResId = R.string.Alert_NoMoreRegistrationsAllowed_Title;
				msgResId = R.string.Alert_NoMoreRegistrationsAllowed_Message;
				break;
			case MISSING_REQUEST_PARAM:
				titleResId = R.string.Alert_MissingParameter_Title;
				msgResId = R.string.Alert_MissingParameter_Message;
				// For parameter errors the server puts the field name in error.value, which is
				// turned into a localized label and placed into the message.
				msg = this.doFormatWithLocalizedFieldName(msgResId,
						serverCall.responseData.error.value);
				break;
			case INVALID_REQUEST_PARAM:
				titleResId = R.string.Alert_InvalidParameter_Title;
				msgResId = R.string.Alert_InvalidParameter_Message;
				msg = this.doFormatWithLocalizedFieldName(msgResId,
						serverCall.responseData.error.value);
				break;
			case LOGIN_FAILED:
				titleResId = R.string.Alert_UserLoginFailed_Title;
				msgResId = R.string.Alert_UserLoginFailed_Message;
				exitOnError = true;
				break;
			case TO_MANY_UNANSWERED_REQUESTS:
				titleResId = R.string.Alert_ToManyUnansweredRequests_Title;
				// Here error.value holds an ISO time, which is formatted into the message the same
				// way as for the red card.
				msg = this
						.doGetTextWithDate(
								R.string.Alert_ToManyUnansweredRequests_Message,
								R.string.Alert_ToManyUnansweredRequests_TimeFormat,
								serverCall.responseData.error.value);
				exitOnError = true;
				break;
			default:
				break;
			}
			// Codes without their own title fall back to the internal-error title.
			if (showConstructedMessage == false) {
				if (titleResId == 0)
					titleResId = R.string.Alert_InternalError_Title;
				title = getText(titleResId).toString();
			}
			// Codes that reach the default branch have neither msg nor msgResId, so the message
			// becomes the internal-error text followed by the code name, numeric id and value,
			// each on its own line.
			if (msg == null) {
				if (msgResId != 0)
					msg = getText(msgResId).toString();
				else
					msg = getText(R.string.Alert_InternalError_Message)
							.toString()
							+ "\nid="
							+ error
							+ "\n"
							+ response.error.errorid
							+ "\n" + response.error.value;
			}
			if (exitOnError)
				this.doShowErrorDialogAndExit(serverCall.pendingActivity,
						title, msg);
			else
				this.doShowErrorDialog(serverCall.pendingActivity, title, msg);
			return true;
		}
		return false;
	}

	/**
	 * The cast only succeeds because this class is the process's Application, so any context can
	 * reach the shared instance.
	 */
	public static TaxiApplication getInstance(Context context) {
		return (TaxiApplication) context.getApplicationContext();
	}

	/**
	 * When no user data is stored, a blank record is created with the phone number from
	 * TelephonyManager. It lives only in memory until doStoreAppData runs.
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
	 * Non-null exactly while setWakeLock(true) holds the lock.
	 */
	private PowerManager.WakeLock pushWakeLock;

	/**
	 * Safe to call more than once for the same state: the lock is acquired only when absent and
	 * released only when present. Holding it also keeps the service's receiver registered, so
	 * tService must already be set when this is called.
	 */
	public void setWakeLock(boolean lock) {
		if (lock) {
			if (pushWakeLock == null) {
				PowerManager powMan = (PowerManager) getSystemService(Context.POWER_SERVICE);
				// A partial wake lock keeps the CPU running while the screen may switch off.
				pushWakeLock = powMan.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"Taxi-eng");
				pushWakeLock.acquire();
				this.tService.registerReceiver();
				Log.d(TAG, "!!!!!!!!!!!!!!pushWakeLock active!");
			}
		} else if (lock == false) {
			if (pushWakeLock != null) {
				pushWakeLock.release();
				pushWakeLock = null;
				this.tService.unregisterReceiver();
			}
		}
	}

	/**
	 * Returns the store's live list, which stays null until a favourite has been added or
	 * checkFavListCompatibility has run.
	 */
	public List<Store.FavouriteLocation> getFavouriteLocations() {
		Store myStore = getStore();
		return myStore.favorits;
	}

	/**
	 * Sorts the stored list in place, ascending by lastTour, and then reverses it, so the newest
	 * tour comes first. Every entry needs a non-null lastTour. The new order is not written to
	 * disk here.
	 */
	public List<Store.Taxi> getTaxiHistory() {
		Store myStore = getStore();
		if (myStore.taxis != null) {
			Collections.sort(myStore.taxis, new Comparator<Store.Taxi>() {
				public int compare(Store.Taxi t1, Store.Taxi t2) {
					return t1.lastTour.compareTo(t2.lastTour);
				}
			});
			Collections.reverse(myStore.taxis);
		}
		return myStore.taxis;
	}

	/**
	 * Builds a Register request from the entered profile plus device and bundle data, and sends it
	 * as a visible call. The caller's UserData is kept as originalRequestData so the response
	 * handler can add the issued credentials to it.
	 */
	public void startRegistration(Activity pendingActivity,
			final Store.UserData userData, boolean update) {
		ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_Register;
		newServerCall.pendingActivity = pendingActivity;
		newServerCall.requesttype = ERequestTypeRegistration;
		newServerCall.responseHandler = new ServerResponseHandler() {
			public void handleServerResponse(ServerCall serverCall) {
				doHandleResponse_Registration(serverCall);
			}
		};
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

		// The server takes the update flag as the text "1" or "0".
		if (update == true)
			r.update = new String("1");
		else
			r.update = new String("0");
		newServerCall.responseData = new TaxiButtonResponse();

		newServerCall.requestData = r;
		doRequestServerCall(newServerCall);
	}

	/**
	 * Transport and response errors are checked first, and a response without a registration block
	 * is treated as a parse error. On success the issued username, password and push data are
	 * copied into the entered UserData, which then replaces the stored user data and is saved.
	 */
	private void doHandleResponse_Registration(ServerCall serverCall) {
		Store.UserData newUserData = (Store.UserData) serverCall.originalRequestData;
		if (doTestTransportErrorAndShowErrorDialog(serverCall))
			return;
		if (doTestResponseErrorAndShowErrorDialog(serverCall, false))
			return;
		TaxiButtonResponse response = serverCall.responseData;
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

		// The credentials are saved before the service restart and the switch to the overview, so
		// both happen with the new user data already on disk.
		Store myStore = getStore();
		myStore.userData = newUserData;
		doStoreAppData();
		// Push-Verbindung herstellen
		doStartService();
		this
				.startActivity((new Intent(this, OverviewActivity.class))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
								Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * Loaded lazily by getStore; everything else reaches it through that method or after it has
	 * run.
	 */
	private Store store;

	/**
	 * Returns null instead of throwing when the key is missing or not convertible, and callers
	 * read null as "no answer".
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
	 * Adds an options element under the XML root, filled from DataManager.jarrMoreOptions, where
	 * each entry is an array of a type name and a widget object. For text, select, checkbox and
	 * date, an answered widget becomes one element named after the widget, holding the answer. A
	 * "multiple" answer becomes one element with a value child per comma-separated part. An entry
	 * that fails to parse is logged and skipped, and the loop continues with the rest.
	 */
	public void attachOptionsToRoot(Document doc) {
		Element root = doc.getRootElement();
		Element options = new Element("options");
		root.addContent(options);
		JSONArray formdata = DataManager.jarrMoreOptions;
		for (int i = 0; i < formdata.length(); i++) {
			try {
				JSONArray header = formdata.getJSONArray(i);
				String typname = (String) header.get(0);
				if (typname.equals("text") || typname.equals("select")
						|| typname.equals("checkbox")
						|| typname.equals("date")) {
					JSONObject widget = (JSONObject) header.get(1);
					String xmlname = getJSONString(widget, "name");
					String answer = getJSONString(widget, "answer");
					if (answer != null) {
						Log.d(TAG, "Answer ungleich null");
						Element subnode = new Element(xmlname).setText(answer);
						options.addContent(subnode);
					} else {
						Log.d(TAG, "Answer ist null");
					}
				}
				else if (typname.equals("multiple")) {
					JSONObject widget = (JSONObject) header.get(1);
					String xmlname = getJSONString(widget, "name");
					String answer = getJSONString(widget, "answer");
					if (answer != null) {
						// Unterscheidung nach: string enthaelt ein Komma:
						// mehrere
						// Optionen oder: String enthaltet kein Komma: eine
						// Option
						// ausgewaehlt
						String[] separated = answer.split(",");
						// String.split drops trailing empty parts, so an answer made only of
						// commas, such as ",,", gives a length of zero and adds no element.
						if (separated.length > 0) {
							Element subnode = new Element(xmlname);
							options.addContent(subnode);
							for (int k = 0; k < separated.length; k++) {
								String value = separated[k];
								Element subnode2 = new Element("value")
										.setText(value);
								subnode.addContent(subnode2);
							}
						}
						Log.d(TAG, "Answer ungleich null");
					}
					else {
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
	 * Works on a clone of the caller's request, so the credentials and bundle fields added here
	 * never reach the caller's object. The request is sent as a visible taxi call, and its handler
	 * saves the request token and opens the polling screen. It requires stored user data.
	 */
	public void startTaxiEvaluate(Activity pendingActivity,
			final TaxiButtonRequest.TaxiEvaluate data) {
		ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_TaxiEvaluate;
		newServerCall.pendingActivity = pendingActivity;
		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.requesttype = ERequestTypeTaxiCall;
		newServerCall.responseHandler = new ServerResponseHandler() {
			public void handleServerResponse(ServerCall serverCall) {
				doHandleResponse_TaxiEvaluate(serverCall);
			}
		};

		newServerCall.originalRequestData = data;
		TaxiButtonRequest.TaxiEvaluate r = (TaxiButtonRequest.TaxiEvaluate) data
				.clone();
		r.username = this.store.userData.userId;
		r.password = this.store.userData.password;
		r.version = DataManager.bundleVersion;
		r.pushtoken = DataManager.pushToken;
		r.bundleid = DataManager.bundleid;
		newServerCall.requestData = r;
		String xmldata = r.toXML();
		Log.d(TAG, "Anfang XML Daten");
		Log.d(TAG, "XML length: " + xmldata.length());
		Log.d(TAG, "Ende XML Daten");
		// The request's own XML is parsed back into a JDOM document so the options block can be
		// added, then printed into xmlstring. If parsing fails, xmlstring stays unset and the call
		// is still sent.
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
	 * Reopens the polling screen from values saved by doHandleResponse_TaxiEvaluate. The saved
	 * time must therefore be a decimal millisecond count, or Long.parseLong throws.
	 */
	public void startPollingActivity(Activity pendingActivity) {
		// Wenn Polling notwendig
		Intent i = new Intent(pendingActivity, TaxiWaehlenActivity.class);
		String city;
		String time;
		long parsedTime;
		city = DataManager.savedCity;
		time = DataManager.savedTime;
		parsedTime = Long.parseLong(time);

		i.putExtra("city", city);
		i.putExtra("time", parsedTime);

		pendingActivity.startActivity(i);

	}

	/**
	 * The pending date and time in DataManager are cleared before any check, so they are gone even
	 * when the call fails. On a transport or response error the stored request token is deleted.
	 * On success the token is saved if present, and the pickup time in milliseconds and the city
	 * are saved as well, so startPollingActivity can later rebuild the same screen.
	 */
	void doHandleResponse_TaxiEvaluate(ServerCall serverCall) {
		Log.d(TAG, "doHandleResponse_TaxiEvaluate");
		DataManager.dateTime = null;
		DataManager.strTime = null;
		if (doTestTransportErrorAndShowErrorDialog(serverCall)) {
			DataManager.deleteRequestToken(serverCall.pendingActivity);
			return;
		}
		if (doTestResponseErrorAndShowErrorDialog(serverCall, false)) {
			DataManager.deleteRequestToken(serverCall.pendingActivity);
			return;
		}
		Intent i = new Intent(serverCall.pendingActivity,
				TaxiWaehlenActivity.class);
		if (serverCall.responseData.taxicall != null) {
			Log.d(TAG, "Requesttoken is: "
					+ serverCall.responseData.taxicall.requesttoken);
			DataManager.saveRequestToken(this,
					serverCall.responseData.taxicall.requesttoken);
		}
		else {
			Log.d(TAG, "Taxicall is nil");
		}
		// Reads from requestData, the cloned request that was sent, rather than the caller's
		// original.
		TaxiButtonRequest.TaxiEvaluate request = (TaxiButtonRequest.TaxiEvaluate) serverCall.requestData;
		long time;
		String city;
		city = request.city;
		// Defaults to now; it is replaced only when pickuptime is present and parses as an ISO
		// time.
		time = System.currentTimeMillis();
		if (request.pickuptime != null) {
			try {
				Date date = DateConversion
						.convertFromIsoTimeString(request.pickuptime);
				time = date.getTime();
			} catch (ParseException e) {
				// keep default value
			}
		}
		i.putExtra("city", city);
		i.putExtra("time", time);
		DataManager.saveRequestTimeAndCity(serverCall.pendingActivity, ""
				+ time, city);
		serverCall.pendingActivity.startActivity(i);
	}

	/**
	 * Sends a credentials-only GetTaxis request as a hidden call with no response handler and no
	 * activity.
	 */
	public void abbortGetTaxis() {
		ServerCall newServerCall = new ServerCall();
		TaxiButtonRequest.GetTaxis r = new TaxiButtonRequest.GetTaxis();
		r.username = this.store.userData.userId;
		r.password = this.store.userData.password;
		newServerCall.requestData = r;
		doRequestHiddenServerCall(newServerCall);
	}

	/**
	 * Sent without waiting for an answer: the splash screen and the confirmation toast appear
	 * straight away, whatever the server replies.
	 */
	public void startSetFavorite(Store.Taxi taxi) {
		ServerCall newServerCall = new ServerCall();

		TaxiButtonRequest.SetFavorite r = new TaxiButtonRequest.SetFavorite();
		r.userid = this.store.userData.userId;
		r.password = this.store.userData.password;
		r.nickid = taxi.nickId;
		newServerCall.requestData = r;
		doRequestHiddenServerCall(newServerCall);
		this.doStartSplashActivity();
		String fmt = getText(R.string.TOAST_Taxi_StoredAsFavourite).toString();
		String txt = String.format(fmt, taxi.nickName);
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The caller's Misuse object is cloned so the credentials are set only on the copy that is
	 * sent; as with favourites, the app returns to the splash and shows a toast at once.
	 */
	public void startReportMisuse(final TaxiButtonRequest.Misuse missuse,
			Store.Taxi taxi) {
		ServerCall newServerCall = new ServerCall();
		TaxiButtonRequest.Misuse r = (TaxiButtonRequest.Misuse) missuse.clone();
		r.userid = this.store.userData.userId;
		r.password = this.store.userData.password;
		newServerCall.requestData = r;
		doRequestHiddenServerCall(newServerCall);
		this.doStartSplashActivity();
		String fmt = getText(R.string.TOAST_Taxi_SendMisuse).toString();
		String txt = String.format(fmt, taxi.nickName);
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Each polling request is sent as a hidden call, so it neither blocks nor is blocked by the
	 * single visible-call slot, and the handler below filters out stale replies.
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
		r.username = this.store.userData.userId;
		r.password = this.store.userData.password;
		r.version = DataManager.bundleVersion;
		r.pushtoken = DataManager.pushToken;
		r.bundleid = DataManager.bundleid;
		newServerCall.requestData = r;
		doRequestHiddenServerCall(newServerCall);
	}

	/**
	 * A reply is dropped when a different visible call is pending or when the polling screen is no
	 * longer in front. Otherwise it goes to the screen that asked, and the cast holds because
	 * startGetTaxis only accepts TaxiWaehlenActivity.
	 */
	private void doHandleResponse_GetTaxis(ServerCall serverCall) {
		if (this.pendingServerCall != null && this.pendingServerCall != serverCall) {
			Log.v(TAG, "Ignore doHandleResponse_GetTaxis other event pending");
		} else if (this.myTopActivity != serverCall.pendingActivity) {
			// there was an Actvitiy switch
			Log.v(TAG,
					"Ignore doHandleResponse_GetTaxis screen not active");
		} else {
			((TaxiWaehlenActivity) serverCall.pendingActivity)
					.handleGetTaxis(serverCall.responseData);
		}
	}

	/**
	 * Records the taxi in the local history (which saves the store), then shows a non-cancelable
	 * confirmation whose OK returns to the splash. No server request is made here.
	 */
	public void startCallTaxi(Activity pendingActivity, final Store.Taxi taxi) {
		doAddTaxi(taxi);
		String message = String.format(getText(
				R.string.Alert_SelectTaxiConfirmation_Message).toString(),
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

	/**
	 * Sends the edited profile as a visible Register request that carries only the device id and
	 * name and phone fields. No requesttype is set, so it stays ERequestTypeOther.
	 */
	public void startSetUserData(Activity pendingActivity, final Store.UserData userData) {
		ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_UpdateProfile;
		newServerCall.pendingActivity = pendingActivity;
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
		doRequestServerCall(newServerCall);
	}

	/**
	 * Requires stored user data, since its credentials are read directly. The stored userId,
	 * password and push data are moved into the edited record before it replaces the old one, so
	 * only the profile fields change. The result is saved and the app returns to the splash.
	 */
	void doHandleResponse_UserData(ServerCall serverCall) {
		Store.UserData newUserData = (Store.UserData) serverCall.originalRequestData;
		if (doTestTransportErrorAndShowErrorDialog(serverCall))
			return;
		if (doTestResponseErrorAndShowErrorDialog(serverCall, false))
			return;
		Store myStore = this.getStore();
		Store.UserData userData = myStore.userData;
		newUserData.userId = myStore.userData.userId;
		newUserData.password = myStore.userData.password;
		newUserData.androidPushRegistrationData = myStore.userData.androidPushRegistrationData;
		myStore.userData = newUserData;
		this.doStoreAppData();
		this.doStartSplashActivity();
	}

	/**
	 * favorits and favcounters are parallel lists in which the same index describes the same
	 * address, so they are sorted only when their sizes match. A bubble sort orders them by
	 * descending counter and swaps both lists together. Equal counters are never swapped, which
	 * keeps their order. The store is saved only in this matching-size case.
	 */
	public void sortFavorites() {
		Store myStore = this.getStore();
		if (myStore.favorits != null && myStore.favcounters != null) {
			List<Store.FavouriteLocation> favs = myStore.favorits;
			List<Store.Haeufigkeit> fcts = myStore.favcounters;
			int anzahlfavorits = favs.size();
			int anzahlcounter = fcts.size();
			if (anzahlfavorits == anzahlcounter) {
				Log.d(TAG, "Unsortierte Liste");
				for (int pos = 0; pos < anzahlfavorits; pos++) {
					Store.FavouriteLocation loc = favs.get(pos);
					Store.Haeufigkeit ha = fcts.get(pos);
					if (loc != null && ha != null) {
						Log.d(TAG, loc.city + " " + loc.street + " "
								+ loc.streetNumber + " " + ha.counter);
					}
				}
				// Bubblesort nach absteigendem Zaehler, beide Listen parallel
				boolean unsortiert = true;
				while (unsortiert) {
					unsortiert = false;
					// For example counters [1,3,2]: the first pass swaps to [3,1,2] and then to
					// [3,2,1], and the second pass makes no swap, so the loop ends.
					for (int i = 0; i < fcts.size() - 1; i++) {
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
				this.doStoreAppData();
				for (int pos = 0; pos < anzahlfavorits; pos++) {
					Store.FavouriteLocation loc = favs.get(pos);
					Store.Haeufigkeit ha = fcts.get(pos);
					if (loc != null && ha != null) {
						Log.d(TAG, loc.city + " " + loc.street + " "
								+ loc.streetNumber + " " + ha.counter);
					}
				}
			}
		}
	}

	/**
	 * A complete address (non-empty street, number and city) is identified by those three joined
	 * without separators, for example "Hauptstr"+"12"+"Kiel" gives "Hauptstr12Kiel". A known
	 * address has its counter raised; a new one is appended to both lists with counter 1, saved
	 * and announced with a toast. Incomplete addresses change nothing, but the lists are still
	 * sorted.
	 */
	public void addFavoriteLocation(Store.FavouriteLocation newLocation) {
		Log.d(TAG, "addFavoriteLocation");
		String identifier;
		Store.FavouriteLocation add = newLocation.clone();
		int anzahlcounter = 0;
		Store myStore = this.getStore();
		if (myStore.favorits == null)
			myStore.favorits = new ArrayList<Store.FavouriteLocation>(10);
		if (myStore.favcounters == null)
			myStore.favcounters = new ArrayList<Store.Haeufigkeit>(10);
		List<Store.Haeufigkeit> fcts = myStore.favcounters;
		anzahlcounter = fcts.size();
		if (newLocation != null && newLocation.street != null
				&& newLocation.streetNumber != null && newLocation.city != null
				&& !newLocation.street.equals("")
				&& !newLocation.streetNumber.equals("")
				&& !newLocation.city.equals("")) {
			identifier = newLocation.street + newLocation.streetNumber
					+ newLocation.city;
			// Ueberpruefen, ob die Adresse schonmal vorkommt
			boolean gefunden = false;
			// Every counter with the same identifier is raised. A raised counter reaches disk only
			// through sortFavorites, which saves only when both lists have the same size.
			for (int j = 0; j < anzahlcounter; j++) {
				Store.Haeufigkeit fct = fcts.get(j);
				if (fct != null) {
					if (fct.identifier.equals(identifier)) {
						gefunden = true;
						fct.counter++;
						Log.d(TAG, "Erhoeht: " + fct.identifier + " auf "
								+ fct.counter);
					}
				}
			}

			// Wenn die Adresse noch nicht vorkommt wird eine neue Post angelegt
			if (gefunden == false) {
				Store.Haeufigkeit newfavcounter = new Store.Haeufigkeit();
				newfavcounter.identifier = identifier;
				newfavcounter.counter = 1;
				myStore.favorits.add(add);
				myStore.favcounters.add(newfavcounter);
				Log.d(TAG, "Neu: " + newfavcounter.identifier + " auf "
						+ newfavcounter.counter);
				doStoreAppData();
				String fmt = getText(R.string.TOAST_Location_StoredAsFavourite)
						.toString();
				String str = add.street + " " + add.streetNumber;
				String txt = String.format(fmt, str);
				Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
			}
		}
		this.sortFavorites();
	}

	/**
	 * Gives every complete favourite whose identifier has no counter a new counter of 1 appended
	 * at the end, then saves and sorts. Because anzahlcounter is fixed before the loop, newly
	 * added counters are not searched, so two identical favourites without counters each receive
	 * one.
	 */
	public void checkFavListCompatibility() {
		Log.d(TAG, "Compatibility-Check");
		String identifier;
		int anzahlfavorits = 0, anzahlcounter = 0;
		Store myStore = this.getStore();
		if (myStore.favorits == null)
			myStore.favorits = new ArrayList<Store.FavouriteLocation>(10);
		if (myStore.favcounters == null)
			myStore.favcounters = new ArrayList<Store.Haeufigkeit>(10);
		List<Store.FavouriteLocation> favs = myStore.favorits;
		List<Store.Haeufigkeit> fcts = myStore.favcounters;
		anzahlfavorits = favs.size();
		anzahlcounter = fcts.size();
		for (int i = 0; i < anzahlfavorits; i++) {
			Store.FavouriteLocation loc = favs.get(i);
			if (loc != null && loc.street != null && loc.streetNumber != null
					&& loc.city != null) {
				identifier = loc.street + loc.streetNumber + loc.city;
				// Ueberpruefen, ob die Adresse schonmal vorkommt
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
					Log.d(TAG, "Neu: " + newfavcounter.identifier + " auf "
							+ newfavcounter.counter);
				}
			}
		}
		this.doStoreAppData();
		this.sortFavorites();
	}

	/**
	 * Taxis are matched by nickId. A match takes the new phone and nickname and keeps the later of
	 * the two lastTour dates; a taxi not yet listed is appended as a clone. The store is saved in
	 * both cases.
	 */
	public void doAddTaxi(Store.Taxi newTaxi) {
		Store.Taxi add = newTaxi.clone();
		boolean inList = false;
		Store myStore = this.getStore();
		if (myStore.taxis != null) {
			final int count = myStore.taxis.size();
			for (int i = 0; i < count; i++) {
				Store.Taxi old = myStore.taxis.get(i);
				if (old.nickId.equals(add.nickId)) {
					inList = true;
					old.phone = add.phone;
					old.nickName = add.nickName;
					if (old.lastTour.before(add.lastTour))
						old.lastTour = add.lastTour;
					break;
				}
			}
		} else {
			myStore.taxis = new ArrayList<Store.Taxi>(10);
		}
		if (inList == false)
			myStore.taxis.add(add);
		this.doStoreAppData();
	}

	/**
	 * Public entry for callers that change store objects directly and need them written to disk.
	 */
	public void storeAppData() {
		this.doStoreAppData();
	}

	/**
	 * Does nothing if the store was never loaded. Write failures are only printed, and the
	 * in-memory data stays as it is.
	 */
	private void doStoreAppData() {
		if (this.store != null) {
			try {
				FileOutputStream fos = openFileOutput(STORE_FILE_NAME,
						MODE_PRIVATE);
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
	 * Loads only once per process. A missing file, any exception or a null parse result gives an
	 * empty Store, and every later call returns the same object, so callers' changes stay in
	 * memory until a save.
	 */
	public Store getStore() {
		if (this.store == null) {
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
			this.store = newStore;
		}
		return this.store;
	}

	private String deviceID;

	/**
	 * The id is cached after the first lookup. When the telephony id is missing or matches the emulator value,
	 * an id made of "Emulator" plus the current millis is created once and kept in preferences, so
	 * it stays stable across restarts.
	 */
	public String getDeviceID() {
		// The local copy is filled from TelephonyManager or preferences and written back to the
		// field, so the lookup happens only once.
		String deviceID = this.deviceID;
		if (deviceID == null) {
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			deviceID = tm.getDeviceId();
			Log.i(TAG, "deviceID=" + deviceID);
			if (deviceID == null || deviceID.equals("000000000000000")) {
				// I allow deviceID from pref on emulator :(
				SharedPreferences pref = this.getSharedPreferences(this
						.getClass().getSimpleName(), MODE_PRIVATE);
				deviceID = pref.getString("deviceID", null);
				Log.i(TAG, "pref.deviceID=" + deviceID);
				if (deviceID == null) {
					SharedPreferences.Editor ed = pref.edit();
					deviceID = "Emulator" + System.currentTimeMillis();
					ed.putString("deviceID", deviceID);
					ed.commit();
				}
			}
			this.deviceID = deviceID;
			Log.i(TAG, "deviceID=" + deviceID);
		}
		return deviceID;
	}

	/**
	 * One request/response round trip, shared by the calling code, the service and the response
	 * handler.
	 */
	public static class ServerCall
	{
		public enum TransportError {
			NO_ERROR,
			CANCELED,
			GENERAL_ERROR,
			ERROR_PREPARE_REQUEST,
			ERROR_CONNECT,
			ERROR_TRANSFER,
			ERROR_PARSE_RESPONSE,
		};
		/**
		 * Used as the context for busy and error dialogs and for starting the follow-up screen.
		 */
		Activity pendingActivity;
		/**
		 * Set only for visible calls by doRequestServerCall, and dismissed in
		 * processServerResponse.
		 */
		AlertDialog busyDialog;
		int busyDialogMessageResId;
		String busyDialogMessage;
		public int requesttype = ERequestTypeOther;
		public TaxiButtonRequest.RequestBase requestData;
		public TaxiButtonResponse responseData;
		public String xmlstring;
		/**
		 * Anything other than NO_ERROR makes doTestTransportErrorAndShowErrorDialog report the
		 * call as failed.
		 */
		public TransportError transportError;
		/**
		 * The caller's own object, kept unchanged so the handler can read back what the user
		 * entered.
		 */
		Object originalRequestData;
		ServerResponseHandler responseHandler;// can be null
	}

	/**
	 * Called on the main thread by processServerResponse once the service has finished a call.
	 */
	interface ServerResponseHandler {
		void handleServerResponse(ServerCall serverCall);
	}

	/**
	 * Moves completion onto the main thread, whatever thread calls it. The busy dialog is
	 * dismissed and the slot cleared only for the tracked visible call, so hidden calls never free
	 * it. The slot is cleared before the handler runs, so the handler can start a new visible call
	 * without hitting the Error in doRequestServerCall. The yellow-card check runs after the
	 * handler for every call.
	 */
	public void processServerResponse(final ServerCall serverCall) {
		handler.post(new Runnable() {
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
	 * The last known count is kept in preferences, missing counts as 0. Any change is saved, but
	 * only an increase posts a notification, for example 1 to 2 notifies while 2 to 0 is only
	 * stored. Tapping the notification opens MessageActivity with the long title, message and
	 * button text as extras.
	 */
	private void doCheckYellowCard(TaxiButtonResponse response) {
		if (response != null && response.yellowCardCount != null) {
			int newYellowCardCount = response.yellowCardCount;
			SharedPreferences pref = this.getSharedPreferences(this
					.getClass().getSimpleName(), MODE_PRIVATE);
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

					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					int icon = R.drawable.icon_push_notification;
					long when = System.currentTimeMillis();
					Notification notification = new Notification(icon,
							statusTitle, when);
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.defaults = Notification.DEFAULT_ALL;

					Intent notificationIntent = (new Intent(this,
							MessageActivity.class))
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(
									"titel", longTitle).putExtra("message",
									longMessage).putExtra("button", longButton);
					// FLAG_UPDATE_CURRENT makes an existing matching pending intent take the new
					// extras instead of keeping old ones.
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
	 * Each id names one notification slot; posting again under the same id replaces what is there.
	 */
	static final int NOTIFICATION_ID_TAXI_PUSH = 1;
	static final int NOTIFICATION_ID_YELLOW_CARD = 2;
	static final int NOTIFICATION_ID_PUSH_ERROR = 3;
	static final int NOTIFICATION_ID_PUSH_AVAILABLE = 10;

	/**
	 * With a screen in front the message appears as a plain dialog. Otherwise it becomes a
	 * notification that opens MessageActivity, and it always reuses NOTIFICATION_ID_TAXI_PUSH, so
	 * a newer message replaces the older one.
	 */
	private void doHandlePushMessage(TaxiButtonResponse.PushMessage pushMsg) {
		Log.d(TAG, "doHandlePushMessage");
		if (this.myTopActivity != null) {
			new AlertDialog.Builder(myTopActivity).setMessage(pushMsg.message)
					.setPositiveButton(R.string.Button_OK, null).show();
		} else {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			int icon = R.drawable.icon_push_notification;
			long when = System.currentTimeMillis();
			Notification notification = new Notification(icon,
					getText(R.string.Notification_StatusTitle_TAXI_PUSH), when);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_ALL;
			Intent notificationIntent = (new Intent(this, MessageActivity.class))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("titel",
							getText(R.string.Notification_AlertTitle_TAXI_PUSH))
					.putExtra("message", pushMsg.message).putExtra("button",
							getText(R.string.Button_OK));
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(this, getText(
					R.string.Notification_StatusTitle_TAXI_PUSH),
					pushMsg.message, contentIntent);
			notificationManager.notify(NOTIFICATION_ID_TAXI_PUSH, notification);
		}
	}

	/**
	 * Posts to the main handler so dialogs and notifications are built on the main thread.
	 */
	public void processPushMessage(final TaxiButtonResponse.PushMessage pushMsg) {
		handler.post(new Runnable() {
			public void run() {
				doHandlePushMessage(pushMsg);
			}
		});
	}

	/**
	 * On connect, the error notification is cleared, the retry delay reset to 0 and the keep-alive
	 * timer set to the normal interval. On disconnect, and only when push data is stored, the
	 * delay grows by 60,000 ms per event up to 1,800,000 ms: three failures in a row give 180,000
	 * ms, and from the thirtieth on it stays at 30 minutes. The reconnect timer is set only while
	 * the service exists, and the permanent push notification is removed.
	 */
	private void doHandlePushConnectionEvent(boolean isConnected) {
		Log.d(TAG, "doHandlePushConnectionEvent isConnected=" + isConnected);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (isConnected) {
			notificationManager.cancel(NOTIFICATION_ID_PUSH_ERROR);
			this.retryPushConnectionDelay = 0;
			this.tService.startKeepAliveTimer(TaxiService.PUSH_KEEP_ALIVE_INTERVALL);
		} else if (this.getPushRegistrationData() != null) {
			this.retryPushConnectionDelay += 60 * 1000;// +1 Minute
			if (this.retryPushConnectionDelay > 30 * 60 * 1000)// maximal 30
																// Minuten
				this.retryPushConnectionDelay = 30 * 60 * 1000;
			Log
					.d(TAG, "try reconnect in after="
							+ this.retryPushConnectionDelay);
			if (this.tService != null)
				this.tService.startKeepAliveTimer(retryPushConnectionDelay);

			// First erase Notifications with ID 10, i.e. Notifications for
			// permanently enabling push
			notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);

			// The error notification is built but not posted
			Notification errorNotification = new Notification(R.drawable.ic_push_error, this
					.getText(R.string.Notification_StatusTitle_PUSH_ERROR),
					System.currentTimeMillis());
			errorNotification.flags |= Notification.FLAG_AUTO_CANCEL;
			Intent notificationIntent = new Intent(this, TaxiService.class);
			PendingIntent contentIntent = PendingIntent.getService(this, 0,
					notificationIntent, 0);
			errorNotification.setLatestEventInfo(this,
					getText(R.string.Notification_Title_PUSH_ERROR),
					getText(R.string.Notification_Message_PUSH_ERROR),
					contentIntent);
		}
	}

	/**
	 * true posts an ongoing notification under NOTIFICATION_ID_PUSH_AVAILABLE that opens
	 * MainActivity; false removes it.
	 */
	public void showPermanentPushNotification(boolean show) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (show) {
			Notification notification = new Notification(R.drawable.icon_push_notification, this
					.getText(R.string.Notification_StatusTitle_PUSH_AVAILABLE),
					0);
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			Intent notificationIntent = new Intent(this, MainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);
			notification.setLatestEventInfo(this,
					getText(R.string.Notification_Title_PUSH_AVAILABLE),
					getText(R.string.Notification_Message_PUSH_AVAILABLE),
					contentIntent);
			notificationManager.notify(NOTIFICATION_ID_PUSH_AVAILABLE,
					notification);
		} else
			notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
	}

	/**
	 * Milliseconds until the next reconnect attempt, raised on each disconnect and reset on
	 * connect.
	 */
	private int retryPushConnectionDelay;

	/**
	 * Posts to the main handler, like the other process* entry points.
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
	 * requests only trigger a service start.
	 */
	private TaxiService tService;
	/**
	 * The single visible call in flight, or null; doRequestServerCall refuses a new one while it
	 * is set.
	 */
	ServerCall pendingServerCall;
	private long timeLastVersionCheck;

	/**
	 * Keeps the service reference and resends the visible call that was queued while no service
	 * existed.
	 */
	public void processServiceCreated(TaxiService service) {
		Log.i(TAG, "onServiceConnected");
		this.tService = service;
		if (this.pendingServerCall != null)
			tService.sendRequest(this.pendingServerCall);
	}

	/**
	 * Returns null when there is no user data or no push data, and callers use a non-null result
	 * as "push is configured".
	 */
	public TaxiButtonResponse.AndroidPushRegistrationData getPushRegistrationData() {
		Store myStore = this.getStore();
		if (myStore.userData != null && myStore.userData.androidPushRegistrationData != null) {
			TaxiButtonResponse.AndroidPushRegistrationData data = myStore.userData.androidPushRegistrationData;
			Log.d(TAG, "deviceid:" + data.deviceid);
			Log.d(TAG, "server:" + data.xmppserver);
			Log.d(TAG, "service:" + data.xmppservice);
			Log.d(TAG, "id:" + data.xmppid);
			Log.d(TAG, "port:" + data.xmpport);
			return data;
		}
		return null;
	}

	/**
	 * Drops the service reference. If push is configured it is treated as a lost connection, which
	 * raises the retry delay, though no timer is started because the service is gone.
	 */
	public void processServiceDestroyed() {
		this.tService = null;
		if (this.getPushRegistrationData() != null) {
			this.doHandlePushConnectionEvent(false);
		}
	}

	/**
	 * Providers are tried in the order LocationManager lists them, and the first last-known fix
	 * other than exactly (0,0) is used. It is reverse-geocoded to one address. If geocoding throws
	 * or finds nothing, the result holds only the coordinates and accuracy in whole metres. The
	 * loop stops at that first usable fix even when geocoding fails, and null is returned when no
	 * provider has one.
	 */
	public Store.FavouriteLocation getCurrentLocation() {
		Store.FavouriteLocation currentLoc = null;
		LocationManager lman = (LocationManager) getSystemService(LOCATION_SERVICE);
		List<String> l = lman.getAllProviders();
		for (String s : l) {
			Location loc = lman.getLastKnownLocation(s);
			if (loc != null
					&& (loc.getLongitude() != 0.0 || loc.getLatitude() != 0.0)) {
				Geocoder coder = new Geocoder(getApplicationContext());
				List<Address> results;
				try {
					results = coder.getFromLocation(loc.getLatitude(), loc
							.getLongitude(), 1);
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
