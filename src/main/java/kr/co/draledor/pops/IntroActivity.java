/*
 * Splash screen that plays the intro drawable and then opens the main screen through
 * MainActivity.ACTION_MAIN. Each step is a message to mHandler. onCreate posts the display step,
 * or the end step when the activity is not the task root. playIntroAnimation starts the player,
 * and its end callback posts the launch step 800 ms later. When the animation view is missing, the
 * launch step is posted directly. A back press clears all pending steps, so the main screen is not
 * opened after the user leaves.
 */
package kr.co.draledor.pops;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import kr.co.draledor.pops.widget.IntroAnimationPlayer;

public final class IntroActivity extends Activity
        implements IntroAnimationPlayer.IntroAnimationPlayerStateListener {

    public static final String  TAG                         = "IntroActivity";
    private IntroAnimationPlayer mIntroAnimationPlayer = null;

    public static final int HANDLE_INTRO_STEP_START              = 0;
    public static final int HANDLE_INTRO_STEP_DISPLAY_ANIMATION  = 1;
    public static final int HANDLE_INTRO_STEP_CALL_NEXT_ACTIVTY = 2;
    public static final int HANDLE_INTRO_STEP_END                = 3;

    /**
     * Total play time, divided evenly over the drawables in playIntroAnimation.
     */
    public static final int INTRO_ANIMATION_DELAY = 800;
    public static final int INTRO_SHOW_LAST_SCREEN_DELAY = 800;

    /*
     ******************************************************************************
     * Activity interface
     ******************************************************************************
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When not the task root, the activity was started on top of an existing task, so it skips
        // the intro and only finishes.
        if (isTaskRoot()) {
            setContentView(R.layout.intro_activity);
            mHandler.sendEmptyMessage(HANDLE_INTRO_STEP_DISPLAY_ANIMATION);
        } else {
            // overlapping residual instance protection.
            mHandler.sendEmptyMessage(HANDLE_INTRO_STEP_END);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // A null token removes every pending message, including a delayed launch step, before the
        // end step is posted.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessage(HANDLE_INTRO_STEP_END);

        // Stops a player that is still running, so its end callback cannot schedule the launch
        // step again.
        if (mIntroAnimationPlayer != null && mIntroAnimationPlayer.isRunning()) {
            mIntroAnimationPlayer.stop();
        }

        mIntroAnimationPlayer = null;
    }

    @Override
    protected void onDestroy() {

        // Stops the player before the activity goes away, so no end callback arrives after
        // destruction.
        if (mIntroAnimationPlayer != null && mIntroAnimationPlayer.isRunning()) {
            mIntroAnimationPlayer.stop();
        }

        mIntroAnimationPlayer = null;

        super.onDestroy();
    }

    /*
     ******************************************************************************
     * Animation play
     ******************************************************************************
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case HANDLE_INTRO_STEP_DISPLAY_ANIMATION :
                    playIntroAnimation();
                break;

                case HANDLE_INTRO_STEP_CALL_NEXT_ACTIVTY:

                    // The isFinishing check keeps a launch step that was already queued from
                    // opening the main screen after back or finish.
                    if (!IntroActivity.this.isFinishing()) {
                        Intent intent = new Intent(MainActivity.ACTION_MAIN);
                        startActivity(intent);
                        IntroActivity.this.finish();
                    }

                break;

                case HANDLE_INTRO_STEP_END:
                    if (!IntroActivity.this.isFinishing()) {
                        IntroActivity.this.finish();
                    }
                break;
            }
        }
    };

    private void playIntroAnimation() {

        ImageView introAnimationView = (ImageView) findViewById(R.id.introAnimation);

        if (introAnimationView != null) {
            final int animationDrawerResArr[] = {R.drawable.pops_intro};

            // With one drawable, each frame gets the whole 800 ms (800 / 1).
            int playDuration = INTRO_ANIMATION_DELAY / animationDrawerResArr.length;

            mIntroAnimationPlayer =
                    new IntroAnimationPlayer(introAnimationView, true,
                            animationDrawerResArr, playDuration);
            mIntroAnimationPlayer.setOnIntroAnimationPlayerStateListener(this);
            mIntroAnimationPlayer.start();
        }
        else {
            // Without the view there is nothing to play, so the launch step follows after the same
            // 800 ms delay.
            mHandler.sendEmptyMessageDelayed(HANDLE_INTRO_STEP_CALL_NEXT_ACTIVTY,
                    INTRO_SHOW_LAST_SCREEN_DELAY);
        }
    }

    @Override
    public void onIntroAnimationStart(IntroAnimationPlayer player) {

    }

    @Override
    public void onIntroAnimationRepeat(IntroAnimationPlayer player) {

    }

    @Override
    public void onIntroAnimationEnd(IntroAnimationPlayer player) {
        // Waits 800 ms after the last frame so it stays on screen before the main activity is
        // started.
        mHandler.sendEmptyMessageDelayed(HANDLE_INTRO_STEP_CALL_NEXT_ACTIVTY,
                INTRO_SHOW_LAST_SCREEN_DELAY);
    }
}
