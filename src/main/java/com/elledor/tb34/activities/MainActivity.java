/*
 * Start-up gate: each time it starts it loads app configuration and white-label options, then
 * decides where to go. If the options fail to parse, or the status is "inactive" or "deprecated",
 * a dialog shows and OK finishes the activity. On "active", the very first start opens a
 * registration URL with the device id in a browser, and later starts open the splash screen. Any
 * other status leaves this activity showing with nothing further done.
 */
package com.elledor.tb34.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elledor.tb34.DataManager;
import com.elledor.tb34.R;
import com.elledor.tb34.Store;
import com.elledor.tb34.TaxiApplication;

public final  class MainActivity extends Activity {


	/**
	 * Base address for the first-start request; the device id is appended as a query parameter.
	 */
	final private String FirstStartUrl = "http://firststart.example/t.php";
	private static final String TAG = "Taxi-eng";
	
	@Override
	public void onResume ()
	{
		super.onResume ();
		TaxiApplication.handleTopActivityResumed (this);
	}

	@Override
	public void onPause ()
	{
		super.onPause ();
		TaxiApplication.handleTopActivityPaused (this);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "In MainActivity onCreate() ");
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Black);
		setContentView(R.layout.main);

		// Extras are only logged, never read.
		Bundle extrasmap=getIntent().getExtras();
		if (extrasmap ==null){
			Log.d(TAG, "extrasmap == null");
		}
		else {
			int size=extrasmap.size();
			Log.d(TAG, "Bundle Size"+ size);
		}
		// The returned instance is discarded; the call is made only for whatever effect
		// getInstance has.
		TaxiApplication.getInstance (this);
	}
	/**
	 * Called from the dialog listeners to close this activity.
	 */
	public void finishMain (){
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "In MainActivity onStart() ");
		
		TaxiApplication myApplication = TaxiApplication.getInstance (this);

		// Das geht um Whitelabel..
		DataManager.parseJSONURL(this.getApplicationContext(),R.raw.appdata);

		// White-label options come from shared preferences under "dynoptions", with an empty
		// string when absent.
		String dynOptions = myApplication.getSharedPreferences().getString("dynoptions","");
		myApplication.datamanager.lookForRequestToken(this.getApplicationContext());
		myApplication.datamanager.gatherBundleInformation(this.getApplicationContext());
		// A false result means the options could not be used; the error dialog is the only exit.
		if (!myApplication.datamanager.parseWhiteLabelJSON(dynOptions)) {

			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Es ist ein Fehler aufgetreten.");
			alertDialog.setMessage("Bitte beenden Sie die Anwendung.");
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finishMain();
				}
			});
			alertDialog.show();

		} else {
			// strStatus and strMessage are static fields of DataManager read after the parse
			// above.
			if (DataManager.strStatus.equals("active")) {
				myApplication.checkFavListCompatibility ();	

				Store store = myApplication.getStore();
				// The flag is set to 1 and saved before the browser starts, so later starts take
				// the splash branch.
				if (store.FirstStartFlag != 1){
					String urlstring = FirstStartUrl + "?add=1&deviceid="+myApplication.getDeviceID();
					Log.d(TAG, "FirstStartUrl: "+urlstring);
					store.FirstStartFlag = 1;
					myApplication.storeAppData();
					startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse(urlstring)));
					finish ();
				}else {
					// Splash is started, and makeSplashInvisible is called before this activity
					// finishes.
					TaxiApplication.startSplashActivity (this);
					myApplication.makeSplashInvisible();
					finish ();
				}


			}
			else if (DataManager.strStatus.equals("inactive")) {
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
			else if (DataManager.strStatus.equals("deprecated")) {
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
	protected void onDestroy () {
		super.onDestroy();
		Log.d(TAG, "Main onDestroy");
	}
}
