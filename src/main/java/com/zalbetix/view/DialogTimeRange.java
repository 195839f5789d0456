/*
 * Shows a dialog with a date wheel covering the next 90 days and four wheels for the start and end
 * hour and minute, then reports the chosen time span to a listener. onCreate calls setData first,
 * which fills the date labels through updateDateControl and builds rotated hour and minute labels
 * with getTimeCh, because the adapters set afterwards read those arrays. On confirm the selected
 * labels are turned into minutes since midnight. An end that is not after the start shows a toast;
 * otherwise the span in hours goes to the listener.
 */
package com.zalbetix.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.obderia.bars.R;
import com.zalbetix.view.wheel.ArrayWheelAdapter;
import com.zalbetix.view.wheel.WheelView;

import java.text.DecimalFormat;
import java.util.Calendar;

public class DialogTimeRange extends Dialog {

	private Context mContext = null;

	private String title = "";

	// controller
	private Button btnSure = null;
	private Button btCancel = null;

	private EditText etDoS = null;

	private final int DOS_OPER = 1;
	private ListView lv;

	// select date ,hour,min
	private Calendar mDate;
	private int mHour;
	private int mMinute;

	private WheelView whvDate;
	private WheelView whvStartHour;
	private WheelView whvStartMinute;
	private WheelView whvEndHour;
	private WheelView whvMinute;

	private String UID;
	private String RecordId;

	private IDialogTimeRangeListen IListen = null;

	// date control data
	private final int dataMaxLength = 90;
	/**
	 * Holds "yy.MM.dd" strings at the same positions as the display labels in mDateDisplayValues.
	 */
	private String[] dataCh = new String[dataMaxLength];
	private String[] mDateDisplayValues = new String[dataMaxLength];

	/**
	 * Two-digit labels rotated so the first entry is the suggested starting value; wheel positions
	 * index into these.
	 */
	private String[] hourChStar;
	private String[] minuteChStar;
	private String[] hourChEnd;
	private String[] minuteChEnd;

	public DialogTimeRange(Context context) {
		super(context);
		mContext = context;
	}

	public DialogTimeRange(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	public DialogTimeRange(Context context, int theme, String title) {
		super(context, theme);
		this.title = title;
		mContext = context;
	}

	public DialogTimeRange(Context context, String UID, String RecordId,
			int theme) {
		super(context, theme);
		mContext = context;
		this.UID = UID;
		this.RecordId = RecordId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_only_time_range);

		// get controller id
		btnSure = (Button) this
				.findViewById(R.id.dialog_continue_time_btn_sure);
		btCancel = (Button) this
				.findViewById(R.id.dialog_continue_time_btn_cancel);

		whvDate = (WheelView) findViewById(R.id.dialog_time_wv_date);
		whvStartHour = (WheelView) findViewById(R.id.dialog_time_wv_start_hour);
		whvStartMinute = (WheelView) findViewById(R.id.dialog_time_wv_start_minute);
		whvEndHour = (WheelView) findViewById(R.id.dialog_time_wv_end_hour);
		whvMinute = (WheelView) findViewById(R.id.dialog_time_wv_end_minue);

		// set date choose value
		setData();

		// 设置WHEEL VIEW
		whvDate.setVisibleItems(5);
		whvDate.setCyclic(false);
		whvStartHour.setVisibleItems(5);
		whvStartHour.setCyclic(true);
		whvStartMinute.setVisibleItems(5);
		whvStartMinute.setCyclic(true);
		whvEndHour.setVisibleItems(5);
		whvEndHour.setCyclic(true);
		whvMinute.setVisibleItems(5);
		whvMinute.setCyclic(true);

		whvDate.setAdapter(new ArrayWheelAdapter<String>(mDateDisplayValues));
		whvStartHour.setAdapter(new ArrayWheelAdapter<String>(hourChStar));
		whvStartMinute.setAdapter(new ArrayWheelAdapter<String>(minuteChStar));
		whvEndHour.setAdapter(new ArrayWheelAdapter<String>(hourChEnd));
		whvMinute.setAdapter(new ArrayWheelAdapter<String>(minuteChEnd));

		// 监听控件
		listenerClick();
	}

	/**
	 * set time data
	 */
	private void setData() {
		mDate = Calendar.getInstance();
		mHour = mDate.get(Calendar.HOUR_OF_DAY);
		mMinute = mDate.get(Calendar.MINUTE);

		updateDateControl();

		// 设置时和分
		if (mHour <= 21) {
			hourChStar = getTimeCh(24, mHour + 1);
			hourChEnd = getTimeCh(24, mHour + 2);
		} else {
			hourChStar = getTimeCh(24, mHour);
			hourChEnd = getTimeCh(24, mHour);
		}
		// Both minute lists begin at the current minute.
		minuteChStar = getTimeCh(60, mMinute);
		minuteChEnd = getTimeCh(60, mMinute);
	}

