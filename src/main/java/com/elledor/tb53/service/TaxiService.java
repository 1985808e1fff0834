/*
 * Runs a background service that sends server calls on worker threads and keeps a push connection
 * alive. Sender threads POST request XML, track progress in transportError and always return the
 * ServerCall to the TaxiApplication engine, while HTTPSender does a GET and passes the body text
 * on. onStart starts one PushListener thread once push registration data exists, and later
 * ACTION_SYNC starts make it send a keep-alive. When push is enabled, a receiver catches the alarm
 * that startKeepAliveTimer sets, restarts the service with ACTION_SYNC and re-arms the alarm. The
 * engine field lives from onCreate to onDestroy, so worker threads copy it and skip their callback
 * once it is null.
 */
package com.elledor.tb53.service;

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

import com.elledor.tb53.DataManager;
import com.elledor.tb53.TaxiApplication;
import com.elledor.tb53.TaxiApplication.ServerCall;
import com.elledor.tb53.TaxiApplication.ServerCall.TransportError;
import com.elledor.tb53.service.TaxiButtonRequest.RequestBase;
import com.elledor.tb53.service.TaxiButtonResponse.AndroidPushRegistrationData;
import com.elledor.tb53.service.TaxiButtonResponse.PushMessage;
import com.elledor.tb53.service.TaxiPushClient.TaxiPushListener;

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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smack.XMPPException;

public class TaxiService extends Service {

    private static final String TAG = "Taxi-eng";

    /**
     * Gates the receiver registration, unregistration and alarm scheduling; with false those
     * methods do nothing.
     */
    private static final boolean USE_ALARM_MANAGER = true;

    private static final int PUSH_KEEP_ALIVE = 1;

    /**
     * 10 * 60 * 1000 = 600000 ms, so each re-armed keep-alive alarm fires ten minutes after it is
     * set.
     */
    public static final int PUSH_KEEP_ALIVE_INTERVALL = 10 * 60 * 1000;

    /**
     * The fully qualified class name serves both as the receiver's filter action and as the alarm
     * broadcast's action, so the two always match.
     */
    private static final String PUSH_ALIVE_ACTION = TaxiService.class.getName();

    private MyBroadcastReceiver keepAliveReceiver;
    private PendingIntent pushKeepAliveAlarmIntent;

    /**
     * Initializing this field calls Dummy during construction, which logs the constructing thread.
     */
    int dummy = Dummy(); 

    
    static int Dummy()
    {
    	Log.i(TAG,"dummy c'tor t=" + Thread.currentThread());
    	return 4;
    }
    
    /**
     * Returning null means the service cannot be bound; it is driven only through start intents.
     */
    public IBinder onBind(Intent intent) {
    	Log.i(TAG, "onBind t=" + Thread.currentThread() + " o="+this);
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // The failure report comes before the interrupt so the engine hears of the disconnect and
        // the flag that ends the listener's polling loop is already set when its sleep is cut
        // short.
        final PushListener listener = mPushListenerThread;
        if (listener != null) {
            listener.handlePushConnectionEvent(false);
            listener.interrupt();
        }
        engine.processServiceDestroyed();
		// Running Sender, HTTPSender and listener threads read this field into a local and skip
		// their callback once it is null.
		engine = null;
        super.onDestroy();
    }

