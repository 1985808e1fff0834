/*
 * Launch screen that shows the splash layout and decides on start how the app proceeds. onStart
 * reads the bundled configuration, loads stored dynamic options from shared preferences, has the
 * data manager look for a request token and gather bundle data, then parses those options. If
 * parsing fails, a dialog asks the user to quit. Otherwise DataManager.strStatus picks the path:
 * active continues into the app, while inactive or deprecated show the server message. In every
 * dialog OK finishes the activity.
 */
package com.elledor.tb32.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elledor.tb32.DataManager;
import com.elledor.tb32.R;
import com.elledor.tb32.Store;
import com.elledor.tb32.TaxiApplication;

/**
 * Hauptactivity, ist eigentlich nur <br>
 * 1) ein Splash (view main.xml) <br>
 * 2) Darin wird gleich die SplashActivity gestartet und dann <br>
 * 3) mit finish() Master Activity beendet
 */
public final class MainActivity extends Activity {
	private static final String TAG = "Taxi-eng";

	@Override
	public void onResume() {
		super.onResume();
		// Reports this activity as on top to the application, paired with the pause call below.
		TaxiApplication.handleTopActivityResumed(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "In MainActivity onCreate() ");
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Black);
		setContentView(R.layout.main);

		// Intent extras are only logged here, not used.
		Bundle extrasmap = getIntent().getExtras();
		if (extrasmap == null) {
			Log.d(TAG, "extrasmap == null");
		} else {
			int size = extrasmap.size();
			Log.d(TAG, "Bundle Size" + size);
		}

		// init control during onCreate
		TaxiApplication.getInstance(this);
	}

	/**
	 * Called from the dialog listeners, which cannot call finish() on the outer activity directly.
	 */
	public void finishMain() {
		finish();
	}

	/**
	 * Base address of the page opened on first start; the device id is appended as a query
	 * parameter.
	 */
	private final String FirstStartUrl = "http://service.example/t.php";
	
	@Override
	public void onStart() {
		super.onStart(); // Always call the superclass method first
		Log.d(TAG, "In MainActivity onStart() ");

		TaxiApplication myApplication = TaxiApplication.getInstance(this);

		// Konfigdatei einlesen
		DataManager.parseJSONURL(this.getApplicationContext(), R.raw.appdata);
		// Falls back to an empty string when no options were stored; parseWhiteLabelJSON receives
		// it either way.
		String jstring = myApplication.getSharedPreferences().getString(
				"dynoptions", "");
		
		myApplication.datamanager.lookForRequestToken(
				getApplicationContext());
		
		myApplication.datamanager.gatherBundleInformation(
				getApplicationContext());
		
		// Bei neuem Start also parsen aufrufen
 		if (!myApplication.datamanager.parseWhiteLabelJSON(jstring)) 	{
 				AlertDialog alertDialog;
 				alertDialog = new AlertDialog.Builder(this).create();
 				alertDialog.setTitle("Es ist ein Fehler aufgetreten.");
 				alertDialog.setMessage("Bitte beenden Sie die Anwendung.");
 				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
 					public void onClick(DialogInterface dialog, int which) {
 						MainActivity.this.finishMain();
 					}
 				});
 				alertDialog.show();
 			}
 		 else if(DataManager.strStatus.equals("active")) {
 				myApplication.checkFavListCompatibility();
 				
 				Store store = myApplication.getStore();
 				// A flag other than 1 means first start. It is set to 1 and saved before the
 				// browser opens, so later starts go straight to the splash.
 				if (store.FirstStartFlag != 1) {
 					String str = FirstStartUrl + "?add=1&deviceid="+myApplication.getDeviceID();

 					Log.d(TAG, "FirstStartUrl: "+str);
 					
 					store.FirstStartFlag = 1;
 					myApplication.storeAppData();
 					
 					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(str)));
 					// Finishes after handing off to the browser.
 					finish();
 					
 				} else
 				{
 					// Start the splash activity
					TaxiApplication.startSplashActivity(this);

					// hide myself / asynchronously
					myApplication.makeSplashInvisible();
					// Finishes after starting the splash, so this activity stays out of the back
					// stack.
					finish();
 			}
				 
 			} else if (DataManager.strStatus.equals("inactive")){
 				AlertDialog alertDialog;
				alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle(R.string.DialogTitle_Info);
				alertDialog.setMessage( DataManager.strMessage);
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.this.finishMain();
					}
 				});
 				alertDialog.show();
 			} else if (DataManager.strStatus.equals("deprecated")){
 				AlertDialog alertDialog;
 				alertDialog = new AlertDialog.Builder(this).create();
 				alertDialog.setTitle(R.string.DialogTitle_Info);
 				alertDialog.setMessage( DataManager.strMessage);
 				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
 					public void onClick(DialogInterface dialog, int which) {
 						MainActivity.this.finishMain();
 					}
 				});
 				alertDialog.show();
				}

	}

	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Main onDestroy");
	}
}
