/*
 * Holds app-wide settings and request state in static fields and fills them from three sources: a
 * bundled raw JSON resource, a JSON config document fetched over HTTP, and SharedPreferences.
 * parseJSONURL has to run before parseWhiteLabelJSON, because it sets strConfigUrl, which
 * parseWhiteLabelJSON downloads through readStringFromUrl and spreads into status, radar limits,
 * info text and form options. Form options saved in preferences replace the server's "form" array
 * only when checkJSONEquality finds the same structure. The request token, time and city live in
 * preferences under the PARAM_ keys and are mirrored into static fields that every caller shares.
 */
package com.elledor.tb121;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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

public class DataManager
{

    private static final String TAG = "Taxi-eng";
    private static final String GEOSERVICE = "osm";

    /**
     * Filled by gatherBundleInformation; pushToken is only ever set to an empty string in this
     * class.
     */
    public static String androidos, bundleVersion, bundleid, pushToken;                              //bundle information
    /**
     * Set by parseJSONURL from the bundled resource, except strConfigJSON, which holds the raw
     * text last downloaded by parseWhiteLabelJSON.
     */
    public static String strCompanyName, strBaseUrl, strAboutUrl, strHelpUrl, strRadarUrl, strConfigJSON;   //URLs and company name
    /**
     * Set by parseWhiteLabelJSON from top-level config keys; each is null when its key is missing,
     * and strAdvancedTime comes from "advance_order".
     */
    public static String strGeoservice, strStatus, strMessage, strURL, strPhone, strAdvancedTime;
    public static String strInfostring;
    /**
     * Mirror of the stored request token; null when none is stored or after deleteRequestToken.
     */
    public static String token;
    public static String strTime = "Sofort";
    public static String savedCity, savedTime;
    /**
     * Radar values default to 0 and are overwritten by parseWhiteLabelJSON only when the config
     * has a "radar" object.
     */
    public static int iPreferred, iTaximarkers, iStationmarkers, iObjectmarkers, iMintaxis, iMaxtaxis, iMinstations, iMaxstations;
    public static float fRadarinterval, fInfostringSpeed;
    /**
     * Last successfully parsed config document; parseWhiteLabelJSON replaces it on each call that
     * downloads valid JSON.
     */
    public static JSONObject jobAll;
    /**
     * Form definition in use, either the server's "form" array or the saved copy that matched it.
     */
    public static JSONArray jarrMoreOptions;
/******URLS**********/
    public static String strConfigUrl;          //URL-String for config JSON info


    public static Date dateTime;
    /**
     * Preference keys shared by the load, save and delete methods, so changing one orphans values
     * already stored under the old key.
     */
    public static String PARAM_REQUESTTOKEN = "token";
    public static String PARAM_REQUESTTIME = "time";
    public static String PARAM_REQUESTCITY = "city";


    /**
     * Copies the three stored request values into the static fields, leaving null for any key that
     * was never saved; the context's application object must be a TaxiApplication or the cast
     * fails.
     */
    public void lookForRequestToken(Context ctx)
    {
        TaxiApplication myApp;
        myApp = (TaxiApplication) ctx.getApplicationContext();
        SharedPreferences appSharedPrefs = myApp.getSharedPreferences();
        token = appSharedPrefs.getString(PARAM_REQUESTTOKEN, null);
        savedCity = appSharedPrefs.getString(PARAM_REQUESTCITY, null);
        savedTime = appSharedPrefs.getString(PARAM_REQUESTTIME, null);
    }

    /**
     * Clears both the stored preferences and the static mirrors, so a later lookForRequestToken
     * also yields nulls.
     */
    public static void deleteRequestToken(Context context)
    {

        TaxiApplication myApplication = TaxiApplication.getInstance(context);
        SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        prefsEditor.remove(PARAM_REQUESTTOKEN);  //delete sharedPreference
        prefsEditor.remove(PARAM_REQUESTTIME);  //delete sharedPreference
        prefsEditor.remove(PARAM_REQUESTCITY);  //delete sharedPreference
        // commit() writes synchronously before returning, so the removal is on disk before the
        // fields are reset.
        prefsEditor.commit();
        token = null;
        savedCity = null;
        savedTime = null;
    }

