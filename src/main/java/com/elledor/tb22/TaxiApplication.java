package com.elledor.tb22;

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

import com.elledor.tb22.activities.MainActivity;
import com.elledor.tb22.activities.MessageActivity;
import com.elledor.tb22.activities.OverviewActivity;
import com.elledor.tb22.activities.RegistrationActivity;
import com.elledor.tb22.activities.SplashActivity;
import com.elledor.tb22.activities.TaxiWaehlenActivity;
import com.elledor.tb22.service.TaxiButtonRequest;
import com.elledor.tb22.service.TaxiButtonResponse;
import com.elledor.tb22.service.TaxiService;
import com.elledor.tb22.utils.DateConversion;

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
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android creates the single instance of this class for the process, and getInstance reaches it
 * from any Context. Many settings are static fields, so every activity reads and writes the same
 * values.
 */
public final class TaxiApplication extends Application {

    /**
     * Dynamische Optionen
     */
    public static final String TREE_NAME = "dynoptions";


    /**
     * Seeded with 22111 in onCreate; it is not restored from the store.
     */
    public static int zipcode;
    /**
     * parseHTTPResponse broadcasts reverse-geocoding results under this action, with the raw
     * response text in the "jsonstring" extra.
     */
    public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";
    /**
     * Forward-geocoding results go out under this action, with the same "jsonstring" extra as the
     * reverse action.
     */
    public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";

    /**
     * These type codes travel with each HTTP request to TaxiService and come back to
     * parseHTTPResponse. Codes 0 and 1 map to the reverse broadcast; 2 and 3 map to the forward
     * one.
     */
    public static final int RequestType_YahooReverseGeocoding = 0;
    public static final int RequestType_OSMReverseGeocoding = 1;
    public static final int RequestType_YahooGeocoding = 2;
    public static final int RequestType_OSMGeocoding = 3;

    /**
     * Flag um auf taxiholen zu pollen oder rumzugucken
     */
    public static int flagPolling=0;

    /**
     * skipSplashActivity only acts while this is true, so a timer that fires after the splash
     * screen has gone does nothing.
     */
    public static boolean splashactive=false;


    /**
     * Letzer RequestOption des Users
     */
    public static int advanced_time=7;

    /**
     * Seeded with 7 in onCreate.
     */
    public static int radarreichweite;

    public static final boolean DEBUG = true;


    private static final String TAG = "Taxi-eng";

    /**
     * Sent as the appid query parameter on both Yahoo geocoding requests.
     */
    final String YAHOOAPPID = new String("YOUR_YAHOO_APP_ID");
    /**
     * Preference file returned by getSharedPreferences(). getDeviceID and doCheckYellowCard use a
     * separate file named after the class's simple name.
     */
    public static final String PREFS_NAME = "MyPrefsFile";

    /**
     * Stored in ServerCall.requesttype. A ServerCall that sets no type keeps ERequestTypeOther.
     */
    public static final int ERequestTypeOther = -1;
    public static final int ERequestTypeTaxiCall = 1;
    public static final int ERequestTypePollingTaxi = 2;
    public static final int ERequestTypeRegistration = 3;


    public static final int ResponseType_Radar = 1;

    /**
     * Delay in milliseconds that makeSplashInvisible waits before calling skipSplashActivity.
     */
    public static final int Interval_CheckContract = 4000;

    public static final int Interval_RadarRequest = 5000;
    public static final int TimeoutInterval = 15000;

    public static final int Interval_PositionRequest = 5000;

    /**
     * Shared static location. onCreate points it at latitude 53, longitude 10. The two
     * forward-geocoding builders read its street, streetNumber and city, so those must be filled
     * in before either builder is called.
     */
    public static Store.FavouriteLocation currentLocation = new Store.FavouriteLocation();

    /**
     * Private app file read once by getStore and overwritten completely by each doStoreAppData.
     */
    private static final String STORE_FILE_NAME = "TaxiButtonData.xml";


    /**
     * The Application object is built on the main thread, so this handler runs posted work there.
     * Every process* entry point posts through it so that dialogs and activity starts happen on
     * the UI thread.
     */
    public final Handler handler = new Handler();


    /**
     * Activities call this on resume. Remembering the activity gives later dialogs, red-card
     * alerts and push messages a window to attach to.
     */
    public static void handleTopActivityResumed(Activity activity) {
        TaxiApplication self = TaxiApplication.getInstance(activity);
        self.myTopActivity = activity;
        Log.d(TAG,"handleTopActivityResumed");
        Log.d(TAG,"FlagPolling: "+flagPolling);
    }

    /**
     * Clears the reference only when the pausing activity is the recorded one. If activity A
     * pauses after B has already resumed, myTopActivity stays B.
     */
    public static void handleTopActivityPaused(Activity activity) {
        TaxiApplication self = TaxiApplication.getInstance(activity);
        Log.d(TAG,"handleTopActivityPaused");
        if (self.myTopActivity == activity) {
            self.myTopActivity = null;
            Log.d(TAG,"myTopActivity = null");
        }
    }

    /**
     * Runs when the splash timer fires. Without a stored token it opens OverviewActivity. With a
     * token it reopens the polling screen using the saved city and time. It starts activities from
     * myTopActivity, so that field must be set while splashactive is true.
     */
    public void skipSplashActivity() {
        // Wird gefeuert durch den Timer
        Log.d(TAG,"skipSplashActivity - Timer fires");
        if (splashactive==true) {
            // Wenn die SplashActivity noch sichtbar ist
            Log.d(TAG,"start Overview on top of SplashActivity");
            if (DataManager.token == null) {
                myTopActivity.startActivity(new Intent(myTopActivity, OverviewActivity.class));
            }
            else {
                startPollingActivity(myTopActivity);
            }

        }
    }

