/*
 * A SeekBar that draws a vertical line at the inner edge of each side's padding on top of its
 * normal drawing. The line color and stroke width come from the LEDSeekBar XML attributes, with
 * built-in defaults when a view is created in code.
 */
package kr.co.draledor.pops.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import kr.co.draledor.pops.R;

public class LEDSeekBar extends SeekBar {
	private Paint mPaint;

	public LEDSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public LEDSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public LEDSeekBar(Context context) {
		super(context);
		init(context, null);
	}

	private void init(Context context, AttributeSet attrs) {
		mPaint = new Paint();

		int lineColor = 0x00ffff0000;
		float lineSize = 1.0f;

		if(attrs != null) {
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LEDSeekBar, 0, 0);
			try {
				// The color is read as a plain int attribute, so the XML value must resolve to an
				// integer ARGB value.
				lineColor = a.getInt(R.styleable.LEDSeekBar_lineColor, 0x00ffff0000);
				lineSize = a.getDimension(R.styleable.LEDSeekBar_lineSize, 1.0f);
			} finally {
				a.recycle();
			}
		}

		mPaint.setColor(lineColor);
		mPaint.setStrokeWidth(lineSize);
	}

	@Override
	synchronized protected void onDraw(Canvas canvas) {
		// The superclass draws first, so the two lines sit over the track and thumb. The left line
		// is at x equal to the left padding; the right line is at width minus right padding minus
		// 1, which keeps it inside the drawn area.
		super.onDraw(canvas);

        int padLeft = getPaddingLeft();
        int padRight = getPaddingRight();

        // Draw left line
        canvas.drawLine(padLeft, 0.0f, padLeft, getHeight(), mPaint);

		// Draw right line
        canvas.drawLine(getWidth()-padRight-1, 0.0f, getWidth()-padRight-1, getHeight(), mPaint);

	}
}
