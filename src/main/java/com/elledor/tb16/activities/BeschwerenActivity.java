/*
 * Complaint screen for a taxi. The user picks a reason from a radio group and types a free text,
 * and the save button turns these into a TaxiButtonRequest.Misuse for the taxi passed in the
 * launching Intent. The taxi arrives as Store.Taxi XML under PARAM_TAXI and is parsed again on
 * every click. Only its nickId goes into the report, while the whole taxi is handed to
 * TaxiApplication.startReportMisuse along with it.
 */
package com.elledor.tb16.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.elledor.tb16.R;
import com.elledor.tb16.Store;
import com.elledor.tb16.TaxiApplication;
import com.elledor.tb16.service.TaxiButtonRequest;

public class BeschwerenActivity extends Activity implements View.OnClickListener {
	/**
	 * The launcher must supply Store.Taxi.toXML() output under this key; a missing or foreign
	 * string makes parseXML fail in onClick.
	 */
	public static final String  PARAM_TAXI = "taxi";
	
	private EditText beschwerenET;

	//*********************************************************************************************
	//  LifeCycle Handling
	//*********************************************************************************************
	
    @Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed (this);
	}

	@Override
	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused (this);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.beschweren);
        setTheme(android.R.style.Theme_Black);
        
    	// The hint toast appears each time the screen is created.
    	Toast.makeText(BeschwerenActivity.this, R.string.TOAST_BlockTaxi, Toast.LENGTH_SHORT).show();
    	
    	// Widgets
    	beschwerenET = (EditText) findViewById(R.id.beschweren_edittext);
    	Button beschwerenBT = (Button) findViewById(R.id.beschweren_speichern_btn);
    	beschwerenBT.setOnClickListener(this);
    }


	/**
	 * Each click builds and submits a fresh report from the current widget state.
	 */
	public void onClick(View v) {
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		
		TaxiButtonRequest.Misuse misuse = new TaxiButtonRequest.Misuse();
		
		String callParam;
		Store.Taxi taxi;
		callParam = getIntent().getStringExtra(PARAM_TAXI);
		taxi = Store.Taxi.parseXML(callParam);
		misuse.nickid=taxi.nickId;
		
		RadioGroup reasonRG =(RadioGroup) findViewById(R.id.Beschweren_RadioGroup);
		
		
		 // get selected radio button from radioGroup
		 int reasonID = reasonRG.getCheckedRadioButtonId();
		 // With no radio button checked the id is -1, no case matches, and reason keeps whatever
		 // value Misuse starts with.
		 switch(reasonID){
		 case R.id.Beschweren_BlockTaxi_Other:
			 misuse.reason=TaxiButtonRequest.Misuse.REASON_Other;
			 break;
		 case R.id.Beschweren_BlockTaxi_Absent:
			 misuse.reason=TaxiButtonRequest.Misuse.REASON_Absent;
			 break;
		 case R.id.Beschweren_BlockTaxi_NotLikeDesired:
			 misuse.reason=TaxiButtonRequest.Misuse.REASON_NotLikeDesired;
			 break;
		 }
		 
		
		
		 // The free text may be empty; it is sent as typed.
		 misuse.text=beschwerenET.getText().toString();
		 
		 myApplication.startReportMisuse(misuse, taxi);
	}
}
