/*
 * Grid adapter over an array of full image URLs. Each cell loads its image. A tap opens
 * ImagePagerActivity with the whole array and the tapped index, so the pager starts at that
 * picture.
 */
package com.obderia.found;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obderia.bars.R;
import com.obderia.method.OfenMethod;
import com.obderia.my.mooddiary.FriendsCircle;
import com.loveplusplus.demo.image.ImagePagerActivity;

public class FriendPicAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	public String[] mTitles;
	FriendsCircle mdActivty;

	public FriendPicAdapter(Context context, String[] titles) {
		this.mContext = context;
		this.mTitles = titles;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);;
	}

	@Override
	public int getCount() {
		// A null array gives an empty grid instead of an exception from .length.
		return mTitles == null ? 0 : mTitles.length;
	}
	

	@Override
	public Object getItem(int position) {
		return mTitles[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Cells are recycled through the ViewHolder tag. The click listener is replaced on each
		// bind, so the captured position always matches the cell.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_gv_pic, null);
			holder.mImage = (ImageView) convertView.findViewById(R.id.igp_pic);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String url=mTitles[position];
		OfenMethod.loadImage(mContext, url, holder.mImage);
		holder.mImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext, ImagePagerActivity.class);
        		intent.putExtra("page", "2");
        		intent.putExtra("idp_time", "");
        		intent.putExtra("idp_content", "");
        		intent.putExtra("idp_sayId", "");
     		    // Passes the full URL array given to the constructor; image_index picks the
     		    // starting picture.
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
