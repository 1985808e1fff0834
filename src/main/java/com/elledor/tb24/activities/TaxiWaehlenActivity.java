/*
 * Runs the waiting screen for a taxi request: each resume starts a taxi fetch through
 * TaxiApplication, and handleGetTaxis reads each polling response to update the notice text,
 * schedule another fetch five seconds later, book the accepted provider, or show an error or
 * rejection dialog. The Handler made in onResume keeps the poll loop alive, and onPause empties
 * and nulls it, so callbacks that arrive later stop rescheduling. TaxiApplication.flagPolling is
 * shared state: the back-key dialog sets it to 1 when the task goes to the background, and resume,
 * acceptance and the error dialog reset it to 0.
 */
package com.elledor.tb24.activities;

import android.app.Activity;
import android.app.AlertDialog;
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

import com.elledor.tb24.DataManager;
import com.elledor.tb24.R;
import com.elledor.tb24.Store;
import com.elledor.tb24.TaxiApplication;
import com.elledor.tb24.service.TaxiButtonResponse;

import java.util.Date;

public class TaxiWaehlenActivity extends Activity implements AdapterView.OnItemClickListener {
	private static final String TAG = "Taxi";
	
	private MyListAdapter mListAdapter; 
	private ListView waehlenLV;
	/**
	 * Intent extra holding a time in milliseconds; an accepted taxi gets it as lastTour, or the
	 * current time if the extra is absent.
	 */
	public static final String PARAM_TIME = "time";
	/**
	 * Intent extra holding a city name, URL-encoded into the taxi-centre search link offered after
	 * an error or rejection.
	 */
	public static final String PARAM_CITY = "city";
	/**
	 * Non-null only between onResume and onPause; handleGetTaxis reads null as "paused" and then
	 * schedules nothing.
	 */
	private Handler handler;
	
	@Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
		// A fresh Handler is needed on each resume because onPause nulled the previous one.
		this.handler = new Handler();
		
