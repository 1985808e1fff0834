/*
 * Collects a pick-up address, a passenger count and an optional time, and hands them to the
 * application's taxi evaluation. onCreate fills the street, house number and city fields from the
 * shared TaxiApplication.currentLocation and registers a geocode receiver on the application
 * context, which onDestroy unregisters. Pressing the request button copies the edited fields back
 * into the shared location and builds a TaxiEvaluate request. Geocode broadcasts carry a JSON
 * reply; it is parsed in the format of the configured service, its coordinates are written into
 * the shared location, and the request is built again. The time label mirrors DataManager.strTime
 * on each resume.
 */
package com.elledor.tb15.activities;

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

import com.elledor.tb15.DataManager;
import com.elledor.tb15.R;
import com.elledor.tb15.Store;
import com.elledor.tb15.TaxiApplication;
import com.elledor.tb15.dialogs.TimeDialog;
import com.elledor.tb15.service.TaxiButtonRequest;
import com.elledor.tb15.utils.DateConversion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Taxi Rufen Activity
 */
public final class TaxiRufenActivity extends Activity implements View.OnClickListener {

	private final static String TAG = "Taxi-eng";
	/**
	 * Spinner entries; Step2 maps the selected position to a passenger count as position + 1, so
	 * positions 0..6 become "1".."7".
	 */
	private final static String[] PERSONEN = { "1", "2", "3", "4", "5", "6", "7" };

	private final int MAP_ACTIVITY           = 1;
	private final int MANUAL_ACTIVITY        = 2;
	private final int FAV_ACTIVITY           = 3;
	private final int TIME_ACTIVITY          = 4;
	
	private IntentFilter intentFilterGPS;
	/**
	 * Assigned from TaxiApplication.currentLocation in onCreate. Step2 reads it while the field
	 * copy and the parsers write through TaxiApplication.currentLocation, so the edits reach the
	 * request only while both refer to the same object.
	 */
	private Store.FavouriteLocation currentLocation;  // defines last location seen by GPS

	private Spinner taxiSizeSpinner;

	@Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
		Log.d(TAG, "TaxiRufen onResume");


