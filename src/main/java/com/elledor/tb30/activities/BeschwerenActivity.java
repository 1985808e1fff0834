/*
 * Complaint screen for one taxi. The taxi arrives as Store.Taxi XML in the PARAM_TAXI intent
 * extra. Pressing save builds a TaxiButtonRequest.Misuse from the taxi's nickId, the chosen reason
 * and the typed text, and hands it to TaxiApplication.startReportMisuse.
 */
package com.elledor.tb30.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.elledor.tb30.R;
import com.elledor.tb30.Store;
import com.elledor.tb30.TaxiApplication;
import com.elledor.tb30.service.TaxiButtonRequest;

public class BeschwerenActivity extends Activity implements View.OnClickListener {

    /**
     * Extra key for the taxi, given as a Store.Taxi.toXML string; it is parsed again on each
     * click.
     */
    public static final String PARAM_TAXI = "taxi";
    private EditText beschwerenET;

    @Override
    public void onResume() {
        super.onResume();
        TaxiApplication.handleTopActivityResumed( this );
    }

    @Override
    public void onPause() {
        super.onPause();
        TaxiApplication.handleTopActivityPaused( this );
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.beschweren );
        setTheme(android.R.style.Theme_Black);
        Toast toast = Toast.makeText( this, R.string.TOAST_BlockTaxi, Toast.LENGTH_SHORT );
        toast.show();

        beschwerenET = (EditText) findViewById( R.id.beschweren_edittext );

        Button beschwerenBT = (Button) findViewById( R.id.beschweren_speichern_btn );
        beschwerenBT.setOnClickListener( this );
    }

    /**
     * The save button is the only view registered, so every click here sends a report. The
     * activity stays open afterwards.
     */
    public void onClick( View v ) {
        TaxiApplication myApplication = TaxiApplication.getInstance( this );

        TaxiButtonRequest.Misuse request = new TaxiButtonRequest.Misuse();

        String callParam = getIntent().getStringExtra( PARAM_TAXI );
        // Only Taxi, String and Date are allowed when parsing, so the extra must hold a plain Taxi
        // XML.
        Store.Taxi taxi = Store.Taxi.parseXML( callParam );

        request.nickid = taxi.nickId;

        RadioGroup reasonRG = (RadioGroup) findViewById( R.id.Beschweren_RadioGroup );

        int reasonID = reasonRG.getCheckedRadioButtonId();

        // Radio buttons map to reason codes REASON_Absent, REASON_NotLikeDesired and REASON_Other.
        // With nothing checked, getCheckedRadioButtonId() returns -1 and request.reason is left unset.
        switch ( reasonID ) {
            case R.id.Beschweren_BlockTaxi_Absent:
                request.reason = TaxiButtonRequest.Misuse.REASON_Absent;
                break;
            case R.id.Beschweren_BlockTaxi_NotLikeDesired:
                request.reason = TaxiButtonRequest.Misuse.REASON_NotLikeDesired;
                break;
            case R.id.Beschweren_BlockTaxi_Other:
                request.reason = TaxiButtonRequest.Misuse.REASON_Other;
                break;
        }

        // The text is sent as typed and may be empty.
        request.text = beschwerenET.getText().toString();

        myApplication.startReportMisuse( request, taxi );

    }

}
