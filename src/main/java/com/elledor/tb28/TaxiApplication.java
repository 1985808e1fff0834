/*
 * Central application object that owns the app-wide state: the persisted Store (favourite
 * addresses with their counters, taxi history, user data), the activity currently in the
 * foreground, the start location and the link to TaxiService. The start* methods build a
 * ServerCall holding request data and a response handler. Visible calls go through
 * doRequestServerCall, which shows a busy dialog and records the call as the single pending one;
 * hidden calls go straight to the service. The service reports back through the process* methods,
 * which post to the main-thread handler. From there, responses reach their handler, and push
 * messages become dialogs or notifications. Geocoding URLs are sent through the service as plain
 * HTTP, and the JSON replies are rebroadcast as intents.
 */
package com.elledor.tb28;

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

import com.elledor.tb28.activities.MainActivity;
import com.elledor.tb28.activities.MessageActivity;
import com.elledor.tb28.activities.OverviewActivity;
import com.elledor.tb28.activities.RegistrationActivity;
import com.elledor.tb28.activities.SplashActivity;
import com.elledor.tb28.activities.TaxiWaehlenActivity;
import com.elledor.tb28.service.TaxiButtonRequest;
import com.elledor.tb28.service.TaxiButtonResponse;
import com.elledor.tb28.service.TaxiService;
import com.elledor.tb28.utils.DateConversion;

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
 * Many fields are static, so they hold one shared value per process, while the instance fields
 * belong to the single Application object that getInstance returns.
 */
public final class TaxiApplication extends Application {	
	/**
	 * Intent actions that parseHTTPResponse broadcasts; receivers find the raw reply under the
	 * extra "jsonstring". GEO carries forward geocoding results and REVGEO carries reverse
	 * geocoding results.
	 */
	public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";
	private static final String TAG = "Taxi-eng";
	/**
	 * Request types handed to doHttpRequest and passed back to parseHTTPResponse; types 0 and 1
	 * lead to the REVGEO broadcast and types 2 and 3 lead to the GEO broadcast.
	 */
	public static final int RequestType_YahooReverseGeocoding = 0; 
	public static final int RequestType_OSMReverseGeocoding = 1;  
	public static final int RequestType_YahooGeocoding = 2;
	public static final int RequestType_OSMGeocoding = 3 ;
	public static final int ResponseType_Radar = 1;
	public static final boolean DEBUG = true;
	/**
	 * Values stored in ServerCall.requesttype; a call that does not set it keeps
	 * ERequestTypeOther.
	 */
	public static final int ERequestTypeOther = -1;
	public static final int ERequestTypeTaxiCall = 1;	
	public static final int ERequestTypePollingTaxi = 2;
	public static final int ERequestTypeRegistration = 3;
	/**
	 * Notification ids; notifying again with the same id replaces the earlier notification, so
	 * each kind shows at most once.
	 */
	static final int NOTIFICATION_ID_TAXI_PUSH = 1;
	static final int NOTIFICATION_ID_YELLOW_CARD = 2;
	static final int NOTIFICATION_ID_PUSH_ERROR = 3;
	static final int NOTIFICATION_ID_PUSH_AVAILABLE = 10;
	public static final String TREE_NAME="dynoptions";
	/**
	 * Intervals in milliseconds; Interval_CheckContract is the 4000 ms delay that
	 * makeSplashInvisible waits before skipSplashActivity runs.
	 */
	public static final int Interval_PositionRequest = 5000;
	public static final int Interval_RadarRequest = 5000;
	public static final int Interval_CheckContract = 4000;
	public static final int TimeoutInterval = 15000;
	/**
	 * Set to 7 and 22111 in onCreate, so any value assigned before that is overwritten.
	 */
	public static int radarreichweite;
	public static int zipcode;
	public static int advanced_time = 7;
	/**
	 * Appended as the appid query parameter of both Yahoo geocoding URLs.
	 */
	final String YAHOOAPPID = new String("YOUR_YAHOO_APP_ID");
	public static int flagPolling = 0;
	/**
	 * skipSplashActivity reads this when its timer fires; only a true value lets it navigate away
	 * from the splash screen.
	 */
	public static boolean splashactive = false;	
	/**
	 * Name of the preference file returned by the no-argument getSharedPreferences(); getDeviceID
	 * and doCheckYellowCard use a different file named after the class.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";
  /**
   * Handler, mit dem Timer gestartet werden koennen
   */
  public final Handler handler = new Handler();
  
  /**
   * Holds the dynamic option form (jarrMoreOptions) and the request token, time and city of the
   * current taxi call.
   */
  public DataManager datamanager = new DataManager();
  /**
   * Shared address that the geocoding builders read. onCreate sets it to 53 N, 10 E before any
   * request is made.
   */
  public static Store.FavouriteLocation currentLocation = new Store.FavouriteLocation();
  
  /**
   * Private app file that doStoreAppData overwrites as a whole and getStore reads once.
   */
  private static final String STORE_FILE_NAME = "TaxiButtonData.xml";

   
  /**
   * Activity die gerade sichtbar ist (muss im onResume() bzw. onPause() gesetzt werden)
   */
  Activity myTopActivity;

  /**
   * Always overwrites the recorded activity; the static form lets any activity call it without
   * first looking up the application.
   */
  public static void handleTopActivityResumed(Activity activity)
  {
	  TaxiApplication self = TaxiApplication.getInstance(activity);
	  self.myTopActivity = activity;
	  Log.d(TAG,"handleTopActivityResumed");
	  Log.d(TAG,"FlagPolling: "+flagPolling);
	  
  }
  public static void handleTopActivityPaused(Activity activity)
  {
	  TaxiApplication self = TaxiApplication.getInstance(activity);
	  Log.d(TAG,"handleTopActivityPaused");
	  // The activity is cleared only if it is still the recorded one, so a late pause from an
	  // older activity cannot wipe out the newer one.
	  if(self.myTopActivity==activity)
	  {
		  self.myTopActivity = null;
		  Log.d(TAG,"myTopActivity = null");
	  }
  }
  
  /**
   * Runs on the main thread through the handler once the splash delay ends. Without a token it
   * opens OverviewActivity; with one it reopens the taxi list through startPollingActivity. Both
   * paths start from myTopActivity, so an activity must be in the foreground when the timer fires.
   */
  public void skipSplashActivity ()
  {
	  // nachdem ein Timer ein Ereigniss ausgeloest hat
	  Log.d(TAG,"skipSplashActivity - Timer fires");
	  if(splashactive == true)	{
		  Log.d(TAG,"start Overview on top of SplashActivity");
		  if (DataManager.token == null)
		  { 
			  this.myTopActivity.startActivity( new Intent (this.myTopActivity, OverviewActivity.class));
		  }
		  else
			  startPollingActivity(this.myTopActivity);
		  }
		  	
  }
  
  public void makeSplashInvisible ()
  {
//	  die Verzoegerungszeit fuer Splash-Screen wird gestartet
	  Log.d(TAG,"makeSplashInvisible - StartTimer");	   
	  // The delay is not cancelled anywhere, so each call schedules another skipSplashActivity
	  // run.
	  handler.postDelayed(
			  new Runnable(){
				  @Override
				  public void run(){
					  skipSplashActivity();
				  }
			  }, Interval_CheckContract);
	     		   	      	   	   
  }

