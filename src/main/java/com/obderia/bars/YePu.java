/*
 * Shows nearby users as a swipeable card stack loaded page by page from the "GetArounds" endpoint,
 * using filter values from GftVariable. Buttons on each card play a voice clip, toggle following,
 * open a chat, a profile or skill details. The fragment also logs into an XMPP chat server with
 * the stored phone and password, and registers the account when login reports 401 or 403.
 * Background threads post every result to one Handler, which tells the results apart by msg.what.
 * list holds all users loaded for the current search and is the base of the page count, while
 * ypAdapter.aList holds only the cards still in the stack.
 */
package com.obderia.bars;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.EasyToolForMap;
import com.obderia.needandskills.DownSkillsDetails;
import com.obderia.userinfo.DataSet;
import com.obderia.userinfo.UserInformation;
import com.obderia.userinfo.pic.ADInfo;
import com.obderia.userinfo.pic.CycleViewPager;
import com.obderia.variable.GftVariable;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import im.activity.BarChatActivity;
import im.manager.XmppConnectionManager;
import im.model.LoginConfig;
import im.service.IMChatService;
import im.service.IMSystemMsgService;
import im.service.ReConnectService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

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

public class YePu extends Fragment {
	private SQLiteDatabase database;
	private PopupWindow filtrateWindow = null;
	private PopupWindow oustomWindow = null;
	int page = 0;
	/**
	 * Sent as Limit, and also used to judge whether another page may exist: a loaded count that is
	 * a multiple of 10 means the last reply may have been full.
	 */
	int pagesize = 10;
	/**
	 * Replaced on each first-page reply and extended by each non-empty "more" reply.
	 */
	public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	String uid = "";
	String cityId = "0";
	String online = "0";
	String atention = "";
	String sex = "0";
	String lat;
	String lng;
	String passWord = "";
	String phone = "";
	String IsBlack = "";
	private YePuAdapter ypAdapter;
	AnimationDrawable rocketAnimation;
	private SharedPreferences sp;
	private Context context = null;
	private String Nickname = "";
	String user_id;
	private String marks = "";
	private String totalCharm = "";
	String picurl2;
	/**
	 * Set when a card is swiped away. It lets onAdapterAboutToEmpty tell a stack emptied by
	 * swiping from one emptied by getData's own clear.
	 */
	private Boolean blLastItem = false;
	/**
	 * Set by the chat button so that a successful IM login goes on to open the chat.
	 */
	private Boolean goTalkBl = false;

	private EditText etSerchContent = null;
	private Boolean chooseSexBl = false;
	private ArrayList<HashMap<String, Object>> temList = new ArrayList<HashMap<String, Object>>();

	private TextView tvMale;
	private TextView tvFemale;
	private RelativeLayout rlMale;
	private RelativeLayout rlFemale;
	private ImageView ivMale;
	private ImageView ivFemale;
	private TextView tvAll;
	private RelativeLayout rlAll;
	private ImageView ivAll;
	private RelativeLayout rlOnline;
	private TextView tvOnline;
	private ImageView ivOnline;
	private RelativeLayout rlArea;
	private TextView tvCity;
	private TextView tvCSFCity;

	private RelativeLayout rlOustom;
	private LinearLayout llFood;
	private LinearLayout llSing;
	private LinearLayout llArea;
	private LinearLayout llBar;
	private LinearLayout llParty;
	private LinearLayout llGo;
	private Button btSure;
	private ImageView ivLoad;
	private LinearLayout llFiltrate;

	private List<ImageView> views = new ArrayList<ImageView>();
	private List<ADInfo> infos = new ArrayList<ADInfo>();
	private CycleViewPager cycleViewPager;
	String[] advPic = new String[0];
	String city;
	/**
	 * Built by IMLogin and reused by IMRegist. IMRegist is only reached after an IMLogin attempt,
	 * so this is set by then.
	 */
	LoginConfig loginConfig;

