/*
 * Plays bicycle signal animations: the basic, left, right and stop buttons load animations 17, 18,
 * 19 and 35 by id and open each in a new LEDAnimationPlayerDialog. Taps are ignored while
 * mTimerLock is locked, and each accepted tap calls setKeepLock(200).
 */
package kr.co.draledor.pops;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import kr.co.draledor.pops.contents.LEDFrameAnimation;
import kr.co.draledor.pops.util.TimerLock;
import kr.co.draledor.pops.widget.LEDAnimationPlayerDialog;

public class BicycleActivity extends Activity implements View.OnClickListener {
	public static final String ACTION_BICYCLE = "kr.co.draledor.pops.action.BICYCLE";

	private LEDAnimationPlayerDialog mAnimationPlayerDialog;

	private ImageButton basicBtn, leftBtn, rightBtn, stopBtn;

	private TimerLock mTimerLock = new TimerLock();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_bicycle);

		basicBtn = (ImageButton) findViewById(R.id.basicBtn);
		basicBtn.setOnClickListener(this);
		leftBtn = (ImageButton) findViewById(R.id.leftBtn);
		leftBtn.setOnClickListener(this);
		rightBtn = (ImageButton) findViewById(R.id.rightBtn);
		rightBtn.setOnClickListener(this);
		stopBtn = (ImageButton) findViewById(R.id.stopBtn);
		stopBtn.setOnClickListener(this);

	}

	private void playAni(long id) {
		// An id of -1 plays nothing; no button passes it.
		if (id != -1) {
			LEDFrameAnimation ani;
			// For id 35 the dialog is hidden straight after show, so it does not stay on screen as
			// the other animations' dialogs do.
			if (id == 35) {
				ani = LEDFrameAnimation.getAnimationById(this, id);
				mAnimationPlayerDialog = new LEDAnimationPlayerDialog(this, ani);
				mAnimationPlayerDialog.show();
				mAnimationPlayerDialog.hide();
			} else {
				ani = LEDFrameAnimation.getAnimationById(this, id);
				mAnimationPlayerDialog = new LEDAnimationPlayerDialog(this, ani);
				mAnimationPlayerDialog.show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (mTimerLock.isLock()) {
			return;
		}
		mTimerLock.setKeepLock(200);
		// Each accepted tap replaces mAnimationPlayerDialog with a new dialog; the previous one is
		// not closed here.
		switch (v.getId()) {

		case R.id.basicBtn:
			playAni(17);
			break;
		case R.id.leftBtn:
			playAni(18);
			break;
		case R.id.rightBtn:
			playAni(19);
			break;
		case R.id.stopBtn:
			playAni(35);
			break;

		}
	}

}
