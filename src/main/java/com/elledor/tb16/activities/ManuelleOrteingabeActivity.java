/*
 * Form for entering an address by hand and returning it to the activity that started this one. The
 * OK button checks that street and city are not empty and shows a toast if either is missing.
 * Otherwise it builds a Store.FavouriteLocation, serializes it to XML and returns it as RESULT_OK
 * under RESULT_LOCATION before finishing.
 */
package com.elledor.tb16.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elledor.tb16.R;
import com.elledor.tb16.Store;
import com.elledor.tb16.TaxiApplication;

public class ManuelleOrteingabeActivity extends Activity implements View.OnClickListener {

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
		String street = ((EditText) findViewById(R.id.manuell_strasse)).getEditableText().toString();
		// Both street and city are checked, so one toast covers either or both being empty.
		if (null==street || 0==street.length()) {
			adressPartMissing = true;
		}
		String city = ((EditText) findViewById(R.id.manuell_ort)).getEditableText().toString();
		if (null==city || 0==city.length()) {
			adressPartMissing = true;
		}
		if (adressPartMissing) {
			Toast.makeText(this, getText(R.string.TOAST_AdressEdit_Missing), Toast.LENGTH_SHORT).show();
		} else {
			Store.FavouriteLocation loc = new Store.FavouriteLocation();
			loc.street = street;
			loc.city = city;
			// The house number is not validated and may be an empty string.
			loc.streetNumber = ((EditText) findViewById(R.id.manuell_hausnummer)).getEditableText().toString();
			Intent result = new Intent();
			String serializationResult = loc.toXML();
			// The caller reads the location back as an XML string under this key.
			result.putExtra(RESULT_LOCATION, serializationResult);
			setResult(Activity.RESULT_OK, result);
			finish();
		}
	}
	
	public static final String RESULT_LOCATION = "location";

}
