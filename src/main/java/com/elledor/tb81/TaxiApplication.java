/*
 * Holds the taxi app's process-wide state and connects screens, the background TaxiService and the
 * persistent Store. Each start* method builds a ServerCall. The call is sent either as the single
 * visible call, with a busy dialog kept in pendingServerCall, or as a hidden call, and
 * TaxiService.sendRequest transmits it. Replies come back through processServerResponse, which
 * moves to the UI thread before the call's responseHandler checks transport errors and then
 * response errors. Geocoding requests take a separate route: doHttpRequest, then the service, then
 * parseHTTPResponse, which broadcasts the raw JSON. Activities report resume and pause so that
 * myTopActivity tracks the foreground screen for dialogs. Favourites, taxi history and credentials
 * live in one Store, which is loaded lazily and rewritten whole to a private XML file.
 */
package com.elledor.tb81;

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

import com.elledor.tb81.activities.MainActivity;
import com.elledor.tb81.activities.MessageActivity;
import com.elledor.tb81.activities.OverviewActivity;
import com.elledor.tb81.activities.RegistrationActivity;
import com.elledor.tb81.activities.SplashActivity;
import com.elledor.tb81.activities.TaxiWaehlenActivity;
import com.elledor.tb81.service.TaxiButtonRequest;
import com.elledor.tb81.service.TaxiButtonResponse;
import com.elledor.tb81.service.TaxiService;
import com.elledor.tb81.utils.DateConversion;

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
 * Reached from any Context through getInstance. The static fields below, such as currentLocation,
 * zipcode and flagPolling, are shared by the whole process rather than held per instance.
 */
public final class TaxiApplication extends Application {
	/**
	 * Constant true, so every `if (DEBUG)` log line in this class runs.
	 */
	public static final boolean DEBUG = true;
	/**
	 * Name of the preferences file returned by getSharedPreferences(). The device ID and the
	 * yellow card count are kept in a different file, named after the class's simple name.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";

	public DataManager	datamanager = new DataManager();
	/**
	 * Built with no Looper argument, so it binds to the thread that constructs the Application,
	 * which is the main thread. Runnables posted to it by processServerResponse,
	 * processPushMessage, processPushConnectionEvent and makeSplashInvisible therefore run on the
	 * UI thread.
	 */
	public final Handler handler = new Handler();
	/**
	 * Action strings used by parseHTTPResponse. Forward-geocoding replies go out under
	 * BROADCASTGEO and reverse-geocoding replies under BROADCASTREVGEO, each with the unparsed
	 * body in the extra "jsonstring".
	 */
	public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
	public static final String ACTION_BROADCASTREVGEO = "com.elledor.taxibutton.intent.action.BROADCASTREVGEO";

	/**
	 * Set to true by onCreate and resetRadarInfo and to false by stopRadarInfo. getRadarInfo reads
	 * it to decide whether to clear m_RadarRunning.
	 */
	private boolean m_AllowRadar;

    // Tags for registrating and processing server calls
    public static final int ERequestTypeOther = -1;
    /**
     * Stored in ServerCall.requesttype. Calls that never set it, such as the favourite, misuse and
     * abort requests, keep ERequestTypeOther.
     */
    public static final int ERequestTypeTaxiCall = 1;
    public static final int ERequestTypePollingTaxi = 2;
    public static final int ERequestTypeRegistration = 3;

    /*
	 * Called when the application is starting, before any activity, service, or
     * receiver objects (excluding content providers) have been created.
	 */
	@Override
	public void onCreate() {
		// The order matters. Static defaults are seeded first, then getStore loads the XML file so
		// later getters find it cached, then the service is started so that tService can be filled
		// by processServiceCreated before most requests.
		super.onCreate();
		Log.i(TAG, "onCreate()");

		// Startwerte für Position, Radarreichweite und Postleitzahl
		currentLocation.latitude = 53.0;
		currentLocation.longitude = 10.0;

        // These statics are reset here each time the process starts, so values assigned elsewhere
        // do not survive a restart.
        radarreichweite = 7;
        zipcode = 22111;

		m_AllowRadar = true;
		m_RadarRunning = false;
		// APP Data
		getStore();
		doStartService();
		
		// Resolves the device ID at startup. When the fallback ID is needed, it is generated and
		// saved to preferences now rather than at the first request.
		String devid = getDeviceID();
		if(DEBUG) Log.d(TAG, ""+devid);
	}

	/**
	 * Overload with no arguments that returns the PREFS_NAME file in private mode. It is separate
	 * from the class-named file that getDeviceID and doCheckYellowCard use.
	 */
	public SharedPreferences getSharedPreferences() {
		// Restore preferences
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return settings;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		if (DEBUG)
			Log.d(TAG, "Terminating App");
		stopRadarInfo();
	}

	/**
	 * Repeated calls do not create a second service instance; a running service just receives
	 * another start command. This is why the request paths can call it whenever tService is still
	 * null.
	 */
	private void doStartService() {
		Log.i(TAG, "doStartService");
		startService(new Intent(this, TaxiService.class));
	}

	/**
	 * Has an effect only while m_AllowRadar is false, and then only resets m_RadarRunning. When
	 * radar is allowed it does nothing.
	 */
	public void getRadarInfo() {
		if (!m_AllowRadar) {
			if(DEBUG) Log.d(TAG, "getRadarInfo blocked");
			m_RadarRunning = false;
		}
	}

	public void resetRadarInfo() {
		if(DEBUG) Log.d(TAG, "resetRadarInfo");
		m_AllowRadar = true;
	}

	public void stopRadarInfo() {
		if(DEBUG) Log.d(TAG, "stopRadarInfo");
		m_AllowRadar = false;
	}	
	
