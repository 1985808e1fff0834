/*
 * Registration form. On a fresh start it pre-fills the phone field with the number the telephony
 * service reports for the device. The save button copies the surname, first name and phone fields
 * into a Store.UserData and hands it to TaxiApplication.startRegistration. The resume and pause
 * hooks report this screen to TaxiApplication while it is in front.
 */
package com.elledor.tb81.activities;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elledor.tb81.R;
import com.elledor.tb81.Store;
import com.elledor.tb81.TaxiApplication;

public class RegistrationActivity extends Activity implements View.OnClickListener {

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

		final Button regButton = (Button) findViewById(R.id.reg_savebutton);
		regButton.setOnClickListener(this);

		// Runs only on a first creation. After a recreation the field keeps the text the framework
		// restored, so a number the user edited is not replaced by the device number.
		if (savedInstanceState == null)	{
			TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE); 
			String phoneNumber = mTelephonyMgr.getLine1Number();

			EditText telnrET = (EditText)findViewById(R.id.reg_telnr);
			telnrET.setText(phoneNumber);
		}

		final Button backbutton = (Button) findViewById(R.id.reg_back);
		// INVISIBLE, unlike GONE, hides the button but keeps its space in the layout.
		backbutton.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v){
		EditText nameET = (EditText)findViewById(R.id.reg_name);
		EditText vornameET = (EditText)findViewById(R.id.reg_vorname);
		EditText telnrET = (EditText)findViewById(R.id.reg_telnr);

		TaxiApplication myApplication = TaxiApplication.getInstance(RegistrationActivity.this);
		Store.UserData userData = new Store.UserData();
		userData.foreName = vornameET.getText().toString();
		userData.lastName = nameET.getText().toString();
		userData.phone = telnrET.getText().toString();

		// Field text is passed exactly as typed, untrimmed, and the false flag is passed through
		// unchanged.
		myApplication.startRegistration(this, userData, false);
	}
}
