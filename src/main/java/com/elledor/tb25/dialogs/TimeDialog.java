/*
 * Lets the user pick a pickup date and time between 15 minutes from now and 23:59 on the day
 * advanceDays days later, and stores it in DataManager. onCreate sets the pickers from
 * DataManager.dateTime or the earliest allowed time and computes minDate and maxDate. Both picker
 * listeners go through isDateAfter, which either accepts the new value into mYear…mMinute or puts
 * the pickers back to the last accepted value. OK formats the accepted value into
 * DataManager.strTime, stores it as DataManager.dateTime and finishes.
 */
package com.elledor.tb25.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.elledor.tb25.DataManager;
import com.elledor.tb25.R;
import com.elledor.tb25.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeDialog extends Activity
        implements View.OnClickListener, TimePicker.OnTimeChangedListener {

	private static final String TAG = "Taxi-eng";

	public static final String RESULT_TIME = "time";

	private TimePicker tp;
	private DatePicker dp;
	/**
	 * mYear through mMinute hold the last accepted value; the month is zero-based as in Calendar
	 * and DatePicker.
	 */
	public int mDay;
	public int mMonth;
	public int mYear;
	public int mHour;
	public int mMinute;
	public Date minDate;
	public Date maxDate;
	/**
	 * Set while isDateAfter resets the TimePicker, so onTimeChanged ignores those programmatic
	 * changes and does not run the check again.
	 */
	public boolean timelock = false;


	private DatePicker.OnDateChangedListener mDateSetListener = new DatePicker.OnDateChangedListener()  {
		 public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		 	 Log.d(TAG,"onDateChangedListener");		 
		 	 // A date change is checked together with the time currently shown.
		 	 isDateAfter(dayOfMonth,monthOfYear,year,tp.getCurrentMinute(), tp.getCurrentHour());
		 }
	};
	

	/**
	 * The candidate keeps the seconds and milliseconds of the current moment from
	 * Calendar.getInstance, as minDate does. If it lies outside minDate..maxDate the pickers are
	 * reset, e.g. with minDate at 14:15 today, choosing 14:00 today restores the last accepted
	 * values.
	 */
	private void isDateAfter(int dayOfMonth,int monthOfYear,int year, int newMinute, int newHour) {
		Log.d(TAG,"isDateAfter"+ dayOfMonth + "." + monthOfYear + "." + year);
		Calendar c = Calendar.getInstance();
		c.set(year, monthOfYear, dayOfMonth);
		Date tmpDate = c.getTime();
		Log.d(TAG,"parameter hour: " + newHour);
		Log.d(TAG,"parameter minute" + newMinute);
		tmpDate.setHours(newHour);
		tmpDate.setMinutes(newMinute);
		Log.d(TAG,"tmpDate: " + tmpDate);
		if (tmpDate.before(minDate) ) {
			dp.init(mYear, mMonth, mDay, mDateSetListener);
			Log.d(TAG,"MinDate: " + minDate);
			Log.d(TAG,"before mindate");
			timelock = true;
			tp.setCurrentHour(mHour);
			tp.setCurrentMinute(mMinute);
			timelock = false;
			} 
		else if (tmpDate.after(maxDate) ) {
			dp.init(mYear, mMonth, mDay, mDateSetListener);
			Log.d(TAG,"MaxDate: " + maxDate);
			Log.d(TAG,"after maxdate");
			timelock = true;
			tp.setCurrentHour(mHour);
			tp.setCurrentMinute(mMinute);
			timelock = false;
			}
		else 	{
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			mMinute = newMinute;
			mHour = newHour;
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();

		// Vorstellen
		TaxiApplication.handleTopActivityResumed(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Vorstellen
		TaxiApplication.handleTopActivityPaused(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_abholzeit);
		setTheme(android.R.style.Theme_Black);

		// strAdvancedTime is parsed as a whole number of days; a non-numeric value throws
		// NumberFormatException here.
		int advanceDays = Integer.parseInt(DataManager.strAdvancedTime);
		Log.d(TAG, "Advanced: "+ advanceDays);
		
		tp = (TimePicker) findViewById(R.id.dialog_abholzeit_timepicker);
		tp.setIs24HourView(true);
		if (DataManager.dateTime == null)		{
			dp = (DatePicker) findViewById(R.id.datePicker1);
			mDay = dp.getDayOfMonth();
			mMonth = dp.getMonth();
			mYear = dp.getYear();
			dp.init(mYear, mMonth, mDay, mDateSetListener);
		} else {
			dp = (DatePicker) findViewById(R.id.datePicker1);
			mDay = DataManager.dateTime.getDate();
			mMonth = DataManager.dateTime.getMonth();
			// Date.getYear() counts from 1900
			mYear = DataManager.dateTime.getYear() + 1900;
			dp.init(mYear, mMonth, mDay, mDateSetListener);

		}
		tp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		dp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		Calendar calendar = Calendar.getInstance();
		Date myDate = new Date();
		calendar.setTime(myDate);
		//15 min to Date
		calendar.add(Calendar.MINUTE, 15);
		minDate = calendar.getTime();		
		// maxDate is minDate plus advanceDays days, e.g. 10:00 now and 3 days give minDate 10:15
		// on day D and maxDate on day D+3, later moved to 23:59:00.
		calendar.add(Calendar.DAY_OF_YEAR, advanceDays);
		maxDate = calendar.getTime();
		// No stored time, or one already earlier than minDate, starts the pickers at minDate.
		if ( DataManager.dateTime == null || DataManager.dateTime.before(minDate) ) {
			mDay = minDate.getDate();
			mMonth = minDate.getMonth();
			// Date.getYear() counts from 1900
			mYear = minDate.getYear() + 1900;
			dp.init(mYear, mMonth, mDay, mDateSetListener);
			tp.setCurrentHour(minDate.getHours());
			tp.setCurrentMinute(minDate.getMinutes());
		} else {
			tp.setCurrentHour(DataManager.dateTime.getHours());
			tp.setCurrentMinute(DataManager.dateTime.getMinutes());
		}
		// The values shown at start become the first accepted values; a stored time before
		// minDate was replaced by minDate above.
		mMinute = tp.getCurrentMinute();
		mHour = tp.getCurrentHour();
		maxDate.setHours(23);
		maxDate.setMinutes(59);
		maxDate.setSeconds(00);
		// Attached only after the initial setCurrentHour and setCurrentMinute calls, so the start
		// values are not checked.
		tp.setOnTimeChangedListener(this);
		Log.d(TAG,"MinDate: " + minDate);
		Log.d(TAG,"MaxDate: " + maxDate);
		Button ok = (Button) findViewById(R.id.dialog_abholzeit_ok_btn);
		ok.setOnClickListener(this);
	}
	 
	public void onClick(View v) {
		if (v.getId() == R.id.dialog_abholzeit_ok_btn)	{
			Calendar c = Calendar.getInstance();
			// Rebuilds the date the same way isDateAfter does, from the last accepted fields
			// rather than from the pickers.
			c.set(mYear, mMonth, mDay);
			Date tmpDate = c.getTime();
			tmpDate.setHours(mHour);
			tmpDate.setMinutes(mMinute);
			Log.d(TAG,"onClick" + tmpDate);
			String formatString = TimeDialog.this.getText(R.string.TaxiCall_Time_Format).toString();
			SimpleDateFormat df = new SimpleDateFormat(formatString);
        	String formated = df.format(tmpDate);
			DataManager.strTime = formated;
			DataManager.dateTime = tmpDate;
			TimeDialog.this.finish();
		}
		
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Changes made by isDateAfter itself under timelock are skipped.
		if (timelock == false) {
			isDateAfter(mDay,mMonth,mYear,minute,hourOfDay);
		}
	}
		
}
