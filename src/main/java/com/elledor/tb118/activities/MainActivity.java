/*
 * Acts as the start screen: on each start it loads the bundled JSON data, the stored "dynoptions"
 * string and locale data, then picks a path from the parse result and DataManager's status. A
 * failed parse shows an error dialog, and the status "active" either opens a first-start web page
 * once or hands over to the splash screen. The statuses "inactive" and "deprecated" show the
 * server message in a dialog whose OK button ends the activity.
 */
package com.elledor.tb118.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elledor.tb118.DataManager;
import com.elledor.tb118.R;
import com.elledor.tb118.Store;
import com.elledor.tb118.TaxiApplication;

public final class MainActivity extends Activity {
	
    private static final String TAG = "Taxi-eng" ;
    /**
     * Base address for the one-time first-start page; "?add=1&deviceid=" and the device id are
     * added as the query.
     */
    private final String FirstStartUrl = "http://taxiapp.example/t.php";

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
    public void onCreate(Bundle savedInstanceState) {

        Log.d(TAG, "In MainActivity onCreate() ");

        super.onCreate(savedInstanceState);

		setTheme(android.R.style.Theme_Black);

        setContentView(R.layout.main);

       // The launch extras are only logged.
       Bundle extrasmap = this.getIntent().getExtras();

       if ( extrasmap == null ) 
             Log.d(TAG, "extrasmap == null");
       else
       {
             int  size = extrasmap.size();
              Log.d(TAG, "Bundle Size" + size );
       }               
       // The returned instance is not kept; onStart fetches it again.
       TaxiApplication.getInstance(this);
        
       
    }

    /**
     * Used by the dialog OK buttons to close this activity.
     */
    public void finishMain(){
       finish();	
    }

    @Override
    public void onStart() {

        super.onStart();

        Log.d(TAG, "In MainActivity onStart() ");
        // The order here matters: the data loads and parses must run before the branches below
        // read DataManager.strStatus and strMessage. A missing "dynoptions" preference is read as
        // an empty string.
        TaxiApplication myApplication = TaxiApplication.getInstance(this);
        
        //aus 'raw' Ordner die appdata.json einlesen
        DataManager.parseJSONURL(this.getApplicationContext(), R.raw.appdata);

        //Online-Daten aus SharedPreferences auslesen
        String jstring = myApplication.getSharedPreferences().getString("dynoptions", "");

        // sucht nach requesttoken
         myApplication.datamanager.lookForRequestToken(this.getApplicationContext());

         
        //Laenderabhaengige Daten auslesen
        myApplication.datamanager.gatherBundleInformation(this.getApplicationContext());

        // lueanderabhaengige Daten uebertragen, wenn irgendwas nicht stimmt, koennen wir abbrechen
        if (myApplication.datamanager.parseWhiteLabelJSON(jstring) != true)
        {
        	
            // Shown when the white-label parse fails; OK closes the activity.
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Es ist ein Fehler aufgetreten.");
            alertDialog.setMessage("Bitte beenden Sie die Anwendung.");
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
            	  MainActivity.this.finishMain();  
               }
            });
            alertDialog.show();
        } else
        	
        if (DataManager.strStatus.equals("active")) 
        {
 
            myApplication.checkFavListCompatibility();

        	Store store = myApplication.getStore();                    
            // Any value other than 1 counts as a first start. The flag is set and saved before the
            // browser opens, so later starts go to the splash path; the opened URL is, for
            // example, the base plus "?add=1&deviceid=" and the id.
            if (store.FirstStartFlag != 1) {

               String urlstring = FirstStartUrl + "?add=1&deviceid=" + myApplication.getDeviceID();
               Log.d(TAG, "FirstStartUrl: " + urlstring);
               
                //beim ersten Start der App einmalig die FirstStartUrl im Browser oeffnen
                store.FirstStartFlag = 1;
                myApplication.storeAppData();
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(urlstring)));
                finish();
            } else
            {
              //wenn die Flagge gesetzt, dann starte die SplashActivity
              TaxiApplication.startSplashActivity(this);
              myApplication.makeSplashInvisible();
              finish();
            }                    
        } else

  	    if (DataManager.strStatus.equals("inactive")) 
	          {
  	           // The "inactive" status shows the server-supplied message; OK closes the activity.
  	           AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
	           alertDialog.setTitle(R.string.DialogTitle_Info);
	           alertDialog.setMessage(DataManager.strMessage);
	           alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	              @Override
	              public void onClick(DialogInterface dialog, int which) {
	           	  MainActivity.this.finishMain();  
	              }
	           });
	           alertDialog.show();
	          } else
	          if (DataManager.strStatus.equals("deprecated")) 
	          {
	  	           // The "deprecated" status is handled the same way; for any other status no
	  	           // branch runs and the activity stays open on its layout.
	  	           AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
	  	           alertDialog.setTitle(R.string.DialogTitle_Info);
	  	           alertDialog.setMessage(DataManager.strMessage);
	  	           alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	  	              @Override
	  	              public void onClick(DialogInterface dialog, int which) {	  	            	  
		           	     MainActivity.this.finishMain();  	            	  
	  	              }	  	              
	  	           });
	  	           alertDialog.show();	  	            
 	          }
	  }        

     @Override
     protected void onDestroy() {
    	        super.onDestroy();
    	        Log.d(TAG, "Main onDestroy");
    }

}
