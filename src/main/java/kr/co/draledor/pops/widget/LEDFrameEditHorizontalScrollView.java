/*
 * Keeps the three standard view constructors and overrides only the two touch hooks.
 */
package kr.co.draledor.pops.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Holds the frame edit view. Drags on the frame draw dots, so this view takes no touch; only the
 * frame seek bar scrolls it, through scrollTo.
 */
public class LEDFrameEditHorizontalScrollView extends HorizontalScrollView {

	public LEDFrameEditHorizontalScrollView(Context context) {
		super(context);
	}

	public LEDFrameEditHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LEDFrameEditHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Never intercepting lets every event reach the frame view inside, even a sideways drag.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Events the child leaves unhandled are not consumed here, so they pass on to the parent.
		return false;
	}
}
