/*
 * Runs the network side of the TaxiApplication engine as an Android service: XML POST requests and
 * plain HTTP GETs each run on their own short-lived thread, and an XMPP push connection lives on a
 * long-running PushListener thread. onCreate binds to the engine and, when the user data's push
 * flag is set, registers a receiver for the keep-alive alarm. onStart then either creates the
 * listener or, on an ACTION_SYNC intent, sends a keep-alive and re-arms the alarm. Each alarm
 * broadcast restarts the service with ACTION_SYNC, closing the loop. All results flow back to the
 * engine through its process and parse callbacks, and mPushListenerThread is shared between the
 * main thread and the listener thread.
 */
package com.elledor.tb15.service;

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

import com.elledor.tb15.DataManager;
import com.elledor.tb15.TaxiApplication;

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
	private PushListener mPushListenerThread;
	private static final String TAG = "Taxi-eng";
	private TaxiApplication engine;
	/**
	 * Ten minutes in milliseconds (10 * 60 * 1000 = 600000) between keep-alive alarms.
	 */
	public static final int PUSH_KEEP_ALIVE_INTERVALL = 10 * 60 * 1000;
	private static final boolean USE_ALARM_MANAGER = true;
	/**
	 * Request code for the keep-alive PendingIntent; the same code and action yield the same
	 * PendingIntent, so it can be cancelled later.
	 */
	private static final int PUSH_KEEP_ALIVE = 1;
	/**
	 * Used both as the receiver's filter action and as the alarm intent's action, which is what
	 * routes alarm broadcasts to keepAliveReceiver.
	 */
	private final static String PUSH_ALIVE_ACTION = TaxiService.class.getName();
	private MyBroadcastReceiver keepAliveReceiver;
	private PendingIntent pushKeepAliveAlarmIntent;
	
	static int Dummy (){
		Log.i(TAG, "dummy c'tor t="+Thread.currentThread());
		return 4;
	}
	/**
	 * Field initialiser, so Dummy runs and logs the creating thread once per new service instance.
	 */
	int dummy=Dummy();

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind t="+Thread.currentThread()+" o="+this);
		return null;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		// The receiver exists only if push was enabled in onCreate; unregistering a receiver that
		// was never registered would throw.
		if (keepAliveReceiver != null) {
			unregisterReceiver();
			keepAliveReceiver = null;
		}
		if (pushKeepAliveAlarmIntent != null) {
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			am.cancel(pushKeepAliveAlarmIntent);
		}
		// Local copy because the listener thread may null the field at the same time in
		// handlePushConnectionEvent.
		PushListener listener = mPushListenerThread;
		if (listener != null) {
			listener.isConnectionFailureReported.set(true);
			mPushListenerThread = null;
			if (listener.pushClient != null) {
				listener.pushClient.disconnect();
			}
			listener.interrupt();
		}
		this.engine.processServiceDestroyed();
		this.engine = null;
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate t="+Thread.currentThread()+" o="+this);
		super.onCreate();
		// The engine must be set here, before onStart, which reads push registration data from it.
		this.engine = TaxiApplication.getInstance(this);
		this.engine.processServiceCreated(this);

		if (engine.getUserData().push) {
			// start polling service (actual engine start is done at onStart)
			registerReceiver();
			engine.setWakeLock(true);
		}

	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "onStart t="+Thread.currentThread()+" o="+this);
		Log.i(TAG, "intent="+intent+" startId="+startId);
		Log.i(TAG, "action="+(intent != null ? intent.getAction() : null));
		super.onStart(intent, startId);

		Log.i(TAG, "mPushListenerThread="+mPushListenerThread);
		// A failed push connection nulls this field, so the next start intent, such as ACTION_SYNC
		// from the alarm, builds a fresh listener; this is the reconnect path. Null registration
		// data starts nothing.
		if (mPushListenerThread == null) {
			TaxiButtonResponse.AndroidPushRegistrationData pushUserData=engine.getPushRegistrationData();
			Log.i(TAG, "pushUserData="+pushUserData);
			if (pushUserData!=null) doStartTaxiPushClient(pushUserData);
		} else {
			/*
			 * already running, hopefully
			 */
			if (intent != null && Intent.ACTION_SYNC.equals(intent.getAction())) {
				PushListener tmp=mPushListenerThread;
				if (tmp!=null) {
					boolean success=tmp.sendKeepAlive();
					// Re-arming here only on success is backed up by the receiver, which re-arms
					// on every alarm; AlarmManager.set with the same PendingIntent replaces the
					// pending alarm rather than adding one.
					if (success) {
						if (USE_ALARM_MANAGER) {
							startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
						}
					}
				}
			}
		}
	}

	/* ******************** BroadcastReceiver *********************** */
	public void registerReceiver() {
		keepAliveReceiver = new MyBroadcastReceiver();
		IntentFilter f=new IntentFilter(PUSH_ALIVE_ACTION);
		// Battery-changed is a sticky broadcast, so registering delivers the current battery state
		// at once and the receiver logs its extras.
		f.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(keepAliveReceiver, f);
	}
	/** Detach from service */
	public void unregisterReceiver() {
		unregisterReceiver(keepAliveReceiver);
	}

	/** Send data */
	public void sendRequest(TaxiApplication.ServerCall serverRequest) {
		// One new thread per call, so concurrent requests are neither queued nor ordered relative
		// to each other.
		new Sender(serverRequest).start();
	}

	public void sendHttpRequest(String request, int type){
		new HTTPSender(request, type).start();
	}

	private void doStartTaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData pushUserData) {

		// Start a new thread to contain the XMPP client
		Log.i(TAG, "startTaxiPushClient t="+Thread.currentThread());
		mPushListenerThread = new PushListener(pushUserData);
		mPushListenerThread.start();
	}

	public void startKeepAliveTimer(long delay){
		Log.i(TAG, "startKeepAliveTimer delay="+delay);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Created once and reused, so onDestroy cancels the same PendingIntent; if no timer was
		// ever started, the field stays null and nothing is cancelled.
		if (pushKeepAliveAlarmIntent==null){
			Intent i1=new Intent(PUSH_ALIVE_ACTION);
			pushKeepAliveAlarmIntent=PendingIntent.getBroadcast(this,PUSH_KEEP_ALIVE,i1,PendingIntent.FLAG_UPDATE_CURRENT);
		}
		// Elapsed realtime counts deep sleep and the WAKEUP type wakes the device, so a delay of
		// 600000 fires ten minutes later even while asleep.
		long triggerAtTime=SystemClock.elapsedRealtime()+delay;
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pushKeepAliveAlarmIntent);
	}

	private class HTTPSender extends Thread{
		final String serverRequest;
		final int type;
		/**
		 * Captured at construction, so a request still running after onDestroy nulls the outer
		 * field keeps a usable reference.
		 */
		final TaxiApplication engine = TaxiService.this.engine;

		public HTTPSender(String request, int type){
			this.serverRequest=request;
			this.type=type;
		}

		public void run(){



			BufferedReader in = null;
			// Passed to parseHTTPResponse when any step fails, so the engine is called exactly
			// once per request either way.
			String responsestring="noresponse";

			try {
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet();
				request.setURI(new URI(serverRequest));
				HttpResponse response = client.execute(request);
				in = new BufferedReader
						(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				// Every line, the last included, gets the platform separator appended; a body
				// "a\nb" becomes "a"+NL+"b"+NL.
				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}
				in.close();
				String page = sb.toString();
				responsestring=page;
				System.out.println(page);
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally{
				if(in!=null){
					try{
						in.close();
					}
					catch (IOException e){
						e.printStackTrace();
					}
				}
			}
			engine.parseHTTPResponse(responsestring, type);

		}
	}

	private class Sender extends Thread {
		final TaxiApplication.ServerCall serverRequest;
		final TaxiApplication engine = TaxiService.this.engine;

		public Sender(TaxiApplication.ServerCall serverRequest) {
			this.serverRequest=serverRequest;
		}

		public void run() {
			// transportError is advanced before each stage, so after an exception it names the
			// last stage entered; a failure in getOutputStream, for example, leaves
			// ERROR_TRANSFER. Only a full run reaches NO_ERROR.
			serverRequest.transportError= TaxiApplication.ServerCall.TransportError.GENERAL_ERROR;
			try {
				serverRequest.transportError= TaxiApplication.ServerCall.TransportError.ERROR_PREPARE_REQUEST;
				TaxiButtonRequest.RequestBase request=serverRequest.requestData;

				String urlsuffix = request.getURL();
				String urlstring;

				// The "jobs" suffix is replaced by a jobs/<token>/status path; every other suffix
				// is appended to the base URL as is.
				if(urlsuffix.equals("jobs")) {
					Log.d(TAG, "Request equals jobs");
					urlstring = new String(DataManager.strBaseUrl + "jobs/"+DataManager.token+"/status");
				}else {
					urlstring = new String(DataManager.strBaseUrl + urlsuffix);
				}
				// the token is part of the url, so only the suffix is logged
				Log.d(TAG, "Url-String: " + DataManager.strBaseUrl + urlsuffix);
				URL url=new URL(urlstring);
				Log.i(TAG, "url="+DataManager.strBaseUrl + urlsuffix);
				String postData=request.toXML();
				// A prepared xmlstring takes precedence over the XML built from requestData.
				if(serverRequest.xmlstring!=null){postData=serverRequest.xmlstring;}
				Log.d(TAG,"postData length="+postData.length());
				serverRequest.transportError= TaxiApplication.ServerCall.TransportError.ERROR_CONNECT;
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.connect();
				serverRequest.transportError= TaxiApplication.ServerCall.TransportError.ERROR_TRANSFER;
				// The body is written after connect(), and the response is read only once the
				// output stream is closed.
				OutputStream os = connection.getOutputStream();
				os.write(postData.getBytes("UTF-8"));
				os.close(); // TODO Eventuelle Probleme
				serverRequest.transportError= TaxiApplication.ServerCall.TransportError.ERROR_PARSE_RESPONSE;
				InputStream is=connection.getInputStream();
				Log.v(TAG,"connection.getInputStream()");
				// With requesttype ERequestTypeOther the response is parsed generically; otherwise the
				// existing responseData maps it, so it must be non-null then.
				if(serverRequest.requesttype==TaxiApplication.ERequestTypeOther){
					serverRequest.responseData=TaxiButtonResponse.parseXML(is);
				} else {
					serverRequest.responseData=serverRequest.responseData.mapXMLResponse(is, serverRequest.requesttype);
				}

				is.close();// TODO Eventuelle Probleme

				connection.disconnect();
				serverRequest.transportError= TaxiApplication.ServerCall.TransportError.NO_ERROR;
			}
			catch (Exception e) {
				Log.e(TAG, "Sender -run"+e);
				e.printStackTrace();
			}
			// Called on success and on failure alike; the engine tells them apart through
			// transportError.
			engine.processServerResponse(serverRequest);
		}
	}

	private class PushListener extends Thread implements TaxiPushClient.TaxiPushListener {
		final TaxiButtonResponse.AndroidPushRegistrationData pushUserData;
		private TaxiPushClient pushClient;
		/**
		 * Atomic so the failure report happens once even when onDestroy on the main thread and the
		 * push callbacks race to set it.
		 */
		AtomicBoolean isConnectionFailureReported=new AtomicBoolean();
		/**
		 * Becomes true only through handlePushConnectionEvent(true); the finally block in run
		 * reads it to detect a client that never reported a connection.
		 */
		boolean isConnected;

		PushListener(TaxiButtonResponse.AndroidPushRegistrationData pushUserData) {
			this.pushUserData = pushUserData;
		}

		boolean sendKeepAlive() {
			TaxiPushClient tmp=pushClient;
			// Returns false while the client is not yet constructed or failed to construct.
			return tmp!=null? pushClient.sendKeepAlive(): false;
		}

		public void run() {
			try {
				// If the constructor throws, or returns without reporting a connection, the
				// finally block reports a failure, which clears mPushListenerThread for a later
				// restart.
				pushClient = new TaxiPushClient(pushUserData, this);
			}  catch (XMPPException e) {
				Log.e(TAG, "PushListener -run"+e);
				e.printStackTrace();
			} catch (Exception e) {
				Log.e(TAG, "PushListener -run"+e);
				e.printStackTrace();
			}
			finally {
				Log.i(TAG, "PushListener -run finally t="+Thread.currentThread());
				if (!isConnected) handlePushConnectionEvent(false);
			}
			/*
			 * keep going until connection error was reported;
			 */
			try {
				long lct=SystemClock.currentThreadTimeMillis();
				long lrt=SystemClock.elapsedRealtime();
				long lut=SystemClock.uptimeMillis();
				// Keeps the thread alive, waking every 30 s, until a failure is flagged. The
				// logged deltas are this thread's CPU time, elapsed realtime and uptime since the
				// loop began; realtime minus uptime shows time spent in deep sleep.
				while (!isConnectionFailureReported.get()) {
					Log.i(TAG, "DbgPolling: isConnectionFailureReported="+isConnectionFailureReported+" t="+Thread.currentThread());
					long ct=SystemClock.currentThreadTimeMillis();
					long rt=SystemClock.elapsedRealtime();
					long ut=SystemClock.uptimeMillis();
					Log.v(TAG, "ct="+(ct-lct)+" rt="+(rt-lrt)+" ut="+(ut-lut));
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e) {
					}
				}
			}
			finally {
				Log.i(TAG, "DbgPolling: ende mPushListenerThread=" + mPushListenerThread+" t="+Thread.currentThread());
			}
		}

		/* ************* Push Listener **************** */
		@Override
		public void handlePushConnectionEvent(boolean isConnected) {
			Log.i(TAG, "handlePushConnectionEvent="+isConnected);
			if (isConnected) {
				this.isConnected=true;
				engine.processPushConnectionEvent(isConnected);
			}
			else if (!isConnectionFailureReported.getAndSet(true)) {
				mPushListenerThread = null;
				if (this.pushClient != null) {
					this.pushClient.disconnect();
				}
				engine.processPushConnectionEvent(isConnected);
			}
		}

		@Override
		public void handlePushMessage(String message) {
			try {
				// A message that fails to parse is logged with its raw body and then dropped; the
				// engine is not notified.
				TaxiButtonResponse.PushMessage msg=TaxiButtonResponse.PushMessage.parseXML(message);
				engine.processPushMessage(msg);
			} catch (Exception e) {
				Log.v(TAG, "pushMessageBody="+message);
				Log.e(TAG, "handlePushMessage", e);
			}
		}
	}

	private class MyBroadcastReceiver extends
	BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "MyBroadcastReceiver.onReceive intent="+intent);
			String action=intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				Bundle extras=intent.getExtras();
				Set<String> keys=extras.keySet();
				for (String key: keys) {
					Object value=extras.get(key);
					Log.i(TAG, "'"+key+"'='"+value+"'");
				}
			}
			else if (PUSH_ALIVE_ACTION.equals(action)) {
				// Delivers ACTION_SYNC to onStart, which sends a keep-alive over a live listener
				// or starts a new one if the last one failed.
				Intent i1=new Intent(TaxiService.this,TaxiService.class);
				i1.setAction(Intent.ACTION_SYNC);
				startService(i1);
				if (USE_ALARM_MANAGER) {
					/*
					 * use AlarmManager to automatically restart the service and / or
					 * send keep alive messages via the service
					 */
					/*
					 * the intervall should be independent of the success of the sendKeepAlive; why ?
					 * because we want to reconnect if possible (automatic at startService);
					 */
					TaxiService.this.startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);

				}
			}
		};
	}
}
