/*
 * Wraps a single-choice dialog for picking a playback speed for frame or text animations. A table
 * maps the list positions 0 to 4 to the speed values of the chosen animation class. The
 * constructor maps the incoming speed back to a position to preselect it. A tap stores the new
 * position, and onDismiss converts the stored position back into a speed before notifying the
 * listener. For any other animation type no dialog is created, and show does nothing.
 */
package kr.co.draledor.pops.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import java.util.Hashtable;
import java.util.Iterator;

import kr.co.draledor.pops.R;
import kr.co.draledor.pops.contents.LEDFrameAnimation;
import kr.co.draledor.pops.contents.LEDTextAnimation;

public class LEDPlaybackSpeedPicker
    implements
        DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener,
        DialogInterface.OnShowListener {
	public static final String TAG = "LEDPlayBackSpeedPicker";

	public static final int TYPE_NONE = 0;
	public static final int TYPE_FRAME_ANIMATION = 1;
	public static final int TYPE_TEXT_ANIMATION = 2;

	public static final int PLAYBACK_SPEED_TYPE_UNKNOWN = -1;
	public static final int PLAYBACK_SPEED_TYPE_VERY_FAST = 0;
	public static final int PLAYBACK_SPEED_TYPE_FAST = 1;
	public static final int PLAYBACK_SPEED_TYPE_NORMAL = 2;
	public static final int PLAYBACK_SPEED_TYPE_SLOW = 3;
	public static final int PLAYBACK_SPEED_TYPE_VERY_SLOW = 4;
	
	private Context mContext;
	/**
	 * Keys are the PLAYBACK_SPEED_TYPE positions in the dialog list; values are speeds from
	 * LEDFrameAnimation or LEDTextAnimation.
	 */
	private Hashtable<Integer, Integer> mPlaybackSpeedTable;
	private int mAnimationType;
	private int mPlaybackSpeed;
	private int mSelectedPlaybackSpeedType;
	private Dialog mPlaybackSpeedPickerDialog;
	private boolean mIsCanceled = true;
	private OnShowListener mOnShowListener;
	private OnDismissListener mOnDismissListener;
	
	public LEDPlaybackSpeedPicker(Context context, int animationType, int playbackSpeed) {
		mContext = context;
		mAnimationType = animationType;
		mPlaybackSpeed = playbackSpeed;
		prepare();
	}
	
	public void setOnShowListerner(OnShowListener listener) {
		mOnShowListener = listener;
	}
	
	public void setOnDismissListener(OnDismissListener listener) {
		mOnDismissListener = listener;
	}
	
	private void prepare() {
		int titleResource;
		int playbackEntryResource;
		
		createPlaybackSpeedTable();
		// The table must be filled before this reverse lookup, or every speed would map to NORMAL.
		mSelectedPlaybackSpeedType = getPlaybackSpeedType(mPlaybackSpeed);
		
		switch(mAnimationType) {
		case TYPE_FRAME_ANIMATION:
			titleResource = R.string.select_animation_playback_speed;
			playbackEntryResource = R.array.animation_playback_speed_entry_values;
			break;
		case TYPE_TEXT_ANIMATION:
			titleResource = R.string.select_text_animation_playback_speed;
			playbackEntryResource = R.array.text_animation_playback_entry_values;
			break;
		default:
			Log.e(TAG, "INVALID ANIMATION TYPE = " + mAnimationType);
			// Returning here leaves the dialog null, so show becomes a no-op and isShowing returns
			// false.
			return;
		}
		
		mPlaybackSpeedPickerDialog = new AlertDialog.Builder(mContext)
				.setTitle(titleResource)
				.setSingleChoiceItems(playbackEntryResource, mSelectedPlaybackSpeedType, this)
				.create();
		mPlaybackSpeedPickerDialog.setOnShowListener(this);
		mPlaybackSpeedPickerDialog.setOnDismissListener(this);
	}
	
	/**
	 * Linear reverse lookup over the table. For example, with frame animation, a speed equal to
	 * LEDFrameAnimation.PLAYBACK_SPEED_SLOW returns 3. A speed missing from the table, or an empty
	 * table, returns NORMAL (2). If two types share a value, the one found first in the hash order
	 * wins.
	 */
	private int getPlaybackSpeedType(int playbackSpeed) {
		if(mPlaybackSpeedTable == null || mPlaybackSpeedTable.isEmpty()) {
			return PLAYBACK_SPEED_TYPE_NORMAL;
		}
		
		Iterator<Integer> it = mPlaybackSpeedTable.keySet().iterator();
		while(it.hasNext()) {
			int playbackSpeedType = it.next();
			// get returns an Integer; comparing it with the int parameter unboxes it, so values
			// are compared, not references.
			if(mPlaybackSpeedTable.get(playbackSpeedType) == playbackSpeed) {
				return playbackSpeedType;
			}
		}
		
		return PLAYBACK_SPEED_TYPE_NORMAL;
	}
	
	private void createPlaybackSpeedTable() {
		mPlaybackSpeedTable = new Hashtable<Integer, Integer>();
		
		switch(mAnimationType) {
		case TYPE_FRAME_ANIMATION:
			mPlaybackSpeedTable.put(PLAYBACK_SPEED_TYPE_VERY_FAST, LEDFrameAnimation.PLAYBACK_SPEED_VERY_FAST);
			mPlaybackSpeedTable.put(PLAYBACK_SPEED_TYPE_FAST, LEDFrameAnimation.PLAYBACK_SPEED_FAST);
			mPlaybackSpeedTable.put(PLAYBACK_SPEED_TYPE_NORMAL, LEDFrameAnimation.PLAYBACK_SPEED_NORMAL);
			mPlaybackSpeedTable.put(PLAYBACK_SPEED_TYPE_SLOW, LEDFrameAnimation.PLAYBACK_SPEED_SLOW);
			mPlaybackSpeedTable.put(PLAYBACK_SPEED_TYPE_VERY_SLOW, LEDFrameAnimation.PLAYBACK_SPEED_VERY_SLOW);
			break;
			
		case TYPE_TEXT_ANIMATION:
			mPlaybackSpeedTable.put(PLAYBACK_SPEED_TYPE_VERY_FAST, LEDTextAnimation.PLAYBACK_SPEED_VERY_FAST);
			mPlaybackSpeedTable.put(PLAYBACK_SPEED_TYPE_FAST, LEDTextAnimation.PLAYBACK_SPEED_FAST);
			mPlaybackSpeedTable.put(PLAYBACK_SPEED_TYPE_NORMAL, LEDTextAnimation.PLAYBACK_SPEED_NORMAL);
			mPlaybackSpeedTable.put(PLAYBACK_SPEED_TYPE_SLOW, LEDTextAnimation.PLAYBACK_SPEED_SLOW);
			mPlaybackSpeedTable.put(PLAYBACK_SPEED_TYPE_VERY_SLOW, LEDTextAnimation.PLAYBACK_SPEED_VERY_SLOW);
			break;
		
		default:
			// The table is left empty, so getPlaybackSpeedType falls back to NORMAL.
			mPlaybackSpeedTable.clear();
			Log.e(TAG, "INVALID AnimationType = " + mAnimationType);
			break;
		}

	}

	public void show() {
		if(mPlaybackSpeedPickerDialog != null) {
			mPlaybackSpeedPickerDialog.show();
		}
	}
	
	public boolean isShowing() {
		return mPlaybackSpeedPickerDialog != null ? mPlaybackSpeedPickerDialog.isShowing() : false;
	}
	
	public void dismiss() {
		if(mPlaybackSpeedPickerDialog != null && mPlaybackSpeedPickerDialog.isShowing()) {
			mPlaybackSpeedPickerDialog.dismiss();
		}
		mPlaybackSpeedPickerDialog = null;
	}

	public int getSelectedPlaybackSpeedType() {
		return mSelectedPlaybackSpeedType;
	}
	
	public int getPlaybackSpeed() {
		return mPlaybackSpeed;
	}
	
	public boolean isCanceled() {
		return mIsCanceled;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The tapped row index is stored as the type, which relies on the entry array order
		// matching the table keys 0 to 4.
		mSelectedPlaybackSpeedType = which;
		mIsCanceled = false;
		dialog.dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// This also runs when the dialog is canceled, using the preselected type. An incoming
		// speed that was not in the table was mapped to NORMAL, so canceling still changes
		// mPlaybackSpeed to the NORMAL speed. The conversion runs before the listener, so the
		// listener reads the updated getPlaybackSpeed.
		if(mSelectedPlaybackSpeedType == PLAYBACK_SPEED_TYPE_UNKNOWN) {
			mPlaybackSpeed = 0;
		} else {
			// Unboxing the table value; a key outside 0 to 4 would return null here.
			mPlaybackSpeed = mPlaybackSpeedTable.get(mSelectedPlaybackSpeedType);
		}
		
		if(mOnDismissListener != null) {
			mOnDismissListener.onDismiss(dialog);
		}
		
	}

	@Override
	public void onShow(DialogInterface dialog) {
		if(mOnShowListener != null) {
			mOnShowListener.onShow(dialog);
		}
	}
	
	public interface OnShowListener {
		public void onShow(DialogInterface dialog);
	}
	
	public interface OnDismissListener {
		public void onDismiss(DialogInterface dialog);
	}
}
