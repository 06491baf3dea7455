package com.jallemex.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.jallemex.xuegao.R;

/**
 * An EditText with a clear button at its end: the button shows while there is text, and a tap on
 * it empties the field.
 */
public class ClearEditText extends EditText {
	private Drawable mClearDrawable;

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mClearDrawable = getResources().getDrawable(R.drawable.clearedittext_selector_orange);
		// Bounds are needed because setCompoundDrawables, unlike its WithIntrinsicBounds variant,
		// uses the drawable's own bounds.
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
		// Text from the layout arrived before mClearDrawable was set, so the button state is set
		// here.
		setClearIconVisible(length() > 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Index 2 is the right drawable; it is present only while the button shows.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
			// The button spans from the total right padding, which includes the drawable, to the
			// plain right padding.
			boolean onIcon = event.getX() > getWidth() - getTotalPaddingRight()
					&& event.getX() < getWidth() - getPaddingRight();
			if (onIcon) {
				// Emptying the text hides the button through onTextChanged.
				setText("");
			}
		}
		// The tap still reaches EditText.
		return super.onTouchEvent(event);
	}

	private void setClearIconVisible(boolean visible) {
		Drawable[] drawables = getCompoundDrawables();
		// The other three compound drawables are kept as they are.
		setCompoundDrawables(drawables[0], drawables[1], visible ? mClearDrawable : null, drawables[3]);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// TextView's constructor sets the text before the clear button is known.
		if (mClearDrawable != null) {
			setClearIconVisible(text.length() > 0);
		}
	}
}
