package com.elledor.tb16;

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

/**
 * @brief All the basic Actual data is put here, mostly in static fields. This does of course not make the data thread safe
 */
public class DataManager
{
	private static final String TAG = "Taxi-eng";

	public static String savedCity; // in city search field displaying request city
	public static String savedTime; // in city search field displaying request time
	public static String token; // request token to identify a request
	public static String PARAM_REQUESTTOKEN = "token"; // preference key of the request token
	public static String PARAM_REQUESTTIME = "time"; // preference key of the request time
	public static String PARAM_REQUESTCITY = "city";

	/**
	 * Loads the saved request into the static fields. Any key that was never saved gives null.
	 */
	public void lookForRequestToken( Context context )
	{
		TaxiApplication myApp = ( TaxiApplication ) context.getApplicationContext( );
		SharedPreferences appSharedPrefs = myApp.getSharedPreferences( );
		token = appSharedPrefs.getString( PARAM_REQUESTTOKEN, null );
		savedCity = appSharedPrefs.getString( PARAM_REQUESTCITY, null );
		savedTime = appSharedPrefs.getString( PARAM_REQUESTTIME, null );
	}

	public static void deleteRequestToken( Context context )
	{
		TaxiApplication myApplication = TaxiApplication.getInstance( context );
		SharedPreferences appSharedPrefs = myApplication.getSharedPreferences( );
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit( );
		// delete all
		prefsEditor.remove( PARAM_REQUESTTOKEN );
		prefsEditor.remove( PARAM_REQUESTTIME );
		prefsEditor.remove( PARAM_REQUESTCITY );
		// commit blocks until the removal is written, so a restart right after this finds no saved
		// request.
		prefsEditor.commit( );
		token = null;
		savedCity = null;
		savedTime = null;
	}

	public static void saveRequestToken( Context context, String token )
	{
		TaxiApplication myApplication = TaxiApplication.getInstance( context );
		// Only the token is stored here; time and city are stored through saveRequestTimeAndCity.
		DataManager.token = token;
		SharedPreferences appSharedPrefs = myApplication.getSharedPreferences( );
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit( );
		prefsEditor.putString( PARAM_REQUESTTOKEN, token );
		prefsEditor.commit( );
	}

	/**
	 * Persists time and city only. savedTime and savedCity pick them up on the next
	 * lookForRequestToken.
	 */
	public static void saveRequestTimeAndCity( Context context, String time, String city )
	{
		TaxiApplication myApplication = TaxiApplication.getInstance( context );
		SharedPreferences appSharedPrefs = myApplication.getSharedPreferences( );
		SharedPreferences.Editor prefsEditor = appSharedPrefs.edit( );
		prefsEditor.putString( PARAM_REQUESTTIME, time );
		prefsEditor.putString( PARAM_REQUESTCITY, city );
		prefsEditor.commit( );
	}

	/**
	 * @brief Reads the URLs, the company name and the preferred value from a raw JSON resource
	 */
	public static void parseJSONURL( Context context, int resId )
	{
		// Fields are set in order, so a missing key leaves the earlier ones set and the later ones
		// unchanged. "preferred" may be a JSON string or a number, as long as its text is an
		// integer.
		String jsonstring = readRawTextFile( context, resId );
		try
		{
			JSONObject jsonobject = new JSONObject( jsonstring );
			JSONObject urlsobject = jsonobject.getJSONObject( "urls" );
			strAboutUrl = urlsobject.getString( "about" );
			strHelpUrl = urlsobject.getString( "help" );
			strRadarUrl = urlsobject.getString( "radar" );
			strBaseUrl = urlsobject.getString( "base" );
			strConfigUrl = urlsobject.getString( "config" );
			strCompanyName = jsonobject.getString( "name" );
			iPreferred = Integer.parseInt( jsonobject.getString( "preferred" ) );
			Log.d( TAG, strAboutUrl );
			Log.d( TAG, strHelpUrl );
			Log.d( TAG, strRadarUrl );
			Log.d( TAG, strBaseUrl );
			Log.d( TAG, strConfigUrl );
			Log.d( TAG, strCompanyName );
			Log.d( TAG, "" + iPreferred );
		}
		catch ( JSONException e )
		{
			Log.d( TAG, "Fehler bei Laden JSON-URL" );
		}
	}

	public static JSONObject jobAll;
	public static JSONArray jarrMoreOptions;
	public static String strConfigJSON;

	public static String strInfostring;
	public static float fInfostringSpeed;
	public static float fRadarinterval;

