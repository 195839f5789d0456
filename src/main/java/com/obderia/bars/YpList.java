/*
 * Shows a paged list of nearby users under a rotating picture banner, and starts chat login and
 * the push service. onCreateView reads the saved uid and location and sets up the image loader,
 * banner and pull-to-refresh list. It then starts background threads for chat login, banner
 * pictures and the first page. Each network call runs on its own thread and posts the raw reply to
 * the shared handler with a code. The handler parses it on the main thread and updates
 * adapter.mList, the banner or the chat state, while taps on a row go through mListener to follow,
 * profile, chat or skill screens.
 */
package com.obderia.bars;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.EasyToolForMap;
import com.obderia.method.OfenMethod;
import com.obderia.needandskills.DownSkillsDetails;
import com.obderia.userinfo.UserInformation;
import com.obderia.userinfo.pic.ADInfo;
import com.obderia.userinfo.pic.CycleViewPager;
import com.obderia.userinfo.pic.ViewFactory;
import com.obderia.variable.GftVariable;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.umeng.analytics.MobclickAgent;

import im.activity.BarChatActivity;
import im.manager.XmppConnectionManager;
import im.model.LoginConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.packet.XMPPError;

import push.service.PushConnectService;

public class YpList extends Fragment {
	private View view;
	/**
	 * Rows from the last parsed list reply; each list reply replaces it. The rows on screen live
	 * in adapter.mList, which is a copy after a first load or refresh and grows by addAll for
	 * later pages.
	 */
	public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * uid, lat and lng are filled in onCreateView and read by every request thread, so the threads
	 * must start only after those reads.
	 */
	String uid = "";
	String lat;
	String lng;
	String city;
	/**
	 * Sent as IsBlack by fouces: "0" after a tap that follows, "1" after a tap that unfollows;
	 * mListener sets it just before calling fouces.
	 */
	String atention = "";
	/**
	 * user_id, userName, picurl2 and sex hold the last tapped row and are read later by fouces and
	 * getUserInfom2, so each new tap overwrites them.
	 */
	String user_id;
	String totalCharm = "";
	String sex;
	String userName = "";
	String picurl2 = "";
	int page = 0;
	/**
	 * Rows per request; moreData derives the next page number from it.
	 */
	int pagesize = 10;
	private PullToRefreshListView lv;
	private YPListAdapter adapter;
	private Boolean blLastItem = false;
	private CycleViewPager cycleViewPager;
	private Boolean goTalkBl = false;
	
	 /**
	  * Callback stored by setListen.
	  */
	 public Condition clickListen;
	private List<ImageView> views = new ArrayList<ImageView>();
	private List<ADInfo> infos = new ArrayList<ADInfo>();
	
	/**
	 * Full banner picture addresses, rebuilt from each banner reply and read by initialize.
	 */
	String[] advPic = {};
	/**
	 * Set by IMLogin from getLoginConfig. IMRegist and the IM_LOGIN success case reuse it, which
	 * works because IMRegist is only reached after a failed IMLogin.
	 */
	LoginConfig loginConfig;
	private SharedPreferences sp;
	
