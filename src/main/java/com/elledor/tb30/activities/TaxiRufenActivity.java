/*
 * Screen where the user enters a pickup address, picks a passenger count from one to seven and a
 * pickup time, then starts a taxi evaluation request through TaxiApplication. The request button
 * copies the typed street, house number and city into the shared TaxiApplication.currentLocation.
 * A second step then builds a TaxiEvaluate from that location and DataManager's time and
 * preference, stores the location as a favourite and starts the request. A broadcast receiver,
 * registered on the application context in onCreate and removed in onDestroy, parses geocoding
 * JSON into the shared location and runs that second step again.
 */
package com.elledor.tb30.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elledor.tb30.DataManager;
import com.elledor.tb30.R;
import com.elledor.tb30.Store.FavouriteLocation;
import com.elledor.tb30.TaxiApplication;
import com.elledor.tb30.dialogs.TimeDialog;
import com.elledor.tb30.service.TaxiButtonRequest.TaxiEvaluate;
import com.elledor.tb30.utils.DateConversion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TaxiRufenActivity extends Activity implements OnClickListener
{
	private static final String TAG = "Taxi-eng";
	/* Globale Variablen */
	private static final String[] PERSONEN = {"1", "2", "3", "4", "5", "6", "7"};
	/**
	 * Action string the geocoding receiver is registered for in onCreate.
	 */
	final public static String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
	//------------------------------------------------------------------------
	private FavouriteLocation currentLocation;
	private Spinner taxiSizeSpinner;
	private IntentFilter intentFilterGPS;
	private final int MAP_ACTIVITY = 1;
	private final int MANUAL_ACTIVITY = 2;
	private final int FAV_ACTIVITY = 3;
	private final int TIME_ACTIVITY = 4;
	
	@Override
	public void onResume()
	{
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
		Log.d(TAG, "TaxiRufen onResume");
		// The time label is re-read on every resume, so a time chosen in TimeDialog appears when
		// the user returns here; with no DataManager.strTime it shows "Sofort".
		TextView zeitTV = (TextView)findViewById(R.id.taxi_rufen_zeit);
		if(DataManager.strTime != null) zeitTV.setText(DataManager.strTime);
		else zeitTV.setText("Sofort");
	}

	
	@Override
	public void onPause()
	{
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}
	
	@Override
	protected void onDestroy()
	{
		// A non-null intentFilterGPS marks the receiver as registered. It is unregistered from the
		// application context because that is where onCreate registered it, and nulling the filter
		// prevents a second unregister.
		if(intentFilterGPS != null) {
			this.getApplicationContext().unregisterReceiver(mGeocodeReceiver);
			intentFilterGPS = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taxi_rufen);
		setTheme(android.R.style.Theme_Black);
		Button zeitBT = (Button)findViewById(R.id.taxi_rufen_zeit_button);
		Button rufenBT = (Button)findViewById(R.id.taxi_rufen_anfordern_btn);
		Button optionBT = (Button)findViewById(R.id.optionbutton);
		TextView zeitTV = (TextView)findViewById(R.id.taxi_rufen_zeit);
		if(DataManager.strTime != null) zeitTV.setText(DataManager.strTime);
		else zeitTV.setText("Sofort");
		/* Taxi Spinner */
		ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, PERSONEN);
		arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		taxiSizeSpinner = (Spinner)findViewById(R.id.taxi_rufen_personen_spinner);
		taxiSizeSpinner.setAdapter(arrayAdater);
		
		// Keeps the shared location object. doUpdatePickLocationText reads its fields without a
		// null check, so TaxiApplication.currentLocation must be non-null when this screen is
		// created.
		currentLocation = TaxiApplication.currentLocation;
		doUpdatePickLocationText();
		/* und jetzt alle Buttons verdrahten */
		zeitBT.setOnClickListener(this);
		rufenBT.setOnClickListener(this);
		optionBT.setOnClickListener(this);
		/* register intentfilter */
		if(intentFilterGPS == null) {
			Log.d(TAG, "register intentFilterGPS");
			intentFilterGPS = new IntentFilter(ACTION_BROADCASTGEO);
			this.getApplicationContext().registerReceiver(mGeocodeReceiver, intentFilterGPS);
		}
	}

	
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	
	/**
	 * Writes the three text fields straight into TaxiApplication.currentLocation, the object
	 * onCreate stored in currentLocation, so step 2 reads the typed values.
	 */
	private void doPrepareRequest_TaxiEvaluate()
	{
		TaxiApplication.getInstance(this);
		EditText editstrasse = (EditText)findViewById(R.id.editstrasse);
		EditText edithouse = (EditText)findViewById(R.id.edithouse);
		EditText editstadt = (EditText)findViewById(R.id.editstadt);

		TaxiApplication.currentLocation.street = editstrasse.getText().toString();
		TaxiApplication.currentLocation.streetNumber = edithouse.getText().toString();
		TaxiApplication.currentLocation.city = editstadt.getText().toString();
		doPrepareRequest_TaxiEvaluate_Step2();
	}

	
	private void doPrepareRequest_TaxiEvaluate_Step2()
	{
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		TaxiEvaluate locationData = new TaxiEvaluate();
		// pickuptime is set only when a date was chosen; otherwise TaxiEvaluate keeps its own
		// default, which the screen labels "Sofort".
		if(DataManager.dateTime != null) {
			locationData.pickuptime = DateConversion.convertToIsoTimeString(DataManager.dateTime);
		}
		
		// With no location a toast is shown and nothing is sent or saved as a favourite.
		if(currentLocation != null) {
			/* current Location Available */
			locationData.city = currentLocation.city;
			// Street and number are joined by one space, e.g. "Hauptstr" and "5" give "Hauptstr
			// 5"; an empty number leaves a trailing space.
			locationData.street = currentLocation.street+" "+currentLocation.streetNumber;
			locationData.latitude = new String("");
			locationData.longitude = new String("");
		} else {
			/* missing location data */
			Toast.makeText(this, R.string.TOAST_CallTaxi_MissingPickLocation, Toast.LENGTH_SHORT).show();
			return;
		}
		
		/* Personenanzahl */
		locationData.passengers = new String(""+(taxiSizeSpinner.getSelectedItemPosition()+1));
		locationData.preferred = new String(""+DataManager.iPreferred);
		String s = locationData.street+", "+locationData.city;
		/* als Favorit speichern */
		myApplication.addFavoriteLocation(currentLocation);

		// Coordinates go out as empty strings, so the request names the pickup only by street and
		// city.
		locationData.latitude = "";
		locationData.longitude = "";

			myApplication.startTaxiEvaluate(this, locationData);
	}

	
	/********************************************************
	 *  Geocoding-Antwort je nach Provider auswerten
	 ********************************************************/
	public BroadcastReceiver mGeocodeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d(TAG, "in mGeocodeReceiver");
			// The payload is the "jsonstring" extra. DataManager.strGeoservice "yahoo" selects the
			// Yahoo parser and any other non-null value the OSM parser; when it is null the
			// broadcast is ignored.
			String response = intent.getExtras().getString("jsonstring");
			if(DataManager.strGeoservice != null) {
				if(DataManager.strGeoservice.equals("yahoo")) {
					parseYahooResponse(response);
				} else {
					parseOSMResponse(response);
				}
			}
		}
	};

	
	/**
	 * Returns the value for key, or an empty string when the key is missing. Passing that empty
	 * string to Double.parseDouble throws NumberFormatException, which the parse methods below do
	 * not catch.
	 */
	public String getJSONString(JSONObject job, String key)
	{
		String result;
		try
		{
				result = job.getString(key);
		}
		catch (JSONException e)
		{
				e.printStackTrace();
				result = new String("");
		}
		return result;
	}

	
	/**
	 * Expects a top-level JSON array and uses only its first element's "lat" and "lon". Malformed
	 * JSON or an empty array throws JSONException, which is logged, and no request is sent.
	 */
	public void parseOSMResponse(String response)
	{
		Log.d(TAG, "parseOSMResponse");
		Log.d(TAG, response);
		Log.d(TAG, response.length()+"");
		try
		{
			JSONArray jarray = new JSONArray(response);
			JSONObject jobb = jarray.getJSONObject(0); 
				String latitude = getJSONString(jobb, "lat");
				String longitude = getJSONString(jobb, "lon");
				Log.d(TAG, "Lat: "+latitude+"  Lon: "+longitude);
				TaxiApplication.currentLocation.longitude = Double.parseDouble(longitude);
				TaxiApplication.currentLocation.latitude = Double.parseDouble(latitude);
				doPrepareRequest_TaxiEvaluate_Step2();
		}
		catch (JSONException e)
		{
				e.printStackTrace();
		}
	}

	
	/*
	 * Erwartet: {"ResultSet": {"Results": [{"latitude": "...", "longitude": "...", ...}]}}
	 */
	public void parseYahooResponse(String response)
	{
		Log.d(TAG, "parseYahooResponse");
		Log.d(TAG, response);
		Log.d(TAG, response.length()+"");
		JSONObject tmp;
		JSONObject resultset;
		JSONArray results;
		try
		{
			// Only the first entry of Results is read; a missing ResultSet or Results key ends in
			// the logged JSONException without a request. The coordinate log runs after step 2 has
			// started.
			tmp = new JSONObject(response);
			resultset = tmp.getJSONObject("ResultSet");
			results = resultset.getJSONArray("Results");
			JSONObject job = results.getJSONObject(0); 
			
				String latitude = getJSONString(job, "latitude");
				String longitude = getJSONString(job, "longitude");
				TaxiApplication.currentLocation.longitude = Double.parseDouble(longitude);
				TaxiApplication.currentLocation.latitude = Double.parseDouble(latitude);
				doPrepareRequest_TaxiEvaluate_Step2();
				Log.d(TAG, "Lat: "+latitude+"  Lon: "+longitude);
		}
		catch (JSONException e)
		{
				e.printStackTrace();
		}
	}

	
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		switch (id)
		{
			case R.id.taxi_rufen_zeit_button:
					// TimeDialog is started as a plain activity; its choice reaches this screen
					// through DataManager and is shown in onResume.
					Intent intent = new Intent(this, TimeDialog.class);
					startActivity(intent);
					break;
			
			case R.id.taxi_rufen_anfordern_btn:
					doPrepareRequest_TaxiEvaluate();
					break;
				
			case R.id.optionbutton:
					Intent optIntent = new Intent(this, MoreOptionsActivity.class);
					startActivity(optIntent);
					break;
	
			default:
					break;
		}
	}
	
	/**
	 * True only for a non-null location whose latitude and longitude are both non-null.
	 */
	private boolean doTestGpsPositionAvalable(FavouriteLocation tl)
	{
		boolean result = tl != null;
		return result && tl.latitude != null && tl.longitude != null;
	}

	private static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	/**
	 * Requires coordinates first, then a non-empty city and street; the house number is not
	 * checked.
	 */
	private boolean isPickLocationAvailable()
	{
		Log.d(TAG, "isPickLocationAvailable");
		boolean currentGpsAvailable = doTestGpsPositionAvalable(currentLocation);
		if(currentGpsAvailable == false)
		{
			Log.d(TAG, "Keine longitude/latitude Daten");
			return false;
		}
		if(currentLocation != null && !isEmpty(currentLocation.city) && !isEmpty(currentLocation.street)) return true;
		return false;
	}

	/**
	 * Fills the address fields from currentLocation and moves focus to the first gap. The request
	 * button takes focus first, then each empty field takes it in the order city, house number,
	 * street, so the last empty field in that order keeps it.
	 */
	private void doUpdatePickLocationText()
	{
		Log.d(TAG, "doUpdatePickLocationText");
		final EditText strasse = (EditText)findViewById(R.id.editstrasse);
		final EditText haus = (EditText)findViewById(R.id.edithouse);
		final EditText stadt = (EditText)findViewById(R.id.editstadt);
		final StringBuilder sbstrasse = new StringBuilder(100);
		final StringBuilder sbhaus = new StringBuilder(100);
		final StringBuilder sbstadt = new StringBuilder(100);
		final Button rufenBT = (Button)findViewById(R.id.taxi_rufen_anfordern_btn);
		rufenBT.requestFocus();
		if(!isEmpty(currentLocation.city)) {
			sbstadt.append(currentLocation.city);
			stadt.setText(sbstadt);
		}
		else
		{
			stadt.requestFocus();
		}
		if(!isEmpty(currentLocation.streetNumber)) {
			sbhaus.append(currentLocation.streetNumber);
			haus.setText(sbhaus);
		}
		else
		{
			haus.requestFocus();
		}
		if(!isEmpty(currentLocation.street)) {
			sbstrasse.append(currentLocation.street);
			strasse.setText(sbstrasse);
		}
		else
		{
			// An empty street clears all three fields, even those filled above. For example, city
			// "Köln" with no street leaves the city field empty and focus on the street field.
			strasse.setText("");
			stadt.setText("");
			haus.setText("");
			strasse.requestFocus();
		}
	}	
}
