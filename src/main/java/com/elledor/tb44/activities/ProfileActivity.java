/*
 * Lets the user view and edit their first name, last name and phone number, filled from the stored
 * user data, and sends them to TaxiApplication.startRegistration on save. On a fresh start the
 * phone field is first filled with the device line number, then overwritten by the stored phone in
 * the same onCreate. The back button closes the screen without saving.
 */
package com.elledor.tb44.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elledor.tb44.R;
import com.elledor.tb44.Store;
import com.elledor.tb44.TaxiApplication;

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
		// Called after setContentView, so the views are already inflated when the theme is set.
		setTheme(android.R.style.Theme_Black);
		//button anzeigen
		Button btn = (Button) findViewById(R.id.reg_savebutton);
		btn.setOnClickListener(this);
		btn = (Button) findViewById(R.id.reg_back);
		btn.setOnClickListener(this);
		// The back button is made visible explicitly on this screen.
		btn.setVisibility(View.VISIBLE);
		if (savedInstanceState == null)
		{			
			String phoneNumber = "";
			
			// get telephon line number, if available
			final TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
			// getLine1Number can return null when the number is unknown, and reading it needs
			// phone-state permission.
			phoneNumber = mTelephonyMgr.getLine1Number();
	
			EditText telnrET = (EditText)findViewById(R.id.reg_telnr);
			telnrET.setText(phoneNumber);
		}
	        // restore info from past registration
	        TaxiApplication ta = TaxiApplication.getInstance(ProfileActivity.this);

	        EditText nameET = (EditText)findViewById(R.id.reg_name);
	        EditText vornameET = (EditText)findViewById(R.id.reg_vorname);
	        EditText telnrET = (EditText)findViewById(R.id.reg_telnr);
	        // getUserData must return an object here, because its fields are read without a check.
	        Store.UserData ud = ta.getUserData();
	        nameET.setText(ud.lastName);
	        vornameET.setText(ud.foreName);
	        telnrET.setText(ud.phone);
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.reg_savebutton) {
			EditText nameET = (EditText)findViewById(R.id.reg_name);
		        EditText vornameET = (EditText)findViewById(R.id.reg_vorname);
		        EditText telnrET = (EditText)findViewById(R.id.reg_telnr);
	
		        TaxiApplication ta = TaxiApplication.getInstance(ProfileActivity.this);

		        // A new UserData is built from the current field texts rather than by editing the
		        // stored one.
		        Store.UserData userData = new Store.UserData();
		        userData.foreName = vornameET.getText().toString();
		        userData.lastName = nameET.getText().toString();
		        userData.phone = telnrET.getText().toString();
		        ta.startRegistration(ProfileActivity.this, userData, true);
		} else if (v.getId() == R.id.reg_back) {
			// Closes the screen without saving, so edits since the last save are lost.
			finish();
		}
		
	}
}
