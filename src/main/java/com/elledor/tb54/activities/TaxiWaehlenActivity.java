/*
 * Polls the server for the state of a pending taxi request and reacts to each reply. onResume
 * creates a fresh Handler and starts a request through TaxiApplication.startGetTaxis.
 * handleGetTaxis evaluates a response and, while the first job's status is none of error, accepted
 * or rejected, posts another request on that Handler 5000 ms later. onPause clears and nulls the
 * Handler, so a reply arriving while paused ends the loop. An accepted job with a provider leads
 * to startCallTaxi, while an error or rejection deletes the request token and shows a dialog
 * offering a web search page or the splash screen.
 */
package com.elledor.tb54.activities;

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

import com.elledor.tb54.DataManager;
import com.elledor.tb54.R;
import com.elledor.tb54.Store;
import com.elledor.tb54.TaxiApplication;
import com.elledor.tb54.service.TaxiButtonResponse;

import java.util.Date;

/**
 * Wartet per Polling auf die Antwort des Servers zu einem Taxiauftrag
 */
public class TaxiWaehlenActivity extends Activity implements AdapterView.OnItemClickListener{

	/**
	 * Intent extra holding the city name that is URI-encoded into the taxi search page address.
	 */
	public static final String PARAM_CITY = "city";
	/**
	 * Intent extra holding a time in milliseconds, used as the call's lastTour and defaulting to
	 * the current time when absent.
	 */
	public static final String PARAM_TIME = "time";

	private MyListAdapter mListAdapter;
	private ListView waehlenLV;
	private static final String TAG = "Taxi";
	/**
	 * Null while the activity is paused; handleGetTaxis checks it before scheduling the next poll.
	 */
	private Handler handler;

	public void onResume() {
		super.onResume();
		// Damit wir nicht ins Hintergrundbild kommen...
    	TaxiApplication.handleTopActivityResumed(this);
    	
    	// A new Handler on each resume, because onPause dropped the previous one.
    	handler = new Handler(); 
    	
		doStartGetTaxis();

		// The flag is set to 1 by the back-key dialog before the task moves to the background;
		// resetting it here shows the wait notice once after returning.
		if (TaxiApplication.flagPolling==1) {
			TaxiApplication.flagPolling = 0;
			((TextView)findViewById(R.id.Taxi_waehlen_text)).setText(R.string.NOTICE_PLEASEWAIT);
		}
	}

