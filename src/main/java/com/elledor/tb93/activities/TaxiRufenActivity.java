/*
 * Lets the user order a taxi for a pickup address. The address comes from the application's
 * current location and is shown in editable street, house and city fields, next to a passenger
 * spinner and the pickup time stored in DataManager. Pressing order copies the edited address back
 * into TaxiApplication.currentLocation. It then builds a TaxiEvaluate request with the time,
 * address, passengers and preference, saves the location as a favourite and sends the request
 * through the application. A receiver listening for ACTION_BROADCASTGEO parses a geocoding reply
 * in one of two JSON shapes, chosen by DataManager.strGeoservice, stores the coordinates in the
 * current location and runs the same second step.
 */
package com.elledor.tb93.activities;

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

import com.elledor.tb93.DataManager;
import com.elledor.tb93.R;
import com.elledor.tb93.Store;
import com.elledor.tb93.TaxiApplication;
import com.elledor.tb93.dialogs.TimeDialog;
import com.elledor.tb93.service.TaxiButtonRequest;
import com.elledor.tb93.utils.DateConversion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TaxiRufenActivity extends Activity
implements View.OnClickListener {
	
	/**
	 * Broadcast action that mGeocodeReceiver is registered for.
	 */
	public final static String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
	private final static String TAG="Taxi-eng";		
	/**
	 * Spinner entries. Position 0 to 6 maps to 1 to 7 passengers in the request.
	 */
	private static final String[] PERSONEN = new String[] {
		"1", "2", "3", "4", "5", "6", "7"
	};
	
	private final int MAP_ACTIVITY = 1;
	private final int MANUAL_ACTIVITY = 2;
	private final int FAV_ACTIVITY = 3;
	private final int TIME_ACTIVITY = 4;
	private Spinner taxiSizeSpinner;
	/**
	 * Set in onCreate to the same object as TaxiApplication.currentLocation. Address edits written
	 * through that static field are therefore seen here, as long as the static field is not
	 * replaced.
	 */
	private Store.FavouriteLocation currentLocation;	
	/**
	 * Non-null while the receiver is registered. onDestroy uses it to unregister only once.
	 */
	private IntentFilter intentFilterGPS = null;
	
	public BroadcastReceiver mGeocodeReceiver = new BroadcastReceiver()
	{
	@Override
	public void onReceive(Context context, Intent intent) 
		{
			Log.d(TAG,"in mGeocodeReceiver");
			// The reply is read from the "jsonstring" extra. A strGeoservice of "yahoo" selects
			// the Yahoo parser and any other value the OSM parser. When strGeoservice is null the
			// reply is dropped.
			Bundle b = intent.getExtras();
		
			String response = b.getString("jsonstring");			
			if( DataManager.strGeoservice != null)
			{
				if(DataManager.strGeoservice.equals("yahoo")) parseYahooResponse(response);
				else parseOSMResponse(response);
			}				
		}	
	};
		
	@Override
	public void onResume ()
	{
		super.onResume ();		
		TaxiApplication.handleTopActivityResumed(this);		
		Log.d(TAG,"TaxiRufen onResume");
		TextView zeitTV = (TextView) findViewById(R.id.taxi_rufen_zeit);		
		// Refreshed on every resume, so a time picked in TimeDialog shows when the user comes
		// back. A null time is shown as "Sofort".
		if(DataManager.strTime != null) zeitTV.setText(DataManager.strTime);
		else zeitTV.setText("Sofort");
	}
	
	@Override
	public void onPause ()
	{
		super.onPause();	
		TaxiApplication.handleTopActivityPaused(this);
	}
	
	@Override
	protected void onDestroy()
	{
		if(intentFilterGPS != null)
		{
			// The receiver was registered on the application context, so it is unregistered there
			// as well. Otherwise it would outlive the activity.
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
		Button zeitBT = (Button) findViewById(R.id.taxi_rufen_zeit_button);		
		Button rufenBT = (Button) findViewById(R.id.taxi_rufen_anfordern_btn);
		Button optionBT = (Button) findViewById(R.id.optionbutton);
		TextView zeitTV = (TextView) findViewById(R.id.taxi_rufen_zeit);
		
		if(DataManager.strTime != null) zeitTV.setText(DataManager.strTime);
		else zeitTV.setText("Sofort");
		ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,PERSONEN );
		arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		taxiSizeSpinner = (Spinner) findViewById(R.id.taxi_rufen_personen_spinner);
		taxiSizeSpinner.setAdapter(arrayAdater);		
		currentLocation = TaxiApplication.currentLocation;		
		
		
		// doUpdatePickLocationText reads fields of currentLocation directly, so
		// TaxiApplication.currentLocation must be non-null when onCreate runs.
		doUpdatePickLocationText();
		
		zeitBT.setOnClickListener(this);
		rufenBT.setOnClickListener(this);
		optionBT.setOnClickListener(this);
						
		if(intentFilterGPS == null)
		{
			Log.d(TAG,"register intentFilterGPS");
			intentFilterGPS =  new IntentFilter(ACTION_BROADCASTGEO);		 
			// With RECEIVER_NOT_EXPORTED, only broadcasts from within this app are delivered.
			getApplicationContext().registerReceiver(mGeocodeReceiver, intentFilterGPS, Context.RECEIVER_NOT_EXPORTED);	
		}
		
			
	}
			
	@Override
	protected void onStart() 
	{
		super.onStart();		
	}
	
	private void doPrepareRequest_TaxiEvaluate() 
	{ 	
		TaxiApplication.getInstance(this);
		//lookup entered pick location			
		
		EditText editstrasse = (EditText) findViewById(R.id.editstrasse);
		EditText edithouse = (EditText) findViewById(R.id.edithouse);
	   	EditText editstadt = (EditText) findViewById(R.id.editstadt);
	   	
	   	// The edited address is written into the shared location object. The currentLocation field
	   	// refers to the same object, so step 2 sends the edited values.
	   	TaxiApplication.currentLocation.street = editstrasse.getText().toString();
	   	TaxiApplication.currentLocation.streetNumber = edithouse.getText().toString();
	   	TaxiApplication.currentLocation.city = editstadt.getText().toString();	 
	   	
		doPrepareRequest_TaxiEvaluate_Step2();
	}
	

	
		
private void doPrepareRequest_TaxiEvaluate_Step2() 
{ 	
	
	TaxiApplication myApplication = TaxiApplication.getInstance(this);
	TaxiButtonRequest.TaxiEvaluate locationData = new TaxiButtonRequest.TaxiEvaluate();
	// A pickup time is set only when a date was chosen. Otherwise the request keeps its default
	// pickup time.
	if(DataManager.dateTime != null) locationData.pickuptime = DateConversion.convertToIsoTimeString(DataManager.dateTime);			
									
	if(currentLocation != null)
	{
		locationData.city = currentLocation.city;
		// Street and number are joined with a space. An empty number leaves a trailing space, for
		// example "Hauptstrasse ".
		locationData.street = currentLocation.street + " " + currentLocation.streetNumber;
		locationData.latitude = new String("");
		locationData.longitude = new String("");
		// The spinner position plus one gives the passenger count. For example, position 2 gives
		// "3".
		locationData.passengers =  new String("" + (taxiSizeSpinner.getSelectedItemPosition() + 1));
		locationData.preferred = new String("" + DataManager.iPreferred);
			
			
		String s = locationData.street + ", " + locationData.city;
		myApplication.addFavoriteLocation(currentLocation);		
		// Coordinates are sent as empty strings, even after a geocode reply has stored them on the
		// location.
		locationData.latitude =  "";
		locationData.longitude = "";		
		myApplication.startTaxiEvaluate(this, locationData);
	}	
	else Toast.makeText(this,R.string.TOAST_CallTaxi_MissingPickLocation, Toast.LENGTH_SHORT).show();
}

	
	
/**
 * Returns the value as a string. If the key is missing or the value cannot be read as a string,
 * the exception is printed and an empty string is returned.
 */
public String getJSONString(JSONObject job,String key)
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
	
public void parseOSMResponse(String response)
{
	
	Log.d(TAG,"parseOSMResponse");
	Log.d(TAG,response);
	Log.d(TAG,"" + response.length());
	JSONObject jobb;
	JSONArray jArray;
	try 
	{
		// The OSM reply is expected to be a JSON array, and only its first entry is used. An empty
		// array or a non-array reply throws JSONException, which is caught, so no request is sent.
		jArray = new JSONArray(response);
		jobb = jArray.getJSONObject(0);
		String latitude = getJSONString(jobb,"lat");
		String longitude = getJSONString(jobb,"lon");
		Log.d(TAG,"Lat: " + latitude + "  Lon: " + longitude);
		// An empty string from getJSONString makes parseDouble throw NumberFormatException, which
		// is logged, and no request is sent.
		TaxiApplication.currentLocation.longitude = Double.parseDouble(longitude);
		TaxiApplication.currentLocation.latitude = Double.parseDouble(latitude);
		doPrepareRequest_TaxiEvaluate_Step2();
	}	
	catch (NumberFormatException e)
	{
		e.printStackTrace();
	}
	catch (JSONException e) 
	{	
		e.printStackTrace();		
	}
	
}

public void parseYahooResponse(String response)
{
	
	Log.d(TAG,"parseYahooResponse");
	Log.d(TAG,response);
	Log.d(TAG,"" + response.length());
	JSONObject jobb;
	JSONArray jArray;
	try 
	{
		// The Yahoo reply is expected to have the shape ResultSet.Results[0], with "latitude" and
		// "longitude" fields. If any level is missing, a JSONException skips the request.
		jobb = new JSONObject(response);
		JSONObject result  = jobb.getJSONObject("ResultSet");
		jArray = result.getJSONArray("Results");
		JSONObject position = jArray.getJSONObject(0);
		
		String latitude = getJSONString(position,"latitude");
		String longitude = getJSONString(position,"longitude");
		TaxiApplication.currentLocation.longitude = Double.parseDouble(longitude);
		TaxiApplication.currentLocation.latitude = Double.parseDouble(latitude);
		doPrepareRequest_TaxiEvaluate_Step2();
		// This log line comes after the request has been started, so it is skipped if step 2
		// throws.
		Log.d(TAG,"Lat: " + latitude + "  Lon: " + longitude);
	}	
	catch (NumberFormatException e)
	{
		e.printStackTrace();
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
		
		switch (id) {
				
		//zeit-einstellungen wurden aufgerufen
		case R.id.taxi_rufen_zeit_button: 
			Intent myIntent2 = new Intent(this, TimeDialog.class);			    	
	    	startActivity(myIntent2);
			
			break;
		//taxi wurde bestellt
		case R.id.taxi_rufen_anfordern_btn:
			doPrepareRequest_TaxiEvaluate();
			
			break;
			
			//taxi optionen wurden aufgerufen
		case R.id.optionbutton:
			Intent myIntent6 = new Intent(this, MoreOptionsActivity.class);
	    	startActivity(myIntent6);
						
			break;	
			
			
			
		}
						

	}
	
	/**
	 * True only when the location exists and both coordinates are set.
	 */
	private boolean doTestGpsPositionAvalable(Store.FavouriteLocation favLocation) 
	{
		return (favLocation != null && favLocation.latitude != null && favLocation.longitude != null);
	}
	private static boolean isEmpty(String s) 
	{
		return ((s == null) || (s.length() == 0));
	}
	private boolean isPickLocationAvailable() 
	{
		Log.d(TAG,"isPickLocationAvailable");
		boolean currentGpsAvailable = doTestGpsPositionAvalable(currentLocation);												
		if (!currentGpsAvailable)
		{
			Log.d(TAG,"Keine longitude/latitude Daten");
			return false;						
		}
		// A pick location counts as available only when it has coordinates and a non-empty city
		// and street.
		return (currentLocation != null && !isEmpty(currentLocation.city) && !isEmpty(currentLocation.street));
	}
	private void doUpdatePickLocationText() 
	{
		Log.d(TAG,"doUpdatePickLocationText");				
	   	EditText strasse = (EditText) findViewById(R.id.editstrasse);
	   	EditText haus = (EditText) findViewById(R.id.edithouse);
	   	EditText stadt = (EditText) findViewById(R.id.editstadt);	   
	   	
	   	StringBuilder sbstrasse = new StringBuilder(100);
	   	StringBuilder sbhaus = new StringBuilder(100);
	   	StringBuilder sbstadt = new StringBuilder(100);
	   	Button rufenBT = (Button) findViewById(R.id.taxi_rufen_anfordern_btn);
	   	// Focus starts on the order button. Each empty field then requests focus in turn, in the
	   	// order city, house, street, so the last empty field keeps it.
	   	rufenBT.requestFocus();
		
		// An empty city leaves whatever text the field already had.
		if(!isEmpty(currentLocation.city))
		{
			sbstadt.append(currentLocation.city);
			stadt.setText(sbstadt);
		}
		else stadt.requestFocus();
		
		if(!isEmpty(currentLocation.streetNumber))
		{
			sbhaus.append(currentLocation.streetNumber);
			haus.setText(sbhaus);
		}
		else haus.requestFocus();
		
		if(!isEmpty(currentLocation.street))
		{
			sbstrasse.append(currentLocation.street);
			strasse.setText(sbstrasse);
		}
		else
		{
			// Without a street, all three fields are cleared, even when city or number were just
			// filled, and focus moves to the street field.
			strasse.setText("");
			stadt.setText("");
			haus.setText("");
			strasse.requestFocus();
		}
	}
	
}
