/*
 * Entry activity that decides at each start what the app shows next. onCreate only logs the launch
 * extras and makes sure the TaxiApplication instance exists. The real work is in onStart: it loads
 * the bundled app data, reads the stored dynoptions string, looks for a request token, gathers
 * bundle information and parses the white-label settings. If parsing fails, or the DataManager
 * status is inactive or deprecated, a dialog appears whose OK button closes the activity. If the
 * status is active, either the first-start page or the splash screen opens and the activity
 * finishes.
 */
package com.elledor.tb30.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elledor.tb30.DataManager;
import com.elledor.tb30.R;
import com.elledor.tb30.Store;
import com.elledor.tb30.TaxiApplication;

/**
 * The application entry point. Loads the local app data, checks the template status
 * and either shows a message, opens the first start page or starts the splash screen.
 */
public final class MainActivity extends Activity {
	/**
	 * Page opened on the first active start, with the device id added as a query parameter.
	 */
	private final String FirstStartUrl = "http://taxi-app.example/t.php";
	private static final String TAG = "Taxi-eng";
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		TaxiApplication.handleTopActivityResumed(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		TaxiApplication.handleTopActivityPaused(this);
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "In MainActivity onCreate() ");
    	super.onCreate(savedInstanceState);

        setTheme(android.R.style.Theme_Black);
        setContentView(R.layout.main);

   	 	// get the intent bundle 
  	    Bundle extrasmap = getIntent().getExtras();
        
	    // The extras are only logged; nothing below depends on them.
	    if(extrasmap == null)
	    {
	    	Log.d(TAG, "extrasmap == null");
	    }
	    else
	    {
	    	int size = extrasmap.size();
	    	Log.d(TAG, "Bundle Size" + size);
	    }
        // Called only for its effect; the returned object is not used here.
        TaxiApplication.getInstance(this);
              
    }//end OnCreate
    
    /**
     * Lets the dialog button handlers close this activity.
     */
    public void finishMain()
    {
    	finish();
    }
    
    @Override
    public void onStart(){
    	super.onStart();
    	
        Log.d(TAG, "In MainActivity onStart() ");

    	final TaxiApplication myApplication = TaxiApplication.getInstance(this);    
               
		// The bundled raw appdata resource is parsed on every start, before the stored options are
		// read.
		DataManager.parseJSONURL(getApplicationContext(), R.raw.appdata);
		// Reads the options saved in the shared preferences under dynoptions; a missing key yields
		// the given default.
		String jstring = myApplication.getSharedPreferences().getString("dynoptions", "");
		// lookForRequestToken 
		myApplication.datamanager.lookForRequestToken(getApplicationContext());
		// gatherBundleInformation
		myApplication.datamanager.gatherBundleInformation(getApplicationContext());
        // A false result means the white-label settings could not be parsed, and the user only
        // gets an error dialog whose OK button ends the activity.
        if (!myApplication.datamanager.parseWhiteLabelJSON(jstring))
        {
        	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Es ist ein Fehler aufgetreten.");
            alertDialog.setMessage("Bitte beenden Sie die Anwendung.");
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	
            	finishMain();
            }});
            alertDialog.show(); 
        }//endif parseWhiteLabelJSON
        else {
        
    	// display message 
    	if (DataManager.strStatus.equals("active")) {
    	        {   		
    	        	
    	    		// when we have active we can set the list compatible
    	    		myApplication.checkFavListCompatibility();

    		//only one time send the data 
    	    		Store store = myApplication.getStore();
    	    		
    	    		// verify if this is our first start
    	    		if(store.FirstStartFlag != 1)
    	    		{   	    			
    	    			String urlstring = FirstStartUrl + "?add=1&deviceid=" + myApplication.getDeviceID();
    	    			Log.d(TAG, "FirstStartUrl: " + urlstring);
    	    			store.FirstStartFlag = 1;//prevent multiple calls
    	    			// Stored before leaving, so the flag set above is written before the
    	    			// activity finishes.
    	    			myApplication.storeAppData();
    	    			// The page opens in whatever app handles ACTION_VIEW for the URL, and this
    	    			// activity then finishes.
    	    			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlstring)));
    	    			finish();
    	    			
    	    		}
    	    		else 
    	    		{
    	    			// Later starts go to the splash screen through TaxiApplication;
    	    			// makeSplashInvisible is called right after, before this activity
    	    			// finishes.
    	    			TaxiApplication.startSplashActivity(this);
    	    							
    	    			myApplication.makeSplashInvisible();
	    			   // finish our main activity
    	    			finish();
    	    		}
    	        }
    		}
    			
    		else if (DataManager.strStatus.equals("inactive")) {
    			// Inactive and deprecated both show DataManager.strMessage and close on OK; any
    			// status other than these and active leaves the activity open with no dialog.
    			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        	    alertDialog.setTitle(R.string.DialogTitle_Info);
        	    alertDialog.setMessage(DataManager.strMessage);        	    
        	    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int which) {
        	    				
        	    	// exit
        	    	finishMain();
        	    }});
        	    alertDialog.show();
    		}//endif template status inactive
    			
    		else if (DataManager.strStatus.equals("deprecated"))  {  
    			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    			alertDialog.setTitle(R.string.DialogTitle_Info);
    			alertDialog.setMessage(DataManager.strMessage);        	    
        	    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int which) {
        	    		
        	    	// exit
        	    	finishMain();
        	    }});      	           	  
    			
        	    alertDialog.show();  
    		}//endif template status deprecated
    			
    		// display message end
		
        }
    }
  
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Log.d(TAG, "Main onDestroy");
	}

}
