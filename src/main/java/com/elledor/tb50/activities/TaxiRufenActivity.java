/*
 * Lets the user order a taxi. It shows the pickup time kept in DataManager ("Sofort" when none is
 * set), a passenger count from 1 to 7, and street, house number and city fields pre-filled from
 * TaxiApplication.currentLocation. The order button copies the edited address back into that
 * shared location, builds a TaxiButtonRequest.TaxiEvaluate, stores the location as a favourite and
 * hands the request to TaxiApplication. A receiver registered on the application context for
 * ACTION_BROADCASTGEO parses geocoder JSON in Yahoo or OSM form into coordinates on the shared
 * location and builds and sends the request again; onDestroy unregisters it.
 */
package com.elledor.tb50.activities;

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

import com.elledor.tb50.DataManager;
import com.elledor.tb50.R;
import com.elledor.tb50.Store;
import com.elledor.tb50.TaxiApplication;
import com.elledor.tb50.dialogs.TimeDialog;
import com.elledor.tb50.service.TaxiButtonRequest;
import com.elledor.tb50.utils.DateConversion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TaxiRufenActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "Taxi-eng";
	// Strings for Intent broadcast
	public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";  

	private final int MAP_ACTIVITY = 1;
	private final int MANUAL_ACTIVITY = 2;
	private final int FAV_ACTIVITY = 3;
	private final int TIME_ACTIVITY = 4;

	private static final String[] PERSONEN = {"1", "2", "3","4","5","6","7" };

	/**
	 * Copied from TaxiApplication.currentLocation in onCreate. Step2 reads the address from it, so
	 * edits made through the static reach it only while both refer to the same object.
	 */
	private Store.FavouriteLocation currentLocation; 	

	private Spinner taxiSizeSpinner;

	/**
	 * Set when mGeocodeReceiver is registered and cleared when it is unregistered, so onDestroy
	 * unregisters only once.
	 */
	private  IntentFilter intentFilterGPS;	

	public void onResume() {
		super.onResume();		
		TaxiApplication.handleTopActivityResumed(this);
		Log.d(TAG, "TaxiRufen onResume");

		// Refreshed on each resume, so a pickup time changed in DataManager while another screen
		// was in front is shown on return.
		TextView zeitTV = (TextView) findViewById(R.id.taxi_rufen_zeit);
		if (DataManager.strTime != null) {
			zeitTV.setText(DataManager.strTime);
		} else {
			zeitTV.setText("Sofort");
		}		
	}

	public void onPause(){
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}

	@Override
	protected void onDestroy() {
		if (intentFilterGPS != null) {
			// The receiver was registered on the application context, so it has to be unregistered
			// on that same context; otherwise it would go on receiving broadcasts after this
			// activity is gone.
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

		Button  zeitBT 	= (Button)findViewById(R.id.taxi_rufen_zeit_button);
		Button  rufenBT = (Button)findViewById(R.id.taxi_rufen_anfordern_btn);
		Button  optionBT = (Button)findViewById(R.id.optionbutton);

		// Determine Time of dispatch
		TextView zeitTV = (TextView) findViewById(R.id.taxi_rufen_zeit);
		if (DataManager.strTime != null) {
			zeitTV.setText(DataManager.strTime);
		} else {
			zeitTV.setText("Sofort");
		}

		// Set up the Size of taxi via Spinner
		ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,PERSONEN);		
		arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		taxiSizeSpinner = (Spinner) findViewById(R.id.taxi_rufen_personen_spinner);
		taxiSizeSpinner.setAdapter(arrayAdater);

		//Button Listeners
		currentLocation = TaxiApplication.currentLocation;
		// Runs before the listeners are set and dereferences currentLocation, so
		// TaxiApplication.currentLocation must be non-null when this screen is created.
		doUpdatePickLocationText();	
		zeitBT.setOnClickListener(this);
		rufenBT.setOnClickListener(this);
		optionBT.setOnClickListener(this);		

		// Register BroadcastReceiver for GPS Update
		if (intentFilterGPS == null) {
			Log.d(TAG, "register intentFilterGPS");
			intentFilterGPS = new IntentFilter(ACTION_BROADCASTGEO);
			// RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from within this app.
			getApplicationContext().registerReceiver(mGeocodeReceiver, intentFilterGPS, Context.RECEIVER_NOT_EXPORTED);
		}
	}

	protected void onStart() {
		super.onStart();
	}

	// Send request to get location data
	private void doPrepareRequest_TaxiEvaluate() {

		TaxiApplication.getInstance(this);

		// Get Address String from EditTexts
		EditText editstrasse = (EditText) findViewById(R.id.editstrasse);	
		EditText edithouse = (EditText) findViewById(R.id.edithouse);
		EditText editstadt = (EditText) findViewById(R.id.editstadt);		

		// The typed address is written into the shared location before Step2 builds the request,
		// so text edited by the user replaces the pre-filled values.
		TaxiApplication.currentLocation.street = editstrasse.getText().toString();
		TaxiApplication.currentLocation.streetNumber = edithouse.getText().toString();
		TaxiApplication.currentLocation.city = editstadt.getText().toString();

		doPrepareRequest_TaxiEvaluate_Step2();		

	}

	// Send request to evaluate taxi
	private void doPrepareRequest_TaxiEvaluate_Step2() {
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		TaxiButtonRequest.TaxiEvaluate locationData = new TaxiButtonRequest.TaxiEvaluate();

		// Without a DataManager.dateTime, no pickuptime is set on the request, which matches the
		// "Sofort" shown in the time field.
		if (DataManager.dateTime != null) {		
			locationData.pickuptime = DateConversion.convertToIsoTimeString(DataManager.dateTime);
		}	

		if (currentLocation != null) {
			// Set aktuelle Location City / Street
			locationData.city = currentLocation.city;
			// Street and house number are sent as one string joined by a space; an empty number
			// leaves a trailing space after the street.
			locationData.street = currentLocation.street+" "+currentLocation.streetNumber;
			locationData.latitude = new String("");
			locationData.longitude = new String("");
			// Spinner positions start at 0 while PERSONEN starts at "1", so adding 1 gives the
			// chosen count: position 2 sends "3".
			locationData.passengers = new String(""+(taxiSizeSpinner.getSelectedItemPosition()+1));
			locationData.preferred = new String(""+DataManager.iPreferred);

			String s = locationData.street+", "+locationData.city;

			// The location is saved as a favourite before the request is handed to
			// TaxiApplication.
			myApplication.addFavoriteLocation(currentLocation);
			locationData.latitude = "";
			locationData.longitude = "";
			myApplication.startTaxiEvaluate(this, locationData);

		} else {
			Toast.makeText(this /* context */,
					R.string.TOAST_CallTaxi_MissingPickLocation,
					Toast.LENGTH_SHORT).show();
		}
	}

	public String getJSONString (JSONObject job, String key) {		
		String result;		

		try {
			// A missing key yields "" instead of an exception. The geocode parsers then get a
			// NumberFormatException from Double.parseDouble, catch it, and send no request.
			result = job.getString(key);								
		} catch (JSONException e) {
			e.printStackTrace();
			result = new String("");
		}	
		return result;
	}

	// OSMParser
	public void parseOSMResponse(String response) {	
		JSONObject jobb;

		Log.d(TAG,"parseOSMResponse");		
		Log.d(TAG,response);
		Log.d(TAG,""+response.length());		

		try {		
			JSONArray jsonArray = new JSONArray(response);				
			// Only the first match in the OSM result array is used. An empty array throws a
			// JSONException, which is caught, so no request is sent.
			jobb = jsonArray.getJSONObject(0);

			String latitude = getJSONString(jobb,"lat");
			String longitude = getJSONString(jobb,"lon");	

			Log.d(TAG,"Lat: " + latitude + "  Lon: " + longitude);

			// Longitude is stored before latitude is parsed, so an unparsable latitude leaves the
			// new longitude next to the old latitude and skips Step2.
			TaxiApplication.currentLocation.longitude = Double.parseDouble(longitude);
			TaxiApplication.currentLocation.latitude = Double.parseDouble(latitude);	

			doPrepareRequest_TaxiEvaluate_Step2();


		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}

	// YahooParser
	public void parseYahooResponse(String response) {
		JSONObject jobb;

		Log.d(TAG,"parseYahooResponse");		
		Log.d(TAG,response);
		Log.d(TAG,""+response.length());	

		try {
			jobb = new JSONObject(response);			
			JSONObject jobbResultSet = jobb.getJSONObject("ResultSet");
			// Coordinates are read from ResultSet.Results[0]; if any level is missing, a
			// JSONException is thrown and caught, and no request is sent.
			JSONArray jsonArrayResults = jobbResultSet.getJSONArray("Results");
			JSONObject jobbResults = jsonArrayResults.getJSONObject(0);			

			String latitude = getJSONString(jobbResults,"latitude");
			String longitude = getJSONString(jobbResults,"longitude");

			TaxiApplication.currentLocation.longitude = Double.parseDouble(longitude);
			TaxiApplication.currentLocation.latitude = Double.parseDouble(latitude);	

			doPrepareRequest_TaxiEvaluate_Step2();
			Log.d(TAG,"Lat: " + latitude + "  Lon: " + longitude);

		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}


	// Catches data from response
	public BroadcastReceiver mGeocodeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {			
			Log.d(TAG,"in mGeocodeReceiver");
			String response = intent.getExtras().getString("jsonstring");

			// A null strGeoservice drops the response. "yahoo" selects the Yahoo parser, and any
			// other value selects the OSM parser.
			if (DataManager.strGeoservice != null) {
				if (DataManager.strGeoservice.equals("yahoo"))
					parseYahooResponse(response);
				else 
					parseOSMResponse(response);				
			}
		}
	};


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.taxi_rufen_zeit_button:
			startActivity(new Intent(this,TimeDialog.class));
			break;
		case R.id.taxi_rufen_anfordern_btn:
			doPrepareRequest_TaxiEvaluate();
			break;
		case R.id.optionbutton:
			startActivity(new Intent(this,MoreOptionsActivity.class));
			break;			
		}
	}

	// Test if data valid
	private boolean doTestGpsPositionAvalable(Store.FavouriteLocation location) {
		return ((location != null) && (location.latitude != null) && (location.longitude != null) );		
	}

	private static boolean isEmpty(String s) {
		return ((s == null) || (s.length() == 0));
	}

	private boolean isPickLocationAvailable() {
		Log.d(TAG, "isPickLocationAvailable");		
		boolean currentGpsAvailable = doTestGpsPositionAvalable(currentLocation);

		if (currentGpsAvailable == false) {
			Log.d(TAG, "Keine longitude/latitude Daten");
			return false;
		} else {					
			return ((currentLocation != null) && !isEmpty(currentLocation.city) && !isEmpty(currentLocation.street));
		}
	}

	// Pick location new text
	private void doUpdatePickLocationText() {
		Log.d(TAG,"doUpdatePickLocationText");

		EditText strasse 	= 	(EditText) findViewById(R.id.editstrasse);	
		EditText haus 		= 	(EditText) findViewById(R.id.edithouse);
		EditText stadt 		= 	(EditText) findViewById(R.id.editstadt);
		StringBuilder sbstrasse=	new StringBuilder(100);
		StringBuilder sbhaus=	new StringBuilder(100);
		StringBuilder sbstadt=	new StringBuilder(100);

		// Button Rufen bekommt den Focus
		Button  rufenBT = (Button)findViewById(R.id.taxi_rufen_anfordern_btn);
		rufenBT.requestFocus();

		// Focus goes to the order button first, then each empty field requests it in turn, so the
		// last empty one of city, house number and street keeps it. For example, with city set,
		// number empty and street set, focus ends on the house number.
		if (!isEmpty(currentLocation.city)) {			
			sbstadt.append(currentLocation.city);
			stadt.setText(sbstadt);
		} else // Stadtedit hat den Focus
			stadt.requestFocus();

		if (!isEmpty(currentLocation.streetNumber)) {
			sbhaus.append(currentLocation.streetNumber);
			haus.setText(sbhaus);
		} else // Hausedit hat den Focus
			haus.requestFocus();

		if (!isEmpty(currentLocation.street)) { 
			sbstrasse.append(currentLocation.street);
			strasse.setText(sbstrasse);
		}
		else {  // Strasse hat den Focus
			// An empty street clears all three fields, including a city or number just filled in,
			// and moves focus to the street field.
			strasse.setText("");
			stadt.setText("");
			haus.setText("");
			strasse.requestFocus();
		}
	}
}
