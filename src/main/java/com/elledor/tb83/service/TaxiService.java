/*
 * Carries the app's traffic with the server as an Android service: server calls are POSTed as XML
 * on their own threads, plain GET requests are read into a string, and each result goes back to
 * the TaxiApplication engine. When push is enabled in the user data, onCreate registers a
 * broadcast receiver and takes a wake lock, and onStart launches a listener thread that builds the
 * push client and polls until the connection is reported lost. A keep-alive alarm broadcasts
 * PUSH_ALIVE_ACTION, and the receiver turns it into an ACTION_SYNC start of this service. That
 * start sends a keep-alive over the push connection and re-arms the alarm. The field
 * mPushListenerThread is shared across threads: onStart creates a listener when it is null, and
 * the first failure report clears it so a later start builds a new one.
 */
package com.elledor.tb83.service;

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

import com.elledor.tb83.DataManager;
import com.elledor.tb83.TaxiApplication;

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

/**
 * Service zur Kommunikation mit dem TB 8.3 Server
 */
public class TaxiService extends Service {
	/**
	 * The class name doubles as the broadcast action, so the alarm intent and the receiver filter
	 * match on the same string.
	 */
	private static final String PUSH_ALIVE_ACTION = TaxiService.class.getName();

    /**
     * Thread, der den Push-Client aufbaut und die Push-Verbindung ueberwacht
     */
    private class PushListener extends Thread implements TaxiPushClient.TaxiPushListener {
        /**
         * Set only by a connected event; the finally block in run reads it to report a failure
         * when building the client produced no such event.
         */
        boolean isConnected;
        private TaxiPushClient pushClient;
        /**
         * Lets the failure path run at most once, even when run, onDestroy and the push client
         * report failure from different threads; it also ends the polling loop in run.
         */
        AtomicBoolean isConnectionFailureReported = new AtomicBoolean();
        final TaxiButtonResponse.AndroidPushRegistrationData pushUserData;

        PushListener(TaxiButtonResponse.AndroidPushRegistrationData pushUserData) {
            super();
            this.pushUserData = pushUserData;
        }

        /**
         * Returns false while the client is not built yet or its constructor threw, so onStart
         * does not re-arm the keep-alive alarm.
         */
        boolean sendKeepAlive() {
            return pushClient != null ? pushClient.sendKeepAlive() : false;
        }

        @Override
        public void run() {
            // If the constructor throws or returns without a connected event, the finally block
            // reports a failure, which sets isConnectionFailureReported so the loop below exits at
            // once.
            try {
                pushClient = new TaxiPushClient(pushUserData, this);
            } catch (XMPPException e) {
                Log.e("Taxi-eng", "PushListener -run"+e);
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("Taxi-eng", "PushListener -run"+e);
                e.printStackTrace();
            } finally {
                Log.i("Taxi-eng", "PushListener -run finally t="
                        + Thread.currentThread());
                if (!isConnected) {
                    handlePushConnectionEvent(false);
                }
            }
            try {
                long lct = SystemClock.currentThreadTimeMillis();
                long lrt = SystemClock.elapsedRealtime();
                long lut = SystemClock.uptimeMillis();
                // Keeps the thread alive until a failure is reported, checking every 30 seconds;
                // an interrupt only cuts one sleep short. The logged deltas are measured from the
                // loop's start, and rt grows past ut only when the device was in deep sleep, since
                // elapsedRealtime counts sleep and uptimeMillis does not.
                while (!isConnectionFailureReported.get()) {
                    Log.i("Taxi-eng", "DbgPolling: isConnectionFailureReported="
                            + isConnectionFailureReported + " t="
                            + Thread.currentThread());
                    long ct = SystemClock.currentThreadTimeMillis();
                    long rt = SystemClock.elapsedRealtime();
                    long ut = SystemClock.uptimeMillis();
                    Log.v("Taxi-eng", "ct="+(ct-lct)+" rt="+(rt-lrt)+" ut="+(ut-lut));
                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException e) {
                    }
                }
            } finally {
                Log.i("Taxi-eng", "DbgPolling: ende mPushListenerThread="
                        + mPushListenerThread + " t=" + Thread.currentThread());
            }
        }

