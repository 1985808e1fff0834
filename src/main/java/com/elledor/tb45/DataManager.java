/*
 * Holds the app's configuration and taxi-request state in static fields that the rest of the
 * program reads directly. parseJSONURL reads a bundled raw JSON resource and fills the base
 * addresses, company name and preferred value. It has to run before parseWhiteLabelJSON, which
 * downloads from strConfigUrl through readStringFromUrl and then fills status, radar, info and
 * form fields. The request token, time and city are kept in the TaxiApplication SharedPreferences
 * and mirrored in static fields by the save, delete and lookup methods. gatherBundleInformation
 * records OS, package and version strings.
 */
package com.elledor.tb45;

import android.content.Context;
import android.content.SharedPreferences;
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

public class DataManager {
    /**
     * Every log call in this class uses this single tag.
     */
    private static final String TAG="Taxi-eng";

    /**
     * These five addresses are filled by parseJSONURL from the "urls" object of the raw resource;
     * strConfigUrl is the address parseWhiteLabelJSON downloads from.
     */
    public static String strAboutUrl;
    public static String strHelpUrl;
    public static String strRadarUrl;
    public static String strBaseUrl;
    public static String strConfigUrl;
    /**
     * Set by parseWhiteLabelJSON from the config's "url" key, so unlike the fields above it comes
     * from the download.
     */
    public static String strURL;
    public static String strCompanyName;

    /**
     * Holds the raw downloaded text, one '\n' per line, and is stored before the JSON is parsed,
     * so it is set even when parsing then fails.
     */
    public static String strConfigJSON;
    /**
     * Assigned only after the downloaded text parses as a JSON object.
     */
    public static JSONObject jobAll;
    /**
     * Either the previously saved form array, when it matches the downloaded one, or the
     * downloaded "form" array itself.
     */
    public static JSONArray jarrMoreOptions;

    public static Date dateTime;
    public static String strTime="Sofort";
    /**
     * Filled from the config's "advance_order" key; null when the key is absent.
     */
    public static String strAdvancedTime;
    public static String strStatus;
    public static String strMessage;
    public static String strInfostring;
    public static String strPhone;
    /**
     * parseWhiteLabelJSON always leaves this as "yahoo", whatever the config holds.
     */
    public static String strGeoservice;

    /**
     * Read from the raw resource's "preferred" key; getString turns a JSON number such as 2 into
     * "2", which parseInt turns back into 2.
     */
    public static int iPreferred;
    /**
     * The radar limits get 0 for a missing key, and keep their previous values when the config has
     * no "radar" object.
     */
    public static int iMintaxis;
    public static int iMaxtaxis;
    public static int iMinstations;
    public static int iMaxstations;
    public static int iStationmarkers;
    public static int iTaximarkers;
    public static int iObjectmarkers;
    public static float fInfostringSpeed;
    public static float fRadarinterval;

    /**
     * gatherBundleInformation resets this to an empty string.
     */
    public static String pushToken;
    public static String bundleVersion;
    public static String bundleid;
    public static String androidos;

    /**
     * Copies of the three stored preference values, kept in step by the methods below.
     */
    public static String token;
    public static String savedTime;
    public static String savedCity;
    /**
     * Preference keys shared by the save, delete and lookup methods; all of them must use the same
     * names.
     */
    public static String PARAM_REQUESTTOKEN = "token";
    public static String PARAM_REQUESTTIME = "time";
    public static String PARAM_REQUESTCITY = "city";

    /**
     * Loads all three stored values into the static mirrors, with null for any key never saved;
     * the application context must be a TaxiApplication or the cast fails.
     */
    public void lookForRequestToken(Context ctx) {
        TaxiApplication myApp = (TaxiApplication)ctx.getApplicationContext();
        SharedPreferences appSharedPrefs = myApp.getSharedPreferences();
        token = appSharedPrefs.getString(PARAM_REQUESTTOKEN, null);
        savedCity = appSharedPrefs.getString(PARAM_REQUESTCITY, null);
        savedTime = appSharedPrefs.getString(PARAM_REQUESTTIME, null);
    }