	public static String pushToken;
	public static String bundleid;
	public static String bundleVersion;
	public static String androidos;

	// Parameters in the White Label Json
	public static String strGeoservice;
	public static String strCompanyName;
	public static String strStatus;
	public static String strMessage;
	public static String strAdvancedTime;
	public static String strAboutUrl;
	public static String strHelpUrl;
	public static String strRadarUrl;
	public static String strBaseUrl;
	public static String strConfigUrl;
	public static String strPhone;
	public static String strURL;
	public static String strTime = "Sofort";

	public static int iMintaxis;
	public static int iMaxtaxis;
	public static int iMinstations;
	public static int iMaxstations;
	public static int iStationmarkers;
	public static int iTaximarkers;
	public static int iObjectmarkers;

	public static int iPreferred;

	private static final String GEOSERVICE = "osm";
	public static Date dateTime;

	/**
	 * Returns null when the key is missing. Numbers and booleans come back as their text, so 3
	 * becomes "3".
	 */
	public String getJSONString( JSONObject job, String strName )
	{
		String strValue = null;
		// This should only be called for Json objects for sure
		try
		{
			strValue = job.getString( strName );
		}
		catch ( JSONException e )
		{
			e.printStackTrace( );
		}
		return strValue;
	}

	public int getJSONInt( JSONObject job, String strName )
	{
		// A missing key yields 0. A value such as 2.5 comes back as the text "2.5", which parseInt
		// rejects with a NumberFormatException that is not caught here.
		int iValue = 0;
		try
		{
			String strValue = job.getString( strName );
			if ( strValue != null )
			{
				iValue = Integer.parseInt( strValue );
			}
		}
		catch ( JSONException e )
		{
			e.printStackTrace( );
		}
		return iValue;
	}

	/**
	 * @brief Checks if two JSON form arrays are equal for the Form-Type
	 * @param jsonArr1
	 * @param jsonArr2
	 * @return true if both are equal; false if they are different
	 */
	public boolean checkJSONEquality( JSONArray jsonArr1, JSONArray jsonArr2 )
	{
		Log.d( TAG, "checkJSONEquality" );
		// First compare if the number of forms are same

		int numberForms1 = jsonArr1.length( );
		int numberForms2 = jsonArr2.length( );
		if ( numberForms1 != numberForms2 )
		{
			return false;
		}
		else
		{
			Log.d( TAG, "Same Number of Forms: " + numberForms1 );
			// Forms are compared by position. Element i must be an array whose first item is the
			// type and whose second is an object with name and label. Other keys, and the options
			// of types other than select and multi, are ignored. Two empty arrays count as equal.
			for ( int i = 0; i < jsonArr1.length( ); i++ )
			{
				try
				{
					JSONArray objarr1 = jsonArr1.getJSONArray( i );
					JSONArray objarr2 = jsonArr2.getJSONArray( i );

					// A first item that is not a String, or a second that is not an object, throws
					// ClassCastException, which the JSONException handler does not catch.
					String objtype1 = ( String ) objarr1.get( 0 );
					String objtype2 = ( String ) objarr2.get( 0 );
					if ( objtype1.equals( objtype2 ) )
					{
						Log.d( TAG, "Same Form-Type" );

						// First Compare names and labels

						JSONObject object1 = ( JSONObject ) objarr1.get( 1 );
						JSONObject object2 = ( JSONObject ) objarr2.get( 1 );

						String nameobj1 = object1.getString( "name" );
						String nameobj2 = object2.getString( "name" );
						String labelobj1 = object1.getString( "label" );
						String labelobj2 = object2.getString( "label" );
						if ( nameobj1.equals( nameobj2 ) && labelobj1.equals( labelobj2 ) )
						{
							Log.d( TAG, "Same name and label" );
							// Now compare the options

							if ( objtype1.equals( "select" ) || objtype1.equals( "multi" ) )
							{
								// Options must match one to one in order, by label and value, so
								// the same options in another order count as different.
								JSONArray options1 = ( JSONArray ) object1.get( "options" );
								JSONArray options2 = ( JSONArray ) object2.get( "options" );
								if ( options1.length( ) != options2.length( ) )
								{
									return false;
								}
								else
								{
									Log.d( TAG, "Same number of options" + options1.length( ) );
									for ( int j = 0; j < options1.length( ); j++ )
									{
										JSONObject items1 = ( JSONObject ) options1.get( j );
										JSONObject items2 = ( JSONObject ) options2.get( j );
										String nameitem1 = items1.getString( "label" );
										String nameitem2 = items2.getString( "label" );
										String valueitem1 = items1.getString( "value" );
										String valueitem2 = items2.getString( "value" );
										if ( nameitem1.equals( nameitem2 ) && valueitem1.equals( valueitem2 ) )
										{
											// TODO: Save in Static variable
										}
										else
										{
											return false;
										}
									}
								}
							}
							else
							{
								Log.d( TAG, "No Select or Multi, condition true" );
							}
						}
						else
						{
							return false;
						}
					}
					else
					{
						return false;
					}

				}
				catch ( JSONException e )
				{
					e.printStackTrace( );
					Log.d( TAG, "checkJSONEquality JSONException" );
					return false;
				}
			}

		}
		Log.d( TAG, "return true" );
		return true;
	}