	/**
	 * get time display value
	 * 
	 * @param maxVal
	 * @param beginVal
	 * @return
	 */
	private String[] getTimeCh(int maxVal, int beginVal) {
		// Builds maxVal labels starting at beginVal and wrapping to 00. For maxVal 60 and beginVal
		// 37, positions 0–22 hold 37–59 and positions 23–59 hold 00–36.
		String[] temCh = new String[maxVal];
		String valStr;
		for (int i = 0; i < maxVal - beginVal; i++) {
			int firVal = i + beginVal;
			// Single-digit values get a leading zero so every label is two characters.
			if (firVal < 10) {
				valStr = "0" + firVal;
			} else {
				valStr = String.valueOf(firVal);
			}
			temCh[i] = valStr;
		}
		for (int n = maxVal - beginVal; n < maxVal; n++) {
			int secnVal = n + beginVal - maxVal;
			if (secnVal < 10) {
				valStr = "0" + secnVal;
			} else {
				valStr = String.valueOf(secnVal);
			}
			temCh[n] = valStr;
		}
		return temCh;
	}

	/**
	 * 生成从今天起的日期数据及显示值
	 */
	private void updateDateControl() {
		// Works on a copy so mDate is not moved. It steps back one day because the loop adds a day
		// before each entry, which makes entry 0 today.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(mDate.getTimeInMillis());
		cal.add(Calendar.DAY_OF_YEAR, -1);

		for (int i = 0; i < dataMaxLength; i++) {
			cal.add(Calendar.DAY_OF_YEAR, 1);

			// Builds a month.day plus weekday label for display and a year.month.day value, both
			// for the same day.
			String dateWeek = (String) DateFormat.format("MM.dd EEEE", cal);

			String dateFormat = (String) DateFormat.format("yy.MM.dd", cal);
			if (i == 0) {
				// For today the month.day part is dropped: splitting on the space keeps the
				// weekday, which then follows the "今天" prefix.
				String dwCh[] = dateWeek.split(" ");
				dateWeek = "今天" + dwCh[1];
			}
			dataCh[i] = dateFormat;
			mDateDisplayValues[i] = dateWeek;
		}
	}

	/**
	 * 按钮监听
	 */
	private void listenerClick() {
		btnSure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				int dataTemPostion = whvDate.getCurrentItem();

				int starHourTemPostion = whvStartHour.getCurrentItem();
				int starMinTemPostion = whvStartMinute.getCurrentItem();
				int endHourTemPostion = whvEndHour.getCurrentItem();
				int endMinTemPostion = whvMinute.getCurrentItem();

				String s = dataCh[dataTemPostion];
				String startHourStr = hourChStar[starHourTemPostion];
				String startMinStr = minuteChStar[starMinTemPostion];
				String endHourStr = hourChEnd[endHourTemPostion];
				String endMinStr = minuteChEnd[endMinTemPostion];

				startHourStr.substring(0, 1);
				int startHourInt = Integer.parseInt(startHourStr);
				int startMinInt;
				// Each label has two digits; a leading "0" is cut off before parsing.
				String startM1 = startMinStr.substring(0, 1);
				if (startM1.equals("0")) {
					startMinInt = Integer.parseInt(startMinStr.substring(1, 2));
				} else {
					startMinInt = Integer.parseInt(startMinStr);
				}

				int endHourInt;
				if (endHourStr.substring(0, 1).equals("0")) {
					endHourInt = Integer.parseInt(endHourStr.substring(1, 2));
				} else {
					endHourInt = Integer.parseInt(endHourStr);
				}

				int endMinInt;
				if (endMinStr.substring(0, 1).equals("0")) {
					endMinInt = Integer.parseInt(endMinStr.substring(1, 2));
				} else {
					endMinInt = Integer.parseInt(endMinStr);
				}

				// Converts both ends to minutes since midnight: 15:37 to 17:07 gives 937 and 1027,
				// a difference of 90 minutes, so timeFl is 1.5 and resultVal is "1.5".
				int endTimeInt = endHourInt * 60 + endMinInt;
				int startTimeInt = startHourInt * 60 + startMinInt;
				float timeFl = (float) (endTimeInt - startTimeInt) / 60;
				// A range cannot cross midnight, because 23:00 to 01:00 gives an end value below
				// the start and shows this toast.
				if (startTimeInt >= endTimeInt) {
					Toast.makeText(mContext, "结束时间不能小于等于开始时间", Toast.LENGTH_SHORT)
							.show();
				} else {
					DecimalFormat df = new DecimalFormat("0.0");
					String resultVal = df.format(timeFl);
					// The listener receives the padded labels as shown, the span rounded to one
					// decimal, and the unrounded span; the dialog stays open.
					IListen.setITimeRange(startHourStr, startMinStr,
							endHourStr, endMinStr, resultVal, timeFl);
				}
			}
		});

		btCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Cancel closes the dialog without calling the listener.
				dismiss();
			}
		});
	}

	/**
	 * 设置时间段选择监听
	 */
	public void setDialogListen(IDialogTimeRangeListen iListen) {
		IListen = iListen;
	}

	// -----------------------------------------------------------------------------
	// common listen
	public interface IDialogTimeRangeListen {
		/**
		 * 设置时间
		 */
		public void setITimeRange(String startHourStr, String startMinStr,
				String endHourStr, String endMinStr, String resultVal,
				float timeFl);
	}
}
