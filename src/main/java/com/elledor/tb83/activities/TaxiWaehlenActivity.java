/*
 * Drives the wait screen for a pending taxi call: each resume triggers a status fetch through the
 * application, and handleGetTaxis reacts to the response it receives. While the job is still open
 * or the polling part is missing, it posts another fetch after 5000 ms, but only while the
 * activity is resumed. An accepted job with a provider ends in startCallTaxi, and an error or
 * rejection ends in a dialog offering a taxi search web page or a return to the splash screen. The
 * static TaxiApplication.flagPolling is shared with the application: it is set when the user sends
 * the task to the back and cleared on resume or on an outcome. While set, it forces the "please
 * wait" text.
 */
package com.elledor.tb83.activities;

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

import com.elledor.tb83.DataManager;
import com.elledor.tb83.R;
import com.elledor.tb83.Store;
import com.elledor.tb83.TaxiApplication;
import com.elledor.tb83.service.TaxiButtonResponse;

import java.util.Date;

/**
 * Activity which polls the state of a pending taxi call and shows the result.
 */
public class TaxiWaehlenActivity extends Activity implements AdapterView.OnItemClickListener 
{
	private static final String TAG = "Taxi";
	
	/**
	 * Backs the list view, but every row it builds comes from its lastResult field, and getCount
	 * reports zero while that field is null.
	 */
	private MyListAdapter mListAdapter;
	private ListView waehlenLV;

	private Handler handler; 
	
	/**
	 * Intent extra keys: PARAM_TIME is read as a long for the called taxi's lastTour, and
	 * PARAM_CITY is read when building the taxi search URL.
	 */
	public static final String PARAM_TIME = "time";
	public static final String PARAM_CITY = "city";

