/*
 * Lets the user pick a pickup date and time between 15 minutes from now and 23:59 of the day that
 * is the configured number of days later. Date and time picker changes both pass through
 * isDateAfter, which either stores the pick in mYear to mMinute or resets the pickers to the last
 * stored values. The OK button writes those stored values to DataManager as a Date and as a
 * formatted string, then closes. timelock keeps onTimeChanged from re-checking while isDateAfter
 * is resetting the time picker.
 */
package com.elledor.tb56.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.elledor.tb56.DataManager;
import com.elledor.tb56.R;
import com.elledor.tb56.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeDialog extends Activity implements View.OnClickListener, TimePicker.OnTimeChangedListener {

    public static final String	RESULT_TIME = "time";

    private static final String	TAG = "Taxi-eng";

    private DatePicker dp;

    private TimePicker	tp;
    public Date maxDate;
    public Date minDate;
    /**
     * Last accepted pick; mMonth is 0-based as in Calendar and DatePicker.
     */
    public int mYear;
    public int mMonth;
    public int mDay;
    public int	mHour;
    public int	mMinute;
    /**
     * Set only while isDateAfter resets the time picker, so the resulting onTimeChanged calls are
     * ignored.
     */
    public boolean timelock = false;

    private DatePicker.OnDateChangedListener mDateSetListener =
            new DatePicker.OnDateChangedListener() {

                @Override
                public void onDateChanged(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                    Log.d(TAG, "onDateChangedListener");
                    // A date change is checked together with the time currently shown in the time
                    // picker.
                    isDateAfter(dayOfMonth,monthOfYear,year,tp.getCurrentMinute(), tp.getCurrentHour());
                }
            };

    /**
     * Accepts the picked date and time if it lies between minDate and maxDate,
     * otherwise resets the pickers to the last accepted values.
     */
    private void isDateAfter(int day, int month, int year, int pminute, int phour)
    {
        Log.d(TAG,"isDateAfter"+day+"."+month+"."+year);
        Calendar c = Calendar.getInstance();
        // Calendar.set keeps the current seconds and milliseconds; only hour and minute are
        // overwritten below.
        c.set(year,month,day);
        Date tmpDate = c.getTime();
        Log.d(TAG, "parameter hour: " + phour);
        Log.d(TAG, "parameter minute" + pminute);

        tmpDate.setHours(phour);
        tmpDate.setMinutes(pminute);

        Log.d(TAG, "tmpDate: " + tmpDate);

        if(tmpDate.before(minDate))
        {
            dp.init(mYear, mMonth, mDay,mDateSetListener);

            Log.d(TAG, "MinDate: " + minDate);
            Log.d(TAG, "before mindate");
            // Without the lock, each setCurrentHour or setCurrentMinute would call isDateAfter
            // again with a half-reset time.
            timelock = true;
            tp.setCurrentHour(mHour);
            tp.setCurrentMinute(mMinute);
            timelock = false;
        }

        else if(tmpDate.after(maxDate))
        {
            dp.init(mYear, mMonth, mDay,mDateSetListener);
            Log.d(TAG, "MaxDate: " + maxDate);
            Log.d(TAG, "after maxdate");
            timelock = true;
            tp.setCurrentHour(mHour);
            tp.setCurrentMinute(mMinute);
            timelock = false;

        }else{
            mYear = year;
            mMonth = month;
            mDay = day;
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

        // Days the booking may lie ahead; a non-numeric value makes parseInt throw a
        // NumberFormatException.
        int advance = Integer.parseInt(DataManager.strAdvancedTime);
        Log.d(TAG, "Advanced: " + advance);

        tp = (TimePicker)findViewById(R.id.dialog_abholzeit_timepicker);
        tp.setIs24HourView(true);

        if (DataManager.dateTime == null){

            dp = (DatePicker)findViewById(R.id.datePicker1);
            mDay = dp.getDayOfMonth();
            mMonth = dp.getMonth();
            mYear = dp.getYear();
            dp.init(mYear,mMonth,mDay,mDateSetListener);
        }else{

            dp = (DatePicker)findViewById(R.id.datePicker1);
            mDay = DataManager.dateTime.getDate();
            mMonth = DataManager.dateTime.getMonth();
            // Date.getYear counts from 1900, so the picker needs 1900 added.
            mYear = DataManager.dateTime.getYear() + 1900;
            dp.init(mYear,mMonth,mDay,mDateSetListener);

        }

        tp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        dp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

        // Example: now Monday 22:00 and advance 2 give minDate Monday 22:15 and, after the
        // end-of-day adjustment below, maxDate Wednesday 23:59.
        Calendar calendar = Calendar.getInstance();
        Date d1 = new Date();
        calendar.setTime(d1);
        calendar.add(Calendar.MINUTE, 15);
        minDate = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, advance);
        maxDate = calendar.getTime();

        if (DataManager.dateTime == null){
            tp.setCurrentHour(minDate.getHours());
            tp.setCurrentMinute(minDate.getMinutes());
        } else {
            tp.setCurrentHour(DataManager.dateTime.getHours());
            tp.setCurrentMinute(DataManager.dateTime.getMinutes());

        }

        // Stored after the picker is set so that a first OK without changes uses the shown time.
        mMinute = tp.getCurrentMinute();
        mHour = tp.getCurrentHour();

        maxDate.setHours(23);
        maxDate.setMinutes(59);
        maxDate.setSeconds(0);

        // No stored time, or one outside the allowed range, starts at the earliest allowed time.
        if (DataManager.dateTime == null
                || DataManager.dateTime.before(minDate) || DataManager.dateTime.after(maxDate)) {
            mYear = minDate.getYear() + 1900;
            mMonth = minDate.getMonth();
            mDay = minDate.getDate();
            mHour = minDate.getHours();
            mMinute = minDate.getMinutes();
            dp.init(mYear, mMonth, mDay, mDateSetListener);
            tp.setCurrentHour(mHour);
            tp.setCurrentMinute(mMinute);
        }

        // Registered only after setup, so the setCurrentHour and setCurrentMinute calls above
        // trigger no checks.
        tp.setOnTimeChangedListener(this);

        Log.d(TAG, "MinDate: "+minDate);
        Log.d(TAG, "MaxDate: "+maxDate);

        Button	ok = (Button)findViewById(R.id.dialog_abholzeit_ok_btn);
        ok.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_abholzeit_ok_btn) {
            // Rebuilds the Date from the stored fields in the same way as isDateAfter, not from
            // the pickers.
            Calendar c = Calendar.getInstance();
            c.set(mYear, mMonth, mDay);

            Date tmpDate =  c.getTime();

            tmpDate.setHours (mHour);
            tmpDate.setMinutes (mMinute);
            Log.d (TAG, "onClick" + tmpDate);

            String	formatString = getText (R.string.TaxiCall_Time_Format).toString();
            SimpleDateFormat df = new SimpleDateFormat (formatString);
            String dateString = df.format (tmpDate);
            // strTime uses the TaxiCall_Time_Format pattern, while dateTime keeps the Date itself
            // for the next opening of this dialog.
            DataManager.strTime = dateString;

            DataManager.dateTime = tmpDate;
            finish();

        }
    }// onClick


    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

        // Otherwise, the changed time is checked against the stored date.
        if(timelock==false)
        {
            isDateAfter(mDay,mMonth,mYear,minute,hourOfDay);
        }

    }



}
