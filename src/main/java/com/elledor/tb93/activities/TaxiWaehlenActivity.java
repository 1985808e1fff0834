/*
 * Shows the waiting screen after a taxi request and polls the server until the job is decided.
 * onResume creates a Handler and asks the application object to start a request. handleGetTaxis
 * evaluates each TaxiButtonResponse and does one of three things: it posts another request five
 * seconds later, it hands the first provider of an accepted job to startCallTaxi, or it opens a
 * dialog that offers a web search for taxi centres in the city from PARAM_CITY. The Handler exists
 * only between onResume and onPause, and a null handler stops the polling chain. The static
 * TaxiApplication.flagPolling is set when the user sends the app to the background with Back; it
 * switches the text to a please-wait notice and is cleared once the job ends.
 */
package com.elledor.tb93.activities;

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

import com.elledor.tb93.DataManager;
import com.elledor.tb93.R;
import com.elledor.tb93.Store;
import com.elledor.tb93.TaxiApplication;
import com.elledor.tb93.service.TaxiButtonResponse;

import java.util.Date;

public class TaxiWaehlenActivity extends Activity implements AdapterView.OnItemClickListener  {
    
    /**
     * Intent extra with the city name, URL-encoded into the taxi-centre search link when the job
     * fails.
     */
    public static final String PARAM_CITY = "city";
    /**
     * Intent extra with a time in epoch milliseconds, stored as lastTour of the taxi to call; the
     * current time is used when it is absent.
     */
    public static final String PARAM_TIME = "time";
    private final static String TAG           = "Taxi";
    private MyListAdapter mListAdapter;
    private ListView waehlenLV = null;
    /**
     * Exists from onResume to onPause; while non-null it carries the five-second retries, and null
     * means the screen is no longer active.
     */
    private Handler handler;

