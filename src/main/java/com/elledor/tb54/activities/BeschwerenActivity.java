/*
 * Sends a misuse report about one taxi. The taxi arrives as XML in the PARAM_TAXI extra. Pressing
 * the save button builds a TaxiButtonRequest.Misuse from the taxi's nick id, the chosen reason and
 * the free text, then hands the request and the taxi to TaxiApplication.startReportMisuse.
 */
package com.elledor.tb54.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.elledor.tb54.R;
import com.elledor.tb54.Store;
import com.elledor.tb54.TaxiApplication;
import com.elledor.tb54.service.TaxiButtonRequest;

/**
 * Activity for filing a complain about a taxi to the server 
 */
public class BeschwerenActivity extends Activity implements View.OnClickListener{
	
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
	
	/**
	 * Name of the call parameter carrying the xml of the affected taxi.
	 */
	public static final String PARAM_TAXI = "taxi";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.beschweren);
		setTheme(android.R.style.Theme_Black);
		
		Toast.makeText(this, R.string.TOAST_BlockTaxi, Toast.LENGTH_SHORT).show();
		
		beschwerenET =(EditText) findViewById(R.id.beschweren_edittext);
		
		Button beschwerenBT =(Button) findViewById(R.id.beschweren_speichern_btn);
		beschwerenBT.setOnClickListener(this);
	}

	public void onClick(View v) {
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		
		TaxiButtonRequest.Misuse r = new TaxiButtonRequest.Misuse();
		
		// The extra is parsed again on every click with Store's restricted reader, so it must be a
		// Taxi's toXML output.
		String callParam = getIntent().getStringExtra(PARAM_TAXI);
		Store.Taxi taxi = Store.Taxi.parseXML(callParam);
		
		r.nickid = taxi.nickId;
		
		RadioGroup reasonRG = (RadioGroup) findViewById(R.id.Beschweren_RadioGroup);
		int reasonID = reasonRG.getCheckedRadioButtonId();
		// getCheckedRadioButtonId returns -1 when no reason is checked; that case falls to default
		// and leaves r.reason unassigned here.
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

		default:
			break;
		}
		// The text may be empty; it is sent as typed.
		r.text = beschwerenET.getText().toString();
		
		// The activity does not finish itself here.
		myApplication.startReportMisuse(r, taxi);
		
	}

	
}
