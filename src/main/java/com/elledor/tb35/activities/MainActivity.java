/*
 * Entry activity that checks the app's configuration each time it starts. It then either opens the
 * first-start web page, hands over to the splash screen, or shows a blocking dialog. onStart loads
 * the bundled appdata JSON, lets DataManager look for a request token and gather parameters, and
 * then parses the white-label options stored in preferences. The parse result and the static
 * DataManager.strStatus choose the branch. Every branch except an unrecognised status ends the
 * activity, either directly or through a dialog's OK button calling finishMain.
 */
package com.elledor.tb35.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elledor.tb35.DataManager;
import com.elledor.tb35.R;
import com.elledor.tb35.Store;
import com.elledor.tb35.TaxiApplication;

public final class MainActivity extends Activity {

    private static final String TAG = "Taxi-eng";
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "In MainActivity onCreate() ");

        //handle the intent
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Black);
        setContentView(R.layout.main);
        // Intent extras are only counted and logged here.
        final Bundle extrasmap = this.getIntent().getExtras();
        if (extrasmap == null) {
            Log.d(TAG, "extrasmap == null");
        } else {

            int size = extrasmap.size();
            Log.d(TAG, "Bundle Size" + size);
        }
        // The returned application instance is not kept; onStart fetches it again.
        TaxiApplication.getInstance(this);


    }

    /**
     * called from the ok-button listener of the alert dialogs
     */
    public void finishMain() {
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "In MainActivity onStart() ");
        TaxiApplication myApplication = TaxiApplication.getInstance(this);
        DataManager datamanager = myApplication.datamanager;

        // The bundled raw appdata resource is parsed on every start, before the stored options are
        // read.
        DataManager.parseJSONURL(getApplicationContext(), R.raw.appdata);
        // With no stored options, parseWhiteLabelJSON receives the default empty string.
        String jstring = myApplication.getSharedPreferences().getString("dynoptions", "");
        //check if self called with request Token from whitelabel activation
        datamanager.lookForRequestToken(getApplicationContext());
        //get URL-paramters and save parameters to map
        datamanager.gatherBundleInformation(getApplicationContext());
        //parse the stored white-label options and check status
        if (!datamanager.parseWhiteLabelJSON(jstring)) {
            // A failed parse takes precedence over any status. The OK button of this hard-coded
            // dialog ends the activity through finishMain.
            AlertDialog ad = new AlertDialog.Builder(this).create();
            ad.setTitle("Es ist ein Fehler aufgetreten.");
            ad.setMessage("Bitte beenden Sie die Anwendung.");
            ad.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finishMain();
                }
            });
            ad.show();
        } // go on if needed json parameters are received and status is "active"
        else if (DataManager.strStatus.equals("active")) {
            myApplication.checkFavListCompatibility();
            Store store = myApplication.getStore();
            // First-run check. For example, a FirstStartFlag of 0 is set to 1 and stored before
            // leaving for the browser, so the next start sees 1 and takes the splash branch
            // instead of reopening the page.
            if (store.FirstStartFlag != 1) {
                String deviceID = myApplication.getDeviceID();
                // This local shadows the FirstStartUrl field and appends the device id as the
                // deviceid query parameter.
                String FirstStartUrl = "https://taxibutton.example/t.php?add=1&deviceid=" + deviceID;
                Log.d(TAG, "FirstStartUrl: " + FirstStartUrl);
                store.FirstStartFlag = 1;
                myApplication.storeAppData();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FirstStartUrl));
                startActivity(intent);
                finish();
            } else {
                // Users past the first start go straight to the splash screen; finish removes this
                // activity from the back stack beneath it.
                TaxiApplication.startSplashActivity(this);
                myApplication.makeSplashInvisible();
                finish();
            }
        } else if (DataManager.strStatus.equals("inactive")) {
            // Inactive and deprecated are handled the same way: an info dialog showing
            // DataManager.strMessage, whose OK button ends the activity.
            AlertDialog ad = new AlertDialog.Builder(this).create();
            ad.setTitle(R.string.DialogTitle_Info);
            ad.setMessage(DataManager.strMessage);
            ad.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finishMain();
                }
            });
            ad.show();
        } else if (DataManager.strStatus.equals("deprecated")) {
            AlertDialog ad = new AlertDialog.Builder(this).create();
            ad.setTitle(R.string.DialogTitle_Info);
            ad.setMessage(DataManager.strMessage);
            ad.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finishMain();
                }
            });
            ad.show();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Main onDestroy");
    }
}
