package com.elledor.tb118.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.elledor.tb118.DataManager;
import com.elledor.tb118.R;
import com.elledor.tb118.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Lets the user pick a pickup date and time no earlier than now plus 15 minutes and no later than
 * 23:59 on the day now plus strAdvancedTime days. The result is written to DataManager.strTime and
 * DataManager.dateTime.
 */
public class TimeDialog extends Activity implements View.OnClickListener, TimePicker.OnTimeChangedListener {
    public static final String RESULT_TIME = "time";
  	private static final String TAG = "Taxi-eng";
	public int mYear, mMonth, mDay, mHour, mMinute;			// Holt diese Werte aus DataManager.dateTime
	public Date minDate, maxDate;
	private TimePicker tp;
	private DatePicker dp;
	public boolean timelock=false;

	
	private DatePicker.OnDateChangedListener mDateSetListener = new DatePicker.OnDateChangedListener() {
        // the callback received when the user "sets" the
        // date in the dialog
		
        public void onDateChanged(DatePicker view, int year, int month,	int day) {
        	Log.d(TAG, "onDateChangedListener");
            isDateAfter(day, month, year,  tp.getCurrentMinute(),tp.getCurrentHour());
        }
    };
    
    /**
     * Accepts the date and time only if they lie within minDate..maxDate. Otherwise both pickers
     * are reset to the last accepted values. month is 0-based, as both DatePicker and Calendar
     * expect.
     */
    private  void isDateAfter(int day, int month, int year, int minute, int hour)
	   {
		   Log.d(TAG, "isDateAfter" + day + "." + month + "." + year); 
		   Calendar c = Calendar.getInstance();
		   // Only the date is set here, so the seconds and milliseconds of the current time stay
		   // in the candidate.
		   c.set(year, month, day);
		   Date tmpDate = c.getTime();
		   Log.d(TAG, "parameter hour: " + hour); 
		   Log.d(TAG, "parameter minute" + minute); 
		   tmpDate.setHours(hour);
		   tmpDate.setMinutes(minute);
		   
		   Log.d(TAG, "tmpDate: " + tmpDate); 
	   
		   if(tmpDate.before(minDate)) 
		   {     
		   dp.init(mYear, mMonth, mDay, mDateSetListener); // reset value
		   Log.d(TAG, "MinDate: " + minDate);	
		   Log.d(TAG, "before mindate");
		   
		   // Setting the picker fires onTimeChanged; the lock keeps that from re-entering this
		   // check.
		   timelock=true;						// disable onTimeChanged
		   tp.setCurrentHour(mHour);	
		   tp.setCurrentMinute(mMinute);   
		   timelock=false;						// enable onTimeChanged
		   }
		   else if(tmpDate.after(maxDate)) 
		   {     
			   dp.init(mYear, mMonth, mDay, mDateSetListener); // reset value
			   Log.d(TAG, "MaxDate: " + maxDate);	
			   Log.d(TAG, "after maxdate");	
			   
			   timelock=true;						// disable onTimeChanged
			   tp.setCurrentHour(mHour);	
			   tp.setCurrentMinute(mMinute);   		//   Update old time, if new time set not correctly
			   timelock=false;						// enable onTimeChanged
		   }
		   else {
		   // save data into variables
		   this.mYear = year;
		   this.mMonth = month;
		   this.mDay = day; 
	        	 
		   this.mMinute= minute;
		   this.mHour = hour;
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
    
    /**
     * Called when the activity is first created. This is where you should do all of your normal static
     * set up: create views, bind data to lists, and so on. This method is passed a Bundle object
     * containing the activity's previous state, if that state was captured. Always followed by onStart().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.dialog_abholzeit);	// Initialisiere Layout, Theme
        setTheme(android.R.style.Theme_Black); 
        Button btn; 
        // strAdvancedTime must hold an integer; anything else throws NumberFormatException here.
        int advanced = Integer.parseInt(DataManager.strAdvancedTime);
        Log.d(TAG, "Advanced: " + advanced);	
        tp=(TimePicker)findViewById(R.id.dialog_abholzeit_timepicker); 
        tp.setIs24HourView(true);
        
        if(DataManager.dateTime==null){
       	  dp= (DatePicker)findViewById(R.id.datePicker1);
	       	 mDay = dp.getDayOfMonth();   
				mMonth = dp.getMonth(); 
	       	 mYear =dp.getYear();
	       	 dp.init(mYear, mMonth, mDay, mDateSetListener );
        }
        else{
        	dp= (DatePicker)findViewById(R.id.datePicker1);
       	  	mDay = DataManager.dateTime.getDate();   
			mMonth = DataManager.dateTime.getMonth(); 
       	 	// Date.getYear counts from 1900; getMonth is 0-based like the DatePicker.
       	 	mYear =DataManager.dateTime.getYear() + 1900;
       	 	dp.init(mYear, mMonth, mDay, mDateSetListener);
        }
        dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        tp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        Calendar calendar = Calendar.getInstance();
		Date startTime = new Date();
		calendar.setTime(startTime);
		// E.g. now 23:50 gives minDate 00:05 the next day, and maxDate is then counted from that
		// next day.
		calendar.add(calendar.MINUTE, 15);  
		minDate =  calendar.getTime();
		calendar.add(calendar.DAY_OF_YEAR, advanced);
		maxDate = calendar.getTime();
		
		if(DataManager.dateTime==null || DataManager.dateTime.before(minDate))
		{
			tp.setCurrentHour(minDate.getHours());		// Zeitvorgabe der TimePicker-Uhr --> am Anfang sind beide gleich 
			tp.setCurrentMinute(minDate.getMinutes());
			mDay = minDate.getDate();
			mMonth = minDate.getMonth();
			mYear = minDate.getYear() + 1900;
			dp.init(mYear, mMonth, mDay, mDateSetListener);
		}
		else
		{
			tp.setCurrentHour(DataManager.dateTime.getHours());		// Zeitvorgabe der TimePicker-Uhr --> am Anfang sind beide gleich 
			tp.setCurrentMinute(DataManager.dateTime.getMinutes());
		}
		
		// These become the last accepted values that isDateAfter falls back to.
		mMinute= tp.getCurrentMinute();     
		mHour = tp.getCurrentHour();
		
		// Only the day of maxDate matters: any time up to 23:59 on that day is allowed.
		maxDate.setHours(23);         // für die maximale Terminsuche wird der Zeitpunkt am Endtag gesetzt
		maxDate.setMinutes(59);
		maxDate.setSeconds(0);

		// Registered after the initial time is set, so setting it did not run the range check
		// before minDate and maxDate existed.
		tp.setOnTimeChangedListener(this);
		
		Log.d(TAG, "MinDate: " + minDate);	
		Log.d(TAG, "MaxDate: " + maxDate);
		
        btn=(Button)findViewById(R.id.dialog_abholzeit_ok_btn);
        btn.setOnClickListener(this);

    }
    
    // -- Button-Handler -------------------------------------------------------------------
	
	public void onClick(View view) {					// Click-Handler
		if(view.getId()==R.id.dialog_abholzeit_ok_btn) 	// Ok-Button wurde gewählt
        {
			Calendar c = Calendar.getInstance();
       	 	// Built the same way as the candidate in isDateAfter, so the saved value matches what
       	 	// was checked.
       	 	c.set(mYear, mMonth, mDay);
       	 	Date tmpDate = c.getTime();
			tmpDate.setHours(mHour);
			tmpDate.setMinutes(mMinute);
			Log.d(TAG, "onClick" +tmpDate);	
        	
			String formatString = getText(R.string.TaxiCall_Time_Format).toString();
			SimpleDateFormat df = new SimpleDateFormat(formatString);
        	
			 
			 String str = df.format(tmpDate);
			 DataManager.strTime=str;
			 DataManager.dateTime=tmpDate;
        	  
        	finish();
        }
	}
	
	// -- TimePicker-Handler Eventlistener --------------------------------------------
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// While timelock is set, changes come from the reset in isDateAfter and are not checked
		// again.
		if(!timelock)	// lock necessary, because while update the timepicker the timpicker methods will be triggered too
			isDateAfter(mDay, mMonth, mYear,  minute, hourOfDay);
		}
	
}
