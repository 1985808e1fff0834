/*
 * Screen for ordering a taxi, showing the pickup time (DataManager.strTime or "Sofort"), a
 * passenger count of 1 to 7, and street, number and city fields filled from
 * TaxiApplication.currentLocation. Pressing the request button writes the fields back into
 * TaxiApplication.currentLocation, then builds a TaxiButtonRequest.TaxiEvaluate, saves the
 * location as a favourite and passes the request to startTaxiEvaluate. Geocode replies arrive as
 * ACTION_BROADCASTGEO broadcasts and are parsed as Yahoo or OSM JSON. The parsed coordinates are
 * stored in currentLocation and then run the same request step. The receiver is registered on the
 * application context in onCreate and unregistered in onDestroy.
 */
package com.elledor.tb118.activities;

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

import com.elledor.tb118.DataManager;
import com.elledor.tb118.R;
import com.elledor.tb118.Store;
import com.elledor.tb118.TaxiApplication;
import com.elledor.tb118.dialogs.TimeDialog;
import com.elledor.tb118.service.TaxiButtonRequest;
import com.elledor.tb118.utils.DateConversion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class TaxiRufenActivity extends Activity implements View.OnClickListener
{
	private static final String TAG = "Taxi-eng";
	/**
	 * When non-null this marks the receiver as registered, so onDestroy unregisters it once and
	 * only if it was registered.
	 */
	private IntentFilter intentFilterGPS;

	final private int MAP_ACTIVITY = 1;
	final private int MANUAL_ACTIVITY = 2;
	final private int FAV_ACTIVITY = 3;
	final private int TIME_ACTIVITY = 4;
	
	/**
	 * Broadcasts must use exactly this action string to reach mGeocodeReceiver.
	 */
	public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";

	private Spinner taxiSizeSpinner;

	/**
	 * Spinner position 0 holds "1", so the passenger count sent is position + 1.
	 */
	private static final String[] PERSONEN = {"1","2","3","4","5","6","7" };

  /**
   * Holds the object that TaxiApplication.currentLocation referenced in onCreate. Field edits
   * written through TaxiApplication.currentLocation reach Step2 only while both still point to the
   * same object.
   */
  private Store.FavouriteLocation currentLocation;

  public void onResume()
  {
    super.onResume();
    TaxiApplication.handleTopActivityResumed(this);

    Log.d(TAG, "TaxiRufen onResume");

    // DataManager.strTime is read again on each resume, so a value changed while another activity
    // such as TimeDialog was in front shows on return.
    TextView zeitTV = (TextView)findViewById(R.id.taxi_rufen_zeit);
    if (DataManager.strTime != null)
      zeitTV.setText(DataManager.strTime);
    else
      zeitTV.setText("Sofort");
  }

  public void onPause() {
    super.onPause();
    TaxiApplication.handleTopActivityPaused(this);
  }

  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.taxi_rufen);
    setTheme(android.R.style.Theme_Black);

    Button zeitBT = (Button)findViewById(R.id.taxi_rufen_zeit_button);
    Button rufenBT = (Button)findViewById(R.id.taxi_rufen_anfordern_btn);

    Button optionBT = (Button)findViewById(R.id.optionbutton);

    TextView zeitTV = (TextView)findViewById(R.id.taxi_rufen_zeit);

    if (DataManager.strTime != null) {
      zeitTV.setText(DataManager.strTime);
    } else {
      zeitTV.setText("Sofort");
    }

    // Adapter erstellen für Liste der Personenanzahl
    ArrayAdapter<String> arrayAdater =
      new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,PERSONEN);

    arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    // Adapter dem Drop down Menu für Personenanzahl zuweisen
    taxiSizeSpinner = (Spinner)findViewById(R.id.taxi_rufen_personen_spinner);
    taxiSizeSpinner.setAdapter(arrayAdater);

    // Get current pick-up location
    currentLocation = TaxiApplication.currentLocation;

    // This dereferences currentLocation without a null check, so TaxiApplication.currentLocation
    // must be non-null when the screen is created.
    doUpdatePickLocationText();

    // On click listener
    zeitBT.setOnClickListener(this);
    rufenBT.setOnClickListener(this);
    optionBT.setOnClickListener(this);


    if (intentFilterGPS == null)
    {
      Log.d(TAG, "register intentFilterGPS");
      intentFilterGPS = new IntentFilter (ACTION_BROADCASTGEO);

      // Basic Broadcastreceiver
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getApplicationContext().registerReceiver(mGeocodeReceiver, intentFilterGPS, Context.RECEIVER_NOT_EXPORTED);
      } else {
        getApplicationContext().registerReceiver(mGeocodeReceiver, intentFilterGPS);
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
      getApplicationContext().unregisterReceiver(mGeocodeReceiver);
      intentFilterGPS = null;
    }
    super.onDestroy();
  }
  
  public BroadcastReceiver mGeocodeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {   
      Log.d(TAG, "in mGeocodeReceiver");
      
      // The raw geocoder reply is expected in the "jsonstring" extra.
      String response = intent.getExtras().getString("jsonstring");
      
      // A null strGeoservice means the broadcast is ignored. "yahoo" selects the Yahoo format, and
      // any other value selects the OSM format.
      if (DataManager.strGeoservice != null)
      {
        if (DataManager.strGeoservice.equals("yahoo"))
          parseYahooResponse(response);
        else
          parseOSMResponse(response);
      }
    }
  };
	
  /**
   * The house number is stored apart from the street here and joined with it in Step2.
   */
  private void doPrepareRequest_TaxiEvaluate() {
    final TaxiApplication myApplication = TaxiApplication.getInstance(this);

    EditText editstrasse = (EditText)findViewById(R.id.editstrasse);
    EditText edithouse = (EditText)findViewById(R.id.edithouse);
    EditText editstadt = (EditText)findViewById(R.id.editstadt);

    TaxiApplication.currentLocation.street = editstrasse.getText().toString();
    TaxiApplication.currentLocation.streetNumber = edithouse.getText().toString();
    TaxiApplication.currentLocation.city = editstadt.getText().toString();

    // STEP 2
    doPrepareRequest_TaxiEvaluate_Step2();
  }

  private void doPrepareRequest_TaxiEvaluate_Step2() {

    final TaxiApplication myApplication = TaxiApplication.getInstance(this);

    TaxiButtonRequest.TaxiEvaluate locationData = new TaxiButtonRequest.TaxiEvaluate();

    // Without a chosen DataManager.dateTime, pickuptime is not set on the request.
    if (DataManager.dateTime != null)
    {
      locationData.pickuptime = DateConversion.convertToIsoTimeString(DataManager.dateTime);
    }

    if (currentLocation != null) {
      locationData.city = currentLocation.city;
      // For example, "Hauptstraße" and "5" become "Hauptstraße 5". An empty number leaves a
      // trailing space.
      locationData.street = currentLocation.street + " " + currentLocation.streetNumber;
      locationData.latitude = new String("");
      locationData.longitude = new String("");
      locationData.passengers = new String("" + (taxiSizeSpinner.getSelectedItemPosition() + 1));

      locationData.preferred = new String("" + DataManager.iPreferred);

      // SAVE IT TO FAVORITS. Try to save it.
      String logData = locationData.street + ", " + locationData.city;

      // The location is added to the favourites before the request starts, whatever its outcome.
      myApplication.addFavoriteLocation(currentLocation);

      // Coordinates are sent as empty strings, even when a geocode reply has filled
      // currentLocation's latitude and longitude.
      locationData.latitude="";
      locationData.longitude="";

      myApplication.startTaxiEvaluate(this, locationData);
    } else {
      Toast.makeText(this, R.string.TOAST_CallTaxi_MissingPickLocation, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * On a missing key the JSONException is logged and an empty string is returned instead of
   * throwing.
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

  public void parseOSMResponse(String response) {
    Log.d(TAG, "parseOSMResponse");
    Log.d(TAG, response);
    Log.d(TAG, "" + response.length());

    JSONArray jobr;
    try {
      // OSM replies are a top-level array, and only element 0's "lat" and "lon" are used. An empty
      // array throws JSONException here, so nothing is stored and no request is built.
      jobr = new JSONArray(response);
      JSONObject jobb = jobr.getJSONObject(0);
      String latitude = getJSONString(jobb, "lat");
      String longitude = getJSONString(jobb, "lon");

      Log.d(TAG, "Lat: "+latitude+"  Lon: "+longitude);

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

    JSONObject jobb;
    JSONObject job;
    JSONArray jobr;
    try {
      // Yahoo replies nest the hits as ResultSet.Results, and only the first hit's "latitude" and
      // "longitude" are used.
      job = new JSONObject(response);
      jobb  = job.getJSONObject("ResultSet");

      // 1.Results
      jobr = jobb.getJSONArray("Results");

      // 2. erstes Ergebnis: latitude und longitude
      JSONObject jobbc;
      jobbc = jobr.getJSONObject(0);
      String latitude = getJSONString(jobbc, "latitude");
      String longitude = getJSONString(jobbc, "longitude");

      TaxiApplication.currentLocation.longitude = Double.parseDouble(longitude);
      TaxiApplication.currentLocation.latitude = Double.parseDouble(latitude);

      // The request step runs before the coordinates are logged, so the log line appears after
      // startTaxiEvaluate has been called.
      doPrepareRequest_TaxiEvaluate_Step2();

      Log.d(TAG, "Lat: "+latitude+"  Lon: "+longitude);

    } catch (JSONException e) {
      e.printStackTrace();
    }

  }

  @Override
  public void onClick(View v){
    final int id = v.getId();

    // The time button opens TimeDialog and the option button opens MoreOptionsActivity. The
    // request button reads the edit fields and starts the request.
    if (id == R.id.taxi_rufen_zeit_button) {

      startActivity(new Intent(this, TimeDialog.class));

    } else if (id == R.id.taxi_rufen_anfordern_btn) {
      doPrepareRequest_TaxiEvaluate();
    } else if (id == R.id.optionbutton) {
      startActivity(new Intent(this, MoreOptionsActivity.class));
    }
  }

  private boolean doTestGpsPositionAvalable(Store.FavouriteLocation location) {
    boolean result = false;

    if (location != null) {
      if (location.latitude != null && location.longitude != null) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Only null or zero length counts as empty, so a string of spaces is not empty.
   */
  private static boolean isEmpty(String s) {
    boolean isEmpty = (s == null) || (s.length() == 0);
    return isEmpty;
  }

  private boolean isPickLocationAvailable() {
    boolean result = true;
    Log.d(TAG, "isPickLocationAvailable");

    boolean currentGpsAvailable = doTestGpsPositionAvalable(currentLocation);
    if (!currentGpsAvailable) {
      Log.d(TAG, "Keine longitude/latitude Daten");
      result = false;
    } else {
      if (currentLocation == null || isEmpty(currentLocation.city)
          || isEmpty(currentLocation.street)) {
        result = false;
      }
    }
    return result;
  }

  private void doUpdatePickLocationText() {
    Log.d(TAG, "doUpdatePickLocationText");

    EditText strasse = (EditText)findViewById(R.id.editstrasse);
    EditText haus = (EditText)findViewById(R.id.edithouse);
    EditText stadt = (EditText)findViewById(R.id.editstadt);

    StringBuilder sbstrasse = new StringBuilder(100);
    StringBuilder sbhaus = new StringBuilder(100);
    StringBuilder sbstadt = new StringBuilder(100);

    Button rufenBT = (Button)findViewById(R.id.taxi_rufen_anfordern_btn);
    // The button takes focus first, and each empty field below then asks for focus in order (city,
    // number, street), so the last empty one keeps it. For example, a known city and street with
    // no number leaves focus on the house field.
    rufenBT.requestFocus();

    if (isEmpty(currentLocation.city) == false) {
      sbstadt.append(currentLocation.city);
      stadt.setText(sbstadt);
    } else
      stadt.requestFocus();

    if (isEmpty(currentLocation.streetNumber) == false) {
      sbhaus.append(currentLocation.streetNumber);
      haus.setText(sbhaus);
    } else
      haus.requestFocus();

    // Without a street, all three fields are cleared even if city or number were filled above, and
    // focus goes to the street field.
    if (isEmpty(currentLocation.street) == false) {
      sbstrasse.append(currentLocation.street);
      strasse.setText(sbstrasse);
    } else {
      // Ohne Strasse alle Felder leeren
      strasse.setText("");
      stadt.setText("");
      haus.setText("");
      strasse.requestFocus();
    }

  }

}
