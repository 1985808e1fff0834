/*
 * Runs server calls on background threads and keeps a push connection alive for the
 * TaxiApplication engine. Sender POSTs an XML request with HttpURLConnection, and HTTPSender
 * issues a plain GET; each passes its result back to the engine from its own thread. onCreate
 * fetches the engine and, when push is enabled, registers the keep-alive receiver and takes a wake
 * lock. The first onStart launches a PushListener thread if registration data exists. After that,
 * alarm broadcasts trigger ACTION_SYNC starts that send keep-alives. The engine field (nulled in
 * onDestroy) and mPushListenerThread (nulled on push failure) are shared with the worker threads,
 * which read them before every callback.
 */
package com.elledor.tb81.service;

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

import com.elledor.tb81.DataManager;
import com.elledor.tb81.TaxiApplication;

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
	/**
	 * The class's fully qualified name serves as the broadcast action for both the receiver filter
	 * and the alarm intent, so the two always match.
	 */
	private static final String PUSH_ALIVE_ACTION = TaxiService.class.getName();
    /**
     * 600000 ms, i.e. ten minutes between keep-alive alarms.
     */
    public static final int PUSH_KEEP_ALIVE_INTERVALL = 600000;
    private static final int PUSH_KEEP_ALIVE = 1;
    private static final boolean USE_ALARM_MANAGER = true;

	/**
	 * Runs as a field initializer during construction and logs the thread that creates the service
	 * instance.
	 */
	int dummy = Dummy();
	static int Dummy() {
        Log.i(TAG, "dummy c'tor t=" + Thread.currentThread());
		return 4;
	}

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind t=" + Thread.currentThread() + " o=" + this);
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    private TaxiApplication engine;
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // engine was assigned in onCreate, so it is non-null here unless onCreate failed.
        engine.processServiceDestroyed();
        // Worker threads copy engine into a local and skip their callback when it is null, so
        // results arriving after destruction are dropped.
        engine = null;
        super.onDestroy();
    };

    private MyBroadcastReceiver keepAliveReceiver;

    public void onCreate() {
        Log.i(TAG, "onCreate t=" + Thread.currentThread() + " o=" + this);
        super.onCreate();
        engine = TaxiApplication.getInstance(this);
        engine.processServiceCreated(this);
        if (engine.getUserData().push) {
            registerReceiver();
            engine.setWakeLock(true);
        }
    }

    public void onStart(Intent intent, int startId) {
        Log.i(TAG, "onStart t=" + Thread.currentThread() + " o=" + this);
        Log.i(TAG, "intent=" + intent + " startId=" + startId);
        Log.i(TAG, "action=" + (intent != null ? intent.getAction() : null));
        super.onStart(intent, startId);
        Log.i(TAG, "mPushListenerThread=" + mPushListenerThread);

        // A null field means no listener runs, either because none was ever started or because a
        // failure report cleared it, so the next start builds a fresh one.
        if (mPushListenerThread == null) {
            TaxiButtonResponse.AndroidPushRegistrationData pushUserData = engine.getPushRegistrationData();
            Log.i(TAG, "pushUserData=" + pushUserData);
            if (pushUserData != null) {
                doStartTaxiPushClient(pushUserData);
            }
        } else if (intent != null && Intent.ACTION_SYNC.equals(intent.getAction())) {
            // Copied to a local because the listener thread can null the field concurrently on a
            // connection failure.
            PushListener tmp = mPushListenerThread;
            if (tmp != null) {
                boolean success = tmp.sendKeepAlive();
                if (success) {
                    // The alarm is re-armed here only when the keep-alive was sent.
                    startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
                }
            }
        }
    }

    public void registerReceiver() {
        keepAliveReceiver = new MyBroadcastReceiver();
        // Battery-changed broadcasts are only logged by the receiver.
        IntentFilter f = new IntentFilter(PUSH_ALIVE_ACTION);
        f.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(keepAliveReceiver, f);
    }
    public void unregisterReceiver() {
        unregisterReceiver(keepAliveReceiver);
    }
    
    /**
     * Each call gets its own thread, so concurrent requests carry no ordering guarantee.
     */
    public void sendRequest(TaxiApplication.ServerCall serverRequest) {
        new Sender(serverRequest).start();
    }
    
    private class Sender extends Thread {

        final TaxiApplication.ServerCall serverRequest;

        public Sender(TaxiApplication.ServerCall serverRequest) {
            this.serverRequest = serverRequest;
        }

        public void run() {
            // transportError is advanced before each phase, so if an exception aborts the run, it
            // names the stage that failed. For example, a connect() exception leaves
            // ERROR_CONNECT.
            serverRequest.transportError = TaxiApplication.ServerCall.TransportError.GENERAL_ERROR;
            try {
                serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_PREPARE_REQUEST;
                TaxiButtonRequest.RequestBase request = serverRequest.requestData;
                //Initialisieren der Url-Strings
                String urlsuffix = request.getURL();
                String urlstring;

                // "jobs" requests go to the token-specific status URL
                if(urlsuffix.equals("jobs")){
                    Log.d("Taxi-eng", "Request equals jobs");
                    // For suffix "jobs" the URL becomes strBaseUrl + "jobs/" + token + "/status",
                    // and the suffix itself is not appended.
                    urlstring = new String(DataManager.strBaseUrl + "jobs/" + DataManager.token + "/status");
                }
                //Bei normalen Anfragen
                else{
                    urlstring = new String(DataManager.strBaseUrl + urlsuffix);
                }
				Log.d("Taxi-eng", "Url-Suffix: "+urlsuffix );
                URL url = new URL(urlstring );
                Log.i(TAG, "url host=" + url.getHost());

                String postData = request.toXML();
                // A preset xmlstring replaces the body generated by toXML.
                if( serverRequest.xmlstring != null ){
                	postData = serverRequest.xmlstring;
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
                // The body is always encoded as UTF-8.
                os.write(postData.getBytes("UTF-8"));
                os.close();

                serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_PARSE_RESPONSE;
                InputStream is = connection.getInputStream();
                Log.v(TAG, "connection.getInputStream()");
                // A requesttype of ERequestTypeOther uses the generic parser. Any other value maps the response
                // into the responseData already on the call, so responseData must be set
                // beforehand.
                if( serverRequest.requesttype == TaxiApplication.ERequestTypeOther ){
                	serverRequest.responseData = TaxiButtonResponse.parseXML( is );
                }else{
                	serverRequest.responseData = serverRequest.responseData.mapXMLResponse( is , serverRequest.requesttype );
                }
                is.close();
                connection.disconnect();

                // Reached only when every step above succeeded.
                serverRequest.transportError = TaxiApplication.ServerCall.TransportError.NO_ERROR;
            } catch (Exception e) {
            	Log.e(TAG, "Sender -run" + e);
                e.printStackTrace();
            }
            // processServerResponse is called on this worker thread for both success and failure;
            // the receiver tells them apart by transportError.
            TaxiApplication eng = engine;
            if (eng != null) {
                eng.processServerResponse(serverRequest);
            }
        }
    }
    
    public void sendHttpRequest(String request, int type){
        new HTTPSender(request, type).start();
    }
    
    private class HTTPSender extends Thread {
        final String serverRequest;
        final int type;
        
        public HTTPSender(String request, int type) {
            this.serverRequest = request;
            this.type = type;
        }
        
        public void run(){
            // This literal is what parseHTTPResponse receives whenever the GET or the read fails.
            String responsestring = "noresponse";
            
            HttpResponse response;
            BufferedReader reader = null;
            try{
                HttpClient client = new DefaultHttpClient();
                HttpGet request = new HttpGet();
                request.setURI(new URI(serverRequest));
                response = client.execute(request);
                reader = new BufferedReader((new InputStreamReader( response.getEntity().getContent() )));
                StringBuffer sb = new StringBuffer("");
                String NL = System.getProperty("line.separator");
                String line;
                while ((line = reader.readLine()) != null) {
                    // Every line, including the last, gets the platform separator appended, so a
                    // non-empty result always ends with one.
                    sb.append(line + NL);
                }
                reader.close();
                responsestring = sb.toString();
                System.out.println(responsestring);
            }catch(Exception e){
                e.printStackTrace();
            }finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            TaxiApplication eng = engine;
            if (eng != null) {
                eng.parseHTTPResponse(responsestring, type);
            }
        }
    }
    
    private class MyBroadcastReceiver extends BroadcastReceiver {
        
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "MyBroadcastReceiver.onReceive intent=" + intent);
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // Every extra of the battery intent is logged as key='value'.
                Bundle extras = intent.getExtras();
                Set<String> keys = extras.keySet();
                for (String key : keys) {
                    Object value = extras.get(key);
                    Log.i(TAG, "'" + key + "'='" + value + "'");
                }
            } else if (PUSH_ALIVE_ACTION.equals(action)) {
                // Sending ACTION_SYNC to the service itself moves the keep-alive into onStart,
                // where the listener is checked and used.
                Intent i1 = new Intent(TaxiService.this, TaxiService.class);
                i1.setAction(Intent.ACTION_SYNC);
                startService(i1);
                // und im onStart geht es dann los
                startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
            }
        }
    }

    public void startKeepAliveTimer(long delay) {
       Log.i(TAG, "startKeepAliveTimer delay=" + delay);
       AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The PendingIntent is created once and reused, so AlarmManager treats each set call as a
        // replacement rather than an extra alarm.
        if (pushKeepAliveAlarmIntent == null) {
            Intent i1 = new Intent(PUSH_ALIVE_ACTION);
            pushKeepAliveAlarmIntent = PendingIntent.getBroadcast(this,
                    PUSH_KEEP_ALIVE, i1, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Elapsed realtime keeps counting during deep sleep, and the WAKEUP type wakes the device
        // when the alarm fires.
        long triggerAtTime = SystemClock.elapsedRealtime() + delay;
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pushKeepAliveAlarmIntent);
    }
    
	private PushListener mPushListenerThread;
	private PendingIntent pushKeepAliveAlarmIntent;

    private void doStartTaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData pushUserData) {
        Log.i(TAG, "startTaxiPushClient t=" + Thread.currentThread());
        mPushListenerThread = new PushListener(pushUserData);
        mPushListenerThread.start();
    }

	private class PushListener extends Thread implements
									TaxiPushClient.TaxiPushListener {
		boolean isConnected;
		
		/**
		 * getAndSet makes the failure handling run exactly once, even if the push client callback
		 * and run's finally block both report a failure.
		 */
		AtomicBoolean isConnectionFailureReported = new AtomicBoolean();
		
		private TaxiPushClient pushClient;
		
		final TaxiButtonResponse.AndroidPushRegistrationData pushUserData;
				
		PushListener(TaxiButtonResponse.AndroidPushRegistrationData pushUserData) {
			super();
			this.pushUserData = pushUserData;
		}

        /**
         * Returns false while no client exists, e.g. the constructor threw or is still running.
         */
        boolean sendKeepAlive() {
            TaxiPushClient tmp = pushClient;
            return tmp != null ? pushClient.sendKeepAlive() : false;
        }
		
		public void run() {
			try {
				// The listener is passed in, so the client can call
				// handlePushConnectionEvent(true) while it is being constructed.
				pushClient = new TaxiPushClient(pushUserData, this);
			} catch (XMPPException e) {
				Log.e(TAG, "PushListener -run" + e);
				e.printStackTrace();
			} catch (Exception e) {
				Log.e(TAG, "PushListener -run" + e);
				e.printStackTrace();
			} finally {
			    Log.i(TAG, "PushListener -run finally" + " t=" + Thread.currentThread());
			    // If the constructor threw or never reported a connection, a failure is reported
			    // here. That also ends the polling loop below before it starts.
			    if (! isConnected) {
                    handlePushConnectionEvent(false);
			    }
		    }

            
			try {
				long lct = SystemClock.currentThreadTimeMillis();
				long lrt = SystemClock.elapsedRealtime();
				long lut = SystemClock.uptimeMillis();

			    // keep the thread alive until a connection failure has been reported
			    while (! isConnectionFailureReported.get()) {

                    Log.i(TAG, "DbgPolling: isConnectionFailureReported=" + isConnectionFailureReported
                                + " t=" + Thread.currentThread());

                    long ct = SystemClock.currentThreadTimeMillis();
                    long rt = SystemClock.elapsedRealtime();
                    long ut = SystemClock.uptimeMillis();
                    Log.v(TAG, "ct=" + (ct - lct) + " rt=" + (rt - lrt) + " ut=" + (ut - lut));

                    try {
                        // An interrupt only shortens the sleep; the loop condition is checked
                        // again either way.
                        Thread.sleep(30*1000);
                    } catch (InterruptedException e) {
                        // egal
                    }
              }
				
			} finally {
			    Log.i(TAG, "DbgPolling: ende mPushListenerThread=" + mPushListenerThread 
		                + " t=" + Thread.currentThread());
			}
		}
		
		public void handlePushConnectionEvent(boolean isConnected) {
			Log.i(TAG, "handlePushConnectionEvent=" + isConnected);
			if (isConnected) {
			    this.isConnected = true;
			    TaxiApplication eng = TaxiService.this.engine;
			    if (eng != null) {
			        eng.processPushConnectionEvent(isConnected);
			    }
			} else {
    			// report a connection failure only once
    			if (! isConnectionFailureReported.getAndSet(true)) {
    				// Clearing the service's reference lets the next onStart create a new
    				// listener.
    				TaxiService.this.mPushListenerThread = null;
                    if (pushClient != null)
                        pushClient.disconnect();
                    TaxiApplication eng = TaxiService.this.engine;
                    if (eng != null) {
                        eng.processPushConnectionEvent(isConnected);
                    }
    			}
			}
		}
		
		public void handlePushMessage(String message) {
			try {
				// If parsing fails, the message is dropped and its raw body is logged in the catch
				// block.
				TaxiButtonResponse.PushMessage msg = TaxiButtonResponse.PushMessage.parseXML(message);
				TaxiApplication eng = TaxiService.this.engine;
				if (eng != null) {
					eng.processPushMessage(msg);
				}
			} catch (Exception e) {
				Log.v(TAG, "pushMessageBody=" + message);
				Log.e(TAG, "handlePushMessage", e);
			}
		}
	}
}
