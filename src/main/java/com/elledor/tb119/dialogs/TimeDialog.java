/*
 * Lets the user choose a pickup date and time within a window from 15 minutes after now to 23:59
 * of the day DataManager.strAdvancedTime days later. The mYear to mMinute fields hold the last
 * accepted value. Each picker change goes through isDateAfter, which either accepts the change
 * into those fields or resets both pickers to them. OK formats the accepted value into
 * DataManager.strTime, stores it as DataManager.dateTime and closes.
 */
package com.elledor.tb119.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.elledor.tb119.DataManager;
import com.elledor.tb119.R;
import com.elledor.tb119.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dialog zur Auswahl des Abholzeitpunktes
 */
public class TimeDialog extends Activity implements View.OnClickListener,
		TimePicker.OnTimeChangedListener {

	private static final String TAG = "Taxi-eng";

	public static final String RESULT_TIME = "time";

	/**
	 * Frühester und spätester wählbarer Abholzeitpunkt
	 */

	public Date minDate;

	public Date maxDate;

	private TimePicker tp;

	private DatePicker dp;

	/**
	 * The month is zero-based, as in Calendar and DatePicker.
	 */
	public int mYear, mMonth, mDay;

	public int mHour, mMinute;

	/**
	 * Set while isDateAfter resets the TimePicker, so the onTimeChanged calls this triggers are
	 * not checked again.
	 */
	public boolean timelock = false;

	/**
	 * Event for DateChanged tries.
	 */
	private DatePicker.OnDateChangedListener mDateSetListener = new DatePicker.OnDateChangedListener() {

		public void onDateChanged(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Log.d(TAG, "onDateChangedListener");
			// A date change is checked together with the time the picker currently shows.
			isDateAfter(dayOfMonth, monthOfYear,year,tp.getCurrentMinute(),tp.getCurrentHour());
		}
	};

	/**
	 * Checks if the date is OK for the controllelements. Otherwise it is forced into the
	 * right date and the controlelements are updated.
	 */
	private void isDateAfter(int day, int month, int year, int pminute,
			int phour) {
		Log.d(TAG, "isDateAfter" + day + "." + month + "." + year);

		Calendar c = Calendar.getInstance();
		// Seconds and milliseconds stay those of the current moment; only the date, then the hour
		// and minute, are replaced.
		c.set(year, month, day); // year, month, day

		Date tmpDate = c.getTime();
		Log.d(TAG,"parameter hour: "+phour);
		Log.d(TAG,"parameter minute"+pminute);
		tmpDate.setHours(phour);
		tmpDate.setMinutes(pminute);

		Log.d(TAG, "tmpDate: " + tmpDate);
		// A value outside the window resets the date picker, with the same listener, and the time
		// picker to the last accepted value.
		if (tmpDate.before(minDate)) {
			dp.init(mYear, mMonth, mDay, mDateSetListener);
			Log.d(TAG, "MinDate: " + minDate);

			Log.d(TAG, "before mindate");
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
			// Inside the window: the new value becomes the accepted one.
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

		// strAdvancedTime is the number of days ahead; a non-numeric value throws
		// NumberFormatException.
		int advance = Integer.parseInt(DataManager.strAdvancedTime);
		Log.d(TAG, "Advanced: " + advance);
		tp = (TimePicker) findViewById(R.id.dialog_abholzeit_timepicker);
		tp.setIs24HourView(true);
		
		// Without a stored time, the date the picker already shows is used; otherwise the date of
		// the stored pickup time is used.
		if(DataManager.dateTime==null){
			dp = (DatePicker) findViewById(R.id.datePicker1);
			mDay=dp.getDayOfMonth();
			mMonth=dp.getMonth();
			mYear=dp.getYear();
			dp.init(mYear,mMonth,mDay,mDateSetListener);
		}else{
			dp = (DatePicker) findViewById(R.id.datePicker1);
			mDay=DataManager.dateTime.getDate();
			mMonth=DataManager.dateTime.getMonth();
			// Date.getYear() counts from 1900
			mYear=DataManager.dateTime.getYear() + 1900;
			dp.init(mYear,mMonth,mDay,mDateSetListener);
		}
		
		// Child views of both pickers cannot take focus.
		tp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

		Calendar calendar = Calendar.getInstance();
		Date d1 = new Date();
		calendar.setTime(d1);
		// For example, at 22:50 with advance 2, minDate is 23:05 today and maxDate is 23:05 two
		// days later, then moved to 23:59:00.
		calendar.add(Calendar.MINUTE, 15);
		minDate = calendar.getTime();
		calendar.add(Calendar.DAY_OF_YEAR, advance);
		maxDate = calendar.getTime();
		
		// A stored time is restored here and checked against minDate below.
		if(DataManager.dateTime==null){
		tp.setCurrentHour(minDate.getHours());
		tp.setCurrentMinute(minDate.getMinutes());}
		else
		{
			tp.setCurrentHour(DataManager.dateTime.getHours());
			tp.setCurrentMinute(DataManager.dateTime.getMinutes());
			
		}
		// Seeds the accepted time from the preset picker values.
		mMinute = tp.getCurrentMinute();
		mHour = tp.getCurrentHour();
		
		maxDate.setHours(23);
		maxDate.setMinutes(59);
		maxDate.setSeconds(0);
		
		// A preset before minDate, such as a stored time that has already passed, is replaced by
		// minDate in the fields and in both pickers.
		Calendar initial = Calendar.getInstance();
		initial.set(mYear, mMonth, mDay, mHour, mMinute);
		if (initial.getTime().before(minDate)) {
			mYear = minDate.getYear() + 1900;
			mMonth = minDate.getMonth();
			mDay = minDate.getDate();
			mHour = minDate.getHours();
			mMinute = minDate.getMinutes();
			dp.init(mYear, mMonth, mDay, mDateSetListener);
			tp.setCurrentHour(mHour);
			tp.setCurrentMinute(mMinute);
		}
		
		
		// The listener is registered after the time was preset, so onTimeChanged does not validate that preset.
		tp.setOnTimeChangedListener(this);
		Log.d(TAG, "MinDate: " + minDate);

		Log.d(TAG, "MaxDate: " + maxDate);
		Button ok = (Button) findViewById(R.id.dialog_abholzeit_ok_btn);
		ok.setOnClickListener(this);
	}

	/**
	 * Builds the result from the accepted fields, not from the pickers.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.dialog_abholzeit_ok_btn) {
			Calendar c = Calendar.getInstance();
			c.set(mYear, mMonth, mDay); // year, month, day
			Date tmpDate = c.getTime();
			tmpDate.setHours(mHour);
			tmpDate.setMinutes(mMinute);
			Log.d(TAG, "onClick" + tmpDate);

			String formatString = getText(R.string.TaxiCall_Time_Format)
					.toString();
			// The output pattern comes from a string resource.
			SimpleDateFormat df = new SimpleDateFormat(formatString);
			String formatted = df.format(tmpDate);

			DataManager.strTime = formatted;
			DataManager.dateTime=tmpDate;
			finish();
		}

	}

	/**
	 * Method for TimeChanged events, checks the new time against the allowed range.
	 * Ignored while timelock is set during a programmatic reset of the TimePicker.
	 */
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		if (!timelock) {
			isDateAfter(mDay, mMonth, mYear, minute, hourOfDay);
		}

	}
}
