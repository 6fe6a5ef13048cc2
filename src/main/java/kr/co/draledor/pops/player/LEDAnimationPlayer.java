/*
 * Base for players that draw an LEDAnimation frame by frame onto an Android Canvas through
 * LEDFrameDrawer objects built with createFrameDrawer.
 */
package kr.co.draledor.pops.player;

import android.graphics.Canvas;

import kr.co.draledor.pops.contents.LEDAnimation;
import kr.co.draledor.pops.contents.LEDFrame;

public abstract class LEDAnimationPlayer { 
	protected LEDAnimation mAnimation;
	protected int mWidth;
	protected int mHeight;
	protected int mDotWidth;
	protected int mDotHeight;
	protected LEDDotBitmapCache mLEDDotBitmapCache;
	
	public LEDAnimationPlayer(LEDAnimation oAnimation, int nWidth, int nHeight, int nDotWidth, int nDotHeight){
		
		mWidth = nWidth;
		mHeight = nHeight;
		mDotWidth = nDotWidth;
		mDotHeight = nDotHeight;
		mAnimation = oAnimation;
		// One cache per player, passed to every drawer this player creates, so they share dot
		// bitmaps.
		mLEDDotBitmapCache = new LEDDotBitmapCache(40);
	}
	
	protected abstract int getFrameDrawersCount();
	public abstract void loadFrameDrawers();
	public abstract void draw(Canvas canvas, boolean bGrid);
	public abstract void drawNext(Canvas canvas, boolean bGrid);
	public abstract void release();
	public abstract void increseNextDraw();

    protected int getNextPlayPosition(int nPosition){
		// Wraps to 0 after the last drawer: with 5 drawers, position 4 gives 0. With no drawers it
		// returns 0 rather than dividing by zero.
		return (getFrameDrawersCount() ==0) ? 0 : (nPosition+1)%getFrameDrawersCount();
	}
	
	protected LEDFrameDrawer createFrameDrawer(LEDFrame oFrame){
		// Each drawer gets this player's size and dot size and the blurred outer-rect style.
		return new LEDFrameDrawer(oFrame, mWidth, mHeight, mDotWidth, mDotHeight, LEDFrameDrawer.DRAW_STYLE_BLUR_OUTER_RECT, mLEDDotBitmapCache);
	}

	
}
