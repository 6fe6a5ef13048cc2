/*
 * Lays out frame views in a row and lets the user click one or drag it to a new position. Each
 * child's clicks and long clicks come back to this container, which maps the child to its index
 * and reports clicks to OnFrameClickListener or starts a platform drag. A drag listener on the
 * container scrolls the enclosing HorizontalScrollView near its edges, picks a drop index between
 * children, and has dispatchDraw paint a green bar there. On drop, the two indices go to
 * OnFrameMoveListener, which does the reordering.
 */
package kr.co.draledor.pops.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import kr.co.draledor.pops.Util;

public class FrameContainer extends LinearLayout implements View.OnClickListener,
		View.OnLongClickListener {
	public interface OnFrameClickListener {
		void onFrameClick(int frameIndex);
	}

	public interface OnFrameMoveListener {
		void onFrameMove(int fromIndex, int toIndex);
	}

	private static final String TAG = "FrameContainer";

	/**
	 * Sizes in dp, turned into pixels in init: the edge band that triggers scrolling, the step
	 * scrolled per location event, and the drop bar width.
	 */
	private static final int DRAG_SCROLL_AREA_SIZE = 20;
	private static final int DRAG_SCROLL_WIDTH = 15;
	private static final int DRAG_HINT_WIDTH = 4;

	private boolean mIsDragMode;

	/**
	 * The drop index runs from -1, meaning no target, up to the child count, meaning after the
	 * last child.
	 */
	private int mDragIndex = -1;
	private int mDropIndex = -1;

	private OnFrameClickListener mFrameClickListener;
	private OnFrameMoveListener mFrameMoveListener;

	private int mDragScrollAreaSize;
	private int mDragScrollWidth;
	private int mDragHintWidth;

	private Paint mPaint;

	public FrameContainer(Context context) {
		super(context);

		init(context);
	}

	public FrameContainer(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	@SuppressLint("NewApi")
	public FrameContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	@SuppressLint("NewApi")
	private void init(Context context) {
		mPaint = new Paint();
		mPaint.setColor(Color.GREEN);

		mDragScrollAreaSize = Util.DpToPx(context, DRAG_SCROLL_AREA_SIZE);
		mDragScrollWidth = Util.DpToPx(context, DRAG_SCROLL_WIDTH);
		mDragHintWidth = Util.DpToPx(context, DRAG_HINT_WIDTH);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setOnDragListener(new FrameDragListener());
		}
	}

	@SuppressLint("NewApi")
	public boolean onLongClick(View v) {
		// Only direct children start a drag, with the child as local state; returning true keeps
		// the long click from also firing a click.
		int index = this.indexOfChild(v);
		if (index != -1) {
			mDragIndex = index;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				DragShadowBuilder shadowBuilder = new DragShadowBuilder(v);
				v.startDrag(null, shadowBuilder, v, 0);
			}
		}

		return true;
	}

	public void onClick(View v) {
		int index = indexOfChild(v);
		if (mFrameClickListener != null && index != -1) {
			mFrameClickListener.onFrameClick(index);
		}
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// ViewGroup routes its other addView overloads here, so each added child gets this
		// container as click and long-click listener.
		super.addView(child, index, params);

		child.setOnClickListener(this);
		child.setOnLongClickListener(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the children so the bar sits on top, centred on the edge: a left of 100 px
		// and a hint width of 8 px give a bar from 96 to 104.
		super.dispatchDraw(canvas);

		if (mIsDragMode && mDropIndex != -1) {
			int x;
			View v;
			if (mDropIndex < getChildCount()) {
				v = getChildAt(mDropIndex);
				x = v.getLeft();
			} else {
				v = getChildAt(getChildCount() - 1);
				x = v.getRight();
			}

			x -= mDragHintWidth >> 1;
			canvas.drawRect(x, 0, x + mDragHintWidth, v.getHeight(), mPaint);
		}
	}

	public void setOnFrameClickListener(OnFrameClickListener listener) {
		mFrameClickListener = listener;
	}

	public void setOnFrameMoceListener(OnFrameMoveListener listener) {
		mFrameMoveListener = listener;
	}

	@SuppressLint("NewApi")
	private class FrameDragListener implements OnDragListener {
		public boolean onDrag(View v, DragEvent event) {
			switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_STARTED:
				mIsDragMode = true;
				mDropIndex = -1;
				break;

			case DragEvent.ACTION_DRAG_ENTERED:
				break;

			case DragEvent.ACTION_DRAG_EXITED:
				mDropIndex = -1;
				invalidate();
				break;

			case DragEvent.ACTION_DRAG_ENDED:
				mIsDragMode = false;
				invalidate();
				break;

			case DragEvent.ACTION_DROP:
				// Reports only when a long click set the drag index and a location event set a
				// drop index; no child moves here.
				mIsDragMode = false;

				if (mFrameMoveListener != null && mDragIndex != -1
						&& mDropIndex != -1) {
					mFrameMoveListener.onFrameMove(mDragIndex, mDropIndex);
				}

				break;

			case DragEvent.ACTION_DRAG_LOCATION:
				int x = (int) event.getX();
				int y = (int) event.getY();

				// The parent must be a HorizontalScrollView. x is in container coordinates, so
				// subtracting the scroll offset gives the position in the visible window.
				HorizontalScrollView scroll = (HorizontalScrollView) getParent();
				int scrollOffset = scroll.getScrollX();

				if ((x - scrollOffset) < mDragScrollAreaSize) {
					// leftMove
					scroll.scrollBy(-mDragScrollWidth, 0);
				}
				if ((x - scrollOffset) > scroll.getWidth() - mDragScrollAreaSize) {
					// rightMove
					scroll.scrollBy(mDragScrollWidth, 0);
				}

				mDropIndex = findDropPosition((FrameContainer) v, x, y);
				invalidate();
				break;

			default:
				break;
			}

			return true;
		}

		/**
		 * Picks the child whose left edge is nearest x, or the count if the last right edge is
		 * nearer. E.g. lefts 0, 100, 200, right 300, x 260: distances 260, 160, 60, then 40,
		 * giving 3. One child or none gives 0.
		 */
		private int findDropPosition(FrameContainer v, int x, int y) {
			int nearDistance = 100000;
			int nearIndex = -1;
			int count = v.getChildCount();
			int distance;
			View fv = null;

			if (count > 1) {
				for (int i = 0; i < count; ++i) {
					fv = v.getChildAt(i);

					fv.getLeft();
					distance = Math.abs(x - fv.getLeft());

					if (nearDistance > distance) {
						nearDistance = distance;
						nearIndex = i;
					}
				}

				distance = Math.abs(x - fv.getRight());
				if (nearDistance > distance) {
					nearIndex = count;
				}
			} else {
				// do nothing. when frame count is 1
				nearIndex = 0;
			}

			return nearIndex;
		}
	}
}
