/*
 * Keeps app-wide state in public static fields that every caller shares without locking: the
 * pending request token, time and city mirrored in shared preferences, URLs read from a bundled
 * JSON resource, and settings downloaded from the configuration URL. parseJSONURL must run before
 * parseWhiteLabelJSON, because the download reads the strConfigUrl that parseJSONURL sets.
 * parseWhiteLabelJSON fills the status, radar and info fields and then picks the form list: a
 * previously stored form array wins when checkJSONEquality finds it matches the downloaded one,
 * and otherwise the downloaded array is used. Text arrives through readRawTextFile or
 * readStringFromUrl, and both join the lines of the content with newlines.
 */
package com.elledor.tb25;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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

/**
 * Global Methoden für die Datenbereitstellung für Menu, Request
 *
 */

public class DataManager {
    private static final String TAG = "Taxi-eng";
    /**
     * Preference keys under which the request token, time and city are stored; deleteRequestToken
     * removes all three together.
     */
    public static String PARAM_REQUESTTOKEN = "token", PARAM_REQUESTTIME = "time", PARAM_REQUESTCITY = "city";
    /**
     * In-memory copies of the stored request values; null means the key was absent when last read
     * or has been deleted.
     */
    public static String token, savedTime, savedCity;
    /**
     * Fallback geoservice when the downloaded configuration has no "geoservice" key.
     */
    private static final String GEOSERVICE = "osm";

    // Regionale Daten
    public static String strConfigUrl, strCompanyName, strBaseUrl, strAboutUrl,strHelpUrl, strRadarUrl, strConfigJSON;
    /**
     * The whole parsed configuration from the last download that parsed as a JSON object.
     */
    public static JSONObject jobAll;

    // Radareinstellungen
    public static int iMintaxis, iMaxtaxis, iMinstations, iMaxstations, iStationmarkers, iTaximarkers,iObjectmarkers,
                        iPreferred;
    public static Date dateTime;

    public static String androidos, bundleid, bundleVersion, pushToken;
    /**
     * Mostly filled from top-level keys of the downloaded configuration; strTime starts as
     * "Sofort" and is not assigned anywhere in this class.
     */
    public static String strGeoservice, strStatus, strMessage, strURL, strPhone, strTime = "Sofort",
                            strAdvancedTime, strInfostring;

    /**
     * Read from the "info" object; they keep their previous values when that object is absent.
     */
    public static float fInfostringSpeed, fRadarinterval;

    // Form request
    public static JSONArray jarrMoreOptions;

// ***** Save, delete, request information for/about requests ********************

    public void lookForRequestToken(Context ctx) {

        // check in Prefs for requetsid
        TaxiApplication myApp = (TaxiApplication) ctx.getApplicationContext();
        SharedPreferences appSharedPrefs = myApp.getSharedPreferences();

        // Absent keys yield null, so after this call token == null means no request is stored.
        // These reads overwrite whatever the static fields held, including values set by
        // saveRequestToken.
        token = appSharedPrefs.getString(PARAM_REQUESTTOKEN, null );
        savedCity = appSharedPrefs.getString( PARAM_REQUESTCITY, null);
        savedTime = appSharedPrefs.getString( PARAM_REQUESTTIME, null);

    }

    // Delete request token
    public static void deleteRequestToken(Context context) {

        TaxiApplication myApplication = TaxiApplication.getInstance(context);
        SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();

        // All three keys go in one edit; commit writes them synchronously before the in-memory
        // copies are cleared.
        prefsEditor.remove(PARAM_REQUESTTOKEN);
        prefsEditor.remove(PARAM_REQUESTTIME);
        prefsEditor.remove(PARAM_REQUESTCITY);
        prefsEditor.commit();
        token = null;
        savedCity = null;
        savedTime = null;
    }

    // Write request token
    public static void saveRequestToken(Context context, String token ) {

        TaxiApplication myApplication = TaxiApplication.getInstance(context);
        // Only the token is mirrored in memory here; savedTime and savedCity keep their current
        // values.
        DataManager.token = token;
        SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        prefsEditor.putString(PARAM_REQUESTTOKEN, token);
        prefsEditor.commit();

    }

    // Write preorder time and city
    public static void saveRequestTimeAndCity(Context context, String time, String city) {
        // Writes preferences only; savedTime and savedCity pick up these values on the next
        // lookForRequestToken call.
        TaxiApplication myApplication = TaxiApplication.getInstance(context);

        SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        prefsEditor.putString(PARAM_REQUESTTIME, time);
        prefsEditor.putString( PARAM_REQUESTCITY, city);
        prefsEditor.commit();
    }
// ************************************************************************

// ***** UTILITIES ************************************************************************

    // ***** Laden der Konfigurations URL

