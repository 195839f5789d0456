/*
 * Lets the user pick photos from the device's media store and upload them to the album. getBuckets
 * groups every image by folder once, while the views are set up. showBucket then switches the
 * screen between a folder list and one folder's grid, and keeps the open folder in current. Ticks
 * are stored on the ImageItem objects themselves, so they survive moving between folders, and the
 * upload button collects them from every folder. upload reads the files on a worker thread and
 * hands them to SubmitActivity.submit, whose handler closes the page on success.
 */
package com.obderia.morepictures;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.method.FormFile;
import com.obderia.method.OfenMethod;
import com.obderia.method.SubmitActivity;
import com.obderia.my.mooddiary.ImageBucket;
import com.obderia.my.mooddiary.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 上传照片到相册（MyPictrue 的“上传”）：先列出手机里的图片文件夹，点进文件夹勾选图片，
 * 上传后关闭，MyPictrue 在 onStart 里重新加载相册。
 */
public class ImgFileListActivity extends SubmitActivity implements View.OnClickListener {
	private LinearLayout llBack;
	private TextView tvTitle;
	private ListView lvFolder;
	private GridView gvImgs;
	private Button btUpload;
	/**
	 * Filled once in findViewById; both adapters and the upload button read from this same list.
	 */
	private List<ImageBucket> buckets = new ArrayList<ImageBucket>();
	/** 当前打开的文件夹，null 为文件夹列表 */
	private ImageBucket current = null;
	private ImgsAdapter imgsAdapter;
	private SharedPreferences sp;
	/**
	 * Read from the userInfo preferences at start, then sent as a form field and also passed to
	 * submit.
	 */
	String uid;

