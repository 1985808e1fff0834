/*
 * Acts as the start-up screen, deciding from loaded configuration whether the app may run. onStart
 * parses the bundled appdata resource, reads the stored "dynoptions" JSON, asks the DataManager
 * for a request token and bundle information, then parses the white-label JSON. A failed parse, or
 * a status of "inactive" or "deprecated", shows a dialog whose OK ends this activity through
 * finishMain. With status "active" the first launch opens the first-start page in a browser and
 * records that; later launches start the splash screen instead.
 */
package com.elledor.tb121.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elledor.tb121.DataManager;
import com.elledor.tb121.R;
import com.elledor.tb121.Store;
import com.elledor.tb121.TaxiApplication;

/**
 * Main Taxi Activity
 */

public final class MainActivity extends Activity {

	// Debugging
	private static final String TAG = "Taxi-eng";
	/**
	 * Base address; onStart appends the query with add=1 and the device ID.
	 */
	private final String FirstStartUrl = "http://firststart.example/t.php";

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override  
	public void onResume() {  
		super.onResume();  
		TaxiApplication.handleTopActivityResumed(this); 
	} 
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override  
	public void onPause() {  
		super.onPause();  
		TaxiApplication.handleTopActivityPaused(this);  
	} 

	/** 
	 * Called when Activity is first initialized
	 * Loads R.Layout.main view
	 */	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG,"In MainActivity onCreate() ");
        super.onCreate(savedInstanceState);
		
        // Set to Black Theme
        setTheme(android.R.style.Theme_Black);
        
        // Set the main View
        setContentView(R.layout.main);
        
        // The launch extras are only logged, not used.
        Bundle extrasmap = getIntent().getExtras();
        if (extrasmap == null) {
        	Log.d(TAG,"extrasmap == null");
        } else {
            int size = extrasmap.size();
        	Log.d(TAG,"Bundle Size" + size);
        	
        }
        
        TaxiApplication myApplication = TaxiApplication.getInstance(this);
    
    }
    
    /**
     * Lets the dialog click listeners, which are anonymous classes, end this activity.
     */
    public void finishMain() {
		finish();
    }
	
    @Override
    public void onStart()
    {
    	super.onStart();
    	Log.d(TAG,"In MainActivity onStart() ");
    
    	TaxiApplication myApplication = TaxiApplication.getInstance(this);
    	
    	
    	// The bundled appdata resource is parsed before the stored options are read and parsed.
    	DataManager.parseJSONURL(getApplicationContext(), R.raw.appdata);
                
    	SharedPreferences config = myApplication.getSharedPreferences();
    	// A missing "dynoptions" key yields an empty string, which is passed to
    	// parseWhiteLabelJSON as is.
    	String jstring = config.getString("dynoptions", "");
    	myApplication.datamanager.lookForRequestToken(getApplicationContext());
    	myApplication.datamanager.gatherBundleInformation(getApplicationContext());
                
    	// A false result shows a fixed German dialog telling the user that an error occurred and
    	// asking them to quit the app.
    	if (!myApplication.datamanager.parseWhiteLabelJSON(jstring)) {
    		/* Something went wrong */
    		AlertDialog alertDialog;
    		alertDialog = new AlertDialog.Builder(this).create();
    		alertDialog.setTitle("Es ist ein Fehler aufgetreten.");
    		alertDialog.setMessage("Bitte beenden Sie die Anwendung.");
    		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				finishMain();
    				return;
    	        } }); 
    		alertDialog.show();
    	} else if (DataManager.strStatus.equals("active")) {
    			myApplication.checkFavListCompatibility(); 
                
    			Store store = myApplication.getStore();

    			// On first start, open the first-start URL in the browser
    			if (store.FirstStartFlag != 1) {
                	String first_properties = "?";
                
	                first_properties += "add=1";
	                first_properties += "&deviceid=" + myApplication.getDeviceID();
	                // For a device ID "abc" the result is the base address followed by
	                // "?add=1&deviceid=abc".
	                String urlstring = FirstStartUrl + first_properties;
	                Log.d(TAG,"FirstStartUrl: " + urlstring);

	                store.FirstStartFlag = 1;
	                myApplication.storeAppData();

    				Intent it = new Intent(Intent.ACTION_VIEW,
	        		Uri.parse(urlstring));
	        		startActivity(it);
	        		finish();
    			} else {
                	
	        		// The splash screen is started and this activity finishes, so it does not
	        		// remain on the back stack.
	        		TaxiApplication.startSplashActivity(this);
	        		myApplication.makeSplashInvisible();
	        		finish();
    			}
    	} else if (DataManager.strStatus.equals("inactive")) {
    		AlertDialog alertDialog;
    		alertDialog = new AlertDialog.Builder(this).create();
    		alertDialog.setTitle(R.string.DialogTitle_Info);
    		// The dialog shows the message text that DataManager supplies with the status.
    		alertDialog.setMessage(DataManager.strMessage);
    		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				finishMain();
    				return;
    	        } }); 
    		alertDialog.show();
    	} else if (DataManager.strStatus.equals("deprecated")) {
    		AlertDialog alertDialog;
 			alertDialog = new AlertDialog.Builder(this).create();
 			alertDialog.setTitle(R.string.DialogTitle_Info);
 			alertDialog.setMessage(DataManager.strMessage);
 			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
 				public void onClick(DialogInterface dialog, int which) {
 					finishMain();
 					return;
 	        } }); 
    		alertDialog.show();
    	}
    		
    
    }

    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        Log.d(TAG,"Main onDestroy");
    }
}
