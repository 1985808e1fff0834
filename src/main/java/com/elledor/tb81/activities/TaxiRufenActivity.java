/*
 * Order screen for a taxi. It shows the pickup time text from DataManager.strTime ("Sofort" when
 * unset), a passenger spinner from 1 to 7, and street, house number and city fields filled from
 * TaxiApplication.currentLocation. The order button writes the edited fields back into
 * TaxiApplication.currentLocation, saves the location as a favourite and sends a
 * TaxiButtonRequest.TaxiEvaluate through TaxiApplication.startTaxiEvaluate. A broadcast receiver
 * registered on the application context takes geocoder JSON and parses it in Yahoo or OSM form,
 * chosen by DataManager.strGeoservice. It then stores the coordinates in the shared location and
 * runs the same send step again.
 */
package com.elledor.tb81.activities;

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

import com.elledor.tb81.DataManager;
import com.elledor.tb81.R;
import com.elledor.tb81.Store;
import com.elledor.tb81.TaxiApplication;
import com.elledor.tb81.dialogs.TimeDialog;
import com.elledor.tb81.service.TaxiButtonRequest;
import com.elledor.tb81.utils.DateConversion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * TaxiRufenActivity stellt die Maske fuer die Bestellung dar.
 * 
 */

final public class TaxiRufenActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "Taxi-eng";
	/**
	 * Spinner entries. Position p stands for p+1 passengers, so the string itself is never read
	 * back.
	 */
	private static final String[] PERSONEN = {"1", "2", "3", "4", "5", "6", "7"};
	/**
	 * Action the geocode receiver is registered for. The broadcast must carry the JSON response
	 * text as the string extra "jsonstring".
	 */
	public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";

	private final int MAP_ACTIVITY = 1;
	private final int MANUAL_ACTIVITY = 2;
	private final int FAV_ACTIVITY = 3;
	private final int TIME_ACTIVITY = 4;

	/**
	 * Non-null once the receiver is registered; onDestroy uses it to decide whether to unregister.
	 */
	private IntentFilter intentFilterGPS;

	private Spinner taxiSizeSpinner;
	/**
	 * Taken from TaxiApplication.currentLocation in onCreate, and the send step reads this
	 * reference. Edits written to TaxiApplication.currentLocation reach it only while both point
	 * to the same object.
	 */
	private Store.FavouriteLocation currentLocation;

	/**
	 * Runs on the main thread and does nothing when DataManager.strGeoservice is null. The exact
	 * string "yahoo" selects the Yahoo parser; any other value selects the OSM parser.
	 */
	public BroadcastReceiver mGeocodeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			Log.d(TAG, "in mGeocodeReceiver");
			String response = intent.getExtras().getString("jsonstring");

			if (DataManager.strGeoservice != null) {
				if (DataManager.strGeoservice.equals("yahoo")) 
					parseYahooResponse(response);
				else
					parseOSMResponse(response);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);

		Log.d(TAG,"TaxiRufen onResume");
		TextView zeitTV = (TextView)findViewById(R.id.taxi_rufen_zeit);

		// Re-read on every resume, so a time changed while another screen was in front shows up
		// here.
		if (DataManager.strTime != null)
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
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taxi_rufen);
		setTheme(android.R.style.Theme_Black);  

		Button zeitBT = (Button)findViewById(R.id.taxi_rufen_zeit_button);
		Button rufenBT =(Button)findViewById(R.id.taxi_rufen_anfordern_btn);
		Button optionBT = (Button)findViewById(R.id.optionbutton);
		TextView zeitTV = (TextView)findViewById(R.id.taxi_rufen_zeit);

		if (DataManager.strTime != null)
			zeitTV.setText(DataManager.strTime);
		else
			zeitTV.setText("Sofort");

		// The dropdown layout is set separately from the closed-spinner layout. Selection starts
		// at position 0, which is one passenger.
		ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, PERSONEN);
		arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		taxiSizeSpinner = (Spinner)findViewById(R.id.taxi_rufen_personen_spinner);
		taxiSizeSpinner.setAdapter(arrayAdater);

		// Must come before doUpdatePickLocationText, which dereferences currentLocation.
		currentLocation = TaxiApplication.currentLocation;
		doUpdatePickLocationText();

		zeitBT.setOnClickListener(this);
		rufenBT.setOnClickListener(this);
		optionBT.setOnClickListener(this);

		// Registered on the application context, so the registration is not tied to this
		// activity's context. It must be undone in onDestroy, or the receiver keeps getting
		// broadcasts after the activity is gone.
		if (intentFilterGPS == null) {
			Log.d(TAG,"register intentFilterGPS");
			intentFilterGPS = new IntentFilter(ACTION_BROADCASTGEO);
			getApplicationContext().registerReceiver(mGeocodeReceiver, intentFilterGPS);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		// Must unregister from the same application context used for registration; a receiver that
		// is not registered there makes this call throw IllegalArgumentException.
		if (intentFilterGPS != null)
			getApplicationContext().unregisterReceiver(mGeocodeReceiver);
		super.onDestroy();
	}

	/**
	 * First step of ordering. It copies the three edit fields into the shared
	 * TaxiApplication.currentLocation, overwriting whatever was stored there, then builds and
	 * sends the request.
	 */
	private void doPrepareRequest_TaxiEvaluate() {
		TaxiApplication myApplication = TaxiApplication.getInstance(this);

		EditText editstrasse = (EditText)findViewById(R.id.editstrasse);
		EditText edithouse = (EditText)findViewById(R.id.edithouse);
		EditText editstadt = (EditText)findViewById(R.id.editstadt);

		TaxiApplication.currentLocation.street = editstrasse.getText().toString();
		TaxiApplication.currentLocation.streetNumber = edithouse.getText().toString();
		TaxiApplication.currentLocation.city = editstadt.getText().toString();

		doPrepareRequest_TaxiEvaluate_Step2(); 
	}

	/**
	 * Builds the request from the currentLocation field. Reached both from the order button and
	 * from the geocode parsers after they store coordinates.
	 */
	private void doPrepareRequest_TaxiEvaluate_Step2() {
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		TaxiButtonRequest.TaxiEvaluate locationData = new TaxiButtonRequest.TaxiEvaluate();

		// Without DataManager.dateTime, the pickup time stays unset on the request.
		if (DataManager.dateTime != null)
			locationData.pickuptime = DateConversion.convertToIsoTimeString (DataManager.dateTime);

		if (currentLocation != null) {
			locationData.city = currentLocation.city;
			// Street and number are joined with one space, e.g. "Hauptstrasse" and "12" give
			// "Hauptstrasse 12".
			locationData.street = currentLocation.street + " " + currentLocation.streetNumber;

			locationData.latitude = new String("");
			locationData.longitude = new String("");

			// Spinner positions are zero-based, so position 2 is sent as "3".
			locationData.passengers = new String("" + (taxiSizeSpinner.getSelectedItemPosition() + 1)); 
			locationData.preferred = new String("" + DataManager.iPreferred);

			String s =  locationData.street + ", " + locationData.city;
			// The location is stored as a favourite before the request is started, whatever the
			// request's later outcome.
			myApplication.addFavoriteLocation(currentLocation);

			locationData.latitude = "";
			locationData.longitude = "";
			// Coordinates are sent as empty strings; the stored latitude and longitude are not
			// copied into the request.
			myApplication.startTaxiEvaluate(this, locationData);
		} else {
			// With no location, only a short toast is shown and nothing is sent.
			Toast.makeText(this, R.string.TOAST_CallTaxi_MissingPickLocation, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns the value for key as a string, or an empty string when getString throws. The stack
	 * trace is printed instead of the exception being thrown.
	 */
	public String getJSONString(JSONObject job, String key)
	{
		String result;
		try {
			result = job.getString(key);  
		} catch (JSONException e) {
			e.printStackTrace();
			result = new String("");
		}
		return result;
	}

	/**
	 * Expects a top-level JSON array whose first object holds "lat" and "lon" as numeric text. On
	 * a JSONException, including an empty array, nothing is stored and no request is sent.
	 */
	public void parseOSMResponse(String response)
	{
		Log.d(TAG,"parseOSMResponse");
		Log.d(TAG,response);
		Log.d(TAG,""+response.length());

		try {
			JSONArray jsjson = new JSONArray(response);
			JSONObject jobb = jsjson.getJSONObject(0);
			String latitude = getJSONString(jobb,"lat");
			String longitude = getJSONString(jobb,"lon");
			Log.d(TAG,"Lat: " + latitude + "  Lon: " + longitude);

			TaxiApplication.currentLocation.longitude = Double.parseDouble(longitude);
			TaxiApplication.currentLocation.latitude = Double.parseDouble(latitude);
			doPrepareRequest_TaxiEvaluate_Step2();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects an object shaped as ResultSet.Results[0] with "latitude" and "longitude". A
	 * structure that does not match ends in the catch, with nothing stored and no request sent.
	 */
	public void parseYahooResponse(String response)
	{
		Log.d(TAG,"parseYahooResponse");
		Log.d(TAG,response);
		Log.d(TAG,""+response.length());

		try {
			JSONObject jsjson = new JSONObject(response);
			JSONArray jarraa = jsjson.getJSONObject("ResultSet" ).getJSONArray("Results");
			JSONObject job = jarraa.getJSONObject(0);

			String latitude = getJSONString(job,"latitude");
			String longitude =  getJSONString(job,"longitude");

			TaxiApplication.currentLocation.longitude = Double.parseDouble(longitude);
			TaxiApplication.currentLocation.latitude = Double.parseDouble(latitude);
			doPrepareRequest_TaxiEvaluate_Step2();

			Log.d(TAG,"Lat: " + latitude + "  Lon: " + longitude);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(final View v) {
		// Buttons are told apart by view id; any other id is ignored.
		int id = v.getId();

		if (id == R.id.taxi_rufen_zeit_button)
			startActivity(new Intent(this, TimeDialog.class));
		else if (id == R.id.taxi_rufen_anfordern_btn)
			doPrepareRequest_TaxiEvaluate();
		else if (id == R.id.optionbutton)
			startActivity(new Intent(this, MoreOptionsActivity.class));
	}

	/**
	 * True only when a location exists and both coordinates are set. The coordinates are boxed
	 * values, so null means not set.
	 */
	private boolean doTestGpsPositionAvalable(Store.FavouriteLocation location) {
		return (location != null) &&
				(location.latitude != null) &&
				(location.longitude != null);
	}

	/**
	 * Whitespace-only text counts as non-empty.
	 */
	private static boolean isEmpty(String s) {
		return (s == null) || (s.length() == 0);
	}
	
	/**
	 * A pick location counts as available only with both coordinates plus a non-empty city and
	 * street; the house number is not required.
	 */
	private boolean isPickLocationAvailable() {
		Log.d(TAG,"isPickLocationAvailable");
		boolean hasGpsPosition = doTestGpsPositionAvalable(currentLocation);
		if (!hasGpsPosition) {	
			Log.d(TAG,"Keine longitude/latitude Daten"); 
			return false;
		}
		return (currentLocation != null) &&
				!isEmpty(currentLocation.city) &&
				!isEmpty(currentLocation.street);
	}

	/**
	 * Fills the three address fields from currentLocation and moves focus to an empty field, if
	 * there is one.
	 */
	private void doUpdatePickLocationText () {
		Log.d(TAG,"doUpdatePickLocationText");
		EditText strasse = (EditText)findViewById(R.id.editstrasse);
		EditText haus = (EditText)findViewById(R.id.edithouse);
		EditText stadt = (EditText)findViewById(R.id.editstadt);

		StringBuilder sbstrasse = new StringBuilder (100);
		StringBuilder sbhaus = new StringBuilder (100);
		StringBuilder sbstadt = new StringBuilder (100);

		Button rufenBT =(Button)findViewById(R.id.taxi_rufen_anfordern_btn);
		// Focus goes to the order button first. Each empty field below then takes focus in turn,
		// so the last empty one in the order city, house number, street keeps it.
		rufenBT.requestFocus();
		
		if (!isEmpty(currentLocation.city)) {
			sbstadt.append (currentLocation.city);
			stadt.setText (sbstadt);
		}
		else
			stadt.requestFocus();

		if (!isEmpty(currentLocation.streetNumber)) {
			sbhaus.append (currentLocation.streetNumber);
			haus.setText (sbhaus);
		}
		else
			haus.requestFocus();

		// An empty street clears all three fields, even a city or number just filled above, and
		// leaves focus on the street field.
		if (!isEmpty(currentLocation.street)) {
			sbstrasse.append (currentLocation.street);
			strasse.setText (sbstrasse);
		}
		else {
			strasse.setText ("");
			stadt.setText ("");
			haus.setText ("");

			strasse.requestFocus();
		}
	}
	
}
