/*
 * Lets the user pick a pickup date and time between now plus 15 minutes and 23:59 on the day that
 * lies DataManager.strAdvancedTime days ahead. onCreate seeds both pickers from
 * DataManager.dateTime or from that minimum and computes minDate and maxDate. Date and time change
 * listeners both go through isDateAfter, which either accepts the new value into mYear to mMinute
 * or resets the pickers to the last accepted values. The OK button writes the chosen moment as a
 * Date and as formatted text into DataManager and finishes.
 */
package com.elledor.tb54.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.elledor.tb54.DataManager;
import com.elledor.tb54.R;
import com.elledor.tb54.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Auswahl dialog abholzeit
 */
public class TimeDialog extends Activity implements View.OnClickListener, TimePicker.OnTimeChangedListener {

	private static final String TAG = "Taxi-eng";
	public static final String RESULT_TIME = "time";

	private DatePicker dp;
	private TimePicker tp;
	/**
	 * Last accepted selection; the month is zero-based as in Calendar and DatePicker.
	 */
	public int mYear,mMonth,mDay,mHour,mMinute;

	/**
	 * True while isDateAfter resets the time picker, so the resulting onTimeChanged calls do not
	 * check again.
	 */
	public boolean timelock = false;

	/**
	 * Prueft das geaenderte Datum gegen min/max
	 */
	private DatePicker.OnDateChangedListener mDateSetListener =
		new DatePicker.OnDateChangedListener() {
			public void onDateChanged(DatePicker view, int year,
								  int monthOfYear, int dayOfMonth) {
				Log.d(TAG, "onDateChangedListener");

				isDateAfter(dayOfMonth,monthOfYear,year,tp.getCurrentMinute(),tp.getCurrentHour());
			}
		};

	private void isDateAfter(int day,int month,int year,int pminute,int phour){

		Log.d(TAG, "isDateAfter"+""+day+"."+month+"."+year);

		Calendar c = Calendar.getInstance();
		// Calendar starts at the current time, so seconds and milliseconds stay those of now;
		// hours and minutes are overwritten below.
		c.set(year,month,day);
		Date tmpDate = c.getTime();
		Log.d(TAG, "parameter hour: "+phour);
		Log.d(TAG, "parameter minute"+pminute);
		tmpDate.setHours(phour);
		tmpDate.setMinutes(pminute);
		Log.d(TAG, "tmpDate: "+tmpDate);

		 if(tmpDate.before(minDate)){
			// Out of range: the date picker is reset to the last accepted date and the time picker
			// to the last accepted time.
			dp.init(mYear,mMonth,mDay,mDateSetListener);

			Log.d(TAG, "MinDate: "+minDate);

			Log.d(TAG, "before mindate");
			// Guards the resets so onTimeChanged does not call back into this method.
			timelock = true;
			tp.setCurrentHour(mHour);
			tp.setCurrentMinute(mMinute);
			timelock = false;
		}
		else if(tmpDate.after(maxDate)){
			dp.init(mYear,mMonth,mDay,mDateSetListener);

			Log.d(TAG, "MaxDate: "+maxDate);

			Log.d(TAG, "after maxdate");
			timelock = true;
			tp.setCurrentHour(mHour);
			tp.setCurrentMinute(mMinute);
			timelock = false;
		}
		else{
			// In range: the new values become the accepted selection.
			mYear = year;
			mMonth = month;
			mDay = day;
			mMinute = pminute;
			mHour = phour;
		}
	}


	public Date minDate,maxDate;

	public void onResume() {
		super.onResume();
		// Damit wir nicht ins Hintergrundbild kommen...
    	TaxiApplication.handleTopActivityResumed(this);
	}

