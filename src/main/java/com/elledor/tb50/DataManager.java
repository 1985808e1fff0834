/*
 * Holds the app's configuration and request state in public static fields, so every DataManager
 * instance and caller shares one copy. parseJSONURL reads a bundled raw JSON resource and sets the
 * URLs. parseWhiteLabelJSON then downloads from strConfigUrl, so it depends on parseJSONURL having
 * run first. The downloaded configuration fills the status, radar, info and form fields. The
 * request token, time and city are persisted in the application's SharedPreferences and mirrored
 * into static fields. checkJSONEquality decides whether a previously saved form can stand in for
 * the downloaded one.
 */
package com.elledor.tb50;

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

//main data strings

public class DataManager
{
	// URL information
	public static String strAboutUrl;
	public static String strHelpUrl;
	public static String strRadarUrl;
	public static String strBaseUrl;
	/**
	 * Source address for parseWhiteLabelJSON's download; stays null until parseJSONURL succeeds.
	 */
	public static String strConfigUrl;
	public static String strCompanyName;

	/**
	 * parseJSONURL logs under the same literal string instead of this constant.
	 */
	private static final String TAG = "Taxi-eng"; 
	
	/**
	 * Raw text of the last downloaded configuration, stored before it is parsed.
	 */
	public static String strConfigJSON = null;
	private static final String GEOSERVICE = "osm";
	public static String strGeoservice;
	
	// JSON configuration
	public static JSONObject jobAll  = null;
	/**
	 * Parsed from the string value of "preferred"; a non-numeric value throws
	 * NumberFormatException, which parseJSONURL does not catch.
	 */
	public static int iPreferred;

	// some radar static variables relevant for radar rendering
	public static int iMintaxis;
	/**
	 * The radar values are set only when the configuration has a "radar" object, and each missing
	 * key becomes 0 through getJSONInt; without that object they keep earlier values.
	 */
	public static int iMaxtaxis;
	public static int iMinstations;
	public static int iMaxstations;
	public static float fInfostringSpeed;
	public static String strInfostring;
	public static float fRadarinterval;
	public static int iStationmarkers;
	public static int iTaximarkers;
	public static int iObjectmarkers;


	public  static  String strTime= "Sofort";

	/**
	 * Mirrors the persisted token; null when none is stored or after deleteRequestToken.
	 */
	public static String token=null;
	public static String savedTime;
	public static String savedCity;

	/**
	 * SharedPreferences keys shared by the save, load and delete methods; they are not final, so
	 * reassigning one would leave stored entries under the old key unread.
	 */
	public static String PARAM_REQUESTTOKEN = "token";
	public static String PARAM_REQUESTTIME = "time";
	public static String PARAM_REQUESTCITY = "city";

	// status return
	public static String strStatus=null;
	public static String strMessage=null;
	public static String strURL;
	public static  String strPhone;
	/**
	 * Taken from the configuration key "advance_order"; null when that key is absent.
	 */
	public static String strAdvancedTime=null;
	
	// form of more options
	public static JSONArray jarrMoreOptions;

	// Device information
	public static String pushToken;
	/**
	 * The device fields here are filled by gatherBundleInformation.
	 */
	public static String bundleid;
	public static String androidos;
	public static String bundleVersion;
	public static Date dateTime;
	
	
	/**
	 * Instance method that writes static fields; each value is null when its key was never saved.
	 * The application context must be a TaxiApplication or the cast throws ClassCastException.
	 */
	public void lookForRequestToken(Context ctx) 
	{
		TaxiApplication myApp = (TaxiApplication) ctx.getApplicationContext();
		SharedPreferences appSharedPrefs = myApp.getSharedPreferences ();
			  

		token = appSharedPrefs.getString(PARAM_REQUESTTOKEN, null);		
		savedCity = appSharedPrefs.getString(PARAM_REQUESTCITY, null);
		savedTime = appSharedPrefs.getString(PARAM_REQUESTTIME, null);
	}
	
