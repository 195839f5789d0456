/*
 * Shows a year, month and day wheel picker that starts at today's date and passes the chosen
 * values to a registered listener as bare number strings. onCreate loads the layout and sets up
 * the wheels, then prepareData fills the year and month wheels and calls prepareDayData for the
 * day wheel, and listenerClick wires the buttons and the wheel-change callbacks. Each label array
 * is rotated so that its first entry is the current value, which makes position 0 mean today.
 * Turning the year or month wheel rebuilds the day wheel for the newly selected month and puts it
 * back at position 0.
 */
package com.zalbetix.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.obderia.bars.R;
import com.zalbetix.view.wheel.ArrayWheelAdapter;
import com.zalbetix.view.wheel.WheelView;

import java.util.Calendar;

/**
 * Listener calls need onCreate to have run, since every wheel and label array they read is created
 * there.
 */
public class DialogDateChoose extends Dialog {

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

	private WheelView whvDay;
	private WheelView whvMonth;
	private WheelView whvYear;

	private String[] yearCh;
	private String[] monthCh;
	private String[] dayCh;

	private String UID;
	private String RecordId;
	//listen
	private IDialogDateChooseListen Ilisten = null;
	
	// date control data
	private final int dataMaxLength = 90;
	private String[] mDateDisplayValues = new String[dataMaxLength];

	public DialogDateChoose(Context context) {
		super(context);
		mContext = context;
	}

	public DialogDateChoose(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	public DialogDateChoose(Context context, int theme, String title) {
		super(context, theme);
		this.title = title;
		mContext = context;
	}

	public DialogDateChoose(Context context, String UID, String RecordId,
			int theme) {
		super(context, theme);
		mContext = context;
		this.UID = UID;
		this.RecordId = RecordId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_day_choose);

		// get controller id
		btnSure = (Button) this
				.findViewById(R.id.dialog_continue_time_btn_sure);
		btCancel = (Button) this
				.findViewById(R.id.dialog_continue_time_btn_cancel);

		whvYear = (WheelView) findViewById(R.id.dialog_time_wv_year);
		whvMonth = (WheelView) findViewById(R.id.dialog_time_wv_month);
		whvDay = (WheelView) findViewById(R.id.dialog_time_wv_day);

		// 设置WHEEL VIEW
		whvYear.setVisibleItems(5);
		// The year list only runs forward from the current year, so it does not wrap; the month
		// and day lists are rotated, so wrapping past the last entry reaches the earlier values.
		whvYear.setCyclic(false);
		whvMonth.setVisibleItems(5);
		whvMonth.setCyclic(true);
		whvDay.setVisibleItems(5);
		whvDay.setCyclic(true);

		// set date choose value
		prepareData();

		// 监听控件
		listenerClick();
	}

