package com.elledor.tb81.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elledor.tb81.DataManager;
import com.elledor.tb81.R;
import com.elledor.tb81.Store;
import com.elledor.tb81.TaxiApplication;

/**
 * Entry activity: checks the app status and either starts the splash screen or shows a status dialog.
 */
public final class MainActivity extends Activity
{
	private static final String TAG = "Taxi-eng";
	/**
	 * Base address opened in the browser on first start. The query string is appended below.
	 */
	private final String FirstStartUrl = "http://app-backend.example/t.php";
	
	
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

		setContentView( R.layout.main );

		
		Bundle extrasmap = getIntent().getExtras();
		if (extrasmap == null) {
			Log.d(TAG, "extrasmap == null");
		}
		else {
			int size = extrasmap.size();
			Log.d(TAG, "Bundle Size" + size);
		}

		TaxiApplication.getInstance(this);
		
	}
	
	/**
	 * Lets the dialog button listeners close this activity.
	 */
	public void finishMain()
	{
		finish();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		Log.d(TAG, "In MainActivity onStart() ");

		// Get a handle for the application object
		TaxiApplication myApplication = TaxiApplication.getInstance(this);

		// The bundled appdata is parsed before the status checks below. strStatus and strMessage
		// are read from DataManager afterwards.
		DataManager.parseJSONURL(getApplicationContext(), R.raw.appdata);
		
		// Read the dynamic options stored in the shared preferences
		String jstring = myApplication.getSharedPreferences().getString("dynoptions", "");
		myApplication.datamanager.lookForRequestToken(getApplicationContext());
		myApplication.datamanager.gatherBundleInformation(getApplicationContext());

		// A parse failure shows a fixed error dialog. A status other than active, inactive or
		// deprecated shows nothing and leaves the activity open.
		if (!myApplication.datamanager.parseWhiteLabelJSON(jstring))
		{
			// There was some kind of an error while parsing the dynamicoptions JSON string.
			// Shut down the application.
			AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
			alertDialog.setTitle("Es ist ein Fehler aufgetreten.");
			alertDialog.setMessage("Bitte beenden Sie die Anwendung.");
			
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					finishMain();
				}
			});
			alertDialog.show();

		} else if (DataManager.strStatus.equals("active"))
		{

			
			// Check the favorite locations for compatibility with the current application.
			myApplication.checkFavListCompatibility();

			// On the first start open the first-start URL, otherwise start the splash screen.
			Store store = myApplication.getStore();
			// Any value other than 1 counts as a first start.
			if (store.FirstStartFlag != 1)
			{
				// Example: ".../t.php?add=1&deviceid=<id>".
				String urlstring = FirstStartUrl + "?add=1" + "&deviceid=" + myApplication.getDeviceID();
				Log.d(TAG, "FirstStartUrl: " + urlstring);
				
				//Store FirstStartFlag and call URL
				store.FirstStartFlag = 1;
				// The flag is saved before the browser opens, so the first-start URL is opened
				// only once even if the app is closed meanwhile.
				myApplication.storeAppData();
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlstring)));
				finish();
			}
			else {
				TaxiApplication.startSplashActivity(MainActivity.this);
				myApplication.makeSplashInvisible();
				finish();
			}
			
		} else if (DataManager.strStatus.equals("inactive"))
		{
			// The app is not active
			AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
			alertDialog.setTitle(R.string.DialogTitle_Info);
			alertDialog.setMessage(DataManager.strMessage);
			
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					finishMain();
				}
			});
			alertDialog.show();

		} else if (DataManager.strStatus.equals("deprecated"))
		{
			// The app is deprecated, shut it down
			AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
			alertDialog.setTitle(R.string.DialogTitle_Info);
			alertDialog.setMessage(DataManager.strMessage);
			
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					finishMain();
				}
			});
			alertDialog.show();

		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG, "Main onDestroy");
	}
	
	
}
