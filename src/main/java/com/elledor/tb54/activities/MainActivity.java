/*
 * Decides at each start whether the app may run, using the stored options JSON and the status that
 * the data manager exposes. onStart loads the bundled app data, reads the saved "dynoptions"
 * string and passes it to the application's data manager; if parsing fails, an error dialog
 * finishes the activity. Otherwise DataManager.strStatus picks the branch. "active" either opens
 * the first-start URL once or starts the splash screen, then finishes. "inactive" and "deprecated"
 * show DataManager.strMessage in a dialog whose OK button finishes. All of this runs in onStart,
 * so it repeats whenever the activity becomes visible again.
 */
package com.elledor.tb54.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elledor.tb54.DataManager;
import com.elledor.tb54.R;
import com.elledor.tb54.Store;
import com.elledor.tb54.TaxiApplication;

/**
 *
 * Beim Start wird geguckt ob App noch gültig ist.
 *
 */
public final class MainActivity extends Activity {

	/**
	 * Base of the first-start link; onStart appends an add flag and the device ID as query
	 * parameters.
	 */
	private final String FirstStartUrl = "http://firststart.example/t.php";

	private static final String TAG = "Taxi-eng";

	/**
	 * Reports this activity to the application as resumed on top; onPause reports the pause the
	 * same way.
	 */
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}

	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "In MainActivity onCreate() ");
		super.onCreate(savedInstanceState);

		//Theme erzwingen.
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

		// The returned instance is discarded here; onStart fetches it again for its own use.
		TaxiApplication.getInstance(this);
	}

	/**
	 * Helper for finishing the activity from the dialog listeners
	 */
	public void finishMain() {
		// The anonymous dialog listeners reach this through MainActivity.this, so every dialog's
		// OK button ends the activity.
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "In MainActivity onStart() ");
		TaxiApplication myApplication = TaxiApplication.getInstance(this);

		//Hurra, es geht los.
		DataManager.parseJSONURL(getApplicationContext(), R.raw.appdata);
		// When the key was never saved, the default empty string is what gets parsed below.
		String jstring = myApplication.getSharedPreferences().getString("dynoptions", "");
		myApplication.datamanager.lookForRequestToken(getApplicationContext());
		myApplication.datamanager.gatherBundleInformation(getApplicationContext());
		// A false result takes the error-dialog path, and strStatus is not examined at all.
		boolean hasWhitelabelData = myApplication.datamanager.parseWhiteLabelJSON(jstring);
		if (!hasWhitelabelData) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Es ist ein Fehler aufgetreten.");
			alertDialog.setMessage("Bitte beenden Sie die Anwendung.");
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				MainActivity.this.finishMain();
				}
			});
			alertDialog.show();
        }
		else {

			// strStatus is static on DataManager and is read only after the parsing calls above.
			if (DataManager.strStatus.equals("active")) {

				myApplication.checkFavListCompatibility();
				Store store = myApplication.getStore();
				// A value of 1 means the first start was already handled; the flag is set and
				// saved before the browser opens, so the next start goes to the splash screen.
				if (store.FirstStartFlag != 1) {
					String urlstring = FirstStartUrl + "?add=1&deviceid=" + myApplication.getDeviceID();
					Log.d(TAG, "FirstStartUrl: " + urlstring);
					store.FirstStartFlag = 1;
					myApplication.storeAppData();
					//Beim ersten Start wird die FirstStartUrl mit der Geräte-ID geöffnet.
					Intent location_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlstring));
					startActivity(location_intent);
					this.finish();
				} else {

					TaxiApplication.startSplashActivity(this);
					myApplication.makeSplashInvisible();
					// Finishing removes this activity from the back stack.
					this.finish();
				}

			} else if (DataManager.strStatus.equals("inactive")) {
				//App is disabled, aborting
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
				//App is deprecated, aborting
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
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Main onDestroy");
	}

}
