/*
 * Lets the user pick a pickup date and time within a window, from 15 minutes after the screen
 * opens to 23:59 on the day that is DataManager.strAdvancedTime days later. mYear, mMonth, mDay,
 * mHour and mMinute hold the last accepted choice. Both picker listeners pass every change through
 * isDateAfter, which stores a choice inside the window or resets both pickers to the stored
 * values. timelock mutes the time listener while isDateAfter resets the time picker. OK writes the
 * stored choice to DataManager as a Date and as text formatted with a resource pattern, then
 * finishes.
 */
package com.elledor.tb30.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.elledor.tb30.DataManager;
import com.elledor.tb30.R;
import com.elledor.tb30.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * View, um eine Uhrzeit auszuwählen.
 */
public class TimeDialog extends Activity implements View.OnClickListener , TimePicker.OnTimeChangedListener {
    private static final String TAG = "Taxi-eng";

    public static final String RESULT_TIME = "time";

    private TimePicker tp;
    private DatePicker dp;
    public int mDay;
    public int mMonth;
    public int mYear;
    /**
     * True only while isDateAfter sets the time picker back, so the resulting onTimeChanged calls
     * do not start another check.
     */
    public boolean timelock = false;
    public int mHour;
    public int mMinute;
    /**
     * Set once in onCreate: minDate is 15 minutes after opening, and maxDate is moved to 23:59:00
     * on the last allowed day.
     */
    public Date minDate;
    public Date maxDate;


