/*
 * Implements a touch-driven editor for an LED dot frame, drawn on a SurfaceView by its own
 * background thread. Touch coordinates are mapped to dot positions through the dot panel. Each
 * move fills the gaps since the previous position with an integer line walk, updates those dots in
 * the frame and queues them for redraw. Every 30 ms, FrameDrawThread checks three shared flags:
 * mIsRefresh rebuilds the whole frame bitmap, mIsPartialUpdate repaints only the queued dots, and
 * mIsResized just forces a repaint. onSizeChanged must create the dot panel before the thread
 * first draws; surfaceCreated starts the thread, and surfaceDestroyed cancels it and waits for it
 * to finish.
 */
package kr.co.draledor.pops.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import kr.co.draledor.pops.R;
import kr.co.draledor.pops.contents.LEDDot;
import kr.co.draledor.pops.contents.LEDFrame;
import kr.co.draledor.pops.player.LEDDotBitmapCache;
import kr.co.draledor.pops.player.LEDFrameDrawer;
import kr.co.draledor.pops.util.BitmapUtils;

public class LEDFrameEditView extends SurfaceView implements SurfaceHolder.Callback {
    public static final String TAG = "LEDFrameEditView";
    /**
     * Passed as the drawType to OnFrameDrawDataListener: WHOLE comes with a clone of the entire
     * LEDFrame, and DOT comes with a clone of one changed LEDDot.
     */
    public static final int FRAME_DRAW_TYPE_WHOLE       = 1;
    public static final int FRAME_DRAW_TYPE_DOT         = 2;
    private SurfaceHolder mHolder;
    private FrameDrawThread mFrameDrawThread;
    private LEDFrame mFrame;
    private LEDDotBitmapCache mDotBitmapCache;
    private LEDFrameDotPanel mFrameDotPanel;
    /**
     * Kept separate from mDotBitmapCache so thumbnails made on request or by the draw thread do
     * not share dot bitmaps with the main frame drawer.
     */
    private LEDDotBitmapCache mFrameThumbDotBitmapCache;//thumbnail 이미지 제작용
    private Rect mFrameDrawRect;
    private boolean mIsPartialUpdate, mIsRefresh, mIsResized;
    /**
     * Used only as a monitor object, so that setting mIsRefresh and consuming it in drawFrame
     * happen atomically with the whole-bitmap rebuild.
     */
    private String mRefreshLock = "refresh flag lock";
    /**
     * (-1, -1) in mPrevSelectedPosition means no stroke is in progress. mSelectedDotPosition is
     * also read by the draw thread to place the cursor.
     */
    private Point mPrevSelectedPosition, mSelectedDotPosition;
    private int mDrawBrightness;
    /**
     * Touched dots queue up here from the UI thread until the draw thread repaints them and clears
     * the list; every access synchronizes on the list itself.
     */
    private List<Point>  mSelectedDotPositionBuffer;
    private boolean mIsDragging;
    private BrushState mBrushState;
    private OnFrameDrawChangedListener mOnFrameDrawChangedListener;
    private OnFrameDrawBrightnessChangedListener mOnFrameDrawBrightnessChangedListener;
    private OnFrameDrawDataListener mOnFrameDrawDataListener;

    public LEDFrameEditView(Context context) {
        super(context);
        init();
    }

    public LEDFrameEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LEDFrameEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * 이벤트 리스너 등록
     * @param listener
     */
    public void setOnFrameDrawDataListener(OnFrameDrawDataListener listener) {
        mOnFrameDrawDataListener = listener;
    }

    public void setOnFrameDrawChangedListener(OnFrameDrawChangedListener listener) {
        mOnFrameDrawChangedListener = listener;
    }
    public void setOnFrameDrawBrightnessChangedListener(OnFrameDrawBrightnessChangedListener listener) {
        mOnFrameDrawBrightnessChangedListener = listener;
    }

