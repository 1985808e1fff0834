/*
 * Builds the taxi order screen, which shows the pickup time, a passenger count of 1 to 7 and
 * editable street, house number and city fields taken from TaxiApplication.currentLocation.
 * Pressing the order button writes the edited address back into that shared location and sends a
 * TaxiEvaluate request with empty coordinates. A geocode broadcast receiver, registered on the
 * application context in onCreate and removed in onDestroy, parses the JSON it receives, stores
 * the coordinates in the shared location and sends the request again with them. State is shared
 * through static DataManager fields and the shared location object.
 */
package com.elledor.tb83.activities;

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

import com.elledor.tb83.DataManager;
import com.elledor.tb83.R;
import com.elledor.tb83.Store;
import com.elledor.tb83.TaxiApplication;
import com.elledor.tb83.dialogs.TimeDialog;
import com.elledor.tb83.service.TaxiButtonRequest;
import com.elledor.tb83.utils.DateConversion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TaxiRufenActivity extends Activity implements
		View.OnClickListener {

	private static final String TAG = "Taxi-eng";
	/**
	 * The spinner position plus one gives the passenger count, so position 2 selects "3".
	 */
	private static final String[] PERSONEN = { "1", "2", "3", "4", "5", "6",
			"7" };

	private final int MAP_ACTIVITY = 1;
	private final int MANUAL_ACTIVITY = 2;
	private final int FAV_ACTIVITY = 3;
	private final int TIME_ACTIVITY = 4;

	/**
	 * This holds the same object as TaxiApplication.currentLocation at onCreate time, so edits
	 * made through the static field are seen here unless the static is reassigned.
	 */
	private Store.FavouriteLocation currentLocation;
	private Spinner taxiSizeSpinner;
	
	/**
	 * Broadcasts with this action must carry the response text in a "jsonstring" extra.
	 */
	public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
	/**
	 * A non-null value also marks that mGeocodeReceiver is currently registered.
	 */
	private IntentFilter intentFilterGPS;

	
	public TaxiRufenActivity() {
	}

	@Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
		Log.d(TAG, "TaxiRufen onResume");

		// The label is read again on every resume, so a change to DataManager.strTime made while
		// another screen was in front shows up.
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
	protected void onDestroy() {
		super.onDestroy();
		if (intentFilterGPS != null) {
			// The receiver has to be unregistered from the application context, because that is
			// where it was registered.
			getApplicationContext().unregisterReceiver(mGeocodeReceiver);
			intentFilterGPS = null;
		}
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

		
		ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, PERSONEN);
		arrayAdater
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		taxiSizeSpinner = (Spinner) findViewById(R.id.taxi_rufen_personen_spinner);
		taxiSizeSpinner.setAdapter(arrayAdater);
		
		// doUpdatePickLocationText dereferences this value without a check, so the shared location
		// must not be null here.
		currentLocation = TaxiApplication.currentLocation;
		
		doUpdatePickLocationText();

		zeitBT.setOnClickListener(this);
		rufenBT.setOnClickListener(this);
		optionBT.setOnClickListener(this);
		
		// Registered on the application context and unregistered in onDestroy;
		// the null check only stops a second registration within the same instance.
		if(intentFilterGPS==null) {
			Log.d(TAG, "register intentFilterGPS");
			intentFilterGPS = new IntentFilter(ACTION_BROADCASTGEO);
			// From Android 13 the receiver is registered as not exported, so only broadcasts from
			// inside the app reach it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				getApplicationContext().registerReceiver(mGeocodeReceiver,	intentFilterGPS, Context.RECEIVER_NOT_EXPORTED);
			} else {
				getApplicationContext().registerReceiver(mGeocodeReceiver,	intentFilterGPS);
			}
		}
	}

	
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * The user's edits are copied into the shared location before the request is built, because
	 * step 2 takes the address from that object.
	 */
	private void doPrepareRequest_TaxiEvaluate() {
		TaxiApplication.getInstance(this);

		EditText editstrasse = (EditText) findViewById(R.id.editstrasse);
		EditText edithouse = (EditText) findViewById(R.id.edithouse);
		EditText editstadt = (EditText) findViewById(R.id.editstadt);

		// Womöglich sind die streetnumber und Co nicht in der FieldLocation
		// gesetzt
		// daher dem User ermöglichen, sie einzugeben, da diese mit zur
		// Taxibestellung genutzt werden
		TaxiApplication.currentLocation.street = editstrasse.getText().toString();
		TaxiApplication.currentLocation.streetNumber = edithouse.getText().toString();
		TaxiApplication.currentLocation.city = editstadt.getText().toString();

		// Empty coordinates are passed here, and only the geocode path calls step 2 with real
		// values.
		doPrepareRequest_TaxiEvaluate_Step2("", "");
	}

	
	private void doPrepareRequest_TaxiEvaluate_Step2(String latitude, String longitude) {

		TaxiApplication myApplication = TaxiApplication.getInstance(this);

		TaxiButtonRequest.TaxiEvaluate locationData = new TaxiButtonRequest.TaxiEvaluate();
		
		// A pickup time is sent only when DataManager.dateTime is set; otherwise the field keeps
		// its default.
		if(DataManager.dateTime!=null) {
			locationData.pickuptime = DateConversion.convertToIsoTimeString(DataManager.dateTime);
		}

		if (currentLocation != null) {
			locationData.city = currentLocation.city;
			// Street and number are joined with a space, so "Hauptstr" and "12" become "Hauptstr
			// 12".
			locationData.street = currentLocation.street + " " + currentLocation.streetNumber;
			locationData.latitude = new String("");
			locationData.longitude = new String("");
			locationData.passengers = new String("" + (taxiSizeSpinner.getSelectedItemPosition() + 1));
			locationData.preferred = new String("" + DataManager.iPreferred);

			String s = locationData.street	+ ", " + locationData.city;

			// The location is stored as a favourite on every request, before the request is
			// started.
			myApplication.addFavoriteLocation(currentLocation);
			locationData.latitude = latitude;
			locationData.longitude = longitude;
			myApplication.startTaxiEvaluate(this, locationData);
		} else {
			// Without a pickup location no request is sent; only a short toast is shown.
			Toast.makeText(this,	R.string.TOAST_CallTaxi_MissingPickLocation, Toast.LENGTH_SHORT).show();
		}
		
	}

	/**
	 * Returns an empty string instead of throwing when the key is missing or its value cannot be
	 * read as a string.
	 */
	public String getJSONString(JSONObject job, String key){
		String result;
		try {
			result = job.getString(key);
		} catch (JSONException e) {
			e.printStackTrace(); 
			result=new String("");
		}
		return result;
	}

	
	/**
	 * The JSON is parsed as a Yahoo result only when DataManager.strGeoservice equals "yahoo"
	 * exactly, and as an OSM result otherwise. When no geoservice is set, the broadcast is
	 * ignored.
	 */
	public BroadcastReceiver mGeocodeReceiver = new BroadcastReceiver() {
		 @Override
		    public void onReceive(Context context, Intent intent)
		    {
		    	Log.d(TAG, "in mGeocodeReceiver");
		    	String response = intent.getExtras().getString("jsonstring");
				if(DataManager.strGeoservice!=null){
		    	   if(DataManager.strGeoservice.equals("yahoo")) 
			           parseYahooResponse(response);
		    	    else
		    	    	parseOSMResponse(response);
				}
			}
	};

	
	/**
	 * Expects a top-level JSON array and uses only its first element's "lat" and "lon". An empty
	 * array raises a JSONException, which is caught, so no request is sent.
	 */
	public void parseOSMResponse(String response) {
		 
		Log.d(TAG, "parseOSMResponse");
        Log.d(TAG, response);
        Log.d(TAG, "" + response.length());
        
        try {
	        JSONArray jsonresultArray = new JSONArray(response);		// Result

			JSONObject jobb = jsonresultArray.getJSONObject(0);
			String latitude = getJSONString(jobb, "lat");
			String longitude = getJSONString(jobb, "lon");
	        Log.d(TAG, "Lat: " + latitude + "  Lon: " + longitude );
			
			// The coordinates go to the shared location and into the request, which takes the
			// address from the currentLocation field.
			TaxiApplication.currentLocation.longitude = Double.parseDouble(longitude);
			TaxiApplication.currentLocation.latitude = Double.parseDouble(latitude);
			
			doPrepareRequest_TaxiEvaluate_Step2(latitude, longitude);
        }
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects the coordinates under ResultSet, then Results[0], with the keys "latitude" and
	 * "longitude". A missing level ends in the catch block without sending a request.
	 */
	public void parseYahooResponse(String response) {

		Log.d(TAG, "parseYahooResponse");
        Log.d(TAG, response);
        Log.d(TAG, "" + response.length());
        
        try {
            JSONObject geoJO = new JSONObject(response);	// Whole Response
	        JSONObject jresultset = geoJO.getJSONObject("ResultSet"); 	// ResultSet
	        JSONArray jsonresultArray = jresultset.getJSONArray("Results");		// Result
			JSONObject job = jsonresultArray.getJSONObject(0);
			String latitude = getJSONString(job, "latitude");
			String longitude = getJSONString(job, "longitude");

			TaxiApplication.currentLocation.longitude = Double.parseDouble(longitude);
			TaxiApplication.currentLocation.latitude = Double.parseDouble(latitude);
			
			doPrepareRequest_TaxiEvaluate_Step2(latitude, longitude);
	        Log.d(TAG, "Lat: " + latitude + "  Lon: " + longitude );
        } catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * The handler dispatches by view id. Only the order button sends a request; the other two
	 * buttons open the time dialog and the options screen.
	 */
	public void onClick(View v) {

		int id = v.getId();

		if (id == R.id.taxi_rufen_zeit_button) {
			Intent startTime = new Intent(this, TimeDialog.class);
			startActivity(startTime);
		} else if (id == R.id.taxi_rufen_anfordern_btn) {
			doPrepareRequest_TaxiEvaluate();
		} else if (id == R.id.optionbutton) {
			Intent optionI = new Intent(this, MoreOptionsActivity.class);
			startActivity(optionI);
		}
	}

	/**
	 * Returns true only when the location exists and both coordinates are non-null.
	 */
	private boolean doTestGpsPositionAvalable(Store.FavouriteLocation location) {
		boolean bAvailable = false;

		if (location != null && location.latitude != null
				&& location.longitude != null) {
			bAvailable = true;
		}
		return bAvailable;
	}

	private static boolean isEmpty(String s) {
		return (s == null) || (s.length() == 0);
	}

	/**
	 * Requires coordinates plus a non-empty city and street; the house number is not checked.
	 */
	private boolean isPickLocationAvailable() {

		Log.d(TAG, "isPickLocationAvailable");
		boolean currentGpsAvailable = false;

		boolean bAvailable;

		// -----------------------------------------------------
		// is current GPS position available?

		currentGpsAvailable = doTestGpsPositionAvalable(currentLocation);
		if (!currentGpsAvailable) {
			Log.d(TAG, "Keine longitude/latitude Daten");
			bAvailable = false;
		} else {
			bAvailable = (currentLocation != null
					&& !isEmpty(currentLocation.city) && !isEmpty(currentLocation.street));
		}

		return bAvailable;
	}

	/**
	 * Each empty field requests focus in the order city, house number, street, so the last empty
	 * one ends up focused. For example, an empty city with a street set leaves the focus on the
	 * city field.
	 */
	private void doUpdatePickLocationText() {

		Log.d(TAG, "doUpdatePickLocationText");
		EditText strasse = (EditText) findViewById(R.id.editstrasse);
		EditText haus = (EditText) findViewById(R.id.edithouse);
		EditText stadt = (EditText) findViewById(R.id.editstadt);

		StringBuilder sbstrasse = new StringBuilder(100);
		StringBuilder sbhaus = new StringBuilder(100);
		StringBuilder sbstadt = new StringBuilder(100);

		Button rufenBT = (Button) findViewById(R.id.taxi_rufen_anfordern_btn);
		// sinnloser Aufruf um keyborad durch default nicht aufploppen zu lassen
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
			// Without a street, all three fields are cleared, even a city or number that was
			// filled above.
			strasse.setText("");
			stadt.setText("");
			haus.setText("");
			strasse.requestFocus();
		}
	}

}
