/*
 * Lets the user pick a pickup date and time and stores it in DataManager. onCreate sets minDate to
 * now plus 15 minutes and maxDate to 23:59 of the day DataManager.strAdvancedTime days after
 * minDate. The pickers start at DataManager.dateTime, or at minDate if that is missing or earlier.
 * Every date or time change goes through isDateAfter, which takes the value into the m fields only
 * inside that range and otherwise resets the pickers to the last accepted value. The OK button
 * formats the accepted value and writes both forms to DataManager before finishing.
 */
package com.elledor.tb15.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.elledor.tb15.DataManager;
import com.elledor.tb15.R;
import com.elledor.tb15.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

// Class for the time picker of TaxiBestellung and TaxiMischen 
public class TimeDialog extends Activity implements View.OnClickListener, TimePicker.OnTimeChangedListener {

//Members    
	private static final String TAG = "Taxi-eng";
	
	// public Members
	public boolean timelock = false;
    /**
     * Last accepted selection; the month is zero-based as in Calendar and DatePicker.
     */
    public int mYear;
    public int mMonth;
    public int mDay;
    public int mHour;
    public int mMinute;   
    public Date minDate;
    public Date maxDate;
    
    // CtrlElements
    private TimePicker tp;
    private DatePicker dp;
    
    // Rueckgabe
    public final static String RESULT_TIME = "time";
    
    
    /**
     * Passed again to each dp.init, so resets keep the date listener attached.
     */
    private DatePicker.OnDateChangedListener mDateSetListener =
        new DatePicker.OnDateChangedListener() {
        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        	Log.d(TAG, "onDateChangedListener");
        	isDateAfter(dayOfMonth, monthOfYear, year, tp.getCurrentMinute(),tp.getCurrentHour());
}};

    // Accepts the chosen date and time if within [minDate, maxDate], otherwise resets the pickers
    private void isDateAfter(int day, int month, int year, int pminute, int phour)
    {
    	Log.d(TAG, "isDateAfter"+day+"."+month+"."+year);
    	Calendar calendar = Calendar.getInstance();
   		// Hour, minute, seconds and milliseconds come from the current time; the next lines
   		// replace only hour and minute.
   		calendar.set(year, month, day);
   		Date tmpDate = calendar.getTime();
    	
    	Log.d(TAG, "parameter hour: "+phour);
    	Log.d(TAG, "parameter minute"+pminute);
   		tmpDate.setHours(phour);
   		tmpDate.setMinutes(pminute);
    	Log.d(TAG, "tmpDate: "+tmpDate);
   		// Example: at 10:00 minDate is 10:15, so choosing 10:05 today puts the pickers back to the
   		// last accepted value.
   		if (tmpDate.before(minDate))
   		{
   			dp.init(mYear, mMonth, mDay, mDateSetListener);
   			Log.d(TAG, "MinDate: "+minDate);
   			Log.d(TAG, "before mindate");
   			// While timelock is true, onTimeChanged ignores the programmatic time reset, so it
   			// does not re-enter this method.
   			timelock=true;
   			tp.setCurrentHour(mHour);
   			tp.setCurrentMinute(mMinute);
   			timelock=false;
   		}
   		else if (tmpDate.after(maxDate))
   		{
   			dp.init(mYear, mMonth, mDay, mDateSetListener);
   			Log.d(TAG, "MaxDate: "+maxDate);
   			Log.d(TAG, "after maxdate");
   			timelock=true;
   			tp.setCurrentHour(mHour);
   			tp.setCurrentMinute(mMinute);
   			timelock=false;
   		}
   		else{
   			mYear=year;
   			mMonth=month;
   			mDay=day;
   			mMinute=pminute;
   			mHour=phour;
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
        
        // The advance in days must be a decimal integer; parseInt throws NumberFormatException
        // otherwise.
        int advance = Integer.parseInt(DataManager.strAdvancedTime);
        Log.d(TAG,"Advanced: "+advance);
        tp = (TimePicker) findViewById(R.id.dialog_abholzeit_timepicker);
        tp.setIs24HourView(true);
        
        
        if(DataManager.dateTime == null) {        	
        	dp = (DatePicker) findViewById(R.id.datePicker1);
            mDay = dp.getDayOfMonth();
            mMonth = dp.getMonth();
            mYear = dp.getYear();
            dp.init(mYear, mMonth, mDay, mDateSetListener);
        } else {
        	dp = (DatePicker) findViewById(R.id.datePicker1);
        	mDay = DataManager.dateTime.getDate();
        	mMonth = DataManager.dateTime.getMonth();
        	// Date.getYear counts from 1900, so it is shifted to the calendar year the picker
        	// expects.
        	mYear = DataManager.dateTime.getYear() + 1900;
        	dp.init(mYear, mMonth, mDay, mDateSetListener);
        }
        tp.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    	dp.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        
        Calendar cal = Calendar.getInstance();
        Date now = new Date();
        cal.setTime(now);
        cal.add(Calendar.MINUTE,15); 
        minDate = cal.getTime();
        // Example: advance 3, now 10:00 on day 1: minDate is 10:15 on day 1, and maxDate is day 4,
        // later fixed to 23:59:00.
        cal.add(Calendar.DAY_OF_YEAR,advance);
        maxDate = cal.getTime();

        if(DataManager.dateTime == null || DataManager.dateTime.before(minDate)) {
            mDay = minDate.getDate();
            mMonth = minDate.getMonth();
            mYear = minDate.getYear() + 1900;
            dp.init(mYear, mMonth, mDay, mDateSetListener);
            tp.setCurrentHour(minDate.getHours());
            tp.setCurrentMinute(minDate.getMinutes());
        } else {
            tp.setCurrentHour(DataManager.dateTime.getHours());
            tp.setCurrentMinute(DataManager.dateTime.getMinutes());
        }
        
        // Read after the pickers are set, so the m fields match the first display.
        mMinute = tp.getCurrentMinute();
        mHour = tp.getCurrentHour();
        
        // Applied after the start value is chosen, so only the upper bound moves to the day's end.
        maxDate.setHours(23);
        maxDate.setMinutes(59);
        maxDate.setSeconds(0);

        tp.setOnTimeChangedListener(this);
         
        Log.d(TAG, "MinDate: "+minDate);
        Log.d(TAG, "MaxDate: "+maxDate);

        Button ok = (Button) findViewById(R.id.dialog_abholzeit_ok_btn);
        ok.setOnClickListener(this);
        
    }

    public void onClick(View v) {
        if(v.getId() == R.id.dialog_abholzeit_ok_btn) {
        	Calendar calendar = Calendar.getInstance();
       		// Rebuilds the Date from the last accepted fields, not from the pickers, and formats
       		// it with the pattern resource.
       		calendar.set(mYear, mMonth, mDay);
       		Date tmpDate = calendar.getTime();
       		tmpDate.setHours(mHour);
       		tmpDate.setMinutes(mMinute);
       		Log.d(TAG, "onClick"+tmpDate);
       		String pat = getText(R.string.TaxiCall_Time_Format).toString();
       		String today;     
       		SimpleDateFormat formatter = new SimpleDateFormat(pat); 
       		today = formatter.format(tmpDate);     
       		DataManager.strTime = today;
       		DataManager.dateTime = tmpDate;     		
       		finish();
        }
    }

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Ignores time changes made while isDateAfter resets the picker.
		if(timelock){
			
		}
		else {
			isDateAfter(mDay, mMonth, mYear, minute, hourOfDay);
		}
		
	}
	
	

}
