package com.elledor.tb93;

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

/**
 * Holds the configuration and request data of the application
 *
 */
public class DataManager {

    private static final String TAG = "Taxi-eng";
    public static int iMaxstations;
    public static int iPreferred;
    public static String strAboutUrl;
    public static String strHelpUrl;
    public static String strRadarUrl;
    public static String strBaseUrl;
    public static String strConfigUrl;
    public static float fRadarinterval;
    public static float fInfostringSpeed;
    public static String strCompanyName;
    public static String strInfostring;
    public static String strConfigJSON;
    public static int iMinstations;
    public static int iObjectmarkers;
    public static int iTaximarkers;
    public static int iStationmarkers;
    public static int iMaxtaxis;
    public static int iMintaxis;
    public static String strGeoservice;
    public static String strStatus;
    public static String strMessage;
    public static JSONObject jobAll;
    public static JSONArray jarrMoreOptions;
    public static String strURL;
    public static String strTime = "Sofort";
    public static String strPhone;
    public static String bundleid;
    public static String pushToken;
    public static String bundleVersion;
    public static String androidos;
    public static String savedTime;
    public static String savedCity;
    public static String strAdvancedTime;
    public static Date dateTime;
    public static String PARAM_REQUESTTOKEN = "token";
    public static String PARAM_REQUESTTIME = "time";
    public static String PARAM_REQUESTCITY = "city";
    private static final String GEOSERVICE = "osm";
    public static String token;

    /**
     *
     * @param ctx  The context of the application to get preferences saved in shared preferences
     */
    public void lookForRequestToken(Context ctx) {
        // The application object must be a TaxiApplication, otherwise the cast throws
        // ClassCastException.
        TaxiApplication myApp = (TaxiApplication) ctx.getApplicationContext();
        SharedPreferences appSharedPrefs = myApp.getSharedPreferences();

        // Any key not yet saved comes back as null.
        token = appSharedPrefs.getString(PARAM_REQUESTTOKEN,null);
        savedCity = appSharedPrefs.getString(PARAM_REQUESTCITY,null);
        savedTime = appSharedPrefs.getString(PARAM_REQUESTTIME,null);
    }

    /**
     * Deletes the saved request token, time and city
     *
     * @param context the context of the application
     */
    public static void deleteRequestToken(Context context) {
        TaxiApplication myApplication = TaxiApplication.getInstance(context);
        SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        // All three keys are removed in one commit, then the in-memory copies are cleared so they
        // match storage.
        prefsEditor.remove(PARAM_REQUESTTOKEN);
        prefsEditor.remove(PARAM_REQUESTTIME);
        prefsEditor.remove(PARAM_REQUESTCITY);
        prefsEditor.commit();
        token = null;
        savedCity = null;
        savedTime = null;
    }

    /**
     * Saves the request token into the shared preferences
     * @param context the context of the application
     * @param token
     */
    public static void saveRequestToken(Context context, String token) {
        TaxiApplication myApplication = TaxiApplication.getInstance(context);
        DataManager.token = token;
        SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        // Time and city entries are left untouched. commit writes synchronously, so the token is
        // stored when this returns.
        prefsEditor.putString(PARAM_REQUESTTOKEN, token);
        prefsEditor.commit();
    }

    /**
     * Save the requested time and city into shared preferences bundle
     *
     * @param context context of the application
     * @param time Advanced time
     * @param city City
     */
    public static void saveRequestTimeAndCity(Context context, String time, String city) {
        TaxiApplication myApplication = TaxiApplication.getInstance(context);
        SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        // Only storage is written. savedTime and savedCity keep their previous values until
        // lookForRequestToken reads them back.
        prefsEditor.putString(PARAM_REQUESTTIME, time);
        prefsEditor.putString(PARAM_REQUESTCITY, city);
        prefsEditor.commit();
    }

    /**
     * To be used for parsing a .json from raw folder. The urls to request data from are specified in json,
     * as well as the company name and the preferred number of taxis.
     * @param context The context of the application
     * @param resId Resource ID of raw file, located in res/raw.
     */
    public static void parseJSONURL(Context context, int resId) {
        String jsonstring = readRawTextFile(context, resId);
        JSONObject jsonobject;
        try {
            jsonobject = new JSONObject(jsonstring);
            // The raw file must contain a "urls" object with about, help, radar, base and config,
            // plus top-level name and preferred.
            JSONObject urlsobject = jsonobject.getJSONObject("urls");
            strAboutUrl = urlsobject.getString("about");
            strHelpUrl = urlsobject.getString("help");
            strRadarUrl = urlsobject.getString("radar");
            strBaseUrl = urlsobject.getString("base");
            strConfigUrl = urlsobject.getString("config");
            strCompanyName = jsonobject.getString("name");
            // "preferred" is stored as a JSON string and converted here. A non-numeric value
            // throws NumberFormatException, which the JSONException handler below does not catch.
            iPreferred = Integer.parseInt(jsonobject.getString("preferred"));
            Log.d(TAG, strAboutUrl);
            Log.d(TAG, strHelpUrl);
            Log.d(TAG, strRadarUrl);
            Log.d(TAG, strBaseUrl);
            Log.d(TAG, strConfigUrl);
            Log.d(TAG, strCompanyName);
            Log.d(TAG, "" + iPreferred);
        } catch (JSONException e) {
            // Fields assigned before the failing key keep their new values; the rest keep what
            // they held before.
            Log.d(TAG, "Fehler bei Laden JSON-URL");
        }
    }

