/*
 * Form for entering an address by hand. OK checks that street and city are filled in; if one is
 * missing it shows a toast and stays open. Otherwise it builds a FavouriteLocation, sends it back
 * as XML under RESULT_LOCATION with RESULT_OK, and finishes.
 */
package com.elledor.tb44.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elledor.tb44.R;
import com.elledor.tb44.Store;
import com.elledor.tb44.TaxiApplication;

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
	
	/**
	 * Extra key under which the caller reads the location XML from the result intent.
	 */
	public static final String RESULT_LOCATION = "location";
	
  @Override
  public void onCreate(Bundle savedInstanceState)  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.manuell);
    setTheme(android.R.style.Theme_Black);
    
    Button okBT = (Button)findViewById(R.id.manuell_ok_btn);
    okBT.setOnClickListener(this);
  }

@Override
public void onClick(View v) {
	// check if street and city are set (neither must be empty)
	String streetText = ((EditText)findViewById(R.id.manuell_strasse)).getEditableText().toString();
	// Only a zero length counts as missing, so a street of spaces passes the check.
	boolean addressPartMissing = (streetText == null || streetText.length() == 0);
	
	String cityText = ((EditText)findViewById(R.id.manuell_ort)).getEditableText().toString();
	if (cityText == null || cityText.length() == 0) {
		addressPartMissing = true;
	}
	
	if (addressPartMissing) {
		Toast.makeText(this, getText(R.string.TOAST_AdressEdit_Missing), Toast.LENGTH_SHORT).show();
	} else {
		Store.FavouriteLocation loc = new Store.FavouriteLocation();
		loc.street = streetText;
		loc.city = cityText;
		// The house number is not checked and may be empty.
		loc.streetNumber = ((EditText)findViewById(R.id.manuell_hausnummer)).getEditableText().toString();
		// Add to the result intent
	    Intent result = new Intent();
	    result.putExtra(RESULT_LOCATION, loc.toXML());
		// If the user leaves with Back instead, no result is set and the caller receives
		// RESULT_CANCELED with no data.
		setResult(Activity.RESULT_OK, result);
		finish();		
	}
	
}

}
