/*
 * Lets the user pick a pickup date and time and keeps the last valid choice in mYear, mMonth,
 * mDay, mHour and mMinute. onCreate sets the allowed range: from now plus 15 minutes up to 23:59
 * on the day intAdvanced days later. The date and time listeners both send each new value to
 * isDateAfter, which either accepts it into the fields or turns the pickers back to the last valid
 * value. The OK button builds a Date from the fields and stores it, and its formatted text, in
 * DataManager, then closes.
 */
package com.elledor.tb34.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.elledor.tb34.DataManager;
import com.elledor.tb34.R;
import com.elledor.tb34.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeDialog extends Activity implements View.OnClickListener, TimePicker.OnTimeChangedListener
{
	
    private final static String TAG = "Taxi-eng";

    public static final String RESULT_TIME = "time";
    /**
     * Range bounds, both computed once in onCreate from the clock at that moment.
     */
    public  Date maxDate;
    public  Date minDate; 
    /**
     * Last accepted selection; the month is zero-based as in Calendar and DatePicker.
     */
    public int mYear;
    public int mMonth;
    public int mDay;
    public int mMinute;
    public int mHour;
    /**
     * True while isDateAfter itself resets the TimePicker, so onTimeChanged ignores the callbacks
     * those resets fire instead of checking them again.
     */
    public boolean timelock = false;
    private DatePicker dp;
    private TimePicker tp;
    
 	
	/**
	 * Checks a candidate against both bounds, not only the minimum. The Date takes today's
	 * Calendar with year, month and day replaced and the hour and minute set, so seconds keep the
	 * current clock value. Example: minDate 14:15 today, time turned to 14:00 today, so it is
	 * before minDate and both pickers go back.
	 */
	private void isDateAfter (int day, int month, int year, int pminute , int phour)
	{	
		Log.d(TAG, "isDateAfter" + day +"."+ month +"."+ year);
		Calendar c = Calendar.getInstance();
		c.set(year, month,day);
		Date tmpDate = c.getTime();
		Log.d(TAG, "parameter hour: " + phour);
		Log.d(TAG, "parameter minute" + pminute);	
		tmpDate.setHours(phour);
		tmpDate.setMinutes(pminute);
		
		Log.d(TAG, "tmpDate: " + tmpDate);
		//Prüfung ob Datum oder Uhrzeit zu klein
		if (tmpDate.before(minDate)) {
			// init also reattaches the date listener while moving the picker back to the last
			// valid date.
			dp.init(this.mYear, this.mMonth, this.mDay, this.mDateSetListener);
			
			Log.d(TAG, "MinDate: " + minDate);
			Log.d(TAG, "before mindate");
			//Festlegen des timelockers für die Eingabe
			timelock= true;
			//Zuletzt gültige Uhrzeit wiederherstellen
			tp.setCurrentHour(this.mHour);
			tp.setCurrentMinute(this.mMinute);
			timelock= false;
		}
		// Prüfung ob das Datum oder die Uhrzeit zu groß
		else if (tmpDate.after(maxDate)) {
			dp.init(this.mYear, this.mMonth, this.mDay, this.mDateSetListener);
			Log.d(TAG, "MaxDate: " + maxDate);

			Log.d(TAG, "after maxdate");
			
			timelock= true;
			tp.setCurrentHour(this.mHour);
			tp.setCurrentMinute(this.mMinute);
			timelock= false;
		}
		// Datum oder Uhrzeit passen, also globale Werte auf diese setzen
		else { 
			
			// Only accepted values reach these fields, so they always lie within minDate and
			// maxDate.
			this.mYear = year;
			this.mMonth = month;
			this.mDay = day;
			this.mMinute=pminute;
			this.mHour=phour;
		}
	}
	
	private DatePicker.OnDateChangedListener mDateSetListener = new DatePicker.OnDateChangedListener() 
	{
		public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
		{					 
			Log.d(TAG, "onDateChangedListener");
			// Passes the picker's current time, so a date change alone is also range-checked with
			// that time.
			isDateAfter(dayOfMonth,monthOfYear, year, tp.getCurrentMinute(), tp.getCurrentHour());
		}
		};
	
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
    	
    
    
    /** Wird beim Erstellen aufgerufen */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_abholzeit);
        this.setTheme(android.R.style.Theme_Black);
        
        // A non-numeric DataManager.strAdvancedTime makes parseInt throw, so onCreate fails.
        int intAdvanced = Integer.parseInt(DataManager.strAdvancedTime); 
		Log.d(TAG, "Advanced: "+intAdvanced);
        // Timepicker initialisieren
        tp = (TimePicker) findViewById(R.id.dialog_abholzeit_timepicker);
        tp.setIs24HourView(true);
		// DatePicker initialisieren und mit heutigem oder zuvor gewähltem Datum füllen
        if (DataManager.dateTime == null) {
        	dp = (DatePicker) findViewById(R.id.datePicker1);
            this.mDay = this.dp.getDayOfMonth();
        	this.mMonth = this.dp.getMonth();
        	this.mYear = this.dp.getYear();
        	dp.init(mYear,mMonth , mDay, mDateSetListener);
        }
        else {
        	dp = (DatePicker) findViewById(R.id.datePicker1);
        	this.mDay = DataManager.dateTime.getDate();
        	this.mMonth = DataManager.dateTime.getMonth();
        	// Date.getYear counts from 1900, and getMonth is zero-based like DatePicker.
        	this.mYear = DataManager.dateTime.getYear() + 1900;
        	dp.init(mYear,mMonth , mDay, mDateSetListener);
        }
    
        //Verhindert das Bearbeiten von editText-Feldern im Timepicker und Datepicker.
		tp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
    	dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        
        //Füllen des frühsten Abholtag und Abholzeit mit Datum und Zeit (Heute + 15min) 
		Calendar c = Calendar.getInstance();
        Date d = new Date();
        c.setTime(d);
        // Example: now Tuesday 10:50 and intAdvanced 3 give minDate Tuesday 11:05 and maxDate
        // Friday 11:05, which is later moved to Friday 23:59:00.
        c.add(Calendar.MINUTE, 15);
        minDate = c.getTime();
        //Füllen des spätesten Abholtag mit intAdvanced Tagen in der Zukunft
        c.add(Calendar.DAY_OF_YEAR, intAdvanced);
		maxDate = c.getTime(); 
		if (DataManager.dateTime == null) {
        // With no stored time, the picker starts at the earliest allowed time.
        tp.setCurrentHour(minDate.getHours());
        tp.setCurrentMinute(minDate.getMinutes());
		}
		else {
			
			tp.setCurrentHour(DataManager.dateTime.getHours());
	        tp.setCurrentMinute(DataManager.dateTime.getMinutes());
		}
		 // These setCurrentHour and setCurrentMinute calls run before the time listener is
		 // registered, so they are not range-checked; the fields are read back so they match the
		 // picker.
		 this.mMinute= tp.getCurrentMinute();
		this.mHour = tp.getCurrentHour();
        //Setzt die Maximale Abholzeit auf 23:59
        maxDate.setHours(23);
        maxDate.setMinutes(59);
        maxDate.setSeconds(0);
        //Registrieren des Zeitwechsel-Listener
       
        tp.setOnTimeChangedListener(this);

		Log.d(TAG, "MinDate: " + minDate);
		Log.d(TAG, "MaxDate: " + maxDate);
        Button okButton = (Button) findViewById(R.id.dialog_abholzeit_ok_btn);
        // Registrieren des Buttons zum Schließen des Dialogs
        okButton.setOnClickListener(this);
    }
    
    
    /** Wird beim Drücken des Buttons zum Schließen des Dialogs aufgerufen */
    public void onClick(View v) {
    	// Uses the last accepted fields rather than reading the pickers again; after any reset,
    	// both hold the same value.
    	switch (v.getId()) {
    	case R.id.dialog_abholzeit_ok_btn:
        	
    		Calendar c = Calendar.getInstance();
    		c.set(mYear, mMonth, mDay);
    		Date tmpDate = c.getTime();
    		tmpDate.setHours(mHour);
    		tmpDate.setMinutes(mMinute);
    		Log.d(TAG, "onClick"+tmpDate);
    		// Zeit formatieren und als Rückgabe-Parameter setzen
    		String formatString = this.getText(R.string.TaxiCall_Time_Format).toString();
    		// The pattern comes from a string resource and is applied with the default locale.
    		SimpleDateFormat df = new SimpleDateFormat(formatString);
    		String formatted = df.format(tmpDate);
    		// The result goes to static DataManager fields, where the next onCreate also reads
    		// dateTime as the start value.
    		DataManager.strTime = formatted;
    		DataManager.dateTime = tmpDate;	
    		this.finish();
    		
        	break;
    	}
    }

	@Override
	public void onTimeChanged(TimePicker view, int ptempHour, int ptempMinute) {
		
			// Ignores the changes that isDateAfter itself makes while turning the picker back.
			if(timelock== false) {
				isDateAfter(this.mDay,this.mMonth, this.mYear, ptempMinute, ptempHour);
			}
	}
}
