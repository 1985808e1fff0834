/*
 * Starts the app. On each onStart it parses the bundled appdata JSON, looks for a request token,
 * gathers bundle information and parses the stored "dynoptions" white-label JSON. If parsing
 * fails, an error dialog is shown whose OK button closes the activity. Otherwise the server status
 * set by DataManager decides the path. "active" leads on to a first-start web page or the splash
 * screen. "inactive" or "deprecated" show the server's message in a dialog whose OK button closes
 * the activity. Any other status leaves this activity open with no further action.
 */
package com.elledor.tb116.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elledor.tb116.DataManager;
import com.elledor.tb116.R;
import com.elledor.tb116.Store;
import com.elledor.tb116.TaxiApplication;

/**
 * App Start Activity
 */
public final class MainActivity extends Activity
{
	private static final String TAG = "Taxi-eng";
	private final String FirstStartUrl = "http://taxiapp.example/t.php";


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
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "In MainActivity onCreate() ");
		
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Black);
		setContentView(R.layout.main);
		
		
		// The launch intent's extras are only logged; nothing later reads them.
		Bundle extrasmap = this.getIntent().getExtras();
		if(extrasmap == null) {Log.d(TAG, "extrasmap == null");} 
		else {
			int size = extrasmap.size();
			Log.d(TAG, "Bundle Size" + String.valueOf(size));
		}
		
		
		TaxiApplication.getInstance(this);
		
	}
	
	
	/**
	 * Called by the anonymous dialog listeners so that pressing OK closes this activity.
	 */
	public void finishMain() {
		finish();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		Log.d(TAG, "In MainActivity onStart() ");
		
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		
		//Vor jedem Start der App wird die appdata JSON geparsed:
		DataManager.parseJSONURL(this.getApplicationContext(), R.raw.appdata);
		
		// A missing "dynoptions" preference yields an empty string, which is passed unchanged to
		// parseWhiteLabelJSON below.
		String jstring = myApplication.getSharedPreferences().getString("dynoptions", "");
		
		// Look and extract the requestToken
		myApplication.datamanager.lookForRequestToken(this.getApplicationContext());

		myApplication.datamanager.gatherBundleInformation(this.getApplicationContext());
			
		
		// A false result means the white-label data could not be used, so the status branches are
		// skipped and only the error dialog appears.
		if(myApplication.datamanager.parseWhiteLabelJSON(jstring) == false ) {
						
			final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Es ist ein Fehler aufgetreten.");
            alertDialog.setMessage("Bitte beenden Sie die Anwendung.");
               
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
		                
		                public void onClick(DialogInterface dialog, int which) {
		                	finishMain();
		                }
		            });
		                
		            alertDialog.show();    
		      
			
		} else {
			//The status of the server is active, so we proceed the init process.
			if ( DataManager.strStatus.equals("active") )
			{ 
					myApplication.checkFavListCompatibility();
					
				
					Store store  = myApplication.getStore();
					
					// Any FirstStartFlag value other than 1 counts as a first start.
					if(store.FirstStartFlag != 1) {
										
					
						 // The first-start request adds add=1 and the device id as query
						 // parameters.
						 String urlstring = FirstStartUrl + "?add=1&deviceid=" + myApplication.getDeviceID();
						 Log.d(TAG,"FirstStartUrl: " + urlstring );
						 // The flag is set and stored before the browser is launched, so every
						 // later start takes the splash branch.
						 store.FirstStartFlag = 1;
						 myApplication.storeAppData();
						 
						 Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(urlstring));
				         startActivity(myIntent);
				         finish();		
					
					
					 } else {
								
							// Starts the splash activity, calls makeSplashInvisible on the
							// application, and then closes this activity.
							TaxiApplication.startSplashActivity(this);
							myApplication.makeSplashInvisible();
							finish();
					 }
					
					
					
					
			}
			else if ( DataManager.strStatus.equals("inactive"))
			{
				// The dialog text comes from DataManager.strMessage, so the server supplies what
				// the user reads.
				final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	            alertDialog.setTitle(R.string.DialogTitle_Info);
	            alertDialog.setMessage(DataManager.strMessage);
	               
	            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			                
			                public void onClick(DialogInterface dialog, int which) {
			                	finishMain();
			                }
			            });
			                
			            alertDialog.show();    
			      
				
			} else if ( DataManager.strStatus.equals("deprecated"))
			{
				
					final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				
		            alertDialog.setTitle(R.string.DialogTitle_Info);
		            alertDialog.setMessage(DataManager.strMessage);
		               
		            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				                
				                public void onClick(DialogInterface dialog, int which) {
				                	finishMain();
				                	
				                }
				            });
				                
				            alertDialog.show();    
				        
			}
		}
		
		
		
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG, "Main onDestroy");
	}

	
}
