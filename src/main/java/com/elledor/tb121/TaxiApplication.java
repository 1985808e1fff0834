/*
 * Central application object that starts and talks to TaxiService, tracks which activity is in
 * front, and keeps the persisted Store of user data, favourite addresses and taxi history. The
 * start methods build a ServerCall with a request object and usually a response handler. They pass
 * it to doRequestServerCall (busy dialog, at most one at a time) or to doRequestHiddenServerCall.
 * The answer comes back through processServerResponse, which switches to the UI thread, clears the
 * pending call and runs the handler. Geocoding goes out as plain HTTP requests whose results
 * parseHTTPResponse rebroadcasts inside the package, while push events become dialogs or
 * notifications depending on whether myTopActivity is set. getStore loads the Store lazily from a
 * private XML file, and storeAppData rewrites the whole file after each change.
 */
package com.elledor.tb121;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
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

import com.elledor.tb121.Store.FavouriteLocation;
import com.elledor.tb121.Store.Haeufigkeit;
import com.elledor.tb121.Store.Taxi;
import com.elledor.tb121.Store.UserData;
import com.elledor.tb121.activities.MainActivity;
import com.elledor.tb121.activities.MessageActivity;
import com.elledor.tb121.activities.OverviewActivity;
import com.elledor.tb121.activities.RegistrationActivity;
import com.elledor.tb121.activities.SplashActivity;
import com.elledor.tb121.activities.TaxiWaehlenActivity;
import com.elledor.tb121.service.TaxiButtonRequest;
import com.elledor.tb121.service.TaxiButtonRequest.GetTaxis;
import com.elledor.tb121.service.TaxiButtonRequest.Misuse;
import com.elledor.tb121.service.TaxiButtonRequest.Register;
import com.elledor.tb121.service.TaxiButtonRequest.SetFavorite;
import com.elledor.tb121.service.TaxiButtonRequest.TaxiEvaluate;
import com.elledor.tb121.service.TaxiButtonResponse;
import com.elledor.tb121.service.TaxiService;
import com.elledor.tb121.utils.DateConversion;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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
 * Single Application instance; getInstance casts any context's application context to it, so
 * static helpers reach the shared state from any activity.
 */
public final class TaxiApplication extends Application
{
	// Debugging
	public static final boolean DEBUG = true;

	// Broadcast-Actions fuer die Ergebnisse von Geocoding und Reverse Geocoding
	public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
	/**
	 * parseHTTPResponse sends reverse-geocoding results under this action and forward-geocoding
	 * results under ACTION_BROADCASTGEO, each with the raw response text in the "jsonstring"
	 * extra.
	 */
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";

	// Konstanten für HTTP-Requests zu Open Street Map und Yahoo Geocoding or Reverse Geocoding
	public static final int RequestType_YahooReverseGeocoding = 0;
	/**
	 * The four types 0 to 3 travel with the URL to tService.sendHttpRequest and come back to
	 * parseHTTPResponse, which groups 0 and 1 as reverse geocoding and 2 and 3 as forward
	 * geocoding.
	 */
	public static final int RequestType_OSMReverseGeocoding = 1;
	public static final int RequestType_YahooGeocoding = 2;
	public static final int RequestType_OSMGeocoding = 3;

	// Konstanten für HTTP-Response von Open Street Map oder Yahoo Geocoding or Reverse Geocoding
	public static final int ResponseType_Radar = 1;

	// Polling-Flag
	public static int flagPolling = 0;
	
	// Konstanten für Requesttypen
	public static final int ERequestTypeTaxiCall = 1;
	/**
	 * Values for ServerCall.requesttype: registration, taxi evaluation and taxi polling set their
	 * own, and every other call keeps ERequestTypeOther (-1).
	 */
	public static final int ERequestTypePollingTaxi = 2;
	public static final int ERequestTypeRegistration = 3;
	public static final int ERequestTypeOther = -1;

	// Konstante für maximale Dauer einer Transaktion
	public static final int TimeoutInterval = 15000;

	//Konstanten für Yellow Card/Push Notifications
	static final int NOTIFICATION_ID_TAXI_PUSH = 1;
	/**
	 * Keys for NotificationManager.notify and cancel. A later notify with the same ID replaces the
	 * earlier notification, and doHandlePushConnectionEvent cancels PUSH_ERROR on reconnect and
	 * PUSH_AVAILABLE before posting an error.
	 */
	static final int NOTIFICATION_ID_YELLOW_CARD = 2;
	static final int NOTIFICATION_ID_PUSH_ERROR = 3;
	static final int NOTIFICATION_ID_PUSH_AVAILABLE = 10; // mit einer Phantasienummer


	// Timerintervalle für Push/Poll-Prozess
	public static final int Interval_PositionRequest = 5000;
	public static final int Interval_RadarRequest = 5000;
	/**
	 * makeSplashInvisible waits this many milliseconds before skipSplashActivity runs.
	 */
	public static final int Interval_CheckContract = 4000;

	// Gibt an, ob die Splash-Activity aktiv ist
	public static boolean splashactive = false;

	// Name der SharedPreferences
	public static final String PREFS_NAME = "MyPrefsFile";

	public static final String TREE_NAME = "dynoptions";

	// Taxi-Tag fuer Debug-Ausgabe
	private static final String TAG = "Taxi-eng";

	/**
	 * Private app file that getStore parses and doStoreAppData overwrites with the whole Store as
	 * XML.
	 */
	static private final String STORE_FILE_NAME = "TaxiButtonData.xml";

	// Informationen ueber aktuelle Position, Radar, Reichweite und PLZ
	public static FavouriteLocation currentLocation = new FavouriteLocation();
	/**
	 * radarreichweite and zipcode get fixed start values in onCreate, like currentLocation, whose
	 * street, streetNumber and city are what the two forward-geocoding builders send.
	 */
	public static int radarreichweite;
	public static int zipcode;

	// aktuelle Vorlaufzeit
	public static int advanced_time = 7;

	// Infos ueber die aktuelle Activity
	Activity myTopActivity;

	/**
	 * Cached by getDeviceID after the first lookup.
	 */
	private String deviceID;
	/**
	 * stopRadarInfo clears m_AllowRadar and resetRadarInfo sets it; getRadarInfo only clears
	 * m_RadarRunning while it is false.
	 */
	private boolean m_AllowRadar;
	private boolean m_RadarRunning;
	/**
	 * The one dialog-backed call in flight. doRequestServerCall sets it, processServiceCreated
	 * resends it when the service connects late, and processServerResponse clears it on the UI
	 * thread.
	 */
	ServerCall pendingServerCall;
	/**
	 * Non-null exactly while setWakeLock holds the partial wake lock.
	 */
	private PowerManager.WakeLock pushWakeLock;
	/**
	 * Reconnect delay in milliseconds; each disconnect grows it in doHandlePushConnectionEvent and
	 * a connect resets it to 0.
	 */
	private int retryPushConnectionDelay;
	/**
	 * onCreate loads it through getStore; methods that read this.store directly rely on that.
	 */
	private Store store;
	/**
	 * Bound service, set by processServiceCreated and nulled by processServiceDestroyed; the three
	 * send helpers check it and only start the service when it is null.
	 */
	private TaxiService tService;
	private long timeLastVersionCheck;

	final String YAHOOAPPID = new String("YOUR_YAHOO_APP_ID");

	/*
	 * Handler fuer die Ausfuehrung auf dem UI-Thread
	 */
	public final Handler handler = new Handler();

	public DataManager datamanager = new DataManager();

	/**
	 * Activities report resume and pause here so that myTopActivity names the one in front. A null
	 * value is read as "app in background" by the red-card, push-message and GetTaxis handlers.
	 */
	public static void handleTopActivityResumed(Activity activity)
	{
		TaxiApplication app = getInstance(activity);
		app.myTopActivity = activity;
		Log.d(TAG, "handleTopActivityResumed");
		Log.d(TAG, "FlagPolling: " + flagPolling);
	}

	public static void handleTopActivityPaused(Activity activity)
	{
		TaxiApplication app = getInstance(activity);
		Log.d(TAG, "handleTopActivityPaused");
		// Clears only when the pausing activity is still the recorded one, so a pause that arrives
		// after another activity's resume does not wipe that newer entry.
		if (app.myTopActivity == activity)
		{
			app.myTopActivity = null;
			Log.d(TAG, "myTopActivity = null");
		}
	}

