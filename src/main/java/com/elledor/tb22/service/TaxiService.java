/*
 * Runs server calls on worker threads and keeps a push connection alive for the engine. Sender
 * threads POST XML to a URL built from DataManager's base URL, record in the call's transportError
 * the stage they reached, and then always hand the call back to the engine; HTTPSender does a GET
 * and passes the body text and a caller-given type code to the engine. On start, if no push
 * listener exists and registration data is available, a PushListener thread builds a
 * TaxiPushClient and then stays alive until a connection failure is reported. When push is enabled
 * at creation, a receiver listens for a self-addressed broadcast fired by AlarmManager; each
 * firing restarts this service with ACTION_SYNC, which sends a keep-alive over the push client,
 * and the alarm is rearmed. The engine reference is taken in onCreate and cleared in onDestroy.
 */
package com.elledor.tb22.service;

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

import com.elledor.tb22.DataManager;
import com.elledor.tb22.TaxiApplication;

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

	private static final int PUSH_KEEP_ALIVE = 1;
	/**
	 * Ten minutes between keep-alive alarms.
	 */
	public static final int PUSH_KEEP_ALIVE_INTERVALL = 600000; // millisecs
	
	private static final String TAG = "Taxi-eng";

	/**
	 * The class's own name is the broadcast action, so the alarm's PendingIntent and the
	 * receiver's filter match on the same string.
	 */
	private static final String PUSH_ALIVE_ACTION = TaxiService.class.getName();
	
	private static final boolean USE_ALARM_MANAGER = true;

	private MyBroadcastReceiver keepAliveReceiver;
	
	private PendingIntent pushKeepAliveAlarmIntent;

	
	/**
	 * Only the keep-alive action does work: it restarts the service with ACTION_SYNC and rearms
	 * the alarm, while battery broadcasts just have their extras logged.
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "MyBroadcastReceiver.onReceive intent="+intent);
			String action = intent.getAction();
    		if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
    			{
    				Bundle extras = intent.getExtras();
					Set<String> keys = extras.keySet();
					for (String key : keys) {
						Object value = extras.get(key);
						Log.i(TAG, "'"+key+"'='"+value+"'");
					}
    			}
    		}
    		else if (PUSH_ALIVE_ACTION.equals(action)) {
    			if (USE_ALARM_MANAGER) {
					Intent i1 = new Intent(TaxiService.this, TaxiService.class);
					i1.setAction(Intent.ACTION_SYNC);
					startService(i1);
					startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
    			}
    		}
		}
	}
	
	private TaxiApplication engine;
	private PushListener mPushListenerThread;

	
    /**
     * Runs during instance construction, before onCreate, logging which thread constructs the
     * service.
     */
    int dummy = Dummy();
    static int Dummy() {
    	Log.i(TAG, "dummy c'tor t="+Thread.currentThread());
    	return 4;
    }

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind t="+Thread.currentThread()+" o="+this);
		return null;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		// The engine is told about the shutdown before the reference taken in onCreate is dropped.
		engine.processServiceDestroyed();
		engine = null;
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate t="+Thread.currentThread()+" o="+this);
		super.onCreate();
		engine = TaxiApplication.getInstance(this);
		engine.processServiceCreated(this);
		// The receiver and wake lock are set up only if push is on when this instance is created;
		// onCreate runs once per instance.
		if (engine.getUserData().push) {
			registerReceiver();
			engine.setWakeLock(true);
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "onStart t="+Thread.currentThread()+" o="+this);
		Log.i(TAG, "intent="+intent+" startId="+startId);
		Log.i(TAG, "action="+intent.getAction());
		super.onStart(intent, startId);
		
		Log.i(TAG, "mPushListenerThread="+mPushListenerThread);
		// The field is null both before the first start and after a failure report clears it, so a
		// later start builds a fresh listener; without registration data nothing starts.
		if (mPushListenerThread == null) {
			TaxiButtonResponse.AndroidPushRegistrationData pushUserData = engine.getPushRegistrationData();
			Log.i(TAG, "pushUserData="+pushUserData);
			if (pushUserData != null) {
				doStartTaxiPushClient(pushUserData);
			}
		}
		else {
			// With a listener already present, only ACTION_SYNC starts, sent by the alarm
			// receiver, do anything.
			if (Intent.ACTION_SYNC.equals(intent.getAction())) {
				// Read into a local because the listener thread can null the field at any time.
				PushListener tmp = mPushListenerThread;
				if (tmp != null) {
					boolean success = tmp.sendKeepAlive();
					// A failed keep-alive does not rearm here, but the receiver has already
					// rearmed before starting the service.
					if (success) {
						if (USE_ALARM_MANAGER) {
							startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
						}
					}
				}
			}
		}
	}

	public void registerReceiver() {
		keepAliveReceiver = new MyBroadcastReceiver();
		IntentFilter f = new IntentFilter(PUSH_ALIVE_ACTION);
		f.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(keepAliveReceiver, f);
	}

	public void unregisterReceiver() {
		unregisterReceiver(keepAliveReceiver);
	}

	public void sendRequest(TaxiApplication.ServerCall serverRequest) {
		new Sender(serverRequest).start();
	}

	public void sendHttpRequest(String request, int type) {
		new HTTPSender(request, type).start();
	}

	private void doStartTaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData pushUserData) {
		Log.i(TAG, "startTaxiPushClient t="+Thread.currentThread());
		mPushListenerThread = new PushListener(pushUserData);
		mPushListenerThread.start();
	}


	private class Sender extends Thread {
		
		final TaxiApplication.ServerCall serverRequest;

		public Sender(TaxiApplication.ServerCall serverRequest) {
			this.serverRequest = serverRequest;
		}

		@Override
		public void run() {
			// The error is advanced before each stage, so an exception leaves the stage that
			// failed: a malformed URL leaves ERROR_PREPARE_REQUEST, a refused connection
			// ERROR_CONNECT.
			serverRequest.transportError = TaxiApplication.ServerCall.TransportError.GENERAL_ERROR;
			try {
				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_PREPARE_REQUEST;

				String urlstring;
				TaxiButtonRequest.RequestBase request;
				request = serverRequest.requestData;
				String urlsuffix = request.getURL();
				// "jobs" becomes base + "jobs/" + token + "/status"; any other suffix is appended
				// to the base unchanged.
				if (urlsuffix.equals("jobs")) {
					Log.d(TAG, "Request equals jobs");
					urlstring = new String(DataManager.strBaseUrl + "jobs/" + DataManager.token + "/status");
				} else {
					urlstring = new String(DataManager.strBaseUrl + urlsuffix);
				}
				// the url may contain the token, so only the suffix is logged
				Log.d(TAG, "Url-String suffix: " + urlsuffix);
				URL url = new URL(urlstring);
				String postData = request.toXML();
				// A preset xmlstring replaces the body serialized from requestData, though toXML
				// still runs first.
				if (serverRequest.xmlstring != null) {
					postData = serverRequest.xmlstring;
				}
				Log.d(TAG, "postData length: "+postData.length());

				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_CONNECT;
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.connect();

				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_TRANSFER;
				OutputStream os = connection.getOutputStream();
				// The body is sent as UTF-8 and the stream is closed before the response is read.
				os.write(postData.getBytes("UTF-8"));
				os.close();

				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_PARSE_RESPONSE;
				InputStream is = connection.getInputStream();
				Log.v(TAG, "connection.getInputStream()");
				// ERequestTypeOther parses a new response object. Any other type maps into the
				// existing responseData, so that field must already be set by the caller.
				if (serverRequest.requesttype == TaxiApplication.ERequestTypeOther) {
					serverRequest.responseData = TaxiButtonResponse
							.parseXML(is);
				} else {
					serverRequest.responseData =
							serverRequest.responseData
							.mapXMLResponse(is, serverRequest.requesttype);
				}

				is.close();
				connection.disconnect();

				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.NO_ERROR;
			} catch (Exception e) {
				Log.e(TAG, "Sender -run"+e);
				e.printStackTrace();
			}
			// Outside the try, so the engine gets the call on success and failure alike and must
			// check transportError, which is NO_ERROR only after parsing and disconnect completed.
			engine.processServerResponse(serverRequest);
		}

	}
	
	/**
	 * One thread per GET of a complete URL string; the type is passed back to the engine
	 * unchanged.
	 */
	private class HTTPSender extends Thread {
		
		final String serverRequest;
		final int type;

		public HTTPSender(String request, int type) {
			this.serverRequest = request;
			this.type=type;
		}

		@Override
		public void run() {
        	BufferedReader in = null;
			// Stays "noresponse" when any step throws, so the engine still receives a call with
			// that marker.
			String responsestring = "noresponse";
            try {
                HttpClient client = new DefaultHttpClient();
                HttpGet request = new HttpGet();
                request.setURI(new URI(serverRequest));
                HttpResponse response = client.execute(request);
                in = new BufferedReader
                (new InputStreamReader(response.getEntity().getContent()));
                StringBuffer sb = new StringBuffer("");
                String line = "";
                // Every line is re-terminated with the platform separator, so the page ends with
                // one even if the body did not.
                String NL = System.getProperty("line.separator");
                while ((line = in.readLine()) != null) {
                    sb.append(line + NL);
                }
                in.close();

                String page = sb.toString();
                responsestring = page;
                System.out.println(page);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Covers exceptions thrown before the in-try close; closing an already closed
                // BufferedReader does nothing.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
            engine.parseHTTPResponse(responsestring, type );
		}
	}

	
	/**
	 * Owns the TaxiPushClient and receives its callbacks as its listener.
	 */
	private class PushListener
	extends Thread
	implements TaxiPushClient.TaxiPushListener
	{
		
		final TaxiButtonResponse.AndroidPushRegistrationData pushUserData;
		
		/**
		 * Lets the failure path run once even if it is reported twice, and ends the wait loop in
		 * run.
		 */
		AtomicBoolean isConnectionFailureReported = new AtomicBoolean();
		private TaxiPushClient pushClient;

		boolean isConnected;

		PushListener(TaxiButtonResponse.AndroidPushRegistrationData pushUserData) {
			this.pushUserData = pushUserData;
		}
		
		/**
		 * Returns false while the client is not yet built, for example while its constructor is
		 * still running or after it threw.
		 */
		boolean sendKeepAlive() {
			TaxiPushClient tmp = pushClient;
			return (tmp != null) ? pushClient.sendKeepAlive() : false;
		}
		
		@Override
		public void run() {
			try {
				// The client gets this object as listener, so it may report a connection before
				// the constructor returns, which sets isConnected.
				pushClient = new TaxiPushClient(pushUserData, this);
			}
			catch (XMPPException e) {
				Log.e(TAG, "PushListener -run"+e);
				e.printStackTrace();
			}
			catch (Exception e) {
				Log.e(TAG, "PushListener -run"+e);
				e.printStackTrace();
			}
			finally {
				Log.i(TAG, "PushListener -run finally t="+Thread.currentThread());
				// When construction threw or no connection was reported, a failure is raised so
				// the engine learns of it and the service can start a new listener.
				if (!isConnected) {
					handlePushConnectionEvent(false);
				}
			}
			try {
				long lct = SystemClock.currentThreadTimeMillis();
				long lrt = SystemClock.elapsedRealtime();
				long lut = SystemClock.uptimeMillis();
				// Keeps the thread alive, waking every 30 seconds, until a failure is reported;
				// each pass only logs clock deltas since the loop began.
				while (!isConnectionFailureReported.get()) {
					Log.i(TAG, "DbgPolling: isConnectionFailureReported="+isConnectionFailureReported+" t="+Thread.currentThread());
					long ct = SystemClock.currentThreadTimeMillis();
					long rt = SystemClock.elapsedRealtime();
					long ut = SystemClock.uptimeMillis();
					Log.v(TAG, "ct="+(ct-lct)+" rt="+(rt-lrt)+" ut="+(ut-lut));
					try {
						Thread.sleep(30000);
					}
					catch (InterruptedException ex) {
						// normal wake up
					}
				}
			}
			finally {
				Log.i(TAG, "DbgPolling: ende mPushListenerThread="+mPushListenerThread+" t="+Thread.currentThread());
			}
		}

		@Override
		public void handlePushConnectionEvent(boolean isConnected) {
			Log.i(TAG,"handlePushConnectionEvent="+isConnected);
			// Successful connections are forwarded every time; failures are forwarded only on the
			// first report.
			if (isConnected) {
				this.isConnected = true;
				engine.processPushConnectionEvent(isConnected);
			}
			else {
				if (!isConnectionFailureReported.getAndSet(true)) {
					// Clearing the field lets the next onStart build a new listener.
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
			try {
				// A body that fails to parse is logged with its raw text and dropped, so the
				// engine sees only parsed messages.
				TaxiButtonResponse.PushMessage msg = TaxiButtonResponse.PushMessage.parseXML(pushMessageBody);
				engine.processPushMessage(msg);
			}
			catch (Exception e) {
				Log.v(TAG, "pushMessageBody="+pushMessageBody);
				Log.e(TAG, "handlePushMessage", e);
			}
		}

	}
	
	
	/**
	 * Schedules one wake-up broadcast delay milliseconds from now on the elapsed-realtime clock,
	 * so 600000 fires ten minutes later even through sleep; the PendingIntent is built once and
	 * reused, and setting an alarm with the same PendingIntent replaces the earlier one, so only
	 * one keep-alive is pending at a time.
	 */
	public void startKeepAliveTimer(long delay) {
		Log.i(TAG, "startKeepAliveTimer delay="+delay);
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		if (pushKeepAliveAlarmIntent == null) {
			Intent i1 = new Intent(PUSH_ALIVE_ACTION);
			pushKeepAliveAlarmIntent = PendingIntent.getBroadcast
					(this, PUSH_KEEP_ALIVE, i1, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		long triggerAtTime = SystemClock.elapsedRealtime() + delay;
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pushKeepAliveAlarmIntent);
	}
	

}
