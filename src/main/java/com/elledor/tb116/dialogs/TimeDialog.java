/*
 * Lets the user pick the date and time of a taxi order, kept within a window that starts 15
 * minutes after the dialog opens and ends at 23:59 on the day advance days later; advance is
 * parsed from DataManager.strAdvancedTime. onCreate computes minDate and maxDate and presets the
 * pickers, either from DataManager.dateTime or from minDate when no usable earlier value exists.
 * Every date or time change passes through isDateAfter, which either stores the new value in mYear
 * to mHour or resets the pickers to the last stored value. OK writes the stored moment to
 * DataManager.dateTime and a formatted DataManager.strTime, then finishes.
 */
package com.elledor.tb116.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.elledor.tb116.DataManager;
import com.elledor.tb116.R;
import com.elledor.tb116.TaxiApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * This activity lets the operator choose the time of call.
 */
public class TimeDialog extends Activity implements View.OnClickListener, TimePicker.OnTimeChangedListener
{
  // ============================================================================================
  //
  // Public constants
  //
  // ============================================================================================

  public static final String RESULT_TIME = "time"; // Result: TaxiBestellzeit

  /**
   * mHour through mYear hold the last accepted selection; mMonth is zero-based, as in Calendar and
   * DatePicker.
   */
  public int mHour;

  public int mMinute;

  public int mDay;

  public int mMonth;

  public int mYear;

  public Date minDate;

  public Date maxDate;

  /**
   * timelock is true while isDateAfter resets the time picker, so onTimeChanged does not re-enter
   * it.
   */
  public boolean timelock = false;

  // ============================================================================================
  //
  // Private constants
  //
  // ============================================================================================

  private final static String TAG = "Taxi-eng";

	// ============================================================================================
	//
  // Private fields
	//
	// ============================================================================================

  private TimePicker tp;

  private DatePicker dp;

