package com.elledor.tb24;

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
 * All state is held in static fields, so every DataManager instance reads and writes the same
 * values.
 */
public class DataManager {
	// Bundle Daten, werden von gatherBundleInformation() gefuellt
	public static String		androidos;
	public static String		bundleVersion;
	public static String		bundleid;
	public static String        savedTime;
	public static String        savedCity;
	// Aktuell noch leer
	public static String		pushToken;
	public static Date			dateTime;
	public static String		strStatus; // Status der White Label
	public static String		strMessage; // Nachricht aus der Konfiguration
	public static String		strGeoservice; // Ortsdienst der Taxizentrale
	// Einstellungen aus der JSON-Datei, mit denen der Radarbildschirm konfiguriert wird (lesen/schreiben)
	public static int			iMintaxis;
	public static int			iMaxtaxis;
	public static int			iMinstations;
	public static int			iMaxstations;
	public static int			iStationmarkers;
	public static int			iTaximarkers;
	public static int			iObjectmarkers;
	public static float			fInfostringSpeed;
	public static float			fRadarinterval;
	public static String 		strInfostring;
	public static String 		strCompanyName;
	// URLs, werden von parseJSONURL() gesetzt
	public static String		strBaseUrl;
	public static int			iPreferred;
	public static String		strAboutUrl;
	public static String		strHelpUrl;
	public static String		strRadarUrl;
	public static String		strConfigUrl;
	// String, in dem die gesamte JSON Datei gespeichert wird
	public static String		strConfigJSON;
	public static String 		strTime="Sofort";
    public static String        strAdvancedTime;
	static public String PARAM_REQUESTTOKEN="token";
    static public String PARAM_REQUESTTIME="time";
	static public String PARAM_REQUESTCITY="city";

	//JSON Object in dem das gesamte JSON abgespeichert wird
	public static JSONObject jobAll;
	// JSON Array mit den Formularelementen
	public static JSONArray jarrMoreOptions;
	// Request-Token, wird in den SharedPreferences gespeichert
	public static String token;
	public static String strPhone;
	public static String strURL;

	private static final String	GEOSERVICE="osm";

	// Taxi Tag, konstant für alle LogMessages
	private static final String TAG="Taxi-eng";

	// Laden des Request-Tokens, welches bei der Bestellung gespeichert wird
	public void lookForRequestToken(Context ctx) {
		// The application context must be a TaxiApplication, or this cast throws
		// ClassCastException.
		TaxiApplication myApp = (TaxiApplication) ctx.getApplicationContext();
		SharedPreferences appSharedPrefs = myApp.getSharedPreferences();
		// Each of the three values is null when its key was never stored or was removed by
		// deleteRequestToken.
		token=appSharedPrefs.getString(PARAM_REQUESTTOKEN, null);;
        savedCity=appSharedPrefs.getString(PARAM_REQUESTCITY, null);
        savedTime=appSharedPrefs.getString(PARAM_REQUESTTIME, null);

	}

	// Löschen Tokens
	public static void deleteRequestToken(Context context) {
		TaxiApplication myApplication= TaxiApplication.getInstance(context);
		SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		prefsEditor.remove(PARAM_REQUESTTOKEN);
        prefsEditor.remove(PARAM_REQUESTTIME);
		prefsEditor.remove(PARAM_REQUESTCITY);
		// commit writes synchronously, so the stored keys are gone before the static fields are
		// cleared.
		prefsEditor.commit();
		DataManager.token=null;
		DataManager.savedCity=null;
		DataManager.savedTime=null;
	}


	// Speichern eines Tokens auf Sharedpreferences
	public static void saveRequestToken(Context context, String token) {
        TaxiApplication myApplication= TaxiApplication.getInstance(context);
        // The static field is set before the write, so it holds the new token even if commit
        // returns false.
        DataManager.token=token;
        SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        prefsEditor.putString(PARAM_REQUESTTOKEN, token);
        prefsEditor.commit();
    }

