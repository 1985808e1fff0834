/*
 * Collects surname, first name and phone number on a registration form and hands them as a
 * Store.UserData to TaxiApplication.startRegistration when the save button is pressed. The phone
 * field is pre-filled from the device's line number only on a fresh start. Like the other screens,
 * the activity reports its resume and pause to TaxiApplication.
 */
package com.elledor.tb28.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elledor.tb28.R;
import com.elledor.tb28.Store;
import com.elledor.tb28.TaxiApplication;

public class RegistrationActivity extends Activity implements View.OnClickListener  {

	@Override
	public void onResume() {
		super.onResume();
		// Paired with handleTopActivityPaused in onPause, so TaxiApplication is told when this
		// screen comes to the front and when it leaves.
		TaxiApplication.handleTopActivityResumed(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();  
		TaxiApplication.handleTopActivityPaused(this);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration);
        setTheme(android.R.style.Theme_Black);
        Button regButton= (Button)findViewById(R.id.reg_savebutton);
        regButton.setOnClickListener(this);
        // The number is filled in only on a fresh start, because after a recreation the EditText
        // restores its own text and the user's edits must not be replaced by the device number.
        if( savedInstanceState == null) {

    	    
    	    TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
    	    String PhoneNumber = mTelephonyMgr.getLine1Number() ; // Requires READ_PHONE_STATE 

    	    EditText telnrET= (EditText)findViewById(R.id.reg_telnr);
    	    telnrET.setText(PhoneNumber);          
        }
        Button back= (Button)findViewById(R.id.reg_back);
        // The back button from the shared layout is hidden but still takes its space, since
        // INVISIBLE, unlike GONE, keeps the view in the layout.
        back.setVisibility(View.INVISIBLE);
    }


	@Override
	public void onClick(View v) {
	    // Only the save button has this listener, so any click means save. The fields are read at
	    // click time and are not cached.
	    EditText name= (EditText)findViewById(R.id.reg_name);
	    EditText vorname= (EditText)findViewById(R.id.reg_vorname);
	    EditText telnr= (EditText)findViewById(R.id.reg_telnr);
	    
        TaxiApplication myApplication = TaxiApplication.getInstance(this);
        Store.UserData userData = new Store.UserData();
        userData.foreName = vorname.getText().toString();
        userData.lastName = name.getText().toString();
        userData.phone = telnr.getText().toString();
        
        // Launch it 
        myApplication.startRegistration(this,userData, false);

	}

	 

}
