/*
 * Arranges children in a grid of three columns with equal gaps. onMeasure measures only the first
 * child, uses its size for every cell, computes the gap and sets the height from the row count;
 * onLayout then places each child from that stored size and gap.
 */
package kr.co.draledor.pops.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class FrameGridLayout extends ViewGroup {
	private static final String TAG = "FrameGridLayout";

	private int mItemWidth;
	private int mItemHeight;
	private int mGap;

	public FrameGridLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	public FrameGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public FrameGridLayout(Context context) {
		super(context);

		init(context);
	}

	public void init(Context context) {

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childrenCount = this.getChildCount();
		int x = 0;
		int y = 0;

		if (childrenCount > 0) {
			final int col = 3;
			int i = 0;
			int j = 0;

			x = mGap;
			y = mGap;

			while (i < childrenCount) {
				final View child = this.getChildAt(i);
				child.layout(x, y, x + mItemWidth, y + mItemHeight);

				x += mItemWidth + mGap;
				++j;

				if (j == col) {
					j = 0;
					y += mItemHeight + mGap;
					x = mGap;
				}

				++i;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int childrenCount = this.getChildCount();

		int line = 0;

		MeasureSpec.getMode(widthMeasureSpec);
		MeasureSpec.getMode(heightMeasureSpec);

		int sizeW = MeasureSpec.getSize(widthMeasureSpec);
		MeasureSpec.getSize(heightMeasureSpec);
		
		if(childrenCount > 0) {
			View child = this.getChildAt(0);
			child.measure(widthMeasureSpec, heightMeasureSpec);
			line = (int) Math.ceil((float) childrenCount / (float) 3);
			Log.i(TAG, "line count:" + line);

			mItemWidth = child.getMeasuredWidth();
			mItemHeight = child.getMeasuredHeight();
			
			final int col = 3;
			// Splits the spare width into four gaps around and between three cells: width 1000 and
			// cell 300 give a gap of 25, so cells start at x 25, 350 and 675; a negative result is
			// clamped to 0.
			mGap = (sizeW - (mItemWidth * col)) / (col + 1);
			if(mGap < 0) mGap = 0;
		}

		// With no children the row count is 0, so the height is just the last stored gap.
		this.setMeasuredDimension(MeasureSpec.EXACTLY | sizeW, MeasureSpec.EXACTLY | (((mItemHeight + mGap) * line) + mGap));
	}
}
