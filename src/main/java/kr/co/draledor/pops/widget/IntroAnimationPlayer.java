/*
 * Plays a list of image resources as the background of one view, frame by frame, driven by delayed
 * posts on a Handler. start shows frame 0 and schedules doDraw, which schedules each following
 * frame, so the chain runs until stop clears the queued posts or a one-shot run passes the last
 * frame. Durations come from one shared value or a per-frame array, and a listener hears of start,
 * end and each loop.
 */
package kr.co.draledor.pops.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;

public class IntroAnimationPlayer {
	public interface IntroAnimationPlayerStateListener {
		public void onIntroAnimationStart(IntroAnimationPlayer player);
		public void onIntroAnimationEnd(IntroAnimationPlayer player);
		public void onIntroAnimationRepeat(IntroAnimationPlayer player);
	}
	
	public static final String TAG = "IntroAnimationPlayer";
	/**
	 * Created with the player, so it posts to the looper of the thread that builds the player.
	 */
	private Handler mHandler = new Handler();
	
	private IntroAnimationPlayerStateListener mIntroAnimationPlayerStateListener;
	
	public void setOnIntroAnimationPlayerStateListener(IntroAnimationPlayerStateListener listener) {
		mIntroAnimationPlayerStateListener = listener;
	}
	
	private View mAnimationDisplayView;
	private int[] mAnimationDrawableResArr;

	private boolean mIsOneShot;
	private boolean mIsRunning;
	private boolean mIsVariableDuration;
	
	private int mAnimationDrawableDuration;
	private int[] mAnimationDrawableDurationArr;

	public IntroAnimationPlayer(View displayView, boolean isOneShot, int[] animationDrawableResArr,
										int animationDrawableDuration) {
		this.mAnimationDisplayView = displayView;
		this.mAnimationDrawableResArr = animationDrawableResArr;
		this.mAnimationDrawableDuration = animationDrawableDuration;
		this.mIsVariableDuration = false; 

		this.mIsRunning = false; 
		this.mIsOneShot = isOneShot;
	}

	public IntroAnimationPlayer(View displayView, boolean isOneShot, int[] animationDrawableResArr,
			int[] animationDrawableDurationArr) {
		this.mAnimationDisplayView = displayView;
		this.mAnimationDrawableResArr = animationDrawableResArr;
		this.mAnimationDrawableDurationArr = animationDrawableDurationArr;
		this.mIsVariableDuration = true;

		this.mIsRunning = false;
		this.mIsOneShot = isOneShot;
	}

	/**
	 * Schedules frame playNumber after its own duration, so each duration is the wait before that
	 * frame appears. With three frames and durations a, b, c, frame 0 shows at once, frame 1 after
	 * b, frame 2 after c more, and a looping run then wraps and shows frame 0 after a.
	 */
	private void doDraw(int playNumber) {
		// Checked before every step, so a step that still runs after stop schedules nothing more.
		if (!mIsRunning) {
			return;
		}

		if ((playNumber >= mAnimationDrawableResArr.length) && !mIsOneShot) {
			notifyIntroAnimationRepeat();
			playNumber = 0;
		}
		
		// Reached only in one-shot mode; stop clears the queue and reports the end.
		if (playNumber >= mAnimationDrawableResArr.length) {
			if (mIsOneShot) {
				IntroAnimationPlayer.this.stop();	
				return;
			}
		}

		final int nextPlayNumber = playNumber;
		mHandler.postDelayed(new Runnable() {
			public void run() {
				// Recycles the bitmap of the outgoing background before replacing it, so each
				// frame's bitmap is released when the next one appears. Each frame is decoded afresh,
				// not taken from the resources' shared cache, so no recycled bitmap is set again.
				Drawable drawable = mAnimationDisplayView.getBackground();
				if( drawable != null && drawable instanceof BitmapDrawable) {
					Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
					
					if(bitmap != null && bitmap.isRecycled() == false) {
						bitmap.recycle();
					}
					
					drawable.setCallback(null);
				}

				mAnimationDisplayView.setBackgroundDrawable(new BitmapDrawable(mAnimationDisplayView.getResources(),
						BitmapFactory.decodeResource(mAnimationDisplayView.getResources(), mAnimationDrawableResArr[nextPlayNumber])));
				doDraw(nextPlayNumber + 1);
			}
		}, mIsVariableDuration ? mAnimationDrawableDurationArr[nextPlayNumber] : mAnimationDrawableDuration);
	}

	/**
	 * Frame 0 is shown at once and frame 1 is scheduled with its own duration, so in per-frame
	 * mode the duration array needs at least two entries; a second call while running only logs.
	 */
	public synchronized void start() {
		if (mIsRunning) {
			Log.e(IntroAnimationPlayer.TAG, "Already started!");
		} else {
			mIsRunning = true;
			mAnimationDisplayView.setBackgroundDrawable(new BitmapDrawable(mAnimationDisplayView.getResources(),
					BitmapFactory.decodeResource(mAnimationDisplayView.getResources(), mAnimationDrawableResArr[0])));

			mHandler.postDelayed(new Runnable() {
				public void run() {
					doDraw(1);
				}
			}, mIsVariableDuration ? mAnimationDrawableDurationArr[1] : mAnimationDrawableDuration);
			
			notifyIntroAnimationStart();
		}
	}

	public synchronized void stop() {
		if (!mIsRunning) {
			Log.e(IntroAnimationPlayer.TAG, "Already stopped!");
		} else {
			// A null token removes every pending post on this handler, including the next queued
			// frame.
			mHandler.removeCallbacksAndMessages(null);
			mIsRunning = false;
			
			notifyIntroAnimationEnd();
		}
	}

	public boolean isRunning() {
		return mIsRunning;
	}
	
	private void notifyIntroAnimationStart() {
		if(mIntroAnimationPlayerStateListener != null) {
			mIntroAnimationPlayerStateListener.onIntroAnimationStart(this);
		}
	}
	
	private void notifyIntroAnimationEnd() {
		if(mIntroAnimationPlayerStateListener != null) {
			mIntroAnimationPlayerStateListener.onIntroAnimationEnd(this);
		}
	}
	
	private void notifyIntroAnimationRepeat() {
		if(mIntroAnimationPlayerStateListener != null) {
			mIntroAnimationPlayerStateListener.onIntroAnimationRepeat(this);
		}
	}
}
