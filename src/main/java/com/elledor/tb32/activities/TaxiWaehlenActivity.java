/*
 * Shows the progress of a taxi request and keeps polling for its result while the screen is in the
 * foreground. Each onResume creates a fresh Handler and asks TaxiApplication to start a poll. The
 * answer arrives in handleGetTaxis, which either schedules the next poll five seconds later on
 * that Handler or, once the job has ended, stops and acts on the outcome. onPause clears and nulls
 * the Handler, and handleGetTaxis checks for that null before it reschedules. The static
 * TaxiApplication.flagPolling is set when the user sends the task to the background with Back, and
 * makes the screen show a please-wait notice.
 */
package com.elledor.tb32.activities;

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

import com.elledor.tb32.DataManager;
import com.elledor.tb32.R;
import com.elledor.tb32.Store;
import com.elledor.tb32.TaxiApplication;
import com.elledor.tb32.service.TaxiButtonResponse;

import java.util.Date;

public class TaxiWaehlenActivity extends Activity implements AdapterView.OnItemClickListener {
	
	private static final String TAG = "Taxi";
	
	/** input parameter name: city (String) used for the taxi centre search URL */
	public static final String PARAM_CITY = "city";
	
	/** input parameter name: date value (optional) of call time; if missing, current time is taken.*/
	public static final String PARAM_TIME = "time";
			
	private ListView waehlenLV;	
	/**
	 * Row source for the taxi list; rows are built from its lastResult field.
	 */
	private MyListAdapter mListAdapter;

