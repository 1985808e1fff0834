/*
 * Acts as the app-wide controller between the screens and the background TaxiService. It keeps one
 * Store of user data, favourite locations and taxi history, loads it lazily from a private XML
 * file and rewrites the whole file after each change. Outgoing work becomes a ServerCall or a
 * geocoding URL that is handed to the service. Server responses, push messages and push-connection
 * changes come back through the process* methods, which post them to the main-thread handler.
 * There they show dialogs when an activity is recorded as foreground, post notifications
 * otherwise, and start the next screen. At most one ServerCall with a busy dialog may be pending
 * at a time, and it is sent again in processServiceCreated if the service was not running yet.
 */
package com.elledor.tb3;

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
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.elledor.tb3.activities.MainActivity;
import com.elledor.tb3.activities.MessageActivity;
import com.elledor.tb3.activities.OverviewActivity;
import com.elledor.tb3.activities.RegistrationActivity;
import com.elledor.tb3.activities.SplashActivity;
import com.elledor.tb3.activities.TaxiWaehlenActivity;
import com.elledor.tb3.service.TaxiButtonRequest;
import com.elledor.tb3.service.TaxiButtonResponse;
import com.elledor.tb3.service.TaxiService;
import com.elledor.tb3.utils.DateConversion;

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
 * getInstance casts the application context to this class, so the app must run with it as its
 * Application. A single instance then lives for the whole process, and its fields are the state
 * that every activity and the service share.
 */
public final class TaxiApplication extends Application {
	
	/**
	 * Read through the no-argument getSharedPreferences overload. getDeviceID and
	 * doCheckYellowCard use a different preferences file, named after this class's simple name.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";
	public static final String TREE_NAME = "dynoptions";
	
	public static final boolean DEBUG = true;

	private static final String TAG = "Taxi-eng";
	/**
	 * Also used as the delay in makeSplashInvisible, so the splash screen stays up for 4000 ms
	 * before skipSplashActivity decides where to go.
	 */
	public static final int Interval_CheckContract = 4000;
	public static final int Interval_PositionRequest = 5000;
	public static final int Interval_RadarRequest = 5000;
	
	public static final int TimeoutInterval = 15000;
	
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";
	public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
	
	/**
	 * Codes passed to doHttpRequest with each URL and handed back to parseHTTPResponse, which uses
	 * them to pick the broadcast. Codes 0 and 1 are reverse lookups (coordinates to address);
	 * codes 2 and 3 are forward lookups (address to coordinates).
	 */
	public static final int RequestType_YahooReverseGeocoding = 0;
    public static final int RequestType_OSMReverseGeocoding = 1;
    public static final int RequestType_YahooGeocoding = 2;
    public static final int RequestType_OSMGeocoding = 3;
    
    public static final int ResponseType_Radar = 1;
    
    /**
     * Static and overwritten in onCreate with 7 and 22111, so any value set elsewhere lasts only
     * until the next process start.
     */
    public static int radarreichweite;
    public static int zipcode;
    /**
     * m_AllowRadar is the gate checked by getRadarInfo; stopRadarInfo clears it and resetRadarInfo
     * sets it again. m_RadarRunning is reset whenever the gate blocks a request.
     */
    private boolean m_AllowRadar;
    private boolean m_RadarRunning;
	
	/**
	 * Stored in ServerCall.requesttype. Calls that never set it keep ERequestTypeOther (-1), which
	 * is the field's default.
	 */
	public static final int ERequestTypeTaxiCall = 1;
	public static final int ERequestTypePollingTaxi = 2;
	public static final int ERequestTypeRegistration = 3;
	
	public static final int ERequestTypeOther = -1;
	
	/**
	 * flagPolling is only logged in this class. splashactive is read when the delayed
	 * skipSplashActivity timer fires, so a false value at that moment cancels the automatic jump.
	 */
	public static int flagPolling = 0;
	public static boolean splashactive = false;

	
	/* Konstanten für Push Notifications */
	static final int NOTIFICATION_ID_TAXI_PUSH = 1;	
	/**
	 * Each notification kind has its own ID. A newer notification of the same kind replaces the
	 * older one, and cancel() removes just that kind, for example when a connection success clears
	 * only the push-error entry.
	 */
	static final int NOTIFICATION_ID_YELLOW_CARD = 2;
	static final int NOTIFICATION_ID_PUSH_ERROR = 3;
	static final int NOTIFICATION_ID_PUSH_AVAILABLE = 10;
	
	
	/**
	 * Non-null exactly while setWakeLock(true) holds the lock. The null check keeps repeated calls
	 * from acquiring it twice or releasing it twice.
	 */
	private PowerManager.WakeLock pushWakeLock;
	
	/**
	 * Private app file holding the whole Store as XML. getStore reads it once per process and
	 * doStoreAppData overwrites it in full.
	 */
	private static final String STORE_FILE_NAME = "TaxiButtonData.xml";

	/*Yahoo-Appid*/
	final String YAHOOAPPID = new String("YOUR_YAHOO_APP_ID");
	
	/**
	 * Cached result of getDeviceID; it is resolved once and then reused for every registration
	 * request.
	 */
	private String deviceID;

	/**
	 * Loaded lazily by getStore. Methods that read this.store directly, such as startTaxiEvaluate
	 * and startGetTaxis, rely on onCreate having already called getStore, and they also need
	 * userData to be present, meaning the user is registered.
	 */
	private Store store;
	
    /**
     * The single call that has a visible busy dialog. It is set in doRequestServerCall and cleared
     * in processServerResponse; while it is set, GetTaxis responses for any other call are
     * ignored.
     */
    ServerCall pendingServerCall;
    /**
     * Set in processServiceCreated and cleared in processServiceDestroyed. While it is null,
     * requests only trigger startService and are not sent.
     */
    private TaxiService tService;
    /**
     * Reconnect delay in milliseconds. Each push-connection failure raises it by one minute, up to
     * 30 minutes, and a successful connection resets it to 0.
     */
    private int retryPushConnectionDelay;

   private long timeLastVersionCheck;

    /**
     * Created with the default constructor, so it is bound to the main looper on which the
     * Application object is built. The process* methods post to it so that dialogs, notifications
     * and activity starts run on the UI thread.
     */
    public final Handler handler = new Handler();

    public DataManager datamanager = new DataManager();
    
    /**
     * Static location shared across screens. onCreate seeds it with latitude 53 and longitude 10;
     * doRequestYahooGeocoding and doRequestOSMGeocoding build their queries from its street,
     * streetNumber and city.
     */
    public static Store.FavouriteLocation currentLocation = new Store.FavouriteLocation();

    
    /**
     * The activity most recently resumed, or null when none is in front. Dialogs need it as their
     * context, and a null value makes push messages and red cards fall back to notifications or be
     * skipped.
     */
    Activity myTopActivity;

    /**
     * Records the resumed activity as the one that dialogs and skipSplashActivity will use.
     */
    public static void handleTopActivityResumed(Activity activity) {
    	TaxiApplication self = TaxiApplication.getInstance(activity);
    	self.myTopActivity=activity;
    	Log.d(TAG, "handleTopActivityResumed");
    	Log.d(TAG, "FlagPolling: " + flagPolling);
    }

    /**
     * Clears the record only if the paused activity is the recorded one. That way, a pause
     * arriving after another activity has already resumed does not wipe the newer record.
     */
    public static void handleTopActivityPaused(Activity activity) {
    	TaxiApplication self = TaxiApplication.getInstance(activity);
    	Log.d(TAG, "handleTopActivityPaused");
    	if(self.myTopActivity==activity) {
    		self.myTopActivity=null;
        	Log.d(TAG, "myTopActivity = null");
    	}
    }

    /**
     * Runs on the handler once the makeSplashInvisible delay has passed, and does nothing if the
     * splash is no longer active. Without a DataManager token it opens OverviewActivity; with one
     * it reopens the polling screen through startPollingActivity. Both starts use myTopActivity,
     * so that field must be non-null when the timer fires.
     */
    public void skipSplashActivity(){
		Log.d(TAG, "skipSplashActivity - Timer fires");
		if (splashactive == true){
			Log.d(TAG, "start Overview on top of SplashActivity");
    	
			if ( DataManager.token == null){
				myTopActivity.startActivity( new Intent(myTopActivity,OverviewActivity.class));
			} else{
				startPollingActivity(myTopActivity);
			}
		}
	}
	
