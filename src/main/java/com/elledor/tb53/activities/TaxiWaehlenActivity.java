/*
 * Shows the waiting screen after a taxi request and repeatedly checks the status of the request's
 * first job. onResume creates a Handler and asks TaxiApplication.startGetTaxis for a fetch.
 * handleGetTaxis evaluates each TaxiButtonResponse: while the job is still pending it posts
 * another fetch after 5000 ms, and an accepted job is turned into a Store.Taxi handed to
 * startCallTaxi. Errors and rejections delete the request token and offer a dialog. onPause sets
 * the handler to null, which stops handleGetTaxis from scheduling further fetches. The static
 * TaxiApplication.flagPolling, set when the user sends the task to the background, makes the next
 * resume show the wait notice.
 */
package com.elledor.tb53.activities;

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

import com.elledor.tb53.DataManager;
import com.elledor.tb53.R;
import com.elledor.tb53.Store;
import com.elledor.tb53.TaxiApplication;
import com.elledor.tb53.service.TaxiButtonResponse;

import java.util.Date;

public class TaxiWaehlenActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Intent extra holding a time in milliseconds, stored as the called taxi's lastTour; the
	 * current time is used when it is absent.
	 */
	public static final String PARAM_TIME = "time";
	/**
	 * Intent extra with the city name that is URL-encoded into the taxi centre search link.
	 */
	public static final String PARAM_CITY = "city";

	private static final String TAG = "Taxi";

	/**
	 * Non-null only between onResume and onPause; handleGetTaxis checks it before posting another
	 * fetch.
	 */
	private Handler handler;

	private ListView waehlenLV;

	/**
	 * Rows come from its lastResult; with no result the list is empty because getCount returns 0.
	 */
	private MyListAdapter mListAdapter;

	

	@Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
		handler = new Handler();
		
		// Polling restarts on every resume, including a return from the background.
		doStartGetTaxis();
		
		// A value of 1 means the user confirmed the back-key dialog before leaving, so the flag is
		// cleared and the wait notice is shown again.
		if (TaxiApplication.flagPolling == 1)
		{
			TaxiApplication.flagPolling = 0;
			((TextView) findViewById(R.id.Taxi_waehlen_text)).setText(R.string.NOTICE_PLEASEWAIT);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
		handler = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taxi_waehlen);

		setTheme(android.R.style.Theme_Black);

		// By specifying the Activity as an OnItemClickListener, we can implement
		// the onItemClick method to handle user actions on list items
		mListAdapter = new MyListAdapter();
		waehlenLV = (ListView) findViewById(R.id.taxi_waehlen_list);

		waehlenLV.setAdapter(mListAdapter);
		waehlenLV.setOnItemClickListener(this);
	}

	// Clicks on list items are not handled
	public void onItemClick(AdapterView<?> a, View v, int location, long id) {

	}

	// Back key: confirm, then move the task to the background
	// Returns true for the back key, otherwise the default handling
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean handled;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(TAG, "moveTasktoBack");

			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.TITLE_READINESS).setCancelable(
					false).setMessage(R.string.MESSAGE_ALARMIFREADY);

			DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "taxiWebViewListener");

					dialog.dismiss();

					// Set before moving to the back so that the next onResume knows the task was
					// hidden deliberately and restores the wait text.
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

			builder.setPositiveButton(R.string.Button_OK, taxiWebViewListener).setOnCancelListener(backKeyListener)
					.show();
			// Consuming the back key keeps the activity from finishing; the task only moves to the
			// background once OK is pressed.
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, keyEvent);
		}

		return handled;
	}

	/**
	 * Start getting the list of taxis in the background.
	 */
	private void doStartGetTaxis() {
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.startGetTaxis(this);
	}

	/**
	 * Branches: a null response deletes the request token; a null polling part retries in 5
	 * seconds if the activity is resumed; status "ok" with at least one job updates the text and
	 * then either ends or continues polling; status "error" or a rejected or failed job shows the
	 * error dialog.
	 */
	public void handleGetTaxis(TaxiButtonResponse response) {
		TaxiApplication myApplication = TaxiApplication.getInstance(this);

		if (response != null) {
			if (response.polling!=null) {
			String status = response.polling.status;
			
			// Polling
			String jobstatus = "";
			
			if (status.equals("ok"))
			{
				if (response.polling.jobs!=null && response.polling.jobs.size()>0)
				{
					jobstatus = response.polling.jobs.get(0).jobstatus;
					
					// A first job without providers gets the no-taxis notice, otherwise the notice
					// for a request with taxis.
					if (response.polling.jobs.get(0).providers == null) {
						
						((TextView) findViewById(R.id.Taxi_waehlen_text)).setText(String.format(getText(
								R.string.Notice_SelectTaxi_TaxiCallPending_NO_TAXIS) + ""));
						
					} else {
						((TextView) findViewById(R.id.Taxi_waehlen_text)).setText(String.format(getText(
								R.string.Notice_SelectTaxi_TaxiCallPending_WITH_TAXIS) + ""));
					}
					
					// Wartetext wieder anzeigen 
					if (TaxiApplication.flagPolling == 1) {
						((TextView) findViewById(R.id.Taxi_waehlen_text)).setText(R.string.NOTICE_PLEASEWAIT);
						
					}
					
					// While paused, this returns before both the rescheduling and the error dialog
					// below.
					if (handler == null) {
						return;
					}
					
					// A null, "error", "accepted" or "rejected" job status ends polling, so the
					// progress indicator is hidden and no further fetch is posted.
					if (jobstatus == null || jobstatus.equals("error") || jobstatus.equals("accepted") || jobstatus.equals("rejected"))
					{
						View progress = findViewById(R.id.Taxi_waehlen_progress);
						if (progress != null) {
							progress.setVisibility(View.GONE);
						}
						
						// Only an accepted job deletes the request token here and passes a taxi to
						// startCallTaxi, filled with the first provider's name, phone and icon
						// when there is one.
						if (jobstatus != null && jobstatus.equals("accepted"))
						{
							DataManager.deleteRequestToken(this);
							Store.Taxi callTaxi = new Store.Taxi();
							callTaxi.nickId = "";
							if (response.polling.jobs.get(0).providers != null && response.polling.jobs.get(0).providers.size() > 0) {
								callTaxi.nickName = response.polling.jobs.get(0).providers.get(0).name;
								callTaxi.phone = response.polling.jobs.get(0).providers.get(0).phone;
								callTaxi.icon = response.polling.jobs.get(0).providers.get(0).icon;
							}
							long time = System.currentTimeMillis();
							
							time = getIntent().getLongExtra(PARAM_TIME, time);
							
							callTaxi.lastTour = new Date(time);
							
							myApplication.startCallTaxi(this, callTaxi);
							
							TaxiApplication.flagPolling = 0;
						}
						
					} else {
						
						Runnable r = new Runnable() {
							public void run() {
							
								doStartGetTaxis();
							}
						};
						
						// Any other job status counts as pending and is checked again in 5
						// seconds.
						handler.postDelayed(r, 5000);	
					}
				} else {
					//TODO: Fehler
					Log.d(TAG, "Job error");
					
				}
			}
			
			
			// jobstatus stays "" when status is not "ok" or there are no jobs; a null job status
			// becomes "error", so a response with status "ok" and a null job status leads to the
			// error dialog.
			if (jobstatus == null)
			{
				jobstatus = new String("error");
			}
			
			if (status.equals("error") || jobstatus.equals("rejected") || jobstatus.equals("error")) {
				DataManager.deleteRequestToken(this);
				
				// f?r Fehler und "rejected"

				AlertDialog.Builder builder = new AlertDialog.Builder(this).
					setTitle(R.string.DialogTitle_Info).
					setCancelable(true);
				
				TaxiApplication.flagPolling = 0;
				
				// Fehlermeldung
				String message = new String("");
				
				if (status.equals("error"))
				{
					builder.setMessage(R.string.STR_MESSAGE_ERROR);
				} else {
					// Job-Status

					if (jobstatus.equals("error"))
					{
						builder.setMessage(R.string.STR_MESSAGE_ERROR);
					} else {
						builder.setMessage(R.string.STR_MESSAGE_REJECTED);
					}
					
					// A message sent with the job replaces the default text
					if (response.polling.jobs!=null && response.polling.jobs.get(0)!=null && response.polling.jobs.get(0).message!=null)
					{
						builder.setMessage(response.polling.jobs.get(0).message);
					}
				}
				
				// The positive button opens a taxi centre search for PARAM_CITY, built from two
				// string resources with the encoded city between them, and then finishes this
				// screen.
				DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						Log.d(TAG, "WebButtonListener");			
						
						String city = getIntent().getStringExtra(PARAM_CITY);
						
						StringBuilder sb = new StringBuilder(100);
						sb.append(getText(R.string.TaxiSearch_Url_part1));
						// We must encode the city here because it may contain
						// spaces
						sb.append(Uri.encode(city));
						sb.append(getText(R.string.TaxiSearch_Url_part2));
						
						Uri taxiZentraleUri = Uri.parse(sb.toString());
						Log.d(TAG, "Uri=" + taxiZentraleUri);
						
						// NEW_TASK starts the viewer in its own task, and CLEAR_WHEN_TASK_RESET
						// lets it be cleared when that task is reset.
						startActivity(new Intent(Intent.ACTION_VIEW, taxiZentraleUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
						dialog.dismiss();
						TaxiWaehlenActivity.this.finish();
					}
				};

				DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.d(TAG, "cancelButtonListener");
						dialog.dismiss();
						// Cancel goes back to the splash screen instead of the previous screen.
						TaxiApplication.startSplashActivity(TaxiWaehlenActivity.this);
						TaxiWaehlenActivity.this.finish();
					}
				};

				// The dialog is cancelable, so the back key closes it and finishes this activity.
				DialogInterface.OnCancelListener backKeyListener = new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						Log.d(TAG, "backKeyListener");
						dialog.dismiss();
						TaxiWaehlenActivity.this.finish();
					}
				};

				builder.setNegativeButton(R.string.Button_Cancel, cancelButtonListener).setPositiveButton(
						R.string.Button_TaxiCentre, taxiWebViewListener).setOnCancelListener(backKeyListener).show();
				
			}
					
			// fuer polling ja/nein
			} else {
				Log.d(TAG, "Polling not null");
				
				// Handler is null while the activity is paused
				if (handler != null) {
					Runnable r = new Runnable() {
						public void run() {
						
							doStartGetTaxis();
						}
					};
					
					handler.postDelayed(r, 5000);
				}
			} 
		} else {
			// Fehler
			Log.d(TAG, "No response");
			DataManager.deleteRequestToken(this);
		}
	}


	/**
	 * Each item and its id are simply the row position; getView reads the taxi from lastResult at
	 * that position.
	 */
	private class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public TaxiButtonResponse lastResult;

		public int getCount() {
			if (lastResult != null && lastResult.availableTaxis != null && lastResult.availableTaxis.taxis != null) {
				return lastResult.availableTaxis.taxis.size();
			} else {
				return 0;
			}
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			/*
			 * TwoLineListItem is a special kind of view which lets us create a
			 * View that displays two text lines.
			 */
			TwoLineListItem view;

			if (convertView == null) {

				if (mInflater == null) {
					mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}

				/*
				 * The third parameter is false because the caller (the
				 * ListView) adds the view itself.
				 */
				view = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);

			} else {
				view = (TwoLineListItem) convertView;
			}

			TextView text1 = view.getText1();
			TextView text2 = view.getText2();

			String resultTxt;

			// Relies on getCount having returned a positive size, which only happens when
			// lastResult and its taxi list are non-null.
			TaxiButtonResponse.Taxi taxi = lastResult.availableTaxis.taxis.get(position);
			resultTxt = getText(R.string.ListItem_SelectTaxi_Line1).toString();

			resultTxt = String.format(resultTxt, taxi.nickname);
			text1.setText(resultTxt);

			// Distanz anzeigen
			if (taxi.distance < 1000) {
				resultTxt = getText(R.string.ListItem_SelectTaxi_Line2_m).toString();
				resultTxt = String.format(resultTxt, taxi.distance);
			} else {
				float fDist = taxi.distance;
				fDist = fDist / 1000;

				resultTxt = getText(R.string.ListItem_SelectTaxi_Line2_km).toString();
				resultTxt = String.format(resultTxt, fDist);
			}

			text2.setText(resultTxt);

			return view;
		}
	}
}
