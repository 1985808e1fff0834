/*
 * Shows the state of a pending taxi request and keeps polling for it until a final answer arrives.
 * Each resume starts a GetTaxis request through the application object, and handleGetTaxis reads
 * the response: it updates the notice text, then either calls the first provider, shows an error
 * or rejection alert, or schedules the next poll after 5 seconds. The handler exists only between
 * onResume and onPause, and a null handler stops further polling. The static
 * TaxiApplication.flagPolling is shared with the back-key dialog. It is set to 1 when the user
 * sends the app to the background, and set back to 0 on resume or once a final result is handled.
 */
package com.elledor.tb16.activities;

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

import com.elledor.tb16.DataManager;
import com.elledor.tb16.R;
import com.elledor.tb16.Store;
import com.elledor.tb16.TaxiApplication;
import com.elledor.tb16.service.TaxiButtonResponse;

import java.util.Date;

/**
 * TaxiWaehlenActivity
 * Selects a taxi from the list.
 */
public class TaxiWaehlenActivity extends Activity implements AdapterView.OnItemClickListener {

	private static final String TAG = "Taxi";
	
	// Screen elements
	private ListView waehlenLV;
	
	// Helper references
	private MyListAdapter mListAdapter;
	/**
	 * Created in onResume and set to null in onPause. A null value means the activity is paused,
	 * so no new poll is scheduled.
	 */
	private Handler handler;
	
	/**
	 * Intent extra holding the city name, which is URL-encoded into the taxi centre search address
	 * in the failure dialog.
	 */
	public static final String PARAM_CITY = "city";
	/**
	 * Intent extra holding a millisecond timestamp that is stored as the called taxi's lastTour.
	 * If it is absent, the current time is used.
	 */
	public static final String PARAM_TIME = "time";
	
	@Override
	public void onResume() {
		super.onResume();
		
		TaxiApplication.handleTopActivityResumed(this);	
		
		// Handler
		handler = new Handler();
		// The handler must exist before the first poll, so that the response can schedule the next
		// one.
		doStartGetTaxis();
		
		// A value of 1 means the user left through the back-key dialog. On return, the please-wait
		// notice is shown once and the flag is cleared.
		if (TaxiApplication.flagPolling == 1) {
			TaxiApplication.flagPolling = 0;
			TextView noticeTV = (TextView) findViewById(R.id.Taxi_waehlen_text);
			noticeTV.setText(R.string.NOTICE_PLEASEWAIT);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		TaxiApplication.handleTopActivityPaused(this);	
		
		// Handler
		handler.removeCallbacksAndMessages(null);
		// Clearing the reference after removing pending runnables makes handleGetTaxis return
		// early instead of scheduling more polls while paused.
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
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// The back key does not finish the activity. It opens a non-cancelable readiness dialog
		// whose only button sends the task to the background, so polling can continue later.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(TAG, "moveTasktoBack"); // for debugging

			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.TITLE_READINESS).setCancelable(false)
					.setMessage(R.string.MESSAGE_ALARMIFREADY);

			DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "taxiWebViewListener"); // for debugging

