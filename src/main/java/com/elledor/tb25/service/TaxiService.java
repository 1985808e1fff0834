/*
 * Runs the network work for the application object away from the main thread and keeps an optional
 * push connection alive. Each sendRequest call starts a Sender thread that POSTs a ServerCall and
 * returns it through processServerResponse, and each sendHttpRequest call starts an HTTPSender
 * thread that GETs a URL and returns the text through parseHTTPResponse. When push is enabled in
 * the user data, onCreate registers a receiver and takes a wake lock, and onStart starts a
 * PushListener thread that owns a TaxiPushClient. An AlarmManager alarm broadcasts
 * PUSH_ALIVE_ACTION, the receiver restarts this service with ACTION_SYNC, and onStart then sends a
 * keep-alive and re-arms the alarm.
 */
package com.elledor.tb25.service;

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

import com.elledor.tb25.DataManager;
import com.elledor.tb25.TaxiApplication;
import com.elledor.tb25.TaxiApplication.ServerCall;
import com.elledor.tb25.service.TaxiButtonRequest.RequestBase;
import com.elledor.tb25.service.TaxiButtonResponse.AndroidPushRegistrationData;
import com.elledor.tb25.service.TaxiButtonResponse.PushMessage;
import com.elledor.tb25.service.TaxiPushClient.TaxiPushListener;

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
     * Gates receiver registration and the wake lock in onCreate, so the keep-alive broadcasts are
     * only heard when it is true.
     */
    private static final boolean USE_ALARM_MANAGER = true;

    /**
     * The same string goes into the receiver's IntentFilter and into the alarm Intent, which is
     * how an alarm broadcast reaches keepAliveReceiver.
     */
    private static final String PUSH_ALIVE_ACTION = TaxiService.class.getName();
    /**
     * Request code for the alarm PendingIntent, so repeated getBroadcast calls match the same
     * pending intent.
     */
    private static final int PUSH_KEEP_ALIVE = 1;
    public static final int PUSH_KEEP_ALIVE_INTERVALL = 10 * 60 * 1000; //600000 ms = 10 min
    private MyBroadcastReceiver keepAliveReceiver;

    private TaxiApplication engine;
    private PendingIntent pushKeepAliveAlarmIntent;
    private PushListener mPushListenerThread;

    int dummy = Dummy();

    static int Dummy() {
        Log.i(TAG, "dummy c'tor t=" + Thread.currentThread());
        return 4;
    }

    /**
     * Returning null means clients can only start this service, never bind to it.
     */
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind t=" + Thread.currentThread() + " o=" + this);
        return null;
    }

    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // The field is read once into a local because handlePushConnectionEvent on another thread
        // can set it to null; reporting false here disconnects the client before the engine is
        // told and released.
        final PushListener listener = mPushListenerThread;
        if (listener != null) {
            listener.handlePushConnectionEvent(false);
        }
        engine.processServiceDestroyed();
        // Worker threads still running after this point reach the application through
        // TaxiApplication.getInstance, not through engine.
        engine = null;
        super.onDestroy();
    }

    public void onCreate() {
        Log.i(TAG, "onCreate t=" + Thread.currentThread() + " o=" + this);
        super.onCreate();

        engine = TaxiApplication.getInstance(this);

        engine.processServiceCreated(this);

        if (engine.getUserData().push) {
            if (USE_ALARM_MANAGER) {
                registerReceiver();
                engine.setWakeLock(true);
            }
        }
    }

    public void onStart(Intent intent, int startId) {
        Log.i(TAG, "onStart t=" + Thread.currentThread() + " o=" + this);
        Log.i(TAG, "intent=" + intent + " startId=" + startId);
        Log.i(TAG, "action=" + (intent != null ? intent.getAction() : null));
        super.onStart(intent, startId);

        Log.i(TAG, "mPushListenerThread=" + mPushListenerThread);

        // A null field means either the first start or a push failure that cleared it; without
        // registration data no listener is started.
        if (mPushListenerThread == null) {
            AndroidPushRegistrationData pushUserData = engine.getPushRegistrationData();
            Log.i(TAG, "pushUserData=" + pushUserData);

            if (pushUserData != null) {
                doStartTaxiPushClient(pushUserData);
            }
        } else if (Intent.ACTION_SYNC.equals(intent.getAction())) {

            // Copied to a local for the same reason as in onDestroy, since a failure report may
            // clear the field between check and use.
            final PushListener tmp = mPushListenerThread;

            if (tmp != null) {
                boolean success = tmp.sendKeepAlive();
                // The receiver has already armed the alarm before this runs, and this call
                // replaces it. For example, an alarm firing at T is re-armed for T+600000, and a
                // successful keep-alive at T+d moves it to T+d+600000.
                if (success) {
                    startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
                }
            }
        }
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "MyBroadcastReceiver.onReceive intent=" + intent);
            final String action = intent.getAction();

            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registration delivers the current
            // battery state at once; its extras are only logged.
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                final Bundle extras = intent.getExtras();

                Set<String> keys = extras.keySet();

                for (String key : keys) {
                    Object value = extras.get(key);
                    Log.i(TAG, "'" + key + "'='" + value + "'");
                }
            } else if (PUSH_ALIVE_ACTION.equals(action)) {
                // Explicit intent to this service, so the keep-alive reaches onStart even though
                // the service is already running.
                final Intent i1 = new Intent(TaxiService.this, TaxiService.class);
                i1.setAction(Intent.ACTION_SYNC);

                startService(i1);

                startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
            }
        }
    }

    /**
     * Each call creates a new receiver and overwrites the field, so only the latest one can be
     * removed by unregisterReceiver().
     */
    public void registerReceiver() {
        keepAliveReceiver = new MyBroadcastReceiver();
        IntentFilter f = new IntentFilter(PUSH_ALIVE_ACTION);

        f.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(keepAliveReceiver, f);
    }

    /**
     * Only valid after registerReceiver() has run, because Context.unregisterReceiver rejects a
     * receiver that was never registered.
     */
    public void unregisterReceiver() {
        unregisterReceiver(keepAliveReceiver);
    }

    /**
     * One new thread per call, with no pooling or queue, so concurrent requests run in parallel
     * and finish in any order.
     */
    public void sendRequest(ServerCall serverRequest) {
        new Sender(serverRequest).start();
    }

    /**
     * type is not used for the request and is handed back unchanged to parseHTTPResponse, so the
     * caller can tell its replies apart.
     */
    public void sendHttpRequest(String request, int type) {
        new HTTPSender(request, type).start();
    }

    private class HTTPSender extends Thread {
        final String serverRequest;
        final int type;

        public HTTPSender(String request, int type) {
            this.serverRequest = request;
            this.type = type;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void run() {
            // Stays "noresponse" if building, executing or reading fails, so parseHTTPResponse is
            // called on every outcome.
            String responsestring = "noresponse";
            BufferedReader in = null;

            try {
                HttpClient client = new DefaultHttpClient();
                HttpGet request = new HttpGet();
                request.setURI(new URI(serverRequest));
                HttpResponse response = client.execute(request);
                in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                StringBuffer sb = new StringBuffer("");
                String line = "";
                // Each line gets the platform separator appended, so a body "a\nb" comes back as
                // "a\nb\n" on a system whose separator is "\n".
                String NL = System.getProperty("line.separator");
                while ((line = in.readLine()) != null) {
                    sb.append(line + NL);
                }
                // Closed here and again in finally; a second close of a BufferedReader does
                // nothing.
                in.close();

                String page = sb.toString();
                responsestring = page;

                System.out.println(page);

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

            TaxiApplication.getInstance(TaxiService.this).parseHTTPResponse(responsestring, type);

        }
    }

    private class Sender extends Thread {
        final ServerCall serverRequest;

        public Sender(ServerCall serverRequest) {
            this.serverRequest = serverRequest;
        }

        public void run() {
            // transportError is moved forward before each stage, so whichever exception ends the
            // try, the field names the last stage entered. For example, a failure in
            // url.openConnection or connect leaves ERROR_CONNECT.
            serverRequest.transportError = ServerCall.TransportError.GENERAL_ERROR;

            try {
                serverRequest.transportError = ServerCall.TransportError.ERROR_PREPARE_REQUEST;
                final RequestBase request = serverRequest.requestData;

                //Url aus Request entnehmen und zusammensetzen mit dem Token
                String urlsuffix = request.getURL();
                String urlstring = "";
                // "jobs" is the one suffix built with the token: strBaseUrl + "jobs/" + token +
                // "/status"; every other suffix is appended to strBaseUrl as is.
                if (urlsuffix.equals("jobs")) {
                    Log.d(TAG, "Request equals jobs");
                    urlstring = new String(DataManager.strBaseUrl + "jobs/" + DataManager.token + "/status");
                } else {
                    urlstring = new String(DataManager.strBaseUrl + urlsuffix);
                }

                Log.d(TAG, "Url-String mit Token: " + urlstring);
                final URL url = new URL(urlstring);
                Log.i(TAG, "url=" + url);

                // toXML runs even when xmlstring is set; a non-null xmlstring replaces it as the
                // body sent.
                String postData = request.toXML();

                if (serverRequest.xmlstring != null) {
                    postData = serverRequest.xmlstring;
                }

                Log.d(TAG, "postData length=" + postData.length());
                serverRequest.transportError = ServerCall.TransportError.ERROR_CONNECT;
                final HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                connection.connect();

                serverRequest.transportError = ServerCall.TransportError.ERROR_TRANSFER;

                final OutputStream os = connection.getOutputStream();

                // The body is sent as UTF-8 bytes, and closing the stream ends the request body
                // before the response is read.
                os.write(postData.getBytes("UTF-8"));
                os.close();

                serverRequest.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;

                final InputStream is = connection.getInputStream();
                Log.v(TAG, "connection.getInputStream()");

                // With requesttype ERequestTypeOther the response is parsed generically; any other
                // type is mapped through the responseData already on the ServerCall, so that object
                // must be set beforehand or the call fails with ERROR_PARSE_RESPONSE.
                if (serverRequest.requesttype == TaxiApplication.ERequestTypeOther) {
                    serverRequest.responseData = TaxiButtonResponse.parseXML(is);
                } else {
                    serverRequest.responseData = serverRequest.responseData.mapXMLResponse(is, serverRequest.requesttype);
                }

                is.close();

                connection.disconnect();

                // Only reached when every stage has succeeded, so NO_ERROR marks a request whose
                // response was sent, read and mapped.
                serverRequest.transportError = ServerCall.TransportError.NO_ERROR;
            } catch (Exception e) {
                Log.e(TAG, "Sender -run" + e);
                e.printStackTrace();
            }

            // Called on success and on failure alike; the caller tells them apart by
            // transportError. The application is asked directly, since engine is null once the
            // service is destroyed.
            TaxiApplication.getInstance(TaxiService.this).processServerResponse(serverRequest);
        }

    }

    private void doStartTaxiPushClient(AndroidPushRegistrationData pushUserData) {
        Log.i(TAG, "startTaxiPushClient t=" + Thread.currentThread());
        mPushListenerThread = new PushListener(pushUserData);
        mPushListenerThread.start();
    }

    /**
     * Thread that builds the push client with itself as listener, then idles until a failure has
     * been reported; the client's callbacks arrive through handlePushConnectionEvent and
     * handlePushMessage.
     */
    private class PushListener extends Thread implements TaxiPushListener {
        /**
         * getAndSet(true) lets only the first false report tear down the connection, whether it
         * comes from the client, from run's finally block or from onDestroy.
         */
        AtomicBoolean isConnectionFailureReported = new AtomicBoolean();
        final AndroidPushRegistrationData pushUserData;

        PushListener(AndroidPushRegistrationData pushUserData) {
            this.pushUserData = pushUserData;
        }

        /**
         * Set only by handlePushConnectionEvent(true); run checks it after constructing the client
         * to decide whether construction left the connection up.
         */
        boolean isConnected;

        private TaxiPushClient pushClient;

        /**
         * Returns false while the client is not yet built or if its construction failed, so
         * onStart then skips re-arming the alarm.
         */
        boolean sendKeepAlive() {
            if (pushClient != null) {
                return pushClient.sendKeepAlive();
            }

            return false;
        }

        public void run() {
            try {

                pushClient = new TaxiPushClient(pushUserData, this);
            } catch (XMPPException e) {
                Log.e(TAG, "PushListener -run" + e);
                e.printStackTrace();
            } catch (Exception e) {
                Log.e(TAG, "PushListener -run" + e);
                e.printStackTrace();
            } finally {
                Log.i(TAG, "PushListener -run finally t=" + Thread.currentThread());

                // Covers both a thrown exception and a construction that returned without a
                // connected event, reporting each as a disconnect.
                if (!isConnected) {
                    handlePushConnectionEvent(false);
                }
            }

            try {
                long lct = SystemClock.currentThreadTimeMillis();
                long lrt = SystemClock.elapsedRealtime();
                long lut = SystemClock.uptimeMillis();

                // Keeps the thread alive until a failure is reported, logging the time on three
                // clocks since start. elapsedRealtime counts deep sleep and uptimeMillis does not,
                // so after five minutes of sleep rt exceeds ut by about 300000.
                while (!isConnectionFailureReported.get()) {
                    Log.i(TAG,
                            "DbgPolling: isConnectionFailureReported=" + isConnectionFailureReported + " t="
                                    + Thread.currentThread());

                    long ct = SystemClock.currentThreadTimeMillis();
                    long rt = SystemClock.elapsedRealtime();
                    long ut = SystemClock.uptimeMillis();
                    Log.v(TAG, "ct=" + (ct - lct) + " rt=" + (rt - lrt) + " ut=" + (ut - lut));

                    try {
                        // Interrupts are swallowed and the loop exits only through the flag, so
                        // the thread may run up to 30 seconds after a failure is reported.
                        Thread.sleep(30 * 1000);
                    } catch (InterruptedException e) {
                        //ignore
                    }
                }
            } finally {
                Log.i(TAG,
                        "DbgPolling: ende mPushListenerThread=" + mPushListenerThread + " t="
                                + Thread.currentThread());
            }
        }

        public void handlePushConnectionEvent(boolean isConnected) {
            Log.i(TAG, "handlePushConnectionEvent=" + isConnected);
            // A true event can arrive more than once and notifies the application each time, while
            // a false event is acted on once.
            if (isConnected) {
                this.isConnected = true;
                TaxiApplication.getInstance(TaxiService.this).processPushConnectionEvent(isConnected);
            } else {
                if (!isConnectionFailureReported.getAndSet(true)) {
                    // Clearing the field lets the next onStart build a new listener with fresh
                    // registration data.
                    mPushListenerThread = null;
                    if (pushClient != null) {
                        pushClient.disconnect();
                    }

                    TaxiApplication.getInstance(TaxiService.this).processPushConnectionEvent(isConnected);
                }
            }
        }

        public void handlePushMessage(String pushMessageBody) {
            try {
                // A body that fails to parse is logged in full and not passed on, so the
                // application only sees parsed messages.
                PushMessage msg = PushMessage.parseXML(pushMessageBody);

                TaxiApplication.getInstance(TaxiService.this).processPushMessage(msg);
            } catch (Exception e) {
                Log.v(TAG, "pushMessageBody=" + pushMessageBody);
                Log.e(TAG, "handlePushMessage", e);
            }
        }
    }

    public void startKeepAliveTimer(long delay) {
        Log.i(TAG, "startKeepAliveTimer delay=" + delay);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // One PendingIntent is built and reused; AlarmManager.set with an equal PendingIntent
        // replaces any pending alarm, so at most one keep-alive is scheduled.
        if (pushKeepAliveAlarmIntent == null) {
            final Intent i1 = new Intent(PUSH_ALIVE_ACTION);
            pushKeepAliveAlarmIntent = PendingIntent.getBroadcast(this, PUSH_KEEP_ALIVE, i1, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Measured on the clock that counts deep sleep. For example, a delay of 600000 at
        // elapsedRealtime 1000000 gives a trigger at 1600000, and the WAKEUP type wakes the device
        // to deliver it.
        long triggerAtTime = SystemClock.elapsedRealtime() + delay;

        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pushKeepAliveAlarmIntent);
    }
}
