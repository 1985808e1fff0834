/*
 * Lets the user order a taxi for a pick-up address: the street, house number and city fields are
 * filled from TaxiApplication.currentLocation, the passenger count comes from a spinner, and the
 * pick-up time label from DataManager.strTime. The order button copies the edited address back
 * into that shared location and builds a TaxiEvaluate request that TaxiApplication starts. A
 * broadcast receiver, registered on the application context in onCreate and removed in onDestroy,
 * takes geocoder replies, writes their coordinates into the same shared location and builds the
 * same request.
 */
package com.elledor.tb25.activities;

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

import com.elledor.tb25.DataManager;
import com.elledor.tb25.R;
import com.elledor.tb25.Store;
import com.elledor.tb25.TaxiApplication;
import com.elledor.tb25.dialogs.TimeDialog;
import com.elledor.tb25.service.TaxiButtonRequest;
import com.elledor.tb25.utils.DateConversion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity which allows to request a taxi for a defined position.
 * 
 */
public final class TaxiRufenActivity extends Activity 
        implements View.OnClickListener {

    private static final String TAG = "Taxi-eng";

    /**
     * Action of the geocode broadcasts that mGeocodeReceiver gets; the receiver's filter matches
     * this action only.
     */
    public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
    /** List of available sizes, a taxi can hold. */
    private static final String[] PERSONEN = { "1", "2", "3", "4", "5", "6",
            "7" };
    /**
     * Its selected position is zero-based, so the passenger count sent is the position plus one:
     * position 2 shows "3" and sends "3".
     */
    private Spinner taxiSizeSpinner;
    private final int MAP_ACTIVITY = 1;
    private final int MANUAL_ACTIVITY = 2;
    private final int FAV_ACTIVITY = 3;
    private final int TIME_ACTIVITY = 4;
    /**
     * Non-null once the receiver is registered; onCreate uses it to avoid registering twice and
     * onDestroy to decide whether to unregister.
     */
    private IntentFilter intentFilterGPS;
    /**
     * Selected location
     */
    private Store.FavouriteLocation currentLocation;

    /**
     * Picks the parser by DataManager.strGeoservice: "yahoo" selects the Yahoo format, any other
     * non-null value the OSM format, and null drops the reply. Both parsers end by building the
     * evaluate request.
     */
    public BroadcastReceiver mGeocodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(TAG, "in mGeocodeReceiver");
            // The reply text is carried in the "jsonstring" extra.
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
        TextView zeitTV = (TextView) findViewById(R.id.taxi_rufen_zeit);
        // Read again on every resume so a pick-up time set while this screen was hidden is shown;
        // with no time set the label reads "Sofort".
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
        if (intentFilterGPS != null) {
            // The receiver was registered on the application context, so it is removed from that
            // same context; otherwise it would outlive this activity.
            getApplicationContext().unregisterReceiver(mGeocodeReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taxi_rufen);
        setTheme(android.R.style.Theme_Black);
        final Button zeitBT = (Button) findViewById(R.id.taxi_rufen_zeit_button);
        final Button rufenBT = (Button) findViewById(R.id.taxi_rufen_anfordern_btn);
        final Button optionBT = (Button) findViewById(R.id.optionbutton);
        final TextView zeitTV = (TextView) findViewById(R.id.taxi_rufen_zeit);
        if (DataManager.strTime != null) {
            zeitTV.setText(DataManager.strTime);
        } else {
            zeitTV.setText("Sofort");
        }
        final ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, PERSONEN);
        arrayAdater
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        taxiSizeSpinner = (Spinner) findViewById(R.id.taxi_rufen_personen_spinner);
        taxiSizeSpinner.setAdapter(arrayAdater);
        // Keeps a reference to the shared location object rather than a copy, so later writes to
        // the fields of TaxiApplication.currentLocation are seen through this field too. It must
        // be non-null before doUpdatePickLocationText runs, which dereferences it.
        currentLocation = TaxiApplication.currentLocation;
        doUpdatePickLocationText();
        zeitBT.setOnClickListener(this);
        rufenBT.setOnClickListener(this);
        optionBT.setOnClickListener(this);
        if (intentFilterGPS == null) {
            Log.d(TAG, "register intentFilterGPS");
            intentFilterGPS = new IntentFilter(ACTION_BROADCASTGEO);
            // From Android 13 a receiver registered at runtime must state whether it is exported;
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getApplicationContext().registerReceiver(mGeocodeReceiver,
                        intentFilterGPS, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getApplicationContext().registerReceiver(mGeocodeReceiver,
                        intentFilterGPS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * This method is called before a Call to "Call a taxi" is send to the
     * server. We take the location data from the EditFields.
     * 
     * Afterwards we call doPrepareRequest_TaxiEvaluate_Step2()
     * 
     */
    private void doPrepareRequest_TaxiEvaluate() {
        final TaxiApplication myApplication = TaxiApplication.getInstance(this);
        // Update location information vom EditFields
        final EditText editstrasse = (EditText) findViewById(R.id.editstrasse);
        final EditText edithouse = (EditText) findViewById(R.id.edithouse);
        final EditText editstadt = (EditText) findViewById(R.id.editstadt);
        // The edits overwrite the shared location in place; its latitude and longitude are left as
        // they were, even when the address text changes.
        TaxiApplication.currentLocation.street = editstrasse.getText()
                .toString();
        TaxiApplication.currentLocation.streetNumber = edithouse.getText()
                .toString();
        TaxiApplication.currentLocation.city = editstadt.getText().toString();
        // Goes straight to building the request; coordinates arrive only through the geocode
        // receiver, which calls the same step.
        doPrepareRequest_TaxiEvaluate_Step2();

    }

    /**
     * Builds the taxi evaluate request from the selected location and starts
     * it.
     */
    private void doPrepareRequest_TaxiEvaluate_Step2() {
        final TaxiApplication myApplication = TaxiApplication.getInstance(this);
        final TaxiButtonRequest.TaxiEvaluate locationData = new TaxiButtonRequest.TaxiEvaluate();
        // PickupTime
        if (DataManager.dateTime != null) {
            // Set only when DataManager.dateTime exists; otherwise the request carries no pick-up
            // time.
            locationData.pickuptime = DateConversion
                    .convertToIsoTimeString(DataManager.dateTime);
        }
        // With no location the user only sees a toast and nothing is sent.
        if (currentLocation != null) {
            // City
            locationData.city = currentLocation.city;
            // Street and house number
            locationData.street = currentLocation.street + " "
                    + currentLocation.streetNumber;
            // The coordinates go out as empty strings, so the request holds only the address text;
            // the street joins street and house number with a space, e.g. "Main Street" and "5"
            // give "Main Street 5".
            locationData.latitude = new String("");
            locationData.longitude = new String("");
            // Number of Passengers
            locationData.passengers = new String(""
                    + (taxiSizeSpinner.getSelectedItemPosition() + 1));
            locationData.preferred = new String("" + DataManager.iPreferred);
            String s = locationData.street + ", " + locationData.city;
            // The location is stored as a favourite before the request is started, whatever the
            // request's outcome.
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
     * Returns the value for the key as text, or an empty string when the key is missing or cannot
     * be read; the exception is only printed.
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

    /**
     * Expects a JSON array and uses only its first element's "lat" and "lon". An empty array or
     * unparsable text throws JSONException, and a missing key gives "" which Double.parseDouble
     * rejects with NumberFormatException; both are caught and printed, so no request is built in
     * those cases.
     */
    public void parseOSMResponse(String response) {
        JSONArray joba;
        JSONObject jobb;
        Log.d(TAG, "parseOSMResponse");
        Log.d(TAG, response);
        Log.d(TAG, "" + response.length());
        try {
            joba = new JSONArray(response);
            jobb = joba.getJSONObject(0);
            String latitude = getJSONString(jobb, "lat");
            String longitude = getJSONString(jobb, "lon");
            Log.d(TAG, "Lat: " + latitude + "  Lon: " + longitude);
            // Longitude is written before latitude, so if the latitude text fails to parse, the
            // longitude has already been replaced.
            TaxiApplication.currentLocation.longitude = Double
                    .parseDouble(longitude);
            TaxiApplication.currentLocation.latitude = Double
                    .parseDouble(latitude);
            doPrepareRequest_TaxiEvaluate_Step2();
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects an object shaped ResultSet.Results[0] holding "latitude" and "longitude"; any
     * failure along that path is caught the same way as in parseOSMResponse and builds no request.
     */
    public void parseYahooResponse(String response) {
        JSONObject job1, job2;
        JSONArray joba1;
        Log.d(TAG, "parseYahooResponse");
        Log.d(TAG, response);
        Log.d(TAG, "" + response.length());

        try {
            job1 = new JSONObject(response);
            joba1 = job1.getJSONObject("ResultSet").getJSONArray("Results");
            job2 = joba1.getJSONObject(0);
            String latitude = getJSONString(job2, "latitude");
            String longitude = getJSONString(job2, "longitude");
            TaxiApplication.currentLocation.longitude = Double
                    .parseDouble(longitude);
            TaxiApplication.currentLocation.latitude = Double
                    .parseDouble(latitude);
            doPrepareRequest_TaxiEvaluate_Step2();
            Log.d(TAG, "Lat: " + latitude + "  Lon: " + longitude);
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view fall through and do nothing.
        final int id = v.getId();

        if (id == R.id.taxi_rufen_zeit_button) {
            startActivity(new Intent(this, TimeDialog.class));
        } else if (id == R.id.taxi_rufen_anfordern_btn) {
            doPrepareRequest_TaxiEvaluate();
        } else if (id == R.id.optionbutton) {
            startActivity(new Intent(this, MoreOptionsActivity.class));
        }
    }

    /**
     * Test wheter we have valid gps coordinates.
     */
    private boolean doTestGpsPositionAvalable(Store.FavouriteLocation fl) {
        // Checks only that both coordinates are non-null, not their range.
        return fl != null && fl.latitude != null && fl.longitude != null;
    }

    /**
     * Checks whether the string is null or empty.
     */
    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Check if there is already a valid pick location for a taxi.
     */
    private boolean isPickLocationAvailable() {
        Log.d(TAG, "isPickLocationAvailable");
        // Coordinates are checked first, so a location with an address but no coordinates counts
        // as unavailable; a null location already fails here.
        if (doTestGpsPositionAvalable(currentLocation) == false) {
            Log.d(TAG, "Keine longitude/latitude Daten");
            return false;
        }
        if (currentLocation == null || isEmpty(currentLocation.city)
                || isEmpty(currentLocation.street)) {
            return false;
        }
        return true;
    }

    /**
     * Shows the selected pick location in the UI.
     */
    private void doUpdatePickLocationText() {
        Log.d(TAG, "doUpdatePickLocationText");
        EditText strasse = (EditText) findViewById(R.id.editstrasse);
        EditText haus = (EditText) findViewById(R.id.edithouse);
        EditText stadt = (EditText) findViewById(R.id.editstadt);
        StringBuilder sbstrasse = new StringBuilder(100);
        StringBuilder sbhaus = new StringBuilder(100);
        StringBuilder sbstadt = new StringBuilder(100);
        final Button rufenBT = (Button) findViewById(R.id.taxi_rufen_anfordern_btn);
        // Focus goes to the order button first; each empty field then takes focus in turn, and the
        // last request wins. For example, with the city filled, the house number empty and the
        // street filled, focus ends on the house number.
        rufenBT.requestFocus();
        if (!isEmpty(currentLocation.city)) {
            sbstadt.append(currentLocation.city);
            stadt.setText(sbstadt);
        } else {
            // There is no city in the EditFields, so we set the focus there
            stadt.requestFocus();
        }
        if (!isEmpty(currentLocation.streetNumber)) {
            sbhaus.append(currentLocation.streetNumber);
            haus.setText(sbhaus);
        } else {
            // There is no house number in the EditFields, so we set the
            // focus there
            haus.requestFocus();
        }
        // Checked last, so an empty street both takes the focus and clears all three fields,
        // discarding a city or house number filled just above.
        if (!isEmpty(currentLocation.street)) {
            sbstrasse.append(currentLocation.street);
            strasse.setText(sbstrasse);
        } else {
            // There is no street in the EditFields, so we set the
            // focus there
            strasse.setText("");
            stadt.setText("");
            haus.setText("");
            strasse.requestFocus();
        }
    }
}
