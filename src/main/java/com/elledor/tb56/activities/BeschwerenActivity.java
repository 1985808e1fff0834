package com.elledor.tb56.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.elledor.tb56.R;
import com.elledor.tb56.Store;
import com.elledor.tb56.TaxiApplication;
import com.elledor.tb56.service.TaxiButtonRequest;

/**
 * Activity BeschwerenActivity
 * 
 */
public class BeschwerenActivity extends Activity implements View.OnClickListener {
	/**
	 * The extra holds Taxi XML from Taxi.toXML(). It is parsed again on every click.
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

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.beschweren);
		setTheme(android.R.style.Theme_Black);

		// Warn the user that we are blocking the driver
		Toast.makeText(this, R.string.TOAST_BlockTaxi, Toast.LENGTH_SHORT)
				.show();

		// Initialize the EditText (Comment) and the 'OK' button
		beschwerenET = (EditText) findViewById(R.id.beschweren_edittext);
		Button beschwerenBT = (Button) findViewById(R.id.beschweren_speichern_btn);

		// Assign click handlers to 'OK' button
		beschwerenBT.setOnClickListener(this);
	}

	
	/**
	 * Every press builds and starts a new report. The activity is not finished here.
	 */
	@Override
	public void onClick(View v) {
		TaxiApplication  myApplication = TaxiApplication.getInstance(this);
		TaxiButtonRequest.Misuse misuse = new TaxiButtonRequest.Misuse(); 
		
		// Find the taxi
		String callParam=this.getIntent().getStringExtra(PARAM_TAXI);		
		// Only a Taxi root is accepted by parseXML's allow list.
		Store.Taxi taxi=Store.Taxi.parseXML(callParam);
		
		misuse.nickid=taxi.nickId;
		
		RadioGroup rg = (RadioGroup) findViewById(R.id.Beschweren_RadioGroup);
		int rgID = rg.getCheckedRadioButtonId();

		// Determine the information choosed by the user
		switch (rgID) {
		// Nicht wie gewuenscht
		case R.id.Beschweren_BlockTaxi_NotLikeDesired:
			misuse.reason=TaxiButtonRequest.Misuse.REASON_NotLikeDesired;
			break;

		// Nicht da
		case R.id.Beschweren_BlockTaxi_Absent:
			misuse.reason=TaxiButtonRequest.Misuse.REASON_Absent;
			break;

		// Sonstiges
		case R.id.Beschweren_BlockTaxi_Other:
			misuse.reason=TaxiButtonRequest.Misuse.REASON_Other;
			break;

		default:
			break;
		}
		
		// Add the comment the user has written ...
		misuse.text=beschwerenET.getText().toString();
		
		// And now? GO!
		myApplication.startReportMisuse(misuse, taxi);
	}
}
