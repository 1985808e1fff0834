/*
 * Serves as the app-wide coordinator that every screen reaches through getInstance: it owns the
 * persisted Store (user data, favourite locations with their use counters, and taxi history),
 * which getStore loads lazily from a private XML file and doStoreAppData rewrites in full. Server
 * requests are packed into ServerCall objects and handed to the TaxiService. A visible call shows
 * a busy dialog and is recorded as the single pending call; if the service is not running yet,
 * that pending call is sent later when the service reports itself through processServiceCreated.
 * The service returns results, push messages and push connection changes through the process*
 * methods, which post the work to the main-thread handler. The handlers then show dialogs on the
 * activity recorded as on top, or notifications when no activity is on top. Geocoding lookups go
 * out as plain HTTP requests, and their JSON bodies are rebroadcast unchanged to whichever
 * receivers listen for the two action strings.
 */
package com.elledor.tb30;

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

import com.elledor.tb30.activities.MainActivity;
import com.elledor.tb30.activities.MessageActivity;
import com.elledor.tb30.activities.OverviewActivity;
import com.elledor.tb30.activities.RegistrationActivity;
import com.elledor.tb30.activities.SplashActivity;
import com.elledor.tb30.activities.TaxiWaehlenActivity;
import com.elledor.tb30.service.TaxiButtonRequest;
import com.elledor.tb30.service.TaxiButtonResponse;
import com.elledor.tb30.service.TaxiService;
import com.elledor.tb30.utils.DateConversion;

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
 * Application subclass whose single instance is shared by all activities and the service; most of
 * its state lives in instance fields, but some screen values are static and shared directly.
 */
public final class TaxiApplication extends Application {
    /**
     * Action that parseHTTPResponse broadcasts for forward geocoding results; the raw response
     * body travels in the "jsonstring" extra.
     */
    public final static String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
    /**
     * Action that parseHTTPResponse broadcasts for reverse geocoding results, also carrying the
     * body in "jsonstring".
     */
    public final static String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";
    /**
     * Name of the preference file returned by getSharedPreferences(); the device ID and yellow
     * card count are kept in a different file, named after this class's simple name.
     */
    public static final String PREFS_NAME = "MyPrefsFile";
    public static final boolean DEBUG = true;
    /**
     * Notification IDs: each kind of notification has its own ID, so a new notify or cancel
     * replaces or removes only notifications of that kind.
     */
    final static int NOTIFICATION_ID_TAXI_PUSH = 1;
    final static int NOTIFICATION_ID_PUSH_AVAILABLE = 10;
    final static int NOTIFICATION_ID_YELLOW_CARD = 2;
    final static int NOTIFICATION_ID_PUSH_ERROR = 3;
    
    public final static int ResponseType_Radar = 1;    
    
    /**
     * Values stored in ServerCall.requesttype; a new ServerCall starts as ERequestTypeOther unless
     * a start* method overrides it.
     */
    public final static int ERequestTypeTaxiCall = 1;
    public final static int ERequestTypePollingTaxi = 2;
    public final static int ERequestTypeRegistration = 3;
    public final static int ERequestTypeOther = -1;
    
    /**
     * Type codes passed to doHttpRequest, which hands them to the service; they come back to
     * parseHTTPResponse. Codes 0 and 1 lead to the reverse broadcast, and codes 2 and 3 lead to
     * the forward broadcast.
     */
    public final static int RequestType_YahooReverseGeocoding = 0;
    public final static int RequestType_OSMReverseGeocoding   = 1;
    public final static int RequestType_YahooGeocoding    	  = 2;
    public final static int RequestType_OSMGeocoding    	  = 3;

    /**
     * Time values in milliseconds; Interval_CheckContract is the delay makeSplashInvisible waits
     * before leaving the splash screen.
     */
    public final static int Interval_PositionRequest = 5000;
    public final static int Interval_RadarRequest = 5000;
    public final static int Interval_CheckContract = 4000;
    public final static int TimeoutInterval = 15000;
    public final static String TREE_NAME = "dynoptions";
    /**
     * Static fields shared across screens; onCreate resets radarreichweite and zipcode, so values
     * from an earlier run are not kept once the process starts again.
     */
    public static int radarreichweite;
    public static int zipcode;
    public static int advanced_time = 7;
    /**
     * Static flag that handleTopActivityResumed logs.
     */
    public static int flagPolling = 0;
    /**
     * Read by skipSplashActivity when its timer fires; when it is false at that moment, the timer
     * does nothing.
     */
    public static boolean splashactive = false;
    /**
     * Shared location record: the forward geocoding requests read street, number and city from it,
     * and onCreate gives it default coordinates (53, 10).
     */
    public static Store.FavouriteLocation currentLocation = new Store.FavouriteLocation();
    
    // Fügt die Optionselemente als Subelemente dem Root Element hinzu
    public void attachOptionsToRoot(Document doc)
    {
    	// Reads DataManager.jarrMoreOptions, where each entry is an array [type, widgetObject],
    	// and appends an <options> element under the document root holding one child per answered
    	// widget.
    	Element root = doc.getRootElement();
    	Element options = new Element("options");
    	// The <options> element is attached before the loop, so it is present even when no widget
    	// has an answer.
    	root.addContent(options);
        JSONArray formdata = DataManager.jarrMoreOptions;
    	for (int i = 0; i < formdata.length(); i++) {
    		try {
				JSONArray header = formdata.getJSONArray(i);
				// The first array slot names the widget type; any type other than the five handled
				// below is skipped silently.
				String typname = (String)header.get(0);
				if (typname.equals("text") || typname.equals("select") || typname.equals("checkbox") || typname.equals("date"))
				{
					JSONObject widget = (JSONObject)header.get(1);
					// getJSONString returns null instead of throwing, so a widget without an
					// "answer" key is skipped rather than ending the loop.
					String xmlname = getJSONString(widget, "name");
	            	String answer = getJSONString(widget, "answer");
					if (answer != null) {
						Log.d(TAG, "Answer ungleich null");
						Element element = new Element(xmlname).setText(answer);
						options.addContent(element);
					}
					else Log.d(TAG, "Answer ist null");
				}
				else if (typname.equals("multiple"))
				{
					JSONObject widget = (JSONObject)header.get(1);
					String xmlname = getJSONString(widget, "name");
	            	String answer = getJSONString(widget, "answer");
	            	if (answer != null) {
	            		// A multiple-choice answer is stored comma-separated; for example, "a,b"
	            		// becomes <name><value>a</value><value>b</value></name>. An empty answer
	            		// splits to one empty string, so it still produces a single empty <value>.
	            		String[] separated = answer.split(",");
	            		if (separated.length > 0) {
	            			Element subnode = new Element(xmlname);
	            			options.addContent(subnode);
	            			for (int k = 0; k < separated.length; k++) {
	            				String value = separated[k];
	            				Element ele = new Element("value").setText(value);
	            				subnode.addContent(ele);
	            			}
	            		}
	            		Log.d(TAG, "Answer ungleich null");
	            	}
	            	else Log.d(TAG, "Answer ist null");
				}
			} catch (JSONException e) {
				// A malformed entry is logged and skipped; the remaining entries are still
				// processed.
				e.printStackTrace();
				Log.d(TAG, "JSONException");
			}
    	}
    }
    
