/*
 * Shows the user's contact list from the getcontact endpoint (type 11) in a pull-to-refresh list.
 * Rows are sorted with pinyinComparator and grouped by the first pinyin letter of each nickname,
 * and a letter side bar jumps between groups. Each request runs on its own thread and sends its
 * reply string to handler with a what code: 1 for the first load, 2 for pull-down, 3 for pull-up
 * and 4 for delete. On the main thread the handler passes replies to Json, which rebuilds or
 * extends SourceDateList and binds a new AttentionAdapter. SourceDateList and the Userid field are
 * shared by the list, both click paths, Json and fouces, so Userid must be set before fouces
 * starts.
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

public class FragmentOrderFriend extends Fragment {

	private View view;
	private TextView dialog;
	private SharedPreferences sp;
	private CharacterParser characterParser;
	private AttentionAdapter adapter;
	private PinyinComparator pinyinComparator;
	private PullToRefreshListView lv;
	private SideBar sideBar;
	private LinearLayout llNodata;
	private FrameLayout fl;
	/**
	 * Account id read from the userInfo preferences, empty if none is stored; it is sent as userid
	 * with every contact request and passed to ConfigMap on delete.
	 */
	String uid;
	String Userid;
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	/**
	 * Page index and page size sent with the first load and with pull-down; moreData works out its
	 * own page from the list size instead.
	 */
	int page = 0;
	int limit = 20;

	private List<SortModel> SourceDateList = new ArrayList<SortModel>();

	/**
	 * List size just before a load-more, written on moreData's thread and read by Json to scroll
	 * back to where the new rows start.
	 */
	int positions;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.public_pull_to_refresh, null);
		sp = getActivity().getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");
		BasicString.isFriend = "1";
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		sideBar = (SideBar) view.findViewById(R.id.friend_sidrbar);
		dialog = (TextView) view.findViewById(R.id.friend_dialog);
		llNodata = (LinearLayout) view.findViewById(R.id.friend_ll_data);
		fl = (FrameLayout) view.findViewById(R.id.friend_fl);
		sideBar.setTextView(dialog);

		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				// A result of -1 is taken to mean no row starts with that letter, and the list
				// stays where it is.
				if (position != -1) {
					ListView listView = lv.getRefreshableView();
					// The refreshable view counts the pull-to-refresh header as row 0, so adapter
					// position 3 becomes list row 4.
					listView.setSelection(position + 1);
				}

			}
		});
		// lv is assigned after the side bar listener is built; the listener only reads lv when a
		// letter is touched, by which time it is set.
		lv = (PullToRefreshListView) view
				.findViewById(R.id.friend_pull_to_refresh_listview);
		adapter = new AttentionAdapter(this.getActivity(), mListener,
				SourceDateList, getActivity());
		initPullToRefreshListView(lv, adapter);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Position 0 is the pull-to-refresh header row.
				Userid = SourceDateList.get(arg2 - 1).getUserId();
				Intent intent = new Intent();
				Bundle b = new Bundle();
				b.putString("USER_ID", Userid);
				intent.putExtras(b);

				intent.setClass(getActivity(), UserInformation.class);
				startActivity(intent);
			}
		});
		// First load: the reply comes back as what 1 and fills the list without touching the
		// refresh spinner.
		postgetcontact();
		return view;
	}

	private void postgetcontact() {
		// The post runs off the main thread; views are only touched later in handler, which runs
		// on the thread that built it.
		new Thread(new Runnable() {

			@Override
			public void run() {

				String urlPath = BasicString.baseUrl + "getcontact";
				String returnStr = "";
				HashMap<String, String> map = new HashMap<String, String>();

				map.put("userid", uid);

				map.put("type", "11");
				map.put("page", String.valueOf(page));
				map.put("limit", limit + "");

				try {
					returnStr = HttpPostMethod.sendPost(urlPath, map,
							getActivity());
				} catch (Exception e) {
					// On any failure returnStr stays empty, and the handler then skips parsing.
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
	 * Same request as postgetcontact, but tagged what 2, so the handler also closes the pull-down
	 * spinner.
	 */
	private void refreshData() {
		new Thread(new Runnable() {

			@Override
			public void run() {

				String urlPath = BasicString.baseUrl + "getcontact";
				String returnStr = "";
				HashMap<String, String> map = new HashMap<String, String>();

				map.put("userid", uid);

				map.put("type", "11");
				map.put("page", "page");
				map.put("page", String.valueOf(page));
				map.put("limit", limit + "");

				try {
					returnStr = HttpPostMethod.sendPost(urlPath, map,
							getActivity());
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

	private void moreData() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				String urlPath = BasicString.baseUrl + "getcontact";
				// Example with limit 20: 40 rows give page 2, the next page. 45 rows mean the last
				// page was short, so no request is made and the empty reply only closes the
				// spinner.
				positions = SourceDateList.size();
				int i = positions / limit;
				String returnStr = "";
				if (positions % limit == 0) {

					HashMap<String, String> map = new HashMap<String, String>();

					map.put("userid", uid);

					map.put("type", "11");
					map.put("page", String.valueOf(i));
					map.put("limit", limit + "");

					try {
						returnStr = HttpPostMethod.sendPost(urlPath, map,
								getActivity());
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
	 * The no-argument Handler binds to the looper of the thread that creates the fragment, and
	 * Json and all view updates run there.
	 */
	Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			// There is no spinner to close here, because the first load is not started by a pull.
			case 1:
				String returnStr1 = msg.obj.toString();
				if (!returnStr1.equals("")) {
					Json(returnStr1, "1");
				}
				break;
			// Pull-down reply: Json with "2" clears the list before parsing; a failed post (an
			// empty string) leaves it as it was, and the refresh spinner is closed either way.
			case 2:
				String returnStr2 = msg.obj.toString();
				if (!returnStr2.equals("")) {
					Json(returnStr2, "2");
				}
				lv.onRefreshComplete();
				break;
			// Pull-up reply: Json with "3" appends to the list. An empty string, including the
			// no-request case from moreData, just closes the spinner.
			case 3:
				String returnStr3 = msg.obj.toString();
				if (!returnStr3.equals("")) {
					Json(returnStr3, "3");
				}
				lv.onRefreshComplete();
				break;
			// Delete reply: on status "1" a toast is shown and the list is reloaded through
			// postgetcontact, which clears and refills it. Any other status or a parse error shows
			// nothing.
			case 4:
				String returnStr4 = msg.obj.toString();
				try {
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnStr4);
					String mystring1 = String.valueOf(dataMap
							.get("status"));
					String msgstrings = (String) dataMap.get("msg");
					if (mystring1.equals("1")) {
						Toast.makeText(getActivity(), "删除成功",
								Toast.LENGTH_SHORT).show();
						postgetcontact();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	/**
	 * Handles taps inside AttentionAdapter rows. Here position is an index into SourceDateList
	 * with no header offset, unlike the list's own item click.
	 */
	private AttentionAdapter.MyClickListener mListener = new AttentionAdapter.MyClickListener() {

		@Override
		public void myOnClick(int position, View v) {
			Userid = SourceDateList.get(position).getUserId();
			switch (v.getId()) {
			case R.id.firend_ll_content:
				Intent intent = new Intent();

				intent.putExtra("USER_ID", Userid);
				intent.setClass(getActivity(), UserInformation.class);
				startActivity(intent);

				break;
			// Unfollow uses the Userid set just above, which is read later on fouces's thread.
			case R.id.iab_ll_delete:
				fouces();

				break;

			}

		}
	};

	/** 取消关注 */
	public void fouces() {
		// Posts Userid to DelOrderFrend after passing params through ConfigMap with uid. If
		// ConfigMap throws, the plain params are still sent, and the reply goes to handler as what
		// 4.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = BasicString.baseUrl + "DelOrderFrend";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("Userid", Userid);
				try {
					params = EasyToolForMap.ConfigMap(params, true, uid);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params,
							getActivity());
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = 4;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * Parses a getcontact reply into SortModel rows; num "1" or "2" replaces the list and "3"
	 * appends. A status other than "1", or an empty data list, shows the no-data view only when
	 * not appending, so a short last page leaves existing rows visible. Any exception is printed
	 * and stops parsing midway.
	 */
	public void Json(String returnStr, String num) {
		try {
			if (num.equals("3")) {

			} else {
				// The clear happens before parsing, so a reply that fails to parse leaves the list
				// empty.
				SourceDateList.clear();
			}
			HashMap<String, Object> dataMap = JsonTool.parseJson(returnStr);
			String mystring1 = String.valueOf(dataMap.get("status"));
			list = (List<Map<String, Object>>) dataMap.get("data");
			String msgstrings = String.valueOf(dataMap.get("msg"));
			if (mystring1.equals("1")) {

				if (list.size() > 0) {
					sideBar.setVisibility(View.VISIBLE);
					Map<String, String> dataMap1 = new HashMap<String, String>();
					for (int i = 0; i < list.size(); i++) {
						Map<String, Object> mapList = list.get(i);
						// Writes the shared Userid field, which holds the last row's id after the
						// loop until a click sets it again.
						Userid = (String) mapList.get("Userid");
						String picurl = (String) mapList.get("Head_pic");

						String signture = (String) mapList
								.get("UserTalkContent");
						// String.valueOf turns a missing birthday into "null", which is four
						// characters long and so takes the age "0" branch.
						String birthday = String.valueOf(mapList
								.get("Birtyday"));
						String sex = (String) mapList.get("Sex");
						String age = "";
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						if (birthday.length() > 5) {
							Calendar cal = Calendar.getInstance();
							long timeInMillis = cal.getTimeInMillis();
							Date date;
							try {

								date = sdf.parse((String) birthday.subSequence(
										0, 10));
								// Counts whole years as elapsed milliseconds divided into 365-day
								// years, so 7300 days give 20. Under one year or a future date
								// gives 0, which is stored as an empty age; a parse failure also
								// leaves the age empty.
								long between = (timeInMillis - date.getTime())
										/ 1000 / 60 / 60 / 24 / 365;
								if (between > 0) {
									age = String.valueOf(between);
								} else {
									age = "";
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						} else {
							age = "0";
						}

						String nickName = (String) mapList.get("Nickname");
						String pyLetter = getPy(nickName);
						SortModel sortModel = new SortModel();

						sortModel.setUserId(Userid);
						sortModel.setSortLetters(pyLetter);
						sortModel.setName(nickName);
						sortModel.setHead(picurl);
						sortModel.setSex(sex);
						sortModel.setAge(age);
						sortModel.setSignture(signture);
						SourceDateList.add(sortModel);
					}
					// The whole list is re-sorted, so on load-more the new rows are merged in by
					// letter rather than added at the end.
					Collections.sort(SourceDateList, pinyinComparator);

					// A fresh adapter over the same SourceDateList replaces the old one and keeps
					// mListener.
					adapter = new AttentionAdapter(getActivity(), mListener,
							SourceDateList, getActivity());
					lv.setAdapter(adapter);
					if (num.equals("3")) {
						ListView listView = lv.getRefreshableView();
						// positions is the old row count; with the header at row 0, 20 old rows
						// select row 20, which is the last old entry.
						listView.setSelection(positions);
						listView.getSelectedItemPosition();
						adapter.notifyDataSetChanged();
					}

				} else {

					// An empty page on load-more changes nothing on screen.
					if (num.equals("3")) {
					} else {
						sideBar.setVisibility(View.GONE);
						llNodata.setVisibility(View.VISIBLE);
						fl.setVisibility(View.GONE);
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

	/**
	 * Returns the upper-cased first letter of the nickname's spelling from characterParser if it
	 * is A to Z, otherwise "#". The text "null" and the empty name also give "#". A spelling
	 * starting with "zh" gives "Z", and a leading digit gives "#".
	 */
	private String getPy(String name) {

		String pinyin;
		if (!name.equals("null") && name.length() > 0) {

			String sortString = characterParser.getSelling(name).substring(0, 1)
					.toUpperCase();
			if (sortString.matches("[A-Z]")) {
				pinyin = sortString.toUpperCase();
			} else {
				pinyin = "#";
			}
		} else {
			pinyin = "#";
		}
		return pinyin;
	}

	private void initPullToRefreshListView(
			final PullToRefreshListView rtflv, final AttentionAdapter adapter) {
		// BOTH enables pull-down, which goes to refreshData, and pull-up, which goes to moreData.
		rtflv.setMode(PullToRefreshBase.Mode.BOTH);
		rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv));

		rtflv.setAdapter(adapter);
	}

	class MyOnRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<ListView> {
		private PullToRefreshListView mPtflv;

		public MyOnRefreshListener2(PullToRefreshListView ptflv) {
			mPtflv = ptflv;
		}

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// The last-updated label shows the current date and time in abbreviated form.
			String label = DateUtils.formatDateTime(getActivity()
					.getApplicationContext(), System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			refreshData();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			String label = DateUtils.formatDateTime(getActivity()
					.getApplicationContext(), System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			// Loads the next page and appends it, or only closes the spinner when the list size is
			// not a multiple of limit.
			moreData();
		}

	}

	/**
	 * Starts the analytics session for this screen; onPause ends it.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(getActivity());
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(getActivity());
	}
}
