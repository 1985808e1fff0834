/*
 * Shows the state of a pending taxi request and polls for its outcome. Each resume starts a fetch
 * through doStartGetTaxis. handleGetTaxis reads the polling response. While the first job is still
 * pending, or no polling data came back, it schedules another fetch 5 seconds later on handler. An
 * accepted job hands its first provider to the application's call flow. An error or rejection
 * shows a dialog that offers a web search for a taxi centre or a return to the splash screen. The
 * static TaxiApplication.flagPolling carries a "please wait" notice across a move to the
 * background from the back-key dialog.
 */
package com.elledor.tb22.activities;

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

import com.elledor.tb22.DataManager;
import com.elledor.tb22.R;
import com.elledor.tb22.Store;
import com.elledor.tb22.TaxiApplication;
import com.elledor.tb22.service.TaxiButtonResponse;

import java.util.Date;



public class TaxiWaehlenActivity extends Activity implements AdapterView.OnItemClickListener {
    private static final String TAG="Taxi";

    private ListView waehlenLV;

    private MyListAdapter mListAdapter;

    /**
     * Created in onResume and nulled in onPause; a null handler is how handleGetTaxis tells that
     * the activity is paused and must not schedule further polls.
     */
    private Handler handler;

    /**
     * Intent extras: PARAM_CITY feeds the taxi-centre search URL, PARAM_TIME is the pickup time in
     * epoch milliseconds used as the accepted taxi's lastTour.
     */
    public static final String PARAM_CITY="city";
    public static final String PARAM_TIME="time";

    public void onResume()
    {
        super.onResume();
        TaxiApplication.handleTopActivityResumed(this);

        // Must exist before the first response is handled, since handleGetTaxis only reschedules
        // polling through a non-null handler.
        handler=new Handler();

        doStartGetTaxis();
		
   		// Flag 1 means the user sent the app to the background from the back-key dialog; it is
   		// consumed once here and the notice is switched to the please-wait text.
   		if(TaxiApplication.flagPolling == 1){
			TaxiApplication.flagPolling = 0;
			((TextView) findViewById(R.id.Taxi_waehlen_text)).setText(R.string.NOTICE_PLEASEWAIT);
		}
    }

    public void onPause()
    {
        super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
        // Clearing this ends the 5-second polling loop, because handleGetTaxis skips rescheduling
        // when it finds no handler.
        handler = null;
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.taxi_waehlen);
        setTheme(android.R.style.Theme_Black);
        
        mListAdapter = new MyListAdapter();

        waehlenLV=(ListView) findViewById(R.id.taxi_waehlen_list);
        waehlenLV.setAdapter(mListAdapter);

