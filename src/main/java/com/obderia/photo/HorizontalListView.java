/*
 * Adapter view that creates a child for every adapter row at once, lays the children in one row,
 * and scrolls by changing its scroll offset rather than moving children. Data changes and a new
 * adapter only set mDataChanged. The next onMeasure rebuilds the children, and onLayout places
 * them and recomputes mMaxScroll. Every scroll path clamps the offset to 0..mMaxScroll. Touches go
 * first to the children, then to a GestureDetector that drags, flings through a Scroller stepped
 * in computeScroll, and turns taps into item clicks.
 */
package com.obderia.photo;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A list that lays its adapter's rows out side by side, left to right, and scrolls sideways by
 * drag and fling. A tap on a row goes to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * True until the children match the adapter; it starts true so that the first measure builds
	 * them.
	 */
	private boolean mDataChanged = true;
	/**
	 * Largest allowed scroll offset, set by the last layout; 0 when all rows fit.
	 */
	private int mMaxScroll = 0;
	private Scroller mScroller;
	private GestureDetector mGesture;

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// The rebuild waits for the next measure, and requestLayout makes sure one happens.
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, mOnGesture);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			// The old adapter is unhooked so that its changes no longer rebuild this view.
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		mDataChanged = true;
		// A running fling is stopped and the offset reset, so the new data starts at the left.
		mScroller.forceFinished(true);
		scrollTo(0, 0);
		requestLayout();
		invalidate();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/** Scrolls so that the row at position starts at the left edge (as far as it can). */
	@Override
	public void setSelection(int position) {
		// position is checked against the built children, so nothing happens before the first
		// measure.
		if (position >= 0 && position < getChildCount()) {
			// With left padding 10 and row 3 starting at 310, the target is 300, capped at
			// mMaxScroll.
			scrollTo(clampScroll(getChildAt(position).getLeft() - getPaddingLeft()), 0);
		}
	}

	/** Builds one child per adapter row, passing the old child at that index for reuse. */
	private void fillChildren() {
		int oldCount = getChildCount();
		// Old children are saved before removal so the adapter can refill them.
		View[] old = new View[oldCount];
		for (int i = 0; i < oldCount; i++) {
			old[i] = getChildAt(i);
		}
		removeAllViewsInLayout();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			// Row i is offered the previous child at index i; old views beyond the new count are
			// dropped.
			View child = mAdapter.getView(i, i < oldCount ? old[i] : null, this);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			if (lp == null) {
				lp = generateDefaultLayoutParams();
			}
			// addViewInLayout with true does not request another layout from inside measure.
			addViewInLayout(child, -1, lp, true);
		}
		mDataChanged = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mDataChanged) {
			fillChildren();
		}
		int vPadding = getPaddingTop() + getPaddingBottom();
		int totalWidth = getPaddingLeft() + getPaddingRight();
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			// A positive width in the row's params is used exactly; otherwise the child takes its
			// natural width, with no limit.
			int childWidthSpec = lp.width > 0
					? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			// The height follows the usual child rules within this view's height minus its
			// vertical padding.
			int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, vPadding, lp.height);
			child.measure(childWidthSpec, childHeightSpec);
			totalWidth += child.getMeasuredWidth();
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		// The width asks for the sum of all rows and resolveSize caps it at the parent's limit: 5
		// rows of 100 in a 300-wide AT_MOST spec measure 300.
		setMeasuredDimension(resolveSize(totalWidth, widthMeasureSpec),
				resolveSize(maxHeight + vPadding, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = getPaddingLeft();
		int y = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		// Rows ending at x=510, plus right padding 10, in a 300-wide view give mMaxScroll 220;
		// content that fits gives 0.
		mMaxScroll = Math.max(0, x + getPaddingRight() - (right - left));
		// After the data shrinks, an offset past the new end is pulled back.
		if (getScrollX() > mMaxScroll) {
			scrollTo(mMaxScroll, 0);
		}
	}

	private int clampScroll(int x) {
		return Math.max(0, Math.min(x, mMaxScroll));
	}

	@Override
	public void computeScroll() {
		// Called while drawing; while the fling runs, each step moves the offset and asks for
		// another frame.
		if (mScroller.computeScrollOffset()) {
			scrollTo(clampScroll(mScroller.getCurrX()), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children see each event first so their own presses work; the detector still sees every
		// event, including ones a child used.
		boolean handled = super.dispatchTouchEvent(ev);
		handled |= mGesture.onTouchEvent(ev);
		return handled;
	}

	private final GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			// Touching down stops a fling, and returning true lets the detector report the scroll
			// or tap that follows.
			mScroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (Math.abs(distanceX) > Math.abs(distanceY) && getParent() != null) {
				// a sideways drag stays with this list, not with a scrolling parent
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			// distanceX is the previous x minus the current x, so dragging the finger left by 20
			// px raises the offset by 20.
			scrollTo(clampScroll(getScrollX() + (int) distanceX), 0);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The velocity is negated because the offset moves opposite to the finger; the bounds
			// 0 and mMaxScroll keep the fling in range.
			mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, mMaxScroll, 0, 0);
			invalidate();
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// The tap is shifted by the scroll offset into child coordinates: a tap at 50 with
			// offset 220 hits the row covering 270.
			float x = e.getX() + getScrollX();
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (x >= child.getLeft() && x < child.getRight()) {
					// The child index serves as the adapter position, because fillChildren makes
					// row i child i.
					performItemClick(child, i, mAdapter.getItemId(i));
					return true;
				}
			}
			return false;
		}
	};
}
