/*
 * Shows four grids of fixed option labels for time, age, figure and star sign. Each grid is filled
 * by its own LableAdapter over a string array, and only the time grid gets an item-click listener.
 */
package com.obderia.bars;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obderia.method.BaseActivity;

public class Oustom extends BaseActivity {
	private GridView gvTime, gvAge, gvFigure, gvStar, gvLable;
	/**
	 * lableAdapter is never assigned, and gvLable is never looked up.
	 */
	private LableAdapter lableAdapter, timeAdapter, ageAdapter, figureAdapter,
			starAdapter;
	private String[] timeData = { "15分钟", "一个小时", "一天以上" };
	private String[] ageData = { "18——22岁", "23——26岁", "27——30岁", "31——35岁",
			"36——40岁", "41岁以上" };
	private String[] figureData = { "苗条", "匀称", "丰满", "健硕", "魁梧", "高大" };
	private String[] starData = { "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座",
			"天秤座", "天蝎座", "射手座", "摩羯座", "水瓶座", "双鱼座" };

	@Override
	protected void findViewById() {
		setContentView(R.layout.oustom_dialog);

		// These ids must exist in oustom_dialog, or findViewById returns null and the setAdapter
		// calls below fail.
		gvTime = (GridView) findViewById(R.id.oustom_gv_time);
		gvAge = (GridView) findViewById(R.id.oustom_gv_age);
		gvFigure = (GridView) findViewById(R.id.oustom_gv_figure);
		gvStar = (GridView) findViewById(R.id.oustom_gv_star);

		// Each grid gets a separate adapter, so changing one array affects only its own grid.
		ageAdapter = new LableAdapter(this, ageData);
		timeAdapter = new LableAdapter(this, timeData);
		figureAdapter = new LableAdapter(this, figureData);
		starAdapter = new LableAdapter(this, starData);

		gvTime.setAdapter(timeAdapter);
		gvAge.setAdapter(ageAdapter);
		gvFigure.setAdapter(figureAdapter);
		gvStar.setAdapter(starAdapter);

		gvTime.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				
			}
		});
	}

}
