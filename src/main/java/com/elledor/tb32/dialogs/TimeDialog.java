/*
 * Lets the user pick a pickup date and time inside a window that runs from now plus 15 minutes to
 * 23:59 on the day lying DataManager.strAdvancedTime days after that earliest time. onCreate
 * builds the window and seeds the pickers from DataManager.dateTime when that value is still
 * inside it. Both picker listeners send every change through isDateAfter, which either accepts it
 * into mYear to mMinute or resets the pickers to those last accepted values. The OK button turns
 * the accepted values into a Date, formats it, and writes both to DataManager before finishing.
 */
package com.elledor.tb32.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.elledor.tb32.DataManager;
import com.elledor.tb32.R;
import com.elledor.tb32.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeDialog extends Activity implements View.OnClickListener, TimePicker.OnTimeChangedListener{

	private static final String TAG = "Taxi-eng";
	
	private TimePicker tp;
	private DatePicker dp;
	
	/** Output parameter name, for the time string typeof String.*/
	public static final String RESULT_TIME = "time";
	

	public Date minDate;
	public Date maxDate;
	
	/**
	 * Last accepted date, completed by mHour and mMinute; the month is zero-based, as in Calendar
	 * and DatePicker.
	 */
	public int mYear;
	public int mMonth;
	public int mDay;
	
	/**
	 * Set while isDateAfter rewrites the time picker, so the onTimeChanged this fires is ignored
	 * instead of re-entering the check.
	 */
	public boolean timelock = false;
	
	
	private DatePicker.OnDateChangedListener mDateSetListener =
		new DatePicker.OnDateChangedListener() {

		

		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Log.d(TAG,"onDateChangedListener");
			
			// A date change is checked together with the time currently shown in the time picker.
			isDateAfter(dayOfMonth, monthOfYear, year, tp.getCurrentMinute(),
					tp.getCurrentHour());
		}

	};

	// übernimmt das Datum nur, wenn es zwischen minDate und maxDate liegt,
	// sonst werden die Picker auf den letzten gültigen Wert zurückgesetzt
	private void isDateAfter(int d, int m, int y, int min, int h) {
		Log.d(TAG,"isDateAfter" + d + "." + m + "." + y);
		
		Calendar tmpCal = Calendar.getInstance();
		tmpCal.set(y, m, d);
		Date tmpDate = tmpCal.getTime();
		
		Log.d(TAG,"parameter hour: " + h);
		Log.d(TAG,"parameter minute" + min);
		
		// Seconds and milliseconds stay those of the current moment, since Calendar.set(y, m, d)
		// leaves them alone and only hour and minute are replaced here.
		tmpDate.setHours(h);
		tmpDate.setMinutes(min);
		
		Log.d(TAG,"tmpDate: " + tmpDate);
		
		// Out of range on either side restores the last accepted values to both pickers; with a
		// minDate of 10:15, for example, turning the time to 10:00 puts back the previous hour and
		// minute.
		if (tmpDate.before(minDate)) {
			dp.init(mYear, mMonth, mDay, mDateSetListener);
			Log.d(TAG,"MinDate: " + minDate);
			Log.d(TAG,"before mindate");
			timelock=true;
			tp.setCurrentHour(mHour);
			tp.setCurrentMinute(mMinute);
			timelock=false;
		} else if (tmpDate.after(maxDate)) {
			dp.init(mYear, mMonth, mDay, mDateSetListener);
			Log.d(TAG,"MaxDate: " + maxDate);
			Log.d(TAG,"after maxdate");
			timelock=true;
			tp.setCurrentHour(mHour);
			tp.setCurrentMinute(mMinute);
			timelock=false;
		} else {
			mYear = y;
			mMonth = m;
			mDay = d;
			mMinute = min;
			mHour = h;
		}
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		TaxiApplication.handleTopActivityResumed(this);
	}
		
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();	/* Call to superclass */
		TaxiApplication.handleTopActivityPaused(this);
	}

	public int mHour;
	public int mMinute;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_abholzeit);
        
        setTheme(android.R.style.Theme_Black);
        
        // Maximum number of days ahead; Integer.parseInt throws NumberFormatException if the
        // stored text is not an integer.
        int iAdvanced = Integer.parseInt(DataManager.strAdvancedTime);
        Log.d(TAG,"Advanced: " + iAdvanced);
	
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
        	mDay=DataManager.dateTime.getDate();
        	mMonth=DataManager.dateTime.getMonth();
            // Date.getYear counts from 1900, so 1900 is added for the picker.
            mYear=DataManager.dateTime.getYear() + 1900;
            dp.init(mYear, mMonth, mDay, mDateSetListener);
        }
        
        tp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
                
        Calendar cal = Calendar.getInstance();
    	Date currentTime = new Date();        	
    	cal.setTime(currentTime);

    	// frühester Abholzeitpunkt: jetzt + 15 Minuten
    	cal.add(Calendar.MINUTE, 15);        	
    	minDate = cal.getTime();
    	
    	// spätester Abholzeitpunkt: iAdvanced Tage später
    	cal.add(Calendar.DAY_OF_YEAR, iAdvanced);    	
    	// With now at 10:00 and iAdvanced at 3, minDate is 10:15 today and, once the hours are set
    	// below, maxDate is 23:59 three days later.
    	maxDate = cal.getTime();    	
    	        
        if (DataManager.dateTime == null || DataManager.dateTime.before(minDate)) {
        	// Without a stored time, or with one already past, the pickers start at the earliest allowed time.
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
        
        // Read back from the picker so the accepted time matches what is shown, whichever branch
        // set it.
        mMinute = tp.getCurrentMinute();
        mHour = tp.getCurrentHour();
        
        // Stretches the upper bound to the end of that last day; this runs after the seeding
        // above, which compares only against minDate.
        maxDate.setHours(23);
        maxDate.setMinutes(59);
        maxDate.setSeconds(0);
        
        tp.setOnTimeChangedListener(this);
        
        Log.d(TAG,"MinDate: " + minDate);
        Log.d(TAG,"MaxDate: " + maxDate);
    	
		Button ok = (Button)findViewById(R.id.dialog_abholzeit_ok_btn);
		ok.setOnClickListener(this);			    
    }

	public void onClick(View v) {
		if (v.getId() == R.id.dialog_abholzeit_ok_btn) {

			Calendar tmpCal = Calendar.getInstance();
			tmpCal.set(mYear, mMonth, mDay);

			Date tmpDate = tmpCal.getTime();

			tmpDate.setHours(mHour);
			tmpDate.setMinutes(mMinute);

			Log.d(TAG,"onClick" + tmpDate);

			String formatString = getText(R.string.TaxiCall_Time_Format).toString();
			SimpleDateFormat sdf = new SimpleDateFormat(formatString);
			String text = sdf.format(tmpDate);
			// The result goes into DataManager fields, not an activity result: strTime holds the
			// text in the TaxiCall_Time_Format pattern, and dateTime holds the Date itself.
			DataManager.strTime=text;
			DataManager.dateTime=tmpDate;

			finish();
		}
	}

	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		if (timelock) {return;}
		isDateAfter(mDay, mMonth, mYear, minute, hourOfDay);
	}
}
