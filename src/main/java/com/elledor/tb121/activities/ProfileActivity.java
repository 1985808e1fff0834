/*
 * Edits the user's name and phone number and hands them to the application for registration.
 * onCreate fills the three fields from the user data that TaxiApplication keeps. On save, onClick
 * reads them into a new Store.UserData and calls startRegistration; the back button only closes
 * the screen.
 */
package com.elledor.tb121.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elledor.tb121.R;
import com.elledor.tb121.Store;
import com.elledor.tb121.TaxiApplication;

public class ProfileActivity extends Activity implements View.OnClickListener 
{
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
		setTheme(android.R.style.Theme_Black);
		final EditText nameET;
		final EditText vornameET;
		final EditText telnrET;

		Button b = (Button) findViewById(R.id.reg_savebutton);
		b.setOnClickListener(this);
		b = (Button) findViewById(R.id.reg_back);
		b.setOnClickListener(this);
		b.setVisibility(View.VISIBLE);
		
		// On a fresh launch the phone field is first filled with the device's line number, but the
		// stored user data set a few lines below always overwrites it.
		if ( savedInstanceState == null ) {
		// Get Phone Number
		TelephonyManager mTelephonyMgr;
	    mTelephonyMgr = (TelephonyManager) 
	       getSystemService(Context.TELEPHONY_SERVICE); 
	    String phoneNumber = mTelephonyMgr.getLine1Number();

	    final EditText telnrET0;  
	    telnrET0 = (EditText) findViewById(R.id.reg_telnr);
	    telnrET0.setText(phoneNumber);
		}
		
        TaxiApplication myApplication = 
                TaxiApplication.getInstance(this);

        nameET = (EditText) findViewById(R.id.reg_name);
        vornameET = (EditText) findViewById(R.id.reg_vorname);
        telnrET = (EditText) findViewById(R.id.reg_telnr);

        final Store.UserData ud = myApplication.getUserData();
		nameET.setText(ud.lastName);
    	vornameET.setText(ud.foreName);
    	telnrET.setText(ud.phone);
		
	}


	@Override
	public void onClick(
		View v) 
	{
		if ( v.getId() == R.id.reg_savebutton ) {
        final EditText nameET;
        final EditText vornameET;
        final EditText telnrET;

        nameET = (EditText) findViewById(R.id.reg_name);
        vornameET = (EditText) findViewById(R.id.reg_vorname);
        telnrET = (EditText) findViewById(R.id.reg_telnr);

        TaxiApplication myApplication = 
                TaxiApplication.getInstance(this);
        
        // A new object is built from the current field text, so empty fields are passed as empty
        // strings rather than keeping the stored values.
        Store.UserData userData = new Store.UserData();
        userData.foreName = vornameET.getText().toString();
        userData.lastName = nameET.getText().toString();
        userData.phone = telnrET.getText().toString();
        myApplication.startRegistration (this, userData, true);

		}
		else if ( v.getId() == R.id.reg_back ) {
			
			// Back closes the screen without saving any edits.
			finish();
		}
    }
}
