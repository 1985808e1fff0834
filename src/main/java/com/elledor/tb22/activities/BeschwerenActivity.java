/*
 * Lets the user file a complaint about a taxi passed in as XML under PARAM_TAXI. On save it builds
 * a misuse report from the taxi's nick id, the chosen reason and the free text, and hands it to
 * the application to send.
 */
package com.elledor.tb22.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.elledor.tb22.R;
import com.elledor.tb22.Store.Taxi;
import com.elledor.tb22.TaxiApplication;
import com.elledor.tb22.service.TaxiButtonRequest;

public class BeschwerenActivity extends Activity implements View.OnClickListener {
	
	public static final String PARAM_TAXI = "taxi";
	private EditText beschwerenET;
	
	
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
	 * Handles onCreate of this Activity
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.beschweren);
		
	    setTheme(android.R.style.Theme_Black); 
	    
	    // popup a toast: Inform user about this berserker function
	    Toast.makeText(this, R.string.TOAST_BlockTaxi, Toast.LENGTH_SHORT).show();
	    
		beschwerenET = (EditText)findViewById(R.id.beschweren_edittext);
		Button beschwerenBT = (Button)findViewById(R.id.beschweren_speichern_btn);
		
		beschwerenBT.setOnClickListener(this);
		
	}
	
	/**
	 * Handles click on the Buttons avaliable in this Activity (only one button "speichern")
	 */
	public void onClick (View view) {
	    // Get a handle onto the Application instance.
	    TaxiApplication myApplication =
	    	TaxiApplication.getInstance(this);
        // Filled field by field below, then passed together with the taxi to the application's
        // report request.
        TaxiButtonRequest.Misuse misuse = new TaxiButtonRequest.Misuse();

        // pre-set taxi
	    String callParam = this.getIntent().getStringExtra(PARAM_TAXI);
	    // The taxi comes from the launching intent, so this activity must be started with
	    // PARAM_TAXI set.
	    Taxi taxi = Taxi.parseXML(callParam);
	    misuse.nickid = taxi.nickId;
	    
        // set reason
	    RadioGroup reasonRG = (RadioGroup) findViewById(R.id.Beschweren_RadioGroup);
	    int reasonID = reasonRG.getCheckedRadioButtonId();
	    // With no radio button checked the id is -1, no case matches and reason keeps the value
	    // Misuse gives it.
	    switch (reasonID) {
	    	case R.id.Beschweren_BlockTaxi_Absent : misuse.reason = TaxiButtonRequest.Misuse.REASON_Absent; break;
	    	case R.id.Beschweren_BlockTaxi_NotLikeDesired : misuse.reason = TaxiButtonRequest.Misuse.REASON_NotLikeDesired;break;
	    	case R.id.Beschweren_BlockTaxi_Other : misuse.reason = TaxiButtonRequest.Misuse.REASON_Other;break;
	    }
	    
	    // set user text feedback
	    misuse.text = beschwerenET.getText().toString();
	    
        // send request
	    myApplication.startReportMisuse(misuse, taxi);
		
	}

}
