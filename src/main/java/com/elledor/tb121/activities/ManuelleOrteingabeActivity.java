/*
 * Lets the user type a street, house number and city, and returns them to the caller as a
 * FavouriteLocation. onClick requires street and city; if either is empty it shows a toast and
 * stays open. Otherwise it puts the location's XML into the result Intent under RESULT_LOCATION
 * with RESULT_OK and finishes.
 */
package com.elledor.tb121.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elledor.tb121.R;
import com.elledor.tb121.Store;
import com.elledor.tb121.TaxiApplication;

/**
 * Eingabe einer Strasse und ortselement zur ortung.
 * 
 */

public class ManuelleOrteingabeActivity extends Activity implements View.OnClickListener {

	/**
	 * Extra key under which the caller finds the location XML in the returned Intent.
	 */
	public static final String RESULT_LOCATION = "location";

 // Activity lifecycle  
    @Override  
    public void onResume() {  
            super.onResume();  
            TaxiApplication.handleTopActivityResumed(this); 
    } 
    
    // Activity lifecycle  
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
    
    
    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
	@Override
	public void onClick(View v) {
		// Adresseingabe überprüfen
		final boolean[] missing = { false };
		String strasse = ((EditText)findViewById(R.id.manuell_strasse)).getEditableText().toString();
		if (strasse == null || strasse.length() == 0) { missing[0] = true; }

		String ort = ((EditText)findViewById(R.id.manuell_ort)).getEditableText().toString();
		if (ort == null || ort.length() == 0) { missing[0] = true; }

		// A missing street or city only shows the toast; the screen stays open for correction.
		if (missing[0]) {
			Toast tt = Toast.makeText(this, getText(R.string.TOAST_AdressEdit_Missing), Toast.LENGTH_SHORT);
			tt.show();
		} else {
			Store.FavouriteLocation loc = new Store.FavouriteLocation();
			loc.street = strasse;
			loc.city = ort;
			// The house number is optional and is stored even when empty.
			loc.streetNumber = ((EditText) findViewById(R.id.manuell_hausnummer)).getEditableText().toString();
			
			// über intent ergebnis übergeben
			Intent result = new Intent();
			result.putExtra(ManuelleOrteingabeActivity.RESULT_LOCATION, loc.toXML());
			// The result is set before finish so the caller receives it in onActivityResult.
			setResult(RESULT_OK, result);
			this.finish();
		}
	}
}
