/*
 * Builds the wheels from the start time and turns the two selected indexes back into a time. The
 * day wheel lists ninety dates from the start day on, and the hour wheel lists all 24 hours. The
 * result is the start moved by the day index, with the chosen hour set and the smaller fields
 * zeroed. The sure button's listener can only be attached in onCreate, once the buttons exist.
 */
package com.zalbetix.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.zalbetix.view.wheel.ArrayWheelAdapter;
import com.zalbetix.view.wheel.WheelView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Dialog with two wheels (day, hour) starting at the given time. The sure button hands the chosen
 * hour (milliseconds) to the OnDateTimeSetListener and leaves the dialog open: the listener
 * dismisses it when the time suits. Cancel closes it.
 */
public class DateTimePickerDialog extends AlertDialog {

	/** days offered on the day wheel, from the start day on */
	private static final int DAYS = 90;

	private final Calendar mStart = Calendar.getInstance();
	private final WheelView whvDay, whvHour;
	private OnDateTimeSetListener mListener;

	public DateTimePickerDialog(Context context, long date) {
		super(context);
		// mStart keeps the caller's minutes and seconds; only getChosenTime clears them.
		mStart.setTimeInMillis(date);

		String[] days = new String[DAYS];
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = (Calendar) mStart.clone();
		for (int i = 0; i < DAYS; i++) {
			days[i] = format.format(c.getTime());
			// Adding through Calendar carries over month and year ends, so consecutive labels are
			// always consecutive days.
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		String[] hours = new String[24];
		for (int i = 0; i < 24; i++) {
			hours[i] = String.format("%02d时", i);
		}

		whvDay = new WheelView(context);
		whvDay.setAdapter(new ArrayWheelAdapter<String>(days));
		whvHour = new WheelView(context);
		whvHour.setAdapter(new ArrayWheelAdapter<String>(hours));
		// Cyclic, so dragging past 23 comes back round to 00.
		whvHour.setCyclic(true);
		// Only the hour wheel starts at the given hour; the day wheel stays on item 0, the start
		// day.
		whvHour.setCurrentItem(mStart.get(Calendar.HOUR_OF_DAY));

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		// Weights of 2 to 1 give the date wheel two thirds of the row's width.
		layout.addView(whvDay, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 2));
		layout.addView(whvHour, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		setView(layout);

		setTitle("选择时间");
		// A null listener still creates the button; the click handling that keeps the dialog open
		// is set in onCreate.
		setButton(BUTTON_POSITIVE, "确定", (DialogInterface.OnClickListener) null);
		setButton(BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener) null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the buttons exist now; the sure button reports without closing the dialog
		getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.OnDateTimeSet(DateTimePickerDialog.this, getChosenTime());
				}
			}
		});
	}

	private long getChosenTime() {
		Calendar c = (Calendar) mStart.clone();
		// Day index 2 and hour 9 give the start day plus two days at 09:00:00.000, whatever the
		// start minutes were.
		c.add(Calendar.DAY_OF_MONTH, whvDay.getCurrentItem());
		c.set(Calendar.HOUR_OF_DAY, whvHour.getCurrentItem());
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	public void setOnDateTimeSetListener(OnDateTimeSetListener listener) {
		mListener = listener;
	}

	public interface OnDateTimeSetListener {
		public void OnDateTimeSet(AlertDialog dialog, long date);
	}
}
