/*
 * Entry activity that decides what to show at launch. In onStart it loads the bundled app data,
 * reads the stored options string from shared preferences and asks DataManager to parse it. If
 * parsing fails, an error dialog is shown. Otherwise DataManager.strStatus decides the path:
 * "active" opens the first-start page once and then the splash activity on later launches, while
 * "inactive" and "deprecated" show DataManager's message in a dialog. This runs each time the
 * activity becomes visible, and each of these paths finishes the activity, either at once or when
 * the dialog's OK is pressed.
 */
package com.elledor.tb119.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elledor.tb119.DataManager;
import com.elledor.tb119.R;
import com.elledor.tb119.Store;
import com.elledor.tb119.TaxiApplication;

public final class MainActivity extends Activity
{
    private final static String TAG = "Taxi-eng";
    
    /**
     * Base address of the first-start page; onStart appends the query with the device id.
     */
    private final String FirstStartUrl = "http://firststart.example/t.php";
    
    //------------------------------------------------
    @Override
    public void onResume()
    {
            super.onResume();

            // we're now in the foreground 
            TaxiApplication.handleTopActivityResumed(this);
    }

    //------------------------------------------------
    @Override
    public void onPause()
    {
            super.onPause();

            // we're not any longer in the foreground 
            TaxiApplication.handleTopActivityPaused(this);
    }

    //------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "In MainActivity onCreate() ");
        
        super.onCreate(savedInstanceState);
        
        setTheme(android.R.style.Theme_Black);
        setContentView(R.layout.main);

        // The extras are only logged; nothing else in this activity reads them.
        Bundle extrasmap = getIntent().getExtras();

        if ( extrasmap == null )
        {
          Log.d( TAG, "extrasmap == null" );
        }
        else
        {
            int size = extrasmap.size();

            Log.d( TAG, "Bundle Size" + size );
        }

        TaxiApplication.getInstance( this );


    }

	/**
	 * Gives the anonymous dialog listeners a method that finishes this activity.
	 */
	public void finishMain()
	{
		finish();
	}
    
    //------------------------------------------------
    @Override
    public void onStart()
    {
    	super.onStart();
        Log.d(TAG, "In MainActivity onStart() ");
        
        TaxiApplication myApplication = TaxiApplication.getInstance( this );
        
		// The bundled raw resource appdata is parsed before the stored options are read.
		DataManager.parseJSONURL(getApplicationContext(), R.raw.appdata);
    	
    	// Options saved under the key "dynoptions"; when none are saved, the empty string is what
    	// gets passed to parseWhiteLabelJSON.
    	String jstring = myApplication.getSharedPreferences().getString( "dynoptions", "" );
    	

    	myApplication.datamanager.lookForRequestToken(getApplicationContext());
    	myApplication.datamanager.gatherBundleInformation(getApplicationContext());
        
    	// A false result means the options could not be used; the dialog's OK finishes the
    	// activity.
    	if (myApplication.datamanager.parseWhiteLabelJSON( jstring ) == false)
    	{
    		AlertDialog alertDialog = null;
    		alertDialog = new AlertDialog.Builder(this).create();
    		alertDialog.setTitle("Es ist ein Fehler aufgetreten." );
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
    	else //----------------------------------------------
    	{

        	// strStatus is static state in DataManager. Any value other than the three handled
        	// here leaves the activity open with no dialog.
        	if (DataManager.strStatus.equals("active"))
        	{//--- webcall == active
        		myApplication.checkFavListCompatibility();
        		
        		Store store = myApplication.getStore();
            	
            	// A FirstStartFlag of 1 marks the first start as done; any other value counts as
            	// the first launch.
            	if ( store.FirstStartFlag != 1)
                {
            		//--- first launch of this application instance
                    String urlstring = FirstStartUrl
                    	+ "?add=1"
    	            	+ "&deviceid=" + myApplication.getDeviceID();
               		Log.d( TAG, "FirstStartUrl: " + urlstring);

                    // The flag is set and saved before the browser opens, so the page is opened
                    // only once per installation's stored data.
                    store.FirstStartFlag = 1;
                    myApplication.storeAppData();
                    
                    // A VIEW intent for the URL hands the page to a browser, with the device id as
                    // a query parameter.
                    Intent baIntent = new Intent("android.intent.action.VIEW", Uri.parse( urlstring ));
            		startActivity(baIntent);
		
            		finish();
                }
            	else
                {
                	// On later launches the splash activity is started and then hidden through the
                	// application, and this activity finishes.
                	TaxiApplication.startSplashActivity(this);
                	myApplication.makeSplashInvisible();
                	
            		finish();
                }
        		
        	}
        	else if (DataManager.strStatus.equals("inactive"))
        	{//--- webcall == inactive
        		AlertDialog alertDialog = null;
        		alertDialog = new AlertDialog.Builder(this).create();
        		alertDialog.setTitle( R.string.DialogTitle_Info );
        		alertDialog.setMessage(DataManager.strMessage);
        		alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
        		{
        			public void onClick(DialogInterface dialog, int which) 
        			{
        				finishMain();
        			}        		   
        		});
        		alertDialog.show();
        	}
        	else if(DataManager.strStatus.equals("deprecated"))
        	{ //--- webcall == deprecated
        		AlertDialog alertDialog = null;            	
        		alertDialog = new AlertDialog.Builder(this).create();
        		alertDialog.setTitle( R.string.DialogTitle_Info );
        		alertDialog.setMessage(DataManager.strMessage);
        		alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
        		{
        			public void onClick(DialogInterface dialog, int which) 
        			{
       					finishMain();
        			}
        		});
        		alertDialog.show();
        		
        	}
    	} //-------------------------------
    	
    }
    
    @Override  
    protected void onDestroy(){  
        super.onDestroy();  
        
        Log.d(TAG, "Main onDestroy");
    }  
    
}
