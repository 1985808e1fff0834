/*
 * Runs server requests and plain HTTP GETs on their own threads, and keeps a push connection alive
 * in a background thread. onCreate hands the service to the engine and, when the user has push
 * enabled, registers a broadcast receiver and takes a wake lock. Each start command launches a
 * PushListener if none is running and registration data exists; a start with ACTION_SYNC sends a
 * keep-alive instead. The alarm broadcast restarts the service with ACTION_SYNC and rearms itself,
 * so keep-alives repeat every ten minutes. Worker threads keep their own engine reference and
 * report results to it, and onDestroy stops the receiver, the alarm and the listener before
 * telling the engine.
 */
package com.elledor.tb3.service;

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
import android.text.format.DateUtils;
import android.util.Log;

import com.elledor.tb3.DataManager;
import com.elledor.tb3.TaxiApplication;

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

public class TaxiService extends Service {
	

	/**
	 * If this is true, the keep alive func is being handled by the alarm manager.
	 */
	private static final boolean USE_ALARM_MANAGER = true;
	// receiver for the keep alive alarm and battery broadcasts
	private MyBroadcastReceiver keepAliveReceiver;

	
    private final static String TAG="Taxi-eng";
	/**
	 * Used as the broadcast action for both the alarm intent and the receiver filter, so an alarm
	 * fires into this service's receiver.
	 */
	private static final String PUSH_ALIVE_ACTION=TaxiService.class.getName();
	private static final int PUSH_KEEP_ALIVE=1;
	/**
	 * The cast applies to MINUTE_IN_MILLIS alone: 60000 * 10 = 600000 ms, which fits in an int.
	 */
	public static final int PUSH_KEEP_ALIVE_INTERVALL=(int)DateUtils.MINUTE_IN_MILLIS*10;
	
	/**
	 * The initializer runs on each instance construction and logs the constructing thread.
	 */
	int dummy=Dummy();
	static int Dummy() {
		
		Log.i(TAG, "dummy c'tor t="+Thread.currentThread());
		return 4;
	}
	
	/**
	 * Null means no listener is running. It is set in doStartTaxiPushClient, and cleared both in
	 * onDestroy and by the listener itself when it reports a connection failure.
	 */
	private PushListener mPushListenerThread;
	
	
    private TaxiApplication engine;
    
