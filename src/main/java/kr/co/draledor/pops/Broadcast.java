/*
 * Reacts to incoming SMS and call-state changes by sending LED display events. Each onReceive
 * opens the database, queries the messageallow sender list and registers a call-state listener.
 * For SMS_RECEIVED it joins the message body and, if message display is enabled and the sender is
 * allowed, aborts the broadcast and either plays a stored frame animation named after an 애니, ani
 * or ANI prefix or shows the text. The listener shows the caller's number on ringing and stops it
 * on answer or hang-up, with mServiceEvent holding the event most recently started.
 */
package kr.co.draledor.pops;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import java.util.Date;

import kr.co.draledor.pops.contents.LEDAnimation;
import kr.co.draledor.pops.contents.LEDFrameAnimation;
import kr.co.draledor.pops.contents.LEDTextAnimation;
import kr.co.draledor.pops.font.LEDFont;
import kr.co.draledor.pops.provider.POPSContract;
import kr.co.draledor.pops.service.POPSServiceEvent;
import kr.co.draledor.pops.setting.Setting;
import kr.co.draledor.pops.widget.LEDAnimationPlayerDialog;

public class Broadcast extends BroadcastReceiver {
	public static final String TAG = "TextAnimationActivity";
	public static final String ACTION_TEXT_ANIMATION = "kr.co.draledor.pops.action.TEXT_ANIMATION";

	private LEDTextAnimation mTextAnimation;
	private POPSServiceEvent mServiceEvent;
	private Setting mSetting;

	private LEDAnimationPlayerDialog mAnimationPlayerDialog;

	/**
	 * Set once a ringing number is shown and cleared only on IDLE; while false, OFFHOOK and IDLE
	 * send nothing.
	 */
	Boolean isRinging = false;
	private PhoneStateListener mPhoneStateListener;
	// The listener of the receiver that registered one last (an earlier main screen's receiver).
	private static PhoneStateListener sPhoneStateListener;

	protected void onCreate(Bundle savedInstanceState) {
	}

	/**
	 * Created fresh on every broadcast and closed, with the cursor, at the end of onReceive.
	 */
	DBManager mHelper;

