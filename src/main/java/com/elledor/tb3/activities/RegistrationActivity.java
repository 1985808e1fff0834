/*
 * First-time registration screen. On a fresh start it fills the phone field with the device's line
 * number. The save button passes forename, last name and phone as a new Store.UserData to
 * startRegistration with false as the third argument.
 */
package com.elledor.tb3.activities;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elledor.tb3.R;
import com.elledor.tb3.Store;
import com.elledor.tb3.TaxiApplication;

public class RegistrationActivity extends Activity implements View.OnClickListener{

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
        this.setContentView(R.layout.registration);
        this.setTheme(android.R.style.Theme_Black);
        Button button = (Button) findViewById(R.id.reg_savebutton);
        button.setOnClickListener(this);
        // Prefill runs only on a fresh start; after recreation the field keeps the text the user
        // had typed.
        if(savedInstanceState == null)
        {
            TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // getLine1Number can return null or an empty string, which leaves the field empty.
            final String phoneNumber = mTelephonyMgr.getLine1Number();
            //Fill with own number
            EditText telnrET = (EditText) findViewById(R.id.reg_telnr);
            telnrET.setText(phoneNumber);
        }
    }

    @Override
    public void onClick(View v) {

        EditText nameET = (EditText) findViewById(R.id.reg_name);
        EditText vornameET = (EditText) findViewById(R.id.reg_vorname);
        EditText telnrET = (EditText) findViewById(R.id.reg_telnr);

        TaxiApplication myApplication = TaxiApplication.getInstance(this);

        // Reads the fields when the button is clicked; no check is made here, so empty fields are
        // passed on as empty strings.
        Store.UserData userData = new Store.UserData();
        userData.foreName = vornameET.getText().toString();
        userData.lastName = nameET.getText().toString();
        userData.phone = telnrET.getText().toString();
        myApplication.startRegistration(this, userData, false);

    }

}