    private DatePicker.OnDateChangedListener mDateSetListener =
            new DatePicker.OnDateChangedListener() {

                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Log.d(TAG, "onDateChangedListener");

                    // A date change is checked together with the time currently shown in the time
                    // picker.
                    isDateAfter(dayOfMonth, monthOfYear, year, tp.getCurrentMinute(), tp.getCurrentHour());

                }
            };

    /**
     * Checks that the given date lies between minDate and maxDate; otherwise the
     * pickers are reset to the last valid values, else these are stored.
     */
    private void isDateAfter(int day, int month, int year, int pminute, int phour) {


        Log.d(TAG, "isDateAfter" + day + "." + month + "." + year);

        Calendar c = Calendar.getInstance();
        c.set(year, month, day);
        Date tmpDate = c.getTime();
        Log.d(TAG, "parameter hour: " + phour);
        Log.d(TAG, "parameter minute" + pminute);
        tmpDate.setHours(phour);
        tmpDate.setMinutes(pminute);
        Log.d(TAG, "tmpDate: " + tmpDate);
        if (tmpDate.before(minDate)) {

            dp.init(mYear, mMonth, mDay, mDateSetListener);
            Log.d(TAG, "MinDate: " + minDate);
            Log.d(TAG, "before mindate");
            timelock = true; // onTimeChangedListener get called on settime
            tp.setCurrentHour(mHour);
            tp.setCurrentMinute(mMinute);

            timelock = false;
        } else if (tmpDate.after(maxDate)) {

            dp.init(mYear, mMonth, mDay, mDateSetListener);

            Log.d(TAG, "MaxDate: " + maxDate);
            Log.d(TAG, "after maxdate");
            timelock = true; // onTimeChangedListener get called on settime
            // set to old values
            tp.setCurrentHour(mHour);
            tp.setCurrentMinute(mMinute);


            timelock = false;
        } else {
            mYear = year;
            mMonth = month;
            mDay = day;
            mMinute = pminute;
            mHour = phour;

        }


    }


    /**
     * Die App ist wieder aktiv.
     */
    public void onResume () {
        super.onResume ();
        TaxiApplication.handleTopActivityResumed(this);
    }

    public void onPause () {
        super.onPause ();
        TaxiApplication.handleTopActivityPaused(this);
    }

    @Override
    /** Called when the activity is first created. */
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.dialog_abholzeit);
        setTheme (android.R.style.Theme_Black);

        // A count of days; a value that is not a number makes parseInt throw a
        // NumberFormatException.
        int advance = Integer.parseInt(DataManager.strAdvancedTime);

        Log.d(TAG, "Advanced: " + advance);
        tp = (TimePicker) findViewById (R.id.dialog_abholzeit_timepicker);
        tp.setIs24HourView (true);

        // With no earlier choice, the date comes from the picker's own default. Otherwise it comes
        // from the stored Date, whose getYear counts from 1900, hence the added 1900.
        if (DataManager.dateTime == null) {
            // noch keine Zeit gewählt: Datum aus dem Picker
            dp = (DatePicker) findViewById(R.id.datePicker1);
            mDay = dp.getDayOfMonth();
            mMonth = dp.getMonth();
            mYear = dp.getYear();


            dp.init(mYear, mMonth, mDay, mDateSetListener);
        } else {
            dp = (DatePicker) findViewById(R.id.datePicker1);
            mDay = DataManager.dateTime.getDate();
            mMonth = DataManager.dateTime.getMonth();
            mYear = DataManager.dateTime.getYear() + 1900;

            dp.init(mYear, mMonth, mDay, mDateSetListener);


        }

        tp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        //  set date range
        Calendar calendar  = Calendar.getInstance();
        Date d1=new Date();
        calendar.setTime(d1);
        calendar.add(Calendar.MINUTE, 15); // adds 15 minutes
        minDate=calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, advance);
        maxDate=calendar.getTime();

        // Without an earlier choice, or with one before the earliest allowed time, the picker starts
        // at the earliest allowed time.
        if (DataManager.dateTime == null || DataManager.dateTime.before(minDate)) {
            mDay = minDate.getDate();
            mMonth = minDate.getMonth();
            mYear = minDate.getYear() + 1900;
            dp.init(mYear, mMonth, mDay, mDateSetListener);
            tp.setCurrentHour (minDate.getHours());
            tp.setCurrentMinute (minDate.getMinutes());
        }
        else {
            tp.setCurrentHour (DataManager.dateTime.getHours());
            tp.setCurrentMinute (DataManager.dateTime.getMinutes());
        }

        // Takes the starting time from the picker, after it has been set above, so the first range
        // check has a stored fallback.
        mMinute = tp.getCurrentMinute();
        mHour = tp.getCurrentHour();
        maxDate.setHours(23);
        maxDate.setMinutes(59);
        maxDate.setSeconds(0);
        // Registered only after the setCurrentHour and setCurrentMinute calls above, so that
        // setting the start time does not run isDateAfter before the stored values exist.
        tp.setOnTimeChangedListener(this);
        Log.d(TAG, "MinDate: " + minDate);
        Log.d(TAG, "MaxDate: " + maxDate);
        Button ok = (Button) findViewById (R.id.dialog_abholzeit_ok_btn);
        ok.setOnClickListener (this);
    }

    @Override
    public void onClick (View v) {
        switch (v.getId()) {
            case R.id.dialog_abholzeit_ok_btn:
                Calendar c = Calendar.getInstance();
                // Built from the stored values, which isDateAfter updates only for choices inside
                // the window.
                c.set(mYear, mMonth, mDay);
                Date tmpDate = c.getTime();
                tmpDate.setHours(mHour);
                tmpDate.setMinutes(mMinute);
                Log.d(TAG, "onClick" + tmpDate);

                String strTime;
                String formatString = getText(R.string.TaxiCall_Time_Format).toString ();
                SimpleDateFormat df = new SimpleDateFormat(formatString);
                strTime = df.format(tmpDate);
                DataManager.strTime = strTime;
                // choosed time overwrites earlier (advance) time
                DataManager.dateTime = tmpDate;
                this.finish ();
                break;
        }
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

        // we have  to check if settime is after minDate
        // and set to max or min date
        if (!timelock) {
            // A time change is checked against the stored date, not the date picker's own fields.
            isDateAfter(mDay, mMonth, mYear, minute, hourOfDay);
        }

    }
}
