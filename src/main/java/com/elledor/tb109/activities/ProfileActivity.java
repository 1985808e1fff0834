/*
 * Lets the user edit their last name, first name and phone number, then hands them to the
 * application for registration. onCreate fills the fields from the stored user data, and on a
 * fresh start it first puts the device's line number into the phone field. Save builds a new
 * UserData from the three fields and calls startRegistration; back simply closes the screen.
 */
package com.elledor.tb109.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elledor.tb109.R;
import com.elledor.tb109.Store;
import com.elledor.tb109.TaxiApplication;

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
        setTheme(android.R.style.Theme_Black);

        Button imgbtn = (Button) findViewById(R.id.reg_savebutton);
        imgbtn.setOnClickListener(this);
        imgbtn = (Button) findViewById(R.id.reg_back);
        imgbtn.setOnClickListener(this);
        imgbtn.setVisibility(View.VISIBLE);
        
        // Only runs on a fresh creation; after recreation the restored field contents are left as
        // they are.
        if (savedInstanceState == null) {
            TelephonyManager mTelephonyMgr;
            mTelephonyMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE); 
            String phoneNumber = mTelephonyMgr.getLine1Number();
            EditText et = (EditText)findViewById(R.id.reg_telnr);
            et.setText(phoneNumber);
        }

        TaxiApplication myApplication = TaxiApplication.getInstance(this);
        EditText et1 = (EditText) findViewById(R.id.reg_name);
        EditText et2 = (EditText) findViewById(R.id.reg_vorname);
        EditText et3 = (EditText) findViewById(R.id.reg_telnr);
        Store.UserData ud = myApplication.getUserData();
        et1.setText(ud.lastName);
        et2.setText(ud.foreName);
        et3.setText(ud.phone);
	}

	@Override
	public void onClick(View source) {
    	if (source.getId() == R.id.reg_savebutton) {
	        EditText et1 = (EditText) findViewById(R.id.reg_name);
	        EditText et2 = (EditText) findViewById(R.id.reg_vorname);
	        EditText et3 = (EditText) findViewById(R.id.reg_telnr);
	        
	        TaxiApplication myApplication = TaxiApplication.getInstance(this);
	        // Builds a fresh UserData from the current text of the three fields, with empty
	        // strings allowed, rather than changing the stored object.
	        Store.UserData userData = new Store.UserData();
	        userData.foreName = et2.getText().toString();
	        userData.lastName = et1.getText().toString();
	        userData.phone = et3.getText().toString();
	        myApplication.startRegistration(this, userData, true);
	    } else if (source.getId() == R.id.reg_back) {
	    	// Closes the screen without saving anything.
	    	finish();
	    }
	}
}
