/*
 * Wraps a single-choice dialog for picking an animation playback pattern. The dialog is built in
 * the constructor, and only for the frame or text animation types; for any other type no dialog
 * exists, and show and isShowing do nothing. Tapping an item stores its index as the pattern,
 * clears the canceled flag and closes the dialog. The dialog's show and dismiss events are
 * forwarded to the optional listeners, where a caller can read getPlaybackPattern and isCanceled.
 */
package kr.co.draledor.pops.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import kr.co.draledor.pops.R;

public class LEDPatternPicker
    implements
        DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener,
        DialogInterface.OnShowListener {
	public static final String TAG = "LEDPatternPicker";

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
	private int mAnimationType;
	private int mPlaybackPattern;
	private int mSelectedPlaybackPatten;
	private Dialog mPatternPickerDialog;
	/**
	 * Starts true, and only a tap on an item clears it; closing the dialog any other way keeps the
	 * incoming pattern and leaves this true.
	 */
	private boolean mIsCanceled = true;
	private OnShowListener mOnShowListener;
	private OnDismissListener mOnDismissListener;
	
	public LEDPatternPicker(Context context, int animationType, int pattern) {
		mContext = context;
		mAnimationType = animationType;
		mPlaybackPattern = pattern;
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
		
		switch(mAnimationType) {
		case TYPE_FRAME_ANIMATION:
		case TYPE_TEXT_ANIMATION:
			titleResource = R.string.select_animation_playback_pattern;
			playbackEntryResource = R.array.animation_playback_pattern_entry_values;

			// The incoming pattern is used as the index of the checked row, so it must be a valid
			// position in the entry array.
			mPatternPickerDialog = new AlertDialog.Builder(mContext)
					.setTitle(titleResource)
					.setSingleChoiceItems(playbackEntryResource, mPlaybackPattern, this)
					.create();
			mPatternPickerDialog.setOnShowListener(this);
			mPatternPickerDialog.setOnDismissListener(this);
			break;
		default:
			Log.e(TAG, "INVALID ANIMATION TYPE = " + mAnimationType);
			break;
		}
	}
	
	public void show() {
		if(mPatternPickerDialog != null) {
			mPatternPickerDialog.show();
		}
	}
	
	public boolean isShowing() {
		return mPatternPickerDialog != null ? mPatternPickerDialog.isShowing() : false;
	}
	
	/**
	 * The dialog reference is dropped, so after this call show does nothing and isShowing returns
	 * false; a new picker is needed to ask again.
	 */
	public void dismiss() {
		if(mPatternPickerDialog != null && mPatternPickerDialog.isShowing()) {
			mPatternPickerDialog.dismiss();
		}
		mPatternPickerDialog = null;
	}

	public int getPlaybackPattern() {
		return mPlaybackPattern;
	}
	
	public boolean isCanceled() {
		return mIsCanceled;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The index of the tapped row in the entry array becomes the pattern value.
		mPlaybackPattern = which;
		mIsCanceled = false;
		dialog.dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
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
