/*
 * Runs in the background to send server requests on worker threads and to keep a push connection
 * alive. XML requests go out as POSTs through Sender, which hands the filled-in call back to the
 * engine through processServerResponse; plain GETs go through HTTPSender, which passes the
 * response text to parseHTTPResponse. When push is enabled, onCreate registers a receiver, and
 * onStart starts a PushListener thread once registration data exists. After that, the keep-alive
 * alarm's broadcast restarts the service with ACTION_SYNC, which sends a keep-alive and re-arms
 * the alarm, giving a repeating cycle. The engine and mPushListenerThread fields are shared
 * between main-thread callbacks and the worker threads.
 */
package com.elledor.tb45.service;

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

import com.elledor.tb45.DataManager;
import com.elledor.tb45.TaxiApplication;
import com.elledor.tb45.TaxiApplication.ServerCall.TransportError;
import com.elledor.tb45.service.TaxiButtonRequest.RequestBase;
import com.elledor.tb45.service.TaxiButtonResponse.AndroidPushRegistrationData;
import com.elledor.tb45.service.TaxiButtonResponse.PushMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smack.XMPPException;

public class TaxiService extends Service {

	private static final String TAG = "Taxi-eng";
	private static final boolean USE_ALARM_MANAGER = true;

	int dummy = Dummy();

	static int Dummy() {
		Log.i(TAG, "dummy c'tor t=" + Thread.currentThread());
		return 4;
	}

	/**
	 * The class's full name serves as the action both in the receiver's filter and in the alarm
	 * intent, so the two always match.
	 */
	private static final String PUSH_ALIVE_ACTION = TaxiService.class.getName();
	/**
	 * Request code for the keep-alive PendingIntent; with the same action it identifies one
	 * PendingIntent, so later alarms reuse it.
	 */
	private static final int PUSH_KEEP_ALIVE = 1;

	/**
	 * 10 * 60 * 1000 = 600000 ms between keep-alives.
	 */
	public static final int PUSH_KEEP_ALIVE_INTERVALL = 10 * 60 * 1000; // 10 mins

	/**
	 * Non-null only while registered; onDestroy uses it to decide whether to unregister.
	 */
	private MyBroadcastReceiver keepAliveReceiver;
	private TaxiApplication engine;
	/**
	 * Created lazily once per service instance and reused, so each AlarmManager.set replaces the
	 * pending alarm instead of adding another.
	 */
	private PendingIntent pushKeepAliveAlarmIntent;

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind t=" + Thread.currentThread() + " o=" + this);
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		if (this.keepAliveReceiver != null) {
			unregisterReceiver();
			this.keepAliveReceiver = null;
		}
		// Copied to a local because reporting failure sets the field to null from inside the
		// listener.
		PushListener listener = this.mPushListenerThread;
		if (listener != null) {
			// Reporting a lost connection disconnects the client and ends the listener's polling
			// loop.
			listener.handlePushConnectionEvent(false);
		}
		this.engine.processServiceDestroyed();
		this.engine = null;
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate t=" + Thread.currentThread() + " o=" + this);
		super.onCreate();
		// Obtained first because every other method calls through the engine.
		this.engine = TaxiApplication.getInstance(this);
		this.engine.processServiceCreated(this);
		// Without push the receiver is never registered, so keepAliveReceiver stays null and no
		// keep-alive broadcasts are handled.
		if (this.engine.getUserData().push) {
			registerReceiver();
			this.engine.setWakeLock(true);
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "onStart t=" + Thread.currentThread() + " o=" + this);
		Log.i(TAG, "intent=" + intent + " startId=" + startId);
		Log.i(TAG, "action=" + (intent != null ? intent.getAction() : null));

		super.onStart(intent, startId);

		Log.i(TAG, "mPushListenerThread=" + this.mPushListenerThread);

