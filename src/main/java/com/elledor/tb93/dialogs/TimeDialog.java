/*
 * Lets the user pick a pickup date and time between 15 minutes from now and a number of days ahead
 * taken from DataManager.strAdvancedTime, and stores the choice in DataManager. onCreate fills the
 * pickers from DataManager.dateTime or from the earliest allowed time, computes minDate and
 * maxDate and saves the accepted values in mYear to mMinute. Each date or time change goes through
 * isDateAfter, which either accepts a value inside the range into those fields or resets both
 * pickers to the last accepted values; timelock keeps that reset from re-entering the check. The
 * OK button formats the accepted values into DataManager.strTime and dateTime and then finishes.
 */
package com.elledor.tb93.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.elledor.tb93.DataManager;
import com.elledor.tb93.R;
import com.elledor.tb93.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeDialog extends Activity implements View.OnClickListener, TimePicker.OnTimeChangedListener {

    public static final String RESULT_TIME = "time";

    private final static String TAG        = "Taxi-eng";
    private TimePicker         tp;
    private DatePicker 		   dp;
    /**
     * Last accepted date and time; the pickers are reset to these when a change leaves the range.
     * mMonth is zero-based, as in Calendar and DatePicker.
     */
    public int mHour;
    public int mMinute;
    public int mYear;
    public int mMonth;
    public int mDay;

    /**
     * True only while isDateAfter moves the time picker itself, so onTimeChanged ignores those
     * changes.
     */
    public boolean timelock = false;
    
    /**
     * minDate is now plus 15 minutes; maxDate lies the given number of days after it and is moved
     * to 23:59 of that day.
     */
    public Date minDate;
    public Date maxDate;
    
    /**
     * A new date is checked together with the time currently shown in the time picker.
     */
    private DatePicker.OnDateChangedListener mDateSetListener =
        new DatePicker.OnDateChangedListener() {
            public void onDateChanged(DatePicker view, int year,
            		int monthOfYear, int dayOfMonth) {
                  Log.d(TAG, "onDateChangedListener");
                  isDateAfter (dayOfMonth, monthOfYear, year, tp.getCurrentMinute(), tp.getCurrentHour ());
            }
        };
    


    
    /**
     * Calendar.getInstance keeps the current seconds and milliseconds after set(year, month, day),
     * and only hours and minutes are replaced, so the comparison with minDate and maxDate includes
     * the present seconds.
     */
    private void isDateAfter (int day , int month, int year, int pminute, int phour) {
        Log.d(TAG, "isDateAfter" + day+  "." + month + "." + year );
        Calendar c = Calendar.getInstance();
        c.set(year, month, day);
        Date tmpDate = c.getTime();
    	Log.d(TAG, "parameter hour: " + phour);
    	Log.d(TAG, "parameter minute" + pminute);
        tmpDate.setHours (phour);
        tmpDate.setMinutes(pminute);
        Log.d(TAG, "tmpDate: " + tmpDate);

        // Before minDate: dp.init restores the last date and reattaches the listener, and the time
        // is restored while timelock is set.
        if (tmpDate.before (minDate)) {
        	// set dp to last save date
        	dp.init (mYear, mMonth, mDay , mDateSetListener);
            Log.d(TAG, "MinDate: " + minDate);
            Log.d(TAG, "before mindate");
            // set the last tp
        	timelock = true;
            tp.setCurrentHour (mHour);
            tp.setCurrentMinute(mMinute);
            timelock = false;
            
        } else
        if (tmpDate.after (maxDate)) {
            dp.init (mYear, mMonth, mDay , mDateSetListener);
            Log.d(TAG, "MaxDate: " + maxDate);
            Log.d(TAG, "after maxdate");
          	timelock = true;
            tp.setCurrentHour (mHour);
            tp.setCurrentMinute(mMinute);
            timelock = false;
        } else {
            // Inside the range the values become the new fallback for later resets.
            mYear = year;
            mMonth = month;
            mDay= day;
            mMinute = pminute;
            mHour = phour;
        }           
    }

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

        setContentView(R.layout.dialog_abholzeit);
        setTheme(android.R.style.Theme_Black);

        // strAdvancedTime must hold a decimal integer, or parseInt throws and onCreate fails.
        int advance = Integer.parseInt(DataManager.strAdvancedTime);
        Log.d(TAG, "Advanced: " + advance);
        
        // Finde und merke den TimePicker
        tp = (TimePicker) findViewById(R.id.dialog_abholzeit_timepicker);
        tp.setIs24HourView(true);

        //set datepicker
        if (DataManager.dateTime == null)  {
	        // initialize the DatePicker with current Date
	        dp = (DatePicker) findViewById (R.id.datePicker1);
	        // Without a stored time the picker starts at its own initial date, today.
	        mDay = dp.getDayOfMonth();
	        mMonth = dp.getMonth();
	        mYear = dp.getYear();	        
	        dp.init (mYear, mMonth, mDay , mDateSetListener);
        } else 
        {
	        // initialize the DatePicker with the stored date
	        dp = (DatePicker) findViewById (R.id.datePicker1);
	        // Date.getYear counts from 1900 and getMonth is zero-based, which matches what
	        // DatePicker expects.
	        mDay = DataManager.dateTime.getDate();
	        mMonth = DataManager.dateTime.getMonth();
	        mYear = DataManager.dateTime.getYear() + 1900;
	        dp.init (mYear, mMonth, mDay , mDateSetListener);

        }
        // Do not try to focus the next Widget
        tp.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        dp.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // calculate min and max date 
        Calendar calendar = Calendar.getInstance ();
        Date d1 = new Date ();
        calendar.setTime (d1);
        // For example, at 10:50 minDate is 11:05, and with advance 2 maxDate is 11:05 two days
        // later before being moved to 23:59.
        calendar.add (Calendar.MINUTE, 15);

        minDate = calendar.getTime ();
        calendar.add (Calendar.DAY_OF_YEAR, advance);
        maxDate = calendar.getTime ();
 
        //set timepicker
        if (DataManager.dateTime == null) {
        	// The time listener is attached only after these initial settings, so they bypass
        	// isDateAfter.
        	tp.setCurrentHour (minDate.getHours());
            tp.setCurrentMinute(minDate.getMinutes());
        } else {
            tp.setCurrentHour (DataManager.dateTime.getHours());
            tp.setCurrentMinute(DataManager.dateTime.getMinutes());
        }

        // save start values so we can alway come back
        mMinute = tp.getCurrentMinute();
        mHour = tp.getCurrentHour();
        Calendar start = Calendar.getInstance();
        start.set(mYear, mMonth, mDay, mHour, mMinute);
        // A stored or initial time that already lies before minDate, such as a stored 09:00 when
        // minDate is 11:05, is replaced on both pickers by minDate.
        if (start.getTime().before(minDate)) {
            // start values lie in the past, begin at the earliest allowed time
            Calendar earliest = Calendar.getInstance();
            earliest.setTime(minDate);
            mYear = earliest.get(Calendar.YEAR);
            mMonth = earliest.get(Calendar.MONTH);
            mDay = earliest.get(Calendar.DAY_OF_MONTH);
            mHour = earliest.get(Calendar.HOUR_OF_DAY);
            mMinute = earliest.get(Calendar.MINUTE);
            dp.init (mYear, mMonth, mDay , mDateSetListener);
            tp.setCurrentHour (mHour);
            tp.setCurrentMinute(mMinute);
        }
        // The last allowed day can be chosen up to its end; the milliseconds from the calculation
        // remain.
        maxDate.setHours(23);
        maxDate.setMinutes(59);
        maxDate.setSeconds(00);
        
    	// create Listener
        tp.setOnTimeChangedListener(this);

        Log.d(TAG, "MinDate: " + minDate);
        Log.d(TAG, "MaxDate: " + maxDate);

        // Finde und merke den Knopf 'OK'
        Button ok = (Button) findViewById(R.id.dialog_abholzeit_ok_btn);
        ok.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_abholzeit_ok_btn) {
        	
            // The value is built the same way as in isDateAfter, from values that already passed
            // the range check.
            Calendar c = Calendar.getInstance();
            c.set(mYear, mMonth, mDay);
        	Date tmpDate = c.getTime();
            tmpDate.setHours (mHour);
            tmpDate.setMinutes(mMinute);
            Log.d(TAG, "onClick" + tmpDate);

            // The pattern comes from a string resource and is applied in the default locale.
            String formatString = getText(R.string.TaxiCall_Time_Format).toString();
            SimpleDateFormat df = new SimpleDateFormat(formatString);
	    	String str = df.format (tmpDate);

            //set global varia
            DataManager.strTime = str;
            // onCreate reads dateTime back on the next opening to preset both pickers.
            DataManager.dateTime = tmpDate;

            // Diese Activity ist fertig
            finish();
        }
    }

	/**
	 * Ignored while timelock is set; otherwise the new time is checked against the last accepted
	 * date.
	 */
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		if (timelock == false) {
			isDateAfter (mDay, mMonth, mYear, minute, hourOfDay);
		}
	}
}
