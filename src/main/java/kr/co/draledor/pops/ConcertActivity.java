/*
 * Shows a set of image buttons that each play one stored LED frame animation. onCreate makes this
 * activity the click listener of every button. onClick drops clicks while the timer lock is held;
 * otherwise it re-arms the lock and maps the clicked view id to a fixed animation id. playAni
 * loads that animation and opens a new player dialog for it, keeping the dialog in
 * mAnimationPlayerDialog.
 */
package kr.co.draledor.pops;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import kr.co.draledor.pops.contents.LEDFrameAnimation;
import kr.co.draledor.pops.util.TimerLock;
import kr.co.draledor.pops.widget.LEDAnimationPlayerDialog;

public class ConcertActivity extends Activity implements View.OnClickListener
{
	public final static String ACTION_CONCERT = "kr.co.draledor.pops.action.CONCERT";
    
    /**
     * Debounces taps: onClick checks isLock before doing anything and calls setKeepLock(200) for
     * each click it accepts.
     */
    private TimerLock				mTimerLock = new TimerLock();
    
    /**
     * Holds the dialog for the most recently played animation; each playAni call replaces it with
     * a new instance.
     */
    private LEDAnimationPlayerDialog mAnimationPlayerDialog;
    
    private ImageButton	 	concertledoffBtn;
    private ImageButton 	concertiloveyouBtn;
    private ImageButton 	concertniceBtn;
    private ImageButton		concertgoodBtn;
    private ImageButton		concertiloveyoukoreanBtn;
    private ImageButton		concertzzangBtn;
    private ImageButton		concertbaksuBtn;
    private ImageButton		concertgamdongBtn;
    private ImageButton		concertfantasticBtn;
    private ImageButton		concertdaebakBtn;
    private ImageButton		concertjalhandaBtn;
    private ImageButton		concertchoigoBtn;
    
    private ImageButton		concertemoticonloveBtn;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, because every findViewById below looks up a button inside
		// it.
		setContentView(R.layout.activity_concert);
		
        // Each button gets this activity as its listener, so every tap reaches onClick, where
        // buttons are told apart by view id.
        concertledoffBtn = (ImageButton) findViewById(R.id.concertledoffBtn);
        concertledoffBtn.setOnClickListener(this);
        concertiloveyouBtn = (ImageButton) findViewById(R.id.concertiloveyouBtn);
        concertiloveyouBtn.setOnClickListener(this);
        concertniceBtn =(ImageButton) findViewById(R.id.concertniceBtn);
        concertniceBtn.setOnClickListener(this);
        concertgoodBtn =(ImageButton) findViewById(R.id.concertgoodBtn);
        concertgoodBtn.setOnClickListener(this);
        concertiloveyoukoreanBtn =(ImageButton) findViewById(R.id.concertiloveyoukoreanBtn);
        concertiloveyoukoreanBtn.setOnClickListener(this);
        concertzzangBtn =(ImageButton) findViewById(R.id.concertzzangBtn);
        concertzzangBtn.setOnClickListener(this);
        concertbaksuBtn =(ImageButton) findViewById(R.id.concertbaksuBtn);
        concertbaksuBtn.setOnClickListener(this);
        concertgamdongBtn =(ImageButton) findViewById(R.id.concertgamdongBtn);
        concertgamdongBtn.setOnClickListener(this);
        concertfantasticBtn =(ImageButton) findViewById(R.id.concertfantasticBtn);
        concertfantasticBtn.setOnClickListener(this);
        concertdaebakBtn =(ImageButton) findViewById(R.id.concertdaebakBtn);
        concertdaebakBtn.setOnClickListener(this);
        concertjalhandaBtn =(ImageButton) findViewById(R.id.concertjalhandaBtn);
        concertjalhandaBtn.setOnClickListener(this);
        concertchoigoBtn =(ImageButton) findViewById(R.id.concertchoigoBtn);
        concertchoigoBtn.setOnClickListener(this);
        // This id ends in lowercase "btn", and the matching case in onClick uses the same
        // spelling.
        concertemoticonloveBtn =(ImageButton) findViewById(R.id.concertemoticonlovebtn);
        concertemoticonloveBtn.setOnClickListener(this);
        
	}

    @Override
    public void onClick(View view)
    {
        // A click that arrives while the lock is still held is ignored, and no animation starts.
        if (!mTimerLock.isLock())
        {
            // The lock is armed before the switch, so a click on a view not listed below still
            // starts a lock window of 200.
            mTimerLock.setKeepLock(200);

            // Maps each button id to a fixed animation id for playAni; for example, a tap on
            // concertniceBtn plays animation 26.
            switch (view.getId())
            {
            case R.id.concertledoffBtn:
            	playAni(35);
                break;

            case R.id.concertiloveyouBtn:
            	playAni(21);
                break;

            case R.id.concertniceBtn:
            	playAni(26);
                break;

            case R.id.concertgoodBtn:
            	playAni(20);
                break;
                
            case R.id.concertiloveyoukoreanBtn:
            	playAni(28);
                break;

            case R.id.concertzzangBtn:
            	playAni(31);
                break;

            case R.id.concertbaksuBtn:
            	playAni(27);
                break;
                
            case R.id.concertgamdongBtn:
            	playAni(24);
                break;
                
            case R.id.concertfantasticBtn:
            	playAni(22);
                break;
                
            case R.id.concertdaebakBtn:
            	playAni(25);
                break;
                
            case R.id.concertjalhandaBtn:
            	playAni(30);
                break;
                
            case R.id.concertchoigoBtn:
            	playAni(32);
                break;
            
            case R.id.concertemoticonlovebtn:
            	playAni(29);
                break;
                
            default:
                break;
            }
        }
    }
	

    /**
     * Looks up the animation with LEDFrameAnimation.getAnimationById and hands it to a fresh
     * LEDAnimationPlayerDialog; an id of -1 does nothing.
     */
    private void playAni(long aniData)
    {
        if (aniData != -1)
        {
            LEDFrameAnimation anim = null;
            
            // Id 35, which the LED-off button sends, has its dialog shown and then hidden at once,
            // so no player stays on screen; for every other id the dialog stays showing.
            if(aniData == 35)
            {
            	anim = LEDFrameAnimation.getAnimationById(this, aniData);

	            mAnimationPlayerDialog = new LEDAnimationPlayerDialog(this, anim);
	            mAnimationPlayerDialog.show();
	            mAnimationPlayerDialog.hide();
            }
            else
            {
            	anim = LEDFrameAnimation.getAnimationById(this, aniData);

	            mAnimationPlayerDialog = new LEDAnimationPlayerDialog(this, anim);
	            mAnimationPlayerDialog.show();
            }
        }
    }
}
