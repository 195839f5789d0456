/*
 * Turns each need map from the server reply into one row showing its needs text, description,
 * online or offline type, order status and number of orders. Need replaces or extends the public
 * mList and then notifies the adapter, and getCount, getItem and getView all read that list by
 * position. Each getView call inflates a new item view and fills it from the map's Needs,
 * SelfNeeds, OrderWay, OrderStatus and Orders entries.
 */
package com.obderia.needandskills;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obderia.bars.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NeedAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Public so that Need can swap or append rows directly, followed by notifyDataSetChanged; it
     * must not be null, since getCount reads its size.
     */
    public List<Map<String, Object>> mList;

    public NeedAdapter(Context c, List<Map<String, Object>> list) {
        mContext = c;
        mList = list;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row index doubles as the id, so ids shift when rows are replaced.
        return position;
    }

    public class ViewHolder {

        public TextView tvSkills;
        public TextView tvDescribe;
        public TextView tvIsOnLine;
        public TextView tvStatus;
        public TextView tvPeople;
        public TextView tvIsSucssed;

    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View contenView, ViewGroup parent) {
        ViewHolder holder = null;

        // Always inflate a fresh row so no text from a recycled row is left behind
        if (holder == null) {

            holder = new ViewHolder();
            contenView = mInflater.inflate(R.layout.item_need, null);

            holder.tvSkills = (TextView) contenView.findViewById(R.id.in_tv_skills);
            holder.tvDescribe = (TextView) contenView.findViewById(R.id.in_tv_describe);
            holder.tvIsOnLine = (TextView) contenView.findViewById(R.id.in_tv_is_online);
            holder.tvPeople = (TextView) contenView.findViewById(R.id.in_tv_people);
            holder.tvIsSucssed = (TextView) contenView.findViewById(R.id.in_tv_is_succeed);
            holder.tvStatus = (TextView) contenView.findViewById(R.id.in_tv_status);

            contenView.setTag(holder);
        } else {
            holder = (ViewHolder) contenView.getTag();
        }
        Map<String, Object> map = mList.get(position);
        String skills = (String) map.get("Needs");
        String describe = (String) map.get("SelfNeeds");
        String isOnline = (String) map.get("OrderWay");

        String status = (String) map.get("OrderStatus");

        holder.tvSkills.setText(skills);
        holder.tvDescribe.setText(describe);
        // An OrderWay of 1 selects the offline label; any other value, such as 0, selects the
        // online label.
        if (isOnline.equals("1")) {
            holder.tvIsOnLine.setText("线下需求");
        } else {
            holder.tvIsOnLine.setText("线上需求");
        }

        // Only the last character of OrderStatus is tested, checked from 0 to 4 in order. An
        // ending of 0 sets only the status label, endings 1 to 4 set both the status and
        // trade-result labels, and any other ending leaves both as inflated from the layout.
        if (status.endsWith("0")) {
            holder.tvStatus.setText("抢单中");
        } else if (status.endsWith("1")) {
            holder.tvStatus.setText("抢单成功");
            holder.tvIsSucssed.setText("交易开始");
        } else if (status.endsWith("2")) {
            holder.tvStatus.setText("抢单失败");
            holder.tvIsSucssed.setText("交易失败");
        } else if (status.endsWith("3")) {
            holder.tvIsSucssed.setText("交易成功");
            holder.tvStatus.setText("订单完成");
        } else if (status.endsWith("4")) {
            holder.tvIsSucssed.setText("交易失败");
            holder.tvStatus.setText("订单无效");
        }

        try {
            // The Orders entry is read as a list of order maps, and its size is shown as the
            // people count, so three orders show 3. If the entry is missing or not a list, the
            // exception is caught and the count keeps the layout's text.
            ArrayList<HashMap<String, Object>> orderList = (ArrayList<HashMap<String, Object>>) map.get("Orders");

            if (orderList.isEmpty()) {
                holder.tvPeople.setText("0");
            } else {
                int len = orderList.size();
                holder.tvPeople.setText(String.valueOf(len));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return contenView;
    }
}