    private void init() {
        mHolder = getHolder();
        mHolder.addCallback(this);

        // The same default size is used by setFrame when it is given null.
        mFrame = new LEDFrame(12, 26);
        mDrawBrightness = LEDDot.MAX_LED_BRIGHTNESS;

        mDotBitmapCache = new LEDDotBitmapCache(40);
        mFrameThumbDotBitmapCache = new LEDDotBitmapCache(40);

        mPrevSelectedPosition = new Point(-1, -1);
        mSelectedDotPosition = new Point(0, 0);
        mSelectedDotPositionBuffer = new ArrayList<Point>();

        mBrushState = new BrushState(BrushState.PEN);

        // A transparent surface format lets drawFrame clear the canvas to see-through before it
        // paints the panel.
        mHolder.setFormat(PixelFormat.TRANSPARENT);
        setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = 0;
        int measuredHeight = 0;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthValue = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightValue = MeasureSpec.getSize(heightMeasureSpec);

        // The width spec is never consulted, because every width mode takes the same branch: the
        // width is derived from the height alone.
        switch(widthMode) {
            case MeasureSpec.EXACTLY:
            default:
                switch(heightMode) {
                    case MeasureSpec.EXACTLY:
                        measuredHeight = heightValue;
                        break;
                    case  MeasureSpec.AT_MOST:
                        measuredHeight = heightValue;
                        break;
                    case  MeasureSpec.UNSPECIFIED:
                        measuredHeight = heightMeasureSpec;
                        break;
                }

                // 높이에 맞게 너비 조절
                int dotWidth  = measuredHeight / mFrame.getCol();
                measuredWidth = (dotWidth * mFrame.getRow());
                measuredHeight = dotWidth * mFrame.getCol();
                break;
        }

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Recreating the rect from getWidth/getHeight keeps the draw origin at 0,0, which
        // drawFrame relies on when it blits the frame bitmap at 0,0.
        measureViewRect();
        // The panel is built once and then only resized. If it is still null, onTouchEvent and
        // drawFrame fail, because both dereference it.
        if (mFrameDotPanel == null) {
            mFrameDotPanel = new LEDFrameDotPanel(getContext(), mFrameDrawRect.width(), mFrameDrawRect.height(), mFrame.getRow(), mFrame.getCol());
        } else {
            mFrameDotPanel.changePanelSize(mFrameDrawRect.width(), mFrameDrawRect.height(), mFrame.getRow(), mFrame.getCol());
        }

        // This flag only forces one more repaint pass. The cached frame bitmap is rebuilt only
        // when mIsRefresh is set, for example by surfaceChanged.
        mIsResized = true;//IMPORTANT!!!
    }

    private void measureViewRect() {
        mFrameDrawRect = new Rect();
        mFrameDrawRect.left = 0;
        mFrameDrawRect.top = 0;
        mFrameDrawRect.right = getWidth();
        mFrameDrawRect.bottom = getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mFrame == null || mFrameDrawRect == null) {
            return false;
        }

        // Set before the action is examined, so even an ACTION_UP makes the draw thread run once
        // more and remove the drag cursor.
        mIsPartialUpdate = true;

        int eventAction = event.getAction();

