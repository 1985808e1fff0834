/*
 * Lets the user pick a pickup date and time within a window, from 15 minutes after opening up to
 * 23:59 on the day DataManager.strAdvancedTime days later. mYear to mMinute hold the last accepted
 * selection. Each picker change runs isDateAfter, which either accepts the new values or resets
 * both pickers to the stored ones. OK formats the accepted value with a resource pattern, stores
 * both the string and the Date in DataManager and finishes; a stored dateTime presets the pickers
 * the next time the screen opens.
 */
package com.elledor.tb22.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.elledor.tb22.DataManager;
import com.elledor.tb22.R;
import com.elledor.tb22.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;


public class TimeDialog extends Activity implements View.OnClickListener, TimePicker.OnTimeChangedListener {
    private static final String TAG="Taxi-eng";
	
    private TimePicker tp;
	private DatePicker dp;
	public Date minDate;
	public Date maxDate;
	public int mMinute;
	public int mHour;
	public int mDay;
	public int mMonth;
	public int mYear;
	/**
	 * Set while isDateAfter resets the time picker itself, so onTimeChanged ignores those
	 * programmatic changes instead of validating them again.
	 */
	public boolean timelock = false;

    public static final String RESULT_TIME="time";
	
	
    private DatePicker.OnDateChangedListener mDateSetListener = new DatePicker.OnDateChangedListener() {
    	@Override
    	public void onDateChanged(DatePicker view, int year,
				int monthOfYear, int dayOfMonth) {
    		Log.d(TAG, "onDateChangedListener");
            isDateAfter(dayOfMonth, monthOfYear, year,tp.getCurrentMinute(),tp.getCurrentHour());
		}
	};
	
    /**
     * Builds the candidate from the date plus hour and minute, with seconds taken from the current
     * clock through Calendar.getInstance; month is zero-based, as in DatePicker and Calendar.
     * Outside [minDate, maxDate] both pickers go back to the stored values: opened at 10:00
     * (minDate 10:15), choosing 10:05 today snaps back. Otherwise the candidate becomes the stored
     * selection.
     */
    private void isDateAfter(int day, int month,int year,int pminute,int phour){
    	Log.d(TAG,"isDateAfter" +day +"."+month +"."+ year);
		Calendar c=Calendar.getInstance();
		c.set(year, month, day);
		Date tmpDate=c.getTime();
        
        Log.d(TAG,"parameter hour: "+phour);
        Log.d(TAG,"parameter minute"+pminute);
        
		tmpDate.setHours(phour);
    	tmpDate.setMinutes(pminute); 
        Log.d(TAG,"tmpDate: "+tmpDate);
		
		
		if (tmpDate.before(minDate)) {
			
			dp.init(mYear, mMonth, mDay, mDateSetListener);
			
			Log.d(TAG,"MinDate: "+minDate);
			Log.d(TAG,"before mindate");
			
			timelock = true;
			tp.setCurrentHour(mHour);
			tp.setCurrentMinute(mMinute);
			timelock = false;
		}
		else if(tmpDate.after(maxDate)){
			
			dp.init(mYear, mMonth, mDay, mDateSetListener);
			
			Log.d(TAG,"MaxDate: "+maxDate);
			Log.d(TAG,"after maxdate");
			
			timelock = true;
			tp.setCurrentHour(mHour);
			tp.setCurrentMinute(mMinute);
			timelock = false;
		}
		else{
			mYear = year;
			mMonth = month;
			mDay = day;
			
			mMinute = pminute;
			mHour = phour;
		}

    }
    

	public void onResume()
	{
        super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
    }

    public void onPause()
    {
        super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}



	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_abholzeit);
		setTheme(android.R.style.Theme_Black);

		// strAdvancedTime must hold a decimal integer, the number of days the window extends, or
		// Integer.parseInt throws.
		int advance = Integer.parseInt(DataManager.strAdvancedTime);
		Log.d(TAG,"Advanced: "+ advance);
		
		tp=(TimePicker) findViewById(R.id.dialog_abholzeit_timepicker);
		tp.setIs24HourView(true);

        if (DataManager.dateTime == null) {
            dp = (DatePicker)findViewById(R.id.datePicker1);

            mDay = dp.getDayOfMonth();
            mMonth = dp.getMonth();
            mYear = dp.getYear();

            dp.init(mYear, mMonth, mDay, mDateSetListener);
        } else {
            dp = (DatePicker)findViewById(R.id.datePicker1);

            // Date.getYear counts from 1900, hence the +1900; getMonth is zero-based like the
            // picker's month.
            mDay = DataManager.dateTime.getDate();
            mMonth = DataManager.dateTime.getMonth();
            mYear = DataManager.dateTime.getYear() + 1900;

            dp.init(mYear, mMonth, mDay, mDateSetListener);
        }

		tp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

		Calendar calendar=Calendar.getInstance();
		Date d1=new Date();
		calendar.setTime(d1);
		// Opened at 10:00 with advance 2, minDate is 10:15 today and maxDate becomes 10:15 two
		// days later, then moved to 23:59:00 below.
		calendar.add(Calendar.MINUTE, 15);
		minDate=calendar.getTime();
		calendar.add(Calendar.DAY_OF_YEAR, advance);
		maxDate=calendar.getTime();

        // The default time is the earliest allowed one unless a previous choice is stored.
        if (DataManager.dateTime == null) {
            tp.setCurrentHour(minDate.getHours());
            tp.setCurrentMinute(minDate.getMinutes());
        } else {
            tp.setCurrentHour(DataManager.dateTime.getHours());
            tp.setCurrentMinute(DataManager.dateTime.getMinutes());
        }

        mMinute = tp.getCurrentMinute();
		mHour = tp.getCurrentHour();
		maxDate.setHours(23);  
		maxDate.setMinutes(59);
		maxDate.setSeconds(0);
		

		// Attached only after the initial time is set, so setting it above triggers no validation.
		tp.setOnTimeChangedListener(this);
		Log.d(TAG,"MinDate: "+minDate);
		Log.d(TAG,"MaxDate: "+maxDate);
		
		Button okButton=(Button) findViewById(R.id.dialog_abholzeit_ok_btn); 
		
		okButton.setOnClickListener(this);
		
	}

		
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.dialog_abholzeit_ok_btn)
		{
			// Rebuilds the Date the same way isDateAfter does, from the accepted fields rather
			// than from the pickers.
			Calendar c=Calendar.getInstance();
			c.set(mYear, mMonth, mDay);
			Date tmpDate=c.getTime();
			tmpDate.setHours(mHour); 
			tmpDate.setMinutes(mMinute);
	        Log.d(TAG,"onClick"+tmpDate);
	        
            String formatString = getText(R.string.TaxiCall_Time_Format).toString();
	        SimpleDateFormat df=new SimpleDateFormat(formatString);
	        
	        String str=df.format(tmpDate);
	        

	        DataManager.strTime = str;
	        DataManager.dateTime = tmpDate;
	        
	        finish();
		}
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		if(!timelock){
			isDateAfter(mDay,mMonth,mYear,minute,hourOfDay);
		}
		
	}
}
