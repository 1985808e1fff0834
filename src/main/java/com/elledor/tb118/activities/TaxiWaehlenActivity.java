/*
 * Keeps a pending taxi order alive on screen by polling the service every five seconds and
 * reacting to each reply in handleGetTaxis. The Handler field is the shared switch: onResume
 * creates it and fires the first request, and onPause removes pending callbacks and nulls it, so
 * no further poll is scheduled while the screen is hidden. An open job status schedules the next
 * doStartGetTaxis. "accepted" hands the first provider to startCallTaxi. "error" and "rejected"
 * end in a dialog offering a web search or a return to the splash screen. The back key does not
 * finish the activity; it sets TaxiApplication.flagPolling and moves the task to the background,
 * and onResume reads that flag.
 */
package com.elledor.tb118.activities;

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

import com.elledor.tb118.DataManager;
import com.elledor.tb118.R;
import com.elledor.tb118.Store;
import com.elledor.tb118.TaxiApplication;
import com.elledor.tb118.service.TaxiButtonResponse;

import java.util.Date;

public class TaxiWaehlenActivity extends Activity implements AdapterView.OnItemClickListener {
    private static final String TAG = "Taxi";
    
    public static final String PARAM_CITY = "city";	// (String) Name der beauftragten Zentrale
	public static final String PARAM_TIME = "time"; // (long) Ist-Zeit der Bestellung (ab nun)

    private Handler handler;						// Handler für die periodische Verschickung der Polling-Request
    private MyListAdapter mListAdapter;				// Interface-Verbinder
    private ListView waehlenLV;						// List-View für die verfügbaren Taxis

    @Override
    public void onResume() {
            super.onResume();
            TaxiApplication.handleTopActivityResumed(this);
            // A fresh Handler on each resume; onPause nulls it so no new poll is scheduled. A
            // callback already posted is removed there, and a reply still in flight then finds
            // handler null and stops the chain.
            handler=new Handler();			// Handler erzeugen, Request absetzen

            // Each resume issues a request at once instead of waiting for a 5 second delay, so a
            // returning user sees a current status immediately.
            doStartGetTaxis();				// Starte Polling
            // In this file flagPolling is set to 1 only by the back-key dialog; resetting it here
            // shows the please-wait notice once per return from the background.
            if(TaxiApplication.flagPolling==1){			// Kontextsensitiver Text, abhängig von der Aufrufart
              TaxiApplication.flagPolling=0;
              TextView tv= ((TextView) findViewById(R.id.Taxi_waehlen_text));
              tv.setText(R.string.NOTICE_PLEASEWAIT);
            }
    }
    @Override
    public void onPause() {
        super.onPause();
        TaxiApplication.handleTopActivityPaused(this);

        // Drops any 5 second poll already posted; without it, a queued Runnable would still start
        // a request while the activity is paused.
        if(handler!=null) handler.removeCallbacksAndMessages(null);
        handler=null;							// Handler zurücksetzen, um periodische Anforderungen zu unterbinden

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.taxi_waehlen);	
        setTheme(android.R.style.Theme_Black); 
        
