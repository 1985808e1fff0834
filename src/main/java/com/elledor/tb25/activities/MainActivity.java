package com.elledor.tb25.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elledor.tb25.DataManager;
import com.elledor.tb25.R;
import com.elledor.tb25.Store;
import com.elledor.tb25.TaxiApplication;

/**
 * this is our main Activity
 * 
 * 
 */
public final class MainActivity extends Activity {
    /** for debugging */
    private final static String TAG = "Taxi-eng";

    /**
     * "first start url". will be contacted on the VERY FIRST start of this app.
     */
    private final String FirstStartUrl = "http://taxi-service.example/t.php";

    @Override
    public void onResume() {
        super.onResume();
        // Every activity reports resume and pause to TaxiApplication in this same pairing.
        TaxiApplication.handleTopActivityResumed(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        TaxiApplication.handleTopActivityPaused(this);
    }

    /**
     * implementation of onCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "In MainActivity onCreate() ");
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView here.
        setTheme(android.R.style.Theme_Black);
        setContentView(R.layout.main);

        Bundle extrasmap = getIntent().getExtras();
        if (extrasmap == null) {
            Log.d(TAG, "extrasmap == null");
        } else {
            int size = extrasmap.size();
            Log.d(TAG, "Bundle Size" + size);
        }

        /**
         * Application-Instanz einmal anlegen
         */
        TaxiApplication.getInstance(this);

    }

    /**
     * finishMain() is called from the dialogs shown in onStart()
     */
    public void finishMain() {
        // Lets the dialog button listeners close this activity.
        finish();
    }

    /**
     * implementation of onStart()
     */
    @Override
    public void onStart() {
        // Runs on every start, not only on creation, so the parsing and the status check repeat
        // whenever the activity becomes visible.
        super.onStart();
        Log.d(TAG, "In MainActivity onStart() ");

        // getInstance is also called in onCreate. Here the returned instance supplies the data
        // manager and preferences.
        TaxiApplication myApplication = TaxiApplication.getInstance(this);

        /**
         * first parse static data from res/raw/appdata
         */
        DataManager.parseJSONURL(getApplicationContext(), R.raw.appdata);

        /**
         * read options JSON string from shared preferences
         */
        String jstring = myApplication.getSharedPreferences().getString("dynoptions", "");

        /**
         * look for a request token
         */
        myApplication.datamanager.lookForRequestToken( getApplicationContext() );

        /**
         * gather information from the android software / application bundle
         */
        myApplication.datamanager.gatherBundleInformation( getApplicationContext());

        // The status is checked only after the options parse succeeds. On failure, a fixed German
        // error dialog is shown and only its OK button ends the activity.
        if (myApplication.datamanager.parseWhiteLabelJSON(jstring) == false) {
            AlertDialog alertDialog;
            alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Es ist ein Fehler aufgetreten.");
            alertDialog.setMessage("Bitte beenden Sie die Anwendung.");
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finishMain();
                    return;
                }
            });
            // After an error dialog, the activity stays open until OK is pressed.
            alertDialog.show();
        } else {
            /**
             * options JSON string successfully parsed! now
             * it depends on the <strStatus> string what we do
             */
            if (DataManager.strStatus.equals("active")) {

                /**
                 * Operate current favourite list file to new compatible format.
                 */
                myApplication.checkFavListCompatibility();

                /**
                 * in the STORE structure there is a field called FirstStartFlag
                 */
                Store store = myApplication.getStore();

                /**
                 * check if the FirstStartFlag indicates that this is a VERY
                 * FIRST start
                 */
                if (store.FirstStartFlag != 1) {
                    /*
                     * this is a VERY FIRST start
                     */

                    /**
                     * building up the url to contact
                     */
                    String urlstring = "http://taxi-service.example/t.php?add=1&deviceid=" + myApplication.getDeviceID();
                    // The device id goes into the URL and into the log.
                    Log.d(TAG, "FirstStartUrl: " + urlstring);

                    /**
                     * remember that we're not in the VERY FIRST start anymore
                     */
                    store.FirstStartFlag = 1;

                    /**
                     * store the whole Application Data (including FirstStartFlag)
                     */
                    myApplication.storeAppData();

                    /**
                     * The VIEW action with an http Uri opens the web page
                     * in the browser.
                     */
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlstring)));
                    // The flag is stored before the browser opens. So the next launch takes the
                    // splash branch, while this first start ends without showing the splash.
                    finish();
                } else {
                    /**
                     * start the splash activity
                     */
                    TaxiApplication.startSplashActivity(this);

                    /**
                     * now, we don't need the dummy view anymore. So make it
                     * invisible.
                     */
                    myApplication.makeSplashInvisible();
                    // Finishing after starting the splash keeps this activity out of the back
                    // stack.
                    finish();
                }

            } else if (DataManager.strStatus.equals("inactive")) {
                // "inactive" and "deprecated" show the same dialog with DataManager.strMessage.
                // For any other status no dialog is shown, and the activity neither proceeds nor
                // finishes.
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(R.string.DialogTitle_Info);
                alertDialog.setMessage(DataManager.strMessage);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finishMain();
                        return;
                    }
                });
                alertDialog.show();
            } else if (DataManager.strStatus.equals("deprecated")) {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle(R.string.DialogTitle_Info);
                alertDialog.setMessage(DataManager.strMessage);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finishMain();
                        return;
                    }
                });
                alertDialog.show();
            }
        }

    }

    /**
     * this is called always when Main is destroyed, normally this happens if the
     * App is closed by the user. But it is also possibly called if the OS wants
     * to get some memory free.
     * 
     */
    @Override
    protected void onDestroy() {
        // Only logs. Nothing is saved here.
        super.onDestroy();
        Log.d(TAG, "Main onDestroy");
    }

}
