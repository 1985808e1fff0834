/*
 * Holds app-wide configuration and session state in static fields, filled from three sources: a
 * bundled raw JSON resource, a JSON config downloaded from a URL that resource supplies, and
 * SharedPreferences for the request token, time and city. Order matters: parseJSONURL must set
 * strConfigUrl before parseWhiteLabelJSON downloads from it, and lookForRequestToken is what
 * reloads the persisted request values into memory. When loading the config, checkJSONEquality
 * decides whether a locally stored form array still matches the server's "form", so the stored one
 * is kept only when structure, names, labels and options all agree. gatherBundleInformation
 * records OS level, package name and version in static fields.
 */
package com.elledor.tb30;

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
	 * Fallback assigned when the downloaded config has no "geoservice" entry.
	 */
	private static final String GEOSERVICE = "osm";
	
	private static final String TAG = "Taxi-eng";

	//Here you can set some global configs
	
	//******* Request token ****************
	
    public static String	token;
    /**
     * In-memory copies of the persisted request values; each is null when its key is absent from
     * preferences or after deleteRequestToken.
     */
    public static String	savedCity;
    public static String	savedTime;

    /**
     * Instance method that writes only static fields, reading the same application preferences the
     * save and delete methods write.
     */
    public void lookForRequestToken(Context ctx)
    {
        TaxiApplication myApp	=(TaxiApplication) ctx.getApplicationContext();
        SharedPreferences appSharedPrefs = myApp.getSharedPreferences();
        DataManager.token           = appSharedPrefs.getString(PARAM_REQUESTTOKEN,  null);
        DataManager.savedCity       = appSharedPrefs.getString(PARAM_REQUESTCITY,   null);
        DataManager.savedTime       = appSharedPrefs.getString(PARAM_REQUESTTIME,   null);
    }

    /**
     * Preference keys shared by the load, save and delete methods; they are mutable statics, so
     * changing one at runtime leaves values stored under the old key unreachable.
     */
    public static	String	PARAM_REQUESTTOKEN	="token";
    public static	String	PARAM_REQUESTTIME	="time";
    public static	String	PARAM_REQUESTCITY	="city";

    public static void deleteRequestToken( Context ctx )
    {
        TaxiApplication	myApplication	=TaxiApplication.getInstance( ctx );

        SharedPreferences	appSharedPrefs	=myApplication.getSharedPreferences();
        // All three keys are removed through one editor and committed synchronously before the
        // static copies are cleared, so memory and storage agree when the method returns.
        SharedPreferences.Editor	prefsEditor	=appSharedPrefs.edit();
        prefsEditor.remove( DataManager.PARAM_REQUESTTOKEN );
        prefsEditor.remove( DataManager.PARAM_REQUESTTIME );
        prefsEditor.remove( DataManager.PARAM_REQUESTCITY );
        prefsEditor.commit();

        DataManager.token = null;
        DataManager.savedCity = null;
        DataManager.savedTime = null;
    }

    /**
     * The static copy is set before the write, and commit's boolean result is not checked, so a
     * failed write leaves memory holding a token that storage lacks.
     */
    public static void saveRequestToken( Context ctx, String t )
    {
        TaxiApplication	myApplication	=TaxiApplication.getInstance( ctx );
        DataManager.token = t;

        SharedPreferences	appSharedPrefs	=myApplication.getSharedPreferences();
        SharedPreferences.Editor	prefsEditor	=appSharedPrefs.edit();
        prefsEditor.putString(PARAM_REQUESTTOKEN, t);
        prefsEditor.commit();
    }

    /**
     * Only persists; unlike saveRequestToken it leaves savedTime and savedCity unchanged until the
     * next lookForRequestToken.
     */
    public static void saveRequestTimeAndCity( Context ctx, String time, String city )
    {
        TaxiApplication	myApplication	=TaxiApplication.getInstance( ctx );

        SharedPreferences	appSharedPrefs	=myApplication.getSharedPreferences();
        SharedPreferences.Editor	prefsEditor	=appSharedPrefs.edit();
        prefsEditor.putString(PARAM_REQUESTTIME, time);
        prefsEditor.putString(PARAM_REQUESTCITY, city);
        prefsEditor.commit();
    }

	//******** URL's for configuration ***********
	
	public static String strHelpUrl;
	public static String strAboutUrl;
	public static String strRadarUrl;
	public static String strBaseUrl;
	public static String strConfigUrl;
	public static String strCompanyName;

	public static String strPhone;
	
	public static int iPreferred;
	
	/**
	 * Expects top-level "name" and "preferred" plus a "urls" object with about, help, radar, base
	 * and config. A missing key throws JSONException, which is caught and logged, so fields
	 * assigned before that key are updated and the rest keep their old values. A non-numeric
	 * "preferred" throws NumberFormatException, which is not caught here.
	 */
	public static void parseJSONURL(Context context, int resourceid)
	{
		//set global URL Configs from JSON file
		String jsonstring = readRawTextFile(context, resourceid);

		try{
			JSONObject jsonobject = new JSONObject(jsonstring);
			JSONObject urlsobject = jsonobject.getJSONObject("urls");

			DataManager.strAboutUrl = urlsobject.getString("about");
			DataManager.strHelpUrl = urlsobject.getString("help");
			DataManager.strRadarUrl = urlsobject.getString("radar");
			DataManager.strBaseUrl = urlsobject.getString("base");
			DataManager.strConfigUrl = urlsobject.getString("config");
			DataManager.strCompanyName = jsonobject.getString("name");
			DataManager.iPreferred = Integer.parseInt(jsonobject.getString("preferred"));
			
			Log.d(TAG, DataManager.strAboutUrl);
			Log.d(TAG, DataManager.strHelpUrl);
			Log.d(TAG, DataManager.strRadarUrl);
			Log.d(TAG, DataManager.strBaseUrl);
			Log.d(TAG, DataManager.strConfigUrl);
			Log.d(TAG, DataManager.strCompanyName);
			Log.d(TAG, ""+ DataManager.iPreferred);

		}catch(JSONException e){
			Log.d(TAG, "Fehler bei Laden JSON-URL");
		}
	}
	
	
	//********** First timestamp ********
	public static String strTime = "Sofort";
	//*** Advanced Order **********
	public static String strAdvancedTime;

	//********* Advanced List of Options

	public static JSONArray	jarrMoreOptions;
 
	//********* Logic for API ******************

	public String getJSONString(JSONObject job, String identifier)
	{	
		// Returns null instead of throwing when the key is missing; parseWhiteLabelJSON relies on
		// that null to detect absent keys.
		String jsonElement = null;

		try {
			jsonElement = job.getString(identifier);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonElement;
	}


	/**
	 * A missing key yields 0, so absence and a real 0 look the same; a present but non-numeric
	 * value such as "12a" makes parseInt throw NumberFormatException, which escapes. For
	 * {"maxtaxis":"25"} the result is 25.
	 */
	public int getJSONInt(JSONObject job, String identifier)
	{	
		String jsonString = null;
		int iInteger = 0;

		try {
			jsonString = job.getString(identifier);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (jsonString != null) iInteger = Integer.parseInt(jsonString);

		return iInteger;
	}

	
	/**
	 * Each element of both arrays must be an array of [type, attributes], where attributes has
	 * "name" and "label"; "select" and "multi" types also carry an "options" array of {label,
	 * value}. Comparison is positional, so the same forms in a different order count as unequal.
	 */
	public boolean checkJSONEquality(JSONArray jar1, JSONArray jar2)
	{
		Log.d(TAG, "checkJSONEquality");
		
		//Check if number of forms is equal
		int numberForms1 = jar1.length();
		int numberForms2 = jar2.length();
		// Differing counts end the comparison at once without touching the elements.
		if (numberForms1 == numberForms2)
			Log.d(TAG, "Same Number of Forms: " + numberForms1);
		else
			return false;
		
		
		for (int i = 0; i < jar1.length(); i++) {
			try {
				//Get form array
				JSONArray objarr1 = jar1.getJSONArray(i);
				JSONArray objarr2 = jar2.getJSONArray(i);
				
				//Check if the form elements are of same type
				String objtype1 = (String) objarr1.get(0);
				String objtype2 = (String) objarr2.get(0);
				if (objtype1.equals(objtype2))
				{
					Log.d(TAG, "Same Form-Type");
				}
				else
				{
					return false;
				}
				
				//Get form object		
				JSONObject obj1 = (JSONObject) objarr1.get(1);
				JSONObject obj2 = (JSONObject) objarr2.get(1);
				
				//Check if name and label are the same
				String nameobj1 = obj1.getString("name");
				String nameobj2 = obj2.getString("name");
				String labelobj1 = obj1.getString("label");
				String labelobj2 = obj2.getString("label");
				if (nameobj1.equals(nameobj2) && labelobj1.equals(labelobj2))
				{
					Log.d(TAG, "Same name and label");
				}
				else
				{
					return false;
				}
				
				// Only select and multi forms have options; for other types matching type, name
				// and label is enough. Options are compared in order by label and value only, so
				// [{label:"A",value:"1"}] against [{label:"A",value:"2"}] returns false.
				if (objtype1.equals("select") || objtype1.equals("multi"))
				{
					JSONArray options1 = (JSONArray) obj1.get("options");
					JSONArray options2 = (JSONArray) obj2.get("options");
					
					//Check if number of options of selects are equal
					if (options1.length() == options2.length())
						Log.d(TAG, "Same number of options" + options1.length());
					else 
						return false;
					
					for (int j = 0; j < options1.length(); j++) {
						//Compare item of two options
						JSONObject items1 = (JSONObject) options1.get(j);
						JSONObject items2 = (JSONObject) options2.get(j);
						
						//Compare names
						String nameitem1 = items1.getString("label");
						String nameitem2 = items2.getString("label");
						
						//Compare value
						String valueitem1 = items1.getString("value");
						String valueitem2 = items2.getString("value");
						
						if (nameitem1.equals(nameitem2) && valueitem1.equals(valueitem2))
						{
						}
						else
						{
							//Not the same!!!
							return false;
						}
					}	
				}
				else	
					Log.d(TAG, "No Select or Multi, condition true");
								
				
			} catch (JSONException e) {
				// A missing name, label, options or value, or an element that is not a nested
				// array, lands here and counts as unequal.
				e.printStackTrace();
				Log.d(TAG, "checkJSONEquality JSONException");
				return false;
			}
		}

		// Also reached for two empty arrays, since the loop never runs.
		Log.d(TAG, "return true");
		return true;
	}
	
	
	/**
	 * Filled by parseWhiteLabelJSON from the downloaded config; fields from the "radar" and "info"
	 * objects keep their previous values when that object is missing.
	 */
	public static String strStatus;
	public static String strMessage;
	public static String strURL;
 	public static int iMintaxis;
	public static int iMaxtaxis;
	public static int iMinstations;
	public static int iMaxstations;
	public static int iStationmarkers;
	public static int iTaximarkers;
	public static int iObjectmarkers;
	public static String strInfostring;
	public static float fInfostringSpeed;
	public static float fRadarinterval;
	public static String strGeoservice;
	public static String strConfigJSON;
 
	public static JSONObject jobAll;
	
	/**
	 * The parameter is the locally stored form array, not a URL. The config itself is downloaded
	 * from strConfigUrl, so parseJSONURL must have run first. The method returns false when the
	 * download gives null or is not a JSON object, and true in every other case.
	 */
	public boolean parseWhiteLabelJSON(String strWhiteLabelJSON)
	{
		// Network call on the caller's thread; readStringFromUrl returns null on any failure it
		// catches, which this method reports as false.
		String jsonstring = readStringFromUrl(strConfigUrl);

		if (jsonstring == null) return false;

		Log.d(TAG, "JSON von Adresse: " + jsonstring);
		// The raw text is kept even when parsing it below fails.
		DataManager.strConfigJSON = jsonstring;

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
		{
			try {
				// A missing radar or info object is only logged; its block further down is then
				// skipped.
				radarobject = jsonobject.getJSONObject("radar");
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG, "No radar object");
			}
		}

		if (jsonobject != null)
		{
			try {
				infoobject = jsonobject.getJSONObject("info");
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG, "no info object");
			}
		}

		// Each missing top-level key leaves its field null rather than failing the method.
		DataManager.strGeoservice = getJSONString(jsonobject, "geoservice");
		DataManager.strStatus = getJSONString(jsonobject, "status");
		DataManager.strMessage = getJSONString(jsonobject, "message");
		DataManager.strURL = getJSONString(jsonobject, "url");
		DataManager.strPhone = getJSONString(jsonobject, "phone");
		DataManager.strAdvancedTime = getJSONString(jsonobject, "advance_order");
        Log.d(TAG, "Advanced Time: " + TaxiApplication.advanced_time);
		if (DataManager.strGeoservice == null)
			DataManager.strGeoservice = GEOSERVICE;
		DataManager.strGeoservice = "yahoo";
		
		if (radarobject != null)
		{
			// Any key missing inside radar sets its field to 0 through getJSONInt.
			DataManager.iMintaxis = getJSONInt(radarobject, "mintaxis");
			DataManager.iMaxtaxis = getJSONInt(radarobject, "maxtaxis");
			DataManager.iMinstations = getJSONInt(radarobject, "minstations");
			DataManager.iMaxstations = getJSONInt(radarobject, "maxstations");
			DataManager.iStationmarkers = getJSONInt(radarobject, "stationmarkers");
			DataManager.iTaximarkers = getJSONInt(radarobject, "taximarkers");
			DataManager.iObjectmarkers = getJSONInt(radarobject, "objectmarkers");
		}

		if (infoobject != null)
		{
			DataManager.strInfostring = getJSONString(infoobject, "infostring");
			// getJSONString gives null for a missing key and Float.parseFloat(null) throws
			// NullPointerException, so an info object lacking infostringspeed or radarinterval
			// aborts the method.
			DataManager.fInfostringSpeed = Float.parseFloat(getJSONString(infoobject, "infostringspeed"));
			DataManager.fRadarinterval = Float.parseFloat(getJSONString(infoobject, "radarinterval"));
		}
 
		try {
			
			// The stored form array is kept only when it parses and matches the server's "form";
			// an unparsable stored array or a server config without "form" falls through to the
			// assignment below.
			if (strWhiteLabelJSON != null && !strWhiteLabelJSON.equals(""))
			{
				Log.d(TAG, "Loading from Preferences");
				Log.d(TAG, strWhiteLabelJSON);
				try {
					//Get more options of server
					JSONArray moreoptions = jsonobject.getJSONArray("form");
					
					JSONArray moreoptions2 = new JSONArray(strWhiteLabelJSON);
								
					if(checkJSONEquality(moreoptions, moreoptions2))
					{
						DataManager.jarrMoreOptions = moreoptions2;
						return true;
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			

			//If nothing loaded, take the new one
			DataManager.jarrMoreOptions = jsonobject.getJSONArray("form");
		} catch (JSONException e) {
			e.printStackTrace();
		}


		return true;
	}
	
	public static boolean urlExists(String URLName)
	{		
		return true;
	}


	/**
	 * Reads the whole response body using the platform default charset, appending '\n' after every
	 * line, so "{}" comes back as "{}\n". A null or malformed URL, a failed connection, a timeout
	 * or an HTTP error status that makes getInputStream throw all end in null; a read error
	 * partway returns the text gathered so far.
	 */
	public static String readStringFromUrl(String myurl)
	{
		if (urlExists(myurl))
		{
			URL url;
			try {
				url = new URL(myurl);	

				try {
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

					try {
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
					} finally {
						// Runs whether reading returned or threw, releasing the connection in both
						// cases.
						urlConnection.disconnect();
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					Log.d(TAG, "Malformed URL");
				}	
				catch (SocketTimeoutException e) {
					e.printStackTrace();
					Log.d(TAG, "Socket Time out");
				} 
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else
		{
			Log.d(TAG, "Can not find network address");
			return null;
		}

		return null;
	}


	/**
	 * Same line-joining as readStringFromUrl, so every line ends with '\n'; an IOException while
	 * reading returns null, while an unknown resource id makes openRawResource throw
	 * Resources.NotFoundException, which is not caught.
	 */
	public static String readRawTextFile( Context ctx, int resId )
	{
		String rawString = null;

		Resources	res         = ctx.getResources();		// Resource object which will be used to access resources.
		InputStream	instream    = res.openRawResource(resId);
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
			return rawString;
		}

		rawString = text.toString();

		return text.toString();
	}


	public static String androidos;
	public static String bundleid;
	public static String pushToken;
	public static String bundleVersion;
	public static Date dateTime;
 
	//----------GatherBundleInformation()
	public void gatherBundleInformation( Context ctx )
	{
		// Instance method that, like lookForRequestToken, writes only static fields.
		TaxiApplication	myApplication	=(TaxiApplication)ctx.getApplicationContext();
 
		Log.d(TAG, "gatherBundleInformation");
 
		// Androidversion
		int currentapiVersion = Build.VERSION.SDK_INT;
 
		// On API level 30 this gives "AndroidOS 30".
		androidos = new String("AndroidOS " + currentapiVersion);
		Log.d(TAG, "androidos: " + androidos);
 
		// get some Bundle Information
		bundleid = new String( ctx.getPackageName() );
		Log.d(TAG, "Packagename: " + bundleid);

		// Always reset to an empty string here.
		pushToken = new String( "" );
 
		// get Bundle Version
		bundleVersion = new String( "" );
		// bundleVersion stays "" if the package lookup throws NameNotFoundException.
		try {
			bundleVersion = new String( ctx.getPackageManager().getPackageInfo( ctx.getPackageName(), 0 ).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "bundleVersion: " + bundleVersion);
 
	}

}
