/*
 * Keeps the taxi app's shared state in static fields and fills them from three sources:
 * SharedPreferences entries for a pending request, a bundled raw JSON resource holding URLs, and a
 * JSON config downloaded over HTTP. Startup order matters. parseJSONURL reads the resource through
 * readRawTextFile and sets strConfigUrl, and only then can parseWhiteLabelJSON fetch that URL
 * through readStringFromUrl. parseWhiteLabelJSON then fills the config fields and picks the form
 * array, using checkJSONEquality to decide between a saved copy and the server's copy. Preferences
 * are reached through TaxiApplication, and gatherBundleInformation records device and package
 * details.
 */
package com.elledor.tb35;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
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
 * Every result lands in static fields, so instances only serve to call the non-static methods:
 * lookForRequestToken, the JSON helpers, checkJSONEquality, parseWhiteLabelJSON and
 * gatherBundleInformation.
 */
public class DataManager {
	/**
	 * Assigned to strGeoservice when the config has no geoservice key.
	 */
	private static final String GEOSERVICE = "osm";
	private static final String TAG = "Taxi-eng";

	/**
	 * Preference keys for the pending request; the load, save and delete methods all use these
	 * same three names.
	 */
	public static String PARAM_REQUESTTOKEN = "token";
	public static String PARAM_REQUESTTIME = "time";
	public static String PARAM_REQUESTCITY = "city";
	/**
	 * In-memory copies of the stored request values. A null means nothing is stored or nothing has
	 * been loaded yet.
	 */
	public static String token;
	public static String savedTime;
	public static String savedCity;
	public static String strTime = "Sofort";
	public static Date dateTime;

	/**
	 * Overwrites all three cached fields, each becoming null when its key is absent. The cast
	 * requires the application object to be a TaxiApplication.
	 */
	public void lookForRequestToken(Context ctx) {
		TaxiApplication myApp = (TaxiApplication) ctx.getApplicationContext();
		SharedPreferences appSharedPrefs = myApp.getSharedPreferences();
		token = appSharedPrefs.getString(PARAM_REQUESTTOKEN, null);
		savedCity = appSharedPrefs.getString(PARAM_REQUESTCITY, null);
		savedTime = appSharedPrefs.getString(PARAM_REQUESTTIME, null);
	}

	/**
	 * Removes all three keys in a single synchronous commit, then clears the cached copies so that
	 * memory matches storage.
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
	 * The cached token is updated before the write, so it changes even if the commit fails.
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
	 * Only writes to storage; savedTime and savedCity keep their old values until
	 * lookForRequestToken runs again.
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
	 * Expects an object holding a urls object plus name and preferred keys. A missing key throws
	 * JSONException part way through, which keeps the fields already set and skips the rest.
	 */
	public static void parseJSONURL(Context context, int resId) {
		String jsonstring = readRawTextFile(context, resId);
		try {
			JSONObject jsonobject = new JSONObject(jsonstring);
			JSONObject urlsobject = jsonobject.getJSONObject("urls");
			strAboutUrl = urlsobject.getString("about");
			strHelpUrl = urlsobject.getString("help");
			strRadarUrl = urlsobject.getString("radar");
			strBaseUrl = urlsobject.getString("base");
			strConfigUrl = urlsobject.getString("config");

			strCompanyName = jsonobject.getString("name");
			// The value is read as a string first, so "preferred": 2 and "preferred": "2" both
			// give 2.
			iPreferred = Integer.parseInt(jsonobject.getString("preferred"));
			Log.d("Taxi-eng", strAboutUrl);
			Log.d("Taxi-eng", strHelpUrl);
			Log.d("Taxi-eng", strRadarUrl);
			Log.d("Taxi-eng", strBaseUrl);
			Log.d("Taxi-eng", strConfigUrl);
			Log.d("Taxi-eng", strCompanyName);
			Log.d("Taxi-eng", "" + iPreferred);
		}
		catch(JSONException e) {
			Log.d("Taxi-eng", "Fehler bei Laden JSON-URL");
		}
	}

