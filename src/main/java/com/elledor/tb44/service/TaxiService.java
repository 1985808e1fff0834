/*
 * Runs server traffic and a push connection for a TaxiApplication engine as an Android Service,
 * doing all network work on separate threads and reporting each result back to the engine. Sender
 * posts XML requests and HTTPSender issues GET requests, one new thread per call. PushListener
 * holds the push client and reports connection changes and messages to the engine. Keep-alive runs
 * in a loop: an alarm broadcast reaches MyBroadcastReceiver, which restarts the service with
 * ACTION_SYNC. onStart then pings through the listener and the alarm is re-armed.
 */
package com.elledor.tb44.service;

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

import com.elledor.tb44.DataManager;
import com.elledor.tb44.TaxiApplication;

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
	 * Picks the alarm type in startKeepAliveTimer; when true, the keep-alive alarm wakes the
	 * device from sleep.
	 */
	private final static boolean USE_ALARM_MANAGER = true;
	
	
	/**
	 * 1000 * 60 * 10 = 600000 ms, ten minutes between keep-alive alarms.
	 */
	public static final int PUSH_KEEP_ALIVE_INTERVALL = 1000 * 60 * 10;
	/**
	 * Request code for the keep-alive PendingIntent; keeping it fixed makes every lookup return
	 * the same PendingIntent.
	 */
	private static final int PUSH_KEEP_ALIVE = 1;
	private static final String TAG = "Taxi-eng";
	int dummy ;
	/**
	 * The fully qualified class name serves both as the alarm Intent's action and as the
	 * receiver's filter, so the two always match.
	 */
	private static final String PUSH_ALIVE_ACTION = TaxiService.class.getName(); 
	/**
	 * Created once on first use and then reused, so each new alarm replaces the pending one
	 * instead of adding another.
	 */
	private PendingIntent pushKeepAliveAlarmIntent;
	private MyBroadcastReceiver keepAliveReceiver;
	/**
	 * Assigned in onCreate and set to null in onDestroy; every worker thread reports its result
	 * through this field.
	 */
	private TaxiApplication engine;
	
	static int Dummy()
	{
		Log.i(TAG, "dummy c'tor t=" + Thread.currentThread());
		return 4;
	}
	
	public TaxiService() {
		super();
		dummy = Dummy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind t=" + Thread.currentThread() + " o=" + this);
		return null;
	}	
	
	@Override
	public void onDestroy () {
		Log.i(TAG, "onDestroy");	
		// The engine is notified while the reference is still set, and only then is the reference
		// dropped.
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
		// The receiver and wake lock are set up only when the user data has push enabled, so
		// unregisterReceiver is only meaningful in that case.
		if (engine.getUserData().push) {
			registerReceiver();
			engine.setWakeLock(true);
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "onStart t=" + Thread.currentThread() + " o=" + this);
		Log.i(TAG, "intent=" + intent + " startId=" +  startId);
		Log.i(TAG, "action=" + (intent != null ? intent.getAction() : null));
		super.onStart(intent, startId);
		
		
		
		Log.i(TAG, "mPushListenerThread="+mPushListenerThread);
		// The first start with registration data creates the push listener. Later starts carrying
		// ACTION_SYNC come from the keep-alive alarm and only ping the existing listener.
		if(mPushListenerThread==null)
		{
			final TaxiButtonResponse.AndroidPushRegistrationData pushUserData = engine.getPushRegistrationData();
			Log.i(TAG, "pushUserData="+pushUserData);
			if (pushUserData!=null){
				doStartTaxiPushClient(pushUserData);
			}			
		}
		else if (intent != null && Intent.ACTION_SYNC.equals(intent.getAction())) {
			// Copied to a local because handlePushConnectionEvent may set the field to null from
			// another thread between the check and the call.
			final PushListener tmp = mPushListenerThread;
			if (tmp != null) {
				boolean success = tmp.sendKeepAlive();
				if (success) {
					// On success the alarm is set again for 600000 ms. Because the same
					// PendingIntent is used, this replaces the alarm the receiver has just set.
					startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
				}
			}
		}
	}



	public void registerReceiver()
	{
		// Listens for the keep-alive alarm action and for battery-changed broadcasts; the battery
		// extras are only logged.
		keepAliveReceiver = new MyBroadcastReceiver();
		IntentFilter f = new IntentFilter(PUSH_ALIVE_ACTION);
		f.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(keepAliveReceiver, f);
	}
	
	public void unregisterReceiver()
	{
		unregisterReceiver(keepAliveReceiver);
	}
	
	/**
	 * Each call starts its own thread, so concurrent requests have no ordering. The engine gets
	 * the result on that worker thread through processServerResponse.
	 */
	public void sendRequest(TaxiApplication.ServerCall serverRequest)
	{
		new Sender(serverRequest).start();
	}
	
	/**
	 * Like sendRequest but with a plain GET; type is handed back unchanged to parseHTTPResponse so
	 * the engine can tell responses apart.
	 */
	public void sendHttpRequest(String request,int type)
	{
		new HTTPSender(request,type).start();
	}
	
	private class HTTPSender extends Thread
	{
		final String serverRequest;
		final int type;
		
		public HTTPSender(String request, int type)
		{
			serverRequest = request;
			this.type = type;
		}
		
		@Override
		public void run()
        {
			// The engine receives this default text whenever the request or the read fails, so it
			// always gets a callback.
			String responsestring = "noresponse";
			BufferedReader in = null;
			try
			{
				// Create a new HttpClient
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet request = new HttpGet();
				request.setURI(new URI(this.serverRequest));
				HttpResponse response = httpclient.execute(request);
				in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				  
				StringBuffer sb = new StringBuffer("");
				String line = "";
				// The platform line separator is appended to every line read, so a non-empty
				// result always ends with a separator.
				String NL = System.getProperty("line.separator");
				while ((line = in.readLine()) != null) {
				    sb.append(line + NL);				
				}
				in.close();
				
				responsestring = sb.toString();
				System.out.println(responsestring);

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally {
				if (in != null) {
				try {
				in.close();
				} catch (IOException e) {
				e.printStackTrace();
				}
				}
			}
			// Runs after the finally block on both success and failure.
			engine.parseHTTPResponse(responsestring,type);
		}				
		
	}

	private class Sender extends Thread
	{
		final TaxiApplication.ServerCall serverRequest;
		
		public Sender(TaxiApplication.ServerCall serverRequest)
		{
			this.serverRequest = serverRequest;
		}
		
		@Override
        public void run()
        {
                // transportError is set to the next stage's code before that stage runs. If an
                // exception aborts the run, the value left behind names the failing stage, and
                // only a complete run reaches NO_ERROR.
                serverRequest.transportError = TaxiApplication.ServerCall.TransportError.GENERAL_ERROR;
                try
                {
                        serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_PREPARE_REQUEST;
                        TaxiButtonRequest.RequestBase request = serverRequest.requestData;
                        
                        // Url-String um den Token erweitern
                        String urlsuffix = request.getURL();  
                        String urlstring;
                        // For the suffix "jobs" with token "T", the URL becomes strBaseUrl +
                        // "jobs/T/status". Any other suffix is appended to strBaseUrl as is.
                        if(urlsuffix.equals("jobs")){
                        	Log.d(TAG, "Request equals jobs");
                        	urlstring = new String(DataManager.strBaseUrl+"jobs/"+DataManager.token+"/status");
                        }else{
                        	urlstring = new String(DataManager.strBaseUrl+urlsuffix);                 	
                        }
                        
                        // Debug (ohne Token)
                        Log.d(TAG, "Url-String: "+DataManager.strBaseUrl+urlsuffix);
                        
                        URL url = new URL(urlstring);
                        Log.i(TAG, "url=" + DataManager.strBaseUrl + urlsuffix);

                        String postData = request.toXML();
                        // A preset xmlstring replaces the body produced by toXML, although toXML
                        // is still called first.
                        if (serverRequest.xmlstring != null) {
                                postData = serverRequest.xmlstring;
                        }
                        
                        // Normale HTTP Daten
                        
                        Log.d(TAG, "postData length: " + postData.length());
                        serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_CONNECT;
                        
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("POST");
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.connect();

                        serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_TRANSFER;
                        OutputStream os = connection.getOutputStream();
                        // The body is sent as UTF-8 bytes over the connection opened with POST and
                        // output enabled.
                        os.write(postData.getBytes("UTF-8"));
                        os.close();

                        serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_PARSE_RESPONSE;
                     
                        // Reading the input stream waits for the server's reply; an HTTP error
                        // status throws here and leaves ERROR_PARSE_RESPONSE as the recorded
                        // stage.
                        InputStream is = connection.getInputStream();
                        Log.v(TAG, "connection.getInputStream()" );
                        
                    	// ERequestTypeOther parses a complete response. Any other type maps into the
                    	// existing responseData, which must already be set.
                    	if (serverRequest.requesttype==TaxiApplication.ERequestTypeOther) {
                    		serverRequest.responseData = TaxiButtonResponse.parseXML(is);
                    	} else {
	                        serverRequest.responseData = serverRequest.responseData.mapXMLResponse(is, serverRequest.requesttype);
                    	}
                        is.close();
                        connection.disconnect();

                        serverRequest.transportError = TaxiApplication.ServerCall.TransportError.NO_ERROR;
                }
                catch (Exception e2)        
                {
                	Log.e(TAG, "Sender -run"+ e2);
                        e2.printStackTrace();
                }
                // Called in every case; transportError tells the engine whether and where the call
                // failed.
                engine.processServerResponse(serverRequest);
        }		
	}
	
	private void doStartTaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData pushUserData)
	{
		Log.i(TAG, "startTaxiPushClient t=" + Thread.currentThread());
		final PushListener pushListener = new PushListener(pushUserData);
		// The field is set before the thread starts, so a later onStart sees a listener and does
		// not start a second one.
		mPushListenerThread = pushListener;
		pushListener.start();
	}
	
	
	
	
	private class PushListener extends Thread implements TaxiPushClient.TaxiPushListener 
	{
		private TaxiPushClient pushClient;
		final TaxiButtonResponse.AndroidPushRegistrationData pushUserData;
		/**
		 * Lets the failure path run at most once, even when both run's finally and the push client
		 * report a disconnect.
		 */
		AtomicBoolean isConnectionFailureReported = new AtomicBoolean();
		
		PushListener(TaxiButtonResponse.AndroidPushRegistrationData pushUserData) 
		{
			this.pushUserData = pushUserData;
		}
		
		boolean sendKeepAlive()
		{
			// Returns false while the client is still being built or if building it failed.
			return pushClient != null ? pushClient.sendKeepAlive() : false;
		}

		
		@Override
		public void run() 
		{
			
			try {
				pushClient = new TaxiPushClient(pushUserData, this); 
			} catch (XMPPException e) {
				Log.e(TAG, "PushListener -run"+ e);
				e.printStackTrace();
			} catch (Exception e2){
				Log.e(TAG, "PushListener -run"+ e2);
				e2.printStackTrace();
			} finally{
				Log.i(TAG, "PushListener -run finally t=" + Thread.currentThread());
				
				// isConnected is set only by handlePushConnectionEvent(true). If the constructor
				// threw, or returned before that callback fired, a failure is reported here.
				if (!isConnected) {
					handlePushConnectionEvent(false);
				}
			}
			
            try {
	            // XXX maybe polling stuff should be deleted
	            long lct = SystemClock.currentThreadTimeMillis();
	            long lrt = SystemClock.elapsedRealtime();
	            long lut = SystemClock.uptimeMillis();
	            // Keeps the thread alive, waking every 30 seconds, until a connection failure has
	            // been reported; the thread then ends.
	            while(!isConnectionFailureReported.get()) {
	            	Log.i(TAG, "DbgPolling: isConnectionFailureReported="+ isConnectionFailureReported + " t=" + Thread.currentThread() );
	            	long ct = SystemClock.currentThreadTimeMillis();
	            	long rt = SystemClock.elapsedRealtime();
	            	long ut = SystemClock.uptimeMillis();
	            	// Logs how far thread CPU time, elapsed realtime (which counts deep sleep) and
	            	// uptime (which does not) have moved since the loop began.
	            	Log.v(TAG, "ct="+(ct-lct) + " rt="+ (rt-lrt) + " ut="+ (ut-lut));
					try {
						Thread.sleep(30 * 1000);
					} catch (InterruptedException e) {						
					}					
	            }
            } finally {
		        Log.i(TAG, "DbgPolling: ende mPushListenerThread=" + mPushListenerThread + " t=" + Thread.currentThread());
            }
		}

		/**
		 * Written from the connection callback and read in run's finally block.
		 */
		boolean isConnected;
		
		@Override
		public void handlePushConnectionEvent(boolean isConnected) {
            Log.i(TAG, "handlePushConnectionEvent=" + isConnected);
            if (isConnected) { // NO_MATTER_WHICH_THREAD
            	this.isConnected = true;	// current thread JUST ONCE on startup
            	engine.processPushConnectionEvent(isConnected);
            } 
            else if(!isConnectionFailureReported.getAndSet(true)) {
            	// Clearing the field lets the next onStart create a new listener with fresh
            	// registration data.
            	mPushListenerThread = null; // TBD guard synchronized
            	if(pushClient != null) {
            		pushClient.disconnect();
            	}
            	engine.processPushConnectionEvent(isConnected);
            }
		}


		@Override
		public void handlePushMessage(String message) {
			try {
				// If parsing fails, the raw body is logged and the message is dropped without
				// calling the engine.
				TaxiButtonResponse.PushMessage msg = TaxiButtonResponse.PushMessage
						.parseXML(message);
				engine.processPushMessage(msg);
			} catch (Exception e) {
				Log.v(TAG, "pushMessageBody=" + message);
				Log.e(TAG, "handlePushMessage", e);
			}
		}		
	}
	
	/**
	 * Non-null while a listener is active; set in doStartTaxiPushClient and cleared when the
	 * connection fails.
	 */
	private PushListener mPushListenerThread;
	
	public void startKeepAliveTimer(long delay) {
		Log.i(TAG, "startKeepAliveTimer delay="+delay);
	    AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
	    
    	if (pushKeepAliveAlarmIntent == null) {
			Intent i1 = new Intent(PUSH_ALIVE_ACTION);
			// FLAG_UPDATE_CURRENT with the same request code and action returns the existing
			// PendingIntent and updates it.
			pushKeepAliveAlarmIntent = PendingIntent.getBroadcast(this, PUSH_KEEP_ALIVE, i1, PendingIntent.FLAG_UPDATE_CURRENT);
    	}
    	
    	// Uses the elapsed-realtime clock to match the ELAPSED_REALTIME alarm types. For example,
    	// now = 1000000 ms plus a 600000 ms delay fires at 1600000 ms, counting time asleep.
    	long triggerAtTime = SystemClock.elapsedRealtime() + delay;
    	
	    if (USE_ALARM_MANAGER) {
	        // set replaces any alarm already scheduled for the same PendingIntent, so at most one
	        // keep-alive alarm is pending.
	        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pushKeepAliveAlarmIntent);
	    } else 
    	{
	        am.set(AlarmManager.ELAPSED_REALTIME, triggerAtTime, pushKeepAliveAlarmIntent);
    	}
	    
	}


	
	
	private class MyBroadcastReceiver extends BroadcastReceiver
	{	
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "MyBroadcastReceiver.onReceive intent=" + intent);
			String action = intent.getAction();
			if(Intent.ACTION_BATTERY_CHANGED.equals(action)) {
	    	    Bundle extras = intent.getExtras();
	    	    Set<String> keys = extras.keySet();
	    	    for (String key : keys) {
	    	    	Object value = extras.get(key);
	    	    	
	    	    	Log.i(TAG, "'" + key + "'=" + "'" + value + "'");
	    	    }
			}
			else if (PUSH_ALIVE_ACTION.equals(action)) {
				// Sends the alarm back into onStart with ACTION_SYNC, which pings the push client
				// if a listener exists.
				final Intent i1 = new Intent(TaxiService.this, TaxiService.class);
		        i1.setAction(Intent.ACTION_SYNC);
		        startService(i1);
				
		        // The alarm is re-armed whether or not the ping succeeds, so the keep-alive cycle
		        // keeps going after a failed ping.
		        startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
			}
		}
		
	}
}
