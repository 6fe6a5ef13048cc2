/*
 * Shows a series screen with one image button that opens a fixed web page through an ACTION_VIEW
 * intent. Clicks are gated by a TimerLock: a click is handled only while isLock() reports false,
 * and a handled click sets the lock. onResume and onPause both call unLock, so returning from the
 * browser leaves the button clickable again.
 */
package kr.co.draledor.pops;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import kr.co.draledor.pops.util.TimerLock;

public class SeriesActivity extends Activity implements View.OnClickListener {
	public static final String ACTION_SERIES = "kr.co.draledor.pops.action.SERIES";
	private TimerLock mTimerLock = new TimerLock();

	private ImageButton mBtnSeriesHompage;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.series_activity);

		mBtnSeriesHompage = (ImageButton) findViewById(R.id.btnSeriesHomepage);
		mBtnSeriesHompage.setOnClickListener(this);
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
		if (!mTimerLock.isLock()) {
			// The lock is set before the switch, so a tap that arrives while isLock() still
			// reports true does nothing and no second browser start is made.
			mTimerLock.setKeepLock(200);

			switch (v.getId()) {
			case R.id.btnSeriesHomepage:
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.vendor.example"));
				startActivity(intent);
				break;

			}
		}
	}
}