	@Override
	public void onReceive(final Context context, Intent intent) {

		mHelper = new DBManager(context);
		SQLiteDatabase db = mHelper.getReadableDatabase();
		// Opened before the action checks and closed at the end of onReceive; it is read only in
		// the listed-sender branch.
		Cursor ledmessagecursor = db.query("messageallow", new String[] { "content"}, null, null, null, null, null);

		mSetting = new Setting(context);

		TelephonyManager Tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// One call-state listener, registered on the first broadcast; it replaces the one an earlier
		// receiver left listening. In OFFHOOK isRinging stays true,
		// so the later IDLE sends a second stop; that stop sends nothing because the event was
		// already cleared.
		if (mPhoneStateListener == null && sPhoneStateListener != null) Tm.listen(sPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		// The listener closes over this call's context and this instance's mSetting, so later call
		// states use those.
		if (mPhoneStateListener == null) Tm.listen(sPhoneStateListener = mPhoneStateListener = new PhoneStateListener() {
			public void onCallStateChanged(int state, String number) {
				super.onDataConnectionStateChanged(state);
				// With the phone-number option off, every call state is ignored and isRinging
				// keeps its value.
				if (mSetting.isEnabledPhoneNumber()) {
					switch (state) {
					// 전화 대기 상태
					case TelephonyManager.CALL_STATE_IDLE:

						if (isRinging) {
							stopTextAnimationDisplay(context);
							isRinging = false;
						}
						break;
					// 전화 올때
					case TelephonyManager.CALL_STATE_RINGING:
						// number is the incoming caller's number, shown as LED text through the
						// same path as SMS text.
						playTextAnimationDisplay(number , context);
						isRinging = true;
						break;
					// 전화 통화때
					case TelephonyManager.CALL_STATE_OFFHOOK:
						if (isRinging) {
							stopTextAnimationDisplay(context);
						}
						break;
					}

				}
			}
		}, PhoneStateListener.LISTEN_CALL_STATE);

		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
		}
		if (intent.getAction() == ACTION_TEXT_ANIMATION) {

		}
		if (intent.getAction() != ACTION_TEXT_ANIMATION) {

		}
		if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {

			Bundle bundle = intent.getExtras();
			// Only the first PDU is used for time and sender; the body joins every PDU's segment.
			Object messages[] = (Object[]) bundle.get("pdus");
			SmsMessage smsMessage[] = new SmsMessage[messages.length];
			for (int n = 0; n < messages.length; n++) {
				smsMessage[n] = SmsMessage.createFromPdu((byte[]) messages[n]);
			}

			Date curDate = new Date(smsMessage[0].getTimestampMillis());
			String origNumber = smsMessage[0].getOriginatingAddress();
			String message = "";
			// Segments are joined in PDU order, so a multipart message arrives as one string.
			for (int n = 0; n < smsMessage.length; n++) {
				message += smsMessage[n].getMessageBody();
			}
			// With message display off, nothing is shown and the broadcast is not aborted.
			if (mSetting.isEnabledMessage()) {
				// Either every sender is shown, or only senders whose number, with dashes removed,
				// equals a messageallow row. Aborting the ordered SMS broadcast keeps lower-priority
				// receivers from getting a message that is shown.
				if (mSetting.isEnabledMessageallallow()) {
					abortBroadcast();

					// 에니 타이틀 받아서 에니 출력
					if (message.regionMatches(0, "애니", 0, 2)){

						LEDFrameAnimation ani = getAnimationByUrititle(context, POPSContract.LEDFrameAnimation.CONTENT_URI,	message.substring(2, message.length()));

						if (ani != null) {
							// The event is assigned directly, skipping the stop-before-start step
							// of sendStartAnimationServiceEvent.
							mServiceEvent = new POPSServiceEvent(POPSServiceEvent.EVENT_TYPE_PLAY_ANI, POPSServiceEvent.EVENT_STATE_WAIT);
							mServiceEvent.setEventDataList(POPSServiceEvent.EVENT_DATA_TYPE_ANIMATION,POPSServiceEvent.buildDeviceMessageRawDataList(POPSServiceEvent.EVENT_TYPE_PLAY_ANI, ani));
							mServiceEvent.sendEvent(context);
						}
					}else if(message.regionMatches(0, "ani", 0, 3)){

						LEDFrameAnimation ani = getAnimationByUrititle(context, POPSContract.LEDFrameAnimation.CONTENT_URI,message.substring(3, message.length()));

						if (ani != null) {

							mServiceEvent = new POPSServiceEvent(POPSServiceEvent.EVENT_TYPE_PLAY_ANI, POPSServiceEvent.EVENT_STATE_WAIT);
							mServiceEvent.setEventDataList(POPSServiceEvent.EVENT_DATA_TYPE_ANIMATION,POPSServiceEvent.buildDeviceMessageRawDataList(POPSServiceEvent.EVENT_TYPE_PLAY_ANI, ani));
							mServiceEvent.sendEvent(context);
						}

					}else if(message.regionMatches(0, "ANI", 0, 3)){

						LEDFrameAnimation ani = getAnimationByUrititle(context, POPSContract.LEDFrameAnimation.CONTENT_URI,message.substring(3, message.length()));

						if (ani != null) {
							mServiceEvent = new POPSServiceEvent(POPSServiceEvent.EVENT_TYPE_PLAY_ANI, POPSServiceEvent.EVENT_STATE_WAIT);
							mServiceEvent.setEventDataList(POPSServiceEvent.EVENT_DATA_TYPE_ANIMATION,POPSServiceEvent.buildDeviceMessageRawDataList(POPSServiceEvent.EVENT_TYPE_PLAY_ANI, ani));
							mServiceEvent.sendEvent(context);
						}

					}else{ // 아니면 문자내용 출력
						playTextAnimationDisplay(message , context);

					}


				} else {
					// Each row is compared with the sender's number with dashes removed, e.g.
					// "12-34" becomes "1234" and must equal the row exactly. The loop keeps going
					// after a match, so a number listed twice handles the message twice; an empty
					// list shows nothing.
					while (ledmessagecursor.moveToNext()) {
						String content = ledmessagecursor.getString(0);
						if (content.equals(origNumber.replaceAll("-", ""))) {
							abortBroadcast();
							// 에니 타이틀 받아서 에니 출력
							if (message.regionMatches(0, "애니", 0, 2)) {
								LEDFrameAnimation ani = getAnimationByUrititle(context,
										POPSContract.LEDFrameAnimation.CONTENT_URI,
										message.substring(2, message.length()));

								if (ani != null) {
									mServiceEvent = new POPSServiceEvent(POPSServiceEvent.EVENT_TYPE_PLAY_ANI,
											POPSServiceEvent.EVENT_STATE_WAIT);
									mServiceEvent.setEventDataList(
											POPSServiceEvent.EVENT_DATA_TYPE_ANIMATION, POPSServiceEvent.buildDeviceMessageRawDataList(
													POPSServiceEvent.EVENT_TYPE_PLAY_ANI, ani));
									mServiceEvent.sendEvent(context);
								}

							} else if (message.regionMatches(0, "ani", 0, 3)) {
								LEDFrameAnimation ani = getAnimationByUrititle(context,
										POPSContract.LEDFrameAnimation.CONTENT_URI,
										message.substring(3, message.length()));

								if (ani != null) {
									mServiceEvent = new POPSServiceEvent(POPSServiceEvent.EVENT_TYPE_PLAY_ANI,
											POPSServiceEvent.EVENT_STATE_WAIT);
									mServiceEvent.setEventDataList(
											POPSServiceEvent.EVENT_DATA_TYPE_ANIMATION, POPSServiceEvent.buildDeviceMessageRawDataList(
													POPSServiceEvent.EVENT_TYPE_PLAY_ANI, ani));
									mServiceEvent.sendEvent(context);
								}

							} else if (message.regionMatches(0, "ANI", 0, 3)) {
								LEDFrameAnimation ani = getAnimationByUrititle(context,
										POPSContract.LEDFrameAnimation.CONTENT_URI,
										message.substring(3, message.length()));

								if (ani != null) {
									mServiceEvent = new POPSServiceEvent(POPSServiceEvent.EVENT_TYPE_PLAY_ANI,
											POPSServiceEvent.EVENT_STATE_WAIT);
									mServiceEvent.setEventDataList(
											POPSServiceEvent.EVENT_DATA_TYPE_ANIMATION, POPSServiceEvent.buildDeviceMessageRawDataList(
													POPSServiceEvent.EVENT_TYPE_PLAY_ANI, ani));
									mServiceEvent.sendEvent(context);
								}

							} else { // 아니면 문자내용 출력
								playTextAnimationDisplay(message , context);

							}
						}

					}
				}
			}

		}
		// Reached for every action, including non-SMS broadcasts, so the query opened above is
		// released on each normal path.
		ledmessagecursor.close();
		mHelper.close();
	}

