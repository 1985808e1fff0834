/*
 * Lets the user pick a pickup date and time inside a window. The window runs from fifteen minutes
 * ahead until 23:59 on the day that lies the configured number of advance days later. Both pickers
 * start from the stored DataManager.dateTime, or from the earliest allowed moment when none is
 * stored or the stored one has passed. Every date or time change goes through isDateAfter, which
 * keeps the last accepted values in mYear, mMonth, mDay, mHour and mMinute and snaps the pickers
 * back to them when a choice falls outside the window. The OK button writes the accepted moment to
 * DataManager as both a Date and a formatted string and closes the screen.
 */
package com.elledor.tb50.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import com.elledor.tb50.DataManager;
import com.elledor.tb50.R;
import com.elledor.tb50.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeDialog extends Activity implements OnClickListener, OnTimeChangedListener
{
  private static final String TAG = "Taxi-eng";

  public static final String RESULT_TIME = "time";
  private DatePicker dp;
  public Date minDate;
  public Date maxDate;
  /**
   * Last accepted date and time; mMonth is zero-based, as with DatePicker and Calendar.
   */
  public int mYear, mMonth, mDay;
  public int mHour, mMinute;
  /**
   * True while the code itself resets the time picker, so that onTimeChanged ignores those
   * changes.
   */
  public boolean timelock = false;
  
  private TimePicker tp;
  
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
    	  	
    	  	// Number of days beyond minDate that may be booked; a non-numeric value throws
    	  	// NumberFormatException here.
    	  	int advancedTime =  Integer.parseInt(DataManager.strAdvancedTime);
    	  	Log.d(TAG,"Advanced: " + advancedTime);
    	  	
    	  	tp = (TimePicker)findViewById(R.id.dialog_abholzeit_timepicker);
	  		tp.setIs24HourView(true);
    	  	
	  		if(DataManager.dateTime==null) {
	  			  dp = (DatePicker)findViewById(R.id.datePicker1);
		    	  mDay = dp.getDayOfMonth();
		    	  mMonth = dp.getMonth();
		    	  mYear = dp.getYear();
		    	  dp.init(mYear, mMonth, mDay, mDateSetListener);
		      } else {
			      	dp = (DatePicker)findViewById(R.id.datePicker1);
			      	mDay = DataManager.dateTime.getDate();
			      	mMonth = DataManager.dateTime.getMonth();
			      	// Date.getYear counts from 1900, so 1900 is added to get the full year the
			      	// picker expects.
			      	mYear = DataManager.dateTime.getYear() + 1900;
			      	dp.init(mYear, mMonth, mDay, mDateSetListener);
	      }
    	  
	  		tp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
	  		dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
	  		   	  		
    	  	Calendar calendar = Calendar.getInstance();
    	  	Date date = new Date();
    	  	calendar.setTime(date);
    	  	// At 10:00 with an advance of 2 days, minDate is 10:15 today. maxDate is first 10:15
    	  	// two days later, then moved below to 23:59 on that day.
    	  	calendar.add(Calendar.MINUTE, 15);
    	  	minDate = calendar.getTime();
    	  	calendar.add(Calendar.DAY_OF_YEAR, advancedTime);
    	  	maxDate = calendar.getTime();
    	  	
    	  	if(DataManager.dateTime==null || DataManager.dateTime.before(minDate)) {
    	  		mYear = minDate.getYear() + 1900;
    	  		mMonth = minDate.getMonth();
    	  		mDay = minDate.getDate();
    	  		dp.init(mYear, mMonth, mDay, mDateSetListener);
    	  		tp.setCurrentHour(minDate.getHours());
			    tp.setCurrentMinute(minDate.getMinutes());
    	  	} else {
    	  		tp.setCurrentHour(DataManager.dateTime.getHours());
			  		tp.setCurrentMinute(DataManager.dateTime.getMinutes());
    	  	}
			
			// Whatever the pickers now show becomes the first accepted time.
			mMinute = tp.getCurrentMinute();
			mHour = tp.getCurrentHour();
			
			maxDate.setHours(23);
			maxDate.setMinutes(59);
			maxDate.setSeconds(0);
			
    	  	tp.setOnTimeChangedListener(this);
    	  	
    	  	Log.d(TAG,"MinDate: " + minDate);
    	  	Log.d(TAG,"MaxDate: " + maxDate);

    	  Button ok = (Button)findViewById(R.id.dialog_abholzeit_ok_btn);
    	  ok.setOnClickListener(this);


      }

  public void onClick(View view) {
	  int id = view.getId();
	  if(id == R.id.dialog_abholzeit_ok_btn) {
		  Date tmpDate;
		  
		  Calendar calendar = Calendar.getInstance();
		  // set keeps the current time of day from getInstance, including seconds; hour and minute
		  // are then replaced on the Date.
		  calendar.set(mYear, mMonth, mDay);
		  tmpDate = calendar.getTime();
	  		  
		  tmpDate.setHours(mHour);
		  tmpDate.setMinutes(mMinute);
		  Log.d(TAG, "onClick" + tmpDate);
		  
		  String str = getText(R.string.TaxiCall_Time_Format).toString();
		  SimpleDateFormat sdf = new SimpleDateFormat(str);
		  str = sdf.format(tmpDate);
		  
		  // Both the formatted text and the Date go into the static DataManager fields before the
		  // screen closes.
		  DataManager.strTime = str;
		  DataManager.dateTime = tmpDate;
		  finish();
	  }
  }
  
  private DatePicker.OnDateChangedListener mDateSetListener =
		  new DatePicker.OnDateChangedListener() {
		
			  public void onDateChanged(DatePicker view, int year, 
	                                   int monthOfYear, int dayOfMonth) {			
				  Log.d(TAG,"onDateChangedListener");
				  isDateAfter(dayOfMonth, monthOfYear, year, 
						  tp.getCurrentMinute(), tp.getCurrentHour());						
			  }
  };

  /**
   * Checks a candidate moment against minDate and maxDate. Inside the window it becomes the
   * accepted value; outside it, both pickers are reset to the last accepted value. The time reset
   * is wrapped in timelock so its onTimeChanged callbacks do not re-enter this check.
   */
  private void isDateAfter(int day, int month, int year, int minute, int hour) {
		
	    Log.d(TAG, "isDateAfter" + "" + day + "" + "." + month + "" + "." + year);
		
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, day);
		Date tmpDate = calendar.getTime();
		
		// setting the par widgets MINUTE and HOUR into date obj.:		
		Log.d(TAG,"parameter hour: " + hour);
		Log.d(TAG,"parameter minute" +minute);
		tmpDate.setHours(hour);
		tmpDate.setMinutes(minute);
		Log.d(TAG,"tmpDate: " + tmpDate);
		if (tmpDate.before(minDate)) {
			dp.init(mYear, mMonth, mDay, mDateSetListener);
			Log.d(TAG,"MinDate: " + minDate);
			Log.d(TAG,"before mindate");
			timelock = true;
			tp.setCurrentHour(mHour);
			tp.setCurrentMinute(mMinute);
			timelock = false;
		}
		else if (tmpDate.after(maxDate)) {
			dp.init(mYear, mMonth, mDay, mDateSetListener);
			Log.d(TAG,"MaxDate: " + maxDate);
			Log.d(TAG,"after maxdate");
			timelock = true;
			tp.setCurrentHour(mHour);
			tp.setCurrentMinute(mMinute);
			timelock = false;
		}
		else {
			mYear = year;
			mMonth = month;
			mDay = day;
			mMinute = minute;
			mHour = hour;
		}							
	}
  
  public void onTimeChanged(TimePicker view,int hourOfDay, int minute) {
	  		// Resets made by isDateAfter are skipped; edits by the user are checked together with
	  		// the last accepted date.
	  		if (timelock) {
	  			return;
	  		}
	  		else {
	  			isDateAfter(mDay, mMonth, mYear, minute, hourOfDay);
	  		}

	  }
}
