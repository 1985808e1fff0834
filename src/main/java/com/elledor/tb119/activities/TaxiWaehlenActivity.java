/*
 * Shows the taxis that come back for a pending taxi call and keeps polling for the call's status
 * until the call ends. onResume asks the TaxiApplication singleton to fetch taxis for this
 * activity, and handleGetTaxis takes the response, refreshes the list adapter and reads the status
 * of the first job. While the job is still open, another fetch is posted five seconds later
 * through the handler, which exists only between onResume and onPause. An accepted job starts a
 * call to its first provider; a poll error, job error or rejection shows a dialog offering a
 * taxi-centre web search or a return to the splash screen. The static TaxiApplication.flagPolling
 * is set when the user leaves with the back key and makes the screen show a please-wait notice.
 */
package com.elledor.tb119.activities;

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

import com.elledor.tb119.DataManager;
import com.elledor.tb119.R;
import com.elledor.tb119.Store;
import com.elledor.tb119.TaxiApplication;
import com.elledor.tb119.service.TaxiButtonResponse;

import java.util.Date;

/**
 * Diese Klasse stellt alle Taxis dar, die als Ergebnis einer "Taxi rufen"-Aktion zurückkommen.
 */
public class TaxiWaehlenActivity extends Activity implements AdapterView.OnItemClickListener {
		/**
		 * Posts the delayed re-polls; it is null while the activity is paused, and handleGetTaxis
		 * checks it before scheduling.
		 */
		private Handler handler;
	private static final String TAG = "Taxi";
	/**
	 * Intent extra keys; the pickup time is read further down with the literal "time", which
	 * equals PARAM_TIME.
	 */
	public static final String PARAM_CITY = "city";
	public static final String PARAM_TIME = "time";
	/**
	 * Holds the list of taxis which is displayed
	 */
	private ListView waehlenLV;

