/*
 * Fills a skill-or-need row from one need's map: Needs as the title, SelfNeeds after a description
 * label, OrderWay as offline or online, and the price view hidden.
 */
package com.obderia.userinfo;

import android.content.Context;
import android.view.View;

import java.util.List;
import java.util.Map;

/**
 * A user's needs on the profile pages (GetUserDetail's needs): project, online or offline and the
 * description of each need.
 */
public class UserNeedAdapter extends UserSkillNeedAdapter {

	public UserNeedAdapter(List<Map<String, Object>> list, Context context) {
		super(list, context);
	}

	@Override
	protected void show(ViewHolder holder, Map<String, Object> map) {
		// Values are cast to String, so these keys must hold strings or be absent.
		holder.tvName.setText((String) map.get("Needs"));
		holder.tvDetails.setText("需求描述：" + map.get("SelfNeeds"));
		// OrderWay 1 is offline, anything else online
		holder.tvWay.setText("1".equals(map.get("OrderWay")) ? "线下需求" : "线上需求");
		// a need carries no price of its own
		holder.tvPrice.setVisibility(View.GONE);
	}
}
