/*
 * Asks for a street, house number and city, and on OK returns them to the calling activity as the
 * XML of a FavouriteLocation. Street and city are required: if either is empty a toast is shown
 * and the screen stays open.
 */
package com.elledor.tb56.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elledor.tb56.R;
import com.elledor.tb56.Store.FavouriteLocation;
import com.elledor.tb56.TaxiApplication;

public class ManuelleOrteingabeActivity extends Activity implements OnClickListener {
	
	@Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}

	
	/**
	 * Extra key under which the caller finds the location XML in the result intent.
	 */
	public static final String RESULT_LOCATION = "location";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manuell);
		setTheme(android.R.style.Theme_Black);
		Button okBT = (Button)findViewById(R.id.manuell_ok_btn);
		okBT.setOnClickListener(this);
	}

	public void onClick(View v) {
		
		// Set when either required field is empty; the house number is never checked.
		boolean adressPartMissing = false;
		String street = ((EditText) findViewById(R.id.manuell_strasse)).getEditableText().toString();
		if(street == null || street.length()==0 ) { adressPartMissing = true; }
		String city = ((EditText) findViewById(R.id.manuell_ort)).getEditableText().toString();
		if(city == null || city.length()==0 ) { adressPartMissing = true; }

		if(adressPartMissing) {
			Toast.makeText(this, getText(R.string.TOAST_AdressEdit_Missing), Toast.LENGTH_SHORT).show();
		}
		else {
			FavouriteLocation loc = new FavouriteLocation();
			loc.street = street;
			loc.city = city;
			// The house number is copied as typed and may be an empty string.
			loc.streetNumber = ((EditText) findViewById(R.id.manuell_hausnummer)).getEditableText().toString();
			Intent result = new Intent();
			result.putExtra(RESULT_LOCATION, loc.toXML());
			// The result must be set before finish so that the caller receives RESULT_OK with the
			// data.
			setResult(RESULT_OK, result);
			finish();
		}
	}
}
