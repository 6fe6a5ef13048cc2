/*
 * Game menu with two buttons: dice opens DiceActivity through ACTION_DICE, and roulette opens a
 * screen by a literal action string. mTimerLock drops a tap while it is held, and each accepted
 * tap locks it again with setKeepLock(200), so a double tap opens only one screen.
 */
package kr.co.draledor.pops;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import kr.co.draledor.pops.util.TimerLock;

public class GameActivity extends Activity implements View.OnClickListener {
    public static final String ACTION_GAME = "kr.co.draledor.pops.action.GAME";
    private ImageButton diceBtn;
    private ImageButton rouletteBtn;
    
    private TimerLock mTimerLock = new TimerLock();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        
        diceBtn = (ImageButton) findViewById(R.id.diceBtn);
        diceBtn.setOnClickListener(this);
        
        rouletteBtn = (ImageButton) findViewById(R.id.rouletteBtn);
        rouletteBtn.setOnClickListener(this);

    }
    
    @Override
    public void onClick(View v) {

        // Checked before anything else, so a locked tap neither starts a screen nor renews the
        // lock.
        if (mTimerLock.isLock()) {
            return;
        }

        mTimerLock.setKeepLock(200);
        
        switch (v.getId()) {
            case R.id.diceBtn: {
                Intent intent = new Intent(DiceActivity.ACTION_DICE);
                startActivity(intent);
                break;
            }
            case R.id.rouletteBtn: {
                Intent intent = new Intent("kr.co.draledor.pops.action.ROULETTE");
                startActivity(intent);
                break;
            }
            default:
                break;

        }

    }

}