    /**
     * Removes all three keys in one edit, then clears the mirrors, so stored data and statics both
     * end up empty.
     */
    public static void deleteRequestToken(Context context)  {
        TaxiApplication myApplication = TaxiApplication.getInstance(context);
        SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();

        prefsEditor.remove(PARAM_REQUESTTOKEN);
        prefsEditor.remove(PARAM_REQUESTTIME);
        prefsEditor.remove(PARAM_REQUESTCITY);
        // commit writes synchronously, so the keys are gone from storage before the statics are
        // cleared.
        prefsEditor.commit();
        token=null;
        savedCity=null;
        savedTime=null;
    }

    /**
     * Stores only the token; the saved time and city are left as they were.
     */
    public static void saveRequestToken(Context context, String token) {
        TaxiApplication myApplication = TaxiApplication.getInstance(context);
        // The static mirror is updated before the write, so callers see the new token right away.
        DataManager.token=token;
        SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();

        prefsEditor.putString(PARAM_REQUESTTOKEN, token);
        prefsEditor.commit();
    }

    /**
     * Only the stored values change here; savedTime and savedCity take the new values only after
     * the next lookForRequestToken.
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
     * Fields are assigned in order, so a JSONException stops partway: if "help" is missing,
     * strAboutUrl gets its new value and every later field keeps its old one.
     */
    public static void parseJSONURL(Context context, int id) {
        String jsonstring = readRawTextFile(context, id);
        try {
            JSONObject jsonobject = new JSONObject(jsonstring);
            JSONObject urlsobject = jsonobject.getJSONObject("urls");
            strAboutUrl = urlsobject.getString("about");
            strHelpUrl = urlsobject.getString("help");
            strRadarUrl = urlsobject.getString("radar");
            strBaseUrl = urlsobject.getString("base");
            strConfigUrl = urlsobject.getString("config");
            strCompanyName = jsonobject.getString("name");
            iPreferred = Integer.parseInt(jsonobject.getString("preferred"));
            Log.d(TAG, strAboutUrl);
            Log.d(TAG, strHelpUrl);
            Log.d(TAG, strRadarUrl);
            Log.d(TAG, strBaseUrl);
            Log.d(TAG, strConfigUrl);
            Log.d(TAG, strCompanyName);
            Log.d(TAG, iPreferred + "");
        } catch (JSONException e) {
            Log.d(TAG, "Fehler bei Laden JSON-URL");
        }
    }

