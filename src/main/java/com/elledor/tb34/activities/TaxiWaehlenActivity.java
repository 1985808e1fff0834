/*
 * Shows a waiting screen and keeps asking the application for the status of a pending taxi job,
 * handling each answer in handleGetTaxis. onResume creates a Handler and sends the first request.
 * While the job is still open, handleGetTaxis posts another request 5 seconds later. onPause
 * removes every pending post and sets the handler to null, which stops the loop. An accepted job
 * hands the first provider to startCallTaxi. An error or rejection opens a dialog that offers a
 * web search for a taxi centre or a return to the splash screen. The static
 * TaxiApplication.flagPolling marks that the user sent the app to the background while waiting.
 */
package com.elledor.tb34.activities;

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

import com.elledor.tb34.DataManager;
import com.elledor.tb34.R;
import com.elledor.tb34.Store;
import com.elledor.tb34.TaxiApplication;
import com.elledor.tb34.service.TaxiButtonResponse;

import java.util.Date;

/**
 * Activity, die den Status einer Taxi-Anfrage regelmäßig abfragt und anzeigt
 *
 */
public class TaxiWaehlenActivity extends Activity implements AdapterView.OnItemClickListener {

	private final static String TAG = "Taxi";
	
	/** ListView, in der die Daten über gewählte Taxi anzeigt werden */
	private ListView waehlenLV;
	/** Listenadapter für die ListView */
	private MyListAdapter ListAdapter;
	
	/**
	 * Exists only between onResume and onPause; handleGetTaxis checks it for null, so no further
	 * poll is scheduled while the activity is paused.
	 */
	private Handler pollHandler;


	/**
	 * Intent extras: the city is inserted into the taxi-centre search URL, and the time is a long
	 * in milliseconds that becomes the accepted taxi's lastTour, defaulting to the current time.
	 */
	public static final String PARAM_CITY = "city";
	public static final String PARAM_TIME = "time";
		
	
	@Override
	public void onResume() {
		super.onResume();
		
	  	TaxiApplication.handleTopActivityResumed(this);
		
		// A fresh Handler each time, because onPause throws the previous one away.
		pollHandler = new Handler();
		doStartGetTaxis();
		
		// Set to 1 when the user confirmed the back-key dialog; coming back resets it and replaces
		// the notice with the please-wait text.
		if (TaxiApplication.flagPolling == 1){
			TaxiApplication.flagPolling = 0;
			TextView infoText = (TextView) this.findViewById(R.id.Taxi_waehlen_text);
			infoText.setText(R.string.NOTICE_PLEASEWAIT);
			
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
    	TaxiApplication.handleTopActivityPaused(this);
    	// Passing null drops every queued delayed poll; setting the field to null then signals the
    	// paused state to handleGetTaxis.
    	pollHandler.removeCallbacksAndMessages(null);
    	pollHandler = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.taxi_waehlen);
		setTheme(android.R.style.Theme_Black);
		
		// getCount stays 0 until the adapter's lastResult holds a list of available taxis.
		this.ListAdapter = new MyListAdapter();
		this.waehlenLV = (ListView) this.findViewById(R.id.taxi_waehlen_list);
		this.waehlenLV.setAdapter(this.ListAdapter);
		this.waehlenLV.setOnItemClickListener(this);
		
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The back key does not finish the activity: a non-cancelable dialog asks first, and only
        // its OK button moves the whole task to the background, so the activity and its job stay
        // alive.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

        	Log.d(TAG, "moveTasktoBack");

        	AlertDialog.Builder backAlert = new AlertDialog.Builder(this).setTitle(R.string.TITLE_READINESS);
        	backAlert.setCancelable(false);
        	backAlert.setMessage(R.string.MESSAGE_ALARMIFREADY);

        	
        	DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {	
        			Log.d(TAG, "taxiWebViewListener");
        			
        			dialog.dismiss();
        			// Lets the next onResume and handleGetTaxis show the please-wait notice
        			// instead of the status text.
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
        	
	        backAlert.setPositiveButton(R.string.Button_OK, taxiWebViewListener)
	        .setOnCancelListener(backKeyListener)
	        .show();

            // Returning true consumes the key, so the default back handling, which would finish
            // the activity, does not run.
            handled = true;
        } else
            handled = super.onKeyDown(keyCode, event);
        return handled;
	}
	
