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

/**
 * Die android Activity zur Vervollständigung der Benutzerdaten
 * Es wird die Android Bibliothek zum Lesen der Telefonnummer des genutzten Telefons verwendet.
 */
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
		// Set View to registration.xml
		setContentView(R.layout.registration);
		setTheme(android.R.style.Theme_Black);
		// Assign button to handler
		Button regButton = (Button) findViewById(R.id.reg_savebutton);
		regButton.setOnClickListener(this);

    	if (savedInstanceState == null) {

    		TelephonyManager mTelephonyMgr;
    		
    		mTelephonyMgr = (TelephonyManager)
    		getSystemService(Context.TELEPHONY_SERVICE);
    		
    		String phoneNumber = mTelephonyMgr.getLine1Number();
    		EditText telnrET = (EditText) findViewById(R.id.reg_telnr);
    		telnrET.setText(phoneNumber);
        }

    	// Hide the back button
    	Button backButton = (Button) findViewById(R.id.reg_back);
    	backButton.setVisibility(View.INVISIBLE);


	}

	/**
	 * Behandlung des Speichern Buttons. Mit den drei Feldern Name, Vorname und Telefon
	 * wird ein TaxiButtonRegistration Versuch gestartet.
	 */

	@Override
	public void onClick(View v) {
		EditText nameET = (EditText) findViewById(R.id.reg_name);
		EditText vornameET = (EditText) findViewById(R.id.reg_vorname);
		EditText telnrET = (EditText) findViewById(R.id.reg_telnr);
		
		boolean updateFlag = false;
		
		TaxiApplication myApp = TaxiApplication.getInstance(this);
		Store.UserData udt = new Store.UserData();
		udt.foreName = vornameET.getText().toString();
		udt.lastName = nameET.getText().toString();
		udt.phone = telnrET.getText().toString();
		myApp.startRegistration(this, udt, updateFlag);

	}
}
