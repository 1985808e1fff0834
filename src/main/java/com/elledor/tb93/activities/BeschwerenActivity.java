/*
 * Complaint form for one taxi: the caller passes the taxi as Store.Taxi XML under PARAM_TAXI.
 * Pressing save builds a TaxiButtonRequest.Misuse from the taxi's nickId, the chosen radio reason
 * and the typed text, then hands the request and the taxi to TaxiApplication.startReportMisuse.
 */
package com.elledor.tb93.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.elledor.tb93.R;
import com.elledor.tb93.Store;
import com.elledor.tb93.TaxiApplication;
import com.elledor.tb93.service.TaxiButtonRequest;

public class BeschwerenActivity extends Activity implements View.OnClickListener {


	@Override
	public void onResume(){
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}
	@Override
	public void onPause(){
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}	
	// parent passes a Store.Taxi as XML

	public static final String PARAM_TAXI = "taxi";

	private EditText beschwerenET;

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

	@Override
	public void onClick(View arg0) {

		TaxiApplication myApplication = TaxiApplication.getInstance(this);

		TaxiButtonRequest.Misuse r = new TaxiButtonRequest.Misuse();

		Intent callingIntent = getIntent();

		String callParam = callingIntent.getStringExtra(PARAM_TAXI);

		// The extra is parsed again on every press; parseXML rejects XML whose types fall outside
		// Taxi, String, Date and the primitives.
		Store.Taxi taxi = Store.Taxi.parseXML(callParam);

		r.nickid = taxi.nickId;

		RadioGroup reasonRG = (RadioGroup) findViewById(R.id.Beschweren_RadioGroup);

		int reasonID = reasonRG.getCheckedRadioButtonId();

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
		// With no radio button checked the id is -1, and reason keeps whatever default Misuse
		// gives it.
		default:
			break;
		}

		r.text = beschwerenET.getText().toString();

		myApplication.startReportMisuse(r, taxi);
	}
}
