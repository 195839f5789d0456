/*
 * Provides an ImageView that works as an on/off toggle. Each touch release flips the state, swaps
 * the image between skills_on and skills_off, and then notifies the optional listener.
 */
package com.obderia.needandskills;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.obderia.bars.R;

public class SkillSwitch extends ImageView {

	private static final String TAG = "Switch";

	private static final int TEXT_SIZE = 12;

	private boolean mChecked;

	private Paint mPaint;

	private String mCheckedString;

	private String mUnCheckedString;

	private OnCheckedChangeListener mOnCheckedChangeListener;

	public SkillSwitch(Context context) {
		this(context, null);
	}

	public SkillSwitch(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SkillSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Every instance starts unchecked, showing skills_off.
		setChecked(false);
		configPaint();
	}

	/**
	 * 设置画笔
	 */
	private void configPaint() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(TEXT_SIZE);
		mPaint.setColor(Color.WHITE);
	}

	/**
	 * Updates the state and image without notifying the listener, so only touch-driven changes are
	 * reported.
	 */
	public void setChecked(boolean checked) {
		this.mChecked = checked;
		if (mChecked) {
			this.setImageResource(R.drawable.skills_on);
		} else {
			this.setImageResource(R.drawable.skills_off);
		}
		postInvalidate();
	}

	public boolean isChecked() {
		return mChecked;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_UP:
			setChecked(!mChecked);
			if (null != mOnCheckedChangeListener) {
				// The listener receives the new state, already applied.
				mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
			}
			break;
		}

		return true;
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener
			listener) {
		this.mOnCheckedChangeListener = listener;
	}

	public static interface OnCheckedChangeListener {
		void onCheckedChanged(SkillSwitch switcher, boolean checked);
	}

}
