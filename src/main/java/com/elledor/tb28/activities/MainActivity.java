/*
 * Entry activity that loads the app settings and decides where startup goes. onStart parses the
 * bundled appdata resource and reads the stored dynoptions string. It then asks the data manager
 * for a request token and bundle information, and parses that string as white-label data. If
 * parsing fails, an error dialog is shown. Otherwise DataManager.strStatus picks the path: active
 * either opens the first-start page in a browser or starts the splash screen, while inactive and
 * deprecated show the server message. Every dialog finishes the activity when OK is pressed.
 */
package com.elledor.tb28.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elledor.tb28.DataManager;
import com.elledor.tb28.R;
import com.elledor.tb28.Store;
import com.elledor.tb28.TaxiApplication;

public final class MainActivity extends Activity {

	private static final String TAG = "Taxi-eng";

	/**
	 * Base address of the first-start page; the query parameters are appended in onStart.
	 */
	private final String FirstStartUrl = "http://app-start.example/t.php";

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

		// The extras are only logged, by count.
		Bundle extrasmap = getIntent().getExtras();

		if (extrasmap == null) {
			Log.d(TAG, "extrasmap == null");
		} else {
			int size = extrasmap.size();
			Log.d(TAG, "Bundle Size" + size);
		}

		TaxiApplication.getInstance(this);

	}

	/**
	 * Lets the anonymous dialog listeners finish this activity.
	 */
	public void finishMain() {
		finish();
	}

	/*
	 * Einstieg in die eigentliche Ramme der Anwendung.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "In MainActivity onStart() ");
		TaxiApplication myApplication = TaxiApplication.getInstance(this);

		// nun Anwendungsspezifische Einstellungen holen
		DataManager.parseJSONURL(this.getApplicationContext(), R.raw.appdata);

		// Gives an empty string when nothing is stored under dynoptions; this string is what
		// parseWhiteLabelJSON receives.
		String jstring = myApplication.getSharedPreferences().getString("dynoptions", "");

		myApplication.datamanager.lookForRequestToken(this.getApplicationContext());
		myApplication.datamanager.gatherBundleInformation(this.getApplicationContext());

		// nun den white-label datensatz in der anwendung anlegen:
		if (!myApplication.datamanager.parseWhiteLabelJSON(jstring)) {
			// Parsing failed. The activity stays open behind this dialog until OK calls
			// finishMain.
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
			// Status der Anwendung prüfen
			if (DataManager.strStatus.equals("active")) {
				// Favorite Liste auf Rückwärtskompatibilität prüfen,
				// Legacy Favorites übersetzen

				myApplication.checkFavListCompatibility();

				Store store = myApplication.getStore();

				// wir müssen eine ZugriffsURL anlegen, und damit einen
				// Browser starten:

				if (store.FirstStartFlag != 1) {
					// hier verlassen wir die Anwendung nach dem start des
					// Browsers
					String urlstring =
							FirstStartUrl + "?add=1" + "&deviceid=" + myApplication.getDeviceID();
					// With device ID 42, the address becomes the base followed by
					// ?add=1&deviceid=42.
					Log.d(TAG, "FirstStartUrl: " + urlstring);
					// setzen wir nun einen permanenten Marker, damit der
					// nächste start dann über den SplashScreen geht
					store.FirstStartFlag = 1;
					// The flag is set and saved before leaving, so the next start takes the splash
					// branch instead of the browser.
					myApplication.storeAppData();

					startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri
							.parse(urlstring)));
					// Finishes right after starting the browser, so the first start ends outside
					// the app.
					finish();
				} else {
					// Direktstart in die Hauptanwendung:
					TaxiApplication.startSplashActivity(this);
					myApplication.makeSplashInvisible();
					// This activity finishes once the splash screen has been started, so it does
					// not stay behind it.
					finish();
				}
			} else if (DataManager.strStatus.equals("inactive")) {

				// Dialog anzeigen, MainActivity beenden
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				// Inactive and deprecated are handled alike: strMessage is shown and OK finishes
				// the activity. Any other status value shows nothing and leaves this activity
				// open.
				alertDialog.setTitle(R.string.DialogTitle_Info);
				alertDialog.setMessage(DataManager.strMessage);
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finishMain();
					}
				});
				alertDialog.show();

			} else if (DataManager.strStatus.equals("deprecated")) {

				// Dialog anzeigen, MainActivity beenden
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
		Log.d(TAG, "Main onDestroy");
	}
}