	/*
	 * Wird von den Activities aufgerufen, die eine Server-Transaktion starten
	 * Startet eine Server-Transaktion, die einen Progress-Dialog anzeigt
	 */
	private void doRequestServerCall(ServerCall newServerCall)
	{
		// Only one dialog-backed call may be pending; starting a second before
		// processServerResponse clears the first throws Error.
		if (pendingServerCall != null)
			throw new Error("this.pendingServerCall!=null");

		// Dialog
		if (newServerCall != null)
		{
			// The dialog is not cancelable and stays until processServerResponse dismisses it; a
			// literal busyDialogMessage wins over the resource ID.
			AlertDialog.Builder adb = new AlertDialog.Builder(newServerCall.pendingActivity);
			adb.setCancelable(false);

			if (newServerCall.busyDialogMessage != null)
				adb.setMessage(newServerCall.busyDialogMessage);
			else
				adb.setMessage(newServerCall.busyDialogMessageResId);
			newServerCall.busyDialog = adb.show();
		}

		// Without a bound service only the service is started; the call is still stored below, and
		// processServiceCreated sends it once the service reports in.
		if (this.tService == null)
		{
			Log.i(TAG, "doRequestServerCall this.tService==null");
			this.doStartService();
		}
		else
		{
			// Senden des request an den Server
			this.tService.sendRequest(newServerCall);
		}
		// Stored after the send; the response handling is posted to the UI thread rather than run
		// inline, so it still finds the call here.
		this.pendingServerCall = newServerCall;
	}

	/**
	 * Runs from the delayed post in makeSplashInvisible and does nothing once splashactive is
	 * false. Otherwise it launches from myTopActivity: OverviewActivity when DataManager.token is
	 * null, the polling screen when a token exists.
	 */
	public void skipSplashActivity()
	{
		Log.d(TAG, "skipSplashActivity - Timer fires");
		// Aufruf des Ausblendens der Activity
		if (splashactive)
		{
			Log.d(TAG, "start Overview on top of SplashActivity");
			if (DataManager.token == null)
				myTopActivity.startActivity(new Intent(myTopActivity, OverviewActivity.class));
			else
				startPollingActivity(myTopActivity);
		}
	}

