/*
 * Runs an Android background service that carries the app's network traffic and keeps a push
 * connection alive, handing every result back to the TaxiApplication engine obtained in onCreate.
 * sendRequest and sendHttpRequest each start one worker thread per call: one POSTs an XML request
 * and fills in the call's response, the other GETs a URL and passes on the body text. onStart
 * starts a PushListener thread when push registration data exists, and later ACTION_SYNC starts
 * send a keep-alive over it. An alarm broadcast caught by the inner receiver restarts the service
 * with ACTION_SYNC and rearms the alarm, which forms the keep-alive loop. onDestroy stops the
 * listener and clears the engine, and the worker threads check the engine before calling back.
 */
package com.elledor.tb56.service;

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

import com.elledor.tb56.DataManager;
import com.elledor.tb56.TaxiApplication;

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

	private static final String TAG = "Taxi-eng";

	@Override
	public IBinder onBind(Intent intent) {

		Log.i(TAG, "onBind t=" + Thread.currentThread() + " o=" + this);
		return null;
	}

	@Override
	public void onDestroy() {

		Log.i(TAG, "onDestroy");
		// Takes the listener and clears the field first. The failure flag is set before
		// disconnect, so a failure callback from the disconnect returns early in
		// handlePushConnectionEvent. It is also set before interrupt, so the polling loop sees it
		// once its sleep is broken and exits instead of sleeping again.
		PushListener listener = this.mPushListenerThread;
		this.mPushListenerThread = null;
		if (listener != null) {
			listener.isConnectionFailureReported.set(true);
			if (listener.pushClient != null) {
				listener.pushClient.disconnect();
			}
			listener.interrupt();
		}
		this.engine.processServiceDestroyed();
		// Worker threads read engine after they finish and skip their callback once it is null, so
		// results that arrive after destroy are dropped.
		this.engine = null;
		super.onDestroy();
	}

	@Override
	public void onCreate() {

		Log.i(TAG, "onCreate t=" + Thread.currentThread() + " o=" + this);
		super.onCreate();
		this.engine = TaxiApplication.getInstance(this);
		this.engine.processServiceCreated(this);
		// The receiver and wake lock are set up only when the user's push setting is on; otherwise
		// this service catches no keep-alive alarm broadcast.
		boolean usePush = this.engine.getUserData().push;
		if (usePush) {
			this.registerReceiver();
			this.engine.setWakeLock(true);
		}
	}

	private class Sender extends Thread {

		final TaxiApplication.ServerCall serverRequest;

		public Sender(TaxiApplication.ServerCall serverRequest) {

			this.serverRequest = serverRequest;
		}

		@Override
		public void run() {

			// transportError is moved to each stage's code before that stage runs and becomes
			// NO_ERROR only at the end, so after an exception it names the stage that failed; for
			// example, a refused connection leaves ERROR_CONNECT.
			this.serverRequest.transportError = TaxiApplication.ServerCall.TransportError.GENERAL_ERROR;
			try {
				this.serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_PREPARE_REQUEST;
				TaxiApplication.ServerCall inRequest = this.serverRequest;
				TaxiButtonRequest.RequestBase request = inRequest.requestData;
				String urlsuffix = request.getURL();
				String urlstring;
				// "jobs" is rewritten to a token path: with token T the URL becomes strBaseUrl +
				// "jobs/T/status". Any other suffix is appended to strBaseUrl as it is.
				if (urlsuffix.equals("jobs")) {
		        	Log.d(TAG, "Request equals jobs");
		        	urlstring = new String(DataManager.strBaseUrl + "jobs/" + DataManager.token + "/status");
		        } else {
		        	urlstring = new String(DataManager.strBaseUrl + urlsuffix);
		        }
		        Log.d(TAG, "Url-String mit Token: " + urlstring);
				URL url = new URL(urlstring);
				Log.i(TAG, "url=" + url);
				String postData = request.toXML();
				// A prebuilt xmlstring on the call replaces the body from toXML, though toXML
				// still runs first.
				if (inRequest.xmlstring != null) {
					postData = inRequest.xmlstring;
				}
	        	Log.d(TAG, "postData length: " + postData.length());
				this.serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_CONNECT;
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.connect();
				this.serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_TRANSFER;
				OutputStream os = connection.getOutputStream();
				// The body is sent as UTF-8 bytes, whatever the platform default charset is.
				os.write(postData.getBytes("UTF-8"));
				os.close();
				inRequest = this.serverRequest;
				this.serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_PARSE_RESPONSE;
				InputStream is = connection.getInputStream();
				Log.v(TAG, "connection.getInputStream()");
				// A requesttype of ERequestTypeOther builds a new response object. Any other value maps the
				// stream onto the responseData already held by the call.
				if (inRequest.requesttype == TaxiApplication.ERequestTypeOther) {
					this.serverRequest.responseData = TaxiButtonResponse.parseXML(is);
				} else {
					inRequest.responseData = inRequest.responseData.mapXMLResponse(is, inRequest.requesttype);
				}
				is.close();
				connection.disconnect();
				this.serverRequest.transportError = TaxiApplication.ServerCall.TransportError.NO_ERROR;
			} catch (Exception e) {
				Log.e(TAG, "Sender -run" + e);
				e.printStackTrace();
			}
			// Runs on every path, including after an exception, so the engine, while the service
			// is alive, receives the call back, with transportError set, on this worker thread.
			TaxiApplication engine = TaxiService.this.engine;
			if (engine != null) {
				engine.processServerResponse(this.serverRequest);
			}
		}
	}

	// Erstellt extra Thread für HTTP-Request
	private class HTTPSender extends Thread {

		final String serverRequest;
		final int type;

		public HTTPSender(String serverRequest, int type) {
			this.serverRequest = serverRequest;
			this.type = type;
		}

		@Override
		public void run() {
		    // Stays "noresponse" when the request or the read fails at any point, even part way
		    // through the body, and that value is still passed to parseHTTPResponse.
		    String responsestring = "noresponse";
		    try {
		    	HttpClient httpclient = new DefaultHttpClient();
		    	HttpGet httpget = new HttpGet();
		    	httpget.setURI(new URI(serverRequest));
		        HttpResponse httpresponse = httpclient.execute(httpget);
		        BufferedReader httpreader = null;
		        try {
		            httpreader = new BufferedReader(new InputStreamReader(httpresponse.getEntity().getContent()));
		            StringBuffer stringBuffer = new StringBuffer("");
		            String line = "";
		            String LineSeparator = System.getProperty("line.separator");
		            while ((line = httpreader.readLine()) != null) {
		                // Each line gets the platform separator appended, so the text always ends
		                // with one: lines "a" and "b" give "a\nb\n" on Android.
		                stringBuffer.append(line + LineSeparator);
		            }
		            httpreader.close();
		            responsestring = stringBuffer.toString();
		            System.out.println(responsestring);
				} catch (Exception e) {
		            e.printStackTrace();
				} finally {
		            if (httpreader != null) {
		                try {
		                    httpreader.close();
		                } catch (IOException e) {
		                    e.printStackTrace();
		                }
		            }
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		 
		    // type is handed back unchanged alongside the body, whatever the outcome of the
		    // request.
		    TaxiApplication engine = TaxiService.this.engine;
		    if (engine != null) {
		        engine.parseHTTPResponse(responsestring, type);
		    }
		}
	}

	/**
	 * Owns one push client connection and reports its state to the engine.
	 * isConnectionFailureReported makes a failure reach the engine at most once, and once it is
	 * set, by either that path or onDestroy, it also ends the polling loop in run.
	 */
	private class PushListener extends Thread implements TaxiPushClient.TaxiPushListener {

		private TaxiPushClient pushClient;
		AtomicBoolean isConnectionFailureReported = new AtomicBoolean();
		final TaxiButtonResponse.AndroidPushRegistrationData pushUserData;
		boolean isConnected;

		PushListener(TaxiButtonResponse.AndroidPushRegistrationData pushUserData) {

			this.pushUserData = pushUserData;
		}
		boolean sendKeepAlive() {
			// Returns false while no client exists, for example before construction finishes or
			// after it threw; the caller then does not rearm the alarm.
			return this.pushClient != null ? this.pushClient.sendKeepAlive() : false;
		}
		@Override
		public void run() {

			try {
				this.pushClient = new TaxiPushClient(this.pushUserData, this);
			} catch (XMPPException e) {
				Log.e(TAG, "PushListener -run" + e);
				e.printStackTrace();
			} catch (Exception e) {
				Log.e(TAG, "PushListener -run" + e);
				e.printStackTrace();
			} finally {
				Log.i(TAG, "PushListener -run finally t=" + Thread.currentThread());
				// If no connected event arrived while the client was being built, including when
				// its constructor threw, a failure is reported here.
				if (!this.isConnected) {
					this.handlePushConnectionEvent(false);
				}
			}
			try {
				long ctStart = SystemClock.currentThreadTimeMillis();
				long rtStart = SystemClock.elapsedRealtime();
				long utStart = SystemClock.uptimeMillis();
				// Polls every 30 seconds (30000 ms) only to log the thread CPU, realtime and
				// uptime elapsed since start. The thread ends once a failure is reported or
				// onDestroy sets the flag.
				while (!this.isConnectionFailureReported.get()) {
					Log.i(TAG, "DbgPolling: isConnectionFailureReported=" + this.isConnectionFailureReported + " t=" + Thread.currentThread());
					long ctCur = SystemClock.currentThreadTimeMillis();
					long rtCur = SystemClock.elapsedRealtime();
					long utCur = SystemClock.uptimeMillis();
					Log.v(TAG, "ct=" + (ctCur - ctStart) + " rt=" + (rtCur - rtStart) + " ut=" + (utCur - utStart));
					try {
						// An interrupt only ends the sleep early; the loop condition decides
						// whether to stop.
						Thread.sleep(30000L);
					} catch (InterruptedException e) {
					}
				}
			} finally {
				Log.i(TAG, "DbgPolling: ende mPushListenerThread=" + TaxiService.this.mPushListenerThread + " t=" + Thread.currentThread());
			}
		}

		@Override
		public void handlePushConnectionEvent(boolean isConnected) {

			Log.i(TAG, "handlePushConnectionEvent=" + isConnected);
			if (isConnected) {
				this.isConnected = true;
				TaxiApplication engine = TaxiService.this.engine;
				if (engine != null) {
					engine.processPushConnectionEvent(isConnected);
				}
				return;
			}
			// getAndSet lets only the first failure act. Later failures, and any after onDestroy
			// set the flag, return here.
			if (this.isConnectionFailureReported.getAndSet(true)) {
				return;
			}
			// Clearing the service's reference lets the next onStart create a fresh listener.
			TaxiService.this.mPushListenerThread = null;
			if (this.pushClient != null) {
				this.pushClient.disconnect();
			}
			TaxiApplication engine = TaxiService.this.engine;
			if (engine != null) {
				engine.processPushConnectionEvent(isConnected);
			}
		}

		@Override
		public void handlePushMessage(String message) {

			try {
				TaxiButtonResponse.PushMessage pushMessage = TaxiButtonResponse.PushMessage.parseXML(message);
				// Parse or engine failures are logged with the raw message body and are not
				// rethrown into the push client.
				TaxiService.this.engine.processPushMessage(pushMessage);
			} catch (Exception e) {
				Log.v(TAG, "pushMessageBody=" + message);
				Log.e(TAG, "handlePushMessage", e);
			}
		}
	}

	private static final int PUSH_KEEP_ALIVE = 1;
	private static final boolean USE_ALARM_MANAGER = true;
	private static final String PUSH_ALIVE_ACTION;
	/**
	 * Keep-alive period in milliseconds; 600000 ms is ten minutes.
	 */
	public static final int PUSH_KEEP_ALIVE_INTERVALL = 600000;
	/**
	 * Set in onCreate and cleared in onDestroy. Thread callbacks copy it to a local and null-check
	 * it before use.
	 */
	private TaxiApplication engine;

	static {
		// The class's fully qualified name is the action for both the alarm intent and the
		// receiver filter, so the two always match.
		PUSH_ALIVE_ACTION = TaxiService.class.getName();
	}

	int dummy = this.Dummy();

	static int Dummy() {

		Log.i(TAG, "dummy c'tor t=" + Thread.currentThread());
		return 4;
	}
	private PendingIntent pushKeepAliveAlarmIntent;

	private PushListener mPushListenerThread;

	private MyBroadcastReceiver keepAliveReceiver;

	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "MyBroadcastReceiver.onReceive intent=" + intent);
			String action = intent.getAction();						
			// Battery broadcasts are only logged, one extra per line.
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				Bundle extras = intent.getExtras();
				Set<String> keys = extras.keySet();
				for (String key: keys) {
		            Object value = extras.get(key);
		            Log.i(TAG, "'" + key + "'='" + value + "'");
				}
				return;
			}
			if (PUSH_ALIVE_ACTION.equals(action)) {
				// Routes the alarm through onStart with ACTION_SYNC, which sends the keep-alive,
				// and also rearms the alarm here.
				Intent i1 = new Intent(TaxiService.this, TaxiService.class);
				i1.setAction(Intent.ACTION_SYNC);
				TaxiService.this.startService(i1);
				startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
			}
		}
	}
	@Override
	public void onStart(Intent intent, int startId) {

		Log.i(TAG, "onStart t=" + Thread.currentThread() + " o=" + this);
		Log.i(TAG, "intent=" + intent + " startId=" + startId);
		Log.i(TAG, "action=" + (intent != null ? intent.getAction() : null));
		super.onStart(intent, startId);
        Log.i(TAG, "mPushListenerThread=" + this.mPushListenerThread);
		// With no listener running, any start launches one if registration data exists; with a
		// listener running, only ACTION_SYNC starts do anything.
		if (this.mPushListenerThread == null) {
			TaxiButtonResponse.AndroidPushRegistrationData pushUserData = this.engine.getPushRegistrationData();
			Log.i(TAG, "pushUserData=" + pushUserData);
			if (pushUserData != null) {
				this.doStartTaxiPushClient(pushUserData);
			}
		} else {
			String action = intent != null ? intent.getAction() : null;
			if (Intent.ACTION_SYNC.equals(action)) {
				PushListener tmp = this.mPushListenerThread;
				if (tmp != null){
					boolean success = tmp.sendKeepAlive();
					if (success) {
						// The alarm is rearmed here only when the keep-alive was sent; after a
						// failed send, only the alarm set by the receiver remains.
						startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
					}
				}
			}
		}
	}
	
	/**
	 * This overload takes no arguments; it builds the receiver and registers it through
	 * Context.registerReceiver for the keep-alive action and for battery changes.
	 */
	public void registerReceiver() {
		this.keepAliveReceiver = new MyBroadcastReceiver();
		IntentFilter f = new IntentFilter(PUSH_ALIVE_ACTION);
		f.addAction(Intent.ACTION_BATTERY_CHANGED);
		this.registerReceiver(keepAliveReceiver, f);
	}

	public void unregisterReceiver() {
		// Uses the receiver stored by registerReceiver().
		this.unregisterReceiver(keepAliveReceiver);
	}

	public void sendRequest(TaxiApplication.ServerCall serverRequest) {
		// Each call gets its own thread, and the result reaches the engine through
		// processServerResponse on that thread.
		Sender sender = new Sender(serverRequest);
		sender.start();
	}

	// Erstellt Thread für gesendeten HTTP-Request
	public void sendHttpRequest(String request, int type) {

		HTTPSender httpsender = new HTTPSender(request, type);
		httpsender.start();
	}

	private void doStartTaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData pushUserData) {

		Log.i(TAG, "startTaxiPushClient t=" + Thread.currentThread());
		// The field is assigned before start, so onStart and onDestroy see the listener at once.
		this.mPushListenerThread = new PushListener(pushUserData);
		this.mPushListenerThread.start();
	}
	
	public void startKeepAliveTimer(long delay) {
		Log.i(TAG, "startKeepAliveTimer delay="+delay);
		AlarmManager am = (AlarmManager) this.getSystemService(ALARM_SERVICE);
		// The PendingIntent is built once and reused, so each set call replaces the pending alarm
		// instead of adding another.
		if (pushKeepAliveAlarmIntent == null) {
			Intent i1 = new Intent(PUSH_ALIVE_ACTION);
			pushKeepAliveAlarmIntent = PendingIntent.getBroadcast(this, PUSH_KEEP_ALIVE, i1, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		// The trigger time is on the elapsed-realtime clock: at 1,000,000 ms since boot with the
		// default interval, the alarm fires at 1,600,000 ms and wakes the device if it is asleep.
		long triggerAtTime = android.os.SystemClock.elapsedRealtime() + delay;
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pushKeepAliveAlarmIntent);
	}
}
