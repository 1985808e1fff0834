/*
 * Shows the registration form and submits it. On a fresh start the phone field is pre-filled from
 * the device's line number. The save button reads the last-name, first-name and phone fields into
 * a Store.UserData and passes it to TaxiApplication.startRegistration. Resume and pause are
 * reported to TaxiApplication.
 */
package com.elledor.tb32.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elledor.tb32.R;
import com.elledor.tb32.Store;
import com.elledor.tb32.TaxiApplication;

public class RegistrationActivity extends Activity implements View.OnClickListener {
	
	@Override
	public void onResume() {
	    super.onResume();  // Always call the superclass method first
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
		setContentView(R.layout.registration);
		setTheme(android.R.style.Theme_Black );

		Button regButton = (Button)findViewById(R.id.reg_savebutton);
		regButton.setOnClickListener(this);

		// Only on a fresh start, because after recreation the EditText restores its own text, and
		// reading the line number again would overwrite what the user typed.
		if (savedInstanceState == null) {
			
			TelephonyManager  mTelephonyMgr; 
		    String phoneNumber; 

			mTelephonyMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		    // getLine1Number can return null or an empty string when the SIM does not expose the
		    // number, and setText then leaves the field empty.
		    phoneNumber=mTelephonyMgr.getLine1Number();

			EditText telnrET = (EditText)findViewById(R.id.reg_telnr);			
			telnrET.setText(phoneNumber);
		}
        Button backButton = (Button) findViewById(R.id.reg_back);
        // INVISIBLE rather than GONE, so the hidden back button still takes its space in the
        // layout.
        backButton.setVisibility(View.INVISIBLE);
		
	}
	
	
	@Override
	public void onClick(View v) {
		EditText nameET = (EditText)findViewById(R.id.reg_name);
		EditText vornameET = (EditText)findViewById(R.id.reg_vorname);
		EditText telnrET = (EditText)findViewById(R.id.reg_telnr);
		TaxiApplication myApplication = TaxiApplication.getInstance(this);

		// fill the store...
		Store.UserData userData = new Store.UserData();
		// Field text is taken as typed, with no trimming or validation, so empty fields are passed
		// on as empty strings.
		userData.foreName = vornameET.getText().toString();
		userData.lastName = nameET.getText().toString();
		userData.phone = telnrET.getText().toString();

		// and let's register...
		myApplication.startRegistration(this, userData, false);
	}
}