    // Speichern von Zeit und Stadt auf Sharedpreferences
    public static void saveRequestTimeAndCity(Context context, String time, String city) {
        TaxiApplication myApplication= TaxiApplication.getInstance(context);
        SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
        // savedTime and savedCity are not updated here; they are only refreshed by
        // lookForRequestToken.
        prefsEditor.putString(PARAM_REQUESTTIME, time);
        prefsEditor.putString(PARAM_REQUESTCITY, city);
        prefsEditor.commit();
    }

	// Parsen der JSON Datei, in der die Adressen für die Dienste stehen (About, Help)
	public static void parseJSONURL(Context context, int resid) {
		JSONObject jsonobject;
		JSONObject urlsobject;
		String jsonstring;

		jsonstring=readRawTextFile(context, resid);
		try {
			jsonobject = new JSONObject(jsonstring);
			// Fields are assigned in order, so a missing key jumps to the catch and leaves every
			// later field at its previous value.
			urlsobject = jsonobject.getJSONObject("urls");
			strAboutUrl=urlsobject.getString("about");
			strHelpUrl=urlsobject.getString("help");
			strRadarUrl=urlsobject.getString("radar");
			strBaseUrl=urlsobject.getString("base");
			strConfigUrl=urlsobject.getString("config");
			strCompanyName=jsonobject.getString("name");
			// getString also returns numbers as text, so both 2 and "2" parse; a non-numeric value
			// throws NumberFormatException, which is not caught here.
			iPreferred=Integer.parseInt(jsonobject.getString("preferred"));
			Log.d(TAG,strAboutUrl);
			Log.d(TAG,strHelpUrl);
			Log.d(TAG,strRadarUrl);
			Log.d(TAG, strBaseUrl);
			Log.d(TAG, strConfigUrl);
			Log.d(TAG, strCompanyName);
			Log.d(TAG,""+iPreferred);
		} catch (JSONException e1) {
			Log.d(TAG, "Fehler bei Laden JSON-URL");
		}
	}

