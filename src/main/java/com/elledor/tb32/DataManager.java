/*
 * Holds the app's taxi configuration and request state in static fields that other code reads
 * directly. parseJSONURL fills the URL fields from a raw resource and must run before
 * parseWhiteLabelJSON, which downloads the JSON at strConfigUrl through readStringFromUrl and
 * spreads it over the status, radar, info and form fields. checkJSONEquality decides whether a
 * form array saved earlier can replace the downloaded one. The request token, time and city live
 * in the application's SharedPreferences under the PARAM_ keys and are mirrored in token,
 * savedTime and savedCity. gatherBundleInformation records OS level, package name and version.
 */
package com.elledor.tb32;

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

    public static String strURL;
    public static String strStatus;
    public static String strPhone;
    public static String strGeoservice;
    public static String strMessage;
    public static String strBaseUrl;
    public static String strInfostring;
    public static String strCompanyName;

    public static String strAboutUrl;
    public static String strHelpUrl;
    public static String strRadarUrl;
    public static String strConfigUrl;
    public static String strConfigJSON;

    public static String androidos;
    public static String bundleid;
    public static String pushToken;
    public static String bundleVersion;

    public static String token;

    public static String strTime = "Sofort";
    public static String strAdvancedTime;
    public static String savedTime;
    public static String savedCity;
	
    /**
     * The radar and info values below are set only by parseWhiteLabelJSON, and only when the
     * matching section is present.
     */
    public static float fInfostringSpeed;
    public static float fRadarinterval;
    public static int iMintaxis;
    public static int iMaxtaxis;
    public static int iMinstations;
    public static int iMaxstations;
    public static int iStationmarkers;
    public static int iTaximarkers;
    public static int iObjectmarkers;
    public static int iPreferred;
	
    public static Date dateTime;

    /**
     * Whole parsed configuration object, set by parseWhiteLabelJSON as soon as the downloaded text
     * parses, even if later keys turn out missing.
     */
    public static JSONObject jobAll;
    /**
     * Form definition in use: the server's "form" array, or the saved array when checkJSONEquality
     * finds both alike.
     */
    public static JSONArray jarrMoreOptions;
    private static final String GEOSERVICE = "osm";
	
	/**
	 * Loads the three stored request values into the static fields; a key never saved, or removed
	 * by deleteRequestToken, gives null. The context's application must be a TaxiApplication or
	 * the cast throws.
	 */
	public void lookForRequestToken(Context ctx) {
		TaxiApplication myApp = (TaxiApplication) ctx.getApplicationContext();
		SharedPreferences appSharedPrefs = myApp.getSharedPreferences();
        token = appSharedPrefs.getString(PARAM_REQUESTTOKEN, null);
        savedCity = appSharedPrefs.getString(PARAM_REQUESTCITY, null);
        savedTime = appSharedPrefs.getString(PARAM_REQUESTTIME, null);
  }

  /**
   * Removes all three request keys in one commit and then clears the static mirrors, so a later
   * lookForRequestToken also finds null.
   */
  public static void deleteRequestToken(Context context) {
      final TaxiApplication myApplication = TaxiApplication.getInstance(context);
      final SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
      final SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
      prefsEditor.remove(PARAM_REQUESTTOKEN);
      prefsEditor.remove(PARAM_REQUESTTIME);
      prefsEditor.remove(PARAM_REQUESTCITY);
      prefsEditor.commit();
      token = null;
      savedCity = null;
      savedTime = null;
  }

  /**
   * Sets the static token first, then writes it to preferences with a synchronous commit; the
   * stored time and city are left unchanged.
   */
  public static void saveRequestToken(Context context, String token) {
      final TaxiApplication myApplication = TaxiApplication.getInstance(context);
      DataManager.token = token;
      final SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
      final SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
      prefsEditor.putString(PARAM_REQUESTTOKEN, token);
      prefsEditor.commit();
  }

  /**
   * Writes only to preferences; savedTime and savedCity keep their old values until
   * lookForRequestToken reads them back.
   */
  public static void saveRequestTimeAndCity(Context context, String time, String city) {
      final TaxiApplication myApplication = TaxiApplication.getInstance(context);
      final SharedPreferences appSharedPrefs = myApplication.getSharedPreferences();
      final SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
      prefsEditor.putString(PARAM_REQUESTTIME, time);
      prefsEditor.putString(PARAM_REQUESTCITY, city);
      prefsEditor.commit();
  }

  /**
   * Preference keys shared by the lookup, save and delete methods above; changing one means values
   * stored under the old key are no longer read or removed.
   */
  public static String PARAM_REQUESTTOKEN = "token";
  public static String PARAM_REQUESTTIME = "time";
  public static String PARAM_REQUESTCITY = "city";
	
    /**
     * Reads the bundled JSON resource and takes the five URLs under "urls" plus "name" and
     * "preferred". Each getString throws on a missing key, so fields assigned before the failing
     * key keep their new values and the rest keep their earlier ones; the catch only logs. The
     * strConfigUrl set here is what parseWhiteLabelJSON downloads.
     */
    public static void parseJSONURL(Context context, int resourceid) {
      String jsonstring = readRawTextFile(context, resourceid);
	  
	  JSONObject jsonobject;
      try {
		jsonobject = new JSONObject(jsonstring);

		JSONObject urlsobject = jsonobject.getJSONObject("urls");
	  
		strAboutUrl = urlsobject.getString("about");
		strHelpUrl = urlsobject.getString("help");
		strRadarUrl = urlsobject.getString("radar");
		strBaseUrl = urlsobject.getString("base");
		strConfigUrl = urlsobject.getString("config");
		
		strCompanyName = jsonobject.getString("name");
	    // The value is read as a string and then parsed, so "preferred": "2" and "preferred": 2
	    // both give 2; non-numeric text throws NumberFormatException, which the JSONException
	    // catch does not cover.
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
     * Returns the value as a string, or null when the key is absent, since the exception is only
     * printed. parseWhiteLabelJSON relies on this null for optional keys.
     */
    public String getJSONString(JSONObject job, String key) {
		String s = null;
		try {
		  s = job.getString(key);
		} catch (JSONException e) {
		  e.printStackTrace();
		}
	 
	    return s;
	}
	
    /**
     * A missing key yields 0 because value starts at 0 and the exception is caught; a present
     * value such as "5" or 5 parses to 5. Non-numeric text is not caught here.
     */
    public int getJSONInt(JSONObject job, String key) {
	  int value = 0;
	  String s;
	  try {
	  	s = job.getString(key);
	  	if( s != null )
	  	  value = Integer.parseInt(s);
	  }  catch (JSONException e) {
		e.printStackTrace();
	  }
	 
      return value;
	}
	
    /**
     * Compares two form arrays whose items are [type, {name, label, options}]. The lengths must
     * match, then each item's type, name and label in order; for select and multi the options
     * lists must also match pairwise by label and value. Any mismatch or JSON error returns false
     * at once. Example: two arrays each holding ["text", {"name":"a","label":"A"}] give true; if
     * one label is "B", false. Two empty arrays give true.
     */
    public boolean checkJSONEquality(JSONArray arr1, JSONArray arr2) {
	  int numberForms1, numberForms2;

	  boolean valueConditions = true;
	
	  Log.d(TAG, "checkJSONEquality");
	  
	  numberForms1 = arr1.length();
	  numberForms2 = arr2.length();
	
	  // Zunächst: Gleiche Anzahl von Feldern?
	  if(numberForms1 == numberForms2) {
	    Log.d(TAG, "Same Number of Forms: " + numberForms1);
	    
	    // Forms durchsuchen (type,name,label,options)
		for (int i = 0; i < arr1.length(); i++) { 
          try {
			// Feld: Art, Name, Label, ggf. Optionen
			JSONArray objarr1 = arr1.getJSONArray(i);
			JSONArray objarr2 = arr2.getJSONArray(i);
			
		    // Item layout is assumed: position 0 a string type, position 1 an object; other shapes
		    // throw ClassCastException rather than returning false.
		    String objtype1 = (String) objarr1.get(0);
			String objtype2 = (String) objarr2.get(0);
			
			if(objtype1.equals(objtype2)) {
              Log.d(TAG, "Same Form-Type");
 
		      // Typ gleich: Name und Label gleich
		      JSONObject object1 = (JSONObject) objarr1.get(1);
		      JSONObject object2 = (JSONObject) objarr2.get(1);
		      String nameobj1;
		      String nameobj2;
               	
              nameobj1 = object1.getString("name");
  		      nameobj2 = object2.getString("name");
  		      String labelobj1;
  		      String labelobj2;
  		      labelobj1 = object1.getString("label");
  		      labelobj2 = object2.getString("label");
  		      		      
  		      if(nameobj1.equals(nameobj2) && labelobj1.equals(labelobj2)) {
  		       Log.d(TAG, "Same name and label");
  		       
  		       // Only these two types carry an options array; any other type counts as equal once
  		       // type, name and label match.
  		       if(objtype1.equals("select") || objtype1.equals("multi")) {
  		    	
  		         JSONArray options1 = (JSONArray) object1.get("options");
  		         JSONArray options2 = (JSONArray) object2.get("options");
                   
                 // Rejecting unequal counts first keeps the index loop below from reading past the
                 // end of the shorter list.
                 if(options1.length() != options2.length()) {
                  return false;
                 }
	        
                 Log.d(TAG, "Same number of options" + options1.length());
                	
                 for(int j = 0; j < options1.length(); j++) {
                  JSONObject items1 =  (JSONObject) options1.get(j);
			      JSONObject items2 =  (JSONObject) options2.get(j);
              	  
			      String nameitem1, nameitem2;
			      String valueitem1, valueitem2;
			      nameitem1 = items1.getString("label");
			      nameitem2 = items2.getString("label");
			      valueitem1 = items1.getString("value");
			      valueitem2 = items2.getString("value");     
                        
                  if(!nameitem1.equals(nameitem2) || !valueitem1.equals(valueitem2)) {
                    return false;
                  }
                 } // Ende For-Schleife
                  
		       } else { // Konditionierung Form: select
		       	 Log.d(TAG, "No Select or Multi, condition true");
		       }
					      
		    
		      } else {
		       // Label/Name nicht gleich
		       return false;
		      }					
			} else {
				// Ungleicher Typ
				return false;
			}
			
		  } catch (JSONException e) {
		    e.printStackTrace();
		    Log.d(TAG, "checkJSONEquality JSONException");
		    return false;
		  }
				
	    } // Ende For-Schleife
	    
	    Log.d(TAG, "return true");
	  } else {
		  // Ungleiche Anzahl an Forms...
		  valueConditions = false;
	  }
	  
	 return valueConditions;
	}
	
	/**
	 * Fetches the configuration from strConfigUrl and fills the static fields. Returns false when
	 * nothing could be read from that URL or the text is not a JSON object. jsonaddress is a
	 * previously saved form array. It replaces the server's "form" only while both have the same
	 * structure, so saved choices survive an unchanged form definition.
	 */
	public boolean parseWhiteLabelJSON(String jsonaddress) {
		boolean success = false;
		
		// Diese Funktion extrahiert folgende Daten:
		// - Öffnet die Location-URL/config um allgemeine Parameter zu holen
		// Geo, URL, Status, Phone, message
		// - JSON-Object jobAll ist jetzt gefüllt mit allen Daten 
		// 
	    // Return: erfolgreich
		// False: 1.) Keine Datei im WWW gefunden, 2.) kein JSON-Objekt
		
	    JSONObject jsonobject = null;
	    JSONObject radarobject = null;
	    JSONObject infoobject = null;
	 	    
	    // Null means opening the URL or connection failed; a read error mid-stream still returns
	    // the partial text, which then usually fails to parse below.
	    String jsonstring = readStringFromUrl(strConfigUrl);
	    
        if (jsonstring == null) {
          success = false;
        } else {
          Log.d(TAG, "JSON von Adresse: " + jsonstring);

     	  // Konfigurations-JSON sichern
		  strConfigJSON = jsonstring;
		  	    	 
          try {
            jsonobject= new JSONObject(jsonstring);
	    	jobAll = jsonobject;
		  } catch (JSONException e) {
		    e.printStackTrace();
		    
		    Log.d(TAG, "No JSON object");
		    return false;
		  }

  	      // Radar and info sections are optional: a missing one leaves its object null, and its
  	      // fields below keep their previous values.
  	      if( jsonobject != null ) {
  	      	try {
  			  radarobject = jsonobject.getJSONObject("radar");
		  	} catch (JSONException e) {
		  	  e.printStackTrace();
		  	  Log.d(TAG, "No radar object");
		  	}
		   }

  	       if( jsonobject != null ) {
  	      	 try {
  	      	   infoobject = jsonobject.getJSONObject("info");
		       } catch (JSONException e) {
		       	e.printStackTrace();
		       	Log.d(TAG, "no info object");
		       }
		     }

		     // These go through getJSONString, so an absent key sets the field to null instead of
		     // keeping an older value.
		     strGeoservice = getJSONString(jsonobject, "geoservice");
		     strStatus = getJSONString(jsonobject, "status");
			 strMessage = getJSONString(jsonobject, "message");
  	      	 strURL = getJSONString(jsonobject, "url");
   	      	 strPhone = getJSONString(jsonobject, "phone");

          strAdvancedTime = getJSONString(jsonobject, "advance_order");
	      Log.d(TAG, "Advanced Time: " + TaxiApplication.advanced_time);

	      if(strGeoservice == null)
		    strGeoservice = GEOSERVICE;
		  strGeoservice = "yahoo";
			
			if(radarobject != null) {
			  // Radarobjekt da und gefüllt
			  iMintaxis = getJSONInt(radarobject, "mintaxis"); 
			  iMaxtaxis = getJSONInt(radarobject, "maxtaxis");
			  iMinstations = getJSONInt(radarobject, "minstations");
			  iMaxstations = getJSONInt(radarobject, "maxstations");
			  iStationmarkers = getJSONInt(radarobject, "stationmarkers");
			  iTaximarkers =  getJSONInt(radarobject, "taximarkers");
			  iObjectmarkers =  getJSONInt(radarobject, "objectmarkers");
			}
			
			if(infoobject != null) {
			  // Infoobjekt da und gefüllt
		      strInfostring = getJSONString(infoobject, "infostring");
			  fInfostringSpeed = Float.parseFloat( getJSONString(infoobject, "infostringspeed") );
			  fRadarinterval = Float.parseFloat(getJSONString(infoobject, "radarinterval"));
			}
		
       // <Start> Übergabe der [MehrOptionen]-Teile aus der JSON-Datei: Parsing
       try {
		 // A saved form array is tried first; when it parses and has the same structure as the
		 // server's "form", it is kept with its stored choices and the method returns true at
		 // once.
		 if((jsonaddress != null) && !jsonaddress.equals("")) {
           Log.d(TAG, "Loading from Preferences");
		   Log.d(TAG, jsonaddress);

       try {
         JSONArray moreoptions = jsonobject.getJSONArray("form");
         JSONArray moreoptions2 = new JSONArray(jsonaddress);
                 
		 if(checkJSONEquality(moreoptions, moreoptions2)) {
              // if form fields are equal, the received preferences array is taken
	          jarrMoreOptions = moreoptions2;
	          return true;
	     }
        
       } catch (JSONException e) {
         // A bad saved string, a missing server form or a structure mismatch falls through to
         // using the plain server form below.
         e.printStackTrace();
       }

         }

         // Without a "form" key this throws, jarrMoreOptions keeps its old value, and the method
         // still reports success.
         jarrMoreOptions = jsonobject.getJSONArray("form");
        
       } catch (JSONException e) {
         e.printStackTrace();
	   }
       // <Ende> Übergabe der [MehrOptionen]-Teile aus der JSON-Datei: Ende

        // Normal: erfolgreich done
        success = true;

      }
				   
       return success;
	}
	
    public static boolean urlExists(String URLName){

          return true;
	}
	
    /**
     * Reads the whole response body line by line, appending '\n' after each line, so "a\r\nb"
     * arrives as "a\nb\n". Any IOException while opening the URL or connection leaves null; the
     * connection is disconnected in finally before the catches run.
     */
    public static String readStringFromUrl(String urlstring) {
		// Liest von einem Link einen String ein
	    String jsonstring = null;
      	
        if(urlExists(urlstring)) {
          try {
            URL url = new URL(urlstring);
          
            HttpURLConnection urlConnection;
            try {
              urlConnection = (HttpURLConnection) url.openConnection();
              try {
         	    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
         	  
         	    InputStreamReader inputreader = new InputStreamReader(in);
         	    BufferedReader buffreader = new BufferedReader(inputreader);
         	  
         	    StringBuilder text = new StringBuilder();
         	    String line;
         	    try {
         	      while (( line = buffreader.readLine()) != null) {
         			text.append(line);
         			text.append('\n');
         		  }
			    } catch (IOException e) {
			      e.printStackTrace();
			    }
         	    
         	    jsonstring = text.toString();
         	  
              } finally {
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
        } else {
         Log.d(TAG, "Can not find network address");
 	  }

      return jsonstring;
	}
	
    /**
     * Joins lines the same way as readStringFromUrl but from a packaged raw resource; an
     * IOException while reading returns null rather than partial text.
     */
    public static String readRawTextFile(Context ctx, int resId) {
      // Dient zum Einlesen eines Strings von einer Datei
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
 	  
  	  String s = text.toString();
	  return s;
  }
	
	
    /**
     * Fills androidos, bundleid, pushToken and bundleVersion; on API level 19 androidos becomes
     * "AndroidOS 19". pushToken is reset to an empty string on each call.
     */
    public void gatherBundleInformation(Context ctx) {
    	TaxiApplication applicationContext = (TaxiApplication)ctx.getApplicationContext();
    	// Dient zum Auslesen der Bundle-ID
      Log.d(TAG, "gatherBundleInformation");
     
      // start <Packagemanager-implementation>
      int currentapiVersion = Build.VERSION.SDK_INT;
      androidos = new String("AndroidOS " + currentapiVersion);
      Log.d(TAG, "androidos: " + androidos);
       
      bundleid = new String(ctx.getPackageName());
      Log.d(TAG, "Packagename: " + bundleid);

      pushToken = new String("");

      // getting application version
      bundleVersion = new String("");
      // bundleVersion keeps the empty string set above if the package manager cannot find this
      // package.
      try {
        bundleVersion = new String(ctx.getPackageManager()
			.getPackageInfo(ctx.getPackageName(), 0).versionName);
      } catch (PackageManager.NameNotFoundException e) {
	  	e.printStackTrace();
      }
      Log.d(TAG, "bundleVersion: " + bundleVersion);
      // end <Packagemanager-implementation>

  }	
	
}
