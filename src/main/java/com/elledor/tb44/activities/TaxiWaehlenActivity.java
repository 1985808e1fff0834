/*
 * Shows a waiting screen for a pending taxi request and polls the job status every five seconds
 * while the activity is in front. onResume creates a Handler and starts a request through the
 * application singleton, and handleGetTaxis processes each response: it updates the notice text,
 * schedules the next poll for pending jobs, starts the taxi call when a job is accepted, or shows
 * an info dialog on errors and rejections. The Handler is the shared state: onPause clears it, so
 * late responses schedule no further polls. The static TaxiApplication.flagPolling marks that the
 * user sent the task to the background while waiting.
 */
package com.elledor.tb44.activities;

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

import com.elledor.tb44.DataManager;
import com.elledor.tb44.R;
import com.elledor.tb44.Store;
import com.elledor.tb44.TaxiApplication;
import com.elledor.tb44.service.TaxiButtonResponse;

import java.util.Date;

public class TaxiWaehlenActivity extends Activity implements AdapterView.OnItemClickListener {

	private static final String TAG = "Taxi";
	private MyListAdapter mListAdapter;
	private ListView waehlenLV;
	/**
	 * Created in onResume and set to null in onPause; handleGetTaxis reads null as "no longer in
	 * front" and then schedules nothing.
	 */
	private Handler handler;

	/**
	 * Intent extra keys: the city goes into the taxi-centre search URL, and the time becomes the
	 * last tour date of an accepted taxi.
	 */
	public static final String PARAM_CITY = "city";
	public static final String PARAM_TIME = "time";
	
	/**
	 * Android life cycle callback method.
	 */
	@Override
	public void onResume() {
		// register on resume and release on pause

		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
		// A new Handler is needed on every resume because onPause discards the old one, and it
		// must exist before the first poll so the response can schedule the next one.
		handler = new Handler();
		doStartGetTaxis();
		
		// flagPolling is 1 after the back-key dialog sent the task to the background; on return it
		// is reset and the please-wait notice is shown.
		if (TaxiApplication.flagPolling == 1)
		{	
		TaxiApplication.flagPolling = 0;
		((TextView) findViewById(R.id.Taxi_waehlen_text)).setText(R.string.NOTICE_PLEASEWAIT);
		}
	}

	/**
	 * Android life cycle callback method.
	 */
	@Override
	public void onPause() {
		// release on pause

		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
		// release event handler, so time consuming calls will be ignored after having been diconnected
		handler.removeCallbacksAndMessages(null);
		handler = null;
	}

	/**
	 * Android life cycle callback method.
	 * 
	 * Initializes the view of this activity. Time and city information are passed as intent extras.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// build the view of this activity
		setContentView(R.layout.taxi_waehlen);
        setTheme(android.R.style.Theme_Black);
		mListAdapter = new MyListAdapter();
		waehlenLV = (ListView) findViewById(R.id.taxi_waehlen_list);
		waehlenLV.setAdapter(mListAdapter);
		waehlenLV.setOnItemClickListener(this); 

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key does not leave the screen; a non-cancelable dialog explains that the user
		// is alerted when ready, and OK moves the whole task to the background without finishing
		// the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Log.d(TAG, "moveTasktoBack");

			AlertDialog.Builder builder = new AlertDialog.Builder(TaxiWaehlenActivity.this)
			.setTitle(R.string.TITLE_READINESS)
			.setCancelable(false)
			.setMessage(R.string.MESSAGE_ALARMIFREADY);
			
			DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					Log.d(TAG, "taxiWebViewListener");
					dialog.dismiss();
					TaxiApplication.flagPolling = 1;
					moveTaskToBack (true);					
				}};
			
			DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					Log.d(TAG, "cancelButtonListener");					
				}};
				
			DialogInterface.OnCancelListener backKeyListener = new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					Log.d(TAG, "backKeyListener");
				}};
				
				builder.setPositiveButton(R.string.Button_OK, taxiWebViewListener)
			.setOnCancelListener(backKeyListener)
			.show();
			// Returning true consumes the key, so the default back handling that would finish the
			// activity never runs.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onItemClick(AdapterView<?> itemView, View clickedView, int pos,
			long id) {
		
		// no action, the list is not selectable
		
	}

	/**
	 * Each call issues one status request; repeated polling comes only from handleGetTaxis posting
	 * this method again after 5000 ms.
	 */
	private void doStartGetTaxis(){
		TaxiApplication myApplication = TaxiApplication.getInstance(TaxiWaehlenActivity.this);
		myApplication.startGetTaxis(TaxiWaehlenActivity.this);
	}
	
