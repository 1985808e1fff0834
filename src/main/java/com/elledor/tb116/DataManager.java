/*
 * Loads app configuration and per-request state into public static fields that the rest of the app
 * reads. parseJSONURL reads a bundled raw resource to get the service URLs. parseWhiteLabelJSON
 * then downloads the config from strConfigUrl through readStringFromUrl, so parseJSONURL must run
 * first. checkJSONEquality compares the downloaded form array with a previously saved one to
 * decide which copy is kept. The request token, time and city are mirrored between
 * SharedPreferences and static fields, and gatherBundleInformation records device and package
 * details.
 */
package com.elledor.tb116;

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
    /* Static globals */
    /* Globals to retain json info */

    public static Date dateTime;

    /**
     * These three mirror the SharedPreferences entries under the PARAM_ keys; they are null when
     * the entry is absent or after deleteRequestToken.
     */
    public static String token;
    public static String savedTime;
    public static String savedCity;

    public static String strTime = "Sofort";

    /**
     * Filled from the "urls" object of the raw resource by parseJSONURL.
     */
    public static String strAboutUrl;
    public static String strHelpUrl;
    public static String strRadarUrl;
    public static String strBaseUrl;
    public static String strConfigUrl;
    public static String pushToken;

    /**
     * Filled by parseWhiteLabelJSON from top-level keys of the downloaded config; each is null
     * when its key is missing.
     */
    public static String strURL;
    public static String strGeoservice;
    public static String strStatus;
    public static String strMessage;
    public static String strInfostring;
    public static String strPhone;
    public static String strAdvancedTime;

    /**
     * Set only when the config's "info" object has the matching key; otherwise the earlier value
     * stays.
     */
    public static float fInfostringSpeed;
    public static float fRadarinterval;

    /**
     * Read from the config's "radar" object; a missing key gives 0, and a missing radar object
     * leaves the earlier values.
     */
    public static int iMintaxis;
    public static int iMaxtaxis;
    public static int iMinstations;
    public static int iMaxstations;
    public static int iStationmarkers;
    public static int iTaximarkers;
    public static int iObjectmarkers;
    /**
     * Parsed from the "preferred" string of the raw resource, not from the downloaded config.
     */
    public static int iPreferred;
    public static String strCompanyName;

    /**
     * The downloaded config text exactly as received, with a newline after each line.
     */
    public static String strConfigJSON;

    public static String bundleid;
    public static String androidos;
    public static String bundleVersion;

    /**
     * The parsed form of strConfigJSON, set before any sub-object is read.
     */
    public static JSONObject jobAll;
    /**
     * The form definition in use. It is either the saved copy passed to parseWhiteLabelJSON or the
     * downloaded "form" array.
     */
    public static JSONArray jarrMoreOptions;

    /**
     * Fallback used when the config has no "geoservice" key.
     */
    private static final String GEOSERVICE = "osm";
    private static final String TAG = "Taxi-eng";

    /**
     * Keys used for the three SharedPreferences entries that hold the request state.
     */
    public static String PARAM_REQUESTTOKEN = "token";
    public static String PARAM_REQUESTTIME = "time";
    public static String PARAM_REQUESTCITY = "city";

    /**
     * Loads the saved request state into the static fields; any entry not stored becomes null.
     * Instance method, although it only touches static state.
     */
    public void lookForRequestToken(Context ctx) {
        TaxiApplication myApp = (TaxiApplication) ctx.getApplicationContext();
        SharedPreferences appSharedPrefs = myApp.getSharedPreferences();

        token = appSharedPrefs.getString(PARAM_REQUESTTOKEN, null);
        savedCity = appSharedPrefs.getString(PARAM_REQUESTCITY, null);
        savedTime = appSharedPrefs.getString(PARAM_REQUESTTIME, null);
     }

    /**
     * Clears both the stored entries and the static copies, so lookForRequestToken afterwards also
     * yields nulls.
     */
    public static void deleteRequestToken(Context context) {
        TaxiApplication myApplication = TaxiApplication.getInstance(context);
        SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        prefsEditor.remove(PARAM_REQUESTTOKEN);
        prefsEditor.remove(PARAM_REQUESTTIME);
        prefsEditor.remove(PARAM_REQUESTCITY);
        // commit() writes synchronously, so the removal is on disk before the static fields are
        // cleared.
        prefsEditor.commit();

        token = null;
        savedCity = null;
        savedTime = null;
    }

    /**
     * Writes only the token; time and city are stored separately by saveRequestTimeAndCity.
     */
    public static void saveRequestToken(Context context, String token) {
        TaxiApplication myApplication = TaxiApplication.getInstance(context);
        DataManager.token = token;

        SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        prefsEditor.putString(PARAM_REQUESTTOKEN, token);
        prefsEditor.commit();
    }

    /**
     * Persists time and city but leaves the static savedTime and savedCity untouched; they pick up
     * the new values only on the next lookForRequestToken.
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
     * Reads the raw resource id as JSON with a "urls" object plus "name" and "preferred" keys. A
     * missing key throws JSONException, which is logged. Fields assigned before that point keep
     * their new values, and the rest keep their old ones.
     */
    public static void parseJSONURL(Context ctx, int id) {

        String jsonstring = readRawTextFile(ctx, id);

        try {
            JSONObject jsonobject = new JSONObject(jsonstring);
            JSONObject urlsobject = jsonobject.getJSONObject("urls");

            strAboutUrl = urlsobject.getString("about");
            strHelpUrl = urlsobject.getString("help");
            strRadarUrl = urlsobject.getString("radar");
            strBaseUrl = urlsobject.getString("base");
            strConfigUrl = urlsobject.getString("config");

            strCompanyName = jsonobject.getString("name");

            // "preferred" is stored as a string in the JSON, hence the parse; a non-numeric value
            // throws NumberFormatException, which is not caught here.
            iPreferred = Integer.parseInt(jsonobject.getString("preferred"));

            Log.d(TAG, strAboutUrl);
            Log.d(TAG, strHelpUrl);
            Log.d(TAG, strRadarUrl);
            Log.d(TAG, strBaseUrl);
            Log.d(TAG, strConfigUrl);
            Log.d(TAG, strCompanyName);
            Log.d(TAG, "" + iPreferred);
        } catch(JSONException e) {
            Log.d(TAG, "Fehler bei Laden JSON-URL");
        }
    }

    /**
     * Returns the key's value as a string, or null when the key is absent, after printing the
     * exception.
     */
    public String getJSONString (JSONObject job, String strName) {
        String strReturn = null;
        try {
            strReturn = job.getString(strName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return strReturn;
    }

    /**
     * A missing key is caught and yields 0, so callers cannot tell absent from an explicit 0.
     */
    public int getJSONInt (JSONObject job, String strName) {
        int iReturn = 0;
        try {
            String strFunc = job.getString(strName);
            if (strFunc != null) iReturn = Integer.parseInt(strFunc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return iReturn;
    }

    /**
     * Each array element must itself be an array of [type, attributes]. Elements are compared in
     * order, by type and by the name and label attributes. For "select" and "multi" types, the
     * options are also compared one by one on label and value. Other attributes are ignored:
     * [["text",{"name":"a","label":"A","x":1}]] equals [["text",{"name":"a","label":"A"}]]. Any
     * mismatch in length or content, or any JSONException, returns false.
     */
    public boolean checkJSONEquality(JSONArray jarr1, JSONArray jarr2) {
        //Gesamtanzahl der Formulare
        Log.d(TAG, "checkJSONEquality");

        int numberForms1 = jarr1.length();
        int numberForms2 = jarr2.length();
        if (numberForms1 == numberForms2) {
            Log.d(TAG, "Same Number of Forms: " + numberForms1);

            //Durchsuche innerhalb des Formulars..
            for (int i = 0; i < jarr1.length(); i++) {
                try {
                    JSONArray objarr1 = jarr1.getJSONArray(i);
                    JSONArray objarr2 = jarr2.getJSONArray(i);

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

                            //Verfaher bei normalen FormTypen oder bei Select oder bei MULTI
                            if (objtype1.equals("select") || objtype1.equals("multi")) {
                                JSONArray options1 = (JSONArray) object1.get("options");
                                JSONArray options2 = (JSONArray) object2.get("options");

                                // Options must match in count and order; the same options in a
                                // different order count as different.
                                if (options1.length() == options2.length()) {
                                    Log.d(TAG, "Same number of options" + options1.length());

                                    for (int j = 0; j < options1.length(); j++) {

                                        JSONObject items1 = (JSONObject) options1.get(j);
                                        JSONObject items2 = (JSONObject) options2.get(j);

                                        String nameitem1 = items1.getString("label");
                                        String nameitem2 = items2.getString("label");

                                        String valueitem1 = items1.getString("value");
                                        String valueitem2 = items2.getString("value");

                                        if((!nameitem1.equals(nameitem2)) || (!valueitem1.equals(valueitem2)))
                                        {
                                            //Felder Select oder Multi geändert, nicht vergleichbar
                                            return false;
                                        }
                                    }

                                } else return false;
                            } else {
                                //No select or multi, condition true
                                Log.d(TAG, "No Select or Multi, condition true");
                            }
                        } else return false;

                    } else return false;
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "checkJSONEquality JSONException");
                    return false;
                }
            }
            Log.d(TAG, "return true");
            return true;
        } else return false;
    }

    /**
     * jstring is a previously saved form array, possibly null or empty. The config is downloaded
     * from strConfigUrl, so parseJSONURL must have run. Top-level strings and the radar and info
     * values are copied into static fields. Then the saved form is kept when it matches the
     * downloaded one, and otherwise the downloaded form replaces it.
     */
    public boolean parseWhiteLabelJSON(String jstring) {

        String jsonstring = readStringFromUrl(strConfigUrl);

        //Konnte keinen Weißlabel abrufen, Return False
        if (jsonstring == null) return false;
        else {

            Log.d(TAG, "JSON von Adresse: " + jsonstring);
            strConfigJSON = jsonstring;
            JSONObject jsonobject = null;
            JSONObject radarobject = null, infoobject = null;

            try {
                jsonobject = new JSONObject(jsonstring);
                jobAll = jsonobject;
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "No JSON object");
                return false;
            }

            // The radar and info objects are optional. A missing one is logged and leaves its
            // dependent fields unchanged.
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

            strGeoservice = getJSONString(jsonobject, "geoservice");
            strStatus = getJSONString(jsonobject, "status");
            strMessage = getJSONString(jsonobject, "message");
            strURL = getJSONString(jsonobject, "url");
            strPhone = getJSONString(jsonobject, "phone");
            strAdvancedTime = getJSONString(jsonobject, "advance_order");
            Log.d(TAG, "Advanced Time: " + TaxiApplication.advanced_time);

            //Kein Geoservice geladen, dann Default GeoService benutzen
            if (strGeoservice == null) strGeoservice = GEOSERVICE;

            strGeoservice = "yahoo";

            // Only runs when "radar" exists; inside it each absent key becomes 0 through
            // getJSONInt.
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
                // A missing numeric key leaves the earlier value. A non-numeric one fails
                // parsing, which is not caught here.
                String strSpeed = getJSONString(infoobject, "infostringspeed");
                if (strSpeed != null) fInfostringSpeed = Float.parseFloat(strSpeed);
                String strInterval = getJSONString(infoobject, "radarinterval");
                if (strInterval != null) fRadarinterval = Float.parseFloat(strInterval);
            }

            try {

                // The saved form wins only if it parses and checkJSONEquality finds the same
                // structure. For example, a saved select whose option values differ from the
                // download fails the check, and the code falls through to the downloaded form.
                if (jstring != null && !jstring.equals("")) {
                    Log.d(TAG, "Loading from Preferences");
                    Log.d(TAG, jstring);
                    try {
                        JSONArray moreoptions = jsonobject.getJSONArray("form");
                        JSONArray moreoptions2 = new JSONArray(jstring);

                        if (checkJSONEquality(moreoptions, moreoptions2)) {
                            jarrMoreOptions = moreoptions2;
                            return true;
                        }
                     }
                    catch (JSONException e) {
                        // A saved string that is not a JSON array, or a config without "form", is
                        // logged here. It then falls through to the download path below.
                        e.printStackTrace();
                    }
                }

                //Kein Gespeichertes JArray aus Einstellungen, da neu geladen wurde
                jarrMoreOptions = jsonobject.getJSONArray("form");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // False comes back when the download returned null or is not a JSON object. Later JSON
        // parse failures still return true.
        return true;
    }

    public static boolean urlExists(String URLName){
        return true;
    }

    /**
     * Returns the whole response body with '\n' after each line, or null when opening the
     * connection fails. If reading fails partway, the text read so far is returned.
     */
    public static String readStringFromUrl(String urlstring) {

        if (urlExists(urlstring)) {
            try
            {
                URL url = new URL(urlstring);
                try
                {
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    try
                    {

                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        InputStreamReader inputreader = new InputStreamReader(in);
                        BufferedReader buffreader = new BufferedReader(inputreader);
                        StringBuilder text = new StringBuilder();

                        String line;
                        try
                        {
                            while (( line = buffreader.readLine()) != null)
                            {
                                text.append(line);
                                text.append('\n');
                            }
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        return text.toString();

                    }
                    finally
                    {
                        // The connection is released even when reading returns early or throws.
                        urlConnection.disconnect();
                    }
                }
                catch (MalformedURLException e1) {
                    e1.printStackTrace();
                    Log.d(TAG, "Malformed URL");
                }
                catch (SocketTimeoutException e1) {
                    e1.printStackTrace();
                    Log.d(TAG, "Socket Time out");
                }
            }
            catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        else Log.d(TAG, "Can not find network address");
        return null;
    }

    /**
     * Same line-by-line read as readStringFromUrl, but from a bundled raw resource. An IOException
     * during reading returns null instead of partial text.
     */
    public static String readRawTextFile(Context ctx, int resId)
    {
        Resources res = ctx.getResources();
        InputStream instream = res.openRawResource(resId);
        InputStreamReader inputreader = new InputStreamReader(instream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        StringBuilder text = new StringBuilder();

        String line;
        try {
            while (( line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            return null;
        }
        return text.toString();
    }

    /**
     * Fills androidos as "AndroidOS " plus the SDK level, for example "AndroidOS 19". It also sets
     * bundleid to the package name and resets pushToken to empty.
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

        // Preset to empty so bundleVersion stays non-null when the package lookup throws.
        bundleVersion = new String("");
        try {
            bundleVersion = new String(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),0 ).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "bundleVersion: " + bundleVersion);
    }
}
