/*
 * Central coordinator for the app, created once per process by Android. It lazily loads a Store
 * from a private XML file and rewrites that file after each change to favourites, taxi history or
 * user data. Screens report resume and pause so the code knows which activity is on top. Requests
 * are wrapped in ServerCall objects and handed to TaxiService; a visible call shows a busy dialog
 * and is tracked in pendingServerCall, so only one can be in flight, and it is resent if the
 * service starts later. Service callbacks for responses, push messages and connection changes are
 * posted to the main-thread handler and turned into dialogs, notifications, broadcasts or
 * navigation.
 */
package com.elledor.tb109;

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

import com.elledor.tb109.Store.FavouriteLocation;
import com.elledor.tb109.Store.Haeufigkeit;
import com.elledor.tb109.Store.Taxi;
import com.elledor.tb109.Store.UserData;
import com.elledor.tb109.activities.MainActivity;
import com.elledor.tb109.activities.MessageActivity;
import com.elledor.tb109.activities.OverviewActivity;
import com.elledor.tb109.activities.RegistrationActivity;
import com.elledor.tb109.activities.SplashActivity;
import com.elledor.tb109.activities.TaxiWaehlenActivity;
import com.elledor.tb109.service.TaxiButtonRequest;
import com.elledor.tb109.service.TaxiButtonResponse;
import com.elledor.tb109.service.TaxiService;
import com.elledor.tb109.utils.DateConversion;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.ParseException;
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
 * Reached from any Context through getInstance; its fields are therefore shared state for all
 * activities and for TaxiService callbacks.
 */
public final class TaxiApplication extends Application {
    /**
     * Only gates the log line in doStartService.
     */
    public static final boolean DEBUG = true;

    private static final String TAG = "Taxi-eng";
    /**
     * Private file read once by getStore and overwritten in full by doStoreAppData.
     */
    private static final String STORE_FILE_NAME = "TaxiButtonData.xml";

    /**
     * Each id names one notification slot: a later notify with the same id replaces the earlier
     * one, and cancel removes it. PUSH_ERROR and PUSH_AVAILABLE are swapped against each other by
     * the push connection code.
     */
    static final int NOTIFICATION_ID_TAXI_PUSH = 1;
    static final int NOTIFICATION_ID_YELLOW_CARD = 2;
    static final int NOTIFICATION_ID_PUSH_ERROR = 3;
    static final int NOTIFICATION_ID_PUSH_AVAILABLE = 10;

    public static final int TimeoutInterval = 15000;

    /**
     * One request round trip: the start methods fill the request and UI fields, and the handlers
     * later read responseData and transportError from the same object.
     */
    public static class ServerCall {
        /**
         * Only registration, taxi evaluation and polling set a specific type; every other call
         * keeps ERequestTypeOther.
         */
        public int requesttype = ERequestTypeOther;
        public TaxiButtonRequest.RequestBase requestData;
        /**
         * Set only by startTaxiEvaluate, to the pretty-printed request XML with the options block
         * appended; it stays null if that XML cannot be parsed.
         */
        public String xmlstring;
        public TaxiButtonResponse responseData;
        public TransportError transportError;
        /**
         * doRequestServerCall uses busyDialogMessage when it is non-null and otherwise falls back
         * to this resource id.
         */
        int busyDialogMessageResId;
        String busyDialogMessage;
        /**
         * Activity used to anchor the busy dialog, the error dialogs and the follow-up navigation;
         * the polling handler also compares it with myTopActivity.
         */
        Activity pendingActivity;
        /**
         * Created by doRequestServerCall and dismissed by processServerResponse only when this
         * call is still the pending one.
         */
        AlertDialog busyDialog;
        ServerResponseHandler responseHandler;
        /**
         * Registration and user-data handlers cast this back to UserData and store that object;
         * taxi evaluation keeps the caller's uncloned request here.
         */
        Object originalRequestData; // optional original request object

        /**
         * Any value other than NO_ERROR makes doTestTransportErrorAndShowErrorDialog show the
         * internal-error dialog with the constant's name and leave to the home screen.
         */
        public enum TransportError {
            NO_ERROR,
            CANCELED,
            GENERAL_ERROR,
            ERROR_PREPARE_REQUEST,
            ERROR_CONNECT,
            ERROR_TRANSFER,
            ERROR_PARSE_RESPONSE,
        }
    }

    /**
     * Invoked on the main thread by processServerResponse, after the busy dialog of a pending call
     * has been dismissed.
     */
    interface ServerResponseHandler {
        public void handleServerResponse(ServerCall serverCall);
    }

    /**
     * Values for ServerCall.requesttype.
     */
    public static final int ERequestTypeOther = -1;
    public static final int ERequestTypeTaxiCall = 1;
    public static final int ERequestTypePollingTaxi = 2;
    public static final int ERequestTypeRegistration = 3;

    /**
     * Activity currently in the foreground, or null when the app is in the background; this choice
     * decides between dialogs and notifications and whether polling results are delivered.
     */
    Activity myTopActivity;

    /**
     * m_AllowRadar is switched by resetRadarInfo and stopRadarInfo; getRadarInfo only clears
     * m_RadarRunning while radar is blocked.
     */
    private boolean m_AllowRadar;
    private boolean m_RadarRunning;
    /**
     * Intervals in milliseconds; Interval_CheckContract is the splash delay used by
     * makeSplashInvisible.
     */
    public static final int Interval_PositionRequest = 5000;
    public static final int Interval_RadarRequest = 5000;
    public static final int Interval_CheckContract = 4000;

    public static final int ResponseType_Radar = 1;

    /**
     * Actions of the broadcasts sent by parseHTTPResponse: GEO for address-to-coordinate results,
     * REVGEO for coordinate-to-address results.
     */
    public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
    public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";


    /**
     * The single visible call in flight. doRequestServerCall sets it and refuses a second one,
     * processServerResponse clears it, and processServiceCreated resends it when the service
     * appears late.
     */
    ServerCall pendingServerCall;
    /**
     * Cached persistent data; read through getStore. Several start methods read this field
     * directly and rely on onCreate having already called getStore.
     */
    private Store store;
    public static final String TREE_NAME = "dynoptions";

    /**
     * Non-null exactly while setWakeLock(true) holds the lock.
     */
    private PowerManager.WakeLock pushWakeLock;
    /**
     * Cached by getDeviceID so the telephony and preference lookups run once per process.
     */
    private String deviceID;

    /**
     * Delay in milliseconds before the next push reconnect attempt; grows per failure and is reset
     * on a successful connection.
     */
    private int retryPushConnectionDelay;

    /**
     * Set by processServiceCreated and cleared by processServiceDestroyed; while null, request
     * methods start the service instead of sending.
     */
    private TaxiService tService;

    private long timeLastVersionCheck;

    public static final String PREFS_NAME = "MyPrefsFile";
    /**
     * Appended as the appid parameter to both Yahoo geocoding URLs.
     */
    final String YAHOOAPPID = new String("YOUR_YAHOO_APP_ID");

    /**
     * Passed with each HTTP request to TaxiService and back into parseHTTPResponse, where they
     * select the broadcast action.
     */
    public static final int RequestType_YahooReverseGeocoding = 0;
    public static final int RequestType_OSMReverseGeocoding = 1;
    public static final int RequestType_YahooGeocoding = 2;
    public static final int RequestType_OSMGeocoding = 3;

    /**
     * Shared static settings; radarreichweite and zipcode receive their start values in onCreate,
     * and flagPolling is only logged here.
     */
    public static int advanced_time = 7;
    public static int radarreichweite;
    public static int zipcode;
    public static int flagPolling = 0;

    /**
     * Checked by skipSplashActivity; when false, the delayed splash timer does nothing.
     */
    public static boolean splashactive = false;

