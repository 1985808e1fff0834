/*
 * Lets the user order a taxi. The screen shows the pick-up address from
 * TaxiApplication.currentLocation in editable fields, a spinner for 1 to 7 passengers, and either
 * the chosen time or "Sofort". Ordering takes two steps. First, the order button writes the edited
 * address into the shared location and asks TaxiApplication for geocoding, through Yahoo or OSM
 * depending on DataManager.strGeoservice. The answer arrives as an ACTION_BROADCASTGEO broadcast
 * at mGeocodeReceiver, whose parser stores the coordinates and then calls Step 2. Step 2 builds a
 * TaxiEvaluate, saves the location as a favourite and calls startTaxiEvaluate. The receiver is
 * registered on the application context in onCreate and released in onDestroy.
 */
package com.elledor.tb109.activities;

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

import com.elledor.tb109.DataManager;
import com.elledor.tb109.R;
import com.elledor.tb109.Store;
import com.elledor.tb109.TaxiApplication;
import com.elledor.tb109.dialogs.TimeDialog;
import com.elledor.tb109.service.TaxiButtonRequest;
import com.elledor.tb109.utils.DateConversion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TaxiRufenActivity extends Activity implements View.OnClickListener
{
    private final int MAP_ACTIVITY = 1;
    private final int MANUAL_ACTIVITY = 2;
    private final int FAV_ACTIVITY = 3;
    private final int TIME_ACTIVITY = 4;

    private Spinner taxiSizeSpinner;
    /**
     * These are the spinner labels, and position p stands for p + 1 passengers, so the list must
     * run upward from "1" in steps of one: position 3 shows "4" and sends "4".
     */
    private static final String[] PERSONEN = { "1", "2", "3", "4", "5", "6", "7" };
    /**
     * This field is given the same reference as TaxiApplication.currentLocation in onCreate. Edits
     * made through either name therefore reach one object, as long as
     * TaxiApplication.currentLocation is not assigned a new one.
     */
    private Store.FavouriteLocation currentLocation;
    private static final String TAG = "Taxi-eng";

    /**
     * The receiver listens for this action, and the geocoding answer arrives under it with its
     * JSON in the "jsonstring" extra.
     */
    public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
    private IntentFilter intentFilterGPS;

    @Override
    public void onResume()
    {
        super.onResume();
        TaxiApplication.handleTopActivityResumed(this);
        Log.d(TAG, "TaxiRufen onResume");

        TextView zeitTV = (TextView)findViewById(R.id.taxi_rufen_zeit);
        // The time is re-read on every resume, so a change to DataManager.strTime made while
        // another screen was in front shows on return. With no time set, the label reads "Sofort".
        if (DataManager.strTime != null)
        {
            zeitTV.setText(DataManager.strTime);
        }
        else
        {
            zeitTV.setText("Sofort");
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        TaxiApplication.handleTopActivityPaused(this);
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

        if (DataManager.strTime != null)
        {
            zeitTV.setText(DataManager.strTime);
        }
        else
        {
            zeitTV.setText("Sofort");
        }

        ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this,
                                              android.R.layout.simple_spinner_item, PERSONEN);
        arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        taxiSizeSpinner = (Spinner)findViewById(R.id.taxi_rufen_personen_spinner);
        taxiSizeSpinner.setAdapter(arrayAdater);
        // doUpdatePickLocationText, called next, dereferences this field, so
        // TaxiApplication.currentLocation must be non-null when the screen is created.
        currentLocation = TaxiApplication.currentLocation;

        // Fill in the pick-up address fields
        doUpdatePickLocationText();

        zeitBT.setOnClickListener(this);
        rufenBT.setOnClickListener(this);
        optionBT.setOnClickListener(this);

        // Register for geocoding results
        if (intentFilterGPS == null)
        {
            Log.d (TAG, "register intentFilterGPS");
            // intentFilterGPS is an instance field, so it is null for every new instance. Each
            // creation therefore registers mGeocodeReceiver once, matched by the single unregister
            // in onDestroy.
            intentFilterGPS = new IntentFilter(ACTION_BROADCASTGEO);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                // The flags overload exists from API 33. RECEIVER_NOT_EXPORTED stops broadcasts
                // from other apps from reaching the receiver; older versions use the plain
                // overload.
                getApplicationContext().registerReceiver(mGeocodeReceiver, intentFilterGPS,
                                                         Context.RECEIVER_NOT_EXPORTED);
            }
            else
            {
                getApplicationContext().registerReceiver(mGeocodeReceiver, intentFilterGPS);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();


    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Registered on the application context, the receiver outlives this screen unless it is
        // released here; the next order's geocoding answer would reach it too and start a second
        // order call while the first is pending.
        getApplicationContext().unregisterReceiver(mGeocodeReceiver);
    }

    /**
     * The receiver stays registered from onCreate to onDestroy, including while the screen is
     * paused, so an answer arriving in the background can still continue the order.
     */
    public BroadcastReceiver mGeocodeReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            Log.d (TAG, "in mGeocodeReceiver");
            Bundle b = intent.getExtras();
            String jsonString = b.getString("jsonstring");
            // With no geocoding service set, the answer is dropped and no order follows. "yahoo"
            // selects the Yahoo parser and any other value the OSM parser, mirroring the request
            // choice in doPrepareRequest_TaxiEvaluate.
            if (DataManager.strGeoservice != null)
            {
                if (DataManager.strGeoservice.equals("yahoo"))
                {
                    parseYahooResponse(jsonString);
                }
                else
                {
                    parseOSMResponse(jsonString);
                }
            }
        }
    };

    private void doPrepareRequest_TaxiEvaluate()
    {
        TaxiApplication myApplication = TaxiApplication.getInstance(this);
        EditText editstrasse = (EditText)findViewById(R.id.editstrasse);
        EditText edithouse   = (EditText)findViewById(R.id.edithouse);
        EditText editstadt   = (EditText)findViewById(R.id.editstadt);

        // The typed text overwrites the shared location as it is; an empty field becomes an empty
        // string and is not checked here.
        TaxiApplication.currentLocation.street = editstrasse.getText().toString();
        TaxiApplication.currentLocation.streetNumber = edithouse.getText().toString();
        TaxiApplication.currentLocation.city   = editstadt.getText().toString();

        // The geocoding answer reaches mGeocodeReceiver, whose parser then starts Step 2.
        if (DataManager.strGeoservice.equals("yahoo"))
            myApplication.doRequestYahooGeocoding();
        else
            myApplication.doRequestOSMGeocoding();
    }

    private void doPrepareRequest_TaxiEvaluate_Step2()
    {
        TaxiApplication myApplication = TaxiApplication.getInstance(this);
        TaxiButtonRequest.TaxiEvaluate locationData = new TaxiButtonRequest.TaxiEvaluate();

        // Without DataManager.dateTime, pickuptime is left unset in the request.
        if (DataManager.dateTime != null)
        {
            locationData.pickuptime = DateConversion.convertToIsoTimeString(DataManager.dateTime);
        }
        if (currentLocation != null)
        {
            locationData.city = currentLocation.city;
            // Street and number are joined with a space, so "Main Street" and "12" give "Main
            // Street 12"; an empty number leaves a trailing space.
            locationData.street = currentLocation.street + " " + currentLocation.streetNumber;
            locationData.latitude = new String("");
            locationData.longitude = new String("");
            // The selected position is turned into a passenger count by adding one, in line with
            // the PERSONEN labels.
            locationData.passengers = new String("" + (taxiSizeSpinner.getSelectedItemPosition() + 1));
            locationData.preferred = new String("" + DataManager.iPreferred);

            String s = locationData.street + ", " + locationData.city;

            // Save location in Favorite list
            myApplication.addFavoriteLocation(currentLocation);
            // The request carries empty coordinate strings; the geocoded values remain only in
            // currentLocation.
            locationData.latitude = "";
            locationData.longitude = "";

            myApplication.startTaxiEvaluate(this, locationData);
        }
        else
        {
            // This branch is reached only when currentLocation is null, so no favourite is saved
            // and no request is sent.
            Toast.makeText(
                    this,
                    R.string.TOAST_CallTaxi_MissingPickLocation,
                    Toast.LENGTH_SHORT).show();
        }
    }
   /**
    * A missing key or unconvertible value yields an empty string instead of an exception, after
    * printing the stack trace.
    */
   public String getJSONString(JSONObject job, String key)
    {
       String erg;

        try
        {
            erg = job.getString(key);
        }
        catch (JSONException e)
        {
            erg = new String("");
            e.printStackTrace();
        }
        return erg;
    }

   public void parseOSMResponse(String jsonstring)
    {
        JSONObject jobb;
        JSONArray resultsArray;

        Log.d(TAG, "parseOSMResponse");
        Log.d(TAG, jsonstring);
        int len = jsonstring.length();
        Log.d(TAG, "" + len);

         try
         {
             // The OSM answer is a top-level array, and only its first match is used. An empty
             // array makes getJSONObject(0) throw, which is caught below, so Step 2 is skipped and
             // no order is sent.
             resultsArray = new JSONArray(jsonstring);
             jobb = resultsArray.getJSONObject(0);
             String latitude = getJSONString(jobb, "lat");
             String longitude = getJSONString(jobb, "lon");
             Log.d(TAG, "Lat: " + latitude + "  Lon: " + longitude);

             // The coordinates are written before Step 2, so the location that Step 2 saves as a
             // favourite carries them whenever this object and the currentLocation field are the
             // same.
             TaxiApplication.currentLocation.longitude = Double.parseDouble(longitude);
             TaxiApplication.currentLocation.latitude = Double.parseDouble(latitude);

             doPrepareRequest_TaxiEvaluate_Step2();

         }
         catch (JSONException e)
         {
             e.printStackTrace();
         }
    }

    public void parseYahooResponse(String jsonstring)
    {
        JSONObject jobb;
        JSONObject resultobj;
        JSONArray resultsArray;

        Log.d(TAG, "parseYahooResponse");
        Log.d(TAG, jsonstring);
        int len = jsonstring.length();
        Log.d(TAG, "" + len);

        try
        {
            resultobj = new JSONObject(jsonstring);
            String latitude="";
            String longitude="";
            // The Yahoo answer nests as ResultSet, then the Results array, whose first entry holds
            // latitude and longitude. A missing level throws JSONException and skips Step 2.
            resultobj = resultobj.getJSONObject("ResultSet");
            resultsArray = resultobj.getJSONArray("Results");
            jobb = resultsArray.getJSONObject(0);
            latitude = getJSONString(jobb,"latitude");
            longitude = getJSONString(jobb,"longitude");
            
            TaxiApplication.currentLocation.longitude = Double.parseDouble(longitude);
            TaxiApplication.currentLocation.latitude = Double.parseDouble(latitude);

            doPrepareRequest_TaxiEvaluate_Step2();
            Log.d(TAG, "Lat: " + latitude + "  Lon: " + longitude);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.taxi_rufen_zeit_button:

                // TimeDialog is started without a result callback; the label is refreshed from
                // DataManager.strTime in onResume instead.
                final Intent j = new Intent(this, TimeDialog.class);
                startActivity(j);
                break;
            case R.id.taxi_rufen_anfordern_btn:
                // This starts Step 1 only; the order itself is sent later, from the geocoding
                // receiver.
                doPrepareRequest_TaxiEvaluate();
                break;

            case R.id.optionbutton:
                final Intent optintent = new Intent(this, MoreOptionsActivity.class);
                startActivity(optintent);
                break;
            default:
                break;
        }
    }

    /**
     * Latitude and longitude are compared to null, so they are object values where null means no
     * coordinate. The result is true only when the location and both values are present.
     */
    private boolean doTestGpsPositionAvalable(Store.FavouriteLocation sloc)
    {
        boolean bresult = true;
        if (sloc == null)
        {
            bresult = false;
        }
        else if (sloc.latitude == null)
        {
            bresult = false;
        }
        else if (sloc.longitude == null)
        {
            bresult = false;
        }
        return bresult;
    }
    private static boolean isEmpty(String str)
    {
        return str == null || str.length() == 0;
    }

    /**
     * Returns true only when coordinates are present and both city and street are non-empty; the
     * street number is not required.
     */
    private boolean isPickLocationAvailable()
    {
        Log.d (TAG, "isPickLocationAvailable");
        boolean bgpsAvailable = false;
        boolean bcurrentGpsAvailable = doTestGpsPositionAvalable(currentLocation);
        bgpsAvailable = bcurrentGpsAvailable;

        boolean stateAvailable = false;

        if (bgpsAvailable == false)
        {
            Log.d (TAG, "Keine longitude/latitude Daten");
            stateAvailable = false;
        }
        else
        {
            if (currentLocation != null)
            {
                if (!isEmpty(currentLocation.city) && !isEmpty(currentLocation.street))
                {
                    stateAvailable = true;
                }
            }
        }

        return stateAvailable;
    }

    private void doUpdatePickLocationText()
    {
        Log.d (TAG, "doUpdatePickLocationText");
        EditText strasse   = (EditText)findViewById(R.id.editstrasse);
        EditText haus   = (EditText)findViewById(R.id.edithouse);
        EditText stadt = (EditText)findViewById(R.id.editstadt);

        StringBuilder sbstrasse = new StringBuilder(100);
        StringBuilder sbhaus = new StringBuilder(100);
        StringBuilder sbstadt = new StringBuilder(100);

        Button rufenBT = (Button)findViewById(R.id.taxi_rufen_anfordern_btn);
        // The button takes focus first, then each empty field requests focus in turn and the last
        // request wins. Because the order is city, number, street, focus ends on the street if it
        // is empty, else the number, else the city, else it stays on the button.
        rufenBT.requestFocus();

        // currentLocation must be non-null here, because each branch reads its fields directly.
        if (!isEmpty(currentLocation.city))
        {
            sbstadt.append(currentLocation.city);
            stadt.setText(sbstadt);
        }
        else
        {
            stadt.requestFocus();
        }
        if (!isEmpty(currentLocation.streetNumber))
        {
            sbhaus.append(currentLocation.streetNumber);
            haus.setText(sbhaus);
        }
        else
        {
            haus.requestFocus();
        }

        if (!isEmpty(currentLocation.street))
        {
            sbstrasse.append(currentLocation.street);
            strasse.setText(sbstrasse);
        }
        else
        {
            // A missing street clears all three fields, even a city or number filled in above:
            // city "Berlin" with no street ends with an empty city field.
            strasse.setText("");
            stadt.setText("");
            haus.setText("");
            strasse.requestFocus();
        }
    }
}
