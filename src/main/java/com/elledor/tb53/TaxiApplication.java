/*
 * Acts as the app-wide hub. It keeps the persisted Store, which is loaded lazily from a private
 * XML file and rewritten after each change. It starts TaxiService, routes server and geocoding
 * requests through it, and turns server errors into dialogs. A foreground request is a ServerCall
 * held in pendingServerCall under a non-cancelable busy dialog. processServerResponse runs each
 * reply on the main-thread handler, dismisses that dialog and calls the call's responseHandler.
 * Activities report resume and pause, so dialogs and push messages go to the current top activity,
 * or become notifications when none is in front.
 */
package com.elledor.tb53;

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

import com.elledor.tb53.activities.MainActivity;
import com.elledor.tb53.activities.MessageActivity;
import com.elledor.tb53.activities.OverviewActivity;
import com.elledor.tb53.activities.RegistrationActivity;
import com.elledor.tb53.activities.SplashActivity;
import com.elledor.tb53.activities.TaxiWaehlenActivity;
import com.elledor.tb53.service.TaxiButtonRequest;
import com.elledor.tb53.service.TaxiButtonResponse;
import com.elledor.tb53.service.TaxiService;
import com.elledor.tb53.utils.DateConversion;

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
 * getInstance casts the application context to this class, so every static helper that takes an
 * Activity reaches the one instance per process.
 */
public final class TaxiApplication extends Application {

	
	/**
	 * These codes travel with a URL to the service and come back into parseHTTPResponse: 0 and 1
	 * pick the reverse-geocoding broadcast, 2 and 3 the forward one.
	 */
	public static final int RequestType_YahooReverseGeocoding = 0;
	public static final int RequestType_OSMReverseGeocoding = 1;
	public static final int RequestType_YahooGeocoding = 2;
	public static final int RequestType_OSMGeocoding = 3;
	
	public static int advanced_time = 7;
	
	public static int radarreichweite;
	
	public static int zipcode;
	
	/**
	 * Values for ServerCall.requesttype. ERequestTypeOther is the default for calls that set none,
	 * such as the user-data update and the hidden favourite, misuse and abort calls.
	 */
	public static final int ERequestTypeTaxiCall = 1;
	public static final int ERequestTypePollingTaxi = 2;
	public static final int ERequestTypeRegistration = 3;
	public static final int ERequestTypeOther = -1;
    /**
     * Appended as the appid query parameter to both Yahoo geocoding URLs.
     */
    final String YAHOOAPPID = new String("YOUR_YAHOO_APP_ID");


	/**
	 * Compile-time switch for most debug logging; some Log calls in this class run whatever its
	 * value.
	 */
	public static final boolean DEBUG = true;
	
	public static final int Interval_RadarRequest = 5000;
	
	public static final int Interval_PositionRequest = 5000;
	
	/**
	 * All intervals are in milliseconds; Interval_CheckContract (4000) is the splash delay used by
	 * makeSplashInvisible.
	 */
	public static final int Interval_CheckContract = 4000;
	
	public static final int TimeoutInterval = 15*1000;
	
    /**
     * onCreate and resetRadarInfo set m_AllowRadar to true; stopRadarInfo, also reached from
     * onTerminate, sets it to false; getRadarInfo reads it.
     */
    private boolean m_AllowRadar;
    private boolean m_RadarRunning;
    private long timeLastVersionCheck;
	
	/**
	 * The foreground activity, or null while none of this app's activities is resumed. Red-card
	 * dialogs, push dialogs, the splash timer and GetTaxis delivery all depend on it.
	 */
	Activity myTopActivity;
	
	/**
	 * Records the resumed activity as top; it is paired with handleTopActivityPaused.
	 */
	public static void handleTopActivityResumed (Activity activity) {
		TaxiApplication self = TaxiApplication.getInstance(activity);
		self.myTopActivity =activity;
		if (DEBUG) {
			Log.d(TAG,"handleTopActivityResumed");
			Log.d(TAG,"FlagPolling: " + flagPolling);
		}
	}

	public static void handleTopActivityPaused (Activity activity) {
		TaxiApplication self = TaxiApplication.getInstance(activity);
		if (DEBUG) {
			Log.d(TAG,"handleTopActivityPaused");			
		}
		// The identity check keeps a late pause of an older activity from clearing the reference
		// after a newer one has already resumed.
		if (self.myTopActivity==activity) {
			self.myTopActivity =null;
			Log.d(TAG,"myTopActivity = null");
		}
	}

	
	/**
	 * GEO carries forward-geocoding results and REVGEO carries reverse-geocoding results; both are
	 * sent by parseHTTPResponse.
	 */
	public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";
	
	public static boolean splashactive = false;

    /**
     * Runs Interval_CheckContract ms after makeSplashInvisible and does nothing if the splash screen is gone by
     * then. Without a token the overview opens; with one, the polling screen opens for the saved
     * request.
     */
    public void skipSplashActivity ()
    {
    	if (DEBUG) {Log.d(TAG,"skipSplashActivity - Timer fires");
    	}
    	if (splashactive) {
        	if (DEBUG) {Log.d(TAG,"start Overview on top of SplashActivity");
        	}
        	// Both branches start from myTopActivity, so an activity must be in front when the
        	// timer fires.
        	if (DataManager.token == null) {
            	myTopActivity.startActivity(new Intent (myTopActivity, OverviewActivity.class));
        	} else {
        		 this.startPollingActivity(myTopActivity);
        	}
   	    }
    }

    /**
     * Posts skipSplashActivity to the main-thread handler after 4000 ms. Nothing cancels the post,
     * so each call schedules one more check.
     */
    public void makeSplashInvisible()
    {
    	if (DEBUG) {Log.d(TAG,"makeSplashInvisible - StartTimer");
    	}
    	handler.postDelayed (  
    			new Runnable() { 
    				public void run() { 
    					skipSplashActivity ();
    				} 
    			},
    			Interval_CheckContract);  
    }
    
   
    private static final String TAG = "Taxi-eng";
    /**
     * Loaded lazily by getStore and written back by doStoreAppData. Several request builders read
     * this.store directly; they rely on onCreate having called getStore first.
     */
    private Store store;
    /**
     * Cached by getDeviceID after its first successful lookup.
     */
    private String deviceID;
    
    /**
     * Shared address record. Both forward-geocoding builders read street, streetNumber and city
     * from it.
     */
    public static Store.FavouriteLocation currentLocation = new Store.FavouriteLocation();

    /**
     * The Application object is created on the main thread, so every Runnable posted here runs on
     * the UI thread, where dialogs can be shown. This covers service replies, push events,
     * connection events and the splash timer.
     */
    public final Handler handler = new Handler();
    public DataManager datamanager = new DataManager();
    
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate()");
		
		// These static defaults are reset on every process start: latitude 53, longitude 10, radar
		// range 7 and zip code 22111.
		currentLocation.latitude = 53;
		currentLocation.longitude = 10;
		radarreichweite = 7;
		zipcode = 22111;
        m_AllowRadar = true;
        m_RadarRunning = false;
        