					dialog.dismiss();
					// Set before moving to the background, so the next onResume shows the
					// please-wait notice.
					TaxiApplication.flagPolling = 1;
					moveTaskToBack(true);
				}
			};

			DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "cancelButtonListener"); // for debugging
				}
			};

			DialogInterface.OnCancelListener backKeyListener = new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Log.d(TAG, "backKeyListener"); // for debugging

				}
			};

			// create dialog
			builder.setPositiveButton(R.string.Button_OK,
					taxiWebViewListener).setOnCancelListener(backKeyListener)
					.show();
			// Consuming the key stops the default back handling, which would finish this activity.
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}
	
	/**
	 * Starts the "GetTaxis" command.
	 */
	private void doStartGetTaxis() 
	{
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.startGetTaxis(this);
	}
	
	/**
	 * Handles the polling result:
	 * 'accepted' calls the first provider of the first job,
	 * 'error' and 'rejected' show an alert,
	 * any other job status polls again after 5 seconds.
	 */
	public void handleGetTaxis(TaxiButtonResponse lastResult) 
	{
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		if (lastResult != null) 
		{
			// A response without polling data is retried after 5 seconds, unless the activity was
			// paused in the meantime.
			if (lastResult.polling != null) 
			{
				String status = lastResult.polling.status;
				// Stays empty when status is not "ok" or there are no jobs. In that case only
				// status decides whether the failure alert is shown.
				String jobstatus = "";
				
				if (status.equals("ok"))
				{
					if (lastResult.polling.jobs != null && lastResult.polling.jobs.size() > 0) {
						
						// Only the first job is examined, both for its status and for its
						// providers.
						jobstatus = lastResult.polling.jobs.get(0).jobstatus;
						
						// A null provider list selects the "no taxis" notice. An empty, non-null
						// list still gets the "with taxis" text.
						if (lastResult.polling.jobs.get(0).providers ==null)
						{
							TextView noticeTV = (TextView) findViewById(R.id.Taxi_waehlen_text);
							String text = String.format("" + this.getText(R.string.Notice_SelectTaxi_TaxiCallPending_NO_TAXIS));
							noticeTV.setText(text);
						}else{
							TextView noticeTV = (TextView) findViewById(R.id.Taxi_waehlen_text);
							String text = String.format("" + this.getText(R.string.Notice_SelectTaxi_TaxiCallPending_WITH_TAXIS));
							noticeTV.setText(text);
						}
						
						// While returning from the background, the please-wait text replaces the
						// notice chosen above.
						if (TaxiApplication.flagPolling == 1) {
							TextView noticeTV = (TextView) findViewById(R.id.Taxi_waehlen_text);
							noticeTV.setText(R.string.NOTICE_PLEASEWAIT);
						}
						
						// When paused, the result is neither acted on nor polled again.
						if (handler==null) return;
						
						// "error", "accepted" and "rejected" are final, so the progress view is
						// hidden. Any other job status triggers another poll in 5 seconds.
						if (jobstatus.equals("error") || jobstatus.equals("accepted") || jobstatus.equals("rejected"))
						{
							View view = findViewById(R.id.Taxi_waehlen_progress);
							if (view!=null) {
								view.setVisibility(View.GONE);
							}
							
							// An accepted job without a provider cannot be called and is shown as an error.
							if (jobstatus.equals("accepted") && (lastResult.polling.jobs.get(0).providers == null || lastResult.polling.jobs.get(0).providers.isEmpty())) {
								// Rewriting the status sends this case to the error alert below,
								// since there is no provider phone to call.
								jobstatus = "error";
							}
							
							if (jobstatus.equals("accepted")) {
								
								// Call taxi
								// Reset token
								DataManager.deleteRequestToken(this);
								
								// Built from the first provider of the first job, with an empty
								// nickId.
								Store.Taxi callTaxi = new Store.Taxi();
								callTaxi.nickId = "";
								callTaxi.nickName = lastResult.polling.jobs.get(0).providers.get(0).name;
								callTaxi.phone = lastResult.polling.jobs.get(0).providers.get(0).phone;
								callTaxi.icon = lastResult.polling.jobs.get(0).providers.get(0).icon;

								long time = System.currentTimeMillis();
								
								time = getIntent().getLongExtra(PARAM_TIME, time);
								callTaxi.lastTour = new Date(time);
								
								myApplication.startCallTaxi(this, callTaxi);
								// Clearing the flag and returning here skips the failure alert
								// block.
								TaxiApplication.flagPolling = 0;
								return;
							}
														
						} else {
							
							handler.postDelayed( new Runnable() {
							    public void run() {
									doStartGetTaxis();
							    }
							}, 5000);
						}
					} 
					else 
					{						
						// With status "ok" but no jobs, nothing is scheduled, so polling ends
						// here.
						Log.d(TAG, "Job error");
					}
				}
					
				// Reached for status "error", or for job status "rejected" or "error", including
				// an accepted job that had no provider. For example, status "ok" with job
				// "rejected" shows the rejected text, or the job's own message if it has one.
				if (status.equals("error") || jobstatus.equals("rejected") || jobstatus.equals("error") )
				{
					// Reset token
					DataManager.deleteRequestToken(this);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this)
							.setTitle(R.string.Alert_GeneralInfo_Title)
							.setCancelable(true);
					
					TaxiApplication.flagPolling = 0;
					
					String message = new String();

					if (status.equals("error")) 
					{
						// Fehler
						builder.setMessage(R.string.STR_MESSAGE_ERROR);
					} else {

						// Job error or rejected
						if (jobstatus.equals("error"))
						{
							builder.setMessage(R.string.STR_MESSAGE_ERROR);
						} else {
							
							builder.setMessage(R.string.STR_MESSAGE_REJECTED);
						}
						
						// A message sent with the job replaces the default error or rejection
						// text.
						if (lastResult.polling.jobs != null && lastResult.polling.jobs.get(0) != null && lastResult.polling.jobs.get(0).message != null) 
						{
							builder.setMessage(lastResult.polling.jobs.get(0).message);
						}
					}
					
							
					DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							Log.d(TAG, "WebButtonListener");
							
							// The search URL is part1, then the encoded city, then part2. The page
							// opens in a new task and this activity finishes.
							String city = getIntent().getStringExtra(PARAM_CITY);
							
							StringBuilder sb = new StringBuilder(100);
							sb.append(getText(R.string.TaxiSearch_Url_part1));
							sb.append(Uri.encode(city));
							sb.append(getText(R.string.TaxiSearch_Url_part2));
							
							Uri taxiZentraleUri = Uri.parse(sb.toString());
							Log.d(TAG, "Uri=" + taxiZentraleUri);
							startActivity(new Intent(Intent.ACTION_VIEW, taxiZentraleUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
							dialog.dismiss();
							finish();
						}
					};
					
					DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							Log.d(TAG, "cancelButtonListener");
							dialog.dismiss();

							// Cancel returns to the splash screen and ends this activity.
							TaxiApplication.startSplashActivity(TaxiWaehlenActivity.this);

							finish();
							// return to splash screen
						}
					};
					
					// The alert is cancelable, so back or an outside touch also finishes the
					// activity, without opening another screen.
					DialogInterface.OnCancelListener backKeyListener = new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							Log.d(TAG, "backKeyListener");
							dialog.dismiss();
							finish();
						}
					};
					
					builder.setNegativeButton(R.string.Button_Cancel, cancelButtonListener)
							.setPositiveButton(R.string.Button_TaxiCentre, taxiWebViewListener)
							.setOnCancelListener(backKeyListener)
							.show();		
				}

			} 
			else 
			{
				Log.d(TAG, "Polling not null");
				// the activity may have been paused meanwhile
				if (handler != null) {
					handler.postDelayed( new Runnable() {
					    public void run() {
					        doStartGetTaxis();
					    }
					}, 5000);
				}
			}
			
		} else {
			// A null response deletes the request token and does not poll again.
			Log.d(TAG, "No response");
			
			// Reset token
			DataManager.deleteRequestToken(this);
		}
	}
	

	// On item click
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}
			
	/**
	 * Lists the taxis in lastResult.availableTaxis. The count is 0 until that field and its nested
	 * list are non-null.
	 */
	private class MyListAdapter extends BaseAdapter 
	{
		private LayoutInflater mInflater;
		public TaxiButtonResponse lastResult;
		
		@Override
		public int getCount() 
		{
			if (lastResult != null && lastResult.availableTaxis != null && lastResult.availableTaxis.taxis != null ) 
			{
				return lastResult.availableTaxis.taxis.size();
			}
			
			return 0;
		}
		
		@Override
		public Object getItem(int position) 
		{
			// The position itself serves as both the item and its id.
			return position;
		}
		
		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			TwoLineListItem view;
			if (convertView == null) 
			{
				// The inflater is fetched lazily, once, on the first view that cannot be recycled.
				if (mInflater == null) 
				{
					mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				// The cast relies on this platform layout's root being a TwoLineListItem.
				view = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
				
			} 
			else 
			{
				view = (TwoLineListItem) convertView;
			}
			
			TextView line1 = view.getText1();
			TextView line2 = view.getText2();
			
			TaxiButtonResponse.Taxi taxi = lastResult.availableTaxis.taxis.get(position);
			
			// Fill in the text
			String format = getText(R.string.ListItem_SelectTaxi_Line1).toString();
			String text = String.format(format, taxi.nickname);
			line1.setText(text);
			
			// Distances are in meters. For example, 750 uses the meter format, while 2500 becomes
			// 2.5 and uses the kilometre format.
			if (taxi.distance < 1000) 
			{
				// in meters
				format = getText(R.string.ListItem_SelectTaxi_Line2_m).toString();
				text = String.format(format, taxi.distance);

			} else {
				
				// in kilometres
				float km = taxi.distance / 1000.0f;
				format = getText(R.string.ListItem_SelectTaxi_Line2_km).toString();
				text = String.format(format, km);
			}

			line2.setText(text);
			
			return view;
		}
	}
}
