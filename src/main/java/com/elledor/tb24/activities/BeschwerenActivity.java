/*
 * Screen for reporting a taxi. Each click on the save button parses the taxi passed as XML in the
 * intent and builds a Misuse request. The request carries the taxi's nick id, the reason chosen in
 * the radio group and the free text. It is then handed, together with the taxi, to
 * TaxiApplication.startReportMisuse.
 */
package com.elledor.tb24.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.elledor.tb24.R;
import com.elledor.tb24.Store;
import com.elledor.tb24.TaxiApplication;
import com.elledor.tb24.service.TaxiButtonRequest;

public class BeschwerenActivity extends Activity implements View.OnClickListener {

    /**
     * Intent extra key; the caller puts a Store.Taxi in it as the XML from Taxi.toXML.
     */
    public static final String PARAM_TAXI = "taxi"; //$NON-NLS-1$
    private EditText           beschwerenET;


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
	       beschwerenBT .setOnClickListener(this);
 
	}
	


	   @Override
	    public void onClick(View v) {  // Button beschwerenBT
         TaxiApplication myApplication = TaxiApplication.getInstance(BeschwerenActivity.this);
	       TaxiButtonRequest.Misuse r = new TaxiButtonRequest.Misuse();
	       String callParam = this.getIntent().getStringExtra(PARAM_TAXI);
	       // The taxi is parsed from the intent again on every click.
	       Store.Taxi taxi = Store.Taxi.parseXML(callParam);
	       r.nickid = taxi.nickId;
	       RadioGroup reasonRG = (RadioGroup) findViewById(R.id.Beschweren_RadioGroup);
	 	   int reasonID = reasonRG.getCheckedRadioButtonId();
	 	   // With no radio button checked the id is -1, which matches no case, so r.reason keeps
	 	   // the value it got in Misuse.
	 	   switch (reasonID){
	 	   		case R.id.Beschweren_BlockTaxi_Absent:
	 	   			r.reason = TaxiButtonRequest.Misuse.REASON_Absent;
	 	   			break;
	 	   		case R.id.Beschweren_BlockTaxi_Other:
	 	   			r.reason= TaxiButtonRequest.Misuse.REASON_Other;
	 	   			break;
	 	   		case R.id.Beschweren_BlockTaxi_NotLikeDesired:
	 	   			r.reason = TaxiButtonRequest.Misuse.REASON_NotLikeDesired;
	 	   			break;
	 	   		}
	 	r.text = beschwerenET.getText().toString();

	       myApplication.startReportMisuse(r,taxi);
	    }
	}
