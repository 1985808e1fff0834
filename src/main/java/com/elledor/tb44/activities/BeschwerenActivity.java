/*
 * Screen for reporting a taxi. It reads the taxi passed in the intent, and when the button is
 * pressed it builds a misuse request from the taxi's nickId, the reason chosen in the radio group
 * and the free text. It then hands the request and the taxi to the application's
 * startReportMisuse.
 */
package com.elledor.tb44.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.elledor.tb44.R;
import com.elledor.tb44.Store;
import com.elledor.tb44.TaxiApplication;
import com.elledor.tb44.service.TaxiButtonRequest;

public class BeschwerenActivity extends Activity implements  View.OnClickListener
{
  /**
   * The intent extra holds the output of Store.Taxi.toXML. It is parsed again on every click, not
   * when the screen is created.
   */
  public static final String PARAM_TAXI = "taxi";
  private EditText beschwerenET;

  @Override
  public void onResume()
  {
    super.onResume();

    TaxiApplication.handleTopActivityResumed(this);
  }

  @Override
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
    setTheme (android.R.style.Theme_Black);



    Toast.makeText(this, R.string.TOAST_BlockTaxi, Toast.LENGTH_SHORT).show();
    beschwerenET = (EditText) findViewById(R.id.beschweren_edittext);
    final Button beschwerenBT = (Button) findViewById(R.id.beschweren_speichern_btn);
    
    beschwerenBT.setOnClickListener(this);
  }

  @Override
  public void onClick(View v)
  {
    final TaxiApplication myApplication = TaxiApplication.getInstance(this);
    
    final TaxiButtonRequest.Misuse r = new TaxiButtonRequest.Misuse();
    final String callParam = getIntent().getStringExtra(PARAM_TAXI);
    final Store.Taxi taxi = Store.Taxi.parseXML(callParam);
    r.nickid = taxi.nickId;
    final RadioGroup reasonRG = (RadioGroup) findViewById(R.id.Beschweren_RadioGroup);
    final int reasonID = reasonRG.getCheckedRadioButtonId();
    // The radio buttons map to reason codes REASON_Absent, REASON_NotLikeDesired and REASON_Other.
    // If nothing is checked the id is -1 and r.reason is left unset here.
    switch(reasonID)
    {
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
    // The text is sent as typed, including when it is empty.
    r.text = beschwerenET.getText().toString();

    myApplication.startReportMisuse(r,taxi);
  }
}
