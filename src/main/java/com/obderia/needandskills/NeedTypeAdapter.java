/*
 * Turns a string array into grid cells, one inflated text row per entry, and gives the last entry
 * a different background so it stands apart from the others.
 */
package com.obderia.needandskills;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obderia.bars.R;

public class NeedTypeAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
    public String[] content;
    private Context mContext;
    
    public NeedTypeAdapter(Context mContext,String[] content) {
    	this.content = content;
    	this.mContext = mContext;
        mInflater = LayoutInflater.from(this.mContext);
    }
	@Override
	public int getCount() {
		// The count follows the array's length, so every array entry becomes exactly one cell.
		return content.length;
	}

	@Override
	public Object getItem(int position) {
		return content[position];
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, matching the index that NeedProject reads from its own copy of the
		// array.
		return position;
	}

	@Override
	public View getView(int position, View contenView, ViewGroup arg2) {
		ViewHolder holderView= null;
		// always inflates a fresh view, so the last item's background is never carried over to a recycled row
		if(true) {
			holderView = new ViewHolder();
			// Inflated with no parent, so the returned row is attached by the grid itself.
			contenView = mInflater.inflate(R.layout.item_need_type, null);
			holderView.tvContent = (TextView) contenView.findViewById(R.id.int_tv_content);
			contenView.setTag(holderView);
		}else {
			holderView = (ViewHolder) contenView.getTag();
		}
		holderView.tvContent.setText(content[position]);
		// Marks only the final cell; for an eight-entry array, position 7 gets need_type_other,
		// and in NeedProject that cell is always "自定义其他".
		if(content.length == (position+1)){
			holderView.tvContent.setBackgroundResource(R.drawable.need_type_other);
		}
		return contenView;
	}
	
	/**
	 * Holds the row's text view so it can be read back from the view tag.
	 */
	public class ViewHolder{
		public TextView tvContent;					//内容
	}

}
