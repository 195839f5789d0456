/*
 * Second registration step: the user sets a nickname and sex, and can pick, crop and upload a head
 * picture, before the profile is posted. UID and CITY come from the "userInfo" preferences, and
 * the city name is looked up in the local area database to get an area code. The picture path is a
 * chain of activity results: the popup starts the camera (request 1) or the gallery (request 2).
 * Either one leads to the crop (request 3), and then setPicToView, which starts the upload in
 * ModifyHead. Both network calls run on worker threads, read the activity's fields, and report
 * back through the same handler with different what codes.
 */
package com.obderia.bars;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.obderia.city.CityModel;
import com.obderia.db.BasicString;
import com.obderia.db.DBManager;
import com.obderia.db.HttpFormUtil;
import com.obderia.db.HttpPostMethod;
import com.obderia.db.JsonTool;
import com.obderia.method.BaseActivity;
import com.obderia.method.EasyToolForMap;
import com.obderia.method.FormFile;
import com.obderia.method.OfenMethod;
import com.obderia.method.RoundImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class Register2 extends BaseActivity implements View.OnClickListener {

	private LinearLayout llBack;
	private LinearLayout llSkip;
	private LinearLayout llMale;
	private LinearLayout llFemale;
	private Button btInput;
	private EditText etNickName;
	private RoundImageView ivHead;
	private ImageView ivMale;
	private ImageView ivFemale;
	private SharedPreferences sp;

	String uid = "";
	String nickName;
	/**
	 * "1" is set by the male row and "0" by the female row, so with no tap the profile is sent as
	 * "0".
	 */
	String sex = "0";

	/**
	 * Name of the camera output file on external storage; onActivityResult request 1 rebuilds the
	 * same path from it, so it must not change between launching the camera and the result.
	 */
	String temPic = "";
	byte[] uploadFile;
	CharSequence temp;

	String city = "";
	/**
	 * Stays "0" unless getCityID finds a matching row, and "0" passes the check in SaveUserInfo,
	 * so cityid and Current_area are sent even without a lookup.
	 */
	String cityId = "0";
	
	/**
	 * In practice holds at most one entry: setPicToView adds only after removing index 0, so the
	 * three-picture limit checked in showWindow is never reached.
	 */
	private ArrayList<FormFile> formFileArrayList = new ArrayList<FormFile>();

	/**
	 * Created in showWindow; onActivityResult requests 1 and 2 dismiss it, which relies on the
	 * popup having been shown earlier in this instance.
	 */
	private PopupWindow DialogWindow = null;

	@Override
	protected void findViewById() {

		setContentView(R.layout.register2);

		sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		uid = sp.getString("UID", "");
		city = sp.getString("CITY", "");
		// The lookup is skipped both for an empty value and for the literal text "null" stored as
		// the city.
		if(!city.equals("null")&&city.length()>0){
			getCityID(city);
		}

		llBack = (LinearLayout) findViewById(R.id.r2_ll_back);
		llSkip = (LinearLayout) findViewById(R.id.r2_ll_skip);
		llMale = (LinearLayout) findViewById(R.id.r2_ll_male);
		llFemale = (LinearLayout) findViewById(R.id.r2_ll_female);
		btInput = (Button) findViewById(R.id.r2_bt_input);
		etNickName = (EditText) findViewById(R.id.r2_et_nickname);
		ivHead = (RoundImageView) findViewById(R.id.r2_iv_head);
		ivMale = (ImageView) findViewById(R.id.r2_iv_male);
		ivFemale = (ImageView) findViewById(R.id.r2_iv_female);

		llBack.setOnClickListener(this);
		llSkip.setOnClickListener(this);
		llMale.setOnClickListener(this);
		llFemale.setOnClickListener(this);
		btInput.setOnClickListener(this);
		ivHead.setOnClickListener(this);

	}

	private SQLiteDatabase database;

	@SuppressWarnings("resource")
	private void getCityID(String city_name) {
		DBManager dbManager = new DBManager(this);
		dbManager.openDateBase();
		dbManager.closeDatabase();

		database = SQLiteDatabase.openOrCreateDatabase(DBManager.DB_PATH + "/"
				+ "area.sqlite", null);
		ArrayList<CityModel> list = new ArrayList<CityModel>();
		// Matches rows by exact ZNAME. The loop compares the name again and keeps the ZAREA_CODE
		// of the first match. For example, two rows with the same name give the first one's code,
		// and no rows leave cityId unchanged.
		Cursor cursor = database.rawQuery(
				"SELECT * FROM " + "ZAREA" + " WHERE ZNAME " + "=?",
				new String[] { city_name });
		int c = cursor.getCount();
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			CityModel cityModel = new CityModel();
			cityModel.setCityName(cursor.getString(cursor
					.getColumnIndex("ZNAME")));
			cityModel.setCityId(cursor.getString(cursor
					.getColumnIndex("ZAREA_CODE")));
			cityModel.setNameSort(cursor.getString(cursor
					.getColumnIndex("Z_PINYIN")));
			String cn = cityModel.getCityName();
			if (cn.equals(city_name)) {
				cityId = cityModel.getCityId();
				database.close();
				break;
			}
		}
		database.close();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.r2_ll_back:
			backActivity();
			break;
		case R.id.r2_ll_skip:
			// Skip moves on to MainActivity, and nothing is saved.
			openActivity(MainActivity.class);
			break;
		case R.id.r2_iv_head:
			showWindow();
			break;
		case R.id.r2_ll_male:
			ivMale.setBackgroundResource(R.drawable.register_select_sex);
			ivFemale.setBackgroundResource(R.drawable.register_female_new);
			sex = "1";
			break;
		case R.id.r2_ll_female:
			ivMale.setBackgroundResource(R.drawable.register_male_new);
			ivFemale.setBackgroundResource(R.drawable.register_select_sex);
			sex = "0";
			break;
		case R.id.r2_bt_input:
			// Read on the UI thread into a field, because the SaveUserInfo worker thread reads
			// nickName rather than the view.
			nickName = etNickName.getText().toString();
			// MainActivity is opened from the handler once SaveUserInfo reports success.
			SaveUserInfo();
			break;

		default:
			break;
		}
	}
	
	
	// 修改头像接口
	private void ModifyHead() {
		// Sends PicCount 1 and uid, together with the files as a multipart post. If the list is
		// empty no request is made, and an empty string still reaches the handler.
		new Thread(new Runnable() {
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("PicCount", "1");
				params.put("uid", uid);

				try {
					// If ConfigMap throws, the plain params map is posted unchanged.
					params = EasyToolForMap.ConfigMap(params, true, uid);
				} catch (Exception e) {
					e.printStackTrace();
				}
				String url = BasicString.baseUrl + "SaveUserHeadPic";
				String returnStr = "";
				try {
					if (!formFileArrayList.isEmpty()) {
						FormFile[] files = new FormFile[formFileArrayList.size()];
						int i = 0;
						for (FormFile ff : formFileArrayList) {
							files[i] = ff;
							i++;
						}
						returnStr = HttpFormUtil.post(url, params, files);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The handler was created on the main thread, so the reply is handled there, where
				// views can be touched.
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = returnStr;
				msg.sendToTarget();
			}
		}).start();
	}


	
	

	/**
	 * what 1 carries the ModifyHead reply and what 2 the SaveUserInfo reply. Both are JSON text,
	 * read by JsonTool into a map with "status" and "msg".
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 1:
				String returnStr = msg.obj.toString();
				HashMap<String, Object> dataMap;
				try {
					dataMap = JsonTool.parseJson(returnStr);
					String status = (String) dataMap.get("status");
					String ms = (String) dataMap.get("msg");
					// On status "1" the returned headpic path is stored under USER_HEAD and loaded
					// into ivHead from PicUrl plus that path.
					if (status.equals("1")) {

						String headpic = String.valueOf(dataMap.get("headpic"));
						sp.edit().putString("USER_HEAD", headpic).commit();
						OfenMethod.loadHeadImage(Register2.this, BasicString.PicUrl + headpic, ivHead);
						Log.e("msg", "修改成功");
						

					} else {
						disPlay(ms);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				// Result of SaveUserInfo; MainActivity opens only after a successful save.
				dissProgressDialog();
				returnStr = msg.obj.toString();
				try {
					dataMap = JsonTool.parseJson(returnStr);
					String status = (String) dataMap.get("status");
					String ms = (String) dataMap.get("msg");
					if (status.equals("1")) {

						Log.e("msg", "修改成功");
						openActivity(MainActivity.class);
					} else {
						disPlay(ms);
					}
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
		}
	};
	
	
	
	private void SaveUserInfo() {
		// Shown before the thread starts and dismissed only in handler case 2, which is always
		// reached because the thread sends a message even after an exception.
		showProgressDialog("正在保存，请稍后...");
		new Thread(new Runnable() {

			@Override
			public void run() {
				String urlPath = BasicString.baseUrl + "SaveUserInfo";
				String returnStr = "";

				HashMap<String, String> map = new HashMap<String, String>();
				// The fields this screen does not collect are sent as empty strings.
				map.put("NickName", nickName);
				map.put("Birthday", "");
				map.put("Apperance", "");
				map.put("Sex", sex);
				// cityid and Current_area are added together; with the default "0" they are sent
				// along with whatever city was read from preferences.
				if(!cityId.equals("null")&&cityId.length()>0){
					map.put("cityid", cityId);
					map.put("Current_area", city);
				}
				map.put("Star", "");
				map.put("Occupation", "");
				map.put("TalkContent", "");
				

				try {
					map = EasyToolForMap.ConfigMap(map, true, uid);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				try {
					// On an exception returnStr stays empty, and the message below is still sent.
					returnStr = HttpPostMethod.sendPost(urlPath, map, Register2.this);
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
	 * 弹窗显示选择相片和拍照
	 */
	protected void showWindow() {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.head_dialog, null);

		Button btCamera = (Button) view.findViewById(R.id.hd_bt_camera);
		Button btPictrue = (Button) view.findViewById(R.id.hd_bt_picture);
		Button btCancel = (Button) view.findViewById(R.id.hd_bt_cancel);
		btCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (formFileArrayList.size() < 3) {
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						Random random = new Random(1000);
						// The camera writes to the external storage root under this name, and the
						// result comes back as request 1.
						temPic = random + ".jpg";

						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
								.fromFile(new File(Environment
										.getExternalStorageDirectory(),
										temPic)));
						startActivityForResult(intent,
								1);// 采用ForResult打开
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
			public void onClick(View arg0) {
				if (formFileArrayList.size() < 3) {
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						// Picks from external images; the chosen item's URI returns in the result
						// data as request 2.
						Intent intent = new Intent(Intent.ACTION_PICK, null);
						// 如果朋友们要限制上传到服务器的图片类型时可以直接写如："image/jpeg
						// 、 image/png等的类型"
						intent.setDataAndType(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								"image/*");
						startActivityForResult(intent,
								2);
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
			public void onClick(View arg0) {

				DialogWindow.dismiss();
			}
		});
		// Full-screen and focusable, shown centred over the r2_page view.
		DialogWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, true);
		DialogWindow.setAnimationStyle(R.style.popuStyle);
		DialogWindow.setBackgroundDrawable(new BitmapDrawable());
		DialogWindow.showAtLocation((View) findViewById(R.id.r2_page),
				Gravity.CENTER, 0, 0);

	}
	
	
	
	
	
	
	/*
	 * 调用系统裁剪图片
	 */
	public void startPhotoZoom(Uri uri) {

		// A null URI starts no crop, so no request 3 result arrives.
		if (uri != null) {
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");

			// crop为true是设置在开启的intent中设置显示的view可以剪裁
			intent.putExtra("crop", "true");

			// aspectX aspectY 是宽高的比例
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);

			// outputX,outputY 是剪裁图片的宽高
			intent.putExtra("outputX", 300);
			intent.putExtra("outputY", 300);
			intent.putExtra("return-data", true);
			startActivityForResult(intent,
					3);
		}
	}

	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");

			Drawable drawable = new BitmapDrawable(photo);
			ivHead.setImageDrawable(drawable);

			Random random = new Random(1000);
			temPic = random + ".jpg";
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Encoded as JPEG at quality 100; these bytes are what the upload sends.
			photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			uploadFile = baos.toByteArray();
			FormFile formfile = new FormFile(temPic + ".jpg", uploadFile,
					temPic, "image/jpeg");
			// The earlier picture is replaced, so only the latest crop is uploaded.
			if (!formFileArrayList.isEmpty()) {
				formFileArrayList.remove(0);// 每次只用第一个
				formFileArrayList.add(formfile);
			} else {
				formFileArrayList.add(formfile);
			}

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// 第一个参数CompressFormat表示压缩之后图片的存储格式，第二个参数quality表示压缩质量，其范围0-100，100表示最高质量，
			photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			// The upload starts as soon as the crop is shown, with no separate confirm step.
			ModifyHead();
		}
	}

	/**
	 * 处理拍照、相册选择和裁剪的返回结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// 如果是调用相机拍照时
		case 1:
			// The path is rebuilt from temPic, set when the camera was launched.
			File temp = new File(Environment.getExternalStorageDirectory()
					+ "/" + temPic);
			startPhotoZoom(Uri.fromFile(temp));
			DialogWindow.dismiss();
			break;
		// 如果是直接从相册获取
		case 2:
			// A cancelled pick returns null data, so no crop starts; the popup is dismissed in
			// both cases.
			if (data != null) {
				startPhotoZoom(data.getData());
			}
			DialogWindow.dismiss();
			break;
		// 裁剪之后的结果
		case 3:
			// Only a non-null crop result updates the picture and starts the upload.
			if (data != null) {
				setPicToView(data);
			}
			break;
		}
	}

}
