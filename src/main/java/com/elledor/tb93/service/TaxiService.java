/*
 * Background Android service that moves the app's network traffic off the calling thread and keeps
 * a push connection open. onCreate links the service to the TaxiApplication engine. When the
 * user's push setting is on, it also registers a receiver and calls setWakeLock(true). onStart
 * starts one PushListener thread once registration data exists, and later SYNC intents send
 * keep-alives over it. Sender threads POST XML and HTTPSender threads GET a URL, each reporting
 * back to the engine. A one-shot alarm reaches the receiver, which restarts the service with SYNC
 * and rearms itself; mPushListenerThread is shared with the listener thread, which clears it on
 * the first connection failure.
 */
package com.elledor.tb93.service;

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

import com.elledor.tb93.DataManager;
import com.elledor.tb93.TaxiApplication;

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

public class TaxiService extends Service{

    private static final String TAG = "Taxi-eng";

    /**
     * Delay in milliseconds used each time the keep-alive alarm is rearmed, after every alarm and
     * after every successful keep-alive.
     */
    public static final int PUSH_KEEP_ALIVE_INTERVALL = 600000; // 10 minutes

    private static final boolean USE_ALARM_MANAGER=true;
    /**
     * The fully qualified class name doubles as the broadcast action, so the alarm intent and the
     * receiver's filter match only each other.
     */
    private static final String PUSH_ALIVE_ACTION = TaxiService.class.getName();
    /**
     * Together with the action, this request code identifies the single keep-alive PendingIntent.
     */
    private static final int PUSH_KEEP_ALIVE=1;  // pendingintent request code

    /**
     * Runs during field initialization when the instance is constructed, before onCreate, logging
     * the constructing thread.
     */
    int dummy = Dummy();

    private TaxiApplication engine; // gate to model
    private PendingIntent pushKeepAliveAlarmIntent;
    private PushListener mPushListenerThread;
	private MyBroadcastReceiver keepAliveReceiver;


    static int Dummy() {
        Log.i(TAG, "dummy c'tor t=" + Thread.currentThread());
        return 4;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG,"onBind t=" + Thread.currentThread() + " o=" +this);
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // The engine is told before its reference is dropped, so nothing in the service may use
        // engine after this call.
        engine.processServiceDestroyed();
        engine = null;
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate t=" + Thread.currentThread() + " o=" +this);
        super.onCreate();

