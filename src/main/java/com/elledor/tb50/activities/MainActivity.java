/*
 * Entry screen that, on every start, loads bundled app data and the stored dynamic options through
 * `DataManager`, then branches on the outcome. A failed options parse shows an error dialog whose
 * OK closes the activity. Status "active" opens a web address with the device id on the first run,
 * otherwise the splash screen, and finishes either way. "inactive" and "deprecated" show
 * `DataManager.strMessage` in a dialog whose OK finishes the activity.
 */
package com.elledor.tb50.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elledor.tb50.DataManager;
import com.elledor.tb50.R;
import com.elledor.tb50.Store;
import com.elledor.tb50.TaxiApplication;

public final class MainActivity extends Activity {
	
    /**
     * Base address opened once on first start, with the `add` and `deviceid` query parameters
     * appended.
     */
    private final String FirstStartUrl = "http://taxibutton.example/t.php";
    private final static String TAG = "Taxi-eng";


	@Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}
	
	@Override
	public void onPause() {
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
        
        Bundle extrasmap = getIntent().getExtras();
        if (extrasmap == null) {
        	Log.d(TAG, "extrasmap == null");
        }
        else {
        	int size = extrasmap.size();
        	Log.d(TAG, "Bundle Size" + size);
        }
        
        // Called for its side effect only; the returned instance is not kept here.
        TaxiApplication.getInstance(this);
	}
	
	/**
	 * Lets the anonymous dialog listeners below close this activity.
	 */
	public void finishMain() {
		
		finish();

	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Log.d(TAG, "In MainActivity onStart() ");
				
		final TaxiApplication myApplication =TaxiApplication.getInstance(this);
		// Order matters: bundled data is parsed first, then stored "dynoptions" (empty when never
		// saved), token and bundle details. Only then are the options parsed, and their result
		// picks the branch.
		DataManager.parseJSONURL(getApplicationContext(), R.raw.appdata);
		String jstring = myApplication.getSharedPreferences().getString("dynoptions", "");
		myApplication.datamanager.lookForRequestToken(getApplicationContext());
		myApplication.datamanager.gatherBundleInformation(getApplicationContext());
		boolean getOptions = myApplication.datamanager.parseWhiteLabelJSON(jstring);
		
		if (!getOptions)
		{
	    	AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
	    	alertDialog.setTitle("Es ist ein Fehler aufgetreten.");
	    	alertDialog.setMessage("Bitte beenden Sie die Anwendung.");
	        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			finishMain();
	    			return;
	    		}				    
	    	});
	    	alertDialog.show();
		}			
		else if (DataManager.strStatus.equals("active"))
		{
			myApplication.checkFavListCompatibility();
			Store store = myApplication.getStore();
		    // Wenn es der erste Start ist, dann URL aufrufen
	        if (store.FirstStartFlag != 1) {
	    		StringBuilder urlstringBuilder = new StringBuilder();
	    		urlstringBuilder.append(FirstStartUrl);
	    		urlstringBuilder.append("?add=1&deviceid=");
	    		urlstringBuilder.append(myApplication.getDeviceID());
	    		String urlstring =  urlstringBuilder.toString();
	    		Log.d(TAG, "FirstStartUrl: " + urlstring);
	    		
	             // jetzt das Flag setzen, dass wir es schon abgehakt haben!
	            store.FirstStartFlag = 1;
	            // The flag is persisted before leaving, so the next launch takes the splash
	            // branch.
	            myApplication.storeAppData();
	            Intent urlintent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlstring));
	            startActivity(urlintent);
	            finish();
	    	}
	    	else
	    	{
				// Starts the splash screen, hides it again through the application, then closes
				// this entry screen.
				TaxiApplication.startSplashActivity(MainActivity.this);
				myApplication.makeSplashInvisible();	
				finish();
				
	    	}
		}
		else if (DataManager.strStatus.equals("inactive"))
		{
	    	AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
	    	alertDialog.setTitle(R.string.DialogTitle_Info);
	    	alertDialog.setMessage(DataManager.strMessage);
	        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			finishMain();
	    			return;
	    		}				    
	    	});
	    	alertDialog.show();
		}
		else if (DataManager.strStatus.equals("deprecated"))
		{
	    	AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
	    	alertDialog.setTitle(R.string.DialogTitle_Info);
	    	alertDialog.setMessage(DataManager.strMessage);
	        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			finishMain();
	    			return;
	    		}				    
	    	});
	    	alertDialog.show();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Main onDestroy");
	}
}
