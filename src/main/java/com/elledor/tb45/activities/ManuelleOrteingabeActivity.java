/*
 * Lets the user type a street, house number and city by hand and returns them to the calling
 * activity. Tapping OK checks that street and city are filled and shows a short toast if either is
 * empty. Otherwise it packs the fields into a Store.FavouriteLocation, serialises it with toXML,
 * returns it as a RESULT_OK result and finishes.
 */
package com.elledor.tb45.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elledor.tb45.R;
import com.elledor.tb45.Store;
import com.elledor.tb45.TaxiApplication;

public class ManuelleOrteingabeActivity extends Activity implements View.OnClickListener
{
    /**
     * Extra key under which the caller finds the location XML in the result Intent.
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
        Button okBT = (Button)findViewById(R.id.manuell_ok_btn);
        // onClick is the only place that sets a result, so leaving any other way delivers no
        // location.
        okBT.setOnClickListener(this);
    }

    public void onClick(View v)
    {

        // Both checks run before the flag is read, so one toast covers a missing street, a missing
        // city or both.
        boolean adressPartMissing = false;
        String street = ((EditText)findViewById(R.id.manuell_strasse)).getEditableText().toString();

        if((street == null) || ( street.length() == 0 ) )
            {
            adressPartMissing = true;
            }

        String city = ((EditText)findViewById(R.id.manuell_ort)).getEditableText().toString();
        if((city == null) || ( city.length() == 0 ) )
            {
            adressPartMissing = true;
            }

        if(adressPartMissing)
            {
            /*
             * Gib dem Benutzer einen Hinweis, dass ihm etwas an der Adresse fehlt.
             */
            Toast.makeText(this, getText(R.string.TOAST_AdressEdit_Missing), Toast.LENGTH_SHORT).show();
            }
        else
            {
            /*
             * Leite das Ergebnis an die Parent Activity weiter
             */
            Store.FavouriteLocation loc = new Store.FavouriteLocation();
            loc.street = street;
            loc.city = city;
            // The house number is not checked and may be an empty string.
            loc.streetNumber = ((EditText)findViewById(R.id.manuell_hausnummer)).getEditableText().toString();

            Intent result = new Intent();
            result.putExtra(RESULT_LOCATION,loc.toXML());
            setResult(Activity.RESULT_OK,result);
            finish();
            }
    }
}
