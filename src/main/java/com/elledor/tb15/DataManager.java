/*
 * Loads the app's configuration and keeps it, with request data, in public static fields that
 * other code reads directly. parseJSONURL reads a bundled raw JSON resource for the service URLs,
 * company name and preferred value. parseWhiteLabelJSON then downloads the config at strConfigUrl
 * through readStringFromUrl and spreads its top-level, radar, info and form parts over the fields.
 * The form array comes from a saved copy when checkJSONEquality finds that it matches the
 * downloaded one in structure. The request token, time and city live in the application's
 * SharedPreferences and are mirrored in static fields.
 */
package com.elledor.tb15;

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

public class DataManager extends Object {

    private static final String TAG = "Taxi-eng";

    public static String token;
    /**
     * Last config object parsed by parseWhiteLabelJSON; replaced only when the downloaded text is
     * a valid JSON object.
     */
    public static JSONObject jobAll;
    /**
     * Form description: an array of [type, object] pairs, taken either from the saved copy or from
     * the config's "form" key.
     */
    public static JSONArray jarrMoreOptions;
    public static String strBaseUrl;
    public static String strAboutUrl;
    public static String strHelpUrl;
    public static String strRadarUrl;
    public static String strConfigUrl;
    public static String strCompanyName;
    public static int iPreferred;
    public static String strTime = "Sofort";
    public static String bundleid;
    public static String pushToken;
    public static String bundleVersion;
    public static String androidos;

    public static String strGeoservice;

    public static int iMintaxis, iMaxtaxis, iMinstations, iMaxstations, iStationmarkers, iTaximarkers, iObjectmarkers;
    public static float fInfostringSpeed, fRadarinterval;

    public static String strAdvancedTime;
    public static String savedCity;
    public static String savedTime;

    public static String strPhone;
    public static String strInfostring;

    public static String strURL;
    public static String strStatus;
    public static String strMessage;
    /**
     * Raw downloaded config text, stored before parsing, so it is set even when the text proves
     * not to be JSON.
     */
    public static String strConfigJSON;
    public static Date dateTime;

    private static final String GEOSERVICE = "osm"; // Yahoo or OSM; Standard = OSM