    /**
     * Shared location whose street, streetNumber and city feed the two geocoding requests;
     * onCreate seeds only its coordinates.
     */
    public static FavouriteLocation currentLocation = new FavouriteLocation();

    public DataManager datamanager = new DataManager();
    
    /**
     * Created together with the Application on the main thread, so posted runnables run on the UI
     * thread, where dialogs and activity starts are allowed.
     */
    public final Handler handler = new Handler();

    /**
     * The cast only succeeds because the application context of this app is an instance of this
     * class.
     */
    public static TaxiApplication getInstance(Context context) {
        return (TaxiApplication) context.getApplicationContext();
    }

    /**
     * Meant for each activity's onResume; the newest resumed activity always overwrites the
     * previous one.
     */
    public static void handleTopActivityResumed(Activity activity) {
        TaxiApplication self = getInstance(activity);
        self.myTopActivity = activity;
        Log.d(TAG, "handleTopActivityResumed");
        Log.d(TAG, "FlagPolling: " + flagPolling);
    }

    /**
     * Clears myTopActivity only if the pausing activity is still the recorded one, so a late pause
     * of an older screen after a newer resume does not wipe the newer reference.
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
     * Runs Interval_CheckContract ms after makeSplashInvisible. With a stored DataManager token it
     * reopens the polling screen from the saved city and time, otherwise the overview; it needs
     * myTopActivity to be non-null at that moment.
     */
    public void skipSplashActivity() {
    	Log.d(TAG, "skipSplashActivity - Timer fires");
        if (splashactive) {
            Log.d(TAG, "start Overview on top of SplashActivity");
            if (DataManager.token != null) { // Man ist eingeloggt
            	startPollingActivity(myTopActivity);
            } else { // Man ist nicht eingeloggt		
		        myTopActivity.startActivity(new Intent(myTopActivity, OverviewActivity.class));
            }
        }
    }

    /**
     * Only schedules skipSplashActivity; the splash itself is not touched here.
     */
    public void makeSplashInvisible() {
        Log.d(TAG, "makeSplashInvisible - StartTimer");
        handler.postDelayed(new Runnable() {
        	public void run() {
				skipSplashActivity();
			}
        }, Interval_CheckContract);
    }

