/*
 * Runs the app's network traffic off the main thread and keeps a push connection alive for the
 * engine returned by TaxiApplication.getInstance. Each server call gets its own thread: Sender
 * POSTs XML with HttpURLConnection, and HTTPSender does a GET with the Apache client; both hand
 * their results back to the engine. A PushListener thread builds a TaxiPushClient and sets the
 * shared mPushListenerThread field to null when the connection fails, so the next onStart builds a
 * new one. An AlarmManager broadcast restarts the service with ACTION_SYNC, and onStart answers it
 * by sending a keep-alive and rearming the alarm. onCreate must have set engine before any request
 * or listener is started.
 */
package com.elledor.tb28.service;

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

import com.elledor.tb28.DataManager;
import com.elledor.tb28.TaxiApplication;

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
     * Called from the field initializer below, so it runs and logs the constructing thread for
     * each instance before the constructor body.
     */
    static int Dummy() {
        Log.i(TAG, "dummy c'tor t=" + Thread.currentThread());
        return 4;
    }

    int dummy = Dummy();

    /**
     * 1000 * 60 * 10 = 600000 ms, so the keep-alive alarm fires ten minutes after it is set.
     */
    public static final int PUSH_KEEP_ALIVE_INTERVALL = 1000 * 60 * 10; // in
    // ms
    private static final int PUSH_KEEP_ALIVE = 1;

    private static final String TAG = "Taxi-eng";
    /**
     * The fully qualified class name is the action of both the alarm intent and the receiver's
     * filter, so the two always match.
     */
    private static final String PUSH_ALIVE_ACTION = TaxiService.class.getName();

    /**
     * Built once and then reused; each am.set with the same PendingIntent replaces the earlier
     * alarm, so only one keep-alive alarm is pending at a time.
     */
    private PendingIntent pushKeepAliveAlarmIntent;
    private static final boolean USE_ALARM_MANAGER = true;

    /**
     * Set by doStartTaxiPushClient and set to null by the listener itself on its first reported
     * failure; onStart uses null to decide whether to start a new listener.
     */
    private PushListener mPushListenerThread;
    private TaxiApplication engine;
    private MyBroadcastReceiver keepAliveReceiver;

    public TaxiService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind t=" + Thread.currentThread() + " o=" + this);
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Copied into a local because the listener thread can null the field at the same time.
        // Reporting failure sets its flag, and the interrupt then cuts the 30 s sleep short so its
        // polling loop can end.
        PushListener listener = this.mPushListenerThread;
        if (listener != null) {
            listener.handlePushConnectionEvent(false);
            listener.interrupt();
        }
        // The engine is set to null after this; worker threads keep their own copy of it.
        engine.processServiceDestroyed();
        engine = null;
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate t=" + Thread.currentThread() + " o=" + this);
        super.onCreate();
        // Every other method depends on engine being set here; Android calls onCreate before
        // onStart.
        engine = TaxiApplication.getInstance(this);
        engine.processServiceCreated(this);
        // The receiver is registered only when the user has push enabled, and unregisterReceiver
        // needs it to have been registered.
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
        // With no listener, one is started only when push registration data exists. Otherwise an
        // ACTION_SYNC intent from the alarm triggers a keep-alive.
        if (this.mPushListenerThread == null) {
            TaxiButtonResponse.AndroidPushRegistrationData pushUserData = engine
                    .getPushRegistrationData();
            Log.i(TAG, "pushUserData=" + pushUserData);
            if (pushUserData != null) {
                /* is_push_registration abgeschlossen */
                doStartTaxiPushClient(pushUserData);
            }
        } else {
            if (intent != null && Intent.ACTION_SYNC.equals(intent.getAction())) {
                PushListener tmp = this.mPushListenerThread;
                if (tmp != null) {
                    // Only a successful keep-alive rearms the timer from here; the receiver also
                    // rearms it, and the later call replaces the earlier one.
                    boolean success = tmp.sendKeepAlive();
                    if (success) {
                        startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
                    }
                }
            }
        }
    }

    public void registerReceiver() {
        keepAliveReceiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter(PUSH_ALIVE_ACTION);
        // Battery broadcasts reach the same receiver, which only logs their extras.
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        TaxiService.this.registerReceiver(keepAliveReceiver, filter);
    }

    public void unregisterReceiver() {
        TaxiService.this.unregisterReceiver(keepAliveReceiver);
    }

    /**
     * Each call runs on a new thread, so processServerResponse is called on that thread and not on
     * the main thread.
     */
    public void sendRequest(TaxiApplication.ServerCall serverRequest) {
        Sender request = new Sender(serverRequest);
        request.start();
    }

    public void sendHttpRequest(String request, int type) {
        HTTPSender req = new HTTPSender(request, type);
        req.start();
    }

    private class Sender extends Thread {
        final TaxiApplication.ServerCall serverRequest;
        /**
         * Captured at construction, so onDestroy setting the service's engine to null does not
         * affect a running request.
         */
        private final TaxiApplication engine = TaxiService.this.engine;

        public Sender(TaxiApplication.ServerCall serverRequest) {
            this.serverRequest = serverRequest;
        }

        @Override
        public void run() {
            // Each phase sets transportError before it starts, so after an exception the field
            // names the phase that failed; if connect throws, it stays ERROR_CONNECT. NO_ERROR is
            // set only after the response is parsed.
            serverRequest.transportError = TaxiApplication.ServerCall.TransportError.GENERAL_ERROR;
            try {
                serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_PREPARE_REQUEST;
                TaxiButtonRequest.RequestBase request = serverRequest.requestData;
                String urlstring;
                String urlsuffix = request.getURL();
                // The suffix "jobs" becomes base + "jobs/" + token + "/status"; any other suffix
                // is appended to the base URL as it is.
                if (urlsuffix.equals("jobs")) {
                    Log.d(TAG, "Request equals jobs");
                    // token an jobs-Url anfügen
                    urlstring = new String(DataManager.strBaseUrl + "jobs/" + DataManager.token + "/status");
                } else urlstring = new String(DataManager.strBaseUrl + urlsuffix);
                Log.d(TAG, "Url-String mit Token: " + urlstring);
                URL url = new URL(urlstring);
                Log.i(TAG, "url=" + url);
                String postData = request.toXML();
                // A non-null xmlstring replaces the body that toXML built.
                if (null != serverRequest.xmlstring) {
                    postData = serverRequest.xmlstring;
                }
                Log.d(TAG, "postData length=" + postData.length());
                serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_CONNECT;
                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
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
                Log.v(TAG, "connection.getInputStream()");
                // A requesttype of ERequestTypeOther means generic parsing; any other value maps the
                // response onto the existing responseData, so that object must already be set.
                if (serverRequest.requesttype == TaxiApplication.ERequestTypeOther) {
                    serverRequest.responseData = TaxiButtonResponse
                            .parseXML(is);
                } else
                    serverRequest.responseData = serverRequest.responseData.mapXMLResponse(is, serverRequest.requesttype);
                is.close();
                connection.disconnect();
                serverRequest.transportError = TaxiApplication.ServerCall.TransportError.NO_ERROR;

            } catch (Exception e) {
                Log.e(TAG, "Sender -run" + e);
                e.printStackTrace();
            }
            // Called after success and after failure alike; the engine tells them apart by
            // transportError.
            engine.processServerResponse(serverRequest);
        }
    }

    private class HTTPSender extends Thread {
        final String serverRequest;
        final int type;
        private final TaxiApplication engine = TaxiService.this.engine;

        public HTTPSender(String request, int type) {
            this.serverRequest = request;
            this.type = type;
        }

        @Override
        public void run() {
            // The engine receives "noresponse" when the GET or the read fails.
            String responsestring = "noresponse";
            BufferedReader reader = null;
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpGet httpget = new HttpGet();
                httpget.setURI(new URI(serverRequest));
                HttpResponse response = httpclient
                        .execute(httpget);
                reader = new BufferedReader(new InputStreamReader(response
                        .getEntity().getContent()));
                // Each line gets the platform line separator appended, including the last one.
                StringBuffer sb = new StringBuffer("");
                String line = "";
                String NL = System.getProperty("line.separator");
                while ((line = reader.readLine()) != null) {
                    sb.append(line + NL);
                }
                reader.close();
                responsestring = sb.toString();
                System.out.println(responsestring);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Called on every path, with the response text or the default string.
            engine.parseHTTPResponse(responsestring, type);
        }
    }

    private void doStartTaxiPushClient(
            TaxiButtonResponse.AndroidPushRegistrationData pushUserData) {
        Log.i(TAG, "startTaxiPushClient t=" + Thread.currentThread());
        this.mPushListenerThread = new PushListener(pushUserData);
        mPushListenerThread.start();
    }

    /**
     * Measured on the boot clock: with delay 600000 the alarm fires ten minutes from now and wakes
     * the device if it is asleep.
     */
    public void startKeepAliveTimer(long delay) {
        Log.i(TAG, "startKeepAliveTimer delay=" + delay);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (USE_ALARM_MANAGER) {
            if (this.pushKeepAliveAlarmIntent == null) {

                Intent alarmIntent = new Intent(PUSH_ALIVE_ACTION);
                this.pushKeepAliveAlarmIntent = PendingIntent.getBroadcast(
                        this, PUSH_KEEP_ALIVE, alarmIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
            long triggerAtTime = SystemClock.elapsedRealtime() + delay;

            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime,
                    this.pushKeepAliveAlarmIntent);
        }
    }

    /**
     * Connects once in run, then stays alive and polls every 30 s until a connection failure has
     * been reported.
     */
    private class PushListener extends Thread implements
            TaxiPushClient.TaxiPushListener {
        final TaxiButtonResponse.AndroidPushRegistrationData pushUserData;
        private final TaxiApplication engine = TaxiService.this.engine;
        private TaxiPushClient pushClient;
        /**
         * getAndSet in handlePushConnectionEvent lets only the first failure report through,
         * whether it comes from run, the push client or onDestroy.
         */
        AtomicBoolean isConnectionFailureReported = new AtomicBoolean();
        boolean isConnected;

        PushListener(TaxiButtonResponse.AndroidPushRegistrationData pushUserData) {
            this.pushUserData = pushUserData;
        }

        /**
         * Returns false while no client exists, which is the case before construction finishes or
         * after it threw.
         */
        boolean sendKeepAlive() {
            TaxiPushClient tmp = this.pushClient;
            if (tmp != null) {
                return pushClient.sendKeepAlive();
            } else {
                return false;
            }
        }

        @Override
        public void run() {
            try {
                this.pushClient = new TaxiPushClient(this.pushUserData, this);

            } catch (XMPPException e) {
                Log.e(TAG, "PushListener -run" + e);
                e.printStackTrace();
            } catch (Exception e) {
                Log.e(TAG, "PushListener -run" + e);
                e.printStackTrace();
            } finally {
                Log.i(TAG, "PushListener -run finally t=" + Thread.currentThread());
                // If no connected event has arrived by the time the client's construction returns
                // or throws, failure is reported. That sets the flag, so the loop below ends at
                // once.
                if (!isConnected) {
                    handlePushConnectionEvent(false);
                }
            }
            try {
                // Baselines for the log below. Uptime stops while the device is in deep sleep but
                // elapsedRealtime keeps counting, so the gap between rt and ut shows time spent
                // asleep.
                long threadcPUTime = SystemClock.currentThreadTimeMillis();
                long realtimesinceboot = SystemClock.elapsedRealtime();
                long uptimelong = SystemClock.uptimeMillis();
                // The loop ends only when the failure flag is set; an interrupt is swallowed and
                // only cuts the current sleep short.
                while (false == isConnectionFailureReported.get()) {
                    Log.i(TAG, "DbgPolling: isConnectionFailureReported=" + isConnectionFailureReported + " t=" + Thread.currentThread());

                    long currentcPUTime = SystemClock.currentThreadTimeMillis();
                    long currenttrealtimesinceboot = SystemClock
                            .elapsedRealtime();
                    long currentuptimelong = SystemClock.uptimeMillis();
                    Log.v(TAG, "ct=" + (currentcPUTime - threadcPUTime)
                            + " rt=" + (currenttrealtimesinceboot - realtimesinceboot) + " ut=" + (currentuptimelong - uptimelong));

                    try {
                        Thread.sleep(30 * 1000);
                    } catch (InterruptedException e) {
                    }
                }
            } finally {
                Log.i(TAG, "DbgPolling: ende mPushListenerThread="
                        + mPushListenerThread + " t=" + Thread.currentThread());
            }
        }

        @Override
        public void handlePushConnectionEvent(boolean isConnected) {
            Log.i(TAG, "handlePushConnectionEvent=" + isConnected);
            // A true event marks the listener as connected each time it comes. For a false event
            // only the first call clears the service field, disconnects the client and tells the
            // engine; later ones are ignored.
            if (isConnected) {
                this.isConnected = true;
                engine.processPushConnectionEvent(isConnected);
            } else if (!isConnectionFailureReported.getAndSet(true)) {
                mPushListenerThread = null;
                if (this.pushClient != null) {
                    this.pushClient.disconnect();
                }
                engine.processPushConnectionEvent(isConnected);
            }
        }

        @Override
        public void handlePushMessage(String messageBody) {
            // A message that fails to parse is logged and dropped, and the engine never sees it.
            TaxiButtonResponse.PushMessage msg = null;
            try {
                msg = TaxiButtonResponse.PushMessage.parseXML(messageBody);
                engine.processPushMessage(msg);
            } catch (Exception e) {
                Log.v(TAG, "pushMessageBody=" + messageBody);
                Log.e(TAG, "handlePushMessage", e);
            }
        }
    }


    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "MyBroadcastReceiver.onReceive intent=" + intent);
            String action = intent.getAction();
            // Battery broadcasts are only logged, one line per extra.
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                Bundle extras = intent.getExtras();
                Set<String> keys = extras.keySet();
                for (String key : keys) {
                    Object value = extras.get(key);
                    Log.i(TAG, "'" + key + "'='" + value + "'");
                }
            } else if (PUSH_ALIVE_ACTION.equals(action)) {
                // Restarting the service with ACTION_SYNC routes the keep-alive through onStart on
                // the main thread.
                Intent serviceIntent = new Intent(TaxiService.this, TaxiService.class);
                serviceIntent.setAction(Intent.ACTION_SYNC);
                startService(serviceIntent);

                // re-schedule...
                startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
            }
        }
    }
}
