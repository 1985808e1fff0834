/*
 * Shows a registration form, pre-fills the phone field from the device's line number on a fresh
 * start, and on save packs forename, last name and phone into a Store.UserData that goes to
 * TaxiApplication.startRegistration. Each resume and pause is reported to TaxiApplication.
 */
package com.elledor.tb118.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elledor.tb118.R;
import com.elledor.tb118.Store;
import com.elledor.tb118.TaxiApplication;

public class RegistrationActivity extends Activity implements android.view.View.OnClickListener {

	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}

	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}

	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.registration);
		setTheme(android.R.style.Theme_Black);

		Button regButton = (Button)findViewById(R.id.reg_savebutton);
		regButton.setOnClickListener(this);
		
		// Only on a fresh start: after recreation the EditText restores its own text, and reading
		// the number again would overwrite what the user typed.
		if (savedInstanceState == null)
		{
			// Wenn es die erste Instanz ist tele nr auslesen
			TelephonyManager mTelephonyMgr;
			mTelephonyMgr = (TelephonyManager)
			this.getSystemService(Context.TELEPHONY_SERVICE);
			
			String phoneNumber = mTelephonyMgr.getLine1Number();
			EditText telnrET = (EditText)findViewById(R.id.reg_telnr);
			telnrET.setText(phoneNumber);
		}

		Button backButton = (Button)findViewById(R.id.reg_back);
		// This screen offers no back button, so it is hidden but keeps its layout space.
		backButton.setVisibility(Button.INVISIBLE);

	}

	/**
	 * Only the save button is wired to this listener, so the clicked view is not checked. The
	 * field texts are taken as they are, without any check for empty input.
	 */
	public void onClick(View v)
	{
		EditText nameET = (EditText)findViewById(R.id.reg_name);
		EditText vornameET = (EditText)findViewById(R.id.reg_vorname);
		EditText telnrET = (EditText)findViewById(R.id.reg_telnr);

		final TaxiApplication myApplication = TaxiApplication.getInstance(this);
		Store.UserData userData = new Store.UserData();
		userData.foreName = vornameET.getText().toString();
		userData.lastName = nameET.getText().toString();
		userData.phone = telnrET.getText().toString();
		myApplication.startRegistration(this, userData, false);
	}
}
