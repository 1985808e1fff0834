/*
 * Android service that holds a push connection on a background thread and sends server requests on
 * short-lived worker threads, handing every result to the application object kept in engine.
 * onCreate binds engine and, when push is enabled, registers a receiver and takes a wake lock. The
 * first onStart starts a PushListener when registration data exists. After that, a repeating alarm
 * broadcasts PUSH_ALIVE_ACTION, the receiver restarts the service with ACTION_SYNC, and onStart
 * sends a keep-alive. onDestroy nulls engine so threads that finish late skip their callback.
 */
package com.elledor.tb35.service;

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

import com.elledor.tb35.DataManager;
import com.elledor.tb35.TaxiApplication;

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

public class TaxiService extends Service
{
	private static final String TAG="Taxi-eng";
	
	/**
	 * Because this is always true, startKeepAliveTimer always arms the AlarmManager alarm.
	 */
	private static final boolean USE_ALARM_MANAGER = true;
	
	/**
	 * One action string, the class's full name, serves both the alarm intent and the receiver
	 * filter, so the two always match.
	 */
	private static final String PUSH_ALIVE_ACTION = TaxiService.class.getName();
	
	/**
	 * XMPP-Keepalive-Intervall in Millisekunden, Standard: 600 (= 10 min)
	 */
	public static final int PUSH_KEEP_ALIVE_INTERVALL = 600*1000;

	/**
	 * Created on the first startKeepAliveTimer call and kept, so later calls and onDestroy address
	 * the same alarm.
	 */
	private PendingIntent pushKeepAliveAlarmIntent;
	/**
	 * Request code of the pending intent; with FLAG_UPDATE_CURRENT, repeated calls reuse one
	 * pending intent instead of adding more.
	 */
	private static final int PUSH_KEEP_ALIVE = 1;
	
	/**
	 * Set in onCreate and nulled in onDestroy; worker threads copy it to a local and check for
	 * null before calling back.
	 */
	private TaxiApplication engine;
	/**
	 * Null means no listener is running; both onDestroy and the first reported connection failure
	 * clear it, so the next onStart can create a new one.
	 */
	private PushListener mPushListenerThread;
	private MyBroadcastReceiver keepAliveReceiver;
	
	//temporärer Debugkram
	int dummy = Dummy();
	/**
	 * Runs once per instance through the field initializer above and logs which thread builds the
	 * service.
	 */
	static int Dummy()
	{
		Log.i(TAG, "dummy c'tor t="+Thread.currentThread());
		return 4;
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		Log.i(TAG, "onBind t="+Thread.currentThread()+" o="+this);
		// Returning null refuses binding, so the service is driven only through startService
		// intents.
		return null;
	}
	@Override
	public void onDestroy()
	{
		Log.i(TAG, "onDestroy");
		// The field is cleared before teardown; setting the failure flag ends the listener's
		// polling loop and makes any later failure callback a no-op through getAndSet.
		PushListener listener = mPushListenerThread;
		mPushListenerThread = null;
		if (listener != null)
		{
			listener.isConnectionFailureReported.set(true);
			TaxiPushClient client = listener.pushClient;
			if (client != null)
				client.disconnect();
			listener.interrupt();
		}
		// Only present if startKeepAliveTimer has run at least once.
		if (pushKeepAliveAlarmIntent != null)
			((AlarmManager)getSystemService(Context.ALARM_SERVICE)).cancel(pushKeepAliveAlarmIntent);
		engine.processServiceDestroyed();
		engine = null;
		super.onDestroy();
	}
	
	@Override
	public void onCreate()
	{
		Log.i(TAG, "onCreate t="+Thread.currentThread()+" o="+this);
		super.onCreate();
		
		engine = TaxiApplication.getInstance(this);
		engine.processServiceCreated(this);
		
		// The receiver and wake lock are only set up when the user data has push enabled.
		if (engine.getUserData().push)
		{
			registerReceiver();
			engine.setWakeLock(true);
		}
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		Log.i(TAG, "onStart t="+Thread.currentThread()+" o="+this);
		Log.i(TAG, "intent="+intent+" startId="+startId);
		Log.i(TAG, "action="+(intent != null ? intent.getAction() : null));
		super.onStart(intent, startId);
		Log.i(TAG, "mPushListenerThread="+mPushListenerThread);
		// Only the first start creates the listener; while one exists, only ACTION_SYNC intents do
		// anything.
		if (mPushListenerThread == null)
		{
			TaxiButtonResponse.AndroidPushRegistrationData pushUserData = engine.getPushRegistrationData();
			Log.i(TAG, "pushUserData="+pushUserData);
			if (pushUserData != null)
				doStartTaxiPushClient(pushUserData);
		}
		else if ( intent != null && Intent.ACTION_SYNC.equals( intent.getAction() ) )
		{
			PushListener tmp = mPushListenerThread; 
			if (tmp != null)
			{
				// The alarm is re-armed here only when the keep-alive succeeded; sendKeepAlive
				// gives false while no push client exists yet.
				boolean success = tmp.sendKeepAlive();
				if (success)
					startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
			}
		}
	}
		
