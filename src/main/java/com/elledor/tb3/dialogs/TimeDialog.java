package com.elledor.tb3.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.elledor.tb3.R;
import com.elledor.tb3.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dialog for setting "Abholzeit"
 */
public class TimeDialog extends Activity implements View.OnClickListener, TimePicker.OnTimeChangedListener {

	/**
	 * Lets the user pick the pickup time and returns it to the calling activity under RESULT_TIME.
	 */
	private TimePicker tp;

	/* advise identifier for result data return */
	public static final String RESULT_TIME="time";

	private TextView showDate;
	private SimpleDateFormat df;
	private String showDateFormat;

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

	// set up the dialog views
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_abholzeit);
		setTheme(android.R.style.Theme_Black);

		// init time picker
		tp = (TimePicker) findViewById(R.id.dialog_abholzeit_timepicker);

		tp.setIs24HourView(true);
		// Starts the picker two minutes ahead of its initial minute.
		int startMinute = tp.getCurrentMinute() + 2;
		if (startMinute >= 60) {
			tp.setCurrentHour((tp.getCurrentHour() + 1) % 24);
		}
		tp.setCurrentMinute(startMinute % 60);

		tp.setOnTimeChangedListener(this);
		
		showDate = (TextView) findViewById(R.id.TimeDialog_ShowDate);
		doUpdateTimeString();
		
		// init ok button
		final Button ok = (Button) findViewById(R.id.dialog_abholzeit_ok_btn);
		ok.setOnClickListener(this);

	}

	// this method is called when button is pressed
	@Override
	public void onClick(View v) {
		long selectedTime = this.doGetSelectedTimeMillis();

		// now: choose 5 minutes after current time
		long currentTime = System.currentTimeMillis();
		// A selection counts only if it is more than 5 minutes ahead, e.g. at 10:00 picking 10:04
		// sends no time.
		currentTime = currentTime + 5 * 60 * 1000L;

		// return the selected time to parent activity
		// a dummy Intent is generated
		Intent returnIntent = new Intent();
		
		if(selectedTime>currentTime) {
			returnIntent.putExtra(RESULT_TIME, selectedTime);
		}
		
		// Always RESULT_OK. When the time is too close, the intent carries no RESULT_TIME extra.
		setResult(RESULT_OK, returnIntent);
		finish();
	}
	
	private void doUpdateTimeString() {
		/* Show selected time as string */
		
		long selectedTime = this.doGetSelectedTimeMillis();
		
		// The date format and message template are loaded on the first update and reused
		// afterwards.
		if(df==null) {
			df = new SimpleDateFormat(
					getText(R.string.Notice_TimeDialog_SelectedTime_format).toString());
			showDateFormat = (getText(R.string.Notice_TimeDialog_SelectedTime)).toString();
		}
		
		String timeString = df.format(new java.util.Date(selectedTime));
		String message = String.format(showDateFormat, timeString);
		showDate.setText(message);
	}
	
	/**
	 * Computes the set date value with dialog inputs
	 * @return the selected time in milliseconds
	 */
	private long doGetSelectedTimeMillis() {
		// Takes today's date with the picker's hour and minute and seconds set to 0.
		Date selectedTime = new Date();
		selectedTime.setHours(tp.getCurrentHour());
		selectedTime.setMinutes(tp.getCurrentMinute());
		selectedTime.setSeconds(0);

		Date now = new Date();

		// if values from TimePicker are before current time,
		// then take them as on next 24h later
		if (selectedTime.before(now)) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(selectedTime);
			calendar.add(Calendar.HOUR, 24);
			selectedTime = calendar.getTime();
		}

		long time = selectedTime.getTime();
		
		return time;
	}

	/**
	 * Implements a listener watching time changes for "Abholzeit"
	 * 
	 * @see TimePicker.OnTimeChangedListener#onTimeChanged(TimePicker, int, int)
	 */
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		this.doUpdateTimeString();
	}
}
