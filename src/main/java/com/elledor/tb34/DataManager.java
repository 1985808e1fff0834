/*
 * Loads the app's configuration into public static fields and keeps the pending request in shared
 * preferences. parseJSONURL reads a raw resource that supplies the service URLs, company name and
 * preferred index, and parseWhiteLabelJSON then downloads the configuration from strConfigUrl
 * through readStringFromUrl, so it must run after parseJSONURL. The download fills the status,
 * contact, radar and info fields and picks the form array, reusing a saved form only when
 * checkJSONEquality finds it identical in structure. The token, time and city are stored in the
 * application's SharedPreferences and mirrored in static fields, and gatherBundleInformation
 * records OS, package and version strings.
 */
package com.elledor.tb34;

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
 * Holds the configuration and request data of the app. Data Members are
 * public static, for easy access to the data.
 * 
 * Requests are saved in the shared preferences.
 */
public class DataManager {

	/* Some constants */

	// Some auxiliary texts
	public static String strTime = "Sofort";
	// URLS from json configuration files
	public static String strBaseUrl, strAboutUrl, strHelpUrl, strRadarUrl, strConfigUrl;
	/**
	 * Set from the downloaded configuration by parseWhiteLabelJSON, except strCompanyName, which
	 * parseJSONURL reads from the raw resource's "name" key.
	 */
	public static String strCompanyName, strStatus, strMessage, strURL, strPhone, strAdvancedTime;
	/**
	 * savedTime and savedCity mirror the stored request and are null when nothing is saved; the
	 * other two come from the configuration.
	 */
	public static String savedTime, savedCity, strInfostring, strGeoservice;
	public static int iMintaxis, iMaxtaxis, iMinstations, iMaxstations, iStationmarkers, iTaximarkers,
			iObjectmarkers; // Information about visible markers
	/**
	 * Parsed from string values in the configuration's "info" object.
	 */
	public static float fInfostringSpeed, fRadarinterval;
	private static final String TAG = "Taxi-eng";

	/* Keys for shared preferences */
	public static String PARAM_REQUESTTOKEN = "token";

	/**
	 * Preference key for the saved request time; PARAM_REQUESTCITY holds the city, and
	 * deleteRequestToken removes all three keys together.
	 */
	public static String PARAM_REQUESTTIME = "time";

	public static String PARAM_REQUESTCITY = "city";
	/** The token of the saved request. */
	public static String token;
	/**
	 * Raw text of the last successful configuration download, kept even when it later fails to
	 * parse.
	 */
	public static String strConfigJSON;
	/**
	 * Form array in use: either the saved array, when it matches the configuration, or the
	 * configuration's own "form" array.
	 */
	public static JSONArray jarrMoreOptions;
	public static JSONObject jobAll;
	private static final String GEOSERVICE = "osm";
	/**
	 * Read from the raw resource's "preferred" string by parseJSONURL; 0 until then.
	 */
	public static int iPreferred = 0;

	public static Date dateTime;
	/** OS information and bundle information */
	public static String androidos;
	public static String bundleid;
	public static String pushToken;
	public static String bundleVersion;

	/**
	 * Loads the three stored values into the static fields; a key that was never written, or was
	 * removed, yields null.
	 */
	public void lookForRequestToken(Context ctx) {
		TaxiApplication myApp = (TaxiApplication) ctx.getApplicationContext();
		SharedPreferences appSharedPrefs = myApp
				.getSharedPreferences();
		token = appSharedPrefs.getString(PARAM_REQUESTTOKEN, null);
		savedCity = appSharedPrefs.getString(PARAM_REQUESTCITY, null);
		savedTime = appSharedPrefs.getString(PARAM_REQUESTTIME, null);
	}

