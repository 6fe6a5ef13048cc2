/*
 * Runs a party roulette game whose results go to an LED panel, a TextView, a Toast and a sound.
 * The push button starts a round driven by mHandler1: the first tick plays animation 33 in a
 * dialog, and the handler re-posts itself every second until the third tick, where
 * Display_DefaultAnimation picks a result. If the input box is blank, a random PointOut entry is
 * shown. If it holds space-separated names, pushes alternate between picking a name and picking a
 * PointOut entry for that name, with isSecondPush and name carrying the state between pushes. LED
 * output always goes through one tracked POPSServiceEvent. The brightness picker edits the shared
 * mTextAnimation template.
 */
package kr.co.draledor.pops;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

import kr.co.draledor.pops.contents.LEDAnimation;
import kr.co.draledor.pops.contents.LEDFrameAnimation;
import kr.co.draledor.pops.contents.LEDTextAnimation;
import kr.co.draledor.pops.device.LEDDeviceDefaultProfile;
import kr.co.draledor.pops.font.LEDFont;
import kr.co.draledor.pops.service.POPSServiceEvent;
import kr.co.draledor.pops.util.TimerLock;
import kr.co.draledor.pops.widget.LEDAnimationPlayerDialog;
import kr.co.draledor.pops.widget.LEDTextBrightnessPicker;