	/**
	 * Removes all three keys in one synchronous commit, then clears the static mirrors so memory
	 * matches storage.
	 */
	public static void deleteRequestToken(Context context) 
	{
		TaxiApplication myApplication = TaxiApplication.getInstance(context);
		SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();	
		prefsEditor.remove(PARAM_REQUESTTOKEN);
		prefsEditor.remove(PARAM_REQUESTTIME);
		prefsEditor.remove(PARAM_REQUESTCITY);
		prefsEditor.commit();

		token=null;
		savedCity=null;
		savedTime=null;
	}
    
    //used to store the token to be stored in the shared preferneces
	public static void saveRequestToken(Context context,String token) 
	{
		TaxiApplication myApplication = TaxiApplication.getInstance(context);
		// The parameter shadows the field, so the class name is needed to set the static token; it
		// is updated before the preference write.
		DataManager.token = token;
		SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		
		prefsEditor.putString(PARAM_REQUESTTOKEN, token);
		prefsEditor.commit();	
	}
	
	/**
	 * Only persists the values; savedTime and savedCity change in memory only on the next
	 * lookForRequestToken.
	 */
	public static void saveRequestTimeAndCity(Context context,String time,String city) 
	{
		TaxiApplication myApplication = TaxiApplication.getInstance(context);
		SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		
		prefsEditor.putString(PARAM_REQUESTTIME, time);
		prefsEditor.putString(PARAM_REQUESTCITY,  city);
		prefsEditor.commit();	
	}