    /**
     * Tries to get string from json file
     *
     * @param job The JSONObject itself, wherein the string is located
     * @param key The key to search for in job
     * @return returns the string from json object if it has been found. Otherwise returns null.
     */
    public String getJSONString(JSONObject job, String key) {
        // A missing key yields null, so callers must handle null.
        String result = null;
        try {
            result = job.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Get an integer value from a JSONObject
     *
     * @param job The JSONObject
     * @param key The key for value of interest
     * @return integer contained in JSONObject, 0 if the key is missing
     */
    public int getJSONInt(JSONObject job, String key) {
        // A missing key gives 0 after printing the stack trace. A value that is present but not an
        // integer string makes parseInt throw NumberFormatException, which is not caught here.
        String result = null;
        try {
            result = job.getString(key);
            if(result != null) {
                return Integer.parseInt(result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Checks if two jsonarrays are equal, i.e. if all forms have the same order and structure
     *
     * @param arr1 first jsonarray
     * @param arr2 second jsonarray
     *
     * @return true if equal, false otherwise
     */
    public boolean checkJSONEquality(JSONArray arr1, JSONArray arr2) {
        Log.d(TAG, "checkJSONEquality");
        // Each form entry is an array whose first element is the type string and whose second is
        // an object with name, label and, for select and multi, options. Arrays of differing
        // length return false without looking at entries. Any JSONException returns false.
        int numberForms1 = arr1.length();
        int numberForms2 = arr2.length();
        if (numberForms1 == numberForms2) {
            Log.d(TAG, "Same Number of Forms: " + numberForms1);
            for (int i = 0; i < arr1.length(); i++) {
                try {
                    JSONArray objarr1 = arr1.getJSONArray(i);
                    JSONArray objarr2 = arr2.getJSONArray(i);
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
                            // Only select and multi entries carry options. For other types,
                            // matching type, name and label is enough.
                            if (objtype1.equals("select") || objtype1.equals("multi")) {
                                JSONArray options1 = (JSONArray) object1.get("options");
                                JSONArray options2 = (JSONArray) object2.get("options");
                                if (options1.length() != options2.length()) {
                                    return false;
                                }
                                Log.d(TAG, "Same number of options" + options1.length());
                                // Options are compared pairwise by index, so the same options in
                                // another order count as different.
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
                            } else {
                                Log.d(TAG, "No Select or Multi, condition true");
                            }
                        } else {
                            return false;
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
            Log.d(TAG, "return true");
            return true;
        }
        return false;
    }

    /**
     * Parses the main info of white label app from config url: geoservice, status, message, url,
     * phone, advance_order, the radar object (behaviour of the map), the info object (info shown
     * under the map) and the form array (additional parameters requested from the user).
     *
     * @param jstring a string in json format with previously saved form values. If the form
     *                structure is unchanged, those values are used for the forms
     * @return false if the config could not be read or is not a JSON object, true otherwise
     */
    public boolean parseWhiteLabelJSON(String jstring) {
        // False is returned when nothing could be fetched, and when the content is not a JSON
        // object (after strConfigJSON has been set).
        String jsonstring = readStringFromUrl(strConfigUrl);
        if(jsonstring == null) {
            return false;
        } else {
            Log.d(TAG, "JSON von Adresse: " + jsonstring);
            // The raw config text is kept even if it does not parse as JSON.
            strConfigJSON = jsonstring;
            JSONObject jsonobject = null;
            JSONObject radarobject = null;
            JSONObject infoobject = null;
            try {
                jsonobject = new JSONObject(jsonstring);
                jobAll = jsonobject;
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "No JSON object");
                return false;
            }

            if(jsonobject != null) {
                try {
                    radarobject = jsonobject.getJSONObject("radar");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "No radar object");
                }
            }

            if(jsonobject != null) {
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
            if(strGeoservice == null) {
                strGeoservice = GEOSERVICE;
            }
            strGeoservice = "yahoo";
            // Without a radar object the taxi, station and marker limits keep their earlier
            // values. Within it, each missing key sets its field to 0.
            if(radarobject != null) {
                iMintaxis = getJSONInt(radarobject, "mintaxis");
                iMaxtaxis = getJSONInt(radarobject, "maxtaxis");
                iMinstations = getJSONInt(radarobject, "minstations");
                iMaxstations = getJSONInt(radarobject, "maxstations");
                iStationmarkers = getJSONInt(radarobject, "stationmarkers");
                iTaximarkers = getJSONInt(radarobject, "taximarkers");
                iObjectmarkers = getJSONInt(radarobject, "objectmarkers");
            }
            // Without an info object the info string, speed and interval keep their earlier
            // values.
            if(infoobject != null) {
                strInfostring = getJSONString(infoobject, "infostring");
                fInfostringSpeed = Float.parseFloat(getJSONString(infoobject, "infostringspeed"));
                fRadarinterval = Float.parseFloat(getJSONString(infoobject, "radarinterval"));
            }
            try {
                //the case when we have previous values in jstring, we would like to try to use
                // them in fields
                if(jstring != null && !jstring.equals("")) {
                    Log.d(TAG, "Loading from Preferences");
                    Log.d(TAG, jstring);
                    try {
                        JSONArray moreoptions = jsonobject.getJSONArray("form");
                        JSONArray moreoptions2 = new JSONArray(jstring);
                        // Saved values replace the config form only when every entry matches in
                        // order, type, name and label, and, for select or multi entries, in option
                        // labels and values. The saved array then becomes the form, so values
                        // entered earlier are kept.
                        if(checkJSONEquality(moreoptions, moreoptions2)) {
                            jarrMoreOptions = moreoptions2;
                            //return if we have managed to load the fields with previous values
                            return true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reached when there is no saved form, when it differs from the config, or when
                // either array fails to parse. The form from the config is then used as it is.
                jarrMoreOptions = jsonobject.getJSONArray("form");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Always reports the url as reachable
     *
     * @param URLName String where we want to connect
     * @return always true
     */
    public static boolean urlExists(String URLName){
        return true;
    }

    /**
     * makes connection to the url and reads the content there
     *
     * @param urlstring the string of the url where we want to connect
     * @return the content of the url in string format, null on failure
     */
    public static String readStringFromUrl(String urlstring) {
        if(urlExists(urlstring)) {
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
                            // Every line gets a trailing '\n', so the result ends with a newline
                            // even if the body did not. An IOException while reading returns the
                            // lines read so far.
                            while ((line = buffreader.readLine()) != null) {
                                text.append(line);
                                text.append('\n');
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        String jsonstring = text.toString();
                        return jsonstring;
                    } finally {
                        // Runs before the read text is handed back, so the connection is released
                        // both on return and on exception.
                        urlConnection.disconnect();
                    }
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                    Log.d(TAG, "Malformed URL");
                } catch (SocketTimeoutException e1) {
                    e1.printStackTrace();
                    Log.d(TAG, "Socket Time out");
                }
            } catch (IOException e) {
                // Also catches the MalformedURLException thrown by new URL, since it is a subclass
                // of IOException. Every failure path ends with null.
                e.printStackTrace();
            }
        } else {
                Log.d(TAG, "Can not find network address");
            }
        return null;
    }

    /**
     * This function returns the content of text file as a String.
     *
     * @param ctx The application's context.
     * @return The text in raw file embedded in specified resource ID.
     */
    public static String readRawTextFile(Context ctx, int resId) {
        String jsonstring = null;
        Resources res = ctx.getResources();
        InputStream instream = res.openRawResource(resId);
        InputStreamReader inputreader = new InputStreamReader(instream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        StringBuilder text = new StringBuilder();
        String line;

        try {
            // Line terminators are normalised to '\n' and one is added after the last line. A read
            // error returns null instead of partial text.
            while ((line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            return null;
        }
        jsonstring = text.toString();
        return jsonstring;
    }

    /**
     * Geather info about this platform and save it in variables
     */
    public void gatherBundleInformation(Context ctx) {
        TaxiApplication applicationContext = ((TaxiApplication) ctx.getApplicationContext());
        Log.d(TAG, "gatherBundleInformation");

        // Get Android OS
        int currentapiVersion = Build.VERSION.SDK_INT;
        // For example, API level 21 gives "AndroidOS 21".
        androidos = new String("AndroidOS " + currentapiVersion);
        Log.d(TAG, "androidos: " + androidos);

        bundleid = new String(ctx.getPackageName());
        Log.d(TAG, "Packagename: " + bundleid);

        // pushToken starts empty
        pushToken = new String("");

        // Get app bundleVersion
        bundleVersion = new String("");
        try {
            // If the package cannot be found, bundleVersion stays the empty string set above.
            bundleVersion = new String(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "bundleVersion: " + bundleVersion);
    }

}