    @Override
    public void onResume() {
        super.onResume();
        TaxiApplication.handleTopActivityResumed(this);
        
        // A new Handler on every resume, because onPause discards the previous one; it must exist
        // before the request starts so that an answer can schedule the next poll.
        handler = new Handler();
        // Every resume starts a new request, so polling picks up again when the user returns from
        // the background.
        doStartGetTaxis();
        
        // Weitere Aktion nötig?
        if (TaxiApplication.flagPolling == 1) {

            // Flag wieder löschen
            TaxiApplication.flagPolling = 0;
       
            // The user had chosen to keep the app ready in the background, so the please-wait
            // notice replaces the layout's text.
            TextView tv = (TextView) findViewById(R.id.Taxi_waehlen_text);
            tv.setText(R.string.NOTICE_PLEASEWAIT);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        TaxiApplication.handleTopActivityPaused(this);
        // A null handler tells handleGetTaxis not to schedule another poll. A retry that is
        // already posted is removed.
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

    /**
     * Reagiere auf das Druecken des Zurueck-Knopfes 
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean  lTemp;
        
        // Back is consumed here (true is returned) and does not close the screen; a non-cancelable
        // dialog explains that the app stays ready in the background.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Zurueck-Knopf gedrueckt: Pruefen, ob App im Hintergrund aktiv bleiben soll
            Log.d(TAG, "moveTasktoBack");

            // Build entsprechende Dialogbox

            final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(
                    R.string.TITLE_READINESS).setCancelable(false).setMessage(
                    R.string.MESSAGE_ALARMIFREADY);

            DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, "taxiWebViewListener");
                    dialog.dismiss();

                    // Flag setzen und App in den Hintergrund versetzen
                    TaxiApplication.flagPolling = 1;
                    // moveTaskToBack keeps this activity alive; the flag makes the next resume and
                    // the next answers show the please-wait notice.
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

            // Only the OK button is added, and setCancelable(false) keeps Back from dismissing the
            // dialog.
            builder.setPositiveButton(R.string.Button_OK, taxiWebViewListener)
                    .setOnCancelListener(backKeyListener).show();

            lTemp = true;
        }
        else {
            // All other keys keep the default behaviour.
            lTemp = super.onKeyDown(keyCode, event);
        }
        
        return lTemp;
    }
    
    /**
     * Hands the server request to the application singleton; it is called on every resume and by
     * every delayed retry.
     */
    private void doStartGetTaxis() {
        TaxiApplication myApplication = TaxiApplication.getInstance(this);

        myApplication.startGetTaxis(this);
    }

    
    /**
     * Wird bei der Rückkehr (bzw. beim Auftreten eines Fehlers) anaufruf
     */
    public void handleGetTaxis(TaxiButtonResponse response) {
        TaxiApplication myApplication = TaxiApplication.getInstance(this);
        
        // A null response deletes the request token and stops. A response without polling data is
        // retried in five seconds. Otherwise the status and the jobstatus of the first job decide
        // between retrying, calling the taxi and showing the error dialog.
        if (response != null) {
            if (response.polling != null) {
                String status = response.polling.status;
                // Stays empty when the status is not ok or there are no jobs; an empty jobstatus
                // with a status other than error reaches neither a retry nor the dialog, so
                // polling ends there.
                String jobstatus = "";
                //response gut 
                if (status.equals("ok")) {
                	if(response.polling.jobs != null && response.polling.jobs.size() > 0) {
	                    jobstatus = response.polling.jobs.get(0).jobstatus;
                        // A null providers list selects the no-taxis text; any non-null list, even
                        // an empty one, selects the with-taxis text.
                        if (response.polling.jobs.get(0).providers == null) {
                            TextView tv = (TextView) findViewById(R.id.Taxi_waehlen_text);
                            tv.setText(String.format("" + getText(R.string.Notice_SelectTaxi_TaxiCallPending_NO_TAXIS)));
                        } else {
                            TextView tv = (TextView) findViewById(R.id.Taxi_waehlen_text);
		                    tv.setText(String.format("" + getText(R.string.Notice_SelectTaxi_TaxiCallPending_WITH_TAXIS)));
                        }
                        // Weitere Aktion nötig?
                        if (TaxiApplication.flagPolling == 1) {
                            // While the app is kept in the background, the please-wait notice
                            // overrides the text just set.
                            TextView tvh = (TextView) findViewById(R.id.Taxi_waehlen_text);
                            tvh.setText(R.string.NOTICE_PLEASEWAIT);
                        }
                        
                        // Stop polling if the activity is not active any more
                        if (handler == null)
                            return;

                        // Any jobstatus other than error, accepted or rejected counts as still
                        // running, including an empty string; a null jobstatus falls through and
                        // is treated as an error further down.
                        if (jobstatus != null && !jobstatus.equals("error") && !jobstatus.equals("accepted")
                                && !jobstatus.equals("rejected")) {
                            // Retry the request in 5 seconds. A retry still queued from an answer
                            // that was in flight across a pause is replaced, so only one chain polls.
                            handler.removeCallbacksAndMessages(null);
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    doStartGetTaxis();
                                }
                            }, 5000);
                            // Returning keeps the progress view visible while the next poll is
                            // pending.
                            return;
                        }

                        // From here on the job is decided, so the progress view is hidden; the
                        // null check allows a layout without it.
                        View progBarLayout = findViewById(R.id.Taxi_waehlen_progress);

                        if (progBarLayout != null) {
                            progBarLayout.setVisibility(View.GONE);
                        }

                        // An accepted job without a provider cannot be called and is shown as an
                        // error.
                        if (jobstatus != null && jobstatus.equals("accepted")
                                && (response.polling.jobs.get(0).providers == null
                                || response.polling.jobs.get(0).providers.isEmpty())) {
                            // Rewriting the status sends the job to the error dialog below instead
                            // of the call path.
                            jobstatus = "error";
                        }

                        // The first provider of the first job gives the name, phone and icon of
                        // the taxi to call.
                        if (jobstatus != null && jobstatus.equals("accepted")) {
                            // Request Token loeschen
                            DataManager.deleteRequestToken(this);

                            // copy data of the taxi to the corresponding taxi object
                        	Store.Taxi callTaxi = new Store.Taxi();
                        	// Only name, phone and icon come from the provider; the nick id is
                        	// left empty.
                        	callTaxi.nickId = "";
                        	callTaxi.nickName = response.polling.jobs.get(0).providers.get(0).name;
                        	callTaxi.phone = response.polling.jobs.get(0).providers.get(0).phone;
                        	callTaxi.icon = response.polling.jobs.get(0).providers.get(0).icon;

                        	long time = System.currentTimeMillis();
	                        // The PARAM_TIME extra wins if present; otherwise the current time
	                        // taken just above is kept.
	                        time = getIntent().getLongExtra(PARAM_TIME, time);
	                        callTaxi.lastTour = new Date(time);

                        	// Places the call through the application; the return below skips the
                        	// dialog, and the request token has already been deleted.
                        	myApplication.startCallTaxi(this, callTaxi);
                        	
                            // Flag wieder löschen
                            TaxiApplication.flagPolling = 0;
                            return;
                        }
	                } else {
	                    Log.d(TAG, "Job error");
	                }
                }

                // A null jobstatus, for example from a job the server reported without one, counts
                // as an error so that the dialog opens.
                if (jobstatus == null) {
                    jobstatus = new String("error");
                }

                // Reached on a server error, on a rejected job, or on a job marked as error,
                // including the rewrites above.
                if (status.equals("error") || jobstatus.equals("rejected") || jobstatus.equals("error")) {

                    // Request Token loeschen
                    DataManager.deleteRequestToken(this);

                    // Build Alert Dialog (Yes/No/Cancel).
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(
                            R.string.DialogTitle_Info).setCancelable(true);

                    // Flag zurücksetzen
                    TaxiApplication.flagPolling = 0;

                    new String("");

                    //get job status
                    if (status.equals("error")) {
                        // A server error always shows the generic message; for a failed job, the
                        // generic or rejected text is replaced by the job's own message when it
                        // has one.
                        builder.setMessage(R.string.STR_MESSAGE_ERROR);
                    } else {
                        if (jobstatus.equals("error")) {
                            builder.setMessage(R.string.STR_MESSAGE_ERROR);
	                    } else {
	                        builder.setMessage(R.string.STR_MESSAGE_REJECTED);
	                    }
                        //set the message 
                        if (response.polling.jobs != null && response.polling.jobs.get(0) != null
                                && response.polling.jobs.get(0).message != null) {
                            builder.setMessage(response.polling.jobs.get(0).message);
                        }
                    }

                    // Positive button: opens a web search for taxi centres in the requested city,
                    // then closes this screen.
                    DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // dismiss the dialog to free the focus
                            // for the WebBrowser Activity, which
                            // is started below
                            Log.d(TAG, "WebButtonListener");

                            // The city from the intent is URL-encoded and placed between the two
                            // configured URL parts.
                            String city = getIntent().getStringExtra(PARAM_CITY);

                            StringBuilder sb = new StringBuilder(100);

                            sb.append(getText(R.string.TaxiSearch_Url_part1));
                            sb.append(Uri.encode(city));
                            sb.append(getText(R.string.TaxiSearch_Url_part2));

                            Uri taxiZentraleUri = Uri.parse(sb.toString());

                            Log.d(TAG, "Uri=" + taxiZentraleUri);

                            // FLAG_ACTIVITY_NEW_TASK starts the browser in its own task;
                            // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET marks it to be cleared when that
                            // task is reset.
                            startActivity(new Intent(Intent.ACTION_VIEW, taxiZentraleUri)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));

                            dialog.dismiss();

                            // Activity beenden
                            finish();
                        }
                    };

