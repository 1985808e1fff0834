/*
 * Android service that runs server requests and a push connection on background threads and hands
 * their results to the TaxiApplication instance held in engine. Sender POSTs request XML to
 * DataManager.strBaseUrl plus a suffix, and HTTPSender runs a plain GET and passes on the body
 * text. onStart starts a PushListener thread when push registration data exists; while that thread
 * is active, ACTION_SYNC starts send a keep-alive over it instead. An elapsed-realtime alarm
 * broadcasts PUSH_ALIVE_ACTION, and the receiver turns that into an ACTION_SYNC start plus a new
 * alarm. onDestroy removes the receiver, stops the push thread and clears engine, so threads that
 * finish later skip their callbacks.
 */
package com.elledor.tb116.service;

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

import com.elledor.tb116.DataManager;
import com.elledor.tb116.TaxiApplication;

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
	private static final boolean USE_ALARM_MANAGER = true;
	/**
	 * 10*60*1000 = 600000 ms (ten minutes), used as the delay each time the keep-alive alarm is
	 * re-armed.
	 */
	public static final int PUSH_KEEP_ALIVE_INTERVALL = 10*60*1000;
	/**
	 * Request code for the keep-alive PendingIntent.
	 */
	private static final int PUSH_KEEP_ALIVE = 1;
	private static final String TAG = "Taxi-eng";
	/**
	 * The fully qualified class name is used both as the alarm intent action and in the receiver
	 * filter, so the two always match.
	 */
	private static final String PUSH_ALIVE_ACTION = TaxiService.class.getName();
	/**
	 * Set in onCreate and nulled in onDestroy; worker threads copy it to a local and null-check it
	 * because it can be cleared while they run.
	 */
	private TaxiApplication  engine;
	/**
	 * Non-null means a push thread is active: onStart uses this to choose between starting a
	 * thread and sending a keep-alive. It is cleared by the failure handler or by onDestroy.
	 */
	private PushListener mPushListenerThread;
	/**
	 * The field initializer runs Dummy once per service instance, logging the constructing thread.
	 */
	int dummy = Dummy();
	/**
	 * One thread per request; it fills in the ServerCall and always passes it to
	 * processServerResponse, whether or not the request succeeded.
	 */
	private class Sender extends Thread {
		final TaxiApplication.ServerCall serverRequest;

		/**
		 * Constructor.
		 * @param serverRequest the request object
		 */
		public Sender(TaxiApplication.ServerCall serverRequest) {
			this.serverRequest = serverRequest;
		}

		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			// transportError is advanced before each stage, so after an exception it names the
			// stage that failed; for example, a throw from getInputStream leaves
			// ERROR_PARSE_RESPONSE. Only a complete run reaches NO_ERROR.
			serverRequest.transportError = TaxiApplication.ServerCall.TransportError.GENERAL_ERROR;
			try {
				// PREPARE REQUEST
				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_PREPARE_REQUEST;
				TaxiButtonRequest.RequestBase request = serverRequest.requestData;
				String urlsuffix = request.getURL();

				String urlstring = null;
				// URL as logged, without the token
				String logUrlstring;

				// Ggf. auf jobs/token/status ändern
				if (urlsuffix.equals("jobs")) {
					// The "jobs" suffix becomes base + "jobs/" + token + "/status", and the logged
					// copy replaces the token with *** so the token never reaches the log.
					Log.d(TAG, "Request equals jobs");
					urlstring = new String(DataManager.strBaseUrl + "jobs/"
							+ DataManager.token + "/status");
					logUrlstring = DataManager.strBaseUrl + "jobs/***/status";
				} else {
					urlstring = new String(DataManager.strBaseUrl + urlsuffix);
					logUrlstring = urlstring;
				}

				Log.d(TAG, "Url-String: " + logUrlstring);

				URL url = new URL(urlstring);
				Log.i(TAG, "url=" + logUrlstring );
				// toXML is always called, even when a preset xmlstring then replaces its result as
				// the body.
				String postData = request.toXML();
				// Fremd-xml?
				if(serverRequest.xmlstring!=null) {
					postData= serverRequest.xmlstring;
				}
				Log.d(TAG, "postData length=" + postData.length());
				
				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_CONNECT;
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.connect();
				
				// TRANSFER POST DATA
				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_TRANSFER;
				// The body is sent as UTF-8 bytes, and the output stream is closed before the
				// response is read.
				OutputStream os = connection.getOutputStream();
				os.write(postData.getBytes("UTF-8"));
				os.close();


				// PARSE RESPONSE
				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_PARSE_RESPONSE;
				InputStream is = connection.getInputStream();	
				
		        Log.v(TAG,"connection.getInputStream()");

              // Response-xml mappen ?
				if (serverRequest.requesttype == TaxiApplication.ERequestTypeOther){     
					serverRequest.responseData = TaxiButtonResponse.parseXML(is);
				} else 	serverRequest.responseData = serverRequest.responseData.mapXMLResponse(is, serverRequest.requesttype);
				// END
				is.close();
				connection.disconnect();
				serverRequest.transportError = TaxiApplication.ServerCall.TransportError.NO_ERROR;
			} catch(Exception e) {
				Log.e(TAG,"Sender -run"+e); 
				e.printStackTrace();
			}

			// The callback runs on this worker thread, not on the main thread.
			TaxiApplication app = engine;
			if (app != null) {
				app.processServerResponse(serverRequest);
			}
		}
	}
	
	/**
	 * Battery-change broadcasts are only logged key by key; PUSH_ALIVE_ACTION drives the
	 * keep-alive cycle.
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {

		/*
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "MyBroadcastReceiver.onReceive intent=" + intent);
			String action = intent.getAction();
			if(Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				Bundle extras = intent.getExtras();
				Set<String> keys = extras.keySet();
				for(String key:keys) {
					Object value = extras.get(key);
					Log.i(TAG, "'" + key + "'='" + value + "'");
				}
			} else
				if(PUSH_ALIVE_ACTION.equals(action)) {
					
					// Starting this service with ACTION_SYNC routes the keep-alive through
					// onStart, where an active push thread sends it; the alarm is then re-armed
					// regardless of the result.
					Intent syncIntent = new Intent(TaxiService.this, TaxiService.class);
					syncIntent.setAction(Intent.ACTION_SYNC);
					startService(syncIntent);
					startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
				}
		}
		
	}
	
	private MyBroadcastReceiver keepAliveReceiver;
	/**
	 * The one-argument registerReceiver calls inside resolve to Context's method; the filter
	 * covers both the alarm action and battery changes.
	 */
	public void registerReceiver() {
		keepAliveReceiver = new MyBroadcastReceiver();
        IntentFilter f = new IntentFilter(PUSH_ALIVE_ACTION);
		f.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(keepAliveReceiver, f);
	}
	/**
	 * Valid only after registerReceiver; onDestroy calls it only while keepAliveReceiver is
	 * non-null.
	 */
	public void unregisterReceiver() {
		unregisterReceiver(keepAliveReceiver);
	}

    /**
     * send server request in a background thread. the result is passed to engine.processServerResponse
     * @param serverRequest
     */
    public void sendRequest(TaxiApplication.ServerCall serverRequest) {
        new Sender(serverRequest).start();
    }

	private PendingIntent pushKeepAliveAlarmIntent;


	/**
	 * Creates the TaxiPushClient, then idles, polling every 30 s until a failure is reported; it
	 * also acts as the client's listener for connection events and messages.
	 */
	private class PushListener extends Thread implements TaxiPushClient.TaxiPushListener {
		final TaxiButtonResponse.AndroidPushRegistrationData pushUserData;
		/**
		 * getAndSet ensures a failure is handled only once, even when it is reported both from
		 * run's finally block and by the client. onDestroy also sets it to end the loop.
		 */
		AtomicBoolean isConnectionFailureReported =  new AtomicBoolean();
		boolean isConnected;
		
		PushListener(TaxiButtonResponse.AndroidPushRegistrationData pushUserData) {
			this.pushUserData = pushUserData; 
		}
		

		private TaxiPushClient pushClient;
		
		/**
		 * Returns false when client construction failed and pushClient stayed null.
		 */
		boolean sendKeepAlive() {
			return pushClient!=null?pushClient.sendKeepAlive():false;
		}
		
		public void run() {
			try {
				pushClient = new TaxiPushClient(pushUserData, this);
			} catch (XMPPException e) {
				Log.e(TAG,"PushListener -run"+e);
				e.printStackTrace();
			}
			catch (Exception e) {
				Log.e(TAG,"PushListener -run"+e);
				e.printStackTrace();
			} finally {
				Log.i(TAG, "PushListener -run finally t=" + Thread.currentThread());
				// If construction ended without a connected event, a failure is reported, which
				// also stops the polling loop below at its first check.
				if(!isConnected) {
					handlePushConnectionEvent(false);
				}
			}
			try {
				// The start times stay fixed, so each round logs thread CPU time, realtime and
				// uptime elapsed since the loop began.
				long lct=SystemClock.currentThreadTimeMillis();
				long lrt=SystemClock.elapsedRealtime();
				long lut=SystemClock.uptimeMillis();
				
				while(!isConnectionFailureReported.get())
				{
					Log.i(TAG,"DbgPolling: isConnectionFailureReported="+isConnectionFailureReported+" t="+Thread.currentThread());
					long ct=SystemClock.currentThreadTimeMillis();
					long rt=SystemClock.elapsedRealtime();
					long ut=SystemClock.uptimeMillis();
					Log.v(TAG,"ct="+(ct-lct)+" rt="+(rt-lrt)+" ut="+(ut-lut));
					try {
						// Interrupts are ignored; only the flag ends the loop.
						Thread.sleep(30000);
					} catch (InterruptedException e) {
					}
				}				
			} finally {
				Log.i(TAG,"DbgPolling: ende mPushListenerThread="+mPushListenerThread+" t="+Thread.currentThread());
			}
		}

		@Override
		public void handlePushConnectionEvent(boolean isConnected) {
			Log.i(TAG, "handlePushConnectionEvent=" + isConnected);
			// Connect events are forwarded every time, failures only once.
			if(isConnected)  {
				this.isConnected = isConnected;
				TaxiApplication app = engine;
				if (app != null) {
					app.processPushConnectionEvent(isConnected);
				}
			}
			else
				if(!isConnectionFailureReported.getAndSet(true)) {
					// Clearing the field lets the next onStart create a new push thread.
					mPushListenerThread = null;
					if(pushClient!=null) {
						pushClient.disconnect();
					}
					TaxiApplication app = engine;
					if (app != null) {
						app.processPushConnectionEvent(isConnected);
					}
				}
		}

		@Override
		public void handlePushMessage(String message) {
			try {
				// On a parse failure the body is logged at verbose level and the message is
				// dropped.
				TaxiButtonResponse.PushMessage msg = TaxiButtonResponse.PushMessage.parseXML(message);
				TaxiApplication app = engine;
				if (app != null) {
					app.processPushMessage(msg);
				}
			} catch (Exception e) {
				Log.v(TAG,"pushMessageBody="+message);
				Log.e(TAG,"handlePushMessage",e);
			}
		}
	}
	/**
	 * GETs the full URL string and passes the body to parseHTTPResponse, with each line followed
	 * by the platform line separator (including the last), or "noresponse" after any failure.
	 */
	private class HTTPSender extends Thread {
		final String serverRequest;
		final int type;
        public HTTPSender(String request, int type) {
            serverRequest = request;
            this.type = type;
        }

        public void run() {

      	  String line = null;
            BufferedReader reader = null;

      	  String responseString = "noresponse";
              try {
                  HttpClient client = new DefaultHttpClient();
                  HttpGet request = new HttpGet();
                  request.setURI(new URI(serverRequest));
                  HttpResponse response = client.execute(request);
                  reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                  StringBuffer sb = new StringBuffer("");

                  String NL = System.getProperty("line.separator");
                  while ((line = reader.readLine()) != null) {
                      sb.append(line + NL);
                  }
                  reader.close();
                  responseString = sb.toString();
                  System.out.println(responseString);

              } catch (Exception e) {
                  e.printStackTrace();
              } finally {
                  // Also runs after the explicit close on success, so the reader can be closed
                  // twice.
                  if (reader != null) {
                      try {
                          reader.close();
                      } catch (IOException e) {
                          e.printStackTrace();
                      }
                  }
              }
      			TaxiApplication app = engine;
      			if (app != null) {
      				app.parseHTTPResponse(responseString, type);
      			}
            }

    }

	public void sendHttpRequest(String request,int type) {
		new HTTPSender(request,type).start();
	}

	public void onCreate() {
		Log.i(TAG, "onCreate t=" + Thread.currentThread() + " o=" + this);
		super.onCreate();
		// engine must be set before processServiceCreated; push users also get the receiver and a
		// wake lock.
		engine = TaxiApplication.getInstance(this);
		engine.processServiceCreated(this);
		if (engine.getUserData().push) {
			registerReceiver();
			engine.setWakeLock(true);
		}
	}

	static int Dummy() {
		Log.i(TAG, "dummy c'tor t=" + Thread.currentThread());
		return 4;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind t=" + Thread.currentThread() + " o=" + this);
		// Returning null means clients cannot bind; the service is used only through start
		// intents.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "onStart t=" + Thread.currentThread() + " o=" + this);
		Log.i(TAG, "intent=" + intent + " startId=" + startId);
		Log.i(TAG, "action=" + intent.getAction());
		super.onStart(intent, startId);
		Log.i(TAG, "mPushListenerThread=" + mPushListenerThread);
		if (mPushListenerThread == null) {
			TaxiButtonResponse.AndroidPushRegistrationData pushUserData = engine.getPushRegistrationData();
			Log.i(TAG, "pushUserData=" + pushUserData);
			if (pushUserData != null) {
				doStartTaxiPushClient(pushUserData);
			}
		} else {
			if (Intent.ACTION_SYNC.equals(intent.getAction())) {
				PushListener tmp = mPushListenerThread;
				if (tmp != null) {
					// Here the alarm is re-armed only when the keep-alive was sent.
					boolean success = tmp.sendKeepAlive();
					if (success) {
						startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
					}
				}
			}
		}
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		if (keepAliveReceiver != null) {
			unregisterReceiver();
			keepAliveReceiver = null;
		}
		PushListener tmp = mPushListenerThread;
		if (tmp != null) {
			mPushListenerThread = null;
			// With the flag set, the polling loop ends after its current 30 s sleep, and any later
			// failure event is not forwarded.
			tmp.isConnectionFailureReported.set(true);
			if (tmp.pushClient != null) {
				tmp.pushClient.disconnect();
			}
		}
		engine.processServiceDestroyed();
		// Cleared so that worker threads finishing later skip their engine callbacks.
		engine=null;
		super.onDestroy();
	}

	private void doStartTaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData pushUserData) {
		Log.i(TAG,"startTaxiPushClient t=" + Thread.currentThread());
		mPushListenerThread = new PushListener(pushUserData);
		mPushListenerThread.start();
	}
	
	public void startKeepAliveTimer(long delay) {
		Log.i(TAG, "startKeepAliveTimer delay=" + delay);
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		// The PendingIntent is built once and reused; set() with the same intent replaces any
		// pending alarm.
		if (pushKeepAliveAlarmIntent == null) {
			Intent alarmIntent = new Intent(PUSH_ALIVE_ACTION);
			pushKeepAliveAlarmIntent = PendingIntent
					.getBroadcast(this, PUSH_KEEP_ALIVE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		// For example, delay 600000 at elapsed time 1000000 fires at 1600000 and wakes the device.
		long triggerAtTime = SystemClock.elapsedRealtime() + delay;
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pushKeepAliveAlarmIntent);
	}
}
