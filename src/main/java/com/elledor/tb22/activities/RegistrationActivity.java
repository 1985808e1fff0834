/*
 * Shows a registration form whose phone field is prefilled with the device's line-1 number on a
 * fresh start. Pressing save copies the entered last name, first name and phone into a
 * Store.UserData and passes it to the application's startRegistration. Resume and pause are
 * reported to TaxiApplication.
 */
package com.elledor.tb22.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elledor.tb22.R;
import com.elledor.tb22.Store;
import com.elledor.tb22.TaxiApplication;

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

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.registration);
    setTheme(android.R.style.Theme_Black);

    Button regButton = (Button) findViewById(R.id.reg_savebutton);
    // Only the save button is registered with this listener, so onClick does not check which view
    // was clicked.
    regButton.setOnClickListener(this);

    // The field is prefilled only on first creation; after recreation from saved state it keeps
    // its restored text.
    if (savedInstanceState == null) {
      TelephonyManager mTelephonyMgr;
      mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // This may return null or an empty string when the SIM does not expose a number.
      String phoneNumber = mTelephonyMgr.getLine1Number();
      EditText telnrET = (EditText) findViewById(R.id.reg_telnr);
      telnrET.setText(phoneNumber);
    }

    Button backBT = (Button) findViewById(R.id.reg_back);
    backBT.setVisibility(View.INVISIBLE);

  }

  @Override
  public void onClick(View v) {

    // The texts are read at click time and passed on as typed, with no trimming or validation
    // here.
    EditText nameET = (EditText) findViewById(R.id.reg_name);
    EditText vornameET = (EditText) findViewById(R.id.reg_vorname);
    EditText telnrET = (EditText) findViewById(R.id.reg_telnr);

    TaxiApplication myApplication = TaxiApplication.getInstance(this);

    Store.UserData userData = new Store.UserData();
    userData.foreName = vornameET.getText().toString();
    userData.lastName = nameET.getText().toString();
    userData.phone = telnrET.getText().toString();

    myApplication.startRegistration(this, userData, false);

    return;
  }
}
