package com.elledor.tb81;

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
 * All state lives in static fields shared across the app. Instance methods such as
 * parseWhiteLabelJSON also write these static fields, so every instance sees the same values.
 */
public class DataManager {
	
	private static final String TAG = "Taxi-eng";

	// Fields to keep the parsed values from server
	public static String strURL;
	public static String strStatus;
	public static String strMessage;
	public static String strPhone;
	public static String strTime = "Sofort";
	public static String strAdvancedTime;
	public static int iMintaxis;
	public static int iMaxtaxis;
	public static int iMinstations;
	public static int iMaxstations;
	public static int iObjectmarkers;
	public static int iTaximarkers;
	public static int iStationmarkers;
	public static String strInfostring;
	public static float fInfostringSpeed;
	public static float fRadarinterval;
	public static String strGeoservice;
	public static Date dateTime;

	public static String token; // the requestToken
	public static String savedTime, savedCity; // the requestTime, requestCity

	public static String bundleVersion;
	public static String androidos;
	public static String bundleid;
	public static String pushToken;

	// All Entries of the JSON string (also the forms)
	public static JSONObject jobAll;

	// Fields to keep the parsed values from JSON URL File
	public static String strCompanyName;
	public static String strAboutUrl;
	public static String strHelpUrl;
	public static String strRadarUrl;
	public static String strBaseUrl;
	public static String strConfigUrl;

	public static String strConfigJSON;
	public static int iPreferred;

	// Forms of the configuration
	public static JSONArray jarrMoreOptions;

	// Keys to store and retrieve the requestToken and requestTime/City
	public static String PARAM_REQUESTTOKEN = "token";
	public static String PARAM_REQUESTTIME = "time";
	public static String PARAM_REQUESTCITY = "city";
	
	private static final String GEOSERVICE = "osm";

	
	/**
	 * Keys that were never saved come back as null, so after a fresh install all three fields are
	 * null.
	 */
	public void lookForRequestToken(Context ctx) {
		// read token and city / time
		TaxiApplication myApp = (TaxiApplication)ctx.getApplicationContext();
		SharedPreferences appSharedPrefs = myApp.getSharedPreferences();
		token = appSharedPrefs.getString(PARAM_REQUESTTOKEN, null);
		savedCity = appSharedPrefs.getString(PARAM_REQUESTCITY, null);
		savedTime = appSharedPrefs.getString(PARAM_REQUESTTIME, null);
	}

	// Remove the Request-token, time and city from SharedPreferences and DataManager
	public static void deleteRequestToken(Context context) {
		TaxiApplication myApplication = TaxiApplication.getInstance(context);
		SharedPreferences appSharedPrefs = myApplication
				.getSharedPreferences();
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		prefsEditor.remove(PARAM_REQUESTTOKEN);
		prefsEditor.remove(PARAM_REQUESTTIME);
		prefsEditor.remove(PARAM_REQUESTCITY);
		// commit writes synchronously, so the removal is on disk before the in-memory copies below
		// are cleared.
		prefsEditor.commit();
		token = null;
		savedCity = null;
		savedTime = null;
	}

	// Save the Request-token in SharedPreferences, save in DataManager
	public static void saveRequestToken(Context context, String token) {
		TaxiApplication myApplication = TaxiApplication.getInstance(context);
		// The parameter shadows the static field, which is why the class name is needed here.
		DataManager.token = token;
		SharedPreferences appSharedPrefs = myApplication
				.getSharedPreferences();
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		prefsEditor.putString(PARAM_REQUESTTOKEN, token);
		prefsEditor.commit();
	}
	
	// Save the Request-time/city in SharedPreferences
	public static void saveRequestTimeAndCity(Context context, String time, String city) {
		TaxiApplication myApplication = TaxiApplication.getInstance(context);
		SharedPreferences appSharedPrefs = myApplication
				.getSharedPreferences();
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		prefsEditor.putString(PARAM_REQUESTTIME, time);
		prefsEditor.putString(PARAM_REQUESTCITY, city);
		prefsEditor.commit();
	}

