/*
 * Collects a taxi pickup request: street, house number, city, passenger count and an optional
 * pickup time. A tap on the request button copies the address into the shared
 * TaxiApplication.currentLocation and asks the application to geocode it with the service named in
 * DataManager.strGeoservice. The answer comes back as an ACTION_BROADCASTGEO broadcast, which
 * mGeocodeReceiver gets only between onStart and onStop. It parses the JSON for the chosen
 * service, writes the coordinates into the shared location and runs the second step, which builds
 * a TaxiEvaluate, tries the platform Geocoder for better coordinates and asks the application to
 * start the evaluation.
 */
package com.elledor.tb3.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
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

import com.elledor.tb3.DataManager;
import com.elledor.tb3.R;
import com.elledor.tb3.Store;
import com.elledor.tb3.TaxiApplication;
import com.elledor.tb3.dialogs.TimeDialog;
import com.elledor.tb3.service.TaxiButtonRequest;
import com.elledor.tb3.utils.DateConversion;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Activity shows 'Taxi rufen' screen.
 */
public final class TaxiRufenActivity extends Activity implements
		android.view.View.OnClickListener {

    /**
     * Spinner entries; the selected position plus one equals the passenger count shown.
     */
    private static final String PERSONEN[] = {"1", "2","3","4","5","6","7"};
    private static final String TAG = "Taxi-eng";
    
    private Spinner taxiSizeSpinner;
    /**
     * Holds the object TaxiApplication.currentLocation pointed to in onCreate, so the writes made
     * through that static field in this class reach it as long as the static is not given a new
     * object.
     */
    private Store.FavouriteLocation currentLocation;
    /**
     * Null means "now"; it is set only from the time dialog's result.
     */
    private Date time;
    
    
    private final int MAP_ACTIVITY = 1;
	private final int MANUAL_ACTIVITY = 2;
	private final int FAV_ACTIVITY = 3;
	/**
	 * Request code for the time dialog, matched again in onActivityResult.
	 */
	private final int TIME_ACTIVITY = 4;
    
    //ADD GPS INfo fuer Geocodeservice
	public final static String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
	
    /** @see android.app.Activity#onResume() */
	@Override
	public void onResume() { 
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}
	
	/** @see android.app.Activity#onPause() */
	@Override
	public void onPause() { 
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}

    /** @see android.app.Activity#onCreate() */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taxi_rufen);     
        
        this.setTheme(android.R.style.Theme_Black);
        
        Button zeitBT = (Button)findViewById(R.id.taxi_rufen_zeit_button);
        Button rufenBT = (Button)findViewById(R.id.taxi_rufen_anfordern_btn);
        Button optionBT = (Button)findViewById(R.id.optionbutton);
        
        ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, PERSONEN
				);
        
        // Must be read before doUpdatePickLocationText, which fills the fields from it.
        currentLocation = TaxiApplication.currentLocation;
        
        arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        taxiSizeSpinner = (Spinner)findViewById(R.id.taxi_rufen_personen_spinner);
        taxiSizeSpinner.setAdapter(arrayAdater);
        
        // Runs before the listeners are attached, and its focus requests decide which field is
        // focused when the screen first opens.
        doUpdatePickLocationText();
        
        zeitBT.setOnClickListener(this);
        rufenBT.setOnClickListener(this);
        optionBT.setOnClickListener(this);
        
    }
    
    @Override
	protected void onStart() {
		super.onStart();	
		
		// Registered on the application context and removed again in onStop, so geocode answers
		// are handled only while this screen is started; an answer that arrives after onStop is
		// not parsed and no request is sent.
		IntentFilter intentFilterGPS = new IntentFilter(
				ACTION_BROADCASTGEO);
		
		// Context.RECEIVER_NOT_EXPORTED exists from Android 13 (TIRAMISU) and keeps the receiver
		// from getting broadcasts sent by other apps. Below it, the app's own signature permission does that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			getApplicationContext().registerReceiver(mGeocodeReceiver,intentFilterGPS,Context.RECEIVER_NOT_EXPORTED);
		else
			getApplicationContext().registerReceiver(mGeocodeReceiver,intentFilterGPS,getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION",null);
	}
    
    @Override
	protected void onStop() {
		// Unregistered before super.onStop so no broadcast reaches the receiver during the stop.
		getApplicationContext().unregisterReceiver(mGeocodeReceiver);
		super.onStop();
	}
    
    //-----------------------------------------------------------------------------------------------   
    //Request wird vorbereitet: 1) Lat/Long vom GeoCode Service als 1. Schritt und 2) TAXI Service
    //-----------------------------------------------------------------------------------------------
	private void doPrepareRequest_TaxiEvaluate(){
		
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		EditText editstrasse = (EditText)findViewById(R.id.editstrasse);
		EditText edithouse = (EditText)findViewById(R.id.edithouse);
		EditText editstadt = (EditText)findViewById(R.id.editstadt);
		
		
		// The fields are written into the shared location before geocoding, because the
		// application's geocoding request and the later second step both read from it; the value
		// "osm" picks the OSM request and any other value the other service.
		TaxiApplication.currentLocation.street = editstrasse.getText().toString();
		TaxiApplication.currentLocation.streetNumber = edithouse.getText().toString();
		TaxiApplication.currentLocation.city = editstadt.getText().toString();
		
		//GeoLocation : Rückgabe erzeugt onReceive Methode des Broadcastempfangs
		//dort wird dann doPrepareRequest_TaxiEvaluate_Step2 gestartet
		if(DataManager.strGeoservice.equals("osm"))
			myApplication.doRequestOSMGeocoding();
		else
			myApplication.doRequestYahooGeocoding();	
	
	}
    
    
    //-----------------------------------------------------------------------------------------------   
    //Request wird vorbereitet: WIRD NACH DER ANTWORT DES GEOCODE SERVICE AUFGERUFEN
    //-----------------------------------------------------------------------------------------------
	private void doPrepareRequest_TaxiEvaluate_Step2(){
		
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		
		TaxiButtonRequest.TaxiEvaluate locationData = new TaxiButtonRequest.TaxiEvaluate(); 

        // With no time chosen, pickuptime stays unset in the request.
        if (time != null) {

            final String stringTime = DateConversion.convertToIsoTimeString(time);
            locationData.pickuptime = stringTime;
        }
        
        if(currentLocation != null){

        	locationData.city = currentLocation.city;
	        // House number is appended after a space, so "Main St" and "5" become "Main St 5".
	        locationData.street = currentLocation.street + " " + currentLocation.streetNumber;
	        locationData.latitude = new String("" + currentLocation.latitude);
	        locationData.longitude = new String("" + currentLocation.longitude);
	        // Spinner position 0 is the first entry, "1", so adding one turns the position into
	        // the passenger count.
	        locationData.passengers = new String("" + (taxiSizeSpinner.getSelectedItemPosition()+1));
	        locationData.preferred = new String("" + DataManager.iPreferred);

        	
			Geocoder geoCoder = null;
			List<Address> foundGeocode = null;
			
			String kommastring, streetString, cityString;
			
			streetString = locationData.street;
			cityString = locationData.city;
			// The lookup text is "street number, city", for example "Main St 5, Berlin".
			kommastring = new String(streetString+", "+cityString);
			
			try {
		        
				geoCoder = new Geocoder(this);
				// Asks for at most one match; an IOException is only logged, and the coordinates
				// from the geocoding broadcast are then kept.
				foundGeocode = geoCoder.getFromLocationName(kommastring, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}
	        
			// On a match only the request's coordinates are replaced; the shared location keeps
			// the broadcast values, and only in this case is the location added to the favourites.
			if ((foundGeocode != null) && (foundGeocode.size() > 0))
			{
				locationData.latitude = new String(""+ foundGeocode.get(0).getLatitude());
		        locationData.longitude = new String("" + foundGeocode.get(0).getLongitude());
	
		        Log.d(TAG,"City: " + locationData.city);
				Log.d(TAG,"street: " + locationData.street);
				Log.d(TAG,"latitude: " + locationData.latitude);
				Log.d(TAG,"longitude: " + locationData.longitude);
				Log.d(TAG,"taxisize: " + locationData.passengers);
				Log.d(TAG,"time: " + locationData.pickuptime);
				
				myApplication.addFavoriteLocation(currentLocation);
			}
		    
	        
	     	// Sent whether or not the Geocoder found a match.
	     	myApplication.startTaxiEvaluate(this, locationData);
    	}
    	else
    	{
    		// Reached only when currentLocation is null; no request is sent.
    		Toast.makeText(this, R.string.TOAST_CallTaxi_MissingPickLocation, Toast.LENGTH_SHORT).show();
    	}
	}

    
	/**
	 * Returns the named value as a string, or an empty string when the key is missing or the value
	 * cannot be read as a string.
	 */
	public String getJSONString(JSONObject job, String strName)
	{
		String str;
		try {		
			str = job.getString(strName);
			
			} catch (JSONException e) {
			e.printStackTrace(); 
			str = new String(""); } 
		
		return str;
	
	}
    
	//Open Street Request: Struktur des Response: Array von JSONObjects
    public void parseOSMResponse(String response)
    {
    	Log.d(TAG,"parseOSMResponse");
    	Log.d(TAG,response);
    	Log.d(TAG,""+response.length());
    	
    	String lat,lon;
		
    	try {
	    		// The response must be a JSON array; if it is empty or not an array, getJSONObject
	    		// or the constructor throws, the exception is only logged and step 2 never runs,
	    		// so no request is sent.
	    		JSONArray jarray = new JSONArray(response);
				JSONObject jobb = jarray.getJSONObject(0);
				lat = getJSONString(jobb,"lat");
				lon = getJSONString(jobb,"lon");
				Log.d(TAG,"Lat: " + lat + "  Lon: " + lon);
				
				// Coordinates are stored before step 2 runs, because step 2 reads them from
				// currentLocation.
				TaxiApplication.currentLocation.longitude = Double.parseDouble(lon); 
				TaxiApplication.currentLocation.latitude =  Double.parseDouble(lat); 	
				
			    doPrepareRequest_TaxiEvaluate_Step2();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

    }
    
	//Yahoo Request: Struktur des Response: Klassisches JSONObject
    public void parseYahooResponse(String response)
    {
    	Log.d(TAG,"parseYahooResponse");
    	Log.d(TAG,response);
    	Log.d(TAG,""+response.length());
    	
    	String lat,lon;
		
    	try {
	    		JSONObject jobb = new JSONObject(response);
				// Expected shape is ResultSet.Results[0] with latitude and longitude fields; a
				// missing level throws JSONException, which is logged, and step 2 is skipped.
				JSONObject jresultset = jobb.getJSONObject("ResultSet");
				JSONArray jresults = jresultset.getJSONArray("Results");
				JSONObject jResultLevel2 = jresults.getJSONObject(0);
				lat = getJSONString(jResultLevel2,"latitude");
			    lon = getJSONString(jResultLevel2,"longitude");
				
				TaxiApplication.currentLocation.longitude = Double.parseDouble(lon); 
				TaxiApplication.currentLocation.latitude =  Double.parseDouble(lat); 	
				
			    // Step 2 runs before the coordinates are logged, so the log line appears after the
			    // request has been started.
			    doPrepareRequest_TaxiEvaluate_Step2();
				Log.d(TAG,"Lat: " + lat + "  Lon: " + lon);
			} catch (JSONException e) {
				e.printStackTrace();
			}

    }
	
	
    public void onClick(View v) {
        switch (v.getId()) {
            
            
            // The dialog's answer comes back through onActivityResult with this request code.
            case R.id.taxi_rufen_zeit_button:
    			Intent intentTime = new Intent(this, TimeDialog.class);
    			startActivityForResult(intentTime, TIME_ACTIVITY );
    			break;
            case R.id.taxi_rufen_anfordern_btn:
        		doPrepareRequest_TaxiEvaluate();
               break;
            case R.id.optionbutton:
            	Intent optionsintent = new Intent(this,MoreOptionsActivity.class);
        		startActivity(optionsintent);
            	break;
               
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the time dialog is handled, and only a RESULT_OK answer changes anything, so a
        // cancelled dialog keeps the earlier time.
        switch (requestCode) {

            case TIME_ACTIVITY:
                {
                    if (resultCode == RESULT_OK) {
                        // A value of 0, also the default when the extra is missing, means "now".
                        final long value = data.getLongExtra("time", 0);

                        final TextView timeView = (TextView)findViewById(R.id.taxi_rufen_zeit);
                        // Reset first so a "now" answer clears a time chosen earlier.
                        time = null;
                        if (value == 0) {

                            timeView.setText(R.string.TaxiCall_Time_Now);
                        }
                        else {
                            time = new Date(value);

                            final CharSequence format = getText(R.string.TaxiCall_Time_Format);
                            final SimpleDateFormat ourTime = new SimpleDateFormat(format.toString());
                            timeView.setText(ourTime.format(time));
                        }
                    }
                }
                break;

        }
    }
    
    private boolean doTestGpsPositionAvalable(Store.FavouriteLocation testLocation)
	{
		boolean result = true;
		// The coordinates are compared with null, so a location lacking either one counts as
		// having no position.
		if( ( testLocation == null)  ||  ( testLocation.latitude == null) || ( testLocation.longitude == null ))
		{
			result = false;
		}
		
		return result;
	}
	
	private static boolean isEmpty(final String testString) {
        return (testString == null) || (testString.length() == 0);
    }

    private boolean isPickLocationAvailable() {
    	
    	Log.d(TAG,"isPickLocationAvailable");
    	boolean result = true;
    	
    	// A location with coordinates is accepted only if city and street are both non-empty; the
    	// house number is not checked.
    	boolean currentGpsAvailable = doTestGpsPositionAvalable(currentLocation);
    	if (!currentGpsAvailable )
    	{
    		Log.d(TAG,"Keine longitude/latitude Daten");
    		result = false;
    	}
    	else
    		result = ((currentLocation != null) && (!isEmpty(currentLocation.city)) && (!isEmpty(currentLocation.street)));
    	
        return result;
    }
    
    private void doUpdatePickLocationText() {
    	
    	Log.d(TAG,"doUpdatePickLocationText");
    	
        final EditText strasse = (EditText)findViewById(R.id.editstrasse);
		final EditText haus = (EditText)findViewById(R.id.edithouse);
		final EditText stadt = (EditText)findViewById(R.id.editstadt);
        
        // The hint is set first. The street branch below sets either the street as text or the
        // same hint.
        if (!isPickLocationAvailable()) {
        	strasse.setHint(getText(R.string.Notice_TaxiCall_SelectPlace));
        }
        
        final StringBuilder sbstrasse = new StringBuilder( 100);
        final StringBuilder sbhaus = new StringBuilder( 100);
        final StringBuilder sbstadt = new StringBuilder( 100);
        
        final Button rufenBT = (Button)findViewById(R.id.taxi_rufen_anfordern_btn);
        // Each empty field below requests focus in turn, so the last empty one in the order city,
        // house number, street keeps it: with a city and street but no number, the number field
        // ends up focused.
        rufenBT.requestFocus();
        
        // currentLocation is read here without a null check.
        if(!isEmpty(currentLocation.city))
        {
        	sbstadt.append(currentLocation.city);
            stadt.setText(sbstadt);
        }
        else
        	stadt.requestFocus();
        
        if(!isEmpty(currentLocation.streetNumber))
        {
        	sbhaus.append(currentLocation.streetNumber);
        	haus.setText(sbhaus);
        }
        else
        	haus.requestFocus();
        
        
        if(!isEmpty(currentLocation.street))
        {
        	sbstrasse.append(currentLocation.street);
        	strasse.setText(sbstrasse);
        }
        else
        {
        	sbstrasse.append(getText(R.string.Notice_TaxiCall_SelectPlace));
        	strasse.setHint(sbstrasse);
        	// With no street, city and house number are cleared even if they had values, so the
        	// user enters the whole address again.
        	stadt.setText("");
        	haus.setText("");
        	strasse.requestFocus();
        }
    }
    
    //-------------------------------------------------------------------------------------------------------------------
    //Empfaengt die Antwort des Geocode Service und wertet sie je nach gewaehltem Dienst aus
    //-------------------------------------------------------------------------------------------------------------------- 
    public BroadcastReceiver mGeocodeReceiver = new BroadcastReceiver(){
	   	@Override
		    public void onReceive(Context context, Intent intent) {
			   Log.d(TAG,"in mGeocodeReceiver");
			   // The JSON text travels in the "jsonstring" extra of the broadcast.
			   String strResponse = intent.getExtras().getString("jsonstring");
			   
			   // Only the exact value "yahoo" selects the ResultSet parser; any other value goes
			   // to the array parser.
			   if(DataManager.strGeoservice.equals("yahoo"))
				   parseYahooResponse(strResponse);
			   else
				   parseOSMResponse(strResponse);
			   
		    }
	   };

}