    /**
     * Stores only the token; the time and city go through saveRequestTimeAndCity.
     */
    public static void saveRequestToken(Context context, String token)
    {
        TaxiApplication myApplication = TaxiApplication.getInstance(context);
        DataManager.token = token;
        SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        prefsEditor.putString(PARAM_REQUESTTOKEN, token);
        //Store the keys in the sharedPrefs
        prefsEditor.commit();

    }

    /**
     * Writes the preferences only; the savedTime and savedCity fields change on the next
     * lookForRequestToken.
     */
    public static void saveRequestTimeAndCity(Context context, String time, String city)
    {
        TaxiApplication myApplication = TaxiApplication.getInstance(context);
        SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        prefsEditor.putString(PARAM_REQUESTTIME, time);
        prefsEditor.putString(PARAM_REQUESTCITY, city);
        //Store the keys in the sharedPrefs
        prefsEditor.commit();
    }

     /**
      * Reads a raw JSON resource expecting an object "urls" with about, help, radar, base and
      * config strings, plus top-level "name" and a "preferred" value given as a string of digits.
      */
     public static void parseJSONURL(Context context, int resourceid)
     {
            String jsonstring = DataManager.readRawTextFile(context, resourceid);
            JSONObject jobAll, jobUrls;
            try
            {
                // Fields are assigned one by one, so a JSONException partway through keeps the
                // ones already set and leaves the rest at their old values.
                jobAll = new JSONObject(jsonstring);
                jobUrls = jobAll.getJSONObject("urls");
                strAboutUrl = jobUrls.getString("about");
                strHelpUrl = jobUrls.getString("help");
                strRadarUrl = jobUrls.getString("radar");
                strBaseUrl = jobUrls.getString("base");
                strConfigUrl = jobUrls.getString("config");
                strCompanyName = jobAll.getString("name");
                String preferredString = jobAll.getString("preferred");
                // "preferred" is read as a string and then parsed; for example "2" gives
                // iPreferred 2.
                iPreferred = Integer.parseInt(preferredString);

Log.d("Taxi-eng", strAboutUrl);
Log.d("Taxi-eng", strHelpUrl);
Log.d("Taxi-eng", strRadarUrl);
Log.d("Taxi-eng", strBaseUrl);
Log.d("Taxi-eng", strConfigUrl);
                 Log.d(TAG, strCompanyName);
Log.d(TAG, "" + iPreferred);

            }
            catch (JSONException e)
            {                                        //Fehlerbehandlung
                 Log.d(TAG,"Fehler bei Laden JSON-URL");
            }


     }


