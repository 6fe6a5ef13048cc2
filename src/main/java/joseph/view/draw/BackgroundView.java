/*
 * Draws an outline frame m_cx by m_cy from the view's top-left corner; the constructor and
 * initilize set that size and a paint color, and onDraw strokes the four edges with one shared
 * Paint.
 */
package joseph.view.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class BackgroundView extends View{
	private Paint m_paint = new Paint(Paint.LINEAR_TEXT_FLAG);
    public float m_cx, m_cy;
	
	public BackgroundView(Context context, float cx, float cy, int color) {
		super(context);
		m_paint.setColor(color);

		m_cx = cx;
        m_cy = cy;
	}

	public void initilize(float cx, float cy, int color) {
		m_paint.setColor(color);
		m_cx = cx;
        m_cy = cy;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Reset to red on every draw, so the color passed to the constructor or initilize never
		// reaches the frame.
		m_paint.setColor(Color.RED);
		canvas.drawLine(0, 0, m_cx, 0, m_paint);
		canvas.drawLine(0, 0, 0, m_cy, m_paint);
		canvas.drawLine(m_cx, 0, m_cx-1, m_cy-1, m_paint);
		canvas.drawLine(0, m_cy-1, m_cx-1, m_cy-1, m_paint);
		super.onDraw(canvas);
	}
}
