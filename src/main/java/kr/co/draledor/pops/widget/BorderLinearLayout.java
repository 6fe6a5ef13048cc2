/*
 * A LinearLayout that draws a 1dp black outline around its bounds. When arrangeSize is on, it
 * re-measures its children as equal squares if their natural widths add up to more than its inner
 * width.
 */
package kr.co.draledor.pops.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import kr.co.draledor.pops.R;

public class BorderLinearLayout extends LinearLayout{
	@SuppressWarnings("unused")
	private static final String TAG = "BorderLinearLayout";

	private Paint mPaint;
	private float mBorderSize;
	private boolean mArrangeSize = true;

	public BorderLinearLayout(Context context) {
		super(context);
		init(context, null);
	}

	public BorderLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public BorderLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if(mArrangeSize){
			int chidrenWidth = 0;
			int count = getChildCount();
			for(int i = 0; i<count; i++){
				View child = getChildAt(i);
				// Each child is first measured with no limit to get its natural width.
				child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
				chidrenWidth += child.getMeasuredWidth();
			}
			int width = getMeasuredWidth()-getPaddingLeft()-getPaddingRight();
			if(chidrenWidth > width){ //change size
				// The inner width is split evenly. For example, 300 px across 4 children gives
				// each an exact 75 by 75 measure, which fixes height as well as width.
				int size = width / count;
				for(int i = 0; i<count; i++){
					View child = getChildAt(i);
					child.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY) , MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
				}
			}
		}
	}
	
	private void init(Context context, AttributeSet attrs){
		// ViewGroups skip onDraw by default, so this flag must be cleared for the border to be
		// drawn.
		setWillNotDraw(false);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// 1dp converted to pixels, so the stroke is 2 px wide on a screen with density 2.
		mBorderSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm);
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mBorderSize);
		mPaint.setColor(Color.BLACK);

		if(attrs != null){
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BorderLinearLayout,0, 0);
			try{
				// Built in code without attrs, the layout keeps the field default of true.
				// Inflated from XML, it is off unless arrangeSize is set.
				mArrangeSize = a.getBoolean(R.styleable.BorderLinearLayout_arrangeSize, false);
			}finally{
				a.recycle();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(0, 0, getWidth()-1, getHeight()-1, mPaint);
	}

}