	public void onPause() {
		super.onPause();
		// Damit wir ins Hintergrundbild kommen...
    	TaxiApplication.handleTopActivityPaused(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_abholzeit);
		setTheme(android.R.style.Theme_Black);

		//tageszahl vom settings holen
		int advance = Integer.parseInt(DataManager.strAdvancedTime);
		Log.d(TAG, "Advanced: "+advance);

		//timepicker ind 24hr
		tp = (TimePicker) findViewById(R.id.dialog_abholzeit_timepicker);
		tp.setIs24HourView(true);

		//Datepicker mit aktuellem datum setzen
		if(DataManager.dateTime==null){
			dp = (DatePicker) findViewById(R.id.datePicker1);
			mDay = dp.getDayOfMonth();
			mMonth = dp.getMonth();
			mYear = dp.getYear();
			dp.init(mYear,mMonth,mDay,mDateSetListener);
		}
		else{
			dp = (DatePicker) findViewById(R.id.datePicker1);
			mDay = DataManager.dateTime.getDate();
			mMonth = DataManager.dateTime.getMonth();
			// Date.getYear() zaehlt ab 1900
			mYear = DataManager.dateTime.getYear() + 1900;
			dp.init(mYear,mMonth,mDay,mDateSetListener);
		}

		tp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

		Calendar calendar = Calendar.getInstance();
		//zeit f. t.zentrale
		Date d1 = new Date();
		calendar.setTime(d1);
		// For example at 10:00 on day X with advance 3, minDate is 10:15 on day X and maxDate
		// becomes day X+3, moved to 23:59:00 below.
		calendar.add(Calendar.MINUTE, 15);
		minDate = calendar.getTime();

		//Max Vorlauf
		calendar.add(Calendar.DAY_OF_YEAR, advance);
		maxDate = calendar.getTime();

		//setzt min. zeit als aktuelle zeit +15min
		if(DataManager.dateTime==null || DataManager.dateTime.before(minDate)){
			mDay = minDate.getDate();
			mMonth = minDate.getMonth();
			mYear = minDate.getYear() + 1900;
			dp.init(mYear,mMonth,mDay,mDateSetListener);
			tp.setCurrentHour(minDate.getHours());
			tp.setCurrentMinute(minDate.getMinutes());
		}
		else{
			tp.setCurrentHour(DataManager.dateTime.getHours());
			tp.setCurrentMinute(DataManager.dateTime.getMinutes());
		}

		//aktuellzeit setzen
		mMinute = tp.getCurrentMinute();
		mHour = tp.getCurrentHour();

		//setzt max zeit auf 23 std 59
		maxDate.setHours(23);
		maxDate.setMinutes(59);
		maxDate.setSeconds(0);
		// Registered after the initial setCurrentHour calls, so seeding the picker triggers no
		// range check.
		tp.setOnTimeChangedListener(this);

		Log.d(TAG, "MinDate: "+minDate);
		Log.d(TAG, "MaxDate: "+maxDate);

		// Set button behaviour
		Button ok = (Button) findViewById(R.id.dialog_abholzeit_ok_btn);
		ok.setOnClickListener(this);

  }//ende oncreate

	// Button behaviour
	public void onClick(View view)
	{
		if(view.getId() == R.id.dialog_abholzeit_ok_btn){

			Calendar c = Calendar.getInstance();
			// Assembled the same way as in isDateAfter from the last accepted values.
			c.set(mYear,mMonth,mDay);
			Date tmpDate = c.getTime();
			tmpDate.setHours(mHour);
			tmpDate.setMinutes(mMinute);

			Log.d(TAG, "onClick"+tmpDate);

			String formatString = getText(R.string.TaxiCall_Time_Format).toString();
			// The display format of the chosen time comes from a string resource.
			SimpleDateFormat df = new SimpleDateFormat(formatString);
			String str = df.format(tmpDate);

			DataManager.strTime = str;
			DataManager.dateTime = tmpDate;
			finish();
		}
	}

	/**
	 * Holt angaben aus Timepicker beim aendern
	 */
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

		// Skipped while isDateAfter itself is resetting the picker.
		if(!timelock)
			isDateAfter(mDay,mMonth,mYear,minute,hourOfDay);

	}

}
