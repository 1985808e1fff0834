/*
 * Lets the user view and edit the name, forename and phone number that TaxiApplication keeps, then
 * send them for registration. onCreate fills the three fields, first with the device line number
 * on a fresh start and then with the stored user data. The save button reads the fields back into
 * a new UserData, and the back button, made visible here, only closes the screen.
 */
package com.elledor.tb28.activities;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elledor.tb28.R;
import com.elledor.tb28.Store;
import com.elledor.tb28.TaxiApplication;

public class ProfileActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Resume and pause are reported to the application, as in the other activities.
	 */
	public void onResume() {				
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}

	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.registration);
		setTheme(android.R.style.Theme_Black);
		
		Button okbutton = (Button) findViewById(R.id.reg_savebutton);
		okbutton.setOnClickListener(this);
		
		Button backbutton = (Button) findViewById(R.id.reg_back);
		backbutton.setOnClickListener(this);
		backbutton.setVisibility(View.VISIBLE);
		
		// The device number is read only on a fresh start, and getLine1Number may return null or
		// an empty string on some devices.
		if (savedInstanceState == null) {
			TelephonyManager mTelephonyMgr;
			mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			String telnr;
			telnr = mTelephonyMgr.getLine1Number();
			EditText telnrET = (EditText) findViewById(R.id.reg_telnr);
			telnrET.setText(telnr);
		}
		
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		
		EditText nameET = (EditText) findViewById(R.id.reg_name);
		EditText vornameET = (EditText) findViewById(R.id.reg_vorname);
		EditText telnrET = (EditText) findViewById(R.id.reg_telnr);
		// vorbelegen aus Datensicherung
		Store.UserData ud = myApplication.getUserData();
		
		// The stored user data then fills all three fields, including the phone field set just
		// above.
		nameET.setText(ud.lastName);
		vornameET.setText(ud.foreName);
		telnrET.setText(ud.phone);
		
	}

	public void onClick(View v) {
		int id = v.getId();
		
		if (id == R.id.reg_savebutton) {
			// Daten einlesen
			EditText nameET = (EditText) findViewById(R.id.reg_name);
			EditText vornameET = (EditText) findViewById(R.id.reg_vorname);
			EditText telnrET = (EditText) findViewById(R.id.reg_telnr);

			TaxiApplication myApplication = TaxiApplication.getInstance(this);			
			Store.UserData u = new Store.UserData();
			u.foreName = vornameET.getText().toString();
			u.lastName = nameET.getText().toString();
			u.phone = telnrET.getText().toString();

			// Registration itself is left to the application, which receives the data collected
			// from the three fields.
			myApplication.startRegistration(this, u, true);
			
		} else if (id == R.id.reg_back) {
			finish();
		}
	}	

}
