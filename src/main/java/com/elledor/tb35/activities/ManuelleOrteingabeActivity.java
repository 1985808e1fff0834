/*
 * Lets the user type an address by hand and returns it to the calling activity as a result.
 * onClick requires street and city to be non-empty; otherwise it shows a toast and keeps the
 * screen open. A valid entry becomes a Store.FavouriteLocation, which is serialized to XML under
 * RESULT_LOCATION and returned with RESULT_OK.
 */
package com.elledor.tb35.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elledor.tb35.R;
import com.elledor.tb35.Store;
import com.elledor.tb35.TaxiApplication;

public class ManuelleOrteingabeActivity extends Activity implements android.view.View.OnClickListener {


	public static final String RESULT_LOCATION = "location"; // Key fuer die Location im Result-Intent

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
		boolean adressPartMissing = false;
		String streetString = ((EditText) findViewById(R.id.manuell_strasse)).getEditableText().toString();
		// Only empty fields count as missing, so a street made of spaces passes. Both fields are
		// checked before returning, so one toast covers either gap.
		if (streetString == null || streetString.length() == 0) {
			adressPartMissing = true;
		}
		String cityString = ((EditText) findViewById(R.id.manuell_ort)).getEditableText().toString();
		if (cityString == null || cityString.length() == 0) {
			adressPartMissing = true;
		}
		if (adressPartMissing) {
			Toast.makeText(this, this.getText(R.string.TOAST_AdressEdit_Missing), Toast.LENGTH_SHORT).show();
			return;
		}
		Store.FavouriteLocation p = new Store.FavouriteLocation();
		p.street = streetString;
		p.city = cityString;
		// The house number is optional and may be an empty string.
		p.streetNumber = ((EditText) findViewById(R.id.manuell_hausnummer)).getEditableText().toString();

		Intent result = new Intent();
		result.putExtra(RESULT_LOCATION, p.toXML());
		// setResult comes before finish so that the caller's onActivityResult receives the XML.
		setResult(RESULT_OK, result);
		finish();

	}
}
