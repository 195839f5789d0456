/*
 * Runs the real-name verification screen. It reads the user id and head image path from the
 * "userInfo" preferences, shows the audit state passed in the intent extras, gets the bank name
 * from the Bank activity, validates the form and posts it from a worker thread. The reply reaches
 * `handler`, which parses it on the main thread. Holding the voice button starts an
 * AudioRecorder2Mp3Util and a 300 ms level poll, and releasing it stops both and wraps the mp3
 * bytes in a FormFile.
 */
package com.obderia.my;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.obderia.method.FormFile;
import com.obderia.method.OfenMethod;
import com.obderia.method.RoundImageView;

import im.util.AudioRecorder2Mp3Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class RealName extends BaseActivity implements View.OnClickListener {
	private LinearLayout llBack;
	private RoundImageView ivHead;
	private ImageView ivAudit;
	private TextView tvNickName, tvBankName, tvVioceContent;
	private EditText etName, etIdcard, etBankNO, etOpenAddress;
	private Button btVoice, btVedio, btSubmit;
	private RelativeLayout rlInformation, rlBank;
	String nickName, uid, name, idCard, bankName = "", bankNo, openAddress,
			head;
	private SharedPreferences sp;
	String IdentityState;// 当前判断是实名认证的状态
	long beforeTime, afterTime;
	int timeDistance;

	@Override
	protected void findViewById() {
		setContentView(R.layout.real_name);

		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		uid = sp.getString("UID", "");
		head = sp.getString("USER_HEAD", "");

		llBack = (LinearLayout) findViewById(R.id.rn_ll_back);
		ivHead = (RoundImageView) findViewById(R.id.rn_iv_head);
		ivAudit = (ImageView) findViewById(R.id.rn_iv_audit);
		btVoice = (Button) findViewById(R.id.rn_bt_voice);
		btVedio = (Button) findViewById(R.id.rn_bt_vedio);
		btSubmit = (Button) findViewById(R.id.rn_bt_submit);
		rlInformation = (RelativeLayout) findViewById(R.id.rn_rl_information);
		rlBank = (RelativeLayout) findViewById(R.id.rn_rl_bank);

		tvNickName = (TextView) findViewById(R.id.rn_tv_nick_name);
		tvBankName = (TextView) findViewById(R.id.rn_tv_bank_name);

		etName = (EditText) findViewById(R.id.rn_et_real_name);
		etName.setOnFocusChangeListener(OfenMethod.onFocusAutoClearHintListener);
		etIdcard = (EditText) findViewById(R.id.rn_et_idcard);
		etIdcard.setOnFocusChangeListener(OfenMethod.onFocusAutoClearHintListener);
		etBankNO = (EditText) findViewById(R.id.rn_et_bank_number);
		etBankNO.setOnFocusChangeListener(OfenMethod.onFocusAutoClearHintListener);
		etOpenAddress = (EditText) findViewById(R.id.rn_et_open_address);
		etOpenAddress.setOnFocusChangeListener(OfenMethod.onFocusAutoClearHintListener);

		tvVioceContent = (TextView) findViewById(R.id.rn_tv_vioce_content);
		tvVioceContent.setText("暖心的话&唱歌&笑话");

		llBack.setOnClickListener(this);
		btSubmit.setOnClickListener(this);
		rlInformation.setOnClickListener(this);
		rlBank.setOnClickListener(this);

		// 加载头像
		OfenMethod.loadHeadImage(this, BasicString.PicUrl + (head), ivHead);
		// 语音功能
		this.ibPlay = (ImageButton) findViewById(R.id.real_name_iv_play);
		ibPlay.setOnClickListener(this);

		try {
			// 获取信息
			Bundle b = getIntent().getExtras();
			nickName = b.getString("NICK_NAME");
			IdentityState = b.getString("IdentityState");

			tvNickName.setText(nickName);

			// States "0" and "1" show the auditing badge and "2" the audited badge, and all three
			// hide submit. "3" only shows a notice and leaves submit visible; any other value
			// hides the badge.
			if (IdentityState.equals("1") || IdentityState.equals("0")) {
				// 审核中
				ivAudit.setBackgroundResource(R.drawable.real_name_auditing);
				ivAudit.setVisibility(View.VISIBLE);
				btSubmit.setVisibility(View.GONE);
				btSubmit.setFocusable(true);
			} else if (IdentityState.equals("2")) {
				// 已通过
				ivAudit.setBackgroundResource(R.drawable.real_name_audited);
				ivAudit.setVisibility(View.VISIBLE);
				btSubmit.setFocusable(true);
				btSubmit.setVisibility(View.GONE);
			} else if (IdentityState.equals("3")) {
				// 未通过
				disPlay("审核未通过");
			} else {
				ivAudit.setVisibility(View.GONE);
			}
		} catch (Exception e) {

		}

		/**
		 * 点击说话按钮 录制语音
		 */

		// 录音
		layout_record = (RelativeLayout) findViewById(R.id.layout_record);
		tv_voice_tips = (TextView) findViewById(R.id.tv_voice_tips);
		iv_record = (ImageView) findViewById(R.id.iv_record);

		btVoice.setOnTouchListener(new View.OnTouchListener() {
			long beforeTime;
			long afterTime;
			int timeDistance;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					// The press time goes into this listener's own field, which shadows the
					// activity field of the same name; upStopRecord measures the clip against it.
					beforeTime = System.currentTimeMillis();

					try {
						v.setPressed(true);
						layout_record.setVisibility(View.VISIBLE);
						tv_voice_tips
								.setText(getString(R.string.voice_cancel_tips));
					} catch (Exception e) {
					}
					// startVoice picks a new file name and recorder. The first level poll runs
					// POLL_INTERVAL (300 ms) later and re-posts itself until the release removes
					// it.
					voicedir = startVoice();
					mHandler.postDelayed(mPollTask, POLL_INTERVAL);
					break;
				case MotionEvent.ACTION_UP:
					// ACTION_UP and ACTION_CANCEL both end the recording; returning false leaves
					// the touch to the button's own handling, so the pressed state is set by hand.
					upStopRecord(beforeTime, afterTime, timeDistance, v);
					break;
				case MotionEvent.ACTION_CANCEL:
					upStopRecord(beforeTime, afterTime, timeDistance, v);
					break;
				}

				return false;
			}
		});

	}

	// 抬起停止语音记录
	private void upStopRecord(long beforeTime, long afterTime,
			int timeDistance, View v) {

		// Only beforeTime is used from the arguments, because the release time is taken here. For
		// example, a press at 10000 ms and release at 10450 ms give l = 450, which is under 600,
		// so the clip is deleted with a notice. timeDistance is printed just as the caller passed
		// it.
		afterTime = System.currentTimeMillis();

		System.out.println(timeDistance + "声音录制时间");

		v.setPressed(false);
		layout_record.setVisibility(View.INVISIBLE);

		// Removing mPollTask ends the self-re-posting loop; without it the level icon would keep
		// changing after release.
		mHandler.removeCallbacks(mSleepTask);
		mHandler.removeCallbacks(mPollTask);
		stopVoice();

		// Reads the whole mp3 into memory, sized by available(). If reading fails, data stays null
		// and any FormFile built below gets null content.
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
			Toast.makeText(RealName.this, "不能为空", Toast.LENGTH_SHORT)
					.show();
		} else {

			long l = afterTime - beforeTime;

			try {
				if (l < 600) {
					Toast.makeText(getApplicationContext(), "录音时间太短！",
							Toast.LENGTH_SHORT).show();
					// 删除过短的音频文件
					File file = new File(mFileName);
					file.delete();
				} else {
					// Whole seconds, truncated: 2450 ms gives 2. The FormFile replaces any earlier
					// one and is named with the temPic timestamp set in startVoice.
					voiceLeng = (afterTime - beforeTime) / 1000;
					formfile = new FormFile(temPic + ".mp3", data,
							voicedir, "audio/mp3");
				}
			} catch (Exception e) {
				RealName.this.disPlay("信息发送失败");
			}
			closeInput();
		}

		iv_record.setImageResource(R.drawable.chat_icon_voice1);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rn_ll_back:
			this.backActivity();
			break;
		case R.id.rn_rl_information:
			this.openActivity(PersonalInformation.class);
			break;
		case R.id.real_name_iv_play:
			playOwnVoice();
			break;
		case R.id.rn_rl_bank:
			Intent intent = new Intent();
			intent.setClass(this, Bank.class);
			// Request code 1. onActivityResult checks the result code, not this request code.
			startActivityForResult(intent, 1);
			break;
		// Checks run in order and stop at the first failure, so only one notice shows. The ID
		// pattern takes 15 digits, or 17 digits followed by a digit or x/X. bankName has no input
		// field; it comes only from the Bank result.
		case R.id.rn_bt_submit:
			name = etName.getText().toString();
			idCard = etIdcard.getText().toString();
			bankNo = etBankNO.getText().toString();
			openAddress = etOpenAddress.getText().toString();
			if (name.equals("")) {
				disPlay("真实姓名还未填写");
			} else if (idCard.equals("")) {
				disPlay("身份证号还未填写");
			} else if (!OfenMethod.isModleStr(idCard,
					"(^\\d{15}$)|(^\\d{17}([0-9]|[x|X])$)")) {
				disPlay("输入的身份证号长度不对，或者号码不符合规定");
			} else if (bankName.equals("")) {
				disPlay("银行还未选择");
			} else if (bankNo.equals("")) {
				disPlay("银行账号还未填写");
			} else if (!OfenMethod.isBankCardNumber(bankNo)) {
				disPlay("银行账号格式错误");
			} else if (openAddress.equals("")) {
				disPlay("开户地址还未填写");
			} else {
				submitData();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * @说明： 播放自己的语音
	 */
	private void playOwnVoice() {
		// Each tap makes a new player for the last recorded file; any of the caught exceptions is
		// only logged, so nothing plays.
		MediaPlayer chartMp = new MediaPlayer();
		try {
			// 设置要播放的文件
			chartMp.setDataSource(mFileName);
			// 准备播放
			chartMp.prepare();
			chartMp.start();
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
	 * Builds the form map on a worker thread and posts it to UploadDocs. If ConfigMap throws,
	 * params is not reassigned and the plain map is sent.
	 */
	private void submitData() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("IdNo", idCard);
				params.put("RealName", name);
				params.put("BankNo", bankNo);
				params.put("BankType", bankName);
				params.put("BankArea", openAddress);

				try {
					params = EasyToolForMap.ConfigMap(params, true, uid);
				} catch (Exception e) {

				}
				String strUrl = BasicString.baseUrl2 + "UploadDocs";
				String returnStr = "";
				try {
					returnStr = HttpPostMethod.sendPost(strUrl, params,
							RealName.this);
				} catch (Exception e) {
				}

				// The reply is handed to the main thread because the views may only be touched
				// there; on a network failure an empty string is sent and parsing fails with a notice.
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 from Bank updates bankName. Any other code, including RESULT_CANCELED
		// (0), keeps the earlier choice and label.
		switch (resultCode) {
		case 1:
			bankName = data.getExtras().getString("result");
			tvBankName.setText(bankName);
			break;

		default:
			break;
		}

	}

	/**
	 * Recordings go under this fixed folder; startVoice creates it when missing.
	 */
	private final static String PATH = "/sdcard/MyVoiceForder/Record/";
	private final static String PATHIMG = "/sdcard/MyImageForder/Record/";
	FormFile formfile;
	private ArrayList<FormFile> formFileArrayList = new ArrayList<FormFile>();

	/**
	 * Milliseconds between level-icon updates while the voice button is held.
	 */
	private static final int POLL_INTERVAL = 300;
	private Handler mHandler = new Handler();
	AudioRecorder2Mp3Util util = null;

	/**
	 * Set by startVoice to PATH + timestamp + ".mp3"; null until the first recording.
	 */
	private String mFileName = null;
	String voicedir = "123";

	private RelativeLayout layout_record;
	private ImageView iv_record;

	private TextView tv_voice_tips;
	private ImageButton ibPlay;

	private String temPic = "123";

	private long voiceLeng = 2;

	private String startVoice() {

		// The current millis, say t, names both files: PATH + t + ".raw" for the capture and PATH
		// + t + ".mp3" for the converted output.
		voicedir = String.valueOf(System.currentTimeMillis());

		mFileName = PATH + voicedir + ".mp3";

		System.out.println(mFileName);

		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {

		}
		File directory = new File(mFileName).getParentFile();
		if (!directory.exists()) {
			directory.mkdirs();
			;
		}

		Toast.makeText(getApplicationContext(), "开始录音", Toast.LENGTH_SHORT).show();

		// A second timestamp, used only as the FormFile's upload name.
		temPic = String.valueOf(System.currentTimeMillis());

		util = new AudioRecorder2Mp3Util(null, PATH + voicedir + ".raw",
				mFileName);
		util.startRecording();

		return voicedir;
	}

	/**
	 * Converts the raw capture to the mp3, then cleans up and releases the recorder. util is
	 * cleared, so each recording needs a fresh startVoice.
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

	// 定时更新分贝
	private Runnable mPollTask = new Runnable() {
		@Override
		public void run() {
			// The level is read from a static field on AudioRecorder2Mp3Util, so no recorder
			// reference is needed here.
			double amp = AudioRecorder2Mp3Util.audioVal;
			updateDisplay(amp);
			mHandler.postDelayed(mPollTask, POLL_INTERVAL);
		}
	};

	/**
	 * Truncates the level to int and maps bands of three: 0–2 to voice1, 3–5 to voice2, up to
	 * 12–14 to voice5. Anything else, including 15 and above or negatives, shows voice6; for
	 * example 7.9 becomes 7 and shows voice3.
	 */
	private void updateDisplay(double signalEMA) {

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
	 * Created with the default looper while the activity is built, so replies are handled on the
	 * main thread. Status "1" shows the audit badge, any other status shows the server's msg, and
	 * a bad reply or a missing status lands in the catch.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String returnStr = msg.obj.toString();
				try {
					HashMap<String, Object> dataMap = JsonTool
							.parseJson(returnStr);
					String status = (String) dataMap.get("status");
					String error = (String) dataMap.get("msg");

					if (status.equals("1")) {
						ivAudit.setVisibility(View.VISIBLE);
					} else {
						disPlay(error);
					}

				} catch (Exception e) {
					disPlay("信息发送失败");
				}
				break;
			}
		}

	};

	/**
	 * Hides the soft keyboard only when some view has focus, because the window token comes from
	 * that focused view.
	 */
	public void closeInput() {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && this.getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
