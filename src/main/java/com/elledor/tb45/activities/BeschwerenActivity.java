/*
 * Lets the user report a taxi, which is passed in as XML in the PARAM_TAXI extra. When the save
 * button is clicked, it builds a TaxiButtonRequest.Misuse from the taxi's nickId, the checked
 * reason and the typed text, and hands it with the taxi to TaxiApplication.startReportMisuse. The
 * activity does not finish itself after sending.
 */
package com.elledor.tb45.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.elledor.tb45.R;
import com.elledor.tb45.Store;
import com.elledor.tb45.TaxiApplication;
import com.elledor.tb45.service.TaxiButtonRequest;

public class BeschwerenActivity extends Activity implements View.OnClickListener {

	/**
	 * Intent extra key; its value must be a Store.Taxi written with Taxi.toXML.
	 */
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
		
		final Toast toast = Toast.makeText(this, R.string.TOAST_BlockTaxi, Toast.LENGTH_SHORT);
		toast.show();
		
		beschwerenET = (EditText) findViewById(R.id.beschweren_edittext);
		final Button beschwerenBT = (Button) findViewById(R.id.beschweren_speichern_btn);

		beschwerenBT.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		final TaxiApplication myApplication = TaxiApplication.getInstance(this);
		final TaxiButtonRequest.Misuse misuse = new TaxiButtonRequest.Misuse();
		
		// The extra is parsed again on each click, so every report works on a fresh Taxi object.
		String callParam = getIntent().getStringExtra(PARAM_TAXI);
		final Store.Taxi taxi = Store.Taxi.parseXML(callParam);	        
		misuse.nickid = taxi.nickId;
		
		final RadioGroup reasonRG = (RadioGroup) findViewById(R.id.Beschweren_RadioGroup);
		final int reasonID = reasonRG.getCheckedRadioButtonId();
		// Maps the checked button to a reason code: REASON_Absent, REASON_NotLikeDesired or REASON_Other.
		// With nothing checked the id is -1, and reason stays as the Misuse was constructed.
		switch (reasonID) {
		case R.id.Beschweren_BlockTaxi_Absent:
			misuse.reason = TaxiButtonRequest.Misuse.REASON_Absent;
			break;
		case R.id.Beschweren_BlockTaxi_NotLikeDesired:
			misuse.reason = TaxiButtonRequest.Misuse.REASON_NotLikeDesired;
			break;
		case R.id.Beschweren_BlockTaxi_Other:
			misuse.reason = TaxiButtonRequest.Misuse.REASON_Other;
			break;
		}
		// May be empty; the text is sent as typed.
		misuse.text = beschwerenET.getText().toString();
		myApplication.startReportMisuse(misuse, taxi);
	}
}
