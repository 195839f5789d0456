/*
 * Backs a list of banks to choose from: each row shows a bank name, a logo loaded from
 * BasicString.bankUrl plus the row's BankLogo value, and a tick image. The caller passes a list of
 * maps and later calls selection with the chosen index. getView compares each row's position with
 * that index to pick the ticked or unticked drawable. The list is held by reference in the public
 * aList field, so changes the caller makes to it show up on the next redraw.
 */
package com.obderia.my;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.method.OfenMethod;

import java.util.List;
import java.util.Map;

/**
 * 订制选择银行选框列表
 */
public class BankTypeAdapter extends BaseAdapter
{
	private Context mContext;
	  private LayoutInflater mInflater;
	  /**
	   * Each map must carry String values under BankName and BankLogo; getView casts both, and a
	   * value of another type throws ClassCastException.
	   */
	  public List<Map<String, Object>> aList;
	  /**
	   * -1 means no row is ticked, since adapter positions start at 0.
	   */
	  private int selectedPosition = -1;
	  public BankTypeAdapter(Context context, List<Map<String, Object>> list) 
	  {
		      mContext = context;
		      aList = list;
		      mInflater = LayoutInflater.from(mContext);
	  }
	@Override
	public int getCount() {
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
	/**
	 * Only stores the index; ticks change on the next getView pass, such as after
	 * notifyDataSetChanged. Passing 2 ticks the third row and unticks every other row.
	 */
	public void selection(int position) { 
	     selectedPosition = position; 
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		  ViewHolder holder = null;
	      // 每次都重新生成行布局，不复用convertView
	      if (true)
	      {
	          holder = new ViewHolder();
	          convertView = mInflater.inflate(R.layout.item_bank, null);
	          holder.ivBank=(ImageView) convertView.findViewById(R.id.ib_iv_bank_icon);
	          holder.tvBankName=(TextView) convertView.findViewById(R.id.ib_tv_bank);
	          holder.ivIsSelect=(ImageView) convertView.findViewById(R.id.ib_iv_is_select);
	          convertView.setTag(holder);
	      }
	      else
	      {
	          holder = (ViewHolder) convertView.getTag();
	      }
	        Map<String, Object> map=aList.get(position);
	        String bankIcon=(String) map.get("BankLogo");
	        String bankName=(String) map.get("BankName");
	        holder.tvBankName.setText(bankName);
	        OfenMethod.loadGiftImage(mContext, BasicString.bankUrl+bankIcon, holder.ivBank);
	        if (selectedPosition == position) 
	        { 
	        	holder.ivIsSelect.setSelected(true); 
	        	holder.ivIsSelect.setBackgroundResource(R.drawable.report_tick);
	        } 
	        else 
	        { 
	        	holder.ivIsSelect.setSelected(false); 
	        	holder.ivIsSelect.setBackgroundResource(R.drawable.report_tick0);
	        } 
		return convertView;
	}
	public class ViewHolder
	{
		 public ImageView ivBank;
		 public TextView tvBankName;
		 public ImageView ivIsSelect;
	}
}
