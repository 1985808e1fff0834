/*
 * Lets the user view and edit a profile of last name, first name and phone number. On first
 * creation the phone field gets the device's line number. Then all three fields are filled from
 * the application's stored user data. Saving builds a new UserData from the fields and passes it
 * to startRegistration; the back button just closes the screen.
 */
package com.elledor.tb93.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elledor.tb93.R;
import com.elledor.tb93.Store;
import com.elledor.tb93.TaxiApplication;

public class ProfileActivity extends Activity implements View.OnClickListener 
{
	
	
	/**
	 * Reports resume and pause to the application, which tracks the foreground activity.
	 */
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
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);
		setTheme(android.R.style.Theme_Black);

		
		Button btnSaveButton = (Button) findViewById(R.id.reg_savebutton);
		btnSaveButton.setOnClickListener(this);

	
		Button btnBackButton = (Button) findViewById(R.id.reg_back);
		btnBackButton.setOnClickListener(this);
		
		btnBackButton.setVisibility(View.VISIBLE);
		
		// on first creation prefill the phone number from the device
		if(savedInstanceState == null){
			// getLine1Number can return null or an empty value when the device does not know its
			// own number.
			TelephonyManager mTelephonyMgr;
			mTelephonyMgr = (TelephonyManager) 
				getSystemService(Context.TELEPHONY_SERVICE); 
			String phoneNumber = mTelephonyMgr.getLine1Number(); 
			EditText telnrET= (EditText) findViewById(R.id.reg_telnr);
			telnrET.setText(phoneNumber);
		}
		
	    TaxiApplication myApplication = 
	    		TaxiApplication.getInstance(this);
	    EditText nameET = (EditText) findViewById(R.id.reg_name); 
	    EditText vornameET= (EditText) findViewById(R.id.reg_vorname);
	    EditText telnrET= (EditText) findViewById(R.id.reg_telnr);
	    
	    // These values are set after the device number, so the stored phone replaces the prefilled
	    // one.
	    Store.UserData ud = myApplication.getUserData();
	    
	    nameET.setText(ud.lastName);
	    vornameET.setText(ud.foreName);
	    telnrET.setText(ud.phone);
	}

	@Override
	public void onClick(View v) {		
		if (v.getId() == R.id.reg_savebutton) {
			EditText nameET = (EditText) findViewById(R.id.reg_name); 
			EditText vornameET= (EditText) findViewById(R.id.reg_vorname);
			EditText telnrET= (EditText) findViewById(R.id.reg_telnr);
			
		    TaxiApplication myApplication = 
		    		TaxiApplication.getInstance(this);
		    
		    // A new object is built from the current field text; the stored UserData is not
		    // changed here.
		    Store.UserData userData = new Store.UserData();
		    userData.foreName = vornameET.getText().toString();
		    userData.lastName = nameET.getText().toString();
		    userData.phone = telnrET.getText().toString();
		    myApplication.startRegistration(this,userData,true);
		} else if (v.getId() == R.id.reg_back) {
			// Leaves without saving; edits not saved are lost.
			finish();
		}
	}

}
