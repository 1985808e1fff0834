/*
 * Shows the pickup address in three edit fields, a passenger-count spinner and the pickup time,
 * then turns them into a taxi request. Pressing the request button copies the edited fields into
 * TaxiApplication.currentLocation and calls the second preparation step. That step builds a
 * TaxiButtonRequest.TaxiEvaluate from the location, DataManager.dateTime, the spinner and
 * DataManager.iPreferred, stores the location as a favourite and passes the request to
 * startTaxiEvaluate. A receiver registered in onCreate and unregistered in onDestroy takes
 * geocoding replies, writes their coordinates into the shared location and runs the same step with
 * them. State is shared through static fields of DataManager and TaxiApplication.
 */
package com.elledor.tb44.activities;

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

import com.elledor.tb44.DataManager;
import com.elledor.tb44.R;
import com.elledor.tb44.Store;
import com.elledor.tb44.TaxiApplication;
import com.elledor.tb44.dialogs.TimeDialog;
import com.elledor.tb44.service.TaxiButtonRequest;
import com.elledor.tb44.utils.DateConversion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TaxiRufenActivity ist die Hauptoberfläche der Anwendung und zeigt standardmäßig den aktuellen Standort, die Taxigröße und
 * das Zeitfenster an. Die Daten können editiert als Taxibestellung versendet werden.
 */
public final class TaxiRufenActivity extends Activity implements View.OnClickListener{

	private static final String TAG = "Taxi-eng";
	private final int MAP_ACTIVITY = 1;
	private final int MANUAL_ACTIVITY = 2;
	private final int FAV_ACTIVITY = 3;
	private final int TIME_ACTIVITY = 4;

    private IntentFilter intentFilterGPS;
    /**
     * Action the geocoding receiver filters on; matching broadcasts carry the JSON reply in the
     * "jsonstring" extra.
     */
    public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
    
	/**
	 * The list position plus one is the passenger count sent, so position 0 maps to "1" and
	 * position 6 to "7".
	 */
	private static final String[] PERSONEN = new String[] {
		"1", "2", "3", "4", "5", "6", "7"
	};     
  
	/**
	 * When DataManager.strGeoservice is null, the reply is dropped and no request is started. The
	 * value "yahoo" selects the Yahoo parser and any other value selects the OSM parser.
	 */
	public BroadcastReceiver mGeocodeReceiver = new BroadcastReceiver() {
		 @Override
		 public void onReceive(Context context, Intent intent) {
			 Log.d(TAG, "in mGeocodeReceiver");
			 Bundle bundle = intent.getExtras();
			 String response = bundle.getString("jsonstring");
			 
			 if ( DataManager.strGeoservice != null ) {
				 if ( DataManager.strGeoservice.equals("yahoo") ){
					parseYahooResponse(response);
				 } else {
					parseOSMResponse(response);
				 }
			 }
		 }
	};
	
	// ui controls
	private Spinner			taxiSizeSpinner;

	/**
	 * Taken once from TaxiApplication.currentLocation in onCreate and read by the second step, by
	 * isPickLocationAvailable and by doUpdatePickLocationText.
	 */
	private Store.FavouriteLocation currentLocation;
	
	@Override
	public void onResume() {
		super.onResume();
        TaxiApplication.handleTopActivityResumed(this);
        
        Log.d(TAG, "TaxiRufen onResume");
        
        //Gewählte Zeit, wenn nicht, dann "Sofort"
    	TextView zeitTV = (TextView) findViewById(R.id.taxi_rufen_zeit);
    	// Reread on every resume because TimeDialog, started from onClick, can change
    	// DataManager.strTime while this screen is paused.
    	if ( DataManager.strTime != null ) {
    		zeitTV.setText(DataManager.strTime);
    	} else {
    		zeitTV.setText("Sofort"); 
    	}
	}
	
    @Override
    public void onPause() {
        super.onPause();
        TaxiApplication.handleTopActivityPaused(this);
    }
	
