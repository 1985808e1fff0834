package com.elledor.tb44;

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

public class DataManager	{
	
	/*
	 * it stores all needed information in static variables, so they can be globally accessed
	 * it reads/writes configuration data
	 * it saves and loads the request token, time and city to/from preferences 
	 */
	
	// configuration data from JSON
	public static JSONObject jobAll;
	public static String strStatus;
	public static String strMessage;
	private static final String GEOSERVICE = "osm";
	public static String strGeoservice;	// defaults to osm when missing in JSON
	public static String strURL;
	public static String strPhone;
	public static String savedCity;
	public static String strAdvancedTime;
	// more options
	public static JSONArray jarrMoreOptions;
	public static String strAboutUrl;
	public static String strHelpUrl;
	public static String strRadarUrl;
	public static String strBaseUrl;
	public static String strConfigUrl;
	public static String strCompanyName;
	public static int iPreferred;
	public static int iTaximarkers;
	public static int iStationmarkers;
	public static int iObjectmarkers;
	
	public static int iMintaxis;
	public static int iMaxtaxis;
	public static int iMinstations;
	public static int iMaxstations;
	
	public static float fInfostringSpeed;
	public static float fRadarinterval;
	public static String strInfostring;
	
	public static String strConfigJSON;
	
	public static String pushToken;
	public static String bundleid;
	public static String androidos;
	public static String bundleVersion;
	
	public static Date dateTime;
	public static String strTime = "Sofort";		// order time, "Sofort" by default
	
	public static String token = null;
	public static String savedTime = null;
	public static String PARAM_REQUESTTOKEN = "token";
	public static String PARAM_REQUESTTIME = "time";
	public static String PARAM_REQUESTCITY = "city";
	
