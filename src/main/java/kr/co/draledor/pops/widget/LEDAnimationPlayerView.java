/*
 * Shows an LED-style animation on a SurfaceView, drawn by a background thread. The public play,
 * pause, resume and stop calls only write a shared state value. AnimationDrawThread polls that
 * value on each pass under the holder lock. On reset it builds a scroll or transition player from
 * a copy of the animation, then advances frames by elapsed time and draws them into a centred,
 * clipped player area. updateFrameViewSize keeps the player size and padding in step with the view
 * and the animation's dot grid, and surfaceDestroyed cancels and joins the thread before the
 * surface goes away.
 */
package kr.co.draledor.pops.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import kr.co.draledor.pops.contents.LEDAnimation;
import kr.co.draledor.pops.contents.LEDFrameAnimation;
import kr.co.draledor.pops.contents.LEDTextAnimation;
import kr.co.draledor.pops.player.LEDAnimationPlayer;
import kr.co.draledor.pops.player.LEDScrollAnimationPlayer;
import kr.co.draledor.pops.player.LEDTransitionAnimationPlayer;

public class LEDAnimationPlayerView extends SurfaceView implements SurfaceHolder.Callback {
	
	public static final String TAG = "LEDAnimationPlayerView";
	public static final int DEFAULT_VIEW_WIDTH = 520;
	public static final int DEFAULT_VIEW_HEIGHT = 240;
	
	
	public static final int UPDATE_VIEW_DELAY	=	50;
	
	public interface PlayerSufaceViewCallBackState {
		int PLAYER_SURFACE_VIEW_CREATED = 0;
		int PLAYER_SURFACE_VIEW_CHANGED = 1;
		int PLAYER_SURFACE_VIEW_DESTROYED = 2;
	}
	
	public interface FrameMatrixDirection {
		int VERTICAL = 0;
		int HORIZONTAL = 1;
	}
	
	/**
	 * Holds the one state value shared by UI calls and the draw thread; mState is written only in
	 * setPlayerState and read only in getPlayerState, both synchronized on the view.
	 */
	public class PlayerState {
		/** play state */
		public static final int STATE_RESET = 0;
		public static final int STATE_PLAY = 1;
		public static final int STATE_PAUSE = 2;
		public static final int STATE_RESUME = 3;
		public static final int STATE_STOP = 4;
		
		public int mState;
	}
	
	/**
	 * Owns the drawing loop and the active player; it reads the view's animation, sizes, padding
	 * and state, and is the only code that locks the surface canvas.
	 */
	class AnimationDrawThread extends Thread {
		private volatile boolean mIsCancel = false;
		private LEDAnimationPlayer mAnimationPlayer;
		private SurfaceHolder mHolder;
		private Bitmap mBackgroundBitmap;
		private int mDotWidth 		= 0;
		private int mDotHeight 		= 0;
		private long mPlaybackTime; // milli sec
		private long mBlinkDelayTime; //milli sec
		/**
		 * nanoTime up to which frames have already been counted; each advanced frame moves it
		 * forward by one playback interval, so leftover time carries into the next pass.
		 */
		private long mDisplayTime;
		
		public AnimationDrawThread(SurfaceHolder holder) {
			setName("AnimationDrawThread");
			mHolder = holder;
		}
		
