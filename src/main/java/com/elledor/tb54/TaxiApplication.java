/*
 * Holds the app-wide state and drives every server round trip for the taxi client: a lazily loaded
 * XML store with user data, favourite locations and taxi history, plus the activity currently in
 * front. Each start* method fills a ServerCall with a request, the activity that asked and a
 * response handler, then hands it to TaxiService, starting the service first if needed. The
 * service reports back through processServerResponse, processPushMessage and
 * processPushConnectionEvent, which post the work to the main-thread handler so that dialogs and
 * notifications are built on the UI thread. Only one visible call with a busy dialog may be
 * pending at a time; hidden calls bypass that slot. Geocoding requests go out as plain HTTP, and
 * their raw JSON answers are re-broadcast to receivers in this package.
 */
package com.elledor.tb54;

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

import com.elledor.tb54.Store.FavouriteLocation;
import com.elledor.tb54.Store.Haeufigkeit;
import com.elledor.tb54.Store.Taxi;
import com.elledor.tb54.Store.UserData;
import com.elledor.tb54.activities.MainActivity;
import com.elledor.tb54.activities.MessageActivity;
import com.elledor.tb54.activities.OverviewActivity;
import com.elledor.tb54.activities.RegistrationActivity;
import com.elledor.tb54.activities.SplashActivity;
import com.elledor.tb54.activities.TaxiWaehlenActivity;
import com.elledor.tb54.service.TaxiButtonRequest;
import com.elledor.tb54.service.TaxiButtonRequest.Misuse;
import com.elledor.tb54.service.TaxiButtonResponse;
import com.elledor.tb54.service.TaxiButtonResponse.AndroidPushRegistrationData;
import com.elledor.tb54.service.TaxiButtonResponse.ErrorCodes;
import com.elledor.tb54.service.TaxiService;
import com.elledor.tb54.utils.DateConversion;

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
* The core of TaxiApplication
*/

public final class TaxiApplication extends Application {
	/**
	 * Log tag shared by every log call in this class.
	 */
	private static final String TAG = "Taxi-eng";
	
	public static final boolean DEBUG = true;
	
    /**
     * Preferences file returned by the no-argument getSharedPreferences(); getDeviceID and
     * doCheckYellowCard use a separate file named after this class instead.
     */
    public static final String PREFS_NAME = "MyPrefsFile";
    
    public static final String TREE_NAME = "dynoptions";
    /**
     * Action of the broadcast that carries the raw JSON of a forward geocoding answer in the extra
     * "jsonstring".
     */
    public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
    /**
     * Action of the broadcast that carries the raw JSON of a reverse geocoding answer in the same
     * "jsonstring" extra.
     */
    public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";
    
	/**
	 * Separate ids let each notification be replaced or cancelled on its own; the push error id is
	 * cancelled on reconnect, and the push available id is cancelled when a connection is lost or
	 * the permanent notification is hidden.
	 */
	final static int NOTIFICATION_ID_TAXI_PUSH = 1;
	final static int NOTIFICATION_ID_YELLOW_CARD = 2;
	final static int NOTIFICATION_ID_PUSH_ERROR = 3;
	final static int NOTIFICATION_ID_PUSH_AVAILABLE = 10;

	/**
	 * Tags stored in ServerCall.requesttype; a ServerCall that sets none keeps ERequestTypeOther.
	 */
	public static final int ERequestTypeTaxiCall = 1;
	public static final int ERequestTypePollingTaxi = 2;
	public static final int ERequestTypeRegistration = 3;
	
	/**
	 * Type codes passed to TaxiService.sendHttpRequest and handed back to parseHTTPResponse, which
	 * groups 0 and 1 as reverse lookups and 2 and 3 as forward lookups.
	 */
	public static final int RequestType_YahooReverseGeocoding = 0;
	public static final int RequestType_OSMReverseGeocoding = 1;
	
	public static final int RequestType_YahooGeocoding = 2;
	public static final int RequestType_OSMGeocoding = 3;

	public static final int ERequestTypeOther = -1;

	public static final int ResponseType_Radar = 1;
	
	public static int advanced_time = 7;
	
	/**
	 * Only logged in this class, on each activity resume.
	 */
	public static int flagPolling = 0;
	/**
	 * Checked by skipSplashActivity; while it is false the delayed splash timer does nothing.
	 */
	public static boolean splashactive = false;
	/**
	 * Shared location seeded in onCreate; the forward geocoding requests read its street,
	 * streetNumber and city.
	 */
	public static FavouriteLocation currentLocation = new FavouriteLocation();
	
	public static final int Interval_PositionRequest = 5000;
	/**
	 * Delay in ms before makeSplashInvisible calls skipSplashActivity, so 4000 means four seconds.
	 */
	public static final int Interval_CheckContract = 4000;
	public static final int Interval_RadarRequest = 5000 ;
	public static int radarreichweite;
	public static int zipcode ;
	/**
	 * Gate for getRadarInfo: stopRadarInfo clears it, resetRadarInfo sets it again.
	 */
	private boolean m_AllowRadar;
	private boolean m_RadarRunning;
	final String YAHOOAPPID= new String("YOUR_YAHOO_APP_ID");
	
	/**
	 * Activity currently in front, or null while the app is in the background; this decides
	 * between dialog and notification and filters stale GetTaxis answers.
	 */
	Activity myTopActivity;
	
	/**
	 * Name of the file in app-private storage that holds the serialized Store.
	 */
	private static final String STORE_FILE_NAME = "TaxiButtonData.xml";         
	/**
	* Timeout in ms for requests to the server
	*/
	public static final int TimeoutInterval = 15000;         

	/**
	* Handling of server responses
	*/
	static interface ServerResponseHandler {
		/**
		 * Invoked on the main thread by processServerResponse, after the busy dialog of a pending
		 * visible call has been dismissed.
		 */
		void handleServerResponse(ServerCall serverCall);
	}

	/**
	 * One request/response round trip together with the UI context it belongs to; the service
	 * fills responseData and transportError before handing the object back.
	 */
	public static class ServerCall {
		/**
		 * Any value other than NO_ERROR makes doTestTransportErrorAndShowErrorDialog show an exit
		 * dialog with the enum name appended.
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

		/**
		 * Text of the busy dialog: busyDialogMessage wins when set, otherwise the resource id is
		 * used.
		 */
		int busyDialogMessageResId;
		String busyDialogMessage;
		/**
		 * Set by doRequestServerCall when the dialog is shown and dismissed in
		 * processServerResponse.
		 */
		AlertDialog busyDialog;
		Activity pendingActivity;
		ServerResponseHandler responseHandler;
		public TaxiButtonRequest.RequestBase requestData;
		public TaxiButtonResponse responseData;
		/**
		 * The caller's own object (UserData or TaxiEvaluate), kept so the response handler can
		 * update or read it after a successful answer.
		 */
		Object originalRequestData;
		public TransportError transportError;
		public int requesttype = ERequestTypeOther;
		/**
		 * For TaxiEvaluate, the pretty-printed request XML with the options block appended; stays
		 * null when re-parsing the request fails.
		 */
		public String xmlstring; 
	}
	
	/**
	 * The single visible call in flight: set by doRequestServerCall, cleared when its response is
	 * processed, and resent by processServiceCreated if the service was not running yet.
	 */
	ServerCall pendingServerCall;

	/**
	 * Created along with the Application on the main thread, so every runnable posted to it runs
	 * on the UI thread.
	 */
	public final Handler handler = new Handler();

	public DataManager datamanager = new DataManager();