		// The Store is loaded before the service starts. tService stays null until
		// processServiceCreated is called, so requests made earlier only start the service again.
		getStore();
		doStartService();
		// Resolves and caches the device ID early, so later request builders get it without
		// further lookups.
		String devid = this.getDeviceID();
		if (DEBUG) {Log.d(TAG,""+devid);
		}
	}
	
	/**
	 * Opens the file named PREFS_NAME. getDeviceID and doCheckYellowCard use a different file,
	 * named after the class's simple name.
	 */
	public SharedPreferences getSharedPreferences()
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return settings;
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.d(TAG,"Terminating App");
		// The platform calls onTerminate only in emulated processes, so on devices the radar is
		// not stopped through this path.
		stopRadarInfo();
	}
	
	/**
	 * Starting an already running service creates no second instance; it only delivers another
	 * start command, so repeated calls are harmless.
	 */
	private void doStartService() {
		Log.i(TAG, "doStartService");
		
		startService(new Intent(this, TaxiService.class));
	}
	
	/**
	 * When m_AllowRadar is false, it marks the radar as not running and returns early.
	 */
	public void getRadarInfo() {
    	if (!m_AllowRadar) {
			Log.d(TAG,"getRadarInfo blocked");
    		m_RadarRunning = false;
    		return;
    	}
	}
	
    public void resetRadarInfo() {
		Log.d(TAG,"resetRadarInfo");
    	m_AllowRadar = true;
    	
    }
	
    public void stopRadarInfo() {
		Log.d(TAG,"stopRadarInfo");
    	m_AllowRadar = false;
    }
    
	public static void startSplashActivity(Activity activity) {
		TaxiApplication self = TaxiApplication.getInstance(activity);
		self.doStartSplashActivity();
	}
	
	/**
	 * Started from the application context, which has no task, so FLAG_ACTIVITY_NEW_TASK is
	 * required. CLEAR_TOP removes the activities above an existing splash instance, so the user
	 * lands back on it.
	 */
	private void doStartSplashActivity() {
    	startActivity(new Intent(this, SplashActivity.class)
    	.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    	.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    	);
	}
	
	/**
	 * At most one foreground call exists at a time. doRequestServerCall sets this field, and
	 * processServerResponse clears it when that call's reply is handled. While it is set, GetTaxis
	 * replies are dropped and a second foreground request throws an Error.
	 */
	ServerCall pendingServerCall;

    
    /**
     * The coordinates go in through double-to-string conversion without encoding; for example, lat
     * 53.5 and lng 10.0 give location=53.5,10.0.
     */
    public void doRequestYahooReverseGeocoding(double lat, double lng) {	
    	String link;
        link = new String("http://where.yahooapis.com/geocode?location="+lat+","+lng+"&flags=J&gflags=R&appid="+YAHOOAPPID); 
    	doHttpRequest(link,RequestType_YahooReverseGeocoding);
    }
    
    /**
     * The reply is passed back with type 1 and broadcast as a reverse-geocoding result, exactly
     * like the Yahoo variant.
     */
    public void doRequestOSMReverseGeocoding(double lat, double lng) {	
    	String link;
    	link = new String("http://nominatim.openstreetmap.org/reverse?format=json&lat="+lat+"&lon="+lng+"&zoom=18&addressdetails=1"); 
    	doHttpRequest(link,RequestType_OSMReverseGeocoding);
    }
    
    /**
     * Builds the query from currentLocation with each part URL-encoded. A null part turns into the
     * text null through string concatenation, and the country is fixed to DE.
     */
    public void doRequestYahooGeocoding() {	
		if (DEBUG) {Log.d(TAG, "doRequestYahooGeocoding");
		}
		String strasse = currentLocation.street;
		strasse = urlEncode(strasse);
		if (DEBUG) {Log.d(TAG, "Street: "+strasse);
		}
		if (DEBUG) {Log.d(TAG, "Streetnumber: "+currentLocation.streetNumber);
		}
		if (DEBUG) {Log.d(TAG, "City: "+currentLocation.city);
		}
    	String link;
        link = new String("http://where.yahooapis.com/geocode?house="+urlEncode(currentLocation.streetNumber)+"&street="+strasse+"&city="+urlEncode(currentLocation.city)+"&country=DE"+"&flags=J&appid="+YAHOOAPPID);
        link = link.replaceAll(" ", "+");
        if (DEBUG) {Log.d(TAG, "Request: "+link);
		} 
    	doHttpRequest(link,RequestType_YahooGeocoding);
    }
    
    /**
     * Null passes through unchanged. Java guarantees UTF-8 support, so the fallback to the raw
     * text is not expected to run. Example: "Hauptstraße 5" becomes "Hauptstra%C3%9Fe+5".
     */
    private static String urlEncode(String s) {
    	if (s==null) return null;
    	try {
    		return URLEncoder.encode(s, "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		return s;
    	}
    }
    
    /**
     * Joins street, number and city with + into one free-text q parameter. For example, "Am
     * Markt", "3" and "Hamburg" give q=Am+Markt+3+Hamburg.
     */
    public void doRequestOSMGeocoding() {	
		if (DEBUG) {Log.d(TAG, "doRequestOSMGeocoding");
		}
		if (DEBUG) {Log.d(TAG, "Streetnumber" + currentLocation.streetNumber);
		}
    	String link;
    	String address_string = urlEncode(currentLocation.street) + "+" + urlEncode(currentLocation.streetNumber) + "+" +  urlEncode(currentLocation.city); 
    	address_string = address_string.replace(" ", "+"); 
		if (DEBUG) {Log.d(TAG, "Adress: "+address_string);
		}
    	link = new String("http://nominatim.openstreetmap.org/search?q="+address_string+"&format=json"); 
		if (DEBUG) {Log.d(TAG, "Request: "+link);
		}
    	doHttpRequest(link,RequestType_OSMGeocoding);
    }
    
	/**
	 * There is no busy dialog and no pendingServerCall bookkeeping. Without a connected service,
	 * only the service is started and the request itself is neither sent nor kept.
	 */
	private void doRequestHiddenServerCall(ServerCall newServerCall) {
		if (this.tService==null) {
			Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
			doStartService();
		} else {
			this.tService.sendRequest(newServerCall);
		}
	}
	
	/**
	 * Precondition: no other foreground call may be pending, or an Error is thrown. The busy
	 * dialog is built on the call's pendingActivity and cannot be cancelled, so it stays up until
	 * processServerResponse dismisses it.
	 */
	private void doRequestServerCall(ServerCall newServerCall) {
		if (this.pendingServerCall!=null) {
			throw new Error("this.pendingServerCall!=null");
		}
		if (newServerCall!=null) {
	    	AlertDialog.Builder adb = new AlertDialog.Builder(newServerCall.pendingActivity);
		    adb.setCancelable(false); 
		    // A literal message takes precedence over the resource id; every caller in this class
		    // sets only busyDialogMessageResId.
		    if (newServerCall.busyDialogMessage!=null) {
				adb.setMessage(newServerCall.busyDialogMessage);
		    } else { 
				adb.setMessage(newServerCall.busyDialogMessageResId);
		    }
	        newServerCall.busyDialog = adb.show(); 
		}
		
		// Unlike the hidden path, the call is still stored below even without a service, and
		// processServiceCreated sends it once the service reports in.
		if (this.tService==null) {
			Log.i(TAG, "doRequestServerCall this.tService==null");
			doStartService();
		} else {
			this.tService.sendRequest(newServerCall);
		}
		// Stored after sendRequest. Replies are handled through handler.post, so on the main
		// thread the comparison in processServerResponse runs only after this assignment.
		this.pendingServerCall = newServerCall;
    }

    /**
     * Forwards the URL and its RequestType_ code to the service. Without a connected service, only
     * the service is started and the URL is not kept.
     */
    private void doHttpRequest(String request, int type) {
		if (this.tService==null) {
			Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
			doStartService();
		} else {
			this.tService.sendHttpRequest(request, type);
		}
    }
    
    /**
     * RequestType_YahooReverseGeocoding and RequestType_OSMReverseGeocoding are the reverse-geocoding types. The raw JSON goes out in the "jsonstring"
     * extra, and other types are ignored.
     */
    public void parseHTTPResponse(String response, int type) {
   
    		if (type == RequestType_YahooReverseGeocoding || type == RequestType_OSMReverseGeocoding)
        	{
        		if (DEBUG) {Log.d(TAG, "Yahoo oder OSM Reverse Geocoding");
		       	}
    		
        		
      	      	// The response text is broadcast as received; this class does not parse the JSON.
      	      	Intent broadcastIntent = new Intent();
        		broadcastIntent.setAction(ACTION_BROADCASTREVGEO);
        		broadcastIntent.putExtra("jsonstring", response);
        		sendBroadcast(broadcastIntent);
        	}
        	else if (type == RequestType_YahooGeocoding || type == RequestType_OSMGeocoding)
        	{
        		if (DEBUG) {Log.d(TAG, "Yahoo oder OSM Geocoding");
		       	}
        		
        		
      	      	Intent broadcastIntent = new Intent();
        		broadcastIntent.setAction(ACTION_BROADCASTGEO);
        		broadcastIntent.putExtra("jsonstring", response);
        		sendBroadcast(broadcastIntent); 
        		
        	}
    	
        
        return;
	}
    
	/**
	 * Registered means a stored user whose userId and password are both non-empty; these are set
	 * from a successful registration reply. Empty strings count as not registered.
	 */
	private boolean doCheckIsRegistered() {
		getStore();
		boolean alreadyRegistered=(
			this.store!=null 
			&& this.store.userData!=null 
			&& this.store.userData.userId!=null 
			&& this.store.userData.password!=null 
			&& this.store.userData.userId.length()!=0 
			&& this.store.userData.password.length()!=0);
		return alreadyRegistered;
	}
	
	/**
	 * Finishes the calling activity and opens registration in a new task whenever no credentials
	 * are stored.
	 */
	private void doStartRegistrationActivityIfNeeded (Activity pendingActivity) {
		if (!doCheckIsRegistered()) {
			pendingActivity.finish();
    		startActivity(new Intent(this, RegistrationActivity.class)
	    	.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
	    	.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
	    	);
		}
	}
	
	/**
	 * Sends the user to registration, or, once credentials exist, makes sure TaxiService is
	 * running.
	 */
	public void handleMainActivityStart(Activity pendingActivity,boolean doPerformVesionCheck) {
		if (!doCheckIsRegistered()) {
			doStartRegistrationActivityIfNeeded(pendingActivity);
		} else {
			doStartService();
		}
	}
	    
	/**
	 * A cancelable dialog whose OK button only closes it, so the user stays on the current screen.
	 */
	private void doShowErrorDialog(Activity pendingActivity,String title, String message) {
		new AlertDialog.Builder(pendingActivity)
			.setTitle(title)
	    	.setMessage(message)
		    .setCancelable(true)
			.setPositiveButton(R.string.Button_OK, null)
			.show();
	}
	
	/**
	 * Not cancelable; OK goes through MyStartHomeScreenClickListener to doStartHomeScreen, so the
	 * user always leaves the app.
	 */
	private void doShowErrorDialogAndExit(Activity pendingActivity,String title, String message) {
		new AlertDialog.Builder(pendingActivity)
			.setTitle(title)
	    	.setMessage(message)
		    .setCancelable(false)
		    .setPositiveButton(R.string.Button_OK, new MyStartHomeScreenClickListener())
		    .show();
	}
    
	/**
	 * Brings up the launcher with ACTION_MAIN plus CATEGORY_HOME rather than ending the process.
	 * Only myTopActivity is finished, if one is set.
	 */
	private void doStartHomeScreen() {
	  Intent i = new Intent(Intent.ACTION_MAIN);
	  i.addCategory(Intent.CATEGORY_HOME);
	  i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	  startActivity(i);
	  if (this.myTopActivity!=null) this.myTopActivity.finish();
	}

	
	/**
	 * Fills %s in the message resource with the time formatted by the pattern resource. If the ISO
	 * string cannot be parsed, the raw string is inserted instead. For example, with a pattern
	 * HH:mm, a parsable 14:30 time appears as 14:30.
	 */
	private String doGetTextWithDate (int resIdMessage,int resIdTimeFormat, String isoTimeString) {
		String dateString = isoTimeString;
		try {
			java.util.Date date = DateConversion.convertFromIsoTimeString(isoTimeString);
			SimpleDateFormat df = new SimpleDateFormat(getText(resIdTimeFormat).toString());
			dateString = df.format(date);
		} catch (ParseException e1) {
		};
		String message = String.format(getText(resIdMessage).toString(), dateString);
		return message;
	}

	/**
	 * Shown only while an activity is in front; in the background the lock notice is only logged.
	 * OK leads to the home screen, as with other fatal errors.
	 */
	private void doShowError_RedCard(String isoTimeString) {
		if (this.myTopActivity==null) {
			Log.d(TAG,"ignore RedCard in back ground");
		} else {
			String message = doGetTextWithDate(
							R.string.Alert_UserLockedTill_Message ,
							R.string.Alert_UserLockedTill_TimeFormat,
							isoTimeString);
			new AlertDialog.Builder(this.myTopActivity)
				.setTitle(R.string.Alert_UserLockedTill_Title)
		    	.setMessage(message)
			    .setCancelable(false)
			    .setPositiveButton(R.string.Button_OK, new MyStartHomeScreenClickListener())
			    .show();
		}
	}

	/**
	 * Returns true when transport failed, which shows an exiting dialog, or when the server
	 * reported USER_LOCKED, which shows the red card. Any other server error returns false here
	 * and is left to doTestResponseErrorAndShowErrorDialog.
	 */
	private boolean doTestTransportErrorAndShowErrorDialog(ServerCall serverCall) {
		boolean error;
		if (serverCall.transportError!=ServerCall.TransportError.NO_ERROR) {
			error = true;
			// The enum name, such as ERROR_CONNECT, is appended below the generic internal-error
			// text.
			doShowErrorDialogAndExit(serverCall.pendingActivity,
					this.getText(R.string.Alert_InternalError_Title).toString(),
					this.getText(R.string.Alert_InternalError_Message).toString()+"\n"+serverCall.transportError.toString()
					);
		} else {
			error = false;
    		if (serverCall.responseData!=null && serverCall.responseData.error!=null) {
    			TaxiButtonResponse.ErrorCodes error_code = TaxiButtonResponse.ErrorCodes.fromInt(serverCall.responseData.error.errorid);
    			// Error ids that ErrorCodes does not recognise are passed over here.
    			if (error_code!=null) switch (error_code) {
				case USER_LOCKED:
					doShowError_RedCard(serverCall.responseData.error.value);
					error = true;
					break;
				default:
					break;
    			}
    		}
		}
		return error;
	}
	
    /**
     * Maps the server's XML field name to a localized label; the dest* fields reuse the pickup
     * labels. Unknown names go into the message's %s unchanged; for example, "email" would appear
     * literally.
     */
    private String doFormatWithLocalizedFieldName(int msgResId,String xmlFieldName) {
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
	 * Returns true for any server error, and also when no response object exists, which is turned
	 * into ERROR_PARSE_RESPONSE. exitOnError is only a default: LOGIN_FAILED,
	 * NO_MORE_REGISTRATIONS_ALLOWED and TO_MANY_UNANSWERED_REQUESTS force the exiting dialog.
	 */
	private boolean doTestResponseErrorAndShowErrorDialog(ServerCall serverCall,boolean exitOnError) {	
		boolean error;
		TaxiButtonResponse response= serverCall.responseData; 
		// Setting transportError first makes the transport check show the internal-error dialog
		// naming ERROR_PARSE_RESPONSE.
		if (response==null) {
			serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
			doTestTransportErrorAndShowErrorDialog(serverCall);
			error = true;
		} else {
			if (response.error!=null) {
				error = true;
				TaxiButtonResponse.ErrorCodes error_code = TaxiButtonResponse.ErrorCodes.fromInt(response.error.errorid);
				// An id unknown to ErrorCodes shows the raw id and value, and the dialog always
				// exits.
				if (error_code==null) {
					doShowErrorDialogAndExit(serverCall.pendingActivity,
							this.getText(R.string.Alert_InternalError_Title).toString(),
							this.getText(R.string.Alert_InternalError_Message).toString()
									+"\nid="+response.error.errorid+"\n"+response.error.value);
					return error;
				}
				// The switch may prefill msg with a formatted field name or date; the title is
				// always resolved from titleResId below.
				String title = null;
				String msg = null;
				int titleResId = 0, msgResId = 0;
				switch (error_code) {
				case GENERAL:
					titleResId = R.string.Alert_GeneralError_Title;
					msgResId = R.string.Alert_GeneralError_Message;
					break;
				case MISSING_REQUEST_PARAM:
					titleResId = R.string.Alert_MissingParameter_Title;
					msgResId = R.string.Alert_MissingParameter_Message;
					msg = doFormatWithLocalizedFieldName(msgResId,serverCall.responseData.error.value);
					break;
				case INVALID_REQUEST_PARAM:
					titleResId = R.string.Alert_InvalidParameter_Title;
					msgResId = R.string.Alert_InvalidParameter_Message;
					msg = doFormatWithLocalizedFieldName(msgResId,serverCall.responseData.error.value);
					break;
				case LOGIN_FAILED:
					exitOnError = true;
					titleResId = R.string.Alert_UserLoginFailed_Title;
					msgResId = R.string.Alert_UserLoginFailed_Message;
					break;
				case NO_MORE_REGISTRATIONS_ALLOWED:
					exitOnError = true;
					titleResId = R.string.Alert_NoMoreRegistrationsAllowed_Title;
					msgResId = R.string.Alert_NoMoreRegistrationsAllowed_Message;
					break;
				// Returns early because doShowError_RedCard shows its own dialog. Callers that run
				// the transport check first never reach this case, since that check already
				// handles USER_LOCKED.
				case USER_LOCKED:
					doShowError_RedCard(serverCall.responseData.error.value);
					error = true;
					return error;
				// Only the title comes from a resource id. msg is already filled, so the msgResId
				// of 0 does not lead to the internal-error message.
				case TO_MANY_UNANSWERED_REQUESTS:
					exitOnError = true;
					titleResId = R.string.Alert_ToManyUnansweredRequests_Title;
					msg = doGetTextWithDate(R.string.Alert_ToManyUnansweredRequests_Message,R.string.Alert_ToManyUnansweredRequests_TimeFormat,serverCall.responseData.error.value);
					break;
				default:
					break;
				}
				if (title==null) {
					if (titleResId==0) titleResId = R.string.Alert_InternalError_Title;
					title = this.getText(titleResId).toString();
				}
				// A known code without its own case gets a message listing the enum name, the
				// numeric id and the server's value.
				if (msg==null) {
					if (msgResId!=0) {
						msg = this.getText(msgResId).toString();
					} else {
						msg = this.getText(R.string.Alert_InternalError_Message).toString()
								+"\nid="+error_code+"\n"+response.error.errorid+"\n"+response.error.value;
					}
				}
				if (exitOnError) {
					doShowErrorDialogAndExit(serverCall.pendingActivity, title,msg);
				} else {
					doShowErrorDialog(serverCall.pendingActivity, title,msg);
				}
			} else {
				error = false;
			}
		}
		return error;
	}
	

	/**
	 * Works from any Context of this app because getApplicationContext returns the Application
	 * object, which is this class.
	 */
	public static TaxiApplication getInstance(Context context) {
		return (TaxiApplication)context.getApplicationContext();
	}
	
	/**
	 * On first use it creates an empty UserData with the phone prefilled from the SIM line number,
	 * which can be null or empty on some devices. The new object sits in the Store but is not
	 * written to disk here.
	 */
	public Store.UserData getUserData() {
		Store myStore = getStore();
		if (myStore.userData==null) {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			myStore.userData = new Store.UserData();
			myStore.userData.phone = tm.getLine1Number();
		}
		return myStore.userData;
	}
	
    /**
     * Non-null exactly while the lock is held, so repeated true calls acquire only once and
     * repeated false calls release only once.
     */
    private PowerManager.WakeLock pushWakeLock;
	/**
	 * Acquiring also registers the service's receiver, and releasing unregisters it, so tService
	 * must be set at both points.
	 */
	public void setWakeLock(boolean lock) {
		if (lock) {
			 if (pushWakeLock==null) {
			    PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			    // PARTIAL_WAKE_LOCK keeps the CPU running while the screen may turn off.
			    pushWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			    pushWakeLock.acquire();
			    tService.registerReceiver();
			    if (DEBUG) {Log.d(TAG, "!!!!!!!!!!!!!!pushWakeLock active!");
			    }
			}
		} else if (!lock) {
			if (pushWakeLock!=null) {
				pushWakeLock.release();
				pushWakeLock = null;
				tService.unregisterReceiver();
			}
		}
	}

	/**
	 * Returns the Store's live list, which is null before the first favourite is added. Changes to
	 * it are persisted only by a later save.
	 */
	public List<Store.FavouriteLocation> getFavouriteLocations() {
		Store myStore = getStore();
		return myStore.favorits;
	}

	/**
	 * Sorts by lastTour ascending and then reverses, so the newest tour comes first. For example,
	 * tours on days 1, 5 and 3 become 5, 3, 1. The Store's own list is reordered in place, and
	 * every taxi needs a non-null lastTour.
	 */
	public List<Store.Taxi> getTaxiHistory() {
		Store myStore = getStore();
		if (myStore.taxis!=null) {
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
	 * newUserData travels as originalRequestData, so the reply handler fills the credentials into
	 * that same object. updateFlag is sent as the string 1 or 0.
	 */
	public void startRegistration(Activity activity,final Store.UserData newUserData,boolean updateFlag) {
		ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_Register;
		newServerCall.pendingActivity = activity;
		newServerCall.requesttype = ERequestTypeRegistration;
		newServerCall.responseHandler = new ServerResponseHandler() {
			public void handleServerResponse(ServerCall serverCall) { doHandleResponse_Registration(serverCall); }
		};
		newServerCall.originalRequestData = newUserData;
		TaxiButtonRequest.Register r = new TaxiButtonRequest.Register(); 
		r.deviceid = getDeviceID();
		r.firstname = newUserData.foreName;
		r.lastname = newUserData.lastName;
		r.phone = newUserData.phone;
		r.system = DataManager.androidos;
		r.version = DataManager.bundleVersion;
		r.pushtoken = DataManager.pushToken;
		r.bundleid = DataManager.bundleid;
		if (updateFlag) {
			r.update = new String("1");
		} 
		      else 
		{
			r.update = new String("0");
		}

		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.requestData = r;
		doRequestServerCall(newServerCall);
	}

	/**
	 * On success, copies username, password and push data from the reply into the entered
	 * UserData, stores and persists it, starts the service and opens the overview in a new task. A
	 * reply without a registration block is treated as a parse error.
	 */
	private void doHandleResponse_Registration(ServerCall serverCall) {
		Store.UserData newUserData = (Store.UserData)serverCall.originalRequestData;
		if (!doTestTransportErrorAndShowErrorDialog(serverCall)) {
			if (!doTestResponseErrorAndShowErrorDialog(serverCall,false)) {
				TaxiButtonResponse response= serverCall.responseData;
				if (response.registration==null) {
					serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
					doTestTransportErrorAndShowErrorDialog(serverCall);
				} else {
					newUserData.userId = response.registration.username;
					newUserData.password = response.registration.password;
					newUserData.androidPushRegistrationData = response.registration.androidPushRegistrationData;
					Log.d(TAG,"PushregistrationData");
					// These log lines dereference androidPushRegistrationData, so a registration
					// reply must carry it.
					Log.d(TAG,"deviceid: "+newUserData.androidPushRegistrationData.deviceid);
					Log.d(TAG,"xmppid: "+newUserData.androidPushRegistrationData.xmppid);
					Log.d(TAG,"xmpport: "+newUserData.androidPushRegistrationData.xmpport);
					Log.d(TAG,"xmppserver: "+newUserData.androidPushRegistrationData.xmppserver);
					Log.d(TAG,"xmppservice: "+newUserData.androidPushRegistrationData.xmppservice);
					Store myStore = getStore();
					myStore.userData = newUserData;
					this.doStoreAppData();
		    		doStartService();
					startActivity(new Intent(this, OverviewActivity.class)
			    	.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			    	.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
					);				
					
				}
			}
		}
	}

    
   
    
    /**
     * A missing key yields null after the stack trace is printed.
     */
    public String getJSONString(JSONObject job,String key) {
    	
    	String result = null;
    	try {
		result = job.getString(key);
    	} catch (JSONException e) {
    		e.printStackTrace();
    		result = null;
    	}
    	return result;
    }
    
   
    /**
     * Adds an options element to the request document and fills it from
     * DataManager.jarrMoreOptions, where each entry is a JSON array of a type and a widget. text,
     * select, checkbox and date each add one element named after the widget's name and holding its
     * answer. multiple splits the answer into value children. Entries with no answer, with another
     * type, or that throw JSONException are skipped.
     */
    public void attachOptionsToRoot(Document doc) {
    
    	Element root = doc.getRootElement();
	      
	    Element options = new Element("options");
	      
	    root.addContent(options);

    	JSONArray formdata = DataManager.jarrMoreOptions;
    	
    	for (int i = 0; i < formdata.length();++i)
    	{
    		try {
    		
    		
    		JSONArray header = formdata.getJSONArray(i);
    		
    		// The first array element must be a string for this cast.
    		String typname = (String) header.get(0);
    		
    		
    		if (typname.equals("text") || typname.equals("select") || typname.equals("checkbox") || typname.equals("date"))
    		{
    			JSONObject widget  = ((JSONObject) header.get(1));
    			
    			String xmlname = this.getJSONString(widget, "name");
    			
    			String answer = this.getJSONString(widget, "answer");
    			
    			if (answer != null)
    				{
    				 Log.d("Taxi-eng","Answer ungleich null");
    				 // The widget's name becomes the element name as it stands, so it must be a
    				 // valid XML element name.
    				 options.addContent(new Element(xmlname).setText(answer));
    				}
    			else
    				{
    				 Log.d("Taxi-eng","Answer ist null");
    				}
    		}
    		else if (typname.equals("multiple"))
    			{
    			JSONObject widget  = ((JSONObject) header.get(1));
    			
    			String xmlname = this.getJSONString(widget, "name");
    			
    			String answer = this.getJSONString(widget, "answer");
    	    	
    			if (answer != null)
    			{
    				// Example: answer "a,b" gives a name element with value children a and b.
    				// split drops trailing empty parts, so "a," yields one value, while an empty
    				// answer still yields one empty value.
    				String[] separated = answer.split(",");
    				if (separated.length>0)
    				{
    					Element subnode = new Element (xmlname);
    					options.addContent(subnode);
    					for (int k=0;k<separated.length;k++)
    					{
    						String value = separated[k];
    					
    						subnode.addContent(new Element("value").setText(value));
    					}
    				}
    				Log.d("Taxi-eng","Answer ungleich null");
    			}
    			else
    				{Log.d("Taxi-eng","Answer ist null");}
    			

    			
    			}
    		
    		
    		}
    		catch (JSONException e) {
    			e.printStackTrace();
    			Log.d("Taxi-eng","JSONException");
    		}

    	}
    	
    }

	/**
	 * The caller's data is cloned before credentials and bundle info are added, so the object kept
	 * as originalRequestData stays without them.
	 */
	public void startTaxiEvaluate(Activity activity,final TaxiButtonRequest.TaxiEvaluate data) {
		ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_TaxiEvaluate;
		newServerCall.pendingActivity = activity;
		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.requesttype = ERequestTypeTaxiCall;
		newServerCall.responseHandler = new ServerResponseHandler() {
				public void handleServerResponse(ServerCall serverCall) {doHandleResponse_TaxiEvaluate(serverCall);}
		};
		newServerCall.originalRequestData = data;
		TaxiButtonRequest.TaxiEvaluate r = (TaxiButtonRequest.TaxiEvaluate)data.clone();
		r.username = store.userData.userId;
		r.password = store.userData.password;
		r.version = DataManager.bundleVersion;
		r.pushtoken = DataManager.pushToken;
		r.bundleid = DataManager.bundleid;
		newServerCall.requestData = r;
		
		
		String xmldata;
		// The request is serialized, parsed back into a JDOM tree so the dynamic options can be
		// added, and pretty-printed into xmlstring. If parsing fails, xmlstring stays null and the
		// call is still sent.
		xmldata = r.toXML();
		
		
		Log.d(TAG,"Anfang XML Daten");
		Log.d(TAG,"length: "+xmldata.length());
		Log.d(TAG,"Ende XML Daten");
		
	      SAXBuilder builder = new SAXBuilder();
	      
	      try {
		 		Reader reader = new StringReader(xmldata);
		 		Document document = builder.build(reader);
		 		
		 		this.attachOptionsToRoot(document);
		 		
		 		

		        XMLOutputter xmlOutput = new XMLOutputter();
		 
		 
		        xmlOutput.setFormat(Format.getPrettyFormat());
		        String output = xmlOutput.outputString(document);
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
	 * savedTime must hold a decimal long, or parseLong throws NumberFormatException. The extras
	 * city and time match those set by doHandleResponse_TaxiEvaluate.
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
	 * Clears DataManager's pending date and time whatever the outcome. Any error deletes the saved
	 * request token. Success saves the reply's token when present, plus the pickup time and city,
	 * and opens the polling screen.
	 */
	void doHandleResponse_TaxiEvaluate(ServerCall serverCall) {
		if (DEBUG)Log.d(TAG,"doHandleResponse_TaxiEvaluate");
		DataManager.dateTime = null;
		DataManager.strTime = null;

		
		if(doTestTransportErrorAndShowErrorDialog(serverCall)) {
			DataManager.deleteRequestToken(serverCall.pendingActivity);
		} else {
			if(doTestResponseErrorAndShowErrorDialog(serverCall,false)) {
				DataManager.deleteRequestToken(serverCall.pendingActivity);
			} else {
				Intent i = new Intent(serverCall.pendingActivity, TaxiWaehlenActivity.class);
				
			    if(serverCall.responseData.taxicall != null){
			    	Log.d(TAG,"Requesttoken is: "+serverCall.responseData.taxicall.requesttoken);
			    	DataManager.saveRequestToken(this, serverCall.responseData.taxicall.requesttoken);
			    } else {
					Log.d(TAG,"Taxicall is nil");
			    }
			    TaxiButtonRequest.TaxiEvaluate r = (TaxiButtonRequest.TaxiEvaluate) serverCall.requestData;
			    // Defaults to now in epoch milliseconds. A parsable ISO pickuptime replaces it and
			    // an unparsable one keeps now; it is saved as its decimal text through time+"".
			    long time = System.currentTimeMillis();
			    if (r.pickuptime!=null) {
					try {
						java.util.Date date = DateConversion.convertFromIsoTimeString(r.pickuptime);
						time = date.getTime();
					} catch (ParseException e1) {
					}
			    }
				i.putExtra("city", r.city);
				i.putExtra("time", time);
				DataManager.saveRequestTimeAndCity(serverCall.pendingActivity,time+"",r.city);
				
				serverCall.pendingActivity.startActivity(i);
			}
		}
		return;
	}
	
	/**
	 * Sends a GetTaxis request carrying only credentials, as a hidden call without a handler, so
	 * any reply reaches only doCheckYellowCard in processServerResponse.
	 */
	public void abbortGetTaxis () {
		ServerCall newServerCall = new ServerCall();
		TaxiButtonRequest.GetTaxis r = new TaxiButtonRequest.GetTaxis(); 
		r.username = store.userData.userId;
		r.password = store.userData.password;
		newServerCall.requestData = r;
		doRequestHiddenServerCall(newServerCall);
	}
	
	
	/**
	 * Hands the request to the service and returns to the splash screen with a toast naming the
	 * taxi, without waiting for the server's answer.
	 */
	public void startSetFavorite (final Store.Taxi taxi) {
		
		ServerCall newServerCall = new ServerCall();
		
		TaxiButtonRequest.SetFavorite r = new TaxiButtonRequest.SetFavorite (); 
		r.userid = this.store.userData.userId;
		r.password = this.store.userData.password;
		r.nickid = taxi.nickId;
		newServerCall.requestData = r;
		doRequestHiddenServerCall(newServerCall);
		doStartSplashActivity();
		String fmt = this.getText(R.string.TOAST_Taxi_StoredAsFavourite).toString();
		String txt = String.format(fmt, taxi.nickName);
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * Works like startSetFavorite; the caller's Misuse object is cloned so that credentials are
	 * added only to the copy.
	 */
	public void startReportMisuse (TaxiButtonRequest.Misuse missuse,final Store.Taxi taxi) {
		
		ServerCall newServerCall = new ServerCall();
		
		TaxiButtonRequest.Misuse r = (TaxiButtonRequest.Misuse )missuse.clone();
		r.userid = this.store.userData.userId;
		r.password = this.store.userData.password;
		newServerCall.requestData = r;
		doRequestHiddenServerCall(newServerCall);


		doStartSplashActivity();
		String fmt = this.getText(R.string.TOAST_Taxi_SendMisuse).toString();
		String txt = String.format(fmt, taxi.nickName);
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Sent as a hidden call with no busy dialog, but with a handler, so results can reach the
	 * TaxiWaehlenActivity through doHandleResponse_GetTaxis.
	 */
	public void startGetTaxis(TaxiWaehlenActivity pendingActivity) {
		ServerCall newServerCall = new ServerCall();
		newServerCall.pendingActivity = pendingActivity;
		newServerCall.requesttype = ERequestTypePollingTaxi;
		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.responseHandler = new ServerResponseHandler() {
			public void handleServerResponse(ServerCall serverCall) { doHandleResponse_GetTaxis(serverCall); }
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
	 * Results are delivered only when no other foreground call is pending and the requesting
	 * screen is still on top; otherwise they are dropped. This keeps a late poll away from a
	 * paused or replaced screen, and also makes the cast below safe.
	 */
	private void doHandleResponse_GetTaxis(ServerCall serverCall) {

		
		if (this.pendingServerCall!=null && this.pendingServerCall!=serverCall) {
			if (DEBUG) {Log.v(TAG,"Ignore doHandleResponse_GetTaxis other event pending");
			}
		} else if (this.myTopActivity!=serverCall.pendingActivity) {
			if (DEBUG) {Log.v(TAG,"Ignore doHandleResponse_GetTaxis screen not active");
			}
		} else {
			((TaxiWaehlenActivity)serverCall.pendingActivity).handleGetTaxis(serverCall.responseData);
		}
		return;
	}
	


	/**
	 * Records or updates the taxi in the history first, then asks for confirmation. The dialog
	 * cannot be dismissed except by OK, which only returns to the splash screen.
	 */
	public void startCallTaxi (Activity pendingActivity,final Store.Taxi taxi) {
		doAddTaxi(taxi);
		String message = String.format(""+this.getText(R.string.Alert_SelectTaxiConfirmation_Message),taxi.nickName);
		new AlertDialog.Builder(pendingActivity)
		.setTitle(R.string.Alert_SelectTaxiConfirmation_Title)
	    .setMessage(message)
	    .setCancelable(false)
	    .setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
	    	doStartSplashActivity();
	    }})
	    .show();
	}

	private void doHandleResponse_CallTaxi(ServerCall serverCall) {
	}
		
	
	/**
	 * Reuses the Register request shape with only device id, names and phone. Unlike
	 * startRegistration, it sets no requesttype, version, push token or update flag.
	 */
	public void startSetUserData(Activity activity,final Store.UserData newUserData) {
		ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_UpdateProfile;
		newServerCall.pendingActivity = activity;
		newServerCall.responseHandler = new ServerResponseHandler() {
			public void handleServerResponse(ServerCall serverCall) {doHandleResponse_UserData(serverCall);}
		};
		newServerCall.originalRequestData = newUserData;
		
		TaxiButtonRequest.Register r = new TaxiButtonRequest.Register(); 
		r.deviceid = getDeviceID();
		r.firstname = newUserData.foreName;
		r.lastname = newUserData.lastName;
		r.phone = newUserData.phone;

		newServerCall.requestData = r;
		doRequestServerCall(newServerCall);
	}

	/**
	 * Keeps the stored credentials and push data, copies them onto the edited UserData, and makes
	 * that the stored user. It needs an existing stored user, since it reads myStore.userData.
	 */
	void doHandleResponse_UserData(ServerCall serverCall) {
		Store.UserData newUserData = (Store.UserData)serverCall.originalRequestData;
		if (!doTestTransportErrorAndShowErrorDialog(serverCall)) {
			if (!doTestResponseErrorAndShowErrorDialog(serverCall,false)) {
				Store myStore = this.getStore();
				Store.UserData userData = myStore.userData;
				newUserData.userId = myStore.userData.userId;
				newUserData.password = myStore.userData.password;
				newUserData.androidPushRegistrationData = myStore.userData.androidPushRegistrationData;
				myStore.userData = newUserData;
				this.doStoreAppData();
				this.doStartSplashActivity();
			}
		}
	}
	
	/**
	 * favorits and favcounters are parallel lists, where entry i of one counts uses of entry i of
	 * the other. Sorting runs only when both exist with equal length, and it swaps both lists
	 * together so the pairing holds. For example, counters 1, 4, 2 become 4, 2, 1, with their
	 * locations moved alongside. Equal counters keep their order, since only a strictly smaller
	 * counter is swapped.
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
			
			// Lists of unequal length are left unsorted and unsaved.
			if (anzahlfavorits == anzahlcounter) {
				Log.d(TAG, "Unsortierte Liste");
				for (int a = 0; a<anzahlfavorits;a++)
				{
					Store.FavouriteLocation loc = favs.get(a);
					Store.Haeufigkeit ha = fcts.get(a);
					if(loc != null && ha != null)
						Log.d(TAG, loc.city+" "+loc.street+" "+loc.streetNumber+ " " + ha.counter);
					
				}
				// bubble sort: favourites ordered by descending usage counter
				boolean unsortiert = true;
				while (unsortiert) {
					unsortiert = false;
					for (int i = 0;i < fcts.size()-1; i++) {
						Store.Haeufigkeit fct = fcts.get(i);
						Store.Haeufigkeit next_fct = fcts.get(i+1);
						int counter1 = fct.counter;
						int counter2 = next_fct.counter;
						if (counter1 < counter2) {
						
							Collections.swap(favs, i, i+1);
							Collections.swap(fcts, i, i+1);
							unsortiert = true;
						}
					}
				}
				// Saved even when no swap happened, which also persists a counter raised by
				// addFavoriteLocation.
				doStoreAppData();
				

				for (int a = 0; a<anzahlfavorits;a++)
				{
					Store.FavouriteLocation loc = favs.get(a);
					Store.Haeufigkeit ha = fcts.get(a);
					if(loc != null && ha != null)
						Log.d(TAG, loc.city+" "+loc.street+" "+loc.streetNumber+ " " + ha.counter);
					
				}

			}

		}
	


	}
	/**
	 * A location counts only with a non-empty street, number and city. Its identifier is their
	 * plain concatenation; for example, Hauptweg, 12 and Kiel give Hauptweg12Kiel. A known
	 * identifier only increments its counter. A new one appends the clone and a counter of 1,
	 * saves and shows a toast. sortFavorites then reorders both lists and saves them.
	 */
	public void addFavoriteLocation(Store.FavouriteLocation newLocation) {
		Log.d(TAG, "addFavoriteLocation");
		Store.FavouriteLocation add = newLocation.clone();
		Store myStore = getStore();
		if (myStore.favorits==null) {
			myStore.favorits = new ArrayList<Store.FavouriteLocation>(10);
		}
		if (myStore.favcounters==null){
			myStore.favcounters = new ArrayList<Store.Haeufigkeit>(10);
		}
		List<Store.Haeufigkeit> fcts = myStore.favcounters;
		int anzahlcounter = fcts.size();

		boolean gefunden = false;
		if ((newLocation!=null) && (newLocation.street!=null) && (newLocation.streetNumber!=null) && (newLocation.city!=null) && (!newLocation.street.equals("")) && (!newLocation.streetNumber.equals("")) && (!newLocation.city.equals(""))) {
				String identifier = newLocation.street + newLocation.streetNumber+ newLocation.city;
				for(int j = 0;j<anzahlcounter;j++)
				{
					Store.Haeufigkeit fct =  fcts.get(j);
					if(fct != null)
						if (fct.identifier.equals(identifier))
						{
							gefunden = true;
							fct.counter++;
							Log.d(TAG, "Erhoeht: "+fct.identifier+" auf "+fct.counter);
						}
				}
				if (!gefunden)
					{
					Store.Haeufigkeit newfavcounter = new Store.Haeufigkeit();
					newfavcounter.identifier = identifier;
					newfavcounter.counter = 1;
					myStore.favorits.add(add);
					myStore.favcounters.add(newfavcounter);
					Log.d(TAG, "Neu: "+newfavcounter.identifier+" auf "+newfavcounter.counter);
					doStoreAppData();
					String fmt = this.getText(R.string.TOAST_Location_StoredAsFavourite).toString();
					String txt = String.format(fmt, add.street+" "+add.streetNumber);
					Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
					
				}
		}
		sortFavorites();
	}
	/**
	 * Gives every location with non-null street, number and city a counter of 1 unless its
	 * identifier already exists. Unlike addFavoriteLocation, empty strings are accepted here. New
	 * counters are appended to the end of favcounters, then the store is saved and sorted.
	 */
	public void checkFavListCompatibility() {
		Log.d(TAG, "Compatibility-Check");
		Store myStore = getStore();
		if (myStore.favorits==null) {
			myStore.favorits = new ArrayList<Store.FavouriteLocation>(10);
		}
		if (myStore.favcounters==null){
			myStore.favcounters = new ArrayList<Store.Haeufigkeit>(10);
		}
		List<Store.FavouriteLocation> favs = myStore.favorits;
		List<Store.Haeufigkeit> fcts = myStore.favcounters;
		
		int anzahlfavorits = favs.size();
		int anzahlcounter = fcts.size();
		
		
		for (int i=0;i<anzahlfavorits;i++) {
			Store.FavouriteLocation loc = favs.get(i);
			if (loc!=null) 
				if (loc.street!=null) 
					if (loc.streetNumber!=null) 
						if (loc.city!=null) 
							{
				
							String identifier = loc.street + loc.streetNumber + loc.city;
						
							boolean gefunden = false;
							for (int j = 0;j<anzahlcounter;j++)
							{
								Store.Haeufigkeit fct = fcts.get(j);
								if (fct!=null)
									if (fct.identifier.equals(identifier))
									{
										gefunden = true;
									}
							}
							if (!gefunden)
							{
								Store.Haeufigkeit newfavcounter = new Store.Haeufigkeit();
								newfavcounter.identifier = identifier;
								newfavcounter.counter = 1;
								myStore.favcounters.add(newfavcounter);
								
								Log.d(TAG, "Neu: "+newfavcounter.identifier+" auf "+newfavcounter.counter);
							}
						}
		}
		this.doStoreAppData();
		this.sortFavorites();
	}
	
		
	/**
	 * Taxis are matched by nickId. A match takes the new phone and nick name and keeps the later
	 * of the two lastTour values; otherwise the clone is appended. In both cases the Store is
	 * written.
	 */
	public void doAddTaxi(Store.Taxi newTaxi) {
		boolean inList=false;
		Store.Taxi add = newTaxi.clone();
		Store myStore = getStore();
		if (myStore.taxis==null) {
			myStore.taxis = new ArrayList<Store.Taxi>(10);
		} else {
			final int count = myStore.taxis.size();
			for (int i=0; i<count; i++) {
				Store.Taxi old = myStore.taxis.get(i);
				if (old.nickId.equals(add.nickId)) {
					inList=true;
					old.phone = add.phone;
					old.nickName = add.nickName;
					if (old.lastTour.before(add.lastTour)) old.lastTour = add.lastTour;
					break;
				}
			}
		}
		if (!inList) {
			myStore.taxis.add(add);
		}
		doStoreAppData();
	}
	
	public void storeAppData() {
		doStoreAppData();
	}

	private final static String STORE_FILE_NAME = "TaxiButtonData.xml";
	/**
	 * Overwrites the private file with the whole Store as XML, and does nothing until getStore has
	 * loaded or created the Store. Write errors are only printed, so the file may then lag behind
	 * memory.
	 */
	private void doStoreAppData() {
		if (this.store!=null) {
			try {
				FileOutputStream fos = openFileOutput(STORE_FILE_NAME, Context.MODE_PRIVATE);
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
	 * Loads once per process. Any failure to open or parse the file, including a first run without
	 * one, gives an empty Store, which is kept and overwrites the file at the next save.
	 */
	public Store getStore() {
		if (this.store==null) {
			Store newStore = null;
				try {
					FileInputStream fis = openFileInput(STORE_FILE_NAME);
					newStore = Store.parseXML(fis);
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (newStore==null) {
					newStore = new Store();
				}
			this.store = newStore;
		}
		return this.store;
	}

	/**
	 * Prefers the telephony device ID. When that is null or equals the fixed string compared here,
	 * it falls back to an ID in this class's private preferences. On first use it creates that ID
	 * from Emulator plus the current milliseconds, so it stays stable across runs.
	 */
	public String getDeviceID() {
		if (deviceID==null) {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			deviceID = tm.getDeviceId();
			Log.i(TAG,"deviceID="+deviceID);
			if (deviceID==null || deviceID.equals("000000000000000")) {
				SharedPreferences pref = getSharedPreferences(this.getClass().getSimpleName(), Activity.MODE_PRIVATE);
				deviceID = pref.getString("deviceID", null);
				Log.i(TAG,"pref.deviceID="+deviceID);
				if (deviceID==null) {
					SharedPreferences.Editor ed = pref.edit();
					deviceID = "Emulator"+System.currentTimeMillis();
					ed.putString("deviceID", deviceID);
					ed.commit();
				}
			}
			Log.i(TAG,"deviceID="+deviceID);
		}
		return deviceID;
	}
	
	
	/**
	 * Set by processServiceCreated and cleared by processServiceDestroyed; while it is null,
	 * requests can only start the service.
	 */
	private TaxiService tService;

	/**
	 * May be called from any thread; the work is posted to the main thread. The foreground call is
	 * cleared before its handler runs, so the handler may start the next foreground call without
	 * hitting the Error in doRequestServerCall. Every reply, hidden or not, then goes through the
	 * yellow-card check.
	 */
	public void processServerResponse(final ServerCall serverCall) {
		handler.post(new Runnable() { 
			public void run() {
				if (serverCall==pendingServerCall) {
					// busyDialog is always set here, because doRequestServerCall shows it before
					// storing the call.
					serverCall.busyDialog.dismiss();
					pendingServerCall = null;
				}
				if (serverCall.responseHandler!=null) {
					serverCall.responseHandler.handleServerResponse(serverCall);
				}
				doCheckYellowCard(serverCall.responseData);
				
				
			}
		});		
	}

	/**
	 * Each kind of notice has its own notification id, so posting one replaces only earlier
	 * notices of the same kind.
	 */
	static final int NOTIFICATION_ID_YELLOW_CARD =2;
	
	/**
	 * Compares the server's yellow-card count with the value last stored in preferences, which
	 * defaults to 0. Any change is saved, but only an increase posts a notification. For example,
	 * stored 1 and reply 2 notifies, while stored 2 and reply 1 only saves 1.
	 */
	private void doCheckYellowCard(TaxiButtonResponse response) {
		if (response==null) return;
		if (response.yellowCardCount==null) return;
		int newYellowCardCount = response.yellowCardCount.intValue();
		SharedPreferences pref = getSharedPreferences(this.getClass().getSimpleName(), Activity.MODE_PRIVATE);
		int oldYellowCardCount = pref.getInt("yellowCardCount", 0);
		if (newYellowCardCount!=oldYellowCardCount) {
			SharedPreferences.Editor ed = pref.edit();
			ed.putInt("yellowCardCount", newYellowCardCount);
			ed.commit();
			if (newYellowCardCount>oldYellowCardCount) {
				CharSequence statusTitle = this.getText(R.string.Notifification_YellowCardReceived_StatusTitle);
				CharSequence notificationTitle = this.getText(R.string.Notifification_YellowCardReceived_Title);
				CharSequence notificationMessage = this.getText(R.string.Notifification_YellowCardReceived_Message);
				CharSequence longTitle = this.getText(R.string.Alert_YellowCardReceived_Title);
				CharSequence longMessage = this.getText(R.string.Alert_YellowCardReceived_Message);
				CharSequence longButton = this.getText(R.string.Button_OK);
				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager notificationManager = (NotificationManager) this.getSystemService(ns);
				Notification notification = new Notification(R.drawable.icon_push_notification, statusTitle, System.currentTimeMillis());
		        // FLAG_AUTO_CANCEL removes the notice when it is tapped; DEFAULT_ALL adds the
		        // default sound, vibration and lights.
		        notification.flags |= Notification.FLAG_AUTO_CANCEL;
		        notification.defaults = Notification.DEFAULT_ALL;
				Intent notificationIntent = new Intent(this, MessageActivity.class)
		    	.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		    	.putExtra("titel", longTitle)
		    	.putExtra("message", longMessage)
		    	.putExtra("button", longButton);
		        // The push-message notice builds an equal MessageActivity intent with request code
		        // 0. With FLAG_UPDATE_CURRENT, whichever was posted last sets the extras that both
		        // notices open with.
		        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.setLatestEventInfo(this, notificationTitle, notificationMessage, contentIntent);
		        notificationManager.notify(NOTIFICATION_ID_YELLOW_CARD, notification);
			}
		}
	}
	
	static final int NOTIFICATION_ID_PUSH_AVAILABLE =10;
	static final int NOTIFICATION_ID_TAXI_PUSH =1;
	
	/**
	 * In the foreground the message appears as a plain dialog on the top activity. In the
	 * background it becomes an auto-cancel notification that opens MessageActivity with the
	 * message text.
	 */
	private void doHandlePushMessage(TaxiButtonResponse.PushMessage pushMsg) {
		if (DEBUG) {Log.d(TAG,"doHandlePushMessage");
		}
		if (myTopActivity!=null) {
			new AlertDialog.Builder(myTopActivity)
				.setMessage(pushMsg.message)
			  	.setPositiveButton(R.string.Button_OK, null)
				.show();
		} else {
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager notificationManager = (NotificationManager) this.getSystemService(ns);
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
	
	/**
	 * Callable from the service's thread; the handling is posted to the main thread, where dialogs
	 * and notifications are built.
	 */
	public void processPushMessage (final TaxiButtonResponse.PushMessage pushMsg) {
		handler.post(new Runnable() { 
			public void run() { doHandlePushMessage(pushMsg); }
		});		
	}

	
	static final int NOTIFICATION_ID_PUSH_ERROR =3;
	/**
	 * Example: three failures in a row give 60000, 120000 and 180000 ms; from the thirtieth
	 * failure on it stays at 1800000 ms until a connection resets it to 0.
	 */
	private int retryPushConnectionDelay;
	
	/**
	 * On connect, clears the error notice and starts the normal keep-alive timer, which needs
	 * tService to be set. On disconnect, and only for a user with push data, it schedules the
	 * retry through the keep-alive timer. It also replaces the permanent push notice with an error
	 * notice.
	 */
	private void doHandlePushConnectionEvent(boolean isConnected) {
		if (DEBUG){ Log.d(TAG,"doHandlePushConnectionEvent isConnected="+isConnected);
		}
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		if (isConnected) {
			notificationManager.cancel(NOTIFICATION_ID_PUSH_ERROR);
			this.retryPushConnectionDelay = 0;
			tService.startKeepAliveTimer(TaxiService.PUSH_KEEP_ALIVE_INTERVALL);
			
		} else {
			if (getPushRegistrationData()!=null) {
				// back off one more minute per failed attempt, up to 30 minutes
				this.retryPushConnectionDelay+=60000;
				final int maxDelay = 30*60000;
				if (this.retryPushConnectionDelay>maxDelay) this.retryPushConnectionDelay=maxDelay;
				if (DEBUG) {Log.d(TAG,"try reconnect in after="+this.retryPushConnectionDelay);
				}
				if (tService!=null) tService.startKeepAliveTimer(this.retryPushConnectionDelay);
				notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
				Notification notification = new Notification(R.drawable.ic_push_error, this.getText(R.string.Notification_StatusTitle_PUSH_ERROR), System.currentTimeMillis());
		        notification.flags |= Notification.FLAG_AUTO_CANCEL;
		        
				
		        	Intent notificationIntent = new Intent(this, TaxiService.class);
		        	// Tapping the error notice sends a start command to TaxiService.
		        	PendingIntent contentIntent = PendingIntent.getService(this, 0, notificationIntent, 0);
				
					notification.setLatestEventInfo(this,this.getText(R.string.Notification_Title_PUSH_ERROR), this.getText(R.string.Notification_Message_PUSH_ERROR), contentIntent);
					notificationManager.notify(NOTIFICATION_ID_PUSH_ERROR, notification);

			}
		}
	}
	
	/**
	 * FLAG_ONGOING_EVENT keeps the notice from being swiped away, and tapping it opens
	 * MainActivity. The disconnect path cancels the same id.
	 */
	public void showPermanentPushNotification(boolean show) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(ns);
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
	 * Posted to the main thread, like the other process* entry points.
	 */
	public void processPushConnectionEvent(final boolean isConnected) {
		handler.post(new Runnable() { 
			public void run() { doHandlePushConnectionEvent(isConnected); }
		});		
	}
	
	/**
	 * Resends the foreground call that was waiting without a service. Hidden calls and HTTP
	 * requests issued in that time are not replayed.
	 */
	public void processServiceCreated(TaxiService tService) {
		Log.i(TAG, "onServiceConnected");
		this.tService = tService;
		if (this.pendingServerCall!=null) {
			this.tService.sendRequest(this.pendingServerCall);
		}
	}
	
	/**
	 * Non-null only for a stored user whose registration reply carried push data; callers use null
	 * to skip push reconnect handling.
	 */
	public TaxiButtonResponse.AndroidPushRegistrationData getPushRegistrationData() {
		Store myStore = getStore();
		TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData = null;
		if (myStore.userData!=null && myStore.userData.androidPushRegistrationData!=null) {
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
	 * tService is cleared before the disconnect is reported, so doHandlePushConnectionEvent skips
	 * its keep-alive call and only posts the error notice.
	 */
	public void processServiceDestroyed () {
		this.tService = null;
		if (this.getPushRegistrationData()!=null)doHandlePushConnectionEvent(false);
	}
	
	
    /**
     * Walks the location providers and uses the first last-known fix that is not exactly 0,0. That
     * fix is reverse-geocoded to one address; if the geocoder fails or finds none, the fix is
     * returned as bare coordinates and accuracy. Returns null when no provider has a usable fix.
     * The Geocoder call is synchronous and blocks the calling thread.
     */
    public Store.FavouriteLocation getCurrentLocation()
    {
    	Store.FavouriteLocation currentLoc = null;
		LocationManager lman = (LocationManager)getSystemService(LOCATION_SERVICE);
		List<String> l = lman.getAllProviders();
		for (Iterator<String> i = l.iterator();i.hasNext();) {
			String s = i.next();
			Location loc = lman.getLastKnownLocation(s);
			// A fix is skipped only when both coordinates are 0; a single zero coordinate is
			// accepted.
			if (loc!=null && (loc.getLongitude()!=0 || loc.getLatitude()!=0))
			{
				
    	        Geocoder coder = new Geocoder(getApplicationContext());
                List<Address> results;
    	        
    	        
                try{
    				results = coder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
    	        		if (results!=null && results.size()>0)
    	        		{
	    	                Address a = results.get(0);
	    	                
	    	                currentLoc = Store.makeFavouriteLocation (a);
	    	                
    	        		}
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    	        
    	        
		    	if (currentLoc == null) {
		    		currentLoc = new Store.FavouriteLocation();
		    		currentLoc.accuracy = (int)loc.getAccuracy();
		    		currentLoc.latitude = loc.getLatitude();
		    		currentLoc.longitude = loc.getLongitude();
		    	}
		    	break;
			}
		}

    	return currentLoc;
    	
    }
    
   
	/**
	 * Shared OK handler for all exiting dialogs.
	 */
	class MyStartHomeScreenClickListener implements DialogInterface.OnClickListener {
    	
		public void onClick(DialogInterface dialog, int which) {
			doStartHomeScreen();
		}
	}
    
    
	/**
	 * Carries one request through the service and back. requestData goes out; responseData and
	 * transportError hold the outcome read by the handlers. pendingActivity and busyDialog tie the
	 * call to the screen that asked, and originalRequestData keeps the caller's object for the
	 * handler.
	 */
	public static class ServerCall {
		public TransportError transportError;
		public TaxiButtonRequest.RequestBase requestData;
		public TaxiButtonResponse responseData;
		ServerResponseHandler responseHandler;
		AlertDialog busyDialog;
		Activity pendingActivity;
		Object originalRequestData;
		int busyDialogMessageResId;
		String busyDialogMessage;
		public String xmlstring;
		public int requesttype = ERequestTypeOther;

		/**
		 * NO_ERROR is the only value that doTestTransportErrorAndShowErrorDialog treats as
		 * success; for any other, the enum name is shown to the user.
		 */
		public enum TransportError {
			NO_ERROR,
			CANCELED,
			GENERAL_ERROR,
			ERROR_PREPARE_REQUEST,
			ERROR_CONNECT,
			ERROR_TRANSFER,
			ERROR_PARSE_RESPONSE
		}
		
	}
	
	/**
	 * Called on the main thread from processServerResponse, after any busy dialog has been
	 * dismissed.
	 */
	interface ServerResponseHandler {
			void handleServerResponse(ServerCall serverCall);
	}

	/**
	 * File name used by the no-argument getSharedPreferences.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";

	public static final String TREE_NAME = "dynoptions";

	/**
	 * Static; this class only logs it on resume.
	 */
	public static int flagPolling = 0;
		
}
