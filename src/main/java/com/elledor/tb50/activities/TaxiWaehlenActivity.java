/*
 * Shows the progress of a pending taxi request and polls the server for its status every five
 * seconds while the screen is in the foreground. onResume creates a Handler and asks
 * TaxiApplication to fetch the job state. The response arrives in handleGetTaxis, which does one
 * of three things: schedules the next poll on that Handler, passes an accepted job's provider to
 * TaxiApplication.startCallTaxi, or shows an error dialog that offers a web search for a taxi
 * centre. onPause clears the Handler, and handleGetTaxis treats a null Handler as the signal to
 * stop polling. The static TaxiApplication.flagPolling is set when the user sends the screen to
 * the background with the back key, and it makes the status text read "please wait" on return.
 */
package com.elledor.tb50.activities;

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

import com.elledor.tb50.DataManager;
import com.elledor.tb50.R;
import com.elledor.tb50.Store.Taxi;
import com.elledor.tb50.TaxiApplication;
import com.elledor.tb50.service.TaxiButtonResponse;

import java.util.Date;

public class TaxiWaehlenActivity extends Activity implements
  OnItemClickListener {
  private static final String TAG = "Taxi";
  private ListView waehlenLV;
  private MyListAdapter mListAdapter;
  /**
   * Non-null only between onResume and onPause; pending polls are posted on it, so nulling it in
   * onPause is what halts the poll loop.
   */
  private Handler handler;
  
  /**
   * Intent extra keys: the city is URL-encoded into the taxi-centre search link, and the time in
   * epoch milliseconds becomes the called taxi's lastTour, defaulting to now.
   */
  public static final String PARAM_CITY = "city";
  public static final String PARAM_TIME = "time";
  
  @Override
  public void onResume() {
	  super.onResume();
      TaxiApplication.handleTopActivityResumed(this);
      
      // A fresh Handler on each resume, because onPause discards the old one; the first poll
      // starts at once rather than after five seconds.
      handler = new Handler();
      doStartGetTaxis();
      // Only the back-key dialog sets this to 1, so the wait notice appears once after returning
      // from the background and the flag is cleared.
      if(TaxiApplication.flagPolling==1) {
    	  TaxiApplication.flagPolling=0;
    	  
    	  TextView text = (TextView)findViewById(R.id.Taxi_waehlen_text);
		  text.setText(R.string.NOTICE_PLEASEWAIT);
	  }
  }
  @Override
  public void onPause() {
      super.onPause();
      TaxiApplication.handleTopActivityPaused(this);
      
      // Drops any queued five-second poll; a response still in flight then finds handler null and
      // does not reschedule.
      handler.removeCallbacksAndMessages(null);
      handler = null;
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
  	super.onCreate(savedInstanceState);
  	this.setContentView(R.layout.taxi_waehlen);
	this.setTheme(android.R.style.Theme_Black);
  	mListAdapter = new MyListAdapter();
  	waehlenLV = (ListView)findViewById(R.id.taxi_waehlen_list);
  	waehlenLV.setAdapter(mListAdapter);
  	waehlenLV.setOnItemClickListener(this);
  	
  }
  
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
  	// Back is consumed by returning true, so the activity is not finished. The dialog cannot be
  	// dismissed by back or by an outside touch. Its OK button sends the whole task to the
  	// background and keeps this activity alive, marking flagPolling for the next resume.
  	if ((keyCode == KeyEvent.KEYCODE_BACK)) {
  		Log.d(TAG,"moveTasktoBack");
		   
  		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		   OnClickListener taxiWebViewListener = new OnClickListener() {
		     public void onClick(DialogInterface dialog, int which) { 
		    	 Log.d(TAG,"taxiWebViewListener");
		    	 dialog.dismiss(); 
		    	 TaxiApplication.flagPolling = 1;
		    	 moveTaskToBack(true);
		     }
		   };
		   
		   OnClickListener cancelButtonListener = new OnClickListener() {
	    	 public void onClick(DialogInterface dialog, int which) {
	    		 Log.d(TAG,"cancelButtonListener");
		     }
		    };
		    
		    OnCancelListener backKeyListener = new OnCancelListener() {
	            public void onCancel(DialogInterface dialog) {
	             Log.d(TAG,"backKeyListener");
		    }
		   };
		   
		   builder.setTitle(R.string.TITLE_READINESS)
		   .setCancelable(false)
			  .setMessage(R.string.MESSAGE_ALARMIFREADY)
			  .setPositiveButton(R.string.Button_OK, taxiWebViewListener)
			  .setOnCancelListener(backKeyListener)
			  .show();
  		
            return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  /**
   * Asks TaxiApplication to fetch the job state; handleGetTaxis in this class is the method that
   * takes a TaxiButtonResponse.
   */
  private void doStartGetTaxis() {
      TaxiApplication myApplication = TaxiApplication.getInstance(this);
      myApplication.startGetTaxis(this);
  }

  /**
   * Dispatches on one poll response. Null means no response: the request token is dropped and
   * nothing is rescheduled. A null polling part just polls again. With status "ok" and at least
   * one job, only the first job counts. There, "accepted" starts the call, "error", "rejected" or
   * null ends in the info dialog, and any other job status polls again in five seconds. Status
   * "error" also ends in the dialog. Status "ok" with no jobs, or any other status, ends with
   * nothing shown and no further poll.
   */
  public void handleGetTaxis(TaxiButtonResponse result) {
      TaxiApplication myApplication = TaxiApplication.getInstance(this);

      if(result == null) {
    	  Log.d(TAG,"No response");
          DataManager.deleteRequestToken(this);
	      return;
      } else if (result.polling != null) {
    	  String status = result.polling.status;
    	  String jobstatus = new String("");
    	  if(status.equals("ok")) {
    		  if(result.polling.jobs != null && result.polling.jobs.size() > 0) {
    			  jobstatus = result.polling.jobs.get(0).jobstatus;
    		      
    			  String str = "";
    			  // The notice only reflects whether the first job already lists providers; the
    			  // flagPolling check right after overwrites it.
    			  if(result.polling.jobs.get(0).providers == null) {
    				  TextView text = (TextView)findViewById(R.id.Taxi_waehlen_text);
    				  str += getText(R.string.Notice_SelectTaxi_TaxiCallPending_NO_TAXIS);
    				  str = String.format(str);
    				  text.setText(str);    			  
    			  }
    			  else {
    				  TextView text = (TextView)findViewById(R.id.Taxi_waehlen_text);
    				  str += getText(R.string.Notice_SelectTaxi_TaxiCallPending_WITH_TAXIS);
    				  str = String.format(str);
    				  text.setText(str);
    				  
    			  }
    			  
    			  if(TaxiApplication.flagPolling==1) {
    		    	  
    				  TextView text = (TextView)findViewById(R.id.Taxi_waehlen_text);
    		    	  text.setText(R.string.NOTICE_PLEASEWAIT );
    			  }
    			  
    			  // handler can be null if we are no longer the current activity
    			  if(handler == null) {
    				  return;
    			  }

    			  // These job states end polling, so the progress indicator is hidden; a null
    			  // jobstatus is treated like "error" further down.
    			  if(jobstatus == null || jobstatus.equals("error") || jobstatus.equals("accepted") || jobstatus.equals("rejected")) {
    				  View progress = findViewById(R.id.Taxi_waehlen_progress);
    	              if(progress != null) {
    	                  progress.setVisibility(View.GONE);
    	              }
    			  
    				  if((jobstatus != null) && jobstatus.equals("accepted")) {
    			  
    					  // The request is finished, so its token is dropped; the first provider
    					  // of the first job becomes the taxi to call, with an empty nickId.
    					  DataManager.deleteRequestToken(this);
    			  
	    			  Taxi callTaxi = new Taxi();
	    			  callTaxi.nickId = "";
    	              callTaxi.nickName = result.polling.jobs.get(0).providers.get(0).name;
    	              callTaxi.phone = result.polling.jobs.get(0).providers.get(0).phone;
    	              callTaxi.icon = result.polling.jobs.get(0).providers.get(0).icon;
    	              long theTime = System.currentTimeMillis();
    	              // The PARAM_TIME extra replaces the current time only when the intent
    	              // carries it.
    	              theTime = getIntent().getLongExtra(PARAM_TIME, theTime);
    	              callTaxi.lastTour = new Date(theTime);
    	              myApplication.startCallTaxi(this, callTaxi);
    	              TaxiApplication.flagPolling=0;
    	              return;
    			  }
    			  
    		      } else {
    		    	  // onPause removes this runnable if it is still pending, so no delayed poll
    		    	  // outlives a pause.
    		    	  handler.postDelayed(new Runnable() {
    	                  public void run() {
    	                      doStartGetTaxis();
    	                  }}, 5000);
    		    	  return;
    		      }
    		  } else {
    			  // jobstatus stays "" here, so the error check below does not match and the
    			  // method ends without a dialog or another poll.
    			  Log.d(TAG,"Job error");
    		  }
    	  }
    	  
    	  // Only a null first-job status arrives here as null; mapping it to "error" routes it
    	  // into the error dialog.
    	  if(jobstatus == null) {
    		  jobstatus = new String("error");
    	  }
    	  
    	  // Entweder externe Suche oder error
			  if(status.equals("error") || jobstatus.equals("rejected") || jobstatus.equals("error")) {
			      // Both a top-level error and a failed or rejected job end the request: the token
			      // is dropped, flagPolling is cleared and a cancelable dialog is shown.
			      DataManager.deleteRequestToken(this);
				  AlertDialog.Builder infoBox = new AlertDialog.Builder(this).setTitle(R.string.DialogTitle_Info).setCancelable(true);;
	    		  TaxiApplication.flagPolling = 0;
	    		  if(status.equals("error")) {
	    			  infoBox.setMessage(R.string.STR_MESSAGE_ERROR);
	    		  }
	    		  else {
	    			  if(jobstatus.equals("error")) {
	    				  infoBox.setMessage(R.string.STR_MESSAGE_ERROR);
	    			  }
	    			  else {
	    				  infoBox.setMessage(R.string.STR_MESSAGE_REJECTED); 
	    			  }
	    			  // A message from the server on the first job replaces the generic text, but
	    			  // only for job-level outcomes; a top-level "error" status always shows
	    			  // STR_MESSAGE_ERROR.
	    			  if(result.polling.jobs != null && result.polling.jobs.get(0) != null && result.polling.jobs.get(0).message != null) {
	    				  infoBox.setMessage(result.polling.jobs.get(0).message);
	    			  }
	    		  }
	    		  OnClickListener taxiWebViewListener = new OnClickListener() {
				      public void onClick(DialogInterface dialog, int which) {
				    	 Log.d(TAG,"WebButtonListener");
				    	 // The link is the two URL string resources with the URL-encoded city
				    	 // between them, so a city "Bad Homburg" is inserted as "Bad%20Homburg".
				    	 // The browser opens as a new task and this screen finishes.
				    	 String city = getIntent().getStringExtra(PARAM_CITY);
				    	 StringBuilder uri = new StringBuilder(100);
				    	 uri.append(getText(R.string.TaxiSearch_Url_part1));
				    	 uri.append(Uri.encode(city));
				    	 uri.append(getText(R.string.TaxiSearch_Url_part2));
				    	 Uri taxiZentraleUri = Uri.parse(uri.toString());
				    	 Log.d(TAG,"Uri="+taxiZentraleUri.toString());
				    	 startActivity(new Intent(Intent.ACTION_VIEW,taxiZentraleUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
						 dialog.dismiss(); 
					     finish();
				      }
				    };
				    
				    OnClickListener cancelButtonListener = new OnClickListener() {
			    		public void onClick(DialogInterface dialog, int which) {
			    			Log.d(TAG,"cancelButtonListener");
			    			dialog.dismiss();
			    			// Cancel returns to the splash screen, while backing out of the dialog
			    			// only finishes this screen.
			    			TaxiApplication.startSplashActivity(TaxiWaehlenActivity.this);
			    			finish();
			    		}
				    };
				    
				    OnCancelListener backKeyListener = new OnCancelListener() {
			            public void onCancel(DialogInterface dialog) {
			             Log.d(TAG,"backKeyListener");
			             dialog.dismiss();
			             finish(); 
				    }
				   };
	    		  
	    		  infoBox
	    		  .setNegativeButton(R.string.Button_Cancel, cancelButtonListener)
	    		  .setPositiveButton(R.string.Button_TaxiCentre, taxiWebViewListener)
	    		  .setOnCancelListener(backKeyListener)
	    		  .show();
	    		  return;
	    	  }
	      } else {
	    	  // Reached when polling is null; polls again after five seconds unless the activity
	    	  // has been paused.
	    	  Log.d(TAG,"Polling not null");
	    	  // handler can be null if we are no longer the current activity
	    	  if(handler == null) {
	    		  return;
	    	  }
	    	  handler.postDelayed(new Runnable() {
	    		  public void run() {
	    			  doStartGetTaxis();
	    		  }}, 5000);
	    	  return;
	      }
  }
  
  /**
   * The adapter for the list of available taxis.
   */
  private class MyListAdapter extends BaseAdapter {
      private LayoutInflater mInflater;

      /**
       * The response whose available taxis are listed.
       */
      public TaxiButtonResponse lastResult;
      
      public MyListAdapter() {
      }
      
      @Override
      public int getCount() {
      	// Any level of lastResult may be null, and each null gives an empty list instead of an
      	// exception.
      	if(lastResult == null) {
      		return 0;
      	}
      	if (lastResult.availableTaxis == null) {
              return 0;
          }
          if (lastResult.availableTaxis.taxis == null) {
              return 0;
          }
          return lastResult.availableTaxis.taxis.size();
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
      public View getView(int position, View convertView, ViewGroup parent)  {
          // Rows reuse convertView when one is given; the inflater is fetched once, on first need.
          TwoLineListItem listItem = null;
          if(convertView == null) {
              if(mInflater == null) {
                  mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
              }
              listItem = (TwoLineListItem)mInflater.inflate(
                      android.R.layout.simple_list_item_2, parent, false);
          } else {
              listItem = (TwoLineListItem)convertView;
          }

          TextView text1 = listItem.getText1();
          TextView text2 = listItem.getText2();
          
          // A row is only requested for a position below getCount, which is non-zero only when
          // lastResult and its taxi list are non-null.
          TaxiButtonResponse.Taxi currTaxi = lastResult.availableTaxis.taxis.get(position);
          String str = TaxiWaehlenActivity.this.getText(R.string.ListItem_SelectTaxi_Line1).toString();
          str = String.format(str, currTaxi.nickname);
          text1.setText(str);

          // Distances under 1000 use the metre format unchanged. Larger ones are divided by 1000
          // as a float, so 2500 becomes 2.5 under the kilometre format.
          if(currTaxi.distance<1000) {
        	  str = TaxiWaehlenActivity.this.getText(R.string.ListItem_SelectTaxi_Line2_m).toString();
        	  str = String.format(str, currTaxi.distance);
          }
          else {
        	  float fDistance = (float)currTaxi.distance / 1000;
          	  str = TaxiWaehlenActivity.this.getText(R.string.ListItem_SelectTaxi_Line2_km).toString();
          	  str = String.format(str, fDistance);
          }
          text2.setText(str);

          return listItem;
      }
  }
  
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

  }

}