    /** 
     * Oberfläche der Rufenseite wird erzeugt
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taxi_rufen);
        setTheme(android.R.style.Theme_Black);
		      
        Button zeitBT = (Button)findViewById(R.id.taxi_rufen_zeit_button);
        Button rufenBT = (Button)findViewById(R.id.taxi_rufen_anfordern_btn);
        Button optionBT = (Button)findViewById(R.id.optionbutton);
 
        TextView zeitTV = (TextView) findViewById(R.id.taxi_rufen_zeit);
        
        if ( DataManager.strTime != null ) {
        	zeitTV.setText(DataManager.strTime);
        } else {
        	zeitTV.setText("Sofort");
        }
 
        ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, PERSONEN);
 
        arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        taxiSizeSpinner = (Spinner) findViewById(R.id.taxi_rufen_personen_spinner);
        taxiSizeSpinner.setAdapter(arrayAdater);
                
        // doUpdatePickLocationText reads fields of this object without a null check, so
        // TaxiApplication.currentLocation must be set before this screen is created.
        currentLocation = TaxiApplication.currentLocation;
        doUpdatePickLocationText();

      	zeitBT.setOnClickListener(this);	//Starten der Activity Zeitauswahl
      	rufenBT.setOnClickListener(this);	//Starten der Ruf Anforderung 
      	optionBT.setOnClickListener(this);	//Starten der Activity der Optionen
      	
        // Registration happens only while intentFilterGPS is null, and onDestroy resets it to
        // null. Each registration is therefore matched by exactly one unregistration on the
        // application context, which outlives the activity.
        if (intentFilterGPS == null ) {
            Log.d(TAG, "register intentFilterGPS");
        	
            intentFilterGPS = new IntentFilter(ACTION_BROADCASTGEO); 
			// The permission is the app's own signature permission, so other apps cannot send to this receiver.
			getApplicationContext().registerReceiver(mGeocodeReceiver, intentFilterGPS, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }     	
 	}

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // The receiver sits on the application context, so it stays registered after the activity
        // is gone unless it is removed here.
        if (intentFilterGPS != null) {
            getApplicationContext().unregisterReceiver(mGeocodeReceiver);
            intentFilterGPS = null;
        }
        super.onDestroy();
    }
    
	/**
	 * Übernimmt die Adressdaten aus den Eingabefeldern und bereitet die Rufanforderung vor
	 */
	private void doPrepareRequest_TaxiEvaluate() {
		
		  TaxiApplication.getInstance(this);

		  EditText editstrasse = (EditText) findViewById(R.id.editstrasse);
		  EditText edithouse = (EditText) findViewById(R.id.edithouse);
		  EditText editstadt = (EditText) findViewById(R.id.editstadt);

		  // Writes to the shared TaxiApplication.currentLocation, while the second step reads the
		  // field currentLocation. The edits reach the request only while both still refer to the
		  // same object taken in onCreate.
		  TaxiApplication.currentLocation.street = editstrasse.getText().toString();
		  TaxiApplication.currentLocation.streetNumber = edithouse.getText().toString();
		  TaxiApplication.currentLocation.city = editstadt.getText().toString();
		 
		  // Empty strings mean the request is sent without coordinates; only the geocoding path
		  // passes parsed values.
		  doPrepareRequest_TaxiEvaluate_Step2("", "");
		
	}
	
