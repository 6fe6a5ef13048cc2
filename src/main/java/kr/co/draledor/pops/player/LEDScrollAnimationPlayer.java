/*
 * Plays an LED animation as a continuous scroll, drawing two frames in two adjacent rectangles
 * that move one dot per step in the chosen direction. The constructor loads a drawer for each
 * animation frame after a leading blank one, then places the rectangles. Each drawNext or
 * increseNextDraw call runs measureNextDraw, which shifts the rectangles. Once the first rectangle
 * has moved a full screen, or for text scrolling left has passed the last frame's data, it
 * advances mPlaybackPosition through getNextPlayPosition. draw paints the drawer at the current
 * position into the first rectangle and the one at the next position into the second.
 */
package kr.co.draledor.pops.player;

import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.ArrayList;

import kr.co.draledor.pops.contents.LEDAnimation;
import kr.co.draledor.pops.contents.LEDFrame;

/**
 * 스크롤 프레임 애니메이션을 재생하기 위해 사용하는 객체
 * 
 */

public final class LEDScrollAnimationPlayer extends LEDAnimationPlayer {
	public static final String TAG = "LEDScrollAnimationPlayer";

	/* 플레이되는 프레임 애니메이션이 스크롤되는 방향 */
	public static final int MOVE_UP = 1;
	public static final int MOVE_DOWN = 2;
	public static final int MOVE_LEFT = 3;
	public static final int MOVE_RIGHT = 4;

	/* 플레이백 포지션을 이전/다음으로 이동시킨다. */
	public static final int FRAME_PREV = 0;
	public static final int FRAME_NEXT = 1;

	/* 플레이백 방향 */
	private int mPlaybackDirection;

	/**
	 * Index 0 holds the blank lead-in frame and index i+1 holds animation frame i;
	 * mPlaybackPosition indexes this list, and release sets it to null.
	 */
	private ArrayList<LEDFrameDrawer> mFrameDrawerContainer;

	/**
	 * Element 0 frames the drawer at mPlaybackPosition and element 1 frames the following drawer,
	 * kept flush against element 0 on the side the scroll brings new content from.
	 */
	private Rect[] mDrawRect;

	/* 마지막 프레임의 점등된 도트의 최대 길이 */
	private int mLastFrameMaxDataWidth = 0;

	/* 애니메이션 플레이백 주기 */
	private long mPlaybackSpeed;

	/* 애니메이션을 플레이백하기 위한 현재 포지션 */
	private int mPlaybackPosition = 0;

	public LEDScrollAnimationPlayer(LEDAnimation animation, int screenWidth,
			int screenHeight, int dotWidth, int dotHeight, int playbackDirection) {
		super(animation, screenWidth, screenHeight, dotWidth, dotHeight);
		mPlaybackDirection = playbackDirection;
		mFrameDrawerContainer = new ArrayList<LEDFrameDrawer>();
		mPlaybackSpeed = animation.getPlaybackSpeed();
		loadFrameDrawers();
		prepareDrawRects();
	}

