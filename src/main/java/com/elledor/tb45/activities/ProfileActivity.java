/*
 * Lets the user view and edit their profile: last name, first name and phone number. On create,
 * the fields are filled from the UserData held by TaxiApplication. Save builds a new UserData from
 * the fields and passes it to startRegistration. Back just closes the screen.
 */
package com.elledor.tb45.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elledor.tb45.R;
import com.elledor.tb45.Store;
import com.elledor.tb45.TaxiApplication;

public class ProfileActivity extends Activity implements View.OnClickListener {

	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}

	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}

	/******************************************
	 * OnCreate
	 ******************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);
		setTheme(android.R.style.Theme_Black);

		((Button) findViewById(R.id.reg_savebutton)).setOnClickListener(this);

		Button backButton = (Button) findViewById(R.id.reg_back);
		backButton.setOnClickListener(this);
		// The back button is made visible here because this screen is reached from the overview
		// and can be left.
		backButton.setVisibility(View.VISIBLE);

		// On a fresh launch the field is pre-filled with the device's own number; a later line
		// fills it from the stored profile and replaces this value.
		if (savedInstanceState == null) {
			// Phone Number auslesen
			TelephonyManager mTelephonyMgr;
			mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String phoneNumber = mTelephonyMgr.getLine1Number();
			EditText telnrET = (EditText) findViewById(R.id.reg_telnr);
			telnrET.setText(phoneNumber);
		}

		TaxiApplication myApplication = TaxiApplication.getInstance(this);

		// Profil eintragen
		EditText nameET = (EditText) findViewById(R.id.reg_name);
		EditText vornameET = (EditText) findViewById(R.id.reg_vorname);
		EditText telnrET = (EditText) findViewById(R.id.reg_telnr);

		// These values are written on every create. On a recreation, the restored EditText state
		// is applied after onCreate, so unsaved edits survive a rotation.
		Store.UserData ud = myApplication.getUserData();

		nameET.setText(ud.lastName);
		vornameET.setText(ud.foreName);
		telnrET.setText(ud.phone);

	}

	public void onClick(View v) {

		int id = v.getId();

		if (id == R.id.reg_savebutton) {
			EditText nameET = (EditText) findViewById(R.id.reg_name);
			EditText vornameET = (EditText) findViewById(R.id.reg_vorname);
			EditText telnrET = (EditText) findViewById(R.id.reg_telnr);

			TaxiApplication myApplication = TaxiApplication.getInstance(this);

			// A fresh object is built from the current field texts, so empty fields are passed on
			// as empty strings.
			Store.UserData userData = new Store.UserData();
			userData.foreName = vornameET.getText().toString();
			userData.lastName = nameET.getText().toString();
			userData.phone = telnrET.getText().toString();

			myApplication.startRegistration(this, userData, true);
		} else if (id == R.id.reg_back) {
			finish();
		}

	}
}
