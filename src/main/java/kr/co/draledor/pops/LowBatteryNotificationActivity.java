/*
 * Full-screen notice that tells the user the battery is low, appears over the lock screen, and
 * closes on any touch or after 3.5 seconds. Only intents with ACTION_LOW_BATTERY_NOTIFICATION show
 * it; any other action finishes the activity. prepareScreen has to run before
 * showLowBatteryNoticeMessage, because it sets the layout and the view fields that method writes
 * to. A repeated intent to a live instance cancels the running timer and shows the message again,
 * which restarts the countdown.
 */
package kr.co.draledor.pops;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class LowBatteryNotificationActivity extends Activity {
    /*
     ******************************************************************************
     * UI variable
     ******************************************************************************
     */
    private ImageView mIcon = null;
    private TextView  mTitle = null;
    private TextView  mMessage = null;
    
    public static final String  TAG              = "LowBatteryNotificationActivity";
    private Timer  mTimer = null;

    /*
     ******************************************************************************
     * ACTION string resource
     ******************************************************************************
     */
    public static final String  ACTION_LOW_BATTERY_NOTIFICATION
                                = "kr.co.draledor.pops.action.LOW_BATTERY_NOTIFICATION";

    /*
     ******************************************************************************
     * Close delay time (ms)
     ******************************************************************************
     */
    private static final long   NOTICE_EXPIRED_TIME = 3500;


    /*
     ******************************************************************************
     * Activity interface
     ******************************************************************************
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any other action finishes at once without building the screen.
        if (getIntent().getAction().equals(ACTION_LOW_BATTERY_NOTIFICATION)) {
            // Runs inside onCreate because requestWindowFeature in prepareScreen must come before
            // setContentView.
            prepareScreen();

            // Posting defers filling the views and starting the timer until onCreate has returned.
            new Handler().post(new Runnable(){
                public void run(){
                    showLowBatteryNoticeMessage();
                }
            });
        }
        else {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Cancels the old countdown so two timers cannot run; the new message below starts a fresh
        // 3.5-second one.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        // Ignores new intents once the activity is already closing.
        if (!isFinishing()) {
            if (intent.getAction().equals(ACTION_LOW_BATTERY_NOTIFICATION)) {
                new Handler().post(new Runnable(){
                    public void run(){
                        showLowBatteryNoticeMessage();
                    }
                });
            }
            else {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    private void prepareScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.low_battery_notice_message);

        // Dismisses the keyguard, shows over the lock screen and turns the screen on, so the
        // notice is visible on a sleeping device.
        getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );

        mIcon = (ImageView) findViewById(R.id.icon);
        mTitle = (TextView) findViewById(R.id.title);
        mMessage = (TextView) findViewById(R.id.message);
    }

    
    /*
     ******************************************************************************
     * UI event
     ******************************************************************************
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch cancels the pending countdown and closes the notice at once.
        if (mTimer != null) {
            mTimer.cancel();
        }

        finish();
        // Returns true to consume the touch.
        return true;
    }
    
    /*
     ******************************************************************************
     * UI drawing
     ******************************************************************************
     */
    private void showLowBatteryNoticeMessage() {
        mIcon.setImageResource(R.drawable.notification_low_battery_icon);
        mTitle.setText(R.string.notice);
        mMessage.setText(R.string.low_battery_notification_message);
        
        // The countdown starts only after the text is set, so the full 3.5 seconds count from when
        // the message appears.
        startFinishTimer();
    }
    

    
    private void startFinishTimer() {

        /*
         * timer has no recycle on loop
         */
        mTimer = new Timer();
        // The task runs once on the Timer's background thread after NOTICE_EXPIRED_TIME ms; the
        // isFinishing check skips a second finish if a touch already closed the notice.
        mTimer.schedule(new TimerTask() {
            
            @Override
            public void run() {
                if(!isFinishing()) {
                    finish();
                }
            }
            
        }, NOTICE_EXPIRED_TIME);
    }
}
