/*
 * Activity screen that loads the signed-in user's profile from the server, shows it in editable
 * fields, and posts the edits back. BaseActivity's findViewById hook reads the UID and OWN_USER_ID
 * preferences, binds the views and starts getData on a worker thread. Every network reply returns
 * to the main thread through `handler`, keyed by msg.what: 1 for the profile load, 2 for the
 * head-picture upload, 3 for the save, 10 for the playback second and 11 for the scroll. A new
 * head picture goes from the popup to the camera or gallery, then to crop, setPicToView and
 * ModifyHead. A press-and-hold voice recording is queued in vioceList, which SaveUserInfo uploads
 * together with the text fields.
 */
package com.obderia.my;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obderia.bars.MainActivity;
import com.obderia.bars.R;
import com.obderia.city.CityList;
import com.obderia.db.BasicString;
import com.obderia.db.HttpFormUtil;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.obderia.method.FormFile;
import com.obderia.method.OfenMethod;
import com.obderia.method.RoundImageView;

import im.activity.BarChatActivity;
import im.util.AudioRecorder2Mp3Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 个人信息界面
 * 
 */
public class PersonalInformation extends BaseActivity implements View.OnClickListener {
	/**
	 * Profile values from the last load or save. The save button refreshes them from the views
	 * just before SaveUserInfo reads them on its worker thread.
	 */
	String nickname, birthday, figure, height, weight, star, numstar, lable, sex,
			usernum, signaturn, professional, hwf;
	/**
	 * Holds the picked birthday and seeds the date picker's starting date. It starts at the
	 * current date and time.
	 */
	private Calendar cal = Calendar.getInstance();
	private ImageView ivCancel;
	private int year;
	private int month;
	private int day;
	private int dataday;
	private RoundImageView ivHead;
	private EditText etNickName;
	private EditText etProfessional;
	/**
	 * Private preferences file "userInfo". It supplies UID and OWN_USER_ID, and it receives the
	 * head picture path under USER_HEAD after a load or an upload.
	 */
	private SharedPreferences sp;
	String uid;
	String userId;
	private TextView tvTlentNo;
	private TextView tvSex;
	private TextView tvBirthday;
	private TextView tvAppearance;
	private TextView tvLable;
	private TextView tvArea;
	private TextView tvStar;
	private TextView tvVoice;
	private TextView tv_voice_tips;
	private TextView tvSecend;
	private EditText etSignture;
	private ImageView iv_record;// 录音时话筒音量的图标
	private RelativeLayout rlHead;
	private RelativeLayout rlBirthday;
	private RelativeLayout rlAppearance;
	private RelativeLayout rlLable;
	private RelativeLayout rlArea;
	private LinearLayout llBack;
	private LinearLayout llSave;
	private RelativeLayout layout_record;
	private Button btVoice;// 录音按钮
	/**
	 * JPEG bytes of the most recently cropped head picture.
	 */
	byte[] uploadFile;
	String IdentityState, headpic, backvi;
	/**
	 * File name shared by the camera capture and its onActivityResult case 1, which rebuilds the
	 * same path. setPicToView and startVoice also overwrite it.
	 */
	String temPic = "";
	private PopupWindow DialogWindow = null;
	private PopupWindow lableWindow = null;
	/**
	 * The "userinfo" object from the last successful GetUserDetail reply.
	 */
	Map<String, Object> usermap = new HashMap<String, Object>();
	/**
	 * Pending head picture files for ModifyHead. setPicToView swaps out the first entry, so each
	 * new crop replaces the previous one.
	 */
	private ArrayList<FormFile> formFileArrayList = new ArrayList<FormFile>();
	/**
	 * Maximum signature length enforced by the TextWatcher.
	 */
	private int num = 50;// 设置最大输入字数
	private int selectionStart;
	private int selectionEnd;
	/**
	 * Set in beforeTextChanged to the live Editable of the EditText, so by afterTextChanged its
	 * length is already the new length.
	 */
	CharSequence temp;
	long beforeTime, afterTime;// 计时时间
	int timeDistance, voiceTime;// 录制声音的时长
	/**
	 * Voice path: either the SelfMp3 value from the server or a local file under PATH after
	 * recording. The play button chooses a player by its prefix.
	 */
	private String mFileName = null;// 文件路径和文件名称
	/**
	 * Exactly 29 characters long, which is why the play button compares mFileName.substring(0, 29)
	 * with it.
	 */
	private static final String PATH = "/sdcard/MyVoiceForder/Record/";
	private static final String PATHIMG = "/sdcard/MyImageForder/Record/";
	private ImageButton ibPlay;
	/**
	 * Timestamp base name of the current recording, returned by startVoice and passed to the voice
	 * FormFile.
	 */
	String voicedir = "123";
	String temVoice = "123";
	private TextView tvVioceContent;
	/**
	 * Main-thread handler that drives the recording volume poll.
	 */
	private Handler mHandler = new Handler();
	private static final int POLL_INTERVAL = 300;
	/**
	 * Recorder that exists only between startVoice and stopVoice; stopVoice resets it to null.
	 */
	AudioRecorder2Mp3Util util = null;
	/**
	 * True when the launching intent carries the extra "signature", which makes the screen scroll
	 * to the bottom.
	 */
	private Boolean modeSingeFL = false;
	private ScrollView mScrollView;
	private int jyear;
	private int jmonth;
	private int jday;
	/**
	 * Whole seconds of the last accepted recording, e.g. 2500 ms gives 2.
	 */
	private long voiceLeng = 2;// 语音时长
	/**
	 * Recordings queued for upload. Each accepted release appends one, and SaveUserInfo switches
	 * to a multipart post whenever the list is non-empty.
	 */
	private ArrayList<FormFile> vioceList = new ArrayList<FormFile>();
	FormFile vioceFile;
	String address = "";
	/**
	 * Set only from the CityList result. While it is empty, SaveUserInfo leaves out the area
	 * fields.
	 */
	String cityId = "";
	/**
	 * Lifecycle hook from BaseActivity that sets the layout, binds and wires every view, and
	 * starts the profile load.
	 */
	@Override
	protected void findViewById() {

		// 设置布局
		setContentView(R.layout.personal_information);
		sp = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);

