/*
 * Shows a grid of driving message buttons. Each tap plays one stored LED frame animation, picked
 * by a fixed id, in a player dialog; the GPS button instead opens another screen by its action
 * string. mTimerLock drops taps that arrive while it is held, so a burst of taps runs only one
 * action. Animation 35 is shown and then hidden at once, while every other animation stays on
 * screen in its dialog.
 */
package kr.co.draledor.pops;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import kr.co.draledor.pops.contents.LEDFrameAnimation;
import kr.co.draledor.pops.util.TimerLock;
import kr.co.draledor.pops.widget.LEDAnimationPlayerDialog;

public class DrivingActivity extends Activity implements View.OnClickListener {
    public static final String ACTION_DRIVING = "kr.co.draledor.pops.action.DRIVING";
    private ImageButton drivingledoffBtn;
    private ImageButton drivinguturnBtn;
    private ImageButton drivinggpsBtn;
    private ImageButton drivingthankyouBtn;
    private ImageButton drivingemergencyBtn;
    private ImageButton drivingsorryBtn;
    private ImageButton drivingmisoBtn;
    private ImageButton drivingangryBtn; 
    private ImageButton drivingttBtn;
    private ImageButton drivingbreakdownBtn;
    private ImageButton drivingbabyincarBtn;
    private ImageButton drivingbeginnerBtn;
    private ImageButton drivingmannerBtn;
    
    
    private TimerLock mTimerLock = new TimerLock();
    
    /**
     * Last dialog opened; each playAni call replaces it with a new one.
     */
    private LEDAnimationPlayerDialog mAnimationPlayerDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driving);
        
        drivingledoffBtn = (ImageButton) findViewById(R.id.drivingledoffBtn);
        drivingledoffBtn.setOnClickListener(this);
        
        drivinguturnBtn = (ImageButton) findViewById(R.id.drivinguturnBtn);
        drivinguturnBtn.setOnClickListener(this);
        
        drivinggpsBtn = (ImageButton) findViewById(R.id.drivinggpsBtn);
        drivinggpsBtn.setOnClickListener(this);
        
        drivingthankyouBtn = (ImageButton) findViewById(R.id.drivingthankyouBtn);
        drivingthankyouBtn.setOnClickListener(this);
        drivingemergencyBtn = (ImageButton) findViewById(R.id.drivingemergencyBtn);
        drivingemergencyBtn.setOnClickListener(this);
     
        drivingsorryBtn = (ImageButton) findViewById(R.id.drivingsorryBtn);
        drivingsorryBtn.setOnClickListener(this);
        drivingmisoBtn = (ImageButton) findViewById(R.id.drivingmisoBtn);
        drivingmisoBtn.setOnClickListener(this);
        
        drivingangryBtn = (ImageButton) findViewById(R.id.drivingangryBtn);
        drivingangryBtn.setOnClickListener(this);
        drivingttBtn = (ImageButton) findViewById(R.id.drivingttBtn);
        drivingttBtn.setOnClickListener(this);
        
        
        drivingbreakdownBtn = (ImageButton) findViewById(R.id.drivingbreakdownBtn);
        drivingbreakdownBtn.setOnClickListener(this);
        drivingbabyincarBtn = (ImageButton) findViewById(R.id.drivingbabyincarBtn);
        drivingbabyincarBtn.setOnClickListener(this);
        
        drivingbeginnerBtn = (ImageButton) findViewById(R.id.drivingbeginnerBtn);
        drivingbeginnerBtn.setOnClickListener(this);
        drivingmannerBtn = (ImageButton) findViewById(R.id.drivingmannerBtn);
        drivingmannerBtn.setOnClickListener(this);

        
    }
    @Override
    public void onClick(View v) {
        
        // A tap is ignored while the lock is held. An accepted tap locks it again through
        // setKeepLock(200) before acting, so taps in quick succession run only one action.
        if (mTimerLock.isLock()) {
            return;
        }
        
        mTimerLock.setKeepLock(200);
        
        // Each button maps to one fixed animation id; for example the U-turn button plays
        // animation 13 and the thank-you button plays animation 7. Any other view does nothing.
        switch (v.getId()) {
            // The LED-off button plays animation 35, the one playAni hides right after showing it.
            case R.id.drivingledoffBtn: {
                playAni(35);
                break;
            }
            case R.id.drivinguturnBtn: {
                playAni(13);
                break;
            }
            case R.id.drivinggpsBtn: {
            	// Opens the GPS screen by its action string instead of playing an animation.
            	Intent intent = new Intent("kr.co.draledor.pops.action.GPS");
            	startActivity(intent);
                break;
            }
            case R.id.drivingthankyouBtn: {
                playAni(7);
                break;
            }
            case R.id.drivingemergencyBtn: {
                playAni(15);
                break;
            }
            case R.id.drivingsorryBtn: {
            	playAni(11);
                break;
            }
            case R.id.drivingmisoBtn: {
            	playAni(9);
                break;
            }
            case R.id.drivingangryBtn: {
            	playAni(10);
                break;
            }
            case R.id.drivingttBtn: {
            	playAni(8);
                break;
            }
            case R.id.drivingbreakdownBtn: {
            	playAni(14);
                break;
            }
            case R.id.drivingbabyincarBtn: {
            	playAni(5);
                break;
            }
            case R.id.drivingbeginnerBtn: {
            	playAni(16);
                break;
            }
            case R.id.drivingmannerBtn: {
            	playAni(6);
                break;
            }
            default:
                break;
        }
    }
    /**
     * An id of -1 plays nothing. Each call builds a new dialog from the animation loaded by that
     * id and stores it in mAnimationPlayerDialog, replacing the reference to the previous one.
     */
    private void playAni(long id){
        
        if(id != -1){
            LEDFrameAnimation ani = LEDFrameAnimation.getAnimationById(this, id);

            
            // For id 35 the dialog is hidden right after show, so it does not stay on screen;
            // every other id leaves its dialog visible.
            if(id==35){
            	  mAnimationPlayerDialog = new LEDAnimationPlayerDialog(this, ani);
                  mAnimationPlayerDialog.show();
                  mAnimationPlayerDialog.hide();
            	
            }else{
            	mAnimationPlayerDialog = new LEDAnimationPlayerDialog(this, ani);
                mAnimationPlayerDialog.show();
                
            }
          
        }
        
        
      }

}
