/*
 * Runs a two-dice game on the LED panel. The push button starts a one-second tick on mHandler1.
 * The first tick shows a rolling frame animation in a dialog. The fourth tick closes the dialog,
 * rolls two dice, plays a sound picked by the sum, and sends the sum with its label to the panel
 * as a text animation. Panel text is built from clones of mTextAnimation, so the brightness chosen
 * in the picker carries into every message. Each new POPSServiceEvent first stops the one before
 * it, and the single static MediaPlayer is stopped and released before a new one is made.
 */
package kr.co.draledor.pops;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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

public class DiceActivity extends Activity {
    public static final String ACTION_DICE = "kr.co.draledor.pops.action.DICE";
    
    /**
     * Template for every panel message. Only its brightness is changed here;
     * playTextAnimationDisplay sets text on clones, so the template itself never holds message
     * text.
     */
    private LEDTextAnimation mTextAnimation;


    private ImageButton pushBtn;

    private TimerLock mTimerLock = new TimerLock();
    private Button mDiceTipBtn;

    private Button mBtnBrightness;
    private EditText mInputAnimationText;
    private POPSServiceEvent mServiceEvent;
    private Handler mHandler = new Handler();
    private String AniText=null;
    /**
     * Faces of the two dice, each 1 to 6, and their sum, 2 to 12; for example 3 and 4 give 7.
     */
    private int ran;
    private int ran2;
    private int ransum;
    /**
     * Static, so one player is shared by every instance of this screen; null means no player is
     * held.
     */
    private static MediaPlayer audio_play; 
    private LEDAnimationPlayerDialog mAnimationPlayerDialog;
    private UpdateDisplayingRunnable mUpdateDisplayingRunnable = new UpdateDisplayingRunnable();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dice);

        mTextAnimation = new LEDTextAnimation(LEDDeviceDefaultProfile.LED_PANEL_WIDTH, LEDDeviceDefaultProfile.LED_PANEL_HEIGHT);
        

        pushBtn = (ImageButton) findViewById(R.id.pushBtn);
        pushBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Only stops a sound left over from the last roll; mp3play releases that player
				// when the next sound starts.
				if(audio_play!=null){
					audio_play.stop();
				}
				
				// Each press sends one tick at once. A press during a roll moves value1 on by one
				// more and restarts the one-second delay.
				mHandler1.sendEmptyMessage(0);
			}
		});

        mBtnBrightness = (Button) findViewById(R.id.btnBrightness);
        mBtnBrightness.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSelectTextBrightneesPickerDialog();
            }
        });

        mDiceTipBtn = (Button) findViewById(R.id.dicetipBtn);
        mDiceTipBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DicegameguideActivity.ACTION_DICEGAMEGUIDE);
                startActivity(intent);

            }
        });

    }
    
    /**
     * Ticks counted since the current roll started; set back to 0 when the roll ends.
     */
    int value1=0;
    // Ticks once a second while a roll is running and drives the roll sequence.
    Handler mHandler1 =new Handler(){
    	public void handleMessage(Message msg) {
    		value1++;
    		
    		// Any queued tick is dropped, and the next one is queued before
    		// Display_DefaultAnimation runs. That way the removeMessages at the end of a roll
    		// cancels this very tick and the loop stops; if the tick were queued after the call,
    		// the loop would keep running.
    		mHandler1.removeMessages(0);
    		mHandler1.sendEmptyMessageDelayed(0, 1000);
    		
    		Display_DefaultAnimation(value1);
    		
    	};
    };
    
    /**
     * True while no roll is running. playAni sets it false when the rolling dialog opens, and the
     * roll sets it back once it has finished.
     */
    boolean isFirst=true;
    /**
     * Tick 1 opens the rolling animation, ticks 2 and 3 do nothing, and tick 4 (val > 3) finishes
     * the roll, about three seconds after the press.
     */
    public void Display_DefaultAnimation(int val) {
    	
    	
		Random rnd = new Random();
		Random rndseed = new Random();
		
		if(val==1){
			playAni(33);
		}
		
		

		if(!isFirst){
			
			if(val > 3){
				mAnimationPlayerDialog.dismiss();
				
				
				// nextInt(6) gives 0 to 5, so adding 1 makes a die face from 1 to 6.
				ran = rnd.nextInt(6) + 1;
				ran2 = rnd.nextInt(6) + 1;
				ransum = ran + ran2;

				// Sums 2, 7, 8, 9 and 12 get their own sound and a word after the number; for
				// example 3 + 4 plays sound 7 and shows "7 Add ". Any other sum, such as 5, plays
				// sound 1 and shows just "5".
				AniText = String.valueOf(ransum);

				if (ransum == 7) {
					mp3play(7);
					AniText += " Add ";

				} else if (ransum == 8) {
					mp3play(8);
					AniText += " Half";

				} else if (ransum == 9) {
					mp3play(9);
					AniText += " All";

				} else if (ransum == 2) {
					mp3play(2);
					AniText += " You";

				} else if (ransum == 12) {
					mp3play(12);
					AniText += " Back";

				} else {
					mp3play(1);
									
				}
				
				playTextAnimationDisplay(AniText);
				
				// Cancels the tick queued just before this call and resets the state, so the next
				// press starts a fresh roll from tick 1.
				mHandler1.removeMessages(0);
				
				isFirst=true;
				
				value1=0;
			}
		}
    }

    

    /**
     * Opens the picker at the current brightness. If it is dismissed without a cancel, the new
     * value is stored in mTextAnimation and UpdateDisplayingRunnable is posted, so the panel shows
     * a sample text at that brightness straight away.
     */
    private void showSelectTextBrightneesPickerDialog() {
        int textBrightness = mTextAnimation.getPlaybackTextBrightness();

        final LEDTextBrightnessPicker textBrightnessPicker = new LEDTextBrightnessPicker(this, textBrightness);
        textBrightnessPicker.setOnDismissListener(new LEDTextBrightnessPicker.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!textBrightnessPicker.isCanceled()) {
                    mTextAnimation.setPlaybackTextBrightness(textBrightnessPicker.getTextBrightness());

                    mHandler.post(mUpdateDisplayingRunnable);
                }
            }
        });

        textBrightnessPicker.show();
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

        // A roll still running ends with the screen: its pending ticks, the rolling dialog and the
        // sound go with it.
        mHandler1.removeMessages(0);
        // Null when no roll has been started on this screen.
        if (mAnimationPlayerDialog != null) {
            mAnimationPlayerDialog.dismiss();
        }
        mp3stop();
    }

    /**
     * Sends a fixed sample text so a brightness change can be seen; any exception is printed
     * rather than thrown on the main thread.
     */
    class UpdateDisplayingRunnable implements Runnable {

        @Override
        public void run() {
            try {
                playTextAnimationDisplay("Bright UPDATE");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Works on a clone so the template's brightness is kept while the text is set; if there is no
     * template or cloning fails, a new default animation is used. Text wider than the panel in the
     * default font scrolls left, and shorter text uses a transition. When the animation has no
     * frames, nothing is sent and no toast is shown.
     */
    private void playTextAnimationDisplay(String text) {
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

        if (font.getMeasureTextWidth(textAnimation.getText()) > textAnimation.getWidth()) {
            textAnimation.setPlaybackPattern(LEDAnimation.PLAYBACK_PATTERN_SCROLL_LEFT);

        } else {
            textAnimation.setPlaybackPattern(LEDAnimation.PLAYBACK_PATTERN_TRANSITION);
        }

        if (textAnimation.getFrameCount() > 0) {
        	Toast.makeText(DiceActivity.this, text, Toast.LENGTH_SHORT).show();
     
            sendStartAnimationServiceEvent(textAnimation, POPSServiceEvent.EVENT_STATE_WAIT);
        }
    }

    /**
     * Any previous event is first sent again with a stop state, so the device plays one text at a
     * time. The new event carries raw device data built from the animation and starts in the given
     * state.
     */
    private void sendStartAnimationServiceEvent(LEDAnimation animation, int eventState) {
        if (mServiceEvent != null) {
            sendStopAnimationServiceEvent();
        }

        mServiceEvent = new POPSServiceEvent(POPSServiceEvent.EVENT_TYPE_PLAY_ANI, eventState);
        mServiceEvent.setEventDataList(POPSServiceEvent.EVENT_DATA_TYPE_ANIMATION, POPSServiceEvent
                .buildDeviceMessageRawDataList(POPSServiceEvent.EVENT_TYPE_PLAY_ANI, animation));
        mServiceEvent.sendEvent(DiceActivity.this);
    }

    /**
     * Clears mServiceEvent even when it was already null, so the next start sends no stop.
     */
    private void sendStopAnimationServiceEvent() {
        if (mServiceEvent != null) {
            mServiceEvent.setEventState(POPSServiceEvent.EVENT_STATE_STOP);
            mServiceEvent.sendEvent(DiceActivity.this);
        }

        mServiceEvent = null;
    }
    
    
	/**
	 * mp3stop first releases any earlier player. Codes 0, 1, 2, 7, 8, 9 and 12 each pick one raw
	 * sound through MediaPlayer.create; the roll passes its sum, or 1.
	 */
	public void mp3play(int issuccess){
		
		mp3stop();
		
		audio_play=new MediaPlayer();
		
		if(issuccess==0){
			
			audio_play=MediaPlayer.create(DiceActivity.this,R.drawable.missionstart);
			
		}else if( issuccess==1){
			
			audio_play=MediaPlayer.create(DiceActivity.this, R.drawable.missionsuccess);
			
		}else if(issuccess==7){
			
			audio_play=MediaPlayer.create(DiceActivity.this, R.drawable.mission7);
			
		}else if(issuccess==8){
			
			audio_play=MediaPlayer.create(DiceActivity.this, R.drawable.mission8);
			
		}else if(issuccess==9){
			
			audio_play=MediaPlayer.create(DiceActivity.this, R.drawable.mission9);
			
		}else if(issuccess==2){
			
			audio_play=MediaPlayer.create(DiceActivity.this, R.drawable.mission2);
			
		}else if(issuccess==12){
			
			audio_play=MediaPlayer.create(DiceActivity.this, R.drawable.mission12);
			
		}
		
		audio_play.start();	
		
	}

		/**
		 * Stops and releases the shared player and sets it to null, so a second call, or the null
		 * check in the push handler, does nothing.
		 */
		public void mp3stop(){
		
		 
		  if(audio_play != null) { 
		  
			  audio_play.stop();
			  audio_play.release();
			  audio_play=null;
		  
		  } 
		}
		
		/**
		 * An id of -1 shows nothing. Otherwise the method loads the frame animation with that id
		 * and shows it in a new dialog kept in mAnimationPlayerDialog, so the roll and onDestroy
		 * can dismiss it. It then marks a roll as running.
		 */
		private void playAni(long id){
		    if(id != -1){
		      LEDFrameAnimation ani = LEDFrameAnimation.getAnimationById(this, id);
		      mAnimationPlayerDialog =  new LEDAnimationPlayerDialog(this, ani);
		      
		      if(id==33){
		    	  
		    	  mAnimationPlayerDialog.show();
		    	  
		      }else{
		    	  
		    	  mAnimationPlayerDialog.show();
		      }
		      isFirst=false;
		    }
		  }
		

}
