/*
 * Shows the first-run guide: three inflated pages go into a ViewPager through GuideAdapter, and
 * the button inside the third page opens LoginAndRegister and closes this screen. The seen-guide
 * flag is written as soon as the screen is built, not when the button is pressed.
 */
package com.obderia.bars;

import android.content.SharedPreferences;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obderia.method.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 首次启动的引导页：三页左右滑动，最后一页的按钮进入登录注册。
 * StartPage 读 first_pref/isFirstIn，这里记为 false，下次启动不再显示。
 */
public class GuideActivity extends BaseActivity {
	private static final String SHAREDPREFERENCES_NAME = "first_pref";
	private ViewPager viewPager;
	/**
	 * Holds the pages in display order; GuideAdapter keeps a reference to this same list, so its
	 * size is the page count.
	 */
	private List<View> views = new ArrayList<View>();
	private Button btStart;

	@Override
	protected void findViewById() {
		setContentView(R.layout.guide);
		viewPager = (ViewPager) findViewById(R.id.guide_viewpager);

		LayoutInflater inflater = LayoutInflater.from(this);
		views.add(inflater.inflate(R.layout.what_new_one, null));
		views.add(inflater.inflate(R.layout.what_new_two, null));
		View last = inflater.inflate(R.layout.what_new_three, null);
		views.add(last);
		viewPager.setAdapter(new GuideAdapter(views));

		// The button is looked up on the inflated third page, because that page is not attached to
		// the window yet and the activity's own lookup would not reach it.
		btStart = (Button) last.findViewById(R.id.guide_bt_start);
		btStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openActivity(LoginAndRegister.class);
				finish();
			}
		});

		// 记录已看过引导页
		SharedPreferences preferences = getSharedPreferences(
				SHAREDPREFERENCES_NAME, MODE_PRIVATE);
		// commit writes synchronously, so leaving with Back before the last page still counts as
		// having seen the guide.
		preferences.edit().putBoolean("isFirstIn", false).commit();
	}

	class GuideAdapter extends PagerAdapter {
		private List<View> list;

		public GuideAdapter(List<View> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page view is both added to the container and returned as its key, which is why
			// isViewFromObject can compare by identity.
			container.addView(list.get(position), 0);
			return list.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(list.get(position));
		}
	}
}