	public void registerReceiver()
	{
		keepAliveReceiver = new MyBroadcastReceiver();
		// Both actions reach MyBroadcastReceiver; battery broadcasts are only logged.
		IntentFilter f = new IntentFilter(PUSH_ALIVE_ACTION);
		f.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(keepAliveReceiver, f);
	}
	
	public void unregisterReceiver()
	{
		unregisterReceiver(keepAliveReceiver);
	}
	
	public void sendRequest(TaxiApplication.ServerCall serverRequest)
	{
		// Each request gets its own thread, so the engine callback runs on that worker thread, not
		// the main thread.
		new Sender(serverRequest).start();
	}
	
	public void sendHttpRequest(String request, int type)
	{
		new HTTPSender(request, type).start();
	}
		
	
	
	
	//+++ nun folgt interner Netzwerkkram +++
	
	private class PushListener extends Thread implements TaxiPushClient.TaxiPushListener
	{
		/**
		 * pushUserData is fixed at construction; isConnectionFailureReported is atomic because
		 * onDestroy on the main thread and the connection callbacks can both set it.
		 */
		final TaxiButtonResponse.AndroidPushRegistrationData pushUserData;
		private TaxiPushClient pushClient;
		boolean isConnected;
		AtomicBoolean isConnectionFailureReported = new AtomicBoolean();
		
		PushListener(TaxiButtonResponse.AndroidPushRegistrationData pushUserData)
		{
			this.pushUserData = pushUserData;
		}
		
		boolean sendKeepAlive()
		{
			TaxiPushClient tmp = pushClient;
			return (tmp != null) ? pushClient.sendKeepAlive() : false;
		}
		
		@Override
		public void run()
		{
			try
			{
				// The constructor receives this listener, so connection events can arrive before
				// it returns; if it throws, pushClient stays null.
				pushClient = new TaxiPushClient(pushUserData, this);				
			}
			catch (XMPPException e)
			{
				Log.e(TAG, "PushListener -run"+e);
				e.printStackTrace();
			}
			catch (Exception e)
			{
				Log.e(TAG, "PushListener -run"+e);
				e.printStackTrace();
			}
			finally
			{
				Log.i(TAG, "PushListener -run finally t="+Thread.currentThread());
				// If no connected event came in, by error or otherwise, a failure is reported,
				// which the flag limits to one report.
				if (!isConnected)
					handlePushConnectionEvent(false);
			}
			
			try
			{
				long lct = android.os.SystemClock.currentThreadTimeMillis();
				long lrt = android.os.SystemClock.elapsedRealtime();
				long lut = android.os.SystemClock.uptimeMillis();
				// Keeps the thread alive by polling every 30 s until a failure is reported,
				// logging how far three clocks advanced since start; an interrupt from onDestroy
				// only cuts the sleep short, after which the flag is checked again.
				while (!isConnectionFailureReported.get())
				{
					Log.i(TAG, "DbgPolling: isConnectionFailureReported="+isConnectionFailureReported+" t="+Thread.currentThread());
					long ct = android.os.SystemClock.currentThreadTimeMillis();
					long rt = android.os.SystemClock.elapsedRealtime();
					long ut = android.os.SystemClock.uptimeMillis();
					Log.v(TAG, "ct="+(ct-lct)+" rt="+(rt-lrt)+" ut="+(ut-lut));
					try
					{
						Thread.sleep(30*1000);
					}
					catch (InterruptedException e)
					{
					}
				}
			}
			finally
			{
				Log.i(TAG, "DbgPolling: ende mPushListenerThread="+mPushListenerThread+" t="+Thread.currentThread());
			}
			
		}

		@Override
		public void handlePushConnectionEvent(boolean isConnected)
		{
			Log.i(TAG, "handlePushConnectionEvent="+isConnected);
			if (isConnected)
			{
				this.isConnected = true;
				TaxiApplication eng = engine;
				if (eng != null)
					eng.processPushConnectionEvent(isConnected);
			}
			else
			{
				// getAndSet lets only the first failure pass, so disconnect and the engine notice
				// run once, even if onDestroy and the client report concurrently.
				if (!isConnectionFailureReported.getAndSet(true))
				{
					mPushListenerThread = null;
					if (pushClient != null)
						pushClient.disconnect();
					TaxiApplication eng = engine;
					if (eng != null)
						eng.processPushConnectionEvent(isConnected);
					
				}
			}
		}
		
