/*
 * Holds the app's shared configuration and request state in public static fields, which every
 * other method reads and writes. The fields are filled from four sources: a bundled raw JSON
 * resource (URLs, company name, preferred value), a configuration JSON downloaded over HTTP, the
 * app's shared preferences (token, time and city) and package and OS details. parseJSONURL must
 * run before parseWhiteLabelJSON, because it sets strConfigUrl, the address that readStringFromUrl
 * downloads from. parseWhiteLabelJSON then fills the radar and info fields and chooses the form
 * array, keeping a previously saved form when checkJSONEquality finds it structurally equal to the
 * downloaded one. The token methods keep the static fields and the preference entries in step.
 */
package com.elledor.tb118;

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
	/*====================================== ***************** ======================================
	 *====================================== Global Variables ======================================
	 *====================================== ***************** ======================================*/
	public static String strAdvancedTime;
	/**
	 * Radar and info numbers stay 0 until parseWhiteLabelJSON finds them, and keep their old
	 * values when a later download lacks them.
	 */
	public static float fRadarinterval;
	public static float fInfostringSpeed;
	public static int iPreferred;
	
	public static int iMintaxis;
	public static int iMaxtaxis;
	public static int iMinstations;
	public static int iMaxstations;
	
	public static int iStationmarkers;
	public static int iTaximarkers;
	public static int iObjectmarkers;
	
	public static Date dateTime;
	public static String strTime = "Sofort";
	
	public static String strCompanyName;
	public static String strConfigJSON;
	public static String strPhone;
	public static String strStatus;
	public static String strMessage;
	public static String strURL;
	public static String strInfostring;
	public static String strGeoservice;
	public static String strConfigUrl;
	public static String strBaseUrl;
	public static String strHelpUrl;
	public static String strRadarUrl;
	public static String strAboutUrl;
	public static String token;
	public static String bundleid;
	public static String bundleVersion;
	public static String androidos;
	public static String savedCity;
	public static String savedTime;
	public static String pushToken;
	/**
	 * Set to the whole parsed configuration object each time a download parses.
	 */
	public static JSONObject jobAll;
	/**
	 * Form description used by the app: either the saved array or the downloaded "form" array, as
	 * chosen in parseWhiteLabelJSON.
	 */
	public static JSONArray jarrMoreOptions;
	
	private static final String TAG = "Taxi-eng";
	private static final String GEOSERVICE = "osm";

	/**
	 * Preference keys shared by the save, look-up and delete methods; they are not final, so
	 * reassigning one changes where all of them store and read.
	 */
	public static String PARAM_REQUESTTOKEN = "token";
	public static String PARAM_REQUESTTIME = "time";
	public static String PARAM_REQUESTCITY = "city";
	
	/**
	 * Copies the three persisted values into the static fields; a key that was never saved yields
	 * null.
	 */
	public void lookForRequestToken(Context ctx) {
		TaxiApplication myApp = (TaxiApplication) ctx.getApplicationContext();
		SharedPreferences appSharedPrefs = myApp.getSharedPreferences();
		
		token = appSharedPrefs.getString(PARAM_REQUESTTOKEN, null);
		savedCity = appSharedPrefs.getString(PARAM_REQUESTCITY, null);
		savedTime = appSharedPrefs.getString(PARAM_REQUESTTIME, null);
		
		return;
	}
	
    /**
     * Clears both storage and fields, so a later lookForRequestToken reads three nulls.
     */
    public static void deleteRequestToken(Context context) {
    	TaxiApplication myApplication = TaxiApplication.getInstance(context);
    	SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();

        prefsEditor.remove(PARAM_REQUESTTOKEN);
        prefsEditor.remove(PARAM_REQUESTTIME);
        prefsEditor.remove(PARAM_REQUESTCITY);
        // commit writes synchronously; its boolean result is ignored.
        prefsEditor.commit();
        
        token = null;
        savedCity = null;
        savedTime = null;
   
        return;
    }
   
	/**
	 * Updates the static field before persisting, and leaves the stored time and city untouched.
	 */
	public static void saveRequestToken(Context context, String token) {
		TaxiApplication myApplication = TaxiApplication.getInstance(context);
		
		DataManager.token = token;
		
    	SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();

        prefsEditor.putString(PARAM_REQUESTTOKEN, token);
        prefsEditor.commit();
   
        return;
	}

	/**
	 * Only persists; savedTime and savedCity keep their old values until lookForRequestToken runs
	 * again.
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
     * Expects an object with a "urls" object holding about, help, radar, base and config, plus
     * "name" and "preferred". Fields are assigned in order, so on a JSONException the fields set
     * before the missing key keep their new values and the later ones keep their old values.
     */
    public static void parseJSONURL(Context context, int resId)
    {
    	String json = readRawTextFile(context, resId);
     	try
     	{
     		JSONObject object = new JSONObject(json);
     		JSONObject urlsobject = object.getJSONObject("urls");
     		strAboutUrl = urlsobject.getString("about");
     		strHelpUrl = urlsobject.getString("help");
     		strRadarUrl = urlsobject.getString("radar");
     		strBaseUrl = urlsobject.getString("base");
     		strConfigUrl = urlsobject.getString("config");
     		strCompanyName = object.getString("name");
     		// "preferred" is read through getString, which on Android also turns a JSON number
     		// into text, so both 2 and "2" give 2.
     		iPreferred = Integer.parseInt(object.getString("preferred"));
     		Log.d(TAG,strAboutUrl);
     		Log.d(TAG,strHelpUrl);
     		Log.d(TAG,strRadarUrl);
     		Log.d(TAG,strBaseUrl);
     		Log.d(TAG,strConfigUrl);
     		Log.d(TAG,strCompanyName);
     		Log.d(TAG,""+iPreferred);
     	}
     	catch (JSONException e)
     	{
     		Log.d(TAG,"Fehler bei Laden JSON-URL");
     	}
    }
    
    /**
     * Returns null instead of throwing when the key is absent, which callers use as a "not
     * configured" marker.
     */
    public String getJSONString(JSONObject job, String key)
    {
    	String jobstring = null;
    	try {
    		jobstring = job.getString(key);
    	}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
    	
    	return jobstring;
    }
    
    /**
     * Returns 0 for a missing key; for example {"mintaxis":"5"} and {"mintaxis":5} both give 5.
     */
    public int getJSONInt(JSONObject job, String key)
    {
    	try {
    		String jobstring = job.getString(key);
    	
    		if(jobstring != null)
    		{
    			return Integer.parseInt(jobstring);
    		}
    		else
    		{
    			return 0;
    		}
    	}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
    	
    	return 0;
    }
    
    /**
     * Each element of both arrays is expected to be a two-item array [type, object]. Elements are
     * compared by position on type, name and label, and for "select" or "multi" also on every
     * option's label and value. Any JSON error, such as a missing key, counts as unequal.
     */
    public boolean checkJSONEquality(JSONArray arr1, JSONArray arr2)
    {
    	 JSONArray objarr1, objarr2; JSONObject object1, object2;
    	 String nameobj1, nameobj2, labelobj1, labelobj2; 
   
    	 
    	 Log.d(TAG,"checkJSONEquality");
    	 
    	 int numberForms1 = arr1.length();
    	 int numberForms2 = arr2.length();
    	 
    	 if (numberForms1 != numberForms2)
    		 return false;
    	 
    	 Log.d(TAG, "Same Number of Forms: " + numberForms1);
    	 for(int i = 0; i < arr1.length(); i++)
    	 {
    		 try
    		 {
	    		 objarr1 = arr1.getJSONArray(i);
	    		 objarr2 = arr2.getJSONArray(i);
    			
    			String objtype1 = (String)objarr1.get(0);
    			String objtype2 = (String)objarr2.get(0);
    			
    			//Abort if they are of different type
    			if (!objtype1.equals(objtype2))
    			{
    				return false;
    			}
    			else
    			{
    				Log.d(TAG,"Same Form-Type");
    			}
    			
    			object1 = (JSONObject)objarr1.get(1);
    			object2 = (JSONObject)objarr2.get(1);
    			
    			nameobj1 = object1.getString("name");
    			nameobj2 = object2.getString("name");
    			labelobj1 = object1.getString("label");
    			labelobj2 = object2.getString("label");
    			
    			//Abort if names or labels of objects are diffrent
    			if (!nameobj1.equals(nameobj2) || !labelobj1.equals(labelobj2))
    			{
    				return false;
    			}
    			else
    			{
    				Log.d(TAG,"Same name and label");
    			}
    			
    			//we only need to compare the options for select or multi
    			if (objtype1.equals("select") || objtype1.equals("multi"))
    			{
    				// Options are matched by index, so the same options in a different order count
    				// as different.
    				JSONArray options1 = (JSONArray)object1.get("options");
    				JSONArray options2 = (JSONArray)object2.get("options");
    				
    				//Abort if number of options is different
    				if (options1.length() != options2.length())
    				{
    					return false;
    				}
    				
    				Log.d(TAG,"Same number of options" + options1.length());
    				
    				for(int j = 0; j < options1.length(); j++)
    				{  
    					JSONObject items1 = (JSONObject)options1.get(j);
    					JSONObject items2 = (JSONObject)options2.get(j);
    					
    					String nameitem1 = items1.getString("label");
    					String nameitem2 = items2.getString("label");
    					
    					String valueitem1 = items1.getString("value");
    					String valueitem2 = items2.getString("value");
    					
    					if (!nameitem1.equals(nameitem2) ||  !valueitem1.equals(valueitem2))
    					{
    						return false;
    					}
    				}
    			}
    			else
    			{
    				Log.d(TAG, "No Select or Multi, condition true");
    				
    			}
    			
    			
    		 }
    		 catch (JSONException e1)
    		 {
    			 e1.printStackTrace();
    			 Log.d(TAG, "checkJSONEquality JSONException");
    			 return false;
    		 }
    		 
    	 }
    	 Log.d(TAG, "return true");
    	 return true;
    }
    
	/**
	 * jstring is the previously saved form, while the config itself is always downloaded from
	 * strConfigUrl. Returns false when the download fails or the body is not a JSON object.
	 */
	public boolean parseWhiteLabelJSON(String jstring)
	{
        // Network I/O on the calling thread: on Android this must not be the main thread.
        String jsonstring = readStringFromUrl(strConfigUrl);
		
    	if(jsonstring != null)
    	{
    		 Log.d(TAG,"JSON von Adresse: " + jsonstring);
    		 // The raw text is kept even if it then fails to parse as an object.
    		 strConfigJSON = jsonstring;
	     	 JSONObject jsonobject = null;
	     	 JSONObject radarobject = null;
	     	 JSONObject infoobject = null;
	     	 
	     	 try
	     	 {
	     		 jsonobject = new JSONObject(jsonstring);
	     		 jobAll = jsonobject;
	     	 }
	     	 catch (JSONException e)
	         {
	     		 e.printStackTrace();
	     		 Log.d(TAG,"No JSON object");
	     		 return false;
	     	}
	     	
	     	 // A missing "radar" or "info" object is only logged; it stays null and the related
	     	 // fields keep their earlier values.
	     	 if(jsonobject != null)
	     	 {
	     		 try
	     		 {
	     			 radarobject = jsonobject.getJSONObject("radar");
	     		}
	     	 	catch (JSONException e)
	         	{
	     	 		e.printStackTrace();
	     	 		Log.d(TAG,"No radar object");
	     		}
	     	 }
	     	 
	     	 if(jsonobject != null)
	     	 {
	     		 try
	     		 {
	     			 infoobject = jsonobject.getJSONObject("info");
	     		}
	     	 	catch (JSONException e)
	     	 	{
	     	 		e.printStackTrace();
	     	 		Log.d(TAG,"no info object");
	     		}
	     	 }
	     	 
	     	// Absent keys become null here rather than aborting the parse.
	     	strGeoservice = getJSONString (jsonobject,"geoservice");
	        strStatus = getJSONString(jsonobject,"status");
	        strMessage = getJSONString(jsonobject,"message");
	        strURL = getJSONString(jsonobject,"url");
	        strPhone = getJSONString(jsonobject,"phone");
	        strAdvancedTime = getJSONString(jsonobject,"advance_order");

	        Log.d(TAG,"Advanced Time: " + TaxiApplication.advanced_time);
	        
	        //osm is default value
	        if (strGeoservice == null)
	        {
	        	strGeoservice = GEOSERVICE;
	        }
	        
	        //Force Yahoo
	        strGeoservice = "yahoo";

	        if(radarobject != null)
	     	{
	        	// Each missing radar key gives 0.
	        	iMintaxis = getJSONInt(radarobject,"mintaxis");
	        	iMaxtaxis = getJSONInt(radarobject,"maxtaxis");
	        	iMinstations = getJSONInt(radarobject,"minstations");
	        	iMaxstations = getJSONInt(radarobject,"maxstations");
	        	iStationmarkers = getJSONInt(radarobject,"stationmarkers");
	        	iTaximarkers = getJSONInt(radarobject,"taximarkers");
	        	iObjectmarkers = getJSONInt(radarobject,"objectmarkers");
	     	}
	        
	        if(infoobject != null)
	     	{
	        	strInfostring = getJSONString(infoobject,"infostring");
	        	String speed = getJSONString(infoobject,"infostringspeed");
	        	// The speed and interval are parsed only when present; otherwise the previous
	        	// float remains.
	        	if (speed != null)
	        		fInfostringSpeed = Float.parseFloat(speed);
	        	String interval = getJSONString(infoobject,"radarinterval");
	        	if (interval != null)
	        		fRadarinterval = Float.parseFloat(interval);
	     	}
	        
	        //Try to load preferences if applicable
	        try {
	        	// The saved form wins only if it is non-empty, parses, and passes
	        	// checkJSONEquality against the downloaded "form". For example, if the server adds
	        	// one field, the lengths differ and the downloaded array is used below.
	        	if(jstring != null && !jstring.equals(""))
	        	{
	        		Log.d(TAG, "Loading from Preferences");
	        		Log.d(TAG, jstring);
	        		try
	        		{
	        			
	        			JSONArray moreoptions = jsonobject.getJSONArray("form");
	        			JSONArray moreoptions2 = new JSONArray(jstring);
	        			
	        			//true if they are equal
	        			boolean compare = checkJSONEquality(moreoptions,moreoptions2);
	        			
	        			if(compare)
	        			{
	        				//ok, seems to be all right
	        				jarrMoreOptions = moreoptions2;
	        				// Keeps the saved array object itself, so any keys in it that
	        				// checkJSONEquality does not compare are kept too.
	        				return true;
	        			}
	        		}
	        		catch (JSONException e) {
	        			e.printStackTrace();
    	    		}
	        	}
    		
    		
	        	// Reached when there is no saved form, it fails to parse, or it differs. If "form"
	        	// is missing, jarrMoreOptions keeps its previous value and the method still
	        	// returns true.
	        	jarrMoreOptions = jsonobject.getJSONArray("form");
	        }
    		catch (JSONException e) {
    			e.printStackTrace();
	        }
	    }
    	else
    	{
    		return false;
    	}
    	
    	return true;
	}
       
    // Always reports the address as reachable.
    public static boolean urlExists(String URLName){
    	return true;
    }

   
	/**
	 * Returns the whole body with '\n' after every line, so "a\r\nb" becomes "a\nb\n". If reading
	 * fails partway, the text read so far is returned. Errors while connecting or opening the
	 * stream give null.
	 */
	public static String readStringFromUrl(String urlstring) {
		if (urlExists(urlstring))
		{
			try {
				// A MalformedURLException thrown here is an IOException, so the outer catch
				// handles it; the inner catch only covers openConnection.
				URL url = new URL(urlstring);

					HttpURLConnection urlConnection;
					try {
						urlConnection = (HttpURLConnection) url.openConnection();
						
						try {
							InputStream in = new BufferedInputStream(
									urlConnection.getInputStream());
	
							InputStreamReader inputreader = new InputStreamReader(in);
							BufferedReader buffreader = new BufferedReader(inputreader);
	
							String line;
							StringBuilder text = new StringBuilder();
	
							try {
								while ((line = buffreader.readLine()) != null) {
									text.append(line);
									text.append('\n');
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							return text.toString();
						} 
						finally {
							// Runs on both the return path and the exception path once the
							// connection is open.
							urlConnection.disconnect();
						}
					} 
					catch (MalformedURLException e) {
						e.printStackTrace();
						Log.d(TAG,"Malformed URL");
	
					} 
					catch (SocketTimeoutException e)
					{
						e.printStackTrace();
						Log.d(TAG,"Socket Time out");
					}
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
				
		} 
		else {
				Log.d(TAG, "Can not find network address");
		}
		return null;
	}
   
  
	/**
	 * Reads a raw resource line by line, using the same newline joining as readStringFromUrl;
	 * returns null if a read fails.
	 */
	public static String readRawTextFile(Context ctx, int resId)
    {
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
   
    /*------------------- gatherBundleInformation() ---------------------
    |
    |  Method:  gatherBundleInformation()
    |
    |  Purpose:  This method is responsible for gathering several values.
    |
    |  @return none
    *-------------------------------------------------------------------*/
    public void gatherBundleInformation(Context ctx) 
    {
        TaxiApplication applicationContext = (TaxiApplication) ctx.getApplicationContext();
        Log.d(TAG, "gatherBundleInformation");
        
        
        // For example, API level 19 gives "AndroidOS 19".
        int currentapiVersion = Build.VERSION.SDK_INT;
        androidos = new String("AndroidOS " + currentapiVersion);
        Log.d(TAG, "androidos: " + androidos);
        
        bundleid = new String(ctx.getPackageName());
        Log.d(TAG, "Packagename: " + bundleid);
        
        // Reset to empty on every call; nothing in this method fills it.
        pushToken = new String("");
        
        bundleVersion = new String("");
        
        try
        {
            // If the package lookup fails, bundleVersion stays the empty string set just above.
            bundleVersion = new
                String(ctx.getPackageManager().getPackageInfo
                            (ctx.getPackageName(), 0).versionName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        Log.d(TAG, "bundleVersion: " + bundleVersion);
    }
}