    /**
     * Returns the string value for key, or null when the key is missing or the lookup throws;
     * callers use null to mean "no answer".
     */
    public String getJSONString(JSONObject job, String key)
    {
    	String result = null;
    	try {
			result = job.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return result;
    	
    }
    
    /**
     * Timer target that runs on the main thread. When the splash screen is still active, it starts
     * the overview when DataManager.token is null, and otherwise reopens the taxi list for the
     * saved request. In both cases it starts the activity from myTopActivity.
     */
    public void skipSplashActivity()
    {
    	Log.d(TAG, "skipSplashActivity - Timer fires");
    	if (splashactive) {
    		Log.d(TAG, "start Overview on top of SplashActivity");
    		if (DataManager.token == null) {
    			myTopActivity.startActivity(new Intent(myTopActivity, OverviewActivity.class));
    		} else {
    			startPollingActivity(myTopActivity);
    		}
    	}
    }
    
    /**
     * Each call schedules its own delayed run, and no earlier run is removed here; splashactive is
     * what decides, at fire time, whether anything happens.
     */
    public void makeSplashInvisible()
    {
    	Log.d(TAG, "makeSplashInvisible - StartTimer");
    	// Fires skipSplashActivity after Interval_CheckContract ms on the main thread handler.
    	handler.postDelayed(new Runnable() {
        	public void run() {
        		skipSplashActivity();
	        }
        }, Interval_CheckContract);	
    }
    
    private final static String TAG = "Taxi-eng";
    /**
     * Cached Store instance. Several request builders read store.userData directly instead of
     * calling getStore, so they depend on onCreate having already called getStore.
     */
    private Store store;
    
    /**
     * Activities call this on resume, so dialogs and push handling know which activity is in the
     * foreground.
     */
    public static void handleTopActivityResumed(Activity activity) 
    {
        TaxiApplication self = TaxiApplication.getInstance(activity);
        self.myTopActivity = activity;
        Log.d(TAG, "handleTopActivityResumed");
        Log.d(TAG, "FlagPolling: " +flagPolling);
    }
    
    /**
     * Clears the foreground activity only if it is still the one pausing, so a late pause from an
     * older activity cannot clear a newer one that has already resumed.
     */
    public static void handleTopActivityPaused(Activity activity) 
    {
        TaxiApplication self = TaxiApplication.getInstance(activity);
        Log.d(TAG, "handleTopActivityPaused");
        if (self.myTopActivity == activity) {
            self.myTopActivity = null;
            Log.d(TAG, "myTopActivity = null");
        }
    }
        
    /**
     * Read by the red-card dialog, the push handler, doHandleResponse_GetTaxis and
     * doStartHomeScreen to choose between showing UI and staying silent.
     */
    Activity myTopActivity; // If null then app is running in background
    
    /**
     * File in the app's private storage that holds the whole Store as XML; getStore reads it and
     * doStoreAppData overwrites it.
     */
    private static final String STORE_FILE_NAME = "TaxiButtonData.xml";
    
    /**
     * Cached by getDeviceID after its first lookup.
     */
    private String deviceID;
    private long timeLastVersionCheck;
    
    /**
     * One request/response round trip. A start* method fills in the request, the handler, and, for
     * visible calls, the activity and busy text; the service fills transportError and responseData
     * before calling processServerResponse.
     */
    public static class ServerCall {
        /**
         * Only NO_ERROR counts as success in doTestTransportErrorAndShowErrorDialog; any other
         * value is shown to the user by its enum name.
         */
        public static enum TransportError {
            NO_ERROR,
            CANCELED,
            GENERAL_ERROR,
            ERROR_PREPARE_REQUEST,
            ERROR_CONNECT,
            ERROR_TRANSFER,
            ERROR_PARSE_RESPONSE,
        }
        Activity pendingActivity;
        /**
         * Busy dialog text: the string is used when it is non-null, and otherwise the resource ID
         * is used.
         */
        String busyDialogMessage;
        int busyDialogMessageResId;
        /**
         * Set only by doRequestServerCall, so only visible calls have a dialog for
         * processServerResponse to dismiss.
         */
        AlertDialog busyDialog;
        ServerResponseHandler responseHandler;
        public int requesttype = ERequestTypeOther;
        public TransportError transportError;
        public TaxiButtonRequest.RequestBase requestData;
        public TaxiButtonResponse responseData;
        /**
         * Filled only by startTaxiEvaluate: the pretty-printed request XML, with the options block
         * attached.
         */
        public String xmlstring;
        /**
         * The caller's own object, kept for the response handler; for example, the UserData that
         * registration completes with credentials.
         */
        Object originalRequestData;
    }

    /**
     * Callback that processServerResponse invokes on the main thread once a call has finished.
     */
    interface ServerResponseHandler {
        void handleServerResponse(ServerCall serverCall);
    }
    
    /**
     * The single visible call in flight. doRequestServerCall sets it, the response runnable clears
     * it, and processServiceCreated resends it when the service reconnects.
     */
    ServerCall pendingServerCall;

    /**
     * The cast works only while this class is the process's Application object; otherwise it
     * throws ClassCastException.
     */
    public static TaxiApplication getInstance(Context context) {
        return (TaxiApplication)context.getApplicationContext();
    }
    
    /**
     * Created when the Application is constructed, which happens on the main thread, so every
     * post() here runs on the UI thread.
     */
    public final Handler handler = new Handler();
    
    public DataManager datamanager = new DataManager();
    
    /**
     * Loads the store before anything else, so methods that read the store field directly find it
     * non-null. Starting the service leads later to processServiceCreated.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate()");
        // Fallback coordinates, used until a real position replaces them.
        currentLocation.latitude = 53; // default location
        currentLocation.longitude = 10;
        radarreichweite = 7;
        zipcode = 22111;
        m_AllowRadar = true;
        m_RadarRunning = false;
        getStore();
        doStartService();
        String devid = getDeviceID();
        Log.d(TAG, "" +devid);
    }

    final String YAHOOAPPID = new String("YOUR_YAHOO_APP_ID");
    
    public SharedPreferences getSharedPreferences() {
        SharedPreferences settings;
        // MODE_PRIVATE limits this preference file to this app.
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return settings;
    }
        
    public void onTerminate(){
    	super.onTerminate();
    	Log.d(TAG, "Terminating App");
        // Blocks the radar by clearing m_AllowRadar.
        stopRadarInfo();
    }
    
    /**
     * Radar gate: resetRadarInfo opens it, stopRadarInfo closes it, and getRadarInfo checks it.
     */
    private boolean m_AllowRadar;
    private boolean m_RadarRunning;
    
    /**
     * The service is only started here; tService is set later, when the service calls
     * processServiceCreated. Starting a service that is already running just delivers the start
     * intent to it again.
     */
    private void doStartService() {
        Log.i(TAG, "doStartService");
        Intent intent = new Intent(this, TaxiService.class);
        startService(intent);
    }
    
    /**
     * Only the blocked case does anything: it marks the radar as not running.
     */
    public void getRadarInfo()
    {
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
    
    
    /**
     * Static entry point so activities can return to the splash screen without holding the
     * Application instance.
     */
    public static void startSplashActivity(Activity activity) {
        TaxiApplication self = TaxiApplication.getInstance(activity);
        self.doStartSplashActivity();
    }
    
    /**
     * FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity context;
     * CLEAR_TOP reuses an existing splash screen and removes the activities above it.
     */
    private void doStartSplashActivity() {
    	startActivity(
        		new Intent(this, SplashActivity.class)
        		    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        		    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        	);
    }

    /**
     * Accepts only one visible call at a time and throws an Error if another is pending. It shows
     * a busy dialog that cannot be cancelled on the calling activity, then sends the call or
     * queues it until the service exists.
     */
    private void doRequestServerCall(ServerCall newServerCall) {
        if (pendingServerCall != null)
            throw new Error("this.pendingServerCall!=null");

        if (newServerCall != null) {
            AlertDialog.Builder adb = new AlertDialog.Builder(newServerCall.pendingActivity);
            adb.setCancelable(false);
            if (newServerCall.busyDialogMessage != null) {
                adb.setMessage(newServerCall.busyDialogMessage);
            }
            else {
                adb.setMessage(newServerCall.busyDialogMessageResId);
            }
            
            // The dialog is kept on the call so processServerResponse can dismiss it when this
            // exact call completes.
            newServerCall.busyDialog = adb.show();
        }

        // With no service yet, the call is not sent now; because it is stored as pending below,
        // processServiceCreated sends it once the service is up.
        if (this.tService == null) {
            Log.i(TAG, "doRequestServerCall this.tService==null");
            doStartService();
        }
        else {
            this.tService.sendRequest(newServerCall);
        }
        // Set after sending. This is enough because responses are handled in a runnable posted to
        // this same main thread, and that runnable runs only after this method returns.
        pendingServerCall = newServerCall;
    }
    
    /**
     * The coordinates are concatenated with Java's default double formatting, for example 53.0 and
     * 10.0. The JSON reply returns through parseHTTPResponse with type 0.
     */
    public void doRequestYahooReverseGeocoding(double lat, double lng) {
    	String request = new String("http://where.yahooapis.com/geocode?location="+lat+","+lng+"&flags=J&gflags=R&appid="+YAHOOAPPID);
    	doHttpRequest(request,RequestType_YahooReverseGeocoding);
    }
    
    /**
     * Reverse lookup against the OpenStreetMap Nominatim service; zoom 18 with addressdetails asks
     * for a street-level address. The reply arrives as type 1.
     */
    public void doRequestOSMReverseGeocoding(double lat, double lng) {
    	String request = new String("http://nominatim.openstreetmap.org/reverse?format=json&lat="+lat+"&lon="+lng+"&zoom=18&addressdetails=1");
    	doHttpRequest(request,RequestType_OSMReverseGeocoding);
    }
    
    /**
     * Forward lookup built from currentLocation. Spaces become '+' first in the street and then
     * across the whole URL, so "Neue Str" is sent as "Neue+Str". The street must be non-null.
     */
    public void doRequestYahooGeocoding() {
    	Log.d(TAG, "doRequestYahooGeocoding");
    	String street = currentLocation.street.replaceAll(" ", "+");
    	Log.d(TAG, "Street: "+street);
    	Log.d(TAG, "Streetnumber: "+currentLocation.streetNumber);
    	Log.d(TAG, "City: "+currentLocation.city);
    	String request = new String("http://where.yahooapis.com/geocode?house="+currentLocation.streetNumber+"&street="+street+"&city="+currentLocation.city+"&country=DE&flags=J&appid="+YAHOOAPPID).replaceAll(" ", "+");
    	Log.d(TAG, "Request: "+request);
    	doHttpRequest(request,RequestType_YahooGeocoding);
    }
    
    /**
     * Joins street, number and city with '+' and then replaces the remaining spaces. For example,
     * "Neue Str", "5" and "Alt Stadt" become "Neue+Str+5+Alt+Stadt"; a null field becomes the text
     * "null" through string concatenation.
     */
    public void doRequestOSMGeocoding() {
    	Log.d(TAG, "doRequestOSMGeocoding");
    	Log.d(TAG, "Streetnumber"+currentLocation.streetNumber);
    	String address_string = (currentLocation.street+"+"+currentLocation.streetNumber+"+"+currentLocation.city).replace(" ", "+");
    	Log.d(TAG, "Adress: "+address_string);
    	String request = new String("http://nominatim.openstreetmap.org/search?q="+address_string+"&format=json");
    	Log.d(TAG, "Request: "+request);
    	doHttpRequest(request,RequestType_OSMGeocoding);
    }
    
    /**
     * Sends a call without a busy dialog and without recording it as pending, so when the service
     * is missing, the call is not kept for later and only the service start happens.
     */
    private void doRequestHiddenServerCall(ServerCall newServerCall) {
        if (this.tService == null) {
            Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
            doStartService();
        }
        else {
            this.tService.sendRequest(newServerCall);
        }
    }
    
    /**
     * Same handling for plain HTTP lookups: without a service, this request is not resent later.
     */
    private void doHttpRequest(String request, int type) {
        if (this.tService == null) {
            Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
            doStartService();
        }
        else {
            this.tService.sendHttpRequest(request, type);
        }
    }
    
    /**
     * Does not parse the body; it forwards the raw response to broadcast receivers chosen by type
     * code, and ignores any other code.
     */
    public void parseHTTPResponse(String response, int type)
    {
        if ((type==RequestType_YahooReverseGeocoding) || (type==RequestType_OSMReverseGeocoding))
		{
        	Log.d(TAG, "Yahoo oder OSM Reverse Geocoding");
        	Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_BROADCASTREVGEO);
            broadcastIntent.putExtra("jsonstring", response);
			sendBroadcast(broadcastIntent);
		}
        else if ((type==RequestType_YahooGeocoding) || (type==RequestType_OSMGeocoding))
        {
        	Log.d(TAG, "Yahoo oder OSM Geocoding");
        	Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_BROADCASTGEO);
            broadcastIntent.putExtra("jsonstring", response);
			sendBroadcast(broadcastIntent);
        }
    }
        
