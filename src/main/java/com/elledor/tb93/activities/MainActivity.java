/*
 * Decides at start whether the app may run, then hands control on and closes itself. onStart loads
 * the bundled appdata JSON, gathers token and bundle information, then parses the white-label JSON
 * kept in the "dynoptions" preference. If parsing fails, an error dialog is shown whose button
 * finishes the activity. Otherwise DataManager.strStatus selects the path. "active" opens a
 * first-start web page once and persists a flag, or on later starts launches the splash screen;
 * both paths finish this activity. "inactive" and "deprecated" show strMessage in a dialog that
 * finishes on OK.
 */
package com.elledor.tb93.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elledor.tb93.DataManager;
import com.elledor.tb93.R;
import com.elledor.tb93.Store;
import com.elledor.tb93.TaxiApplication;

public final class MainActivity extends Activity {
	
	private static final String TAG = "Taxi-eng";
	
	/**
	 * Base address of the first-start page; the query adds add=1 and the device id.
	 */
	private final String FirstStartUrl = "http://taxi-app.example/t.php";
	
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
	
	/** Wird aufgerufen wenn die Activity erstellt wird. */
	/** Setzt den Status und zeigt die Hauptansicht an. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,"In MainActivity onCreate() ");
		
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Black);
		setContentView(R.layout.main);
		
		Bundle extrasmap = getIntent().getExtras();
		
		if (extrasmap == null) {
			Log.d(TAG, "extrasmap == null");
		} else {
			int size = extrasmap.size();
			Log.d(TAG, "Bundle Size" + size);
		}
		
		// Called for its effect of obtaining the application instance early; the return value is
		// discarded.
		TaxiApplication.getInstance(this);
		
	}
	
	/**
	 * Lets the dialog button listeners close this activity.
	 */
	public void finishMain() {
		finish();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG,"In MainActivity onStart() ");
		
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		DataManager.parseJSONURL(getApplicationContext(), R.raw.appdata);
		// Falls back to an empty string when no white-label options have been stored.
		String jstring = myApplication.getSharedPreferences().getString("dynoptions","");

		// Bundle Informationen werden immer ausgelesen
		myApplication.datamanager.lookForRequestToken(getApplicationContext());
		myApplication.datamanager.gatherBundleInformation(getApplicationContext());
		
		
		// Whitelabel JSON parsen
		if (!(myApplication.datamanager.parseWhiteLabelJSON(jstring))) {


			final AlertDialog alertDialog = new AlertDialog.Builder(this)
			.create();

			alertDialog.setTitle("Es ist ein Fehler aufgetreten.");
			alertDialog.setMessage("Bitte beenden Sie die Anwendung.");
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				
					finishMain();
				}
			});

			alertDialog.show();
			
			
			
		}
			else if (DataManager.strStatus.equals("active")) {
				myApplication.checkFavListCompatibility();

				Store store = myApplication.getStore();
				// Any value other than 1 counts as a first start. The flag is set and saved before
				// the browser is launched, so later starts take the splash branch.
				if(store.FirstStartFlag != 1){

					final String urlstring = FirstStartUrl + "?add=1&deviceid=" + myApplication.getDeviceID();
					Log.d(TAG, "FirstStartUrl: " + urlstring);
					store.FirstStartFlag = 1;				
					
					myApplication.storeAppData();
					
					
										
					// Webseite aufrufen im Default-Browser des Systems					
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlstring)));					
					// Beende die App
					finish();					
										
				}
				else {
					// Start der SplashActivity
					TaxiApplication.startSplashActivity(this);	
					
					// Called right after the splash activity is requested and before this activity
					// finishes.
					myApplication.makeSplashInvisible();
					
				finish();
				}
				
				
			}else if (DataManager.strStatus.equals("inactive")){
				// An inactive status blocks use: the server message is shown and OK closes the
				// activity.
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				
				
				alertDialog.setTitle(R.string.DialogTitle_Info);
				
				alertDialog.setMessage(DataManager.strMessage);
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finishMain();
						return;		
					}
				});
				
				alertDialog.show();
			} else if (DataManager.strStatus.equals("deprecated")) {
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				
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
		Log.d(TAG,"Main onDestroy");
		
		
	}
	

}