    /**
     * Returns null when the key is missing, since the JSONException is swallowed. Android's
     * org.json getString also turns non-string values into text, so a number 5 comes back as "5".
     */
    public String getJSONString(JSONObject job, String key) {
        String strResult = null;
        try {
            strResult = job.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return strResult;
    }

    /**
     * Reads the value as text and parses it, so both 5 and "5" give 5. A missing key yields 0,
     * which callers cannot tell apart from a real 0.
     */
    public int getJSONInt(JSONObject job, String key) {
        int iResult = 0;
        try {
            String tmpResult = job.getString(key);
            if (tmpResult != null) iResult = Integer.parseInt(tmpResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return iResult;
    }


    /**
     * Compares two form arrays by structure only. Each entry must be [type, object]; type, name
     * and label must match, and for "select" or "multi" entries every option's label and value
     * must match in the same order. Any other keys in the objects are ignored. For example,
     * entries with the same type and name but labels "A" and "B" give false. A missing key or a
     * non-array entry throws JSONException, which is turned into false.
     */
    public boolean checkJSONEquality(JSONArray arr1, JSONArray arr2) {
        Log.d(TAG, "checkJSONEquality");
        int numberForms1 = arr1.length();
        int numberForms2 = arr2.length();
        if (numberForms1 != numberForms2) {
            return (false);
        }
        Log.d(TAG, "Same Number of Forms: " + numberForms1);
        for (int i = 0; i < arr1.length(); i++) {
            try {
                JSONArray objarr1 = arr1.getJSONArray(i);
                JSONArray objarr2 = arr2.getJSONArray(i);

                String objtype1 = (String) objarr1.get(0);
                String objtype2 = (String) objarr2.get(0);

                if (objtype1.equals(objtype2)) {
                    Log.d(TAG, "Same Form-Type");
                } else {
                    return (false);
                }
                JSONObject object1 = (JSONObject) objarr1.get(1);
                JSONObject object2 = (JSONObject) objarr2.get(1);
                String nameobj1 = object1.getString("name");
                String nameobj2 = object2.getString("name");
                String labelobj1 = object1.getString("label");
                String labelobj2 = object2.getString("label");
                if (nameobj1.equals(nameobj2) && labelobj1.equals(labelobj2)) {
                    Log.d(TAG, "Same name and label");
                } else {
                    return (false);
                }

                // Only these two types carry an options list; any other type passes once name and
                // label match.
                if (objtype1.equals("select") || objtype1.equals("multi")) {
                    JSONArray options1 = (JSONArray) object1.get("options");
                    JSONArray options2 = (JSONArray) object2.get("options");
                    if (options1.length() != options2.length()) {
                        return (false);
                    }
                    Log.d(TAG, "Same number of options" + options1.length());

                    // Options are matched by position, so the same options in a different order
                    // count as unequal.
                    for (int j = 0; j < options1.length(); j++) {
                        JSONObject items1 = (JSONObject) options1.get(j);
                        JSONObject items2 = (JSONObject) options2.get(j);

                        String nameitem1 = items1.getString("label");
                        String nameitem2 = items2.getString("label");
                        String valueitem1 = items1.getString("value");
                        String valueitem2 = items2.getString("value");
                        if (nameitem1.equals(nameitem2) && valueitem1.equals(valueitem2)) {
                        } else {
                            return (false);
                        }
                    }
                } else {
                    Log.d(TAG, "No Select or Multi, condition true");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "checkJSONEquality JSONException");
                return (false);
            }
        }
        Log.d(TAG, "return true");
        return (true);

    }

    /**
     * Downloads from strConfigUrl, so parseJSONURL must have set it first. Returns false when
     * the download yields null or the text is not a JSON object. Later parse failures still return
     * true and leave the affected fields null or unchanged.
     */
    public boolean parseWhiteLabelJSON(String strCompareJSON) {

        String jsonstring = readStringFromUrl(strConfigUrl);
        if(jsonstring == null) return(false);
        Log.d(TAG, "JSON von Adresse: " + jsonstring);

        strConfigJSON = jsonstring;

        JSONObject jobjAll = null;
        JSONObject jobjRadar = null;
        JSONObject jobjInfo = null;

        try {
            // Keeps the parsed object in the static jobAll at once, so later steps failing does
            // not undo it.
            jobjAll = new JSONObject(jsonstring);
            jobAll = jobjAll;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "No JSON object");
            return(false);
        }

        if (jobjAll != null) {
            try {
                jobjRadar = jobjAll.getJSONObject("radar");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "No radar object");
            }
        }

        if (jobjAll != null) {
            try {
                jobjInfo = jobjAll.getJSONObject("info");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "no info object");
            }
        }

        // Each key missing from the config sets its field to null, overwriting any value from an
        // earlier call.
        strGeoservice = getJSONString(jobjAll, "geoservice");
        strStatus = getJSONString(jobjAll, "status");
        strMessage = getJSONString(jobjAll, "message");
        strURL = getJSONString(jobjAll, "url");
        strPhone = getJSONString(jobjAll, "phone");
        strAdvancedTime = getJSONString(jobjAll, "advance_order");
        Log.d(TAG, "Advanced Time: " + TaxiApplication.advanced_time);

        if (strGeoservice == null) strGeoservice = "osm";
        strGeoservice = "yahoo";

        if (jobjRadar != null) {
            // A missing radar key sets that count to 0 through getJSONInt.
            iMintaxis = getJSONInt(jobjRadar, "mintaxis");
            iMaxtaxis = getJSONInt(jobjRadar, "maxtaxis");
            iMinstations = getJSONInt(jobjRadar, "minstations");
            iMaxstations = getJSONInt(jobjRadar, "maxstations");
            iStationmarkers = getJSONInt(jobjRadar, "stationmarkers");
            iTaximarkers = getJSONInt(jobjRadar, "taximarkers");
            iObjectmarkers = getJSONInt(jobjRadar, "objectmarkers");
        }

        if (jobjInfo != null) {
            strInfostring = getJSONString(jobjInfo, "infostring");
            // A missing key leaves that value in place. Text such as "fast" ends the parse of
            // these two numbers here, and is logged.
            String strSpeed = getJSONString(jobjInfo, "infostringspeed");
            String strInterval = getJSONString(jobjInfo, "radarinterval");
            try {
                if (strSpeed != null) fInfostringSpeed = Float.parseFloat(strSpeed);
                if (strInterval != null) fRadarinterval = Float.parseFloat(strInterval);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                Log.d(TAG, "No number in info object");
            }
        }

        // With a non-empty saved form string, the saved array is kept when its structure equals
        // the downloaded one; any keys the comparison ignores keep their saved content. On a
        // mismatch or a parse error it falls through to the downloaded array. If the download has
        // no "form" key, jarrMoreOptions keeps its previous value.
        try {
            if (strCompareJSON != null && !strCompareJSON.equals("")) {
                Log.d(TAG, "Loading from Preferences");
                Log.d(TAG, strCompareJSON);
                try {
                    JSONArray moreoptions = jobjAll.getJSONArray("form");
                    JSONArray moreoptions2 = new JSONArray(strCompareJSON);
                    if (checkJSONEquality(moreoptions, moreoptions2)) {
                        jarrMoreOptions = moreoptions2;
                        // Returns here so the downloaded form does not overwrite the saved copy.
                        return(true);
                    }

                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            jarrMoreOptions = jobjAll.getJSONArray("form");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return(true);
    }


    /**
     * Loads the three saved request values into the static fields; a key never saved gives null.
     */
    public void lookForRequestToken(Context cont){
        TaxiApplication myApp = (TaxiApplication)cont.getApplicationContext();
        SharedPreferences appSharedPrefs = myApp.getSharedPreferences();

        token = appSharedPrefs.getString(PARAM_REQUESTTOKEN, null);
        savedCity = appSharedPrefs.getString(PARAM_REQUESTCITY, null);
        savedTime = appSharedPrefs.getString(PARAM_REQUESTTIME, null);
    }

    /**
     * SharedPreferences keys shared by the load, save and delete methods; changing one orphans
     * values stored under the old key.
     */
    public static String PARAM_REQUESTTOKEN = "token";
    public static String PARAM_REQUESTTIME = "time";
    public static String PARAM_REQUESTCITY = "city";


    /**
     * Removes all three keys in one commit, which writes synchronously, then clears the static
     * mirrors so readers see no request.
     */
    public static void deleteRequestToken(Context cont){
        TaxiApplication myApp = TaxiApplication.getInstance(cont);
        SharedPreferences appSharedPrefs = myApp.getSharedPreferences();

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
     * Updates the static token before persisting it, so it holds the new value even if the commit
     * fails.
     */
    public static void saveRequestToken(Context cont, String tok) {
        TaxiApplication myApp = TaxiApplication.getInstance(cont);
        token = tok;

        SharedPreferences appSharedPrefs = myApp.getSharedPreferences();
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();

        prefsEditor.putString(PARAM_REQUESTTOKEN, token);
        prefsEditor.commit();
    }
    /**
     * Writes only to SharedPreferences; the static savedTime and savedCity keep their old values
     * until lookForRequestToken reads them back.
     */
    public static void saveRequestTimeAndCity(Context cont, String time, String city) {
        TaxiApplication myApp = TaxiApplication.getInstance(cont);

        SharedPreferences appSharedPrefs = myApp.getSharedPreferences();
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();

        prefsEditor.putString(PARAM_REQUESTTIME, time);
        prefsEditor.putString(PARAM_REQUESTCITY, city);
        prefsEditor.commit();
    }

    /**
     * Fields are assigned in order, so a missing key stops at that point: if "help" is missing,
     * strAboutUrl takes the new value while the later URLs, name and preferred keep their old
     * ones. The JSONException is only logged, so callers cannot detect the failure except by
     * checking the fields.
     */
    public static void parseJSONURL(Context context, int rawid) {
        JSONObject jobjAll = null;
        String jsonstring;
        jsonstring = readRawTextFile(context, rawid);
        try {
            jobjAll = new JSONObject(jsonstring);
            JSONObject urlsobject = jobjAll.getJSONObject("urls");
            strAboutUrl = urlsobject.getString("about");
            strHelpUrl = urlsobject.getString("help");
            strRadarUrl = urlsobject.getString("radar");
            strBaseUrl = urlsobject.getString("base");
            strConfigUrl = urlsobject.getString("config");
            strCompanyName = jobjAll.getString("name");
            // "preferred" is read as text and parsed, so both 2 and "2" give 2.
            iPreferred = Integer.parseInt(jobjAll.getString("preferred"));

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

    public static boolean urlExists(String URLName) {

        return(true);
    }

    /**
     * Returns the response body with each line ended by '\n', so "a\r\nb" becomes "a\nb\n".
     * Returns null when the URL cannot be built, the connection cannot be opened, or it times out;
     * an IOException while reading keeps the text read so far. Network access on the main thread
     * throws NetworkOnMainThreadException on Android, so callers must run it on a background
     * thread.
     */
    public static String readStringFromUrl(String urlstring) {
        String strResult = null;
        if (urlExists(urlstring) == true) {
            URL url = null;
            try {
                url = new URL(urlstring);
                HttpURLConnection urlConnection = null;
                try {
                    urlConnection = (HttpURLConnection) url.openConnection();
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
                        strResult = text.toString();
                    } finally {
                        // Releases the connection whether or not reading succeeded.
                        urlConnection.disconnect();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Malformed URL");
                } catch (SocketTimeoutException s) {
                    s.printStackTrace();
                    Log.d(TAG, "Socket Time out");
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not find network address");
        }
        return (strResult);
    }


    /**
     * Reads a raw resource as text, ending every line with '\n'. Unlike readStringFromUrl, a read
     * error discards any partial text and returns null.
     */
    public static String readRawTextFile(Context ctx, int resId) {
        Resources res = ctx.getResources();
        InputStream inputStream = res.openRawResource(resId);

        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();

        try {
            while ((line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            return null;
        }
        return text.toString();
    }


    /**
     * Fills the static device fields sent elsewhere: androidos becomes "AndroidOS " plus the SDK
     * level, so API 19 gives "AndroidOS 19". pushToken is reset to an empty string on each call.
     */
    public void gatherBundleInformation(Context context) {
        TaxiApplication myApp = (TaxiApplication)context.getApplicationContext();
        Log.d(TAG, "gatherBundleInformation");
        int currentapiVersion = Build.VERSION.SDK_INT;
        androidos = new String("AndroidOS " + currentapiVersion);
        Log.d(TAG, "androidos: " + androidos);
        bundleid = new String(context.getPackageName());
        Log.d(TAG, "Packagename: " + bundleid);
        pushToken = new String("");
        bundleVersion = new String("");
        // bundleVersion stays empty if the package lookup fails.
        try {
            bundleVersion = new String(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "bundleVersion: " + bundleVersion);
    }


}
