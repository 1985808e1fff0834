/*
 * Screen for reporting a taxi. The taxi arrives as Taxi XML in the PARAM_TAXI extra. Pressing the
 * save button builds a Misuse request from the taxi's nickId, the reason chosen in the radio group
 * and the typed text, then passes the request and the taxi to TaxiApplication.startReportMisuse.
 */
package com.elledor.tb83.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.elledor.tb83.R;
import com.elledor.tb83.Store;
import com.elledor.tb83.TaxiApplication;
import com.elledor.tb83.service.TaxiButtonRequest;

public class BeschwerenActivity extends Activity implements
		View.OnClickListener {
	private EditText beschwerenET;
	/**
	 * Intent extra key; its value is read with Taxi.parseXML, so it must be XML in the form
	 * Taxi.toXML writes.
	 */
	public static final String PARAM_TAXI = "taxi";

	@Override
	public void onResume()
	{
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}

	/*
	 * Set up the layout and the save button
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.beschweren);
		setTheme(android.R.style.Theme_Black);
		// Shown each time the screen is created, before the user picks a reason.
		Toast.makeText(this, R.string.TOAST_BlockTaxi, Toast.LENGTH_SHORT)
				.show();
		beschwerenET = (EditText) findViewById(R.id.beschweren_edittext);

		Button beschwerenBT = (Button) findViewById(R.id.beschweren_speichern_btn);
		beschwerenBT.setOnClickListener(this);

	}

	/*
	 * Report the taxi with the selected reason and the entered text
	 */
	@Override
	public void onClick(View v) {
		TaxiApplication myApplication = 
			TaxiApplication.getInstance(BeschwerenActivity.this);
		TaxiButtonRequest.Misuse r = new TaxiButtonRequest.Misuse();

		// The taxi is parsed only when the button is pressed, with the restricted Taxi reader; XML
		// naming other classes makes parseXML throw.
		String callParam = getIntent().getStringExtra(PARAM_TAXI);
		Store.Taxi taxi = Store.Taxi.parseXML(callParam);
		r.nickid = taxi.nickId;

		// reason
		RadioGroup reasonRG = (RadioGroup) findViewById(R.id.Beschweren_RadioGroup);
		int reasonID = reasonRG.getCheckedRadioButtonId();
		// Each radio button maps to a reason code (REASON_NotLikeDesired, REASON_Absent,
		// REASON_Other); with none checked, reason keeps the value Misuse starts with.
		switch (reasonID) {
		case R.id.Beschweren_BlockTaxi_NotLikeDesired:
			r.reason = TaxiButtonRequest.Misuse.REASON_NotLikeDesired;
			break;
		case R.id.Beschweren_BlockTaxi_Absent:
			r.reason = TaxiButtonRequest.Misuse.REASON_Absent;
			break;
		case R.id.Beschweren_BlockTaxi_Other:
			r.reason = TaxiButtonRequest.Misuse.REASON_Other;
			break;
		default:
			break;
		}

		// The typed text is sent as it stands and may be empty.
		r.text = beschwerenET.getText().toString();
		myApplication
				.startReportMisuse(r, taxi);
	}
}