    public TaxiService() {
    	
    }

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind t="+Thread.currentThread()+
				" o="+this);
		// Returning null means clients can only start this service, not bind to it.
		return null;
	}
	
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		if (keepAliveReceiver != null) {
			unregisterReceiver();
			keepAliveReceiver = null;
		}
		if (pushKeepAliveAlarmIntent != null) {
			((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(pushKeepAliveAlarmIntent);
		}
		// The field is copied to a local because the listener thread may null it at the same time
		// in handlePushConnectionEvent.
		PushListener listener = mPushListenerThread;
		if (listener != null) {
			mPushListenerThread = null;
			// Setting the flag first ends the polling loop, and makes a later failure callback
			// skip its report because getAndSet sees true.
			listener.isConnectionFailureReported.set(true);
			TaxiPushClient client = listener.pushClient;
			if (client != null) client.disconnect();
			// The interrupt wakes the thread from its 30 s sleep, so it rechecks the flag at once
			// instead of up to 30 s later.
			listener.interrupt();
		}
		engine.processServiceDestroyed();
		// Running threads are unaffected because each one copied the engine when it was built.
		engine = null;
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate t="+Thread.currentThread()+
				" o="+this);
		super.onCreate();
		
		engine = TaxiApplication.getInstance(this); 
	
	
		engine.processServiceCreated(this);
		
		// Only the receiver and wake lock are set up here; the alarm is first armed when a
		// keep-alive succeeds or an alarm is received.
		if (engine.getUserData().push) {
			if (USE_ALARM_MANAGER) {
				
				registerReceiver();
				
				engine.setWakeLock(true);
			}
		}
		
    }
	
	
	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "onStart t="+Thread.currentThread()+
				" o="+this);
		Log.i(TAG, "intent="+intent+" startId="+startId);
		
		Log.i(TAG, "action="+(intent != null ? intent.getAction() : null));
		super.onStart(intent, startId);
	
		Log.i(TAG, "mPushListenerThread="+mPushListenerThread);
		// If no registration data is available yet, nothing starts, and the next start command
		// tries again.
		if (mPushListenerThread == null) {
			TaxiButtonResponse.AndroidPushRegistrationData pushUserData = engine.getPushRegistrationData();
			Log.i(TAG, "pushUserData="+pushUserData);
			if (pushUserData != null) {
				doStartTaxiPushClient(pushUserData);
			}
		} else { // mPushListenerThread != null
			if (intent != null && Intent.ACTION_SYNC.equals(intent.getAction())) {
				
				
				// The copy keeps the listener from being nulled by another thread between the
				// check and the call.
				PushListener tmp = mPushListenerThread;
				if (tmp != null) {
					boolean success = tmp.sendKeepAlive(); 					
					if (success) {
						// The alarm is rearmed only when the keep-alive succeeded.
						if (USE_ALARM_MANAGER) startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
					}
				}
			}
		}
	}


	public void registerReceiver() {
		keepAliveReceiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter(PUSH_ALIVE_ACTION);
		// Battery broadcasts are sticky, so registering delivers the current battery state right
		// away; they are only logged.
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(keepAliveReceiver, filter);
	}

	public void unregisterReceiver() {
		unregisterReceiver(keepAliveReceiver);
	}

	private class MyBroadcastReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		Log.i(TAG, "MyBroadcastReceiver.onReceive intent="+intent);
    		String action = intent.getAction();
    		if(Intent.ACTION_BATTERY_CHANGED.equals(action)) {
    			Bundle b = intent.getExtras();
    			Set<String> keys = b.keySet();
    			Iterator<String> j = keys.iterator();
    			while(j.hasNext()) {
    				String key = j.next();
    				Object value = b.get(key);
    			
    				Log.i(TAG, "'"+key+"'='"+value+"'");
    			}
    		}
    		else if (PUSH_ALIVE_ACTION.equals(action)) {
    			// The keep-alive itself runs in onStart through this ACTION_SYNC start.
    			Intent tmp = new Intent(TaxiService.this, TaxiService.class);
    			tmp.setAction(Intent.ACTION_SYNC);
    			startService(tmp);
    			// This rearms regardless of the keep-alive's result. Because both places use the
    			// same PendingIntent, a later set from onStart replaces this alarm rather than
    			// adding one.
    			startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
    		}
    	}
    }
	
	/**
	 * Created lazily by startKeepAliveTimer; onDestroy cancels the alarm only if it was created.
	 */
	private PendingIntent pushKeepAliveAlarmIntent;
	
	
	/**
	 * Each call gets a fresh thread, and the engine is called back on that thread.
	 */
	public void sendRequest(TaxiApplication.ServerCall serverRequest) {
		Sender sender = new Sender(serverRequest);
		
		sender.start();
	}
	public void sendHttpRequest(String request,int type) {
		HTTPSender sender = new HTTPSender(request, type);
		
		sender.start();
	}
	
	private class HTTPSender extends Thread {
		final String serverRequest;
		final int type;
		// Taken at construction, as the service field is cleared in onDestroy.
		final TaxiApplication engine = TaxiService.this.engine;
		
		public HTTPSender(String request, int type) {
			this.serverRequest = request;
			this.type=type;
		}
		
		public void run() {
				
			BufferedReader in = null;
			// If any step throws, this value is what reaches parseHTTPResponse.
			String responsestring="noresponse";
			try {
				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet();
				request.setURI(new URI(serverRequest));
				HttpResponse response = client.execute(request);
				in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				
				StringBuffer sb = new StringBuffer("");
				String line = "";
				
				// Each line gets the platform separator appended, so a body "a\r\nb" becomes
				// "a\nb\n" on Android.
				String NL = System.getProperty("line.separator");
				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}
				in.close();
				responsestring = sb.toString();
				
				System.out.println(responsestring);
				
				
		
			} catch (Exception e) {
				e.printStackTrace();
			} 
			finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Called even after a failure, on the worker thread, with the type passed in
			// unchanged.
			engine.parseHTTPResponse(responsestring, type);
			
			
		}
	}
	private class Sender extends Thread {
		final TaxiApplication.ServerCall serverRequest;
		// Taken at construction, as the service field is cleared in onDestroy.
		final TaxiApplication engine = TaxiService.this.engine;
		
		public Sender(TaxiApplication.ServerCall serverRequest) {
			this.serverRequest = serverRequest;
		}
		
		
		@Override
		public void run() {
		
			
			// transportError is advanced before each stage, so an exception leaves it naming the
			// stage that failed. For example, a failure in getInputStream leaves
			// ERROR_PARSE_RESPONSE, and NO_ERROR is set only after all stages succeed.
			serverRequest.transportError = TaxiApplication.ServerCall.TransportError.GENERAL_ERROR;

			try {
				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_PREPARE_REQUEST;
			
				TaxiButtonRequest.RequestBase request = serverRequest.requestData;
			
				URL url = null;
				
				String urlsuffix = request.getURL();
				
				String urlstring;
				
				if (urlsuffix.equals("jobs")) {
					Log.d(TAG,"Request equals jobs");
					urlstring = new String(DataManager.strBaseUrl+urlsuffix+"/"+DataManager.token+"/status"); // transfer to URI: Baseurl + "jobs/token/status"
				}	
				else
					urlstring = new String(DataManager.strBaseUrl+urlsuffix); // transfer to URI: Baseurl + requested method 	
				

				Log.d(TAG,"Url-Suffix: "+urlsuffix);
				
				url = new URL(urlstring);
				Log.i(TAG, "url host="+url.getHost());
				
				
				String postData = request.toXML();
				// A preset xmlstring replaces the generated body, though toXML is still called.
				if (serverRequest.xmlstring != null) {
					postData = serverRequest.xmlstring;
				}

				Log.d(TAG, "postData length="+postData.length());
				
				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_CONNECT;
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.connect();
				
				
				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_TRANSFER;
				OutputStream os = connection.getOutputStream();
				// The body is sent as UTF-8 bytes in a POST.
				os.write(postData.getBytes("UTF-8"));
				
				
			
				
				os.close();
				
				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_PARSE_RESPONSE;
				InputStream is = connection.getInputStream();
				
				Log.v(TAG, "connection.getInputStream()");
							
				// A requesttype of ERequestTypeOther selects generic parsing. Any other value maps into the
				// existing responseData, which must then be non-null.
				if (serverRequest.requesttype == TaxiApplication.ERequestTypeOther)
					serverRequest.responseData = TaxiButtonResponse.parseXML(is);
				else
					serverRequest.responseData = serverRequest.responseData.mapXMLResponse(is, serverRequest.requesttype);
				
				is.close();
				connection.disconnect();
				
				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.NO_ERROR;
			} catch (Exception e) {
				Log.e(TAG, "Sender -run"+e);
				e.printStackTrace();
			}
			// Always called, including after failure, so the engine must check transportError.
			engine.processServerResponse(serverRequest);
		}
	}
		
	private void doStartTaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData pushUserData) {
		Log.i(TAG, "startTaxiPushClient t="+Thread.currentThread());
		
		mPushListenerThread = new PushListener(pushUserData); 
		mPushListenerThread.start();
	}
	
	/**
	 * Sets a one-shot alarm on the elapsed-realtime clock that wakes the device. For example, a
	 * delay of 600000 fires ten minutes from now, counting time asleep. FLAG_UPDATE_CURRENT with a
	 * fixed request code keeps one PendingIntent, so each call replaces the pending alarm.
	 */
	public void startKeepAliveTimer(long delay) {
		Log.i(TAG, "startKeepAliveTimer delay="+delay);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (pushKeepAliveAlarmIntent == null) {
			Intent intent = new Intent(PUSH_ALIVE_ACTION);
			pushKeepAliveAlarmIntent = PendingIntent.getBroadcast(this, PUSH_KEEP_ALIVE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		long triggerAtTime = SystemClock.elapsedRealtime() + delay;
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pushKeepAliveAlarmIntent);
	}
	
	
	private class PushListener extends Thread implements TaxiPushClient.TaxiPushListener {
		
		/**
		 * Assigned on the listener thread in run, and read from the service thread by
		 * sendKeepAlive and onDestroy.
		 */
		private TaxiPushClient pushClient;


		/**
		 * Set by a connected callback, which may arrive while the TaxiPushClient constructor is
		 * still running.
		 */
		boolean isConnected;
		
		/**
		 * A one-shot latch: it limits the failure report to one and is also the polling loop's
		 * exit condition.
		 */
		AtomicBoolean isConnectionFailureReported = new AtomicBoolean();
		
		
		

		final TaxiButtonResponse.AndroidPushRegistrationData pushUserData;
		// Taken at construction, as the service field is cleared in onDestroy.
		final TaxiApplication engine = TaxiService.this.engine;
		
		PushListener(TaxiButtonResponse.AndroidPushRegistrationData pushUserData) {
			this.pushUserData = pushUserData;
		}
		
		boolean sendKeepAlive() {
			TaxiPushClient tmp = pushClient;
			// Returns false while the client is not yet built or failed to build.
			return tmp != null ? pushClient.sendKeepAlive() : false;
		}
		
		@Override
		public void run() {
			
			try
			{
				pushClient = new TaxiPushClient(pushUserData, this);
			} catch (XMPPException e) {
				Log.e(TAG, "PushListener -run"+e);
				e.printStackTrace();
	
			}  catch (Exception e) {
				Log.e(TAG, "PushListener -run"+e);
				e.printStackTrace();
	
			} finally {
				Log.i(TAG, "PushListener -run finally t="+Thread.currentThread());
				// If construction threw, or returned without a connected event, it is treated as a
				// failure and reported.
				if (!isConnected) {
					handlePushConnectionEvent(false);
				}
			} 
			try {
				long lct=SystemClock.currentThreadTimeMillis();
				long lrt=SystemClock.elapsedRealtime();
				long lut=SystemClock.uptimeMillis();
			
				// Keeps the thread alive while the connection is up. Every 30 s it logs the time
				// since start on three clocks: thread CPU time, elapsed realtime including sleep,
				// and uptime without deep sleep.
				while (!isConnectionFailureReported.get()) {
					Log.i(TAG,"DbgPolling: isConnectionFailureReported="+ isConnectionFailureReported+" t="+Thread.currentThread());
					
					long ct=SystemClock.currentThreadTimeMillis();
					long rt=SystemClock.elapsedRealtime();
					long ut=SystemClock.uptimeMillis();
					
					Log.v(TAG,"ct="+(ct-lct)+" rt="+(rt-lrt)+" ut="+(ut-lut));
					try {
						// The interrupt is swallowed on purpose; the loop condition decides
						// whether to exit.
						Thread.sleep(30000L);
					} catch (InterruptedException e) {
					
					}
				}
			} finally {
				Log.i(TAG,"DbgPolling: ende mPushListenerThread="+mPushListenerThread+" t="+Thread.currentThread());
			}
		}

        @Override
        public void handlePushConnectionEvent(boolean isConnected) {
            Log.i(TAG, "handlePushConnectionEvent="+isConnected);
            if (isConnected) {
            	this.isConnected = true;
            	engine.processPushConnectionEvent(isConnected);
            } else if (!isConnectionFailureReported.getAndSet(true)) {
                // give up doing push until next restart
				mPushListenerThread = null;
				if (pushClient != null) pushClient.disconnect();
				
				engine.processPushConnectionEvent(isConnected);
            }
        }

        @Override
        public void handlePushMessage(String pushMessageBody) {
            try {
            	
            	
            	// Parse errors and engine exceptions are caught here and logged together with the
            	// raw body.
            	TaxiButtonResponse.PushMessage msg = TaxiButtonResponse.PushMessage.parseXML(pushMessageBody);

				engine.processPushMessage(msg);
            	
				
            } catch (Exception e) {
            	Log.v(TAG, "pushMessageBody="+pushMessageBody);
            	Log.e(TAG, "handlePushMessage", e);
            }
        }
	}

}