	/**
	 * Set by processServiceCreated and cleared by processServiceDestroyed; while it is null,
	 * requests start the service instead of sending.
	 */
	private TaxiService tService;

	/**
	 * Records the given activity as the one in front, which is read later when choosing between
	 * dialogs and notifications.
	 */
	public static void handleTopActivityResumed(Activity activity) {
		TaxiApplication self = TaxiApplication.getInstance(activity);
		self.myTopActivity = activity;
		Log.d(TAG, "handleTopActivityResumed");
		Log.d(TAG, "FlagPolling: " + flagPolling);
	}
	
	public static void handleTopActivityPaused(Activity activity) {
		TaxiApplication self = TaxiApplication.getInstance(activity);
		Log.d(TAG, "handleTopActivityPaused");
		// Clears only when the paused activity is still the recorded one, so a late pause of an
		// old activity cannot wipe out the activity resumed after it.
		if (self.myTopActivity==activity) 
		{
			self.myTopActivity=null;
			Log.d(TAG, "myTopActivity = null");
		}
	}
	
	/**
	 * Runs from the splash timer: with no DataManager.token it opens OverviewActivity, otherwise
	 * it reopens the taxi polling screen. Requires myTopActivity to be set, which holds while the
	 * splash is in front.
	 */
	public void skipSplashActivity() {
		Log.d(TAG, "skipSplashActivity - Timer fires");
		if (splashactive)
		{
			Log.d(TAG, "start Overview on top of SplashActivity");
			if(DataManager.token == null ) 
			myTopActivity.startActivity(new Intent(myTopActivity, OverviewActivity.class));
			else
			{
				startPollingActivity(myTopActivity);
			}
		}
	}
	
	public void makeSplashInvisible() {
		Log.d(TAG, "makeSplashInvisible - StartTimer");
		// Fires skipSplashActivity once after Interval_CheckContract ms on the main thread.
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
		TaxiApplication.currentLocation.latitude = 53;
		TaxiApplication.currentLocation.longitude = 10;
		TaxiApplication.radarreichweite = 7;
		
		TaxiApplication.zipcode=22111;
		m_AllowRadar=true;
		m_RadarRunning=false;
		

		// Called for its side effect of loading and caching the store file.
		getStore();

		// start Taxi background service ASAP
		doStartService();

		String devid=getDeviceID();
		Log.d(TAG,"" + devid);
	}
	
