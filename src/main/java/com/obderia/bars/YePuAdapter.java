/*
 * Fills stacked card views, one per user record map, from item_yepu with a head image, voice and
 * follow indicators, sex icon, area, skill price, a row of labels and an age. getView reuses a
 * recycled view through a viewHolder kept in its tag, then sets the margins of each card's inner
 * frame from its position so later cards are more inset. Five clickable areas carry the position
 * as tag and share one MyClickListener, which hands it to myOnClick. Labels are inflated fresh on
 * each bind through addViewChild, which colors them in a repeating cycle of three.
 */
package com.obderia.bars;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obderia.db.BasicString;
import com.obderia.method.OfenMethod;
import com.obderia.method.RoundAngleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YePuAdapter extends BaseAdapter {
    private Context context;
	private LayoutInflater layoutInflater;
	private MyClickListener mListener;
	@SuppressWarnings("unused")
	private ArrayList<HashMap<String,Object>> lableList;
	public ArrayList<Map<String, Object>> aList = new ArrayList<Map<String, Object>>();
    public int lwHeight =0;
	
    public YePuAdapter(Context context,MyClickListener listener, List<Map<String, Object>> List) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        // The passed list must be an ArrayList, since it is cast here and kept by reference; this
        // replaces the empty list the field starts with.
        aList = (ArrayList<Map<String, Object>>) List;
        mListener = listener;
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

    @SuppressWarnings({ "unused", "unchecked" })
	@Override
    public View getView(final int position, View convertView,
            ViewGroup parent) {
        int card_width = BasicString.swidth * 9 / 10;
        viewHolder holder = null;
        
        if (convertView == null) {
        	holder = new viewHolder();
            convertView = layoutInflater.inflate(R.layout.item_yepu, null);
            // Inflating with a null root leaves the view without layout params, so full width and
            // wrapped height are set here.
            convertView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
			holder.ivPic = (RoundAngleImageView) convertView.findViewById(R.id.iy_iv_pic);
            holder.ivVoice = (ImageView) convertView.findViewById(R.id.iy_iv_voice);               //声音
            holder.ivFouces = (ImageView) convertView.findViewById(R.id.iy_iv_fouces);             //关注
            holder.tvFoucesNum = (TextView) convertView.findViewById(R.id.iy_tv_fouces_number);    //关注人数
            holder.tvNikeName = (TextView) convertView.findViewById(R.id.iy_tv_niakname);          //昵称
            holder.tvAge = (TextView) convertView.findViewById(R.id.iy_tv_age);                    //年龄
            holder.tvAddress = (TextView) convertView.findViewById(R.id.iy_tv_address);            //地区
            holder.tvSigntrue = (TextView) convertView.findViewById(R.id.iy_tv_singtrue);          //签名
            holder.tvSkill = (TextView) convertView.findViewById(R.id.iy_tv_skill);                //技能
            holder.tvPrice = (TextView) convertView.findViewById(R.id.iy_tv_price);                //价格
            
            holder.llLable = (LinearLayout) convertView.findViewById(R.id.iy_ll_lable);            //标签
            holder.llChat = (LinearLayout) convertView.findViewById(R.id.iy_ll_chat);              //聊天
            holder.llAboutMe = (LinearLayout) convertView.findViewById(R.id.iy_ll_about_me);       //我见过的人
            holder.reInfo = (RelativeLayout) convertView.findViewById(R.id.iy_rl_info);            //详细资料
            holder.tvSex = (TextView) convertView.findViewById(R.id.iy_tv_sex);                    //性别
            holder.ivSex = (ImageView) convertView.findViewById(R.id.iy_iv_sex);                    //性别
            holder.llSexBg = (LinearLayout) convertView.findViewById(R.id.iy_ll_sex_bg);           //性别
            holder.llShare = (LinearLayout) convertView.findViewById(R.id.iy_ll_share);            //分享
            holder.rlFouces = (RelativeLayout) convertView.findViewById(R.id.iy_rl_fouces);        //关注
            holder.ivIsReal = (ImageView) convertView.findViewById(R.id.iy_iv_real);               //个人认证
            
            holder.flBackground = (FrameLayout) convertView.findViewById(R.id.my_sliding_card_content_view);

            convertView.setTag(holder);
        } else {
            holder = (viewHolder) convertView.getTag();
        }
        // Margins grow with position: position 0 gives 30 left and right with 30 at the bottom,
        // position 2 gives 50 left and right with 10 at the bottom, so each later card is narrower
        // with less bottom space.
        FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParam.setMargins(position*10+30, 1, position*10+30, (3 - position)*10);
        holder.flBackground.setLayoutParams(layoutParam);
        
        // Set on every bind so recycled cards report the current position to the listener.
        holder.ivVoice.setOnClickListener(mListener);holder.ivVoice.setTag(Integer.valueOf(position));
        holder.rlFouces.setOnClickListener(mListener);holder.rlFouces.setTag(Integer.valueOf(position));
        holder.llChat.setOnClickListener(mListener);holder.llChat.setTag(Integer.valueOf(position));
        holder.llAboutMe.setOnClickListener(mListener);holder.llAboutMe.setTag(Integer.valueOf(position));
        holder.llShare.setOnClickListener(mListener);holder.llShare.setTag(Integer.valueOf(position));
        
        Map<String, Object> rv = aList.get(position);
        // Sex passes through the tag and back out as text; "0" picks the female icon and any other
        // value the male one.
        holder.tvSex.setTag(rv.get("Sex"));
        String sex = holder.tvSex.getTag().toString();
        String distance = String.valueOf(rv.get("Distance"));
        String signtrue = String.valueOf(rv.get("UserTalkContent"));
        String Nickname = String.valueOf(rv.get("Nickname"));
        // String.valueOf yields "null" for a missing entry, so the voice button shows only for a
        // real, non-empty value.
        String mp3 = String.valueOf(rv.get("SelfMp3"));
        String isLove = (String) rv.get("IsLove");
        String charm = (String) rv.get("Charming");
        String IsIdentified = (String) rv.get("IsIdentified");//是否实名认证
        String Current_area = (String) rv.get("Current_area");
        holder.tvNikeName.setText(Nickname);
        holder.tvSigntrue.setText(signtrue);
		String siteuser = BasicString.PicUrl + (String) rv.get("Head_pic");
		OfenMethod.loadImage(context, siteuser, holder.ivPic);
		
		// A missing or "null" area shows the fixed fallback text.
		if (!Current_area.equals("null") && Current_area.length() > 0) {
			holder.tvAddress.setText(Current_area);
		} else {
			holder.tvAddress.setText("未知");
		}
		
		if (charm.length() > 0 && !charm.equals("null")) {
			holder.tvFoucesNum.setText(charm);
		} else {
			holder.tvFoucesNum.setText("0");
		}
		
		if (!mp3.equals("null") && mp3.length() > 0) {
			holder.ivVoice.setVisibility(View.VISIBLE);
		} else {
			holder.ivVoice.setVisibility(View.GONE);
		}
		
		// Only "false" and "true" set a background; other values keep whatever the recycled view
		// had.
		if (isLove.equals("false")) {
			holder.ivFouces.setBackgroundResource(R.drawable.public_fouces_on); // 未收藏
		} else if (isLove.equals("true")) {
			holder.ivFouces.setBackgroundResource(R.drawable.public_fouces_off); // 已收藏
		}
		
		if (sex.equals("0")) {
			holder.ivSex.setBackgroundResource(R.drawable.yp_icon_female);//女 0
		} else {
			holder.ivSex.setBackgroundResource(R.drawable.yp_icon_male);//男 1
		}
		
		// The badge shows only for the exact value "2"; every other value hides it.
		if (IsIdentified.equals("2")) {
			holder.ivIsReal.setVisibility(View.VISIBLE);
		} else {
			holder.ivIsReal.setVisibility(View.GONE);
		}
		
		// Any exception in the skill block is caught and ignored, so the rest of the card is still
		// bound.
		Object skillLen = rv.get("Skills");
		if (skillLen != null) {
			try {
				HashMap<String, Object> skillMap = (HashMap<String, Object>) skillLen;
				String skillName = (String) skillMap.get("Skills");
				String PayMoney = (String) skillMap.get("PayMoney");
				String PayType = (String) skillMap.get("PayType");
				// An empty skill name hides the skill text; PayType 0 to 3 picks the price suffix
				// and other values leave the earlier price text.
				if (skillName.length() > 0) {
					holder.tvSkill.setText(skillName);
				} else {
					holder.tvSkill.setVisibility(View.GONE);
				}
				if (PayType.equals("0")) {
					holder.tvPrice.setText(PayMoney + "元/单");
				} else if (PayType.equals("1")) {
					holder.tvPrice.setText(PayMoney + "元/小时");
				} else if (PayType.equals("2")) {
					holder.tvPrice.setText(PayMoney + "元/半天");
				} else if (PayType.equals("3")) {
					holder.tvPrice.setText(PayMoney + "元/天");
				}
			} catch (Exception e) {
			}
		} else {
			// Without skill data both texts are blanked so a recycled card shows none of the
			// previous user's skill.
			holder.tvSkill.setText("");
			holder.tvPrice.setText("");
		}
		
		//添加标签
		lableList = (ArrayList<HashMap<String, Object>>) rv.get("MySelfMarks");
		// a recycled view still holds the previous item's labels
		holder.llLable.removeAllViews();
		// Only labels whose IsUsed is "true" are added; hotPosition counts just those, so the
		// colors cycle with no gaps from skipped labels.
		if (!lableList.isEmpty()) {
			int hotPosition = 0;
			for (HashMap<String, Object> map : lableList) {
				String IsUsed = (String) map.get("IsUsed");
				if (IsUsed.equals("true")) {
					View flView = addViewChild(hotPosition, map);
					holder.llLable.addView(flView);
					hotPosition++;
				}
			}
		}
		
		// 根据生日计算年龄
		String birthday = (String) rv.get("Birthday");
		String age = "";
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		// The first 10 characters are parsed as yyyy-MM-dd and the elapsed time is divided down to
		// whole 365-day years: about 10,000 days gives 27. A failed parse leaves age empty, so
		// only the suffix shows.
		if (birthday.length() > 5) {
			Calendar date = Calendar.getInstance();
			long currentTime = date.getTimeInMillis();
			try {
				String Birth = (String) birthday.subSequence(0, 10);
				long sbir = formatter.parse(Birth).getTime();
				long time = (currentTime - sbir) / 1000 / 60 / 60 / 24 / 365;
				if (time > 0) {
					age = String.valueOf(time);
				} else {
					age = "0";
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			age = "0";
		}
		holder.tvAge.setText(age + "岁");  
		
        return convertView;
    }

    /**
     * Inflates one label view with no parent, hides its check mark and shows MarkName; position %
     * 3 picks yellow, blue, red in turn, so the fourth used label (position 3) is yellow again.
     */
    private View addViewChild(int position, HashMap<String, Object> map) {
		View view = LayoutInflater.from(context).inflate(R.layout.item_marks,null);
		TextView tvLableName = (TextView) view.findViewById(R.id.im_tv_lable); //标签
		ImageView ivChoose = (ImageView) view.findViewById(R.id.im_lable_iv_choose);  //标签选框勾选
		ivChoose.setVisibility(View.GONE);
		String maskName = (String) map.get("MarkName");
		tvLableName.setText(maskName);//赋值
		switch (position % 3) {
		case 0:
			tvLableName.setBackgroundResource(R.drawable.corner_lable_bg_yellow);
			break;
		case 1:
			tvLableName.setBackgroundResource(R.drawable.corner_lable_bg_blue);
			break;
		case 2:
			tvLableName.setBackgroundResource(R.drawable.corner_lable_bg_red);
			break;
		}
		return view;
	}
    
    /**
     * Caches the card's child views found at inflation so getView reaches them through the tag.
     */
    public class viewHolder {
    	public FrameLayout flBackground;
    	
        public RelativeLayout rlFouces,reInfo;
        public LinearLayout llLable,llChat,llAboutMe,llSexBg,llShare;
        public RoundAngleImageView ivPic;
        public ImageView ivVoice,ivFouces,ivSex,ivIsReal;
        public TextView tvSex,tvNikeName,tvAge,tvAddress,tvFoucesNum,tvSigntrue,tvSkill,tvPrice;
    }
    
    /**
     * Subclass and implement myOnClick; onClick casts the clicked view's tag to Integer, which
     * getView sets on the five clickable areas.
     */
    public abstract static class MyClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			myOnClick((Integer) v.getTag(), v);
		}
		public abstract void myOnClick(int position, View v);
	}
}
