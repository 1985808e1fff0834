/*
 * Shows the progress of a taxi request and reacts to each polling answer. onResume asks
 * TaxiApplication to start a request with this activity, and handleGetTaxis evaluates an answer.
 * While the job is open it posts a new request every 5 seconds on the Handler. The Handler exists
 * only between onResume and onPause, so a null Handler ends the polling loop while the screen is
 * hidden. The static TaxiApplication.flagPolling is set when the user sends the app to the
 * background with Back, and is cleared on resume or when the job ends. An accepted job leads to a
 * call of its first provider, while an error or rejection opens a dialog offering a taxi-centre
 * web search.
 */
package com.elledor.tb109.activities;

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

import com.elledor.tb109.DataManager;
import com.elledor.tb109.R;
import com.elledor.tb109.Store;
import com.elledor.tb109.TaxiApplication;
import com.elledor.tb109.service.TaxiButtonResponse;

import java.util.Date;

/*
 * Activity zur Anzeige der Taxisuche in Form einer Liste.
 * Nimmt zwei Parameter an. (Ort, Zeit)
 */
public class TaxiWaehlenActivity extends Activity implements AdapterView.OnItemClickListener
{
    /**
     * Intent extra keys: PARAM_CITY holds the city inserted into the taxi-centre search URL, and
     * PARAM_TIME holds a time in milliseconds used as the called taxi's last tour.
     */
    public static final String PARAM_CITY   = "city";
    public static final String PARAM_TIME   = "time";
 
    private static final String TAG         = "Taxi";
    private ListView            waehlenLV;
    private MyListAdapter       mListAdapter;
    
    /**
     * Created in onResume and nulled in onPause; handleGetTaxis schedules the next poll only while
     * it is non-null, so polling stops while the activity is paused.
     */
    private Handler handler;
    
    @Override
	public void onResume()
	{
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
		handler = new Handler();
        
        // Each resume starts a fresh request, which also restarts polling after onPause broke the
        // loop.
        doStartGetTaxis();
        // A flag of 1 means the user left via Back while the request was running; clearing it here
        // and showing the wait notice marks the return.
        if(TaxiApplication.flagPolling == 1){
			TaxiApplication.flagPolling = 0;
			((TextView) findViewById(R.id.Taxi_waehlen_text)).setText(R.string.NOTICE_PLEASEWAIT);
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
		handler = null;
	}
	

    /*
     * Hier wird die Ui erzeugt und die Initialisierung gemacht.
     */    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taxi_waehlen);
        setTheme(android.R.style.Theme_Black);
       