    public static void parseJSONURL(Context context, int ResourceID ) {

        // Expects the resource to hold an object with "urls" (about, help, radar, base, config),
        // "name" and "preferred". A missing key raises JSONException at its read, which leaves the
        // fields assigned before it set and the later ones unchanged.
        String jsonstring = readRawTextFile(context,  ResourceID);


        try {
            JSONObject jsonobject = new JSONObject(jsonstring);

            JSONObject urlsobject = jsonobject.getJSONObject("urls");
            strAboutUrl = urlsobject.getString("about");
            strHelpUrl = urlsobject.getString("help");
            strRadarUrl = urlsobject.getString("radar");
            strBaseUrl = urlsobject.getString("base");
            strConfigUrl = urlsobject.getString("config");
            strCompanyName = jsonobject.getString("name");
            // getString turns a JSON number into text, so "preferred": 2 and "preferred": "2" both
            // give 2; non-integer text throws NumberFormatException, which is not caught here.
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
     * Returns the value under key as text, or null when the key is absent, after printing the
     * exception.
     */
    public String getJSONString(JSONObject job, String key )
    {
        String result = null;
        try {
            result = job.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A missing key gives 0. The value goes through its text form, so 12 or "12" yields 12, while
     * "12.5" throws NumberFormatException out of this method.
     */
    public int getJSONInt(JSONObject job, String key)
    {
        String result;
        try {
            result = job.getString(key);
            if (result != null) return Integer.parseInt(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Treats each array element as a form entry [type, {name, label, options}]. It returns true
     * only if both arrays have the same length and every entry matches in order by type, name and
     * label, and, for select and multi entries, by the label and value of each option. Two empty
     * arrays count as equal. A missing key or a non-array entry makes it return false, and so do
     * two select entries whose options are the same but in swapped order.
     */
    public boolean checkJSONEquality (JSONArray arr1, JSONArray arr2) {

        Log.d(TAG, "checkJSONEquality");

        int numberForms1 = arr1.length();
        int numberForms2 = arr2.length();

        if (numberForms1 == numberForms2) {
            Log.d(TAG, "Same Number of Forms: " + numberForms1);
            for (int i=0; i<arr1.length(); i++) {

                try {
                    JSONArray objarr1 = arr1.getJSONArray(i);
                    JSONArray objarr2 = arr2.getJSONArray(i);

                    String objtype1 = (String) objarr1.get(0);
                    String objtype2 = (String) objarr2.get(0);

                    if (objtype1.equals(objtype2)) {
                        Log.d(TAG, "Same Form-Type");
                    } else {
                        return false;
                    }

                    // Daten die geprüft werden sollen
                    JSONObject object1 = (JSONObject) objarr1.get(1);
                    JSONObject object2 = (JSONObject) objarr2.get(1);

                    String nameobj1  = object1.getString("name");
                    String nameobj2 = object2.getString("name");
                    String labelobj1  = object1.getString("label");
                    String labelobj2 = object2.getString("label");

                    if (nameobj1.equals(nameobj2) && labelobj1.equals(labelobj2)) {
                        Log.d(TAG, "Same name and label");
                    } else {
                        return false;
                    }


                    // Nur select und multi beinhalten Optionen
                    if (objtype1.equals("select") || objtype1.equals("multi")) {

                        JSONArray options1 = (JSONArray) object1.get("options");
                        JSONArray options2 = (JSONArray) object2.get("options");

                        if (options1.length() != options2.length()) {
                            return false;
                        }

                        Log.d (TAG, "Same number of options" + options1.length());

                        for (int j=0; j<options1.length(); j++) {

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

                    } else {
                        Log.d (TAG, "No Select or Multi, condition true");
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "checkJSONEquality JSONException");
                    // A malformed entry on either side ends the comparison as unequal instead of
                    // passing the exception to the caller.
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
     * Downloads the configuration from strConfigUrl, so parseJSONURL must have run first. Returns
     * false when the download yields null or is not a JSON object. jstring is the previously stored form array, null
     * or empty when there is none.
     */
    public boolean parseWhiteLabelJSON(String jstring)
    {
        // A null result means the download failed; strConfigJSON and all parsed fields then keep
        // their earlier values.
        String jsonstring = readStringFromUrl(strConfigUrl);

        if (jsonstring == null) return false;

        Log.d(TAG, "JSON von Adresse: " + jsonstring );
        // Stored before parsing, so it holds the downloaded text even if that text then fails to
        // parse as an object.
        strConfigJSON = jsonstring;

        JSONObject jsonobject = null;
        JSONObject radarobject = null;
        JSONObject infoobject = null;

        try { jsonobject = new JSONObject(jsonstring); jobAll = jsonobject;
        } catch (JSONException e) { e.printStackTrace(); Log.d(TAG, "No JSON object"); return false;}


        // A missing "radar" or "info" object only leaves its variable null, so the matching fields
        // below keep their earlier values.
        if (jsonobject != null)
            try {  radarobject = jsonobject.getJSONObject("radar");
            } catch (JSONException e) { e.printStackTrace(); Log.d(TAG, "No radar object");}


        if (jsonobject != null)
            try { infoobject = jsonobject.getJSONObject("info");
            } catch (JSONException e) { e.printStackTrace(); Log.d(TAG, "no info object");}


        // Each missing top-level key sets its field to null through getJSONString.
        strGeoservice = getJSONString (jsonobject, "geoservice");
        strStatus = getJSONString (jsonobject, "status");
        strMessage = getJSONString (jsonobject, "message");
        strURL = getJSONString (jsonobject,"url");
        strPhone = getJSONString (jsonobject,"phone");
        strAdvancedTime = getJSONString (jsonobject, "advance_order");
        Log.d(TAG, "Advanced Time: " + TaxiApplication.advanced_time);

        // Fixed Dienst in Konstante
        if (strGeoservice == null) strGeoservice = GEOSERVICE;

        strGeoservice = "yahoo";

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
            // getJSONString gives the text of each value, which parseFloat reads, so 0.5 gives
            // 0.5f; a missing key yields null, and the resulting exception is not caught here.
            fInfostringSpeed = Float.parseFloat(getJSONString(infoobject, "infostringspeed"));
            fRadarinterval = Float.parseFloat(getJSONString(infoobject,"radarinterval"));
        }

        // Wenn Preferences schon geladen waren..
        try {


            // The stored jstring is kept only when checkJSONEquality finds it matches the
            // downloaded "form"; keeping it preserves any fields that the check ignores.
            if ((jstring != null) && !jstring.equals("")) {
                Log.d(TAG, "Loading from Preferences");
                Log.d(TAG, jstring);
                // Lade Formdaten, prüfe und lade ggf. neu

                JSONArray moreoptions;
                try {
                    moreoptions = jsonobject.getJSONArray("form");
                    JSONArray moreoptions2 = new JSONArray(jstring);

                    if (checkJSONEquality(moreoptions, moreoptions2)) {
                        jarrMoreOptions = moreoptions2;
                        return true;
                    }
                } catch (JSONException e) {
                    // An unparsable jstring or a missing "form" falls through to the plain
                    // assignment from the download.
                    e.printStackTrace();
                }
            }


            // Aus JSON-Datei lesen
            jarrMoreOptions = jsonobject.getJSONArray("form");
        } catch (JSONException e) {
            // Without a "form" array, jarrMoreOptions keeps its previous value, and the method
            // still returns true.
            e.printStackTrace();
        }

        return true;
    }

    /**
     * * ***************************************  Netzwerkaufrufe **************************************
     */

    public static boolean urlExists(String URLName){
        return true;
    }

    /**
     * Returns the whole response body with a newline after each line. It returns null when the URL
     * cannot be parsed, the connection cannot be opened or the response stream fails, a socket
     * timeout included. A read error partway through leaves the text read so far as the result.
     */
    public static String readStringFromUrl (String urlstring) {

        String result = null;

        if (urlExists(urlstring)) {

            try {
                URL url = new URL(urlstring);
                try {
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    try {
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
                        result = text.toString();
                    } finally {
                        // Runs whether reading succeeded or getInputStream threw, so the
                        // connection is released before any exception reaches the catches below.
                        urlConnection.disconnect();
                    }
                }
                catch (MalformedURLException e) { e.printStackTrace();
                    Log.d(TAG, "Malformed URL");}
                catch (SocketTimeoutException e) { e.printStackTrace();
                    Log.d(TAG, "Socket Time out");}

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else Log.d(TAG, "Can not find network address");

        return result;
    }

    /**
     * * ***************************************  Lade Daten aus dem Ressourcen-Ordner **************************************
     */

    public static String readRawTextFile(Context ctx, int resId)
    {
        // Returns the resource text with a newline appended to every line, the last one included;
        // an IOException while reading returns null.
        String result = null;
        InputStream inputStream = ctx.getResources().openRawResource(resId);

        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        StringBuilder text = new StringBuilder();
        String line;
        try {
            while (( line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            result = text.toString();
        } catch (IOException e) {
            return result;
        }
        return result;
    }


    /**
     * * ***************************************  Basisinformationen **************************************
     */

// Sammle Paketinformationen aus App und Android
    public void gatherBundleInformation( Context ctx)
    {
        TaxiApplication applicationContext = (TaxiApplication) ctx.getApplicationContext();

        Log.d(TAG, "gatherBundleInformation");
        // get AndroidOSVersion
        int currentapiVersion = Build.VERSION.SDK_INT;
        // Build.VERSION.SDK_INT is the API level, so a device on level 21 gets "AndroidOS 21".
        androidos = new String("AndroidOS " + currentapiVersion);

        Log.d(TAG, "androidos: " + androidos);

        // get bundeldid //
        bundleid = new String(ctx.getPackageName());
        Log.d(TAG, "Packagename: " + bundleid);

        // Each call resets pushToken to an empty string.
        pushToken = new String("");

        // get bundleversion //
        bundleVersion = new String("");

        // bundleVersion stays empty if the package lookup fails.
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            bundleVersion = new String( pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "bundleVersion: " + bundleVersion);
    }



}
