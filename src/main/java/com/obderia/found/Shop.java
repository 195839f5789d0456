/*
 * Shows a grid of goods with type 3, loaded from the server page by page, below a header with the
 * signed-in user's profile and Y-coin balance, and lets the user pick a gift and a count and then
 * act on it. Each network call runs on a new thread and posts its raw reply to the shared handler
 * under a code from 1 to 6. On the main thread the handler parses the reply and updates the views.
 * The flow starts when onResume calls getUserInfo; a successful profile reply (code 4) then calls
 * getData (code 1). Tapping an item fills the goods fields and opens showWindow, whose send button
 * checks the balance in yb and then sends the gift, adds a wish gift, or opens ShareFriend,
 * depending on the TYPE extra.
 */
package com.obderia.found;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.obderia.method.JSONParser;
import com.obderia.method.OfenMethod;
import com.obderia.method.RoundImageView;
import com.obderia.my.AccountTopUp;
import com.obderia.my.MembersCenter;
import com.obderia.userinfo.ShareFriend;
import com.obderia.variable.GftVariable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class Shop extends BaseActivity implements View.OnClickListener{

	private LinearLayout llBack,llTopUp,llMemberTopUp;
	private RoundImageView ivHead;
	private ImageView ivSex,ivGoodsPic;
	private LinearLayout llSexBg,llCenter,llSub,llAdd;
	private TextView tvNickName,tvTalentNo,tvAge,tvYB,tvGiftName,tvGiftPrize,tvGiftNum,tvCharm,tvSendWho;
	private Button btSend,btCancel;
	private PullToRefreshGridView lv;
	/**
	 * Each handler case reassigns this list with the parsed page, so it holds only the last page
	 * fetched; the grid shows the adapter's own copy in mList.
	 */
	public ArrayList<GftVariable> list = new ArrayList<GftVariable>();
	/**
	 * The page field is never changed here, so getData and refreshData always ask for page 0;
	 * moreData works out its own page from pagesize.
	 */
	int page = 0,pagesize = 20;
	
	private SharedPreferences sp;
	private PopupWindow SendWindow = null;
	private ShopAdapter adapter;
	
	/**
	 * The goods fields are set by the item click, yb by the profile reply, and type, userId and
	 * givingName by the intent extras.
	 */
	String ownId,userId,uid,nickName,talentno,headUrl,yb,goodsId,goodsName,goodsMoney,
	goodspic,goodsPrize,goodsCharm,type,givingName,noMoeny,numStr;

	int giftNum = 1;
	/**
	 * These totals are only shown in the popup; the send button works out its own local total.
	 */
	double totalYB,totalCharm;
	@Override
	protected void findViewById() {
		
		setContentView(R.layout.shop);
		
		// uid and ownId become empty strings if they were never saved; uid goes into every signed
		// request, and ownId goes to the profile and wish calls.
		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		uid = sp.getString("UID", "");
		ownId = sp.getString("OWN_USER_ID", "");
		
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// Stores the screen size in static fields of BasicString for other code to read.
		BasicString.swidth = wm.getDefaultDisplay().getWidth();
		BasicString.sheight = wm.getDefaultDisplay().getHeight();
		
		llBack = (LinearLayout) this.findViewById(R.id.shop_ll_back);
		llBack.setOnClickListener(this);
		
		llMemberTopUp = (LinearLayout) this.findViewById(R.id.shop_ll_member_top_up);
		llTopUp = (LinearLayout) this.findViewById(R.id.shop_ll_top_up);
		llMemberTopUp.setOnClickListener(this);
		llTopUp.setOnClickListener(this);
		
		ivHead = (RoundImageView) this.findViewById(R.id.shop_iv_head);
		ivSex = (ImageView) this.findViewById(R.id.shop_iv_sex);
		llSexBg = (LinearLayout) this.findViewById(R.id.shop_ll_sex_bg);
		
		tvNickName = (TextView) this.findViewById(R.id.shop_tv_nickname);
		tvAge = (TextView) this.findViewById(R.id.shop_tv_age);
		tvTalentNo = (TextView) this.findViewById(R.id.shop_tv_talent_no);
		tvYB = (TextView) this.findViewById(R.id.shop_tv_yb);
		
		lv = (PullToRefreshGridView) this.findViewById(R.id.shop_pull_gridview);
		// The adapter starts out sharing this list object, and its item-click callback mListener
		// does nothing.
		adapter = new ShopAdapter(this, mListener, list);
		initPullToRefreshGridView(lv, adapter);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Copies the tapped gift into fields that showWindow and the send calls read
				// later, and starts the count again at 1.
				GftVariable gv = adapter.mList.get(arg2);
				giftNum = 1;
				goodsMoney = gv.money;
				goodsId = gv.goodsId;
				goodspic = gv.img;
				goodsPrize = gv.money;
				goodsCharm = gv.GoodCharmValue ;
				goodsName = gv.goodsName;
				showWindow();
			}
			
		});
		
		
		// The starting intent must carry extras with a TYPE value, or type.equals below throws a
		// NullPointerException.
		Bundle b = getIntent().getExtras();
		type = b.getString("TYPE");
		// USER_ID is read only for types 1 and 3; type 3 also reads the name to show in the popup.
		if(type.equals("1"))
		{
			userId = b.getString("USER_ID");
		}
		else if(type.equals("3"))
		{
			userId = b.getString("USER_ID");
			givingName = b.getString("SEND_WHO");
		}
		
	}
	
	//获取商品数据
	private void getData() {
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				HashMap<String, String> params = new HashMap<String, String>();			
				params.put("goodstype", "3");
				params.put("page", String.valueOf(page));
				String url = BasicString.baseUrl2+"getgoods";
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params, Shop.this);					

				} catch (Exception e) {
					e.printStackTrace();
				}
				// A message is posted even when the request threw, with returnStr still "", so the
				// handler always gets a reply.
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}
	
	Handler handler = new Handler() { // 创建消息处理器对象

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {

			// status and error are parsed once for every message code. Cases 4, 5 and 6 test this
			// status, not their own locals. If parsing fails, status stays "" and every success
			// branch is skipped.
			String status = "", error = "", returnStr = msg.obj.toString();
			try {
				HashMap<String, Object> dataMap = JsonTool.parseJson(msg.obj
						.toString());
				status = String.valueOf(dataMap.get("status"));
				error = String.valueOf(dataMap.get("msg"));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			switch (msg.what) {

			case 1:
				try {

					if (status.equals("1")) {

						JSONObject mainO = new JSONObject(returnStr.toString());

						list = JSONParser.getGoods(returnStr, 0);

						// An empty page leaves the grid as it was; otherwise the adapter gets a
						// copy, so later changes to list don't touch the adapter.
						if (list.isEmpty() == false) {

							adapter.mList = new ArrayList<GftVariable>(list);
							adapter.notifyDataSetChanged();
						}
					} else {
						// String.valueOf turns a missing msg key into "null", and that case shows
						// a fixed message instead.
						if (error.equals("null") == true) {
							disPlay("对不起，没有找到数据");
						} else {
							disPlay(error);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
				
			case 2:
				// 刷新最新数据
				if (msg.obj != null) {
					String str = msg.obj.toString();

					// clear() empties the old list object before it is replaced; the adapter is
					// unaffected because it holds a copy.
					list.clear();
					list = JSONParser.getGoods(str, 0);
					if (list.isEmpty() == false) {
						adapter.mList = new ArrayList<GftVariable>(list);
						adapter.notifyDataSetChanged();
					}
				}
				// 刷新数据完成
				lv.onRefreshComplete();
				break;

			case 3:
				// 获取更多数据
				if (!msg.obj.equals("")) {
					String str = msg.obj.toString();

					list.clear();
					list = JSONParser.getGoods(str, 0);
					if (list.isEmpty() == false) {
						// Pull-up replies are appended to the grid, while pull-down replies (case
						// 2) replace it.
						adapter.mList.addAll(list);
						adapter.notifyDataSetChanged();
					}
				}
				// 刷新数据完成
				lv.onRefreshComplete();
				break;
				
			case 4:
				String result = msg.obj.toString();
				try {
					HashMap<String, Object> map = JsonTool.parseJson(result);
					String state = (String) map.get("status");
					Map<String, Object> map1 = (Map<String, Object>) map
							.get("userinfo");
					String text = (String) map.get("msg");
					if (status.equals("1")) {
						// The goods list loads only after a successful profile reply; because
						// onResume calls getUserInfo, the grid reloads every time the screen
						// resumes.
						getData();
						
						headUrl = (String) map1.get("headpic");
						nickName = (String) map1.get("nickname");
						talentno = (String) map1.get("Special_NickName");
						
						tvTalentNo.setText("ID:"+talentno);
						
						// A head picture path of five characters or fewer is treated as absent,
						// and the default image stays.
						if(headUrl.length()>5)
						{
							OfenMethod.loadImage(
									Shop.this, BasicString.PicUrl
											+ headUrl, ivHead);
						}
						
						try {
							URLDecoder.decode(nickName, "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						
						tvNickName.setText(nickName);
						String birthday = (String) map1.get("birthday");
						String sex = (String) map1.get("sex");
						// Only "1" and "0" change the icon and background; any other value keeps
						// the layout defaults.
						if (sex.equals("1")) {
							ivSex.setBackgroundResource(R.drawable.nearby_icon_male);
							llSexBg.setBackgroundResource(R.drawable.nearby_iv_red_bg);
						}
						if (sex.equals("0")) {
							ivSex.setBackgroundResource(R.drawable.nearby_icon_female);
							llSexBg.setBackgroundResource(R.drawable.nearby_iv_bule_bg);
						}
						
						// A missing gem key becomes "null" and falls back to "0", so the
						// Double.parseDouble(yb) call in the send button gets a number.
						yb = String.valueOf(map1.get("gem"));
						if(!yb.equals("null")&&yb.length()>0)
						{
							tvYB.setText("Y币："+yb);
						}
						else
						{
							yb = "0";
							tvYB.setText("Y币："+yb);
						}

						String age = "";
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd");
						// The birthday must start with a yyyy-MM-dd date; shorter values show the
						// unknown label.
						if (birthday.length() > 5) {
							Calendar calendar = Calendar.getInstance();

							long timeInMillis = calendar.getTimeInMillis();

							try {
								// Milliseconds since the birthday are cut down to whole days, then
								// divided by 365 with no leap days; for example, 7300 days gives
								// 20. A result of 0 shows the unknown label, and a ParseException
								// leaves the age empty.
								long d = (timeInMillis - format.parse(
										(String) birthday.subSequence(0, 10))
										.getTime()) / 1000 / 60 / 60 / 24 / 365;
								if (d > 0)
									age = String.valueOf(d);
								else
									age = "未知";
							} catch (ParseException e1) {
								e1.printStackTrace();
							}
						} else {
							age = "未知";
						}
						
						tvAge.setText(age);

					} else {
						disPlay(text);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
				
			case 5:
				String rtstr = msg.obj.toString();
				try {
					HashMap<String, Object> root = JsonTool.parseJson(rtstr);
					String rt = String.valueOf(root.get("status"));
					String msgstr = String.valueOf(root.get("msg"));
					if (status.equals("1")) {

						// On success the popup closes and the screen is left; on failure the popup
						// stays open and shows the server message.
						disPlay("赠送成功");
						SendWindow.dismiss();
						backActivity();
					} else {

						disPlay(msgstr);
					}
				} catch (Exception e) {

					e.printStackTrace();
				}
				break;
			
			case 6:
				rtstr = msg.obj.toString();
				try {
					HashMap<String, Object> root = JsonTool.parseJson(rtstr);
					String rt = String.valueOf(root.get("status"));
					String msgstr = String.valueOf(root.get("msg"));
					if (status.equals("1") && root!=null) {

						disPlay("添加愿望礼物成功");
						backActivity();
					} else {
						// A failure shows the msg parsed at the top of handleMessage.
						disPlay(error);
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
	
	// 刷新最新数据
	private void refreshData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("goodstype", "3");
				params.put("page", String.valueOf(page));
				String url = BasicString.baseUrl2 + "getgoods";
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params, Shop.this);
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
	
	// 获取更多数据
	private void moreData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String returnStr = "";
				int len = adapter.mList.size();
				// The next page number is the count of loaded items divided by the page size. For
				// example, 40 items ask for page 2. 45 items leave a remainder of 5, which means
				// the last page was short, so no request is made and "" is posted.
				int page = len / pagesize;
				if (len % pagesize == 0) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("goodstype", "3");
					params.put("page", String.valueOf(page));
					String url = BasicString.baseUrl2 + "getgoods";

					try {
						returnStr = HttpPostMethod.sendPost(url, params,
								Shop.this);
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
	
	private void getUserInfo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String urlPath = BasicString.baseUrl2 + "GetUserDetail";
				String returnStr = "";
				HashMap<String, String> map = new HashMap<String, String>();
				// userid is the signed-in user's own id, and uid is the saved session value.
				map.put("userid", ownId);
				map.put("uid", uid);
				try {
					returnStr = HttpPostMethod.sendPost(urlPath, map, Shop.this);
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
	
	protected void SendGift() {
		new Thread(new Runnable() {

			@Override
			public void run() {

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("goodsid", goodsId);
				params.put("goodsnum", String.valueOf(giftNum));
				params.put("touid", userId);
				params.put("sendmsg", "");
				try {
					// params is replaced by what ConfigMap returns for uid; if ConfigMap throws,
					// the unsigned map is sent.
					params = EasyToolForMap.ConfigMap(params, true, uid);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				String url = BasicString.baseUrl2 + "sendgoods";
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params, Shop.this);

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

	protected void addHopeGift() {
		
		new Thread(new Runnable() {

			@Override
			public void run() {

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("goodsid", goodsId);
				// A wish always asks for one item, whatever count the popup shows.
				params.put("hopenum", "1");
				params.put("uid", ownId);
				params.put("HopeDesc", "1");
				try {
					params = EasyToolForMap.ConfigMap(params, true, uid);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				String url = BasicString.baseUrl2 + "addHopeGift";
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(url, params, Shop.this);

				} catch (Exception e) {

					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = 6;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
		
		
	}
	
	/**
	 * 初始化gridview
	 * 
	 */

	public void initPullToRefreshGridView(PullToRefreshGridView rtflv,
			ShopAdapter adapter) {
		// 可以设置刷新的模式，BOTH是上下都可以刷新，DISABLED是什么都不做
		rtflv.setMode(PullToRefreshBase.Mode.BOTH);
		// Pull-down calls refreshData (code 2, replaces the grid), and pull-up calls moreData
		// (code 3, appends to it).
		rtflv.setOnRefreshListener(new MyOnRefreshListener2(rtflv));
		rtflv.setAdapter(adapter);
	}
	
	//刷新的对象
	class MyOnRefreshListener2 implements PullToRefreshBase.OnRefreshListener2<GridView> {
		private PullToRefreshGridView mPtflv;

		public MyOnRefreshListener2(PullToRefreshGridView ptflv) {
			this.mPtflv = ptflv;
		}

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
			/*
			 * 获取最新数据
			 */
			// 设置最后一次刷新时间
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			// The label shows the time of this pull.
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

			refreshData();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
			String label = DateUtils.formatDateTime(getApplicationContext(),
					System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			moreData();
		}

	}
	
	//适配器得监听
	private ShopAdapter.MyClickListener mListener = new ShopAdapter.MyClickListener() {
		@Override
		public void myOnClick(int position, View v) {
		}
	};
	
	@Override
	public void onClick(View v) {
		// Back leaves through backActivity; the two top-up areas open the member center or the
		// shop top-up screen.
		switch (v.getId()) {
		case R.id.shop_ll_back:
			backActivity();
			break;
		case R.id.shop_ll_member_top_up:
			openActivity(MembersCenter.class);
			break;
		case R.id.shop_ll_top_up:
			openActivity(ShopTopUp.class);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Each call inflates a new dialog, rebinds the dialog view fields and puts a new PopupWindow
	 * into SendWindow, which the send and cancel handlers dismiss.
	 */
	public void showWindow()
	{	
		LayoutInflater inflater = (LayoutInflater) Shop.this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.send_gift_dialog, null);
		
		ivGoodsPic = (ImageView) view.findViewById(R.id.sgd_iv_gift_pic);
		tvGiftName = (TextView) view.findViewById(R.id.sgd_tv_name_num);
		tvGiftPrize = (TextView) view.findViewById(R.id.sgd_tv_gift_yb);
		tvGiftNum = (TextView) view.findViewById(R.id.sgd_tv_gift_num);
		tvCharm = (TextView) view.findViewById(R.id.sgd_tv_gift_charm);
		tvSendWho = (TextView) view.findViewById(R.id.sgd_tv_send_who);
		llSub = (LinearLayout) view.findViewById(R.id.sgd_ll_sub);
		llAdd = (LinearLayout) view.findViewById(R.id.sgd_ll_add);
		btSend = (Button) view.findViewById(R.id.sgd_bt_send);
		btCancel = (Button) view.findViewById(R.id.sgd_bt_cancel);
		
		OfenMethod.loadImage(Shop.this, BasicString.PicUrl+goodspic, ivGoodsPic);
		tvGiftName.setText(goodsName);
		// The first price shown is for one unit with a leading sign; after + or − it shows the
		// total with a trailing sign.
		tvGiftPrize.setText("¥ "+goodsPrize);
		tvCharm.setText("人气+ "+goodsCharm);
		tvSendWho.setVisibility(View.GONE);
		
		// The button text follows TYPE: 1 sends to a friend, 2 adds a wish gift, 3 returns a gift
		// and shows the giver's name, and any other value shares.
		if(type.equals("1"))
			btSend.setText("送给好友");
		else if(type.equals("2"))
			btSend.setText("添加愿望礼物");
		else if(type.equals("3"))
		{
			tvSendWho.setVisibility(View.VISIBLE);
			tvSendWho.setText(givingName);
			btSend.setText("回赠好友");
		}
		else
			btSend.setText("赠送好友");
		
		llSub.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				// The count never drops below 1; at 1 a notice is shown and the totals are still
				// redrawn.
				if(giftNum ==1)
				{
					disPlay("礼物数量不能小于1");
				}
				else
				{
					giftNum -=1;
				}
				
				// Price and charm must be whole-number strings for parseInt. For example, price
				// "10", charm "5" and a count of 3 show "30.0 ¥" and "+ 15.0".
				totalYB = Integer.parseInt(goodsPrize)*(giftNum);
				totalCharm = Integer.parseInt(goodsCharm)*(giftNum);
				tvGiftNum.setText("X"+String.valueOf(giftNum));
				tvGiftPrize.setText(String.valueOf(totalYB)+" ¥");
				tvCharm.setText("人气+ "+String.valueOf(totalCharm));
			}
			
		});
		
		llAdd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				giftNum +=1;
				
				totalYB = Integer.parseInt(goodsPrize)*(giftNum);
				totalCharm = Integer.parseInt(goodsCharm)*(giftNum);
				tvGiftNum.setText("X"+String.valueOf(giftNum));
				tvGiftPrize.setText(String.valueOf(totalYB)+" ¥");
				tvCharm.setText("人气+ "+String.valueOf(totalCharm));
				
			}
		});
		
		btSend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				// Here the price is parsed as a double and compared with the balance. For example,
				// price 10 with a count of 3 against a balance of 25 gives 30 > 25, so top-up
				// opens with yb_value "5.0".
				double totalYB = Double.parseDouble(goodsMoney)*(giftNum);
				double yb1 = Double.parseDouble(yb);
			
				if(type.equals("1"))
				{
					if(totalYB>yb1)
					{
						disPlay("Y币不足，即将进入充值页面");
						try {
							// The sleep runs on the main thread, so the screen does not respond
							// for one second before the top-up screen opens.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						Bundle bundle = new Bundle();
						bundle.putString("topup_type", "20");
						bundle.putString("yb_value", totalYB-yb1+"");
						openActivity(AccountTopUp.class, bundle);
					}
					else
					{
						SendGift();
					}
				}
				else if(type.equals("2"))
				{
					// A wish gift has no balance check and costs nothing here.
					addHopeGift();
				}
				else if(type.equals("3"))
				{
					if(totalYB>yb1)
					{
						disPlay("Y币不足，即将进入充值页面");
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						Bundle bundle = new Bundle();
						bundle.putString("topup_type", "20");
						bundle.putString("yb_value", totalYB-yb1+"");
						openActivity(AccountTopUp.class, bundle);
					}
					else
					{
						SendGift();
					}
				}
				else
				{
					// For other types the popup is closed right away and ShareFriend gets the gift
					// id and count; for types 1 and 3 the popup closes only on a successful send
					// reply.
					Bundle bunlde = new Bundle();
					bunlde.putString("page", "1");
					bunlde.putString("gift_id", goodsId);
					bunlde.putString("gift_num", String.valueOf(giftNum));
					openActivity(ShareFriend.class, bunlde);
					
					SendWindow.dismiss();
				}
			}
		});
		
		btCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				// Cancel resets the count to 1; tapping the next gift resets it as well.
				giftNum = 1;
				SendWindow.dismiss();
			}
		});

		
		// The popup fills the screen and takes focus; the background drawable lets the back key or
		// an outside touch dismiss it.
		SendWindow = new PopupWindow(view, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, true);
		SendWindow.setBackgroundDrawable(new BitmapDrawable());
		// The popup is anchored at the centre of the shop_page view.
		SendWindow.showAtLocation((View) this.findViewById(R.id.shop_page), Gravity.CENTER, 0, 0);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetching the profile on every resume refreshes the balance, for example after coming
		// back from a top-up screen, and then reloads the goods.
		getUserInfo();
	}
}
