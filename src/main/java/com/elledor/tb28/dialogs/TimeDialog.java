/*
 * Lets the user pick a pickup date and time inside a window. The window starts 15 minutes from now
 * and ends at 23:59 on the day reached by adding DataManager.strAdvancedTime days to that start.
 * Both pickers report changes to isDateAfter, which copies a value into mYear to mMinute only if
 * it lies in the window, and otherwise puts both pickers back to the last accepted value. The OK
 * button stores the accepted value as DataManager.dateTime and its formatted text as
 * DataManager.strTime, then closes the screen.
 */
package com.elledor.tb28.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.elledor.tb28.DataManager;
import com.elledor.tb28.R;
import com.elledor.tb28.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeDialog extends Activity implements View.OnClickListener, TimePicker.OnTimeChangedListener
{
    public static final String RESULT_TIME = "time";
    private static final String TAG="Taxi-eng";
    
	public Date maxDate;
	public Date minDate;
    private TimePicker tp;
    private DatePicker dp;
    
    /**
     * Last accepted date and time, with the month zero-based as in Calendar and DatePicker; these
     * are the values the pickers return to whenever a choice is rejected.
     */
    public int mYear;
    public int mMonth;
    public int mDay;
    public int mHour;
    public int mMinute;
    /**
     * Set while the pickers are being reverted, so the onTimeChanged calls this causes do not
     * validate again.
     */
    public boolean timelock=false;
    private DatePicker.OnDateChangedListener mDateSetListener =

       new DatePicker.OnDateChangedListener() {

			public void onDateChanged(DatePicker view, int year, int month,
					int day) {
				Log.d(TAG,"onDateChangedListener");

		   
				isDateAfter(day, month, year, tp.getCurrentMinute(), tp.getCurrentHour());
				
				
			}
	};
    
	/**
	 * Builds the candidate from the given date plus hour and minute; seconds and milliseconds come
	 * from the current clock, because Calendar.set leaves them untouched. E.g. at 10:00 a choice
	 * of 10:10 today lies before minDate 10:15, so both pickers snap back.
	 */
	private void isDateAfter(int day, int month, int year, int pminute, int phour)
	 {
		  	Log.d(TAG,"isDateAfter"+day+"."+month+"."+year);
		    Calendar c = Calendar.getInstance();
		    c.set(year, month, day);
		    Date tmpDate = c.getTime();
		    Log.d(TAG,"parameter hour: "+phour);
		    Log.d(TAG,"parameter minute"+pminute);
		    tmpDate.setHours(phour);
		    tmpDate.setMinutes(pminute);
		    Log.d(TAG,"tmpDate: "+tmpDate);
		    
		   

			if(tmpDate.before(minDate))
			{
				dp.init(mYear, mMonth, mDay, mDateSetListener);		    
		    
		    Log.d(TAG,"MinDate: "+minDate);
		    Log.d(TAG,"before mindate");
		    timelock=true;
			tp.setCurrentHour(mHour);
		    tp.setCurrentMinute(mMinute);
		    timelock=false;
		    
			} 
			else if (tmpDate.after(maxDate))
			{	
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
			mMinute=pminute;
			mHour=phour;
			
		    
			}
     
     }
  
    

    @Override public void onResume()
    {
        super.onResume();

    	TaxiApplication.handleTopActivityResumed(this);
    }
	
	@Override public void onPause()
    {
       	super.onPause();

    	TaxiApplication.handleTopActivityPaused(this);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_abholzeit);
        setTheme(android.R.style.Theme_Black);

        
		// A non-numeric strAdvancedTime makes parseInt throw NumberFormatException here, before
		// any picker is set up.
		int advance = Integer.parseInt(DataManager.strAdvancedTime);
		Log.d(TAG,"Advanced: "+advance);
		tp = (TimePicker)findViewById(R.id.dialog_abholzeit_timepicker);
		tp.setIs24HourView(true);
		
		if(DataManager.dateTime == null)

		{
			dp = (DatePicker)findViewById(R.id.datePicker1);
			mDay = dp.getDayOfMonth();
			mMonth = dp.getMonth();
			mYear = dp.getYear();
		   
		    
		    dp.init(mYear, mMonth, mDay, mDateSetListener);
		}
		else
		{
			dp = (DatePicker)findViewById(R.id.datePicker1);
			// Date liefert den Tag im Monat ueber getDate() und das Jahr ab 1900
			mDay = DataManager.dateTime.getDate();
			mMonth = DataManager.dateTime.getMonth();
			mYear = DataManager.dateTime.getYear() + 1900;
		   
		    
		    dp.init(mYear, mMonth, mDay, mDateSetListener);
			
		}
		
		tp.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		dp.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		
        Calendar calendar = Calendar.getInstance();
		Date d1= new Date();
		calendar.setTime(d1);

		// Calendar.getTime returns a new Date on each call, so the later changes to maxDate leave
		// minDate untouched.
		calendar.add(Calendar.MINUTE, 15);
		minDate = calendar.getTime();
		calendar.add(Calendar.DAY_OF_YEAR, advance);
		maxDate = calendar.getTime();
		// A stored time that lies before the window is replaced by the earliest allowed time;
		// otherwise the stored hour and minute are shown.
		if(DataManager.dateTime == null || DataManager.dateTime.before(minDate))
		{
			tp.setCurrentHour(minDate.getHours());
			tp.setCurrentMinute(minDate.getMinutes());
			mDay = minDate.getDate();
			mMonth = minDate.getMonth();
			mYear = minDate.getYear() + 1900;
			dp.init(mYear, mMonth, mDay, mDateSetListener);
		}
		else
		{
			tp.setCurrentHour(DataManager.dateTime.getHours());
			tp.setCurrentMinute(DataManager.dateTime.getMinutes());
		}
		// The accepted values are read back from the picker, so they match what is displayed.
		mMinute=tp.getCurrentMinute();
		mHour = tp.getCurrentHour();
		maxDate.setHours(23); 
		maxDate.setMinutes(59);
		maxDate.setSeconds(0);
		// The listener is registered only after the start values are set, so setting them does not
		// trigger validation.
		tp.setOnTimeChangedListener(this);
	
	    
	    
	    Log.d(TAG,"MinDate: "+minDate);
	    Log.d(TAG,"MaxDate: "+maxDate);
		
		Button ok = (Button) findViewById(R.id.dialog_abholzeit_ok_btn);
		ok.setOnClickListener(this);
        

	}
	
	@Override
	public void onClick(View v)
	{
		if(v.getId()==R.id.dialog_abholzeit_ok_btn)
		{
			Calendar c = Calendar.getInstance();
		    // As in isDateAfter, seconds come from the moment of the click; the pattern for
		    // strTime comes from a string resource.
		    c.set(mYear, mMonth, mDay);
		    Date tmpDate = c.getTime();
		    tmpDate.setHours(mHour);
		    tmpDate.setMinutes(mMinute);
		    Log.d(TAG,"onClick"+tmpDate);
			
		      String formatString = getText(R.string.TaxiCall_Time_Format) + "";

	          SimpleDateFormat df = new SimpleDateFormat(formatString);

	         String formatted = df.format(tmpDate);
	         
	         
	         DataManager.strTime=formatted;
	         DataManager.dateTime=tmpDate;
	 
		     
		     finish();
		}
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		if(!timelock)
		isDateAfter(mDay, mMonth, mYear, minute, hourOfDay);
		
	}
}