	/**
	 * ListAdapter for the list. Renders the available taxis of the last
	 * response
	 */
	private MyListAdapter mListAdapter;

	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);

		// A new handler on each resume lets handleGetTaxis schedule polls again after a pause.
		handler = new Handler();
		doStartGetTaxis();
		// flagPolling is 1 after the user confirmed the readiness dialog; on return the
		// please-wait notice is shown once and the flag is cleared.
		if (TaxiApplication.flagPolling == 1){
			TaxiApplication.flagPolling = 0;
			TextView tv = (TextView) this.findViewById(R.id.Taxi_waehlen_text);
			tv.setText(R.string.NOTICE_PLEASEWAIT);
		}
	}

	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
		handler = null;
	}

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.taxi_waehlen);
		setTheme(android.R.style.Theme_Black);

		// In order to have a nice list adapter, the act of the list adapter is
		// extracted to
		// a class MyListAdapter, which directly deals with the classes from the
		// service package
		mListAdapter = new MyListAdapter();

		waehlenLV = (ListView) findViewById(R.id.taxi_waehlen_list);
		waehlenLV.setAdapter(mListAdapter);
		waehlenLV.setOnItemClickListener(this);

	}

	/**
	 * The back key never finishes this screen: it shows a non-cancelable notice whose OK button
	 * sets flagPolling and moves the whole task to the background.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(TAG, "moveTasktoBack");
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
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

			dialogBuilder.setPositiveButton(R.string.Button_OK,
					taxiWebViewListener).setOnCancelListener(backKeyListener)
					.show();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Starts one fetch through the application singleton, handing it this activity.
	 */
	private void doStartGetTaxis() {
		TaxiApplication myApplication = TaxiApplication
				.getInstance(this);
		myApplication.startGetTaxis(this);
	}

	/**
	 * A null result drops the request token without retrying; a result without a polling part is
	 * retried after five seconds; a polling part is checked for job status and errors.
	 */
	public void handleGetTaxis(TaxiButtonResponse result) {

		TaxiApplication myApplication = TaxiApplication
				.getInstance(this);

		if (result != null) {
			// The adapter gets every non-null response before its status is checked, so the list
			// shows availableTaxis even when the call has ended.
			mListAdapter.lastResult = result;
			mListAdapter.notifyDataSetChanged();
			if (result.polling != null) {

				String strPollStatus = result.polling.status;
				String strJobStatus = "";

				// Only a poll status of "ok" reads the jobs; any other status leaves strJobStatus
				// empty.
				if (strPollStatus.equals("ok")) {

					if (result.polling.jobs != null
							&& result.polling.jobs.size() > 0) {

						// Only the first job is looked at.
						strJobStatus = result.polling.jobs.get(0).jobstatus;

						if (result.polling.jobs.get(0).providers == null) {
							TextView tv = (TextView) this.findViewById(R.id.Taxi_waehlen_text);
							int modeid = R.string.Notice_SelectTaxi_TaxiCallPending_NO_TAXIS;
							final String text = String.format(""
									+ getText(modeid));
							tv.setText(text);
						} else {
							TextView tv = (TextView) this.findViewById(R.id.Taxi_waehlen_text);
							int modeid = R.string.Notice_SelectTaxi_TaxiCallPending_WITH_TAXIS;
							final String text = String.format(""
									+ getText(modeid));
							tv.setText(text);
						}
						
						// While flagPolling is still 1, the please-wait text replaces the notice
						// set just above.
						if (TaxiApplication.flagPolling == 1){
							TextView tv = (TextView) this.findViewById(R.id.Taxi_waehlen_text);
							tv.setText(R.string.NOTICE_PLEASEWAIT);
						}
							
						

						// After onPause the method returns here, skipping rescheduling, the
						// accepted path and the error dialog below.
						if (handler == null)
							return;

						// Any status other than error, accepted or rejected, such as a pending
						// state, counts as open. A null status goes to the else branch and is
						// later turned into "error".
						if (strJobStatus != null
								&& (!strJobStatus.equals("error")
										&& !strJobStatus.equals("accepted") && !strJobStatus
											.equals("rejected"))) {
							if (handler != null)
								handler.postDelayed(new Runnable() {
									public void run() {
										doStartGetTaxis();
									}
								}, 5000);

						} else {

							View vProgress = findViewById(R.id.Taxi_waehlen_progress);
							if (vProgress != null)
								vProgress.setVisibility(View.GONE);

							if (strJobStatus != null
									&& strJobStatus.equals("accepted")) {
								// The first provider of the first job becomes a Store.Taxi.
								// lastTour is the "time" extra when present, else the current
								// time; for example, an extra of 0 gives the epoch date.
								DataManager.deleteRequestToken(this);
								Store.Taxi taxi = new Store.Taxi();
								taxi.nickId = "";
								taxi.nickName = result.polling.jobs.get(0).providers
										.get(0).name;
								taxi.phone = result.polling.jobs.get(0).providers
										.get(0).phone;
								taxi.icon = result.polling.jobs.get(0).providers
										.get(0).icon;
								long time = System.currentTimeMillis();
								Intent intent = getIntent();
								time = intent
										.getLongExtra("time", time);
								taxi.lastTour = new Date(time);
								
								myApplication.startCallTaxi(this, taxi);
								
								TaxiApplication.flagPolling=0;
							}
						}

					}

				else {

					Log.d(TAG, "Job error");
				}
				}
				// A null job status is treated as "error" so that the check below shows the error
				// dialog.
				if (strJobStatus == null)
					strJobStatus = new String("error");

				// With poll status "ok" and no jobs, strJobStatus stays empty, so no dialog is
				// shown and no further poll is scheduled.
				if (strPollStatus.equals("error") || strJobStatus.equals("rejected") || strJobStatus.equals("error")) {
					DataManager.deleteRequestToken(this);
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setTitle(
						R.string.DialogTitle_Info).setCancelable(true);

				TaxiApplication.flagPolling=0;

				String strMessage = new String("");

				if (strPollStatus.equals("error")) {

					dialogBuilder.setMessage(R.string.STR_MESSAGE_ERROR);

				} else {

					if (strJobStatus.equals("error")) {

						dialogBuilder.setMessage(R.string.STR_MESSAGE_ERROR);

					} else {

						dialogBuilder.setMessage(R.string.STR_MESSAGE_REJECTED);

					}

					// A message sent with the job replaces the generic rejected or error text.
					if (result.polling.jobs != null
							&& result.polling.jobs.get(0) != null
							&& result.polling.jobs.get(0).message != null) {
						dialogBuilder.setMessage(result.polling.jobs.get(0).message);
					}
				}

				// Builds the search address as part1, encoded city and part2, opens it in a new
				// task and finishes this screen.
				DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						Log
								.d(TAG,
										"WebButtonListener");

										String city = getIntent().getStringExtra(PARAM_CITY);

										StringBuilder uri = new StringBuilder(100);
										uri.append(getText(R.string.TaxiSearch_Url_part1));
										// Escapes the city so it fits in the address; for example,
										// "Bad Homburg" becomes "Bad%20Homburg".
										uri.append(Uri.encode(city));
										uri.append(getText(R.string.TaxiSearch_Url_part2));

										Uri taxiZentraleUri = Uri.parse(uri.toString());
										Log.d(TAG, "Uri=" + taxiZentraleUri);
										startActivity(new Intent(Intent.ACTION_VIEW,
														taxiZentraleUri)
														.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
														.addFlags(
																Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
										dialog.dismiss();
										TaxiWaehlenActivity.this.finish();

					}
				};

				// Returns to the splash screen and then closes this one.
				DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						Log
								.d(TAG,
										"cancelButtonListener");
						dialog.dismiss();
										TaxiApplication.startSplashActivity(TaxiWaehlenActivity.this);
				
				
										// beendet die Activity
										TaxiWaehlenActivity.this.finish();

					}
				};

				// The dialog is cancelable, so the back key closes this screen without going to
				// the splash screen.
				DialogInterface.OnCancelListener backKeyListener = new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						Log.d(TAG, "backKeyListener");
						dialog.dismiss();
						TaxiWaehlenActivity.this.finish();
					}
				};

				dialogBuilder.setNegativeButton(R.string.Button_Cancel,
						cancelButtonListener).setPositiveButton(
						R.string.Button_TaxiCentre, taxiWebViewListener)
						.setOnCancelListener(backKeyListener).show();
			}

			} else // -- keine Rückgabe...
			{

				// Reached when the response has no polling part; despite the log text, it retries
				// after five seconds while resumed.
				Log.d(TAG, "Polling not null");
				if (handler != null)
					handler.postDelayed(new Runnable() {
						public void run() {
							doStartGetTaxis();
						}
					}, 5000);

			}
		} else {

			Log.d(TAG, "No response");
			// No response: the request token is dropped and no retry is scheduled.
			DataManager.deleteRequestToken(this);
		}
	}

	/**
	 * Row clicks are ignored.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

	}

	/**
	 * Renders lastResult.availableTaxis.taxis as two-line rows; getItem and getItemId both return
	 * the position.
	 */
	private class MyListAdapter extends BaseAdapter {
		/**
		 * Layout inflater for the list fields layout used to create the row
		 * layout view
		 */
		private LayoutInflater mInflater;

		/**
		 * The last response whose available taxis are displayed
		 */
		public TaxiButtonResponse lastResult;

		@Override
		public int getCount() {
			// Zero rows when any link of the chain is null or the list is empty, so getView only
			// gets positions that exist.
			if (lastResult != null
					&& lastResult.availableTaxis != null
					&& lastResult.availableTaxis.taxis != null
					&& lastResult.availableTaxis.taxis.size() > 0)
				return lastResult.availableTaxis.taxis.size();
			else
				return 0;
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
			TwoLineListItem listItem;

			// Reuses a recycled row when one is given; the inflater is fetched once, on first use.
			if (convertView == null) {

				// Inflate a new view if needed
				if (mInflater == null)
					mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				listItem = (TwoLineListItem) mInflater.inflate(
						android.R.layout.simple_list_item_2, parent, false);

			} else
				listItem = (TwoLineListItem) convertView;

			TextView up = listItem.getText1();
			TextView down = listItem.getText2();

			// Retrieve the model from the list and set the appropriate strings
			TaxiButtonResponse.Taxi taxi = lastResult.availableTaxis.taxis.get(position);

			String modeString = getText(R.string.ListItem_SelectTaxi_Line1)
					.toString();
			String text = String.format(modeString, taxi.nickname);
			up.setText(text);

			// Format the distance in metres below 1000, otherwise in kilometres
			if (taxi.distance < 1000) {
				modeString = getText(R.string.ListItem_SelectTaxi_Line2_m)
						.toString();
				text = String.format(modeString, taxi.distance);
			} else {
				float km = (float) taxi.distance / 1000;
				modeString = getText(R.string.ListItem_SelectTaxi_Line2_km)
						.toString();
				text = String.format(modeString, km);
			}

			down.setText(text);

			return listItem;
		}

	}
	}
