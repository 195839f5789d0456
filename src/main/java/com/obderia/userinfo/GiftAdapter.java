/*
 * Supplies one image row per array entry to a horizontal list, reusing recycled rows through a
 * holder and loading each picture from BasicString.PicUrl followed by the entry.
 */
package com.obderia.userinfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.method.OfenMethod;

/**
 * Gift pictures in a row (received gifts, wish list) of the profile pages. mTitles holds the
 * gifts' GoodPic file names; a tap is left to the list's OnItemClickListener.
 */
public class GiftAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * The array is public and read directly by getCount and getView, so replacing it changes what
	 * the list shows the next time it asks the adapter.
	 */
	public String[] mTitles;

	public GiftAdapter(Context context, String[] titles) {
		this.mContext = context;
		this.mTitles = titles;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null array shows an empty list instead of failing.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when no recycled one is given; the holder saves the findViewById
		// lookup on reuse.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.horizontal_list_item, parent, false);
			holder = new ViewHolder();
			holder.ivGift = (ImageView) convertView.findViewById(R.id.hli_iv_gift);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// This runs on every bind, reused rows included, so each row gets the picture of its
		// current position.
		OfenMethod.loadGiftImage(mContext, BasicString.PicUrl + mTitles[position], holder.ivGift);
		return convertView;
	}

	private static class ViewHolder {
		private ImageView ivGift;
	}
}