	/**
	 * Filled partly by parseJSONURL (the URLs, company name and iPreferred) and partly by
	 * parseWhiteLabelJSON (the rest); each stays null or 0 until its method runs.
	 */
	public static String strAboutUrl;
	public static String strHelpUrl;
	public static String strRadarUrl;
	public static String strBaseUrl;
	public static String strConfigUrl;
	public static String strGeoservice;
	public static String strInfostring;
	public static String strStatus;
	public static String strMessage;
	public static String strURL;
	public static String strPhone;
	public static String strConfigJSON;
	public static String strCompanyName;
	public static String strAdvancedTime;
	public static int iPreferred;

	/**
	 * Radar limits copied from the config's radar object; a missing key gives 0.
	 */
	public static int iMintaxis;
	public static int iMaxtaxis;
	public static int iMinstations;
	public static int iMaxstations;
	public static int iStationmarkers;
	public static int iTaximarkers;
	public static int iObjectmarkers;

	public static float fInfostringSpeed;
	public static float fRadarinterval;

	// Device-Metadaten
	public static String androidos;
	/**
	 * Set by gatherBundleInformation.
	 */
	public static String bundleid;
	public static String bundleVersion;
	public static String pushToken;

	/**
	 * Returns null instead of throwing when the key is missing, so callers test the result for
	 * null.
	 */
	public String getJSONString(JSONObject job, String key) {
		String result;
		try {
			result = job.getString(key);
		}
		catch(JSONException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * Reads the value as a string and parses it, so {"maxtaxis":"12"} and {"maxtaxis":12} both
	 * give 12, while {} gives 0. A non-numeric string throws NumberFormatException to the caller.
	 */
	public int getJSONInt(JSONObject job, String key) {
		try {
			String result = job.getString(key);
			if(result != null) {
				return Integer.parseInt(result);
			}
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Hold the whole parsed config and the chosen form array; both are set only by
	 * parseWhiteLabelJSON.
	 */
	public static JSONObject jobAll;
	public static JSONArray jarrMoreOptions;

	/**
	 * Compares two form arrays shaped as [[type, {name, label, options?}], ...]. They count as
	 * equal only when the lengths match and each pair of entries has the same type, name and
	 * label. For select and multi entries, the options must also match in order by label and
	 * value. Other keys are ignored, so [["text",{"name":"a","label":"A"}]] still matches an entry
	 * whose object has extra keys. Any JSONException gives false.
	 */
	public boolean checkJSONEquality(JSONArray arr1, JSONArray arr2) {
		// Vergleichen alt - neu
		Log.d("Taxi-eng", "checkJSONEquality");
		int numberForms1 = arr1.length();
		int numberForms2 = arr2.length();
		if(numberForms1 == numberForms2) {
			Log.d("Taxi-eng", "Same Number of Forms: " + numberForms1);
			for(int i = 0; i < arr1.length(); i++) {
				try {
					JSONArray objarr1 = arr1.getJSONArray(i);
					JSONArray objarr2 = arr2.getJSONArray(i);
					// A wrongly typed element throws ClassCastException, which the JSONException
					// handler does not catch.
					String objtype1 = (String) objarr1.get(0);
					String objtype2 = (String) objarr2.get(0);
					if(objtype1.equals(objtype2)) { // Datentyp gleich
						Log.d("Taxi-eng", "Same Form-Type");
						JSONObject object1 = (JSONObject) objarr1.get(1);
						JSONObject object2 = (JSONObject) objarr2.get(1);
						String nameobj1, nameobj2, labelobj1, labelobj2;
						nameobj1 = object1.getString("name");
						nameobj2 = object2.getString("name");
						labelobj1 = object1.getString("label");
						labelobj2 = object2.getString("label");
						if(nameobj1.equals(nameobj2) && labelobj1.equals(labelobj2)) { // Name und
																																						// Label gleich
							Log.d("Taxi-eng", "Same name and label");
							// Only these two types have an options list that must match.
							if(objtype1.equals("select") || objtype1.equals("multi")) { // Select-Spezial
								JSONArray options1 = (JSONArray) object1.get("options");
								JSONArray options2 = (JSONArray) object2.get("options");
								if(options1.length() != options2.length()) {
									return false;
								}
								Log.d("Taxi-eng", "Same number of options" + options1.length());
								for(int j = 0; j < options1.length(); j++) {
									JSONObject items1 = (JSONObject) options1.get(j);
									JSONObject items2 = (JSONObject) options2.get(j);
									String nameitem1 = items1.getString("label");
									String nameitem2 = items2.getString("label");
									String valueitem1 = items1.getString("value");
									String valueitem2 = items2.getString("value");
									if(nameitem1.equals(nameitem2) && valueitem1.equals(valueitem2)) {

									}
									else {
										return false;
									}
								}
							}
							else {
								Log.d("Taxi-eng", "No Select or Multi, condition true");
							}
						}
						else {
							return false;
						}
					}
					else {
						return false;
					}
				}
				catch(JSONException e) {
					e.printStackTrace();
					Log.d("Taxi-eng", "checkJSONEquality JSONException");
					return false;
				}
			}
			Log.d("Taxi-eng", "return true");
			// Reached only when every entry matched; arrays of different lengths skip the loop and
			// return false below.
			return true;
		}
		return false;
	}

	/**
	 * Downloads from strConfigUrl, so parseJSONURL must have set it first. Returns false when
	 * nothing was read or the text is not a JSON object. After any later parse problem it still
	 * returns true. jstring is a previously saved form array, and it is reused only when its
	 * structure matches the server's form.
	 */
	public boolean parseWhiteLabelJSON(String jstring) {
		String jsonstring;
		// Access to White-Label
		jsonstring = readStringFromUrl(strConfigUrl);
		if(jsonstring == null) {
			// Can't get White-Label
			return false;
		}
		Log.d("Taxi-eng", "JSON von Adresse: " + jsonstring);
		// Stored before parsing, so it holds the downloaded text even when parsing then fails.
		strConfigJSON = jsonstring;
		JSONObject jsonobject = null;
		JSONObject radarobject = null;
		JSONObject infoobject = null;

		try {
			jsonobject = new JSONObject(jsonstring);
			jobAll = jsonobject;
		}
		catch(JSONException e1) {
			e1.printStackTrace();
			Log.d("Taxi-eng", "No JSON object");
			return false;
		}
		// The radar and info objects are optional. When one is missing, its fields below keep
		// their earlier values.
		if(jsonobject != null) {
			try {
				radarobject = jsonobject.getJSONObject("radar");
			}
			catch(JSONException e) {
				e.printStackTrace();
				Log.d("Taxi-eng", "No radar object");
			}
		}
		if(jsonobject != null) {
			try {
				infoobject = jsonobject.getJSONObject("info");
			}
			catch(JSONException e) {
				e.printStackTrace();
				Log.d("Taxi-eng", "no info object");
			}
		}
		// Each of these becomes null when its key is absent.
		strGeoservice = getJSONString(jsonobject, "geoservice");
		strStatus = getJSONString(jsonobject, "status");
		strMessage = getJSONString(jsonobject, "message");
		strURL = getJSONString(jsonobject, "url");

		strPhone = getJSONString(jsonobject, "phone");
		strAdvancedTime = getJSONString(jsonobject, "advance_order");
		Log.d("Taxi-eng", "Advanced Time: " + TaxiApplication.advanced_time);

		if(strGeoservice == null) {
			strGeoservice = GEOSERVICE;
		}

		// Wir nutzen Yahoo
		strGeoservice = "yahoo";
		if(radarobject != null) {
			iMintaxis = getJSONInt(radarobject, "mintaxis");
			iMaxtaxis = getJSONInt(radarobject, "maxtaxis");
			iMinstations = getJSONInt(radarobject, "minstations");
			iMaxstations = getJSONInt(radarobject, "maxstations");
			iStationmarkers = getJSONInt(radarobject, "stationmarkers");
			iTaximarkers = getJSONInt(radarobject, "taximarkers");
			iObjectmarkers = getJSONInt(radarobject, "objectmarkers");
		}
		if(infoobject != null) {
			strInfostring = getJSONString(infoobject, "infostring");
			String strSpeed = getJSONString(infoobject, "infostringspeed");
			if(strSpeed != null) {
				// A value such as "1.5" gives 1.5f. A non-numeric value throws
				// NumberFormatException out of this method.
				fInfostringSpeed = Float.parseFloat(strSpeed);
			}
			String strInterval = getJSONString(infoobject, "radarinterval");
			if(strInterval != null) {
				fRadarinterval = Float.parseFloat(strInterval);
			}
		}
		try {
			// The saved array is used as it is only when its structure matches the server's form,
			// so any values it holds beyond the compared fields are kept. If it differs or fails
			// to parse, control falls through to the server's form.
			if(jstring != null && !jstring.equals("")) {
				Log.d("Taxi-eng", "Loading from Preferences");
				Log.d("Taxi-eng", jstring);
				try {
					JSONArray moreoptions = jsonobject.getJSONArray("form");
					JSONArray moreoptions2 = new JSONArray(jstring);
					if(checkJSONEquality(moreoptions, moreoptions2) == true) {
						// Benutze gespeicherte Preferences
						jarrMoreOptions = moreoptions2;
						return true;
					}
				}
				catch(JSONException e1) {
					e1.printStackTrace();
				}
			}
			// A config without a form array leaves jarrMoreOptions unchanged, and the method still
			// returns true.
			jarrMoreOptions = jsonobject.getJSONArray("form");
		}
		catch(JSONException e1) {
			e1.printStackTrace();
		}
		return true;
	}

	public static boolean urlExists(String URLName) {
		boolean exists = true;
		return exists;
	}

	// Baut bei Aufruf Verbindung auf und gibt String zurück
	public static String readStringFromUrl(String urlstring) {
		if(urlExists(urlstring) == true) {
			try {
				URL url = new URL(urlstring);
				InputStreamReader inputreader;
				InputStream in;
				String line;
				HttpURLConnection urlConnection;
				try {
					urlConnection = (HttpURLConnection) url.openConnection();
					try {
						in = new BufferedInputStream(urlConnection.getInputStream());
						inputreader = new InputStreamReader(in);
						BufferedReader buffreader = new BufferedReader(inputreader);
						StringBuilder text = new StringBuilder();
						try {
							while((line = buffreader.readLine()) != null) {
								text.append(line);
								text.append('\n');
							}
						}
						catch(IOException e) {
							e.printStackTrace();
						}
						return text.toString();
					}
					finally {
						// Runs on both the return path and the exception path, so the connection
						// is always released.
						urlConnection.disconnect();
					}
				}
				catch(MalformedURLException e1) {
					e1.printStackTrace();
					Log.d("Taxi-eng", "Malformed URL");
				}
				catch(SocketTimeoutException e) {
					e.printStackTrace();
					Log.d("Taxi-eng", "Socket Time out");
				}
			}
			catch(IOException e1) {
				e1.printStackTrace();
			}
		}
		else {
			Log.d("Taxi-eng", "Can not find network address");
		}
		return null;
	}

	/**
	 * Joins the resource's lines, each followed by '\n', including the last. Returns null if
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
			while((line = buffreader.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
		}
		catch(IOException e) {
			return null;
		}
		return text.toString();
	}

	/**
	 * Fills the device metadata fields. For example, SDK level 21 gives "AndroidOS 21", and
	 * bundleid is set to the package name. The push token is left empty, and the version name
	 * stays empty if the package lookup fails.
	 */
	public void gatherBundleInformation(Context ctx) {
		TaxiApplication applicationContext = (TaxiApplication) ctx.getApplicationContext();
		// androidos
		Log.d("Taxi-eng", "gatherBundleInformation");
		@SuppressWarnings("deprecation")
		final int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		androidos = new String("AndroidOS " + currentapiVersion);
		Log.d("Taxi-eng", "androidos: " + androidos);
		// bundleid
		bundleid = new String(ctx.getPackageName());
		Log.d("Taxi-eng", "Packagename: " + bundleid);
		// pushToken
		pushToken = new String("");
		// bundleVersion
		bundleVersion = new String("");
		PackageInfo pInfo;
		try {
			pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			bundleVersion = new String(pInfo.versionName);
		}
		catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Log.d("Taxi-eng", "bundleVersion: " + bundleVersion);
	}
}
