package kr.co.draledor.pops.player;

import android.graphics.Canvas;

import java.util.ArrayList;

import kr.co.draledor.pops.contents.LEDAnimation;
import kr.co.draledor.pops.contents.LEDFrame;

/**
 * 트랜지션 프레임 애니메이션을 재생하기 위해 사용하는 객체
 * 
 */
public final class LEDTransitionAnimationPlayer extends LEDAnimationPlayer {

	public static final String TAG = "LEDTransitionAnimationPlayer";

	/**
	 * Initialised at declaration so the list exists when the constructor calls loadFrameDrawers.
	 * Unlike the scroll player there is no leading blank frame, so index i is animation frame i.
	 */
	private ArrayList<LEDFrameDrawer> mFrameDrawerContainer = new ArrayList<LEDFrameDrawer>();

	/* 화면에 그려질 프레임 */
	private LEDFrameDrawer mFrameDrawer;

	/* 애니메이션 플레이백 주기 */
	private long mPlaybackSpeed;

	/* 애니메이션을 플레이백하기 위한 현재 포지션 */
	private int mPlaybackPosition;

	/**
	 * 트랜지션 프레임 애니메이션 플레이어 생성자
	 * 
	 * @param animation
	 *            트랜지션 프레임 애니메이션 객체
	 * @param screenWidth
	 *            단말 스크린의 가로 폭
	 * @param screenHeight
	 *            단말 스크린의 세로 폭
	 * @param ledDotCellWidth
	 *            LED 도트 한 개가 차지하는 셀의 가로 폭
	 * @param ledDotCellHeight
	 *            LED 도트 한 개가 차지하는 셀의 세로 폭
	 */
	public LEDTransitionAnimationPlayer(LEDAnimation animation,
			int screenWidth, int screenHeight, int ledDotCellWidth,
			int ledDotCellHeight) {
		super(animation, screenWidth, screenHeight, ledDotCellWidth,
				ledDotCellHeight);

		mPlaybackSpeed = animation.getPlaybackSpeed();
		loadFrameDrawers();

		mPlaybackPosition = 0;
		// Shows the first frame at once. With an empty animation the lookup fails, mFrameDrawer
		// stays null and draw paints nothing.
		changeFrame(mPlaybackPosition);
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
		// Read once into a local, so a release or frame change between the null check and the call
		// cannot hand draw a null.
		LEDFrameDrawer drawer = mFrameDrawer;
		if (drawer != null)
			drawer.draw(canvas, enableBlink);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * kr.co.draledor.pops.player.LEDAnimationPlayer#drawNext(android.graphics
	 * .Canvas, boolean)
	 */
	@Override
	public void drawNext(Canvas canvas, boolean enableBlink) {
		// Advances before drawing, so each drawNext shows the following frame.
		measureNextDraw();
		draw(canvas, enableBlink);
	}

	private void measureNextDraw() {
		int playbackPosition = getNextPlayPosition(mPlaybackPosition);
		mPlaybackPosition = playbackPosition;
		changeFrame(mPlaybackPosition);
	}

	/**
	 * 해당 position의 프레임으로 그려질 프레임을 교체한다.
	 * 
	 * @param position
	 *            교체할 프레임의 인덱스
	 */
	private void changeFrame(int position) {
		// The swap is done under this object's lock. An out-of-range position is only logged, and
		// the previous frame stays on screen.
		synchronized (this) {
			try {
				mFrameDrawer = mFrameDrawerContainer.get(position);

			} catch (IndexOutOfBoundsException ioobe) {
				ioobe.printStackTrace();
			}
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
		// The list is cleared rather than nulled. getFrameDrawersCount then returns 0, and later
		// frame changes fail the lookup and leave mFrameDrawer null.
		mFrameDrawer = null;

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
		// Null or failing frames become blank frames of the animation's size, keeping each drawer
		// at its frame's index.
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
		// Moves to the next frame without drawing.
		measureNextDraw();
	}
}