		// 从签名入口进入时需要滚动到底部
		Bundle ExtraBundle = getIntent().getExtras();
		// getExtras() can return null when the activity was started without extras. The resulting
		// exception is caught and the screen falls back to its normal mode.
		try {
			modeSingeFL = ExtraBundle.getBoolean("signature", false);
		} catch (Exception e) {
			modeSingeFL = false;
		}

		// Both IDs default to "" when absent and are sent as-is with the GetUserDetail request.
		uid = sp.getString("UID", "");
		userId = sp.getString("OWN_USER_ID", "");

		ivHead = (RoundImageView) findViewById(R.id.pi_iv_head);
		etNickName = (EditText) findViewById(R.id.pi_tv_nick_name);
		etProfessional = (EditText) findViewById(R.id.pi_et_professional);
		tvTlentNo = (TextView) findViewById(R.id.pi_tv_telantno);
		tvSex = (TextView) findViewById(R.id.pi_tv_sex);
		tvBirthday = (TextView) findViewById(R.id.pi_tv_birthday);
		tvAppearance = (TextView) findViewById(R.id.pi_tv_appearance);
		tvLable = (TextView) findViewById(R.id.pi_tv_lable);
		tvArea = (TextView) findViewById(R.id.pi_tv_area);
		tvStar = (TextView) findViewById(R.id.pi_tv_star);
		tvVoice = (TextView) findViewById(R.id.pi_tv_vioce);
		tvVoice.setText("（暖心的话&唱歌&笑话）");
		tvSecend = (TextView) findViewById(R.id.pi_tv_secend);
		etSignture = (EditText) findViewById(R.id.pi_et_signtrue);
		etSignture.setOnFocusChangeListener(OfenMethod.onFocusAutoClearHintListener);

		rlHead = (RelativeLayout) findViewById(R.id.pi_rl_head);
		rlBirthday = (RelativeLayout) findViewById(R.id.pi_rl_birthday);
		rlAppearance = (RelativeLayout) findViewById(R.id.pi_rl_appearance);
		rlLable = (RelativeLayout) findViewById(R.id.pi_rl_lable);
		rlArea = (RelativeLayout) findViewById(R.id.pi_rl_area);
		// 初始化返回按钮
		llBack = (LinearLayout) findViewById(R.id.pi_ll_back);
		// 初始化保存按钮
		llSave = (LinearLayout) findViewById(R.id.pi_ll_save);

		llBack.setOnClickListener(this);
		llSave.setOnClickListener(this);
		rlHead.setOnClickListener(this);
		rlBirthday.setOnClickListener(this);
		rlAppearance.setOnClickListener(this);
		rlLable.setOnClickListener(this);
		rlArea.setOnClickListener(this);

		// The load starts before the listeners below are attached. Its reply is a handler message,
		// which can only run after this method returns on the main thread, so the views are ready
		// when it arrives.
		getData();

