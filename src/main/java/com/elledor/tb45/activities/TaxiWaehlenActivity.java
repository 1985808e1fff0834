/*
 * Shows the taxis near the user and polls the status of a pending taxi request until the request
 * reaches a final state. onResume starts a poll through the application object, and handleGetTaxis
 * takes each poll result. That method refreshes the list adapter, then does one of three things:
 * it schedules another poll on the activity's Handler after 5 s, starts a call to the accepting
 * provider, or shows an error dialog with a link to a taxi-centre search. The Handler is created
 * in onResume and set to null in onPause, and a null Handler stops further polls. The static
 * TaxiApplication.flagPolling is set to 1 when the user sends the task to the background with
 * Back, and it decides whether the please-wait notice replaces the status text.
 */
package com.elledor.tb45.activities;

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

import com.elledor.tb45.DataManager;
import com.elledor.tb45.R;
import com.elledor.tb45.Store;
import com.elledor.tb45.TaxiApplication;
import com.elledor.tb45.service.TaxiButtonResponse;

import java.util.Date;

public class TaxiWaehlenActivity extends Activity implements ListView.OnItemClickListener {

    private static final String TAG = "Taxi";

    private ListView waehlenLV;
    private MyListAdapter mListAdapter;
    /**
     * Created on each resume and set to null on pause. Before posting the next poll,
     * handleGetTaxis checks it for null, so a result handled while paused schedules nothing.
     */
    private Handler handler;

    /**
     * Intent extra keys. PARAM_CITY is read as a string for the taxi-centre search URL. PARAM_TIME
     * is read as a millisecond time for the called taxi's lastTour.
     */
    public static final String PARAM_CITY = "city";
    public static final String PARAM_TIME = "time";