	/**
	 * Only schedules the check. The decision is taken when the timer fires, so any change to
	 * splashactive or to the token during the 4000 ms wait still counts.
	 */
	public void makeSplashInvisible(){
		Log.d(TAG, "makeSplashInvisible - StartTimer");
	    // After Interval_CheckContract ms; by then myTopActivity must be set, because
	    // skipSplashActivity starts activities from it.
	    handler.postDelayed(new Runnable() {
	       public void run() {
	    	   skipSplashActivity();
	       }
	     }, Interval_CheckContract);
	}
	
    /**
     * Seeds the shared static defaults, then loads the Store before starting the service so that
     * code reading this.store directly finds it already set. The device ID is resolved here once
     * and then served from its cache.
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
        Log.d(TAG,""+devid);
    }
   
    /**
     * Overload that always opens the PREFS_NAME file in private mode.
     */
    public SharedPreferences getSharedPreferences(){
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return settings;
    }
    
    /**
     * Blocks the radar gate so that a later getRadarInfo call returns early.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d(TAG, "Terminating App");
		stopRadarInfo();
    }

    /**
     * startService creates TaxiService only if it is not already running; a repeated call just
     * delivers another start command. This makes the method fine to call whenever the service
     * reference is missing.
     */
    private void doStartService() {
        Log.i(TAG, "doStartService");
        startService(new Intent(this, TaxiService.class));
    }
    /**
     * Gate for radar requests: when m_AllowRadar is false, it marks the radar as not running and
     * returns at once.
     */
    public void getRadarInfo(){
		if (m_AllowRadar == false){
			Log.d(TAG, "getRadarInfo blocked");
			m_RadarRunning = false;
		    return;
		}
	}
	public void resetRadarInfo(){
		Log.d(TAG, "resetRadarInfo");
		m_AllowRadar = true;
	}
	public void stopRadarInfo(){
		Log.d(TAG, "stopRadarInfo");
		m_AllowRadar = false;
	}
    /**
     * Static entry point for activities; it resolves the application instance from the given
     * activity.
     */
    public static void startSplashActivity(Activity activity) {
        TaxiApplication self = TaxiApplication.getInstance(activity);
        self.doStartSplashActivity();
    }

    /**
     * NEW_TASK is required because the start comes from the Application context rather than from
     * an activity. CLEAR_TOP finishes any activities above an existing SplashActivity, so the
     * splash screen becomes the top again instead of a second copy being stacked.
     */
    private  void doStartSplashActivity() {
      startActivity(new Intent(this, SplashActivity.class)
      		.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      		.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
      );
  	}

    /**
     * Only one dialog-bearing call may be outstanding, and a second one throws Error rather than
     * being queued. The non-cancelable busy dialog prevents the user from starting another call
     * until processServerResponse dismisses it.
     */
    private void doRequestServerCall(ServerCall newServerCall) {
        if (pendingServerCall != null)
            throw new Error("this.pendingServerCall!=null");

        if (newServerCall != null) {
            // create busyDialog
            AlertDialog.Builder adb = new AlertDialog.Builder(newServerCall.pendingActivity);
            adb.setCancelable(false);
            // A literal busyDialogMessage takes precedence; busyDialogMessageResId is used only
            // when no literal is set.
            if (newServerCall.busyDialogMessage != null) {
                adb.setMessage(newServerCall.busyDialogMessage);
            } else {
                adb.setMessage(newServerCall.busyDialogMessageResId);
            }
            newServerCall.busyDialog = adb.show();
        }
        // If the service is not up yet, the call is only remembered in pendingServerCall below,
        // and processServiceCreated sends it once the service exists.
        if (tService == null) {
            Log.i(TAG, "doRequestServerCall this.tService==null");
            doStartService();
        } else {
            tService.sendRequest(newServerCall);
        }
        // Set in both branches, so the call is still known to processServerResponse and to
        // processServiceCreated.
        pendingServerCall = newServerCall;
    }

    /**
     * The coordinates are appended with Java's default double-to-string conversion, so 53.55 and
     * 9.99 become the text 53.55,9.99. The JSON answer is broadcast by parseHTTPResponse under
     * ACTION_BROADCASTREVGEO.
     */
    public void doRequestYahooReverseGeocoding(double lat, double lng){
        String request = new String("https://where.yahooapis.com/geocode?location="+lat+","+lng+"&flags=J&gflags=R&appid="+ YAHOOAPPID);
        this.doHttpRequest(request,RequestType_YahooReverseGeocoding);
    }

    /**
     * Same flow as the Yahoo variant, but with the OSM type code. The answer comes back through
     * the same reverse-geocoding broadcast, so receivers cannot tell the two sources apart.
     */
    public void doRequestOSMReverseGeocoding(double lat, double lng){
        //Request Format: https://nominatim.openstreetmap.org/reverse?format=json&lat=<lat>&lon=<lon>&zoom=18&addressdetails=1
        String request = new String("https://nominatim.openstreetmap.org/reverse?format=json&lat="+lat+"&lon="+lng+"&zoom=18&addressdetails=1");
        this.doHttpRequest(request,RequestType_OSMReverseGeocoding);
    }


    /**
     * Requires currentLocation.street to be non-null because replaceAll is called on it. After the
     * URL is built, every remaining space in it, including those in the house number or city, is
     * replaced by a plus sign as well.
     */
    public void doRequestYahooGeocoding(){
    Log.d(TAG, "doRequestYahooGeocoding");
        String street = currentLocation.street.replaceAll(" ", "+");
        Log.d(TAG, "Street: " + street);
        Log.d(TAG, "Streetnumber: " + currentLocation.streetNumber);
        Log.d(TAG, "City: " + currentLocation.city);
        String request = new String("https://where.yahooapis.com/geocode?house=" + currentLocation.streetNumber + "&street="+ street + "&city="+ currentLocation.city + "&country=DE&flags=J&appid=" + YAHOOAPPID).replaceAll(" ", "+");
    Log.d(TAG, "Request: " + request);
    this.doHttpRequest(request, RequestType_YahooGeocoding);

    }

    /**
     * Joins street, number and city with plus signs and then turns every space into one too. For
     * example, street Lange Reihe, number 5 and city Hamburg become Lange+Reihe+5+Hamburg. The
     * answer is broadcast under ACTION_BROADCASTGEO.
     */
    public void doRequestOSMGeocoding(){
        Log.d(TAG, "doRequestOSMGeocoding");
        Log.d(TAG, "Streetnumber" + currentLocation.streetNumber);

        String address_string = currentLocation.street + "+" + currentLocation.streetNumber + "+" + currentLocation.city;
        address_string =address_string.replace(" ", "+");
        Log.d(TAG,"Adress: " + address_string);

        //Request-Format: https://nominatim.openstreetmap.org/search?q=<address>&format=json
        String request = new String("https://nominatim.openstreetmap.org/search?q=" + address_string + "&format=json");
        Log.d(TAG,"Request: " + request);
        this.doHttpRequest(request, RequestType_OSMGeocoding);

    }

    /**
     * Sends a call with no busy dialog and does not record it as pending. When the service is not
     * running, the call is not kept anywhere: the service is started but this call is not resent
     * later.
     */
    private void doRequestHiddenServerCall(ServerCall newServerCall) {
        if (tService == null) {
            Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
            doStartService();
        } else {
                tService.sendRequest(newServerCall);
        }
    }
    
    /**
     * Like hidden server calls, a geocoding request made while the service is down only starts the
     * service, and the request itself is not sent.
     */
    private void doHttpRequest(String request, int type) {
        if (tService == null) {
            Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
            doStartService();
        } else {
                tService.sendHttpRequest(request, type);
        }
    }
    
