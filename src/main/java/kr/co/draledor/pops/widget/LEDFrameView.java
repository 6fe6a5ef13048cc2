/*
 * Draws one LED frame as a 26 by 12 grid of square cells, filling each enabled dot with a single
 * color derived from the frame's overall brightness. init sets the cell size, spacing and border,
 * either from dp constants or from XML attributes. onMeasure turns those values into a fixed view
 * size, and onDraw walks the dot matrix row by row with the same geometry. setFrame swaps the
 * frame and redraws it; a null frame draws nothing.
 */
package kr.co.draledor.pops.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import kr.co.draledor.pops.R;
import kr.co.draledor.pops.contents.LEDDot;
import kr.co.draledor.pops.contents.LEDFrame;
import kr.co.draledor.pops.util.LEDDotColor;

public class LEDFrameView extends View {
	public static final String TAG = "LEDFrameView";

	private Paint mPaint;

	/**
	 * Column and row counts of the grid; the frame's dot matrix is read as [row][column] and must
	 * be at least this large.
	 */
	private int mLedWidth;
	private int mLedHeight;
	private float mCellSize;
	private float mCellMarginSize;
	private float mBorderSize;


	private static final float PADDING = 4.0f;
	private static final float CELL_SIZE = 2.5f;
	private static final float CELL_MARGIN_SIZE = 1.0f;
	private static final float BORDER_SIZE = 1.0f;


	private LEDFrame mFrame;

	public LEDFrameView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public LEDFrameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public LEDFrameView(Context context) {
		super(context);
		init(context, null);
	}

	public LEDFrameView(Context context, LEDFrame frame) {
		super(context);
		mFrame = frame;

		if(frame == null) {
			Log.d(TAG, "frame is null");
		}

		init(context, null);
	}

	/**
	 * Sizes start as dp values converted to pixels. With XML attributes they are replaced by the
	 * styleable values, whose fallbacks are raw pixels.
	 */
	private void init(Context context, AttributeSet attrs) {
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL);

		mLedWidth = 26;
		mLedHeight = 12;
		mBorderSize = 0.0f;

		Resources res = getResources();
		DisplayMetrics matrics = res.getDisplayMetrics();
		mCellSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CELL_SIZE, matrics);
		mCellMarginSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CELL_MARGIN_SIZE, matrics);
		mBorderSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BORDER_SIZE, matrics);

		if(attrs != null) {
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LEDFrameView, 0, 0);
			try {
				mCellSize = a.getDimension(R.styleable.LEDFrameView_cellSize, 2.0f);
				mCellMarginSize = a.getDimension(R.styleable.LEDFrameView_cellSpacing, 1.0f);
				mBorderSize = a.getDimension(R.styleable.LEDFrameView_frameBorder, 0.0f);
			} finally {
				a.recycle();
			}
		} else {
			// Padding is set only for views built in code; with XML attributes the padding comes
			// from the layout instead.
			int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING, matrics);
			setPadding(padding, padding, padding, padding);
		}

	}

	public void setFrame(LEDFrame frame) {
		mFrame = frame;
		invalidate();
	}

	public LEDFrame getFrame() {
		return mFrame;
	}

	/**
	 * The value is in pixels. It is only used on the next measure and draw pass, because this
	 * setter neither invalidates nor requests layout.
	 */
	public void setBorderSize(int size) {
		mBorderSize = size;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// N cells have N-1 gaps, hence the single margin subtracted. Example at density 2: cell
		// 5px, margin 2px, border 2px, padding 8px each side gives 7*26 - 2 + 4 + 16 = 200 wide
		// and 7*12 - 2 + 4 + 16 = 102 high. The cell+margin sum is truncated to an int before
		// multiplying, and the measure specs from the parent are not consulted.
		int w = getPaddingLeft() + getPaddingRight() + 
		        ((int)(mCellSize + mCellMarginSize) * mLedWidth) -
				(int)(mCellMarginSize) +
				((int)(mBorderSize * 2.0f));
		int h = getPaddingTop() + getPaddingBottom() + 
		        ((int)(mCellSize + mCellMarginSize) * mLedHeight) -
				(int)(mCellMarginSize) + 
				((int)(mBorderSize * 2.0f));

		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);


		if(mFrame == null) {
			Log.i(TAG, "frame is null!");
			return;
		}

		// Get Frame information
		int brightness = mFrame.getFrameWholeBrightness();
		// Indexed below as dots[row][column], matching mLedHeight by mLedWidth.
		LEDDot dots[][] = mFrame.getDotMatrix();
		int color = LEDDotColor.getInstance().brightnessToColor32(brightness);

		// Draw background
        mPaint.setColor(0x00000000);
		mPaint.setStyle(Paint.Style.FILL);
		// Alpha 0, so this fill leaves the view transparent behind the dots.
		canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);		

		// Draw border, if need to be drawn
		if(mBorderSize > 0.0f) {
			// A stroke is centred on the rectangle's edge, so about half of the border width falls
			// outside the view bounds.
			mPaint.setColor(0xffcccccc);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(mBorderSize);
			canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);

		}

		// Draw LED Dots
		int left = getPaddingLeft() + (int)mBorderSize;
		// Dots start after the padding and border, the same offsets onMeasure adds.
		int x = left;
		int y = getPaddingTop() + (int)mBorderSize;

		mPaint.setColor(color);
		mPaint.setStyle(Paint.Style.FILL);

		for(int i=0;i<mLedHeight;i++) {
			for(int j=0;j<mLedWidth;j++) {
				if(dots[i][j].isEnabled()) {
					canvas.drawRect(x, y, x+mCellSize, y+mCellSize, mPaint);
				}
				// x and y are ints, so each compound add truncates the float step. With a 5px cell
				// and 2px margin, x goes 8, 15, 22 and so on; with fractional sizes the fraction
				// is dropped at every step.
				x += (mCellSize + mCellMarginSize);
			}
			x = left;
			y += (mCellSize + mCellMarginSize);
		}
	}
}
