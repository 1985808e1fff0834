/*
 * Collects a street, a house number and a city that the user types in, and returns them to the
 * caller as a FavouriteLocation serialized to XML under RESULT_LOCATION. Street and city are
 * required; the house number may be left empty.
 */
package com.elledor.tb83.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elledor.tb83.R;
import com.elledor.tb83.Store;
import com.elledor.tb83.TaxiApplication;

public class ManuelleOrteingabeActivity extends Activity implements View.OnClickListener {
	/**
	 * Result extra key under which the caller finds the location XML.
	 */
	public static final String RESULT_LOCATION="location";
	@Override
	public void onResume(){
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
		Button okBT=(Button)findViewById(R.id.manuell_ok_btn);
		okBT.setOnClickListener(this);
	}
	
	public void onClick(View v) {
		// Both required fields are checked before acting, so one toast covers either or both being
		// empty.
		boolean adressPartMissing=false;
		String street = ((EditText)findViewById(R.id.manuell_strasse)).getEditableText().toString();
		if(street==null||street.length()==0) adressPartMissing=true;
		String city = ((EditText)findViewById(R.id.manuell_ort)).getEditableText().toString();
		if(city==null||city.length()==0) adressPartMissing=true;
		if(adressPartMissing){
			Toast.makeText(this, getText(R.string.TOAST_AdressEdit_Missing), Toast.LENGTH_SHORT).show();
		}else{
			Store.FavouriteLocation loc =new Store.FavouriteLocation();
			loc.street=street;
			loc.city=city;
			// The house number is taken without any check, so an empty string is passed on as it
			// is.
			loc.streetNumber = ((EditText)findViewById(R.id.manuell_hausnummer)).getEditableText().toString();
			Intent result = new Intent();
			result.putExtra(RESULT_LOCATION, loc.toXML());
			// RESULT_OK with this intent, followed by finish, delivers the location to the
			// caller's onActivityResult.
			setResult(RESULT_OK,result);
			finish();
		}
		
	}
}
