/*
 * Screen for reporting a taxi: the caller passes the taxi as Store.Taxi XML in the PARAM_TAXI
 * extra. The save button builds a TaxiButtonRequest.Misuse from the taxi's nickId, the reason from
 * the checked radio button and the typed text, and hands it, together with the taxi, to
 * TaxiApplication.startReportMisuse.
 */
package com.elledor.tb32.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.elledor.tb32.R;
import com.elledor.tb32.Store;
import com.elledor.tb32.TaxiApplication;
import com.elledor.tb32.service.TaxiButtonRequest;

public class BeschwerenActivity extends Activity implements View.OnClickListener {

	/**
	 * The extra must hold Store.Taxi.toXML output, because onClick reads it back with
	 * Taxi.parseXML.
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
        
        Toast.makeText(this, R.string.TOAST_BlockTaxi, Toast.LENGTH_SHORT).show();
     	
        beschwerenET = (EditText) findViewById(R.id.beschweren_edittext);
        
        Button beschwerenBT = (Button)findViewById(R.id.beschweren_speichern_btn);
		// register event handler
		beschwerenBT.setOnClickListener(this);
    }

	/**
	 * Only the save button is registered, so the view id isn't checked; the taxi extra is parsed
	 * again on each click.
	 */
	public void onClick(View v) {
		TaxiApplication myApplication = TaxiApplication.getInstance(this);
		TaxiButtonRequest.Misuse r = new TaxiButtonRequest.Misuse();
		String ccallParam = getIntent().getStringExtra(PARAM_TAXI);
		Store.Taxi taxi = Store.Taxi.parseXML(ccallParam);
		r.nickid = taxi.nickId;
		RadioGroup reasonRG = (RadioGroup) BeschwerenActivity.this.findViewById(R.id.Beschweren_RadioGroup);
		// The checked button maps to reason code REASON_Absent, REASON_NotLikeDesired or
		// REASON_Other. When no button is checked, the switch leaves r.reason as it was.
		switch (reasonRG.getCheckedRadioButtonId()) {
		case R.id.Beschweren_BlockTaxi_Absent:
			r.reason = TaxiButtonRequest.Misuse.REASON_Absent;
			break;
		case R.id.Beschweren_BlockTaxi_NotLikeDesired:
			//abgekackter fahrstill
			r.reason = TaxiButtonRequest.Misuse.REASON_NotLikeDesired;
			break;
			
		case R.id.Beschweren_BlockTaxi_Other:
			// sonstiges
			r.reason = TaxiButtonRequest.Misuse.REASON_Other;
			break;
		}
		// The text is sent as typed and may be empty.
		r.text = BeschwerenActivity.this.beschwerenET.getText().toString();
		
		// The activity does not finish itself here.
		myApplication.startReportMisuse(r, taxi);
	}
}