	private static final String TAG = "Taxi-eng";	// logcat tag
	
	
	/**
	 * Loads token, city and time into the static fields; each is null when it was never saved or
	 * has been deleted.
	 */
	public void lookForRequestToken(Context ctx) {
		TaxiApplication myApp = (TaxiApplication) ctx.getApplicationContext();
		SharedPreferences appSharedPrefs = myApp.getSharedPreferences();
		token = appSharedPrefs.getString(PARAM_REQUESTTOKEN, null);
		savedCity = appSharedPrefs.getString(PARAM_REQUESTCITY, null);
		savedTime = appSharedPrefs.getString(PARAM_REQUESTTIME, null);
	}
	
/**
 * Removes all three keys and clears the fields, so memory and storage agree afterwards. commit()
 * writes synchronously.
 */
public static void deleteRequestToken(Context context)	{
	TaxiApplication myApplication = TaxiApplication.getInstance(context);
	SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
	SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
	prefsEditor.remove(PARAM_REQUESTTOKEN);
	prefsEditor.remove(PARAM_REQUESTTIME);
	prefsEditor.remove(PARAM_REQUESTCITY);
	//commit changes
	prefsEditor.commit();
	token = null;
	savedCity = null;
	savedTime = null;
}
	
/**
 * Sets the static field before writing, so readers see the new token even while the write is in
 * progress.
 */
public static void saveRequestToken(Context context, String token)	{
	TaxiApplication myApplication = TaxiApplication.getInstance(context);
	DataManager.token = token;
	SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
	SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
	prefsEditor.putString(PARAM_REQUESTTOKEN, token);
	//commit changes
	prefsEditor.commit();
}

/**
 * Only storage changes here; savedTime and savedCity pick up these values on the next
 * lookForRequestToken call.
 */
public static void saveRequestTimeAndCity(Context context, String time, String city)	{
	TaxiApplication myApplication = TaxiApplication.getInstance(context);
	SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
	SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
	prefsEditor.putString(PARAM_REQUESTTIME, time);
	prefsEditor.putString(PARAM_REQUESTCITY, city);
	//commit changes
	prefsEditor.commit();
}

/**
 * Reads the bundled resource; strConfigUrl must be set here before parseWhiteLabelJSON fetches
 * from it.
 */
public static void parseJSONURL(Context context, int resId)	{
	
	String jsonstring = readRawTextFile(context, resId); 
	try	{
		JSONObject jsonobject = new JSONObject(jsonstring);
		JSONObject urlsobject = jsonobject.getJSONObject("urls");
		strAboutUrl			= urlsobject.getString("about");
		strHelpUrl 			= urlsobject.getString("help");
		strRadarUrl			= urlsobject.getString("radar");
		strBaseUrl			= urlsobject.getString("base");
		strConfigUrl		= urlsobject.getString("config");
		strCompanyName		= jsonobject.getString("name");
		// "preferred" is stored as text; non-numeric text throws NumberFormatException, which the
		// JSONException handler does not catch.
		iPreferred			= Integer.parseInt(jsonobject.getString("preferred"));
		Log.d(TAG, strAboutUrl);
		Log.d(TAG, strHelpUrl);
		Log.d(TAG, strRadarUrl);
		Log.d(TAG, strBaseUrl);
		Log.d(TAG, strConfigUrl);
		Log.d(TAG, strCompanyName);		
		Log.d(TAG, ""+iPreferred);
		
	} 
	catch(JSONException e)
	{
		Log.d(TAG, "Fehler bei Laden JSON-URL");
	}
}

/**
 * Returns null when the key is missing, so callers must test for null.
 */
public String getJSONString(JSONObject job, String key)	{	// retrieves String value from JSON location
	String result = null;
	try {
		result = job.getString(key);
	} catch (JSONException e) {
		e.printStackTrace();
	}
	return result;
}

/**
 * A missing key gives 0, which cannot be told apart from a stored 0; non-numeric text throws
 * NumberFormatException to the caller.
 */
public int getJSONInt(JSONObject job, String key)	{
	String result = null;
	try {
		result = job.getString(key);
		if(result!=null) return Integer.parseInt(result);
	} catch (JSONException e) {
		e.printStackTrace();
	} 
	return 0;
}

/**
 * Each form is an array with the type string at index 0 and an object with name and label at index
 * 1. Two empty arrays count as equal.
 */
public boolean checkJSONEquality(JSONArray arr1, JSONArray arr2)	{	
																		// This function checks if JSON array new arrived from server has the same
																		// number of forms, types, names, labels and options as the one saved in preferences
																		// If they are equal, it returns true, meaning the app should load preference options
																		// if any of them differ from the ones from server, not only this ones differing from
																		// the preferences, it returns false meaning the app should load server options.
	Log.d(TAG, "checkJSONEquality");
	
	int numberForms1 = arr1.length();
	int numberForms2 = arr2.length();
	
	if(numberForms1==numberForms2)	{	// in this case, check each form type, though same number
		Log.d(TAG, "Same Number of Forms: "+numberForms1);
		
		// Forms are matched by index, so the same forms in a different order give false.
		for(int i=0; i<arr1.length(); i++)	{	// compare both arrays form by form
            try {
				JSONArray objarr1 = arr1.getJSONArray(i);
				JSONArray objarr2 = arr2.getJSONArray(i);
				String objtype1 = (String)objarr1.get(0);	// 0th element is type
				String objtype2 = (String)objarr2.get(0);
				
				if(objtype1.equals(objtype2))	{	// begin: same formtype
					Log.d(TAG, "Same Form-Type");
					
					
					JSONObject object1 = (JSONObject)objarr1.get(1);
					JSONObject object2 = (JSONObject)objarr2.get(1);
					
					String nameobj1 = object1.getString("name");
					String nameobj2 = object2.getString("name");
					
					String labelobj1 = object1.getString("label");
					String labelobj2 = object2.getString("label");
					
					if(nameobj1.equals(nameobj2) && labelobj1.equals(labelobj2))	{	// begin: names and labels are equal
						Log.d(TAG, "Same name and label");
						// Only select and multi forms carry options; other types match on type,
						// name and label alone.
						if(objtype1.equals("select") || objtype1.equals("multi"))	{	// if types select or multi, check number of options themselves
							JSONArray options1 = (JSONArray) object1.get("options");
							JSONArray options2 = (JSONArray) object2.get("options");
							if(options1.length()!=options2.length())	return false;	// in this case, we can stop here
							else	{	// continue, we have same number of options->loop them one by one
								Log.d(TAG, "Same number of options"+options1.length());
								// Options are also compared by position, on both label and value.
								for(int j=0; j<options1.length(); j++)	{
									JSONObject items1 = (JSONObject)options1.get(j);
									JSONObject items2 = (JSONObject)options2.get(j);
									
									String nameitem1 = items1.getString("label");
									String nameitem2 = items2.getString("label");
									
									String valueitem1 = items1.getString("value");
									String valueitem2 = items2.getString("value");
									
									if(!(nameitem1.equals(nameitem2)&&valueitem1.equals(valueitem2)))	return false;
								} // end of for, checking all options
								
							}
							
							
						} // end of if objtype == select || multi
						else	{
							Log.d(TAG, "No Select or Multi, condition true");
						}
					} // end: names are equal and labels are equal
					else return false;
					
				} // end: same formtype
				else return false;
				
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG, "checkJSONEquality JSONException");
				return false;
			}
		} // end of for loop, checking all forms
		Log.d(TAG, "return true");
		return true;
	} // end: same number of forms
	
