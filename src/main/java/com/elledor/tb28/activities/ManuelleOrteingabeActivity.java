/*
 * Form for entering an address by hand and returning it to the caller. The OK button checks that
 * street and city are filled in, and shows a toast if they are not. Otherwise the three fields go
 * into a FavouriteLocation, whose XML text is returned under RESULT_LOCATION with RESULT_OK, and
 * the activity finishes.
 */
package com.elledor.tb28.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elledor.tb28.R;
import com.elledor.tb28.Store;
import com.elledor.tb28.TaxiApplication;

/**
 * Anzeigen der Orteingabe-Maske.
 * 
 */
public class ManuelleOrteingabeActivity extends Activity implements View.OnClickListener {

	/**
	 * Result extra key from which the caller reads the location XML.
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

		// OK-Button für das Manuell-Form aktiv schalten
		Button okBT = (Button) findViewById(R.id.manuell_ok_btn);
		okBT.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		boolean adressPartMissing = false;

		String street = ((EditText) findViewById(R.id.manuell_strasse)).getEditableText().toString();
		// Only empty text counts as missing; a single space has length 1 and passes.
		if (null == street || 0 == street.length()) {
			adressPartMissing = true;
		}

		String city = ((EditText) findViewById(R.id.manuell_ort)).getEditableText().toString();
		if (null == city || 0 == city.length()) {
			adressPartMissing = true;
		}

		if (adressPartMissing) {
			Toast.makeText(this, getText(R.string.TOAST_AdressEdit_Missing), Toast.LENGTH_SHORT)
					.show();
		} else {
			Store.FavouriteLocation loc = new Store.FavouriteLocation();

			loc.street = street;

			loc.city = city;

			// The house number is not checked and may be empty.
			loc.streetNumber =
					((EditText) findViewById(R.id.manuell_hausnummer)).getEditableText().toString();

			Intent result = new Intent();
			result.putExtra(RESULT_LOCATION, loc.toXML());
			setResult(RESULT_OK, result);
			finish();
		}

	}
}
