/*
 * Screen for ordering a taxi: it shows pickup address fields filled from
 * TaxiApplication.currentLocation, a passenger spinner (1–7) and the pickup time from
 * DataManager.strTime, or "Sofort" when none is set. The request button copies the edited street,
 * number and city back into TaxiApplication.currentLocation, builds a
 * TaxiButtonRequest.TaxiEvaluate and hands it to startTaxiEvaluate. A receiver registered on the
 * application context in onCreate, and removed in onDestroy, takes JSON geocoding answers. It
 * parses latitude and longitude according to DataManager.strGeoservice, stores them on
 * currentLocation and runs the same request step. The other buttons open TimeDialog and
 * MoreOptionsActivity.
 */
package com.elledor.tb16.activities;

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

import com.elledor.tb16.DataManager;
import com.elledor.tb16.R;
import com.elledor.tb16.Store;
import com.elledor.tb16.TaxiApplication;
import com.elledor.tb16.dialogs.TimeDialog;
import com.elledor.tb16.service.TaxiButtonRequest;
import com.elledor.tb16.utils.DateConversion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TaxiRufenActivity extends Activity implements View.OnClickListener
{
	/**
	 * Broadcast action the receiver listens for; the filter in onCreate uses the same literal
	 * string.
	 */
	public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";

	
	
	private IntentFilter intentFilterGPS;
	private static final String TAG = "Taxi-eng";
    /**
     * Spinner entries; a selected position plus one gives the passenger count.
     */
    private static final String[] PERSONEN = {"1", "2", "3", "4", "5", "6", "7"};
    private Spinner		taxiSizeSpinner; 
    private final int 	MAP_ACTIVITY=1;
    private final int 	MANUAL_ACTIVITY=2;
    private final int 	FAV_ACTIVITY=3;
    private final int 	TIME_ACTIVITY=4;
    /**
     * Assigned once in onCreate from TaxiApplication.currentLocation; it holds the same object
     * reference, so writes through TaxiApplication.currentLocation are visible here until that
     * static field is reassigned.
     */
    private 			Store.FavouriteLocation currentLocation;

    
    @Override
    public void onResume() 
    {
        super.onResume();  // Always call the superclass method first
        TaxiApplication.handleTopActivityResumed(this);
        Log.d(TAG, "TaxiRufen onResume" );
    	TextView zeitTV = (TextView)findViewById(R.id.taxi_rufen_zeit);
    	
    	// Refreshed on every resume so a time chosen while another screen was on top shows up;
    	// null means an immediate pickup.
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
    public void onPause() 
    {
        super.onPause();  // Always call the superclass method first
        TaxiApplication.handleTopActivityPaused(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taxi_rufen);
        setTheme(android.R.style.Theme_Black);

        Button zeitBT = (Button)findViewById(R.id.taxi_rufen_zeit_button);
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
        // Spinner
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, PERSONEN);
        // Specify the layout to use when the list of choices appears
        arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner

        taxiSizeSpinner = (Spinner)findViewById(R.id.taxi_rufen_personen_spinner);
        taxiSizeSpinner.setAdapter(arrayAdater);

        currentLocation = TaxiApplication.currentLocation;

        doUpdatePickLocationText();
        
        zeitBT.setOnClickListener(this);
        rufenBT.setOnClickListener(this);
        optionBT.setOnClickListener(this);
        
        /*
         * 	Broadcast receiver for Yahoo, etc. answer
         */
        if (intentFilterGPS == null)
        {
            Log.d(TAG, "register intentFilterGPS");
        	intentFilterGPS = new IntentFilter("com.elledor.taxibutton.intent.action.BROADCASTGEO");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                getApplicationContext().registerReceiver(mGeocodeReceiver, intentFilterGPS, Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                getApplicationContext().registerReceiver(mGeocodeReceiver, intentFilterGPS);
            }
        }
        

    }

    @Override
    protected void onDestroy() {
        // Unregisters only if registration happened; unregistering an unknown receiver throws
        // IllegalArgumentException.
        if (intentFilterGPS != null)
        {
            getApplicationContext().unregisterReceiver(mGeocodeReceiver);
            intentFilterGPS = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

	public BroadcastReceiver mGeocodeReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String response;
            Log.d(TAG, "in mGeocodeReceiver");
            Bundle bundle = intent.getExtras();
            // The raw JSON arrives in the "jsonstring" extra; if strGeoservice is null the answer
            // is ignored.
            response = bundle.getString("jsonstring");
            if (DataManager.strGeoservice != null)
            {
	            // "yahoo" selects the ResultSet/Results object layout; any other service name is
	            // parsed as a top-level array.
	            if (DataManager.strGeoservice.equals("yahoo"))
	            {
	            	parseYahooResponse(response);
	            }
	            else
	            {
	            	parseOSMResponse(response);        	
	            }
            }

		}
	};	    
	
    private void doPrepareRequest_TaxiEvaluate()
    {
    	TaxiApplication.getInstance(this); //singletone
        
        // Aus den Textfeldern wieder die Adressdaten holen
        // Und dann weiter gehen
        EditText editstrasse = (EditText)findViewById(R.id.editstrasse);
        EditText edithouse = (EditText)findViewById(R.id.edithouse);
        EditText editstadt = (EditText)findViewById(R.id.editstadt);
        
        // Edited text overwrites the shared location, which currentLocation points to as well,
        // before the request is built.
        TaxiApplication.currentLocation.street = editstrasse.getText().toString();
        TaxiApplication.currentLocation.streetNumber = edithouse.getText().toString();
        TaxiApplication.currentLocation.city = editstadt.getText().toString();

        
        doPrepareRequest_TaxiEvaluate_Step2();
    }
    
    private void doPrepareRequest_TaxiEvaluate_Step2()
    {
    	TaxiButtonRequest.TaxiEvaluate locationData;
        String s;

    	TaxiApplication myApplication = TaxiApplication.getInstance(this); //singletone
        
    	locationData = new TaxiButtonRequest.TaxiEvaluate();
    	
    	// Without a chosen dateTime, pickuptime stays at its default value.
    	if (DataManager.dateTime != null)
    	{
    		locationData.pickuptime = DateConversion.convertToIsoTimeString(DataManager.dateTime);
    	}
        
    	if (currentLocation != null)
    	{

    		locationData.city = currentLocation.city;
    		// Street and number are joined with a space, e.g. "Hauptstr" and "12" give "Hauptstr
    		// 12".
    		locationData.street = currentLocation.street + " " + currentLocation.streetNumber;
            locationData.latitude = new String("");
            locationData.longitude = new String("");
           
    		// Position 0 maps to "1" passenger, position 6 to "7".
    		locationData.passengers = new String(""+(taxiSizeSpinner.getSelectedItemPosition()+1)); // +1, da 1ter am index 0
  		
    		locationData.preferred = new String(""+DataManager.iPreferred);
            
            s = locationData.street + ", " + locationData.city;
            
            locationData.latitude = "";
            locationData.longitude = "";
            

            myApplication.startTaxiEvaluate(this, locationData);
        }
    	else
    	{
    		// Without a pickup location nothing is sent; only a toast is shown.
    		Toast.makeText(this, R.string.TOAST_CallTaxi_MissingPickLocation, Toast.LENGTH_SHORT).show();
    	}
    }

    /**
     * A missing key or a conversion failure yields an empty string instead of an exception; only
     * JSONException is caught.
     */
    public String getJSONString(JSONObject job, String key)
    {
    	String result;
		try 
		{
			result = job.getString(key);
		} 
		catch (JSONException e) {
			e.printStackTrace();
			result = new String("");
		}
    	return result;
    }
    
    public void parseOSMResponse(String response)
    {
        Log.d(TAG, "parseOSMResponse");
        Log.d(TAG, response);
        Log.d(TAG, ""+response.length());
        
        JSONArray jarrs;
		try 
		{
			// Only the first array element is used; an empty array throws JSONException, which is
			// caught, and no request is sent.
			jarrs = new JSONArray(response);
			JSONObject jobb = jarrs.getJSONObject(0);

			String lat = new String(getJSONString(jobb,"lat"));
			String lon = new String(getJSONString(jobb,"lon"));
			
			Log.d(TAG, "Lat: " + lat + "  Lon: " + lon );

			TaxiApplication.currentLocation.longitude = Double.parseDouble(lon);
			TaxiApplication.currentLocation.latitude = Double.parseDouble(lat);

            doPrepareRequest_TaxiEvaluate_Step2();
		
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}        	
    }
    
    public void parseYahooResponse(String response)
    {
        Log.d(TAG, "parseYahooResponse");
        Log.d(TAG, response);
        Log.d(TAG, ""+response.length());
        try 
		{
            String lat, lon;
            
			JSONObject jsonResponse = new JSONObject(response);
			// Expected shape: {"ResultSet":{"Results":[{"latitude":…,"longitude":…}]}}, and only
			// the first result is read.
			JSONObject resultsobj = jsonResponse.getJSONObject("ResultSet");
			JSONArray jarrs = resultsobj.getJSONArray("Results");

			JSONObject jobb = jarrs.getJSONObject(0);
			
			lat = new String(getJSONString(jobb,"latitude"));
			lon = new String(getJSONString(jobb,"longitude"));
			
            TaxiApplication.currentLocation.longitude = Double.parseDouble(lon);
            TaxiApplication.currentLocation.latitude = Double.parseDouble(lat);

            // The request step runs before the coordinates are logged.
            doPrepareRequest_TaxiEvaluate_Step2();
			
	        Log.d(TAG, "Lat: "+lat + "  Lon: " + lon );
		
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}        	
    }
    
	@Override
	public void onClick(View v) 
	{
		int id = v.getId();

	    if (id == R.id.taxi_rufen_zeit_button) 
	    {
	    	startActivity(new Intent(this, TimeDialog.class));
	    }
	    else if (id == R.id.taxi_rufen_anfordern_btn) 
	    {
	    	doPrepareRequest_TaxiEvaluate();
	    } 
	    else if (id == R.id.optionbutton) 
	    {
	    	startActivity(new Intent(this, MoreOptionsActivity.class));
	    }	
	}

    /**
     * True only when the location is non-null and both latitude and longitude are non-null.
     */
    private boolean doTestGpsPositionAvalable(Store.FavouriteLocation t_favlocation)
    {
    	boolean result;
    	result = true;
    	if (t_favlocation != null)
		{
	   		if (t_favlocation.latitude == null || t_favlocation.longitude == null)
			{
        		result = false;
			}
		}
    	else
    	{
    		result = false;
    	}
    	
    	return result;
    }
    
	private static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}
   
    /**
     * False when the coordinates are missing or when the city or street is empty; both conditions
     * must pass for true.
     */
    private boolean isPickLocationAvailable() 
    {
    	boolean temp = true;

    	Log.d(TAG, "isPickLocationAvailable" );
    	boolean currentGpsAvailable = doTestGpsPositionAvalable(currentLocation);
    	
    	if (currentGpsAvailable == false)
    	{
    		Log.d(TAG, "Keine longitude/latitude Daten" );
    		temp = false;
    	}
    	else
    	{
    		if (currentLocation != null)
    		{

        		if (isEmpty(currentLocation.city) == true || isEmpty(currentLocation.street) == true)
            	{
            		temp = false;
            	}
    		}
    	}
   	
    	return temp;
    }
    

   /**
    * Fills the three address fields from currentLocation, which is dereferenced without a null
    * check. Focus first goes to the request button; then each empty field asks for focus in the
    * order city, number, street, so the last empty one keeps it.
    */
   private void doUpdatePickLocationText() 
    {
   		Log.d(TAG, "doUpdatePickLocationText" );
        	
        EditText strasse = (EditText)findViewById(R.id.editstrasse);
        EditText haus = (EditText)findViewById(R.id.edithouse);
        EditText stadt = (EditText)findViewById(R.id.editstadt);
    	
    	StringBuilder sbstrasse = new StringBuilder(100);
    	StringBuilder sbhaus = new StringBuilder(100);
    	StringBuilder sbstadt = new StringBuilder(100);
    	
        
            	{
		        	Button rufenBT = (Button)findViewById(R.id.taxi_rufen_anfordern_btn);
		        	rufenBT.requestFocus();
		        	
        			if (isEmpty(currentLocation.city) == false)
					{
        				sbstadt.append(currentLocation.city);
		            	stadt.setText(sbstadt);
					}
        			else
        			{
        				stadt.requestFocus();
        			}
        			
        			if (isEmpty(currentLocation.streetNumber) == false)
					{
        				sbhaus.append(currentLocation.streetNumber);
        				haus.setText(sbhaus);
					}
        			else
        			{
        				haus.requestFocus();
        			}

        			if (isEmpty(currentLocation.street) == false)
					{
        				sbstrasse.append(currentLocation.street);
        				strasse.setText(sbstrasse);
					}
        			else
        			{
        				// An empty street clears all three fields, even a city or number filled
        				// just above, and puts the focus on the street.
        				strasse.setText("");
        				stadt.setText("");
        				haus.setText("");
        				strasse.requestFocus();
        			}
	        	}
    }
    
}
