/*
 * Form for typing an address by hand, which returns it to the calling activity as a result. Street
 * and city are required; when either is empty a toast asks for them and the form stays open.
 * Otherwise the fields go into a Store.FavouriteLocation, which is turned into XML under
 * RESULT_LOCATION and returned with RESULT_OK before the activity finishes.
 */
package com.elledor.tb30.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elledor.tb30.R;
import com.elledor.tb30.Store;
import com.elledor.tb30.TaxiApplication;

public class ManuelleOrteingabeActivity extends Activity 
	implements View.OnClickListener {

	@Override
	public void onResume()
	{
		super.onResume();
		
		TaxiApplication.handleTopActivityResumed(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		TaxiApplication.handleTopActivityPaused(this);
	}
	
	/**
	 * Extra key under which the caller finds the location XML in the result intent.
	 */
	public static final String RESULT_LOCATION = "location";
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.manuell);
        setTheme(android.R.style.Theme_Black);
        
        Button okBT = (Button) findViewById(R.id.manuell_ok_btn);
        
        okBT.setOnClickListener(this);
    }
    

	public void onClick(View v) {

		// Both fields are checked and set one shared flag; text of only spaces still counts as
		// filled, since only the length is tested.
		boolean adressPartMissing = false;
		String street = ((EditText) findViewById(R.id.manuell_strasse)).getEditableText().toString();
		if (street == null || street.length() == 0)
		{
			adressPartMissing = true;
		}
		String city = ((EditText) findViewById(R.id.manuell_ort)).getEditableText().toString();
		if (city == null || city.length() == 0)
		{
			adressPartMissing = true;
		}
		
		if (adressPartMissing)
		{
			// Hinweis an User. Adresse muss mindestens Ort und Strasse enthalten
			Toast.makeText(this, getText(R.string.TOAST_AdressEdit_Missing), Toast.LENGTH_SHORT).show();
		}
		else
		{
			Store.FavouriteLocation loc = new Store.FavouriteLocation();
			loc.street = street;
			
			loc.city = city;
			// The house number is not checked and may be empty.
			loc.streetNumber = ((EditText) findViewById(R.id.manuell_hausnummer)).getEditableText().toString(); 
	
			Intent result = new Intent();
			
			result.putExtra(RESULT_LOCATION, loc.toXML());
			// If the user backs out instead, no result is set here and the caller gets the default
			// RESULT_CANCELED.
			setResult(Activity.RESULT_OK, result);
			finish();
		}
	}
}
