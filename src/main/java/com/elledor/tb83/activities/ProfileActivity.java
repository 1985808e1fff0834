/*
 * Form for entering or changing the customer's surname, forename and phone number. On a fresh
 * launch the phone field is prefilled from the device line number, and then all three fields are
 * filled from TaxiApplication's stored user data. Save builds a new UserData from the text as
 * typed and passes it to startRegistration for asynchronous validation, and Back closes the
 * screen.
 */
package com.elledor.tb83.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elledor.tb83.R;
import com.elledor.tb83.Store;
import com.elledor.tb83.TaxiApplication;

/**
 * 
 * Activity for entering or updating Customer info
 *
 */
public class ProfileActivity extends Activity implements View.OnClickListener 
{
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		
	    	// Registrieren in der TaxiApplication
		TaxiApplication.handleTopActivityResumed(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
				
    	// De-Registrieren in der TaxiApplication
		TaxiApplication.handleTopActivityPaused(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.registration);
		this.setTheme(android.R.style.Theme_Black);
		
		// Listener für den "Speichern"-Button setzen
		final Button regButton = (Button) findViewById(R.id.reg_savebutton);
		regButton.setOnClickListener(this);
		
		final Button backButton = (Button) findViewById(R.id.reg_back);
		backButton.setOnClickListener(this);
		// The back button is made visible explicitly on this screen.
		backButton.setVisibility(View.VISIBLE);
		
		// Runs only on a fresh launch; on a restore the saved EditText state is kept. The stored
		// phone value set further down replaces this text either way.
		if(savedInstanceState == null){
			TelephonyManager mTelephonyMgr;
			mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
			String phoneNumber=mTelephonyMgr.getLine1Number();
			EditText telnrET = (EditText) findViewById(R.id.reg_telnr);
			telnrET.setText(phoneNumber);
		}
				
		final TaxiApplication myApplication = TaxiApplication.getInstance(this);
		final EditText nameET 		= (EditText) findViewById(R.id.reg_name);
		final EditText vornameET	= (EditText) findViewById(R.id.reg_vorname);
		final EditText telnrET		= (EditText) findViewById(R.id.reg_telnr);
		
		// getUserData is dereferenced directly, so it must not return null.
		Store.UserData ud = myApplication.getUserData();
		nameET.setText(ud.lastName);
		vornameET.setText(ud.foreName);
		telnrET.setText(ud.phone);
	}
		
	@Override
	public void onClick(View v) 
	{
		if (v.getId() == R.id.reg_savebutton) {
			final EditText nameET 		= (EditText) findViewById(R.id.reg_name);
			final EditText vornameET	= (EditText) findViewById(R.id.reg_vorname);
			final EditText telnrET		= (EditText) findViewById(R.id.reg_telnr);
			
			final TaxiApplication myApplication = TaxiApplication.getInstance(this);
			// A new object is built from the raw field text, without trimming or checks;
			// validation is left to startRegistration.
			final Store.UserData userData = new Store.UserData();
			userData.foreName = vornameET.getText().toString();
			userData.lastName = nameET.getText().toString();
			userData.phone = telnrET.getText().toString();
			
			// Beginnen der asynchronen Registrierungsdatenvalidierung
			myApplication.startRegistration(this, userData, true);
		}
		else if (v.getId() == R.id.reg_back) {
			// Closes the screen without saving what was typed.
			finish();
		}
	}
}
