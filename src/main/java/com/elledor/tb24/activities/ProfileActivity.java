/*
 * Shows and edits the user's profile: last name, first name and phone number. On a fresh create
 * the phone field is prefilled with the device line number, after which all three fields are
 * filled from the stored user data. Save passes the entered values to
 * TaxiApplication.startRegistration, and back closes the screen.
 */
package com.elledor.tb24.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elledor.tb24.R;
import com.elledor.tb24.Store;
import com.elledor.tb24.TaxiApplication;

public class ProfileActivity extends Activity implements
		View.OnClickListener {


	@Override
	public void onResume() {
		super.onResume();
		// Trage die letzte aktive Activity ein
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
		backButton.setVisibility(Button.VISIBLE);
		
		/**
		 * Nur einmal beim Erstellen: Benutze TelephonyManager, um Nummer zu prüfen
		 */
		if(savedInstanceState==null) {
			// Check Phone Number
			TelephonyManager mTelephonyMgr;
			// getLine1Number may return null or empty when the SIM does not provide a number; the
			// stored phone set a few lines below overwrites this value anyway.
			mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 

			String phoneNumber = mTelephonyMgr.getLine1Number();
			EditText telnrET = (EditText) findViewById(R.id.reg_telnr);
			telnrET.setText(phoneNumber);
		}
		
		// Aktuelle UserDaten anzeigen
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		EditText nameET = (EditText) findViewById(R.id.reg_name);
		EditText vornameET = (EditText) findViewById(R.id.reg_vorname);
		EditText telnrET = (EditText) findViewById(R.id.reg_telnr);
		// Stored user data fills all three fields on every create, replacing the line number
		// written above.
		Store.UserData ud=myApplication.getUserData();
		
		nameET.setText(ud.lastName);
		vornameET.setText(ud.foreName);
		telnrET.setText(ud.phone);
	}

	public void onClick(View v) {

		// Wenn der Save-Button gedrueckt wurde
		if (v.getId() == R.id.reg_savebutton) {
			// Get Input Fields
			EditText nameET = (EditText) findViewById(R.id.reg_name);
			EditText vornameET = (EditText) findViewById(R.id.reg_vorname);
			EditText telnrET = (EditText) findViewById(R.id.reg_telnr);

			TaxiApplication myApplication = TaxiApplication.getInstance(this);
			
			// A new UserData object is built from the fields exactly as typed; an empty field
			// becomes an empty string.
			Store.UserData userData = new Store.UserData();
			
			userData.foreName = vornameET.getText().toString();
			userData.lastName = nameET.getText().toString();
			userData.phone = telnrET.getText().toString();

			// RegistrationProfileUpdate
			myApplication.startRegistration(this,userData,true);
		}
		// Back-Button
		else if (v.getId() == R.id.reg_back) {
			// Closes the screen without saving, so any unsaved edits are discarded.
			finish();
		}
	}
}