	/**
	 * Overload without arguments that returns the private PREFS_NAME preferences.
	 */
	public SharedPreferences getSharedPreferences() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return settings;
	}
	
	 public void onTerminate() {
	        super.onTerminate();
	        Log.d(TAG,"Terminating App");
	        // Closes the radar gate so getRadarInfo stops at its first check.
	        stopRadarInfo();
	 }

	private void doStartService() {
		Log.i(TAG, "doStartService");
		// Starting an already running service does not create a second instance, so this is called
		// freely before requests and after registration.
		startService(new Intent(this, TaxiService.class));
	}
	public void getRadarInfo()
	{
		// When radar is not allowed the running flag is cleared and nothing else happens.
		if (!m_AllowRadar)
		{
			Log.d(TAG,"getRadarInfo blocked");
			m_RadarRunning=false;
			return;
		}
		
	}
	
	public void resetRadarInfo()
	{
		Log.d(TAG,"resetRadarInfo");
		m_AllowRadar=true;
	}
	
	public void stopRadarInfo()
	{
		Log.d(TAG,"stopRadarInfo");	
		m_AllowRadar =false;
	}
	
	/**
	 * Static entry that resolves the Application from an activity and returns to the splash
	 * screen.
	 */
	public static void startSplashActivity(Activity activity) {
		TaxiApplication self = TaxiApplication.getInstance(activity);
		self.doStartSplashActivity();
	}
	
	private void doStartSplashActivity() {
		// NEW_TASK is required because the intent is started from the Application context, not
		// from an activity; CLEAR_TOP removes any activities stacked above an existing splash.
		startActivity(new Intent(this, SplashActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
			);
	}

	/**
	 * Shows a non-cancelable busy dialog, then sends the call or starts the service and leaves it
	 * to processServiceCreated. A second visible call while one is pending throws an Error instead
	 * of queueing.
	 */
	private void doRequestServerCall(ServerCall newServerCall) {
		
		// This fails if parallel requests are issued. This however should not be the case also the user
		// cannot multitask        
		if (pendingServerCall!=null) throw new Error("this.pendingServerCall!=null");
		
		if (newServerCall!=null) {
			
			// First show a busy dialog
			AlertDialog.Builder adb = new AlertDialog.Builder(newServerCall.pendingActivity);
			adb.setCancelable(false);
			// A string message takes precedence over the resource id.
			if (newServerCall.busyDialogMessage!=null) 
				adb.setMessage(newServerCall.busyDialogMessage);
			else 
				adb.setMessage(newServerCall.busyDialogMessageResId);
			// show() both displays the dialog and returns it, so processServerResponse can dismiss
			// it later.
			newServerCall.busyDialog = adb.show();
		}
		
		if (this.tService==null) {
			Log.i(TAG, "doRequestServerCall this.tService==null");
			doStartService();
			// the pending call is sent once the service reports its creation
		} else {
			tService.sendRequest(newServerCall);
		}
		
		// now set pendingServerCall
		pendingServerCall = newServerCall;
	}
	
	/**
	 * Reverse geocodes through Yahoo with JSON output; the answer comes back via parseHTTPResponse
	 * with type 0.
	 */
	public void doRequestYahooReverseGeocoding(double lat, double lng) {
		
		String	request =	new String ("https://where.yahooapis.com/geocode?location=" + lat +"," +lng +"&flags=J&gflags=R&appid="+YAHOOAPPID);
		doHttpRequest(request, RequestType_YahooReverseGeocoding);
	}

	/**
	 * Reverse geocodes through Nominatim at zoom 18 with address details; the answer comes back
	 * with type 1.
	 */
	public void doRequestOSMReverseGeocoding(double lat, double lng) {
		
		String	request =	new String ("https://nominatim.openstreetmap.org/reverse?format=json&lat=" + lat +"&lon=" +lng + "&zoom=18" + "&addressdetails=1");
		doHttpRequest(request, RequestType_OSMReverseGeocoding);	
	}

	/**
	 * Builds a forward lookup from currentLocation with the country fixed to DE; every space
	 * becomes "+", so a street "Am Markt" is sent as "Am+Markt". A null street throws before the
	 * request is built.
	 */
	public void doRequestYahooGeocoding() {
		Log.d(TAG, "doRequestYahooGeocoding");
		String street;
		street = (currentLocation.street).replaceAll(" ", "+");
		Log.d(TAG, "Street: " + street );
		Log.d(TAG, "Streetnumber: " + currentLocation.streetNumber);
		Log.d(TAG, "City: " + currentLocation.city);
		
		String 	request = new String("https://where.yahooapis.com/geocode?" + "house=" + currentLocation.streetNumber + "&street=" + street + "&city=" +  currentLocation.city + "&country=DE" + "&flags=J&appid="+YAHOOAPPID);
		request=request.replaceAll(" ","+");
			
		Log.d(TAG, "Request: " + request);
		doHttpRequest(request, RequestType_YahooGeocoding);
	
		
	}
	
	/**
	 * Joins street, number and city with "+" and replaces remaining spaces, so "Hauptstr", "5",
	 * "Hamburg" gives q=Hauptstr+5+Hamburg; a null field appears as the text "null".
	 */
	public void doRequestOSMGeocoding() {
		Log.d(TAG, "doRequestOSMGeocoding");
		String address_string;
		String  request;
			
		Log.d(TAG, "Streetnumber" + currentLocation.streetNumber);
		address_string = currentLocation.street + "+" + currentLocation.streetNumber + "+" + currentLocation.city ;
		address_string=address_string.replace(" ", "+");
		Log.d(TAG, "Adress: " + address_string );
		
		request =	new String ("https://nominatim.openstreetmap.org/search?"+"q="+address_string+"&format=json");
		Log.d(TAG, "Request: " + request);
		
		doHttpRequest(request, RequestType_OSMGeocoding);	
	}

		/**
		 * Sends without busy dialog and without taking the pendingServerCall slot, so
		 * processServiceCreated does not resend it when the service was not running yet.
		 */
		private void doRequestHiddenServerCall(ServerCall newServerCall) {
	
			if (this.tService==null) 
			{
				Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
				doStartService();
				// at this point service cannot be connected
				// as it was not yet started
			} 
			else 
			{
				tService.sendRequest(newServerCall);
			}
		}
		
		/**
		 * Same service check as for hidden calls; when the service is missing, the HTTP request is
		 * not sent.
		 */
		private void doHttpRequest(String request, int type) {
	
			if (this.tService==null) 
			{
				Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
				doStartService();
				// at this point service cannot be connected
				// as it was not yet started
			} 
			else 
			{
				tService.sendHttpRequest(request, type);
			}
		}
	
		/**
		 * Does no parsing: it forwards the raw response body in a broadcast, with both providers
		 * sharing one action per direction through case fall-through. Any other type is ignored.
		 */
		public void parseHTTPResponse(String response, int type) {
		
			switch (type) {
			
			case	RequestType_YahooReverseGeocoding:
				
			case	RequestType_OSMReverseGeocoding: {
				
				Log.d(TAG, "Yahoo oder OSM Reverse Geocoding");
	
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCASTREVGEO);
				// Restricting the package keeps the broadcast inside this app.
				broadcastIntent.setPackage(getPackageName());
				broadcastIntent.putExtra("jsonstring", response);
				this.sendBroadcast(broadcastIntent);
				
				break;
			}
			
			case	RequestType_YahooGeocoding:
				
			case	RequestType_OSMGeocoding: {
		
				Log.d(TAG, "Yahoo oder OSM Geocoding");
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCASTGEO);
				broadcastIntent.setPackage(getPackageName());
				broadcastIntent.putExtra("jsonstring", response);
				this.sendBroadcast(broadcastIntent);
				
				break;
				}
			}
		}
	
		/**
		* Returns true if user id and password of a registered user are stored.
		*/
		private boolean doCheckIsRegistered() {
		
			// A user counts as registered only when the store holds a non-empty user id and
			// password; a missing store or user data counts as not registered.
			Store store = getStore();
			if (store==null || store.userData==null || store.userData.userId==null || store.userData.password==null || 
				store.userData.userId.length()==0 || store.userData.password.length()==0) 
			{
			
				return false;
			}
			else 
			{
				return true;
		}    
	}
	
	/**
	* Will show the registration activity if needed
	*/
	private void doStartRegistrationActivityIfNeeded(Activity pendingActivity) {
		if (!doCheckIsRegistered() ) {
			// The calling activity is finished first so that back navigation does not return to
			// it; NEW_TASK is needed because the Application context starts the registration
			// screen.
			pendingActivity.finish();
			startActivity(new Intent(this, RegistrationActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				);
			}
		}

	/**
	* Called on start of the MainActivity to initiate app startup. 
	* Will show the registration activity if needed
	*/
	public void handleMainActivityStart(Activity pendingActivity, boolean doPerformVesionCheck) {
		// Registered users only get the background service started; unregistered users are sent to
		// registration.
		if (!doCheckIsRegistered()) 
		{
			doStartRegistrationActivityIfNeeded(pendingActivity);
		} 
		else 
		{
			doStartService();
		}
	}
	
	/**
	 * Cancelable error dialog whose OK button only closes it.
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
	 * Non-cancelable error dialog whose OK button sends the user to the home screen.
	 */
	private void doShowErrorDialogAndExit(Activity pendingActivity, String title, String message) {
		
		new AlertDialog.Builder(pendingActivity)
			.setTitle(title)
			.setMessage(message)
			.setCancelable(false) 
			.setPositiveButton(R.string.Button_OK, new MyStartHomeScreenClickListener())
			.show();
	}

	class MyStartHomeScreenClickListener implements DialogInterface.OnClickListener {
	    @Override
	    public void onClick(DialogInterface arg0, int arg1) {
	    	doStartHomeScreen();
	    }
	}
	
	/**
	 * Opens the launcher home screen and finishes the front activity, so the app leaves the screen
	 * after a fatal error.
	 */
	private void doStartHomeScreen() {
		// That starts the home screen
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		if (myTopActivity!=null) myTopActivity.finish();
	}

	/**
	 * Formats the ISO time with the pattern from resIdTimeFormat and inserts it into the message
	 * resource's format argument. When parsing fails, the raw ISO string is inserted instead.
	 */
	private String doGetTextWithDate(int resIdMessage, int resIdTimeFormat, String isoTimeString) {

		String dateString = isoTimeString;
		try {
			Date date = DateConversion.convertFromIsoTimeString(isoTimeString);
			SimpleDateFormat df = new SimpleDateFormat(getText(resIdTimeFormat).toString());
			dateString = df.format(date);
		} catch (ParseException e) {
			// keep the unformatted time string
		}

		return String.format("" + getText(resIdMessage), dateString);
	}

	private void doShowError_RedCard(String isoTimeString) {
		// With nothing in front there is no activity to host the dialog, so the lock notice is
		// dropped.
		if (myTopActivity==null) {
			Log.d(TAG, "ignore RedCard in back ground");
		} else {
			String message = doGetTextWithDate(R.string.Alert_UserLockedTill_Message, R.string.Alert_UserLockedTill_TimeFormat, isoTimeString);
			new AlertDialog.Builder(myTopActivity)
				.setTitle(R.string.Alert_UserLockedTill_Title)
				.setMessage(message)
				.setCancelable(false) 
				.setPositiveButton(R.string.Button_OK, new MyStartHomeScreenClickListener())
				.show();            
		}   
	}

	/**
	* Returns true if an error occured and an error dialog has handled the error.
	* In this case the current activity must not process the date further.
	*/
	private boolean doTestTransportErrorAndShowErrorDialog(ServerCall serverCall) {
		
		// Any transport failure ends in the exit dialog, with the enum name such as ERROR_CONNECT
		// on its last line.
		if (serverCall.transportError!=ServerCall.TransportError.NO_ERROR) {
			doShowErrorDialogAndExit(
				serverCall.pendingActivity,
				"" + getText(R.string.Alert_InternalError_Title),
				"" + getText(R.string.Alert_InternalError_Message) + "\n" + (serverCall.transportError.toString()));
			return true;
		}
		
		// Among server error codes only USER_LOCKED is handled here; all others are left for
		// doTestResponseErrorAndShowErrorDialog.
		if (serverCall.responseData!=null && serverCall.responseData.error!=null) {
			
			switch (ErrorCodes.fromInt(serverCall.responseData.error.errorid)) {
			
			case USER_LOCKED:
				doShowError_RedCard(serverCall.responseData.error.value);
				// the current activity cannot be allowed to further process
				return true;
			
			default:
				break;
			} 
		}
		
		return false;
	}
	
	/**
	 * Maps an XML field name from the server error to a localized label; the dest fields reuse the
	 * pickup labels, and unknown names are shown as sent. The result fills the message's single
	 * format argument.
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
		if (localizedFiledResId!=0) localizedFieldName = getText(localizedFiledResId).toString();
		
		String msg = String.format(
				"" + getText(msgResId),
				localizedFieldName
				);
		
		return msg;
	}
	
	// returns true, if an error has occured and its already handled or
	// ignored by an error dialog
	private boolean doTestResponseErrorAndShowErrorDialog(ServerCall serverCall, boolean exitOnError) {
	// If exitOnError==true, the error dialog returns to the home screen
	TaxiButtonResponse response = serverCall.responseData;
	
	// A missing response is reported as a parse error through the transport error dialog.
	if (response==null) {
		serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
		doTestTransportErrorAndShowErrorDialog(serverCall);
		return true;
	}
	if (response.error==null) {
		return false;
	}
	ErrorCodes error = ErrorCodes.fromInt(response.error.errorid);
	// Ids that ErrorCodes.fromInt does not know are shown with their raw id and value.
	if (error==null) {
		doShowErrorDialogAndExit(
				serverCall.pendingActivity,
				"" + getText(R.string.Alert_InternalError_Title), 
				"" + getText(R.string.Alert_InternalError_Message) + "\nid=" + response.error.errorid + "\n" + response.error.value);
		return true;
	}
	// Zero means no resource was chosen; a message built in a case (msg) bypasses msgResId.
	int titleResId = 0;
	int msgResId = 0;
	String title=null, msg=null;
	boolean useDefaultTitle = false;
	
	// Several cases force exitOnError to true whatever the caller passed, so those dialogs always
	// lead to the home screen.
	switch (error) {
		
		case NO_MORE_REGISTRATIONS_ALLOWED:
			exitOnError = true;
			titleResId = R.string.Alert_NoMoreRegistrationsAllowed_Title;
			msgResId = R.string.Alert_NoMoreRegistrationsAllowed_Message;
		break;
		
		case LOGIN_FAILED:
			exitOnError = true;
			titleResId = R.string.Alert_UserLoginFailed_Title;
			msgResId = R.string.Alert_UserLoginFailed_Message;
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

		case USER_LOCKED:
			doShowError_RedCard(serverCall.responseData.error.value);
			// the current activity cannot be allowed to further process
			return true;

		case TO_MANY_UNANSWERED_REQUESTS:
			titleResId = R.string.Alert_ToManyUnansweredRequests_Title;
			msg = doGetTextWithDate(
				R.string.Alert_ToManyUnansweredRequests_Message, 
				R.string.Alert_ToManyUnansweredRequests_TimeFormat, 
				serverCall.responseData.error.value);
			exitOnError = true;
		break;
		
		case GENERAL:
			titleResId = R.string.Alert_GeneralError_Title;
			msgResId = R.string.Alert_GeneralError_Message;
		break;
	}

	if (useDefaultTitle==false) {
		// Codes without their own title, e.g. any code not listed in the switch, fall back to the
		// internal error title.
		if (titleResId==0)  titleResId = R.string.Alert_InternalError_Title;
		title = getText(titleResId).toString();
	}
	
	// Without a chosen message, the text lists the enum name, the numeric id and the server value
	// on separate lines.
	if (msg==null) {
		if (msgResId!=0) {
			msg=getText(msgResId).toString();
		} else {
			msg = "" + getText(R.string.Alert_InternalError_Message) + 
				"\nid=" + error + "\n" +
				response.error.errorid + "\n" + 
				response.error.value;
		}
	}
				
	if (exitOnError) {
		doShowErrorDialogAndExit(serverCall.pendingActivity, title, msg);

	} else {
		doShowErrorDialog(serverCall.pendingActivity, title, msg);
	}

	return true;
}
	
	/**
	 * The cast works only because this class is the process's Application object.
	 */
	public static TaxiApplication getInstance(Context context) {
		return (TaxiApplication)context.getApplicationContext();
	}
	
	/**
	 * Return the current users data
	 */
	public UserData getUserData() {
		// With no stored user, a new UserData prefilled with the SIM line number is put into the
		// store; it reaches disk with the next doStoreAppData.
		Store myStore = getStore();
		if (myStore.userData == null) {
			// if not for a user we are at least able to put the phone number in
			TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			myStore.userData = new UserData();
			myStore.userData.phone = tm.getLine1Number();
		}
		return myStore.userData;
	}
	
	private PowerManager.WakeLock pushWakeLock;
	
	private int retryPushConnectionDelay;
	
	@SuppressWarnings("deprecation")
	public void setWakeLock(boolean lock) {
		if (lock) {
			if (pushWakeLock==null) {
				PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
				pushWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				pushWakeLock.acquire();
				tService.registerReceiver();
				Log.d(TAG, "!!!!!!!!!!!!!!pushWakeLock active!");
			}
		} else if (!lock && pushWakeLock!=null) {
			pushWakeLock.release();
			pushWakeLock = null;
			tService.unregisterReceiver();
		}
	}
	
	/**
	 * Returns the stored list itself, which is null until a first favourite or compatibility check
	 * creates it.
	 */
	public List<FavouriteLocation> getFavouriteLocations() {
		Store myStore = getStore();
		return myStore.favorits;
	}
	
	/**
	 * Sorts the stored list in place by lastTour ascending and reverses it, so the most recent
	 * taxi comes first; the caller gets the live list.
	 */
	public List<Taxi>getTaxiHistory() {
		Store myStore = getStore();
		if (myStore.taxis!=null) {
			Collections.sort(myStore.taxis, new Comparator<Taxi>() {
				@Override
				public int compare(Taxi t1, Taxi t2) {
					return t1.lastTour.compareTo(t2.lastTour);
				}});
			Collections.reverse(myStore.taxis);
		}
		return myStore.taxis;
	}

	/**
	 * Sends a visible Register call with device, name, phone, version and push fields; updateFlag
	 * maps to "1" or "0". doHandleResponse_Registration completes it.
	 */
	public void startRegistration(Activity activity, UserData userData, boolean updateFlag) {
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
		if (updateFlag)
			r.update= new String("1");
		else
			r.update = new String("0");
		
		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.requestData = r;
		doRequestServerCall(newServerCall);
	}
	
	/**
	 * On success, copies the server-assigned credentials and push data into the caller's UserData,
	 * stores it, restarts the service and opens the overview.
	 */
	private void doHandleResponse_Registration(ServerCall serverCall) {
		UserData newUserData = (UserData)serverCall.originalRequestData;
		
		if (doTestTransportErrorAndShowErrorDialog(serverCall)) return;
		if (doTestResponseErrorAndShowErrorDialog(serverCall, false)) return;
		
		TaxiButtonResponse response = serverCall.responseData;
		
		// A response without a registration block is treated as a parse error.
		if (response.registration==null) {
			serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
			doTestTransportErrorAndShowErrorDialog(serverCall);
			return;
		}
		newUserData.userId = response.registration.username;
		newUserData.password = response.registration.password;
		
		//Push registration data
		newUserData.androidPushRegistrationData = response.registration.androidPushRegistrationData;
		Log.d(TAG,"PushregistrationData");
		Log.d(TAG,"deviceid: " + newUserData.androidPushRegistrationData.deviceid);
		Log.d(TAG,"xmppid: " + newUserData.androidPushRegistrationData.xmppid);
		Log.d(TAG,"xmpport: " + newUserData.androidPushRegistrationData.xmpport);
		Log.d(TAG,"xmppserver: " + newUserData.androidPushRegistrationData.xmppserver);
		Log.d(TAG,"xmppservice: " + newUserData.androidPushRegistrationData.xmppservice);
		
		Store myStore = getStore();
		myStore.userData = newUserData;
		doStoreAppData();
		this.doStartService();
		startActivity(new Intent(this, OverviewActivity.class)
		.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
	
	/**
	 * Returns null when the key is missing or not convertible; the exception is only printed.
	 */
	public String getJSONString(JSONObject job, String key) {
		String result=null;
		try {
			result = job.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Appends an options element to the request XML from DataManager.jarrMoreOptions, where each
	 * row is an array of type and widget object. Single-value types become one element named after
	 * the widget with its answer as text; other types are skipped, and a row with JSON errors is
	 * skipped.
	 */
	public void attachOptionsToRoot(Document doc) {
		
		Element root = doc.getRootElement();
		
		Element options = new Element("options");
		root.addContent(options);
		
		JSONArray formdata = DataManager.jarrMoreOptions;
		for (int i = 0; i< formdata.length(); i++) {
			try {
				// Jede Zeile eine JSon Array
				JSONArray header = formdata.getJSONArray(i);
				// Der Typ der Zeile in Element 0
				String typname = (String) header.get(0);
				
				if (typname.equals("text") || typname.equals("select") ||  
					typname.equals("checkbox") || typname.equals("date") )
					{
					// Das Widget
					JSONObject widget = (JSONObject) header.get(1);
					// Der Key und Antwort als String
					String xmlname = getJSONString(widget, "name");
					String answer = getJSONString(widget, "answer");

					if (answer!=null) {
						Log.d(TAG, "Answer ungleich null");
						Element subnode = new Element(xmlname).setText(answer);
						options.addContent(subnode);
					} 
					
					else
						Log.d(TAG, "Answer ist null") ;
					
					} 
				else if (typname.equals("multiple")) {
					// Fuer Multiple ist die Antwort durch Komma getrennt
					// Das Widget
					JSONObject widget = (JSONObject) header.get(1);
					// Der Key und die durch Komma getrennten Werte
					String xmlname = getJSONString(widget, "name");
					String answer = getJSONString(widget, "answer");

					// A "multiple" answer "a,b" becomes an element named after the widget with two
					// value children holding "a" and "b".
					if (answer!=null)
					{
						String [] separated = answer.split(",");
						if (separated.length>0)
						{
							Element subnode = new Element(xmlname);
							options.addContent(subnode);
							for (int k=0;k<separated.length;k++)
							{
								String value  = separated[k];
								subnode.addContent(new Element("value").setText(value));
							}
						}
						Log.d(TAG, "Answer ungleich null");
					}	
					else
						Log.d(TAG, "Answer ist null") ;	
				} // ende else multiple
			} // ende try
			catch (JSONException e) 
			{
				e.printStackTrace();
				Log.d(TAG, "JSONException");
			}
		} //ende for
	} //ende attachOptionsToRoot
		
	/**
	 * Builds a visible TaxiEvaluate call with the stored credentials, then re-parses its XML to
	 * append the options block into xmlstring. Requires a loaded store with user data; if
	 * re-parsing fails, the call is still sent with xmlstring left null.
	 */
	public void startTaxiEvaluate(Activity activity, TaxiButtonRequest.TaxiEvaluate data) {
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
		// Credentials are written to the object returned by clone(), which becomes requestData;
		// data stays the original request.
		TaxiButtonRequest.TaxiEvaluate r = (TaxiButtonRequest.TaxiEvaluate)data.clone();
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
		
		SAXBuilder builder = new SAXBuilder();
		
		try  {
			Reader reader = new StringReader(xmldata);
			Document document = builder.build( reader );
		
		attachOptionsToRoot(document);

		XMLOutputter xmlOutput = new XMLOutputter();
		xmlOutput.setFormat(Format.getPrettyFormat());
		String output = xmlOutput.outputString(document);
		newServerCall.xmlstring = output;
		}
		catch( IOException io ){
			System.out.println( io.getMessage() );
			Log.d(TAG, "IOException");
		}
		catch( JDOMException jdomex ) {
			System.out.println( jdomex.getMessage() );
			Log.d(TAG, "JDOMException");
		}
		
		doRequestServerCall(newServerCall);
	}

	/**
	 * Reopens the polling screen from the saved city and time; the time must be a decimal string,
	 * since Long.parseLong throws on null or other text.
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
	 * Clears the saved date and time, then on any error deletes the request token and stops. On
	 * success it saves the new token, saves pickup time and city, and opens TaxiWaehlenActivity.
	 */
	void doHandleResponse_TaxiEvaluate(ServerCall serverCall) {
		Log.d(TAG, "doHandleResponse_TaxiEvaluate");

		DataManager.dateTime = null;
		DataManager.strTime = null;

		if (doTestTransportErrorAndShowErrorDialog(serverCall)) {
			// delete token
			DataManager.deleteRequestToken(serverCall.pendingActivity);
			return;
		}
		if (doTestResponseErrorAndShowErrorDialog(serverCall, false)) {
			// delete token
			DataManager.deleteRequestToken(serverCall.pendingActivity);
			return;
		}

		Intent i = new Intent(serverCall.pendingActivity, TaxiWaehlenActivity.class);
		
		if (serverCall.responseData.taxicall!=null) 
		{
			Log.d(TAG, "Requesttoken is: " +serverCall.responseData.taxicall.requesttoken);
			DataManager.saveRequestToken(this, serverCall.responseData.taxicall.requesttoken);
		}
		else 
		{
			Log.d (TAG, "Taxicall is nil");
		}
		
		TaxiButtonRequest.TaxiEvaluate request = (TaxiButtonRequest.TaxiEvaluate)serverCall.requestData;
		// Defaults to now; an unparseable pickuptime keeps that default.
		long time = System.currentTimeMillis();
		if (request.pickuptime!=null) {
			try {
				time = DateConversion.convertFromIsoTimeString(request.pickuptime).getTime();
			} catch (ParseException e) {
			}
		}

		i.putExtra("city", request.city);
		i.putExtra("time", time);
		// The time is saved as a decimal string so startPollingActivity can read it back with
		// Long.parseLong.
		DataManager.saveRequestTimeAndCity(serverCall.pendingActivity, new String(""+time), request.city);
		
		serverCall.pendingActivity.startActivity(i);
	}
	
	/**
	 * Sends a GetTaxis request with credentials only as a hidden call without response handler.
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
	 * Sends the favourite request as a hidden call and returns to the splash at once; the toast is
	 * shown without waiting for the server answer.
	 */
	public void startSetFavorite(Taxi taxi) {
		ServerCall newServerCall = new ServerCall();
		TaxiButtonRequest.SetFavorite r = new TaxiButtonRequest.SetFavorite();
		r.userid = store.userData.userId;
		r.password = store.userData.password;
		r.nickid = taxi.nickId;
		
		newServerCall.requestData = r;
		doRequestHiddenServerCall(newServerCall);
		// Return to the splash screen and show a toast, that the taxi
		// has been stored as favourite
		doStartSplashActivity();	
		String fmt = "" + getText(R.string.TOAST_Taxi_StoredAsFavourite);
		String txt = String.format(fmt,  taxi.nickName);
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Like startSetFavorite: the misuse report is sent hidden, and splash and toast follow
	 * immediately whatever the server answers.
	 */
	public void startReportMisuse(Misuse missuse, Taxi taxi) {
		ServerCall newServerCall = new ServerCall();
		TaxiButtonRequest.Misuse r = (Misuse)missuse.clone();
		r.userid = store.userData.userId;
		r.password = store.userData.password;
		
		newServerCall.requestData = r;
		doRequestHiddenServerCall(newServerCall);
		// Return to the splash screen and show a toast, that the misuse
		// report has been sent
		doStartSplashActivity();	
		String fmt = "" + getText(R.string.TOAST_Taxi_SendMisuse);
		String txt = String.format(fmt,  taxi.nickName);
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * Polling request sent as a hidden call, so it never blocks the UI with a busy dialog;
	 * doHandleResponse_GetTaxis receives the answer.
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
		r.username = store.userData.userId;
		r.password = store.userData.password;
		r.version = DataManager.bundleVersion;
		r.pushtoken = DataManager.pushToken;
		r.bundleid = DataManager.bundleid;
		
		newServerCall.requestData = r;
		doRequestHiddenServerCall(newServerCall);
	}
	
	private void doHandleResponse_GetTaxis(ServerCall serverCall) {
		// The answer is dropped while another visible call is pending or when the polling screen
		// is no longer in front, which also keeps the cast to TaxiWaehlenActivity valid.
		if (pendingServerCall==null || pendingServerCall==serverCall) {
			
			if (myTopActivity != serverCall.pendingActivity) {
				Log.v(TAG, "Ignore doHandleResponse_GetTaxis screen not active");
			} else {
				((TaxiWaehlenActivity)serverCall.pendingActivity).handleGetTaxis(serverCall.responseData);
			}
			
		} else {
			Log.v(TAG, "Ignore doHandleResponse_GetTaxis other event pending");
		}
	}

	/**
	 * Records the taxi in the history and shows a confirmation whose OK returns to the splash; no
	 * server request is sent here.
	 */
	public void startCallTaxi(Activity pendingActivity, Taxi taxi) {
		doAddTaxi(taxi);
		
		String message = String.format("" + getText(R.string.Alert_SelectTaxiConfirmation_Message), taxi.nickName);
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
	 * Reuses the Register request with device id, names and phone only, without version, push or
	 * update fields.
	 */
	public void startSetUserData(Activity activity, Store.UserData userData) {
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
		doRequestServerCall(newServerCall);
	}
	
	/**
	 * After the error checks, replaces the stored UserData with the caller's object, saves the
	 * store and returns to the splash.
	 */
	void doHandleResponse_UserData(ServerCall serverCall) {
		UserData newUserData = (UserData)serverCall.originalRequestData;
		if (doTestTransportErrorAndShowErrorDialog(serverCall)) return;
		if (doTestResponseErrorAndShowErrorDialog(serverCall, false)) return;

		// Keep credentials and push data of the stored user data
		Store myStore = getStore();
		UserData oldUserData = myStore.userData;
		newUserData.userId = myStore.userData.userId;
		newUserData.password = myStore.userData.password;
		newUserData.androidPushRegistrationData = myStore.userData.androidPushRegistrationData;
		myStore.userData = newUserData;
		doStoreAppData();
		
		doStartSplashActivity();
	}

	/**
	 * favorits and favcounters are parallel lists, where the counter at index i belongs to the
	 * favourite at index i. Sorting happens only when both exist and have equal size; otherwise
	 * the method returns without saving.
	 */
	public void sortFavorites() {
		Store myStore = getStore();

		if (myStore.favorits==null || myStore.favcounters==null) return;
			//Zugriff fuer die Listen
			List<FavouriteLocation> favs = myStore.favorits;
			List<Haeufigkeit> fcts = myStore.favcounters;
			
			//Anzahl der Elemente 
			int anzahlfavorits = favs.size();
			int anzahlcounter = fcts.size();
			
			// Bubble sort descending by counter, so counters 1, 3, 2 end as 3, 2, 1 with the
			// favourites moved along.
			if (anzahlfavorits == anzahlcounter)
			{
				boolean unsortiert = true;
				FavouriteLocation  loc;
				Haeufigkeit ha;
				int a;
				
				Log.d(TAG, "Unsortierte Liste");
				for (a=0;a<anzahlfavorits;a++)
				{
					loc = favs.get(a);
					ha = fcts.get(a);
					if (loc!=null && ha!=null)
						Log.d(TAG, loc.city +" "+loc.street + " "+ loc.streetNumber + " "+ ha.counter );
				}
				
				//Sortiere solange bis die Liste korrekt ist
				while (unsortiert)
				{
					// Reset at the start of each pass; the loop ends after a pass with no swap.
					unsortiert = false;
					//Durchlaufe alle Elemente
					for (int i=0;i<fcts.size()-1;i++)
					{
						//Getupelte Daten (Location und Anzahl)
						Haeufigkeit fct = fcts.get(i);
						Haeufigkeit next_fct = fcts.get(i+1);
						//Haeufigkeit im Counter
						int counter1= fct.counter;
						int counter2 = next_fct.counter;
						
						   
						//Tausche Elemente, wenn naechstes Element einen grossen Counter hat!
						if (counter1<counter2)
						{
							// Both lists are swapped at the same positions to keep each favourite
							// paired with its counter.
							Collections.swap(favs, i,i+1);
							Collections.swap(fcts, i,i+1);
							
							unsortiert=true;
						}
					}
				}
	
				// Die Sortierte Liste wieder speichern
				doStoreAppData();
				 
				//Test. Neue Liste anzeigen.
				for (a=0;a<anzahlfavorits;a++)
				{
					loc = favs.get(a);
					ha = fcts.get(a);
					if (loc!=null && ha!=null)
						Log.d(TAG, loc.city +" "+loc.street + " "+ loc.streetNumber + " "+ ha.counter );
				}
			}
		}
	
	/**
	 * Identifies a favourite by street, number and city joined without separators, e.g.
	 * "Hauptstr5Hamburg". A known identifier only raises its counter; a new one appends the clone
	 * and a counter of 1, saves and shows a toast. Incomplete locations change nothing, but
	 * sorting still runs.
	 */
	public void addFavoriteLocation(FavouriteLocation aFavoriteLocation) {
		
		Log.d(TAG, "addFavoriteLocation");
		FavouriteLocation add = aFavoriteLocation.clone();
		
		Store myStore = getStore();
		
		int anzahlcounter;
		//Check, if the list already exists. Otherwise create one.
		if (myStore.favorits==null) myStore.favorits = new ArrayList<FavouriteLocation>(10);
		if (myStore.favcounters==null) myStore.favcounters = new ArrayList<Haeufigkeit>(10);
		List<Haeufigkeit> fcts = myStore.favcounters;
		anzahlcounter = fcts.size();
		if (aFavoriteLocation==null || aFavoriteLocation.street==null || aFavoriteLocation.streetNumber==null 
			|| aFavoriteLocation.city==null || aFavoriteLocation.street.equals("")|| aFavoriteLocation.streetNumber.equals("") || aFavoriteLocation.city.equals("")) {
		} else {
			int gefunden = 0;
			
			//Erzeuge eindeutigen Identifikator
			String identifier = aFavoriteLocation.street + aFavoriteLocation.streetNumber + aFavoriteLocation.city;
			
			//Pruefe ob Element schon existiert
			for (int j=0;j<anzahlcounter;j++)
			{
				//Zugriff auf Haeufigkeitsdatem
				Haeufigkeit fct = fcts.get(j);
				// A raised counter is not saved here; sortFavorites saves afterwards when the list
				// sizes match.
				if (fct!=null && fct.identifier.equals(identifier))
				{
					//Element existiert schon. Daher erhoehen
					gefunden = 1;
					fct.counter = fct.counter+1;
					
					Log.d(TAG, "Erhoeht: "+ fct.identifier+ " auf " + fct.counter );	
				}
			}
	
			//Wenn Element noch nicht vorhanden, dann einfuegen!
			if (gefunden == 0)
			{
				Haeufigkeit newfavcounter = new Haeufigkeit();
				newfavcounter.identifier = identifier;
				newfavcounter.counter = 1;
				myStore.favorits.add(add);
				myStore.favcounters.add(newfavcounter);
				Log.d(TAG, "Neu: "+ newfavcounter.identifier+" auf "+newfavcounter.counter);
				doStoreAppData();
				
				String fmt = "" + getText(R.string.TOAST_Location_StoredAsFavourite);
				String txt = String.format(fmt,  add.street + " "+add.streetNumber);
				Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
			}
		}	
		// Sort by frequency
		sortFavorites();
	}

	
	/**
	 * Ensures both lists exist and appends a counter of 1 for each complete favourite whose
	 * identifier has none, then saves and sorts.
	 */
	public void checkFavListCompatibility()
	{
		Log.d(TAG, "Compatibility-Check");
		FavouriteLocation  loc;
    	Store myStore = getStore();
    	
    	if (myStore.favorits==null) myStore.favorits = new ArrayList<FavouriteLocation>(10);
    	if (myStore.favcounters==null) myStore.favcounters = new ArrayList<Haeufigkeit>(10);
       	//Zugriff fuer die Listen
    	List<FavouriteLocation> favs = myStore.favorits;
		List<Haeufigkeit> fcts = myStore.favcounters;
		
		//Anzahl der Elemente 
		int anzahlfavorits = favs.size();
		int anzahlcounter = fcts.size();
		
	    for (int i=0;i<anzahlfavorits;i++)
	    {
	    	loc = favs.get(i);
	    	if (loc!=null && loc.street!=null && loc.streetNumber!=null && loc.city!=null)
	    	{
	    		String identifier = loc.street + loc.streetNumber + loc.city;
				int gefunden=0;
				Haeufigkeit fct;
		    	for (int j=0;j<anzahlcounter;j++)
		    	{
		    		fct = fcts.get(j);
		    		if (fct!=null && fct.identifier.equals(identifier))
		    		{
		    			gefunden =1;
		    		}
		    	}
		    	if (gefunden==0)
				{
					//noch nicht da, also einfuegen!
					Haeufigkeit newfavcounter = new Haeufigkeit();
					newfavcounter.identifier = identifier;
					newfavcounter.counter = 1;
					myStore.favcounters.add(newfavcounter);
					
					Log.d(TAG, "Neu: "+ newfavcounter.identifier+" auf "+newfavcounter.counter);
				}
	    	}
	    }
	    doStoreAppData();
	    sortFavorites();
	}
	
	/**
	 * Taxis are matched by nickId: a match gets the new phone and nickname and keeps the later
	 * lastTour; otherwise the clone is appended. The store is saved in both cases.
	 */
	public void doAddTaxi(Taxi newTaxi) {
		Taxi add = newTaxi.clone();
		boolean inList = false;
		Store myStore = getStore();
		if (myStore.taxis!=null) {
			int count = myStore.taxis.size();
			for (int i=0; i<count; i++) {
				Taxi old = myStore.taxis.get(i);
				if (old.nickId.equals(add.nickId)) {
					inList = true;
					old.phone = add.phone;
					old.nickName = add.nickName;
					// Keeping the later date matters because getTaxiHistory orders the history by
					// lastTour.
					if (old.lastTour.before(add.lastTour)) old.lastTour=add.lastTour;
					break;
				}
			}
		} else {
			myStore.taxis = new ArrayList<Taxi>(10);
		}
		if (!inList) myStore.taxis.add(add);

		doStoreAppData();
	}
	
	/**
	 * Public wrapper so other classes can persist the store.
	 */
	public void storeAppData() {
		doStoreAppData();
	}
	
	/**
	 * Writes the whole store over the file; nothing is written if the store was never loaded, and
	 * I/O errors are only printed.
	 */
	private void doStoreAppData() {
		if (store!=null) {
			try {
				FileOutputStream fos = openFileOutput(STORE_FILE_NAME, Context.MODE_PRIVATE);
				store.toXML(fos);
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
	}
	
	private Store store;
	
	/**
	 * Once assigned, store is never reset here, so the file is read at most once per process and
	 * later callers share the same object.
	 */
	public Store getStore() {
		if (store==null) {
			Store newStore = null;
			try {
				FileInputStream fis = openFileInput(STORE_FILE_NAME);
				newStore = Store.parseXML(fis);
				fis.close();
			} catch (Exception e) {
				// in case of exception take empty store, which will be stored on disk on first doStoreAppData call
				e.printStackTrace();
			}
			if (newStore==null) newStore=new Store();
			store = newStore;
		}
		return store;
	}

	private long timeLastVersionCheck;

	@SuppressWarnings("unused")
	private String deviceID;
	
	/**
	 * Cached after the first call. When the telephony id is null or equals the literal checked
	 * here, an id saved in preferences is used, else "Emulator" plus the current milliseconds is
	 * generated and saved, so it stays stable across restarts.
	 */
	public String getDeviceID() {
		if (deviceID==null) {
			TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			deviceID = tm.getDeviceId();
			Log.i(TAG, "deviceID=" + deviceID);
			if (deviceID==null || deviceID.equals("000000000000000")) {
				SharedPreferences pref = getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
				deviceID = pref.getString("deviceID", null);
				Log.i(TAG, "pref.deviceID=" + deviceID);
				if (deviceID==null) {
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
	
	public void processServerResponse(final ServerCall serverCall) {
		// Posted to the main thread because dialogs and activity handlers must run there.
		handler.post(new Runnable() {
			public void run() {
				// Only the pending visible call owns a busy dialog and the pending slot; hidden
				// calls go straight to their handler.
				if (serverCall==pendingServerCall) {
					serverCall.busyDialog.dismiss();
					pendingServerCall = null;
				}
				if (serverCall.responseHandler!=null) serverCall.responseHandler.handleServerResponse(serverCall);
				// Runs after every response, including those without handler.
				doCheckYellowCard(serverCall.responseData);
			}
		});
	}
	
	/**
	 * Saves the count from each response in the class-named preferences and notifies only on an
	 * increase: old 1 and new 2 posts a notification, while new 0 is only saved.
	 */
	private void doCheckYellowCard(TaxiButtonResponse response) {
		if (response!=null&&response.yellowCardCount!=null) {
			int newYellowCardCount = response.yellowCardCount;
			SharedPreferences pref = getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
			int oldYellowCardCount = pref.getInt("yellowCardCount", 0);
			if (newYellowCardCount!=oldYellowCardCount) {
				SharedPreferences.Editor ed = pref.edit();
				ed.putInt("yellowCardCount", newYellowCardCount);
				ed.commit();
				if (newYellowCardCount>oldYellowCardCount) {
					
					// create a notification
					CharSequence statusTitle = getText(R.string.Notifification_YellowCardReceived_StatusTitle);
					CharSequence notificationTitle = getText(R.string.Notifification_YellowCardReceived_Title);
					CharSequence notificationMessage = getText(R.string.Notifification_YellowCardReceived_Message);
					CharSequence longTitle = getText(R.string.Alert_YellowCardReceived_Title);
					CharSequence longMessage = getText(R.string.Alert_YellowCardReceived_Message);
					CharSequence longButton = getText(R.string.Button_OK);
					NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
					Notification notification = new Notification(R.drawable.icon_push_notification, statusTitle, System.currentTimeMillis());
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.defaults = Notification.DEFAULT_ALL;
					Intent notificationIntent = new Intent(this, MessageActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("titel", longTitle)
					.putExtra("message", longMessage)
					.putExtra("button", longButton)
						;
					// FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent for the
					// same activity with this message.
					PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					notification.setLatestEventInfo(this, notificationTitle, notificationMessage, contentIntent);
					notificationManager.notify(NOTIFICATION_ID_YELLOW_CARD, notification);
				}
			}
		}
	}
	
	/**
	 * Shows the push text as a dialog when an activity is in front, otherwise as an
	 * auto-cancelling notification that opens MessageActivity.
	 */
	private void doHandlePushMessage(TaxiButtonResponse.PushMessage pushMsg) {
		Log.d(TAG, "doHandlePushMessage");
		
		if (this.myTopActivity!=null) {
			new AlertDialog.Builder(myTopActivity)
			.setMessage(pushMsg.message)
			.setPositiveButton(R.string.Button_OK, null)
			.show();              
		} else {
			NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			
			Notification notification = new Notification(
					R.drawable.icon_push_notification, getText(R.string.Notification_StatusTitle_TAXI_PUSH),
					System.currentTimeMillis());
			
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_ALL;
			
			Intent notificationIntent = new Intent(this, MessageActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			.putExtra("titel", getText(R.string.Notification_AlertTitle_TAXI_PUSH))
			.putExtra("message", pushMsg.message)
			.putExtra("button", getText(R.string.Button_OK))
				;
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			notification.setLatestEventInfo(this, getText(R.string.Notification_StatusTitle_TAXI_PUSH), pushMsg.message, contentIntent);
			
			notificationManager.notify(NOTIFICATION_ID_TAXI_PUSH, notification);
		}
		
	}
	
	/**
	 * Posted to the main thread so the dialog or notification is built on the UI thread.
	 */
	public void processPushMessage(final TaxiButtonResponse.PushMessage pushMsg) {
		handler.post(new Runnable() {
			public void run() {
				doHandlePushMessage(pushMsg);
			}
		});
	}

	/**
	 * On connect: clears the error notification, resets the retry delay and restarts the regular
	 * keep-alive timer. On disconnect, and only for a registered user, it schedules a retry.
	 */
	private void doHandlePushConnectionEvent(boolean isConnected) {
		Log.d(TAG, "doHandlePushConnectionEvent isConnected="+isConnected);
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (isConnected) {
			notificationManager.cancel(NOTIFICATION_ID_PUSH_ERROR);
			// On successful connection, reset delay to 0 for a new retry sequence
			retryPushConnectionDelay = 0;
			/**
			 * restart keep alive timer
			 **/
			tService.startKeepAliveTimer(TaxiService.PUSH_KEEP_ALIVE_INTERVALL);
		} else if (getPushRegistrationData()!=null) {
			// retry with a delay growing by one minute, at most 30 minutes
			retryPushConnectionDelay += 1*60*1000;
			// The delay runs 60000, 120000, and so on, and stays at 1800000 ms from the thirtieth
			// failure on.
			if (retryPushConnectionDelay>30*60*1000) retryPushConnectionDelay=30*60*1000;
			Log.d(TAG, "try reconnect in after="+retryPushConnectionDelay);
			if (tService!=null) tService.startKeepAliveTimer(retryPushConnectionDelay);
				notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
				Notification notification = new Notification(
						R.drawable.ic_push_error, getText(R.string.Notification_StatusTitle_PUSH_ERROR),
						System.currentTimeMillis());
				
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				
				Intent notificationIntent = new Intent(this, TaxiService.class);
				PendingIntent contentIntent = PendingIntent.getService(this, 0, notificationIntent, 0);
				
				notification.setLatestEventInfo(this, getText(R.string.Notification_Title_PUSH_ERROR), getText(R.string.Notification_Message_PUSH_ERROR), contentIntent);
		}
	}

	/**
	 * An ongoing notification stays until cancelled here; time 0 keeps it from showing a
	 * timestamp.
	 */
	public void showPermanentPushNotification(boolean show) {
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (show) {
			Notification notification = new Notification(
					R.drawable.icon_push_notification, getText(R.string.Notification_StatusTitle_PUSH_AVAILABLE),
					0);
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			Intent notificationIntent = new Intent(this, MainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notification.setLatestEventInfo(this, getText(R.string.Notification_Title_PUSH_AVAILABLE), getText(R.string.Notification_Message_PUSH_AVAILABLE), contentIntent);
			notificationManager.notify(NOTIFICATION_ID_PUSH_AVAILABLE, notification);
		} else {
			notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
		}
	}
	
	/**
	 * Posted so the connection change is handled on the main thread.
	 */
	public void processPushConnectionEvent(final boolean isConnected) {
		handler.post(new Runnable() {
			public void run() {
				doHandlePushConnectionEvent(isConnected);
			}
		});
	}

	/**
	 * Resends a visible call that doRequestServerCall stored while the service was not running
	 * yet; hidden calls are not resent.
	 */
	public void processServiceCreated(TaxiService service) {
		Log.i(TAG, "onServiceConnected");
		this.tService = service;
		
		// check pendingServerCall and kick off 
		if (pendingServerCall!=null) tService.sendRequest(pendingServerCall);
	}
	
	// Get Pushdata from XML block which the server answers
	public AndroidPushRegistrationData getPushRegistrationData()
	{
		// Returns the push data saved at registration, or null; null disables the reconnect
		// handling.
		AndroidPushRegistrationData androidPushRegistrationData;
		Store myStore = getStore();

		if (myStore.userData!=null && myStore.userData.androidPushRegistrationData!=null)
		{
			//Original data. Pushdata without manipulation
			Log.d(TAG,"deviceid:" +myStore.userData.androidPushRegistrationData.deviceid);
			Log.d(TAG,"server:" +myStore.userData.androidPushRegistrationData.xmppserver);
			Log.d(TAG,"service:" +myStore.userData.androidPushRegistrationData.xmppservice);
			Log.d(TAG,"id:" +myStore.userData.androidPushRegistrationData.xmppid);
			Log.d(TAG,"port:" +myStore.userData.androidPushRegistrationData.xmpport);
			
			return myStore.userData.androidPushRegistrationData;
		}
		return null;

	}

	public void processServiceDestroyed() {
		// tService is cleared first, so the reconnect step in doHandlePushConnectionEvent skips
		// starting a timer.
		this.tService = null;
		
		if (getPushRegistrationData()!=null) doHandlePushConnectionEvent(false);
	}
	
	
	/**
	 * Uses the first provider whose last known fix is not at 0,0 and reverse geocodes it with
	 * Geocoder, which may block on network I/O. Without an address, only coordinates and accuracy
	 * are filled; null when no provider has a fix.
	 */
	public FavouriteLocation getCurrentLocation()
	{
		FavouriteLocation currentLoc = null;
		
        LocationManager lman = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        List<String> l = lman.getAllProviders();
        for (String s : l){
        	Location loc = lman.getLastKnownLocation(s);
        	if (loc!=null && (loc.getLongitude()!=0.0 || loc.getLatitude()!=0.0)){
        		Geocoder coder = new Geocoder(this.getApplicationContext());
        	    List<Address> results;
				try {
					results = coder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
					if (results!=null && results.size()>0) {
						Address a = results.get(0);
						currentLoc = Store.makeFavouriteLocation(a);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (currentLoc==null) {
					currentLoc = new FavouriteLocation();
					currentLoc.accuracy = (int)loc.getAccuracy();
					currentLoc.latitude = loc.getLatitude();
					currentLoc.longitude = loc.getLongitude();
				}
				break;
			}
        }
        return currentLoc;
	}
	
	
	
}
