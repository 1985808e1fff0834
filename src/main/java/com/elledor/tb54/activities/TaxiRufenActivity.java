/*
 * Shows the taxi order screen: pickup street, house number and city taken from the shared
 * TaxiApplication.currentLocation, a passenger spinner from 1 to 7, and the chosen time or
 * "Sofort". Pressing the order button copies the edited fields back into the shared location and
 * builds a TaxiEvaluate request passed to startTaxiEvaluate, after saving the location as a
 * favourite. A receiver on the application context takes geocode results, parses them as Yahoo or
 * OSM JSON depending on DataManager.strGeoservice, stores the coordinates in the shared location
 * and runs the same request step again.
 */
package com.elledor.tb54.activities;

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

import com.elledor.tb54.DataManager;
import com.elledor.tb54.R;
import com.elledor.tb54.Store;
import com.elledor.tb54.TaxiApplication;
import com.elledor.tb54.dialogs.TimeDialog;
import com.elledor.tb54.service.TaxiButtonRequest;
import com.elledor.tb54.utils.DateConversion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TaxiRufenActivity extends Activity implements
		View.OnClickListener {


	/**
	 * Broadcasts must carry exactly this action to reach mGeocodeReceiver.
	 */
	public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";

	private static final String TAG = "Taxi-eng";
	private IntentFilter intentFilterGPS;

	/**
	 * Spinner position 0 to 6 maps to a passenger count via position + 1.
	 */
	private static final String PERSONEN[] = { "1", "2", "3", "4", "5", "6", "7" };

	private Spinner taxiSizeSpinner;
	private Store.FavouriteLocation currentLocation;

	private final int MAP_ACTIVITY = 1;
	private final int MANUAL_ACTIVITY = 2;
	private final int FAV_ACTIVITY = 3;
	private final int TIME_ACTIVITY = 4;
	
	@Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
		Log.d(TAG, "TaxiRufen onResume");
		TextView zeitTV = (TextView) findViewById(R.id.taxi_rufen_zeit);
		// Reread on each resume so a time set while another screen, such as TimeDialog, was in
		// front shows on return.
		if (DataManager.strTime != null) {
			zeitTV.setText(DataManager.strTime);
		}
		else{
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
		// intentFilterGPS doubles as the flag that this instance registered the receiver, so only
		// a registered receiver is unregistered.
		if (intentFilterGPS != null) {
			getApplicationContext().unregisterReceiver(mGeocodeReceiver);
			intentFilterGPS = null;
		}
		super.onDestroy();
	}

	public BroadcastReceiver mGeocodeReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "in mGeocodeReceiver");
			Bundle b = intent.getExtras();
			// The result JSON travels in the "jsonstring" extra.
			String response = b.getString("jsonstring");
			// Only the exact value "yahoo" selects the Yahoo parser; any other non-null value uses
			// the OSM parser, and null parses nothing.
			if (DataManager.strGeoservice != null) {
				if (DataManager.strGeoservice.equals("yahoo"))
					parseYahooResponse(response);
				else
					parseOSMResponse(response);
			}

		}

	};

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
		}
		else{
			zeitTV.setText("Sofort");
		}
		ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, PERSONEN);
		arrayAdater
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		taxiSizeSpinner = (Spinner) findViewById(R.id.taxi_rufen_personen_spinner);
		taxiSizeSpinner.setAdapter(arrayAdater);

		// The field refers to the shared location object taken at creation, so later edits of its
		// members are seen through both references.
		currentLocation = TaxiApplication.currentLocation;
		doUpdatePickLocationText();

		zeitBT.setOnClickListener(this);
		rufenBT.setOnClickListener(this);
		optionBT.setOnClickListener(this);
		// intentFilterGPS starts null in each new instance, so every onCreate registers the
		// receiver again on the application context. RECEIVER_NOT_EXPORTED, available from API 33,
		// and below it the app's own signature permission keep other apps' broadcasts out.
		if (intentFilterGPS == null) {
			Log.d(TAG, "register intentFilterGPS");
			intentFilterGPS = new IntentFilter(ACTION_BROADCASTGEO);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				getApplicationContext().registerReceiver(mGeocodeReceiver,
						intentFilterGPS, Context.RECEIVER_NOT_EXPORTED);
			} else {
				getApplicationContext().registerReceiver(mGeocodeReceiver,
						intentFilterGPS, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
			}
		}

	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	private void doPrepareRequest_TaxiEvaluate(){

		TaxiApplication.getInstance(this);
		EditText editstrasse = (EditText) findViewById(R.id.editstrasse);
		EditText edithouse = (EditText) findViewById(R.id.edithouse);
		EditText editstadt = (EditText) findViewById(R.id.editstadt);

		// These writes go to TaxiApplication.currentLocation, which Step2 reads through the
		// currentLocation field; both must still be the same object for the edits to reach the
		// request.
		TaxiApplication.currentLocation.street = editstrasse.getText()
		.toString();
		TaxiApplication.currentLocation.streetNumber = edithouse.getText()
				.toString();
		TaxiApplication.currentLocation.city = editstadt.getText()
		.toString();
		doPrepareRequest_TaxiEvaluate_Step2();
	}
	
	private void doPrepareRequest_TaxiEvaluate_Step2() {
		TaxiApplication myApplication = TaxiApplication.getInstance(this);

			TaxiButtonRequest.TaxiEvaluate locationData = new TaxiButtonRequest.TaxiEvaluate();

			// Without a chosen date the pickup time is left unset here.
			if (DataManager.dateTime != null) {
				locationData.pickuptime = DateConversion
						.convertToIsoTimeString(DataManager.dateTime);


			} 
			if (currentLocation != null) {
					locationData.city = currentLocation.city;
					// Street and number are joined with a space, e.g. "Hauptstr" and "5" give
					// "Hauptstr 5"; an empty number leaves a trailing space.
					locationData.street = currentLocation.street + " "
							+ currentLocation.streetNumber;
				
			
			// Coordinates are sent as empty strings, so the request carries the address text only.
			locationData.latitude = new String("");
			locationData.longitude = new String("");

			locationData.passengers = new String(""
					+ (taxiSizeSpinner.getSelectedItemPosition() + 1));
			locationData.preferred = new String("" + DataManager.iPreferred);

			String s = locationData.street + ", " + locationData.city;
			// The pickup location is stored as a favourite before the request is started.
			myApplication.addFavoriteLocation(currentLocation);

			locationData.latitude = "";
			locationData.longitude = "";

			myApplication.startTaxiEvaluate(this, locationData);

			} else {
				// Only a null location reaches this toast; empty address fields are still sent.
				Toast.makeText(this, R.string.TOAST_CallTaxi_MissingPickLocation, Toast.LENGTH_SHORT)
				.show();

			}

	}

	/**
	 * Returns the value as a string, or "" when the key is missing or cannot be read, after
	 * printing the exception.
	 */
	public String getJSONString(JSONObject job, String key) {

		String s = new String("");
		try {
			s = job.getString(key);
		} catch (JSONException e) {

			e.printStackTrace();
		}

		return s;
	}

	/**
	 * Reads "lat" and "lon" from the first element of a JSON array; an empty or malformed array
	 * ends in the caught JSONException without a request.
	 */
	public void parseOSMResponse(String response) {
		Log.d(TAG, "parseOSMResponse");
		Log.d(TAG, response);
		Log.d(TAG, "" + response.length());

		JSONArray ja;
		JSONObject jobb;

		try {
			ja = new JSONArray(response);
			jobb = ja.getJSONObject(0);
			String lat = getJSONString(jobb, "lat");
			String lon = getJSONString(jobb, "lon");
			
			Log.d(TAG, "Lat: "+lat +"  Lon: "+lon);
			
			// Storing the coordinates and rerunning Step2 means every geocode result starts
			// another evaluate request.
			TaxiApplication.currentLocation.longitude = Double.parseDouble(lon);
			TaxiApplication.currentLocation.latitude = Double.parseDouble(lat);
			doPrepareRequest_TaxiEvaluate_Step2();


		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads latitude and longitude from ResultSet.Results[0]; a missing level or an empty list
	 * ends in the caught JSONException.
	 */
	public void parseYahooResponse(String response) {
		Log.d(TAG, "parseYahooResponse");
		Log.d(TAG, response);
		Log.d(TAG, "" + response.length());

		JSONObject job;
		try {
			job = new JSONObject(response);
			JSONObject job2;
			job2 = job.getJSONObject("ResultSet");
			JSONArray ja = job2.getJSONArray("Results");
			JSONObject resultObj = ja.getJSONObject(0);
			String lat = getJSONString(resultObj, "latitude");
			String lon = getJSONString(resultObj, "longitude");

			TaxiApplication.currentLocation.longitude = Double.parseDouble(lon);
			TaxiApplication.currentLocation.latitude = Double.parseDouble(lat);
			doPrepareRequest_TaxiEvaluate_Step2();
			Log.d(TAG, "Lat: "+lat +"  Lon: "+lon);			
			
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
		} else if (id == R.id.optionbutton) {
			startActivity(new Intent(this, MoreOptionsActivity.class));
		}
	}

	/**
	 * Coordinates count as present only when the location and both its latitude and longitude are
	 * non-null.
	 */
	private boolean doTestGpsPositionAvalable(Store.FavouriteLocation loc) {
		if ((loc == null) || (loc.latitude == null) || (loc.longitude == null)) {
			return false;
		}
		return true;

	}

	private static boolean isEmpty(String s) {
		return ((s == null) || (s.length() == 0));
	}

	/**
	 * Requires coordinates plus a non-empty city and street; the house number is not checked.
	 */
	private boolean isPickLocationAvailable() {
		Log.d(TAG, "isPickLocationAvailable");
		boolean currentGpsAvailable = doTestGpsPositionAvalable(currentLocation);

		if (!currentGpsAvailable) {
			Log.d(TAG, "Keine longitude/latitude Daten");
			return false;
		}

		if ((currentLocation == null) || (isEmpty(currentLocation.city))
				|| isEmpty(currentLocation.street)) {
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

		// The order button gets focus first; each empty field below then takes it, so the last
		// empty one wins: street before house number before city.
		rufenBT.requestFocus();

		// currentLocation must be non-null here, as it is dereferenced without a check.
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
			// A missing street clears all three fields, even when city and number were filled
			// above.
			strasse.setText("");
			stadt.setText("");
			haus.setText("");

			strasse.requestFocus();
		}

	}

}
