/*
 * Feeds a grid of images for one diary entry. Each cell loads one URL from mTitles with
 * OfenMethod.loadImage. A tap opens ImagePagerActivity at that index, passing the whole URL array
 * plus the entry's time, content and id. MDAdapter builds one instance per row, with URLs already
 * prefixed by BasicString.SayUrl.
 */
package com.obderia.my.mooddiary;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obderia.bars.R;
import com.obderia.method.OfenMethod;
import com.loveplusplus.demo.image.ImagePagerActivity;

public class GridViewAdapter extends BaseAdapter {
	MoodDiary mdActivty;
	private Context mContext;
	public String[] mTitles;
	private LayoutInflater mInflater;
	public String contentStr;
	public String timeStr;
	public String sayIdStr;

	public GridViewAdapter(Context context, String[] titles, String content,
			String time,String sayId) {
		mContext = context;
		mTitles = titles;
		contentStr = content;
		timeStr = time;
		sayIdStr = sayId;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null array gives an empty grid rather than an exception.
		return mTitles == null ? 0 : mTitles.length;
	}

	@Override
	public Object getItem(int position) {
		return mTitles[position];
	}

	@Override
	public long getItemId(int id) {

		return id;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {

		ViewHolder holder;
		// Recycled cells keep their ImageView in the tag, so inflation and lookup happen once per
		// cell.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_gv_pic, null);
			holder.mImage = (ImageView) convertView
					.findViewById(R.id.igp_pic);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String url = mTitles[position];

		OfenMethod.loadImage(mContext, url, holder.mImage);
		
		// The listener is reset on every bind, so a recycled cell opens the pager at its current
		// position, not the one it first showed.
		holder.mImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext, ImagePagerActivity.class);
				intent.putExtra("page", "1");
				intent.putExtra("idp_time", timeStr);
				intent.putExtra("idp_content", contentStr);
				intent.putExtra("idp_sayId", sayIdStr);
				intent.putExtra("image_urls", mTitles);
				intent.putExtra("image_index", position);
				mContext.startActivity(intent);
			}
		});
	

		return convertView;
	}

	private static class ViewHolder {
		private ImageView mImage;
	}


}
