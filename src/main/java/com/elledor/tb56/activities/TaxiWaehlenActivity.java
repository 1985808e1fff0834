/*
 * Lists the taxis reported by a polling response and drives the polling loop until the first job
 * reaches a final status. onResume creates a fresh Handler and asks the application for one poll.
 * Each result reaches handleGetTaxis, which refreshes the list and posts the next poll after 5000
 * ms while the job is still pending. An accepted job starts the call to its first provider, and an
 * error or rejection shows a dialog. onPause clears and nulls the handler, so results that arrive
 * while paused schedule nothing and stop before the final-status handling. flagPolling, shared
 * through TaxiApplication, records that the back-key dialog sent the task to the background.
 */
package com.elledor.tb56.activities;

import android.app.Activity;
import android.app.AlertDialog;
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

import com.elledor.tb56.DataManager;
import com.elledor.tb56.R;
import com.elledor.tb56.Store;
import com.elledor.tb56.TaxiApplication;
import com.elledor.tb56.service.TaxiButtonResponse;

import java.util.Date;

public class TaxiWaehlenActivity extends Activity implements AdapterView.OnItemClickListener {

    private static final String TAG = "Taxi";
    private ListView waehlenLV;
    private MyListAdapter mListAdapter;
    /**
     * Exists only between onResume and onPause; a null value tells handleGetTaxis not to schedule
     * further polls.
     */
    private Handler handler;


    /**
     * Intent extra with the pickup city, URL-encoded into the taxi-centre search address when the
     * error dialog's taxi-centre button is pressed.
     */
    public static final String PARAM_CITY = "city";
    /**
     * Intent extra with a time in milliseconds, stored as lastTour of an accepted taxi; the
     * current time is used when it is absent.
     */
    public static final String PARAM_TIME = "time";


    /**
     * Starts polling after the activity activated.
     */
    @Override
    public void onResume() {
        super.onResume();
        TaxiApplication.handleTopActivityResumed(this);

        // A new handler is needed on every resume because onPause discarded the previous one.
        handler = new Handler();

        // The first poll starts at once; later polls are posted from handleGetTaxis.
        doStartGetTaxis();

        //Returning after the task was moved to the back
        if (TaxiApplication.flagPolling == 1) {
            TaxiApplication.flagPolling = 0;
            TextView tv = (TextView) findViewById(R.id.Taxi_waehlen_text);
            tv.setText(R.string.NOTICE_PLEASEWAIT);
        }

    }


    /**
     * Stops polling after activity paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        TaxiApplication.handleTopActivityPaused(this);

        // Later poll results see no handler and schedule no further poll. A runnable already
        // posted to the old handler is removed here.
        handler.removeCallbacksAndMessages(null);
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
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean	res;

        // The back key never leaves the screen directly: the key is consumed and the user is asked
        // to confirm before the task is sent to the background.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(TAG, "moveTasktoBack");
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.TITLE_READINESS)
                    .setCancelable(false)
                    .setMessage(R.string.MESSAGE_ALARMIFREADY);

            DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, "taxiWebViewListener");
                    dialog.dismiss();
                    // Marks the background state so the next onResume, or a result arriving
                    // meanwhile, shows the please-wait notice instead of the pending-call text.
                    TaxiApplication.flagPolling = 1;
                    moveTaskToBack(true);
                }
            };

            DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, "cancelButtonListener");
                }
            };

            DialogInterface.OnCancelListener backKeyListener = new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    Log.d(TAG, "backKeyListener");
                }
            };

            builder	.setPositiveButton(R.string.Button_OK, taxiWebViewListener)
                    .setOnCancelListener(backKeyListener)
                    .show();

            // Returning true stops the default back handling, which would otherwise finish the
            // activity.
            res = true;
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }


    /**
     * Feeds the list from lastResult, which handleGetTaxis replaces before calling
     * notifyDataSetChanged.
     */
    private class MyListAdapter extends BaseAdapter {

        public TaxiButtonResponse	lastResult;

        private LayoutInflater	mInflater;


        // @see android.widget.Adapter#getCount()
        @Override
        public int getCount() {
            // Stays 0 when the response, its availableTaxis or its taxis list is null, so getView
            // is never asked for a row in that case.
            int count = 0;

            if (lastResult != null
                    && lastResult.availableTaxis != null
                    && lastResult.availableTaxis.taxis != null) {
                count = lastResult.availableTaxis.taxis.size();
            }
            return count;
        }// getCount()


        // @see android.widget.Adapter#getItem(int)
        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than a taxi object.
            return position;
        }// getItem


