/*
 * Fills a skill-or-need row from one skill's map: Skills as the title, SelfDesc after a
 * description label, OrderWay as offline or online, and a price from PayMoney with the unit chosen
 * by PayType.
 */
package com.obderia.userinfo;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * A user's skills on the profile pages (GetUserDetail's skills): name, price, online or offline
 * and the description of each skill.
 */
public class UserSkillAdapter extends UserSkillNeedAdapter {

	public UserSkillAdapter(List<Map<String, Object>> list, Context context) {
		super(list, context);
	}

	@Override
	protected void show(ViewHolder holder, Map<String, Object> map) {
		String payMoney = (String) map.get("PayMoney");
		String payType = (String) map.get("PayType");
		holder.tvName.setText((String) map.get("Skills"));
		holder.tvDetails.setText("技能描述：" + map.get("SelfDesc"));
		// OrderWay 1 is offline, anything else online
		holder.tvWay.setText("1".equals(map.get("OrderWay")) ? "线下交易" : "线上交易");
		// PayType 0 to 3: per order, hour, half day, day
		if ("0".equals(payType)) {
			// Example: PayMoney "50" with PayType "1" shows 50元/小时.
			holder.tvPrice.setText(payMoney + "元/单");
		} else if ("1".equals(payType)) {
			holder.tvPrice.setText(payMoney + "元/小时");
		} else if ("2".equals(payType)) {
			holder.tvPrice.setText(payMoney + "元/半天");
		} else if ("3".equals(payType)) {
			holder.tvPrice.setText(payMoney + "元/天");
		} else {
			// An unknown or missing PayType clears the price, which a recycled row would otherwise
			// keep.
			holder.tvPrice.setText("");
		}
	}
}
