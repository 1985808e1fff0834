package com.elledor.tb83.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.elledor.tb83.DataManager;
import com.elledor.tb83.R;
import com.elledor.tb83.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dialog which enables the entering of date and time to call a taxi. 
 */
public class TimeDialog extends Activity implements View.OnClickListener, TimePicker.OnTimeChangedListener 
{
	
	private static final String TAG = "Taxi-eng";
	
	public static final String RESULT_TIME = "time";
	private DatePicker dp;
	private TimePicker tp;
	
	public int mYear,mMonth,mDay,mHour,mMinute;
	
	public Date minDate, maxDate;
	
	public boolean timelock =false;
	
	/**
	 * Checks wether the time is in a reasonable range. 
	 * In case of unreasonable time, correct it. 
	 */
	private void isDateAfter(int day, int month, int year, int minute, int hour){
		
		Log.d(TAG,"isDateAfter"+day+"."+month+"."+year);
		
		final Calendar c = Calendar.getInstance();
		// Calendar.set leaves hour, minute, second and millisecond at the current time. Hour and
		// minute are overwritten below; seconds stay.
		c.set(year, month, day);
		Date tmpDate = c.getTime();
		Log.d(TAG, "parameter hour: "+hour);
		Log.d(TAG, "parameter minute"+minute);
		
		tmpDate.setHours(hour);
		tmpDate.setMinutes(minute);
		
		Log.d(TAG, "tmpDate: "+tmpDate);
		
		if (tmpDate.before(minDate)){
			
			// reset the pickers to the last valid date and time
			dp.init(mYear, mMonth, mDay, mDateSetListener);
			Log.d(TAG, "MinDate: "+minDate);
			
			Log.d(TAG, "before mindate");
			// timelock keeps these setter calls from re-entering onTimeChanged and validating the
			// old values again.
			timelock=true;
			tp.setCurrentHour(mHour);
			tp.setCurrentMinute(mMinute);
			timelock=false;
			
		}
		else{
			 //date is after maxDate
			if(tmpDate.after(maxDate)){
			
				dp.init(mYear, mMonth, mDay, mDateSetListener);
				Log.d(TAG, "MaxDate: "+maxDate);
				Log.d(TAG, "after maxdate");
				
				timelock=true;
				tp.setCurrentHour(mHour);
				tp.setCurrentMinute(mMinute);
				timelock=false;
				
				//date is betwen min und maxddate
			}
			else{
				
				mYear=year;
				mMonth=month;
				mDay=day;
				mMinute=minute;
				mHour=hour;
			}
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
	
		// Throws NumberFormatException if strAdvancedTime is not an integer string.
		int advance = Integer.parseInt(DataManager.strAdvancedTime);
		Log.d(TAG, "Advanced: "+advance);
		tp=(TimePicker) findViewById(R.id.dialog_abholzeit_timepicker);
		tp.setIs24HourView(true);
		
		
		
		// if no previous date is set, take the current date, else the last (manually) set date.
		 if(DataManager.dateTime==null){
			dp =(DatePicker)findViewById(R.id.datePicker1); 

			mDay=dp.getDayOfMonth();
			mMonth=dp.getMonth();
			mYear=dp.getYear();
			
			dp.init(mYear, mMonth, mDay, mDateSetListener);
			    
		 }
		 else{
			 dp =(DatePicker)findViewById(R.id.datePicker1); 
			    
			 mDay=DataManager.dateTime.getDate();
			 mMonth=DataManager.dateTime.getMonth();
			 // Date.getYear is years since 1900. getMonth is already zero-based, matching
			 // DatePicker.
			 mYear=DataManager.dateTime.getYear() + 1900;
			 
			 dp.init(mYear, mMonth, mDay, mDateSetListener);
			 
		 }
		 
		// block keyboard input on the pickers
		 tp.setDescendantFocusability (TimePicker.FOCUS_BLOCK_DESCENDANTS );
		 dp.setDescendantFocusability (TimePicker.FOCUS_BLOCK_DESCENDANTS );
		
				
		 Calendar calendar = Calendar.getInstance();
		 Date d1 = new Date();
		 calendar.setTime(d1);
		/**
		 * the following lines calculate the minimum Date for reservations
		 * (the current time + 15 min)
		 */
		 calendar.add(Calendar.MINUTE, 15);
		 minDate=calendar.getTime();
		 
		/**
		 * The maximum Date lies the advance time in days after the minimum Date.
		 */
		 calendar.add(Calendar.DAY_OF_YEAR, advance);
		 maxDate=calendar.getTime();
		 
		 
		 // set the picker to the minimum date, or, if exist and not before it, to the last one.
		 if(DataManager.dateTime==null || DataManager.dateTime.before(minDate)){
			 mDay=minDate.getDate();
			 mMonth=minDate.getMonth();
			 mYear=minDate.getYear() + 1900;
			 dp.init(mYear, mMonth, mDay, mDateSetListener);
			 tp.setCurrentHour(minDate.getHours());
			 tp.setCurrentMinute(minDate.getMinutes());
		 }
		 else{
			 tp.setCurrentHour(DataManager.dateTime.getHours());
			 tp.setCurrentMinute(DataManager.dateTime.getMinutes());
		 }
		 
		 
		// The initial picker values become the last accepted values that rejected changes fall
		// back to.
		mMinute=tp.getCurrentMinute();
		mHour=tp.getCurrentHour();
		
		// the maximum Date ends at 23:59 of its day
		maxDate.setHours(23);
		maxDate.setMinutes(59);
		maxDate.setSeconds(0);
		
		// The listener is attached only after the initial time is set, so startup values are not
		// validated.
		tp.setOnTimeChangedListener(this);
		
		Log.d(TAG, "MinDate: "+minDate);
		Log.d(TAG, "MaxDate: "+maxDate);
		
	
		Button okButton = (Button) findViewById(R.id.dialog_abholzeit_ok_btn);
		okButton.setOnClickListener(this);
	}


	private DatePicker.OnDateChangedListener mDateSetListener =
	        new DatePicker.OnDateChangedListener() {

	        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth){
	        	Log.d(TAG,"onDateChangedListener");
	        	isDateAfter(dayOfMonth,monthOfYear, year, tp.getCurrentMinute(), tp.getCurrentHour());
	        }
	    };	

	public void onClick(View v) 
	{
		if(v.getId() == R.id.dialog_abholzeit_ok_btn) 
		{
			// set a new Date, use the inserted date and time
			final Calendar c = Calendar.getInstance();
			// Seconds and milliseconds come from the current time, not zero. Only the formatted
			// string may hide them.
			c.set(mYear, mMonth, mDay);
			Date tmpDate = c.getTime();
			tmpDate.setHours(mHour);
			tmpDate.setMinutes(mMinute);
				
			Log.d(TAG, "onClick"+tmpDate);
				
			String formatString = getText(R.string.TaxiCall_Time_Format).toString();
			SimpleDateFormat df = new SimpleDateFormat(formatString);
			
			String str = df.format(tmpDate);
			DataManager.strTime = str;
			DataManager.dateTime=tmpDate;
				
			finish();
		}
	}


	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		if(timelock==false){
			isDateAfter(mDay,mMonth, mYear, minute, hourOfDay);
			
		}
		
	}
}