        try {
            int frameRowCount = mFrame.getRow();
            int frameColCount = mFrame.getCol();

            int nX = (int) (event.getX() - mFrameDrawRect.left);
            int nY = (int) (event.getY() - mFrameDrawRect.top);

            mSelectedDotPosition = mFrameDotPanel.getPosition(nX, nY);

            if (eventAction == MotionEvent.ACTION_DOWN) {
                // Seeding the previous position with the touched dot makes the first line walk a
                // single point, so a tap paints exactly one dot.
                mPrevSelectedPosition.set(mSelectedDotPosition.x, mSelectedDotPosition.y);
                mIsDragging = true;
            } else if (eventAction == MotionEvent.ACTION_UP) {
                mIsDragging = false;
                // Resetting to (-1, -1) ends the stroke. Returning false on ACTION_UP does not
                // undo anything, because the dots were already written during DOWN/MOVE.
                mPrevSelectedPosition.set(-1, -1);
                if (mOnFrameDrawChangedListener != null) {
                    // Listeners get a clone, so they cannot change the frame being edited.
                    LEDFrame frame = getFrameClone();
                    mOnFrameDrawChangedListener.onFrameChanged(frame);
                }
                return false;
            }

            if (mSelectedDotPosition.x >= 0 && mSelectedDotPosition.x < frameRowCount
                    && mSelectedDotPosition.y >= 0 && mSelectedDotPosition.y < frameColCount) {
                if (eventAction == MotionEvent.ACTION_DOWN || eventAction == MotionEvent.ACTION_MOVE) {
                    // Consecutive move events can skip dots when the finger moves fast, so the
                    // whole line from the previous dot to this one is painted. Each point is
                    // bounds-checked again, because the previous position may lie outside the
                    // frame.
                    List<Point> drawLineList = getDrawLineDotList(mPrevSelectedPosition, mSelectedDotPosition);
                    for (Point pt : drawLineList) {
                        if (pt.x >= 0 && pt.x < frameRowCount && pt.y >= 0 && frameColCount > pt.y) {
                            updateDot(pt);
                        }
                    }
                    mPrevSelectedPosition.set(mSelectedDotPosition.x, mSelectedDotPosition.y);
                }
            }
            else {
                // While the finger is outside the frame, the last outside position is still
                // tracked, so re-entering draws the clipped line from the edge instead of jumping.
                mPrevSelectedPosition.set(mSelectedDotPosition.x, mSelectedDotPosition.y);
            }
        }
        catch(NullPointerException e) {
            e.printStackTrace();
            return false;
        }
        catch(IndexOutOfBoundsException e) {
            e.printStackTrace();
            return false;
        }


