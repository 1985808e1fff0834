/*
 * Runs server calls and a push connection for the app engine, each on its own worker thread.
 * Sender posts XML and records which stage it reached, and HTTPSender issues a GET and returns the
 * body text; both hand their result to the engine only while the engine field is still set.
 * PushListener builds a TaxiPushClient, then idles in a 30-second polling loop until a connection
 * failure is flagged, and reports connect and failure events to the engine. For keep-alive, an
 * AlarmManager broadcast reaches MyBroadcastReceiver, which restarts this service with ACTION_SYNC
 * so that onStart sends a keep-alive. onDestroy stops the listener, cancels the alarm and notifies
 * the engine before clearing it.
 */
package com.elledor.tb32.service;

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

import com.elledor.tb32.DataManager;
import com.elledor.tb32.TaxiApplication;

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

	
	/**
	 * The class name serves as the broadcast action for both the alarm intent and the receiver
	 * filter, so the two always match.
	 */
	private static final String PUSH_ALIVE_ACTION = TaxiService.class.getName();
	private static final int PUSH_KEEP_ALIVE = 1;
	/**
	 * 600000 ms is ten minutes between keep-alive alarms.
	 */
	public static final int PUSH_KEEP_ALIVE_INTERVALL = 600000;
	private static final String TAG = "Taxi-eng";
	private static final boolean USE_ALARM_MANAGER = true;

	private TaxiApplication engine;
	private PushListener mPushListenerThread;
	private PendingIntent pushKeepAliveAlarmIntent;
	

	private MyBroadcastReceiver keepAliveReceiver;

	
	/**
	 * The field initializer runs on each instance construction, before onCreate, and logs the
	 * constructing thread.
	 */
	int dummy = Dummy();
	
	static int Dummy() {
		Log.i(TAG, "dummy c'tor t=" + Thread.currentThread());
		return 4;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind t=" + Thread.currentThread() + " o=" + this);
		return null;
	}
	
	/**
	 * The failure flag is set first so that the listener's polling loop ends within one sleep and
	 * its own failure handler, which uses getAndSet, reports nothing further. The alarm is
	 * cancelled only if startKeepAliveTimer ever created it. The engine is told before the field
	 * is nulled; worker threads check for null, so results that arrive later are dropped.
	 */
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		PushListener listener = this.mPushListenerThread;
		if (listener != null) {
			listener.isConnectionFailureReported.set(true);
			TaxiPushClient client = listener.pushClient;
			if (client != null)
				client.disconnect();
			this.mPushListenerThread = null;
		}
		if (this.pushKeepAliveAlarmIntent != null) {
			((AlarmManager)getSystemService(Context.ALARM_SERVICE)).cancel(this.pushKeepAliveAlarmIntent);
		}
		this.engine.processServiceDestroyed();
		this.engine = null;
		super.onDestroy();
	}


	public void onCreate() {
		Log.i(TAG, "onCreate t=" + Thread.currentThread() + " o=" + this);
		super.onCreate();
		// A push user gets the alarm and battery receiver plus a wake lock; without the receiver,
		// keep-alive alarms would reach nothing.
		this.engine = TaxiApplication.getInstance(this);
		this.engine.processServiceCreated(this);

		if (this.engine.getUserData().push) {
			registerReceiver();
			this.engine.setWakeLock(true);
		}
	}

	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "onStart t=" + Thread.currentThread() + " o=" + this);
		Log.i(TAG, "intent=" + intent + " startId=" + startId);
		Log.i(TAG, "action=" + (intent != null ? intent.getAction() : null));
		super.onStart(intent, startId);

		Log.i(TAG, "mPushListenerThread=" + this.mPushListenerThread);
		// A listener is created only when none exists and registration data is available.
		// Otherwise only an ACTION_SYNC start, sent by the receiver, triggers a keep-alive.
		if (this.mPushListenerThread == null) {
			TaxiButtonResponse.AndroidPushRegistrationData pushUserData = this.engine.getPushRegistrationData();
			Log.i(TAG, "pushUserData=" + pushUserData);
			if (pushUserData != null)
				doStartTaxiPushClient(pushUserData);
		} else if (intent != null && Intent.ACTION_SYNC.equals(intent.getAction())) {
			// The field is copied because the listener thread can null it in
			// handlePushConnectionEvent.
			PushListener tmp = this.mPushListenerThread;
			if (tmp != null) {
				boolean success = tmp.sendKeepAlive();
				if (success) {
					// The alarm is rearmed here only after a successful send.
					startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
				}
			}
		}
	}

	// registering BroadcastReceiver for the keep-alive alarm and battery changes
	public void registerReceiver() {
		this.keepAliveReceiver = new MyBroadcastReceiver();
		// One receiver serves both the keep-alive action and battery changes.
		IntentFilter filter = new IntentFilter(PUSH_ALIVE_ACTION);
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(this.keepAliveReceiver, filter);
	}

	// unregistering the keep-alive BroadcastReceiver
	public void unregisterReceiver() {		
		unregisterReceiver(keepAliveReceiver);
	}
	
	// handle server request and starts the Sender
	public void sendRequest(TaxiApplication.ServerCall serverRequest) {
		new Sender(serverRequest).start();
	}
	
	// handle http request and starts the HTTPSender
	public void sendHttpRequest(String httprequest, int type) {
		new HTTPSender(httprequest, type).start();
	}
	
	private void doStartTaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData pushUserData) {
		Log.i(TAG, "startTaxiPushClient t=" + Thread.currentThread());
		// Storing the listener before starting it makes later onStart calls skip creating a second
		// one.
		this.mPushListenerThread = new PushListener(pushUserData);
		this.mPushListenerThread.start();
	}
	

	private class Sender extends Thread {
		final TaxiApplication.ServerCall serverRequest;
	
		public Sender(TaxiApplication.ServerCall serverRequest) {
			this.serverRequest = serverRequest;
		}
				
		public void run() {
			// Each stage is stored before the step that may throw, so after an exception
			// transportError names the failing stage. For example, a failing getInputStream leaves
			// ERROR_PARSE_RESPONSE. NO_ERROR is set only when every step succeeds.
			serverRequest.transportError = TaxiApplication.ServerCall.TransportError.GENERAL_ERROR;
			try {
				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_PREPARE_REQUEST;

				// http request
				TaxiButtonRequest.RequestBase request = this.serverRequest.requestData;
				String urlsuffix = request.getURL();
				/*
				 * additional URL data
				 */
				String urlstring ="";
				// The suffix "jobs" expands to base + "jobs/" + token + "/status"; every other
				// suffix is appended to the base URL unchanged.
				if (urlsuffix.equals("jobs")) {				
					Log.d(TAG, "Request equals jobs");
					urlstring = new String(DataManager.strBaseUrl + "jobs" + "/" + DataManager.token + "/" + "status");
				} else {
					urlstring = new String(DataManager.strBaseUrl + urlsuffix) ;
				}
				
				Log.d(TAG, "Url-String mit Token: " + urlstring);
				URL url = new URL(urlstring);
				
				Log.i(TAG, "url=" + url);					
					
				String postData = request.toXML();		
				
				// A prepared xmlstring takes precedence over the serialized request body.
				if (this.serverRequest.xmlstring != null) {
					postData = this.serverRequest.xmlstring;					
				}

				Log.d(TAG, "postData length=" + postData.length());

				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_CONNECT;

				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.connect();

				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_TRANSFER;

				OutputStream os = connection.getOutputStream();
				os.write(postData.getBytes("UTF-8"));
				os.close();

				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_PARSE_RESPONSE;

				InputStream is = connection.getInputStream();
				Log.v(TAG, "connection.getInputStream()");
				
				/*
				 * skip mapXML method, when requesttype is ERequestTypeOther -> directly parseXML
				 */
				if (this.serverRequest.requesttype == TaxiApplication.ERequestTypeOther) 
					this.serverRequest.responseData 
						= TaxiButtonResponse.parseXML(is);
				else 
					this.serverRequest.responseData 
						= this.serverRequest.responseData.mapXMLResponse(is, this.serverRequest.requesttype);
				
				is.close();
				connection.disconnect();

				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.NO_ERROR;
			}
			catch (Exception e) {
				Log.e(TAG, "Sender -run" + e );
				e.printStackTrace();
			}

			// This runs whether or not the try block succeeded, so the engine also receives failed
			// calls and reads the outcome from transportError.
			TaxiApplication eng = TaxiService.this.engine;
			if (eng != null)
				eng.processServerResponse(serverRequest);
		}

	}
	

	private class PushListener 
		extends Thread 
		implements TaxiPushClient.TaxiPushListener 
	{

		final TaxiButtonResponse.AndroidPushRegistrationData pushUserData;
		private TaxiPushClient pushClient;
		/**
		 * Atomic because both onDestroy and this thread set it; getAndSet lets only the first
		 * failure report run.
		 */
		AtomicBoolean isConnectionFailureReported = new AtomicBoolean();

		/**
		 * Set only by a successful connection event; the finally block below reads it.
		 */
		boolean isConnected;

		PushListener(TaxiButtonResponse.AndroidPushRegistrationData pushUserData) {
			this.pushUserData = pushUserData;
		}

		boolean sendKeepAlive() {
			TaxiPushClient tmp = this.pushClient;
			// Returns false while the client is not yet built or could not be built.
			return tmp != null ? pushClient.sendKeepAlive() : false;
		}
		
		public void run() {
			try {
				// If construction throws, pushClient stays null.
				this.pushClient = new TaxiPushClient(this.pushUserData, this);
			}
			catch (XMPPException e) {
				Log.e(TAG, "PushListener -run" + e );
				e.printStackTrace();
			}
			catch (Exception e) {
				Log.e(TAG, "PushListener -run" + e );
				e.printStackTrace();
			}
			finally {
				Log.i(TAG, "PushListener -run finally t=" + Thread.currentThread());
				// If no successful connection was reported by the time construction returned or
				// failed, the attempt is treated as a failure, which also ends the loop below.
				if (!this.isConnected)
					handlePushConnectionEvent(false);
			}

			// keep the thread alive until a connection failure is reported
			try {
				// These timestamps serve only to log elapsed thread, realtime and uptime deltas on
				// each poll.
				long lct = SystemClock.currentThreadTimeMillis();
				long lrt = SystemClock.elapsedRealtime();
				long lut = SystemClock.uptimeMillis();					
				while (!this.isConnectionFailureReported.get()) {
					Log.i(TAG, "DbgPolling: isConnectionFailureReported=" + isConnectionFailureReported + " t=" + Thread.currentThread());
					long ct = SystemClock.currentThreadTimeMillis();
					long rt = SystemClock.elapsedRealtime();
					long ut = SystemClock.uptimeMillis();
					Log.v(TAG, "ct=" + (ct-lct) + " rt=" + (rt-lrt) + " ut=" + (ut-lut));
				
					try {
						// Because of the 30-second sleep, the thread can outlive the flag by up to
						// 30 s. Interrupts are ignored, so only the flag ends the loop.
						Thread.sleep(30000);
					}
					catch (InterruptedException e) {
						// we should simply resume...
					}
				}
			}
			finally {
				Log.i(TAG, "DbgPolling: ende mPushListenerThread=" + mPushListenerThread + " t=" + Thread.currentThread());
			}
		}


		/**
		 * On failure, only the first report clears the service's listener reference, disconnects
		 * and notifies the engine. Clearing the reference lets the next onStart create a fresh
		 * listener. If onDestroy already set the flag, nothing is reported.
		 */
		public void handlePushConnectionEvent(boolean isConnected) {
			Log.i(TAG, "handlePushConnectionEvent=" + isConnected);
			if (isConnected) {
				this.isConnected = true;
				TaxiApplication eng = TaxiService.this.engine;
				if (eng != null)
					eng.processPushConnectionEvent(isConnected);
			}
			else if (!this.isConnectionFailureReported.getAndSet(true)) {
				mPushListenerThread = null;
				if (this.pushClient != null) {
					this.pushClient.disconnect();
				}
				TaxiApplication eng = TaxiService.this.engine;
				if (eng != null)
					eng.processPushConnectionEvent(isConnected);
			}
		}

		/**
		 * Parse errors are logged along with the raw message body and are not passed on.
		 */
		public void handlePushMessage(String message) {
			try {
				TaxiButtonResponse.PushMessage msg =
						TaxiButtonResponse.PushMessage.parseXML(message);
				TaxiService.this.engine.processPushMessage(msg);
			}
			catch (Exception e) {
				Log.v(TAG, "pushMessageBody=" + message);
				Log.e(TAG, "handlePushMessage", e );				
			}
		}

	}


	private class HTTPSender extends Thread {
		final String serverRequest;
		final int type;

		public HTTPSender(String httprequest, int type) {
			this.serverRequest = httprequest;
			this.type = type;
		}

		public void run() {
			//Http Anfrage erstellen
			String responsestring = "noresponse";
			BufferedReader in = null;
			try {

				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet();
				request.setURI(new URI(serverRequest));
				HttpResponse response = client.execute(request);
				in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

				StringBuffer sb = new StringBuffer("");
				String line = "";
				// Every line, including the last, is followed by the platform line separator.
				String NL = System.getProperty("line.separator");
				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}
				in.close();

				responsestring = sb.toString();
				System.out.println(responsestring);

			} catch (Exception e) {
				e.printStackTrace();
			} finally{
				try {
					if (in != null)
						in.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
			// As in Sender, the result is delivered only while the service still holds the engine.
			TaxiApplication eng = TaxiService.this.engine;
			if (eng != null)
				eng.parseHTTPResponse(responsestring,this.type);

		}

	}


	/**
	 * sets a timer action for the service
	 * special use for the push protocol
	 * 
	 * @param delay in milliseconds
	 */
	public void startKeepAliveTimer(long delay) {
		Log.i(TAG, "startKeepAliveTimer delay=" + delay);
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

		// The PendingIntent is built once and reused. Setting an alarm with the same PendingIntent
		// replaces the earlier one, so at most one keep-alive alarm is pending.
		if (this.pushKeepAliveAlarmIntent == null) {
			Intent i1 = new Intent(PUSH_ALIVE_ACTION);
			this.pushKeepAliveAlarmIntent = PendingIntent.getBroadcast(this, PUSH_KEEP_ALIVE, i1, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		// Elapsed realtime counts time spent asleep, and WAKEUP wakes the device. With a delay of
		// 600000, the alarm fires ten minutes from now.
		long triggerAtTime = SystemClock.elapsedRealtime() + delay;
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, this.pushKeepAliveAlarmIntent);
	}

	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "MyBroadcastReceiver.onReceive intent=" + intent);
			
			String action = intent.getAction();
			// Battery broadcasts are only logged, one key/value pair per line.
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				Bundle extras = intent.getExtras();
				Set<String> keys = extras.keySet();
				for (String key: keys) {
					Object value = extras.get(key);
					Log.i(TAG, "'" + key + "'='" + value + "'");
				}
			}
			else if (PUSH_ALIVE_ACTION.equals(action)) {
				// The restart with ACTION_SYNC sends the keep-alive from onStart. Rearming here as
				// well keeps the alarm chain alive even when that send fails.
				Intent i1 = new Intent(TaxiService.this, TaxiService.class);
				i1.setAction(Intent.ACTION_SYNC);
				
				TaxiService.this.startService(i1);
				startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
			}
		}

	}


}
