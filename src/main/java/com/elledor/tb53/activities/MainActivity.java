/*
 * Entry screen that loads configuration and decides where the app goes next. onStart parses the
 * bundled appdata resource and reads the stored dynoptions string. It then lets the DataManager
 * look for a request token and gather bundle data, and parses that string as white label options.
 * A parse failure, or an inactive or deprecated status, shows a dialog whose OK closes the
 * activity. An active status either opens the first-start page once in the browser or starts the
 * splash screen, finishing in both cases.
 */
package com.elledor.tb53.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elledor.tb53.DataManager;
import com.elledor.tb53.R;
import com.elledor.tb53.Store;
import com.elledor.tb53.TaxiApplication;

public final class MainActivity extends Activity {
	private final static String TAG="Taxi-eng";
		
	/**
	 * Base of the page opened on the first active start; the query parameters are appended in
	 * onStart.
	 */
	private final String FirstStartUrl = "http://taxibutton.example/t.php";

	
	
	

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
		
		// Extras are only logged here; a null bundle gets its own log line instead of being read.
		Bundle extrasmap = getIntent().getExtras();
		if(extrasmap==null)
			Log.d(TAG, "extrasmap == null");
		else {
			int size=extrasmap.size();
			Log.d(TAG, "Bundle Size" + size);
		}

		
			
		TaxiApplication.getInstance(this);


	}

	/**
	 * Called by the dialog OK listeners to close this activity.
	 */
	public void finishMain(){
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();

		Log.d(TAG, "In MainActivity onStart() ");
		
		TaxiApplication myApplication=TaxiApplication.getInstance(this);		
		
		DataManager.parseJSONURL(this.getApplicationContext(),R.raw.appdata);

		// An empty string is the default when no options were stored yet.
		String jstring=myApplication.getSharedPreferences().getString("dynoptions","");
		myApplication.datamanager.lookForRequestToken(getApplicationContext());
		myApplication.datamanager.gatherBundleInformation(getApplicationContext());
		// Parse the white label options
		boolean parseResult=myApplication.datamanager.parseWhiteLabelJSON(jstring);
		
		if (!parseResult) {
			AlertDialog alertDialog;
			alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Es ist ein Fehler aufgetreten.");
			alertDialog.setMessage("Bitte beenden Sie die Anwendung.");
			alertDialog.setButton("OK",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								finishMain();
							}
						});
			
			alertDialog.show();			
		} else if(DataManager.strStatus.equals("active")){
			myApplication.checkFavListCompatibility();
			Store store=myApplication.getStore();
			// Any flag value other than 1 counts as a first start. Example: flag 0 builds the URL
			// with add=1 and the device id, sets the flag to 1 and persists it before leaving, so
			// the next start takes the splash branch.
			if(store.FirstStartFlag!=1){

				String urlstring=FirstStartUrl+"?add=1&deviceid="+myApplication.getDeviceID();
				Log.d(TAG,"FirstStartUrl: "+urlstring);				
				store.FirstStartFlag=1;
				myApplication.storeAppData();
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlstring)));
				finish();
			}else{
				// The splash screen is started first, then makeSplashInvisible is called on the
				// application before this activity finishes.
				TaxiApplication.startSplashActivity(this);
				myApplication.makeSplashInvisible();
				finish();					
			}
		}
		else if(DataManager.strStatus.equals("inactive")){			
			
			// Inactive and deprecated are handled alike: the message from DataManager is shown and
			// OK closes the activity. A status matching none of the three leaves the main layout
			// showing.
			AlertDialog alertDialog;
			alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle( R.string.DialogTitle_Info);
			alertDialog.setMessage(DataManager.strMessage);
			alertDialog.setButton("OK",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								finishMain();
							}
						});
			
			alertDialog.show();				
		} else if(DataManager.strStatus.equals("deprecated")){	
			
			AlertDialog alertDialog;
			alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle( R.string.DialogTitle_Info);
			alertDialog.setMessage(DataManager.strMessage);
			alertDialog.setButton("OK",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								finishMain();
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
