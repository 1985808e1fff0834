/*
 * Lets the user pick a pickup date and time between minDate, 15 minutes from now, and maxDate,
 * 23:59 on the day advance days after minDate, where advance is parsed from
 * DataManager.strAdvancedTime. The fields mYear to mMinute hold the last accepted choice; every
 * picker change goes through isDateAfter, which either accepts the new values or puts both pickers
 * back to that choice. On OK the choice is formatted with the TaxiCall_Time_Format pattern and
 * stored in DataManager.strTime and DataManager.dateTime before the activity finishes.
 */
package com.elledor.tb35.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.elledor.tb35.DataManager;
import com.elledor.tb35.R;
import com.elledor.tb35.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeDialog extends Activity implements View.OnClickListener,  TimePicker.OnTimeChangedListener {

	public static final String RESULT_TIME = "time";
	private static final String TAG = "Taxi-eng";
	private TimePicker tp;
	private DatePicker dp;
	public Date maxDate;
	public Date minDate;
	/**
	 * Set while isDateAfter resets the time picker, so onTimeChanged ignores the callbacks those
	 * resets fire.
	 */
	public boolean timelock = false;
	public int mYear, mMonth, mDay, mHour, mMinute;

	private DatePicker.OnDateChangedListener mDateSetListener =
		        new DatePicker.OnDateChangedListener() {

			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Log.d(TAG, "onDateChangedListener");
		    	isDateAfter(dayOfMonth, monthOfYear, year, tp.getCurrentMinute(), tp.getCurrentHour());
		    }
	};
	
	/**
	 * Combines the date with the hour and minute; seconds keep the current value from
	 * Calendar.getInstance. With minDate at 10:15, choosing 10:00 the same day is before minDate,
	 * so both pickers return to the stored values.
	 */
	private void isDateAfter(int day, int month, int year, int pminute, int phour) {
    	   	
    	 Log.d(TAG, "isDateAfter"+day+"."+month+"."+year);
    	 
    	 Calendar c= Calendar.getInstance();
    	 c.set(year, month, day);
    	 Date tmpDate = c.getTime();
    	 
    	
    	 Log.d(TAG, "parameter hour: " + phour);
    	 Log.d(TAG, "parameter minute"+pminute);
    	 
    	 tmpDate.setHours(phour);
    	 tmpDate.setMinutes(pminute);
    	 
    	 Log.d(TAG, "tmpDate: " + tmpDate);
    	    	 
    	if(tmpDate.before(minDate)) {
    		// Re-initialising the date picker restores the last accepted date and keeps
    		// mDateSetListener attached.
    		dp.init(mYear, mMonth, mDay, mDateSetListener);
    		Log.d(TAG, "MinDate: " + minDate);
    		Log.d(TAG, "before mindate");
    		timelock=true; 
    		tp.setCurrentHour(mHour);
    		tp.setCurrentMinute(mMinute);
    		timelock=false;
    		    
    	}
    	else if(tmpDate.after(maxDate)) {
    		dp.init(mYear, mMonth, mDay, mDateSetListener);
    		Log.d(TAG, "MaxDate: " + maxDate);
    		Log.d(TAG, "after maxdate");  
    		timelock=true;
    		tp.setCurrentHour(mHour);
    		tp.setCurrentMinute(mMinute);
    		timelock=false;	  		    		
    	}
    	else{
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

		// A non-numeric value makes parseInt throw NumberFormatException and onCreate fail.
		int advance = Integer.parseInt(DataManager.strAdvancedTime);
		Log.d(TAG, "Advanced: "+advance);
		
		tp = (TimePicker)findViewById(R.id.dialog_abholzeit_timepicker);
		tp.setIs24HourView(true);
		
		if (DataManager.dateTime == null) {
			dp = (DatePicker)findViewById(R.id.datePicker1);
			mDay = dp.getDayOfMonth();
			mMonth = dp.getMonth();
			mYear = dp.getYear();
			dp.init(mYear,mMonth,mDay, mDateSetListener);
		}
		else {
			dp = (DatePicker)findViewById(R.id.datePicker1);
			mDay = DataManager.dateTime.getDate();
			mMonth = DataManager.dateTime.getMonth();
			// Date.getYear counts years from 1900, so 1900 is added for the picker.
			mYear = DataManager.dateTime.getYear() + 1900;
			dp.init(mYear,mMonth,mDay, mDateSetListener);
		}
		
		tp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS); //Tastatur deaktivieren
		dp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		
        Calendar cal = Calendar.getInstance(); // genau jetzt
        
        Date d1=new Date();
        cal.setTime(d1);
        cal.add(Calendar.MINUTE, 15);
        minDate=cal.getTime();        
        
        // A missing or already passed pickup time starts at minDate.
        boolean startAtMin = DataManager.dateTime == null || DataManager.dateTime.before(minDate);
        Date start = startAtMin ? minDate : DataManager.dateTime;
        mDay = start.getDate();
        mMonth = start.getMonth();
        mYear = start.getYear() + 1900;
        dp.init(mYear, mMonth, mDay, mDateSetListener);
                
		// cal still holds minDate here, so with minDate at 22:15 and advance 2, maxDate is 22:15
		// two days later, then moved to 23:59:00 below.
		cal.add(Calendar.DAY_OF_YEAR, advance);
		maxDate=cal.getTime();
		
		if (startAtMin) {
			tp.setCurrentHour(minDate.getHours());
			tp.setCurrentMinute(minDate.getMinutes());
		}
		else {
			tp.setCurrentHour(DataManager.dateTime.getHours());
			tp.setCurrentMinute(DataManager.dateTime.getMinutes());
		}
		
		// Read back from the picker so the accepted state matches what it shows.
		mMinute = tp.getCurrentMinute(); 
		mHour = tp.getCurrentHour();

		
		maxDate.setHours(23);
        maxDate.setMinutes(59);
        maxDate.setSeconds(0);
		
        // Attached after the initial values are set, so setting them does not trigger validation.
        tp.setOnTimeChangedListener(this);
		
        Log.d(TAG, "MinDate: " + minDate);
		Log.d(TAG, "MaxDate: " + maxDate);
		
		Button ok = (Button)findViewById(R.id.dialog_abholzeit_ok_btn);
		ok.setOnClickListener(this);
		
	}
		
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.dialog_abholzeit_ok_btn) {
			Calendar c= Calendar.getInstance();
	    	// Rebuilt from the accepted fields rather than the pickers, so a rejected change is
	    	// never saved.
	    	c.set(mYear, mMonth, mDay);
	    	Date tmpDate = c.getTime();
	    	tmpDate.setHours(mHour);
	    	tmpDate.setMinutes(mMinute);   	
			
	    	
	    	Log.d(TAG, "onClick"+ tmpDate);
	    	
	    	String formatString = this.getText(R.string.TaxiCall_Time_Format).toString();
	    	SimpleDateFormat df = new SimpleDateFormat(formatString);
	    	String str = df.format(tmpDate);
	    	
			DataManager.strTime = str;
			DataManager.dateTime = tmpDate;
			finish();
		}
	}
	
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Callbacks fired by resets inside isDateAfter are skipped, avoiding recursive validation.
		if (!timelock) {
			isDateAfter(mDay, mMonth, mYear, minute, hourOfDay);
		}
		
    }

}
