/*
 * Holds app-wide configuration and taxi-request state in static fields, filled from a bundled raw
 * JSON resource, a downloaded config document, package and device information, and
 * SharedPreferences. parseJSONURL reads the resource to get the service URLs, including
 * strConfigUrl, which parseWhiteLabelJSON then downloads through readStringFromUrl to fill status
 * texts, radar limits, info settings and the form array. When a saved form array is supplied,
 * checkJSONEquality decides whether it can replace the server's one. The request token, time and
 * city are stored in preferences under the PARAM_ keys and copied into static fields by the save,
 * look-up and delete methods. Instance methods write the same static fields, so every instance and
 * caller sees one shared state.
 */
package com.elledor.tb53;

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
	private static final String TAG = "Taxi-eng";
	private static final String GEOSERVICE = "osm";
	// URL of data
	public static String strURL;
	public static String strGeoservice;
	/**
	 * strStatus, strMessage, strURL, strPhone and strAdvancedTime are set by parseWhiteLabelJSON
	 * from the config keys status, message, url, phone and advance_order, and become null when a
	 * key is missing.
	 */
	public static String strStatus;
	public static String strMessage;
	/**
	 * Set by gatherBundleInformation to "AndroidOS " followed by the API level, e.g. "AndroidOS
	 * 19".
	 */
	public static String androidos;
	
	public static String strPhone;
	
	public static String strAdvancedTime;
	// Unique App-ID
	public static String bundleid;
	public static Date dateTime;
	// Push token (device)
	public static String pushToken;
	// Token of request
	public static String token;
	// Company name
	public static String strCompanyName;
	// Time of request
	public static String strTime = "Sofort";	
	// Bundle version
	public static String bundleVersion;
	// Config JSON
	public static String strConfigJSON;
	/**
	 * strInfostring and the two floats come from the config's "info" object; the floats keep their
	 * previous value (0 initially) when their keys are absent.
	 */
	public static String strInfostring;
	public static float fInfostringSpeed;
	public static float fRadarinterval;
	
	/**
	 * Replaced only when the downloaded text parses, while strConfigJSON takes the raw text even
	 * if parsing then fails.
	 */
	public static JSONObject jobAll;
	/**
	 * Either the saved array passed to parseWhiteLabelJSON, when it matches the server's "form",
	 * or the server's own array.
	 */
	public static JSONArray jarrMoreOptions;
	// Saved request data
	public static String savedCity;
	/**
	 * Loaded by lookForRequestToken and cleared by deleteRequestToken; saveRequestTimeAndCity
	 * writes only the preferences and leaves these unchanged.
	 */
	public static String savedTime;
	// ID for Preferences
	public static String PARAM_REQUESTTOKEN = "token";
	/**
	 * Every save, load and delete method uses these keys, so values already stored under an old
	 * key are no longer read after a key is renamed.
	 */
	public static String PARAM_REQUESTTIME = "time";
	public static String PARAM_REQUESTCITY = "city";
	// Json-URLs
	public static String strAboutUrl;
	public static String strHelpUrl;
	public static String strRadarUrl;
	public static String strBaseUrl;
	public static String strConfigUrl;
	/**
	 * Radar limits and marker settings from the config's "radar" object; each missing key yields 0
	 * via getJSONInt, and a missing object leaves all of them unchanged.
	 */
	public static int iMaxstations;
	public static int iMinstations;
	public static int iMaxtaxis;
	public static int iMintaxis;
	public static int iStationmarkers;
	public static int iTaximarkers;
	public static int iObjectmarkers;
	/**
	 * Taken from the bundled resource's "preferred" entry and parsed as a decimal integer.
	 */
	public static int iPreferred;
	
	/**
	 * Each field is set to null when its key is absent from preferences.
	 */
	public void lookForRequestToken(Context ctx) {
		// lookForRequestToken aus DataManager
		TaxiApplication myApp = (TaxiApplication) ctx.getApplicationContext();
		SharedPreferences appSharedPrefs = myApp.getSharedPreferences();
		token = appSharedPrefs.getString(PARAM_REQUESTTOKEN, null);
		savedCity = appSharedPrefs.getString(PARAM_REQUESTCITY, null);
		savedTime = appSharedPrefs.getString(PARAM_REQUESTTIME, null);
	}
	
	public static void deleteRequestToken(Context context) {
		// deleteRequestToken aus DataManager
		TaxiApplication myApplication = TaxiApplication.getInstance(context);
		SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		prefsEditor.remove(PARAM_REQUESTTOKEN);
		prefsEditor.remove(PARAM_REQUESTTIME);
		prefsEditor.remove(PARAM_REQUESTCITY);
		// commit writes synchronously; the static fields are then cleared so memory matches the
		// emptied preferences.
		prefsEditor.commit();
		token = null;
		savedCity = null;
		savedTime = null;
	}
	
	public static void saveRequestToken(Context context,String token) {
		// saveRequestToken aus DataManager
		TaxiApplication myApplication = TaxiApplication.getInstance(context);
		// The parameter shadows the static field, so the class name is needed here; the static
		// copy is set before the preference write.
		DataManager.token = token;
		SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		prefsEditor.putString(PARAM_REQUESTTOKEN, token);
		prefsEditor.commit();
	}
	
	public static void saveRequestTimeAndCity(Context context,String time, String city) {
		// saveRequestTimeAndCity aus DataManager
		TaxiApplication myApplication = TaxiApplication.getInstance(context);
		// Only the preferences change; savedTime and savedCity keep their old values until
		// lookForRequestToken reloads them.
		SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		prefsEditor.putString(PARAM_REQUESTTIME, time);
		prefsEditor.putString(PARAM_REQUESTCITY, city);
		prefsEditor.commit();
	}
	
	/**
	 * Fields are assigned in order, so a missing key stops the sequence there: earlier fields hold
	 * the new values, later ones keep their old values, and the error is only logged.
	 */
	public static void parseJSONURL(Context context, int id) {
	    
		String jsonstring = readRawTextFile(context, id);
		JSONObject jsonobject = null;
        JSONObject urlsobject = null;  
		try {
			jsonobject = new JSONObject(jsonstring);
			urlsobject = jsonobject.getJSONObject("urls");
			strAboutUrl = urlsobject.getString("about");
			strHelpUrl = urlsobject.getString("help");
			strRadarUrl = urlsobject.getString("radar");
			strBaseUrl = urlsobject.getString("base");
			strConfigUrl = urlsobject.getString("config");
			strCompanyName = jsonobject.getString("name");
			// Read as text and converted, so "2" gives 2; non-numeric text throws
			// NumberFormatException, which this catch does not handle.
			iPreferred = Integer.parseInt(jsonobject.getString("preferred"));
	        Log.d(TAG,strAboutUrl);
	        Log.d(TAG,strHelpUrl);
	        Log.d(TAG,strRadarUrl);
	        Log.d(TAG,strBaseUrl);
	        Log.d(TAG,strConfigUrl);
	        Log.d(TAG,strCompanyName);
	        Log.d(TAG,""+iPreferred);
		} catch (JSONException e) {
			Log.d(TAG,"Fehler bei Laden JSON-URL");
		} 
		
	}
	
	/**
	 * Returns the value for key s as a string, or null when the key is missing; the exception is
	 * only printed.
	 */
	public String getJSONString(JSONObject job,String s) {
		String tmp = null;
		
		try {
			tmp = job.getString(s);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tmp;
	}
	
	/**
	 * Returns the value for key s parsed as an int, e.g. "12" gives 12, and 0 when the key is
	 * missing; non-integer text throws NumberFormatException to the caller.
	 */
	public int getJSONInt(JSONObject job,String s) {
		String s1 = null;
		try {
			s1  = job.getString(s);
			if (s1!=null)
				return Integer.parseInt(s1);			
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return 0;
	}
	
	/**
	 * Each entry must be an array whose element 0 is the type string and element 1 an object with
	 * "name" and "label"; for "select" and "multi" entries the "options" arrays must also match in
	 * length and in each option's label and value. Any mismatch returns false, and so does a
	 * JSONException, which falls through to the last return.
	 */
	public boolean checkJSONEquality(JSONArray arr1, JSONArray arr2) {
		String objtype1;
		String objtype2;
		JSONArray objarr1;
		JSONArray objarr2;
		Log.d(TAG,"checkJSONEquality");
		int numberForms1 = arr1.length();
		int numberForms2 = arr2.length();
		// Unequal lengths return false without looking at any entry.
		if (numberForms1 == numberForms2){
			Log.d(TAG,"Same Number of Forms: " + numberForms1);
			try {
				for (int i=0;i<arr1.length();i++){
					objarr1 = arr1.getJSONArray(i);
					objarr2 = arr2.getJSONArray(i);
					
					objtype1 = (String) objarr1.get(0);
					objtype2 = (String) objarr2.get(0);
					if (objtype1.equals(objtype2)) {
						Log.d(TAG,"Same Form-Type");
						JSONObject object1 = (JSONObject) objarr1.get(1);
						JSONObject object2 = (JSONObject) objarr2.get(1);
						String nameobj1 = object1.getString("name");
						String nameobj2 = object2.getString("name");
						String labelobj1 = object1.getString("label");	
						String labelobj2 = object2.getString("label");	
						
						if (nameobj1.equals(nameobj2)&&labelobj1.equals(labelobj2)) {
							Log.d(TAG,"Same name and label");
							
							if (objtype1.equals("select")||objtype1.equals("multi")){
								
								JSONArray options1 = (JSONArray) object1.get("options");
								JSONArray options2 = (JSONArray) object2.get("options");
								
								if (options1.length()!=options2.length()){
									return false;
								} else {
									Log.d(TAG,"Same number of options"+options1.length());
									
									// Options are compared by position: two options A/1 and B/2
									// against the same pair in reverse order give false.
									for (int j=0;j<options1.length();j++) {
										JSONObject items1 = (JSONObject) options1.get(j);
										JSONObject items2 = (JSONObject) options2.get(j);
										
										String nameitem1 = items1.getString("label");
										String nameitem2 = items2.getString("label");
										
										String valueitem1 = items1.getString("value");
										String valueitem2 = items2.getString("value");
										
										if (!nameitem1.equals(nameitem2)||!valueitem1.equals(valueitem2)){
											return false;
										}
									}
								}
								
							} else {
								// Other types need only a matching type, name and label; any
								// further fields they carry are not compared.
								Log.d(TAG,"No Select or Multi, condition true");
							}
						} else {
							return false;
						}
					} else {
						return false;
					}
				}
				Log.d(TAG,"return true");
				return true;
				
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG,"checkJSONEquality JSONException");
			}
		} else {
			return false;
		}
		
		// Reached only after a JSONException, so a malformed entry counts as a mismatch.
		return false;
	}
	
	/**
	 * Downloads the config from strConfigUrl, so parseJSONURL must have run first. Returns false
	 * when the download yields null or no JSON object; later parse failures still return true. jstring is a
	 * previously saved form array, reused only if checkJSONEquality finds it matches the server's
	 * "form".
	 */
	public boolean parseWhiteLabelJSON(String jstring){
		JSONObject jsonobject = null;
		JSONObject radarobject = null;
		JSONObject infoobject=null;
		
		// A null result means the request failed; an empty or truncated body still goes on to the
		// parse below.
		String jsonstring = readStringFromUrl(strConfigUrl);
		if (jsonstring==null){
			return false;
		} else {
			Log.d(TAG,"JSON von Adresse: " + jsonstring);
			// Stored before parsing, so it holds the text even when the next step rejects it.
			strConfigJSON = jsonstring;
		}
		
		try {
			jsonobject = new JSONObject(jsonstring);
			jobAll = jsonobject;        	
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(TAG,"No JSON object");
			return false;
		}
		
		if (jsonobject!=null){
				
				// A missing "radar" or "info" object leaves its reference null, so the matching
				// block below is skipped and the earlier static values stay.
				try {
					radarobject = jsonobject.getJSONObject("radar");         		
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d(TAG,"No radar object");
				}
		}
		
		if (jsonobject!=null){
				try {
					infoobject = jsonobject.getJSONObject("info");         		
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d(TAG,"no info object");
				}
		}
		
		// Each missing key sets its field to null rather than keeping the previous value.
		strGeoservice = getJSONString(jsonobject,"geoservice");
		strStatus = getJSONString(jsonobject,"status");
		strMessage = getJSONString(jsonobject,"message");
		strURL = getJSONString(jsonobject,"url");
		strPhone = getJSONString(jsonobject,"phone");
		strAdvancedTime = getJSONString(jsonobject,"advance_order");
		Log.d(TAG,"Advanced Time: "+TaxiApplication.advanced_time);
		
		if (strGeoservice==null) {
			strGeoservice = GEOSERVICE;
		}
		strGeoservice = "yahoo";
		
		if (radarobject!=null) {	         		
	         	iMintaxis = getJSONInt(radarobject,"mintaxis");
	         	iMaxtaxis = getJSONInt(radarobject,"maxtaxis");
	         	iMinstations = getJSONInt(radarobject,"minstations");
	         	iMaxstations = getJSONInt(radarobject,"maxstations");
	         	iStationmarkers = getJSONInt(radarobject,"stationmarkers");
	         	iTaximarkers = getJSONInt(radarobject,"taximarkers");
	         	iObjectmarkers = getJSONInt(radarobject,"objectmarkers");
		}
		
		if (infoobject!=null) {
				strInfostring = getJSONString(infoobject,"infostring");
				// Parsed only when present, e.g. "2.5" becomes 2.5f; non-numeric text throws
				// NumberFormatException out of this method.
				String speed = getJSONString(infoobject,"infostringspeed");
				if (speed!=null)
					fInfostringSpeed = Float.parseFloat(speed);
				String interval = getJSONString(infoobject,"radarinterval");
				if (interval!=null)
					fRadarinterval = Float.parseFloat(interval);
		}
		
		// More-Options-Object
		
		
		JSONArray moreoptions;
		
		JSONArray moreoptions2;
		
		try {
			// A null or empty saved string skips straight to the server's form.
			if (jstring!=null) {
				if (!jstring.equals("")) {
					Log.d(TAG,"Loading from Preferences");
					Log.d(TAG,jstring);
					try {
						moreoptions = jsonobject.getJSONArray("form");
						moreoptions2 = new JSONArray(jstring);
						// Only the structure checked by checkJSONEquality has to match; the saved
						// array is used as stored, with anything else it holds.
						if (checkJSONEquality(moreoptions,moreoptions2)){
							jarrMoreOptions = moreoptions2;
							return true;
						}
					} catch (JSONException e) {
						// A malformed saved string, or a config without "form", lands here and
						// falls through to the assignment below.
						e.printStackTrace();
					} 					
				}				
			}
			
			// If "form" is missing this throws too; the catch below leaves jarrMoreOptions at its
			// previous value and the method still returns true.
			jarrMoreOptions = jsonobject.getJSONArray("form");
				     
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Returns true for any argument, so readStringFromUrl always attempts the connection.
	 */
	public static boolean urlExists(String URLName){
	      return true;
	}
	
	/**
	 * Fetches the body with a GET and ends every line with '\n', so "a\r\nb" comes back as
	 * "a\nb\n"; returns null when the URL cannot be parsed, the connection fails or times out, or
	 * the server answers with an error status.
	 */
	public static String readStringFromUrl(String urlstring)
	  {
	    String myjsonstring=null;
		URL url = null;
		
	    if (urlExists(urlstring)) {
	    	//Für HTTP vorbereiten	    	
	        try {
				// A bad URL string throws here and is handled by the outer IOException catch,
				// leaving the result null.
				url = new URL(urlstring);
				try {
			        HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
			        try {
			          InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			          // No charset is given, so the platform default decodes the bytes.
			          InputStreamReader inputreader = new InputStreamReader(in);
			  	      BufferedReader buffreader = new BufferedReader(inputreader); 			  	      
			  	      String line = "";  
			  	      StringBuilder text = new StringBuilder();  

			  	      try {  
			  	        while ((line = buffreader.readLine()) != null) {  
			  	          text.append(line);  
			  	          text.append('\n');  
			  	        }  
			  	      } catch (IOException e) {  
			  	    	  // A read error mid-stream keeps the lines read so far, so a truncated
			  	    	  // body is returned rather than null.
			  	    	  e.printStackTrace();
			  	      }
			  	      myjsonstring = text.toString();		  	      
			        } finally {
			          // Runs on success and on exceptions, so the connection is released before
			          // any outer catch.
			          urlConnection.disconnect();
			        }
				} catch (MalformedURLException e) {
					e.printStackTrace();
					Log.d(TAG,"Malformed URL");
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					Log.d(TAG,"Socket Time out");
				}
			} catch (IOException e) {
				// Covers connect and read failures not caught above; myjsonstring stays null.
				e.printStackTrace();
			}
	    	
	    } else {
	    	Log.d(TAG,"Can not find network address");
	    }
	    return myjsonstring;
	    
	  } 
	
	/**
	 * Uses the same line handling as readStringFromUrl; an unknown id makes openRawResource throw
	 * Resources.NotFoundException, and an I/O error returns null.
	 */
	public static String readRawTextFile(Context ctx, int resId){  
		Resources res = ctx.getResources();
		
	  InputStream inputStream = res.openRawResource(resId);  
	  InputStreamReader inputreader = new InputStreamReader(inputStream);  
	  BufferedReader buffreader = new BufferedReader(inputreader);  
	  String line = "";  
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
	 * Fills androidos, bundleid, pushToken and bundleVersion from the platform and package
	 * manager; pushToken is set to an empty string here.
	 */
	public void gatherBundleInformation(Context ctx) {
		TaxiApplication applicationContext = (TaxiApplication) ctx.getApplicationContext();
		Log.d(TAG,"gatherBundleInformation");
		int currentapiVersion = Build.VERSION.SDK_INT;		
		androidos =   new String("AndroidOS " + currentapiVersion);		
		Log.d(TAG,"androidos: "+androidos);
		bundleid = new String(ctx.getPackageName());
		Log.d(TAG,"Packagename: "+bundleid);
		pushToken = new String ("");
		// Set to "" first so it stays empty if the package lookup below fails.
		bundleVersion = new String("");
		try {
			bundleVersion = new String(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		Log.d(TAG,"bundleVersion: "+bundleVersion);
  
	}
	
	
}
