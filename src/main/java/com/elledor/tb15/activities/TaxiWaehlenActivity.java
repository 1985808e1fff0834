/*
 * Shows a waiting screen while it keeps asking the application object for the state of a taxi
 * request, and reacts to each answer. onResume creates a Handler and starts a request through
 * doStartGetTaxis, and handleGetTaxis takes the answer. It then either schedules another request
 * five seconds later, or ends the wait with a taxi call, a dialog or by dropping the stored
 * request token. onPause removes pending callbacks and clears the handler, and handleGetTaxis
 * checks for that, so polling stops while the screen is not in front. The static
 * TaxiApplication.flagPolling is set when the user sends the screen to the background, and it
 * selects a please-wait notice.
 */
package com.elledor.tb15.activities;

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

import com.elledor.tb15.DataManager;
import com.elledor.tb15.R;
import com.elledor.tb15.Store;
import com.elledor.tb15.TaxiApplication;
import com.elledor.tb15.service.TaxiButtonResponse;

import java.util.Date;

// Selection of an available taxi from a list with available taxis and informations.
public class TaxiWaehlenActivity extends Activity implements AdapterView.OnItemClickListener {

	private static final String TAG = "Taxi";

	/**
	 * Intent extra keys: the city goes into the taxi-centre search URL, and the time becomes the
	 * accepted taxi's lastTour.
	 */
	public static final String PARAM_CITY = "city";
	public static final String PARAM_TIME = "time";

	private ListView waehlenLV;
	private MyListAdapter mListAdapter;