	/**
	 * A null response drops the request token and stops polling. A response without polling data
	 * retries after five seconds. Status "ok" with at least one job is evaluated on the first job
	 * only, and server or job errors lead to the dialog further down.
	 */
	public void handleGetTaxis(TaxiButtonResponse response){

		
		TaxiApplication myApplication = TaxiApplication.getInstance(TaxiWaehlenActivity.this);
		
		if(response != null)
		{	
			if (response.polling != null) 
			{
				if (response.polling != null) 
				{
					String status = response.polling.status;
					// Starts empty rather than null, so when status is "ok" but no jobs arrive,
					// the error check below sees "" and shows no dialog; no further poll is
					// scheduled either.
					String jobstatus = new String("");
					// status ok means no server error occured, but can alse mean error status
					if (status.equals("ok")) 
					{
						if (response.polling.jobs != null && response.polling.jobs.size() > 0 ) 
						{
							jobstatus = response.polling.jobs.get(0).jobstatus;
							
							if (response.polling.jobs.get(0).providers == null) 
							{
							
							((TextView)findViewById(R.id.Taxi_waehlen_text)).setText(
									String.format(getText(R.string.Notice_SelectTaxi_TaxiCallPending_NO_TAXIS)+""));
							}	
							else 
							{
							
							((TextView)findViewById(R.id.Taxi_waehlen_text)).setText(
									String.format(getText(R.string.Notice_SelectTaxi_TaxiCallPending_WITH_TAXIS)+""));
							}
							
							 // While the background flag is set, the please-wait notice replaces
							 // the provider text just written.
							 if (TaxiApplication.flagPolling == 1) 
							 {
								 ((TextView) findViewById(R.id.Taxi_waehlen_text)).setText(R.string.NOTICE_PLEASEWAIT);
								 
							 }
							// Once paused, the method returns here, so neither a final state nor
							// the error dialog below is acted on.
							if(handler == null) return;
							// incorrect or final jobstates lead to a normal return from the polling cycle
							if (jobstatus == null || jobstatus.equals("error") || jobstatus.equals("accepted") || jobstatus.equals("rejected")) 
							{
								View progress = findViewById(R.id.Taxi_waehlen_progress);
								if(progress != null) progress.setVisibility(View.GONE);
								// if the rquest was accepted the job is now done for the application. Therefore
								// we delete the request token and start the call of the taxi
								if (jobstatus != null && jobstatus.equals("accepted")) 
								{
									DataManager.deleteRequestToken(TaxiWaehlenActivity.this);
									Store.Taxi callTaxi = new Store.Taxi();
									callTaxi.nickId = "";
									// The first provider of the first job becomes the taxi that is
									// called.
									callTaxi.nickName = response.polling.jobs.get(0).providers.get(0).name;
									callTaxi.phone = response.polling.jobs.get(0).providers.get(0).phone;
									callTaxi.icon = response.polling.jobs.get(0).providers.get(0).icon;
									long time = System.currentTimeMillis();
									// The PARAM_TIME extra overrides the current time when
									// present; without it the tour date is now.
									time = getIntent().getLongExtra(PARAM_TIME, time);
									callTaxi.lastTour = new  Date(time);
									myApplication.startCallTaxi(this, callTaxi);
									TaxiApplication.flagPolling = 0;
								}
							} 
							
							else 
							{
								// poll again in 5 seconds as jobstatus is pending
								handler.postDelayed(new Runnable(){public void run(){doStartGetTaxis();}}, 5000);
							}
						
						}
						else 
						{
							Log.d(TAG, "Job error");
						}
					}
					
					// Mapping null to "error" lets the next check treat a missing job status like
					// a job error.
					if (jobstatus == null) 
					{
						jobstatus = new String("error");
					}
					
					// Server status "error", or a rejected or failed job, drops the request token
					// and offers two choices: search for a taxi centre or go back to the splash
					// screen.
					if (status.equals("error") || jobstatus.equals("rejected") || jobstatus.equals("error")) 
					{
						DataManager.deleteRequestToken(TaxiWaehlenActivity.this);
						
							android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(TaxiWaehlenActivity.this)
							.setTitle(R.string.DialogTitle_Info)
							.setCancelable(true);
							
							TaxiApplication.flagPolling = 0;
							String message = new String("");

						if(status.equals("error"))
						{
							builder.setMessage(R.string.STR_MESSAGE_ERROR);
						}
						else
						{
							// Choice of message: a server error always gets the generic error
							// text; for job errors and rejections, the job's own message replaces
							// the default text when one is present.
							if(jobstatus.equals("error"))
							{
								builder.setMessage(R.string.STR_MESSAGE_ERROR);
							}
							else
							{
								builder.setMessage(R.string.STR_MESSAGE_REJECTED);
							}
							if (response.polling.jobs != null && response.polling.jobs.get(0) != null && response.polling.jobs.get(0).message != null) 
							{
								// a message of the job replaces the default text
								builder.setMessage(response.polling.jobs.get(0).message);
							}
						}
	
							DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									Log.d(TAG, "WebButtonListener");
									
									// The URL is part1 + encoded city + part2; a city "Bad
									// Homburg" is inserted as "Bad%20Homburg" so spaces cannot
									// break the URL.
									String city = TaxiWaehlenActivity.this.getIntent().getStringExtra(PARAM_CITY);
									StringBuilder sb = new StringBuilder(100);
									sb.append(getText(R.string.TaxiSearch_Url_part1));
									sb.append(Uri.encode(city));
									sb.append(getText(R.string.TaxiSearch_Url_part2));
									
									Uri taxiZentraleUri = Uri.parse(sb.toString());
									Log.d(TAG, "Uri="+taxiZentraleUri);
									// The browser is started in its own task, and this screen
									// finishes after the dialog closes.
									startActivity(new Intent(Intent.ACTION_VIEW, taxiZentraleUri).
											addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
											addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
							
									dialog.dismiss();
									
									TaxiWaehlenActivity.this.finish();
								}
							};
							
							DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									Log.d(TAG, "cancelButtonListener");
									dialog.dismiss();
									// Cancel returns to the splash screen and finishes this
									// activity.
									TaxiApplication.startSplashActivity(TaxiWaehlenActivity.this);
									TaxiWaehlenActivity.this.finish();
									
								}};
								
							// The dialog is cancelable, so the back key or a touch outside it just
							// finishes this activity without opening the splash screen.
							DialogInterface.OnCancelListener backKeyListener = new DialogInterface.OnCancelListener()
							{
								public void onCancel(DialogInterface dialog)
								{
									Log.d(TAG, "backKeyListener");
									dialog.dismiss();
									TaxiWaehlenActivity.this.finish();
								}};
								
							builder.setNegativeButton(R.string.Button_Cancel, cancelButtonListener)
								.setPositiveButton(R.string.Button_TaxiCentre, taxiWebViewListener)
								.setOnCancelListener(backKeyListener)
								.show();
						}
				}
			} 
			
			else 
			{	
				// No polling data in the response: the request is retried after five seconds, but
				// only while the handler still exists.
				Log.d(TAG, "Polling not null");
				// the handler is released after the activity has been paused
				if(handler != null)
				{
					handler.postDelayed(new Runnable(){public void run(){doStartGetTaxis();}}, 5000);
				}
			}
		} 
		

		else
		{
			Log.d(TAG, "No response");	
			// Without a response the request token is dropped and no retry is scheduled, so the
			// screen stays as it is.
			DataManager.deleteRequestToken(TaxiWaehlenActivity.this);
		}
		

	}

	/**
	 * Lists available taxis from lastResult, with a nickname line and a distance line per taxi.
	 */
	private class MyListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		public TaxiButtonResponse lastResult;

		public int getCount(){
			// Any missing link in lastResult.availableTaxis.taxis yields zero rows, so getView is
			// never asked for a taxi that does not exist.
			return (lastResult == null || lastResult.availableTaxis == null || lastResult.availableTaxis.taxis == null)?0:lastResult.availableTaxis.taxis.size();
		}

		/**
		 * The position itself serves as both item and id.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TwoLineListItem view;
			// use convertview if possible
			if (convertView == null) 
			{
				if (mInflater == null) 
				{
					// The inflater is fetched once, on the first row that needs a fresh view.
					mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				// The platform two-line layout has a TwoLineListItem as its root, which the cast
				// relies on.
				view = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
			} else {
				view = (TwoLineListItem) convertView;
			}
			
			TextView line1 = view.getText1(), line2 = view.getText2();
			
			TaxiButtonResponse.Taxi taxi = lastResult.availableTaxis.taxis.get(position);
			String str = getText(R.string.ListItem_SelectTaxi_Line1).toString();
			str = String.format(str, taxi.nickname);
			line1.setText(str);
			// Distances below 1000 are shown in metres; larger ones are divided by 1000 as a
			// float, so 2500 becomes 2.5 and is formatted with the kilometre string.
			if (taxi.distance < 1000) 
			{
				str = getText(R.string.ListItem_SelectTaxi_Line2_m).toString();
				str = String.format(str, taxi.distance);
			} else {
				float km = (taxi.distance) / 1000f; 
				str = getText(R.string.ListItem_SelectTaxi_Line2_km).toString();
				str = String.format(str, km);
			}
			line2.setText(str);
			
			return view;
		}
	}

}
