/*
 * Collects pickup address, pickup time and passenger count and starts a taxi evaluate request
 * through TaxiApplication. onCreate fills the address fields from TaxiApplication.currentLocation,
 * sets up the passenger spinner and registers mGeocodeReceiver on the application context;
 * onDestroy unregisters it. The call button copies the edited fields into the shared location and
 * runs doPrepareRequest_TaxiEvaluate_Step2, which builds a TaxiButtonRequest.TaxiEvaluate, stores
 * the address as a favourite and sends it. A geocoder broadcast is parsed according to
 * DataManager.strGeoservice, writes latitude and longitude into the shared location and also ends
 * in Step2.
 */
package com.elledor.tb35.activities;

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

import com.elledor.tb35.DataManager;
import com.elledor.tb35.R;
import com.elledor.tb35.Store;
import com.elledor.tb35.TaxiApplication;
import com.elledor.tb35.dialogs.TimeDialog;
import com.elledor.tb35.service.TaxiButtonRequest;
import com.elledor.tb35.utils.DateConversion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * die Android Activity, die die Daten für Taxi Rufen vorbereitet. Dies sind die
 * Abholadresse, die Abholzeit und die Anzahl der gewünschten Plätze. Beim
 * Buttonclick wird damit das TaxiEvaluate gestartet.
 * 
 * Hier ist der Broadcastreceiver angemeldet, der die Antwort des
 * Geocoders empfängt.
 * 
 */