    @Override
    public void onResume() {
        super.onResume();
        TaxiApplication.handleTopActivityResumed(this);
        // onPause set the previous Handler to null, so each resume needs a new one before polling
        // restarts.
        handler = new Handler();
        doStartGetTaxis();
        // flagPolling is 1 when the user left with Back while the request was pending. On return
        // the flag is cleared and the status line shows the please-wait notice until a poll result
        // rewrites it.
        if (TaxiApplication.flagPolling == 1) {
            TaxiApplication.flagPolling = 0;
            ((TextView) findViewById(R.id.Taxi_waehlen_text)).setText(R.string.NOTICE_PLEASEWAIT);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        TaxiApplication.handleTopActivityPaused(this);
        // Removing pending callbacks and clearing the handler stops further polls while the
        // activity is in the background.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taxi_waehlen);
        setTheme(android.R.style.Theme_Black);
        mListAdapter = new MyListAdapter();
        waehlenLV = (ListView) findViewById(R.id.taxi_waehlen_list);
        waehlenLV.setAdapter(mListAdapter);
        waehlenLV.setOnItemClickListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Just process the Back button
        boolean ret;
        // Back does not finish the activity. It asks for confirmation, and only the OK button
        // moves the whole task to the background, which keeps this activity alive. Returning true
        // consumes the key, and other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(TAG, "moveTasktoBack");

            AlertDialog.Builder builder = null;

            builder = new AlertDialog.Builder(this).setTitle(R.string.TITLE_READINESS)
                .setCancelable(false)
                .setMessage(R.string.MESSAGE_ALARMIFREADY);

            DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, "taxiWebViewListener");
                    dialog.dismiss();
                    // Records that the user left during polling, so the next onResume shows the
                    // please-wait notice.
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

            builder.setPositiveButton(R.string.Button_OK, taxiWebViewListener)
                .setOnCancelListener(backKeyListener)
                .show();

            ret = true;

        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    private class MyListAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        /**
         * Latest poll response, replaced by handleGetTaxis. Each list row is one entry of its
         * availableTaxis.taxis.
         */
        public TaxiButtonResponse lastResult;

        @Override
        public int getCount()
        {
            // Any level of lastResult may be null, and any missing level gives an empty list. So
            // getView only runs once a response with taxis has been stored.
            if (lastResult != null)
            {
                if (lastResult.availableTaxis != null)
                {
                    return (lastResult.availableTaxis.taxis != null) ? lastResult.availableTaxis.taxis.size() : 0;
                }
            }
            
            return 0;
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the boxed position, not the taxi. Row data is read from lastResult instead.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TwoLineListItem view;
            // Reuses a recycled row when one is given. Otherwise it inflates the two-line platform
            // layout, fetching the inflater once and keeping it.
            if (convertView == null)
            {
                if (mInflater == null)
                    mInflater = (LayoutInflater)TaxiWaehlenActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            else
            {
                view = (TwoLineListItem) convertView;
            }

            TextView line1 = view.getText1();
            TextView line2 = view.getText2();

            String str;
            String fmt;
            // position is always below getCount, which is the size of this same list.
            TaxiButtonResponse.Taxi taxi = lastResult.availableTaxis.taxis.get(position);
            
            fmt = getText(R.string.ListItem_SelectTaxi_Line1).toString();
            str = String.format(fmt, taxi.nickname);
            line1.setText(str);
            // Distances below 1000 use the metre format. Larger ones are divided by 1000f for the
            // kilometre format, so 2350 becomes 2.35.
            if (taxi.distance < 1000)
            {
                fmt = getText(R.string.ListItem_SelectTaxi_Line2_m).toString();
                str = String.format(fmt, taxi.distance);
            }
            else
            {
                float km = taxi.distance / 1000f;
                fmt = getText(R.string.ListItem_SelectTaxi_Line2_km).toString();
                str = String.format(fmt, km);
            }
            line2.setText(str);
            return view;
        }

    }

    /**
     * Asks the application object to run one poll for this activity. handleGetTaxis posts this
     * method again every 5 s while the job is still pending.
     */
    private void doStartGetTaxis()
    {
        TaxiApplication myApplication = TaxiApplication.getInstance(this);
        myApplication.startGetTaxis(this);
    }

    /**
     * Handles one poll result. A null response drops the request token with no retry. A missing
     * polling block retries after 5 s. A job that is not final repeats the poll, "accepted" with a
     * provider starts the call, and "error", "rejected" or "accepted" without one shows a dialog.
     */
    public void handleGetTaxis(TaxiButtonResponse response)
    {
        TaxiApplication myApplication = TaxiApplication.getInstance(this);

        String str = "";
        String jobstatus = "";

        if (response != null)
        {
            // Every non-null response refreshes the taxi list, even when the job status below
            // leads to an error dialog.
            mListAdapter.lastResult = response;
            mListAdapter.notifyDataSetChanged();
            if (response.polling != null)
            {
                String status = response.polling.status;
                if (status.equals("ok"))
                {
                    // Only the first job is examined. With no jobs, jobstatus stays "".
                    if (response.polling.jobs != null && response.polling.jobs.size() > 0)
                    {
                        jobstatus = response.polling.jobs.get(0).jobstatus;
                        if (response.polling.jobs.get(0).providers == null)
                        {
                            // The status text depends on whether the first job has providers yet.
                            // The format calls take no arguments.
                            str =
                                String.format("" + getText(R.string.Notice_SelectTaxi_TaxiCallPending_NO_TAXIS));
                            ((TextView) findViewById(R.id.Taxi_waehlen_text)).setText(str);
                        }
                        else
                        {
                            str =
                                String.format("" + getText(R.string.Notice_SelectTaxi_TaxiCallPending_WITH_TAXIS));
                            ((TextView) findViewById(R.id.Taxi_waehlen_text)).setText(str);
                        }
                        if (TaxiApplication.flagPolling == 1) {
                            ((TextView) findViewById(R.id.Taxi_waehlen_text)).setText(R.string.NOTICE_PLEASEWAIT);
                        }

                        // A paused activity has a null Handler. Returning here ends polling
                        // without deleting the request token.
                        if (handler == null)
                            return;

                        // A non-null jobstatus other than error, accepted or rejected counts as
                        // pending, and the same poll runs again 5 s later.
                        if (!(jobstatus == null) && !(jobstatus.equals("error")) && !jobstatus.equals("accepted") && !jobstatus.equals("rejected"))
                        {
                            handler.postDelayed(new Runnable()
                            {
                                public void run()
                                {
                                    doStartGetTaxis();
                                }
                            }, 5000L);
                            return;
                        }
                        // A final or null job status was reached, so the progress indicator is
                        // hidden.
                        View progress = findViewById(R.id.Taxi_waehlen_progress);
                        if (progress != null)
                            progress.setVisibility(View.GONE);
                        
                        // An accepted job without a provider cannot be called and is handled as
                        // "error".
                        if (!(jobstatus == null) && jobstatus.equals("accepted")
                            && (response.polling.jobs.get(0).providers == null || response.polling.jobs.get(0).providers.isEmpty()))
                            jobstatus = "error";

                        // Accepted: the request token is deleted and the first provider's name,
                        // phone and icon become the taxi to call. lastTour is the PARAM_TIME
                        // extra, or the current time when that extra is absent. flagPolling is
                        // reset before handing off to startCallTaxi.
                        if (!(jobstatus == null) && jobstatus.equals("accepted"))
                        {
                            DataManager.deleteRequestToken(this);
                            Store.Taxi callTaxi = new Store.Taxi();
                            callTaxi.nickId = "";
                            callTaxi.nickName = response.polling.jobs.get(0).providers.get(0).name;
                            callTaxi.phone = response.polling.jobs.get(0).providers.get(0).phone;
                            callTaxi.icon = response.polling.jobs.get(0).providers.get(0).icon;
                            long time = System.currentTimeMillis();
                            time = getIntent().getLongExtra(PARAM_TIME, time);
                            callTaxi.lastTour = new Date(time);
                            myApplication.startCallTaxi(this, callTaxi);
                            TaxiApplication.flagPolling = 0;
                            return;
                        }
                    }
                    else
                    {
                        Log.d(TAG, "Job error");
                    }
                }

                //--- Fehlerbehandlung
                if ((jobstatus == null))
                    jobstatus = new String("error");

                // Status "ok" with an empty job list leaves jobstatus "", which matches none of
                // these tests. That result shows no dialog and schedules no further poll.
                if ((status.equals("error")) || (jobstatus.equals("rejected")) || (jobstatus.equals("error")))
                {
                    // The request token is deleted and flagPolling is reset before the user
                    // chooses how to continue.
                    DataManager.deleteRequestToken(this);

                    AlertDialog.Builder builder = null;
                    builder = new AlertDialog.Builder(this).setTitle(R.string.DialogTitle_Info)
                        .setCancelable(true);
                    TaxiApplication.flagPolling = 0;
                    String message = new String("");

                    if (status.equals("error")) {
                        builder.setMessage(R.string.STR_MESSAGE_ERROR);
                    }
                    else
                    {
                        if (jobstatus.equals("error")) {
                            builder.setMessage(R.string.STR_MESSAGE_ERROR);
                        }
                        else {
                            builder.setMessage(R.string.STR_MESSAGE_REJECTED);
                        }
                        // For a job error or rejection, a non-null server message on the first job
                        // replaces the generic text. A top-level status of "error" always uses the
                        // generic error text.
                        if ((response.polling.jobs != null)
                            && (response.polling.jobs.get(0) != null)
                            && (response.polling.jobs.get(0).message != null)) {
                            message = response.polling.jobs.get(0).message;
                            builder.setMessage(message);
                        }
                    }

                    // The taxi-centre button opens a browser search. Its URL is the URL-encoded
                    // PARAM_CITY extra placed between two string resources, and the activity then
                    // finishes.
                    DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "WebButtonListener");

                            String city = getIntent().getStringExtra(PARAM_CITY);

                            StringBuilder sb = new StringBuilder(100);
                            sb.append(getText(R.string.TaxiSearch_Url_part1));
                            sb.append(Uri.encode(city));
                            sb.append(getText(R.string.TaxiSearch_Url_part2));
                            Uri taxiZentraleUri = Uri.parse(sb.toString());
                            Log.d(TAG, "Uri=" + taxiZentraleUri);

                            startActivity(new Intent(Intent.ACTION_VIEW, taxiZentraleUri)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));

                            dialog.dismiss();
                            finish();
                        }
                    };
                    // Cancel returns to the splash screen and closes this activity.
                    DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "cancelButtonListener");
                            dialog.dismiss();
                            TaxiApplication.startSplashActivity(TaxiWaehlenActivity.this);
                            finish();
                        }
                    };
                    // Dismissing the dialog with Back closes this activity without opening
                    // anything else.
                    DialogInterface.OnCancelListener backKeyListener = new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            Log.d(TAG, "backKeyListener");
                            dialog.dismiss();
                            finish();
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
                // A response without a polling block is retried 5 s later, unless the activity is
                // paused.
                Log.d(TAG, "Polling not null");
                // The activity may already be paused
                if (handler == null)
                    return;
                handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        doStartGetTaxis();
                    }
                }, 5000L);
            }
        }
        else
        {
            // A null response deletes the request token and leaves the list unchanged. No further
            // poll is scheduled.
            Log.d(TAG, "No response");
            DataManager.deleteRequestToken(this);
        }
    }

}