	@Override
	protected void findViewById() {
		setContentView(R.layout.imgfilelist);
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");
		llBack = (LinearLayout) findViewById(R.id.ifl_ll_back);
		tvTitle = (TextView) findViewById(R.id.ifl_tv_title);
		lvFolder = (ListView) findViewById(R.id.ifl_lv_folder);
		gvImgs = (GridView) findViewById(R.id.ifl_gv_imgs);
		btUpload = (Button) findViewById(R.id.ifl_bt_upload);
		llBack.setOnClickListener(this);
		btUpload.setOnClickListener(this);

		// Queried before the adapters are attached, so their first getCount already sees every
		// folder. An empty result only shows a toast and leaves the list empty.
		buckets = getBuckets();
		if (buckets.isEmpty()) {
			disPlay("没有找到图片");
		}
		lvFolder.setAdapter(new FolderAdapter());
		lvFolder.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				showBucket(buckets.get(position));
			}
		});
		imgsAdapter = new ImgsAdapter();
		gvImgs.setAdapter(imgsAdapter);
		gvImgs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// current is set here because the grid is only visible after showBucket has opened
				// a folder. Flipping the item's flag and refreshing redraws its checkbox.
				ImageItem item = current.imageList.get(position);
				item.isSelected = !item.isSelected;
				imgsAdapter.notifyDataSetChanged();
			}
		});
		// Starts on the folder list with current null, so the grid adapter reports zero cells.
		showBucket(null);
	}

	/** 手机里的图片，按所在文件夹分组，新的在前 */
	private List<ImageBucket> getBuckets() {
		// The query is newest-first and LinkedHashMap keeps folders in the order their first image
		// arrives, so the folder with the most recently changed image comes first. For example,
		// rows from folders A, B, A give A then B, with A counting 2.
		LinkedHashMap<String, ImageBucket> map = new LinkedHashMap<String, ImageBucket>();
		String[] projection = { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		Cursor cursor = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
				null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ImageItem item = new ImageItem();
				item.imageId = cursor.getString(0);
				item.imagePath = cursor.getString(1);
				// The full image path is reused as the thumbnail path, so both adapters load the
				// original file.
				item.thumbnailPath = item.imagePath;
				String name = cursor.getString(2);
				// Folders are keyed by display name alone, so two directories with the same name
				// end up in one bucket.
				ImageBucket bucket = map.get(name);
				if (bucket == null) {
					bucket = new ImageBucket();
					bucket.bucketName = name;
					bucket.imageList = new ArrayList<ImageItem>();
					// A bucket is created only when its first image arrives, so every bucket holds
					// at least one image. FolderAdapter relies on this for its cover.
					map.put(name, bucket);
				}
				bucket.imageList.add(item);
				bucket.count++;
			}
			cursor.close();
		}
		return new ArrayList<ImageBucket>(map.values());
	}

	/** null 显示文件夹列表，否则显示该文件夹的图片 */
	private void showBucket(ImageBucket bucket) {
		// current must be set before the grid is refreshed, because the grid adapter and back()
		// both read it.
		current = bucket;
		if (bucket == null) {
			tvTitle.setText("选择相册");
			lvFolder.setVisibility(View.VISIBLE);
			gvImgs.setVisibility(View.GONE);
		} else {
			tvTitle.setText(bucket.bucketName);
			lvFolder.setVisibility(View.GONE);
			gvImgs.setVisibility(View.VISIBLE);
			// The grid may still hold cells from the previous folder; refreshing rebuilds them
			// from the new current.
			imgsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ifl_ll_back:
			back();
			break;
		case R.id.ifl_bt_upload:
			// Ticked items are gathered from every folder, not only the open one: folder by
			// folder, newest-first within each.
			List<ImageItem> chosen = new ArrayList<ImageItem>();
			for (ImageBucket bucket : buckets) {
				for (ImageItem item : bucket.imageList) {
					if (item.isSelected) {
						chosen.add(item);
					}
				}
			}
			if (chosen.isEmpty()) {
				disPlay("未选中任何图片");
			} else {
				upload(chosen);
			}
			break;
		}
	}

	/**
	 * Back first leaves an open folder for the list, and closes the page only from the list.
	 */
	private void back() {
		if (current != null) {
			showBucket(null);
		} else {
			backActivity();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a first press, not a key repeat, runs back(); repeats go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** 上传选中的图片到相册 */
	private void upload(final List<ImageItem> chosen) {
		// The dialog is shown on the main thread before the worker starts, and SubmitActivity's
		// handler dismisses it.
		showProgressDialog("正在上传...");
		new Thread(new Runnable() {

			@Override
			public void run() {
				ArrayList<Uri> uris = new ArrayList<Uri>();
				for (ImageItem item : chosen) {
					// Media store paths are wrapped as file Uris so that jpegFiles can open them
					// through the content resolver.
					uris.add(Uri.fromFile(new File(item.imagePath)));
				}
				FormFile[] files = jpegFiles(uris);
				HashMap<String, String> params = new HashMap<String, String>();
				// PicCount is the number of files actually read. It can be lower than the number
				// of ticks when some files cannot be opened.
				params.put("PicCount", String.valueOf(files.length));
				params.put("uid", uid);
				if (files.length > 0) {
					submit(BasicString.baseUrl + "SaveUserPics", params, uid, files, "上传成功");
				} else {
					// 一张也没读出：同服务器没有回答
					answer("", "上传成功");
				}
			}
		}).start();
	}

	/** 文件夹列表：首张图、文件夹名、图片数 */
	class FolderAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return buckets.size();
		}

		@Override
		public Object getItem(int position) {
			return buckets.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is used as it is; all three of its fields are overwritten below, so
			// no old data stays.
			if (convertView == null) {
				convertView = LayoutInflater.from(ImgFileListActivity.this)
						.inflate(R.layout.imgfileadapter, null);
			}
			ImageBucket bucket = buckets.get(position);
			ImageView iv = (ImageView) convertView.findViewById(R.id.ifa_iv_pic);
			TextView tvName = (TextView) convertView.findViewById(R.id.ifa_tv_name);
			TextView tvCount = (TextView) convertView.findViewById(R.id.ifa_tv_count);
			tvName.setText(bucket.bucketName);
			tvCount.setText(bucket.count + "张");
			// The cover is the folder's first image, which is its newest because of the query
			// order.
			OfenMethod.loadImage(ImgFileListActivity.this, "file://"
					+ bucket.imageList.get(0).thumbnailPath, iv);
			return convertView;
		}
	}

	/** 当前文件夹的图片，勾选表示要上传 */
	class ImgsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Zero while the folder list is shown, so the hidden grid builds no cells.
			return current == null ? 0 : current.imageList.size();
		}

		@Override
		public Object getItem(int position) {
			return current.imageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ImgFileListActivity.this)
						.inflate(R.layout.imgsitem, null);
			}
			ImageItem item = current.imageList.get(position);
			ImageView iv = (ImageView) convertView.findViewById(R.id.imgs_iv_pic);
			CheckBox cb = (CheckBox) convertView.findViewById(R.id.imgs_cb_choose);
			// The checkbox is set from the item every time, because a recycled cell keeps the
			// state of the image it showed before.
			cb.setChecked(item.isSelected);
			OfenMethod.loadImage(ImgFileListActivity.this, "file://"
					+ item.thumbnailPath, iv);
			return convertView;
		}
	}
}