  private DatePicker.OnDateChangedListener mDateSetListener =
  new DatePicker.OnDateChangedListener()
  {
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
      Log.d(TAG, "onDateChangedListener");
      // The new date is checked together with the time picker's current hour and minute.
      isDateAfter(dayOfMonth, monthOfYear, year, tp.getCurrentMinute(), tp.getCurrentHour());
    }
  };

  private void isDateAfter(int day, int month, int year, int pminute, int phour)
  {
    // to check whether the selected Datetime is in the interval specified by minDate and maxDate and changes
    // the date if it is not.

    Log.d(TAG, "isDateAfter" + day + "." + month + "." + year);

    Calendar calendar = Calendar.getInstance();

    // Seconds and milliseconds stay those of the current clock; only year, month, day, hour and
    // minute come from the parameters.
    calendar.set(year, month, day);
    {
      Date tmpDate = calendar.getTime();

      Log.d(TAG, "parameter hour: " + phour);
      Log.d(TAG, "parameter minute" + pminute);

      tmpDate.setHours(phour);
      tmpDate.setMinutes(pminute);

      Log.d(TAG, "tmpDate: " + tmpDate);

      // --------------------------------------------------------------

      if (tmpDate.before(minDate))
      {
        // An out-of-range value is undone by re-initialising the date picker and resetting the
        // time picker to the stored values; for example, with minDate at 14:15 today, choosing
        // 13:00 today puts the pickers back.
        dp.init(mYear, mMonth, mDay, mDateSetListener);
        Log.d(TAG, "MinDate: " + minDate);
        Log.d(TAG, "before mindate");
        timelock = true;
        tp.setCurrentHour(mHour);
        tp.setCurrentMinute(mMinute);
        timelock = false;
      }
      else
        if (tmpDate.after(maxDate))
        {
          dp.init(mYear, mMonth, mDay, mDateSetListener);
          Log.d(TAG, "MaxDate: " + maxDate);
          Log.d(TAG, "after maxdate");
          timelock = true;
          tp.setCurrentHour(mHour);
          tp.setCurrentMinute(mMinute);
          timelock = false;
        }
        else
        {
          // Only an in-range value updates the stored selection.
          mYear = year;
          mMonth = month;
          mDay = day;

      mMinute = pminute;
      mHour = phour;
        }
    }
  }

	// ============================================================================================
	//
	// Override
	//
	// ============================================================================================

  @Override
  public void onResume()
  {
    super.onResume();

    TaxiApplication.handleTopActivityResumed(this);
  }

  @Override
  public void onPause()
  {
    super.onPause();

    TaxiApplication.handleTopActivityPaused(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.dialog_abholzeit);
    setTheme(android.R.style.Theme_Black);

    // advance is the number of days added to minDate to get the latest allowed order day.
    int advance = Integer.parseInt(DataManager.strAdvancedTime);
    Log.d(TAG, "Advanced: " + advance);

    tp = (TimePicker) findViewById(R.id.dialog_abholzeit_timepicker);
    tp.setIs24HourView(true);

    if (DataManager.dateTime == null)
    {
      dp = (DatePicker) findViewById(R.id.datePicker1);

      mDay = dp.getDayOfMonth();
      mMonth = dp.getMonth();
      mYear = dp.getYear();

      dp.init(mYear, mMonth, mDay, this.mDateSetListener);
    }
    else
    {
      dp = (DatePicker) findViewById(R.id.datePicker1);

      // Date.getYear() counts from 1900
      mDay = DataManager.dateTime.getDate();
      // getMonth is zero-based, which matches what DatePicker expects.
      mMonth = DataManager.dateTime.getMonth();
      mYear = DataManager.dateTime.getYear() + 1900;

      dp.init(mYear, mMonth, mDay, this.mDateSetListener);
    }

    // Keeps the pickers' inner fields from taking focus.
    tp.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
    dp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

    {
      // --------------------------------------------------------------
      // Setup Order Limits
      // --------------------------------------------------------------
      Calendar calendar = Calendar.getInstance();
      Date d1 = new Date();

      calendar.setTime(d1);

    // Add 15 min to current time for minimum date/time

      calendar.add(Calendar.MINUTE, 15);
      minDate = calendar.getTime();

    //Add advanced time for maximum date/time

    calendar.add(Calendar.DAY_OF_YEAR, advance);
    // For example, opened at 10:00 with advance 3, minDate is 10:15 today and maxDate falls three
    // days later, with its time moved to 23:59 below.
    maxDate = calendar.getTime();

    // --------------------------------------------------------------
    // Setup timepicker
    // --------------------------------------------------------------

      if (DataManager.dateTime == null || DataManager.dateTime.before(minDate))
      {
      // Without a usable earlier selection the date and time start at the earliest allowed order time.
      mDay = minDate.getDate();
      mMonth = minDate.getMonth();
      mYear = minDate.getYear() + 1900;
      dp.init(mYear, mMonth, mDay, this.mDateSetListener);
      tp.setCurrentHour(minDate.getHours());
      tp.setCurrentMinute(minDate.getMinutes());
      }
      else
      {
        tp.setCurrentHour(DataManager.dateTime.getHours());
        tp.setCurrentMinute(DataManager.dateTime.getMinutes());
    }

      // The stored time is taken from the picker after it has been preset.
      mMinute = tp.getCurrentMinute();
      mHour = tp.getCurrentHour();
      // Raising maxDate to 23:59:00 allows any time on the last permitted day.
      maxDate.setHours(23);
      maxDate.setMinutes(59);
      maxDate.setSeconds(0);

    // The listener is attached only after the presets, so the setup calls above never trigger
    // isDateAfter.
    tp.setOnTimeChangedListener(this);

      Log.d(TAG, "MinDate: " + minDate);
      Log.d(TAG, "MaxDate: " + maxDate);
  }

    Button ok = (Button) findViewById(R.id.dialog_abholzeit_ok_btn);
    ok.setOnClickListener(this);
  }

	// ============================================================================================
	//
	// OnClick
	//
	// ============================================================================================

  @Override
  public void onClick(View v)
  {
    if (v.getId() == R.id.dialog_abholzeit_ok_btn)
    {
      Calendar calendar = Calendar.getInstance();

      // The chosen moment is rebuilt from the stored fields, not from the pickers, so it is always
      // the last accepted value.
      calendar.set(mYear, mMonth, mDay);
      {
        Date tmpDate = calendar.getTime();

        tmpDate.setHours(mHour);
        tmpDate.setMinutes(mMinute);

        Log.d(TAG, "onClick" + tmpDate);

        // The display format of strTime comes from a string resource.
        String formatString = getText(R.string.TaxiCall_Time_Format).toString();
        SimpleDateFormat df = new SimpleDateFormat(formatString);
        final String formattedTime = df.format(tmpDate);

        DataManager.strTime = formattedTime;
        DataManager.dateTime = tmpDate;

        finish();
      }
    }
  }

	// ============================================================================================
	//
	// OnTimeChangedListener
	//
	// ============================================================================================

  @Override
  public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
  {
    // Changes made by isDateAfter itself are ignored while timelock is set.
    if (timelock == false)
    {
      isDateAfter(mDay, mMonth, mYear, minute, hourOfDay);
    }
  }
}