public class RouletteActivity extends Activity {
	private Button mBtnBrightness;
	private Button mBtnRoulette;
	private LEDTextAnimation mTextAnimation;
	private TimerLock mTimerLock = new TimerLock();
	private LEDAnimationPlayerDialog mAnimationPlayerDialog;
	private EditText mEditText;
	private EditText mInputAnimationText;
	/**
	 * Static, so the playing clip is shared by every instance of this activity and survives a
	 * single instance.
	 */
	private static MediaPlayer audio_play;
	private POPSServiceEvent mServiceEvent;
	private Handler mHandler = new Handler();
	private String[] PointOut = { "다마셔","지목해","통과","너마셔","왼쪽","오른쪽","통과","너마셔","왼쪽","오른쪽","통과"};
	/**
	 * Set after a name is drawn, so the next completed round draws a PointOut entry for that name
	 * and then clears this flag.
	 */
	boolean isSecondPush = false;
	String name = null;
	private TextView mTextView;
	private ImageButton RoulettepushBtn;
	public static final String ACTION_ROULETTE = "kr.co.draledor.pops.action.ROULETTE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_roulette);
		mTextAnimation = new LEDTextAnimation(LEDDeviceDefaultProfile.LED_PANEL_WIDTH,
				LEDDeviceDefaultProfile.LED_PANEL_HEIGHT);
		RoulettepushBtn = (ImageButton) this.findViewById(R.id.roulettepushBtn);
		RoulettepushBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mHandler1.sendEmptyMessage(0);
			}
		});
		mBtnBrightness = (Button) findViewById(R.id.roulettebrightBtn);
		mBtnBrightness.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideSoftKeyboard();

				showSelectTextBrightneesPickerDialog();
			}
		});
		mBtnRoulette = (Button) findViewById(R.id.roulettetipBtn);
		mBtnRoulette.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(
						RoulettegameguideActivity.ACTION_ROULETTEGAMEGUIDE);
				startActivity(intent);
			}
		});

	}

	private void hideSoftKeyboard() {
		if (mInputAnimationText != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(
					mInputAnimationText.getWindowToken(), 0);
		}
	}

	private void playAni(long id) {
		if (id != -1) {
			LEDFrameAnimation ani = LEDFrameAnimation.getAnimationById(this, id);
			mAnimationPlayerDialog = new LEDAnimationPlayerDialog(this, ani);
			mAnimationPlayerDialog.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mTimerLock.unLock();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mTimerLock.unLock();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A round still running ends with the screen: its pending ticks, the intro dialog and the
		// sound go with it.
		mHandler1.removeMessages(0);
		if (mAnimationPlayerDialog != null) {
			mAnimationPlayerDialog.dismiss();
		}
		mp3stop();
	}

	/**
	 * The template is cloned, so each display carries the chosen brightness without changing the
	 * template. If cloning fails, a default animation is used. Empty text sends nothing.
	 */
	private void playTextAnimationDisplay(String text) {
		if (!TextUtils.isEmpty(text)) {
			LEDTextAnimation textAnimation = null;

			if (mTextAnimation != null) {
				try {
					textAnimation = (LEDTextAnimation) mTextAnimation.clone();
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}

			if (textAnimation == null) {
				textAnimation = new LEDTextAnimation();
			}

			textAnimation.setText(text);
			LEDFont font = LEDFont.getFont(LEDFont.FONT_TYPE_DEFAULT);
			int textWidth = font.getMeasureTextWidth(textAnimation.getText());

			// Scroll text that does not fit, otherwise center it
			if (textWidth > textAnimation.getWidth()) {
				textAnimation
						.setPlaybackPattern(LEDAnimation.PLAYBACK_PATTERN_SCROLL_LEFT);
			} else {
				textAnimation
						.setPlaybackPattern(LEDAnimation.PLAYBACK_PATTERN_TRANSITION);
			}

			if (textAnimation.getFrameCount() > 0) {
				Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
				sendStartAnimationServiceEvent(textAnimation,
						POPSServiceEvent.EVENT_STATE_WAIT);
			}
		}
	}

	/**
	 * Only one event is tracked at a time, so any event still running gets a STOP before the new
	 * one is sent.
	 */
	private void sendStartAnimationServiceEvent(LEDAnimation animation,
			int eventState) {
		if (mServiceEvent != null) {
			sendStopAnimationServiceEvent();
		}

		mServiceEvent = new POPSServiceEvent(
				POPSServiceEvent.EVENT_TYPE_PLAY_ANI, eventState);

		mServiceEvent.setEventDataList(POPSServiceEvent.EVENT_DATA_TYPE_ANIMATION, POPSServiceEvent
				.buildDeviceMessageRawDataList(POPSServiceEvent.EVENT_TYPE_PLAY_ANI, animation));

		mServiceEvent.sendEvent(this);
	}

	private void sendStopAnimationServiceEvent() {
		if (mServiceEvent != null) {
			mServiceEvent.setEventState(POPSServiceEvent.EVENT_STATE_STOP);
			mServiceEvent.sendEvent(this);
		}

		// Cleared even when nothing was running, so the next start sees no previous event.
		mServiceEvent = null;
	}

	int value1 = 0;
	/**
	 * Trace of one press: value1 becomes 1, a tick is queued for one second later, and the intro
	 * plays. Next, value1 becomes 2 and nothing happens. Then value1 becomes 3, the result is
	 * shown, and the queued tick is removed. Each message first removes any pending one, so a
	 * second press during a round advances the count right away.
	 */
	Handler mHandler1 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			value1++;
			mHandler1.removeMessages(0);
			mHandler1.sendEmptyMessageDelayed(0, 1000);
			Display_DefaultAnimation(value1);
		}
	};

	public void Display_DefaultAnimation(int val) {
		if (val == 1) {
			playAni(33);
		}
		// Reached on the third tick, when the intro dialog from tick 1 is closed before the result
		// is drawn.
		if (val > 2) {
			mAnimationPlayerDialog.dismiss();
			mEditText = (EditText) this.findViewById(R.id.inputrouletteText);
			mTextView = (TextView) findViewById(R.id.resultTV);
			if (mEditText.getText().toString().trim().getBytes().length <= 0) {
				Random rndpointout = new Random();
				// The bound of 11 matches the 11 entries of PointOut, so every index 0 to 10 is
				// valid.
				int ranpointout = rndpointout.nextInt(11);
				playTextAnimationDisplay(PointOut[ranpointout].toString());
				mTextView.setText(" Result : " + PointOut[ranpointout].toString());
				mp3play();
			} else {
				String[] Attender = mEditText.getText().toString().split(" ");
				
				Random rnd = new Random();
				new Random();
				if (isSecondPush == false) {
					// A name is drawn uniformly from the space-split entries, then kept in name
					// for the next push.
					int ran = rnd.nextInt(Attender.length);
					playTextAnimationDisplay(Attender[ran].toString());
					mTextView.setText(" Result : " + Attender[ran].toString());
					name = Attender[ran].toString();
					isSecondPush = true;
				} else {
					Random rndpointout2 = new Random();
					int ranpointout2 = rndpointout2.nextInt(11);
					playTextAnimationDisplay(PointOut[ranpointout2].toString());
					mTextView.setText(" Result : " + name + "  "
							+ PointOut[ranpointout2].toString());
					isSecondPush = false;
					mp3play();
				}
			}
			// Ends the round: the queued tick is dropped and the count resets, so the next press
			// starts again at the intro.
			mHandler1.removeMessages(0);
			value1 = 0;
		}
	}

	private void showSelectTextBrightneesPickerDialog() {
		// The picker opens at the template's current brightness.
		final int textBrightness = mTextAnimation.getPlaybackTextBrightness();

		final LEDTextBrightnessPicker textBrightnessPicker = new LEDTextBrightnessPicker(
				this, textBrightness);

		textBrightnessPicker
				.setOnDismissListener(new LEDTextBrightnessPicker.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						// A cancelled picker leaves the brightness unchanged. On confirm, the new
						// value is stored in the template, and a sample text is posted so the
						// panel shows it at the new level.
						if (!textBrightnessPicker.isCanceled()) {
							mTextAnimation
									.setPlaybackTextBrightness(textBrightnessPicker
											.getTextBrightness());

							mHandler.post(mUpdateDisplayingRunnable);
						}
					}
				});

		textBrightnessPicker.show();
	}

	private UpdateDisplayingRunnable mUpdateDisplayingRunnable = new UpdateDisplayingRunnable();

	class UpdateDisplayingRunnable implements Runnable {
		@Override
		public void run() {
			try {
				playTextAnimationDisplay("Bright Update");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void mp3play() {
		// Any earlier clip is stopped and released first, so only one player exists at a time.
		mp3stop();
		audio_play = new MediaPlayer();
		audio_play = MediaPlayer.create(this, R.drawable.mission9);
		audio_play.start();

	}

	public void mp3stop() {
		if (audio_play != null) {
			audio_play.stop();
			audio_play.release();
			// Nulling after release makes a second call a no-op, which lets onDestroy and mp3play
			// both call this safely.
			audio_play = null;
		}
	}
}
