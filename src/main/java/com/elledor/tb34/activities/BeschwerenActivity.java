/*
 * Reports misuse of a taxi. The taxi arrives as XML in the intent extra PARAM_TAXI. Pressing the
 * save button builds a Misuse request from the taxi's nickId, the checked reason and the entered
 * text, then passes it with the taxi to the application's startReportMisuse.
 */
package com.elledor.tb34.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.elledor.tb34.R;
import com.elledor.tb34.Store;
import com.elledor.tb34.TaxiApplication;
import com.elledor.tb34.service.TaxiButtonRequest;

/**
 * Melde Beschwerden an.
 */
public class BeschwerenActivity extends Activity implements //
    View.OnClickListener //
{
  
  /**
   * Konstante für die zu meldenden Taxis der Beschwerdefunktion
   */
  public static final String PARAM_TAXI = "taxi";
  /**
   * Eingabefeld für den Text der Beschwerde
   */
  private EditText beschwerenET;
  
  /**
   * Tells TaxiApplication that this activity has come to the front, and in onPause that it has
   * left.
   */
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
    // Shows a short notice as soon as the screen opens.
    Toast.makeText(this, R.string.TOAST_BlockTaxi, Toast.LENGTH_SHORT).show();
    beschwerenET = (EditText) findViewById(R.id.beschweren_edittext);
    Button beschwerenBT = (Button) findViewById(R.id.beschweren_speichern_btn);
    beschwerenBT.setOnClickListener(this);
  }
  
  /**
   * Only the save button uses this listener. Each press builds and sends a new request, and the
   * activity stays open afterwards.
   */
  @Override
  public void onClick(View v) {
    TaxiApplication myApplication = TaxiApplication.getInstance(BeschwerenActivity.this);
    TaxiButtonRequest.Misuse r = new TaxiButtonRequest.Misuse();
    // The extra must be XML as written by Store.Taxi.toXML. parseXML only allows the Taxi, String
    // and Date types.
    String callParam = this.getIntent().getStringExtra(PARAM_TAXI);
    Store.Taxi taxi = Store.Taxi.parseXML(callParam);
    r.nickid = taxi.nickId;
    RadioGroup reasonRG = (RadioGroup) findViewById(R.id.Beschweren_RadioGroup);
    int reasonID = reasonRG.getCheckedRadioButtonId();
    // Maps the chosen button to reason codes REASON_Absent, REASON_NotLikeDesired or REASON_Other.
    // If no button is checked, no case matches and r.reason is left unchanged.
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
    }
    // The free text is sent as typed and may be empty.
    r.text = beschwerenET.getText().toString();
    myApplication.startReportMisuse(r, taxi);
  }
  
}