    /**
     * Turns the raw HTTP body into a broadcast so that any registered receiver can parse it.
     * Reverse and forward lookups each share one action, and the body travels unchanged in the
     * jsonstring extra. Unknown type codes are ignored.
     */
    public void parseHTTPResponse(String response, int type){

        switch(type){
            case RequestType_YahooReverseGeocoding:
            case RequestType_OSMReverseGeocoding:
                Log.d(TAG,"Yahoo oder OSM Reverse Geocoding");

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCASTREVGEO);

				/* return some value for the filter to check */
                broadcastIntent.putExtra( "jsonstring", response );
                sendBroadcast(broadcastIntent);
                break;

            case RequestType_YahooGeocoding:
            case RequestType_OSMGeocoding:
                Log.d(TAG,"Yahoo oder OSM Geocoding");
                Intent broadcastIn = new Intent();
                broadcastIn.setAction(ACTION_BROADCASTGEO);

				/* return some value for the filter to check */
                broadcastIn.putExtra( "jsonstring", response );
                sendBroadcast(broadcastIn);
                break;

            default:


        }

    }

    /**
     * Registered means the Store holds user data with both a non-empty user ID and a non-empty
     * password, as set by doHandleResponse_Registration. Calling getStore first ensures the file
     * has been read.
     */
    private boolean doCheckIsRegistered() {
        getStore();
        boolean result =
            store != null &&
            store.userData != null &&
            store.userData.userId != null &&
            store.userData.password != null &&
            store.userData.userId.length() != 0 &&
            store.userData.password.length() != 0;
        return result;
    }

    /**
     * Finishes the calling activity before opening registration. NEW_TASK is needed because the
     * start comes from the Application context.
     */
    private void doStartRegistrationActivityIfNeeded(Activity pendingActivity) {
        if (!doCheckIsRegistered()) {
            pendingActivity.finish();
            startActivity(new Intent(this, RegistrationActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            );
        }
    }
    
  /**
   * A registered user only has the service (re)started; an unregistered one is sent to
   * RegistrationActivity.
   */
  public void handleMainActivityStart(Activity pendingActivity, boolean doPerformVesionCheck) {
      
      // skip if registred
      if (!doCheckIsRegistered()) {
          doStartRegistrationActivityIfNeeded(pendingActivity);
      } else {
          doStartService();
      }
    }
    /**
     * Cancelable, and its OK button has no listener, so closing it just leaves the user on the
     * current screen.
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
     * An inner class rather than a static one, so that onClick can call doStartHomeScreen on the
     * enclosing application instance.
     */
    class MyStartHomeScreenClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            doStartHomeScreen();
        }
    }

    /**
     * Non-cancelable, so the only way out is OK, which leaves the app through doStartHomeScreen.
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
     * Opens the launcher's home screen and finishes the recorded foreground activity, if there is
     * one. Activities further down the stack are not finished here.
     */
    private void doStartHomeScreen() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        if (this.myTopActivity != null) {
            this.myTopActivity.finish();
        }
    }

    /**
     * Formats an ISO time with a localized pattern and inserts it into a message with one string
     * placeholder. If parsing fails, the raw ISO text is inserted instead, so the message is still
     * shown.
     */
    private String doGetTextWithDate(int resIdMessage, int resIdTimeFormat, String isoTimeString){
        String dateString;
        dateString = isoTimeString;
        try {
            Date date = DateConversion.convertFromIsoTimeString(isoTimeString);
            SimpleDateFormat df = new SimpleDateFormat(getText(resIdTimeFormat).toString());
            dateString = df.format(date);
        } catch (ParseException e1) {
        }
        
        String message;
        message = String.format(getText(resIdMessage).toString(),dateString);
        return message;
    }

    /**
     * A red card that arrives while no activity is in front is dropped. In the foreground it shows
     * the locked-until time and, on OK, sends the user to the home screen.
     */
    private void doShowError_RedCard(String isoTimeString) {
        if (this.myTopActivity == null) {
            Log.d(TAG, "ignore RedCard in back ground");
            return;
        }

        String message = doGetTextWithDate(R.string.Alert_UserLockedTill_Message,R.string.Alert_UserLockedTill_TimeFormat,isoTimeString);

        new AlertDialog.Builder(this.myTopActivity)
        .setTitle(R.string.Alert_UserLockedTill_Title)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(R.string.Button_OK, new MyStartHomeScreenClickListener())
        .show();
    }

    /**
     * Returns true when it has already shown a dialog, so the caller must stop. Any transport
     * error leads to an exit dialog that includes the enum name. Server errors other than
     * USER_LOCKED return false and are left to doTestResponseErrorAndShowErrorDialog.
     */
    private boolean doTestTransportErrorAndShowErrorDialog(ServerCall serverCall) {
        boolean result;
        if (serverCall.transportError != ServerCall.TransportError.NO_ERROR) {
            doShowErrorDialogAndExit(
                    serverCall.pendingActivity,
                    getText(R.string.Alert_InternalError_Title).toString(),
                    getText(R.string.Alert_InternalError_Message) + "\n" + serverCall.transportError.toString()
            );
            result = true;
        }
        else if (
                serverCall.responseData != null
                && serverCall.responseData.error != null
                && TaxiButtonResponse.ErrorCodes.fromInt(serverCall.responseData.error.errorid) != null
        ){
            // Only USER_LOCKED is handled here; every other known code breaks out of the switch
            // and ends with a false result.
            switch(TaxiButtonResponse.ErrorCodes.fromInt(serverCall.responseData.error.errorid)) {
            case USER_LOCKED:
                doShowError_RedCard(serverCall.responseData.error.value);
                return true;
            }
            result = false;
        }
        else {
            result = false;
        }
        return result;
    }
    
    /**
     * Maps the server's XML field name to a localized label; the dest* fields reuse the same
     * labels as the pickup address. A resource ID of 0 means no mapping, and the raw name is used
     * instead, so an unknown name like zip is shown as zip. The message resource needs one string
     * placeholder.
     */
    private String doFormatWithLocalizedFieldName(int msgResId, String xmlFieldName) {
        int localizedFiledResId = 0;
        if("lastname".equals(xmlFieldName)) {
            localizedFiledResId = R.string.Login_LastName;
        }
        else if("forename".equals(xmlFieldName)) {
            localizedFiledResId = R.string.Login_FirstName;
        }
        else if("phone".equals(xmlFieldName)) {
            localizedFiledResId = R.string.Login_Phone;
        }
        else if("time".equals(xmlFieldName)) {
            localizedFiledResId = R.string.TaxiCall_Time;
        }
        else if("street".equals(xmlFieldName)) {
            localizedFiledResId = R.string.AddressEdit_Street;
        }
        else if("streetnumber".equals(xmlFieldName)) {
            localizedFiledResId = R.string.AddressEdit_Streetnumber;
        }
        else if("city".equals(xmlFieldName)) {
            localizedFiledResId = R.string.AddressEdit_City;
        }
        else if("deststreet".equals(xmlFieldName)) {
            localizedFiledResId = R.string.AddressEdit_Street;
        }
        else if("deststreetnumber".equals(xmlFieldName)) {
            localizedFiledResId = R.string.AddressEdit_Streetnumber;
        }
        else if("destcity".equals(xmlFieldName)) {
            localizedFiledResId = R.string.AddressEdit_City;
        }
        
        String localizedFieldName = xmlFieldName;
        if(localizedFiledResId != 0) {
            localizedFieldName = getText(localizedFiledResId).toString();
        }
        
        String msg = String.format(getText(msgResId).toString(), localizedFieldName);
        return msg;
    }
    
    /**
     * Returns true when an error was reported to the user and false only when a response exists
     * and has no error. A missing response is turned into ERROR_PARSE_RESPONSE and shown through
     * the transport dialog. The exitOnError argument can be forced to true by the error kind.
     */
    private boolean doTestResponseErrorAndShowErrorDialog(ServerCall serverCall, boolean exitOnError) {
        TaxiButtonResponse response = serverCall.responseData;
        boolean result = true;
        if (response == null){
            serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
            doTestTransportErrorAndShowErrorDialog(serverCall);
        }
        else if (response.error != null) {
            String title = null;
            String msg = null;
            int titleResId = 0;
            int msgResId = 0;
            TaxiButtonResponse.ErrorCodes error =
                TaxiButtonResponse.ErrorCodes.fromInt(response.error.errorid);
            // An error ID that is not one of the known ErrorCodes always exits, and the message
            // shows both the ID and the server's value.
            if (error == null){
                title = getText(R.string.Alert_InternalError_Title).toString();
                msg =
                    getText(R.string.Alert_InternalError_Message) + "\nid="
                        + response.error.errorid + "\n" + response.error.value;

                exitOnError = true;
            }
            else {
                switch (error) {

                // Returns at once because doShowError_RedCard shows its own dialog, which already
                // leads to the home screen.
                case USER_LOCKED:
                    doShowError_RedCard(serverCall.responseData.error.value);
                    return true;
                    
                case GENERAL:
                    titleResId = R.string.Alert_GeneralError_Title;
                    msgResId = R.string.Alert_GeneralError_Message;
                    break;
                    
                case NO_MORE_REGISTRATIONS_ALLOWED:
                    exitOnError = true;
                    titleResId = R.string.Alert_NoMoreRegistrationsAllowed_Title;
                    msgResId = R.string.Alert_NoMoreRegistrationsAllowed_Message;
                    break;
                    
                case MISSING_REQUEST_PARAM:
                    titleResId = R.string.Alert_MissingParameter_Title;
                    msgResId = R.string.Alert_MissingParameter_Message;
                    // The server's error value names the offending field. For example, a value of
                    // phone produces the missing-parameter message with the Login_Phone label.
                    msg = doFormatWithLocalizedFieldName(msgResId,serverCall.responseData.error.value);
                    break;
                    
                case INVALID_REQUEST_PARAM:
                    titleResId = R.string.Alert_InvalidParameter_Title;
                    msgResId = R.string.Alert_InvalidParameter_Message;
                    msg = doFormatWithLocalizedFieldName(msgResId,serverCall.responseData.error.value);
                    break;
                    
                case LOGIN_FAILED:
                    titleResId =    R.string.Alert_UserLoginFailed_Title;
                    msgResId =      R.string.Alert_UserLoginFailed_Message;
                    exitOnError = true;
                    break;
                    
                case TO_MANY_UNANSWERED_REQUESTS:
                    titleResId =    R.string.Alert_ToManyUnansweredRequests_Title;
                    // The error value carries the time until which requests are blocked, and it is
                    // formatted with this error's own time pattern.
                    msg = doGetTextWithDate(
                                R.string.Alert_ToManyUnansweredRequests_Message,
                                R.string.Alert_ToManyUnansweredRequests_TimeFormat,
                                serverCall.responseData.error.value
                            );
                    exitOnError = true;
                    break;
                }
            }
            // Fallbacks for codes that set nothing: the title falls back to the internal-error
            // title, and the message falls back to the internal-error text plus the enum name, the
            // ID and the value.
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
                    msg = getText(R.string.Alert_InternalError_Message).toString()
                    + "\nid="
                    + error
                    + "\n"
                    + response.error.errorid
                    + "\n"
                    + response.error.value;
                }
            }
            // Exit dialogs are non-cancelable and lead to the home screen; the others just close.
            if (exitOnError) {
                doShowErrorDialogAndExit(serverCall.pendingActivity, title, msg);
            } else {
                doShowErrorDialog(serverCall.pendingActivity, title, msg);
            }
        }
        else {
            result = false;
        }
        return result;
    }

    /**
     * Works from any Context because it always goes through getApplicationContext.
     */
    public static TaxiApplication getInstance(Context context) {
        return (TaxiApplication)context.getApplicationContext();
    }

    /**
     * Creates user data on first use, with only the phone number taken from the telephony line
     * number. This object lives in the cached Store but reaches the file only at the next
     * doStoreAppData.
     */
    public Store.UserData getUserData() {
        Store myStore = getStore();
        if (myStore.userData == null) {
            TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            // phone not registered yet
            myStore.userData = new Store.UserData();
            myStore.userData.phone = tm.getLine1Number();
        }
        return myStore.userData;
    }

    /**
     * Acquires a partial wake lock and registers the service's receiver once, then undoes both
     * once. Calls that do not change the state do nothing. A state change requires tService to be
     * non-null.
     */
    public void setWakeLock(boolean lock) {
        if (lock) {
            if (pushWakeLock == null) {
                PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
                pushWakeLock=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                pushWakeLock.acquire();
                tService.registerReceiver();
                Log.d(TAG,"!!!!!!!!!!!!!!pushWakeLock active!");
            }
        }
        else  if (!lock) {
            if (pushWakeLock != null) {
                pushWakeLock.release();
                pushWakeLock = null;
                tService.unregisterReceiver();
            }
        }
    }

    /**
     * May return null until addFavoriteLocation or checkFavListCompatibility has created the list.
     */
    public List<Store.FavouriteLocation> getFavouriteLocations() {
        Store myStore = getStore();
        return myStore.favorits;
    }

    /**
     * Sorts the stored list in place by lastTour ascending and then reverses it, so the most
     * recent tour comes first. The caller gets the Store's own list, and it is null when no taxi
     * has been added yet.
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
     * The call carries a busy dialog and the registration handler. The caller's UserData is kept
     * as originalRequestData so that the response can add the credentials to it.
     */
    public void startRegistration(Activity activity, Store.UserData userData, boolean updateFlag) {
        ServerCall newServerCall = new ServerCall();
        newServerCall.busyDialogMessageResId = R.string.BusyMsg_Register;
        newServerCall.pendingActivity = activity;
        newServerCall.requesttype = ERequestTypeRegistration;
        newServerCall.responseHandler = new ServerResponseHandler() {
            @Override public void handleServerResponse(ServerCall serverCall) {
                doHandleResponse_Registration(serverCall);
            }
        };
        newServerCall.originalRequestData = userData;
        TaxiButtonRequest.Register r = new TaxiButtonRequest.Register();
        r.deviceid = this.getDeviceID();
        r.firstname = userData.foreName;
        r.lastname = userData.lastName;
        r.phone = userData.phone;
        // System, version, push token and bundle ID come from DataManager statics, so they must be
        // filled before registering.
        r.system = DataManager.androidos;
        r.version = DataManager.bundleVersion;
        r.pushtoken = DataManager.pushToken;
        r.bundleid = DataManager.bundleid;
        // The server receives the flag as the text 1 for an update and 0 for a first registration.
        if(updateFlag){
        	r.update = new String("1");
        } else {
        	r.update = new String("0");
        }
        newServerCall.responseData = new TaxiButtonResponse();

        newServerCall.requestData = r;
        doRequestServerCall(newServerCall);
    }

    /**
     * The transport check runs first, then the response check. A response without a registration
     * block counts as a parse error.
     */
    private void doHandleResponse_Registration(ServerCall serverCall) {
        Store.UserData newUserData = (Store.UserData)serverCall.originalRequestData;
        if (doTestTransportErrorAndShowErrorDialog(serverCall)) return;
        if (doTestResponseErrorAndShowErrorDialog(serverCall, false)) return;
        TaxiButtonResponse response = serverCall.responseData;
        if (response.registration == null) {
            serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
            doTestTransportErrorAndShowErrorDialog(serverCall);
            return;
        }
        // Adds the server-issued credentials and push data to the UserData the caller passed in,
        // which then replaces the stored one.
        newUserData.userId = response.registration.username;
        newUserData.password = response.registration.password;
        newUserData.androidPushRegistrationData = response.registration.androidPushRegistrationData;

        Log.d(TAG,"PushregistrationData");
        // Assumes the registration response carried push data; the logging dereferences it without
        // a null check.
        Log.d(TAG,"deviceid: "+newUserData.androidPushRegistrationData.deviceid);
        Log.d(TAG,"xmppid: "+newUserData.androidPushRegistrationData.xmppid);
        Log.d(TAG,"xmpport: "+newUserData.androidPushRegistrationData.xmpport);
        Log.d(TAG,"xmppserver: "+newUserData.androidPushRegistrationData.xmppserver);
        Log.d(TAG,"xmppservice: "+newUserData.androidPushRegistrationData.xmppservice);


        // Persists before restarting the service and opening OverviewActivity, so the new
        // credentials are already on disk at that point.
        Store myStore = getStore();
        myStore.userData = newUserData;
        doStoreAppData();
        doStartService();
        startActivity(new Intent(this, OverviewActivity.class)
        		.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        		.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        );
    }

    /**
     * Returns null instead of throwing when the key is missing or its value cannot be read as a
     * string.
     */
    public String getJSONString(JSONObject job,String key) {
    	String result;
		try {
			result = job.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
    }

    /**
     * Adds an options element to the root and fills it from DataManager.jarrMoreOptions. Each
     * entry of that array is itself an array holding a type name and a widget object with name and
     * answer. Entries without an answer add nothing.
     */
    public void attachOptionsToRoot( Document doc ) {
    	
    	Element root = doc.getRootElement();
    	Element options = new Element("options");
    	root.addContent(options);
		
		JSONArray formdata = DataManager.jarrMoreOptions;
		
    	// Each entry is wrapped in its own try, so one malformed entry is logged and skipped while
    	// the rest are still added.
    	for (int i=0;i<formdata.length();i++) {
			try {
				JSONArray header =formdata.getJSONArray(i);
		    	String typname =(String) header.get(0);
		    	if (typname.equals("text") || typname.equals("select") ||
		    	    typname.equals("checkbox") || typname.equals("date")) {
		    		JSONObject widget = (JSONObject) header.get(1);
		    		String xmlname = getJSONString(widget,"name");
                    String answer = getJSONString(widget,"answer");
                    if (answer != null) {
                    	Log.d(TAG,"Answer ungleich null");
                    	options.addContent(new Element(xmlname).setText(answer));
                    	}
                    else{
                    	Log.d(TAG,"Answer ist null");
                    	}
		    	} else if (typname.equals("multiple")) {
		    		JSONObject widget = (JSONObject) header.get(1);
					String xmlname = getJSONString(widget,"name");
		    		String answer = getJSONString(widget,"answer");
		    		if ( answer != null) {
		    			// A multiple answer of a,b gives one element named after the widget, with
		    			// two value children holding a and b.
		    			String[] separated = answer.split(",");
		    			if (separated.length>0) {
		    				Element subnode = new Element(xmlname);
		    				options.addContent(subnode);
                            for (int k = 0; k < separated.length; k++)  {
		    					String value = separated[k];
		    					subnode.addContent(new Element("value").setText(value));
		    				}
		    			}
                    	Log.d(TAG,"Answer ungleich null");
                        }
		    		else{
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
     * Builds the taxi request with the stored credentials and app data and shows a busy dialog. It
     * requires a registered user, because this.store.userData is read directly.
     */
    public void startTaxiEvaluate(Activity activity, TaxiButtonRequest.TaxiEvaluate data) {
        ServerCall newServerCall = new ServerCall();
        newServerCall.busyDialogMessageResId = R.string.BusyMsg_TaxiEvaluate;
        newServerCall.pendingActivity = activity;
        newServerCall.responseData = new TaxiButtonResponse();
        newServerCall.requesttype = ERequestTypeTaxiCall;
        newServerCall.responseHandler = new ServerResponseHandler() {
            @Override public void handleServerResponse(ServerCall serverCall) {
                doHandleResponse_TaxiEvaluate(serverCall);
            }
        };
        newServerCall.originalRequestData = data;
        // Credentials are written into the result of data.clone(), while originalRequestData keeps
        // the object the caller passed in.
        TaxiButtonRequest.TaxiEvaluate r = (TaxiButtonRequest.TaxiEvaluate)data.clone();
        r.username = this.store.userData.userId;
        r.password = this.store.userData.password;
        r.version = DataManager.bundleVersion;
        r.pushtoken = DataManager.pushToken;
        r.bundleid = DataManager.bundleid;
    	newServerCall.requestData = r;

	    // Serializes the request, parses it with JDOM, appends the dynamic options and
	    // pretty-prints the result into xmlstring.
	    String xmldata = r.toXML();
    
	    // output test
	    Log.d(TAG,"Anfang XML Daten" );
	    Log.d(TAG, "XML length: "+xmldata.length());
	    Log.d(TAG,"Ende XML Daten" );
	    SAXBuilder builder = new SAXBuilder();	

	    try {
	   	    Reader reader = new StringReader(xmldata);		
			Document document = builder.build(reader);
			this.attachOptionsToRoot(document);
	 
			XMLOutputter xmlOutput = new XMLOutputter();
	 
			xmlOutput.setFormat(Format.getPrettyFormat());
			
			String output = xmlOutput.outputString(document);                                   // XML-Format
			
			// Set only when parsing succeeds. After an IOException or a JDOMException the call is
			// still sent, with xmlstring left unset.
			newServerCall.xmlstring = output; 
			
		} catch (IOException io) {
			System.out.println(io.getMessage());
			Log.d(TAG,"IOException");
		} catch (JDOMException jdomex) {
			System.out.println(jdomex.getMessage());
			Log.d(TAG,"JDOMException");
		}
	    
        doRequestServerCall(newServerCall);
    }

    /**
     * Reopens the polling screen from the city and time saved by doHandleResponse_TaxiEvaluate.
     * The saved time must be a decimal millisecond value, because Long.parseLong throws on
     * anything else.
     */
    public void startPollingActivity(Activity pendingActivity) {
    
    	Intent i = new Intent(pendingActivity, TaxiWaehlenActivity.class); 
    
    	String city = DataManager.savedCity;
    	String time = DataManager.savedTime;
    	long parsedTime = Long.parseLong(time);

    	i.putExtra("city",city);
    	i.putExtra("time", parsedTime);
    		
    	pendingActivity.startActivity(i);
    }
     
    /**
     * On success, saves the request token if the server sent one, then opens TaxiWaehlenActivity
     * with the city and the time.
     */
    void doHandleResponse_TaxiEvaluate(ServerCall serverCall) {
        Log.d(TAG,"doHandleResponse_TaxiEvaluate");

    	if (doTestTransportErrorAndShowErrorDialog(serverCall)) return;
        if (doTestResponseErrorAndShowErrorDialog(serverCall, false)) return;

        Intent i = new Intent(serverCall.pendingActivity, TaxiWaehlenActivity.class);
		if (serverCall.responseData.taxicall != null){
			//speicher requesttoken
			Log.d(TAG, "Requesttoken is: " + serverCall.responseData.taxicall.requesttoken);
			DataManager.saveRequestToken(this, serverCall.responseData.taxicall.requesttoken);
		}
		else {
			Log.d(TAG, "Taxicall is nil");
		}

        // This is the clone that startTaxiEvaluate filled in, not the caller's original object.
        TaxiButtonRequest.TaxiEvaluate request = (TaxiButtonRequest.TaxiEvaluate)(serverCall.requestData);

        // Defaults to the current time. A pickup time replaces it only if it parses as ISO time;
        // otherwise the default stays.
        long time = System.currentTimeMillis();
        
        if(request.pickuptime != null) {

            try {
                Date date = DateConversion.convertFromIsoTimeString(request.pickuptime);
                time= date.getTime();
            } catch (ParseException e1) {
            }
        }
        
	    i.putExtra("city",request.city);
	    i.putExtra("time", time);

		// Saved as a decimal string, so a time of 123456 ms is stored as 123456, which is the form
		// startPollingActivity parses back.
		DataManager.saveRequestTimeAndCity(serverCall.pendingActivity, new String("" + time), request.city);
	    serverCall.pendingActivity.startActivity(i);

   }
    
 /**
  * Sends a GetTaxis request that carries only the credentials, with no handler and no busy dialog,
  * so its response only goes through the yellow-card check.
  */
 public void abbortGetTaxis(){
	 ServerCall newServerCall = new ServerCall();
    
	 TaxiButtonRequest.GetTaxis r = new TaxiButtonRequest.GetTaxis();
	 r.username = this.store.userData.userId;
        r.password = this.store.userData.password;
	 newServerCall.requestData = r;
	 doRequestHiddenServerCall(newServerCall);
 }
    
    /**
     * Fire-and-forget: the request is sent hidden, the splash screen is shown again, and a toast
     * with the taxi's nickname confirms the action without waiting for the server.
     */
    public void startSetFavorite(Store.Taxi taxi) {
        ServerCall newServerCall = new ServerCall();
        TaxiButtonRequest.SetFavorite r = new TaxiButtonRequest.SetFavorite();
        r.userid = this.store.userData.userId;
        r.password = this.store.userData.password;
        r.nickid = taxi.nickId;
        newServerCall.requestData = r;
        doRequestHiddenServerCall(newServerCall);
        doStartSplashActivity();
        String fmt = getText(R.string.TOAST_Taxi_StoredAsFavourite).toString();
        String txt = String.format(fmt ,taxi.nickName);
        Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same fire-and-forget flow as startSetFavorite, but sends a copy of the misuse report with
     * the stored credentials added.
     */
    public void startReportMisuse(TaxiButtonRequest.Misuse missuse, Store.Taxi taxi) {
        ServerCall newServerCall = new ServerCall();
        TaxiButtonRequest.Misuse r = (TaxiButtonRequest.Misuse)missuse.clone();
        r.userid = this.store.userData.userId;
        r.password = this.store.userData.password;
        newServerCall.requestData = r;
        doRequestHiddenServerCall(newServerCall);
        doStartSplashActivity();
        String fmt = getText(R.string.TOAST_Taxi_SendMisuse).toString();
        String txt = String.format(fmt ,taxi.nickName);
        Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
    }

    /**
     * Polling request with no busy dialog. Its response goes to doHandleResponse_GetTaxis, which
     * decides whether the screen still wants it.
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
        r.username = this.store.userData.userId;
        r.password = this.store.userData.password;
        r.version = DataManager.bundleVersion;
        r.pushtoken = DataManager.pushToken;
        r.bundleid = DataManager.bundleid;
        newServerCall.requestData = r;
        doRequestHiddenServerCall(newServerCall);
    }

    /**
     * Drops the response while a dialog-bearing call other than this one is pending, or when the
     * polling screen is no longer in front. Only then is the response handed to that screen.
     */
    private void doHandleResponse_GetTaxis(ServerCall serverCall) {

        if (pendingServerCall != null && pendingServerCall != serverCall ) {
            Log.v(TAG,"Ignore doHandleResponse_GetTaxis other event pending");
            return;
        }
        else if (this.myTopActivity != serverCall.pendingActivity) {
            Log.v(TAG,"Ignore doHandleResponse_GetTaxis screen not active");
            return;
        }

        ( (TaxiWaehlenActivity)serverCall.pendingActivity).handleGetTaxis(serverCall.responseData);
    }

    /**
     * Records the taxi in the history and persists it first, then asks for confirmation; OK
     * returns to the splash screen. No server request is sent here.
     */
    public void startCallTaxi(Activity pendingActivity, Store.Taxi taxi) {
        doAddTaxi(taxi);
        
        String message = String.format(
                getText(R.string.Alert_SelectTaxiConfirmation_Message)+"",
                taxi.nickName
            );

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

    /**
     * Sends the edited name and phone under the busy dialog. Only the device ID and personal
     * fields are set on the request.
     */
    public void startSetUserData(Activity activity, Store.UserData userData) {
        ServerCall newServerCall = new ServerCall();
        newServerCall.busyDialogMessageResId = R.string.BusyMsg_UpdateProfile;
        newServerCall.pendingActivity = activity;
        newServerCall.responseHandler = new ServerResponseHandler() {
            @Override public void handleServerResponse(ServerCall serverCall) {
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
     * The edited UserData replaces the stored one, but the stored user ID, password and push data
     * are copied into it first, so a profile update never drops the credentials.
     */
    void doHandleResponse_UserData(ServerCall serverCall) {
        Store.UserData newUserData = (Store.UserData)serverCall.originalRequestData;
        if (doTestTransportErrorAndShowErrorDialog(serverCall)) return;
        if (doTestResponseErrorAndShowErrorDialog(serverCall, false)) return;
        Store myStore = getStore();
        Store.UserData userData = myStore.userData;

        newUserData.userId = myStore.userData.userId;
        newUserData.password = myStore.userData.password;
        newUserData.androidPushRegistrationData = myStore.userData.androidPushRegistrationData;
        myStore.userData = newUserData;
        doStoreAppData();
        doStartSplashActivity();
    }

    /**
     * Reorders favourites by usage count, highest first, and moves each counter together with its
     * location so that both lists stay index-aligned. Nothing happens unless both lists exist and
     * have the same length.
     */
    public void sortFavorites(){
		Store myStore = this.getStore();
        if(myStore.favorits!=null && myStore.favcounters!=null) {
            List<Store.FavouriteLocation> favs = myStore.favorits;
            List<Store.Haeufigkeit> fcts = myStore.favcounters;

            int anzahlfavorits = favs.size();
            int anzahlcounter = fcts.size();

            if (anzahlfavorits == anzahlcounter) {
                Log.d(TAG, "Unsortierte Liste");
                Store.FavouriteLocation loc;
                Store.Haeufigkeit ha;
                for (int a = 0; a < anzahlfavorits; a++) {
                    loc = favs.get(a);
                    ha = fcts.get(a);
                    if(loc!=null && ha!=null) {
                        Log.d(TAG, loc.city + " " + loc.street + " " + loc.streetNumber + " " + ha.counter);
                    }
                }

                Store.Haeufigkeit fct;
                Store.Haeufigkeit next_fct;

                boolean unsortiert = true;
                int counter1;
                int counter2;
                // Bubble sort that swaps only when the left count is strictly smaller, so ties
                // keep their order. Counts 1, 3, 2 become 3, 1, 2 and then 3, 2, 1 in the first
                // pass; the second pass swaps nothing and ends the loop.
                while (unsortiert) {

                    unsortiert = false;
                    for (int i = 0; i < (fcts.size() - 1); i++) {
                        fct = fcts.get(i);
                        next_fct = fcts.get(i + 1);
                        counter1 = fct.counter;
                        counter2 = next_fct.counter;
                        if (counter1 < counter2) {
                            Collections.swap(favs, i, i + 1);//sorted
                            Collections.swap(fcts, i, i + 1);//sorted
                            unsortiert = true;
                        }
                    }
                }
                // Persists the sorted order, along with any counter raised by addFavoriteLocation
                // just before.
                doStoreAppData();
                for (int a = 0; a < anzahlfavorits; a++) {
                    loc = favs.get(a);
                    ha = fcts.get(a);
                    if(loc!=null && ha!=null) {
                        Log.d(TAG, loc.city + " " + loc.street + " " + loc.streetNumber + " " + ha.counter);
                    }
                }

            }
        }
	}

    /**
     * Counts uses of an address. A known address only has its counter raised; a new one is stored
     * as a copy with a counter of 1 and is announced with a toast. Addresses with a null or empty
     * street, number or city are neither counted nor added.
     */
    public void addFavoriteLocation(Store.FavouriteLocation newLocation) {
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

		if(newLocation!=null) {
			if(newLocation.street!=null && newLocation.streetNumber!=null && newLocation.city!=null) {
				if(!newLocation.street.equals("") && !newLocation.streetNumber.equals("") && !newLocation.city.equals("")) {
					// The identifier is the plain concatenation with no separator: Ring, 12 and
					// Berlin become Ring12Berlin.
					String identifier = newLocation.street +  newLocation.streetNumber + newLocation.city;
					Store.Haeufigkeit fct;
					boolean gefunden = false;
					// The loop does not stop at the first match, so every counter with this
					// identifier is raised.
					for (int j = 0; j < anzahlcounter; j++) {
						fct = fcts.get(j);
						if(fct!=null){
							if(fct.identifier.equals(identifier)){
								gefunden = true;
								fct.counter++;
								Log.d(TAG,"Erhoeht: " + fct.identifier + " auf " + fct.counter);
							}
						}
					}
					if (gefunden == false){
						Store.Haeufigkeit newfavcounter = new Store.Haeufigkeit();
						newfavcounter.identifier = identifier;
						newfavcounter.counter = 1;
						myStore.favorits.add(add);
						myStore.favcounters.add(newfavcounter);
						Log.d(TAG,"Neu: " + newfavcounter.identifier + " auf " + newfavcounter.counter);
						doStoreAppData();
						//Toasts
						String fmt = getText(R.string.TOAST_Location_StoredAsFavourite).toString();
						String txt = String.format(fmt, add.street + " " + add.streetNumber);
						Toast.makeText(this,txt,Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
        // Also the step that writes a raised counter to disk, since sortFavorites stores the Store
        // when the two lists are the same length.
        this.sortFavorites();
    }

    /**
     * Creates missing lists and appends a counter of 1 for each favourite that has a complete
     * address but no counter yet. New counters go to the end of the counter list. Then it persists
     * and sorts.
     */
    public void checkFavListCompatibility(){
        /*Kompatibilitäts-Check ergänzt neue Einträge in der favcounter-Liste. Dabei hat jede Favoritenliste einen Index (Identifier),
         * der aus Strasse Hausnummer und Stadt zusammengesetzt ist.
         */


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
        Store.FavouriteLocation loc;
        Store.Haeufigkeit fct;

        for (int i = 0; i < anzahlfavorits; i++) {
            loc = favs.get(i);
            if(loc!=null){
                if(loc.street!=null && loc.streetNumber!=null && loc.city!=null){
                String identifier = loc.street + loc.streetNumber + loc.city;
                boolean gefunden = false;
                for (int j = 0; j < anzahlcounter; j++) {
                    fct = fcts.get(j);
                    if(fct!=null){
                        if(fct.identifier.equals(identifier)){
                        gefunden = true;
                        }
                    }
                }
                if (gefunden == false){
                    Store.Haeufigkeit newfavcounter = new Store.Haeufigkeit();
                    newfavcounter.identifier = identifier;
					newfavcounter.counter = 1;
					myStore.favcounters.add(newfavcounter);
					Log.d(TAG,"Neu: " + newfavcounter.identifier + " auf " + newfavcounter.counter);
				 	}
				}
            }
        }
        doStoreAppData();
		sortFavorites();
    }

    /**
     * Matches entries by nickId. A known taxi gets its phone and nickname overwritten, while
     * lastTour only ever moves forward; an unknown taxi is appended as a copy. The Store is
     * persisted in both cases.
     */
    public void doAddTaxi(Store.Taxi newTaxi) {

        Store.Taxi add = newTaxi.clone();
        boolean inList = false;
        Store myStore = getStore();

        if (myStore.taxis != null) {
            int count = myStore.taxis.size();

            for (int i = 0; i < count; i++) {
                Store.Taxi old = myStore.taxis.get(i);
                if (old.nickId.equals(add.nickId)) {
                    // found
                    inList = true;
                    old.phone = add.phone;
                    old.nickName = add.nickName;
                    if (old.lastTour.before(add.lastTour)) {
                        old.lastTour = add.lastTour;
                    }
                    break;
                }
            }
        }
        else {
            myStore.taxis = new ArrayList<Store.Taxi>(10);
        }
        if (!inList) {
            myStore.taxis.add(add);
        }
        doStoreAppData();
    }

    /**
     * Public entry point for screens that change Store objects directly.
     */
    public void storeAppData() {
        doStoreAppData() ;
    }

    /**
     * Overwrites the whole file with the current Store. Does nothing if the Store was never
     * loaded, and write errors are only printed, so the in-memory state stays ahead of the file.
     */
    private void doStoreAppData(){
        if (this.store != null) {
            FileOutputStream fos;
            try {
                fos = openFileOutput(STORE_FILE_NAME, MODE_PRIVATE);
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
     * Reads the file at most once per process. Any failure, or a parse that returns null, leaves
     * an empty Store, and that object is cached and later saved over the file.
     */
    public Store getStore() {
        if (store == null) {
            Store newStore = null;
            FileInputStream fis;
            try {
                fis = openFileInput(STORE_FILE_NAME);
                newStore = Store.parseXML(fis);
                fis.close();
            } catch (Exception e) {
                // Fehlschlag beim Lesen ist nicht weiter schlimm (1. Start o.ä.), dann leerer Store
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
     * Resolves the ID once and caches it.
     */
    public String getDeviceID() {
        if (deviceID == null) {
            TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            deviceID = tm.getDeviceId();
            Log.i(TAG, "deviceID=" + deviceID);
			// When the telephony ID is null or the specific value compared here, a generated ID is
			// used instead: the literal prefix plus the current milliseconds. It is committed to
			// preferences so that later starts reuse the same ID.
			if (deviceID == null || deviceID.equals("000000000000000")) {
				SharedPreferences pref = getSharedPreferences(getClass().getSimpleName(), MODE_PRIVATE);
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
     * Called with the service's result and moved onto the main thread. The order is: dismiss the
     * busy dialog of the matching pending call, run the call's own handler, then check yellow
     * cards for every response, including hidden calls that have no handler.
     */
    public void processServerResponse(final ServerCall serverCall) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing pendingServerCall before the handler runs means a handler may start the
                // next dialog-bearing call without hitting the Error in doRequestServerCall.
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
     * Compares the server's count with the one stored in preferences and stores any change. A
     * notification is posted only when the count increases: a change from 1 to 2 notifies, a drop
     * to 0 is stored silently, and a missing count is ignored.
     */
    private void doCheckYellowCard(TaxiButtonResponse response){
        if (response != null) {
            if (response.yellowCardCount != null) {
                int newYellowCardCount = response.yellowCardCount.intValue();
                SharedPreferences pref = getSharedPreferences(getClass().getSimpleName(), MODE_PRIVATE);
                
                int oldYellowCardCount = pref.getInt("yellowCardCount",0);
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
                        
                        NotificationManager notificationManager =
                            (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			            
                        Notification notification = new Notification(
                            R.drawable.icon_push_notification,
                            statusTitle,
                            System.currentTimeMillis()
                        );
                        
                        // Auto-cancel removes the entry once it is tapped, and DEFAULT_ALL enables
                        // the default sound, vibration and lights.
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        notification.defaults = Notification.DEFAULT_ALL;
                        
                        Intent notificationIntent = new Intent(this, MessageActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("titel", longTitle)
                            .putExtra("message", longMessage)
                            .putExtra("button", longButton)
                        ;

                        // Request code 0 with FLAG_UPDATE_CURRENT updates an existing pending
                        // intent's extras, so tapping always shows the latest texts.
                        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        notification.setLatestEventInfo(
                            this,
                            notificationTitle,
                            notificationMessage,
                            contentIntent
                        );

                        notificationManager.notify(NOTIFICATION_ID_YELLOW_CARD, notification);
                    }
                }
            }
        }
        
    }
    /**
     * A push message becomes a simple dialog when an activity is in front. Otherwise it becomes a
     * notification whose tap opens MessageActivity with the title, message and button texts; a
     * newer notification replaces an older one under the same ID.
     */
    private void doHandlePushMessage(TaxiButtonResponse.PushMessage pushMsg){
        Log.d(TAG,"doHandlePushMessage");
        if (this.myTopActivity != null) {
            new AlertDialog.Builder(this.myTopActivity)
            .setMessage(pushMsg.message)
            .setPositiveButton(R.string.Button_OK, null)
            .show();
        } else {
            
            NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	        
            Notification notification = new Notification(
                R.drawable.icon_push_notification,
                getText(R.string.Notification_StatusTitle_TAXI_PUSH),
                System.currentTimeMillis()
            );
            
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults = Notification.DEFAULT_ALL;
            
            Intent notificationIntent = new Intent(this, MessageActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("titel", getText(R.string.Notification_AlertTitle_TAXI_PUSH))
                .putExtra("message", pushMsg.message)
                .putExtra("button", getText(R.string.Button_OK))
            ;
            
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            
            notification.setLatestEventInfo(
                this,
                getText(R.string.Notification_StatusTitle_TAXI_PUSH),
                pushMsg.message,
                contentIntent
            );
	        
            notificationManager.notify(NOTIFICATION_ID_TAXI_PUSH, notification);
        }
    }
    
    /**
     * Moves the push message onto the main thread, where dialogs and notifications may be created.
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
     * On connect, it clears the error notification, shows the ongoing entry if the user enabled
     * push notifications, resets the backoff and schedules a keep-alive every 10 minutes, which is
     * 600000 ms. On loss, it does this only for a registered push user: it backs off, swaps the
     * ongoing entry for an error entry and, if the service exists, schedules a retry.
     */
    private void doHandlePushConnectionEvent(boolean isConnected) {
        Log.d(TAG,"doHandlePushConnectionEvent isConnected="+isConnected);
        NotificationManager notificationManager =
            (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (isConnected) {
            notificationManager.cancel(NOTIFICATION_ID_PUSH_ERROR);
            if (getUserData().pushNotification) {
                showPermanentPushNotification(true);
            }
            
            retryPushConnectionDelay = 0;
            // Requires tService here, because a connected event is expected only while the service
            // is alive.
            tService.startKeepAliveTimer(DateUtils.MINUTE_IN_MILLIS*10);
        } else {
            if (getPushRegistrationData() != null) {
                // retry in background
                retryPushConnectionDelay += DateUtils.MINUTE_IN_MILLIS;
                // Backoff example: the first loss waits 60000 ms, the third waits 180000 ms, and
                // from the thirtieth onward it stays at 1800000 ms.
                if (retryPushConnectionDelay > DateUtils.MINUTE_IN_MILLIS*30) {
                    retryPushConnectionDelay = (int) (DateUtils.MINUTE_IN_MILLIS*30);
                }
                Log.d(TAG, "try reconnect in after="+retryPushConnectionDelay);
                // After processServiceDestroyed the service is gone, so no retry is scheduled and
                // only the error notification is posted.
                if (tService != null) {
                    tService.startKeepAliveTimer(retryPushConnectionDelay);
                }
                
                // replace the push-available notification by the error notification
                notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
                // Tapping the error notification starts TaxiService again through
                // PendingIntent.getService.
                Notification notification = new Notification(
                    R.drawable.ic_push_error,
                    getText(R.string.Notification_StatusTitle_PUSH_ERROR),
                    System.currentTimeMillis()
                );
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                Intent notificationIntent = new Intent(this, TaxiService.class);
                PendingIntent contentIntent = PendingIntent.getService(this, 0, notificationIntent, 0);
                
                notification.setLatestEventInfo(
                    this,
                    getText(R.string.Notification_Title_PUSH_ERROR),
                    getText(R.string.Notification_Message_PUSH_ERROR),
                    contentIntent
                );
                
                notificationManager.notify(NOTIFICATION_ID_PUSH_ERROR, notification);
            }
        }
        
    }
    
    /**
     * The ongoing flag keeps the entry from being swiped away; it is removed only through
     * show=false or when a connection loss replaces it. Its time is 0, and tapping it opens
     * MainActivity.
     */
    public void showPermanentPushNotification(boolean show) {
        NotificationManager notificationManager =
            (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (show) {
            Notification notification = new Notification(
                R.drawable.icon_push_notification,
                getText(R.string.Notification_StatusTitle_PUSH_AVAILABLE),
                0
            );
            notification.flags |= Notification.FLAG_ONGOING_EVENT;                

            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            
            notification.setLatestEventInfo(
                this,
                getText(R.string.Notification_Title_PUSH_AVAILABLE),
                getText(R.string.Notification_Message_PUSH_AVAILABLE),
                contentIntent
            );
            
            notificationManager.notify(NOTIFICATION_ID_PUSH_AVAILABLE, notification);
        } else {
            notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
        }
    }

    /**
     * Moves the connection event onto the main thread.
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
     * Keeps the service reference and resends the dialog-bearing call that was waiting for the
     * service. Hidden calls made while the service was down are not replayed.
     */
    public void processServiceCreated(TaxiService service) {
        Log.i(TAG, "onServiceConnected");
        tService = service;
        if (pendingServerCall != null) {
            tService.sendRequest(pendingServerCall);
        }
    }
    
    /**
     * Returns null when there is no user data or no push data, which callers treat as not
     * registered for push.
     */
    public TaxiButtonResponse.AndroidPushRegistrationData getPushRegistrationData() {
        TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData;
        Store myStore = getStore();
        if (myStore.userData != null && myStore.userData.androidPushRegistrationData != null) {
        	Log.d(TAG, "deviceid:"  + myStore.userData.androidPushRegistrationData.deviceid);
        	Log.d(TAG, "server:"  	+ myStore.userData.androidPushRegistrationData.xmppserver);
        	Log.d(TAG, "service:" 	+ myStore.userData.androidPushRegistrationData.xmppservice);
        	Log.d(TAG, "id:"      	+ myStore.userData.androidPushRegistrationData.xmppid);
        	Log.d(TAG, "port:"    	+ myStore.userData.androidPushRegistrationData.xmpport);
        	
            
            
            androidPushRegistrationData = myStore.userData.androidPushRegistrationData;
        } else {
            androidPushRegistrationData = null;
        }
        return androidPushRegistrationData;
    }

    /**
     * Treats the service's end as a lost connection for a registered push user. Since tService is
     * already null, only the error notification appears.
     */
    public void processServiceDestroyed() {
        tService = null;
        if (getPushRegistrationData() != null) {
            doHandlePushConnectionEvent(false);
        }
    }


    /**
     * Uses the first provider whose last known fix is not exactly at (0,0), then stops looking
     * even if geocoding that fix fails. It returns null when no provider has such a fix.
     */
    public Store.FavouriteLocation getCurrentLocation() {

        Store.FavouriteLocation currentLoc = null;
        LocationManager lman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        List<String> l = lman.getAllProviders();
        for (String s : l) {
            Location loc = lman.getLastKnownLocation(s);

            if (loc != null) {
                if (loc.getLongitude() != 0 || loc.getLatitude() != 0) {
                    Geocoder coder = new Geocoder(getApplicationContext());

                    try {
                        // Requests at most one address; an IOException from the geocoder leaves
                        // currentLoc null for the fallback below.
                        List<Address> results = coder.getFromLocation(loc.getLatitude(),
                                loc.getLongitude(), 1);
                        if (results != null && results.size() > 0) {
                            Address a = results.get(0);
                            currentLoc = Store.makeFavouriteLocation(a);

                        }
                    } catch (IOException io) {
                        io.printStackTrace();
                    }
                    // Without an address, only the coordinates and the accuracy are filled in,
                    // with the accuracy in metres truncated to an int.
                    if(currentLoc == null) {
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
     * One request's full state from creation to response: request data, the caller's original
     * object, the response filled in for the handler, the transport outcome, and the busy-dialog
     * and activity used for the UI.
     */
    public static class ServerCall {
        /**
         * Defaults to ERequestTypeOther.
         */
        public int requesttype  = ERequestTypeOther;
        public TaxiButtonRequest.RequestBase requestData;
        /**
         * Caller-side data the response handler needs, such as the UserData that registration
         * completes.
         */
        Object originalRequestData;
        public TaxiButtonResponse responseData;
        public enum TransportError {
            NO_ERROR,
            CANCELED,
            GENERAL_ERROR,
            ERROR_PREPARE_REQUEST,
            ERROR_CONNECT,
            ERROR_TRANSFER,
            ERROR_PARSE_RESPONSE
        };
        /**
         * doTestTransportErrorAndShowErrorDialog treats any value other than NO_ERROR as a
         * failure, and doTestResponseErrorAndShowErrorDialog sets ERROR_PARSE_RESPONSE when the
         * response is missing.
         */
        public TransportError transportError;
        /**
         * Activity used as the context for the busy dialog, for error dialogs and for follow-up
         * screens; doHandleResponse_GetTaxis compares it with the foreground activity.
         */
        Activity pendingActivity;
        ServerResponseHandler responseHandler;
        int busyDialogMessageResId;
        String busyDialogMessage;
        /**
         * Set by doRequestServerCall and dismissed in processServerResponse only for the pending
         * call, so hidden calls leave it null.
         */
        AlertDialog busyDialog;
        /**
         * Pretty-printed XML that includes the dynamic options. Only startTaxiEvaluate fills it,
         * and only when the XML round trip succeeds.
         */
        public String xmlstring;
    }

    /**
     * Callback run on the main thread from processServerResponse after the busy dialog is
     * dismissed.
     */
    interface ServerResponseHandler {
        public void handleServerResponse(ServerCall serverCall);
    }

}
