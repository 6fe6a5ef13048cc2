/*
 * Menu screen whose five buttons each open another screen by its intent action: concert, store,
 * bicycle, driving and game. The last two use the constants declared by DrivingActivity and
 * GameActivity. A tap is ignored while mTimerLock is held, and each accepted tap locks it again,
 * so a quick double tap opens only one screen. The lock is cleared on resume and on pause, so the
 * buttons respond at once after coming back from a launched screen.
 */
package kr.co.draledor.pops;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import kr.co.draledor.pops.util.TimerLock;

public class FunActivity extends Activity implements View.OnClickListener {
    public static final String ACTION_FUN = "kr.co.draledor.pops.action.FUN";
    private ImageButton concertBtn;
    private ImageButton storemodeBtn;
    private ImageButton bicycleBtn;
    private ImageButton drivingBtn;
    private ImageButton gamemodeBtn;
    
    private TimerLock mTimerLock = new TimerLock();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fun);

        concertBtn = (ImageButton) findViewById(R.id.concertBtn);
        concertBtn.setOnClickListener(this);

        storemodeBtn = (ImageButton) findViewById(R.id.storemodeBtn);
        storemodeBtn.setOnClickListener(this);

        bicycleBtn = (ImageButton) findViewById(R.id.bicycleBtn);
        bicycleBtn.setOnClickListener(this);

        drivingBtn = (ImageButton) findViewById(R.id.drivingBtn);
        drivingBtn.setOnClickListener(this);

        gamemodeBtn = (ImageButton) findViewById(R.id.gamemodeBtn);
        gamemodeBtn.setOnClickListener(this);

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
    public void onClick(View v) {
        
        if (mTimerLock.isLock()) {
            return;
        }

        // Locks before starting the activity, so a second tap that arrives before the new screen
        // covers this one is dropped.
        mTimerLock.setKeepLock(200);
        
        switch (v.getId()) {
            case R.id.concertBtn: {
                // The concert, store and bicycle screens are reached only through the action
                // strings written here.
                Intent intent = new Intent("kr.co.draledor.pops.action.CONCERT");
                startActivity(intent);
                break;
            }
            case R.id.storemodeBtn: {
                Intent intent = new Intent("kr.co.draledor.pops.action.STORE");
                startActivity(intent);
                break;
            }
            case R.id.bicycleBtn: {
                Intent intent = new Intent("kr.co.draledor.pops.action.BICYCLE");
                startActivity(intent);
                break;
            }
            case R.id.drivingBtn: {
                Intent intent = new Intent(DrivingActivity.ACTION_DRIVING);
                startActivity(intent);
                break;
            }
            case R.id.gamemodeBtn: {
                Intent intent = new Intent(GameActivity.ACTION_GAME);
                startActivity(intent);
                break;
            }
            default:
                break;
        }
    }

}