    /**
     * Counts as registered only when the loaded store has both a non-empty userId and a non-empty
     * password.
     */
    private boolean doCheckIsRegistered() {
        getStore();
        if (store != null
        		&& store.userData != null
        		&& store.userData.userId != null 
        		&& store.userData.password != null
        		&& store.userData.userId.length()!=0
        		&& store.userData.password.length()!=0
        		) {
        	return true;
        }
        else {
        	return false;
        }
    }

    /**
     * Finishes the calling screen before opening registration in a fresh task, so the user cannot
     * go back to it without credentials.
     */
    private void doStartRegistrationActivityIfNeeded(Activity pendingActivity) {
        if (!doCheckIsRegistered()) {            
            pendingActivity.finish();            
            startActivity
                (
                    new Intent(this, RegistrationActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                );
        }
    }

    /**
     * Unregistered users are sent to registration; registered users only get the service started.
     */
    public void handleMainActivityStart(Activity pendingActivity, boolean doPerformVesionCheck) {
        if (!doCheckIsRegistered()) {
            doStartRegistrationActivityIfNeeded(pendingActivity);
        }
        else {
            doStartService();
        }
        
    }

    /**
     * Informational dialog that can be cancelled; OK just closes it.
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
     * OK action used by dialogs that end the session; it sends the user to the home screen.
     */
    class MyStartHomeScreenClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            TaxiApplication.this.doStartHomeScreen();
        }
    }

    /**
     * Dialog that cannot be cancelled, so the only way out is OK, which leaves the app through
     * doStartHomeScreen.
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
     * Opens the device launcher and finishes the foreground activity; the process and service keep
     * running.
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
     * Parses the ISO time, formats it with the pattern stored in resIdTimeFormat, and inserts the
     * result into the message's format placeholder. If parsing fails, the raw ISO string is
     * inserted instead.
     */
    private String doGetTextWithDate(int resIdMessage, int resIdTimeFormat, String isoTimeString) {
        String dateString = isoTimeString;
        try {
            final Date date = DateConversion.convertFromIsoTimeString(isoTimeString);
            SimpleDateFormat df = new SimpleDateFormat(getText(resIdTimeFormat).toString());
            dateString = df.format(date);
        }
        catch (ParseException e) { }
        
        final String message = String.format(getText(resIdMessage).toString(), dateString);
        return message;
    }

    /**
     * Shows the user-locked notice with the lock end time taken from the error value; its OK
     * button leaves the app.
     */
    private void doShowError_RedCard(String isoTimeString) {
        // ignore alerts while the app is in the background:
        if (myTopActivity == null) {
            Log.d(TAG, "ignore RedCard in back ground");
        }
        else {            
            final String message = doGetTextWithDate
                (
                    R.string.Alert_UserLockedTill_Message, 
                    R.string.Alert_UserLockedTill_TimeFormat, 
                    isoTimeString
                );
            
            new AlertDialog.Builder(myTopActivity)
                .setTitle(R.string.Alert_UserLockedTill_Title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.Button_OK, new MyStartHomeScreenClickListener())
                .show();
        }
    }

    /**
     * Returns true for any transport failure, shown in an exit dialog with the enum name appended,
     * and for USER_LOCKED. Other server error codes return false so that
     * doTestResponseErrorAndShowErrorDialog, called next, reports them.
     */
    private boolean doTestTransportErrorAndShowErrorDialog(ServerCall serverCall) {
        boolean hasError;
        if (serverCall.transportError != (ServerCall.TransportError.NO_ERROR)) {
            doShowErrorDialogAndExit(
                serverCall.pendingActivity,
                getText(R.string.Alert_InternalError_Title).toString(),
                getText(R.string.Alert_InternalError_Message).toString()+
                    "\n"+serverCall.transportError.toString()                                        
            );
            hasError = true;
        }
        else if (
            serverCall.responseData != null &&
            serverCall.responseData.error != null
        ) {
            // The server's numeric error ID is mapped to an ErrorCodes value before the switch;
            // only USER_LOCKED is handled here.
            final TaxiButtonResponse.ErrorCodes error = TaxiButtonResponse.ErrorCodes.fromInt(serverCall.responseData.error.errorid);
            switch (error) {
                // do not show and internal error dialog in case of RedCard:                
                case USER_LOCKED:
                    doShowError_RedCard(serverCall.responseData.error.value);
                    return true; // hasError!!!
                default:                    
            }
            hasError = false;
        }
        else {
            hasError = false;
        }
        return hasError;        
    }
            
    /**
     * Turns an XML field name from an error response into a localized label for the message's
     * format placeholder. Destination fields reuse the pickup labels, and unknown names are
     * inserted unchanged; for example, "phone" inserts the Login_Phone text.
     */
    private String doFormatWithLocalizedFieldName(int msgResId, String xmlFieldName) {
        int localizedFiledResId = 0;
        if ("lastname".equals(xmlFieldName)) {
            localizedFiledResId = R.string.Login_LastName; 
        }
        else if ("forename".equals(xmlFieldName)) {
            localizedFiledResId = R.string.Login_FirstName; 
        }
        else if ("phone".equals(xmlFieldName)) {
            localizedFiledResId = R.string.Login_Phone; 
        }
        else if ("time".equals(xmlFieldName)) {
            localizedFiledResId = R.string.TaxiCall_Time;
        }
        else if ("street".equals(xmlFieldName)) {
            localizedFiledResId = R.string.AddressEdit_Street; 
        }
        else if ("streetnumber".equals(xmlFieldName)) {
            localizedFiledResId = R.string.AddressEdit_Streetnumber; 
        }
        else if ("city".equals(xmlFieldName)) {
            localizedFiledResId = R.string.AddressEdit_City; 
        }
        else if ("deststreet".equals(xmlFieldName)) {
            localizedFiledResId = R.string.AddressEdit_Street; 
        }
        else if ("deststreetnumber".equals(xmlFieldName)) {
            localizedFiledResId = R.string.AddressEdit_Streetnumber; 
        }
        else if ("destcity".equals(xmlFieldName)) {
            localizedFiledResId = R.string.AddressEdit_City; 
        }
        
        String localizedFieldName = xmlFieldName;
        if (localizedFiledResId != 0) {
            localizedFieldName = getText(localizedFiledResId).toString();
        }
        final String msg = String.format(getText(msgResId).toString(), localizedFieldName);
        return msg;
    }

    /**
     * Returns true whenever the response is missing or carries an error. A missing response is
     * reported as a parse error; an unmapped error ID gets an internal-error exit dialog showing
     * the ID and value. Mapped codes choose their own title and text, and some of them force an
     * exit.
     */
    private boolean doTestResponseErrorAndShowErrorDialog(ServerCall serverCall, boolean exitOnError) {
        TaxiButtonResponse response =  serverCall.responseData;
        boolean hasError;
        
        if (response == null) {
            // A null response is recorded as ERROR_PARSE_RESPONSE so the transport dialog can
            // report it.
            serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
            doTestTransportErrorAndShowErrorDialog(serverCall);
            hasError = true;
        }
        else if (response.error != null) {
            final TaxiButtonResponse.ErrorCodes error = TaxiButtonResponse.ErrorCodes.fromInt(response.error.errorid);            
            if (error == null) {
                doShowErrorDialogAndExit(
                    serverCall.pendingActivity,
                    getText(R.string.Alert_InternalError_Title).toString(),
                    getText(R.string.Alert_InternalError_Message).toString()+
                        "\nid="+response.error.errorid+"\n"+response.error.value                                        
                );
                hasError = true;
            }
            else {
                // Zero means "not chosen yet"; the fallbacks below fill in the internal-error
                // title and detail text.
                int titleResId = 0;
                int msgResId = 0;
                String title = null;
                String msg = null;
                switch (error) {
                case LOGIN_FAILED:
                    titleResId = R.string.Alert_UserLoginFailed_Title;
                    msgResId = R.string.Alert_UserLoginFailed_Message;
                    // Codes that set exitOnError override the caller's choice, so these errors
                    // always end in the dialog that leaves the app.
                    exitOnError = true;
                    break;                        
                case USER_LOCKED:
                    // do not show and internal error dialog in case of RedCard:
                    doShowError_RedCard(serverCall.responseData.error.value);
                    return true; // hasError
                case TO_MANY_UNANSWERED_REQUESTS:
                    titleResId = R.string.Alert_ToManyUnansweredRequests_Title;
                    exitOnError = true;
                    
                    msg = doGetTextWithDate
                        (
                            R.string.Alert_ToManyUnansweredRequests_Message,
                            R.string.Alert_ToManyUnansweredRequests_TimeFormat, 
                            serverCall.responseData.error.value
                        );
                    break;
                case NO_MORE_REGISTRATIONS_ALLOWED:
                    exitOnError = true;
                    titleResId = R.string.Alert_NoMoreRegistrationsAllowed_Title;
                    msgResId = R.string.Alert_NoMoreRegistrationsAllowed_Message;
                    break;                        
                case GENERAL:
                    titleResId = R.string.Alert_GeneralError_Title;
                    msgResId = R.string.Alert_GeneralError_Message;  
                    break;
                case MISSING_REQUEST_PARAM:
                    titleResId = R.string.Alert_MissingParameter_Title;
                    msgResId = R.string.Alert_MissingParameter_Message;
                    // Uses the error value as the name of the offending field, for example
                    // "street", and inserts it into the message.
                    msg = doFormatWithLocalizedFieldName(msgResId, serverCall.responseData.error.value);
                    break;                        
                case INVALID_REQUEST_PARAM:
                    titleResId = R.string.Alert_InvalidParameter_Title;
                    msgResId = R.string.Alert_InvalidParameter_Message;
                    msg = doFormatWithLocalizedFieldName(msgResId, serverCall.responseData.error.value);
                    break;                        
                default:
                    break;
                }
                // For example, GENERAL sets both IDs, while the default branch leaves both at 0
                // and so gets the internal-error title plus a detail message built from the enum,
                // ID and value.
                if (titleResId == 0) {
                    titleResId = R.string.Alert_InternalError_Title;
                }
                title = getText(titleResId).toString();
            
                if (msg == null) {
                    if (msgResId != 0) {
                        msg = getText(msgResId).toString();
                    }
                    else {
                        msg = 
                            getText(R.string.Alert_InternalError_Message).toString()+
                            "\n"+
                            "id="+error+"\n"+response.error.errorid+"\n"+response.error.value;
                    }
                }
                if (exitOnError) {
                    doShowErrorDialogAndExit(serverCall.pendingActivity, title, msg);
                }
                else {
                    doShowErrorDialog(serverCall.pendingActivity, title, msg);
                }
                
                hasError = true;
            }
        }
        else {
            hasError = false;
        }
        
        return hasError;
    }

    /**
     * Creates a UserData prefilled with the SIM line number when none exists; it is kept only in
     * memory until doStoreAppData runs.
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
     * Non-null exactly while this class holds the partial wake lock.
     */
    private PowerManager.WakeLock pushWakeLock;
    
    /**
     * Acquires the lock only once and registers the service's receiver along with it; releasing
     * also unregisters the receiver. Repeating a call with the same state does nothing. Both
     * branches use tService, so the service must already be available.
     */
    public void setWakeLock(boolean lock) {
        if (lock) {
            if (pushWakeLock == null) {
                PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
                pushWakeLock =
                    pm.newWakeLock
                        (
                            PowerManager.PARTIAL_WAKE_LOCK,
                            TAG
                        );
                pushWakeLock.acquire();
                tService.registerReceiver();
                Log.d(TAG, "!!!!!!!!!!!!!!pushWakeLock active!");
            }
        }
        else {
            if (!lock && pushWakeLock != null) {
                pushWakeLock.release();
                pushWakeLock = null;
                tService.unregisterReceiver();
            }
        }
    }
    
    /**
     * May return null until the first favourite is added or the compatibility check creates the
     * list.
     */
    public List<Store.FavouriteLocation> getFavouriteLocations() {
        Store myStore = getStore();
        return myStore.favorits;
    }

    /**
     * Sorts the stored list in place, ascending by lastTour, then reverses it, so the newest tour
     * comes first; for example, tours at times t1<t2<t3 are returned t3, t2, t1. The stored order
     * changes as a side effect.
     */
    public List<Store.Taxi> getTaxiHistory() {
        Store myStore = getStore();                
        if (myStore.taxis != null) {
            Collections.sort
                (
                    myStore.taxis,
                    new Comparator<Store.Taxi>() {
                        public int compare(Store.Taxi t1, Store.Taxi t2) {
                            return t1.lastTour.compareTo(t2.lastTour);
                        }
                    }
                );
            Collections.reverse(myStore.taxis);
        }
        return myStore.taxis;
    }

    /**
     * Visible registration call whose response is handled by doHandleResponse_Registration. The
     * update flag is sent as the string "1" or "0".
     */
    public void startRegistration(Activity activity, Store.UserData userData, boolean updateFlag) {
        ServerCall newServerCall = new ServerCall();
        newServerCall.busyDialogMessageResId = R.string.BusyMsg_Register;            
        newServerCall.pendingActivity = activity;
        newServerCall.requesttype = ERequestTypeRegistration;
        newServerCall.responseHandler = new ServerResponseHandler() 
            {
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
        if (updateFlag) r.update = new String("1");
        else r.update = new String("0");
        // The response object is created before sending, so the service fills this instance.
        newServerCall.responseData = new TaxiButtonResponse();
        newServerCall.requestData = r;
        doRequestServerCall(newServerCall);
    }
    
    /**
     * On success, copies the server-issued credentials and push settings into the caller's
     * UserData, makes it the stored user, writes the file, starts the service and opens the
     * overview.
     */
    private void doHandleResponse_Registration(ServerCall serverCall) {
        final Store.UserData newUserData = (Store.UserData)serverCall.originalRequestData;
        
        if (doTestTransportErrorAndShowErrorDialog(serverCall)) {
            // error flow:
        }
        else if (doTestResponseErrorAndShowErrorDialog(serverCall, false)) {
            // error flow:
        }
        else {
            TaxiButtonResponse response = serverCall.responseData;
            // A response without a registration block is reported as a parse error, and nothing is
            // stored.
            if (response.registration == null) {
                serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
                doTestTransportErrorAndShowErrorDialog(serverCall);
            }
            else {
                newUserData.userId = response.registration.username;
                newUserData.password = response.registration.password;
                newUserData.androidPushRegistrationData = response.registration.androidPushRegistrationData;
                Log.d(TAG, "PushregistrationData");
                Log.d(TAG, "deviceid: " +newUserData.androidPushRegistrationData.deviceid);
                Log.d(TAG, "xmppid: " +newUserData.androidPushRegistrationData.xmppid);
                Log.d(TAG, "xmpport: " +newUserData.androidPushRegistrationData.xmpport);
                Log.d(TAG, "xmppass: ***");
                Log.d(TAG, "xmppserver: " +newUserData.androidPushRegistrationData.xmppserver);
                Log.d(TAG, "xmppservice: " +newUserData.androidPushRegistrationData.xmppservice);
                Store myStore = getStore();
	            myStore.userData = newUserData;
                doStoreAppData();
                doStartService();
	            startActivity
	                (new Intent(this, OverviewActivity.class)
	                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
	                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }
    }

	/**
	 * Clones the caller's request so the credentials and app fields added here do not change the
	 * caller's object, which is kept as originalRequestData.
	 */
	public void startTaxiEvaluate(Activity activity, TaxiButtonRequest.TaxiEvaluate data) {
		ServerCall newServerCall = new ServerCall();
        newServerCall.busyDialogMessageResId = R.string.BusyMsg_TaxiEvaluate;
        newServerCall.pendingActivity = activity;
        newServerCall.responseData = new TaxiButtonResponse();
        newServerCall.requesttype = ERequestTypeTaxiCall;
        newServerCall.responseHandler = new ServerResponseHandler() 
            {
                public void handleServerResponse(ServerCall serverCall) {
                    doHandleResponse_TaxiEvaluate(serverCall);
                }
            };
        newServerCall.originalRequestData = data;
        TaxiButtonRequest.TaxiEvaluate r = (TaxiButtonRequest.TaxiEvaluate)data.clone();
        r.username = store.userData.userId;
        r.password = store.userData.password;
        r.version = DataManager.bundleVersion;
        r.pushtoken = DataManager.pushToken;
        r.bundleid = DataManager.bundleid;
        newServerCall.requestData = r;
        // The request XML is parsed again with JDOM so the options block can be attached and the
        // result pretty-printed into xmlstring.
        String xmldata = r.toXML();
        Log.d(TAG, "Anfang XML Daten");
        Log.d(TAG, "XML length: "+xmldata.length());
        Log.d(TAG, "Ende XML Daten");
        SAXBuilder builder = new SAXBuilder();
        try
        {
			Reader reader = new StringReader(xmldata);
			Document document = builder.build(reader);
	    	attachOptionsToRoot(document);
	    	XMLOutputter xmlOutput = new XMLOutputter();
	    	// display nice nice
	    	xmlOutput.setFormat(Format.getPrettyFormat());
	
	    	// To String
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
	 * Reopens the taxi list from the values saved by doHandleResponse_TaxiEvaluate. savedTime must
	 * hold epoch milliseconds as decimal text, because Long.parseLong throws on null or on
	 * non-numeric text.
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
     * Clears the stored date and time first, whatever the outcome. On an error the request token
     * is deleted; on success the token, the pickup time and the city are saved, and the taxi list
     * opens.
     */
    void doHandleResponse_TaxiEvaluate(ServerCall serverCall) {
    	Log.d(TAG, "doHandleResponse_TaxiEvaluate");
    	DataManager.dateTime = null;
    	DataManager.strTime = null;
        if (doTestTransportErrorAndShowErrorDialog(serverCall)) {
            // error flow:
        	DataManager.deleteRequestToken(serverCall.pendingActivity);
        }
        else if (doTestResponseErrorAndShowErrorDialog(serverCall, false)) {
            // error flow:
        	DataManager.deleteRequestToken(serverCall.pendingActivity);
        }
        else {
        	Intent i = new Intent(serverCall.pendingActivity, TaxiWaehlenActivity.class);
            if (serverCall.responseData.taxicall != null) {
            	Log.d(TAG, "Requesttoken is: "+serverCall.responseData.taxicall.requesttoken);
            	DataManager.saveRequestToken(this, serverCall.responseData.taxicall.requesttoken);
            }
            else Log.d(TAG, "Taxicall is nil");
            TaxiButtonRequest.TaxiEvaluate request = (TaxiButtonRequest.TaxiEvaluate)serverCall.requestData;
            // The pickup time is the request's ISO time in milliseconds; when that time is absent
            // or cannot be parsed, the current time is used instead.
            final long time;
            long current = System.currentTimeMillis();
            if (request.pickuptime != null) {
                long convertedTime;
                try {
                    convertedTime = DateConversion.convertFromIsoTimeString(request.pickuptime).getTime();
                }
                catch (ParseException e) {
                    convertedTime = current;
                }
                time = convertedTime; 
            }
            else {
                time = current;
            }
            i.putExtra("city", request.city);
            i.putExtra("time", time);
            // Saved as decimal text, for example "1700000000000", which is the form
            // startPollingActivity parses back.
            DataManager.saveRequestTimeAndCity(serverCall.pendingActivity, new String(""+time), request.city);
            serverCall.pendingActivity.startActivity(i);
        }
    }

    /**
     * Hidden GetTaxis call carrying only credentials and no handler, so its response is seen only
     * by doCheckYellowCard.
     */
    public void abbortGetTaxis() {
        final ServerCall newServerCall = new ServerCall();
        TaxiButtonRequest.GetTaxis r = new TaxiButtonRequest.GetTaxis();
        r.username = store.userData.userId;
        r.password = store.userData.password;
        newServerCall.requestData = r;
        doRequestHiddenServerCall(newServerCall);
    }    
    
    /**
     * Sends the favourite request with no busy dialog and no response handler, returns to the
     * splash screen, and shows a toast with the taxi's nickname.
     */
    public void startSetFavorite(Store.Taxi taxi) {
        final ServerCall newServerCall = new ServerCall();
        TaxiButtonRequest.SetFavorite r = new TaxiButtonRequest.SetFavorite();
        r.userid = store.userData.userId;
        r.password = store.userData.password;
        r.nickid = taxi.nickId;
        newServerCall.requestData = r;
        doRequestHiddenServerCall(newServerCall);
        doStartSplashActivity();
        
        final String fmt = getText(R.string.TOAST_Taxi_StoredAsFavourite).toString();
        final String txt = String.format(fmt, taxi.nickName);
        
        android.widget.Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Clones the caller's misuse report before adding credentials, then sends it hidden and
     * returns to the splash screen with a toast.
     */
    public void startReportMisuse(TaxiButtonRequest.Misuse missuse, Store.Taxi taxi) {
        ServerCall newServerCall = new ServerCall();
        TaxiButtonRequest.Misuse r = (TaxiButtonRequest.Misuse)missuse.clone();
        r.userid = store.userData.userId;
        r.password = store.userData.password;
        newServerCall.requestData = r;    
        doRequestHiddenServerCall(newServerCall);
        doStartSplashActivity();
        
        final String fmt = getText(R.string.TOAST_Taxi_SendMisuse).toString();
        final String txt = String.format(fmt, taxi.nickName);
        
        android.widget.Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hidden polling call, so it never blocks a visible call; its result goes through
     * doHandleResponse_GetTaxis.
     */
    public void startGetTaxis(TaxiWaehlenActivity act) {
        ServerCall newServerCall = new ServerCall();            
        newServerCall.pendingActivity = act;
        newServerCall.requesttype = ERequestTypePollingTaxi;
        newServerCall.responseData = new TaxiButtonResponse();
        newServerCall.responseHandler = new ServerResponseHandler()
        {
            public void handleServerResponse(ServerCall serverCall) {
                TaxiApplication.this.doHandleResponse_GetTaxis(serverCall);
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
     * Passes the result on only when no other visible call is pending and the requesting screen is
     * still the foreground activity; otherwise the result is dropped. The cast holds because
     * startGetTaxis stores only a TaxiWaehlenActivity.
     */
    private void doHandleResponse_GetTaxis(ServerCall serverCall) {        
        if (pendingServerCall != null &&
            pendingServerCall != serverCall)
        {
            Log.v(TAG, "Ignore doHandleResponse_GetTaxis other event pending");
        }
        else if (
            myTopActivity != serverCall.pendingActivity
        ) {
            Log.v(TAG, "Ignore doHandleResponse_GetTaxis screen not active");
        }
        else {
            ((TaxiWaehlenActivity)serverCall.pendingActivity).handleGetTaxis
                (
                    serverCall.responseData
                );
        }
        
    }

    /**
     * Records the taxi in the history and persists it, then asks for confirmation; OK returns to
     * the splash screen. No server request is made here.
     */
    public void startCallTaxi(Activity activity, Store.Taxi taxi) {
        doAddTaxi(taxi);
        
        final CharSequence message =
            String.format
            (
                ""+getText(R.string.Alert_SelectTaxiConfirmation_Message), 
                taxi.nickName
            );

        new AlertDialog.Builder(activity)
            .setTitle(R.string.Alert_SelectTaxiConfirmation_Title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton
            (
                R.string.Button_OK, 
                new DialogInterface.OnClickListener() 
                {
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
     * Visible profile update that reuses the Register request with name and phone only; the result
     * goes to doHandleResponse_UserData.
     */
    public void startSetUserData(Activity activity, Store.UserData userData) {
        ServerCall newServerCall = new ServerCall();
        newServerCall.busyDialogMessageResId = R.string.BusyMsg_UpdateProfile;            
        newServerCall.pendingActivity = activity;
        newServerCall.responseHandler = new ServerResponseHandler() 
            {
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
     * Keeps the stored credentials and push settings, replaces the rest with the caller's
     * UserData, saves it, and returns to the splash screen. A stored user must already exist.
     */
    void doHandleResponse_UserData(ServerCall serverCall) {
        final Store.UserData newUserData = (Store.UserData)serverCall.originalRequestData;
        if (doTestTransportErrorAndShowErrorDialog(serverCall)) {

        }
        else if (doTestResponseErrorAndShowErrorDialog(serverCall, false)) {

        }
        else {
            final Store myStore = getStore();
            final Store.UserData userData = myStore.userData;
            
            newUserData.userId = myStore.userData.userId;
            newUserData.password = myStore.userData.password;
            newUserData.androidPushRegistrationData = myStore.userData.androidPushRegistrationData;
            myStore.userData = newUserData;
            
            doStoreAppData();
            doStartSplashActivity();
        }
    }
    
    /**
     * favorits and favcounters are parallel lists, in which the counter at index i belongs to the
     * location at index i. When their sizes match, they are sorted together by descending counter
     * and then saved.
     */
    public void sortFavorites()
    {
    	Store myStore = getStore();
    	if ((myStore.favorits != null) && (myStore.favcounters != null))
        {
        	List<Store.FavouriteLocation> favs = myStore.favorits;
        	List<Store.Haeufigkeit> fcts = myStore.favcounters;
        	int anzahlfavorits = favs.size();
            int anzahlcounter = fcts.size();
        	if (anzahlfavorits == anzahlcounter)
        	{
        		// Sortieren -> Keine schöne Lösung
        		Log.d(TAG, "Unsortierte Liste");
        		for (int a=0; a<anzahlfavorits; a++)
        		{
        			Store.FavouriteLocation loc = favs.get(a);
        			Store.Haeufigkeit ha = fcts.get(a);
        			if ((loc != null) && (ha != null))
        	    	Log.d(TAG, loc.city+" "+loc.street+" "+loc.streetNumber+" "+ha.counter);
        		}
        		// Bubble sort that swaps both lists at the same index so the pairs stay aligned.
        		// For example, counters [1,3,2] become [3,1,2] and then [3,2,1] in the first pass,
        		// and a second pass with no swaps ends the loop.
        		boolean unsortiert = true;
        		while (unsortiert)
        		{
        			unsortiert = false;
        			for (int i=0; i<fcts.size()-1; i++)
        			{
        	        	int counter1, counter2;
        				Store.Haeufigkeit fct = fcts.get(i);
        				Store.Haeufigkeit next_fct = fcts.get(i+1);
        				counter1=fct.counter;
        				counter2=next_fct.counter;
        				// Only a strictly smaller counter is moved back, so entries with equal
        				// counts keep their relative order.
        				if (counter1<counter2)
        				{
        					Collections.swap(favs, i, i+1);
        					Collections.swap(fcts, i, i+1);
        					unsortiert=true;
        				}
        			}
        		}
        		doStoreAppData();
        		for (int a=0; a<anzahlfavorits; a++)
        		{
        			Store.FavouriteLocation loc = favs.get(a);
        			Store.Haeufigkeit ha = fcts.get(a);
        			if ((loc != null) && (ha != null))
        	    	Log.d(TAG, loc.city+" "+loc.street+" "+loc.streetNumber+" "+ha.counter);
        		}
        	}
        }
    }
    
    /**
     * Counts a use of an address. The key is street, number and city concatenated; for example,
     * "Neue Str", "5" and "Ort" give "Neue Str5Ort". A known key has its counter increased; a new
     * key adds a copy and a counter of 1 to the end of both lists.
     */
    public void addFavoriteLocation(Store.FavouriteLocation newLocation)
    {
    	Log.d(TAG, "addFavoriteLocation");
    	
    	final Store.FavouriteLocation add = newLocation.clone();
    	Store myStore = getStore();
        int j;
        if (myStore.favorits == null)
        {
            myStore.favorits = new ArrayList<Store.FavouriteLocation> (10);
        }
        if (myStore.favcounters == null)
        {
        	myStore.favcounters = new ArrayList<Store.Haeufigkeit> (10);
        }
        List<Store.Haeufigkeit> fcts = myStore.favcounters;
        int anzahlcounter = fcts.size();
        // Addresses with a null or empty street, number or city are not counted, but the lists are
        // still re-sorted below.
        if ((newLocation != null)&&(newLocation.street!=null)&&(newLocation.streetNumber!=null)&&(newLocation.city!=null))
            if (!(newLocation.street.equals(""))&&!(newLocation.streetNumber.equals(""))&&!(newLocation.city.equals("")))
            {
            	String identifier = newLocation.street + newLocation.streetNumber + newLocation.city;
            	boolean gefunden = false;
            	// The loop does not stop at the first match, so every counter with this key is
            	// increased.
            	for (j=0; j<anzahlcounter; j++){
            		Store.Haeufigkeit fct = fcts.get(j);
            		if ((fct != null)&&(fct.identifier.equals(identifier)))
            		{
            			gefunden = true;
            			fct.counter = fct.counter + 1;
            			Log.d(TAG,"Erhoeht: "+fct.identifier+" auf "+fct.counter);
            		}
            	}
            	if (gefunden == false)
            	{
            		Store.Haeufigkeit newfavcounter = new Store.Haeufigkeit();
            		newfavcounter.identifier = identifier;
            		newfavcounter.counter = 1;
            		myStore.favorits.add(add);
            		myStore.favcounters.add(newfavcounter);
            		Log.d(TAG,"Neu: "+newfavcounter.identifier+" auf "+newfavcounter.counter);
            		doStoreAppData();
            		final String fmt = getText(R.string.TOAST_Location_StoredAsFavourite).toString();
                    final String txt = String.format(fmt, add.street + " "+add.streetNumber);
                    android.widget.Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
            	}
            }
        // Re-sorting also saves the store, which is how an increased counter gets persisted.
        sortFavorites();
    }
    
    /**
     * Gives each stored favourite that has no matching counter a counter of 1, appended to the
     * end, so the two lists line up for sortFavorites. It then saves and re-sorts.
     */
    public void checkFavListCompatibility()
    {
    	Log.d(TAG,"Compatibility-Check");
    	Store myStore = getStore();
        int j;
        if (myStore.favorits == null)
        {
            myStore.favorits = new ArrayList<Store.FavouriteLocation> (10);
        }
        if (myStore.favcounters == null)
        {
        	myStore.favcounters = new ArrayList<Store.Haeufigkeit> (10);
        }
        List<Store.FavouriteLocation> favs = myStore.favorits;
        List<Store.Haeufigkeit> fcts = myStore.favcounters;
        int anzahlfavorits = favs.size();
        // The counter count is read once, so counters added during this loop are not searched by
        // later iterations.
        int anzahlcounter = fcts.size();
        for (int i=0; i<anzahlfavorits; i++)
        {
        	Store.FavouriteLocation loc = favs.get(i);
        	if ((loc != null)&&(loc.street!=null)&&(loc.streetNumber!=null)&&(loc.city!=null))
        	{
        		String identifier = loc.street + loc.streetNumber + loc.city;
        		boolean gefunden = false;
        		for (j=0; j<anzahlcounter; j++)
        		{
        			Store.Haeufigkeit fct = fcts.get(j);
        			if ((fct!=null)&&(fct.identifier.equals(identifier)))
        			{
        				gefunden = true;
        			}
        		}
        		if (gefunden == false)
        		{
        			Store.Haeufigkeit newfavcounter = new Store.Haeufigkeit();
        			newfavcounter.identifier = identifier;
        			newfavcounter.counter = 1;
        			myStore.favcounters.add(newfavcounter);
        			Log.d(TAG,"Neu: "+newfavcounter.identifier+" auf "+newfavcounter.counter);
        		}
        	}
        }
        doStoreAppData();
        sortFavorites();
    }
    
    
    /**
     * Matches history entries by nickId. A known taxi gets the new phone and nickname, and its
     * lastTour only ever moves forward in time; an unknown taxi is appended as a copy. The store
     * is saved in both cases.
     */
    public void doAddTaxi(Store.Taxi newTaxi) {
        final Store.Taxi add = newTaxi.clone();    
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
     * Public entry point for persisting the store after screens change it directly.
     */
    public void storeAppData() {
        doStoreAppData();
    }
    
    
    /**
     * Rewrites the whole file from the in-memory store; I/O errors are only printed. When nothing
     * has been loaded yet, nothing is written.
     */
    private void doStoreAppData() {
        if (store != null) {
            try {
                FileOutputStream fos = openFileOutput(STORE_FILE_NAME, MODE_PRIVATE);
                store.toXML(fos);
                fos.close();
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the store once. Any failure, including a missing file on first run, falls back to an
     * empty Store, so this never returns null; the next save then replaces the file.
     */
    public Store getStore() {
        if (store == null) {
            Store newStore = null;
            try {
                FileInputStream  fis = openFileInput(STORE_FILE_NAME);
                newStore = Store.parseXML(fis);
                fis.close();
            }
            catch (Exception e) {
                // OK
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
     * Uses the telephony device ID. When that is null or equals the compared zero string, it uses
     * an ID saved in preferences, or creates one as "Emulator" plus the current millisecond time
     * and saves it, so the same ID survives restarts.
     */
    public String getDeviceID() {
        if (deviceID == null) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            deviceID = tm.getDeviceId();
            Log.i(TAG, "deviceID="+deviceID);
            if (deviceID == null || deviceID.equals("000000000000000")) {
                SharedPreferences pref = getSharedPreferences(getClass().getSimpleName(), MODE_PRIVATE);
                deviceID = pref.getString("deviceID", null);
                Log.i(TAG, "pref.deviceID="+deviceID);
                if (deviceID == null) {
                    SharedPreferences.Editor ed = pref.edit();
                    deviceID = "Emulator"+System.currentTimeMillis();
                    ed.putString("deviceID", deviceID);
                    ed.commit();
                }                    
            }
            Log.i(TAG, "deviceID="+deviceID);
        }
        return deviceID;
    }
    
    private TaxiService tService;
    /**
     * Reconnect delay in milliseconds; it grows after each push disconnect and returns to 0 on
     * connect.
     */
    private int retryPushConnectionDelay;
    
    /**
     * The service may call this from a worker thread, so all handling is posted to the main
     * thread. The busy dialog is dismissed only for the visible call; then the call's handler
     * runs, and every response, hidden ones included, is checked for yellow cards.
     */
    public void processServerResponse(final TaxiApplication.ServerCall serverCall) {
        handler.post
            (
                new Runnable() {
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
                }
            );
    }

    /**
     * Compares the server's yellow card count with the last stored count and stores any change,
     * but notifies only on an increase. For example, stored 1 and received 2 saves 2 and notifies;
     * a later 1 saves 1 silently.
     */
    private void doCheckYellowCard(TaxiButtonResponse response) {
        if (response != null) {        
            if (response.yellowCardCount != null) {
                int newYellowCardCount = response.yellowCardCount;
                SharedPreferences pref = getSharedPreferences(getClass().getSimpleName(), MODE_PRIVATE);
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
                        
                        String ns = Context.NOTIFICATION_SERVICE;
                        NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
                        Notification notification =
                            new Notification
                            (
                                R.drawable.icon_push_notification, 
                                statusTitle,
                                System.currentTimeMillis()
                            );
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        notification.defaults = Notification.DEFAULT_ALL;
    
                        Intent notificationIntent = new Intent(this, MessageActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("titel", longTitle)
                            .putExtra("message", longMessage)
                            .putExtra("button", longButton);
                        
                        // Request code 0 with FLAG_UPDATE_CURRENT means a repeated notification
                        // reuses the same PendingIntent, with its extras replaced.
                        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        notification.setLatestEventInfo(this, notificationTitle, notificationMessage, contentIntent);
                        
                        notificationManager.notify(NOTIFICATION_ID_YELLOW_CARD, notification);
                    }
                }
            }
        }
    }

    /**
     * Shows the message as a dialog when an activity is in the foreground, and otherwise as a
     * notification that opens MessageActivity with the same text.
     */
    private void doHandlePushMessage(TaxiButtonResponse.PushMessage pushMsg) {
        Log.d(TAG, "doHandlePushMessage");
        
        if (myTopActivity != null) {
            
            new AlertDialog.Builder(myTopActivity)
                .setMessage(pushMsg.message)
                .setPositiveButton(R.string.Button_OK, null)
                .show();
        }
        else {
            CharSequence statusTitle = getText(R.string.Notification_StatusTitle_TAXI_PUSH);
            CharSequence longTitle = getText(R.string.Notification_AlertTitle_TAXI_PUSH);
            CharSequence longMessage = pushMsg.message;
            CharSequence longButton = getText(R.string.Button_OK);
            
            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
            Notification notification =
                new Notification
                (
                    R.drawable.icon_push_notification, 
                    statusTitle,
                    System.currentTimeMillis()
                );
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults = Notification.DEFAULT_ALL;
    
            Intent notificationIntent = new Intent(this, MessageActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("titel", longTitle)
                .putExtra("message", longMessage)
                .putExtra("button", longButton);
            
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setLatestEventInfo(this, statusTitle, pushMsg.message, contentIntent);
            notificationManager.notify(NOTIFICATION_ID_TAXI_PUSH, notification);
        }
    }

    /**
     * Dialogs must be created on the main thread, so the push message is handled in a posted
     * runnable.
     */
    public void processPushMessage(final TaxiButtonResponse.PushMessage pushMsg) {
        handler.post(
            new Runnable() {
                public void run() {
                    doHandlePushMessage(pushMsg);
                }
            }
        );
    }
    
    /**
     * On connect, clears the error notification, resets the backoff and starts normal keep-alive.
     * On disconnect with push settings present, retries after a delay that grows by 60000 ms each
     * time up to 1800000 ms: the 1st failure waits 60000 ms, the 2nd 120000 ms, and the 30th and
     * later failures wait the cap.
     */
    private void doHandlePushConnectionEvent(boolean isConnected) {
        Log.d(TAG, "doHandlePushConnectionEvent isConnected="+isConnected);
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
        if (isConnected) {
            notificationManager.cancel(NOTIFICATION_ID_PUSH_ERROR);
            retryPushConnectionDelay = 0;
            tService.startKeepAliveTimer(TaxiService.PUSH_KEEP_ALIVE_INTERVALL);
        }
        else {
            if (getPushRegistrationData() != null) {
                retryPushConnectionDelay += 60*1000;
                final int maxDelay = 30*60*1000;
                if (retryPushConnectionDelay > maxDelay) {
                    retryPushConnectionDelay = maxDelay;
                }
                Log.d(TAG, "try reconnect in after="+retryPushConnectionDelay);
                // When the disconnect comes from processServiceDestroyed, tService is already
                // null, so no retry timer is started here.
                if (tService != null) {
                    tService.startKeepAliveTimer(retryPushConnectionDelay);
                }
                notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
                
                Notification notification =
                    new Notification
                    (
                        R.drawable.ic_push_error, 
                        getText(R.string.Notification_StatusTitle_PUSH_ERROR),
                        System.currentTimeMillis()
                    );
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                // Tapping the error notification starts the service again through its
                // PendingIntent.
                Intent notificationIntent = new Intent(this, TaxiService.class);
                PendingIntent contentIntent = PendingIntent.getService(this, 0, notificationIntent, 0);
                
                notification.setLatestEventInfo
                    (
                        this, 
                        getText(R.string.Notification_Title_PUSH_ERROR), 
                        getText(R.string.Notification_Message_PUSH_ERROR), 
                        contentIntent
                    );                
            }
        }
    }

    /**
     * When true, posts an ongoing notification that cannot be swiped away and opens MainActivity
     * when tapped; when false, removes it. The time value 0L is passed as the notification's
     * timestamp.
     */
    public void showPermanentPushNotification(boolean show) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
        if (show) {
            Notification notification =
                    new Notification
                    (
                            R.drawable.icon_push_notification, 
                        getText(R.string.Notification_StatusTitle_PUSH_AVAILABLE),
                        0L
                    );
            notification.flags |= Notification.FLAG_ONGOING_EVENT;

            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            
            notification.setLatestEventInfo
                (
                    this, 
                    getText(R.string.Notification_Title_PUSH_AVAILABLE), 
                    getText(R.string.Notification_Message_PUSH_AVAILABLE), 
                    contentIntent
                );
            notificationManager.notify(NOTIFICATION_ID_PUSH_AVAILABLE, notification);
        }
        else {
            notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
        }
    }
    
    /**
     * Connection changes from the service are handled on the main thread, like responses and push
     * messages.
     */
    public void processPushConnectionEvent(final boolean isConnected) {
        handler.post(
            new Runnable() {
                public void run() {
                    doHandlePushConnectionEvent(isConnected);
                }
            }
        );
    }
    
    /**
     * The service calls this when it starts. Any visible call that was queued while the service
     * was missing is sent now.
     */
    public void processServiceCreated(TaxiService service) {
        Log.i(TAG, "onServiceConnected");
        tService = service;
        if (pendingServerCall != null) {
            tService.sendRequest(pendingServerCall);
        }
    }
    
    /**
     * Returns null when the stored user has no push settings; the password is masked in the log.
     */
    public TaxiButtonResponse.AndroidPushRegistrationData getPushRegistrationData() {
        Store myStore = getStore();
        TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData = null;
        if (myStore.userData != null &&
            myStore.userData.androidPushRegistrationData != null) {
            Log.d(TAG, "deviceid:" +myStore.userData.androidPushRegistrationData.deviceid);
            Log.d(TAG, "server:" +myStore.userData.androidPushRegistrationData.xmppserver);
            Log.d(TAG, "service:" +myStore.userData.androidPushRegistrationData.xmppservice);
            Log.d(TAG, "id:" +myStore.userData.androidPushRegistrationData.xmppid);
            Log.d(TAG, "password:***");
            Log.d(TAG, "port:" +myStore.userData.androidPushRegistrationData.xmpport);
            androidPushRegistrationData = myStore.userData.androidPushRegistrationData;
        }
        return androidPushRegistrationData;
    }
    
    /**
     * Drops the service reference; with push settings present, this counts as a disconnect, so the
     * error notification and backoff path run.
     */
    public void processServiceDestroyed() {
        tService = null;
        if (getPushRegistrationData() != null) {
            doHandlePushConnectionEvent(false);
        }
    }
    
    /**
     * Goes through the location providers in the order they are returned and uses the first
     * last-known fix that is not exactly (0,0). It reverse geocodes that fix to one address, or
     * falls back to raw coordinates plus the accuracy truncated to an int. Returns null when no
     * provider has a usable fix.
     */
    public Store.FavouriteLocation getCurrentLocation() {
    	
		Store.FavouriteLocation currentLoc = null;
		LocationManager lman = (LocationManager)getSystemService(
				Activity.LOCATION_SERVICE);
		List<String> l = lman.getAllProviders();
		for (String s : l) {
			Location loc = lman.getLastKnownLocation(s);
			if (loc != null &&
				!(loc.getLongitude() == 0 && loc.getLatitude() == 0)) {
				Geocoder coder = new Geocoder(getApplicationContext());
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
				
				// Reached when geocoding threw or returned no address, so the caller still gets a
				// position without address fields.
				if (currentLoc == null) {
					currentLoc = new Store.FavouriteLocation();
					currentLoc.accuracy = (int)loc.getAccuracy();
					currentLoc.latitude = loc.getLatitude();
					currentLoc.longitude = loc.getLongitude();
				}
				// Stops at the first usable provider, even if a later provider has a more accurate
				// fix.
				break;
			}
		}
		return currentLoc;
	}

}