	/**
	 * @brief Parses the White Label JSON file in to the memory and sets all the parameters
	 */

	public boolean parseWhiteLabelJSON( String strSavedJSON )
	{
		// Parsing of the JSON String
		String jsonstring = readStringFromUrl( strConfigUrl );

		// The configuration is always downloaded from strConfigUrl, so parseJSONURL must have run
		// first. A failed download or unparsable JSON returns false. Missing objects still return
		// true, with the affected fields left as they were.
		if ( jsonstring == null )
		{
			return false;
		}
		else
		{
			Log.d( TAG, "JSON von Adresse: " + jsonstring );
			strConfigJSON = jsonstring;
			JSONObject jsonobject = null;
			JSONObject radarobject = null;
			JSONObject infoobject = null;

			// Receive jsonobject of all the JSON File
			try
			{
				jsonobject = new JSONObject( jsonstring );
				jobAll = jsonobject;
			}
			catch ( JSONException e )
			{
				e.printStackTrace( );
				Log.d( TAG, "No JSON object" );
				return false;
			}
			// Generate the individual JSON objects
			if ( jsonobject != null )
			{
				try
				{
					radarobject = jsonobject.getJSONObject( "radar" );
				}
				catch ( JSONException e )
				{
					e.printStackTrace( );
					Log.d( TAG, "No radar object" );
				}
			}

			if ( jsonobject != null )
			{
				try
				{
					infoobject = jsonobject.getJSONObject( "info" );
				}
				catch ( JSONException e )
				{
					e.printStackTrace( );
					Log.d( TAG, "no info object" );
				}
			}
			// Look for main parameters (not in the Json objects)
			strGeoservice = getJSONString( jsonobject, "geoservice" );
			strStatus = getJSONString( jsonobject, "status" );
			strMessage = getJSONString( jsonobject, "message" );
			strURL = getJSONString( jsonobject, "url" );
			strPhone = getJSONString( jsonobject, "phone" );
			strAdvancedTime = getJSONString( jsonobject, "advance_order" );
			Log.d( TAG, "Advanced Time: " + TaxiApplication.advanced_time );

			// Test for geoservice
			if ( strGeoservice == null )
			{
				// Set the default geoservice
				strGeoservice = GEOSERVICE;
			}
			strGeoservice = "yahoo";

			// Look for the parameters inside the Radar object (min and max taxis)
			if ( radarobject != null )
			{
				// Set the minimum and Max values for taxis and stations
				iMintaxis = getJSONInt( radarobject, "mintaxis" );
				// When the radar object is missing, these limits and marker values keep their
				// previous values rather than becoming 0.
				iMaxtaxis = getJSONInt( radarobject, "maxtaxis" );
				iMinstations = getJSONInt( radarobject, "minstations" );
				iMaxstations = getJSONInt( radarobject, "maxstations" );
				// Set the Markers
				iStationmarkers = getJSONInt( radarobject, "stationmarkers" );
				iTaximarkers = getJSONInt( radarobject, "taximarkers" );
				iObjectmarkers = getJSONInt( radarobject, "objectmarkers" );
			}

			// Get the parameters from the Info Object
			if ( infoobject != null )
			{
				// When the info object is missing, the info string and both speeds keep their
				// previous values.
				strInfostring = getJSONString( infoobject, "infostring" );
				// Convert to float and save
				fInfostringSpeed = Float.parseFloat( getJSONString( infoobject, "infostringspeed" ) );
				fRadarinterval = Float.parseFloat( getJSONString( infoobject, "radarinterval" ) );

			}

			// Look for a form preference
			// Compare with White Label JSON for difference
			try
			{
				// A saved form is kept only when it matches the downloaded "form" array in order,
				// type, name, label and options. Otherwise, or when it cannot be parsed, the
				// downloaded form replaces it.
				if ( strSavedJSON != null && !strSavedJSON.equals( "" ) )
				{
					Log.d( TAG, "Loading from Preferences" );
					Log.d( TAG, strSavedJSON );
					try
					{
						JSONArray moreoptions = jsonobject.getJSONArray( "form" );
						JSONArray moreoptions2 = new JSONArray( strSavedJSON );
						if ( checkJSONEquality( moreoptions, moreoptions2 ) )
						{
							jarrMoreOptions = moreoptions2;
							return true;
						}
					}
					catch ( JSONException e )
					{
						e.printStackTrace( );
					}
				}
				jarrMoreOptions = jsonobject.getJSONArray( "form" );
			}
			catch ( JSONException e )
			{
				e.printStackTrace( );
			}

			return true;
		}
	}