	public void onPause() {
		super.onPause();
		// Damit wir ins Hintergrundbild kommen...
    	TaxiApplication.handleTopActivityPaused(this);

    	// Removes an already posted delayed doStartGetTaxis; the null lets later responses see
    	// that polling must stop.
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

	/**
	 * Beim Zurueckkehren aufs Homescreen erscheint ein Alert-Dialog
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back does not leave the screen: a non-cancelable dialog is shown whose only button sends
		// the whole task to the background.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
    
			Log.d(TAG, "moveTasktoBack");

			DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	    			Log.d(TAG, "taxiWebViewListener");
	    			dialog.dismiss();
	    			// Marks that polling was interrupted, so onResume shows the wait notice;
	    			// onPause then stops the loop until the next resume.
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
			new AlertDialog.Builder(this)
			.setTitle(R.string.TITLE_READINESS)
			.setCancelable(false)
			.setMessage(R.string.MESSAGE_ALARMIFREADY)
			.setPositiveButton(R.string.Button_OK, taxiWebViewListener)
			.setOnCancelListener(backKeyListener)
			.show();
     
			// Consuming the key keeps super.onKeyDown from finishing the activity.
			return true; 
     
		} 
     
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Starten eines Requests an den Server, er gibt die Liste der verfuegbaren Taxis zurueck
	 */
    private void doStartGetTaxis() {
        // Get singleton instance of TaxiApplication
        TaxiApplication myApplication = TaxiApplication.getInstance(this);
        myApplication.startGetTaxis(this);
    }

    /**
     * Rueckmeldung des Servers wird ausgewertet
     */
    public void handleGetTaxis(TaxiButtonResponse response) {
		// Needed only for startCallTaxi once a job is accepted.
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
	
		// Received response from server. Evaluate response
		if (response != null) {
			if(response.polling != null) {

			String status = response.polling.status;
			// Stays empty when status is not "ok" or there are no jobs; an empty value matches
			// none of the tests below, so unless status is "error" the method ends with no dialog
			// and no further poll.
			String jobstatus = "";

			// First: check the status tag
			if(status.equals("ok")){

				// Only the first job in the list is evaluated.
				if(response.polling.jobs!=null && response.polling.jobs.size() > 0) {
					// Try to get jobstatus details.
					jobstatus = response.polling.jobs.get(0).jobstatus;

					//zeigen, ob taxis verfuegbar sind
					if(response.polling.jobs.get(0).providers == null){
						((TextView)findViewById(R.id.Taxi_waehlen_text)).setText(String.format(
										getText(R.string.Notice_SelectTaxi_TaxiCallPending_NO_TAXIS)+""));
					}else{
						((TextView)findViewById(R.id.Taxi_waehlen_text)).setText(String.format(
											getText(R.string.Notice_SelectTaxi_TaxiCallPending_WITH_TAXIS)+""));
					}

					// The wait notice takes precedence over the availability text.
					if(TaxiApplication.flagPolling==1){
						((TextView)findViewById(R.id.Taxi_waehlen_text)).setText(R.string.NOTICE_PLEASEWAIT);
					}

					// A null handler means the activity is paused; returning here skips both
					// rescheduling and the final accepted or error handling.
					if(handler==null) return;
					// Any job status other than the three final ones keeps polling; a null status
					// skips this and is later treated as "error".
					if (jobstatus!=null && !(jobstatus.equals("error") || jobstatus.equals("accepted") || jobstatus.equals("rejected"))) {
						// Periodic polling: send request with current token
						handler.postDelayed(new Runnable() {
							public void run() {
								doStartGetTaxis();
							}
						}, 5000);
						return;
					}

					// Terminate polling: hide progress indicator.
					View progress = findViewById(R.id.Taxi_waehlen_progress);
					if(progress != null) {
						progress.setVisibility(View.GONE);
					}

					// An accepted job without a provider cannot be called and is handled as
					// "error".
					if(jobstatus != null && jobstatus.equals("accepted")
						&& (response.polling.jobs.get(0).providers == null || response.polling.jobs.get(0).providers.isEmpty())) {
						// For example, "accepted" with an empty provider list falls through to the
						// error dialog below instead of calling.
						jobstatus = "error";
					}

					// If job has been accepted send callTaxi request.
					if(jobstatus != null && jobstatus.equals("accepted")) {
						// The request is finished, so its token is removed before the call starts.
						DataManager.deleteRequestToken(this);

						Store.Taxi callTaxi = new Store.Taxi();
						callTaxi.nickId = "";
						// Only the first provider is called; nickId is left empty.
						callTaxi.nickName = response.polling.jobs.get(0).providers.get(0).name;
						callTaxi.phone = response.polling.jobs.get(0).providers.get(0).phone;
						callTaxi.icon = response.polling.jobs.get(0).providers.get(0).icon;
						long time = System.currentTimeMillis();
						// The PARAM_TIME extra overrides the current time when present.
						time = getIntent().getLongExtra(PARAM_TIME, time);
						callTaxi.lastTour = new Date(time);
						myApplication.startCallTaxi(this,callTaxi);
						TaxiApplication.flagPolling = 0;
						return;
					}
				}
				else{
					Log.d(TAG, "Job error");
				}
			}

			// If status error, job status rejected or missing (error): show dialog offering the web page.
			if(jobstatus == null) { jobstatus = new String("error"); }

			// Reached for a server-side "error" status, or for an "ok" status whose first job was
			// rejected or failed.
			if(status.equals("error") || jobstatus.equals("rejected") || jobstatus.equals("error")) {
				DataManager.deleteRequestToken(this);

	    		AlertDialog.Builder builder = new AlertDialog.Builder(this)
	    			.setTitle(R.string.DialogTitle_Info)
	    			.setCancelable(true);
				TaxiApplication.flagPolling = 0;
				String str_msg="";
				// Difference between status error and job error status.
	    		if(status.equals("error")) {
	    			// Serverside error
	    			builder.setMessage(R.string.STR_MESSAGE_ERROR);
	    		}
	    		else {
	    			// Job error: alert user.
	    			
					if (jobstatus.equals("error")) {
						// Error message
						builder.setMessage(R.string.STR_MESSAGE_ERROR);
					}
					else {
						// Only "rejected" reaches this branch, because "error" was handled just
						// above.
						builder.setMessage(R.string.STR_MESSAGE_REJECTED);
					}
					  
	    			// Optional: custom message from server.
					if(response.polling.jobs!=null){                         
						// jobs is non-empty here, since a job status other than the initial empty
						// string comes only from jobs.get(0); a server message replaces the
						// generic text.
						if(response.polling.jobs.get(0) != null && response.polling.jobs.get(0).message != null) {
							builder.setMessage(response.polling.jobs.get(0).message);
						}
					}
			            
	    		}

	    		DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
                		Log.d(TAG, "WebButtonListener");
                		String city = getIntent().getStringExtra(PARAM_CITY);

                		// Get formatting strings for URI
                		StringBuilder sb = new StringBuilder(100);
                		sb.append(getText(R.string.TaxiSearch_Url_part1));
                		// The city sits between two resource fragments, encoded so that, for
                		// example, a space becomes %20.
                		sb.append(Uri.encode(city));
                		sb.append(getText(R.string.TaxiSearch_Url_part2));
                		
                		Uri taxiZentraleUri = Uri.parse(sb.toString());
                		Log.d(TAG, "Uri=" + taxiZentraleUri);
                		startActivity(new Intent(Intent.ACTION_VIEW, taxiZentraleUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
	    				dialog.dismiss();
						// The polling screen is closed once the browser is launched.
						TaxiWaehlenActivity.this.finish();
	    				
	                } 
	    		};
	         
				DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.d(TAG, "cancelButtonListener");
						dialog.dismiss();
						// Cancel returns to the splash screen and closes this one.
						TaxiApplication.startSplashActivity(TaxiWaehlenActivity.this);
						TaxiWaehlenActivity.this.finish();
					}
				};
	            
	            DialogInterface.OnCancelListener backKeyListener = new DialogInterface.OnCancelListener() {
	            	public void onCancel(DialogInterface dialog) {
	            		Log.d(TAG, "backKeyListener");
	            		dialog.dismiss();
						// This dialog is cancelable, so the back key lands here and closes the
						// screen.
						TaxiWaehlenActivity.this.finish();
	            	}
	            };
	            
	    		builder
					.setNegativeButton(R.string.Button_Cancel, cancelButtonListener)
					.setPositiveButton(R.string.Button_TaxiCentre, taxiWebViewListener)
					.setOnCancelListener(backKeyListener)
	    			.show();
				}
			}
			else{
	    		// Without a polling section the request is simply repeated after 5000 ms, unless
	    		// the activity is paused.
	    		Log.d(TAG, "Polling not null");
	    		// Periodic polling: send request with current token
				if(handler != null) {
					handler.postDelayed(new Runnable() {
						public void run() {
							doStartGetTaxis();
						}
					}, 5000);
				}
			}

 		}
		else {
	    	// No answer from server: simply terminate.
	    	Log.d(TAG, "No response");
	    	//TODO: Notify user.
	    	DataManager.deleteRequestToken(this);
 		}
    }

    /**
     * Taps on list rows are ignored.
     */
    @Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    }



	/**
	 * Builds two-line rows from lastResult.availableTaxis; getCount returns 0 while lastResult or
	 * its nested lists are null.
	 */
	private class MyListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		public TaxiButtonResponse lastResult;

		@Override
		public int getCount() {
			if ((lastResult != null) && (lastResult.availableTaxis != null) && (lastResult.availableTaxis.taxis != null)) {
			    return lastResult.availableTaxis.taxis.size();
			}
			else {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself as a boxed Integer, not the taxi entry.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TwoLineListItem rowView;
			// Reuses a recycled row when given; the inflater is fetched on the first inflation and
			// kept.
			if(convertView == null) {
				if(mInflater == null) mInflater = (LayoutInflater)TaxiWaehlenActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = (TwoLineListItem)mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
			}
			else {
				rowView = (TwoLineListItem)convertView;
			}

			TextView tLine1 = rowView.getText1();
			TextView tLine2 = rowView.getText2();

			// Welche Taxi?
			TaxiButtonResponse.Taxi taxi = lastResult.availableTaxis.taxis.get(position);

			String tLine1Text = getText(R.string.ListItem_SelectTaxi_Line1).toString();

			tLine1Text = String.format(tLine1Text, taxi.nickname);
			tLine1.setText(tLine1Text);

			// Distanzanzeige
			String tLine2Text;
			// Under 1000 the distance is shown in metres, otherwise in kilometres, e.g. 2500
			// becomes 2.5f in the km template.
			if (taxi.distance<1000) {
		    	tLine2Text = getText(R.string.ListItem_SelectTaxi_Line2_m).toString();
				tLine2Text = String.format(tLine2Text, Integer.valueOf(taxi.distance));
			}
			else {
				float f = ((float)taxi.distance) / 1000.0f;
				tLine2Text = getText(R.string.ListItem_SelectTaxi_Line2_km).toString();
				tLine2Text = String.format(tLine2Text, Float.valueOf(f));
			}

			tLine2.setText(tLine2Text);
			return rowView;
		}
	}
}
