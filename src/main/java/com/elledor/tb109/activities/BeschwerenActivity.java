/*
 * Reports a taxi for misuse. The taxi arrives as XML in the PARAM_TAXI intent extra. The save
 * button builds a Misuse request from the taxi's nickId, the checked reason and the typed text,
 * and passes it with the taxi to TaxiApplication.startReportMisuse.
 */
package com.elledor.tb109.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.elledor.tb109.R;
import com.elledor.tb109.Store;
import com.elledor.tb109.TaxiApplication;
import com.elledor.tb109.service.TaxiButtonRequest;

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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initial Layout
		setContentView(R.layout.beschweren);
		setTheme(android.R.style.Theme_Black);
		
		// The hint toast shows on each creation, including when a configuration change recreates
		// the activity.
		Toast.makeText(this, R.string.TOAST_BlockTaxi, Toast.LENGTH_SHORT).show();

		// Find Elements
		beschwerenET = (EditText) findViewById(R.id.beschweren_edittext);

		Button beschwerenBT = (Button) findViewById(R.id.beschweren_speichern_btn);

		// Set EventHandler
		beschwerenBT.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Only the save button is registered, so no view id check is needed. The taxi is parsed
		// anew on every tap, and the activity stays open afterwards.
		TaxiApplication myApplication = TaxiApplication
				.getInstance(this);	
		TaxiButtonRequest.Misuse r = new TaxiButtonRequest.Misuse();

		String callParam = getIntent().getStringExtra(
				BeschwerenActivity.PARAM_TAXI);
		// parseXML accepts only the Taxi, String and Date types, which matches what Taxi.toXML
		// writes.
		Store.Taxi taxi = Store.Taxi.parseXML(callParam);
		r.nickid = taxi.nickId;
		RadioGroup reasonRG = (RadioGroup) findViewById(R.id.Beschweren_RadioGroup);
		int reasonID = reasonRG.getCheckedRadioButtonId();
		// The reason codes sent are the REASON_ constants. If no button is checked the id is -1,
		// and reason is not assigned here.
		switch(reasonID) {
		case R.id.Beschweren_BlockTaxi_Absent:
			r.reason = TaxiButtonRequest.Misuse.REASON_Absent;
			break;
		case R.id.Beschweren_BlockTaxi_NotLikeDesired:
			r.reason = TaxiButtonRequest.Misuse.REASON_NotLikeDesired;
			break;
		case R.id.Beschweren_BlockTaxi_Other:
			r.reason = TaxiButtonRequest.Misuse.REASON_Other;
			break;
		}
		r.text = beschwerenET.getText().toString();
		myApplication.startReportMisuse(r, taxi);
	}

}
