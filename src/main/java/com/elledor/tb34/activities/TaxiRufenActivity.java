/*
 * Screen for ordering a taxi: it shows the pickup time and address fields, takes a passenger
 * count, and sends a taxi-evaluate request through the application object. The pickup location is
 * the shared TaxiApplication.currentLocation object, captured in onCreate, filled into the text
 * fields and overwritten from them when the order button is pressed. A receiver registered on the
 * application context parses geocoding replies as either the yahoo or OSM JSON shape, chosen by
 * DataManager.strGeoservice. It stores the coordinates on the shared location and runs the same
 * request step again. The receiver is unregistered in onDestroy.
 */
package com.elledor.tb34.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elledor.tb34.DataManager;
import com.elledor.tb34.R;
import com.elledor.tb34.Store;
import com.elledor.tb34.TaxiApplication;
import com.elledor.tb34.dialogs.TimeDialog;
import com.elledor.tb34.service.TaxiButtonRequest;
import com.elledor.tb34.utils.DateConversion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TaxiRufenActivity extends Activity implements View.OnClickListener
{
	private static final String TAG = "Taxi-eng";

    /**
     * Spinner choices; position 0 means one passenger, and the request sends position + 1.
     */
    private static final String[] PERSONEN = {"1","2","3","4","5","6","7"};
	private final int  MAP_ACTIVITY=1;
	private final int MANUAL_ACTIVITY=2;
	private final int  FAV_ACTIVITY=3;
	private final int  TIME_ACTIVITY=4;
	
	private Spinner taxiSizeSpinner;
	/**
	 * Holds the same object as TaxiApplication.currentLocation at the time of onCreate, so edits
	 * made through either name are seen by both.
	 */
	private Store.FavouriteLocation currentLocation;

	public static final String ACTION_BROADCASTGEO = "com.elledor.taxibutton.intent.action.BROADCASTGEO";
	/**
	 * Non-null while the geocode receiver is registered; onDestroy uses it to unregister exactly
	 * once.
	 */
	private IntentFilter intentFilterGPS;
	  
	@Override
	public void onResume()
	{
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
		Log.d(TAG, "TaxiRufen onResume");
		// Refreshed on every resume so a change to DataManager.strTime made while this screen was
		// hidden shows on return. "Sofort" is shown when no time is set.
		TextView zeitTV=(TextView)findViewById(R.id.taxi_rufen_zeit);
		if(DataManager.strTime!=null)
		{
			zeitTV.setText(DataManager.strTime);
		}
		else
		{
			zeitTV.setText("Sofort");
		}
		
	}

	@Override
	public void onPause()
	{
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.taxi_rufen);
        this.setTheme(android.R.style.Theme_Black);

        Button zeitBT = (Button)findViewById(R.id.taxi_rufen_zeit_button);
		Button rufenBT = (Button)findViewById(R.id.taxi_rufen_anfordern_btn);
        Button optionBT= (Button)findViewById(R.id.optionbutton);
        TextView zeitTV=(TextView)findViewById(R.id.taxi_rufen_zeit);
        if(DataManager.strTime!=null)
		{
			zeitTV.setText(DataManager.strTime);
		}
		else
		{
			zeitTV.setText("Sofort");
		}
        
        
		ArrayAdapter<String> arrayAdater = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, PERSONEN);
		arrayAdater.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		taxiSizeSpinner=(Spinner)findViewById(R.id.taxi_rufen_personen_spinner);
		taxiSizeSpinner.setAdapter(arrayAdater);

		// Must be non-null here, because doUpdatePickLocationText reads its fields directly.
		currentLocation = TaxiApplication.currentLocation;

		doUpdatePickLocationText();
		
        zeitBT.setOnClickListener(this);
		rufenBT.setOnClickListener(this);
		optionBT.setOnClickListener(this);
		
		// Registered on the application context, not the activity, so it must be unregistered
		// explicitly in onDestroy. From API 33 the not-exported flag keeps outside broadcasts from
		// reaching it.
		if ( intentFilterGPS == null )
		      {
		    	Log.d(TAG,"register intentFilterGPS");
				intentFilterGPS = new  IntentFilter(ACTION_BROADCASTGEO);			
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				{
					this.getApplicationContext().registerReceiver(mGeocodeReceiver, intentFilterGPS, Context.RECEIVER_NOT_EXPORTED);
				}
				else
				{
					this.getApplicationContext().registerReceiver(mGeocodeReceiver, intentFilterGPS);
				}
		      }
    }

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onDestroy()
	{
		if ( intentFilterGPS != null )
		{
			this.getApplicationContext().unregisterReceiver(mGeocodeReceiver);
			intentFilterGPS = null;
		}
		super.onDestroy();
	}
    
	/* ***************************************************************************************************************
	 * OSM/yahoo location
	 * ***************************************************************************************************************
	 */

	public BroadcastReceiver mGeocodeReceiver = new BroadcastReceiver() 
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			Log.d(TAG, "in mGeocodeReceiver");
			String response;
			// The reply body arrives as the "jsonstring" extra. If DataManager.strGeoservice is
			// null, the reply is dropped.
			response= intent.getExtras().getString("jsonstring");
			
			if(DataManager.strGeoservice!=null)
			{
				if(DataManager.strGeoservice.equals("yahoo"))
				{
					parseYahooResponse(response);
				}
				else
				{
					parseOSMResponse(response);
				}
			}
			
		}
    };
	
	/**
	 * Copies the three edited fields into the shared location before building the request. The
	 * edits therefore persist even if the request is not sent.
	 */
	private void doPrepareRequest_TaxiEvaluate() 
	{
		
		TaxiApplication.getInstance(this);
		
		//EDITS		
		EditText editstrasse = (EditText)findViewById(R.id.editstrasse);
		EditText edithouse=(EditText)findViewById(R.id.edithouse);
		EditText editstadt=(EditText)findViewById(R.id.editstadt);
		TaxiApplication.currentLocation.street=editstrasse.getText().toString();
		TaxiApplication.currentLocation.streetNumber=edithouse.getText().toString();
		TaxiApplication.currentLocation.city=editstadt.getText().toString();
		
		doPrepareRequest_TaxiEvaluate_Step2();
		
	}
	
	private void doPrepareRequest_TaxiEvaluate_Step2() 
	{
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		
		TaxiButtonRequest.TaxiEvaluate locationData = new TaxiButtonRequest.TaxiEvaluate();
		
		// Without a stored DataManager.dateTime, pickuptime is left unset.
		if(DataManager.dateTime!=null)
		{
			locationData.pickuptime=DateConversion.convertToIsoTimeString(DataManager.dateTime);
		}
		// A null location means no request; the user is only shown a toast.
		if(currentLocation!=null)
		{
			locationData.city=currentLocation.city;			
			// Street and number are joined with one space, e.g. "Hauptstr" and "5" give "Hauptstr
			// 5"; an empty number leaves a trailing space.
			locationData.street=currentLocation.street +" "+ currentLocation.streetNumber;			
			locationData.latitude=new String("");
			locationData.longitude=new String("");
			// Position 2 in the spinner sends "3" passengers.
			locationData.passengers=		new String(""+(taxiSizeSpinner.getSelectedItemPosition()+1));
			locationData.preferred=new String(""+DataManager.iPreferred);
			
			String address =locationData.street +", "+locationData.city;
				
			// Every evaluated location is also added to the favourites.
			myApplication.addFavoriteLocation(currentLocation);
			 
	        locationData.latitude=   "";
			locationData.longitude=  "";
				
			myApplication.startTaxiEvaluate(this,locationData);
		}
		else
		{
			//prompt user to enter address
			Toast.makeText(this, R.string.TOAST_CallTaxi_MissingPickLocation, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns an empty string instead of throwing when the key is missing or unreadable, after
	 * printing the stack trace.
	 */
	public String getJSONString(JSONObject job,String key)
	{
		String result;

		try
		{
			result=job.getString(key);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			result=new String("");
		}

		return result;
	}
	
	/**
	 * OSM replies are a JSON array, and only the first hit's "lat" and "lon" are used. An empty
	 * array throws JSONException, which is caught and logged, and no request is sent.
	 */
	public void parseOSMResponse(String response) 
	{
		Log.d(TAG,"parseOSMResponse");  
		Log.d(TAG,response);  
				
		Log.d(TAG,""+response.length());
		
		try 
		{
	        JSONArray jarray = new JSONArray(response);
	        JSONObject jobb=jarray.getJSONObject(0);

			String latitude=getJSONString(jobb,"lat");
			String longitude=getJSONString(jobb,"lon");			

			Log.d(TAG, "Lat: "+latitude+"  Lon: "+longitude);

			TaxiApplication.currentLocation.longitude=Double.parseDouble(longitude);
			TaxiApplication.currentLocation.latitude=Double.parseDouble(latitude);
			doPrepareRequest_TaxiEvaluate_Step2();
			
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * Yahoo replies nest hits under ResultSet.Results, and only the first hit's latitude and
	 * longitude are used. The JSONException handling works as in the OSM parser.
	 */
	public void parseYahooResponse(String response) {
		  Log.d(TAG,"parseYahooResponse");  
		  Log.d(TAG,response);  
		  
		  Log.d(TAG,""+response.length());
		  

		   try {
		    //create our JSONObject from the response String
		    JSONObject json = new JSONObject(response);
		    
		    //Drill down into the JSON tree to get the specific value we want
		    JSONObject resultSet = json.getJSONObject("ResultSet");
		    JSONArray results = resultSet.getJSONArray("Results");

		    JSONObject result = results.getJSONObject(0);
		    
		    String latitude=getJSONString(result,"latitude");
		    String longitude=getJSONString(result,"longitude");
		    
		    TaxiApplication.currentLocation.longitude=Double.parseDouble(longitude);
			TaxiApplication.currentLocation.latitude=Double.parseDouble(latitude);
			doPrepareRequest_TaxiEvaluate_Step2();
		    
		    Log.d(TAG, "Lat: "+latitude+"  Lon: "+longitude);
		    

		   } catch (JSONException e) {
			   e.printStackTrace();
		   }
		   
		  
		}
	
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.taxi_rufen_zeit_button:
				// The time button opens TimeDialog, the order button builds and sends the request,
				// and the option button opens more options.
				startActivity( new Intent(this, TimeDialog.class) );
				break;
			case R.id.taxi_rufen_anfordern_btn:
				doPrepareRequest_TaxiEvaluate();
				break;
			case R.id.optionbutton:		
				startActivity(new Intent(this, MoreOptionsActivity.class ));	
				break;
		}		
	}
	
	/**
	 * Coordinates count as available only when the location exists and both values are non-null; a
	 * value of 0.0 still counts.
	 */
	private boolean doTestGpsPositionAvalable( Store.FavouriteLocation req)
	{
		if	( 
				(req != null)
			&& (req.latitude != null)
			&& (req.longitude != null)	
			)
		return true;
		
		return false;
	}
	
	private static boolean isEmpty( String s)
	{
		if ( s==null )
			return true;
		if ( s.length()==0)
			return true;
		return false;
	}
	
	/**
	 * Needs coordinates, a city and a street; the house number is not required.
	 */
	private boolean isPickLocationAvailable() 
	{
		Log.d(TAG, "isPickLocationAvailable");
		
		boolean bLongLatAvailable = doTestGpsPositionAvalable( currentLocation);
		if	( !bLongLatAvailable )
		{
			Log.d(TAG, "Keine longitude/latitude Daten");
			return false;
		}
		
		return (
				( currentLocation != null )
			&& !isEmpty(currentLocation.city) 
			&& !isEmpty(currentLocation.street)
			);	
	}
	
	private void doUpdatePickLocationText()
	{
		Log.d(TAG, "doUpdatePickLocationText");
		
		// Update text fields
		EditText strasse = (EditText)findViewById(R.id.editstrasse);
		EditText haus = (EditText)findViewById(R.id.edithouse);
		EditText stadt = (EditText)findViewById(R.id.editstadt);
		
		
	    StringBuilder sbstrasse = new StringBuilder( 100);
		StringBuilder sbhaus = new StringBuilder( 100);
		StringBuilder sbstadt = new StringBuilder( 100);
		
		Button rufenBT = (Button)findViewById(R.id.taxi_rufen_anfordern_btn);
		// Focus starts on the order button, and each empty field then takes it in turn. The last
		// empty one in the order city, number, street ends up focused.
		rufenBT.requestFocus();
		
		if ( !isEmpty(currentLocation.city) )
		{
			sbstadt.append(currentLocation.city);
			stadt.setText(sbstadt);
		}
		else
		{
			stadt.requestFocus();
		}
		
		if ( !isEmpty(currentLocation.streetNumber) )
		{
			sbhaus.append(currentLocation.streetNumber);
			haus.setText(sbhaus);
		}
		else
		{
			haus.requestFocus();
		}
		
		if ( !isEmpty(currentLocation.street) )
		{
			sbstrasse.append(currentLocation.street);
			strasse.setText(sbstrasse);
		}
		else
		{
			// With no street, all three fields are cleared even when a city or number is known,
			// and the street field gets focus.
			strasse.setText("");
			stadt.setText("");
			haus.setText("");
			strasse.requestFocus();
		}
	}
	
}