	@Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
		// A new Handler is made on every resume and dropped on pause. A null handler is how the
		// poll loop learns to stop. A poll already posted is removed on pause, so it does not run
		// after the pause.
		handler = new Handler();
		// Every resume starts a fresh fetch, so polling that stopped while paused picks up again
		// with current data.
		doStartGetTaxis();
		// A flag of 1 means the user left through the back-key dialog, so on return the text is
		// reset to "please wait" and the flag is cleared.
		if(TaxiApplication.flagPolling == 1)
		{
			TaxiApplication.flagPolling = 0;
			((TextView)findViewById(R.id.Taxi_waehlen_text)).setText(R.string.NOTICE_PLEASEWAIT);
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
		// Removing the posted runnables first keeps a queued poll from firing after the handler
		// reference is gone.
		handler.removeCallbacksAndMessages(null);
		handler = null;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.taxi_waehlen);
		setTheme(android.R.style.Theme_Black);
		mListAdapter = new MyListAdapter();
		waehlenLV = (ListView)findViewById(R.id.taxi_waehlen_list);
		waehlenLV.setAdapter(mListAdapter);
		waehlenLV.setOnItemClickListener(this);
	}
	
	
	/**
	 * On the back key a confirmation dialog is shown; confirming it moves the
	 * task to the background instead of finishing the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean response = false;
		// Key code 4 is KeyEvent.KEYCODE_BACK.
		if (keyCode == 4) 
		{
			Log.d(TAG, "moveTasktoBack");
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this).setTitle(
					R.string.TITLE_READINESS).setCancelable(false).setMessage(
					R.string.MESSAGE_ALARMIFREADY);

			DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					Log.d(TAG, "taxiWebViewListener");
					dialog.dismiss();
					// Marks that polling continues in the background, so later responses show the
					// "please wait" text.
					TaxiApplication.flagPolling = 1;
					TaxiWaehlenActivity.this.moveTaskToBack(true);
				}
			};
			DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					Log.d(TAG, "cancelButtonListener");
				}
			};
			DialogInterface.OnCancelListener backKeyListener = new DialogInterface.OnCancelListener() 
			{
				public void onCancel(DialogInterface arg0)
				{
					Log.d(TAG, "backKeyListener");
				}
			};
			alertDialog.setPositiveButton(R.string.Button_OK, taxiWebViewListener).setOnCancelListener(backKeyListener).show();
			// Returning true consumes the back key, so the activity is not finished by the default
			// handling.
			response = true;
		} 
		else 
		{
			response = super.onKeyDown(keyCode, event);
		}

		return response;
	}

	private void doStartGetTaxis()
	{
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.startGetTaxis(this);
		return;
	}
	
	/**
	 * Takes one of three paths: no response (the token is deleted and polling stops), no polling
	 * part (retry later), or a status/job evaluation that may end in a call, a dialog or another
	 * poll.
	 */
	public void handleGetTaxis(TaxiButtonResponse response)
	{
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		
		if(response == null)	//null response
		{
			Log.d(TAG, "No response");
			DataManager.deleteRequestToken(this);
		}
		
		else if(response.polling == null)	//no polling
		{
			Log.d(TAG, "Polling not null");
			// A null handler means the activity is paused, and then no retry is scheduled.
			if (handler != null)
			{
				handler.postDelayed(new Runnable() 
				{
					public void run() 
					{
						doStartGetTaxis();
					}
				}, 5000);
			}
		}
		else 
		{
			String status = response.polling.status;
			// Starts as "" so that, when status is not "ok" or there are no jobs, the checks below
			// match nothing but a status of "error". For example, status "ok" with an empty job
			// list shows no dialog and schedules no poll.
			String jobstatus = "";
			
			if(status.equals("ok"))
			{
				if(response.polling.jobs != null && response.polling.jobs.size() > 0) 
				{
					// Only the first job is evaluated.
					jobstatus = response.polling.jobs.get(0).jobstatus;
					
					if(response.polling.jobs.get(0).providers == null)
					{
						TextView tv = (TextView) findViewById(R.id.Taxi_waehlen_text);
						String text = String.format("" + getText(R.string.Notice_SelectTaxi_TaxiCallPending_NO_TAXIS));
						tv.setText(text);
						
					}
					else
					{
					
						TextView tv = (TextView) findViewById(R.id.Taxi_waehlen_text);
						String text = String.format("" + getText(R.string.Notice_SelectTaxi_TaxiCallPending_WITH_TAXIS));
						tv.setText(text);
					}
					
					if(TaxiApplication.flagPolling == 1)
					{
						((TextView)findViewById(R.id.Taxi_waehlen_text)).setText(R.string.NOTICE_PLEASEWAIT);
					}
					
					// When paused, processing stops here even for a final job state; the fetch on
					// the next resume handles it again.
					if (handler == null)
					{
						return;
					}
		
					// Null, "error", "accepted" and "rejected" are final states; any other job
					// status falls to the else branch and is polled again.
					if (jobstatus == null || jobstatus.equals("error") || jobstatus.equals("accepted")	|| jobstatus.equals("rejected")) 
					{
						/*
						 * DONE
						 */
						View progress = findViewById(R.id.Taxi_waehlen_progress);
						// The progress view is looked up by id and is hidden only if it exists.
						if (progress != null)
						{
							progress.setVisibility(View.GONE);
						}
							
						// An accepted job without a provider cannot be called and is handled as
						// "error".
						if (jobstatus != null && jobstatus.equals("accepted")
							&& (response.polling.jobs.get(0).providers == null || response.polling.jobs.get(0).providers.isEmpty()))
						{
							jobstatus = "error";
						}

						if (jobstatus != null && jobstatus.equals("accepted")) 
						{
							// ACCEPTED
							DataManager.deleteRequestToken(this);
							Store.Taxi taxi = new Store.Taxi();
							taxi.nickId = "";
							// Only the first provider of the first job is called.
							taxi.nickName = response.polling.jobs.get(0).providers.get(0).name;
							taxi.phone = response.polling.jobs.get(0).providers.get(0).phone;
							taxi.icon = response.polling.jobs.get(0).providers.get(0).icon;
							// the call time is passed as extra, defaulting to the current time
							long time = System.currentTimeMillis(); 
							// Example: if the starting intent carried no "time" extra, extraTime
							// equals the current time read just above.
							long extraTime = getIntent().getLongExtra(PARAM_TIME, time);
							
							taxi.lastTour = new Date(extraTime);

							myApplication.startCallTaxi(this, taxi);
							TaxiApplication.flagPolling = 0;
							// Returning here skips the error/rejection dialog below.
							return;
						}
					}
					/*
					 * Job still pending: query again
					 */
					else
					{
						// Job still open and activity resumed: fetch again in 5000 ms.
						handler.postDelayed(new Runnable() {
							public void run() 
							{
								doStartGetTaxis();
							}
						}, 5000);
						return;
					}
				} 
				else 
				{
					Log.d(TAG, "Job error");
				}
			}
			
			if (jobstatus == null)
			{
				// A null job status reaching this point is reported as an error, and the
				// replacement also keeps the equals calls below from failing.
				jobstatus = new String("error");
			}
			
			// Example: status "ok", job "accepted" but with an empty provider list is rewritten to
			// "error" above and lands here with the generic error message.
			if (status.equals("error") || jobstatus.equals("rejected") || jobstatus.equals("error")) 
			{
				DataManager.deleteRequestToken(this);
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.DialogTitle_Info)
					.setCancelable(true);

				TaxiApplication.flagPolling = 0;
				String message = new String("");
				if (status.equals("error")) 
				{ 
					alertDialog.setMessage(R.string.STR_MESSAGE_ERROR); 
				} 
				else 
				{
					if (jobstatus.equals("error")) 
					{ 
						alertDialog.setMessage(R.string.STR_MESSAGE_ERROR); 
					} 
					else 
					{ 
						alertDialog.setMessage(R.string.STR_MESSAGE_REJECTED); 
					}
					/*
					 * a message from the response replaces the one set above
					 */
					if (response.polling.jobs != null) 
					{
						// In this branch the status is not "error", so jobstatus came from a
						// non-empty job list and the first entry exists.
						if (response.polling.jobs.get(0) != null) 
						{
							if (response.polling.jobs.get(0).message != null)
							{
								alertDialog.setMessage(response.polling.jobs.get(0).message);
							}
						}
					}
				}
	
				DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						Log.d(TAG, "WebButtonListener");
						
						String city = getIntent().getStringExtra(PARAM_CITY);
						
						// The URL is the first resource part, the URI-encoded city, then the
						// second resource part.
						StringBuilder sb = new StringBuilder(100);
						sb.append(getText(R.string.TaxiSearch_Url_part1));
						sb.append(Uri.encode(city));
						sb.append(getText(R.string.TaxiSearch_Url_part2));
						Uri taxiZentraleUri = Uri.parse(sb.toString());
						
						Log.d(TAG, "Uri=" + taxiZentraleUri);
						
						// open the taxi search page
						startActivity(new Intent(Intent.ACTION_VIEW, taxiZentraleUri)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
						
						dialog.dismiss();
						
						// After handing off to the browser, the wait screen closes.
						finish();
					}
				};
	
				DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which)
					{
						Log.d(TAG, "cancelButtonListener");
						dialog.dismiss();
						// Cancel returns to the splash screen before closing this one.
						TaxiApplication.startSplashActivity(TaxiWaehlenActivity.this);
						finish();
					}
				};
				
				// The dialog is cancelable, so the back key cancels it; this closes the activity
				// without opening anything else.
				DialogInterface.OnCancelListener backKeyListener = new DialogInterface.OnCancelListener() 
				{
					public void onCancel(DialogInterface dialog) 
					{
						Log.d(TAG, "backKeyListener");
						dialog.dismiss();
						finish();
					}
				};
				alertDialog.setNegativeButton(R.string.Button_Cancel, 
						cancelButtonListener).setPositiveButton(R.string.Button_TaxiCentre, taxiWebViewListener)
						.setOnCancelListener(backKeyListener)
						.show();
				
			}
		}
	}

	/**
	 * Rows are display only; a click has no effect.
	 */
	public void onItemClick(AdapterView<?> items, View item, int position, long arg3) 
	{
		
	}




	/**
	 * Generic ListAdapter with the available Taxis.
	 * 
	 *
	 */
	private class MyListAdapter extends BaseAdapter 
	{
		private LayoutInflater mInflater;

		/**
		 * Both getCount and getView read this; getCount returns 0 if it or any nested list is
		 * null.
		 */
		public TaxiButtonResponse lastResult;
		
		public int getCount() 
		{
			if(lastResult == null || lastResult.availableTaxis == null || lastResult.availableTaxis.taxis == null) 
			{
				return 0;
			} 
			else 
			{
				return lastResult.availableTaxis.taxis.size();
			}
		}

		public Object getItem(int position) 
		{
			// The row position itself serves as the item.
			return position;
		}

		public long getItemId(int id) 
		{
			return id;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			TwoLineListItem view;

			if(convertView == null) 
			{
				// The inflater is fetched once, on the first row that has no recycled view.
				if(mInflater == null)
				{
					mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				// The cast relies on the root of the platform's two-line item layout being a
				// TwoLineListItem; recycled views are cast the same way.
				view = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
			} 
			else 
			{
				view = (TwoLineListItem) convertView;
			}

			TextView line1 = view.getText1();
			TextView line2 = view.getText2();

			TaxiButtonResponse.Taxi taxi = lastResult.availableTaxis.taxis.get(position);

			String fmt = getText(R.string.ListItem_SelectTaxi_Line1).toString();
			String formatedText = String.format(fmt, taxi.nickname);
			line1.setText(formatedText);
			
			// Distances are in metres: below 1000 the metre format is used, otherwise the value is
			// divided by 1000 (2500 becomes 2.5) for the kilometre format.
			if(taxi.distance < 1000) 
			{
				fmt = getText(R.string.ListItem_SelectTaxi_Line2_m).toString();
				formatedText = String.format(fmt, taxi.distance);
				
			} 
			else 
			{
				float kmDistance = Float.valueOf(taxi.distance / 1000f).floatValue();
				fmt = getText(R.string.ListItem_SelectTaxi_Line2_km).toString();
				formatedText = String.format(fmt, kmDistance);
			}
			
			line2.setText(formatedText);
			return view;
		}
	}
}
