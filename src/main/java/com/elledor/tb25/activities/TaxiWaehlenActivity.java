/*
 * Shows a taxi order's progress by polling its status every 5 seconds and reacting to the result.
 * onResume creates a Handler and asks TaxiApplication.startGetTaxis for a poll. handleGetTaxis
 * takes each TaxiButtonResponse and updates the status text. While the first job is still pending
 * it posts the next poll on the handler. On acceptance it builds a Store.Taxi for startCallTaxi;
 * on error or rejection it deletes the request token and shows a dialog. onPause clears the
 * handler so no later poll is scheduled, and the static TaxiApplication.flagPolling makes a return
 * after the back-key dialog show a please-wait notice.
 */
package com.elledor.tb25.activities;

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

import com.elledor.tb25.DataManager;
import com.elledor.tb25.R;
import com.elledor.tb25.Store;
import com.elledor.tb25.TaxiApplication;
import com.elledor.tb25.service.TaxiButtonResponse;

import java.util.Date;

public class TaxiWaehlenActivity extends Activity implements AdapterView.OnItemClickListener {

	// -------------------------------------------------------------------
	// Intent/Activity
	public static final String PARAM_CITY = "city";
	public static final String PARAM_TIME = "time";
	
 
	private static final String TAG = "Taxi";
	
	/**
	 * Exists only between onResume and onPause; handleGetTaxis checks it for null before
	 * scheduling, so a response arriving while paused ends the polling chain.
	 */
	private Handler handler;

	private ListView waehlenLV;
	private MyListAdapter mListAdapter;
	
	// -------------------------------------------------------------------
	// Application Callbacks
	// -------------------------------------------------------------------
	
