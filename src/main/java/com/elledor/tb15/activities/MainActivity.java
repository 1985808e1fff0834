/*
 * Entry screen that loads bundled app data, applies the saved white-label options, and then routes
 * on the status that DataManager reports. Most of the work happens in onStart. A failed options
 * parse shows an error dialog. Status "active" either opens a first-start web page once or starts
 * the splash screen, finishing itself in both cases. "inactive" and "deprecated" show
 * DataManager's message with an OK button that closes the activity.
 */
package com.elledor.tb15.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elledor.tb15.DataManager;
import com.elledor.tb15.R;
import com.elledor.tb15.Store;
import com.elledor.tb15.TaxiApplication;

public final class MainActivity extends Activity {

	private final String FirstStartUrl = "http://taxi-app.example/t.php";
	private static final String TAG = "Taxi-eng";

	public MainActivity() {
		super();
	}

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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "In MainActivity onCreate() ");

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

		// Called only for its side effect; the returned instance is discarded.
		TaxiApplication.getInstance(this);
	}

	/**
	 * Lets the dialog listeners close this activity.
	 */
	public void finishMain() {
		this.finish();
	}

	@Override
	public void onStart() {
		super.onStart();

		Log.d(TAG, "In MainActivity onStart() ");

		TaxiApplication myApplication = TaxiApplication.getInstance(this);

		// default appdata aus bundle parsen:
		DataManager.parseJSONURL(getApplicationContext(), R.raw.appdata);

		// Saved options default to an empty string when none have been stored; parseWhiteLabelJSON
		// then decides whether that counts as success.
		String jstring = myApplication.getSharedPreferences().getString(
				"dynoptions", "");
		
		myApplication.datamanager.lookForRequestToken(getApplicationContext());
		
		myApplication.datamanager.gatherBundleInformation(getApplicationContext());

		// On a failed parse, the dialog's OK button finishes the activity, and the return skips
		// the status checks below.
		if (!myApplication.datamanager.parseWhiteLabelJSON(jstring)) {			
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Es ist ein Fehler aufgetreten.");
			alertDialog.setMessage("Bitte beenden Sie die Anwendung.");
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.this.finishMain();
				}
			});
			alertDialog.show();
			
			return;
		}

		// A status other than the three handled here leaves the activity open with no dialog.
		if (DataManager.strStatus.equals("active")) {
			
			myApplication.checkFavListCompatibility();
			
			Store store = myApplication.getStore();

			// Any value other than 1 counts as a first start. The flag is set and stored before
			// the browser opens, so the page is requested only once even though the activity
			// finishes right after.
			if (store.FirstStartFlag != 1) {
				String urlstring = FirstStartUrl + "?add=1&deviceid="
						+ myApplication.getDeviceID();
				Log.d(TAG, "FirstStartUrl: " + urlstring);
				store.FirstStartFlag = 1;
				myApplication.storeAppData();
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(urlstring));
				startActivity(intent);
				this.finish();

			} else {
				// On a normal start, control passes to the splash screen and this activity
				// finishes.
				TaxiApplication.startSplashActivity(this);
				myApplication.makeSplashInvisible();
				this.finish();
			}
		} else if (DataManager.strStatus.equals("inactive")) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(R.string.DialogTitle_Info);
			alertDialog.setMessage(DataManager.strMessage);
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.this.finishMain();
				}
			});
			alertDialog.show();
		} else if (DataManager.strStatus.equals("deprecated")) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(R.string.DialogTitle_Info);
			alertDialog.setMessage(DataManager.strMessage);
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.this.finishMain();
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