        // @see android.widget.Adapter#getItemId(int)
        @Override
        public long getItemId(int position) {
            return position;
        }// getItemId


        // @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TwoLineListItem v;

            // Recycled rows are reused, and the inflater is fetched only once, on the first row
            // that has to be inflated.
            if (convertView == null) {

                if (mInflater == null) {
                    mInflater = (LayoutInflater)TaxiWaehlenActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
                }

                // The platform two-line layout has a TwoLineListItem as its root, which makes the
                // cast and getText1/getText2 possible.
                v = (TwoLineListItem)mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);

            } else {
                v = (TwoLineListItem)convertView;
            }

            TextView	tv1 = v.getText1();
            TextView	tv2 = v.getText2();

            // Position is below getCount, so the chain checked there is non-null here.
            TaxiButtonResponse.Taxi	taxi = this.lastResult.availableTaxis.taxis.get(position);

            String fmt = TaxiWaehlenActivity.this.getText(R.string.ListItem_SelectTaxi_Line1).toString();
            String str = String.format(fmt, taxi.nickname);
            tv1.setText(str);
            // Values below 1000 use the _m format with the raw value; larger ones are divided by
            // 1000 for the _km format, e.g. 2500 becomes 2.5f.
            if (taxi.distance < 1000) {
                fmt = TaxiWaehlenActivity.this.getText(R.string.ListItem_SelectTaxi_Line2_m).toString();
                str = String.format(fmt, taxi.distance);
            } else {
                float km = taxi.distance / 1000.0f;
                fmt = TaxiWaehlenActivity.this.getText(R.string.ListItem_SelectTaxi_Line2_km).toString();
                str = String.format(fmt, km);
            }
            tv2.setText(str);

            return v;
        }// getView

    }// class MyListAdapter


    /**
     * Requests one poll from the application; its result comes back through handleGetTaxis.
     */
    private void doStartGetTaxis() {
        TaxiApplication myApplication = TaxiApplication.getInstance(this);

        myApplication.startGetTaxis(this);

    }


    public void handleGetTaxis(TaxiButtonResponse response) {
        TaxiApplication myApplication = TaxiApplication.getInstance(this);

        if (response != null) {
            // The list is refreshed for every non-null response, even one without polling
            // information.
            mListAdapter.lastResult = response;
            mListAdapter.notifyDataSetChanged();
            if(response.polling != null){
                String status =response.polling.status;

                String jobstatus= "";

                // Only the first job is evaluated; with status "ok" but no jobs, jobstatus stays
                // "", so neither a new poll nor a dialog follows.
                if(status.equals("ok")){
                    if(response.polling.jobs != null && response.polling.jobs.size()>0){

                        jobstatus = response.polling.jobs.get(0).jobstatus;

                        // The notice depends only on whether the first job's providers list is
                        // null.
                        if(response.polling.jobs.get(0).providers == null){
                            TextView tv = (TextView) findViewById(R.id.Taxi_waehlen_text);
                            String fmt = this.getText(R.string.Notice_SelectTaxi_TaxiCallPending_NO_TAXIS).toString();
                            fmt = String.format(fmt);
                            tv.setText(fmt);
                        } else {
                            TextView tv = (TextView) findViewById(R.id.Taxi_waehlen_text);
                            String fmt = this.getText(R.string.Notice_SelectTaxi_TaxiCallPending_WITH_TAXIS).toString();
                            fmt = String.format(fmt);
                            tv.setText(fmt);
                        }

                        // While the task is in the background, the please-wait notice overrides
                        // the pending-call text set just above.
                        if(TaxiApplication.flagPolling == 1){
                            TextView tv = (TextView) findViewById(R.id.Taxi_waehlen_text);
                            tv.setText(R.string.NOTICE_PLEASEWAIT);
                        }

                        // Returning here while paused also skips the accepted and error handling
                        // below for this response.
                        if (handler == null) {
                            return;
                        }
                        // Any status other than error, accepted or rejected counts as pending and
                        // is polled again after 5000 ms; a null status takes the else branch.
                        if(jobstatus != null && !jobstatus.equals("error") && !jobstatus.equals("accepted") && !jobstatus.equals("rejected")){
                            handler.postDelayed(new Runnable(){
                                public void run(){
                                    doStartGetTaxis();
                                }
                            }, 5000);
                        } else {
                            View	progressV = findViewById(R.id.Taxi_waehlen_progress);
                            if (progressV != null) {
                                progressV.setVisibility(View.GONE);
                            }

                            // An accepted job without a provider cannot be called and is handled
                            // as "error".
                            if(jobstatus != null && jobstatus.equals("accepted")
                                    && (response.polling.jobs.get(0).providers == null || response.polling.jobs.get(0).providers.isEmpty())){
                                jobstatus = "error";
                            }

                            // Drops the request token, builds a taxi from the first provider's
                            // name, phone and icon, and hands it to the application to place the
                            // call.
                            if(jobstatus != null && jobstatus.equals("accepted")){

                                DataManager.deleteRequestToken(this);
                                Store.Taxi newTaxi = new Store.Taxi();
                                newTaxi.nickId = "";
                                newTaxi.nickName = response.polling.jobs.get(0).providers.get(0).name;
                                newTaxi.phone = response.polling.jobs.get(0).providers.get(0).phone;
                                newTaxi.icon = response.polling.jobs.get(0).providers.get(0).icon;
                                long time = System.currentTimeMillis();
                                time = getIntent().getLongExtra(PARAM_TIME, time);
                                newTaxi.lastTour = new Date(time);

                                myApplication.startCallTaxi(this, newTaxi);

                                TaxiApplication.flagPolling = 0;

                            }
                        }

                    } else {
                        Log.d(TAG, "Job error");
                    }
                }
                // A null first-job status is treated as "error" so that the error dialog below is
                // shown.
                if(jobstatus==null){
                    jobstatus = new String("error");
                }

                // Reached with status "error", or with status "ok" and a rejected or failed first
                // job; an unknown status with no jobstatus shows nothing.
                if(status.equals("error") || jobstatus.equals("rejected") || jobstatus.equals("error")){
                    DataManager.deleteRequestToken(this);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                            .setTitle(R.string.DialogTitle_Info)
                            .setCancelable(true);
                    TaxiApplication.flagPolling = 0;

                    String errorMessage = new String("");

                    if(status.equals("error")){
                        builder.setMessage(R.string.STR_MESSAGE_ERROR);
                    } else {
                        if(jobstatus.equals("error")){
                            builder.setMessage(R.string.STR_MESSAGE_ERROR);
                        } else {
                            builder.setMessage(R.string.STR_MESSAGE_REJECTED);
                        }
                        // A message sent with the job replaces the default error or rejection
                        // text.
                        if(response.polling.jobs != null && response.polling.jobs.get(0) != null && response.polling.jobs.get(0).message != null){
                            builder.setMessage(response.polling.jobs.get(0).message);
                        }
                    }

                    DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "WebButtonListener");

                            // Builds the search address as part1 + encoded city + part2 and opens
                            // it in a new task, then closes this screen.
                            String anAbholort = getIntent().getStringExtra(PARAM_CITY);
                            StringBuilder tmpURL = new StringBuilder(100);
                            tmpURL.append (TaxiWaehlenActivity.this.getText(R.string.TaxiSearch_Url_part1));
                            tmpURL.append (Uri.encode (anAbholort));
                            tmpURL.append (TaxiWaehlenActivity.this.getText(R.string.TaxiSearch_Url_part2));

                            Uri taxiZentraleUri = Uri.parse(tmpURL.toString());
                            Log.d(TAG, "Uri=" + taxiZentraleUri);
                            startActivity(new Intent(Intent.ACTION_VIEW, taxiZentraleUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
                            dialog.dismiss();
                            finish();
                        }
                    };

                    // Abandons the request and returns to the splash screen.
                    DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "cancelButtonListener");
                            dialog.dismiss();
                            TaxiApplication.startSplashActivity(TaxiWaehlenActivity.this);
                            finish();
                        }
                    };

                    // Unlike the back-key dialog, this one is cancelable; cancelling it only
                    // closes the screen.
                    DialogInterface.OnCancelListener backKeyListener = new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Log.d(TAG, "backKeyListener");
                            dialog.dismiss();
                            finish();
                        }
                    };

                    builder	.setNegativeButton(R.string.Button_Cancel, cancelButtonListener)
                            .setPositiveButton(R.string.Button_TaxiCentre, taxiWebViewListener)
                            .setOnCancelListener(backKeyListener)
                            .show();
                }

            } else {
                Log.d(TAG, "Polling not null");

                // Without polling information, the same 5000 ms poll is posted as long as the
                // activity is resumed.
                if (handler == null) {
                    return;
                }
                handler.postDelayed(new Runnable(){
                    public void run(){
                        doStartGetTaxis();
                    }
                }, 5000);
            }
        } else {
            Log.d(TAG, "No response");
            // A null response ends polling: the request token is deleted and no new poll is
            // posted.
            DataManager.deleteRequestToken(this);
        }

    }


}//class TaxiWaehlenActivity
