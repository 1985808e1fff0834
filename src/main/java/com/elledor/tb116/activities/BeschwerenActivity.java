/*
 * Lets the user report a misused taxi, which is passed in as XML under PARAM_TAXI. Pressing the
 * save button parses the taxi, maps the checked radio button to a Misuse reason code and adds the
 * free text. It then hands the request and the taxi to TaxiApplication.startReportMisuse.
 */
package com.elledor.tb116.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.elledor.tb116.R;
import com.elledor.tb116.Store;
import com.elledor.tb116.TaxiApplication;
import com.elledor.tb116.service.TaxiButtonRequest;

public class BeschwerenActivity extends Activity implements View.OnClickListener {
	/* The following fields must be provided as input parameters to this activity. */
	public static final String PARAM_TAXI = "taxi";

	/**
	 * Holds the free-text complaint, which is read only when the button is pressed.
	 */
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

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.beschweren);
		setTheme(android.R.style.Theme_Black);

		Toast.makeText(this, R.string.TOAST_BlockTaxi, Toast.LENGTH_SHORT).show();

		beschwerenET = (EditText) findViewById(R.id.beschweren_edittext);
		final Button beschwerenBT = (Button) findViewById(R.id.beschweren_speichern_btn);
		beschwerenBT.setOnClickListener(this);
	}

	public void onClick(View v) {
		final TaxiApplication myApplication = TaxiApplication.getInstance(this);

		final TaxiButtonRequest.Misuse r = new TaxiButtonRequest.Misuse();
		// The taxi is parsed again on each press, so every press builds and sends a new request.
		String callParam = getIntent().getStringExtra(PARAM_TAXI);
		Store.Taxi taxi = Store.Taxi.parseXML(callParam);
		r.nickid = taxi.nickId;
		
		final RadioGroup reasonRG = (RadioGroup) findViewById(R.id.Beschweren_RadioGroup);
		final int reasonID = reasonRG.getCheckedRadioButtonId();
		// Reason codes sent with the misuse report.
		switch (reasonID) {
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
