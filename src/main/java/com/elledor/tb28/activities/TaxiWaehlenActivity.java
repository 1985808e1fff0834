/*
 * Shows the state of a pending taxi request and polls for its result every 5000 ms while the
 * screen is visible. onResume creates a Handler and starts a poll through TaxiApplication; the
 * answer arrives in handleGetTaxis. That method updates the notice text, schedules the next poll
 * on the handler, passes an accepted job's driver to TaxiApplication.startCallTaxi, or shows a
 * failure dialog. onPause drops pending polls and nulls the handler, and handleGetTaxis checks for
 * that before scheduling, so polling stops while the screen is hidden. The static
 * TaxiApplication.flagPolling marks that the user sent the app to the background with the back
 * key.
 */
package com.elledor.tb28.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.elledor.tb28.DataManager;
import com.elledor.tb28.R;
import com.elledor.tb28.Store;
import com.elledor.tb28.TaxiApplication;
import com.elledor.tb28.service.TaxiButtonResponse;

import java.util.Date;

public class TaxiWaehlenActivity extends Activity implements OnItemClickListener
{
    private static final String TAG = "Taxi";

	/**
	 * Intent extra keys: PARAM_TIME carries milliseconds that become the driver's last tour date,
	 * and PARAM_CITY carries the city that is put into the taxi-centre search URL.
	 */
	public static final String PARAM_TIME = "time";
    public static final String PARAM_CITY = "city";

	private ListView waehlenLV;
	
	/**
	 * Posts the delayed polls. It is non-null only between onResume and onPause, and
	 * handleGetTaxis treats null as the signal to stop polling, so onResume must create it before
	 * the first poll.
	 */
	private Handler handler;
	
	/**
	 * Verbindungsklasse zur Liste der verfuegbaren Taxis
	 */
	private MyListAdapter mListAdapter;

	/** Wird von Android aufgerufen, wenn die Aktivity angezeigt wird */
    @Override public void onResume()
    {
        super.onResume();

    	TaxiApplication.handleTopActivityResumed(this);
    	
		// Zeitgesteuerte Anfrage an den Taxiruf starten
		handler = new Handler();

		// Uebertragung der Taxigarage starten
		doStartGetTaxis();

        // A value of 1 means the user left through the back-key dialog while a request was
        // pending; on return the notice shows the please-wait text again and the flag is cleared.
        if ( TaxiApplication.flagPolling == 1)
        {
        	TaxiApplication.flagPolling = 0;
        	
            final TextView tv = (TextView) findViewById(R.id.Taxi_waehlen_text);
        	tv.setText(R.string.NOTICE_PLEASEWAIT);
        }
    }
	
	/** Wird von Android aufgerufen, wenn die Aktivity versteckt wird */
	@Override public void onPause()
    {
       	super.onPause();

    	TaxiApplication.handleTopActivityPaused(this);
    	
		// Zeitgesteuerte Anfrage an den Taxiruf beenden
		if (handler != null)
		{
			// Passing null removes every pending poll runnable; nulling the field afterwards also
			// keeps a late response from scheduling a new one.
			handler.removeCallbacksAndMessages(null);
		}
		handler = null;
    }

    /** Wird beim ersten Start aufgerufen */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Setze Layout, Theme und Zugriff auf Controls
        setContentView(R.layout.taxi_waehlen);
        setTheme(android.R.style.Theme_Black);

        // Generiere den ListAdapter
    	mListAdapter = new MyListAdapter();

    	waehlenLV = (ListView) findViewById(R.id.taxi_waehlen_list);

