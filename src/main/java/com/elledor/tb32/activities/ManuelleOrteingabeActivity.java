/*
 * Form for typing an address by hand and returning it to the calling activity. Tapping OK checks
 * that street and city are filled in and shows a toast if either is empty. Otherwise it builds a
 * location with the optional house number, serializes it to XML and sets it as the result with
 * RESULT_OK before finishing.
 */
package com.elledor.tb32.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elledor.tb32.R;
import com.elledor.tb32.Store;
import com.elledor.tb32.TaxiApplication;

/**
 * Wenn ein Usern nicht stoert, darf er eine manuelle Adresseingabe tatetigen
 */
public class ManuelleOrteingabeActivity extends Activity implements
		OnClickListener {
	/**
	 * Extra key under which the caller finds the XML-serialized location.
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
		TextView textView;
		// Set when street or city is empty, so both fields are checked before the toast is shown.
		boolean adressPartMissing = false;

		// Test on empty string
		textView = (EditText) findViewById(R.id.manuell_strasse);
		String street = textView.getEditableText().toString();
		// Only zero length counts as missing; whitespace alone passes.
		if (street == null || street.length() == 0)
			adressPartMissing = true;

		// Test on empty string
		textView = (EditText) findViewById(R.id.manuell_ort);
		String city = textView.getEditableText().toString();
		if (city == null || city.length() == 0)
			adressPartMissing = true;

		if (adressPartMissing) {
			Toast.makeText(this, getText(R.string.TOAST_AdressEdit_Missing), Toast.LENGTH_SHORT)
					.show();

		} else {
			Store.FavouriteLocation loc = new Store.FavouriteLocation();
			loc.street = street;
			loc.city = city;
			// optional hausummer
			textView = (EditText) findViewById(R.id.manuell_hausnummer);
			// The house number is not checked and may be empty.
			loc.streetNumber = textView.getEditableText().toString();

			Intent result = new Intent();
			String serializedLoc = loc.toXML();
			result.putExtra(RESULT_LOCATION, serializedLoc);
			// The caller receives this result in its onActivityResult.
			setResult(RESULT_OK, result);

			finish();
		}
	}
}
