// Stands in for the Swipecards card stack (com.lorentzos.flingswipe.SwipeFlingAdapterView), whose
// published click callback takes two arguments where the app's takes three
// (onItemClicked(int, Object, View)). A small card stack written from its callers: it shows the
// adapter's first few items stacked (item 0 on top); dragging or flinging the top card sideways
// past a threshold throws it out (removeFirstObjectInAdapter, then onLeftCardExit or
// onRightCardExit with its item), a shorter drag puts it back, a tap reports onItemClicked.
package com.lorentzos.flingswipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

public class SwipeFlingAdapterView extends AdapterView<Adapter> {

	/** Cards shown at once. */
	private static final int MAX_VISIBLE = 4;
	/** onAdapterAboutToEmpty is called when this many items or fewer are left. */
	private static final int MIN_ADAPTER_STACK = 6;

	private Adapter adapter;
	private onFlingListener flingListener;
	private OnItemClickListener clickListener;
	private View topView;

	private final int touchSlop;
	private final int minFlingVelocity;
	private VelocityTracker velocityTracker;
	private float downX, downY;
	private boolean tracking, dragging, exiting;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			refresh();
		}

		@Override
		public void onInvalidated() {
			refresh();
		}
	};

	/**
	 * The layout attributes go only to the superclass, so this stub always shows 4 cards and
	 * reports a low stack at 6 items, unlike the Swipecards view, which reads its visible-card
	 * count, low-stack mark and rotation angle from them.
	 */
	public SwipeFlingAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();
	}

	public interface onFlingListener {
		void removeFirstObjectInAdapter();

		void onLeftCardExit(Object dataObject);

		void onRightCardExit(Object dataObject);

		void onAdapterAboutToEmpty(int itemsInAdapter);

		void onScroll(float scrollProgressPercent);
	}

	public interface OnItemClickListener {
		void onItemClicked(int itemPosition, Object dataObject, View view);
	}

	public void setFlingListener(onFlingListener listener) {
		flingListener = listener;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		clickListener = listener;
	}

	@Override
	public Adapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		refresh();
	}

	@Override
	public View getSelectedView() {
		return topView;
	}

	/** A card stack has no selection: the top card is always item 0. */
	@Override
	public void setSelection(int position) {
	}

	/** Builds the cards again from the adapter (item 0 added last, so it is on top). */
	private void refresh() {
		removeAllViewsInLayout();
		topView = null;
		exiting = false;
		tracking = false;
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = Math.min(count, MAX_VISIBLE) - 1; i >= 0; i--) {
			View card = adapter.getView(i, null, this);
			ViewGroup.LayoutParams lp = card.getLayoutParams();
			if (lp == null) {
				lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			addViewInLayout(card, -1, lp, true);
			topView = card;
		}
		requestLayout();
		invalidate();
		if (flingListener != null && count <= MIN_ADAPTER_STACK) {
			flingListener.onAdapterAboutToEmpty(count);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			int hm = 0, vm = 0;
			if (lp instanceof MarginLayoutParams) {
				MarginLayoutParams m = (MarginLayoutParams) lp;
				hm = m.leftMargin + m.rightMargin;
				vm = m.topMargin + m.bottomMargin;
			}
			child.measure(
					getChildMeasureSpec(w, getPaddingLeft() + getPaddingRight() + hm, lp.width),
					getChildMeasureSpec(h, getPaddingTop() + getPaddingBottom() + vm, lp.height));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int l = getPaddingLeft(), t = getPaddingTop();
			if (child.getLayoutParams() instanceof MarginLayoutParams) {
				MarginLayoutParams m = (MarginLayoutParams) child.getLayoutParams();
				l += m.leftMargin;
				t += m.topMargin;
			}
			child.layout(l, t, l + child.getMeasuredWidth(), t + child.getMeasuredHeight());
		}
	}

	private boolean onTopCard(MotionEvent ev) {
		return topView != null && !exiting && ev.getX() >= topView.getLeft()
				&& ev.getX() < topView.getRight() && ev.getY() >= topView.getTop()
				&& ev.getY() < topView.getBottom();
	}

	private void startTracking(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		tracking = true;
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
		}
		velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(ev);
	}

	/** Takes the gesture from the card's own buttons once it turns into a sideways drag. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			tracking = false;
			if (onTopCard(ev)) {
				startTracking(ev);
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (tracking) {
				velocityTracker.addMovement(ev);
				if (Math.abs(ev.getX() - downX) > touchSlop) {
					dragging = true;
					return true;
				}
			}
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!onTopCard(ev)) {
				return false;
			}
			startTracking(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!tracking) {
				return false;
			}
			velocityTracker.addMovement(ev);
			float dx = ev.getX() - downX;
			if (!dragging && Math.abs(dx) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				// This only shifts the card, unlike the Swipecards view, which also tilts the card
				// by an angle that grows with the sideways drag.
				topView.setTranslationX(dx);
				topView.setTranslationY(ev.getY() - downY);
				if (flingListener != null) {
					flingListener.onScroll(Math.max(-1f, Math.min(1f, dx / threshold())));
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!tracking) {
				return false;
			}
			tracking = false;
			velocityTracker.addMovement(ev);
			velocityTracker.computeCurrentVelocity(1000);
			float vx = velocityTracker.getXVelocity();
			float upDx = ev.getX() - downX;
			if (!dragging) {
				if (clickListener != null) {
					clickListener.onItemClicked(0, adapter.getItem(0), topView);
				}
			} else if (Math.abs(upDx) > threshold()
					|| (Math.abs(vx) > minFlingVelocity * 4 && vx * upDx > 0)) {
				throwOut(upDx < 0);
			} else {
				putBack();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (tracking) {
				tracking = false;
				putBack();
			}
			return true;
		default:
			return tracking;
		}
	}

	/** A quarter of the width: drags past it throw the card out. */
	private float threshold() {
		return Math.max(getWidth(), 1) / 4f;
	}

	private void putBack() {
		if (topView == null) {
			return;
		}
		topView.animate().translationX(0).translationY(0).setDuration(200)
				.setListener(null);
		if (flingListener != null) {
			flingListener.onScroll(0f);
		}
	}

	/** Moves the top card off the side, then tells the listener it left. */
	private void throwOut(final boolean left) {
		final View card = topView;
		exiting = true;
		float off = getWidth() + card.getWidth();
		card.animate().translationX(left ? -off : off).setDuration(200)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						card.animate().setListener(null);
						if (card != topView) {
							return;
						}
						Object item = adapter.getItem(0);
						if (flingListener != null) {
							flingListener.removeFirstObjectInAdapter();
							if (left) {
								flingListener.onLeftCardExit(item);
							} else {
								flingListener.onRightCardExit(item);
							}
						}
					}
				});
	}
}
