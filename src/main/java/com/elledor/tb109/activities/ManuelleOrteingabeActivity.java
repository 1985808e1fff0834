/*
 * Collects a street, house number and city from a form and, when OK is pressed, returns them to
 * the calling activity as the XML of a Store.FavouriteLocation under RESULT_LOCATION with
 * RESULT_OK. Street and city are required; if either is empty a toast appears and the screen stays
 * open. Callers must start it for a result to receive the location.
 */
package com.elledor.tb109.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elledor.tb109.R;
import com.elledor.tb109.Store;
import com.elledor.tb109.TaxiApplication;

public class ManuelleOrteingabeActivity extends Activity implements View.OnClickListener {

    /**
     * Intent extra key under which the caller finds the location XML.
     */
    public static final String RESULT_LOCATION =  "location";

    @Override
	public void onResume(){	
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
		
    	// Both fields are checked before returning, so a single toast covers either or both being
    	// empty.
    	boolean adressPartMissing = false;
    	
    	String street = ((EditText)findViewById(R.id.manuell_strasse)).getEditableText().toString();
    	if (street == null || street.length() == 0) {
    		adressPartMissing = true;
    	}
    	
    	String city = ((EditText)findViewById(R.id.manuell_ort)).getEditableText().toString();
    	if (city == null || city.length() == 0) {
    		adressPartMissing = true;
    	}
    	
		if (adressPartMissing) {
			Toast.makeText(this, getText(R.string.TOAST_AdressEdit_Missing), Toast.LENGTH_SHORT).show();
	        return;
		}
    	

        Store.FavouriteLocation loc = new Store.FavouriteLocation();
    	loc.street = street;
    	loc.city = city;
    	// The house number is optional and may be an empty string.
    	loc.streetNumber = ((EditText)findViewById(R.id.manuell_hausnummer)).getEditableText().toString();

        // hand the entered location back to the caller as XML
        Intent intent = new Intent();
        intent.putExtra(RESULT_LOCATION, loc.toXML());
        setResult(RESULT_OK, intent);
        finish();
    }
}
