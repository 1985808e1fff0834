/*
 * Keeps the app's configuration and pending-request state in static fields shared by every caller.
 * parseJSONURL reads a bundled raw JSON resource for the service URLs and company name.
 * parseWhiteLabelJSON must run after it: it downloads the configuration from strConfigUrl through
 * readStringFromUrl and fills the status, radar, info and form fields. The request token, time and
 * city are written to the application's SharedPreferences and mirrored in static fields, which
 * lookForRequestToken reloads and deleteRequestToken clears. gatherBundleInformation separately
 * records the OS level, package name and version name.
 */
package com.elledor.tb83;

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
	 * Geoservice name used when the downloaded configuration has no geoservice key.
	 */
	static final private String GEOSERVICE = "osm";
	
	
	public static String androidos;
	
	/**
	 * Static mirrors of the stored request values; each is null when its key is not stored, and
	 * all three are null after deleteRequestToken.
	 */
	public static String savedCity, savedTime, token;
	
	public static String strBaseUrl;
	public static String strConfigUrl;
	public static String strHelpUrl;
	public static String strRadarUrl;
	public static String strAboutUrl;
	public static String strCompanyName;
	/**
	 * Raw downloaded configuration body, assigned before parsing, so it holds the text even when
	 * it is not valid JSON.
	 */
	public static String strConfigJSON;
	
	public static String strPhone;
	public static String strStatus;
	public static String strMessage;
	public static String strAdvancedTime;
	
	public static String strURL;
	public static String strGeoservice;
	
	public static String strTime = "Sofort";
	
	public static String strInfostring;
	public static float fInfostringSpeed;
	public static float fRadarinterval;
	
	public static String bundleVersion, pushToken, bundleid;
	
	
	//Keys of the stored request in the shared preferences
	public static String PARAM_REQUESTTOKEN  = "token";
	public static String PARAM_REQUESTTIME = "time";
	public static String PARAM_REQUESTCITY = "city";
	
	public static Date dateTime = null;
	
	//int values
	public static int iPreferred;
	public static int iMintaxis;
	public static int iMaxtaxis;
	public static int iMinstations;
	public static int iMaxstations;
	
	public static int iStationmarkers;
	public static int iTaximarkers;
	public static int iObjectmarkers;
	
	private static final String TAG = "Taxi-eng";
	
	//Object values
	public static JSONObject jobAll;
	/**
	 * Form definition in use, an array whose elements are [type, {name, label, ...}] pairs, taken
	 * either from a saved preferences string or from the server's form key.
	 */
	public static JSONArray jarrMoreOptions;
	
	/**
	 * Copies the three stored request values into the static fields; a key missing from the
	 * preferences yields null.
	 */
	public void lookForRequestToken(Context ctx){
		TaxiApplication myApp = (TaxiApplication) ctx.getApplicationContext();
		SharedPreferences appSharedPrefs = myApp.getSharedPreferences();
		
		token = appSharedPrefs.getString(PARAM_REQUESTTOKEN, null);
		savedCity = appSharedPrefs.getString(PARAM_REQUESTCITY, null);
		savedTime = appSharedPrefs.getString(PARAM_REQUESTTIME, null);
		
	}

	public static void deleteRequestToken(Context context){
		TaxiApplication myApplication = TaxiApplication.getInstance(context);
		SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		prefsEditor.remove(PARAM_REQUESTTOKEN);
		prefsEditor.remove(PARAM_REQUESTTIME);
		prefsEditor.remove(PARAM_REQUESTCITY);
		// commit writes synchronously on the calling thread, and its success result is ignored.
		prefsEditor.commit();
		
		// Clearing the mirrors too means callers see no pending request without reloading the
		// preferences.
		token = null;
		savedCity = null;
		savedTime = null;
	}

	public static void saveRequestToken(Context context, String token){
		TaxiApplication myApplication = TaxiApplication.getInstance(context);
		DataManager.token = token;
		SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		prefsEditor.putString(PARAM_REQUESTTOKEN, token);
		prefsEditor.commit();
	}
	
	/**
	 * Only persists the values; the static savedTime and savedCity change only when
	 * lookForRequestToken reloads them.
	 */
	public static void saveRequestTimeAndCity(Context context, String time, String city){
		TaxiApplication myApplication = TaxiApplication.getInstance(context);
		SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		prefsEditor.putString(PARAM_REQUESTTIME, time);
		prefsEditor.putString(PARAM_REQUESTCITY, city);
		prefsEditor.commit();
	}



	/**
	 * Keys are read in this order, and a missing one raises a JSONException that is only logged,
	 * so fields read before it are set and the rest keep their earlier values.
	 */
	public static void parseJSONURL(Context context, int resId){
		
		String jsonstring = DataManager.readRawTextFile(context, resId);
		
		
		try {
			JSONObject jsonobject = new JSONObject(jsonstring);
			JSONObject urlsobject = jsonobject.getJSONObject("urls");
			
			strAboutUrl = urlsobject.getString("about");
			strHelpUrl = urlsobject.getString("help");
		    strRadarUrl = urlsobject.getString("radar");
		    strBaseUrl = urlsobject.getString("base");
		    strConfigUrl = urlsobject.getString("config");
		    strCompanyName = jsonobject.getString("name");
		    // preferred is read as text and parsed, so a non-integer value throws a
		    // NumberFormatException that the JSONException handler does not catch.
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
	 * Returns the value as text, with numbers and booleans coerced to strings by org.json, or null
	 * after printing the stack trace when the key is missing.
	 */
	public String getJSONString(JSONObject job, String key){
		String returnString = null;
		try {
			returnString = job.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return returnString;
	}
	
	/**
	 * The value is read as text and parsed, so 12 or "12" both give 12 and a missing key gives 0,
	 * while "12.5" throws a NumberFormatException to the caller.
	 */
	public int getJSONInt(JSONObject job, String key){
		int returnInt = 0;
		try {
			String returnString = job.getString(key);
			if (returnString != null)
			{
				returnInt = Integer.parseInt(returnString);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return returnInt;
	}
	
	// Bestimmen ob JSON Form gleich ist
	public boolean checkJSONEquality(JSONArray arr1, JSONArray arr2){
		Log.d(TAG, "checkJSONEquality");
		
		// Forms match only with equal length and, at each index, the same type string at position
		// 0 and the same name and label in the object at position 1. The select and multi types
		// also need the same options, in order, with equal label and value. Any JSONException ends
		// the check with false. For example, two single-entry forms ["text", {name:"a",
		// label:"A"}] match, but changing one label to "B" gives false.
		int numberForms1 = arr1.length();
		int numberForms2 = arr2.length();
		if (numberForms1 == numberForms2)
		{
			Log.d(TAG, "Same Number of Forms: "+numberForms1);
			for (int i=0; i<arr1.length();i++)
			{
				try {
					JSONArray objarr1 = arr1.getJSONArray(i);
					JSONArray objarr2 = arr2.getJSONArray(i);
					
					String objtype1 = (String)objarr1.get(0);
					String objtype2 = (String)objarr2.get(0);	
					
					if (objtype1.equals(objtype2) == false)
					{
						return false;
					}
					else
					{
						Log.d(TAG, "Same Form-Type");
					}
					
					JSONObject object1 = (JSONObject)objarr1.get(1);
					JSONObject object2 = (JSONObject)objarr2.get(1);

						
					String nameobj1 = object1.getString("name");
					String nameobj2 = object2.getString("name");
					
					String labelobj1 = object1.getString("label");
					String labelobj2 = object2.getString("label");
					
					if (nameobj1.equals(nameobj2) == false | labelobj1.equals(labelobj2) == false)
					{
						return false;
					}
					else
					{
						Log.d(TAG, "Same name and label");
					}
					
					// parse options for select and multi
					if (objtype1.equals("select") || objtype1.equals("multi")){
					JSONArray options1 = (JSONArray)object1.get("options");
					JSONArray options2 = (JSONArray)object2.get("options");
				
					if(options1.length() == options2.length())
					{
						Log.d(TAG, "Same number of options"+options1.length());
					}
					else
					{
						return false;
					}
					
					for (int j=0; j<options1.length();j++)
					{
						JSONObject items1 = (JSONObject) options1.get(j);
						JSONObject items2 = (JSONObject) options2.get(j);

						String nameitem1 = items1.getString("label");
						String nameitem2 = items2.getString("label");
						
						String valueitem1 = items1.getString("value");
						String valueitem2 = items2.getString("value");
						
						
						if (nameitem1.equals(nameitem2) == false | valueitem1.equals(valueitem2) == false)
						{
							return false;
						}
					}
					} // End of Select or Multi Condition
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
			Log.d(TAG, "return true");
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Returns false when the download fails or when the body is not a JSON object.
	 * Needs strConfigUrl set by parseJSONURL first.
	 */
	public boolean parseWhiteLabelJSON(String jstring){
		String jsonstring = null;
		// jstring is not this download but a previously saved form array that is compared further
		// down.
		jsonstring = readStringFromUrl(strConfigUrl);
		
		if (jsonstring == null){
			return false;
		}
		Log.d(TAG, "JSON von Adresse: "+ jsonstring);
		
		strConfigJSON = jsonstring;
		
		JSONObject jsonobject = null, radarobject = null, infoobject = null;
		
		try{
			jsonobject = new JSONObject(jsonstring);
			jobAll = jsonobject;
		}catch(JSONException e){
			e.printStackTrace();
			Log.d(TAG, "No JSON object");
			return false;
		}
		
		if (jsonobject != null){
			try {
				radarobject = jsonobject.getJSONObject("radar");
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG, "No radar object");
			}
		}
		
		if (jsonobject != null){
			try {
				infoobject = jsonobject.getJSONObject("info");
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG, "no info object");
			}
		}
		
		// Each missing key leaves its field null rather than failing the method.
		strGeoservice = getJSONString(jsonobject, "geoservice");
		strStatus = getJSONString(jsonobject, "status");
		strMessage = getJSONString(jsonobject, "message");
		strURL = getJSONString(jsonobject, "url");
		strPhone = getJSONString(jsonobject, "phone");
		
		strAdvancedTime = getJSONString(jsonobject, "advance_order");
		Log.d(TAG, "Advanced Time: "+ TaxiApplication.advanced_time);
		
		
		// Falls back to the osm default when the server sends no geoservice.
		if(strGeoservice == null){
			strGeoservice = GEOSERVICE;
		}

		
		strGeoservice = "yahoo"; //Yahoo als Service verwenden
		
		// The radar limits are replaced only when a radar object exists, and a key missing inside
		// it sets that limit to 0.
		if (radarobject != null){
			iMintaxis = getJSONInt(radarobject, "mintaxis");
			iMaxtaxis = getJSONInt(radarobject, "maxtaxis");
			iMinstations = getJSONInt(radarobject, "minstations");
			iMaxstations = getJSONInt(radarobject, "maxstations");
			
			iStationmarkers = getJSONInt(radarobject, "stationmarkers");
			iTaximarkers = getJSONInt(radarobject, "taximarkers");
			iObjectmarkers = getJSONInt(radarobject, "objectmarkers");
			
		}
		if (infoobject != null)
		{
			strInfostring = getJSONString(infoobject, "infostring");
			// Both numbers must be present: a missing key passes null to Float.parseFloat, and the
			// resulting NullPointerException leaves this method.
			fInfostringSpeed = Float.parseFloat(getJSONString(infoobject, "infostringspeed"));
			fRadarinterval = Float.parseFloat(getJSONString(infoobject, "radarinterval"));
		}
		
		// Gespeicherte Formularoptionen aus Preferences laden, sonst die vom Server verwenden
	    try {
			// A non-empty saved form is kept only when checkJSONEquality finds it structurally
			// equal to the server's form; a mismatch or parse error falls through to the server's
			// form.
			if (jstring != null && jstring.equals("") == false){
				Log.d(TAG, "Loading from Preferences");
				Log.d(TAG, jstring);
				
				
				try {
					JSONArray moreoptions = jsonobject.getJSONArray("form");
					
					JSONArray moreoptions2 = new JSONArray(jstring);
					boolean boolEquality = checkJSONEquality(moreoptions, moreoptions2);
					
					if (boolEquality == true){
						jarrMoreOptions = moreoptions2;
						return true;
					}
					
					
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			
			// If the server sends no form array, jarrMoreOptions keeps its previous value and the
			// method still returns true.
			jarrMoreOptions = jsonobject.getJSONArray("form");
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	    
	    return true;
		
	}
	
	
	public static boolean urlExists(String URLName){
        return true;
	}
	
	/**
	 * Returns the whole response body with each line followed by '\n', so "a\r\nb" becomes
	 * "a\nb\n". It returns null when the URL is malformed, the connection fails or the server
	 * answers with an error status. A read error partway through is only logged, so the text read
	 * so far is returned.
	 */
	public static String readStringFromUrl(String urlstring){
		
		if (urlExists(urlstring))
		{
		   try {
			   URL url = new URL(urlstring);
		  		
		  		try {
		  			HttpURLConnection urlConnection;
		  			urlConnection = (HttpURLConnection) url.openConnection();
		  			
		  			try {
		  			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
		  			
		  			InputStreamReader inputreader = new InputStreamReader(in);
		  			BufferedReader buffreader = new BufferedReader(inputreader);
					
					StringBuilder text = new StringBuilder();

					String line;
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
		  				// Runs whether or not the body was read, so the connection is released
		  				// before any return.
		  				urlConnection.disconnect();
		  			}
		  		} catch (MalformedURLException e1) {
					e1.printStackTrace();
					Log.d(TAG, "Malformed URL");
				} catch (SocketTimeoutException e1) {
					e1.printStackTrace();
					Log.d(TAG, "Socket Time out");
				} 
			} catch (IOException e1) {
					e1.printStackTrace();
			} 
		}
    	else{
    		Log.d(TAG, "Can not find network address");
    	}
		
		return null;
		
	}
	
	/**
	 * Reads line by line like readStringFromUrl but from a raw resource; an I/O error discards
	 * everything read and returns null.
	 */
	public static String readRawTextFile(Context ctx, int resId){
		Resources res = ctx.getResources();
		InputStream instream = res.openRawResource(resId);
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
	 * Level 21, for example, gives androidos "AndroidOS 21"; pushToken is reset to an empty string
	 * on every call.
	 */
	public void gatherBundleInformation(Context ctx){
		TaxiApplication applicationContext = (TaxiApplication)ctx.getApplicationContext();
		
		Log.d(TAG, "gatherBundleInformation");
		
		
		int currentapiVersion = Build.VERSION.SDK_INT;
		DataManager.androidos = new String("AndroidOS "+currentapiVersion);
		Log.d(TAG, "androidos: "+DataManager.androidos);

		DataManager.bundleid = new String(ctx.getPackageName());
		
		Log.d(TAG, "Packagename: "+DataManager.bundleid);
	    
	    DataManager.pushToken = new String("");
	    
		// Set empty first so the field stays empty when the package lookup fails.
		DataManager.bundleVersion = new String("");
		try {
			DataManager.bundleVersion = new String(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0 ).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "bundleVersion: "+DataManager.bundleVersion);
	}

	
	
}
