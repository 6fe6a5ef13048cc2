/*
 * Renders an LED dot-matrix frame onto an Android Canvas. Each dot fills a dotWidth by dotHeight
 * cell at (x * dotWidth, y * dotHeight). Lit dots are painted in the selected draw style and unlit
 * ones are cleared. draw and partialDraw route every dot through drawDot or clearDot, which
 * dispatch on mDrawStyle to a style-specific painter. Each painter builds its dot image once and
 * keeps it in an LEDDotBitmapCache, keyed by style prefix, brightness and cell size, then copies
 * it onto the canvas. The optional background bitmap stands in for cleared dots until release
 * recycles it.
 */
package kr.co.draledor.pops.player;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

import kr.co.draledor.pops.contents.LEDDot;
import kr.co.draledor.pops.contents.LEDFrame;
import kr.co.draledor.pops.util.LEDDotColor;

public final class LEDFrameDrawer {
	
	public static final String TAG = "LEDFrameDrawer";
	
	public static final int DRAW_STYLE_BLUR_OUTER_RECT = 0;
	public static final int DRAW_STYLE_BRIGHTNESS_RECT = 1;
	
	/**
	 * Passed to the LEDDotBitmapCache built when the caller supplies none.
	 */
	private static final int MAX_BITMAP_COUNT = 40;
	
	private LEDFrame mFrame;
	/**
	 * Pixel size of the drawing area; drawFrame uses it only to trim columns when a negative
	 * horizontal offset is given.
	 */
	private int mWidth;
	private int mHeight;
	/**
	 * Cell size in pixels of one dot; each dot's drawing is inset 2 pixels on every side of its
	 * cell.
	 */
	private int mDotWidth;
	private int mDotHeight;
	private int mDrawStyle;
	
	/**
	 * Always set by the full constructor, either to the caller's cache or a new one. The keys
	 * include the cell size and a per-style prefix, so drawers with different styles or sizes can
	 * share one cache without collisions.
	 */
	private LEDDotBitmapCache mDotBitmapCache;
	
	/**
	 * Optional image drawn in place of unlit dots; owned by this drawer, since release recycles
	 * it.
	 */
	private Bitmap mDotBackground;

	/**
	 * Every shorter constructor delegates to the full one below, defaulting to the blur style, a
	 * private cache and no background.
	 */
	public LEDFrameDrawer(LEDFrame frame, int width, int height, int dotWidth, int dotHeight) {
		this(frame, width, height, dotWidth, dotHeight, DRAW_STYLE_BLUR_OUTER_RECT, null, null);
	}

	public LEDFrameDrawer(LEDFrame frame, int width, int height, int dotWidth,
			int dotHeight, int drawStyle) {
		this(frame, width, height, dotWidth, dotHeight, drawStyle, null, null);
	}

	public LEDFrameDrawer(LEDFrame frame, int width, int height,
			int dotWidth, int dotHeight, LEDDotBitmapCache dotBitmapCache) {
		this(frame, width, height, dotWidth, dotHeight, DRAW_STYLE_BLUR_OUTER_RECT, dotBitmapCache, null);
	}

	public LEDFrameDrawer(LEDFrame frame, int width, int height,
			int dotWidth, int dotHeight, int drawStyle, LEDDotBitmapCache dotBitmapCache) {
		this(frame, width, height, dotWidth, dotHeight, drawStyle, dotBitmapCache, null);
	}
	
	public LEDFrameDrawer(LEDFrame frame, int width, int height,
			int dotWidth, int dotHeight, LEDDotBitmapCache dotBitmapCache, Bitmap backgroundBitmap) {
		this(frame, width, height, dotWidth, dotHeight, DRAW_STYLE_BLUR_OUTER_RECT, dotBitmapCache, backgroundBitmap);
	}
	
