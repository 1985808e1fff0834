/*
 * Holds the app's shared state in static fields, which the instance methods also write.
 * parseJSONURL loads a set of service URLs from a raw resource. parseWhiteLabelJSON depends on it,
 * because it fetches its config from strConfigUrl, which only parseJSONURL sets. The config fills
 * the status, radar, info and form fields, and the form is checked against a saved copy with
 * checkJSONEquality. A pending request's token, time and city persist in SharedPreferences, and
 * gatherBundleInformation records the OS level, package name and version.
 */
package com.elledor.tb119;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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

	final private static String TAG= "Taxi-eng";
    final private static String GEOSERVICE="osm";

	/**
	 * savedCity and savedTime mirror stored preferences: lookForRequestToken fills them and
	 * deleteRequestToken clears them, but saveRequestTimeAndCity does not update them.
	 */
	public static String savedCity;
	public static String savedTime;
    public static String strTime = "Sofort";
    public static Date dateTime;
	
	// Variablen zur Erzeugung der URLS
	public static String strBaseUrl;
	public static String strAboutUrl;
	public static String strHelpUrl;
	public static String strRadarUrl;
	public static String strConfigUrl;
	public static String strCompanyName;
	public static int iPreferred;
	public static String strConfigJSON;
	public static JSONObject jobAll;

    public static String strURL;
    public static String strPhone;
    public static String strAdvancedTime;
    public static String strInfostring;
    public static float fInfostringSpeed;
    public static float fRadarinterval;

    public static String strStatus;
    public static String strMessage;
	
	// Daten zur Darstellung des Radarbildes
	public static int iMintaxis;
	public static int iMaxtaxis;
	public static int iMinstations;
	public static int iMaxstations;
	public static int iStationmarkers;
	public static int iTaximarkers;
	public static int iObjectmarkers;
		
	public static String strGeoservice;
	
	public static JSONArray jarrMoreOptions;

	public static String bundleid;
	public static String androidos;
	public static String bundleVersion;
    public static String pushToken; // empty on Android
	
	/**
	 * Preference keys shared by the save, look and delete methods; changing one leaves values
	 * stored under the old key unreachable.
	 */
	public static String PARAM_REQUESTTOKEN = "token";
	public static String PARAM_REQUESTTIME = "time";
	public static String PARAM_REQUESTCITY = "city";
	
	public static String token;

	public DataManager() {
		super();
	}

	/**
	 * Each missing key yields null. The token and the time and city are written by separate
	 * methods, so a token can exist without a time or city.
	 */
	public void lookForRequestToken(Context ctx) {
		
		final TaxiApplication myApp = (TaxiApplication)(ctx.getApplicationContext());
		SharedPreferences appSharedPrefs = myApp.getSharedPreferences();
		
		token = appSharedPrefs.getString(PARAM_REQUESTTOKEN, null);
		savedCity = appSharedPrefs.getString(PARAM_REQUESTCITY, null);
		savedTime = appSharedPrefs.getString(PARAM_REQUESTTIME, null);
	}
	
	/**
	 * commit writes synchronously, so the in-memory fields are cleared only after the stored keys
	 * are gone.
	 */
	public static void deleteRequestToken(Context context) {
		
		final TaxiApplication myApplication = TaxiApplication.getInstance(context);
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
	
	/**
	 * Only the token key is written; any stored time and city are left as they were.
	 */
	public static void saveRequestToken(Context context, String token) {
		
		final TaxiApplication myApplication = TaxiApplication.getInstance(context);
		DataManager.token = token;
		
		SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		
		prefsEditor.putString(PARAM_REQUESTTOKEN, token);
		
		prefsEditor.commit();
		
	}
	
	public static void saveRequestTimeAndCity(Context context, String time, String city) {
		
		final TaxiApplication myApplication = TaxiApplication.getInstance(context);
		SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
		
		prefsEditor.putString(PARAM_REQUESTTIME, time);
		prefsEditor.putString(PARAM_REQUESTCITY, city);
		
		prefsEditor.commit();
	}
	
	/**
	 * Expects a top-level "name", a "preferred" value and a "urls" object holding about, help,
	 * radar, base and config. A missing key stops at the first failure, so fields assigned before
	 * it keep their new values and later ones keep their old ones.
	 */
	public static void parseJSONURL(Context ctx,int resID) {
		
		JSONObject urlsobject;
		
		String jsonstring = readRawTextFile(ctx,resID);
		try {
			JSONObject jsonobject = new JSONObject(jsonstring);
			urlsobject = jsonobject.getJSONObject("urls");
			strAboutUrl=urlsobject.getString("about");
			strHelpUrl=urlsobject.getString("help");
			strRadarUrl=urlsobject.getString("radar");
			strBaseUrl=urlsobject.getString("base");
			strConfigUrl=urlsobject.getString("config");
			strCompanyName=jsonobject.getString("name");
			// getString also returns a JSON number as text, so both "2" and 2 give 2; non-numeric
			// text throws an uncaught NumberFormatException.
			iPreferred=Integer.parseInt(jsonobject.getString("preferred"));
			Log.d(TAG,strAboutUrl);
			Log.d(TAG,strHelpUrl);
			Log.d(TAG,strRadarUrl);
			Log.d(TAG,strBaseUrl);
			Log.d(TAG,strConfigUrl);
			Log.d(TAG,strCompanyName);
			Log.d(TAG,""+iPreferred);
		}
		catch (JSONException e4) {
			Log.d(TAG,"Fehler bei Laden JSON-URL");
		}
	}

	/**
	 * Returns null when job is null or the key is absent.
	 */
	public String getJSONString(JSONObject job,String strID) {
		String strReturn;
		if (job==null)
			return null;
		try {
			strReturn = job.getString(strID);
		} catch (JSONException e) {
			e.printStackTrace();
			strReturn = null;
		} 
		return strReturn;
	}
	
	/**
	 * Absent keys give 0; "5" or 5 gives 5, while "2.5" throws NumberFormatException, which is not
	 * caught. Unlike getJSONString, job must not be null.
	 */
	public int getJSONInt(JSONObject job,String strID) {
		try {
			String res=job.getString(strID);
			if (res!=null)
				return Integer.parseInt(res);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Each form entry is a two-element array of a type string and an object. Entries are compared
	 * by index, so identical fields in a different order count as different. Only type, name,
	 * label and, for select and multi, each option's label and value are compared; other keys are
	 * ignored. A JSONException, such as a missing key, yields false.
	 */
	public boolean checkJSONEquality(JSONArray arr1,JSONArray arr2) {
		JSONArray objarr1;
		JSONArray objarr2;
		Log.d(TAG,"checkJSONEquality");
    	int numberForms1 = arr1.length();
    	int numberForms2 = arr2.length();
    	
    	if (numberForms1==numberForms2) {
    		Log.d(TAG,"Same Number of Forms: " + numberForms1);
        	for (int i=0; i < arr1.length(); i++) {
                try {
					objarr1 = arr1.getJSONArray(i);
 					objarr2 = arr2.getJSONArray(i);
                	
                	String objtype1 = (String) objarr1.get(0);
                	String objtype2 = (String) objarr2.get(0);
                	if (objtype1.equals(objtype2)) {
                		Log.d(TAG,"Same Form-Type");
                		JSONObject object1 = (JSONObject) objarr1.get(1);
                		JSONObject object2 = (JSONObject) objarr2.get(1);

                		String nameobj1 = object1.getString("name");
                		String nameobj2 = object2.getString("name");
                		String labelobj1 = object1.getString("label");
                		String labelobj2 = object2.getString("label");
                		
                		if (nameobj1.equals(nameobj2) && labelobj1.equals(labelobj2)) {
                			Log.d(TAG,"Same name and label");
                        	// Only select and multi entries carry options; any other type matches
                        	// once type, name and label agree.
                        	if (objtype1.equals("select") || objtype1.equals("multi")) {
                        		
                                JSONArray options1 = (JSONArray) object1.get("options");
                                JSONArray options2 = (JSONArray) object2.get("options");

                                if (options1.length()!=options2.length()) {
                            		return false;
                                }
                                Log.d(TAG,"Same number of options" + options1.length());
                        		for (int j=0; j < options1.length(); j++) {
                        			
                        			JSONObject items1 = (JSONObject) options1.get(j);
                                    JSONObject items2 = (JSONObject) options2.get(j);

                                    String nameitem1 = items1.getString("label");
                                    String nameitem2 = items2.getString("label");
                                    String valueitem1 = items1.getString("value");
                                    String valueitem2 = items2.getString("value");

                        			if (!nameitem1.equals(nameitem2) || !valueitem1.equals(valueitem2)) {
                        				return false;
                        			}
       						
                        		}
                        	} else {
                        		Log.d(TAG,"No Select or Multi, condition true");
                        	}
                		} else {
                			return false;
                		}
                	} else {
                		return false;
                	}
                	
                } catch (JSONException e) {
                	e.printStackTrace();
                	Log.d(TAG,"checkJSONEquality JSONException");
                	return false;
                }
        	}
    	}
    	else {
    		return false;
    	}

		Log.d(TAG,"return true");

		return true;
		
	}
	
	/**
	 * jstring is the form saved earlier, not the config; the config itself is fetched from
	 * strConfigUrl. Returns false when that fetch yields null or is not a JSON object. This does
	 * network I/O, which Android rejects on the main thread.
	 */
	public boolean parseWhiteLabelJSON(String jstring) {

		JSONObject radarobject=null;
		JSONObject infoobject=null;
		JSONObject jsonobject=null;
			
		String jsonstring = readStringFromUrl(strConfigUrl);
		if (jsonstring==null) {
			return false;
		}
		Log.d(TAG,"JSON von Adresse: " + jsonstring);
        // The raw text is stored before parsing, so strConfigJSON is set even when the text is not
        // valid JSON.
        strConfigJSON=jsonstring;
        
        try {
			jsonobject = new JSONObject(jsonstring);
			// jobAll changes only on a successful parse and otherwise keeps its previous value.
			jobAll=jsonobject;
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(TAG,"No JSON object");
		}
        
        // The radar and info objects are optional; a missing one is only logged, and its block
        // below is skipped.
        if (jsonobject!=null) {
	        try {
	        	radarobject = jsonobject.getJSONObject("radar");	
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG,"No radar object");
			}
	        try {
	        	infoobject = jsonobject.getJSONObject("info");
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d(TAG,"no info object");
			}
        }

		// getJSONString returns null for a null jsonobject, so after a failed parse these six
		// fields are set to null before the false return below.
		strGeoservice = getJSONString(jsonobject, "geoservice");
		strStatus = getJSONString(jsonobject, "status");
		strMessage = getJSONString(jsonobject, "message");
		strURL = getJSONString(jsonobject, "url");
		strPhone = getJSONString(jsonobject, "phone");
		strAdvancedTime = getJSONString(jsonobject, "advance_order");
        Log.d(TAG,"Advanced Time: " + TaxiApplication.advanced_time);
        
        if (strGeoservice==null)
        	strGeoservice=GEOSERVICE;

		strGeoservice="yahoo";
        
		// Without a radar object the radar values keep their previous values. A missing single key
		// becomes 0.
		if (radarobject!=null) {
			iMintaxis=getJSONInt(radarobject,"mintaxis");
			iMaxtaxis=getJSONInt(radarobject,"maxtaxis");
			iMinstations=getJSONInt(radarobject,"minstations");
			iMaxstations=getJSONInt(radarobject,"maxstations");
			iStationmarkers=getJSONInt(radarobject,"stationmarkers");
			iTaximarkers=getJSONInt(radarobject,"taximarkers");
			iObjectmarkers=getJSONInt(radarobject,"objectmarkers");
		}
		
		if (infoobject!=null) {
			strInfostring = getJSONString(infoobject, "infostring");
        	String strSpeed = getJSONString(infoobject, "infostringspeed");
        	// Speed and interval are overwritten only when present: "1.5" gives 1.5f. Non-numeric
        	// text throws an uncaught NumberFormatException.
        	if (strSpeed!=null)
        		fInfostringSpeed = Float.parseFloat(strSpeed);
        	String strInterval = getJSONString(infoobject, "radarinterval");
        	if (strInterval!=null)
        		fRadarinterval = Float.parseFloat(strInterval);
		}
		
        if (jsonobject==null)
        	return false;

        // Get JSON "more options"; saved options are kept if they still match the server form
        try {
        	// The saved form replaces the server form only if it parses and passes
        	// checkJSONEquality. Because that check ignores other keys, any extra content in the
        	// saved copy is kept.
        	if (jstring!=null && !jstring.equals("")) {
        		Log.d(TAG,"Loading from Preferences");
        		Log.d(TAG,jstring);
            	try {
            		JSONArray moreoptions = jsonobject.getJSONArray("form");
            		JSONArray moreoptions2 = new JSONArray(jstring);
				
            		if (checkJSONEquality(moreoptions,moreoptions2)) {
            			jarrMoreOptions = moreoptions2;
                		return true;
            		}
            	} catch (JSONException e) {
            		e.printStackTrace();
            	}
        	}
            // If "form" is absent, jarrMoreOptions keeps its previous value and the method still
            // returns true.
            jarrMoreOptions = jsonobject.getJSONArray("form");
        } catch (JSONException e) {
        	e.printStackTrace();
        }
        
        return true;
        
	}
	
	public static boolean urlExists (String URLName){
	    return true;
	  }
    	
	/**
	 * Reads the whole response body with the connection's default settings. A malformed address
	 * reaches the outer IOException handler because new URL sits outside the inner try. An HTTP
	 * error status makes getInputStream throw, so it also returns null. A read error mid-stream
	 * returns the partial text.
	 */
	public static String readStringFromUrl(String urlstring) {
		if (urlExists(urlstring)==true) {
	    	try {
				URL url = new URL(urlstring);
				try {
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					try {
						InputStream in = new BufferedInputStream(urlConnection.getInputStream());
						InputStreamReader inputreader = new InputStreamReader(in);
						BufferedReader buffreader = new BufferedReader(inputreader);
						
						String line;
						StringBuilder text = new StringBuilder();
						try {
							while (( line = buffreader.readLine()) != null)
								{
									// A newline follows every line, including the last, so
									// "a\r\nb" becomes "a\nb\n".
									text.append(line);
									text.append('\n');
								}
						} catch (IOException e) {
							// Lesefehler
							e.printStackTrace();
						}
						return text.toString();
					}
					finally {
						// Runs on both return and exception, so the connection is released even
						// when reading fails.
						urlConnection.disconnect();
					}
				}
				catch (MalformedURLException e2) {
					e2.printStackTrace();
					// URL nicht gefunden
					Log.d(TAG,"Malformed URL");
				}
				catch (SocketTimeoutException e2) {
					e2.printStackTrace();
					// Keine Verbindung
					Log.d(TAG,"Socket Time out");
				}
					
			}
	    	catch (IOException e1) {
	    		e1.printStackTrace();
	    	}
		} else {
			Log.d(TAG,"Can not find network address");
		}
    	return null;
	}
	
	/**
	 * Decodes with the platform default charset, joins lines as readStringFromUrl does, and
	 * returns null on a read error.
	 */
	public static String readRawTextFile(Context ctx, int resId)
	{
	    InputStream inputStream = ctx.getResources().openRawResource(resId);

	    InputStreamReader inputreader = new InputStreamReader(inputStream);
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
	
	@SuppressWarnings("deprecation")
	public void gatherBundleInformation(Context ctx) {
		final TaxiApplication myApplication = (TaxiApplication)(ctx.getApplicationContext());
		Log.d(TAG,"gatherBundleInformation");
		int currentapiVersion = Build.VERSION.SDK_INT;
		// With SDK level 21, for example, this gives "AndroidOS 21".
		androidos = new String("AndroidOS " + currentapiVersion);
		Log.d(TAG,"androidos: " + androidos);
		bundleid = new String(ctx.getPackageName());
		Log.d(TAG,"Packagename: " + bundleid);

        pushToken = new String("");
		// Preset to empty, so bundleVersion stays "" when the package lookup throws.
		bundleVersion = new String("");
		try {
			bundleVersion = new String(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Log.d(TAG,"bundleVersion: " + bundleVersion);
	}
	
}
