/*
 * Shows a paged list of users near a saved location and lets the user narrow it by sex or online
 * status. Every server call runs on a worker thread that posts the raw reply text to handler. A
 * fresh query (first load and filter confirm) uses what 1, a pull-down refresh uses 2, and loading
 * another page uses 3. The handler runs on the main thread, parses the reply and updates the rows
 * held in adapter.aList. All three requests read the shared fields lat, lng, sex, online, cityId
 * and marks, so a filter change only takes effect on the next request.
 */
package com.obderia.found;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.userinfo.UserInformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * 附近的人
 */
public class NearbyPersoal extends BaseActivity implements OnClickListener{
	/**
	 * Its aList holds the rows on screen: item clicks and paging read it, refresh replaces it with
	 * a copy and paging appends to it.
	 */
	private NPAdapter adapter;
	private LayoutInflater inflater;
	private LinearLayout llback;
	LinearLayout llConditions;
	private PullToRefreshListView lv;
	private PopupWindow CDWindow = null;
	private LinearLayout llMale, llFemale, llAll, llOnline;
	private Button btSure;
	private ImageView ivFemale, ivMale, ivAll, ivOnline;
	private TextView tvFemale, tvMale, tvAll, tvTitle, tvOnline;
	/**
	 * The handler rebinds this to each reply's users array, so after the first reply it holds only
	 * the latest batch, not every row shown.
	 */
	public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private View footView;
	private TextView tvfootView;
	private ProgressBar Pgb;
	/**
	 * pagesize is the Limit of every request and also the divisor moreData uses to work out the
	 * next Page number.
	 */
	int page = 0,pagesize = 20;
	/**
	 * Set while a page request is in flight, so the last-item and pull-up triggers cannot start a
	 * second one; cleared only when the what 3 message arrives.
	 */
	private boolean loadingMore = false;
	String Userid;
	private SharedPreferences sp;
	/**
	 * These filter values are read by every request. sex is "0" for all, "1" for female and "2"
	 * for male, as set by the filter dialog; online is "1" only while its online option is chosen.
	 */
	String lat,lng,cityId="0",sex="0",online="0",city;
	String marks = "";
	
	
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views; msg.obj holds the reply text, which is empty when the post threw.
	 */
	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			Map<String, Object> map2;
			switch (msg.what) {
			case 1:
				String returnStr = msg.obj.toString();
				// Any parse or cast failure is only printed; case 1 does not end a pull animation
				// because no pull starts this query.
				try {
					map2 = JsonTool.parseJson(returnStr);
					String status = String.valueOf(map2.get("status"));
					String error = String.valueOf(map2.get("msg"));
					if (status.equals("1")) {
						// The old rows are cleared and announced before the field is rebound, then
						// a new adapter is built around the reply so the list shows exactly the
						// fresh first page.
						list.clear();
						adapter.notifyDataSetChanged();
						list = (List<Map<String, Object>>) map2.get("users");
						if (list != null&&!list.isEmpty()) {
							adapter = new NPAdapter(NearbyPersoal.this, list);
							lv.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						} else {
							disPlay("没有搜索到相关数据");
						}
					} else {
						disPlay(error);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				String returnStr2 = msg.obj.toString();
				try {
					map2 = JsonTool.parseJson(returnStr2);
					String status = String.valueOf(map2.get("status"));
					String error = String.valueOf(map2.get("msg"));
					if (status.equals("1")) {
						// A refresh replaces the adapter's rows with a copy of page 0; an empty
						// reply leaves the old rows on screen.
						list = (List<Map<String, Object>>) map2.get("users");
						if (list != null && !list.isEmpty()) {
							adapter.aList = new ArrayList<Map<String, Object>>(
									list);
							adapter.notifyDataSetChanged();
						}
					} else {
						disPlay(error);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				lv.onRefreshComplete();
				break;
			case 3:
				// Cleared first, so a failed or empty page never blocks later paging.
				loadingMore = false;
				String returnStr3 = msg.obj.toString();
				if (returnStr3!=null) {
					try {
						// moreData posts an empty string when it skipped the request, so very
						// short text means nothing to add.
						if (returnStr3.length()>3) {
							map2 = JsonTool.parseJson(returnStr3);
							String status = String.valueOf(map2.get("status"));
							String error = String.valueOf(map2.get("msg"));
							if (status.equals("1")) {
								list = (List<Map<String, Object>>) map2.get("users");
								if (list!=null&&!list.isEmpty()) {
									adapter.aList.addAll(list);
									adapter.notifyDataSetChanged();
								}
							} else {
								disPlay(error);
							}
						} 
					} catch (Exception e) {
						e.printStackTrace();
					}
				} 
				lv.onRefreshComplete();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void findViewById() {
		setContentView(R.layout.activity_add_nearby_people);
		// The saved LAT and LNG strings from userInfo are the search centre; the literal defaults
		// apply when none were stored.
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		lat = sp.getString("LAT", "30.562763");
		lng = sp.getString("LNG", "104.186176");
		inflater = LayoutInflater.from(this);

		llback = (LinearLayout) findViewById(R.id.nearby_people_ll_back);
		tvTitle = (TextView) findViewById(R.id.aanp_tv_title);
		llConditions = (LinearLayout) findViewById(R.id.neraby_people_conditions);
		llConditions.setVisibility(View.VISIBLE);
		llback.setOnClickListener(this);
		llConditions.setOnClickListener(this);
		
		 lv = (PullToRefreshListView) findViewById(R.id.nearby_people_list1);
		adapter = new NPAdapter(NearbyPersoal.this, list);
		lv.setAdapter(adapter);
		initPullToRefreshListView(lv, adapter);
		postGetArounds();
		lv.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			
			@Override
			public void onLastItemVisible() {
				// Reaching the last row asks for the next page; moreData ignores the call while
				// one is loading.
				moreData();
				
			}
		});
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				// position counts the pull-to-refresh header row, so one is subtracted: the first
				// user row arrives as 1 and reads aList index 0.
				Map<String, Object> map = adapter.aList.get(position-1);
				Userid = (String) map.get("Userid");
		        Bundle bundle = new Bundle();
				bundle.putString("USER_ID", Userid);
				String toPhone = (String) map.get("Phone");
				bundle.putString("toPhone", toPhone);
				openActivity(UserInformation.class, bundle);
			
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nearby_people_ll_back:
			backActivity();
			break;
		case R.id.neraby_people_conditions:
			showWindow();
			break;

		default:
			break;
		}

	}
	/**
	 * 按条件查询
	 */
	private void postGetArounds(){
		// Always asks for Page 0 with the current filter and posts what 1, so the handler rebuilds
		// the adapter; used for the first load and after the filter dialog is confirmed.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String urlPath = BasicString.baseUrl2+ "GetArounds";
				String returnStr = "";
				HashMap<String,String> params = new HashMap<String,String>();
				params.put("lat", lat);
				params.put("lng", lng);
				params.put("sexType", sex);
				params.put("online", online);
				params.put("CityId", cityId);
				params.put("Page", "0");
				params.put("Limit", String.valueOf(pagesize));
				params.put("marks", marks);
				try {
					returnStr = HttpPostMethod.sendPost(urlPath, params, NearbyPersoal.this);
				} catch (Exception e) {

					e.printStackTrace();
				} 
				// The message is sent even when the post threw, carrying the empty string, so the
				// handler always hears back.
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = returnStr;
				msg.sendToTarget();
				
			}
		}).start();
	}
	/**
	 * 刷新数据
	 */
	private void refreshData(){
		// Same request as postGetArounds, but it posts what 2, which keeps the adapter, swaps its
		// rows and ends the pull animation.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				String urlPath = BasicString.baseUrl2+ "GetArounds";
				String returnStr = "";
				HashMap<String,String> params = new HashMap<String,String>();
				params.put("lat", lat);
				params.put("lng", lng);
				params.put("sexType", sex);
				params.put("online", online);
				params.put("CityId", cityId);
				params.put("Page", "0");
				params.put("Limit", String.valueOf(pagesize));
				params.put("marks", marks);
				try {
					returnStr = HttpPostMethod.sendPost(urlPath, params, NearbyPersoal.this);
				} catch (Exception e) {

					e.printStackTrace();
				} 
				Message msg = handler.obtainMessage();
				msg.what = 2;
				msg.obj = returnStr;
				msg.sendToTarget();
			
			}
		}).start();
	}

	/**
	 * Requests the page after the rows already shown, at index aList.size() / pagesize: with 40
	 * rows it asks for Page 2, rows 41 to 60. If the size is not a multiple of pagesize, as with
	 * 45 rows, the last reply was short, so no request is made and an empty string is posted,
	 * which only clears loadingMore and ends the animation.
	 */
	private void moreData() {
		if (loadingMore) {
			return;
		}
		// Set on the main thread before the worker starts, so any trigger before the reply returns
		// at the check above.
		loadingMore = true;
		new Thread(new Runnable() {
			public void run() {
				String urlPath = BasicString.baseUrl2+ "GetArounds";
				String returnStr = "";
				int size = adapter.aList.size();
				int pageadd = size/pagesize;
				if (size % pagesize ==0) {
						HashMap<String,String> params = new HashMap<String,String>();
						params.put("lat", lat);
						params.put("lng", lng);
						params.put("sexType", sex);
						params.put("online", online);
						params.put("CityId", cityId);
						params.put("Page", String.valueOf(pageadd));
						params.put("Limit", String.valueOf(pagesize));
						params.put("marks", marks);
					try {
						returnStr = HttpPostMethod.sendPost(urlPath, params, NearbyPersoal.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Message msg = handler.obtainMessage();
				msg.what = 3;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}

	

	/**
	 * Pull-down reloads page 0 through refreshData and pull-up loads the next page through
	 * moreData; both first stamp the header with the current abbreviated date and time.
	 */
	class MyOnRefreshListener2 implements
			PullToRefreshBase.OnRefreshListener2<ListView> {
		private PullToRefreshListView mPtflv;

		public MyOnRefreshListener2(PullToRefreshListView ptflv) {
			this.mPtflv = ptflv;
		}

		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			refreshData();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			moreData();
		}
	}

	@SuppressWarnings({ "deprecation" })
	private void initPullToRefreshListView(PullToRefreshListView rtflv,
			NPAdapter adapter) {

		// 必须设置模式，否则上拉刷新和下拉刷新都没有
		rtflv.setMode(PullToRefreshBase.Mode.BOTH);
		// 为刷新事件设置监听处理类
		rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv));

		// 实际加载数据的ListView，用于设置Adapter等Data相关属性
		rtflv.setAdapter(adapter);

	}
	
	/**
	 * 筛选对话框
	 */
	private void showWindow() {
		// Builds a new full-screen popup on each call. Option taps only change sex, online and the
		// title; nothing is fetched until the confirm button runs postGetArounds.
		LayoutInflater mLayoutInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mPopup = mLayoutInflater.inflate(R.layout.conditions_dailog, null);

		llFemale = (LinearLayout) mPopup.findViewById(R.id.cd_ll_female);
		llMale = (LinearLayout) mPopup.findViewById(R.id.cd_ll_male);
		llAll = (LinearLayout) mPopup.findViewById(R.id.cd_ll_all);
		llOnline = (LinearLayout) mPopup.findViewById(R.id.cd_ll_on_line);
		btSure = (Button) mPopup.findViewById(R.id.cd_bt_sure);

		ivFemale = (ImageView) mPopup.findViewById(R.id.cd_iv_female);
		ivMale = (ImageView) mPopup.findViewById(R.id.cd_iv_male);
		ivAll = (ImageView) mPopup.findViewById(R.id.cd_iv_all);
		ivOnline = (ImageView) mPopup.findViewById(R.id.cd_iv_online);

		tvFemale = (TextView) mPopup.findViewById(R.id.cd_tv_female);
		tvMale = (TextView) mPopup.findViewById(R.id.cd_tv_male);
		tvAll = (TextView) mPopup.findViewById(R.id.cd_tv_all);
		tvOnline = (TextView) mPopup.findViewById(R.id.cd_tv_online);

		final int green = getResources().getColor(R.color.green2);
		final int white = getResources().getColor(R.color.white);
		// Each option lights its own icon and text and dims the other three. Female, Male and All
		// set sex and turn online off; Online turns it on for all sexes.
		llFemale.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ivFemale.setBackgroundResource(R.drawable.found_iv_female1);
				ivMale.setBackgroundResource(R.drawable.found_iv_male2);
				ivAll.setBackgroundResource(R.drawable.found_iv_all2);
				ivOnline.setBackgroundResource(R.drawable.found_iv_online2);

				tvFemale.setTextColor(green);
				tvMale.setTextColor(white);
				tvAll.setTextColor(white);
				tvOnline.setTextColor(white);
				tvTitle.setText("只看女生");
				sex = "1";
				online = "0";
				

			}


		});

		llMale.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ivFemale.setBackgroundResource(R.drawable.found_iv_female2);
				ivMale.setBackgroundResource(R.drawable.found_iv_male1);
				ivAll.setBackgroundResource(R.drawable.found_iv_all2);
				ivOnline.setBackgroundResource(R.drawable.found_iv_online2);

				tvFemale.setTextColor(white);
				tvMale.setTextColor(green);
				tvAll.setTextColor(white);
				tvOnline.setTextColor(white);
				tvTitle.setText("只看男生");
				sex = "2";
				online = "0";
			}
		});

		llAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ivFemale.setBackgroundResource(R.drawable.found_iv_female2);
				ivMale.setBackgroundResource(R.drawable.found_iv_male2);
				ivAll.setBackgroundResource(R.drawable.found_iv_all1);
				ivOnline.setBackgroundResource(R.drawable.found_iv_online2);

				tvFemale.setTextColor(white);
				tvMale.setTextColor(white);
				tvAll.setTextColor(green);
				tvOnline.setTextColor(white);
				tvTitle.setText("查看全部");
				sex = "0";
				online = "0";
			}
		});

		llOnline.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ivFemale.setBackgroundResource(R.drawable.found_iv_female2);
				ivMale.setBackgroundResource(R.drawable.found_iv_male2);
				ivAll.setBackgroundResource(R.drawable.found_iv_all2);
				ivOnline.setBackgroundResource(R.drawable.found_iv_online1);

				tvFemale.setTextColor(white);
				tvMale.setTextColor(white);
				tvAll.setTextColor(white);
				tvOnline.setTextColor(green);
				tvTitle.setText("在线");
				sex = "0";
				online = "1";
			}
		});

		btSure.setOnClickListener(new OnClickListener() {
			@Override
			
			public void onClick(View v) {	
				// Queries before dismissing, so the new filter's first page replaces the list
				// through handler case 1.
				postGetArounds();
				CDWindow.dismiss();
			}
		});
		CDWindow = new PopupWindow(mPopup, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);

		// A non-null background lets a focusable PopupWindow close on outside touches and the back
		// key.
		CDWindow.setBackgroundDrawable(new BitmapDrawable());
		CDWindow.showAtLocation((View) findViewById(R.id.aanp_page), Gravity.TOP, 0,
				30);
	}

	
}