	@Override
	public void onResume() {
		super.onResume();

		// Vorstellen
		TaxiApplication.handleTopActivityResumed(this);
		// Polling
		handler = new Handler();
		// Each resume starts one poll; any further polls are chained only from handleGetTaxis.
		doStartGetTaxis();
		// flagPolling is 1 after the user confirmed the back-key dialog; the first resume
		// afterwards resets it and replaces the status text with the please-wait notice.
		if(TaxiApplication.flagPolling == 1) {
			TaxiApplication.flagPolling = 0;
			TextView textView = (TextView) findViewById(R.id.Taxi_waehlen_text);
			textView.setText(R.string.NOTICE_PLEASEWAIT);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Vorstellen
		TaxiApplication.handleTopActivityPaused(this);
		// Drops every poll runnable still waiting on this handler, so a paused screen stops
		// polling.
		if (handler != null) handler.removeCallbacksAndMessages(null);
		handler = null;
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Initialize and show the rest of the layout   
		setContentView(R.layout.taxi_waehlen);
		setTheme(android.R.style.Theme_Black);
		
		// Liste
		mListAdapter = new MyListAdapter();
		waehlenLV = (ListView)findViewById(R.id.taxi_waehlen_list);
		waehlenLV.setAdapter(mListAdapter);
		waehlenLV.setOnItemClickListener(this);

	}

	// -------------------------------------------------------------------
	// Handling Buttons and Key Events
	// -------------------------------------------------------------------

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
	
		// Back never finishes this screen: it shows a non-cancelable dialog whose OK marks
		// flagPolling and moves the whole task to the background.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.d(TAG, "moveTasktoBack");
			AlertDialog.Builder builder = 
			new AlertDialog.Builder(this).setTitle(R.string.TITLE_READINESS)
										 .setCancelable(false)
										 .setMessage(R.string.MESSAGE_ALARMIFREADY);
			DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which){
					Log.d(TAG,"taxiWebViewListener");
					dialog.dismiss();
					TaxiApplication.flagPolling = 1;
					moveTaskToBack(true);
				}
			};
			DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					Log.d(TAG,"cancelButtonListener");
				} 
			};
			DialogInterface.OnCancelListener backKeyListener = new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog){
					Log.d(TAG,"backKeyListener");
				}
			};
			builder.setPositiveButton(R.string.Button_OK,taxiWebViewListener).setOnCancelListener(backKeyListener).show();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	// -------------------------------------------------------------------
	// Action functions
	// -------------------------------------------------------------------
	
	/** Start getting taxis */
	private void doStartGetTaxis() {
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		myApplication.startGetTaxis(this);	
	}
	
	/** Handles the polling response for the pending taxi order */
	public void handleGetTaxis(TaxiButtonResponse taxiButtonResponse) {

		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		// Null response: token deleted, nothing else. Null polling part: retry in 5 s. Polling
		// status "ok" with jobs: the first job decides what happens.
		if(taxiButtonResponse!=null)  {
			if(taxiButtonResponse.polling != null)  {
				String pollingStatus = taxiButtonResponse.polling.status;
				String jobStatus = "";
				if (pollingStatus.equals("ok")) {
					if((taxiButtonResponse.polling.jobs != null) && (taxiButtonResponse.polling.jobs.size() > 0)) {
						// Only the first job is evaluated; its providers decide between the
						// no-taxis and with-taxis texts.
						jobStatus =  taxiButtonResponse.polling.jobs.get(0).jobstatus;
						if(taxiButtonResponse.polling.jobs.get(0).providers == null)	{
							TextView textView = (TextView) findViewById(R.id.Taxi_waehlen_text);
							String strMessage = String.format("" + getText(R.string.Notice_SelectTaxi_TaxiCallPending_NO_TAXIS));	
							textView.setText(strMessage);
							}
						else  {
							TextView textView = (TextView) findViewById(R.id.Taxi_waehlen_text);
							String strMessage = String.format("" + getText(R.string.Notice_SelectTaxi_TaxiCallPending_WITH_TAXIS));	
							textView.setText(strMessage);
						}
						
						// While flagPolling is still 1, the please-wait text overrides the
						// provider text just set.
						if(TaxiApplication.flagPolling == 1) {
							TextView textView = (TextView) findViewById(R.id.Taxi_waehlen_text);
							textView.setText(R.string.NOTICE_PLEASEWAIT);
							
						}
						
						if (handler == null) return;
						
						// Any non-null status other than error, accepted or rejected counts as
						// pending, e.g. "pending" schedules doStartGetTaxis again after 5000 ms. A
						// null status takes the else branch and later becomes "error".
						if   ((jobStatus != null) && !(jobStatus.equals("error")) && 
							!(jobStatus.equals("accepted")) && !(jobStatus.equals("rejected")))  {
							handler.postDelayed(new Runnable()	{
								public void run() {
									doStartGetTaxis();			// continue polling
								}
							},5000);
						}
						
						else {                	
							// Polling is over at this point, so the progress view is hidden.
							View progress = (View) findViewById(R.id.Taxi_waehlen_progress);
							if (progress != null) progress.setVisibility(View.GONE);
								
							if ((jobStatus != null) && (jobStatus.equals("accepted"))) {
								// No more need of RequestToken
								DataManager.deleteRequestToken(TaxiWaehlenActivity.this);
								// The first provider of the first job becomes the taxi to call;
								// providers is read without a null check here.
								Store.Taxi callTaxi = new Store.Taxi();
								callTaxi.nickId = "";
								callTaxi.nickName = taxiButtonResponse.polling.jobs.get(0).providers.get(0).name;
								callTaxi.phone = taxiButtonResponse.polling.jobs.get(0).providers.get(0).phone;
								callTaxi.icon = taxiButtonResponse.polling.jobs.get(0).providers.get(0).icon;
								long requestedPickupTimestamp = System.currentTimeMillis();
								// lastTour is the pickup time passed in the PARAM_TIME extra, or
								// the current time when the extra is absent.
								requestedPickupTimestamp = getIntent().getLongExtra(PARAM_TIME,requestedPickupTimestamp);
								callTaxi.lastTour = new Date(requestedPickupTimestamp);
								myApplication.startCallTaxi(this, callTaxi);
								TaxiApplication.flagPolling = 0;
								// Returning skips the error and rejection handling below.
								return;
							}
						}
					} else {
						// With status "ok" but no jobs, jobStatus stays empty, so below no dialog
						// is shown and no further poll is scheduled.
						Log.d(TAG,"Job error");
					}
				}
				
				// A null job status is treated as "error" so the failure dialog below is shown.
				if(jobStatus == null)
					jobStatus = new String("error");

				// Also reached for polling statuses other than "ok"; one that is neither "ok" nor
				// "error" leaves jobStatus empty, so nothing happens and polling stops.
				if(pollingStatus.equals("error") || (jobStatus.equals("rejected")) || (jobStatus.equals("error"))) {
					// No more need of RequestToken
					DataManager.deleteRequestToken(TaxiWaehlenActivity.this);
					AlertDialog.Builder builder = new AlertDialog.Builder(this)
							.setTitle(R.string.DialogTitle_Info)
							.setCancelable(true);
					TaxiApplication.flagPolling = 0;
					String strMessage = new String("");
					// Polling error and job error use the generic error text and rejection uses
					// the rejected text; a message sent with the first job then replaces either
					// job-level text.
					if (pollingStatus.equals("error")) {
						builder.setMessage(R.string.STR_MESSAGE_ERROR);	
					} else {
						if((jobStatus.equals("error"))) {
							builder.setMessage(R.string.STR_MESSAGE_ERROR);
						} else {
							builder.setMessage(R.string.STR_MESSAGE_REJECTED);
						}
						if ((taxiButtonResponse.polling.jobs != null) && (taxiButtonResponse.polling.jobs.get(0) != null) && (taxiButtonResponse.polling.jobs.get(0).message != null)) {
							builder.setMessage(taxiButtonResponse.polling.jobs.get(0).message);
						} 
						
					}
						DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,int which){
								Log.d(TAG,"WebButtonListener");
								// Opens a browser search built as TaxiSearch_Url_part1 plus the
								// URI-encoded "city" extra plus TaxiSearch_Url_part2, then closes
								// this screen.
								String city = getIntent().getStringExtra("city");
								StringBuilder sb = new StringBuilder(100);
								sb.append(getText(R.string.TaxiSearch_Url_part1));
								sb.append(Uri.encode(city));
								sb.append(getText(R.string.TaxiSearch_Url_part2));
								Uri taxiZentraleUri = Uri.parse(sb.toString());
								Log.d(TAG,"Uri=" + taxiZentraleUri);
								startActivity(new Intent(Intent.ACTION_VIEW, taxiZentraleUri)
								.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));									
								dialog.dismiss();
								TaxiWaehlenActivity.this.finish();
							}
					};
					DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which){
									Log.d(TAG,"cancelButtonListener");
									dialog.dismiss();
									// Cancel returns to the splash screen and finishes this one.
									TaxiApplication.startSplashActivity(TaxiWaehlenActivity.this);
									TaxiWaehlenActivity.this.finish();
							} 
						};
					// Dismissing the dialog with back finishes this screen without showing the
					// splash screen.
					DialogInterface.OnCancelListener backKeyListener = new DialogInterface.OnCancelListener(){
							public void onCancel(DialogInterface dialog){
								Log.d(TAG,"backKeyListener");
								dialog.dismiss();
								TaxiWaehlenActivity.this.finish();
							} 
						};
					builder.setNegativeButton(R.string.Button_Cancel, cancelButtonListener)
						.setPositiveButton(R.string.Button_TaxiCentre, taxiWebViewListener)
						.setOnCancelListener(backKeyListener)
						.show();
				}
			} else {
				// No polling data yet: poll again in 5 s unless the screen has been paused.
				Log.d(TAG,"Polling not null");
				if (handler == null) return;
				handler.postDelayed(new Runnable()	{
					public void run() {
						doStartGetTaxis();			// continue polling
					}
				},5000);
			}
		} else {
			Log.d(TAG,"No response");
			// Without a response the token is deleted and no further poll is scheduled, leaving
			// the screen as it is.
			DataManager.deleteRequestToken(TaxiWaehlenActivity.this);
		}
	}
	
	// -------------------------------------------------------------------
	// List View entry selected
	// -------------------------------------------------------------------

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Currently disabled
	}

	// -------------------------------------------------------------------
	// Adapter for the list of available taxi numbers
	// -------------------------------------------------------------------
	
	private class MyListAdapter extends BaseAdapter {
		 
		private LayoutInflater mInflater;
		/**
		 * Source of the list rows; getCount reports 0 while it or any nested part is null.
		 */
		public TaxiButtonResponse lastResult;

		@Override
		public int getCount() {
			if (lastResult != null && lastResult.availableTaxis != null && lastResult.availableTaxis.taxis != null) {
				return lastResult.availableTaxis.taxis.size();
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			// The position itself serves as both item and id.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
			TwoLineListItem twolineList;
			// A recycled row is reused as is; otherwise a two-line platform row is inflated, with
			// the inflater fetched once and kept.
			if (view == null) {
				if (mInflater == null) {
					mInflater = (LayoutInflater) TaxiWaehlenActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				twolineList = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent,false);
			} else {
				twolineList = (TwoLineListItem) view;
			}
				
			TextView line1 = twolineList.getText1();
			TextView line2 = twolineList.getText2();

			// Relies on getCount having returned a count above zero, which implies the whole chain
			// down to taxis is non-null.
			TaxiButtonResponse.Taxi taxi = lastResult.availableTaxis.taxis.get(position);
			
			String strMessage = TaxiWaehlenActivity.this.getText(R.string.ListItem_SelectTaxi_Line1).toString();
			strMessage = String.format(strMessage, taxi.nickname);
			line1.setText(strMessage);
			// Distances below 1000 use the _m string with the raw integer; otherwise the value is
			// divided by 1000, e.g. 2500 becomes 2.5f for the _km string.
			if (taxi.distance < 1000) {
				strMessage = TaxiWaehlenActivity.this.getText(R.string.ListItem_SelectTaxi_Line2_m).toString();
				strMessage = String.format(strMessage, taxi.distance);
			} else {
				float km = ((float) taxi.distance) / 1000.0f;
				strMessage = TaxiWaehlenActivity.this.getText(R.string.ListItem_SelectTaxi_Line2_km).toString();
				strMessage = String.format(strMessage, km);
			}
			line2.setText(strMessage);
			
			return twolineList;
		}
	}
	
	
}
