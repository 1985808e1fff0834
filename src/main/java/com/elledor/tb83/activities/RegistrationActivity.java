/*
 * Collects the user's first name, last name and phone number and passes them as a Store.UserData
 * to TaxiApplication.startRegistration. On a fresh start the phone field is pre-filled with the
 * number the TelephonyManager reports for the device. The resume and pause hooks report this
 * screen to TaxiApplication as the top activity.
 */
package com.elledor.tb83.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elledor.tb83.R;
import com.elledor.tb83.Store;
import com.elledor.tb83.TaxiApplication;

public class RegistrationActivity extends Activity implements View.OnClickListener{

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

		setContentView(R.layout.registration);
		setTheme(android.R.style.Theme_Black);
		
		Button regButton = (Button)findViewById(R.id.reg_savebutton);
		regButton.setOnClickListener(this);
				
//		Telefonnummer automatisch eintragen
		if(savedInstanceState==null)
		{
			 // Pre-filling only happens when there is no saved state, so a recreated screen does
			 // not overwrite the field with the device number again.
			 TelephonyManager mTelephonyMgr;
			 mTelephonyMgr = (TelephonyManager)
			 getSystemService(Context.TELEPHONY_SERVICE); 
			 String phoneNumber = mTelephonyMgr.getLine1Number();
			 EditText telnrET=(EditText)findViewById(R.id.reg_telnr);
		 telnrET.setText(phoneNumber);
		}
		
		Button backBtn = (Button)findViewById(R.id.reg_back);
		// The back button from the shared layout is hidden on this screen.
		backBtn.setVisibility(View.INVISIBLE);
	}
	
	public void onClick(View v)
	{
		EditText nameET=(EditText)findViewById(R.id.reg_name);
	    EditText vornameET=(EditText)findViewById(R.id.reg_vorname);
	    EditText telnrET=(EditText)findViewById(R.id.reg_telnr);
	    
	    TaxiApplication myApplication = TaxiApplication.getInstance(this);
	    
	    // The field values are copied exactly as typed, and no check for empty input happens here.
	    Store.UserData userData = new Store.UserData();
	    userData.foreName  =vornameET.getText().toString();
	    userData.lastName  =nameET.getText().toString();
	    userData.phone = telnrET.getText().toString();
	    
	    myApplication.startRegistration(this, userData, false);
	}
	
}
