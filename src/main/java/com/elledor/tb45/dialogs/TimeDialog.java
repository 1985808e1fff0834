/*
 * Lets the user pick a pickup date and time. The window runs from 15 minutes after now to 23:59 on
 * the day that lies DataManager.strAdvancedTime days after that minimum. Both pickers send changes
 * to isDateAfter, which accepts a candidate inside the window and otherwise resets the pickers to
 * the last accepted values. OK writes the accepted date to DataManager.strTime, formatted with
 * TaxiCall_Time_Format, and to DataManager.dateTime, then closes. A stored dateTime pre-fills the
 * pickers the next time the dialog opens.
 */
package com.elledor.tb45.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.elledor.tb45.DataManager;
import com.elledor.tb45.R;
import com.elledor.tb45.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeDialog extends Activity implements View.OnClickListener, TimePicker.OnTimeChangedListener  {

    public static final String RESULT_TIME = "time";
    private static final String TAG = "Taxi-eng";
    /**
     * Last accepted pickup date and time. mMonth is zero-based, as in Calendar and DatePicker.
     */
    public int mYear, mMonth, mDay, mHour, mMinute;
	public Date minDate;
	public Date maxDate;
	private DatePicker dp;
	private TimePicker tp;
	// To avoid circular triggering
	public boolean timelock=false;
	
    private DatePicker.OnDateChangedListener mDateSetListener =
        new DatePicker.OnDateChangedListener() {
				public void onDateChanged(DatePicker view, int year, 
						int monthOfYear, int dayOfMonth) {
					Log.d(TAG,"onDateChangedListener");
					isDateAfter(dayOfMonth,monthOfYear,year, tp.getCurrentMinute(),tp.getCurrentHour());
                }
    };

	/**
	 * The candidate starts from the current time, and only the date, hour and minute are
	 * overwritten, so seconds come from now. Example: if minDate is 10:15 today, choosing 10:05
	 * today is rejected. Rejected values re-initialise dp and set tp while timelock is true, so
	 * onTimeChanged ignores the change it causes. Accepted values replace the stored fields.
	 */
	private void isDateAfter(int day, int month, int year, int pminute, 
			int phour) {  	
    	Log.d(TAG,"isDateAfter"+day+"."+month+"."+year);
    	
    	Calendar c = Calendar.getInstance();
    	c.set(year, month, day);
        Date tmpDate = c.getTime();
        Log.d(TAG,"parameter hour: "+phour);
        Log.d(TAG,"parameter minute"+pminute);
        tmpDate.setHours(phour);
        tmpDate.setMinutes(pminute);
        Log.d(TAG,"tmpDate: "+tmpDate);
        if (tmpDate.before(minDate)){
        	dp.init(mYear, mMonth, mDay, mDateSetListener);
        	Log.d(TAG,"MinDate: "+minDate);
        	Log.d(TAG,"before mindate");
        	timelock=true;
        	tp.setCurrentHour(mHour);
			tp.setCurrentMinute(mMinute);
			timelock=false;
        } else if (tmpDate.after(maxDate)){
        	dp.init(mYear, mMonth, mDay, mDateSetListener);
        	Log.d(TAG,"MaxDate: "+maxDate);
        	Log.d(TAG,"after maxdate");
        	timelock=true;
        	tp.setCurrentHour(mHour);
			tp.setCurrentMinute(mMinute);
			timelock=false;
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
        
        // strAdvancedTime is parsed as a count of days, and Integer.parseInt throws
        // NumberFormatException if it is not an integer string.
        int Advanced = Integer.parseInt(DataManager.strAdvancedTime);
        Log.d(TAG,"Advanced: "+Advanced);
        tp = (TimePicker) findViewById(R.id.dialog_abholzeit_timepicker);
        tp.setIs24HourView(true);
        if (DataManager.dateTime == null) {
        	dp = (DatePicker) findViewById(R.id.datePicker1);
		    mDay = dp.getDayOfMonth();
	        mMonth = dp.getMonth();
	        mYear = dp.getYear();
	        dp.init(mYear,mMonth,mDay,mDateSetListener);	        
        } else {
        	dp = (DatePicker) findViewById(R.id.datePicker1);
        	// Date.getYear counts from 1900, hence the +1900. getMonth is already zero-based,
        	// matching the DatePicker.
        	mDay = DataManager.dateTime.getDate();
            mMonth = DataManager.dateTime.getMonth();
            mYear = DataManager.dateTime.getYear() + 1900;
            dp.init(mYear,mMonth,mDay,mDateSetListener);
        }
        tp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        Calendar calendar = Calendar.getInstance();
        
        // Our limits: minDate: now + 15 minutes
        Date d1 = new Date();
        calendar.setTime(d1);
        // Example: at 14:50 with Advanced 2, minDate is 15:05 today and maxDate is 15:05 two days
        // later. Below, maxDate is moved to 23:59:00 on that day.
        calendar.add(Calendar.MINUTE, 15);
        minDate = calendar.getTime();
        // maxDate: minDate + the advance time in days
        calendar.add(Calendar.DAY_OF_YEAR, Advanced);
        maxDate = calendar.getTime();
        
        // Display minTime as default, but first test if DataManager.dateTime == null
        if (DataManager.dateTime==null){
	        tp.setCurrentHour(minDate.getHours());
	        tp.setCurrentMinute(minDate.getMinutes());
        } else {
        	tp.setCurrentHour(DataManager.dateTime.getHours());
	        tp.setCurrentMinute(DataManager.dateTime.getMinutes());
        }
        // Read back from the picker, so the accepted time matches what is shown.
        mMinute = tp.getCurrentMinute();
        mHour = tp.getCurrentHour();
        // MaxTime should be the end of that day, not 15 minutes ahead of current time.
        maxDate.setHours(23);
        maxDate.setMinutes(59);
        maxDate.setSeconds(00);
        
        tp.setOnTimeChangedListener(this);
		Log.d(TAG,"MinDate: "+minDate);
		Log.d(TAG,"MaxDate: "+maxDate);
        
        Button ok = (Button)findViewById(R.id.dialog_abholzeit_ok_btn);
        ok.setOnClickListener(this);
    }
	
	public void onClick(View v) {
		final int id = v.getId();
        switch (id) {
	        case R.id.dialog_abholzeit_ok_btn:
	        	Calendar c = Calendar.getInstance();
	    		// Builds the date the same way as isDateAfter, so seconds again come from the
	    		// current time. The 24-hour mHour goes straight into setHours.
	    		c.set(mYear, mMonth, mDay);
	            Date tmpDate = c.getTime();
	            tmpDate.setHours(mHour);
	            tmpDate.setMinutes(mMinute);
	        	Log.d(TAG,"onClick"+tmpDate);
	        	String formatString = getText(R.string.TaxiCall_Time_Format).toString();
	            SimpleDateFormat df = new SimpleDateFormat(formatString);
	            
	            // Save as String:
	            String str = df.format(tmpDate);
	            DataManager.strTime = str;
	            // Save as Date
	            DataManager.dateTime = tmpDate;
	        	finish();
	        	break;
        }
	}

	@Override
	public void onTimeChanged(final TimePicker view, final int hourOfDay, final int minute) {
		// Avoid triggering by program
		if (!timelock){
			isDateAfter(mDay, mMonth, mYear, minute, hourOfDay);
		}
	}
}