    /*
     * Startet einen Timer für die SplashActivity
     */
    public void makeSplashInvisible(){
        // Each call schedules its own independent run after Interval_CheckContract (4000 ms).
        // Nothing cancels earlier runs; splashactive decides whether a run has any effect.
        Log.d(TAG,"makeSplashInvisible - StartTimer");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                skipSplashActivity();
            }
        }, Interval_CheckContract);
    }


    /**
     * Seeds the static defaults, enables radar, loads the store from file, starts TaxiService and
     * computes the device id. The service later reports itself through processServiceCreated;
     * until then tService is null.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG,"onCreate()");
        currentLocation.latitude=53;
        currentLocation.longitude=10;
        radarreichweite=7;
        zipcode=22111;
        m_AllowRadar = true;
        this.m_RadarRunning = false;
        // Loads and caches the store now, so later getStore calls return the in-memory copy
        // without reading the file.
        this.getStore();
        this.doStartService();
        // Caches the device id, and on first launch may generate one and save it to preferences.
        String devid = this.getDeviceID();
        Log.d(TAG,""+devid);
    }

    /**
     * Convenience overload for the private PREFS_NAME preferences. It is not the file that holds
     * deviceID or yellowCardCount.
     */
    public SharedPreferences getSharedPreferences() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return settings;
    }

    /**
     * Stops the radar by clearing m_AllowRadar.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d(TAG,"Terminating App");
        this.stopRadarInfo();
    }


    /**
     * Gate checked by getRadarInfo. resetRadarInfo sets it and stopRadarInfo clears it.
     */
    private boolean m_AllowRadar;

    private boolean m_RadarRunning;


    /**
     * Called whenever tService is missing. The service announces itself asynchronously through
     * processServiceCreated, so requests made before that cannot use tService yet.
     */
    private void doStartService() {
        Log.i(TAG,"doStartService");
        startService(new Intent(this, TaxiService.class));
    }

    /**
     * When the radar is blocked, this marks it as not running and returns.
     */
    public void getRadarInfo() {

        if (m_AllowRadar == false) {
            Log.d(TAG,"getRadarInfo blocked");
            this.m_RadarRunning = false;
            return;
        }
    }

    public void resetRadarInfo() {
        Log.d(TAG,"resetRadarInfo");
        this.m_AllowRadar = true;
    }

    public void stopRadarInfo() {
        Log.d(TAG,"stopRadarInfo");
        this.m_AllowRadar = false;
    }

    public static void startSplashActivity(Activity activity) {
        TaxiApplication self = TaxiApplication.getInstance(activity);
        self.doStartSplashActivity();
    }

    /**
     * NEW_TASK is needed because the intent is started from the application context, not from an
     * activity. CLEAR_TOP brings an existing splash screen forward and removes the activities
     * above it.
     */
    private void  doStartSplashActivity() {
        startActivity(new Intent(this, SplashActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }



    //********************* Server Communication *********************

    ServerCall pendingServerCall;
    /**
     * Set by processServiceCreated and cleared by processServiceDestroyed. While it is null, the
     * request methods only start the service.
     */
    private TaxiService tService;
    /**
     * The currently resumed activity, or null when the app is in the background. Red-card dialogs
     * and push dialogs are shown on it.
     */
    Activity myTopActivity;


    /**
     * Sends a blocking call. It shows a non-cancelable busy dialog on the call's activity and
     * records the call as pendingServerCall; processServerResponse dismisses the dialog and clears
     * the slot. Only one blocking call may be outstanding.
     */
    private void doRequestServerCall(ServerCall newServerCall) {
        // A second blocking call while one is still outstanding is rejected with an Error rather
        // than queued.
        if (this.pendingServerCall != null) {
            throw new Error("this.pendingServerCall!=null");
        }

        if (newServerCall != null) {
            AlertDialog.Builder adb = new AlertDialog.Builder(newServerCall.pendingActivity);
            adb.setCancelable(false);
            // An explicit message string takes priority over the resource id.
            if(newServerCall.busyDialogMessage != null)
                adb.setMessage(newServerCall.busyDialogMessage);
            else
                adb.setMessage(newServerCall.busyDialogMessageResId);
            newServerCall.busyDialog = adb.show();
        }
        // Without a service the call is not sent here. Because it is still stored below,
        // processServiceCreated sends it once the service is up.
        if (this.tService == null) {
            Log.i(TAG,"doRequestServerCall this.tService==null");
            doStartService();
        } else {
            this.tService.sendRequest(newServerCall);
        }
        // The reply is handled through a handler post. When this method runs on the main thread,
        // the reply therefore arrives after this assignment, and the identity check in
        // processServerResponse matches.
        this.pendingServerCall = newServerCall;
    }

    /**
     * Reverse-geocodes a coordinate through Yahoo. The reply is broadcast under
     * ACTION_BROADCASTREVGEO.
     */
    public void doRequestYahooReverseGeocoding(double lat, double lng) {
        String request = new String("http://where.yahooapis.com/geocode?location="+lat+","+lng+"&flags=J&gflags=R&appid="+YAHOOAPPID);
        doHttpRequest(request, RequestType_YahooReverseGeocoding);
    }

    /**
     * Reverse-geocodes through OpenStreetMap Nominatim, asking for JSON with address details. The
     * reply is broadcast under ACTION_BROADCASTREVGEO.
     */
    public void doRequestOSMReverseGeocoding(double lat, double lng) {
        String request = new String("http://nominatim.openstreetmap.org/reverse?format=json&lat="+lat+"&lon="+lng+"&zoom=18&addressdetails=1");
        doHttpRequest(request, RequestType_OSMReverseGeocoding);
    }

    public void doRequestYahooGeocoding() {
        Log.d(TAG, "doRequestYahooGeocoding");
        // currentLocation.street must be non-null here, or replaceAll throws.
        String street = currentLocation.street.replaceAll(" ","+");
        Log.d(TAG, "Street: " + street);
        Log.d(TAG,"Streetnumber: "+currentLocation.streetNumber);
        Log.d(TAG, "City: " + currentLocation.city);
        String request = new String("http://where.yahooapis.com/geocode?house="+currentLocation.streetNumber+"&street="+street+"&city="+currentLocation.city+"&country=DE&flags=J&appid="+YAHOOAPPID);
        // Only spaces are changed, and the change covers the whole URL, including house number and
        // city. No other characters are encoded.
        request = request.replaceAll(" ","+");
        Log.d(TAG, "Request: " + request);
        doHttpRequest(request, RequestType_YahooGeocoding);
    }

    public void doRequestOSMGeocoding() {
        Log.d(TAG, "doRequestOSMGeocoding");
        Log.d(TAG, "Streetnumber" + currentLocation.streetNumber);
        // String concatenation turns a null field into the text "null". With street "Main St",
        // number "5" and city "Springfield", the query becomes Main+St+5+Springfield.
        String address_string = (currentLocation.street+"+"+currentLocation.streetNumber+"+"+currentLocation.city);
        address_string = address_string.replace(" ","+");
        Log.d(TAG,"Adress: "+address_string);
        String request = new String("http://nominatim.openstreetmap.org/search?q="+address_string+"&format=json");
        Log.d(TAG, "Request: " + request);
        doHttpRequest(request, RequestType_OSMGeocoding);
    }




    /**
     * Sends without a busy dialog and without using pendingServerCall. If the service is not
     * attached, this call is not kept, and only the service start happens.
     */
    private void doRequestHiddenServerCall(ServerCall newServerCall) {
        if (this.tService == null) {
            Log.i(TAG,"doRequestHiddenServerCall this.tService==null");
            doStartService();
        } else {
            this.tService.sendRequest(newServerCall);
        }
    }

    /**
     * The type is passed along so the service can give it back to parseHTTPResponse with the body.
     * As with hidden calls, nothing is kept when the service is missing.
     */
    private void doHttpRequest(String request, int type) {
        if (this.tService == null) {
            Log.i(TAG,"doRequestHiddenServerCall this.tService==null");
            doStartService();
        } else {
            this.tService.sendHttpRequest(request, type);
        }
    }

    /**
     * Rebroadcasts the unchanged response body so that receivers, not this class, parse it. A type
     * outside the four known codes sends nothing.
     */
    public void parseHTTPResponse(String response, int type) {
        switch(type) {
            case RequestType_YahooReverseGeocoding:

                Log.d(TAG,"Yahoo oder OSM Reverse Geocoding");
                Intent intent = new Intent();
                intent.setAction(ACTION_BROADCASTREVGEO);
                intent.putExtra("jsonstring", response);
                this.sendBroadcast(intent);
                break;

            case RequestType_OSMReverseGeocoding:

                Log.d(TAG,"Yahoo oder OSM Reverse Geocoding");
                Intent intent2 = new Intent();
                intent2.setAction(ACTION_BROADCASTREVGEO);
                intent2.putExtra("jsonstring", response);
                this.sendBroadcast(intent2);
                break;

            case RequestType_YahooGeocoding:
                Log.d(TAG,"Yahoo oder OSM Geocoding");
                Intent intent3 = new Intent();
                intent3.setAction(ACTION_BROADCASTGEO);
                intent3.putExtra("jsonstring", response);
                this.sendBroadcast(intent3);
                break;

            case RequestType_OSMGeocoding:
                Log.d(TAG,"Yahoo oder OSM Geocoding");
                Intent intent4 = new Intent();
                intent4.setAction(ACTION_BROADCASTGEO);
                intent4.putExtra("jsonstring", response);
                this.sendBroadcast(intent4);
                break;


        }

    }


    /**
     * Registered means the stored user data has both a non-empty userId and a non-empty password.
     * getStore never returns null, so only the user-data fields decide the result.
     */
    private boolean doCheckIsRegistered() {
        getStore();
        boolean isRegistered = (this.store != null
                && this.store.userData != null
                && this.store.userData.userId != null
                && this.store.userData.password != null
                && this.store.userData.userId.length() != 0
                && this.store.userData.password.length() != 0);
        return isRegistered;
    }

    /**
     * Finishes the calling screen, then opens registration in a new task above a cleared stack, so
     * the unregistered user cannot go back to it.
     */
    private void doStartRegistrationActivityIfNeeded(Activity pendingActivity) {
        if (!doCheckIsRegistered()) {
            pendingActivity.finish();
            Intent myintent =
                    new Intent(this, RegistrationActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myintent);
        }
    }

    /**
     * A registered user only gets the service started (again). An unregistered user is sent to
     * registration.
     */
    public void handleMainActivityStart(Activity pendingActivity, boolean doPerformVesionCheck) {
        if (!doCheckIsRegistered()) {
            doStartRegistrationActivityIfNeeded(pendingActivity);
        } else {
            doStartService();
        }
    }

    /**
     * Cancelable dialog whose OK button only closes it; the screen stays open.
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
     * On OK, sends the user to the home screen and finishes the top activity.
     */
    class MyStartHomeScreenClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            doStartHomeScreen();
        }
    }

    /**
     * NEW_TASK is required to start the home intent from the application context. The top activity
     * is finished only if one is recorded.
     */
    private void doStartHomeScreen() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        if (myTopActivity != null)
            myTopActivity.finish();
    }

    /**
     * Not cancelable, so the dialog can only be closed with OK, which exits to the home screen.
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
     * Parses an ISO time, formats it with the pattern stored in resIdTimeFormat, and inserts the
     * result into the resIdMessage format string. If parsing fails, the raw input is inserted
     * instead, so the text "soon" would appear unchanged.
     */
    private String doGetTextWithDate(int resIdMessage, int resIdTimeFormat, String isoTimeString) {
        String dateString = isoTimeString;
        try {
            Date date = DateConversion.convertFromIsoTimeString(isoTimeString);
            SimpleDateFormat df = new SimpleDateFormat(this.getText(resIdTimeFormat)
                    .toString());
            dateString = df.format(date);
        } catch (ParseException pex) {
            //use default string
        }

        String message = String.format(this.getText(resIdMessage).toString(), dateString);
        return message;
    }

    /**
     * Shows the account-locked dialog, including the lock end time, and exits to home. In the
     * background there is no window for it, so the event is only logged.
     */
    private void doShowError_RedCard(String isoTimeString)
    {

        if (myTopActivity == null) {
            Log.d(TAG, "ignore RedCard in back ground");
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
     * Returns true when it has shown a dialog. Any transport error shows an exit dialog that
     * includes the enum name. Among server error codes only USER_LOCKED is handled here; the rest
     * are left to doTestResponseErrorAndShowErrorDialog.
     */
    private boolean doTestTransportErrorAndShowErrorDialog(ServerCall serverCall) {
        if (serverCall.transportError != ServerCall.TransportError.NO_ERROR) {
            doShowErrorDialogAndExit(
                    serverCall.pendingActivity,
                    this.getText(R.string.Alert_InternalError_Title).toString(),

                    this.getText(R.string.Alert_InternalError_Message).toString()
                            + "\n" + serverCall.transportError.toString()
            );
            return true;
        } else //check error class
        {
            if ((serverCall.responseData != null) && (serverCall.responseData.error != null)) {
                // fromInt gives null for an id it does not know; such ids are skipped here and
                // handled as internal errors in the response check.
                TaxiButtonResponse.ErrorCodes error = TaxiButtonResponse.ErrorCodes.fromInt(serverCall.responseData.error.errorid);
                if (error != null) switch (error) {
                    case USER_LOCKED:
                        doShowError_RedCard(serverCall.responseData.error.value);
                        return true;
                    default:
                        //all other checks are done in doTestResponseErrorAndShowErrorDialog
                        break;
                }

            }
        }
        return false;
    }

    /**
     * Maps a request field name reported by the server to a localized label and puts it into the
     * message. Destination fields reuse the pickup labels, so "deststreet" and "street" read the
     * same. An unknown name such as "zip" is shown as it is.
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
     * Returns false only when the response exists and has no error. A missing response is reported
     * as a parse error with an exit dialog. An unknown error id shows an internal-error dialog
     * with the id and value, then exit. A known code selects title and text, and some codes force
     * exit even when the caller passed false.
     */
    private boolean doTestResponseErrorAndShowErrorDialog(ServerCall serverCall, boolean exitOnError) {
        TaxiButtonResponse response = serverCall.responseData;
        if (response == null) {
            serverCall.transportError =
                    ServerCall.TransportError.ERROR_PARSE_RESPONSE;
            doTestTransportErrorAndShowErrorDialog(serverCall);
            return true;
        } else if (response.error != null) {
            TaxiButtonResponse.ErrorCodes error = TaxiButtonResponse.ErrorCodes.fromInt(response.error.errorid);
            if (error == null) {
                doShowErrorDialogAndExit(
                        serverCall.pendingActivity,
                        this.getText(R.string.Alert_InternalError_Title).toString(),
                        this.getText(R.string.Alert_InternalError_Message).toString()
                                + "\nid=" + response.error.errorid
                                + "\n" + response.error.value);
                return true;
            }

            String title = null;
            String msg = null;
            int titleResId = 0;
            int msgResId = 0;
            // USER_LOCKED returns at once with the red-card dialog. Registration refusal, failed
            // login and too many unanswered requests force exit. Missing or invalid parameter
            // errors name the field.
            switch (error) {
                case USER_LOCKED:
                    doShowError_RedCard(serverCall.responseData.error.value);
                    return true;

                case NO_MORE_REGISTRATIONS_ALLOWED:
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
                    exitOnError=true;
                    break;

                case TO_MANY_UNANSWERED_REQUESTS:
                    titleResId = R.string.Alert_ToManyUnansweredRequests_Title;
                    msg = doGetTextWithDate(R.string.Alert_ToManyUnansweredRequests_Message, R.string.Alert_ToManyUnansweredRequests_TimeFormat, serverCall.responseData.error.value);
                    exitOnError = true;
                    break;

                case GENERAL:
                    titleResId = R.string.Alert_GeneralError_Title;
                    msgResId = R.string.Alert_GeneralError_Message;
                    break;

                default:
                    break;
            }
            // A code that chose no title, such as one reaching the default branch, falls back to
            // the internal-error title.
            if (titleResId == 0)
                titleResId = R.string.Alert_InternalError_Title;
            title = this.getText(titleResId).toString();
            // Priority order for the message: text already built, then the chosen message
            // resource, then an internal-error text with the enum name, numeric id and value.
            if (msg == null) {
                if (msgResId != 0)
                    msg = this.getText(msgResId).toString();
                else
                    msg = this.getText(R.string.Alert_InternalError_Message).toString()
                            + "\nid=" + error
                            + "\n" + response.error.errorid
                            + "\n" + response.error.value;
            }

            // Every error path reaching this point returns true after showing one dialog.
            if (exitOnError)
                doShowErrorDialogAndExit(serverCall.pendingActivity, title, msg);
            else
                doShowErrorDialog(serverCall.pendingActivity, title, msg);
            return true;
        } else
            return false;
    }

    //********************* Data Store *********************


    public static TaxiApplication getInstance(Context context) {
        // The cast requires that the process's Application object is this class.
        return (TaxiApplication)context.getApplicationContext();
    }




    /**
     * Creates user data on first use and prefills only the phone number reported by
     * TelephonyManager, which may be null or empty. The new object goes into the cached store but
     * reaches the file only with the next doStoreAppData.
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
     * Non-null exactly while the wake lock is held.
     */
    private android.os.PowerManager.WakeLock pushWakeLock;

    /**
     * Holding the partial wake lock keeps the CPU running while the screen is off, and the
     * service's receiver is registered at the same time. Repeated true calls do nothing while the
     * lock is held, so acquire and register happen once per held period. Releasing reverses both.
     * Both branches need tService to be set.
     */
    public void setWakeLock(boolean lock) {
        if (lock) {
            if (this.pushWakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                pushWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Taxi-eng");
                pushWakeLock.acquire();
                tService.registerReceiver();
                Log.d(TAG,"!!!!!!!!!!!!!!pushWakeLock active!");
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
     * Returns the stored list itself, which may be null. Changes made by the caller alter the
     * store directly.
     */
    public List<Store.FavouriteLocation> getFavouriteLocations() {
        Store myStore  = getStore();
        return myStore.favorits;
    }

    /**
     * The stored list is sorted in place, newest lastTour first; entries without a lastTour come
     * last. The result is null when no taxis are stored.
     */
    public List<Store.Taxi> getTaxiHistory() {
        Store myStore  = getStore();
        if (myStore.taxis != null) {
            Collections.sort(myStore.taxis, new Comparator<Store.Taxi>() {
                @Override public int compare(Store.Taxi t1, Store.Taxi t2) {
                    // If either date is missing, the result is the difference of presence flags:
                    // t1 missing and t2 set gives 0 - 1 = -1, so missing dates sort first, and the
                    // reverse below moves them last. Two dated taxis compare by date, oldest
                    // first.
                    if (t1.lastTour == null || t2.lastTour == null)
                        return (t1.lastTour == null ? 0 : 1) - (t2.lastTour == null ? 0 : 1);
                    return t1.lastTour.compareTo(t2.lastTour);
                }
            });
            // The sort is stable, and the reverse flips the order of equal entries. Undated A
            // before undated B ends up as B before A.
            Collections.reverse(myStore.taxis);
        }
        return myStore.taxis;
    }

    //**********************  Taxi-Holen-Screen ***************************

    public void startRegistration(Activity activity, Store.UserData userData, boolean updateFlag) {
        // Blocking registration call. The caller's userData is kept as originalRequestData, so the
        // reply handler can add the credentials the server returns to that same object.
        ServerCall newServerCall = new ServerCall();
        newServerCall.busyDialogMessageResId = R.string.BusyMsg_Register;
        newServerCall.pendingActivity = activity;
        newServerCall.requesttype = ERequestTypeRegistration;
        newServerCall.responseHandler = new ServerResponseHandler() {
            @Override
            public void handleServerResponse(ServerCall serverCall) {
                doHandleResponse_Registration(serverCall);
            };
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

        // The update flag is sent as the text "1" or "0", not as a boolean.
        if(updateFlag) r.update = new String("1");
        else r.update = new String("0");

        newServerCall.responseData = new TaxiButtonResponse();
        newServerCall.requestData = r;


        this.doRequestServerCall(newServerCall);
    }

    /**
     * The empty branch is intentional: either test has already shown its dialog. Because ||
     * short-circuits, the response check runs only when there was no transport error.
     */
    private void doHandleResponse_Registration(ServerCall serverCall) {
        Store.UserData newUserData = (Store.UserData)serverCall.originalRequestData;

        if (doTestTransportErrorAndShowErrorDialog(serverCall)
                || doTestResponseErrorAndShowErrorDialog(serverCall, false)) {
        } else {
            TaxiButtonResponse response = serverCall.responseData;
            // A success reply without a registration block is treated as a parse error.
            if (response.registration == null) {
                serverCall.transportError =
                        ServerCall.TransportError.ERROR_PARSE_RESPONSE;
                doTestTransportErrorAndShowErrorDialog(serverCall);
            } else {
                // Copies the server-assigned username, password and push connection data into the
                // user data, then makes it the stored user data and saves the file.
                newUserData.userId = response.registration.username;
                newUserData.password = response.registration.password;
                newUserData.androidPushRegistrationData = response.registration.androidPushRegistrationData;
                Log.d(TAG,"PushregistrationData");
                Log.d(TAG,"deviceid: "+newUserData.androidPushRegistrationData.deviceid);
                Log.d(TAG,"xmppid: "+newUserData.androidPushRegistrationData.xmppid);
                Log.d(TAG,"xmpport: "+newUserData.androidPushRegistrationData.xmpport);
                Log.d(TAG,"xmppserver: "+newUserData.androidPushRegistrationData.xmppserver);
                Log.d(TAG,"xmppservice: "+newUserData.androidPushRegistrationData.xmppservice);


                Store myStore = getStore();

                myStore.userData = newUserData;
                doStoreAppData();
                // Starts the service again after the push data is stored, then opens the overview
                // in a fresh task.
                doStartService();
                startActivity(new Intent(this, OverviewActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }
    }

    /**
     * Turns a missing key into null instead of an exception, so the callers below can test for
     * null.
     */
    public String getJSONString(JSONObject job, String key) {
        try {
            return job.getString(key);
        } catch (JSONException je) {
            je.printStackTrace();
            return null;
        }
    }


    /*
     * Maps an object of dynamic options to a JDOM-Document
     * Options is declared with the name of the json name
     */
    public void attachOptionsToRoot(org.jdom.Document doc) {
        // Each entry of DataManager.jarrMoreOptions is a two-item array [type, widget]. Every
        // answered widget becomes a child of a new options element under the root. For example,
        // ["text", {name:"note", answer:"x"}] gives a note element with text x. A JSONException
        // skips only that entry, and unknown types are ignored.
        org.jdom.Element root = doc.getRootElement();

        org.jdom.Element options = new org.jdom.Element("options");

        root.addContent(options);

        JSONArray formdata = DataManager.jarrMoreOptions;

        for(int i = 0; i<formdata.length(); i++) {
            try {

                JSONArray header = formdata.getJSONArray(i);
                String typname = (String)header.get(0);

                /*
                 * Distinguish differefrent cases: String, Value-Bool or an
                 * array of elements where more than one answer is possible.
                 */

                if(typname.equals("text") || typname.equals("select") ||
                        typname.equals("checkbox") || typname.equals("date") ) {
                    JSONObject widget = (JSONObject)header.get(1);
                    String xmlname = getJSONString(widget, "name");

                    String answer = getJSONString(widget, "answer");

                    // Unanswered widgets add no element, so the server sees only the options the
                    // user answered.
                    if(answer != null) {
                        Log.d(TAG,"Answer ungleich null");

                        options.addContent(
                                new org.jdom.Element(xmlname).setText(answer)
                        );

                    } else {
                        Log.d(TAG,"Answer ist null");
                    }


                } else if(typname.equals("multiple")) {
                    JSONObject widget = (JSONObject)header.get(1);
                    String xmlname = getJSONString(widget, "name");
                    String answer = getJSONString(widget, "answer");

                    if(answer != null) {
                        // The answer is split on commas, and each piece becomes a value element,
                        // so "a,b" gives two values. split drops trailing empty strings: "" gives
                        // one empty value, while "," gives a zero-length array and therefore no
                        // element at all.
                        String[] separated = answer.split(",");

                        if(separated.length > 0) {
                            org.jdom.Element subnode = new org.jdom.Element(xmlname);
                            options.addContent(subnode);

                            for(int k=0; k<separated.length; k++) {
                                String value = separated[k];
                                subnode.addContent(new org.jdom.Element("value").setText(value));
                            }
                        }

                        Log.d(TAG,"Answer ungleich null");

                    } else {
                        Log.d(TAG,"Answer ist null");
                    }

                }
            } catch(JSONException je) {
                je.printStackTrace();
                Log.d(TAG,"JSONException");
            }

        }

    }

    /**
     * Blocking taxi-order call. The caller's object stays untouched as originalRequestData, while
     * a clone receives the credentials and app fields. store.userData must already exist, so the
     * user has to be registered. The request XML is then enriched with the dynamic options.
     */
    public void startTaxiEvaluate(Activity activity, final TaxiButtonRequest.TaxiEvaluate data) {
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
        // Cloning keeps the credentials out of the caller's object.
        TaxiButtonRequest.TaxiEvaluate r = (TaxiButtonRequest.TaxiEvaluate)data.clone();
        r.username = store.userData.userId;
        r.password = store.userData.password;
        r.version = DataManager.bundleVersion;
        r.pushtoken = DataManager.pushToken;
        r.bundleid = DataManager.bundleid;

        newServerCall.requestData = r;

        /*** JDOM Objekt erzeugen ***/

        String xmldata = r.toXML();
        Log.d(TAG,"Anfang XML Daten");
        Log.d(TAG,"XML length: "+xmldata.length());
        Log.d(TAG,"Ende XML Daten");

        // Parses the generated XML back into a JDOM tree so the options element can be added, then
        // pretty-prints it into xmlstring. If parsing fails, xmlstring stays null and the call is
        // still sent.
        SAXBuilder builder = new org.jdom.input.SAXBuilder();
        try {
            Reader reader = new StringReader(xmldata);
            Document document = builder.build(reader);

            this.attachOptionsToRoot(document);

            // Serialize the altered document
            XMLOutputter xmlOutput = new XMLOutputter();
            xmlOutput.setFormat(Format.getPrettyFormat());

            String output = xmlOutput.outputString(document);
            newServerCall.xmlstring = output;

        } catch (java.io.IOException io) {
            System.out.println(io.getMessage());
            Log.d(TAG,"IOException");
        } catch (org.jdom.JDOMException jdomex) {
            System.out.println(jdomex.getMessage());
            Log.d(TAG,"JDOMException");
        }

        /*** Ende JDOM ***/

        this.doRequestServerCall(newServerCall);
    }

    /**
     * Reopens the taxi-selection screen from the city and time saved by
     * doHandleResponse_TaxiEvaluate. savedTime must be decimal millisecond text; null or any other
     * text makes Long.parseLong throw NumberFormatException.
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
     * Clears the DataManager time fields first, whatever the outcome. On any error it also deletes
     * the stored request token. On success it saves the token and opens taxi selection with the
     * city and pickup time.
     */
    void doHandleResponse_TaxiEvaluate(ServerCall serverCall) {
        Log.d(TAG,"doHandleResponse_TaxiEvaluate");

        DataManager.dateTime=null;
        DataManager.strTime=null;

        if (doTestTransportErrorAndShowErrorDialog(serverCall)) {
            DataManager.deleteRequestToken(serverCall.pendingActivity);
        }
        else if (doTestResponseErrorAndShowErrorDialog(serverCall, false)) {
            DataManager.deleteRequestToken(serverCall.pendingActivity);
        }
        else {
            Intent i = new Intent(serverCall.pendingActivity, TaxiWaehlenActivity.class);
            if(serverCall.responseData.taxicall != null) {
                Log.d(TAG,"Requesttoken is: "+serverCall.responseData.taxicall.requesttoken);

                DataManager.saveRequestToken(this,serverCall.responseData.taxicall.requesttoken);
            } else {
                Log.d(TAG,"Taxicall is nil");
            }
            // This is the clone holding the credentials, so its city and pickup time are the
            // values that were sent.
            TaxiButtonRequest.TaxiEvaluate request = (TaxiButtonRequest.TaxiEvaluate)serverCall.requestData;

            // Defaults to now. A pickup time that is present but unparsable also leaves the
            // current time in place.
            long time = System.currentTimeMillis();

            if (request.pickuptime != null) {
                try {
                    time = DateConversion.convertFromIsoTimeString(request.pickuptime).getTime();
                } catch (java.text.ParseException pex) {
                    //ignore
                }
            }
            i.putExtra("city", request.city);
            i.putExtra("time", time);

            // Saved as text in the form ""+time, which is the form startPollingActivity parses
            // back with Long.parseLong.
            DataManager.saveRequestTimeAndCity(serverCall.pendingActivity,new String(""+time),request.city);

            serverCall.pendingActivity.startActivity(i);
        }
    }



    /**
     * Hidden GetTaxis call carrying only credentials. It has no response handler, so its reply
     * only passes the yellow-card check.
     */
    public void abbortGetTaxis() {
        ServerCall newServerCall = new ServerCall();

        TaxiButtonRequest.GetTaxis r = new TaxiButtonRequest.GetTaxis();
        r.username = store.userData.userId;
        r.password = store.userData.password;

        newServerCall.requestData = r;

        this.doRequestHiddenServerCall(newServerCall);
    }

    /**
     * Sends the favourite request in the background and returns to the splash screen. The toast
     * appears right away, without waiting for the server's reply.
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

        String fmt = this.getText(R.string.TOAST_Taxi_StoredAsFavourite).toString();
        String txt = String.format(fmt, taxi.nickName);
        Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
    }


    /**
     * Same pattern as startSetFavorite. A clone of the report receives the credentials, so the
     * caller's object keeps none.
     */
    public void startReportMisuse(TaxiButtonRequest.Misuse missuse, Store.Taxi taxi) {
        ServerCall newServerCall = new ServerCall();

        TaxiButtonRequest.Misuse r = (TaxiButtonRequest.Misuse)missuse.clone();
        r.userid = store.userData.userId;
        r.password = store.userData.password;

        newServerCall.requestData = r;

        this.doRequestHiddenServerCall(newServerCall);

        doStartSplashActivity();

        String fmt = this.getText(R.string.TOAST_Taxi_SendMisuse).toString();
        String txt = String.format(fmt, taxi.nickName);
        Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
    }



    /*** GetTaxis ***/



    public void startGetTaxis(TaxiWaehlenActivity pendingActivity) {
        // Hidden polling call. Only TaxiWaehlenActivity can start it, and
        // doHandleResponse_GetTaxis relies on that for its cast.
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

        this.doRequestHiddenServerCall(newServerCall);
    }


    private void doHandleResponse_GetTaxis(ServerCall serverCall) {
        // While a blocking call is outstanding, polling replies are dropped.
        if ((pendingServerCall != null) && (pendingServerCall != serverCall)) {
            Log.v(TAG,"Ignore doHandleResponse_GetTaxis other event pending");
            return;
        }

        // A reply for a screen that is no longer in front is dropped, so a late poll never updates
        // a paused or finished activity.
        if (myTopActivity!=serverCall.pendingActivity) {
            Log.v(TAG,"Ignore doHandleResponse_GetTaxis screen not active");
            return;
        }

        TaxiWaehlenActivity tcA = ((TaxiWaehlenActivity) serverCall.pendingActivity);

        tcA.handleGetTaxis(serverCall.responseData);

    }


    /**
     * Adds or updates the taxi in the local history and shows a confirmation dialog. No server
     * call is made here; OK returns to the splash screen.
     */
    public void startCallTaxi(final Activity pendingActivity, Store.Taxi taxi) {

        this.doAddTaxi(taxi);

        String message = String.format(""+this.getText(R.string.Alert_SelectTaxiConfirmation_Message), taxi.nickName);

        new AlertDialog.Builder(pendingActivity)
                .setTitle(R.string.Alert_SelectTaxiConfirmation_Title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.Button_OK,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doStartSplashActivity();
                            }
                        }
                )
                .show();
    }

    private void doHandleResponse_CallTaxi(ServerCall serverCall) {

    }

    //**********************  Profil-Screen ***********************

    public void startSetUserData(Activity activity, Store.UserData userData) {
        // Blocking profile update. Its requesttype stays ERequestTypeOther, and the request
        // carries only the device id and personal fields.
        ServerCall newServerCall = new ServerCall();
        newServerCall.busyDialogMessageResId = R.string.BusyMsg_UpdateProfile;
        newServerCall.pendingActivity = activity;
        newServerCall.responseHandler = new ServerResponseHandler() {
            @Override
            public void handleServerResponse(ServerCall serverCall) {
                doHandleResponse_UserData(serverCall);
            };
        };
        newServerCall.originalRequestData = userData;

        TaxiButtonRequest.Register r = new TaxiButtonRequest.Register();
        r.deviceid = this.getDeviceID();
        r.firstname = userData.foreName;
        r.lastname = userData.lastName;
        r.phone = userData.phone;
        newServerCall.requestData = r;

        this.doRequestServerCall(newServerCall);
    }

    /**
     * After a successful reply, the edited object replaces the stored user data. It first takes
     * over the existing credentials and push data, so store.userData must already exist.
     */
    void doHandleResponse_UserData(ServerCall serverCall) {
        Store.UserData newUserData = (Store.UserData)serverCall.originalRequestData;

        if (doTestTransportErrorAndShowErrorDialog(serverCall)
                || doTestResponseErrorAndShowErrorDialog(serverCall, false)) {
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
     * favorits and favcounters are parallel lists: index i of one belongs to index i of the other.
     * Both are sorted together by counter, highest first. If either list is missing or the sizes
     * differ, the method returns without changing or saving anything.
     */
    public void sortFavorites() {
        Store myStore = getStore();
        if(myStore.favorits == null || myStore.favcounters == null)
            return;

        List<Store.FavouriteLocation> favs = myStore.favorits;
        List<Store.Haeufigkeit> fcts = myStore.favcounters;
        int anzahlfavorits = favs.size();
        int anzahlcounter = fcts.size();

        /* Wenn Anzahl verschieden, dann return */

        if(anzahlfavorits!=anzahlcounter)
            return;


        Log.d(TAG,"Unsortierte Liste");


        for(int a=0;a<anzahlfavorits; a++) {
            Store.FavouriteLocation loc = favs.get(a);
            Store.Haeufigkeit ha = fcts.get(a);
            if(loc == null || ha == null)
                continue;

            Log.d(TAG,loc.city+" "+loc.street+" "+loc.streetNumber+" "+ha.counter);
        }




        boolean unsortiert = true;

        // Bubble sort that swaps both lists in step and repeats until a full pass makes no swap.
        // Counters [1,3,2] become [3,1,2], then [3,2,1], and a further pass confirms the order.
        // Equal counters are never swapped, so ties keep their order.
        while(unsortiert) {
            unsortiert = false;

            for (int i=0; i<fcts.size()-1; i++) {
                Store.Haeufigkeit fct = fcts.get(i);
                Store.Haeufigkeit next_fct = fcts.get(i + 1);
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

        // Saves even when nothing moved.
        this.doStoreAppData();

        for(int a=0;a<anzahlfavorits; a++) {
            Store.FavouriteLocation loc = favs.get(a);
            Store.Haeufigkeit ha = fcts.get(a);
            if(loc == null || ha == null)
                continue;

            Log.d(TAG,loc.city+" "+loc.street+" "+loc.streetNumber+" "+ha.counter);
        }
    }

    /**
     * Counts how often an address is used. A known address only has its counter raised. A new one
     * is appended to both lists at the same index, with count 1, then saved and confirmed with a
     * toast. Sorting runs in both cases, and for a raised count it is the only path that saves the
     * change.
     */
    public void addFavoriteLocation(Store.FavouriteLocation newLocation) {
        Log.d(TAG,"addFavoriteLocation");
        Store.FavouriteLocation add = newLocation.clone();
        Store myStore = getStore();
        if (myStore.favorits == null) {
            myStore.favorits = new ArrayList<Store.FavouriteLocation>(10);
        }
        if(myStore.favcounters == null) {
            myStore.favcounters = new ArrayList<Store.Haeufigkeit>(10);
        }

        List<Store.Haeufigkeit> fcts = myStore.favcounters;
        int anzahlcounter = fcts.size();

        // Addresses with a missing or empty street, number or city are not recorded.
        if (newLocation == null || newLocation.street == null || newLocation.streetNumber == null || newLocation.city == null
                || newLocation.street.equals("") || newLocation.streetNumber.equals("") || newLocation.city.equals("")) return;

        // The key is the three fields joined without a separator: "Main St", "5", "Springfield"
        // gives "Main St5Springfield". checkFavListCompatibility builds keys the same way.
        String identifier = (newLocation.street+newLocation.streetNumber+newLocation.city);

        boolean gefunden = false;

        /* Count hochzählen */

        for(int j=0; j<anzahlcounter; j++){
            Store.Haeufigkeit fct = fcts.get(j);
            if(fct == null)
                continue;

            // The loop does not stop at the first match, so every counter with this key is raised.
            if(fct.identifier.equals(identifier)) {
                gefunden = true;
                fct.counter=fct.counter+1;
                Log.d(TAG,"Erhoeht: "+fct.identifier+" auf "+fct.counter);
            }
        }

        /* Neuen Counter hinzufügen */

        if(!gefunden){

            Store.Haeufigkeit newfavcounter = new Store.Haeufigkeit();
            newfavcounter.identifier=identifier;
            newfavcounter.counter=1;

            myStore.favorits.add(add);
            myStore.favcounters.add(newfavcounter);
            Log.d(TAG,"Neu: "+newfavcounter.identifier+" auf "+newfavcounter.counter);
            this.doStoreAppData();
            String fmt = this.getText(R.string.TOAST_Location_StoredAsFavourite).toString();
            String txt = String.format(fmt, add.street+" "+add.streetNumber);
            Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
        }

        /* Sortieren */
        this.sortFavorites();
    }

    /*
        Gleicht die Favoriten mit den Eintraegen der Haeufigkeitsliste ab und
        legt fehlende Zaehler an.
    */


    public void checkFavListCompatibility() {
        // The first two lines also create empty lists when either one is missing.
        Log.d(TAG,"Compatibility-Check");
        Store myStore = getStore();

        if(myStore.favorits == null)  myStore.favorits = new ArrayList<Store.FavouriteLocation>(10);
        if(myStore.favcounters == null) myStore.favcounters = new ArrayList<Store.Haeufigkeit>(10);

        List<Store.FavouriteLocation> favs = myStore.favorits;
        List<Store.Haeufigkeit> fcts = myStore.favcounters;
        int anzahlfavorits = favs.size();
        // The counter count is read once, so counters appended during this run are not searched
        // again. Two identical favourites that both lack a counter each receive one.
        int anzahlcounter = fcts.size();

        /* Für alle Favoriten wird geschaut ob sie auch in der Häufigkeitsliste sind. */
        for (int i=0; i<anzahlfavorits; i++) {
            Store.FavouriteLocation loc = favs.get(i);
            if(loc == null || loc.street == null || loc.streetNumber == null || loc.city == null)
                continue;
            // Uses the same key format as addFavoriteLocation, so existing counters are
            // recognised.
            String identifier = (loc.street+loc.streetNumber+loc.city);
            boolean gefunden = false;
            /* Erst schauen ob schon in der Liste drin */
            for(int j=0; j<anzahlcounter; j++){
                Store.Haeufigkeit fct = fcts.get(j);
                if(fct == null)
                    continue;
                if(fct.identifier.equals(identifier))
                    gefunden = true;
            }
            /* Wenn nicht vorhanden, dann neu mit count = 1 */
            if(!gefunden){
                Store.Haeufigkeit newfavcounter = new Store.Haeufigkeit();
                newfavcounter.identifier=identifier;
                newfavcounter.counter=1;
                myStore.favcounters.add(newfavcounter);
                Log.d(TAG,"Neu: "+newfavcounter.identifier+" auf "+newfavcounter.counter);
            }

        }
        // Neues Counter Array speichern //
        this.doStoreAppData();
        // Sortieren //
        this.sortFavorites();
    }


    /**
     * Matches taxis by nickId. A known taxi takes the new phone and nickname, and its lastTour
     * only moves forward in time. An unknown taxi is appended as a clone. The result is always
     * saved. When a match is found, both lastTour values must be set for the before() call.
     */
    public void doAddTaxi(Store.Taxi newTaxi) {
        Store.Taxi add = newTaxi.clone();
        boolean inList = false;
        Store myStore = getStore();
        if (myStore.taxis != null) {
            int count = myStore.taxis.size();
            for (int i=0; i<count; i++) {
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
     * Cache filled by getStore. All user data, favourites and taxis are changed on this object and
     * reach the file only through doStoreAppData.
     */
    private Store store;

    public void storeAppData() {
        this.doStoreAppData();
    }

    /**
     * Rewrites the whole file from the in-memory store. If no store has been loaded, nothing is
     * written. File errors are printed and otherwise ignored.
     */
    private void doStoreAppData() {
        if (this.store != null) {
            try {
                FileOutputStream fos = this.openFileOutput(STORE_FILE_NAME, Context.MODE_PRIVATE);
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
     * Reads the file only on the first call. Any failure, such as a missing file on first launch
     * or a parse error, leads to an empty Store, so the result is never null and later calls reuse
     * the cached object.
     */
    public Store getStore() {

        if (this.store == null) {
            Store newStore  = null;



            try {

                FileInputStream fis = this.openFileInput(STORE_FILE_NAME);

                newStore = Store.parseXML(fis);
                fis.close();
            } catch (Exception e)
            {
            e.printStackTrace();
            }

            if (newStore==null) {
                newStore = new Store();
            }

            this.store = newStore;
        }

        return this.store;
    }

    //**********************  Service-Calls ***********************

    private String deviceID;

    /**
     * The id is cached after the first call. When the telephony id is missing or all zeros, a
     * generated "Emulator" plus timestamp id is used instead. It is stored in preferences so that
     * later launches reuse it.
     */
    public String getDeviceID() {
        if (this.deviceID == null)
        {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            this.deviceID = tm.getDeviceId();
            Log.i(TAG,"deviceID="+this.deviceID);
            if (this.deviceID == null || this.deviceID.equals("000000000000000")) {
                // This preference file is named after the class's simple name, which it shares
                // with the yellow-card counter; it is separate from PREFS_NAME.
                SharedPreferences pref=this.getSharedPreferences(this.getClass().getSimpleName(), MODE_PRIVATE);
                this.deviceID = pref.getString("deviceID", null);
                Log.i(TAG,"pref.deviceID="+this.deviceID);
                if (this.deviceID == null) {
                    SharedPreferences.Editor ed = pref.edit();
                    // A generated id is "Emulator" followed by the current time in milliseconds.
                    // Committing it keeps the same id across launches.
                    this.deviceID = "Emulator" + System.currentTimeMillis();
                    ed.putString("deviceID", this.deviceID);
                    ed.commit();
                }
            }
            Log.i(TAG,"deviceID="+this.deviceID);
        }
        return this.deviceID;
    }

    /**
     * The service may call this from another thread, so all handling is posted to the main thread.
     */
    public void processServerResponse(final ServerCall serverCall) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only the outstanding blocking call has a busy dialog to close. The slot is
                // cleared before the handler runs, so the handler can start the next blocking call
                // without triggering the Error in doRequestServerCall.
                if (serverCall == TaxiApplication.this.pendingServerCall) {
                    serverCall.busyDialog.dismiss();
                    TaxiApplication.this.pendingServerCall = null;
                }
                if (serverCall.responseHandler != null)
                    serverCall.responseHandler.handleServerResponse(serverCall);

                // Runs for every reply, including hidden calls without a handler, so a yellow-card
                // change is noticed whichever request brought it.
                doCheckYellowCard(serverCall.responseData);
            }
        });
    }

    //**********************  Notifications/Push ***********************

    private void doCheckYellowCard(TaxiButtonResponse response) {


        // Compares the server's yellow-card count with the last stored count and stores any
        // change. Only an increase raises a notification: stored 1 and new 2 notifies, while new 0
        // is saved silently, and a later 1 would notify again.
        if ((response == null)
                || (response.yellowCardCount == null))
            return;


        int newYellowCardCount = response.yellowCardCount;
        SharedPreferences pref = getSharedPreferences(getClass().getSimpleName(), MODE_PRIVATE);
        int oldYellowCardCount = pref.getInt("yellowCardCount", 0);

        if (newYellowCardCount != oldYellowCardCount) {
            SharedPreferences.Editor ed = pref.edit();
            ed.putInt("yellowCardCount",newYellowCardCount);
            ed.commit();

            if (newYellowCardCount > oldYellowCardCount) {
                CharSequence statusTitle = this.getText(R.string.Notifification_YellowCardReceived_StatusTitle);
                CharSequence notificationTitle = this.getText(R.string.Notifification_YellowCardReceived_Title);
                CharSequence notificationMessage = this.getText(R.string.Notifification_YellowCardReceived_Message);
                CharSequence longTitle = this.getText(R.string.Alert_YellowCardReceived_Title);
                CharSequence longMessage = this.getText(R.string.Alert_YellowCardReceived_Message);
                CharSequence longButton = this.getText(R.string.Button_OK);

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                Notification notification = new Notification(R.drawable.icon_push_notification, statusTitle, System.currentTimeMillis());
                // The notification disappears once the user taps it.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                // DEFAULT_ALL sets every default bit, so sound, vibration and lights all use the
                // system defaults.
                notification.defaults = Notification.DEFAULT_ALL;
                Intent notificationIntent = new Intent(this, MessageActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("titel", longTitle)
                        .putExtra("message", longMessage)
                        .putExtra("button", longButton);
                // The yellow-card and push notifications both use request code 0 and intents for
                // MessageActivity, which count as equal intents, so they share one PendingIntent.
                // FLAG_UPDATE_CURRENT makes the newest extras replace the older ones.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notification.setLatestEventInfo(this, notificationTitle, notificationMessage, contentIntent);
                // The fixed id makes a new yellow card replace the previous notification instead
                // of adding a second one.
                notificationManager.notify(NOTIFICATION_ID_YELLOW_CARD, notification);
            }
        }
    }

    /**
     * With a visible screen, the message is shown as a dialog on it. In the background it becomes
     * a notification that opens MessageActivity with the text.
     */
    private void doHandlePushMessage(TaxiButtonResponse.PushMessage pushMsg) {
        Log.d(TAG,"doHandlePushMessage");
        if (this.myTopActivity != null) {
            new AlertDialog.Builder(this.myTopActivity)
                    .setMessage(pushMsg.message)
                    .setPositiveButton(R.string.Button_OK, null)
                    .show();
        } else {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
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

    static final int NOTIFICATION_ID_PUSH_AVAILABLE = 10;

    /**
     * Posts to the main thread, because the dialog or notification must be created there.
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
     * Each notification kind has its own id, so notify and cancel only replace or remove that
     * kind.
     */
    static final int NOTIFICATION_ID_TAXI_PUSH = 1;
    static final int NOTIFICATION_ID_YELLOW_CARD = 2;
    static final int NOTIFICATION_ID_PUSH_ERROR = 3;

    /**
     * Reconnect delay in milliseconds. It grows with each failed push connection and is reset when
     * a connection succeeds.
     */
    private int retryPushConnectionDelay;

    /**
     * On connect, it clears the error notification, resets the backoff and starts the regular
     * keep-alive timer. On loss, and only for users with push data, it waits one more minute per
     * failure, up to 30 minutes, and uses that delay as the keep-alive timer.
     */
    private void doHandlePushConnectionEvent(boolean isConnected) {
        Log.d(TAG,"doHandlePushConnectionEvent isConnected="+isConnected);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (isConnected) {
            notificationManager.cancel(NOTIFICATION_ID_PUSH_ERROR);
            retryPushConnectionDelay = 0;
            this.tService.startKeepAliveTimer(TaxiService.PUSH_KEEP_ALIVE_INTERVALL);
        } else {
            if (this.getPushRegistrationData() != null) {
                // Three failures in a row give 180000 ms. From the thirtieth failure on, the cap
                // below keeps it at 1800000.
                this.retryPushConnectionDelay += 1*60*1000L;
                if (this.retryPushConnectionDelay>1800000)
                    this.retryPushConnectionDelay = 1800000;
                Log.d(TAG,"try reconnect in after="+this.retryPushConnectionDelay);
                // After processServiceDestroyed the service is gone, so only the delay grows and
                // no timer is started.
                if (this.tService != null)
                    this.tService.startKeepAliveTimer(retryPushConnectionDelay);
                notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
                Notification notification = new Notification(R.drawable.ic_push_error, this.getText(R.string.Notification_StatusTitle_PUSH_ERROR), System.currentTimeMillis());
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                Intent notificationIntent = new Intent(this, TaxiService.class);
                PendingIntent contentIntent = PendingIntent.getService(this, 0, notificationIntent, 0);
                notification.setLatestEventInfo(this, this.getText(R.string.Notification_Title_PUSH_ERROR), this.getText(R.string.Notification_Message_PUSH_ERROR), contentIntent);
            }
        }
    }

    /**
     * An ongoing notification cannot be swiped away and stays until cancelled here with show
     * false. Tapping it opens MainActivity.
     */
    public void showPermanentPushNotification(boolean show) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (show) {
            Notification notification = new Notification(R.drawable.icon_push_notification, this.getText(R.string.Notification_StatusTitle_PUSH_AVAILABLE), 0L);
            notification.flags |= Notification.FLAG_ONGOING_EVENT;

            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            notification.setLatestEventInfo(this, this.getText(R.string.Notification_Title_PUSH_AVAILABLE), this.getText(R.string.Notification_Message_PUSH_AVAILABLE), contentIntent);
            notificationManager.notify(NOTIFICATION_ID_PUSH_AVAILABLE, notification);
        } else {
            notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
        }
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
     * The service reports itself here once it exists. The outstanding blocking call is sent now.
     * If that call had already gone out through an earlier service instance, it is sent again.
     */
    public void processServiceCreated(TaxiService service) {
        Log.i(TAG,"onServiceConnected");
        this.tService = service;
        if (this.pendingServerCall != null) {
            this.tService.sendRequest(this.pendingServerCall);
        }
    }

    /**
     * Returns null when there is no user data or no push data, that is, before a successful
     * registration. Reconnect handling checks this to decide whether to act.
     */
    public TaxiButtonResponse.AndroidPushRegistrationData getPushRegistrationData() {
        Store myStore = getStore();
        TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData = null;
        if (myStore.userData != null && myStore.userData.androidPushRegistrationData != null) {
            Log.d(TAG,"deviceid:"+myStore.userData.androidPushRegistrationData.deviceid);
            Log.d(TAG,"server:"+myStore.userData.androidPushRegistrationData.xmppserver);
            Log.d(TAG,"service:"+myStore.userData.androidPushRegistrationData.xmppservice);
            Log.d(TAG,"id:"+myStore.userData.androidPushRegistrationData.xmppid);
            Log.d(TAG,"port:"+myStore.userData.androidPushRegistrationData.xmpport);
            androidPushRegistrationData = myStore.userData.androidPushRegistrationData;
        }
        return androidPushRegistrationData;

    }

    /**
     * Losing the service counts as a lost push connection for users with push data, so the
     * reconnect delay grows.
     */
    public void processServiceDestroyed() {
        this.tService = null;
        if (getPushRegistrationData() != null) {
            doHandlePushConnectionEvent(false);
        }
    }

    /**
     * Walks the providers in the order getAllProviders returns them and uses the first one with a
     * last-known fix. That fix is turned into an address by Geocoder, which performs a blocking
     * lookup. If no address comes back, a bare location with coordinates and accuracy is returned
     * instead. With no fix from any provider the result is null.
     */
    public Store.FavouriteLocation getCurrentLocation() {
        Store.FavouriteLocation currentLoc = null;

        LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        List<String> l = lman.getAllProviders();
        for (final String s : l) {
            Location loc = lman.getLastKnownLocation(s);
            // A fix at exactly latitude 0 and longitude 0 is treated as unusable.
            if ((loc != null) && ((loc.getLongitude() != 0) || (loc.getLatitude() != 0))) {
                Geocoder coder = new Geocoder(this.getApplicationContext());
                List<Address> results;
                try {
                    results = coder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                    if (results != null && results.size() > 0) {
                        Address a = results.get(0);
                        currentLoc = Store.makeFavouriteLocation(a);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (currentLoc == null) {
                    currentLoc = new Store.FavouriteLocation();
                    // The cast truncates the accuracy in metres, so 12.7 becomes 12.
                    currentLoc.accuracy = (int) loc.getAccuracy();
                    currentLoc.latitude = loc.getLatitude();
                    currentLoc.longitude = loc.getLongitude();
                }

                // Only the first usable provider is consulted, even if its address lookup failed.
                break;
            }
        }

        return currentLoc;
    }



    /**
     * Carries one request from construction, through sending and the reply, to its handler. The
     * start* methods fill it in, and the service fills in transportError and responseData.
     */
    public static class ServerCall {
        /**
         * Owner of the busy and error dialogs, and the screen that handlers check or start
         * activities from.
         */
        Activity pendingActivity;
        /**
         * Set only by doRequestServerCall, so hidden calls keep null here.
         */
        AlertDialog busyDialog;

        /**
         * When both are set, the string is shown instead of the resource id.
         */
        String busyDialogMessage;
        int busyDialogMessageResId;

        /**
         * The caller's own object, not the request built from it, so handlers can update the data
         * the caller passed in.
         */
        Object originalRequestData;

        /**
         * Null for fire-and-forget calls; processServerResponse then only runs the yellow-card
         * check.
         */
        ServerResponseHandler responseHandler;
        public int requesttype = ERequestTypeOther;
        /**
         * Anything other than NO_ERROR makes doTestTransportErrorAndShowErrorDialog show the exit
         * dialog. The response check also sets ERROR_PARSE_RESPONSE here itself.
         */
        public TransportError transportError;
        public TaxiButtonRequest.RequestBase requestData;
        public TaxiButtonResponse responseData;
        /**
         * Filled only by startTaxiEvaluate, with the request XML that includes the dynamic
         * options.
         */
        public String xmlstring;

        public static enum TransportError {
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
     * Called on the main thread from processServerResponse after the busy dialog has been handled.
     */
    interface ServerResponseHandler {
        public void handleServerResponse(ServerCall serverCall);
    }
}
