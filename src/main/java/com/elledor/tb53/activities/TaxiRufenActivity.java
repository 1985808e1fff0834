/*
 * Taxi request screen: the user edits a pickup street, house number and city, picks a passenger
 * count and optionally a time, then submits. Pressing the request button copies the fields into
 * TaxiApplication.currentLocation and sends a TaxiEvaluate with empty coordinates through
 * TaxiApplication.startTaxiEvaluate. Geocoding replies arrive as ACTION_BROADCASTGEO broadcasts
 * and are parsed as Yahoo or OSM JSON, depending on DataManager.strGeoservice. The parsed
 * coordinates are stored on the shared location and sent the same way. The chosen time lives in
 * DataManager and is shown again on every resume.
 */
package com.elledor.tb53.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elledor.tb53.DataManager;
import com.elledor.tb53.R;
import com.elledor.tb53.Store;
import com.elledor.tb53.TaxiApplication;
import com.elledor.tb53.dialogs.TimeDialog;
import com.elledor.tb53.service.TaxiButtonRequest;
import com.elledor.tb53.utils.DateConversion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TaxiRufenActivity 
        extends Activity 
        implements 
            View.OnClickListener 
{    
	/**
	 * Action of the geocoding broadcast this screen listens for; the reply JSON is read from the
	 * "jsonstring" extra.
	 */
	public static final String  ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
    private static final String TAG = "Taxi-eng";
    private final int           MAP_ACTIVITY = 1;
    private final int           MANUAL_ACTIVITY = 2;    
    private final int           FAV_ACTIVITY = 3;
    private final int           TIME_ACTIVITY = 4;

    /**
     * Spinner entries. Position 0 shows "1", so the selected position plus one gives the passenger
     * count.
     */
    private static final String[] PERSONEN = new String[] {
		"1", "2", "3", "4", "5", "6", "7"
	};
	  
    /**
     * Non-null exactly while mGeocodeReceiver is registered; it is the flag that guards both
     * registration and unregistration.
     */
    private IntentFilter intentFilterGPS;    

    /**
     * Taken from TaxiApplication.currentLocation in onCreate and read when filling the fields and
     * building a request.
     */
    private Store.FavouriteLocation currentLocation;
    private Spinner taxiSizeSpinner;
    
    
    @Override
    public void onResume() {
    	super.onResume();    			  
        TaxiApplication.handleTopActivityResumed(this);
        Log.d(TAG,"TaxiRufen onResume");
        
        // Refreshed on every resume because TimeDialog or MoreOptionsActivity may have changed
        // DataManager.strTime while this screen was hidden; a null value shows "Sofort".
        TextView zeitTV = (TextView) findViewById(R.id.taxi_rufen_zeit);
        if(DataManager.strTime != null)
        	zeitTV.setText(DataManager.strTime);
        else 
        	zeitTV.setText("Sofort");
    }

    @Override
    public void onPause() {
    	super.onPause();
        TaxiApplication.handleTopActivityPaused(this);
    }

    @Override
    protected void onDestroy() {
        if(intentFilterGPS != null) {
             // The receiver is registered on the application context, which outlives this
             // activity, so it must be unregistered here or it keeps receiving broadcasts.
             getApplicationContext().unregisterReceiver(mGeocodeReceiver);
             intentFilterGPS = null;
        }
        super.onDestroy();
    }
	    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);   	
    	
        setContentView(R.layout.taxi_rufen);  
        setTheme(android.R.style.Theme_Black);
        
		Button zeitBT = (Button) findViewById(R.id.taxi_rufen_zeit_button);
		Button rufenBT = (Button) findViewById(R.id.taxi_rufen_anfordern_btn);
		Button optionBT = (Button) findViewById(R.id.optionbutton);		

		// falls activity wieder aufgerufen wird (von der MoreOptions)
		// und Zeit geändert hat, aktuellen String neu setzen
        TextView zeitTV = (TextView) findViewById(R.id.taxi_rufen_zeit);
        if(DataManager.strTime != null)
        	zeitTV.setText(DataManager.strTime);
        else 
        	zeitTV.setText("Sofort");
		
		ArrayAdapter< String > arrayAdater = new ArrayAdapter<String>( this,
                android.R.layout.simple_spinner_item, PERSONEN );
		arrayAdater.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		taxiSizeSpinner = ( Spinner ) findViewById( R.id.taxi_rufen_personen_spinner );
		taxiSizeSpinner.setAdapter( arrayAdater );
		
        currentLocation = TaxiApplication.currentLocation;
        
		doUpdatePickLocationText();

		zeitBT.setOnClickListener(this);
		rufenBT.setOnClickListener(this);
		optionBT.setOnClickListener(this);
		
        // Registers once per instance; the filter field records the registration for onDestroy.
        if(intentFilterGPS == null) {
             Log.d(TAG,"register intentFilterGPS");
             intentFilterGPS = new IntentFilter(ACTION_BROADCASTGEO);
             getApplicationContext().registerReceiver(mGeocodeReceiver, intentFilterGPS);
        }
    }
    
    public BroadcastReceiver mGeocodeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            Log.d(TAG,"in mGeocodeReceiver");
			String response = intent.getExtras().getString("jsonstring");
            // A null strGeoservice drops the reply. "yahoo" selects the Yahoo format, and any
            // other value selects the OSM format.
            if(DataManager.strGeoservice != null) {
                 if(DataManager.strGeoservice.equals("yahoo"))
                         parseYahooResponse(response);
                 else
                         parseOSMResponse(response);
            }
		}
    };
	    
	@Override
	protected void onStart() {
		super.onStart();
	}  
	
	private void doPrepareRequest_TaxiEvaluate() {
	
		TaxiApplication.getInstance(this);

		// Daten sind aus den Text-Feldern zu sammeln
		final EditText editstrasse = (EditText) findViewById(R.id.editstrasse);
		final EditText edithouse    = (EditText) findViewById(R.id.edithouse);
		final EditText editstadt    = (EditText) findViewById(R.id.editstadt);
		
		// Writes the edited address into the shared location object so later steps and other
		// screens see the user's edits.
		TaxiApplication.currentLocation.street = editstrasse.getText().toString();
		TaxiApplication.currentLocation.streetNumber = edithouse.getText().toString();
		TaxiApplication.currentLocation.city = editstadt.getText().toString();
		
        // Submitted from the button with empty coordinates; geocoder replies call step 2 with the
        // parsed values instead.
        doPrepareRequest_TaxiEvaluate_Step2("", "");
	}

	/**
	 * Builds and sends the request from currentLocation, the DataManager time and preference, and
	 * the passenger spinner. When currentLocation is null, only a toast is shown and nothing is
	 * sent.
	 */
	private void doPrepareRequest_TaxiEvaluate_Step2(String latitude, String longitude) {
		final TaxiApplication myApplication = TaxiApplication.getInstance(this);
    	TaxiButtonRequest.TaxiEvaluate locationData = new TaxiButtonRequest.TaxiEvaluate();        	
		
    	// Without a chosen date and time, pickuptime is left unset.
    	if(DataManager.dateTime!=null){
		// Datum und Uhrzeit vereinigen zu einem ISO-String

    		locationData.pickuptime = DateConversion.convertToIsoTimeString(DataManager.dateTime);
    	}
        
        if (currentLocation != null) {
        	locationData.city = currentLocation.city;
        	// Street and house number are joined with one space, so "Hauptstr" and "5" become
        	// "Hauptstr 5".
        	locationData.street = currentLocation.street + " " + currentLocation.streetNumber;
        	locationData.latitude = new String("");
        	locationData.longitude = new String("");
   		   	locationData.passengers = new String(""
            		+ (taxiSizeSpinner.getSelectedItemPosition() + 1));
            locationData.preferred = new String("" + DataManager.iPreferred);
            
            String s = locationData.street + ", " + locationData.city;
            // The pickup location is added to the favourites before the request is sent.
            myApplication.addFavoriteLocation( currentLocation );
						
			locationData.latitude = latitude;
			locationData.longitude = longitude;
			myApplication.startTaxiEvaluate( this, locationData );             
            
        } else {
            Toast.makeText( this,
                    R.string.TOAST_CallTaxi_MissingPickLocation,
                    Toast.LENGTH_SHORT ).show();
        }
	}   
    
	/**
	 * Returns the string stored at the key, or an empty string when the key is missing or
	 * unreadable; the stack trace is logged.
	 */
	public String getJSONString(JSONObject job, String key) {
		String res = null;
		try { res = job.getString(key); } 
		catch (JSONException e) {
			e.printStackTrace();
			res = new String("");
		}
		return res;
	}
	
	public void parseOSMResponse (String response ){		
        Log.d( TAG, "parseOSMResponse" );
        Log.d( TAG, response );
        Log.d( TAG, "" + response.length());  
       
        try 
		{
	       		// The OSM reply is a JSON array whose first element carries "lat" and "lon". An
	       		// empty array or non-array text throws JSONException, which is logged, and no
	       		// request is sent.
	       		JSONArray jArray = new JSONArray(response);
	       		JSONObject jobb = jArray.getJSONObject(0); 

	       		String latitude = getJSONString(jobb, "lat");
	       		String longitude = getJSONString(jobb, "lon");
	       		Log.d( TAG, "Lat: " + latitude + "  Lon: " + longitude);

	       		// The coordinates are stored as doubles on the shared location, while the request
	       		// receives the original strings.
	       		TaxiApplication.currentLocation.longitude = Double.parseDouble(longitude);
	                TaxiApplication.currentLocation.latitude = Double.parseDouble(latitude);

                doPrepareRequest_TaxiEvaluate_Step2(latitude, longitude);
        } 
        catch (JSONException e) {
                e.printStackTrace();
        }
        
	}

	public void parseYahooResponse (String response )
	{
		Log.d( TAG, "parseYahooResponse" );
		Log.d( TAG, response );
		Log.d( TAG, "" + response.length());     
      
		try 
		{			
	        // The Yahoo reply nests ResultSet, then its Results array, whose first entry has
	        // "latitude" and "longitude". A missing level throws JSONException and stops the
	        // request.
	        JSONObject jobj = new JSONObject(response);
	        JSONObject rset = jobj.getJSONObject("ResultSet");
	        JSONArray aresults = rset.getJSONArray("Results");
	        JSONObject result = aresults.getJSONObject(0);

	        //Ich hab die echten Koords, Juhu
	        String latitude = getJSONString(result, "latitude");
	        String longitude = getJSONString(result, "longitude");
	 
                TaxiApplication.currentLocation.longitude = Double.parseDouble(longitude);
                TaxiApplication.currentLocation.latitude = Double.parseDouble(latitude);

                doPrepareRequest_TaxiEvaluate_Step2(latitude, longitude);			
			
			// done
			Log.d( TAG, "Lat: " + latitude + "  Lon: " + longitude);
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(final View v) {
		// Dispatches by view id; clicks from any other view have no effect.
		switch( v.getId() )
		{
			case R.id.taxi_rufen_zeit_button:
			{
				Intent intent = new Intent(this,TimeDialog.class);
	         	startActivity(intent);    // this is where the dialog will be shown to the user
			}
			break;

			case R.id.taxi_rufen_anfordern_btn:
				doPrepareRequest_TaxiEvaluate();
			break;
			
			case R.id.optionbutton:
	         	startActivity(new Intent(this,MoreOptionsActivity.class));
			break;
		}
	}
	
	/**
	 * True only when the location exists and both coordinates are set.
	 */
	private boolean doTestGpsPositionAvalable( final Store.FavouriteLocation fi ) {
		return ( fi != null && fi.latitude != null && fi.longitude != null);
	}
	
	/**
	 * Null and zero-length strings count as empty; whitespace-only strings do not.
	 */
	private static boolean isEmpty(String s) {
		if (s == null) {
			return true;
		}
		if (s.length() == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Coordinates are checked first; only then must city and street be non-empty.
	 */
	private boolean isPickLocationAvailable() 
	{
		Log.d(TAG, "isPickLocationAvailable");
		boolean ret = false;
		boolean currentGpsAvailable = doTestGpsPositionAvalable(currentLocation);
		
		if (!currentGpsAvailable) {
			Log.d(TAG, "Keine longitude/latitude Daten");
		} else {
			ret = (	(currentLocation != null)
					&& !isEmpty(currentLocation.city) && !isEmpty( currentLocation.street ));
		}
		return ret;
	}

	/**
	 * Fills the three fields from currentLocation. Because the checks run city, house number,
	 * street, the last empty field checked keeps the focus.
	 */
	private void doUpdatePickLocationText() 
	{
		Log.d(TAG, "doUpdatePickLocationText");
		
		EditText strasse    = (EditText) findViewById(R.id.editstrasse);
		EditText haus    = (EditText) findViewById(R.id.edithouse);
		EditText stadt    = (EditText) findViewById(R.id.editstadt);
					
        final StringBuilder sbstrasse = new StringBuilder(100);
        final StringBuilder sbhaus = new StringBuilder(100);
        final StringBuilder sbstadt = new StringBuilder(100);
        
        //Focus auf Button "Taxi anfordern"
        Button rufenBT = (Button) findViewById(R.id.taxi_rufen_anfordern_btn);
        // Focus starts on the request button; any empty field checked below takes it over.
        rufenBT.requestFocus();
        
		//belege Orts-Editbox
        if (!isEmpty(currentLocation.city)) {
        	sbstadt.append(currentLocation.city);
        	stadt.setText(sbstadt);
        } else {        	
        	stadt.requestFocus();
        }

		// belege die Hausnummer
        if (!isEmpty(currentLocation.streetNumber)) {
        	sbhaus.append(currentLocation.streetNumber);
        	haus.setText(sbhaus);
        } else {        	
        	haus.requestFocus();
        }

        // belege die Strasse
        if (!isEmpty(currentLocation.street)) {
        	sbstrasse.append(currentLocation.street);
        	strasse.setText(sbstrasse);
        } else {
        	// A missing street clears all three fields, even the city and house number just
        	// filled, and leaves the focus on street.
        	strasse.setText("");
        	stadt.setText("");
        	haus.setText("");
        	strasse.requestFocus();
        }
	}

}