        waehlenLV.setOnItemClickListener(this);
        
    }

    /**
     * Lists the available taxis from lastResult, one two-line row each: nickname on top, distance
     * below; with lastResult or any nested list null the list is empty.
     */
    private class MyListAdapter extends BaseAdapter {
    	
    	public TaxiButtonResponse lastResult;
    	
    	public int getCount()
    	{
    		if (lastResult != null && lastResult.availableTaxis != null && lastResult.availableTaxis.taxis != null)
    			return lastResult.availableTaxis.taxis.size();
    		return 0;
    	}

		/**
		 * Items are identified only by position; getView reads the taxi straight from lastResult.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	    private LayoutInflater mInflater;

		@Override
		public View getView(int position, View reuseView, ViewGroup root) {
			TwoLineListItem v;
			// Rows are recycled by the ListView; the inflater is fetched lazily the first time a
			// new row must be built.
			if (reuseView == null)
			{
				if (mInflater == null)
					mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, root, false);
			}
			else
				v = (TwoLineListItem) reuseView;
				
			TextView text1=v.getText1();
			TextView text2=v.getText2();
			
			TaxiButtonResponse.Taxi taxi=lastResult.availableTaxis.taxis.get(position);
			
			String fmt=getText(R.string.ListItem_SelectTaxi_Line1).toString();
			
			String text=String.format(fmt,taxi.nickname);
			
			text1.setText(text);

			// Distances below 1000 are passed as they are to the metre pattern; larger ones are
			// converted to kilometres, e.g. 1500 becomes 1.5f for the km pattern.
			if (taxi.distance<1000) {
				fmt=getText(R.string.ListItem_SelectTaxi_Line2_m).toString();
				text=String.format(fmt, taxi.distance);
			} else {
				float km=((float) taxi.distance)/1000.0f;
				fmt=getText(R.string.ListItem_SelectTaxi_Line2_km).toString();
				text=String.format(fmt, km);
			}
				
			text2.setText(text);
			
			return v;
		}
    	
    }

    /**
     * Back does not close the screen: a non-cancelable dialog about readiness appears, and its OK
     * button sets flagPolling and moves the whole task to the background, leaving this activity
     * alive; other keys get the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean hr = false;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            Log.d(TAG,"moveTasktoBack");
            AlertDialog.Builder ad=new AlertDialog.Builder(this)
                    .setTitle(R.string.TITLE_READINESS)
                    .setCancelable(false)
                    .setMessage(R.string.MESSAGE_ALARMIFREADY);
            DialogInterface.OnClickListener taxiWebViewListener=new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which)
                {
                  Log.d(TAG,"taxiWebViewListener");
                  dialog.dismiss();
				  // Read in onResume and handleGetTaxis to show the please-wait notice once the
				  // user returns.
				  TaxiApplication.flagPolling = 1;
                  TaxiWaehlenActivity.this.moveTaskToBack(true);
                 
                }
            };

            DialogInterface.OnClickListener cancelButtonListener=new DialogInterface.OnClickListener(){
              public void onClick(DialogInterface dialog,int which)
              {
                Log.d(TAG,"cancelButtonListener");
              }
            };

            DialogInterface.OnCancelListener backKeyListener=new DialogInterface.OnCancelListener(){
              public void onCancel(DialogInterface dialog)
              {
                Log.d(TAG,"backKeyListener");
              }
            };

            ad.setPositiveButton(R.string.Button_OK,taxiWebViewListener)
                .setOnCancelListener(backKeyListener)
                .show();
            hr = true;
        } else
            hr = super.onKeyDown(keyCode, event);

        return hr; 

    }

    
    private void doStartGetTaxis()
    {
        TaxiApplication myApplication=TaxiApplication.getInstance(this);
        myApplication.startGetTaxis(this);
    }

    /**
     * Interprets one polling response, looking only at the first job and, on acceptance, its first
     * provider. A pending job or missing polling data schedules another doStartGetTaxis in 5000 ms
     * unless paused. An accepted job starts the call flow. Response status "error" or job status
     * "error"/"rejected" (a null job status counts as error) shows the failure dialog. A null
     * response only deletes the request token.
     */
    public void handleGetTaxis(TaxiButtonResponse response)
    {
        TaxiApplication myApplication=TaxiApplication.getInstance(this);
        if (response != null) {
            if (response.polling != null)
            {
                String rstatus = response.polling.status;
                // Stays empty when there is no first job, so that case matches none of the failure
                // checks below and ends with neither dialog nor new poll.
                String jstatus="";
                if (rstatus.equals("ok"))
                {
                    if (response.polling.jobs != null && response.polling.jobs.size() >0)
                    {                     
                        jstatus = response.polling.jobs.get(0).jobstatus;
                        // The notice tells whether the job already lists providers.
                        if (response.polling.jobs.get(0).providers == null)
                        {
                          ((TextView) findViewById(R.id.Taxi_waehlen_text)).setText(
                              String.format(""+getText(R.string.Notice_SelectTaxi_TaxiCallPending_NO_TAXIS)));
                        }
                        else
                        {
                        ((TextView) findViewById(R.id.Taxi_waehlen_text)).setText(
                            String.format(""+getText(R.string.Notice_SelectTaxi_TaxiCallPending_WITH_TAXIS)));
                        }
						if(TaxiApplication.flagPolling == 1){
							((TextView) findViewById(R.id.Taxi_waehlen_text)).setText(R.string.NOTICE_PLEASEWAIT);
						}
                        // Paused: nothing more is done until the next onResume starts a fresh
                        // fetch.
                        if (handler == null)
                            return;
                        // poll again while the job is still pending
                        if (jstatus != null && !jstatus.equals("error") && !jstatus.equals("accepted") && !jstatus.equals("rejected"))
                        {
                            // Returns right after posting, so the progress view stays visible
                            // while the job is pending.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    doStartGetTaxis();
                                }
                            }, 5000);
                            return;
                        }
                        View progress = findViewById(R.id.Taxi_waehlen_progress);
                        if (progress != null)
                            progress.setVisibility(View.GONE);
                        if (jstatus != null && jstatus.equals("accepted"))
                        {
                            // The request is finished, so its token is dropped before handing
                            // over; the failure paths drop it too.
                            DataManager.deleteRequestToken(this);
                            Store.Taxi callTaxi = new Store.Taxi();
                            callTaxi.nickId = "";
                            callTaxi.nickName = response.polling.jobs.get(0).providers.get(0).name;
                            callTaxi.phone = response.polling.jobs.get(0).providers.get(0).phone;
                            callTaxi.icon = response.polling.jobs.get(0).providers.get(0).icon;
                            long time = System.currentTimeMillis();
                            // Pickup time from the intent, falling back to now when PARAM_TIME is
                            // absent.
                            time = getIntent().getLongExtra(PARAM_TIME, time);
                            callTaxi.lastTour = new Date(time);
                            myApplication.startCallTaxi(this, callTaxi);
                            TaxiApplication.flagPolling = 0;
                            return;
                        }
                    }
                    else {
                        Log.d(TAG,"Job error");
                    }
                }
                // A job with no jobstatus reaches here, being neither pending nor accepted;
                // treating it as "error" routes it to the failure dialog.
                if (jstatus == null)
                    jstatus = new String("error");
                if (rstatus.equals("error") || jstatus.equals("rejected") || jstatus.equals("error")) {
                    DataManager.deleteRequestToken(this);
                    AlertDialog.Builder ad = new AlertDialog.Builder(this)
                        .setTitle(R.string.DialogTitle_Info)
                        .setCancelable(true);
					TaxiApplication.flagPolling = 0;
					
                    String text = new String("");
                    // A response-level error takes priority; otherwise the job's own message, when
                    // present, replaces the generic error or rejection text.
                    if (rstatus.equals("error")) {ad.setMessage(R.string.STR_MESSAGE_ERROR);}
                    else 
                    {
                        if (jstatus.equals("error")) {ad.setMessage(R.string.STR_MESSAGE_ERROR);}
                        else {
                            ad.setMessage(R.string.STR_MESSAGE_REJECTED);
                        }
                        if (response.polling.jobs != null && response.polling.jobs.get(0)!= null && response.polling.jobs.get(0).message != null)
                            ad.setMessage(response.polling.jobs.get(0).message);
                    }
                    DialogInterface.OnClickListener taxiWebViewListener=new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which)
                        {
                            Log.d(TAG,"WebButtonListener");
                            // Builds the search URL as part1 + URI-encoded city + part2 from
                            // string resources, opens it in a new task and closes this screen.
                            String city=getIntent().getStringExtra(TaxiWaehlenActivity.PARAM_CITY);
                            
                            StringBuilder sb=new StringBuilder(100);
                            
                            sb.append(getText(R.string.TaxiSearch_Url_part1));
                            sb.append(Uri.encode(city));
                            sb.append(getText(R.string.TaxiSearch_Url_part2));
                            
                            Uri taxiZentraleUri=Uri.parse(sb.toString());
                            
                            Log.d(TAG,"Uri="+taxiZentraleUri);
                            
                            startActivity(new Intent(Intent.ACTION_VIEW,taxiZentraleUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
                            dialog.dismiss();
                            finish();
                            
                        }
                    };

                    // Cancel restarts from the splash screen; dismissing the dialog with back,
                    // which is allowed since it is cancelable, just finishes this screen.
                    DialogInterface.OnClickListener cancelButtonListener=new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog,int which)
                        {
                            Log.d(TAG,"cancelButtonListener");                        
                            dialog.dismiss();
                            TaxiApplication.startSplashActivity(TaxiWaehlenActivity.this);
                            finish();
                        }
                    };

                    DialogInterface.OnCancelListener backKeyListener=new DialogInterface.OnCancelListener(){
                        public void onCancel(DialogInterface dialog)
                        {
                            Log.d(TAG,"backKeyListener");
                            dialog.dismiss();
                            finish();
                        }
                    };
                    ad.setNegativeButton(R.string.Button_Cancel,cancelButtonListener)
                        .setPositiveButton(R.string.Button_TaxiCentre,taxiWebViewListener)
                        .setOnCancelListener(backKeyListener)
                        .show();
                }
            }
            else
            {
                // No polling data yet: ask again in 5 seconds unless paused.
                Log.d(TAG,"Polling not null");
                if (handler != null)
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doStartGetTaxis();
                        }
                    }, 5000);
            }
        }
        else
        {
            // No response at all: the token is dropped and polling stops with no retry.
            Log.d(TAG,"No response");
            DataManager.deleteRequestToken(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {

    }
}
