/*
 * Loads the app's settings into static fields that the rest of the program reads directly. The
 * raw-resource JSON parsed by parseJSONURL supplies the URLs, including strConfigUrl, so it must
 * run before parseWhiteLabelJSON, which downloads the configuration from that address and fills
 * the radar, info and form fields. A request token, time and city are kept both in the
 * application's SharedPreferences and in static fields: saveRequestToken and deleteRequestToken
 * update both, while saveRequestTimeAndCity writes only the preferences, so savedTime and
 * savedCity change only after lookForRequestToken reloads them. gatherBundleInformation separately
 * records the OS level, package name and version name.
 */
package com.elledor.tb54;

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
     * The URL fields below are written only by parseJSONURL; strConfigUrl is the address
     * parseWhiteLabelJSON downloads from.
     */
    public static String strRadarUrl;
    public static String strHelpUrl;
    public static String strAboutUrl;
    public static String strBaseUrl;
    public static String strConfigUrl;
    public static String strCompanyName;
    public static String strGeoservice;
    public static String strStatus;
    public static String strMessage;
    public static String strURL;
    public static String strPhone;
    public static String strAdvancedTime;
    public static String strTime = "Sofort";
    public static String token;
    /**
     * Fallback used when the downloaded configuration has no "geoservice" entry.
     */
    private static final String GEOSERVICE = "osm";
    public static int iPreferred;
    public static int iMintaxis;
    public static int iMaxtaxis;
    public static int iMinstations;
    public static int iMaxstations;
    public static int iStationmarkers;
    public static int iTaximarkers;
    public static int iObjectmarkers;
    public static String strInfostring;
    public static float fInfostringSpeed;
    public static Date dateTime;
    public static float fRadarinterval;

    /**
     * Copies of the stored request time and city, loaded by lookForRequestToken and cleared by
     * deleteRequestToken.
     */
    public static String savedTime;
    public static String savedCity;

    private static final String TAG = "Taxi-eng";

    /**
     * Raw text of the last configuration downloaded by parseWhiteLabelJSON, kept alongside its
     * parsed form in jobAll.
     */
    public static String strConfigJSON;

    public static JSONObject jobAll;
    /**
     * The form definition chosen by parseWhiteLabelJSON: either the previously stored array or the
     * one in the downloaded configuration.
     */
    public static JSONArray jarrMoreOptions;

    public static String pushToken;
    public static String bundleid;
    public static String bundleVersion;
    public static String androidos;
    /**
     * Keys under which the token, time and city are stored in the application's SharedPreferences.
     */
    public static String PARAM_REQUESTTOKEN = "token";
    public static String PARAM_REQUESTTIME = "time";
    public static String PARAM_REQUESTCITY = "city";

    public DataManager() {
        super();
    }

    /**
     * Each value is null when its key has never been saved or was removed by deleteRequestToken.
     */
    public void lookForRequestToken(Context ctx) {
        TaxiApplication myApp = (TaxiApplication) ctx.getApplicationContext();
        SharedPreferences appSharedPrefs = myApp.getSharedPreferences();
        token = appSharedPrefs.getString(PARAM_REQUESTTOKEN, null);
        savedCity = appSharedPrefs.getString(PARAM_REQUESTCITY, null);
        savedTime = appSharedPrefs.getString(PARAM_REQUESTTIME, null);
    }

    /**
     * commit() writes synchronously, so the keys are gone from storage before the static copies
     * are cleared.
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
     * Updates the static token and the stored token together; time and city are left untouched.
     */
    public static void saveRequestToken(Context context, String token) {
        TaxiApplication myApplication = TaxiApplication.getInstance(context);

        DataManager.token = token; // Keep in Data

        SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        prefsEditor.putString(PARAM_REQUESTTOKEN, token);
        prefsEditor.commit();
    }

    /**
     * Only the preferences change here; the static savedTime and savedCity keep their old values
     * until lookForRequestToken runs.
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
     * Fields are assigned in order, so a missing key stops the parse at that point: if "config" is
     * absent, the about, help, radar and base URLs are already updated while strConfigUrl, the
     * name and iPreferred keep their previous values. A non-numeric "preferred" throws
     * NumberFormatException, which is not caught here.
     */
    public static void parseJSONURL(Context context, int jsonResourceID) {
        // parses JSON and writes the URLs, company name and preferred value to the static fields
        JSONObject urlsobject, jsonobject;
        String jsonstring;
        jsonstring = readRawTextFile(context, jsonResourceID);

        try {
            jsonobject = new JSONObject(jsonstring);

            urlsobject = jsonobject.getJSONObject("urls");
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
     * job.getString throws on a missing key, so the caught exception turns that case into a null
     * result.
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
     * A missing key gives 0; a value present but not an integer, such as "abc", throws
     * NumberFormatException out of this method because only JSONException is caught.
     */
    public int getJSONInt(JSONObject job, String key) {
        int result = 0;

        try {
            String src = job.getString(key);

            if (src != null) {
                result = Integer.parseInt(src);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
    
    
    /*
     * checks if first and second definition of formdefinition is the same (form itself, each name of input, each label)
     */
    public boolean checkJSONEquality(JSONArray arr1, JSONArray arr2) {
        // Each form entry is a JSONArray whose element 0 is the type string and element 1 an
        // object with "name", "label" and, for "select" or "multi", an "options" array of
        // label/value objects. Entries are compared position by position, so the same fields in a
        // different order count as different; two empty arrays are equal. Example: entries
        // ["text",{name:"a",label:"A"}] and ["text",{name:"a",label:"B"}] return false at the
        // label check.
        JSONArray objarr1, objarr2;
        JSONObject object1, object2, items1, items2;
        String nameobj1, nameobj2, labelobj1, labelobj2, objtype1, objtype2, nameitem1, nameitem2, valueitem1, valueitem2;
        int numberForms1, numberForms2;        

        Log.d(TAG, "checkJSONEquality");
        numberForms1 = arr1.length();
        numberForms2 = arr2.length();

        if (numberForms1 == numberForms2) {
            Log.d(TAG, "Same Number of Forms: " + numberForms1);

            // for each field of the form check if name, label and type is the same
            // and -> if select or multi-> same name and values
            for (int i = 0; i < arr1.length(); i++) {
                // Any JSONException, such as a missing "label" key, makes the whole comparison
                // false rather than skipping the entry.
                try {
                    // check if each level of each form2 is the same as the level of form1
                    objarr1 = arr1.getJSONArray(i);
                    objarr2 = arr2.getJSONArray(i);
                    // The casts assume that layout; an element of another type raises
                    // ClassCastException, which this method does not catch.
                    objtype1 = (String) objarr1.get(0);
                    objtype2 = (String) objarr2.get(0);
                    if (objtype1.equals(objtype2)) {
                        Log.d(TAG, "Same Form-Type");
                        object1 = (JSONObject) objarr1.get(1);
                        object2 = (JSONObject) objarr2.get(1);
                        nameobj1 = object1.getString("name");
                        nameobj2 = object2.getString("name");
                        labelobj1 = object1.getString("label");
                        labelobj2 = object2.getString("label");
                        if (nameobj1.equals(nameobj2) && labelobj1.equals(labelobj2)) {
                            Log.d(TAG, "Same name and label");
                        } else {
                            return false;
                        }
                        // if type is select or multi check if options are the same                        
                        if (objtype1.equals("select") || objtype1.equals("multi")) {
                            JSONArray options1, options2;

                            options1 = (JSONArray) object1.get("options");
                            options2 = (JSONArray) object2.get("options");

                            if (options1.length() != options2.length()) {
                                return false;
                            } else {
                                Log.d(TAG, "Same number of options" + options1.length());
                                // Options must match in order: label and value of option j in the
                                // first array against option j in the second.
                                for (int j = 0; j < options1.length(); j++) {
                                    items1 = (JSONObject) options1.get(j);
                                    items2 = (JSONObject) options2.get(j);
                                    nameitem1 = items1.getString("label");
                                    nameitem2 = items2.getString("label");
                                    valueitem1 = items1.getString("value");
                                    valueitem2 = items2.getString("value");

                                    if (nameitem1.equals(nameitem2) && valueitem1.equals(valueitem2)) {
                                        continue;
                                    } else {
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
     * jstring is a previously stored form array. The configuration itself is always downloaded
     * from strConfigUrl. Returns false when that download yields null or is not a JSON object.
     */
    public boolean parseWhiteLabelJSON(String jstring) {
        // Returns false only when the download yields null or is not a JSON object; a missing
        // "radar", "info" or "form" entry still ends with true.
        JSONObject jsonobject = null;
        JSONObject radarobject = null;
        JSONObject infoobject = null;
        String jsonstring;
        JSONArray moreoptions;
        JSONArray moreoptions2;

        jsonstring = readStringFromUrl(strConfigUrl);
        if (jsonstring == null) {
            return false;
        }

        Log.d(TAG, "JSON von Adresse: " + jsonstring);
        // The raw text and the parsed object are stored before any field is read, so they stay set
        // even if later steps fail.
        strConfigJSON = jsonstring;

        try {
            jsonobject = new JSONObject(jsonstring);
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

        // Each key absent from the configuration becomes null through getJSONString.
        strGeoservice = getJSONString(jsonobject, "geoservice");
        strStatus = getJSONString(jsonobject, "status");
        strMessage = getJSONString(jsonobject, "message");
        strURL = getJSONString(jsonobject, "url");
        strPhone = getJSONString(jsonobject, "phone");
        strAdvancedTime = getJSONString(jsonobject, "advance_order");
        Log.d(TAG, "Advanced Time: " + TaxiApplication.advanced_time);

        if (strGeoservice == null) {
            strGeoservice = GEOSERVICE;
        }

        strGeoservice = "yahoo";

        // Radar limits are updated only when a "radar" object exists; otherwise they keep their
        // earlier values, and a missing key inside it sets that field to 0.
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
            fInfostringSpeed = Float.parseFloat(getJSONString(infoobject, "infostringspeed"));
            fRadarinterval = Float.parseFloat(getJSONString(infoobject, "radarinterval"));
        }

        try {
            // The stored array is used only when it has the same structure as the downloaded
            // "form" according to checkJSONEquality; a mismatch or parse error falls through to
            // the downloaded form.
            if ((jstring != null) && (!jstring.equals(""))) {
                // parse jarrMoreOption
                Log.d(TAG, "Loading from Preferences");
                Log.d(TAG, jstring);
                try {
                    moreoptions = jsonobject.getJSONArray("form");
                    moreoptions2 = new JSONArray(jstring);
                    if (checkJSONEquality(moreoptions, moreoptions2)) {
                        jarrMoreOptions = moreoptions2;
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // If the configuration has no "form" array, this throws, and jarrMoreOptions keeps
            // whatever it held before.
            jarrMoreOptions = jsonobject.getJSONArray("form");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    public static boolean urlExists(String URLName) {
        return true;
    }

    /**
     * Returns the body with a '\n' after every line, so a body of "a" and "b" comes back as
     * "a\nb\n". An IOException while reading returns the lines read so far, and the connection is
     * closed in the finally block in either case. Failures while building the URL or opening the
     * stream are caught by the outer handlers and give null.
     */
    public static String readStringFromUrl(String urlstring) {
        BufferedReader buffreader;
        InputStream in;
        InputStreamReader inputreader;
        StringBuilder text = new StringBuilder();
        String line;
        URL url;


        if (urlExists(urlstring)) {
            try {
                url = new URL(urlstring);
                try {
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    try {
                        in = new BufferedInputStream(urlConnection.getInputStream());
                        inputreader = new InputStreamReader(in);
                        buffreader = new BufferedReader(inputreader);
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
                        urlConnection.disconnect();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Malformed URL");
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Socket Time out");
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } else {
            Log.d(TAG, "Can not find network address");
        }
        return null;
    }

    /**
     * Reads a raw resource line by line with the same trailing '\n' after each line; an
     * IOException during reading returns null instead of partial text.
     */
    public static String readRawTextFile(Context ctx, int resId) {
        InputStream instream;
        InputStreamReader inputreader;
        BufferedReader buffreader;
        String line;
        StringBuilder text = new StringBuilder();
        Resources res = ctx.getResources();

        instream = res.openRawResource(resId);
        inputreader = new InputStreamReader(instream);
        buffreader = new BufferedReader(inputreader);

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

    public void gatherBundleInformation(Context ctx) {
        TaxiApplication applicationContext = (TaxiApplication) ctx.getApplicationContext();

        Log.d(TAG, "gatherBundleInformation");
        // For example, SDK_INT 21 gives "AndroidOS 21".
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        androidos = new String("AndroidOS " + currentapiVersion);
        Log.d(TAG, "androidos: " + androidos);
        bundleid = new String(ctx.getPackageName());
        Log.d(TAG, "Packagename: " + bundleid);
        // The push token is reset to an empty string each time this runs.
        pushToken = new String("");
        bundleVersion = new String("");
        try {
            // If the package lookup fails, bundleVersion stays the empty string set just above.
            bundleVersion = new String(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "bundleVersion: " + bundleVersion);
    }
}
