/*
 * Holds app-wide settings in public static fields, filled from two JSON sources and from
 * SharedPreferences. parseJSONURL reads a raw resource bundled with the app and sets the endpoint
 * URLs, company name and preferred value. parseWhiteLabelJSON then downloads the document at
 * strConfigUrl and fills the status, contact, radar, info and form fields, so it must run after
 * parseJSONURL. The request token, time and city are persisted under the PARAM_ keys and mirrored
 * in static fields. Several methods are instance methods, yet the fields they set are static and
 * shared by every instance.
 */
package com.elledor.tb3;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {

		/**
		 * Whole configuration object from the last successful parse in parseWhiteLabelJSON; it is
		 * left unchanged when the download or the parse fails.
		 */
		public static JSONObject jobAll;
	/**
	 * Form description used by the app: either the server's "form" array or a saved copy that
	 * passed checkJSONEquality; null until parseWhiteLabelJSON assigns one.
	 */
	public static JSONArray jarrMoreOptions = null;
	private static final String TAG = "Taxi-eng";
	
	/**
	 * SharedPreferences keys under which the request token, time and city are persisted.
	 */
	public static String PARAM_REQUESTTOKEN = "token";
	public static String PARAM_REQUESTTIME = "time";
	public static String PARAM_REQUESTCITY = "city";
	
	private static final String GEOSERVICE = "osm";
	
	/**
	 * token, savedTime and savedCity mirror the stored preferences; the other four strings are set
	 * by gatherBundleInformation.
	 */
	public static String token, savedTime, savedCity, pushToken, androidos, bundleid, bundleVersion;
	/**
	 * These URLs and the company name come from the bundled resource through parseJSONURL.
	 */
	public static String strAboutUrl;
	public static String strHelpUrl;
	public static String strRadarUrl;
	public static String strBaseUrl;
	public static String strConfigUrl;
	public static String strCompanyName;
	/**
	 * Set by parseWhiteLabelJSON; each becomes null when its key is absent from the downloaded
	 * document, overwriting any earlier value.
	 */
	public static String strPhone;
	public static String strURL;
	public static String strMessage;
	public static String strStatus;
	/**
	 * Set only when the download has an "info" object; the two floats keep their previous values
	 * when their keys are absent.
	 */
	public static String strInfostring;
	public static float fInfostringSpeed;
	public static float fRadarinterval;
	public static String strConfigJSON;
	public static String strGeoservice;
	
	/**
	 * Parsed from the string value "preferred" in the bundled resource.
	 */
	public static int iPreferred;
	/**
	 * Radar limits: when a "radar" object exists, each missing key sets its field to 0; without
	 * that object all of them keep their previous values.
	 */
	public static int iMintaxis;
	public static int iMaxtaxis;
	public static int iMinstations;
	public static int iMaxstations;
	public static int iStationmarkers;
	public static int iTaximarkers;
	public static int iObjectmarkers;
	
	/**
	 * Loads the stored token, city and time into the static fields; each is null when never saved
	 * or after deleteRequestToken.
	 */
	public void lookForRequestToken(Context ctx) {
		TaxiApplication myApp = (TaxiApplication)ctx.getApplicationContext();
		SharedPreferences appSharedPrefs = myApp.getSharedPreferences();
		token = appSharedPrefs.getString(PARAM_REQUESTTOKEN, null);
		savedCity = appSharedPrefs.getString(PARAM_REQUESTCITY, null);
		savedTime = appSharedPrefs.getString(PARAM_REQUESTTIME, null);
	}
	
	/**
	 * Removes all three request keys and clears the mirrored fields; commit writes synchronously,
	 * so the values are gone before the method returns.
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
	 * The static field is updated first, then only the token is stored; time and city are written
	 * separately by saveRequestTimeAndCity.
	 */
	public static void saveRequestToken(Context context, String token) {
		TaxiApplication myApplication = TaxiApplication.getInstance(context);
		DataManager.token = token;
		SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		prefsEditor.putString(PARAM_REQUESTTOKEN, token);
		prefsEditor.commit(); 
	}
	
	/**
	 * Persists time and city without touching the static savedTime and savedCity, which pick them
	 * up only on the next lookForRequestToken call.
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
	 * Fields are assigned in order, so a missing key ends at the JSONException after earlier
	 * fields are already set; for example, a resource without "config" still sets the about, help,
	 * radar and base URLs.
	 */
	public static void parseJSONURL(Context context, int resid) {
		String jsonstring = readRawTextFile(context, resid);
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
			Log.d(TAG, ""+iPreferred);
		} catch (JSONException e) {
			Log.d(TAG, "Fehler bei Laden JSON-URL");
		}
    }
	
	/**
	 * Returns null instead of throwing when the key is missing, which lets parseWhiteLabelJSON
	 * treat its keys as optional.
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
	 * Reads the value as a string and parses it as an int; a missing key gives 0 after the stack
	 * trace is printed.
	 */
	public int getJSONInt(JSONObject job, String key) {
		try {
			String result = job.getString(key);
			if (result != null) {
				return Integer.parseInt(result);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Compares two form arrays position by position, where each entry is a two-element array of a
	 * type string and an object. Entries match when type, name and label are equal; for "select"
	 * and "multi" the option lists must also agree on label and value in the same order. Other
	 * keys are not compared, and any JSONException counts as a mismatch. Example: one "text" entry
	 * labelled A against the same entry labelled B returns false.
	 */
	public boolean checkJSONEquality(JSONArray arr1, JSONArray arr2) {
		
		Log.d(TAG, "checkJSONEquality");
		
		int numberForms1 = arr1.length();
		int numberForms2 = arr2.length();

		// Arrays of different length cannot match, so the loop below can index both arrays with
		// the same i.
		if (numberForms1 != numberForms2) {
			return false;
		}
		Log.d(TAG, "Same Number of Forms: " + numberForms1);
		
		for (int i=0; i<arr1.length();i++) {
			try {
				JSONArray objarr1 = arr1.getJSONArray(i);
				JSONArray objarr2 = arr2.getJSONArray(i);
				String objtype1 = (String) objarr1.get(0);
				String objtype2 = (String) objarr2.get(0);
				if (objtype1.equals(objtype2)) {
					Log.d(TAG, "Same Form-Type");
					JSONObject object1 = (JSONObject)objarr1.get(1);
					JSONObject object2 = (JSONObject)objarr2.get(1);
					
					// same name & label?
					String nameobj1 = object1.getString("name");
					String nameobj2 = object2.getString("name");
					String labelobj1 = object1.getString("label");
					String labelobj2 = object2.getString("label");
					
					if (nameobj1.equals(nameobj2) && labelobj1.equals(labelobj2)) {
						Log.d(TAG, "Same name and label");
						if (objtype1.equals("select") || objtype1.equals("multi")) {
							JSONArray options1 = (JSONArray)object1.get("options");
							JSONArray options2 = (JSONArray)object2.get("options");
							if (options1.length() != options2.length()) {
								return false;
							}
							Log.d(TAG, "Same number of options" + options1.length());
							for (int j=0; j<options1.length();j++) {
								JSONObject items1 = (JSONObject)options1.get(j);
								JSONObject items2 = (JSONObject)options2.get(j);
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
	
	/**
	 * Reads strConfigUrl, so parseJSONURL must run first. jstring is a previously saved form, and
	 * it replaces the server form only when its structure still matches. Returns false when
	 * the download gives null or is not a JSON object.
	 */
	public boolean parseWhiteLabelJSON(String jstring) {
		
		JSONObject jsonobject = null;
		JSONArray moreoptions = null;
		
		String jsonstring = readStringFromUrl(strConfigUrl);
		if (jsonstring == null) {
			return false;
		} else {
			Log.d(TAG, "JSON von Adresse: " + jsonstring);
		}
		
		// The raw text is kept even when it then fails to parse as a JSON object.
		strConfigJSON = jsonstring;
		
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
		
		// parse radar options
		if (jsonobject != null) {			
			// A missing "radar" or "info" object leaves its holder null, and the matching field
			// assignments further down are skipped.
			try {
				radarobject = jsonobject.getJSONObject("radar");
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG, "No radar object");
			}
		}
		
		// parse info options if there are any
		if (jsonobject != null) {
			try {
				infoobject = jsonobject.getJSONObject("info");
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG, "no info object");
			}
		}
		// parse general options
		strGeoservice = getJSONString(jsonobject, "geoservice");
		strStatus = getJSONString(jsonobject, "status");
		strMessage = getJSONString(jsonobject, "message");
		strURL = getJSONString(jsonobject, "url");
		strPhone = getJSONString(jsonobject, "phone");
		
		// if not specified, set default Geoservice
		if (strGeoservice == null) {
			strGeoservice = GEOSERVICE;
		}
		
		strGeoservice = "yahoo";
		
		// parse radar options 
		if (radarobject != null) {
			iMintaxis = getJSONInt(radarobject, "mintaxis");
			iMaxtaxis = getJSONInt(radarobject, "maxtaxis");
			iMinstations = getJSONInt(radarobject, "minstations");		
			iMaxstations = getJSONInt(radarobject, "maxstations");
			iStationmarkers = getJSONInt(radarobject, "stationmarkers");
			iTaximarkers = getJSONInt(radarobject, "taximarkers");
			iObjectmarkers = getJSONInt(radarobject, "objectmarkers");
		}
		
		// parse info options if there is an info JSON object
		if (infoobject != null) {
			strInfostring = getJSONString(infoobject, "infostring");
			// Float.parseFloat turns "1.5" into 1.5f; absent keys leave the previous float in
			// place.
			String strSpeed = getJSONString(infoobject, "infostringspeed");
			if (strSpeed != null) {
				fInfostringSpeed = Float.parseFloat(strSpeed);
			}
			String strInterval = getJSONString(infoobject, "radarinterval");
			if (strInterval != null) {
				fRadarinterval = Float.parseFloat(strInterval);
			}
		}
		
		
		// if preferences passed, prepare to return form with preferences (IF JSON-Structure is the same)
		try {
			// A saved form wins only when it has the same structure as the server form; otherwise,
			// or on a parse error, the server "form" array is used.
			if (jstring != null && !jstring.equals("")) {
				Log.d(TAG, "Loading from Preferences");
				Log.d(TAG, jstring);
				try {
					moreoptions = jsonobject.getJSONArray("form");
					JSONArray moreoptions2 = new JSONArray(jstring);
					if (checkJSONEquality(moreoptions, moreoptions2)) {
						jarrMoreOptions = moreoptions2;
						return true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// No preference return or problem with checkJSONEquality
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
	 * Performs a default GET and joins the response lines, each followed by '\n', so a body
	 * "a\r\nb" becomes "a\nb\n". Returns null when the URL cannot be parsed or the connection or
	 * its response stream cannot be opened.
	 */
	public static String readStringFromUrl(String urlstring) {
		if (urlExists(urlstring)) {  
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
								// An IOException while reading is swallowed, so the text read up
								// to that point is returned.
								while ((line=buffreader.readLine())!=null) {
									text.append(line);
									text.append('\n');
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							return text.toString();
						} finally {
						// Runs after the connection opens on every path, including the return of
						// the text above.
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
			Log.d(TAG, "Can not find network address");

		}
		return null;
	}
		
	/**
	 * Joins lines the same way as readStringFromUrl, adding '\n' after each; returns null if
	 * reading fails.
	 */
	public static String readRawTextFile(Context ctx, int resId) {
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
	
	public void gatherBundleInformation(Context ctx) {
		  
		TaxiApplication applicationContext = (TaxiApplication) ctx.getApplicationContext();
		
		Log.d(TAG, "gatherBundleInformation");
		int currentapiVersion = Build.VERSION.SDK_INT;		
		// For API level 19 this yields "AndroidOS 19".
		androidos = new String("AndroidOS " + currentapiVersion);
		Log.d(TAG, "androidos: " + androidos);

		bundleid = new String(ctx.getPackageName());
		Log.d(TAG, "Packagename: " + bundleid);
		
		// The push token is reset to empty here; nothing in this class sets it to another value.
		pushToken = new String("");
		
		bundleVersion = new String("");
		
	    try {
	        // versionName comes from the installed package; if the lookup fails, bundleVersion
	        // stays empty.
	        bundleVersion = new String(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    Log.d(TAG, "bundleVersion: " + bundleVersion);
	}
}
