/*
 * Keeps the selection as a current index plus scrollOffset, a pixel remainder under one item
 * height. Drags, flings and the settle animation all feed pixel deltas into doScroll, which turns
 * whole item heights into index steps. When a fling stops, settle starts a short second scroll
 * that brings the offset to zero or to one full item. The settling flag tells computeScroll which
 * of the two has just ended. onDraw paints the current item and its neighbours shifted by the
 * offset.
 */
package com.zalbetix.view.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

/**
 * Wheel picker: shows the adapter's items in a column, the current item in the middle between two
 * lines, and a few items above and below it. A vertical drag or fling turns the wheel; when it
 * stops, it settles on the item nearest the middle. A cyclic wheel goes round past its last item.
 */
public class WheelView extends View {

	/**
	 * Length of the settle animation, in milliseconds.
	 */
	private static final int SETTLE_DURATION = 200;

	private WheelAdapter adapter;
	private int currentItem = 0;
	private int visibleItems = 5;
	private boolean cyclic = false;
	private IListenValChange changeListen;

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int itemHeight;
	/** pixels the wheel is turned past the current item (positive: towards later items) */
	private int scrollOffset = 0;

	private Scroller scroller;
	private GestureDetector gestureDetector;
	private int lastScrollY;
	private boolean settling;

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		float sd = context.getResources().getDisplayMetrics().scaledDensity;
		textPaint.setTextSize(16 * sd);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// At scaled density 2, the text is 32 px and each item 76 px high, since 76.8 is cut down.
		itemHeight = (int) (16 * sd * 2.4f);
		linePaint.setColor(Color.parseColor("#cccccc"));
		linePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, gestureListener);
		gestureDetector.setIsLongpressEnabled(false);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		int count = itemsCount();
		// Clamps an index left over from an older adapter; an empty adapter leaves it at 0, and no
		// listener is told.
		if (currentItem >= count) {
			currentItem = Math.max(0, count - 1);
		}
		// A running fling or settle is stopped so it cannot move the new items.
		scroller.forceFinished(true);
		scrollOffset = 0;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	/** How many items show at once (the middle one is the current item). */
	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		// Drops any turn in progress so the wheel shows exactly the chosen item.
		scroller.forceFinished(true);
		scrollOffset = 0;
		// changeItem clamps or wraps the index and notifies only when it differs, so setting the
		// present item is silent.
		changeItem(index);
		invalidate();
	}

	/** Told each time the current item changes. */
	public void setOnChangeValListen(IListenValChange listen) {
		changeListen = listen;
	}

	private int itemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private void changeItem(int index) {
		int count = itemsCount();
		if (count == 0) {
			return;
		}
		if (cyclic) {
			// The double modulo keeps negatives in range: with 24 items, -1 becomes 23 and 25
			// becomes 1.
			index = ((index % count) + count) % count;
		} else {
			// A non-cyclic wheel stops at its ends instead of wrapping.
			index = Math.max(0, Math.min(index, count - 1));
		}
		if (index != currentItem) {
			currentItem = index;
			if (changeListen != null) {
				changeListen.noticChange();
			}
		}
	}

	/** Turns the wheel by delta pixels, moving the current item a step per item height. */
	private void doScroll(int delta) {
		int count = itemsCount();
		if (count == 0) {
			return;
		}
		scrollOffset += delta;
		// Integer division rounds towards zero, so the remainder keeps the drag's sign. With item
		// height 76, offset 170 gives 2 steps and leaves 18, and offset -100 gives -1 step and
		// leaves -24.
		int steps = scrollOffset / itemHeight;
		if (steps != 0) {
			scrollOffset -= steps * itemHeight;
			changeItem(currentItem + steps);
		}
		// At an end of a non-cyclic wheel the offset may not point past it, so dragging beyond the
		// first or last item moves nothing.
		if (!cyclic && ((currentItem == 0 && scrollOffset < 0)
				|| (currentItem == count - 1 && scrollOffset > 0))) {
			scrollOffset = 0;
		}
		invalidate();
	}

	/** Finishes a turn on the item nearest the middle. */
	private void settle() {
		int half = itemHeight / 2;
		int delta;
		// Rounds to the nearer item. With height 76 the half is 38, so offset 50 moves 26 more to
		// reach the next item, and offset 20 moves back by 20.
		if (scrollOffset > half) {
			delta = itemHeight - scrollOffset;
		} else if (scrollOffset < -half) {
			delta = -itemHeight - scrollOffset;
		} else {
			delta = -scrollOffset;
		}
		if (delta == 0) {
			return;
		}
		settling = true;
		lastScrollY = 0;
		// The settle runs from 0 to delta, so computeScroll feeds it through doScroll the same way
		// as a fling.
		scroller.startScroll(0, 0, 0, delta, SETTLE_DURATION);
		invalidate();
	}

	@Override
	public void computeScroll() {
		// Each frame passes only the change since the last frame, which lastScrollY remembers.
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			doScroll(y - lastScrollY);
			lastScrollY = y;
			if (scroller.isFinished()) {
				// A finished settle simply ends, while a finished fling starts the settle, so a
				// fling always lands on a whole item.
				if (settling) {
					settling = false;
				} else {
					settle();
				}
			} else {
				invalidate();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float maxText = 0;
		for (int i = 0; i < itemsCount(); i++) {
			String text = adapter.getItem(i);
			if (text != null) {
				maxText = Math.max(maxText, textPaint.measureText(text));
			}
		}
		// One item height is added as side room beyond the widest text.
		int width = (int) maxText + itemHeight + getPaddingLeft() + getPaddingRight();
		int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		float centerY = getHeight() / 2f;
		canvas.drawLine(0, centerY - itemHeight / 2f, width, centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, width, centerY + itemHeight / 2f, linePaint);

		int count = itemsCount();
		if (count == 0) {
			return;
		}
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// Moves the baseline so the text is centred vertically on y.
		float baseline = -(fm.ascent + fm.descent) / 2f;
		// One extra row is drawn on each side, so text scrolling in at an edge appears before it
		// fully enters; 5 visible items draw 7 rows.
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			String text = adapter.getItem(index);
			if (text == null) {
				continue;
			}
			float y = centerY + i * itemHeight - scrollOffset;
			// The item within half an item of the centre is drawn dark, so the highlight moves
			// during a drag before the index changes.
			boolean middle = Math.abs(y - centerY) < itemHeight / 2f;
			textPaint.setColor(middle ? Color.parseColor("#333333") : Color.parseColor("#aaaaaa"));
			canvas.drawText(text, width / 2f, y + baseline, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
			// Stops a scrolling parent from taking the vertical drag away.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		// An UP or CANCEL that the detector did not consume, such as the end of a plain drag or a
		// tap, settles here; after a fling, computeScroll settles instead.
		if (!gestureDetector.onTouchEvent(event)
				&& (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL)) {
			settle();
		}
		return true;
	}

	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// A touch stops a fling or settle where it is, keeping the current offset.
			scroller.forceFinished(true);
			settling = false;
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// distanceY is positive when the finger moves up, which turns towards later items.
			doScroll((int) distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			settling = false;
			lastScrollY = 0;
			// The fling starts from 0 with the velocity inverted, so an upward fling also moves to
			// later items; the very wide bounds let friction alone stop it.
			scroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -Integer.MAX_VALUE / 2,
					Integer.MAX_VALUE / 2);
			invalidate();
			return true;
		}
	};

	/** Told when the wheel's current item changes. */
	public interface IListenValChange {
		public void noticChange();
	}
}
