/*
 * Wraps an AlertDialog that previews either a whole LEDAnimation or a single LEDFrame, showing a
 * player view next to an info view. It reports playback state through one reused POPSServiceEvent.
 * The constructor records the content and the player type, then init inflates the matching layout,
 * builds the dialog and registers this object as its show, dismiss and button listener. Showing
 * the dialog sends a wait event carrying the animation data and starts the player. The hold-on
 * button sends a block event, and dismissal sends a stop event unless hold-on was pressed first.
 */
package kr.co.draledor.pops.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import kr.co.draledor.pops.R;
import kr.co.draledor.pops.contents.LEDAnimation;
import kr.co.draledor.pops.contents.LEDFrame;
import kr.co.draledor.pops.contents.LEDFrameAnimation;
import kr.co.draledor.pops.service.POPSServiceEvent;

public class LEDAnimationPlayerDialog implements
	DialogInterface.OnDismissListener, DialogInterface.OnShowListener, DialogInterface.OnClickListener {

	public static final int PLAYER_TYPE_NONE = 0;
	public static final int PLAYER_TYPE_ANIMATION = 1;
	public static final int PLAYER_TYPE_FRAME = 2;
	
	public static final String TAG = "LEDAnimationPlayerDialog";
	
	private Context mContext;
	private LEDAnimationPlayerView mPlayerView;
	private AlertDialog mPreviewDialog;
	private boolean mIsHoldOn;
	/**
	 * A single event object is reused for every send, so its state and data are set right before
	 * each sendEvent.
	 */
	private POPSServiceEvent mServiceEvent;
	
	private Object mPreviewContent;
	private int mPlayerType;
	/**
	 * Becomes true when the positive button is pressed and is never reset; onDismiss checks it to
	 * suppress the stop event.
	 */
	private Boolean mIsBlockState;
	
	// DialogInterface's callback Interface 
	public interface OnDismissListener {
        void onDismiss(LEDAnimationPlayerDialog dialog);
    }
	
	public interface OnShowListener {
        void onShow(LEDAnimationPlayerDialog dialog);
    }
	
	// mOnDismissListener 변수
	private OnDismissListener mOnDismissListener;  
    
	public void setOnDismissListener(OnDismissListener onDismissListener) {  
        
        mOnDismissListener = onDismissListener;  
    }  
		
	// mOnShowListener 변수
	private OnShowListener mOnShowListener;  
    
	public void setOnShowListener(OnShowListener onShowListener) {  
        
        mOnShowListener = onShowListener;  
    }  

	public LEDAnimationPlayerDialog(Context context, LEDAnimation animation) {
		mContext = context;
		mServiceEvent = new POPSServiceEvent(POPSServiceEvent.EVENT_TYPE_PLAY_ANI);
		mPreviewContent = animation;
		mPlayerType = PLAYER_TYPE_ANIMATION;
		mIsBlockState = false;
		// init relies on mContext, mPreviewContent and mPlayerType being set before it runs.
		init();
	}
	
	public LEDAnimationPlayerDialog(Context context, LEDFrame frame) {
		mContext = context;
		mServiceEvent = new POPSServiceEvent(POPSServiceEvent.EVENT_TYPE_PLAY_ANI);
		mPreviewContent = frame;
		mPlayerType = PLAYER_TYPE_FRAME;
		mIsBlockState = false;
		init();
	}
	
	private void init() {
		// set layout
		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView;
		mIsHoldOn = false;
		
		if (mPlayerType == PLAYER_TYPE_ANIMATION) {
			
			contentView = layoutInflater.inflate(R.layout.animation_player_dialog, null);
			LEDAnimation animation = (LEDAnimation) mPreviewContent;

			mPlayerView = (LEDAnimationPlayerView) contentView.findViewById(R.id.animationViewer);
			
			LEDAnimationInfoView animationInfoView = (LEDAnimationInfoView) contentView.findViewById(R.id.animationInfoView);
			if (animation != null) {
				animationInfoView.setAnimation(animation);
			} else {
				animationInfoView.setVisibility(View.GONE);
			}
			// The player receives the animation even when it is null; only the info view is hidden
			// in that case.
			mPlayerView.setAnimation(animation);
			mPlayerView.setZOrderOnTop(true);
			
		} else if (mPlayerType == PLAYER_TYPE_FRAME) {
			
			contentView = layoutInflater.inflate(R.layout.frame_player_dialog, null);
			LEDFrame frame = (LEDFrame) mPreviewContent;

			mPlayerView = (LEDAnimationPlayerView) contentView.findViewById(R.id.frameViewer);
			
			LEDFrameInfoView frameInfoView = (LEDFrameInfoView) contentView.findViewById(R.id.frameInfoView);
			if (frame != null) {
				frameInfoView.setFrame(frame);
			} else {
				frameInfoView.setVisibility(View.GONE);
			}
			
			// creating LEDFrameAnimation from LEDFrame; a null frame gives an empty animation,
			// which the player refuses to play (addFrame ignores null)
			LEDFrameAnimation animation = frame != null ? new LEDFrameAnimation(frame.getRow(), frame.getCol()) : new LEDFrameAnimation();
			animation.addFrame(frame);
			
			mPlayerView.setAnimation(animation);
			mPlayerView.setZOrderOnTop(true);
			
		} else {
			Log.e(TAG, "unknown type = " + mPlayerType);
			// Returning here leaves mPreviewDialog and mPlayerView null, which is why show, hide,
			// isShowing and dismiss each check the dialog for null.
			return;
		}
		
		int titleTextRes;

		if (mPlayerType == PLAYER_TYPE_ANIMATION) {
			LEDAnimation animation = (LEDAnimation) mPreviewContent;
			// type 2: text animation
			if (animation != null && animation.getType() == LEDAnimation.TEXT_ANIMATION) {
				titleTextRes = R.string.text_animation_player_title;
			} else {
				titleTextRes = R.string.animation_player_title;
			}
		} else {
			titleTextRes = R.string.play;
		}
		
		// set Dialog
		mPreviewDialog = new AlertDialog.Builder(mContext)
							.setTitle(titleTextRes)
							.setPositiveButton(R.string.preview_action_hold_on, this)
							.setNegativeButton(R.string.preview_action_stop, this)
							.setView(contentView)
							.create();

		// Dialog callbacks reach this class first, which then forwards them to any listeners
		// callers have set.
		mPreviewDialog.setOnShowListener(this);
		mPreviewDialog.setOnDismissListener(this);
		
		mPlayerView.setPlayerSurfaceViewCallBackListener(new LEDAnimationPlayerView.PlayerSurfaceViewCallBackListener() {
			
			@Override
			public void onPlayerSufaceViewCallBack(LEDAnimationPlayerView playerView, int nCallBackState) {
				// close the dialog when the player surface is destroyed
				if (nCallBackState == LEDAnimationPlayerView.PlayerSufaceViewCallBackState.PLAYER_SURFACE_VIEW_DESTROYED) {
					// Dismissing here goes through onDismiss, so a destroyed surface also sends
					// state 3 unless hold was pressed.
					dismiss();
				}
			}
		});
	}
	
	/* DialogInterface's CallBack */
	@Override
	public void onDismiss(DialogInterface dialog) {
		
		// Any dismissal before the positive button is pressed sends stop. After that press, stop
		// is never sent, because the block state is not reset.
		if (mIsBlockState == false) {
			mServiceEvent.setEventState(POPSServiceEvent.EVENT_STATE_STOP);
			mServiceEvent.sendEvent(mContext);
		}
		
		if (mOnDismissListener != null) {
			mOnDismissListener.onDismiss(this);
		}
	}

	@Override
	public void onShow(DialogInterface dialog) {
		
		// The data list is built from the player's current animation, and the wait event is sent
		// before local playback starts.
		if (mPlayerView != null) {
			mServiceEvent.setEventState(POPSServiceEvent.EVENT_STATE_WAIT);
			mServiceEvent.setEventDataList(POPSServiceEvent.EVENT_DATA_TYPE_ANIMATION, 
											POPSServiceEvent.buildDeviceMessageRawDataList(POPSServiceEvent.EVENT_TYPE_PLAY_ANI, mPlayerView.getLEDAnimation()));
			mServiceEvent.sendEvent(mContext);
			
			mPlayerView.play();
		} 
		
		if (mOnShowListener != null) {
			mOnShowListener.onShow(this);
		}
	}
	
	/**
	 * Dialog활성화.
	 */
	public void show() {
		if (mPreviewDialog != null) {
			mPreviewDialog.show();
		}
	}
	
	public void hide() {
		if (mPreviewDialog != null) {
			mPreviewDialog.hide();
		}
	}

	/**
	 * Dialog가 활성화 되었는지 여부
	 * @return dialog의 활성유무 확인.
	 */
	public boolean isShowing() {
		if (mPreviewDialog != null) {
			return mPreviewDialog.isShowing();
		}
		return false;
	}
	
	/**
	 * Dialog 종료.
	 */
	public void dismiss() {
		if (mPreviewDialog != null) {
			mPreviewDialog.dismiss();
		}
	}
	
	public boolean isBlockState() {
		return mIsBlockState;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The negative button needs no handling here, because the dialog closing triggers
		// onDismiss, which sends stop.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			mIsBlockState = true;

			if (mIsBlockState == true) {
				mServiceEvent.setEventState(POPSServiceEvent.EVENT_STATE_BLOCK);
			} else {
				mServiceEvent.setEventState(POPSServiceEvent.EVENT_STATE_WAIT);				
			}
			
			// Sets the reused event's data type to none and its data list to null for the block
			// event.
			mServiceEvent.setEventDataList(POPSServiceEvent.EVENT_DATA_TYPE_NONE, null);
			mServiceEvent.sendEvent(mContext);
			
			// Both isHoldOn and isBlockState report whether the positive button was pressed;
			// mIsHoldOn starts false in init.
			mIsHoldOn = true;
		}
	}
	
	public boolean isHoldOn() {
		return mIsHoldOn;
	}
}
