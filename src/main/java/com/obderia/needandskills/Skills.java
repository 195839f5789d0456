/*
 * Activity that shows the user's published skills in a pull-to-refresh list, with publish, edit,
 * delete and on/off actions. Each network call runs on its own thread and posts the raw reply to
 * handler with a code: 1 load, 2 pull-down refresh, 3 load more, 4 delete, 5 switch. The handler
 * parses the JSON on the main thread and updates adapter.mList, which the adapter draws. Row
 * actions come back through SkillsAdapter.ISkillAdapterListen. A static listener on
 * RequirementsAndSkills switches the adapter between normal and edit mode.
 */
package com.obderia.needandskills;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obderia.bars.R;
import com.obderia.bars.RequirementsAndSkills;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 技能管理
 */
public class Skills extends BaseActivity implements View.OnClickListener {

	private LinearLayout llPublish, llSkillsList, llNodata;
	private PullToRefreshListView lv;
	private SkillsAdapter adapter;
	/**
	 * Starts as the adapter's backing list, but the handler later reassigns it to each reply's
	 * "data" and copies that into a new adapter.mList, so after the first reply the two are
	 * separate objects.
	 */
	public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private SharedPreferences sp;
	String uid = "";
	String userId;
	/**
	 * Nothing in this class changes skip, so getData and refreshData always ask for the first page
	 * of limit rows.
	 */
	int skip = 0;// 获取数据的起始位置
	int limit = 20;// 获取数据的长度

