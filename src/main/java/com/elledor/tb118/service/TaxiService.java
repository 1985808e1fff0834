/*
 * Runs the app's background network work as an Android service and hands every result back to the
 * shared TaxiApplication engine. sendRequest posts an XML request and sendHttpRequest issues a
 * GET, each on a new worker thread that ends by calling the engine. For push, onStart starts a
 * PushListener thread with the engine's registration data, and that thread forwards connection
 * events and parsed messages to the engine. A keep-alive alarm broadcasts PUSH_ALIVE_ACTION to
 * MyBroadcastReceiver, which restarts the service with a SYNC intent so onStart sends the
 * keep-alive. The mPushListenerThread field is set when a listener starts and cleared when its
 * connection fails, which lets the next onStart create a fresh listener.
 */
package com.elledor.tb118.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.elledor.tb118.DataManager;
import com.elledor.tb118.TaxiApplication;
import com.elledor.tb118.TaxiApplication.ServerCall;
import com.elledor.tb118.TaxiApplication.ServerCall.TransportError;
import com.elledor.tb118.service.TaxiButtonRequest.RequestBase;
import com.elledor.tb118.service.TaxiButtonResponse.AndroidPushRegistrationData;
import com.elledor.tb118.service.TaxiButtonResponse.PushMessage;
import com.elledor.tb118.service.TaxiPushClient.TaxiPushListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smack.XMPPException;

public class TaxiService extends Service {

	int dummy = Dummy();
	/**
	 * 
	 * für den Debugger: wird beim Erzeugen jeder Instanz aufgerufen.
	 * 
	 */
	static int Dummy() {
		Log.i(TAG, "dummy c'tor t=" + Thread.currentThread());
	 return 4;		
	}

	private static final String TAG = "Taxi-eng";

	/**
	 * The same action string filters the registered receiver and fills the alarm's broadcast
	 * intent, so each fired alarm reaches MyBroadcastReceiver.
	 */
	private static final String PUSH_ALIVE_ACTION = TaxiService.class.getName();
	/**
	 * Schickt alle 10 Minuten ein KeepAlive an den Server.
	 */
	public static final int PUSH_KEEP_ALIVE_INTERVALL = 1000 * 60 * 10;
	/**
	 * Request code for the keep-alive PendingIntent; 0001 is an octal literal equal to 1.
	 */
	private static final int PUSH_KEEP_ALIVE = 0001;
	/**
	 * When false, startKeepAliveTimer still builds the PendingIntent but schedules no alarm.
	 */
	private static final boolean USE_ALARM_MANAGER = true;

	private TaxiApplication engine;

	/**
	 * Worker thread for one XML request; the engine always receives the ServerCall back, with
	 * transportError showing whether and where it failed.
	 */
	private class Sender extends Thread {
		final ServerCall serverRequest;

		public Sender(ServerCall aRequest) {
			this.serverRequest = aRequest;
		}

