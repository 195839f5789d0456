/*
 * Shows a dialog of five wheel pickers and, on confirm, passes the chosen date and a start and end
 * time as strings to a registered listener. The date wheel covers 90 days starting today, and the
 * hour and minute wheels are rotated so that they open on the current time. onCreate binds the
 * views and calls setData, which reads the clock once and builds every array. It then attaches the
 * adapters and the click handlers. The confirm handler calls the listener registered through
 * steListen, so steListen must be called before the button is pressed.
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

import com.obderia.bars.R;
import com.zalbetix.view.wheel.ArrayWheelAdapter;
import com.zalbetix.view.wheel.WheelView;

import java.util.Calendar;

public class DateTimeRangeDialog extends Dialog {

	private Context mContext=null;
	private String title="";

	private Button btnSure=null;//确定按钮
	private Button btCancel=null;//返回按钮
	private ListView lv;
	private EditText etDoS=null;
	private final int DOS_OPER=1;
	private final int dataMaxLength=90;//日期长度
	private String UID;
	private String RecordId;
	private DoSDialog.IDoSDialogListen IListen=null;

	/**
	 * Holds the yy.MM.dd strings returned to the listener, and matches mDateDisplayValues index
	 * for index, so one wheel position selects both.
	 */
	private String[] dataCh=new String[90];
	/**
	 * Both arrays come from getTimeCh, and the confirm handler indexes them by wheel position, so
	 * they must stay the exact arrays given to the adapters.
	 */
	private String[] hourCh;
	private String[] minuteCh;
	private WheelView whvDate;
	private WheelView whvStartHour;
	private WheelView whvStartMinute;
	private WheelView whvEndHour;
	private WheelView whvMinute;
	/**
	 * Snapshot of the clock taken in setData; the date list and the starting hour and minute all
	 * derive from this one instant.
	 */
	private Calendar mDate;
	private int mHour;
	private int mMinute;

	public DateTimeRangeDialog(Context context){
		super(context);
		this.mContext =context;
	}

	public DateTimeRangeDialog(Context context, int theme){
		super(context,theme);
		this.mContext =context;
	}

	public DateTimeRangeDialog(Context context, int theme, String title){
		super(context,theme);
		this.title = title;
		this.mContext =context;
	}
	
	public DateTimeRangeDialog(Context context, String UID, String RecordId,int theme){
		super(context,theme);
		this.mContext =context;
		this.UID = UID;
		this.RecordId = RecordId;
	}

	/**
	 * Labels shown on the date wheel, such as a weekday with a month and day, while dataCh keeps
	 * the value that is returned.
	 */
	private String[] mDateDisplayValues = new String[90];
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_time_range);
		btnSure =(Button) findViewById(R.id.dialog_continue_time_btn_sure);
		btCancel=(Button) findViewById(R.id.dialog_continue_time_btn_cancel);
		whvDate=(WheelView) findViewById(R.id.dialog_time_wv_date);
		whvStartHour=(WheelView) findViewById(R.id.dialog_time_wv_start_hour);
		whvStartMinute=(WheelView) findViewById(R.id.dialog_time_wv_start_minute);
		whvEndHour=(WheelView) findViewById(R.id.dialog_time_wv_end_hour);
		whvMinute=(WheelView) findViewById(R.id.dialog_time_wv_end_minue);
		// Must run before the adapters below are created, because it fills the arrays they wrap.
		setData();
		whvDate.setVisibleItems(5);
		// The date list has a fixed start and end, so it does not wrap; the hour and minute lists
		// wrap around midnight or the full hour.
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
		whvStartHour.setAdapter(new ArrayWheelAdapter<String>(hourCh));
		whvStartMinute.setAdapter(new ArrayWheelAdapter<String>(minuteCh));
		whvEndHour.setAdapter(new ArrayWheelAdapter<String>(hourCh));
		whvMinute.setAdapter(new ArrayWheelAdapter<String>(minuteCh));
		listenerClick();
	}
	/**
	 * 以当前时间初始化日期、小时和分钟数据
	 */
	private void setData(){
		mDate = Calendar.getInstance();
		mHour=mDate.get(Calendar.HOUR_OF_DAY);
		mMinute=mDate.get(Calendar.MINUTE);
		updateDateControl();
		hourCh=getTimeCh(24, mHour);
		minuteCh=getTimeCh(60, mMinute);
	}

	/**
	 * Returns 0..maxVal-1 as two-digit strings, rotated to start at beginVal; for example, maxVal
	 * 24 and beginVal 22 give "22","23","00",...,"21". Position 0 is therefore the current value,
	 * and the wheels open on it.
	 */
	private String[] getTimeCh(int maxVal,int beginVal){
		String[] temCh=new String[maxVal];;
		for (int i = 0; i < maxVal-beginVal; i++) {
			int firVal=i+beginVal;
			String valStr;
			if (firVal<10) {
				valStr="0"+firVal;
			}else {
				valStr=""+firVal;
			}
			temCh[i]=valStr;
		}
		// Fills the wrapped tail; at i = maxVal-beginVal the value is 0, and the last slot holds
		// beginVal-1.
		for (int i = maxVal-beginVal; i < maxVal; i++) {
			int secnVal=i+beginVal-maxVal;
			String valStr;
			if (secnVal<10) {
				valStr="0"+secnVal;
			}else {
				valStr=""+secnVal;
			}
			temCh[i]=valStr;
		}
		return temCh;
	}

	private void updateDateControl(){
		// Works on a copy, so mDate is left unchanged.
		Calendar cal=Calendar.getInstance();
		cal.setTimeInMillis(mDate.getTimeInMillis());
		// Stepping back one day lets the loop add a day before each entry, so entry 0 is today and
		// entry 89 is 89 days later.
		cal.add(Calendar.DAY_OF_YEAR, -1);
		for(int i=0; i<90;i++){
			cal.add(Calendar.DAY_OF_YEAR, 1);
			String dateWeek = (String) DateFormat.format("MM.dd EEEE", cal);
			String dateFormat=(String) DateFormat.format("yy.MM.dd", cal);
			if (i==0) {
				// The month and day before the space are replaced by the today word, and only the
				// weekday after the space is kept.
				String[] dwCh=dateWeek.split(" ");
				dateWeek="今天"+dwCh[1];
			}
			dataCh[i]=dateFormat;
			mDateDisplayValues[i] = dateWeek;
		}
	}

	/**
	 * 确定按钮和返回按钮加监听
	 */
	private void listenerClick(){
		btnSure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				int dataTemPostion=whvDate.getCurrentItem();
				int starHourTemPostion=whvStartHour.getCurrentItem();
				int starMinTemPostion=whvStartMinute.getCurrentItem();
				int endHourTemPostion=whvEndHour.getCurrentItem();
				int endMinTemPostion=whvMinute.getCurrentItem();

				// A wheel position maps to the same index in the backing array, giving for example
				// the date as yy.MM.dd and each time as HH:mm.
				String dateStr=dataCh[dataTemPostion];
				String startHourStr=hourCh[starHourTemPostion];
				String startMinStr=minuteCh[starMinTemPostion];
				String endHourStr=hourCh[endHourTemPostion];
				String endMinStr=minuteCh[endMinTemPostion];

				Ilisten.setListenTime(dateStr, startHourStr+":"+startMinStr, endHourStr+":"+endMinStr);
			}
		});
		btCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DateTimeRangeDialog.this.dismiss();

			}
		});

	}

	private IDateTimeRangeListen Ilisten=null;
	public void steListen(IDateTimeRangeListen Ilisten){
		this.Ilisten=Ilisten;
	}

	/**
	 * Callback for the confirm button: the date as yy.MM.dd, then the start and end times as
	 * HH:mm.
	 */
	public interface IDateTimeRangeListen {
		public void setListenTime(String dateStr,String starTime,String endTime);

	}

}
