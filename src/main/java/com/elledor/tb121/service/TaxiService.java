/*
 * Runs in the background to send server requests on worker threads and to keep a push connection
 * alive. onCreate gets the shared TaxiApplication engine and, if the user's push flag is set,
 * registers a receiver for the keep-alive action and battery changes and takes a wake lock. Each
 * start either launches a PushListener thread, when none runs and registration data exists, or,
 * for an ACTION_SYNC start, sends a keep-alive through the running listener. Once armed, the alarm
 * broadcasts PUSH_ALIVE_ACTION, which the receiver turns into another ACTION_SYNC start and a new
 * alarm. Sender threads report results to the engine through processServerResponse and
 * parseHTTPResponse.
 */
package com.elledor.tb121.service;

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

import com.elledor.tb121.DataManager;
import com.elledor.tb121.TaxiApplication;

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

	/**
	 * Request code for the alarm PendingIntent; together with the action it identifies which
	 * pending intent is reused.
	 */
	private static final int PUSH_KEEP_ALIVE = 1;
	/**
	 * 1000 * 60 * 10 = 600000 ms; added to elapsedRealtime when the alarm is armed.
	 */
	public static final int PUSH_KEEP_ALIVE_INTERVALL = 1000 * 60 * 10; //10 Minuten
	
	private TaxiApplication engine;
	private MyBroadcastReceiver keepAliveReceiver;
	
	private static final String TAG = "Taxi-eng";
	/**
	 * The same string is used for the receiver filter and the alarm intent, so the alarm broadcast
	 * reaches this service's receiver.
	 */
	private static final String PUSH_ALIVE_ACTION = TaxiService.class.getName();

	/**
	 * Set in doStartTaxiPushClient and cleared on the first reported connection failure; while it
	 * is null, the next onStart tries to start a new listener.
	 */
	private PushListener mPushListenerThread;
	private PendingIntent pushKeepAliveAlarmIntent;

	private static final boolean USE_ALARM_MANAGER = true;
	
	/**
	 * The field initializer runs Dummy, which logs the thread that constructs the service
	 * instance.
	 */
	int dummy = Dummy();
	static int Dummy()
	{
		Log.i(TAG,"dummy c'tor t="+Thread.currentThread());
		return 4;
	}
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG,"onBind t="+Thread.currentThread()+" o="+this);
		// Returning null means clients cannot bind; the service is used only through startService.
		return null;
	}

	
	
    //---called when the service is stopped---
    public void onDestroy() 
    {
		Log.i(TAG,"onDestroy");
		// Copied to a local because handlePushConnectionEvent(false) sets the field to null.
		PushListener listener = mPushListenerThread;
		if( listener != null )
		{
			// Reporting a failure sets the failure flag and disconnects the client; interrupt then
			// wakes the 30 s sleep so the polling loop sees the flag and ends.
			listener.handlePushConnectionEvent(false);
			listener.interrupt();
		}
		// Sender and listener threads keep their own engine reference, so nulling the field does
		// not affect requests still in flight.
		engine.processServiceDestroyed();
		engine = null;
    	super.onDestroy();
    } 

    //---called when the service is created---
    public void onCreate() 
    {
		Log.i(TAG,"onCreate t="+Thread.currentThread()+" o="+this);
    	super.onCreate();
		engine = TaxiApplication.getInstance(this);
		engine.processServiceCreated(this);

		if(engine.getUserData().push)
		{
			registerReceiver();
			engine.setWakeLock(true);
		}
    }
    
    //---called when the service is started---
    public void onStart(Intent intent, int startId) 
    {
		Log.i(TAG,"onStart t="+Thread.currentThread()+" o="+this);
		Log.i(TAG,"intent="+intent+" startId="+startId);

		// the system may restart the service with a null intent
		String action = intent != null ? intent.getAction() : null;
		Log.i(TAG,"action="+action);
    	
    	super.onStart(intent, startId);
		Log.i(TAG,"mPushListenerThread="+mPushListenerThread);
		
		// Wenn der Service nicht gestartet ist, push starten
		if( mPushListenerThread == null )
		{
            // Without registration data no listener is started, and a later start tries again.
            TaxiButtonResponse.AndroidPushRegistrationData pushUserData = engine.getPushRegistrationData();
    		Log.i(TAG,"pushUserData="+pushUserData);
    		
            if( pushUserData != null)
            {
				doStartTaxiPushClient(pushUserData);
            }
		}
		else
		{
			if(Intent.ACTION_SYNC.equals(action))
			{
				// Local copy, because the listener thread can null the field at any time.
				PushListener tmp = mPushListenerThread;
				if( tmp != null )
				{
					// The timer is re-armed only when the keep-alive was sent; on failure this
					// path arms no new alarm.
					boolean success = tmp.sendKeepAlive();
					if( success )
					{
						startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
					}
				}
			}
		}
    }

	//---register a broadcast receiver---
	public void registerReceiver() 
	{
		keepAliveReceiver = new MyBroadcastReceiver();
		IntentFilter f = new IntentFilter(PUSH_ALIVE_ACTION);
		f.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(keepAliveReceiver,f);
	}
	//---unregister the receiver---
	public void unregisterReceiver() 
	{
		unregisterReceiver(keepAliveReceiver);
	}

	public void sendRequest(TaxiApplication.ServerCall serverRequest)
	{
		new Sender(serverRequest).start();
	}
	public void sendHttpRequest(String request,int type)
	{
		// Each call starts a new thread; calls are not queued or limited.
		new HTTPSender(request,type).start();
	}

    private class HTTPSender extends Thread {
    	
    	final String serverRequest;
    	final int type;
    	/**
    	 * Taken when the thread is created, so the thread still reaches the engine after onDestroy
    	 * clears the service's field.
    	 */
    	private final TaxiApplication engine = TaxiService.this.engine;
    	
        public HTTPSender(String request,int type){
            this.serverRequest = request;
            this.type = type;
        }
     
        public void run(){
        	// If any step fails, this placeholder is what parseHTTPResponse receives together with
        	// the type.
        	String responsestring = "noresponse";
    		BufferedReader in = null;
        	try {
        	// Create a new HTTP Client
            HttpClient httpclient = new DefaultHttpClient();
            // Setup the get request
            HttpGet httpget = new HttpGet();
            httpget.setURI(new URI(serverRequest));

            // Execute the request in the client

            HttpResponse response = httpclient.execute(httpget);
            // Grab the response

	           in =  new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
	       	   StringBuffer sb = new StringBuffer("");
	       	   String line = "";
	       	   String NL = System.getProperty("line.separator");
	       	   // Each line is ended again with the platform separator, so a non-empty body always
	       	   // ends with one.
	       	   while ((line = in.readLine()) != null) {
	       	      sb.append(line + NL);
	       	  }
	       	   in.close();
	       	   responsestring = sb.toString();
	          
	           System.out.println(responsestring);
            	}catch (Exception e) { e.printStackTrace(); }
        	 finally
             {
                 if (in != null) {
                     try {
               
                         in.close();
                 
                     } catch (IOException e) {
                         e.printStackTrace();
                     }
                 }
             }
        // Called on success and on failure alike; the engine tells them apart by the string.
        engine.parseHTTPResponse(responsestring,type);

        }}

	
	
    private class Sender extends Thread {
    	
    	final TaxiApplication.ServerCall serverRequest;
    	private final TaxiApplication engine = TaxiService.this.engine;

    	
        public Sender(TaxiApplication.ServerCall serverRequest){
            this.serverRequest = serverRequest;
        }
     
        public void run(){
        
        	// transportError moves forward before each stage, so an exception leaves it naming the
        	// stage that failed; for example, a failure in connect() leaves ERROR_CONNECT.
        	serverRequest.transportError = TaxiApplication.ServerCall.TransportError.GENERAL_ERROR;
        	
        	try{
				
        		serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_PREPARE_REQUEST;
				TaxiButtonRequest.RequestBase request = serverRequest.requestData;
				String urlstring;
				
				String urlsuffix = request.getURL();				
				
				// The "jobs" suffix is replaced by jobs/<token>/status; any other suffix is
				// appended to the base URL as is.
				if(urlsuffix.equals("jobs")){
					Log.d(TAG, "Request equals jobs");
					urlstring = new String(DataManager.strBaseUrl +"jobs/" +DataManager.token +"/status");
				} else {
					urlstring = new String(DataManager.strBaseUrl + urlsuffix);
				}
				
				// the token is not written to the log
				String loggableUrl = urlsuffix.equals("jobs") ? DataManager.strBaseUrl + "jobs/***/status" : urlstring;
				Log.d(TAG, "Url-String mit Token: " +loggableUrl);
				
				URL url = new URL(urlstring );
				Log.i(TAG,"url="+loggableUrl);
				
				// toXML is always called, but a preset xmlstring takes its place as the body.
				String postData = request.toXML();
				
				if( serverRequest.xmlstring != null )
					postData = serverRequest.xmlstring;
				Log.d(TAG,"postData length="+postData.length());

				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_CONNECT;
				
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.connect();
				
				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_TRANSFER;
				OutputStream os = connection.getOutputStream();
				// The body is sent as UTF-8 bytes.
				os.write(postData.getBytes("UTF-8"));
				os.close();

				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_PARSE_RESPONSE;
				InputStream is = connection.getInputStream();
				Log.v(TAG, "connection.getInputStream()");
				
				// A requesttype of ERequestTypeOther means the generic parser is used. Any other value maps into
				// the existing responseData, which must then be non-null.
				if( serverRequest.requesttype == TaxiApplication.ERequestTypeOther )
				{
					
					serverRequest.responseData = TaxiButtonResponse.parseXML(is);
				}
				else
					serverRequest.responseData = serverRequest.responseData.mapXMLResponse(is,serverRequest.requesttype);

				is.close();
				connection.disconnect();

				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.NO_ERROR;
				
        	}catch(Exception e){ Log.e(TAG, "Sender -run" + e); e.printStackTrace(); }

			// Always called, even after an exception; NO_ERROR in transportError marks a full
			// success.
			engine.processServerResponse(serverRequest);
        }
    }
   
    private void doStartTaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData pushUserData)
    {
		Log.i(TAG,"startTaxiPushClient t="+Thread.currentThread());
		// The field is set before the thread starts, so a second onStart does not start another
		// listener.
		mPushListenerThread = new PushListener(pushUserData);
		mPushListenerThread.start();
    }
    
    private class PushListener extends Thread implements TaxiPushClient.TaxiPushListener
    {
    	private TaxiPushClient pushClient;
    	/**
    	 * Becomes true only through a connected event and decides whether run reports a failure
    	 * after setup.
    	 */
    	boolean isConnected;
    	
    	/**
    	 * Lets a failure be reported only once and ends the polling loop in run.
    	 */
    	AtomicBoolean isConnectionFailureReported = new AtomicBoolean();
    	private final TaxiApplication engine = TaxiService.this.engine;

		final TaxiButtonResponse.AndroidPushRegistrationData pushUserData;
    	
    	PushListener(TaxiButtonResponse.AndroidPushRegistrationData pushUserData)
    	{
    		this.pushUserData = pushUserData;
    	}

    	boolean sendKeepAlive()
    	{
    		boolean success = false;
    		// Returns false while the client has not been built yet.
    		TaxiPushClient tmp = pushClient;
    		if( tmp != null )
    			success = pushClient.sendKeepAlive();
    		return success;
    	}
    	
		@Override
		public void run()
		{
			try
			{
				// The listener passes itself, so the client reports through
				// handlePushConnectionEvent and handlePushMessage.
				pushClient = new TaxiPushClient(pushUserData, this);
			} catch (XMPPException e)
			{
				Log.e(TAG,"PushListener -run" + e);
				e.printStackTrace();
			}catch(Exception e)
			{ 
				Log.e(TAG,"PushListener -run" + e); e.printStackTrace();
			}
			finally {
				Log.i(TAG,"PushListener -run finally t="+Thread.currentThread());
				// If no connected event has arrived by now, including when the constructor threw,
				// a failure is reported, which also stops the loop below.
				if( ! isConnected )
					handlePushConnectionEvent(false);
			}
	
			try
			{
				long lct = SystemClock.currentThreadTimeMillis();
				long lrt = SystemClock.elapsedRealtime();
				long lut = SystemClock.uptimeMillis();
				// The thread stays alive until a failure is reported, waking every 30 s and
				// logging how far three clocks have moved since the loop began.
				while(!isConnectionFailureReported.get())
				{
					Log.i(TAG,"DbgPolling: isConnectionFailureReported="+isConnectionFailureReported+" t="+Thread.currentThread());
					long ct = SystemClock.currentThreadTimeMillis();
					long rt = SystemClock.elapsedRealtime();
					long ut = SystemClock.uptimeMillis();
					Log.v(TAG,"ct="+(ct-lct)+" rt="+(rt-lrt)+" ut="+(ut-lut));
					try
					{
						// An interrupt only cuts the sleep short; the loop then checks the flag
						// again.
						Thread.sleep(30000);
					} catch (InterruptedException e)
					{
					}
				}
			}
			finally {
				Log.i(TAG,"DbgPolling: ende mPushListenerThread="+mPushListenerThread+" t="+Thread.currentThread());
			}

			
		}



		@Override
		public void handlePushConnectionEvent(boolean isConnected)
		{
			Log.i(TAG,"handlePushConnectionEvent="+isConnected);
			// Connected events go to the engine each time; failures only the first time.
			if( isConnected )
			{
				this.isConnected = isConnected;
    			engine.processPushConnectionEvent(isConnected);
			}
			//Verbindungsfehler immer nur ein Mal melden!
			else if(!isConnectionFailureReported.getAndSet(true))
			{
				// Clearing the field lets the next onStart build a new listener.
				mPushListenerThread = null;
				
				if( pushClient != null )
					pushClient.disconnect();
				
				engine.processPushConnectionEvent(isConnected);
			}
		}

		@Override
		public void handlePushMessage(String message)
		{
			try
			{
				TaxiButtonResponse.PushMessage msg = null;
    			// A message that fails to parse is logged with its raw body and dropped.
    			msg = TaxiButtonResponse.PushMessage.parseXML(message);
    			engine.processPushMessage(msg);
			}catch(Exception e){
				Log.v(TAG,"pushMessageBody="+message);
				Log.e("Taxi-eng", "handlePushMessage", e);
			}
		}
    }

    
    public void startKeepAliveTimer(long delay)
    {
		Log.i(TAG,"startKeepAliveTimer delay="+delay);

		if( USE_ALARM_MANAGER )
		{
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE); 
	    	// The PendingIntent is made once and reused, so each set replaces the alarm already
	    	// pending instead of adding another.
	    	if( pushKeepAliveAlarmIntent == null )
	    	{
	    		Intent i1 = new Intent(PUSH_ALIVE_ACTION); 
	            pushKeepAliveAlarmIntent = PendingIntent.getBroadcast(this, PUSH_KEEP_ALIVE,i1, PendingIntent.FLAG_UPDATE_CURRENT);
	    	}
	        // elapsedRealtime is the time since boot, System.currentTImeMillis wird durch NTP verändert/korrigiert
	        long triggerAtTime = SystemClock.elapsedRealtime() + delay;
	        // ELAPSED_REALTIME_WAKEUP wakes the device; with delay 600000 the broadcast comes ten
	        // minutes of elapsed time later, sleep included.
	        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pushKeepAliveAlarmIntent);
		}
    }
    private class MyBroadcastReceiver extends BroadcastReceiver 
    {
    	@Override 
    	public void onReceive(Context context, Intent intent) 
    	{ 
    		Log.i(TAG,"MyBroadcastReceiver.onReceive intent="+intent);
    		String action = intent.getAction();
    		// Battery broadcasts are only logged, key by key.
    		if( Intent.ACTION_BATTERY_CHANGED.equals(action))
    		{
				Bundle extras = intent.getExtras();
				Set<String> keys = extras.keySet();
				for (String key : keys)
				{
					Object value = extras.get(key);
					Log.i(TAG,"'"+key+"'='"+value+"'");
				}
    		}
    		else if ( PUSH_ALIVE_ACTION.equals(action))
    		{
    			if( USE_ALARM_MANAGER )
    			{
    		    	// Goes through startService so the keep-alive is handled by onStart's
    		    	// ACTION_SYNC branch.
    		    	Intent i1 = new Intent(TaxiService.this, TaxiService.class);
    		    	i1.setAction(Intent.ACTION_SYNC);
    	        	startService(i1);
    	        	// Re-armed here whether or not the keep-alive succeeds; onStart arms it again
    	        	// on success, and that later set replaces this one.
    	        	startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
    			}
        	}
			
    	}

    }
}
