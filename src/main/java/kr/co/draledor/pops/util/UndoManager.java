/*
 * Keeps up to 20 cloned LEDFrame snapshots with a cursor on the current one, where -1 means empty.
 * put drops any entries past the cursor, appends a clone unless it equals the newest entry, and
 * moves the cursor to the end. undo and redo move the cursor one step and return a clone of the
 * frame there, or null when they cannot move.
 */
package kr.co.draledor.pops.util;

import android.util.Log;

import java.util.ArrayList;

import kr.co.draledor.pops.contents.LEDFrame;

public class UndoManager {
	private static final String TAG = "UndoManager";

	private static final int MAX_UNDO = 20;
	private ArrayList<LEDFrame> mFrames = new ArrayList<LEDFrame>();
	private int mCurPos = 0;

	public UndoManager() {
		reset();
	}

	public void reset() {
		mFrames.clear();
		mCurPos = -1;
	}

	public LEDFrame undo() {
		LEDFrame out = null;

		if (0 <= mCurPos) {
			mCurPos--;

			// From the first entry the cursor stays at 0 and null is returned, so undo never hands
			// back the oldest snapshot. With entries A and B and the cursor at 1, undo returns a
			// clone of A.
			if (mCurPos < 0) mCurPos = 0;
			else {
				try {
					out = (LEDFrame) mFrames.get(mCurPos).clone();
				} catch (CloneNotSupportedException e) { e.printStackTrace(); }
			}
		}

		return out;
	}

	public LEDFrame redo() {
		LEDFrame out = null;

		if (mCurPos + 1 < mFrames.size()) {
			mCurPos++;

			try {
				out = (LEDFrame) mFrames.get(mCurPos).clone();
			} catch (CloneNotSupportedException e) { e.printStackTrace(); }
		}

		return out;
	}

	public void put(LEDFrame frame) {
		//mCurPos를 기준으로 이전것만을 보존하고 나머지는 지워야 한다.
		while (mCurPos + 1 < mFrames.size() && 0 < mFrames.size()) {
			mFrames.remove(mFrames.size() - 1);
		}

		LEDFrame frm = null;
		try {
			frm = (LEDFrame) frame.clone();
		} catch (CloneNotSupportedException e) { e.printStackTrace(); }

		if (0 < mFrames.size()) {
			// A frame equal to the newest entry is not stored again, though the redo tail above
			// has still been dropped.
			if (!mFrames.get(mFrames.size() - 1).equals(frm)) {
				mFrames.add(frm);
				// Past 20 entries the oldest is removed, and the cursor is then set to the new
				// last index.
				if (mFrames.size() > MAX_UNDO) {
					mFrames.remove(0);
				}
			}
		} else {
			mFrames.add(frm);
		}

		mCurPos = mFrames.size() - 1;
	}

	private void dump() {
		int i = 0;
		for (LEDFrame t : mFrames) {
			Log.d(TAG, i + ":" + t.getDotMatrix()[0][0].isEnabled() + " " + t.toString());
			Log.d(TAG, i + ":" + t.getDotMatrix()[0][1].isEnabled() + " " + t.toString());
			Log.d(TAG, i + ":" + t.getDotMatrix()[0][2].isEnabled() + " " + t.toString());
			Log.d(TAG, i + ":" + t.getDotMatrix()[0][3].isEnabled() + " " + t.toString());
			i++;
		}
		Log.d(TAG, "cur_pos: " + mCurPos);
	}
}