	/**
	 * The request goes through the application singleton, passing this activity along with it.
	 */
	private void doStartGetTaxis() {
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.startGetTaxis(this);
	}
	

	
	
	
	/**
	 * Handles one status answer. A null caller deletes the request token and ends polling. A
	 * missing polling block retries after 5 s. For status "ok", only the first job counts. An open
	 * job retries after 5 s. A terminal status hides the progress view and is then either handed
	 * to the call step or reported in a dialog.
	 */
	public void handleGetTaxis(TaxiButtonResponse caller) {
		
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		
		
		// Starts empty, so that an "ok" answer with no jobs only logs and then passes the error
		// check below without a dialog or another poll.
		String jobstatus = new String("");


		//Respond is received 

		if (caller != null){
			if(caller.polling != null) {

				if(caller.polling.status.equals("ok")) {
					
					if (caller.polling.jobs != null && caller.polling.jobs.size() > 0){
						jobstatus = caller.polling.jobs.get(0).jobstatus;

						// The notice depends only on whether the first job already carries a
						// provider list, not on its size.
						if (caller.polling.jobs.get(0).providers == null) {
							TextView infoText = (TextView) this.findViewById(R.id.Taxi_waehlen_text);
							String infoTextFormat = String.format("" + this.getText(R.string.Notice_SelectTaxi_TaxiCallPending_NO_TAXIS));
							infoText.setText(infoTextFormat);
						}
						else{
							TextView infoText = (TextView) this.findViewById(R.id.Taxi_waehlen_text);
							String infoTextFormat = String.format("" + this.getText(R.string.Notice_SelectTaxi_TaxiCallPending_WITH_TAXIS));
							infoText.setText(infoTextFormat);
						}
						
						//Wartehinweis anzeigen, wenn TaxiApplication fuer das zurueckkehrende Flag gesetzt ist
						if (TaxiApplication.flagPolling == 1){
							TextView infoText = (TextView) this.findViewById(R.id.Taxi_waehlen_text);
							infoText.setText(R.string.NOTICE_PLEASEWAIT);

						}
						
						// While paused, returning here skips both rescheduling and the terminal
						// handling below, including the accepted branch.
						if(pollHandler == null) {
							return;
						}
						
						//Job noch offen
						if(jobstatus != null && !jobstatus.equals("error") && !jobstatus.equals("accepted") && !jobstatus.equals("rejected")) {
							//Polling after 5 seconds
							pollHandler.postDelayed(new Runnable() {
								public void run() {
									doStartGetTaxis();
								}
								
							}, 5000);
							
						}
						else {
							// Reached for "error", "accepted", "rejected" or a null status; each
							// of them ends polling, so the progress view is hidden.
							View progress = findViewById(R.id.Taxi_waehlen_progress);
							if (progress != null) {
								progress.setVisibility(View.GONE);
							}
							
							// Info that Job was successful
							if(jobstatus != null && jobstatus.equals("accepted")) {
								// Reads the first provider of the first job, so an accepted job is
								// expected to carry at least one provider.
								DataManager.deleteRequestToken(this);
								Store.Taxi callTaxi = new Store.Taxi();
								
								callTaxi.nickId = ""; 
								callTaxi.nickName = caller.polling.jobs.get(0).providers.get(0).name;
								callTaxi.phone = caller.polling.jobs.get(0).providers.get(0).phone;
								callTaxi.icon = caller.polling.jobs.get(0).providers.get(0).icon;
								long time = System.currentTimeMillis();
								// The PARAM_TIME extra, when present, replaces the current time
								// just read.
								time = getIntent().getLongExtra(PARAM_TIME, time);
								callTaxi.lastTour = new Date(time);

								myApplication.startCallTaxi(this, callTaxi);
								TaxiApplication.flagPolling = 0;
							}

						}		
						
					}
					else{
						Log.d(TAG, "Job error");
					}
						
				}

				
				// A null status becomes "error" so the check below reports it and its equals calls
				// have a non-null receiver.
				if (jobstatus == null){
					jobstatus = new String("error");
				}
				
				
				// Example: status "ok" with job "rejected" first hides the progress above, then
				// deletes the token here and shows the rejected text, unless the job sends its own
				// message.
				if (caller.polling.status.equals("error") || jobstatus.equals("rejected") || jobstatus.equals("error")){
					
					DataManager.deleteRequestToken(this);
					
					AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle(R.string.DialogTitle_Info);
					alert.setCancelable(true);
					TaxiApplication.flagPolling = 0;
					
					String infoText = new String("");
					if (caller.polling.status.equals("error")) {
						alert.setMessage(R.string.STR_MESSAGE_ERROR);
					}
					else {
						if(jobstatus.equals("error")){
							alert.setMessage(R.string.STR_MESSAGE_ERROR);
						}
						else {
							alert.setMessage(R.string.STR_MESSAGE_REJECTED);
						}
						//Meldung des Servers bevorzugen
						if (caller.polling.jobs != null ){
							if (caller.polling.jobs.get(0) != null){
								if (caller.polling.jobs.get(0).message != null){
									alert.setMessage(caller.polling.jobs.get(0).message);
								}
							}
						}
					}

					// Builds the search URL from two string resources around the URI-encoded city,
					// opens it in a new task, then closes this activity.
					DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {	
							Log.d(TAG, "WebButtonListener");
									
							String city = getIntent().getStringExtra(PARAM_CITY);
								
							

							StringBuilder sb = new StringBuilder(100);
							sb.append(getText(R.string.TaxiSearch_Url_part1))
								.append(Uri.encode(city)).append(getText(R.string.TaxiSearch_Url_part2));
							
							Uri taxiZentraleUri = Uri.parse(sb.toString());
							
							Log.d(TAG, "Uri=" + taxiZentraleUri);
								
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									taxiZentraleUri)
									.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));

							dialog.dismiss();
							finish();
						}
					};

