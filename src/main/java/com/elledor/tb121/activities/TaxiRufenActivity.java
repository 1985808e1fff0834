/*
 * Screen for ordering a taxi. It shows the pick-up time from DataManager.strTime or a default
 * text, a passenger spinner, and street, house and city fields prefilled from
 * TaxiApplication.currentLocation. The request button copies the fields into that location object,
 * builds a TaxiButtonRequest.TaxiEvaluate, adds the location to favourites and passes it to
 * startTaxiEvaluate. A receiver registered on the application context for ACTION_BROADCASTGEO
 * parses a geocoding JSON reply, stores its coordinates in currentLocation and runs the same
 * request step again. The receiver is unregistered in onDestroy.
 */
package com.elledor.tb121.activities;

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

import com.elledor.tb121.DataManager;
import com.elledor.tb121.R;
import com.elledor.tb121.Store;
import com.elledor.tb121.TaxiApplication;
import com.elledor.tb121.dialogs.TimeDialog;
import com.elledor.tb121.service.TaxiButtonRequest;
import com.elledor.tb121.utils.DateConversion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TaxiRufenActivity extends Activity implements View.OnClickListener 
{
	private static final String TAG = "Taxi-eng";
	/**
	 * Action of the geocoding broadcast whose extra "jsonstring" holds the reply text.
	 */
	public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";    
	private final int MAP_ACTIVITY = 1;
	private final int MANUAL_ACTIVITY = 2;
	private final int FAV_ACTIVITY = 3;
	private final int TIME_ACTIVITY = 4;
	
	private Spinner taxiSizeSpinner;
	
	/**
	 * Spinner entries; the passenger count sent is the selected position plus one, so position 2
	 * sends "3".
	 */
	private static final String[] PERSONEN = {
        "1", "2", "3", "4", "5", "6", "7"
    };
	
    /**
     * Holds the object that TaxiApplication.currentLocation referred to in onCreate. Writes
     * through the static reach this field only while the static still refers to that object.
     */
    private Store.FavouriteLocation currentLocation;
    /**
     * Also serves as the registration flag: it is non-null exactly while mGeocodeReceiver is
     * registered by this activity.
     */
    private IntentFilter intentFilterGPS;
    
    /**
     * If strGeoservice is "yahoo", the Yahoo format is parsed; any other non-null value uses the
     * OSM parser; when it is null the reply is ignored.
     */
    public BroadcastReceiver mGeocodeReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG,"in mGeocodeReceiver");
			Bundle b = intent.getExtras();
			String response = b.getString("jsonstring");
					if(DataManager.strGeoservice!=null){
						if(DataManager.strGeoservice.equals("yahoo")){
							parseYahooResponse(response);
						}else {
							parseOSMResponse(response);
						}
					}
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
		Log.d(TAG,"TaxiRufen onResume");
		TextView zeitTV = (TextView)this.findViewById(R.id.taxi_rufen_zeit);
		// Refreshed on every resume, so a time chosen in TimeDialog shows when the user returns.
		if(DataManager.strTime!=null){
		zeitTV.setText(DataManager.strTime);
		}else{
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
		// Unregisters through the same application context used for registration. The null check
		// avoids unregistering a receiver that was never registered, which throws
		// IllegalArgumentException.
		if(intentFilterGPS != null){
			this.getApplicationContext().unregisterReceiver(mGeocodeReceiver);
			intentFilterGPS = null;
		}
		super.onDestroy();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taxi_rufen);
        setTheme(android.R.style.Theme_Black);
        Button zeitBT 				= (Button) this.findViewById(R.id.taxi_rufen_zeit_button);
        Button rufenBT 				= (Button) this.findViewById(R.id.taxi_rufen_anfordern_btn);
        Button optionBT 				= (Button) this.findViewById(R.id.optionbutton);
        TextView zeitTV = (TextView)this.findViewById(R.id.taxi_rufen_zeit);
        if(DataManager.strTime!=null){
            zeitTV.setText(DataManager.strTime);
            }else{
            zeitTV.setText("Sofort");	
            }
        
        ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, PERSONEN);        
        arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        taxiSizeSpinner = (Spinner)findViewById(R.id.taxi_rufen_personen_spinner);
        taxiSizeSpinner.setAdapter(arrayAdater);
        
        currentLocation = TaxiApplication.currentLocation;
        
        // Requires currentLocation to be non-null, because doUpdatePickLocationText reads its
        // fields directly.
        doUpdatePickLocationText();

		zeitBT.setOnClickListener(this);

        rufenBT.setOnClickListener(this);

        optionBT.setOnClickListener(this);
        
        // On Android 13 and later, RECEIVER_NOT_EXPORTED keeps other apps from delivering this
        // broadcast; older versions use the two-argument form.
        if(intentFilterGPS == null){
        	Log.d(TAG, "register intentFilterGPS");
        	intentFilterGPS = new IntentFilter(ACTION_BROADCASTGEO);
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        		this.getApplicationContext().registerReceiver(mGeocodeReceiver, intentFilterGPS, Context.RECEIVER_NOT_EXPORTED);
        	} else {
        		this.getApplicationContext().registerReceiver(mGeocodeReceiver, intentFilterGPS);
        	}
        }
    }


	@Override
	protected void onStart(){
		super.onStart();
	}
    
    
    /*
     * Takes the pick location from the input fields and prepares the taxi evaluation request
     * (pickuptime, city, street, latitude, longitude, passengers, preferred).
     */
    private void doPrepareRequest_TaxiEvaluate()
    {
    	TaxiApplication.getInstance(this);
       EditText editstrasse = (EditText) this.findViewById(R.id.editstrasse);
	   EditText edithouse 	= (EditText) this.findViewById(R.id.edithouse);
	   EditText editstadt 	= (EditText) this.findViewById(R.id.editstadt);
	   // The typed values replace the stored location text, and Step2 then reads them through the
	   // currentLocation field.
	   TaxiApplication.currentLocation.street = editstrasse.getText().toString();
	   TaxiApplication.currentLocation.streetNumber = edithouse.getText().toString();
	   TaxiApplication.currentLocation.city = editstadt.getText().toString();

       doPrepareRequest_TaxiEvaluate_Step2();	
        
    }

    private void doPrepareRequest_TaxiEvaluate_Step2(){
        TaxiApplication myApplication = TaxiApplication.getInstance(this);
    	
    	TaxiButtonRequest.TaxiEvaluate locationData = new TaxiButtonRequest.TaxiEvaluate();
        // With no chosen date, pickuptime is left at its default in the request.
        if(DataManager.dateTime!=null){
        	
        locationData.pickuptime = DateConversion.convertToIsoTimeString(DataManager.dateTime);
        }
        
        if (currentLocation != null) 
        {            
            locationData.city = currentLocation.city;
            // Street and number are joined by a space, so "Hauptweg" and "12" give "Hauptweg 12";
            // an empty number leaves a trailing space.
            locationData.street = currentLocation.street+" "+currentLocation.streetNumber;
            locationData.latitude = new String("");
            locationData.longitude = new String("");
            locationData.passengers = new String(""+(taxiSizeSpinner.getSelectedItemPosition()+1));
            locationData.preferred = new String(""+DataManager.iPreferred);
            
            String s;
            s = locationData.street + ", " + locationData.city;
            
	        // now add the current location to favourites
    
	        myApplication.addFavoriteLocation(currentLocation);
            
               // The request always carries empty latitude and longitude; coordinates held in
               // currentLocation are not copied into it here.
               locationData.latitude = "";
               locationData.longitude = "";
            
            myApplication.startTaxiEvaluate(this, locationData);            
        } 
        else 
        {
            // No pick-up location is set 
            Toast.makeText(this, R.string.TOAST_CallTaxi_MissingPickLocation, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Returns "" when the key is missing or the value cannot be read, since JSONObject.getString
     * throws JSONException in those cases.
     */
    public String getJSONString(JSONObject job, String key){
    	String result;
    	try {
    		result = job.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
			result = new String("");
		}
		return result;
    }
    
    public void parseOSMResponse(String response){
    	Log.d(TAG, "parseOSMResponse");
    	Log.d(TAG, response);
    	Log.d(TAG, "" + response.length());
    	JSONObject jobb;
		try {
			// Expects a top-level array and uses only element 0; an empty array throws
			// JSONException at getJSONObject(0), which is caught below.
			JSONArray job = new JSONArray(response);
	    	jobb = job.getJSONObject(0);
	    	String latitude = "",longitude ="";
	    	latitude = getJSONString(jobb, "lat");
	    	longitude = getJSONString(jobb, "lon");
	    	Log.d(TAG,"Lat: "+latitude+ "  Lon: " + longitude);
	    	// A missing "lat" or "lon" yields "", and Double.parseDouble("") throws
	    	// NumberFormatException, which the JSONException catch does not handle.
	    	TaxiApplication.currentLocation.longitude = Double.parseDouble(longitude);
	    	TaxiApplication.currentLocation.latitude  = Double.parseDouble(latitude);
	    	this.doPrepareRequest_TaxiEvaluate_Step2();
		} catch (JSONException e) {			
			e.printStackTrace();
		}
    }
    
 
    
    public void parseYahooResponse(String response){
    	JSONObject jobb, jobx;
    	Log.d(TAG, "parseYahooResponse");
    	Log.d(TAG, response);
    	Log.d(TAG, "" + response.length());
		try {
			jobb = new JSONObject(response);
	    	// Reads ResultSet.Results[0] and takes its "latitude" and "longitude" strings.
	    	jobx = jobb.getJSONObject("ResultSet");
	    	JSONArray results = jobx.getJSONArray("Results");
	    	jobx = results.getJSONObject(0);
	    	String latitude = "",longitude ="";
	    	latitude = getJSONString(jobx, "latitude");
	    	longitude = getJSONString(jobx, "longitude");
	    	TaxiApplication.currentLocation.longitude = Double.parseDouble(longitude);
	    	TaxiApplication.currentLocation.latitude  = Double.parseDouble(latitude);
	    	this.doPrepareRequest_TaxiEvaluate_Step2();
	    	Log.d(TAG,"Lat: "+latitude+ "  Lon: " + longitude);
		} catch (JSONException e) {			
			e.printStackTrace();
		}
    }

	@Override
	public void onClick(View v) {
		// Dispatches by the clicked view's id; only these three buttons are registered with this
		// listener in onCreate.
		switch (v.getId()){
		case R.id.taxi_rufen_zeit_button: 			
			Intent intentT = new Intent(this,TimeDialog.class);				
			startActivity(intentT);	
			break;
		case R.id.taxi_rufen_anfordern_btn:		
			doPrepareRequest_TaxiEvaluate();  		
			break;
		case R.id.optionbutton:
			Intent intentOptions = new Intent(this, MoreOptionsActivity.class);		            
			this.startActivity(intentOptions);

		}
	}
	
	/**
	 * Counts as available only when both coordinates are non-null; empty city or street do not
	 * matter here.
	 */
	private boolean doTestGpsPositionAvalable(Store.FavouriteLocation loc){
    	boolean gpsOnline = false;
    	if((loc != null)&&(loc.latitude!= null) && (loc.longitude!= null ))
    		gpsOnline=true;
    	return gpsOnline;
    }
	
	
	 private static boolean isEmpty(String s) {
	        return (s == null || s.length() == 0);
	    }
	 
	 /**
	     * Checks if a pick location has been entered to the UI.
	     */
	    private boolean isPickLocationAvailable()
	    {
	    	Log.d(TAG,"isPickLocationAvailable") ;
	    	boolean currentGpsAvailable = doTestGpsPositionAvalable(currentLocation);
	    	boolean avail = false;
	    	if(currentGpsAvailable == false){
	    		Log.d(TAG,"Keine longitude/latitude Daten");
	    		avail = false;
	    	}else{
	    	// Needs coordinates, a non-empty city and a non-empty street.
	    	avail = (currentLocation != null) && 
	               !isEmpty(currentLocation.city) && 
	               !isEmpty(currentLocation.street);
	    	}
	    	return avail;
	    }
	
	    /**
	     * The request button takes focus first, then each empty field in the order city, house,
	     * street requests focus. The last empty one keeps it: with the city set and house and
	     * street empty, the street field ends up focused.
	     */
	    private void doUpdatePickLocationText()
	    {
	    	Log.d(TAG,"doUpdatePickLocationText");
	    	EditText strasse = (EditText) this.findViewById(R.id.editstrasse);
	    	EditText haus 	= (EditText) this.findViewById(R.id.edithouse);
	    	EditText stadt 	= (EditText) this.findViewById(R.id.editstadt);
	         // 100 is only the initial capacity; longer values still fit.
	         StringBuilder sbstrasse = new StringBuilder(100);
	         StringBuilder sbhaus = new StringBuilder(100);
	         StringBuilder sbstadt = new StringBuilder(100);
	         
	         Button rufenBT 				= (Button) this.findViewById(R.id.taxi_rufen_anfordern_btn);
	         rufenBT.requestFocus();
	         if (!isEmpty(currentLocation.city)){
	        	 sbstadt.append(currentLocation.city);
	        	 stadt.setText(sbstadt);
	         }else{
	        	 stadt.requestFocus();
	         }
	         
	         if (!isEmpty(currentLocation.streetNumber)){
	        	 sbhaus.append(currentLocation.streetNumber);
	        	 haus.setText(sbhaus);
	         }else{
	        	 haus.requestFocus();
	         }

	         if (!isEmpty(currentLocation.street)){
	        	 sbstrasse.append(currentLocation.street);
	        	 strasse.setText(sbstrasse);
	         }else{
	        	 // An empty street clears all three fields, even when city and house number are
	        	 // known.
	        	 strasse.setText("");
	        	 stadt.setText("");
	        	 haus.setText("");
	        	 strasse.requestFocus();
	         }
	    }

}