		@Override
		public void handlePushMessage(String message)
		{
			try
			{
				// A message that fails to parse or process is logged with its body and dropped.
				TaxiButtonResponse.PushMessage msg = TaxiButtonResponse.PushMessage.parseXML(message);
				
				engine.processPushMessage(msg);
			}
			catch (Exception e)
			{
				Log.v(TAG, "pushMessageBody="+message);
				Log.e(TAG, "handlePushMessage", e);
			}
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
			// transportError is advanced before each phase, so after an exception it names the
			// phase that failed; for example, if openConnection throws, it stays ERROR_CONNECT.
			serverRequest.transportError = TaxiApplication.ServerCall.TransportError.GENERAL_ERROR;
			try
			{						
				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_PREPARE_REQUEST;
				TaxiButtonRequest.RequestBase request = serverRequest.requestData;
				String urlsuffix = request.getURL();
				String urlstring;
				// The "jobs" suffix is rewritten to base URL + "jobs/" + token + "/status"; any
				// other suffix is appended to the base URL as is.
				if (urlsuffix.equals("jobs"))
				{
					Log.d(TAG, "Request equals jobs");
					urlstring = new String(DataManager.strBaseUrl + "jobs/" + DataManager.token + "/status");
				}
				else
				{
					urlstring = new String(DataManager.strBaseUrl+urlsuffix);
				}
				// the full URL may carry the token, so only the suffix is logged
				Log.d(TAG, "Url-Suffix: " + urlsuffix);
				URL url = new URL(urlstring);
				Log.i(TAG, "url host="+url.getHost());
				
				
				String postData = request.toXML();
				// A preset xmlstring replaces the body generated from the request data.
				if (serverRequest.xmlstring !=null) postData = serverRequest.xmlstring; 
				Log.d(TAG, "postData length: "+postData.length());
				
				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_CONNECT;				
				
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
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
				// A requesttype of ERequestTypeOther selects the generic parser. Any other value calls
				// mapXMLResponse on the existing responseData, which must then already be set.
				if ( serverRequest.requesttype == TaxiApplication.ERequestTypeOther)
				  serverRequest.responseData = TaxiButtonResponse.parseXML(is);
				
				else
				 serverRequest.responseData = serverRequest.responseData.mapXMLResponse(is, serverRequest.requesttype);
				is.close();
				connection.disconnect();
				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.NO_ERROR;
			}
			catch (Exception e)
			{
				Log.e(TAG, "Sender -run"+e);
				e.printStackTrace();
			}
			
			// Runs on success and failure alike; the engine tells them apart by transportError.
			TaxiApplication eng = engine;
			if (eng != null)
				eng.processServerResponse(serverRequest);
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
			BufferedReader in = null;
			// Stays "noresponse" when the GET fails, and the engine is handed that text together
			// with the type.
			String responsestring = "noresponse";
			try {

				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet();
				request.setURI(new URI(serverRequest));
				HttpResponse response = client.execute(request);
				in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				// Every line, the last included, is followed by the platform separator, so the
				// text ends with one.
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
			

			
			TaxiApplication eng = engine;
			if (eng != null)
				eng.parseHTTPResponse(responsestring, type);
		}
	}
	
	private void doStartTaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData pushUserData)
	{
		Log.i(TAG, "startTaxiPushClient t="+Thread.currentThread());
		
		
		mPushListenerThread = new PushListener(pushUserData);
		mPushListenerThread.start();
	}
	
	/**
	* Schedules the keep-alive alarm
	* @param delay time in millisecond to trigger alarm
	*/
	public void startKeepAliveTimer(long delay)
	{
		Log.i(TAG, "startKeepAliveTimer delay="+delay);
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		if(pushKeepAliveAlarmIntent == null)
		{
				// Set unique alarm intent for this service
				Intent i1 = new Intent(PUSH_ALIVE_ACTION);
				pushKeepAliveAlarmIntent = PendingIntent.getBroadcast(this, PUSH_KEEP_ALIVE, i1, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		// The trigger is measured on the elapsed-realtime clock, which counts sleep; with the
		// default delay of 600000 ms the alarm fires ten minutes from now, and
		// ELAPSED_REALTIME_WAKEUP wakes the device for it.
		long triggerAtTime = android.os.SystemClock.elapsedRealtime() + delay;
			
		if(USE_ALARM_MANAGER)
		{
			// Setting an alarm for the same pending intent replaces the previous one, so at most
			// one keep-alive alarm is pending.
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pushKeepAliveAlarmIntent);
		}
	}
	
	private class MyBroadcastReceiver extends BroadcastReceiver
	{
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.i(TAG, "MyBroadcastReceiver.onReceive intent="+intent);
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action))
			{
				// Battery extras are only logged, key by key.
				Bundle extras = intent.getExtras();
				Set<String> keys = extras.keySet();
				for(String key : keys)
				{
					Object value = extras.get(key);
					Log.i(TAG, "'"+key+"'='"+value+"'");
				}
			}
			else if (PUSH_ALIVE_ACTION.equals(action))
			{
				// Send a patch message to server to maintain the connection alive
				Intent i1 = new Intent(TaxiService.this, TaxiService.class);
				i1.setAction(Intent.ACTION_SYNC);
				startService(i1);
				startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);				
			}
		}		
	}
}
