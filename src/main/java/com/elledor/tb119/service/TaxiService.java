/*
 * Runs as an Android background service that carries the app's server traffic on worker threads
 * and keeps a push connection alive. sendRequest hands a ServerCall to a Sender thread, which
 * POSTs XML to a URL built from DataManager's base URL, parses the reply and returns the call to
 * engine.processServerResponse; sendHttpRequest does a plain GET and passes the text to
 * parseHTTPResponse. On first start a PushListener thread opens the push client when registration
 * data exists. An alarm broadcast restarts the service with ACTION_SYNC, which sends a keep-alive
 * and schedules the next alarm. onCreate must run first because it sets the engine every other
 * path uses, and onDestroy tears down the listener, alarm and receiver.
 */
package com.elledor.tb119.service;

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

import com.elledor.tb119.DataManager;
import com.elledor.tb119.TaxiApplication;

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
	/**
	 * Set in onCreate and cleared in onDestroy; the sender threads copy it at construction, so a
	 * request still running after destroy can still report its result.
	 */
	private TaxiApplication engine;
	private static final String TAG = "Taxi-eng";

	/**
	 * Current push listener, or null when none runs; onStart only creates a new one while this is
	 * null, and the first connection failure or onDestroy clears it.
	 */
	private PushListener mPushListenerThread;

	/**
	 * The class's own name serves as the alarm action, used both by the receiver's filter and by
	 * the alarm intent, so the two always match.
	 */
	private static final String PUSH_ALIVE_ACTION = TaxiService.class.getName();
	public static final int PUSH_KEEP_ALIVE_INTERVALL = 600000; // 10 minutes
	private static final boolean USE_ALARM_MANAGER = true;
	private static final int PUSH_KEEP_ALIVE = 1;

	/**
	 * The field initializer calls Dummy() while the instance is constructed, logging the
	 * constructing thread before onCreate runs.
	 */
	int dummy = Dummy();

	static int Dummy() {
		Log.i(TAG, "dummy c'tor t=" + Thread.currentThread());
		return 4;
	}
	
	  @Override
	  public IBinder onBind(Intent intent) {
			// Returning null means the service cannot be bound; callers drive it through
			// startService.
			Log.i(TAG, "onBind t=" + Thread.currentThread() + " o=" + this);
	      return null;
	  }

      @Override
      public void onDestroy() {
			Log.i(TAG, "onDestroy");
			// The field is cleared before shutting the listener down, so a later onStart cannot
			// reuse a listener that is being stopped.
			PushListener listener = this.mPushListenerThread;
			if (listener != null) {
				this.mPushListenerThread = null;
				// Setting the flag first makes a later failure callback skip its report and ends
				// the polling loop in run; the interrupt then cuts the 30 second sleep short so
				// the loop sees the flag promptly.
				listener.isConnectionFailureReported.set(true);
				TaxiPushClient client = listener.pushClient;
				if (client != null) {
					client.disconnect();
				}
				listener.interrupt();
			}
			// The alarm intent only exists once startKeepAliveTimer has run at least once.
			if (this.pushKeepAliveAlarmIntent != null) {
				((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(this.pushKeepAliveAlarmIntent);
			}
			// The receiver is only registered when push was enabled in onCreate, so this check
			// avoids unregistering one that never was.
			if (this.keepAliveReceiver != null) {
				unregisterReceiver();
			}
	    	// The engine is told about the shutdown before its reference is dropped.
	    	this.engine.processServiceDestroyed();
    		this.engine = null;
	    	super.onDestroy();
      }

      @Override
      public void onCreate() {
			Log.i(TAG, "onCreate t=" + Thread.currentThread() + " o=" + this);
	    	super.onCreate();	
	    	this.engine = TaxiApplication.getInstance(this);
	    	this.engine.processServiceCreated(this);

            // Only with push enabled does the service listen for alarm broadcasts and hold the
            // wake lock.
            if (this.engine.getUserData().push) {
				registerReceiver();
				this.engine.setWakeLock(true);
            }
      }			

	  @Override
	  public void onStart(Intent intent, int startId) {
			Log.i(TAG, "onStart t=" + Thread.currentThread() + " o=" + this);
			Log.i(TAG, "intent=" + intent + " startId=" + startId);
			Log.i(TAG, "action=" + (intent != null ? intent.getAction() : null));
		    super.onStart(intent, startId);
		    
			Log.i(TAG, "mPushListenerThread=" + this.mPushListenerThread);
			// On a start with no listener, one is created only if the engine has push registration
			// data; otherwise push stays off.
			if (this.mPushListenerThread == null) {
				TaxiButtonResponse.AndroidPushRegistrationData pushUserData = this.engine.getPushRegistrationData();
				Log.i(TAG, "pushUserData=" + pushUserData);
				if (pushUserData != null) {
					doStartTaxiPushClient(pushUserData);
				}
			} else {
				// A start carrying ACTION_SYNC comes from the alarm receiver; the next alarm is
				// scheduled here only if the keep-alive was sent.
				if (intent != null && Intent.ACTION_SYNC.equals(intent.getAction())) {
					PushListener tmp = this.mPushListenerThread;
					if (tmp != null) {
						boolean success = tmp.sendKeepAlive();
						if (success) {
							startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
						}
					}
				}
			}
	  }

		private class MyBroadcastReceiver extends BroadcastReceiver {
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
				} else if (TaxiService.PUSH_ALIVE_ACTION.equals(action)) {
					// Restarting the service with ACTION_SYNC moves the keep-alive send into
					// onStart, then the timer is rescheduled here whatever the send's outcome;
					// because the same PendingIntent is reused, each set replaces the pending
					// alarm instead of adding a second one.
					Intent myIntent = new Intent(TaxiService.this, TaxiService.class);
					myIntent.setAction(Intent.ACTION_SYNC);
					startService(myIntent);

					startKeepAliveTimer(PUSH_KEEP_ALIVE_INTERVALL);
				}
			}		
		}
		
		private MyBroadcastReceiver keepAliveReceiver;
		
		public void registerReceiver() {
			// register for receiving broadcasts from AlarmManager
			keepAliveReceiver = new MyBroadcastReceiver();

			IntentFilter filter = new IntentFilter(PUSH_ALIVE_ACTION);
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			registerReceiver(keepAliveReceiver, filter);
		}
		
		public void unregisterReceiver() {
			unregisterReceiver(keepAliveReceiver);
		}

		private class Sender extends Thread
		{
			final TaxiApplication.ServerCall serverRequest;
			final TaxiApplication engine;

			public Sender(TaxiApplication.ServerCall serverRequest) {
				this.serverRequest = serverRequest;
				this.engine = TaxiService.this.engine;
			}
			public void run() {
				// transportError advances with each stage and is left at the stage reached when an
				// exception hits, so processServerResponse learns where it failed; a refused
				// connection, for example, leaves ERROR_CONNECT, and only a full run ends at
				// NO_ERROR.
				this.serverRequest.transportError = TaxiApplication.ServerCall.TransportError.GENERAL_ERROR;
				try {
					this.serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_PREPARE_REQUEST;
									
					TaxiButtonRequest.RequestBase request = this.serverRequest.requestData;
					String urlsuffix = request.getURL();
					
					String urlstring;
					// the URL as logged, without the session token
					String logUrl;
					// For "jobs" the session token goes into the path, giving base +
					// "jobs/<token>/status", while logUrl shows "***" in its place.
					if (urlsuffix.equals("jobs"))
					{
						Log.d(TAG, "Request equals jobs");
						urlstring = new String(DataManager.strBaseUrl + "jobs/" + DataManager.token + "/status");
						logUrl = DataManager.strBaseUrl + "jobs/***/status";
                    }
					else
                    {
						urlstring = new String(DataManager.strBaseUrl + urlsuffix);
						logUrl = urlstring;
                    }

					Log.d(TAG, "Url-String mit Token: " + logUrl);
					
					URL url = new URL(urlstring);
					
					Log.i(TAG, "url=" + logUrl);
					
					String postData = request.toXML();
					// A preset xmlstring replaces the XML generated from the request data.
					if (this.serverRequest.xmlstring != null) {
						postData = this.serverRequest.xmlstring;
					}

					Log.d(TAG, "postData length=" + postData.length());
					this.serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_CONNECT;
					HttpURLConnection connection = (HttpURLConnection) url.openConnection(); 
					connection.setRequestMethod("POST");
					connection.setDoInput(true);
					connection.setDoOutput(true);
	
					connection.connect();
					this.serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_TRANSFER;
					OutputStream os = connection.getOutputStream();
					// The body is sent as UTF-8 bytes.
					os.write(postData.getBytes("UTF-8"));
					os.close();
	
					this.serverRequest.transportError = TaxiApplication.ServerCall.TransportError.ERROR_PARSE_RESPONSE;
					InputStream stream = connection.getInputStream();
					Log.v(TAG, "connection.getInputStream()");
					// A requesttype of ERequestTypeOther means a generic parse. Any other type is mapped through
					// the responseData object already held by the call.
					if (this.serverRequest.requesttype == TaxiApplication.ERequestTypeOther) {
						this.serverRequest.responseData = TaxiButtonResponse.parseXML(stream);
					} else {
						// Here the call must already hold a responseData object, since its
						// mapXMLResponse produces the new value.
						this.serverRequest.responseData = this.serverRequest.responseData.mapXMLResponse(stream, this.serverRequest.requesttype);
					}
	
					stream.close();
					connection.disconnect();
					this.serverRequest.transportError = TaxiApplication.ServerCall.TransportError.NO_ERROR;
					
				} catch (Exception ex) {
					Log.e(TAG, "Sender -run" + ex);
					ex.printStackTrace();
				}				
				
				// Runs on success and on failure alike, so every call reaches the engine exactly
				// once.
				this.engine.processServerResponse(this.serverRequest);
			}
		}

		public void sendRequest(TaxiApplication.ServerCall serverRequest) {
			Sender request = new Sender(serverRequest);
			request.start();
		}

		private class HTTPSender extends Thread
		{
			final String serverRequest;
			final int type;
			final TaxiApplication engine;

			public HTTPSender(String serverRequest, int type)
			{
				this.serverRequest = serverRequest;
				this.type = type;
				this.engine = TaxiService.this.engine;
			}
			public void run() {
				// If the GET fails, the engine receives this default text instead of a body.
				String result = "noresponse";
					BufferedReader in = null;
					try
					{
						HttpClient client = new DefaultHttpClient();
						HttpGet request = new HttpGet();
						request.setURI(new URI(this.serverRequest));
						HttpResponse response = client.execute(request);
						in = new BufferedReader
						(new InputStreamReader(response.getEntity().getContent()));
						StringBuffer sb = new StringBuffer("");
						String l = "";
						String nl = System.getProperty("line.separator");
						while ((l = in.readLine()) != null)
						{
							// Each line is followed by the platform line separator, so the result
							// ends with one as well.
							sb.append(l + nl);
						}
						in.close();
						result = sb.toString();
						System.out.println(result);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					finally
					{
						// The reader is closed again here so it is released even when reading
						// throws.
						if (in != null) {
							try {
								in.close();
							} catch (IOException ex) {
								ex.printStackTrace();
							}
						}
					}
				// parseHTTPResponse is always called, with the caller's type passed through.
				this.engine.parseHTTPResponse(result, type);
			}
		}

		public void sendHttpRequest(String serverRequest, int type) {
			HTTPSender request = new HTTPSender(serverRequest, type);
			request.start();
		}

		private void doStartTaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData pushUserData) {
			Log.i(TAG, "startTaxiPushClient t=" + Thread.currentThread());
				mPushListenerThread = new PushListener(pushUserData);
				mPushListenerThread.start();
		}

		/**
		 * Builds the push client on its own thread, then just waits until a connection failure is
		 * reported; the client reports back through the two handler methods.
		 */
		private class PushListener extends Thread implements TaxiPushClient.TaxiPushListener {

			/**
			 * getAndSet on this flag lets only the first failure report act, whether it comes from
			 * a client callback, run itself or onDestroy.
			 */
			AtomicBoolean isConnectionFailureReported = new AtomicBoolean(); 
			boolean isConnected;
			private TaxiPushClient pushClient;

			final TaxiButtonResponse.AndroidPushRegistrationData pushUserData;

			PushListener(TaxiButtonResponse.AndroidPushRegistrationData pushUserData) {
				this.pushUserData = pushUserData;
			}
			
			boolean sendKeepAlive() {
				TaxiPushClient tmp = this.pushClient;
				// Returns false while the client is not built yet or its construction failed.
				return tmp != null ? pushClient.sendKeepAlive() : false; 
			}
			
			public void run() {

				try {

					// isConnected is checked right after this constructor returns or throws, so a
					// connection not reported by then counts as a failure.
					this.pushClient = new TaxiPushClient(this.pushUserData, this);
					
				} catch (XMPPException ex) {
					Log.e(TAG, "PushListener -run" + ex);
					ex.printStackTrace();

				} catch (Exception ex) {
					Log.e(TAG, "PushListener -run" + ex);
					ex.printStackTrace();
				} finally {
					Log.i(TAG, "PushListener -run finally t=" + Thread.currentThread());
					if (!isConnected) {
						// connect failed
						handlePushConnectionEvent(false);
					}
				}

				try {

					// These start times only feed the log lines in the loop below.
					long ct1 = SystemClock.currentThreadTimeMillis();
					long rt1 = SystemClock.elapsedRealtime();
					long ut1 = SystemClock.uptimeMillis();

					// Polls every 30 seconds until the failure flag is set; the thread then ends
					// and the service needs a new listener.
					while (!this.isConnectionFailureReported.get()) {
						Log.i(TAG, "DbgPolling: isConnectionFailureReported=" + isConnectionFailureReported + " t=" + Thread.currentThread());
						long ct2 = SystemClock.currentThreadTimeMillis();
						long rt2 = SystemClock.elapsedRealtime();
						long ut2 = SystemClock.uptimeMillis();
						Log.v(TAG, "ct=" + (ct2-ct1) + " rt=" + (rt2-rt1) + " ut=" + (ut2-ut1));
						try {
							Thread.sleep(30 * 1000);
						} catch (InterruptedException ignore) {

						}
					}

				} finally {
					Log.i(TAG, "DbgPolling: ende mPushListenerThread=" + TaxiService.this.mPushListenerThread + " t=" + Thread.currentThread());
				}
			}

			/**
			 * Handle a change of the push connection state
			 * 
			 * @param isConnected
			 *            true if connected, false if the connection failed or was lost
			 */
			public void handlePushConnectionEvent(boolean isConnected) {
				Log.i(TAG, "handlePushConnectionEvent=" + isConnected);

				if (isConnected) {
					this.isConnected = true;

					TaxiService.this.engine.processPushConnectionEvent(isConnected);

				} else {

					// On the first failure only, the service's reference is cleared so the next
					// onStart creates a fresh listener, the client is disconnected and the engine
					// is told once.
					if (!this.isConnectionFailureReported.getAndSet(true)) {

						TaxiService.this.mPushListenerThread = null;

						if (this.pushClient != null) {
							this.pushClient.disconnect();
						}

						TaxiService.this.engine.processPushConnectionEvent(isConnected);
					}
				}
			}

			/**
			 * Handle a push messsage
			 * 
			 * @param message
			 *            The XML body of the push message
			 */
			public void handlePushMessage(String message) {
				
				try {
					// A message that fails to parse is logged with its body and never reaches the
					// engine.
					TaxiButtonResponse.PushMessage msg = TaxiButtonResponse.PushMessage.parseXML(message);
					TaxiService.this.engine.processPushMessage(msg);
				} catch (Exception ex) {
					Log.v(TAG, "pushMessageBody=" + message);
					Log.e(TAG, "handlePushMessage", ex);
				}
			}
		}

		/**
		 * Schedule the next alive alarm after the given delay in milliseconds.
		 */
		public void startKeepAliveTimer(long aliveInterval) {
			Log.i(TAG, "startKeepAliveTimer delay=" + aliveInterval);
			AlarmManager alarmManager = (AlarmManager) getSystemService(
					Context.ALARM_SERVICE);
						// The PendingIntent is created once and reused, so onDestroy cancels the
						// same alarm this method sets.
						if (this.pushKeepAliveAlarmIntent == null) {
							Intent alarmIntent = new Intent(TaxiService.PUSH_ALIVE_ACTION);
							this.pushKeepAliveAlarmIntent = PendingIntent.getBroadcast(
									TaxiService.this, PUSH_KEEP_ALIVE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						}
						// Counts in elapsed realtime, which keeps running while the device sleeps,
						// and the WAKEUP type wakes it; with now at 1,000,000 ms and the 600,000
						// ms interval, the alarm fires at 1,600,000.
						long triggerAtTime = SystemClock.elapsedRealtime() + aliveInterval;
						alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, this.pushKeepAliveAlarmIntent);
		}

		private PendingIntent pushKeepAliveAlarmIntent;
}
