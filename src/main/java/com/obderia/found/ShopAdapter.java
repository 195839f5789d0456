/*
 * Adapts GftVariable items to square cells sized from the screen width, each showing an image,
 * name, price and popularity value. Images load through OfenMethod.loadGiftImage from
 * BasicString.PicUrl plus the item's img path. MyClickListener turns a click into the position
 * stored in the clicked view's tag.
 */
package com.obderia.found;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.method.OfenMethod;
import com.obderia.variable.GftVariable;

import java.util.ArrayList;
import java.util.List;

public class ShopAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	private MyClickListener mListener;

	public ArrayList<GftVariable> mList;

	/**
	 * The list must be an ArrayList or the cast throws; a null list is allowed and gives a count
	 * of zero.
	 */
	public ShopAdapter(Context context, MyClickListener listener,
			List<GftVariable> list) {
		mContext = context;
		mList = (ArrayList<GftVariable>) list;
		mListener = listener;
		mInflater = LayoutInflater.from(context);
	}
	
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder; 
		// each cell is about a quarter of the screen width
		int w=BasicString.swidth*(1)/4+2;
		if (convertView == null) { 
			holder = new ViewHolder(); 
			convertView = mInflater.inflate(R.layout.item_shop, null); 
			holder.iVImg=(ImageView) convertView.findViewById(R.id.ig_iv_img);
			holder.tvMoney=(TextView) convertView.findViewById(R.id.ig_tv_money);
			holder.tvName=(TextView) convertView.findViewById(R.id.ig_tv_gift_name);
			holder.llBuy=(LinearLayout) convertView.findViewById(R.id.ig_ll_all);
			holder.tvCharmValue=(TextView) convertView.findViewById(R.id.ig_tv_charm_value);
			holder.llContent=(LinearLayout) convertView.findViewById(R.id.is_ll_content);
			convertView.setTag(holder); 
		} else { 
			holder = (ViewHolder) convertView.getTag(); 
		} 
		// Sizes are reapplied on every call, recycled or not: the cell is w by w, the image w high
		// and the content 5 pixels narrower. With swidth 1080, w is 1080/4+2 = 272 and the content
		// is 267. All three views must sit in LinearLayouts for these casts.
		LinearLayout.LayoutParams llParams = (LinearLayout.LayoutParams) holder.llBuy.getLayoutParams();
		llParams.width = w;
		llParams.height = w;
		holder.llBuy.setLayoutParams(llParams);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.iVImg.getLayoutParams();
		params.height = w;
		holder.iVImg.setLayoutParams(params);
		LinearLayout.LayoutParams llparams = (LinearLayout.LayoutParams) holder.llContent.getLayoutParams();
		llparams.width = w - 5;
		holder.llContent.setLayoutParams(llparams);
		GftVariable gv=mList.get(position);
		String imgUrl=gv.img;
		String charmValue=gv.GoodCharmValue;
		holder.tvCharmValue.setText("人气"+charmValue);
		holder.tvName.setText(gv.goodsName);
		holder.tvMoney.setText("¥ "+gv.money);
		OfenMethod.loadGiftImage(mContext,BasicString.PicUrl+imgUrl, holder.iVImg);
		
		return convertView;
	}


	/**
	 * Subclasses get the position from the clicked view's tag, which must be an Integer for the
	 * cast to succeed.
	 */
	public static abstract class MyClickListener implements
			android.view.View.OnClickListener {
		public abstract void myOnClick(int postion, View v);

		@Override
		public void onClick(View v) {
			myOnClick((Integer) v.getTag(), v);
		}
	}

	/**
	 * Cached in the cell's tag so recycled cells skip the view lookups.
	 */
	public class ViewHolder {
		public ImageView iVImg;
		public TextView tvName,tvMoney,tvCharmValue;
		public LinearLayout llBuy,llContent;
	}
}
