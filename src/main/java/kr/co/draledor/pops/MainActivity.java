/*
 * Home screen with six image buttons, each launching a feature screen by its intent action string.
 * A TimerLock set for 200 after each accepted click makes later taps wait until isLock() clears.
 * Back must be pressed twice within 2 seconds: the first press shows a toast, and a delayed
 * handler message resets the flag. onCreate registers a broadcast receiver that onDestroy
 * unregisters. On first run, onCreate also imports the bundled animation and frame JSON assets
 * under preload/ through SaveTask and records that in Setting.
 */
package kr.co.draledor.pops;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

import kr.co.draledor.pops.contents.LEDFrame;
import kr.co.draledor.pops.contents.LEDFrameAnimation;
import kr.co.draledor.pops.setting.Setting;
import kr.co.draledor.pops.util.TimerLock;

public final class MainActivity extends Activity implements OnClickListener {

    /*
     ******************************************************************************
     * TAG (for debug)
     ******************************************************************************
     */
    public static final String  TAG = "MainActivity";

    /*
     ******************************************************************************
     * Handler message what
     ******************************************************************************
     */
    private static final int HANDLE_MESSAGE_APP_QUIT_RESET_FLAG = 1;

    /*
     ******************************************************************************
     * Timer lock
     ******************************************************************************
     */
    private TimerLock mTimerLock = new TimerLock();

    /*
     ******************************************************************************
     * Application quit mode (Process the repeated ON BACK KEY)
     ******************************************************************************
     */
    private boolean  mIsAppQuit         = false;

    /*
     ******************************************************************************
     * ACTION string resource
     ******************************************************************************
     */
    public static final String  ACTION_MAIN
                                    = "kr.co.draledor.pops.action.MAIN";



    /*
     ******************************************************************************
     * UI variable
     ******************************************************************************
     */
    private  ImageButton mBtnPicture;
    private  ImageButton mBtnText;
    private  ImageButton mBtnEqualizer;
    private  ImageButton mBtnQuick;
    private  ImageButton mBtnSeries;
    private  ImageButton mBtnSetting;

    /**
     * Registered once in onCreate and unregistered in onDestroy, so the pair stays balanced for
     * each instance.
     */
    BroadcastReceiver myReceiver = new Broadcast();

