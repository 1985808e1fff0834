/*
 * Lets the user order a taxi by giving a pick-up street, house number and city, a time through
 * TimeDialog and a passenger count from 1 to 7. The address fields are filled from
 * TaxiApplication.currentLocation on creation. The order button writes the edited fields back into
 * that shared location and builds a TaxiButtonRequest.TaxiEvaluate, which
 * TaxiApplication.startTaxiEvaluate sends. A geocode receiver, registered on the application
 * context for the activity's lifetime, parses OSM or Yahoo JSON into coordinates and then runs the
 * same request step.
 */
package com.elledor.tb22.activities;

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

import com.elledor.tb22.DataManager;
import com.elledor.tb22.R;
import com.elledor.tb22.Store;
import com.elledor.tb22.TaxiApplication;
import com.elledor.tb22.dialogs.TimeDialog;
import com.elledor.tb22.service.TaxiButtonRequest;
import com.elledor.tb22.utils.DateConversion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that provides the main Taxi ordering. Provides access to the pick-up
 * location, pick-up time and the number of persons.
 *
 * When the order-button is pressed, a taxi evaluation is started.
 *
 */
public final class TaxiRufenActivity extends Activity implements View.OnClickListener {

	/**
	 * Action the geocode receiver listens for; the broadcast must carry the JSON text in the
	 * "jsonstring" extra.
	 */
	static final public String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";

	private static final String TAG = "Taxi-eng";

	private Spinner taxiSizeSpinner;
	/**
	 * Spinner entries, where position n stands for n + 1 passengers, which
	 * doPrepareRequest_TaxiEvaluate_Step2 relies on.
	 */
	private final static String[] PERSONEN = { "1", "2", "3", "4", "5", "6", "7" };

	private Store.FavouriteLocation currentLocation;

  /**
   * Non-null exactly while mGeocodeReceiver is registered, so onCreate and onDestroy register and
   * unregister it only once.
   */
  private IntentFilter intentFilterGPS;

  private final int MAP_ACTIVITY = 1;
  private final int MANUAL_ACTIVITY = 2;
  private final int FAV_ACTIVITY = 3;
  private final int TIME_ACTIVITY = 4;

   public BroadcastReceiver mGeocodeReceiver = new BroadcastReceiver() {

     @Override
     public void onReceive(Context c, Intent i) {
         Log.d(TAG, "in mGeocodeReceiver");
         Bundle bu = i.getExtras();
         String response = bu.getString("jsonstring");
         // The else binds to the inner if: "yahoo" selects the Yahoo parser, any other non-null
         // value the OSM one, and a null DataManager.strGeoservice drops the broadcast unparsed.
         if (DataManager.strGeoservice != null)
         if (DataManager.strGeoservice.equals("yahoo"))
         {
           parseYahooResponse(response);
         }
         else
         {
           parseOSMResponse(response);
         }
     }

   }; 

  @Override
  public void onResume() {
    super.onResume();

    TaxiApplication.handleTopActivityResumed(this);

    Log.d(TAG, "TaxiRufen onResume");

    // The time label is refreshed on every resume, so a time stored in DataManager.strTime while
    // another screen was on top shows up here; a null time reads "Sofort".
    TextView zeitTV = (TextView) findViewById(R.id.taxi_rufen_zeit);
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
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
    setContentView(R.layout.taxi_rufen);
    setTheme(android.R.style.Theme_Black);

    Button zeitBT = (Button) findViewById(R.id.taxi_rufen_zeit_button);
    Button rufenBT = (Button) findViewById(R.id.taxi_rufen_anfordern_btn);
    Button optionBT = (Button) findViewById(R.id.optionbutton);
    TextView zeitTV = (TextView) findViewById(R.id.taxi_rufen_zeit);

    if (DataManager.strTime != null)
      zeitTV.setText(DataManager.strTime);
    else
      zeitTV.setText("Sofort");


    ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
        PERSONEN);
    arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    taxiSizeSpinner = (Spinner) findViewById(R.id.taxi_rufen_personen_spinner);
    taxiSizeSpinner.setAdapter(arrayAdater);