                    // Negative button: starts over at the splash screen and closes this one.
                    DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // dismiss the dialog
                            Log.d(TAG, "cancelButtonListener");
                            dialog.dismiss();

                            // Splash-Activity erneut starten
                            TaxiApplication.startSplashActivity(TaxiWaehlenActivity.this);

                            // Activity beenden
                            finish();

                        }
                    };
                    // The dialog is cancelable, so Back or a touch outside it only closes this
                    // screen.
                    DialogInterface.OnCancelListener backKeyListener = new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // dismiss the dialog
                            Log.d(TAG, "backKeyListener");
                            dialog.dismiss();

                            // Activity beenden
                            finish();
                        }
                    };

                    builder.setNegativeButton(R.string.Button_Cancel, cancelButtonListener).setPositiveButton(
                            R.string.Button_TaxiCentre, taxiWebViewListener).setOnCancelListener(
                            backKeyListener).show();

                }
            } else {
                // The response carries no polling data, so the same request is repeated.
                Log.d(TAG, "Polling not null");
                // Retry the request in 5 seconds, unless the activity is not active any more
                if (handler != null) {
                    // Any queued retry is replaced so that only one chain polls.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            doStartGetTaxis();
                        }
                    }, 5000);
                }
            }
        } else {
            // With no response at all the request token is deleted and polling stops without a
            // message to the user.
            Log.d(TAG, "No response");
         // Request Token loeschen
            DataManager.deleteRequestToken(this);
        }
    }

    /**
     * Item clicks are registered in onCreate but have no effect.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    }
    
    /**
     * Rows come from lastResult.availableTaxis.taxis; when the result, availableTaxis or the taxis
     * list is null, getCount returns 0.
     */
    private class MyListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        public TaxiButtonResponse lastResult;

        @Override
        public int getCount() {
            int lTemp;
            
            if (lastResult != null) {
                if (lastResult.availableTaxis != null) {
                    if (lastResult.availableTaxis.taxis != null) {
                        lTemp = lastResult.availableTaxis.taxis.size();
                    }
                    else {
                        lTemp = 0;
                    }
                }
                else {
                    lTemp = 0;
                }
            }
            else {
                lTemp = 0;
            }
            
            return lTemp;
        }

        @Override
        public Object getItem(int position) {
            // For now, we take the position as item ID
           return position; 
        }

        @Override
        public long getItemId(int position) {
            // For now, we take the position as item ID
            return position; 
        }

        // Create a view for each list item
        // The position parameter determines the current list item,
        // so the list item data is retrieved by position
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the TwoListItem (or create it)
            TwoLineListItem view;
            
            // A recycled row is reused when the list offers one; the inflater is fetched once, on
            // first need.
            if (convertView == null) {
                if (mInflater == null) {
                    mInflater = (LayoutInflater) TaxiWaehlenActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }
                // The built-in two-line layout inflates to a TwoLineListItem, which provides text1
                // and text2.
                view = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            else {
                view = (TwoLineListItem) convertView;
            }
            
            TextView line1 = view.getText1();
            TextView line2 = view.getText2();
            String fmt;
            String text;
            // The list asks only for positions below getCount, which is non-zero only when
            // lastResult and its taxis list are non-null.
            TaxiButtonResponse.Taxi taxi = lastResult.availableTaxis.taxis.get(position);
            
            // Set first line text
            fmt = getText(R.string.ListItem_SelectTaxi_Line1).toString();;
            text = String.format(fmt, taxi.nickname);
            line1.setText(text);
            
            // Second line: distance in m or km
            if (taxi.distance < 1000) {
                // Distances below 1000 are shown in metres with the metre format, so 850 gives
                // 850.
                fmt = getText(R.string.ListItem_SelectTaxi_Line2_m).toString();
                text = String.format(fmt, taxi.distance);
            }
            else {
                // The cast before dividing keeps fractional kilometres, so 2350 gives 2.35 for the
                // km format.
                float distanceKm = (float) taxi.distance / 1000;
                
                fmt = getText(R.string.ListItem_SelectTaxi_Line2_km).toString();
                text = String.format(fmt, distanceKm);
            }
            line2.setText(text);
            return view;
        }
    }
}