	@Override
	protected void findViewById() {

		setContentView(R.layout.skills_manage);
		// uid and userId come from the "userInfo" preferences and fall back to empty strings when
		// missing.
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");
		userId = sp.getString("OWN_USER_ID", "");
		llPublish = (LinearLayout) findViewById(R.id.sm_ll_publish);
		llSkillsList  = (LinearLayout)findViewById(R.id.sm_ll_list);
		llNodata = (LinearLayout) findViewById(R.id.sm_ll_data);
		llPublish.setOnClickListener(this);
		llSkillsList.setOnClickListener(this);
		lv = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		adapter = new SkillsAdapter(this, list);
		// Edit opens PublishSkills with key "recordId", delete and switch post to the server, and
		// the results come back through handler codes 4 and 5.
		adapter.setSkillAdapterListen(new SkillsAdapter.ISkillAdapterListen() {
			
			@Override
			public void editListen(String recordId) {
				Bundle b = new Bundle();
				b.putString("recordId", recordId);
				openActivity(PublishSkills.class, b);
				
			}
			
			@Override
			public void deleteListen(String recordId) {
				deleteSkill(recordId);
				
			}
			
			@Override
			public void switchListen(String recordId,String isUse) {
				switchSkill(recordId,isUse);
			}
		});
		initPullToRefreshListView(lv, adapter);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions are offset by one from adapter.mList, so tapped row 1 maps to mList
				// index 0. The extra key "recordid" is lowercase because SkillsDetails reads
				// exactly that key.
				String recordId	= (String) adapter.mList.get(position - 1).get("DUserSkillsId");
				Bundle b  = new Bundle();
				b.putString("recordid", recordId);
				openActivity(SkillsDetails.class,b);
				
			}
		});
			// Status 1 puts the adapter in edit mode (flag 1) and status 2 returns it to normal
			// mode. Any other value is ignored.
			RequirementsAndSkills.setSkillModeListen(new RequirementsAndSkills.ISkillModeListen() {
				
				@Override
				public void editSkill(int status) {
					if(status == 1){
						adapter.setFlag(1);
					}else if(status == 2){
						adapter.setFlag(0);
					}
					
				}
			});
	}

	/**
	 * 删除技能
	 * */
	private void deleteSkill(final String recordId){
		// Sends uid, usrId and recordId to DelSkills. On success the handler reloads the first
		// page.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = BasicString.baseUrl2 + "DelSkills";
				String returnStr = "";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("usrId",userId);
				params.put("recordId", recordId);
				try {
					// If ConfigMap throws, the map built above is sent unchanged.
					params = EasyToolForMap.ConfigMap(params, true, uid);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				try {
					returnStr = HttpPostMethod.sendPost(url, params, Skills.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The handler gets a message even when sendPost threw; returnStr is then still the
				// empty string.
				Message msg = handler.obtainMessage();
				msg.what = 4;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
		
	}
	/**
	 * 开启/关闭 技能
	 * */
	private void switchSkill(final String recordId,final String isUse){
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Posts to Publishskills with IsUsed "0" for on and "1" for off, the mapping
				// SkillsAdapter uses. Unlike the delete request, no usrId is sent.
				String url = BasicString.baseUrl2 + "Publishskills";
				String returnStr = "";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("IsUsed",isUse);
				params.put("recordId", recordId);
				try {
					params = EasyToolForMap.ConfigMap(params, true, uid);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				try {
					returnStr = HttpPostMethod.sendPost(url, params, Skills.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = 5;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
		
	}
	/**
	 * 获取数据
	 * */
	private void getData() {

		new Thread(new Runnable() {

			@Override
			public void run() {

				// The list request is posted without passing params through
				// EasyToolForMap.ConfigMap.
				String url = BasicString.baseUrl2 + "getskills";
				String returnStr = "";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("usrId", userId);
				params.put("skip", skip + "");
				params.put("limit", limit + "");

				try {
					returnStr = HttpPostMethod.sendPost(url, params, Skills.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = returnStr;
				msg.sendToTarget();

			}
		}).start();

	}

	/**
	 * Makes the same request as getData but tags the reply with code 2. On an empty or failed
	 * reply, the handler then keeps the old rows instead of clearing them.
	 */
	private void refreshData() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url = BasicString.baseUrl2 + "getskills";
				String returnStr = "";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("usrId", userId);
				params.put("skip", skip + "");
				params.put("limit", limit + "");
				try {
					returnStr = HttpPostMethod.sendPost(url, params, Skills.this);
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
	 * 获取更多
	 * */
	private void moreData() {
		new Thread(new Runnable() {

			@Override
			public void run() {

				String url = BasicString.baseUrl2 + "getskills";
				String returnStr = "";

				// Loading more runs only when the shown count is a whole number of pages; with 35
				// rows no request is made and an empty reply is sent.
				int len = adapter.mList.size();// 获取当前展示数
				if (len % limit == 0) {// 判断是否有未满页
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("uid", uid);
					params.put("usrId", userId);
					params.put("skip", len + "");
					// skip is the number of rows shown and limit the page size, so with 40 rows
					// shown the server is asked for skip 40, limit 20.
					params.put("limit", limit + "");
					try {
						returnStr = HttpPostMethod.sendPost(url, params, Skills.this);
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
	 * 初始化下拉刷新listview
	 * */
	private void initPullToRefreshListView(PullToRefreshListView rtflv,
			SkillsAdapter adapter) {

		// 设置上拉与下拉
		rtflv.setMode(PullToRefreshBase.Mode.BOTH);
		// 设置下拉刷新动作
		rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv));
		rtflv.setAdapter(adapter);
	}

	/**
	 * Created on the activity's thread, so handleMessage runs there and may touch views. Status,
	 * msg and data are read before the switch for every code.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {

			try {
				HashMap<String, Object> dataMap = JsonTool.parseJson(msg.obj
						.toString());
				String status = (String) dataMap.get("status");
				String error = (String) dataMap.get("msg");
				list = (List<Map<String, Object>>) dataMap.get("data");
				switch (msg.what) {
				case 1:
					if (status.equals("1")) {
						llNodata.setVisibility(View.GONE);
						if (!list.isEmpty()) {
							// An empty successful reply still replaces the rows (next branch) and
							// shows the no-data panel.
							adapter.mList = new ArrayList<Map<String, Object>>(list);
							adapter.notifyDataSetChanged();
						} else {
							adapter.mList = new ArrayList<Map<String,Object>>(list);
							adapter.notifyDataSetChanged();
							llNodata.setVisibility(View.VISIBLE);
						}

					} else {
						// On failure the error is shown, the previous rows stay in the adapter,
						// and the no-data panel is shown.
						disPlay(error);
						adapter.notifyDataSetChanged();
						llNodata.setVisibility(View.VISIBLE);
					}
					break;
				case 2:
					if(status.equals("1")){
						llNodata.setVisibility(View.GONE);
						if (!list.isEmpty()) {
							adapter.mList = new ArrayList<Map<String, Object>>(list);
							adapter.notifyDataSetChanged();
						} else {
							// An empty refresh leaves the old rows in the adapter while showing
							// the no-data panel.
							adapter.notifyDataSetChanged();
							llNodata.setVisibility(View.VISIBLE);
						}
					}else{
						adapter.notifyDataSetChanged();
						llNodata.setVisibility(View.VISIBLE);
					}
					lv.onRefreshComplete();
					break;
				case 3:
					// Status is not checked here; rows are added only when data is a non-empty
					// list.
					if (!list.isEmpty()) {
						// Rows are appended without checking for duplicates.
						adapter.mList.addAll(list);
						adapter.notifyDataSetChanged();
					}
					lv.onRefreshComplete();
					break;
				case 4:
					if(status.equals("1")){
						disPlay("删除成功！");
						// After a delete succeeds, the first page is fetched again to redraw the
						// list.
						getData();
					}else{
						if(error != null){
							disPlay(error);
						}
					}
					break;
				case 5:
					// A successful switch changes nothing on screen. On failure, isOn = 1 makes
					// getView draw every row's switch as on, and it stays that way until isOn
					// changes again.
					if(!status.equals("1")){
						disPlay(error);
						adapter.isOn = 1;
						adapter.notifyDataSetChanged();
					}
					break;
				default:
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs after every message, including when parsing throws, so the pull-to-refresh
			// spinner always stops.
			lv.onRefreshComplete();
		}
	};

	// 内部类处理上拉下拉动作
	class MyOnRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<ListView> {

		private PullToRefreshListView mPtflv;

		public MyOnRefreshListener2(PullToRefreshListView ptflv) {
			super();
			this.mPtflv = ptflv;
		}

		// 用于处理下拉
		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			// 设置上一次刷新时间更新动作
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			// The label shows the current date and time as the last update.
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

			// 加载数据
			refreshData();

		}

		// 用于处理上拉
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

			// 加载数据
			moreData();

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sm_ll_publish:
			// Opens PublishSkills with no recordId bundle, unlike the edit path.
			openActivity(PublishSkills.class);
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume refetches the first page after returning from PublishSkills or
		// SkillsDetails.
		getData();
	}
	
	/**
	 * 回调接口
	 * */
	public interface ISkillModeUIListen{
		void modeUI(int mode);
	}
	
	public static ISkillModeUIListen skillModeUIlisten = null;
	
	public static void setSkillModeUI(ISkillModeUIListen listen){
		skillModeUIlisten = listen;
	}
}