	private void doPrepareRequest_TaxiEvaluate_Step2(String latitude, String longitude) {
		  TaxiApplication myApplication = TaxiApplication.getInstance(this);
	
		  TaxiButtonRequest.TaxiEvaluate locationData = new TaxiButtonRequest.TaxiEvaluate();
	
		  // Without a chosen date, pickuptime keeps whatever default TaxiEvaluate gives it, which
		  // matches the "Sofort" label shown.
		  if ( DataManager.dateTime != null ) {
			  locationData.pickuptime = DateConversion.convertToIsoTimeString(DataManager.dateTime);
		  }
		  
		  if ( currentLocation != null ) {
			  	locationData.city = currentLocation.city;
		        // Street and number are joined with one space, so "Lindenweg" and "5" become
		        // "Lindenweg 5", and an empty number leaves a trailing space.
		        locationData.street = currentLocation.street + " " + currentLocation.streetNumber;
		  
		        locationData.latitude = new String("");
		        locationData.longitude = new String("");
		   
				// The selected position is shifted by one, so the third entry (position 2) sends
				// "3".
				locationData.passengers = new String(""+(taxiSizeSpinner.getSelectedItemPosition()+1));
		  
				locationData.preferred = new String(""+ DataManager.iPreferred ); // bevorzugte Vereine

				String s = locationData.street + ", " + locationData.city;
				myApplication.addFavoriteLocation(currentLocation);
			  
				// These overwrite the empty values set a few lines above with the coordinates
				// passed in.
				locationData.latitude = latitude;
				locationData.longitude = longitude;
				myApplication.startTaxiEvaluate(this, locationData);
		  } else {
        	// Without a location, nothing is stored or sent and only the toast appears.
        	Toast.makeText(this, R.string.TOAST_CallTaxi_MissingPickLocation, Toast.LENGTH_SHORT).show();
		  }
	}
		
	/**
	 * Returns "" when the key is missing or cannot be read as a string. The parsers then pass that
	 * value to Double.parseDouble, which throws NumberFormatException for it.
	 */
	public String getJSONString(JSONObject job, String key) {
		
		String s;
		try {
			 s = job.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
			s = new String("");
		}
		
		return s;
	}
	
