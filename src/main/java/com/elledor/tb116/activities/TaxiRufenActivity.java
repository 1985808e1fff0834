/*
 * Booking form for calling a taxi: pick-up street, house number and city, passenger count, pick-up
 * time and more options. The address boxes are filled from TaxiApplication.currentLocation, and on
 * "anfordern" the typed values are written back into it before a TaxiButtonRequest.TaxiEvaluate is
 * built and started through TaxiApplication. A geocode receiver registered on the application
 * context parses Yahoo or OSM replies, stores the coordinates in the same shared location and runs
 * the request step again. The time label mirrors DataManager.strTime, which this activity only
 * reads.
 */
package com.elledor.tb116.activities;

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

import com.elledor.tb116.DataManager;
import com.elledor.tb116.R;
import com.elledor.tb116.Store;
import com.elledor.tb116.TaxiApplication;
import com.elledor.tb116.dialogs.TimeDialog;
import com.elledor.tb116.service.TaxiButtonRequest;
import com.elledor.tb116.utils.DateConversion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TaxiRufenActivity extends Activity implements
		View.OnClickListener {

	private static final String TAG = "Taxi-eng";

	/**
	 * Action the geocode receiver listens for; the broadcast must carry its reply in the
	 * "jsonstring" extra.
	 */
	public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";

	/**
	 * Passenger counts 1 to 7; the request sends the selected position plus one, so position 0
	 * means one passenger.
	 */
	private static final String[] PERSONEN = new String[] { "1", "2", "3", "4",
			"5", "6", "7" };

	private Spinner taxiSizeSpinner;

	private final int MAP_ACTIVITY = 1;
	private final int MANUAL_ACTIVITY = 2;
	private final int FAV_ACTIVITY = 3;
	private final int TIME_ACTIVITY = 4;

	private IntentFilter intentFilterGPS;
	
	private Store.FavouriteLocation currentLocation;

	public BroadcastReceiver mGeocodeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "in mGeocodeReceiver");
			// DataManager.strGeoservice picks the parser: "yahoo" selects the Yahoo layout, any
			// other non-null value the OSM array layout, and null drops the response.
			String response = intent.getExtras().getString("jsonstring");
			if (DataManager.strGeoservice != null) {
				if (DataManager.strGeoservice.equals("yahoo")) {
					parseYahooResponse(response);
				} else {
					parseOSMResponse(response);
				}
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
		Log.d(TAG, "TaxiRufen onResume");
		
		// Repeated from onCreate because that runs only once; coming back from TimeDialog
		// refreshes the label from DataManager.strTime, showing "Sofort" when no time is set.
		TextView zeitTV = (TextView) findViewById(R.id.taxi_rufen_zeit);

		if (DataManager.strTime != null) {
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

	@Override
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
		ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, PERSONEN);
		arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		taxiSizeSpinner = (Spinner) findViewById(R.id.taxi_rufen_personen_spinner);
		taxiSizeSpinner.setAdapter(arrayAdater);
		// Same reference as the static location, so address edits written there reach this field.
		// doUpdatePickLocationText reads its fields directly, so TaxiApplication.currentLocation
		// must be non-null by now.
		currentLocation = TaxiApplication.currentLocation;
		
		doUpdatePickLocationText();

		zeitBT.setOnClickListener(this);
		rufenBT.setOnClickListener(this);
		optionBT.setOnClickListener(this);
		
		// The receiver sits on the application context and outlives this activity unless onDestroy
		// unregisters it; the null check keeps it to one registration per instance.
		if ( intentFilterGPS == null){
			Log.d(TAG, "register intentFilterGPS");
			intentFilterGPS = new IntentFilter(ACTION_BROADCASTGEO);
			getApplicationContext().registerReceiver(mGeocodeReceiver,
					intentFilterGPS);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		// Unregisters only what was registered; clearing the filter makes a second call do
		// nothing.
		if (intentFilterGPS != null) {
			getApplicationContext().unregisterReceiver(mGeocodeReceiver);
			intentFilterGPS = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Copies the three address boxes into the shared location first, so step 2 sends what the user
	 * typed rather than the prefilled values.
	 */
	private void doPrepareRequest_TaxiEvaluate() {
		TaxiApplication.getInstance(this);

		EditText editstrasse = (EditText) findViewById(R.id.editstrasse);
		EditText edithouse = (EditText) findViewById(R.id.edithouse);
		EditText editstadt = (EditText) findViewById(R.id.editstadt);
		TaxiApplication.currentLocation.street = editstrasse.getText().toString();
		TaxiApplication.currentLocation.streetNumber = edithouse.getText().toString();
		TaxiApplication.currentLocation.city = editstadt.getText().toString();
		
		doPrepareRequest_TaxiEvaluate_Step2();
	}
	
	/**
	 * Also re-entered from both geocode parsers once coordinates arrive. Builds the TaxiEvaluate
	 * with pickup time only when DataManager.dateTime is set, street as street plus space plus
	 * number (e.g. "Hauptstr 5"), passengers from the spinner, preferred from
	 * DataManager.iPreferred and empty coordinate strings, then saves the location as a favourite
	 * before starting the request.
	 */
	private void doPrepareRequest_TaxiEvaluate_Step2() {
		TaxiApplication myApplication = TaxiApplication.getInstance(this);

		TaxiButtonRequest.TaxiEvaluate locationData = new TaxiButtonRequest.TaxiEvaluate();
		if (DataManager.dateTime != null) {
			locationData.pickuptime = DateConversion.convertToIsoTimeString(DataManager.dateTime);
		}

		if (currentLocation != null) {
			locationData.city = currentLocation.city;
			locationData.street = currentLocation.street + " " + currentLocation.streetNumber ;
			locationData.latitude = new String("");
			locationData.longitude = new String("");
			
			locationData.passengers = new String("" + (taxiSizeSpinner.getSelectedItemPosition() + 1));
			locationData.preferred = new String("" + DataManager.iPreferred);

			String s = locationData.street + ", " + locationData.city;
			myApplication.addFavoriteLocation(currentLocation);
			locationData.latitude = "";
			locationData.longitude = "";
			myApplication.startTaxiEvaluate(this, locationData);
		} else {
			// Without a pick-up location nothing is sent; only a short toast appears.
			Toast.makeText(this,
					R.string.TOAST_CallTaxi_MissingPickLocation,
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Returns an empty string instead of throwing when the key is missing or cannot be read as a
	 * string.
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

	public void parseOSMResponse(String response) {
		Log.d(TAG, "parseOSMResponse");
		Log.d(TAG, response);
		Log.d(TAG, "" + response.length());
		try {
			// Only the first OSM match is used; an empty array throws JSONException, which is
			// logged and ends processing without a request.
			JSONArray jarr = new JSONArray(response);
			JSONObject jobb = jarr.getJSONObject(0);
			
			String latitude = getJSONString(jobb, "lat");
			String longitude = getJSONString(jobb, "lon");
			Log.d(TAG, "Lat: " + latitude + "  Lon: " + longitude);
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
		Log.d(TAG, "" + response.length());
		try {
			JSONObject jobb = new JSONObject(response);
			// Expects ResultSet.Results[0] with latitude and longitude keys; a missing level
			// throws JSONException, which is logged, and no request follows.
			JSONObject resultset = jobb.getJSONObject("ResultSet");
			JSONArray results = resultset.getJSONArray("Results");
			JSONObject addressobj = results.getJSONObject(0);
			
			String latitude = getJSONString(addressobj, "latitude");
			String longitude = getJSONString(addressobj, "longitude");
			TaxiApplication.currentLocation.longitude = Double.parseDouble(longitude);
			TaxiApplication.currentLocation.latitude = Double.parseDouble(latitude);
			doPrepareRequest_TaxiEvaluate_Step2();			
			Log.d(TAG, "Lat: " + latitude+ "  Lon: " + longitude);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.taxi_rufen_zeit_button) {
			startActivity(new Intent(this, TimeDialog.class));
		} else if (id == R.id.taxi_rufen_anfordern_btn) {
			doPrepareRequest_TaxiEvaluate();
		} 
		else if (id == R.id.optionbutton) {
			startActivity(new Intent(this, MoreOptionsActivity.class));
		}
	}

	/**
	 * True only when the location exists and both coordinates are set.
	 */
	private boolean doTestGpsPositionAvalable(Store.FavouriteLocation location) {
		if (location != null && location.latitude != null && location.longitude != null)
			return true;
		return false;
	}
	
	private static boolean isEmpty(String s)
	{
		if (s == null || s.length() == 0)
			return true;
		return false;
	}

	/**
	 * Coordinates are checked first; with them present, city and street must also be non-empty.
	 */
	private boolean isPickLocationAvailable()
	{
		Log.d(TAG, "isPickLocationAvailable");
		boolean result;
		result = doTestGpsPositionAvalable(currentLocation);
		if (!result)
		{
			Log.d(TAG, "Keine longitude/latitude Daten");
			return false;
			
		}
			
		result = (currentLocation != null && !isEmpty(currentLocation.city) && !isEmpty(currentLocation.street));

		return result;
	}
	
	
	private void doUpdatePickLocationText()
	{
		Log.d(TAG, "doUpdatePickLocationText");
		EditText strasse = (EditText) findViewById(R.id.editstrasse);
		EditText haus = (EditText) findViewById(R.id.edithouse);
		EditText stadt = (EditText) findViewById(R.id.editstadt);

		StringBuilder sbstrasse = new StringBuilder(100);
		StringBuilder sbhaus = new StringBuilder(100);
		StringBuilder sbstadt = new StringBuilder(100);
		
		Button rufenBT = (Button) findViewById(R.id.taxi_rufen_anfordern_btn);
		// The call button takes focus first; each empty box below then takes it in turn, so the
		// last empty one among city, house number and street keeps it.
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
		
		// An empty street clears all three boxes and focuses street even if city or number were
		// filled: city "Berlin" with no street leaves every box blank.
		if (!isEmpty(currentLocation.street)) {
			sbstrasse.append(currentLocation.street);
			strasse.setText(sbstrasse);
		} else {
			strasse.setText("");
			stadt.setText("");
			haus.setText("");
			strasse.requestFocus();
			
		}
	}
}
