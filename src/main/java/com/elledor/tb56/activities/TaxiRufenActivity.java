/*
 * Screen for ordering a taxi. It shows the pickup address from TaxiApplication.currentLocation in
 * editable fields, the chosen pickup time ("Sofort" when none) and a passenger count from 1 to 7.
 * The request button copies the edited address back into the shared location, stores it as a
 * favourite and has the application send a TaxiEvaluate request. A receiver registered in onCreate
 * and removed in onDestroy takes geocoding JSON broadcasts, parses their coordinates with the
 * parser picked by DataManager.strGeoservice, and then builds the same request.
 */
package com.elledor.tb56.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elledor.tb56.DataManager;
import com.elledor.tb56.R;
import com.elledor.tb56.Store;
import com.elledor.tb56.TaxiApplication;
import com.elledor.tb56.dialogs.TimeDialog;
import com.elledor.tb56.service.TaxiButtonRequest;
import com.elledor.tb56.utils.DateConversion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TaxiRufenActivity extends Activity implements View.OnClickListener {

	/**
	 * Action of the geocoding broadcasts this screen listens for; the intent carries the JSON
	 * reply in the "jsonstring" extra.
	 */
	public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";  
	  
	private static final String TAG = "Taxi-eng";

	/**
	 * Spinner entries; position n means n+1 passengers, which doPrepareRequest_TaxiEvaluate_Step2
	 * relies on.
	 */
	private final static String[] PERSONEN = {"1", "2", "3", "4", "5", "6", "7"};
	
	private Spinner taxiSizeSpinner;
	private Store.FavouriteLocation currentLocation;
	/**
	 * Set only together with registering mGeocodeReceiver and cleared on unregistering, so it
	 * marks whether the receiver is registered.
	 */
	private IntentFilter intentFilterGPS;
	

	@Override
	public void onResume() {
		super.onResume();
        TaxiApplication.handleTopActivityResumed(this);
        Log.d(TAG, "TaxiRufen onResume");
		// Reread on every resume so that a DataManager.strTime changed while this screen was
		// paused is shown; null shows "Sofort".
		TextView zeitTV = (TextView)findViewById(R.id.taxi_rufen_zeit);
	    if (DataManager.strTime != null)
	    {
            zeitTV.setText(DataManager.strTime);
	    }
	    else
	    {
            zeitTV.setText("Sofort");
	    }
	}

	@Override
	public void onPause() {
		super.onPause();
        TaxiApplication.handleTopActivityPaused(this);
	}

	@Override
	protected void onDestroy() {
		if (intentFilterGPS != null) {
			// The receiver was registered on the application context, so it is unregistered there
			// too; otherwise it would outlive this activity.
			getApplicationContext().unregisterReceiver(mGeocodeReceiver);
			intentFilterGPS = null;
		}
		super.onDestroy();
	}
	
	private final int MAP_ACTIVITY    	= 1;
	private final int MANUAL_ACTIVITY 	= 2;
	private final int FAV_ACTIVITY 		= 3;
	private final int TIME_ACTIVITY 	= 4;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taxi_rufen);
        setTheme(android.R.style.Theme_Black);

        Button zeitBT  = (Button)findViewById(R.id.taxi_rufen_zeit_button);
        Button rufenBT = (Button)findViewById(R.id.taxi_rufen_anfordern_btn);
		Button optionBT = (Button)findViewById(R.id.optionbutton);
		TextView zeitTV = (TextView)findViewById(R.id.taxi_rufen_zeit);
		
	    if (DataManager.strTime != null)
	    {
            zeitTV.setText(DataManager.strTime);
	    }
	    else
	    {
            zeitTV.setText("Sofort");
	    }
	    
        ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this,
        		android.R.layout.simple_spinner_item, PERSONEN);
        arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        taxiSizeSpinner = (Spinner) findViewById(R.id.taxi_rufen_personen_spinner);
        taxiSizeSpinner.setAdapter(arrayAdater);


    	// Keeps a reference to the shared location; doUpdatePickLocationText dereferences it, so
    	// it must be non-null here.
    	currentLocation = TaxiApplication.currentLocation;
        doUpdatePickLocationText();

        zeitBT.setOnClickListener(this);
        rufenBT.setOnClickListener(this);
        optionBT.setOnClickListener(this);
        
	    if (intentFilterGPS == null){
	      Log.d(TAG, "register intentFilterGPS");
	    	// Empfaenger fuer Geocoding-Antworten registrieren
	        intentFilterGPS = new IntentFilter(ACTION_BROADCASTGEO);
	        // The RECEIVER_NOT_EXPORTED flag exists only from API 33, so older releases use the
	        // overload without flags.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	        	getApplicationContext().registerReceiver(mGeocodeReceiver, intentFilterGPS, Context.RECEIVER_NOT_EXPORTED);
	        } else {
	        	getApplicationContext().registerReceiver(mGeocodeReceiver, intentFilterGPS);
	        }
	      }
    }
	
    @Override
    protected void onStart(){
    	super.onStart();
    }
    
    private void doPrepareRequest_TaxiEvaluate() {
        TaxiApplication myApplication = TaxiApplication.getInstance(this);

        // vom Bediener geaenderte Adressdaten uebernehmen
        EditText editstrasse = (EditText) findViewById(R.id.editstrasse);
        EditText edithouse = (EditText) findViewById(R.id.edithouse);
        EditText editstadt = (EditText) findViewById(R.id.editstadt);
        // Edits go into the shared TaxiApplication.currentLocation, while Step2 reads the
        // currentLocation field taken in onCreate, so the edits reach the request only while both
        // name the same object.
        TaxiApplication.currentLocation.street=editstrasse.getText().toString();
        TaxiApplication.currentLocation.streetNumber=edithouse.getText().toString();
        TaxiApplication.currentLocation.city= editstadt.getText().toString();
    	doPrepareRequest_TaxiEvaluate_Step2();    	
	}
    
    private void doPrepareRequest_TaxiEvaluate_Step2() {
        TaxiApplication myApplication = TaxiApplication.getInstance(this);
    	
    	TaxiButtonRequest.TaxiEvaluate locationData = new TaxiButtonRequest.TaxiEvaluate();        
        if (DataManager.dateTime !=null)
        {
            // Only a chosen dateTime is converted to an ISO time string; otherwise pickuptime
            // keeps its default.
            locationData.pickuptime = DateConversion.convertToIsoTimeString(DataManager.dateTime);
        }

        
        if (currentLocation != null) {
        	locationData.city = currentLocation.city;	
        	// Street and house number are joined with a space, e.g. "Lindenweg" and "5" give
        	// "Lindenweg 5"; an empty number leaves a trailing space.
        	locationData.street = currentLocation.street+" "+currentLocation.streetNumber;	
        	locationData.latitude = new String("");
        	locationData.longitude = new String("");
        	// Spinner position 0 becomes "1" and position 6 becomes "7".
        	locationData.passengers = new String(""+(taxiSizeSpinner.getSelectedItemPosition()+1));
        	locationData.preferred = new String(""+DataManager.iPreferred);

    		String address = locationData.street + ", " + locationData.city;
    		// The location is stored as a favourite before startTaxiEvaluate, and the coordinates
    		// are sent blank.
    		myApplication.addFavoriteLocation(currentLocation);

    		locationData.latitude ="";
    		locationData.longitude = "";
    		
            myApplication.startTaxiEvaluate(this, locationData);
    		
        } else {
    		Toast.makeText(this, R.string.TOAST_CallTaxi_MissingPickLocation, Toast.LENGTH_SHORT).show();
    		return; // nicht weiter ausfuehren
        }
    }
    
    
    /**
     * Returns the value of key as a string, or an empty string when the key is missing or the
     * lookup fails, so callers get no exception from it.
     */
    public String getJSONString(JSONObject job, String key) {
    	String result;
    	try {
			result  = job.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
			result = new String ("");
		}
		return result;
    }
    
    public void parseOSMResponse(String str) {
    	
    	Log.d(TAG, "parseOSMResponse");
    	Log.d(TAG, str);
    	Log.d(TAG, str.length()+"");
    	   try {
               // Expects a JSON array whose first element carries "lat" and "lon"; an empty or
               // malformed reply raises JSONException, which is logged, and no request is sent.
               JSONArray jArray = new JSONArray(str);
        	   JSONObject jobb = jArray.getJSONObject(0);
        		String lat = getJSONString(jobb, "lat");
        		String lon = getJSONString(jobb, "lon");
        		Log.d(TAG, "Lat: "+lat+"  Lon: "+lon);
        		// The coordinates are written into the shared location before Step2 builds the
        		// request.
        		TaxiApplication.currentLocation.longitude = Double.parseDouble(lon);
        		TaxiApplication.currentLocation.latitude = Double.parseDouble(lat);
        		doPrepareRequest_TaxiEvaluate_Step2();
    		
    		    	} catch (JSONException e) {
        		e.printStackTrace();
        	}
    }

    public void parseYahooResponse(String str) {
    	
    	Log.d(TAG, "parseYahooResponse");
    	Log.d(TAG, str);
    	Log.d(TAG, str.length()+"");
    	try{       	
    	JSONObject job = new JSONObject(str);
    	// Expects an object of the form {"ResultSet":{"Results":[...]}}; the first result supplies
    	// "latitude" and "longitude".
    	JSONArray jobb=job.getJSONObject("ResultSet").getJSONArray("Results");
    	
    	job = jobb.getJSONObject(0);
    		String latitude = getJSONString(job, "latitude");
    		String longitude = getJSONString(job, "longitude");
    		TaxiApplication.currentLocation.longitude = Double.parseDouble(longitude);
    		TaxiApplication.currentLocation.latitude = Double.parseDouble(latitude);
    		// The request is built before the coordinates are logged; a JSONException anywhere
    		// above skips both.
    		doPrepareRequest_TaxiEvaluate_Step2();
    		Log.d(TAG, "Lat: "+latitude+"  Lon: "+longitude);
    		
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    }
    
    
    public BroadcastReceiver mGeocodeReceiver = new BroadcastReceiver() {

    	  @Override
    	  public void onReceive(Context context, Intent intent) {
    	     Log.d(TAG, "in mGeocodeReceiver");
    	     String jsonstring=intent.getExtras().getString("jsonstring");
    	     
    	     // "yahoo" picks the Yahoo parser and any other non-null value the OSM parser; with no
    	     // geoservice set, the reply is dropped.
    	     if (DataManager.strGeoservice != null) {
    	    	 if (DataManager.strGeoservice.equals("yahoo")) {
    	    		 parseYahooResponse(jsonstring);
    	    	 }
    	    	 else {
    	    		 parseOSMResponse(jsonstring);
    	         }
    	     }
    	     
    	  }  
    };
    
    public TaxiRufenActivity()
    {
    	super();
    }


	/**
	 * Dispatches by view id: the time button opens TimeDialog, the request button builds the
	 * request and the option button opens MoreOptionsActivity.
	 */
	public void onClick(View v) {
		if (v.getId()==R.id.taxi_rufen_zeit_button)
		{
    		Intent myIntent = new Intent(this, TimeDialog.class);
    		startActivity(myIntent);
		}
		else
			if (v.getId()==R.id.taxi_rufen_anfordern_btn)
			{
				doPrepareRequest_TaxiEvaluate();
				
			}
			else
				if (v.getId()==R.id.optionbutton)
				{
		    		Intent myIntent = new Intent(this, MoreOptionsActivity.class);
		    		startActivity(myIntent);
				}
	}

	/**
	 * True only when a location exists and both latitude and longitude are set; the null checks
	 * mean those fields are object types.
	 */
	private boolean doTestGpsPositionAvalable(Store.FavouriteLocation currentLocation) {
    	boolean bDataOk = false;
    	if (currentLocation != null) {
    		if ((currentLocation.latitude != null) &&
        			(currentLocation.longitude != null)) {
    			bDataOk = true;
    		}
    	}
    	return bDataOk;
    }
    
    private static boolean isEmpty(String s) {
    	// Null and "" both count as empty.
    	return s==null? true: s.length() == 0;
    }
    
    /**
     * A pick location counts as available only with coordinates plus a non-empty city and street;
     * the house number is not required.
     */
    private boolean isPickLocationAvailable() {
        Log.d(TAG, "isPickLocationAvailable");

        boolean bDataOk = true;

		bDataOk = doTestGpsPositionAvalable(currentLocation);
    	if (bDataOk == false) {
    		// Entweder bisher keine Locationdaten per GPS vorhanden oder "nicht meine Adresse"
        	Log.d(TAG, "Keine longitude/latitude Daten");
    		bDataOk=false;
        } else {
        	if (currentLocation == null || isEmpty(currentLocation.city) || isEmpty(currentLocation.street)) {
        		bDataOk=false;

        	}
        }
    	
    	return bDataOk;
    }
    
    
    private void doUpdatePickLocationText() {
        Log.d(TAG, "doUpdatePickLocationText");
        
    	EditText editstrasse = (EditText) findViewById(R.id.editstrasse);
        EditText edithouse = (EditText) findViewById(R.id.edithouse);
        EditText editstadt = (EditText) findViewById(R.id.editstadt);
        StringBuilder sbstrasse = new StringBuilder(100);
        StringBuilder sbhaus = new StringBuilder(100);
        StringBuilder sbstadt = new StringBuilder(100);
        Button rufenBT = (Button)findViewById(R.id.taxi_rufen_anfordern_btn);
        
        // Focus starts on the request button, then each empty field below takes it in the order
        // city, house number, street, so the last empty one keeps it.
        rufenBT.requestFocus();
        
            if (!isEmpty(currentLocation.city)) {
            	sbstadt.append(currentLocation.city);
            	editstadt.setText(sbstadt);
            }
            else
            editstadt.requestFocus();
            
            if (!isEmpty(currentLocation.streetNumber)) {
            	sbhaus.append(currentLocation.streetNumber);
            	edithouse.setText(sbhaus);
            }
            else
            edithouse.requestFocus();
            
            if (!isEmpty(currentLocation.street)) {
                sbstrasse.append(currentLocation.street);
                editstrasse.setText(sbstrasse);
            }
            else{
            // ohne Strasse werden alle Adressfelder geleert
            editstrasse.setText("");
            editstadt.setText("");
            edithouse.setText("");
            // Runs after city and number may already have been filled above, so it overwrites them
            // as well.
            editstrasse.requestFocus();
            }
        
    }

}
