/*
 * Runs the app's background networking as an Android service on behalf of the TaxiApplication
 * engine. Server calls go out as XML POSTs on short-lived Sender threads, and plain HTTP GETs on
 * HTTPSender threads; both report back to the engine from their own thread. A PushListener thread
 * owns the push client, and the service restarts it on the next start request once it has reported
 * a connection failure. The keep-alive cycle runs in a loop: the alarm broadcast reaches
 * MyBroadcastReceiver, which restarts the service with ACTION_SYNC, and onStart then sends a
 * keep-alive and re-arms the alarm. The engine field is shared with the worker threads and is
 * cleared in onDestroy.
 */
package com.elledor.tb109.service;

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

import com.elledor.tb109.DataManager;
import com.elledor.tb109.TaxiApplication;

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

public class TaxiService extends Service
{
    private static final String TAG = "Taxi-eng";

    /**
     * Set in onCreate and cleared in onDestroy; worker threads read it, so Sender copies it to a
     * local and checks it for null before reporting.
     */
    private TaxiApplication engine;
    /**
     * Non-null only after registerReceiver(), which onCreate calls only when push is enabled in
     * the user data; onDestroy uses it to decide whether to unregister.
     */
    private MyBroadcastReceiver keepAliveReceiver;
    /**
     * Null until onStart finds push registration data; the listener resets it to null on its first
     * failure report, so a later onStart creates a new listener.
     */
    private PushListener mPushListenerThread;

    /**
     * Request code for the keep-alive PendingIntent, so every call to startKeepAliveTimer
     * addresses the same alarm.
     */
    private static final int PUSH_KEEP_ALIVE = 1;
    /**
     * In milliseconds, since it is added to SystemClock.elapsedRealtime(): 10 * 60 * 1000 = 600000
     * ms, that is ten minutes.
     */
    public static final int PUSH_KEEP_ALIVE_INTERVALL = 10 * 60 * 1000;

    /**
     * Action string of the keep-alive alarm broadcast; it equals the fully qualified class name.
     */
    private static final String PUSH_ALIVE_ACTION = "" + TaxiService.class.getName();
    private static final boolean USE_ALARM_MANAGER = true;
    /**
     * Created lazily by startKeepAliveTimer and reused, so onDestroy can cancel the pending alarm
     * through it.
     */
    private PendingIntent pushKeepAliveAlarmIntent;

    /**
     * Runs during instance construction and logs which thread constructs the service.
     */
    int dummy = Dummy();

    static int Dummy()
    {
        Log.i(TAG, "dummy c'tor t=" + Thread.currentThread());
        return 4;
    }

    /**
     * Return an Binder allowing the caller to play directly with your Service.
     * Return <code>null</code> to prevent anyone from doing this.
     */
    @Override
    public IBinder onBind(Intent arg0)
    {
        //debug
        Log.i(TAG, "onBind t=" + Thread.currentThread() + " o=" + this);
        return null;
    }

    /**
     * This is called when the Service is destroyed.
     */
    @Override
    public void onDestroy()
    {
        //debug
        Log.i(TAG, "onDestroy");

        // Unregistering a receiver that Android does not hold raises IllegalArgumentException, so
        // that case is logged and ignored.
        if (keepAliveReceiver != null)
        {
            try
            {
                unregisterReceiver();
            }
            catch (IllegalArgumentException e)
            {
                Log.i(TAG, "onDestroy receiver not registered");
            }
        }
        if (pushKeepAliveAlarmIntent != null)
        {
            ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(pushKeepAliveAlarmIntent);
        }
        // A copy is taken because the listener can set mPushListenerThread to null from its own
        // thread; reporting false ends its polling loop within one 30 s sleep, disconnects the
        // client and notifies the engine, unless a failure was already reported.
        final PushListener listener = mPushListenerThread;
        if (listener != null)
        {
            listener.handlePushConnectionEvent(false);
        }

        engine.processServiceDestroyed();
        // Clearing the field lets Sender threads still in flight skip processServerResponse after
        // the engine has been told the service is gone.
        engine = null;
        
        super.onDestroy();
    }

    /**
     * This is called when the Service is created.
     */
    @Override
    public void onCreate()
    {
        //debug
        Log.i(TAG, "onCreate t=" + Thread.currentThread() + " o=" + this);

        super.onCreate();
        
        // The engine must exist before onStart runs, since onStart reads the push registration
        // data from it.
        engine = TaxiApplication.getInstance(this);
        engine.processServiceCreated(this);
        if (engine.getUserData().push)
        {
            registerReceiver();
            engine.setWakeLock(true);
        }
    }