	public static boolean urlExists( String URLName )
	{
		return true;
	}

	public static String readStringFromUrl( String strUrl )
	{
		if ( urlExists( strUrl ) )
		{
			URL url;
			try
			{
				url = new URL( strUrl );
				try
				{
					HttpURLConnection urlConnection = ( HttpURLConnection ) url.openConnection( );
					try
					{
						InputStream in = new BufferedInputStream( urlConnection.getInputStream( ) );
						InputStreamReader inputreader = new InputStreamReader( in );
						BufferedReader buffreader = new BufferedReader( inputreader );

						StringBuilder text = new StringBuilder( );
						String line;
						try
						{
							// Lines are rejoined with '\n', so every line ending becomes '\n' and
							// the text always ends with one. A read error partway through returns
							// the text read so far.
							while ( ( line = buffreader.readLine( ) ) != null )
							{
								text.append( line );
								text.append( '\n' );
							}
						}
						catch ( IOException e )
						{
							e.printStackTrace( );
						}
						return text.toString( );
					}
					finally
					{
						// Runs whether reading succeeded or threw.
						urlConnection.disconnect( );
					}
				}
				catch ( MalformedURLException e )
				{
					e.printStackTrace( );
					Log.d( TAG, "Malformed URL" );
				}
				catch ( SocketTimeoutException e )
				{
					e.printStackTrace( );
					Log.d( TAG, "Socket Time out" );
				}

			}
			catch ( IOException e )
			{
				e.printStackTrace( );
			}
		}
		else
		{
			Log.d( TAG, "Can not find network address" );
		}

		// Reached on any URL or connection error; callers treat null as no data.
		return null;
	}

	public static String readRawTextFile( Context ctx, int resId )
	{
		InputStream inputStream = ctx.getResources( ).openRawResource( resId );
		InputStreamReader inputreader = new InputStreamReader( inputStream );
		BufferedReader buffreader = new BufferedReader( inputreader );
		String line;
		StringBuilder text = new StringBuilder( );

		try
		{
			while ( ( line = buffreader.readLine( ) ) != null )
			{
				text.append( line );
				text.append( '\n' );
			}
		}
		catch ( IOException e )
		{
			// A read error discards everything read so far and gives null, unlike
			// readStringFromUrl.
			return null;
		}

		return text.toString( );
	}

	/*
	 * Gather all the bundle information needed for telling the server about the phone details
	 */
	public void gatherBundleInformation( Context context )
	{

		TaxiApplication applicationContext = ( TaxiApplication ) context.getApplicationContext( );
		Log.d( TAG, "gatherBundleInformation" );
		// set ANDROID OS
		int currentapiVersion = Build.VERSION.SDK_INT;
		// For API level 19 this gives "AndroidOS 19".
		androidos = new String( "AndroidOS " + currentapiVersion );
		Log.d( TAG, "androidos: " + androidos );
		bundleid = new String( context.getPackageName( ) );
		Log.d( TAG, "Packagename: " + bundleid );
		// Push Token is not read, left empty
		pushToken = new String( "" );
		bundleVersion = new String( "" );
		// App Version needed
		try
		{
			// If the package cannot be found, bundleVersion stays the empty string set above.
			bundleVersion = new String( context.getPackageManager( ).getPackageInfo( context.getPackageName( ), 0 ).versionName );
		}
		catch ( PackageManager.NameNotFoundException e )
		{
			e.printStackTrace( );
		}
		Log.d( TAG, "bundleVersion: " + bundleVersion );

	}
}
