/*
 * Screening screen where the user sets the area, online-only and sex filters, stored in static
 * GftVariable fields. Tapping the area row opens CityList for a result under request code 101, and
 * onActivityResult copies the chosen city name and id into GftVariable. The online and sex rows
 * write their codes into GftVariable as soon as they are tapped and recolour their labels and
 * icons green or white. Confirming returns result code 66 with complete set to "ok"; the back row
 * finishes with no result, but GftVariable values already changed stay changed.
 */
package com.obderia.bars;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obderia.city.CityList;
import com.obderia.method.BaseActivity;
import com.obderia.variable.GftVariable;

public class Filtrate extends BaseActivity implements View.OnClickListener {

	private LinearLayout llBack;
	private RelativeLayout rlArea;
	private RelativeLayout rlOnline;
	private RelativeLayout rlMale;
	private RelativeLayout rlFemale;
	private RelativeLayout rlAll;
	private Button btSure;
	private TextView tvCSFCity;// 所在区域
	private TextView tvOnline;// 在线筛选
	private TextView tvMale;// 男性
	private TextView tvFemale;// 女性
	private TextView tvAll;// 全部
	private ImageView ivOnline;// 在线筛选背景图
	private ImageView ivMale;// 男性
	private ImageView ivFemale;// 女性
	private ImageView ivAll;// 全部
	/**
	 * Set once any sex option has been picked; decides which drawable the confirm button falls
	 * back to when online is switched off.
	 */
	private Boolean chooseSexBl = false;// 是否选择了男性或女性
	private SharedPreferences sp;
	String uid;
	String cityId = "0";
	/**
	 * Local copy of GftVariable.isLine, "0" or "1", starting at "0" each time the screen opens
	 * whatever value was stored before.
	 */
	String online = "0";
	String sex = "0";
	String city;
	String marks = "";

	@Override
	protected void findViewById() {
		this.setContentView(R.layout.conditions_for_screening);
		// The userInfo preferences supply the user id and the city shown in the area row until a
		// new city is picked.
		sp = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");

		city = sp.getString("CITY", "");

		rlArea = (RelativeLayout) this.findViewById(R.id.cfs_rl_area);
		rlOnline = (RelativeLayout) this.findViewById(R.id.cfs_rl_online);
		rlMale = (RelativeLayout) this.findViewById(R.id.cfs_rl_male);
		rlFemale = (RelativeLayout) this.findViewById(R.id.cfs_rl_female);
		rlAll = (RelativeLayout) this.findViewById(R.id.cfs_rl_all);
		btSure = (Button) this.findViewById(R.id.cfs_bt_sure);
		tvCSFCity = (TextView) this.findViewById(R.id.cfs_tv_city);
		tvOnline = (TextView) this.findViewById(R.id.cfs_tv_online);
		tvMale = (TextView) this.findViewById(R.id.cfs_tv_male);
		tvFemale = (TextView) this.findViewById(R.id.cfs_tv_female);
		tvAll = (TextView) this.findViewById(R.id.cfs_tv_all);
		ivOnline = (ImageView) this.findViewById(R.id.cfs_iv_online);
		ivMale = (ImageView) this.findViewById(R.id.cfs_iv_male);
		ivFemale = (ImageView) this.findViewById(R.id.cfs_iv_female);
		ivAll = (ImageView) this.findViewById(R.id.cfs_iv_all);
		llBack = (LinearLayout) this.findViewById(R.id.cfs_ll_cancel);
		rlArea.setOnClickListener(this);
		rlOnline.setOnClickListener(this);
		rlMale.setOnClickListener(this);
		rlFemale.setOnClickListener(this);
		rlAll.setOnClickListener(this);
		btSure.setOnClickListener(this);
		llBack.setOnClickListener(this);
		tvCSFCity.setText(city);
	}

