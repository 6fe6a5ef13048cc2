/*
 * Base for popups tied to an anchor view. The constructor builds a LinearLayout with a dark
 * background, records the screen height in pixels, makes the window focusable and dismissable by
 * outside touches, and then calls the subclass's setupLayout. Because setupLayout runs from this
 * constructor, a subclass's own field initializers and constructor body have not run yet when it
 * is called. show sizes the window to the content's measured width and places it relative to the
 * anchor.
 */
package kr.co.draledor.pops.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import kr.co.draledor.pops.R;

public abstract class BasePopupWindow extends PopupWindow {
	@SuppressWarnings("unused")
	private static final String TAG = "BasePopupWindow";

	private Context mContext;
	protected LinearLayout mContentView; 
	private int mDeviceHeight;
	protected View mLinkedView;

	public BasePopupWindow(Context ctx, View view) {
		super(ctx);

		this.mContext = ctx;
		mLinkedView = view;
		mContentView = new LinearLayout(mContext);
		mContentView.setBackgroundResource(R.drawable.popup_full_dark);

		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		mDeviceHeight = dm.heightPixels;
		init();
	}

	private void init() {
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new BitmapDrawable());

		setupLayout();
	}

	public abstract void setupLayout();

	public void show() {
		setAnimationStyle(android.R.style.Animation_InputMethod);

		mContentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		setWidth(mContentView.getMeasuredWidth());
		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

		// The anchor's place in its window; getLeft/getTop are relative to its parent only.
		int[] location = new int[2];
		mLinkedView.getLocationInWindow(location);

		// drop down in the upper half of the screen, otherwise open above the anchor
		if (location[1] + mLinkedView.getHeight() < mDeviceHeight / 2) {
			showAsDropDown(mLinkedView);
		} else {
			// Above the anchor the popup sits its measured height higher, clamped to 0. For
			// example, an anchor at y 900 with content 300 tall opens at y 600, and one at y 200
			// opens at 0.
			int xpos = location[0];
			int ypos = location[1] - mContentView.getMeasuredHeight();

			if (xpos < 0)
				xpos = 0;

			if (ypos < 0)
				ypos = 0;

			showAtLocation(mLinkedView, Gravity.NO_GRAVITY, xpos, ypos);
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	protected Context getContext() {
		return mContext;
	}

	protected View getAnchorView() {
		return mLinkedView;
	}
}