    private TaxiApplication engine;

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate t=" + Thread.currentThread() + " o="+this);
        super.onCreate();
		// The engine must be set before onStart runs, because onStart and every callback go
		// through it.
		engine = TaxiApplication.getInstance(this);
        engine.processServiceCreated(this);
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
        // Only the first start, or one after a failure cleared the field, may create a listener;
        // without registration data nothing happens and a later start retries.
        if (mPushListenerThread == null) {
            final AndroidPushRegistrationData pushUserData = engine.getPushRegistrationData();
            Log.i(TAG, "pushUserData=" + pushUserData);
            if (pushUserData != null) {
                doStartTaxiPushClient(pushUserData);
            }
        } else {
            if (intent != null && Intent.ACTION_SYNC.equals(intent.getAction())) {
                // Copied to a local because the listener thread can null the field in
                // handlePushConnectionEvent at any moment.
                final PushListener listener = mPushListenerThread;
                if (listener != null) {
                    final boolean success = listener.sendKeepAlive();
                    if (success) {
                        // The next alarm is scheduled only when the keep-alive went out; a false
                        // result from a missing client leaves this path without re-arming.
                        startKeepAliveTimer(TaxiService.PUSH_KEEP_ALIVE_INTERVALL);
                    }
                }
            }
        }
    }

    public void registerReceiver() {
        if (USE_ALARM_MANAGER) {
            keepAliveReceiver = new MyBroadcastReceiver();
            final IntentFilter f = new IntentFilter(PUSH_ALIVE_ACTION);
            f.addAction(Intent.ACTION_BATTERY_CHANGED);
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registration delivers the current
            // battery state to the receiver straight away.
            registerReceiver(keepAliveReceiver, f);
        }
    }

    /**
     * Must follow registerReceiver; Android throws IllegalArgumentException for a receiver that
     * was never registered.
     */
    public void unregisterReceiver() {
        if (USE_ALARM_MANAGER) {
            unregisterReceiver(keepAliveReceiver);
        }
    }

    public void sendRequest(ServerCall serverRequest) {
        // Each call gets its own thread, so concurrent requests finish in any order and
        // processServerResponse runs on that worker thread.
        new Sender(serverRequest).start();
    }

    public void sendHttpRequest(String request, int type) {
        new HTTPSender(request, type).start();
    }

    private class Sender extends Thread {
        final ServerCall serverRequest;

        public Sender(ServerCall serverRequest) {
            this.serverRequest = serverRequest;
        }

        @Override
        public void run() {
            // transportError is advanced before each stage, so after an exception it names the
            // stage that failed; an exception from openConnection, for example, leaves
            // ERROR_CONNECT.
            serverRequest.transportError = TransportError.GENERAL_ERROR;
            try {
                serverRequest.transportError = TransportError.ERROR_PREPARE_REQUEST;
                final RequestBase request = serverRequest.requestData;
                final String urlsuffix = request.getURL();
                String urlstring;
                // The "jobs" suffix becomes strBaseUrl + "jobs/" + token + "/status"; every other
                // suffix is appended to strBaseUrl unchanged.
                if (urlsuffix.equals("jobs")) {
                    Log.d(TAG, "Request equals jobs");
                    urlstring = (new String(DataManager.strBaseUrl + "jobs/" + DataManager.token + "/status"));
                }
                else
                    urlstring = (new String(DataManager.strBaseUrl + urlsuffix));
                Log.d(TAG,"Url-String mit Token: "+ urlstring);
                final URL url = new URL(urlstring);
                Log.i(TAG,"url=" + url);
                String postData = request.toXML();
                // toXML still runs first, so an exception there ends the request at
                // ERROR_PREPARE_REQUEST even when xmlstring is set.
                if (serverRequest.xmlstring != null)
                    postData = serverRequest.xmlstring;
                Log.d(TAG,"postData length: "+postData.length());
                serverRequest.transportError = TransportError.ERROR_CONNECT;
                final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.connect();
                serverRequest.transportError = TransportError.ERROR_TRANSFER;
                final OutputStream os = connection.getOutputStream();
                os.write(postData.getBytes("UTF-8"));
                os.close();
                serverRequest.transportError = TransportError.ERROR_PARSE_RESPONSE;
                // HttpURLConnection throws an IOException here for HTTP status 400 and above,
                // which leaves ERROR_PARSE_RESPONSE.
                final InputStream is = connection.getInputStream();
                Log.v(TAG, "connection.getInputStream()");
                // A requesttype of ERequestTypeOther selects generic parsing. Any other value maps the response
                // into the existing responseData object, which must then be non-null.
                if (serverRequest.requesttype == TaxiApplication.ERequestTypeOther)
                    serverRequest.responseData = TaxiButtonResponse.parseXML(is);
                else
                    serverRequest.responseData = serverRequest.responseData.mapXMLResponse(is, serverRequest.requesttype);
                is.close();
                connection.disconnect();
                // NO_ERROR is reached only after the response has been read and parsed without an
                // exception.
                serverRequest.transportError = TransportError.NO_ERROR;

            } catch (Exception e) {
                Log.e(TAG, "Sender -run" + e);
                e.printStackTrace();
            }
            // Reached on success and failure alike, so the engine gets each request back exactly
            // once unless the service has been destroyed.
            final TaxiApplication app = engine;
            if (app != null) {
                app.processServerResponse(serverRequest);
            }
        }
    }

    private class HTTPSender extends Thread
    {
        final String serverRequest;
        final int type;

        public HTTPSender(String request, int type)
        {
            this.serverRequest = request;
            this.type = type;
        }

        @Override
        public void run()
        {
            // This placeholder is what parseHTTPResponse receives when the request or reading
            // fails.
            String responsestring = "noresponse";

            BufferedReader buffread = null;
            try
            {
                final DefaultHttpClient httpclient = new DefaultHttpClient();

                // Prepare a request object
                final HttpGet httpget = new HttpGet();
                // The request string must be a complete URI; a syntax error throws
                // URISyntaxException into the catch below.
                httpget.setURI(new URI(serverRequest));

                HttpResponse httpResponse = null;

                httpResponse = httpclient.execute(httpget);

                // Look at the response
                buffread =
                    new BufferedReader(
                            new InputStreamReader
                                (httpResponse.getEntity().getContent()));

                final StringBuffer sb = new StringBuffer("");
                String line = "";
                // Every line gets the platform separator appended, so "a\r\nb" arrives as "a\nb\n"
                // on Android, always ending in a separator.
                String NL = System.getProperty("line.separator");
                while ((line = buffread.readLine()) != null)
                {
                    sb.append(line + NL);
                }
                buffread.close();

                responsestring = sb.toString();

                System.out.println(responsestring);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Closing a second time after the close in the try block does nothing further, so
                // this only matters when an exception skipped that close.
                if (buffread != null)
                {
                    try
                    {
                        buffread.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            final TaxiApplication app = engine;
            if (app != null) {
                app.parseHTTPResponse(responsestring, type);
            }
        }
    }

    /**
     * Non-null from doStartTaxiPushClient until the listener reports a failure; onStart uses it to
     * decide between starting a client and sending a keep-alive.
     */
    private PushListener mPushListenerThread;

    private class PushListener extends Thread implements TaxiPushListener {
        /**
         * Makes the failure handling one-shot, since it can be triggered from run's finally block,
         * by the push client and by onDestroy.
         */
        AtomicBoolean isConnectionFailureReported = new AtomicBoolean();
        final AndroidPushRegistrationData pushUserData;

        boolean isConnected;

        PushListener(AndroidPushRegistrationData pushUserData) {
            this.pushUserData = pushUserData;
        }

        private TaxiPushClient pushClient;

        /**
         * Returns false while the client is unconstructed or if its construction threw.
         */
        boolean sendKeepAlive() {
            return pushClient != null ? pushClient.sendKeepAlive() : false;
        }

        @Override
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
                // If the client did not report a connection while being constructed, the attempt
                // counts as failed, which clears mPushListenerThread so the next onStart can
                // retry.
                if (!isConnected)  {
                    handlePushConnectionEvent(false);
                }
            }
            try {
                long dbgSaveStart = SystemClock.currentThreadTimeMillis();
                long dbgSaveStartRT = SystemClock.elapsedRealtime();
                long dbgSaveStartUT = SystemClock.uptimeMillis();
                // The thread stays alive polling every 30 seconds until a failure is reported;
                // interrupting it only shortens a sleep.
                while (!isConnectionFailureReported.get()) {
                    Log.i(TAG, "DbgPolling: isConnectionFailureReported=" + isConnectionFailureReported + " t="
                            + Thread.currentThread());
                    long dbg = SystemClock.currentThreadTimeMillis();
                    long dbgRT = SystemClock.elapsedRealtime();
                    long dbgUT = SystemClock.uptimeMillis();
                    // ct is this thread's CPU time, rt includes deep sleep and ut excludes it, so
                    // their divergence shows how long the device slept.
                    Log.v(TAG, "ct=" + (dbg - dbgSaveStart) + " rt=" + (dbgRT - dbgSaveStartRT) + " ut=" + (dbgUT - dbgSaveStartUT));
                    try {
                        // The InterruptedException is swallowed; only the failure flag decides
                        // when the loop ends.
                        Thread.sleep(30000);
                    } catch (InterruptedException e) {
                    }
                }
            } finally {
                Log.i(TAG, "DbgPolling: ende mPushListenerThread=" + mPushListenerThread+ " t="
                        + Thread.currentThread());
            }
        }

        @Override
        public void handlePushConnectionEvent(boolean isConnected) {
            Log.i(TAG, "handlePushConnectionEvent=" + isConnected);
            // Every connect event is forwarded, while disconnect events are forwarded only the
            // first time.
            if (isConnected) {
                this.isConnected = true;
                final TaxiApplication app = engine;
                if (app != null) {
                    app.processPushConnectionEvent(isConnected);
                }
            } else {
                if (!isConnectionFailureReported.getAndSet(true)) {
                    // Cleared before disconnecting so a new listener can be created by the next
                    // onStart.
                    mPushListenerThread = null;
                    if (pushClient != null) {
                        pushClient.disconnect();
                    }
                    final TaxiApplication app = engine;
                    if (app != null) {
                        app.processPushConnectionEvent(isConnected);
                    }
                }
            }
        }

        @Override
        public void handlePushMessage(String pushMessageBody) {
            try {
                // Any parse or engine exception is logged together with the raw body and the
                // message is dropped.
                final PushMessage msg = PushMessage.parseXML(pushMessageBody);
                engine.processPushMessage(msg);
            } catch (Exception e) {
                Log.v(TAG, "pushMessageBody=" + pushMessageBody);
                Log.e(TAG, "handlePushMessage", e);
            }
        }
    }

    private void doStartTaxiPushClient(AndroidPushRegistrationData pushUserData) {
        Log.i(TAG, "startTaxiPushClient t=" + Thread.currentThread());
        // The field is set before start so a concurrent onStart sees a listener and does not
        // launch a second one.
        mPushListenerThread = new PushListener(pushUserData);
        mPushListenerThread.start();
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            Log.i(TAG, "MyBroadcastReceiver.onReceive intent=" + intent);
            String action = intent.getAction();
            // Battery broadcasts only have their extras logged; just the alarm action drives the
            // keep-alive.
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                Bundle extras = intent.getExtras();
                Set<String> keys = extras.keySet();
                for (String key : keys) {
                    Object value = extras.get(key);
                    Log.i(TAG, "'" + key + "'='" + value + "'");
                }
            } else if (PUSH_ALIVE_ACTION.equals(action)) {
                Intent syncIntent = new Intent(TaxiService.this, TaxiService.class);
                syncIntent.setAction(Intent.ACTION_SYNC);
                startService(syncIntent);
                // The alarm is re-armed here and again in onStart on success; both use the same
                // PendingIntent, so the later set replaces the earlier alarm.
                startKeepAliveTimer(TaxiService.PUSH_KEEP_ALIVE_INTERVALL);
            }
        }
    }

    public void startKeepAliveTimer(long intervallInMillis) {
        Log.i(TAG, "startKeepAliveTimer delay=" + intervallInMillis);
        if (USE_ALARM_MANAGER) {
            final AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // The PendingIntent is built once with request code 1 and reused, which is what lets
            // each set replace the pending alarm.
            if (pushKeepAliveAlarmIntent == null) {
                final Intent intent = new Intent(PUSH_ALIVE_ACTION);
                pushKeepAliveAlarmIntent = PendingIntent.getBroadcast(this, PUSH_KEEP_ALIVE, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // ELAPSED_REALTIME_WAKEUP counts deep sleep and wakes the device; with elapsedRealtime
            // 5000000 and the default interval the alarm fires at 5600000.
            long t = SystemClock.elapsedRealtime() + intervallInMillis;
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, t, pushKeepAliveAlarmIntent);
        }
    }

}
