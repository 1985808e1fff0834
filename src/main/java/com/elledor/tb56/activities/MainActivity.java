/*
 * Entry activity that, on every start, loads the app configuration and then routes by its status.
 * onStart parses the bundled appdata resource, looks for a request token, collects bundle
 * information and parses the stored "dynoptions" JSON. If that parse fails, a dialog asks the user
 * to quit; otherwise DataManager.strStatus decides the path. With "active", the first launch opens
 * a web page in the browser with the device id and marks the start as done, while later launches
 * start the splash screen; "inactive" and "deprecated" show DataManager.strMessage in a dialog
 * whose OK closes the activity.
 */
package com.elledor.tb56.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elledor.tb56.DataManager;
import com.elledor.tb56.R;
import com.elledor.tb56.Store;
import com.elledor.tb56.TaxiApplication;

public final class MainActivity extends Activity {

	private static final String	 	TAG = "Taxi-eng";
	/**
	 * Base address for the first-start page; the device id is appended as a query parameter in
	 * onStart.
	 */
	private final String FirstStartUrl = "http://taxiapp.example/t.php";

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

	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,"In MainActivity onCreate() ");
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Black);
		setContentView(R.layout.main);
		
		// Log the extras the app was started with
		Bundle extrasmap = getIntent().getExtras();
		if(extrasmap == null) {
			Log.d(TAG,"extrasmap == null");
		}
		else {
			int size = extrasmap.size();
			Log.d(TAG,"Bundle Size" + size);
		}
		
		// The returned instance is not kept here; onStart fetches it again.
		TaxiApplication.getInstance(this);
		
	}
	
	/**
	 * Lets the anonymous dialog listeners close this activity.
	 */
	public void finishMain() {
		finish();
	}
	
	@Override
	public void onStart() {

		super.onStart();
		Log.d(TAG,"In MainActivity onStart() ");

		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		
		// Extract data from the appdata resource
		DataManager.parseJSONURL(getApplicationContext(),R.raw.appdata);
		
		// Stored dynamic options and request token
		String jstring = myApplication.getSharedPreferences().getString("dynoptions", "");
		// The stored options are read before the token lookup and bundle collection, and parsed
		// only after both.
		myApplication.datamanager.lookForRequestToken(getApplicationContext());
		
		// Collect bundle information
		myApplication.datamanager.gatherBundleInformation(getApplicationContext());
		
		// Parse white label data stored in jstring
		if(!myApplication.datamanager.parseWhiteLabelJSON(jstring)) {
			// Parse failure shows a fixed German error dialog, and its OK button finishes the
			// activity.
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Es ist ein Fehler aufgetreten.");
			alertDialog.setMessage("Bitte beenden Sie die Anwendung.");
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finishMain(); 
				}
			});
			alertDialog.show();
		}
		else {
			// A status other than the three handled values shows nothing and leaves this activity
			// open.
			if(DataManager.strStatus.equals("active")) {
				// check favourite list compatibility
				myApplication.checkFavListCompatibility();
				
				Store store = myApplication.getStore();
				// Check, if flag is set to handle additional first start stuff?
				if(store.FirstStartFlag!=1) {
					// For device id abc this builds FirstStartUrl + "?add=1&deviceid=abc".
					String urlstring = FirstStartUrl + "?add=1&deviceid=" + myApplication.getDeviceID();
					Log.d(TAG,"FirstStartUrl: " + urlstring);
					// Set flag, so this won't happen next time
					store.FirstStartFlag = 1;
					// The flag is saved before the browser opens, so the next start takes the
					// splash path.
					myApplication.storeAppData();
					// Open system browser and redirect to url, start via intent
					startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(urlstring))); 
					finish();
				}
				else {
					// Finishing right after starting the splash keeps this routing screen out of
					// the back stack.
					TaxiApplication.startSplashActivity(this);
					myApplication.makeSplashInvisible();
					finish();
				}
			}
			else if(DataManager.strStatus.equals("inactive")) {
				// show alert with description as message

				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle(R.string.DialogTitle_Info);
				alertDialog.setMessage(DataManager.strMessage);
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finishMain(); 
					}
				});
				alertDialog.show();
			}
			else if(DataManager.strStatus.equals("deprecated")) {
				// show alert with description as message
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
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
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG,"Main onDestroy");
	}
	
}
