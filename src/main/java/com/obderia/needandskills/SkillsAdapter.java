/*
 * Turns each skill map from the server into a list row showing name, price, description, trade
 * mode and an on/off switch. In edit mode (flag 1) the edit/delete buttons replace the switch.
 * Delete, edit and switch actions pass the row's DUserSkillsId to the ISkillAdapterListen set by
 * the activity. The activity replaces mList directly and then calls notifyDataSetChanged.
 */
package com.obderia.needandskills;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obderia.bars.R;

import java.util.List;
import java.util.Map;

/**
 * 技能管理适配器
 */
public class SkillsAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Public so the activity can swap or extend it. getCount reads it directly, so it must not be
	 * null.
	 */
	public List<Map<String, Object>> mList;
	private Context mContext;
	int flag = 0;//0默认模式，1编辑模式  
	/**
	 * When nonzero, every drawn switch is forced to checked, whatever the row's IsUsed value.
	 */
	int isOn = 0 ;//开启/关闭是否正常
	private ISkillAdapterListen skillAdapterListen = null;

	public SkillsAdapter(Context context, List<Map<String, Object>> list) {

		mContext = context;
		mList = list;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return mList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The row position doubles as its id.
		return arg0;
	}

	/**
	 * 设置1可编辑，设置0编辑完成
	 */
	public void setFlag(int i) {
		flag = i;
		notifyDataSetChanged();
	}
	/**
	 * 是否开启关闭
	 * */
	public void isOnOff(int i){
		isOn = i;
		notifyDataSetChanged();
	}
	@Override
	public View getView(int position, View contenView, ViewGroup arg2) {
		ViewHolder holder = null;

		View view = contenView;
		// 每次都新建视图，不复用旧的
		if (true) {
			holder = new ViewHolder();
			view = mInflater.inflate(R.layout.item_skills, null);
			holder.tvSkillsName = (TextView) view.findViewById(R.id.is_tv_skills_name);
			holder.tvPrice = (TextView) view.findViewById(R.id.is_tv_skills_price);
			holder.tvDetails = (TextView) view.findViewById(R.id.is_tv_details);
			holder.tvIsOnline = (TextView) view.findViewById(R.id.is_tv_is_online);
			holder.onOff = (SkillSwitch) view.findViewById(R.id.is_ss_onoff);
			holder.llDeleteEdit = (LinearLayout) view.findViewById(R.id.is_ll_edit_delete);
			holder.ibDelete = (ImageButton) view.findViewById(R.id.is_iv_delete);
			holder.ibEdit = (ImageButton) view.findViewById(R.id.is_iv_edit);
			view.setTag(holder);
		} else {

			holder = (ViewHolder) view.getTag();
		}

		// Values are cast to String. IsUsed, OrderWay and PayType must be present, because equals
		// is called on them.
		Map<String, Object> map = mList.get(position);
		String skillName = (String) map.get("Skills");
		String describe = (String)map.get("SelfDesc");
		String orderWay = (String)map.get("OrderWay");
		String payNumber = (String)map.get("PayMoney");
		String payType = (String)map.get("PayType");
		String isUsed = (String)map.get("IsUsed");
		final String recordId =(String)map.get("DUserSkillsId"); 
		
		holder.tvSkillsName.setText(skillName);
		holder.tvDetails.setText("技能描述："+describe);
		// IsUsed "0" means on, the inverse of what the switch listener sends back below.
		if(isUsed.equals("0")){
			holder.onOff.setChecked(true);
		}else{
			holder.onOff.setChecked(false);
		}
		if(orderWay.equals("1")){
			holder.tvIsOnline.setText("线下交易");
		}else{
			holder.tvIsOnline.setText("线上交易");
		}
		// A PayType outside 0 to 3 leaves the price text as the layout set it.
		if(payType.equals("0")){
			holder.tvPrice.setText(payNumber+"元/单");
		}else if(payType.equals("1")){
			holder.tvPrice.setText(payNumber+"元/小时");
		}else if(payType.equals("2")){
			holder.tvPrice.setText(payNumber+"元/半天");
		}else if(payType.equals("3")){
			holder.tvPrice.setText(payNumber+"元/天");
		}

		if (flag == 0) {
			holder.llDeleteEdit.setVisibility(View.GONE);
			holder.onOff.setVisibility(View.VISIBLE);
			} else {
			holder.llDeleteEdit.setVisibility(View.VISIBLE);
			holder.onOff.setVisibility(View.GONE);
		}
		if(isOn != 0){
			holder.onOff.setChecked(true);
		}
		//删除按钮监听
		holder.ibDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// setSkillAdapterListen must be called before any button is tapped.
				skillAdapterListen.deleteListen(recordId);
				
			}
		});
		//编辑按钮监听
		holder.ibEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				skillAdapterListen.editListen(recordId);
				
			}
		});
		//开启和关闭的开关监听
		holder.onOff.setOnCheckedChangeListener(new SkillSwitch.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(SkillSwitch switchView, boolean isChecked) {
				String isUse = "";
				// Checked sends "0" and unchecked sends "1", matching the IsUsed values read
				// above.
				if(isChecked){
					isUse = "0";
				}else{
					isUse = "1";
				}
				skillAdapterListen.switchListen(recordId,isUse);
				
			}
		});
		return view;
	}

	/**
	 * 设置点击监听
	 * */
	public void setSkillAdapterListen(ISkillAdapterListen listen){
		skillAdapterListen = listen;
	}
	
	/**
	 * 接口回调
	 * */
	public interface ISkillAdapterListen{
		void  deleteListen(String recordId);
		void  editListen(String recordId);
		void switchListen(String recordId,String isOn);
	}
	public class ViewHolder {
		
		public TextView tvSkillsName, tvPrice, tvDetails,tvIsOnline;// 名称 价格 描述 交易方式
		public SkillSwitch onOff;// 是否开启
		public LinearLayout llDeleteEdit;//编辑删除布局
		public ImageButton ibDelete, ibEdit;
	}

}