        engine =TaxiApplication.getInstance(this);
        // Hands this service to the engine, which holds it until processServiceDestroyed.
        engine.processServiceCreated(this);
        // The keep-alive receiver and wake lock exist only while push is enabled at creation time.
        if (engine.getUserData().push) {
            registerReceiver();
            engine.setWakeLock(true);
        }
    }

    // Starts the push client on first start; a SYNC intent sends a keep-alive over the running connection
    @Override
    public void onStart(Intent intent, int startId) {
        Log.i(TAG, "onStart t=" + Thread.currentThread() + " o=" +this);
        Log.i(TAG,"intent="+intent+" startId="+startId);
        // The intent can be null, leaving action null, which only matters for the SYNC branch.
        String action = intent != null ? intent.getAction() : null;
        Log.i(TAG,"action="+action);
        super.onStart(intent,startId);

        Log.i(TAG, "mPushListenerThread=" + mPushListenerThread);
        // Without a listener, a start creates one only if registration data exists; otherwise
        // nothing happens and a later start retries. With a listener, only SYNC actions have any
        // effect. After a failure clears the field, the next start reconnects.
        if (mPushListenerThread==null) {
            TaxiButtonResponse.AndroidPushRegistrationData pushUserData = engine.getPushRegistrationData();
            Log.i(TAG, "pushUserData=" + pushUserData);
            if (pushUserData!=null) {
                doStartTaxiPushClient(pushUserData);
            }
        }
        else if ("android.intent.action.SYNC".equals(action)) {
            // Local copy because the listener thread may set the field to null between the check
            // and the call.
            PushListener tmp= mPushListenerThread;
            if (tmp!=null) {
                boolean success=tmp.sendKeepAlive();
                if (success) {
                    // Arming the same PendingIntent again replaces the pending alarm, so this and
                    // the receiver's rearm leave a single alarm, ten minutes after the later call.
                    startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
                }
            }
        }

    }


    /**
     * Handles two actions on one receiver: battery changes, whose extras are only logged, and the
     * keep-alive alarm.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {

    	public void onReceive(Context context, Intent intent) {
			Log.i(TAG,"MyBroadcastReceiver.onReceive intent="+intent);
			String action=intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				Bundle extras=intent.getExtras();
				// Assumes the battery broadcast always carries extras.
				Set<String>keys = extras.keySet();
				for (String key:keys) {
					Object value = extras.get(key);
					Log.i(TAG, "'"+key+"'='"+value+"'");
				}
			}
			else if (PUSH_ALIVE_ACTION.equals(action)) {
				Intent syncIntent = new Intent(TaxiService.this, TaxiService.class);
				syncIntent.setAction("android.intent.action.SYNC");
				// Routing through startService keeps the keep-alive logic in onStart; the alarm is
				// rearmed here whether or not the keep-alive later succeeds.
				startService(syncIntent);	// onStart sends the keep-alive
                startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
            }
    	}
    }

    public void registerReceiver () {
    	keepAliveReceiver=new MyBroadcastReceiver();
    	IntentFilter f=new IntentFilter(PUSH_ALIVE_ACTION);
    	// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state at
    	// once.
    	f.addAction(Intent.ACTION_BATTERY_CHANGED);
    	registerReceiver(keepAliveReceiver, f);
    }

    public void unregisterReceiver() {
    	// Must follow registerReceiver(); Android rejects unregistering a receiver that was never
    	// registered.
    	unregisterReceiver(keepAliveReceiver);
    }

    public void sendRequest(TaxiApplication.ServerCall serverRequest) {
    	// Each request gets its own thread with no queue, so concurrent requests finish and report
    	// in any order.
    	new Sender(serverRequest).start();
	}
    public void sendHttpRequest(String request, int type) {
        // type is passed through unchanged to parseHTTPResponse so the engine can tell which
        // request the text answers.
        new HTTPSender(request, type).start();
    }

    private void doStartTaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData pushUserData) {
        Log.i(TAG, "startTaxiPushClient t=" + Thread.currentThread());
        mPushListenerThread = new PushListener(pushUserData);
        mPushListenerThread.start();
    }

    private class HTTPSender extends Thread {
        final String serverRequest;
        final int type;
        public HTTPSender(String request, int type) {
            serverRequest = request;
            this.type =type;
        }

        public void run() {


            BufferedReader responseReader=null;
            // Stays "noresponse" and is delivered to the engine if any step before the body is
            // read throws.
            String responsestring="noresponse";
            try{
                HttpClient client = new DefaultHttpClient();
                HttpGet request = new HttpGet();
                request.setURI(new URI(serverRequest));
                HttpResponse response = client.execute(request);

                responseReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                String line = null;
                StringBuffer sb = new StringBuffer("");
                // Lines are rejoined with the platform separator, so a body "a\nb" becomes "a" +
                // NL + "b" + NL, and an empty body gives "".
                String NL = System.getProperty("line.separator");
                while ((line = responseReader.readLine()) != null) {
                    sb.append(line + NL);
                }
                responseReader.close();

                String page = sb.toString();
                responsestring=page;
                System.out.println(page);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (responseReader != null)
                        responseReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Runs after the finally block regardless of outcome, so each HTTPSender reports once.
            engine.parseHTTPResponse(responsestring,type);
        }
    }

    private class Sender extends Thread {
        final TaxiApplication.ServerCall serverRequest;
        public Sender(TaxiApplication.ServerCall serverRequest) {
			this.serverRequest=serverRequest;
		}
		@Override
		public void run() {
		    // transportError is advanced before each stage, so after an exception it names the
		    // stage that failed. For example, a throw from getOutputStream leaves ERROR_TRANSFER,
		    // and NO_ERROR is set only after everything succeeds.
		    serverRequest.transportError= TaxiApplication.ServerCall.TransportError.GENERAL_ERROR;
            try {
                serverRequest.transportError= TaxiApplication.ServerCall.TransportError.ERROR_PREPARE_REQUEST;
                TaxiButtonRequest.RequestBase request = serverRequest.requestData;
                String urlstring;
                String urlsuffix = request.getURL();
                // The suffix "jobs" becomes strBaseUrl + "jobs/" + token + "/status"; any other
                // suffix is appended to strBaseUrl as is.
                if (urlsuffix.equals("jobs")) {
                    Log.d(TAG, "Request equals jobs");
                    urlstring = new String(DataManager.strBaseUrl+"jobs/"+DataManager.token+"/status");
                }
                else {
                    urlstring = new String(DataManager.strBaseUrl + urlsuffix);
                }
                Log.d(TAG, "Url-String mit Token: "+urlstring);
                URL url = new URL(urlstring);
                Log.i(TAG, "url=" + url);
                String postData = request.toXML();
                // A prebuilt xmlstring replaces the generated body, though toXML is still called
                // first.
                if (serverRequest.xmlstring!=null) {
                    postData = serverRequest.xmlstring;
                }
                Log.d(TAG, "postData length="+postData.length());
                serverRequest.transportError= TaxiApplication.ServerCall.TransportError.ERROR_CONNECT;
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.connect();

                serverRequest.transportError= TaxiApplication.ServerCall.TransportError.ERROR_TRANSFER;
				OutputStream os = connection.getOutputStream();
                os.write(postData.getBytes("UTF-8"));
				os.close();
                serverRequest.transportError= TaxiApplication.ServerCall.TransportError.ERROR_PARSE_RESPONSE;
				InputStream is = connection.getInputStream();
                Log.v(TAG, "connection.getInputStream()");
                // A requesttype of ERequestTypeOther parses a generic response. Any other value maps into the
                // existing responseData, which must already be set.
                if (serverRequest.requesttype==TaxiApplication.ERequestTypeOther){
                    serverRequest.responseData = TaxiButtonResponse.parseXML(is);
                }
                else {
                    serverRequest.responseData = serverRequest.responseData.mapXMLResponse(is, serverRequest.requesttype);
                }
                is.close();
                connection.disconnect();
                serverRequest.transportError= TaxiApplication.ServerCall.TransportError.NO_ERROR;
            }
            catch (Exception e) {
                Log.e(TAG, "Sender -run"+e );
				e.printStackTrace();
			}
			
			// Called on success and failure alike; the engine learns the outcome from
			// transportError.
			engine.processServerResponse(serverRequest);	

		}
	}



	/**
	 * Builds TaxiPushClient on its own thread, acts as the client's callback target, and then
	 * stays alive until a failure is reported.
	 */
	private class PushListener extends Thread implements TaxiPushClient.TaxiPushListener {
		private TaxiPushClient pushClient;
        final TaxiButtonResponse.AndroidPushRegistrationData pushUserData;
        /**
         * Atomic so that only the first failure report acts, even when the client callback and the
         * finally block both report one.
         */
        AtomicBoolean isConnectionFailureReported = new AtomicBoolean();
        boolean isConnected;

		PushListener(TaxiButtonResponse.AndroidPushRegistrationData pushUserData) {
            this.pushUserData = pushUserData;
        }

		boolean sendKeepAlive() {
			TaxiPushClient tmp=pushClient;
            // Returns false while the client is not yet built or when its construction failed.
            return tmp!=null? pushClient.sendKeepAlive():false;
		}

		public void run() {
			try {
				pushClient=new TaxiPushClient(pushUserData,this);
            }
			catch (XMPPException e) {
				Log.e(TAG,"PushListener -run"+e );
				e.printStackTrace();
			}
			catch (Exception e) {
                Log.e(TAG, "PushListener -run"+e );
				e.printStackTrace();
			}
			finally {
				Log.i(TAG, "PushListener -run finally t="+Thread.currentThread());
                // Construction that threw, or returned without the client having reported a
                // connection, is treated as a failure.
                if (!isConnected) { // => XMPPException or unexpected disconnect
                    handlePushConnectionEvent(false);
                }
			}

            // keep the thread alive until a connection failure has been reported
            try {
                long lct=SystemClock.currentThreadTimeMillis();
                long lrt=SystemClock.elapsedRealtime();
                long lut=SystemClock.uptimeMillis();
                // Polls every 30 seconds and logs deltas since start for thread CPU time, realtime
                // including deep sleep, and uptime excluding it. An rt much larger than ut shows
                // the device slept.
                while (!isConnectionFailureReported .get())
                {
                    Log.i(TAG, "DbgPolling: isConnectionFailureReported=" + isConnectionFailureReported + " t=" + Thread.currentThread());
                    long ct=SystemClock.currentThreadTimeMillis();
                    long rt=SystemClock.elapsedRealtime();
                    long ut=SystemClock.uptimeMillis();
                    Log.v(TAG, "ct="+(ct-lct)+" rt="+(rt-lrt)+" ut="+(ut-lut));
                    try {
                        // Interrupts are swallowed; only the failure flag ends the loop.
                        Thread.sleep(30000);
                    } catch (InterruptedException e) {
                    }
                }
            } finally {
                Log.i(TAG, "DbgPolling: ende mPushListenerThread=" + mPushListenerThread + " t=" + Thread.currentThread());
            }
        }

        public void handlePushConnectionEvent(boolean isConnected) {

            Log.i(TAG, "handlePushConnectionEvent=" +isConnected );
            if (isConnected) {
                this.isConnected = true;
                engine.processPushConnectionEvent(isConnected);
            }
            else {
                // The first failure clears the service's reference so the next onStart builds a
                // new listener, disconnects the client and notifies the engine. Connected events
                // are forwarded every time.
                if (!isConnectionFailureReported.getAndSet(true)) { // report the first failure, ignore duplicates
                    mPushListenerThread=null;
                    if (pushClient!=null) {
                        pushClient.disconnect();
                    }
                    engine.processPushConnectionEvent(isConnected);
                }
            }

        }

        //Callback from TaxiPushClient
		public void handlePushMessage(String message) {
			try {
				// A message that fails to parse is logged with its raw body and not passed to the
				// engine.
				TaxiButtonResponse.PushMessage msg = TaxiButtonResponse.PushMessage.parseXML(message);
                engine.processPushMessage(msg);
			}
            catch (Exception e) {
                Log.v(TAG, "pushMessageBody=" + message);
				Log.e(TAG, "handlePushMessage", e );
			}
		}

	}

    /**
     * Sets a one-shot alarm that wakes the device. For example, a delay of 600000 at elapsed time
     * 1000000 fires at 1600000, and each call replaces any pending keep-alive alarm.
     */
    public void startKeepAliveTimer (long delay) {
        Log.i(TAG, "startKeepAliveTimer delay=" + delay);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);


        // Created once and reused, so all rearms target the same PendingIntent.
        if (pushKeepAliveAlarmIntent ==null) {
            Intent alarmIntent = new Intent(PUSH_ALIVE_ACTION);
            pushKeepAliveAlarmIntent = PendingIntent.getBroadcast(this, PUSH_KEEP_ALIVE , alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        long triggerAtTime = SystemClock.elapsedRealtime() + delay;
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,triggerAtTime, pushKeepAliveAlarmIntent);
    }
}
