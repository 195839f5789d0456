/*
 * Shows the signed-in user's type-1 contacts from the getcontact endpoint as a pinyin-sorted list.
 * It has a letter side bar, pull-down refresh, pull-up paging and an unfollow action. Each network
 * call runs on its own thread and posts the raw response to handler with a code: 1 for a plain
 * load, 2 for refresh, 3 for load-more and 4 for unfollow. All parsing and view changes therefore
 * happen on the main thread. Json turns a response into SortModel rows in SourceDateList, sorts
 * them and installs a fresh AttentionAdapter. A successful unfollow reloads the list, and every
 * resume reloads it too.
 */
package com.obderia.my;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.obderia.sort.CharacterParser;
import com.obderia.sort.PinyinComparator;
import com.obderia.sort.SideBar;
import com.obderia.sort.SortModel;
import com.obderia.userinfo.UserInformation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttentionMe extends BaseActivity{
	private SharedPreferences sp;
	private PullToRefreshListView lv;
	/**
	 * Userid is shared state. The click handlers set it to the tapped row's user before opening a
	 * profile or calling fouces. The parsing loop in Json also overwrites it with each row it
	 * reads.
	 */
	String uid,Userid;
	List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private SideBar sideBar;
	private TextView dialog;
	private AttentionAdapter adapter;
	
	private LinearLayout llNodata;
	private FrameLayout fl;
	/**
	 * Row count taken by moreData before a load-more request; Json scrolls to it once the new rows
	 * are merged.
	 */
	int positions;
	/**
	 * page is sent by the first-load and refresh requests, while load-more computes its own page
	 * number from the row count. limit is the page size and the unit of the full-page test in
	 * moreData.
	 */
	int page = 0,limit = 20;
	
	/** 汉字转换成拼音的类 */
    private CharacterParser characterParser;
    
    /** 根据拼音来排列ListView里面的数据类 */
    private PinyinComparator pinyinComparator;
    /**
     * Backing list shared with the adapter. Each successful response either replaces or extends
     * it, and it is then re-sorted by pinyin.
     */
    private List<SortModel> SourceDateList = new ArrayList<SortModel>();
	@Override
	protected void findViewById() {
		setContentView(R.layout.public_pull_to_refresh);
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		 uid = sp.getString("UID", "");

		// The shared isFriend flag is set to "2" here and again on each resume.
		BasicString.isFriend = "2";
		 characterParser = CharacterParser.getInstance();
		 pinyinComparator = new PinyinComparator();
		//点击ab26字母
		sideBar = (SideBar) findViewById(R.id.friend_sidrbar);
		dialog = (TextView) findViewById(R.id.friend_dialog);
		fl = (FrameLayout) findViewById(R.id.friend_fl);
		llNodata = (LinearLayout) findViewById(R.id.friend_ll_data);
		sideBar.setTextView(dialog);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// A result of -1 means no row starts with the touched letter, so the list stays
				// where it is.
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					ListView listView = lv.getRefreshableView();
					// Offset by one, as the item click handler subtracts one, because the
					// pull-to-refresh list's header takes the first slot of the inner ListView.
					listView.setSelection(position + 1);
				}

			}
		});
		
		//下拉刷新
		lv = (PullToRefreshListView) findViewById(R.id.friend_pull_to_refresh_listview);
		adapter = new AttentionAdapter(this, mListener,SourceDateList,this);
		initPullToRefreshListView(lv,adapter);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> list, View view,
					int position, long id) {
				// List positions are one past the data index because of that header row.
				Userid = SourceDateList.get(position - 1).getUserId();
				Bundle bundle = new Bundle();
				bundle.putString("USER_ID", Userid);
				openActivity(UserInformation.class, bundle);
			}
		});
		
	}

	/**
	 * Positions from the adapter callback are data indices, so no header offset is subtracted
	 * here. The delete view unfollows the tapped user, and the content view opens that user's
	 * profile.
	 */
	private AttentionAdapter.MyClickListener mListener = new AttentionAdapter.MyClickListener() {
		@Override
		public void myOnClick(int position, View v) {
			Userid = SourceDateList.get(position).getUserId();
			switch (v.getId()) {
			case R.id.iab_ll_delete:
				fouces();
				break;
			case R.id.firend_ll_content:
				Bundle bundle = new Bundle();
				bundle.putString("USER_ID", Userid);
				openActivity(UserInformation.class, bundle);
				break;
			default:
				break;
			}
		}
	};

	Handler handler = new Handler() {
		HashMap<String, Object> dataMap;
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String returnStr = msg.obj.toString();
				Json(returnStr,"1");
				break;
			case 2:
				String listStr = msg.obj.toString();
				Json(listStr,"2");
				// Only the gesture-driven loads (codes 2 and 3) end the pull-to-refresh animation;
				// code 1 comes from the first load or a resume.
				lv.onRefreshComplete();
				break;
			case 3:
				String moreStr = msg.obj.toString();
				// An empty string means moreData skipped the request because the last page was
				// short, or the request threw. Either way the current rows stay untouched.
				if (!moreStr.equals("")) {
					Json(moreStr,"3");
				}
				lv.onRefreshComplete();

				break;
			case 4:
				String rString = msg.obj.toString();
				try {
					dataMap = JsonTool.parseJson(rString);
					String status = String.valueOf(dataMap.get("status"));
					String r = (String) dataMap.get("msg");
					// On success the whole list is fetched again so the unfollowed user
					// disappears; otherwise the server's msg is shown.
					if (status.equals("1")) {
						postgetcontact();
						
					}else {
						
						disPlay(r);
						
					}
				} catch (Exception e) {
					e.printStackTrace();
					
				}
				break;

			default:
				break;
			}
		}
	};
	// 联系人列表
	private void postgetcontact() {
		// The response is posted with code 1 even when the request throws, in which case obj is an
		// empty string.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String urlPath = BasicString.baseUrl + "getcontact";
				String returnStr = "";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("userid", uid);
				params.put("type", "1");
				params.put("page", String.valueOf(page));
				params.put("limit", ""+limit);
				try {
					returnStr = HttpPostMethod.sendPost(urlPath, params,AttentionMe.this);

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
	// 联系人列表下拉刷新
	private void refreshData(){
		// Same request as postgetcontact, but tagged with code 2 so the handler also stops the
		// refresh indicator.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String urlPath = BasicString.baseUrl + "getcontact";
				String returnStr = "";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("userid", uid);
				params.put("type", "1");
				params.put("page", String.valueOf(page));
				params.put("limit", ""+limit);
				try {
					returnStr = HttpPostMethod.sendPost(urlPath, params,AttentionMe.this);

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
	// 上拉加载
	private void moreData(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				String urlPath = BasicString.baseUrl + "getcontact";
				positions = SourceDateList.size();
				int pageCount = positions / limit;
				String returnStr = "";
				// 只有当前条数是整页时才请求更多
				if (positions % limit == 0) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("userid", uid);
					params.put("type", "1");
					params.put("page", String.valueOf(pageCount));
					params.put("limit", ""+limit);
					try {
						returnStr = HttpPostMethod.sendPost(urlPath, params,AttentionMe.this);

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
	// 取关
	public void fouces(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = BasicString.baseUrl + "attention";
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("touid", Userid);
				params.put("IsBlack", "0");
				params.put("uid", uid);
				try {
					// If ConfigMap throws, the three parameters above are posted as they are.
					params = EasyToolForMap.ConfigMap(params, true, uid);
				} catch (Exception e1) {
					e1.printStackTrace();
				}


				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params,AttentionMe.this);

				} catch (Exception e) {
					e.printStackTrace();

				}
				Message msg = handler.obtainMessage();
				msg.obj = returnStr;
				msg.what = 4;
				msg.sendToTarget();
			}
		}).start();
		
	}
	
	/**
	 * Used by Json to read the first ten characters of a birthday as year-month-day.
	 */
	SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	
	public void Json(String r,String num){
		try {
			HashMap<String, Object> dataMap = JsonTool.parseJson(r);
			if (!num.equals("3")) {	// 不是加载更多时先清空
				SourceDateList.clear();
			}
			String status = String.valueOf(dataMap.get("status"));
			list = (List<Map<String, Object>>) dataMap.get("interests");
			String msg = String.valueOf(dataMap.get("msg"));
			if (status.equals("1")) {
				if (list.size() > 0) {
					sideBar.setVisibility(View.VISIBLE);
					llNodata.setVisibility(View.GONE);
					fl.setVisibility(View.VISIBLE);
					Map<String, Object> map = new HashMap<String, Object>();
					for (int i = 0; i < list.size(); i++) {
						Map<String, Object> mapList = list.get(i);
						Userid = (String) mapList.get("Userid");
						String headPic = (String) mapList.get("Head_pic");
						String signTure = (String) mapList.get("UserTalkContent");
						// String.valueOf turns a missing birthday into "null". Its length of 4
						// falls into the branch that sets age to "0".
						String birthday =String.valueOf(mapList.get("Birtyday"));
						String sex = (String) mapList.get("Sex");
						String age = "";
						if (birthday.length() > 5) {
							long time = Calendar.getInstance().getTimeInMillis();
							try {
								// Age in whole years: elapsed milliseconds are divided down to
								// days and then by 365, ignoring leap days. For example, 7300
								// elapsed days give 20, and a result of 0 or less leaves age
								// empty.
								long t = (time - format.parse((String) birthday
										.subSequence(0, 10)).getTime()) / 1000 / 60 / 60 / 24 / 365;
								if (t > 0) {
									age = String.valueOf(t);
								} else {
									age = "";
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						} else {
							age = "0";
						}
						String name = (String) mapList.get("Nickname");
						String pinyin = getPy(name);
						
						SortModel sortModel = new SortModel();
                        sortModel.setUserId(Userid);
                        sortModel.setSortLetters(pinyin);
                        sortModel.setName(name);
                        sortModel.setHead(headPic);
                        sortModel.setSex(sex);
                        sortModel.setAge(age);
                        sortModel.setSignture(signTure);
						SourceDateList.add(sortModel);
						
					}
					// Sorting runs over the merged list, so rows added by a load-more are placed
					// by initial letter among the older ones rather than at the end.
					Collections.sort(SourceDateList, pinyinComparator);
					// A new adapter is built for every response and set on the list.
					adapter = new AttentionAdapter(this, mListener,SourceDateList,this);
					lv.setAdapter(adapter);
					if (num.equals("3")) {
						ListView listView = lv.getRefreshableView();
						// For load-more the list moves to the old row count, so the view lands
						// near where the user was before the adapter was replaced.
						listView.setSelection(positions);
						adapter.notifyDataSetChanged();
					}
				} else {if (!num.equals("3")) {
					llNodata.setVisibility(View.VISIBLE);
					fl.setVisibility(View.GONE);
				}
				}
			} else if (!num.equals("3")) {
				sideBar.setVisibility(View.GONE);
				llNodata.setVisibility(View.VISIBLE);
				fl.setVisibility(View.GONE);
			}
			
		} catch (Exception e) {
			// On a parse or cast failure, any rows already cleared or added are kept and the
			// adapter is told to redraw.
			e.printStackTrace();
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Returns the uppercase first letter of the name's pinyin. It returns "#" when that letter is
	 * not A to Z, when the name is empty, or when the server sent the text "null". For example,
	 * pinyin starting with "z" yields "Z", and a name starting with a digit yields "#".
	 */
	private String getPy(String name){
        String pinyin;
        if (!(name.equals("null")) && name.length() > 0) {
            String pinyinName = characterParser.getSelling(name);
            String sortString = pinyinName.substring(0, 1).toUpperCase();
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
	
	private void initPullToRefreshListView(PullToRefreshListView rtflv,
			AttentionAdapter adapter) {
		// BOTH enables the pull-down gesture, which runs refreshData, and the pull-up gesture,
		// which runs moreData.
		rtflv.setMode(PullToRefreshBase.Mode.BOTH);
		rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv));
		rtflv.setAdapter(adapter);
	}
	/**
	 * Each gesture stamps the current time on the loading label and then starts the matching
	 * request.
	 */
	class MyOnRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<ListView> {
		private PullToRefreshListView mPtflv;

		public MyOnRefreshListener2(PullToRefreshListView ptflv) {
			mPtflv = ptflv;
		}

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// 下拉刷新，设置更新的时间，仅供参考
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			refreshData();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// 上拉加载，设置更新的时间，仅供参考
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			moreData();
		}

	}
	@Override
	protected void onResume() {
		super.onResume();
		BasicString.isFriend = "2";
		// Reloads on every resume, including the first one after creation and each return from a
		// profile screen.
		postgetcontact();
	}
}
