/*
 * Screen for viewing and editing the user's last name, first name and phone number. The fields are
 * filled from TaxiApplication's stored user data when the screen is created. Save builds a new
 * Store.UserData from the fields and hands it to the application's registration.
 */
package com.elledor.tb54.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elledor.tb54.R;
import com.elledor.tb54.Store;
import com.elledor.tb54.TaxiApplication;

public class ProfileActivity extends Activity implements View.OnClickListener{
	
	@Override
	public void onResume(){
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);
		setTheme(android.R.style.Theme_Black);
		Button regButton = (Button)findViewById(R.id.reg_savebutton);
		regButton.setOnClickListener(this);
		Button backButton = (Button)findViewById(R.id.reg_back);
		backButton.setOnClickListener(this);
		backButton.setVisibility(View.VISIBLE);
		
		// On a first creation the phone field is filled with the device's line number; the stored
		// user data written below then replaces it.
		if(savedInstanceState==null){
			TelephonyManager mTelephonyMgr;
			mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String phoneNumber = mTelephonyMgr.getLine1Number();
			EditText telnrET = (EditText)findViewById(R.id.reg_telnr);
			telnrET.setText(phoneNumber);
		}

		// Fills the fields on every creation; after a recreation Android restores the user's edits
		// later, in onRestoreInstanceState.
		TaxiApplication myApplication = TaxiApplication.getInstance(ProfileActivity.this);
		EditText nameET = (EditText)findViewById(R.id.reg_name);
		EditText vornameET = (EditText)findViewById(R.id.reg_vorname);
		EditText telnrET = (EditText)findViewById(R.id.reg_telnr);
		Store.UserData ud = myApplication.getUserData();
		nameET.setText(ud.lastName);
		vornameET.setText(ud.foreName);
		telnrET.setText(ud.phone);
	}
	
	@Override
	public void onClick(View v) {
		if ( v.getId() == R.id.reg_savebutton) {
			EditText nameET = (EditText)findViewById(R.id.reg_name);
			EditText vornameET = (EditText)findViewById(R.id.reg_vorname);
			EditText telnrET = (EditText)findViewById(R.id.reg_telnr);

			TaxiApplication myApplication = TaxiApplication.getInstance(ProfileActivity.this);
			Store.UserData userData = new Store.UserData();		
			userData.foreName = vornameET.getText().toString();
			userData.lastName = nameET.getText().toString();
			userData.phone = telnrET.getText().toString();

			// Hands this activity and the new data to the application; the screen is not finished
			// here.
			myApplication.startRegistration(this, userData, true);

		}
		else if ( v.getId() == R.id.reg_back) {
			// Leaves without saving any edits.
			finish();
		}
	}
}
