/*
 * Shows a registration form for surname, forename and telephone number. When the screen is first
 * built, it pre-fills the number from the device's line number and hides the back button. Pressing
 * save copies the three fields into a Store.UserData and passes it to the shared TaxiApplication
 * instance, which carries on the registration. Resume and pause are reported to TaxiApplication so
 * it can track which activity is on top.
 */
package com.elledor.tb50.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elledor.tb50.R;
import com.elledor.tb50.Store;
import com.elledor.tb50.TaxiApplication;

public class RegistrationActivity extends Activity implements View.OnClickListener{

	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}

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

		// We only need to pre-fill values when first created
		if (savedInstanceState == null) {
			// Skipping this on a restored instance keeps the text the user already typed, which
			// the framework restores into the EditText, from being replaced by the line number
			// again.
			TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 

			// We try and pre-fill the Telephone Number
			String phoneNumber = mTelephonyMgr.getLine1Number();
			EditText telnrET = (EditText) findViewById(R.id.reg_telnr);
			telnrET.setText( phoneNumber);	
		}

		// Hide the "Zurueck button"
		Button	backBT = (Button)findViewById(R.id.reg_back);	
		backBT.setVisibility(View.INVISIBLE);	
	}

	public void onClick(View v) {
		EditText nameET = (EditText) findViewById(R.id.reg_name);
		EditText vornameET = (EditText) findViewById(R.id.reg_vorname);
		EditText telnrET = (EditText) findViewById(R.id.reg_telnr);

		TaxiApplication myApplication = TaxiApplication.getInstance(this);

		Store.UserData userData = new Store.UserData();	

		userData.foreName = vornameET.getText().toString();
		userData.lastName = nameET.getText().toString();
		userData.phone = telnrET.getText().toString();
		myApplication.startRegistration(this, userData, false);
	}

}
