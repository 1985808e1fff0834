/*
 * Shows the registration layout as an editable profile, pre-filled from TaxiApplication's stored
 * user data. On save it builds a new Store.UserData from the three fields and hands it to
 * startRegistration; the back button just finishes the activity.
 */
package com.elledor.tb32.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elledor.tb32.R;
import com.elledor.tb32.Store;
import com.elledor.tb32.TaxiApplication;

public class ProfileActivity extends Activity implements View.OnClickListener {
	
	@Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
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
		
		Button savebutton = (Button) findViewById(R.id.reg_savebutton);
		savebutton.setOnClickListener(this);
		
		// Back Button
		Button btnBack = (Button) findViewById(R.id.reg_back);
		btnBack.setOnClickListener(this);
		btnBack.setVisibility(View.VISIBLE);		

		// On a fresh creation the phone field is first filled with the device's line number, which
		// may be null or empty; the stored phone set further down replaces it either way.
		if (savedInstanceState == null) {
			TelephonyManager mTelephonyMgr;
			mTelephonyMgr = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			String phoneNumber = mTelephonyMgr.getLine1Number();
			EditText telnrET = (EditText) findViewById(R.id.reg_telnr);
			telnrET.setText(phoneNumber);
		}

		TaxiApplication myApplication = TaxiApplication
				.getInstance(this);

		EditText nameET = (EditText) findViewById(R.id.reg_name);
		EditText vornameET = (EditText) findViewById(R.id.reg_vorname);
		EditText telnrET = (EditText) findViewById(R.id.reg_telnr);

		// Name, first name and phone come from the application's stored user data each time the
		// activity is created.
		Store.UserData ud = myApplication.getUserData();

		nameET.setText(ud.lastName);
		vornameET.setText(ud.foreName);
		telnrET.setText(ud.phone);


	}

	/*
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {
		// A new UserData is built from the current field texts rather than changing the stored
		// object, and the activity stays open after startRegistration.
		if (v.getId() == R.id.reg_savebutton) {
			EditText nameET = (EditText) findViewById(R.id.reg_name);
			EditText vornameET = (EditText) findViewById(R.id.reg_vorname);
			EditText telnrET = (EditText) findViewById(R.id.reg_telnr);

			TaxiApplication myApplication = TaxiApplication
					.getInstance(this);
			Store.UserData userData = new Store.UserData();
			userData.foreName = vornameET.getText().toString();
			userData.lastName = nameET.getText().toString();
			userData.phone = telnrET.getText().toString();
			myApplication.startRegistration(this, userData, true);

		} else if (v.getId() == R.id.reg_back) {
			finish();
		}
	}	
}