	public LEDFrameDrawer(LEDFrame frame, int width, int height,
			int dotWidth, int dotHeight, int drawStyle, LEDDotBitmapCache dotBitmapCache, Bitmap backgroundBitmap) {
		mFrame = frame;
		mWidth = width;
		mHeight = height;
		mDotWidth = dotWidth;
		mDotHeight = dotHeight;

		mDrawStyle = drawStyle;
		
		if(dotBitmapCache == null) {
			mDotBitmapCache = new LEDDotBitmapCache(MAX_BITMAP_COUNT);	
		}
		else {
			mDotBitmapCache = dotBitmapCache;
		}
		
		mDotBackground = backgroundBitmap;
	}

	/**
	 * Cache keys are prefixed per style, so switching style makes later dots use or build that
	 * style's own bitmaps.
	 */
	public void setDrawStyle(int drawStyle) {
		mDrawStyle = drawStyle;
	}
	
	public int getDrawStyle() {
		return mDrawStyle;
	}
	/**
	 * 현재 프레임을 화면에 그려준다.
	 * @param canvas
	 */
	public void draw(Canvas canvas, boolean isBlink) {
		if(mFrame == null) return;

		try {
			drawFrame(mFrame, canvas, 0, 0, mWidth, mHeight, mDotWidth, mDotHeight, isBlink);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only area.left and area.top are used, as the offset of the whole matrix; the frame size
	 * still comes from mWidth and mHeight.
	 */
	public void draw(Canvas canvas, Rect area, boolean isBlink) {
		if(mFrame == null) return;

		try {
			drawFrame(mFrame, canvas, area.left, area.top, mWidth, mHeight, mDotWidth, mDotHeight, isBlink);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Redraws only the listed cells, with no offset. Each Point holds x as the column and y as the
	 * row.
	 */
	public void partialDraw(Canvas canvas, List<Point> dotPosList, boolean isBlink) {
		if(mFrame == null) return;

		try {
			drawPartialFrame(mFrame, canvas, dotPosList, 0, 0, mWidth, mHeight, mDotWidth, mDotHeight, isBlink);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks x from start_X to end_X (bounded by frame.getRow()) and y over frame.getCol(), drawing
	 * or clearing every cell after translating the canvas by the offset.
	 */
	private void drawFrame(LEDFrame frame, Canvas canvas, float offsetX, float offsetY, int nWdith, int nHeight, int dotWidth, int dotHeight, boolean isBlink) {
		if(frame == null) return;
		
		canvas.save();
		canvas.translate(offsetX, offsetY);
		
		int start_X = 0;
		int end_X = frame.getRow();
		
		// A negative offset skips the leading columns that do not fit. For example, with getRow()
		// 32, nWdith 640, offsetX -100 and dotWidth 20: start_X = 32 - 540 / 20 = 32 - 27 = 5.
		if(offsetX < 0) {
			start_X = frame.getRow() - (nWdith - (int)Math.abs(offsetX)) / dotWidth;
		}
		else if(offsetX > 0) {
			end_X = frame.getRow() - (int)Math.abs(offsetX) / dotWidth;
		}
		
		int start_Y = 0;
		int end_Y = frame.getCol();
		if(start_Y < 0) {
			start_Y = frame.getCol() - (nHeight - (int)Math.abs(offsetY)) / dotHeight;
		}
		else if(start_Y > 0) {
			end_X = frame.getCol() - (int)Math.abs(offsetY) / dotHeight;
		}
		
		// Without blink every enabled dot is lit.
		if(!isBlink) {
			for (int y = start_Y; y < end_Y; y++) {
				for (int x = start_X; x < end_X; x++) {
					LEDDot dot = frame.getDot(y, x);
					if(dot.isEnabled()) {
						drawDot(dot, canvas, x * dotWidth, y * dotHeight, dotWidth, dotHeight);
					}
					else {
						clearDot(dot, canvas, x * dotWidth, y * dotHeight, dotWidth, dotHeight);
					}
				}
			}
		}
		else {
			for (int y = start_Y; y < end_Y; y++) {
				for (int x = start_X; x < end_X; x++) {
					LEDDot dot = frame.getDot(y, x);
					if(dot.isEnabled() && !dot.isEnabledBlink()) {
						drawDot(dot, canvas, x * dotWidth, y * dotHeight, dotWidth, dotHeight);
					}
					else {
						clearDot(dot, canvas, x * dotWidth, y * dotHeight, dotWidth, dotHeight);
					}
				}
			}
		}
		
		// Undoes the translate so the caller's canvas state is unchanged after a normal pass.
		canvas.restore();
	}
	
	private void drawPartialFrame(LEDFrame frame, Canvas canvas, List<Point> dotPosList, float offsetX, float offsetY, int nWdith, int nHeight, int dotWidth, int dotHeight, boolean isBlink) {
		if(frame == null) return;
		
		canvas.save();
		canvas.translate(offsetX, offsetY);
		
		// Same lit and blink rules as drawFrame, applied only to the listed positions.
		if(!isBlink) {
			for (int i = 0; i < dotPosList.size(); i++) {
				Point dotPos = dotPosList.get(i);
				LEDDot dot = frame.getDot(dotPos.y, dotPos.x);
				if(dot.isEnabled()) {
					drawDot(dot, canvas, dotPos.x * dotWidth, dotPos.y * dotHeight, dotWidth, dotHeight);
				}
				else {
					clearDot(dot, canvas, dotPos.x * dotWidth, dotPos.y * dotHeight, dotWidth, dotHeight);
				}
			}
		}
		else {
			for (int i = 0; i < dotPosList.size(); i++) {
				Point dotPos = dotPosList.get(i);
				LEDDot dot = frame.getDot(dotPos.y, dotPos.x);
				if(dot.isEnabled() && !dot.isEnabledBlink()) {
					drawDot(dot, canvas, dotPos.x * dotWidth, dotPos.y * dotHeight, dotWidth, dotHeight);
				}
				else {
					clearDot(dot, canvas, dotPos.x * dotWidth, dotPos.y * dotHeight, dotWidth, dotHeight);
				}
			}
		}
		
		canvas.restore();
	}

	/**
	 * Any style value other than DRAW_STYLE_BRIGHTNESS_RECT falls back to the blur outer rect.
	 */
	private void drawDot(LEDDot dot, Canvas canvas, int l, int t, int w, int h) {
		
		switch (mDrawStyle) {
			case DRAW_STYLE_BRIGHTNESS_RECT:
				drawBrightnessRect(dot, canvas, l, t, w, h);
				break;
				
			default:
				drawBlurOuterRect(dot, canvas, l, t, w, h);
				break;
		}
	}
	
	private void clearDot(LEDDot dot, Canvas canvas, int l, int t, int w, int h) {
		
		switch (mDrawStyle) {
			case DRAW_STYLE_BRIGHTNESS_RECT:
				clearBrightnessRect(dot, canvas, l, t, w, h);
				break;
				
			default:
				clearBlurOuterRect(dot, canvas, l, t, w, h);
				break;
		}
	}
	

	/**
	 * Paints three layers: a brightness-0 fill of the inset area, a blurred full-brightness glow
	 * clipped to that area, then a round rect in the dot's own brightness colour.
	 */
	private void drawBlurOuterRect(LEDDot dot, Canvas canvas, int l, int t, int w, int h) {
		final float inner_padding = 2;
		final int dot_brightness = dot.getBrightness();
		final float drawLeftPos = l + inner_padding;
		final float drawTopPos = t + inner_padding;
		final float drawRightPos = l + w - inner_padding;
		final float drawBottomPos = t + h - inner_padding;

		if(mDotBitmapCache != null) {
			
			// The inset image is 4 pixels smaller than the cell, e.g. a 20x20 cell gives a 16x16
			// bitmap.
			final int dotWidth = (int)(drawRightPos - drawLeftPos);
			final int dotHeight = (int)(drawBottomPos - drawTopPos);
			// The key holds brightness and cell size, e.g. brightness 5 in a 20x20 cell gives
			// "DBOR_5_20_20", so dots of equal brightness share one bitmap.
			final String KEY = "DBOR_" + dot_brightness + "_" + w + "_" + h;
			
			Bitmap dotBitmap = mDotBitmapCache.getBitmap(KEY);
			if(dotBitmap == null) {

				dotBitmap = Bitmap.createBitmap(dotWidth, dotHeight, Bitmap.Config.ARGB_8888);
				Canvas dotCanvas = new Canvas(dotBitmap);
				
				Paint P = new Paint();
				P.setAntiAlias(true);
				
				// Background layer covering the whole bitmap in the brightness-0 colour.
				RectF drawRect = new RectF(0, 0, dotWidth, dotHeight);
				P.setColor(LEDDotColor.getInstance().brightnessToColor32(0));
				dotCanvas.drawRect(drawRect, P);
				
				P.reset();
				
				dotCanvas.save();
				// The clip keeps the blurred glow from spilling past the dot's own area.
				dotCanvas.clipRect(drawRect);

				// The bitmap is drawn inner_padding into the cell, so its shapes sit inner_padding
				// nearer its origin than the uncached path's.
				final RectF centerRect = new RectF(inner_padding, inner_padding, w - inner_padding * 3, h - inner_padding * 3);
				P.setColor(LEDDotColor.getInstance().brightnessToColor32(LEDDotColor.MAX_BRIGHTNESS));
				// Blur radius is inner_padding * 2, i.e. 4 pixels.
				final BlurMaskFilter mf = new BlurMaskFilter(inner_padding * 2, BlurMaskFilter.Blur.NORMAL);
				P.setMaskFilter(mf);
				dotCanvas.drawRect(centerRect, P);
				dotCanvas.restore();
				P.reset();
				
				P.setColor(LEDDotColor.getInstance().brightnessToColor32(dot_brightness));
				// For a 20-pixel cell this is (4, 4, 12, 12): an 8-pixel lit core with corner
				// radius 5, centred in the 16-pixel bitmap.
				drawRect.set(inner_padding * 2, inner_padding * 2, w - inner_padding * 4, h - inner_padding * 4);
				dotCanvas.drawRoundRect(drawRect, 5, 5, P);
				
				if(mDotBitmapCache != null) {
					mDotBitmapCache.addBitmap(KEY, dotBitmap);
				}
				
			}
			
			// Placed at the inset corner (l + 2, t + 2) of the cell.
			canvas.drawBitmap(dotBitmap, drawLeftPos, drawTopPos, null);
		}
		else {
			Paint P = new Paint();
			P.setAntiAlias(true);
			
			RectF drawRect = new RectF(drawLeftPos, drawTopPos, drawRightPos, drawBottomPos);
			P.setColor(LEDDotColor.getInstance().brightnessToColor32(0));
			canvas.drawRect(drawRect, P);
			
			P.reset();
			
			canvas.save();
			canvas.clipRect(drawRect);
			
			// Uncached glow: for l = 0 and w = 20 this spans 4 to 16, matching the cached bitmap's
			// 2 to 14 once it is drawn 2 pixels in.
			final RectF centerRect = new RectF(l + inner_padding * 2, t + inner_padding * 2, l + w - inner_padding * 2, t + h - inner_padding * 2);
			P.setColor(LEDDotColor.getInstance().brightnessToColor32(LEDDotColor.MAX_BRIGHTNESS));
			final BlurMaskFilter mf = new BlurMaskFilter(inner_padding * 2, BlurMaskFilter.Blur.NORMAL);
			P.setMaskFilter(mf);
			canvas.drawRect(centerRect, P);
			canvas.restore();
			P.reset();
			
			P.setColor(LEDDotColor.getInstance().brightnessToColor32(dot_brightness));
			// Lit core inset 6 pixels from the cell edge, the same core the cached path draws.
			drawRect.set(l + inner_padding * 3, t + inner_padding * 3, l + w - inner_padding * 3, t + h - inner_padding * 3);
			canvas.drawRoundRect(drawRect, 5, 5, P);
		}
		
	}
	
	/**
	 * Erases one dot's area, showing the background image when one is set and transparency
	 * otherwise.
	 */
	private void clearBlurOuterRect(LEDDot dot, Canvas canvas, int l, int t, int w, int h) {
		final float inner_padding = 2;
		final float drawLeftPos = l + inner_padding;
		final float drawTopPos = t + inner_padding;
		final float drawRightPos = l + w - inner_padding;
		final float drawBottomPos = t + h - inner_padding;
		
		if(mDotBitmapCache != null) {

			// The key depends only on cell size, so every cleared dot of one size reuses a single
			// bitmap.
			final String KEY = "CBOR_0_" + w + "_" + h;
			Bitmap dotBitmap = mDotBitmapCache.getBitmap(KEY);
			if(dotBitmap == null) {
				if(mDotBackground != null && !mDotBackground.isRecycled() ) {
					// The cache gets its own mutable copy, so recycling mDotBackground in release
					// does not affect bitmaps already cached.
					dotBitmap = mDotBackground.copy(Bitmap.Config.ARGB_8888, true);
				}
				else {
					Paint P = new Paint();
					P.setAntiAlias(true);
					P.setColor(Color.TRANSPARENT);
					P.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
					
					// The CLEAR mode leaves every pixel of the new bitmap fully transparent.
					dotBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					Canvas dotCanvas = new Canvas(dotBitmap);
					dotCanvas.drawRect(0, 0, w, h, P);
				}

				if(mDotBitmapCache != null) {
					mDotBitmapCache.addBitmap(KEY, dotBitmap);
				}
			}
			
			// SRC copies the bitmap's pixels, transparent ones too, so the blank bitmap erases the
			// dot as the uncached CLEAR does.
			Paint P = new Paint();
			P.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			canvas.drawBitmap(dotBitmap, drawLeftPos, drawTopPos, P);
		}
		else {
			if(mDotBackground != null && !mDotBackground.isRecycled() ) {
				// Drawn over the cell with default blending, so the background does not erase what
				// was there before.
				canvas.drawBitmap(mDotBackground, drawLeftPos, drawTopPos, null);
			}
			else {
				Paint P = new Paint();
				P.setAntiAlias(true);
				P.setColor(Color.TRANSPARENT);
				P.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				canvas.drawRect(drawLeftPos, drawTopPos, drawRightPos, drawBottomPos, P);
			}

		}
		
	}
	
	/**
	 * Paints the inset area as a flat rectangle in the dot's brightness colour, with no glow.
	 */
	private void drawBrightnessRect(LEDDot dot, Canvas canvas, int l, int t, int w, int h) {
		final float inner_padding = 2;
		final int dot_brightness = dot.getBrightness();
		final float drawLeftPos = l + inner_padding;
		final float drawTopPos = t + inner_padding;
		final float drawRightPos = l + w - inner_padding;
		final float drawBottomPos = t + h - inner_padding;
		
		if(mDotBitmapCache != null) {
			
			// Keyed like the blur style but prefixed "DBR_", e.g. "DBR_5_20_20" for brightness 5
			// in a 20x20 cell.
			final String KEY = "DBR_" + dot_brightness + "_" + w + "_" + h;
			final int dotWidth = (int)(drawRightPos - drawLeftPos);
			final int dotHeight = (int)(drawBottomPos - drawTopPos);
			
			Bitmap dotBitmap = mDotBitmapCache.getBitmap(KEY);
			if(dotBitmap == null) {
				
				Paint P = new Paint();
				P.setAntiAlias(true);

				P.setColor(LEDDotColor.getInstance().brightnessToColor32(dot_brightness));
				
				// Sized to the inset area, e.g. 16x16 for a 20x20 cell.
				dotBitmap = Bitmap.createBitmap(dotWidth, dotHeight, Bitmap.Config.ARGB_8888);
				Canvas dotCanvas = new Canvas(dotBitmap);
				dotCanvas.drawRect(0, 0, dotWidth, dotHeight, P);
				
				if(mDotBitmapCache != null) {
					mDotBitmapCache.addBitmap(KEY, dotBitmap);
				}
			}
			
			canvas.drawBitmap(dotBitmap, drawLeftPos, drawTopPos, null);
		}
		else {
			Paint P = new Paint();
			P.setAntiAlias(true);
			P.setColor(LEDDotColor.getInstance().brightnessToColor32(dot_brightness));
			canvas.drawRect(drawLeftPos, drawTopPos, drawRightPos, drawBottomPos, P);
		}
		
	}
	
	/**
	 * Clearing paints the brightness-0 colour, or the background image when one is set, over the
	 * inset area using default blending.
	 */
	private void clearBrightnessRect(LEDDot dot, Canvas canvas, int l, int t, int w, int h) {
		final float inner_padding = 2;
		// Fixed at 0, so the key is always "CBR_0_" plus the cell size.
		final int dot_brightness = 0;
		final float drawLeftPos = l + inner_padding;
		final float drawTopPos = t + inner_padding;
		final float drawRightPos = l + w - inner_padding;
		final float drawBottomPos = t + h - inner_padding;
		
		if(mDotBitmapCache != null) {

			final String KEY = "CBR_" + dot_brightness + "_" + w + "_" + h;
			final int dotWidth = (int)(drawRightPos - drawLeftPos);
			final int dotHeight = (int)(drawBottomPos - drawTopPos);
			
			Bitmap dotBitmap = mDotBitmapCache.getBitmap(KEY);
			if(dotBitmap == null) {
				
				if(mDotBackground != null && !mDotBackground.isRecycled() ) {
					// An independent copy, as in clearBlurOuterRect, so cached clears survive
					// release.
					dotBitmap = mDotBackground.copy(Bitmap.Config.ARGB_8888, true);
				}
				else {
					Paint P = new Paint();
					P.setAntiAlias(true);
					P.setColor(LEDDotColor.getInstance().brightnessToColor32(dot_brightness));
					
					dotBitmap = Bitmap.createBitmap(dotWidth, dotHeight, Bitmap.Config.ARGB_8888);
					Canvas dotCanvas = new Canvas(dotBitmap);
					dotCanvas.drawRect(0, 0, dotWidth, dotHeight, P);
				}
				
				if(mDotBitmapCache != null) {
					mDotBitmapCache.addBitmap(KEY, dotBitmap);
				}
			}
			
			canvas.drawBitmap(dotBitmap, drawLeftPos, drawTopPos, null);
		}
		else {
			if(mDotBackground != null && !mDotBackground.isRecycled() ) {
				canvas.drawBitmap(mDotBackground, drawLeftPos, drawTopPos, null);
			}
			else {
				Paint P = new Paint();
				P.setAntiAlias(true);
				P.setColor(LEDDotColor.getInstance().brightnessToColor32(dot_brightness));
				canvas.drawRect(drawLeftPos, drawTopPos, drawRightPos, drawBottomPos, P);
			}
		}
		
	}
	
	/**
	 * After release, clears fall back to plain fills. Cached copies of the background remain
	 * separate bitmaps and keep being used, and a second call does nothing.
	 */
	public void release() {
		if(mDotBackground != null && !mDotBackground.isRecycled() ) {
			mDotBackground.recycle();
		}
		
		mDotBackground = null;
	}

}