		// Kept in a field so onClick can hand it to MyDatePickerDialog.
		myDatePickerDialog = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int selectedYear, int monthOfYear, int dayOfMonth) {

				// Only the date fields of cal change; the time of day stays as it was.
				cal.set(Calendar.YEAR, selectedYear);
				cal.set(Calendar.MONTH, monthOfYear);
				cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				updateDate();
			}

			// 更新日期
			private void updateDate() {
				// Today is built as a yyyyMMdd integer so it can be compared with the picked date.
				// The +1 and zero padding make month index 2 and day 7 become "03" and "07", so
				// the 8-digit numbers sort in calendar order.
				Calendar mycalendar = Calendar.getInstance(Locale.CHINA);
				jyear = mycalendar.get(Calendar.YEAR);
				String jsYear = jyear + "";
				jmonth = mycalendar.get(Calendar.MONTH);
				// Calendar.MONTH 从 0 开始，需与格式化后的日期对齐
				String jsMonth = (jmonth + 1) + "";
				jday = mycalendar.get(Calendar.DAY_OF_MONTH);
				String jsDay = jday + "";
				if (jsMonth.length() == 1) {
					jsMonth = "0" + jsMonth;
				}
				if (jsDay.length() == 1) {
					jsDay = "0" + jsDay;
				}
				String teday = jsYear + jsMonth + jsDay;
				int teday2 = Integer.parseInt(teday);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String str = sdf.format(cal.getTime());
				str = str.replaceAll("-", "");
				int select = Integer.parseInt(str);
				// Only a date strictly after today is rejected; today itself is accepted.
				if (select > teday2) {
					disPlay("对不起，生日不能大于等于当前日期");
				} else {
					tvBirthday.setText(sdf.format(cal.getTime()));
					String starTime = sdf.format(cal.getTime());
					// Characters 5 to 10 of "yyyy-MM-dd" are "MM-dd". Dropping the dash gives an
					// MMdd integer, e.g. "03-25" becomes "0325", which is 325 and falls in the
					// 321–419 branch. Values of 1222 and above or 119 and below match no range and
					// reach the final else. The star text shown here is what the save button later
					// sends.
					starTime = starTime.substring(5, 10).replaceAll("-", "");
					numstar = starTime;
					int num = Integer.parseInt(numstar);
					if (num <= 218 && num >= 120) {
						tvStar.setText("水瓶座");
					} else if (num <= 320 && num >= 219) {
						tvStar.setText("双鱼座");
					} else if (num <= 419 && num >= 321) {
						tvStar.setText("白羊座");
					} else if (num <= 520 && num >= 420) {
						tvStar.setText("金牛座");
					} else if (num <= 621 && num >= 521) {
						tvStar.setText("双子座");
					} else if (num <= 722 && num >= 622) {
						tvStar.setText("巨蟹座");
					} else if (num <= 822 && num >= 723) {
						tvStar.setText("狮子座");
					} else if (num <= 922 && num >= 823) {
						tvStar.setText("处女座");
					} else if (num <= 1023 && num >= 923) {
						tvStar.setText("天秤座");
					} else if (num <= 1122 && num >= 1024) {
						tvStar.setText("天蝎座");
					} else if (num <= 1221 && num >= 1123) {
						tvStar.setText("射手座");
					} else {
						tvStar.setText("摩羯座");
					}
				}
			}
		};

		// 个性签名输入监听器
		etSignture.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				temp = s;
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Caret positions are read after the edit, so selectionStart sits just past the
				// character that was typed.
				selectionStart = etSignture.getSelectionStart();
				selectionEnd = etSignture.getSelectionEnd();
				// Past 50 characters, the text from one character before the caret up to
				// selectionEnd is deleted. setText then fires this watcher again with the
				// shortened text, which no longer exceeds the limit.
				if (temp.length() > num) {
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionStart;
					etSignture.setText(s);
					etSignture.setSelection(tempSelection);
				}

			}
		});

		ibPlay = (ImageButton) this.findViewById(R.id.pi_name_iv_play);
		ibPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null, empty or literal "null" path counts as no recording.
				if (mFileName != null && !(mFileName.equals("null")) && mFileName.length() > 0) {
					// Paths longer than 29 characters that start with PATH are local recordings
					// and play from the file. All other values are treated as server paths and
					// streamed through playVoice.
					if (mFileName.length() > 29) {
						String Mp3 = mFileName.substring(0, 29);
						ibPlay.setBackgroundResource(R.drawable.pi_play);
						tvSecend.setVisibility(View.VISIBLE);
						if (!Mp3.equals(PATH)) {
							MediaPlayer chartMp = new MediaPlayer();
							playVoice(mFileName, chartMp);
						} else {
							playOwnVoice();
						}
					} else {
						MediaPlayer chartMp = new MediaPlayer();
						playVoice(mFileName, chartMp);
						tvSecend.setVisibility(View.VISIBLE);
						ibPlay.setBackgroundResource(R.drawable.pi_play);
					}
				} else {
					disPlay("还没有录音！");
				}
			}
		});

		layout_record = (RelativeLayout) findViewById(R.id.pi_rl_record);
		tv_voice_tips = (TextView) findViewById(R.id.pi_tv_voice_tips);
		iv_record = (ImageView) findViewById(R.id.pi_record);
		btVoice = (Button) findViewById(R.id.pi_bt_voice);
		// Hold-to-record button. The listener declares its own timing fields, and these, not the
		// activity fields, are what upStopRecord receives.
		btVoice.setOnTouchListener(new View.OnTouchListener() {
			long beforeTime, afterTime;
			int timeDistance;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					beforeTime = System.currentTimeMillis();
					try {
						v.setPressed(true);
						layout_record.setVisibility(View.VISIBLE);
						tv_voice_tips.setText(getString(R.string.voice_cancel_tips));

					} catch (Exception e) {
					}

					// 设置音量显示
					voicedir = startVoice();
					// Starts the volume poll. mPollTask reschedules itself every 300 ms until
					// upStopRecord removes it.
					mHandler.postDelayed(mPollTask, POLL_INTERVAL);
					break;
				case MotionEvent.ACTION_UP:
					// Release and cancel both finish the recording in the same way.
					upStopRecord(beforeTime, afterTime, timeDistance, v);
					break;
				case MotionEvent.ACTION_CANCEL:
					upStopRecord(beforeTime, afterTime, timeDistance, v);
					break;

				}
				// Returning false lets the button's own touch handling run as well.
				return false;
			}
		});

		mScrollView = (ScrollView) findViewById(R.id.personal_inform_scrollview);
		if (modeSingeFL) {
			scrollToBottom();
		}

	}

	/**
	 * 停止录音
	 * 
	 * @param beforeTime
	 * @param afterTime
	 * @param timeDistance
	 * @param v
	 */
	private void upStopRecord(long beforeTime, long afterTime, int timeDistance, View v) {
		// The passed-in afterTime is replaced by the current time, so the duration is release time
		// minus press time.
		afterTime = System.currentTimeMillis();
		System.out.println(timeDistance + "声音录制时间");
		v.setPressed(false);
		layout_record.setVisibility(View.INVISIBLE);
		// 停止计时
		mHandler.removeCallbacks(mSleepTask);
		mHandler.removeCallbacks(mPollTask);

		// Recording must be stopped and converted before the MP3 file is read below.
		stopVoice();

		// The buffer is sized with available() and filled in a single read. If opening or reading
		// fails, data stays null and the trace is printed.
		byte[] data = null;
		try {
			InputStream in = new FileInputStream(mFileName);
			data = new byte[in.available()];
			in.read(data);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if ("".equals(mFileName)) {
			Toast.makeText(this, "不能为空", Toast.LENGTH_SHORT).show();
		} else {
			// Holds shorter than 600 ms are discarded and their file deleted. Longer ones set
			// voiceLeng by integer division, e.g. 1900 ms gives 1.
			long l = afterTime - beforeTime;
			try {
				if (l < 600) {
					Toast.makeText(getApplicationContext(), "录音时间太短！", Toast.LENGTH_SHORT).show();
					File file = new File(mFileName);
					file.delete();
				} else {
					// 有音频的FormFile
					voiceLeng = (afterTime - beforeTime) / 1000;
					// Wraps the bytes with the timestamp name from startVoice and appends them to
					// the upload queue. Nothing here clears earlier entries.
					vioceFile = new FormFile(temVoice + ".mp3", data, voicedir, "audio/mp3");
					vioceList.add(vioceFile);
				}
			} catch (Exception e) {
				disPlay("信息发送失败");
			}
			closeInput();
		}
		// Resets the microphone icon to its lowest level.
		iv_record.setImageResource(R.drawable.chat_icon_voice1);
	}

	/**
	 * 获取用户信息
	 */
	private void getData() {
		// Network work runs off the main thread. Message 1 is always posted, carrying "" when the
		// request threw, and the handler's parse then fails inside its own catch.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String returnStr = "";
				// Profile reads use baseUrl2, while both save calls use baseUrl.
				String urlPath = BasicString.baseUrl2 + "GetUserDetail";
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("uid", uid);
				map.put("userid", userId);
				try {
					returnStr = HttpPostMethod.sendPost(urlPath, map, PersonalInformation.this);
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
	 * 修改头像
	 */
	private void ModifyHead() {
		// Uploads the pending head picture as a multipart post with PicCount "1" and the uid,
		// after passing the parameters through ConfigMap. Message 2 is posted even when nothing
		// was sent, in which case it carries "".
		new Thread(new Runnable() {

			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("PicCount", "1");
				params.put("uid", uid);
				try {
					params = EasyToolForMap.ConfigMap(params, true, uid);
				} catch (Exception e) {
					e.printStackTrace();
				}
				String uploadhead_url = BasicString.baseUrl + "SaveUserHeadPic";
				String returnStr = "";
				try {
					if (!formFileArrayList.isEmpty()) {
						// Copies the list into the array form that HttpFormUtil.post takes.
						FormFile[] files = new FormFile[formFileArrayList.size()];
						int i = 0;
						for (FormFile ff : formFileArrayList) {
							files[i] = ff;
							i++;
						}
						returnStr = HttpFormUtil.post(uploadhead_url, params, files);
					}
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
	 * 保存用户信息
	 */
	private void SaveUserInfo() {
		// The progress dialog shown here is dismissed by handler case 3, which runs whether or not
		// the save succeeded.
		showProgressDialog("正在保存，请稍后...");
		new Thread(new Runnable() {

			@Override
			public void run() {
				String returnStr = "";
				String urlPath = BasicString.baseUrl + "SaveUserInfo";
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("NickName", nickname);// 昵称
				map.put("Birthday", birthday);// 生日
				map.put("Apperance", hwf);// 外貌（身高、体重、身材）
				// The area is sent only when cityId is non-empty and not "null". Since only a
				// CityList result sets cityId, an area the user left untouched is not re-sent.
				if (!cityId.equals("null") && cityId.length() > 0) {
					map.put("cityid", cityId);
					map.put("Current_area", address);
				}
				map.put("Star", star);// 星座
				map.put("Occupation", professional);// 职业
				map.put("TalkContent", signaturn);
				try {
					map = EasyToolForMap.ConfigMap(map, true, uid);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				// With no queued recording the fields go as a plain post. Otherwise they go as a
				// multipart form together with the voice files.
				if (vioceList.size() == 0) {
					try {
						returnStr = HttpPostMethod.sendPost(urlPath, map, PersonalInformation.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						if (!vioceList.isEmpty()) {
							FormFile[] files = new FormFile[vioceList.size()];
							int i = 0;
							for (FormFile ff : vioceList) {
								files[i] = ff;
							}
							returnStr = HttpFormUtil.post(urlPath, map, files);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Message 3 is always posted, carrying "" when no reply was received.
				Message msg = handler.obtainMessage();
				msg.what = 3;
				msg.obj = returnStr;
				msg.sendToTarget();

			}
		}).start();
	}

	/**
	 * The 200 ms worker delay and the 100 ms sleep in case 11 give the layout time to settle
	 * before fullScroll. The scroll itself must run on the main thread, which is why it goes
	 * through the handler.
	 */
	public void scrollToBottom() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg = handler.obtainMessage();
				msg.what = 11;
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * 接收服务器返回的消息
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Any missing key, cast failure or non-"1" status stops case 1, leaving the remaining
			// views as they were.
			case 1:
				String returnStr = msg.obj.toString();
				String usertalkcontent = null;

				try {
					HashMap<String, Object> dataMap = JsonTool.parseJson(returnStr);
					String status = (String) dataMap.get("status");
					usermap = (Map<String, Object>) dataMap.get("userinfo");
					String ms = (String) dataMap.get("msg");
					if (status.equals("1")) {
						headpic = (String) usermap.get("headpic");
						// The head picture path is persisted under USER_HEAD.
						sp.edit().putString("USER_HEAD", headpic).commit();// 本地保存头像
						nickname = (String) usermap.get("nickname");
						usernum = (String) usermap.get("Special_NickName");
						tvTlentNo.setText(usernum + "（不可修改）");
						mFileName = (String) usermap.get("SelfMp3");
						usertalkcontent = (String) usermap.get("UserTalkContent");
					} else {
						if (!status.equals("1"))
							disPlay(ms);
						break;
					}
					// The image is loaded only for a path longer than 5 characters, and its URL is
					// BasicString.PicUrl followed by that path.
					if (headpic.length() > 5) {
						OfenMethod.loadHeadImage(PersonalInformation.this, BasicString.PicUrl
								+ headpic, ivHead);
					}
					try {
						URLDecoder.decode(nickname, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					etNickName.setText(nickname);
					birthday = (String) usermap.get("birthday");
					star = (String) usermap.get("star");
					tvStar.setText(star);
					// Keeps the first 10 characters, the "yyyy-MM-dd" part. A shorter non-empty
					// value throws and ends the case through the catch below.
					if (!birthday.equals("")) {
						tvBirthday.setText(birthday.substring(0, 10));
					}
					sex = (String) usermap.get("sex");
					address = (String) usermap.get("Current_area");
					tvArea.setText(address);
					// Sex code "1" or "0" becomes its display label; any other value is shown
					// unchanged.
					if (sex.equals("1")) {
						sex = "男";
					}
					if (sex.equals("0")) {
						sex = "女";
					}
					// The record button's label depends on whether a recording path of more than 5
					// characters came back.
					if (mFileName.length() > 5) {
						btVoice.setText("重新录音");
					} else
						btVoice.setText("长按录音");
					tvSex.setText(sex + "（不可修改）");
					String apperance = (String) usermap.get("Apperance");
					tvAppearance.setText(apperance);
					professional = (String) usermap.get("Occupation");
					etProfessional.setText(professional);
					String interest = (String) usermap.get("Interest_words");
					tvLable.setText(interest);

				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
				// Runs in its own try so a null or undecodable signature leaves the field empty
				// without undoing the fields set above.
				try {
					URLDecoder.decode(usertalkcontent, "utf-8");
					etSignture.setText(usertalkcontent);
				} catch (Exception e) {
				}

				break;
			case 2:
				String returnStr2 = msg.obj.toString();
				try {
					HashMap<String, Object> dataMap = JsonTool.parseJson(returnStr2);
					String status = (String) dataMap.get("status");
					String ms = (String) dataMap.get("msg");

					// On success the new server path is persisted and the head picture reloads
					// from PicUrl. Otherwise the server's msg is shown.
					if (status.equals("1")) {
						headpic = String.valueOf(dataMap.get("headpic"));
						sp.edit().putString("USER_HEAD", headpic).commit();// 本地保存头像
						OfenMethod.loadHeadImage(PersonalInformation.this, BasicString.PicUrl
								+ headpic, ivHead);
						Log.e("msg", "修改成功");
					}
					else
						disPlay(ms);
				} catch (Exception e) {
					e.printStackTrace();
				}
				dissProgressDialog();
				break;
			case 3:
				String returnStr3 = msg.obj.toString();
				try {
					HashMap<String, Object> dataMap = JsonTool.parseJson(returnStr3);
					String status = (String) dataMap.get("status");
					String ms = (String) dataMap.get("msg");
					// Only success gives feedback; any other status just closes the dialog.
					if (status.equals("1")) {
						disPlay("修改成功");
					}
				} catch (Exception e) {
				}
				dissProgressDialog();
				break;
			case 10:
				int playingPost = msg.arg1;
				// arg1 is the playback position in whole seconds. The +1 makes the first second
				// read "1".
				tvSecend.setText(String.valueOf(playingPost + 1));
				break;
			case 11:
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
				break;
			default:
				break;
			}
		};
	};

	private DatePickerDialog.OnDateSetListener myDatePickerDialog;

	@Override
	public void onClick(View v) {
		Intent in = null;
		switch (v.getId()) {

		case R.id.pi_ll_back:
			// When register_id is "1", back goes to MainActivity instead of returning. onKeyDown
			// routes the hardware back key the same way.
			if (BasicString.register_id.equals("1")) {
				openActivity(MainActivity.class);
			} else
				backActivity();
			break;
		case R.id.pi_ll_save:

			// Every field is read into the shared strings right before SaveUserInfo, whose worker
			// thread reads them afterwards.
			nickname = etNickName.getText().toString();
			birthday = tvBirthday.getText().toString();
			star = tvStar.getText().toString();
			lable = tvLable.getText().toString();
			address = tvArea.getText().toString();
			hwf = tvAppearance.getText().toString();
			professional = etProfessional.getText().toString();
			signaturn = etSignture.getText().toString();
			professional = etProfessional.getText().toString();
			SaveUserInfo();

			break;
		case R.id.pi_rl_head:
			showWindow();
			break;
		case R.id.pi_rl_birthday:
			// The picker opens on cal's current value: the last picked date, or today.
			new MyDatePickerDialog(this, myDatePickerDialog, cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
			break;
		case R.id.pi_rl_appearance:
			in = new Intent(this, Appearance.class);
			// Results come back to onActivityResult as request code 4 for Appearance and 100 for
			// CityList.
			startActivityForResult(in, 4);
			break;
		case R.id.pi_rl_area:
			in = new Intent(this, CityList.class);
			startActivityForResult(in, 100);
			break;

		default:
			break;
		}
	}

	protected void showWindow() {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.head_dialog, null);
		Button btCamera = (Button) view.findViewById(R.id.hd_bt_camera);
		Button btPictrue = (Button) view.findViewById(R.id.hd_bt_picture);
		Button btCancel = (Button) view.findViewById(R.id.hd_bt_cancel);
		btCamera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Limit of 3 pending pictures, checked against formFileArrayList.
				if (formFileArrayList.size() < 3) {
					if (android.os.Environment.getExternalStorageState().equals(
							android.os.Environment.MEDIA_MOUNTED)) {
						Random random = new Random(1000);
						temPic = random + ".jpg";
						// The camera writes its photo to temPic at the storage root. Request code
						// 1 in onActivityResult rebuilds the same path, so temPic must not change
						// in between.
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
								Environment.getExternalStorageDirectory(), temPic)));
						startActivityForResult(intent, 1);
					} else {
						disPlay("请插入SD卡");
					}
				} else {
					disPlay("最多只能添加3张图片");
				}
			}
		});
		btPictrue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (formFileArrayList.size() < 3) {
					if (android.os.Environment.getExternalStorageState().equals(
							android.os.Environment.MEDIA_MOUNTED)) {
						Intent intent = new Intent(Intent.ACTION_PICK, null);
						intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
						startActivityForResult(intent, 2);
					} else {
						disPlay("请插入SD卡");
					}
				} else {
					disPlay("最多只能添加3张图片");
				}
			}
		});
		btCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogWindow.dismiss();
			}
		});
		DialogWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		DialogWindow.setAnimationStyle(R.style.popuStyle);
		// A background drawable is set on the popup so it reacts to outside touches and the back
		// key.
		DialogWindow.setBackgroundDrawable(new BitmapDrawable());
		DialogWindow.showAtLocation((View) findViewById(R.id.pi_page), Gravity.CENTER, 0, 0);
	}

	/** 裁切图片 方法实现 */
	public void startPhotoZoom(Uri uri) {
		if (uri != null) {
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 300);
			intent.putExtra("outputY", 300);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, 3);
		}
	}

	/** 保存裁剪之后的图片数据 */
	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			Drawable drawable = new BitmapDrawable(photo);
			ivHead.setImageDrawable(drawable);
			Random random = new Random(1000);
			temPic = random + ".jpg";

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			uploadFile = baos.toByteArray();
			FormFile formfile = new FormFile(temPic + ".jpg", uploadFile, temPic, "image/jpeg");
			if (!formFileArrayList.isEmpty()) {
				formFileArrayList.remove(0);
				formFileArrayList.add(formfile);
			} else {
				formFileArrayList.add(formfile);
			}
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);

			ModifyHead();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Case 1 runs whatever the result code is, cropping the file named by temPic. Cases 1 and
		// 2 both close the picture popup.
		case 1:
			File temp = new File(Environment.getExternalStorageDirectory() + "/" + temPic);
			startPhotoZoom(Uri.fromFile(temp));
			DialogWindow.dismiss();
			break;
		case 2:
			if (data != null) {
				startPhotoZoom(data.getData());
			}
			DialogWindow.dismiss();
			break;
		case 3:
			if (data != null) {
				setPicToView(data);
			}
			break;
		case 4: {
			// Appearance returns "H", "W" and "F". Non-empty parts are joined with commas, e.g.
			// H="170", W="60", F="" gives "170,60" for display and for the Apperance field on
			// save.
			height = data.getExtras().getString("H");
			weight = data.getExtras().getString("W");
			figure = data.getExtras().getString("F");

			if (!height.equals("") && weight.equals("") && figure.equals("")) {
				hwf = height;
				tvAppearance.setText(hwf);
			} else if (!height.equals("") && !weight.equals("") && figure.equals("")) {
				hwf = height + "," + weight;
				tvAppearance.setText(hwf);
			} else if (height.equals("") && !weight.equals("") && !figure.equals("")) {
				hwf = weight + "," + figure;
				tvAppearance.setText(hwf);
			} else if (height.equals("") && !weight.equals("") && figure.equals("")) {
				hwf = weight;
				tvAppearance.setText(hwf);
			} else if (height.equals("") && weight.equals("") && !figure.equals("")) {
				hwf = figure;
				tvAppearance.setText(hwf);
			} else if (!height.equals("") && !weight.equals("") && !figure.equals("")) {
				hwf = height + "," + weight + "," + figure;
				tvAppearance.setText(hwf);
			} else {
				hwf = "";
				tvAppearance.setText(hwf);
			}

			break;
		}
		case 100:
			// A "null" or empty city name clears both the shown area and cityId, so the next save
			// omits the area.
			address = data.getExtras().getString("cityName");
			cityId = data.getExtras().getString("cityId");
			if (!address.equals("null") && address.length() > 0) {
				tvArea.setText(address);
			} else {
				tvArea.setText("");
				cityId = "";
			}
			break;

		default:

			break;
		}

	}

	/**
	 * Streams BasicString.SayUrl plus the path on a worker thread because prepare() blocks. The
	 * thread then posts the position once a second, duration/1000 times, e.g. 5300 ms gives 5
	 * updates for handler case 10.
	 */
	private void playVoice(final String voiceHttp, final MediaPlayer chartMp) {

		Thread zhThread = new Thread() {

			@Override
			public void run() {
				try {
					chartMp.setDataSource(BasicString.SayUrl + voiceHttp);
					chartMp.prepare();
				} catch (IOException ex) {
					Logger.getLogger(BarChatActivity.class.getName()).log(Level.SEVERE, null, ex);
				} catch (IllegalArgumentException ex) {
					Logger.getLogger(BarChatActivity.class.getName()).log(Level.SEVERE, null, ex);
				} catch (IllegalStateException ex) {
					Logger.getLogger(BarChatActivity.class.getName()).log(Level.SEVERE, null, ex);
				}
				chartMp.start();
				voiceTime = chartMp.getDuration();
				int voicePlayLen = voiceTime / 1000;
				while (voicePlayLen > 0) {

					int playingPost = chartMp.getCurrentPosition() / 1000;
					Message msg = handler.obtainMessage();
					msg.what = 10;
					msg.arg1 = playingPost;
					msg.sendToTarget();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					voicePlayLen--;
				}

			}
		};
		zhThread.start();
		chartMp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				ibPlay.setBackgroundResource(R.drawable.selling_time_voice1);
				tvSecend.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * Plays the local recording on the main thread. tvSecend shows the total length, e.g. 4800 ms
	 * becomes "4s".
	 */
	private void playOwnVoice() {
		try {
			MediaPlayer chartMp = new MediaPlayer();
			chartMp.setDataSource(mFileName);
			chartMp.prepare();
			chartMp.start();
			voiceTime = chartMp.getDuration();
			tvSecend.setText(voiceTime / 1000 + "s");
			chartMp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					ibPlay.setBackgroundResource(R.drawable.selling_time_voice1);
					tvSecend.setVisibility(View.GONE);
				}
			});
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Names the recording after the current millisecond time. The recorder writes a .raw file
	 * beside the .mp3 in PATH, and the folder is created first if missing. The returned base name
	 * becomes voicedir.
	 */
	private String startVoice() {
		voicedir = String.valueOf(System.currentTimeMillis());
		mFileName = PATH + voicedir + ".mp3";
		System.out.println(mFileName);
		File voicefile = new File(mFileName);
		File directory = voicefile.getParentFile();
		if (!directory.exists()) {
			directory.mkdirs();
		}
		Toast.makeText(getApplicationContext(), "开始录音", Toast.LENGTH_SHORT).show();
		temPic = String.valueOf(System.currentTimeMillis());
		util = new AudioRecorder2Mp3Util(null, PATH + voicedir + ".raw", mFileName);
		util.startRecording();
		return voicedir;
	}

	/**
	 * Converts the raw capture to the MP3 at mFileName, then releases the recorder. The null lets
	 * the next startVoice create a fresh one.
	 */
	private void stopVoice() {
		util.stopRecordingAndConvertFile();
		util.cleanFile(1);
		util.close();
		util = null;
	}

	private Runnable mSleepTask = new Runnable() {

		@Override
		public void run() {
		}
	};
	/**
	 * 定时刷新音量显示
	 */
	private Runnable mPollTask = new Runnable() {
		@Override
		public void run() {
			double amp = AudioRecorder2Mp3Util.audioVal;
			updateDisplay(amp);
			mHandler.postDelayed(mPollTask, POLL_INTERVAL);
		}
	};

	/**
	 * 根据音量改变话筒图标
	 * 
	 * @param signalEMA
	 */
	private void updateDisplay(double signalEMA) {

		// The level is truncated to int and mapped in steps of three, e.g. 7.9 becomes 7 and shows
		// voice3. Anything from 15 up, or any other value, shows voice6.
		switch ((int) signalEMA) {
		case 0:
		case 1:
		case 2:
			iv_record.setImageResource(R.drawable.chat_icon_voice1);
			break;
		case 3:
		case 4:
		case 5:
			iv_record.setImageResource(R.drawable.chat_icon_voice2);
			break;
		case 6:
		case 7:
		case 8:
			iv_record.setImageResource(R.drawable.chat_icon_voice3);
			break;
		case 9:
		case 10:
		case 11:
			iv_record.setImageResource(R.drawable.chat_icon_voice4);
			break;
		case 12:
		case 13:
		case 14:
			iv_record.setImageResource(R.drawable.chat_icon_voice5);
			break;

		default:
			iv_record.setImageResource(R.drawable.chat_icon_voice6);
			break;
		}
	}

	/**
	 * 关闭软键盘
	 */
	public void closeInput() {
		// Hides the keyboard only when some view currently holds focus.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Its empty onStop replaces DatePickerDialog's own onStop, which is never called.
	 */
	class MyDatePickerDialog extends DatePickerDialog {

		public MyDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
			super(context, callBack, year, monthOfYear, dayOfMonth);

		}

		@Override
		protected void onStop() {

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is consumed, with the same routing as the on-screen back
		// button. Repeats and other keys fall through to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (BasicString.register_id.equals("1")) {
				openActivity(MainActivity.class);
			} else
				backActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
