/*
 * Reports a taxi for misuse: the taxi arrives as XML in the PARAM_TAXI extra, and the save button
 * builds a Misuse from its nickId, the checked reason and the typed text, then passes it with the
 * taxi to TaxiApplication.startReportMisuse.
 */
package com.elledor.tb35.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.elledor.tb35.R;
import com.elledor.tb35.Store;
import com.elledor.tb35.TaxiApplication;
import com.elledor.tb35.service.TaxiButtonRequest;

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
		setContentView(R.layout.beschweren);
		setTheme(android.R.style.Theme_Black);

		Toast.makeText(this, R.string.TOAST_BlockTaxi, Toast.LENGTH_SHORT)
				.show();

		// Get all the View object instances.
		beschwerenET = (EditText) findViewById(R.id.beschweren_edittext);
		Button beschwerenBT = (Button) findViewById(R.id.beschweren_speichern_btn);
		beschwerenBT.setOnClickListener(this);
	}

	/**
	 * Handle all onClick click Listener.
	 */
	public void onClick(View v) {
		
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		
		TaxiButtonRequest.Misuse misuse = new TaxiButtonRequest.Misuse();
		
		String callParam = getIntent().getStringExtra(PARAM_TAXI);
		// The taxi is parsed on each click from the launching intent's extra, not kept from
		// onCreate.
		Store.Taxi taxi = Store.Taxi.parseXML(callParam);
		misuse.nickid = taxi.nickId;
		
		// *** Reason eintragen
		RadioGroup reasonRG = (RadioGroup) findViewById(R.id.Beschweren_RadioGroup);
		// When no button is checked this returns -1, no case matches and reason is never assigned
		// here.
		int reasonID = reasonRG.getCheckedRadioButtonId();

		switch (reasonID) {
		// Each radio button maps to a fixed numeric reason code: absent 1, not as desired 4, other
		// 10.
		case R.id.Beschweren_BlockTaxi_Absent:
			misuse.reason = 1;
			break;
		case R.id.Beschweren_BlockTaxi_NotLikeDesired:
			misuse.reason = 4;
			break;
		case R.id.Beschweren_BlockTaxi_Other:
			misuse.reason = 10;
			break;
		}
		
		// *** Misuse Text rein
		
		misuse.text = beschwerenET.getText().toString();
		
		// The activity does not finish itself after handing over the report.
		myApplication.startReportMisuse(misuse, taxi);
	}
}
