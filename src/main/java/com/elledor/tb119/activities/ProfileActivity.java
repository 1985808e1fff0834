/*
 * Lets the user view and edit their first name, last name and phone number, then pass them to
 * TaxiApplication for registration. Fields are filled from TaxiApplication's stored user data; the
 * back button closes the screen.
 */
package com.elledor.tb119.activities;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elledor.tb119.R;
import com.elledor.tb119.Store;
import com.elledor.tb119.TaxiApplication;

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
		Button btn = (Button) findViewById(R.id.reg_savebutton);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.reg_back);
		btn.setOnClickListener(this);
		btn.setVisibility(View.VISIBLE);
		
		// The device's phone number is read only on a fresh creation, not after a restore.
		if (savedInstanceState == null) {
			// start this activity for the first time (and not because of
			// rotating the screen etc.)

			// read phone number
			TelephonyManager mTelephonyMgr;
			mTelephonyMgr = (TelephonyManager) getSystemService(android.content.Context.TELEPHONY_SERVICE);
			String phoneNumber = mTelephonyMgr.getLine1Number();

			// write them into text view
			EditText telnrET = (EditText) findViewById(R.id.reg_telnr);
			telnrET.setText(phoneNumber);
		}
		final TaxiApplication myApplication = TaxiApplication.getInstance(ProfileActivity.this);
		final EditText nameET = (EditText) findViewById(R.id.reg_name);
		final EditText vornameET = (EditText) findViewById(R.id.reg_vorname);
		final EditText telnrET = (EditText) findViewById(R.id.reg_telnr);
		// Stored user data fills all three fields after the optional prefill, so its phone value
		// replaces the one read from the device.
		final Store.UserData ud = myApplication.getUserData(); 
		nameET.setText(ud.lastName);
        vornameET.setText(ud.foreName);
		telnrET.setText(ud.phone);
	}

	public void onClick(View v) {
		final int id = v.getId();

		if (id == R.id.reg_savebutton) {

			// read what was entered and register it
			final EditText nameET = (EditText) findViewById(R.id.reg_name);
			final EditText vornameET = (EditText) findViewById(R.id.reg_vorname);
			final EditText telnrET = (EditText) findViewById(R.id.reg_telnr);

			final TaxiApplication myApplication = TaxiApplication.getInstance(ProfileActivity.this);
			
			// A fresh UserData is built from the current field text rather than editing the stored
			// object; startRegistration receives it together with the flag true.
			final Store.UserData userData = new Store.UserData();
			userData.foreName = vornameET.getText().toString();
			userData.lastName = nameET.getText().toString();
			userData.phone = telnrET.getText().toString();

			myApplication.startRegistration(ProfileActivity.this, userData, true);
			
		} else if (id == R.id.reg_back) {
			// Leaves without saving; any edits are discarded.
			finish();
		}
	}
}