	/**
	 * Non-null only between onResume and onPause; handleGetTaxis takes null here as the sign to
	 * stop polling.
	 */
	private Handler handler;
	
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() 
	{
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
		// A new Handler on every resume, because onPause nulls the old one; it is set before the
		// first poll starts so handleGetTaxis finds it when rescheduling.
		this.handler = new Handler();
		
		doStartGetTaxis();
		
		// falls die Activity per 'zurück' in den Hintergrund geschickt wurde,
		// wird der Wartehinweis angezeigt
		if (TaxiApplication.flagPolling == 1)
		{
			// Reset so the notice appears once per return from the background; handleGetTaxis
			// reads the same flag.
			TaxiApplication.flagPolling = 0;
			TextView tv = (TextView) this.findViewById(R.id.Taxi_waehlen_text);
			tv.setText(R.string.NOTICE_PLEASEWAIT);
		}
	}
		
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() 
	{
		super.onPause();	/* Call to superclass */
		
		TaxiApplication.handleTopActivityPaused(this);
		// handler entfernen, damit handleGetTaxis kein weiteres polling einplant
		if (this.handler != null)
			this.handler.removeCallbacksAndMessages(null);
		this.handler = null;		
	}

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taxi_waehlen);
        setTheme(android.R.style.Theme_Black);
        
        mListAdapter = new MyListAdapter();
        waehlenLV = (ListView)findViewById(R.id.taxi_waehlen_list); 
        waehlenLV.setAdapter(mListAdapter);
        waehlenLV.setOnItemClickListener(this);
    }
    
    
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back does not leave the screen: it opens a non-cancelable dialog whose OK button moves
		// the whole task behind other apps, while the request goes on being handled.
		if( keyCode == KeyEvent.KEYCODE_BACK )
		{
			Log.d(TAG,"moveTasktoBack");
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(R.string.TITLE_READINESS).setCancelable(false)
			.setMessage(R.string.MESSAGE_ALARMIFREADY);

			DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{				
					Log.d(TAG,"taxiWebViewListener");
					dialog.dismiss();
					// activity wird im hintergrund weiter abgearbeitet
					TaxiApplication.flagPolling = 1;
					TaxiWaehlenActivity.this.moveTaskToBack(true);
				}
			};
			
			DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					Log.d(TAG,"cancelButtonListener");
					
				}
			};
			
			DialogInterface.OnCancelListener backKeyListener = new DialogInterface.OnCancelListener() 
			{
				public void onCancel(DialogInterface dialog) 
				{
					Log.d(TAG,"backKeyListener");
					
				}
			};
			
			builder.setPositiveButton(R.string.Button_OK, taxiWebViewListener)
			.setOnCancelListener(backKeyListener)
			.show();
			
			/* Return true to indicate that you are handling the key yourself. */
			return true;
		}
		/* For all other keys, activate normal behaviour */				
		return super.onKeyDown(keyCode, event);
	}
    
    // startet polling über TaxiApplication 
    private void doStartGetTaxis()
    {
    	TaxiApplication appl = TaxiApplication.getInstance(this);
    	appl.startGetTaxis(this);
    }
    
    // Callback vom Polling über TaxiApplication 
    public void handleGetTaxis(TaxiButtonResponse response)
    {
    	// No response drops the request token and stops. A response without polling data just
    	// polls again. Status ok with jobs updates the text and then either reschedules or ends on
    	// a terminal job status. Status error, or a job ending as rejected or error, falls through
    	// to the info dialog further down.
    	TaxiApplication appl = TaxiApplication.getInstance(this);
    			    	
    	if (response != null)
    	{
    		if (response.polling != null)
    		{
    			String status = response.polling.status;
    			// Starts empty, not null, so a response whose status is not ok, or that has no
    			// jobs, only reaches the dialog when the status itself is error.
    			String jobstatus = "";
    			
    			if (status.equals("ok"))
    			{
    				if ((response.polling.jobs != null) 
    					&& (response.polling.jobs.size() > 0))
    				{      				
    					// Only the first job is inspected; whether its providers list is null
    					// decides which pending text is shown.
    					jobstatus = response.polling.jobs.get(0).jobstatus;
    					if (response.polling.jobs.get(0).providers == null) {
    						
    						TextView tv = (TextView) this.findViewById(R.id.Taxi_waehlen_text);
    						String formatString = getText(R.string.Notice_SelectTaxi_TaxiCallPending_NO_TAXIS).toString();      			
        					// Formatted with no arguments, so only escapes such as %% in the
        					// resource text are resolved.
        					String text = String.format(formatString);        				
        					tv.setText(text);
    					}
    					else {
    						TextView tv = (TextView) this.findViewById(R.id.Taxi_waehlen_text);
    						String formatString = getText(R.string.Notice_SelectTaxi_TaxiCallPending_WITH_TAXIS).toString();      			
        					String text = String.format(formatString);        				
        					tv.setText(text);
    					}
    					// falls die Activity im hintergrund läuft, wird der Wartehinweis angezeigt
    					if (TaxiApplication.flagPolling == 1)
    					{
    						TextView tv = (TextView) this.findViewById(R.id.Taxi_waehlen_text);
    						tv.setText(R.string.NOTICE_PLEASEWAIT);
    					}
    					// handler ist null, wenn die Activity pausiert ist: nicht weiter pollen
    					if (handler == null)
    						return;
    					    	    				
    					// error, accepted and rejected end polling, and so does a null status,
    					// which is also turned into error further down so that the dialog appears;
    					// any other value schedules another poll in five seconds.
    					if ((jobstatus == null) 
    					|| jobstatus.equals ("error") 
    					|| jobstatus.equals ("accepted")
    					|| jobstatus.equals ("rejected")) 
    					{
    						View progress = findViewById(R.id.Taxi_waehlen_progress);
    		    			if (progress != null) {
    		    				progress.setVisibility(View.GONE);
    		    			} 
    		    			
    						if ((jobstatus != null) && jobstatus.equals("accepted"))
    						{
    							// request token löschen
    							DataManager.deleteRequestToken(this);
    							
    							Store.Taxi myTaxi = new Store.Taxi();
    							myTaxi.nickId = "";
    							// An accepted job is expected to carry at least one provider; the
    							// first one becomes the taxi handed to startCallTaxi.
    							myTaxi.nickName = response.polling.jobs.get(0).providers.get(0).name;
    							myTaxi.phone = response.polling.jobs.get(0).providers.get(0).phone;
    							myTaxi.icon = response.polling.jobs.get(0).providers.get(0).icon;
    							long time = System.currentTimeMillis();
    							// The key matches PARAM_TIME; without that extra, the call time is
    							// now, which is the default passed here.
    							time = getIntent().getLongExtra("time", time);
    							myTaxi.lastTour = new Date(time);
    							appl.startCallTaxi(this,myTaxi);
    							// Leaves background mode, since polling has ended.
    							TaxiApplication.flagPolling = 0;					
    						} 		    		
    					} 
    					else 
    					{
    						// The next poll runs in 5000 ms on this activity's Handler;
    						// removeCallbacksAndMessages in onPause drops it if the screen leaves
    						// the foreground first.
    						handler.postDelayed (new Runnable() {
    		    				public void run() {
    		    					doStartGetTaxis();
    		    				}
    		    			}, 5000);
    					}				    				
    				} 
    				else 
    				{      				
    					Log.d(TAG,"Job error");      			
    				}
    			}
    			// status is error
    			if (jobstatus == null) jobstatus = new String("error");
    			// Reached for every non-null polling block unless the early return for a paused
    			// screen was taken; after the null-to-error step above, a null job status opens
    			// the dialog as well.
    			if (status.equals("error") || jobstatus.equals("rejected") || jobstatus.equals("error")) 
    			{
					// normaler error, reject, weniger taxis 
					DataManager.deleteRequestToken(this);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.DialogTitle_Info).setCancelable(true);			
					
					DialogInterface.OnClickListener taxiWebViewListener;
					DialogInterface.OnClickListener cancelButtonListener;
					DialogInterface.OnCancelListener backKeyListener;
		    		
					TaxiApplication.flagPolling = 0;
					String notify = new String("");
					//Internal error, debug/error message from error callback
					if (status.equals("error")) { 
						builder.setMessage(R.string.STR_MESSAGE_ERROR);
					} else { // status of job is reject (we have no free taxis...)
						if (jobstatus.equals("error")) { // jobstatus error                					
							builder.setMessage(R.string.STR_MESSAGE_ERROR);
						} else { // reject, normaler fehler
							builder.setMessage(R.string.STR_MESSAGE_REJECTED); // normal reject default                    				
						}
						// A job message from the server replaces the default text chosen above,
						// for rejected and errored jobs alike.
						if ((response.polling.jobs != null)
						&& (response.polling.jobs.get(0) != null)
						&& (response.polling.jobs.get(0).message != null)) {
							builder.setMessage(response.polling.jobs.get(0).message); // server reject
						}
					}					
					taxiWebViewListener = new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							Log.d(TAG,"WebButtonListener");
							// The city extra is URL-encoded and placed between two fixed URL parts
							// from resources; a space in the city name, for example, becomes %20.
							String city = getIntent().getStringExtra(PARAM_CITY);
							StringBuilder url = new StringBuilder(100);
							url.append(getText(R.string.TaxiSearch_Url_part1));
							url.append(Uri.encode(city));
							url.append(getText(R.string.TaxiSearch_Url_part2));
							Uri w3Uri = Uri.parse(url.toString());
														
							Log.d(TAG,"Uri=" + w3Uri);
							
							// Opened in a new task so the browser runs apart from this one; this
							// screen then finishes.
							Intent intent = new Intent(Intent.ACTION_VIEW,w3Uri)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);					
							startActivity(intent);

							dialog.dismiss();
							TaxiWaehlenActivity.this.finish();
						}
					};

					cancelButtonListener = new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							Log.d(TAG,"cancelButtonListener");
							dialog.dismiss();
							// Cancel returns to the start screen through TaxiApplication instead
							// of just closing this one.
							TaxiApplication.startSplashActivity(TaxiWaehlenActivity.this);
							TaxiWaehlenActivity.this.finish();
						}
					};
					
					// The dialog was made cancelable, so Back on it closes this screen as well.
					backKeyListener = new DialogInterface.OnCancelListener() 
					{
						public void onCancel(DialogInterface dialog) 
						{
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
    		} 
    		else 
    		{
    			Log.d(TAG,"Polling not null");  //polling is empty
    			// handler ist null, wenn die Activity pausiert ist: nicht weiter pollen
    			if (handler == null)
    				return;
    			// A response without polling data is not treated as a failure: the poll is simply
    			// repeated after five seconds, unless the screen is paused.
    			handler.postDelayed (new Runnable() {
    				public void run() {
    					doStartGetTaxis();
    				}
    			}, 5000);   			
    		} 
    	} 
    	else 
    	{
    		Log.d(TAG,"No response"); // no reponse
    		// bei einem Fehler wird der request token gelöscht
    		DataManager.deleteRequestToken(this);
    	}
    }

    
	/**
	 * Feeds the list from lastResult.availableTaxis.taxis, one two-line row per taxi.
	 */
	private class MyListAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		public TaxiButtonResponse lastResult;
		
		@Override
		public int getCount() {
			// A null anywhere along lastResult, availableTaxis or taxis yields an empty list, so
			// getView is never asked for a row.
			return ((lastResult == null) || (lastResult.availableTaxis == null) || (lastResult.availableTaxis.taxis == null)) ? 0 : lastResult.availableTaxis.taxis.size();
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
			TwoLineListItem result;
			if (convertView == null) {
				if (mInflater == null)
					mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);				
				// attachToRoot is false because the ListView adds the row itself; with true,
				// inflate would return the parent instead of the row.
				result = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false); // false: Wird unterhalb verwendet!!
			} else {
				result = (TwoLineListItem) convertView;
			}

			TextView tv1 = result.getText1();
			TextView tv2 = result.getText2();
			
			// position indexes the same list that getCount sized.
			TaxiButtonResponse.Taxi taxi = lastResult.availableTaxis.taxis.get(position);
			String formatString = getText(R.string.ListItem_SelectTaxi_Line1).toString();      			
			String text = String.format(formatString, taxi.nickname);
			tv1.setText(text);
			
			// Entfernung in Metern bzw. Kilometern
			if (taxi.distance < 1000) {
				formatString = getText(R.string.ListItem_SelectTaxi_Line2_m).toString();
				text = String.format(formatString, taxi.distance);
			} else {		
				float km = taxi.distance / 1000.0f;
				formatString = getText(R.string.ListItem_SelectTaxi_Line2_km).toString();
				text = String.format(formatString, km);
			}			
			tv2.setText(text);			
			
			return result;
		}
		
	}
		
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		return;
	
	}	   
		    
}
