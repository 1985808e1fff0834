/*
 * Polls the application for the state of a pending taxi request and reacts to the answer. onResume
 * creates a Handler and asks TaxiApplication to start a fetch. The result comes back through
 * handleGetTaxis, which does one of three things: posts another fetch five seconds later, hands
 * the first provider to TaxiApplication to place the call, or shows a failure dialog leading to a
 * web search or the splash screen. The Handler field also serves as a foreground marker: onPause
 * clears it, and handleGetTaxis stops rescheduling once it is null. The static
 * TaxiApplication.flagPolling is set when the user sends the app to the background and makes the
 * screen show a wait notice.
 */
package com.elledor.tb81.activities;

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

import com.elledor.tb81.DataManager;
import com.elledor.tb81.R;
import com.elledor.tb81.Store;
import com.elledor.tb81.TaxiApplication;
import com.elledor.tb81.service.TaxiButtonResponse;

import java.util.Date;

public class TaxiWaehlenActivity extends Activity implements AdapterView.OnItemClickListener {

	private static final String TAG = "Taxi";
	/**
	 * Intent extras: PARAM_TIME is a millisecond timestamp used as the tour time of an accepted
	 * call, and PARAM_CITY is the city put into the fallback search URL.
	 */
	public static final String PARAM_TIME = "time";
	public static final String PARAM_CITY = "city";

	private ListView waehlenLV;
	private MyListAdapter mListAdapter;
	
	/**
	 * Non-null only between onResume and onPause; handleGetTaxis uses it both to schedule re-polls
	 * and to detect that the activity has left the foreground.
	 */
	private Handler handler;

	@Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
		
		// A fresh Handler is needed on each resume because onPause drops the previous one.
		handler = new Handler();
		
		doStartGetTaxis();
		
		// The flag was set by the back-key dialog before the task moved to the background; it is
		// consumed here once, so the user sees a wait notice after returning.
		if (TaxiApplication.flagPolling == 1){
			TaxiApplication.flagPolling = 0;
			((TextView) findViewById(R.id.Taxi_waehlen_text)).setText(R.string.NOTICE_PLEASEWAIT);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
		// Removing queued re-polls and nulling the field ends the five-second polling loop; a
		// response still in flight then hits the null check in handleGetTaxis and stops there.
		handler.removeCallbacksAndMessages(null);
		handler = null;
	}

	/**
	 * Called when the activity is first created.
	 */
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
	public boolean onKeyDown (int keyCode, KeyEvent event){
		boolean result = false;
		// Back does not leave the screen: it asks for confirmation, and only the OK button moves
		// the whole task to the background while the request keeps running; the dialog cannot be
		// cancelled.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			Log.d(TAG, "moveTasktoBack");
			
			AlertDialog.Builder builder = new AlertDialog.Builder(TaxiWaehlenActivity.this)
				.setTitle(R.string.TITLE_READINESS)
				.setCancelable(false)
				.setMessage(R.string.MESSAGE_ALARMIFREADY);
			
			DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "taxiWebViewListener");
					dialog.dismiss();
					// Marks that polling continues in the background; onResume and handleGetTaxis
					// read this flag.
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

			builder
				.setPositiveButton(R.string.Button_OK, taxiWebViewListener)
				.setOnCancelListener(backKeyListener)
				.show();
			
