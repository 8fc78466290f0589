/*
 * Compound widget that inflates its own layout, places a date picker and a time picker in a
 * ViewSwitcher, and enables only the button that leads to the hidden picker. setTime and reset
 * push a moment into both pickers. getDateTimeMillis reads them back in the default time zone,
 * with seconds and milliseconds set to zero.
 */
package it.sephiroth.inotes.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import it.sephiroth.inotes.R;

import java.util.Calendar;

/**
 * A date picker and a time picker in one view; two buttons switch between them.
 */
public class DateTimePicker extends LinearLayout implements View.OnClickListener {

	private final DatePicker mDatePicker;
	private final TimePicker mTimePicker;
	private final ViewSwitcher mSwitcher;
	private final View mSwitchToDate;
	private final View mSwitchToTime;

	public DateTimePicker( Context context, AttributeSet attrs ) {
		super( context, attrs );
		LayoutInflater inflater = LayoutInflater.from( context );
		// The switcher exists only after this first inflate, so the pickers are added to it
		// afterwards; the date picker goes in first, which makes it the child shown first.
		inflater.inflate( R.layout.datetimepicker, this, true );
		mSwitcher = (ViewSwitcher) findViewById( R.id.DateTimePickerVS );
		inflater.inflate( R.layout.datepicker, mSwitcher, true );
		inflater.inflate( R.layout.timepicker, mSwitcher, true );
		mDatePicker = (DatePicker) findViewById( R.id.DatePicker );
		mTimePicker = (TimePicker) findViewById( R.id.TimePicker );
		mSwitchToDate = findViewById( R.id.SwitchToDate );
		mSwitchToTime = findViewById( R.id.SwitchToTime );
		mSwitchToDate.setOnClickListener( this );
		mSwitchToTime.setOnClickListener( this );
		// The date picker starts visible, so only the button to the time picker is enabled.
		mSwitchToDate.setEnabled( false );
		reset();
	}

	@Override
	public void onClick( View v ) {
		boolean toTime = v == mSwitchToTime;
		// With two children, showNext moves to the time picker and showPrevious moves back to the
		// date picker.
		if( toTime ) mSwitcher.showNext();
		else mSwitcher.showPrevious();
		mSwitchToDate.setEnabled( toTime );
		mSwitchToTime.setEnabled( !toTime );
	}

	/**
	 * The chosen date and time, to the minute.
	 */
	public long getDateTimeMillis() {
		Calendar calendar = Calendar.getInstance();
		// clear() zeroes the seconds and milliseconds that getInstance would otherwise carry over
		// from now.
		calendar.clear();
		calendar.set( mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(), mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute() );
		return calendar.getTimeInMillis();
	}

	/**
	 * Back to the current date and time.
	 */
	public void reset() {
		setTime( System.currentTimeMillis() );
	}

	public void setIs24HourView( boolean is24HourView ) {
		mTimePicker.setIs24HourView( is24HourView );
	}

	public void setTime( long millis ) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis( millis );
		// The default-time-zone Calendar splits millis into the fields the pickers take; the month
		// is 0-based on both sides.
		mDatePicker.updateDate( calendar.get( Calendar.YEAR ), calendar.get( Calendar.MONTH ), calendar.get( Calendar.DAY_OF_MONTH ) );
		mTimePicker.setCurrentHour( calendar.get( Calendar.HOUR_OF_DAY ) );
		mTimePicker.setCurrentMinute( calendar.get( Calendar.MINUTE ) );
	}
}