    // doUpdatePickLocationText dereferences currentLocation without a null check, so
    // TaxiApplication.currentLocation must already be set when this screen is created.
    currentLocation = TaxiApplication.currentLocation;
    doUpdatePickLocationText();

    zeitBT.setOnClickListener(this);
    rufenBT.setOnClickListener(this);
    optionBT.setOnClickListener(this);

    if (intentFilterGPS == null)
    {
      Log.d(TAG, "register intentFilterGPS");
      intentFilterGPS = new IntentFilter(ACTION_BROADCASTGEO);
      // A receiver registered on the application context is not tied to this activity, so it has
      // to be removed explicitly, which onDestroy does.
      this.getApplicationContext().registerReceiver(mGeocodeReceiver, intentFilterGPS);
    }

  }

  @Override
  protected void onStart() {
      super.onStart();

  }

  @Override
  protected void onDestroy() {
      if (intentFilterGPS != null)
      {
        this.getApplicationContext().unregisterReceiver(mGeocodeReceiver);
        intentFilterGPS = null;
      }
      super.onDestroy();
  }

  private void doPrepareRequest_TaxiEvaluate() {

    TaxiApplication myApplication = TaxiApplication.getInstance(this);

    EditText editstrasse  = (EditText) findViewById(R.id.editstrasse);
    EditText edithouse  = (EditText) findViewById(R.id.edithouse);
    EditText editstadt  = (EditText) findViewById(R.id.editstadt);
    // The edited text is written into TaxiApplication.currentLocation before step 2 builds the
    // request from the activity's currentLocation, which onCreate took from that same field.
    TaxiApplication.currentLocation.street = editstrasse.getText().toString();
    TaxiApplication.currentLocation.streetNumber = edithouse.getText().toString();
    TaxiApplication.currentLocation.city = editstadt.getText().toString();
    doPrepareRequest_TaxiEvaluate_Step2();

  }

  private void doPrepareRequest_TaxiEvaluate_Step2() {

    TaxiApplication myApplication = TaxiApplication.getInstance(this);

    TaxiButtonRequest.TaxiEvaluate locationData = new TaxiButtonRequest.TaxiEvaluate();

    // pickuptime stays unset for an immediate order; otherwise DataManager.dateTime is converted
    // to an ISO time string.
    if (DataManager.dateTime != null)
        locationData.pickuptime = DateConversion.convertToIsoTimeString(DataManager.dateTime);
    if (currentLocation != null) {
      locationData.city = currentLocation.city;
      locationData.street = currentLocation.street + " " + currentLocation.streetNumber;
      locationData.latitude = new String("");
      locationData.longitude = new String("");
      // The spinner position is zero-based, so the first entry "1" is position 0 and yields
      // passengers "1".
      locationData.passengers = new String("" + (taxiSizeSpinner.getSelectedItemPosition() + 1));
      locationData.preferred = new String("" + DataManager.iPreferred);
      String s = locationData.street + ", " + locationData.city;
      myApplication.addFavoriteLocation(currentLocation);
      // The coordinates are sent empty, so the request carries only the street, house number and
      // city text.
      locationData.latitude = "";   // clear latitude and longitude
      locationData.longitude = "";
      myApplication.startTaxiEvaluate(this, locationData);

    } else {
      // Without a pick-up location no request is sent and the user only sees a short toast.
      Toast.makeText(this, R.string.TOAST_CallTaxi_MissingPickLocation, Toast.LENGTH_SHORT).show();
    }

  }

  /**
   * A missing or unreadable key yields an empty string instead of an exception, so callers always
   * get a non-null value.
   */
  public String getJSONString(JSONObject job, String s)
  {
    String result = "";

    try {
      result = job.getString(s);
    } catch (JSONException e) {
      e.printStackTrace();
      result = new String("");
    }
    return result;
  }
  public void parseOSMResponse(String response)
  {

    Log.d(TAG, "parseOSMResponse");
    Log.d(TAG, response);
    Log.d(TAG, "" + response.length());
    JSONObject jobb;
    try {

        // OSM responses are expected as a JSON array, and only the first match's "lat" and "lon"
        // strings are used; a malformed response or an empty array ends in the JSONException
        // handler without starting an evaluation.
        JSONArray jArray = new JSONArray(response);
        jobb = jArray.getJSONObject(0);       // only interested in the first entry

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

  public void parseYahooResponse(String response)
  {
    Log.d(TAG, "parseYahooResponse");
    Log.d(TAG, response);
    Log.d(TAG, "" + response.length());
    JSONObject jobb;
    JSONObject resobj;
    JSONArray resarr;
    try {
      jobb = new JSONObject(response);
      // Yahoo responses nest the matches under ResultSet.Results, and again only the first match's
      // latitude and longitude are taken.
      resobj = jobb.getJSONObject("ResultSet");

      resarr = resobj.getJSONArray("Results");
      jobb = resarr.getJSONObject(0);       // only interested in the first entry

      String latitude = getJSONString(jobb, "latitude");
      String longitude = getJSONString(jobb, "longitude");

      TaxiApplication.currentLocation.longitude = Double.parseDouble(longitude);
      TaxiApplication.currentLocation.latitude = Double.parseDouble(latitude);

      // The coordinates go into TaxiApplication.currentLocation before the same request step that
      // the order button reaches.
      doPrepareRequest_TaxiEvaluate_Step2();

      Log.d(TAG, "Lat: " + latitude + "  Lon: " + longitude);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onClick(View v) {
      final int id = v.getId();
      if (id == R.id.taxi_rufen_zeit_button) {
          startActivity(new Intent(this, TimeDialog.class));
      }
      else
      if (id == R.id.taxi_rufen_anfordern_btn) {
          doPrepareRequest_TaxiEvaluate();
      }
      else
      if (id == R.id.optionbutton) {
          startActivity(new Intent(this, MoreOptionsActivity.class));
      }
      
  }

  private boolean doTestGpsPositionAvalable(Store.FavouriteLocation location) {
    // Both coordinates must be non-null objects, so a location with a city and street but no
    // coordinates counts as unavailable.
    return (location != null) && (location.latitude != null) && (location.longitude != null);
  }

  static private boolean isEmpty(String s) {
    return (s == null || s.length() == 0);
  }

  /**
   * A pick-up location counts as available only when it has coordinates and also a non-empty city
   * and street.
   */
  private boolean isPickLocationAvailable() {
    Log.d(TAG, "isPickLocationAvailable");
    boolean result;
    boolean currentGpsAvailable = doTestGpsPositionAvalable(currentLocation);

    if (!currentGpsAvailable) {
      Log.d(TAG, "Keine longitude/latitude Daten");
      result = false;
    } else {
      result = (currentLocation != null && !isEmpty(currentLocation.city) && !isEmpty(currentLocation.street));
    }
    return result;
  }

  private void doUpdatePickLocationText() {

    Log.d(TAG, "doUpdatePickLocationText");

    EditText strasse  = (EditText) findViewById(R.id.editstrasse);
    EditText haus  = (EditText) findViewById(R.id.edithouse);
    EditText stadt  = (EditText) findViewById(R.id.editstadt);

    StringBuilder sbstrasse = new StringBuilder(100);
    StringBuilder sbhaus = new StringBuilder(100);
    StringBuilder sbstadt = new StringBuilder(100);

    Button rufenBT = (Button) findViewById(R.id.taxi_rufen_anfordern_btn);
    // The order button takes focus first, and each empty field below then requests focus in turn
    // (city, then house, then street), so the last empty one wins: street, else house, else city.
    rufenBT.requestFocus();

    if (!isEmpty(currentLocation.city)) {
      sbstadt.append(currentLocation.city);
      stadt.setText(sbstadt);
    }
    else
      stadt.requestFocus();

    if (!isEmpty(currentLocation.streetNumber)) {
      sbhaus.append(currentLocation.streetNumber);
      haus.setText(sbhaus);
    }
    else
      haus.requestFocus();

    if (!isEmpty(currentLocation.street)) {
      sbstrasse.append(currentLocation.street);
      strasse.setText(sbstrasse);
    }
    else
    {
      // An empty street clears all three fields, discarding any city or house number set above,
      // and puts the cursor in the street field.
      strasse.setText("");
      stadt.setText("");
      haus.setText("");
      strasse.requestFocus();
    }

  }
}