        @Override
        public void handlePushConnectionEvent(boolean isConnected) {
            Log.i("Taxi-eng", "handlePushConnectionEvent=" + isConnected);
            if (isConnected) {
                this.isConnected = true;
                engine.processPushConnectionEvent(isConnected);
            } else {
                if (!isConnectionFailureReported.getAndSet(true)) {
                    mPushListenerThread = null;
                    if (pushClient != null)
                        pushClient.disconnect();
                    engine.processPushConnectionEvent(isConnected);
                }
            }
        }

        @Override
        public void handlePushMessage(String message) {
            try {
                TaxiButtonResponse.PushMessage msg = TaxiButtonResponse.PushMessage.parseXML(message);
                engine.processPushMessage(msg);
            } catch (Exception e) {
                Log.v("Taxi-eng", "pushMessageBody=" + message);
                Log.e("Taxi-eng", "handlePushMessage", e);
            }
        }
    };

    /**
     * Constant true, so startKeepAliveTimer takes the wakeup alarm branch.
     */
    private static final boolean USE_ALARM_MANAGER = true;
    /**
     * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
     */
    public static final int PUSH_KEEP_ALIVE_INTERVALL = 10 * 60 * 1000;

	private static final String TAG = "Taxi-eng";
    /**
     * Request code of the keep-alive PendingIntent.
     */
    private static final int PUSH_KEEP_ALIVE = 1;
	/**
	 * Created once by startKeepAliveTimer and reused, so each new alarm set with it replaces the
	 * pending one instead of adding another.
	 */
	private PendingIntent pushKeepAliveAlarmIntent;

	private TaxiApplication engine;

	private PushListener mPushListenerThread;

    /**
     * Evaluated while the instance is constructed, so the log shows the thread that creates the
     * service object.
     */
    int dummy = Dummy();
    static int Dummy() {
        Log.i(TAG, "dummy c'tor t=" + Thread.currentThread());
        return 4;
    }

    /**
     * Service bind
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind t=" + Thread.currentThread() + " o=" + this);
        // Returning null means clients cannot bind; the service is driven only through
        // startService.
        return null;
    }

    /**
     * Service beenden
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");

        // The push listener is ended and the engine is told about the destruction before the
        // reference is dropped.
        PushListener listener = mPushListenerThread;
        if (listener != null)
            listener.handlePushConnectionEvent(false);
        // Must follow the failure report above, because handlePushConnectionEvent also calls
        // engine; nulling engine first would make that call fail.
        engine.processServiceDestroyed();
        engine = null;

        super.onDestroy();
    }

    /**
     * Service erzeugen
     */
    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate t=" + Thread.currentThread() + " o=" + this);
        super.onCreate();
        engine = TaxiApplication.getInstance(this);
        engine.processServiceCreated(this);

        // The receiver and the wake lock are set up only for push users; this receiver is what
        // keeps the keep-alive chain going.
        if (engine.getUserData().push) {
            registerReceiver();
            engine.setWakeLock(true);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onStart(Intent intent, int startId) {
        Log.i(TAG, "onStart t=" + Thread.currentThread() + " o=" + this);
        Log.i(TAG, "intent=" + intent + " startId=" + startId);
        Log.i(TAG, "action=" + (intent != null ? intent.getAction() : null));
        super.onStart(intent, startId);

        Log.i("Taxi-eng", "mPushListenerThread=" + mPushListenerThread);
        // A null listener means none was started yet or the last one reported a failure; a new
        // push client starts only when the engine has registration data.
        if (mPushListenerThread == null) {
            TaxiButtonResponse.AndroidPushRegistrationData pushUserData = engine
                    .getPushRegistrationData();
            Log.i("Taxi-eng", "pushUserData=" + pushUserData);
            if (pushUserData != null)
                doStartTaxiPushClient(pushUserData);
        } else {
            // An ACTION_SYNC start comes from the keep-alive receiver; after a successful send the
            // alarm is set again from this later moment, replacing the one the receiver just
            // armed.
            if (intent != null && Intent.ACTION_SYNC.equals(intent.getAction())) {
                // Copied to a local because the listener thread can null the field at any time.
                PushListener tmp = mPushListenerThread;
                if (tmp != null) {
                    boolean success = tmp.sendKeepAlive();
                    if (success)
                        startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
                }
            }
        }
	}

    /**
     * TB 8.3 Push-Nachrichten-Client, Broadcasts abfangen
     */
	private MyBroadcastReceiver keepAliveReceiver;
    /**
     * Stores the receiver in keepAliveReceiver so unregisterReceiver can remove the same instance;
     * it listens for the keep-alive action and for battery changes.
     */
    public void registerReceiver() {
        keepAliveReceiver = new MyBroadcastReceiver();
        IntentFilter f = new IntentFilter(PUSH_ALIVE_ACTION);
        f.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(keepAliveReceiver, f);
	}

    /**
     * Receiver abmelden
     */
    public void unregisterReceiver() {
        // Uses the receiver stored by registerReceiver, so it needs that call first.
        unregisterReceiver(keepAliveReceiver);
	}

    /**
     * @param serverRequest
     */
    public void sendRequest(TaxiApplication.ServerCall serverRequest) {
        // Each call runs on a new thread; the result comes back through the engine's
        // processServerResponse, not as a return value.
        Sender s = new Sender(serverRequest);
        s.start();
    }

    public void sendHttpRequest(String serverRequest, int type){
        // type is passed unchanged to parseHTTPResponse so the engine knows which request the body
        // answers.
        HTTPSender s = new HTTPSender(serverRequest, type);
        s.start();
    }

    private void doStartTaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData pushUserData) {
        Log.i("Taxi-eng", "startTaxiPushClient t=" + Thread.currentThread());
        mPushListenerThread = new PushListener(pushUserData);
        mPushListenerThread.start();
	}

    private class HTTPSender extends Thread {
        final String serverRequest;
        final int type; // Art der Anfrage

        public HTTPSender(String serverRequest, int type) {
            super();
            this.serverRequest = serverRequest;
            this.type = type;
        }

        @Override
        public void run(){
            BufferedReader in = null;
            // Stays "noresponse" when any step fails, and that text then reaches the engine in
            // place of a body.
            String responsestring = "noresponse";

            try {
                HttpClient client = new DefaultHttpClient();
                HttpGet request = new HttpGet();
                request.setURI(new URI(serverRequest));
                HttpResponse response = client.execute(request);
                in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                StringBuffer sb = new StringBuffer("");
                String line = "";
                // Every line, the last included, is followed by the platform line separator.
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
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached after success and after failure alike.
            TaxiApplication.getInstance(TaxiService.this).parseHTTPResponse(responsestring, type);
        }
    }

    /**
     * TB 8.3 Sender
     */
    private class Sender extends Thread {
        final TaxiApplication.ServerCall serverRequest;

        public Sender(TaxiApplication.ServerCall serverRequest) {
            super();
            this.serverRequest = serverRequest;
        }

        @Override
        public void run() {
            TaxiApplication.ServerCall arg = serverRequest;
            // transportError is advanced before each stage, so when an exception leaves the try
            // block the field names the stage that failed; for example, a refused connection at
            // connect() leaves ERROR_CONNECT.
            arg.transportError = TaxiApplication.ServerCall.TransportError.GENERAL_ERROR;
            HttpURLConnection server;

            try {
                arg.transportError = TaxiApplication.ServerCall.TransportError.ERROR_PREPARE_REQUEST;
                TaxiButtonRequest.RequestBase request = arg.requestData;
                String urlSuffix = request.getURL();
                String urlString = "";

                // The "jobs" suffix becomes a status path built with DataManager.token; any other
                // suffix is appended to the base URL as it is.
                if(urlSuffix.equals("jobs")) {
                    Log.d(TAG, "Request equals jobs");
                    urlString = new String(DataManager.strBaseUrl + "jobs/" + DataManager.token + "/status");
                } else {
                    urlString = new String(DataManager.strBaseUrl + urlSuffix);
                }

                // die URL enthaelt ggf. das Token und wird daher nicht vollstaendig geloggt
                Log.d(TAG, "Url-Suffix: " + urlSuffix);
                URL url = new URL(urlString);
                Log.i("Taxi-eng", "url host=" + url.getHost());

                String postData = request.toXML();
                // A prepared xmlstring on the call replaces the body generated from requestData.
                if (arg.xmlstring != null)
                    postData = arg.xmlstring;
                Log.d(TAG, "postData length=" + postData.length());

                arg.transportError = TaxiApplication.ServerCall.TransportError.ERROR_CONNECT;
                server = (HttpURLConnection) url.openConnection();
                server.setRequestMethod("POST");
                server.setDoInput(true);
                server.setDoOutput(true);
                server.connect();
                arg.transportError = TaxiApplication.ServerCall.TransportError.ERROR_TRANSFER;
                OutputStream os = server.getOutputStream();
                // The body is sent as UTF-8 bytes.
                os.write(postData.getBytes("UTF-8"));
                os.close();
                arg.transportError = TaxiApplication.ServerCall.TransportError.ERROR_PARSE_RESPONSE;
                InputStream is = server.getInputStream();
                Log.v("Taxi-eng", "connection.getInputStream()");

                // ERequestTypeOther selects generic parsing. Any other type needs arg.responseData to be set
                // already, since it performs the mapping.
                if (arg.requesttype == TaxiApplication.ERequestTypeOther) {
                    arg.responseData = TaxiButtonResponse.parseXML(is);
                } else {
                    arg.responseData = arg.responseData.mapXMLResponse(is, arg.requesttype);
                }
                is.close();
                server.disconnect();
                // Only reached when every stage completed; any exception skips it and keeps the
                // last stage's error.
                arg.transportError = TaxiApplication.ServerCall.TransportError.NO_ERROR;
            } catch (Exception e) {
                Log.e("Taxi-eng", "Sender -run"+e);
                e.printStackTrace();
            }
            // Called on every outcome, so the engine has to check transportError before it uses
            // responseData.
            TaxiApplication.getInstance(TaxiService.this).processServerResponse(serverRequest);
        }
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("Taxi-eng", "MyBroadcastReceiver.onReceive intent=" + intent);
            String action = intent.getAction();
            // Battery broadcasts are only logged, one line per extra.
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                Bundle extras = intent.getExtras();
                Set<String> keys = extras.keySet();
                for (String key : keys) {
                    Object value = extras.get(key);
                    Log.i("Taxi-eng", "'" + key + "'='" + value + "'");
                }
            } else {
                // The keep-alive alarm fired: the service is restarted with ACTION_SYNC so onStart
                // sends the keep-alive, and the alarm is armed for another interval.
                if (PUSH_ALIVE_ACTION.equals(action)) {
                    Intent i1 = new Intent(TaxiService.this, TaxiService.class);
                    i1.setAction(Intent.ACTION_SYNC);
                    startService(i1);
                    startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
                }
            }
        }
    }

    public void startKeepAliveTimer(long delay) {
        Log.i("Taxi-eng", "startKeepAliveTimer delay=" + delay);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (pushKeepAliveAlarmIntent == null) {
            Intent i1 = new Intent(PUSH_ALIVE_ACTION);
            // FLAG_UPDATE_CURRENT keeps one PendingIntent for this action and request code,
            // updating its extras if it already exists.
            pushKeepAliveAlarmIntent = PendingIntent.getBroadcast(this,
                    PUSH_KEEP_ALIVE, i1, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // Relative to elapsedRealtime, which keeps counting in deep sleep; for example, with the
        // default delay an alarm set at 5000 ms fires at 605000 ms.
        long triggerAtTime = SystemClock.elapsedRealtime() + delay;
        if (USE_ALARM_MANAGER) {
            // ELAPSED_REALTIME_WAKEUP wakes the device to deliver the broadcast, so keep-alives go
            // out even while it sleeps.
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime,
                    pushKeepAliveAlarmIntent);
        } else {
            am.set(AlarmManager.ELAPSED_REALTIME, triggerAtTime,
                    pushKeepAliveAlarmIntent);
        }
    }
}