			// Returning true consumes the key, so the default back behaviour of finishing the
			// activity does not run.
			result = true;
		}else{
			result = super.onKeyDown(keyCode, event);  
		}
		
		return result;
	}
	
	private void doStartGetTaxis() {
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.startGetTaxis(this);		
	}	

	/**
	 * Callback for a fetch started by doStartGetTaxis. A null response only clears the stored
	 * request token, and a response without polling data is retried. Otherwise the status of the
	 * first job decides between re-polling, placing the call and the failure dialog.
	 */
	public void handleGetTaxis(TaxiButtonResponse response) {
		TaxiApplication myApplication = TaxiApplication.getInstance(this);

		if (response != null) {
			if (response.polling != null) {
				String status = response.polling.status;
				String jobstatus = "";

				// Only an "ok" status looks at jobs; any other status goes straight to the failure
				// check below with jobstatus still empty.
				if (status.equals("ok")) {

					if (response.polling.jobs != null
							&& response.polling.jobs.size() > 0) {
						
						// Only the first job is considered, and its status drives every branch
						// below.
						jobstatus = response.polling.jobs.get(0).jobstatus;
						
						if (response.polling.jobs.get(0).providers == null) {
							((TextView) findViewById(R.id.Taxi_waehlen_text))
							.setText(String.format(getText(
									R.string.Notice_SelectTaxi_TaxiCallPending_NO_TAXIS)
									.toString()));
							
						} else {
						
							((TextView) findViewById(R.id.Taxi_waehlen_text))
							.setText(String.format(getText(
									R.string.Notice_SelectTaxi_TaxiCallPending_WITH_TAXIS)
									.toString()));
						}
						
						// While the user has sent the app to the background, this replaces the
						// notice that was just set.
						if (TaxiApplication.flagPolling == 1){
							((TextView) findViewById(R.id.Taxi_waehlen_text)).setText(R.string.NOTICE_PLEASEWAIT);
						}
				
						// Check if we got anything
						if (handler == null) {
							// The activity was paused, so the method stops without rescheduling,
							// and the next onResume starts polling again.
							return;
						} else if (jobstatus != null
								&& !jobstatus.equals("error")
								&& !jobstatus.equals("accepted")
								&& !jobstatus.equals("rejected")) {
							
							// No response yet, query again in 5 seconds
							handler.postDelayed(new Runnable() {
								public void run() {
									doStartGetTaxis();
								}
							}, 5 * 1000);
							
							// Any status other than error, accepted or rejected counts as pending,
							// so the method ends here and the next response reaches this check
							// again.
							return;
						}
						
						// Close the progressbar
						View progress = findViewById(R.id.Taxi_waehlen_progress);

						if (progress != null) {
							progress.setVisibility(View.GONE);
						}

						// Either an accepted or rejected
						if (jobstatus != null && jobstatus.equals("accepted")) {
							
							// Clear request token
							DataManager.deleteRequestToken(this);

							// Accepted, start the call
							Store.Taxi callTaxi = new Store.Taxi();
							callTaxi.nickId = "";
							// Name, phone and icon come from the first provider of the first job;
							// nickId is left empty.
							callTaxi.nickName = response.polling.jobs.get(0).providers.get(0).name;
							callTaxi.phone = response.polling.jobs.get(0).providers.get(0).phone;
							callTaxi.icon = response.polling.jobs.get(0).providers.get(0).icon;

							long time = System.currentTimeMillis();
							// The PARAM_TIME extra takes precedence when present; without it the
							// current time becomes lastTour.
							time = getIntent().getLongExtra(PARAM_TIME, time);
							callTaxi.lastTour = new Date(time);
							myApplication.startCallTaxi(this, callTaxi);
							
							// The call has been placed, so background-polling mode ends.
							TaxiApplication.flagPolling = 0;
							
							return;
						}
					}
					else {
						Log.d(TAG, "Job error");
					}
				}

				// A job without a status is treated as a failed job, so it reaches the error
				// dialog instead of being polled again.
				if (jobstatus == null) {
					jobstatus = new String("error");
				}

				// Failed polling or got a rejected / error
				if (status.equals("error") || jobstatus.equals("rejected") || jobstatus.equals("error")) {
					
					// Clear request token
					DataManager.deleteRequestToken(this);
		
					// Reached for a failed poll, a rejected job or a job error, after the request
					// token has been cleared.
					AlertDialog.Builder builder = new AlertDialog.Builder(TaxiWaehlenActivity.this)
						.setTitle(R.string.DialogTitle_Info)
						.setCancelable(true);
					
					TaxiApplication.flagPolling = 0;
					
					String message = new String("");
					
					// A top-level error always shows the generic error text. For job failures, a
					// message supplied with the first job replaces the default text, because the
					// later setMessage call wins.
					if (status.equals("error")) {
						builder.setMessage(R.string.STR_MESSAGE_ERROR);
					}
					else {
						if (jobstatus.equals("error"))
							builder.setMessage(R.string.STR_MESSAGE_ERROR);
						else
							builder.setMessage(R.string.STR_MESSAGE_REJECTED);
							
						if (response.polling.jobs != null && response.polling.jobs.get(0) != null && response.polling.jobs.get(0).message != null) {
							builder.setMessage(response.polling.jobs.get(0).message);
						}
					}
					
					DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Log.d(TAG, "WebButtonListener");
							// The city from the starting intent is URL-encoded and placed between
							// the two configured URL parts. The result is opened with ACTION_VIEW
							// in a new task before this screen finishes.
							String city = getIntent().getStringExtra(PARAM_CITY);
							
							StringBuilder taxiZentraleURI = new StringBuilder(100); 
							taxiZentraleURI.append(getText(R.string.TaxiSearch_Url_part1));
							taxiZentraleURI.append(Uri.encode(city));
							taxiZentraleURI.append(getText(R.string.TaxiSearch_Url_part2));   
							Uri taxiZentraleUri = Uri.parse(taxiZentraleURI.toString());
							Log.d(TAG, "Uri=" + taxiZentraleUri);
							startActivity(new Intent(Intent.ACTION_VIEW, taxiZentraleUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
							
							dialog.dismiss();
							finish();
						}
					};

					DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Log.d(TAG, "cancelButtonListener");    
							dialog.dismiss();
							// Cancel returns to the splash screen instead of a previous activity.
							TaxiApplication.startSplashActivity(TaxiWaehlenActivity.this);
							finish();
						}
					};
					
					// Cancelling the dialog, which is allowed here, just finishes this screen.
					DialogInterface.OnCancelListener backKeyListener = new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							Log.d(TAG, "backKeyListener");    
							dialog.dismiss();
							finish();
						}
					};

					builder
						.setNegativeButton(R.string.Button_Cancel, cancelButtonListener)
						.setPositiveButton(R.string.Button_TaxiCentre, taxiWebViewListener)
						.setOnCancelListener(backKeyListener)
						.show();
				}
			} else {
				// The response has no polling block, so the fetch is retried after five seconds,
				// but only while the activity is still resumed.
				Log.d(TAG, "Polling not null");
				
				// No response yet, query again in 5 seconds
				if (handler != null) {
					handler.postDelayed(new Runnable() {
						public void run() {
							doStartGetTaxis();
						}
					}, 5 * 1000);
				}
			}
		} else {
			// Without a response, polling ends and the request token is cleared; nothing is
			// rescheduled.
			Log.d(TAG, "No response");

			// Clear request token
			DataManager.deleteRequestToken(this);
		}
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	}

	/* ------------------------------------------ */
	/* Taxiliste */

	private class MyListAdapter extends BaseAdapter {
		/**
		 * Created lazily by the first getView call that has no view to recycle.
		 */
		private LayoutInflater mInflater;

		public TaxiButtonResponse lastResult;

		public MyListAdapter() {
			super();
		}

		/**
		 * Counts the taxis in lastResult, or returns 0 when it or any nested part is null.
		 */
		public int getCount() {
			if (lastResult != null && lastResult.availableTaxis != null
					&& lastResult.availableTaxis.taxis != null) {
				return lastResult.availableTaxis.taxis.size();
			}

			return 0;
		}

		/**
		 * The position serves as both item and id; getView reads the taxi directly from
		 * lastResult.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}


		public View getView(int position, View convertView, ViewGroup parent) {
			TwoLineListItem view = null;

			// Reuses the recycled row when one is given; otherwise it inflates the platform
			// two-line row.
			if (convertView == null) {
				if (mInflater == null) {
					mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}

				view = (TwoLineListItem) mInflater.inflate(
						android.R.layout.simple_list_item_2,
						parent, false);
			}
			else {
				view = (TwoLineListItem) convertView;
			}

			TextView line1 = view.getText1();
			TextView line2 = view.getText2();

			TaxiButtonResponse.Taxi taxi = lastResult.availableTaxis.taxis.get(position);
			line1.setText(String.format(
					getText(R.string.ListItem_SelectTaxi_Line1).toString(), 
					taxi.nickname));

			// Distances under 1000 use the metre format, and larger ones are divided by 1000 for
			// the kilometre format: 850 stays 850, and 2500 becomes 2.5.
			if (taxi.distance < 1000) {
				line2.setText(String.format(
						getText(R.string.ListItem_SelectTaxi_Line2_m).toString(),
						taxi.distance));
			}
			else {
				line2.setText(String.format(
						getText(R.string.ListItem_SelectTaxi_Line2_km).toString(),
						taxi.distance / 1000.0f));
			}

			return view;
		}

	};
}
