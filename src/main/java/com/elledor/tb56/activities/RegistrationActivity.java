/*
 * Lets the user enter first name, last name and phone number and passes them to the application
 * object to start registration. The phone field is prefilled from the device's line number on
 * first creation. The back button is hidden on this screen. Resume and pause are reported to
 * TaxiApplication so it can track which activity is on top.
 */
package com.elledor.tb56.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elledor.tb56.R;
import com.elledor.tb56.Store;
import com.elledor.tb56.TaxiApplication;

public class RegistrationActivity extends Activity implements View.OnClickListener {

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
        Button regButton = (Button) findViewById(R.id.reg_savebutton);
        regButton.setOnClickListener(this);

        // Prefill only on a fresh start; after recreation the restored EditText state keeps
        // whatever the user typed.
        if (savedInstanceState==null)
        {
	        TelephonyManager mTelephonyMgr = (TelephonyManager)
	        getSystemService(Context.TELEPHONY_SERVICE);
	        String phoneNumber = mTelephonyMgr.getLine1Number();
	        EditText telnrET = (EditText)findViewById(R.id.reg_telnr);
	        telnrET.setText(phoneNumber);
        }
	    Button backInstance=(Button) findViewById(R.id.reg_back);
	    backInstance.setVisibility(View.INVISIBLE);		// keine Back-Möglichkeit
	}
	
	@Override
	public void onClick(View v) {
	    EditText nameET = (EditText)findViewById(R.id.reg_name);
	    EditText vornameET = (EditText)findViewById(R.id.reg_vorname);
	    EditText telnrET = (EditText)findViewById(R.id.reg_telnr);
	    
	    TaxiApplication myApplication = TaxiApplication.getInstance(this);
	    
	    // Field values are taken exactly as typed, including empty strings; nothing here checks
	    // them before startRegistration.
	    Store.UserData userData =  new Store.UserData();
	    userData.foreName = vornameET.getText().toString();
	    userData.lastName = nameET.getText().toString();
	    userData.phone = telnrET.getText().toString();
	    myApplication.startRegistration(this, userData, false);
	}
}
