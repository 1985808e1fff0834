/*
 * Collects a misuse report about one taxi. The taxi arrives as XML in the PARAM_TAXI extra. When
 * the save button is pressed, the selected reason and the free text are packed into a
 * TaxiButtonRequest.Misuse and handed with the taxi to TaxiApplication.startReportMisuse.
 */
package com.elledor.tb28.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.elledor.tb28.R;
import com.elledor.tb28.Store;
import com.elledor.tb28.TaxiApplication;
import com.elledor.tb28.service.TaxiButtonRequest;

public class BeschwerenActivity extends Activity
implements  View.OnClickListener{
	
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
		Toast.makeText(this, R.string.TOAST_BlockTaxi, Toast.LENGTH_SHORT).show();
		beschwerenET = (EditText) findViewById(R.id.beschweren_edittext);
		
		Button beschwerenBT = (Button) findViewById(R.id.beschweren_speichern_btn);	
		
		
		beschwerenBT.setOnClickListener(this);
		
			
	}
	
	public void onClick(View v) {
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		
		TaxiButtonRequest.Misuse misuse = new TaxiButtonRequest.Misuse();
		
		String callParam = getIntent().getStringExtra(PARAM_TAXI);
		// Parsed through Store's restricted reader, so malformed XML or a type outside the
		// allowlist makes this throw.
		Store.Taxi taxi = Store.Taxi.parseXML(callParam);
		misuse.nickid = taxi.nickId;
		
		RadioGroup reasonRG = (RadioGroup) findViewById(R.id.Beschweren_RadioGroup);
		
		// Returns -1 when no radio button is checked. In that case no case matches and
		// misuse.reason keeps the value it had on construction.
		int reasonID = reasonRG.getCheckedRadioButtonId();
		
		// map the selected reason to its misuse code
		switch (reasonID) {
		case R.id.Beschweren_BlockTaxi_Absent:
			misuse.reason = TaxiButtonRequest.Misuse.REASON_Absent;
			break;
		case R.id.Beschweren_BlockTaxi_Other:
			misuse.reason = TaxiButtonRequest.Misuse.REASON_Other;
			break;
		case R.id.Beschweren_BlockTaxi_NotLikeDesired:
			misuse.reason = TaxiButtonRequest.Misuse.REASON_NotLikeDesired;
			break;				
		}
		
		misuse.text = beschwerenET.getText().toString();
		
				
		myApplication.startReportMisuse(misuse, taxi);		
	}	
}
