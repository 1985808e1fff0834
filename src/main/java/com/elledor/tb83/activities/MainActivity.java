/*
 * Entry activity that, on each start, loads the bundled app data, reads the stored "dynoptions"
 * JSON and decides where the user goes. A failed parse shows a fixed error dialog. Otherwise
 * DataManager.strStatus chooses the path. "active" either opens the first-start web page once or
 * starts the splash screen, and then finishes. "inactive" or "deprecated" shows
 * DataManager.strMessage. Every dialog's OK button ends the activity through finishMain.
 */
package com.elledor.tb83.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elledor.tb83.DataManager;
import com.elledor.tb83.R;
import com.elledor.tb83.Store;
import com.elledor.tb83.TaxiApplication;

public final class MainActivity extends Activity {
	

    /**
     * Base address for the first-start page; the query string is appended in onStart.
     */
    private final String FirstStartUrl = "http://app.example/t.php";
    private static final String TAG="Taxi-eng";

public void onResume(){
	super.onResume();
	TaxiApplication.handleTopActivityResumed(this);
}
public void onPause(){
	super.onPause();
	TaxiApplication.handleTopActivityPaused(this);
}
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d(TAG,"In MainActivity onCreate() ");
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Black);
        setContentView(R.layout.main);
        
        Bundle extrasmap = getIntent().getExtras();

		if(extrasmap == null){
			Log.d(TAG,"extrasmap == null");
		}else{
			int size = extrasmap.size();	
			Log.d(TAG,"Bundle Size" + size);
		}
		// The returned instance is not kept; onStart fetches it again.
		TaxiApplication.getInstance(this);
    }
    /**
     * Lets the anonymous dialog listeners finish this activity.
     */
    public void finishMain(){
		finish();
	}
    @Override
    public void onStart() {
    	super.onStart();
    	Log.d(TAG,"In MainActivity onStart() ");
    	TaxiApplication app_instance = TaxiApplication.getInstance(this);
    	
    	// Parses the bundled raw resource before the stored options are read.
    	DataManager.parseJSONURL(getApplicationContext(), R.raw.appdata);
    	
    	// Falls back to an empty string when no options have been stored; that string goes to
    	// parseWhiteLabelJSON below.
    	String jstring = app_instance.getSharedPreferences().getString("dynoptions", "");
        app_instance.datamanager.lookForRequestToken(getApplicationContext());
		app_instance.datamanager.gatherBundleInformation(getApplicationContext());
		// A false result stops the flow at a dialog, and nothing else in this method runs.
		if(!app_instance.datamanager.parseWhiteLabelJSON(jstring )){
			AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
			alertDialog.setTitle("Es ist ein Fehler aufgetreten.");
			alertDialog.setMessage("Bitte beenden Sie die Anwendung.");
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finishMain();
				}
			});
			alertDialog.show();
		}else{
			// Any status other than the three handled here leaves the activity open with no dialog
			// and no navigation.
			if(DataManager.strStatus.equals("active")){
			
			app_instance.checkFavListCompatibility();
			
			Store store = app_instance.getStore();
			
			// Any value other than 1 counts as a first start. The flag is set and saved before
			// leaving, so the next start goes to the splash screen instead.
			if(store.FirstStartFlag !=1){
			    // Produces FirstStartUrl followed by "?add=1&deviceid=" and the device ID returned
			    // by getDeviceID.
			    String urlstring = FirstStartUrl + "?add=1&deviceid=" + app_instance.getDeviceID();
			    Log.d(TAG,"FirstStartUrl: "+urlstring);
			    store.FirstStartFlag=1;
			    app_instance.storeAppData();
			    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlstring)));
			    finish();
			}else{
				TaxiApplication.startSplashActivity(this);
				// The splash is started first and then asked to hide, before this activity
				// finishes.
				app_instance.makeSplashInvisible();
				finish();
			}
			}else if(DataManager.strStatus.equals("inactive")){
				AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
				alertDialog.setTitle(R.string.DialogTitle_Info);
		        alertDialog.setMessage(DataManager.strMessage);
		        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	finishMain();
		        } });
		        alertDialog.show();
			}else if(DataManager.strStatus.equals("deprecated")){
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle(R.string.DialogTitle_Info);
		        alertDialog.setMessage(DataManager.strMessage);
		        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	finishMain();
		        } });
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
