/*
 * Shows an image with a bold black "current/total" count, such as 3/10, centered horizontally in
 * its lower half. setRemindTextCount stores both numbers and invalidates the view to redraw it.
 */
package kr.co.draledor.pops.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RemindTextImageView extends ImageView {
	private Paint mTextPaint;
	
	private int mRemindTotalCount;
	private int mRemindCurrentCount;
	
	
	public RemindTextImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public RemindTextImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		this.mTextPaint = new Paint();
		this.mTextPaint.setAntiAlias(true);
		this.mTextPaint.setColor(Color.BLACK);
	}
	
	public void setRemindTextCount(int currentCount, int totalCount) {
		this.mRemindCurrentCount = currentCount;
		this.mRemindTotalCount = totalCount;
		
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int margin = 12;
		// Text size is half the view height minus two margins. A 100 px tall view gives 50 - 24 =
		// 26, with the baseline at 50 + 12 + 26 = 88. Views 48 px tall or shorter draw no text.
		int textSize = getHeight()/2 - margin * 2;
		if (textSize > 0) {
			this.mTextPaint.setTextSize(textSize);
			this.mTextPaint.setTextAlign(Paint.Align.CENTER);
			this.mTextPaint.setFlags(this.mTextPaint.getFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
			String displayText = new StringBuilder(String.valueOf(mRemindCurrentCount)).append("/").append(mRemindTotalCount).toString();
			canvas.drawText(displayText, getWidth()/2,  getHeight()/2 + margin + textSize, this.mTextPaint);
		}
	}
	
}
