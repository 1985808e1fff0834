/*
 * Shows a registration form for first name, last name and phone number and hands the entered
 * values to TaxiApplication.startRegistration when the save button is pressed. The phone field is
 * prefilled from the device's line number only on a fresh start, and resume and pause are reported
 * to TaxiApplication like the other screens.
 */
package com.elledor.tb54.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elledor.tb54.R;
import com.elledor.tb54.Store;
import com.elledor.tb54.TaxiApplication;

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

		Button regButton = (Button) findViewById(R.id.reg_savebutton);
		regButton.setOnClickListener(this);
		
		// A restored instance skips this so text the user already typed, which EditText restores
		// itself, is not overwritten by the device number.
		if (savedInstanceState == null) {
			TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
			// This can be null or empty depending on the SIM, in which case the field starts
			// blank.
			String phoneNumber = mTelephonyMgr.getLine1Number();		
			EditText telnrET = (EditText) findViewById(R.id.reg_telnr);
			telnrET.setText(phoneNumber);
		}
		
		Button backButton = (Button) findViewById(R.id.reg_back);
		// INVISIBLE hides the back button but keeps its space in the layout, unlike GONE.
		backButton.setVisibility(View.INVISIBLE);
		
	}

	/**
	 * Only the save button uses this listener, so the clicked view is not checked.
	 */
	public void onClick(View v) {
		EditText nameET = (EditText) findViewById(R.id.reg_name);
		EditText vornameET = (EditText) findViewById(R.id.reg_vorname);
		EditText telnrET = (EditText) findViewById(R.id.reg_telnr);
		
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		Store.UserData userData = new Store.UserData();
		
		// The "vorname" field holds the first name and "name" the last name.
		userData.foreName = vornameET.getText().toString();
		userData.lastName = nameET.getText().toString();
		userData.phone =telnrET.getText().toString();
		myApplication.startRegistration(this, userData, false);
	}
}
