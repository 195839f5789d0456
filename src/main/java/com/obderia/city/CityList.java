/*
 * Lists every area from the local area database and hands the chosen one back to the caller
 * through setResult. getCities reads all rows once, in pinyin order, into cityList. A parallel
 * names array feeds CityAdapter, so one list position indexes both. The back row and the hardware
 * Back key both go through backWithoutCity, so every exit sets a result intent.
 */
package com.obderia.city;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obderia.bars.CityAdapter;
import com.obderia.bars.R;
import com.obderia.db.DBManager;
import com.obderia.method.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市列表：从地区库 area.sqlite 读出所有地区，点选后把 cityName、cityId 返回给调用者
 * （Filtrate 请求码 101，PersonalInformation 请求码 100）。
 * 返回键也带回结果：cityName 为 "null"、cityId 为 "0"（不限），调用者据此不改城市。
 */
public class CityList extends BaseActivity {
	private LinearLayout llBack;
	private ListView lvCity;
	private CityAdapter adapter;
	private List<CityModel> cityList = new ArrayList<CityModel>();

	@Override
	protected void findViewById() {
		setContentView(R.layout.city_list);
		llBack = (LinearLayout) findViewById(R.id.city_ll_back);
		lvCity = (ListView) findViewById(R.id.city_lv);
		llBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backWithoutCity();
			}
		});

		cityList = getCities();
		// names[i] must stay aligned with cityList.get(i), because the click handler maps a
		// position back through cityList.
		String[] names = new String[cityList.size()];
		for (int i = 0; i < cityList.size(); i++) {
			names[i] = cityList.get(i).getCityName();
		}
		adapter = new CityAdapter(this, names);
		lvCity.setAdapter(adapter);
		lvCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CityModel city = cityList.get(position);
				Intent intent = new Intent();
				intent.putExtra("cityName", city.getCityName());
				intent.putExtra("cityId", city.getCityId());
				// RESULT_OK plus both extras; the area code is passed as the string read from
				// ZAREA_CODE.
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	/** 从地区库读出全部地区，按拼音排序 */
	private List<CityModel> getCities() {
		// 先经 DBManager 把 raw/area 拷到 DB_PATH，再直接打开
		DBManager dbManager = new DBManager(this);
		dbManager.openDateBase();
		dbManager.closeDatabase();
		List<CityModel> list = new ArrayList<CityModel>();
		// Opens the copied file directly by its path. The query expects table ZAREA with columns
		// ZNAME, ZAREA_CODE and Z_PINYIN, and getColumnIndex resolves the first two by name.
		SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(
				DBManager.DB_PATH + "/" + DBManager.DB_NAME, null);
		Cursor cursor = database.rawQuery(
				"SELECT ZNAME, ZAREA_CODE FROM ZAREA ORDER BY Z_PINYIN",
				null);
		while (cursor.moveToNext()) {
			CityModel cityModel = new CityModel();
			cityModel.setCityName(cursor.getString(cursor.getColumnIndex("ZNAME")));
			cityModel.setCityId(cursor.getString(cursor.getColumnIndex("ZAREA_CODE")));
			list.add(cityModel);
		}
		cursor.close();
		database.close();
		return list;
	}

	/** 未选城市返回：调用者在 onActivityResult 里都要读 extras */
	private void backWithoutCity() {
		Intent intent = new Intent();
		intent.putExtra("cityName", "null");
		intent.putExtra("cityId", "0");
		setResult(RESULT_CANCELED, intent);
		backActivity();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back event is taken over, so the result intent is set before the screen
		// finishes; repeats fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			backWithoutCity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
