package com.elledor.tb44.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.elledor.tb44.DataManager;
import com.elledor.tb44.R;
import com.elledor.tb44.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Lets the user pick a pickup time between now plus 15 minutes and 23:59 of the day "advance" days
 * after that. OK stores it in DataManager.strTime and dateTime.
 */
public class TimeDialog extends Activity implements View.OnClickListener, TimePicker.OnTimeChangedListener{

	private static final String TAG = "Taxi-eng";
	private DatePicker dp;
	private TimePicker tp;

	public static final String RESULT_TIME = "time";
	/**
	 * Set while the time picker is reset, so onTimeChanged does not validate again.
	 */
	public boolean timelock = false;
	public int mDay,mMonth,mYear,mHour,mMinute;
	public Date minDate, maxDate;
	
	/*
	 * DateListener listens on changes in the dateview
	 * if change occurs, the new date should not be before the mindate
	 * and not after the maxdate
	 * if this changes happens the isafterdate method will be called.
	 */
	private DatePicker.OnDateChangedListener mDateSetListener = 
		new DatePicker.OnDateChangedListener() {
		
		
		public void onDateChanged(DatePicker view, int year, 
                int monthOfYear, int dayOfMonth) {
		Log.d(TAG, "onDateChangedListener");
		// A new date is checked together with the time currently shown.
		isDateAfter(dayOfMonth, monthOfYear, year, tp.getCurrentMinute(), tp.getCurrentHour());
	}
	};
	
	
	/*
	 * this method checks if the date in parameters is valid 
	 * according to the time advance days setting. This time
	 * advance days is used by the maxdate variable. Mindate is 
	 * now plus 15 minutes.
	 */
		private void isDateAfter(int day, int month, int year, int pminute, int phour){
		Log.d(TAG, "isDateAfter"+day+"."+month+"."+year);
		Calendar c = Calendar.getInstance();
		// Month is 0-based as in DatePicker. Calendar.set keeps the current seconds and
		// milliseconds, and hours and minutes are replaced below.
		c.set(year, month, day);
		Date tmpDate = c.getTime();
		Log.d(TAG, "parameter hour: "+phour );
		Log.d(TAG,"parameter minute"+pminute);
		tmpDate.setHours(phour);
		tmpDate.setMinutes(pminute);
		Log.d(TAG, "tmpDate: "+tmpDate);
		if (tmpDate.before(minDate)){
			// An out-of-range choice restores the last accepted date and time in both pickers.
			dp.init(mYear, mMonth, mDay, mDateSetListener);
			Log.d(TAG, "MinDate: "+minDate);
			Log.d(TAG, "before mindate");
			timelock = true;
			tp.setCurrentHour(mHour);
			tp.setCurrentMinute(mMinute);
			timelock = false;
		}else if (tmpDate.after(maxDate)){
			dp.init(mYear, mMonth, mDay, mDateSetListener);
			Log.d(TAG, "MaxDate: "+maxDate);
			Log.d(TAG, "after maxdate");
			timelock = true;
			tp.setCurrentHour(mHour);
			tp.setCurrentMinute(mMinute);
			timelock = false;
		}
		else{
			// Only in-range values reach these fields, so they always hold the last accepted
			// selection.
			mYear = year;
			mMonth =month;
			mDay =day;
			mMinute = pminute;
			mHour = phour;

			
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	public void onResume(){
		// register on resume and release on pause
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	public void onPause(){
		// release on pause
		super.onPause();
		TaxiApplication.handleTopActivityPaused(this);
	}

	/*
	 * initializes the view and sets the listener for the several
	 * fields. Date and time will only be initilized with valid
	 * values if there is no date yet specified in the data manger.
	 * Otherwise it loads the former values.
	 */
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_abholzeit);
        setTheme(android.R.style.Theme_Black);
		
		// Throws NumberFormatException if the setting is not an integer.
		int advance = Integer.parseInt(DataManager.strAdvancedTime);
		Log.d(TAG, "Advanced: "+advance);
		
		tp = (TimePicker) findViewById(R.id.dialog_abholzeit_timepicker);
		tp.setIs24HourView(true);

		if(DataManager.dateTime == null) {
			dp = (DatePicker) findViewById(R.id.datePicker1);
			mDay = dp.getDayOfMonth();
			mMonth = dp.getMonth();
			mYear = dp.getYear();
			dp.init(mYear, mMonth, mDay, mDateSetListener);

		}
		else {
			dp = (DatePicker) findViewById(R.id.datePicker1);
			mDay = DataManager.dateTime.getDate();
			// Date.getMonth is 0-based, matching DatePicker.
			mMonth = DataManager.dateTime.getMonth();
			// Date.getYear() counts the years since 1900
			mYear = DataManager.dateTime.getYear() + 1900;
			dp.init(mYear, mMonth, mDay, mDateSetListener);
		}
		
		//Some Hackery to disable editing the TimePicker values
		tp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

		// initialisation of really needed values

		Calendar calendar = Calendar.getInstance();
		Date d1 = new Date();
		calendar.setTime(d1);
		// For example, with advance 2 at 10:00, minDate is 10:15 today and maxDate is two days
		// later, then moved to 23:59.
		calendar.add(Calendar.MINUTE, 15);
		minDate = calendar.getTime();
		calendar.add(Calendar.DAY_OF_YEAR, advance);
		maxDate = calendar.getTime();
		
		if(DataManager.dateTime == null){
			tp.setCurrentHour(minDate.getHours());
			tp.setCurrentMinute(minDate.getMinutes());
		}
		else{
		tp.setCurrentHour(DataManager.dateTime.getHours());
		tp.setCurrentMinute(DataManager.dateTime.getMinutes());
		}
		
		// The initial selection counts as accepted without a range check.
		mMinute = tp.getCurrentMinute();
		mHour = tp.getCurrentHour();

		// Extends the limit to the end of that day. Milliseconds remain from now.
		maxDate.setHours(23);
		maxDate.setMinutes(59);
		maxDate.setSeconds(0);
		
		// Registered after the initial time is set, so that setup is not validated.
		tp.setOnTimeChangedListener(this);
		
		Log.d(TAG, "MinDate: "+minDate);
		Log.d(TAG, "MaxDate: "+maxDate);

		Button ok = (Button) findViewById(R.id.dialog_abholzeit_ok_btn);
		ok.setOnClickListener(this);

	}

	/*
	 * only the ok button should be possible to push
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {
		if(v.getId() == R.id.dialog_abholzeit_ok_btn) {
			
			Calendar c = Calendar.getInstance();
			// OK uses only the last accepted fields, not the raw picker state.
			c.set(mYear, mMonth, mDay);
			Date tmpDate = c.getTime();
			tmpDate.setHours(mHour);
			tmpDate.setMinutes(mMinute);
			Log.d(TAG,"onClick"+ tmpDate);
			String formatString = getText(R.string.TaxiCall_Time_Format).toString();
			SimpleDateFormat df = new SimpleDateFormat(formatString);
			String str = df.format(tmpDate);
			DataManager.strTime = str;
			DataManager.dateTime = tmpDate;
			finish();
		}

	}
	
	/*
	 * checks if the new time lies between mindate and maxdate
	 * (non-Javadoc)
	 * @see android.widget.TimePicker.OnTimeChangedListener#onTimeChanged(android.widget.TimePicker, int, int)
	 */
	public void onTimeChanged (TimePicker view, int hourOfDay, int minute){
		if(!timelock) isDateAfter(mDay, mMonth, mYear, minute, hourOfDay); 
		
	}
}
