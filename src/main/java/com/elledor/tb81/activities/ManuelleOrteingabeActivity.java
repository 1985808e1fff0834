/*
 * Lets the user type a street, house number and city, and returns them to the caller as a
 * location. When OK is pressed and the street or city is empty, a short toast appears and the
 * screen stays open. Otherwise a FavouriteLocation is filled and serialized to XML. The XML goes
 * into the result intent under RESULT_LOCATION with RESULT_OK, and the activity finishes.
 */
package com.elledor.tb81.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elledor.tb81.R;
import com.elledor.tb81.Store;
import com.elledor.tb81.TaxiApplication;

public class ManuelleOrteingabeActivity extends Activity implements View.OnClickListener
{
    /**
     * Extra key under which the caller finds the location XML in the result intent.
     */
    public static final String RESULT_LOCATION = "location";

    @Override
    public void onResume()
    {
        super.onResume();
        TaxiApplication.handleTopActivityResumed(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        TaxiApplication.handleTopActivityPaused(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manuell);
        setTheme(android.R.style.Theme_Black);
        Button okBT = (Button) findViewById(R.id.manuell_ok_btn);
        okBT.setOnClickListener(this);
    }

    public void onClick(View v)
    {
        // Both fields are checked before acting, so a single toast covers either missing part.
        boolean adressPartMissing = false;
        EditText t = (EditText) findViewById(R.id.manuell_strasse);
        String street = t.getEditableText().toString();
        if (street == null || street.length() == 0)
        {
            adressPartMissing = true;
        }
        t = (EditText) findViewById(R.id.manuell_ort);
        String city = t.getEditableText().toString();

        if (city == null || city.length() == 0)
        {
        	adressPartMissing = true;
        }
        
        if (adressPartMissing)
		{
			// No result is set here, so the user can correct the input and press OK again.
			Toast.makeText(this, getText(R.string.TOAST_AdressEdit_Missing), Toast.LENGTH_SHORT).show();
		} else
		{
	        Store.FavouriteLocation loc = new Store.FavouriteLocation();
	
	        loc.street = street;
	        loc.city = city;
	
	        t = (EditText) findViewById(R.id.manuell_hausnummer);
	        // The house number is not checked and may be empty.
	        loc.streetNumber = t.getEditableText().toString();
	
	        Intent intent = new Intent();
	        intent.putExtra(RESULT_LOCATION, loc.toXML());
	        setResult(RESULT_OK, intent);
	        finish();
		}

    }
}
