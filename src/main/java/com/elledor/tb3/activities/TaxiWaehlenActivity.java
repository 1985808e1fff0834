/*
 * Shows a waiting screen while a taxi request is polled through TaxiApplication. Each resume calls
 * startGetTaxis, and the application reports back through handleGetTaxis. While the first job's
 * status is not error, accepted or rejected, a 5-second delayed call on the activity's Handler
 * polls again; onPause empties and nulls that Handler, which ends the loop. An accepted job
 * becomes a Store.Taxi passed to startCallTaxi, while an error or rejection deletes the request
 * token and offers a dialog that can open a taxi-centre search for the intent's city. The static
 * TaxiApplication.flagPolling records that the user sent the task to the background, and while it
 * is set the wait notice replaces the status text.
 */
package com.elledor.tb3.activities;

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

import com.elledor.tb3.DataManager;
import com.elledor.tb3.R;
import com.elledor.tb3.Store;
import com.elledor.tb3.TaxiApplication;
import com.elledor.tb3.service.TaxiButtonResponse;

import java.util.Date;

public class TaxiWaehlenActivity extends Activity implements AdapterView.OnItemClickListener {
	private static final String TAG = "Taxi";
	private ListView waehlenLV;
	private MyListAdapter mListAdapter;
	/**
	 * Created in onResume and nulled in onPause or on acceptance; handleGetTaxis checks it for
	 * null before scheduling a retry, so a response that arrives while paused schedules nothing.
	 */
	private Handler handler;

	/**
	 * Intent extra holding a pickup time in epoch milliseconds, read as a long; when it is absent
	 * the time of acceptance is used.
	 */
	public static final String PARAM_TIME="time";
	/**
	 * Intent extra with the city name, which is URL-encoded into the taxi-centre search link.
	 */
	public static final String PARAM_CITY="city";
	
	@Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
		// A fresh Handler on each resume lets polling restart; the previous one was emptied and
		// dropped in onPause.
		handler = new Handler();

		doStartGetTaxis();
		
		// A value of 1 means the user confirmed the back dialog and the task went to the
		// background; on return the flag is cleared and the wait notice is shown.
		if (TaxiApplication.flagPolling == 1) {
			TaxiApplication.flagPolling = 0;

			TextView tv = (TextView) findViewById(R.id.Taxi_waehlen_text);
			tv.setText(R.string.NOTICE_PLEASEWAIT);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
		if (handler != null) {
			// Passing null removes every pending retry Runnable, so no poll runs while the
			// activity is not in front.
			handler.removeCallbacksAndMessages(null);
		}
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

		boolean result;

		// Back does not close the screen: it asks for confirmation, and only OK moves the whole
		// task to the background. Returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // If back button is pressed
			Log.d(TAG, "moveTasktoBack");
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.TITLE_READINESS).setCancelable(false)
					.setMessage(R.string.MESSAGE_ALARMIFREADY);

			DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					Log.d(TAG, "taxiWebViewListener");
					dialog.dismiss();
					// Set before the task leaves the foreground so that the next onResume shows
					// the wait notice.
					TaxiApplication.flagPolling = 1;
					moveTaskToBack(true); // Changed to background
				}
			};

			DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					Log.d(TAG, "cancelButtonListener");
				}
			};

			DialogInterface.OnCancelListener backKeyListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					Log.d(TAG, "backKeyListener");
				}
			};

			builder.setPositiveButton(R.string.Button_OK, taxiWebViewListener)
					.setOnCancelListener(backKeyListener).show();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	// call the request taxi service in TaxiApplication
	private void doStartGetTaxis() {
		TaxiApplication myApplication = TaxiApplication.getInstance(this);

		myApplication.startGetTaxis(this);
	}

	// handle the GetTaxis response from TaxiApplication
	public void handleGetTaxis(TaxiButtonResponse tbResult) {
		TaxiApplication myApplication = TaxiApplication.getInstance(this);

		// A null response returns without a retry, so polling stops until the next resume.
		if (tbResult == null) {
			Log.d(TAG, "No response");
			return;
		}

		// With no polling section a retry is posted after 5000 ms, but only while the activity is
		// resumed (handler non-null).
		if (tbResult.polling == null) {
			Log.d(TAG, "Polling not null");
			/* retry after 5 seconds */
			if (handler != null) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						doStartGetTaxis();
					}
				}, 5000);
			}

			return;
		}

		boolean errorOccured = false;

		String openStatus = "";

		// Only a status of "ok" with at least one job is examined, and only the first job (index
		// 0) is read.
		if (tbResult.polling.status.equals("ok")) {
			if ((tbResult.polling.jobs != null)
					&& (tbResult.polling.jobs.size() > 0)) {
				openStatus = tbResult.polling.jobs.get(0).jobstatus;

				// The notice depends on whether the first job's providers list is null; the
				// flagPolling check below can then override it with the wait notice.
				if (tbResult.polling.jobs.get(0).providers == null) {
					TextView tv = (TextView) findViewById(R.id.Taxi_waehlen_text);
					String text = String.format(""
							+ getText(R.string.Notice_SelectTaxi_TaxiCallPending_NO_TAXIS));
					tv.setText(text);
				} else {
					TextView tv = (TextView) findViewById(R.id.Taxi_waehlen_text);
					String text = String.format(""
							+ getText(R.string.Notice_SelectTaxi_TaxiCallPending_WITH_TAXIS));
					tv.setText(text);
				}

				if (TaxiApplication.flagPolling == 1) {
					TextView tv = (TextView) findViewById(R.id.Taxi_waehlen_text);
					tv.setText(R.string.NOTICE_PLEASEWAIT);
				}

				// Paused: stop here, with no retry and no dialog.
				if (handler == null) {
					return;
				}

				// Any status other than the three final ones counts as still open, including an
				// empty one. For example, a status of "pending" posts a retry in 5 s and returns.
				if (!((openStatus.equals("error")) || (openStatus.equals("accepted"))
						|| (openStatus.equals("rejected")))) {
					/* job still open: retry after 5 seconds */
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							doStartGetTaxis();
						}
					}, 5000);
					return;
				}

				View v = findViewById(R.id.Taxi_waehlen_progress);
				if (v != null) {
					v.setVisibility(View.GONE);
				}

				// Accepted: the first provider of the first job becomes the taxi to call, and the
				// request token is deleted first.
				if (openStatus.equals("accepted")) {
					DataManager.deleteRequestToken(TaxiWaehlenActivity.this);

					Store.Taxi taxi = new Store.Taxi();
					taxi.nickId = "";
					taxi.nickName = tbResult.polling.jobs.get(0).providers
							.get(0).name;
					taxi.phone = tbResult.polling.jobs.get(0).providers.get(0).phone;
					taxi.icon = tbResult.polling.jobs.get(0).providers.get(0).icon;

					// start time: the requested pickup time if present,
					// else the current system time
					long startTime = System.currentTimeMillis();
					// getLongExtra returns the default when the extra is missing, so lastTour is
					// either the requested pickup time or now.
					startTime = getIntent().getLongExtra(PARAM_TIME, startTime);

					taxi.lastTour = new Date(startTime);
					myApplication.startCallTaxi(this, taxi);
					TaxiApplication.flagPolling = 0;
					// Nulling the handler keeps any later response from posting another retry.
					handler = null;
					return;
				}

			} else {
				Log.d(TAG, "Job error");
			}
		}

		// A status of "ok" with a null or empty job list leaves openStatus empty, so no dialog and
		// no retry follow and polling ends silently; the same holds for a status that is neither
		// "ok" nor "error".
		if (tbResult.polling.status.equals("error") || openStatus.equals("rejected")
				|| openStatus.equals("error")) {
			errorOccured = true;
		}

		if (errorOccured) {
			AlertDialog.Builder builder = null;

			DataManager.deleteRequestToken(TaxiWaehlenActivity.this);

			builder = new AlertDialog.Builder(this).setTitle(
					R.string.Alert_GeneralInfo_Title).setCancelable(true);

			TaxiApplication.flagPolling = 0;

			// Message precedence: an overall error status gives the generic error text. Otherwise
			// the job status picks the error or rejected text, and a message on the first job
			// replaces either.
			if (tbResult.polling.status.equals("error")) {
				builder.setMessage(R.string.STR_MESSAGE_ERROR);
			} else {
				if (openStatus.equals("error")) {
					builder.setMessage(R.string.STR_MESSAGE_ERROR);
				} else {
					builder.setMessage(R.string.STR_MESSAGE_REJECTED);
				}

				if (tbResult.polling.jobs != null
						&& tbResult.polling.jobs.get(0) != null
						&& tbResult.polling.jobs.get(0).message != null) {
					builder.setMessage(tbResult.polling.jobs.get(0).message);
				}
			}

			DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					Log.d(TAG, "WebButtonListener");

					// The URL is part1 + encoded city + part2; Uri.encode escapes spaces and
					// reserved characters so the city cannot break the link.
					String city = TaxiWaehlenActivity.this.getIntent().getStringExtra(PARAM_CITY);

					StringBuilder url = new StringBuilder(100);
					url.append(getText(R.string.TaxiSearch_Url_part1));
					url.append(Uri.encode(city));
					url.append(getText(R.string.TaxiSearch_Url_part2));

					Uri taxiZentraleUri = Uri.parse(url.toString());
					Log.d(TAG, "Uri=" + taxiZentraleUri);

					// The viewer opens in a new task, and CLEAR_WHEN_TASK_RESET marks it to be
					// cleared when the task is reset; this activity then finishes.
					startActivity(new Intent(Intent.ACTION_VIEW, taxiZentraleUri)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
					dialog.dismiss();
					TaxiWaehlenActivity.this.finish();
				}
			};

			DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					Log.d(TAG, "cancelButtonListener");
					arg0.dismiss();
					// Cancel returns to the splash screen instead of staying on the finished poll.
					TaxiApplication.startSplashActivity(TaxiWaehlenActivity.this);
					TaxiWaehlenActivity.this.finish();
				}
			};

			// The dialog is cancelable, so Back closes this activity without opening the splash
			// screen or the browser.
			DialogInterface.OnCancelListener backKeyListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					Log.d(TAG, "backKeyListener");
					arg0.dismiss();
					TaxiWaehlenActivity.this.finish();
				}
			};
			builder.setNegativeButton(R.string.Button_Cancel,
					cancelButtonListener).setPositiveButton(
					R.string.Button_TaxiCentre, taxiWebViewListener)
					.setOnCancelListener(backKeyListener).show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {

	}

	/* *********************************************** */
	/* ***** Class implementing the ListAdapter ***** */
	/* *********************************************** */
	private class MyListAdapter extends BaseAdapter {

		/**
		 * Source of the rows; getCount returns 0 while it, its availableTaxis, or the taxi list is
		 * null.
		 */
		public TaxiButtonResponse lastResult;

		/** Get all cabs from response data model */
		@Override
		public int getCount() {
			// The count bounds the positions passed to getView, so get(position) below stays in
			// range.
			int count = 0;

			if ((lastResult != null) && (lastResult.availableTaxis != null)
					&& (lastResult.availableTaxis.taxis != null)) {
				count = lastResult.availableTaxis.taxis.size();
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// The position itself serves as the item and the id; rows are looked up by index in
			// lastResult.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/* Use the inflater to render a row per item */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			TwoLineListItem twoLineListItem;

			// A recycled row is reused when given; the inflater is fetched once, lazily, and kept
			// in mInflater.
			if (convertView == null) {
				if (mInflater == null) {
					mInflater = (LayoutInflater) TaxiWaehlenActivity.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				twoLineListItem = (TwoLineListItem) mInflater.inflate(
						android.R.layout.simple_list_item_2, parent, false);
			} else {
				twoLineListItem = (TwoLineListItem) convertView;
			}

			TextView text1 = twoLineListItem.getText1();
			TextView text2 = twoLineListItem.getText2();

			TaxiButtonResponse.Taxi taxi = lastResult.availableTaxis.taxis
					.get(position);

			/* insert taxiname here */
			String instruction = (TaxiWaehlenActivity.this
					.getText(R.string.ListItem_SelectTaxi_Line1)).toString();
			String messageline1 = String.format(instruction, taxi.nickname);

			text1.setText(messageline1);

			/* insert distance here */
			if (taxi.distance < 1000) {
				String instruction2 = (TaxiWaehlenActivity.this
						.getText(R.string.ListItem_SelectTaxi_Line2_m))
						.toString();
				String messageline2 = String.format(instruction2, taxi.distance);

				text2.setText(messageline2);
			} else {
				// Multiplying by 1.0f makes the division floating point, so 2350 gives 2.35 rather
				// than a truncated whole number.
				float distance = (taxi.distance * 1.0f) / 1000;
				/* report in km */
				String instruction2 = (TaxiWaehlenActivity.this
						.getText(R.string.ListItem_SelectTaxi_Line2_km))
						.toString();
				String messageline2 = String.format(instruction2, distance);

				text2.setText(messageline2);
			}
			return twoLineListItem;
		}

		/* The inflater used to turn XML into Views */
		private LayoutInflater mInflater;
	}
	/* *********************************************** */

}
