/*
 * Draws a battery gauge centered in the view. A colored bar whose length follows the stored
 * percent goes down first, the battery_bg bitmap is painted over it, and while charging the
 * charging bitmap is centered on top. setBatteryInfo stores percent and charging state and asks
 * for a redraw with postInvalidate, so it may be called from a non-UI thread. The bar is green at
 * 50 percent and above, orange from 30, and red below that.
 */
package kr.co.draledor.pops.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import kr.co.draledor.pops.R;

public class DeviceBatteryIndicator extends View {
	public static final String TAG = "DeviceBatteryIndicator";

	private BitmapDrawable mBatteryBackgroudDrawable;
	private BitmapDrawable mBatteryChargingDrawable;
	private int mBatteryBackgroudWidth;
	private int mBatteryBackgroudHeight;
	private int mBatteryChargingWidth;
	private int mBatteryChargingHeight;

	private int mBatteryPrecent;
	private boolean mBatterCharingState;

	public DeviceBatteryIndicator(Context context) {
		super(context);
		init();
	}

	public DeviceBatteryIndicator(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public DeviceBatteryIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mBatteryBackgroudDrawable = (BitmapDrawable)getContext().getResources().getDrawable(R.drawable.battery_bg);
		mBatteryBackgroudWidth = mBatteryBackgroudDrawable.getBitmap().getWidth();
		mBatteryBackgroudHeight = mBatteryBackgroudDrawable.getBitmap().getHeight();

		mBatteryChargingDrawable = (BitmapDrawable)getContext().getResources().getDrawable(R.drawable.battery_charging);
		mBatteryChargingWidth = mBatteryChargingDrawable.getBitmap().getWidth();
		mBatteryChargingHeight = mBatteryChargingDrawable.getBitmap().getHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// The size defaults to the background bitmap's size. Only an EXACTLY spec replaces it;
		// AT_MOST and UNSPECIFIED keep the bitmap size.
		int measureWidth = mBatteryBackgroudWidth;
		int measureHeight = mBatteryBackgroudHeight;

		switch (widthMode) {
		case MeasureSpec.EXACTLY:
			measureWidth = widthSize;
			break;
		case MeasureSpec.AT_MOST:

			break;
		case MeasureSpec.UNSPECIFIED:
		default:
			break;
		}

		switch (heightMode) {
		case MeasureSpec.EXACTLY:
			measureHeight = heightSize;
			break;
		case MeasureSpec.AT_MOST:
			break;

		case MeasureSpec.UNSPECIFIED:
		default:
			break;
		}

		setMeasuredDimension(measureWidth, measureHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int myWidth = getWidth();
		int myHeigth = getHeight();
		// These offsets center the bitmap. For example, a view 100 px wide with a 60 px bitmap
		// gives x 20. If the view is smaller than the bitmap, the offsets go negative.
		int drawXPos = (myWidth - mBatteryBackgroudWidth)/2;
		int drawYPos = (myHeigth - mBatteryBackgroudHeight)/2;
		// Draw order matters: the bar goes under the battery bitmap, and the charging icon goes
		// over both.
		drawBatteryPrecentBackgroundRect(canvas, drawXPos, drawYPos);
		drawBatteryBackground(canvas, drawXPos, drawYPos);
		if(mBatterCharingState){
			// The charging icon is centered within the background bitmap rather than the view, by
			// adding half the size difference to the bitmap's origin.
			drawXPos = drawXPos+(mBatteryBackgroudWidth-mBatteryChargingWidth)/2;
			drawYPos = drawYPos+(mBatteryBackgroudHeight-mBatteryChargingHeight)/2;
			drawBatteryCharging(canvas, drawXPos, drawYPos);
		}
	}
	
	private void drawBatteryPrecentBackgroundRect(Canvas canvas, float xPos, float yPos){
		Paint battReactPaint = new Paint();
		battReactPaint.setColor(getDrawRateColor());
		
		// The insets are 7dp on the left and right and 2dp on the top and bottom, each plus half a
		// pixel. They are kept as floats, so the half pixel is not rounded away.
		float battReactXPos = (7 * getContext().getResources().getDisplayMetrics().density) + 0.5f;
		float battReactYPos = (2 * getContext().getResources().getDisplayMetrics().density) + 0.5f;
		
		float battReactWidth = mBatteryBackgroudWidth-(battReactXPos * 2);
		float battReactHeight = mBatteryBackgroudHeight-(battReactYPos * 2);
		
		// One percent is a hundredth of the inner width. For example, an inner width of 80 px at
		// 25 percent gives a bar 20 px long starting at the left inset. The percent is used as
		// given, with no clamping.
		float battReactRate = battReactWidth/100;
		float battReactDrawAreaXPos = battReactXPos+(battReactRate*mBatteryPrecent);
		
		RectF battReactRectF = new RectF(xPos+battReactXPos, yPos+battReactYPos, xPos+battReactDrawAreaXPos, yPos+battReactYPos+battReactHeight);
		canvas.drawRect(battReactRectF, battReactPaint);
	}

	private void drawBatteryBackground(Canvas canvas, float xPos, float yPos) {
		canvas.drawBitmap(mBatteryBackgroudDrawable.getBitmap(), xPos, yPos, null);
	}

	private void drawBatteryCharging(Canvas canvas, float xPos, float yPos) {
		canvas.drawBitmap(mBatteryChargingDrawable.getBitmap(), xPos, yPos, null);
	}

	public void setBatteryInfo(int precent, boolean isCharging) {
		mBatteryPrecent = precent;
		mBatterCharingState = isCharging;

		postInvalidate();
	}
	
	private int getDrawRateColor(){
		// Example: 50 is green, 49 is orange, 29 is red.
		if(mBatteryPrecent >= 50){
			return 0xff32cd32;
		}else if(mBatteryPrecent >= 30){
			return 0xffff8c00;
		}

		return 0xFFFF0000;
	}
}