		/**
		 * Runs on the draw thread when it sees STATE_RESET, so a new player replaces the old one
		 * only between frames. It works on a clone rather than on mAnimation itself, falling back
		 * to an empty LEDFrameAnimation if cloning fails or the type is unknown.
		 */
		private void init() {
			release();
			
			LEDAnimation copiedAnimation;
			switch (mAnimation.getType()) {
			case LEDAnimation.FRAME_ANIMATION:
				LEDFrameAnimation frameAnimation = (LEDFrameAnimation)mAnimation;
                try {
                    copiedAnimation = (LEDAnimation)frameAnimation.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                    copiedAnimation = new LEDFrameAnimation();
                }
                break;
            case LEDAnimation.TEXT_ANIMATION:
                LEDTextAnimation textAnimation = (LEDTextAnimation)mAnimation;
                try {
                    copiedAnimation = (LEDAnimation)textAnimation.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                    copiedAnimation = new LEDFrameAnimation();
                }
                break;
            default:
                copiedAnimation = new LEDFrameAnimation();
            }
			
			// Pixels per dot come from integer division of the player area by the dot grid, e.g. a
			// 520 px wide player with a 26-dot-wide animation gives 20 px per dot.
			mDotWidth = mPlayerWidth / copiedAnimation.getWidth();
			mDotHeight = mPlayerHeight / copiedAnimation.getHeight();
			// The four scroll patterns map to LEDScrollAnimationPlayer with a direction; every
			// other pattern falls back to LEDTransitionAnimationPlayer.
			switch (copiedAnimation.getPlaybackPattern()) {
			case LEDAnimation.PLAYBACK_PATTERN_SCROLL_UP:
				mAnimationPlayer = new LEDScrollAnimationPlayer(copiedAnimation, mPlayerWidth, mPlayerHeight, mDotWidth, mDotHeight, LEDScrollAnimationPlayer.MOVE_UP);
				break;
			case LEDAnimation.PLAYBACK_PATTERN_SCROLL_DOWN:
				mAnimationPlayer = new LEDScrollAnimationPlayer(copiedAnimation, mPlayerWidth, mPlayerHeight, mDotWidth, mDotHeight, LEDScrollAnimationPlayer.MOVE_DOWN);
				break;
			case LEDAnimation.PLAYBACK_PATTERN_SCROLL_LEFT:
				mAnimationPlayer = new LEDScrollAnimationPlayer(copiedAnimation, mPlayerWidth, mPlayerHeight, mDotWidth, mDotHeight, LEDScrollAnimationPlayer.MOVE_LEFT);
				break;
			case LEDAnimation.PLAYBACK_PATTERN_SCROLL_RIGHT:
				mAnimationPlayer = new LEDScrollAnimationPlayer(copiedAnimation, mPlayerWidth, mPlayerHeight, mDotWidth, mDotHeight, LEDScrollAnimationPlayer.MOVE_RIGHT);
				break;
			default:
				mAnimationPlayer = new LEDTransitionAnimationPlayer(copiedAnimation, mPlayerWidth, mPlayerHeight,mDotWidth, mDotHeight);
				break;
			}
			
			// The playback speed is used as the frame interval in milliseconds; the blink period
			// applies only to text animations and stays 0 otherwise, which turns blinking off in
			// run.
			mPlaybackTime = copiedAnimation.getPlaybackSpeed();
			if (copiedAnimation.getType() == LEDAnimation.TEXT_ANIMATION) {
				mBlinkDelayTime = ((LEDTextAnimation)copiedAnimation).getPlaybackTextBlinkPeriod();
			} else {
				mBlinkDelayTime = 0;
			}
		}
		
