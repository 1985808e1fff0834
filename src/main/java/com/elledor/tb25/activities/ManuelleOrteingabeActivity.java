/*
 * Lets the user type an address by hand and returns it to the calling activity. Pressing OK checks
 * that street and city are filled in. If either is empty a toast is shown and the screen stays
 * open. Otherwise the address is packed into a favourite location, serialized to XML and set as
 * the result before the activity finishes.
 */
package com.elledor.tb25.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elledor.tb25.R;
import com.elledor.tb25.Store;
import com.elledor.tb25.TaxiApplication;

/**
 * Manuelle Ortseingabe
 * 
 */
public class ManuelleOrteingabeActivity extends Activity implements View.OnClickListener
{
    /**
     * Extra key under which the address comes back as XML; the caller gets it only if it started
     * this activity for a result.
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

    @Override
    public void onClick(View v)
    {
        String street = ((EditText) findViewById(R.id.manuell_strasse)).getEditableText().toString();
        boolean adressPartMissing = street == null || street.length() == 0;
        String city = ((EditText) findViewById(R.id.manuell_ort)).getEditableText().toString();
        adressPartMissing = adressPartMissing || city == null || city.length() == 0;

        if (adressPartMissing)
        {
            Toast.makeText(this, getText(R.string.TOAST_AdressEdit_Missing), Toast.LENGTH_SHORT).show();
        }
        else {
            //todo check/set coordinates of found address
            Store.FavouriteLocation loc = new Store.FavouriteLocation();
            loc.street = street;
            loc.city = city;
            // The house number is not checked and may be an empty string.
            loc.streetNumber = ((EditText) findViewById(R.id.manuell_hausnummer)).getEditableText().toString();

            Intent result = new Intent();
            result.putExtra(RESULT_LOCATION, loc.toXML());
            setResult(RESULT_OK, result);

            finish();
        }
    }
}
