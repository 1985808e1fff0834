/*
 * Runs the app's push connection and its server requests off the main thread, then hands every
 * result to the TaxiApplication singleton. onCreate registers a broadcast receiver when the user
 * data has push enabled. onStart starts a PushListener thread if none exists and registration data
 * is available. An ELAPSED_REALTIME_WAKEUP alarm broadcasts PUSH_ALIVE_ACTION; the receiver then
 * restarts the service with ACTION_SYNC, so onStart sends a keep-alive over the live listener.
 * mPushListenerThread is shared between the listener thread and the service, and the listener
 * clears it on failure so the next onStart builds a new one.
 */
package com.elledor.tb50.service;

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

import com.elledor.tb50.DataManager;
import com.elledor.tb50.TaxiApplication;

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
	private TaxiApplication engine;
	/**
	 * Ten minutes (10 × 60 × 1000 = 600000 ms), used as the delay between keep-alive alarms.
	 */
	public static final int PUSH_KEEP_ALIVE_INTERVALL = 10 * 60 * 1000;
	/**
	 * The same action string is used for the receiver's IntentFilter and for the alarm intent,
	 * which is how alarm broadcasts reach MyBroadcastReceiver.
	 */
	private static final String PUSH_ALIVE_ACTION = TaxiService.class.getName();
	/**
	 * Request code of the keep-alive PendingIntent.
	 */
	private static final int PUSH_KEEP_ALIVE = 1;
	private MyBroadcastReceiver keepAliveReceiver;
	private PendingIntent pushKeepAliveAlarmIntent;
	private PushListener mPushListenerThread;
	private static final boolean USE_ALARM_MANAGER = true;

	 /**
	  * The initializer runs Dummy on every instance construction, logging the thread that builds
	  * the service.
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
	
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		// Copied to a local because the listener thread can set the field to null at the same
		// time.
		PushListener listener = mPushListenerThread;
		if (listener != null) {
			// Reporting a failure first disconnects the client and notifies the engine, once at
			// most. The interrupt then cuts the listener's 30 s sleep short, so its loop sees the
			// flag and ends.
			listener.handlePushConnectionEvent(false);
			listener.interrupt();
		}
		// After this the field is null, which is why the sender threads fetch the application
		// through TaxiApplication.getInstance instead.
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
		// Without push enabled no receiver is registered and keepAliveReceiver stays null.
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
		// With no listener running, a new one is started; if there is no registration data,
		// nothing happens.
		if (mPushListenerThread == null) {
			TaxiButtonResponse.AndroidPushRegistrationData pushUserData = engine.getPushRegistrationData();
			Log.i(TAG, "pushUserData=" + pushUserData);
			if (pushUserData != null) {
				doStartTaxiPushClient(pushUserData);
			}
		} else if (intent != null && android.content.Intent.ACTION_SYNC.equals(intent.getAction())) {
			// The keep-alive is sent only for ACTION_SYNC starts (from the alarm receiver), and
			// the alarm is re-armed only if the send reports success.
			PushListener tmp = mPushListenerThread;
			
				if (null != tmp) {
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
		// ACTION_BATTERY_CHANGED is added only so its extras get logged; it has no other effect.
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(keepAliveReceiver, filter);
	}

	/**
	 * Needs a prior registerReceiver call, since it passes the stored receiver.
	 */
	public void unregisterReceiver() {
		unregisterReceiver(keepAliveReceiver);
	}

	public void sendRequest(TaxiApplication.ServerCall serverRequest) {
		// Each call gets its own thread; the outcome arrives later through processServerResponse.
		new Sender(serverRequest).start();
	}
	
	public void sendHttpRequest(String request, int type){
		new HTTPSender(request, type).start();
	}

	private void doStartTaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData pushUserData) {
		Log.i(TAG, "startTaxiPushClient t=" + Thread.currentThread());
		mPushListenerThread = new PushListener(pushUserData);
		mPushListenerThread.start();
	}

	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "MyBroadcastReceiver.onReceive intent=" + intent);
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				Bundle extras = intent.getExtras();
				// Expects the battery intent to carry extras; getExtras returning null would throw
				// here.
				Set<String> keys = extras.keySet();
				for (String key : keys) {
					Object value = extras.get(key);
					Log.i(TAG, "'" + key + "'='" + value + "'");
				}
			}

			if (PUSH_ALIVE_ACTION.equals(action)) {
				Intent i = new Intent(TaxiService.this, TaxiService.class);
				i.setAction(android.content.Intent.ACTION_SYNC);
				// Routes the keep-alive through onStart on the main thread, then re-arms the alarm
				// here as well.
				startService(i);
				
				startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
			}
		}
	}

	private class PushListener extends Thread implements TaxiPushClient.TaxiPushListener {
		AtomicBoolean isConnectionFailureReported = new AtomicBoolean();
		private TaxiPushClient pushClient;
		final TaxiButtonResponse.AndroidPushRegistrationData pushUserData;
		boolean isConnected;

		PushListener(TaxiButtonResponse.AndroidPushRegistrationData pushUserData) {
			this.pushUserData = pushUserData;
		}

		boolean sendKeepAlive() {
			TaxiPushClient tmp = pushClient;
			// Returns false until run has finished constructing the push client.
			return null != tmp ? pushClient.sendKeepAlive() : false;
		}

		public void run() {
			try {
				// The listener passes itself in as callback, so a connected event can set
				// isConnected while this is still running. If construction throws or ends without
				// that event, the finally block reports a failure.
				pushClient = new TaxiPushClient(pushUserData, this);
			} catch (XMPPException e) {
				Log.e(TAG, "PushListener -run" + e);
				e.printStackTrace();
			} catch (Exception e) {
				Log.e(TAG, "PushListener -run" + e);
				e.printStackTrace();
			} finally {
				Log.i(TAG, "PushListener -run finally t=" + Thread.currentThread());
				if (!isConnected) {
					handlePushConnectionEvent(false);
				}
			}

			try {
				long lct = SystemClock.currentThreadTimeMillis();
				long lrt = SystemClock.elapsedRealtime();
				long lut = SystemClock.uptimeMillis();
				// Keeps the thread alive, polling every 30 s and logging the clock deltas since
				// start. Interrupts are ignored, so the failure flag is the only way out.
				while (!isConnectionFailureReported.get()) {
					Log.i(TAG, "DbgPolling: isConnectionFailureReported=" + isConnectionFailureReported + " t="
							+ Thread.currentThread());
					long ct = SystemClock.currentThreadTimeMillis();
					long rt = SystemClock.elapsedRealtime();
					long ut = SystemClock.uptimeMillis();
					Log.v(TAG, "ct=" + (ct - lct) + " rt=" + (rt - lrt) + " ut=" + (ut - lut));
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e) {
						// ignore
					}
				}
			} finally {
				Log.i(TAG, "DbgPolling: ende mPushListenerThread=" + mPushListenerThread + " t="
						+ Thread.currentThread());
			}
		}
		@Override
		public void handlePushConnectionEvent(boolean isConnected) {
			Log.i(TAG, "handlePushConnectionEvent=" + isConnected);
			// Connected events are forwarded every time they arrive.
			if (isConnected) {
				this.isConnected = true;
				engine.processPushConnectionEvent(isConnected);
			} else if (!isConnectionFailureReported.getAndSet(true)) {
				// set thread to null, so it can be restarted by OS
				mPushListenerThread = null;
				if (pushClient != null) {
					pushClient.disconnect();
				}
				engine.processPushConnectionEvent(isConnected);

			}
		}

		@Override
		public void handlePushMessage(String message) {
			try {
				// A message that fails to parse is logged with its body and dropped, and the
				// engine is not told.
				TaxiButtonResponse.PushMessage msg = TaxiButtonResponse.PushMessage.parseXML(message);
				engine.processPushMessage(msg);
			} catch (Exception e) {
				Log.v(TAG, "pushMessageBody=" + message);
				Log.e(TAG, "handlePushMessage", e);

			}

		}
	}
	
	
	public void startKeepAliveTimer(long delay) {
		Log.i(TAG, "startKeepAliveTimer delay=" + delay);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// The PendingIntent is built once and reused. Because it is the same PendingIntent, each
		// set call replaces the pending alarm instead of adding another.
		if (pushKeepAliveAlarmIntent == null) {
			Intent alarmIntent = new Intent(PUSH_ALIVE_ACTION);
			pushKeepAliveAlarmIntent = PendingIntent.getBroadcast(this, PUSH_KEEP_ALIVE, alarmIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}
		// Elapsed realtime keeps counting in deep sleep. For example, with delay 600000 at
		// elapsedRealtime 1000000, the alarm fires at 1600000 and wakes the device.
		long triggerAtTime = SystemClock.elapsedRealtime() + delay;

		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pushKeepAliveAlarmIntent);
	}

	private class Sender extends Thread {
		final TaxiApplication.ServerCall serverRequest;

		public Sender(TaxiApplication.ServerCall serverRequest) {
			this.serverRequest = serverRequest;
		}

		public void run() {
			// transportError moves forward stage by stage, so after an exception it names the last
			// stage reached. For example, a failure while writing the body leaves ERROR_TRANSFER.
			serverRequest.transportError = TaxiApplication.ServerCall.TransportError.GENERAL_ERROR;

			
			try {	// Catch cases like character-set exception, etc.
				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_PREPARE_REQUEST;
				TaxiButtonRequest.RequestBase request = serverRequest.requestData;
				
				String urlsuffix = request.getURL();
				
				String urlstring;
				// For "jobs" the URL becomes strBaseUrl + "jobs/" + token + "/status"; any other
				// suffix is simply appended to strBaseUrl.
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

				// A preset xmlstring replaces the body built by toXML, although toXML still runs.
				if (serverRequest.xmlstring != null) {
					postData = serverRequest.xmlstring;
				}

				Log.d(TAG, "postData length: " + postData.length());

				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_CONNECT;

				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.connect();

				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_TRANSFER;
				OutputStream os = connection.getOutputStream();
				// The body is sent as UTF-8 bytes.
				os.write(postData.getBytes("UTF-8"));
				os.close();

				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_PARSE_RESPONSE;
				InputStream is = connection.getInputStream();

				Log.v(TAG, "connection.getInputStream()");

				// A requesttype of ERequestTypeOther selects the generic parser. Any other value maps the
				// response into the existing responseData, so responseData must already be set for
				// those requests.
				if (serverRequest.requesttype == TaxiApplication.ERequestTypeOther) {
					serverRequest.responseData = TaxiButtonResponse.parseXML(is);
				} else {
					serverRequest.responseData = serverRequest.responseData.mapXMLResponse(is,serverRequest.requesttype);
				}
				is.close();

				connection.disconnect();

				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.NO_ERROR;
			} catch (Exception e) {
				Log.e(TAG, "Sender -run" + e);
				e.printStackTrace();
			}

			// This runs on success and on failure, so the engine gets exactly one callback per
			// request and must check transportError. The application is asked directly, since
			// engine is null once the service is destroyed.
			TaxiApplication.getInstance(TaxiService.this).processServerResponse(serverRequest);
		}
	}

	private class HTTPSender extends Thread{
		
		final String serverRequest;
		final int type;
		
		public HTTPSender(String request, int t){
			serverRequest = request;
			type = t;
		}
		
		public void run() {
			
			BufferedReader in = null;
			// Stays "noresponse" if the GET fails before any body is read.
			String responseString = "noresponse";
			
			try{
				HttpClient client = new DefaultHttpClient();
				HttpGet getRequest = new HttpGet();
				// The request string is used as the full URI of a GET; type is passed back to
				// parseHTTPResponse unchanged.
				getRequest.setURI(new URI(serverRequest));
			
			    HttpResponse response = client.execute(getRequest);
			    in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			    
			    StringBuffer sb = new StringBuffer("");
			    String line = "";
			    // Each line read gets the platform line separator appended, including the last
			    // one.
			    String NL = System.getProperty("line.separator");
			    while ((line = in.readLine()) != null) {
			      sb.append(line + NL);
			    }
			    in.close();

			    String page = sb.toString();
			    responseString = page;
			    
			    // printing the page
			    System.out.println(page);
			  }
			catch(Exception e){
				e.printStackTrace();
			  } finally{
			    if(in != null){
			      try{
			        in.close();
			      } catch(IOException e){
			        e.printStackTrace();
			      }
			      
			    }
			  }
			
			// This is called whether or not the request succeeded, also after onDestroy.
			TaxiApplication.getInstance(TaxiService.this).parseHTTPResponse(responseString,type);
		}
	}

}