        return true;
    }

    private void updateDot(Point pt) {
        // setFrameDrawBrightness stores any value unchecked, so the range is enforced here, on
        // first use, by clamping to MIN/MAX_LED_BRIGHTNESS.
        if (mDrawBrightness > LEDDot.MAX_LED_BRIGHTNESS || mDrawBrightness < LEDDot.MIN_LED_BRIGHTNESS) {
            Log.e(TAG, "invalid BrightnessLevel = " + mDrawBrightness + ", so we will fix default value");
            if (mDrawBrightness > LEDDot.MAX_LED_BRIGHTNESS) {
                mDrawBrightness = LEDDot.MAX_LED_BRIGHTNESS;
            } else {
                mDrawBrightness = LEDDot.MIN_LED_BRIGHTNESS;
            }
        }

        LEDDot dot;
        // Anything other than ERASER, NONE included, paints. A draw brightness of 0 erases even
        // with the pen selected.
        if (mDrawBrightness > 0 && mBrushState.mState != BrushState.ERASER) {
            // Note the argument order: getDot takes the column index (pt.y) first and the row
            // index (pt.x) second.
            dot = mFrame.getDot(pt.y, pt.x);
            dot.setEnable(true);
            dot.setBrightness(mDrawBrightness);
            dot.setEnableBlink(false);
        }
        else {
            dot = mFrame.getDot(pt.y, pt.x);
            dot.setEnable(false);
            dot.setBrightness(0);
            dot.setEnableBlink(false);
        }

        if (mOnFrameDrawDataListener != null) {
            try {
                // The reported dot is a clone whose brightness is replaced by the frame-wide
                // brightness, so an erased dot is still reported with the frame brightness, while
                // its enable flag is false.
                dot = (LEDDot) mFrame.getDot(pt.y, pt.x).clone();
                dot.setBrightness(mFrame.getFrameWholeBrightness());
                mOnFrameDrawDataListener.onFrameDrawData(FRAME_DRAW_TYPE_DOT, dot);
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        synchronized(mSelectedDotPositionBuffer) {
            // mSelectedDotPositionBuffer가 지속적으로 추가되다가 draw될 때 한번씩 지우고 있다.
            mSelectedDotPositionBuffer.add(new Point(pt));
        }
    }

    //BresenhamLine 알고리즘 정수 연산 line chart
    private List<Point> getDrawLineDotList(Point prevTouchPt, Point selectTouchPt) {
        int startPt_x = prevTouchPt.x;
        int startPt_y = prevTouchPt.y;

        int endPt_x   = selectTouchPt.x;
        int endPt_y   = selectTouchPt.y;

        ArrayList<Point> dotPositionList = new ArrayList<>();

        int error;
        int dx, dy, stepx, stepy;

        dy =  endPt_y - startPt_y;
        dx =  endPt_x - startPt_x;

        // The signs are moved into stepx/stepy so that dx and dy stay non-negative and one loop
        // serves all eight octants.
        if (dy < 0) { dy = -dy; stepy = -1; } else { stepy = 1; }
        if (dx < 0) { dx = -dx; stepx = -1; } else { stepx = 1; }

        // Optimized test from orig - err = dx - dy below
        dy <<= 1;	// dy is now 2*dy
        dx <<= 1;	// dx is now 2*dx

        dotPositionList.add(new Point(startPt_x, startPt_y));
        // The axis with the larger delta drives the loop, and each iteration advances it by
        // exactly one step. When dx equals dy, the y branch runs and moves diagonally every step.
        if (dx > dy) {
            error = dy - (dx>>1);
            while (startPt_x != endPt_x) {
                if (error >= 0)    {
                    startPt_y += stepy;
                    error -= dx;
                }

                startPt_x += stepx;
                error += dy;

                dotPositionList.add(new Point(startPt_x, startPt_y));
            }
        } else {
            error = dx - (dy>>1);
            while (startPt_y != endPt_y) {
                if (error >= 0) {
                    startPt_x += stepx;
                    error -= dy;
                }

                startPt_y += stepy;
                error += dx;

                dotPositionList.add(new Point(startPt_x, startPt_y));
            }
        }

        return dotPositionList;
    }

    public LEDFrame getFrame() {
        return mFrame;
    }

    public void setFrame(LEDFrame frame) {
        if (frame == null) {
            mFrame = new LEDFrame(12, 26);
        }
        else {
            mFrame = frame;
        }

        // Editing continues at the brightness stored in the new frame, and the brightness listener
        // is told so that its controls can follow.
        mDrawBrightness = mFrame.getFrameWholeBrightness();

        if (mOnFrameDrawBrightnessChangedListener != null) {
            mOnFrameDrawBrightnessChangedListener.onFrameDrawBrightnessChanged(mDrawBrightness);
        }

        if (mOnFrameDrawDataListener != null) {
            mOnFrameDrawDataListener.onFrameDrawData(FRAME_DRAW_TYPE_WHOLE, getFrameClone());
        }

        synchronized(mRefreshLock) {
            // The frame drawer holds on to the frame it was built with, so a new frame must
            // trigger a refresh, which releases that drawer and builds one for mFrame.
            mIsRefresh = true;
        }
    }

    public Bitmap getFrameThumbnailBitmap(int width, int height) {
        // Draws on the calling thread with the thumbnail cache, which drawFrame also uses from the
        // draw thread.
        return BitmapUtils.getScaledLEDFrameBitmap(mFrame, width, height, mFrameThumbDotBitmapCache);
    }

    public int getBrushState(){
        return mBrushState.mState;
    }

    public boolean isBrushStatePen() {
        return (mBrushState.mState == BrushState.PEN);
    }

    public boolean isBrushStateEraser() {
        return (mBrushState.mState == BrushState.ERASER);
    }

    public void setBrushState(int brush) {
        // Any int is accepted. Values other than ERASER behave as the pen, both when painting and
        // when choosing the cursor.
        mBrushState.mState = brush;
    }

    public void setBrushPen() {
        setBrushState(BrushState.PEN);
    }

    public void setBrushEraser() {
        setBrushState(BrushState.ERASER);
    }

    public void resetFrame(boolean isOn) {
        if (mFrame != null) {
            synchronized (mFrame) {
                // The current draw brightness is handed to the frame reset, so dots that are
                // switched on take the brightness the user has selected.
                mFrame.resetFrame(isOn, mDrawBrightness);
            }
        }

        if (mOnFrameDrawDataListener != null) {
            mOnFrameDrawDataListener.onFrameDrawData(FRAME_DRAW_TYPE_WHOLE, getFrameClone());
        }

        synchronized(mRefreshLock) {
            mIsRefresh = true;
        }
    }

    public void setFrameDrawBrightness(int brightness) {
        // The value is stored without a range check; updateDot clamps it the next time a dot is
        // painted.
        mDrawBrightness = brightness;

        if (mFrame != null) {
            synchronized (mFrame) {
                mFrame.setFrameWholeBrightness(brightness);
            }
        }

        if (mOnFrameDrawBrightnessChangedListener != null) {
            mOnFrameDrawBrightnessChangedListener.onFrameDrawBrightnessChanged(mDrawBrightness);
        }

        if (mOnFrameDrawDataListener != null) {
            mOnFrameDrawDataListener.onFrameDrawData(FRAME_DRAW_TYPE_WHOLE, getFrameClone());
        }

        synchronized(mRefreshLock) {
            mIsRefresh = true;
        }
    }

    /**
     * Returns null when there is no frame or when cloning throws. Cloning inside
     * synchronized(mFrame) keeps it from interleaving with resetFrame or setFrameDrawBrightness.
     */
    public LEDFrame getFrameClone() {
        LEDFrame cloneFrame = null;
        if (mFrame == null) {
            return null;
        } else {
            synchronized (mFrame) {
                try {
                    cloneFrame = (LEDFrame) mFrame.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        }
        return cloneFrame;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");

        // Setting the refresh flag first guarantees that the new thread's first pass builds the
        // whole frame bitmap.
        mIsRefresh = true;
        mFrameDrawThread = new FrameDrawThread();
        mFrameDrawThread.start();
    }

    public int getFrameDrawBrightness() {
        return mDrawBrightness;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged");

        mIsRefresh = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");

        if (mFrameDrawThread != null) {
            mFrameDrawThread.cancel();
            // The join is retried until it succeeds, because the thread may still be inside
            // lockCanvas; the surface must not go away before the thread stops using it.
            while (true) {
                try {
                    mFrameDrawThread.join();
                    break;

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mFrameDrawThread = null;
        }

        if (mDotBitmapCache != null) {
            mDotBitmapCache.clear();
        }
    }

    /**
     * Polls the shared flags and paints the panel, the cached frame bitmap and the drag cursor
     * onto the surface. It owns the frame bitmap and the drawer, and both are rebuilt only on this
     * thread.
     */
    class FrameDrawThread extends Thread {
        private volatile boolean mIsCancel;
        private Bitmap mDrawFramBitmap;
        private CursorBitmap mCursorBitmap;
        private LEDFrameDrawer mFrameDrawer;
        private final int UPDATE_DELAY = 30; // ms

        public FrameDrawThread() {
            setName("FrameDrawThread");
            initCursorBitmap();
        }

        private void initCursorBitmap(){
            mCursorBitmap = new CursorBitmap(getContext());
            mCursorBitmap.addCursorBitmap(BrushState.PEN, R.drawable.frame_view_cursor_draw);
            mCursorBitmap.addCursorBitmap(BrushState.ERASER, R.drawable.frame_view_cursor_erase);
        }
        @Override
        public void run() {
            while (!mIsCancel) {
                if (isNeedsFrameDraw()) {
                    drawFrame();
                }
                try {
                    Thread.sleep(UPDATE_DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            release();
        }

        /**
         * need frame draw
         * @return boolean
         */
        private boolean isNeedsFrameDraw() {
            // The flags are read without the lock, so a refresh set just after this check is
            // picked up on the next 30 ms tick.
            return (mIsRefresh || mIsResized || mIsPartialUpdate);
        }

        /**
         * draw frame
         */
        private void drawFrame() {
            Canvas canvas = mHolder.lockCanvas();
            // Clearing the resize flag at the start means a resize that arrives during this pass
            // triggers one more pass.
            mIsResized = false;
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);

            canvas.drawBitmap(mFrameDotPanel.getPanelBitmap(), mFrameDrawRect.left, mFrameDrawRect.top, null);

            // Auto-Update View when refresh flag is true
            synchronized (mRefreshLock) {
                if (mIsRefresh) {
                    mIsRefresh = false;

                    // The old bitmap and drawer are thrown away together, so that the new drawer
                    // is built for the current mFrame and current panel dot size.
                    if (mDrawFramBitmap != null && !mDrawFramBitmap.isRecycled()) {
                        mDrawFramBitmap.recycle();
                    }

                    if (mFrameDrawer != null) {
                        mFrameDrawer.release();
                        mFrameDrawer = null;
                    }

                    // Redraw whole frame bitmap
                    mDrawFramBitmap = getDrawFrameBitmap();
                }
            }

            //더이상 전체 다 그릴 필요없음
            if (mIsPartialUpdate) {
                synchronized (mSelectedDotPositionBuffer) {
                    // Update only Selected Dot
                    partialUpdateFrameBitmap(mDrawFramBitmap, mSelectedDotPositionBuffer);
                    mSelectedDotPositionBuffer.clear();

                }
                mIsPartialUpdate = false;
            }

            if (mDrawFramBitmap != null) {
                canvas.drawBitmap(mDrawFramBitmap, 0, 0, null);
            }

            int  frameRowCount = mFrame.getRow();
            int  frameColCount = mFrame.getCol();

            if (mSelectedDotPosition.x >= 0 && mSelectedDotPosition.x < frameRowCount && mSelectedDotPosition.y >= 0 && mSelectedDotPosition.y < frameColCount) {
                float dot_x = mFrameDotPanel.getDotWidth()  * mSelectedDotPosition.x;
                float dot_y = mFrameDotPanel.getDotHeight() * mSelectedDotPosition.y;
                if (mIsDragging) {
                    // The cursor's top-left sits one dot to the right of the selected dot. With a
                    // dot width of 20 and x = 3, it is placed at 80.
                    float cursor_x_pos = mFrameDrawRect.left + dot_x  + mFrameDotPanel.getDotWidth();
                    float cursor_y_pos = mFrameDrawRect.top  + dot_y;

                    switch (mBrushState.mState) {
                        case BrushState.ERASER :
                            canvas.drawBitmap(mCursorBitmap.getCursorBitmap(BrushState.ERASER), cursor_x_pos, cursor_y_pos, null);
                            break;
                        case BrushState.PEN :
                        default:
                            canvas.drawBitmap(mCursorBitmap.getCursorBitmap(BrushState.PEN), cursor_x_pos, cursor_y_pos, null);
                            break;
                    }
                }
            }

            // This runs on the draw thread after every pass, so listeners receive a fresh clone
            // and thumbnail off the main thread, about every 30 ms while anything changes.
            if (mOnFrameDrawChangedListener != null) {
                LEDFrame frame = getFrameClone();

                int width =  (int) getResources().getDimension(R.dimen.frame_seek_bar_width);
                int height = (int) getResources().getDimension(R.dimen.frame_seek_bar_height);

                Bitmap frameThumbnailBitmap = BitmapUtils.getScaledLEDFrameBitmap(frame, width, height, mFrameThumbDotBitmapCache);
                mOnFrameDrawChangedListener.onFrameDrawChanged(frame, frameThumbnailBitmap);
            }

            // Posting last makes everything above, cursor included, appear in a single frame.
            mHolder.unlockCanvasAndPost(canvas);

        }

        /**
         * (전체 Frame 비트맵 반환)
         */
        private Bitmap getDrawFrameBitmap() {
            // A new panel-size bitmap is allocated on every full refresh; drawFrame recycles the
            // previous one before calling this.
            Bitmap bitmap = Bitmap.createBitmap(mFrameDotPanel.getPanelWidth(), mFrameDotPanel.getPanelHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            if (mFrameDrawer == null) {
                Bitmap dotBackgroundBitmap = Bitmap.createBitmap(mFrameDotPanel.getDotWidth(), mFrameDotPanel.getDotHeight(), Bitmap.Config.ARGB_8888);
                Canvas dotBackgroundCanvas = new Canvas(dotBackgroundBitmap);
                // Filling with black first keeps transparent parts of the panel's dot background
                // from showing through behind each dot.
                dotBackgroundCanvas.drawColor(Color.BLACK);
                dotBackgroundCanvas.drawBitmap(mFrameDotPanel.getDotBackgroundBitmap(), 0, 0, null);

                mFrameDrawer = new LEDFrameDrawer(mFrame, mFrameDotPanel.getPanelWidth(), mFrameDotPanel.getPanelHeight(), mFrameDotPanel.getDotWidth(), mFrameDotPanel.getDotHeight(), mDotBitmapCache, dotBackgroundBitmap);
            }

            mFrameDrawer.draw(canvas, false);

            return bitmap;
        }

        /**
         * (특정 LED Dot만 Frame 비트맵에 다시 그림)
         * @param frameBitmap (전체 Frame 비트맵)
         * @param dotPositionList (특정 Dot List)
         */
        private void partialUpdateFrameBitmap(Bitmap frameBitmap, List<Point> dotPositionList) {
            if (frameBitmap != null) {
                Canvas canvas = new Canvas(frameBitmap);
                // The same lazy setup as in getDrawFrameBitmap, in case a partial update happens
                // before any drawer exists.
                if (mFrameDrawer == null) {
                    Bitmap dotBackgroundBitmap = Bitmap.createBitmap(mFrameDotPanel.getDotWidth(), mFrameDotPanel.getDotHeight(), Bitmap.Config.ARGB_8888);
                    Canvas dotBackgroundCanvas = new Canvas(dotBackgroundBitmap);
                    dotBackgroundCanvas.drawColor(Color.BLACK);
                    dotBackgroundCanvas.drawBitmap(mFrameDotPanel.getDotBackgroundBitmap(), 0, 0, null);

                    mFrameDrawer = new LEDFrameDrawer(mFrame, mFrameDotPanel.getPanelWidth(), mFrameDotPanel.getPanelHeight(), mFrameDotPanel.getDotWidth(), mFrameDotPanel.getDotHeight(), mDotBitmapCache, dotBackgroundBitmap);
                }

                mFrameDrawer.partialDraw(canvas, dotPositionList, false);
            }
        }

        /**
         * cancel
         */
        public void cancel() {
            // Only sets a volatile flag: the loop exits after its current sleep and then runs
            // release on this thread.
            mIsCancel = true;
        }

        private void release() {
            if (mFrameDrawer != null) {
                mFrameDrawer.release();
                mFrameDrawer = null;
            }
            if (mDrawFramBitmap != null) {
                if (!mDrawFramBitmap.isRecycled()) {
                    mDrawFramBitmap.recycle();
                }
                mDrawFramBitmap = null;
            }
            if (mFrameDotPanel != null) {
                // The shared dot panel is released here while the view keeps its reference, and
                // onSizeChanged reuses that object.
                mFrameDotPanel.release();
            }
        }
    }

    public interface OnFrameDrawBrightnessChangedListener {
        public void onFrameDrawBrightnessChanged(int brightness);
    }

    /**
     * onFrameDrawChanged fires after every draw pass with a thumbnail, while onFrameChanged fires
     * once, when a stroke ends on ACTION_UP.
     */
    public interface OnFrameDrawChangedListener {
        public void onFrameDrawChanged(LEDFrame frame, Bitmap frameThumbnailBitmap);
        public void onFrameChanged(LEDFrame frame);
    }
    /**
     * 전부 그려 졌느냐 아니면 부분만 그렸느냐
     */
    public interface OnFrameDrawDataListener {
        public void onFrameDrawData(int drawType, Object data);
    }

    /**
     * 팬 또는 지우개 상태
     */
    public class BrushState {
        public static final int NONE = 0;
        public static final int PEN = 1;
        public static final int ERASER = 2;

        public int mState;

        public BrushState(int brushState) {
            mState = brushState;
        }
    }
    /**
     * 커서 비트맵을 저장
     */
    class CursorBitmap{
        private Context mContext;
        private Hashtable<Integer, Bitmap> mBitmapContainer;

        public CursorBitmap(Context context){
            mContext = context;
            mBitmapContainer = new Hashtable<Integer, Bitmap>();
        }

        /*
	        @param	nType		- 커서 타입
	        @param	resource	- 커서 drawable 리소스
	    */
        public void addCursorBitmap(int nType, int resource){
            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), resource);

            if(bitmap != null){
                mBitmapContainer.put(nType, bitmap);
            }
        }

        public Bitmap getCursorBitmap(int Type){
            return mBitmapContainer.get(Type);
        }

        public int getCount(){
            return (mBitmapContainer.size());
        }
    }
}
