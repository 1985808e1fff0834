/*
 * Lets the user view and edit the stored profile (first name, last name and phone) and save it
 * through the application's registration. onCreate fills the fields from
 * TaxiApplication.getUserData, after prefilling the phone from the device on a fresh create. The
 * save button builds a new Store.UserData from the fields and passes it to startRegistration, and
 * the back button closes the screen.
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

public class ProfileActivity extends Activity implements View.OnClickListener {

    @Override
    public void onResume() {
        super.onResume();

        // Reports this screen as the top activity, paired with handleTopActivityPaused in onPause.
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

		// Set the Black Theme.
          this.setTheme( android.R.style.Theme_Black);

		// OnClickListener for Registration Button
		Button regButton = (Button) findViewById(R.id.reg_savebutton);
		regButton.setOnClickListener(this);
        Button backButton = (Button) findViewById(R.id.reg_back);
        backButton.setOnClickListener(this);
		// The back button is shown explicitly so the user can leave without saving.
		backButton.setVisibility(View.VISIBLE);

		EditText telnrET;
            
        // The device line number is read only on a fresh create, and the stored phone set below is
        // applied after it in every case.
        if (savedInstanceState == null) {
            TelephonyManager mTelephonyMgr =(TelephonyManager) this.getSystemService (Context.TELEPHONY_SERVICE); 
            String phoneNumber = mTelephonyMgr.getLine1Number();
             
    		telnrET = (EditText) findViewById(R.id.reg_telnr);
            telnrET.setText(phoneNumber);
    
        }

	TaxiApplication app = TaxiApplication.getInstance(this);

        // Show the stored user data.
        EditText nameET,vornET;
	nameET = (EditText) findViewById(R.id.reg_name);
	vornET = (EditText) findViewById(R.id.reg_vorname);

        telnrET = (EditText) findViewById(R.id.reg_telnr);
        // The fields show the application's stored user data.
        Store.UserData ud = app.getUserData();
        nameET.setText(ud.lastName);
        vornET.setText(ud.foreName);
        telnrET.setText(ud.phone);


	}

	public void onClick(View src) {
		if (src.getId() == R.id.reg_savebutton) {
				EditText nameET,vornET,telnrET;
				nameET = (EditText) findViewById(R.id.reg_name);
				vornET = (EditText) findViewById(R.id.reg_vorname);

				telnrET = (EditText) findViewById(R.id.reg_telnr);

		    TaxiApplication app = TaxiApplication.getInstance(this);
			// A new UserData is built from the three text fields alone and handed to
			// startRegistration with this activity.
			Store.UserData userData = new Store.UserData();
                userData.foreName = vornET.getText().toString();
                userData.lastName = nameET.getText().toString();
                userData.phone = telnrET.getText().toString();
		
                app.startRegistration(this, userData, true);

		} else if (src.getId() == R.id.reg_back) {
                    // Closes the screen without saving, so any edits are discarded.
                    finish();
		}
	}

}