    /**
     ********************************************************************************************************************
     * This is called when the Service is started. Starts the push client if it is not running yet,
     * otherwise a SYNC intent sends a keep-alive and reschedules the keep-alive timer.
     * 
     * @param intent The Intent which started the service.
     * @param startId A unique integer representing this specific request to start.
     ********************************************************************************************************************
     */
    @Override
    public void onStart(final Intent intent, final int startId)
    {
        //debug
        Log.i(TAG, "onStart t=" + Thread.currentThread() + " o=" + this);

        Log.i(TAG, "intent=" + intent + " startId=" + startId);

        final String action = intent != null ? intent.getAction() : null;
        Log.i(TAG, "action=" + action);

        super.onStart(intent, startId);

        Log.i(TAG, "mPushListenerThread=" + mPushListenerThread);
        // Only one push listener runs at a time; a start request while none is running creates
        // one, whatever the intent action, and does nothing when the engine has no registration
        // data.
        if (mPushListenerThread == null)
        {
            final TaxiButtonResponse.AndroidPushRegistrationData pushUserData = engine.getPushRegistrationData();
            Log.i(TAG, "pushUserData=" + pushUserData);
            if (pushUserData != null)
            {
                doStartTaxiPushClient(pushUserData);
            }
        }
        else if (android.content.Intent.ACTION_SYNC.equals(action))
        {
            // The alarm is re-armed only when the keep-alive succeeds; the receiver that sent this
            // SYNC intent re-arms it as well.
            final PushListener tmp = mPushListenerThread;
            if (tmp != null)
            {
                boolean success = tmp.sendKeepAlive();
                if (success)
                {
                    startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
                }
            }
        }
    }

