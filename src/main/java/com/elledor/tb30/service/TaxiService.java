/*
 * Runs in the background to send server requests on worker threads and to keep a push connection
 * alive. onCreate gets the TaxiApplication engine and, when push is enabled, registers the
 * receiver and takes a wake lock. onStart starts a PushListener if push registration data exists;
 * on an ACTION_SYNC intent with a listener already running, it sends a keep-alive and rearms the
 * alarm. The alarm broadcasts PUSH_ALIVE_ACTION, and the receiver then restarts the service with
 * ACTION_SYNC, which closes the loop. Sender and HTTPSender threads pass their results back to the
 * engine.
 */
package com.elledor.tb30.service;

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

import com.elledor.tb30.DataManager;
import com.elledor.tb30.TaxiApplication;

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
	 * Keep-alive alarm interval in milliseconds: 10 * 60 * 1000 = 600000, which is ten minutes.
	 */
	public static final int PUSH_KEEP_ALIVE_INTERVALL=10*60*1000;
	private static final String TAG = "Taxi-eng";
	private static final boolean USE_ALARM_MANAGER=true;
	
	private TaxiApplication engine;
	/**
	 * Calls Dummy() while the instance is constructed, so the constructing thread is logged before
	 * onCreate runs.
	 */
	int dummy=Dummy();
	private MyBroadcastReceiver keepAliveReceiver;
    private static final int PUSH_KEEP_ALIVE=1;
	/**
	 * The class's fully qualified name serves as both the receiver's filter action and the alarm
	 * intent's action, so alarm broadcasts reach keepAliveReceiver.
	 */
	private static final String PUSH_ALIVE_ACTION=TaxiService.class.getName();
	/**
	 * Created once and then reused, so each AlarmManager.set call with it replaces the pending
	 * alarm instead of adding another.
	 */
	private PendingIntent pushKeepAliveAlarmIntent=null;
	
	private PushListener mPushListenerThread;

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG,"onBind t="+Thread.currentThread()+" o="+this);
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG,"onDestroy");
		// Worker threads copy engine when they are constructed, so they keep a usable reference
		// after this field is cleared.
		engine.processServiceDestroyed();
		engine=null;
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		Log.i(TAG,"onCreate t="+Thread.currentThread()+" o="+this);
		super.onCreate();
		engine=TaxiApplication.getInstance(this);
		engine.processServiceCreated(this);
		
		// The receiver and wake lock are set up only when the user's push flag is on.
		if (engine.getUserData().push){
			registerReceiver();
			engine.setWakeLock(true);
		}
	}
	   @Override
	   public void onStart(Intent intent, int startId) {
			Log.i(TAG,"onStart t="+Thread.currentThread()+" o="+this);
		    Log.i(TAG,"intent="+intent+" startId="+ startId);
			Log.i(TAG,"action="+(intent!=null?intent.getAction():null));
			
	        super.onStart(intent, startId);
	        
			Log.i(TAG,"mPushListenerThread="+mPushListenerThread);
			// The field is null before the first start and again after the listener reports a
			// connection failure, so a later start creates a fresh listener.
			if (mPushListenerThread==null){
				TaxiButtonResponse.AndroidPushRegistrationData pushUserData = engine.getPushRegistrationData();
				Log.i(TAG,"pushUserData="+pushUserData);
				if (pushUserData!=null){
					doStartTaxiPushClient(pushUserData);
				}
			}else{
				//we have one
				if (intent!=null && Intent.ACTION_SYNC.equals(intent.getAction())){
					// The local copy guards against the listener thread clearing
					// mPushListenerThread between the check and the call.
					PushListener tmp=mPushListenerThread;
					if (tmp!=null){
						boolean success = tmp.sendKeepAlive();
						if (success){
							// The alarm is rearmed here only when the keep-alive was actually
							// sent.
							startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
						}
					}
				}
			}
	    }

	   static int Dummy(){
		   Log.i(TAG,"dummy c'tor t="+Thread.currentThread());
		   return 4;
	   }
	

	public void registerReceiver(){
		 keepAliveReceiver = new MyBroadcastReceiver();
		 IntentFilter filter = new IntentFilter(PUSH_ALIVE_ACTION);
		 // Battery broadcasts are received only so that their extras get logged.
		 filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		 registerReceiver(keepAliveReceiver, filter);
	 }
	
	public void unregisterReceiver(){
		unregisterReceiver(keepAliveReceiver);
	 }
	

	public void sendRequest(TaxiApplication.ServerCall serverRequest) {
		Sender sender = new Sender(serverRequest);
		sender.start();

	}

	public void sendHttpRequest(String serverRequest, int type) {
		HTTPSender sender = new HTTPSender(serverRequest, type);
		sender.start();

	}

	private void doStartTaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData pushUserData){
		Log.i(TAG,"startTaxiPushClient t="+Thread.currentThread());
		mPushListenerThread=new PushListener(pushUserData);
		mPushListenerThread.start();
	}

	private class HTTPSender extends Thread {
		/**
		 * Captured when the thread object is built, because onDestroy may null the service's field
		 * while the thread runs.
		 */
		final TaxiApplication engine=TaxiService.this.engine;
		final String serverRequest;
		final int type;

		public HTTPSender(String request, int requesttype) {
			serverRequest = request;
			type = requesttype;
		}

		public void run() {
			// If the request throws, this placeholder is what parseHTTPResponse receives.
			String responsestring = "noresponse";
			BufferedReader reader = null;
			try {
				// Send data
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet();

				httpget.setURI(new URI(serverRequest));
				HttpResponse response = httpclient.execute(httpget);

				reader = new BufferedReader(new InputStreamReader(response
						.getEntity().getContent()));

				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				while ((line = reader.readLine()) != null) {
					// Each line gets the platform separator appended, so the body "a" then "b"
					// becomes "a\nb\n" on Android.
					sb.append(line + NL);
				}
				reader.close();

				responsestring = sb.toString();

				System.out.println(responsestring);

			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (reader != null)
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
			// Reached on both success and failure, after the finally block.
			engine.parseHTTPResponse(responsestring, type);

		}
	}

	private class Sender extends Thread {
		final TaxiApplication engine=TaxiService.this.engine;
		final TaxiApplication.ServerCall serverRequest;

		public Sender(TaxiApplication.ServerCall request) {
			serverRequest = request;
		}

		public void run() {
			// transportError advances stage by stage, so an exception leaves it at the last stage
			// reached. For example, a failure in getOutputStream leaves ERROR_TRANSFER.
			serverRequest.transportError=TaxiApplication.ServerCall.TransportError.GENERAL_ERROR;
			try {
				TaxiButtonRequest.RequestBase r = serverRequest.requestData;
				serverRequest.transportError=TaxiApplication.ServerCall.TransportError.ERROR_PREPARE_REQUEST;
				// create URL
				
				String urlsuffix = r.getURL();
                String url;
				// For "jobs", the URL becomes base + "jobs/" + token + "/status". Every other
				// suffix is appended to the base as is.
				if (urlsuffix.equals("jobs") ){
					Log.d(TAG,"Request equals jobs");
					url = new String(DataManager.strBaseUrl + urlsuffix + "/" +DataManager.token + "/status");
				}
				else{
					url =	new String(DataManager.strBaseUrl + urlsuffix);
				}
				
				// the URL may carry the token, so only the request suffix is logged
				Log.d(TAG,"Url-String: "+ urlsuffix);
				URL u=new URL(url);
				Log.i(TAG, "url host="+u.getHost());
				String postData = r.toXML();
				// A preset xmlstring replaces the generated XML body, although toXML() has still
				// run.
				if (serverRequest.xmlstring!=null){
					postData =serverRequest.xmlstring;
				}
				
				Log.d(TAG,"postData length="+postData.length());
				
				// create connection
				serverRequest.transportError=TaxiApplication.ServerCall.TransportError.ERROR_CONNECT;
				HttpURLConnection connection = (HttpURLConnection) u.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.connect();
				
				// write request
				serverRequest.transportError=TaxiApplication.ServerCall.TransportError.ERROR_TRANSFER;
				OutputStream outputStream = connection.getOutputStream();
				outputStream.write(postData.getBytes("UTF-8"));
				outputStream.close();
				
				// read result
				serverRequest.transportError=TaxiApplication.ServerCall.TransportError.ERROR_PARSE_RESPONSE;
				InputStream inputStream = connection.getInputStream();
				Log.v(TAG, "connection.getInputStream()");
				// ERequestTypeOther selects the generic parser. Any other type maps into the
				// existing responseData, so that must already be set.
				if (serverRequest.requesttype==TaxiApplication.ERequestTypeOther){
					serverRequest.responseData=TaxiButtonResponse.parseXML(inputStream);
				}else{
					serverRequest.responseData=serverRequest.responseData.mapXMLResponse(inputStream,serverRequest.requesttype);
				}
				
				inputStream.close();
				connection.disconnect();
				serverRequest.transportError=TaxiApplication.ServerCall.TransportError.NO_ERROR;
			} catch (Exception e) {
				Log.e(TAG, "Sender -run"+e);
				e.printStackTrace();
			}
			
			// Called whatever the outcome; the engine tells success from failure by
			// transportError.
			engine.processServerResponse(serverRequest);

		}
		
	}
	
	
	
	private class PushListener extends Thread implements TaxiPushClient.TaxiPushListener{

		final TaxiApplication engine=TaxiService.this.engine;
		final TaxiButtonResponse.AndroidPushRegistrationData pushUserData;
		/**
		 * Set only by handlePushConnectionEvent(true).
		 */
		boolean isConnected;
		private TaxiPushClient pushClient;
		
		/**
		 * Ensures a failure is reported once, and also ends the polling loop in run().
		 */
		AtomicBoolean isConnectionFailureReported=new AtomicBoolean();
		PushListener(TaxiButtonResponse.AndroidPushRegistrationData pushUserData){
			this.pushUserData=pushUserData;
		}
		
		/**
		 * 
		 * @return true wenn gesendet wurde sonst false
		 */
		boolean sendKeepAlive(){
			// Returns false before run() has built the client, or when building it failed.
			if (pushClient!=null){
				return pushClient.sendKeepAlive();
			}
			return false;
		}
		@Override
		public void run() {
        	try {
        		pushClient=new TaxiPushClient(pushUserData, this);
        	}catch (XMPPException e){
        		Log.e(TAG,"PushListener -run"+e);
        		e.printStackTrace();
        	}catch (Exception e){
        		Log.e(TAG, "PushListener -run"+e);
        		e.printStackTrace();
			}finally {
				Log.i(TAG, "PushListener -run finally t="+ Thread.currentThread());
				// If the client constructor threw, or no connected event arrived before it
				// returned, a failure is reported here.
				if (!isConnected){
					handlePushConnectionEvent(false);
				}
			}
        	
        	// keep the thread alive until a connection failure has been reported
        	try {
        		long lct = SystemClock.currentThreadTimeMillis();
        		long lrt = SystemClock.elapsedRealtime();
        		long lut = SystemClock.uptimeMillis();
        		// Polls every 30 seconds; the thread exits only after a failure has been reported,
        		// and interrupts are ignored.
        		while (!isConnectionFailureReported.get()){
        			Log.i(TAG, "DbgPolling: isConnectionFailureReported="+isConnectionFailureReported + " t="+ Thread.currentThread());
        			long ct = SystemClock.currentThreadTimeMillis();
        			long rt = SystemClock.elapsedRealtime();
        			long ut = SystemClock.uptimeMillis();
        			// Thread CPU time, elapsed realtime (including deep sleep) and uptime
        			// (excluding it) are logged as deltas, so a gap between rt and ut shows the
        			// device slept.
        			Log.v(TAG, "ct="+(ct-lct)+ " rt="+(rt-lrt)+ " ut="+(ut-lut));
        			try {
        				sleep(30000);
        			} catch (InterruptedException e) {
        			}
        		}
        	}finally{
        		Log.i(TAG, "DbgPolling: ende mPushListenerThread="+ mPushListenerThread+ " t="+ Thread.currentThread());
        	}
		}
		
		@Override
		public void handlePushConnectionEvent(boolean connected) {
			Log.i(TAG,"handlePushConnectionEvent="+connected);
			if (connected){
				isConnected=true;
				engine.processPushConnectionEvent(connected);
			}else{
				// getAndSet lets only the first failure clear the field, disconnect and notify the
				// engine; later failures do nothing.
				if (!isConnectionFailureReported.getAndSet(true)){
					// Clearing the field lets the next onStart create a new listener.
					mPushListenerThread=null;
					if (pushClient!=null){
						pushClient.disconnect();
					}
					engine.processPushConnectionEvent(connected);
				}
			}
		}
		
		@Override
		public void handlePushMessage(String pushMessageBody) {
			try {
				// Malformed bodies are logged and dropped, so one bad message does not stop the
				// listener.
				TaxiButtonResponse.PushMessage msg = TaxiButtonResponse.PushMessage.parseXML(pushMessageBody);
				engine.processPushMessage(msg);
			} catch (Exception e) {
				Log.v(TAG, "pushMessageBody="+ pushMessageBody);
				Log.e(TAG, "handlePushMessage", e);
			}
		}
		
	}
	public void startKeepAliveTimer(long delta){
		Log.i(TAG, "startKeepAliveTimer delay="+delta);
		// The constant is true, so the alarm branch always runs.
		if (USE_ALARM_MANAGER) {
			
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

			if (pushKeepAliveAlarmIntent==null){
				Intent intent=new Intent(PUSH_ALIVE_ACTION);
				pushKeepAliveAlarmIntent=PendingIntent.getBroadcast(this, PUSH_KEEP_ALIVE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			
			// ELAPSED_REALTIME_WAKEUP wakes the device. With delta 600000 the alarm fires ten
			// minutes from now.
			long triggerAtTime = SystemClock.elapsedRealtime() + delta;
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pushKeepAliveAlarmIntent);
		}
	}
	
  	private class MyBroadcastReceiver extends BroadcastReceiver{

		 @Override
		 public void onReceive(Context context, Intent intent) {
			 Log.i(TAG,"MyBroadcastReceiver.onReceive intent="+intent);
			 String action = intent.getAction();
			 if ("android.intent.action.BATTERY_CHANGED".equals(action)){
				 Bundle extras = intent.getExtras();
				 Set<String> keys = extras.keySet();
				 for (String k:keys){
					 Object extra = extras.get(k);
					 Log.i(TAG,"'"+k+"'='"+ extra+"'");
				 }
			 }else if (PUSH_ALIVE_ACTION.equals(action)){
				 // push request fired
				 Intent i=new Intent(TaxiService.this, TaxiService.class);
				 i.setAction(Intent.ACTION_SYNC);
				 startService(i);
				 // Rearmed whether or not the keep-alive succeeds, so the chain keeps going.
				 // Because the PendingIntent is the same, a second rearm in onStart replaces this
				 // alarm rather than adding one.
				 startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL); // start next timer
			 }
		 }
  	}
    
}
