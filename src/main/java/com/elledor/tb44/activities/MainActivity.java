/*
 * Entry screen that, on every start, loads the bundled appdata JSON and the stored "dynoptions"
 * string, runs the data manager's token and bundle steps, then parses the white-label JSON. A
 * parse failure, or a status of "inactive" or "deprecated", shows a dialog whose OK closes the
 * activity through finishMain. With status "active" it either opens the first-start web page once,
 * recording that in the store, or starts the splash activity, and then finishes in both cases. Any
 * other status value leaves this screen open with no action.
 */
package com.elledor.tb44.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.elledor.tb44.DataManager;
import com.elledor.tb44.R;
import com.elledor.tb44.Store;
import com.elledor.tb44.TaxiApplication;

public final class MainActivity extends Activity
{
  @Override
  public void onResume()
  {
    super.onResume();
    TaxiApplication.handleTopActivityResumed( this );
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    TaxiApplication.handleTopActivityPaused( this );
  }
  
  private static final String TAG = "Taxi-eng";

  
  public MainActivity()
  {
    // Base address for the first-start page; onStart appends the add flag and the device id as
    // query parameters.
    FirstStartUrl = "http://taxibutton.example/t.php";
  }
  
  @Override
  public void onCreate( Bundle savedInstanceState )
  {
    Log.d( TAG, "In MainActivity onCreate() ");
    super.onCreate( savedInstanceState );
    setTheme( android.R.style.Theme_Black );
    setContentView(R.layout.main);
    
    final Bundle extrasmap = getIntent().getExtras();
    if (extrasmap == null) 
    {
    	Log.d(TAG,"extrasmap == null");
    }
    else
    {
    	int size=extrasmap.size();
    	Log.d(TAG,"Bundle Size"+size);
    }
    
    TaxiApplication.getInstance( this );
  }
    
  /**
   * Called by the dialog OK listeners so that closing the dialog also closes this activity.
   */
  public void finishMain()
  {
    finish();
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    Log.d( TAG, "In MainActivity onStart() ");
    
    TaxiApplication myApplication = TaxiApplication.getInstance( this );
    
    // In onStart to get every time the latest content of appdata.json
    {
      // Load default JSON
      DataManager.parseJSONURL(getApplicationContext(), R.raw.appdata);
      
      // Load settings from shared prefs
      String jstring = myApplication.getSharedPreferences().getString("dynoptions", "");
      
      // These two steps run before parseWhiteLabelJSON, and the status checks below read
      // DataManager.strStatus only after all three.
      myApplication.datamanager.lookForRequestToken(  getApplicationContext() );
      myApplication.datamanager.gatherBundleInformation(  getApplicationContext() );
      
      // jstring is empty when no "dynoptions" value has been stored; a false result shows a fixed
      // German error dialog.
      if(myApplication.datamanager.parseWhiteLabelJSON(jstring)==false){
    	  AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    	  alertDialog.setTitle("Es ist ein Fehler aufgetreten.");
    	  alertDialog.setMessage("Bitte beenden Sie die Anwendung.");
    	  alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
    	  public void onClick(DialogInterface dialog, int which) {
    		  finishMain();
    	  } });
    	  alertDialog.show();
      }else if (DataManager.strStatus.equals("active")){
          myApplication.checkFavListCompatibility();
			
          Store store = myApplication.getStore();
          
          // On first start open the start page in the browser instead of the splash screen
    	  if(store.FirstStartFlag!=1){   
		      String strDeviceId 	= myApplication.getDeviceID();
	  		  String tempUrl = FirstStartUrl+"?add=1&deviceid="+strDeviceId;
	
		      Log.d(TAG,"FirstStartUrl: "+tempUrl);
		        
      		  // The flag is set and saved before the browser is launched, so the next start goes
      		  // straight to the splash branch.
      		  store.FirstStartFlag = 1;
		      myApplication.storeAppData(); // persist the first start flag
			  startActivity( new Intent( "android.intent.action.VIEW", Uri.parse( tempUrl ) ) );
      		  finish();
		      
		  }else{
	      	TaxiApplication.startSplashActivity(this);
	      	myApplication.makeSplashInvisible();
            finish();
          }
	
      }else if (DataManager.strStatus.equals("inactive")){
    	  // The inactive and deprecated branches behave the same: they show DataManager.strMessage
    	  // under the info title and close on OK.
    	  AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    	  alertDialog.setTitle(R.string.DialogTitle_Info);
    	  alertDialog.setMessage(DataManager.strMessage);
    	  alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
    	  public void onClick(DialogInterface dialog, int which) {
    		  finishMain();
    	  } });
    	  alertDialog.show();
    		  
      }else if (DataManager.strStatus.equals("deprecated")){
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
   protected void onDestroy()
   {
     super.onDestroy();
     Log.d( TAG, "Main onDestroy");
   }
   
   private final String FirstStartUrl;
   
 }