    public void registerReceiver()
    {
        // A new receiver replaces the previous reference each call, so onDestroy can unregister
        // only the latest one.
        keepAliveReceiver = new MyBroadcastReceiver();
        IntentFilter wpCtmFilter = new IntentFilter(PUSH_ALIVE_ACTION);
        wpCtmFilter.addAction(android.content.Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(keepAliveReceiver, wpCtmFilter);
    }

    public void unregisterReceiver()
    {
        unregisterReceiver(keepAliveReceiver);
    }

    //*****************************************************************************************************************

    public void sendRequest(final TaxiApplication.ServerCall serverRequest)
    {
        // Each call starts its own thread with no pooling, and the result arrives later through
        // engine.processServerResponse on that thread.
        final Thread thread = new Sender(serverRequest);
        thread.start();
    }  //sendRequest

    public void sendHttpRequest(final String request, final int type)
    {
    	// The response text, or "noresponse" on failure, is handed to engine.parseHTTPResponse
    	// together with type.
    	new HTTPSender(request, type).start();
    } //sendHTTPRequest

    private void doStartTaxiPushClient(final TaxiButtonResponse.AndroidPushRegistrationData pushUserData)
    {

        Log.i(TAG, "startTaxiPushClient t=" + Thread.currentThread());
        mPushListenerThread = new PushListener(pushUserData);
        mPushListenerThread.start();
    }

    private class Sender extends Thread
    {

        final TaxiApplication.ServerCall serverRequest;

        public Sender(final TaxiApplication.ServerCall serverRequest)
        {
            this.serverRequest = serverRequest;
        }

        @Override
        public void run()
        {
            // transportError is advanced before each stage, so after an exception it names the
            // stage that failed; for example, a refused connection leaves ERROR_CONNECT, and only
            // a fully parsed response reaches NO_ERROR.
            serverRequest.transportError = TaxiApplication.ServerCall.TransportError.GENERAL_ERROR;
            try
            {
                serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_PREPARE_REQUEST;
                TaxiButtonRequest.RequestBase request = serverRequest.requestData;

                // URL der Anfrage. Bei Jobs-Anfragen noch den Status anhaengen
                String urlsuffix = request.getURL();

                String urlstring;
                // For example, suffix "jobs" gives strBaseUrl + "jobs/" + token + "/status", and a
                // suffix such as "login" gives strBaseUrl + "login".
                if (urlsuffix.equals("jobs"))
                {
                    Log.d(TAG, "Request equals jobs");
                    urlstring = new String(DataManager.strBaseUrl + "jobs/" + DataManager.token + "/status");
                }
                else
                {
                    urlstring = new String(DataManager.strBaseUrl + urlsuffix);
                }
                
                Log.d(TAG, "Url-Suffix: " + urlsuffix);
                URL url = new URL(urlstring);
                Log.i(TAG, "url suffix=" + urlsuffix);
                String postData = request.toXML();
                // A prepared XML string on the call takes precedence over the request's own
                // serialization, though toXML() is still evaluated first.
                if (serverRequest.xmlstring != null)
                {
                    postData = serverRequest.xmlstring;
                }

                Log.d(TAG, "postData length: "+postData.length());

                serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_CONNECT;
                HttpURLConnection cnx = (HttpURLConnection) url.openConnection();
                cnx.setRequestMethod("POST");
                cnx.setDoInput(true);
                cnx.setDoOutput(true);
                cnx.connect();

                serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_TRANSFER;
                OutputStream os = cnx.getOutputStream();
                // The body is always encoded as UTF-8.
                os.write(postData.getBytes("UTF-8"));
                os.close();

                serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_PARSE_RESPONSE;
                InputStream is = cnx.getInputStream();
                Log.v(TAG, "connection.getInputStream()");

                // ERequestTypeOther parses a new response. Any other value maps into the existing
                // responseData, which must then be non-null.
                if(serverRequest.requesttype == TaxiApplication.ERequestTypeOther)
                	serverRequest.responseData = TaxiButtonResponse.parseXML(is);
                else
                	serverRequest.responseData = serverRequest.responseData.mapXMLResponse(is,serverRequest.requesttype);
                
                is.close();
                cnx.disconnect();
                serverRequest.transportError = TaxiApplication.ServerCall.TransportError.NO_ERROR;

            }
            catch (Exception e)
            {
                Log.e(TAG, "Sender -run" + e);
                e.printStackTrace();
            }
            // The engine is notified on success and on failure alike, so it must check
            // transportError.
            final TaxiApplication eng = engine;
            if (eng != null)
                eng.processServerResponse(serverRequest);
        } // run
    }

    private class HTTPSender extends Thread
    {
    	final String serverRequest;
    	final int type;
    	
    	public HTTPSender(final String serverRequest, int type)
    	{
            this.serverRequest = serverRequest;
            this.type = type;
    	}
    	
    	public void run()
    	{
    		// Stays as this value whenever the request or the read fails, and is still passed to
    		// the engine.
    		String responseString = "noresponse";
            BufferedReader in = null;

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
                // Every line, including the last, is followed by the platform line separator, so
                // the text "a\nb" becomes "a" + NL + "b" + NL.
                while ((line = in.readLine()) != null) {
                    sb.append(line + NL);
                }
                in.close();
                String responseData = sb.toString();
                responseString = responseData;
                System.out.println(responseData);
                

            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                // Covers the paths where an exception skipped the close inside the try.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            engine.parseHTTPResponse(responseString, type);
    	}
    }
    
    private class PushListener extends Thread implements TaxiPushClient.TaxiPushListener
    {

        private TaxiPushClient pushClient;
        /**
         * Guards the failure report so only the first failure runs; its value also ends the
         * polling loop in run.
         */
        AtomicBoolean isConnectionFailureReported = new AtomicBoolean();
        final TaxiButtonResponse.AndroidPushRegistrationData pushUserData;
        /**
         * Set to true only by the connected callback; run reads it after constructing the client
         * to decide whether the connection came up.
         */
        boolean isConnected;

        PushListener(TaxiButtonResponse.AndroidPushRegistrationData pushUserData)
        {
            this.pushUserData = pushUserData;
        }
        
        boolean sendKeepAlive()
        {
            // Returns false while the client is not yet constructed or when construction failed.
            return pushClient != null ? pushClient.sendKeepAlive() : false;
        }    

        @Override
        public void run()
        {
            try
            {
                // The client receives this listener, so connection callbacks can arrive before or
                // during construction.
                pushClient = new TaxiPushClient(pushUserData, this);
            }
            catch (XMPPException e)
            {
                Log.e(TAG, "PushListener -run" + e);
                e.printStackTrace();
            }
            catch (Exception e)
            {
                Log.e(TAG, "PushListener -run" + e);
                e.printStackTrace();
            }
            finally
            {
                Log.i(TAG, "PushListener -run finally t=" + Thread.currentThread());
                // If no connected event has arrived by now, whether construction threw or not, a
                // failure is reported, which also clears mPushListenerThread.
                final boolean isc = isConnected;
                if (!isc)
                {
                    handlePushConnectionEvent(false);
                }
            }

            // keep the thread alive until a connection failure has been reported
            try
            {
                // Baseline readings of three clocks; each pass logs how far each one has moved
                // since the thread entered the loop.
                long lct = SystemClock.currentThreadTimeMillis();
                long lrt = SystemClock.elapsedRealtime();
                long lut = SystemClock.uptimeMillis();
                // The thread exits only once a failure has been reported, from run, onDestroy or
                // the push client, and it checks again every 30 s.
                while (!isConnectionFailureReported.get())
                {
                    Log.i(TAG, "DbgPolling: isConnectionFailureReported=" + isConnectionFailureReported + " t=" + Thread.currentThread());
                    long ct = SystemClock.currentThreadTimeMillis();
                    long rt = SystemClock.elapsedRealtime();
                    long ut = SystemClock.uptimeMillis();
                    Log.v(TAG, "ct=" + (ct - lct) + " rt=" + (rt - lrt) + " ut=" + (ut - lut));
                    try
                    {
                        Thread.sleep(30000);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
            finally
            {
                Log.i(TAG, "DbgPolling: ende mPushListenerThread=" + mPushListenerThread + " t=" + Thread.currentThread());
            }

        } // run

        //*****************************************************************************************************************

        // TaxiPushClient.TaxiPushListener interface
        //*****************************************************************************************************************

        public void handlePushConnectionEvent(final boolean isConnected)
        {
            Log.i(TAG, "handlePushConnectionEvent=" + isConnected);
            if (isConnected)
            {
                this.isConnected = true;
                engine.processPushConnectionEvent(isConnected);
            }
            else
            {
                // getAndSet makes the failure path run once even if several threads report at the
                // same time.
                final boolean alreadyReported = isConnectionFailureReported.getAndSet(true);
                if (alreadyReported)
                    return;

                // Cleared before disconnecting, so a concurrent onStart starts a fresh listener
                // instead of sending keep-alives to this one.
                mPushListenerThread = null;
                if (pushClient != null)
                    pushClient.disconnect();

                engine.processPushConnectionEvent(isConnected);
            }
        } // handlePushConnectionEvent

        public void handlePushMessage(final String pushMessageBody)
        {
            try
            {
                // Any parse or processing exception is logged together with the raw body and is
                // not passed on, so one bad message does not stop the listener.
                TaxiButtonResponse.PushMessage msg = TaxiButtonResponse.PushMessage.parseXML(pushMessageBody);
                engine.processPushMessage(msg);
            }
            catch (Exception t)
            {
                Log.v(TAG, "pushMessageBody=" + pushMessageBody);
                Log.e(TAG, "handlePushMessage", t);
            }
        } // handlePushMessage

    }  // PushListener

    private class MyBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            Log.i(TAG, "MyBroadcastReceiver.onReceive intent=" + intent);
            final String action = intent.getAction();
            // Battery broadcasts only have their extras logged; every key and value is written
            // out.
            if (android.content.Intent.ACTION_BATTERY_CHANGED.equals(action))
            {
                final Bundle bundle = intent.getExtras();
                final Set<String> set = bundle.keySet();
                final Iterator<String> it = set.iterator();
                while (it.hasNext())
                {
                    final String key = it.next();
                    final Object value = bundle.get(key);
                    Log.i(TAG, "'" + key + "'='" + value + "'");
                }
            }
            else if (PUSH_ALIVE_ACTION.equals(action))
            {
                // The keep-alive is routed through startService so that onStart, on the service's
                // main thread, sends it; the alarm is re-armed here regardless of whether it
                // succeeds.
                final Intent syncIntent = new Intent(TaxiService.this, TaxiService.class);
                syncIntent.setAction(Intent.ACTION_SYNC);
                startService(syncIntent);
                startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
            }
        }
    }

    public void startKeepAliveTimer(final long delay)
    {
        Log.i(TAG, "startKeepAliveTimer delay=" + delay);

        final AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        // One PendingIntent is built and kept; FLAG_UPDATE_CURRENT reuses a matching intent that
        // already exists.
        if (pushKeepAliveAlarmIntent == null)
        {
            final Intent intent = new Intent(PUSH_ALIVE_ACTION);

            pushKeepAliveAlarmIntent = PendingIntent.getBroadcast(this, PUSH_KEEP_ALIVE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Example: with delay 600000 at an elapsed realtime of 1000000, the alarm fires at
        // 1600000; setting the same PendingIntent again replaces the earlier alarm, and the WAKEUP
        // type fires even while the device sleeps.
        final long triggerAtTime = SystemClock.elapsedRealtime() + delay;
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pushKeepAliveAlarmIntent);
    } // startKeepAliveTimer

}
