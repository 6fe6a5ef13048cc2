/*
 * Edits a LEDFrameAnimation through a strip of frame views, with add, copy and remove buttons and
 * a position label. Each frame has one LEDFrameView at the same index in the FrameContainer, and
 * every change updates animation and strip together so the indices stay aligned. The active frame
 * is drawn red, shown in the label and reported to OnActiveFrameChangedListener; clicks and drag
 * moves from the container arrive through onFrameClick and onFrameMove.
 */
package kr.co.draledor.pops.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.co.draledor.pops.R;
import kr.co.draledor.pops.contents.LEDFrame;
import kr.co.draledor.pops.contents.LEDFrameAnimation;

public class LEDAnimationControlView extends RelativeLayout implements
		View.OnClickListener, FrameContainer.OnFrameClickListener, FrameContainer.OnFrameMoveListener {
	public interface OnActiveFrameChangedListener {
		public void onActiveFrameChanged(int frameCount, int frameIndex,
				LEDFrame frame);
	}

	public static final String TAG = "LEDAnimationControlView";

	private HorizontalScrollView mFrameScrollView;
	private FrameContainer mFrameListView;

	private int mActiveFrameIndex = -1;

	private TextView mFrameIndex;

	private LEDFrameAnimation mAnimation;

	private OnActiveFrameChangedListener mListener;

	public LEDAnimationControlView(Context context) {
		super(context);
	}

	public LEDAnimationControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public LEDAnimationControlView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Looks up children by id, so the layout's children must already be present; it also replaces
	 * the animation with a new one-frame animation.
	 */
	public void init(Context context) {
		mFrameScrollView = (HorizontalScrollView) findViewById(R.id.frameScrollview);

		mFrameListView = (FrameContainer) findViewById(R.id.frames);
		mFrameListView.setOnFrameClickListener(this);
		mFrameListView.setOnFrameMoceListener(this);

		createAnimation();

		findViewById(R.id.btnAdd).setOnClickListener(this);
		findViewById(R.id.btnCopy).setOnClickListener(this);
		findViewById(R.id.btnRemove).setOnClickListener(this);

		mFrameIndex = (TextView) findViewById(R.id.frameIndex);
	}

	@Override
	protected void onAttachedToWindow() {
		// Runs on each attach to a window, so every attach starts again from a fresh one-frame
		// animation.
		super.onAttachedToWindow();

		init(getContext());
	}

	private void createAnimation() {
		LEDFrameAnimation ani = new LEDFrameAnimation(26, 12);
		ani.addFrame(new LEDFrame(12, 26));

		setFrameAnimation(ani);
	}

	public void setFrameAnimation(LEDFrameAnimation ani) {
		mAnimation = ani;

		// Rebuilds one view per frame so view indices match frame indices. The old active index
		// points into the removed views, so it is cleared too.
		mFrameListView.removeAllViews();
		mActiveFrameIndex = -1;

		int count = ani.getFrameCount();
		for (int i = 0; i < count; ++i) {
			LEDFrameView frameView = new LEDFrameView(this.getContext(),
					ani.getFrame(i));
			mFrameListView.addView(frameView);
		}

		setActiveFrame(0);
	}

	public LEDFrameAnimation getFrameAnimation() {
		return mAnimation;
	}

	/**
	 * The view is added only if the animation accepts the frame, keeping strip and animation the
	 * same length.
	 */
	private boolean addFrame(LEDFrame frame) {
		if (mAnimation == null) {
			return false;
		}

		boolean ret = mAnimation.addFrame(frame);

		if (ret) {
			LEDFrameView frameView = new LEDFrameView(this.getContext(), frame);
			mFrameListView.addView(frameView);
		}

		return ret;
	}

	private boolean addFrame() {
		LEDFrame frame = new LEDFrame(12, 26);
		boolean ret = addFrame(frame);

		if (ret) {
			setActiveFrame(mAnimation.getFrameCount() - 1);
		}

		return ret;
	}

	private boolean copyFrame() {
		boolean ret = false;

		try {
			LEDFrame frame = (LEDFrame) getActiveFrame().clone();
			ret = addFrame(frame);

			if (ret) {
				setActiveFrame(mAnimation.getFrameCount() - 1);
			}

		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		return ret;
	}

	private boolean removeFrame() {
		return mActiveFrameIndex < 0 ? false : removeFrame(mActiveFrameIndex);
	}

	private boolean removeFrame(int index) {
		boolean ret = false;

		if (mAnimation != null) {
			// A single remaining frame is not removed but reset and highlighted again.
			if (mAnimation.getFrameCount() <= 1) {
				mAnimation.getFrame(index).resetFrame(false);
				
				setActiveFrame(index);
			} else {
				mAnimation.removeFrame(index);
				mFrameListView.removeViewAt(index);

				arrangeActiveItem(index);
				setActiveFrame(mActiveFrameIndex);
			}
			ret = true;
		}

		return ret;
	}

	/**
	 * Runs after a removal to keep the active index on a frame that still exists. With four
	 * frames, removing 2 while 2 is active moves it to 1, the frame before; removing 1 while 3 is
	 * active moves it to 2, the same frame; removing 0 makes 0 active.
	 */
	private void arrangeActiveItem(int removedIndex) {
		if (mAnimation.getFrameCount() == 0) {
			mActiveFrameIndex = -1;
		} else if (removedIndex == 0) {
			mActiveFrameIndex = 0;
		} else if (mActiveFrameIndex >= removedIndex) {
			mActiveFrameIndex--;
		}
	}

	/**
	 * The previous active view turns black and the new one red; the label is 1-based, so index 0
	 * of 3 frames shows "1 / 3".
	 */
	private void setActiveFrame(int index) {
		if (mAnimation == null || index >= mAnimation.getFrameCount()) {
			return;
		}

		int total = mAnimation.getFrameCount();

		if (mActiveFrameIndex != -1) {
			mFrameListView.getChildAt(mActiveFrameIndex).setBackgroundColor(
					Color.BLACK);
		}

		mActiveFrameIndex = index;

		mFrameListView.getChildAt(index)
				.setBackgroundColor(Color.RED);

		if (mListener != null) {
			mListener.onActiveFrameChanged(total, index,
					mAnimation.getFrame(index));
		}

		if (mFrameIndex != null) {
			mFrameIndex.setText(new StringBuilder().append(index + 1).append(" / ").append(total)
					.toString());
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnAdd:
			if (addFrame()) {
				scrollFramelistToEnd();
			}
			
			break;

		case R.id.btnCopy:
			if (copyFrame()) {
				scrollFramelistToEnd();
			}
			break;

		case R.id.btnRemove:
			removeFrame();
			break;
		}
	}

	private void scrollFramelistToEnd() {
		// Delayed so the scroll runs after this click returns, giving the new frame view time to
		// be laid out.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				mFrameScrollView.fullScroll(View.FOCUS_RIGHT);
			}
		}, 100);
	}

	public void updateCurrent() {
		// postInvalidate may be called from any thread; only the active frame's view is redrawn.
		mFrameListView.getChildAt(mActiveFrameIndex).postInvalidate();
	}

	public LEDFrame getActiveFrame() {
		return mActiveFrameIndex < 0 ? null : mAnimation
				.getFrame(mActiveFrameIndex);
	}

	public void onFrameClick(int frameIndex) {
		setActiveFrame(frameIndex);
	}

	public void onFrameMove(int fromIndex, int toIndex) {
		Log.d(TAG, "onFrameMove:" + fromIndex + " " + toIndex);
		if (fromIndex == toIndex) {
			return;
		}

		View child;
		// reset the previously active frame's highlight before moving
		mFrameListView.getChildAt(mActiveFrameIndex).setBackgroundColor(
				Color.BLACK);

		LEDFrame frame = mAnimation.getFrame(fromIndex);

		// toIndex counts gaps before the move, 0 to count. After removal the list is one shorter,
		// so targets past the moved frame drop by one and count, now size + 1, means append. With
		// three frames, moving 0 to 2 inserts at 1, before the old frame 2; moving 0 to 3 appends.
		mAnimation.removeFrame(fromIndex);
		if (toIndex == 0) {
			mAnimation.insertFrame(toIndex, frame);
		} else if (toIndex == mAnimation.getFrameCount() + 1) {
			mAnimation.addFrame(frame);
		} else if (fromIndex < toIndex) {
			mAnimation.insertFrame(toIndex - 1, frame);
		} else if (fromIndex > toIndex) {
			mAnimation.insertFrame(toIndex, frame);
		}

		// The strip is rearranged by the same rules so view and frame indices match; the view's
		// new index becomes the active frame.
		child = mFrameListView.getChildAt(fromIndex);

		mFrameListView.removeViewAt(fromIndex);

		if (toIndex == 0) {
			mFrameListView.addView(child, toIndex);
		} else if (toIndex == mFrameListView.getChildCount() + 1) {
			mFrameListView.addView(child);
		} else if (fromIndex < toIndex) {
			mFrameListView.addView(child, toIndex - 1);
		} else if (fromIndex > toIndex) {
			mFrameListView.addView(child, toIndex);
		}

		mFrameListView.requestLayout();

		setActiveFrame(mFrameListView.indexOfChild(child));
	}

	public void setOnActiveFrameChangedListener(
			OnActiveFrameChangedListener listener) {
		mListener = listener;
	}
}
