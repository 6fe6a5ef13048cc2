/*
 * Plots a scrolling line graph of integer samples. SetPoint appends to pointY and drops the oldest
 * sample when the buffer is full. onDraw finds the largest sample, rounds it up to a multiple of
 * ten and scales values into a 180-pixel band above a baseline 13 px from the bottom.
 * drawGuideLine reads the max field that onDraw has just set, so it must run after that step, and
 * the invalidate at the end of onDraw keeps the view redrawing.
 */
package joseph.view.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

/**
 * user custom View
 */

public class LineView extends View{
	private Paint m_paint = new Paint(Paint.LINEAR_TEXT_FLAG);
	public boolean isPositionLine = true;
    public int[] pointY = new int[800];
    public int pointHead = 0;
    public boolean istouchup = false;
	private int m_cx, m_cy;
	public int min, max;
    public final int MAX_DRAW_POINT = 800;
    public final int MAX_Y_POINT = 180;
    public int m_draw_max = MAX_DRAW_POINT;
	public float m_px=-1, m_py=-1;
	public float m_x, m_y;
	
	public LineView(Context context, int cx, int cy, int color) {
		super(context);
		m_paint.setColor(color);
		m_cx = cx;
		m_cy = cy;

        // Plot width is the view width minus 28 px of margins, rounded down to a multiple of 10: a
        // width of 480 gives 452, then 450. pointY keeps its 800 slots, or one per plot pixel on
        // wider views.
        m_draw_max = m_cx - 13 - 5 - 10;
        m_draw_max -= (m_draw_max % 10);
        pointY = new int[Math.max(m_draw_max, MAX_DRAW_POINT)];
        Log.d("Joseph", "m_draw_max["+m_draw_max+"]");

		RemoveAllPoint();
	}
	
	public void SetPoint(int y) {
        SetQueue(y);
	}

    public void SetQueue(int y) {
        // 가득 차면 가장 오래된 값을 밀어낸다
        if(pointHead >= m_draw_max-1) {
            for(int i = 1; i<pointHead; i++) {
                pointY[i-1] = pointY[i];
            }
            pointHead--;
        }
        pointY[pointHead] = y;
        pointHead++;
    }
	
	public void RemoveAllPoint() {
        for(int i = 0; i<m_draw_max; i++) {
            pointY[i] = -1;
        }
        pointHead = 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {

        min = MAX_Y_POINT; max = 0;
        int pivotYOffset = 13; int pivotXOffset = 21;    //item margin
        int maxYCountOfItems = 10; //세로 선의 갯수

        //point array 에서 최소, 최대값 구하기
        int intTemp = 0;
        for(int i = 0; i<pointHead; i++) {
            intTemp = pointY[i];
            if( max < intTemp ) {
                max = intTemp;
            }
            if( min > intTemp ) {
                min = intTemp;
            }
        }

        //max 가 0이 아니게 하자.
        if(max < 1) { max = MAX_Y_POINT; }

        /* 선 그리기 */
        //최대값 올림처리
        max += (maxYCountOfItems - (max % maxYCountOfItems));
        // The rounding step always adds between 1 and 10: a max of 73 becomes 80, 80 becomes 90,
        // and the 180 used for an empty buffer becomes 190. yoffset then maps that max to 180 px
        // above the baseline, e.g. 180/80 = 2.25 px per unit.
        float yoffset = (float)MAX_Y_POINT / max;

        //make xoffset. pointHead 가 1보다 커야 처리 가능함!
        float xoffset;
        // Samples are spread over the full plot width whatever their count: 10 samples on a 450 px
        // plot sit 450/9 = 50 px apart.
        if(pointHead>1) { xoffset = (float)m_draw_max / (float)(pointHead-1); }
        else { xoffset = (float)m_draw_max; }

        //1. 그리드 그리기
        drawGuideLine(canvas);

        //2.라인 그리기
        m_paint.setColor(Color.GREEN);
		for(int i = 0; i<pointHead; i++) {
	        if(i > 0) {
                // x starts at 21, one pixel right of the y axis drawn at 20, and y rises from the
                // baseline at m_cy-13.
                float x1 = pivotXOffset + ((float)(i-1) * xoffset);
                float x2 = pivotXOffset + ((float)(i) * xoffset);
                float y1 = ((float)m_cy) - pivotYOffset - (pointY[i-1] * yoffset);
                float y2 = ((float)m_cy) - pivotYOffset - (pointY[i] * yoffset);
                canvas.drawLine(x1, y1, x2, y2, m_paint);
	        }
		}
		invalidate();
		super.onDraw(canvas);
	}

    public void drawGuideLine(Canvas canvas) {
        int pivotYOffset = 13; int pivotXOffset = 20;    //item margin
        int maxYCountOfItems = 10; //세로 선의 갯수
        int maxXCountOfItems = 5; //가로 선의 갯수

        //line
        //1.세로축 가로축 라인 그리기
        m_paint.setColor(Color.YELLOW);
        canvas.drawLine(pivotXOffset, 5, pivotXOffset, m_cy-pivotYOffset, m_paint);
        canvas.drawLine(pivotXOffset, m_cy-pivotYOffset, m_cx-5, m_cy-pivotYOffset, m_paint);

        //2.가이드용 가로 라인 그리기
        m_paint.setColor(Color.GRAY);
        float itext = 0;
        float []pos = new float[6];
        // Each grid row's label adds max/10, so with max 80 the labels read 0, 8, 16 upward from
        // the bottom row.
        float gap = ((float)max / maxYCountOfItems);
        // ygap uses integer division before widening: m_cy 300 gives 277/10 = 27 px between rows,
        // drawn from the bottom up to the top edge.
        float ygap = (m_cy-pivotYOffset-10) / maxYCountOfItems;
        for(float i=m_cy-pivotYOffset-10; i>0; i-=ygap) {
            canvas.drawLine(21, i, m_cx-5, i, m_paint);
            String text = ""+(int)itext;
            if(itext < 100) {
                pos[0] = 8; pos[1] = i+5;
                pos[2] = 14; pos[3] = i+5;
            } else {
                pos[0] = 2; pos[1] = i+5;
                pos[2] = 8; pos[3] = i+5;
                pos[4] = 14; pos[5] = i+5;
            }
            canvas.drawPosText(text, pos, m_paint);
            itext += gap;
        }

        //4.세로 라인 그리기 w/ text(time) 표시하기.
        int xgap = m_draw_max / 5;
        float time = m_draw_max;
        // Each vertical line's label advances by a fifth of the sample count, e.g. 449 samples
        // give steps of 89.8; with no samples the step is m_draw_max.
        if(pointHead>0) { time = (float)pointHead / maxXCountOfItems; }
        itext = time;
        for(int i=pivotXOffset+xgap; i<m_cx; i+=xgap) {
            canvas.drawLine(i, 5, i, m_cy-pivotYOffset, m_paint);
            String text = ""+(int)(itext%1000);
            if(itext < 100) {
                pos[0] = i+3-12; pos[1] = m_cy-pivotYOffset+11;
                pos[2] = i+3-6; pos[3] = m_cy-pivotYOffset+11;
            } else {
                pos[0] = i+6-18; pos[1] = m_cy-pivotYOffset+11;
                pos[2] = i+6-12; pos[3] = m_cy-pivotYOffset+11;
                pos[4] = i+6-6; pos[5] = m_cy-pivotYOffset+11;
            }
            canvas.drawPosText(text, pos, m_paint);
            itext += time;
        }
    }

}
