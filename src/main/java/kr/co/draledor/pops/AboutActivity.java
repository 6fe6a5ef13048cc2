/*
 * Shows an about screen whose four image buttons each start another screen through an implicit
 * intent action. Taps are ignored while mTimerLock reports locked. An accepted tap calls
 * setKeepLock(200) before starting its screen, and onResume and onPause release the lock so taps
 * work at once when the screen returns.
 */
package kr.co.draledor.pops;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import kr.co.draledor.pops.util.TimerLock;

public class AboutActivity extends Activity implements View.OnClickListener{

	/**
	 * action name
	 */
	public static final String ACTION_ABOUT = "kr.co.draledor.pops.action.ABOUT";
	
	private ImageButton mBtnUserManual;
	private ImageButton mBtnFAQ;
	private ImageButton mBtnWhois;
	private ImageButton mBtnUcc;
	
	private TimerLock mTimerLock = new TimerLock();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about_activity);
		
		mBtnUserManual = (ImageButton)findViewById(R.id.btnUserManual);
		mBtnUserManual.setOnClickListener(this);
		mBtnFAQ = (ImageButton)findViewById(R.id.btnFAQ);
		mBtnFAQ.setOnClickListener(this);
		mBtnWhois = (ImageButton)findViewById(R.id.btnWhois);
		mBtnWhois.setOnClickListener(this);
		mBtnUcc = (ImageButton)findViewById(R.id.btnUcc);
		mBtnUcc.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Released here and in onPause, so a lock set just before leaving does not carry over into
		// the next visit.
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
		mTimerLock.setKeepLock(200);

		// An id outside the four cases still sets the lock but starts nothing.
		switch (v.getId()) {
		case R.id.btnUserManual: {
			Intent intent = new Intent("kr.co.draledor.pops.action.USER_MANUAL");
			startActivity(intent);
			break;
		}
		case R.id.btnFAQ: {
			Intent intent = new Intent("kr.co.draledor.pops.action.FAQ");
			startActivity(intent);
			break;
		}
		case R.id.btnWhois: {
			Intent intent = new Intent("kr.co.draledor.pops.action.WHOIS");
			startActivity(intent);
			break;
		}
		case R.id.btnUcc: {
			Intent intent = new Intent("kr.co.draledor.pops.action.UCC");
			startActivity(intent);
			break;
		}
		}
	}
}
