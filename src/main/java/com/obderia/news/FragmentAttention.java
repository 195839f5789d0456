/*
 * Shows the user's followed contacts, requested from the server's "getcontact" endpoint with type
 * 1, as a pull-to-refresh list that is sorted and indexed by the first pinyin letter of each
 * nickname. Requests run on short-lived background threads that post the raw reply to handler
 * under a message code: 1 for the first load, 2 for pull-down refresh, 3 for pull-up paging, and 4
 * for the reply to the attention call made from a row's delete button. Json turns a reply into
 * SortModel rows in SourceDateList, sorts them and binds a new adapter. Userid is shared state:
 * row clicks set it, fouces sends it and Json overwrites it while parsing.
 */
package com.obderia.news;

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
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.EasyToolForMap;
import com.obderia.my.AttentionAdapter;
import com.obderia.sort.CharacterParser;
import com.obderia.sort.PinyinComparator;
import com.obderia.sort.SideBar;
import com.obderia.sort.SortModel;
import com.obderia.userinfo.UserInformation;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentAttention extends Fragment{
	private View view;
	private PullToRefreshListView lv;
	private AttentionAdapter adapter;
	private TextView dialog;
	private SideBar sideBar;
	private CharacterParser characterParser;
	private PinyinComparator pinyinComparator;
	private FrameLayout fl;
	private LinearLayout llNodata;
	private SharedPreferences sp;
	String Userid;
	String uid;
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Never changed: the first load and a refresh ask for this page; moreData asks for the next one.
	 */
	int page = 0;
	/**
	 * Page size sent with refresh and load-more; moreData also uses it to work out which page
	 * comes next.
	 */
	int limit = 20;
	/**
	 * Row count that moreData takes just before it asks for more; in mode 3 Json scrolls to this
	 * index once the extra rows are in.
	 */
	int positions;
	/**
	 * Backing list passed to every AttentionAdapter built here, so clearing it or adding to it
	 * changes what the list shows once the adapter is notified.
	 */
	private List<SortModel> SourceDateList = new ArrayList<SortModel>();
	
		public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
			view = inflater.inflate(R.layout.public_pull_to_refresh, null);
			sp = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
			uid = sp.getString("UID", "") ;
			// Sets a shared static flag; nothing in this file reads it.
			BasicString.isFriend = "2";
			//汉字转换成拼音的类
			characterParser = CharacterParser.getInstance();
			//根据拼音来排列ListView里面的数据类
			pinyinComparator = new PinyinComparator();
			//获取控件
			sideBar = (SideBar) view.findViewById(R.id.friend_sidrbar);
			dialog = (TextView) view.findViewById(R.id.friend_dialog);
			llNodata = (LinearLayout) view.findViewById(R.id.friend_ll_data);
			fl = (FrameLayout) view.findViewById(R.id.friend_fl);
			sideBar.setTextView(dialog);
			sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
				@Override
				public void onTouchingLetterChanged(String s) {
					// A result of -1 means no row is found for that letter; the +1 skips the
					// pull-to-refresh header row.
					int position = adapter.getPositionForSection(s.charAt(0));
					if(position != -1){
						ListView listView  =  lv.getRefreshableView();
						listView.setSelection(position + 1);
					}
				}
			});
			lv = (PullToRefreshListView) view.findViewById(R.id.friend_pull_to_refresh_listview);
			adapter = new AttentionAdapter(getActivity(), mListener, SourceDateList, getActivity());
			initPullToRefreshListView(lv, adapter);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position,
						long arg3) {
					// Position 0 is the pull-to-refresh header row.
					Userid = SourceDateList.get(position - 1).getUserId();

					//传用户ID到UserInformation
					Bundle b = new Bundle();
					Intent intent = new Intent();
					b.putString("USER_ID", Userid);
					intent.putExtras(b);
					intent.setClass(getActivity(), UserInformation.class);
					startActivity(intent);
				}
			});
			// The first load goes through handler code 1, which replaces the list without touching
			// the refresh indicator.
			postgetcontact();//获取信息
			return view;
			
		}
	//向服务器请求关注用户
		private void postgetcontact() {
			new Thread(new Runnable() {
				private String returnStr ;
					@Override
					public void run() {
						String urlPath = BasicString.baseUrl + "getcontact";
						returnStr = "";
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("userid", uid);
						map.put("type", "1");
						map.put("page", String.valueOf(page));
						try {
							// If the post fails, returnStr stays empty, and that empty string is
							// still sent to the handler.
							returnStr = HttpPostMethod.sendPost(urlPath, map, getActivity());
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
		//adapter监听器
		private AttentionAdapter.MyClickListener mListener = new AttentionAdapter.MyClickListener() {
			@Override
			public void myOnClick(int position, View v) {
				// Here position is used directly as an index into SourceDateList, with no header
				// offset, unlike the item click listener.
				Userid = SourceDateList.get(position).getUserId();
				switch (v.getId()) {
				// fouces reads Userid on its own thread, so it sends the value set just above.
				case R.id.iab_ll_delete:
					//删除好友
					fouces();
					break;
				case R.id.firend_ll_content:
					//进入个人信息界面
					Intent intent = new Intent();
					intent.putExtra("USER_ID", Userid);
					intent.setClass(getActivity(), UserInformation.class);
					startActivity(intent);
					break;
				default:
					break;
				}
			}
		};
		/**
		 * Created with the fragment, so messages from the worker threads are handled one at a
		 * time, in order, on the thread that built it, and the UI work below runs there.
		 */
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					String returnStr = msg.obj.toString();
					Json(returnStr,"1");
					break;
				case 2:
					//下拉刷新返回的方法
					String returnRefresh = msg.obj.toString();
					Json(returnRefresh,"2");
					lv.onRefreshComplete();
					break;
				case 3:
					//上拉加载返回的方法
					String returnLoadMore = msg.obj.toString();
					// moreData sends an empty string when it skipped the request, so an empty
					// reply only ends the loading indicator.
					if (!returnLoadMore.equals("")) {
						Json(returnLoadMore,"3");
					}
					lv.onRefreshComplete();
					break;
				case 4:
					String returnFouces = msg.obj.toString();
					try {
						Map<String, Object> map = new HashMap<String, Object>();
						map = JsonTool.parseJson(returnFouces);
						String status = String.valueOf(map.get("status"));
						String msgs = (String) map.get("msg");
						// On success the whole list is loaded again through code 1; any other
						// status shows nothing.
						if (status.equals("1")) {
							Toast.makeText(getActivity(), "添加成功", Toast.LENGTH_SHORT).show();
							postgetcontact();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				
			}
		};
	//取消关注
		public void fouces() {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					String url = BasicString.baseUrl+"attention";
					HashMap<String, String> params=new HashMap<String, String>();
					
					params.put("touid", Userid);
					params.put("IsBlack", "0");
					params.put("uid", uid);
					try {
						// ConfigMap receives the filled map and its result replaces it; if it
						// throws, the unchanged params are still sent.
						params=EasyToolForMap.ConfigMap(params, true,uid);
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					String returnStr = "";
					try {
							returnStr = HttpPostMethod.sendPost(url, params, getActivity());
					} catch (Exception e) {
						e.printStackTrace();
					}
					Message msg=handler.obtainMessage();
					msg.what=4;
					msg.obj=returnStr;
					msg.sendToTarget();
				}
			}).start();
			
		}  
		//解析json{{},{},{}}
		public void Json(String returnStr,String num) {
			try {
				Map<String, Object> map = new HashMap<String, Object>();
				map = JsonTool.parseJson(returnStr);
				// Modes 1 and 2 replace the list; mode 3 appends to it. It is cleared once the
				// reply parses, so a failed refresh keeps the rows.
				if (!num.equals("3")) {
					SourceDateList.clear();
					adapter.notifyDataSetChanged();
				}
				String status = String.valueOf(map.get("status"));
				list = (List<Map<String, Object>>) map.get("interests");
				String msg = String.valueOf(map.get("msg"));
				if (status.equals("1")) {
					if (list.size()>0) {
						sideBar.setVisibility(View.VISIBLE);
						Map<String, Object> mapList = new HashMap<String, Object>();
						for (int i = 0; i < list.size(); i++) {
							mapList = list.get(i);
							Userid = (String) mapList.get("Userid");
							String picurl = (String) mapList.get("Head_pic");
							String signture = (String) mapList.get("UserTalkContent");
							String birthday = String.valueOf(mapList.get("Birtyday"));
							String sex = (String) mapList.get("Sex");
							// Age is counted in whole 365-day years from now back to the date in
							// the first ten characters. For example, "1990-05-20 08:00" is parsed
							// as 1990-05-20. A result of 0 or less gives an empty age. A value of
							// five characters or fewer, such as the "null" that String.valueOf
							// gives for a missing field, gives "0".
							String age = "";
							SimpleDateFormat formatter = new SimpleDateFormat(
									"yyyy-MM-dd");
							// 根据生日计算年龄
							if ((birthday.length() > 5)) {
								Calendar cal = Calendar.getInstance();
								long l = cal.getTimeInMillis();
								try {
									Date date = formatter.parse((String) birthday
											.subSequence(0, 10));
									// Milliseconds become days, which are then divided by 365 with
									// leap days ignored, so the age can be off by a day near a
									// birthday.
									long c = (l - date.getTime()) / 1000 / 60 / 60 / 24 / 365;
									if (c > 0) {
										age = String.valueOf(c);
									} else {
										age ="";
									}
								} catch (ParseException e) {
									e.printStackTrace();
								}
							} else {
								age = "0";
							}
							String nickName = (String) mapList.get("Nickname");
							String pyLetter = getPy(nickName);
							SortModel sortModel=new SortModel();
							sortModel.setUserId(Userid);
							sortModel.setSortLetters(pyLetter);
							sortModel.setName(nickName);
							sortModel.setHead(picurl);
							sortModel.setSex(sex);
							sortModel.setAge(age);
							sortModel.setSignture(signture);
							//添加到SortModel列表
							SourceDateList.add(sortModel);
						}
						// Sorting runs over the whole list, so in mode 3 the new rows are merged
						// among the old ones rather than left at the end.
						Collections.sort(SourceDateList, pinyinComparator);
						// A new adapter on the same SourceDateList is bound each time. This also
						// updates the field the side bar uses to find letter positions.
						adapter = new AttentionAdapter(getActivity(), mListener,SourceDateList,getActivity());
						lv.setAdapter(adapter);
						if (num.equals("3")) {
							ListView listView = lv.getRefreshableView();
							// Jumps to the index equal to the old row count; since the header
							// takes index 0, this shows the row at data index positions - 1.
							listView.setSelection(positions);
							listView.getSelectedItemPosition();
							adapter.notifyDataSetChanged();
						}
					}else {
						// An empty page while loading more leaves the current rows and views
						// alone. On the first load or a refresh, the no-data view replaces the
						// list and the side bar.
						if (!num.equals("3")) {
							llNodata.setVisibility(View.VISIBLE);
							fl.setVisibility(View.GONE);
							sideBar.setVisibility(View.GONE);
						}
					}
				} else if (!num.equals("3")) {
					llNodata.setVisibility(View.VISIBLE);
					fl.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		//汉字转换成拼音，索引排序
		private String getPy(String name) {
			String pinyin = "";
			// "null" is matched as text, so a nickname that arrives as that string sorts under "#"
			// like an empty one.
			if (name.equals("null") || name.length()<1) {
				pinyin="#";
			}else {
				// Only the first pinyin character counts; anything other than A-Z after
				// upper-casing files the row under "#".
				String sortString = characterParser.getSelling(name).substring(0, 1).toUpperCase();
				// 正则表达式，判断首字母是否是英文字母
				if (sortString.matches("[A-Z]")) {
					pinyin=sortString.toUpperCase();
				} else {
					pinyin = "#";
				}
			}
			return pinyin;
		}
		/**
		 * @param rtflv
		 *            下拉刷新控件
		 * @param pullToRefreshAdapter
		 *            列表适配器
		 */
		private void initPullToRefreshListView(PullToRefreshListView rtflv,
				AttentionAdapter pullToRefreshAdapter) {
			// BOTH turns on pull-down, which calls refreshData, and pull-up, which calls moreData,
			// through MyOnRefreshListener2.
			rtflv.setMode(PullToRefreshBase.Mode.BOTH);
			rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv));
			rtflv.setAdapter(pullToRefreshAdapter);
		}
		class MyOnRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<ListView>{
			private PullToRefreshListView mPtflv;
			public MyOnRefreshListener2(PullToRefreshListView ptflv) {
				mPtflv = ptflv;
			}
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Sets the last-updated label to the current date and time, abbreviated, before
				// the reload starts.
				String label = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(), 
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// 更新显示的label
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				refreshData();
			}
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(), 
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// 更新显示的label
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				moreData();
			}
		}
		private void refreshData() {
			new Thread(new Runnable() {
				private String returnStr ;
					@Override
					public void run() {
						String urlPath = BasicString.baseUrl + "getcontact";
						returnStr = "";
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("userid", uid);
						map.put("type", "1");
						map.put("page", String.valueOf(page));
						// Like postgetcontact, but it adds limit and uses handler code 2, so Json
						// replaces the rows and the refresh indicator is closed.
						map.put("limit", limit+"");
						try {
							returnStr = HttpPostMethod.sendPost(urlPath, map, getActivity());
						} catch (Exception e) {
							e.printStackTrace();
						}
						//向handler发送数据，在handler的handleMessage方法里回调
						Message msg = handler.obtainMessage();
						msg.what = 2;
						msg.obj = returnStr;
						msg.sendToTarget();
					}
			}).start();
		}
		private void moreData() {
			new Thread(new Runnable() {
				private String returnStr ;
					@Override
					public void run() {
						String urlPath = BasicString.baseUrl + "getcontact";
						positions = SourceDateList.size();
						// Pages are zero-based, and a new page is asked for only when the last one
						// came back full. With limit 20, 40 rows asks for page 2, 35 rows skips
						// the request, and 0 rows asks for page 0.
						int toatlpages = positions/limit;
						returnStr = "";
						if ( positions%limit==0) {
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("userid", uid);
							map.put("type", "1");
							map.put("page", String.valueOf(toatlpages));
							map.put("limit", limit+"");
							try {
								returnStr = HttpPostMethod.sendPost(urlPath, map, getActivity());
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
		@Override
		public void onResume() {
			super.onResume();
			// Umeng analytics page tracking, paired with the call in onPause.
			MobclickAgent.onResume(getActivity());
		}
		@Override
		public void onPause() {
			super.onPause();
			MobclickAgent.onPause(getActivity());
		}
}
