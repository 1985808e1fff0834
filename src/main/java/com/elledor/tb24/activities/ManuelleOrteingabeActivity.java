package com.elledor.tb24.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elledor.tb24.R;
import com.elledor.tb24.Store;
import com.elledor.tb24.TaxiApplication;

/**
 * This class implements the functionality needed to enter a location manually.
 */
public class ManuelleOrteingabeActivity extends Activity implements
		View.OnClickListener {

	/** The identifier to deliver the inserted location. */
	public static final String RESULT_LOCATION = "location";

	@Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}

	/**
	 * Creates the view according to layout "manuell".
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manuell);
		setTheme(android.R.style.Theme_Black);

		Button okBT = (Button) findViewById(R.id.manuell_ok_btn);
		okBT.setOnClickListener(this);
	}

	/**
	 * Returns the location to the calling activity if the user pressed "ok".
	 * If street or city is missing, a toast is shown instead.
	 */
	@Override
	public void onClick(final View v) {
		boolean adressPartMissing = false;
		String street = ((EditText) findViewById(R.id.manuell_strasse))
				.getEditableText().toString();
		// Only empty input counts as missing; a field holding just spaces is accepted.
		if (street == null || street.length() == 0) {
			adressPartMissing = true;
		}
		String city = ((EditText) findViewById(R.id.manuell_ort))
				.getEditableText().toString();
		if (city == null || city.length() == 0) {
			adressPartMissing = true;
		}

		if (adressPartMissing) {
			// The activity stays open so the user can fill in the missing field.
			Toast.makeText(this, getText(R.string.TOAST_AdressEdit_Missing),
					Toast.LENGTH_SHORT).show();
		} else {
			Store.FavouriteLocation loc = new Store.FavouriteLocation();
			loc.street = street;
			loc.city = city;
			// The house number is optional and may be empty.
			loc.streetNumber = ((EditText) findViewById(R.id.manuell_hausnummer))
					.getEditableText().toString();
			Intent result = new Intent();
			// The caller reads the location back as XML under RESULT_LOCATION; RESULT_OK is set
			// only on this path.
			result.putExtra(RESULT_LOCATION, loc.toXML());
			setResult(RESULT_OK, result);
			finish();
		}
	}

}