	/**
	 * Lädt JSON Ergebnis und extrahiert die Koordinaten der Adresse
	 * 
	 * @param response OSM Antwort
	 */
	public void parseOSMResponse(String response) {
		
		Log.d(TAG, "parseOSMResponse");
		Log.d(TAG, response);
		Log.d(TAG, "" + response.length());
		
		try {
			// Expects a JSON array and uses only its first match. An empty array or a non-array
			// reply raises JSONException, which is logged, and no request is started.
			JSONArray jarr = new JSONArray(response);
			JSONObject jobb = jarr.getJSONObject(0);
			
			String latitude = getJSONString(jobb, "lat");
			String longitude = getJSONString(jobb, "lon");
			
			Log.d(TAG, "Lat: " + latitude + "  Lon: " + longitude);
			
			// Coordinates are kept as doubles in the shared location, while the second step gets
			// the original strings.
			TaxiApplication.currentLocation.longitude = Double.parseDouble(longitude);
			TaxiApplication.currentLocation.latitude = Double.parseDouble(latitude);
			doPrepareRequest_TaxiEvaluate_Step2(latitude, longitude);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Lädt JSON Ergebnis und extrahiert die Koordinaten der Adresse
	 * 
	 * @param response Yahoo Antwort
	 */
	public void parseYahooResponse(String response) {
		
		Log.d(TAG, "parseYahooResponse");
		Log.d(TAG, response);
		Log.d(TAG, "" + response.length());
		
		try {
			// The coordinates are read from the path ResultSet, then Results[0], then latitude and
			// longitude; a missing level raises JSONException and nothing is sent.
			JSONObject jobb = new JSONObject(response);
		    jobb = jobb.getJSONObject("ResultSet");
		    JSONArray jarr = jobb.getJSONArray("Results");
		    jobb = jarr.getJSONObject(0);
			
			String latitude = getJSONString(jobb, "latitude");
			String longitude = getJSONString(jobb, "longitude");
			
			TaxiApplication.currentLocation.longitude = Double.parseDouble(longitude);
			TaxiApplication.currentLocation.latitude = Double.parseDouble(latitude);
			doPrepareRequest_TaxiEvaluate_Step2(latitude, longitude);

			Log.d(TAG, "Lat: " + latitude + "  Lon: " + longitude);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
  
   
	/* Name: onClick
	 * 
	 * OnClick Listener für die Views:
	 * 	
	 * taxi_rufen_anfordern_btn	Übernimmt Adressdaten und sendet Rufanforderung
	 * optionbutton				Öffnet Oberfläche zum Bearbeiten der Settings
	 * taxi_rufen_zeit_button	Öffnet Dialog zum Wählen der Abholzeit
	 */
	public void onClick(View v) {

		// Views other than the three registered buttons fall through without any action.
		int viewId = v.getId();
		
		if (viewId == R.id.taxi_rufen_zeit_button) {

    	    // The time chosen there comes back through DataManager.strTime, which onResume shows.
    	    Intent activity = new Intent(this, TimeDialog.class);
		    startActivity(activity);
		   
		} else if (viewId == R.id.taxi_rufen_anfordern_btn) {

			doPrepareRequest_TaxiEvaluate();
			
		} else if (viewId == R.id.optionbutton) {
			
    	    Intent activity = new Intent(this, MoreOptionsActivity.class);
		    startActivity(activity);
		    
		} 
		
	}
  

	/**
	 * Check GPS Daten auf Vorhandensein
	 * @param location
	 * @return True wenn Daten verfügbar sind
	 */
	private boolean doTestGpsPositionAvalable(Store.FavouriteLocation location) {
		
		// The location counts as having a GPS position only when it and both coordinates are
		// non-null.
		if ( (location == null) || (location.latitude == null) || (location.longitude == null)) {
			return false;
		}
	  	
		return true;
	}
	
	private static boolean isEmpty(String s) {
		return (s == null) || (s.length() == 0);
	}
	
	/**
	 * Testet, ob eine Abholaddresse vorhanden ist
	 * 
	 * @return True,wenn Abholort vorliegt 
	 */
	private boolean isPickLocationAvailable() {
		
		Log.d(TAG, "isPickLocationAvailable");
		
		// Coordinates are checked first, so a location with city and street but no coordinates
		// still counts as unavailable.
		boolean currentGpsAvailable = doTestGpsPositionAvalable(currentLocation);
		if ( ! currentGpsAvailable ) {
			Log.d(TAG, "Keine longitude/latitude Daten");
			return false;
  	  	}
		
		// Both city and street must be non-empty; the house number is not required.
		boolean locationAvailable = 
	  		(currentLocation != null) &&
	  		( ! isEmpty(currentLocation.city)) &&
	  		( ! isEmpty(currentLocation.street));
		
		return locationAvailable;
	}
	
	
	//Zeigt die Adressdaten der Abholung auf den Editfeldern an
	private void doUpdatePickLocationText() {
	  		
		Log.d(TAG, "doUpdatePickLocationText");
		EditText strasse = (EditText) findViewById(R.id.editstrasse);
		EditText haus = (EditText) findViewById(R.id.edithouse);
		EditText stadt = (EditText) findViewById(R.id.editstadt);
		
		StringBuilder sbstrasse = new StringBuilder(100);
		StringBuilder sbhaus = new StringBuilder(100);
		StringBuilder sbstadt = new StringBuilder(100);

		Button rufenBT = (Button)findViewById(R.id.taxi_rufen_anfordern_btn);
		
		// The request button gets focus first, and each empty field then takes it over. The fields
		// are checked as city, number, street, so the last empty one in that order ends up
		// focused; with only the city empty, the city field gets focus.
		rufenBT.requestFocus();

		if ( ! isEmpty(currentLocation.city)) {
			sbstadt.append(currentLocation.city);
			stadt.setText(sbstadt);
		} else {
			stadt.requestFocus();
		}
		
		if ( ! isEmpty(currentLocation.streetNumber)) {
			sbhaus.append(currentLocation.streetNumber);
			haus.setText(sbhaus);
		} else {
			haus.requestFocus();
		}

		if ( ! isEmpty(currentLocation.street)) {
			sbstrasse.append(currentLocation.street);
			strasse.setText(sbstrasse);
		} else {
			// An empty street clears all three fields, including a city or number just filled in
			// above, and leaves focus on the street field.
			strasse.setText("");
			stadt.setText("");
			haus.setText("");
			strasse.requestFocus();
		}
	
	}
}
