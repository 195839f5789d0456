/*
 * Adapts a list of nearby-user maps into list rows showing avatar, nickname, sex badge, distance,
 * age and an add button. getView reuses cached ItemView holders through the view's tag and fills
 * each row from the map at that position. Every add button has the adapter itself as its click
 * listener and carries its row position as its tag. The adapter forwards each click unchanged to
 * the MyCallback it was given, so the caller can read the tag to find which row was tapped.
 */
package com.obderia.my;

import android.annotation.SuppressLint;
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
import com.obderia.method.RoundImageView;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class AddNearbyPeopleAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    private MyCallback myCallback;

    /**
     * Public and read directly by getCount and getView, so changes to this list show after the
     * adapter is notified.
     */
    public List<Map<String, Object>> aList;

    private LayoutInflater layoutInflater;

    /**
     * Sized from getCount when the adapter is constructed.
     */
    private boolean[] hasChecked;

    public AddNearbyPeopleAdapter(Context context, List<Map<String, Object>> aList, MyCallback mycallback) {
        super();
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.aList = aList;
        this.hasChecked = new boolean[getCount()];
        this.myCallback = mycallback;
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
        // Every row reports id 0.
        return 0;
    }

    @SuppressLint({"InflateParams", "SetTextI18n", "SdCardPath"})
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ItemView item;
        // A new row is inflated and its holder stored as the tag; a recycled row reuses its
        // holder, so every field set below must be set again for each position.
        if (convertView == null) {
            item = new ItemView();
            convertView = layoutInflater.inflate(
                    R.layout.item_addnearby_people, null);
            item.imgHead_pic = (RoundImageView) convertView
                    .findViewById(R.id.iap_iv_head);
            item.tvAge = (TextView) convertView
                    .findViewById(R.id.iap_tv_age);
            item.tvNickname = (TextView) convertView
                    .findViewById(R.id.iap_tv_nickname);
            item.tvAdd = (TextView) convertView.findViewById(R.id.iap_tv_add);
            item.tvDistance = (TextView) convertView.findViewById(R.id.iap_tv_distance);
            // 隐藏的真实值
            item.tvValue = (TextView) convertView.findViewById(R.id.iap_tv_value);
            // 性别
            item.tvSex = (TextView) convertView.findViewById(R.id.iap_tv_sex);
            item.llSexBg = (LinearLayout) convertView.findViewById(R.id.iap_ll_sex_bg);
            item.ivSexBg = (ImageView) convertView.findViewById(R.id.iap_iv_sex);
            convertView.setTag(item);
        } else {
            item = (ItemView) convertView.getTag();
        }

        item.tvAdd.setOnClickListener(this);
        // The position is boxed into the tag so the callback can tell which row's add button was
        // tapped.
        item.tvAdd.setTag(Integer.valueOf(position));
        // 绑定数据
        Map<String, Object> rv = aList.get(position);
        // isLove is stored as text in a hidden view's tag; only the exact string "false" shows the
        // add button, and any other value, including a missing key that becomes "null", hides it.
        item.tvValue.setTag(String.valueOf(rv.get("isLove")));
        String relation = item.tvValue.getTag().toString();
        if (relation.equals("false")) {
            item.tvAdd.setVisibility(View.VISIBLE);
        } else {
            item.tvAdd.setVisibility(View.GONE);
        }

        String Distance = String.valueOf(rv.get("Distance"));
        // 计算年龄
        String birthday = (String) rv.get("Birthday");
        // 计算距离
        if (Distance.equals("null") || Distance.equals("")) {
            item.tvDistance.setText("未知");
        } else {
            DecimalFormat df = new DecimalFormat("0.00");// 格式化小数
            String dt = df.format(Double
                    .parseDouble(Distance));
            item.tvDistance.setText(dt + "km");
        }

        // 头像
        String siteuser = BasicString.PicUrl + (String) rv.get("Head_pic");
        OfenMethod.loadHeadImage(context, siteuser, item.imgHead_pic);
        item.tvNickname.setText(String.valueOf(rv.get("Nickname")));// 昵称
        item.tvSex.setTag(String.valueOf(rv.get("Sex")));// 性别
        String sex = item.tvSex.getTag().toString();
        // A sex value of "0" picks the nearby_icon_female drawable on the red background; any
        // other value, including "null", picks the male drawable on the blue background.
        if (sex.equals("0")) {
            item.ivSexBg.setBackgroundResource(R.drawable.nearby_icon_female);
            item.llSexBg.setBackgroundResource(R.drawable.nearby_iv_red_bg);
        } else {
            item.ivSexBg.setBackgroundResource(R.drawable.nearby_icon_male);
            item.llSexBg.setBackgroundResource(R.drawable.nearby_iv_bule_bg);
        }

        try {
            String age = "";
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

            // Only the first ten characters are parsed as yyyy-MM-dd. The age is the elapsed
            // milliseconds divided down to days and then by 365 with integer division; for
            // example, 3,660 days gives 10. A result of 0 or less, or a birthday of five
            // characters or fewer, shows "unknown".
            if (birthday.length() > 5) {
                long ksdata = Calendar.getInstance().getTimeInMillis();// 当前毫秒数
                try {
                    long l = (ksdata - format.parse(birthday.subSequence(0, 10).toString()).getTime()) / 1000 / 60
                            / 60 / 24 / 365;
                    if (l > 0) {
                        age = String.valueOf(l);
                    } else {
                        age = "未知";
                    }
                } catch (ParseException e) {
                    // On a parse failure age stays empty, so the row's age text is cleared.
                    e.printStackTrace();
                }
            } else {
                age = "未知";
            }

            item.tvAge.setText(age);
        } catch (Exception e) {
            // Other failures, such as a null birthday, skip setting the age, so a recycled row can
            // keep the previous row's age.
            e.printStackTrace();
        }
        return convertView;
    }

    public final class ItemView {
        public RoundImageView imgHead_pic;
        public TextView tvAge;
        public TextView tvNickname;
        public TextView tvAdd;
        public TextView tvDistance;
        public TextView tvSex;
        public LinearLayout llSexBg;
        public ImageView ivSexBg;
        public TextView tvValue;
    }

    // 接口回调
    public interface MyCallback {
        public void click(View v);
    }

    @Override
    public void onClick(View v) {
        myCallback.click(v);
    }
}