  /**
   * Order matters: defaults come first, then the Store is loaded and the service is started. The
   * service later reports back through processServiceCreated. getDeviceID runs last so that the ID
   * is worked out and cached before any request needs it.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    Log.i(TAG, "onCreate()");
    
//  Standardposition (53 Grad Nord, 10 Grad Ost)
    currentLocation.latitude = 53;
    currentLocation.longitude = 10;
    TaxiApplication.radarreichweite = 7;
    TaxiApplication.zipcode = 22111;
    m_AllowRadar = true;
    m_RadarRunning = false;
    // Called here so the file is read once at startup and the other methods find this.store
    // already set, including those that read it directly, such as startTaxiEvaluate.
    getStore();
    doStartService();
    String devid = getDeviceID();
    Log.d(TAG,""+devid);
  }
  /**
   * This overload reads the file named by PREFS_NAME in private mode and sits beside the
   * platform's two-argument method.
   */
  public SharedPreferences  getSharedPreferences ()
  {
   	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);  
   	return settings;
  }
  @Override
  public void onTerminate() {
    super.onTerminate();
    Log.d(TAG,"Terminating App");
    // Clears m_AllowRadar so that a later getRadarInfo call is blocked.
    stopRadarInfo();
  }

  /**
   * Null until the service reports itself through processServiceCreated, and null again after
   * processServiceDestroyed. Every send path checks it and starts the service instead of sending.
   */
  private TaxiService tService;

  /**
   * At most one visible call at a time. doRequestServerCall sets it and processServerResponse
   * clears it. processServiceCreated resends it, and doHandleResponse_GetTaxis uses it to drop
   * polling results while another call is pending.
   */
  ServerCall pendingServerCall;


  private void doStartService() {
    Log.i(TAG, "doStartService");
    // Starting a service that already runs creates no second instance, so this call can be
    // repeated freely.
    startService(new Intent(this, TaxiService.class));
  }
  
  /**
   * m_AllowRadar gates getRadarInfo; resetRadarInfo and stopRadarInfo switch it. m_RadarRunning is
   * cleared whenever a blocked call arrives.
   */
  private boolean m_RadarRunning;
  private boolean m_AllowRadar;
  
  public void getRadarInfo()
  {
	  // When radar is blocked, the running flag is cleared and the method returns at once.
	  if(m_AllowRadar==false)
	  {
		  Log.d(TAG,"getRadarInfo blocked");
		  m_RadarRunning = false;
		  return;

	  }
	
  }
  public void resetRadarInfo()
  {
	  Log.d(TAG,"resetRadarInfo");
	  m_AllowRadar = true;
  }
  public void stopRadarInfo()
  {
	  Log.d(TAG,"stopRadarInfo");
	  m_AllowRadar = false;
  }
  
  
	/**
	 * Startet die SplashActivity
	 * 
	 * @param activity Aufrufende Activity
	 */
	static public void startSplashActivity(
			Activity activity)
	{
		// Static entry point, so an activity can reach the single application instance without
		// holding a reference to it.
		TaxiApplication self = TaxiApplication.getInstance(activity);
		self.doStartSplashActivity();
	}

  private void doStartSplashActivity() {
    // FLAG_ACTIVITY_NEW_TASK is needed because the Application context is not an activity.
    // CLEAR_TOP removes the activities above an existing splash instance, so the user lands on it
    // with a clean stack.
    this.startActivity(
    		new Intent(this,SplashActivity.class)
     		.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
     		.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));	  
  }

  /**
   * Precondition: no visible call is pending, otherwise an Error is thrown. The busy dialog is
   * built on newServerCall.pendingActivity, so that activity must still be alive. It cannot be
   * cancelled and stays open until processServerResponse dismisses it.
   */
  private void doRequestServerCall(ServerCall newServerCall) {
    if (pendingServerCall != null) {
      throw new Error("this.pendingServerCall!=null");
    }
    if (newServerCall != null) {
      AlertDialog.Builder adb = new AlertDialog.Builder(newServerCall.pendingActivity);
      adb.setCancelable(false);
      // A literal message takes precedence; otherwise the string resource id is shown.
      if (newServerCall.busyDialogMessage != null) {
        adb.setMessage(newServerCall.busyDialogMessage);
      }
      else {
        adb.setMessage(newServerCall.busyDialogMessageResId);
      }
      newServerCall.busyDialog = adb.show();
    }
    // With no service yet, the call is not sent here. Storing it as pending below lets
    // processServiceCreated send it once the service reports itself.
    if (this.tService == null) {
      Log.i(TAG, "doRequestServerCall this.tService==null");
      doStartService();
    }
    else {
      this.tService.sendRequest(newServerCall);
    }
    
   
    // Assigned after sending. This still comes in time because processServerResponse handles the
    // reply in a runnable posted to the main thread, so a caller on that thread finishes this line
    // before the comparison there runs.
    this.pendingServerCall = newServerCall;
  }
  
  
  /**
   * Request street addresses for latitude and longitude
   *
   */
  public void doRequestYahooReverseGeocoding(double lat, double lng) 
  {
	  // The coordinates enter the URL through Double.toString; for example, 53.0 and 10.0 give
	  // "location=53.0,10.0".
	  String request = new String("https://where.yahooapis.com/geocode?location="+lat+","+lng+"&flags=J&gflags=R&appid="+YAHOOAPPID );
	  doHttpRequest(request,TaxiApplication.RequestType_YahooReverseGeocoding);
  }
  public void doRequestOSMReverseGeocoding(double lat, double lng) 
  {	  
	  // Asks Nominatim for the address at the point, as JSON with address details and at zoom 18.
	  String request = new String("https://nominatim.openstreetmap.org/reverse?format=json&lat="+lat+"&lon="+lng+"&zoom=18&addressdetails=1");
	  doHttpRequest(request,TaxiApplication.RequestType_OSMReverseGeocoding);
  }
  public void doRequestYahooGeocoding() 
  {
	  Log.d(TAG,"doRequestYahooGeocoding");
	  // currentLocation.street must be non-null here, or replaceAll throws a NullPointerException.
	  String street = currentLocation.street.replaceAll(" ", "+");
	  Log.d(TAG,"Street: "+street);
	  Log.d(TAG,"Streetnumber: "+currentLocation.streetNumber);
	  Log.d(TAG,"City: "+currentLocation.city);
	  String request = new String("https://where.yahooapis.com/geocode?house="+currentLocation.streetNumber+"&street="+street+"&city="+currentLocation.city+"&country=DE&flags=J&appid="+YAHOOAPPID);
	  // Spaces are replaced again over the whole URL, so spaces in the house number or city also
	  // become "+". For example, house "5", street "Lange Reihe" and city "Bad Oldesloe" give
	  // house=5&street=Lange+Reihe&city=Bad+Oldesloe.
	  request = request.replaceAll(" ", "+");
	  Log.d(TAG,"Request: "+request);
	  doHttpRequest(request,TaxiApplication.RequestType_YahooGeocoding);
  }
  public void doRequestOSMGeocoding() 
  {
	  Log.d(TAG,"doRequestOSMGeocoding");
	  Log.d(TAG,"Streetnumber"+currentLocation.streetNumber);
	  // The three parts are joined with "+" and the remaining spaces are replaced; for example,
	  // "Lange Reihe", "5" and "Hamburg" give the query "Lange+Reihe+5+Hamburg".
	  String address_string =  (currentLocation.street + "+" + currentLocation.streetNumber + "+" + currentLocation.city).replace(" ", "+");
	  Log.d(TAG,"Adress: "+address_string);
	  String request = new String("https://nominatim.openstreetmap.org/search?q=" + address_string +"&format=json");
	  Log.d(TAG,"Request: "+request);
	  doHttpRequest(request,TaxiApplication.RequestType_OSMGeocoding);
		  	  
  }
  
  /**
   * Sends without a busy dialog and without recording the call as pending. When the service is
   * absent the call is not kept; only the service is started, so that request is not sent.
   */
  private void doRequestHiddenServerCall(ServerCall serverCall) {
	    if (this.tService == null) {
	      Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
	      doStartService();
	    }
	    else {
	      this.tService.sendRequest(serverCall);
	    }  
  }
  
  /**
   * Same pattern as the hidden call: when no service is bound, the URL is dropped and only the
   * service is started.
   */
  private void doHttpRequest(String request,int Requesttype)
  {
	  if (this.tService == null) {
	      Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
	      doStartService();
	    }
	    else {
	      this.tService.sendHttpRequest(request,Requesttype);
	    }  
  }
  /**
   * Receives a reply together with the request type it was sent with; the raw JSON is passed on
   * unchanged as an intent extra, and any other type produces no broadcast.
   */
  public void parseHTTPResponse(String response,int RequestType)
  {
//	  Yahoo oder OSM Reverse Geocoding
	  if (RequestType == TaxiApplication.RequestType_YahooReverseGeocoding || RequestType ==TaxiApplication.RequestType_OSMReverseGeocoding )
	  { 	  
		  Log.d(TAG,"Yahoo oder OSM Reverse Geocoding");	 
		  Intent broadcastIntent = new Intent();
		  broadcastIntent.setAction(ACTION_BROADCASTREVGEO);
		  broadcastIntent.putExtra("jsonstring", response);
		  sendBroadcast(broadcastIntent);
	  }
//	  Yahoo oder OSM Geocoding
	  if (RequestType == TaxiApplication.RequestType_YahooGeocoding || RequestType ==TaxiApplication.RequestType_OSMGeocoding )
	  {
		  Log.d(TAG,"Yahoo oder OSM Geocoding");	 
		  Intent broadcastIntent = new Intent();
		  broadcastIntent.setAction(ACTION_BROADCASTGEO);
		  broadcastIntent.putExtra("jsonstring", response);
		  sendBroadcast(broadcastIntent);
	  }
  }

  /**
   * Registered means the Store holds user data whose userId and password are both non-null and
   * non-empty; getStore loads the file first if needed.
   */
  private boolean doCheckIsRegistered() {
    getStore();
    boolean ret=store!=null&&store.userData!=null&&store.userData.userId!=null&&store.userData.password!=null&&store.userData.userId.length()!=0&&store.userData.password.length()!=0;
    return ret;
  }

  private void doStartRegistrationActivityIfNeeded(Activity pendingActivity) {
    if (!doCheckIsRegistered()) {
      // The calling activity is finished before RegistrationActivity opens in a new task, so Back
      // does not return to it.
      pendingActivity.finish();
      this.startActivity(new Intent(this, RegistrationActivity.class).addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
          Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
  }

  
  /**
   * Unregistered users are sent to registration; registered ones only get the service started.
   */
  public void handleMainActivityStart(Activity pendingActivity,boolean doPerformVesionCheck) {
    if (!this.doCheckIsRegistered()) {
      this.doStartRegistrationActivityIfNeeded(pendingActivity);
    }
    else {
      // dafuer sorgen dass der Dienst gestartet ist
      doStartService();
    }
  }

  /**
   * Cancelable, and the OK button has no listener, so it only closes the dialog.
   */
  private void doShowErrorDialog(Activity pendingActivity, String title, String message) {
    AlertDialog.Builder adb=new AlertDialog.Builder(pendingActivity);
    adb.setTitle(title);
    adb.setMessage(message);
    adb.setCancelable(true);
    adb.setPositiveButton(R.string.Button_OK, null);
    adb.show();
  }

  /**
   * Cannot be dismissed except by OK, which leads to doStartHomeScreen and so leaves the app's
   * screens.
   */
  private void doShowErrorDialogAndExit(Activity pendingActivity, String title, String message) {
    AlertDialog.Builder adb=new AlertDialog.Builder(pendingActivity);
    adb.setTitle(title);
    adb.setMessage(message);
    adb.setCancelable(false);
    adb.setPositiveButton(R.string.Button_OK,
      new MyStartHomeScreenClickListener());
    adb.show();
  }

  
  /**
   * Inner, non-static class, so it calls doStartHomeScreen on the enclosing application.
   */
  class MyStartHomeScreenClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      doStartHomeScreen();
    }
  }

  /**
   * Brings up the home screen through ACTION_MAIN with CATEGORY_HOME. Only the recorded top
   * activity is finished; other activities in the task remain.
   */
  private void doStartHomeScreen() {
    Intent i=new Intent(Intent.ACTION_MAIN);
    i.addCategory(Intent.CATEGORY_HOME);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    this.startActivity(i);
    if (this.myTopActivity != null) {
      this.myTopActivity.finish();
    }
  }

  /**
   * Formats an ISO time with the pattern from resIdTimeFormat and puts it into the message
   * template, which takes one %s. If parsing fails, the raw ISO string is used instead, so the
   * dialog still shows.
   */
  private String doGetTextWithDate(int resIdMessage, int resIdTimeFormat, String isoTimeString) {
    String dateString=isoTimeString;
    try {
      Date date=DateConversion.convertFromIsoTimeString(isoTimeString);
      SimpleDateFormat df=new SimpleDateFormat(getText(resIdTimeFormat).toString());
      dateString=df.format(date);
    }
    catch (ParseException exc) {
    } // ignorieren
    String message=String.format(getText(resIdMessage).toString(), dateString);
    return message;
  }

 
  private void doShowError_RedCard(String isoTimeString) {
    // A red card that arrives while no activity is in the foreground is only logged and not shown
    // later.
    if (this.myTopActivity == null) {
      Log.d(TAG, "ignore RedCard in back ground");
    }
    else {
      String message=doGetTextWithDate(R.string.Alert_UserLockedTill_Message, R.string.Alert_UserLockedTill_TimeFormat, isoTimeString);
      new AlertDialog.Builder(this.myTopActivity)
        .setTitle(R.string.Alert_UserLockedTill_Title)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(R.string.Button_OK,
          new MyStartHomeScreenClickListener())
        .show();
    }
  }



  

  /**
   * 
   * @param serverCall
   * @return true: Fehler, ansonsten false
   */
  private boolean doTestTransportErrorAndShowErrorDialog(ServerCall serverCall) {
    boolean ret;
    // Any transport error stops processing, and the enum name is appended to the message; for
    // example, ERROR_CONNECT adds the line "ERROR_CONNECT".
    if (serverCall.transportError != ServerCall.TransportError.NO_ERROR) {
      doShowErrorDialogAndExit(serverCall.pendingActivity,
        getText(R.string.Alert_InternalError_Title).toString(),
        getText(R.string.Alert_InternalError_Message).toString()
          + "\n"
          + serverCall.transportError.toString());
      ret=true;
    }
    else {
      ret=false;
      // Among the known server error codes, only USER_LOCKED is handled here. Other server errors
      // return false and are left to doTestResponseErrorAndShowErrorDialog, which the handlers
      // call next.
      if (serverCall.responseData != null && serverCall.responseData.error != null
          && TaxiButtonResponse.ErrorCodes.fromInt(serverCall.responseData.error.errorid) != null) {
        switch (TaxiButtonResponse.ErrorCodes.fromInt(serverCall.responseData.error.errorid)) {
          case USER_LOCKED:
            doShowError_RedCard(serverCall.responseData.error.value);
            ret=true;
            break;
        }
      }
    }
    return ret;
  }

  /**
   * Turns a request field name from the server's error value into a localized label. Names not
   * listed are used as given; for example, "zip" appears literally in the message. The dest* names
   * share the labels of the pickup fields.
   */
  private String doFormatWithLocalizedFieldName(int msgResId, String xmlFieldName) {
    int localizedFiledResId=0;
    if ("lastname".equals(xmlFieldName)) {
      localizedFiledResId=R.string.Login_LastName;
    }
    else if ("forename".equals(xmlFieldName)) {
      localizedFiledResId=R.string.Login_FirstName;
    }
    else if ("phone".equals(xmlFieldName)) {
      localizedFiledResId=R.string.Login_Phone;
    }
    else if ("time".equals(xmlFieldName)) {
      localizedFiledResId=R.string.TaxiCall_Time;
    }
    else if ("street".equals(xmlFieldName)) {
      localizedFiledResId=R.string.AddressEdit_Street;
    }
    else if ("streetnumber".equals(xmlFieldName)) {
      localizedFiledResId=R.string.AddressEdit_Streetnumber;
    }
    else if ("city".equals(xmlFieldName)) {
      localizedFiledResId=R.string.AddressEdit_City;
    }
    else if ("deststreet".equals(xmlFieldName)) {
      localizedFiledResId=R.string.AddressEdit_Street;
    }
    else if ("deststreetnumber".equals(xmlFieldName)) {
      localizedFiledResId=R.string.AddressEdit_Streetnumber;
    }
    else if ("destcity".equals(xmlFieldName)) {
      localizedFiledResId=R.string.AddressEdit_City;
    }
    String localizedFieldName=xmlFieldName;
    if (localizedFiledResId != 0) {
      localizedFieldName=getText(localizedFiledResId).toString();
    }
    String msg=String.format(getText(msgResId).toString(), localizedFieldName);
    return msg;
  }

  

  /**
   * 
   * @param serverCall
   * @return true: Fehler, ansonsten false
   */
  private boolean doTestResponseErrorAndShowErrorDialog(ServerCall serverCall, boolean exitOnError) {
    boolean ret;
    TaxiButtonResponse response=serverCall.responseData;
    // A missing response counts as a transport parse error, so the same exit dialog is used.
    if (response == null) {
      // The call's transportError is changed here, so later code sees ERROR_PARSE_RESPONSE on this
      // call.
      serverCall.transportError=ServerCall.TransportError.ERROR_PARSE_RESPONSE;
      doTestTransportErrorAndShowErrorDialog(serverCall);
      ret=true;
    }
    else if (response.error != null) {
      TaxiButtonResponse.ErrorCodes error=TaxiButtonResponse.ErrorCodes.fromInt(response.error.errorid);
      // An error id that the enum does not know gets an exit dialog listing the raw id and value.
      if (error == null) {
        doShowErrorDialogAndExit(serverCall.pendingActivity,
          getText(R.string.Alert_InternalError_Title).toString(),
          getText(R.string.Alert_InternalError_Message).toString()
            + "\nid="
            + response.error.errorid
            + "\n"
            + response.error.value);
        ret=true;
      }
      else {
        String title=null;
        String msg=null;
        int titleResId=0;
        int msgResId=0;
        boolean isSpecialError=false;
        switch (error) {
          case USER_LOCKED:
            doShowError_RedCard(serverCall.responseData.error.value);
            isSpecialError=true;
            break;
          case GENERAL:
            titleResId=R.string.Alert_GeneralError_Title;
            msgResId=R.string.Alert_GeneralError_Message;
          break;
          case NO_MORE_REGISTRATIONS_ALLOWED:
            // These codes override the caller's exitOnError, so the dialog always ends by going to
            // the home screen.
            exitOnError=true;
            titleResId=R.string.Alert_NoMoreRegistrationsAllowed_Title;
            msgResId=R.string.Alert_NoMoreRegistrationsAllowed_Message;
          break;
          case MISSING_REQUEST_PARAM:
            titleResId=R.string.Alert_MissingParameter_Title;
            msgResId=R.string.Alert_MissingParameter_Message;
            msg=doFormatWithLocalizedFieldName(msgResId, serverCall.responseData.error.value);
          break;
          case INVALID_REQUEST_PARAM:
            titleResId=R.string.Alert_InvalidParameter_Title;
            msgResId=R.string.Alert_InvalidParameter_Message;
            msg=doFormatWithLocalizedFieldName(msgResId, serverCall.responseData.error.value);
          break;
          case LOGIN_FAILED:
            titleResId=R.string.Alert_UserLoginFailed_Title;
            msgResId=R.string.Alert_UserLoginFailed_Message;
            exitOnError=true;
          break;
          case TO_MANY_UNANSWERED_REQUESTS:
            titleResId=R.string.Alert_ToManyUnansweredRequests_Title;
            // Only the message text is built here and msgResId stays 0; because msg is already
            // set, the fallback below is skipped.
            msg=doGetTextWithDate(R.string.Alert_ToManyUnansweredRequests_Message, R.string.Alert_ToManyUnansweredRequests_TimeFormat,
              serverCall.responseData.error.value);
            exitOnError=true;
          break;
        }
        if (!isSpecialError) {
          // Known codes without a case in the switch keep titleResId and msgResId at 0. They get
          // the internal-error title, and a message that lists the enum name, the numeric id and
          // the value.
          if (titleResId == 0) {
            titleResId=R.string.Alert_InternalError_Title;
          }
          title=getText(titleResId).toString();
          if (msg == null) {
            if (msgResId != 0) {
              msg=getText(msgResId).toString();
            }
            else {
              msg=getText(R.string.Alert_InternalError_Message).toString()+"\nid="+error+"\n"+response.error.errorid+"\n"+response.error.value;
            }
          }
          if (exitOnError) {
            doShowErrorDialogAndExit(serverCall.pendingActivity, title, msg);
          }
          else {
            doShowErrorDialog(serverCall.pendingActivity, title, msg);
          }
        }
        // Any error returns true, a red card included; false comes only when the response carries
        // no error.
        ret=true;
      }
    }
    else {
      ret=false;
    }
    return ret;
  }

  /**
   * Any Context of this process resolves to the same instance through its application context.
   */
  public static TaxiApplication getInstance(Context context) {
    return (TaxiApplication) context.getApplicationContext();
  }

  private String deviceID;

  /**
   * Called on the main thread from processServerResponse, after the busy dialog has been
   * dismissed.
   */
  static interface ServerResponseHandler {
    public void handleServerResponse(ServerCall serverCall);
  }

  private Store store;

  /**
   * On first use it creates user data filled only with the phone number that TelephonyManager
   * reports, which may be null. The new object is attached to the Store but is only written to the
   * file by a later doStoreAppData.
   */
  public Store.UserData getUserData() {
    Store myStore=getStore();
    if (myStore.userData == null) {
      TelephonyManager tm=(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      myStore.userData=new Store.UserData();
      myStore.userData.phone=tm.getLine1Number();
    }
    return myStore.userData;
  }
  

  private PowerManager.WakeLock pushWakeLock;

  /**
   * A partial wake lock keeps the CPU running. It is acquired once and released once; repeated
   * calls with the same value do nothing. Each switch also registers or unregisters the service's
   * receiver, so tService must be set at that moment.
   */
  public void setWakeLock(boolean lock) {
    if (lock) {
      if (this.pushWakeLock == null) {
        PowerManager pm=(PowerManager) getSystemService(Context.POWER_SERVICE);
        this.pushWakeLock=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Taxi-eng");
        this.pushWakeLock.acquire();
        this.tService.registerReceiver();
        Log.d(TAG,"!!!!!!!!!!!!!!pushWakeLock active!");
        
      }
    }
    else {
      if (!lock && this.pushWakeLock != null) {
        this.pushWakeLock.release();
        this.pushWakeLock=null;
        this.tService.unregisterReceiver();
      }
    }
  }

  /**
   * Returns the live list from the Store, which may be null; changes made to it reach the file on
   * the next save.
   */
  public List<Store.FavouriteLocation> getFavouriteLocations() {
    Store myStore=getStore();
    return myStore.favorits;
  }

  /**
   * Sorts the stored list in place, ascending by lastTour, then reverses it, so callers get the
   * same list object, newest tour first; entries without lastTour come last. Returns null when
   * no taxi has been stored.
   */
  public List<Store.Taxi> getTaxiHistory() {
    Store myStore=getStore();
    if (myStore.taxis != null) {
      Collections.sort(myStore.taxis, new Comparator<Store.Taxi>() {
        @Override
        public int compare(Store.Taxi t1, Store.Taxi t2) {
          // Worked case: t1 without lastTour and t2 with one give 0 - 1 = -1, so t1 sorts first
          // ascending and ends up behind t2 after the reverse.
          if (t1.lastTour == null || t2.lastTour == null)
            return (t1.lastTour == null ? 0 : 1) - (t2.lastTour == null ? 0 : 1);
          return t1.lastTour.compareTo(t2.lastTour);
        }
      });
      Collections.reverse(myStore.taxis);
    }
    return myStore.taxis;
  }

  /**
   * originalRequestData keeps the same UserData object, so the registration handler can write the
   * issued credentials into it and store it. updateFlag becomes the string "1" or "0".
   */
  public void startRegistration(Activity activity, Store.UserData userData, boolean updateFlag) {
    final ServerCall newServerCall=new ServerCall();
    newServerCall.busyDialogMessageResId=R.string.BusyMsg_Register;
    newServerCall.pendingActivity=activity;
    newServerCall.requesttype=ERequestTypeRegistration;
    newServerCall.responseHandler=new ServerResponseHandler() {
      @Override
      public void handleServerResponse(ServerCall serverCall) {
        doHandleResponse_Registration(serverCall);
      }
    };
    newServerCall.originalRequestData=userData;
    TaxiButtonRequest.Register r=new TaxiButtonRequest.Register();
    r.deviceid=getDeviceID();
    r.firstname=userData.foreName;
    r.lastname=userData.lastName;
    r.phone=userData.phone;
    r.system=DataManager.androidos;
    r.version=DataManager.bundleVersion;
    r.pushtoken=DataManager.pushToken;
    r.bundleid=DataManager.bundleid;
    if (updateFlag)
    { 
    	r.update = new String("1");
    }
    else { r.update = new String("0");}
    newServerCall.responseData=new TaxiButtonResponse();
    newServerCall.requestData=r;
    doRequestServerCall(newServerCall);
  }

  

  /**
   * The checks run in order: transport error, then server error, then a missing registration
   * block, which is treated as a parse error. Only after all three pass are the credentials and
   * push data copied, saved to the file and the service restarted, and then OverviewActivity opens
   * in a fresh task.
   */
  private void doHandleResponse_Registration(ServerCall serverCall) {
    Store.UserData newUserData=(Store.UserData) serverCall.originalRequestData;
    if (doTestTransportErrorAndShowErrorDialog(serverCall)) {
      return;
    }
    if (doTestResponseErrorAndShowErrorDialog(serverCall, false)) {
      return;
    }
    TaxiButtonResponse response=serverCall.responseData;
    if (response.registration == null) {
      serverCall.transportError=ServerCall.TransportError.ERROR_PARSE_RESPONSE;
      doTestTransportErrorAndShowErrorDialog(serverCall);
      return;
    }
    newUserData.userId=response.registration.username;
    newUserData.password=response.registration.password;
    newUserData.androidPushRegistrationData=response.registration.androidPushRegistrationData;
    Log.d(TAG,"PushregistrationData");
    // newUserData.androidPushRegistrationData must be non-null here, otherwise the log calls
    // throw.
    Log.d(TAG,"deviceid: "+newUserData.androidPushRegistrationData.deviceid);
    Log.d(TAG,"xmppid: "+newUserData.androidPushRegistrationData.xmppid);
    Log.d(TAG,"xmpport: "+newUserData.androidPushRegistrationData.xmpport);
    Log.d(TAG,"xmppass: ***");
    Log.d(TAG,"xmppserver: "+newUserData.androidPushRegistrationData.xmppserver);
    Log.d(TAG,"xmppservice: "+newUserData.androidPushRegistrationData.xmppservice);
    Store myStore=getStore();
    myStore.userData=newUserData;
    this.doStoreAppData();
    doStartService();
    this.startActivity(new Intent(this, OverviewActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP));
  }
  
  /**
   * A missing key or wrong type gives null and a printed stack trace instead of an exception.
   */
  public String getJSONString(JSONObject job,String key){
	  String result;
	  try
	  {
		  result = job.getString(key);
	  }
	  catch (JSONException e)
	  {
		  result = null;
		  e.printStackTrace();
	  }
	  
	  return result;
  }
  /**
   * Each entry of jarrMoreOptions is an array of a widget type and a widget object. Single-value
   * types become <name>answer</name> under a new <options> element. "multiple" becomes
   * <name><value>a</value><value>b</value></name> for the answer "a,b". Entries without an answer
   * are skipped, and a JSONException skips only its own entry.
   */
  public void attachOptionsToRoot(Document doc)
  {
	  Element root = doc.getRootElement();
	  Element options = new Element("options");
	  root.addContent(options);
	  
	  JSONArray formdata =  this.datamanager.jarrMoreOptions;
	  String typname;
	  
	  
	  for(int i=0;i<formdata.length();i++)
	  {
		  try
		  { 
			  JSONArray header = formdata.getJSONArray(i);
			  
			  typname = (String)header.get(0);
			  if(typname.equals("text")==true||typname.equals("select")==true||typname.equals("checkbox")==true||typname.equals("date")==true)
			  {
				  
				  JSONObject widget = (JSONObject)header.get(1);
				  String xmlname = getJSONString(widget,"name");
				  String answer = getJSONString(widget,"answer");
				  
				  if(answer!=null)
				  {
					  Log.d(TAG,"Answer ungleich null");
					  options.addContent(new Element(xmlname).setText(answer));
				  }
				  else
				  {
					  Log.d(TAG,"Answer ist null");
				  }
			  }
			  else if(typname.equals("multiple")==true)
			  {
				  JSONObject widget = (JSONObject)header.get(1);
				  String xmlname = getJSONString(widget,"name");
				  String answer = getJSONString(widget,"answer");
				  
				  if(answer!=null)
				  {
					  // split(",") on an empty answer yields one empty string, so that case still
					  // produces one empty <value> element.
					  String[] separated = answer.split(",");
					  if(separated.length>0)
					  {
						  Element subnode  =  new Element(xmlname);
						  options.addContent(subnode);
						  
						  for(int k=0;k<separated.length;k++)
						  {
							  String value = separated[k];
							  subnode.addContent(new Element("value").setText(value));
						  }
					  }
					  Log.d(TAG,"Answer ungleich null");
				  }
				  else
				  {
					  Log.d(TAG,"Answer ist null");
				  }
			  }
			  
		  }
		  catch (JSONException e) {
			  e.printStackTrace();
			  Log.d(TAG,"JSONException");
		  }
	  }
  }
  
  /**
   * The caller's data is cloned, so it stays free of credentials. The request is serialised,
   * parsed back with JDOM, extended with the option answers and pretty-printed into xmlstring. If
   * parsing fails, the call is still sent with xmlstring unset.
   */
  public void startTaxiEvaluate(Activity activity, TaxiButtonRequest.TaxiEvaluate data) {
    final ServerCall newServerCall=new ServerCall();
    newServerCall.busyDialogMessageResId=R.string.BusyMsg_TaxiEvaluate;
    newServerCall.pendingActivity=activity;
    newServerCall.responseData=new TaxiButtonResponse();
    newServerCall.requesttype = TaxiApplication.ERequestTypeTaxiCall;
    newServerCall.responseHandler=new ServerResponseHandler() {
      @Override
      public void handleServerResponse(ServerCall serverCall) {
        doHandleResponse_TaxiEvaluate(serverCall);
      }
    };
    newServerCall.originalRequestData=data;
    TaxiButtonRequest.TaxiEvaluate r=(TaxiButtonRequest.TaxiEvaluate) data.clone();
    // Reads this.store directly, so the user must be registered and the Store loaded, which
    // onCreate does.
    r.username=this.store.userData.userId;
    r.password=this.store.userData.password;
    r.version=DataManager.bundleVersion;
    r.pushtoken=DataManager.pushToken;
    r.bundleid=DataManager.bundleid;
    newServerCall.requestData = r;
    
    String xmldata = r.toXML();
    Log.d(TAG,"Anfang XML Daten");
    Log.d(TAG,"Ende XML Daten");
    
    SAXBuilder builder = new SAXBuilder();
    Reader reader;

    try { reader = new StringReader(xmldata);
             Document document = builder.build(reader);
             
             attachOptionsToRoot(document);
             
             XMLOutputter xmlOutput = new XMLOutputter();
             xmlOutput.setFormat(Format.getPrettyFormat());
             String output  = xmlOutput.outputString(document);
             newServerCall.xmlstring = output;            
    } catch (IOException io) 
         { System.out.println(io.getMessage()); 
           Log.d(TAG,"IOException");
         }
    catch (JDOMException jdomex) 
    	  { System.out.println(jdomex.getMessage());
          	Log.d(TAG,"JDOMException"); 
    	  }
 

    doRequestServerCall(newServerCall);
  }

  
  /**
   * DataManager.savedTime must hold decimal milliseconds. doHandleResponse_TaxiEvaluate saves them
   * in that form through saveRequestTimeAndCity, and parseLong throws on null or other text.
   */
  public void startPollingActivity(Activity pendingActivity)
  {
	  Intent i=new Intent(pendingActivity, TaxiWaehlenActivity.class);
      String city = DataManager.savedCity;
      
      String time = DataManager.savedTime;
      long parsedTime = Long.parseLong(time);

      i.putExtra("city", city);
      i.putExtra("time", parsedTime);
      pendingActivity.startActivity(i);
  }

  void doHandleResponse_TaxiEvaluate(ServerCall serverCall) {
	Log.d(TAG,"doHandleResponse_TaxiEvaluate");
	// The stored time is cleared before the result is checked, so it is gone whether the call
	// succeeded or not.
	this.datamanager.strTime = null;
	this.datamanager.dateTime = null;
  // On either kind of error the request token is deleted, so no stale token points to a failed
  // call.
  if (doTestTransportErrorAndShowErrorDialog(serverCall)) {
      this.datamanager.deleteRequestToken(serverCall.pendingActivity);
      return;
    }
    else if (doTestResponseErrorAndShowErrorDialog(serverCall, false)) {
    	this.datamanager.deleteRequestToken(serverCall.pendingActivity);
      return;
    }
    else {
    	Intent i=new Intent(serverCall.pendingActivity, TaxiWaehlenActivity.class);
    	// A missing taxicall block is only logged; the taxi list still opens.
    	if (serverCall.responseData.taxicall != null)
    	{
    		Log.d(TAG,"Requesttoken is: "+serverCall.responseData.taxicall.requesttoken);
    		this.datamanager.saveRequestToken(this, serverCall.responseData.taxicall.requesttoken);
    	}
    else
    { Log.d(TAG,"Taxicall is nil");} 	
     	
    TaxiButtonRequest.TaxiEvaluate request = (TaxiButtonRequest.TaxiEvaluate) serverCall.requestData;
    // The current time is the default, and it is kept when pickuptime is null or cannot be parsed.
    // A parsed time replaces it; for example, an ISO pickup time becomes its epoch milliseconds.
    long time = System.currentTimeMillis();
    if (request.pickuptime != null) {
        try {
          time = DateConversion.convertFromIsoTimeString(request.pickuptime).getTime();
        }
        catch (ParseException parseExc) {}//ignorieren
     }
    i.putExtra("city", request.city);
    i.putExtra("time", time);
    
    // fuer TaxiCall Time und City verwaltung
     this.datamanager.saveRequestTimeAndCity(serverCall.pendingActivity, new String(""+time), request.city);
    
    serverCall.pendingActivity.startActivity(i);
    }
  }
  public void abbortGetTaxis()
  {
	    // Hidden call with credentials only: it has no handler, no activity and no version or push
	    // fields, so processServerResponse only runs the yellow card check for it.
	    final ServerCall newServerCall=new ServerCall();
	    
	    TaxiButtonRequest.GetTaxis r=new TaxiButtonRequest.GetTaxis();
	    r.username=this.store.userData.userId;
	    r.password=this.store.userData.password;
	    newServerCall.requestData=r;
	    doRequestHiddenServerCall(newServerCall);
  }

  /**
   * Sent without waiting for an answer: the app returns to the splash screen and shows the toast
   * before the server has replied.
   */
  public void startSetFavorite(final Store.Taxi taxi) {
    final ServerCall newServerCall=new ServerCall();
    TaxiButtonRequest.SetFavorite r=new TaxiButtonRequest.SetFavorite();
    r.userid=this.store.userData.userId;
    r.password=this.store.userData.password;
    r.nickid=taxi.nickId;
    newServerCall.requestData=r;
    doRequestHiddenServerCall(newServerCall);
    doStartSplashActivity();
    String fmt=this.getText(R.string.TOAST_Taxi_StoredAsFavourite).toString();
    String txt=String.format(fmt, taxi.nickName);
    Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
  }

  public void startReportMisuse(TaxiButtonRequest.Misuse missuse, final Store.Taxi taxi) {
    final ServerCall newServerCall=new ServerCall();
    // The caller's object is cloned, so the credentials go only into the copy that is sent.
    TaxiButtonRequest.Misuse r=(TaxiButtonRequest.Misuse) missuse.clone();
    r.userid=this.store.userData.userId;
    r.password=this.store.userData.password;
    newServerCall.requestData=r;
    doRequestHiddenServerCall(newServerCall);
    doStartSplashActivity();
    String fmt=this.getText(R.string.TOAST_Taxi_SendMisuse).toString();
    String txt=String.format(fmt, taxi.nickName);
    Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
  }

  /**
   * Polling is sent as a hidden call, so it shows no busy dialog and never becomes
   * pendingServerCall.
   */
  public void startGetTaxis(TaxiWaehlenActivity pendingActivity) {
    final ServerCall newServerCall=new ServerCall();
    newServerCall.pendingActivity=pendingActivity;
    newServerCall.requesttype = TaxiApplication.ERequestTypePollingTaxi;
    newServerCall.responseData=new TaxiButtonResponse();
    newServerCall.responseHandler=new ServerResponseHandler() {
      @Override
      public void handleServerResponse(ServerCall serverCall) {
        doHandleResponse_GetTaxis(serverCall);
      }
    };
    TaxiButtonRequest.GetTaxis r=new TaxiButtonRequest.GetTaxis();
    r.username=this.store.userData.userId;
    r.password=this.store.userData.password;
    r.version=DataManager.bundleVersion;
    r.pushtoken=DataManager.pushToken;
    r.bundleid=DataManager.bundleid;
    newServerCall.requestData=r;
    doRequestHiddenServerCall(newServerCall);
  }

  private void doHandleResponse_GetTaxis(ServerCall serverCall) {
    // pruefen ob noch auf diesen Request gewartet wird
    if (pendingServerCall != null && pendingServerCall != serverCall) {
      Log.v(TAG, "Ignore doHandleResponse_GetTaxis other event pending");
      return;
    }
    // pruefen ob Activity noch sichtbar ist
    if(this.myTopActivity!=serverCall.pendingActivity) {
      Log.v(TAG, "Ignore doHandleResponse_GetTaxis screen not active");
      return;
    }
    ((TaxiWaehlenActivity) serverCall.pendingActivity).handleGetTaxis(serverCall.responseData);
  }

  public void startCallTaxi(final Activity pendingActivity, final Store.Taxi taxi) {
    // The taxi is written to the history and saved before the confirmation is shown; no server
    // request is made here.
    this.doAddTaxi(taxi);
    String message=String.format(this.getText(R.string.Alert_SelectTaxiConfirmation_Message)+"", taxi.nickName);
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
        }).show();
  }

  private void doHandleResponse_CallTaxi(ServerCall serverCall) {
  }

  /**
   * Reuses the Register request but fills only the device id, names and phone; credentials and
   * push data stay on the device.
   */
  public void startSetUserData(Activity activity, Store.UserData userData) {
    final ServerCall newServerCall=new ServerCall();
    newServerCall.busyDialogMessageResId=R.string.BusyMsg_UpdateProfile;
    newServerCall.pendingActivity=activity;
    newServerCall.responseHandler=new ServerResponseHandler() {
      @Override
      public void handleServerResponse(ServerCall serverCall) {
        doHandleResponse_UserData(serverCall);
      }
    };
    newServerCall.originalRequestData=userData;
    TaxiButtonRequest.Register r=new TaxiButtonRequest.Register();
    r.deviceid=getDeviceID();
    r.firstname=userData.foreName;
    r.lastname=userData.lastName;
    r.phone=userData.phone;
    newServerCall.requestData=r;
    doRequestServerCall(newServerCall);
  }

  void doHandleResponse_UserData(ServerCall serverCall) {
    Store.UserData newUserData=(Store.UserData) serverCall.originalRequestData;
    if (doTestTransportErrorAndShowErrorDialog(serverCall)) {
      return;
    }
    if (doTestResponseErrorAndShowErrorDialog(serverCall, false)) {
      return;
    }
    // The credentials and push data of the stored user are carried over to the new object, because
    // the edited profile does not contain them. Then the object is saved and the splash screen
    // opens.
    Store myStore=getStore();
    Store.UserData userData=myStore.userData;
    newUserData.userId=myStore.userData.userId;
    newUserData.password=myStore.userData.password;
    newUserData.androidPushRegistrationData=myStore.userData.androidPushRegistrationData;
    myStore.userData=newUserData;
    this.doStoreAppData();
    this.doStartSplashActivity();
  }
  
  /**
   * favorits and favcounters are parallel lists: the counter at index i belongs to the favourite
   * at index i. Sorting runs only when both lists have the same size; otherwise both are left as
   * they are.
   */
  public void sortFavorites() 
  {
	  Store myStore=getStore();
	  if(myStore.favorits!=null && myStore.favcounters!=null)
	  { 
		 List<Store.FavouriteLocation> favs = myStore.favorits;
		 List<Store.Haeufigkeit> fcts =  myStore.favcounters; 
		 
		 int anzahlfavorits = favs.size();
		 int anzahlcounter = fcts.size();
		 
		 if(anzahlfavorits==anzahlcounter)
		 {
			 
			 Log.d(TAG,"Unsortierte Liste");
			 for(int a=0;a<anzahlfavorits;a++)
			 {
				 
				 Store.FavouriteLocation loc = favs.get(a);			
				 Store.Haeufigkeit ha = fcts.get(a);
				 if(loc!=null && ha!=null)
				 {
					Log.d(TAG,loc.city+" "+loc.street+" "+loc.streetNumber+" "+ha.counter+"");
				 }
			 }
			 
			 // Favoriten und Zaehler gemeinsam absteigend nach Haeufigkeit sortieren
			 boolean unsortiert = true;
			 // Bubble sort, descending by counter, that swaps both lists together to keep each
			 // pair intact. It swaps only on a strict less-than, so equal counts keep their order.
			 // For example, [1,3,2] becomes [3,1,2] and then [3,2,1]; a second pass finds nothing
			 // to swap and stops.
			 while(unsortiert==true)
			 {
				 unsortiert = false;
			 for(int i=0;i<fcts.size()-1;i++) 
			 {
			 	Store.Haeufigkeit fct  = fcts.get(i);
			 	Store.Haeufigkeit next_fct  = fcts.get(i+1);
			 	
			 	int counter1 = fct.counter;
			 	int counter2 = next_fct.counter;
			 		
			 	if(counter1<counter2) 
			 	{	
			 		Collections.swap(favs, i, i+1);	
			 		Collections.swap(fcts, i, i+1);
			 		unsortiert = true;
			 	}
			 }	 		 	
			 }
			 // The reordered lists are saved; this also saves counters that addFavoriteLocation
			 // raised without saving them itself.
			 doStoreAppData();				 
			 
			 for(int a=0;a<anzahlfavorits;a++)
			 {
				 Store.FavouriteLocation loc = favs.get(a);			
				 Store.Haeufigkeit ha = fcts.get(a);
				 if(loc!=null && ha!=null)
				 {
					Log.d(TAG,loc.city+" "+loc.street+" "+loc.streetNumber+" "+ha.counter+"");
				 }
				 
			 }		 
		 }
	  }	  
  }

  public void addFavoriteLocation(Store.FavouriteLocation newLocation) {
	  
	  Log.d(TAG,"addFavoriteLocation");
	  // A clone is stored, so later changes to the caller's object do not reach the saved
	  // favourite.
	  Store.FavouriteLocation add=newLocation.clone();
	  Store myStore=getStore();
	  if (myStore.favorits == null) {
	      myStore.favorits=new ArrayList<Store.FavouriteLocation>(10);
	    }
	  if (myStore.favcounters == null) {
		  myStore.favcounters=new ArrayList<Store.Haeufigkeit>(10);
	  }
	    
			List<Store.Haeufigkeit> fcts = myStore.favcounters;
			int anzahlcounter = fcts.size();
			
			 // Only complete addresses count: street, number and city must all be non-null and
			 // non-empty. Otherwise nothing is added and the method goes straight to
			 // sortFavorites.
			 if(newLocation != null && newLocation.street != null && newLocation.streetNumber != null && newLocation.city != null && newLocation.street.equals("")== false  && newLocation.streetNumber.equals("")== false  && newLocation.city.equals("")== false)
			 { 
				// The key is the plain concatenation; for example, "Lange Reihe", "5" and
				// "Hamburg" give "Lange Reihe5Hamburg".
				String identifier = newLocation.street+newLocation.streetNumber+newLocation.city;
				int gefunden = 0;
				// The loop does not stop at the first match, so every counter with this key is
				// incremented.
				for(int j=0;j<anzahlcounter;j++)
				{
					Store.Haeufigkeit fct = fcts.get(j);
					if(fct!=null)
					if(fct.identifier.equals(identifier)) 
					{					
						gefunden =1;
						fct.counter=fct.counter+1;
						Log.d(TAG,"Erhoeht: "+fct.identifier+" auf "+fct.counter);
					}
				}
				
				// A new address is appended to both lists at the same index with a count of 1,
				// saved at once and confirmed by a toast.
				if(gefunden==0) 
				{
					Store.Haeufigkeit newfavcounter = new Store.Haeufigkeit();
					newfavcounter.identifier = identifier;
					newfavcounter.counter=1;
					myStore.favorits.add(add);
					myStore.favcounters.add(newfavcounter);
					Log.d(TAG,"Neu: "+newfavcounter.identifier+" auf "+newfavcounter.counter);
					doStoreAppData();			
					String fmt=this.getText(R.string.TOAST_Location_StoredAsFavourite).toString();
				    String txt=String.format(fmt, add.street+" "+add.streetNumber);
				    Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
				}
			}
			 sortFavorites();			
		}

  /**
   * Gives each complete favourite that lacks a counter a new counter of 1 at the end of the
   * counter list. For example, three favourites and no counters give three counters of 1, so the
   * sizes match and sortFavorites runs with no swaps. A favourite with a null field gets no
   * counter, and the sizes then differ.
   */
  public void checkFavListCompatibility() {
    Log.d(TAG, "Compatibility-Check");
    Store myStore=getStore();
    if (myStore.favorits == null) {
      myStore.favorits=new ArrayList<Store.FavouriteLocation>(10);
    }
    if (myStore.favcounters == null) {
      myStore.favcounters=new ArrayList<Store.Haeufigkeit>(10);
    }
      
    List<Store.FavouriteLocation> favs=myStore.favorits;
    List<Store.Haeufigkeit> fcts=myStore.favcounters;

    int anzahlfavorits=favs.size();
    int anzahlcounter=fcts.size();

    for (int i=0; i < anzahlfavorits; i++) {
      Store.FavouriteLocation loc=favs.get(i);
      if(loc!=null && loc.street !=null && loc.streetNumber != null && loc.city != null)
      {
        String identifier=loc.street+loc.streetNumber+loc.city;
        int gefunden = 0;
				for(int j=0;j<anzahlcounter;j++)
				{
					Store.Haeufigkeit fct = fcts.get(j);
					if(fct!=null)
					if(fct.identifier.equals(identifier)) 
					{					
						gefunden =1;
					}
				}
				
				if(gefunden==0) 
				{
					Store.Haeufigkeit newfavcounter = new Store.Haeufigkeit();
					newfavcounter.identifier = identifier;
					newfavcounter.counter=1;
					myStore.favcounters.add(newfavcounter);
					Log.d(TAG,"Neu: "+newfavcounter.identifier+" auf "+newfavcounter.counter);
				}
      }
    }
    doStoreAppData();
    sortFavorites();
  }

  /**
   * Taxis are matched by nickId. A match gets the new phone and nickname, and its lastTour only
   * moves forward; both lastTour values must be non-null for before() to work. An unknown taxi is
   * appended as a clone. The list is created on first use and saved every time.
   */
  public void doAddTaxi(Store.Taxi newTaxi) {
    Store.Taxi add=newTaxi.clone();
    boolean inList=false;
    
    Store myStore=getStore();
    if (myStore.taxis != null) {
      int count=myStore.taxis.size();
      for (int i=0; i < count; i++) {
        Store.Taxi old=myStore.taxis.get(i);
        if (old.nickId.equals(add.nickId)) {
          inList=true;
          old.phone=add.phone;
          old.nickName=add.nickName;
          if (old.lastTour.before(add.lastTour)) {
            old.lastTour=add.lastTour;
          }
          break;
        }
      }
    }
    else {
      myStore.taxis=new ArrayList<Store.Taxi>(10);
    }
    if (!inList) {
      myStore.taxis.add(add);
    }
    doStoreAppData();
  }

  
  /**
   * Public wrapper, so other classes can save the Store after changing it.
   */
  public void storeAppData() {
    this.doStoreAppData();
  }

  /**
   * Writes the whole Store as XML over the private file; write errors only print a stack trace.
   * While the Store has not been loaded, nothing is written.
   */
  private void doStoreAppData() {
    if (this.store != null) {
      try {
        FileOutputStream fos=openFileOutput(STORE_FILE_NAME, Context.MODE_PRIVATE);
        this.store.toXML(fos);
        fos.close();
      }
      catch (FileNotFoundException exc) {
        exc.printStackTrace();
      }
      catch (IOException exc) {
        exc.printStackTrace();
      }
    }
  }

  /**
   * Reads the file once and caches the result, so every caller works on the same Store object. Any
   * failure, including a missing file on the first run, gives an empty Store.
   */
  public Store getStore() {
    if (this.store == null) {
      Store newStore=null;
      try {
        FileInputStream fis=this.openFileInput(STORE_FILE_NAME);
        newStore=Store.parseXML(fis);
        fis.close();
      }
      catch (Exception exc) {
        exc.printStackTrace();
      }
      if (newStore == null) {
        newStore=new Store();
      }
      this.store=newStore;
    }
    return this.store;
  }

  public String getDeviceID() {
    if (this.deviceID == null) {
      TelephonyManager tm=(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      deviceID=tm.getDeviceId();
      Log.i(TAG, "deviceID=" + deviceID);
      // Emulator bzw. Geraet ohne IMEI: eigene ID erzeugen und merken
      if (deviceID == null || deviceID.equals("000000000000000")) {
        // A generated ID is kept in the class-named preference file and saved with commit. Later
        // starts therefore read the same value instead of creating a new one.
        SharedPreferences pref=this.getSharedPreferences(getClass().getSimpleName(), MODE_PRIVATE);
        deviceID=pref.getString("deviceID", null);
        Log.i(TAG, "pref.deviceID=" + deviceID);
        if (deviceID == null) {
          SharedPreferences.Editor ed=pref.edit();
          // The ID is "Emulator" followed by the current time in milliseconds.
          deviceID="Emulator" + System.currentTimeMillis();
          ed.putString("deviceID", deviceID);
          ed.commit();
        }
      }
      Log.i(TAG, "deviceID=" + deviceID);
    }
    return this.deviceID;
  }
  
  /**
   * May be called from the service's thread, so all work is posted to the main thread through the
   * handler.
   */
  public void processServerResponse(final ServerCall serverCall) {
    this.handler.post(new Runnable() {
      @Override
      public void run() {
        // Only the recorded visible call has a busy dialog to dismiss. Clearing pendingServerCall
        // before the handler runs lets that handler start the next visible call without tripping
        // the Error in doRequestServerCall.
        if (serverCall == pendingServerCall) {
          serverCall.busyDialog.dismiss();
          pendingServerCall=null;
        }
        if (serverCall.responseHandler != null) {
          serverCall.responseHandler.handleServerResponse(serverCall);
        }
        // Runs for every response, hidden calls included, and after the response handler.
        doCheckYellowCard(serverCall.responseData);
      }
    });
  }

  private void doCheckYellowCard(TaxiButtonResponse response) {
    if (response != null && response.yellowCardCount != null) {
      int newYellowCardCount=response.yellowCardCount;
      SharedPreferences pref=this.getSharedPreferences(getClass().getSimpleName(), MODE_PRIVATE);
      int oldYellowCardCount=pref.getInt("yellowCardCount", 0);
      // Any change to the count is saved, but only an increase raises a notification. For example,
      // going from 1 to 2 notifies, while going from 2 to 0 only saves the new value.
      if (newYellowCardCount != oldYellowCardCount) {
        SharedPreferences.Editor ed=pref.edit();
        ed.putInt("yellowCardCount", newYellowCardCount);
        ed.commit();
        if (newYellowCardCount > oldYellowCardCount) {
          CharSequence statusTitle=getText(R.string.Notifification_YellowCardReceived_StatusTitle);
          CharSequence notificationTitle=getText(R.string.Notifification_YellowCardReceived_Title);
          CharSequence notificationMessage=getText(R.string.Notifification_YellowCardReceived_Message);
          CharSequence longTitle=getText(R.string.Alert_YellowCardReceived_Title);
          CharSequence longMessage=getText(R.string.Alert_YellowCardReceived_Message);
          CharSequence longButton=getText(R.string.Button_OK);
          NotificationManager notificationManager=(NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
          Notification notification=new Notification(R.drawable.icon_push_notification, statusTitle, System.currentTimeMillis());
          notification.flags|=Notification.FLAG_AUTO_CANCEL;
          notification.defaults=Notification.DEFAULT_ALL;
          // The notification opens MessageActivity with its title, text and button label as
          // extras; FLAG_UPDATE_CURRENT puts the current extras into an existing PendingIntent.
          Intent notificationIntent=new Intent(this, MessageActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("titel", longTitle).putExtra(
            "message", longMessage).putExtra("button", longButton);
          PendingIntent contentIntent=PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
          notification.setLatestEventInfo(this, notificationTitle, notificationMessage, contentIntent);
          notificationManager.notify(NOTIFICATION_ID_YELLOW_CARD, notification);
        }
      }
    }
  }

  private void doHandlePushMessage(TaxiButtonResponse.PushMessage pushMsg) {
    Log.d(TAG,"doHandlePushMessage");
    // A message shows as a dialog when an activity is in the foreground and as a notification
    // otherwise. A newer notification replaces the older one because both use the same id.
    if (this.myTopActivity != null) {
      new AlertDialog.Builder(this.myTopActivity).setMessage(pushMsg.message).setPositiveButton(R.string.Button_OK, null).show();
    }
    else {
      NotificationManager notificationManager=(NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
      Notification notification=new Notification(R.drawable.icon_push_notification, getText(R.string.Notification_StatusTitle_TAXI_PUSH), System.currentTimeMillis());
      notification.flags|=Notification.FLAG_AUTO_CANCEL;
      notification.defaults=Notification.DEFAULT_ALL;
      Intent notificationIntent=new Intent(this, MessageActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("titel",
        getText(R.string.Notification_AlertTitle_TAXI_PUSH)).putExtra("message", pushMsg.message).putExtra("button", getText(R.string.Button_OK));
      PendingIntent contentIntent=PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      notification.setLatestEventInfo(this, getText(R.string.Notification_StatusTitle_TAXI_PUSH), pushMsg.message, contentIntent);
      notificationManager.notify(NOTIFICATION_ID_TAXI_PUSH, notification);
    }
  }

  public void processPushMessage(final TaxiButtonResponse.PushMessage pushMsg) {
    // Posted because the dialog must be built on the main thread, whatever thread delivers the
    // message.
    this.handler.post(new Runnable() {
      @Override
      public void run() {
        doHandlePushMessage(pushMsg);
      }
    });
  }

 
  /**
   * Delay in milliseconds before the next push reconnect attempt. It grows by one minute per
   * failure up to 30 minutes and returns to 0 on a successful connection. For example, 60000, then
   * 120000, then 180000, up to a cap of 1800000.
   */
  private int retryPushConnectionDelay;

  private void doHandlePushConnectionEvent(boolean isConnected) {
    Log.d(TAG, "doHandlePushConnectionEvent isConnected=" + isConnected);
    NotificationManager notificationManager=(NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    // Once connected, the error notification is removed and the keep-alive timer is set to ten
    // minutes, 600000 ms.
    if (isConnected) {
      notificationManager.cancel(NOTIFICATION_ID_PUSH_ERROR);
      this.retryPushConnectionDelay=0;
      this.tService.startKeepAliveTimer(DateUtils.MINUTE_IN_MILLIS * 10);
    }
    else if (getPushRegistrationData() != null) {
      this.retryPushConnectionDelay+=DateUtils.MINUTE_IN_MILLIS;
      if (retryPushConnectionDelay > DateUtils.MINUTE_IN_MILLIS * 30) {
        this.retryPushConnectionDelay=(int) (DateUtils.MINUTE_IN_MILLIS * 30);
      }
      Log.d(TAG, "try reconnect in after=" + this.retryPushConnectionDelay);
      // Without a bound service no retry timer is started; the delay still grows and the error
      // notification is still shown.
      if (this.tService != null) {
        this.tService.startKeepAliveTimer(this.retryPushConnectionDelay);
      }
      // The permanent push-available notification is removed while the error notification is up.
      // Tapping the error notification starts TaxiService again through getService.
      notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
      Notification notification=new Notification(R.drawable.ic_push_error, getText(R.string.Notification_StatusTitle_PUSH_ERROR),
        System.currentTimeMillis());
      notification.flags|=Notification.FLAG_AUTO_CANCEL;
      Intent notificationIntent=new Intent(this, TaxiService.class);
      PendingIntent contentIntent=PendingIntent.getService(this, 0, notificationIntent, 0);
      notification.setLatestEventInfo(this, getText(R.string.Notification_Title_PUSH_ERROR), getText(R.string.Notification_Message_PUSH_ERROR), contentIntent);
      notificationManager.notify(NOTIFICATION_ID_PUSH_ERROR, notification);
    }
  }
  
  /**
   * The ongoing notification cannot be swiped away and opens MainActivity. It is created with time
   * 0, and passing false removes it.
   */
  public void showPermanentPushNotification(boolean show)
  {
	  NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
	  
	  if(show)
	  {
		  Notification notification = new Notification(R.drawable.icon_push_notification,getText(R.string.Notification_StatusTitle_PUSH_AVAILABLE),0);
		  notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
		  Intent notificationIntent = new Intent(this,MainActivity.class);
		  PendingIntent contentIntent = PendingIntent.getActivity(this,0,notificationIntent,0);
		  notification.setLatestEventInfo(this,getText(R.string.Notification_Title_PUSH_AVAILABLE),getText(R.string.Notification_Message_PUSH_AVAILABLE),contentIntent);
		  notificationManager.notify(NOTIFICATION_ID_PUSH_AVAILABLE,notification);
	  }
	  else
	  {
		  notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
	  }
  }

  public void processPushConnectionEvent(final boolean isConnected) {
    // Posted so that notifications and timers are changed on the main thread.
    this.handler.post(new Runnable() {
      @Override
      public void run() {
        doHandlePushConnectionEvent(isConnected);
        
      }
    });
  }
  
  /**
   * Stores the service reference and sends any visible call that doRequestServerCall recorded
   * before the service existed.
   */
  public void processServiceCreated(TaxiService service) {
    Log.i(TAG, "onServiceConnected");
    this.tService=service;
    if (this.pendingServerCall != null) {
      this.tService.sendRequest(this.pendingServerCall);
    }
    
  }

  /**
   * Returns the stored push data or null; null turns off push-loss handling in
   * doHandlePushConnectionEvent and processServiceDestroyed.
   */
  public TaxiButtonResponse.AndroidPushRegistrationData getPushRegistrationData() {
    TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData;
    Store myStore=getStore();
    if (myStore.userData != null && myStore.userData.androidPushRegistrationData != null) {
      Log.d(TAG,"deviceid:"+myStore.userData.androidPushRegistrationData.deviceid);
      Log.d(TAG,"server:"+myStore.userData.androidPushRegistrationData.xmppserver);
      Log.d(TAG,"service:"+myStore.userData.androidPushRegistrationData.xmppservice);
      Log.d(TAG,"id:"+myStore.userData.androidPushRegistrationData.xmppid);
      Log.d(TAG,"password:***");
      Log.d(TAG,"port:"+myStore.userData.androidPushRegistrationData.xmpport);
      androidPushRegistrationData=myStore.userData.androidPushRegistrationData;
    }
    else {
      androidPushRegistrationData=null;
    }
    return androidPushRegistrationData;
  }

  /**
   * The service reference is cleared first, so the connection-loss handling that follows shows
   * only the error notification and schedules no timer.
   */
  public void processServiceDestroyed() {
    this.tService=null;
    if (getPushRegistrationData() != null) {
      doHandlePushConnectionEvent(false);
    }
  }
  
  /**
   * Goes through the providers in the order getAllProviders lists them and uses the first
   * last-known fix that is not exactly 0,0. It returns null when no provider has one.
   */
  public Store.FavouriteLocation getCurrentLocation()
  {	
	  Location loc;
	  List<String> l;
	  Store.FavouriteLocation currentLoc = null;
	  
	  LocationManager lman = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	  l = lman.getAllProviders();
	  for(String s : l)
	  {
		  loc = lman.getLastKnownLocation(s);
		  if(loc!=null && (loc.getLongitude()!=0 || loc.getLatitude()!=0))
		  {
			  Geocoder coder = new Geocoder(getApplicationContext());
		      List<Address> results;
			try 
			  {
				// Asks for one address only, and the first result is turned into the location.
				results = coder.getFromLocation(loc.getLatitude(),loc.getLongitude(),1);
				if(results!=null && results.size()>0)
				{
					Address a  = results.get(0); 
					currentLoc = Store.makeFavouriteLocation(a);
					
				}				
				
			  }
			  
			  catch (IOException e)
			  {
				e.printStackTrace();
			  }
		      
			  // If reverse geocoding gives no address or fails, only the raw coordinates and the
			  // accuracy, cut to whole metres, are kept.
			  if(currentLoc==null)
			  {
				  currentLoc = new Store.FavouriteLocation();
				  currentLoc.accuracy = (int)loc.getAccuracy();
				  currentLoc.latitude= loc.getLatitude();
				  currentLoc.longitude= loc.getLongitude();
			  }
		      break;
		  }
	  }
      return currentLoc;
	  
  }
  
  /**
   * One request together with its context and, later, its result. busyDialog is set only for
   * visible calls. pendingActivity is where dialogs appear, and originalRequestData is the
   * caller's object that the handler updates. xmlstring holds the extended XML built for a taxi
   * evaluation.
   */
  public static class ServerCall {
    AlertDialog busyDialog;
    String busyDialogMessage;
    int busyDialogMessageResId;
    Object originalRequestData;
    Activity pendingActivity;
    public TaxiButtonRequest.RequestBase requestData;
    public TaxiButtonResponse responseData;
    ServerResponseHandler responseHandler;
    public TransportError transportError;
    public String xmlstring;
    public int requesttype=ERequestTypeOther;

    /**
     * Only NO_ERROR lets a response through doTestTransportErrorAndShowErrorDialog.
     * ERROR_PARSE_RESPONSE is also set locally when a response lacks the expected data.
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
  
}
