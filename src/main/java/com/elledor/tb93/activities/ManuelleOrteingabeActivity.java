/*
 * Collects a street, a house number and a city typed by the user and returns them to the caller.
 * They are packed as a FavouriteLocation serialized to XML under RESULT_LOCATION, with RESULT_OK.
 * Street and city are required, while the house number may be left empty.
 */
package com.elledor.tb93.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elledor.tb93.R;
import com.elledor.tb93.Store;
import com.elledor.tb93.TaxiApplication;

public class ManuelleOrteingabeActivity extends Activity implements View.OnClickListener {
	/**
	 * Extra key under which the caller finds the XML of the entered location.
	 */
	public static final String RESULT_LOCATION = "location";
	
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
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manuell);
		setTheme(android.R.style.Theme_Black);
		Button okBT = (Button) findViewById(R.id.manuell_ok_btn);
		okBT.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Both required fields are checked before deciding, so a single toast covers either or
		// both missing.
		boolean adressPartMissing = false;
		String street = ((EditText) findViewById(R.id.manuell_strasse)).getEditableText().toString();
		if (street == null || street.length() == 0)
			adressPartMissing = true;
		String city = ((EditText) findViewById(R.id.manuell_ort)).getEditableText().toString();
		if (city == null || city.length() == 0)
			adressPartMissing = true;
		// On a missing part the activity stays open and no result is set.
		if (adressPartMissing) {
			Toast.makeText(this, getText(R.string.TOAST_AdressEdit_Missing), Toast.LENGTH_SHORT)
					.show();
			return;
		} else {
			Store.FavouriteLocation loc = new Store.FavouriteLocation();
			if (street != null) {
				loc.street = street;
			}
			if (city != null) {
				loc.city = city;
			}
			String streetNumber = ((EditText) findViewById(R.id.manuell_hausnummer))
					.getEditableText().toString();
			// The house number is copied even when empty, unlike street and city, which must have
			// text.
			if (streetNumber != null) {
				loc.streetNumber = streetNumber;
			}
			Intent result = new Intent();
			result.putExtra(RESULT_LOCATION, loc.toXML());
			setResult(RESULT_OK, result);
			finish();
		}
	}

}