		@Override
		public void run() {
			// transportError is advanced before each phase, so an exception leaves it naming the
			// phase that failed; for example, a failing connect() leaves ERROR_CONNECT.
			serverRequest.transportError = TransportError.GENERAL_ERROR;
			try {
				serverRequest.transportError = TransportError.ERROR_PREPARE_REQUEST;
				RequestBase request = serverRequest.requestData;
				
				String urlsuffix = request.getURL();
				
				//Hier wird der Token in die URL gesetzt
				String urlstring;
				// The "jobs" suffix is replaced by a status path that embeds the current token,
				// e.g. base + "jobs/" + token + "/status".
				if (urlsuffix.equals("jobs")){
					Log.d(TAG, "Request equals jobs");
					urlstring = new String(DataManager.strBaseUrl+"jobs/" + DataManager.token + "/status");				
				}
				else{
					urlstring = new String(DataManager.strBaseUrl + urlsuffix);					
				}
				Log.d(TAG, "Url-Suffix: " + urlsuffix);

				
				URL url = new URL(urlstring);
				Log.i(TAG, "url-suffix=" + urlsuffix);
				String postData = request.toXML();
				// A preset xmlstring takes precedence over the serialized request data, although
				// toXML() has already run.
				if (serverRequest.xmlstring != null) {
					postData = serverRequest.xmlstring;
				}
				Log.d(TAG, "postData length=" + postData.length());
				serverRequest.transportError = TransportError.ERROR_CONNECT;
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.connect();
				serverRequest.transportError = TransportError.ERROR_TRANSFER;
				OutputStream outputStream = connection.getOutputStream();
				// The body is sent as UTF-8 bytes.
				outputStream.write(postData.getBytes("UTF-8"));
				outputStream.close();
				serverRequest.transportError = TransportError.ERROR_PARSE_RESPONSE;
				InputStream inputStream = connection.getInputStream();
				Log.v(TAG, "connection.getInputStream()");
				// A request type of ERequestTypeOther parses a fresh response; any other type maps the XML into
				// the existing responseData, which must then be non-null.
				if (serverRequest.requesttype == TaxiApplication.ERequestTypeOther) {
					serverRequest.responseData = TaxiButtonResponse.parseXML(inputStream);
				} else {
					serverRequest.responseData = serverRequest.responseData
							.mapXMLResponse(inputStream, serverRequest.requesttype);
				}
				inputStream.close();
				connection.disconnect();
				serverRequest.transportError = TransportError.NO_ERROR;
			} catch (Exception e) {
				Log.e(TAG, "Sender -run" + e);
				e.printStackTrace();
			}
			// Runs after success and failure alike, on this worker thread rather than the main
			// thread.
			engine.processServerResponse(serverRequest);
		}
	}

	/**
	 * Worker thread that GETs a full URL and passes the body text, with the caller's type code, to
	 * the engine.
	 */
	private class HTTPSender extends Thread{
		final String serverRequest;
		final int type;
		
		public HTTPSender(String aRequest, int iType) {
			this.serverRequest = aRequest;
			this.type= iType;
		}
		
		public void run(){
			
				BufferedReader in  = null;
				// Stays "noresponse" if any step throws, because data is assigned only after the
				// whole body has been read.
				String data = "noresponse";
			
			    try {

			      HttpClient client = new DefaultHttpClient();
			      HttpGet request = new HttpGet();
			      request.setURI(new URI(serverRequest));
			      HttpResponse response = client.execute(request);
			      in = new BufferedReader
			      (new InputStreamReader(response.getEntity().getContent()));
			      
			        StringBuffer sb = new StringBuffer("");
			        String l = "";
			        String nl = System.getProperty("line.separator");
			        // Each line is re-terminated with the platform line separator, so the text
			        // ends with a separator whenever any line was read.
			        while ((l = in.readLine()) !=null){
			          sb.append(l + nl);
			        }
			        in.close();
			        data = sb.toString();
			        System.out.println(data);
			    }

			    catch (Exception e) {
			          e.printStackTrace();
			      }
			    
			    finally {
			        if (in != null) {
			          try {
			            in.close();
			          }
			          catch (IOException e) {
			            e.printStackTrace();
			          }
			        }
			      }
			    
			    // Called even after a failure, in which case the engine gets "noresponse".
			    engine.parseHTTPResponse(data, type);

		}
	}

	
	
	
	private TaxiService.PushListener mPushListenerThread;
	private MyBroadcastReceiver keepAliveReceiver;
	private PendingIntent pushKeepAliveAlarmIntent;

	@Override
	public IBinder onBind(Intent arg0) {
		Log.i(TAG, "onBind t=" + Thread.currentThread() + " o=" + this);
		return null;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		// The engine is told before the reference is dropped; running worker threads still reach
		// the engine through this field.
		engine.processServiceDestroyed();
		engine = null;
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate t=" + Thread.currentThread() + " o=" + this);
		super.onCreate();
		// The engine must be obtained before processServiceCreated and getUserData are used.
		this.engine = TaxiApplication.getInstance(this);
		engine.processServiceCreated(this);
		// When the user's push setting is on, the receiver and a wake lock are set up once per
		// service instance.
		if (engine.getUserData().push) {
			registerReceiver();
			engine.setWakeLock(true);
		}
	}

