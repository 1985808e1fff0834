/*
 * Lets the user edit name, first name and phone number and submits them for registration. onCreate
 * fills the fields from the stored TaxiApplication user data; the save button builds a new
 * UserData from the fields and hands it to TaxiApplication.startRegistration. The back button
 * closes the screen, and resume and pause are reported to TaxiApplication like the other screens.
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

public class ProfileActivity extends Activity implements View.OnClickListener
{

	@Override
	public void onResume()
	{
		super.onResume();

		TaxiApplication.handleTopActivityResumed(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		TaxiApplication.handleTopActivityPaused(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.registration);
		setTheme(android.R.style.Theme_Black);

		Button saveButton = (Button) findViewById(R.id.reg_savebutton);
		saveButton.setOnClickListener(this);

		Button backButton = (Button) findViewById(R.id.reg_back);
		backButton.setOnClickListener(this);
		// The back button is forced visible on this screen.
		backButton.setVisibility(View.VISIBLE);

		// The device line number is read only on a fresh creation. The stored user data written
		// just below replaces it in the phone field anyway.
		if ( savedInstanceState == null)
		{
			// Telefonnummer des Geräts in das Telefonfeld eintragen
			TelephonyManager mTelephonyMgr;
			mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String phoneNumber = mTelephonyMgr.getLine1Number();
			EditText telNrEdit = (EditText) findViewById(R.id.reg_telnr);
			telNrEdit.setText(phoneNumber);
		}

		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		EditText nameEdit = (EditText) findViewById(R.id.reg_name);
		EditText vornameEdit = (EditText) findViewById(R.id.reg_vorname);
		EditText telNrEdit = (EditText) findViewById(R.id.reg_telnr);
		// Stored values are written last, so they override the prefilled phone number.
		Store.UserData userData = myApplication.getUserData();
		nameEdit.setText(userData.lastName);
		vornameEdit.setText(userData.foreName);
		telNrEdit.setText(userData.phone);
	}

	@Override
	public void onClick(View v)
	{
		if ( v.getId() == R.id.reg_savebutton)
		{
			EditText nameEdit = (EditText) findViewById(R.id.reg_name);
			EditText vornameEdit = (EditText) findViewById(R.id.reg_vorname);
			EditText telNrEdit = (EditText) findViewById(R.id.reg_telnr);

			final TaxiApplication myApplication = TaxiApplication.getInstance(this);

			// A fresh UserData is built from the current field text; no field is checked before
			// submitting.
			Store.UserData userData = new Store.UserData();
			userData.foreName = vornameEdit.getText().toString();
			userData.lastName = nameEdit.getText().toString();
			userData.phone = telNrEdit.getText().toString();

			// Registration is handed to TaxiApplication with this activity and the flag true; this
			// screen stays open afterwards.
			myApplication.startRegistration(this, userData, true);
		}
		else if ( v.getId() == R.id.reg_back)
		{
			finish();
		}

	}
}
