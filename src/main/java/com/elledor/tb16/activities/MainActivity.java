/*
 * Entry screen that checks the app's configuration status in onStart and either leaves for another
 * screen or shows a dialog. It loads app data from a raw resource and passes the stored
 * "dynoptions" JSON to the application's data manager. If parsing fails, an error dialog appears.
 * If the status is "active", the first launch opens the first-start page in a browser and later
 * launches start the splash screen. If the status is "inactive" or "deprecated", a dialog shows
 * DataManager.strMessage. Each dialog's OK button finishes the activity, and any other status
 * leaves the screen open.
 */
package com.elledor.tb16.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elledor.tb16.DataManager;
import com.elledor.tb16.R;
import com.elledor.tb16.Store;
import com.elledor.tb16.TaxiApplication;

public final class MainActivity extends Activity {
	private static final String TAG = "Taxi-eng";
	/**
	 * Base address for the first-start request; onStart appends the device id as a query
	 * parameter.
	 */
	private final String FirstStartUrl = "http://firststart.example/t.php";

	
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

		//Gather Bundle Extra Data

		Bundle extrasmap = this.getIntent().getExtras();
		if (extrasmap == null)
			Log.d(TAG, "extrasmap == null");
		else {
			int size = extrasmap.size();
			Log.d(TAG, "Bundle Size" + size);
		}

		TaxiApplication.getInstance(this);
	}

	/**
	 * Lets the anonymous dialog listeners close the activity.
	 */
	public void finishMain(){
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();

		Log.d(TAG, "In MainActivity onStart() ");

		final TaxiApplication myApplication = TaxiApplication.getInstance(this);

		DataManager.parseJSONURL(getApplicationContext(), R.raw.appdata);

		// If "dynoptions" was never stored, the empty default string is what parseWhiteLabelJSON
		// receives.
		String jstring = myApplication.getSharedPreferences().getString("dynoptions","");
		myApplication.datamanager.lookForRequestToken(getApplicationContext());
		myApplication.datamanager.gatherBundleInformation(getApplicationContext());
		// On parse failure a fixed error dialog is shown, and its OK button finishes the activity.
		if(!myApplication.datamanager.parseWhiteLabelJSON(jstring)){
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
		else if (DataManager.strStatus.equals("active"))
		{
			// Runs before the store is read, so the first-start check sees the store after this
			// call.
			myApplication.checkFavListCompatibility();
			final Store store = myApplication.getStore();
			if(store.FirstStartFlag != 1)
			{
				final String urlstring = FirstStartUrl+"?add=1&deviceid=" + myApplication.getDeviceID();
				Log.d(TAG,"FirstStartUrl: "+urlstring);
				// The flag is set and saved before the browser opens, so the next launch takes the
				// splash branch.
				store.FirstStartFlag = 1;
				myApplication.storeAppData();
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlstring)));
				finish();
			}else{
				TaxiApplication.startSplashActivity(this);
				myApplication.makeSplashInvisible();
				finish();
			}
		} 
		//Code für Status Inactive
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
		//Code für Status deprecated
		else if (DataManager.strStatus.equals("deprecated")){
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Main onDestroy");
	}
}