		// A listener is started on the first start or after a failure has cleared the field; while
		// one runs, only ACTION_SYNC intents have an effect.
		if (this.mPushListenerThread == null) {
			TaxiButtonResponse.AndroidPushRegistrationData pushUserData = this.engine
					.getPushRegistrationData();
			Log.i(TAG, "pushUserData=" + pushUserData);
			// With no registration data nothing starts; a later onStart tries again.
			if (pushUserData != null) {
				doStartTaxiPushClient(pushUserData);
			}
		}
		else if (intent != null && Intent.ACTION_SYNC.equals(intent.getAction())) {
			PushListener tmp = this.mPushListenerThread;
			if (tmp != null) {
				boolean success = tmp.sendKeepAlive();
				// The alarm is re-armed here only when the keep-alive was sent.
				if (success) {
					startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
				}
			}
		}
	}

	/**
	 * Receives both the keep-alive alarm broadcast and battery-change broadcasts.
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// do something based on the intent's action
			Log.i(TAG, "MyBroadcastReceiver.onReceive intent=" + intent);
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				// The battery branch only logs every extra as key and value.
				final Bundle extras = intent.getExtras();
				Set<String> keys = extras.keySet();
				Iterator<String> iter = keys.iterator();
				while(iter.hasNext()) {
					String key = iter.next();
					Object value = extras.get(key);
					Log.i(TAG, "'" + key + "'='" + value + "'");
				}
			}
			else if (TaxiService.PUSH_ALIVE_ACTION.equals(action)) {
				// Routes the keep-alive through startService so it is handled in onStart, where
				// ACTION_SYNC selects the keep-alive branch.
				Intent i1 = new Intent(TaxiService.this, TaxiService.class);
				i1.setAction(Intent.ACTION_SYNC);
				startService(i1);
				// Re-arms the alarm whatever the keep-alive's outcome.
				startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
			}
		}
	}

	public void registerReceiver() {
		this.keepAliveReceiver = new MyBroadcastReceiver();
		IntentFilter f = new IntentFilter(PUSH_ALIVE_ACTION);
		f.addAction(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the current battery intent arrives
		// right after registering.
		registerReceiver(this.keepAliveReceiver, f);
	}

	public void unregisterReceiver() {
		unregisterReceiver(this.keepAliveReceiver);
	}

	//////////////////////////////////////////////////////////////

	private class Sender extends Thread {

		/**
		 * The same object is filled with result and error state and handed back to the engine.
		 */
		final TaxiApplication.ServerCall serverRequest;

		public Sender(TaxiApplication.ServerCall serverRequest) {
			this.serverRequest = serverRequest;
		}

		@Override
		public void run() {

			// transportError is advanced before each stage, so after an exception it names the
			// stage that failed; for example, a failure in getInputStream leaves
			// ERROR_PARSE_RESPONSE.
			serverRequest.transportError = TransportError.GENERAL_ERROR;

			try {
				URL url;
				String postData;
				serverRequest.transportError = TransportError.ERROR_PREPARE_REQUEST;
				final RequestBase request = serverRequest.requestData;
				String urlsuffix = request.getURL();
				String urlstring;
				// For "jobs" the URL becomes base + "jobs/" + token + "/status"; any other suffix
				// is appended to the base as is.
				if (urlsuffix.equals("jobs")) {
					Log.d(TAG, "Request equals jobs");
					urlstring = new String(DataManager.strBaseUrl
							+ "jobs/" + DataManager.token + "/status");
				} else {
					urlstring = new String(DataManager.strBaseUrl
							+ urlsuffix);

				}
				Log.d(TAG, "Url-String mit Token: " + urlstring);

				url = new URL(urlstring);
				Log.i(TAG, "url=" + url);

				postData = request.toXML();
				// A preset xmlstring replaces the body built by toXML.
				if (serverRequest.xmlstring != null)
                    postData = serverRequest.xmlstring;

				Log.d(TAG, "postData length=" + postData.length());

				HttpURLConnection connection;
				OutputStream os;
				serverRequest.transportError = TransportError.ERROR_CONNECT;
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.connect();

                serverRequest.transportError = TransportError.ERROR_TRANSFER;
                // Send request
                os = connection.getOutputStream();
                // The body is sent as UTF-8 bytes.
                os.write(postData.getBytes("UTF-8"));
                os.close();

                serverRequest.transportError = TransportError.ERROR_PARSE_RESPONSE;
                InputStream is = connection.getInputStream();
                Log.v(TAG, "connection.getInputStream()");
                // ERequestTypeOther selects the generic parser; any other type is mapped onto the existing
                // responseData, so that object must already be set by the caller.
                if (serverRequest.requesttype == TaxiApplication.ERequestTypeOther) {
                    serverRequest.responseData = TaxiButtonResponse
                            .parseXML(is);

                } else
                    serverRequest.responseData = serverRequest.responseData
                        .mapXMLResponse(is, serverRequest.requesttype);

				is.close();

				connection.disconnect();
				// Reached only when every stage succeeded.
				serverRequest.transportError = TransportError.NO_ERROR;


			}
			catch (Exception e) {
				Log.e(TAG, "Sender -run" + e);
				e.printStackTrace();
			}
			// Runs after success and failure alike, so the engine gets one callback per request,
			// on this worker thread.
			TaxiService.this.engine.processServerResponse(serverRequest);
		}
	}

	private class HTTPSender extends Thread {

		final String serverRequest;
		final int type;

		public HTTPSender(String request, int type) {
			serverRequest = request;
			this.type = type;
		}

		@Override
		public void run() {

			// Passed to the engine unchanged if the request fails.
			String responsestring = "noresponse";

			try {

				HttpClient httpclient = new DefaultHttpClient();

				// Prepare a request object
				HttpGet httpget = new HttpGet();
				httpget.setURI(new URI(serverRequest));

				// Execute the request
				HttpResponse response = httpclient.execute(httpget);
				responsestring = readHTML(response);
			} catch (Exception e) {
				e.printStackTrace();
			}
			TaxiService.this.engine.parseHTTPResponse(responsestring, type);

		}

		// Read Html Page to String
		private String readHTML(HttpResponse httpresp) {
			BufferedReader in = null;
			StringBuffer sb = new StringBuffer("");
			String line = "";
			// Lines are rejoined with the platform separator, so the text ends with a separator
			// after its last line.
			String NL = System.getProperty("line.separator");
			try {
				in = new BufferedReader(new InputStreamReader(httpresp
						.getEntity().getContent()));
				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}
				in.close();

				String page = sb.toString();
				System.out.println(page);
				return page;

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Reached only after an exception while reading.
			return "noresponse";
		}

	}

	/**
	 * Each call starts its own thread, so concurrent requests may complete in any order.
	 */
	public void sendRequest(TaxiApplication.ServerCall serverRequest) {
		new Sender(serverRequest).start();
	}

	public void sendHttpRequest(String request, int type) {
		new HTTPSender(request, type).start();
	}

	/////////////////////////////////////////////////////////////////////////////////////////

	private PushListener mPushListenerThread;

	private class PushListener extends Thread implements TaxiPushClient.TaxiPushListener {

        /**
         * Ensures a failure is reported once and tells the polling loop to stop.
         */
        AtomicBoolean isConnectionFailureReported = new AtomicBoolean();

		final AndroidPushRegistrationData pushUserData;
		private TaxiPushClient pushClient;
		/**
		 * Set by the connected callback; run checks it after creating the client.
		 */
		boolean isConnected;

		PushListener(AndroidPushRegistrationData pushUserData) {
			this.pushUserData = pushUserData;
		}

		boolean sendKeepAlive() {
			TaxiPushClient tmp = this.pushClient;
			// False when the client has not been created yet or its creation threw.
			return (tmp!=null) ? this.pushClient.sendKeepAlive() : false;
		}

		@Override
		public void run() {
			try {
				// This listener is passed in so the client reports connection state and messages
				// back through the two handlers below.
				this.pushClient = new TaxiPushClient(this.pushUserData, this);
			} catch (XMPPException e) {
				Log.e(TAG, "PushListener -run" + e);
				e.printStackTrace();
			}
			catch (Exception e) {
				Log.e(TAG, "PushListener -run" + e);
				e.printStackTrace();
			}
			finally {
                Log.i(TAG, "PushListener -run finally t=" + Thread.currentThread());
                // If no connected event arrived while the client was being created, failure is
                // reported so the service clears the listener and a later start can create a new
                // one.
                if (!isConnected) {
                    handlePushConnectionEvent(false);
                }
            }

			// keep the thread alive until a connection failure has been reported
			try {
				// These timestamps are only used for the logged deltas.
				long lct = SystemClock.currentThreadTimeMillis();
				long lrt = SystemClock.elapsedRealtime();
				long lut = SystemClock.uptimeMillis();
				// Polls every 30 seconds, so the thread ends up to about 30 seconds after failure
				// is reported.
				while (!isConnectionFailureReported.get()) {
					Log.i(TAG, "DbgPolling: isConnectionFailureReported="	+ isConnectionFailureReported + " t=" + Thread.currentThread());

					long ct = SystemClock.currentThreadTimeMillis();
					long rt = SystemClock.elapsedRealtime();
					long ut = SystemClock.uptimeMillis();
					Log.v(TAG, "ct=" + (ct - lct) + " rt=" + (rt - lrt)
							+ " ut=" + (ut - lut));
					try {
						// Interrupts are swallowed; only the flag ends the loop.
						Thread.sleep(30000);
					} catch (InterruptedException ex) {
					}
				}

			} finally {
				Log.i(TAG, "DbgPolling: ende mPushListenerThread="
						+ TaxiService.this.mPushListenerThread + " t="
						+ Thread.currentThread());
			}
		}

		@Override
		public void handlePushConnectionEvent(boolean isConnected) {
			Log.i(TAG, "handlePushConnectionEvent=" + isConnected);
			// Each connected event is forwarded to the engine.
			if (isConnected) {
				this.isConnected = true;
				TaxiService.this.engine.processPushConnectionEvent(isConnected);
			}
			else {
				// getAndSet lets only the first failure report run, whether it comes from run,
				// onDestroy or the client.
				if (!isConnectionFailureReported.getAndSet(true)) {
					// Clearing the field lets the next onStart start a new listener.
					TaxiService.this.mPushListenerThread = null;
					if (this.pushClient!=null) {
						this.pushClient.disconnect();
					}
					TaxiService.this.engine.processPushConnectionEvent(isConnected);
				}
			}
		}

		@Override
		public void handlePushMessage(String message) {
			try {
				// If parsing fails the raw body is logged and the message is dropped.
				PushMessage msg = PushMessage.parseXML(message);
				TaxiService.this.engine.processPushMessage(msg);
			}
			catch (Exception e) {
				Log.v(TAG, "pushMessageBody=" + message);
				Log.e(TAG, "handlePushMessage", e);
			}

		}

	}

	public void startKeepAliveTimer(long delay) {
		Log.i(TAG, "startKeepAliveTimer delay=" + delay);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		if (pushKeepAliveAlarmIntent==null) {
			Intent i1 = new Intent(PUSH_ALIVE_ACTION);
			pushKeepAliveAlarmIntent = PendingIntent.getBroadcast(this,
					PUSH_KEEP_ALIVE, i1, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		// ELAPSED_REALTIME_WAKEUP counts time since boot including sleep and wakes the device; a
		// delay of 600000 fires ten minutes after this call.
		long triggerAtTime = SystemClock.elapsedRealtime() + delay;
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pushKeepAliveAlarmIntent);

	}

	private void doStartTaxiPushClient(AndroidPushRegistrationData pushUserData) {
		Log.i(TAG, "startTaxiPushClient t=" + Thread.currentThread());
		// The field is set before the thread starts, so onStart immediately sees a running
		// listener.
		mPushListenerThread = new PushListener(pushUserData);
		mPushListenerThread.start();
	}

}