	/**
	 * Non-null only between onResume and onPause; handleGetTaxis treats null as "stop scheduling
	 * further polls".
	 */
	private Handler handler;

	
	@Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
		// A new handler is needed on each resume because onPause sets the field to null.
		handler = new Handler();
		doStartGetTaxis();
		// Value 1 means the user left through the back-key dialog; it is reset here and the
		// please-wait notice is shown on return.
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
		// Drops any queued five-second poll so none runs while paused.
		if (handler != null) handler.removeCallbacksAndMessages(null);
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

	
	// response to the back key
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key does not close the screen; the event is consumed and a notice dialog opens
		// instead.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// opens Dialog wenn Back Key gedrueckt wird
			Log.d(TAG, "moveTasktoBack");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Not cancelable, so the dialog can only be closed with the OK button.
			builder.setTitle(R.string.TITLE_READINESS).setCancelable(false).setMessage(R.string.MESSAGE_ALARMIFREADY);
			final DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// keep polling in the background
					Log.d(TAG, "taxiWebViewListener");
					dialog.dismiss();
					// moveTaskToBack keeps the activity alive; the resulting onPause stops
					// polling, and the next onResume starts it again.
					TaxiApplication.flagPolling = 1;
					moveTaskToBack(true);
				}
			};
			final DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					Log.d(TAG, "cancelButtonListener");
				}
			};
			final DialogInterface.OnCancelListener backKeyListener = new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog) 
				{
					Log.d(TAG, "backKeyListener");
				}
			};
			builder.setPositiveButton(R.string.Button_OK, taxiWebViewListener).setOnCancelListener(backKeyListener).show();
			return true;
		}
		else
		return super.onKeyDown(keyCode, event);
	}
	
	private void doStartGetTaxis()
	{
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.startGetTaxis(this);
	}


	/**
	 * Outcomes by answer: null gives a token deletion and no retry; missing polling gives a retry;
	 * status "ok" with jobstatus "accepted" starts a call; "error" or "rejected" opens a dialog;
	 * any other jobstatus gives a retry in 5 s.
	 */
	public void handleGetTaxis(TaxiButtonResponse res)
	{
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		
		if (res != null) {
			if (res.polling != null) {
				String status = res.polling.status; 
				// Stays empty unless a first job is read, so the error check further down then
				// depends on status alone.
				String jobstatus = "";
	
				if (status.equals("ok")) {
					if ((res.polling.jobs != null) && (res.polling.jobs.size() > 0)) {
						jobstatus = res.polling.jobs.get(0).jobstatus;
						//only if the polling status is "ok" the providers are checked
						if (res.polling.jobs.get(0).providers == null) {
							TextView tv = (TextView) findViewById(R.id.Taxi_waehlen_text);
							// The notice depends only on whether the first job carries a providers
							// list.
							tv.setText(String.format(getText(R.string.Notice_SelectTaxi_TaxiCallPending_NO_TAXIS) + ""));
						}
						else {
							TextView tv = (TextView) findViewById(R.id.Taxi_waehlen_text);
							tv.setText(String.format(getText(R.string.Notice_SelectTaxi_TaxiCallPending_WITH_TAXIS) + ""));
						}
						// Overrides the notice just set while the back-key flag is still 1.
						if (TaxiApplication.flagPolling == 1) {
							TextView tv = (TextView) findViewById(R.id.Taxi_waehlen_text);
							tv.setText(R.string.NOTICE_PLEASEWAIT);
						}
						
						// Paused: everything below is skipped, including final outcomes, until
						// onResume polls again.
						if (handler == null) return;
						// Only these three job states end polling; any other value falls through
						// to the delayed retry.
						if (jobstatus.equals("error") || jobstatus.equals("accepted") || jobstatus.equals("rejected")) {
							
							View progress = findViewById(R.id.Taxi_waehlen_progress);
							if (progress != null) {
								progress.setVisibility(View.GONE);
							}
							
							if (jobstatus.equals("accepted")) {	
								// add behavior, if the taxi accepts a request
								DataManager.deleteRequestToken(this);
								Store.Taxi taxi = new Store.Taxi();
								taxi.nickId = "";
								taxi.nickName = res.polling.jobs.get(0).providers.get(0).name;
								taxi.phone = res.polling.jobs.get(0).providers.get(0).phone;
								taxi.icon = res.polling.jobs.get(0).providers.get(0).icon;
								long millitime = System.currentTimeMillis();
								// The PARAM_TIME extra wins when present; otherwise the current
								// time stays.
								millitime = getIntent().getLongExtra(PARAM_TIME, millitime);
								taxi.lastTour = new Date(millitime);
	
							    myApplication.startCallTaxi(this, taxi);
							    TaxiApplication.flagPolling = 0;
							    // Returning here keeps the rejection dialog below from also
							    // opening.
							    return;
							}

						} else {
							handler.postDelayed(new Runnable()
							{
								public void run()
								{
									doStartGetTaxis();
								}
							}, 5000);
							// Returning skips the dialog block below while the job is still open.
							return;
						}
					}
					else {
						Log.d(TAG, "Job error");

					}
						
				}
				// Reached with status "error", or with status "ok" and jobstatus "error" or
				// "rejected" ("accepted" returned earlier). Status "ok" with no jobs leaves
				// jobstatus empty and shows nothing.
				if (status.equals("error") || jobstatus.equals("rejected") || jobstatus.equals("error")) {
					DataManager.deleteRequestToken(this);
					//Differentiate between the two rejections
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.Alert_GeneralInfo_Title).setCancelable(true);
					TaxiApplication.flagPolling = 0;

					{
						String stringMessage = new String("");
						// Status error gives the generic error text; otherwise job error gives the
						// error text and rejection gives the rejected text. A server message on
						// the first job replaces either of the last two.
						if (status.equals("error")) {
							builder.setMessage(R.string.STR_MESSAGE_ERROR);
						}
						else {
							if (jobstatus.equals("error")) {
								builder.setMessage(R.string.STR_MESSAGE_ERROR);
							}
							else {
								builder.setMessage(R.string.STR_MESSAGE_REJECTED);
							}
							//Show the message from the server, if there is one
							if (res.polling.jobs != null  && res.polling.jobs.get(0) != null && res.polling.jobs.get(0).message != null)
								builder.setMessage(res.polling.jobs.get(0).message);
						}
					}
				
					final DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							Log.d(TAG, "WebButtonListener");
		
							// The URL is two string resources with the URI-encoded city between
							// them, e.g. "Bad Tölz" is inserted as "Bad%20T%C3%B6lz".
							String city = getIntent().getStringExtra(PARAM_CITY);
						
							StringBuilder b = new StringBuilder(100);
							b.append(getText(R.string.TaxiSearch_Url_part1));
							b.append(Uri.encode(city));
							b.append(getText(R.string.TaxiSearch_Url_part2));
							Uri taxiZentraleUri = Uri.parse(b.toString());
							Log.d(TAG, "Uri=" + taxiZentraleUri);
							startActivity(new Intent(Intent.ACTION_VIEW, taxiZentraleUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
							dialog.dismiss();
							finish();
						}
					};
					final DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Close Dialog
							Log.d(TAG, "cancelButtonListener");
							dialog.dismiss();
							// Cancel returns to the splash screen instead of only closing.
							TaxiApplication.startSplashActivity(TaxiWaehlenActivity.this);
							finish();
						}
					};
					// Fires because this dialog is cancelable, e.g. through the back key.
					final DialogInterface.OnCancelListener backKeyListener = new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog) 
						{
							// Close Dialog
							Log.d(TAG, "backKeyListener");
							dialog.dismiss();
							finish();
						}
					};
					builder.setNegativeButton(R.string.Button_Cancel, cancelButtonListener).setPositiveButton(R.string.Button_TaxiCentre, taxiWebViewListener).setOnCancelListener(backKeyListener).show();
				}
			}
			else {
				// Without polling data the request is retried after 5 s, but only while the screen
				// is resumed.
				Log.d(TAG, "Polling not null");
				if (handler != null) {
					handler.postDelayed(new Runnable()
					{
						public void run()
						{
							doStartGetTaxis();
						}
					}, 5000);
				}
			}
		}
		else {
			Log.d(TAG, "No response");
			// A missing answer ends the request without any retry.
			DataManager.deleteRequestToken(this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}
	
	private class MyListAdapter extends BaseAdapter
	{
		/**
		 * Source of the rows; the list shows zero rows while it or its taxi list is null.
		 */
		public TaxiButtonResponse lastResult;
		private LayoutInflater mInflater;
	
		public MyListAdapter()
	    {
		}

		public int getCount() {
			if(lastResult != null && lastResult.availableTaxis != null && lastResult.availableTaxis.taxis != null)
				return lastResult.availableTaxis.taxis.size();
			else
				return 0;
		}
	
		/**
		 * Returns the position, not the taxi object.
		 */
		public Object getItem(int position) {
			return position;
		}
	
		public long getItemId(int position) {
			return position;
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {
			TwoLineListItem ret;
	
			// Recycled rows are reused; the inflater is fetched once and is only needed for new
			// rows.
			if(convertView == null)
			{
				if(mInflater == null)
				{
					mInflater = (LayoutInflater) TaxiWaehlenActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}	
				ret = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
			}
			else
				ret = (TwoLineListItem) convertView;
	
			TextView line1 = ret.getText1();
			TextView line2 = ret.getText2();
				
			// Safe to index because getCount returns the list size only when the list exists.
			TaxiButtonResponse.Taxi taxi = lastResult.availableTaxis.taxis.get(position);
	
			CharSequence s2 = getText(R.string.ListItem_SelectTaxi_Line1);	    
			CharSequence s3 = String.format(s2.toString(),taxi.nickname);
			line1.setText(s3);
	
			// Below 1000 the distance uses the metre format; otherwise it uses kilometres, e.g.
			// 1500 becomes 1.5.
			if (taxi.distance < 1000) {
				s2 = getText(R.string.ListItem_SelectTaxi_Line2_m);
				s3 = String.format(s2.toString(),taxi.distance);
			}
			else {
				float km = (float)taxi.distance/1000;
				s2 = getText(R.string.ListItem_SelectTaxi_Line2_km);
				s3 = String.format(s2.toString(),km);
			}
			line2.setText(s3);
	
			return ret;
		}
	}
}
