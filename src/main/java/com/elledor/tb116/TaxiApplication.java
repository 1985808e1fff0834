/*
 * Central application object that owns the app's shared state and every exchange with the
 * background TaxiService. It lazily loads one Store from a private XML file, changes it through
 * the favourite, taxi-history and user-data methods, and writes the whole Store back after each
 * change. The start* methods build a ServerCall and hand it to the service. Some of these calls
 * show a busy dialog and become the single pending call; others run without a dialog. Responses,
 * push messages and push-connection events arrive through process* methods, which post to the
 * main-thread handler before touching dialogs, notifications or stored data. Resumed and paused
 * activities report themselves, so dialogs attach to the current foreground activity and
 * background events become notifications instead.
 */
package com.elledor.tb116;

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

import com.elledor.tb116.activities.MainActivity;
import com.elledor.tb116.activities.MessageActivity;
import com.elledor.tb116.activities.OverviewActivity;
import com.elledor.tb116.activities.RegistrationActivity;
import com.elledor.tb116.activities.SplashActivity;
import com.elledor.tb116.activities.TaxiWaehlenActivity;
import com.elledor.tb116.service.TaxiButtonRequest;
import com.elledor.tb116.service.TaxiButtonResponse;
import com.elledor.tb116.service.TaxiService;
import com.elledor.tb116.utils.DateConversion;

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
import java.util.Iterator;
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
 * Activities and the service reach this object through getInstance, which casts the application
 * context, so the manifest must declare this class as the application or that cast fails.
 */
public final class TaxiApplication extends Application {


    /**
     * Set by processServiceCreated and cleared by processServiceDestroyed. While it is null,
     * request methods only trigger doStartService and do not send anything.
     */
    private TaxiService tService;
    /**
     * Cached Store, loaded at most once by getStore. Every favourite, taxi and user-data change
     * mutates this instance, and doStoreAppData writes it back.
     */
    private Store store;
    /**
     * Cache for getDeviceID, so the telephony and preference lookups run only on the first call.
     */
    private String deviceID;
    /**
     * Non-null exactly while setWakeLock(true) holds the partial wake lock. It also marks whether
     * the service's receiver is registered, because both are set and undone together.
     */
    private PowerManager.WakeLock pushWakeLock;
    /**
     * Reconnect delay for the push connection in milliseconds. Each failure adds one minute up to
     * a cap of thirty minutes, and a successful connect resets it to zero.
     */
    private int retryPushConnectionDelay;
    private long timeLastVersionCheck;

    private static final String TAG = "Taxi-eng";

    // Radarsearch

    private boolean m_AllowRadar;
    /**
     * The radar flags are plain switches: stopRadarInfo and resetRadarInfo toggle m_AllowRadar,
     * and getRadarInfo only clears m_RadarRunning when radar is not allowed.
     */
    private boolean m_RadarRunning;


    /**
     * Gates most of the verbose Log.d output. Several log calls sit outside these checks and run
     * regardless of this flag.
     */
    public static final boolean DEBUG = true;

    /**
     * Appended as the appid query parameter to both Yahoo geocoding URLs.
     */
    final String YAHOOAPPID= new String("YOUR_YAHOO_APP_ID");

    //Mit diesem Handler wird gewartet und dann die Startapp geoeffnet

    public final Handler handler = new Handler();

    // Mit dieser Variable wird die Datenverwaltung verwirklicht

    public DataManager datamanager= new DataManager();

    /**
     * Foreground activity, set on resume and cleared on pause. Dialogs for red cards and push
     * messages use it as their parent. When it is null the app counts as being in the background:
     * red cards are ignored and push messages become notifications.
     */
    Activity myTopActivity;
    /**
     * The one call that currently has a busy dialog open. doRequestServerCall refuses a second
     * one, processServerResponse clears it, and processServiceCreated resends it if it was queued
     * before the service existed.
     */
    ServerCall pendingServerCall;
    /**
     * Broadcast actions for geocoding results. The receiver gets the unparsed JSON text in the
     * "jsonstring" extra and must parse it itself.
     */
    public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
    public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";
    /**
     * These codes go to sendHttpRequest with the URL and come back to parseHTTPResponse. Codes 0
     * and 1 are reverse lookups and produce ACTION_BROADCASTREVGEO; codes 2 and 3 are forward
     * lookups and produce ACTION_BROADCASTGEO.
     */
    public static final int RequestType_YahooReverseGeocoding = 0;
    public static final int RequestType_OSMReverseGeocoding = 1;
    public static final int RequestType_YahooGeocoding = 2;
    public static final int RequestType_OSMGeocoding = 3;
    //Zum Abspeichern der Daten und Optionen:

    public static final String PREFS_NAME = "MyPrefsFile";
    public static final String TREE_NAME = "dynoptions";


    /**
     * Default requesttype that the ServerCall constructor assigns when a start method sets no
     * other type.
     */
    public static final int ERequestTypeOther = -1;
    // Serverbox: Request Response

    public static final int ResponseType_Radar = 1;
    /**
     * Shared, mutable address and coordinate record. onCreate seeds it with default coordinates,
     * and both forward-geocoding methods read its street, number and city fields.
     */
    public static Store.FavouriteLocation currentLocation= new Store.FavouriteLocation();
    /**
     * Intervals in milliseconds. Interval_CheckContract, 4000 ms, is the splash delay used by
     * makeSplashInvisible.
     */
    public static final int Interval_RadarRequest = 5000;
    public static final int Interval_PositionRequest = 5000;
    public static final int Interval_CheckContract = 4000;
    /**
     * Static settings that onCreate resets on each process start: a reach of 7 and a fixed zip
     * code.
     */
    public static int radarreichweite;
    public static int zipcode;
    public static int advanced_time = 7;



    /**
     * Values stored in ServerCall.requesttype: 1 for the taxi evaluate call, 2 for GetTaxis
     * polling, 3 for registration.
     */
    public static final int ERequestTypeTaxiCall = 1;
    public static final int ERequestTypePollingTaxi = 2;
    public static final int ERequestTypeRegistration = 3;

    /**
     * Fifteen seconds expressed in milliseconds (1000 times 15).
     */
    public static final int TimeoutInterval = 1000*15;

    // Variable fuer Polling
    public static int flagPolling = 0;


    // Boolean für den Splash Screen
    public static boolean splashactive = false;


    /**
     * Static entry point for activities to report that they are in front. It stores the activity
     * so later dialogs and push handling attach to it, and it should be paired with
     * handleTopActivityPaused.
     */
    public static void handleTopActivityResumed(Activity activity) {

        TaxiApplication self = TaxiApplication.getInstance(activity);
        self.myTopActivity = activity;

        if (TaxiApplication.DEBUG) {
            Log.d("Taxi-eng", "handleTopActivityResumed");

            Log.d("Taxi-eng", "FlagPolling: " +flagPolling ) ;
        }


    }

    /**
     * Clears the foreground reference only when the pausing activity is the one recorded. This
     * keeps a stale pause from wiping out an activity that has already registered itself since.
     */
    public static void handleTopActivityPaused(Activity activity) {

        TaxiApplication self = TaxiApplication.getInstance(activity);

        if (TaxiApplication.DEBUG) {
            Log.d("Taxi-eng", "handleTopActivityPaused");
        }

        if (self.myTopActivity == activity) {
            self.myTopActivity = null;


            Log.d("Taxi-eng", "myTopActivity = null");

        }

    }

    /**
     * Runs on the handler after the splash delay and does nothing unless splashactive is set. It
     * starts the next screen from myTopActivity, so a foreground activity must be recorded when
     * the timer fires.
     */
    public void skipSplashActivity() {

       if (TaxiApplication.DEBUG) {
            Log.d("Taxi-eng", "skipSplashActivity - Timer fires");
        }


        if (TaxiApplication.splashactive) {

            if (TaxiApplication.DEBUG) {
                Log.d("Taxi-eng", "start Overview on top of SplashActivity");
            }

            // Ohne Request-Token die Uebersicht, sonst zurueck zum Polling
            if (DataManager.token == null) {
                // Without a saved request token the app continues to the overview. With a token,
                // startPollingActivity reopens the taxi-selection screen using the saved city and
                // time.
                myTopActivity.startActivity(new Intent(myTopActivity, OverviewActivity.class));

            }
            else {
                startPollingActivity(this.myTopActivity);
            }

        }

    }


    /**
     * Schedules skipSplashActivity once, Interval_CheckContract (4000 ms) later, on the main
     * thread. Each call queues its own run, so calling it twice fires the check twice.
     */
    public void makeSplashInvisible() {

        if (TaxiApplication.DEBUG) {
           Log.d("Taxi-eng", "makeSplashInvisible - StartTimer");
        }


        handler.postDelayed(new Runnable() {
            public void run() {
                skipSplashActivity();

            }
        }, Interval_CheckContract);

    }


