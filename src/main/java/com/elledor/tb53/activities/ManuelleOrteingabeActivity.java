/*
 * Form for typing an address by hand and returning it to the caller. A tap on the OK button checks
 * that street and city are filled in. If so, it packs them with the house number into a
 * FavouriteLocation, returns its XML under RESULT_LOCATION with RESULT_OK, and finishes. Otherwise
 * it shows a toast and stays open.
 */
package com.elledor.tb53.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elledor.tb53.R;
import com.elledor.tb53.Store;
import com.elledor.tb53.TaxiApplication;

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

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		
			super.onCreate(savedInstanceState);
			setContentView(R.layout.manuell);
			setTheme(android.R.style.Theme_Black);
			Button bt=(Button)findViewById(R.id.manuell_ok_btn);
			bt.setOnClickListener(this);
		}
	
	
	@Override
	public void onClick(View v) {
		
		// Only street and city are required; an empty house number is accepted.
		boolean adressPartMissing=false;
		String strasse=((EditText)findViewById(R.id.manuell_strasse)).getEditableText().toString();
		if(strasse==null||strasse.length()==0)
			adressPartMissing=true;
		String city=((EditText)findViewById(R.id.manuell_ort)).getEditableText().toString();
		if(city==null||city.length()==0)
			adressPartMissing=true;
		if(adressPartMissing){
			Toast.makeText(this, this.getText(R.string.TOAST_AdressEdit_Missing), Toast.LENGTH_SHORT).show();
		}else{
			Store.FavouriteLocation addr=new Store.FavouriteLocation();
			addr.street = strasse;
			addr.city = city ;
			addr.streetNumber = ((EditText)findViewById(R.id.manuell_hausnummer)).getEditableText().toString();
			Intent in=new Intent();
			// The caller reads the address back from this extra as XML text.
			in.putExtra(RESULT_LOCATION,addr.toXML());
			setResult(RESULT_OK,in);
			finish();
		}
	}

	public static final String RESULT_LOCATION="location"; 
}
