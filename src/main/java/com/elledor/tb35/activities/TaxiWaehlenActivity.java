/*
 * Shows the state of a pending taxi request and polls for it: onResume asks the application to
 * start a fetch, and handleGetTaxis reads the response, updates the notice text, and either
 * schedules the next fetch 5000 ms later through handler or ends the loop. An accepted job turns
 * its first provider into a Store.Taxi for startCallTaxi. A server error, or a rejected or failed
 * job, shows a dialog that opens a web search for the city or returns to the splash screen.
 * TaxiApplication.flagPolling is shared static state: the back-key dialog sets it to 1, and
 * resuming, acceptance and errors reset it to 0.
 */
package com.elledor.tb35.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.elledor.tb35.DataManager;
import com.elledor.tb35.R;
import com.elledor.tb35.Store;
import com.elledor.tb35.TaxiApplication;
import com.elledor.tb35.service.TaxiButtonResponse;

import java.util.Date;

public class TaxiWaehlenActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Intent extra keys read by this activity: a pickup time in milliseconds and a city name for
	 * the web search.
	 */
	public static final String PARAM_TIME = "time";
	public static final String PARAM_CITY = "city";
	private ListView waehlenLV;
	private MyListAdapter mListAdapter;

	private static final String TAG = "Taxi";
	/**
	 * Exists only between onResume and onPause; handleGetTaxis checks it for null to know whether
	 * polling may continue.
	 */
	private Handler handler;
	
		
	@Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
		// A fresh handler on every resume, because onPause sets the field to null.
		handler = new Handler();
		
		// Polling restarts on each resume, since onPause ended the previous loop.
		doStartGetTaxis();
		
		// A value of 1 means the user left through the readiness dialog, so the wait notice is
		// shown again on return.
		if (TaxiApplication.flagPolling ==1) {
			TaxiApplication.flagPolling =0;
			TextView tv = (TextView) findViewById(R.id.Taxi_waehlen_text);
			tv.setText(R.string.NOTICE_PLEASEWAIT);
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
		// Without a handler, handleGetTaxis returns before scheduling another poll, so the poll
		// loop ends while the screen is in the background. A poll already scheduled is removed.
		handler.removeCallbacksAndMessages(null);
		handler = null;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.taxi_waehlen);
		setTheme(android.R.style.Theme_Black);		
		
		mListAdapter = new MyListAdapter();
		waehlenLV = (ListView) findViewById(R.id.taxi_waehlen_list);
		waehlenLV.setAdapter(mListAdapter);
		waehlenLV.setOnItemClickListener(this);
		
	}

		
	/**
	 * The back key does not finish the activity; it shows a dialog whose OK button sets
	 * flagPolling and sends the task to the background, leaving this activity alive.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(TAG,"moveTasktoBack");
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.TITLE_READINESS)
				.setCancelable(false)
				.setMessage(R.string.MESSAGE_ALARMIFREADY);
			DialogInterface.OnClickListener taxiWebViewListener= new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "taxiWebViewListener");
					// alarm
					dialog.dismiss();
					TaxiApplication.flagPolling=1;
					moveTaskToBack(true);

				}
			};

			DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "cancelButtonListener");
				}
			};

			DialogInterface.OnCancelListener backKeyListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Log.d(TAG,"backKeyListener");
				}
			};

			builder
				.setPositiveButton(R.string.Button_OK, taxiWebViewListener)
				.setOnCancelListener(backKeyListener)
				.show();

			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);	
		} 
		return result;
	}

	private class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public TaxiButtonResponse lastResult;
		
		@Override
		public int getCount() {
			
			// Each level of the response may be absent; any null level yields an empty list
			// instead of an exception.
			if(lastResult == null) {
				return 0;
			}
			
			if(lastResult.availableTaxis == null) {
				return 0;
			}
			
			if(lastResult.availableTaxis.taxis == null) {
				return 0;
			}
			
			return lastResult.availableTaxis.taxis.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TwoLineListItem view;
            if (convertView == null) {
            	if (mInflater == null)
            		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = (TwoLineListItem) mInflater.inflate(
                		android.R.layout.simple_list_item_2, parent, false);
            } else {
                view = (TwoLineListItem) convertView;
            }

            TextView line1 = view.getText1();
            TextView line2 = view.getText2();
            
            // Assumes getCount returned more than position, which guarantees the whole chain is
            // non-null.
            TaxiButtonResponse.Taxi t = lastResult.availableTaxis.taxis.get(position);
            
            String tmp=	TaxiWaehlenActivity.this.getText(R.string.ListItem_SelectTaxi_Line1).toString();
            tmp = String.format(tmp, t.nickname);
            line1.setText(tmp);
            
            // Distances under 1000 use the metre string; larger ones are divided by 1000 for the
            // kilometre string, so 2500 becomes 2.5F.
            if (t.distance < 1000){
            	tmp=TaxiWaehlenActivity.this.getText(R.string.ListItem_SelectTaxi_Line2_m).toString();
        		tmp = String.format(tmp, t.distance);
            }else {	          		
                float distanceKm=t.distance/1000.0F;
            	tmp=TaxiWaehlenActivity.this.getText(R.string.ListItem_SelectTaxi_Line2_km).toString();
        		tmp = String.format(tmp, distanceKm);
            }
            line2.setText(tmp);
            
			return view;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

	}

	private void doStartGetTaxis() {
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.startGetTaxis(this);
	}
	
	public void handleGetTaxis(TaxiButtonResponse response) {
		
		TaxiApplication myApplication = TaxiApplication.getInstance(this);

		// A null response deletes the request token and posts no retry, so polling stops here.
		if(response != null) {
			if(response.polling != null)
			{
				String jobStatus ="";
				String omStatus = response.polling.status;
				
				if(omStatus.equals("ok")) {
					
					if(response.polling.jobs != null && response.polling.jobs.size() > 0) {
  												
						 // Only the first job is examined; its status decides between polling
						 // again and stopping.
						 jobStatus = response.polling.jobs.get(0).jobstatus;
						 
						 if(response.polling.jobs.get(0).providers==null ) {
							 TextView tv = (TextView)findViewById(R.id.Taxi_waehlen_text);
							 int resID= R.string.Notice_SelectTaxi_TaxiCallPending_NO_TAXIS;
							 String tmp=""+getText(resID);
							 tmp= String.format(tmp);
							 tv.setText(tmp);
						 }
						 else {
							 TextView tv = (TextView)findViewById(R.id.Taxi_waehlen_text);
							 int resID= R.string.Notice_SelectTaxi_TaxiCallPending_WITH_TAXIS;
							 String tmp=""+getText(resID);
							 tmp= String.format(tmp);
							 tv.setText(tmp);
						 }
						 
						 // While flagPolling is 1 the wait notice replaces the text set just
						 // above.
						 if (TaxiApplication.flagPolling==1) {
						 	TextView tv = (TextView)findViewById(R.id.Taxi_waehlen_text);
						 	tv.setText(R.string.NOTICE_PLEASEWAIT);
						 }
						 
						 // Once paused, no further poll is scheduled and the result is not
						 // processed further.
						 if(handler == null)
							 return;
						 
						 // Any status other than null, error, accepted or rejected, including an
						 // empty string, schedules another fetch in 5000 ms and returns.
						 if(jobStatus != null && !jobStatus.equals("error") && !jobStatus.equals("accepted") && !jobStatus.equals("rejected"))
						 {
							 handler.postDelayed(new Runnable() {
								 @Override
								 public void run() {
									 doStartGetTaxis();
								 }
							 }, 5000);
							 return;
						 }
						 else
						 {
							 View v = findViewById(R.id.Taxi_waehlen_progress);
							 if(v != null)
								 v.setVisibility(View.GONE);
							 
							 // Acceptance deletes the request token and builds the taxi from the
							 // first provider of the first job.
							 if (jobStatus!=null && jobStatus.equals("accepted")) {
								 
								 DataManager.deleteRequestToken(this);								 
								 Store.Taxi t = new Store.Taxi();
								 t.nickId="";
								 t.nickName = response.polling.jobs.get(0).providers.get(0).name;
								 t.phone = response.polling.jobs.get(0).providers.get(0).phone;
								 t.icon  = response.polling.jobs.get(0).providers.get(0).icon;
								 
								 
								 long time = System.currentTimeMillis();
								 
								 Intent intent = getIntent();
								 
								 // The pickup time comes from the PARAM_TIME extra, or the current
								 // time when the extra is absent.
								 time = intent.getLongExtra(PARAM_TIME, (time));
								 
								 t.lastTour = new Date(time);
								 myApplication.startCallTaxi(this,t);								 												 
								 TaxiApplication.flagPolling =0;
								 return;
							 }
						 }
					}
					else { Log.d(TAG,"Job error");}		  				
				}
				
				String fzStatus = new String("");
				
				// A job without a status is treated as an error, so a null jobstatus reaches the
				// error dialog below.
				if(jobStatus==null) { jobStatus=new String("error"); }
				
				//fehler behandeln
				if ((omStatus.equals("error")) || (jobStatus.equals("rejected")) || (jobStatus.equals("error")) )
				{
					//request token löschen
					DataManager.deleteRequestToken(this);					
					AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.DialogTitle_Info)
						.setCancelable(true);
					
					TaxiApplication.flagPolling = 0;
					
					fzStatus = "";
					
					
					// A server-level error gets the generic message; for a job error or rejection,
					// a message sent with the first job replaces the default text.
					if(omStatus.equals("error"))
					{
						builder.setMessage(R.string.STR_MESSAGE_ERROR);
					}
					else
					{
						if(jobStatus.equals("error"))
							builder.setMessage(R.string.STR_MESSAGE_ERROR);
						else
							builder.setMessage(R.string.STR_MESSAGE_REJECTED);
						
						if(response.polling.jobs != null) {
							if(response.polling.jobs.get(0) != null) {
								if(response.polling.jobs.get(0).message != null) {
									builder.setMessage(response.polling.jobs.get(0).message);
								}
							}
						}
					}
					
					
					// Builds the search URL from two string resources around the URI-encoded city
					// extra, opens it in a new task and closes this screen.
					DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.d(TAG, "WebButtonListener");
							// Zentrale oder Maps						
							Intent i = getIntent();
							String city = i.getStringExtra(PARAM_CITY);
							
							StringBuilder urlStr = new StringBuilder(100);
							
							urlStr.append(getText(R.string.TaxiSearch_Url_part1));
							urlStr.append(Uri.encode(city));
							urlStr.append(getText(R.string.TaxiSearch_Url_part2));
							
							Uri taxiZentraleUri = Uri.parse(urlStr.toString());
																					
							Log.d(TAG, "Uri=" + taxiZentraleUri);
							startActivity(new Intent(Intent.ACTION_VIEW, taxiZentraleUri)
													.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
													.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));								
							dialog.dismiss();
							finish();
						};
					};
					
					DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.d(TAG, "cancelButtonListener");
							dialog.dismiss();
							// Cancel returns to the splash screen instead of simply closing.
							TaxiApplication.startSplashActivity(TaxiWaehlenActivity.this);
							finish();
						}
					};
					
					DialogInterface.OnCancelListener backKeyListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Log.d(TAG,"backKeyListener");
							dialog.dismiss();
							finish();
						}				
					};
					
					builder.setNegativeButton(R.string.Button_Cancel, cancelButtonListener);
					builder.setPositiveButton(R.string.Button_TaxiCentre, taxiWebViewListener);
					builder.setOnCancelListener(backKeyListener)
						.show();
				}						
			}
			else {
				// A response without polling data is retried in 5000 ms, but only while the
				// activity is resumed.
				Log.d(TAG, "Polling not null");
				// the activity may already be paused
				if (handler != null) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							doStartGetTaxis();
						}
					}, 5000);
				}
				
			}
		}
		else {
			Log.d(TAG, "No response");
			DataManager.deleteRequestToken(this);
		}
	}

}
