/*
 * Misuse report screen for one taxi, which the caller passes as XML in the PARAM_TAXI extra.
 * Pressing save builds a TaxiButtonRequest.Misuse from the taxi's nickId, the checked reason
 * button and the entered text. It then passes the report and the taxi to
 * TaxiApplication.startReportMisuse. The activity does not finish itself here.
 */
package com.elledor.tb118.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.elledor.tb118.R;
import com.elledor.tb118.Store;
import com.elledor.tb118.TaxiApplication;
import com.elledor.tb118.service.TaxiButtonRequest;

public class BeschwerenActivity extends Activity implements View.OnClickListener {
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
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.beschweren);
        setTheme(android.R.style.Theme_Black);
        Toast.makeText(this, R.string.TOAST_BlockTaxi, Toast.LENGTH_SHORT).show();

        beschwerenET = (EditText) findViewById(R.id.beschweren_edittext);  
        Button beschwerenBT = (Button) findViewById(R.id.beschweren_speichern_btn);
        beschwerenBT.setOnClickListener(this);
	    
    }
	/**
	 * Only the save button registers this listener. Each press parses the taxi from the intent
	 * again and sends a new report.
	 */
	public void onClick(View v) {
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		TaxiButtonRequest.Misuse report = new TaxiButtonRequest.Misuse();
		
		String callParam = getIntent().getStringExtra(PARAM_TAXI);
		// Taxi.parseXML rejects XML that names classes other than Taxi, String, Date or
		// primitives.
		Store.Taxi taxi = Store.Taxi.parseXML(callParam);
		report.nickid = taxi.nickId;
		
		// reason codes sent to the service
		RadioGroup reasonRG = (RadioGroup) findViewById(R.id.Beschweren_RadioGroup);
		int reasonID = reasonRG.getCheckedRadioButtonId();
		// The REASON_* codes go to the service. With no button checked, no case matches and reason
		// keeps the value Misuse gives it.
		switch (reasonID) {
		case R.id.Beschweren_BlockTaxi_Absent:
			report.reason = TaxiButtonRequest.Misuse.REASON_Absent;
			break; 
		case R.id.Beschweren_BlockTaxi_NotLikeDesired:
			report.reason = TaxiButtonRequest.Misuse.REASON_NotLikeDesired;
			break;
		case R.id.Beschweren_BlockTaxi_Other:
			report.reason = TaxiButtonRequest.Misuse.REASON_Other;
			break;
		}
		// Sent as entered, so it may be empty.
		report.text = beschwerenET.getText().toString();
		
		myApplication.startReportMisuse(report, taxi);
	}

}
