/*
 * Lets the user choose a pickup date and time from 15 minutes after opening up to 23:59 on the day
 * a set number of days later, and stores the choice in DataManager. onCreate seeds the pickers
 * from DataManager.dateTime or from defaults and fixes minDate and maxDate. Every date or time
 * change goes through isDateAfter, which either accepts the values into mYear..mHour or resets the
 * pickers to the last accepted values. The OK button builds a Date from those fields, formats it
 * with a resource pattern into DataManager.strTime, stores the Date in DataManager.dateTime and
 * finishes.
 */
package com.elledor.tb24.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.elledor.tb24.DataManager;
import com.elledor.tb24.R;
import com.elledor.tb24.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeDialog extends Activity implements View.OnClickListener, TimePicker.OnTimeChangedListener {
	private static final String TAG = "Taxi-eng";
	private TimePicker tp;
	private DatePicker dp;
	public static final String RESULT_TIME = "time";

	// das maximale Datum, das der Nutzer als Abholdatum eintragen darf
	public Date maxDate;
	/**
	 * Set once in onCreate to the current time plus 15 minutes, and not moved while the dialog is
	 * open.
	 */
	public Date minDate;
	/**
	 * The last accepted selection, with the month zero-based as in Calendar and DatePicker.
	 */
	public int mDay, mMonth, mYear, mMinute, mHour;
	/**
	 * True while isDateAfter resets the TimePicker, so the onTimeChanged calls those resets cause
	 * do not run validation again.
	 */
	public boolean timelock = false;
		
	private DatePicker.OnDateChangedListener mDateSetListener =
        new DatePicker.OnDateChangedListener() {
					public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						Log.d(TAG, "onDateChangedListener");
						isDateAfter(dayOfMonth, monthOfYear, year, tp.getCurrentMinute(), tp.getCurrentHour());
					
					}
					
	};
	
	/**
	 * Calendar.set keeps the current seconds and milliseconds, and only hours and minutes are
	 * overwritten. For example, if minDate is 14:15 and the user picks 14:00 on the same day, the
	 * pickers are reset to the last accepted values. dp.init reattaches the date listener while
	 * doing this.
	 */
	private void isDateAfter(int day, int month, int year, int pminute, int phour) {
		Log.d(TAG, "isDateAfter" + day + "." + month + "." + year);
		Calendar c = Calendar.getInstance();
		c.set(year, month, day);
		Date tmpDate = c.getTime();
		
		Log.d(TAG, "parameter hour: " + phour); 
		Log.d(TAG, "parameter minute" + pminute);
		
		tmpDate.setHours(phour);
		tmpDate.setMinutes(pminute);
		Log.d(TAG, "tmpDate: " + tmpDate);
		
		if (tmpDate.before(minDate)) {
			dp.init(mYear, mMonth, mDay, mDateSetListener);
			Log.d(TAG, "MinDate: " + minDate);
			Log.d(TAG, "before mindate");
			timelock = true;
			tp.setCurrentHour(mHour);
			tp.setCurrentMinute(mMinute);
			timelock = false;
		}
		else if (tmpDate.after(maxDate)) {
			dp.init(mYear, mMonth, mDay, mDateSetListener);
			Log.d(TAG, "MaxDate: " + maxDate);
			Log.d(TAG, "after maxdate");
			timelock = true;
			tp.setCurrentHour(mHour);
			tp.setCurrentMinute(mMinute);
			timelock = false;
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
		// A count of days; text that is not an integer throws NumberFormatException here.
		int advance = Integer.parseInt(DataManager.strAdvancedTime);
		Log.d(TAG, "Advanced: " + advance);
		tp = (TimePicker) findViewById(R.id.dialog_abholzeit_timepicker);
		tp.setIs24HourView(true);
		
		if (DataManager.dateTime == null) {
			dp = (DatePicker) findViewById(R.id.datePicker1);
			mDay = dp.getDayOfMonth();
			mMonth = dp.getMonth();
			mYear = dp.getYear();
			dp.init(mYear, mMonth, mDay, mDateSetListener);
		} else {
			dp = (DatePicker) findViewById(R.id.datePicker1);
			mDay = DataManager.dateTime.getDate();
			mMonth =  DataManager.dateTime.getMonth();
			// Date.getYear() liefert das Jahr minus 1900
			mYear = DataManager.dateTime.getYear() + 1900;
			dp.init(mYear, mMonth, mDay, mDateSetListener);
		}
		
		// Umstellen der Fokus-Einstellungen, so dass andere Views den Focus haben
		// und nicht die EditTexts...
		tp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		dp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		
		Calendar calendar = Calendar.getInstance();
		Date d1 = new Date();
		calendar.setTime(d1);
		
		// !!! 15 - hardcoded
		calendar.add(Calendar.MINUTE, 15);
		minDate = calendar.getTime();
		
		// Die maximale Vorbuchungszeit wird aus dem DataManager entnommen
		
		calendar.add(Calendar.DAY_OF_YEAR, advance);
		maxDate = calendar.getTime();
		// With no stored time, the picker starts at the earliest allowed time.
		if (DataManager.dateTime == null) {
			tp.setCurrentHour(minDate.getHours());
			tp.setCurrentMinute(minDate.getMinutes());
		} else {
			tp.setCurrentHour(DataManager.dateTime.getHours());
			tp.setCurrentMinute(DataManager.dateTime.getMinutes());
		}		
		// These are read before the time listener is attached, so setting the pickers above
		// triggers no validation.
		mMinute = tp.getCurrentMinute();
		mHour = tp.getCurrentHour();
		// wir lassen die Leute bis 23:59:00 Vorbuchen
		maxDate.setHours(23);
		maxDate.setMinutes(59);
		maxDate.setSeconds(0);
		
		tp.setOnTimeChangedListener(this);
		
		Log.d(TAG, "MinDate: " + minDate);	
		Log.d(TAG, "MaxDate: " + maxDate);	
		
		Button ok = (Button) findViewById(R.id.dialog_abholzeit_ok_btn);
		ok.setOnClickListener(this);
	}

	/**
	 * Handles the onClick event for all views on the dialog
	 */
	public void onClick(View v) {
		// wir speichern die Uhrzeit im DataManager und
		// schliessen dann den Dialog
		if (v.getId() == R.id.dialog_abholzeit_ok_btn) {
			// Rebuilds the date the same way isDateAfter does, so the stored value matches what
			// was validated.
			Calendar c = Calendar.getInstance();
			c.set(mYear, mMonth, mDay);
			Date tmpDate = c.getTime();
			tmpDate.setHours(mHour);
			tmpDate.setMinutes(mMinute);
			Log.d(TAG, "onClick" + tmpDate);
			
			String formatString = getText(R.string.TaxiCall_Time_Format).toString();
			SimpleDateFormat df = new SimpleDateFormat(formatString);
			String value = df.format(tmpDate);				
			DataManager.strTime = value;
			DataManager.dateTime = tmpDate;
			finish();
		}
	}

	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {		
		if(!timelock){
			// The date parts come from the last accepted fields; only the time comes from the
			// picker.
			isDateAfter(mDay, mMonth, mYear, minute, hourOfDay);
		}
	}	
}
