/*
 * Collects a user's first name, last name and phone number and hands them to the application
 * object to start registration. The phone field is prefilled from the device's line number on
 * first creation only, and the activity reports its resume and pause to TaxiApplication like the
 * other screens.
 */
package com.elledor.tb119.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elledor.tb119.R;
import com.elledor.tb119.Store;
import com.elledor.tb119.TaxiApplication;

public class RegistrationActivity  extends Activity implements View.OnClickListener 
{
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
	 public void onCreate(Bundle savedInstanceState) 
	 {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.registration);
	        setTheme(android.R.style.Theme_Black);	  
	        
	        Button regButton = (Button)findViewById(R.id.reg_savebutton);
	        regButton.setOnClickListener(this);
	        // On recreation the EditText restores its own text, so skipping the prefill keeps
	        // whatever the user had typed.
	        if (savedInstanceState == null) // Only execute code at first start-up of activity
	        {   
	        	TelephonyManager mTelephonyMgr;
	        	mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	        	String phoneNumber = mTelephonyMgr.getLine1Number();	        	
		       	EditText telnrET = (EditText)findViewById(R.id.reg_telnr);
		        telnrET.setText(phoneNumber);
	        }
	        
	        Button backButton = (Button)findViewById(R.id.reg_back);
	        // Hidden but still taking its layout space, since INVISIBLE, unlike GONE, keeps the
	        // view measured.
	        backButton.setVisibility(View.INVISIBLE);
	        
	 }
	
	public void onClick(View v)
	{
		EditText nameET = (EditText)findViewById(R.id.reg_name);
		EditText vornameET = (EditText)findViewById(R.id.reg_vorname);
		EditText telnrET = (EditText)findViewById(R.id.reg_telnr);
 		
  		TaxiApplication myApplication = TaxiApplication.getInstance(this);
  		Store.UserData userData = new Store.UserData();
       	userData.foreName = vornameET.getText().toString();
       	userData.lastName = nameET.getText().toString();
        userData.phone = telnrET.getText().toString();
        // Field text is passed as typed; nothing here checks for empty values before starting
        // registration.
        myApplication.startRegistration(this, userData, false);
	}

}
