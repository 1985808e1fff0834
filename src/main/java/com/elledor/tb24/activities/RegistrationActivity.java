/*
 * Collects a last name, first name and phone number from the registration layout and, when the
 * save button is pressed, passes them to TaxiApplication.startRegistration as a Store.UserData. On
 * a fresh start the phone field is filled in from the telephony service, and resume and pause are
 * reported to TaxiApplication.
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

public class RegistrationActivity extends Activity implements View.OnClickListener {

	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);

	}

	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}

	/**
	 * Called when the activity is first created.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);

		setTheme(android.R.style.Theme_Black);

		Button regButton = (Button) findViewById(R.id.reg_savebutton);
		regButton.setOnClickListener(this);

		// Only on a fresh start: after the activity is recreated, the field keeps what the user
		// typed, so the device number must not overwrite it.
		if (savedInstanceState == null) {

			TelephonyManager mTelephonyMgr;
			mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String phoneNumber = mTelephonyMgr.getLine1Number();
			EditText telnrET = (EditText) findViewById(R.id.reg_telnr);
			telnrET.setText(phoneNumber);

		}

		// The layout's back button is hidden, so saving is the only action on this screen.
		Button regBackButton = (Button) findViewById(R.id.reg_back);
		regBackButton.setVisibility(View.INVISIBLE);

	}

	public void onClick(View v) {

		EditText nameET = (EditText) findViewById(R.id.reg_name);
		EditText vornameET = (EditText) findViewById(R.id.reg_vorname);
		EditText telnrET = (EditText) findViewById(R.id.reg_telnr);

		TaxiApplication myApplication = TaxiApplication.getInstance(this);

		// The fields are copied as typed, empty strings included, and nothing is validated before
		// startRegistration.
		Store.UserData ud = new Store.UserData();
		ud.foreName = vornameET.getText().toString();
		ud.lastName = nameET.getText().toString();
		ud.phone = telnrET.getText().toString();


		myApplication.startRegistration(this, ud, false);

	}

}
