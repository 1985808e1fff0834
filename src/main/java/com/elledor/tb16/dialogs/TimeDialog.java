/*
 * Lets the user pick a pickup date and time, limited to the window from 15 minutes after now to
 * 23:59 on the day that is DataManager.strAdvancedTime days later. The pickers start from
 * DataManager.dateTime, or from the minimum if that is missing or too early. Every date or time
 * change passes through isDateAfter, which keeps the new value or resets the pickers to the last
 * accepted one. OK stores the chosen time in DataManager as a Date and as a formatted string, then
 * closes.
 */
package com.elledor.tb16.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.elledor.tb16.DataManager;
import com.elledor.tb16.R;
import com.elledor.tb16.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * TimeDialog
 * Allows to select a restricted date and a time depending the input parameters.
 */
public class TimeDialog extends Activity implements View.OnClickListener,
		TimePicker.OnTimeChangedListener {

	// Result info
	public static final String RESULT_TIME = "time";

	/**
	 * The last accepted selection. Month is zero-based, as used by Calendar and DatePicker.
	 */
	public int mYear;
	public int mMonth;
	public int mDay;
	public int mHour;
	public int mMinute;

	public Date minDate;
	public Date maxDate;

	private static final String TAG = "Taxi-eng";

	private TimePicker tp;
	private DatePicker dp;

	/**
	 * True while isDateAfter resets the time picker, so the resulting onTimeChanged calls do not
	 * run the check again.
	 */
	public boolean timelock = false;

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
		this.setTheme(android.R.style.Theme_Black);

		// The number of days ahead that may be booked. A non-numeric value makes parseInt throw.
		int advancedTime = Integer.parseInt(DataManager.strAdvancedTime);
		Log.d(TAG, "Advanced: " + advancedTime);

		// Start date and time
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
			mMonth = DataManager.dateTime.getMonth();
			// Date.getYear() counts from 1900
			mYear = DataManager.dateTime.getYear() + 1900;
			dp.init(mYear, mMonth, mDay, mDateSetListener);
		}
		// Block focus on the pickers' children
		tp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		
		// fill in the min and max date
		Calendar calendar = Calendar.getInstance(); // current time
		Date d1 = new Date();
		calendar.setTime(d1);
		// Example: at 10:00 with advancedTime 3, minDate is 10:15 today. maxDate is 10:15 three
		// days later, which is then moved to 23:59.
		calendar.add(Calendar.MINUTE, 15); // add 15 minutes
		minDate = calendar.getTime();
		calendar.add(Calendar.DAY_OF_YEAR, advancedTime);
		maxDate = calendar.getTime();

		// A stored time that is missing or earlier than minDate is replaced by minDate.
		if (DataManager.dateTime == null || DataManager.dateTime.before(minDate)) {
			mDay = minDate.getDate();
			mMonth = minDate.getMonth();
			mYear = minDate.getYear() + 1900;
			dp.init(mYear, mMonth, mDay, mDateSetListener);
			// fill the date into the time selector
			tp.setCurrentHour(minDate.getHours());
			tp.setCurrentMinute(minDate.getMinutes());
		} else {
			tp.setCurrentHour(DataManager.dateTime.getHours());
			tp.setCurrentMinute(DataManager.dateTime.getMinutes());
		}
		
		// Set the values for onChange
		mMinute = tp.getCurrentMinute();
		mHour = tp.getCurrentHour();
			
		// sets the predefined hour to 23:59
		maxDate.setHours(23);
		maxDate.setMinutes(59);
		maxDate.setSeconds(0);

		tp.setOnTimeChangedListener(this);
		Log.d(TAG, "MinDate: " + minDate);
		Log.d(TAG, "MaxDate: " + maxDate);

		// Button
		Button okButton = (Button) findViewById(R.id.dialog_abholzeit_ok_btn);
		okButton.setOnClickListener(this);
	}

	private DatePicker.OnDateChangedListener mDateSetListener = new DatePicker.OnDateChangedListener() {
		public void onDateChanged(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Log.d(TAG, "onDateChangedListener");
			
			// A date change is checked together with the time currently shown in the time picker.
			isDateAfter( dayOfMonth, monthOfYear, year, tp.getCurrentMinute(), tp.getCurrentHour());
		}
	};

	/**
	 * Builds the candidate time from the given date plus hour and minute. Seconds come from the
	 * current clock, because Calendar.set keeps the other fields. If the candidate is outside
	 * minDate..maxDate, both pickers go back to the stored fields. Otherwise the fields take the
	 * new values.
	 */
	private void isDateAfter( int day, int month,
			int year, int minute, int hour) {
		
		Log.d(TAG, "isDateAfter" + day + "." + month + "." + year);
		Calendar calendar = Calendar.getInstance(); // current time
		calendar.set(year, month, day);
		Date tmpDate = calendar.getTime();
		Log.d(TAG, "parameter hour: " + hour);
		Log.d(TAG, "parameter minute" + minute);
		tmpDate.setHours(hour);
		tmpDate.setMinutes(minute);
		Log.d(TAG, "tmpDate: " + tmpDate);

		if (tmpDate.before(minDate)) { //correct date
			dp.init( mYear, mMonth, mDay, mDateSetListener ); 
			Log.d(TAG, "MinDate: " + minDate);
			Log.d(TAG, "before mindate"); //for debugging

			// Suppresses the check while the time picker is set back.
			timelock=true;
			tp.setCurrentHour(mHour);
			tp.setCurrentMinute(mMinute);
			
			timelock=false;
		}

		else if (tmpDate.after(maxDate)) {
			dp.init( mYear, mMonth, mDay, mDateSetListener ); 
			Log.d(TAG, "MaxDate: " + maxDate);
			Log.d(TAG, "after maxdate"); //for debugging
			
			timelock=true;
			tp.setCurrentHour(mHour);
			tp.setCurrentMinute(mMinute);

			timelock=false;
		}

		else {
			// Accepted, so this becomes the fallback for later changes.
			mYear = year;
			mMonth = month;
			mDay = day;
			mMinute = minute;
			mHour = hour;
		}
	}

	// ---called when the time is changed---
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		if (timelock==false) {
			// Time changes are checked against the last accepted date.
			isDateAfter( mDay, mMonth,
					mYear, minute, hourOfDay);
		}
	}

	public void onClick(View view) {
		if (view.getId() == R.id.dialog_abholzeit_ok_btn) {
			Calendar calendar = Calendar.getInstance(); // current time
			calendar.set(mYear, mMonth, mDay);
			Date tmpDate = calendar.getTime();
			tmpDate.setHours(mHour);
			tmpDate.setMinutes(mMinute);
			Log.d(TAG, "onClick" + tmpDate);

			String formatString;
			formatString = getText(R.string.TaxiCall_Time_Format).toString();

			SimpleDateFormat df = new SimpleDateFormat(formatString);

			String timeString = df.format(tmpDate);

			// The result is passed through static DataManager fields rather than an activity
			// result.
			DataManager.strTime = timeString;
			DataManager.dateTime = tmpDate;

			finish();
		}
	}


}
