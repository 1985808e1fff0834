/*
 * Lets the user pick a pickup date and time within a window. It runs from 15 minutes after opening
 * until 23:59 on the day the configured number of advance days later. Both pickers start from the
 * time stored in DataManager or, if there is none or it is too early, from the window start. Every
 * date or time change runs isDateAfter, which either accepts the value into the mYear to mMinute
 * fields or resets both pickers to the last accepted values. OK formats the accepted values into
 * DataManager.strTime and dateTime and closes the screen.
 */
package com.elledor.tb109.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.elledor.tb109.DataManager;
import com.elledor.tb109.R;
import com.elledor.tb109.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/*
 * Activity zur Auswahl der Abholzeit (Datum und Uhrzeit).
 */
public class TimeDialog extends Activity implements View.OnClickListener,TimePicker.OnTimeChangedListener {
	public static final String RESULT_TIME = "time";
	private static final String TAG = "Taxi-eng";
	public int mYear;
	public int mMonth;
	public int mDay;
	public int mHour;
	public int mMinute;	
	public Date minDate;
	public Date maxDate;
	public boolean timelock = false;  // set while the time picker is reset to the last valid values
	private TimePicker tp;
	private DatePicker dp;
	
	/**
	 *  the callback received when the user "sets" the date in the dialog
	 */
	private DatePicker.OnDateChangedListener mDateSetListener =
    	new DatePicker.OnDateChangedListener() {
			public void onDateChanged(DatePicker view,
									int year, 
									int monthOfYear,
									int dayOfMonth) {
					Log.d(TAG, "onDateChangedListener");
	            	// The time part comes from the time picker, so a date change is checked
	            	// together with the clock time currently shown.
	            	isDateAfter(dayOfMonth,monthOfYear,year,tp.getCurrentMinute(), tp.getCurrentHour());
	    }			
    };
    
    /*
     * this methods corrects the chosen dates to be between minDate and maxdate
     */
    private void isDateAfter(int day, int month, int year, int minute, int hour){
    	Log.d(TAG, "isDateAfter"+day+"."+month+"."+year);
    	// The Calendar starts at the current moment, so after date, hour and minute are replaced
    	// the seconds still come from now.
    	Calendar c = Calendar.getInstance();
        c.set(year,month,day);
        Date tmpDate = c.getTime();
        Log.d(TAG, "parameter hour: "+hour);
        Log.d(TAG, "parameter minute"+minute);
        tmpDate.setHours(hour);
        tmpDate.setMinutes(minute);

        Log.d(TAG, "tmpDate: "+tmpDate);
    	// Example: opening at 10:00 gives minDate 10:15; choosing 10:05 today is rejected and both
    	// pickers go back to the last accepted date and time.
    	if(tmpDate.before(minDate)){ // is chosen day before minDate
    		dp.init(mYear, mMonth, mDay, mDateSetListener); // reset the datepicker to the last valid values
    		Log.d(TAG, "MinDate: "+minDate);
    		Log.d(TAG, "before mindate");
    		// timelock makes onTimeChanged ignore the picker's own callbacks during the reset, so
    		// half-restored values are not validated again.
    		timelock = true;
    		tp.setCurrentHour(mHour);
    		tp.setCurrentMinute(mMinute);
    		timelock = false;
    	}
    	else if(tmpDate.after(maxDate)){
    		dp.init(mYear, mMonth, mDay, mDateSetListener); // reset the datepicker to the last valid values
    		Log.d(TAG, "MaxDate: "+maxDate);
    		Log.d(TAG, "after maxdate");
    		timelock = true;
    		tp.setCurrentHour(mHour);
    		tp.setCurrentMinute(mMinute);
    		timelock = false;
    	}	
    	else {
    		// Only accepted values are stored; they are the reset target for later invalid picks
    		// and the result used by onClick.
    		mYear = year;
    		mMonth = month;
    		mDay = day;
    		mMinute = minute;
    		mHour = hour;
    	}
    }
    @Override
	public void onResume(){
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}	

    @Override
   	public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
   		setContentView(R.layout.dialog_abholzeit);
   		setTheme(android.R.style.Theme_Black);
   		
