/*
 * Runs the taxi app's background work as an Android service: a push connection, a keep-alive alarm
 * and network requests, with every result handed to the shared TaxiApplication engine. A
 * PushListener thread builds the TaxiPushClient and reports connection success, failure and
 * incoming messages to the engine. Keep-alive is a chain: an alarm broadcast reaches
 * MyBroadcastReceiver, which restarts the service with ACTION_SYNC, and onStart then sends a
 * keep-alive through the listener. mPushListenerThread is shared between the service and the
 * listener thread, and a reported failure sets it to null so the next onStart builds a fresh
 * listener. Sender and HTTPSender each run one request on their own thread.
 */
package com.elledor.tb16.service;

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

import com.elledor.tb16.DataManager;
import com.elledor.tb16.TaxiApplication;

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
	/**
	 * Delay in milliseconds for each keep-alive alarm: 600000 ms is 600 s, or 10 minutes.
	 */
	public static final int PUSH_KEEP_ALIVE_INTERVALL = 600000; // 10 Minuten
	private static final boolean USE_ALARM_MANAGER = true;
    private static final String TAG="Taxi-eng";

	/**
	 * The class's full name serves as the broadcast action both in the receiver's IntentFilter and
	 * in the alarm's intent, so the alarm is delivered only to this receiver.
	 */
	private static final String PUSH_ALIVE_ACTION =
		TaxiService.class.getName();
	/**
	 * Request code for the alarm PendingIntent.
	 */
	private final static int PUSH_KEEP_ALIVE=1;
	private TaxiApplication engine;
	private MyBroadcastReceiver keepAliveReceiver;
	private PendingIntent pushKeepAliveAlarmIntent;
	private PushListener mPushListenerThread;
	static int Dummy() {
		Log.i(TAG,"dummy c'tor t="+Thread.currentThread());
		return 4;
	}
	/**
	 * Runs during field initialization of each new instance, so the log shows the thread that
	 * constructs the service.
	 */
	int dummy = Dummy();
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG,"onBind t="+Thread.currentThread()+" o="+this);
		return null;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG,"onDestroy");
		// The field is cleared first so a later onStart cannot reach this listener. Setting the
		// failure flag before disconnect makes the listener's polling loop end at its next check,
		// and makes any failure callback raised by the disconnect do nothing.
		PushListener listener = mPushListenerThread;
		if( listener != null) {
			mPushListenerThread = null;
			listener.isConnectionFailureReported.set(true);
			listener.interrupt();
			if( listener.pushClient != null) {
				listener.pushClient.disconnect();
			}
		}
		if( pushKeepAliveAlarmIntent != null) {
			((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(pushKeepAliveAlarmIntent);
		}
		// The engine is told before the field is nulled; listener and sender threads keep their
		// own engine reference.
		engine.processServiceDestroyed();
		engine = null;
		
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		Log.i(TAG,"onCreate t="+Thread.currentThread()+" o="+this);
		super.onCreate();
		engine = TaxiApplication.getInstance(this);
		engine.processServiceCreated(this);
		// The receiver and wake lock are set up only when the user has push enabled.
		if( engine.getUserData().push ) {
			registerReceiver();
			engine.setWakeLock(true);
		}
	}

	@Override
	public void onStart(Intent intent,int startId) {
		Log.i(TAG,"onStart t="+Thread.currentThread()+" o="+this);
		Log.i(TAG,"intent="+intent+" startId="+startId);
		Log.i(TAG,"action="+(intent == null ? null : intent.getAction()));
		super.onStart(intent, startId);
		// Beim ersten Start ?
		Log.i(TAG,"mPushListenerThread="+mPushListenerThread);
		// A null listener means either the first start or a failure that reset the field. Without
		// registration data, no push client is started.
		if( mPushListenerThread == null) {
			TaxiButtonResponse.AndroidPushRegistrationData pushUserData = engine.getPushRegistrationData();
			Log.i(TAG,"pushUserData="+pushUserData);
			if( pushUserData != null) {
				doStartTaxiPushClient(pushUserData);
			}
		}
		else {
			// ACTION_SYNC comes from MyBroadcastReceiver when the keep-alive alarm fires. The
			// field is copied to a local because the listener thread may set it to null at any
			// moment.
			if( intent != null && Intent.ACTION_SYNC.equals(intent.getAction())) {
				PushListener tmp = mPushListenerThread;
				if( tmp != null) {
					boolean success = tmp.sendKeepAlive();
					if( success) {
						// Re-arms the alarm only when the keep-alive was sent.
						startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);					
					}
				}
			}
		}
	}
	public void registerReceiver() {
		keepAliveReceiver = new MyBroadcastReceiver();
		IntentFilter f = new IntentFilter(PUSH_ALIVE_ACTION);
		// Battery changes are also received, but they are only logged.
		f.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(keepAliveReceiver,f);

	}
	
	public void unregisterReceiver() {
		unregisterReceiver(keepAliveReceiver);
	}
	private class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG,"MyBroadcastReceiver.onReceive intent="+intent);
			String action = intent.getAction();
			if( Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				Bundle extras = intent.getExtras();
				Set<String> keys = extras.keySet();
				Iterator<String> iter = keys.iterator();
				while( iter.hasNext()) {
					String key = iter.next();
					Object value = extras.get(key);
					Log.i(TAG,"'"+key+"'='"+value+"'");
				}
			}
			else if( PUSH_ALIVE_ACTION.equals(action)) {
				Intent i1 = new Intent(TaxiService.this
						, TaxiService.class);
				i1.setAction(Intent.ACTION_SYNC);
				startService(i1);
				startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
			}
		}
		
	}
	private class PushListener extends Thread
	    implements TaxiPushClient.TaxiPushListener {
		final TaxiButtonResponse.AndroidPushRegistrationData pushUserData;
		/**
		 * Shared by the service thread, this thread and the client's callbacks; getAndSet ensures
		 * a failure is handled only once.
		 */
		AtomicBoolean isConnectionFailureReported = new AtomicBoolean();
		boolean isConnected;
		private TaxiPushClient pushClient;
		/**
		 * Captured at construction, so callbacks still reach the engine after onDestroy clears the
		 * service's field.
		 */
		final TaxiApplication engine = TaxiService.this.engine;

		PushListener(TaxiButtonResponse.AndroidPushRegistrationData pushUserData) {
			this.pushUserData = pushUserData;
		}
		/**
		 * Returns false while the client is not yet created or its creation failed.
		 */
		boolean sendKeepAlive() {
			TaxiPushClient tmp = pushClient;
			return (tmp == null)?false
					:pushClient.sendKeepAlive();
		}

		public void run() {
			try {
				pushClient = new TaxiPushClient(pushUserData,this);
			} 
			catch (XMPPException e) {
				Log.e(TAG,"PushListener -run"+e);
				e.printStackTrace();
			}
			catch (Exception e) {
				Log.e(TAG,"PushListener -run"+e);
				e.printStackTrace();
			}
			finally {
				Log.i(TAG,"PushListener -run finally t="+Thread.currentThread());
				// Es ist nicht gelungen, uns mit dem Push-Server zu verbinden
				if( !isConnected ) {
					handlePushConnectionEvent(false);
				}
			}
			try {
                // Baselines for the debug log below. elapsedRealtime counts deep sleep and
                // uptimeMillis does not. After 30 s awake both differences grow by about 30000,
                // but if the device slept, rt grows more than ut.
                long lct = SystemClock.currentThreadTimeMillis(); 
                long lrt = SystemClock.elapsedRealtime(); 
                long lut = SystemClock.uptimeMillis(); 
				// Keeps the listener thread alive, checking every 30 seconds. The loop ends once a
				// connection failure has been reported or the service is destroyed; interrupts alone do not stop it.
				while( true ) {
					if( isConnectionFailureReported.get()) {
						break;
					}
				    Log.i(TAG,"DbgPolling: isConnectionFailureReported="+isConnectionFailureReported+" t="+Thread.currentThread());
				    long ct = SystemClock.currentThreadTimeMillis(); 
				    long rt = SystemClock.elapsedRealtime(); 
				    long ut = SystemClock.uptimeMillis(); 
				    Log.v(TAG,"ct="+(ct-lct)+" rt="+(rt-lrt)+" ut="+(ut-lut));
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e) {
						//  Das ist ok!
					}
				}
			}
			finally {
			   Log.i(TAG,"DbgPolling: ende mPushListenerThread="+mPushListenerThread+" t="+Thread.currentThread());
			}
		}

		@Override
		public void handlePushConnectionEvent(boolean connectionResult) {
		    Log.i(TAG,"handlePushConnectionEvent="+connectionResult);
			// On failure the listener is detached, the client disconnected and the engine told,
			// all only on the first report. The flag set by getAndSet also ends the polling loop
			// in run.
			if( connectionResult) {
			    isConnected = true;
				engine.processPushConnectionEvent(connectionResult);	
			}
			else {
				if( !isConnectionFailureReported.getAndSet(true)) {
				    mPushListenerThread = null;
					if( pushClient != null) {
						pushClient.disconnect();
					}
				    engine.processPushConnectionEvent(connectionResult);
				}
			}
		}

	
		
		@Override
		public void handlePushMessage(String message) {
			try {
				TaxiButtonResponse.PushMessage msg = 
					TaxiButtonResponse.PushMessage.parseXML(message);
				engine.processPushMessage(msg);
			}
			catch( Exception e) {
				Log.v(TAG,"pushMessageBody="+message);
				Log.e(TAG,"handlePushMessage",e);
			}	
		}

	
	
	}
	/**
	 * Each request runs on its own thread, and the result reaches the engine from that thread.
	 */
	public void sendRequest(TaxiApplication.ServerCall serverRequest) {
		new Sender(serverRequest ).start();
	}
	
	public void sendHttpRequest(String request, int type){
		new HTTPSender(request, type).start();
	}
	
	private void doStartTaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData pushUserData) {
		Log.i(TAG,"startTaxiPushClient t="+Thread.currentThread());
		mPushListenerThread = new PushListener(pushUserData);
		mPushListenerThread.start();
	}
	
	/**
	 * One PendingIntent is created lazily and reused. Setting an alarm with the same PendingIntent
	 * replaces any pending one, so only one keep-alive alarm is ever waiting. Example: a delay of
	 * 600000 at an elapsedRealtime of 1000000 fires at 1600000 and wakes the device.
	 */
	public void startKeepAliveTimer(long delay) {
	    Log.i(TAG,"startKeepAliveTimer delay="+delay);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		if( pushKeepAliveAlarmIntent == null) {
			Intent i1 = new Intent(PUSH_ALIVE_ACTION);
			pushKeepAliveAlarmIntent = PendingIntent.getBroadcast(TaxiService.this, PUSH_KEEP_ALIVE, i1, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		long triggerAtTime = SystemClock.elapsedRealtime()+delay;
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
				triggerAtTime ,pushKeepAliveAlarmIntent);
	}
	
	private class Sender extends Thread {
		final TaxiApplication.ServerCall serverRequest;
		final TaxiApplication engine = TaxiService.this.engine;
		
		public Sender(TaxiApplication.ServerCall serverRequest) {
			this.serverRequest = serverRequest;
		}
		public void run() {
			// transportError steps through the stages, so the value left when an exception is
			// thrown names the failing stage. For example, a failure in connect() leaves
			// ERROR_CONNECT. Only a full run reaches NO_ERROR.
			serverRequest.transportError = TaxiApplication.ServerCall.TransportError.GENERAL_ERROR;
			try {
				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_PREPARE_REQUEST;
				TaxiButtonRequest.RequestBase request = serverRequest.requestData;
				String urlsuffix = request.getURL();
				String urlstring;
				
				// The "jobs" suffix is rewritten to jobs/<token>/status; every other suffix is
				// appended to the base URL as it is.
				if(urlsuffix.equals("jobs")){
					Log.d(TAG, "Request equals jobs");
					urlstring = new String(DataManager.strBaseUrl+"jobs/"+DataManager.token+"/status");
					
				} else {
					urlstring =new String(DataManager.strBaseUrl+urlsuffix);
				}
				Log.d(TAG, "Url-String mit Token: "+urlstring);
				URL url = new URL(urlstring);
				Log.i(TAG,"url="+url);
				String postData = request.toXML();
				// A preset xmlstring replaces the generated XML as the POST body.
				if( serverRequest.xmlstring != null) {
					postData = serverRequest.xmlstring;
				}
				Log.d(TAG,"postData length="+postData.length());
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
				
				InputStream is = connection.getInputStream();
				Log.v(TAG,"connection.getInputStream()");
				// ERequestTypeOther: kein bestimmter Request-Typ, allgemeines Parsen
				if( serverRequest.requesttype == TaxiApplication.ERequestTypeOther ) {
					serverRequest.responseData = TaxiButtonResponse.parseXML(is);
				}
				else {
					// Any type other than ERequestTypeOther needs serverRequest.responseData to be set
					// before the call, because the mapping is invoked on that existing object.
					serverRequest.responseData = serverRequest.responseData.mapXMLResponse(is, serverRequest.requesttype);							
				}
				is.close();		
				connection.disconnect();	
				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.NO_ERROR;				
			} 
			catch (Exception e) {
				Log.e(TAG,"Sender -run"+e);
				e.printStackTrace();
			}
			
			// Called whether or not the request succeeded; the engine checks transportError.
			engine.processServerResponse(serverRequest);
		}
	}
	
	private class HTTPSender extends Thread {
		final String serverRequest;
		final TaxiApplication engine = TaxiService.this.engine;
		final int type;
		
		public HTTPSender(String request, int type){
			this.serverRequest = request;
			this.type = type;
		}
		
		/**
		 * Sends a GET to the whole URL string and joins the response lines with the platform line
		 * separator. After any failure, "noresponse" is passed on instead.
		 */
		public void run(){
			String urlstring = serverRequest;
			BufferedReader in = null;
			String responsestring = "noresponse";
			try{
				HttpClient client = new DefaultHttpClient();
				HttpGet request= new HttpGet();
				request.setURI(new URI(urlstring));
				HttpResponse geoResponse = client.execute(request);
				in = new BufferedReader
				(new InputStreamReader(geoResponse.getEntity().getContent()));
					
				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				while ((line = in.readLine()) != null) {
				sb.append(line + NL);
				}
				in.close();
				
				String page = sb.toString();
				responsestring = page;
				System.out.println(page);
				
			} catch (Exception ex){
				ex.printStackTrace();
			} finally{
				// Closes the reader when an exception happened after it was opened.
				if (in != null){
					try{
						in.close();
					} catch (IOException ex){
						ex.printStackTrace();
					}
				}
				
			}
			
			
			// type is passed through unchanged so the engine can match the answer to its request.
			engine.parseHTTPResponse(responsestring, this.type);
			
		}
	}
}