    /**
     * Returns the value for key as a string, or null when the key is absent, after printing the
     * stack trace.
     */
    public String getJSONString(JSONObject job, String key)
    {
        String result = null;
        try
        {
            result = job.getString(key);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the key's value parsed as an int, for example "12" gives 12; a missing key gives 0.
     */
    public int getJSONInt(JSONObject job, String key)
    {
        try
        {
            String result = job.getString(key);
            if (result != null)
           {
                return Integer.parseInt(result);
          }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Compares two form arrays in order; each element is itself an array of a type string and an
     * object with "name", "label" and, for "select" or "multi", an "options" array of label/value
     * objects.
     */
    public boolean checkJSONEquality(JSONArray arr1, JSONArray arr2)
    {
        Log.d(TAG, "checkJSONEquality");
        int numberForms1 = arr1.length();
        int numberForms2 = arr2.length();
        // Differing lengths fail at once, before any element is read.
        if (numberForms1 != numberForms2)
        {
            return false;
        }
        else
        {
            Log.d(TAG, "Same Number of Forms: " + numberForms1);
            for (int i = 0; i < arr1.length(); i++)
            {
                try
                {
                    JSONArray objarr1 = arr1.getJSONArray(i);
                    JSONArray objarr2 = arr2.getJSONArray(i);

                    String objtype1 = (String) objarr1.get(0);
                    String objtype2 = (String) objarr2.get(0);
                    if (!objtype1.equals(objtype2))
                    {
                        return false;
                    }
                    Log.d(TAG, "Same Form-Type");

                    JSONObject object1 = (JSONObject) objarr1.get(1);
                    JSONObject object2 = (JSONObject) objarr2.get(1);

                    String nameobj1 = object1.getString("name");
                    String nameobj2 = object2.getString("name");
                    String labelobj1 = object1.getString("label");
                    String labelobj2 = object2.getString("label");
                    if (!nameobj1.equals(nameobj2) || !labelobj1.equals(labelobj2))
                    {
                        return false;
                    }
                    Log.d(TAG, "Same name and label");

                    // Options are compared only for the two list types, and in order, so the same
                    // options in another order count as different.
                    if (objtype1.equals("select") || objtype1.equals("multi"))
                    {
                        JSONArray options1 = (JSONArray) object1.get("options");
                        JSONArray options2 = (JSONArray) object2.get("options");
                        if (options1.length() != options2.length())
                        {
                            return false;
                        }
                        Log.d(TAG, "Same number of options" + options1.length());
                        for (int j = 0; j < options1.length(); j++)
                        {
                            JSONObject items1 = (JSONObject) options1.get(j);
                            JSONObject items2 = (JSONObject) options2.get(j);
                            String nameitem1 = items1.getString("label");
                            String nameitem2 = items2.getString("label");
                            String valueitem1 = items1.getString("value");
                            String valueitem2 = items2.getString("value");
                            if (!nameitem1.equals(nameitem2) || !valueitem1.equals(valueitem2))
                            {
                                return false;
                            }
                        }
                    }
                    else
                    {
                        Log.d(TAG, "No Select or Multi, condition true");
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    Log.d(TAG, "checkJSONEquality JSONException");
                    return false;
                }
            }
            Log.d(TAG, "return true"); return true;
        }
    }

    /**
     * Downloads the config from strConfigUrl, which parseJSONURL must have set first; jstring is
     * the saved form-options JSON, which may be null or empty.
     */
    public boolean parseWhiteLabelJSON(String jstring)
    {
        JSONObject jobRadar, jobInfo;
        String jsonstring = DataManager.readStringFromUrl(strConfigUrl);
          
          if (jsonstring != null)
          {
            Log.d(TAG, "JSON von Adresse: "+jsonstring);  
            strConfigJSON = jsonstring;
          }
          else
          {
              // Only a failed download or text that is not a JSON object returns false; every
              // later missing part is tolerated.
              return false;
          }         


          try
          {
            jobAll = new JSONObject(jsonstring);
          } catch (JSONException e1)
          {
            e1.printStackTrace();
            Log.d(TAG, "No JSON object");
              return false;
          }


          try
          {                                   
            // A missing "radar" or "info" object is logged and skipped, so the matching fields
            // keep their previous values.
            jobRadar = jobAll.getJSONObject("radar");
          } catch (JSONException e1)
          {
            e1.printStackTrace();
            Log.d(TAG, "No radar object");
            jobRadar = null;
          }


          try
          {
            jobInfo = jobAll.getJSONObject("info");
          } catch (JSONException e1)
          {
            e1.printStackTrace();
            Log.d(TAG, "no info object");
            jobInfo = null;
          }

          
          // Each key missing from the config leaves its field null.
          strGeoservice = getJSONString(jobAll, "geoservice");
          strStatus = getJSONString(jobAll, "status");
          strMessage = getJSONString(jobAll, "message");
          strURL = getJSONString(jobAll, "url");
          strPhone = getJSONString (jobAll, "phone");
          strAdvancedTime = getJSONString (jobAll, "advance_order");
            Log.d(TAG, "Advanced Time: " + TaxiApplication.advanced_time);

         //here we select the map-tiling-service to be used (normally openstreetmap) 
         if (strGeoservice == null) strGeoservice = GEOSERVICE;
         strGeoservice = "yahoo";

        //Radar
          if (jobRadar != null)
          {
          // Inside "radar", a missing key sets its field to 0 through getJSONInt.
          iMintaxis = getJSONInt(jobRadar, "mintaxis");
          iMaxtaxis = getJSONInt(jobRadar, "maxtaxis");
          iMinstations = getJSONInt(jobRadar, "minstations");
          iMaxstations = getJSONInt(jobRadar, "maxstations");
          iStationmarkers = getJSONInt(jobRadar, "stationmarkers");
          iTaximarkers = getJSONInt(jobRadar, "taximarkers");
          iObjectmarkers = getJSONInt(jobRadar, "objectmarkers");
          }

          
          
          if (jobInfo != null)
          {
          strInfostring = getJSONString(jobInfo, "infostring");      //Laufschrift von JSON-Status-update
          // A missing key leaves the previous value; e.g. "1.5" gives 1.5f.
          String strSpeed = getJSONString(jobInfo, "infostringspeed");
          if (strSpeed != null) fInfostringSpeed = Float.parseFloat(strSpeed);
          String strInterval = getJSONString(jobInfo, "radarinterval");
          if (strInterval != null) fRadarinterval = Float.parseFloat(strInterval);
          }
           
          
        // If the config has no "form" array, jarrMoreOptions keeps whatever it held before.
        try 
        {
            // saved form options are kept only if they still match the server's form
            if (jstring != null && !jstring.equals(""))
            {
              Log.d (TAG, "Loading from Preferences");
              Log.d (TAG, jstring);
              try
              {
                  JSONArray moreoptions = jobAll.getJSONArray("form");
                  JSONArray moreoptions2 = new JSONArray(jstring);
                  // The saved options are used only when they match the server form; a parse
                  // failure or mismatch falls through to the server's array.
                  if (checkJSONEquality(moreoptions, moreoptions2))
                  {
                      jarrMoreOptions = moreoptions2;
                      return true;
                  }
              }
              catch (JSONException e)
              {
                  e.printStackTrace();
              }
            }
            jarrMoreOptions = jobAll.getJSONArray("form");
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }


        return true;    //success by default;

    }
  //----------------------------------------------
  
  public static boolean urlExists(String URLName)
     {
         return true;
     }
//----------------------------------------------

    public static String readStringFromUrl(String urlstring)
    {
        if (urlExists (urlstring))
        {
            try
            {
                URL url = new URL(urlstring);
                try
                {
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                    try
                    {
                        // getInputStream sends the request; an IOException here skips to the outer
                        // catch, after the finally block disconnects.
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        InputStreamReader inputreader = new InputStreamReader(in);
                        BufferedReader buffreader = new BufferedReader(inputreader);
                        StringBuilder text = new StringBuilder();
                        String line;

                        try
                        {
                            while ((line = buffreader.readLine()) != null)
                            {
                                text.append(line);
                                text.append('\n');
                            }
                        } catch (IOException e)
                        {
                            // A read error partway through is logged and the text read so far is
                            // still returned.
                            e.printStackTrace();
                        }
                        return text.toString();

                    } finally
                    {
                        urlConnection.disconnect();
                    }
                } catch (MalformedURLException e)
                {
                    e.printStackTrace();
                    Log.d(TAG, "Malformed URL");
                } catch (SocketTimeoutException e)
                {
                    e.printStackTrace();
                    Log.d(TAG, "Socket Time out");
                }
            }catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            Log.d(TAG, "Can not find network address");
        }
        return null;
    }
//-----------------------------------------------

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

//-----------------------------------------------
  public void gatherBundleInformation(Context ctx)
  {
      TaxiApplication myApp = (TaxiApplication) ctx.getApplicationContext();

      Log.d(TAG, "gatherBundleInformation");
   // get OS-information
      int currentapiVersion = android.os.Build.VERSION.SDK_INT;
      androidos = new String("AndroidOS "+currentapiVersion);
      Log.d(TAG, "androidos: " + androidos);
 // get package information
      bundleid = new String(ctx.getPackageName());
      Log.d(TAG, "Packagename: " + bundleid);
      pushToken = new String("");
      // Set to an empty string first, so it stays empty if the package lookup fails below.
      bundleVersion = new String("");
         try
         {
            bundleVersion = new String(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
         }
         catch (PackageManager.NameNotFoundException e)
         {
           e.printStackTrace();
         }
      Log.d(TAG, "bundleVersion: " + bundleVersion);
  }

}
