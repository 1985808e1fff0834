/*
 * Android Application object that holds the app-wide state of the taxi client and routes its
 * server traffic. Activities reach it through getInstance, build ServerCall objects in the start…
 * methods and hand them to TaxiService. Replies return through processServerResponse,
 * processPushMessage and processPushConnectionEvent, and each of these posts its work to the
 * main-thread handler before touching dialogs. The Store is loaded lazily from an XML file in
 * private storage by getStore, and doStoreAppData rewrites that file whole after changes to user
 * data, favourites or taxi history. Only one visible call with a busy dialog may be pending at a
 * time, while hidden calls and plain geocoding HTTP requests bypass that slot. The resume and
 * pause hooks track the foreground activity, which decides whether a message appears as a dialog
 * or as a notification.
 */
package com.elledor.tb83;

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

import com.elledor.tb83.activities.MainActivity;
import com.elledor.tb83.activities.MessageActivity;
import com.elledor.tb83.activities.OverviewActivity;
import com.elledor.tb83.activities.RegistrationActivity;
import com.elledor.tb83.activities.SplashActivity;
import com.elledor.tb83.activities.TaxiWaehlenActivity;
import com.elledor.tb83.service.TaxiButtonRequest;
import com.elledor.tb83.service.TaxiButtonResponse;
import com.elledor.tb83.service.TaxiService;
import com.elledor.tb83.utils.DateConversion;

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

