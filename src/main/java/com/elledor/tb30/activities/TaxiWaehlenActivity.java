/*
 * Shows a waiting screen after a taxi order and polls the server until the job reaches a final
 * status. onResume creates a Handler and starts a poll through TaxiApplication, and handleGetTaxis
 * evaluates each poll response. While the job is still open, handleGetTaxis posts the next poll 5
 * seconds later on that handler. The handler exists only between onResume and onPause, so a paused
 * screen schedules no further polls. An accepted job passes the first provider to the
 * application's call-taxi step. A rejection or error deletes the request token and shows a dialog
 * that offers a web search for taxi centres in the ordered city, or a return to the splash screen.
 * The static flagPolling records that the user sent the app to the background to wait, and
 * replaces the notice with a please-wait text.
 */
package com.elledor.tb30.activities;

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

import com.elledor.tb30.DataManager;
import com.elledor.tb30.R;
import com.elledor.tb30.Store;
import com.elledor.tb30.TaxiApplication;
import com.elledor.tb30.service.TaxiButtonResponse;

import java.util.Date;

/**
 * Activity zum Auswählen des Taxis nach dem Bestellen.
 */
public class TaxiWaehlenActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Intent extra keys. The PARAM_CITY value is URL-encoded into the taxi-centre search URL. The
     * PARAM_TIME value is read as a long millisecond time for the taxi's last tour, and the
     * current time is used when the extra is absent.
     */
    public static final String PARAM_CITY = "city";
    public static final String PARAM_TIME = "time";

    private static final String TAG = "Taxi";

    private MyListAdapter mListAdapter;
    private ListView waehlenLV;
    /**
     * Non-null only between onResume and onPause; handleGetTaxis checks it before it schedules
     * another poll, which is how pausing stops the polling loop.
     */
    private Handler handler;

    /**
     * Die App ist wieder aktiv.
     */
    @Override
    public void onResume () {
        super.onResume ();

        TaxiApplication.handleTopActivityResumed(this);

        // A fresh handler on each resume, followed by an immediate poll, so every return to the
        // screen starts a new poll cycle.
        handler = new Handler ();
        // Taxi-Status abfragen
        doStartGetTaxis();


        // The flag is 1 after the user confirmed the back-key dialog; it is cleared here and the
        // wait notice is shown instead of the previous text.
        if (TaxiApplication.flagPolling == 1) {
            TaxiApplication.flagPolling = 0;
            ((TextView) findViewById (R.id.Taxi_waehlen_text)).setText (R.string.NOTICE_PLEASEWAIT);
        }
    }

    /**
     * Die App ist gleich aus dem Vordergrund.
     */
    @Override
    public void onPause () {
        super.onPause ();

        TaxiApplication.handleTopActivityPaused(this);

        // Runnables already posted are not removed here; the poll they start gets a response that
        // finds the handler null and schedules nothing further.
        handler = null;
    }


    /**
     * Activity entsteht, Liste wird eingerichtet.
     */
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        setContentView (R.layout.taxi_waehlen);
        setTheme (android.R.style.Theme_Black);

        mListAdapter = new MyListAdapter ();

        waehlenLV = (ListView) findViewById (R.id.taxi_waehlen_list);
        waehlenLV.setAdapter (mListAdapter);
        waehlenLV.setOnItemClickListener(this);
    }

    /**
     * The back key does not close this screen: it shows a non-cancelable dialog, and returning
     * true consumes the key. Every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        boolean isFinished = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(TAG, "moveTasktoBack");

            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.TITLE_READINESS).setCancelable(false).setMessage(R.string.MESSAGE_ALARMIFREADY);
            DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, "taxiWebViewListener");
                    dialog.dismiss();

                    // Marks background waiting before the task moves back, so the next onResume
                    // shows the please-wait notice; the activity itself is kept, not finished.
                    TaxiApplication.flagPolling = 1;
                    TaxiWaehlenActivity.this.moveTaskToBack(true);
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
            builder
                    .setPositiveButton(R.string.Button_OK, taxiWebViewListener)
                    .setOnCancelListener(backKeyListener)
                    .show();
            isFinished = true;
        }
        else {
            isFinished = super.onKeyDown(keyCode, event);
        }
        return isFinished;
    }


    private void doStartGetTaxis () {
        TaxiApplication myApplication = TaxiApplication.getInstance (this);
        myApplication.startGetTaxis(this);
    }

    /**
     * Case by case: a null response only deletes the request token. A response without polling
     * data retries in 5 s. Status "ok" with jobs updates the notice and then either retries,
     * accepts or falls through to the error dialog. Status "error" goes straight to the dialog.
     */
    public void handleGetTaxis (TaxiButtonResponse response) {
        // Auswertung des Polling-Ergebnisses: weiter pollen, Taxi übernehmen oder Fehler anzeigen.
        TaxiApplication myApplication = TaxiApplication.getInstance (this);

        if (response != null) {
            if (response.polling != null) {
                String status = response.polling.status;
                // Starts as the empty string, not null, so a response whose status is "ok" but has
                // no jobs, or whose status is neither "ok" nor "error", matches nothing at the
                // dialog check below and ends without a dialog or a new poll.
                String jobstatus = "";
                if (status.equals ("ok")) {
                    if (response.polling.jobs != null && response.polling.jobs.size() > 0) {

                        // Only the first job of the list is evaluated.
                        jobstatus = response.polling.jobs.get (0).jobstatus;
                        // The notice depends on whether the first job has a provider list: the
                        // no-taxis text when the list is null, otherwise the with-taxis text.
                        if (response.polling.jobs.get (0).providers == null) {
                            ((TextView) findViewById (R.id.Taxi_waehlen_text)).setText (
                                    String.format (
                                            "" + getText(R.string.Notice_SelectTaxi_TaxiCallPending_NO_TAXIS )
                                    )
                            );
                        } else {
                            ((TextView) findViewById (R.id.Taxi_waehlen_text)).setText (
                                String.format (
                                        "" + getText(R.string.Notice_SelectTaxi_TaxiCallPending_WITH_TAXIS )
                                )
                            );
                        }
                        // Overrides the notice just set while the user is waiting in the
                        // background.
                        if (TaxiApplication.flagPolling == 1) {
                            ((TextView) findViewById (R.id.Taxi_waehlen_text)).setText (R.string.NOTICE_PLEASEWAIT);
                        }

                        // This check comes before the status test, so while paused even a final
                        // status is not acted on here; only the notice text above has changed.
                        if (handler == null) {
                            return; // Activity pausiert, nicht weiter pollen
                        }

                        // null, error, accepted and rejected are final and hide the progress view.
                        // Accepted is completed inside this block; the other three fall through to
                        // the dialog below. Any other value, for example a pending status, polls
                        // again after 5000 ms.
                        if (jobstatus == null || jobstatus.equals ("error") || jobstatus.equals ("accepted") || jobstatus.equals ("rejected")) {
                            // Abbruch, falls error, accepted oder rejected
                            View progress = findViewById (R.id.Taxi_waehlen_progress);
                            if (progress != null) {
                                progress.setVisibility (View.GONE);
                            }

                            if (jobstatus != null && jobstatus.equals ("accepted")) {
                                DataManager.deleteRequestToken(this);
                                // Taxi bestaetigt.
                                Store.Taxi callTaxi = new Store.Taxi ();
                                callTaxi.nickId = "";
                                // Name, phone and icon come from the first provider of the first
                                // job; nickId stays empty.
                                callTaxi.nickName = response.polling.jobs.get (0).providers.get (0).name;
                                callTaxi.phone = response.polling.jobs.get (0).providers.get (0).phone;
                                callTaxi.icon = response.polling.jobs.get (0).providers.get (0).icon;

                                long time = System.currentTimeMillis ();
                                // The order time from the intent replaces the current time
                                // whenever the extra is present.
                                time = getIntent ().getLongExtra(TaxiWaehlenActivity.PARAM_TIME, time);
                                callTaxi.lastTour = new Date (time);
                                myApplication.startCallTaxi(this, callTaxi); // weiter zur taxi.activity
                                // Clearing the flag and returning here keeps the accepted case
                                // away from the error dialog below.
                                TaxiApplication.flagPolling = 0;
                                return;
                            }
                        } else {
                            // noch nicht fertig. Erneut pollen nach 5s
                            handler.postDelayed (new Runnable () {
                                public void run () {
                                    doStartGetTaxis();
                                }
                            }, 5000);
                            return;
                        }

                    } else {
                        // Status "ok" without jobs: only logged. jobstatus stays empty, so the
                        // code below shows no dialog and no poll is scheduled.
                        Log.d(TAG, "Job error");
                    }
                }

                // wenn jobstatus nicht auftaucht, dann so tun als wenn error gemeldet worden waere
                if (jobstatus == null) {
                    jobstatus = new String ("error");
                }
                // Reached with status "error" whatever the jobs hold, or with status "ok" and a
                // final job status of rejected, error or missing.
                if (status.equals ("error") || jobstatus.equals ("rejected") || jobstatus.equals("error")) {
                    // Fehler oder abgelehnt
                    DataManager.deleteRequestToken(this);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.DialogTitle_Info).setCancelable(true);
                    TaxiApplication.flagPolling = 0;
                    String rejectReason = new String ("");
                    // A server-level error always shows the generic error text and ignores any job
                    // message.
                    if (status.equals ("error")) {
                        builder.setMessage(R.string.STR_MESSAGE_ERROR);
                    } else {
                        // Meldung je nach Jobstatus, eine Nachricht vom Server hat Vorrang.
                        if (jobstatus.equals ("error")) {
                            builder.setMessage(R.string.STR_MESSAGE_ERROR);
                        } else {
                            builder.setMessage(R.string.STR_MESSAGE_REJECTED);
                        }
                        // This branch only runs with status "ok", where the jobs list was already
                        // checked to be non-empty, so get(0) has an element to read.
                        if (response.polling.jobs != null && response.polling.jobs.get (0) != null && response.polling.jobs.get (0).message != null) {
                            builder.setMessage(response.polling.jobs.get (0).message);
                        }
                    }
                    DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "WebButtonListener");
                            // The search URL is resource part 1, then the city from the intent,
                            // encoded by Uri.encode, then resource part 2.
                            String city = TaxiWaehlenActivity.this.getIntent ().getStringExtra(TaxiWaehlenActivity.PARAM_CITY);
                            StringBuilder sb = new StringBuilder (100);
                            sb.append (TaxiWaehlenActivity.this.getText(R.string.TaxiSearch_Url_part1 ));

                            sb.append (Uri.encode (city));
                            sb.append (TaxiWaehlenActivity.this.getText(R.string.TaxiSearch_Url_part2 ));
                            Uri taxiZentraleUri = Uri.parse(sb.toString());
                            Log.d(TAG, "Uri=" + taxiZentraleUri);
                            TaxiWaehlenActivity.this.startActivity(
                                    new Intent(Intent.ACTION_VIEW, taxiZentraleUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
                            dialog.dismiss();
                            TaxiWaehlenActivity.this.finish();
                        }
                    };
                    DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "cancelButtonListener");
                            dialog.dismiss();
                            // Cancel leaves the failed order and returns to the splash screen.
                            TaxiApplication.startSplashActivity(TaxiWaehlenActivity.this);
                            TaxiWaehlenActivity.this.finish();
                        }
                    };
                    DialogInterface.OnCancelListener backKeyListener = new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            Log.d(TAG, "backKeyListener");
                            dialog.dismiss();
                            TaxiWaehlenActivity.this.finish();
                        }
                    };
                    // Cancel leads to the splash screen, the taxi-centre button to the browser
                    // search, and the back key closes this screen, because this dialog is
                    // cancelable.
                    builder.setNegativeButton(R.string.Button_Cancel, cancelButtonListener)
                            .setPositiveButton(R.string.Button_TaxiCentre , taxiWebViewListener)
                            .setOnCancelListener(backKeyListener)
                            .show();
                }

            } else {
                // kein responseObject.polling
                Log.d(TAG, "Polling not null");

                // noch nicht fertig. Erneut pollen nach 5s
                if (handler != null) {
                    // Without polling data the response counts as unfinished; a retry is scheduled
                    // only while the handler exists.
                    handler.postDelayed (new Runnable () {
                        public void run () {
                            doStartGetTaxis();
                        }
                    }, 5000);
                }
                return;
            }
        } else {
            // A missing response deletes the request token but shows no dialog and schedules no
            // retry, so the screen keeps its last text.
            Log.d(TAG, "No response");
            DataManager.deleteRequestToken(this);
        }

    }

    /**
     * Builds two-line rows from lastResult.availableTaxis.taxis: a name line and a distance line.
     * The count is 0 when any link of that chain is null.
     */
    private class MyListAdapter extends BaseAdapter {

        public TaxiButtonResponse lastResult;
        // Layout Inflater
        private LayoutInflater mInflater;

        /**
         * The number of items in the list is the number of available taxis.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount () {
            if (lastResult != null && lastResult.availableTaxis != null && lastResult.availableTaxis.taxis != null) {
                return lastResult.availableTaxis.taxis.size ();
            } else {
                return 0;
            }
        }

        /**
         * Returns the index as the item.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem (int position) {
            // The item is the boxed position itself, so it carries no taxi data.
            return position;
        }

        /**
         * Use the array index as a unique id.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId (int position) {
            return position;
        }

        /**
         * Reuses a recycled row when one is given; the inflater is fetched lazily on the first new
         * row and kept for later ones.
         */
        public View getView (int position, View convertView, ViewGroup parent) {
            TwoLineListItem retval;

            if (convertView == null) {
                // This is used to inflate a layout from XML and instantiate the
                // views contained within
                if (mInflater == null) {
                    mInflater = (LayoutInflater) getSystemService (Context.LAYOUT_INFLATER_SERVICE);
                }

                // Inflate a new view from the layout resource.
                retval = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);

            } else {
                // Reuse the existing view.
                retval = (TwoLineListItem) convertView;
            }

            // Get the text views from the custom view
            TextView text1 = retval.getText1 ();
            TextView text2 = retval.getText2 ();

            // Relies on position being below getCount, which the ListView guarantees for the
            // positions it asks for.
            TaxiButtonResponse.Taxi t = lastResult.availableTaxis.taxis.get (position);

            String s;
            String textFormat = TaxiWaehlenActivity.this.getText(R.string.ListItem_SelectTaxi_Line1).toString();
            s = String.format(textFormat, t.nickname);
            text1.setText(s);

            // Values under 1000 use the metre format unchanged. Larger values are divided by 1000
            // as a float for the kilometre format; for example, 2500 becomes 2.5.
            if (t.distance < 1000) {
                // Anzeige der Distanz in Metern
                textFormat = TaxiWaehlenActivity.this.getText(R.string.ListItem_SelectTaxi_Line2_m).toString();
                s = String.format(textFormat, t.distance);
            } else {
                // Anzeige der Distanz in Kilometern
                float distance = (float) t.distance / 1000;
                textFormat = TaxiWaehlenActivity.this.getText(R.string.ListItem_SelectTaxi_Line2_km).toString();
                s = String.format(textFormat, distance);
            }

            // Set the text in the text views from the data we received from
            // the response
            text2.setText(s);

            return retval;
        }
    }

    public void onItemClick (AdapterView<?> parent, View v, int position, long id) {
        // Auswahl eines Eintrags hat keine Wirkung.
    }

}
