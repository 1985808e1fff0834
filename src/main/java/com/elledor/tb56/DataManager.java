/*
 * Holds app-wide configuration and request state in static fields, filled from a bundled raw JSON
 * resource, a downloaded config JSON, shared preferences and package info. parseJSONURL reads the
 * raw resource and sets the URLs. parseWhiteLabelJSON must run after it, because it downloads from
 * strConfigUrl. It then stores status, contact, radar and info settings and picks the form
 * options. A saved request token, time and city live in shared preferences and are mirrored in
 * static fields by the load, save and delete methods.
 */
package com.elledor.tb56;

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
    /**
     * Fallback used when the downloaded config has no geoservice value.
     */
    private static final String GEOSERVICE = "osm";

    /**
     * Mirrors the stored request token; null when none is stored or after deleteRequestToken.
     */
    public static String token = null;
    /**
     * Parsed from "preferred" in the raw resource; stays 0 until parseJSONURL reaches that key.
     */
    public static int iPreferred = 0;
    public static String strBaseUrl = null;
    public static String strTime = "Sofort";
    public static Date dateTime = null;
    public static String savedTime = null;
    public static String savedCity = null;
    /**
     * Set by parseJSONURL; parseWhiteLabelJSON downloads the config from this address, so
     * parseJSONURL must run first.
     */
    public static String strConfigUrl = null;
    public static String strAboutUrl = null;
    public static String strHelpUrl = null;
    public static String strRadarUrl = null;
    public static String strAdvancedTime = null;
    public static String strURL = null;
    public static String strCompanyName = null;
    private static final String TAG = "Taxi-eng";

    /* config json stuff */
    public static String strGeoservice = null;
    public static String strStatus = null;
    public static String strMessage = null;
    public static String strPhone = null;
    /**
     * Full text of the last downloaded config, kept even when a later step fails.
     */
    public static String strConfigJSON = null;
    /**
     * Form array picked by parseWhiteLabelJSON: the saved one when it matches the server's,
     * otherwise the server's.
     */
    public static JSONArray jarrMoreOptions = null;
    public static JSONObject jobAll = null;
    /**
     * Default 0.0 until the config's info object holds a parseable value.
     */
    public static float fInfostringSpeed;
    public static float fRadarinterval;
    /**
     * Radar limits stay 0 until a config with a radar object is read; a missing key inside that
     * object also gives 0.
     */
    public static int iMintaxis = 0;
    public static int iMaxtaxis = 0;
    public static int iMinstations = 0;
    public static int iMaxstations = 0;
    public static int iStationmarkers = 0;
    public static int iTaximarkers = 0;
    public static int iObjectmarkers = 0;

    public static String strInfostring = null;

    /**
     * Filled by gatherBundleInformation.
     */
    public static String androidos = null;
    public static String bundleid = null;
    public static String bundleVersion = null;
    public static String pushToken = null;

    /**
     * Shared-preference keys for the stored request.
     */
    public static String PARAM_REQUESTTOKEN = "token";
    public static String PARAM_REQUESTTIME = "time";
    public static String PARAM_REQUESTCITY = "city";


    /**
     * Copies the three stored request values into the static fields; a missing key gives null. The
     * cast throws ClassCastException unless the application context is a TaxiApplication.
     */
    public void lookForRequestToken(Context ctx) {
        TaxiApplication myApp = (TaxiApplication) ctx.getApplicationContext();
        SharedPreferences appSharedPrefs = myApp.getSharedPreferences();
        token = appSharedPrefs.getString(PARAM_REQUESTTOKEN, null);
        savedCity = appSharedPrefs.getString(PARAM_REQUESTCITY, null);
        savedTime = appSharedPrefs.getString(PARAM_REQUESTTIME, null);
    }

    /**
     * Removes all three keys in one synchronous commit, then clears the static mirrors so memory
     * matches storage.
     */
    public static void deleteRequestToken(Context context) {
        TaxiApplication myApplication = TaxiApplication.getInstance(context);

        SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        prefsEditor.remove(PARAM_REQUESTTOKEN);
        prefsEditor.remove(PARAM_REQUESTTIME);
        prefsEditor.remove(PARAM_REQUESTCITY);
        prefsEditor.commit();
        token = null;
        savedCity = null;
        savedTime = null;

    }

    /**
     * Stores only the token key; time and city are written separately by saveRequestTimeAndCity.
     */
    public static void saveRequestToken(Context context, String token) {
        TaxiApplication myApplication = TaxiApplication.getInstance(context);
        // The parameter shadows the static field, so the class name is needed to reach the field.
        DataManager.token = token;
        SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        prefsEditor.putString(PARAM_REQUESTTOKEN, token);
        prefsEditor.commit();
    }

    /**
     * Writes preferences only; savedTime and savedCity keep their old values until
     * lookForRequestToken runs again.
     */
    public static void saveRequestTimeAndCity(Context context, String time, String city) {
        TaxiApplication myApplication = TaxiApplication.getInstance(context);
        SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        prefsEditor.putString(PARAM_REQUESTTIME, time);
        prefsEditor.putString(PARAM_REQUESTCITY, city);
        prefsEditor.commit();
    }

    /**
     * Expects an object with a "urls" object (about, help, radar, base, config) plus top-level
     * "name" and "preferred". Fields are assigned in order, so a missing key stops at that point.
     * Earlier fields stay set and later ones keep their old values; the error is only logged.
     */
    public static void parseJSONURL(Context context, int resId) {
        String jsonstring = "";
        jsonstring = DataManager.readRawTextFile(context, resId);
        try {
            JSONObject jsonobject = new JSONObject(jsonstring);
            JSONObject urlsobject = jsonobject.getJSONObject("urls");
            strAboutUrl = urlsobject.getString("about");
            strHelpUrl = urlsobject.getString("help");
            strRadarUrl = urlsobject.getString("radar");
            strBaseUrl = urlsobject.getString("base");
            strConfigUrl = urlsobject.getString("config");
            strCompanyName = jsonobject.getString("name");
            // getString coerces numbers to text, so "preferred": 2 and "2" both give 2.
            // Non-numeric text throws NumberFormatException, which is not caught here.
            iPreferred = Integer.parseInt(jsonobject.getString("preferred"));
            Log.d(TAG, strAboutUrl);
            Log.d(TAG, strHelpUrl);
            Log.d(TAG, strRadarUrl);
            Log.d(TAG, strBaseUrl);
            Log.d(TAG, strConfigUrl);
            Log.d(TAG, strCompanyName);
            Log.d(TAG, "" + iPreferred);
        } catch (JSONException e) {
            Log.d(TAG, "Fehler bei Laden JSON-URL");
        }
    }

    /**
     * Returns the value as text, or null when the key is missing; the JSONException is printed,
     * not thrown.
     */
    public String getJSONString(JSONObject job, String key) {
        String result = null;
        try {
            result = job.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the value parsed as an int, for example "12" gives 12, and 0 when the key is
     * missing. Text such as "1.5" throws an uncaught NumberFormatException.
     */
    public int getJSONInt(JSONObject job, String key) {
        int result = 0;
        try {
            String intres = job.getString(key);
            if (intres != null) {
                result = Integer.parseInt(intres);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Compares two form arrays whose elements are [type, object] pairs. They match when the
     * lengths are equal and, element by element, the types, "name" and "label" agree. For "select"
     * and "multi" the options must also match by count and by label and value, in order. Other
     * keys are ignored. For example, two text fields with equal name and label but different
     * "hint" compare true. Any JSONException gives false.
     */
    public boolean checkJSONEquality(JSONArray arr1, JSONArray arr2) {
        Log.d(TAG, "checkJSONEquality");
        int numberForms1 = arr1.length();
        int numberForms2 = arr2.length();
        // Two empty arrays skip the loop and compare true.
        if (numberForms1 == numberForms2) {
            Log.d(TAG, "Same Number of Forms: " + numberForms1);
            for (int i = 0; i < arr1.length(); i++) {
                try {
                    JSONArray objarr1 = arr1.getJSONArray(i);
                    JSONArray objarr2 = arr2.getJSONArray(i);
                    // A non-string first element throws ClassCastException, which this catch does
                    // not handle.
                    String objtype1 = (String) objarr1.get(0);
                    String objtype2 = (String) objarr2.get(0);
                    if (objtype1.equals(objtype2)) {
                        Log.d(TAG, "Same Form-Type");
                        JSONObject object1 = (JSONObject) objarr1.get(1);
                        JSONObject object2 = (JSONObject) objarr2.get(1);
                        String nameobj1 = object1.getString("name");
                        String nameobj2 = object2.getString("name");
                        String labelobj1 = object1.getString("label");
                        String labelobj2 = object2.getString("label");
                        if (nameobj1.equals(nameobj2) && labelobj1.equals(labelobj2)) {
                            Log.d(TAG, "Same name and label");
                        } else {
                            return false;
                        }
                        // Checking one type is enough, since both types were found equal above.
                        if (objtype1.equals("select") || objtype1.equals("multi")) {
                            JSONArray options1 = (JSONArray) object1.get("options");
                            JSONArray options2 = (JSONArray) object2.get("options");
                            if (options1.length() != options2.length()) {
                                return false;
                            } else {
                                Log.d(TAG, "Same number of options" + options1.length());
                                for (int j = 0; j < options1.length(); j++) {
                                    JSONObject items1 = (JSONObject) options1.get(j);
                                    JSONObject items2 = (JSONObject) options2.get(j);
                                    String nameitem1 = items1.getString("label");
                                    String nameitem2 = items2.getString("label");
                                    String valueitem1 = items1.getString("value");
                                    String valueitem2 = items2.getString("value");
                                    if (!nameitem1.equals(nameitem2) || !valueitem1.equals(valueitem2)) {
                                        return false;
                                    }
                                }
                            }
                        } else {
                            Log.d(TAG, "No Select or Multi, condition true");
                        }
                    } else {
                        return false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "checkJSONEquality JSONException");
                    return false;
                }
            }
        } else {
            return false;
        }
        Log.d(TAG, "return true");
        return true;
    }

    /**
     * jstring is the previously saved form array as text, not the config. Returns false when the
     * download fails or the body is not a JSON object, and true in every other case.
     */
    public boolean parseWhiteLabelJSON(String jstring) {
        boolean result = false;
        // readStringFromUrl returns null on connection or HTTP errors.
        String jsonstring = DataManager.readStringFromUrl(strConfigUrl);
        JSONObject jsonobject = null;
        JSONObject radarobject = null;
        JSONObject infoobject = null;
        if (jsonstring == null) {
            return false;
        } else {
            Log.d(TAG, "JSON von Adresse: " + jsonstring);
            strConfigJSON = jsonstring;
            try {
                jsonobject = new JSONObject(jsonstring);
                // Stored before any field is read, so jobAll holds the new config even if later
                // keys are missing.
                jobAll = jsonobject;
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "No JSON object");
                return false;
            }
            if (jsonobject != null) {
                try {
                    radarobject = jsonobject.getJSONObject("radar");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "No radar object");
                }
            }
            if (jsonobject != null) {
                try {
                    infoobject = jsonobject.getJSONObject("info");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "no info object");
                }
            }
            // Missing keys leave these fields null rather than keeping old values.
            strGeoservice = getJSONString(jsonobject, "geoservice");
            strStatus = getJSONString(jsonobject, "status");
            strMessage = getJSONString(jsonobject, "message");
            strURL = getJSONString(jsonobject, "url");
            strPhone = getJSONString(jsonobject, "phone");
            strAdvancedTime = getJSONString(jsonobject, "advance_order");
            Log.d(TAG, "Advanced Time: " + TaxiApplication.advanced_time);
            if (strGeoservice == null) {
                strGeoservice = DataManager.GEOSERVICE;
            }
            // The geoservice from the config is always overridden
            strGeoservice = "yahoo";

            // Without a radar object the radar limits keep their previous values.
            if (radarobject != null) {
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
                String speed = getJSONString(infoobject, "infostringspeed");
                if (speed != null) {
                    // Non-numeric text throws an uncaught NumberFormatException; a missing key
                    // keeps the previous value.
                    fInfostringSpeed = Float.parseFloat(speed);
                }
                String interval = getJSONString(infoobject, "radarinterval");
                if (interval != null) {
                    fRadarinterval = Float.parseFloat(interval);
                }
            }


            try {
                // Keep the saved form options only if they match the server's form
                if (jstring != null && !jstring.equals("")) {
                    Log.d(TAG, "Loading from Preferences");
                    Log.d(TAG, jstring);
                    try {
                        // Throws when the config has no form array or the saved text is not a JSON
                        // array. Both cases are caught below and fall through to the server's
                        // form.
                        JSONArray moreoptions = jsonobject.getJSONArray("form");
                        JSONArray moreoptions2 = new JSONArray(jstring);
                        if (checkJSONEquality(moreoptions, moreoptions2)) {
                            DataManager.jarrMoreOptions = moreoptions2;
                            // Returns early, so the server's form is never assigned when the saved
                            // one matches.
                            return true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // When the config has no "form" array this throws and jarrMoreOptions keeps its
                // previous value.
                DataManager.jarrMoreOptions = jsonobject.getJSONArray("form");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only a failed download or a config that is not JSON returns false. A config without
            // a form array still returns true.
            result = true;
        }
        return result;
    }

    // No reachability check is done; the address is always assumed to exist
    public static boolean urlExists(String URLName) {

        return true;
    }

    /**
     * Performs a default GET and returns the body with each line ending in '\n', so CRLF endings
     * become LF. Returns null after any caught connection or HTTP error.
     */
    public static String readStringFromUrl(String urlstring) {
        URL url;
        if (urlExists(urlstring)) {
            try {
                url = new URL(urlstring);
                HttpURLConnection urlConnection;
                try {
                    urlConnection = (HttpURLConnection) url.openConnection();
                    try {

                        // HttpURLConnection throws IOException here for error statuses such as
                        // 404, so the outer catch yields null.
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        InputStreamReader inputreader = new InputStreamReader(in);
                        BufferedReader buffreader = new BufferedReader(inputreader);
                        StringBuilder text = new StringBuilder();
                        String line;

                        try {
                            while ((line = buffreader.readLine()) != null) {
                                text.append(line);
                                text.append('\n');
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return text.toString();
                    } finally {
                        // Runs on both the return and the exception path, releasing the
                        // connection.
                        urlConnection.disconnect();
                    }
                } catch (MalformedURLException e) {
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

    /**
     * Reads a raw resource with the platform default charset, ending each line in '\n'. Returns
     * null if reading fails.
     */
    public static String readRawTextFile(Context ctx, int resId) {

        Resources res = ctx.getResources();
        InputStream instream = res.openRawResource(resId);
        InputStreamReader inputreader = new InputStreamReader(instream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        StringBuilder text = new StringBuilder();
        String line;
        String s = null;

        try {
            while ((line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            return s;
        }

        s = text.toString();
        return s;
    }

    /**
     * Fills the device and package fields, for example "AndroidOS 21" on API level 21. The cast
     * throws unless the application context is a TaxiApplication.
     */
    public void gatherBundleInformation(Context ctx) {
        TaxiApplication applicationContext = (TaxiApplication) ctx.getApplicationContext();
        Log.d(TAG, "gatherBundleInformation");
        int currentapiVersion = Build.VERSION.SDK_INT;
        androidos = new String("AndroidOS " + currentapiVersion);
        Log.d(TAG, "androidos: " + androidos);
        bundleid = new String(ctx.getPackageName());
        Log.d(TAG, "Packagename: " + bundleid);

        pushToken = new String("");
        // Empty defaults keep both fields non-null if the package lookup below fails.
        bundleVersion = new String("");

        try {
            bundleVersion = new String(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "bundleVersion: " + bundleVersion);


    }



} // class