        // Adapter erzeugen und zuweisen
        mListAdapter = new MyListAdapter();
        waehlenLV = (ListView) findViewById(R.id.taxi_waehlen_list);
        waehlenLV.setAdapter(mListAdapter);
        waehlenLV.setOnItemClickListener(this);
		
    }
    
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        boolean status = false;
        // Back does not close the screen: a non-cancelable readiness dialog is shown instead, and
        // its OK button sends the whole task to the background with flagPolling set, so the
        // activity stays alive.
        if (keyCode ==  KeyEvent.KEYCODE_BACK ) {
            Log.d(TAG, "moveTasktoBack");
        	AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.TITLE_READINESS)
        															   .setCancelable(false)
        															   .setMessage(R.string.MESSAGE_ALARMIFREADY);
        	
        	DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, "taxiWebViewListener");
                    dialog.dismiss();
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
            
            // Returning true consumes the key, so the framework does not finish the activity.
            status = true;
          }
        else
          {
            status =  super.onKeyDown(keyCode, event);
          }

        return(status);
      }

    /*
     * Startet die Abfrage der Taxis.
     */
    private void doStartGetTaxis() {
        TaxiApplication myApplication = TaxiApplication.getInstance(this);
        myApplication.startGetTaxis(this);       
    }
    
    /*
     * Wenn das Polling durchgefuehrt wurde kommen wir in diese Methode.
     * Wenn ein bestimmter Status zurueckgemeldet wurde, dann wird mithilfe eines Timers wieder
     * ein Polling durchgefuehrt. Bei Annahme wird das Taxi angerufen, bei Fehler oder
     * Ablehnung wird ein Dialog angezeigt.
     */
    public void handleGetTaxis(TaxiButtonResponse response) {
    	TaxiApplication myApplication = TaxiApplication.getInstance(this);
    	// Three top-level cases: no response deletes the request token and stops; a response
    	// without a polling part is retried after 5 seconds; otherwise the job status decides
    	// between polling again, calling the taxi or showing the error dialog.
    	if (response != null) {
    		if(response.polling != null){
    			String status = response.polling.status;
    			// Stays empty when status is not "ok" or there are no jobs; only the first job of
    			// the list is ever evaluated.
    			String jobstatus = "";
    			if (status.equals("ok")) {
    				if(response.polling.jobs != null && response.polling.jobs.size() > 0){
    					jobstatus = response.polling.jobs.get(0).jobstatus;
    					
    					// Update die in der Oberfläche angezeigten Elemente
    					if(response.polling.jobs.get(0).providers == null){
	    					// A null providers list shows the no-taxis notice; any non-null list,
	    					// even an empty one, shows the with-taxis notice in the else branch.
	    					TextView tv = (TextView)findViewById(R.id.Taxi_waehlen_text);
	    					String text = String.format(""+ getText(R.string.Notice_SelectTaxi_TaxiCallPending_NO_TAXIS));
	    					tv.setText(text);
    					}
    					else{
    						TextView tv = (TextView)findViewById(R.id.Taxi_waehlen_text);
	    					String text = String.format(""+ getText(R.string.Notice_SelectTaxi_TaxiCallPending_WITH_TAXIS));
	    					tv.setText(text);
    					}
    					
    					// While the user has sent the task to the background, the wait notice
    					// overrides the provider notice.
    					if(TaxiApplication.flagPolling == 1){
    						((TextView)findViewById(R.id.Taxi_waehlen_text)).setText(R.string.NOTICE_PLEASEWAIT);
    					}
    					// After onPause the handler is gone, so neither a new poll nor a call or
    					// dialog follows.
    					if (handler == null)
    						return;
    					
    					// Any status other than the three final ones schedules the next request in
    					// 5000 ms; a null status falls through and is treated as an error below.
    					if (jobstatus != null && !jobstatus.equals("error")
    							&& !jobstatus.equals("accepted") && !jobstatus.equals("rejected")) {
    						// Async-Modus, Polling per Timer
    						handler.postDelayed(new Runnable() {
    							public void run() {
    								doStartGetTaxis();
    							}
    						}, 5000); // ms
    						return; 
    					}
    					
    					/*
    					 * Hier wird nur die ProgressBar angehalten.
    					 */
    					View progress = findViewById(R.id.Taxi_waehlen_progress);
    					if(progress != null)
    						progress.setVisibility(View.GONE);
    					
    					// An accepted job without a provider cannot be called and is handled as
    					// "error".
    					if (jobstatus != null && jobstatus.equals("accepted")
    							&& (response.polling.jobs.get(0).providers == null || response.polling.jobs.get(0).providers.isEmpty())) {
    						// Example: status "accepted" with providers [] becomes "error", which
    						// skips the call below, where providers.get(0) is needed, and opens
    						// the error dialog instead.
    						jobstatus = "error";
    					}

    					// Taxi gefunden?
    					if (jobstatus != null && jobstatus.equals("accepted")) {
    						// Fahrt ist bestellt; Request-Token loeschen
    						DataManager.deleteRequestToken(this);
    						
    						// The taxi to call is built from the first provider only.
    						Store.Taxi callTaxi = new Store.Taxi();
    						callTaxi.nickId = "";
    						callTaxi.nickName = response.polling.jobs.get(0).providers.get(0).name;
    						callTaxi.phone = response.polling.jobs.get(0).providers.get(0).phone;
    						callTaxi.icon = response.polling.jobs.get(0).providers.get(0).icon;
    						long time = System.currentTimeMillis();
    						// The time passed as PARAM_TIME becomes lastTour; without the extra
    						// the current time is used.
    						time = getIntent().getLongExtra(PARAM_TIME, time);
    						callTaxi.lastTour = new Date(time);

    						// flagPolling is cleared and the method returns, so the error dialog
    						// below is never reached after a call.
    						myApplication.startCallTaxi(this, callTaxi);
    						TaxiApplication.flagPolling = 0;
    						return;
    					}	
    				}
    				else {
    					Log.d(TAG, "Job error");
    				}    					
				}
				
				// A job without a status counts as an error, so it ends with the dialog instead of
				// polling.
				if(jobstatus == null){
					jobstatus = new String("error");
				}
				
				// Bei Fehler oder Ablehnung wird ein Dialog mit Hinweis angezeigt.
				if (status.equals("error") || jobstatus.equals("rejected") || jobstatus.equals("error") ) {
					// A final failure discards the request token and clears flagPolling, just as
					// the accepted path ends the request.
					DataManager.deleteRequestToken(this);
					AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.DialogTitle_Info)
							   .setCancelable(true);
					TaxiApplication.flagPolling = 0;
					String newLine = new String("");
					
					// A polling status of "error" shows the generic message; for a job error or
					// rejection the first job's own message, if present, replaces the default
					// text.
					if(status.equals("error")){
						builder.setMessage(R.string.STR_MESSAGE_ERROR);
					}
					else {
						if(jobstatus.equals("error")){
							builder.setMessage(R.string.STR_MESSAGE_ERROR);
						}
						else{
							builder.setMessage(R.string.STR_MESSAGE_REJECTED);
						}
						
						// Meldung vom Server hat Vorrang
						if (response.polling.jobs != null
								&& response.polling.jobs.get(0) != null
								&& response.polling.jobs.get(0).message != null) {
							builder.setMessage(response.polling.jobs.get(0).message);
						}
					}
					
					DialogInterface.OnClickListener taxiWebViewListener = new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    Log.d(TAG, "WebButtonListener");
		                    // The URL is the city extra, URI-encoded, between two string
		                    // resources; for example "Bad Homburg" is inserted as "Bad%20Homburg".
		                    String searchtext = TaxiWaehlenActivity.this.getIntent().getStringExtra(TaxiWaehlenActivity.PARAM_CITY);
		                    // Uri aus Resourcen holen
		                    StringBuilder sb = new StringBuilder(100);
		                    sb.append(TaxiWaehlenActivity.this.getText(R.string.TaxiSearch_Url_part1));
		                    sb.append(Uri.encode(searchtext));
		                    sb.append(TaxiWaehlenActivity.this.getText(R.string.TaxiSearch_Url_part2));
		                    Uri taxiZentraleUri = Uri.parse(sb.toString());
		                    Log.d(TAG, "Uri=" + taxiZentraleUri);
		                    
		                    /*
		                     * Button "Taxizentrale" ruft den Standardbrowser auf
		                     */
		                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, taxiZentraleUri).addFlags(
		                                    Intent.FLAG_ACTIVITY_NEW_TASK |
		                                    Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		                    // The browser opens in a new task and this activity finishes, so
		                    // returning from the browser does not land on the ended request.
		                    TaxiWaehlenActivity.this.startActivity(launchBrowser);	                    
		                    
		                    dialog.dismiss();
		                     TaxiWaehlenActivity.this.finish();
		                }
		            };
		            
		            DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    Log.d(TAG, "cancelButtonListener");
		                    dialog.dismiss();
		                    // Cancel returns to the splash screen; dismissing the cancelable
		                    // dialog with Back only finishes this activity.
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
		            
		            builder.setNegativeButton(R.string.Button_Cancel, cancelButtonListener)
		                   .setPositiveButton(R.string.Button_TaxiCentre, taxiWebViewListener)
		                   .setOnCancelListener(backKeyListener)
		                   .show(); 
				}
    		}
    		else{
    			Log.d(TAG, "Polling not null");
    			// Same handler check as above: a pause ends the retry loop.
    			if (handler == null)
					return;
				handler.postDelayed(new Runnable() {
					public void run() {
						doStartGetTaxis();
    				} 
    			}, 5000); // ms
    		}
        }
    	else {
    		Log.d(TAG, "No response");
    		// With no response at all the request token is dropped and no further poll is
    		// scheduled.
    		DataManager.deleteRequestToken(this);
    	}
	}
    
    
    /*
     * Fuer die Darstellung der Anzeige der erhaltenen Daten wird der Adapter benutzt.
     */
    private class MyListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;        // inflater needed to instantiate layouts from XML
        /**
         * Source of the rows; getCount reports zero rows for a null result or a missing taxi list,
         * so getView is only asked for positions that exist.
         */
        public TaxiButtonResponse lastResult;
        
        public int getCount() {
            if( lastResult != null && lastResult.availableTaxis != null && lastResult.availableTaxis.taxis != null )
            	return lastResult.availableTaxis.taxis.size();
            
        	return 0;
        }

        public Object getItem(int position) {
            // The position itself serves as both item and id.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Erzeugt View und setzt Inhalt
         */
        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
            TwoLineListItem view;
            // Reuses a recycled row; the inflater is fetched on first need and kept for later
            // rows.
            if (convertView == null) {
                if (mInflater == null) {
                    mInflater = (LayoutInflater)TaxiWaehlenActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }
                view = (TwoLineListItem)mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            } else {
                view = (TwoLineListItem) convertView;
            }

            TextView line1 = view.getText1();
            TextView line2 = view.getText2();
           
            TaxiButtonResponse.Taxi taxi = lastResult.availableTaxis.taxis.get(position);
            String fmt, text;
            
            // Erste Zeile: Name vom Taxi
            fmt = getText(R.string.ListItem_SelectTaxi_Line1).toString();
            text = String.format(fmt, taxi.nickname);
            line1.setText(text);
            // Zweite Zeile: Entfernung
            if( taxi.distance < 1000 ) {
            	fmt = getText(R.string.ListItem_SelectTaxi_Line2_m).toString();
            	text = String.format(fmt, taxi.distance);
            }
            else {
            	float km = taxi.distance / 1000f;
            	fmt = getText(R.string.ListItem_SelectTaxi_Line2_km).toString();
            	text = String.format(fmt, km);
            }
            line2.setText(text);
            
            return view;
        }
    }

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	}
}