    /**
     * Process-level setup: it seeds the static defaults, loads the Store, starts the service and
     * resolves the device id early, so a preference-based id is created on the first start.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (TaxiApplication.DEBUG) {
            Log.i("Taxi-eng", "onCreate()");
        }
        // Nur als Default
        TaxiApplication.currentLocation.latitude= 53.000;
        TaxiApplication.currentLocation.longitude= 10.000;
        TaxiApplication.radarreichweite=7;
        TaxiApplication.zipcode=22111;
        this.m_AllowRadar= true;
        this.m_RadarRunning=false;
        // Called for its side effect: the XML store file is parsed here, before any activity or
        // service callback needs it.
        this.getStore();

        // The service is only requested here. tService stays null until the service reports back
        // through processServiceCreated.
        doStartService();

        String devid = getDeviceID();
        if (TaxiApplication.DEBUG) {
            Log.d("Taxi-eng", "" + devid);
        }
    }

    /**
     * Returns the "MyPrefsFile" preferences. This file is separate from the preferences named
     * after this class, which getDeviceID and doCheckYellowCard use.
     */
    public SharedPreferences getSharedPreferences() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return settings;
    }


    /**
     * The platform calls onTerminate only in emulated process environments, so stopping the radar
     * here does not happen when a real device kills the process.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();

        Log.d("Taxi-eng", "Terminating App");

        stopRadarInfo();
    }

    /**
     * Repeated calls are allowed: the platform creates TaxiService once, and later calls only
     * deliver another start command to the running service.
     */
    private void doStartService() {
        Log.i("Taxi-eng", "doStartService");
        this.startService(new Intent (this, TaxiService.class));
    }

    /**
     * Has an effect only when radar is blocked, where it marks the radar as not running. When
     * radar is allowed the method does nothing.
     */
    public void getRadarInfo() {

        if (m_AllowRadar!=true) {
            Log.d("Taxi-eng", "getRadarInfo blocked");
            m_RadarRunning=false;

        }
    }

    public void resetRadarInfo() {
        Log.d("Taxi-eng", "resetRadarInfo");

        this.m_AllowRadar=true;
    }



    public void stopRadarInfo() {
        Log.d("Taxi-eng", "stopRadarInfo");

        m_AllowRadar=false;
    }


    /**
     * Works from any Context because it goes through getApplicationContext. It relies on this
     * class being the application object.
     */
    public static TaxiApplication getInstance(Context context) {
        return (TaxiApplication)context.getApplicationContext();
    }

    public static void startSplashActivity(Activity activity) {
        TaxiApplication self = TaxiApplication.getInstance(activity);
        self.doStartSplashActivity();
    }

    /**
     * NEW_TASK is required when starting an activity from the application context. CLEAR_TOP
     * removes any activities stacked above an existing SplashActivity so the splash comes to the
     * front.
     */
    private void doStartSplashActivity() {
        final int newFlags =  Intent.FLAG_ACTIVITY_NEW_TASK|
                Intent.FLAG_ACTIVITY_CLEAR_TOP;
        startActivity(new Intent(this, SplashActivity.class)
                .addFlags(newFlags));
    }

    /**
     * Precondition: no other call may be pending, or an Error is thrown. For a non-null call it
     * shows a non-cancelable busy dialog on the call's activity; the literal message wins over the
     * resource id. If the service is not running yet, the call is only recorded and
     * processServiceCreated sends it later. The pending field is assigned after sending, which
     * still comes before any response is handled, because processServerResponse always posts to
     * the handler.
     */
    private void doRequestServerCall(ServerCall newServerCall) {

        if (this.pendingServerCall != null) throw new Error("this.pendingServerCall!=null");
        if (newServerCall != null) {
            AlertDialog.Builder adb = new AlertDialog.Builder(newServerCall.pendingActivity);
            adb.setCancelable(false);
            if (newServerCall.busyDialogMessage != null) {
                adb.setMessage(newServerCall.busyDialogMessage);
            } else {
                adb.setMessage(newServerCall.busyDialogMessageResId);
            }
            // Kept on the call so processServerResponse can dismiss this exact dialog once the
            // answer arrives.
            newServerCall.busyDialog = adb.show();
        }
        if (this.tService == null) {
            Log.i("Taxi-eng", "doRequestServerCall this.tService==null");
            doStartService();
        } else {
            this.tService.sendRequest(newServerCall);
        }
        this.pendingServerCall = newServerCall;
    }

    // Methoden fuer die Servercalls (gruppiert nach Yahoo/OSM call

    // Hier wird der Reverse Geocoding Request ans Yahoo Server geschickt

    public void doRequestYahooReverseGeocoding(double lat,double lng) {

        // The coordinates are inserted with Java's default double formatting, so 53.0 and 10.0
        // become location=53.0,10.0. The result comes back to parseHTTPResponse with type 0.
        String request = new String("http://where.yahooapis.com/geocode?location="+ lat + "," + lng + "&flags=J&gflags=R&appid=" + YAHOOAPPID);

        doHttpRequest(request,RequestType_YahooReverseGeocoding);
    }

    // Hier wird der Reverse Geocoding Request ans OSM Server geschickt

    public void doRequestOSMReverseGeocoding(double lat,double lng) {

        // Same coordinate formatting as the Yahoo variant. The answer arrives with type 1 and,
        // like type 0, is broadcast with ACTION_BROADCASTREVGEO.
        String request = new String("http://nominatim.openstreetmap.org/reverse?format=json&lat="+lat+"&lon="+lng+"&zoom=18&addressdetails=1");

        doHttpRequest(request,RequestType_OSMReverseGeocoding);
    }


    /**
     * Forward-geocodes currentLocation with its house number, street and city encoded as separate
     * parameters and the country fixed to DE. The street must be non-null, because replaceAll is
     * called on it before any encoding.
     */
    public void doRequestYahooGeocoding() {

        if (DEBUG) {
            Log.d("Taxi-eng", "doRequestYahooGeocoding");
        }


        // Wenn mehrere Leerzeichen in einem String sind muessen wir diese zuerst herausfriemeln

        String street = currentLocation.street;
        // fullstreet is only logged. The request itself uses encodeParam(street), which turns
        // spaces into "+" on its own.
        String fullstreet = street.replaceAll(" ", "+");
        Log.d("Taxi-eng", "Street: "+fullstreet);
        Log.d("Taxi-eng", "Streetnumber: "+currentLocation.streetNumber);
        Log.d("Taxi-eng", "City: "+currentLocation.city);

        String request = new String("http://where.yahooapis.com/geocode?house="+encodeParam(currentLocation.streetNumber)+"&street="
           + encodeParam(street) + "&city=" + encodeParam(currentLocation.city) + "&country=DE&flags=J&appid="+YAHOOAPPID);
        // A second pass replaces any remaining spaces.
        String fullrequest = request.replaceAll(" ", "+");

        Log.d("Taxi-eng", "Request: "+fullrequest);

        doHttpRequest(fullrequest, RequestType_YahooGeocoding);
    }

    /**
     * Builds a free-text search from the encoded street, number and city joined by "+". For
     * example, street "Lange Reihe", number "12" and city "Hamburg" give q=Lange+Reihe+12+Hamburg.
     * A null field appears as the word "null", because encodeParam uses String.valueOf.
     */
    public void doRequestOSMGeocoding() {
        if (DEBUG) {
            Log.d("Taxi-eng", "doRequestOSMGeocoding");
        }

        Log.d("Taxi-eng", "Streetnumber" + currentLocation.streetNumber);

        String address_string = encodeParam(currentLocation.street) + "+" + encodeParam(currentLocation.streetNumber) + "+" + encodeParam(currentLocation.city);

        address_string = address_string.replace(" ", "+");

        Log.d("Taxi-eng", "Adress: " + address_string);

        String request = new String("http://nominatim.openstreetmap.org/search?q=" + address_string +"&format=json");

        Log.d("Taxi-eng", "Request: "+request);

        doHttpRequest(request, RequestType_OSMGeocoding);

    }


    /**
     * Percent-encodes as UTF-8, with spaces becoming "+"; for example, "Straße 1" becomes
     * "Stra%C3%9Fe+1". A null value becomes the text "null". The catch branch returns the text
     * unencoded, but Java platforms must support UTF-8, so that branch is not expected to run.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    /**
     * Sends a call without a busy dialog and without making it the pending call. If the service is
     * missing, only the service start happens; nothing records the call, so processServiceCreated
     * has nothing to resend for it.
     */
    private void doRequestHiddenServerCall(ServerCall newServerCall) {
        if (this.tService == null) {
            Log.i("Taxi-eng", "doRequestHiddenServerCall this.tService==null");
            doStartService();
        } else {
            this.tService.sendRequest(newServerCall);
        }
    }

    /**
     * Passes the URL and type code to the service, which later returns the body to
     * parseHTTPResponse. Without a running service only doStartService runs and the URL is not
     * kept.
     */
    private void doHttpRequest(String request,int type) {
        if (this.tService == null) {
            Log.i("Taxi-eng", "doRequestHiddenServerCall this.tService==null");
            doStartService();
        } else {
            this.tService.sendHttpRequest(request,type);
        }
    }

    // Response-Parsing erfolgt direkt im AppDelegate
    // Ergebnisse werden per Broadcast-Message an angemeldete Activities verteilt (bezahlbare IPC)

    public void parseHTTPResponse(String response,int type) {

        // The response is not parsed here; it is forwarded as raw text. A type code outside 0 to 3
        // matches no case and produces no broadcast.
        switch (type) {
            case RequestType_YahooReverseGeocoding:
            case RequestType_OSMReverseGeocoding:
                if (DEBUG) {
                    Log.d("Taxi-eng", "Yahoo oder OSM Reverse Geocoding");
                }
                // An implicit broadcast: every receiver registered for this action gets it, and
                // none is notified when no activity is listening.
                Intent rev_broadcast = new Intent();
                rev_broadcast.setAction(ACTION_BROADCASTREVGEO);
                rev_broadcast.putExtra("jsonstring", response);
                sendBroadcast(rev_broadcast);
                break;
            case RequestType_YahooGeocoding:
            case RequestType_OSMGeocoding:
                if (DEBUG) {
                    Log.d("Taxi-eng", "Yahoo oder OSM Geocoding");
                }
                Intent geo_broadcast = new Intent();
                geo_broadcast.setAction(ACTION_BROADCASTGEO);
                geo_broadcast.putExtra("jsonstring", response);
                sendBroadcast(geo_broadcast);
                break;
        }
    }

    /**
     * Registered means a loaded Store whose user data has a non-empty userId and a non-empty
     * password. getStore makes sure the file has been read before the check.
     */
    private boolean doCheckIsRegistered() {
        this.getStore();
        return (store!=null&&store.userData!=null&&store.userData.userId!=null&&store.userData.password!=null&&store.userData.userId.length()!=0&&store.userData.password.length()!=0);
    }

    /**
     * Finishes the calling activity before opening registration in a cleared task. A registered
     * user passes through unchanged.
     */
    private void doStartRegistrationActivityIfNeeded(Activity pendingActivity) {
        if (this.doCheckIsRegistered() == false) {
            pendingActivity.finish();
            final int newFlags =  Intent.FLAG_ACTIVITY_NEW_TASK|
                    Intent.FLAG_ACTIVITY_CLEAR_TOP;
            startActivity(new Intent(this, RegistrationActivity.class)
                    .addFlags(newFlags));
        }
    }

    /**
     * Unregistered users are sent to registration. Registered users get a service start, which
     * also covers a service that was stopped in the meantime.
     */
    public void handleMainActivityStart(Activity pendingActivity, boolean doPerformVesionCheck) {
        if (this.doCheckIsRegistered() == false) {
            this.doStartRegistrationActivityIfNeeded(pendingActivity);

        } else {
            this.doStartService();
        }
    }

    /**
     * A dismissible dialog whose OK button only closes it, so the user stays on the current
     * screen.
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
     * A non-cancelable dialog whose OK button leaves the app: the user cannot continue on this
     * screen after a fatal error.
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
     * An inner (non-static) listener class, so it can reach doStartHomeScreen on the enclosing
     * application.
     */
    class MyStartHomeScreenClickListener implements DialogInterface.OnClickListener {
        public void onClick(android.content.DialogInterface dialog, int whichButton) {
            doStartHomeScreen();
        }
    }

    /**
     * Brings up the launcher with a home intent and finishes only the activity recorded as
     * foreground. Other activities in the task are not finished here.
     */
    private void doStartHomeScreen() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        TaxiApplication.this.startActivity(i);
        if (TaxiApplication.this.myTopActivity != null) {
            TaxiApplication.this.myTopActivity.finish();
        }

    }

    /**
     * Parses the ISO time, formats it with the date pattern from resIdTimeFormat, and inserts the
     * result into the %s of the resIdMessage text. If parsing fails, the raw ISO string is
     * inserted unchanged, so the message is still shown.
     */
    private String doGetTextWithDate(int resIdMessage, int resIdTimeFormat, String isoTimeString) {
        String dateString = isoTimeString;
        try {
            Date date = DateConversion.convertFromIsoTimeString(isoTimeString);
            SimpleDateFormat df = new SimpleDateFormat(this.getText(resIdTimeFormat).toString());
            dateString = df.format(date);
        } catch (ParseException e) {
        }
        String message = String.format(this.getText(resIdMessage).toString(), dateString);
        return message;
    }

    /**
     * Shown only when an activity is in front; in the background the lock notice is dropped. The
     * dialog states the lock-until time and, after OK, leaves the app.
     */
    private void doShowError_RedCard(String isoTimeString) {
        if (this.myTopActivity == null) {
            Log.d("Taxi-eng", "ignore RedCard in back ground");
            return;
        }
        String message = doGetTextWithDate(R.string.Alert_UserLockedTill_Message, R.string.Alert_UserLockedTill_TimeFormat, isoTimeString);
        new AlertDialog.Builder(this.myTopActivity)
                .setTitle(R.string.Alert_UserLockedTill_Title)
                .setMessage(message)
                .setCancelable(false)

                .setPositiveButton(R.string.Button_OK, new MyStartHomeScreenClickListener())
                .show();
    }

    /**
     * Returns true when a dialog was shown and the caller must stop. Any transport error gives the
     * fatal dialog with the enum name appended. Among server errors this check handles only
     * USER_LOCKED. All other codes, unknown ids and a missing response return false, leaving them
     * to doTestResponseErrorAndShowErrorDialog.
     */
    private boolean doTestTransportErrorAndShowErrorDialog(ServerCall serverCall) {
        boolean rc;
        if (serverCall.transportError != ServerCall.TransportError.NO_ERROR) {
            doShowErrorDialogAndExit(serverCall.pendingActivity, this.getText(R.string.Alert_InternalError_Title).toString(),
                    this.getText(R.string.Alert_InternalError_Message).toString() + "\n" + serverCall.transportError.toString());
            rc = true;
        } else {
            if (serverCall.responseData != null && serverCall.responseData.error != null) {
                TaxiButtonResponse.ErrorCodes error = TaxiButtonResponse.ErrorCodes.fromInt(serverCall.responseData.error.errorid);
                if (error == null) {
                    rc = false;
                } else switch (error) {
                    case USER_LOCKED:
                        doShowError_RedCard(serverCall.responseData.error.value);
                        rc = true;
                        break;
                    default:
                        rc = false;
                }
            } else {
                rc = false;
            }
        }
        return rc;
    }

    /**
     * Maps a server field name to its localized label, with the destination fields reusing the
     * pickup labels, and formats it into msgResId. For example, "deststreet" uses the
     * AddressEdit_Street text, while an unlisted name such as "zip" is inserted as-is.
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
            localizedFieldName = this.getText(localizedFiledResId).toString();
        }
        String msg = String.format(this.getText(msgResId).toString(), localizedFieldName);
        return msg;
    }

    /**
     * Returns true when an error dialog was shown. A null response is treated as a parse failure,
     * a response without an error element passes, and an unknown error id gets the fatal dialog
     * with its id and value. Known codes pick their title and message. USER_LOCKED returns early
     * through the red-card dialog. Codes with no message of their own fall back to the
     * internal-error text.
     */
    private boolean doTestResponseErrorAndShowErrorDialog(ServerCall serverCall, boolean exitOnError) {
        boolean rc;
        TaxiButtonResponse response = serverCall.responseData;
        if (response == null) {
            // Overwrites the transport state so the shared dialog reports ERROR_PARSE_RESPONSE
            // rather than a generic failure.
            serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
            this.doTestTransportErrorAndShowErrorDialog(serverCall);
            rc = true;
        } else if (response.error == null) {
            rc = false;
        } else {
            TaxiButtonResponse.ErrorCodes error = TaxiButtonResponse.ErrorCodes.fromInt(response.error.errorid);
            if (error == null) {
                doShowErrorDialogAndExit(serverCall.pendingActivity, this.getText(R.string.Alert_InternalError_Title).toString(),
                        this.getText(R.string.Alert_InternalError_Message).toString() + "\nid=" + response.error.errorid + "\n" + response.error.value);
                rc = true;
            } else {
                int titleResId = 0;
                int msgResId = 0;
                String msg = null;
                switch (error) {
                    case USER_LOCKED:
                        doShowError_RedCard(serverCall.responseData.error.value);
                        return true;
                    case GENERAL:
                        titleResId = R.string.Alert_GeneralError_Title;
                        msgResId = R.string.Alert_GeneralError_Message;
                        break;
                    case NO_MORE_REGISTRATIONS_ALLOWED:
                        // Overrides the caller's exitOnError: this code, like LOGIN_FAILED and
                        // TO_MANY_UNANSWERED_REQUESTS, always ends with the dialog that leaves the
                        // app.
                        exitOnError = true;
                        titleResId = R.string.Alert_NoMoreRegistrationsAllowed_Title;
                        msgResId = R.string.Alert_NoMoreRegistrationsAllowed_Message;
                        break;
                    case MISSING_REQUEST_PARAM:
                        titleResId = R.string.Alert_MissingParameter_Title;
                        msgResId = R.string.Alert_MissingParameter_Message;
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
                    case TO_MANY_UNANSWERED_REQUESTS:
                        titleResId = R.string.Alert_ToManyUnansweredRequests_Title;
                        msg = doGetTextWithDate(R.string.Alert_ToManyUnansweredRequests_Message, R.string.Alert_ToManyUnansweredRequests_TimeFormat, serverCall.responseData.error.value);
                        exitOnError = true;
                        break;
                    default:
                        break;
                }
                // GENERAL and any code without an explicit case fall back to the internal-error
                // title.
                if (titleResId == 0) {
                    titleResId = R.string.Alert_InternalError_Title;
                }
                String title = this.getText(titleResId).toString();

                if (msg == null) {
                    if (msgResId != 0) {
                        msg = this.getText(msgResId).toString();
                    } else {
                        // Reached for known codes that have no message resource. The enum name,
                        // numeric id and server value are appended so the dialog shows what
                        // arrived.
                        msg = this.getText(R.string.Alert_InternalError_Message).toString() + "\nid=" + error + "\n" + response.error.errorid + "\n" + response.error.value;
                    }
                }

                if (exitOnError) {
                    doShowErrorDialogAndExit(serverCall.pendingActivity, title, msg);
                } else {
                    doShowErrorDialog(serverCall.pendingActivity, title, msg);
                }
                rc = true;
            }
        }
        return rc;
    }

    /**
     * Creates the user data on first access, prefilled with the SIM's line number, which may be
     * null or empty. It is stored only in memory until something calls doStoreAppData.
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
     * Idempotent in both directions, because the non-null lock field guards acquire and release.
     * Registration of the service receiver follows the lock, so tService must be set when the
     * state changes.
     */
    public void setWakeLock(boolean lock) {
        if (lock) {
            if (this.pushWakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                this.pushWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Taxi-eng");
                this.pushWakeLock.acquire();
                tService.registerReceiver();
                if (DEBUG) {
                    Log.d("Taxi-eng", "!!!!!!!!!!!!!!pushWakeLock active!");
                }
            }
        } else if (!lock) {
            if (this.pushWakeLock != null) {
                this.pushWakeLock.release();
                this.pushWakeLock = null;
                tService.unregisterReceiver();
            }
        }
    }

    /**
     * Returns the stored list itself, not a copy, and null if no favourite has been added yet.
     */
    public List<Store.FavouriteLocation> getFavouriteLocations() {
        Store myStore = this.getStore();
        return myStore.favorits;
    }

    /**
     * Sorts the stored list in place by lastTour ascending and then reverses it, so the newest
     * tour comes first, and that order stays in the Store. Every entry needs a non-null lastTour
     * for compareTo. The result is null when no taxi was ever added.
     */
    public List<Store.Taxi> getTaxiHistory() {
        Store myStore = this.getStore();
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
     * Fixed notification ids. A new notify with the same id replaces the previous notification of
     * that kind instead of adding another.
     */
    static final int NOTIFICATION_ID_TAXI_PUSH = 1;
    static final int NOTIFICATION_ID_YELLOW_CARD = 2;
    static final int NOTIFICATION_ID_PUSH_ERROR = 3;
    static final int NOTIFICATION_ID_PUSH_AVAILABLE = 10;

    /**
     * Builds a Register request with device, name, phone, platform and push fields, and sends it
     * as a type 3 call with a busy dialog. The caller's UserData travels as originalRequestData so
     * the response handler can complete it with the credentials the server assigns. updateFlag is
     * sent as "1" or "0".
     */
    public void startRegistration(Activity activity, Store.UserData userData, boolean updateFlag) {
        ServerCall newServerCall = new ServerCall();
        newServerCall.busyDialogMessageResId = R.string.BusyMsg_Register;
        newServerCall.pendingActivity = activity;
        newServerCall.requesttype= ERequestTypeRegistration;
        newServerCall.responseHandler = new ServerResponseHandler() {
            public void handleServerResponse(ServerCall serverCall) {
                TaxiApplication.this.doHandleResponse_Registration(serverCall);
            }
        };
        newServerCall.originalRequestData = userData;
        TaxiButtonRequest.Register r = new TaxiButtonRequest.Register();
        r.deviceid = this.getDeviceID();
        r.firstname = userData.foreName;
        r.lastname = userData.lastName;
        r.phone = userData.phone;

        r.system=DataManager.androidos;
        // hier wird die Versionsnummer mitgegeben
        r.version=DataManager.bundleVersion;
        r.pushtoken=DataManager.pushToken;
        r.bundleid=DataManager.bundleid;


        if (updateFlag) {
            r.update = new String("1");
        }
        else {
            r.update = new String("0");
        }
        newServerCall.responseData = new TaxiButtonResponse();
        newServerCall.requestData = r;
        doRequestServerCall(newServerCall);
    }


    /**
     * On success it copies the server-issued username, password and push data into the submitted
     * UserData, stores and saves it, restarts the service and opens the overview in a cleared
     * task. Error paths stop after their dialogs.
     */
    private void doHandleResponse_Registration(ServerCall serverCall) {
        Store.UserData newUserData = (Store.UserData) serverCall.originalRequestData;
        if (doTestTransportErrorAndShowErrorDialog(serverCall) == false) {
            if (doTestResponseErrorAndShowErrorDialog(serverCall, false) == false) {
                TaxiButtonResponse response = serverCall.responseData;
                // A response without a registration element carries no credentials, so it is
                // reported as a parse failure.
                if (response.registration == null) {
                    serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
                    doTestTransportErrorAndShowErrorDialog(serverCall);
                } else {
                    newUserData.userId = response.registration.username;
                    newUserData.password = response.registration.password;
                    // Hier eine Abfrage und Zuweisung für die PushTokenRegistration
                    newUserData.androidPushRegistrationData = response.registration.androidPushRegistrationData;

                    if (TaxiApplication.DEBUG && newUserData.androidPushRegistrationData != null) {
                        Log.d("Taxi-eng", "PushregistrationData");
                        Log.d("Taxi-eng", "deviceid: "+newUserData.androidPushRegistrationData.deviceid);
                        Log.d("Taxi-eng", "xmppid: "+newUserData.androidPushRegistrationData.xmppid);
                        Log.d("Taxi-eng", "xmpport: "+newUserData.androidPushRegistrationData.xmpport);
                        Log.d("Taxi-eng", "xmppserver: "+newUserData.androidPushRegistrationData.xmppserver);
                        Log.d("Taxi-eng", "xmppservice: "+newUserData.androidPushRegistrationData.xmppservice);
                    }


                    Store myStore = this.getStore();
                    myStore.userData = newUserData;
                    doStoreAppData();
                    doStartService();

                    final int newFlags =  Intent.FLAG_ACTIVITY_NEW_TASK|
                            Intent.FLAG_ACTIVITY_CLEAR_TOP;
                    startActivity(new Intent(this, OverviewActivity.class)
                            .addFlags(newFlags));
                }
            }
        }
    }

    /**
     * Returns null when the key is missing or not convertible. The exception is only printed, so
     * callers must handle the null.
     */
    public String getJSONString(JSONObject job,String key) {
        String result=null;

        try {
            result=job.getString(key);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Appends an "options" element under the root and fills it from DataManager.jarrMoreOptions,
     * whose entries are pairs of a type name and a widget object. Types text, select, checkbox and
     * date become a single element named after the widget's name with its answer as text. A null
     * answer adds nothing. A JSONException skips only that entry. JDOM rejects a name that is not
     * a legal XML name with a runtime exception that this catch does not cover.
     */
    public void attachOptionsToRoot(Document doc) {
        Element root=doc.getRootElement();
        // Neuer Zweig "options"
        Element options=new Element("options");
        root.addContent(options);

        // Formular aus JSON extrahieren

        JSONArray formdata = DataManager.jarrMoreOptions;

        for(int i=0;i<formdata.length();i++) {
            try {
                // Wir gehen einen Ebene tiefer
                JSONArray header=formdata.getJSONArray(i);
                String typname=(String)header.get(0);

                if (typname.equals("text") || typname.equals("select")|| typname.equals("checkbox") || typname.equals("date")) {
                    JSONObject widget=(JSONObject)header.get(1);

                    // Name und Answer ermitteln

                    String xmlname=getJSONString(widget,"name");
                    String answer=getJSONString(widget,"answer");

                    // Wenn diese eine Antwort gefunden wurde wird sie in die Optionen uebertragen

                    if (answer!=null) {
                        if (TaxiApplication.DEBUG) {
                            Log.d("Taxi-eng", "Answer ungleich null");
                        }
                        options.addContent(new Element(xmlname).setText(answer));
                    }
                    else {
                        if (TaxiApplication.DEBUG) {
                            Log.d("Taxi-eng", "Answer ist null");
                        }
                    }
                }
                // Comma-separated answers become one element with a "value" child per part. For
                // example, "wifi,kids" gives two value children.
                if (typname.equals("multiple")) {
                    // Besondere Bedingung: Trennung der Values durch ",", in XML wird ein Unterknoten mit ... angelegt.

                    JSONObject widget=(JSONObject)header.get(1);

                    // Name und Answer ermitteln

                    String xmlname=getJSONString(widget,"name");
                    String answer=getJSONString(widget,"answer");

                    if (answer!=null) {
                        // Anweisungen zum pruefen mehrerer Values
                        String[] separated = answer.split(",");
                        if (separated.length>0) {
                            Element subnode = new Element(xmlname);
                            options.addContent(subnode);
                            for(int k=0;k<separated.length;k++) {
                                String value=separated[k];
                                // Die Optionen werden dem Unterknoten hinzugefuegt

                                Element l=new Element("value");
                                subnode.addContent(l.setText(value));


                            }
                        }
                        if (TaxiApplication.DEBUG) {
                            Log.d("Taxi-eng", "Answer ungleich null");
                        }
                    } else {
                        if (TaxiApplication.DEBUG) {
                            Log.d("Taxi-eng", "Answer ist null");
                        }
                    }

                }
            }

            catch (JSONException e) {
                e.printStackTrace();
                if (TaxiApplication.DEBUG) {
                    Log.d("Taxi-eng", "JSONException");
                }
            }
        }
    }

    /**
     * Sends the taxi order as a type 1 call with a busy dialog. It clones the caller's request, so
     * filling in credentials, version and push fields does not change the caller's object. It
     * reads the cached store field directly, so the Store and its userData must already be loaded.
     */
    public void startTaxiEvaluate(Activity activity,TaxiButtonRequest.TaxiEvaluate data) {

        /* Methode zum Bestellen des Taxis. */


        ServerCall newServerCall = new ServerCall();
        newServerCall.busyDialogMessageResId = R.string.BusyMsg_TaxiEvaluate;
        newServerCall.pendingActivity = activity;
        newServerCall.responseData = new TaxiButtonResponse();
        newServerCall.requesttype = this.ERequestTypeTaxiCall;
        newServerCall.responseHandler = new ServerResponseHandler() {
            public void handleServerResponse(ServerCall serverCall) {
                TaxiApplication.this.doHandleResponse_TaxiEvaluate(serverCall);
            }
        };
        newServerCall.originalRequestData = data;
        // The clone becomes requestData, which doHandleResponse_TaxiEvaluate later reads back for
        // pickuptime and city.
        TaxiButtonRequest.TaxiEvaluate r = (TaxiButtonRequest.TaxiEvaluate) data.clone();
        r.username = store.userData.userId;
        r.password = store.userData.password;

        // hier wird die Versionsnummer mitgegeben
        r.version=DataManager.bundleVersion;
        r.pushtoken=DataManager.pushToken;
        r.bundleid=DataManager.bundleid;

        newServerCall.requestData = r;

        // XML Data wird an ServerCall uebergeben

        String xmldata=r.toXML();

        Log.d("Taxi-eng", "Anfang XML Daten");
        Log.d("Taxi-eng", "Ende XML Daten");

        // Anweisungen zum Ergaenzen der Optionen

        SAXBuilder builder=new SAXBuilder();

        // The request's own XML is parsed again, given the options branch and pretty-printed. If
        // parsing fails, xmlstring stays null and the call is still sent below.
        try{

            Reader reader=new StringReader(xmldata);

                Document document = builder.build(reader);


            // Optionen an den Root anhaengen

            attachOptionsToRoot(document);

            XMLOutputter xmlOutput=new XMLOutputter();

            xmlOutput.setFormat(Format.getPrettyFormat());

            String output=xmlOutput.outputString(document);

            // xmlstring carries the request including the options, while requestData keeps the
            // object form.
            newServerCall.xmlstring=output;

        }
        catch (IOException io) {
            System.out.println(io.getMessage());
            if (TaxiApplication.DEBUG) {
                Log.d("Taxi-eng", "IOException");
            }
        }

        catch (JDOMException jdomex) {
            System.out.println(jdomex.getMessage());
            if (TaxiApplication.DEBUG) {
                Log.d("Taxi-eng", "JDOMException");
            }

        }

        doRequestServerCall(newServerCall);
    }

    /**
     * Reopens the taxi-selection screen from the saved city and time. savedTime must hold decimal
     * milliseconds, as doHandleResponse_TaxiEvaluate writes it; a null or non-numeric value makes
     * Long.parseLong throw NumberFormatException.
     */
    public void startPollingActivity(Activity pendingActivity) {

          Intent i = new Intent(pendingActivity, TaxiWaehlenActivity.class);

          String city = DataManager.savedCity;
          String time = DataManager.savedTime;

          long parsedTime = Long.parseLong(time);
          i.putExtra("city", city);
          i.putExtra("time", parsedTime);
          pendingActivity.startActivity(i);
    }

    /**
     * The DataManager date and time fields are cleared before any check, so they are reset even
     * when the order fails. On success it saves the request token if one came back, works out the
     * pickup time, saves time and city, and opens the selection screen. Any error deletes the
     * stored request token.
     */
    void doHandleResponse_TaxiEvaluate(ServerCall serverCall) {
        Log.d("Taxi-eng", "doHandleResponse_TaxiEvaluate");

        DataManager.dateTime = null;
        DataManager.strTime = null;

        if (doTestTransportErrorAndShowErrorDialog(serverCall) == false) {
            if (doTestResponseErrorAndShowErrorDialog(serverCall, false) == false) {
                Intent i = new Intent(serverCall.pendingActivity, TaxiWaehlenActivity.class);
                if (serverCall.responseData.taxicall !=null) {
                    Log.d("Taxi-eng", "Requesttoken is: " + serverCall.responseData.taxicall.requesttoken);
                    DataManager.saveRequestToken(this, serverCall.responseData.taxicall.requesttoken);
                } else {
                    Log.d("Taxi-eng", "Taxicall is nil");
                }
                TaxiButtonRequest.TaxiEvaluate request = (TaxiButtonRequest.TaxiEvaluate) serverCall.requestData;
                // Defaults to now; a pickuptime that is present and parses as ISO replaces it with
                // that moment in milliseconds.
                long time = System.currentTimeMillis();
                if (request.pickuptime != null) {
                    try {
                        time = DateConversion.convertFromIsoTimeString(request.pickuptime).getTime();
                    } catch (ParseException e) {
                        // ignore
                    }
                }

                i.putExtra("city", request.city);
                i.putExtra("time", time);

                // Zeit muss noch Millisekunden enthalten, deswegen time

                DataManager.saveRequestTimeAndCity(serverCall.pendingActivity, new String("" + time), request.city);
                serverCall.pendingActivity.startActivity(i);
            } else DataManager.deleteRequestToken(serverCall.pendingActivity);

        } else {
            DataManager.deleteRequestToken(serverCall.pendingActivity);
        }
    }

    /**
     * Sends a GetTaxis request with credentials only and no response handler, so its answer goes
     * through processServerResponse just for the yellow-card check. The cached store must be
     * loaded.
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
     * Sends the favourite request in the background, returns to the splash screen and shows a
     * toast with the taxi's nickName in the %s slot. None of these steps waits for the server.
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
        String fmt = this.getText(R.string.TOAST_Taxi_StoredAsFavourite).toString();
        String txt = String.format(fmt, taxi.nickName);
        Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
    }

    /**
     * Clones the caller's report before adding credentials, then sends it in the background and
     * returns to the splash screen with a confirmation toast. The toast appears without waiting
     * for the server.
     */
    public void startReportMisuse(TaxiButtonRequest.Misuse missuse, Store.Taxi taxi) {
        ServerCall newServerCall = new ServerCall();
        TaxiButtonRequest.Misuse r = (TaxiButtonRequest.Misuse) missuse.clone();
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
     * Sends a type 2 polling call in the background with credentials, version and push fields. Its
     * answer goes to doHandleResponse_GetTaxis.
     */
    public void startGetTaxis(TaxiWaehlenActivity pendingActivity) {

        ServerCall newServerCall = new ServerCall();
        newServerCall.pendingActivity = pendingActivity;
        TaxiButtonRequest.GetTaxis r = new TaxiButtonRequest.GetTaxis();
        newServerCall.requesttype = this.ERequestTypePollingTaxi;
        newServerCall.responseData = new TaxiButtonResponse();
        newServerCall.responseHandler = new ServerResponseHandler() {
            public void handleServerResponse(ServerCall serverCall) {
                TaxiApplication.this.doHandleResponse_GetTaxis(serverCall);
            }
        };
        r.username = store.userData.userId;
        r.password = store.userData.password;

        // Versionsnummer mitgeben

        r.version=DataManager.bundleVersion;
        r.pushtoken=DataManager.pushToken;
        r.bundleid=DataManager.bundleid;

        newServerCall.requestData = r;
        doRequestHiddenServerCall(newServerCall);
    }

    /**
     * The result is passed on only if no other dialog call is pending and the requesting screen is
     * still in front. If the user has left the selection screen, myTopActivity differs or is null
     * and the poll result is dropped.
     */
    private void doHandleResponse_GetTaxis(ServerCall serverCall) {
        if (this.pendingServerCall != null && this.pendingServerCall != serverCall) {
            Log.v("Taxi-eng", "Ignore doHandleResponse_GetTaxis other event pending");
        } else if (myTopActivity != serverCall.pendingActivity) {
            Log.v("Taxi-eng", "Ignore doHandleResponse_GetTaxis screen not active");
        } else {
            ((TaxiWaehlenActivity) serverCall.pendingActivity).handleGetTaxis(serverCall.responseData);
        }
    }


    /**
     * Records the taxi in the saved history first, then asks for confirmation; OK returns to the
     * splash screen. This method sends no server request.
     */
    public void startCallTaxi(Activity pendingActivity, Store.Taxi taxi) {
        this.doAddTaxi(taxi);
        String message = String.format(""+this.getText(R.string.Alert_SelectTaxiConfirmation_Message), taxi.nickName);
        new AlertDialog.Builder(pendingActivity)
                .setTitle(R.string.Alert_SelectTaxiConfirmation_Title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        doStartSplashActivity();
                    }
                })
                .show();
    }

    private void doHandleResponse_CallTaxi(ServerCall serverCall) {
    }


    /**
     * Profile update that reuses the Register request with device id, names and phone only. It
     * sends no platform, version, push or update fields and leaves requesttype at its default.
     */
    public void startSetUserData(Activity activity, Store.UserData userData) {
        ServerCall newServerCall = new ServerCall();
        newServerCall.busyDialogMessageResId = R.string.BusyMsg_UpdateProfile;
        newServerCall.pendingActivity = activity;
        newServerCall.responseHandler = new ServerResponseHandler() {
            public void handleServerResponse(ServerCall serverCall) {
                TaxiApplication.this.doHandleResponse_UserData(serverCall);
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
     * On success the new data takes over the stored credentials and push registration, replaces
     * the stored user data, is saved and leads back to the splash screen. It requires user data to
     * exist already, because fields are copied from it.
     */
    void doHandleResponse_UserData(ServerCall serverCall) {
        Store.UserData newUserData = (Store.UserData) serverCall.originalRequestData;
        if (doTestTransportErrorAndShowErrorDialog(serverCall) == false) {
            if (doTestResponseErrorAndShowErrorDialog(serverCall, false) == false) {
                Store myStore = this.getStore();
                Store.UserData userData = myStore.userData;
                newUserData.userId = myStore.userData.userId;
                newUserData.password = myStore.userData.password;

                // Push Registration kopieren
                newUserData.androidPushRegistrationData=myStore.userData.androidPushRegistrationData;
                myStore.userData = newUserData;

                doStoreAppData();
                doStartSplashActivity();
            }
        }
    }

    /**
     * favorits and favcounters are parallel lists: counter i belongs to location i. The bubble
     * sort therefore swaps both lists together and runs only when their sizes match; otherwise
     * nothing is sorted or saved. It sorts by counter in descending order, and because it swaps
     * only on a strict less-than, equal counts keep their order.
     */
    public void sortFavorites() {
        //Algorithmus der die Favoris sortiert

        Store myStore = this.getStore();

        if (myStore.favorits!=null && myStore.favcounters!=null) {

            List <Store.FavouriteLocation> favs = myStore.favorits;
            List <Store.Haeufigkeit> fcts = myStore.favcounters;

            int anzahlfavorits=favs.size();
            int anzahlcounter=fcts.size();

            // Theoretisch sollte nun gelten anzahlfavorits==anzahlcounter

            if (anzahlfavorits==anzahlcounter) {

                Log.d("Taxi-eng", "Unsortierte Liste");
                for(int a=0;a<anzahlfavorits;a++) {
                    Store.FavouriteLocation loc = favs.get(a);
                    Store.Haeufigkeit ha = fcts.get(a);
                    if (loc!=null && ha!=null) {
                        Log.d("Taxi-eng",loc.city+" "+loc.street+" "+loc.streetNumber + " " + ha.counter);


                    }
                }

                boolean unsortiert=true;

            // Die Liste bitte immmer absteigend sortieren wichtig: Wir koennen davon ausgehen, dass u.U. Orte gleich haeufig aufgesucht worden sind. Folge: Wir muessen,
            // zwei Listen im Prinzip verbinden (oder alternativ: Eine interne Liste zur Identifikation). Erstmal ab Bubble-Sort implementiert.
                // Solange Unsortiert true wird immer wieder die Liste durchlaufen. Wenn keine Tauschoperationen notwendig ist bleibt unsortiert false.

                while (unsortiert) {

                    unsortiert=false;

                    // With counters [1,3,2], the first pass swaps at 0 to give [3,1,2], then at 1
                    // to give [3,2,1]; the second pass swaps nothing and the loop ends. Every
                    // counter entry must be non-null here.
                    for (int i=0;i<fcts.size()-1;i++) {
                        Store.Haeufigkeit fct = fcts.get(i);
                        Store.Haeufigkeit next_fct = fcts.get(i+1);
                        int counter1 = fct.counter;
                        int counter2 = next_fct.counter;

                        // Wenn ein spaeterer Eintrag haeufiger vorkommt (also abgespeichert wird wird ausgetauscht (Bubble-Sort0

                        if (counter1<counter2) {
                            Collections.swap(favs,i,i+1);
                            Collections.swap(fcts,i,i+1);

                            // Naechsten Durchlauf durchfuehren.

                            unsortiert=true;
                        }

                    }

                }

                // Saving here also persists counter increments made by addFavoriteLocation before
                // it called this method.
                doStoreAppData();

                for(int a=0;a<anzahlfavorits;a++) {
                    Store.FavouriteLocation loc = favs.get(a);
                    Store.Haeufigkeit ha = fcts.get(a);
                    if (loc!=null && ha!=null) {
                        Log.d("Taxi-eng",loc.city+" "+loc.street+" "+loc.streetNumber + " " + ha.counter);
                    }
                }

            }

        }
    }


    /**
     * Counts uses of complete addresses, where street, number and city are all non-empty. A known
     * address increments its counter; a new one is appended to both lists at the same index, saved
     * and announced with a toast. Incomplete addresses are neither counted nor stored. The list is
     * re-sorted at the end in every case.
     */
    public void addFavoriteLocation(Store.FavouriteLocation newLocation) {
        Log.d("Taxi-eng", "addFavoriteLocation");
        Store.FavouriteLocation add = newLocation.clone();
        Store myStore = this.getStore();

        // Diese Funktion wird aufgerufen wenn eine Adresse ausgesucht worden ist. Sie dient dem Zaehlen wie oft eine vollstaendige Adresse aufgesucht worden ist!

        if (myStore.favorits==null) {
            myStore.favorits = new ArrayList<Store.FavouriteLocation>(10);
        }

        if (myStore.favcounters==null) {
            myStore.favcounters = new ArrayList<Store.Haeufigkeit>(10);
        }


        List<Store.Haeufigkeit> fcts = myStore.favcounters;

        int anzahlcounter=fcts.size();

        // dieses Objekt wird nun geprueft ob Strasse, Hausnummer und Stadt vorhanden sind.

        if (newLocation!=null && newLocation.street!=null && newLocation.streetNumber!=null && newLocation.city!=null &&
                !newLocation.street.equals("") && !newLocation.streetNumber.equals("") && !newLocation.city.equals(""))
        {

            // Wenn street, streetnumber  und city nicht null sind als Unique Identifier fuer die Addresse

            String identifier = newLocation.street + newLocation.streetNumber + newLocation.city;

            // The loop does not stop at the first match, so every counter entry with the same
            // identifier is incremented.
            boolean gefunden = false;

            for (int j=0;j<anzahlcounter;j++) {
                Store.Haeufigkeit fct = fcts.get(j);
                if (fct!=null) {
                    if (fct.identifier.equals(identifier)) {
                        gefunden=true;
                        fct.counter++;
                        Log.d("Taxi-eng", "Erhoeht: " + fct.identifier + " auf " + fct.counter);
                    }
                }
            }

            if (!gefunden) {
                Store.Haeufigkeit newfavcounter= new Store.Haeufigkeit();
                newfavcounter.identifier=identifier;
                newfavcounter.counter=1;
                myStore.favorits.add(add);
                myStore.favcounters.add(newfavcounter);
                Log.d("Taxi-eng", "Neu: " + newfavcounter.identifier + " auf "+newfavcounter.counter);
                doStoreAppData();

                // Nachricht via Toast

                String fmt = this.getText(R.string.TOAST_Location_StoredAsFavourite).toString();
                String txt = String.format(fmt, add.street+" "+add.streetNumber);
                Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
            }
        }

        // Also persists an incremented counter, because sortFavorites saves whenever both lists
        // have the same size.
        this.sortFavorites();

    }

    /**
     * Creates missing lists and gives every favourite with a full address a counter entry if none
     * has its identifier. New entries start at 1 and are appended at the end. It then saves and
     * re-sorts.
     */
    public void checkFavListCompatibility() {
        Log.d("Taxi-eng", "Compatibility-Check");
        Store myStore = this.getStore();

        if (myStore.favorits==null) {
            myStore.favorits = new ArrayList<Store.FavouriteLocation>(10);
        }

        if (myStore.favcounters==null) {
            myStore.favcounters = new ArrayList<Store.Haeufigkeit>(10);
        }

        List <Store.FavouriteLocation> favs = myStore.favorits;
        List <Store.Haeufigkeit> fcts = myStore.favcounters;

        int anzahlfavorits=favs.size();
        int anzahlcounter=fcts.size();

        // Get each elemnt of the Favorites-List

        for(int i=0;i<anzahlfavorits;i++) {
            Store.FavouriteLocation loc = favs.get(i);
            if (loc!=null) {
                if (loc.street!=null && loc.streetNumber!=null && loc.city!=null) {
                    String identifier = loc.street + loc.streetNumber + loc.city;

                    // Vorhandensein des identifiers dieser Line in der Counter-Liste pruefen

                    boolean gefunden=false;

                    for (int j=0;j<anzahlcounter;j++) {
                        Store.Haeufigkeit fct = fcts.get(j);
                        if (fct!=null) {

                            if (fct.identifier.equals((identifier)))  {
                                gefunden=true;
                            }

                        }
                    }

                    if (gefunden==false) {
                        Store.Haeufigkeit newfavcounter= new Store.Haeufigkeit();
                        newfavcounter.identifier=identifier;
                        newfavcounter.counter=1;
                        myStore.favcounters.add(newfavcounter);
                        Log.d("Taxi-eng", "Neu: " + newfavcounter.identifier + " auf "+newfavcounter.counter);
                    }
                }
            }

        }

        doStoreAppData();
        this.sortFavorites();
    }

    /**
     * Merges by nickId: an existing entry takes the new phone and nickname, and its lastTour only
     * moves forward. An unknown taxi is appended as a clone. The history is saved in every case.
     */
    public void doAddTaxi(Store.Taxi newTaxi) {
        Store.Taxi add = newTaxi.clone();
        boolean inList = false;
        Store myStore = this.getStore();
        if (myStore.taxis != null) {
            int count = myStore.taxis.size();
            for (int i = 0; i < count; ++i) {
                Store.Taxi old = myStore.taxis.get(i);
                if (old.nickId.equals(add.nickId)) {
                    inList = true;
		    old.phone = add.phone;
                    old.nickName = add.nickName;
                    if (old.lastTour.before(add.lastTour)) old.lastTour = add.lastTour;
                    break;
                }
            }
        } else {
            myStore.taxis = new ArrayList<Store.Taxi>(10);
        }
        if (!inList) myStore.taxis.add(add);
        this.doStoreAppData();
    }

    public void storeAppData() {
        this.doStoreAppData();
    }

    /**
     * Kept in the app's private file storage through openFileOutput and openFileInput.
     */
    private static final String STORE_FILE_NAME = "TaxiButtonData.xml";

    /**
     * Rewrites the whole file from the cached Store. If the Store was never loaded nothing is
     * written, and I/O errors are only printed.
     */
    private void doStoreAppData() {
        if (store != null) {
            try {
                FileOutputStream fos = this.openFileOutput(STORE_FILE_NAME, MODE_PRIVATE);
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
     * On first use it parses the XML file. Any failure, including a missing file on first start,
     * leaves an empty Store. Once cached, the Store is not reloaded from disk.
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
            store = newStore;
        }
        return store;
    }

    /**
     * Reads the telephony device id once and caches it. When that id is missing or equals the all-zero string,
     * an id of the form "Emulator" plus current ms is created once and kept in the
     * "TaxiApplication" preferences, so it stays the same across starts.
     */
    public String getDeviceID() {
        if (this.deviceID == null) {
            TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
            this.deviceID = tm.getDeviceId();
            Log.i("Taxi-eng", "deviceID="+deviceID);
            // so muss einmal beim ersten Start manuell das mein Gerät wiederkennende GerätID erzeugt werden
            if (this.deviceID == null || this.deviceID.equals("000000000000000")) {
                SharedPreferences pref = this.getSharedPreferences(this.getClass().getSimpleName(),Context.MODE_PRIVATE);
                this.deviceID = pref.getString("deviceID", null);
                Log.i("Taxi-eng", "pref.deviceID="+deviceID);
                if (this.deviceID==null) {
                    SharedPreferences.Editor ed = pref.edit();
                    this.deviceID = "Emulator"+System.currentTimeMillis();
                    ed.putString("deviceID", this.deviceID);
                    // commit writes synchronously, so the generated id is stored before it is
                    // returned and stays the same after a restart.
                    ed.commit();
                }
            }
            Log.i("Taxi-eng", "deviceID="+deviceID);
        }
        return this.deviceID;
    }

    /**
     * May be called from a non-UI thread, so the work is posted to the main looper. The pending
     * call's dialog is dismissed and the pending field cleared before its handler runs, so a
     * handler can start a new dialog call without hitting the pending-call Error.
     */
    public void processServerResponse(final ServerCall serverCall) {
        handler.post(new Runnable() {
            public void run() {
                if (serverCall == TaxiApplication.this.pendingServerCall) {
                    serverCall.busyDialog.dismiss();
                    TaxiApplication.this.pendingServerCall = null;
                }
                if (serverCall.responseHandler != null) {
                    serverCall.responseHandler.handleServerResponse(serverCall);
                }
                TaxiApplication.this.doCheckYellowCard(serverCall.responseData);
            }
        });
    }

    /**
     * Stores every change of the yellow-card count but notifies only on an increase. Old 1 and new
     * 2 posts a notification; old 2 and new 0 only stores 0. FLAG_UPDATE_CURRENT makes the pending
     * intent carry the latest extras.
     */
    private void doCheckYellowCard(TaxiButtonResponse response) {
        if (response != null && response.yellowCardCount != null) {
            int newYellowCardCount = response.yellowCardCount.intValue();
            SharedPreferences pref = this.getSharedPreferences(this.getClass().getSimpleName(), Context.MODE_PRIVATE);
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
                    NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification notification = new Notification(R.drawable.icon_push_notification, statusTitle, System.currentTimeMillis());
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    // DEFAULT_ALL is the bit mask of all defaults (sound, vibration, lights).
                    notification.defaults = Notification.DEFAULT_ALL;
                    Intent notificationIntent = new Intent(this, MessageActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("titel", longTitle).putExtra("message", longMessage).putExtra("button", longButton);
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notification.setLatestEventInfo(this, notificationTitle, notificationMessage, contentIntent);
                    notificationManager.notify(NOTIFICATION_ID_YELLOW_CARD, notification);
                }
            }
        }
    }

    /**
     * In the foreground the message is shown as a simple dialog. In the background a notification
     * opens MessageActivity with title, message and button extras, and it replaces any earlier
     * push notification because the id is fixed.
     */
    private void doHandlePushMessage(TaxiButtonResponse.PushMessage pushMsg) {
        Log.d("Taxi-eng", "doHandlePushMessage");

        if (this.myTopActivity != null) {
            new AlertDialog.Builder(this.myTopActivity)
                    .setMessage(pushMsg.message)
                    .setPositiveButton(R.string.Button_OK, null)
                    .show();
        } else {
            CharSequence notificationTitle = this.getText(R.string.Notification_StatusTitle_TAXI_PUSH);
            CharSequence longTitle = this.getText(R.string.Notification_AlertTitle_TAXI_PUSH);
            CharSequence longMessage = pushMsg.message;
            CharSequence longButton = this.getText(R.string.Button_OK);
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new Notification(R.drawable.icon_push_notification, notificationTitle, System.currentTimeMillis());
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults = Notification.DEFAULT_ALL;
            Intent notificationIntent = new Intent(this, MessageActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("titel", longTitle).putExtra("message", longMessage).putExtra("button", longButton);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setLatestEventInfo(this, this.getText(R.string.Notification_StatusTitle_TAXI_PUSH), pushMsg.message, contentIntent);
            notificationManager.notify(NOTIFICATION_ID_TAXI_PUSH, notification);
        }

    }

    /**
     * Push messages may arrive on the service's thread; posting keeps dialog and notification work
     * on the main thread.
     */
    public void processPushMessage(final TaxiButtonResponse.PushMessage pushMsg) {
        handler.post(new Runnable() {
            public void run() {
                doHandlePushMessage(pushMsg);
            }
        });
    }

    /**
     * A connect cancels the error notification, resets the backoff and arms the regular
     * keep-alive. A disconnect with push data grows the retry delay by 60000 ms up to 1800000 ms,
     * so the first retry waits one minute, the second two, and from the thirtieth onward thirty.
     * The ongoing notification is then replaced by an error notification that restarts the service
     * on tap. Without push data nothing happens.
     */
    private void doHandlePushConnectionEvent(boolean isConnected) {
        Log.d("Taxi-eng", "doHandlePushConnectionEvent isConnected="+isConnected);
        NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (isConnected) {
            notificationManager.cancel(NOTIFICATION_ID_PUSH_ERROR);
            this.retryPushConnectionDelay = 0;
            this.tService.startKeepAliveTimer(TaxiService.PUSH_KEEP_ALIVE_INTERVALL);
        } else if (this.getPushRegistrationData() != null) {
            this.retryPushConnectionDelay += 1000*60*1;
            if (this.retryPushConnectionDelay > 1000*60*30) {
                this.retryPushConnectionDelay = 1000*60*30;
            }
            Log.d("Taxi-eng", "try reconnect in after="+this.retryPushConnectionDelay);
            this.tService.startKeepAliveTimer(this.retryPushConnectionDelay);
            notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
            Notification notification = new Notification(R.drawable.ic_push_error, this.getText(R.string.Notification_StatusTitle_PUSH_ERROR), System.currentTimeMillis());
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            Intent notificationIntent = new Intent(this, TaxiService.class);
            PendingIntent contentIntent = PendingIntent.getService(this, 0, notificationIntent, 0);
            notification.setLatestEventInfo(this, this.getText(R.string.Notification_Title_PUSH_ERROR), this.getText(R.string.Notification_Message_PUSH_ERROR), contentIntent);
            notificationManager.notify(NOTIFICATION_ID_PUSH_ERROR, notification);
        }
    }

    /**
     * FLAG_ONGOING_EVENT keeps the notification until show is false, and a tap opens MainActivity.
     * A zero timestamp is passed instead of the current time.
     */
    public void showPermanentPushNotification(boolean show) {
        NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (show) {
            Notification notification = new Notification(R.drawable.icon_push_notification, this.getText(R.string.Notification_StatusTitle_PUSH_AVAILABLE), 0);
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            notification.setLatestEventInfo(this, this.getText(R.string.Notification_Title_PUSH_AVAILABLE), this.getText(R.string.Notification_Message_PUSH_AVAILABLE), contentIntent);
            notificationManager.notify(NOTIFICATION_ID_PUSH_AVAILABLE, notification);
        } else {
            notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
        }
    }

    /**
     * Posts the event so the notification and timer changes run on the main thread.
     */
    public void processPushConnectionEvent(final boolean isConnected) {
        handler.post(new Runnable() {
            public void run() {
                doHandlePushConnectionEvent(isConnected);
            }
        });
    }

    /**
     * Once the service exists, a dialog call queued while tService was null is sent. Its busy
     * dialog stays open until processServerResponse.
     */
    public void processServiceCreated(TaxiService service) {
        Log.i("Taxi-eng","onServiceConnected");
        this.tService = service;
        if (this.pendingServerCall != null) {
            this.tService.sendRequest(this.pendingServerCall);
        }
    }

    /**
     * Returns the push settings from the registration response, or null when the user is not
     * registered or got no push data.
     */
    public TaxiButtonResponse.AndroidPushRegistrationData getPushRegistrationData() {
        // Methode um Push-Objekt aus Userdaten zu emittieren.
        Store myStore = this.getStore();
        if (myStore.userData != null && myStore.userData.androidPushRegistrationData != null) {
            if (TaxiApplication.DEBUG) {
                Log.d("Taxi-eng", "deviceid:" + myStore.userData.androidPushRegistrationData.deviceid);
                Log.d("Taxi-eng", "server:" + myStore.userData.androidPushRegistrationData.xmppserver);
                Log.d("Taxi-eng", "service:" + myStore.userData.androidPushRegistrationData.xmppservice);
                Log.d("Taxi-eng", "id:" + myStore.userData.androidPushRegistrationData.xmppid);
                Log.d("Taxi-eng", "port:" + myStore.userData.androidPushRegistrationData.xmpport);
            }
            return myStore.userData.androidPushRegistrationData;
        }
        return null;
    }

    /**
     * Clears the reference, so later requests start the service again, and runs the disconnected
     * branch of doHandlePushConnectionEvent when push data exists.
     */
    public void processServiceDestroyed() {
        this.tService = null;
        if (this.getPushRegistrationData() != null) {
            this.doHandlePushConnectionEvent(false);
        }
    }

    // Aktuellen Standort ermitteln

    public Store.FavouriteLocation getCurrentLocation() {

        // Checks providers in getAllProviders order and uses the first whose last fix is not
        // exactly at 0,0. It reverse-geocodes that fix to one address, and if that fails it falls
        // back to the raw coordinates with accuracy truncated to an int. It returns null when no
        // provider has a usable fix. Geocoder.getFromLocation is a blocking call.
        Store.FavouriteLocation currentLoc=null;

        LocationManager lman = (LocationManager) getSystemService(LOCATION_SERVICE);

        List <String> l = lman.getAllProviders();

        Iterator <String> it = l.iterator();

        while (it.hasNext()) {
            String s = it.next();
            Location loc = lman.getLastKnownLocation(s);
            if (loc!=null) {
                if (loc.getLongitude() != 0 || loc.getLatitude() != 0) {
                    //Object brauchen wir zum Uebersetzen der Location nach human readable Formatting

                    Geocoder coder = new Geocoder(this.getApplicationContext());

                    // Execution des Decoders

                    try {
                        List<Address> results = coder.getFromLocation(loc.getLatitude(),loc.getLongitude(),1);
                    if (results!=null && results.size()>0) {
                        Address a=results.get(0);
                        currentLoc=Store.makeFavouriteLocation(a);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (currentLoc==null) {
                    currentLoc=new Store.FavouriteLocation();
                    currentLoc.accuracy=(int)loc.getAccuracy();
                    currentLoc.latitude=loc.getLatitude();
                    currentLoc.longitude=loc.getLongitude();
                }
                // The loop stops at the first usable provider even when only the coordinate
                // fallback was produced, so later providers are not tried.
                break;
            }
        }
    }

        return currentLoc;

    }



    /**
     * Carries one request from a start method through TaxiService back into processServerResponse.
     * It holds the screen to report to, the caller's original data for the handler, the request
     * object and optional XML text, and the transport error and response that the checks read.
     */
    public static class ServerCall {
        Activity pendingActivity;
        Object originalRequestData;
        public TransportError transportError;
        public TaxiButtonRequest.RequestBase requestData;
        public TaxiButtonResponse responseData;
        ServerResponseHandler responseHandler;
        AlertDialog busyDialog;
        String busyDialogMessage;
        int busyDialogMessageResId;
        public String xmlstring;

        public int requesttype;

        /**
         * Outcomes at the transport level. Every value except NO_ERROR makes
         * doTestTransportErrorAndShowErrorDialog show the fatal dialog with the value's name.
         */
        public static enum TransportError {
            NO_ERROR, CANCELED, GENERAL_ERROR, ERROR_PREPARE_REQUEST, ERROR_CONNECT, ERROR_TRANSFER, ERROR_PARSE_RESPONSE;
        };

        /**
         * Defaults to ERequestTypeOther, so calls that set no type, such as the hidden favourite
         * and misuse requests, stay distinguishable.
         */
        public ServerCall() {
            this.requesttype=ERequestTypeOther;
        }
    }

    /**
     * Callback that processServerResponse runs on the main thread, after the busy dialog is gone
     * and before the yellow-card check.
     */
    interface ServerResponseHandler {
        void handleServerResponse(ServerCall serverCall);
    }

}
