/*
 * Lets the user report a taxi. The taxi arrives as XML in the PARAM_TAXI extra. Tapping save
 * builds a TaxiButtonRequest.Misuse from the checked reason and the free text and hands it, with
 * the taxi, to TaxiApplication.startReportMisuse. The activity does not finish itself after the
 * tap.
 */
package com.elledor.tb15.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.elledor.tb15.R;
import com.elledor.tb15.Store;
import com.elledor.tb15.TaxiApplication;
import com.elledor.tb15.service.TaxiButtonRequest;

public class BeschwerenActivity  extends Activity implements View.OnClickListener {
	/**
	 * Extra key; its value must be Store.Taxi.toXML output, because onClick parses it with
	 * Store.Taxi.parseXML.
	 */
	public static final String PARAM_TAXI = "taxi";
	
	private EditText beschwerenET;
	
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}
	public void onPause() {
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.beschweren);
    	setTheme(android.R.style.Theme_Black);
    	Toast.makeText(this, R.string.TOAST_BlockTaxi, Toast.LENGTH_SHORT).show();
    	beschwerenET = (EditText)findViewById(R.id.beschweren_edittext);
        Button beschwerenBT = (Button)findViewById(R.id.beschweren_speichern_btn);
        
       beschwerenBT.setOnClickListener(this);
    }
    
	@Override
	public void onClick(View v) {
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		final TaxiButtonRequest.Misuse r = new TaxiButtonRequest.Misuse();
		final String callParam = getIntent().getStringExtra(PARAM_TAXI);
		final Store.Taxi taxi = Store.Taxi.parseXML(callParam);
		// Only the taxi's nickId goes into the request; the whole taxi is passed to
		// startReportMisuse separately.
		r.nickid =taxi.nickId;
		RadioGroup reasonRG = (RadioGroup)findViewById(R.id.Beschweren_RadioGroup);
		int reasonID = reasonRG.getCheckedRadioButtonId();
		// Radio buttons map to REASON_Absent, REASON_NotLikeDesired and REASON_Other. With nothing
		// checked, reason keeps the value Misuse starts with.
		switch (reasonID) {
		case R.id.Beschweren_BlockTaxi_Absent:
			r.reason=TaxiButtonRequest.Misuse.REASON_Absent;
			break;
		case R.id.Beschweren_BlockTaxi_NotLikeDesired:
			r.reason=TaxiButtonRequest.Misuse.REASON_NotLikeDesired;
			break;		
		case R.id.Beschweren_BlockTaxi_Other:
			r.reason=TaxiButtonRequest.Misuse.REASON_Other;
			break;
		}
		r.text = beschwerenET.getText().toString();
		myApplication.startReportMisuse(r,taxi);
	}

}
