/*
 * Draws a vertical strip of the letters A to Z plus # and turns a finger's position into a letter.
 * dispatchTouchEvent maps the touch height onto a letter index, reports each change to the
 * listener and hint view, and stores it in lastIndex, which onDraw uses to highlight that letter;
 * lifting the finger clears it.
 */
package com.telsanor.winpim;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import unnamed.AppUtils;

public class SideBar extends View {

	public static String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H",
			"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
			"V", "W", "X", "Y", "Z", "#" };

	public int lastIndex=-1;
	public OnTouchingLetterChangedListener touchingLetterListener;
	public Paint paint = new Paint();
	public TextView hintView;

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 显示提示View
	 */

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		int action = event.getAction();
		float y = event.getY();
		int oldIndex =lastIndex;
		// The touch height is scaled to the 27 slots, so y 110 on a 540-pixel view gives
		// 110/540*27 = 5.5, truncated to 5, the letter F; touches above or below the view give an
		// out-of-range index that is ignored.
		final int index = (int) (y / getHeight() * LETTERS.length);

		OnTouchingLetterChangedListener listener = touchingLetterListener;

		switch (action) {
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				// Resetting to -1 lets the same letter fire again on the next touch.
				lastIndex = -1;
				invalidate();

				if (hintView != null) {
					hintView.setVisibility(View.INVISIBLE);
				}
				break;
			default:
				setBackgroundResource(R.drawable.sidebar_background);
				if (oldIndex != index && index >= 0 && index < LETTERS.length) {
					if (listener != null) {
						listener.onTouchingLetterChanged(LETTERS[index]);
					}
					if (hintView != null) {
						hintView.setText(LETTERS[index]);
						hintView.setVisibility(View.VISIBLE);
					}

					lastIndex = index;
					invalidate();
				}
				break;
		}
		// Every event is consumed, so the view keeps receiving the moves of a drag.
		return true;

	}

	/**
	 * 绘制sideBar
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();
		int singleHeight = height / LETTERS.length;
		int fontSize =AppUtils.dpToPx(getContext(),15);

		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(Color.parseColor("#0687D9"));
			paint.setAntiAlias(true);
			paint.setTextSize(fontSize);

			if (i == lastIndex) {
				paint.setColor(getResources().getColor(R.color.hightlight));
				paint.setFakeBoldText(true);
			}

			float cx = width / 2 - paint.measureText(LETTERS[i]) / 2;
			// Each letter's baseline sits at the bottom of its slot; slot height uses integer
			// division, so 540 pixels give 20 per slot.
			float cy = singleHeight * i + singleHeight;
			canvas.drawText(LETTERS[i], cx, cy, paint);
			// Reset on each pass so the highlight color and bold do not carry over to the next
			// letter.
			paint.reset();
		}

	}

	/**
	 * 向外公开的方法
	 */
	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.touchingLetterListener = onTouchingLetterChangedListener;
	}

	/**
	 * 接口
	 */
	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}

	public void setTextView(TextView mTextDialog) {
		this.hintView = mTextDialog;
	}
}
