package com.elledor.tb53.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.elledor.tb53.R;
import com.elledor.tb53.Store;
import com.elledor.tb53.TaxiApplication;
import com.elledor.tb53.service.TaxiButtonRequest;

/**
 * Reports misuse for the taxi passed as XML in the PARAM_TAXI extra.
 */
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

  /**
   * Called when the activity is first created. This is where you should do all
   * of your normal static set up: create views, bind data to lists, and so on.
   * This method is passed a Bundle object containing the previous state of the
   * activity, if there was one.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState); // Always call up to your parent class'
    // onCreate() method first.

    setContentView(R.layout.beschweren); // Load your layout from the layout
    // resource.
    setTheme(android.R.style.Theme_Black);

    Toast.makeText(this, R.string.TOAST_BlockTaxi, Toast.LENGTH_SHORT).show();

    // setup edittext
    beschwerenET = (EditText) findViewById(R.id.beschweren_edittext);

    // configure OK button
    Button beschwerenBT = (Button) findViewById(R.id.beschweren_speichern_btn);
    beschwerenBT.setOnClickListener(this);
  }

  /**
   * Interface definition for a callback to be invoked when a view is clicked.
   */
  public void onClick(View v) {
    TaxiApplication myApplication = TaxiApplication.getInstance(this);
    
    TaxiButtonRequest.Misuse misuse = new TaxiButtonRequest.Misuse();
    
    // Get params from intent
    String callParam = getIntent().getStringExtra(PARAM_TAXI);
    // The extra must be XML from Store.Taxi.toXML. parseXML admits only Taxi, String, Date and
    // primitives.
    Store.Taxi taxi = Store.Taxi.parseXML(callParam);
    misuse.nickid = taxi.nickId; 

    // configure reason
    RadioGroup reasonRG = (RadioGroup) findViewById(R.id.Beschweren_RadioGroup);
    int reasonID = reasonRG.getCheckedRadioButtonId();
    
    // Configure RequestRportMisuse
    switch(reasonID) {
      case R.id.Beschweren_BlockTaxi_Absent: misuse.reason = TaxiButtonRequest.Misuse.REASON_Absent; break;
      case R.id.Beschweren_BlockTaxi_NotLikeDesired: misuse.reason = TaxiButtonRequest.Misuse.REASON_NotLikeDesired; break;
      case R.id.Beschweren_BlockTaxi_Other: misuse.reason = TaxiButtonRequest.Misuse.REASON_Other; break;
    }
    // The free text may be empty.
    misuse.text = beschwerenET.getText().toString();
    
    // Request misuse
    myApplication.startReportMisuse(misuse, taxi);
    
  }
}