   		// Number of days the window extends; a non-numeric value throws here.
   		int advance = Integer.parseInt(DataManager.strAdvancedTime); // int in days
   		Log.d(TAG, "Advanced: "+advance);
        tp = (TimePicker) findViewById(R.id.dialog_abholzeit_timepicker);
        tp.setIs24HourView(true);
        
        // get the current date
        
	    if(DataManager.dateTime == null){
	    	dp = (DatePicker) findViewById(R.id.datePicker1);
		    
		    mDay = dp.getDayOfMonth();
		    mMonth = dp.getMonth();
		    mYear = dp.getYear();
		    
	        // display the current date
		    dp.init(mYear, mMonth, mDay, mDateSetListener);
	    }
	    else{
	    	dp = (DatePicker) findViewById(R.id.datePicker1);
		    
		    mDay = DataManager.dateTime.getDate();
		    mMonth = DataManager.dateTime.getMonth();
		    // Date.getYear counts from 1900, while the picker wants the full year.
		    mYear = DataManager.dateTime.getYear() + 1900;
		    
	        // display the current date
		    dp.init(mYear, mMonth, mDay, mDateSetListener);
	    }
	    // Keeps the pickers' child views from taking focus.
	    tp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
	    dp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        // get the current minDate
        Calendar calendar = Calendar.getInstance();
		Date d1 = new Date();
	
		calendar.setTime(d1); 
		calendar.add(Calendar.MINUTE,15); // minDate is 15 Minutes later than systemtime
		minDate = calendar.getTime(); 
		
		// Example: with advance 3 and opening at 10:00, maxDate is 10:15 three days later; below
		// it is moved to 23:59:00 of that day.
		calendar.add(Calendar.DAY_OF_YEAR, advance);
		maxDate = calendar.getTime(); // max date is advance days after minDate
		
	    // display the current time
		if(DataManager.dateTime == null || DataManager.dateTime.before(minDate)){
			// A missing or already too early stored time is replaced by minDate in both pickers.
			mDay = minDate.getDate();
			mMonth = minDate.getMonth();
			mYear = minDate.getYear() + 1900;
			dp.init(mYear, mMonth, mDay, mDateSetListener);
			tp.setCurrentHour(minDate.getHours());
	        tp.setCurrentMinute(minDate.getMinutes());
		}
		else{
			tp.setCurrentHour(DataManager.dateTime.getHours());
	        tp.setCurrentMinute(DataManager.dateTime.getMinutes());		
		}
        mMinute = tp.getCurrentMinute();
        mHour = tp.getCurrentHour();
        maxDate.setHours(23);
        maxDate.setMinutes(59);
        maxDate.setSeconds(0);
        // The listener is registered only after the initial values are set, so those
        // setCurrentHour and setCurrentMinute calls are not validated.
        tp.setOnTimeChangedListener(this);
        Log.d(TAG, "MinDate: "+minDate);
        Log.d(TAG, "MaxDate: "+maxDate);
   		// OK-Button
   		Button ok = (Button) findViewById(R.id.dialog_abholzeit_ok_btn);
   		ok.setOnClickListener(this);
   	}    
    
    /**
	 *  set date and time on OK button click
	 */
	public void onClick(View v) {
    	// The date is rebuilt from the accepted fields, not read from the pickers.
    	if(v.getId() == R.id.dialog_abholzeit_ok_btn){
    		Calendar c = Calendar.getInstance();
    	    c.set(mYear,mMonth,mDay);
    		Date tmpDate = c.getTime();
    		tmpDate.setHours(mHour);
    		tmpDate.setMinutes(mMinute);
    		Log.d(TAG, "onClick"+tmpDate);
    		
    		String formatString = getText(R.string.TaxiCall_Time_Format).toString();
    		SimpleDateFormat df = new SimpleDateFormat(formatString);
    		String str = df.format(tmpDate);
    		DataManager.strTime = str;
    		// onCreate reads dateTime back the next time the dialog opens.
    		DataManager.dateTime = tmpDate;
    		this.finish();
    	
    	}
    }

	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		if(!timelock){
			isDateAfter(mDay,mMonth,mYear,minute, hourOfDay);
		}
		
		
	}
}
