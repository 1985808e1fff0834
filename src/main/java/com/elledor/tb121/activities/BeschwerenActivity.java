/*
 * Collects a misuse complaint about a taxi that arrives as XML in the PARAM_TAXI intent extra.
 * Pressing save parses that taxi and fills a TaxiButtonRequest.Misuse with its nickId, the reason
 * chosen in the radio group and the typed text. It then hands the request and the taxi to
 * TaxiApplication.startReportMisuse.
 */
package com.elledor.tb121.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.elledor.tb121.R;
import com.elledor.tb121.Store;
import com.elledor.tb121.TaxiApplication;
import com.elledor.tb121.service.TaxiButtonRequest;

public class BeschwerenActivity extends Activity implements View.OnClickListener {
    public static final String PARAM_TAXI = "taxi";

    /**
     * Reports resume and pause to TaxiApplication, in the same way as the map activity.
     */
    public void onResume() {
        super.onResume();
        TaxiApplication.handleTopActivityResumed(this);
    }

    public void onPause() {
        super.onPause();
        TaxiApplication.handleTopActivityPaused(this);
    }

    private EditText beschwerenET;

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

    @Override
    public void onClick(View v) {
        TaxiApplication myApplication = TaxiApplication.getInstance(this);

        TaxiButtonRequest.Misuse r = new TaxiButtonRequest.Misuse();
        // The extra is read again on each click, so the launching intent must carry the taxi XML
        // under PARAM_TAXI.
        String callParam = getIntent().getStringExtra(PARAM_TAXI);

        Store.Taxi taxi = Store.Taxi.parseXML(callParam);

        r.nickid = taxi.nickId;

        RadioGroup reasonRG = (RadioGroup) findViewById(R.id.Beschweren_RadioGroup);

        // getCheckedRadioButtonId returns -1 when nothing is checked. In that case no case below
        // matches and r.reason is not assigned here.
        int reasonID = reasonRG.getCheckedRadioButtonId();

        switch (reasonID) {
            case (R.id.Beschweren_BlockTaxi_Absent):
                r.reason = TaxiButtonRequest.Misuse.REASON_Absent;
                break;

            case (R.id.Beschweren_BlockTaxi_Other):
                r.reason = TaxiButtonRequest.Misuse.REASON_Other;
                break;

            case (R.id.Beschweren_BlockTaxi_NotLikeDesired):
                r.reason = TaxiButtonRequest.Misuse.REASON_NotLikeDesired;
                break;
        }

        r.text = beschwerenET.getText().toString();

        myApplication.startReportMisuse(r, taxi);
    }
}
