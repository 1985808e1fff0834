/*
 * Screen for reporting a taxi. On each press of the save button, the taxi is rebuilt from the
 * "taxi" intent extra, and a Misuse is filled with its nickId, the reason chosen in the radio
 * group and the free text. The Misuse and the taxi are then handed to
 * TaxiApplication.startReportMisuse.
 */
package com.elledor.tb81.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.elledor.tb81.R;
import com.elledor.tb81.Store;
import com.elledor.tb81.TaxiApplication;
import com.elledor.tb81.service.TaxiButtonRequest;

public class BeschwerenActivity extends Activity implements View.OnClickListener
{
	public static final String PARAM_TAXI = "taxi";

	@Override
	@SuppressWarnings("deprecation")
	public void onResume()
	{
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onPause()
	{
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.beschweren);
		setTheme(android.R.style.Theme_Black);
		
		Toast.makeText(this,R.string.TOAST_BlockTaxi,Toast.LENGTH_SHORT).show();
		
		// Kept as a field so onClick can read the complaint text.
		beschwerenET = (EditText) findViewById(R.id.beschweren_edittext);
		final Button beschwerenBT = (Button) findViewById(R.id.beschweren_speichern_btn);
		
		beschwerenBT.setOnClickListener(this);
				
	}
	
	private EditText beschwerenET;
	@Override
	public void onClick(View v)
	{
		final TaxiApplication myApplication = TaxiApplication.getInstance(this); 
		
		// Daten abrufen
		TaxiButtonRequest.Misuse misuse = new TaxiButtonRequest.Misuse();
		// Expected to hold XML produced by Store.Taxi.toXML; the restricted reader in
		// Store.Taxi.parseXML rejects XML that names other types.
		String callParam = getIntent().getStringExtra(PARAM_TAXI);
		
		final Store.Taxi taxi = Store.Taxi.parseXML(callParam);
		
		misuse.nickid = taxi.nickId;
		
		// Reason wird durch RadioButton gesetzt....
		final RadioGroup reasonRG = (RadioGroup)findViewById(R.id.Beschweren_RadioGroup);
		final int reasonID = reasonRG.getCheckedRadioButtonId();
		
		// Maps the checked radio button to REASON_Absent, REASON_NotLikeDesired or REASON_Other.
		// With none checked, reason keeps whatever value Misuse starts with.
		switch(reasonID)
		{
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
		misuse.text = beschwerenET.getText().toString();
		
		// Missbrauch melden
		myApplication.startReportMisuse(misuse, taxi);
	}
}
