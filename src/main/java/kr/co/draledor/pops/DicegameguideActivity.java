/*
 * Screen reached through ACTION_DICEGAMEGUIDE from the dice game's tip button; it only shows the
 * guide layout.
 */
package kr.co.draledor.pops;

import android.app.Activity;
import android.os.Bundle;

public class DicegameguideActivity extends Activity {
	public static final String ACTION_DICEGAMEGUIDE = "kr.co.draledor.pops.action.DICEGAMEGUIDE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dicegameguide);

	}

}
