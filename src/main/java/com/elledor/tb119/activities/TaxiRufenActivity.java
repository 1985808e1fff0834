/*
 * Builds a taxi order from a pickup address, a passenger count and an optional pickup time and
 * passes it to TaxiApplication to evaluate. The address fields are filled from
 * TaxiApplication.currentLocation at creation; pressing the order button copies the edited fields
 * back into that object and sends the request. A broadcast receiver registered on the application
 * context takes geocoding replies, writes latitude and longitude into the same location and sends
 * the request again. The shown time text and the ISO pickup time are read from DataManager.
 */
package com.elledor.tb119.activities;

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

import com.elledor.tb119.DataManager;
import com.elledor.tb119.R;
import com.elledor.tb119.Store;
import com.elledor.tb119.TaxiApplication;
import com.elledor.tb119.dialogs.TimeDialog;
import com.elledor.tb119.service.TaxiButtonRequest;
import com.elledor.tb119.utils.DateConversion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TaxiRufenActivity extends Activity implements
		View.OnClickListener {
	private static final String TAG = "Taxi-eng";

	/**
	 * Spinner labels; the selected position plus one is sent as the passenger count, so position 0
	 * sends 1.
	 */
	private static final String[] PERSONEN = { "1", "2", "3", "4", "5", "6",
			"7" };

	private Spinner taxiSizeSpinner;

	private final int MAP_ACTIVITY = 1;
	private final int MANUAL_ACTIVITY = 2;
	private final int FAV_ACTIVITY = 3;
	private final int TIME_ACTIVITY = 4;

	/**
	 * Pickup location used for the request, taken from TaxiApplication.currentLocation in
	 * onCreate; doUpdatePickLocationText needs it non-null.
	 */
	private Store.FavouriteLocation currentLocation;

	/**
	 * Non-null exactly while mGeocodeReceiver is registered, which keeps onCreate from registering
	 * twice and onDestroy from unregistering a receiver that is not registered.
	 */
	private IntentFilter intentFilterGPS;

	public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";

	public BroadcastReceiver mGeocodeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "in mGeocodeReceiver");

			Bundle extras = intent.getExtras();
			String response = extras.getString("jsonstring");

			// Parse the response of the configured geo service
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
		TextView zeitTV = (TextView) findViewById(R.id.taxi_rufen_zeit);
		if (DataManager.strTime != null) {
			// Refreshed on every resume, so a time set while another screen was in front is shown
			// on return; without a time the Sofort text is shown.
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
		arrayAdater
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		taxiSizeSpinner = (Spinner) findViewById(R.id.taxi_rufen_personen_spinner);
		taxiSizeSpinner.setAdapter(arrayAdater);

		// As default set the current location
		this.currentLocation = TaxiApplication.currentLocation;

		doUpdatePickLocationText();

		zeitBT.setOnClickListener(this);
		rufenBT.setOnClickListener(this);
		optionBT.setOnClickListener(this);

		if (intentFilterGPS == null) {
			Log.d(TAG, "register intentFilterGPS");
			intentFilterGPS = new IntentFilter(TaxiRufenActivity.ACTION_BROADCASTGEO);
			// From API 33 registerReceiver takes an export flag; NOT_EXPORTED limits delivery to
			// broadcasts from this app, while older versions have only the two-argument call.
			if (Build.VERSION.SDK_INT >= 33) {
				getApplicationContext()
						.registerReceiver(mGeocodeReceiver, intentFilterGPS,
								Context.RECEIVER_NOT_EXPORTED);
			} else {
				getApplicationContext()
						.registerReceiver(mGeocodeReceiver, intentFilterGPS);
			}
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		if (intentFilterGPS != null) {
			// Registered on the application context, so it must be unregistered here or it would
			// outlive the activity and keep calling into it.
			getApplicationContext().unregisterReceiver(mGeocodeReceiver);
			intentFilterGPS = null;
		}
		super.onDestroy();
	}

	private void doPrepareRequest_TaxiEvaluate() {
		TaxiApplication.getInstance(this);

		// Die gleiche Abfrage lauft in doUpdatePickLocationText()
		EditText editstrasse = (EditText) findViewById(R.id.editstrasse);
		EditText edithouse = (EditText) findViewById(R.id.edithouse);
		EditText editstadt = (EditText) findViewById(R.id.editstadt);
		// ToDo Checke die Daten bevor sie geladen werden
		TaxiApplication.currentLocation.street = editstrasse.getText()
				.toString();
		TaxiApplication.currentLocation.streetNumber = edithouse.getText()
				.toString();
		TaxiApplication.currentLocation.city = editstadt.getText().toString();

		doPrepareRequest_TaxiEvaluate_Step2();
	}

	private void doPrepareRequest_TaxiEvaluate_Step2() {
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		TaxiButtonRequest.TaxiEvaluate locationData = new TaxiButtonRequest.TaxiEvaluate();

		// Without a chosen date the pickuptime field stays unset.
		if (DataManager.dateTime != null) {
			locationData.pickuptime = DateConversion
					.convertToIsoTimeString(DataManager.dateTime);
		}

		if (currentLocation != null) {
			locationData.city = currentLocation.city;
			locationData.street = currentLocation.street + " "
					+ currentLocation.streetNumber;
			locationData.latitude = new String("");
			locationData.longitude = new String("");
			// Example: spinner position 2 (label "3") gives passengers "3".
			locationData.passengers = new String(""
					+ (taxiSizeSpinner.getSelectedItemPosition() + 1));
			locationData.preferred = new String("" + DataManager.iPreferred);

			String s = locationData.street + ", " + locationData.city;
			// The pickup location is stored as a favourite on every request attempt, before the
			// evaluate call.
			myApplication.addFavoriteLocation(currentLocation);
			locationData.latitude = "";
			locationData.longitude = "";

			myApplication.startTaxiEvaluate(this, locationData);
		} else {
			Toast.makeText(this, R.string.TOAST_CallTaxi_MissingPickLocation,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns the value of key as a string, or an empty string when the key is absent, after
	 * printing the exception.
	 */
	public String getJSONString(JSONObject job, String key) {
		String s = null;
		try {
			s = job.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
			s = new String("");
		}
		return s;
	}

	public void parseOSMResponse(String response) {
		Log.d(TAG, "parseOSMResponse");
		Log.d(TAG, response);
		Log.d(TAG, "" + response.length());

		JSONArray array;
		JSONObject job;

		try {
			// Expects a JSON array of results and uses only the first; an empty array or malformed
			// text throws JSONException, which is logged, and no request is sent.
			array = new JSONArray(response);
			job = array.getJSONObject(0);

			String latitude = getJSONString(job, "lat");
			String longitude = getJSONString(job, "lon");

			Log.d(TAG, "Lat: " + latitude + "  Lon: " + longitude);

			// Coordinates overwrite the shared application location, and the request is then
			// rebuilt from currentLocation.
			TaxiApplication.currentLocation.longitude = Double
					.parseDouble(longitude);
			TaxiApplication.currentLocation.latitude = Double
					.parseDouble(latitude);

			doPrepareRequest_TaxiEvaluate_Step2();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void parseYahooResponse(String response) {
		Log.d(TAG, "parseYahooResponse");
		Log.d(TAG, response);
		Log.d(TAG, "" + response.length());

		JSONArray array;
		JSONObject job;

		try {
			// Expects ResultSet.Results as an array inside the top object and uses its first
			// entry, with the same failure handling as the OSM parser.
			job = new JSONObject(response);
			job = job.getJSONObject("ResultSet");
			array = job.getJSONArray("Results");
			job = array.getJSONObject(0);

			String latitude = getJSONString(job, "latitude");
			String longitude = getJSONString(job, "longitude");

			TaxiApplication.currentLocation.longitude = Double
					.parseDouble(longitude);
			TaxiApplication.currentLocation.latitude = Double
					.parseDouble(latitude);

			doPrepareRequest_TaxiEvaluate_Step2();
			Log.d(TAG, "Lat: " + latitude + "  Lon: " + longitude);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	// *****************Ab hier onClick und checks********

	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.taxi_rufen_zeit_button) {

			startActivity(new Intent(this, TimeDialog.class));

		} else if (id == R.id.taxi_rufen_anfordern_btn) {
			doPrepareRequest_TaxiEvaluate();

		} else if (id == R.id.optionbutton) {
			startActivity(new Intent(this, MoreOptionsActivity.class));
		}
	}

	private boolean doTestGpsPositionAvalable(final Store.FavouriteLocation loc) {
		// Coordinates are compared to null, so an unset position is null rather than zero.
		return (loc != null && loc.latitude != null && loc.longitude != null);
	}

	private static boolean isEmpty(final String string) {
		return (string == null || string.length() == 0);
	}

	private boolean isPickLocationAvailable() {
		Log.d(TAG, "isPickLocationAvailable");
		final boolean check;
		final boolean currentGpsAvailable = doTestGpsPositionAvalable(currentLocation);
		if (!currentGpsAvailable)
		{
			Log.d(TAG, "Keine longitude/latitude Daten");
			check = false;
		} else {
			// True only with coordinates present and a non-empty city and street; the house number
			// is not required.
			check = currentLocation != null
					&& !isEmpty(currentLocation.city)
					&& !isEmpty(currentLocation.street);
		}
		return check;
	}

	private void doUpdatePickLocationText() {
		Log.d(TAG, "doUpdatePickLocationText");
		EditText strasse = (EditText) findViewById(R.id.editstrasse);
		EditText haus = (EditText) findViewById(R.id.edithouse);
		EditText stadt = (EditText) findViewById(R.id.editstadt);
		final StringBuilder sbstrasse = new StringBuilder(100);
		final StringBuilder sbhaus = new StringBuilder(100);
		final StringBuilder sbstadt = new StringBuilder(100);
		Button rufenBT = (Button) findViewById(R.id.taxi_rufen_anfordern_btn);
		// Focus goes to the order button first; each empty field then takes focus in turn, so the
		// last empty one checked ends up focused.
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
			// With no street every field is cleared, even a city or house number just written
			// above, and the street field takes focus.
			strasse.setText("");
			stadt.setText("");
			haus.setText("");
			strasse.requestFocus();
		}

	}

}
