/*
 * Handles an alarm broadcast: it shows an "alarm" toast, reads Setting, and when the LED-off timer
 * option is enabled sends a play event for the text STOP at brightness 1, followed at once by a
 * stop event. The play and stop helpers share mServiceEvent and m_Context, which onReceive sets
 * before either runs.
 */
package kr.co.draledor.pops;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import kr.co.draledor.pops.contents.LEDAnimation;
import kr.co.draledor.pops.contents.LEDTextAnimation;
import kr.co.draledor.pops.font.LEDFont;
import kr.co.draledor.pops.service.POPSServiceEvent;
import kr.co.draledor.pops.setting.Setting;

public class AlarmReceiver extends BroadcastReceiver{

	private LEDTextAnimation mTextAnimation;
	private POPSServiceEvent mServiceEvent;
	private Setting mSetting;
	private Context m_Context;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		//경보 발생 시 할 일을 적는다.
		Toast.makeText(context, "alarm", Toast.LENGTH_SHORT).show();
		
		Log.d("AlarmReceiver", "알람호출");
		
		m_Context = context;
		mSetting = new Setting(m_Context);
		
		if(mSetting.isEnabledLedofftimer()) {
			// The stop resends the event just created with state STOP and then clears
			// mServiceEvent, so both events go out within this one call.
			playTextAnimationDisplay("STOP",1);
			stopTextAnimationDisplay();
		}
	}
	
	private void playTextAnimationDisplay(String text, int nbrightness) {
		LEDTextAnimation textAnimation = null;
		// mTextAnimation, when set, is cloned as a template; a failed clone or a null field falls
		// back to a fresh LEDTextAnimation.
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
		if(font.getMeasureTextWidth(textAnimation.getText()) > textAnimation.getWidth()) {
			textAnimation.setPlaybackPattern(LEDAnimation.PLAYBACK_PATTERN_SCROLL_LEFT);
		} else {
			textAnimation.setPlaybackPattern(LEDAnimation.PLAYBACK_PATTERN_TRANSITION);
		}
		
		textAnimation.setPlaybackTextBrightness(nbrightness);
		
		sendStartAnimationServiceEvent(textAnimation, POPSServiceEvent.EVENT_STATE_WAIT);
	}

	private void stopTextAnimationDisplay()
	{
		sendStopAnimationServiceEvent();
	}

	private void sendStopAnimationServiceEvent()
	{
		if (mServiceEvent != null)
		{
			mServiceEvent.setEventState(POPSServiceEvent.EVENT_STATE_STOP);
			mServiceEvent.sendEvent(m_Context);
		}
		mServiceEvent = null;
	}

	private void sendStartAnimationServiceEvent(LEDAnimation textAnimation, int eventState)
	{
		// Any held event is stopped first, so at most one play event is held at a time.
		if (mServiceEvent != null)
			sendStopAnimationServiceEvent();

		mServiceEvent = new POPSServiceEvent(POPSServiceEvent.EVENT_TYPE_PLAY_ANI, eventState);
		mServiceEvent.setEventDataList(POPSServiceEvent.EVENT_DATA_TYPE_ANIMATION,
				POPSServiceEvent.buildDeviceMessageRawDataList(POPSServiceEvent.EVENT_TYPE_PLAY_ANI, textAnimation));
		mServiceEvent.sendEvent(m_Context);
	}

}
