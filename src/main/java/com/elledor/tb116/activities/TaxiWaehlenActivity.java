/*
 * Shows a list of available taxis and keeps fetching taxi data while a taxi call is pending.
 * onResume creates a Handler and starts a fetch through TaxiApplication.startGetTaxis.
 * handleGetTaxis takes each TaxiButtonResponse, stores the taxi list in the adapter and updates
 * the status text; it then either posts another fetch after 5 seconds or ends polling on a final
 * job status. onPause sets the handler to null, which tells handleGetTaxis to stop scheduling. The
 * static TaxiApplication.flagPolling is set to 1 when the user sends the task to the background
 * from the back-key dialog, and is cleared again on resume or when a call ends.
 */
package com.elledor.tb116.activities;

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

import com.elledor.tb116.DataManager;
import com.elledor.tb116.R;
import com.elledor.tb116.Store;
import com.elledor.tb116.TaxiApplication;
import com.elledor.tb116.service.TaxiButtonResponse;

import java.util.Date;

/**
 * This activity lists available taxis and polls the status of a pending taxi call.
 */
public class TaxiWaehlenActivity extends Activity
    implements AdapterView.OnItemClickListener
{
  // ============================================================================================
  //
  // Public constants
  //
  // ============================================================================================

  public static final String PARAM_CITY = "city";		// ISO Bez Oder City(Ort)

  /**
   * handleGetTaxis reads the order time with the literal "time", which has the same value as this
   * key, so the two must stay equal.
   */
  public static final String PARAM_TIME = "time";		// Bestellzeit


  // ============================================================================================
  //
  // Private constants
  //
  // ============================================================================================

  private static final String TAG = "Taxi";

	// ============================================================================================
	//
	// Private fields
	//
	// ============================================================================================

  private MyListAdapter mListAdapter;

  private ListView waehlenLV;

  /**
   * Non-null only between onResume and onPause; handleGetTaxis posts the next fetch on it and
   * treats null as the signal to stop polling.
   */
  private Handler handler;

	// ============================================================================================
	//
	//
  // Override
	//
	// ============================================================================================

  @Override
  public void onResume()
  {
    super.onResume();

    // Paired with handleTopActivityPaused in onPause.
    TaxiApplication.handleTopActivityResumed(this);

    // --------------------------------------------------------------
    // Im onResume wird immer das Polling angestartet
    // --------------------------------------------------------------

    handler = new Handler();

    // The Handler is created before the first fetch, because handleGetTaxis needs it to post the
    // next poll.
    doStartGetTaxis();

    // A value of 1 means the user confirmed the back-key dialog and sent the task away; on return
    // the flag is cleared and the status text goes back to the please-wait notice.
    if (TaxiApplication.flagPolling == 1)
    {
      TaxiApplication.flagPolling = 0;

      TextView tv = (TextView) findViewById(R.id.Taxi_waehlen_text);
      tv.setText(R.string.NOTICE_PLEASEWAIT);
    }

  }

  @Override
  public void onPause()
  {
    super.onPause();

    TaxiApplication.handleTopActivityPaused(this);

    // --------------------------------------------------------------
    // Without a handler no further polling is scheduled
    // --------------------------------------------------------------

    handler = null;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.taxi_waehlen);
    setTheme(android.R.style.Theme_Black);

    // The adapter starts with no lastResult, so the list stays empty until the first response with
    // availableTaxis arrives.
    mListAdapter = new MyListAdapter();
    waehlenLV = (ListView) findViewById(R.id.taxi_waehlen_list);
    waehlenLV.setAdapter(mListAdapter);
    waehlenLV.setOnItemClickListener(this);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // true consumes the back key, so the default back handling does not run; every other key goes
    // to super and returns its result.
    boolean res = true;

    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      // Zurück Taste wurde betätigt

      Log.d(TAG, "moveTasktoBack");

      // The dialog is not cancelable, so OK is the only button that leaves it.
      final AlertDialog.Builder builder =
      (new AlertDialog.Builder(this)).setTitle(R.string.TITLE_READINESS)
      .setCancelable(false).setMessage(R.string.MESSAGE_ALARMIFREADY);

      // Hintergrundknopf

      DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          Log.d(TAG, "taxiWebViewListener");
          dialog.dismiss();

          // Records that the user left while a call is pending; onResume and handleGetTaxis both
          // check it to show the please-wait notice.
          TaxiApplication.flagPolling = 1;

          // Moves the whole task to the background without finishing the activity; the onPause
          // that follows nulls the handler, so the next response schedules no further fetch.
          moveTaskToBack(true);
        }
      };

      // ZurückKnopf

      DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          Log.d(TAG, "cancelButtonListener");
        }
      };

      // ZurückKnopf

      DialogInterface.OnCancelListener backKeyListener = new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface dialog)
        {
          Log.d(TAG, "backKeyListener");
        }
      };

      // OK Knopf

      builder.setPositiveButton(R.string.Button_OK, taxiWebViewListener)
      .setOnCancelListener(backKeyListener).show();
    }
    else
    {
      res = super.onKeyDown(keyCode, event);
    }

    return res;
  }

	// ================================================================
	//
	// Private
	//
	// ================================================================

  /**
   * polls for available taxis.
   */
  private void doStartGetTaxis()
  {
    TaxiApplication myApplication = TaxiApplication.getInstance(this);

    // The posted 5-second runnables also come back through this method.
    myApplication.startGetTaxis(this);
  }

	// ================================================================
	//
	// OnClick
	//
	// ================================================================

  @Override
  public void onItemClick(AdapterView<?> parent, View v, int position, long id)
  {

  }

	// ================================================================
	//
	// MyListAdapter
	//
	// ================================================================

  private class MyListAdapter extends BaseAdapter
  {
    @Override
    public int getCount()
    {
      int size = 0;

      // Returns zero until a response with availableTaxis has been stored, and also when the taxi
      // list is missing, so getView is only asked for positions that exist in lastResult.
      if (lastResult != null && lastResult.availableTaxis != null
          && lastResult.availableTaxis.taxis != null)
      {
        size = lastResult.availableTaxis.taxis.size();
      }

      return size;
    }

    @Override
    public Object getItem(int position)
    {
      // Returns the position itself, not the taxi; code that needs the taxi must index lastResult
      // directly.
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

      if (convertView == null)
      {
        // The inflater is looked up on the first inflation and reused for later rows.
        if (mInflater == null)
        {
          mInflater =
              (LayoutInflater) TaxiWaehlenActivity.this
                  .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // The cast relies on the root of simple_list_item_2 being a TwoLineListItem; recycled
        // views from this same list share that type.
        view =
            (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
      }
      else
      {
        view = (TwoLineListItem) convertView;
      }

      TextView line1 = view.getText1();
      TextView line2 = view.getText2();

      // --------------------------------------------------------------
      // Line 1
      // --------------------------------------------------------------

      TaxiButtonResponse.Taxi taxi = lastResult.availableTaxis.taxis.get(position);
      String fmt = getText(R.string.ListItem_SelectTaxi_Line1).toString();
      String text = String.format(fmt, taxi.nickname);

      line1.setText(text);

      // --------------------------------------------------------------
      // Line 2
      // --------------------------------------------------------------

      if (taxi.distance < 1000)
      {
        fmt = getText(R.string.ListItem_SelectTaxi_Line2_m).toString();
        text = String.format(fmt, taxi.distance);
      }
      else
      {
        // Dividing by a float literal keeps the fraction, so 2350 gives 2.35 rather than 2.
        float km = (float) taxi.distance / 1000.0f;
        fmt = getText(R.string.ListItem_SelectTaxi_Line2_km).toString();
        text = String.format(fmt, km);
      }

      line2.setText(text);

      return view;
    }

    /**
     * Set only by handleGetTaxis, and only when a response carries availableTaxis; a later
     * response without that block leaves the previous list on screen.
     */
    public TaxiButtonResponse lastResult;

    private LayoutInflater mInflater;
  }

	// ================================================================
	//
	// Polling result
	//
	// ================================================================

  public void handleGetTaxis(TaxiButtonResponse response)
  {
    TaxiApplication myApplication = TaxiApplication.getInstance(this);

    // A null response deletes the request token and posts nothing, so polling ends there.
    if (response != null)
    {
      if (response.availableTaxis != null)
      {
        mListAdapter.lastResult = response;
        // The list only redraws after this notification, because getCount and getView read
        // lastResult directly.
        mListAdapter.notifyDataSetChanged();
      }

      if (response.polling != null)
      {
        String status = response.polling.status;
        // jobstatus stays empty unless status is "ok" and a job exists, so in every other case the
        // error check below reacts only to a status of "error".
        String jobstatus = "";

        // --------------------------------------------------------------
        // Statusauswertung
        // --------------------------------------------------------------

        if (status.equals("ok"))
        {
          if ((response.polling.jobs != null) && (response.polling.jobs.size() > 0))
          {
            // Only the first job is evaluated; any other jobs are ignored.
            jobstatus = response.polling.jobs.get(0).jobstatus;

            // A job without a providers list gets the no-taxis notice; any providers list gets the
            // with-taxis notice.
            if (response.polling.jobs.get(0).providers == null)
            { // NO_TAXIS

              TextView tv = (TextView) findViewById(R.id.Taxi_waehlen_text);
              tv.setText(String.format(""
                  + getText(R.string.Notice_SelectTaxi_TaxiCallPending_NO_TAXIS)));
            }
            else
            { // WITH_TAXIS

              TextView tv = (TextView) findViewById(R.id.Taxi_waehlen_text);
              tv.setText(String.format(""
                  + getText(R.string.Notice_SelectTaxi_TaxiCallPending_WITH_TAXIS)));
            }

            // While the user is away, the please-wait notice replaces the text that was just set.
            if (TaxiApplication.flagPolling == 1)
            {
              TextView tv = (TextView) findViewById(R.id.Taxi_waehlen_text);
              tv.setText(R.string.NOTICE_PLEASEWAIT);
            }

            // The return comes before the final-state handling, so a final status that arrives
            // while the activity is paused is not acted on by this call.
            if (handler == null)
            {
              // The activity is paused, so polling stops here

              return;
            }

            // --------------------------------------------------------------

            if ((jobstatus == null || jobstatus.equals("error") || jobstatus.equals("accepted") || jobstatus ///
                .equals("rejected")) == false)
            {
              // --------------------------------------------------------------
              // JobStatus is none of the (final state) mentioned above
              // -> Poll again later
              // --------------------------------------------------------------

              handler.postDelayed(new Runnable()
              {
                public void run()
                {
                  // every 5 seconds

                  doStartGetTaxis();
                }
              }, 5000);
            }
            else
            {
              // --------------------------------------------------------------
              // JobStatus IS one of the (final state) mentioned above
              // -> Cancel polling
              // --------------------------------------------------------------

              View progress = findViewById(R.id.Taxi_waehlen_progress);

              // The null check covers layouts that have no progress view.
              if (progress != null)
              {
                progress.setVisibility(View.GONE);
              }

              if (jobstatus != null && jobstatus.equals("accepted"))
              {
                // The request token is deleted on acceptance; the error and rejection path below
                // deletes it as well.
                DataManager.deleteRequestToken(this);
                // --------------------------------------------------------------
                // Concrete job was accepted
                // -> Call taxi
                // ------------------------------------------------------------

                Store.Taxi callTaxi = new Store.Taxi();

                callTaxi.nickId = "";
                // Name, phone and icon come from the first provider of the first job.
                callTaxi.nickName = response.polling.jobs.get(0).providers.get(0).name;
                callTaxi.phone = response.polling.jobs.get(0).providers.get(0).phone;
                callTaxi.icon = response.polling.jobs.get(0).providers.get(0).icon;

                // The current time is the fallback when the intent carries no order time.
                long time = System.currentTimeMillis(); // gebe Standardwert an,
                // wenn es Probleme gibt

                time = this.getIntent().getLongExtra("time", time);

                callTaxi.lastTour = new Date(time);

                // The pending call is handed to the application, and the away flag is cleared
                // because no further polling follows.
                myApplication.startCallTaxi(this, callTaxi);
                TaxiApplication.flagPolling = 0;

              }
            }

          }
          else
          {
            // With status "ok" but no jobs, only a log line is written: jobstatus stays empty, so
            // no dialog is shown and no further fetch is posted.
            Log.d(TAG, "Job error");
          }
        }

        // --------------------------------------------------------------
        // Rückgabewert im Fehlerfall
        // --------------------------------------------------------------

        if (jobstatus == null)
        {
          // Mapping null to "error" lets the equals checks below run, and it reports a job that
          // has no status as an error; for example, status "ok" with a null jobstatus ends polling
          // above and then shows the error dialog here.
          jobstatus = new String("error");
        }

        // The request token is deleted and polling stops on a server error, a job error or a
        // rejection.
        if (status.equals("error") || jobstatus.equals("rejected") || jobstatus.equals("error"))
        {
          DataManager.deleteRequestToken(this);

          final AlertDialog.Builder builder =
              (new AlertDialog.Builder(this)).setTitle(R.string.DialogTitle_Info).setCancelable(
                  true);

          TaxiApplication.flagPolling = 0;

          // Test zur Anzeige einer custom message

          String errMsg = new String("");

          // A status of "error" always uses the generic message; only the job-level branch can
          // replace it with the server's message.
          if (status.equals("error"))
          {
            builder.setMessage(R.string.STR_MESSAGE_ERROR);
          }
          else
          { // jobstatus

            if (jobstatus.equals("error"))
            {
              builder.setMessage(R.string.STR_MESSAGE_ERROR);
            }
            else
            {
              // jobstatus rejected

              builder.setMessage(R.string.STR_MESSAGE_REJECTED);
            }

            // This branch runs only after status "ok" with at least one job, because jobstatus
            // changes from empty only there, so get(0) has an element.
            if ((response.polling.jobs != null) && (response.polling.jobs.get(0) != null)
                && (response.polling.jobs.get(0).message != null))
            {
              errMsg = response.polling.jobs.get(0).message;

              builder.setMessage(errMsg);
            }
          }

          // Hintergrundknopf
          // Opens the taxi centre search in the browser

          DialogInterface.OnClickListener taxiWebViewListener =
              new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              Log.d(TAG, "WebButtonListener");

              // The city from the intent is URL-encoded and placed between the two URL parts taken
              // from string resources.
              final String city = getIntent().getStringExtra(PARAM_CITY);

              // --------------------------------------------------------------

              StringBuilder sb = new StringBuilder(100);

              sb.append(getText(R.string.TaxiSearch_Url_part1));
              sb.append(Uri.encode(city));
              sb.append(getText(R.string.TaxiSearch_Url_part2));

              Uri taxiZentraleUri = Uri.parse(sb.toString());

              Log.d(TAG, "Uri=" + taxiZentraleUri);

              // NEW_TASK opens the browser in its own task, and finish then closes this activity.
              startActivity(new Intent(Intent.ACTION_VIEW, taxiZentraleUri).addFlags(
                  Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));

              dialog.dismiss();

              finish();
            }
          };

          // ZurückKnopf
          // Dismisses the Dialog
          // Starts the SplashActivity

          DialogInterface.OnClickListener cancelButtonListener =
              new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              Log.d(TAG, "cancelButtonListener");
              dialog.dismiss();

              // Goes back to the splash screen and closes this activity.
              TaxiApplication.startSplashActivity(TaxiWaehlenActivity.this);

              finish();
            }
          };

          // ZurückKnopf
          // Dismisses the Dialog
          // closes this Activity

          DialogInterface.OnCancelListener backKeyListener = new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              // The dialog is cancelable, so the back key ends up here and simply closes the
              // activity.
              Log.d(TAG, "backKeyListener");

              dialog.dismiss();
              finish();
            }
          };

          // The negative button returns to the splash screen, and the positive button opens the
          // taxi-centre search.
          builder.setNegativeButton(R.string.Button_Cancel, cancelButtonListener).setPositiveButton(
              R.string.Button_TaxiCentre, taxiWebViewListener).setOnCancelListener(
              backKeyListener).show();

        }
      }
      else
      {
        Log.d(TAG, "Polling not null");

        // When the response has no polling block, another fetch is posted after 5 seconds, but
        // only while the activity is resumed.
        if (handler != null)
        {
          handler.postDelayed(new Runnable()
          {
            public void run()
            {
              // every 5 seconds

              doStartGetTaxis();
            }
          }, 5000);
        }
      }
    }
    else
    {
      Log.d(TAG, "No response");

      // Deleting the token without posting anything ends polling for a missing response.
      DataManager.deleteRequestToken(this);
    }
  }
}