	/**
	 * Wird aufgerufen:
	 * 1. Bei explizitem Start.
	 * 2. Wenn der Service nach Ablauf des Alarms mit der Aktion SYNC
	 * gestartet wird.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "onStart t=" + Thread.currentThread() + " o=" + this);
		Log.i(TAG, "intent=" + intent + " startId=" + startId);
		Log.i(TAG, "action=" + (intent != null ? intent.getAction() : null));
		super.onStart(intent, startId);
		Log.i(TAG, "mPushListenerThread=" + mPushListenerThread);
		// With no listener running, a start only launches a push client, and only if registration
		// data exists; a SYNC intent at this point sends no keep-alive.
		if (mPushListenerThread == null) {
			AndroidPushRegistrationData pushUserData = engine.getPushRegistrationData();
			Log.i(TAG, "pushUserData=" + pushUserData);
			if (pushUserData != null) {
				doStartTaxiPushClient(pushUserData);
			}
		} else {
			if (intent != null && "android.intent.action.SYNC".equals(intent.getAction())) {
				// KeepAlive senden
				PushListener tmp = mPushListenerThread;
				if (tmp != null) {
					boolean success = tmp.sendKeepAlive();
					if (success) {
						// The alarm is rescheduled only after a successful keep-alive; a failed
						// one schedules nothing from here.
						startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
					}
				}
			}
		}
	}

	/**
	 * Listens for both the keep-alive action and battery changes; battery broadcasts are only
	 * logged.
	 */
	public void registerReceiver() {
		keepAliveReceiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter(PUSH_ALIVE_ACTION);
		filter.addAction("android.intent.action.BATTERY_CHANGED");
		registerReceiver(keepAliveReceiver, filter);		
	}

	public void unregisterReceiver() {
		unregisterReceiver(keepAliveReceiver);
	}
	
	/**
	 * Each request gets its own thread, so requests can run concurrently and their responses may
	 * reach the engine in any order.
	 */
	public void sendRequest(ServerCall aRequest){
		Thread sndTask = new Sender(aRequest);
		sndTask.start();
	}

	public void sendHttpRequest(String aRequest, int iType){
		Thread sndTask = new HTTPSender(aRequest, iType);
		sndTask.start();
	}
	
	private void doStartTaxiPushClient(
			AndroidPushRegistrationData pushUserData) {
		Log.i(TAG, "startTaxiPushClient t=" + Thread.currentThread());
		this.mPushListenerThread = new PushListener(pushUserData);
		mPushListenerThread.start();
	}

	/**
	 * Thread that owns one push client connection; it stays alive until a connection failure has
	 * been reported once.
	 */
	private class PushListener extends Thread implements TaxiPushListener {
		private TaxiPushClient pushClient;
		/**
		 * Guards handlePushConnectionEvent so that a failure is processed at most once, even if
		 * reported from several threads.
		 */
		AtomicBoolean isConnectionFailureReported = new AtomicBoolean();
		final AndroidPushRegistrationData pushUserData;
		/**
		 * Set only by a connected event; read in run to decide whether setup ended without a
		 * connection.
		 */
		boolean isConnected;

		PushListener(AndroidPushRegistrationData pushUserData) {
			this.pushUserData = pushUserData;
		}
		boolean sendKeepAlive() {
			TaxiPushClient tmp = pushClient;
			// Returns false while the client has not been created, for example during setup or
			// after construction threw.
			return tmp != null ? pushClient.sendKeepAlive() : false;
		}