	/**
	 * Expects an "urls" object with five string entries plus top-level "name" and "preferred". A
	 * missing key throws JSONException, which is caught and logged. Fields assigned before the
	 * failing key keep their new values, and later ones keep their old values.
	 */
	public static void parseJSONURL(Context context, int iResourceID)
	{
		String jsonstring = readRawTextFile(context, iResourceID);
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
			Log.d("Taxi-eng", strAboutUrl);
			Log.d("Taxi-eng", strHelpUrl);
			Log.d("Taxi-eng", strRadarUrl);
			Log.d("Taxi-eng", strBaseUrl);
			Log.d("Taxi-eng", strConfigUrl);
			Log.d("Taxi-eng", strCompanyName);
			Log.d("Taxi-eng", "" + iPreferred);
		} catch (JSONException e) {
			Log.d("Taxi-eng", "Fehler bei Laden JSON-URL");
		}
	}
	
	/**
	 * Returns null for a missing key instead of throwing, so callers must handle null.
	 */
	public String getJSONString(JSONObject jobj, String strID)
	{
		String strElement = null;
		try {
			strElement = jobj.getString(strID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return strElement;
	}
	
	/**
	 * Reads the value as a string and parses it, so both "5" and 5 yield 5. A missing key yields
	 * 0, while non-numeric text throws NumberFormatException to the caller.
	 */
	public int getJSONInt(JSONObject jobj, String strID)
	{
		String strElement;
		try {
			strElement = jobj.getString(strID);
			if (strElement != null)
				return  Integer.parseInt(strElement);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Each element is expected as a two-item array [type, object]. Two arrays are equal when they
	 * have the same length and, at each index, the same type, "name" and "label". For "select" and
	 * "multi" entries, the options must also match pairwise in order by "label" and "value".
	 * Example: two one-element select arrays whose only option has value "1" in one and "2" in the
	 * other return false. Other keys are not compared. A JSONException returns false, but a
	 * non-string type throws ClassCastException.
	 */
	public boolean checkJSONEquality(JSONArray jarr1, JSONArray jarr2)
	{
		Log.d(TAG, "checkJSONEquality");
		int iForms1 = jarr1.length();
		int iForms2 = jarr2.length();
		if (iForms1 == iForms2)
		{
			Log.d(TAG, "Same Number of Forms: " + iForms1);
			for (int iF=0; iF<jarr1.length(); iF++)
			{
				try {
					JSONArray objarr1 = jarr1.getJSONArray(iF);
					JSONArray objarr2 = jarr2.getJSONArray(iF);
					
					String strObjectType1 = (String)objarr1.get(0);
					String strObjectType2 = (String)objarr2.get(0);
					if (strObjectType1.equals(strObjectType2))
					{
						Log.d(TAG, "Same Form-Type");
						JSONObject obj1 = (JSONObject)objarr1.get(1);
						JSONObject obj2 = (JSONObject)objarr2.get(1);
						String strName1 = obj1.getString("name");
						String strName2 = obj2.getString("name");
						String strLabel1 = obj1.getString("label");
						String strLabel2 = obj2.getString("label");
						if (strName1.equals(strName2) && strLabel1.equals(strLabel2))
						{
							Log.d(TAG, "Same name and label");
							// Non-select, non-multi entries count as equal on type, name and label
							// alone.
							if (strObjectType1.equals("select") || strObjectType1.equals("multi"))
							{
								JSONArray jarrOptions1 = (JSONArray)obj1.get("options");
								JSONArray jarrOptions2 = (JSONArray)obj2.get("options");
								if (jarrOptions1.length() == jarrOptions2.length())
								{
									Log.d(TAG, "Same number of options" +  jarrOptions1.length());
									int iOpt=0;
									// The index advances only on a match and any mismatch returns,
									// so the loop always ends.
									while (iOpt < jarrOptions1.length())
									{
										JSONObject objOption1 = (JSONObject)jarrOptions1.get(iOpt);
										JSONObject objOption2 = (JSONObject)jarrOptions2.get(iOpt);
										String strName1o = objOption1.getString("label");
										String strName2o = objOption2.getString("label");
										String strValue1o = objOption1.getString("value");
										String strValue2o = objOption2.getString("value");
										if (strName1o.equals(strName2o) && strValue1o.equals(strValue2o))
											iOpt+=1;
										else
											return false;		// detected change
									}
								}
								else
									return false;		// different number of options

							}
							else
								Log.d(TAG, "No Select or Multi, condition true");
						}
						else
							return false;	// detected change
					}
					else
						return false;	// detected change
					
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
			return false;
	}

	// returns false if the configuration could not be loaded from the config URL or is not a JSON
	// object, else true
	public boolean parseWhiteLabelJSON(String jstring)
	{
		// jstring is a previously saved form array, possibly null or empty; a failed download
		// returns false immediately.
		boolean bReturn = true;
		String jsonstring_compare = DataManager.readStringFromUrl(DataManager.strConfigUrl);
		if (jsonstring_compare != null)
		{
			Log.d(TAG, "JSON von Adresse: " + jsonstring_compare);
			DataManager.strConfigJSON = jsonstring_compare;
			JSONObject radarobject = null;
			JSONObject Infobj = null;
			JSONObject jsonobject = null;
			try {
				jsonobject = new JSONObject(jsonstring_compare);
				jobAll = jsonobject;
				
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG, "No JSON object");
				return false;
			}
			// Always non-null here, because a failed parse has already returned false.
			if (jsonobject != null)
			{
				try {
					radarobject = jsonobject.getJSONObject("radar");
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d(TAG, "No radar object");
				}
			}
			if (jsonobject != null)
			{
				try {
					Infobj = jsonobject.getJSONObject("info");
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d(TAG, "no info object");
				}
			}
			
			// Absent keys set these fields to null, replacing values from any earlier call.
			strGeoservice = getJSONString(jsonobject, "geoservice");
			strStatus = getJSONString(jsonobject, "status");
			strMessage = getJSONString(jsonobject, "message");
			strURL = getJSONString(jsonobject, "url");
			strPhone = getJSONString(jsonobject, "phone");
			strAdvancedTime = getJSONString(jsonobject, "advance_order");

			Log.d(TAG, "Advanced Time: "+TaxiApplication.advanced_time);

			if (strGeoservice == null)
				strGeoservice = GEOSERVICE;
			
			strGeoservice = "yahoo";
			
			
			if (radarobject != null)
			{
				iMintaxis = getJSONInt(radarobject, "mintaxis");
				iMaxtaxis = getJSONInt(radarobject, "maxtaxis");
				iMinstations = getJSONInt(radarobject, "minstations");
				iMaxstations = getJSONInt(radarobject, "maxstations");
				iStationmarkers = getJSONInt(radarobject, "stationmarkers");
				iTaximarkers = getJSONInt(radarobject, "taximarkers");
				iObjectmarkers = getJSONInt(radarobject, "objectmarkers");
			}
			if (Infobj != null)
			{
				strInfostring = getJSONString(Infobj, "infostring");
				// A missing "infostringspeed" or "radarinterval" makes getJSONString return null,
				// and Float.parseFloat(null) then throws NullPointerException, which is not caught
				// here.
				fInfostringSpeed = Float.parseFloat(getJSONString(Infobj, "infostringspeed"));
				fRadarinterval = Float.parseFloat(getJSONString(Infobj, "radarinterval"));

			} 

			try {
				// When the saved form matches the downloaded one, the saved array becomes
				// jarrMoreOptions and the method returns early.
				if (jstring != null && !jstring.equals(""))
				{
					Log.d(TAG, "Loading from Preferences");
					Log.d(TAG, jstring);
					try {
						// This is the form from the downloaded configuration;
						// the saved copy is the one parsed from jstring.
						JSONArray jarrFromConfig = jsonobject.getJSONArray("form");
						JSONArray jsonarrayCompare = new JSONArray(jstring);
						// keep the saved form only if the configured form has not changed
						if (checkJSONEquality(jarrFromConfig, jsonarrayCompare))
						{
							jarrMoreOptions = jsonarrayCompare;
							return true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Reached with no saved string, with a mismatch, or when the saved string fails to
				// parse. A missing "form" key throws here and leaves jarrMoreOptions at its
				// previous value.
				jarrMoreOptions = jsonobject.getJSONArray("form");		// load the form from the downloaded configuration
				
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			
		}
		else
			bReturn = false;
 
        // True whenever a JSON object was downloaded, even if it had no form.
        return bReturn;

	}
	
		
	// the address is always assumed to be reachable
	public static boolean urlExists (String URLName)
	{
		return true;
	}
	
	/**
	 * Returns the whole response body with '\n' after every line, including the last, so lines "a"
	 * and "b" give "a\nb\n". An IOException during reading returns the text read so far. A null or
	 * malformed address, a timeout, or any other connection failure returns null.
	 */
	public static String readStringFromUrl(String urlstring)
	{
		
		
		if (urlExists(urlstring) == true)
		{
			URL url;
			try {
				url = new URL(urlstring);
				HttpURLConnection urlConnection;
				try {
					urlConnection = (HttpURLConnection) url.openConnection();
					try {
						// An HTTP error status makes getInputStream throw IOException, which ends
						// in the outer catch and a null result; the finally block still
						// disconnects.
						InputStream in = new BufferedInputStream(urlConnection.getInputStream());	
						 
				        InputStreamReader inputreader = new InputStreamReader(in); 
				        BufferedReader buffreader = new BufferedReader(inputreader); 
				        String line; 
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
					} 
					finally {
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
		}
		else
			Log.d(TAG, "Can not find network address");
		return null;
		
	}


	/**
	 * Joins lines the same way as readStringFromUrl, but a read error returns null instead of
	 * partial text.
	 */
	public static String readRawTextFile(Context ctx, int iResourceID)
	{ 

	     
	     Resources res = ctx.getResources(); 
	     InputStream instream = res.openRawResource(iResourceID); 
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
	 * Fills the static device fields; for example, SDK level 30 gives "AndroidOS 30". pushToken is
	 * always set to an empty string, and bundleVersion stays empty when the package lookup fails.
	 */
	public void gatherBundleInformation(Context context)
	{
		TaxiApplication app = (TaxiApplication) context.getApplicationContext();
		
		Log.d(TAG, "gatherBundleInformation");
		
		
	    int currentapiVersion = Build.VERSION.SDK_INT;
	    androidos = new String("AndroidOS " + currentapiVersion);
		Log.d(TAG, "androidos: " + androidos);
		
		bundleid = new String(context.getPackageName());
		Log.d(TAG, "Packagename: " + bundleid);
		
		pushToken = new String("");
		
		bundleVersion = new String("");
		try {
			bundleVersion = new String(context.getPackageManager().getPackageInfo(
				      context.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "bundleVersion: " + bundleVersion);
		
		
		
	}


}