	else	{
		return false;
	}
}

/**
 * Returns false when nothing was read from strConfigUrl or the body is not a JSON object; later
 * parse failures still return true.
 */
public boolean parseWhiteLabelJSON(String jstring)	{	// This function parses JSON from server, 
														// if jstring is not empty and matches the server form, uses it as options,
														// returns false if nothing could be read from server or it is no JSON object
														//  else true
	
		String jsonstring = readStringFromUrl(strConfigUrl);
		
		if(jsonstring==null)	{
			return false;
		} else	{
		
		Log.d(TAG, "JSON von Adresse: "+jsonstring);
		// The raw text is kept even if it fails to parse below.
		strConfigJSON = jsonstring;	// preference configuration json
		
		JSONObject jsonobject = null, radarobject=null, infoobject=null;
		try {
			jsonobject	= new JSONObject(jsonstring);
			jobAll = jsonobject;
		} catch(JSONException e)	{
			e.printStackTrace();
			Log.d(TAG, "No JSON object");
			return false;
		} 
		if(jsonobject!=null) {
			try {
				radarobject = jsonobject.getJSONObject("radar");
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG, "No radar object");
			}
		}
		if(jsonobject!=null) {
		try {
			infoobject = jsonobject.getJSONObject("info");
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(TAG, "no info object");
		}
		}
		strGeoservice 		= getJSONString(jsonobject, "geoservice"); // defaults to osm
		strStatus 			= getJSONString(jsonobject, "status");
		strMessage 			= getJSONString(jsonobject, "message");
		strURL 				= getJSONString(jsonobject, "url");
		strPhone	 		= getJSONString(jsonobject, "phone");
		strAdvancedTime 	= getJSONString(jsonobject, "advance_order");
		Log.d(TAG, "Advanced Time: "+TaxiApplication.advanced_time);
		
		// Fallback used when the key is absent.
		if(strGeoservice==null) strGeoservice = GEOSERVICE;
		
		strGeoservice = "yahoo";
		
		if(radarobject!=null)	{		// get radar information from JSON object
			iMintaxis 		= getJSONInt(radarobject, "mintaxis");
			iMaxtaxis 		= getJSONInt(radarobject, "maxtaxis");
			iMinstations 	= getJSONInt(radarobject, "minstations");
			iMaxstations 	= getJSONInt(radarobject, "maxstations");
			iStationmarkers = getJSONInt(radarobject, "stationmarkers");
			iTaximarkers 	= getJSONInt(radarobject, "taximarkers");
			iObjectmarkers 	= getJSONInt(radarobject, "objectmarkers");
		}
		
		if(infoobject!=null) // get info to display from JSON object
		{
			strInfostring 		= getJSONString(infoobject, "infostring");		
			// Both keys must be present and numeric whenever an info object exists, or parseFloat
			// throws.
			fInfostringSpeed 	= Float.parseFloat(getJSONString(infoobject, "infostringspeed"));
			fRadarinterval 		= Float.parseFloat(getJSONString(infoobject, "radarinterval"));
		}
		
		
		try	{
			
			// Saved options are used only when their structure matches the server form; otherwise
			// the server form replaces them.
			if(jstring != null && !jstring.equals(""))	{	// prefs already loaded?
				
					Log.d(TAG, "Loading from Preferences");
					Log.d(TAG, jstring);
					
					try {
						JSONArray moreoptions = jsonobject.getJSONArray("form");
						JSONArray moreoptions2 = new JSONArray(jstring);
						if(checkJSONEquality(moreoptions, moreoptions2))	{
							// The stored array is kept whole, so any fields not compared come from
							// preferences.
							jarrMoreOptions = moreoptions2;
							return true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}
			
			// Reached when there are no saved options, they fail to parse, or they differ from the
			// server form.
			jarrMoreOptions = jsonobject.getJSONArray("form");	// default server setting, lowest priority
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return true;
		
		
		}
}


public static boolean urlExists (String URLName){
    return true;
}

/**
 * Returns the whole response body, with every line, including the last, ending in '\n'; returns
 * null on connection failure.
 */
public static String readStringFromUrl (String urlstring)	{
	
	if(urlExists(urlstring))	{	// read data from url if existing
	
		try
		{
			// A malformed address thrown here is caught by the outer IOException handler.
			URL url = new URL(urlstring);
			try
			{
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				try 
				{
					InputStream in = new BufferedInputStream(urlConnection.getInputStream());
					// create InputReaders and Buffers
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
						  // After a read error, the text read so far is still returned.
						  return text.toString();
				}
				finally
				{
					// Runs on the return above as well, so the connection is always released.
					urlConnection.disconnect();
				}
			}
			catch(MalformedURLException e1)
			{
				e1.printStackTrace();
				Log.d(TAG, "Malformed URL");
			} catch(SocketTimeoutException e1)
			{
				e1.printStackTrace();
				Log.d(TAG, "Socket Time out");
			}
		}
		catch (IOException e1) {
			e1.printStackTrace();
		} 
	}
	else	{
		Log.d(TAG, "Can not find network address");
	}
	return null;
}


/**
 * Every line, including the last, gets a trailing '\n'; returns null if reading fails.
 */
public static String readRawTextFile(Context ctx, int resId)	{	// reads a raw text resource file into string and returns it
	
	Resources res = ctx.getResources();
	InputStream instream = res.openRawResource(resId);
	
	InputStreamReader inputreader = new InputStreamReader(instream);
	BufferedReader buffreader = new BufferedReader(inputreader);
	StringBuilder text = new StringBuilder();
	String line;
	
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
 * Rebuilds all four fields on each call, and pushToken is reset to an empty string every time.
 */
public void gatherBundleInformation(Context context)	{	// writes information about android system to static variable bundleid, osversion etc
	
	TaxiApplication applicationContext = (TaxiApplication) context.getApplicationContext();
	
	
	Log.d(TAG, "gatherBundleInformation");
	
	int currentapiVersion = Build.VERSION.SDK_INT;
	// The number is the API level, for example "AndroidOS 19".
	androidos = new String("AndroidOS "+currentapiVersion);
	Log.d(TAG, "androidos: "+androidos);
	
	bundleid = new String(context.getPackageName());
	Log.d(TAG, "Packagename: "+bundleid);
	pushToken = new String("");
	bundleVersion = new String("");
	// bundleVersion stays empty when the package lookup fails.
	try{bundleVersion = new String(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName );}
	catch(PackageManager.NameNotFoundException e) {e.printStackTrace(); }
	
	Log.d(TAG, "bundleVersion: "+bundleVersion);
}

}