		/**
		 * Created once and reused until release recycles it; the extra 8 px on each dimension make
		 * it slightly larger than the view it covers.
		 */
		private Bitmap getBackgroundBitmap(int w, int h) {
			if (mBackgroundBitmap == null) {
				mBackgroundBitmap = Bitmap.createBitmap(w + 8, h + 8, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(mBackgroundBitmap);
				canvas.drawColor(mBackGroundColor);
			}
			return mBackgroundBitmap;
		}
		
		private void drawBackground(Canvas canvas) {
			// The whole view's size, so the padding around the player area is cleared too.
			Bitmap bgKit = getBackgroundBitmap(getWidth(), getHeight());
			if (bgKit != null && !bgKit.isRecycled()) {
				canvas.drawBitmap(bgKit, 0, 0, null);
			}
		}
		
		@Override
		public void run() {
			// Loops until cancel sets mIsCancel or lockCanvas returns null. Each pass takes the
			// holder lock, handles the current state, draws at most one frame and then sleeps.
			while (!mIsCancel) {
				// Polls every 10 ms until surfaceCreated sets the flag, because locking a canvas
				// before the surface exists cannot succeed.
				if (!mSurfaceViewCreated) {
					try {
						sleep(10);
					} catch (InterruptedException e) {
					}
					continue;
				}
				
				Canvas canvas = null;
				long startTime = System.nanoTime();
				synchronized (mHolder) {
					// While stopped, the player is dropped and the background is redrawn on every
					// pass, so the view shows an empty panel until play sets STATE_RESET again.
					if (getPlayerState() == PlayerState.STATE_STOP) {
						if (mAnimationPlayer != null) {
							mAnimationPlayer.release();
						}
						mAnimationPlayer = null;
						canvas = mHolder.lockCanvas();
						if (canvas == null) {
							// A null canvas means the surface cannot be drawn to, so the loop
							// exits and the code after it resets state and frees resources.
							break;
						}
						
						drawBackground(canvas);
						mHolder.unlockCanvasAndPost(canvas);
					}else if (getPlayerState() != PlayerState.STATE_PAUSE) {
						canvas = mHolder.lockCanvas();
						if (canvas == null) break;
						
						// STATE_RESET rebuilds the player and restarts the clock. The state moves
						// to PLAY from this thread, so a state listener sees that change on the
						// draw thread.
						if (getPlayerState() == PlayerState.STATE_RESET) {
							init();
							setPlayerState(PlayerState.STATE_PLAY);
							mDisplayTime = System.nanoTime();
						}else if (getPlayerState() == PlayerState.STATE_RESUME) {
							setPlayerState(PlayerState.STATE_PLAY);
							mDisplayTime = System.nanoTime();
						}
						boolean blink = false;
						long playTime = (startTime - mDisplayTime) / 1000000;
						
						// advance one frame per elapsed playback interval
						int c = (int) (playTime / mPlaybackTime);
						for (int i = 0; i < c; ++i) {
							if (mAnimationPlayer != null) {
								mAnimationPlayer.increseNextDraw();
							}
							mDisplayTime += mPlaybackTime * 1000000;
						}
						// Blink is true only while playTime modulo the blink period is under 20
						// ms. For example, with a 500 ms period, 510 ms gives 10 and so true,
						// while 530 ms gives 30 and so false.
						if (mBlinkDelayTime > 0) {
							if (playTime > 0) {
								blink = (playTime % mBlinkDelayTime) < 20 ? true : false;
							}
						}
						
						drawBackground(canvas);
						
						// The background covers the whole view, then clipping and translation
						// confine the player's drawing to the centred area, so the player draws
						// from its own origin at (0,0).
						canvas.clipRect(
								mPlayerLeftPadding,
								mPlayerTopPadding,
								mPlayerWidth + mPlayerLeftPadding,
								mPlayerHeight + mPlayerTopPadding);
						canvas.translate(mPlayerLeftPadding, mPlayerTopPadding);
						if (mAnimationPlayer != null) {
							mAnimationPlayer.draw(canvas, blink);
						}
						mHolder.unlockCanvasAndPost(canvas);
					}
					
					// Sleeps for as long as this pass took to draw, measured in milliseconds from
					// startTime.
					long endTime = System.nanoTime();
					long deltaTime = (endTime - startTime)/ 1000000;                
					try {
						Thread.sleep(deltaTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// Once the loop ends, the state returns to RESET and the player and bitmap are freed,
			// so a later play starts a fresh thread from a clean state.
			setPlayerState(PlayerState.STATE_RESET);
			release();
		}
		
		
		public void cancel() {
			mIsCancel = true;
		}
		
		/**
		 * Called by init before each rebuild and after the loop ends; it also resets mDisplayTime
		 * and recycles the cached background so the next draw recreates it with the current colour
		 * and size.
		 */
		public void release() {
			mDisplayTime = System.nanoTime();
			if (mAnimationPlayer != null) {
				mAnimationPlayer.release();
			}
			mAnimationPlayer = null;
			if (mBackgroundBitmap != null && !mBackgroundBitmap.isRecycled()) {
				mBackgroundBitmap.recycle();
			}
			mBackgroundBitmap = null;
		}
	}

	private SurfaceHolder mHolder;
	private AnimationDrawThread mAnimationDrawThread;
	private boolean mSurfaceViewCreated = false;
	private boolean mReSized = false;
	
	
	private LEDAnimation mAnimation = null;
	private int mPlayerWidth;
	private int mPlayerHeight;
	private int mPlayerTopPadding;
	private int mPlayerLeftPadding;
	private int mFrameMatrixDirection = FrameMatrixDirection.VERTICAL;
	
	private int mBackGroundColor = Color.BLACK;
	
	private PlayerState mPlayerState = new PlayerState();
	private PlayerViewStateChangedListener mPlayerViewStateChangedListener;
	private PlayerSurfaceViewCallBackListener mPlayerSurfaceViewCallBackListener;
	private OnPalyerViewDetachedFromWindowListener mOnPalyerViewDetachedFromWindowListener;

	public LEDAnimationPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPlayerTopPadding = 0;
		mPlayerLeftPadding = 0;
		init();
	}
	
	public LEDAnimationPlayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPlayerTopPadding = 0;
		mPlayerLeftPadding = 0;
		init();
	}

	public LEDAnimationPlayerView(Context context, LEDAnimation animation, int nFrameMatrixDirection) {
		super(context);
		mPlayerTopPadding = 0;
		mPlayerLeftPadding = 0;
		this.mFrameMatrixDirection = nFrameMatrixDirection;
		init();
		setAnimation(animation);
	}
	
	public synchronized int getPlayerState() {
		return mPlayerState.mState;
	}
	
	/**
	 * Reads the old value before overwriting it so the listener receives both. The listener runs
	 * on whichever thread changes the state, either the caller's or the draw thread.
	 */
	private synchronized void setPlayerState(int nState) {
		int oldPlayerState = getPlayerState();
		mPlayerState.mState = nState;
		if (mPlayerViewStateChangedListener != null) {
			mPlayerViewStateChangedListener.onPlayerViewStateChanged(this, oldPlayerState, mPlayerState.mState);
		}
	}
	
	public void setOnPlayerViewStateChangedListener(PlayerViewStateChangedListener listener) {
		this.mPlayerViewStateChangedListener = listener;
	}
	
	public void setPlayerSurfaceViewCallBackListener(PlayerSurfaceViewCallBackListener listener) {
		this.mPlayerSurfaceViewCallBackListener = listener;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		if(mOnPalyerViewDetachedFromWindowListener != null) {
			mOnPalyerViewDetachedFromWindowListener.OnPalyerViewDetachedFromWindow();
		}
	}
	
	public void setOnPalyerViewDetachedFromWindowListener(OnPalyerViewDetachedFromWindowListener listener) {
        this.mOnPalyerViewDetachedFromWindowListener = listener;
    }
	
	private void init() {
		mHolder = getHolder();
		mHolder.addCallback(this);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // Default sizes are 440 by 480 dp converted to pixels with rounding; each measure mode may
	    // replace them.
	    int dWidth = (int)(440 * getContext().getResources().getDisplayMetrics().density + 0.5f); 
        int dHeight = (int)(480 * getContext().getResources().getDisplayMetrics().density + 0.5f);
        
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        switch(widthMode) {
        case MeasureSpec.EXACTLY:
            dWidth = widthSize;
            break;
        case MeasureSpec.UNSPECIFIED:
            dWidth = widthMeasureSpec;
            break;
        case MeasureSpec.AT_MOST:
            dWidth = widthSize;
            break;
        }
        switch(heightMode) {
        case MeasureSpec.EXACTLY:
            dHeight = heightSize;
            break;
        case MeasureSpec.UNSPECIFIED:
            dHeight = heightMeasureSpec;
            break;
        case MeasureSpec.AT_MOST:
            dHeight = heightSize;
            break;
        }
        
        // The height is capped at a 26-by-12 dot ratio of the width. For example, a 520 px width
        // gives 20 px cells and caps the height at 240 px.
        int cell = widthSize/26;
        int hh = cell * 12;
        heightSize = MeasureSpec.getSize(dHeight);
        int h = Math.min(heightSize, hh);
        setMeasuredDimension(dWidth, h);
	}
	
	public void setFrameDisplayDirection(int frameMtrixDirection) {
		mFrameMatrixDirection = frameMtrixDirection;
		updateFrameViewSize(getWidth(), getHeight());
	}
	
	public void setAnimation(LEDAnimation animation) {
		this.mAnimation = animation;
		updateFrameViewSize(getWidth(), getHeight());
	}
	
	public LEDAnimation getLEDAnimation() {
		return this.mAnimation;
	}
	
	/**
	 * Refuses to start without frames. A new thread is started if none is alive; otherwise only
	 * the state is set to RESET and the running thread rebuilds its player on its next pass.
	 */
	public synchronized void play() {
		if (mAnimation == null || mAnimation.getFrameCount() <= 0) {
			Log.e(TAG, "DXPlayerView play failed, because empty frame or animation");
			return;
		}
		
		if (mAnimationDrawThread == null || !mAnimationDrawThread.isAlive()) {
			mAnimationDrawThread = new AnimationDrawThread(mHolder);
			setPlayerState(PlayerState.STATE_RESET);
			mAnimationDrawThread.start();
		}else {
			setPlayerState(PlayerState.STATE_RESET);
		}
	}
	
	public synchronized boolean isPlaying() {
		synchronized (this) {
			boolean play = mAnimationDrawThread != null && mAnimationDrawThread.isAlive() && getPlayerState() == PlayerState.STATE_PLAY;
			return play;
		}
	}
	
	public synchronized boolean isPaused() {
		synchronized (this) {
			boolean pause = mAnimationDrawThread != null && mAnimationDrawThread.isAlive() && getPlayerState() == PlayerState.STATE_PAUSE;
			return pause;
		}
	}
	
	public synchronized void stop() {
		synchronized (this) {
			if (mAnimationDrawThread != null) {
				setPlayerState(PlayerState.STATE_STOP);
			}
		}
	}
	
	/**
	 * Only a thread that is alive and in STATE_PLAY can be paused; in any other state the call
	 * does nothing.
	 */
	public synchronized void pause() {
		synchronized (this) {
			if (mAnimationDrawThread != null) {
				if(isPlaying()){
					setPlayerState(PlayerState.STATE_PAUSE);
				}
			}
		}
	}
	
	/**
	 * Resumes only from a real pause; in every other case, including a stopped or missing thread,
	 * it restarts playback from the beginning through play.
	 */
	public synchronized void resume() {
		if (mAnimationDrawThread != null && isPaused()) {
			setPlayerState(PlayerState.STATE_RESUME);
		}else {
			play();
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		updateFrameViewSize(w, h);
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	/**
	 * Computes the largest whole pixels-per-dot scale that fits the view and centres the resulting
	 * player area. It uses a 26-by-12 grid when no animation is set, and returns early on a
	 * non-positive size.
	 */
	private void updateFrameViewSize(int w, int h) {
		if (w <= 0 || h <= 0) return;
		
		int dotWidth;
		int dotHeight;
		int t;
		int left;
		int top;
		
        if (mAnimation != null) {
            dotWidth = mAnimation.getWidth();
        } else {
            dotWidth = 26;
        }

        if (mAnimation != null) {
            dotHeight = mAnimation.getHeight();
        } else {
            dotHeight = 12;
        }

        // The scale uses the view's current size while the padding uses w and h. For example, a
        // 540 by 250 view with a 26-by-12 grid gives t = 20, a 520 by 240 player and padding of 10
        // left and 5 top.
        t = Math.min(getWidth()/dotWidth, getHeight()/dotHeight);
        this.mPlayerWidth = t * dotWidth;
        this.mPlayerHeight = t * dotHeight;
        left = (w - mPlayerWidth) / 2;
        top = (h - mPlayerHeight) / 2;
        this.mPlayerLeftPadding = left;
        this.mPlayerTopPadding = top;
        this.mReSized = true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Setting the flag releases the draw thread from its polling wait in run.
		mSurfaceViewCreated = true;
		if (mPlayerSurfaceViewCallBackListener != null) {
			mPlayerSurfaceViewCallBackListener.onPlayerSufaceViewCallBack(this, PlayerSufaceViewCallBackState.PLAYER_SURFACE_VIEW_CREATED);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
		if (mPlayerSurfaceViewCallBackListener != null) {
			mPlayerSurfaceViewCallBackListener.onPlayerSufaceViewCallBack(this, PlayerSufaceViewCallBackState.PLAYER_SURFACE_VIEW_CHANGED);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cancels the thread and then joins it, retrying after interrupts, so this method returns
		// only after run has finished with the holder. Clearing the field makes the next play
		// start a new thread.
		if (mAnimationDrawThread != null) {
			mAnimationDrawThread.cancel();
			
			while (true) {
				try {
					mAnimationDrawThread.join();
					break;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mAnimationDrawThread = null;
		}
		
		if (mPlayerSurfaceViewCallBackListener != null) {
			mPlayerSurfaceViewCallBackListener.onPlayerSufaceViewCallBack(this, PlayerSufaceViewCallBackState.PLAYER_SURFACE_VIEW_DESTROYED);
		}
	}

	/*===============================================================================
	 * 
	 * PlayerViewStateChangedListener
	 * 
	 *===============================================================================*/
	public interface PlayerViewStateChangedListener {
		void onPlayerViewStateChanged(LEDAnimationPlayerView v, int oldState, int newState);
	}
	
	public interface PlayerSurfaceViewCallBackListener {
		void onPlayerSufaceViewCallBack(LEDAnimationPlayerView v, int state);
	}
	
	public interface OnPalyerViewDetachedFromWindowListener {
		void OnPalyerViewDetachedFromWindow();
	}
	
	
}