	/**
	 * Returns null when the key is missing; numeric values come back as their string form.
	 */
	public String getJSONString(JSONObject job,String strName) {
		String ret = null;
		try {
			ret = job.getString(strName);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return ret;
	}

	/**
	 * A value that is not an integer string, such as "2.5", throws NumberFormatException to the
	 * caller; a missing key gives 0.
	 */
	public int getJSONInt(JSONObject job, String strName) {
		try {
			String ss = job.getString(strName);
			if (ss!=null) {
				return Integer.parseInt(ss);
			}
			else
			{
				return 0;
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return 0;
	}

	// Abgleich JSON Array, hier muss zumindest name, value und label gleich bleiben
	public boolean checkJSONEquality(JSONArray arr1, JSONArray arr2) {
		Log.d(TAG,"checkJSONEquality");
		JSONArray objarr1, objarr2,options1,options2;
		JSONObject object1,object2,items1,items2;
		String nameobj1,nameobj2,labelobj1,labelobj2,objtype1,objtype2,nameitem1,nameitem2,valueitem1,valueitem2;

		int numberForms1=arr1.length();
		int numberForms2=arr2.length();

		// Wenn die Form Anzahl verschieden ist, wird ein False zurückgegeben
		if (numberForms1!=numberForms2)
			return false;
		Log.d(TAG,"Same Number of Forms: "+ numberForms1);

		// Es wird iteriert in den beiden Arrays
		for (int i=0;i<arr1.length();i++) {
			try {
				// Objarr1 ist der Teil des Arrays, in dem sich aktuelles Element befindet
				objarr1=arr1.getJSONArray(i);
				objarr2=arr2.getJSONArray(i);
				// Typ wird ausgelesen für jeweiliges Element
				objtype1=(String)objarr1.get(0);
				objtype2=(String)objarr2.get(0);
				// Wenn die Typen unterschiedlich sind, wird ein false zurückgegeben
				if (!objtype1.equals(objtype2))
					return false;
				Log.d(TAG,"Same Form-Type");
				object1=(JSONObject)objarr1.get(1);
				object2=(JSONObject)objarr2.get(1);
				// Es werden die Namen verglichen
				nameobj1=object1.getString("name");
				nameobj2=object2.getString("name");
				labelobj1=object1.getString("label");
				labelobj2=object2.getString("label");
				// Wenn Namen oder Labels unterschiedlich sind, wird wieder false zurückgeben
				if (!(nameobj1.equals(nameobj2)&&labelobj1.equals(labelobj2)))
					return false;
				Log.d(TAG,"Same name and label");
				// Wenn der Typ Select den Multiple(Multi)-Form Typen ist, werden
				// die einzelnen Werte des Options-Elements verglichen
				if (objtype1.equals("select")||objtype1.equals("multi")) {
					options1=(JSONArray)object1.get("options");
					options2=(JSONArray)object2.get("options");
					if (options1.length()!=options2.length())
						return false;
					Log.d(TAG,"Same number of options"+options1.length());
					for (int j=0;j<options1.length();j++) {
						items1=(JSONObject)options1.get(j);
						items2=(JSONObject)options2.get(j);
						nameitem1=items1.getString("label");
						nameitem2=items2.getString("label");
						valueitem1=items1.getString("value");
						valueitem2=items2.getString("value");
						if (!(nameitem1.equals(nameitem2)&&valueitem1.equals(valueitem2)))
							return false;
					}
				}
				else
				{
					Log.d(TAG,"No Select or Multi, condition true");
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
				Log.d(TAG,"checkJSONEquality JSONException");
				// Fall, falls es bei Parsen zu einer Exception kommt.
				return false;
			}
		}
		Log.d(TAG,"return true");
		return true;
	}

	// Parsen der JSON Datei, in der alle weiteren Einstellungen stehen (Status, Radar etc.)
	public boolean parseWhiteLabelJSON(String str) {
		JSONObject jsonobject = null;
		JSONObject radarobject = null;
		JSONObject infoobject = null;
		String jsonstring;

		// The argument is not used for the address; strConfigUrl must already be set by
		// parseJSONURL.
		jsonstring=readStringFromUrl(strConfigUrl);
		if (jsonstring==null) {
				return false;
		}
		else {
			Log.d(TAG, "JSON von Adresse: "+jsonstring);
			// The raw text is kept before parsing, so it is stored even when it is not valid JSON.
			strConfigJSON=jsonstring;

			try {
				jsonobject = new JSONObject(jsonstring);
				jobAll=jsonobject;
			} catch (JSONException e1) {
				e1.printStackTrace();
				Log.d(TAG, "No JSON object");
				return false;
			}

			if (jsonobject !=null) {
				try {
					radarobject = jsonobject.getJSONObject("radar");
				} catch (JSONException e1) {
					e1.printStackTrace();
					Log.d(TAG, "No radar object");
				}
			}
			if (jsonobject !=null) {
				try {
					infoobject = jsonobject.getJSONObject("info");
				} catch (JSONException e1) {
					e1.printStackTrace();
					Log.d(TAG, "no info object");
				}
			}

			strGeoservice=getJSONString(jsonobject,"geoservice");
			strStatus=getJSONString(jsonobject,"status");
			strMessage=getJSONString(jsonobject,"message");
			strURL=getJSONString(jsonobject,"url");
			strPhone=getJSONString(jsonobject, "phone");
			strAdvancedTime=getJSONString(jsonobject,"advance_order");
            Log.d(TAG,"Advanced Time: "+TaxiApplication.advanced_time);
			if (strGeoservice==null)
				strGeoservice=GEOSERVICE;
			strGeoservice="yahoo"; // Wird unabhängig vom Inhalt auf Yahoo gesetzt

			// Radar keys that are missing become 0 through getJSONInt.
			if (radarobject!=null) {
				iMintaxis=getJSONInt(radarobject, "mintaxis");
				iMaxtaxis=getJSONInt(radarobject, "maxtaxis");
				iMinstations=getJSONInt(radarobject, "minstations");
				iMaxstations=getJSONInt(radarobject,"maxstations");
				iStationmarkers=getJSONInt(radarobject,"stationmarkers");
				iTaximarkers=getJSONInt(radarobject,"taximarkers");
				iObjectmarkers=getJSONInt(radarobject,"objectmarkers");
			}
			if (infoobject!=null) {
				strInfostring=getJSONString(infoobject, "infostring");
				String strSpeed=getJSONString(infoobject, "infostringspeed");
				if (strSpeed!=null)
					fInfostringSpeed=Float.parseFloat(strSpeed);
				String strInterval=getJSONString(infoobject, "radarinterval");
				if (strInterval!=null)
					fRadarinterval=Float.parseFloat(strInterval);
			}

			try {
				// A null or empty saved string falls through to the downloaded form.
				if (str!=null&&!str.equals("")) {
					Log.d(TAG,"Loading from Preferences");
					Log.d(TAG, str);
					try {
						JSONArray moreoptions = jsonobject.getJSONArray("form");
						// Es wird ein JSON Array aus den gespeicherten Werten erstellt
						JSONArray moreoptions2=new JSONArray(str);
						if (checkJSONEquality(moreoptions,moreoptions2)) {
							// When the structures match, the saved array is used in place of the
							// downloaded one, including keys that checkJSONEquality does not
							// compare.
							jarrMoreOptions = moreoptions2;
							return true;
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				// Andernfalls wird das gesamte Array aus dem JSON Objekt geladen
				jarrMoreOptions = jsonobject.getJSONArray("form");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		// Return ist hier immer true
		return true;
	}

	// Prueft, ob URL erreichbar ist
	public static boolean urlExists(String URLName){
		// aktuell wird immer True zurückgegeben
		return true;
}

	// liest einen String von Adresse ein, liefert NULL zurück bei Fehler
		public static String readStringFromUrl(String urlstring) {
			// Wenn die Adresse im Netzwerk existiert
			if (urlExists(urlstring)) {
				try {
					// Laden externer Daten von Adresse
					URL url = new URL(urlstring);
					try
					{
						HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
						try {
							// Lines are rejoined with '\n', so "a\r\nb" becomes "a\nb\n".
							InputStream in = new BufferedInputStream(urlConnection.getInputStream());
							InputStreamReader inputreader = new InputStreamReader(in);
							BufferedReader buffreader = new BufferedReader(inputreader);
							String line;
							StringBuilder text = new StringBuilder();
							try {
								// read results and store them in String
								while (( line = buffreader.readLine()) != null) {
									text.append(line);
									text.append('\n');
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							// disconnect runs in the finally block after the return value has been
							// built.
							return text.toString();
						}   finally {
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
				// Es konnte keine Verbindung hergestellt werden
				Log.d(TAG,"Can not find network address");
			}
			// Reached after a malformed address, a timeout or any other IOException while
			// connecting.
			return null;
		}

	// Funktion, um RAW Text-Datei auszulesen
	public static String readRawTextFile(Context ctx, int resId)
	{
		Resources res = ctx.getResources();
		// The reader uses the default charset, and nothing here closes the stream.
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
			// Returns null on a read error, and parseJSONURL passes this result straight to
			// JSONObject.
			return null;
		}
		return text.toString();
	}

	// gather Versions and Info Data
	public void gatherBundleInformation(Context ctx) {
		// Bisher ungenutzt
		TaxiApplication applicationContext = (TaxiApplication) ctx
				.getApplicationContext();
		Log.d(TAG,"gatherBundleInformation");
		// Version des OS, Version der App, package ID
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		// For example, API level 21 gives "AndroidOS 21".
		androidos=new String("AndroidOS "+ currentapiVersion);
		Log.d(TAG,"androidos: "+androidos);

		bundleid=new String(ctx.getPackageName());
		Log.d(TAG, "Packagename: "+bundleid);

		// pushToken is only ever set to an empty string here.
		pushToken=new String("");
		bundleVersion=new String("");
		// bundleVersion stays "" when the package lookup fails.
		try {
			bundleVersion=new String(
					ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName
			);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Log.d(TAG,"bundleVersion: "+bundleVersion);
	}
}