	String userName;
	/**
	 * Chooses the activity getUserInfom2 opens. The chat button sets it to "free".
	 */
	String chatPrice;

	private SwipeFlingAdapterView flingContainer;
	private ImageView ivVoice;
	FrameLayout flCon;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_yepu, null);
		// User id, city and location come from the "userInfo" preferences; lat and lng fall back
		// to BasicString defaults.
		sp = getActivity().getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		context = getActivity();
		sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");
		city = sp.getString("CITY", "");
		lat = sp.getString("LAT", BasicString.lat);
		lng = sp.getString("LNG", BasicString.lng);
		// 获取屏幕的宽度
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// Screen size is stored in static BasicString fields where other classes can read it.
		BasicString.swidth = wm.getDefaultDisplay().getWidth();
		BasicString.sheight = wm.getDefaultDisplay().getHeight();
		flingContainer = (SwipeFlingAdapterView) view
				.findViewById(R.id.my_frame3);
		ivLoad = (ImageView) view.findViewById(R.id.my_iv_load);
		goTalkBl = false;
		flCon = (FrameLayout) view.findViewById(R.id.my_fl_con);
		// The adapter starts out sharing list, but the handler later gives aList its own copies.
		ypAdapter = new YePuAdapter(getActivity(), mListener, list);
		// Set the listener and the adapter
		flingContainer.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {
					@Override
					public void removeFirstObjectInAdapter() {
						// this is the simplest way to delete an object from the
						// Adapter (/AdapterView)
						ypAdapter.aList.remove(0);
						ypAdapter.notifyDataSetChanged();
						blLastItem = true;
					}

					@Override
					public void onLeftCardExit(Object dataObject) {
					}

					@Override
					public void onRightCardExit(Object dataObject) {
					}

					@Override
					public void onAdapterAboutToEmpty(int itemsInAdapter) {
						// Ask for more data here
						try {
							// Only an empty stack triggers a load. Example: 10 users loaded and
							// the last card swiped, so 10 % 10 == 0 and moreData asks for Page 1.
							// With 7 loaded (a short, final page), getData restarts from page 0
							// and blLastItem resets. Exceptions are swallowed.
							if (itemsInAdapter == 0) {
								if (ypAdapter.aList.size() == 0) {
									if (blLastItem && list.size() % pagesize == 0) {
										moreData();
									} else {
										if (blLastItem) {
											getData();
										}
										blLastItem = false;
									}
								} else {
									getData();
								}
							}
						} catch (Exception e) {

						}
					}

					@Override
					public void onScroll(float scrollProgressPercent) {
					}
				});
		// 后获取高度和宽度
		ViewTreeObserver vto = flCon.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// The listener removes itself so the container height is read only once, after the
				// first layout, and handed to the adapter.
				flCon.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				int height = flCon.getHeight();
				int width = flCon.getWidth();
				ypAdapter.lwHeight = height;
			}
		});

		// Optionally add an OnItemClickListener
		flingContainer
				.setOnItemClickListener(new SwipeFlingAdapterView.OnItemClickListener() {
					@Override
					public void onItemClicked(int itemPosition,
							Object dataObject, View view) {
						Map<String, Object> map = ypAdapter.aList
								.get(itemPosition);
						user_id = (String) map.get("Userid");
						String toPhone = (String) map.get("Phone");
						// phone is filled by IMandPush from "login_phone". An empty value means no
						// account is logged in, so the profile is not opened.
						if (phone.length() < 1) {
							Toast.makeText(context, "请先登录您的账号",
									Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent(context,
									UserInformation.class);
							Bundle b = new Bundle();
							b.putString("USER_ID", user_id);
							b.putString("toPhone", toPhone);
							intent.putExtras(b);
							startActivity(intent);
						}
					}
				});
		flingContainer.setAdapter(ypAdapter);
		// 即时聊天和推送
		IMandPush();
		// IMandPush runs first, so phone is set before any click or load result arrives.
		getData();
		return view;
	}

	private void IMandPush() {
		phone = sp.getString("login_phone", "");
		// IM login is tried only for a stored phone longer than 2 characters, and only once while
		// BasicString.glIMLogin stays false. The push service starts either way.
		if (phone.length() > 2) {
			if (!BasicString.glIMLogin) {
				IMLogin();
			}
		}
		Intent pushService = new Intent(context, PushConnectService.class);
		context.startService(pushService);
	}

	public void getData() {
		// Clearing the cards first empties the stack while loading. The reply arrives as what 1.
		ivLoad.setVisibility(View.VISIBLE);
		ypAdapter.aList.clear();
		ypAdapter.notifyDataSetChanged();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String urlPath = BasicString.baseUrl2 + "GetArounds";
				String returnStr = "";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("lat", lat);
				params.put("lng", lng);
				params.put("sexType", GftVariable.isSex);
				params.put("online", GftVariable.isLine);
				params.put("CityId", GftVariable.cityId);
				// The first load always asks for page 0. Later pages come from moreData.
				params.put("Page", "0");
				params.put("Limit", String.valueOf(pagesize));
				params.put("marks", GftVariable.marks);
				try {
					// On failure returnStr stays empty, but the message is still posted, so the
					// handler always runs.
					returnStr = HttpPostMethod.sendPost(urlPath, params,
							context);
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

	public void moreData() {
		ivLoad.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String urlPath = BasicString.baseUrl2 + "GetArounds";
				String returnStr = "";
				// Read on the worker thread. Example: 30 users give pageIndex 3.
				int listSize = list.size();
				// The next page: 20 users loaded with pagesize 10 asks for Page 2.
				int pageIndex = listSize / pagesize;
				// When the count is not a multiple of pagesize, no request is sent and an empty
				// string is posted as what 2.
				if (listSize % pagesize == 0) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("uid", uid);
					params.put("lat", lat);
					params.put("lng", lng);
					params.put("sexType", GftVariable.isSex);
					params.put("online", GftVariable.isLine);
					params.put("CityId", GftVariable.cityId);
					params.put("Page", String.valueOf(pageIndex));
					params.put("Limit", String.valueOf(pagesize));
					params.put("marks", GftVariable.marks);
					try {
						returnStr = HttpPostMethod.sendPost(urlPath, params,
								context);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Message msg = handler.obtainMessage();
				msg.what = 2;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}

	public void fouces() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = BasicString.baseUrl + "attention";
				HashMap<String, String> params = new HashMap<String, String>();
				// user_id and atention come from the follow click: "0" when following, "1" when
				// unfollowing.
				params.put("touid", user_id);
				params.put("IsBlack", atention);
				params.put("uid", uid);
				try {
					// If ConfigMap throws, params keeps the unconverted map and is still sent.
					params = EasyToolForMap.ConfigMap(params, true, uid);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params, context);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = 3;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}

	private void getBanner() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = BasicString.baseUrl2 + "getbannerpics";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params, context);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = 99;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Results can arrive after the fragment is detached; then getActivity is null and the
			// message is dropped.
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				// 首次获取数据
				String returnStr = msg.obj.toString();
				try {
					HashMap<String, Object> temStatusMap = JsonTool
							.parseJson(returnStr);// 状态值
					// String.valueOf lets a numeric or text status compare alike; a missing key
					// gives "null" and takes the error path.
					String status = String.valueOf(temStatusMap.get("status"));
					String error = String.valueOf(temStatusMap.get("msg"));
					if (status.equals("1")) {
						ivLoad.setVisibility(View.GONE);
						// The server's list replaces list, and the adapter gets a copy, so swipe
						// removals never shrink list or skew the page count.
						list.clear();
						list = (List<Map<String, Object>>) temStatusMap
								.get("users");
						if (!list.isEmpty()) {
							ypAdapter.aList = new ArrayList<Map<String, Object>>(
									list);
							flingContainer.setAdapter(ypAdapter);
						} else {
							// An empty result keeps the loading image visible and shows a toast.
							ivLoad.setVisibility(View.VISIBLE);
							Toast.makeText(context, "没有搜索到相关数据",
									Toast.LENGTH_SHORT).show();
						}
						ypAdapter.notifyDataSetChanged();
					} else {
						Toast.makeText(context, error, Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				String r1 = msg.obj.toString();
				try {
					HashMap<String, Object> statusMap = JsonTool.parseJson(r1);// 状态值
					String status = String.valueOf(statusMap.get("status"));
					String error = String.valueOf(statusMap.get("msg"));
					if (status.equals("1")) {
						ivLoad.setVisibility(View.GONE);
						// A "more" reply replaces the cards and is added to list, the base of the
						// page count. An empty page leaves the current cards as they are.
						List<Map<String, Object>> more = (List<Map<String, Object>>) statusMap
								.get("users");
						if (!more.isEmpty()) {
							list.addAll(more);
							ypAdapter.aList = new ArrayList<Map<String, Object>>(
									more);
							flingContainer.setAdapter(ypAdapter);
							ypAdapter.notifyDataSetChanged();
						}
					} else {
						ivLoad.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 3:
				String returnStrThree = msg.obj.toString();
				try {
					HashMap<String, Object> tetrOne = JsonTool
							.parseJson(returnStrThree);
					// Success is silent here; the card was already updated by the click.
					String status = (String) tetrOne.get("status");
					String ms = (String) tetrOne.get("msg");
					if (status.equals("1")) {

					} else {
						Toast.makeText(context, ms, Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// arg1 carries one of the IM_LOGIN_* result codes posted by IMLogin's thread.
			case IM_LOGIN:
				int resultInt = msg.arg1;
				switch (resultInt) {
				case IM_LOGIN_FAIL_BY_UNRECOVERABLE_ERROR:
					// 不可恢复的错误
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.unrecoverable_error),
							Toast.LENGTH_SHORT).show();
					break;
				case IM_LOGIN_FAIL_BY_SERVER_UNAVAILABLE:
					// 服务器无法访问
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.message_server_unavailable),
							Toast.LENGTH_SHORT).show();
					break;
				// Login refused with 401 or 403 is treated as a missing account and leads to
				// registration, which logs in again on success.
				case IM_LOGIN_USER_NOT_EXIST:
					IMRegist();
					break;
				case IM_LOGIN_SUCCESS:
					// The flag is set first so later chat clicks skip login. The config is saved
					// and the chat, reconnect and system message services are started.
					BasicString.glIMLogin = true;
					Intent intent = new Intent();
					intent.setClass(context, MainActivity.class);
					// /保存登录连接的参数值
					saveLoginConfig(loginConfig);
					// 启动后台服务
					Intent chatServer = new Intent(context,
							IMChatService.class);
					context.startService(chatServer);
					// 启动断线重连服务
					Intent reConnectService = new Intent(context,
							ReConnectService.class);
					context.startService(reConnectService);
					// 启动后台系统消息服务
					Intent imSystemMsgService = new Intent(context,IMSystemMsgService.class);
					context.startService(imSystemMsgService);
					// This continues into the chat when the login was started by the chat button.
					if (goTalkBl) {
						getUserInfom2(Nickname);
					}
					break;
				}
				break;
			case IM_REGIST:
				int resultInt2 = msg.arg1;
				switch (resultInt2) {
				// Registration success leads to a fresh login with the same stored phone and
				// password. A conflict means the login before was refused for this existing
				// account, so logging in again would only repeat it.
				case IM_REGIST_SUCCESS:
					Toast.makeText(context, "恭喜注册成功", Toast.LENGTH_SHORT).show();
					IMLogin();
					break;
				case IM_REGIST_FAIL:
					Toast.makeText(context, "恭喜注册失败", Toast.LENGTH_SHORT).show();
					break;
				case IM_REGIST_CONFLIT:
					break;
				}

				break;
			}
		}
	};

	/**
	 * 操作回调
	 */
	protected static final int IM_LOGIN = 10;
	private static final int IM_LOGIN_FAIL_BY_UNRECOVERABLE_ERROR = 5;
	private static final int IM_LOGIN_FAIL_BY_SERVER_UNAVAILABLE = 4;
	private static final int IM_LOGIN_USER_NOT_EXIST = 3;
	private static final int IM_LOGIN_SUCCESS = 0;
	protected static final int IM_REGIST = 11;
	private static final int IM_REGIST_SUCCESS = 1;
	private static final int IM_REGIST_FAIL = 0;
	private static final int IM_REGIST_CONFLIT = 2;

	/**
	 * Reads "eim_login_set" with resource defaults. Username and password default to null, and
	 * first start defaults to true.
	 */
	public LoginConfig getLoginConfig() {
		SharedPreferences pref = context.getSharedPreferences("eim_login_set",
				Context.MODE_PRIVATE);
		LoginConfig loginConfig = new LoginConfig();
		String host_app = pref.getString("xmpp_host", null);
		host_app = getResources().getString(R.string.xmpp_host);
		loginConfig.setXmppHost(pref.getString("xmpp_host",
				getResources().getString(R.string.xmpp_host)));
		loginConfig.setXmppPort(pref.getInt("xmpp_port",
				getResources().getInteger(R.integer.xmpp_port)));
		loginConfig.setUsername(pref.getString("username", null));
		loginConfig.setPassword(pref.getString("password", null));
		loginConfig.setXmppServiceName(pref.getString("xmpp_service_name",
				getResources().getString(R.string.xmpp_service_name)));
		loginConfig.setAutoLogin(pref.getBoolean("isAutoLogin",
				getResources().getBoolean(R.bool.is_autologin)));
		loginConfig.setNovisible(pref.getBoolean("isNovisible",
				getResources().getBoolean(R.bool.is_novisible)));
		loginConfig.setRemember(pref.getBoolean("isRemember",
				getResources().getBoolean(R.bool.is_remember)));
		loginConfig.setFirstStart(pref.getBoolean("isFirstStart", true));
		return loginConfig;
	}

	/**
	 * Each key is committed in its own edit. is_online is written, but getLoginConfig does not
	 * read it.
	 */
	public void saveLoginConfig(LoginConfig loginConfig) {
		SharedPreferences pref = context.getSharedPreferences("eim_login_set",
				Context.MODE_PRIVATE);
		pref.edit().putString("xmpp_host", loginConfig.getXmppHost()).commit();
		pref.edit().putInt("xmpp_port", loginConfig.getXmppPort()).commit();
		pref.edit()
				.putString("xmpp_service_name",
						loginConfig.getXmppServiceName()).commit();
		pref.edit().putString("username", loginConfig.getUsername()).commit();
		pref.edit().putString("password", loginConfig.getPassword()).commit();
		pref.edit().putBoolean("isAutoLogin", loginConfig.isAutoLogin())
				.commit();
		pref.edit().putBoolean("isNovisible", loginConfig.isNovisible())
				.commit();
		pref.edit().putBoolean("isRemember", loginConfig.isRemember()).commit();
		pref.edit().putBoolean("is_online", loginConfig.isOnline()).commit();
		pref.edit().putBoolean("isFirstStart", loginConfig.isFirstStart())
				.commit();

	}

	/**
	 * 打开与所选用户的会话界面
	 */
	private void getUserInfom2(String STName) {
		// The address is the card's Phone value plus "@bars.local". "free" opens BarChatActivity
		// and "ten" opens BuyTime; exceptions are printed.
		String IMUserName = userName;
		String toName;
		try {
			final String serviceName = "bars.local";
			toName = IMUserName + "@" + serviceName;
			Intent chat = null;
			if (chatPrice.equals("free")) {
				chat = new Intent(context, BarChatActivity.class);
			} else if (chatPrice.equals("ten")) {
				chat = new Intent(context, BuyTime.class);
			}
			chat.putExtra("to", toName);
			chat.putExtra("picurl2", picurl2);
			chat.putExtra("sex", sex);
			chat.putExtra("Nickname", STName);
			chat.putExtra("userId", user_id);
			chat.putExtra("userName", userName);
			startActivity(chat);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 登陆IM服务器连接
	 */
	private void IMLogin() {
		// Phone and password from "userInfo" override those in the stored config. init runs before
		// the thread, which then takes the connection from the manager.
		final String imPhone = sp.getString("login_phone", "");
		final String imPassword = sp.getString("login_pw", "");
		loginConfig = getLoginConfig();
		loginConfig.setPassword(imPassword);
		loginConfig.setUsername(imPhone);
		// 初始化连接管理器
		XmppConnectionManager.getInstance().init(loginConfig);
		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					XMPPConnection connection = XmppConnectionManager
							.getInstance().getConnection();
					// The steps are connect, then login, then an available presence; only then is
					// the config marked online and success posted.
					connection.connect();
					String temPhone = imPhone;
					String temPassWord = imPassword;
					connection.login(temPhone, temPassWord);
					Presence presence = new Presence(Presence.Type.available);
					connection.sendPacket(presence);
					loginConfig.setUsername(imPhone);
					loginConfig.setPassword(imPassword);
					loginConfig.setOnline(true);
					Message message = handler.obtainMessage(IM_LOGIN,
							IM_LOGIN_SUCCESS, 0);
					message.sendToTarget();

				} catch (Exception xee) {
					Message message = null;
					if (xee instanceof XMPPException) {
						XMPPException xe = (XMPPException) xee;
						final XMPPError error = xe.getXMPPError();
						// errorCode stays 0 when there is no XMPPError, which leads to the
						// server-unavailable result. Exceptions that are not XMPPException give
						// the unrecoverable result.
						int errorCode = 0;
						if (error != null) {
							errorCode = error.getCode();
						}
						if (errorCode == 401) {
							message = handler.obtainMessage(IM_LOGIN,
									IM_LOGIN_USER_NOT_EXIST, 0);
						} else if (errorCode == 403) {
							message = handler.obtainMessage(IM_LOGIN,
									IM_LOGIN_USER_NOT_EXIST, 0);
						} else {
							message = handler.obtainMessage(IM_LOGIN,
									IM_LOGIN_FAIL_BY_SERVER_UNAVAILABLE, 0);
						}
					} else {
						message = handler.obtainMessage(IM_LOGIN,
								IM_LOGIN_FAIL_BY_UNRECOVERABLE_ERROR, 0);
					}
					message.sendToTarget();
				}
			}

		}).start();

	}

	/**
	 * 注册聊天用户
	 */
	private void IMRegist() {
		// Uses the loginConfig built by the earlier IMLogin, with the same stored credentials.
		final String IMUserName = sp.getString("login_phone", "");
		final String IMPassWord = sp.getString("login_pw", "");
		loginConfig.setPassword(IMPassWord);
		loginConfig.setUsername(IMUserName);
		XmppConnectionManager connectionManager = XmppConnectionManager
				.getInstance();
		connectionManager.init(loginConfig);

		new Thread(new Runnable() {

			@Override
			public void run() {

				XMPPConnection connection = XmppConnectionManager.getInstance()
						.getConnection();
				try {
					// A failed connect is printed and reported as a failed registration.
					connection.connect();
				} catch (XMPPException e) {
					e.printStackTrace();
					handler.obtainMessage(IM_REGIST, IM_REGIST_FAIL, 0)
							.sendToTarget();
					return;
				}
				// An in-band registration IQ of type SET, sent to the service name in loginConfig.
				Registration registration = new Registration();
				registration.setType(IQ.Type.SET);
				registration.setTo(loginConfig.getXmppServiceName());
				registration.setUsername(IMUserName);
				registration.setPassword(IMPassWord);
				registration.addAttribute("android",
						"geolo_createUser_android");
				// The collector matches only IQ replies with this packet's id. It is created
				// before sending so the reply cannot be missed.
				PacketFilter filter = new AndFilter(new PacketIDFilter(
						registration.getPacketID()), new PacketTypeFilter(
						IQ.class));
				PacketCollector collector = connection
						.createPacketCollector(filter);
				connection.sendPacket(registration);
				// Waits up to Smack's reply timeout. A null result after the timeout is posted
				// with arg1 3.
				IQ result = (IQ) collector.nextResult(SmackConfiguration
						.getPacketReplyTimeout());
				// Stop queuing results
				collector.cancel();
				Message message;
				if (result == null) {
					message = handler.obtainMessage(IM_REGIST, 3, 0);
				} else if (result.getType() == IQ.Type.ERROR) {
					// A conflict is recognised by the error's text, compared ignoring case.
					if (result.getError().toString()
							.equalsIgnoreCase("conflict(409)")) {
						message = handler.obtainMessage(IM_REGIST,
								IM_REGIST_CONFLIT, 0);
					} else {

						message = handler.obtainMessage(IM_REGIST,
								IM_REGIST_FAIL, 0);
					}
				} else {
					message = handler.obtainMessage(IM_REGIST,
							IM_REGIST_SUCCESS, 0);
				}
				message.sendToTarget();
			}
		}).start();

	}

	private void playVoice(final String voiceHttp, final MediaPlayer chartMp) {

		new Thread() {

			public void run() {
				try {
					// prepare blocks, so it runs off the UI thread. If the data source or prepare
					// fails, start is still called; the player then reports an error, which ends
					// in the completion listener below.
					chartMp.setDataSource(voiceHttp);
					chartMp.prepare();
				} catch (IOException ex) {
					Logger.getLogger(BarChatActivity.class.getName()).log(
							Level.SEVERE, null, ex);
				} catch (IllegalArgumentException ex) {
					Logger.getLogger(BarChatActivity.class.getName()).log(
							Level.SEVERE, null, ex);
				} catch (IllegalStateException ex) {
					Logger.getLogger(BarChatActivity.class.getName()).log(
							Level.SEVERE, null, ex);
				}
				chartMp.start();
			}
		}.start();
		// Set on the UI thread while preparation runs. It restores the icon and stops the
		// animation held in the ivVoice and rocketAnimation fields, which point at the last
		// clicked card.
		chartMp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				ivVoice.setBackgroundResource(R.drawable.yp_voice);
				rocketAnimation.stop();
			}
		});
	}

	/**
	 * position indexes aList. The card's fields are copied into shared fields that getUserInfom2,
	 * fouces and playVoice read later.
	 */
	private YePuAdapter.MyClickListener mListener = new YePuAdapter.MyClickListener() {
		@Override
		public void myOnClick(int position, View v) {
			Intent intent = new Intent();
			Bundle b = new Bundle();
			Map<String, Object> map = ypAdapter.aList.get(position);
			user_id = (String) map.get("Userid");
			userName = (String) map.get("Phone");
			picurl2 = (String) map.get("Head_pic");
			String Nickname = (String) map.get("Nickname");
			String isLove = (String) map.get("IsLove");
			String phoneValue = (String) map.get("Phone");
			sex = (String) map.get("Sex");
			String recordIdValue = (String) map.get("recordId");
			b.putString("USER_ID", user_id);
			String videoHttp = (String) map.get("SelfMp3");
			final String charm = (String) map.get("Charming");
			TextView tvFoucesNum = (TextView) v
					.findViewById(R.id.iy_tv_fouces_number);
			ivVoice = (ImageView) v.findViewById(R.id.iy_iv_voice);
			switch (v.getId()) {
			case R.id.iy_iv_voice:
				// Paths longer than 1 character are played from SayUrl plus the path. Each click
				// creates its own MediaPlayer.
				if (videoHttp.length() > 1) {
					final MediaPlayer chartMp = new MediaPlayer();
					playVoice(BasicString.SayUrl + videoHttp, chartMp);
					ivVoice.setBackgroundResource(R.drawable.play_voice);
					rocketAnimation = (AnimationDrawable) ivVoice
							.getBackground();
					rocketAnimation.start();
				} else
					Toast.makeText(context, "no voice", Toast.LENGTH_SHORT)
							.show();
				break;
			case R.id.iy_rl_fouces:
				// IsLove "false" means not followed yet, so this click follows and adds 1.
				// Example: Charming "5" shows "6"; unfollowing turns "5" into "4".
				if (isLove.equals("false")) {
					((ImageView) v.findViewById(R.id.iy_iv_fouces))
							.setBackgroundResource(R.drawable.public_fouces_off);
					atention = "0";
					// The server may send Charming as the text "null" or as an empty string. On
					// that path the shown count and totalCharm become 1.
					if (charm.equals("null") || charm.length() <= 0) {
						totalCharm = "1";
						tvFoucesNum.setText(totalCharm);
					} else {
						int tmptot = (Integer.parseInt(charm) + 1);
						totalCharm = String.valueOf(tmptot);
						tvFoucesNum.setText(totalCharm);
					}
				} else {
					((ImageView) v.findViewById(R.id.iy_iv_fouces))
							.setBackgroundResource(R.drawable.public_fouces_on);
					atention = "1";
					// On the unfollow path a missing Charming becomes 0.
					if (charm.equals("null") || charm.length() <= 0) {
						totalCharm = "0";
					} else {
						totalCharm = String.valueOf(Integer.parseInt(charm) - 1);
					}
					tvFoucesNum.setText(totalCharm);
				}
				// The new count and the flipped IsLove are written back into the top card's map,
				// and the adapter is set again to redraw it.
				ypAdapter.aList.get(0).put("Charming", totalCharm);
				String loveValue = "true";
				// atention "0" (follow) stores IsLove "true"; "1" (unfollow) stores "false".
				if (atention.equals("0")) {
					loveValue = "true";
				} else {
					loveValue = "false";
				}
				ypAdapter.aList.get(0).put("IsLove", loveValue);
				flingContainer.setAdapter(ypAdapter);
				ypAdapter.notifyDataSetChanged();
				// The server call runs after the card is already updated.
				fouces();
				break;
			case R.id.iy_ll_chat:
				chatPrice = "free";
				// The login phone is read again because the user may have logged in after this
				// fragment was created.
				phone = sp.getString("login_phone", "");
				goTalkBl = true;
				if (phone.length() < 1) {
					Toast.makeText(context, "请先登录您的账号", Toast.LENGTH_SHORT).show();
				} else {
					if (BasicString.glIMLogin) {
						getUserInfom2(Nickname);
					} else {
						IMLogin();
					}
				}
				break;
			case R.id.iy_ll_share:
				b.putString("userId", user_id);
				intent.putExtras(b);
				intent.setClass(context, DataSet.class);
				startActivity(intent);
				break;
			case R.id.iy_ll_about_me:
				// Skills is expected as a map holding DUserSkillsId. Null or an empty string shows
				// a toast, and a failed cast is ignored.
				Object skillLen = map.get("Skills");
				if (skillLen == null || skillLen.equals("")) {
					Toast.makeText(context, "该用户未发布任何技能", Toast.LENGTH_SHORT)
							.show();
				} else {
					try {
						HashMap<String, Object> skillMap = (HashMap<String, Object>) skillLen;
						String DUserSkillsId = (String) skillMap.get("DUserSkillsId");
						Bundle bundle = new Bundle();
						bundle.putString("userId", user_id);
						bundle.putString("skillsId", DUserSkillsId);
						intent.putExtras(bundle);
						intent.setClass(context, DownSkillsDetails.class);
						startActivity(intent);
					} catch (Exception e) {

					}
				}
				break;
			default:
				break;
			}
		}
	};

}