        mListAdapter = new MyListAdapter();		// ListView Adapter für die verfügbaren Taxis
        waehlenLV = (ListView) findViewById(R.id.taxi_waehlen_list);
        waehlenLV.setAdapter(mListAdapter);
        waehlenLV.setOnItemClickListener(this);
    }
    
    // -- Ankopplung der View -----------------------------------------------------------------------

    // Diese Klasse bindet die ResultSet in die View-Darstellung
    private class MyListAdapter extends BaseAdapter {
        private LayoutInflater mInflater; // Verbinder für das Layout

        /**
         * Only getCount checks this for null; getView reads it unguarded and relies on ListView
         * asking for rows only when the count is above zero.
         */
        public TaxiButtonResponse lastResult;	// Resultset

        public int getCount() {
            // A missing result, availableTaxis or taxi list gives a count of 0, so the list stays
            // empty and getView is never called.
            return ((lastResult != null && lastResult.availableTaxis!=null && lastResult.availableTaxis.taxis!=null) ? lastResult.availableTaxis.taxis.size() : 0);
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView represents the "template" view. We need to inflate it.
            final TwoLineListItem view;
            // A recycled row is reused as is; the inflater is looked up once, on the first row
            // that has to be inflated.
            if (convertView==null) {
                if (mInflater==null)	// Erzeuge Layout-Verbinder
                    mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // diese Rückgabe ist ein erzeugtes Layout mit zwei Textzeilen
                view = (TwoLineListItem) mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            } else {
                view = (TwoLineListItem) convertView;
            }
            // View-Text-Verbinder
            TextView line1=view.getText1();
            TextView line2=view.getText2();

            // Setze Text für die erste Zeile
            TaxiButtonResponse.Taxi t = lastResult.availableTaxis.taxis.get(position);
            String fmt = getText(R.string.ListItem_SelectTaxi_Line1).toString();
            String text=String.format(fmt, t.nickname);
            line1.setText(text);

            // Setze Text für die zweite Zeile
            if(t.distance<1000)						// m-Format
            {
            	fmt = getText(R.string.ListItem_SelectTaxi_Line2_m).toString();
            	text=String.format(fmt, t.distance);
            }
            else									// km-Format
            {   float dist;
            	dist=t.distance/1000F;
            	fmt = getText(R.string.ListItem_SelectTaxi_Line2_km).toString();
            	text=String.format(fmt, dist);
            }
            line2.setText(text);
            
            return view;
        }
    }
    
	// -- Action-Handler Eventlistener --------------------------------------------
    
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) // in der ListView wurde ein Item angeclickt
    {
    }
    
    // -- Taxi Auswahl Handler ---------------------------------------------------------
    
    // Diese Methode überschreibt die Aktivität der 'Zurück'-Taste
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
          if (keyCode == KeyEvent.KEYCODE_BACK) { 		// diese Taste wurde gedrückt
        	  Log.d(TAG, "moveTasktoBack");
        	  {
        		  
        		  	AlertDialog.Builder builder = 
        		  		  	new AlertDialog.Builder(TaxiWaehlenActivity.this)
        		  		  	  .setTitle(R.string.TITLE_READINESS)
        		  		  	  .setCancelable(false)
        		  		  	  .setMessage(R.string.MESSAGE_ALARMIFREADY);
        		  		DialogInterface.OnClickListener taxiWebViewListener =
      		  			  new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,	int which) {
								Log.d(TAG, "taxiWebViewListener");
					            dialog.dismiss();
					            // Marks that the user left while the order is still open, so
					            // onResume shows the please-wait text. moveTaskToBack(true) hides
					            // the whole task without finishing it, and onPause then stops
					            // polling until the next resume.
					            TaxiApplication.flagPolling=1;
					            moveTaskToBack(true);
							}
        		  		  	};
        		  		  	
        		  		
        		  		DialogInterface.OnClickListener cancelButtonListener = 
        		  		  new DialogInterface.OnClickListener() {
        		  				  	
							public void onClick(DialogInterface dialog, int which) {
								Log.d(TAG, "cancelButtonListener");
							}
        		  		};

        		  		DialogInterface.OnCancelListener backKeyListener =
        		  		  new DialogInterface.OnCancelListener() {
        		  				public void onCancel(DialogInterface dialog) {
        		  					Log.d(TAG, "backKeyListener");
        		  				}
        		  		};

        		  		builder.setPositiveButton(R.string.Button_OK, taxiWebViewListener)
								
								.setOnCancelListener(backKeyListener)
								.show();

        	  }
        	  // Returning true consumes the key, so the default back handling, which would finish
        	  // the activity, never runs.
        	  return true;									// Aktion wurde abgearbeitet
          } 
          else												// andere Tasten wie üblich abarbeiten
        	  return super.onKeyDown(keyCode, event);
    }
    

	// -- Taxi Auswahl Handler ---------------------------------------------------------
	// Diese Methode wird periodisch aufgerufen, sie stößt die Serviceanfrage an
    private void doStartGetTaxis() {
        TaxiApplication myApplication = TaxiApplication.getInstance(this);
        myApplication.startGetTaxis(this);			// Handler zur Verbindung mit der Serviceebene
    }
	// handleGetTaxis wird nach Ende der Serviceanfrage aufgerufen
    public void handleGetTaxis(final TaxiButtonResponse taxibuttonResults) {
    	TaxiApplication myApplication = TaxiApplication.getInstance(this);
    	 	
    	// A null reply only deletes the request token: no retry is scheduled and no dialog is
    	// shown, so the screen stays as it was.
    	if(taxibuttonResults!=null){ 			// Holle erfolgreich was zurück?
     		if(taxibuttonResults.polling!=null)	// Polling Antwort erkannt
     		{
     			String strPollingStatus = taxibuttonResults.polling.status;

 				
 				String strJobStatus="";
 				// Only the first job of an "ok" reply is examined. If the reply is "ok" but the
 				// job list is empty, strJobStatus stays "", and nothing below fires: no repoll and
 				// no dialog.
 				if(strPollingStatus.equals("ok") ){
 					if(taxibuttonResults.polling.jobs!=null  && taxibuttonResults.polling.jobs.size()>0)	// Es wurde ein Jobstatus mitgesendet
 					{
 						strJobStatus=taxibuttonResults.polling.jobs.get(0).jobstatus;
		 				// A null provider list selects the no-taxis notice; any non-null list,
		 				// even an empty one, selects the with-taxis notice.
		 				if(taxibuttonResults.polling.jobs.get(0).providers ==null)   // Es gibt keine Provider, also keine Taxis
		 				{
		 					TextView tv= ((TextView) findViewById(R.id.Taxi_waehlen_text));
		 					String fmt = getText(R.string.Notice_SelectTaxi_TaxiCallPending_NO_TAXIS).toString();
		 					String tmp = String.format("" + fmt);
		 					tv.setText(tmp);
		 				}
		 				else	// Es sind grundsätzliche Taxis da
		 				{
		 					TextView tv= ((TextView) findViewById(R.id.Taxi_waehlen_text));
		 					String fmt = getText(R.string.Notice_SelectTaxi_TaxiCallPending_WITH_TAXIS).toString();
		 					String tmp = String.format("" + fmt);
		 					tv.setText(tmp);	

		 				}
		 				// Text für die Abwartezeit
		 				if(TaxiApplication.flagPolling==1){
		 		              TextView tv= ((TextView) findViewById(R.id.Taxi_waehlen_text));
		 		              tv.setText(R.string.NOTICE_PLEASEWAIT);
		 		            }
		 				// If the activity is paused, the reply is dropped here entirely. That
		 				// includes an "accepted" or "error" result, which will be fetched again by
		 				// the request that onResume sends.
		 				if(handler==null) return;		// Ausstieg im State --Pause--
	 	 				// Every status other than error, accepted or rejected counts as still
	 	 				// open, including unknown strings. A null status skips the repoll and is
	 	 				// turned into "error" further down.
	 	 				if(strJobStatus!=null && !strJobStatus.equals("error")  && !strJobStatus.equals("accepted")  && !strJobStatus.equals("rejected"))							// Auftrag noch offen
	 	 				{
	 	 					handler.postDelayed(new Runnable() { 					// Diese Welle nach 5 sec wiederholen
	 	 			 			public void run() {
	 	 			 				doStartGetTaxis();		// Hole nun den Status einer oder mehrerer Taxen
	 	 			 				}
	 	 			 			}, 5000);				// Delay ist 5 Sek.
	 	 					return;
	 	 				}

	 	 				// Reached only for a final or null job status, so the progress indicator
	 	 				// is hidden before the outcome is shown.
	 	 				View progress = findViewById(R.id.Taxi_waehlen_progress);
	 	 				if (progress != null) {
	 	 					progress.setVisibility(View.GONE);
	 	 				}

	 	 				if(strJobStatus!=null && strJobStatus.equals("accepted"))	// Auftrag wurde angenommen
	 	 				{
	 	 					// On acceptance the token is deleted and a Store.Taxi is built from
	 	 					// the first provider of the first job. That taxi is handed to
	 	 					// startCallTaxi, and the flag is cleared so a later resume shows no
	 	 					// please-wait text.
	 	 					DataManager.deleteRequestToken(this);
	 	 					Store.Taxi callTaxi = new Store.Taxi();
	 	 					callTaxi.nickId = "";
	 	 					callTaxi.nickName = taxibuttonResults.polling.jobs.get(0).providers.get(0).name;
	 	 					callTaxi.phone = taxibuttonResults.polling.jobs.get(0).providers.get(0).phone;
	 	 					callTaxi.icon = taxibuttonResults.polling.jobs.get(0).providers.get(0).icon;
	 	 					long time = System.currentTimeMillis();
	 	 					// getLongExtra returns the current time computed above when the caller
	 	 					// passed no PARAM_TIME extra.
	 	 					time = getIntent().getLongExtra(PARAM_TIME, time);
	 	 					callTaxi.lastTour = new Date(time);
	 	 					myApplication.startCallTaxi(this, callTaxi);
	 	 					TaxiApplication.flagPolling=0;
	 	 					return;
	 	 				}
		 			}
 					else {
 		            	Log.d(TAG,"Job error");
 		            }
 				}
 				// A null job status is handled as an error. When the polling status is not "ok",
 				// strJobStatus is still "", so the polling status alone decides. A polling status
 				// other than "ok" or "error" shows nothing and schedules nothing.
 				if(strJobStatus==null)  strJobStatus= new String("error");
 	 			if ( strPollingStatus.equals("error") || strJobStatus.equals("rejected") || strJobStatus.equals("error"))
 	 			{
 	 				
 	 				
 	 				DataManager.deleteRequestToken(this);
 	 		        AlertDialog.Builder builder; 
 	 		        builder = new AlertDialog.Builder(TaxiWaehlenActivity.this)
 	 	            	.setTitle(R.string.DialogTitle_Info)
 	 	            	.setCancelable(true);

 					// Erzeuge Meldungsanzeige
 		            TaxiApplication.flagPolling=0;
 		            String strErr = new String("");
 		            // A polling error or a job error gives the generic error text, and "rejected"
 		            // gives the rejected text. For both job cases, a message sent in the first job
 		            // replaces that text.
 		            if ( strPollingStatus.equals("error"))
 		            	strErr = new String(getString(R.string.STR_MESSAGE_ERROR));
 		            else
 		            {
 		            	if(strJobStatus.equals("error"))
 		            		strErr = new String(getString(R.string.STR_MESSAGE_ERROR));
 		            	 else 
 		 	        		strErr = new String(getString(R.string.STR_MESSAGE_REJECTED));	
 		 	            if(taxibuttonResults.polling.jobs!=null && taxibuttonResults.polling.jobs.get(0)!=null && taxibuttonResults.polling.jobs.get(0).message!= null)
 		        	      strErr = taxibuttonResults.polling.jobs.get(0).message;
 		            }
 		            
 		            builder.setMessage(strErr);
 		                     
 			        DialogInterface.OnClickListener taxiWebViewListener =
 		      		  new DialogInterface.OnClickListener() {
 		      		  				public void onClick(DialogInterface dialog, int which) {
 		      		  					 Log.d(TAG, "WebButtonListener");
 		      		  					 // The search address is the first URL resource, then the
 		      		  					 // URI-encoded city from the intent, then the second URL
 		      		  					 // resource. It is opened in a new task, and this activity
 		      		  					 // finishes.
 		      		  					 String city= getIntent().getStringExtra(PARAM_CITY);
 		      		  					 StringBuilder strUrl = new StringBuilder(100);
 		      		  					 strUrl.append(getText(R.string.TaxiSearch_Url_part1));
 		      		  					 strUrl.append(Uri.encode(city));
 		      		  					 strUrl.append(getText(R.string.TaxiSearch_Url_part2));
 		      		  					 Uri taxiZentraleUri = Uri.parse(strUrl.toString());
 		      		  					 Log.d(TAG, "Uri="+taxiZentraleUri);
 		      		  	                 
 		      		  					 startActivity(new Intent(Intent.ACTION_VIEW, taxiZentraleUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
		      		  	                 
 		      		  					dialog.dismiss();
 		      		  					finish();
 		      		  				}
 		      		  };
 		      		  		
 		      		DialogInterface.OnClickListener cancelButtonListener = 
 		      		  new DialogInterface.OnClickListener() {
 		      		  				public void onClick(DialogInterface dialog, int which) {
 		      		  				Log.d(TAG, "cancelButtonListener");
 		      		  				dialog.dismiss();
 		      		  				// Cancel returns to the splash activity and finishes this one,
 		      		  				// so the order screen is not left on the back stack.
 		      		  				TaxiApplication.startSplashActivity(TaxiWaehlenActivity.this);
 		      		  				finish();
 				  		      		  				}
 		      		  };

 		      		// This dialog is cancelable, so a back press cancels it. Cancelling only
 		      		// closes the activity, with no search and no splash screen.
 		      		DialogInterface.OnCancelListener backKeyListener =
 		      		  new DialogInterface.OnCancelListener() {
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
     		else 					// taxibuttonResults.polling==null
     		{
     			// A reply without a polling section is retried after 5 seconds, unless the
     			// activity is paused (handler null). Nothing else in the screen changes.
     			Log.d(TAG,"Polling not null");
     			if(handler!=null)		// Ausstieg im State --Pause--
     			handler.postDelayed(new Runnable() { 					// Diese Welle nach 5 sec wiederholen
		 			 			public void run() {
		 			 				doStartGetTaxis();		// Hole nun den Status einer oder mehrerer Taxen
		 			 				}
		 			 			}, 5000);
     		}
    	}
    	else
    	{
    		Log.d(TAG,"No response");
    		// Without a reply the stored request token is discarded, so the order is not polled
    		// again from this screen.
    		DataManager.deleteRequestToken(this); 
    	}
    }

}
