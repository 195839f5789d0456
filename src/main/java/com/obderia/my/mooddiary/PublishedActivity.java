/*
 * Composes a mood post of text plus up to nine pictures, picked one at a time from the gallery,
 * and sends it as one multipart request. Picked images are kept as ImageItems in selected, with
 * the returned content Uri stored as a string. The grid shows them followed by an add cell.
 * Sending checks the text, then on a worker thread reads the images with jpegFiles and calls
 * submit. submit's handler shows the result and closes the page on success.
 */
package com.obderia.my.mooddiary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.method.FormFile;
import com.obderia.method.OfenMethod;
import com.obderia.method.SubmitActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 发表心情：文字加最多 9 张图片（从相册选），一起上传。
 * MoodDiary、FriendsCircle 在返回后重新加载列表。
 */
public class PublishedActivity extends SubmitActivity implements View.OnClickListener {
	private static final int PICK_PICTURE = 1;
	private static final int MAX_PICTURES = 9;
	private LinearLayout llBack, llSend;
	private EditText etContent;
	private GridView gridView;
	private PicAdapter adapter;
	/** 已选的图片，imagePath 为图片的 Uri */
	private List<ImageItem> selected = new ArrayList<ImageItem>();
	private SharedPreferences sp;
	/**
	 * content is set on the main thread before publish starts the worker that reads it.
	 */
	String uid, content;

	@Override
	protected void findViewById() {
		setContentView(R.layout.activity_selectimg);
		sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = sp.getString("UID", "");
		llBack = (LinearLayout) findViewById(R.id.selectimg_ll_back);
		llSend = (LinearLayout) findViewById(R.id.selectimg_ll_send);
		etContent = (EditText) findViewById(R.id.selectimg_et_content);
		gridView = (GridView) findViewById(R.id.noScrollgridview);
		llBack.setOnClickListener(this);
		llSend.setOnClickListener(this);

		adapter = new PicAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Grid positions match indexes in selected, and the position one past the end is
				// the add cell. With nine chosen that cell is gone, so this branch cannot run.
				if (position == selected.size()) {
					// 最后一格是“添加”
					Intent intent = new Intent(Intent.ACTION_PICK, null);
					intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(intent, PICK_PICTURE);
				} else {
					// 点已选的图片取消选择
					selected.remove(position);
					// The refresh shifts the later pictures left by one cell.
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.selectimg_ll_back:
			backActivity();
			break;
		case R.id.selectimg_ll_send:
			content = etContent.getText().toString();
			// Only empty text is refused; text made only of spaces still passes.
			if (content.length() > 0) {
				publish();
			} else {
				disPlay("心情内容不能为空");
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or one that returns no Uri, adds nothing.
		if (requestCode == PICK_PICTURE && resultCode == RESULT_OK
				&& data != null && data.getData() != null) {
			ImageItem item = new ImageItem();
			// The content Uri string is stored as the path; publish turns it back into a Uri with
			// Uri.parse.
			item.imagePath = data.getData().toString();
			item.thumbnailPath = item.imagePath;
			item.isSelected = true;
			selected.add(item);
			adapter.notifyDataSetChanged();
		}
	}

	/** 上传文字和图片 */
	private void publish() {
		showProgressDialog("正在发表...");
		new Thread(new Runnable() {

			@Override
			public void run() {
				ArrayList<Uri> uris = new ArrayList<Uri>();
				for (ImageItem item : selected) {
					// Pictures whose Uri cannot be read are dropped by jpegFiles, not reported.
					uris.add(Uri.parse(item.imagePath));
				}
				FormFile[] files = jpegFiles(uris);
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uid", uid);
				params.put("SayContent", content);
				// filesCount is the number of pictures actually read. With no pictures it is 0 and
				// files is an empty array, not null, so submit still sends a multipart form.
				params.put("filesCount", String.valueOf(files.length));
				submit(BasicString.baseUrl2 + "PublishSay", params, uid, files, "发表成功");
			}
		}).start();
	}

	/** 已选图片，后面跟一个“添加”格（满 9 张时不显示） */
	class PicAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Three pictures give 4 cells with the add cell at position 3; nine pictures give 9
			// cells and no add cell.
			return selected.size() < MAX_PICTURES ? selected.size() + 1
					: selected.size();
		}

		@Override
		public Object getItem(int position) {
			// The add cell has no item behind it, so it gives null.
			return position < selected.size() ? selected.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 不复用 convertView：异步加载的图不会落到“添加”格上
			convertView = LayoutInflater.from(PublishedActivity.this).inflate(
					R.layout.item_published_grida, null);
			ImageView image = (ImageView) convertView
					.findViewById(R.id.item_grida_image);
			if (position < selected.size()) {
				OfenMethod.loadImage(PublishedActivity.this,
						selected.get(position).thumbnailPath, image);
			} else {
				// The platform's add icon marks the cell that opens the picker.
				image.setImageResource(android.R.drawable.ic_input_add);
			}
			return convertView;
		}
	}
}
