/*
 * Holds the taxi app's shared state in public static fields and fills them from three sources: a
 * bundled raw JSON resource naming the service URLs, a JSON configuration downloaded from the
 * config URL, and the app's SharedPreferences for the booking token, time and city. parseJSONURL
 * has to run before parseWhiteLabelJSON, because the download reads strConfigUrl, which only
 * parseJSONURL sets. Several methods are instance methods, but they write only static fields, so
 * every DataManager instance updates the same state. Preference access goes through
 * TaxiApplication's SharedPreferences, and each write ends with a synchronous commit.
 */
package com.elledor.tb28;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {
    private static final String TAG = "Taxi-eng";
    // URLs
    static public String strURL, strAboutUrl, strHelpUrl, strRadarUrl, strBaseUrl, strConfigUrl, strConfigJSON, strPhone, strStatus, strMessage, strInfostring;
    /**
     * Company name comes from parseJSONURL; the advance-order value comes from the downloaded
     * config and becomes null when that key is missing.
     */
    static public String strCompanyName, strAdvancedTime;
    // Whitelabel JSON Extras
    static public String strGeoservice;
    /**
     * Set from the config's "radar" object; a missing or non-string-convertible key gives 0, and
     * without a radar object the previous values stay.
     */
    static public int iMintaxis, iMaxtaxis, iMinstations, iMaxstations, iStationmarkers, iTaximarkers, iObjectmarkers, iPreferred;
    /**
     * Set from the config's "info" object; they stay 0.0 until a config with that object has been
     * parsed.
     */
    static public float fInfostringSpeed, fRadarinterval;
    static public Date dateTime;
    /**
     * Loaded by lookForRequestToken and cleared by deleteRequestToken; saveRequestTimeAndCity
     * writes the preferences without touching these fields.
     */
    static public String savedCity, savedTime;
    // JSON objects
    static public JSONObject jobAll;
    /**
     * The form array that parseWhiteLabelJSON settles on: either the saved copy passed in or the
     * downloaded "form" array.
     */
    static public JSONArray jarrMoreOptions;
    // Booking
    static public String strTime = "Sofort", token;
    // Shared Preference keys
    static public String PARAM_REQUESTTOKEN = "token", PARAM_REQUESTTIME = "time", PARAM_REQUESTCITY = "city";
    // Push
    static public String pushToken;
    /**
     * Filled by gatherBundleInformation and null until it has run.
     */
    static public String bundleVersion;
    static public String bundleid;
    static public String androidos;


    // -------------------------------------------------------------------------------------------------------
    // LOAD/SAVE/DELETE SHARED PREFERENCES
    // -------------------------------------------------------------------------------------------------------
    public void lookForRequestToken(Context ctx) {

        // The application context must be a TaxiApplication, otherwise the cast throws
        // ClassCastException.
        TaxiApplication myApp = ((TaxiApplication) ctx.getApplicationContext());
        SharedPreferences appSharedPrefs = myApp.getSharedPreferences();
        // Stays null when no token has been saved yet.
        token = appSharedPrefs.getString(PARAM_REQUESTTOKEN, null);

        // Get Last time/city set

        savedCity = appSharedPrefs.getString(PARAM_REQUESTCITY, null);
        // Reads back what saveRequestTimeAndCity stored; both stay null if it never ran.
        savedTime = appSharedPrefs.getString(PARAM_REQUESTTIME, null);

    }

    // -------------------------------------------------------------------------------------------------------
    public static void deleteRequestToken(Context context) {

        TaxiApplication myApplication = TaxiApplication.getInstance(context);
        SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        prefsEditor.remove(PARAM_REQUESTTOKEN);
        prefsEditor.remove(PARAM_REQUESTTIME);
        prefsEditor.remove(PARAM_REQUESTCITY);
        // commit writes synchronously; its success flag is ignored.
        prefsEditor.commit();
        // The static copies are reset too, so code reading them matches the now empty preferences
        // without reloading.
        token = null;
        savedCity = null;
        savedTime = null;
    }

    // -------------------------------------------------------------------------------------------------------
    public static void saveRequestToken(Context context, String token) {

        TaxiApplication myApplication = TaxiApplication.getInstance(context);
        // The static copy is updated before the preference write, so it holds the new token even
        // if the commit does not succeed.
        DataManager.token = token;  // static

        SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        prefsEditor.putString(PARAM_REQUESTTOKEN, token);
        prefsEditor.commit();
    }

    // -------------------------------------------------------------------------------------------------------
    public static void saveRequestTimeAndCity(Context context, String time, String city) {

        TaxiApplication myApplication = TaxiApplication.getInstance(context);
        SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        // savedTime and savedCity are not updated here; they only pick up these values on the next
        // lookForRequestToken.
        prefsEditor.putString(PARAM_REQUESTTIME, time);
        prefsEditor.putString(PARAM_REQUESTCITY, city);
        prefsEditor.commit();
    }

    // -------------------------------------------------------------------------------------------------------
    // JSON Parsing
    // -------------------------------------------------------------------------------------------------------
    public static void parseJSONURL(Context context, int resource) {

        String jsonstring = DataManager.readRawTextFile(context, resource);

        try {
            // Expects an object with a "urls" object holding about, help, radar, base and config,
            // plus top-level "name" and "preferred".
            JSONObject jsonobject = new JSONObject(jsonstring);
            JSONObject urlsobject = jsonobject.getJSONObject("urls");
            strAboutUrl = urlsobject.getString("about");
            strHelpUrl = urlsobject.getString("help");
            strRadarUrl = urlsobject.getString("radar");
            strBaseUrl = urlsobject.getString("base");
            strConfigUrl = urlsobject.getString("config");
            strCompanyName = jsonobject.getString("name");
            // The value is read as a string, so both "2" and 2 become 2; a non-integer makes
            // parseInt throw NumberFormatException, which the JSONException handler below does not
            // catch.
            iPreferred = Integer.parseInt(jsonobject.getString("preferred"));


            Log.d(TAG, DataManager.strAboutUrl);
            Log.d(TAG, DataManager.strHelpUrl);
            Log.d(TAG, DataManager.strRadarUrl);
            Log.d(TAG, DataManager.strBaseUrl);
            Log.d(TAG, DataManager.strConfigUrl);
            Log.d(TAG, DataManager.strCompanyName);
            Log.d(TAG, "" + DataManager.iPreferred);

            // Parsing successful
        } catch (JSONException e) {
            // A missing key stops parsing at that point: fields assigned before it keep the new
            // values, the rest keep their old ones.
            Log.d(TAG, "Fehler bei Laden JSON-URL");
        }

    }

    // -------------------------------------------------------------------------------------
    //  Get String object from JSON tree
    // -------------------------------------------------------------------------------------
    public String getJSONString(JSONObject job, String key) {
        // Returns null when the key is absent, so callers can tell a missing value from an empty
        // one.
        String result = null;
        try {
            result = job.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    // -------------------------------------------------------------------------------------
    //  Get integer object from JSON tree
    // -------------------------------------------------------------------------------------
    public int getJSONInt(JSONObject job, String key) {
        String result;

        try {
            // Reading as a string accepts both "5" and 5; a value like "2.5" makes parseInt throw
            // NumberFormatException out of this method.
            result = job.getString(key);

            if (result != null) {
                return Integer.parseInt(result);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Missing keys end here, so 0 also stands for "not configured".
        return 0;
    }

    // -------------------------------------------------------------------------------------
    //  Compare 2 Json Arrays for containing the same form elements
    // -------------------------------------------------------------------------------------
    public boolean checkJSONEquality(JSONArray arr1, JSONArray arr2) {

        // Each element is expected to be an array [type, {name, label, options...}]. Forms match
        // only when lengths, types, names and labels agree position by position, and for select or
        // multi fields the option labels and values also agree in order; other keys are ignored.
        // Example: ["text",{"name":"a","label":"A"}] against the same entry carrying an extra
        // "value" key gives true.
        Log.d(TAG, "checkJSONEquality");

        // First compare length of array
        int numberForms1 = arr1.length();
        int numberForms2 = arr2.length();

        if (numberForms1 != numberForms2) {
            return false;
        }
        else {
            Log.d(TAG, "Same Number of Forms: " + numberForms1);
        }


        // Compare Objects
        try {
            for (int i = 0; i < arr1.length(); i++) {
                JSONArray objarr1 = arr1.getJSONArray(i);
                JSONArray objarr2 = arr2.getJSONArray(i);

                // The first string is the type (select, text ... )
                String objtype1 = (String)objarr1.get(0);
                // Casting get(0) to String throws ClassCastException, not JSONException, if the
                // first element is not a string.
                String objtype2 = (String)objarr2.get(0);
                if (objtype1.equals(objtype2)) {
                    Log.d(TAG, "Same Form-Type");
                }
                else {
                    return false;
                }

                // The second element must be a JSONObject, or the cast throws.
                JSONObject object1 = (JSONObject)objarr1.get(1);
                JSONObject object2 = (JSONObject)objarr2.get(1);

                // Check name and label
                String nameobj1 = object1.getString("name");
                String nameobj2 = object2.getString("name");
                String labelobj1 = object1.getString("label");
                String labelobj2 = object2.getString("label");

                if ((nameobj1.equals(nameobj2))&&(labelobj1.equals(labelobj2))) {
                    Log.d(TAG, "Same name and label");
                }
                else {
                    return false;
                }

                // If Type is select or multi
                if ((objtype1.equals("select"))||(objtype1.equals("multi"))) {
                    // Compare options
                    JSONArray options1 = (JSONArray)object1.get("options");
                    // Options are compared index by index, so the same options in a different
                    // order count as a different form.
                    JSONArray options2 = (JSONArray)object2.get("options");

                    if (options1.length() != options2.length()) {
                        return false;
                    }
                    else {
                        Log.d(TAG, "Same number of options" + options1.length());
                    }

                    for (int j = 0; j < options1.length(); j++ ) {
                        JSONObject items1 = (JSONObject)options1.get(j);
                        JSONObject items2 = (JSONObject)options2.get(j);

                        String nameitem1 = items1.getString("label");
                        String nameitem2 = items2.getString("label");
                        String valueitem1 = items1.getString("value");
                        String valueitem2 = items2.getString("value");

                        // One differing label or value is enough to reject the whole form.
                        if (!(nameitem1.equals(nameitem2)) || !(valueitem1.equals(valueitem2))) {
                            return false;
                        }
                    }

                }
                else {
                    Log.d(TAG, "No Select or Multi, condition true");
                }

            }
        } catch (JSONException e) {
            // A missing key or index in either array counts as not equal rather than propagating.
            e.printStackTrace();
            Log.d(TAG, "checkJSONEquality JSONException");
            return false;
        }


        Log.d(TAG, "return true");
        return true;
    }

    // -------------------------------------------------------------------------------------
    //  Parse whitelabel JSON config
    // -------------------------------------------------------------------------------------
    public boolean parseWhiteLabelJSON(String jstring) {

        // jstring is a previously saved form array; the configuration itself is downloaded from
        // strConfigUrl, not passed in.
        JSONObject jsonobject = null;
        JSONObject radarobject = null;
        JSONObject infoobject = null;
        JSONArray moreoptions;

        // Negative result if reading JSON fails
        boolean result = true;


        // This blocks on the network, so it must run off Android's main thread.
        String jsonstring = readStringFromUrl(strConfigUrl);

        if (jsonstring != null) {
            Log.d(TAG, "JSON von Adresse: " + jsonstring);

            // The raw downloaded text is kept alongside the parsed fields.
            strConfigJSON = jsonstring;

            // Create JSON object
            try {
                jsonobject = new JSONObject(jsonstring);
                // jobAll is replaced only once the text parses as an object; a parse failure
                // returns false with the old object kept.
                jobAll = jsonobject;

            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "No JSON object");
                return false;
            }

            // Create radar and info JSON object
            try {
                // Radar and info sections are optional; if missing they stay null and their fields
                // below keep earlier values.
                if (jsonobject != null) radarobject = jsonobject.getJSONObject("radar");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "No radar object");
            }

            try {
                if (jsonobject != null) infoobject = jsonobject.getJSONObject("info");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "no info object");
            }

            // Create String variables from JSON
            strGeoservice = getJSONString(jsonobject, "geoservice");
            // getJSONString yields null for missing keys, so these fields can be overwritten with
            // null.
            strStatus = getJSONString(jsonobject, "status");
            strMessage = getJSONString(jsonobject, "message");
            strURL = getJSONString(jsonobject, "url");
            strPhone = getJSONString(jsonobject, "phone");
            strAdvancedTime = getJSONString(jsonobject, "advance_order");
            Log.d(TAG, "Advanced Time: "+ TaxiApplication.advanced_time );
            // Create other parameters

            if (strGeoservice == null) strGeoservice = "osm";

            strGeoservice  = "yahoo";

            if (radarobject != null) {
                // Each missing key becomes 0 through getJSONInt.
                iMintaxis = getJSONInt(radarobject, "mintaxis");
                iMaxtaxis = getJSONInt(radarobject, "maxtaxis");
                iMinstations = getJSONInt(radarobject, "minstations");
                iMaxstations = getJSONInt(radarobject, "maxstations");
                iStationmarkers = getJSONInt(radarobject, "stationmarkers");
                iTaximarkers = getJSONInt(radarobject, "taximarkers");
                iObjectmarkers = getJSONInt(radarobject, "objectmarkers");
            }

            if (infoobject != null) {
                strInfostring = getJSONString(infoobject, "infostring");
                // Both keys must be present and numeric: a null or non-numeric value makes
                // Float.parseFloat throw out of this method.
                fInfostringSpeed = Float.parseFloat(getJSONString(infoobject,"infostringspeed"));
                fRadarinterval = Float.parseFloat(getJSONString(infoobject,"radarinterval"));
            }

            // Use the saved form if it matches the loaded one
            if (jstring != null && !jstring.equals("")) {
                // A saved form (for example with the user's earlier entries) takes priority when
                // its structure matches the downloaded one.
                Log.d(TAG, "Loading from Preferences");
                Log.d(TAG, jstring);

                try {

                    moreoptions = jsonobject.getJSONArray("form");
                    JSONArray moreoptions2 = new JSONArray(jstring);
                    // If the saved array has the same types, names, labels and options as the
                    // downloaded "form", the saved copy is kept and true is returned at once.
                    if (checkJSONEquality(moreoptions, moreoptions2)) {
                        jarrMoreOptions = moreoptions2;
                        return true;
                    }
                } catch (JSONException e) {
                    // A saved string that is not a JSON array, or a config without "form", falls
                    // through to the downloaded form below.
                    e.printStackTrace();
                }
            }


            try {
                // If "form" is missing, jarrMoreOptions keeps its previous value while the method
                // still returns true.
                jarrMoreOptions = jsonobject.getJSONArray("form");

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
        else {
            // The result is false when the download yields null or is not a JSON object; other JSON
            // errors above are logged and leave earlier static values in place.
            result = false;
        }


        return result;
    }

    // -------------------------------------------------------------------------------------------------------
    public static boolean urlExists(String URLName) {
        return true;

    }

    // -------------------------------------------------------------------------------------------------------
    public static String readStringFromUrl(String urlstring) {

        // Returns the body with every line ended by '\n', so "a\r\nb" becomes "a\nb\n"; a
        // malformed URL, timeout or other I/O failure gives null instead.
        StringBuilder text = null;

        // If the URL exists
        if (DataManager.urlExists(urlstring)) {
            URL url = null;
            try {
                // Malformed URLs throw MalformedURLException here, which the outer IOException
                // handler catches.
                url = new URL(urlstring);
                try {
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    try {
                        // HttpURLConnection throws an IOException here for error responses such as
                        // 404, which also ends in null.
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                        InputStreamReader inputreader = new InputStreamReader(in);
                        BufferedReader buffreader = new BufferedReader(inputreader);

                        String line;


                        // Bytes are decoded with the platform's default charset through the reader
                        // above.
                        text = new StringBuilder();

                        try {
                            while ((line = buffreader.readLine()) != null) {
                                text.append(line);
                                text.append('\n');
                            }
                        } catch (IOException e) {
                            // A read error mid-stream still returns what was read so far, not
                            // null.
                            e.printStackTrace();
                        }

                        return text.toString();

                    } finally {
                        // Runs after the return value has been built, releasing the connection on
                        // both success and failure.
                        urlConnection.disconnect();
                    }

                } catch (MalformedURLException e) {
                    // Both cases are IOExceptions caught here, so the method falls through to
                    // return null.
                    e.printStackTrace();
                    Log.d(TAG, "Malformed URL");
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Socket Time out");
                }
            } catch (IOException e) {

                e.printStackTrace();
            }

        } else {
            Log.d(TAG, "Can not find network address");
            return null;
        }

        return null;
    }

    // -------------------------------------------------------------------------------------------------------
    public static String readRawTextFile(Context ctx, int resId) {
        // Uses the same line handling as readStringFromUrl: each line ends with '\n' regardless of
        // the resource's own line endings.
        Resources res = ctx.getResources();
        InputStream instream = res.openRawResource(resId);
        InputStreamReader inputreader = new InputStreamReader(instream);
        BufferedReader buffreader = new BufferedReader(inputreader);

        String line;
        StringBuilder text = new StringBuilder();

        try {
            while ((line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            // A read failure discards partial text and returns null.
            return null;
        }

        return text.toString();
    }

    // -------------------------------------------------------------------------------------------------------
    public void gatherBundleInformation(Context ctx) {

        TaxiApplication applicationContext = ((TaxiApplication) ctx.getApplicationContext());
        Log.d(TAG, "gatherBundleInformation");
        // Example: on API level 21 androidos becomes "AndroidOS 21".
        int currentapiVersion = Build.VERSION.SDK_INT;
        androidos = new String("AndroidOS " + currentapiVersion);
        Log.d(TAG, "androidos: " + androidos);

        bundleid = new String(ctx.getPackageName());
        Log.d(TAG, "Packagename: " + bundleid);

        pushToken = new String("");   // Dummy push token
        // Starts as an empty string so bundleVersion is non-null even when the package lookup
        // below fails.
        bundleVersion = new String("");
        // Version des aktuell laufenden Programmes
        try {
            // The version name is looked up for this app's own package via the PackageManager.
            bundleVersion = new String(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "bundleVersion: " + bundleVersion);

    }

}
