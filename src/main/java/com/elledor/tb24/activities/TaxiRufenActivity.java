/*
 * Collects a pickup address, passenger count and pickup time, then builds a TaxiEvaluate request
 * and hands it to the application object. onCreate fills the address fields from
 * TaxiApplication.currentLocation and registers a receiver for geocoding broadcasts, which
 * onDestroy removes again. The request button copies the edited fields into that shared location
 * and runs the second preparation step, which stores it as a favourite and starts the evaluation.
 * The receiver reads coordinates from a JSON reply in one of two shapes, picked by
 * DataManager.strGeoservice, writes them into the shared location and runs the same step again.
 */
package com.elledor.tb24.activities;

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

import com.elledor.tb24.DataManager;
import com.elledor.tb24.R;
import com.elledor.tb24.Store;
import com.elledor.tb24.TaxiApplication;
import com.elledor.tb24.dialogs.TimeDialog;
import com.elledor.tb24.service.TaxiButtonRequest;
import com.elledor.tb24.utils.DateConversion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TaxiRufenActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "Taxi-eng";

	public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";

	/**
	 * Spinner entries; position p is sent as p + 1 passengers, so position 2 sends "3".
	 */
	private static final String PERSONEN[] = { "1", "2", "3", "4", "5", "6", "7" };

	private Spinner taxiSizeSpinner;
	private Store.FavouriteLocation currentLocation;
	private IntentFilter intentFilterGPS;
	private final int MAP_ACTIVITY = 1;
	private final int MANUAL_ACTIVITY = 2;
	private final int FAV_ACTIVITY = 3;
	private final int TIME_ACTIVITY = 4;

	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);

		Log.d(TAG, "TaxiRufen onResume");

		TextView zeitTV = (TextView) findViewById(R.id.taxi_rufen_zeit);

		// Re-read on every resume so that a time changed while another activity was on top shows
		// here; null means immediate pickup.
		if (DataManager.strTime != null) {
			zeitTV.setText(DataManager.strTime);
		} else {
			zeitTV.setText("Sofort");
		}

	}

	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}

	protected void onDestroy() {
		// A non-null filter marks that the receiver was registered, and registration used the
		// application context, so unregistering must use that same context.
		if (intentFilterGPS != null) {
			getApplicationContext().unregisterReceiver(mGeocodeReceiver);
			intentFilterGPS = null;
		}
		super.onDestroy();
	}

	/**
	 * Called when the activity is first created.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taxi_rufen);
		setTheme(android.R.style.Theme_Black);

		Button zeitBT = (Button) findViewById(R.id.taxi_rufen_zeit_button);
		Button rufenBT = (Button) findViewById(R.id.taxi_rufen_anfordern_btn);
		Button optionBT = (Button) findViewById(R.id.optionbutton);
		TextView zeitTV = (TextView) findViewById(R.id.taxi_rufen_zeit);
		if (DataManager.strTime != null) {
			zeitTV.setText(DataManager.strTime);
		} else {
			zeitTV.setText("Sofort");
		}

		ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, PERSONEN);
		arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		taxiSizeSpinner = (Spinner) findViewById(R.id.taxi_rufen_personen_spinner);
		taxiSizeSpinner.setAdapter(arrayAdater);

		// Taken once as a reference. doUpdatePickLocationText reads its fields without a null
		// check, so TaxiApplication.currentLocation must be non-null at this point.
		currentLocation = TaxiApplication.currentLocation;

		doUpdatePickLocationText();

		zeitBT.setOnClickListener(this);
		rufenBT.setOnClickListener(this);
		optionBT.setOnClickListener(this);
		
		// A new instance starts with a null filter, so each instance registers once, matching the
		// single unregister in onDestroy.
		if (intentFilterGPS == null) {
			Log.d(TAG, "register intentFilterGPS");
			intentFilterGPS = new IntentFilter(ACTION_BROADCASTGEO);
			// The permission is the app's own signature permission, so other apps cannot send to this receiver.
			getApplicationContext().registerReceiver(mGeocodeReceiver,
					intentFilterGPS, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}

	}

	protected void onStart() {
		super.onStart();
	}

	/**
	 * Bereitet eine Anfrage fuer einen Taxiwunsch vor bzw. validiert Daten.
	 */
	private void doPrepareRequest_TaxiEvaluate() {

		TaxiApplication.getInstance(this);

		EditText editstrasse = (EditText) findViewById(R.id.editstrasse);
		EditText edithouse = (EditText) findViewById(R.id.edithouse);
		EditText editstadt = (EditText) findViewById(R.id.editstadt);

		// Writes into the shared location; Step2 reads them through the currentLocation field,
		// which sees them while both refer to the same object.
		TaxiApplication.currentLocation.street = editstrasse.getText().toString();
		TaxiApplication.currentLocation.streetNumber = edithouse.getText().toString();
		TaxiApplication.currentLocation.city = editstadt.getText().toString();

		doPrepareRequest_TaxiEvaluate_Step2();
	}

	/**
	 * Bereitet eine Anfrage fuer einen Taxiwunsch vor bzw. validiert Daten.
	 */
	private void doPrepareRequest_TaxiEvaluate_Step2() {

		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		TaxiButtonRequest.TaxiEvaluate locationData = new TaxiButtonRequest.TaxiEvaluate();
		// Without a chosen time, pickuptime stays unset.
		if (DataManager.dateTime != null) {
			locationData.pickuptime = DateConversion.convertToIsoTimeString(DataManager.dateTime);
		}

		if (currentLocation != null) {
			locationData.city = currentLocation.city;
			// Street and number are joined by a space, so "Hauptstr" and "5" become "Hauptstr 5".
			locationData.street = currentLocation.street + " " + currentLocation.streetNumber;

			locationData.latitude = new String("");
			locationData.longitude = new String("");
			locationData.passengers = new String("" + (taxiSizeSpinner.getSelectedItemPosition() + 1));
			locationData.preferred = new String(DataManager.iPreferred + "");
			

			String geotransstring = locationData.street + ", " + locationData.city;
			// The location is stored as a favourite before the request is started.
			myApplication.addFavoriteLocation(currentLocation);
			
			locationData.latitude = "";
			locationData.longitude = "";
			// Coordinates are always sent as empty strings, even after the geocode receiver has
			// filled in the location.
			myApplication.startTaxiEvaluate(this, locationData);
			
			
		} else {
			// Reached only when the field set in onCreate is null.
			Toast.makeText(this, R.string.TOAST_CallTaxi_MissingPickLocation, Toast.LENGTH_SHORT).show();
		}

	}
	
	//**********************************************************************************
	
	  public BroadcastReceiver mGeocodeReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		        Log.d(TAG, "in mGeocodeReceiver");

		        String response = intent.getExtras().getString("jsonstring");
		        
		        // With no service set, the reply is dropped; "yahoo" selects the Yahoo parser and
		        // any other value selects the OSM parser.
		        if (DataManager.strGeoservice !=null){
		        	if (DataManager.strGeoservice.equals("yahoo")){
		    	        parseYahooResponse(response);
		        	} else{
		    	        parseOSMResponse(response);
		        	}
		        }
		    }
	};
	
	/**
	 * Returns "" when the key is missing or the lookup fails, so callers that parse the result as
	 * a number need the key to be present.
	 */
	public String getJSONString( JSONObject job , String key){
		String result ="";
		try {
			  result = job.getString(key);
			} catch (JSONException e) {
			  e.printStackTrace();
			}
		return result;
	}

	public void parseOSMResponse(String response) {
		Log.d(TAG, "parseOSMResponse");
		Log.d(TAG, response);
		Log.d(TAG, response.length()+"");

		try {
			// OSM replies are a JSON array and only the first hit is used; an empty array throws
			// JSONException, which is logged, and no request follows.
			JSONArray job = new JSONArray(response);
			JSONObject jobb = job.getJSONObject(0);	
			String latitude = getJSONString(jobb, "lat");
			String longitude = getJSONString(jobb, "lon");
			Log.d(TAG, "Lat: " + latitude + "  Lon: " + longitude);
			
			// Coordinates are stored before Step2, which then sends the shared address again.
			TaxiApplication.currentLocation.longitude = Double.parseDouble(longitude);
			TaxiApplication.currentLocation.latitude = Double.parseDouble(latitude);
			
			doPrepareRequest_TaxiEvaluate_Step2();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	

	public void parseYahooResponse(String response) {
		Log.d(TAG, "parseYahooResponse");
		Log.d(TAG, response);
		Log.d(TAG, response.length() + "");

		try {
			// Expected shape is ResultSet.Results[0] with "latitude" and "longitude" keys; any
			// missing level throws JSONException and stops here.
			JSONObject job = new JSONObject(response);			
			JSONObject returner = job.getJSONObject("ResultSet");
			JSONArray returna = returner.getJSONArray("Results");

			JSONObject result = returna.getJSONObject(0);
			String latitude = getJSONString(result, "latitude");
			String longitude = getJSONString(result, "longitude");
			
			TaxiApplication.currentLocation.longitude = Double.parseDouble(longitude);
			TaxiApplication.currentLocation.latitude = Double.parseDouble(latitude);
			
			doPrepareRequest_TaxiEvaluate_Step2();
			Log.d(TAG, "Lat: " + latitude + "  Lon: " + longitude);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	//**********************************************************************************
	
	/**
	 * Click Handler.
	 */
	public void onClick(View v) {

		// Dispatches on the id of the clicked view; each of the three buttons registered in
		// onCreate has its own case.
		switch (v.getId()) {
		case R.id.taxi_rufen_zeit_button:

			// The time screen is started as a normal activity, and its choice is picked up through
			// DataManager in onResume.
			Intent zeitIntent = new Intent(this, TimeDialog.class);
			startActivity(zeitIntent);
			break;
		case R.id.taxi_rufen_anfordern_btn:
			doPrepareRequest_TaxiEvaluate();
			break;
		case R.id.optionbutton: {
			Intent optIntent = new Intent(this, MoreOptionsActivity.class);
			startActivity(optIntent);
			break;
		}
		}
	}

	private boolean doTestGpsPositionAvalable(Store.FavouriteLocation fl) {
		// Both coordinates are compared with null, so they are object values; a location with
		// either coordinate null counts as having no position.
		if (fl != null && fl.latitude != null && fl.longitude != null)
			return true;
		else
			return false;
	}

	private static boolean isEmpty(String s) {
		return (s == null || s.length() == 0);
	}

	private boolean isPickLocationAvailable() {
		Log.d(TAG, "isPickLocationAvailable");


		// Wenn keine longi/lati daten
		boolean currentGpsAvailable = doTestGpsPositionAvalable(currentLocation);
		// A null location also ends up here, because the position test checks for null first.
		if ( !currentGpsAvailable  ) {
			Log.d(TAG, "Keine longitude/latitude Daten");
			return false;
		}
		// Wenn keine Adressdaten
		if (currentLocation != null) {
			// City and street must be non-empty; the house number may be empty.
			if (isEmpty(currentLocation.city) || isEmpty(currentLocation.street))
				return false;
		}

		return true;
	}

	private void doUpdatePickLocationText() {

		Log.d(TAG, "doUpdatePickLocationText");

		EditText strasse = (EditText) findViewById(R.id.editstrasse);
		EditText haus = (EditText) findViewById(R.id.edithouse);
		EditText stadt = (EditText) findViewById(R.id.editstadt);

		StringBuilder sbstrasse = new StringBuilder(100);
		StringBuilder sbhaus = new StringBuilder(100);
		StringBuilder sbstadt = new StringBuilder(100);

		Button rufenBT = (Button) findViewById(R.id.taxi_rufen_anfordern_btn);
		// Later requestFocus calls win, so focus ends on the last empty field in the order city,
		// number, street. With only the city and the number empty, the number field gets focus.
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
			// A missing street clears all three fields, including a city or number that was filled
			// in just above.
			strasse.setText("");
			stadt.setText("");
			haus.setText("");

			strasse.requestFocus();
		}
	}

}