	/**
	 * Uses mTextAnimation as a template when set. Text wider than the animation scrolls left, and
	 * shorter text uses a transition; no brightness is set here.
	 */
	private void playTextAnimationDisplay(String text , Context context) {
		LEDTextAnimation textAnimation = null;
		if (mTextAnimation != null) {
			try {
				textAnimation = (LEDTextAnimation) mTextAnimation.clone();

			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		if (textAnimation == null)
			textAnimation = new LEDTextAnimation();

		textAnimation.setText(text);

		// 화면 폭보다 긴 글자는 흘려서 보여준다
		LEDFont font = LEDFont.getFont(LEDFont.FONT_TYPE_DEFAULT);
		if (font.getMeasureTextWidth(textAnimation.getText()) > textAnimation.getWidth()) {
			textAnimation.setPlaybackPattern(LEDAnimation.PLAYBACK_PATTERN_SCROLL_LEFT);
		} else {
			textAnimation.setPlaybackPattern(LEDAnimation.PLAYBACK_PATTERN_TRANSITION);
		}
		sendStartAnimationServiceEvent(textAnimation, POPSServiceEvent.EVENT_STATE_WAIT,context);
	}

	private void stopTextAnimationDisplay(Context context) {
		sendStopAnimationServiceEvent(context);
	}

	/**
	 * Resends the held event with state STOP, then clears it; with nothing held it sends nothing.
	 */
	private void sendStopAnimationServiceEvent(Context context) {
		if (mServiceEvent != null) {
			mServiceEvent.setEventState(POPSServiceEvent.EVENT_STATE_STOP);
			mServiceEvent.sendEvent(context);
		}
		mServiceEvent = null;
	}

	/**
	 * Stops any held event first, so each receiver instance holds at most one started event.
	 */
	private void sendStartAnimationServiceEvent(LEDAnimation textAnimation, int eventState,Context context) {
		if (mServiceEvent != null)
			sendStopAnimationServiceEvent(context);

		mServiceEvent = new POPSServiceEvent(POPSServiceEvent.EVENT_TYPE_PLAY_ANI, eventState);
		mServiceEvent.setEventDataList(POPSServiceEvent.EVENT_DATA_TYPE_ANIMATION,
				POPSServiceEvent.buildDeviceMessageRawDataList(POPSServiceEvent.EVENT_TYPE_PLAY_ANI, textAnimation));
		mServiceEvent.sendEvent(context);
	}

	/**
	 * Scans every row of uri, rebuilding each animation from its name and frame_data blob and
	 * applying pattern, speed and loop before the name check. Returns the first row whose name
	 * equals title exactly, or null when none does or the query gives no cursor; the finally block
	 * closes the cursor even on the early return.
	 */
	private static LEDFrameAnimation getAnimationByUrititle(Context context, Uri uri, String title) {
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(uri, null, null, null, null);
		try {
			while (cursor != null && cursor.moveToNext()) {
				String name = cursor.getString(cursor.getColumnIndex("name"));
				byte[] aniData = cursor.getBlob(cursor.getColumnIndex("frame_data"));

				LEDFrameAnimation ani = LEDFrameAnimation.rawDataToAnimation(name, aniData);

				int pattern = cursor.getInt(cursor.getColumnIndex("pattern"));
				ani.setPlaybackPattern(pattern);

				int speed = cursor.getInt(cursor.getColumnIndex("speed"));
				ani.setPlaybackSpeed(speed);

				int loop = cursor.getInt(cursor.getColumnIndex("loop"));
				ani.setPlaybackLoopCount(loop);

				if (name.equals(title)) {
					return ani;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

}