		public void run() {
			try {
				pushClient = new TaxiPushClient(pushUserData, this);
			} catch (XMPPException e) {
				Log.e(TAG, "PushListener -run" + e);
				e.printStackTrace();
			} catch (Exception e) {
				Log.e(TAG, "PushListener -run" + e);
				e.printStackTrace();
			} finally {
				Log.i(TAG, "PushListener -run finally t="
						+ Thread.currentThread());
				// If construction threw or never reported a connection, a failure is raised here,
				// which also ends the polling loop below.
				if (!isConnected) {
					handlePushConnectionEvent(false);
				}
			}
			// Thread am Leben halten, bis ein Verbindungsfehler gemeldet wird
			try {
				long lct = SystemClock.currentThreadTimeMillis();
				long lrt = SystemClock.elapsedRealtime();
				long lut = SystemClock.uptimeMillis();
				// Polls every 30 seconds; the elapsed-time logs compare thread, real and uptime
				// clocks since the loop began.
				while (!isConnectionFailureReported.get()) {
					Log.i(TAG, "DbgPolling: isConnectionFailureReported="
							+ isConnectionFailureReported + " t="
							+ Thread.currentThread());
					long ct = SystemClock.currentThreadTimeMillis();
					long rt = SystemClock.elapsedRealtime();
					long ut = SystemClock.uptimeMillis();
					Log.v(TAG, "ct=" + (ct - lct) + " rt=" + (rt - lrt)
							+ " ut=" + (ut - lut));
					// Sonst busy wait!
					try {
						Thread.sleep(30 * 1000L);
					} catch (InterruptedException e) {
						// Ignore
					}
				}
			} finally {
				Log.i(TAG, "DbgPolling: ende mPushListenerThread="
						+ mPushListenerThread + " t=" + Thread.currentThread());
			}
		}

		@Override
		public void handlePushConnectionEvent(boolean isConnected) {
			Log.i(TAG, "handlePushConnectionEvent=" + isConnected);
			if (isConnected) {
				this.isConnected = isConnected;
				engine.processPushConnectionEvent(isConnected);
			} else {
				// Clears the field so the next onStart starts a new listener, then disconnects and
				// notifies the engine.
				if (!isConnectionFailureReported.getAndSet(true)) {
					mPushListenerThread = null;
					if (pushClient != null) {
						pushClient.disconnect();
					}
					engine.processPushConnectionEvent(isConnected);
				}
			}
		}

		@Override
		public void handlePushMessage(String pushMessageBody) {
			// A message that fails to parse is logged with its body and dropped; the engine does
			// not see it.
			try {
				PushMessage msg = TaxiButtonResponse.PushMessage
						.parseXML(pushMessageBody);
				engine.processPushMessage(msg);
			} catch (Exception e) {
				Log
						.v(TAG, "pushMessageBody="
								+ pushMessageBody);
				Log.e(TAG, "handlePushMessage" , e);
			}
		}

	}

	public void startKeepAliveTimer(long intervall) {
		Log.i(TAG, "startKeepAliveTimer delay=" + intervall);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// One PendingIntent is built and reused, so each set call replaces any pending keep-alive
		// alarm instead of adding another.
		if (pushKeepAliveAlarmIntent == null) {
			Intent pushKeepAliveAlarmIntentIntent = new Intent(PUSH_ALIVE_ACTION);
			pushKeepAliveAlarmIntent = PendingIntent.getBroadcast(this, PUSH_KEEP_ALIVE,
					pushKeepAliveAlarmIntentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		// The trigger time is measured from boot, so a 600000 ms interval fires ten minutes later,
		// and the WAKEUP type wakes the device for it.
		long triggerAtTime = SystemClock.elapsedRealtime() + intervall;
		if (USE_ALARM_MANAGER) {
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pushKeepAliveAlarmIntent);
		}
	}

	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "MyBroadcastReceiver.onReceive intent=" + intent);
			String action = intent.getAction();
			if ("android.intent.action.BATTERY_CHANGED".equals(action)) {
				Bundle extras = intent.getExtras();
				Set<String> keys = extras.keySet();
				for (String key : keys) {
					Object value = extras.get(key);
					Log.i(TAG, "'" + key + "'='" + value + "'");
				}
			} else if (PUSH_ALIVE_ACTION.equals(action)) {
				Intent intent2 = new Intent(TaxiService.this,
						TaxiService.class);
				intent2.setAction("android.intent.action.SYNC");
				TaxiService.this.startService(intent2);
				startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
			}
		}
	}

}
