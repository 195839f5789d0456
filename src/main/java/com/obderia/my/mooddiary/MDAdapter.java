/*
 * Lists diary posts as rows showing the month, the day and a grid of the post's pictures. Each row
 * reads TalkTime, TalkContent, TalkID and SayFile from its map and hands the picture URLs, with
 * the time, content and id, to a per-row GridViewAdapter. The first row can also show a 今天 prompt
 * that opens PublishedActivity.
 */
package com.obderia.my.mooddiary;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.method.OfenMethod;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class MDAdapter extends BaseAdapter {

	private Context mContext;
	public List<Map<String, Object>> aList = null;
	private LayoutInflater layoutInflater;

	public MDAdapter(Context mContext, List<Map<String, Object>> list) {
		this.mContext = mContext;
		this.aList = list;
		layoutInflater = LayoutInflater.from(mContext);
	}

	public class ViewHolder {
		public TextView tvMonth, tvDay;
		public GridView hlPic;
		public LinearLayout llNoday;
	}

	@Override
	public int getCount() {
		// aList must not be null. The adapter keeps the caller's list reference rather than a
		// copy.
		return aList.size();
	}

	@Override
	public Object getItem(int position) {
		return aList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// 每次都重新创建视图，不复用 convertView
		if (true) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.item_mood_diary, null);
			holder.tvMonth = (TextView) convertView.findViewById(R.id.imd_tv_month);
			holder.tvDay = (TextView) convertView.findViewById(R.id.imd_tv_day);
			holder.hlPic = (GridView) convertView.findViewById(R.id.imd_gv);
			holder.llNoday = (LinearLayout) convertView.findViewById(R.id.imd_ll_noday);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Calendar cal = Calendar.getInstance();
		// today is formatted as yyyy-MM-dd so it can be compared with the first ten characters of
		// TalkTime.
		SimpleDateFormat mat = new SimpleDateFormat("yyyy-MM-dd");
		String today = mat.format(cal.getTime());
		Map<String, Object> map = aList.get(position);
		String sayTime = (String) map.get("TalkTime");
		// talkTime replaces the T separator with a space and is passed to the image pager. sayTime
		// stays unchanged so it can be sliced by position.
		String talkTime = sayTime.replace("T", " ");
		String sayContent = (String) map.get("TalkContent");
		String sayId = (String) map.get("TalkID");

		// This assumes TalkTime starts with yyyy-MM-dd, so characters 5–6 are the month and 8–9
		// the day. A value shorter than ten characters throws StringIndexOutOfBoundsException
		// here.
		String month = sayTime.substring(5, 7);
		String day = sayTime.substring(8, 10);

		holder.tvMonth.setText(month + "月");
		holder.tvDay.setText(day);

		String picStr = (String) map.get("SayFile");
		// Rows without pictures get no grid adapter. Because every row is freshly inflated, no
		// grid from another row carries over.
		if (picStr.length() > 0) {
			String[] strArray = OfenMethod.convertStrToArray(picStr);
			String[] sayPic = new String[strArray.length];

			for (int i = 0; i < strArray.length; i++) {
				String url = strArray[i];
				url = BasicString.SayUrl + url;

				sayPic[i] = url;
			}

			GridViewAdapter gvAdapter = new GridViewAdapter(mContext, sayPic, sayContent, talkTime,sayId);
			holder.hlPic.setAdapter(gvAdapter);
		}

		// 显示今天按钮
		if (position == 0) {
			// Only the first row can show the prompt. If its date differs from today, the prompt
			// is shown and the day label reads 今天 instead of the day number.
			if (sayTime.length() > 4) {
				if (!today.equals(sayTime.substring(0, 10))) {
					holder.llNoday.setVisibility(View.VISIBLE);
					holder.tvDay.setText("今天");
				} else {
					holder.llNoday.setVisibility(View.GONE);
				}
			} else {
				holder.tvDay.setText("今天");
				holder.llNoday.setVisibility(View.VISIBLE);
			}
		} else {
			holder.llNoday.setVisibility(View.GONE);
		}

		// Tapping the prompt opens PublishedActivity.
		holder.llNoday.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, PublishedActivity.class);
				mContext.startActivity(intent);
			}
		});

		return convertView;
	}

}
