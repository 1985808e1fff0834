/*
 * Complaint form for a taxi. The taxi arrives as XML in the PARAM_TAXI extra. Each press of the
 * save button builds a Misuse from the taxi's nick id, the chosen reason and the free text, and
 * passes it with the taxi to TaxiApplication.startReportMisuse. The screen stays open afterwards.
 */
package com.elledor.tb50.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.elledor.tb50.R;
import com.elledor.tb50.Store;
import com.elledor.tb50.TaxiApplication;
import com.elledor.tb50.service.TaxiButtonRequest;

public class BeschwerenActivity extends Activity implements View.OnClickListener {

	private EditText beschwerenET;
	/**
	 * Extra key; its value must be Taxi.toXML output, since onClick parses it with Taxi.parseXML.
	 */
	public final static String PARAM_TAXI = "taxi";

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
		setContentView(R.layout.beschweren);
		setTheme(android.R.style.Theme_Black);
		Toast.makeText(this, R.string.TOAST_BlockTaxi, Toast.LENGTH_SHORT).show();
		beschwerenET = (EditText)findViewById(R.id.beschweren_edittext);

		Button beschwerenBT = (Button)findViewById(R.id.beschweren_speichern_btn);
		beschwerenBT.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The taxi extra is parsed again on every click; parseXML accepts only the Taxi, String
		// and Date types.
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		TaxiButtonRequest.Misuse misuse = new TaxiButtonRequest.Misuse();
		String callParam = getIntent().getStringExtra(PARAM_TAXI);
		Store.Taxi taxi = Store.Taxi.parseXML(callParam);
		misuse.nickid =  taxi.nickId;


		// Gründe-RadioButton-Gruppe auslesen
		RadioGroup ReasonRG = (RadioGroup)findViewById(R.id.Beschweren_RadioGroup);
		int reasonID = ReasonRG.getCheckedRadioButtonId();
		// Maps the chosen radio button to reason codes REASON_Absent, REASON_NotLikeDesired and REASON_Other. With nothing checked the id is
		// -1, and reason keeps whatever Misuse sets it to.
		switch (reasonID) {
		case R.id.Beschweren_BlockTaxi_Absent:
			misuse.reason=TaxiButtonRequest.Misuse.REASON_Absent;
			break;
		case R.id.Beschweren_BlockTaxi_NotLikeDesired:
			misuse.reason=TaxiButtonRequest.Misuse.REASON_NotLikeDesired;
			break;
		case R.id.Beschweren_BlockTaxi_Other:
			misuse.reason=TaxiButtonRequest.Misuse.REASON_Other;
			break;
		default:
			break;
		}

		// The text is sent as typed and may be empty.
		misuse.text = beschwerenET.getText().toString();
		myApplication.startReportMisuse( misuse, taxi);
	}
}