	/**
	 * 현재 프레임과 다음 프레임을 그릴 두 개의 rect를 준비
	 */
	private void prepareDrawRects() {
		// Only the four MOVE_ constants place the second rectangle; for example MOVE_LEFT with
		// mWidth 64 gives (0,0,64,h) and (64,0,128,h), so the next frame starts just off the right
		// edge.
		mDrawRect = new Rect[2];
		mDrawRect[0] = new Rect(0, 0, mWidth, mHeight);

		switch (mPlaybackDirection) {
		case MOVE_UP:
			mDrawRect[1] = new Rect(0, mHeight, mWidth, mHeight * 2);
			break;
		case MOVE_DOWN:
			mDrawRect[1] = new Rect(0, -mHeight, mWidth, 0);
			break;
		case MOVE_LEFT:
			mDrawRect[1] = new Rect(mWidth, 0, mWidth * 2, mHeight);
			break;
		case MOVE_RIGHT:
			mDrawRect[1] = new Rect(-mWidth, 0, 0, mHeight);
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * kr.co.draledor.pops.player.LEDAnimationPlayer#draw(android.graphics.Canvas,
	 * boolean)
	 */
	@Override
	public void draw(Canvas canvas, boolean enableBlink) {

		if (mFrameDrawerContainer != null && !mFrameDrawerContainer.isEmpty()) {

			int posA = mPlaybackPosition;

			Rect rectA = mDrawRect[0];
			Rect rectB = mDrawRect[1];

			// The next frame is painted too, so the gap left by the scrolling current frame is
			// filled by the incoming one.
			mFrameDrawerContainer.get(posA).draw(canvas, rectA, enableBlink);
			mFrameDrawerContainer.get(getNextPlayPosition(posA)).draw(canvas,
					rectB, enableBlink);
		}
	}

	@Override
	public void drawNext(Canvas canvas, boolean enableBlink) {
		// The rectangles move before painting, so each call shows a position one dot further than
		// the last draw.
		measureNextDraw();
		draw(canvas, enableBlink);
	}

	/**
	 * 스크롤 애니메이션을 위한 rect를 이동
	 */
	private void measureNextDraw() {

		int playbackPosition = 0;

		switch (mPlaybackDirection) {
		case MOVE_UP:

			// With mHeight 16 and mDotHeight 2, top steps 0, -2, … -16; at -16 the second
			// rectangle fills the screen with the next frame. The following call resets top to -2,
			// not 0, with that frame now current, so the fully aligned picture is not shown twice.
			if (Math.abs(mDrawRect[0].top) >= mHeight) {
				mDrawRect[0].top = -mDotHeight;
				mDrawRect[0].bottom = mHeight - mDotHeight;

				playbackPosition = getNextPlayPosition(mPlaybackPosition);

				mPlaybackPosition = playbackPosition;

			} else {
				mDrawRect[0].top -= mDotHeight;
				mDrawRect[0].bottom -= mDotHeight;
			}

			// The second rectangle is rebuilt from the first on every step, so it never drifts out
			// of contact with it.
			mDrawRect[1].top = mDrawRect[0].bottom;
			mDrawRect[1].bottom = mDrawRect[1].top + mHeight;

			break;
		case MOVE_DOWN:
			// Mirror of MOVE_UP: top grows to mHeight, then restarts at one dot below zero with
			// the next frame current.
			if (Math.abs(mDrawRect[0].top) >= mHeight) {
				mDrawRect[0].top = mDotHeight;
				mDrawRect[0].bottom = mHeight + mDotHeight;

				playbackPosition = getNextPlayPosition(mPlaybackPosition);
				mPlaybackPosition = playbackPosition;

			} else {
				mDrawRect[0].top += mDotHeight;
				mDrawRect[0].bottom += mDotHeight;
			}

			mDrawRect[1].top = mDrawRect[0].top - mHeight;
			mDrawRect[1].bottom = mDrawRect[1].top + mHeight;

			break;
		case MOVE_LEFT:
			if (Math.abs(mDrawRect[0].left) >= mWidth) {
				mDrawRect[0].left = -mDotWidth;
				mDrawRect[0].right = mWidth - mDotWidth;

				playbackPosition = getNextPlayPosition(mPlaybackPosition);
				mPlaybackPosition = playbackPosition;

			} else if (mAnimation.getType() == LEDAnimation.TEXT_ANIMATION
					&& mPlaybackPosition == mFrameDrawerContainer.size() - 1
					&& Math.abs(mDrawRect[0].left) >= mLastFrameMaxDataWidth
							* mDotWidth) {
				// 마지막 프레임의 데이터가 모두 지나가면 곧바로 다음 프레임으로 넘김
				mDrawRect[0].left = -mWidth;
				// With mLastFrameMaxDataWidth 5 and mDotWidth 4, once the left edge reaches -20 it
				// jumps to -mWidth. The second rectangle then fills the screen, and the next call
				// meets the reset test above and advances. A width of 0 makes the jump happen at
				// once.
				mDrawRect[0].right = 0;

			} else {
				mDrawRect[0].left -= mDotWidth;
				mDrawRect[0].right -= mDotWidth;
			}

			mDrawRect[1].left = mDrawRect[0].right;
			mDrawRect[1].right = mDrawRect[1].left + mWidth;

			break;
		case MOVE_RIGHT:
			// right >= 2 * mWidth is the same as left >= mWidth, meaning the current frame has
			// slid fully off the right edge.
			if (Math.abs(mDrawRect[0].right) >= mWidth * 2) {
				mDrawRect[0].left = mDotWidth;
				mDrawRect[0].right = mWidth + mDotWidth;

				playbackPosition = getNextPlayPosition(mPlaybackPosition);
				mPlaybackPosition = playbackPosition;

			} else {
				mDrawRect[0].right += mDotWidth;
				mDrawRect[0].left += mDotWidth;
			}

			// The incoming frame sits to the left of the current one and enters from the left
			// edge.
			mDrawRect[1].right = mDrawRect[0].left;
			mDrawRect[1].left = mDrawRect[1].right - mWidth;

			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see kr.co.draledor.pops.player.LEDAnimationPlayer#release()
	 */
	@Override
	public void release() {
		for (LEDFrameDrawer drawer : mFrameDrawerContainer) {
			drawer.release();
		}

		mFrameDrawerContainer.clear();
		// With the list null, draw skips painting and getFrameDrawersCount reports 0.
		mFrameDrawerContainer = null;

		if (mLEDDotBitmapCache != null)
			mLEDDotBitmapCache.clear();
		mLEDDotBitmapCache = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see kr.co.draledor.pops.player.LEDAnimationPlayer#loadFrameDrawers()
	 */
	@Override
	public void loadFrameDrawers() {
		// 첫 번째 프레임은 항상 공백 프레임으로 초기화
		mFrameDrawerContainer.add(createFrameDrawer(new LEDFrame(mAnimation
				.getHeight(), mAnimation.getWidth())));

		// A frame that cannot be fetched becomes a blank frame of the animation's size, so the
		// list always has frame count + 1 drawers.
		for (int i = 0, size = mAnimation.getFrameCount(); i < size; i++) {
			LEDFrame frame = null;

			try {
				frame = mAnimation.getFrame(i);

			} catch (NullPointerException npe) {
				npe.printStackTrace();

			} catch (IndexOutOfBoundsException ioobe) {
				ioobe.printStackTrace();
			}

			if (frame == null)
				frame = new LEDFrame(mAnimation.getHeight(),
						mAnimation.getWidth());

			mFrameDrawerContainer.add(createFrameDrawer(frame));
		}

		// This width, in dots, bounds the early skip in the MOVE_LEFT branch. A missing last frame
		// counts as blank, as above, and gives 0.
		LEDFrame lastFrame = mAnimation.getFrame(mAnimation.getFrameCount() - 1);
		mLastFrameMaxDataWidth = (lastFrame != null) ? lastFrame.getEnabledDotMaxRowDepth() : 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see kr.co.draledor.pops.player.LEDAnimationPlayer#getFrameDrawersCount()
	 */
	@Override
	protected int getFrameDrawersCount() {
		return (mFrameDrawerContainer != null) ? mFrameDrawerContainer.size()
				: 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see kr.co.draledor.pops.player.LEDAnimationPlayer#increseNextDraw()
	 */
	@Override
	public void increseNextDraw() {
		// Advances the scroll state exactly as drawNext does, without painting.
		measureNextDraw();
	}

}
