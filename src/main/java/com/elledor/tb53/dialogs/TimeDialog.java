/*
 * Lets the user pick a pickup date and time inside a window that runs from 15 minutes after now to
 * 23:59 on the day that is DataManager.strAdvancedTime days later. mYear, mMonth, mDay, mHour and
 * mMinute hold the last accepted choice. Every change of either picker goes through isDateAfter,
 * which accepts the new values or resets both pickers to the last accepted ones. OK stores the
 * choice in DataManager.dateTime and, formatted, in DataManager.strTime, then finishes. The
 * timelock flag keeps the time picker's listener from checking again while isDateAfter resets that
 * picker.
 */
package com.elledor.tb53.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.elledor.tb53.DataManager;
import com.elledor.tb53.R;
import com.elledor.tb53.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeDialog extends Activity implements View.OnClickListener, TimePicker.OnTimeChangedListener  {

	
	/**
	 * Last accepted date; mMonth is zero-based like the DatePicker and Calendar months.
	 */
	public int mDay;
	public int mMonth;
	public int mYear;
	
	public int mHour;
	public int mMinute;
	
	/**
	 * True only while isDateAfter resets the time picker, so onTimeChanged skips its check during
	 * that reset.
	 */
	public boolean timelock = false;
	
	/**
	 * Window bounds computed in onCreate; maxDate is moved to 23:59 of its day.
	 */
	public Date maxDate;
	public Date minDate;
	
	private DatePicker dp;
	private TimePicker tp;
	
    private static final String TAG = "Taxi-eng";
	
	public static final String RESULT_TIME = "time";
	
	// Methoden
    
	private DatePicker.OnDateChangedListener mDateSetListener =
		 
         new DatePicker.OnDateChangedListener() {
 
             public void onDateChanged(DatePicker view, int year,
 
                                   int monthOfYear, int dayOfMonth) {              
            	 	  	
             	Log.d(TAG, "onDateChangedListener");
             	
             	// The date is checked together with the time currently shown; the arguments are
             	// passed as minute, then hour.
             	isDateAfter(dayOfMonth,monthOfYear,year,tp.getCurrentMinute(),tp.getCurrentHour());
             	
 
             }

         };
         
    /**
     * Builds a Date from the given values and compares it with the window. For example, with
     * minDate at 10:15 today, choosing 10:05 today is before minDate, so both pickers return to
     * the last accepted values.
     */
    private void isDateAfter(int day, int month, int year, int pminute, int phour) {
      	 
    	 Log.d(TAG, "isDateAfter"+day+"."+month+"."+year);
    	 
    	 // Workaround
    	 Calendar c = Calendar.getInstance();
 	     c.set(year,month,day);
 	    
 	     Date tmpDate = c.getTime();
    	  
    	 Log.d(TAG, "parameter hour: " + phour);
    	 Log.d(TAG, "parameter minute" + pminute);
    	 
    	 tmpDate.setHours(phour);
    	 tmpDate.setMinutes(pminute);
 	     
 	     Log.d(TAG, "tmpDate: " + tmpDate);
          	 
          	 // nach/vor setzen
      	  
      	  if (tmpDate.before(minDate)) {
      		  // Re-initialising the date picker shows the last accepted date again and keeps the
      		  // same listener.
      		  dp.init(mYear, mMonth, mDay, mDateSetListener);
      		  
      		  Log.d(TAG, "MinDate: " + minDate);
      		  Log.d(TAG, "before mindate");
      		  
      		  // Without the lock, each setter would call onTimeChanged, which would run this check
      		  // again with partly reset values.
      		  timelock = true;
      		  tp.setCurrentHour(mHour);
          	  tp.setCurrentMinute(mMinute);
          	  timelock = false;
          	  
      	  } else if (tmpDate.after(maxDate)) {
      		  dp.init(mYear, mMonth, mDay, mDateSetListener);
      		  
      		  Log.d(TAG, "MaxDate: " + maxDate);
      		  Log.d(TAG, "after maxdate");
      		  
      		  timelock = true;
      		  tp.setCurrentHour(mHour);
          	  tp.setCurrentMinute(mMinute);
          	  timelock = false;
              } else {
                 // Inside the window the new values become the accepted choice.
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

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.dialog_abholzeit);
        
        setTheme(android.R.style.Theme_Black);
        
        // strAdvancedTime must hold an integer, or parseInt throws NumberFormatException and
        // onCreate fails.
        int advance = Integer.parseInt(DataManager.strAdvancedTime);
        
        Log.d(TAG, "Advanced: " + advance);

        
        tp = (TimePicker)findViewById(R.id.dialog_abholzeit_timepicker);
        tp.setIs24HourView(true);
        
		// The first time the picker's own date (today) is used until minDate's date is set below.
		// Later the previous choice is shown again unless it has already passed.
		if (DataManager.dateTime == null) { // first time wird abgef?ngt
			
			dp = (DatePicker)this.findViewById(R.id.datePicker1);   
				      
	        mDay = dp.getDayOfMonth();
	        mMonth = dp.getMonth();
	        mYear = dp.getYear();
		
	        // initializing
	        dp.init(mYear, mMonth, mDay, mDateSetListener);
	        
			
			} else {	// bei ?nderung die Werte wiederverwenden
			
				dp = (DatePicker)this.findViewById(R.id.datePicker1);   
		        
		        // Date.getYear() counts from 1900
		        mDay = DataManager.dateTime.getDate();
		        mMonth = DataManager.dateTime.getMonth();
		        mYear = DataManager.dateTime.getYear() + 1900;
		        
		        
		        dp.init(mYear, mMonth, mDay, mDateSetListener);

		        
		}
        
        //Methoden von dieser Klasse  verwenden
    	tp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
    	dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
    	
        // date calculation
    	
    	final Calendar calendar = Calendar.getInstance();
    	
    	Date currentDate = new Date();
    	
    	calendar.setTime(currentDate);
    	// Example: at 22:00 with an advance of 2, minDate is 22:15 today and maxDate 22:15 two
    	// days later, later moved to 23:59 of that day.
    	calendar.add(Calendar.MINUTE,15);
        minDate = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, advance);
        maxDate = calendar.getTime();
    	    	
    	// With no earlier choice, or one that is already earlier than minDate, both pickers start
    	// at minDate; otherwise the stored time is shown with the date set above.
    	if (DataManager.dateTime == null || DataManager.dateTime.before(minDate)) { // erstes Start --> wenn einstellung dann immer gleicher Zeitpunkt
        
	    	//neue Dialoge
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
        
        // The accepted values are read back from the picker so that they match what is displayed.
        mMinute = tp.getCurrentMinute();
        mHour = tp.getCurrentHour();
        
        maxDate.setHours(23);
        maxDate.setMinutes(59);
        maxDate.setSeconds(0);
   	    
        //Einstellungen TimePicker
        tp.setOnTimeChangedListener(this);
        
        Log.d(TAG, "MinDate: " + minDate);
    	Log.d(TAG, "MaxDate: " + maxDate);
    	
        
        Button okButton = (Button) findViewById (R.id.dialog_abholzeit_ok_btn);
        okButton.setOnClickListener(this);
    }   
    
    public void onClick(View v){
    	if (v.getId() == R.id.dialog_abholzeit_ok_btn){
    		
    		//Uebergabe time
    		Calendar c = Calendar.getInstance();
	        // Calendar.set leaves the current seconds and milliseconds unchanged, and the hour and
	        // minute are then replaced by the accepted ones.
	        c.set(mYear,mMonth,mDay);
	       
	        Date tmpDate = c.getTime();
    		
    		tmpDate.setHours(mHour);
           	tmpDate.setMinutes(mMinute);
           	
           	Log.d(TAG, "onClick" + tmpDate);
           	
           	// The output pattern comes from the string resources, so its layout can change without
           	// touching this code.
           	String formatString = getText(R.string.TaxiCall_Time_Format)+"";					// aus strings.xml
        	SimpleDateFormat df = new SimpleDateFormat(formatString);	// soll das Pattern sein stehen manchmal 4 Jahre, passt aber nicht in die Oberflaeche
        	String formatted = df.format(tmpDate);
        	
        	DataManager.strTime = formatted;
          	DataManager.dateTime = tmpDate;
          	
        	finish();
    	   
    	}
    		
    }

	
	/**
	 * Time changes are checked against the window using the accepted date, except while
	 * isDateAfter itself is resetting the picker.
	 */
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
   
    	if (!timelock){
    		isDateAfter(mDay,mMonth,mYear,minute,hourOfDay);
    	}

	}
	
}
