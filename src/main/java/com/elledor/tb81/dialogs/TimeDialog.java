/*
 * Lets the user pick a pickup date and time between 15 minutes from now and 23:59 on the last
 * allowed day, then stores the choice in DataManager's static fields. The fields mYear to mMinute
 * hold the last accepted selection. Every picker change is checked by isDateAfter, which either
 * takes the new value into those fields or resets both pickers to them. timelock keeps
 * onTimeChanged from rechecking while isDateAfter moves the time picker back. The OK button
 * formats the accepted value and finishes.
 */
package com.elledor.tb81.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.elledor.tb81.DataManager;
import com.elledor.tb81.R;
import com.elledor.tb81.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeDialog extends Activity implements View.OnClickListener,
	TimePicker.OnTimeChangedListener {
	
	private static final String TAG = "Taxi-eng";
	
	public static final String RESULT_TIME = "time";
	
	private TimePicker tp;
	private DatePicker dp;
	
	public int mYear;
    public int mMonth;
    public int mDay;
    public int mHour;
    public int mMinute;
    
    /**
     * True only while isDateAfter restores the time picker, so the onTimeChanged calls this causes
     * are ignored.
     */
    public boolean timelock = false;
    
    /**
     * The allowed range, computed once in onCreate; maxDate is moved to 23:59 of its day.
     */
    public Date minDate;
    public Date maxDate;

    private DatePicker.OnDateChangedListener mDateSetListener =
        new DatePicker.OnDateChangedListener() {
    
		public void onDateChanged(DatePicker view, int year, int monthOfYear,
	            int dayOfMonth) {
			Log.d(TAG, "onDateChangedListener");
			
			isDateAfter(dayOfMonth, monthOfYear, year, tp.getCurrentMinute(), tp.getCurrentHour());
			
		}
	};
	    

	/**
	 * Builds the candidate from the date plus the picked hour and minute; seconds and milliseconds
	 * keep the current clock's values. Out-of-range candidates reset the date picker, which also
	 * re-registers the listener, and the time picker to the stored fields; in-range ones replace
	 * the stored fields. Months are zero-based, as in Calendar and DatePicker.
	 */
	private void isDateAfter(int day, int month, int year, int pminute, int phour){
	        Log.d(TAG, "isDateAfter"+day+"."+month+"."+year);
	        Calendar c = Calendar.getInstance();
	        c.set(year, month, day);
            Date tmpDate = c.getTime();
            
            Log.d(TAG, "parameter hour: "+phour);
            Log.d(TAG, "parameter minute"+pminute);
            
            tmpDate.setHours(phour);
            tmpDate.setMinutes(pminute);

            Log.d(TAG, "tmpDate: "+tmpDate);
            
			if(tmpDate.before(minDate)){
				dp.init(mYear, mMonth, mDay, mDateSetListener);
				Log.d(TAG, "MinDate: "+minDate);
				Log.d(TAG, "before mindate");
				// Set around the resets because setCurrentHour and setCurrentMinute fire
				// onTimeChanged, which would otherwise call back into this method.
				timelock = true;
				
				tp.setCurrentHour(mHour);
				tp.setCurrentMinute(mMinute);
				
				timelock = false;
			}
			else if(tmpDate.after(maxDate)){
				dp.init(mYear, mMonth, mDay, mDateSetListener);
				Log.d(TAG, "MaxDate: "+maxDate);
				Log.d(TAG, "after maxdate");
				timelock = true;
				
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
		
		// The number of days the booking window extends; a non-numeric setting throws
		// NumberFormatException here.
		int advance = Integer.parseInt(DataManager.strAdvancedTime);
		Log.d(TAG, "Advanced: "+advance);
		tp = (TimePicker) findViewById(R.id.dialog_abholzeit_timepicker);
		tp.setIs24HourView(true);
		
		if(DataManager.dateTime == null){
			
			dp = (DatePicker) findViewById(R.id.datePicker1);
			
			mDay = dp.getDayOfMonth();
			mMonth = dp.getMonth();
			mYear = dp.getYear();
		      
			dp.init(mYear, mMonth, mDay, mDateSetListener);
		}
		else{
			dp = (DatePicker) findViewById(R.id.datePicker1);
			mDay = DataManager.dateTime.getDate();
			mMonth = DataManager.dateTime.getMonth();
			// Date.getYear counts years from 1900, hence the offset.
			mYear = DataManager.dateTime.getYear() + 1900;
			
			dp.init(mYear, mMonth, mDay, mDateSetListener);
		}
		
		tp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		
		/* *********************************************** */
		/* Limite für die Abholzeit  */
		
		//min date = now + 15 minutes
		Calendar calendar = Calendar.getInstance();
		Date d1 = new Date();
		calendar.setTime(d1);
		// Example: at 10:50 with advance 2, minDate is 11:05 today and maxDate is 11:05 two days
		// later, moved to 23:59 further down.
		calendar.add(Calendar.MINUTE, 15);
		minDate = calendar.getTime();
		
		//max date = min date + advance days (from DataManager)
		calendar.add(Calendar.DAY_OF_YEAR,advance);
		maxDate = calendar.getTime();
		
		/* ############################################# */
		
		
		if(DataManager.dateTime == null){
			// With no earlier choice, the time picker starts at the earliest allowed time.
			tp.setCurrentHour(minDate.getHours());
			tp.setCurrentMinute(minDate.getMinutes());
		}
		else{
			tp.setCurrentHour(DataManager.dateTime.getHours());
			tp.setCurrentMinute(DataManager.dateTime.getMinutes());
		}
	   

		mMinute = tp.getCurrentMinute();
		mHour = tp.getCurrentHour();
		
		// Extends the last allowed day to 23:59, so any time on that day can be picked.
		maxDate.setHours(23);
		maxDate.setMinutes(59);
		maxDate.setSeconds(0);

		// An initial value outside the limits is replaced by the earliest allowed pickup time.
		Calendar start = Calendar.getInstance();
		start.set(mYear, mMonth, mDay, mHour, mMinute);
		if(start.getTime().before(minDate) || start.getTime().after(maxDate)){
			start.setTime(minDate);
			mYear = start.get(Calendar.YEAR);
			mMonth = start.get(Calendar.MONTH);
			mDay = start.get(Calendar.DAY_OF_MONTH);
			mHour = start.get(Calendar.HOUR_OF_DAY);
			mMinute = start.get(Calendar.MINUTE);
			dp.init(mYear, mMonth, mDay, mDateSetListener);
			tp.setCurrentHour(mHour);
			tp.setCurrentMinute(mMinute);
		}

		// Registered only after the initial values are in place, so the setup above triggers no
		// range checks.
		tp.setOnTimeChangedListener(this);
		
		Log.d(TAG, "MinDate: "+minDate);
		Log.d(TAG, "MaxDate: "+maxDate);
	
		Button ok = (Button) findViewById(R.id.dialog_abholzeit_ok_btn);
		ok.setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.dialog_abholzeit_ok_btn) {
			
			Calendar c = Calendar.getInstance();
	        // Rebuilt as in isDateAfter, from the accepted fields rather than the pickers, so a
	        // rejected picker value is never stored.
	        c.set(mYear, mMonth, mDay);
            Date tmpDate = c.getTime();

			tmpDate.setHours(mHour);
            tmpDate.setMinutes(mMinute);

			Log.d(TAG, "onClick"+tmpDate);
			
			String formatString = getText(R.string.TaxiCall_Time_Format).toString();
			SimpleDateFormat df = new SimpleDateFormat(formatString);
			
			String str = df.format(tmpDate);
			
			// Both the text, formatted with the TaxiCall_Time_Format pattern, and the Date are
			// kept; onCreate reads dateTime back on the next visit.
			DataManager.strTime = str;
			DataManager.dateTime = tmpDate;
			
			finish();
		}
	}
	
	
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		
		// Skips the checks caused by isDateAfter resetting the picker itself.
		if(timelock == false){
			isDateAfter(mDay, mMonth, mYear, minute, hourOfDay);
		}
	} 

}