	/**
	 * 初始化年和月的滚轮
	 */
	private void prepareData() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR); // 获取年份
		int month = calendar.get(Calendar.MONTH);// 获取月份
		int day = calendar.get(Calendar.DATE);// 获取日期

		// Saved so setMonth can tell whether the month really changed; mCurMonth is 0-based like
		// Calendar.MONTH.
		mCurDate = day;
		mCurMonth = month;
		mCurYear = year;

		int startYear = year;
		// The list runs from the current year through 2038 inclusive, so for a current year N it
		// holds 2038 - N + 1 entries.
		int endYear = 2038;

		yearCh = new String[endYear - startYear + 1];
		int n = 0;
		for (int i = startYear; i <= endYear; i++) {
			yearCh[n] = i + "年";
			n++;
		}

		// getMonth takes a 1-based month, hence the +1 on Calendar's 0-based value.
		getMonth(month + 1);

		whvYear.setAdapter(new ArrayWheelAdapter<String>(yearCh));
		whvMonth.setAdapter(new ArrayWheelAdapter<String>(monthCh));

		prepareDayData(year, month, day);
	}

	/**
	 * 通过月份获取月数据
	 * 
	 * @param month
	 */
	private void getMonth(int month) {
		// Only MONTH_NAME's length (12) matters here; the labels are built from numbers.
		this.monthCh = new String[MONTH_NAME.length];
		int maxVal = MONTH_NAME.length;
		// The first loop fills positions 0 to 12-month with month through 12, and the second fills
		// the rest with 1 through month-1; for month 5 that gives 5月…12月 followed by 1月…4月.
		for (int i = 0; i <= maxVal - month; i++) {
			int firVal = i + month;
			monthCh[i] = String.valueOf(firVal) + "月";
		}
		for (int n = maxVal - month + 1; n < maxVal; n++) {
			int secnVal = n + month - maxVal;
			monthCh[n] = String.valueOf(secnVal) + "月";
		}
	}

	/**
	 * 通过改变月份重置日
	 * 
	 * @param month
	 */
	private void setMonth(int month) {
		// Rebuilds the day wheel only when the month differs, and it starts the day labels at
		// today's day of month.
		if (month != mCurMonth) {
			mCurMonth = month;
			int date = Calendar.getInstance().get(Calendar.DATE);
			prepareDayData(mCurYear, month, date);
		}
	}

	/**
	 * initial day data
	 * 
	 * @param year
	 * @param month 0-based month index
	 * @param curDate
	 */
	private void prepareDayData(int year, int month, int curDate) {
		try {
			// The index is the 0-based month, and February (index 1) is replaced by the leap-year
			// result.
			int days = DAYS_PER_MONTH[month];
			if (1 == month) {
				if (isLeapYear(year)) {
					days = 29;
				} else {
					days = 28;
				}
			}
			String[] dayList = new String[days];
			// Rotates the days so curDate comes first: with 30 days and curDate 17, positions 0–13
			// hold 17–30 and positions 14–29 hold 1–16.
			for (int i = 0; i <= days - curDate; i++) {
				int firVal = i + curDate;
				dayList[i] = String.valueOf(firVal);
			}
			for (int n = days - curDate + 1; n < days; n++) {
				int secnVal = n + curDate - days;
				dayList[n] = String.valueOf(secnVal);
			}
			dayCh = dayList;
			whvDay.setAdapter(new ArrayWheelAdapter<String>(dayCh));

			// Resets the selection to the first label, which is the starting day after rotation.
			whvDay.setCurrentItem(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断是不是闰年
	 * 
	 * @param year
	 * @return
	 */
	private boolean isLeapYear(int year) {
		// Gregorian rule: divisible by 4 but not by 100, or divisible by 400, so 1900 is not a
		// leap year and 2000 is.
		return (((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0));
	}

	/**
	 * 按钮及滚轮监听
	 */
	private void listenerClick() {
		btnSure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				int yearTemPostion = whvYear.getCurrentItem();
				int monthTemPostion = whvMonth.getCurrentItem();
				int dayTemPostion = whvDay.getCurrentItem();

				// Wheel positions index the same arrays given to the adapters; stripping the
				// suffix characters leaves bare numbers such as "5" for the month.
				String yearStr = yearCh[yearTemPostion].replace("年", "");
				String monthStr = monthCh[monthTemPostion].replace("月", "");
				String dayStr = dayCh[dayTemPostion].replace("日", "");
				
				// A listener must be registered through setIDateChooseListen before confirming;
				// confirming does not dismiss the dialog.
				Ilisten.setDateChoose(yearStr, monthStr, dayStr);
			}
		});

		btCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});

		// Reads all three wheels and converts the 1-based month label back to 0-based, then
		// rebuilds the day list starting from the currently selected day; any parsing or index
		// error is printed and the day wheel is left as it was.
		whvMonth.setOnChangeValListen(new WheelView.IListenValChange() {

			@Override
			public void noticChange() {
				try {
					int yearTemPostion = whvYear.getCurrentItem();
					int monthTemPostion = whvMonth.getCurrentItem();
					int dayTemPostion = whvDay.getCurrentItem();
					String yearStr = yearCh[yearTemPostion].replace("年", "");
					String monthStr = monthCh[monthTemPostion]
							.replace("月", "");
					String dayStr = dayCh[dayTemPostion].replace("日", "");

					int year = Integer.parseInt(yearStr);
					// displayed month is 1-based, prepareDayData expects 0-based
					int month = Integer.parseInt(monthStr) - 1;
					int day = Integer.parseInt(dayStr);

					prepareDayData(year, month, day);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// The same rebuild on a year change keeps February's length in step with the leap-year
		// rule.
		whvYear.setOnChangeValListen(new WheelView.IListenValChange() {

			@Override
			public void noticChange() {
				try {
					int yearTemPostion = whvYear.getCurrentItem();
					int monthTemPostion = whvMonth.getCurrentItem();
					int dayTemPostion = whvDay.getCurrentItem();
					String yearStr = yearCh[yearTemPostion].replace("年", "");
					String monthStr = monthCh[monthTemPostion]
							.replace("月", "");
					String dayStr = dayCh[dayTemPostion].replace("日", "");

					int year = Integer.parseInt(yearStr);
					// displayed month is 1-based, prepareDayData expects 0-based
					int month = Integer.parseInt(monthStr) - 1;
					int day = Integer.parseInt(dayStr);

					prepareDayData(year, month, day);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 设置日期选择监听
	 */
	public void setIDateChooseListen(IDialogDateChooseListen listen) {
		Ilisten = listen;
	}

	// -----------------------------------------------------------------------------
	// common listen
	public interface IDialogDateChooseListen {
		/**
		 * 返回选择的年、月、日
		 */
		public void setDateChoose(String year,String month,String day);
	}

	// ------------------------------------------------------------------------------
	// date util and get data
	private static final int[] DAYS_PER_MONTH = { 31, 28, 31, 30, 31, 30, 31,
			31, 30, 31, 30, 31 };
	private static final String[] MONTH_NAME = { "1", "2", "3", "4", "5", "6",
			"7", "8", "9", "10", "11", "12" };
	/**
	 * Filled by prepareData with today's date; mCurMonth is 0-based.
	 */
	int mCurDate = 0;
	int mCurMonth = 0;
	int mCurYear = 0;
}