public final class TaxiRufenActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "Taxi-eng";
    /**
     * Action of the broadcast that carries a geocoder reply in the string extra "jsonstring".
     */
    public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
    
    // Anzeige in Spinner Liste
    private static final String[] PERSONEN = { "1", "2", "3", "4", "5", "6","7" };

    private final int MAP_ACTIVITY = 1;
    private final int MANUAL_ACTIVITY = 2;
    private final int FAV_ACTIVITY = 3;
    private final int TIME_ACTIVITY = 4;
    /** Der Spinner fuer die Personenanzahl */
    private Spinner taxiSizeSpinner;
	/**
	 * Non-null exactly while mGeocodeReceiver is registered, so onDestroy unregisters it only
	 * once.
	 */
	private IntentFilter intentFilterGPS;
    /** die aktuelle Abholadresse */
	private Store.FavouriteLocation currentLocation;

	@Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
		Log.d(TAG,"TaxiRufen onResume");
    	TextView zeitTV = (TextView) findViewById(R.id.taxi_rufen_zeit);
		// The time text is read again on every resume, so a DataManager.strTime set while another
		// activity was in front appears on return; without one it reads "Sofort".
		if (DataManager.strTime!=null)  zeitTV.setText(DataManager.strTime);  
		else zeitTV.setText("Sofort");

		
	}
	@Override
	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}
	@Override
	protected void onDestroy() {
		// The receiver is registered on the application context, which outlives this activity, so
		// it must be unregistered here or it keeps receiving broadcasts after the activity is
		// gone.
		if (intentFilterGPS != null) {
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
    	TextView zeitTV = (TextView) findViewById(R.id.taxi_rufen_zeit);
		if (DataManager.strTime!=null)  zeitTV.setText(DataManager.strTime);
		else zeitTV.setText("Sofort");

    	
		// PERSONEN holds "1" to "7", so spinner position i stands for i+1 passengers.
		ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, PERSONEN);
		arrayAdater
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		taxiSizeSpinner = (Spinner) findViewById(R.id.taxi_rufen_personen_spinner);
		taxiSizeSpinner.setAdapter(arrayAdater);
		// The field keeps the reference taken here; later writes through
		// TaxiApplication.currentLocation reach it as long as that static still points to the same
		// object.
		currentLocation = TaxiApplication.currentLocation;
        // Runs after currentLocation is assigned, because it reads city, street and number from it
        // directly.
        doUpdatePickLocationText();

		zeitBT.setOnClickListener(this);
		rufenBT.setOnClickListener(this);
		optionBT.setOnClickListener(this);
		
		// Zum Empfang der Geocoder Antworten
        if (intentFilterGPS==null) {
		Log.d(TAG, "register intentFilterGPS");
		intentFilterGPS = 
          new IntentFilter(ACTION_BROADCASTGEO);          
        getApplicationContext().registerReceiver(mGeocodeReceiver, intentFilterGPS);
        }

	}

    @Override
	protected void onStart() {
		super.onStart();
	}

 

    private void doPrepareRequest_TaxiEvaluate() {
        TaxiApplication.getInstance(this);
        
    	EditText editstrasse = (EditText) findViewById(R.id.editstrasse);
    	EditText edithouse = (EditText) findViewById(R.id.edithouse);
    	EditText editstadt = (EditText) findViewById(R.id.editstadt);
		// The edited texts are written into the shared location object before Step2, which reads
		// the address through the field currentLocation.
		TaxiApplication.currentLocation.street = editstrasse.getText().toString();
		TaxiApplication.currentLocation.streetNumber = edithouse.getText().toString();
		TaxiApplication.currentLocation.city = editstadt.getText().toString();
        doPrepareRequest_TaxiEvaluate_Step2();
	
    }
    
    private void doPrepareRequest_TaxiEvaluate_Step2() {

        TaxiApplication myApp = TaxiApplication.getInstance(this);

        TaxiButtonRequest.TaxiEvaluate locationData = new TaxiButtonRequest.TaxiEvaluate();
        // waehle die voreingestellte Pickup Zeit
		if (DataManager.dateTime!=null) {
        // A chosen time is sent as an ISO time string; without DataManager.dateTime no pickuptime
        // is set on the request.
        locationData.pickuptime = DateConversion.convertToIsoTimeString(DataManager.dateTime);
		}
        
        // A null location cancels the request and only shows a toast.
        if (currentLocation != null) {
            locationData.city = currentLocation.city;
            // Street and number are joined with one space, so "Hauptstr" and "5" become "Hauptstr
            // 5".
            locationData.street = currentLocation.street + " " + currentLocation.streetNumber;
            
            locationData.latitude = new String("");
            locationData.longitude = new String("");
            
            // Position 0 shows "1", so adding one turns the selected position into the passenger
            // count that is sent.
            locationData.passengers = new String("" + (taxiSizeSpinner.getSelectedItemPosition() + 1));
            locationData.preferred  = new String(""+DataManager.iPreferred); 

            String s = locationData.street + ", " + locationData.city;
            
            // Adresse zu den Favoriten hinzufuegen
            myApp.addFavoriteLocation(currentLocation);
            
            // keine Positionsangaben senden
            locationData.latitude = "";
            locationData.longitude = "";
            
            // The address is stored as a favourite before the request starts, and the request
            // always carries empty latitude and longitude strings.
            myApp.startTaxiEvaluate(this, locationData);
        } else {
        	Toast.makeText(this, R.string.TOAST_CallTaxi_MissingPickLocation,Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Returns the value for key as a string, or an empty string with a printed stack trace if job
     * lacks that key.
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
    
	// parst aus einer empfangenen Antwort von einem OSMServer die
	// Lat/Lon.
	public void parseOSMResponse(String response) {
		Log.d(TAG,"parseOSMResponse");
		Log.d(TAG,response);
		Log.d(TAG,""+response.length());
		try {

			// The reply must be a JSON array, and only its first match is used; an empty array
			// throws JSONException, which is logged below, and Step2 is then skipped.
			JSONObject jobb = new JSONArray(response).getJSONObject(0);

			String latitude = getJSONString(jobb, "lat");
			String longitude = getJSONString(jobb, "lon");
			Log.d(TAG,"Lat: "+latitude+"  Lon: "+longitude);
			// The coordinates are stored before Step2 runs, so one geocode reply both updates the
			// shared location and starts the evaluate request.
			TaxiApplication.currentLocation.longitude = Double.parseDouble(longitude);
			TaxiApplication.currentLocation.latitude = Double.parseDouble(latitude);
	    	
            doPrepareRequest_TaxiEvaluate_Step2();

			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// parst aus einer empfangenen Antwort von einem Yahooserver die
	// Lat/Lon.
	public void parseYahooResponse(String response) {
		Log.d(TAG,"parseYahooResponse");
		Log.d(TAG,response);
		Log.d(TAG,""+response.length());
		try {

			// The expected nesting is ResultSet, then its Results array, whose first element
			// carries latitude and longitude; a missing level throws JSONException, which is
			// caught below without calling Step2.
			JSONObject jobb = new JSONObject(response);
			JSONObject resSet = jobb.getJSONObject("ResultSet");					
			JSONArray mArray = resSet.getJSONArray("Results");
			JSONObject resres = mArray.getJSONObject(0);
			String latitude = getJSONString(resres, "latitude");
			String longitude = getJSONString(resres, "longitude");
			TaxiApplication.currentLocation.longitude = Double.parseDouble(longitude);
			TaxiApplication.currentLocation.latitude = Double.parseDouble(latitude);
	    	
            doPrepareRequest_TaxiEvaluate_Step2();

			Log.d(TAG,"Lat: "+latitude+"  Lon: "+longitude);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * Kept in a field so the same instance is registered in onCreate and unregistered in
     * onDestroy.
     */
    public BroadcastReceiver mGeocodeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG,"in mGeocodeReceiver");
	         Bundle bundle = intent.getExtras();  
	         String response=bundle.getString("jsonstring");
	         // Empfängt entweder von Yahoo oder OSM
	          if (DataManager.strGeoservice!=null) {
	          // With DataManager.strGeoservice null the reply is dropped; "yahoo" selects
	          // parseYahooResponse, and any other value selects parseOSMResponse.
	          if (DataManager.strGeoservice.equals("yahoo")) {
	              parseYahooResponse(response);
           } else parseOSMResponse(response);
 
	         }

			
		}
      };

	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		if (id == R.id.taxi_rufen_zeit_button) {
			startActivity(new Intent(this, TimeDialog.class));
		} else if (id == R.id.taxi_rufen_anfordern_btn) {
			// Bereite das Senden der angegebenen Adresse vor
		    doPrepareRequest_TaxiEvaluate();
		} else if (id == R.id.optionbutton) {
			startActivity(new Intent(this, MoreOptionsActivity.class));
		}
	}

	
	@SuppressWarnings("unused")
	private boolean doTestGpsPositionAvalable(
			com.elledor.tb35.Store.FavouriteLocation currentLocation2) {
		boolean status = true;
		if (currentLocation2 == null)
			return false;
		// Latitude and longitude are compared with null, so a location counts as having a position
		// only when both are set.
		if (currentLocation2.latitude == null)
			status = false;
		if (currentLocation2.longitude == null)
			status = false;

		return status;
	}

	/**
	 * Prueft e in eingegebener String empty oder null ist.
	 * @param s der einzuprüfende Input String
	 * @return true falls input s empty oder null ist.
	 */
	private static boolean isEmpty(String s) {
		return (s == null) || (s.length() == 0);
	}

	private boolean isPickLocationAvailable() {
		// checks the contents of the pickup location
		Log.d(TAG,"isPickLocationAvailable");
		boolean result;
		boolean currentGpsAvailable = doTestGpsPositionAvalable(currentLocation);
		if (!currentGpsAvailable) {
			Log.d(TAG,"Keine longitude/latitude Daten");
			result = false;
		} else {
			// An address counts as usable only with both coordinates plus a non-empty city and
			// street; the house number is not checked.
			result = (((currentLocation != null)
					&& !isEmpty(currentLocation.city) && !isEmpty(currentLocation.street)));
		};
		
		return result;

	}

    
	/**
	 * Füllt die Adressfelder mit der aktuellen Abholadresse.
	 */
	private void doUpdatePickLocationText() {

		Log.d(TAG,"doUpdatePickLocationText");		

		EditText strasse = (EditText) findViewById(R.id.editstrasse);
		EditText haus = (EditText) findViewById(R.id.edithouse);
		EditText stadt = (EditText) findViewById(R.id.editstadt);

		
		StringBuilder sbstrasse = new StringBuilder(100);
		StringBuilder sbhaus = new StringBuilder(100);
		StringBuilder sbstadt = new StringBuilder(100);

		Button rufenBT = (Button) findViewById(R.id.taxi_rufen_anfordern_btn);
		// The call button takes focus first, and each empty field below takes focus in turn. The
		// last empty one of city, number and street ends up focused, or the button if all three
		// are filled.
		rufenBT.requestFocus();
		
		
		if (!isEmpty(currentLocation.city)) {
			sbstadt.append(currentLocation.city);
			stadt.setText(sbstadt);
		} else {
			stadt.requestFocus();
		}
		if (!isEmpty(currentLocation.streetNumber)) {
			sbhaus.append(currentLocation.streetNumber);
			haus.setText(sbhaus);
		} else {
			haus.requestFocus();
		}
		if (!isEmpty(currentLocation.street)) {
			sbstrasse.append(currentLocation.street);
			strasse.setText(sbstrasse);
		} else {
			// An empty street clears all three fields, even a known city and number, and puts the
			// cursor into the street field.
			strasse.setText("");
			stadt.setText("");
			haus.setText("");
			strasse.requestFocus();
		}
		

	}
}
