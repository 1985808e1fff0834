/*
 * Lets the user view and edit last name, forename and phone number and passes them to
 * TaxiApplication.startRegistration. onCreate fills the fields from getUserData. On a fresh create
 * the device line number is written into the phone field first, and then the stored phone value
 * replaces it.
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

public class ProfileActivity extends Activity implements View.OnClickListener {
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

		Button saveButton = (Button) findViewById(R.id.reg_savebutton);
		saveButton.setOnClickListener(this);
		Button backButton = (Button) findViewById(R.id.reg_back);
		backButton.setOnClickListener(this);

		backButton.setVisibility(View.VISIBLE);

		// Runs only on a fresh create, not when the activity is recreated from saved state.
		if (savedInstanceState == null) {
			// Activity has just been created -> read current phone number and place it into EditText
			TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			// getLine1Number may return null, and setText then shows an empty field.
			String phoneNumber = mTelephonyMgr.getLine1Number();
			EditText telnrET = (EditText) findViewById(R.id.reg_telnr);
			telnrET.setText(phoneNumber);
		}

		//UI mit den vorhandenen Nutzerdaten befüllen
		TaxiApplication taxiAppifc = TaxiApplication.getInstance(this);
		EditText nameET = (EditText) findViewById(R.id.reg_name);
		EditText vornameET = (EditText) findViewById(R.id.reg_vorname);
		EditText telnrET = (EditText) findViewById(R.id.reg_telnr);
		
		Store.UserData ud = taxiAppifc.getUserData();

		nameET.setText(ud.lastName);
		vornameET.setText(ud.foreName);
		telnrET.setText(ud.phone);

	}

	@Override
	public void onClick(View v) {
		// Registrieren
		final int	viewId						= v.getId();
		
		if (viewId == R.id.reg_savebutton) {

			// Textinhalte vorbereiten
			EditText nameET = (EditText) findViewById(R.id.reg_name);
			EditText vornameET = (EditText) findViewById(R.id.reg_vorname);
			EditText telnrET = (EditText) findViewById(R.id.reg_telnr);

			TaxiApplication taxiAppifc = TaxiApplication.getInstance(this);
			// A new UserData is built from the current field text on every save, so empty fields
			// are passed on as empty strings.
			Store.UserData userData = new Store.UserData();
			userData.foreName 	= vornameET.getText().toString();
			userData.lastName 	= nameET.getText().toString();
			userData.phone		= telnrET.getText().toString();
			
			taxiAppifc.startRegistration(this, userData, true);
					
		} else if (viewId == R.id.reg_back) {
			// Closes the screen without saving any edits.
			finish();
		}
	}
}
