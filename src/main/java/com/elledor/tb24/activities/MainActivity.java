package com.elledor.tb24.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elledor.tb24.DataManager;
import com.elledor.tb24.R;
import com.elledor.tb24.Store;
import com.elledor.tb24.TaxiApplication;

/*
 * This is the main activity of the TaxiBestellen Android Application.  All the upfront
 * preparation, data loading etc is performed in this activity. If all the data initialisation is successful
 * then this activity starts the splash activity.
 * Once loading of splash activity is complete this activity is finished.
 * Once the main screen activity starts this activity finishes
 */
public final class MainActivity extends Activity {

	private static final String TAG = "Taxi-eng";
	/**
	 * The first-start query string is appended to this base in onStart.
	 */
	private final String FirstStartUrl = "http://taxibutton.example/t.php";


	@Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}


	@Override
	public void onCreate(final Bundle savedInstanceState) {
		Log.d(TAG, "In MainActivity onCreate() ");
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Black);
		setContentView(R.layout.main);
		

		Intent intent = getIntent();
		Bundle extrasmap = intent.getExtras();

		if (extrasmap == null) {
		     Log.d(TAG, "extrasmap == null");
		}
		else {
			int extrasize = extrasmap.size();
			Log.d(TAG,"Bundle Size" + extrasize);

		}
		
		// The returned instance is not used here; onStart fetches it again.
		TaxiApplication.getInstance(this);
		
	}

	/**
	 * Lets the dialog listeners close this activity.
	 */
	public void finishMain() {
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		
		Log.d(TAG, "In MainActivity onStart() ");

		final TaxiApplication myApplication = TaxiApplication
				.getInstance(this);
		
		// gather data from raw resource appdata
		DataManager.parseJSONURL(getApplicationContext(),R.raw.appdata);
		
		// parse the dynamic options stored in the preferences
		SharedPreferences sp = myApplication.getSharedPreferences();

		// Falls back to an empty string when no dynamic options have been stored.
		// parseWhiteLabelJSON then decides whether startup can go on.
		String jstring = sp.getString("dynoptions", "");
		myApplication.datamanager.lookForRequestToken(getApplicationContext());
		myApplication.datamanager.gatherBundleInformation(getApplicationContext());
		
		boolean result = myApplication.datamanager.parseWhiteLabelJSON(jstring);
		
		// On a parse failure the only way out is OK, which finishes the activity.
		if (!result) {
			AlertDialog AD = new AlertDialog.Builder(this).create();
			AD.setTitle("Es ist ein Fehler aufgetreten.");
			AD.setMessage("Bitte beenden Sie die Anwendung.");

			// Defines ok button
			AD.setButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog,
						final int which) {
					MainActivity.this.finishMain();
				}
			});

			AD.show();				
		} else {

		
			// strStatus must be non-null after parsing. A status other than active, inactive or
			// deprecated shows nothing and leaves this activity open.
			if (DataManager.strStatus.equals("active")) {
				myApplication.checkFavListCompatibility();
				
				// on the first start of the application open the first-start URL with the device id
				Store store = myApplication.getStore();

				// The flag is set to 1 and stored before the browser is launched, so later starts
				// go to the splash screen. The first start skips the splash and finishes here.
				if (store.FirstStartFlag != 1) {
					// Gives, for example, t.php?add=1&deviceid= followed by the device id.
					String MyFirstStartUrl = FirstStartUrl + "?add=1&deviceid="
							+ myApplication.getDeviceID();
					
					Log.d(TAG, "FirstStartUrl: " + MyFirstStartUrl);
					store.FirstStartFlag = 1;
					myApplication.storeAppData();
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse(MyFirstStartUrl)));
					finish();
				} else {					
					// Everything is ready to start the main activity
					TaxiApplication.startSplashActivity(MainActivity.this);
					myApplication.makeSplashInvisible();
					// Finish this main activity (not needed any more since main screen activity takes care of the app.
					finish();
				}
			} else if (DataManager.strStatus.equals("inactive")) {
				// Both inactive and deprecated show the server message, and OK ends the app.
				AlertDialog AD = new AlertDialog.Builder(this).create();
				AD.setTitle(R.string.DialogTitle_Info);
				AD.setMessage(DataManager.strMessage);

				// Defines ok button
				AD.setButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						MainActivity.this.finishMain();
					}
				});

				AD.show();
			} else if (DataManager.strStatus.equals("deprecated")) {
				AlertDialog AD = new AlertDialog.Builder(this).create();
				AD.setTitle(R.string.DialogTitle_Info);
				AD.setMessage(DataManager.strMessage);

				// Defines ok button
				AD.setButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						MainActivity.this.finishMain();
					}
				});

				AD.show();
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Main onDestroy");
	}
}