	/**
	 * Static entry point for activities. It resolves the Application through the activity's
	 * context and delegates to the instance method.
	 */
	public static void startSplashActivity(Activity activity) {
		TaxiApplication self = getInstance(activity);
		self.doStartSplashActivity();
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because this starts an activity from the Application
	 * context rather than from an Activity. CLEAR_TOP finishes anything stacked above an existing
	 * SplashActivity, so the splash comes forward instead of a second copy.
	 */
	private void doStartSplashActivity() {
		startActivity((new Intent(this, SplashActivity.class)).addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

    /**
     * This variable keeps track of the currently pending server call.
     */
    ServerCall pendingServerCall;
    /**
     * Sends the one visible server call. The caller must make sure no other visible call is
     * pending. The dialog is built on pendingActivity and cannot be cancelled, so it stays until
     * processServerResponse dismisses it. pendingServerCall is set even when the send is deferred.
     */
    private void doRequestServerCall(ServerCall newServerCall) {
        // Error is unchecked and nothing here catches it, so a second visible call started before
        // the first reply arrives ends in an uncaught throwable.
        if (pendingServerCall != null)
            throw new Error("this.pendingServerCall!=null");

        // show busy dialog
        if (newServerCall != null) {
            AlertDialog.Builder adb = new AlertDialog.Builder(newServerCall.pendingActivity);
            adb.setCancelable(false);
            // A literal message takes precedence. The resource id is used only when
            // busyDialogMessage is null.
            if (newServerCall.busyDialogMessage != null)
                adb.setMessage(newServerCall.busyDialogMessage);
            else
                adb.setMessage(newServerCall.busyDialogMessageResId);
            newServerCall.busyDialog = adb.show();
        }

        // send request to server
        if (tService == null) {
            Log.i(TAG, "doRequestServerCall this.tService==null");
            doStartService();
        }else{
            tService.sendRequest(newServerCall);
        }
        pendingServerCall = newServerCall;
    }

    /**
     * Handlers:
     * - startRegistration
     * - startGetTaxis
     * - startCallTaxi
     * - startSetUserData
     * - startTaxiEvaluate
     */

	public void doRequestYahooReverseGeocoding(double lat, double lng) {

		// The coordinates are concatenated with Double's default text form, so lat 53.0 and lng
		// 10.0 give "location=53.0,10.0". The reply comes back through parseHTTPResponse as
		// RequestType_YahooReverseGeocoding.
		String request = new String("https://where.yahooapis.com/geocode?location=" + lat + "," + lng + "&flags=J&gflags=R&appid="
				+ YAHOOAPPID);

        doHttpRequest(request, RequestType_YahooReverseGeocoding);
	}

	public void doRequestOSMReverseGeocoding(double lat, double lng) {

		// Same reverse lookup against the OpenStreetMap Nominatim endpoint. Its reply is broadcast
		// under the same REVGEO action as the Yahoo one, so receivers must handle both JSON
		// shapes.
		String request = new String("https://nominatim.openstreetmap.org/reverse?format=json&lat=" + lat + "&lon=" + lng
				+ "&zoom=18&addressdetails=1");

        doHttpRequest(request, RequestType_OSMReverseGeocoding);
	}

	/**
	 * Builds the forward-geocoding query from the shared currentLocation. street must be non-null,
	 * because replaceAll is called on it directly.
	 */
	public void doRequestYahooGeocoding() {
		if(DEBUG) Log.d(TAG, "doRequestYahooGeocoding");
		String street = currentLocation.street.replaceAll(" ", "+");

		if(DEBUG) Log.d(TAG, "Street: " + street);
		if(DEBUG) Log.d(TAG, "Streetnumber: " + currentLocation.streetNumber);
		if(DEBUG) Log.d(TAG, "City: " + currentLocation.city);

        // Building the request
		String request = new String("https://where.yahooapis.com/geocode?house=" + currentLocation.streetNumber + "&street="+ street + "&city="
				+ currentLocation.city + "&country=DE&flags=J&appid=" + YAHOOAPPID);
		// Second pass over the whole URL. It also turns spaces in streetNumber and city into '+',
		// which the first pass on street alone did not cover.
		request = request.replaceAll(" ", "+");

		if(DEBUG) Log.d(TAG, "Request: " + request);

        doHttpRequest(request, RequestType_YahooGeocoding);
	}

	public void doRequestOSMGeocoding() {

		if(DEBUG) Log.d(TAG, "doRequestOSMGeocoding");
		if(DEBUG) Log.d(TAG, "Streetnumber" + currentLocation.streetNumber);
		// Building the address string
		String address_string = currentLocation.street + "+" + currentLocation.streetNumber + "+" + currentLocation.city;
		address_string = address_string.replace(" ", "+");

		if(DEBUG) Log.d(TAG, "Adress: " + address_string);
		
		// Building the request
		String request = new String("https://nominatim.openstreetmap.org/search?q=" + address_string + "&format=json");
		if(DEBUG) Log.d(TAG, "Request: " + request);

        doHttpRequest(request, RequestType_OSMGeocoding);
	}

	/**
	 * A hidden call shows no dialog and is not recorded in pendingServerCall. So when tService is
	 * null, only the service is started, and processServiceCreated will not resend this call.
	 */
	private void doRequestHiddenServerCall(ServerCall newServerCall) {
		// send request to server
		if (tService == null) {
			Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
			doStartService();
		} else {
			tService.sendRequest(newServerCall);
		}
	}

	/**
	 * Raw HTTP requests use the same deferral rule as hidden calls: with no service the request is
	 * not kept. type must be one of the RequestType_* codes for parseHTTPResponse to route the
	 * reply.
	 */
	private void doHttpRequest(String request, int type) {
		// send request to server
		if (tService == null) {
			Log.i(TAG, "doRequestHiddenServerCall this.tService==null");
			doStartService();
		} else {
			tService.sendHttpRequest(request, type);
		}
	}

	/**
	 * Does no parsing itself; it only forwards the response text as a broadcast chosen by type. A
	 * type outside the four RequestType_* codes matches neither branch, and nothing is sent.
	 */
	public void parseHTTPResponse(String response, int type) {
		// parse response data

		if(type == RequestType_YahooReverseGeocoding || type == RequestType_OSMReverseGeocoding) {
			if(DEBUG) Log.d(TAG, "Yahoo oder OSM Reverse Geocoding");

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(TaxiApplication.ACTION_BROADCASTREVGEO);
			broadcastIntent.putExtra("jsonstring",response);
			sendBroadcast(broadcastIntent);
		}

		if(type == RequestType_YahooGeocoding || type == RequestType_OSMGeocoding) {
			if(DEBUG) Log.d(TAG, "Yahoo oder OSM Geocoding");
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(TaxiApplication.ACTION_BROADCASTGEO);
			broadcastIntent.putExtra("jsonstring",response);
			sendBroadcast(broadcastIntent);
		}
    }

	/**
	 * Registered means the stored user data has both a non-empty userId and a non-empty password.
	 * A missing Store, user data or either string counts as unregistered.
	 */
	private boolean doCheckIsRegistered() {
		Store store = getStore();
		if (store == null
				|| store.userData == null
				|| store.userData.userId == null
				|| store.userData.password == null
				|| store.userData.userId.length() == 0
				|| store.userData.password.length() == 0)
			return false;

		return true;
	}
	
	/**
	 * The calling activity is finished before RegistrationActivity starts, so Back from
	 * registration does not return to a screen that needs an account.
	 */
	private void doStartRegistrationActivityIfNeeded(Activity pendingActivity) {
		if (!doCheckIsRegistered()) {
			pendingActivity.finish();
			startActivity((new Intent(this, RegistrationActivity.class))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
	}

	/**
	 * Registered users just get the service started again. Unregistered users are sent to
	 * registration, and their current activity is closed.
	 */
	public void handleMainActivityStart(Activity pendingActivity, boolean doPerformVesionCheck) {
		if (!doCheckIsRegistered()) {
			doStartRegistrationActivityIfNeeded(pendingActivity);
		} else {
			doStartService();
		}
	}

	
	/**
	 * Dismissible dialog whose OK button has no listener, so the app keeps running after it
	 * closes.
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
	 * The dialog cannot be dismissed with Back, and its OK button leaves the app for the home
	 * screen through MyStartHomeScreenClickListener.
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
     * Inner (non-static) class so that onClick can reach the enclosing instance's
     * doStartHomeScreen.
     */
    class MyStartHomeScreenClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            doStartHomeScreen();
        }
    }

	/**
	 * Brings the launcher to the front. Then it finishes the recorded top activity, if any, so
	 * that screen is gone when the user returns. With myTopActivity null, only the launcher is
	 * started.
	 */
	private void doStartHomeScreen() {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		if (myTopActivity != null)
			myTopActivity.finish(); // this activity can't be part of the new
									// taskstack -> finish here.
	}

	/**
	 * Parses the ISO time and formats it with the pattern held in resIdTimeFormat. On a
	 * ParseException the raw string is used unchanged, so input "later" ends up in the message as
	 * "later". The message resource is then used as a format with that text as its only argument.
	 */
	private String doGetTextWithDate(int resIdMessage, int resIdTimeFormat, String isoTimeString) {
		String dateString = isoTimeString;
		try {
			Date date = DateConversion.convertFromIsoTimeString(isoTimeString);
			SimpleDateFormat df = new SimpleDateFormat(getText(resIdTimeFormat).toString());
			dateString = df.format(date);
		} catch (ParseException e) {
		}
		
		String message = String.format(getText(resIdMessage).toString(), dateString);
		return message;
	}
	
	/**
	 * The red card is shown only while some screen is in front; in the background it is just
	 * logged. OK sends the user to the home screen, and the dialog cannot be dismissed otherwise.
	 */
	private void doShowError_RedCard(String isoTimeString) {
        Activity topActivity = myTopActivity;
        if (topActivity == null) {
            Log.d(TAG, "ignore RedCard in back ground");
        } else {
            String message = doGetTextWithDate(R.string.Alert_UserLockedTill_Message,
                    R.string.Alert_UserLockedTill_TimeFormat, isoTimeString);

            new AlertDialog.Builder(topActivity)
                    .setTitle(R.string.Alert_UserLockedTill_Title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.Button_OK, new MyStartHomeScreenClickListener())
                    .show();
        }
    }

	/**
	 * Check @link{ServerCall#transportError} for errors. If an error occurs:
	 * popup an alert dialog to show the problem. In case of an error the
	 * application will be terminated after pressing on OK
	 * 
	 * @param serverCall
	 * @return if an error occurred
	 */
	private boolean doTestTransportErrorAndShowErrorDialog(ServerCall serverCall) {
		// Any value other than NO_ERROR leads to the exit dialog, which shows the enum name under
		// the generic internal-error text.
		if (serverCall.transportError != ServerCall.TransportError.NO_ERROR) {
			doShowErrorDialogAndExit(serverCall.pendingActivity,
					getText(R.string.Alert_InternalError_Title).toString(),
					getText(R.string.Alert_InternalError_Message).toString() + "\n"
							+ serverCall.transportError.toString());
			return true;
		}

        // Red card error in the response (e.g. answer to a taxi call)
        if (serverCall.responseData != null && serverCall.responseData.error != null) {
            TaxiButtonResponse.ErrorCodes error = TaxiButtonResponse.ErrorCodes.fromInt(serverCall.responseData.error.errorid);

            if (error != null) {
                switch (error) {
                    case USER_LOCKED:
                        doShowError_RedCard(serverCall.responseData.error.value);
                        return true;
                    default:
                        break;
                }
            }
        }

		return false;
	}

	/**
	 * Turns the field name the server reports into a screen label for the message. The dest* names
	 * reuse the same labels as the pickup fields, so "deststreet" shows the Street label. An
	 * unmatched name such as "foo" is inserted as "foo".
	 */
	private String doFormatWithLocalizedFieldName(int msgResId, String xmlFieldName) {
		String localizedFieldName;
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

		if (localizedFiledResId != 0)
			localizedFieldName = getText(localizedFiledResId).toString();
		else
			localizedFieldName = xmlFieldName;

		String msg = String.format(getText(msgResId).toString(), localizedFieldName);
		return msg;
	}

	/**
	 * Check for errors in the response. If an error occurs: show error (and
	 * exit app if required)
	 * 
	 * @param serverCall
	 * @note: Caller must ensure that {@link #doTestTransportErrorAndShowErrorDialog(ServerCall)} returned false !
	 * @return if an error occurred
	 */
	private boolean doTestResponseErrorAndShowErrorDialog(ServerCall serverCall, boolean isAsyncRequest) {
		// A missing response is turned into ERROR_PARSE_RESPONSE and reported through the
		// transport path, so it ends with the exit dialog.
		TaxiButtonResponse r = serverCall.responseData;

		if (r == null) {
			serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
			doTestTransportErrorAndShowErrorDialog(serverCall);
			return true;
		}

		if (r.error != null) {
			String title = null;
			String msg = null;
			// An errorid the enum does not know always leads to the exit dialog, showing the raw
			// id and value.
			TaxiButtonResponse.ErrorCodes error = TaxiButtonResponse.ErrorCodes.fromInt(r.error.errorid);
			if (error == null) {
				doShowErrorDialogAndExit(serverCall.pendingActivity,
						getText(R.string.Alert_InternalError_Title).toString(),
						getText(R.string.Alert_InternalError_Message).toString()
								+ "\nid=" + r.error.errorid + "\n" + r.error.value);
				return true;
			}
			
			// The default exit behaviour follows isAsyncRequest. Every caller shown passes false,
			// so the exit dialog comes only from the codes below that force it, from unknown ids,
			// and from USER_LOCKED's own dialog.
			boolean exitOnError = isAsyncRequest;
			boolean skipTitle = false;
			int titleResId = 0;
			int msgResId = 0;
			switch (error) {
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
					// For these two codes, error.value carries the server's field name, and
					// doFormatWithLocalizedFieldName turns it into a label.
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
					// The text is built here, so msgResId stays 0. That is fine because msg is
					// already non-null when the fallback below is checked.
					msg = doGetTextWithDate(R.string.Alert_ToManyUnansweredRequests_Message,
							R.string.Alert_ToManyUnansweredRequests_TimeFormat,
							serverCall.responseData.error.value);
					exitOnError = true;
					break;
				default:
					break;
			}

			// A code that hits the default branch leaves titleResId at 0 and falls back to the
			// internal-error title.
			if (!skipTitle) {
				if (titleResId == 0)
					titleResId = R.string.Alert_InternalError_Title;
				title = getText(titleResId).toString();
			}
			// For the default branch, both the resource id and msg are unset. The message then
			// lists the enum name, the numeric id and the value.
			if (msg == null) {
				if (msgResId != 0)
					msg = getText(msgResId).toString();
				else {
					// unexpected
					msg = getText(R.string.Alert_InternalError_Message).toString()
							+ "\nid=" + error + "\n" + r.error.errorid + "\n" + r.error.value;
				}
			}
			if (exitOnError)
				doShowErrorDialogAndExit(serverCall.pendingActivity, title, msg);
			else
				doShowErrorDialog(serverCall.pendingActivity, title, msg);
			return true;
		}

		return false;
	}

	/**
	 * The cast relies on the application context being this class. If it is not, the cast throws
	 * ClassCastException.
	 */
	public static TaxiApplication getInstance(Context context) {
		return ((TaxiApplication) context.getApplicationContext());
	}

	/**
	 * Creates user data lazily and pre-fills phone from the SIM line number, which may be null.
	 * The new object is only written to the file at the next doStoreAppData.
	 */
	public Store.UserData getUserData() {
		final Store store = getStore();
		if (store.userData == null) {
			// Help for user to enter phone number
			TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			store.userData = new Store.UserData();
			store.userData.phone = tm.getLine1Number();
		}
		return store.userData;
	}

	private PowerManager.WakeLock pushWakeLock;
	
	/**
	 * Holds at most one partial wake lock. Repeated true calls do nothing once it is held, and
	 * false releases it only if held. Each change also registers or unregisters the service's
	 * receiver, so tService must be set when this runs.
	 */
	public void setWakeLock(boolean lock) {
		if (lock) {
			if (pushWakeLock == null) {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				pushWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				pushWakeLock.acquire();
				tService.registerReceiver();
				if (TaxiApplication.DEBUG) Log.d(TAG, "!!!!!!!!!!!!!!pushWakeLock active!");
			}
		} else {
			if (lock == false && pushWakeLock != null) {
				pushWakeLock.release();
				pushWakeLock = null;
				tService.unregisterReceiver();
			}
		}
	}

	/**
	 * Returns the Store's own list, not a copy, and it is null until a favourite has been added or
	 * checkFavListCompatibility has run.
	 */
	public List<Store.FavouriteLocation> getFavouriteLocations() {
		Store store = getStore();
		return store.favorits;
	}
	
	/**
	 * Sorts the stored list in place, ascending by lastTour, then reverses it. Tours on days 1, 3
	 * and 2 end up as 3, 2, 1. Every entry needs a non-null lastTour for compareTo, and the new
	 * order is written with the next doStoreAppData.
	 */
	public List<Store.Taxi> getTaxiHistory() {
		Store store = getStore();
		if (store.taxis != null) {
			java.util.Collections.sort(store.taxis, new Comparator<Store.Taxi>() {
				@Override
				public int compare(Store.Taxi t1, Store.Taxi t2) {
					// sort by time of the last tour with this taxi
					return t1.lastTour.compareTo(t2.lastTour);
				}
			});
			// newest first
			java.util.Collections.reverse(store.taxis);
		}
		
		return store.taxis;
	}
	
	public static final String TREE_NAME = "dynoptions";

	/**
	 * File in the app's private storage. doStoreAppData writes it and getStore reads it.
	 */
	private static final String STORE_FILE_NAME = "TaxiButtonData.xml";
	/**
	 * Cache for getDeviceID. It is filled on first use and never cleared.
	 */
	private String deviceID;

	/**
	 * This activity is registered as the current top activity. Do not regard
	 * this activity as being paused.
	 */
	Activity myTopActivity;

	/**
	 * This variable keeps track of the delay interval for the next retry to
	 * setup a push connection with the server. Starts with 1min, increase up to
	 * 30min in 1min steps.
	 */
	private int retryPushConnectionDelay;

	/**
	 * Called by top activities when they are paused resp. stopped.
	 * 
	 * @param activity
	 */
	public static void handleTopActivityPaused(Activity activity) {
		// Clears the field only if the pausing activity is the one recorded. A pause that arrives
		// after another activity's resume therefore leaves the newer activity in place.
		TaxiApplication self = getInstance(activity);
		if (DEBUG) Log.d(TAG, "handleTopActivityPaused");

		if (self.myTopActivity == activity) {
			self.myTopActivity = null;
			if (DEBUG) Log.d(TAG, "myTopActivity = null");
		}
	}
	
	/**
	 * Called by top activities when they are resumed resp. started.
	 * 
	 * @param activity
	 */
	public static void handleTopActivityResumed(Activity activity) {
		// Overwrites the field unconditionally, so the most recently resumed activity is the
		// target for dialogs, red cards and push messages.
		TaxiApplication self = getInstance(activity);
		// keep reference to the current top activity
		self.myTopActivity = activity;
		if (DEBUG) Log.d(TAG, "handleTopActivityResumed");
		if (DEBUG) Log.d(TAG, "FlagPolling: " + flagPolling);
	}

	/**
	 * Store the app specific data (accounts, favorites, address, ...)
	 * persistently
	 */
	private Store store;
	/**
	 * Null until processServiceCreated runs and null again after processServiceDestroyed. The
	 * request methods test it before sending.
	 */
	private TaxiService tService;

	/**
	 * Extension Point for starting new activities during server processing.
	 * Implementation should call startActivity() or similar.
	 */
	interface ServerResponseHandler {
		/**
		 * Called on the UI thread from processServerResponse, after any busy dialog has been
		 * dismissed.
		 */
		void handleServerResponse(ServerCall serverCall);
	}

	/**
	 * Class encapsulating all information needed for an asynchronous or
	 * synchronous call of the server.
	 * 
	 * Caller must set: [originalRequestData], [requestData], pendingActivity,
	 * [responseData], [busyDialogMessage], [busyDialogMessageResId],
	 * [responseHandler]
	 * 
	 * Caller responseHandler must set: [transportError: NO_ERROR]
	 */
    public static class ServerCall {
        /**
         * The caller's own object, such as UserData or TaxiEvaluate, kept so the handler can cast
         * it back. requestData may be a clone carrying credentials.
         */
        Object originalRequestData;
        public TaxiButtonRequest.RequestBase requestData;
        Activity pendingActivity;

        /**
         * Some starters preset this to an empty response. Error handling reads its error element
         * and yellowCardCount.
         */
        public TaxiButtonResponse responseData;

        public enum TransportError {
            NO_ERROR, CANCELED,
            /**
             * Error not categorized
             */
            GENERAL_ERROR,
            /**
             * error creating request XML
             */
            ERROR_PREPARE_REQUEST,
            /**
             * errors connecting with server (include abort on timeout at client
             * side)
             */
            ERROR_CONNECT,
            /**
             * error transfer/reading response bytes
             */
            ERROR_TRANSFER,
            /**
             * error parsing the response
             */
            ERROR_PARSE_RESPONSE
        };

        /**
         * Compared against NO_ERROR by doTestTransportErrorAndShowErrorDialog. Any other value
         * leads to the exit dialog.
         */
        public TransportError transportError;

        /**
         * Set only by doRequestServerCall and dismissed in processServerResponse when this is the
         * pending call.
         */
        AlertDialog busyDialog;
        String busyDialogMessage;
        int busyDialogMessageResId;

        ServerResponseHandler responseHandler;
        /**
         * Pretty-printed request XML including the dynamic options. Only startTaxiEvaluate fills
         * it, and it stays null if re-parsing fails.
         */
        public String xmlstring;
        /**
         * Defaults to ERequestTypeOther for calls whose starter does not tag them.
         */
        public int requesttype = TaxiApplication.ERequestTypeOther;
    }

	/**
	 * Values in milliseconds, so 15000 is 15 seconds. Interval_CheckContract, 4000 ms, is also the
	 * splash delay used by makeSplashInvisible.
	 */
	public static final int TimeoutInterval = 15000;

	public static final int Interval_RadarRequest = 5000;

	public static final int Interval_PositionRequest = 5000;

	public static final int Interval_CheckContract = 4000;

	public static int advanced_time = 7;

	/**
	 * Only logged in this class, in handleTopActivityResumed.
	 */
	public static int flagPolling = 0;

	public static int radarreichweite;
	public static int zipcode;

    /**
     * Read by skipSplashActivity. While false, the delayed splash timer does nothing.
     */
    public static boolean splashactive	= false;

    private boolean m_RadarRunning;

	private long timeLastVersionCheck;
	
	/**
	 * Codes for raw HTTP requests, numbered independently of the ERequestType* tags.
	 * parseHTTPResponse groups 0 and 1 as reverse geocoding and 2 and 3 as forward geocoding.
	 */
	public static final int RequestType_YahooReverseGeocoding = 0;
	public static final int RequestType_OSMReverseGeocoding = 1;
	public static final int RequestType_YahooGeocoding = 2;
	public static final int RequestType_OSMGeocoding = 3;

	public static final int ResponseType_Radar = 1;



	/**
	 * One notification slot per kind. notify with an id already shown replaces that notification,
	 * and cancel removes it.
	 */
	static final int NOTIFICATION_ID_TAXI_PUSH = 1;
	static final int NOTIFICATION_ID_YELLOW_CARD = 2;
	static final int NOTIFICATION_ID_PUSH_ERROR = 3;
	static final int NOTIFICATION_ID_PUSH_AVAILABLE = 10;

	/**
	 * Shared static location that the forward-geocoding requests read street, number and city
	 * from.
	 */
	public static Store.FavouriteLocation currentLocation = new Store.FavouriteLocation();

	private static final String TAG = "Taxi-eng";

	/**
	 * Konstante für Yahoo Geocoding / Reverse Geocoding.
	 */
	final String YAHOOAPPID = new String("YOUR_YAHOO_APP_ID"); 

	/**
	 * This runs Interval_CheckContract (4000 ms) after makeSplashInvisible and does nothing unless
	 * the splash is active. It then needs myTopActivity to be non-null. Without a token it opens
	 * the overview; otherwise it resumes polling with the saved city and time.
	 */
	public void skipSplashActivity() {
		Log.d(TAG, "skipSplashActivity - Timer fires");
		if (splashactive) {
			Log.d(TAG, "start Overview on top of SplashActivity");
            if (DataManager.token == null) {
                myTopActivity.startActivity(new Intent(myTopActivity, OverviewActivity.class));
            } else {
                // Reads DataManager.savedTime as a number, so the saved time must be present and
                // numeric.
                startPollingActivity(myTopActivity);
            }
		}
	}

	/**
	 * Each call posts a new delayed runnable and none is ever removed, so calling twice fires
	 * skipSplashActivity twice, 4000 ms after each call.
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
	 * Visible registration call tagged ERequestTypeRegistration. The caller's UserData is kept as
	 * originalRequestData, and the handler fills it with the credentials the server returns.
	 */
	public void startRegistration(Activity activity, Store.UserData userData, boolean updateFlag) {
		ServerCall newServerCall = new ServerCall();

		newServerCall.busyDialogMessageResId = R.string.BusyMsg_Register;
		newServerCall.pendingActivity = activity;
		newServerCall.requesttype = TaxiApplication.ERequestTypeRegistration;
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
		// The server receives "1" for a profile update and "0" for a first registration.
		if (updateFlag)
			r.update = new String("1");
		else
			r.update = new String("0");

		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.requestData = r;

		doRequestServerCall(newServerCall);
	}

	/**
	 * Runs the transport check first and the response check second, since the latter requires that
	 * order. A reply without a registration element is then reported as a parse error.
	 */
	private void doHandleResponse_Registration(ServerCall serverCall) {
		final Store.UserData newUserData = (Store.UserData) serverCall.originalRequestData;
		if (doTestTransportErrorAndShowErrorDialog(serverCall)
				|| doTestResponseErrorAndShowErrorDialog(serverCall, false))
			return;

		TaxiButtonResponse response = serverCall.responseData;
		if (response.registration == null) {
			serverCall.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
			doTestTransportErrorAndShowErrorDialog(serverCall);
			return;
		}

		newUserData.userId = response.registration.username;
		newUserData.password = response.registration.password;
		// The log lines below dereference this object, so a registration reply must carry push
		// data.
		newUserData.androidPushRegistrationData = response.registration.androidPushRegistrationData;

		Log.d(TAG, "PushregistrationData");
		Log.d(TAG, "deviceid: " + newUserData.androidPushRegistrationData.deviceid);
		Log.d(TAG, "xmppid: " + newUserData.androidPushRegistrationData.xmppid);
		Log.d(TAG, "xmpport: " + newUserData.androidPushRegistrationData.xmpport);
		Log.d(TAG, "xmppass: <hidden>");
		Log.d(TAG, "xmppserver: " + newUserData.androidPushRegistrationData.xmppserver);
		Log.d(TAG, "xmppservice: " + newUserData.androidPushRegistrationData.xmppservice);

		final Store store = getStore();
		// The caller's UserData, now holding credentials, replaces the stored user. It is then
		// saved, and the service is started again with the new account.
		store.userData = newUserData;

		doStoreAppData();
		doStartService();
		// NEW_TASK is needed because this context is the Application. CLEAR_TOP removes screens
		// above an existing OverviewActivity.
		startActivity((new Intent(this, OverviewActivity.class))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * Reopens the polling screen from values saved by doHandleResponse_TaxiEvaluate. savedTime is
	 * stored as decimal milliseconds, so "123456" becomes the long 123456. A null or non-numeric
	 * value makes Long.parseLong throw NumberFormatException.
	 */
	public void startPollingActivity(Activity pendingActivity) {
		// Gespeicherte Daten übergeben und dann die Activity starten
		Intent i = new Intent(pendingActivity, TaxiWaehlenActivity.class);
		String city = DataManager.savedCity;
		String time = DataManager.savedTime;
		long parsedTime = Long.parseLong(time);
		i.putExtra("city", city);
		i.putExtra("time", parsedTime);
		pendingActivity.startActivity(i);
	}

    /**
     * Start the polling activity TaxiWaehlenActivity
     * @param serverCall
     */
	void doHandleResponse_TaxiEvaluate(ServerCall serverCall) {
        // The DataManager date fields are cleared before any check, so they are reset whether the
        // evaluation succeeds or fails.
        Log.d(TAG, "doHandleResponse_TaxiEvaluate");

        // Flag zurücksetzen
        DataManager.dateTime = null;
        DataManager.strTime = null;

        // On either kind of error the request token is deleted, so no stale token survives a
        // failed evaluation.
        if (doTestTransportErrorAndShowErrorDialog(serverCall)) {
            DataManager.deleteRequestToken(serverCall.pendingActivity);
            return;
        }
        if(doTestResponseErrorAndShowErrorDialog(serverCall, false)) {
            DataManager.deleteRequestToken(serverCall.pendingActivity);
            return;
        }
        final Intent i = new Intent(serverCall.pendingActivity, TaxiWaehlenActivity.class);

		// taxi calls evaluation was successful

		TaxiButtonResponse response = serverCall.responseData;

        // A missing taxicall element is only logged. The polling screen is still opened with city
        // and time.
        if(response.taxicall != null)  {
            Log.d(TAG, "Requesttoken is: " + response.taxicall.requesttoken);
            // Storing of the tokens (DataManager)
            DataManager.saveRequestToken(this, response.taxicall.requesttoken);
        }
        else {
            Log.d(TAG, "Taxicall is nil");
        }

        TaxiButtonRequest.TaxiEvaluate request = (TaxiButtonRequest.TaxiEvaluate) serverCall.requestData;
        // Uses the requested pickup time when it parses. If pickuptime is absent or unparsable,
        // the current time is used instead.
        long time = System.currentTimeMillis();
        if (request.pickuptime != null) {
            try {
                time = DateConversion.convertFromIsoTimeString(request.pickuptime).getTime();
            } catch (ParseException e) {
            }
        }
		i.putExtra("city", request.city);
		i.putExtra("time", time);

		// Time and city are saved as strings here so that startPollingActivity can rebuild the
		// same extras later.
		DataManager.saveRequestTimeAndCity(serverCall.pendingActivity, "" + time, request.city);

        serverCall.pendingActivity.startActivity(i);
    }

    /**
     * Sends GetTaxis with credentials only, as a hidden call without a handler, so the reply only
     * passes through the yellow card check. Like the other senders below, it reads the store field
     * directly, so getStore must have run and userData must be set.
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
     * A hidden request, so it does not wait for the reply. The user goes back to the splash
     * screen, and the toast format receives the taxi's nickname.
     */
    public void startSetFavorite(final Store.Taxi taxi) {

        ServerCall newServerCall = new ServerCall();

        TaxiButtonRequest.SetFavorite r = new TaxiButtonRequest.SetFavorite();

        r.userid = store.userData.userId;
        r.password = store.userData.password;
        r.nickid = taxi.nickId;

        newServerCall.requestData = r;
        doRequestHiddenServerCall(newServerCall);
        doStartSplashActivity();
        String fmt = getText(R.string.TOAST_Taxi_StoredAsFavourite)
                .toString();
        String txt = String.format(fmt,taxi.nickName);
        Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
    }

    public void startReportMisuse(final TaxiButtonRequest.Misuse misuse, final Store.Taxi taxi) {
        ServerCall newServerCall = new ServerCall();

        // Cloned so that adding credentials does not change the caller's Misuse object.
        TaxiButtonRequest.Misuse r = (TaxiButtonRequest.Misuse) misuse.clone();

        r.userid = store.userData.userId;
        r.password = store.userData.password;

        newServerCall.requestData = r;
        doRequestHiddenServerCall(newServerCall);
        doStartSplashActivity();

        String fmt = getText(R.string.TOAST_Taxi_SendMisuse)
                .toString();
        String txt = String.format(fmt,taxi.nickName);
        Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hidden, so there is no busy dialog and pendingServerCall is not set, but it has a handler.
     * Replies are routed to doHandleResponse_GetTaxis for the polling screen.
     */
    public void startGetTaxis(final TaxiWaehlenActivity pendingActivity) {

        ServerCall newServerCall = new ServerCall();
        newServerCall.pendingActivity = pendingActivity;

        newServerCall.requesttype = TaxiApplication.ERequestTypePollingTaxi;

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

	/**
	 * Drops the reply if a different visible call is pending or the polling screen is no longer in
	 * front. The cast holds because startGetTaxis only accepts a TaxiWaehlenActivity.
	 */
	private void doHandleResponse_GetTaxis(ServerCall serverCall) {
        if (pendingServerCall != null && pendingServerCall != serverCall) {
            if (DEBUG) Log.v(TAG, "Ignore doHandleResponse_GetTaxis other event pending");
            return;
        }

        if (myTopActivity != serverCall.pendingActivity) {
            if (DEBUG) Log.v(TAG, "Ignore doHandleResponse_GetTaxis screen not active");
            return;
        }

        TaxiWaehlenActivity activity = (TaxiWaehlenActivity) serverCall.pendingActivity;

        activity.handleGetTaxis(serverCall.responseData);
    }

	/**
	 * No server request here. The taxi is first merged into the saved history, then a confirmation
	 * dialog is shown whose OK returns to the splash screen.
	 */
	public void startCallTaxi(Activity pendingActivity, final Store.Taxi taxi) {
		AlertDialog.Builder adb;
		String message;

		adb = new AlertDialog.Builder(pendingActivity);

		doAddTaxi(taxi);

		// - Darstellung der Kontaktaufnahme mit dem Taxi
		// - leite dann auf SplashActivity um

		message = "" + getText(R.string.Alert_SelectTaxiConfirmation_Message)
                + "";
		// The resource text is used as a format with the taxi nickname as its only argument.
		message = String.format(message, taxi.nickName);
		adb.setTitle(R.string.Alert_SelectTaxiConfirmation_Title).setMessage(message).setCancelable(false)
				.setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						doStartSplashActivity();

					}
				}).show();
	}

	private void doHandleResponse_CallTaxi(ServerCall serverCall) {
	}

	/**
	 * Reuses the Register request with only the device ID, names and phone, and leaves requesttype
	 * at its default. It runs as the visible call with the profile busy message.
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
	 * The stored credentials and push data are copied into the edited UserData before it replaces
	 * the stored one, so a profile edit never loses the account. store.userData must already
	 * exist.
	 */
	void doHandleResponse_UserData(ServerCall serverCall) {
		// - Wenn erfolgreich, dann zurück zum Splash Screen, Aktualisieren
		final Store.UserData newUserData = (Store.UserData) serverCall.originalRequestData;
		if (doTestTransportErrorAndShowErrorDialog(serverCall)
				|| doTestResponseErrorAndShowErrorDialog(serverCall, false))
			return;

		final Store store = getStore();
		Store.UserData userData = store.userData;

		newUserData.userId = store.userData.userId;
		newUserData.password = store.userData.password;
		newUserData.androidPushRegistrationData = store.userData.androidPushRegistrationData;
		store.userData = newUserData;

		doStoreAppData();
		doStartSplashActivity();
	}

	/**
	 * Returns null when the key is missing or getString throws, so callers treat an absent
	 * "answer" as unanswered.
	 */
	public String getJSONString(JSONObject job, String key) {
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
	 * Appends an options element under the request root. Each entry of DataManager.jarrMoreOptions
	 * is a pair [type, {name, answer}]. Text, select, checkbox and date answers become one element
	 * named by "name". Unknown types are skipped, and a malformed entry is logged while the loop
	 * goes on. jarrMoreOptions must be non-null.
	 */
	public void attachOptionsToRoot(Document doc) {
		Element root = doc.getRootElement();

		Element options = new Element("options");
		root.addContent(options);

		JSONArray formdata = DataManager.jarrMoreOptions;

		// Iteratiere über alle Elemente
		for (int i = 0; i < formdata.length(); i++) {
			try {
				// Gebe mir das Element [typ, wert]
				JSONArray header = formdata.getJSONArray(i);
				// Typ ist ein String
				String typname = (String) header.get(0);
				if (typname.equals("text") || typname.equals("select") || typname.equals("checkbox") || typname.equals("date")) {
					// Wert vom Objekt {"name": Nickname1, "answer":Answer}
					JSONObject widget = (JSONObject) header.get(1);
					String xmlname = getJSONString(widget, "name");
					String answer = getJSONString(widget, "answer");
					if (answer != null) {
						Log.d(TAG, "Answer ungleich null");
						// The name value must be a legal XML element name. JDOM rejects others
						// with an unchecked exception that the JSONException catch below does not
						// handle.
						Element subnode = new Element(xmlname).setText(answer);
						options.addContent(subnode);
					} else {
						Log.d(TAG, "Answer ist null");
					}
				} else if (typname.equals("multiple")) {
					JSONObject widget = (JSONObject) header.get(1);
					String xmlname = getJSONString(widget, "name");
					String answer = getJSONString(widget, "answer");
					if (answer != null) {
						// Anzahl der Multiplaanswer
						String[] separated = answer.split(",");
						// Hauptelement <xmlname> mit je einem <value> pro Antwort
						if (separated.length > 0) {
							Element subnode = new Element(xmlname);
							options.addContent(subnode);
							for (int k = 0; k < separated.length; k++) {
								String value = separated[k];
								Element obj = new Element("value").setText(value);
								subnode.addContent(obj);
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
	 * Works on a clone of the caller's data, adds credentials and the app's push and version
	 * fields, and keeps the original as originalRequestData. The busy dialog covers the call, and
	 * replies go to doHandleResponse_TaxiEvaluate.
	 */
	public void startTaxiEvaluate(final Activity activity, TaxiButtonRequest.TaxiEvaluate data) {

		ServerCall newServerCall = new ServerCall();

		newServerCall.busyDialogMessageResId = R.string.BusyMsg_TaxiEvaluate;
		newServerCall.pendingActivity = activity;

		newServerCall.responseData = new TaxiButtonResponse();
		newServerCall.requesttype = TaxiApplication.ERequestTypeTaxiCall;

		newServerCall.responseHandler = new ServerResponseHandler() {
			public void handleServerResponse(ServerCall serverCall) {
				doHandleResponse_TaxiEvaluate(serverCall);
			}
		};

		newServerCall.originalRequestData = data;

		TaxiButtonRequest.TaxiEvaluate r = (TaxiButtonRequest.TaxiEvaluate) data.clone();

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

		// The request XML is parsed back into a JDOM document so the options can be added, then
		// printed into xmlstring. On IOException or JDOMException xmlstring stays null, and the
		// call is still sent.
		SAXBuilder builder = new SAXBuilder();

		try {
			Reader reader = new StringReader(xmldata);
			Document document = builder.build(reader);

			// Einhängen der Dynamischen Optionen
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

		// Kommunikation mit dem Server
		doRequestServerCall(newServerCall);
	}

	/**
	 * Sortiert die Favoriten absteigend nach Häufigkeit der Nutzung
	 */
	public void sortFavorites() {
		// The two lists are paired by index, so sorting happens only when both exist and have the
		// same size. Otherwise nothing is sorted or saved.
		final Store store = getStore();

		if (store.favorits != null && store.favcounters != null) {
			List<Store.FavouriteLocation> favs = store.favorits;
			List<Store.Haeufigkeit> fcts = store.favcounters;
			int anzahlfavorits = favs.size();
			int anzahlcounter = fcts.size();

			if (anzahlfavorits == anzahlcounter) {
				Log.d(TAG, "Unsortierte Liste");
				int a;
				for (a = 0; a < anzahlfavorits; a++) {
					Store.FavouriteLocation loc = favs.get(a);
					Store.Haeufigkeit ha = fcts.get(a);
					if (loc != null && ha != null) {
						Log.d(TAG, loc.city + " " + loc.street + " " + loc.streetNumber + " " + ha.counter);
					}
				}

				// Bubblesort, beide Listen werden parallel getauscht
				boolean unsortiert = true;
				// Bubble sort by descending counter that swaps both lists together to keep the
				// pairs aligned. Counters 1, 3, 2 become 3, 1, 2 and then 3, 2, 1 in the first
				// pass, and a second pass with no swaps ends the loop. Equal counters are never
				// swapped, so they keep their order.
				while (unsortiert) {
					unsortiert = false;
					for (int i = 0; i < fcts.size() - 1; i++) {
						Store.Haeufigkeit fct = fcts.get(i);
						Store.Haeufigkeit next_fct = fcts.get(i + 1);
						int counter1 = fct.counter;
						int counter2 = next_fct.counter;
						if (counter1 < counter2) {
							Collections.swap(favs, i, i + 1);
							Collections.swap(fcts, i, i + 1);
							unsortiert = true;
						}
					}
				}

				// Saves the sorted order, and with it any counter increments made by the caller.
				doStoreAppData();

				for (a = 0; a < anzahlfavorits; a++) {
					Store.FavouriteLocation loc = favs.get(a);
					Store.Haeufigkeit ha = fcts.get(a);
					if (loc != null && ha != null) {
						Log.d(TAG, loc.city + " " + loc.street + " " + loc.streetNumber + " " + ha.counter);
					}
				}
			}
		}
	}

	/**
	 * Keyed by street, number and city joined with no separator, so "Main St", "5" and
	 * "Springfield" give "Main St5Springfield". A known key only has its counter increased. A new
	 * key adds a cloned location with counter 1, saves, and shows a toast. Locations with an empty
	 * part are ignored, but sorting still runs.
	 */
	public void addFavoriteLocation(Store.FavouriteLocation newLocation) {
		Log.d(TAG, "addFavoriteLocation");
		Store.FavouriteLocation add = newLocation.clone();

		final Store store = getStore();
		if (store.favorits == null)
			store.favorits = new ArrayList<Store.FavouriteLocation>(10);
		if (store.favcounters == null)
			store.favcounters = new ArrayList<Store.Haeufigkeit>(10);

		List<Store.Haeufigkeit> fcts = store.favcounters;
		int anzahlcounter = fcts.size();

		if (newLocation != null && newLocation.street != null && newLocation.streetNumber != null
				&& newLocation.city != null && !newLocation.street.equals("") && !newLocation.streetNumber.equals("")
				&& !newLocation.city.equals("")) {
			String identifier = newLocation.street + newLocation.streetNumber + newLocation.city;
			int gefunden = 0;

			// Vorhandenen Zähler erhöhen
			for (int j = 0; j < anzahlcounter; j++) {
				Store.Haeufigkeit fct = fcts.get(j);
				// Every stored counter needs a non-null identifier. The loop does not stop at the
				// first hit, so every matching counter is increased.
				if (fct != null && fct.identifier.equals(identifier)) {
					gefunden = 1;
					fct.counter++;
					Log.d(TAG, "Erhoeht: " + fct.identifier + " auf " + fct.counter);
				}
			}

			// Neuer Favorit mit Zähler 1
			if (gefunden == 0) {
				Store.Haeufigkeit newfavcounter = new Store.Haeufigkeit();
				newfavcounter.identifier = identifier;
				newfavcounter.counter = 1;
				store.favorits.add(add);
				store.favcounters.add(newfavcounter);
				Log.d(TAG, "Neu: " + newfavcounter.identifier + " auf " + newfavcounter.counter);

				doStoreAppData();

				String fmt = getText(R.string.TOAST_Location_StoredAsFavourite).toString();
				String txt = String.format(fmt, add.street + " " + add.streetNumber);
				Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
			}
		}

		// An increment alone is not saved above. It reaches the file through sortFavorites, and
		// only when the two lists have the same size.
		sortFavorites();
	}

	/**
	 * Legt für Favoriten ohne Zähler einen Zähler an
	 */
	public void checkFavListCompatibility() {
		// Gives every favourite with complete address fields a counter starting at 1 if none
		// matches its key. The result is saved and then sorted even when nothing was added.
		Log.d(TAG, "Compatibility-Check");
		final Store store = getStore();
		if (store.favorits == null)
			store.favorits = new ArrayList<Store.FavouriteLocation>(10);
		if (store.favcounters == null)
			store.favcounters = new ArrayList<Store.Haeufigkeit>(10);

		List<Store.FavouriteLocation> favs = store.favorits;
		List<Store.Haeufigkeit> fcts = store.favcounters;
		int anzahlfavorits = favs.size();
		int anzahlcounter = fcts.size();

		for (int i = 0; i < anzahlfavorits; i++) {
			Store.FavouriteLocation loc = favs.get(i);
			if (loc != null && loc.street != null && loc.streetNumber != null && loc.city != null) {
				String identifier = loc.street + loc.streetNumber + loc.city;
				int gefunden = 0;
				for (int j = 0; j < anzahlcounter; j++) {
					Store.Haeufigkeit fct = fcts.get(j);
					if (fct != null && fct.identifier.equals(identifier)) {
						gefunden = 1;
					}
				}
				if (gefunden == 0) {
					Store.Haeufigkeit newfavcounter = new Store.Haeufigkeit();
					newfavcounter.identifier = identifier;
					newfavcounter.counter = 1;
					store.favcounters.add(newfavcounter);
					Log.d(TAG, "Neu: " + newfavcounter.identifier + " auf " + newfavcounter.counter);
				}
			}
		}

		doStoreAppData();
		sortFavorites();
	}

	/**
	 * Matches on nickId. An existing entry takes the new phone and nickname, and its lastTour
	 * moves only forward, never back. An unknown taxi is added as a clone, so later changes to the
	 * caller's object do not reach the store. The result is saved either way.
	 */
	public void doAddTaxi(Store.Taxi newTaxi) {
		Store.Taxi add = newTaxi.clone();

		boolean inList = false;
		final Store store = getStore();

		if (store.taxis != null) {
			int count = store.taxis.size();
			for (int i = 0; i < count; i++) {
				Store.Taxi old = store.taxis.get(i);
				if (old.nickId.equals(add.nickId)) {
					inList = true;
					old.phone = add.phone;
					old.nickName = add.nickName;
					if (old.lastTour.before(add.lastTour))
						old.lastTour = add.lastTour;
					break;
				}
			}
		} else {
			store.taxis = new ArrayList<Store.Taxi>(10);
		}

		if (!inList)
			store.taxis.add(add);

		doStoreAppData();
	}

	/**
	 * Public entry point for screens that change Store objects directly and need them written.
	 */
	public void storeAppData() {
		doStoreAppData();
	}

	/**
	 * Writes the whole Store in MODE_PRIVATE, which replaces the file's contents. If the Store was
	 * never loaded, nothing is written. I/O errors are only printed, and the caller is not told.
	 */
	private void doStoreAppData() {
		Store myStore = this.store;
		if (myStore != null)
			try {
				FileOutputStream os = this.openFileOutput(STORE_FILE_NAME, Context.MODE_PRIVATE);
				myStore.toXML(os);
				os.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Loads the file once per process. Any failure, such as a missing file on first start or a
	 * parse error, yields an empty Store. That empty Store replaces the file's contents at the
	 * next doStoreAppData.
	 */
	public Store getStore() {
		if (this.store == null) {
			Store newStore = null;
			try {
				FileInputStream is = this.openFileInput(STORE_FILE_NAME);
				newStore = Store.parseXML(is);
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (newStore == null)
				newStore = new Store();
			this.store = newStore;
		}
		return this.store;
	}

	/**
	 * Prefers the telephony ID. If it is null or equals the value rejected below, an ID saved in
	 * the class-named preferences is used. If there is none, "Emulator" plus the current
	 * milliseconds is created and committed, so 123456 gives "Emulator123456" and stays fixed
	 * across restarts.
	 */
	public String getDeviceID() {
		if (deviceID == null) {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			deviceID = tm.getDeviceId();
			Log.i(TAG, "deviceID=" + deviceID);
			if (deviceID == null || deviceID.equals("000000000000000")) {
				// no deviceid (already saved?)
				final SharedPreferences pref = getSharedPreferences(getClass()
						.getSimpleName(), Context.MODE_PRIVATE);
				deviceID = pref.getString("deviceID", null);
				Log.i(TAG, "pref.deviceID=" + deviceID);
				if (deviceID == null) {
					// create new one
					final SharedPreferences.Editor ed = pref.edit();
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
	 * !!! This method is to be executed on the UI-thread !!!
	 * 
	 * @param serverCall
	 */
	public void processServerResponse(final ServerCall serverCall) {

		// Moves handling to the UI thread. The visible call's dialog is dismissed and its slot
		// freed before the handler runs, so the handler may start the next visible call. The
		// yellow card check then runs for every response, including calls without a handler.
		handler.post(new Runnable() {
			public void run() {
				if (serverCall == pendingServerCall) {
					serverCall.busyDialog.dismiss();
					pendingServerCall = null;
				}

				if (serverCall.responseHandler != null)
					serverCall.responseHandler.handleServerResponse(serverCall);
				
				doCheckYellowCard(serverCall.responseData);
			}
		});
	}
	
	/**
	 * Compares the server's count with the one saved in the class-named preferences. Any change is
	 * saved, but only an increase notifies. Saved 1 and new 2 saves and notifies; saved 1 and new
	 * 0 only saves.
	 */
	private void doCheckYellowCard(TaxiButtonResponse response) {
		if (response != null && response.yellowCardCount != null) {
			int newYellowCardCount = response.yellowCardCount.intValue();
			final SharedPreferences pref = getSharedPreferences(getClass()
					.getSimpleName(), Context.MODE_PRIVATE);

			int oldYellowCardCount = pref.getInt("yellowCardCount", 0);
			if (newYellowCardCount != oldYellowCardCount) {
				final SharedPreferences.Editor ed = pref.edit();
				ed.putInt("yellowCardCount", newYellowCardCount);
				ed.commit();
				if (newYellowCardCount > oldYellowCardCount) {
					// show Notification
					CharSequence statusTitle = getText(R.string.Notifification_YellowCardReceived_StatusTitle);
					CharSequence notificationTitle = getText(R.string.Notifification_YellowCardReceived_Title);
					CharSequence notificationMessage = getText(R.string.Notifification_YellowCardReceived_Message);
					
					CharSequence longTitle = getText(R.string.Alert_YellowCardReceived_Title);
					CharSequence longMessage = getText(R.string.Alert_YellowCardReceived_Message);
					CharSequence longButton = getText(R.string.Button_OK);
					
					NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

					// Set the icon, scrolling text and timestamp
					Notification notification = new Notification(R.drawable.icon_push_notification,
							statusTitle, System.currentTimeMillis());
					// AUTO_CANCEL removes the notification once tapped, and DEFAULT_ALL turns on
					// the default sound, vibration and lights.
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.defaults = Notification.DEFAULT_ALL;

					// The PendingIntent to launch our activity if the user selects this notification
					Intent notificationIntent = (new Intent(this, MessageActivity.class))
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							.putExtra("titel", longTitle)
							.putExtra("message", longMessage)
							.putExtra("button", longButton);
					// FLAG_UPDATE_CURRENT replaces the extras of an existing matching
					// PendingIntent, so the title, message and button shown are always the latest.
					PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
							notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					// Set the info for the views that show in the notification panel.
					notification.setLatestEventInfo(this, notificationTitle,
							notificationMessage, contentIntent);

					// Send the notification.
					notificationManager.notify(NOTIFICATION_ID_YELLOW_CARD, notification);
				}
			}
		}
	}

	/**
	 * A dialog is shown over the foreground screen when one is recorded. Otherwise a notification
	 * opens MessageActivity with the push text.
	 */
	private void doHandlePushMessage(TaxiButtonResponse.PushMessage pushMsg) {
		Log.d(TAG, "doHandlePushMessage");
		if (myTopActivity != null) {
			// Display Dialog
			new AlertDialog.Builder(myTopActivity)
			.setMessage(pushMsg.message)
			.setPositiveButton(R.string.Button_OK, null)
			.show();
		} else {
			// Show Notification
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			// Set the icon, scrolling text and timestamp
			Notification notification = new Notification(R.drawable.icon_push_notification,
					getText(R.string.Notification_StatusTitle_TAXI_PUSH),
					System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_ALL;

			// The PendingIntent to launch our activity if the user selects this notification
			Intent notificationIntent = (new Intent(this, MessageActivity.class))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("titel", getText(R.string.Notification_AlertTitle_TAXI_PUSH))
					.putExtra("message", pushMsg.message)
					.putExtra("button", getText(R.string.Button_OK));
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Set the info for the views that show in the notification panel.
			notification.setLatestEventInfo(this, getText(R.string.Notification_StatusTitle_TAXI_PUSH),
					pushMsg.message, contentIntent);

			// Send the notification.
			notificationManager.notify(NOTIFICATION_ID_TAXI_PUSH, notification);
		}
	}

	/**
	 * Posted to the UI thread, because the dialog in doHandlePushMessage must be built there.
	 */
	public void processPushMessage(final TaxiButtonResponse.PushMessage pushMsg) {
		handler.post(new Runnable() {
			public void run() {
				doHandlePushMessage(pushMsg);
			}
		});
	}

	/**
	 * When connected, it clears the error notification, resets the retry delay and starts
	 * keep-alive, which needs tService to be set. When disconnected with push data stored, the
	 * delay grows by 60000 ms per failure: 60000, then 120000, up to the 1800000 cap from the 30th
	 * failure on. The ongoing notification is then swapped for the error notification, and tapping
	 * it starts TaxiService again.
	 */
	private void doHandlePushConnectionEvent(boolean isConnected) {
		Log.d(TAG, "doHandlePushConnectionEvent isConnected=" + isConnected);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (isConnected) {
			notificationManager.cancel(NOTIFICATION_ID_PUSH_ERROR);
			this.retryPushConnectionDelay = 0;
			tService.startKeepAliveTimer(TaxiService.PUSH_KEEP_ALIVE_INTERVALL);
		} else {
			if (getPushRegistrationData() != null) {
				this.retryPushConnectionDelay += (1000 * 60 * 1);  // 1 Minute
				if (this.retryPushConnectionDelay > (1000 * 60 * 30)) {
					this.retryPushConnectionDelay = (1000 * 60 * 30);  // 30 Minuten
				}
				Log.d(TAG, "try reconnect in after=" + retryPushConnectionDelay);
				// the service may already be gone
				if (tService != null)
					tService.startKeepAliveTimer(this.retryPushConnectionDelay);
				
				notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
				// Set the icon, scrolling text and timestamp
				Notification notification = new Notification(R.drawable.ic_push_error,
						getText(R.string.Notification_StatusTitle_PUSH_ERROR),
						System.currentTimeMillis());
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
	
				// The PendingIntent to launch our service if the user selects this notification
				Intent notificationIntent = new Intent(this, TaxiService.class);
				PendingIntent contentIntent = PendingIntent.getService(this, 0,
						notificationIntent, 0);
	
				// Set the info for the views that show in the notification panel.
				notification.setLatestEventInfo(this, getText(R.string.Notification_Title_PUSH_ERROR),
						getText(R.string.Notification_Message_PUSH_ERROR), contentIntent);

				// Send the notification.
				notificationManager.notify(NOTIFICATION_ID_PUSH_ERROR, notification);
			}
		}
	}
	
	/**
	 * ONGOING_EVENT keeps the notification from being swiped away. Tapping it opens MainActivity,
	 * and show=false cancels it by its id.
	 */
	public void showPermanentPushNotification(boolean show) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (show) {
			// Set the icon, scrolling text and timestamp
			Notification notification = new Notification(R.drawable.icon_push_notification,
					getText(R.string.Notification_StatusTitle_PUSH_AVAILABLE),
					0);
			notification.flags |= Notification.FLAG_ONGOING_EVENT;

			// The PendingIntent to launch our activity if the user selects this notification
			Intent notificationIntent = new Intent(this, MainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);

			// Set the info for the views that show in the notification panel.
			notification.setLatestEventInfo(this, getText(R.string.Notification_Title_PUSH_AVAILABLE),
					getText(R.string.Notification_Message_PUSH_AVAILABLE), contentIntent);
			
			// Send the notification.
			notificationManager.notify(NOTIFICATION_ID_PUSH_AVAILABLE, notification);
		} else {
			notificationManager.cancel(NOTIFICATION_ID_PUSH_AVAILABLE);
		}
	}

	/**
	 * Posted to the UI thread like the other service callbacks, so retry state and notifications
	 * change on one thread.
	 */
	public void processPushConnectionEvent(final boolean isConnected) {
		handler.post(new Runnable() {
			public void run() {
				doHandlePushConnectionEvent(isConnected);
			}
		});
	}




	/**
	 * Stores the service, then sends any visible call deferred while tService was null. Hidden
	 * calls and HTTP requests were not kept, so they are not resent.
	 */
	public void processServiceCreated(TaxiService service) {
		// Called when the service has been created, giving us the service
		// object we can use to interact with the service.
		Log.i(TAG, "onServiceConnected");
		tService = service;

		if (pendingServerCall != null)
			tService.sendRequest(pendingServerCall);
	}

    /**
     * Returns the stored push registration, or null if there is no user or no push data. The
     * connection logic uses that null as the signal that push is not set up.
     */
    public TaxiButtonResponse.AndroidPushRegistrationData getPushRegistrationData() {
		final Store store = getStore();
		if (store.userData != null && store.userData.androidPushRegistrationData != null) {
			Log.d(TAG,"deviceid:"+store.userData.androidPushRegistrationData.deviceid);
			Log.d(TAG,"server:"+store.userData.androidPushRegistrationData.xmppserver);
            Log.d(TAG,"service:"+store.userData.androidPushRegistrationData.xmppservice);
            Log.d(TAG,"id:"+store.userData.androidPushRegistrationData.xmppid);
            Log.d(TAG,"password:<hidden>");
            Log.d(TAG,"port:"+store.userData.androidPushRegistrationData.xmpport);
            return store.userData.androidPushRegistrationData;
		}
		return null;
	}

	/**
	 * tService is cleared first, so the disconnect handling below skips the reconnect timer and
	 * only shows the error notification.
	 */
	public void processServiceDestroyed() {
		// Called when the service has been destroyed.
		tService = null;
		if (getPushRegistrationData() != null) {
			// Indicate not connected
			doHandlePushConnectionEvent(false);
		}
	}
	
	/**
	 * Walks the providers in the order LocationManager lists them and uses the last known fix.
	 * Geocoder.getFromLocation blocks the calling thread while it resolves an address. When it
	 * fails or finds nothing, a bare location with coordinates and int-truncated accuracy is
	 * returned, so 12.7 becomes 12. With no fix from any provider the result is null.
	 */
	public Store.FavouriteLocation getCurrentLocation() {
		Store.FavouriteLocation currentLoc = null;
		LocationManager lman = (LocationManager)getSystemService(LOCATION_SERVICE);
		List<String> l = lman.getAllProviders();

		for (String s:l) {
			Location loc = lman.getLastKnownLocation(s);
			if (loc != null) 
				if (loc.getLongitude() != 0.0 || loc.getLatitude() != 0.0){
					Geocoder coder = new Geocoder(getApplicationContext());
					try
					{final List<Address> results = coder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
						if (results != null && results.size() > 0) {
							final Address a = results.get(0);
							currentLoc = Store.makeFavouriteLocation(a);
						}
					}catch (IOException e) {
						e.printStackTrace();
					}

					if (currentLoc == null) {
						currentLoc = new Store.FavouriteLocation();
						currentLoc.accuracy = (int)loc.getAccuracy();
						currentLoc.latitude = loc.getLatitude();
						currentLoc.longitude = loc.getLongitude();
					}
					// first provider with a usable position wins
					break;
				}
		}

		return currentLoc;
	}
}
