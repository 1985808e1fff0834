/*
 * Collects a manually typed address and hands it back to the activity that started this one for a
 * result. Pressing OK requires street and city to be non-empty. If either is empty, a toast is
 * shown and the screen stays open. Otherwise the street, city and house number are put into a
 * Store.FavouriteLocation, returned as XML under RESULT_LOCATION with RESULT_OK, and the activity
 * finishes.
 */
package com.elledor.tb22.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elledor.tb22.R;
import com.elledor.tb22.Store;
import com.elledor.tb22.TaxiApplication;

/**
 * Activity für Eingabe von Ort und Adresse.
 * Eingaben werden als FavouriteLocation Objekt zurückgegeben.
 */
public class ManuelleOrteingabeActivity extends Activity implements View.OnClickListener
{
  /**
   * Extra key of the result intent; its value is a FavouriteLocation XML string, not the object.
   */
  public static final String RESULT_LOCATION = "location";
  
  /* (non-Javadoc)
   * @see android.app.Activity#onResume()
   */
  @Override
  public void onResume()
  {
    super.onResume();
    TaxiApplication.handleTopActivityResumed(this);
  }


  /* (non-Javadoc)
   * @see android.app.Activity#onPause()
   */
  @Override
  public void onPause()
  {
    super.onPause();
    TaxiApplication.handleTopActivityPaused(this);
  }


  /* (non-Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.manuell);
    setTheme(android.R.style.Theme_Black);

    Button okBT = (Button)findViewById(R.id.manuell_ok_btn);
    okBT.setOnClickListener(this);
  }

  
  public void onClick(View v)
  {
    boolean adressPartMissing = false;
    
    // check if street is set
    String t = ((EditText)findViewById(R.id.manuell_strasse)).getEditableText().toString();
    
    if(t == null || t.length() == 0)
    {
      adressPartMissing = true;
    }

    // check if city is set
    t = ((EditText)findViewById(R.id.manuell_ort)).getEditableText().toString();
    
    if(t == null || t.length() == 0)
    {
      adressPartMissing = true;
    }

    // Both fields are checked before the flag is read, so a single toast covers one or both gaps.
    if(adressPartMissing == true)
    {
      Toast.makeText(this, getText(R.string.TOAST_AdressEdit_Missing), Toast.LENGTH_SHORT).show();
    }
    else
    {
      Store.FavouriteLocation favouriteLocation = new Store.FavouriteLocation();

      t = ((EditText)findViewById(R.id.manuell_strasse)).getEditableText().toString();
      favouriteLocation.street = t;

      t = ((EditText)findViewById(R.id.manuell_ort)).getEditableText().toString();
      favouriteLocation.city = t;

      t = ((EditText)findViewById(R.id.manuell_hausnummer)).getEditableText().toString();
      // The house number is not validated and may be an empty string.
      favouriteLocation.streetNumber = t;

      Intent result = new Intent();
      result.putExtra(RESULT_LOCATION, favouriteLocation.toXML());
      // The result is only delivered if the caller used startActivityForResult.
      setResult(RESULT_OK, result);
      finish();
    }
  }
}
