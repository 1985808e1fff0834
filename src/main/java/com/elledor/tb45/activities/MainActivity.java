package com.elledor.tb45.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elledor.tb45.DataManager;
import com.elledor.tb45.R;
import com.elledor.tb45.Store;
import com.elledor.tb45.TaxiApplication;

/**
 * Entry screen. It loads the app data and the stored options, then routes by the reported status:
 * first start, splash, or an info dialog that ends the app.
 */
public final class MainActivity extends Activity
{
	private final String FirstStartUrl = "http://firststart.example/t.php";

	private static final String TAG = "Taxi-eng";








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

	public void onCreate(Bundle savedInstanceState)
	{
		Log.d("Taxi-eng","In MainActivity onCreate() ");
		/*
		 * Rufe zunächst die Basisklasse auf
		 */
		super.onCreate(savedInstanceState);

        setTheme(android.R.style.Theme_Black);
		/*
		 * Aktiviere das Layout "main"
		 */
		setContentView(R.layout.main);

		/*
		 * Erfrage den Intent, mit dem die Activity gestartet wurde.
		 */
		Intent startIntent = getIntent();

		Bundle extrasmap = startIntent.getExtras();
		if ( extrasmap == null )
		  {
		    Log.d(TAG, "extrasmap == null");
		  }
		else
		  {
		    int bundleSize = extrasmap.size();
		    Log.d(TAG, "Bundle Size" + bundleSize);
		  }
		// The returned instance is not used here.
		TaxiApplication.getInstance(this);

	}

	/**
	 * Lets the dialog listeners below finish this activity.
	 */
	public void finishMain()
	{
	  finish();
	}

	public void onStart()
	    {
	    super.onStart();
	    Log.d("Taxi-eng","In MainActivity onStart() ");

	    // onStart runs on every start, not only on creation, so the whole check repeats whenever
	    // the activity becomes visible again.
	    final TaxiApplication myApplication = TaxiApplication.getInstance(this);
	    
		/*
		 * Lade die App-Daten aus der Ressource R.raw.appdata.
		 */
		DataManager.parseJSONURL(this.getApplicationContext(), R.raw.appdata);

		/*
		 * Hole die dyn. Optionen des Programminitialisierungslaufs. Sie werden
		 * weiter unten geparsed.
		 */
		String jstring = myApplication.getSharedPreferences().getString("dynoptions", "");

	    /*
	     * Suche nach einem Request-Token.
	     */
	    myApplication.datamanager.lookForRequestToken(this.getApplicationContext());



        /*
         * Hole die Bundle-Informationen
         *
         */
        myApplication.datamanager.gatherBundleInformation(getApplicationContext());

		// Without stored "dynoptions" an empty string is parsed. On failure only the error dialog
		// is shown and no status is evaluated.
		if ( ! myApplication.datamanager.parseWhiteLabelJSON(jstring) )
			{
			AlertDialog alertDialog;
			alertDialog = new AlertDialog.Builder(this).create();

			alertDialog.setTitle("Es ist ein Fehler aufgetreten.");
			alertDialog.setMessage("Bitte beenden Sie die Anwendung.");
			alertDialog.setButton("OK", new DialogInterface.OnClickListener()
			{
			     public void onClick(DialogInterface dialog, int which)
			    {
			    	finishMain();
			    }
			});
			alertDialog.show();
			}
		else
			{
			//Here checks the status of the app BEFORE checking any local info
			//such as if it is initialized or not.
			if (DataManager.strStatus.equals("active"))
				{
				myApplication.checkFavListCompatibility();

				Store store = myApplication.getStore();


				// Any value other than 1, including the initial 0, counts as a first start.
				if(store.FirstStartFlag != 1)
					{
					/*
					 * Erster Start: Rufe die Start-URL mit der Geräte-ID auf.
					 */
					String uri = FirstStartUrl + "?add=1&deviceid=" + myApplication.getDeviceID();


					Log.d("Taxi-eng","FirstStartUrl: " + uri);
						
					
					/*
					 * Merke mir, dass der erste Start erfolgt ist.
					 */
					store.FirstStartFlag = 1;
					// The flag is saved before the browser opens, so the next launch takes the
					// splash path.
					myApplication.storeAppData();
					startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(uri)));
					finish();
					}
				else
					{
                    TaxiApplication.startSplashActivity(this);
                    myApplication.makeSplashInvisible();
                    finish();
					}
					
				}//end active check
			
			//Check to see if the app is inactive
			else if (DataManager.strStatus.equals("inactive"))
			{
			AlertDialog alertDialog;
			alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(R.string.DialogTitle_Info);
			alertDialog.setMessage(DataManager.strMessage);
			alertDialog.setButton("OK", new DialogInterface.OnClickListener()
			{
			     public void onClick(DialogInterface dialog, int which)
			    {
	
				finishMain();

			    }
			});
			alertDialog.show();
			}//end if inactive strstatus
			
			//check to see if app is deprecated (i.e. needs update)
			else if (DataManager.strStatus.equals("deprecated"))
			{
				AlertDialog alertDialog;
				alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setTitle(R.string.DialogTitle_Info);
				alertDialog.setMessage(DataManager.strMessage);
				alertDialog.setButton("OK", new DialogInterface.OnClickListener()
				{
				     public void onClick(DialogInterface dialog, int which)
				    {
		
					finishMain();

				    }
				});
				alertDialog.show();
			}//end if deprecated strstatus
	
			}//end else (dataManager.strstatus)

		}

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG,"Main onDestroy");
    }
}