	public void makeSplashInvisible()
	{
		Log.d(TAG, "makeSplashInvisible - StartTimer");
		// The Runnable runs on the thread whose looper the handler was created on, after
		// Interval_CheckContract milliseconds.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				skipSplashActivity();
			}
		}, Interval_CheckContract);
	}

	/** Aufruf beim Beenden der Taxi-App */
	@Override
	public void onTerminate()
	{
		super.onTerminate();
		Log.d(TAG, "Terminating App");
		stopRadarInfo();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		Log.i(TAG, "onCreate()");

		// Standardposition
		currentLocation.latitude = 53.0;
		// Fixed start values used until a real position or address is written into
		// currentLocation.
		currentLocation.longitude = 10.0;
		// aktuelle Reichweite
		radarreichweite = 7;
		// aktuelle Postleitzahl / zipcode
		zipcode = 22111;
		// Radar starts out allowed and idle.
		m_AllowRadar = true;
		m_RadarRunning = false;

		// Loads the Store before anything reads this.store, then starts TaxiService; the
		// connection arrives later through processServiceCreated.
		getStore();
		doStartService();
		// Gerätekennung anzeigen
		String devid = getDeviceID();
		Log.d(TAG, "" + devid);
	}

	// SharedPreferences der App
	public SharedPreferences getSharedPreferences()
	{
		// Same file name as PREFS_NAME; getDeviceID and doCheckYellowCard use a different file
		// named after the class.
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		return settings;
	}

	public void getRadarInfo()
	{
		// While stopRadarInfo has blocked radar, this only marks it not running; while allowed it
		// changes nothing.
		if (!m_AllowRadar)
		{
			Log.d(TAG, "getRadarInfo blocked");
			m_RadarRunning = false;
		}
	}

	public void resetRadarInfo()
	{
		Log.d(TAG, "resetRadarInfo");
		m_AllowRadar = true;
	}

	public void stopRadarInfo()
	{
		Log.d(TAG, "stopRadarInfo");
		m_AllowRadar = false;
	}

	/*
	 * Liefert die Push-Registrierungsdaten des Nutzers oder null
	 */
	public TaxiButtonResponse.AndroidPushRegistrationData getPushRegistrationData()
	{
		TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData = null;
		Store myStore = this.getStore();
		// Null when no user data or no push data is stored, for example after getUserData has
		// created a blank UserData before registration.
		if (myStore.userData != null && myStore.userData.androidPushRegistrationData != null)
		{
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
	 * Called when TaxiService connects; a dialog-backed call queued while the service was starting
	 * is sent now. Hidden calls and HTTP requests made during that time were not stored and are
	 * not resent.
	 */
	public void processServiceCreated(TaxiService service)
	{
		Log.i(TAG, "onServiceConnected");
		tService = service;
		if (this.pendingServerCall != null)
			this.tService.sendRequest(this.pendingServerCall);
	}

	/**
	 * Wird bei der Aufhebung der Verbindung zum Service aufgerufen
	 */
	public void processServiceDestroyed()
	{
		// tService is nulled first, so the disconnect handling below shows the push-error
		// notification and grows the retry delay but skips starting the keep-alive timer.
		tService = null;
		if (getPushRegistrationData() != null)
			this.doHandlePushConnectionEvent(false);
	}

	/**
	 * Startet den TaxiService
	 */
	private void doStartService()
	{
		Log.i(TAG, "doStartService");
		Intent serviceIntent = new Intent(this, TaxiService.class);
		// startService on a service that is already running only delivers another start request,
		// so the repeated calls from other paths do not create a second instance.
		startService(serviceIntent);
	}

	// Startet die SplashActivity
	public static void startSplashActivity(Activity pendingActivity)
	{
		TaxiApplication app = getInstance(pendingActivity);
		app.doStartSplashActivity();
	}

	private void doStartSplashActivity()
	{
		// NEW_TASK is needed because the start comes from the application context; CLEAR_TOP drops
		// the activities above an existing SplashActivity.
		this.startActivity(new Intent(this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	public void doRequestYahooReverseGeocoding(double lat, double lng)
	{
		// Coordinates are appended in Double's default text form, e.g. 53.0 and 10.0 give
		// location=53.0,10.0.
		String request = new String("https://where.yahooapis.com/geocode?location=" + lat + "," + lng
				+ "&flags=J&gflags=R&appid=" + YAHOOAPPID);
		this.doHttpRequest(request, RequestType_YahooReverseGeocoding);
	}

	public void doRequestOSMReverseGeocoding(double lat, double lng)
	{
		// The result returns through tService to parseHTTPResponse with type
		// RequestType_OSMReverseGeocoding.
		String request = new String("https://nominatim.openstreetmap.org/reverse?format=json&lat=" + lat + "&lon="
				+ lng + "&zoom=18&addressdetails=1");
		this.doHttpRequest(request, RequestType_OSMReverseGeocoding);
	}

	public void doRequestYahooGeocoding()
	{
		Log.d(TAG, "doRequestYahooGeocoding");
		String street = currentLocation.street;
		// Number and city are prefixed with "", so a null value becomes the text "null" instead of
		// failing; street is encoded as it is.
		String house = "" + currentLocation.streetNumber;
		String city = "" + currentLocation.city;
		try
		{
			street = URLEncoder.encode(street, "UTF-8");
			house = URLEncoder.encode(house, "UTF-8");
			city = URLEncoder.encode(city, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		Log.d(TAG, "Street: " + street);
		Log.d(TAG, "Streetnumber: " + currentLocation.streetNumber);
		Log.d(TAG, "City: " + currentLocation.city);
		// URLEncoder output holds no spaces, so replaceAll only matters when encoding failed part
		// way and left raw text behind.
		String request = new String("https://where.yahooapis.com/geocode?house=" + house
				+ "&street=" + street + "&city=" + city + "&country=DE&flags=J&appid=" + YAHOOAPPID)
				.replaceAll(" ", "+");
		Log.d(TAG, "Request: " + request);
		this.doHttpRequest(request, RequestType_YahooGeocoding);
	}

	public void doRequestOSMGeocoding()
	{
		Log.d(TAG, "doRequestOSMGeocoding");
		Log.d(TAG, "Streetnumber" + currentLocation.streetNumber);
		// Joins street, number and city with spaces into one free-text query, e.g. "A", "1", "B"
		// give "A 1 B", which encodes to "A+1+B".
		String address_string = currentLocation.street + " " + currentLocation.streetNumber + " "
				+ currentLocation.city;
		try
		{
			address_string = URLEncoder.encode(address_string, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Fallback gives the same "+" separators without escaping any other characters.
			address_string = address_string.replace(" ", "+");
		}
		Log.d(TAG, "Adress: " + address_string);
		String request = new String("https://nominatim.openstreetmap.org/search?q=" + address_string + "&format=json");
		Log.d(TAG, "Request: " + request);
		this.doHttpRequest(request, RequestType_OSMGeocoding);
	}

	// Server-Transaktion ohne Progress-Dialog
	private void doRequestHiddenServerCall(ServerCall newServerCall)
	{
		// Sends without a dialog and without touching pendingServerCall, so hidden calls may
		// overlap a dialog-backed one. When the service is not bound, only the service is started
		// and this call is not resent later.
		if (this.tService == null)
		{
			Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
			this.doStartService();
		}
		else
		{
			this.tService.sendRequest(newServerCall);
		}
	}

	private void doHttpRequest(String request, int type)
	{
		// Same service check as the server calls; while unbound, the HTTP request is neither sent
		// nor queued.
		if (this.tService == null)
		{
			Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
			this.doStartService();
		}
		else
		{
			this.tService.sendHttpRequest(request, type);
		}
	}

	// Verteilt die Geocoding-Antwort per Broadcast
	public void parseHTTPResponse(String response, int type)
	{
		// Both directions forward the raw response unparsed, and receivers parse "jsonstring"
		// themselves. Any other type is dropped.
		if (type == RequestType_YahooReverseGeocoding || type == RequestType_OSMReverseGeocoding)
		{
			Log.d(TAG, "Yahoo oder OSM Reverse Geocoding");
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCASTREVGEO);
			// setPackage limits delivery to receivers in this app's package.
			broadcastIntent.setPackage(getPackageName());
			broadcastIntent.putExtra("jsonstring", response);
			sendBroadcast(broadcastIntent);
		}
		else if (type == RequestType_YahooGeocoding || type == RequestType_OSMGeocoding)
		{
			Log.d(TAG, "Yahoo oder OSM Geocoding");
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_BROADCASTGEO);
			broadcastIntent.setPackage(getPackageName());
			broadcastIntent.putExtra("jsonstring", response);
			sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Carries one request and its outcome between the application, TaxiService and the response
	 * handler. The start methods fill the request side, and the handlers read responseData and
	 * transportError after the call comes back.
	 */
	public static class ServerCall
	{
		/**
		 * Any value other than NO_ERROR makes doTestTransportErrorAndShowErrorDialog show an
		 * internal-error dialog whose OK button leaves for the home screen.
		 */
		public enum TransportError
		{
			NO_ERROR, CANCELED, GENERAL_ERROR, ERROR_PREPARE_REQUEST, ERROR_CONNECT, ERROR_TRANSFER, ERROR_PARSE_RESPONSE
		};
		
		/**
		 * Activity that started the call. Dialogs for this call are built on it, and GetTaxis
		 * results are delivered only while it is still myTopActivity.
		 */
		Activity pendingActivity;

		// Optionen für verschiedene Requesttypen
		public int requesttype = ERequestTypeOther;

		// dynamischer RequestBase für die abgeleiteten Klassen
		// z.B. newServerCall.requestData = r;
		// wobei r die Ableitung der Klasse RequestBase ist
		public TaxiButtonRequest.RequestBase requestData;
		public TaxiButtonResponse responseData;
		public TransportError transportError;
		/**
		 * Runs on the UI thread from processServerResponse; calls without one get only the
		 * yellow-card check.
		 */
		ServerResponseHandler responseHandler;
		/**
		 * The caller's own object, kept so the handler can cast it back, as the registration and
		 * user-data handlers do with UserData.
		 */
		Object originalRequestData;

		/**
		 * Text for the busy dialog: busyDialogMessage if set, otherwise this resource ID.
		 */
		int busyDialogMessageResId;
		String busyDialogMessage;
		/**
		 * Created by doRequestServerCall and dismissed by processServerResponse, but only for the
		 * pending call.
		 */
		AlertDialog busyDialog;
		/**
		 * Pretty-printed request XML with the extra options, built by startTaxiEvaluate; it stays
		 * null when building fails.
		 */
		public String xmlstring;
	}

	/**
	 * Callback the start methods set to route a response to their doHandleResponse_ method.
	 */
	interface ServerResponseHandler
	{
		void handleServerResponse(ServerCall serverCall);
	}

	/**
	 * A user counts as registered only when the stored UserData has both userId and password
	 * non-null and non-empty.
	 */
	private boolean doCheckIsRegistered()
	{
		// registered if the store has valid userData
		getStore();
		return this.store != null && this.store.userData != null && this.store.userData.userId != null
				&& this.store.userData.password != null && this.store.userData.userId.length() != 0
				&& this.store.userData.password.length() != 0;
	}

	/**
	 * The calling activity is finished before RegistrationActivity starts, so Back does not return
	 * to it.
	 */
	private void doStartRegistrationActivityIfNeeded(Activity pendingActivity)
	{
		// Start registration for unregisterd users
		if (!this.doCheckIsRegistered())
		{
			pendingActivity.finish();
			this.startActivity(new Intent(this, RegistrationActivity.class).addFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
	}

	/**
	 * Unregistered users are sent to registration; registered users only get the service started
	 * again.
	 */
	public void handleMainActivityStart(Activity pendingActivity, boolean doPerformVesionCheck)
	{
		// Start registrationActivity if needed, otherwise start Service
		if (!this.doCheckIsRegistered())
		{
			this.doStartRegistrationActivityIfNeeded(pendingActivity);
		}
		else
		{
			this.doStartService();
		}
	}

	private void doShowErrorDialog(Activity pendingActivity, String title, String message)
	{
		// Cancelable dialog whose OK button just closes it.
		new AlertDialog.Builder(pendingActivity).setTitle(title).setMessage(message).setCancelable(true)
				.setPositiveButton(R.string.Button_OK, null).show();
	}

	private void doShowErrorDialogAndExit(Activity pendingActivity, String title, String message)
	{
		// Not cancelable; OK leaves the app through doStartHomeScreen.
		new AlertDialog.Builder(pendingActivity).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(R.string.Button_OK, new MyStartHomeScreenClickListener()).show();

	}

	class MyStartHomeScreenClickListener implements OnClickListener
	{
		@Override
		public void onClick(DialogInterface arg0, int arg1)
		{
			doStartHomeScreen();
		}
	}

	/**
	 * Brings up the launcher and finishes the foreground activity, if any; the process itself
	 * keeps running.
	 */
	private void doStartHomeScreen()
	{
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(i);
		if (this.myTopActivity != null)
			this.myTopActivity.finish();
	}

	/**
	 * Formats the ISO time with the pattern from resIdTimeFormat and passes it as the format
	 * argument of the message. When parsing fails, the raw string is inserted instead.
	 */
	private String doGetTextWithDate(int resIdMessage, int resIdTimeFormat, String isoTimeString)
	{
		String dateString = isoTimeString;
		try
		{
			Date date = DateConversion.convertFromIsoTimeString(isoTimeString);
			SimpleDateFormat df = new SimpleDateFormat(this.getText(resIdTimeFormat).toString());
			dateString = df.format(date);
		}
		catch (ParseException e)
		{
		}
		String message = String.format(this.getText(resIdMessage).toString(), dateString);
		return message;
	}

	private void doShowError_RedCard(String isoTimeString)
	{
		// The locked-user dialog is only shown while an activity is in front; in the background
		// the event is logged and dropped.
		boolean isInBackground = this.myTopActivity == null;
		if (isInBackground)
			Log.d(TAG, "ignore RedCard in back ground");
		else
		{
			String message = this.doGetTextWithDate(R.string.Alert_UserLockedTill_Message,
					R.string.Alert_UserLockedTill_TimeFormat, isoTimeString);

			new AlertDialog.Builder(this.myTopActivity).setTitle(R.string.Alert_UserLockedTill_Title)
					.setMessage(message).setCancelable(false)
					.setPositiveButton(R.string.Button_OK, new MyStartHomeScreenClickListener()).show();
		}
	}

	/**
	 * Returns true when it has already shown a dialog: for any transport error, or for a
	 * USER_LOCKED response error. Other codes return false so
	 * doTestResponseErrorAndShowErrorDialog can handle them, which is why the handlers call the
	 * two in this order.
	 */
	private boolean doTestTransportErrorAndShowErrorDialog(ServerCall serverCall)
	{
		boolean handled = false;
		if (serverCall.transportError != ServerCall.TransportError.NO_ERROR)
		{
			handled = true;
			this.doShowErrorDialogAndExit(serverCall.pendingActivity,
					this.getText(R.string.Alert_InternalError_Title).toString(),
					this.getText(R.string.Alert_InternalError_Message).toString() + "\n"
							+ serverCall.transportError.toString());
		}
		else if (serverCall.responseData != null && serverCall.responseData.error != null)
		{
			TaxiButtonResponse.ErrorCodes error = TaxiButtonResponse.ErrorCodes
					.fromInt(serverCall.responseData.error.errorid);
			// unbekannte Fehlercodes behandelt doTestResponseErrorAndShowErrorDialog
			if (error != null)
			{
				switch (error)
				{
					case USER_LOCKED:
						handled = true;
						this.doShowError_RedCard(serverCall.responseData.error.value);
						break;
					default:
						break;
				}
			}
		}
		return handled;
	}

	/**
	 * Maps a server field name to its localized label, e.g. "deststreet" uses the same label as
	 * "street", and passes it as the format argument of msgResId. An unknown name is inserted as
	 * the server sent it.
	 */
	private String doFormatWithLocalizedFieldName(int msgResId, String xmlFieldName)
	{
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
	 * Turns the response's error into a dialog and returns true when it did so. It returns false
	 * only when a response exists and carries no error. A null response is reported as
	 * ERROR_PARSE_RESPONSE through the transport-error dialog, which exits.
	 */
	private boolean doTestResponseErrorAndShowErrorDialog(ServerCall serverCall, boolean exitOnError)
	{
		boolean handled = false;
		TaxiButtonResponse response = serverCall.responseData;
		if (response == null)
		{
			serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
			this.doTestTransportErrorAndShowErrorDialog(serverCall);
			handled = true;
		}
		else if (response.error != null)
		{
			TaxiButtonResponse.ErrorCodes error = TaxiButtonResponse.ErrorCodes.fromInt(response.error.errorid);
			// Codes that ErrorCodes.fromInt does not know get an exiting internal-error dialog
			// showing the raw id and value.
			if (error == null)
			{
				this.doShowErrorDialogAndExit(serverCall.pendingActivity,
						this.getText(R.string.Alert_InternalError_Title).toString(),
						this.getText(R.string.Alert_InternalError_Message).toString() + "\nid="
								+ response.error.errorid + "\n" + response.error.value);
				handled = true;
			}
			else
			{
				int i = 0;
				String title = null;
				String msg = null;

				int titleResId = 0;
				int msgResId = 0;
				switch (error)
				{
					// Red card uses its own dialog with the lock end time and skips the shared
					// title and message logic below.
					case USER_LOCKED:
						this.doShowError_RedCard(serverCall.responseData.error.value);
						return true;

					case GENERAL:
						titleResId = R.string.Alert_GeneralError_Title;
						msgResId = R.string.Alert_GeneralError_Message;
						break;

					case NO_MORE_REGISTRATIONS_ALLOWED:
						// Some codes force exitOnError regardless of the caller's argument, so
						// their dialog leaves the app instead of just closing.
						exitOnError = true;
						titleResId = R.string.Alert_NoMoreRegistrationsAllowed_Title;
						msgResId = R.string.Alert_NoMoreRegistrationsAllowed_Message;
						break;

					case MISSING_REQUEST_PARAM:
						titleResId = R.string.Alert_MissingParameter_Title;
						msgResId = R.string.Alert_MissingParameter_Message;
						// The error value names the offending field, which is localized into the
						// message.
						msg = this.doFormatWithLocalizedFieldName(msgResId, serverCall.responseData.error.value);
						break;

					case INVALID_REQUEST_PARAM:
						titleResId = R.string.Alert_InvalidParameter_Title;
						msgResId = R.string.Alert_InvalidParameter_Message;
						msg = this.doFormatWithLocalizedFieldName(msgResId, serverCall.responseData.error.value);
						break;

					case LOGIN_FAILED:
						titleResId = R.string.Alert_UserLoginFailed_Title;
						msgResId = R.string.Alert_UserLoginFailed_Message;
						exitOnError = true;
						break;

					case TO_MANY_UNANSWERED_REQUESTS:
						titleResId = R.string.Alert_ToManyUnansweredRequests_Title;
						// The error value holds a time, which is formatted into the message; this
						// dialog also exits.
						msg = this.doGetTextWithDate(R.string.Alert_ToManyUnansweredRequests_Message,
								R.string.Alert_ToManyUnansweredRequests_TimeFormat,
								serverCall.responseData.error.value);
						exitOnError = true;
						break;

					default:
						break;
				}

				if (i == 0)
				{
					// Codes without a specific title fall back to the internal-error title.
					if (titleResId == 0)
						titleResId = R.string.Alert_InternalError_Title;
					title = this.getText(titleResId).toString();
				}

				if (msg == null)
				{
					// Known codes that reach the default branch have no message resource; they
					// show the internal-error text with the code name, numeric id and value.
					if (msgResId != 0)
						msg = this.getText(msgResId).toString();
					else
						msg = this.getText(R.string.Alert_InternalError_Message).toString() + "\nid=" + error + "\n"
								+ response.error.errorid + "\n" + response.error.value;
				}
				if (exitOnError)
					this.doShowErrorDialogAndExit(serverCall.pendingActivity, title, msg);
				else
					this.doShowErrorDialog(serverCall.pendingActivity, title, msg);
				handled = true;
			}
		}
		return handled;
	}

	public static TaxiApplication getInstance(Context context)
	{
		// Works from any Context because the application context is the single instance of this
		// class.
		return (TaxiApplication) context.getApplicationContext();
	}

	public UserData getUserData()
	{
		Store myStore = this.getStore();
		// When nothing is stored, creates a UserData holding only the phone number from
		// TelephonyManager. It is placed in the Store but reaches disk only when storeAppData
		// runs.
		if (myStore.userData == null)
		{
			TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

			myStore.userData = new UserData();
			myStore.userData.phone = tm.getLine1Number();
		}
		return myStore.userData;
	}

	/**
	 * Wakelock wird bei Pushmessages gesetzt und Push-Callbacks etc deregistriert
	 * 
	 * <p>
	 * true, do acquire wakelock and register callbacks
	 * <p>
	 * false, do release wakelock and deregisterr callbacks
	 */
	public void setWakeLock(boolean lock)
	{
		// Acquires at most one partial wake lock and registers the service's receiver with it;
		// releasing drops both. Repeated true or false calls are ignored. tService is used without
		// a check, so the service must be bound.
		if (lock)
		{
			if (this.pushWakeLock == null)
			{
				PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
				this.pushWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Taxi-eng");
				this.pushWakeLock.acquire();
				this.tService.registerReceiver();
				Log.d(TAG, "!!!!!!!!!!!!!!pushWakeLock active!");
			}
		}
		else if (!lock && this.pushWakeLock != null)
		{
			this.pushWakeLock.release();
			this.pushWakeLock = null;
			this.tService.unregisterReceiver();
		}
	}

	public List<FavouriteLocation> getFavouriteLocations()
	{
		Store myStore = this.getStore();

		// Returns the Store's own list, which is null until a favourite is added or a
		// compatibility check runs; callers see later in-place sorting.
		return myStore.favorits;
	}

	public List<Taxi> getTaxiHistory()
	{
		Store myStore = this.getStore();
		if (myStore.taxis != null)
		{
			// The stored list itself is sorted in place. Ascending by lastTour, then reversed,
			// gives newest first. Entries without lastTour count as oldest.
			Collections.sort(myStore.taxis, new Comparator<Taxi>()
			{
				@Override
				public int compare(Taxi t1, Taxi t2)
				{
					// With one date missing the result is 0 - 1 = -1 when t1 lacks it, so undated
					// taxis sort first ascending and end up last after the reverse; two missing
					// dates compare equal.
					if (t1.lastTour == null || t2.lastTour == null)
						return (t1.lastTour == null ? 0 : 1) - (t2.lastTour == null ? 0 : 1);
					// move most recent records to top of list
					return t1.lastTour.compareTo(t2.lastTour);
				}
			});
			Collections.reverse(myStore.taxis);
		}

		return myStore.taxis;
	}

	/**
	 * Builds a Register request from the form data plus device ID and DataManager fields, and
	 * sends it with a busy dialog. The caller's UserData travels as originalRequestData so the
	 * handler can complete and store it.
	 */
	public void startRegistration(Activity activity, UserData userData, boolean updateFlag)
	{
		ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_Register;
		newServerCall.pendingActivity = activity;
		newServerCall.requesttype = ERequestTypeRegistration;
		newServerCall.responseHandler = new ServerResponseHandler()
		{
			@Override
			public void handleServerResponse(ServerCall serverCall)
			{
				doHandleResponse_Registration(serverCall);
			}
		};

		newServerCall.originalRequestData = userData;

		Register r = new Register();
		r.deviceid = this.getDeviceID();
		r.firstname = userData.foreName;
		r.lastname = userData.lastName;
		r.phone = userData.phone;
		r.system = DataManager.androidos;
		r.version = DataManager.bundleVersion;
		r.pushtoken = DataManager.pushToken;
		r.bundleid = DataManager.bundleid;

		// update is sent as the text "1" or "0".
		if (updateFlag)
			r.update = new String("1");
		else
			r.update = new String("0");

		newServerCall.responseData = new TaxiButtonResponse();

		newServerCall.requestData = r;
		this.doRequestServerCall(newServerCall);
	}

	private void doHandleResponse_Registration(ServerCall serverCall)
	{
		UserData newUserData = (UserData) serverCall.originalRequestData;
		if (!this.doTestTransportErrorAndShowErrorDialog(serverCall)
				&& !this.doTestResponseErrorAndShowErrorDialog(serverCall, false))
		{
			TaxiButtonResponse response = serverCall.responseData;
			// Reached only when neither error check showed a dialog; a response without a
			// registration block is then reported as a parse error.
			if (response.registration == null)
			{
				serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
				this.doTestTransportErrorAndShowErrorDialog(serverCall);
			}
			else
			{
				// Credentials and push data from the server are added to the form's UserData,
				// which then replaces the stored one.
				newUserData.userId = response.registration.username;
				newUserData.password = response.registration.password;
				newUserData.androidPushRegistrationData = response.registration.androidPushRegistrationData;
				
				Log.d(TAG, "PushregistrationData");
				Log.d(TAG, "deviceid: " + newUserData.androidPushRegistrationData.deviceid);
				Log.d(TAG, "xmppid: " + newUserData.androidPushRegistrationData.xmppid);
				Log.d(TAG, "xmpport: " + newUserData.androidPushRegistrationData.xmpport);
				Log.d(TAG, "xmppass: ***");
				Log.d(TAG, "xmppserver: " + newUserData.androidPushRegistrationData.xmppserver);
				Log.d(TAG, "xmppservice: " + newUserData.androidPushRegistrationData.xmppservice);

				Store myStore = this.getStore();
				myStore.userData = newUserData;
				// Written to disk first; then the service is started again and OverviewActivity
				// opens on a cleared back stack.
				this.storeAppData();
				doStartService();
				this.startActivity(new Intent(this, OverviewActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		}
	}

	/**
	 * Sends a taxi request built from a clone of the caller's data, completed with the stored
	 * credentials and DataManager fields. The request is serialized with toXML and parsed back
	 * with JDOM so attachOptionsToRoot can add the form options, and the pretty-printed result
	 * goes into xmlstring. IO or parse failures leave xmlstring null, but the call is still sent.
	 */
	public void startTaxiEvaluate(Activity activity, TaxiEvaluate data)
	{

		ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_TaxiEvaluate;
		newServerCall.pendingActivity = activity;
		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.requesttype = ERequestTypeTaxiCall;
		newServerCall.responseHandler = new ServerResponseHandler()
		{
			@Override
			public void handleServerResponse(ServerCall serverCall)
			{
				doHandleResponse_TaxiEvaluate(serverCall);
			}
		};

		newServerCall.originalRequestData = data;
		TaxiEvaluate r = (TaxiEvaluate) data.clone();

		// this.store is read directly, so getStore must have run and userData must exist.
		r.username = this.store.userData.userId;
		r.password = this.store.userData.password;
		r.version = DataManager.bundleVersion;
		r.pushtoken = DataManager.pushToken;
		r.bundleid = DataManager.bundleid;

		newServerCall.requestData = r;

		// Ausgabe der XML-Daten analog zum TaxibuttonServer als String XML
		String xmldata = r.toXML();

		Log.d(TAG, "Anfang XML Daten");
		Log.d(TAG, "Ende XML Daten");

		// Optionen aus dem JSON-Formular per JDOM an das XML anhaengen
		SAXBuilder builder = new SAXBuilder();

		try
		{
			Reader reader = new StringReader(xmldata);
			Document document = builder.build(reader);

			this.attachOptionsToRoot(document);

			// xmldata zurueckgeben an den Server
			XMLOutputter xmlOutput = new XMLOutputter();

			xmlOutput.setFormat(Format.getPrettyFormat());
			String output = xmlOutput.outputString(document);
			newServerCall.xmlstring = output;

		}
		catch (IOException io)
		{
			System.out.println(io.getMessage());
			Log.d(TAG, "IOException");
		}
		catch (JDOMException jdomex)
		{
			System.out.println(jdomex.getMessage());
			Log.d(TAG, "JDOMException");
		}

		this.doRequestServerCall(newServerCall);
	}

	/**
	 * Returns null instead of throwing when getString raises JSONException, e.g. for a missing
	 * key, so callers test for null.
	 */
	public String getJSONString(JSONObject job, String key)
	{
		String result = null;
		try
		{
			result = job.getString(key);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Appends an options element to the root and fills it from DataManager.jarrMoreOptions, where
	 * each entry is an array of a type name and a widget object with "name" and "answer". Entries
	 * without an answer add nothing, and a JSONException skips only that entry.
	 */
	public void attachOptionsToRoot(Document doc)
	{
		Element root = doc.getRootElement();
		Element options = new Element("options");
		root.addContent(options);

		// now get the jsonarray
		JSONArray formdata = DataManager.jarrMoreOptions;

		// iterate through the jsonarray
		for (int i = 0; i < formdata.length(); i++)
		{
			try
			{
				JSONArray header = formdata.getJSONArray(i);
				// extract the first element
				String typname = (String) header.get(0);
				// Single-value widgets become one element named after the widget's name and
				// holding its answer, e.g. name "x" and answer "y" give <x>y</x>.
				if ((typname.equals("text")) || (typname.equals("select")) || (typname.equals("checkbox"))
						|| (typname.equals("date")))
				{
					// just casting to JSONObject works for text,select,checkbox
					// and date
					JSONObject widget = (JSONObject) header.get(1);
					String xmlname = this.getJSONString(widget, "name");
					String answer = this.getJSONString(widget, "answer");
					if (answer != null)
					{
						Log.d(TAG, "Answer ungleich null");
						options.addContent(new Element(xmlname).setText(answer));
					}
					else
					{
						Log.d(TAG, "Answer ist null");
					}

				}
				else if (typname.equals("multiple"))
				{
					// multi choice: comma separated answers become value elements
					JSONObject widget = (JSONObject) header.get(1);
					String xmlname = this.getJSONString(widget, "name");
					String answer = this.getJSONString(widget, "answer");
					if (answer != null)
					{
						// An answer "a,b" gives <name><value>a</value><value>b</value></name>. An
						// empty answer still yields one empty value, while an answer of only
						// commas splits to nothing and adds no element.
						String[] separated = answer.split(",");
						if (separated.length > 0)
						{
							Element subnode = new Element(xmlname);
							options.addContent(subnode);

							for (int k = 0; k < separated.length; k++)
							{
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
			catch (JSONException e)
			{
				e.printStackTrace();
				Log.d(TAG, "JSONException");
			}
		}
	}

	/**
	 * Reopens the taxi selection screen with the city and time kept in DataManager. savedTime must
	 * be a decimal number string for Long.parseLong; null or other text throws
	 * NumberFormatException.
	 */
	public void startPollingActivity(Activity pendingActivity)
	{
		Intent i = new Intent(pendingActivity, TaxiWaehlenActivity.class);
		String city = DataManager.savedCity;
		String time = DataManager.savedTime;
		long lng = Long.parseLong(time);
		i.putExtra("city", city);
		i.putExtra("time", lng);
		pendingActivity.startActivity(i);

	}

	void doHandleResponse_TaxiEvaluate(ServerCall serverCall)
	{
		// Clears the stored pickup date and time first. When either check shows an error, the
		// request token is deleted. On success the token, if present, is saved and
		// TaxiWaehlenActivity opens with the request's city and pickup time in epoch milliseconds.
		Log.d(TAG, "doHandleResponse_TaxiEvaluate");
		DataManager.dateTime = null;
		DataManager.strTime = null;

		if (this.doTestTransportErrorAndShowErrorDialog(serverCall)) // TransportError
		{
			DataManager.deleteRequestToken(serverCall.pendingActivity);
		}
		else if (this.doTestResponseErrorAndShowErrorDialog(serverCall, false)) // ResponseError
		{
			DataManager.deleteRequestToken(serverCall.pendingActivity);
		}
		else
		{
			Intent i = new Intent(serverCall.pendingActivity, TaxiWaehlenActivity.class);
			if (serverCall.responseData.taxicall != null)
			{
				Log.d(TAG, "Requesttoken is: " + serverCall.responseData.taxicall.requesttoken);
				DataManager.saveRequestToken(this, serverCall.responseData.taxicall.requesttoken);
			}
			else
				Log.d(TAG, "Taxicall is nil");

			TaxiEvaluate request = (TaxiEvaluate) serverCall.requestData;
			// Used when pickuptime is absent or cannot be parsed: the current time in
			// milliseconds.
			long time = System.currentTimeMillis();

			// Abholzeit aus der Anfrage, sonst die aktuelle Zeit
			if (request.pickuptime != null)
			{
				try
				{
					time = DateConversion.convertFromIsoTimeString(request.pickuptime).getTime();
				}
				catch (ParseException e)
				{
				}
			}
			i.putExtra("city", request.city);
			i.putExtra("time", time);
			// The time is stored as its decimal text, e.g. 1234 becomes "1234".
			DataManager.saveRequestTimeAndCity(serverCall.pendingActivity, new String("" + time), request.city);
			serverCall.pendingActivity.startActivity(i);

		}
	}

	/**
	 * Sends a GetTaxis request holding only the stored credentials, without dialog or response
	 * handler.
	 */
	public void abbortGetTaxis()
	{
		ServerCall newServerCall = new ServerCall();

		GetTaxis r = new GetTaxis();
		r.username = this.store.userData.userId;
		r.password = this.store.userData.password;

		newServerCall.requestData = r;
		this.doRequestHiddenServerCall(newServerCall);
	}

	/**
	 * Fire-and-forget: the request goes out without a handler, the app returns to SplashActivity
	 * and a toast names the taxi, whatever the server answers.
	 */
	public void startSetFavorite(Taxi taxi)
	{
		ServerCall newServerCall = new ServerCall();

		SetFavorite r = new SetFavorite();
		r.userid = this.store.userData.userId;
		r.password = this.store.userData.password;
		r.nickid = taxi.nickId;

		newServerCall.requestData = r;
		this.doRequestHiddenServerCall(newServerCall); // Call To SetFavorite

		this.doStartSplashActivity();
		String fmt = this.getText(R.string.TOAST_Taxi_StoredAsFavourite).toString();
		String txt = String.format(fmt, taxi.nickName);
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Same pattern as startSetFavorite, for a cloned misuse report with the stored credentials.
	 */
	public void startReportMisuse(Misuse missuse, Taxi taxi)
	{
		ServerCall newServerCall = new ServerCall();

		Misuse r = (Misuse) missuse.clone();
		r.userid = this.store.userData.userId;
		r.password = this.store.userData.password;

		newServerCall.requestData = r;
		this.doRequestHiddenServerCall(newServerCall); // Call To ReportMisuse

		this.doStartSplashActivity();

		String fmt = this.getText(R.string.TOAST_Taxi_SendMisuse).toString();
		String txt = String.format(fmt, taxi.nickName);
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Polling request without a dialog; its result reaches the activity through
	 * doHandleResponse_GetTaxis.
	 */
	public void startGetTaxis(TaxiWaehlenActivity activity)
	{
		ServerCall newServerCall = new ServerCall();
		newServerCall.pendingActivity = activity;
		newServerCall.requesttype = ERequestTypePollingTaxi;
		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.responseHandler = new ServerResponseHandler()
		{
			@Override
			public void handleServerResponse(ServerCall serverCall)
			{
				doHandleResponse_GetTaxis(serverCall);
			}
		};

		GetTaxis r = new GetTaxis();
		r.username = this.store.userData.userId;
		r.password = this.store.userData.password;
		r.version = DataManager.bundleVersion;
		r.pushtoken = DataManager.pushToken;
		r.bundleid = DataManager.bundleid;

		newServerCall.requestData = r;
		this.doRequestHiddenServerCall(newServerCall);
	}

	private void doHandleResponse_GetTaxis(ServerCall serverCall)
	{
		// Drops the result while a dialog-backed call other than this one is pending, or when the
		// requesting screen is no longer in front, so handleGetTaxis only runs on the visible
		// TaxiWaehlenActivity.
		if (this.pendingServerCall != null && this.pendingServerCall != serverCall)
		{
			Log.v(TAG, "Ignore doHandleResponse_GetTaxis other event pending");
		}
		else if (this.myTopActivity != serverCall.pendingActivity)
		{
			Log.v(TAG, "Ignore doHandleResponse_GetTaxis screen not active");
		}
		else
			((TaxiWaehlenActivity) serverCall.pendingActivity).handleGetTaxis(serverCall.responseData);
	}

	public void startCallTaxi(Activity pendingActivity, Taxi taxi)
	{
		// Records the taxi in the history first, then asks for confirmation; OK only returns to
		// SplashActivity and no server request is made here.
		doAddTaxi(taxi); // taxi in die Historie aufnehmen
		String message = String.format(this.getText(R.string.Alert_SelectTaxiConfirmation_Message).toString(),
				taxi.nickName);
		new AlertDialog.Builder(pendingActivity).setTitle(R.string.Alert_SelectTaxiConfirmation_Title)
				.setMessage(message).setCancelable(false)
				.setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener()
				{ // Dialog for Confirmation
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						doStartSplashActivity();
					}
				}).show();
	}

	private void doHandleResponse_CallTaxi(ServerCall serverCall)
	{
	}

	/**
	 * Profile update with a busy dialog; the Register request carries only the device ID, names
	 * and phone, without the DataManager fields that registration sends.
	 */
	public void startSetUserData(Activity activity, UserData userData)
	{
		ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_UpdateProfile;
		newServerCall.pendingActivity = activity;
		newServerCall.responseHandler = new ServerResponseHandler()
		{
			@Override
			public void handleServerResponse(ServerCall serverCall)
			{
				doHandleResponse_UserData(serverCall);
			}
		};

		newServerCall.originalRequestData = userData;

		Register r = new Register();
		r.deviceid = this.getDeviceID();
		r.firstname = userData.foreName;
		r.lastname = userData.lastName;
		r.phone = userData.phone;

		newServerCall.requestData = r;
		this.doRequestServerCall(newServerCall);
	}

	void doHandleResponse_UserData(ServerCall serverCall)
	{
		UserData newUserData = (UserData) serverCall.originalRequestData;
		if (!this.doTestTransportErrorAndShowErrorDialog(serverCall)
				&& !this.doTestResponseErrorAndShowErrorDialog(serverCall, false))
		{
			// Keeps userId, password and push data from the stored user and takes the rest from
			// the edited UserData, then saves and returns to SplashActivity.
			Store myStore = this.getStore();
			UserData userData = myStore.userData;
			newUserData.userId = myStore.userData.userId;
			newUserData.password = myStore.userData.password;
			newUserData.androidPushRegistrationData = myStore.userData.androidPushRegistrationData;
			myStore.userData = newUserData;
			this.storeAppData();
			this.doStartSplashActivity();
		}
	}

	public void sortFavorites()
	{
		Store myStore = this.getStore();

		// favorits and favcounters are parallel lists in which index i of one counts uses of index
		// i of the other. Sorting only runs when both exist and have the same size, and the Store
		// is then saved.
		if (myStore.favorits != null && myStore.favcounters != null)
		{
			List<FavouriteLocation> favs = myStore.favorits;
			List<Haeufigkeit> fcts = myStore.favcounters;

			int anzahlfavorits = favs.size();
			int anzahlcounter = fcts.size();
			if (anzahlfavorits == anzahlcounter)
			{
				Log.d(TAG, "Unsortierte Liste");
				for (int index = 0; index < anzahlfavorits; index++)
				{
					FavouriteLocation loc = favs.get(index);
					Haeufigkeit ha = fcts.get(index);
					if (loc != null && ha != null)
					{
						Log.d(TAG, loc.city + " " + loc.street + " " + loc.streetNumber + " " + ha.counter);
					}
				}

				boolean unsortiert = true;
				// Bubble sort, descending by counter, swapping both lists together to keep them
				// aligned. For example, counters 1,3,2 become 3,1,2 and then 3,2,1 in the first
				// pass, and a second pass without swaps ends the loop. Equal counters are never
				// swapped, so their order is kept.
				while (unsortiert)
				{
					unsortiert = false;
					for (int i = 0; i < fcts.size() - 1; i++)
					{
						Haeufigkeit fct = fcts.get(i);
						Haeufigkeit next_fct = fcts.get(i + 1);

						int counter1 = fct.counter;
						int counter2 = next_fct.counter;

						if (counter1 < counter2)
						{
							Collections.swap(favs, i, i + 1);
							Collections.swap(fcts, i, i + 1);
							unsortiert = true;
						}
					}
				}

				this.storeAppData();

				for (int index = 0; index < anzahlfavorits; index++)
				{
					FavouriteLocation loc = favs.get(index);
					Haeufigkeit ha = fcts.get(index);
					if (loc != null && ha != null)
					{
						Log.d(TAG, loc.city + " " + loc.street + " " + loc.streetNumber + " " + ha.counter);
					}
				}
			}
		}
	}

	/**
	 * A location needs a non-empty street, number and city, and its identifier is their plain
	 * concatenation, e.g. "A", "1", "B" give "A1B". A known identifier only raises its counter; a
	 * new one appends the location with counter 1, saves and shows a toast. The lists are
	 * re-sorted by count in every case.
	 */
	public void addFavoriteLocation(FavouriteLocation newLocation)
	{
		Log.d(TAG, "addFavoriteLocation");

		boolean gefunden = false;
		FavouriteLocation add = newLocation.clone();
		int anzahlcounter;

		Store myStore = this.getStore();
		if (myStore.favorits == null)
		{
			myStore.favorits = new ArrayList<FavouriteLocation>(10);
		}
		if (myStore.favcounters == null)
		{
			myStore.favcounters = new ArrayList<Haeufigkeit>(10);
		}

		List<Haeufigkeit> fcts = myStore.favcounters;

		anzahlcounter = fcts.size();

		// Incomplete addresses are neither counted nor added, but the sort below still runs.
		if (newLocation != null && newLocation.street != null && newLocation.streetNumber != null
				&& newLocation.city != null)
		{
			if (!newLocation.street.equals("") && !newLocation.streetNumber.equals("")
					&& !newLocation.city.equals(""))
			{
				// Identifier setzen

				String identifier = newLocation.street + newLocation.streetNumber + newLocation.city;

				for (int j = 0; j < anzahlcounter; j++)
				{
					Haeufigkeit fct = fcts.get(j);
					// Every counter with this identifier is incremented; the loop does not stop at
					// the first match.
					if (fct != null && fct.identifier.equals(identifier))
					{
						gefunden = true;
						// counter erhoehen
						fct.counter += 1;
						Log.d(TAG, "Erhoeht: " + fct.identifier + " auf " + fct.counter);
					}
				}

				// Wenn das Element nicht gefunden werden konnte
				if (gefunden == false)
				{
					// Neues Element anhaengen
					Haeufigkeit newfavcounter = new Haeufigkeit();
					newfavcounter.identifier = identifier;
					newfavcounter.counter = 1;

					myStore.favorits.add(add);
					myStore.favcounters.add(newfavcounter);
					Log.d(TAG, "Neu: " + newfavcounter.identifier + " auf " + newfavcounter.counter);
					// Saved here only for new entries; a counter increment reaches disk through
					// sortFavorites, which saves when the list sizes match.
					this.storeAppData();
					String fmt = this.getText(R.string.TOAST_Location_StoredAsFavourite).toString();
					String txt = String.format(fmt, add.street + " " + add.streetNumber);
					Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
				}
			}
		}
		// Nach Haeufigkeit absteigend Sortieren
		this.sortFavorites();
	}

	/**
	 * Adds a counter of 1 for each favourite whose identifier has none, then saves and sorts.
	 * Favourites with any null address part are skipped.
	 */
	public void checkFavListCompatibility()
	{
		Log.d(TAG, "Compatibility-Check");
		boolean gefunden;
		Store myStore = this.getStore();
		if (myStore.favorits == null)
		{
			myStore.favorits = new ArrayList<FavouriteLocation>(10);
		}
		if (myStore.favcounters == null)
		{
			myStore.favcounters = new ArrayList<Haeufigkeit>(10);
		}

		String identifier;

		List<FavouriteLocation> favs = myStore.favorits;
		List<Haeufigkeit> fcts = myStore.favcounters;

		int anzahlfavorits = favs.size();
		// anzahlcounter is taken before the loop, so counters added here are not searched again;
		// two favourites with the same identifier each get one.
		int anzahlcounter = fcts.size();

		// fehlende Zaehler ergaenzen
		for (int i = 0; i < anzahlfavorits; i++)
		{
			FavouriteLocation loc = favs.get(i);
			if (loc != null && loc.street != null && loc.streetNumber != null && loc.city != null)
			{
				identifier = loc.street + loc.streetNumber + loc.city;

				// Nachsehen, ob ein identisches und bereits gezaehltes
				// Element vorhanden ist
				// Ansonsten ist die Favoritenliste nicht komplett

				gefunden = false;
				for (int j = 0; j < anzahlcounter; j++)
				{
					Haeufigkeit fct = fcts.get(j);
					if (fct != null && fct.identifier.equals(identifier))
					{
						gefunden = true;
					}
				}

				// Wenn das Element nicht gefunden werden konnte
				if (gefunden == false)
				{
					// Neues Element anhaengen
					Haeufigkeit newfavcounter = new Haeufigkeit();
					newfavcounter.identifier = identifier;
					newfavcounter.counter = 1;

					myStore.favcounters.add(newfavcounter);
					Log.d(TAG, "Neu: " + newfavcounter.identifier + " auf " + newfavcounter.counter);
				}
			}
		}
		this.storeAppData();
		this.sortFavorites();
	}

	/**
	 * Matches by nickId. A known taxi takes phone and name from the new data, and its lastTour
	 * only when the new one is later. An unknown taxi is added as a clone, and the Store is saved
	 * either way.
	 */
	public void doAddTaxi(Taxi newTaxi)
	{
		Taxi add = newTaxi.clone();
		// Liste vorhanden?
		boolean inList = false;

		Store myStore = this.getStore();
		if (myStore.taxis != null)
		{
			// Vergleichen der Elemente
			int count = myStore.taxis.size();
			for (int i = 0; i < count; i++)
			{
				Taxi old = myStore.taxis.get(i);
				if (old.nickId.equals(add.nickId))
				{
					// bekanntes Taxi: Daten und letzte Verwendung updaten
					inList = true;

					old.phone = add.phone;
					old.nickName = add.nickName;
					if (old.lastTour.before(add.lastTour))
					{
						old.lastTour = add.lastTour;
					}
					break;
				}
			}
		}
		else
		{
			myStore.taxis = new ArrayList<Taxi>(10);
		}

		if (!inList)
			// Element ist nicht bekannt
			myStore.taxis.add(add);
		this.storeAppData();
	}

	public void storeAppData()
	{
		this.doStoreAppData();
	}

	/**
	 * Overwrites the file with the full Store. Errors are only logged, so the in-memory Store
	 * stays current, and the next save writes everything again.
	 */
	private void doStoreAppData()
	{
		// Nothing is written before getStore has created the Store.
		if (this.store != null)
		{
			try
			{
				FileOutputStream fos = this.openFileOutput(STORE_FILE_NAME, Context.MODE_PRIVATE);
				this.store.toXML(fos);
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

	public Store getStore()
	{
		// Loads once. Any failure to read or parse the file, including a missing file on first
		// start, yields an empty Store, and the file on disk stays as it was until the next save.
		if (this.store == null)
		{
			Store newStore = null;
			try
			{
				FileInputStream fis = this.openFileInput(STORE_FILE_NAME);
				newStore = Store.parseXML(fis);
				fis.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			if (newStore == null)
				newStore = new Store();

			this.store = newStore;
		}
		return this.store;
	}

	// getter für das deviceID
	public String getDeviceID()
	{

		// The lookup runs once; the result is cached in deviceID.
		if (deviceID == null)
		{
			TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			deviceID = tm.getDeviceId();

			Log.i(TAG, "deviceID=" + deviceID);

			// When TelephonyManager gives null or the constant compared here, an ID kept in this
			// class's own preferences file is used instead. On first use that ID is generated from
			// "Emulator" plus the current time in milliseconds and committed, so it stays the same
			// across starts.
			if (deviceID == null || deviceID.equals("000000000000000")) // Emulator oder keine Geraetekennung
			{
				SharedPreferences pref = this.getSharedPreferences(this.getClass().getSimpleName(),
						Context.MODE_PRIVATE);
				deviceID = pref.getString("deviceID", null);
				Log.i(TAG, "pref.deviceID=" + deviceID);
				if (deviceID == null)
				{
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
	 * Verarbeitet die Server-Antwort auf dem UI-Thread
	 */
	public void processServerResponse(final ServerCall serverCall)
	{
		// May be called from a service thread, so all handling is posted to the UI thread. The
		// pending dialog-backed call is dismissed and cleared before its handler runs, so the
		// handler can start a new dialog call without tripping the check in doRequestServerCall.
		// Every response, with or without a handler, is then checked for yellow cards.
		this.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (serverCall == TaxiApplication.this.pendingServerCall)
				{
					serverCall.busyDialog.dismiss();
					TaxiApplication.this.pendingServerCall = null;
				}

				if (serverCall.responseHandler != null)
					serverCall.responseHandler.handleServerResponse(serverCall);

				doCheckYellowCard(serverCall.responseData);
			}
		});
	}

	/**
	 * Load old yellowCardCount from a SharedPreferences Object, compare it with
	 * the current one and fire a Notification when it increased
	 * 
	 * @param response
	 *            - TaxiButtonResponse with yellowCard count or null
	 */
	private void doCheckYellowCard(TaxiButtonResponse response)
	{
		// Any change of the count is saved, but only an increase notifies. For example, old 1 and
		// new 2 notifies; old 2 and new 0 just stores 0, so a later rise to 1 notifies again.
		if (response != null && response.yellowCardCount != null)
		{
			int newYellowCardCount = response.yellowCardCount;
			SharedPreferences pref = this.getSharedPreferences(this.getClass().getSimpleName(), Context.MODE_PRIVATE);
			int oldYellowCardCount = pref.getInt("yellowCardCount", 0);
			if (newYellowCardCount != oldYellowCardCount)
			{
				Editor ed = pref.edit();
				ed.putInt("yellowCardCount", newYellowCardCount);
				ed.commit();

				if (newYellowCardCount > oldYellowCardCount)
				{
					CharSequence statusTitle = this.getText(R.string.Notifification_YellowCardReceived_StatusTitle);
					CharSequence notificationTitle = this.getText(R.string.Notifification_YellowCardReceived_Title);
					CharSequence notificationMessage = this.getText(R.string.Notifification_YellowCardReceived_Message);

					CharSequence longTitle = this.getText(R.string.Alert_YellowCardReceived_Title);
					CharSequence longMessage = this.getText(R.string.Alert_YellowCardReceived_Message);
					CharSequence longButton = this.getText(R.string.Button_OK);

					NotificationManager notificationManager = (NotificationManager) this
							.getSystemService(Context.NOTIFICATION_SERVICE);
					Notification notification = new Notification(R.drawable.icon_push_notification, statusTitle,
							System.currentTimeMillis());
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.defaults = Notification.DEFAULT_ALL;
					Intent notificationIntent = new Intent(this, MessageActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("titel", longTitle)
							.putExtra("message", longMessage).putExtra("button", longButton);
					// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with
					// request code 0, so the notification opens MessageActivity with the current
					// texts.
					PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					notification.setLatestEventInfo(this, notificationTitle, notificationMessage, contentIntent);
					notificationManager.notify(NOTIFICATION_ID_YELLOW_CARD, notification);
				}
			}
		}
	}

	/**
	 * Shows the push message as a dialog, or as a notification if no activity
	 * is in the foreground
	 */
	private void doHandlePushMessage(TaxiButtonResponse.PushMessage pushMsg)
	{
		Log.d(TAG, "doHandlePushMessage");
		// The foreground dialog is built on myTopActivity. In the background, the notification
		// opens MessageActivity with the texts under the "titel", "message" and "button" extras.
		if (this.myTopActivity != null)
		{
			new AlertDialog.Builder(this.myTopActivity).setMessage(pushMsg.message)
					.setPositiveButton(R.string.Button_OK, null).show();

		}
		else
		{
			NotificationManager notificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(R.drawable.icon_push_notification,
					this.getText(R.string.Notification_StatusTitle_TAXI_PUSH), System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_ALL;
			Intent notificationIntent = new Intent(this, MessageActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("titel", this.getText(R.string.Notification_AlertTitle_TAXI_PUSH))
					.putExtra("message", pushMsg.message).putExtra("button", this.getText(R.string.Button_OK));
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			notification.setLatestEventInfo(this, this.getText(R.string.Notification_StatusTitle_TAXI_PUSH),
					pushMsg.message, contentIntent);
			notificationManager.notify(NOTIFICATION_ID_TAXI_PUSH, notification);
		}
	}

	/**
	 * Post Handling on UI-Thread
	 */
	public void processPushMessage(final TaxiButtonResponse.PushMessage pushMsg)
	{
		this.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				TaxiApplication.this.doHandlePushMessage(pushMsg);
			}
		});
	}

	/**
	 * On connect, removes the error notification, resets the delay and starts the keep-alive
	 * timer; that branch uses tService unchecked, so the service must be bound. On disconnect with
	 * push data, the delay grows by one minute per event (60000, 120000, … ms) and a timer is
	 * scheduled if the service is bound. The permanent notification is then replaced by an error
	 * notification that starts TaxiService when tapped.
	 */
	private void doHandlePushConnectionEvent(boolean isConnected)
	{
		Log.d(TAG, "doHandlePushConnectionEvent isConnected=" + isConnected);
		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (isConnected)
		{
			notificationManager.cancel(NOTIFICATION_ID_PUSH_ERROR);
			this.retryPushConnectionDelay = 0;
			this.tService.startKeepAliveTimer(TaxiService.PUSH_KEEP_ALIVE_INTERVALL);
		}
		else if (this.getPushRegistrationData() != null)
		{
			this.retryPushConnectionDelay += 1 * 60 * 1000; // 1min
			// Cap: from the 30th consecutive disconnect on, the delay stays at 1800000 ms.
			if (this.retryPushConnectionDelay > 30 * 60 * 1000) // more than 30 min
				this.retryPushConnectionDelay = 30 * 60 * 1000; // 30min
			Log.d(TAG, "try reconnect in after=" + this.retryPushConnectionDelay);
			if (this.tService != null)
				this.tService.startKeepAliveTimer(this.retryPushConnectionDelay);

			notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
			Notification notification = new Notification(R.drawable.ic_push_error,
					this.getText(R.string.Notification_StatusTitle_PUSH_ERROR), System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			Intent notificationIntent = new Intent(this, TaxiService.class);
			PendingIntent contentIntent = PendingIntent.getService(this, 0, notificationIntent, 0);
			notification.setLatestEventInfo(this, this.getText(R.string.Notification_Title_PUSH_ERROR),
					this.getText(R.string.Notification_Message_PUSH_ERROR), contentIntent);
			notificationManager.notify(NOTIFICATION_ID_PUSH_ERROR, notification);
		}
	}

	/**
	 * Show permanent Notification
	 * 
	 * <p>
	 * Cannot turn a notification into a permanent notification and vice versa -> dismiss it
	 */
	public void showPermanentPushNotification(boolean show)
	{
		// Ongoing notification that opens MainActivity, with timestamp 0. Hiding cancels it by the
		// same ID, and doHandlePushConnectionEvent also cancels it when the connection drops.
		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (show)
		{
			Notification notification = new Notification(R.drawable.icon_push_notification,
					this.getText(R.string.Notification_StatusTitle_PUSH_AVAILABLE), 0l);
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			// Intent to show application
			Intent notificationIntent = new Intent(this, MainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notification.setLatestEventInfo(this, this.getText(R.string.Notification_Title_PUSH_AVAILABLE),
					this.getText(R.string.Notification_Message_PUSH_AVAILABLE), contentIntent);
			notificationManager.notify(NOTIFICATION_ID_PUSH_AVAILABLE, notification);
		}
		else
		{
			notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
		}
	}

	/**
	 * Post Handling on UI-Thread
	 */
	public void processPushConnectionEvent(final boolean isConnected)
	{
		this.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				TaxiApplication.this.doHandlePushConnectionEvent(isConnected);
			}
		});
	}

	/*
	 * Retrieves current Location of the user and returns the corresponding FavouriteLocation object
	 * For generating the FavouriteLocation object a Geocoding is needed.
	 */
	public FavouriteLocation getCurrentLocation()
	{
		// Takes the first provider's last known fix that is not exactly 0,0, reverse-geocodes it
		// with the platform Geocoder and converts the first address. If that yields nothing, it
		// returns a FavouriteLocation holding only coordinates and accuracy. Returns null when no
		// provider has a usable fix; the Geocoder call may block for network access.
		FavouriteLocation currentLoc = null;
		// Hole alle verfuegbaren dienste.

		LocationManager lman = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		List<String> l = lman.getAllProviders();
		for (String s : l)
		{
			Location loc = lman.getLastKnownLocation(s);
			if (loc != null)
			{
				// A fix at exactly 0,0 is skipped as empty; one nonzero coordinate is enough.
				if (loc.getLongitude() != 0.0 || loc.getLatitude() != 0.0)
				{
					Geocoder coder = new Geocoder(getApplicationContext());
					List<Address> results;

					try
					{
						results = coder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
						if (results != null && results.size() > 0)
						{
							Address address = results.get(0);

							currentLoc = Store.makeFavouriteLocation(address);
						}

					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					if (currentLoc == null)
					{
						currentLoc = new FavouriteLocation();
						// The cast truncates, e.g. an accuracy of 12.7 becomes 12.
						currentLoc.accuracy = (int) loc.getAccuracy();
						currentLoc.latitude = loc.getLatitude();
						currentLoc.longitude = loc.getLongitude();
					}
					break; // das erste, was mir vor die Flinte kommt
				}
			}
		}
		return currentLoc;
	}
}
