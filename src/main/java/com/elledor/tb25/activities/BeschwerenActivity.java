/*
 * Screen for reporting a taxi. The calling Intent carries the taxi as XML under PARAM_TAXI. The
 * save button builds a TaxiButtonRequest.Misuse from the taxi's nickId, the chosen reason and the
 * free text, then hands it with the taxi to TaxiApplication.startReportMisuse.
 */
package com.elledor.tb25.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.elledor.tb25.R;
import com.elledor.tb25.Store;
import com.elledor.tb25.TaxiApplication;
import com.elledor.tb25.service.TaxiButtonRequest;

public class BeschwerenActivity extends Activity implements View.OnClickListener {

	private EditText beschwerenET;
	/**
	 * The extra must be Store.Taxi XML, because onClick parses it with Taxi.parseXML, which
	 * accepts only Taxi, String, Date, null and primitives.
	 */
	public static final String PARAM_TAXI = "taxi";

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

		Toast.makeText(this, R.string.TOAST_BlockTaxi, Toast.LENGTH_SHORT)
				.show();

		beschwerenET = (EditText) findViewById(R.id.beschweren_edittext);
		Button beschwerenBT = (Button) findViewById(R.id.beschweren_speichern_btn);
		
		beschwerenBT.setOnClickListener(this);
	}

	public void onClick(View v) {
		TaxiApplication myApplication = TaxiApplication
				.getInstance(BeschwerenActivity.this);
		TaxiButtonRequest.Misuse r = new TaxiButtonRequest.Misuse();
		String callParam = getIntent().getStringExtra(PARAM_TAXI);
		// The taxi is parsed again on each tap from the unchanged Intent extra.
		Store.Taxi taxi = Store.Taxi.parseXML(callParam);
		r.nickid = taxi.nickId;
		RadioGroup reasonRG = (RadioGroup) findViewById(R.id.Beschweren_RadioGroup);
		int reasonID = reasonRG.getCheckedRadioButtonId();
		// Maps the checked button to reason codes REASON_Absent, REASON_NotLikeDesired or
		// REASON_Other. With nothing checked the id is -1, and r.reason keeps whatever Misuse was
		// created with.
		switch (reasonID) {
		case R.id.Beschweren_BlockTaxi_Absent:
			r.reason = TaxiButtonRequest.Misuse.REASON_Absent;
			break;
		case R.id.Beschweren_BlockTaxi_NotLikeDesired:
			r.reason = TaxiButtonRequest.Misuse.REASON_NotLikeDesired;
			break;
		case R.id.Beschweren_BlockTaxi_Other:
			r.reason = TaxiButtonRequest.Misuse.REASON_Other;
		}
		// An empty text field sends an empty string.
		r.text = beschwerenET.getText().toString();
		// Each tap builds and sends a new request, and the activity stays open afterwards.
		myApplication.startReportMisuse(r, taxi);
	}

}
