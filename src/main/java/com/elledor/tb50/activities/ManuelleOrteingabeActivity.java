/*
 * Manual address entry form. Pressing OK checks that street and city are filled and builds a
 * `Store.FavouriteLocation` from the fields. It returns that location to the caller as XML under
 * `RESULT_LOCATION` with `RESULT_OK`, then finishes. If a required part is missing, it only shows
 * a toast and stays open.
 */
package com.elledor.tb50.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elledor.tb50.R;
import com.elledor.tb50.Store;
import com.elledor.tb50.TaxiApplication;

public class ManuelleOrteingabeActivity extends Activity implements View.OnClickListener{
	
	// Result extra holding the entered Store.FavouriteLocation as XML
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
        
		Button okBT = (Button)findViewById(R.id.manuell_ok_btn);
		okBT.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Street and city are required; the house number is optional and may be empty.
		boolean adressPartMissing = false;
		
		String street = ((EditText)findViewById(R.id.manuell_strasse)).getEditableText().toString();
		if(street==null || street.length()==0)
			adressPartMissing = true;
		
		String city = ((EditText)findViewById(R.id.manuell_ort)).getEditableText().toString();
		if(city==null || city.length()==0)
			adressPartMissing = true;
		
		if(adressPartMissing){
			// No result is set here, so the form stays open for correction.
			Toast.makeText(this, getText(R.string.TOAST_AdressEdit_Missing), Toast.LENGTH_SHORT).show();	
		}
		else{
			Store.FavouriteLocation loc = new Store.FavouriteLocation();
			loc.street = street;
			loc.city = city;
			
			loc.streetNumber = ((EditText)findViewById(R.id.manuell_hausnummer)).getEditableText().toString();

			Intent result = new Intent();
			// The caller reads this extra and rebuilds the location from its XML.
			result.putExtra(RESULT_LOCATION, loc.toXML());
			setResult(RESULT_OK, result);
			finish();
		}
	}

}