		// Re-read here so that a time stored in DataManager.strTime while another activity was in
		// front shows on return; null is shown as immediate pickup.
		TextView zeitTV = (TextView) this.findViewById(R.id.taxi_rufen_zeit);
		if (DataManager.strTime != null) {
			zeitTV.setText(DataManager.strTime);			
		}
		else {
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
		// intentFilterGPS doubles as the registration flag. The receiver was registered on the
		// application context, so it must be unregistered there too, or it would outlive this
		// activity.
		if (intentFilterGPS != null) {
			this.getApplicationContext().unregisterReceiver(mGeocodeReceiver);
			intentFilterGPS = null;
		}
		super.onDestroy();
	}

	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.taxi_rufen);
		this.setTheme(android.R.style.Theme_Black);

		Button zeitBT = (Button) this.findViewById(R.id.taxi_rufen_zeit_button);
		Button rufenBT = (Button) this.findViewById(R.id.taxi_rufen_anfordern_btn);
		Button optionBT = (Button) this.findViewById(R.id.optionbutton);

		TextView zeitTV = (TextView) this.findViewById(R.id.taxi_rufen_zeit);
		if (DataManager.strTime != null) {
			zeitTV.setText(DataManager.strTime);			
		}
		else {
			zeitTV.setText("Sofort");
		}

		// active spinner for selection of the taxi sizes
		final ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				PERSONEN);
		arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.taxiSizeSpinner = (Spinner) this.findViewById(R.id.taxi_rufen_personen_spinner);
		this.taxiSizeSpinner.setAdapter(arrayAdater);

		// doUpdatePickLocationText dereferences currentLocation without a null check, so
		// TaxiApplication.currentLocation must be set before this activity is created.
		this.currentLocation = TaxiApplication.currentLocation;
		this.doUpdatePickLocationText();
		
		zeitBT.setOnClickListener(this);
		rufenBT.setOnClickListener(this);
		optionBT.setOnClickListener(this);
		
		if (intentFilterGPS == null) {
			Log.d(TAG, "register intentFilterGPS");
			intentFilterGPS = new IntentFilter(ACTION_BROADCASTGEO);
			// Android 13 added the export flag to registerReceiver; RECEIVER_NOT_EXPORTED keeps
			// other apps from delivering ACTION_BROADCASTGEO to this receiver.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				this.getApplicationContext().registerReceiver(mGeocodeReceiver, intentFilterGPS,
						Context.RECEIVER_NOT_EXPORTED);
			}
			else {
				this.getApplicationContext().registerReceiver(mGeocodeReceiver, intentFilterGPS);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Takes the entered pick-up address over and continues with the taxi evaluation.
	 */
	private void doPrepareRequest_TaxiEvaluate() {
		final TaxiApplication myApplication = TaxiApplication.getInstance(this);
		final EditText editstrasse = (EditText) this
		.findViewById(R.id.editstrasse);
		final EditText edithouse = (EditText) this
		.findViewById(R.id.edithouse);
		final EditText editstadt = (EditText) this
		.findViewById(R.id.editstadt);

		// The raw field text is stored, empty strings included; no validation happens before the
		// request is built.
		TaxiApplication.currentLocation.street = editstrasse.getText().toString();
		TaxiApplication.currentLocation.streetNumber = edithouse.getText().toString();		
		TaxiApplication.currentLocation.city = editstadt.getText().toString();
		this.doPrepareRequest_TaxiEvaluate_Step2();
	}

	private void doPrepareRequest_TaxiEvaluate_Step2() {
		final TaxiApplication myApplication = TaxiApplication.getInstance(this);

		final TaxiButtonRequest.TaxiEvaluate locationData = new TaxiButtonRequest.TaxiEvaluate();

		// Without a DataManager.dateTime, pickuptime stays unset, which matches the "Sofort"
		// label.
		if (DataManager.dateTime != null) {
			locationData.pickuptime = DateConversion.convertToIsoTimeString(DataManager.dateTime);			
		}

		if (this.currentLocation != null) {
			locationData.city = this.currentLocation.city;
			// Street and number are joined with a space, e.g. "Hauptstrasse" and "5" give
			// "Hauptstrasse 5"; an empty number leaves a trailing space.
			locationData.street = this.currentLocation.street + " " + this.currentLocation.streetNumber;			
			// Coordinates are always sent as empty strings, even after a geocoder reply has set
			// them on the shared location.
			locationData.latitude = new String("");
			locationData.longitude = new String("");
			// The position is zero-based, e.g. selecting the third entry gives position 2 and
			// sends "3".
			locationData.passengers = new String("" + (this.taxiSizeSpinner.getSelectedItemPosition() + 1));
			locationData.preferred = new String("" + DataManager.iPreferred);		
			String s = locationData.street + ", " + locationData.city;

			locationData.latitude = "";
			locationData.longitude = "";
			
			myApplication.startTaxiEvaluate(this, locationData);
		}
		else {
			// Missing Pick Location different message to choose category..
			Toast.makeText(this, R.string.TOAST_CallTaxi_MissingPickLocation, Toast.LENGTH_SHORT).show();
		}

	}


	/**
	 * Returns "" when the key is missing or cannot be read. The parsers then call
	 * Double.parseDouble("") and hit NumberFormatException, so the location stays unchanged and no
	 * request is built.
	 */
	public String getJSONString(JSONObject job, String key) {

		String v;
		try {
			v = job.getString(key);

		} catch (JSONException e) {
			e.printStackTrace();
			v = new String("");
		}
		return v;
	}

	public void parseOSMResponse(String s) {
		Log.d(TAG, "parseOSMResponse");

		Log.d (TAG, s);
		Log.d(TAG, "" + s.length());
		// decode response:
		JSONArray jArray;
		try {
			jArray = new JSONArray(s);

			// The OSM reply is a top-level array whose first element holds "lat" and "lon" as
			// strings. An empty array throws JSONException, which is logged, and no request
			// follows.
			JSONObject jobb = jArray.getJSONObject(0);

			String latitude = this.getJSONString(jobb, "lat");
			String longitude = this.getJSONString(jobb, "lon");

			Log.d(TAG, "Lat: " + latitude + "  Lon: " + longitude);

			//Upon return of the geocoder, update the longitude, latitude values of the current location
			TaxiApplication.currentLocation.longitude = Double.parseDouble(longitude);
			// Longitude is assigned first, so if latitude fails to parse, the longitude has
			// already been overwritten and the exception skips the request.
			TaxiApplication.currentLocation.latitude = Double.parseDouble(latitude);
			this.doPrepareRequest_TaxiEvaluate_Step2();

		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		}


	}

	public void parseYahooResponse(String s) {
		Log.d(TAG, "parseYahooResponse");

		Log.d (TAG, s);
		Log.d(TAG, "" + s.length());
		try {
			// decode response:
			JSONObject jo = new JSONObject(s);

			// The Yahoo reply nests its hits under ResultSet.Results, and only the first is used;
			// a missing level throws JSONException, which is caught below.
			JSONObject jobb = jo.getJSONObject("ResultSet").getJSONArray("Results").getJSONObject(0);

			String latitude = this.getJSONString(jobb, "latitude");
			String longitude = this.getJSONString(jobb, "longitude");

			//Upon return of the geocoder, update the longitude, latitude values of the current location
			TaxiApplication.currentLocation.longitude = Double.parseDouble(longitude);
			TaxiApplication.currentLocation.latitude = Double.parseDouble(latitude);
			this.doPrepareRequest_TaxiEvaluate_Step2();

			Log.d(TAG, "Lat: " + latitude + "  Lon: " + longitude);

		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		}
	}




	public BroadcastReceiver mGeocodeReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(final Context context, final Intent intent) {
			Log.d(TAG, "in mGeocodeReceiver");

			//Catch and process the geocode data retrieved from another thread
			Bundle b = intent.getExtras();

			// The raw geocoder reply travels in the "jsonstring" extra.
			String response = b.getString("jsonstring");

			// The parser is chosen by DataManager.strGeoservice: "yahoo" selects the Yahoo layout,
			// any other non-null value selects OSM, and null drops the broadcast.
			if (DataManager.strGeoservice != null) {				
				if (DataManager.strGeoservice.equals("yahoo")) {
					parseYahooResponse(response);	
				}
				else {
					parseOSMResponse(response);	
				}
			}
		}
	};

	/**
	 * Overridden method for click Event handling 
	 * 
	 */
	public void onClick(final View v) {

		final int id = v.getId();
		// Only starts the dialog; the chosen time shows when onResume runs again after the dialog
		// closes.
		if (id == R.id.taxi_rufen_zeit_button) { // dialog for entering a pickup time
			Intent intent = new Intent(this, TimeDialog.class);
			this.startActivity(intent);
		} else if (id == R.id.taxi_rufen_anfordern_btn) {
			this.doPrepareRequest_TaxiEvaluate();
		} 
		else if (id == R.id.optionbutton) {

			Intent intent = new Intent(this, MoreOptionsActivity.class);
			this.startActivity(intent);
		}

	}

	// test if given variable has a valid location built
	private boolean doTestGpsPositionAvalable(final Store.FavouriteLocation location) {
		// A location counts as positioned only when both coordinates are non-null; a null location
		// returns false at once.
		boolean ret= true;
		if (location == null ) return false;
		if (location.latitude== null) ret = false;
		if (location.longitude == null) ret=false;
		return ret;
	}
	
	/**
	 * The action the receiver's filter matches; a broadcast must use exactly this string to reach
	 * mGeocodeReceiver.
	 */
	public final static String ACTION_BROADCASTGEO = 
	"com.elledor.taxibutton.intent.action.BROADCASTGEO";


	/**
	 * check if the given string is null or has no characters
	 */
	private static boolean isEmpty(final String s) {
		return s == null || s.length() == 0;
	}


	/**
	 * check if the current location has coordinates, a city and a street
	 */
	private boolean isPickLocationAvailable() {
		// True only with both coordinates plus a non-empty city and street; the house number is
		// not required.
		Log.d(TAG,"isPickLocationAvailable");
		boolean ret = true;	// default assumption

		// check if longitude/latitude data is available

		boolean currentGpsAvailable = doTestGpsPositionAvalable(currentLocation);

		if (!currentGpsAvailable) {
			ret = false;
			Log.d(TAG,"Keine longitude/latitude Daten");
		}
		else {
			if (    (currentLocation==null) || 
					isEmpty(currentLocation.city) || 
					isEmpty(currentLocation.street))  {
				ret = false;
			}

		}
		return ret;
	}

	/**
	 * Handles to update the location field with the received current location of the phone.
	 */
	private void doUpdatePickLocationText() {
		Log.d (TAG, "doUpdatePickLocationText");

		final EditText strasse = (EditText) this.findViewById(R.id.editstrasse);
		final EditText haus= (EditText) this.findViewById(R.id.edithouse);
		final EditText stadt= (EditText) this.findViewById(R.id.editstadt);
		final StringBuilder sbstrasse = new StringBuilder (100);
		final StringBuilder sbhaus= new StringBuilder (100);
		final StringBuilder sbstadt= new StringBuilder (100);
		final Button rufenBT = (Button) this.findViewById(R.id.taxi_rufen_anfordern_btn);
		// The button takes focus first, then each empty field in the order city, house number,
		// street requests focus. The last empty one keeps it, e.g. an empty number and street
		// leave focus on the street field.
		rufenBT.requestFocus();
		//take over city

		if (!isEmpty(currentLocation.city)) {
			sbstadt.append(currentLocation.city);
			stadt.setText (sbstadt);
		}
		else {
			// set focus on city
			stadt.requestFocus();
		}
		// take over streetnumber
		if (!isEmpty(currentLocation.streetNumber)) {
			sbhaus.append(currentLocation.streetNumber);
			haus.setText (sbhaus);
		}
		else {
			// set focus on house number
			haus.requestFocus();
		}
		// take over street

		if (!isEmpty(currentLocation.street)) {
			sbstrasse.append(currentLocation.street);
			strasse.setText (sbstrasse);
		}
		else {
			// A missing street clears all three fields, including a city and number filled just
			// above.
			strasse.setText ("");
			stadt.setText ("");
			haus.setText ("");
			strasse.requestFocus();
		}
	}
}
