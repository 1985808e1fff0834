/*
 * Startup gate that decides from app data and a stored JSON string whether the app may continue.
 * onCreate only sets the layout, logs the launch extras and makes sure the application instance
 * exists; the decision runs in onStart, so it repeats each time the activity becomes visible.
 * onStart loads the bundled raw appdata, reads "dynoptions" from shared preferences, and has the
 * data manager look for a request token and gather bundle information. Only then is the JSON
 * parsed. A parse failure shows an error dialog. Otherwise DataManager.strStatus chooses between
 * continuing ("active") and an info dialog with strMessage ("inactive", "deprecated"). Each dialog
 * button closes the activity through finishMain.
 */
package com.elledor.tb22.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elledor.tb22.DataManager;
import com.elledor.tb22.R;
import com.elledor.tb22.Store;
import com.elledor.tb22.TaxiApplication;

public final class MainActivity extends Activity 
{

  private static final String TAG = "Taxi-eng";

  /**
   * Base address opened on first launch; onStart appends add=1 and the device ID as query
   * parameters.
   */
  private final String FirstStartUrl = "http://app-launch.example/t.php";

  /* (non-Javadoc)
   * @see android.app.Activity#onResume()
   */
  @Override
  public void onResume()
  {
    super.onResume();
    TaxiApplication.handleTopActivityResumed(this);
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onPause()
   */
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
    setContentView(R.layout.main);

    Bundle extrasmap = getIntent().getExtras();
    
    if ( extrasmap == null ) 
    {
      Log.d(TAG, "extrasmap == null");
    } 
    else 
    {
        int size = extrasmap.size();
        Log.d(TAG, "Bundle Size" + size);
    }

    // The returned instance is not used here; onStart fetches it again.
    TaxiApplication.getInstance(this);
  }

  /**
   * Called by the dialog button listeners to close this activity.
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

    TaxiApplication myApplication = TaxiApplication.getInstance(this);

    DataManager.parseJSONURL(getApplicationContext(), R.raw.appdata);
    // When no options are stored, the empty string is passed to parseWhiteLabelJSON.
    String jstring = myApplication.getSharedPreferences().getString("dynoptions", "");

    myApplication.datamanager.lookForRequestToken(getApplicationContext());
    myApplication.datamanager.gatherBundleInformation(getApplicationContext());
    
    // A false result shows a German error dialog asking the user to quit, and nothing else runs.
    if (myApplication.datamanager.parseWhiteLabelJSON(jstring) == false)
    {
      AlertDialog alertDialog = new AlertDialog.Builder(this).create();
      alertDialog.setTitle("Es ist ein Fehler aufgetreten.");
      alertDialog.setMessage("Bitte beenden Sie die Anwendung.");
      alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          finishMain();
        }
      });

      alertDialog.show();
    } 
    else
    {   // JSON seems to have been parsed correctly
    
      // A status other than the three compared here matches no branch, so no dialog appears and
      // the activity stays open.
      if (DataManager.strStatus.equals("active"))
      {
        myApplication.checkFavListCompatibility();

        Store store = myApplication.getStore();
        // first launch after installation: report it once via the browser
        if(store.FirstStartFlag != 1)
        {
          String urlstring =  FirstStartUrl+"?add=1&" + "deviceid=" + myApplication.getDeviceID();
          Log.d(TAG, "FirstStartUrl: " + urlstring );
          // The flag is set and saved before the browser opens, so the next launch goes to the
          // splash branch instead.
          store.FirstStartFlag = 1;
          myApplication.storeAppData();
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlstring)));
          finish();
        }
        else
        {
          // The splash activity is started and this one finished, so Back does not return here.
          TaxiApplication.startSplashActivity(this);
          myApplication.makeSplashInvisible();
          finish();
        }
      }
      else if (DataManager.strStatus.equals("inactive"))
      {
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
      else if (DataManager.strStatus.equals("deprecated"))
      {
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
  protected void onDestroy()
  {
    super.onDestroy();
    Log.d(TAG, "Main onDestroy");
  }
}