	@Override
	public void onClick(View v) {
		// Colours are resolved on every click; green marks the selected option and white the
		// unselected ones.
		int green = this.getResources().getColor(R.color.green);
		int white = this.getResources().getColor(R.color.white);
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.cfs_ll_cancel:
			this.finish();
			break;
		case R.id.cfs_rl_area:// 点击进入城市列表
			intent.setClass(Filtrate.this, CityList.class);
			startActivityForResult(intent, 101);
			// The confirm button takes the public_bt_sure look whenever a filter is touched.
			btSure.setBackgroundResource(R.drawable.public_bt_sure);
			break;
		case R.id.cfs_rl_online:
			// Each tap turns the shared online filter on (1) or off (0).
			if (online.equals("0")) {
				online = "1";
				GftVariable.isLine = "1";
				tvOnline.setTextColor(green);
				ivOnline.setBackgroundResource(R.drawable.screening_on_line2);
				btSure.setBackgroundResource(R.drawable.public_bt_sure);
				break;
			} else if (online.equals("1")) {
				online = "0";
				GftVariable.isLine = "0";
				tvOnline.setTextColor(white);
				ivOnline.setBackgroundResource(R.drawable.screening_female1);
				// With online off, the button keeps the public_bt_sure look only if a sex option
				// was chosen, else it goes back to public_bt_sure2.
				if (chooseSexBl) {
					btSure.setBackgroundResource(R.drawable.public_bt_sure);
				} else {
					btSure.setBackgroundResource(R.drawable.public_bt_sure2);
				}
				sp.edit().putString("onLine", this.online).commit();
				break;
			}

			break;
		case R.id.cfs_rl_male:
			chooseSexBl = true;
			// Sex codes: male is "2", female "1" and all "0"; the options are exclusive, so each
			// case repaints all three.
			GftVariable.isSex = "2";
			tvMale.setTextColor(green);
			ivMale.setBackgroundResource(R.drawable.screening_male2);
			tvFemale.setTextColor(white);
			ivFemale.setBackgroundResource(R.drawable.screening_female1);
			tvAll.setTextColor(white);
			ivAll.setBackgroundResource(R.drawable.screening_all1);
			btSure.setBackgroundResource(R.drawable.public_bt_sure);
			break;
		case R.id.cfs_rl_female:
			chooseSexBl = true;
			GftVariable.isSex = "1";
			tvMale.setTextColor(white);
			ivMale.setBackgroundResource(R.drawable.screening_male1);
			tvFemale.setTextColor(green);
			ivFemale.setBackgroundResource(R.drawable.screening_female2);
			tvAll.setTextColor(white);
			ivAll.setBackgroundResource(R.drawable.screening_all1);
			btSure.setBackgroundResource(R.drawable.public_bt_sure);
			break;
		case R.id.cfs_rl_all:
			chooseSexBl = true;
			GftVariable.isSex = "0";
			// Choosing all also clears the search text held in GftVariable.marks.
			GftVariable.marks = "";
			tvMale.setTextColor(white);
			ivMale.setBackgroundResource(R.drawable.screening_male1);
			tvFemale.setTextColor(white);
			ivFemale.setBackgroundResource(R.drawable.screening_female1);
			tvAll.setTextColor(green);
			ivAll.setBackgroundResource(R.drawable.screening_all2);
			btSure.setBackgroundResource(R.drawable.public_bt_sure);
			break;
		case R.id.cfs_bt_sure:
			// Result code 66 with complete = "ok" is what FragmentYp checks under request 66
			// before rebuilding its visible fragment.
			intent.putExtra("complete", "ok");
			setResult(66, intent);
			this.finish();
			break;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from CityList without a result leaves the previous city untouched.
		if (data == null) {
			return;
		}
		Bundle bundle = data.getExtras();
		// 获取数据
		GftVariable.city = bundle.getString("cityName");
		GftVariable.cityId = bundle.getString("cityId");
		// 修改数据
		switch (requestCode) {
		case 101:
			if (!GftVariable.city.equals("null")) {// cityActivity传过来的参数为null
				// An empty name leaves the label showing the previous city.
				if (GftVariable.city.length() > 0) {
					tvCSFCity.setText(GftVariable.city);
				}
			}
			break;
		}

	}
}
