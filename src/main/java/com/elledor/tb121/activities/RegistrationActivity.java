/*
 * Collects surname, forename and phone number from the registration form and hands them to the
 * application object to start a registration. On a fresh start the phone field is prefilled with
 * the device's line number. Resume and pause report this screen to TaxiApplication as the top
 * activity.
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

public class RegistrationActivity  extends Activity implements View.OnClickListener
{   

	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with handleTopActivityPaused in onPause, so every resume report is followed by a
		// pause report.
		TaxiApplication.handleTopActivityResumed(this);
		
	}
	@Override
	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}
	
		@Override
	    public void onCreate(Bundle savedInstanceState)
		{
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.registration);
	        setTheme(android.R.style.Theme_Black);
		    Button regButton = (Button) this.findViewById(R.id.reg_savebutton);
		    regButton.setOnClickListener(this);
		    // Prefill only when there is no saved state, so a number the user edited is not
		    // overwritten when the activity is recreated.
		    if(savedInstanceState == null){
		    	   TelephonyManager mTelephonyMgr;
			    	mTelephonyMgr = (TelephonyManager)
			    	getSystemService(Context.TELEPHONY_SERVICE); 
			    	String phoneNumber = mTelephonyMgr.getLine1Number();
			        EditText telnrET = (EditText)this.findViewById(R.id.reg_telnr);
			    	telnrET.setText(phoneNumber);
		    	
		    }
		    
		    Button backButton = (Button) this.findViewById(R.id.reg_back);
		    // The back button keeps its layout space but cannot be seen or tapped.
		    backButton.setVisibility(View.INVISIBLE);

	    }

		@Override
		public void onClick(View v) {
		
			EditText nameET = (EditText)this.findViewById(R.id.reg_name);
			EditText vornameET = (EditText)this.findViewById(R.id.reg_vorname);
			EditText telnrET = (EditText)this.findViewById(R.id.reg_telnr);
			
			TaxiApplication myApplication = TaxiApplication.getInstance(this);
			// Field text is copied as typed, with no checks, so empty fields reach
			// startRegistration as empty strings.
			Store.UserData userData = new Store.UserData();
			userData.foreName = vornameET.getText().toString();
			userData.lastName = nameET.getText().toString();
			userData.phone = telnrET.getText().toString();
			myApplication.startRegistration(this, userData, false);
		}
	    
}