	/**
	 * Placeholder image, shown when the first load returns no rows or a failed status.
	 */
	private ImageView ivLoad;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.yp_list, null);
		sp = getActivity().getSharedPreferences("userInfo",
				Activity.MODE_PRIVATE);
		// Missing latitude and longitude fall back to the defaults in BasicString.
		uid = sp.getString("UID", "");
		lat = sp.getString("LAT", BasicString.lat);
		lng = sp.getString("LNG", BasicString.lng);
		// Sets up the shared image loader each time the view is created, before the list and
		// banner are built.
		configImageLoader();
		ivLoad = (ImageView) view.findViewById(R.id.yl_iv_load);
		// the banner is a framework Fragment, placed in the activity's own FragmentManager
		cycleViewPager = new CycleViewPager();
		getActivity().getFragmentManager().beginTransaction().replace(R.id.yl_fl_banner, cycleViewPager).commit();
		lv = (PullToRefreshListView) view.findViewById(R.id.pull_to_refresh_listview);
		adapter = new YPListAdapter(getActivity(),list, mListener);
		initPullToRefreshListView(lv,adapter);
		lv.setAdapter(adapter);
	  
	   
		goTalkBl = false;
		// Chat login and the push service start first. Then the banner and first-page requests go
		// out in parallel, and each answers through handler.
		IMandPush();
		
		getBanner();
		getData();
		return view;
	}

	/**
	 * Logs in to chat only when the saved login phone is longer than two characters and no chat
	 * session is marked; the push service is started every time.
	 */
	private void IMandPush(){
		String phone = sp.getString("login_phone", "");
		if(phone.length() > 2 && !BasicString.glIMLogin){
			IMLogin();
		}
		Intent pushService = new Intent(getActivity(), PushConnectService.class);
		getActivity().startService(pushService);
	}
	/**
	 * Loads page 0 for first display and posts code 1. A failed post leaves returnStr empty, and
	 * it is still posted, so the handler always gets one reply per request.
	 */
	private void getData() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url1 = BasicString.baseUrl2 + "GetArounds";
				String returnStr = "";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("lat", lat);
				params.put("lng", lng);
				// The sex, online, city and marks filters come from shared static state, so
				// changes made elsewhere apply on the next request.
				params.put("sexType", GftVariable.isSex);
				params.put("online", GftVariable.isLine);
				params.put("CityId", GftVariable.cityId);
				params.put("Page", "0");
				params.put("Limit", String.valueOf(pagesize));
				params.put("marks", GftVariable.marks);
				
				
				try {
					returnStr = HttpPostMethod.sendPost(url1, params,
							getActivity());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	
	/**
	 * Same request as getData but posts code 2. That handler case never toggles ivLoad and ends
	 * the pull-to-refresh gesture.
	 */
	private void refreshData() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url1 = BasicString.baseUrl2 + "GetArounds";
				String returnStr = "";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("lat", lat);
				params.put("lng", lng);
				params.put("sexType", GftVariable.isSex);
				params.put("online", GftVariable.isLine);
				params.put("CityId", GftVariable.cityId);
				params.put("Page", "0");
				params.put("Limit", String.valueOf(pagesize));
				params.put("marks", GftVariable.marks);
				
				
				try {
					returnStr = HttpPostMethod.sendPost(url1, params,
							getActivity());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = 2;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	/**
	 * Requests the banner picture list for this user and posts code 4.
	 */
	private void getBanner(){
		new Thread(new Runnable() {

			@Override
			public void run() {
				String url1 = BasicString.baseUrl2 + "getbannerpics";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url1, params,
							getActivity());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				
				Message msg = handler.obtainMessage();
				msg.what = 4;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	
	/**
	 * Loads the page after the rows already shown and posts code 3. Case 3 appends the new rows
	 * instead of replacing them.
	 */
	private void moreData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int len = adapter.mList.size();
				// With pagesize 10 and 20 rows shown, pagead is 2, the third page. With 25 rows
				// the remainder is 5, so the last reply was short. In that case no request is
				// sent, and case 3 gets an empty reply and only ends the refresh.
				int pagead = len / pagesize;
				String returnStr = "";
				String url2 = BasicString.baseUrl2 + "GetArounds";
				if (len % pagesize == 0) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("uid", uid);
					params.put("lat", lat);
					params.put("lng", lng);
					params.put("sexType", GftVariable.isSex);
					params.put("online", GftVariable.isLine);
					params.put("CityId", GftVariable.cityId);
					params.put("Page", pagead + "");
					params.put("Limit", String.valueOf(pagesize));
					params.put("marks", GftVariable.marks);

					try {
						returnStr = HttpPostMethod.sendPost(url2, params,
								getActivity());
					} catch (Exception e1) {
						e1.printStackTrace();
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
	 * Sends the follow change for user_id using atention and posts the reply as code 5.
	 */
	public void fouces() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url1 = BasicString.baseUrl + "attention";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("touid", user_id);
				params.put("IsBlack", atention);
				params.put("uid", uid);
				try {
					// The map is replaced only if ConfigMap returns; if it throws, the plain
					// parameters are sent.
					params = EasyToolForMap.ConfigMap(params, true, uid);
				} catch (Exception e) {
					e.printStackTrace();
				}
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url1, params,
							getActivity());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = 5;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}

	// 配置上拉加载、下拉刷新的listview
	private void initPullToRefreshListView(PullToRefreshListView rtflv, final YPListAdapter adapter) {
		// BOTH turns on pull-down and pull-up, which MyOnRefreshListener2 maps to refreshData and
		// moreData.
		rtflv.setMode(Mode.BOTH);
		rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv));
		rtflv.setAdapter(adapter);
	}
	
	/**
	 * Stamps the loading header with the current date and time, then starts the matching request.
	 * The handler cases 2 and 3 call onRefreshComplete to end the gesture.
	 */
	class MyOnRefreshListener2 implements OnRefreshListener2<ListView> {

		private PullToRefreshListView mPtflv;

		public MyOnRefreshListener2(PullToRefreshListView ptflv) {
			this.mPtflv = ptflv;
		}

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			String label = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			refreshData();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			String label = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			moreData();
		}

	}
	
	/**
	 * Message codes: 1 first load, 2 pull-down refresh, 3 next page, 4 banner pictures, 5 follow
	 * result, IM_LOGIN and IM_REGIST the chat login and registration.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Replies come from background threads and may arrive after the fragment has left its
			// activity; they are dropped then, since every case needs getActivity().
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				String returnStr = msg.obj.toString();
				try {
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnStr);
					String status = String.valueOf(dataMap.get("status"));
					String error = String.valueOf(dataMap.get("msg"));
					// On status 1 the users array replaces the shown rows. An empty array keeps
					// the old rows and shows ivLoad and a toast. Any other status shows the
					// server's msg.
					if (status.equals("1")) {
						list = (List<Map<String, Object>>) dataMap.get("users");
						if (!list.isEmpty()) {
							ivLoad.setVisibility(View.GONE);
							adapter.mList = new ArrayList<Map<String, Object>>(list);
						} else {
							ivLoad.setVisibility(View.VISIBLE);
							Toast.makeText(getActivity(), "没有搜索到相关数据",
									Toast.LENGTH_SHORT).show();
						}
						adapter.notifyDataSetChanged();
					} else {
						ivLoad.setVisibility(View.VISIBLE);
						Toast.makeText(getActivity(), error,
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				String returnStr2 = msg.obj.toString();
				try {
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnStr2);
					String status = String.valueOf(dataMap.get("status"));
					String error = String.valueOf(dataMap.get("msg"));
					// Like case 1, but without ivLoad changes and silent on a failed status.
					if (status.equals("1")) {
						list = (List<Map<String, Object>>) dataMap.get("users");
						if (!list.isEmpty()) {
							adapter.mList = new ArrayList<Map<String, Object>>(list);
						} else {
							Toast.makeText(getActivity(), "没有搜索到相关数据",
									Toast.LENGTH_SHORT).show();
						}
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Placed after the try so the refresh gesture ends even when parsing throws.
				lv.onRefreshComplete();

				break;
			case 3:
				try {
					String returnStr3 = msg.obj.toString();
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnStr3);
					String status = String.valueOf(dataMap.get("status"));
					String tip = String.valueOf(dataMap.get("msg"));
					if (status.equals("1")) {
						list = (List<Map<String, Object>>) dataMap.get("users");
						// Only a non-empty page is appended. A missing users value or a parse
						// failure just ends the refresh.
						if (list != null && !list.isEmpty()) {
							adapter.mList.addAll(list);
							adapter.notifyDataSetChanged();
						}
					}
				} catch (Exception e) {
				}
				lv.onRefreshComplete();

				break;
			case 4:
				String returnStr99 = msg.obj.toString();
				try {
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnStr99);
					String status = (String) dataMap.get("status");
					String ms = (String) dataMap.get("msg");
					if (status.equals("1")) {
						// pics arrives as one string that OfenMethod.convertStrToArray splits;
						// each part is prefixed with bannerUrl. For example, three parts give
						// three full addresses in advPic.
						String picStr = (String)dataMap.get("pics");
						String[] strArray = OfenMethod.convertStrToArray(picStr);
						advPic = new String[strArray.length];
						for(int i = 0; i < strArray.length;i++){
							String url = strArray[i];
							advPic[i] = BasicString.bannerUrl + url;
						} 
						initialize();
					} else {
						Toast.makeText(getActivity(), ms, Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 5:
				String returnStr5 = msg.obj.toString();
				try {
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnStr5);
					String status = (String) dataMap.get("status");
					String s = (String) dataMap.get("msg");
					status.equals("1");
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case IM_LOGIN:
				// As in YePu: a login marks the session and starts the chat services; 401/403
				// registers first.
				if (msg.arg1 == 0) {
					BasicString.glIMLogin = true;
					saveLoginConfig(loginConfig);
					getActivity().startService(new Intent(getActivity(), im.service.IMChatService.class));
					getActivity().startService(new Intent(getActivity(), im.service.ReConnectService.class));
					getActivity().startService(new Intent(getActivity(), im.service.IMSystemMsgService.class));
				} else if (msg.arg1 == 3) {
					IMRegist();
				}
				break;
			// arg1 2 (name taken), 0 (other error) and 3 (no reply) are not acted on.
			case IM_REGIST:
				// Registered: log in again.
				if (msg.arg1 == 1) {
					IMLogin();
				}
				break;
			}
		}

	};

	/**
	 * Handles taps inside a row. position indexes adapter.mList, and the row's fields are copied
	 * into the shared fields before branching on the tapped view's id.
	 */
	private YPListAdapter.MyClickListener mListener = new YPListAdapter.MyClickListener() {
		@Override
		public void myOnClick(int position, View v) {
			Intent intent = new Intent();
			Bundle b = new Bundle();
			Map<String, Object> map = adapter.mList.get(position);  
			 user_id = (String) map.get("Userid");
			 userName = (String) map.get("Phone");
			 picurl2 = (String) map.get("Head_pic");
			String Nickname = (String)map.get("Nickname");
			String isLove = (String) map.get("IsLove");
			String toPhone = (String) map.get("Phone");
			sex = (String) map.get("Sex");
			String s = (String) map.get("recordId");
			b.putString("USER_ID", user_id);
			String charm = (String) map.get("Charming");
			TextView tvFoucesNum = (TextView) v.findViewById(R.id.iyl_tv_fouces_number);
			switch (v.getId()) {
			case R.id.iyl_ll_fouces:

				// IsLove "false" means not yet followed, so the tap follows. It sets atention to
				// "0" and raises Charming, so "7" becomes "8"; a count read as "null" or empty
				// becomes "1". Otherwise it unfollows and lowers the count, or shows "0" when
				// there is none.
				if (isLove.equals("false")) {
					v.findViewById(R.id.iyl_iv_fouces).setBackgroundResource(R.drawable.public_fouces_off);
					atention = "0";
					if (!charm.equals("null")
							&& charm.length() > 0) {
						int tc = Integer.parseInt(charm);
						totalCharm = (String.valueOf(tc + 1));
						tvFoucesNum.setText(totalCharm);
					}else{
						totalCharm = "1";
						tvFoucesNum.setText(totalCharm);
					}

				} else {
					v.findViewById(R.id.iyl_iv_fouces).setBackgroundResource(R.drawable.public_fouces_on);
					atention = "1";
					if (!charm.equals("null")
							&& charm.length() > 0) {
						totalCharm = String.valueOf(Integer.parseInt(charm) - 1);
					} else {
						totalCharm = "0";
					}
					tvFoucesNum.setText(totalCharm);

				}
				// The row's map is updated before the request so any redraw keeps the new count
				// and IsLove, which becomes "true" after a follow.
				adapter.mList.get(position).put("Charming",totalCharm);
				adapter.mList.get(position).put("IsLove",atention.equals("0") ? "true" : "false");
				adapter.notifyDataSetChanged();
				fouces();
				break;
			case R.id.iyl_ll_info:
				// An empty phone on the tapped row shows the sign-in prompt instead of opening the
				// profile.
				if (toPhone.length() < 1) {
					Toast.makeText(getActivity(), "请先登录您的账号",
							Toast.LENGTH_SHORT).show();

				} else {
					intent.setClass(getActivity(), UserInformation.class);
					b.putString("USER_ID", user_id);
					b.putString("toPhone", toPhone);
					intent.putExtras(b);
					startActivity(intent);
				}
				break;

			case R.id.iyl_ll_chat:
				SharedPreferences preferences = getActivity().getSharedPreferences("eim_login_set",
						Context.MODE_PRIVATE);
				boolean is_online = preferences.getBoolean("is_online", false);
				// toPhone now holds the viewer's saved login phone, so this check is about the
				// signed-in user, not the tapped row. With a live chat session the chat opens;
				// otherwise only a chat login starts here.
				toPhone = sp.getString("login_phone", "");
				goTalkBl = true;
				if (toPhone.length() < 1) {
					Toast.makeText(getActivity(), "请先登录您的账号",
							Toast.LENGTH_SHORT).show();
				} else {
					if (BasicString.glIMLogin) {

						getUserInfom2(Nickname);
					} else {
						IMLogin();
					}
				}
				break;
			case R.id.iyl_ll_about_me:
				// Skills is a nested map whose DUserSkillsId opens DownSkillsDetails. A row
				// without Skills shows a toast, and a failed cast is caught.
				Object skillLen = map.get("Skills");
				if (skillLen != null) {
					try{
						 HashMap<String, Object> skillMap = (HashMap<String, Object>) skillLen;
					String DUserSkillsId = (String) skillMap.get("DUserSkillsId");
					Bundle bundle = new Bundle();
					bundle.putString("userId", user_id);
					bundle.putString("skillsId", DUserSkillsId);
					intent.putExtras(bundle);
					intent.setClass(getActivity(),
							DownSkillsDetails.class);
					startActivity(intent);
					}catch(Exception e){
						e.printStackTrace();
					}
				} else {
					Toast.makeText(getActivity(),
							"该用户未发布技能，不能下单", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			}
		}
	};
	
	private CycleViewPager.ImageCycleViewListener mAdCycleViewListener = new CycleViewPager.ImageCycleViewListener() {

		@Override
		public void onImageClick(ADInfo info, int position, View imageView) {
			// Tapping opens the Banner screen only when looping is on, which initialize sets only
			// for more than one picture.
			if (cycleViewPager.isCycle()) {
				Intent intent = new Intent(getActivity(),Banner.class);
				startActivity(intent);
			}

		}

	};
	// 循环展示图片
	private void initialize() {

		// Every picture gets an ADInfo. With more than one picture the view list gets an extra
		// copy at each end: for A, B, C the views are C, A, B, C, A, so the pager can wrap. A
		// single picture gets one view.
		for (int i = 0; i < advPic.length; i++) {
			ADInfo info = new ADInfo();
			info.setUrl(advPic[i]);
			infos.add(info);
		}
		if (infos.size() > 1) {
			views.add(ViewFactory.getImageView(getActivity(),
					infos.get(infos.size() - 1).getUrl()));
			for (int i = 0; i < infos.size(); i++) {
				views.add(ViewFactory.getImageView(getActivity(), infos.get(i)
						.getUrl()));
			}
			views.add(ViewFactory
					.getImageView(getActivity(), infos.get(0).getUrl()));
		} else {
			for (int i = 0; i < infos.size(); i++) {
				views.add(ViewFactory.getImageView(getActivity(), infos.get(i)
						.getUrl()));
			}
		}

		// 在加载数据前设置是否循环
		if (infos.size() > 1) {
			// Looping and automatic turning are set before setData, as the comment above requires.
			cycleViewPager.setCycle(true);
			// 设置轮播图片
			cycleViewPager.setData(views, infos, mAdCycleViewListener);
			// 设置轮播
			cycleViewPager.setWheel(true);

			// 设置轮播时间
			cycleViewPager.setTime(5000);
			cycleViewPager.setIndicatorCenter();
		} else {
			cycleViewPager.setCycle(false);
			// 设置轮播图片
			cycleViewPager.setData(views, infos, mAdCycleViewListener);
			// 设置轮播
			cycleViewPager.setWheel(false);
			cycleViewPager.setIndicatorCenter();
		}

	}
	/**
	 * Uses stub, empty and error placeholders and caches in memory and on disk. Decoding runs at
	 * NORM_PRIORITY - 2 (that is 3). Disk files are named by an MD5 of the address, one size per
	 * image is kept in memory, and LIFO order loads the most recently requested images first.
	 */
	private void configImageLoader() {
		 // 使用DisplayImageOption.Builder()创建DisplayImageOptions   
		 DisplayImageOptions options = new DisplayImageOptions.Builder().   
		   showStubImage(R.drawable.icon_stub).         //设置图片下载期间显示的图片   
		   showImageForEmptyUri(R.drawable.icon_empty).  //设置图片Uri为空或是错误的时候显示的图片   
		   showImageOnFail(R.drawable.icon_error).       //设置图片加载/解码过程中错误时候显示的图片   
		   cacheInMemory(true).                        //设置下载的图片是否缓存在内存中   
		   cacheOnDisc(true).                          //设置下载的图片是否缓存在SD卡中   
		   build();                                    //创建配置过得DisplayImageOption对象   
		   
		 // 使用ImageLoaderConfiguration.Builder创建配置ImageLoader   
		 ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(   
		   this.getActivity().getApplicationContext())   
		   .defaultDisplayImageOptions(options)   
		   .threadPriority(Thread.NORM_PRIORITY - 2)   
		   .denyCacheImageMultipleSizesInMemory()   
		   .discCacheFileNameGenerator(new Md5FileNameGenerator())   
		   .tasksProcessingOrder(QueueProcessingType.LIFO)   
		   .build();   
		    
		 ImageLoader.getInstance().init(config);   
		  }
	
	
	/**
	 * Opens the chat screen for the last tapped row. The chat address is that row's phone at the
	 * fixed service name, with picture, sex, nickname, id and phone passed as extras.
	 */
	private void getUserInfom2(String Nickname) {
		try{
		String serviceName = "bars.local";
		String to = userName + "@" + serviceName;
		Intent chat = new Intent(getActivity(), BarChatActivity.class);
		chat.putExtra("to", to);
		chat.putExtra("picurl2", picurl2);
		chat.putExtra("sex", sex);
		chat.putExtra("Nickname", Nickname);
		chat.putExtra("userId", user_id);
		chat.putExtra("userName", userName);
		startActivity(chat);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	// 向服务器注册IM
	private void IMRegist() {
		// 向服务器注册用户名和密码
		final String IMUserName = sp.getString("login_phone", "");
		final String IMPassWord = sp.getString("login_pw", "");
		loginConfig
				.setPassword(IMPassWord);
		loginConfig
				.setUsername(IMUserName);

		XmppConnectionManager.getInstance().init(loginConfig);
		new Thread(new Runnable() {

			@Override
			public void run() {

				final XMPPConnection connection = XmppConnectionManager
						.getInstance().getConnection();
				try {
					connection.connect();
				} catch (XMPPException e1) {
					e1.printStackTrace();
					// If connecting fails, the thread ends without posting any message.
					return;
				}
				Message msg;
				Registration reg = new Registration();
				reg.setType(IQ.Type.SET);
				reg.setTo(loginConfig
						.getXmppServiceName());

				reg.setUsername(IMUserName);
				reg.setPassword(IMPassWord);
				reg.addAttribute("android", "geolo_createUser_android");
				// Matches both the packet id and the IQ type so only the answer to this
				// registration is collected. cancel then stops the collector.
				PacketFilter filter = new AndFilter(new PacketIDFilter(
						reg.getPacketID()), new PacketTypeFilter(IQ.class));
				PacketCollector collector = connection
						.createPacketCollector(filter);
				connection.sendPacket(reg);

				IQ result = (IQ) collector.nextResult(SmackConfiguration
						.getPacketReplyTimeout());
				// Stop queuing results
				collector.cancel();// 停止请求results（是否成功的结果）
				if (result == null) {
					msg = handler.obtainMessage(IM_REGIST, 3, 0);

				} else if (result.getType() == IQ.Type.ERROR) {
					if (result.getError().toString()
							.equalsIgnoreCase("conflict(409)")) {
						msg = handler.obtainMessage(IM_REGIST, 2, 0);
					} else {
						msg = handler.obtainMessage(IM_REGIST, 0, 0);

					}
				} else {
					msg = handler.obtainMessage(IM_REGIST, 1, 0);
				}
				msg.sendToTarget();
			}
		}).start();
	}

	// 登入IM,
	protected static final int IM_LOGIN = 10;
	/**
	 * Codes 10 and 11 keep chat results apart from codes 1 to 5 used by data replies.
	 */
	protected static final int IM_REGIST = 11;

	/**
	 * Builds loginConfig from saved settings, sets the credentials to the saved login phone and
	 * password, connects, logs in and announces presence as available. Success posts arg1 0, error
	 * 401 or 403 posts 3 (which makes the handler call IMRegist), other XMPP errors post 4, and
	 * any other failure posts 5.
	 */
	private void IMLogin() {
		final String imPhone = sp.getString("login_phone", "");
		final String imPassword = sp.getString("login_pw", "");
		loginConfig = getLoginConfig();
		loginConfig
				.setPassword(imPassword);
		loginConfig
				.setUsername(imPhone);
		XmppConnectionManager.getInstance().init(loginConfig);
		new Thread(new Runnable() {
			@Override
			public void run() {

				XMPPConnection connection;
				Message msg;
				try {
					connection = XmppConnectionManager.getInstance()
							.getConnection();
					connection.connect();

					String temPhone = imPhone;
					String temPassWord = imPassword;

					connection.login(temPhone, temPassWord);
					connection.sendPacket(new Presence(Presence.Type.available));

					loginConfig
							.setUsername(imPhone);
					loginConfig
							.setPassword(imPassword);

					loginConfig.setOnline(true);

					msg = handler.obtainMessage(IM_LOGIN, 0, 0);

				} catch (Exception xee) {
					if (xee instanceof XMPPException) {
						XMPPException xe = (XMPPException) xee;
						// errorCode stays 0 when the exception carries no XMPPError, which gives
						// arg1 4.
						int errorCode = 0;
						XMPPError error = xe.getXMPPError();
						if (error != null) {
							errorCode = xe.getXMPPError().getCode(); // 错误代码
						}
						if (errorCode == 401) {
							msg = handler.obtainMessage(IM_LOGIN, 3, 0);

						} else if (errorCode == 403) {
							msg = handler.obtainMessage(IM_LOGIN, 3, 0);

						} else {
							msg = handler.obtainMessage(IM_LOGIN, 4, 0);
						}

					} else {
						msg = handler.obtainMessage(IM_LOGIN, 5, 0);
					}
				}

				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * Any setting not yet saved falls back to an app resource. username and password default to
	 * null, and isFirstStart defaults to true.
	 */
	public LoginConfig getLoginConfig() {
		SharedPreferences preferences = getActivity().getSharedPreferences(
				"eim_login_set", Context.MODE_PRIVATE);
		LoginConfig loginConfig = new LoginConfig();

		loginConfig.setXmppHost(preferences.getString("xmpp_host",
				getResources().getString(R.string.xmpp_host)));
		loginConfig.setXmppPort(preferences.getInt("xmpp_port", getResources()
				.getInteger(R.integer.xmpp_port)));
		loginConfig.setUsername(preferences.getString("username", null));
		loginConfig.setPassword(preferences.getString("password", null));
		loginConfig
				.setXmppServiceName(preferences.getString("xmpp_service_name",
						getResources().getString(R.string.xmpp_service_name)));
		loginConfig.setAutoLogin(preferences.getBoolean("isAutoLogin",
				getResources().getBoolean(R.bool.is_autologin)));
		loginConfig.setNovisible(preferences.getBoolean("isNovisible",
				getResources().getBoolean(R.bool.is_novisible)));
		loginConfig.setRemember(preferences.getBoolean("isRemember",
				getResources().getBoolean(R.bool.is_remember)));
		loginConfig.setFirstStart(preferences.getBoolean("isFirstStart", true));
		return loginConfig;
	}

	/**
	 * Writes each field back under the keys getLoginConfig reads, plus is_online. Each put is its
	 * own commit.
	 */
	public void saveLoginConfig(LoginConfig loginConfig) {
		SharedPreferences preferences = getActivity().getSharedPreferences(
				"eim_login_set", Context.MODE_PRIVATE);
		preferences.edit().putString("xmpp_host", loginConfig.getXmppHost())
				.commit();
		preferences.edit().putInt("xmpp_port", loginConfig.getXmppPort())
				.commit();
		preferences.edit()
				.putString("xmpp_service_name",
						loginConfig.getXmppServiceName()).commit();
		preferences.edit().putString("username", loginConfig.getUsername())
				.commit();
		preferences.edit().putString("password", loginConfig.getPassword())
				.commit();
		preferences.edit().putBoolean("isAutoLogin", loginConfig.isAutoLogin())
				.commit();
		preferences.edit().putBoolean("isNovisible", loginConfig.isNovisible())
				.commit();
		preferences.edit().putBoolean("isRemember", loginConfig.isRemember())
				.commit();
		preferences.edit().putBoolean("is_online", loginConfig.isOnline())
				.commit();
		preferences.edit()
				.putBoolean("isFirstStart", loginConfig.isFirstStart())
				.commit();
	}
	/**
	 * Callback type accepted by setListen and kept in clickListen.
	 */
	public interface Condition {
		public void clickListen(View view,int ival,String userId,String userName,String picUrl2,String nickname);
	}
	public void setListen(Condition listen) {
		clickListen = listen;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so the analytics agent can track the time this screen is visible.
		MobclickAgent.onResume(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(getActivity());
	}
}
