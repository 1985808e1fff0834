/*
 * An Android service that runs server traffic on background threads and keeps a push connection
 * alive with an alarm-driven keep-alive cycle. sendRequest starts a Sender thread that POSTs
 * request XML and hands the filled ServerCall to the engine's processServerResponse;
 * sendHttpRequest starts an HTTPSender that GETs a URL and passes the body text to
 * parseHTTPResponse. onCreate obtains the TaxiApplication engine, and when the user's push flag is
 * set it registers the receiver and takes a wake lock. onStart starts a PushListener when
 * mPushListenerThread is null, or on ACTION_SYNC sends a keep-alive and rearms the alarm. The
 * alarm broadcast restarts the service with ACTION_SYNC, which closes the cycle.
 */
package com.elledor.tb24.service;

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

import com.elledor.tb24.DataManager;
import com.elledor.tb24.TaxiApplication;
import com.elledor.tb24.TaxiApplication.ServerCall;
import com.elledor.tb24.service.TaxiButtonResponse.AndroidPushRegistrationData;
import com.elledor.tb24.service.TaxiButtonResponse.PushMessage;
import com.elledor.tb24.service.TaxiPushClient.TaxiPushListener;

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

    // Tag für Logging
    private static final String TAG ="Taxi-eng";

	private static final boolean USE_ALARM_MANAGER = true;

	/**
	 * The class name doubles as the broadcast action string, so the alarm intent and the receiver
	 * filter match on the same value.
	 */
	private static final String PUSH_ALIVE_ACTION = TaxiService.class.getName();
	/**
	 * 1000 * 60 * 10 = 600000 ms, used as the delay from now until the next keep-alive alarm.
	 */
	public static final int PUSH_KEEP_ALIVE_INTERVALL = 1000 * 60 * 10;	// alle 10 Minuten ein KeepAlive senden

	private TaxiApplication engine;

	private MyBroadcastReceiver keepAliveReceiver;

	// Dummy für Debuggen/Profilieren
	int dummy = Dummy();
	
	/**
	 * Logs which thread runs the instance field initializer and returns 4 into dummy.
	 */
	static int Dummy(){
        Log.i(TAG,"dummy c'tor t="+Thread.currentThread());
		
		return 4;
	}

	
	/**
	 * Worker thread for one ServerCall; its engine field is copied at construction, so it keeps
	 * that reference even if onDestroy later nulls the service's field.
	 */
	private class Sender extends Thread {
		final TaxiApplication.ServerCall serverRequest;
		final TaxiApplication engine = TaxiService.this.engine;

		public Sender( TaxiApplication.ServerCall serverRequest) {
			super();
			this.serverRequest = serverRequest;
		}

		@Override
		public void run() {
			// transportError is advanced before each stage, so when an exception escapes the value
			// left behind names the failed stage (prepare, connect, transfer or parse); only a
			// full run reaches NO_ERROR.
			serverRequest.transportError = ServerCall.TransportError.GENERAL_ERROR;
			try {
				serverRequest.transportError = ServerCall.TransportError.ERROR_PREPARE_REQUEST; 

				// Basis-URL aus DataManager; bei "jobs" wird der Token in die URL eingefügt
				
				String urlstring;
				TaxiButtonRequest.RequestBase request = serverRequest.requestData;
				String urlsuffix = request.getURL();
				
				// With base B and token T, the suffix "jobs" yields B + "jobs/" + T + "/status";
				// any other suffix is appended to B unchanged.
				if (urlsuffix.equals("jobs")){
					Log.d(TAG,"Request equals jobs");

					urlstring = new String(DataManager.strBaseUrl + "jobs/" + DataManager.token + "/status");
				} else {
					urlstring = new String(DataManager.strBaseUrl + urlsuffix);
				}
				
				Log.d(TAG,"Url-String mit Token: " + urlstring);
				
				URL url = new URL( urlstring);
				
				Log.i(TAG,"url=" + url);
				
				String data;

				// POST Parameter aufbauen
				data = request.toXML();
				
				// A preset xmlstring overrides the XML serialized from requestData, although toXML
				// is still called first.
				if ( serverRequest.xmlstring != null)
					data = serverRequest.xmlstring;

				Log.d(TAG,"postData length: " + data.length());

				serverRequest.transportError = ServerCall.TransportError.ERROR_CONNECT;
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				connection.setDoOutput(true);

				connection.connect();

				serverRequest.transportError = ServerCall.TransportError.ERROR_TRANSFER;
				// The request body must be written and the stream closed before getInputStream,
				// which waits for the server's reply.
				OutputStream os = connection.getOutputStream();
				os.write(data.getBytes("UTF-8"));
				os.close();

				serverRequest.transportError = ServerCall.TransportError.ERROR_PARSE_RESPONSE;
/*
 * Parsen der Response
 */
				InputStream is = connection.getInputStream();

				
				Log.v(TAG,"connection.getInputStream()");
				
				// With requesttype ERequestTypeOther the response is parsed generically; otherwise it
				// is mapped into the existing responseData, which must already be set.
				if ( serverRequest.requesttype == TaxiApplication.ERequestTypeOther)
					serverRequest.responseData = TaxiButtonResponse.parseXML(is);
				else
					serverRequest.responseData = serverRequest.responseData.mapXMLResponse(is, serverRequest.requesttype);

				is.close();
				connection.disconnect();

				serverRequest.transportError = ServerCall.TransportError.NO_ERROR;

			} catch (Exception e) {
				Log.e(TAG,"Sender -run" + e);
				e.printStackTrace();
			}

			// Called after the try in every case, including failure, so each sendRequest produces
			// exactly one callback on this worker thread, with transportError reporting the
			// outcome.
			engine.processServerResponse(serverRequest);
		}		
	};

	private class HTTPSender extends Thread {

		final String serverRequest;
		final int type;
		final TaxiApplication engine = TaxiService.this.engine;
		
		public HTTPSender( String request, int type) {
			super();
			this.serverRequest = request;
			this.type = type;
		}

		@Override
		public void run() {
			
            BufferedReader br = null;
            // Stays "noresponse" when the GET fails, so parseHTTPResponse still receives a value
            // together with the type.
            String responsestring ="noresponse" ;

			
			try {
	            HttpClient httpClient = new DefaultHttpClient();
	            HttpGet httpGet= new HttpGet();
		    
	            httpGet.setURI(new URI(serverRequest));
	        
	            HttpResponse response = httpClient.execute(httpGet);
	        
	            br = new BufferedReader(
	                            new InputStreamReader(response.getEntity().getContent()));
	
	           StringBuffer sb = new StringBuffer("");
	            String line="";
	            String NL = System.getProperty("line.separator");
	            while ((line = br.readLine()) != null) {
	                // Every line, the last one included, gets the platform line separator
	                // appended, so a non-empty body ends with one.
	                sb.append(line+NL);
	            }
	            br.close();
	            
	            String page = sb.toString();
	            responsestring = page;
	            
	            //printing response
	            System.out.println(page);
	             
        } catch (Exception e) {
	        	e.printStackTrace();
	        } finally {
	            if (br != null) {
	                try {
	                    br.close();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	        }

        	engine.parseHTTPResponse(responsestring,type);
        	
		}
		
	};


	/**
	 * Each call starts its own thread with no queue, so replies to concurrent requests can arrive
	 * in any order.
	 */
	public void sendRequest(ServerCall serverRequest) {

		new Sender(serverRequest).start();
	}
	
	public void sendHttpRequest(String request, int type) {

		new HTTPSender(request, type).start();
	}

	
	private PushListener mPushListenerThread;
	private PendingIntent pushKeepAliveAlarmIntent;

	/**
	 * Creates a TaxiPushClient with itself as listener, then stays alive polling until a
	 * connection failure is reported; its callbacks forward connection state and parsed messages
	 * to the engine.
	 */
	private class PushListener extends Thread implements TaxiPushListener {
		final AndroidPushRegistrationData pushUserData;
		final TaxiApplication engine = TaxiService.this.engine;
		private TaxiPushClient pushClient;
		boolean isConnected;
		/**
		 * Set once by the first failure event; getAndSet makes the disconnect and the engine
		 * notification happen only once, even if both the client and run's finally report failure.
		 */
		AtomicBoolean isConnectionFailureReported = new AtomicBoolean();
		
		PushListener(AndroidPushRegistrationData pushUserData) {
			super();
			this.pushUserData = pushUserData;
		}
		
		boolean sendKeepAlive() {
			// Returns false while the client is unset, for example when its construction threw.
			return pushClient != null ? pushClient.sendKeepAlive() : false;
		}

		@Override
		public void run() {
			try {
				pushClient = new TaxiPushClient( pushUserData, this);
				
				
			}catch ( XMPPException e) {
				Log.e(TAG,"PushListener -run" + e);
				e.printStackTrace();
			}
			catch ( Exception e) {
				Log.e(TAG,"PushListener -run" + e);
				e.printStackTrace();
			}
			finally {
				Log.i(TAG,"PushListener -run finally t="+Thread.currentThread());
				// When construction threw, or returned without a connected event, failure is
				// reported here so the engine learns of it and the service field is cleared.
				if ( !isConnected)
					handlePushConnectionEvent(false);
			}

            // Reference times for the debug log, which prints elapsed thread, realtime and uptime
            // differences on each poll.
            long lct = SystemClock.currentThreadTimeMillis();
            long lrt = SystemClock.elapsedRealtime();
            long lut = SystemClock.uptimeMillis();
            
			try {
				// The thread ends at most about 30 s after a failure is reported; an interrupt
				// only shortens the current sleep, after which the flag is checked again.
				while ( !isConnectionFailureReported.get()) {
			        Log.i(TAG,"DbgPolling: isConnectionFailureReported="+isConnectionFailureReported+" t="+Thread.currentThread());
		            long ct = SystemClock.currentThreadTimeMillis();
		            long rt = SystemClock.elapsedRealtime();
		            long ut = SystemClock.uptimeMillis();
		            Log.v(TAG,"ct="+(ct-lct)+" rt="+(rt-lrt)+" ut="+(ut-lut));
		            
					try {
						sleep( 1000*30);
					} catch (InterruptedException e) {

					}
				}
			} finally {
		        Log.i(TAG,"DbgPolling: ende mPushListenerThread="+mPushListenerThread+" t="+Thread.currentThread());
				
			}
			
		}

		@Override
		public void handlePushConnectionEvent( boolean on) {

			Log.i(TAG,"handlePushConnectionEvent="+on);
			
			if ( on) {
				isConnected = true;

				engine.processPushConnectionEvent( on);
			} else if ( !isConnectionFailureReported.getAndSet( true)) {

				// Clearing the shared field lets the next onStart create a fresh listener.
				mPushListenerThread = null;
				if ( pushClient != null)
					pushClient.disconnect();

				
				engine.processPushConnectionEvent( on);
			}
		}

		@Override
		public void handlePushMessage( String pushMessageBody) {

			try {
				// A body that fails to parse is logged and dropped; nothing reaches the engine.
				PushMessage pushMessage = TaxiButtonResponse.PushMessage.parseXML( pushMessageBody);
				engine.processPushMessage( pushMessage);
			} catch (Exception e) {
				Log.v(TAG,"pushMessageBody=" + pushMessageBody);
				Log.e(TAG,"handlePushMessage", e);
			}
		}

	}

	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG,"MyBroadcastReceiver.onReceive intent="+intent);
			
			String action = intent.getAction();

			// Battery changes only have their extras logged; the method returns before the
			// keep-alive handling.
			if ( Intent.ACTION_BATTERY_CHANGED.equals( action)) {
				Bundle extras = intent.getExtras();
				Set<String> keys = extras.keySet();
				for (String key : keys) {
					Object value = extras.get(key);
					Log.i(TAG,"'"+key+"'='"+value+"'");
					
				}
				return;
			}

			// On the keep-alive alarm the service is started again with ACTION_SYNC, so onStart
			// sends the keep-alive, and the alarm is rearmed regardless of whether that send
			// succeeds.
			if ( PUSH_ALIVE_ACTION.equals( action)) {
				
				Intent i1 = new Intent(TaxiService.this, TaxiService.class);
				i1.setAction( Intent.ACTION_SYNC);
				startService( i1);

				startKeepAliveTimer( PUSH_KEEP_ALIVE_INTERVALL);
			}

		}
		
	}
	
	public void registerReceiver() {

		keepAliveReceiver = new MyBroadcastReceiver();
		// One filter covers both the keep-alive alarm action and battery changes.
		IntentFilter f = new IntentFilter( PUSH_ALIVE_ACTION);
		f.addAction( Intent.ACTION_BATTERY_CHANGED);
		registerReceiver( keepAliveReceiver, f);

	}
	public void unregisterReceiver() {

		// keepAliveReceiver is only set by registerReceiver, so this call pairs with an earlier
		// registration.
		unregisterReceiver( keepAliveReceiver);
	}
	
	/**
	 * Request code for the keep-alive PendingIntent.
	 */
	private static final int PUSH_KEEP_ALIVE = 1;
	
	private void doStartTaxiPushClient(AndroidPushRegistrationData pushUserData) {
		Log.i(TAG,"startTaxiPushClient t="+Thread.currentThread());
		
		mPushListenerThread = new PushListener(pushUserData);
		mPushListenerThread.start();
		
	}

	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG,"onBind t="+Thread.currentThread()+" o="+this);
        
		// Returning null means clients cannot bind; the service is driven through startService
		// intents.
		return null;
	}

	@Override
	public void onDestroy() {
		
        Log.i(TAG,"onDestroy");

        // The engine is notified before the field is nulled, because it is needed for that call.
        engine.processServiceDestroyed();
        
        engine = null;

        super.onDestroy();
	}

	@Override
	public void onCreate() {
        Log.i(TAG,"onCreate t="+Thread.currentThread()+" o="+this);

        super.onCreate();

        // engine must be set here, since onStart dereferences it.
        engine = TaxiApplication.getInstance( this);

        engine.processServiceCreated( this);

        if ( USE_ALARM_MANAGER) {

			// Only with push enabled is the keep-alive receiver registered and the wake lock
			// taken.
			if ( engine.getUserData().push) {
				registerReceiver();

				engine.setWakeLock( true);
			}

        }

	}
	
	@Override
	public void onStart(Intent intent, int startId) {
        Log.i(TAG,"onStart t="+Thread.currentThread()+" o="+this);
        Log.i(TAG,"intent="+intent+" startId="+startId);
        Log.i(TAG,"action="+(intent != null ? intent.getAction() : null));

        super.onStart(intent, startId);
		
        Log.i(TAG,"mPushListenerThread="+mPushListenerThread);
        // Null means that no listener has been started yet or that the last one reported failure.
        if ( mPushListenerThread == null) {
			// service ist neu gestartet, den push-listener starten.
			// Voraussetzung: push service ist registriert

			AndroidPushRegistrationData pushUserData = engine.getPushRegistrationData();
			
            Log.i(TAG,"pushUserData="+pushUserData);
			
			if ( pushUserData != null) {
				doStartTaxiPushClient( pushUserData);
			}

        } else
        	if ( intent != null && Intent.ACTION_SYNC.equals( intent.getAction())) {
        		// A local copy is read because the listener thread may null the field
        		// concurrently.
        		PushListener tmp = mPushListenerThread;
				if ( tmp != null) {
					boolean success = tmp.sendKeepAlive();
					if ( success)
						startKeepAliveTimer( PUSH_KEEP_ALIVE_INTERVALL);
				}
        	}
		
	}
	
	public void startKeepAliveTimer( long intervall) {
		Log.i(TAG,"startKeepAliveTimer delay="+intervall);

		AlarmManager am = (AlarmManager) getSystemService( Context.ALARM_SERVICE);
		// The PendingIntent is built once and reused; because set gets the same PendingIntent, it
		// replaces any pending alarm instead of adding a second one.
		if ( pushKeepAliveAlarmIntent == null) {

	    	Intent i1 = new Intent(PUSH_ALIVE_ACTION);
			pushKeepAliveAlarmIntent = PendingIntent.getBroadcast( this, PUSH_KEEP_ALIVE, i1, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		// With elapsedRealtime at 5000 and an interval of 600000, the alarm fires at 605000;
		// ELAPSED_REALTIME_WAKEUP wakes the device to deliver it.
		long triggerAtTime = SystemClock.elapsedRealtime() + intervall;
		am.set( AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pushKeepAliveAlarmIntent);
		
	}

}
