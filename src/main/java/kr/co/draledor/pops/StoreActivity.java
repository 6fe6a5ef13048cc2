/*
 * Shows a grid of store-sign image buttons and plays a fixed LED frame animation for each one in a
 * player dialog. onCreate makes this activity the click listener of every button. onClick maps the
 * clicked view id to an animation id. playAni loads that animation with
 * LEDFrameAnimation.getAnimationById and opens a new LEDAnimationPlayerDialog for it. One
 * TimerLock, shared by all buttons, throttles clicks so that quick taps on one or several buttons
 * don't each start a dialog.
 */
package kr.co.draledor.pops;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import kr.co.draledor.pops.contents.LEDFrameAnimation;
import kr.co.draledor.pops.util.TimerLock;
import kr.co.draledor.pops.widget.LEDAnimationPlayerDialog;

public class StoreActivity extends Activity implements View.OnClickListener {

    public static final String ACTION_STORE = "kr.co.draledor.pops.action.STORE";

    /**
     * Holds the most recently created player dialog; each playAni call replaces it with a new one.
     */
    private LEDAnimationPlayerDialog mAnimationPlayerDialog;

    private ImageButton storeledoffBtn;
    private ImageButton storeopenBtn;
    private ImageButton storebigsaleBtn;
    private ImageButton store30offBtn;
    private ImageButton store50offBtn;
    private ImageButton store70offBtn;
    private ImageButton sotredaebaksaleBtn;
    private ImageButton storewelcomeBtn;
    private ImageButton storeholidayBtn;
    private ImageButton storekingBtn;
    private ImageButton storecustomBtn;
    private ImageButton storeoutBtn;
    private ImageButton storekindbongsaBtn;

    /**
     * One lock for all buttons; onClick checks and sets it before it dispatches any click.
     */
    private TimerLock mTimerLock = new TimerLock();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store);

        storeledoffBtn = (ImageButton) findViewById(R.id.storeledoffBtn);
        storeledoffBtn.setOnClickListener(this);

        store30offBtn = (ImageButton) findViewById(R.id.store30offBtn);
        store30offBtn.setOnClickListener(this);

        store50offBtn = (ImageButton) findViewById(R.id.store50offBtn);
        store50offBtn.setOnClickListener(this);

        store70offBtn = (ImageButton) findViewById(R.id.store70offBtn);
        store70offBtn.setOnClickListener(this);

        storebigsaleBtn = (ImageButton) findViewById(R.id.storebigsaleBtn);
        storebigsaleBtn.setOnClickListener(this);

        // The field storecustomBtn is bound to the view id sotorecustomBtn, and onClick matches
        // that same id for it.
        storecustomBtn = (ImageButton) findViewById(R.id.sotorecustomBtn);
        storecustomBtn.setOnClickListener(this);

        // Likewise sotredaebaksaleBtn is bound to the id storedaebaksaleBtn; onClick switches on
        // the view id, not on the field.
        sotredaebaksaleBtn = (ImageButton) findViewById(R.id.storedaebaksaleBtn);
        sotredaebaksaleBtn.setOnClickListener(this);

        storeholidayBtn = (ImageButton) findViewById(R.id.storeholidayBtn);
        storeholidayBtn.setOnClickListener(this);

        storekingBtn = (ImageButton) findViewById(R.id.storekingBtn);
        storekingBtn.setOnClickListener(this);

        storeopenBtn = (ImageButton) findViewById(R.id.storeopenBtn);
        storeopenBtn.setOnClickListener(this);

        storeoutBtn = (ImageButton) findViewById(R.id.storeoutBtn);
        storeoutBtn.setOnClickListener(this);

        storewelcomeBtn = (ImageButton) findViewById(R.id.storewelcomeBtn);
        storewelcomeBtn.setOnClickListener(this);

        storekindbongsaBtn = (ImageButton) findViewById(R.id.storekindbongsabtn);
        storekindbongsaBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // A click is handled only while the lock is not held. The lock is then set with 200L
        // before the switch, so any tap that arrives while it is still held is dropped rather than
        // queued.
        if(!mTimerLock.isLock()) {
            mTimerLock.setKeepLock(200L);
            // Each case passes a fixed animation id to playAni. The ids don't follow the order of
            // the buttons, so only these case labels define the mapping. Unknown view ids reach
            // default and do nothing.
            switch (v.getId()) {
                case R.id.storeledoffBtn:
                    playAni(35);
                    break;
                case R.id.storeopenBtn:
                    playAni(36);
                    break;
                case R.id.storebigsaleBtn:
                    playAni(34);
                    break;
                case R.id.store30offBtn:
                    playAni(1);
                    break;
                case R.id.store50offBtn:
                    playAni(12);
                    break;
                case R.id.store70offBtn:
                    playAni(23);
                    break;
                case R.id.storedaebaksaleBtn:
                    playAni(39);
                    break;
                case R.id.storewelcomeBtn:
                    playAni(2);
                    break;
                case R.id.storeholidayBtn:
                    playAni(38);
                    break;
                case R.id.storekingBtn:
                    playAni(40);
                    break;
                case R.id.sotorecustomBtn:
                    playAni(37);
                    break;
                case R.id.storeoutBtn:
                    playAni(3);
                    break;
                case R.id.storekindbongsabtn:
                    playAni(4);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Loads the animation for the given id and shows it in a new dialog, overwriting
     * mAnimationPlayerDialog; -1 is treated as no animation and ignored.
     */
    private void playAni(long id){
        if (id != -1) {
            // For id 35, the led-off button's id, the dialog is created, shown and then hidden
            // straight away, so it does not stay on screen as it does for every other id.
            if(id == 35){
                LEDFrameAnimation ani = LEDFrameAnimation.getAnimationById(this, id);
                mAnimationPlayerDialog = new LEDAnimationPlayerDialog(this, ani);
                mAnimationPlayerDialog.show();
                mAnimationPlayerDialog.hide();
            }else{
                LEDFrameAnimation ani = LEDFrameAnimation.getAnimationById(this, id);
                mAnimationPlayerDialog = new LEDAnimationPlayerDialog(this, ani);
                mAnimationPlayerDialog.show();
            }
        }
    }
}