					// Cancel returns to the splash activity instead of just closing.
					DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {	
							Log.d(TAG, "cancelButtonListener");
							dialog.dismiss();
							TaxiApplication.startSplashActivity(TaxiWaehlenActivity.this);
							finish();
						}
					};
							
					// The dialog is cancelable, so the back key also closes the activity, but
					// without opening another screen.
					DialogInterface.OnCancelListener backKeyListener = new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {	
							Log.d(TAG, "backKeyListener");
							dialog.dismiss();
							finish();
						}
					};
						
	   			
					alert.setNegativeButton(R.string.Button_Cancel, cancelButtonListener)
					.setPositiveButton(R.string.Button_TaxiCentre, taxiWebViewListener)
					.setOnCancelListener(backKeyListener)
					.show();
				}
					
			}
			else {
				// Without a polling block, the same 5-second retry is used as for a still-open
				// job.
				Log.d(TAG, "Polling not null");
				if (pollHandler == null) {
					return;
				}
				//Do the polling again
				
				pollHandler.postDelayed(new Runnable() {
					public void run() {
						doStartGetTaxis();
					}
					
				}, 5000);

			}
		}
		else{
			// No answer deletes the token and schedules nothing, so polling stops here.
			Log.d(TAG, "No response");
			DataManager.deleteRequestToken(this);
		}

	}
	


	/**
	 * class fuer den Adapter der ListView, die die verfuegbaren Taxis anzeigt
	 * 
	 */
	private class MyListAdapter extends BaseAdapter {
		/**
		 * Fetched lazily on the first getView call and reused afterwards.
		 */
		private LayoutInflater mInflater;
		
		public TaxiButtonResponse lastResult;

		@Override
		public int getCount() {
			// Each link in the chain is checked, so the ListView never calls getView while any of
			// them is null.
			if (this.lastResult != null && this.lastResult.availableTaxis != null && this.lastResult.availableTaxis.taxis != null) {
				return this.lastResult.availableTaxis.taxis.size();
			}
			return 0;
		}

		/**
		 * Returns the boxed position, not the taxi object.
		 */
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
			TwoLineListItem view = null;

			// Reuses convertView when the list supplies one; the cast relies on simple_list_item_2
			// inflating to a TwoLineListItem.
			if (convertView == null) {
				if (this.mInflater == null) {
					this.mInflater = (LayoutInflater)TaxiWaehlenActivity.this.getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
				}
				view = (TwoLineListItem) this.mInflater.inflate(
						android.R.layout.simple_list_item_2, parent, false);
			}
			else {
				view = (TwoLineListItem) convertView;
			}
			
            TextView line1 = view.getText1();
            TextView line2 = view.getText2();

            TaxiButtonResponse.Taxi taxi = this.lastResult.availableTaxis.taxis.get(position);
    		String fmt = TaxiWaehlenActivity.this.getText(R.string.ListItem_SelectTaxi_Line1).toString();
    		String text = String.format(fmt, taxi.nickname);
            line1.setText(text);

    		// Example: 850 goes into the metres format as 850; 2350 is divided by 1000 and goes
    		// into the kilometres format as 2.35.
    		if (taxi.distance < 1000) {
      			fmt = TaxiWaehlenActivity.this.getText(R.string.ListItem_SelectTaxi_Line2_m).toString();
    			text = String.format(fmt, taxi.distance);
    		}
    		else {
    			float km = (float)taxi.distance / (float)1000;
      			fmt = TaxiWaehlenActivity.this.getText(R.string.ListItem_SelectTaxi_Line2_km).toString();
    			text = String.format(fmt, km);
    		}
            line2.setText(text);

            return view;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	}
}
