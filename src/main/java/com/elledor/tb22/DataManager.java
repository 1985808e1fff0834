/*
 * Holds app-wide settings in public static fields that other classes read directly, and fills them
 * from three sources. parseJSONURL reads endpoint URLs, the company name and a preferred index
 * from a bundled raw JSON resource. strConfigUrl is set only there, so parseJSONURL has to run
 * before parseWhiteLabelJSON. parseWhiteLabelJSON downloads that config and fills the status,
 * radar, info and form fields, and it can keep a saved form array in place of the downloaded one.
 * The request token, time and city are persisted in the application's SharedPreferences, and
 * gatherBundleInformation records the OS level, package name and version.
 */
package com.elledor.tb22;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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

	private static final String TAG = "Taxi-eng";
	public static String androidos, bundleid, bundleVersion;
	/**
	 * Filled by parseWhiteLabelJSON from top-level config keys; a missing key leaves null, except
	 * strGeoservice, which ends as "yahoo".
	 */
	public static String strGeoservice, strURL, strPhone, strMessage, strStatus, strAdvancedTime;
	public static String strInfostring;
	/**
	 * Radar limits and marker counts, written only when the config has a "radar" object; a missing
	 * key inside it gives 0.
	 */
	public static int iMintaxis, iMaxtaxis, iMinstations, iMaxstations;
	public static int iStationmarkers, iTaximarkers, iObjectmarkers;
	public static float fInfostringSpeed, fRadarinterval;
	public static String token, pushToken;
	public static Date dateTime;
	/**
	 * In-memory copies of the preference entries, loaded by lookForRequestToken and cleared by
	 * deleteRequestToken.
	 */
	public static String savedCity, savedTime;
	/**
	 * The URLs and strCompanyName come from the raw resource; strConfigJSON keeps the raw text of
	 * the last fetched config, even text that fails to parse.
	 */
	public static String strConfigUrl, strHelpUrl, strBaseUrl, strRadarUrl, strAboutUrl, strConfigJSON, strCompanyName;
	public static int iPreferred;
	/**
	 * The whole parsed config object, replaced only when a fetched config parses.
	 */
	public static JSONObject jobAll;
	/**
	 * The form description chosen by parseWhiteLabelJSON: an array of [type, {name, label,
	 * options?}] entries.
	 */
	public static JSONArray jarrMoreOptions;

	public static String strTime = "Sofort";
	// which Time in Taxi Form	
	public static String PARAM_REQUESTTOKEN = "token";
	/**
	 * These keys name the SharedPreferences entries that the save methods write,
	 * lookForRequestToken reads and deleteRequestToken removes.
	 */
	public static String PARAM_REQUESTTIME = "time";
	public static String PARAM_REQUESTCITY = "city";
	
	/**
	 * Used when the config has no "geoservice" key.
	 */
	private static final String GEOSERVICE = "osm";
	
	/**
	 * Reloads token, savedCity and savedTime from preferences; each key that is not stored yields
	 * null. The application context is cast to TaxiApplication, so a different Application class
	 * throws ClassCastException.
	 */
	public void lookForRequestToken(Context ctx){

		TaxiApplication myApp = ((TaxiApplication)ctx.getApplicationContext());

		// read the saved request from the preferences
		SharedPreferences appSharedPrefs = myApp.getSharedPreferences();

		DataManager.token = appSharedPrefs.getString(DataManager.PARAM_REQUESTTOKEN, null);
		DataManager.savedCity = appSharedPrefs.getString(DataManager.PARAM_REQUESTCITY, null);
		DataManager.savedTime = appSharedPrefs.getString(DataManager.PARAM_REQUESTTIME, null);
	}
	
	/**
	 * Clears all three request entries in both places, in storage and in the static fields, so
	 * later reads agree.
	 */
	public static void deleteRequestToken(Context context) {
	    TaxiApplication myApplication = TaxiApplication.getInstance(context);
	    SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
	    Editor prefsEditor = appSharedPrefs.edit();
	    prefsEditor.remove(DataManager.PARAM_REQUESTTOKEN);
	    prefsEditor.remove(DataManager.PARAM_REQUESTTIME);
	    prefsEditor.remove(DataManager.PARAM_REQUESTCITY);
	    // commit writes before returning, so a lookForRequestToken that follows already sees the
	    // removal.
	    prefsEditor.commit();
	    
	    DataManager.token = null;
	    DataManager.savedCity = null;
	    DataManager.savedTime = null;
	}
	
	/**
	 * Updates the static token and the stored entry together; time and city are left as they are.
	 */
	public static void saveRequestToken(Context context, String token){
		  // Save the user's preference
		  TaxiApplication myApplication = TaxiApplication.getInstance(context);
		  DataManager.token = token;
		  SharedPreferences appSharedPrefs = myApplication.getSharedPreferences(); 
		  Editor prefsEditor = appSharedPrefs.edit();
		  prefsEditor.putString(DataManager.PARAM_REQUESTTOKEN, token);
		  prefsEditor.commit(); 
		  
		}
	
	/**
	 * Unlike saveRequestToken, this only writes preferences, and savedTime and savedCity keep
	 * their old values until lookForRequestToken runs.
	 */
	public static void saveRequestTimeAndCity(Context context, String time, String city){
		  TaxiApplication myApplication = TaxiApplication.getInstance(context);
		  //Save current User Time and City
		  SharedPreferences appSharedPrefs = myApplication.getSharedPreferences(); 
		  Editor prefsEditor = appSharedPrefs.edit();
		  prefsEditor.putString(DataManager.PARAM_REQUESTTIME, time);
		  prefsEditor.putString(DataManager.PARAM_REQUESTCITY, city);
		  prefsEditor.commit();
		}
	
	/**
	 * Expects an object with a "urls" object holding about, help, radar, base and config, plus
	 * "name" and "preferred". On a JSONException, fields assigned before the failing key keep
	 * their new values and the rest stay unchanged.
	 */
	public static void parseJSONURL(Context context, int jsonfile){
    	String jsonstring = null;
	   	jsonstring =  readRawTextFile(context, jsonfile);
	 	try {
			JSONObject jsonobject = new JSONObject(jsonstring);
			JSONObject urlsobject = jsonobject.getJSONObject("urls");
			strAboutUrl = urlsobject.getString("about");
			strHelpUrl = urlsobject.getString("help");
			strRadarUrl = urlsobject.getString("radar");
			strBaseUrl = urlsobject.getString("base");
			strConfigUrl = urlsobject.getString("config");
			
	    	strCompanyName = jsonobject.getString("name");
	    	
	    	// getString also turns a JSON number into text, so both 2 and "2" give 2; a
	    	// non-numeric value throws NumberFormatException, which the catch below does not
	    	// handle.
	    	iPreferred = Integer.parseInt(jsonobject.getString("preferred"));
	    	
	    	Log.d(TAG, strAboutUrl);
	    	Log.d(TAG, strHelpUrl);
	    	Log.d(TAG, strRadarUrl);
	    	Log.d(TAG, strBaseUrl);
	    	Log.d(TAG, strConfigUrl);
	    	Log.d(TAG, strCompanyName);
	    	Log.d(TAG, ""+iPreferred);
	   	} catch (JSONException e) {
	   		Log.d(TAG, "Fehler bei Laden JSON-URL");
	   	}

    }
		
	/**
	 * Returns the value as text, or null after printing the stack trace when the key is missing.
	 */
	public String getJSONString(JSONObject job, String key){
		String result = null;
		try {
			result = job.getString(key);		
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Parses the value as a decimal int, e.g. "12" gives 12, and returns 0 when the key is
	 * missing. Non-numeric text throws NumberFormatException, which is not caught.
	 */
	public int getJSONInt(JSONObject job, String key){
		try {
			
			Integer tempInt = new Integer(0);	
			String temp = null;
			temp = job.getString(key);
			if(temp != null){
				tempInt = Integer.parseInt(temp);
			}else {
				tempInt = 0;
			}
			return tempInt;
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Compares two form arrays entry by entry, in order. Both must have the same length, and each
	 * pair must match in type (element 0) and in the name and label of element 1. For select and
	 * multi entries, the option lists must also match in length and in each option's label and
	 * value. Any other keys are ignored, and a JSONException yields false. Example:
	 * [["text",{"name":"a","label":"A","x":1}]] equals [["text",{"name":"a","label":"A"}]].
	 */
	public boolean checkJSONEquality(JSONArray arr1, JSONArray arr2){
		Log.d(TAG, "checkJSONEquality");
		int numberForms1 = arr1.length();
		int numberForms2 = arr2.length();
		//check Equality of number of Forms
		if(numberForms1 == numberForms2){
			Log.d(TAG, "Same Number of Forms: " + numberForms1);
			try {
			
				for(int i = 0; i < arr1.length(); i++){
					JSONArray objarr1 = arr1.getJSONArray(i);
					JSONArray objarr2 = arr2.getJSONArray(i);
				
					//check same of type 
					String objtype1 = (String) objarr1.get(0);
					String objtype2 = (String) objarr2.get(0);
					if(objtype1.equals(objtype2)){
						Log.d(TAG, "Same Form-Type");	
						//check same name and label
						JSONObject object1 = (JSONObject) objarr1.get(1);
						JSONObject object2 = (JSONObject) objarr2.get(1);
						
						String nameobj1 = object1.getString("name");;
						String nameobj2 = object2.getString("name");;
						String labelobj1 = object1.getString("label");;
						String labelobj2 = object2.getString("label");;
						
						if(!nameobj1.equals(nameobj2) || !labelobj1.equals(labelobj2)){
							return false;
						}else{
							Log.d(TAG, "Same name and label");
						}
						
						// Only these two types carry an "options" array; other types pass once
						// name and label match.
						if(objtype1.equals("select") || objtype1.equals("multi")){
							//check options
							JSONArray options1 = (JSONArray) object1.get("options");
							JSONArray options2 = (JSONArray) object2.get("options");
						
							if(options1.length() == options2.length()){
								Log.d(TAG, "Same number of options" + options1.length());
								for(int j = 0; j < options1.length();j++){
									JSONObject items1 = (JSONObject) options1.get(j);
									JSONObject items2 = (JSONObject) options2.get(j);
									
									String nameitem1 = items1.getString("label");
									String nameitem2 = items2.getString("label");
									String valueitem1 = items1.getString("value");
									String valueitem2 = items2.getString("value");
									
									if(! (nameitem1.equals(nameitem2))||(!valueitem1.equals(valueitem2)))
										return false;
								}
							}else{
								return false;
							}
						}else{
							Log.d(TAG, "No Select or Multi, condition true");
						}
					}else{
						return false;
					}
				}
			} catch (JSONException e) {
			
				e.printStackTrace();
				Log.d(TAG, "checkJSONEquality JSONException");
			
				return false;
			}
		}else{
			return false;
		}
		Log.d(TAG, "return true");
		return true;
	}
	
	/**
	 * jstring is a previously saved form array as text, or null or empty if there is none. Returns
	 * false only when the fetch gives null or the text is not a JSON object; from that point on it
	 * returns true even when sections are missing.
	 */
	public boolean parseWhiteLabelJSON(String jstring){
		String jsonstring = null;
		JSONObject jsonobject = null;
		JSONObject radarobject = null;
		JSONObject infoobject = null;

	   	jsonstring =  readStringFromUrl(strConfigUrl);
	   	if (jsonstring == null)
	   		return false;
     	
	   	Log.d(TAG, "JSON von Adresse: " + jsonstring);
        //Save string for managing API changes
        strConfigJSON = jsonstring;
        
        try {
			jsonobject = new JSONObject(jsonstring);
			jobAll = jsonobject;
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(TAG, "No JSON object");
			return false;
		}
     	
     	try {
     		if(jsonobject != null){
     			// Without a "radar" object, radarobject stays null and the radar fields keep their
     			// previous values.
     			radarobject = jsonobject.getJSONObject("radar");
     		}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(TAG, "No radar object");
		}
     	
     	try {
     		if(jsonobject != null){
     			// Without an "info" object, the info fields keep their previous values.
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
     	strAdvancedTime = getJSONString(jsonobject, "advance_order");
     	Log.d(TAG, "Advanced Time: " + TaxiApplication.advanced_time);

     	//Fall back to the default geoservice
     	if(strGeoservice == null){
     		strGeoservice = GEOSERVICE;
     	}
     	
     	//The configured geoservice is always overridden
     	strGeoservice = "yahoo";
     	
     	// Each missing key inside "radar" sets its field to 0 through getJSONInt.
     	if(radarobject != null){
     		iMintaxis = getJSONInt(radarobject, "mintaxis");
     		iMaxtaxis = getJSONInt(radarobject, "maxtaxis");
     		iMinstations = getJSONInt(radarobject, "minstations");
     		iMaxstations = getJSONInt(radarobject, "maxstations");
     	
     		iStationmarkers = getJSONInt(radarobject, "stationmarkers");
     		iTaximarkers = getJSONInt(radarobject, "taximarkers");
     		iObjectmarkers = getJSONInt(radarobject, "objectmarkers");
     	}
     	
     	if(infoobject != null){
     		strInfostring = getJSONString(infoobject, "infostring");
     		// A missing key gives null from getJSONString and leaves the previous value in place.
     		// A non-numeric value throws NumberFormatException, which is not caught here.
     		String strSpeed = getJSONString(infoobject, "infostringspeed");
     		if (strSpeed != null)
     			fInfostringSpeed = Float.parseFloat(strSpeed);
     		String strInterval = getJSONString(infoobject, "radarinterval");
     		if (strInterval != null)
     			fRadarinterval = Float.parseFloat(strInterval);
     	}
     	
     	
     	try {
     		// A non-empty saved form replaces the config's "form" array only when
     		// checkJSONEquality finds the same types, names, labels and options. If they differ,
     		// or if either array fails to parse, execution falls through to take the config's
     		// array.
     		if(jstring != null && !jstring.equals("")){
     			Log.d(TAG, "Loading from Preferences");
     			Log.d(TAG, jstring);
     			try {
     				JSONArray moreoptions = jsonobject.getJSONArray("form");
         			JSONArray moreoptions2 = new JSONArray(jstring);
         			if(checkJSONEquality(moreoptions,moreoptions2)){
         				jarrMoreOptions = moreoptions2;
         				return true;
         			}
         		} catch (JSONException e) {
					e.printStackTrace();
				}
     		}
     		// If the config has no "form" array, the exception is caught, jarrMoreOptions keeps
     		// its previous value, and the method still returns true.
     		jarrMoreOptions = jsonobject.getJSONArray("form");	
         	

		} catch (JSONException e) {
			e.printStackTrace();
		}
     	

		return true;
	}
	
	public static boolean urlExists(String URLName){
	      return true;
	}
	
	/**
	 * Reads the whole response body with an HttpURLConnection and appends '\n' after each line, so
	 * a body of "a\r\nb" becomes "a\nb\n". Uses the platform default charset. Returns null when
	 * the URL or the connection fails; a read error partway through returns the text read so far.
	 */
	public static String readStringFromUrl(String urlstring){
		if (urlExists(urlstring)) {
			URL url;
			try {

				url = new URL(urlstring);
				
				try {
					HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();			
					try {
			    		InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			    
			    		// wrap a BufferedReader around the InputStream
			    		InputStreamReader inputreader = new InputStreamReader(in);
			    		BufferedReader buffreader = new BufferedReader(inputreader);
			    		String line = null;
			    		// read the BufferedReader one line at a time, and store each line into the StringBuilder
			    		StringBuilder text = new StringBuilder();
			    		try {
			    			while (( line = buffreader.readLine()) != null) {
			    				text.append(line);
			    				text.append('\n');	
			    			}
			    		} catch (IOException e) {
			    			e.printStackTrace();
			    		}
			    		return text.toString();
					}finally {
						// Runs on both the return and the exception path, so the connection is
						// released in either case.
						urlConnection.disconnect();
					}
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				 	Log.d(TAG, "Malformed URL");
				} catch (SocketTimeoutException e1) {
					e1.printStackTrace();
				 	Log.d(TAG, "Socket Time out");
				}
				
			} catch (IOException e3) {
				e3.printStackTrace();
			}			
	   	} else {
	   		Log.d(TAG, "Can not find network address");
	   	}
		return null;
	}
	
	/**
	 * Reads a raw resource line by line and normalizes line endings to '\n' with a trailing
	 * newline, e.g. "x\r\ny" gives "x\ny\n". Returns null if a read fails.
	 */
	public static String readRawTextFile (Context ctx, int resId){
		Resources res = ctx.getResources();
	    InputStream instream = res.openRawResource(resId);

	    // wrap a BufferedReader around the InputStream
	    InputStreamReader inputreader = new InputStreamReader(instream);
	    BufferedReader buffreader = new BufferedReader(inputreader);
	    String line;

	    // read the BufferedReader one line at a time, and store each line into the StringBuilder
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
	 * Sets androidos to the form "AndroidOS 21", bundleid to the package name and bundleVersion to
	 * the installed versionName. It also resets pushToken to an empty string on every call.
	 */
	public void gatherBundleInformation(Context ctx){
		
		TaxiApplication applicationContext = (TaxiApplication) ctx.getApplicationContext();		
		
		Log.d(TAG, "gatherBundleInformation");
		
		int currentapiVersion = Build.VERSION.SDK_INT;
		DataManager.androidos = new String("AndroidOS " + currentapiVersion);
		Log.d(TAG, "androidos: " + DataManager.androidos);

		DataManager.bundleid = new String(ctx.getPackageName());
		Log.d(TAG, "Packagename: " + DataManager.bundleid);

		DataManager.pushToken = new String("");
		// Preset to empty, so it stays "" when the package lookup below fails.
		DataManager.bundleVersion = new String("");

		try {
			DataManager.bundleVersion = new String(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		} 

		Log.d(TAG, "bundleVersion: " + DataManager.bundleVersion);

	}
}
