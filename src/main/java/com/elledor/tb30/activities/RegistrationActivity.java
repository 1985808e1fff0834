/*
 * Collects a first name, last name and phone number on one screen. When the save button is tapped,
 * they go to TaxiApplication.startRegistration. The phone field is prefilled from the device's
 * line number.
 */
package com.elledor.tb30.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.elledor.tb30.R;
import com.elledor.tb30.Store.UserData;
import com.elledor.tb30.TaxiApplication;

public class RegistrationActivity extends Activity implements OnClickListener{

	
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
		// The phone number is prefilled only on a fresh start. When the activity is recreated, the
		// EditText restores what the user typed, and prefilling would overwrite it.
		if (savedInstanceState == null){
			TelephonyManager mTelephonyMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
			String phoneNumber = mTelephonyMgr.getLine1Number();
			EditText telnrET = (EditText)findViewById(R.id.reg_telnr);
			telnrET.setText(phoneNumber);
		}
		Button back = (Button)findViewById(R.id.reg_back);
		back.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		EditText nameET = (EditText)findViewById(R.id.reg_name);
		EditText vornameET = (EditText)findViewById(R.id.reg_vorname);
		EditText telnrET = (EditText)findViewById(R.id.reg_telnr);
		
		// The fields are read at click time, so empty fields go through as empty strings. The
		// vorname field fills foreName and the name field fills lastName.
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		
		UserData userData = new UserData();
		userData.foreName = vornameET.getText().toString();
		userData.lastName = nameET.getText().toString();
		userData.phone = telnrET.getText().toString();
		myApplication.startRegistration(this, userData,false);
	}

}
