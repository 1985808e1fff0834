/*
 * Collects a manually typed address and returns it to the caller as an XML string. The OK button
 * requires street and city and shows a toast if either is empty; otherwise it builds a
 * Store.FavouriteLocation, puts its XML under RESULT_LOCATION and finishes with RESULT_OK.
 */
package com.elledor.tb3.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elledor.tb3.R;
import com.elledor.tb3.Store;
import com.elledor.tb3.TaxiApplication;

public class ManuelleOrteingabeActivity extends Activity implements View.OnClickListener{
    /**
     * Extra key under which callers find the location XML in the result intent.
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
        
        Button okBT = (Button)findViewById(R.id.manuell_ok_btn);
        okBT.setOnClickListener(this);
    }
    
    public void onClick(View v) {
        // Only the length is tested, so text made of spaces counts as present.
        boolean adressPartMissing = false;
        String street = ((EditText)findViewById(R.id.manuell_strasse)).getEditableText().toString();
        if ( street == null || street.length() == 0) {
            adressPartMissing = true;
        }
        String city = ((EditText)findViewById(R.id.manuell_ort)).getEditableText().toString();
        if ( city == null || city.length() == 0) {
            adressPartMissing = true;
        }
        
        if ( adressPartMissing ) {
            Toast.makeText( this, getText( R.string.TOAST_AdressEdit_Missing ), Toast.LENGTH_SHORT).show();
        }
        else {
            Store.FavouriteLocation loc = new Store.FavouriteLocation();
            loc.street = street;
            loc.city = city;
            // The house number is optional and may be empty.
            loc.streetNumber = ((EditText)findViewById(R.id.manuell_hausnummer)).getEditableText().toString();

            Intent result = new Intent();
            result.putExtra( RESULT_LOCATION, loc.toXML());
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }
}
