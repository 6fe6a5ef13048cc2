/*
 * Runs the screen where the user types LED text, previews it in a player view, sends play and stop
 * events through POPSServiceEvent, and saves or imports text animations through a content
 * provider. mTextAnimation holds the editable settings: text, speed, blink, brightness and name.
 * Each preview plays a clone of it that carries the typed text and a scroll or transition pattern.
 * Setting changes and the force-scroll toggle post UpdateDisplayingRunnable, which replays a
 * preview only if one is running. mServiceEvent holds at most one live event, and each start first
 * stops the previous one; the hold-on flag makes the detach and surface-destroyed callbacks skip
 * their stop. SaveTask and LoadTask run the provider insert and query on a background thread
 * behind a progress dialog and reach the activity through weak references.
 */
package kr.co.draledor.pops;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import kr.co.draledor.pops.contents.LEDAnimation;
import kr.co.draledor.pops.contents.LEDTextAnimation;
import kr.co.draledor.pops.font.LEDFont;
import kr.co.draledor.pops.provider.POPSContract;
import kr.co.draledor.pops.service.POPSServiceEvent;
import kr.co.draledor.pops.util.BitmapUtils;
import kr.co.draledor.pops.util.TextLengthInputFilter;
import kr.co.draledor.pops.widget.LEDAnimationInfoView;
import kr.co.draledor.pops.widget.LEDAnimationPlayerView;
import kr.co.draledor.pops.widget.LEDPlaybackSpeedPicker;
import kr.co.draledor.pops.widget.LEDTextBrightnessPicker;
import kr.co.draledor.pops.widget.RemindTextImageView;

public class TextAnimationActivity extends Activity {
	public static final String TAG = TextAnimationActivity.class.getSimpleName();
	
	/**
	 * Intent action string that other components can use to open this screen; nothing in this
	 * class reads it.
	 */
	public static final String ACTION_TEXT_ANIMATION = "kr.co.draledor.pops.action.TEXT_ANIMATION";
	
	/**
	 * Bundle key under which onSaveInstanceState parcels mTextAnimation and onRestoreInstanceState
	 * reads it back.
	 */
	private static final String RESTORE_KEY_TEXT_ANIMATION = "KEY_TEXT_ANIMATION";
	private static final String PREF_NAME = "TextAnimationPreferences";
	/**
	 * Boolean preference stored in the PREF_NAME file; when true, every preview scrolls left
	 * whatever the text width, and it defaults to false.
	 */
	private static final String PREF_KEY_TEXT_ANIMATION_FORCE_SCROLL = "key_text_animation_force_scroll";

	/**
	 * Request code for the import screen; onActivityResult handles results only for this code.
	 */
	private static final int REQUEST_IMPORT_TEXT_ANIMATION = 100;
	
	/**
	 * Built when the activity object is created, so it is bound to the UI thread's looper;
	 * runnables posted here run after the current event finishes.
	 */
	private Handler mHandler = new Handler();
	/**
	 * One shared instance, so every settings change posts the same runnable that replays a running
	 * preview with the latest values.
	 */
	private UpdateDisplayingRunnable mUpdateDisplayingRunnable = new UpdateDisplayingRunnable();
	
	private ImageButton mBtnExit;
	private ImageButton mBtnAnimationSave;
	private ImageButton mBtnAnimationPlay;
	private ImageButton mBtnAnimationSpeed;
	private ImageButton mBtnAnimationBlink;
	private ImageButton mBtnAnimationBrightness;
	private EditText mInputAnimationText;
	private RemindTextImageView mRemindTextCount;
	
	private CheckBox mCheckForceScroll;
	
	/**
	 * The service event currently in effect, or null; sendStartAnimationServiceEvent replaces it
	 * and sendStopAnimationServiceEvent clears it.
	 */
	private POPSServiceEvent mServiceEvent;
	
	private LEDAnimationPlayerView mAnimationPlayerView;
	private LEDAnimationInfoView mAnimationInfoView;
	private LinearLayout 		mAnimationActionBtnContainer;
	private ImageButton			mBtnAnimationStop;
	private ImageButton			mBtnAnimationHoldOn;
	private View		mBtnAnimationImport;
	