		// Fetching on every resume also restarts polling when the user comes back from the
		// background.
		doStartGetTaxis();
		// A value of 1 means the user left through the back-key dialog; on return the flag is
		// cleared and the please-wait notice is shown.
		if (TaxiApplication.flagPolling == 1) {	
			TaxiApplication.flagPolling = 0;
			TextView tv = (TextView)findViewById(R.id.Taxi_waehlen_text);
			tv.setText(R.string.NOTICE_PLEASEWAIT);
		}	
	}
	
	@Override
	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
		
		// Polling anhalten: handleGetTaxis prueft den Handler auf null.
		if (this.handler != null) {
			// A null token removes every pending callback, including a queued five-second re-poll.
			this.handler.removeCallbacksAndMessages(null);
		}
		this.handler = null;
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
	 * If the user presses the back button, a dialog tells the user that the
	 * application keeps polling; confirming moves the task to the background
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Back is always consumed (returns true) and never finishes the activity; only the OK
		// button is attached, and it moves the whole task to the background so polling can resume
		// later.
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(TAG, "moveTasktoBack");

			AlertDialog.Builder exitDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.TITLE_READINESS).setCancelable(false)
					.setMessage(R.string.MESSAGE_ALARMIFREADY);

			DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "taxiWebViewListener");
					dialog.dismiss();
					TaxiApplication.flagPolling = 1;
					moveTaskToBack(true);
				}
			};

			DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "cancelButtonListener");
				}
			};

			DialogInterface.OnCancelListener backKeyListener = new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Log.d(TAG, "backKeyListener");
				}
			};

			// The dialog is not cancelable, so OK is the only way out of it.
			exitDialog.setPositiveButton(R.string.Button_OK,
					taxiWebViewListener).setOnCancelListener(backKeyListener)
					.show();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, msg);
		}
		return flag;
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	}

	/**
	 * Shows lastResult.availableTaxis.taxis as two-line rows, with the nickname on top and the
	 * distance below.
	 */
	private class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public TaxiButtonResponse lastResult;
		
		@Override
		public int getCount() {
			// Any null link in the chain from lastResult down to the taxis list gives an empty
			// list instead of an exception.
			return lastResult != null && lastResult.availableTaxis != null && lastResult.availableTaxis.taxis != null ? lastResult.availableTaxis.taxis
				.size()
				: 0;
		}

		public Object getItem(int position) {
			// Returns the position itself, not the taxi object.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TwoLineListItem view;

			// Recycled rows are reused; the inflater is looked up only once, on the first row that
			// needs inflating.
			if (convertView == null) {
				if (this.mInflater == null) {
					this.mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				}

				view = (TwoLineListItem) this.mInflater.inflate(
						android.R.layout.simple_list_item_2, parent, false);
			} else {
				view = (TwoLineListItem) convertView;
			}

			TextView line1 = view.getText1();
			TextView line2 = view.getText2();

			TaxiButtonResponse.Taxi taxi = lastResult.availableTaxis.taxis.get(position);
			String fmtString = getText(R.string.ListItem_SelectTaxi_Line1).toString();
			String value = String.format(fmtString, taxi.nickname);
			line1.setText(value);
			// Distances under 1000 use the metre format; for example, 2350 becomes 2.35f and goes
			// to the kilometre format.
			if (taxi.distance < 1000) {
				fmtString = getText(R.string.ListItem_SelectTaxi_Line2_m).toString();
				value = String.format(fmtString, taxi.distance);
			} else {
				float km = ((float) taxi.distance) / 1000;
				fmtString = getText(R.string.ListItem_SelectTaxi_Line2_km).toString();
				value = String.format(fmtString, km);
			}
			line2.setText(value);

			return view;
		}
	}
	
	private void doStartGetTaxis() {
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.startGetTaxis(this);
	}	
	
	/**
	 * Polling status "ok" with jobs updates the notice and then books, stops or re-polls depending
	 * on the first job's status. Status "error", or a job status of "error" or "rejected", opens a
	 * dialog. A missing polling block re-polls, and a null response only drops the request token.
	 */
	public void handleGetTaxis(TaxiButtonResponse taxiResponse) {
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		if (taxiResponse != null) {
			if (taxiResponse.polling != null) {
				String pollingStatus = taxiResponse.polling.status;
				// jobstatus is the first job's status and is distinct from pollingStatus. It stays ""
				// unless the polling status is "ok" and at least one job exists.
				String jobstatus = "";
			
				if (pollingStatus.equals("ok")) {
					if (taxiResponse.polling.jobs != null && taxiResponse.polling.jobs.size() > 0) {
						jobstatus = taxiResponse.polling.jobs.get(0).jobstatus;
						// The first job's provider list picks the notice; a pending back-key flag
						// replaces it with the please-wait text.
						if (taxiResponse.polling.jobs.get(0).providers == null) {
							TextView tv = (TextView)findViewById(R.id.Taxi_waehlen_text);			
							String value = String.format(getText(R.string.Notice_SelectTaxi_TaxiCallPending_NO_TAXIS).toString());
							tv.setText(value);
						} else {
							TextView tv = (TextView)findViewById(R.id.Taxi_waehlen_text);
							String value = String.format(getText(R.string.Notice_SelectTaxi_TaxiCallPending_WITH_TAXIS).toString());
							tv.setText(value);
						}
						if (TaxiApplication.flagPolling == 1) {
							TextView tv = (TextView)findViewById(R.id.Taxi_waehlen_text);
							tv.setText(R.string.NOTICE_PLEASEWAIT);	
						}
					
						// if the handler is set to null (because the Activity itself
						// has been paused), we can just skip all the following actions...
						// 
						if (this.handler == null) {
							return;
						}
					
						// Null, "error", "accepted" and "rejected" end polling and hide the
						// progress view.
						if (jobstatus == null || jobstatus.equals("error") || jobstatus.equals("accepted") || jobstatus.equals("rejected")) {
							View progress = findViewById(R.id.Taxi_waehlen_progress);
							if (progress != null) {
					            progress.setVisibility(View.GONE);
					        }	
				        
							if (jobstatus != null && jobstatus.equals("accepted")) {
								// For an accepted job, the first provider of the first job becomes
								// the booked taxi, after the request token is dropped.
								DataManager.deleteRequestToken(this);
								
								Store.Taxi taxi = new Store.Taxi();
								taxi.nickId = "";
								taxi.nickName = taxiResponse.polling.jobs.get(0).providers.get(0).name;
								taxi.phone = taxiResponse.polling.jobs.get(0).providers.get(0).phone;
								taxi.icon = taxiResponse.polling.jobs.get(0).providers.get(0).icon;
								 
								long directRiding = System.currentTimeMillis();
								directRiding = getIntent().getLongExtra(TaxiWaehlenActivity.PARAM_TIME, directRiding);
								taxi.lastTour = new Date(directRiding);
								
								myApplication.startCallTaxi(this, taxi);
								
								TaxiApplication.flagPolling = 0;
								
							}
						} else {
							// Auftrag noch offen: in 5 Sekunden erneut abfragen
							this.handler.postDelayed(new Runnable() {
								public void run() {
									doStartGetTaxis();
								}
							}, 5000L);
						}
					} else {
						// With status "ok" and no jobs, jobstatus stays "", so no dialog follows
						// and nothing is rescheduled.
						Log.d(TAG, "Job error");
					}
				} 
				// Turning null into "error" lets the check below call equals safely and treat a
				// missing job status as an error.
				if (jobstatus == null) {
					jobstatus = new String("error");
				}
				// If the polling status is neither "ok" nor "error", jobstatus is still "" and no
				// dialog opens.
				if (pollingStatus.equals("error") || jobstatus.equals("rejected") || jobstatus.equals("error")) {	
					DataManager.deleteRequestToken(this);
					
					AlertDialog.Builder alert = new AlertDialog.Builder(this)
			                .setTitle(R.string.DialogTitle_Info)
			                .setCancelable(true);
					TaxiApplication.flagPolling = 0;
					
					String stringMessage = new String("");
					
					// Polling errors always get the generic text; job errors and rejections prefer
					// the first job's server message when one is present, because the second
					// setMessage call replaces the first.
					if (pollingStatus.equals("error")) {
						alert.setMessage(R.string.STR_MESSAGE_ERROR);
					} else if (jobstatus.equals("error")) {
				 		alert.setMessage(R.string.STR_MESSAGE_ERROR);
						if (taxiResponse.polling.jobs != null && taxiResponse.polling.jobs.get(0) != null && taxiResponse.polling.jobs.get(0).message != null)
							alert.setMessage(taxiResponse.polling.jobs.get(0).message);
						
				 	} else {
				 		alert.setMessage(R.string.STR_MESSAGE_REJECTED);
				 		if (taxiResponse.polling.jobs != null && taxiResponse.polling.jobs.get(0) != null && taxiResponse.polling.jobs.get(0).message != null)
				 			alert.setMessage(taxiResponse.polling.jobs.get(0).message);
				 	}
					
					// Builds the search link from two string resources around the encoded city;
					// for example, "Bad Homburg" is inserted as "Bad%20Homburg". It then opens the
					// link in a new task and closes this screen.
					DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Log.d(TAG, "WebButtonListener");
							
							// For the link, we need to encode the city value correctly...
							
							String city = getIntent().getStringExtra(TaxiWaehlenActivity.PARAM_CITY);
							StringBuilder urlString = new StringBuilder(100);
							urlString.append(getText(R.string.TaxiSearch_Url_part1));
							urlString.append(Uri.encode(city));
							urlString.append(getText(R.string.TaxiSearch_Url_part2));
							
							Uri uri = Uri.parse(urlString.toString());
							Log.d(TAG, "Uri=" + uri);
							startActivity(new Intent(Intent.ACTION_VIEW, uri)
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
							
							dialog.dismiss();	
							TaxiWaehlenActivity.this.finish();
						}
					};

					// Cancel returns to the splash screen.
					DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Log.d(TAG, "cancelButtonListener");
							dialog.dismiss();
							TaxiApplication.startSplashActivity(TaxiWaehlenActivity.this);
							
							TaxiWaehlenActivity.this.finish();
						}
					};

					// This dialog is cancelable, and dismissing it with back just closes this
					// screen.
					DialogInterface.OnCancelListener backKeyListener = new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							Log.d(TAG, "backKeyListener");
							dialog.dismiss();
							TaxiWaehlenActivity.this.finish();
						}
					};
			        
			        alert.setNegativeButton(R.string.Button_Cancel, cancelButtonListener)
			        .setPositiveButton(R.string.Button_TaxiCentre, taxiWebViewListener)
			        .setOnCancelListener(backKeyListener)       
			        .show();
				}
			} else {
				// With no polling block the fetch is retried in five seconds, but only while the
				// screen is resumed.
				Log.d(TAG, "Polling not null");
				if (this.handler != null) {
					this.handler.postDelayed(new Runnable() {
						public void run() {
							doStartGetTaxis();
						}
					}, 5000L);
				}
			}
		} else {
			// A null response drops the request token and schedules no retry, so polling ends
			// here.
			Log.d(TAG, "No response");
			DataManager.deleteRequestToken(this);
		}
	}	
}