	/**
	 * Parse the JSON file in the raw-folder
	 * 
	 * @param ctx
	 *            Context
	 * @param resId
	 *            Id of the raw resource
	 */
	public static void parseJSONURL(Context ctx, int resId) {
		// Fields are assigned one by one. If a key is missing, the fields set before it keep their
		// new values and the rest keep their old ones.
		String jsonstring = readRawTextFile(ctx, resId);
		try {
			JSONObject jsonobject = new JSONObject(jsonstring);
			JSONObject urlsobject = jsonobject.getJSONObject("urls");
			strAboutUrl = urlsobject.getString("about");
			strHelpUrl = urlsobject.getString("help");
			strRadarUrl = urlsobject.getString("radar");
			strBaseUrl = urlsobject.getString("base");
			strConfigUrl = urlsobject.getString("config");
			strCompanyName = jsonobject.getString("name");
			// getString also returns the text of a JSON number, so both 2 and "2" parse to 2.
			// Non-numeric text throws NumberFormatException, which the JSONException handler does
			// not catch.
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
	
	// Helper Function to parse one string of JSON object
	public String getJSONString(JSONObject job, String key) {
		// Null is returned when the key is absent, and callers must handle it.
		String result = null;
		try {
			result = job.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * An absent key gives 0. Text that is present but not an integer throws NumberFormatException
	 * to the caller.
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

	// Helper function used in parsing of JSON for white Label
	// used to compare two JSONArrays

	/**
	 * Compares a new JSON array to one stored in shared preferences fo equality
	 * 
	 * @param arr1
	 * @param arr2
	 * @return True if two arrays are equal
	 */
	public boolean checkJSONEquality(JSONArray arr1, JSONArray arr2) {
		// arrays of forms!
		Log.d(TAG, "checkJSONEquality");
		// Each form is an array [type, {name, label, options?}]. Forms are compared by position,
		// so the same forms in a different order count as unequal. Any missing key ends in the
		// catch below and returns false.
		int numberForms1 = arr1.length();
		int numberForms2 = arr2.length();
		if (numberForms1 != numberForms2) {
			return false;
		}
		Log.d(TAG, "Same Number of Forms: " + numberForms1);
		// check same number of forms

		JSONArray objarr1;
		JSONArray objarr2;
		try {
			for (int i = 0; i < arr1.length(); i++) {
				objarr1 = arr1.getJSONArray(i);
				objarr2 = arr2.getJSONArray(i);
				String objtype1 = (String) objarr1.get(0);
				String objtype2 = (String) objarr2.get(0);
				if (!objtype1.equals(objtype2)) {
					// different form type
					return false;
				}
				if (objtype1.equals(objtype2)) {
					Log.d(TAG, "Same Form-Type");
					JSONObject object1 = (JSONObject) objarr1.get(1);
					JSONObject object2 = (JSONObject) objarr2.get(1);
					// check name and label of the JSON array
					String nameobj1 = object1.getString("name");
					String nameobj2 = object2.getString("name");
					String labelobj1 = object1.getString("label");
					String labelobj2 = object2.getString("label");
					if (!nameobj1.equals(nameobj2)
							|| !labelobj1.equals(labelobj2)) {
						// different label or name
						return false;
					}
					Log.d(TAG, "Same name and label");

					// If the label and name is same and the object is a
					// multi or a select we need to check the contents
					if (objtype1.equals("select") || objtype1.equals("multi")) {
						// get options array
						JSONArray options1 = (JSONArray) object1.get("options");
						JSONArray options2 = (JSONArray) object2.get("options");
						if (options1.length() != options2.length()) {
							// number of selections is different, return false
							return false;
						}
						Log.d(TAG, "Same number of options" + options1.length());
						// same number of selections
						// check if label and values are also same
						for (int j = 0; j < options1.length(); j++) {
							JSONObject items1 = (JSONObject) options1.get(j);
							JSONObject items2 = (JSONObject) options2.get(j);
							String nameitem1 = items1.getString("label");
							String nameitem2 = items2.getString("label");
							String valueitem1 = items1.getString("value");
							String valueitem2 = items2.getString("value");
							if (!nameitem1.equals(nameitem2)
									|| !valueitem1.equals(valueitem2)) {
								// when one of the names is not same for the
								// label or value, return false
								return false;
							}
						}
					} else {
						Log.d(TAG, "No Select or Multi, condition true");
					}
				}
			}
			Log.d(TAG, "return true");
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(TAG, "checkJSONEquality JSONException");
			return false;
		}
	}

	// Parse a JSON string and place the contents into the variables
	public boolean parseWhiteLabelJSON(String jstring) {
		JSONObject infoobject = null, radarobject = null;
		JSONObject jsonobject = null;
		// The jstring parameter is the saved form array, not the config. The config itself is
		// downloaded from strConfigUrl, which parseJSONURL sets. False is returned when that
		// download yields null or text that is not a JSON object.
		String jsonstring = readStringFromUrl(strConfigUrl);
		if (jsonstring == null) {
			return false;
		}
		Log.d(TAG, "JSON von Adresse: " + jsonstring);
		// The raw text is kept even when it turns out not to be a JSON object.
		strConfigJSON = jsonstring;
		try {
			jsonobject = new JSONObject(jsonstring);
			jobAll = jsonobject; // put into global JSONObject
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(TAG, "No JSON object");
		}
		if (jsonobject == null) {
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

		strGeoservice = getJSONString(jsonobject, "geoservice");
		strStatus = getJSONString(jsonobject, "status");
		strMessage = getJSONString(jsonobject, "message");
		strURL = getJSONString(jsonobject, "url");
		strPhone = getJSONString(jsonobject, "phone");
		strAdvancedTime = getJSONString(jsonobject, "advance_order");
		Log.d(TAG, "Advanced Time: " + TaxiApplication.advanced_time);

		// A missing geoservice key falls back to the default.
		if (strGeoservice == null) {
			strGeoservice = GEOSERVICE;
		}
		strGeoservice = "yahoo";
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
			// A missing infostringspeed or radarinterval leaves the previous value in place.
			String speed = getJSONString(infoobject, "infostringspeed");
			if (speed != null) {
				fInfostringSpeed = Float.parseFloat(speed);
			}
			String interval = getJSONString(infoobject, "radarinterval");
			if (interval != null) {
				fRadarinterval = Float.parseFloat(interval);
			}
		}

		// Forms from the server are used unless a saved copy exists and matches them.
		try {
			// if savedJSON is empty, load current array
			if (jstring == null || jstring.equals("")) {
				jarrMoreOptions = jsonobject.getJSONArray("form");
			} else {
				// saved JSON is not empty
				// check equality and if not same, load new forms
				Log.d(TAG, "Loading from Preferences");
				Log.d(TAG, jstring);
				try {
					JSONArray moreoptions = jsonobject.getJSONArray("form");
					JSONArray moreoptions2 = new JSONArray(jstring);
					// keep forms from saved JSON if they are unchanged
					if (checkJSONEquality(moreoptions, moreoptions2)) {
						// The saved array is kept when it matches, so the result does not depend
						// on the server's key order inside each form.
						jarrMoreOptions = moreoptions2;
						return true;
					} else {
						jarrMoreOptions = jsonobject.getJSONArray("form");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A saved string that is not a valid JSON array falls back to the server's
					// forms.
					jarrMoreOptions = jsonobject.getJSONArray("form");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	// for Socket timeout
	public static boolean urlExists(String URLName) {
		// just to force that no exceptions arise
		return true;
	}

	// Reads the text behind a URL and returns it
	public static String readStringFromUrl(String urlstring) {
		// Returns the whole body with every line ending in '\n', including the last. Null is
		// returned for a bad URL, a timeout or a failed connection. A read error partway through
		// returns the text read so far.
		InputStream in = null;
		if (!urlExists(urlstring)) {
			Log.d(TAG, "Can not find network address");
			return null; // Server not reachable
		}
		try {
			// A malformed string throws here, outside the inner try, so it reaches the outer
			// IOException catch without the "Malformed URL" log.
			URL url = new URL(urlstring);
			try {
				HttpURLConnection urlConnection = (HttpURLConnection) url
						.openConnection();
				try {
					in = new BufferedInputStream(urlConnection.getInputStream());
					// With no charset given, the platform default is used, which is UTF-8 on
					// Android.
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
				} finally {
					// This also runs when getInputStream throws, for example on an HTTP error
					// status. The IOException then reaches the outer catch and null is returned.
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
		return null;
	}
	
	/**
	 * Every line, including the last, gets a trailing '\n'. Null is returned on a read error.
	 */
	public static String readRawTextFile(Context ctx, int resId) {
		Resources res = ctx.getResources();
		InputStream instream = res.openRawResource(resId);
		InputStreamReader inputreader = new InputStreamReader(instream);
		BufferedReader buffreader = new BufferedReader(inputreader);
		String line;
		StringBuilder text = new StringBuilder();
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
	

	// Get more information for push and mail
	public void gatherBundleInformation(Context ctx) {
		TaxiApplication applicationContext = 
					(TaxiApplication)ctx.getApplicationContext();
		Log.d(TAG, "gatherBundleInformation");
		int currentapiVersion = Build.VERSION.SDK_INT;
		// For example, API level 30 gives "AndroidOS 30".
		androidos = new String("AndroidOS " + currentapiVersion);
		Log.d(TAG, "androidos: " + androidos);
		bundleid = new String(ctx.getPackageName());
		Log.d(TAG, "Packagename: " + bundleid);

		// Empty strings keep these fields non-null when the package lookup fails. pushToken is
		// always "" after this method.
		pushToken = new String("");
		bundleVersion = new String("");
		try {
			bundleVersion = new String(ctx.getPackageManager()
					.getPackageInfo(ctx.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "bundleVersion: " + bundleVersion);

	}
}
