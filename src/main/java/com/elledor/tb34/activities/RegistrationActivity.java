/*
 * Collects a last name, first name and phone number from a registration form and passes them to
 * the application object to start registration. On a fresh start the phone field is prefilled with
 * the line-one number from the telephony service. Resume and pause are reported to the application
 * object.
 */
package com.elledor.tb34.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elledor.tb34.R;
import com.elledor.tb34.Store;
import com.elledor.tb34.TaxiApplication;

public class RegistrationActivity extends Activity implements View.OnClickListener {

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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);
		this.setTheme(android.R.style.Theme_Black);
		
		Button regButton=(Button)findViewById(R.id.reg_savebutton);
		regButton.setOnClickListener(this);	
				
		// Prefill only on a fresh start, so a recreated activity keeps whatever the framework
		// restores into the phone field rather than overwriting it with the device number.
		if(savedInstanceState==null)
		{	
			TelephonyManager mTelephonyMgr;
			mTelephonyMgr = (TelephonyManager)
			            getSystemService(Context.TELEPHONY_SERVICE); 
			String phoneNumber=mTelephonyMgr.getLine1Number();
			EditText telnrET=(EditText)findViewById(R.id.reg_telnr);
			telnrET.setText(phoneNumber);
		}
		
		//hide BackButton	
		Button backBT=(Button)findViewById(R.id.reg_back);
		// The back button exists in the shared layout but is hidden on this screen.
		backBT.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		EditText nameET=(EditText)findViewById(R.id.reg_name);
		EditText vornameET=(EditText)findViewById(R.id.reg_vorname);
		EditText telnrET=(EditText)findViewById(R.id.reg_telnr);
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		
		// Values are copied exactly as typed, with no trimming or empty check, so blank fields
		// reach startRegistration as empty strings.
		Store.UserData userData = new Store.UserData();

		userData.foreName = vornameET.getText().toString();
		userData.lastName = nameET.getText().toString();
		userData.phone = telnrET.getText().toString();
		myApplication.startRegistration(this, userData, false);
	}
}