    	// Verbinde den ListAdapter mit der ListView
    	waehlenLV.setAdapter(mListAdapter);
    	waehlenLV.setOnItemClickListener(this);
    }

    /** Wird von Android aufgerufen, wenn der Anwender eine Taste gedrueckt hat */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = false;

        switch (keyCode)
        {
            // Back does not finish the activity: a non-cancelable readiness dialog appears, and
            // its OK button sets flagPolling and moves the whole task to the background, so this
            // screen stays alive for the user's return.
            case KeyEvent.KEYCODE_BACK:
            {
                Log.d(TAG, "moveTasktoBack");

                OnClickListener taxiWebViewListener = new OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        Log.d(TAG,"taxiWebViewListener");
                        dialog.dismiss();
                        TaxiApplication.flagPolling = 1;
                        
                        TaxiWaehlenActivity.this.moveTaskToBack(true);
                    }
                };

                OnClickListener cancelButtonListener = new OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        Log.d(TAG,"cancelButtonListener");
                    }
                };

                OnCancelListener backKeyListener = new OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        Log.d(TAG,"backKeyListener");
                    }
                };


                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                                 .setTitle(R.string.TITLE_READINESS)
                                                 .setCancelable(false)
                                                 .setMessage(R.string.MESSAGE_ALARMIFREADY);
                
                builder.setPositiveButton(R.string.Button_OK, taxiWebViewListener)
                        .setOnCancelListener(backKeyListener).show();

                // Returning true consumes the key, so the default back handling, which would
                // finish the activity, does not run.
                result = true;
                break;
            }

            default:
            {
                result = super.onKeyDown(keyCode, event);
                break;
            }
        }

        return result;
    }

    /** Starte einen neuen Polling Request */
	private void doStartGetTaxis()
	{
	    TaxiApplication myApplication = TaxiApplication.getInstance(this);

	    myApplication.startGetTaxis(this);
	}

	/** Wird von der Applikationsklasse gerufen, wenn die Pollinganfrage zurueckkommt */
	public void handleGetTaxis(final TaxiButtonResponse response)
	{
	    TaxiApplication myApplication = TaxiApplication.getInstance(this);

	    // A null response counts as a lost request: the stored request token is deleted and
	    // nothing is rescheduled, so polling ends.
	    if (response == null)
	    {
			Log.d(TAG,"No response");
			
			DataManager.deleteRequestToken(this);
	    }
	    else
	    {
        // A response without a polling part counts as not yet answered; it only triggers another
        // poll after 5000 ms, and only if the activity is still resumed.
        if (response.polling!=null)
        {
	    	// JobStatus stays empty unless a job is present; with status "ok" and no jobs, only a
	    	// log entry is written, with no dialog and no further poll.
	    	String JobStatus="";
	    	String pollingStatus=response.polling.status;
	    	if (pollingStatus.equals("ok"))
	    	{
                if(response.polling.jobs != null  &&  response.polling.jobs.size() > 0)
                {
                	// Only the first job is read. Its status is kept, and the notice says whether
                	// providers are already attached, then the loop breaks.
                	for (TaxiButtonResponse.Jobs res : response.polling.jobs)
                	{
                		JobStatus=res.jobstatus;
                		if(res.providers==null)
                		{
            		       	final TextView tv = (TextView) findViewById(R.id.Taxi_waehlen_text);
            		       	final String text = String.format(getText(R.string.Notice_SelectTaxi_TaxiCallPending_NO_TAXIS) + "");
            		       	tv.setText(text);

                		}
                		else
                		{
            		       	final TextView tv = (TextView) findViewById(R.id.Taxi_waehlen_text);
            		       	final String text = String.format(getText(R.string.Notice_SelectTaxi_TaxiCallPending_WITH_TAXIS) + "");
            		       	tv.setText(text);
                		}
                		break;
                	}

                    // While flagPolling is still 1, the please-wait notice replaces the job text
                    // just set.
                    if (TaxiApplication.flagPolling == 1)
                    {
                        final TextView tv = (TextView) findViewById(R.id.Taxi_waehlen_text);
                    	tv.setText(R.string.NOTICE_PLEASEWAIT);
                    }

				// After onPause the handler is null, and returning here drops the response without
				// rescheduling, accepting or showing a dialog.
				if(handler == null)
				{
					return;
				}

				// Any non-null status other than error, accepted or rejected, even an empty one,
				// counts as still open: the next poll is scheduled in 5000 ms and nothing else
				// changes.
				if(JobStatus != null && !JobStatus.equals("error") && !JobStatus.equals("accepted") && !JobStatus.equals("rejected"))
				{
					handler.postDelayed(new Runnable()
					{ public void run(){ doStartGetTaxis(); } }, 5000);
					return;
	    		}

				// Reaching here means the first job has a final or null status, so the progress
				// indicator is hidden.
				View view = findViewById(R.id.Taxi_waehlen_progress);

				if (view != null)
	    		{
	    			view.setVisibility( View.GONE );
	    		}

				// On acceptance the request token is dropped, and the first provider of the first
				// job becomes a Store.Taxi entry with an empty nickId, which is passed to
				// startCallTaxi.
				if ( JobStatus != null && JobStatus.equals("accepted"))
				{
        	        DataManager.deleteRequestToken(this);

    				// Eintrag des Fahrers in die Nick-Liste
    				Store.Taxi callTaxi = new Store.Taxi();

    				callTaxi.nickId = "";
    				callTaxi.nickName = response.polling.jobs.get(0).providers.get(0).name;
    				callTaxi.phone = response.polling.jobs.get(0).providers.get(0).phone;
    				callTaxi.icon = response.polling.jobs.get(0).providers.get(0).icon;
    				
    				// lastTour takes the PARAM_TIME extra if the starting intent has one, and
    				// otherwise the current time.
    				long time = System.currentTimeMillis();
    				time = getIntent().getLongExtra(PARAM_TIME, time);
    				callTaxi.lastTour = new Date(time);

    				// Starte den Anruf
    				myApplication.startCallTaxi(this, callTaxi);

                    // Clearing the flag and returning skips the failure handling below.
                    TaxiApplication.flagPolling = 0;
                    return;
				}
                }
                else
			    {
                	Log.d(TAG,"Job error");
			        // Sollte eigentlich nicht vorkommen
		        }
    	}

        // A job that came back with a null status is treated as an error from here on, e.g. null
        // becomes "error", which then opens the error dialog.
        if(JobStatus == null)
		{
			JobStatus = new String("error");
		}

	        // Failure is either a polling status of "error" or a first job that was rejected or
	        // failed; any other combination ends here without further action.
	        if (pollingStatus.equals("error") ||
	        	JobStatus.equals("rejected") || JobStatus.equals("error"))
	        {
    	        // Failed
    	        DataManager.deleteRequestToken(this);
        
                // The dialog is cancelable, so the back key reaches backKeyListener, which
                // finishes the activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                  .setTitle(R.string.DialogTitle_Info)
                                  .setCancelable(true);
                    TaxiApplication.flagPolling = 0;
                    String error="";
                    // Message choice: a polling error and a job error both show the generic error
                    // text, a rejection shows the rejected text, and a message sent with the first
                    // job replaces either job text.
                    if (pollingStatus.equals("error"))
                    	builder.setMessage(R.string.STR_MESSAGE_ERROR);
                    else
                    {
                    	if (JobStatus.equals("error"))
                        	builder.setMessage(R.string.STR_MESSAGE_ERROR);
                    	else
                    		builder.setMessage(R.string.STR_MESSAGE_REJECTED);
                    	
                    	// Wenn eine Meldung im Polling response wird sie ohne uebersetzung angezeigt!
                    	if(response.polling.jobs!=null && response.polling.jobs.get(0)!=null && response.polling.jobs.get(0).message!=null)
                    		builder.setMessage(response.polling.jobs.get(0).message);
                    }
    	    	
                OnClickListener taxiWebViewListener = new OnClickListener()
                {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                	Log.d(TAG,"WebButtonListener");

                    // Wir bauen die Url selbst zusammen
                    final String city = TaxiWaehlenActivity.this.getIntent().getStringExtra(PARAM_CITY);

                    // The search URL joins the first URL resource, the URL-encoded PARAM_CITY
                    // extra and the second URL resource in that order; encoding keeps spaces and
                    // special letters in the city name from splitting the URL.
                    StringBuilder builder = new StringBuilder(100);
                    builder.append(getText(R.string.TaxiSearch_Url_part1));
                    builder.append(Uri.encode(city));
                    builder.append(getText(R.string.TaxiSearch_Url_part2));

                    Uri taxiZentraleUri = Uri.parse(builder.toString());
                	
	                Log.d(TAG,"Uri="+taxiZentraleUri);

	                // NEW_TASK opens the viewer as its own task, and CLEAR_WHEN_TASK_RESET marks
	                // it for removal when the app's task is reset; this activity then finishes.
	                startActivity(new Intent(Intent.ACTION_VIEW, taxiZentraleUri)
	                		.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
	                		.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
            	
	                dialog.dismiss();
	                TaxiWaehlenActivity.this.finish();
                }
                };

        OnClickListener cancelButtonListener = new OnClickListener()
        {
        public void onClick(DialogInterface dialog, int whichButton)
        {
        	Log.d(TAG,"cancelButtonListener");
            dialog.dismiss();
            // Cancel goes back to the splash screen before finishing, instead of only closing this
            // screen.
            TaxiApplication.startSplashActivity(TaxiWaehlenActivity.this);
            TaxiWaehlenActivity.this.finish();
        }
        };

        OnCancelListener backKeyListener = new OnCancelListener()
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
                            .setOnCancelListener(backKeyListener).show();
	        }
            }
            else
            {
    			Log.d(TAG,"Polling not null");
				// Nach onPause gibt es keinen Handler mehr
				if (handler != null)
				{
					handler.postDelayed(new Runnable()
					{ public void run(){ doStartGetTaxis(); } }, 5000);
				}
            }
	    }

	}

	/**
	 * Verbindungsklasse, die die Liste der verfuegbaren Taxis anzeigt
	 */
    private class MyListAdapter extends BaseAdapter
    {
        /** Inflater, um aus der XML-Ressource ein View-Objekt zu machen */
        private LayoutInflater mInflater;

        /** Das letzte Ergebnis der Anfrage an den Server */
        public TaxiButtonResponse lastResult;
        
        /** Liefere die Anzahl der Elemente */
        @Override public int getCount()
        {
            // The list stays empty until lastResult holds a response with a taxi list; a null at
            // any level yields 0 rows.
            return (lastResult != null &&
                    lastResult.availableTaxis != null &&
                    lastResult.availableTaxis.taxis != null) ?
                    		lastResult.availableTaxis.taxis.size() : 0;
        }

        /** Liefere das i-te Element */
        @Override public Object getItem(int position)
        {
            // Returns the position itself rather than a taxi; getView reads the taxi from
            // lastResult directly.
            return position;
        }

        /** Liefere das i-te ID */
        @Override public long getItemId(int position)
        {
            return position;
        }
        
        /** Liefere die View zu einer bestimmten Position */
        @Override public View getView(int position, View convertView, ViewGroup parent)
        {
            // Generiere die View-Instanz, falls nicht vorhanden
            TwoLineListItem view = null;

            // A recycled row is reused when the ListView offers one; the inflater is fetched on
            // first need and then kept.
            if (convertView == null)
            {
                if (mInflater == null)
                {
                    mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }

                // Benutze ein Standard-Layout
                view = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            else
            {
                // Benutze das alte View-Objekt
                view = (TwoLineListItem) convertView;
            }

            final TextView line1 = view.getText1();
            final TextView line2 = view.getText2();

        	// The ListView only asks for positions below getCount, so lastResult and its taxi list
        	// are non-null here.
        	final TaxiButtonResponse.Taxi taxi = lastResult.availableTaxis.taxis.get(position);

            String format = getText(R.string.ListItem_SelectTaxi_Line1) + "";
        	String text = String.format(format, taxi.nickname);
            line1.setText(text);

	        // Fuer die Statuszeile zeigen wir die Entfernung des Taxis
	        if (taxi.distance < 1000)
	        {
	            // Distances under 1000 use the metre format with the raw value.
	            format = getText(R.string.ListItem_SelectTaxi_Line2_m) + "";
	            text = String.format(format, taxi.distance);
	        }
	        else
	        {
	        	// From 1000 upward the value is converted to kilometres as a float, e.g. 2500
	        	// becomes 2.5 in the kilometre format.
	        	float distance = taxi.distance / 1000.0f;
	            format = getText(R.string.ListItem_SelectTaxi_Line2_km) + "";
                text = String.format(format, distance);
	        }

            line2.setText(text);

        	return view;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
    }
}
