package com.elledor.tb54.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elledor.tb54.R;
import com.elledor.tb54.Store;
import com.elledor.tb54.TaxiApplication;

/**
 * Collects an address and returns it to the caller as an XML-serialised FavouriteLocation under
 * RESULT_LOCATION.
 */
public class ManuelleOrteingabeActivity extends Activity implements View.OnClickListener {
	public static final String RESULT_LOCATION = "location";

	@Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}

	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manuell);
		setTheme(android.R.style.Theme_Black);
		//Register this activity as OnClickListener of the OK-button
		Button okBT = (Button) findViewById(R.id.manuell_ok_btn);
		okBT.setOnClickListener(this);
	}


	/**
	 * Clicking will check wether all necessary information has been entered into
	 * the respective fields. If so, the OK-button will result in this activity
	 * returning with RESULT_OK and a xml-serialized FavouriteLocation.
	 */
	@Override
	public void onClick(View v) {
		// Street and city are required. The house number may be empty.
		boolean adressPartMissing = false;

		String street = ((EditText) findViewById(R.id.manuell_strasse)).getEditableText().toString();
		// Length is checked without trimming, so input made only of spaces counts as entered.
		if ((street == null) || (street.length() == 0))
			adressPartMissing = true;
		String city = ((EditText) findViewById(R.id.manuell_ort)).getEditableText().toString();
		if ((city == null) || (city.length() == 0))
			adressPartMissing = true;

		if (adressPartMissing) {
			// Show toast
			Toast.makeText(this, getText(R.string.TOAST_AdressEdit_Missing), Toast.LENGTH_SHORT).show();
		}
		else {
			//Create xml-serialised FavouriteLocation
			Store.FavouriteLocation fav = new Store.FavouriteLocation();
			fav.street = street;
			fav.city = city;
			fav.streetNumber = ((EditText) findViewById(R.id.manuell_hausnummer)).getEditableText().toString();
			//Set result and return
			Intent i = new Intent();
			i.putExtra(RESULT_LOCATION, fav.toXML());
			// The caller reads the XML from RESULT_LOCATION only when the result is RESULT_OK.
			setResult(Activity.RESULT_OK, i);
			finish();
		}
	}
}
