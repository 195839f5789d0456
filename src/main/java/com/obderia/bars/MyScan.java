/*
 * Shows the signed-in user's profile card with a QR code. findViewById reads the stored ids from
 * the "userInfo" preferences, binds the views and calls getUserinfo, which posts userid and uid
 * from a background thread and hands the reply to handler as message 1 on the main thread. The
 * handler parses the reply, stores USER_NUM, and fills the nickname, both head images, the age and
 * the sex badge. It then runs petToJson followed by setZxing; that order matters because setZxing
 * encodes whatever jsonresult holds.
 */
package com.obderia.bars;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.OfenMethod;
import com.obderia.method.RoundImageView;
import com.obderia.my.EncodingHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class MyScan extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Opened in findViewById and reused by the handler to store USER_NUM, so it must be set before
	 * any reply arrives.
	 */
	private SharedPreferences sp;
	String uid, city, ownUserId, usertype, troopsId;
	private LinearLayout llBack, llSexBg;
	private ImageView qrImgImageView, ivSex;
	private RoundImageView ivHead1, ivHead2;
	private TextView tvNickName, tvAge, tvCity;
	String usernum, picUrl, sex, nickName, age;
	/**
	 * Filled by petToJson and read by setZxing; while it is empty, setZxing draws nothing.
	 */
	String jsonresult = "";
	@Override
	protected void findViewById() {
		 setContentView(R.layout.my_scan);
		 sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		 uid = sp.getString("UID", "");
		 city = sp.getString("CITY", "");
		 ownUserId = sp.getString("OWN_USER_ID", "");
		 usertype = sp.getString("USER_TYPE", "0");
		 troopsId = sp.getString("TROOPS_ID", "");
		 
		 llBack = (LinearLayout) findViewById(R.id.my_scan_ll_back);
		 llBack.setOnClickListener(this);
		 qrImgImageView = (ImageView) findViewById(R.id.ms_iv_qr);
		 
		 ivHead1 = (RoundImageView) findViewById(R.id.ms_iv_head1);
		 ivHead2 = (RoundImageView) findViewById(R.id.ms_iv_head2);
		 
		 tvNickName = (TextView) findViewById(R.id.ms_tv_nikename);
		 tvAge = (TextView) findViewById(R.id.ms_tv_age);
		 tvCity = (TextView) findViewById(R.id.ms_tv_city);
		 
		 ivSex = (ImageView) findViewById(R.id.ms_iv_sex);
		 llSexBg = (LinearLayout) findViewById(R.id.ms_ll_sex_bg);
		 
		 // The city comes from the stored preferences, not from the profile reply.
		 tvCity.setText(city);
		
		 // Started last so every view the handler writes to is already bound.
		 getUserinfo();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_scan_ll_back:
			this.backActivity();
			break;

		default:
			break;
		}
		
		
	}
	// 跟进UID获取个人数据
		private void getUserinfo() {
			// The network call runs off the main thread; widgets are only touched later in
			// handler.
			new Thread(new Runnable() {
				@Override
				public void run() {
					String urlPath = BasicString.baseUrl2 + "GetUserDetail";
					String returnStr = "";
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("userid", ownUserId);
					map.put("uid", uid);
					try {
						// On any failure returnStr stays empty, yet the message is still sent, so
						// the handler runs once per call either way.
						returnStr = HttpPostMethod.sendPost(urlPath, map, MyScan.this);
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
		 * Created as a field while the activity is built on the main thread, so it is bound to
		 * that thread's looper and handleMessage may update views.
		 */
		Handler handler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					String returnStr = msg.obj.toString();
					try {
						HashMap<String, Object> dataMap = JsonTool	.parseJson(returnStr);
						String status = (String) dataMap.get("status");
						String error = (String) dataMap.get("msg");
						// Read before the status check but only used when status is "1".
						HashMap<String, Object> map = (HashMap<String, Object>) dataMap.get("userinfo");
						// A missing status throws here and is swallowed by the outer catch,
						// leaving the card unfilled.
						if (status.equals("1")) {
							usernum = (String) map.get("Special_NickName");
							picUrl = (String) map.get("headpic");
							sex = (String) map.get("sex");
							nickName = (String) map.get("nickname");
							String birthday = (String) map.get("birthday");
							// A birthday shorter than yyyy-MM-dd (10 characters) gives an unknown age.
							String birthday2 = birthday.length() < 10 ? "" : birthday.substring(0, 10);
							// 储存USER_NUM
							sp.edit().putString("USER_NUM", usernum).commit();
							//头像大图
							tvNickName.setText(nickName);
							OfenMethod.loadHeadImage(MyScan.this, BasicString.PicUrl+picUrl, ivHead1);
							OfenMethod.loadHeadImage(MyScan.this, BasicString.PicUrl+picUrl, ivHead2);
							// birthday2 is either empty or exactly 10 characters, so this test
							// only tells those two cases apart.
							if (birthday2.length() > 5) {
								SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
										"yyyy-MM-dd");
								Calendar cal = Calendar.getInstance();
								long l = cal.getTimeInMillis();
								try {
									Date date = simpleDateFormat
											.parse(birthday2.subSequence(0, 10)
													.toString());
									// Milliseconds become whole years by integer division,
									// ignoring leap days: a difference of about 7305 days gives
									// 7305 / 365 = 20.
									long a = (l - date.getTime()) / 1000;
									a = a / 60;
									a = a / 60;
									a = a / 24;
									a = a / 365;
									// Less than one full year, or a birthday in the future, gives
									// zero or less and falls back to the unknown text.
									if (a > 0) {
										age = String.valueOf(a);
									} else {
										age = "未知";
									}
								} catch (ParseException e) {
									e.printStackTrace();
								}
							} else {
								age = "未知";
							}
							
							
							// Any sex value other than "1" gets the female colours and icon.
							if (sex.equals("1")) {
								llSexBg.setBackgroundResource(R.drawable.nearby_iv_bule_bg);
								ivSex.setBackgroundResource(R.drawable.nearby_icon_male);
							} else {
								llSexBg.setBackgroundResource(R.drawable.nearby_iv_red_bg);
								ivSex.setBackgroundResource(R.drawable.nearby_icon_female);
							}
							tvAge.setText(age);
							
							// Its return value is unused; the call matters because it fills
							// jsonresult for setZxing.
							petToJson();
							setZxing();
							} else {
							disPlay(error);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					break;
				}
			}
		};
	/**
	 * Builds the QR payload as a JSON object with QROwner set to the stored uid, QRType "0" and an
	 * empty QRContent; if building fails, jsonresult keeps its previous value.
	 */
	public String petToJson() {	
		try {
			JSONObject jsonObject = new JSONObject();

				jsonObject.put("QROwner", uid);
				jsonObject.put("QRType", "0");
				jsonObject.put("QRContent","");

				jsonresult = jsonObject.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonresult;
	}
	
	/**
	 * Encodes jsonresult as a QR bitmap, passing 1200 as the size, and shows it; blank or
	 * whitespace-only content is skipped, and an encoding error only prints its trace.
	 */
	private void setZxing() {
	
			try {
				String contentString = jsonresult;
				if (contentString != null && !contentString.trim().equals("")) {

					Bitmap qrCodeBitmap = EncodingHandler.createQRCode(contentString, 1200);

					qrImgImageView.setImageBitmap(qrCodeBitmap);
				}

			} catch (WriterException e) {
				e.printStackTrace();
			}
	}
	
	
	
	
	
	
}
