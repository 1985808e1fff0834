/*
 * Asks the user for a pickup address with street, house number and city fields. Pressing OK
 * requires street and city to be non-empty; if either is missing it shows a toast and keeps the
 * form open. Otherwise it builds a FavouriteLocation, serializes it to XML, returns it as
 * RESULT_OK under the RESULT_LOCATION extra, and finishes.
 */
package com.elledor.tb116.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elledor.tb116.R;
import com.elledor.tb116.Store;
import com.elledor.tb116.TaxiApplication;

/**
 * Zeigt dem User ein Formular an, ueber dass er die Eingabe des Abholortes
 * vornehmen kann.
 */
public class ManuelleOrteingabeActivity extends Activity implements View.OnClickListener
{
	/**
	 * Extra key under which the caller finds the location as an XML string.
	 */
	public static final String RESULT_LOCATION = "location";

	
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
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manuell);
		setTheme(android.R.style.Theme_Black);
		Button okBT = (Button) findViewById(R.id.manuell_ok_btn);
		okBT.setOnClickListener(this);	
	}

	@Override
	public void onClick(View arg0)
	{
		// Both required fields are checked before deciding, so one toast covers either or both
		// being empty.
		boolean adressPartMissing = false;
		// Fehlende Eingaben pruefen, mindestens Ort und Strasse benoetigt
		String street = ((EditText)findViewById(R.id.manuell_strasse)).getEditableText().toString();
		
		if (street == null || street.length() == 0)
		{
			adressPartMissing = true;
		}
		
		String city = ((EditText)findViewById(R.id.manuell_ort)).getEditableText().toString();
		
		if (city == null || city.length() == 0)
		{
			adressPartMissing = true;
		}
		
		if (adressPartMissing)
		{
			Toast.makeText(this, this.getText(R.string.TOAST_AdressEdit_Missing), Toast.LENGTH_SHORT).show();
			return;
		}
		Store.FavouriteLocation loc = new Store.FavouriteLocation();
		loc.street = street;
		 
		loc.city = city;
		// The house number is optional and may be stored as an empty string.
		loc.streetNumber = ((EditText)findViewById(R.id.manuell_hausnummer)).getEditableText().toString();
		Intent result = new Intent();
		result.putExtra(RESULT_LOCATION, loc.toXML());
		setResult(RESULT_OK, result);
		finish();
	}
}