    /*
     ******************************************************************************
     * Call application quit to be displayed through the main process teams. (on back key)
     ******************************************************************************
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HANDLE_MESSAGE_APP_QUIT_RESET_FLAG:
                // Clears the quit flag 2 seconds after the first back press, so a later single
                // press warns again instead of quitting.
                mIsAppQuit = false;
                break;
            }
        }
    };

    /*
     ******************************************************************************
     * Activity override method
     ******************************************************************************
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);
        
        // Buttons are looked up after setContentView; findViewById before it would return null.
        setupLayout();
        BroadCast_Receiver_Regist();
		checkPreloadData();
        
    }

    private void BroadCast_Receiver_Regist(){
    	
    	// Listens for screen on/off, boot completed and SMS received actions while this activity
    	// exists.
    	IntentFilter intentFilter = new IntentFilter("android.intent.action.SCREEN_ON");
    	intentFilter.addAction("android.intent.action.SCREEN_OFF");
    	
    	intentFilter.addAction("android.intent.action.BOOT_COMPLETED");
    	intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
    	
    	registerReceiver(myReceiver, intentFilter);
    	

    }
    
	
	
    private void setupLayout() {
        mBtnPicture = (ImageButton) findViewById(R.id.btnPicture);
        mBtnPicture.setOnClickListener(this);
        
        mBtnText = (ImageButton) findViewById(R.id.btnText);
        mBtnText.setOnClickListener(this);
        
        mBtnEqualizer = (ImageButton) findViewById(R.id.btnEqualizer);
        mBtnEqualizer.setOnClickListener(this);
        
        mBtnQuick = (ImageButton) findViewById(R.id.btnQuick);
        mBtnQuick.setOnClickListener(this);
        
        mBtnSeries = (ImageButton) findViewById(R.id.btnSeries);
        mBtnSeries.setOnClickListener(this);
        
        mBtnSetting = (ImageButton) findViewById(R.id.btnSetting);
        mBtnSetting.setOnClickListener(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Called on both resume and pause, so the click lock from a button that left this screen
        // does not carry over when the user returns.
        mTimerLock.unLock();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mTimerLock.unLock();
    }

    @Override
    public void onBackPressed() {
        // Example: a press at 0 s shows the toast, and a second press at 1.5 s finishes; a second
        // press at 2.5 s comes after the reset and shows the toast again.
        if (!mIsAppQuit) {
            mIsAppQuit = true;
            Toast.makeText(this, R.string.back_pressd_quit_message, Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessageDelayed(HANDLE_MESSAGE_APP_QUIT_RESET_FLAG, 2000);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(myReceiver);
    }
    
    
    /*
     ******************************************************************************
     * UI transform
     ******************************************************************************
     */
    @Override
    public void onClick(View v) {
        // Only one click is handled while the lock holds; setKeepLock(200L) is called before the
        // activity starts so a quick second tap is ignored.
        if (!mTimerLock.isLock()) {

            mTimerLock.setKeepLock(200L);

            Intent intent = null;
            
            // Each button maps to one action string; an id that matches no case starts nothing.
            switch (v.getId()) {
                case R.id.btnPicture:
                    intent = new Intent("kr.co.draledor.pops.action.ANIMATION_EDIT");
                    startActivity(intent);
                    break;
                case R.id.btnText:
                    intent = new Intent("kr.co.draledor.pops.action.TEXT_ANIMATION");
                    startActivity(intent);
                    break;
                case R.id.btnEqualizer:
                    intent = new Intent("kr.co.draledor.pops.action.SOUND_VISUALIZER");
                    startActivity(intent);
                    break;
                case R.id.btnQuick:
                    intent = new Intent("kr.co.draledor.pops.action.ANIMATION_LIST");
                    startActivity(intent);
                    break;
                case R.id.btnSeries:
                	intent = new Intent("kr.co.draledor.pops.action.FUN");
                    startActivity(intent);
                    break;
                case R.id.btnSetting:
                    intent = new Intent("kr.co.draledor.pops.action.SETTING");
                    startActivity(intent);
                    break;
            }
        }
    }

	private void checkPreloadData() {
		Setting settingManager = new Setting(this);

		boolean needPreload = false;
		// The preload flag in Setting makes the asset import run only until it has once completed.
		if (!settingManager.getPreloadDone()) {
			needPreload = true;
		}

		if (needPreload) {
			AssetManager assetMgr = getAssets();
			try {
				String ani = "preload/ani";

				// Each file in preload/ani is parsed as an animation; a null parse result is
				// skipped and the loop goes on.
				for (String filename : assetMgr.list(ani)) {
					InputStream inputStream = assetMgr.open(ani + "/" + filename);
					LEDFrameAnimation obj = LEDFrameAnimation.parseJson(inputStream);
                    if (obj != null) {
                        // Saving goes through AnimationEditActivity.SaveTask, one task per parsed
                        // object.
                        new AnimationEditActivity.SaveTask(this, true).execute(obj);
                    }
				}

				String frame = "preload/frame";

				// Same loop for single frames in preload/frame.
				for (String filename : assetMgr.list(frame)) {
					InputStream inputStream = assetMgr.open(frame + "/" + filename);
					LEDFrame obj = LEDFrame.parseJson(inputStream);
                    if (obj != null) {
                        new AnimationEditActivity.SaveTask(this, true).execute(obj);
                    }
				}
				
				// Reached only when both loops finish without an IOException; after an exception
				// the flag stays false and the next launch runs the whole import again.
				settingManager.setPreloadDone(true);

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
    
}
