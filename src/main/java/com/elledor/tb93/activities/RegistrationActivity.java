/*
 * Collects the user's last name, first name and phone number from the registration form and passes
 * them to the application's registration call when the save button is pressed. On first creation
 * the phone field is prefilled from the telephony service, and the back button is hidden. Resume
 * and pause are reported to the application so it can track the top activity.
 */
package com.elledor.tb93.activities;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elledor.tb93.R;
import com.elledor.tb93.Store;
import com.elledor.tb93.TaxiApplication;

public class RegistrationActivity extends Activity implements View.OnClickListener {
	
	
	@Override
	public void onResume ()
	{
		super.onResume ();
		TaxiApplication.handleTopActivityResumed(this);
	}
	
	
	@Override
	public void onPause ()
	{
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);
		setTheme(android.R.style.Theme_Black);
		
		Button regButton = (Button) findViewById(R.id.reg_savebutton);
		regButton.setOnClickListener(this);
				
		// prefill the phone number only on first creation
		if (savedInstanceState == null)
		{
			TelephonyManager mTelephonyMgr;
	    	mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE); 
	    	// The line number can be null or empty on some devices. The field then simply stays
	    	// blank.
	    	String phoneNumber = mTelephonyMgr.getLine1Number();    	
	    	EditText telnrET = (EditText) findViewById(R.id.reg_telnr);
	    	telnrET.setText(phoneNumber);
		}
				
		Button backButton = (Button) findViewById(R.id.reg_back);
		// INVISIBLE rather than GONE, so the button keeps its space in the layout.
		backButton.setVisibility(View.INVISIBLE);
		
    		
	}

	
	@Override
	public void onClick(View v) 
	{
			
		EditText nameET = (EditText) findViewById(R.id.reg_name);
		EditText vornameET = (EditText) findViewById(R.id.reg_vorname);
		EditText telnrET = (EditText) findViewById(R.id.reg_telnr);
		
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
				
		// The form text is copied exactly as typed. No trimming or empty check happens before the
		// registration call.
		Store.UserData userData = new Store.UserData();
		userData.foreName = vornameET.getText().toString();
		userData.lastName = nameET.getText().toString();
		userData.phone = telnrET.getText().toString();
		

		myApplication.startRegistration(this,userData,false);   	
		
		
	}
	
	
	
}
