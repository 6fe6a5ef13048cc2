/*
 * Draws a color indicator over the button's image: a thin light gray ring with a filled circle
 * inside it in the color of the current pen brightness. The brightness comes from the
 * LEDFrameEditView passed to setFrameEditView and is turned into a color through the shared
 * LEDDotColor instance; without a view, the maximum brightness is shown.
 */
package kr.co.draledor.pops.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

import kr.co.draledor.pops.R;
import kr.co.draledor.pops.util.LEDDotColor;

public class PenImageButton extends ImageButton{
	private LEDDotColor mLEDDotColor;
	private LEDFrameEditView mFrameEditView;

	public PenImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLEDDotColor = LEDDotColor.getInstance();
	}
	
	public PenImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mLEDDotColor = LEDDotColor.getInstance();
	}
	
	public void setFrameEditView(LEDFrameEditView view) {
		mFrameEditView = view;
	}
	
	private int getSelectedColor() {
		// Read on every draw, so after the edit view's brightness changes, the button must be
		// redrawn before the circle shows the new color.
		int brightness = (mFrameEditView != null) ? mFrameEditView.getFrameDrawBrightness() 
				: LEDDotColor.MAX_BRIGHTNESS;
		
		return mLEDDotColor.brightnessToColor32(brightness);
	}
	
	private void drawColorIcon(Canvas canvas) {
		int padding_top = (int) getContext().getResources().getDimension(R.dimen.frame_editor_pen_circle_icon_top);
		int padding_left = (int) getContext().getResources().getDimension(R.dimen.frame_editor_pen_circle_icon_left);
		int radius = (int) getContext().getResources().getDimension(R.dimen.frame_editor_pen_circle_icon_radius);
		int innter_radius = (int) getContext().getResources().getDimension(R.dimen.frame_editor_pen_circle_icon_inner_radius);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		p.setStrokeWidth((float) 1);
		p.setColor(0xFFcccccc);
		p.setStyle(Paint.Style.STROKE);
		// Both circles share the center (left + radius, top + radius), so the fill drawn with
		// innter_radius sits inside the outline drawn with radius.
		canvas.drawCircle(padding_left + radius, padding_top + radius, radius, p);
		
		p.setStyle(Paint.Style.FILL);
		p.setColor(getSelectedColor());
		p.setMaskFilter(null);
		canvas.drawCircle(padding_left + radius, padding_top + radius, innter_radius, p);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		super.onDraw(canvas);
		drawColorIcon(canvas);
	}
}
