/*
 * Runs the app's network work on background threads and keeps a push connection alive. sendRequest
 * posts a ServerCall's XML on a Sender thread and sendHttpRequest fetches a URL on an HTTPSender
 * thread; both threads hand their result to the shared TaxiApplication engine. When push is
 * enabled, onStart starts a PushListener thread if none is recorded and registration data exists,
 * while a SYNC intent sends a keep-alive and re-arms the alarm. The alarm's broadcast reaches
 * MyBroadcastReceiver, which restarts the service with a SYNC intent, closing the cycle.
 * mPushListenerThread is the shared state: it is cleared on push failure or destroy so that the
 * next onStart creates a new listener.
 */
package com.elledor.tb54.service;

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

import com.elledor.tb54.DataManager;
import com.elledor.tb54.TaxiApplication;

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
	private final static String TAG = "Taxi-eng";
	private final static boolean USE_ALARM_MANAGER = true;
	private TaxiApplication engine;
	private MyBroadcastReceiver keepAliveReceiver;
	/**
	 * The fully qualified class name serves as the action string; the receiver's filter and the
	 * alarm's intent both use it, so they must stay equal.
	 */
	private final static String PUSH_ALIVE_ACTION= TaxiService.class.getName();
	/**
	 * 1000 * 60 * 10 = 600000 ms, ten minutes between keep-alive alarms.
	 */
	public final static int PUSH_KEEP_ALIVE_INTERVALL = 1000 * 60 * 10;
	private final static int PUSH_KEEP_ALIVE = 1;
	/**
	 * Created lazily by startKeepAliveTimer and reused for every alarm; onDestroy cancels it.
	 */
	private PendingIntent pushKeepAliveAlarmIntent;
	/**
	 * The running push thread, or null when there is none; onStart starts a listener only while
	 * this is null.
	 */
	private PushListener mPushListenerThread;
	/**
	 * Runs during instance field initialization, before onCreate, and logs the constructing
	 * thread.
	 */
	int dummy = Dummy();
	static int Dummy() {
		Log.i(TAG, "dummy c'tor t=" + Thread.currentThread());
		return 4;
	}
	/**
	 * One-shot POST of a ServerCall; transportError is advanced before each stage, so after an
	 * exception it names the stage that failed.
	 */
	private class Sender extends Thread {
		final TaxiApplication.ServerCall serverRequest;
		/**
		 * Captured when the thread is constructed, so the thread still reports after onDestroy
		 * nulls the service's field.
		 */
		final TaxiApplication engine = TaxiService.this.engine;
		
		public Sender(TaxiApplication.ServerCall serverRequest) {
			this.serverRequest = serverRequest;
		}
		
		@Override
		public void run() {			
			serverRequest.transportError = TaxiApplication.ServerCall.TransportError.GENERAL_ERROR;
			try {
				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_PREPARE_REQUEST;
				TaxiButtonRequest.RequestBase request = serverRequest.requestData;
	
				String urlsuffix = request.getURL();
				String urlstring = "";
				// "jobs" is rewritten to include the token: with token T the URL becomes
				// strBaseUrl + "jobs/T/status"; every other suffix is appended unchanged.
				if (urlsuffix.equals("jobs")) {
					Log.d("Taxi-eng", "Request equals jobs");
					urlstring = new String(DataManager.strBaseUrl + "jobs/" + DataManager.token + "/status");
				} else {
					urlstring = new String(DataManager.strBaseUrl + urlsuffix);
				}

				Log.d("Taxi-eng", "Url-String mit Token: " + urlstring);
				URL url = new URL(urlstring);
				Log.i(TAG, "url=" + url);
				String postData = request.toXML();
				// A non-null xmlstring replaces the body built by toXML.
				if (serverRequest.xmlstring != null)
				{
					postData = serverRequest.xmlstring;
				}
				Log.d("Taxi-eng", "postData length=" + postData.length());
				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_CONNECT;
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.connect();
				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_TRANSFER;
				OutputStream os = connection.getOutputStream();
				os.write(postData.getBytes("UTF-8"));
				os.close();
				
				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_PARSE_RESPONSE;
				// HttpURLConnection throws here on an HTTP error status, leaving
				// ERROR_PARSE_RESPONSE recorded.
				InputStream is = connection.getInputStream();
				Log.v(TAG, "connection.getInputStream()");
				
				// Other requests parse into a new TaxiButtonResponse; every other type maps into
				// the existing responseData, which must already be set.
				if (serverRequest.requesttype == TaxiApplication.ERequestTypeOther) {
					serverRequest.responseData = TaxiButtonResponse.parseXML(is);
				} else {
					serverRequest.responseData = serverRequest.responseData.mapXMLResponse(is, serverRequest.requesttype);
				}
				is.close();
				connection.disconnect();
				
				// Reached only when every stage above succeeded.
				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.NO_ERROR;
			} catch (Exception e) {
				Log.e(TAG, "Sender -run" + e);
				e.printStackTrace();
			}
			// Outside the try, so the engine gets the call on success and failure alike, on this
			// worker thread.
			engine.processServerResponse(serverRequest);
		}
	}

	/**
	 * One-shot GET of a full URL; the body text is passed back together with the caller's request
	 * code.
	 */
	private class HTTPSender extends Thread {
		final String serverRequest;
		final int type;
		final TaxiApplication engine = TaxiService.this.engine;
		
		public HTTPSender(String serverRequest, int requestcode) {
			this.serverRequest = serverRequest;
			this.type = requestcode;
		}
		
		@Override
		public void run() {
			HttpClient httpclient;
			HttpGet request;
			BufferedReader in = null;
			// Stays as this literal if any step fails, so parseHTTPResponse sees "noresponse"
			// instead of a page.
			String responsestring = "noresponse";
			try {
				httpclient = new DefaultHttpClient();
				request = new HttpGet();
				request.setURI(new URI(serverRequest));
				HttpResponse response = httpclient.execute(request);
				in = new BufferedReader
				(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				// Each line, the last included, gets the platform line separator appended.
				String NL = System.getProperty("line.separator");
				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}
				in.close();

				String page = sb.toString();
				responsestring = page;
				System.out.println(page);

			} catch(Exception ex) {
				ex.printStackTrace();
			} finally {
				// Runs after the close above as well; closing a BufferedReader a second time has
				// no effect.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			engine.parseHTTPResponse(responsestring, type);
		}
	}
	
	/**
	 * Creates the push client, then waits on this thread until a failure is reported; it also
	 * serves as the client's callback target.
	 */
	private class PushListener extends Thread implements TaxiPushClient.TaxiPushListener {
		final TaxiButtonResponse.AndroidPushRegistrationData pushUserData;
		/**
		 * Set once, by the first failure report or by onDestroy; it ends the polling loop and
		 * makes failure handling one-shot.
		 */
		AtomicBoolean isConnectionFailureReported = new AtomicBoolean();
		final TaxiApplication engine = TaxiService.this.engine;
		PushListener(TaxiButtonResponse.AndroidPushRegistrationData pushUserData) {
			this.pushUserData = pushUserData;
		}
		private TaxiPushClient pushClient;
		/**
		 * False while the client is absent; onStart re-arms the alarm only on true, so false stops
		 * the keep-alive cycle.
		 */
		boolean sendKeepAlive() {
			if (pushClient != null) {
				return pushClient.sendKeepAlive();
			} else
				return false;
		}
		@Override
		public void run() {
			try {
				// If the constructor throws, pushClient stays null.
				pushClient = new TaxiPushClient(pushUserData, this);
			} catch (XMPPException e) {
				Log.e(TAG, "PushListener -run" + e);
				e.printStackTrace();
			} catch (Exception e) {
				Log.e(TAG, "PushListener -run" + e);
				e.printStackTrace();
			} finally {
				Log.i(TAG, "PushListener -run finally t=" + Thread.currentThread());
				// Without a connected report from the client, a failure is reported here, which
				// clears the service's listener so a later onStart can retry.
				if (!isConnected) {
					handlePushConnectionEvent(false);
				}
			}
			try {
				// keep the thread alive until a connection failure is reported
				long ct = SystemClock.currentThreadTimeMillis();
				long rt = SystemClock.elapsedRealtime();
				long ut = SystemClock.uptimeMillis();
				// Rechecks every 30 seconds; the interrupt from onDestroy cuts the sleep short,
				// and the swallowed exception leads straight to the recheck.
				while (!isConnectionFailureReported.get()) {
					Log.i(TAG, "DbgPolling: isConnectionFailureReported=" + isConnectionFailureReported + " t=" + Thread.currentThread());
					long lct = SystemClock.currentThreadTimeMillis();
					long lrt = SystemClock.elapsedRealtime();
					long lut = SystemClock.uptimeMillis();
					// Logs how much thread CPU time, elapsed realtime and uptime have passed since
					// the loop began.
					Log.v(TAG, "ct=" + (lct - ct) + " rt=" + (lrt - rt) + " ut=" + (lut - ut));
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e) {
					}
				}
			} finally {
				Log.i(TAG, "DbgPolling: ende mPushListenerThread=" + TaxiService.this.mPushListenerThread + " t=" + Thread.currentThread());
			}
		}
		boolean isConnected;
		@Override
		public void handlePushConnectionEvent(boolean isConnected) {
			Log.i(TAG, "handlePushConnectionEvent=" + isConnected);
			if (isConnected) {
				this.isConnected = true;
				engine.processPushConnectionEvent(isConnected);
			} else {
				// connection failure is reported only once
				if (!isConnectionFailureReported.getAndSet(true)) {
					// Clearing this lets the next onStart create a fresh listener.
					TaxiService.this.mPushListenerThread = null;
					if (pushClient != null) {
						pushClient.disconnect();
					}
					engine.processPushConnectionEvent(isConnected);
				}
			}
		}

		@Override
		public void handlePushMessage(String pushMessageBody) {
			try {
				TaxiButtonResponse.PushMessage msg = TaxiButtonResponse.PushMessage.parseXML(pushMessageBody);
				engine.processPushMessage(msg);
			} catch (Exception e) {
				Log.v(TAG, "pushMessageBody=" + pushMessageBody);
				Log.e(TAG, "handlePushMessage", e);
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind t=" + Thread.currentThread() + " o=" + this);
		return null;
	}
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		if (keepAliveReceiver != null) {
			unregisterReceiver();
			keepAliveReceiver = null;
		}
		if (pushKeepAliveAlarmIntent != null) {
			((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(pushKeepAliveAlarmIntent);
		}
		// A local copy is kept because the field is cleared; the flag and the interrupt end the
		// polling loop, and disconnect runs on its own thread so this method does not wait on it.
		final PushListener listener = mPushListenerThread;
		if (listener != null) {
			mPushListenerThread = null;
			listener.isConnectionFailureReported.set(true);
			listener.interrupt();
			new Thread() {
				@Override
				public void run() {
					if (listener.pushClient != null) {
						listener.pushClient.disconnect();
					}
				}
			}.start();
		}
		// The engine is notified and then released; Sender threads still hold their own copy.
		engine.processServiceDestroyed();
		engine = null;
		super.onDestroy();
	}
		
	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate t=" + Thread.currentThread() + " o=" + this);
		super.onCreate();
		engine = TaxiApplication.getInstance(this);
		engine.processServiceCreated(this);
		// The receiver and the wake lock are set up only if push was enabled at creation.
		if (engine.getUserData().push) {
			registerReceiver();
			engine.setWakeLock(true);
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "onStart t=" + Thread.currentThread() + " o=" + this);
		Log.i(TAG, "intent=" + intent + " startId=" + startId);
		Log.i(TAG, "action=" + (intent != null ? intent.getAction() : null));
		super.onStart(intent, startId);
		Log.i(TAG, "mPushListenerThread=" + mPushListenerThread);
		if (mPushListenerThread == null) {
			TaxiButtonResponse.AndroidPushRegistrationData pushUserData = engine.getPushRegistrationData();
			Log.i(TAG, "pushUserData=" + pushUserData);
			if (pushUserData != null) {
				doStartTaxiPushClient(pushUserData);
			}
		} else if (intent != null && Intent.ACTION_SYNC.equals(intent.getAction())) {
			// intent from the keep-alive alarm
			PushListener tmp = mPushListenerThread;
			if (tmp != null) {
				// The alarm is re-armed only after a keep-alive that succeeded.
				boolean success = tmp.sendKeepAlive();
				if (success) {
					startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
				}
			}			
		}
	}

    public void registerReceiver() {
		keepAliveReceiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter(PUSH_ALIVE_ACTION);
		// One receiver handles both the keep-alive alarm and battery broadcasts.
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(keepAliveReceiver, filter);
    }
    
    public void unregisterReceiver() {
		unregisterReceiver(keepAliveReceiver);
    }
    
    private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
    	public void onReceive(Context context, Intent intent) {
    		Log.i(TAG, "MyBroadcastReceiver.onReceive intent=" + intent);
    		String action = intent.getAction();
    		// Battery broadcasts are only logged, one key and value at a time.
    		if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
    			Bundle extras = intent.getExtras();
    			Set<String> keys = extras.keySet();
    			for (String key : keys) {
    				Object value = extras.get(key);
					Log.i(TAG, "'" + key + "'='" + value + "'");
    			}
    			
    		} else if (TaxiService.PUSH_ALIVE_ACTION.equals(action)) {
    			// send a SYNC intent so that onStart sends the keep-alive
    			Intent i = new Intent(TaxiService.this, TaxiService.class);
    			i.setAction(Intent.ACTION_SYNC);
    			startService(i);
				// This alarm and the one set in onStart use the same PendingIntent, so set
				// replaces it and one alarm stays pending.
				startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
    		}
    	}
    }
    
    /**
     * Each request gets its own thread with no queue, so completion order follows the network, not
     * the call order.
     */
    public void sendRequest(TaxiApplication.ServerCall serverRequest) {
		new Sender(serverRequest).start();
	}

	public void sendHttpRequest(String serverRequest, int requestcode) {
		new HTTPSender(serverRequest, requestcode).start();
	}
    /**
     * Overwrites the field without checking it; onStart calls this only while it is null.
     */
    private void doStartTaxiPushClient(final TaxiButtonResponse.AndroidPushRegistrationData pushUserData) {
		Log.i(TAG, "startTaxiPushClient t=" + Thread.currentThread());
		mPushListenerThread = new PushListener(pushUserData);
		mPushListenerThread.start();
    }
    public void startKeepAliveTimer(long alarmIntervall) {
		Log.i(TAG, "startKeepAliveTimer delay=" + alarmIntervall);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (pushKeepAliveAlarmIntent == null) {
			Intent i = new Intent(PUSH_ALIVE_ACTION);
			pushKeepAliveAlarmIntent = PendingIntent.getBroadcast(this, PUSH_KEEP_ALIVE, i, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		// elapsed realtime alarm that wakes the device
		final int type = AlarmManager.ELAPSED_REALTIME_WAKEUP;
		// The alarm fires once, for example 600000 ms after now in elapsed realtime, counting deep
		// sleep, and wakes the device; each firing must set the next one.
		long triggerAtTime = SystemClock.elapsedRealtime() + alarmIntervall;
		am.set(type, triggerAtTime, pushKeepAliveAlarmIntent);
    }
}