    /**
     * Returns the value as a string, or null when the key is absent, since the JSONException is
     * only logged.
     */
    public String getJSONString(JSONObject job, String str) {
        String namestr = null;
        try {
            namestr = job.getString(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return namestr;
    }

    /**
     * Returns 0 for a missing key; a stored "5" or 5 both come back as 5 because getString turns
     * numbers into text.
     */
    public int getJSONInt(JSONObject job, String str) {
        String intstr;
        try {
            intstr = job.getString(str);
            if (intstr != null) {
                return Integer.parseInt(intstr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Compares two form arrays whose elements are each a two-item array [type, object]. They match
     * only with equal length and, position by position, the same type, "name" and "label". For
     * "select" and "multi" types, the options must also agree in count, order, "label" and
     * "value". Other properties are not compared, so [["text",{"name":"a","label":"A","x":1}]]
     * matches the same entry with x set to 2. Two empty arrays are equal.
     */
    public boolean checkJSONEquality(JSONArray jarr1, JSONArray jarr2) {
        Log.d(TAG, "checkJSONEquality");
        int numberForms1=jarr1.length();
        int numberForms2=jarr2.length();
        if (numberForms1==numberForms2) {
            Log.d(TAG,"Same Number of Forms: "+numberForms1);
            for (int i=0; i < jarr1.length(); i++) {
                try {
                    JSONArray objarr1 = jarr1.getJSONArray(i);
                    JSONArray objarr2 = jarr2.getJSONArray(i);
                    String objtype1 = (String) objarr1.get(0);
                    String objtype2 = (String) objarr2.get(0);
                    if (objtype1.equals(objtype2)) {
                        Log.d(TAG,"Same Form-Type");
                        JSONObject o1 = (JSONObject) objarr1.get(1);
                        JSONObject o2 = (JSONObject) objarr2.get(1);
                        String namestr1 = o1.getString("name");
                        String namestr2 = o2.getString("name");
                        String labelstr1 = o1.getString("label");
                        String labelstr2 = o2.getString("label");
                        if (namestr1.equals(namestr2) && labelstr1.equals(labelstr2)) {
                            Log.d(TAG,"Same name and label");
                            // Only these two types carry an options list that takes part in the
                            // comparison.
                            if (objtype1.equals("select") || objtype1.equals("multi")) {
                                JSONArray optionsstr1 = (JSONArray) o1.get("options");
                                JSONArray optionsstr2 = (JSONArray) o2.get("options");

                                if (optionsstr1.length()!=optionsstr2.length()) {
                                    return false;
                                } else {
                                    Log.d(TAG, "Same number of options" + optionsstr1.length());
                                    for (int j = 0; j < optionsstr1.length(); j++) {
                                        JSONObject out1 = (JSONObject) optionsstr1.get(j);
                                        JSONObject out2 = (JSONObject) optionsstr2.get(j);
                                        String namestr1e = out1.getString("label");
                                        String namestr2e = out2.getString("label");
                                        String valuestr1e = out1.getString("value");
                                        String valuestr2e = out2.getString("value");
                                        if (!namestr1e.equals(namestr2e) || !valuestr1e.equals(valuestr2e)) {
                                            return false;
                                        }
                                    }
                                }
                            } else {
                                Log.d(TAG,"No Select or Multi, condition true");
                            }
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG,"checkJSONEquality JSONException");
                    // A missing key or wrong element type in either array counts as not equal.
                    return false;
                }
            }
            Log.d(TAG,"return true");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fetches the configuration from strConfigUrl and returns false when the download yields null
     * or the text is not a JSON object. Other parse failures still return true, leaving the
     * affected fields unset or null.
     */
    public boolean parseWhiteLabelJSON(String presavedjson) {
        String jsonstring;
        JSONObject jsonobject = null;
        JSONObject radarobject = null;
        JSONObject infoobject = null;

        /* Init JSON Configuration */
        jsonstring = readStringFromUrl(strConfigUrl);
        // readStringFromUrl returns null for any failure to connect or open the stream, including
        // an unset or malformed address.
        if (jsonstring==null) {
            return false;
        } else {
            /* Red CJSON fine */
            Log.d(TAG, "JSON von Adresse: " + jsonstring);
            strConfigJSON = jsonstring;
            try {
                jsonobject = new JSONObject(jsonstring);
                jobAll=jsonobject;
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "No JSON object");
                return false;
            }
            try {
                if (jsonobject != null) {
                    radarobject = jsonobject.getJSONObject("radar");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "No radar object");
            }
            try {
                if (jsonobject != null) {
                    infoobject = jsonobject.getJSONObject("info");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "no info object");
            }
            strGeoservice = getJSONString(jsonobject, "geoservice");
            strStatus = getJSONString(jsonobject, "status");
            strMessage = getJSONString(jsonobject, "message");
            strURL = getJSONString(jsonobject, "url");
            strPhone = getJSONString(jsonobject, "phone");
            strAdvancedTime = getJSONString(jsonobject,"advance_order");
            // This logs TaxiApplication.advanced_time, not the strAdvancedTime value just read.
            Log.d(TAG,"Advanced Time: "+TaxiApplication.advanced_time);
            if (strGeoservice == null) {
                strGeoservice = "osm";
            }
            // This overrides the "osm" fallback above and any configured value.
            strGeoservice="yahoo";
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
                // getString gives numbers as text, so a config value of 1.5 or "1.5" both become
                // 1.5f.
                fInfostringSpeed = Float.parseFloat(getJSONString(infoobject, "infostringspeed"));
                fRadarinterval = Float.parseFloat(getJSONString(infoobject, "radarinterval"));
            }

            /* Look for JSON array form */
            /* String with all previously saved values shall not be empty */
            try {
                // A saved form is reused only when it is non-empty and checkJSONEquality finds it
                // matches the downloaded structure, so saved user entries survive only while the
                // form layout stays the same.
                if (presavedjson != null && !presavedjson.equals("")) {
                    Log.d(TAG, "Loading from Preferences");
                    Log.d(TAG, presavedjson);
                    /* Form in original json */
                    try {
                        JSONArray moreoptions = jsonobject.getJSONArray("form");
                        JSONArray moreoptions2 = new JSONArray(presavedjson);
                        boolean similarForms = checkJSONEquality(moreoptions, moreoptions2);
                        /* if they are the same, load from presaved */
                        if (similarForms) {
                            jarrMoreOptions = moreoptions2;
                            // Returns early so the downloaded form does not replace the matching
                            // saved one.
                            return true;
                        }
                    } catch (JSONException e) {
                        // A saved string that is not a JSON array, or a config without "form",
                        // falls through to the line below and uses the downloaded form instead.
                        e.printStackTrace();
                    }
                }
                /* else take new one, or no presaved form */
                jarrMoreOptions = jsonobject.getJSONArray("form");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Still true when the config has no "form" array; jarrMoreOptions then keeps its
            // previous value.
            return true;
        }
    }

    /* Always reports the address as reachable */
    public static boolean urlExists(String URLName) {
        return true;
    }

    /**
     * Performs a default GET on the address and joins the body lines with '\n', adding a newline
     * after each line. An error status makes getInputStream throw an IOException, which leads to
     * null. A read error partway returns the text read so far.
     */
    public static String readStringFromUrl(String urlstring)  {
        StringBuilder text;
        if (urlExists(urlstring)) {
            try {
                URL url = new URL(urlstring);
                try {
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    try {
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        InputStreamReader inputreader = new InputStreamReader(in);
                        BufferedReader buffreader = new BufferedReader(inputreader);
                        // The builder is created only after the stream has opened, so a connection
                        // failure never yields an empty string.
                        String line;                    text = new StringBuilder();
                        try {
                            while (( line = buffreader.readLine()) != null) {
                                text.append(line);
                                text.append('\n');
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return text.toString();
                    } finally {
                        // Runs on the normal return as well, so the connection is released after
                        // the body has been read.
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
            /* No internet connection */
            Log.d(TAG, "Can not find network address");
        }
        return null;
    }

    /* Read raw text file */
    public static String readRawTextFile(Context ctx, int resId) {
        InputStream instream = ctx.getResources().openRawResource(resId);
        InputStreamReader inputreader = new InputStreamReader(instream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();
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

    public void gatherBundleInformation(Context ctx) {
        TaxiApplication applicationContext = (TaxiApplication) ctx.getApplicationContext();
        Log.d(TAG,"gatherBundleInformation");
        /* Read OS version */
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // For example, SDK_INT 28 gives "AndroidOS 28".
        androidos = new String("AndroidOS " + currentapiVersion);
        Log.d(TAG,"androidos: "+androidos);

        /* Read package name and version */
        bundleid = new String(ctx.getPackageName());
        Log.d(TAG,"Packagename: "+bundleid);
        // Both fields start empty, so bundleVersion stays "" if the package lookup below fails.
        pushToken = new String("");
        bundleVersion = new String("");
        try {
            // Looks up this app's own package with flags 0 just to read its versionName.
            bundleVersion = new String(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "bundleVersion: " + bundleVersion);
    }
}
