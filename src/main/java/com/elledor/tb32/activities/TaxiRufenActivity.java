/*
 * Pickup request screen: shows the chosen time (DataManager.strTime, or "Sofort"), a passenger
 * spinner for 1–7, and street, house and city fields pre-filled from
 * TaxiApplication.currentLocation. The request button writes the fields back into that shared
 * location, builds a TaxiButtonRequest.TaxiEvaluate, saves the location as a favourite and calls
 * startTaxiEvaluate. A broadcast receiver for ACTION_BROADCASTGEO, registered in onCreate and
 * unregistered in onDestroy, parses a Yahoo- or OpenStreetMap-style geocoding reply chosen by
 * DataManager.strGeoservice. It stores the coordinates in the shared location and runs the request
 * step again. The time and options buttons open TimeDialog and MoreOptionsActivity.
 */
package com.elledor.tb32.activities;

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

import com.elledor.tb32.DataManager;
import com.elledor.tb32.R;
import com.elledor.tb32.Store;
import com.elledor.tb32.TaxiApplication;
import com.elledor.tb32.dialogs.TimeDialog;
import com.elledor.tb32.service.TaxiButtonRequest;
import com.elledor.tb32.utils.DateConversion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TaxiRufenActivity extends Activity implements	View.OnClickListener {

	private static final String TAG = "Taxi-eng";
	private Spinner taxiSizeSpinner;
	/**
	 * Holds the reference read in onCreate. While TaxiApplication.currentLocation still points to
	 * the same object, the writes made in doPrepareRequest_TaxiEvaluate are visible through this
	 * field.
	 */
	private Store.FavouriteLocation currentLocation;

    // constants for different activities
    private final int MAP_ACTIVITY = 1;
    private final int MANUAL_ACTIVITY = 2;
    private final int FAV_ACTIVITY =3;
    private final int TIME_ACTIVITY=4;
  
    
    /**
     * Action the geocode receiver listens for; a broadcast must use exactly this string to reach
     * it.
     */
    public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
    /**
     * Also marks whether the receiver is registered: it is set when registering and cleared after
     * unregistering in onDestroy.
     */
    private IntentFilter intentFilterGPS;
    
	/**
	 * Spinner entries, where position + 1 equals the passenger count, e.g. position 2 → "3".
	 */
	private static final String[] PERSONEN = new String[] { "1", "2", "3", "4","5","6","7" };

	

	@Override
	public void onResume() {
		super.onResume(); // Always call the superclass method first
		TaxiApplication.handleTopActivityResumed(this);
		Log.d(TAG, "TaxiRufen onResume");

		TextView zeitTV = (TextView) findViewById(R.id.taxi_rufen_zeit);
		// Re-read on every resume, so a time stored in DataManager while another screen was in
		// front shows up on return.
		if (DataManager.strTime != null){
			zeitTV.setText(DataManager.strTime);
		} else{
			zeitTV.setText("Sofort");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);

	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.taxi_rufen);
		setTheme(android.R.style.Theme_Black );

		Button zeitBT = (Button) findViewById(R.id.taxi_rufen_zeit_button);
		Button rufenBT = (Button) findViewById(R.id.taxi_rufen_anfordern_btn);
		Button optionBT = (Button) findViewById(R.id.optionbutton);
		TextView zeitTV = (TextView) findViewById(R.id.taxi_rufen_zeit);
		if (DataManager.strTime != null){
			zeitTV.setText(DataManager.strTime);
		} else{
			zeitTV.setText("Sofort");
		}
        
		// set current values...
		ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, PERSONEN);
		arrayAdater
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		taxiSizeSpinner = (Spinner) findViewById(R.id.taxi_rufen_personen_spinner);
		taxiSizeSpinner.setAdapter(arrayAdater);

		// update Display Text
        currentLocation = TaxiApplication.currentLocation;
        doUpdatePickLocationText();

		zeitBT.setOnClickListener(this);
		rufenBT.setOnClickListener(this);
		optionBT.setOnClickListener(this);
     			
		//  register GPS intent
        if (intentFilterGPS == null) {
			Log.d(TAG, "register intentFilterGPS");

			intentFilterGPS = new IntentFilter(ACTION_BROADCASTGEO);        	
        	// The overload with the export flag exists from API 33. RECEIVER_NOT_EXPORTED stops
        	// other apps from delivering this action to the receiver.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        		getApplicationContext().registerReceiver(mGeocodeReceiver, intentFilterGPS, Context.RECEIVER_NOT_EXPORTED);
        	} else {
        		getApplicationContext().registerReceiver(mGeocodeReceiver, intentFilterGPS);
        	}
        }
 	}

    @Override
    protected void onStart() {

		super.onStart();
	}

	@Override
	protected void onDestroy() {
		// Unregistering a receiver that is not registered throws IllegalArgumentException, hence
		// the guard and the reset to null.
		if (intentFilterGPS != null) {
			getApplicationContext().unregisterReceiver(mGeocodeReceiver);
			intentFilterGPS = null;
		}
		super.onDestroy();
	}
    
 
    private void doPrepareRequest_TaxiEvaluate() {

        TaxiApplication myApplication = TaxiApplication.getInstance(this);
     
        EditText editstrasse = (EditText)findViewById(R.id.editstrasse);
    	EditText edithouse = (EditText)findViewById(R.id.edithouse);
    	EditText editstadt = (EditText)findViewById(R.id.editstadt);   
    	
    	// Edited text goes straight into the shared location object, and step 2 then reads it
    	// through currentLocation.
    	TaxiApplication.currentLocation.street = editstrasse.getText().toString();
    	TaxiApplication.currentLocation.streetNumber = edithouse.getText().toString();
    	TaxiApplication.currentLocation.city = editstadt.getText().toString();
    	
    	doPrepareRequest_TaxiEvaluate_Step2();
    }
    	            	
    private void doPrepareRequest_TaxiEvaluate_Step2() {

		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		TaxiButtonRequest.TaxiEvaluate locationData = new TaxiButtonRequest.TaxiEvaluate();

		// Without a DataManager.dateTime the pickup time is left unset, matching the "Sofort"
		// label.
		if (DataManager.dateTime != null) {
			locationData.pickuptime = DateConversion.convertToIsoTimeString(DataManager.dateTime);
		}

		if (currentLocation != null) {

			locationData.city = currentLocation.city;
			// Street and number are joined with a space, e.g. "Hauptstr" and "12" give "Hauptstr
			// 12". An empty number leaves a trailing space.
			locationData.street = currentLocation.street + " " + currentLocation.streetNumber;
			// Coordinates go out as empty strings, so the request carries only the address text.
			locationData.latitude = new String("");
			locationData.longitude = new String("");

			// Taxigröße
			locationData.passengers = new String("" + (taxiSizeSpinner.getSelectedItemPosition()+1));
			locationData.preferred = new String("" +  DataManager.iPreferred);

			String s = locationData.street + ", " + locationData.city;

			// The location is stored as a favourite before each request, including when step 2 is
			// re-run from the geocode parsers.
			myApplication.addFavoriteLocation(currentLocation);
			
			locationData.latitude = "";
			locationData.longitude = ""; 
			
			myApplication.startTaxiEvaluate(this, locationData);

		} else {
			// Gesuchter Ort fehlt ...
			Toast.makeText(this,R.string.TOAST_CallTaxi_MissingPickLocation, Toast.LENGTH_SHORT).show();
		}
	}

    	    	
    /**
     * Returns the value as a string (numbers are converted), or "" when the key is missing or
     * null, after logging the exception.
     */
    public String getJSONString(JSONObject job, String key) {
    	String result;
    	try {
        	result = job.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
			result = new String("");
		}
		return result;
	}

    /**
     * Expects a top-level JSON array whose first object has "lat" and "lon". An empty array makes
     * getJSONObject(0) throw, which is caught, so no request is sent.
     */
    public void parseOSMResponse(String response) {

    	JSONObject jobb;
		String latitude;
		String longitude;;
 		
		Log.d(TAG, "parseOSMResponse");
		Log.d(TAG, response);
		Log.d(TAG, ""+response.length());
		
		// are we in a valid response ?
		try {
			 JSONArray arr = new JSONArray(response);
		     jobb = arr.getJSONObject(0);
		     // now we are at our result... lat/long	
		     
		      latitude="";
		      longitude="";
		      	      
		      latitude = getJSONString(jobb, "lat");
  		      longitude = getJSONString(jobb, "lon");
		      Log.d(TAG, "Lat: " + latitude +"  Lon: " + longitude);
		      		      
		      // Parsed as doubles into the shared location, then the request step runs again with
		      // that location.
		      TaxiApplication.currentLocation.longitude = Double.parseDouble(longitude);
			  TaxiApplication.currentLocation.latitude = Double.parseDouble(latitude);

		      doPrepareRequest_TaxiEvaluate_Step2();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
    /**
     * Expects an object with "ResultSet" → array "Results", whose first element has "latitude" and
     * "longitude". A missing level throws JSONException, which is caught.
     */
    public void parseYahooResponse(String response) {
    	
    	JSONObject jobb;
		String latitude;
		String longitude;
 		
		Log.d(TAG, "parseYahooResponse");
		Log.d(TAG, response);
		Log.d(TAG, ""+response.length());
		
		// are we in a valid response ?
		try {
			 JSONObject job = new JSONObject(response);			 			 
		     job = job.getJSONObject("ResultSet");
		     JSONArray arr = job.getJSONArray("Results");

		     jobb = arr.getJSONObject(0);
		     // now we are at our result... lat/long	
		      latitude="";
		      longitude="";
		      latitude = getJSONString(jobb, "latitude");
   		      longitude = getJSONString(jobb, "longitude");
		      TaxiApplication.currentLocation.longitude = Double.parseDouble(longitude);
			  TaxiApplication.currentLocation.latitude = Double.parseDouble(latitude);

			  // The request is sent before the coordinates are logged.
			  doPrepareRequest_TaxiEvaluate_Step2();
			  Log.d(TAG, "Lat: " + latitude +"  Lon: " + longitude);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	

	@Override
	public void onClick(View v) {

		
		// Dispatch by view id; taps on any other registered view do nothing.
		int id = v.getId();
		if (id == R.id.taxi_rufen_zeit_button) {
			Intent toTime = new Intent(this, TimeDialog.class);
			startActivity(toTime);
		} else if (id == R.id.taxi_rufen_anfordern_btn) {
				
			// TaxiEvaluate
			doPrepareRequest_TaxiEvaluate();   
			
		} else if (id == R.id.optionbutton) {
			 Intent menuEdit = new Intent(this, MoreOptionsActivity.class);
             startActivity(menuEdit);
		}
	}

	/**
	 * True only when the location exists and both coordinate fields are non-null.
	 */
	private boolean doTestGpsPositionAvalable(Store.FavouriteLocation loc) {
		return ((loc != null) && (loc.latitude != null) && (loc.longitude != null));
	}
	
	private static boolean isEmpty(String s) {
		return ((s == null) || (s.length() == 0));
	}
	
	/**
	 * A pick location counts only with coordinates plus non-empty city and street; the house
	 * number is not required.
	 */
	private boolean isPickLocationAvailable() {
		Log.d(TAG, "isPickLocationAvailable");
		
		if (doTestGpsPositionAvalable(currentLocation) == false) {
			Log.d(TAG, "Keine longitude/latitude Daten");
			return false;
		}

		if (currentLocation == null) return false;
		
		if (isEmpty(currentLocation.city) || isEmpty(currentLocation.street)) {
			return false;
		}

		return true;
	}

	/**
	 * Focus is requested on the button first, then on the city, house and street fields that are
	 * empty, so the last empty one checked keeps focus. For example, city "Berlin", street "Main"
	 * and no number leaves the house field focused. An empty street clears all three fields even
	 * when city or number are known.
	 */
	private void doUpdatePickLocationText() {
		Log.d(TAG, "doUpdatePickLocationText");

		EditText strasse = (EditText) findViewById(R.id.editstrasse);
		EditText haus = (EditText) findViewById(R.id.edithouse);
		EditText stadt = (EditText) findViewById(R.id.editstadt);

		StringBuilder sbstrasse = new StringBuilder(100);
		StringBuilder sbhaus = new StringBuilder(100);
		StringBuilder sbstadt = new StringBuilder(100);
		
		Button rufenBT = (Button) findViewById(R.id.taxi_rufen_anfordern_btn);
		rufenBT.requestFocus();
		
		if (isEmpty(currentLocation.city) == false) {
			sbstadt.append(currentLocation.city);
			stadt.setText(sbstadt);
		} else {
			stadt.requestFocus();
		}
		
		if (isEmpty(currentLocation.streetNumber) == false) {
			sbhaus.append(currentLocation.streetNumber);
			haus.setText(sbhaus);
		} else {
			haus.requestFocus();
		}
				
		if (isEmpty(currentLocation.street) == false) {
			sbstrasse.append(currentLocation.street);
			strasse.setText(sbstrasse);
		} else {
			strasse.setText("");
			stadt.setText("");
			haus.setText("");
			strasse.requestFocus();
		}

	}

	/**
	 * Runs on the main thread. The "jsonstring" extra holds the geocoder reply. A null
	 * DataManager.strGeoservice drops the reply, and any value other than "yahoo" is parsed as
	 * OpenStreetMap.
	 */
	public BroadcastReceiver mGeocodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                String response;

                Log.d(TAG, "in mGeocodeReceiver");

                Bundle extras = intent.getExtras();
                response = extras.getString("jsonstring");

                if(DataManager.strGeoservice != null) {
                	if (DataManager.strGeoservice.equals("yahoo") == true) {
                		parseYahooResponse(response);                               		
                	} else {
        				// assume openstreetmaps
        				parseOSMResponse(response);
                	}
                }
        }
    };
	
        
}