	/**
	 * Settings object changed by the pickers and used for saving and state restore; previews play
	 * a clone of it, so changes reach the player only through a replay.
	 */
	private LEDTextAnimation mTextAnimation;
	/**
	 * Set by the hold-on button so the detach and surface-destroyed callbacks skip their stop
	 * event and the blocking event keeps running; play, the stop button and an edit during
	 * playback clear it.
	 */
	private boolean mIsAnimationHoldOn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_animation_activity);
		// Starts from a fresh LEDTextAnimation with width 26 and height 12, the argument order
		// LoadTask also uses; a restore or an import can replace this object later.
		mTextAnimation = new LEDTextAnimation(26, 12);
		// setupLayout reads mTextAnimation to fill the text box and the counter, so it must run
		// after the animation exists.
		setupLayout();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// Replaces the object built in onCreate with the parcelled copy; the views still show the
		// old object, so the text box, counter and info view are refreshed here.
		if(state.containsKey(RESTORE_KEY_TEXT_ANIMATION)) {
			mTextAnimation = state.getParcelable(RESTORE_KEY_TEXT_ANIMATION);
			if(mTextAnimation != null) {
				mInputAnimationText.setText(mTextAnimation.getText());
				mInputAnimationText.requestFocus();
				// Puts the cursor after the last character; an empty or null text puts it at 0.
				mInputAnimationText.setSelection(TextUtils.isEmpty(mTextAnimation.getText()) ? 0 : mTextAnimation.getText().length());
				// Passes the current length together with the maximum, for example 5 for "HELLO".
				int remindCount = TextUtils.isEmpty(mTextAnimation.getText()) ? 0 : mTextAnimation.getText().length();
				mRemindTextCount.setRemindTextCount(remindCount, LEDTextAnimation.MAX_INPUT_TEXT_LENGTH);
				
				mAnimationInfoView.setAnimation(mTextAnimation);
			}
		}
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Copies the typed text into mTextAnimation first, because the EditText is not written
		// back on each keystroke and the parcel would otherwise hold old text.
		updateTextAnimation();
		outState.putParcelable(RESTORE_KEY_TEXT_ANIMATION, mTextAnimation);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled here; a cancel or an unknown request code goes on to
		// the super call.
		if(resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
			case REQUEST_IMPORT_TEXT_ANIMATION: {
				Uri animationUri = data.getData();
				// Accepts only URIs that start with the text-animation content URI, compared as
				// strings; any other URI is ignored and the method still returns without calling
				// super.
				if(animationUri != null && animationUri.toString().startsWith(POPSContract.LEDTextAnimation.CONTENT_URI.toString())) {
					new LoadTask(this).execute(animationUri);
				}
				return;
			}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setupLayout() {
		mBtnExit = (ImageButton) findViewById(R.id.btnExit);
		mBtnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard();
				finish();
			}
		});
		
		mBtnAnimationSave = (ImageButton) findViewById(R.id.btnAnimationSave);
		mBtnAnimationSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard();
				// Syncs the typed text before the emptiness check; non-empty text opens the name
				// dialog, whose OK button then calls save().
				updateTextAnimation();
				if(!TextUtils.isEmpty(mTextAnimation.getText())) {
					showInputAnimationNameDialog(true);
				} else {
					Toast.makeText(TextAnimationActivity.this, getString(R.string.text_animation_empty_text), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		mBtnAnimationPlay = (ImageButton) findViewById(R.id.btnAnimationPlay);
		mBtnAnimationPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard();
				// A fresh play always clears hold-on, so later detach or surface-destroyed
				// callbacks send their stop again.
				mIsAnimationHoldOn = false;
				playTextAnimationDisplay(mInputAnimationText.getText().toString());
			}
		});
		
		mBtnAnimationSpeed = (ImageButton) findViewById(R.id.btnAnimationSpeed);
		mBtnAnimationSpeed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard();
				showSelectPlaybackSpeedPickerDialog();
			}
		});
		
		mBtnAnimationBlink = (ImageButton) findViewById(R.id.btnAnimationBlink);
		mBtnAnimationBlink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard();
				showSelectTextBlinkPickerDialog();
			}
		});
		
		mBtnAnimationBrightness = (ImageButton) findViewById(R.id.btnAnimationBrightness);
		mBtnAnimationBrightness.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard();
				showSelectTextBrightneesPickerDialog();
			}
		});
		
		mRemindTextCount = (RemindTextImageView) findViewById(R.id.remindTextCount);
		// The counter is filled from the model before the text box, and both start from the same
		// mTextAnimation text.
		mRemindTextCount.setRemindTextCount(TextUtils.isEmpty(mTextAnimation.getText()) ? 0 : mTextAnimation.getText().length(), 
						LEDTextAnimation.MAX_INPUT_TEXT_LENGTH);
				
		mInputAnimationText = (EditText) findViewById(R.id.inputAniamtionText);
		// The text is set before the watcher is attached, so this setText does not run
		// afterTextChanged. That callback reads mAnimationPlayerView, which is only assigned
		// further down.
		mInputAnimationText.setText(mTextAnimation.getText());
		mInputAnimationText.requestFocus();
		mInputAnimationText.setSelection(TextUtils.isEmpty(mTextAnimation.getText()) ? 0 : mTextAnimation.getText().length());
		// Caps input at MAX_INPUT_TEXT_LENGTH; setFilters replaces any filters defined in the
		// layout.
		mInputAnimationText.setFilters(new InputFilter[]{ new TextLengthInputFilter(this, LEDTextAnimation.MAX_INPUT_TEXT_LENGTH)});
		mInputAnimationText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				int length =  s.toString() != null ? s.toString().length() : 0;
				// Runs on every edit, including the setText calls from restore and load, so the
				// counter always follows the box.
				mRemindTextCount.setRemindTextCount(length, LEDTextAnimation.MAX_INPUT_TEXT_LENGTH);
				// Any edit during a preview stops it. The stop is posted so it runs after the text
				// change has finished, and it also resets the buttons and the hold-on flag.
				if(mAnimationPlayerView.isPlaying()) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							stopTextAnimationDisplay();
							mAnimationActionBtnContainer.setVisibility(View.INVISIBLE);
							mIsAnimationHoldOn = false;
						}
					});
				}
			}
		});
		
		mCheckForceScroll = (CheckBox) findViewById(R.id.checkForceScroll);
		// The stored preference is applied before the listener is attached, so setting up the box
		// neither rewrites the preference nor triggers a replay.
		if(isEnabledTextAnimationForceScroll()) {
			mCheckForceScroll.setChecked(true);
		} else {
			mCheckForceScroll.setChecked(false);
		}
		
		mCheckForceScroll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Persists the choice first, then posts the refresh, which replays only a running
				// preview, now under the new pattern rule.
				setEnableTextAnimationForceScroll(isChecked);
				mHandler.post(mUpdateDisplayingRunnable);
			}
		});
		
		mAnimationPlayerView = (LEDAnimationPlayerView) findViewById(R.id.animationPlayer);
		mAnimationPlayerView.setZOrderOnTop(true);
		// The player first holds the same mTextAnimation object; each play swaps in a fresh clone.
		mAnimationPlayerView.setAnimation(mTextAnimation);
		mAnimationPlayerView.setOnPalyerViewDetachedFromWindowListener(new LEDAnimationPlayerView.OnPalyerViewDetachedFromWindowListener() {
			@Override
			public void OnPalyerViewDetachedFromWindow() {
				// When the player leaves the window, the service playback ends unless hold-on
				// asked for it to continue.
				if(!mIsAnimationHoldOn) {
					sendStopAnimationServiceEvent();
				}
			}
		});
		mAnimationPlayerView.setPlayerSurfaceViewCallBackListener(new LEDAnimationPlayerView.PlayerSurfaceViewCallBackListener() {
			@Override
			public void onPlayerSufaceViewCallBack(LEDAnimationPlayerView playerView,
					int callBackState) {
				// 2: the player has stopped
				if(callBackState == LEDAnimationPlayerView.PlayerSufaceViewCallBackState.PLAYER_SURFACE_VIEW_DESTROYED) {
					if(!mIsAnimationHoldOn) {
						sendStopAnimationServiceEvent();
					}
					// The action buttons hide whenever the surface goes, whether or not hold-on is
					// set.
					mAnimationActionBtnContainer.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		mAnimationInfoView = (LEDAnimationInfoView) findViewById(R.id.animationInfoView);
		mAnimationInfoView.setAnimation(mTextAnimation);
		
		mAnimationActionBtnContainer = (LinearLayout) findViewById(R.id.animationActionBtnContainer);
		mBtnAnimationStop = (ImageButton) findViewById(R.id.btnAnimationStop);
		mBtnAnimationStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopTextAnimationDisplay();
				mAnimationActionBtnContainer.setVisibility(View.INVISIBLE);
				mIsAnimationHoldOn = false;
			}
		});
		
		mBtnAnimationHoldOn = (ImageButton) findViewById(R.id.btnAnimationHoldOn);
		mBtnAnimationHoldOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stopping first sends the stop for the waiting event and clears mServiceEvent, so
				// the blocking event below starts without a leftover event.
				stopTextAnimationDisplay();
				mAnimationActionBtnContainer.setVisibility(View.INVISIBLE);
				
				// Takes the animation from the player, which a play has given the clone with the
				// typed text and the chosen pattern, rather than mTextAnimation itself.
				LEDAnimation animation = mAnimationPlayerView.getLEDAnimation();
				
				// Set before the start event, so any later detach or surface-destroyed callback
				// skips its stop.
				mIsAnimationHoldOn = true;
				
				// event state 2: hold on
				sendStartAnimationServiceEvent(animation, POPSServiceEvent.EVENT_STATE_BLOCK);
			}
		});

		mBtnAnimationImport = findViewById(R.id.btnAnimationImport);
		mBtnAnimationImport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard();
				// Asks the import screen for text animations through EXTRA_ANIMATION_TYPE; the
				// chosen URI comes back in onActivityResult under REQUEST_IMPORT_TEXT_ANIMATION.
				Intent intent = new Intent(ImportAnimationActivity.ACTION_IMPORT_ANIMATION);
				intent.putExtra(ImportAnimationActivity.EXTRA_ANIMATION_TYPE, LEDAnimation.TEXT_ANIMATION);
				startActivityForResult(intent, REQUEST_IMPORT_TEXT_ANIMATION);
			}
		});
		
		// The stop and hold-on buttons stay hidden until a preview actually starts.
		mAnimationActionBtnContainer.setVisibility(View.INVISIBLE);
	}
	
	private void hideSoftKeyboard() {
		// The null check guards calls made before the field is assigned; the text field's window
		// token identifies the window whose keyboard is hidden.
		if(mInputAnimationText != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mInputAnimationText.getWindowToken(), 0);
		}
	}
	
	
	/**
	 * 텍스트 애니메이션을 재생해주는 메서드
	 */
	private void playTextAnimationDisplay(String text) {
		// All three conditions must hold to play; otherwise the else branch stops any running
		// preview and hides the buttons.
		if(mAnimationPlayerView != null && mInputAnimationText != null && !TextUtils.isEmpty(text)) {
			LEDTextAnimation textAnimation = null;
			// Plays a clone, so the text and pattern set below leave mTextAnimation's own pattern
			// unchanged; if cloning fails, a default LEDTextAnimation is used, which does not
			// carry mTextAnimation's speed, blink or brightness.
			if(mTextAnimation != null) {
				try {
					textAnimation = (LEDTextAnimation) mTextAnimation.clone();
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}
			if(textAnimation == null) {
				textAnimation = new LEDTextAnimation();
			}
			
			textAnimation.setText(text);
			
			// pattern 3 scrolls the text, pattern 0 shows it still
			if(isEnabledTextAnimationForceScroll()) {
				textAnimation.setPlaybackPattern(LEDAnimation.PLAYBACK_PATTERN_SCROLL_LEFT);
			} else {
				LEDFont font = LEDFont.getFont(LEDFont.FONT_TYPE_DEFAULT);
				if(font.getMeasureTextWidth(textAnimation.getText()) > textAnimation.getWidth()) {
					textAnimation.setPlaybackPattern(LEDAnimation.PLAYBACK_PATTERN_SCROLL_LEFT);
				} else {
					textAnimation.setPlaybackPattern(LEDAnimation.PLAYBACK_PATTERN_TRANSITION);
				}
			}
			
			// Any running preview and its service event end before the new one starts, so only one
			// event is live at a time.
			if(mAnimationPlayerView.isPlaying()) {
				mAnimationPlayerView.stop();
				sendStopAnimationServiceEvent();
			}
			
			// Text that yields no frames is not played, and the buttons stay hidden.
			if(textAnimation.getFrameCount() > 0) {
				mAnimationPlayerView.setAnimation(textAnimation);
				mAnimationPlayerView.play();
				// Starts in the wait state; the hold-on button later resends the player's
				// animation in the block state.
				sendStartAnimationServiceEvent(textAnimation, POPSServiceEvent.EVENT_STATE_WAIT);
				
				// The info view is given mTextAnimation's settings, not the clone.
				mAnimationInfoView.setAnimation(mTextAnimation);
				mAnimationActionBtnContainer.setVisibility(View.VISIBLE);
			} else {
				mAnimationActionBtnContainer.setVisibility(View.INVISIBLE);
			}
		} else {
			// The toast appears only for empty text; the stop and the hidden buttons apply to
			// every failed condition.
			if(TextUtils.isEmpty(text)) {
				Toast.makeText(this, getString(R.string.text_animation_empty_text), Toast.LENGTH_SHORT).show();
			}
			if(mAnimationPlayerView.isPlaying()) {
				mAnimationPlayerView.stop();
				sendStopAnimationServiceEvent();
			}
			
			mAnimationActionBtnContainer.setVisibility(View.INVISIBLE);
		}
	}
	
	private void stopTextAnimationDisplay() {
		// Only a running preview produces a stop event; when the player is idle, mServiceEvent,
		// including a held-on one, is left as it is.
		if(mAnimationPlayerView.isPlaying()) {
			mAnimationPlayerView.stop();
			sendStopAnimationServiceEvent();
		}
	}
	
	private void sendStartAnimationServiceEvent(LEDAnimation textAnimation, int eventState) {
		// Ends the previous event first, so this screen never keeps two play events open.
		if(mServiceEvent != null) {
			sendStopAnimationServiceEvent();
		}
		
		mServiceEvent = new POPSServiceEvent(POPSServiceEvent.EVENT_TYPE_PLAY_ANI, eventState);
		// The data list is built from the given animation for the play-animation event type, then
		// sent with this activity as the context.
		mServiceEvent.setEventDataList(POPSServiceEvent.EVENT_DATA_TYPE_ANIMATION, 
							POPSServiceEvent.buildDeviceMessageRawDataList(POPSServiceEvent.EVENT_TYPE_PLAY_ANI, textAnimation));
		mServiceEvent.sendEvent(this);
	}
	
	private void sendStopAnimationServiceEvent() {
		if(mServiceEvent != null) {
			// event state 3: off display
			mServiceEvent.setEventState(POPSServiceEvent.EVENT_STATE_STOP);
			mServiceEvent.sendEvent(this);
		} 
		
		// Cleared even when nothing was sent, so calling this twice sends only one stop.
		mServiceEvent = null;
	}
	
	private void showSelectPlaybackSpeedPickerDialog() {
		// The picker receives the animation type and the current speed.
		final LEDPlaybackSpeedPicker playbackSpeedPicker = new LEDPlaybackSpeedPicker(this, mTextAnimation.getType(), mTextAnimation.getPlaybackSpeed());
		playbackSpeedPicker.setOnDismissListener(new LEDPlaybackSpeedPicker.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The dismiss listener runs on both outcomes; only a pick that was not canceled is
				// applied.
				if(!playbackSpeedPicker.isCanceled()) {
					int selectedPlaybackSpeed = playbackSpeedPicker.getPlaybackSpeed();
					// A picked speed of 0 is stored as PLAYBACK_SPEED_NORMAL.
					mTextAnimation.setPlaybackSpeed(selectedPlaybackSpeed == 0 ? LEDTextAnimation.PLAYBACK_SPEED_NORMAL : selectedPlaybackSpeed);
					// While blinking is on, the blink period follows the speed: picking speed 5
					// sets the period to 5. A period of 0 means off and stays 0.
					if(mTextAnimation.getPlaybackTextBlinkPeriod() != 0) {
						mTextAnimation.setPlaybackTextBlinkPeriod(mTextAnimation.getPlaybackSpeed());
					}
					mAnimationInfoView.setAnimation(mTextAnimation);
					// Replays a running preview with the new speed; when nothing is playing,
					// nothing changes on screen.
					mHandler.post(mUpdateDisplayingRunnable);
				}
			}
		});
		playbackSpeedPicker.show();
	}
	
	private void showSelectTextBlinkPickerDialog() {
		// Item 0 means off and item 1 means on; any positive period shows as on.
		int checkedItem = mTextAnimation.getPlaybackTextBlinkPeriod() > 0 ? 1 : 0;
		
		new AlertDialog.Builder(this)
			.setTitle(R.string.select_text_animation_blink)
			.setSingleChoiceItems(R.array.text_animation_blink_entry_value, checkedItem
				, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dismissed at once, so one tap both chooses and closes the dialog.
						dialog.dismiss();
						if(which == 0) {
							mTextAnimation.setPlaybackTextBlinkPeriod(0);
						} else {
							// Turning blinking on stores the current speed as the period, the same
							// link the speed picker keeps.
							mTextAnimation.setPlaybackTextBlinkPeriod(mTextAnimation.getPlaybackSpeed());
						}
						mAnimationInfoView.setAnimation(mTextAnimation);
						mHandler.post(mUpdateDisplayingRunnable);
					}	
			}).show();
	}
	
	private void showSelectTextBrightneesPickerDialog() {
		int textBrightness = mTextAnimation.getPlaybackTextBrightness();
		
		final LEDTextBrightnessPicker textBrightnessPicker = new LEDTextBrightnessPicker(this, textBrightness);
		textBrightnessPicker.setOnDismissListener(new LEDTextBrightnessPicker.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(!textBrightnessPicker.isCanceled()) {
					// Brightness is applied only when the dialog was not canceled; then the info
					// view and any running preview are refreshed.
					mTextAnimation.setPlaybackTextBrightness(textBrightnessPicker.getTextBrightness());
					mAnimationInfoView.setAnimation(mTextAnimation);
					mHandler.post(mUpdateDisplayingRunnable);
				}
			}
		});
		textBrightnessPicker.show();
	}
	
	private void updateTextAnimation() {
		// The only method that writes the typed text into mTextAnimation; the save and state-save
		// paths call it before reading the text.
		String text = mInputAnimationText.getText().toString();
		mTextAnimation.setText(text);
	}
	
	private void save() {
		hideSoftKeyboard();
		
		// Syncs the text so SaveTask stores what is on screen; the insert runs in the background
		// and its outcome appears in SaveTask.onPostExecute.
		updateTextAnimation();
		
		if (!TextUtils.isEmpty(mTextAnimation.getText())) {
			new SaveTask(this).execute(mTextAnimation);
		} else {
			Toast.makeText(this, getString(R.string.text_animation_empty_text), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void onSaveCompleted(boolean result, Uri animationUri) {
		
	}
	
	private void onLoadCompleted(boolean result, LEDTextAnimation animation) {
		// The loaded animation replaces the settings object. A running preview is replayed from it
		// after the stop that the text watcher posts for the new text.
		final boolean isPlaying = mAnimationPlayerView.isPlaying();
		// The player still holds its previous clone; only the text box and the info view are
		// pointed at the new object here.
		mTextAnimation = animation;
		mInputAnimationText.setText(mTextAnimation.getText());
		mInputAnimationText.requestFocus();
		mInputAnimationText.setSelection(TextUtils.isEmpty(mTextAnimation.getText()) ? 0 : mTextAnimation.getText().length());
		
		mAnimationInfoView.setAnimation(mTextAnimation);
		if(isPlaying) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					playTextAnimationDisplay(mInputAnimationText.getText().toString());
				}
			});
		}
	}
	
	private void showInputAnimationNameDialog(boolean isSave) {
		// Final copy so the anonymous OK listener can read the flag.
		final boolean isSaving = isSave;
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View content = inflater.inflate(R.layout.input_name_dialog, null);
		final EditText editText = (EditText) content.findViewById(R.id.inputName);
		// Caps the name at MAX_NAME_LENGTH characters.
		editText.setFilters(new InputFilter[]{ new TextLengthInputFilter(this, LEDAnimation.MAX_NAME_LENGTH)});

		String animationName = mTextAnimation.getName();
		// An existing name is shown fully selected, so typing replaces it.
		if(!TextUtils.isEmpty(animationName)) {
			editText.setText(animationName);
			editText.setSelection(0, animationName.length());
		} else if(mTextAnimation.getType() == LEDAnimation.TEXT_ANIMATION) {
			String text = mTextAnimation.getText();
			if(!TextUtils.isEmpty(text)) {
				// With no name, a text animation suggests the first MAX_NAME_LENGTH characters of
				// its text; with a limit of 10, "HELLO WORLD!" gives "HELLO WORL", and shorter
				// text is used whole.
				String candidateName = text.substring(0, LEDAnimation.MAX_NAME_LENGTH > text.length() ? text.length() : LEDAnimation.MAX_NAME_LENGTH);
				editText.setText(candidateName.toString());
				editText.setSelection(0, candidateName.toString().length());
			}
		}
		
        AlertDialog dialog = new AlertDialog.Builder(this)
	        .setTitle(getString(R.string.save_text))
	        .setView(content)
	        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String saveName = editText.getText().toString();
					// The name is stored as typed, even when empty, and the info view shows it
					// before the save starts.
					mTextAnimation.setName(saveName);
					if(mAnimationInfoView != null) {
						mAnimationInfoView.setAnimation(mTextAnimation);
					}
					// save() re-reads the typed text and checks it for emptiness again before
					// starting SaveTask.
					if(isSaving) {
						save();
					}
				}
	     }).setNegativeButton(getString(android.R.string.cancel), null)
	       .create();
        // The keyboard request is posted from onShow, so it runs after the dialog window is up and
        // the name field can take input.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
        	@Override
			public void onShow(DialogInterface dialog) {
        		mHandler.post(new Runnable() {
					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(editText, 0);
					}
				});
			}
		});
        dialog.show();
	}
	
	protected SharedPreferences getSharedPreferences() {
		// Private preference file shared by the read and write methods below.
		return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}
	
	protected boolean isEnabledTextAnimationForceScroll() {
		// Returns false when the preference was never set.
		return getSharedPreferences().getBoolean(PREF_KEY_TEXT_ANIMATION_FORCE_SCROLL, false);
	}
	
	protected void setEnableTextAnimationForceScroll(boolean isEnable) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean(PREF_KEY_TEXT_ANIMATION_FORCE_SCROLL, isEnable);
		// commit writes synchronously, here on the UI thread, before the caller posts its refresh.
		editor.commit();
	}
	
	/**
	 * Static and holding the activity only through a WeakReference, so a pending save does not
	 * keep a finished activity alive; it yields RESULT_SUCCESS or RESULT_FAIL.
	 */
	public static class SaveTask extends AsyncTask<LEDTextAnimation, Void, Integer> {
		public static final int RESULT_SUCCESS = 1;
		public static final int RESULT_FAIL = 0;
		
		/**
		 * Minimum time in milliseconds the progress dialog stays up; waitProgressShowingDelay
		 * sleeps the worker thread to reach it.
		 */
		public static final long PRGRESS_DIALOG_MIN_SHOW_DELAY = 1000; //ms
		
		private WeakReference<ProgressDialog> mProgressDialog;
		private long mProgressShowingStartTime;
		private final WeakReference<TextAnimationActivity> mActivity;
		private Uri mResultUri;
		
		public SaveTask(TextAnimationActivity activity) {
			mActivity = new WeakReference<TextAnimationActivity>(activity);
		}

		@Override
		protected void onPreExecute() {
			TextAnimationActivity activity = mActivity.get();
			// When the activity is gone or finishing, no dialog is shown and no start time is
			// recorded.
			if (activity != null && !activity.isFinishing()) {
				mProgressDialog = new WeakReference<ProgressDialog>(ProgressDialog.show(activity,
						activity.getResources().getString(R.string.save_text_animation),
						activity.getResources().getString(R.string.saving_text_animation)));
				mProgressShowingStartTime = System.nanoTime();
			}
		}
		
		@Override
		protected Integer doInBackground(LEDTextAnimation... animations) {
			TextAnimationActivity activity = mActivity.get();
			LEDTextAnimation textAnimation = animations[0];
			// The work is skipped when the activity is gone or finishing or no animation was
			// passed; that path still waits and then returns RESULT_FAIL.
			if (activity != null && !activity.isFinishing() && textAnimation != null) {
				try {
					// An animation with no frames is rejected before any insert, since frame 0 is
					// read for the thumbnail.
					if(textAnimation.getFrameCount() <= 0) {
						return RESULT_FAIL;
					}
					ContentResolver resolver = activity.getContentResolver();
					ContentValues values = new ContentValues();
					// The keys are provider column names; LoadTask reads the same names back,
					// except the thumbnail.
					values.put("name", textAnimation.getName());
					values.put("width", textAnimation.getWidth());
					values.put("height", textAnimation.getHeight());
					values.put("pattern", textAnimation.getPlaybackPattern());
					values.put("speed", textAnimation.getPlaybackSpeed());
					values.put("loop", textAnimation.getPlaybackLoopCount());
					int thumbWidth = (int) activity.getResources().getDimension(R.dimen.frame_thumbnail_width);
					int thumbHeight = (int) activity.getResources().getDimension(R.dimen.frame_thumbnail_height);
					// Frame 0, scaled to the thumbnail dimensions, becomes the stored thumbnail;
					// the bitmap is recycled only after it has been turned into bytes.
					Bitmap thumbnail = BitmapUtils.getScaledLEDFrameBitmap(textAnimation.getFrame(0), thumbWidth, thumbHeight);
					values.put("thumbnail", BitmapUtils.bitmapToByteArray(thumbnail));
					if(thumbnail != null && !thumbnail.isRecycled()) {
						thumbnail.recycle();
					}
					values.put("text_data", textAnimation.getText());
					values.put("text_blink_period", textAnimation.getPlaybackTextBlinkPeriod());
					values.put("text_brightness", textAnimation.getPlaybackTextBrightness());
					// A null URI from the insert falls through to the shared fail path below.
					mResultUri = resolver.insert(POPSContract.LEDTextAnimation.CONTENT_URI, values);
					if(mResultUri != null) {
						waitProgressShowingDelay();
						return RESULT_SUCCESS;
					}
				} catch (SQLiteFullException e) {
					// Database errors fail at once, without the minimum dialog wait.
					e.printStackTrace();
					return RESULT_FAIL;
				} catch (SQLException e) {
					e.printStackTrace();
					return RESULT_FAIL;
				}
			}
			waitProgressShowingDelay();
			return RESULT_FAIL;
		}
		
		private void waitProgressShowingDelay() {
			// Converts the elapsed nanoseconds to milliseconds: if the dialog has been up for 300
			// ms, the worker sleeps 700 ms more, and at 1000 ms or more it does not sleep.
			long diffTime = (long) ((System.nanoTime() - mProgressShowingStartTime) / 1E06);
			if (diffTime < PRGRESS_DIALOG_MIN_SHOW_DELAY) {
				try {
					Thread.sleep(PRGRESS_DIALOG_MIN_SHOW_DELAY - diffTime);
				} catch (InterruptedException e) {
					// An interrupt ends the sleep early, and the task goes on to return its
					// result.
					e.printStackTrace();
				}
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			TextAnimationActivity activity = mActivity.get();
			ProgressDialog progressDialog = mProgressDialog.get();
			if (progressDialog != null && progressDialog.isShowing()) {
				// The dialog is dismissed before the activity is checked, so it closes even if the
				// activity has finished.
				progressDialog.dismiss();
			}
			if (activity != null && !activity.isFinishing()) {
				if(result == RESULT_SUCCESS) {
					Toast.makeText(activity, activity.getString(R.string.text_animation_saving_success), Toast.LENGTH_SHORT).show();
					// Reached only on success, so the boolean passed here is always true.
					activity.onSaveCompleted(result == RESULT_SUCCESS ? true : false, mResultUri);
				} else {
					Toast.makeText(activity, activity.getString(R.string.text_animation_saving_failed), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Mirrors SaveTask: it reads one text-animation row from a content URI into a new
	 * LEDTextAnimation that onPostExecute hands to the activity.
	 */
	public static class LoadTask extends AsyncTask<Uri, Void, Integer> {
		public static final int RESULT_SUCCESS = 1;
		public static final int RESULT_FAIL = 0;
		
		public static final long PRGRESS_DIALOG_MIN_SHOW_DELAY = 1000; //ms
		
		private WeakReference<ProgressDialog> mProgressDialog;
		private long mProgressShowingStartTime;
		protected final WeakReference<TextAnimationActivity> mActivity;
		
		private LEDTextAnimation mTextAnimation = null;
		
		public LoadTask(TextAnimationActivity activity) {
			mActivity = new WeakReference<TextAnimationActivity>(activity);
		}

		@Override
		protected void onPreExecute() {
			TextAnimationActivity activity = mActivity.get();
			if (activity != null && !activity.isFinishing()) {
				mProgressDialog = new WeakReference<ProgressDialog>(ProgressDialog.show(activity,
						activity.getResources().getString(R.string.load_text_animation),
						activity.getResources().getString(R.string.text_animation_loading)));
				mProgressShowingStartTime = System.nanoTime();
			}
		}
		
		@Override
		protected Integer doInBackground(Uri... uri) {
			TextAnimationActivity activity = mActivity.get();
			Uri animationUrl = uri[0];
			if (activity != null && !activity.isFinishing() && animationUrl != null) {
				// Queries all columns of the given URI; only the first row is read.
				Cursor cursor = activity.getContentResolver().query(animationUrl, null, null, null, null);
				try {
					if(cursor != null) {
						if(cursor.moveToFirst()) {
							String name = cursor.getString(cursor.getColumnIndex("name"));
							int width = cursor.getInt(cursor.getColumnIndex("width"));
							int height = cursor.getInt(cursor.getColumnIndex("height"));
							// Builds the animation at the stored size, then applies each stored
							// setting under the column names SaveTask writes.
							mTextAnimation = new LEDTextAnimation(width, height);
							mTextAnimation.setName(name);
							int pattern = cursor.getInt(cursor.getColumnIndex("pattern"));
							mTextAnimation.setPlaybackPattern(pattern);
							int speed = cursor.getInt(cursor.getColumnIndex("speed"));
							mTextAnimation.setPlaybackSpeed(speed);
							int loopCount = cursor.getInt(cursor.getColumnIndex("loop"));
							mTextAnimation.setPlaybackLoopCount(loopCount);
							String text = cursor.getString(cursor.getColumnIndex("text_data"));
							mTextAnimation.setText(text);
							int textBlinkPeriod = cursor.getInt(cursor.getColumnIndex("text_blink_period"));
							mTextAnimation.setPlaybackTextBlinkPeriod(textBlinkPeriod);
							int textBrightness = cursor.getInt(cursor.getColumnIndex("text_brightness"));
							mTextAnimation.setPlaybackTextBrightness(textBrightness);
						}
					}
				} finally {
					// Closing the cursor in finally releases it even when a column read throws.
					if(cursor != null) {
						cursor.close();
					}
				}
				// This path returns RESULT_SUCCESS even when the cursor was null or empty;
				// mTextAnimation then stays null, and onPostExecute shows neither a toast nor the
				// callback.
				waitProgressShowingDelay();
				return RESULT_SUCCESS;
			}
			waitProgressShowingDelay();
			return RESULT_FAIL;
		}
		
		private void waitProgressShowingDelay() {
			long diffTime = (long) ((System.nanoTime() - mProgressShowingStartTime) / 1E06);
			if (diffTime < PRGRESS_DIALOG_MIN_SHOW_DELAY) {
				try {
					Thread.sleep(PRGRESS_DIALOG_MIN_SHOW_DELAY - diffTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			TextAnimationActivity activity = mActivity.get();
			ProgressDialog progressDialog = mProgressDialog.get();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Both the toast and the callback need a built animation; onLoadCompleted then makes
			// it the activity's mTextAnimation.
			if (activity != null && !activity.isFinishing() && mTextAnimation != null) {
				if(result == RESULT_SUCCESS) {
					Toast.makeText(activity, activity.getString(R.string.text_animation_loading_success), Toast.LENGTH_SHORT).show();
					activity.onLoadCompleted(result == RESULT_SUCCESS ? true : false, mTextAnimation);
				} else {
					Toast.makeText(activity, activity.getString(R.string.text_animation_loading_failed), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Inner class, because it uses the activity's views and flag; settings changes post the shared
	 * instance through mHandler.
	 */
	class UpdateDisplayingRunnable implements Runnable {
		@Override
		public void run() {
			try {
				if(mAnimationPlayerView.isPlaying()) {
					// A replay clears hold-on like the play button; any exception is printed and
					// not passed out of the handler message.
					mIsAnimationHoldOn = false;
					playTextAnimationDisplay(mInputAnimationText.getText().toString());
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
