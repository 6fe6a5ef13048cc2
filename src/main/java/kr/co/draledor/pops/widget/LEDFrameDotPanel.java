/*
 * Paints a grid of dot cells into one ARGB panel bitmap and maps touch coordinates to cell
 * indices. The constructor and changePanelSize only allocate a blank bitmap. The grid is drawn
 * lazily on the first getPanelBitmap() call, which also computes the dot size that getDotWidth,
 * getDotHeight and getPosition depend on. The panel creates both bitmaps and recycles them in
 * release().
 */
package kr.co.draledor.pops.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.util.Log;

import kr.co.draledor.pops.R;

public class LEDFrameDotPanel {
	private static final String TAG = "LEDFrameDotPanel";
	
	private Context mContext;
	private Bitmap mPanelBitmap = null;
	private int mPanelWidth;
	private int mPanelHeight;
	private int mDotRowCount;
	private int mDotColCount;
	
	//calculated by panel width/height and dot row/column count
	private int mDotWidth;
	private int mDotHeight;
	
	private Bitmap mDotBackgroundBitmap;
	
	/**
	 * True until the grid has been drawn into the current panel bitmap. init() resets it, so a new
	 * or resized bitmap gets redrawn.
	 */
	private boolean mIsFirstCreated = true;
	
	
	
	public LEDFrameDotPanel(Context context, int nWidth, int nHeight, int rowCnt, int colCnt){
		mContext = context;
		mPanelWidth = nWidth;
		mPanelHeight = nHeight;
		mDotRowCount = rowCnt;
		mDotColCount = colCnt;
		
		init();
	}
	
	private void init()
	{
		mPanelBitmap = Bitmap.createBitmap(mPanelWidth, mPanelHeight, Bitmap.Config.ARGB_8888);
		
		mIsFirstCreated = true;
	}
	
	/**
	 * Dot width is panel width over row count, and dot height is panel height over column count,
	 * both by integer division. For example, 500 wide with 16 rows gives 31-pixel dots and a grid
	 * 496 wide, leaving a 4-pixel strip on the right unpainted.
	 */
	private void drawDotPanel(Bitmap bitmap){
		
		if(bitmap == null){
			Log.w(TAG, "drawDotPanel bitmap null");
			return;
		}
		
		Canvas canvas = new Canvas(bitmap);
		
		mDotWidth = mPanelWidth / mDotRowCount;
		mDotHeight = mPanelHeight / mDotColCount;
		
		Paint dotPaint = new Paint();
		
		// The previous cell bitmap is recycled before it is replaced.
		if(mDotBackgroundBitmap != null && mDotBackgroundBitmap.isRecycled() != true){
			mDotBackgroundBitmap.recycle();
		}
		
		mDotBackgroundBitmap = createDotImageBitmap(R.drawable.frame_view_dot_bg, mDotWidth, mDotHeight);
		
		dotPaint.setAntiAlias(true);
		// The repeating shader tiles the single scaled cell across the rectangle, so one drawRect
		// paints every dot.
		dotPaint.setShader(new BitmapShader(mDotBackgroundBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
				
		canvas.drawRect(0f, 0f, mDotWidth*mDotRowCount, mDotHeight*mDotColCount, dotPaint);
	}
	
	/**
	 * Decodes the resource, makes a mutable ARGB copy and scales it to exactly one cell.
	 */
	private Bitmap createDotImageBitmap(int resId, int nDotWidth, int nDotHeight){
		
		Bitmap cellBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
		
		Bitmap resizeBitmap = cellBitmap.copy(Bitmap.Config.ARGB_8888,true);
		resizeBitmap = Bitmap.createScaledBitmap(resizeBitmap, nDotWidth, nDotHeight, true);
		
		Canvas canvas = new Canvas(resizeBitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.TRANSPARENT);
		
		canvas.drawBitmap(resizeBitmap, 0f, 0f, paint);
		
		return resizeBitmap;
	}
	
	/**
	 * Recycles both bitmaps first, so any bitmap returned earlier by getPanelBitmap or
	 * getDotBackgroundBitmap must not be drawn again. Dot sizes keep their old values until
	 * getPanelBitmap redraws.
	 */
	public void changePanelSize(int nWidth, int nHeight, int rowCnt, int colCnt)
	{
		release();
		
		mPanelWidth = nWidth;
		mPanelHeight = nHeight;
		mDotColCount = colCnt;
		mDotRowCount = rowCnt;
		
		init();
	}
	
	/**
	 * Re-creates the bitmap after release() and draws the grid only once per bitmap.
	 */
	public Bitmap getPanelBitmap(){
		if(mPanelBitmap == null){
			init();
		}
		
		if(mIsFirstCreated == true){
			drawDotPanel(mPanelBitmap);	
			mIsFirstCreated = false;
		}
		return mPanelBitmap;
	}
	
	/**
	 * After this, getPanelBitmap allocates and draws a fresh bitmap.
	 */
	public void release(){
		if(mDotBackgroundBitmap != null && mDotBackgroundBitmap.isRecycled() != true)
			mDotBackgroundBitmap.recycle();
		mDotBackgroundBitmap = null;
		
		if (mPanelBitmap != null && mPanelBitmap.isRecycled() != true)
			mPanelBitmap.recycle();

		mPanelBitmap = null;
	}
	
	public int getDotColCount() {
		return mDotColCount;
	}
	public int getDotRowCount() {
		return mDotRowCount;
	}
	
	public int getDotWidth(){
		return mDotWidth;
	}
	public int getDotHeight(){
		return mDotHeight;
	}
	
	public int getPanelWidth(){
		return mPanelWidth;
	}
	public int getPanelHeight(){
		return mPanelHeight;
	}
	
	public Bitmap getDotBackgroundBitmap(){
		return mDotBackgroundBitmap;
	}
	
	public Point getPosition(int nX, int nY){
		
		// A negative coordinate maps to -1. With a dot width of 6, x = 13 gives 2. The dot size is
		// 0 until getPanelBitmap() has drawn the grid, and division then throws.
		int x = nX >= 0 ? nX / mDotWidth:-1;
		int y = nY >= 0 ? nY / mDotHeight:-1;
		Point pt = new Point(x, y);
		
		return pt;
	}

}
