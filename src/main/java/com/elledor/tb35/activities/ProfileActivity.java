/*
 * Lets the user edit their name, forename and phone number. The fields are filled from the
 * application's stored user data. Saving builds a new UserData from the fields and hands it to
 * startRegistration.
 */
package com.elledor.tb35.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elledor.tb35.R;
import com.elledor.tb35.Store;
import com.elledor.tb35.TaxiApplication;

public class ProfileActivity  extends Activity implements View.OnClickListener {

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

	/** Initialisierung des Layouts */
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);
		
		//Theme setzen
		setTheme(android.R.style.Theme_Black);

		//Auf Reg-Button einen Listener
		Button regbutton = (Button) findViewById(R.id.reg_savebutton);
		regbutton.setOnClickListener(this);

		//Auf Zurueck-Button einen Listener
		Button back = (Button) findViewById(R.id.reg_back);
		back.setOnClickListener(this);
		back.setVisibility(View.VISIBLE); // Anzeigen
		
        // On a fresh creation the device's own number is put into the phone field, though the
        // stored phone set below overwrites it in the same method.
        if (savedInstanceState == null) {
        	// Falls noetig wird die eigene Telefonnummer eingetragen
    		TelephonyManager mTelephonyMgr = 
    		        (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
    		String phoneNumber = mTelephonyMgr.getLine1Number();
    		EditText telnrET = (EditText)findViewById(R.id.reg_telnr);
    		telnrET.setText(phoneNumber);
        }

        TaxiApplication application = TaxiApplication.getInstance(this);
		EditText nameET = (EditText)findViewById(R.id.reg_name);
		EditText vornameET = (EditText)findViewById(R.id.reg_vorname);
		EditText telnrET = (EditText)findViewById(R.id.reg_telnr);
		
		// Pre-fills all three fields on every creation, including a recreation.
		Store.UserData ud = application.getUserData();
		
		nameET.setText(ud.lastName);
		vornameET.setText(ud.foreName);
		telnrET.setText(ud.phone);
  
	} //end onCreate

	/** Wenn Button gedrueckt wurde, dann mache etwas */
	public void onClick(View v) {
		if (v.getId() == R.id.reg_savebutton) { 
			EditText nameET = (EditText)findViewById(R.id.reg_name);
			EditText vornameET = (EditText)findViewById(R.id.reg_vorname);
			EditText telnrET = (EditText)findViewById(R.id.reg_telnr);
			TaxiApplication application = TaxiApplication.getInstance(this);
			// A new object is filled from the fields instead of editing the stored one, and then
			// passed to startRegistration with true.
			Store.UserData ud = new Store.UserData();
			ud.foreName = vornameET.getText().toString();
			ud.lastName = nameET.getText().toString();
			ud.phone = telnrET.getText().toString();
			application.startRegistration(this, ud, true);
		}// end registration
		else if (v.getId() == R.id.reg_back) {
			// Closes this screen and returns to the previous activity without saving.
			finish(); // Recurs del akt Activity zurueck
		}
	}// end onClick
}
