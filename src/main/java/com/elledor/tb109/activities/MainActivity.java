package com.elledor.tb109.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elledor.tb109.DataManager;
import com.elledor.tb109.R;
import com.elledor.tb109.Store;
import com.elledor.tb109.TaxiApplication;

/**
 * Start screen. It reads the app data, then decides from DataManager.strStatus whether to
 * continue, show a notice or stop.
 */
public final class MainActivity extends Activity
{
	private final String FirstStartUrl = "http://firststart.example/t.php";
	private static final String TAG = "Taxi-eng";
	
	@Override
	public void onResume(){	
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}


	@Override
	public void onPause() {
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
        
        // The extras are only logged and are not used otherwise.
        Bundle extrasmap = getIntent().getExtras();
        
        if( extrasmap == null)
        {
            Log.d(TAG, "extrasmap == null");
        }
        else{
        	int size = extrasmap.size();
        	Log.d(TAG, "Bundle Size" + size);
        }
        
        TaxiApplication.getInstance(this);
    }
    
    public void finishMain()
    {
    	finish();
    }
    
    @Override 
    public void onStart()
    {
    	super.onStart();
    	Log.d(TAG, "In MainActivity onStart() ");
    	
    	final TaxiApplication myApplication = TaxiApplication.getInstance(this);
    	//JSON auslesen und parsen
    	DataManager.parseJSONURL(getApplicationContext(), R.raw.appdata);
    	// Falls back to an empty string when "dynoptions" was never stored.
    	final String jstring = myApplication.getSharedPreferences().getString("dynoptions", "");
    	myApplication.datamanager.lookForRequestToken( getApplicationContext() );
    	myApplication.datamanager.gatherBundleInformation(getApplicationContext() );
		
		//Passt alle WL JSON Infos der DataManager in den TaxiApplication Extradaten ein.
		if( !myApplication.datamanager.parseWhiteLabelJSON(jstring) )
		{
			//An dieser Stelle kommt eine Fehlermeldung. Die Anwendung kann leider ohne WeißeLabel Informationen re nix anfangen.
			AlertDialog alertDialog = new AlertDialog.Builder( this ).create();

			    alertDialog.setTitle("Es ist ein Fehler aufgetreten.");
			    alertDialog.setMessage("Bitte beenden Sie die Anwendung.");
			    
			    // OK is the only way out of this dialog, and it closes the activity.
			    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
					   finishMain();
					   return;
				   } 
				});

			alertDialog.show();
		
		}
		else
		{
			//Vergewissern, dass es sich um einen App Status active handelt:
			if( DataManager.strStatus.equals("active"))
			{
				// Only reached for status "active". Any status other than active, inactive or
				// deprecated shows nothing and leaves this activity open.
				myApplication.checkFavListCompatibility();
				
				final Store store = myApplication.getStore();
				//Erst einmal schauen, ob es der allererste Start der Anwendung ist.
				//Wenn das FirstStartFlag ungleich 1 ist, wird einmalig die FirstStartUrl geöffnet:
				
				int flag = store.FirstStartFlag;
				
				// Any value other than 1, including a fresh store, counts as a first start.
				if( flag != 1 )
				{
						//Hier wird der URL aufgebaut, mit dem die App Installation getrackt werden kann.
						String urlstring = FirstStartUrl + "?add=1&deviceid=" + myApplication.getDeviceID();
						Log.d(TAG, "FirstStartUrl: " + urlstring);
						// The flag is stored before the browser opens, so the tracking URL is
						// opened only once even if the app is left right away.
						store.FirstStartFlag = 1; //FirstStartFlag auf 1 stellen.
						
						myApplication.storeAppData();
						
						//Hier wird nun also der String urlstring geladen.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse( urlstring )));
						// A first start ends here without the splash screen. It appears on the
						// next launch.
						finish();
						
				}
				else
				{
						//finally we can start the Splash Activity:
						TaxiApplication.startSplashActivity(this);
						// The splash screen is started first, then hidden, then this activity
						// closes.
						myApplication.makeSplashInvisible();
						finish();
				}
				
				
			}
			else if( DataManager.strStatus.equals("inactive"))
			{
				//FallInaktiv - Pfad:
				//An dieser Stelle muß eine Alert-Box ausgegeben werden.
				AlertDialog alertDialog = new AlertDialog.Builder( this ).create();

				    alertDialog.setTitle(R.string.DialogTitle_Info);
				    alertDialog.setMessage(DataManager.strMessage);
				    
				    alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
				    					{
					   						public void onClick(DialogInterface dialog, int which) 
					   						{
					   						   finishMain();
					   						   return;
					   						} 
				    					});

					alertDialog.show();
			}
			else if(DataManager.strStatus.equals("deprecated"))
			{
				//Fall: deprecated - der DataManager enthält die Nachricht.
				AlertDialog alertDialog = new AlertDialog.Builder( this ).create();

				    alertDialog.setTitle(R.string.DialogTitle_Info);
				    alertDialog.setMessage(DataManager.strMessage);
				    
				    alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
				    					{
					   						public void onClick(DialogInterface dialog, int which) 
					   						{
					   						   finishMain();
					   						   return;
					   						} 
				    					});

					alertDialog.show();
				
			} 
			
		} //else bedingung für den successfull parse.
		
    }
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		Log.d(TAG, "Main onDestroy");

	}
}
