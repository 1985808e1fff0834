/*
 * Entry screen that loads app configuration, checks the service status and then sends the user on.
 * Each time the activity starts, onStart parses the bundled raw appdata, reads stored dynamic
 * options from shared preferences, has the application's datamanager look for a request token and
 * gather bundle information, and then parses those options. The status found in
 * DataManager.strStatus decides the path: active leads to either a one-time browser page or the
 * splash screen, while inactive and deprecated show DataManager.strMessage in a dialog whose OK
 * button closes the activity.
 */
package com.elledor.tb3.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elledor.tb3.DataManager;
import com.elledor.tb3.R;
import com.elledor.tb3.Store;
import com.elledor.tb3.TaxiApplication;

public final class MainActivity extends Activity {

    private static final String TAG = "Taxi-eng";
    
    /**
     * Base address for the first-start request; the device id is appended as a query parameter.
     */
    private final String FirstStartUrl = "https://firststart.example/t.php";
    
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
    public void onCreate( Bundle savedInstanceState ) {
        Log.d( TAG, "In MainActivity onCreate() " );
        super.onCreate( savedInstanceState );
        
        setTheme(android.R.style.Theme_Black);
        
        setContentView( R.layout.main );
        // The extras are only logged by count; nothing else reads them here.
        Bundle extrasmap = getIntent().getExtras();
        if (extrasmap == null) {
            Log.d( TAG, "extrasmap == null");
        }
        else {
            int size = extrasmap.size();
            Log.d( TAG, "Bundle Size" + size);
        }
        // The returned instance is not kept; onStart fetches it again.
        TaxiApplication.getInstance( MainActivity.this );
    }

    /**
     * Lets the dialog listeners below close this activity from inside their anonymous classes.
     */
    public void finishMain() {
        finish();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        Log.d( TAG, "In MainActivity onStart() " );
        TaxiApplication myApplication = TaxiApplication.getInstance( MainActivity.this );

        // Read the static app data
        DataManager.parseJSONURL( getApplicationContext(), R.raw.appdata );

        // Read the stored dynamic options, if any
        String jstring = myApplication.getSharedPreferences().getString( "dynoptions", "" );

        myApplication.datamanager.lookForRequestToken( getApplicationContext() );
        myApplication.datamanager.gatherBundleInformation( getApplicationContext() );
        
        // Read dynamic options (status, tokens etc.)
        if ( myApplication.datamanager.parseWhiteLabelJSON(jstring) == false ) {
            AlertDialog alertDialog = new AlertDialog.Builder( this ).create();
            alertDialog.setTitle( "Es ist ein Fehler aufgetreten." );
            alertDialog.setMessage( "Bitte beenden Sie die Anwendung." );
            final String OKButtonLabel = "OK";
            alertDialog.setButton( OKButtonLabel, new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int which ) {
                    finishMain();
                }
            });
            alertDialog.show();
        }
        else {
            // Check status information
            if ( DataManager.strStatus.equals( "active" ) ) {
                myApplication.checkFavListCompatibility();
                Store store = myApplication.getStore();

                // Any value other than 1 counts as a first start; the flag is set to 1 and stored
                // before the browser opens, so the next start takes the splash branch.
                if (store.FirstStartFlag != 1){ // This is the first start of the app
                    String urlstring = FirstStartUrl + "?add=1&deviceid=" + myApplication.getDeviceID();
                    Log.d( TAG, "FirstStartUrl: " + urlstring );
                    // Remember that the device id has been submitted
                    store.FirstStartFlag = 1;
                    myApplication.storeAppData();
                    
                    // open Android browser
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlstring)));
                    finish();
                }
                else {
                    // Present splash screen
                    TaxiApplication.startSplashActivity(MainActivity.this);

                    myApplication.makeSplashInvisible();

                    // MainActivity finishes in both active branches, so going back does not return
                    // to it.
                    finish();
                }
            }
            else if ( DataManager.strStatus.equals("inactive")) {
                AlertDialog alertDialog = new AlertDialog.Builder( this ).create();
                alertDialog.setTitle (R.string.DialogTitle_Info);
                alertDialog.setMessage (DataManager.strMessage);
                final String OKButtonLabel = "OK";
                alertDialog.setButton( OKButtonLabel, new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {
                        finishMain();
                    }
                });
                alertDialog.show();
            }
            else if ( DataManager.strStatus.equals( "deprecated" )) {
                AlertDialog alertDialog = new AlertDialog.Builder( this ).create();
                alertDialog.setTitle( R.string.DialogTitle_Info );
                alertDialog.setMessage( DataManager.strMessage );
                final String OKButtonLabel = "OK";
                alertDialog.setButton( OKButtonLabel, new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {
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
        Log.d( TAG, "Main onDestroy" );
    }

}