public final class TaxiApplication
	extends Application
{
    public static final boolean DEBUG = true;
	private static final String TAG = "Taxi-eng";
	public static int advanced_time = 7;
	public static int flagPolling=0;
	/**
	 * Each notification kind has its own ID, so the yellow-card, push message, push error and
	 * permanent availability notifications can coexist and be cancelled separately. A later notify
	 * with the same ID replaces the earlier notification of that kind.
	 */
	static final int NOTIFICATION_ID_TAXI_PUSH=1;
	static final int NOTIFICATION_ID_YELLOW_CARD=2;
	static final int NOTIFICATION_ID_PUSH_ERROR=3;
	static final int NOTIFICATION_ID_PUSH_AVAILABLE=10;
    public static final int TimeoutInterval = 15 * 1000;
    /**
     * Also the splash delay: makeSplashInvisible waits these 4 000 ms before it runs
     * skipSplashActivity.
     */
    public static  final int Interval_CheckContract = 4 * 1000;
    public static  final int Interval_PositionRequest = 5 * 1000;
    public	static  final int Interval_RadarRequest = 5 * 1000; 
	/**
	 * This file is separate from the preferences file named after the class's simple name, which
	 * getDeviceID and doCheckYellowCard use.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";
	/**
	 * skipSplashActivity reads this flag, and while it is false the delayed splash timer does
	 * nothing.
	 */
	public static boolean splashactive = false;
	public static int radarreichweite;
	public static int zipcode;

	/**
	 * getRadarInfo returns early while this is false. stopRadarInfo clears it, and resetRadarInfo
	 * sets it again.
	 */
	private boolean m_AllowRadar;
	private boolean m_RadarRunning;
	
	private long timeLastVersionCheck;
	
	/**
	 * The activity currently in the foreground, or null between a pause and the next resume.
	 * Dialogs need it, so the red-card and push paths log the event or fall back to a notification
	 * when it is null.
	 */
	Activity myTopActivity;


	/**
	 * Activities call this from onResume so the app knows where to attach dialogs. The static form
	 * finds the single instance through the activity's application context.
	 */
	public static void handleTopActivityResumed(Activity activity)
	{
		TaxiApplication self = TaxiApplication.getInstance(activity);
		self.myTopActivity = activity;
		Log.d(TAG, "handleTopActivityResumed");
		Log.d(TAG, "FlagPolling: "+flagPolling);
	}

	/**
	 * Clears the reference only when the pausing activity is the one being tracked, so a pause
	 * from any other activity leaves the current foreground reference in place.
	 */
	public static void handleTopActivityPaused(Activity activity)
	{
		TaxiApplication self = TaxiApplication.getInstance(activity);
		Log.d(TAG, "handleTopActivityPaused");
		if (self.myTopActivity == activity)
		{
			self.myTopActivity = null;
			Log.d(TAG, "myTopActivity = null");
		}
	}

	/**
	 * Runs on the main thread from the timer that makeSplashInvisible sets. If the splash screen
	 * is still marked active, it opens OverviewActivity when DataManager has no token; otherwise
	 * it reopens the polling screen with the saved city and time. myTopActivity is the launching
	 * context, so it must be set when the timer fires.
	 */
	public void skipSplashActivity()
	{
		Log.d(TAG, "skipSplashActivity - Timer fires");
		if (splashactive==true)
		{
		Log.d(TAG, "start Overview on top of SplashActivity");
		if (DataManager.token==null)
		{
		myTopActivity.startActivity(new Intent(myTopActivity, OverviewActivity.class));
		}
		else
		{
		this.startPollingActivity(myTopActivity);
		}
		}
	}

	/**
	 * Each call schedules its own run of skipSplashActivity on the application handler, so
	 * repeated calls cause repeated runs. Each run is gated by splashactive.
	 */
	public void makeSplashInvisible()
	{
	Log.d(TAG, "makeSplashInvisible - StartTimer");
    handler.postDelayed(new Runnable()
    {
      public void run()
      {
        skipSplashActivity();
      }
    }, Interval_CheckContract);
	}

    public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
    public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";
    
	/**
	 * Seeds a default position (latitude 53.0, longitude 10.0), radar range 7 and zip code 22111
	 * before anything reads them. It then loads the store so later calls see saved user data,
	 * starts TaxiService, and reads the device ID so it is cached early.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.i(TAG, "onCreate()");
		currentLocation.latitude=53.0;
		currentLocation.longitude=10.0;
		radarreichweite=7;
		zipcode = 22111;
		m_AllowRadar=true;
		m_RadarRunning=false;
		getStore();
		doStartService(); 
		String devid = this.getDeviceID();
		Log.d(TAG, ""+devid);
	}

	/**
	 * Overload that fixes the file name to PREFS_NAME and the mode to private. Callers therefore
	 * share one preferences file without repeating either argument.
	 */
	public SharedPreferences getSharedPreferences()
	{
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Clears the radar permission flag on the way out so getRadarInfo refuses further work.
	 */
	@Override
	public void onTerminate()
	{
		super.onTerminate();
		Log.d(TAG, "Terminating App");
		this.stopRadarInfo();
	}
	
	/**
	 * startService on a running service only delivers another start command, so the code calls
	 * this whenever tService is still null. tService itself is set only through
	 * processServiceCreated.
	 */
	private void doStartService()
	{
		Log.i(TAG, "doStartService");
		this.startService(new Intent(this, TaxiService.class));
	}

	/**
	 * When radar is disallowed, it marks the radar as not running and returns at once.
	 */
	public void getRadarInfo()
	{
		if (m_AllowRadar==false)
		{
		Log.d(TAG, "getRadarInfo blocked");
		m_RadarRunning=false;
		return;
		}
	}

	public void resetRadarInfo()
	{
		Log.d(TAG, "resetRadarInfo");
		m_AllowRadar=true;
	}


	public void stopRadarInfo()
	{
		Log.d(TAG, "stopRadarInfo");
		m_AllowRadar=false;
	}

	/**
	 * Static entry for activities: it resolves the application object and opens the splash screen
	 * from the application context.
	 */
	public static void startSplashActivity(Activity activity)
	{
		TaxiApplication self = TaxiApplication.getInstance(activity);
		self.doStartSplashActivity();
	}

	/**
	 * NEW_TASK is required because an application context, not an activity, starts the screen.
	 * CLEAR_TOP closes the activities above an existing splash instance in the task, so that
	 * instance comes to the front.
	 */
	private void doStartSplashActivity()
	{
		startActivity(new Intent(this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
	
	/**
	 * Sends a visible call, which shows a non-cancelable busy dialog on the call's
	 * pendingActivity. Only one such call may be pending: starting a second before
	 * processServerResponse frees the slot throws an Error. busyDialogMessage takes precedence
	 * over busyDialogMessageResId. If the service is not yet running, the call is only stored in
	 * pendingServerCall, and processServiceCreated sends it once the service arrives.
	 */
	private void doRequestServerCall(ServerCall newServerCall)
	{
		if (this.pendingServerCall != null)
		{
			throw new Error("this.pendingServerCall!=null");
		}
		if (newServerCall != null)
		{
			AlertDialog.Builder adb = new AlertDialog.Builder(newServerCall.pendingActivity);
			adb.setCancelable(false);
			if (newServerCall.busyDialogMessage != null)
			{
				adb.setMessage(newServerCall.busyDialogMessage);
			} else
			{
				adb.setMessage(newServerCall.busyDialogMessageResId);
			}
			newServerCall.busyDialog = adb.show();
		}
		if (this.tService == null)
		{
			Log.i(TAG, "doRequestServerCall this.tService==null");
			this.doStartService();
		} else
		{
			this.tService.sendRequest(newServerCall);
		}
		// processServerResponse compares each reply with this field to decide whether to dismiss
		// the busy dialog and free the slot.
		this.pendingServerCall = newServerCall;
	}
        
    /**
     * Builds a reverse lookup query from the coordinates and the app ID, using Java's default
     * double text, e.g. 53.0,10.0. parseHTTPResponse later turns a reply of this type into an
     * ACTION_BROADCASTREVGEO broadcast.
     */
    public void doRequestYahooReverseGeocoding(double lat, double lng)
    {
		String request = new String("http://where.yahooapis.com/geocode?location="+lat+","+lng+"&flags=J&gflags=R" + "&appid=" + YAHOOAPPID);
		doHttpRequest(request,RequestType_YahooReverseGeocoding);
    }

    /**
     * zoom=18 with addressdetails=1 asks Nominatim for a building-level result with separate
     * address fields. The reply type maps to ACTION_BROADCASTREVGEO in parseHTTPResponse.
     */
    public void doRequestOSMReverseGeocoding(double lat, double lng)
    {
		String request = new String("http://nominatim.openstreetmap.org/reverse?format=json&lat="+lat+"&lon="+lng+"&zoom=18&addressdetails=1");
		doHttpRequest(request,RequestType_OSMReverseGeocoding);
	}

    /**
     * Reads street, number and city from the static currentLocation, which the caller must fill
     * first; a null street throws at replaceAll. Spaces become '+' in the street and again in the
     * whole URL, so a city name with a space is encoded too.
     */
    public void doRequestYahooGeocoding() // verwendet die globale currentLocation
	{
    	Log.d(TAG, "doRequestYahooGeocoding");
    	String street = currentLocation.street.replaceAll(" ","+");
    	Log.d(TAG, "Street: "+street);
    	Log.d(TAG, "Streetnumber: "+currentLocation.streetNumber);
    	Log.d(TAG, "City: "+currentLocation.city);
		String request = new String("http://where.yahooapis.com/geocode?house="+currentLocation.streetNumber+"&street="+street+"&city="+currentLocation.city+"&country=DE&flags=J&appid="+YAHOOAPPID).replaceAll(" ","+");
		Log.d(TAG, "Request: "+request);
		doHttpRequest(request,RequestType_YahooGeocoding);
	}

    /**
     * Joins street, number and city with '+' into one free-text query, then turns the remaining
     * spaces into '+'. For example, 'Lange Reihe', '5' and 'Hamburg' become Lange+Reihe+5+Hamburg.
     * A null field is appended as the text null.
     */
    public void doRequestOSMGeocoding() // verwendet die globale currentLocation
	{
    	Log.d(TAG, "doRequestOSMGeocoding");
    	Log.d(TAG, "Streetnumber"+currentLocation.streetNumber);
		String address_string = currentLocation.street+"+"+currentLocation.streetNumber+"+"+currentLocation.city; 
		address_string = address_string.replace(" ","+");
		Log.d(TAG, "Adress: "+address_string);
		String request = new String("http://nominatim.openstreetmap.org/search?q="+address_string+"&format=json");
		Log.d(TAG, "Request: "+request);
		doHttpRequest(request, RequestType_OSMGeocoding);
	}
    
	/**
	 * Sends without a busy dialog and without taking pendingServerCall, so these calls can overlap
	 * a visible one. A call made while tService is null is not kept: the service is started, but
	 * this request is dropped.
	 */
	private void doRequestHiddenServerCall(ServerCall newServerCall)
	{
		if (this.tService == null)
		{
			Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
			this.doStartService();
		} else
		{
			this.tService.sendRequest(newServerCall);
		}
	}
   
	/**
	 * Like hidden calls, a request made while the service is not running is dropped after the
	 * service is started. The type comes back with the reply and selects the broadcast in
	 * parseHTTPResponse.
	 */
	private void doHttpRequest( String request, int type)
	{
		if (this.tService == null)
		{
			Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
			this.doStartService();
		} else
		{
			this.tService.sendHttpRequest(request, type);
		}
		
	}
   
    /**
     * Only forwards the text. The receivers registered for the two actions do the JSON parsing,
     * and they are sent as ordinary broadcasts from the application context.
     */
    public void parseHTTPResponse(String response, int type)
    {
    Intent broadcastIntent;
    	
    	// The type values match the RequestType_ constants: the ReverseGeocoding ones are reverse
    	// lookups, the Geocoding ones forward lookups. Any other type sends no broadcast. The raw
    	// response text travels in the "jsonstring" extra.
    	if (type==RequestType_OSMReverseGeocoding || type==RequestType_YahooReverseGeocoding) // Reverser Geocoder
    	{
    		Log.d(TAG, "Yahoo oder OSM Reverse Geocoding");
    		broadcastIntent = new Intent();
    		broadcastIntent.setAction(TaxiApplication.ACTION_BROADCASTREVGEO);
    		broadcastIntent.putExtra("jsonstring", response);
    		sendBroadcast(broadcastIntent); 
    	}
    	if (type==RequestType_YahooGeocoding || type==RequestType_OSMGeocoding)
    	{
    		Log.d(TAG, "Yahoo oder OSM Geocoding");
    		broadcastIntent = new Intent();
    		broadcastIntent.setAction(TaxiApplication.ACTION_BROADCASTGEO);
    		broadcastIntent.putExtra("jsonstring", response);
    		sendBroadcast(broadcastIntent); 
       	}
    	
    }
    
    

	/**
	 * Registered means the store holds user data with a non-empty user ID and a non-empty
	 * password; doHandleResponse_Registration fills both from the server's reply. getStore runs
	 * first, so the check also works before anything else has loaded the store.
	 */
	private boolean doCheckIsRegistered()
	{
		this.getStore();
		return this.store != null && this.store.userData != null && this.store.userData.userId != null && this.store.userData.password != null && this.store.userData.userId.length() != 0 && this.store.userData.password.length() != 0;
	}

	/**
	 * Finishes the caller before opening registration as a new task with CLEAR_TOP, so Back cannot
	 * return to the screen the unregistered user came from.
	 */
	private void doStartRegistrationActivityIfNeeded(Activity pendingActivity)
	{
		if (!this.doCheckIsRegistered())
		{
			pendingActivity.finish();
			this.startActivity(new Intent(this, RegistrationActivity.class)
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
	}

	/**
	 * Unregistered users are sent to registration; the registration check runs again inside the
	 * helper. Registered users instead get the service started.
	 */
	public void handleMainActivityStart(Activity pendingActivity, boolean doPerformVesionCheck)
	{
		if (!this.doCheckIsRegistered())
		{
			this.doStartRegistrationActivityIfNeeded(pendingActivity);
		} else
		{
			this.doStartService();
		}
	}
	
    
    /**
     * Any dialog that uses this listener for OK sends the user to the home screen and finishes the
     * foreground activity.
     */
    class MyStartHomeScreenClickListener
    					implements DialogInterface.OnClickListener
    {
		public void onClick(DialogInterface dialog, int which)
		{
			TaxiApplication.this.doStartHomeScreen();
		}
    }

	/**
	 * Cancelable dialog whose OK simply closes it, so the user stays in the app.
	 */
	private void doShowErrorDialog(Activity pendingActivity, String title, String message)
	{
		new AlertDialog.Builder(pendingActivity).setTitle(title).setMessage(message).setCancelable(true).setPositiveButton(R.string.Button_OK, null).show();
	}

	
	/**
	 * Not cancelable, so OK is the only way out, and it leaves the app through doStartHomeScreen.
	 */
	private void doShowErrorDialogAndExit(Activity pendingActivity, String title, String message)
	{
		new AlertDialog.Builder(pendingActivity).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(R.string.Button_OK, new MyStartHomeScreenClickListener()).show();
	}

	/**
	 * Launches the home screen intent instead of finishing the task, then finishes the tracked
	 * foreground activity if there is one.
	 */
	private void doStartHomeScreen()
	{
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		if (this.myTopActivity != null)
		{
			this.myTopActivity.finish();
		}
	}

	/**
	 * Converts the ISO time into the localized pattern from resIdTimeFormat and inserts it into
	 * the message resource's format placeholder. If parsing fails, the raw ISO string is inserted
	 * instead, so the user sees the unconverted server timestamp.
	 */
	private String doGetTextWithDate(int resIdMessage, int resIdTimeFormat, String isoTimeString)
	{
		String dateString = isoTimeString;
		try
		{
			Date date = DateConversion.convertFromIsoTimeString(isoTimeString);
			SimpleDateFormat df = new SimpleDateFormat(this.getText(resIdTimeFormat).toString());
			dateString = df.format(date);
		} catch (ParseException ignore)
		{
		}

		String message = String.format(this.getText(resIdMessage).toString(), dateString);
		return message;
	}

	/**
	 * A locked-user reply that arrives with no foreground activity is only logged. Otherwise a
	 * non-cancelable dialog shows the end of the lock, and its OK exits to the home screen.
	 */
	private void doShowError_RedCard(String isoTimeString)
	{
		if (this.myTopActivity == null)
		{
			Log.d(TAG, "ignore RedCard in back ground");
			// keine GUI => keine Meldung ausgeben
		} else
		{
			String message = this.doGetTextWithDate(R.string.Alert_UserLockedTill_Message, R.string.Alert_UserLockedTill_TimeFormat, isoTimeString);
			new AlertDialog.Builder(this.myTopActivity).setTitle(R.string.Alert_UserLockedTill_Title)
														.setMessage(message)
														.setCancelable(false)
														.setPositiveButton(R.string.Button_OK, new MyStartHomeScreenClickListener())
														.show();
		}
	}
	
	/**
	 * Returns true when the caller must stop. That happens on a transport error, shown in an exit
	 * dialog with the enum name appended, and on a USER_LOCKED server error, shown as the red-card
	 * dialog. Every other server error returns false here and is left to
	 * doTestResponseErrorAndShowErrorDialog.
	 */
	private boolean doTestTransportErrorAndShowErrorDialog(ServerCall serverCall)
	{
		boolean result;
		if (serverCall.transportError != ServerCall.TransportError.NO_ERROR)
		{
			this.doShowErrorDialogAndExit(serverCall.pendingActivity, 
											this.getText(R.string.Alert_InternalError_Title).toString(),
											this.getText(R.string.Alert_InternalError_Message).toString() + "\n" + serverCall.transportError.toString());
			result = true;
		} else
		{
			if (serverCall.responseData != null && serverCall.responseData.error != null)
			{
				switch (TaxiButtonResponse.ErrorCodes.fromInt(serverCall.responseData.error.errorid))
				{
					case USER_LOCKED:
						doShowError_RedCard(serverCall.responseData.error.value); // result soll hier true sein..
						return true;
	
					default:
						break;
				}
			}
			result = false;
		}
		return result;
	}
	
	/**
	 * Maps a server XML field name from an error reply to its localized form label. For example,
	 * 'deststreet' shows the same Street label as 'street'. Names not listed are inserted
	 * unchanged.
	 */
	private String doFormatWithLocalizedFieldName(int msgResId, String xmlFieldName)
	{
		int localizedFiledResId = 0;
		if ("lastname".equals(xmlFieldName))
		{
			localizedFiledResId = R.string.Login_LastName;
		} else if ("forename".equals(xmlFieldName))
		{
			localizedFiledResId = R.string.Login_FirstName;
		} else if ("phone".equals(xmlFieldName))
		{
			localizedFiledResId = R.string.Login_Phone;
		} else if ("time".equals(xmlFieldName))
		{
			localizedFiledResId = R.string.TaxiCall_Time;
		} else if ("street".equals(xmlFieldName))
		{
			localizedFiledResId = R.string.AddressEdit_Street;
		} else if ("streetnumber".equals(xmlFieldName))
		{
			localizedFiledResId = R.string.AddressEdit_Streetnumber;
		} else if ("city".equals(xmlFieldName))
		{
			localizedFiledResId = R.string.AddressEdit_City;
		} else if ("deststreet".equals(xmlFieldName))
		{
			localizedFiledResId = R.string.AddressEdit_Street;
		} else if ("deststreetnumber".equals(xmlFieldName))
		{
			localizedFiledResId = R.string.AddressEdit_Streetnumber;
		} else if ("destcity".equals(xmlFieldName))
		{
			localizedFiledResId = R.string.AddressEdit_City;
		}
		String localizedFieldName = xmlFieldName;
		if (localizedFiledResId != 0)
		{
			localizedFieldName = this.getText(localizedFiledResId).toString();
		}
		String msg = String.format(this.getText(msgResId).toString(), localizedFieldName);
		return msg;
	}

	/**
	 * Callers run it after the transport check has passed. A missing response object is treated as
	 * a parse error and goes through the transport dialog. An error ID unknown to ErrorCodes shows
	 * the raw id and value, then exits. Known codes choose a title and message, and some of them
	 * force exitOnError whatever the caller passed. Returns true whenever a dialog was shown.
	 */
	private boolean doTestResponseErrorAndShowErrorDialog(ServerCall serverCall, boolean exitOnError)
	{
		boolean result;
		TaxiButtonResponse response = serverCall.responseData;
		if (response == null)
		{
			serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
			this.doTestTransportErrorAndShowErrorDialog(serverCall);
			result = true;
		} else if (response.error != null)
		{
			TaxiButtonResponse.ErrorCodes error = TaxiButtonResponse.ErrorCodes.fromInt(response.error.errorid);
			if (error == null)
			{
				this.doShowErrorDialogAndExit(serverCall.pendingActivity,
						this.getText(R.string.Alert_InternalError_Title).toString(),
						this.getText(R.string.Alert_InternalError_Message).toString() + "\nid=" + response.error.errorid + "\n" + response.error.value);
				result = true;
			} else
			{
				int i = 0;
				String title = null;
				String msg = null;
				int titleResId = 0;
				int msgResId = 0;
				switch (error)
				{
					case USER_LOCKED:
						this.doShowError_RedCard(serverCall.responseData.error.value); // result soll hier true sein..
						return true;

					default:
						break;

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

					// The message is built from a date resource, and msgResId stays 0; because msg
					// is already set, the fallback below is not used for this code.
					case TO_MANY_UNANSWERED_REQUESTS:
						titleResId = R.string.Alert_ToManyUnansweredRequests_Title;
						msg = this.doGetTextWithDate(R.string.Alert_ToManyUnansweredRequests_Message,
								R.string.Alert_ToManyUnansweredRequests_TimeFormat, serverCall.responseData.error.value);
						exitOnError = true;
						break;
				}

				if (i == 0)
				{
					// Codes without a title of their own, such as those reaching default, get the
					// internal-error title.
					if (titleResId == 0)
					{
						titleResId = R.string.Alert_InternalError_Title;
					}
					title = this.getText(titleResId).toString();
				}

				if (msg == null)
				{
					if (msgResId != 0)
					{
						msg = this.getText(msgResId).toString();
					} else
					{
						msg = this.getText(R.string.Alert_InternalError_Message).toString() +
							"\nid=" + error + "\n" + response.error.errorid + "\n" + response.error.value;
					}
				}

				if (exitOnError)
				{
					this.doShowErrorDialogAndExit(serverCall.pendingActivity, title, msg);
				} else
				{
					this.doShowErrorDialog(serverCall.pendingActivity, title, msg);
				}
				result = true;
			}
		} else
		{
			result = false;
		}
		return result;
	}

	/**
	 * The cast holds only when this class is the app's registered Application. Any component
	 * context works, because the lookup goes through the application context.
	 */
	public static TaxiApplication getInstance(Context context)
	{
		return (TaxiApplication) context.getApplicationContext();
	}

	/**
	 * Creates user data on first access and pre-fills the phone with the line number from
	 * TelephonyManager. The new object sits in the store but is not written to disk until
	 * something calls doStoreAppData.
	 */
	public Store.UserData getUserData()
	{
		Store myStore = this.getStore();
		if (myStore.userData == null)
		{
			TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
			myStore.userData = new Store.UserData();
			myStore.userData.phone = tm.getLine1Number();
		}
		return myStore.userData;
	}
	
	/**
	 * Non-null exactly while setWakeLock holds a partial wake lock.
	 */
	private PowerManager.WakeLock pushWakeLock;
	
	/**
	 * Safe to repeat in both directions. true acquires a partial wake lock, which keeps the CPU
	 * running while the screen may turn off, and asks the service to register its receiver, but
	 * only if no lock is held yet. false releases and unregisters only if one is held. Calls never
	 * stack.
	 */
	public void setWakeLock(boolean lock)
	{
		if (lock)
		{
			if (this.pushWakeLock==null)
			{
				PowerManager pm=(PowerManager)getSystemService(Context.POWER_SERVICE);
				this.pushWakeLock=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Taxi-eng");
				this.pushWakeLock.acquire(); 
				this.tService.registerReceiver();
				Log.d(TAG,"!!!!!!!!!!!!!!pushWakeLock active!");
			}
		}
		else
		{
			if (!lock)
			{
			if (this.pushWakeLock!=null)
			{
			this.pushWakeLock.release();
			this.pushWakeLock = null;
			this.tService.unregisterReceiver();
			}
			}
		}
	
	} 

	/**
	 * Returns the store's live list, which stays null until addFavoriteLocation or
	 * checkFavListCompatibility creates it. Changes to it alter the stored data once saved, and
	 * its order matches favcounters.
	 */
	public List<Store.FavouriteLocation> getFavouriteLocations()
	{
		Store myStore = this.getStore();
		return myStore.favorits;
	}

	/**
	 * Sorts the stored list in place by lastTour in ascending order, then reverses it so the
	 * newest tour comes first. For example, tours at times 5, 9 and 7 come out 9, 7, 5. The new
	 * order reaches the file only with the next doStoreAppData.
	 */
	public List<Store.Taxi> getTaxiHistory()
	{
		Store myStore = this.getStore();
		if (myStore.taxis != null)
		{
			Collections.sort(myStore.taxis, new Comparator<Store.Taxi>()
			{
				public int compare(Store.Taxi t1, Store.Taxi t2)
				{
					return t1.lastTour.compareTo(t2.lastTour);
				}
			});
			Collections.reverse(myStore.taxis);
		}
		return myStore.taxis;
	}

	/**
	 * Callback that processServerResponse runs on the main thread after it takes the completed
	 * ServerCall.
	 */
	interface ServerResponseHandler
	{
		void handleServerResponse(ServerCall serverCall);
	}

	/**
	 * One request and reply round trip. On the client side it holds the activity, busy dialog and
	 * handler; outgoing it carries the request object; incoming it receives the response and
	 * transport error. processServerResponse identifies a call by object identity against
	 * pendingServerCall.
	 */
	public static class ServerCall
	{
		public enum TransportError
		{
			NO_ERROR, CANCELED, GENERAL_ERROR, ERROR_PREPARE_REQUEST, ERROR_CONNECT, ERROR_TRANSFER, ERROR_PARSE_RESPONSE
		}
		/**
		 * ERequestTypeOther is the value for calls that set no type.
		 */
		public int requesttype = ERequestTypeOther;
		/**
		 * Literal busy text. When it is null, the text of busyDialogMessageResId is shown instead.
		 */
		String busyDialogMessage;
		int busyDialogMessageResId;
		Activity pendingActivity;
		ServerResponseHandler responseHandler;
		AlertDialog busyDialog;
		/**
		 * The caller's own data object, kept so the reply handler can complete it. For example,
		 * registration copies the returned credentials into this UserData.
		 */
		Object originalRequestData;
		public TaxiButtonRequest.RequestBase requestData;
		public TaxiButtonResponse responseData;
		public TransportError transportError;
		/**
		 * The serialized request with the dynamic options attached; only startTaxiEvaluate sets
		 * it.
		 */
		public String xmlstring;
	}

	/**
	 * The one visible call waiting for its reply, or null while the busy dialog slot is free.
	 */
	ServerCall pendingServerCall;

	/**
	 * Visible call whose reply handler stores the returned credentials. The UserData passed in
	 * becomes originalRequestData and is saved only once the server answers without error.
	 * updateFlag is sent as the string "1" or "0".
	 */
	public void startRegistration(Activity activity, Store.UserData userData, boolean updateFlag)
	{
		ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_Register;
		newServerCall.pendingActivity = activity;
		newServerCall.requesttype =  ERequestTypeRegistration;
		newServerCall.responseHandler = new ServerResponseHandler()
		{
			public void handleServerResponse(ServerCall serverCall)
			{
				TaxiApplication.this.doHandleResponse_Registration(serverCall);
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
		if (updateFlag)
		{
		r.update = new String("1");
		}
		else
		{
		r.update = new String("0");
		}
		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.requestData = r;

		this.doRequestServerCall(newServerCall);
	}

	/**
	 * Runs both error checks in order, and reads response.registration only when neither showed a
	 * dialog; a missing registration block counts as a parse error. On success, the credentials
	 * and push data go into the caller's UserData, which then replaces the stored user data. The
	 * data is saved, the service is started again and the overview opens.
	 */
	private void doHandleResponse_Registration(ServerCall serverCall)
	{
		Store.UserData newUserData = (Store.UserData) serverCall.originalRequestData;

		if (!this.doTestTransportErrorAndShowErrorDialog(serverCall))
		{
			if (!this.doTestResponseErrorAndShowErrorDialog(serverCall, false))
			{
				TaxiButtonResponse response = serverCall.responseData;
				if (response.registration == null)
				{
					serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
					this.doTestTransportErrorAndShowErrorDialog(serverCall);
				} else
				{
					newUserData.userId = response.registration.username;
					newUserData.password = response.registration.password;
					newUserData.androidPushRegistrationData = response.registration.androidPushRegistrationData;

                    Log.d(TAG,"PushregistrationData");
					Log.d(TAG,"deviceid: "+newUserData.androidPushRegistrationData.deviceid);
					Log.d(TAG,"xmppid: "+newUserData.androidPushRegistrationData.xmppid);
					Log.d(TAG,"xmpport: "+newUserData.androidPushRegistrationData.xmpport); 
					Log.d(TAG,"xmppserver: "+newUserData.androidPushRegistrationData.xmppserver);
					Log.d(TAG,"xmppservice: "+newUserData.androidPushRegistrationData.xmppservice);
					

					Store myStore = this.getStore();
					myStore.userData = newUserData;
					this.doStoreAppData();
					this.doStartService();
					this.startActivity(new Intent(this, OverviewActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
			}
		}
	}
	
    /**
     * Adds one options element under the root and fills it from DataManager.jarrMoreOptions, an
     * array of [type, widget object] pairs. text, select, checkbox and date widgets that have an
     * answer each get an element named after the widget, holding the answer. A widget without an
     * answer adds nothing, and a malformed entry is logged and skipped while the loop goes on.
     */
    public void attachOptionsToRoot(Document doc)
    {
		Element root = doc.getRootElement(); 
		Element options = new Element("options");
		
		root.addContent(options);
		
    	JSONArray formdata = DataManager.jarrMoreOptions;
    	for (int i = 0; i < formdata.length(); i++)
		{
			try
			{
				JSONArray header = formdata.getJSONArray(i);
				
   				String typname = (String) header.get(0);
   				
   				 if (typname.equals("text") || typname.equals("select") || typname.equals("checkbox") || typname.equals("date"))
   				 {
   					 JSONObject widget = (JSONObject) header.get(1);
   					 String xmlname = this.getJSONString(widget,"name");
   					 String answer = this.getJSONString(widget,"answer");
   					 if (answer!=null)
 					 {
   					 Log.d(TAG, "Answer ungleich null");
   					 Element subnode = new Element(xmlname);
   					 options.addContent(subnode.setText(answer));
 					 }
   					 else
   					 {
   						 Log.d(TAG, "Answer ist null");
   					 }
   				 }

   				 
   				 // A multiple answer is split at commas into value children. For example, name
   				 // 'extras' with answer 'a,b' yields extras containing value a and value b.
   				 if (typname.equals("multiple"))
   				 {
   					JSONObject widget = (JSONObject) header.get(1);
   					String xmlname = this.getJSONString(widget,"name");
			   		String answer = this.getJSONString(widget,"answer");
			   		if (answer!=null)
	   				{
			   		String[] separated = answer.split(",");
			   		// split drops trailing empty strings, so an answer made only of commas, such
			   		// as ',', gives an empty array and adds nothing. An empty answer gives one
			   		// empty string, and so one empty value element.
			   		if (separated.length>0)
			   		{
			   		Element subnode = new Element(xmlname);
					options.addContent(subnode);
					for( int k=0; k<separated.length;k++)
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
	 * Clones the caller's request, so credentials and app version are added without changing the
	 * caller's object. The request XML is then parsed with JDOM, the dynamic options are appended,
	 * and the pretty-printed result goes into xmlstring. If parsing fails, xmlstring stays null
	 * and the call is still sent.
	 */
	public void startTaxiEvaluate(Activity activity, TaxiButtonRequest.TaxiEvaluate data)
	{
		ServerCall newServerCall = new ServerCall();
				
		//Bereich InternetRequest
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_TaxiEvaluate;
		newServerCall.pendingActivity = activity;
		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.requesttype = this.ERequestTypeTaxiCall;
		newServerCall.responseHandler =  new ServerResponseHandler()
		{
		public void handleServerResponse(ServerCall serverCall)
		{
			TaxiApplication.this.doHandleResponse_TaxiEvaluate(serverCall);
		}
		};

		newServerCall.originalRequestData = data;
		//Ende Bereich InternetRequest

		//Beginn Bereich Auftragsdaten
		TaxiButtonRequest.TaxiEvaluate r = (TaxiButtonRequest.TaxiEvaluate) data.clone();	// Klon bilden
		// Reads the store field directly rather than through getStore, so it relies on onCreate
		// having loaded the store and on user data being present.
		r.username = store.userData.userId;
		r.password = store.userData.password;
  		r.version = DataManager.bundleVersion;
  		r.pushtoken = DataManager.pushToken;
  		r.bundleid = DataManager.bundleid;
		//Ende Bereich Auftragsdaten
		newServerCall.requestData = r;
		
		String xmldata = r.toXML();
		Log.d(TAG, "Anfang XML Daten");
		Log.d(TAG, "xmldata length=" + xmldata.length());
		Log.d(TAG, "Ende XML Daten");
		// XML Auftragsdaten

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
       	//Ende XML Daten 
       	
		this.doRequestServerCall(newServerCall);
	}

    /**
     * Reopens the taxi selection screen from DataManager's saved city and time. savedTime must
     * hold a decimal count of milliseconds, the form doHandleResponse_TaxiEvaluate passes to
     * saveRequestTimeAndCity. Long.parseLong throws on null or any other text.
     */
    public void startPollingActivity(Activity pendingActivity) {
        Intent i = new Intent(pendingActivity, TaxiWaehlenActivity.class);
        String city=DataManager.savedCity;
        String time=DataManager.savedTime;
        long parsedTime=Long.parseLong(time);
        i.putExtra("city", city);
        i.putExtra("time", parsedTime);
        pendingActivity.startActivity(i);
    	
    }
	
	/**
	 * Clears DataManager's pending date and time first, so they are reset whether or not the call
	 * failed. On either kind of error, the stored request token is deleted. On success, the
	 * returned token is saved if there is one, and the selection screen opens with the city and
	 * the pickup time.
	 */
	void doHandleResponse_TaxiEvaluate(ServerCall serverCall)
	{
		Log.d(TAG,"doHandleResponse_TaxiEvaluate");
		DataManager.dateTime=null;
		DataManager.strTime=null;
		if (this.doTestTransportErrorAndShowErrorDialog(serverCall))
		{
			DataManager.deleteRequestToken(serverCall.pendingActivity);
		} 
		else
		{
			if (this.doTestResponseErrorAndShowErrorDialog(serverCall, false))
			{
				DataManager.deleteRequestToken(serverCall.pendingActivity);
			} else
			{
				Intent i = new Intent(serverCall.pendingActivity, TaxiWaehlenActivity.class);
				if (serverCall.responseData.taxicall!=null)
				{
				Log.d(TAG,"Requesttoken is: "+serverCall.responseData.taxicall.requesttoken);
				DataManager.saveRequestToken(this, serverCall.responseData.taxicall.requesttoken);
				}
				else
				{
					Log.d(TAG,"Taxicall is nil");
				}
				
				TaxiButtonRequest.TaxiEvaluate request = (TaxiButtonRequest.TaxiEvaluate) serverCall.requestData;
				
				// The pickup time is the parsed ISO pickuptime. It falls back to the current time
				// when no pickuptime is set or it fails to parse.
				long time;
				time = System.currentTimeMillis();
				if (request.pickuptime != null) {
					try {
						time = DateConversion.convertFromIsoTimeString(request.pickuptime).getTime();
					} catch (ParseException e) {
					
					}
				}
				
		    	i.putExtra("city", request.city);
		    	i.putExtra("time", time);
		    	// Saved as a decimal string, so startPollingActivity can parse it back and rebuild
		    	// the same screen later.
		    	DataManager.saveRequestTimeAndCity(serverCall.pendingActivity, new String(""+time), request.city);
				serverCall.pendingActivity.startActivity(i);
			}
		}
	}
	
	/**
	 * Hidden GetTaxis request that carries only the credentials and no response handler, so no
	 * handler runs when its reply arrives.
	 */
	public void abbortGetTaxis()
	{
		ServerCall newServerCall = new ServerCall();

		TaxiButtonRequest.GetTaxis r = new TaxiButtonRequest.GetTaxis();
		r.username = this.store.userData.userId;
		r.password = this.store.userData.password;
		newServerCall.requestData = r;

		this.doRequestHiddenServerCall(newServerCall);
	}	
	
	/**
	 * The request goes out without a handler, and the splash screen and confirmation toast appear
	 * at once, before any reply arrives.
	 */
	public void startSetFavorite(Store.Taxi taxi)
	{
		ServerCall newServerCall = new ServerCall();

		TaxiButtonRequest.SetFavorite r = new TaxiButtonRequest.SetFavorite();
		r.userid = this.store.userData.userId;
		r.password = this.store.userData.password;
		r.nickid = taxi.nickId;
		newServerCall.requestData = r;

		this.doRequestHiddenServerCall(newServerCall);
		
		this.doStartSplashActivity();
		String fmt = (this.getText(R.string.TOAST_Taxi_StoredAsFavourite).toString());
		String txt = String.format(fmt, taxi.nickName);
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The misuse report is cloned before the credentials are added, so the caller's object stays
	 * unchanged. As with favourites, the splash screen and toast follow at once, without waiting
	 * for a reply.
	 */
	public void startReportMisuse(TaxiButtonRequest.Misuse misuse, Store.Taxi taxi)
	{
		ServerCall newServerCall = new ServerCall();

		TaxiButtonRequest.Misuse r = (TaxiButtonRequest.Misuse) misuse.clone();
		r.userid = this.store.userData.userId;
		r.password = this.store.userData.password;

		newServerCall.requestData = r;

		this.doRequestHiddenServerCall(newServerCall);
		
		this.doStartSplashActivity();
		String fmt = (this.getText(R.string.TOAST_Taxi_SendMisuse).toString());
		String txt = String.format(fmt, taxi.nickName);
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Hidden call, so polling never blocks the screen and can repeat while the taxi list is shown.
	 * The handler routes the answer back to the requesting activity.
	 */
	public void startGetTaxis(TaxiWaehlenActivity pendingActivity)
	{
		ServerCall newServerCall = new ServerCall();
		newServerCall.pendingActivity = pendingActivity;
		newServerCall.requesttype =  this.ERequestTypePollingTaxi;
		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.responseHandler = new ServerResponseHandler()
		{
			public void handleServerResponse(ServerCall serverCall)
			{
				TaxiApplication.this.doHandleResponse_GetTaxis(serverCall);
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
	 * Drops the reply when a visible call for something else is pending, or when the requesting
	 * screen is no longer in the foreground, so a late poll reply never reaches a paused screen.
	 * The cast matches startGetTaxis, which takes only TaxiWaehlenActivity.
	 */
	private void doHandleResponse_GetTaxis(ServerCall serverCall)
	{
	    if (this.pendingServerCall == null || this.pendingServerCall == serverCall) {
	        if (this.myTopActivity == serverCall.pendingActivity) {
	            ((TaxiWaehlenActivity) serverCall.pendingActivity).handleGetTaxis(serverCall.responseData);
	        } else {
	            Log.v(TAG, "Ignore doHandleResponse_GetTaxis screen not active");
	            return;
	        }
	    } else {
	        Log.v(TAG, "Ignore doHandleResponse_GetTaxis other event pending");
	    }
	    
	}
	
	/**
	 * Records the taxi in the history first, then shows a confirmation whose OK returns to the
	 * splash screen. No request is sent from here.
	 */
	public void startCallTaxi(Activity pendingActivity, final Store.Taxi taxi)
	{
		this.doAddTaxi(taxi);
		// Appending "" turns the CharSequence resource into a String, so it can serve as the
		// format for the taxi's nickname.
		String message = String.format(this.getText(R.string.Alert_SelectTaxiConfirmation_Message)+"", taxi.nickName);
		new AlertDialog.Builder(pendingActivity)
					.setTitle(R.string.Alert_SelectTaxiConfirmation_Title)
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(R.string.Button_OK,
										new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which)
											{
												TaxiApplication.this.doStartSplashActivity();
											}
										})
					.show();
	}

	private void doHandleResponse_CallTaxi(ServerCall serverCall)
	{
	}

	/**
	 * Visible profile update that reuses the Register request with only device ID, names and phone
	 * set. requesttype stays ERequestTypeOther.
	 */
	public void startSetUserData(Activity activity, Store.UserData userData)
	{
		ServerCall newServerCall = new ServerCall();
		newServerCall.busyDialogMessageResId = R.string.BusyMsg_UpdateProfile;
		newServerCall.pendingActivity = activity;
		newServerCall.responseHandler = new ServerResponseHandler()
		{
			public void handleServerResponse(ServerCall serverCall)
			{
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

		this.doRequestServerCall(newServerCall);
	}

	/**
	 * On success, the edited UserData replaces the stored one but takes over the stored user ID,
	 * password and push data, so the edit does not wipe the credentials. The result is saved, and
	 * the splash screen opens.
	 */
	void doHandleResponse_UserData(ServerCall serverCall)
	{
		Store.UserData newUserData = (Store.UserData) serverCall.originalRequestData;
		if (!this.doTestTransportErrorAndShowErrorDialog(serverCall))
		{
			if (!this.doTestResponseErrorAndShowErrorDialog(serverCall, false))
			{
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
	 * favorits and favcounters are parallel lists: index i of one belongs to index i of the other.
	 * Both lists are swapped together, and the method does nothing when either is missing or their
	 * lengths differ. The sorted result is written to disk.
	 */
	public void sortFavorites()
	{
		Store myStore = this.getStore();
		if (myStore.favorits != null && myStore.favcounters != null)
		{
			List<Store.FavouriteLocation> favs = myStore.favorits; // Liste aller Favoriten
			List<Store.Haeufigkeit> fcts = myStore.favcounters; // Liste aller Zaehler
			int anzahlfavorits = favs.size(); // Anzahl der Elemente in der Liste aller Favoriten
			int anzahlcounter = fcts.size(); // Anzahl der Elemente in der Liste aller Zaehler
			if (anzahlfavorits == anzahlcounter)
			{
				Log.d(TAG, "Unsortierte Liste");
				for (int index = 0; index < anzahlfavorits; index++) // Ausgabe der Liste
				{
					Store.FavouriteLocation loc = favs.get(index); // Lese das Element mit Index index aus der Favoritenliste
					Store.Haeufigkeit ha = fcts.get(index); // Lese den  Zaehler mit Index index aus der Zaehlerliste
					if (loc != null && ha != null)
					{
						Log.d(TAG, loc.city + " " + loc.street + " " + loc.streetNumber + " " + ha.counter);
					}
				}
				// Bubble sort by counter, highest first, repeated until a pass makes no swap. For
				// example, counters 1,3,2 become 3,1,2 and then 3,2,1 within the first pass, and a
				// second pass confirms the order. Equal counters never swap, so ties keep their
				// order.
				boolean unsortiert = true;
				while (unsortiert != false)
				{
					unsortiert = false;
					// With an empty list the bound is -1, so the loop body never runs and the
					// while loop ends after one pass.
					for (int i = 0; i < fcts.size() - 1; i++)
					{
						Store.Haeufigkeit fct = fcts.get(i);
						Store.Haeufigkeit next_fct = fcts.get(i + 1);
						int counter1 = fct.counter;
						int counter2 = next_fct.counter;
						if (counter1 < counter2) // next-counter > counter
						{
							Collections.swap(favs, i, i + 1);
							Collections.swap(fcts, i, i + 1);
							unsortiert = true;
						}
					}
				}
				this.doStoreAppData();
				for (int index = 0; index < anzahlfavorits; index++) // Ausgabe der Liste
				{
					Store.FavouriteLocation loc = favs.get(index); // Lese das Element mit Index index aus der Favoritenliste
					Store.Haeufigkeit ha = fcts.get(index); // Lese den  Zaehler mit Index index aus der Zaehlerliste
					if (loc != null && ha != null)
					{
						Log.d(TAG, loc.city + " " + loc.street + " " + loc.streetNumber + " " + ha.counter);
					}
				}
			}
		}
	}

	/**
	 * A location is identified by street, number and city joined without separators. For example,
	 * 'Hauptstr', '1' and 'Kiel' give 'Hauptstr1Kiel'. A known identifier only has its counter
	 * raised. A new one appends a clone to favorits and a counter of 1 to favcounters, keeping the
	 * lists parallel, then saves and shows a toast.
	 */
	public void addFavoriteLocation(Store.FavouriteLocation newLocation)
	{
		Log.d(TAG, "addFavoriteLocation");
		Store.FavouriteLocation add = newLocation.clone();
		boolean gefunden = false; // Meine Suche war noch nicht erfolgreich
		Store myStore = this.getStore();
		if (myStore.favorits == null)
		{
			myStore.favorits = new ArrayList<Store.FavouriteLocation>(10); // Erzeuge eine leere Liste
		}
		if (myStore.favcounters == null)
		{
			myStore.favcounters = new ArrayList<Store.Haeufigkeit>(10); // Erzeuge eine leere Liste
		}
		List<Store.Haeufigkeit> fcts = myStore.favcounters; // Liste aller Zaehler
		int anzahlcounter = fcts.size(); // Anzahl der Elemente in der Liste aller Zaehler
		if (newLocation != null && newLocation.street != null && newLocation.streetNumber != null && newLocation.city != null)
		{
			if (!newLocation.street.equals("") && !newLocation.streetNumber.equals("") && !newLocation.city.equals(""))
			{
				String identifier = "" + newLocation.street + newLocation.streetNumber + newLocation.city;
				gefunden=false;
				for (int j = 0; j < anzahlcounter; j++)
				{
					Store.Haeufigkeit fct = fcts.get(j);
					if (fct != null && fct.identifier.equals(identifier))
					{
						gefunden=true;
						fct.counter = fct.counter + 1;
						Log.d(TAG, "Erhoeht: " + fct.identifier + " auf " + fct.counter);
					}
				}
				// Only new identifiers are saved here. A raised counter reaches disk through the
				// sortFavorites call below, which saves only when both lists are the same length.
				if (gefunden==false)
				{
					Store.Haeufigkeit newfavcounter = new Store.Haeufigkeit();
					newfavcounter.identifier = identifier;
					newfavcounter.counter = 1;
					myStore.favorits.add(add);
					myStore.favcounters.add(newfavcounter);
					Log.d(TAG, "Neu: " + newfavcounter.identifier + " auf " + newfavcounter.counter);
					this.doStoreAppData();
					String fmt = (this.getText(R.string.TOAST_Location_StoredAsFavourite).toString());
					String txt = String.format(fmt, add.street+" "+add.streetNumber);
					Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
				}
		    }
		}
		// Runs even for an incomplete location, which was ignored above, so the list is re-sorted
		// on every call.
		this.sortFavorites();
	}

	/**
	 * Adds a counter of 1 for each complete favourite whose identifier has none, so favcounters
	 * catches up with favorits. New counters are appended at the end of favcounters. The counter
	 * count is taken before the loop, so two favourites with the same identifier each get a new
	 * counter.
	 */
	public void checkFavListCompatibility()
	{
		Log.d(TAG, "Compatibility-Check");
		String identifier = "";
		boolean gefunden = false;
		Store myStore = this.getStore();
		if (myStore.favorits == null)
		{
			myStore.favorits = new ArrayList<Store.FavouriteLocation>(10); // Erzeuge eine leere Liste
		}
		if (myStore.favcounters == null)
		{
			myStore.favcounters = new ArrayList<Store.Haeufigkeit>(10); // Erzeuge eine leere Liste
		}
		List<Store.FavouriteLocation> favs = myStore.favorits; // Liste aller Favoriten
		List<Store.Haeufigkeit> fcts = myStore.favcounters; // Liste aller Zaehler
		int anzahlfavorits = favs.size(); // Anzahl der Elemente in der Liste aller Favoriten
		int anzahlcounter = fcts.size(); // Anzahl der Elemente in der Liste aller Zaehler	
		for (int i = 0; i < anzahlfavorits; i++)
		{
			Store.FavouriteLocation loc = favs.get(i); // Lese das Element mit Index i aus der Favoritenliste
			if ( loc != null && loc.street!=null && loc.streetNumber!=null && loc.city!=null)
			{
				identifier = "" + loc.street + loc.streetNumber + loc.city;
				gefunden = false;
				for (int j = 0; j < anzahlcounter; j++)
				{
					Store.Haeufigkeit fct = fcts.get(j);
					if (fct != null)
					{
						if (fct.identifier.equals(identifier))
						{
							gefunden = true;
						}
					}
				}
				if (gefunden == false)
				{
					Store.Haeufigkeit newfavcounter = new Store.Haeufigkeit();
					newfavcounter.identifier = identifier;
					newfavcounter.counter = 1;
					myStore.favcounters.add(newfavcounter);
					Log.d(TAG, "Neu: " + newfavcounter.identifier + " auf " + newfavcounter.counter);
				}
			}
		}
		this.doStoreAppData();
		// sortFavorites sorts only if the two lists now have equal length; the save above happens
		// either way.
		this.sortFavorites();
	}

	/**
	 * Matches on nickId. An existing entry takes the new phone and nickname, and its lastTour
	 * moves forward only if the new tour is later. Otherwise a clone is appended. The list is
	 * created on first use, and the store is saved each time.
	 */
	public void doAddTaxi(Store.Taxi newTaxi)
	{
		Store.Taxi add = newTaxi.clone();
		boolean inList = false;
		Store myStore = this.getStore();
		if (myStore.taxis != null)
		{
			int count = myStore.taxis.size();
			for (int i = 0; i < count; i++)
			{
				Store.Taxi old = myStore.taxis.get(i);
				if (old.nickId.equals(add.nickId))
				{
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
		} else
		{
			myStore.taxis = new ArrayList<Store.Taxi>(10);
		}
		if (!inList)
		{
			myStore.taxis.add(add);
		}
		this.doStoreAppData();
	}

	private static final String STORE_FILE_NAME = "TaxiButtonData.xml";

	/**
	 * Public wrapper so activities can save after editing objects they got from getters such as
	 * getUserData or getFavouriteLocations.
	 */
	public void storeAppData()
	{
		this.doStoreAppData();
	}

	private void doStoreAppData()
	{
		// Nothing is written until the store has been loaded or created. The file is opened in
		// MODE_PRIVATE and fully rewritten on each save.
		if (this.store != null)
		{
			try
			{
				FileOutputStream fos = this.openFileOutput(STORE_FILE_NAME, MODE_PRIVATE);
				store.toXML(fos);
				fos.close();
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	private Store store;
	private TaxiService tService;
	private String deviceID;

	/**
	 * Loads the XML once and caches it. Any failure while opening or parsing, such as a missing
	 * file on first run, is printed and replaced by an empty Store, so callers never get null.
	 * After a parse failure the next save writes the empty data over the file.
	 */
	public Store getStore()
	{
		if (this.store == null)
		{
			Store newStore = null;
			try
			{
				FileInputStream fis = this.openFileInput(STORE_FILE_NAME);
				newStore = Store.parseXML(fis);
				fis.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			}

			if (newStore == null)
			{
				newStore = new Store();
			}
			this.store = newStore;
		}
		return this.store;
	}

	/**
	 * Cached after the first call. It uses TelephonyManager's device ID; when that is null or
	 * equals the fixed value tested below, it takes an ID from this class's own preferences file.
	 * On first use it generates 'Emulator' followed by the current millisecond time, and later
	 * runs reuse that same ID.
	 */
	public String getDeviceID()
	{
		if (this.deviceID == null)
		{
			TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
			this.deviceID = tm.getDeviceId();
			Log.i(TAG, "deviceID=" + this.deviceID);
			if (this.deviceID == null || this.deviceID.equals("000000000000000")) // Emulator oder keine Geraete-ID
			{
				// check if "Emulator ID" was stored in preferences before => use
				SharedPreferences pref = this.getSharedPreferences(this.getClass().getSimpleName(), 0);
				this.deviceID = pref.getString("deviceID", null);
				Log.i(TAG, "pref.deviceID=" + this.deviceID);
				if (this.deviceID == null) // emulator ID not yet generated =>
											// generate new one and store in
											// preferences
				{
					SharedPreferences.Editor ed = pref.edit();
					this.deviceID = "Emulator" + System.currentTimeMillis();
					ed.putString("deviceID", this.deviceID);
					ed.commit();
				}
			}
			Log.i(TAG, "deviceID=" + this.deviceID);
		}
		return this.deviceID;
	}
	
	public static final String TREE_NAME="dynoptions";
	
	/**
	 * The work is posted to the handler, which was created on the main thread, because it touches
	 * dialogs. Order matters: the busy dialog is dismissed and the slot freed before the response
	 * handler runs, so a handler can start a new visible call without the Error in
	 * doRequestServerCall. The yellow-card check runs last, for every reply.
	 */
	public void processServerResponse(ServerCall serverCall)
	{
		final ServerCall finalServerCall = serverCall;
		this.handler.post(new Runnable()
		{
			public void run()
			{
				if (finalServerCall == TaxiApplication.this.pendingServerCall)
				{
					// Only visible calls occupy the slot, and doRequestServerCall gives each of
					// them a busy dialog before storing it.
					finalServerCall.busyDialog.dismiss();
					TaxiApplication.this.pendingServerCall = null;
				}
				if (finalServerCall.responseHandler != null)
				{
					finalServerCall.responseHandler.handleServerResponse(finalServerCall);
				}

				TaxiApplication.this.doCheckYellowCard(finalServerCall.responseData);
			}
		});
	}

	/**
	 * Compares the server's count with the last one saved in preferences, which is 0 when none was
	 * saved. Any change is saved, but only an increase raises a notification: 1 to 2 notifies,
	 * while 2 to 1 only updates the saved value. Tapping the notification opens MessageActivity
	 * with the long title, message and button text as extras.
	 */
	private void doCheckYellowCard(TaxiButtonResponse response)
	{
		if (response != null && response.yellowCardCount != null)
		{
			int newYellowCardCount = response.yellowCardCount.intValue();
			SharedPreferences pref = this.getSharedPreferences(this.getClass().getSimpleName(), 0);
			int oldYellowCardCount = pref.getInt("yellowCardCount", 0);
			if (newYellowCardCount != oldYellowCardCount)
			{
				SharedPreferences.Editor ed = pref.edit();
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

					String ns = Context.NOTIFICATION_SERVICE;
					NotificationManager notificationManager = (NotificationManager) this.getSystemService(ns);

					Notification notification = new Notification(R.drawable.icon_push_notification, statusTitle, System.currentTimeMillis());
					// Hide the notification after its selected
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.defaults = Notification.DEFAULT_ALL;

					Intent notificationIntent = new Intent(this, MessageActivity.class)
														.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
														.putExtra("titel", longTitle)
														.putExtra("message", longMessage)
														.putExtra("button", longButton);
					// FLAG_UPDATE_CURRENT makes a later notification with request code 0 refresh
					// the extras of the existing PendingIntent instead of reusing the old ones.
					PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					notification.setLatestEventInfo(this, notificationTitle, notificationMessage, contentIntent);
					notificationManager.notify(NOTIFICATION_ID_YELLOW_CARD, notification);					
				}
			}
		}
	}

	/**
	 * With a foreground activity, the message appears as a plain dialog; otherwise it becomes a
	 * notification that opens MessageActivity. Each push notification uses the same ID, so it
	 * replaces the previous one.
	 */
	private void doHandlePushMessage(TaxiButtonResponse.PushMessage pushMsg)
	{
		Log.d(TAG, "doHandlePushMessage");
		if (this.myTopActivity != null)
		{
			new AlertDialog.Builder(this.myTopActivity)
							.setMessage(pushMsg.message)
							.setPositiveButton(R.string.Button_OK, null)
							.show();
		} else
		{
			CharSequence statusTitle = this.getText(R.string.Notification_StatusTitle_TAXI_PUSH);

			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager notificationManager = (NotificationManager) this.getSystemService(ns);

			Notification notification = new Notification(R.drawable.icon_push_notification, statusTitle, System.currentTimeMillis());
			// Hide the notification after its selected
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_ALL;

			Intent notificationIntent = new Intent(this, MessageActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
																				.putExtra("titel", this.getText(R.string.Notification_AlertTitle_TAXI_PUSH))
																				.putExtra("message", pushMsg.message)
																				.putExtra("button", this.getText(R.string.Button_OK));
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			notification.setLatestEventInfo(this, this.getText(R.string.Notification_StatusTitle_TAXI_PUSH), pushMsg.message, contentIntent);
			notificationManager.notify(NOTIFICATION_ID_TAXI_PUSH, notification);
		}
	}

	/**
	 * Posts to the main thread, because dialogs and myTopActivity must be used there.
	 */
	public void processPushMessage(final TaxiButtonResponse.PushMessage pushMsg)
	{
		this.handler.post(new Runnable()
		{
			public void run()
			{
				TaxiApplication.this.doHandlePushMessage(pushMsg);
			}
		});
	}

	/**
	 * Reconnect delay in milliseconds for the push connection; a successful connection resets it
	 * to 0.
	 */
	private int retryPushConnectionDelay;

	/**
	 * On connect, it clears the push error notification, resets the delay and starts the
	 * keep-alive timer at its normal interval. On a lost connection with a push account, the delay
	 * grows by one minute per failure up to 30 minutes (1, 2, 3 … 30, 30), becomes the timer's
	 * next delay, and the permanent availability notification is cancelled.
	 */
	private void doHandlePushConnectionEvent(boolean isConnected)
	{
		Log.d(TAG, "doHandlePushConnectionEvent isConnected=" + isConnected);
		
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		if (isConnected)
		{
			notificationManager.cancel(NOTIFICATION_ID_PUSH_ERROR);
			this.retryPushConnectionDelay = 0;
			this.tService.startKeepAliveTimer(TaxiService.PUSH_KEEP_ALIVE_INTERVALL);
		} else
		{
			if (this.getPushRegistrationData() != null)
			{
				this.retryPushConnectionDelay += 60 * 1000; // 1 min
				if (this.retryPushConnectionDelay > 30 * 60 * 1000) // 30 min
				{
					this.retryPushConnectionDelay = 30 * 60 * 1000;
				}
				Log.d(TAG, "try reconnect in after=" + this.retryPushConnectionDelay);
				if (this.tService != null)
				{
					this.tService.startKeepAliveTimer(this.retryPushConnectionDelay);
				}

				notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
				
				Notification notification = new Notification(R.drawable.ic_push_error, this.getText(R.string.Notification_StatusTitle_PUSH_ERROR),
						System.currentTimeMillis());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;

				Intent notificationIntent = new Intent(this, TaxiService.class);
				PendingIntent contentIntent = PendingIntent.getService(this, 0, notificationIntent, 0);

				notification.setLatestEventInfo(this, this.getText(R.string.Notification_Title_PUSH_ERROR), this.getText(R.string.Notification_Message_PUSH_ERROR),
						contentIntent);
			}
		}
	}

	/**
	 * FLAG_ONGOING_EVENT keeps the notification in the status bar until this method is called with
	 * false and cancels it. Tapping it opens MainActivity.
	 */
	public void showPermanentPushNotification(boolean show)
	{
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		if (show)
		{
			Notification notification = new Notification(R.drawable.icon_push_notification, this
					.getText(R.string.Notification_StatusTitle_PUSH_AVAILABLE), 0L);
			notification.flags |= Notification.FLAG_ONGOING_EVENT;

			Intent notificationIntent = new Intent(this, MainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

			notification.setLatestEventInfo(this, this.getText(R.string.Notification_Title_PUSH_AVAILABLE), this.getText(R.string.Notification_Message_PUSH_AVAILABLE),
					contentIntent);
			notificationManager.notify(NOTIFICATION_ID_PUSH_AVAILABLE, notification);
		} else
		{
			notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
		}
	}

	/**
	 * Posts to the main thread like the other service callbacks, so connection handling and
	 * notification updates happen in order with them.
	 */
	public void processPushConnectionEvent(final boolean isConnected)
	{
		this.handler.post(new Runnable()
		{
			public void run()
			{
				TaxiApplication.this.doHandlePushConnectionEvent(isConnected);
			}
		});
	}

	/**
	 * Stores the service reference and sends any visible call that was stored while the service
	 * was down, which completes the path begun in doRequestServerCall. Hidden calls and HTTP
	 * requests made in that time are not sent again.
	 */
	public void processServiceCreated(TaxiService service)
	{
		Log.i(TAG, "onServiceConnected");
		this.tService = service;

		if (this.pendingServerCall != null)
		{
			this.tService.sendRequest(this.pendingServerCall);
		}
	}

	/**
	 * Returns the push data saved at registration, or null when there is none.
	 * doHandlePushConnectionEvent and processServiceDestroyed act only when it is non-null.
	 */
	public TaxiButtonResponse.AndroidPushRegistrationData getPushRegistrationData()
	{
		Store myStore = this.getStore();
		
		if (myStore.userData != null && myStore.userData.androidPushRegistrationData != null)
		{
			Log.d(TAG,"deviceid:"+myStore.userData.androidPushRegistrationData.deviceid); 
			Log.d(TAG,"server:"+myStore.userData.androidPushRegistrationData.xmppserver);
			Log.d(TAG,"service:"+myStore.userData.androidPushRegistrationData.xmppservice);
			Log.d(TAG,"id:"+myStore.userData.androidPushRegistrationData.xmppid);
			Log.d(TAG,"port:"+myStore.userData.androidPushRegistrationData.xmpport); 
			return myStore.userData.androidPushRegistrationData;
		}
		return null;
	}

	/**
	 * Drops the reference, so later requests start the service again. If a push account exists,
	 * the loss runs through the disconnect handling.
	 */
	public void processServiceDestroyed()
	{
		this.tService = null;
		if (this.getPushRegistrationData() != null)
		{
			this.doHandlePushConnectionEvent(false);
		}
	}

	/**
	 * Takes the first provider whose last-known fix is not exactly (0,0) and reverse-geocodes it
	 * with the platform Geocoder. When no address is found or the lookup throws, it falls back to
	 * a coordinates-only location with accuracy in whole metres. Only that first usable provider
	 * is tried, in getAllProviders order, and null is returned when no provider has a fix.
	 */
	public Store.FavouriteLocation getCurrentLocation()
	{
		Store.FavouriteLocation currentLoc = null;
		LocationManager lman = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = lman.getAllProviders();
		for (String provider : providers)
		{
			Location loc = lman.getLastKnownLocation(provider);
			if (loc == null || (loc.getLongitude() == 0.0 && loc.getLatitude() == 0.0))
			{
				continue;
			}
			Geocoder coder = new Geocoder(this.getApplicationContext());
			try
			{
				List<Address> results = coder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
				if (results != null && results.size() > 0)
				{
					Address address = results.get(0);
					currentLoc = Store.makeFavouriteLocation(address);
				}
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			if (currentLoc == null)
			{
				// keine Adresse gefunden => nur Koordinaten verwenden
				currentLoc = new Store.FavouriteLocation();
				currentLoc.accuracy = (int) loc.getAccuracy();
				currentLoc.latitude = loc.getLatitude();
				currentLoc.longitude = loc.getLongitude();
			}
			break;
		}
		return currentLoc;
	}
  
	/**
	 * Tags for ServerCall.requesttype; calls that set none keep ERequestTypeOther.
	 */
	public static final int  ERequestTypeTaxiCall=1;
	public static final int  ERequestTypePollingTaxi=2;
	public static final int  ERequestTypeRegistration=3;
	public static final int  ERequestTypeOther=-1;
	
	public static final int ResponseType_Radar = 1;
	// Types for HTTP Requests
	public static final int RequestType_YahooReverseGeocoding = 0; 
	public static final int RequestType_OSMReverseGeocoding = 1; 
	public static final int RequestType_YahooGeocoding = 2; 
	public static final int RequestType_OSMGeocoding = 3; 
	
	/**
	 * Created while the Application is constructed on the main thread, so the runnables posted to
	 * it run on the UI thread.
	 */
	public final Handler handler = new Handler();
	public DataManager datamanager = new DataManager();
	final String YAHOOAPPID = new String("YOUR_YAHOO_APP_ID");
	/**
	 * Shared by the geocoding request builders, which read street, number and city from it;
	 * onCreate seeds its coordinates.
	 */
	public static com.elledor.tb83.Store.FavouriteLocation currentLocation = new Store.FavouriteLocation();
	
	/**
	 * Returns null instead of throwing when the key is missing or its value cannot be read as a
	 * string. attachOptionsToRoot relies on this to skip unanswered widgets.
	 */
	public String getJSONString(JSONObject job, String key)
		{
			String result;
		    try
		    {
				result = job.getString(key);
			} catch (JSONException e)
			{
				e.printStackTrace();
				result=null;
			}
			return result;
		}

}