	/**
	 * Clears the stored keys and the static mirrors together, so later reads from either source
	 * see no pending request.
	 */
	public static void deleteRequestToken(Context context) {
		TaxiApplication myApplication = TaxiApplication
				.getInstance(context);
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
	 * Updates the static token before committing it; time and city are left unchanged.
	 */
	public static void saveRequestToken(Context context, String token) {
		TaxiApplication myApplication = TaxiApplication
				.getInstance(context);
		DataManager.token = token;
		SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		prefsEditor.putString(PARAM_REQUESTTOKEN, token);
		prefsEditor.commit();
	}

	/**
	 * Only the preferences are written; savedTime and savedCity keep their old values until
	 * lookForRequestToken reloads them.
	 */
	public static void saveRequestTimeAndCity(Context context, String time, String city) {
		TaxiApplication myApplication = TaxiApplication
				.getInstance(context);
		SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		prefsEditor.putString(PARAM_REQUESTTIME, time);
		prefsEditor.putString(PARAM_REQUESTCITY, city);
		prefsEditor.commit();
		
	}

	/**
	 * On any missing key the JSONException is only logged, leaving the fields assigned before the
	 * failing key set and the rest unchanged.
	 */
	public static void parseJSONURL(Context ctx, int resid) {
		String jsonstring = readRawTextFile(ctx, resid);

		try {
			JSONObject jsonobject = new JSONObject(jsonstring);
			JSONObject urlsobject = jsonobject.getJSONObject("urls");

			strAboutUrl = urlsobject.getString("about");
			strHelpUrl = urlsobject.getString("help");
			strRadarUrl = urlsobject.getString("radar");
			strBaseUrl = urlsobject.getString("base");
			strConfigUrl = urlsobject.getString("config");
			strCompanyName = jsonobject.getString("name");
			// Integer.parseInt sits outside the JSONException catch, so a non-numeric "preferred"
			// value escapes as NumberFormatException.
			iPreferred = Integer.parseInt(jsonobject.getString("preferred"));
			Log.d(TAG, strAboutUrl);
			Log.d(TAG, strHelpUrl);
			Log.d(TAG, strRadarUrl);
			Log.d(TAG, strBaseUrl);
			Log.d(TAG, strConfigUrl);
			Log.d(TAG, strCompanyName);
			Log.d(TAG, "" + iPreferred);
		} catch (JSONException e) {
			Log.d(TAG, "Fehler bei Laden JSON-URL");
		}
	}

	/**
	 * get a String object value from a JSON-Object with key
	 * 
	 * @param job
	 *            , JSON object, passed as parameter (created in parseWhiteLabelJSON)
	 * @param key
	 *            , key as String
	 * @return the value as String, or null if the key is missing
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
	 * get a value of key in JSON-Object as Integer
	 * 
	 * @param job
	 *            , JSON object, passed as parameter (created in parseWhiteLabelJSON)
	 * @param key
	 *            , key as String
	 * @return the value as Integer, or 0 if the key is missing
	 */
	public int getJSONInt(JSONObject job, String key) {
		// Reading through getString lets both 5 and "5" in the JSON give 5; a missing key returns
		// 0, while a non-numeric value throws NumberFormatException to the caller.
		try {
			String result = job.getString(key);
			if (result != null)
				return Integer.parseInt(result);
		} catch (JSONException e) {
			e.printStackTrace();

		}
		return 0;
	}

	/**
	 * Compares two form arrays whose entries are [type, object] pairs. Every form must match in
	 * type, name and label; "select" and "multi" forms must also have the same options in the same
	 * order with equal label and value. Example: two select forms whose first option values are
	 * "1" and "2" return false at j = 0. Any JSONException gives false.
	 */
	public boolean checkJSONEquality(JSONArray arr1, JSONArray arr2) {
		Log.d(TAG, "checkJSONEquality");
		int numberForms1 = arr1.length();
		int numberForms2 = arr2.length();
		// Different lengths fail at once, so a form added to or removed from the configuration
		// discards the saved array.
		if (numberForms1 == numberForms2) {
			Log.d(TAG, "Same Number of Forms: " + numberForms1);
			for (int i = 0; i < arr1.length(); i++) {
				try {
					JSONArray objarr1 = arr1.getJSONArray(i);
					JSONArray objarr2 = arr2.getJSONArray(i);
					String objtype1 = (String) objarr1.get(0);
					String objtype2 = (String) objarr2.get(0);
					if (objtype1.equals(objtype2)) {
						Log.d(TAG, "Same Form-Type");
						JSONObject object1 = (JSONObject) objarr1.get(1);
						JSONObject object2 = (JSONObject) objarr2.get(1);
						String nameobj1 = object1.getString("name");
						String nameobj2 = object2.getString("name");
						String labelobj1 = object1.getString("label");
						String labelobj2 = object2.getString("label");
						if (nameobj1.equals(nameobj2)
								&& labelobj1.equals(labelobj2)) {
							Log.d(TAG, "Same name and label");
							if (objtype1.equals("select")
									|| objtype1.equals("multi")) {
								JSONArray options1 = (JSONArray) object1
										.get("options");
								JSONArray options2 = (JSONArray) object2
										.get("options");
								if (options1.length() != options2.length())
									return false;
								Log.d(TAG, "Same number of options"
										+ options1.length());
								for (int j = 0; j < options1.length(); j++) {
									JSONObject items1 = (JSONObject) options1
											.get(j);
									JSONObject items2 = (JSONObject) options2
											.get(j);
									String nameitem1 = items1
											.getString("label");
									String nameitem2 = items2
											.getString("label");
									String valueitem1 = items1
											.getString("value");
									String valueitem2 = items2
											.getString("value");
									if (!nameitem1.equals(nameitem2)
											|| !valueitem1.equals(valueitem2))
										return false;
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
		} else {
			return false;
		}
		Log.d(TAG, "return true");
		return true;
	}

	/**
	 * jstring is the saved form array, not the configuration. The configuration is always fetched
	 * from strConfigUrl, so parseJSONURL must run first. Returns false only when that download
	 * yields null or is not a valid JSON object.
	 */
	public boolean parseWhiteLabelJSON(String jstring) {
		// A null result means the download failed; an empty body comes back as an empty string and
		// then fails JSON parsing below.
		String jsonstring = readStringFromUrl(strConfigUrl);
		if (jsonstring == null) {
			return false;
		}
		Log.d(TAG, "JSON von Adresse: " + jsonstring);
		strConfigJSON = jsonstring;
		JSONObject jsonobject = null;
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
		if (jsonobject != null)
			try {
				// Missing "radar" or "info" objects are tolerated; the matching fields then keep
				// their previous values.
				radarobject = jsonobject.getJSONObject("radar");
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG, "No radar object");
			}

		if (jsonobject != null)
			try {
				infoobject = jsonobject.getJSONObject("info");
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
		if (strGeoservice == null)
			strGeoservice = "osm";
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
			fInfostringSpeed = Float.parseFloat(getJSONString(infoobject,
					"infostringspeed"));
			fRadarinterval = Float.parseFloat(getJSONString(infoobject,
					"radarinterval"));
		}
		try {

			// use the saved form options if they still match the configuration
			if (jstring != null && !jstring.equals("")) {
				Log.d(TAG, "Loading from Preferences");
				Log.d(TAG, jstring);
				try {
					JSONArray moreoptions = jsonobject.getJSONArray("form");
					JSONArray moreoptions2 = new JSONArray(jstring);
					if (checkJSONEquality(moreoptions, moreoptions2)) {
						jarrMoreOptions = moreoptions2;
						return true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			// If the configuration has no "form" array, jarrMoreOptions keeps its previous value
			// and the method still returns true.
			jarrMoreOptions = jsonobject.getJSONArray("form");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Always reports the address as reachable.
	 * 
	 * @param URLName
	 *            , the address to check
	 * @return true
	 */
	public static boolean urlExists(String URLName) {
		return true;
	}

	/**
	 * Returns the whole response body, one '\n' after each line, or null when opening or
	 * connecting fails. A read error mid-stream is logged and the text read so far is returned.
	 */
	public static String readStringFromUrl(String urlstring) {
		if (urlExists(urlstring)) {
			try {
				URL url = new URL(urlstring);
				try {
					HttpURLConnection urlConnection = (HttpURLConnection) url
							.openConnection();
					try {
						InputStream in = new BufferedInputStream(
								urlConnection.getInputStream());
						InputStreamReader inputreader = new InputStreamReader(
								in);
						BufferedReader buffreader = new BufferedReader(
								inputreader);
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
						// Runs on every exit from the reading block, including the early return of
						// the text.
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
	 * Reads a textfile from res/raw folder (id of file passed as parameter) and
	 * returns it as string
	 * 
	 * @param id
	 *            , id of file as passed in R.raw...
	 * 
	 * @return the file content, or null if reading failed
	 */
	public static String readRawTextFile(Context ctx, int id) {
		// Builds the text line by line with '\n' after each line; an IOException while reading
		// returns null, since text is only assigned after the loop completes.
		Resources res = ctx.getResources();
		InputStream instream = res.openRawResource(id);
		InputStreamReader inputreader = new InputStreamReader(instream);
		BufferedReader buffreader = new BufferedReader(inputreader);
		String text = null;
		String line;
		StringBuilder textbuilder = new StringBuilder();

		try {
			while ((line = buffreader.readLine()) != null) {
				textbuilder.append(line);
				textbuilder.append('\n');
			}
			text = textbuilder.toString();

		} catch (IOException e) {
			return text;
		}
		return text;
	}

	/*
	 * get bundle informations
	 */
	public void gatherBundleInformation(Context ctx) {
		TaxiApplication appcontext = (TaxiApplication) ctx
				.getApplicationContext();
		Log.d(TAG, "gatherBundleInformation");
		// For example, API level 19 gives "AndroidOS 19".
		int currentapiVersion = Build.VERSION.SDK_INT;
		DataManager.androidos = new String("AndroidOS " + currentapiVersion);
		Log.d(TAG, "androidos: " + DataManager.androidos);
		DataManager.bundleid = new String(ctx.getPackageName());
		Log.d(TAG, "Packagename: " + DataManager.bundleid);
		// at first: no pushtoken
		DataManager.pushToken = new String("");
		DataManager.bundleVersion = new String("");
		try {
			DataManager.bundleVersion = new String(ctx.getPackageManager()
					.getPackageInfo(ctx.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "bundleVersion: " + DataManager.bundleVersion);

	}

}
