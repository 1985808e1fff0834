/*
 * Shows the registration form, pre-fills the phone field with the device's line number on a fresh
 * start, and passes the entered names and phone number to TaxiApplication.startRegistration when
 * the save button is tapped. Resume and pause are reported to TaxiApplication together with this
 * activity.
 */
package com.elledor.tb25.activities;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elledor.tb25.R;
import com.elledor.tb25.Store;
import com.elledor.tb25.TaxiApplication;

/**
 * Activity which allows user to do a initial registration.
 * 
 */
public class RegistrationActivity extends Activity
        implements View.OnClickListener {

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the matching call in onPause, so TaxiApplication hears of both ends of this
        // screen being in front.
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
        final Button regButton = (Button) findViewById(R.id.reg_savebutton);
        regButton.setOnClickListener(this);
        // Pre-fills only on a fresh start; after recreation the saved state restores what the user
        // typed, which this would otherwise overwrite.
        if (savedInstanceState == null) {
            final TelephonyManager mTelephonyMgr;
            mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            final String phoneNumber = mTelephonyMgr.getLine1Number();
            final EditText telnrET = (EditText) findViewById(R.id.reg_telnr);
            telnrET.setText(phoneNumber);
        }
        // Hide the button to the previous (overview) activity
        final Button backbutton = (Button) findViewById(R.id.reg_back);
        // INVISIBLE keeps the button's space in the layout, unlike GONE, so the other views stay
        // where they are.
        backbutton.setVisibility(View.INVISIBLE);
    }

    /**
     * Collects the entered user data and starts the registration.
     */
    @Override
    public void onClick(View v) {
        final EditText nameET = (EditText) findViewById(R.id.reg_name);
        final EditText vornameET = (EditText) findViewById(R.id.reg_vorname);
        final EditText telnrET = (EditText) findViewById(R.id.reg_telnr);
        final TaxiApplication myApplication = TaxiApplication.getInstance(this);
        // Fields are taken exactly as typed, with no trimming or empty checks; the forename comes
        // from reg_vorname and the last name from reg_name.
        Store.UserData userData = new Store.UserData();
        userData.foreName = vornameET.getText().toString();
        userData.lastName = nameET.getText().toString();
        userData.phone = telnrET.getText().toString();
        myApplication.startRegistration(this, userData, false);
    }
}
