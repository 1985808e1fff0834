/*
 * Loads configuration from a bundled raw JSON resource and from a downloaded JSON config into
 * public static fields that other classes read, and keeps a request token with its time and city
 * in the application's SharedPreferences. parseJSONURL must run before parseWhiteLabelJSON,
 * because the download URL comes from strConfigUrl, which only parseJSONURL sets.
 * parseWhiteLabelJSON fetches text through readStringFromUrl and uses the getJSON helpers to fill
 * its fields. It uses checkJSONEquality to choose between a stored form array and the freshly
 * downloaded one. Instance and static methods write the same static fields, so all instances share
 * one state.
 */
package com.elledor.tb109;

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
	
	private static final String TAG = "Taxi-eng";
	private static final String GEOSERVICE = "osm";
	
    public static String strConfigJSON;
    
    // Keys used in the shared preferences
    public static String PARAM_REQUESTTOKEN = "token";
    public static String PARAM_REQUESTTIME = "time";
    public static String PARAM_REQUESTCITY = "city";
    
    /**
     * In-memory copies of the three preference entries; they are null when the entry is absent or
     * after deleteRequestToken.
     */
    public static String token;
    public static String savedTime;
    public static String savedCity;
    
    public static Date dateTime;
    /**
     * Starts as "Sofort" and is only assigned elsewhere.
     */
    public static String strTime = "Sofort";
    
	public static String strConfigUrl;
	public static String strBaseUrl;
    public static String strGeoservice;
    public static String strRadarUrl;
    public static String strHelpUrl;
    public static String strAboutUrl;
    
    public static String strCompanyName;
    public static int iPreferred;
    
    public static String strStatus;
    public static String strMessage;
    public static String strURL;
    public static String strPhone;
    public static String strInfostring;
    
    public static String strAdvancedTime;
    
    public static float fInfostringSpeed;
    
    public static int iMintaxis;
    public static int iMaxtaxis;
    public static int iMinstations;
    public static int iMaxstations;
    public static int iStationmarkers;
    public static int iTaximarkers;
    public static float fRadarinterval;
    public static int iObjectmarkers;
    
    /**
     * Holds the whole parsed downloaded config once parseWhiteLabelJSON has parsed it; it stays
     * null until then.
     */
    public static JSONObject jobAll = null;
    /**
     * Holds the form array chosen by parseWhiteLabelJSON, either the stored copy or the downloaded
     * "form".
     */
    public static JSONArray jarrMoreOptions = null;
    
    public static String androidos = null,
    					 bundleid = null,
    					 bundleVersion = null,
    					 pushToken = null;
	
	public void lookForRequestToken(Context ctx)
	{
		// The cast requires the application object to be a TaxiApplication; another Application
		// class would throw ClassCastException here.
		TaxiApplication myApp = (TaxiApplication) ctx.getApplicationContext();
		SharedPreferences appSharedPrefs = myApp.getSharedPreferences();
        
        // Each value is null when its key has never been saved or was removed.
        token  = appSharedPrefs.getString(PARAM_REQUESTTOKEN,
                                   null);
        
        savedCity = appSharedPrefs.getString(PARAM_REQUESTCITY, null);
 
        savedTime = appSharedPrefs.getString(PARAM_REQUESTTIME, null);
		
	}
	
    public static void deleteRequestToken(Context context)
    {
        TaxiApplication myApplication = TaxiApplication.getInstance(context);
        SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
        // All three keys are removed in one commit, and the static mirrors are nulled as well, so
        // a later lookForRequestToken also reads nulls.
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        prefsEditor.remove(PARAM_REQUESTTOKEN);
        prefsEditor.remove(PARAM_REQUESTTIME);
        prefsEditor.remove(PARAM_REQUESTCITY);
        prefsEditor.commit();
        token = null;
        savedCity = null;
        savedTime = null;
    };
    
    public static void saveRequestToken(Context context, String token)
    {
        TaxiApplication myApplication = TaxiApplication.getInstance(context);
        // Only the token is written here; the time and city are stored separately through
        // saveRequestTimeAndCity.
        DataManager.token = token;
 
        // Save the token to the Shared Preferences
        SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        prefsEditor.putString(PARAM_REQUESTTOKEN, token);
        // commit writes synchronously, so the value is on disk when this method returns.
        prefsEditor.commit();
    };
    
    public static void saveRequestTimeAndCity(Context context, String time, String city)
    {
        TaxiApplication myApplication = TaxiApplication.getInstance(context);
        
        // Save the request parameters to the Shared Preferences
        SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        prefsEditor.putString(PARAM_REQUESTTIME, time);
        prefsEditor.putString(PARAM_REQUESTCITY, city);
        prefsEditor.commit();
    };
	
    /**
     * Fills the URL fields, company name and preferred index from the raw resource; strConfigUrl,
     * set here, is what parseWhiteLabelJSON later downloads.
     */
    public static void parseJSONURL(Context ctx, int resID)
    {
    	String jsonstring = readRawTextFile(ctx, resID);

	 	try {
			JSONObject jsonobject = new JSONObject(jsonstring);
			
			JSONObject urls = jsonobject.getJSONObject("urls");
			strAboutUrl = urls.getString("about");
			strHelpUrl = urls.getString("help");
			strRadarUrl = urls.getString("radar");
			strBaseUrl = urls.getString("base");
            strConfigUrl = urls.getString("config");
            strCompanyName = jsonobject.getString("name");
            // The value is read as a string and then parsed, so both "preferred": 2 and
            // "preferred": "2" give 2.
            iPreferred = Integer.parseInt(jsonobject.getString("preferred"));

			Log.d(TAG, strAboutUrl);
			Log.d(TAG, strHelpUrl);
			Log.d(TAG, strRadarUrl);
			Log.d(TAG, strBaseUrl);
			Log.d(TAG, strConfigUrl);
			Log.d(TAG, strCompanyName);
			Log.d(TAG, iPreferred+"");
            
		} catch (JSONException e) {
		    Log.d(TAG, "Fehler bei Laden JSON-URL");
		}
    }
    
    
    /**
     * Returns null when the key is missing, after printing the exception; callers such as
     * parseWhiteLabelJSON test for that null.
     */
    public String getJSONString(JSONObject job, String strkey)
    {
        String returnstring = null;
        try {
			returnstring = job.getString(strkey);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        return returnstring;
    }
    
    /**
     * A missing key gives 0, so radar values absent from the config reset to 0; for example
     * "maxtaxis": "12" and "maxtaxis": 12 both give 12.
     */
    public int getJSONInt(JSONObject job, String strkey)
    {
        String returnstring = null;
        try {
			returnstring = job.getString(strkey);
			if (returnstring != null) {
				return Integer.parseInt(returnstring);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
        return 0;
    }
    
    // Prüfen, ob die Formulare aus JSON und Preferences gleich sind
    public boolean checkJSONEquality(JSONArray arr1, JSONArray arr2)
    {
    	Log.d(TAG, "checkJSONEquality");
    	//Länge gleiches array?
    	int numberForms1 = arr1.length();
    	int numberForms2 = arr2.length();
    	
    	//Returns false if either the type, the name or the label is different, also checks for lengths of lists and type consistency
    	if (numberForms1 != numberForms2)
    	{
    		return false;
    	}
    	else
    	{
    		Log.d(TAG, "Same Number of Forms: " + numberForms1);
    		// Each entry must be a two-element array of [type string, descriptor object]; a
    		// missing index or key returns false through the catch.
    		for (int i = 0; i < arr1.length(); i++)
        	{
        		try {
        			//Same type of form?
            		JSONArray objarr1 = arr1.getJSONArray(i);
            		JSONArray objarr2 = arr2.getJSONArray(i);   
            		
            		String objtype1 = (String)objarr1.get(0);
            		String objtype2 = (String)objarr2.get(0);
            		
            		if (objtype1.equals(objtype2))
            		{
            			Log.d(TAG, "Same Form-Type");
            		}
            		else
            		{
            			return false;
            		}
            		
            		JSONObject object1 = (JSONObject) objarr1.get(1);        		
            		JSONObject object2 = (JSONObject) objarr2.get(1);
                    
            		//Name, label same?
                    String nameobj1 = object1.getString("name");
                    String nameobj2 = object2.getString("name");
            		String labelobj1 = object1.getString("label");
                    String labelobj2 = object2.getString("label");

                    if (nameobj1.equals(nameobj2) && labelobj1.equals(labelobj2))
                    {
                    	Log.d(TAG, "Same name and label");
                    }
                    else
                    {
                    	return false;
                    }
                    
                    //Length of options for checkboxes and dropdowns same?
                    if (objtype1.equals("select") || objtype1.equals("multi"))
                    {
                    	JSONArray options1 = (JSONArray) object1.get("options");
                    	JSONArray options2 = (JSONArray) object2.get("options");
                    	
                    	if (options1.length() != options2.length())
                    	{
                    		return false;
                    	}
                    	else
                    	{
                    		Log.d(TAG, "Same number of options" + options1.length());
                    		// Options are compared position by position, so the same options in a
                    		// different order count as unequal.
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
                    }
                    else
                    {
                    	Log.d(TAG, "No Select or Multi, condition true");
                    }
                    
        		} catch (JSONException e) {
					e.printStackTrace();
					Log.d(TAG, "checkJSONEquality JSONException");
					return false;
				}
        	}
    	}
    	
    	Log.d(TAG, "return true");
    	return true;
    }
    
    /**
     * jstring is the form JSON kept from an earlier run, not the config itself; the config is
     * always fetched from strConfigUrl. Returns false when that download yields null or no JSON
     * object; every later parse failure still returns true.
     */
    public boolean parseWhiteLabelJSON (String jstring)
    {
    	String jsonstring = readStringFromUrl(strConfigUrl);   	
    	if (jsonstring == null)
    		return false;
    	Log.d(TAG, "JSON von Adresse: " + jsonstring);
    	// The raw downloaded text is kept in strConfigJSON before parsing, so it is set even when
    	// the text then fails to parse as JSON.
    	strConfigJSON = jsonstring;
		
		JSONObject jsonobject = null;
		
		try {
			jsonobject = new JSONObject(jsonstring);
			jobAll = jsonobject;		
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(TAG, "No JSON object");
			return false;
		}
		
		// A missing "radar" or "info" object only leaves these locals null; the matching fields
		// below are then not touched and keep their earlier values.
		JSONObject radar = null;
		if (jsonobject != null)
		{
			try {
				radar = jsonobject.getJSONObject("radar");
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG, "No radar object");
			}	
		}
		
		JSONObject info = null;
		if (jsonobject != null)
		{
			try {
				info = jsonobject.getJSONObject("info");
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG, "no info object");
			}	
		}
		
		// Each top-level string is null when its key is missing.
		strGeoservice = getJSONString(jsonobject, "geoservice");
	    strStatus = getJSONString(jsonobject, "status");
	    strMessage = getJSONString(jsonobject, "message");
	    strURL = getJSONString(jsonobject, "url");
	    strPhone = getJSONString(jsonobject, "phone");
	    strAdvancedTime = getJSONString(jsonobject, "advance_order");
		
		Log.d(TAG, "Advanced Time: " + TaxiApplication.advanced_time);
	    
	    if (strGeoservice == null) strGeoservice = GEOSERVICE;
	    // The configured geoservice is always overridden
	    strGeoservice = "yahoo";
	    
	    
	    if (radar != null)
	    {
		    iMintaxis = getJSONInt(radar, "mintaxis");
		    iMaxtaxis = getJSONInt(radar, "maxtaxis");
		    iMinstations = getJSONInt(radar, "minstations");
		    iMaxstations = getJSONInt(radar, "maxstations");
		    iStationmarkers = getJSONInt(radar, "stationmarkers");
		    iTaximarkers = getJSONInt(radar, "taximarkers");
		    iObjectmarkers = getJSONInt(radar, "objectmarkers");
	    }
	    
	    // A missing speed or interval leaves that value in place. Text such as "fast" ends the
	    // parse of these two numbers here, and is logged.
	    if (info != null)
	    {
	    	strInfostring = getJSONString(info, "infostring");
	    	String strSpeed = getJSONString(info, "infostringspeed");
	    	String strInterval = getJSONString(info, "radarinterval");
	    	try
	    	{
	    		if (strSpeed != null) fInfostringSpeed = Float.parseFloat(strSpeed);
	    		if (strInterval != null) fRadarinterval = Float.parseFloat(strInterval);
	    	}
	    	catch (NumberFormatException e)
	    	{
	    		e.printStackTrace();
	    		Log.d(TAG, "No number in info object");
	    	}
	    }
			
		// Chooses the form. When a non-empty stored array matches the downloaded "form" in
		// structure, the stored array is kept and the method returns early. When they differ, or
		// either fails to parse, control falls through and the downloaded "form" is used.
		try
		{
			if (jstring != null && !jstring.equals(""))
			{
				Log.d(TAG, "Loading from Preferences");
				Log.d(TAG, jstring);
				try {					
					JSONArray moreoptions = jsonobject.getJSONArray("form");
					JSONArray moreoptions2 = new JSONArray(jstring);
					if (checkJSONEquality(moreoptions, moreoptions2))
					{
						jarrMoreOptions = moreoptions2;
						return true;
					}
					
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			// If the config has no "form" array, the exception is caught and jarrMoreOptions keeps
			// its previous value, yet the method still returns true.
			JSONArray moreoptions = jsonobject.getJSONArray("form");
			jarrMoreOptions = moreoptions;			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;    	
    }
    
    
    public static boolean urlExists(String URLName){
    	return true;
    }
    
    /**
     * Returns the response body with a newline after every line, so a body "a\nb" comes back as
     * "a\nb\n". A read error partway returns the text read so far. Any IOException from creating
     * the URL, connecting or opening the stream returns null.
     */
    public static String readStringFromUrl(String urlstring)
    {   
    	if (urlExists(urlstring))
    	{
    		try {
    			URL url = null;    		
    			url = new URL(urlstring);
    			
    			try {
    				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();   			
    				try {
    					InputStream in = new BufferedInputStream(urlConnection.getInputStream());
    					InputStreamReader inputreader = new InputStreamReader(in);
    					BufferedReader buffreader = new BufferedReader(inputreader);
   
    					StringBuilder text = new StringBuilder();
    					String line = null;
   			    
    					try{
    						while (( line = buffreader.readLine()) != null) {
    							text.append(line);
    							text.append('\n');
    						}
    					}
    			    	catch(IOException e)
    			    	{
    			    		e.printStackTrace();
    			    	}
   			     
    					return text.toString();
    				}
    				finally{
    				     // The connection is disconnected in the finally block, so this runs after
    				     // the body is built but before the return value reaches the caller.
    				     urlConnection.disconnect();
    				}
    			} catch (MalformedURLException e1) {
    				e1.printStackTrace();
    				Log.d(TAG, "Malformed URL");
    			}
    			catch (SocketTimeoutException e1) {
    				e1.printStackTrace();
    				Log.d(TAG, "Socket Time out");
    			}
    	}
     catch (IOException e) {
    	 e.printStackTrace();	
     }
    	}
    	else
    	{
    		Log.d(TAG, "Can not find network address");
    	}  	 
   
     return null;   
    }
    
    /**
     * Reads the raw resource line by line in the same way as readStringFromUrl, adding a newline
     * after each line, and returns null if reading fails.
     */
    public static String readRawTextFile(Context ctx , int resID)
    {
         InputStream instream = ctx.getResources().openRawResource(resID);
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
    
    /**
     * Fills androidos, bundleid, bundleVersion and pushToken for other classes to read; for API
     * level 19 androidos becomes "AndroidOS 19".
     */
    public void gatherBundleInformation(Context ctx)
    {
    	
    	TaxiApplication applicationContext = (TaxiApplication) ctx.getApplicationContext();
    	
    	Log.d(TAG, "gatherBundleInformation");

    	int currentapiVersion = Build.VERSION.SDK_INT;
    	androidos = new String("AndroidOS " + currentapiVersion);
    	Log.d(TAG, "androidos: " + androidos);
    	
    	bundleid = new String(ctx.getPackageName());
        Log.d(TAG, "Packagename: " + bundleid);
        
        ////START APP VERSION
        pushToken = new String("");
        bundleVersion = new String("");
                
        try {
        	bundleVersion = new String(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
        }
        Log.d(TAG, "bundleVersion: " + bundleVersion);        
    }
}