    /**
     * Seeds the shared defaults, loads the store early so later direct reads of this.store
     * succeed, starts TaxiService, and fills the device-id cache.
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
        getStore();
        doStartService();

        String devid = getDeviceID();
        Log.d(TAG, "" + devid);
    }
    /**
     * Returns the PREFS_NAME file; the device id and yellow-card count are kept in a different
     * file named after this class.
     */
    public SharedPreferences getSharedPreferences() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return settings;
    }

    /**
     * Blocks further radar work by clearing m_AllowRadar.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d(TAG, "Terminating App");
        this.stopRadarInfo();
    }

    /**
     * Starting an already running service does not create a second instance; tService is only
     * filled later through processServiceCreated.
     */
    private void doStartService() {
        if (DEBUG)
            Log.i(TAG, "doStartService");
        startService(new Intent(this, TaxiService.class));
    }

    /**
     * Has no effect while radar is allowed; when blocked it just marks radar as not running.
     */
    public void getRadarInfo() {
        if (m_AllowRadar == false) {
            Log.d(TAG, "getRadarInfo blocked");
            this.m_RadarRunning = false;
        }

    }

    /**
     * Re-enables radar after stopRadarInfo.
     */
    public void resetRadarInfo() {
        Log.d(TAG, "resetRadarInfo");
        this.m_AllowRadar = true;

    }

    public void stopRadarInfo() {
        Log.d(TAG, "stopRadarInfo");
        this.m_AllowRadar = false;
    }

    // ////////////////////////////////////////////////////////// PUBLIC HANDLERS
    
    public static void startSplashActivity(Activity activity) {
        // Static entry for activities; resolves the application and delegates.
        TaxiApplication self = getInstance(activity);
        self.doStartSplashActivity();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context, not
     * an activity; CLEAR_TOP reuses an existing splash and finishes the screens above it.
     */
    private void doStartSplashActivity() {
        startActivity(new Intent(this, SplashActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * Callers must wait for processServerResponse before starting another visible call, or this
     * throws an Error. The busy dialog is not cancelable, so the user is blocked until the
     * response arrives. Because processServerResponse posts to the main handler, storing
     * pendingServerCall after sendRequest still happens before the response is matched when this
     * runs on the main thread; if the service is absent, the stored call is sent later by
     * processServiceCreated.
     */
    private void doRequestServerCall(ServerCall newServerCall) {
        if (this.pendingServerCall != null) {
            throw new java.lang.Error("this.pendingServerCall!=null");
        }
        if (newServerCall != null) {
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
        if (this.tService == null) {
            Log.i(TAG, "doRequestServerCall this.tService==null");
            doStartService();
        } else {
            tService.sendRequest(newServerCall);
        }
        this.pendingServerCall = newServerCall;
    }

    /**
     * Builds the reverse-geocoding query from the coordinates and the app id; the answer comes
     * back through parseHTTPResponse as an ACTION_BROADCASTREVGEO broadcast.
     */
    public void doRequestYahooReverseGeocoding(double lat, double lng) {
        String request = new String("https://where.yahooapis.com/geocode?location=" + lat + ","
                + lng + "&flags=J&gflags=R&appid=" + YAHOOAPPID);
        doHttpRequest(request, RequestType_YahooReverseGeocoding);
    }
    
    /**
     * Example: lat 53.0 and lng 10.0 give the query lat=53.0&lon=10.0 with zoom 18 and address
     * details; the JSON answer is broadcast as ACTION_BROADCASTREVGEO.
     */
    public void doRequestOSMReverseGeocoding(double lat, double lng) {
		String request = new String("https://nominatim.openstreetmap.org/reverse?format=json&lat="+ lat +"&lon=" + lng + "&zoom=18&addressdetails=1");
        doHttpRequest(request, RequestType_OSMReverseGeocoding);
    }

    /**
     * Needs currentLocation.street to be non-null. Spaces become plus signs, first in the street
     * and then in the whole URL, so street "Am Markt", number "5" and city "Bad Oldesloe" yield
     * house=5&street=Am+Markt&city=Bad+Oldesloe.
     */
    public void doRequestYahooGeocoding() {
        Log.d(TAG, "doRequestYahooGeocoding");
        String street = currentLocation.street.replaceAll(" ","+");
        Log.d(TAG, "Street: " + street);
        Log.d(TAG, "Streetnumber: " + currentLocation.streetNumber);
        Log.d(TAG, "City: " + currentLocation.city);
    	String request = new String("https://where.yahooapis.com/geocode?house=" +
    								currentLocation.streetNumber + "&street=" + street +
    								"&city=" + currentLocation.city + "&country=DE&flags=J&appid=" +
    								YAHOOAPPID).replaceAll(" ","+");
    	Log.d(TAG, "Request: " + request);
    	doHttpRequest(request, RequestType_YahooGeocoding);
    }
    
    /**
     * Joins street, number and city with plus signs and replaces inner spaces too, so "Am Markt",
     * "5", "Hamburg" become q=Am+Markt+5+Hamburg; the result is broadcast as ACTION_BROADCASTGEO.
     */
    public void doRequestOSMGeocoding() {
    	Log.d(TAG, "doRequestOSMGeocoding");
    	Log.d(TAG, "Streetnumber" + currentLocation.streetNumber);
    	String street = currentLocation.street;
    	String city = currentLocation.city;
    	String streetnumber = currentLocation.streetNumber;
    	
    	String address_string = (street + "+" + streetnumber + "+" + city).replace(" ","+");
    	Log.d(TAG, "Adress: " + address_string);
    	String request = new String("https://nominatim.openstreetmap.org/search?q=" + address_string + "&format=json");
    	Log.d(TAG, "Request: " + request);
    	doHttpRequest(request, RequestType_OSMGeocoding);
    }

    /**
     * Unlike doRequestServerCall it shows no dialog and does not set pendingServerCall, so
     * processServiceCreated does not resend such a call and several may run at once.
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
     * The type travels with the request so that parseHTTPResponse can choose the broadcast action
     * when the body comes back.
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
     * Unknown types leave intentaction null, so nothing is broadcast; the raw response body goes
     * into the jsonstring extra.
     */
    public void parseHTTPResponse(String response, int type) {
    	// Broadcasts the geocoding or reverse geocoding result
        Intent broadcastIntent = new Intent();
        String intentaction = null;

        switch(type) {
        case RequestType_YahooReverseGeocoding:
        case RequestType_OSMReverseGeocoding: {    	
	        Log.d(TAG, "Yahoo oder OSM Reverse Geocoding");
	        intentaction = ACTION_BROADCASTREVGEO;
	        break;
        	}
        case RequestType_YahooGeocoding:
        case RequestType_OSMGeocoding: {
    		Log.d(TAG, "Yahoo oder OSM Geocoding");
    		intentaction = ACTION_BROADCASTGEO;
    		break;
        	}
        }
        
        // setPackage limits delivery to receivers inside this app.
        if(intentaction != null) {
		    broadcastIntent.setAction(intentaction);
		    broadcastIntent.setPackage(getPackageName());
			broadcastIntent.putExtra("jsonstring", response);
			sendBroadcast(broadcastIntent);
        }
    }

    // //////////////////////////////////////////////////////////////////////////////
    // //////////////////////////////////////////////////////////////////////////////
    // public APIs

    private boolean doCheckIsRegistered() {
        // Registered means a loaded store with user data whose userId and password are both
        // non-null and non-empty.
        this.getStore();
        return (this.store != null) && (this.store.userData != null)
                && (this.store.userData.userId != null)
                && (this.store.userData.password != null)
                && this.store.userData.userId.length() != 0
                && this.store.userData.password.length() != 0;
    }

    /**
     * The finish comes before the start so that the unregistered screen does not remain in the
     * back stack behind the registration screen.
     */
    private void doStartRegistrationActivityIfNeeded(Activity pendingActivity) {
        if (!this.doCheckIsRegistered()) {
            pendingActivity.finish(); /*
             * current un-registered activity is
             * of no use any more
             */
            startActivity(new Intent(this, RegistrationActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    /**
     * Either sends unregistered users to registration or makes sure the service runs.
     */
    public void handleMainActivityStart(Activity pendingActivity,
                                        boolean doPerformVesionCheck) {
        if (!this.doCheckIsRegistered()) {
            this.doStartRegistrationActivityIfNeeded(pendingActivity);
        } else {
            this.doStartService();
        }
    }

    /**
     * Cancelable error dialog; OK just closes it and the user stays on the screen.
     */
    private void doShowErrorDialog(Activity pendingActivity, String title,
                                   String message) {
        new AlertDialog.Builder(pendingActivity).setTitle(title).setMessage(
                message).setCancelable(true).setPositiveButton(
                R.string.Button_OK, null).show();
    }

    /**
     * Not cancelable; OK goes through MyStartHomeScreenClickListener to the home screen and
     * finishes the top activity.
     */
    private void doShowErrorDialogAndExit(Activity pendingActivity,
                                          String title, String message) {
        new AlertDialog.Builder(pendingActivity).setTitle(title).setMessage(
                message).setCancelable(false).setPositiveButton(
                R.string.Button_OK, new MyStartHomeScreenClickListener())
                .show();
    }

    /**
     * Launches the launcher home screen, which needs NEW_TASK from the application context, then
     * finishes the recorded foreground activity if any.
     */
    private void doStartHomeScreen() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        if (myTopActivity != null) {
            myTopActivity.finish();
        }
    }

    /**
     * Parses the ISO time string, formats it with the pattern stored in resIdTimeFormat, and
     * inserts the result into the resIdMessage template with String.format. If parsing fails, the
     * raw ISO string is inserted instead.
     */
    private String doGetTextWithDate(int resIdMessage, int resIdTimeFormat,
                                     String isoTimeString) {
        // format parameter
        String dateString = isoTimeString;
        try {
            Date date = DateConversion
                    .convertFromIsoTimeString(isoTimeString);
            java.text.SimpleDateFormat df = new java.text.SimpleDateFormat(
                    getText(resIdTimeFormat).toString());
            dateString = df.format(date);
        } catch (ParseException e) {
            // ignore
        }

        String message = String.format(getText(resIdMessage).toString(),
                dateString);
        return message;
    }

    /**
     * A lock notice arriving while no activity is in front is dropped; in the foreground the
     * dialog cannot be cancelled, and OK leaves to the home screen.
     */
    private void doShowError_RedCard(String isoTimeString) {
        // Format String
        if (myTopActivity == null) {
            Log.d(TAG,"ignore RedCard in back ground");
            return;
        } else {
            String message = doGetTextWithDate(
                    R.string.Alert_UserLockedTill_Message,
                    R.string.Alert_UserLockedTill_TimeFormat, isoTimeString);
            new AlertDialog.Builder(myTopActivity).setTitle(
                    R.string.Alert_UserLockedTill_Title).setMessage(message)
                    .setCancelable(false).setPositiveButton(
                    R.string.Button_OK, new MyStartHomeScreenClickListener())
                    .show();
        }
    }

    /**
     * Returns true when it has already shown a dialog, so the caller must stop processing.
     * Transport failures and the USER_LOCKED server error are handled here; every other server
     * error returns false and is left to doTestResponseErrorAndShowErrorDialog.
     */
    private boolean doTestTransportErrorAndShowErrorDialog(
            ServerCall serverCall) {
        if (serverCall.transportError != ServerCall.TransportError.NO_ERROR) {
            // Fehler im Datentransfer bzw. Kommunikation mit dem Server;
            // in diesem Fall haben wir zur Fehlerdiagnose keine anderen
            // Informationen
            doShowErrorDialogAndExit(serverCall.pendingActivity,
                    getText(R.string.Alert_InternalError_Title).toString(),
                    getText(R.string.Alert_InternalError_Message).toString()
                            + "\n" + serverCall.transportError.toString());
            return true;
        }

        // Only USER_LOCKED is treated specially here, and its value is taken as the ISO time shown
        // in the lock dialog.
        if (serverCall.responseData != null
                && serverCall.responseData.error != null) {/*
                                                             * special errors
                                                             */
            switch (TaxiButtonResponse.ErrorCodes
                    .fromInt(serverCall.responseData.error.errorid)) {
                case USER_LOCKED:
                    /* just raise an error */
                    doShowError_RedCard(serverCall.responseData.error.value);
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Maps an XML field name from a server error to its on-screen label; destination fields reuse
     * the pickup labels. Example: "deststreet" shows the AddressEdit_Street text, while an unknown
     * name such as "zip" is inserted as it stands.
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
     * Returns true if it showed a dialog. A missing response is reported as ERROR_PARSE_RESPONSE.
     * An error id that fromInt cannot map leads to the internal-error dialog with id and value,
     * and exit. NO_MORE_REGISTRATIONS_ALLOWED, LOGIN_FAILED and TO_MANY_UNANSWERED_REQUESTS
     * override exitOnError to true.
     */
    private boolean doTestResponseErrorAndShowErrorDialog(
            ServerCall serverCall, boolean exitOnError) {
        TaxiButtonResponse response = serverCall.responseData;
        if (response == null) {
            serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
            doTestTransportErrorAndShowErrorDialog(serverCall);
            return true;
        }
        // Example: MISSING_REQUEST_PARAM with value "phone" and exitOnError false gives a
        // cancelable dialog whose message names the Login_Phone label.
        if (response.error != null) {
            TaxiButtonResponse.ErrorCodes error = TaxiButtonResponse.ErrorCodes
                    .fromInt(response.error.errorid);
            if (error == null) {
                doShowErrorDialogAndExit(serverCall.pendingActivity, getText(
                        R.string.Alert_InternalError_Title).toString(),
                        getText(R.string.Alert_InternalError_Message)
                                .toString()
                                + "\nid=" + response.error.errorid + "\n"
                                + response.error.value);
                return true;
            }
            int titleResId = 0;
            int msgResId = 0;
            String title = null;
            String msg = null;
            boolean handled = false;
            switch (error) {
                case NO_MORE_REGISTRATIONS_ALLOWED:
                    exitOnError = true;
                    titleResId = R.string.Alert_NoMoreRegistrationsAllowed_Title;
                    msgResId = R.string.Alert_NoMoreRegistrationsAllowed_Message;
                    break;
                case LOGIN_FAILED:
                    titleResId = R.string.Alert_UserLoginFailed_Title;
                    msgResId = R.string.Alert_UserLoginFailed_Message;
                    exitOnError = true;
                    break;
                case USER_LOCKED:
                    doShowError_RedCard(serverCall.responseData.error.value);
                    return true;
                case TO_MANY_UNANSWERED_REQUESTS:
                    titleResId = R.string.Alert_ToManyUnansweredRequests_Title;
                    msg = doGetTextWithDate(
                            R.string.Alert_ToManyUnansweredRequests_Message,
                            R.string.Alert_ToManyUnansweredRequests_TimeFormat,
                            serverCall.responseData.error.value);
                    exitOnError = true;
                    break;
                case MISSING_REQUEST_PARAM:
                    titleResId = R.string.Alert_MissingParameter_Title;
                    msgResId = R.string.Alert_MissingParameter_Message;
                    msg = this.doFormatWithLocalizedFieldName(msgResId,
                            serverCall.responseData.error.value);
                    break;
                case INVALID_REQUEST_PARAM:
                    titleResId = R.string.Alert_InvalidParameter_Title;
                    msgResId = R.string.Alert_InvalidParameter_Message;
                    msg = this.doFormatWithLocalizedFieldName(msgResId,
                            serverCall.responseData.error.value);
                    break;
                case GENERAL:
                    titleResId = R.string.Alert_GeneralError_Title;
                    msgResId = R.string.Alert_GeneralError_Message;
                    break;
                default:
                    break;
            }
            // Error cases without their own title fall back to the internal-error title.
            if (!handled) {
                if (titleResId == 0) {
                    titleResId = R.string.Alert_InternalError_Title;
                }
                title = getText(titleResId).toString();
            }
            // A msg already built from a template wins; otherwise the resource text is used, and
            // codes without a resource show the internal-error text with the constant's name,
            // numeric id and value.
            if (msg == null) {
                if (msgResId != 0) {
                    msg = getText(msgResId).toString();
                } else {
                    msg = getText(R.string.Alert_InternalError_Message)
                            .toString()
                            + "\nid=" + error + "\n" + response.error.errorid
                            + "\n" + response.error.value;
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

    // //////////////////////////////////////////////////////////// PUBLIC APIs

    public UserData getUserData() {
        // If no user data is stored, it creates one with the phone number reported by
        // TelephonyManager. This object stays in memory only until something calls doStoreAppData.
        Store myStore = getStore();
        if (myStore.userData == null) {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            myStore.userData = new UserData();
            myStore.userData.phone = tm.getLine1Number();
        }
        return myStore.userData;
    }

    /**
     * A partial wake lock keeps the CPU running while the screen may be off. Repeated true calls
     * are ignored while a lock is held, and false without a lock does nothing. The service
     * receiver is registered and unregistered together with the lock, so tService must be set.
     */
    public void setWakeLock(boolean lock) {
        if (lock) {
            if (this.pushWakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                this.pushWakeLock = pm
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Taxi-eng");
                this.pushWakeLock.acquire();
                tService.registerReceiver();
                Log.d("Taxi-eng", "!!!!!!!!!!!!!!pushWakeLock active!");
            }
        } else {
            if (!lock && this.pushWakeLock != null) {
                this.pushWakeLock.release();
                this.pushWakeLock = null;
                tService.unregisterReceiver();
            }
        }
    }

    /**
     * Returns the stored list itself, not a copy, and it is null until addFavoriteLocation or
     * checkFavListCompatibility create it.
     */
    public List<FavouriteLocation> getFavouriteLocations() {
        Store myStore = this.getStore();
        return myStore.favorits;
    }

    /**
     * Sorts the stored list in place by lastTour ascending and then reverses it, so the newest
     * tour comes first; tours at times 1, 3, 2 end up as 3, 2, 1. Every Taxi needs a non-null
     * lastTour.
     */
    public List<Taxi> getTaxiHistory() {
        Store myStore = this.getStore();
        if (myStore.taxis != null) {
            Collections.sort(myStore.taxis, new Comparator<Taxi>() {
                public int compare(final Taxi t1, final Taxi t2) {
                    return t1.lastTour.compareTo(t2.lastTour);
                }
            });
            Collections.reverse(myStore.taxis);
        }

        return myStore.taxis;
    }

    /**
     * The caller's UserData is kept as originalRequestData and receives the server credentials on
     * success.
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
        TaxiButtonRequest.Register r = new TaxiButtonRequest.Register();
        r.deviceid = getDeviceID();
        r.firstname = userData.foreName;
        r.lastname = userData.lastName;
        r.phone = userData.phone;
        r.system = DataManager.androidos;
        r.version = DataManager.bundleVersion;
        r.pushtoken = DataManager.pushToken;
        r.bundleid = DataManager.bundleid;
        // The update flag is sent as the text "1" or "0".
        if (updateFlag) {
            r.update = new String("1");
        } else {
            r.update = new String("0");
        }

        // responseData is preset with an empty response object before sending.
        newServerCall.responseData = new TaxiButtonResponse();
        newServerCall.requestData = r;
        this.doRequestServerCall(newServerCall);
    }

    /**
     * On success it copies the returned credentials and push data into the caller's UserData,
     * makes that the stored user, persists it, restarts the service so it can use the new push
     * data, and opens the overview.
     */
    private void doHandleResponse_Registration(ServerCall serverCall) {
        UserData newUserData = (UserData) serverCall.originalRequestData;
        if (!doTestTransportErrorAndShowErrorDialog(serverCall)
                && !doTestResponseErrorAndShowErrorDialog(serverCall, false)) {
            TaxiButtonResponse response = serverCall.responseData;
            // A success response without a registration block is reported as a parse error.
            if (response.registration == null) {
                serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
                doTestTransportErrorAndShowErrorDialog(serverCall);
            } else {
                newUserData.userId = response.registration.username;
                newUserData.password = response.registration.password;
                newUserData.androidPushRegistrationData = response.registration.androidPushRegistrationData;

                Log.d("Taxi-eng", "PushregistrationData");
                Log.d("Taxi-eng",
                        "deviceid: "
                                + newUserData.androidPushRegistrationData.deviceid);
                Log.d("Taxi-eng",
                        "xmppid: "
                                + newUserData.androidPushRegistrationData.xmppid);
                Log.d("Taxi-eng",
                        "xmpport: "
                                + newUserData.androidPushRegistrationData.xmpport);
                Log.d("Taxi-eng", "xmppass: ****");
                Log.d(
                        "Taxi-eng",
                        "xmppserver: "
                                + newUserData.androidPushRegistrationData.xmppserver);
                Log.d(
                        "Taxi-eng",
                        "xmppservice: "
                                + newUserData.androidPushRegistrationData.xmppservice);

                // The store must be replaced and written before the service is started, because
                // getPushRegistrationData reads it from the store.
                Store myStore = this.getStore();
                myStore.userData = newUserData;
                doStoreAppData();
                doStartService();
                startActivity(new Intent(this, OverviewActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP));

            }
        }
    }

    /**
     * Returns null when the key is missing or cannot be read as a string; the exception is only
     * printed.
     */
    public String getJSONString(JSONObject job, String key) {
        String result;
        try {
            result = job.getString(key);
        } catch (JSONException e) {
            result = null;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Appends an options element under the document root, built from DataManager.jarrMoreOptions,
     * where each entry is a pair of type name and field object. Example: a text field named "pets"
     * with answer "yes" gives a pets element with text yes; a "multiple" field with answer "a,b"
     * gives one element with two value children.
     */
    public void attachOptionsToRoot(Document doc)
    { Element root = doc.getRootElement();
        int a;
        Element options = new Element("options");
        root.addContent(options);

        JSONArray formdata = DataManager.jarrMoreOptions;
        // A JSONException is caught per entry, so a malformed entry is skipped and the remaining
        // entries are still processed.
        for(a = 0; a < formdata.length(); a++)
        { try {
            JSONArray typ_and_datafield = formdata.getJSONArray(a);
            // Types other than the five handled here are skipped without output.
            String typname = (String) typ_and_datafield.get(0);
            if(			(typname.equals("text") == true)
                    ||	(typname.equals("select") == true)
                    ||	(typname.equals("checkbox") == true)
                    ||	(typname.equals("date") == true) ) { // text, select, checkbox oder date

                JSONObject datafield = (JSONObject) typ_and_datafield.get(1); // ("Contenfelder")

                String xmlname = this.getJSONString(datafield, "name");
                String answer = this.getJSONString(datafield, "answer");

                // Fields without an answer produce no element.
                if (answer != null) {
                    Log.d(TAG, "Answer ungleich null");
                    Element subnode = new Element(xmlname).setText(answer);
                    options.addContent(subnode);
                } else {
                    Log.d(TAG, "Answer ist null");
                }

            } else if(typname.equals("multiple") == true) { // multiple

                JSONObject datafield = (JSONObject) typ_and_datafield.get(1); // ("Contenfelder")

                String xmlname = this.getJSONString(datafield, "name");
                String answer = this.getJSONString(datafield, "answer");

                if (answer != null) {

                    // Each comma-separated part becomes one value child, in input order.
                    String [] separated = answer.split(",");

                    if (separated.length > 0)
                    {
                        Element subnode = new Element(xmlname);
                        options.addContent(subnode);

                        for (int k = 0; k < separated.length; k++) {
                            String value = separated[k];
                            Element subsubnode = new Element("value").setText(value);
                            subnode.addContent(subsubnode);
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
     * Clones the caller's request before adding credentials and version data, so the caller's
     * object is left without them. The request XML is reparsed, the options block is attached and
     * the pretty-printed result is stored in xmlstring. The call is still sent if that step fails,
     * with xmlstring left null.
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
        // The clone relies on userData already being loaded in this.store.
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
        Log.d(TAG, xmldata);
        Log.d(TAG, "Ende XML Daten");

        // Reparsing the XML produced by toXML gives a JDOM tree that attachOptionsToRoot can
        // extend.
        SAXBuilder builder = new SAXBuilder();

        try {
            Reader anotherReader = new StringReader(xmldata);
            Document document = builder.build(anotherReader);

            // Hier werden die Options an das Dokument gehaengt
            this.attachOptionsToRoot(document);

            // new document to string
            XMLOutputter xmlOutput = new XMLOutputter();

            // display nice nice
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

        // Sent as a visible call, so no other visible call may be pending.
        this.doRequestServerCall(newServerCall);
    }

    /**
     * Restores the last polling screen from the city and time saved by
     * doHandleResponse_TaxiEvaluate.
     */
    public void startPollingActivity(Activity pendingActivity) {
        Intent i = new Intent(pendingActivity,TaxiWaehlenActivity.class);
        String city = DataManager.savedCity;
        String time = DataManager.savedTime;

        // savedTime must be a decimal millisecond count as written there, or parseLong throws
        // NumberFormatException.
        long parsedTime = Long.parseLong(time);

        i.putExtra("city", city);
        i.putExtra("time", parsedTime);
        pendingActivity.startActivity(i);
    }

    /**
     * Handles the answer to a taxi evaluation. Any error removes the stored request token. Success
     * saves the new token, works out the pickup time, saves time and city, and opens the polling
     * screen.
     */
    void doHandleResponse_TaxiEvaluate(ServerCall serverCall) {
        Log.d(TAG, "doHandleResponse_TaxiEvaluate");

        // The pending time input is cleared before the outcome is checked, so it is reset on
        // failure as well.
        DataManager.dateTime = null;
        DataManager.strTime = null;

        // Each error check shows its own dialog, so only the token needs cleaning up here.
        if (doTestTransportErrorAndShowErrorDialog(serverCall)) {
            DataManager.deleteRequestToken(serverCall.pendingActivity);
        } else if (doTestResponseErrorAndShowErrorDialog(serverCall, false)) {
            DataManager.deleteRequestToken(serverCall.pendingActivity);
        } else {
            Intent i = new Intent(serverCall.pendingActivity,TaxiWaehlenActivity.class);

            // A response without a taxicall block leaves the earlier stored token unchanged.
            if(serverCall.responseData.taxicall != null)
            {
                Log.d(TAG, "Requesttoken is: " + serverCall.responseData.taxicall.requesttoken);
                DataManager.saveRequestToken(this, serverCall.responseData.taxicall.requesttoken);
            }
            else
            {
                Log.d(TAG, "Taxicall is nil");
            }

            TaxiButtonRequest.TaxiEvaluate request = (TaxiButtonRequest.TaxiEvaluate)serverCall.requestData;

            // Defaults to now; a pickuptime that parses replaces it, one that does not is ignored
            // and the default is kept.
            long time = System.currentTimeMillis();

            // Example: pickuptime null gives the current millis; the value is stored as a decimal
            // string such as "1000", which startPollingActivity reads back with parseLong.
            if(request.pickuptime != null)
            {
                try {
                    time = DateConversion
                            .convertFromIsoTimeString(request.pickuptime)
                            .getTime();
                } catch (java.text.ParseException e) {
                    // ignore;
                }
            }

            i.putExtra("city", request.city);
            i.putExtra("time", time);

            DataManager.saveRequestTimeAndCity(serverCall.pendingActivity, new String("" + time), request.city);

            serverCall.pendingActivity.startActivity(i);
        }
    }

    /**
     * Hidden GetTaxis call with only the credentials and no response handler, so its response only
     * passes the yellow-card check.
     */
    public void abbortGetTaxis() {
        ServerCall newServerCall = new ServerCall();

        TaxiButtonRequest.GetTaxis r = new TaxiButtonRequest.GetTaxis();
        r.username = this.store.userData.userId;
        r.password = this.store.userData.password;

        newServerCall.requestData = r;
        this.doRequestHiddenServerCall(newServerCall);
    }

    /**
     * Fire-and-forget: the favourite request is sent without waiting, the app returns to the
     * splash screen and a toast names the taxi.
     */
    public void startSetFavorite(Taxi taxi) {
        ServerCall newServerCall = new ServerCall();

        TaxiButtonRequest.SetFavorite r = new TaxiButtonRequest.SetFavorite();
        r.userid = this.store.userData.userId;
        r.password = this.store.userData.password;

        r.nickid = taxi.nickId;

        newServerCall.requestData = r;
        this.doRequestHiddenServerCall(newServerCall);
        doStartSplashActivity();
        String fmt = this.getText(R.string.TOAST_Taxi_StoredAsFavourite)
                .toString();
        String txt = String.format(fmt, taxi.nickName);
        Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
    }

    /**
     * Cloned so the caller's misuse object does not receive the credentials; no response handling
     * beyond the yellow-card check.
     */
    public void startReportMisuse(TaxiButtonRequest.Misuse misuse, Taxi taxi) {
        ServerCall newServerCall = new ServerCall();

        TaxiButtonRequest.Misuse r = (TaxiButtonRequest.Misuse) misuse.clone();
        r.userid = this.store.userData.userId;
        r.password = this.store.userData.password;

        newServerCall.requestData = r;
        this.doRequestHiddenServerCall(newServerCall);
        doStartSplashActivity();
        String fmt = this.getText(R.string.TOAST_Taxi_SendMisuse).toString();
        String txt = String.format(fmt, taxi.nickName);
        Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hidden polling call; the typed parameter guarantees the cast in doHandleResponse_GetTaxis.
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

        this.doRequestHiddenServerCall(newServerCall);
    }

    /**
     * Results are dropped while another visible call is pending or when the polling screen is no
     * longer in front, so a stale answer never updates a paused screen.
     */
    private void doHandleResponse_GetTaxis(ServerCall serverCall) {
        if (this.pendingServerCall != null && this.pendingServerCall != serverCall) {
            Log.v(TAG, "Ignore doHandleResponse_GetTaxis other event pending");
        } else if (myTopActivity != serverCall.pendingActivity) {
            Log.v(TAG, "Ignore doHandleResponse_GetTaxis screen not active");
        } else {
            ((TaxiWaehlenActivity) serverCall.pendingActivity)
                    .handleGetTaxis(serverCall.responseData);
        }
    }

    /**
     * Records the taxi in the history before showing the confirmation; no server call is made
     * here, and OK goes back to the splash screen.
     */
    public void startCallTaxi(Activity pendingActivity, Taxi taxi) {
        this.doAddTaxi(taxi);

        String message = String.format(
                "" + getText(R.string.Alert_SelectTaxiConfirmation_Message),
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

    @SuppressWarnings("unused")
    private void doHandleResponse_CallTaxi(ServerCall serverCall) {
        // nothing to do, the confirmation is shown in startCallTaxi
    }

    /**
     * Sends a Register request with only device id and names, without the update flag, version or
     * push fields used by startRegistration.
     */
    public void startSetUserData(Activity activity, final UserData userData) {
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
        this.doRequestServerCall(newServerCall);
    }

    /**
     * Needs stored user data. On success it carries the stored credentials and push data over to
     * the edited UserData, stores and persists it, then returns to the splash screen.
     */
    void doHandleResponse_UserData(ServerCall serverCall) {
        UserData newUserData = (UserData) serverCall.originalRequestData;
        if (!doTestTransportErrorAndShowErrorDialog(serverCall)
                && !doTestResponseErrorAndShowErrorDialog(serverCall, false)) {
            Store myStore = this.getStore();
            UserData userData = myStore.userData;

            // The edit form does not carry credentials, so they are copied over or the account
            // would be lost on save.
            newUserData.userId = myStore.userData.userId;
            newUserData.password = myStore.userData.password;
            newUserData.androidPushRegistrationData = myStore.userData.androidPushRegistrationData;

            myStore.userData = newUserData;
            this.doStoreAppData();
            this.doStartSplashActivity();
        }
    }

    /**
     * favorits and favcounters are parallel lists: index i in both describes the same place.
     * Sorting happens only when both sizes match, and every swap is applied to both lists to keep
     * that pairing; the result is persisted.
     */
    public void sortFavorites() {
        Store myStore = this.getStore();

        if (myStore.favorits != null && myStore.favcounters != null) {
            List<FavouriteLocation> favs = myStore.favorits;
            List<Haeufigkeit> fcts = myStore.favcounters;
            int anzahlfavorits = favs.size();
            int anzahlcounter = fcts.size();

            // If the sizes differ, nothing is sorted or stored.
            if(anzahlfavorits == anzahlcounter) {
                Log.d(TAG, "Unsortierte Liste");
                for (int a = 0; a < anzahlfavorits; a++) {
                    FavouriteLocation loc = favs.get(a);
                    Haeufigkeit ha = fcts.get(a);
                    if(loc != null && ha != null) {
                        Log.d(TAG, loc.city + " " + loc.street + " " + loc.streetNumber + " " + ha.counter);
                    }
                }
                // Bubble-Sort nach Haeufigkeit, absteigend
                boolean unsortiert = true;
                // Example: counters 1, 3, 2 become 3, 1, 2 and then 3, 2, 1 in the first pass; the
                // second pass swaps nothing and ends the loop. Equal counts are never swapped, so
                // their order stays as it was.
                while (unsortiert) {
                    unsortiert = false;
                    for (int i = 0; i < fcts.size() - 1; i++) {
                        Haeufigkeit fct = fcts.get(i);
                        Haeufigkeit next_fct = fcts.get(i+1);
                        int counter1 = fct.counter;
                        int counter2 = next_fct.counter;
                        if (counter1 < counter2) {
                            Collections.swap(favs, i, i + 1);
                            Collections.swap(fcts, i, i + 1);
                            unsortiert = true;
                        }
                    }
                }
                // Written before the second log pass, so the stored order matches the sorted
                // lists.
                this.doStoreAppData();

                for (int a = 0; a < anzahlfavorits; a++) {
                    FavouriteLocation loc = favs.get(a);
                    Haeufigkeit ha = fcts.get(a);
                    if(loc != null && ha != null) {
                        Log.d(TAG, loc.city + " " + loc.street + " " + loc.streetNumber + " " + ha.counter);
                    }
                }
            }
        }

    }

    /**
     * Counts how often a complete address is added. A new address is appended to both parallel
     * lists with counter 1, persisted and confirmed by a toast; a known one only gets its counter
     * raised. Both cases end by re-sorting.
     */
    public void addFavoriteLocation(FavouriteLocation newLocation) {
    	Log.d(TAG, "addFavoriteLocation");
    	
        // The stored entry is a clone, so later edits to the caller's object do not change the
        // favourite.
        FavouriteLocation add = newLocation.clone();
        Store myStore = getStore();
        if (myStore.favorits == null) {
            myStore.favorits = new ArrayList<FavouriteLocation>(10);
        }
        if (myStore.favcounters == null) {
        	myStore.favcounters = new ArrayList<Haeufigkeit>(10);
        }
        List<Haeufigkeit> fcts = myStore.favcounters;
		int anzahlcounter = fcts.size();

        if (newLocation != null && newLocation.street != null
                && newLocation.streetNumber != null
                && newLocation.city != null
                && !newLocation.street.equals("")
                && !newLocation.streetNumber.equals("")
                && !newLocation.city.equals("")) {
			// The key joins the fields without separators, e.g. "Am Markt", "5", "Hamburg" give
			// "Am Markt5Hamburg".
			String identifier = newLocation.street + newLocation.streetNumber + newLocation.city;
			int gefunden = 0;
								
			// Every counter with the same key is raised, not just the first.
			for (int j = 0; j < anzahlcounter; j++) {
				Haeufigkeit fct = fcts.get(j);
				if(fct != null && fct.identifier.equals(identifier)) {
					gefunden = 1;
					fct.counter = (fct.counter + 1);
					Log.d(TAG, "Erhoeht: " + fct.identifier + " auf " + fct.counter);
				}
			}
			
			// Only new addresses are written here; a raised counter is persisted by sortFavorites
			// at the end.
			if (gefunden == 0) {
				Haeufigkeit newfavcounter = new Haeufigkeit();
				newfavcounter.identifier = identifier;
				newfavcounter.counter = 1;
				
				myStore.favorits.add(add);
				myStore.favcounters.add(newfavcounter);
				Log.d(TAG, "Neu: " + newfavcounter.identifier + " auf " + newfavcounter.counter);
				
				this.doStoreAppData();
				
				String fmt = this.getText(R.string.TOAST_Location_StoredAsFavourite).toString();
                String txt = String.format(fmt, add.street + " " + add.streetNumber);
                Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
			}
        }
        // Runs for rejected incomplete addresses as well, so the lists are always re-sorted and
        // stored when their sizes match.
        sortFavorites();
    }

    /**
     * Builds missing counters for favourites that have none, each starting at 1 and appended at
     * the end of favcounters, so that both lists reach the same size that sortFavorites needs.
     */
    public void checkFavListCompatibility() {		
    	Log.d(TAG, "Compatibility-Check");
        Store myStore = getStore();
    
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
		 	
		// Favourites with a null street, number or city get no counter.
		for (int i = 0; i < anzahlfavorits; i++) {
			FavouriteLocation loc = favs.get(i);
			if(loc != null &&
				loc.street != null &&
				loc.streetNumber != null &&
				loc.city != null) {
				String identifier = loc.street + loc.streetNumber + loc.city;
				int gefunden = 0;
								
				for (int j = 0; j < anzahlcounter; j++) {
					Haeufigkeit fct = fcts.get(j);
					if(fct != null && fct.identifier.equals(identifier)) {
						gefunden = 1;
					}
				}
			
				// Existing counters are left untouched; only missing keys are added.
				if (gefunden == 0) {
					Haeufigkeit newfavcounter = new Haeufigkeit();
					newfavcounter.identifier = identifier;
					newfavcounter.counter = 1;
				
					myStore.favcounters.add(newfavcounter);
					Log.d(TAG, "Neu: " + newfavcounter.identifier + " auf " + newfavcounter.counter);
				}
			}
		}
	
    	// Persisted even when nothing was added, then sorted.
    	this.doStoreAppData();
        sortFavorites();
    }

    /**
     * Keeps one history entry per nickId. A known taxi gets its phone and nickname refreshed and
     * lastTour moved forward only if the new tour is later; an unknown one is appended as a clone.
     * The history is stored after both cases.
     */
    public void doAddTaxi(Taxi newTaxi) {
        Taxi add = newTaxi.clone();
        boolean inList = false;
        Store myStore = getStore();
        if (myStore.taxis != null) {
            // update entry if id is already present
            int count = myStore.taxis.size();
            for (int i = 0; i < count; i++) {
                Taxi old = myStore.taxis.get(i);
                // Both sides need a non-null nickId and lastTour.
                if (old.nickId.equals(add.nickId)) {
                    inList = true;
                    old.phone = add.phone;
                    old.nickName = add.nickName;
                    // Example: stored tour at time 5 and new tour at time 3 keep 5; a new tour at
                    // time 8 replaces it.
                    if (old.lastTour.before(add.lastTour)) {
                        old.lastTour = add.lastTour;
                    }
                    break;
                }
            }
        } else {
            myStore.taxis = new ArrayList<Taxi>(10);
        }
        // The clone is only added when no entry matched.
        if (!inList) {
            myStore.taxis.add(add);
        }
        this.doStoreAppData();
    }

    public void storeAppData() {
        this.doStoreAppData();

    }

    /**
     * Does nothing before the store is loaded. MODE_PRIVATE replaces the whole file with the
     * current store; write failures are only printed, so the in-memory data stays ahead of the
     * file.
     */
    private void doStoreAppData() {
        if (this.store != null) {
            try {
                // The file stays private to this app.
                FileOutputStream fos = this.openFileOutput(STORE_FILE_NAME,
                        Context.MODE_PRIVATE);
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
     * Loads the store on first use and caches it for the process.
     */
    public Store getStore() {
        if (this.store == null) {
            Store newStore = null;
            try {
                FileInputStream fis = this.openFileInput(STORE_FILE_NAME);
                newStore = Store.parseXML(fis);
                fis.close();
            } catch (Exception e) {
                // Any failure, including a missing file on first start, leaves newStore null.
                e.printStackTrace();
            }
            // A fresh empty store is used in that case, so callers never receive null.
            if (newStore == null) {
                newStore = new Store();
            }
            this.store = newStore;
        }
        return this.store;
    }

    /**
     * Returns the telephony device id, or a substitute stored in the preferences file named after
     * this class.
     */
    public String getDeviceID() {
        if (deviceID == null) {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            this.deviceID = tm.getDeviceId();
            Log.i(TAG, "deviceID=" + deviceID);
            // With no usable telephony id, a substitute is reused from the preferences or created
            // once.
            if (this.deviceID == null || this.deviceID.equals("000000000000000")) {
                // no real device id (e.g. emulator), create a stored substitute
                SharedPreferences pref = getSharedPreferences(this.getClass()
                        .getSimpleName(), MODE_PRIVATE);
                this.deviceID = pref.getString("deviceID", null);
                Log.i(TAG, "pref.deviceID=" + this.deviceID);
                if (this.deviceID == null) {
                    SharedPreferences.Editor ed = pref.edit();
                    // Example: "Emulator" followed by the current millis; committed so the same id
                    // is reused after restarts.
                    this.deviceID = "Emulator" + System.currentTimeMillis();
                    ed.putString("deviceID", this.deviceID);
                    ed.commit();
                }
            }
            Log.i(TAG, "deviceID=" + deviceID);
        }
        return deviceID;
    }

    /**
     * Can be called from any thread; the work is posted to the main handler so dialogs and
     * handlers run on the UI thread. The order is: close the busy dialog of the pending call, run
     * the handler, then check the yellow-card count for every response.
     */
    public void processServerResponse(final ServerCall serverCall) {
        handler.post(new Runnable() {
            public void run() {
                // Hidden calls never match pendingServerCall, so their missing dialog is not
                // touched.
                if (serverCall == pendingServerCall) {
                    serverCall.busyDialog.dismiss();
                    pendingServerCall = null;
                }
                if (serverCall.responseHandler != null) {
                    serverCall.responseHandler.handleServerResponse(serverCall);
                }
                // Runs after the handler, and for calls without a handler too.
                doCheckYellowCard(serverCall.responseData);
            }
        });
    }

    /**
     * Compares the server's yellow-card count with the value stored under "yellowCardCount" and
     * stores any change. A notification is raised only for an increase. Example: stored 1,
     * response 2 stores 2 and notifies; a later response 0 stores 0 silently.
     */
    private void doCheckYellowCard(TaxiButtonResponse response) {
        if (response != null && response.yellowCardCount != null) {
            int newYellowCardCount = response.yellowCardCount.intValue();
            SharedPreferences pref = getSharedPreferences(this.getClass()
                    .getSimpleName(), MODE_PRIVATE);
            // Default 0 means the first positive count ever seen triggers a notification.
            int oldYellowCardCount = pref.getInt("yellowCardCount", 0);
            if (newYellowCardCount != oldYellowCardCount) {
                SharedPreferences.Editor ed = pref.edit();
                ed.putInt("yellowCardCount", newYellowCardCount);
                ed.commit();
                // A falling count only updates the stored value.
                if (newYellowCardCount > oldYellowCardCount) {
                    // show notification that we got a new yellow card
                    // using the notificatin manager.
                    CharSequence statusTitle = getText(R.string.Notifification_YellowCardReceived_StatusTitle);
                    CharSequence notificationTitle = getText(R.string.Notifification_YellowCardReceived_Title);
                    CharSequence notificationMessage = getText(R.string.Notifification_YellowCardReceived_Message);

                    CharSequence longTitle = getText(R.string.Alert_YellowCardReceived_Title);
                    CharSequence longMessage = getText(R.string.Alert_YellowCardReceived_Message);
                    CharSequence longButton = getText(R.string.Button_OK);

                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                    Notification notification = new Notification(
                            R.drawable.icon_push_notification, statusTitle,
                            System.currentTimeMillis());
                    // Hide the notification after its selected
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    // make sound
                    notification.defaults = Notification.DEFAULT_ALL;

                    Intent notificationIntent = new Intent(this,
                            MessageActivity.class).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("titel",
                            longTitle).putExtra("message", longMessage)
                            .putExtra("button", longButton);

                    // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent for
                    // MessageActivity, so the tap shows the newest texts.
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
     * Shows a push message as a dialog on the front activity, or as a notification when the app is
     * in the background.
     */
    private void doHandlePushMessage(
            TaxiButtonResponse.PushMessage pushMsg) {
        Log.d(TAG, "doHandlePushMessage");
        // A dialog needs an activity context, which is why the background case uses a
        // notification.
        if (this.myTopActivity != null) {
            // if we are currently in foreground
            // then display the push message directly as an alert
            new AlertDialog.Builder(this.myTopActivity).setMessage(
                    pushMsg.message).setPositiveButton(R.string.Button_OK, null)
                    .show();
        } else {
            // if we are currently not in foreground then display
            // the push message as a native android notification
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            CharSequence statusTitle = getText(R.string.Notification_StatusTitle_TAXI_PUSH);
            CharSequence notificationTitle = getText(R.string.Notification_AlertTitle_TAXI_PUSH);

            Notification notification = new Notification(
                    R.drawable.icon_push_notification, statusTitle,
                    System.currentTimeMillis());
            // Hide the notification after its selected
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // make sound
            notification.defaults = Notification.DEFAULT_ALL;

            Intent notificationIntent = new Intent(this, MessageActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("titel",
                            notificationTitle).putExtra("message",
                            pushMsg.message).putExtra("button",
                            getText(R.string.Button_OK));

            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notification.setLatestEventInfo(this, statusTitle, pushMsg.message,
                    contentIntent);
            // A fixed id means a newer push message replaces an older unread one.
            notificationManager.notify(NOTIFICATION_ID_TAXI_PUSH, notification);
        }
    }

    /**
     * Push callbacks may come from another thread; posting keeps the dialog on the UI thread.
     */
    public void processPushMessage(
            final TaxiButtonResponse.PushMessage pushMsg) {
        handler.post(new Runnable() {
            public void run() {
                doHandlePushMessage(pushMsg);
            }
        });
    }

    /**
     * When connected, it clears the error notification, resets the retry delay and starts the
     * normal keep-alive timer, which needs tService to be set. When disconnected and registered
     * for push, it schedules a reconnect after a growing delay and replaces the availability
     * notification with an error one. Unregistered users are ignored.
     */
    private void doHandlePushConnectionEvent(boolean isConnected) {
        Log.d(TAG, "doHandlePushConnectionEvent isConnected=" + isConnected);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (isConnected) {
            notificationManager.cancel(NOTIFICATION_ID_PUSH_ERROR);
            // A later failure starts again from one minute.
            retryPushConnectionDelay = 0;
            tService.startKeepAliveTimer(TaxiService.PUSH_KEEP_ALIVE_INTERVALL);
        } else if (this.getPushRegistrationData() != null) { // registered for
            // push
            this.retryPushConnectionDelay += 1 * 60 * 1000; // add 1 minute no
            // matter how often we
            // try
            if (this.retryPushConnectionDelay > 30 * 60 * 1000) { // at most 30
                // minutes
                this.retryPushConnectionDelay = 30 * 60 * 1000;
            }
            // Example: three failures in a row give 180000 ms; from the thirtieth failure on the
            // delay stays at the 1800000 ms cap.
            Log.d(TAG, "try reconnect in after="
                    + this.retryPushConnectionDelay);
            if (tService != null) {
                tService.startKeepAliveTimer(this.retryPushConnectionDelay);
            }

            // The permanent availability notification is removed while the connection is down.
            notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
            Notification notification = new Notification(
                    R.drawable.ic_push_error,
                    getText(R.string.Notification_StatusTitle_PUSH_ERROR),
                    System.currentTimeMillis());
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Tapping the error notification starts TaxiService again.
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
     * FLAG_ONGOING_EVENT keeps the notification from being cleared by the user; it is removed only
     * by a false call or by a lost connection.
     */
    public void showPermanentPushNotification(boolean show) {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (show) {
            Notification notification = new Notification(
                    R.drawable.icon_push_notification,
                    getText(R.string.Notification_StatusTitle_PUSH_AVAILABLE),
                    0L);
            // Tapping the notification opens MainActivity.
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
        } else {
            notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
        }
    }

    /**
     * Connection events are moved to the UI thread before they touch notifications and timers.
     */
    public void processPushConnectionEvent(final boolean isConnected) {
        handler.post(new Runnable() {
            public void run() {
                doHandlePushConnectionEvent(isConnected);
            }
        });
    }

    /**
     * The service reports itself here; a visible call requested while it was missing is sent now.
     */
    public void processServiceCreated(TaxiService service) {
        Log.i(TAG, "onServiceConnected");
        this.tService = service;
        // Only the stored visible call is replayed; hidden calls are not held.
        if (this.pendingServerCall != null) {
            this.tService.sendRequest(pendingServerCall);
        }
    }

    /**
     * Returns the push data of the stored user, or null when there is no user or no push data;
     * callers use null to mean not registered for push.
     */
    public TaxiButtonResponse.AndroidPushRegistrationData getPushRegistrationData() {
        Store myStore = this.getStore();
        TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData;
        if (myStore.userData != null
                && myStore.userData.androidPushRegistrationData != null) {
            androidPushRegistrationData = myStore.userData.androidPushRegistrationData;
            Log.d("Taxi-eng",
                    "deviceid:"
                            + myStore.userData.androidPushRegistrationData.deviceid);
            Log.d("Taxi-eng",
                    "server:"
                            + myStore.userData.androidPushRegistrationData.xmppserver);
            Log.d("Taxi-eng",
                    "service:"
                            + myStore.userData.androidPushRegistrationData.xmppservice);
            Log.d("Taxi-eng",
                    "id:"
                            + myStore.userData.androidPushRegistrationData.xmppid);
            Log.d("Taxi-eng", "password:****");
            Log.d("Taxi-eng",
                    "port:"
                            + myStore.userData.androidPushRegistrationData.xmpport);
        } else {
            androidPushRegistrationData = null;
        }
        return androidPushRegistrationData;
    }

    /**
     * A destroyed service counts as a lost push connection. Because tService is already null, no
     * retry timer starts; only the delay grows and the error notification appears.
     */
    public void processServiceDestroyed() {
        this.tService = null;
        if (this.getPushRegistrationData() != null) { // registered for push
            this.doHandlePushConnectionEvent(false);
        }
    }

    /**
     * Returns the first usable last-known location, reverse geocoded where possible, or null when
     * no provider has one.
     */
    public FavouriteLocation getCurrentLocation() {
        FavouriteLocation currentLoc = null;
        LocationManager lman = (LocationManager) getSystemService("location");
        List<String> l = lman.getAllProviders();
        // Providers are tried in the order the LocationManager lists them; the first usable fix
        // ends the search.
        for (String s : l) {
            Location loc = lman.getLastKnownLocation(s);
            // A missing fix and the exact point 0,0 are both skipped.
            if (loc != null
                    && (!(loc.getLongitude() == 0 && loc.getLatitude() == 0))) {
                Geocoder coder = new Geocoder(getApplicationContext());
                try {
                    List<Address> results = coder.getFromLocation(loc
                            .getLatitude(), loc.getLongitude(), 1);
                    if (results != null && results.size() > 0) {
                        Address a = results.get(0);
                        currentLoc = Store.makeFavouriteLocation(a);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // When the geocoder fails or finds no address, only coordinates and accuracy are
                // returned.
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

    // /////////////////////////////////////////////////////////// PRIVATE STUFF

    class MyStartHomeScreenClickListener implements
            DialogInterface.OnClickListener {
        /**
         * Shared by the exit dialogs: OK leaves to the home screen and finishes the front
         * activity.
         */
        public void onClick(DialogInterface arg0, int arg1) {
            doStartHomeScreen();
        }
    }

}
