/*
 * The caller sets cycle mode, then calls setData once the fragment's view exists: setData fills
 * the views made in onCreateView and sizes the dots by isCycle. currentPosition links the parts.
 * onPageSelected maps a copy page to its real page, onPageScrollStateChanged jumps there once
 * scrolling stops, and tap handling looks up infos with it. The wheel is one delayed Runnable that
 * never reposts itself; every page selection and every idle state restarts it, which keeps it
 * turning.
 */
package com.obderia.userinfo.pic;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obderia.bars.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picture banner (a fragment placed in the screen's layout): a pager of the given ImageViews with
 * one indicator dot per picture. When cycling, the view list comes padded by the caller (a copy of
 * the last picture first, a copy of the first picture last) and the pager jumps from a copy to
 * the real page, so paging goes round endlessly. With the wheel on, it turns to the next page every
 * setTime(ms) milliseconds. A tap on a page goes to the ImageCycleViewListener.
 */
public class CycleViewPager extends Fragment implements ViewPager.OnPageChangeListener {

	/**
	 * A final list refilled by setData; the adapter reads it directly, so its size is the page
	 * count.
	 */
	private final List<ImageView> imageViews = new ArrayList<ImageView>();
	/**
	 * Holds one entry per real picture, in page order; the tap lookup indexes it without the
	 * copies.
	 */
	private List<ADInfo> infos;
	private ImageView[] indicators;
	private LinearLayout indicatorLayout;
	private ViewPager viewPager;
	private ImageCycleViewListener mImageCycleViewListener;

	private boolean isCycle = false;
	private boolean isWheel = false;
	private int time = 5000;
	/** page of the pager shown now, copies already mapped to their real page */
	private int currentPosition = 0;

	private final Handler handler = new Handler();
	private final Runnable wheelRunnable = new Runnable() {
		@Override
		public void run() {
			// Skips the turn when the wheel was switched off, the fragment has left its activity,
			// or there is only one page.
			if (isWheel && getActivity() != null && imageViews.size() > 1) {
				// Wraps to page 0 past the end. In a cycling list of 7 pages, page 5 moves to page
				// 6, the copy of the first picture, which onPageSelected maps to page 1.
				viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % imageViews.size(), true);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_cycle_viewpager_contet, container, false);
		viewPager = (ViewPager) view.findViewById(R.id.cycle_view_pager);
		indicatorLayout = (LinearLayout) view.findViewById(R.id.cycle_ll_indicator);
		return view;
	}

	public void setData(List<ImageView> views, List<ADInfo> list,
			ImageCycleViewListener listener) {
		mImageCycleViewListener = listener;
		infos = list;
		imageViews.clear();
		imageViews.addAll(views);
		// An empty list stops here, before the dots and the adapter are set up.
		if (imageViews.isEmpty()) {
			return;
		}

		// one dot per real picture (the two copies of a cycling list have none)
		int count = isCycle ? imageViews.size() - 2 : imageViews.size();
		indicators = new ImageView[count];
		indicatorLayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		for (int i = 0; i < count; i++) {
			indicators[i] = (ImageView) inflater.inflate(
					R.layout.view_cycle_viewpager_indicator, indicatorLayout, false);
			indicatorLayout.addView(indicators[i]);
		}

		viewPager.setOnPageChangeListener(this);
		viewPager.setAdapter(new ViewPagerAdapter());
		// When cycling, the pager starts on page 1, the first real picture, not the leading copy;
		// either way the first dot is lit.
		currentPosition = isCycle ? 1 : 0;
		viewPager.setCurrentItem(currentPosition);
		setIndicator(0);
	}

	public void setCycle(boolean isCycle) {
		this.isCycle = isCycle;
	}

	public boolean isCycle() {
		return isCycle;
	}

	/** Turns the automatic paging on or off. */
	public void setWheel(boolean isWheel) {
		this.isWheel = isWheel;
		restartWheel();
	}

	/** Milliseconds between two automatic page turns. */
	public void setTime(int time) {
		this.time = time;
		restartWheel();
	}

	/** Moves the indicator dots to the bottom centre of the banner. */
	public void setIndicatorCenter() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) indicatorLayout
				.getLayoutParams();
		// A rule value of 0 removes ALIGN_PARENT_RIGHT; the cast requires the dot row to sit in a
		// RelativeLayout.
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		indicatorLayout.setLayoutParams(params);
	}

	private void restartWheel() {
		// Removing first keeps at most one pending turn, so repeated calls never speed up the
		// wheel.
		handler.removeCallbacks(wheelRunnable);
		if (isWheel) {
			handler.postDelayed(wheelRunnable, time);
		}
	}

	private void setIndicator(int selected) {
		if (indicators == null) {
			return;
		}
		for (int i = 0; i < indicators.length; i++) {
			indicators[i].setImageResource(i == selected ? R.drawable.icon_point_pre
					: R.drawable.icon_point);
		}
	}

	@Override
	public void onPageSelected(int position) {
		int max = imageViews.size() - 1;
		currentPosition = position;
		if (isCycle) {
			// Example with 7 pages (max 6): page 0 maps to 5, the real last picture, and page 6
			// maps to 1. The dots are offset by the leading copy, so page 5 lights dot 4.
			if (position == 0) {
				currentPosition = max - 1;
			} else if (position == max) {
				currentPosition = 1;
			}
			setIndicator(currentPosition - 1);
		} else {
			setIndicator(currentPosition);
		}
		restartWheel();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			// from a copy at either end to the real page it shows, without animation
			if (isCycle && viewPager.getCurrentItem() != currentPosition) {
				// The jump waits for the idle state so that the swipe onto the copy finishes
				// before the page silently changes.
				viewPager.setCurrentItem(currentPosition, false);
			}
			// Idle restarts the countdown, so the next automatic turn comes a full period after
			// the user lets go.
			restartWheel();
		} else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
			// no automatic turn while the user drags
			handler.removeCallbacks(wheelRunnable);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onDestroy() {
		// Drops a pending turn so that the runnable does not run after the fragment is destroyed.
		handler.removeCallbacks(wheelRunnable);
		super.onDestroy();
	}

	private class ViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are the ImageViews themselves, so identity is the match.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is the caller's own view, so the end copies must be separate ImageView
			// objects, because a view that already has a parent cannot be added again.
			ImageView v = imageViews.get(position);
			// The click reads currentPosition at tap time instead of the page index, so a tap on a
			// copy reports its real picture.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// the shown page counts the leading copy when cycling
					ADInfo info = infos.get(isCycle ? currentPosition - 1 : currentPosition);
					// The position passed on is the pager page, not the index into infos.
					mImageCycleViewListener.onImageClick(info, currentPosition, v);
				}
			});
			container.addView(v);
			return v;
		}
	}

	/** A tap on a banner page. */
	public interface ImageCycleViewListener {
		public void onImageClick(ADInfo info, int position, View imageView);
	}
}
