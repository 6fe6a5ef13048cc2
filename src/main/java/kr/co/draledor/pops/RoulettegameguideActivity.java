/*
 * Shows the static roulette game guide layout; RouletteActivity opens it through the
 * ACTION_ROULETTEGAMEGUIDE action string.
 */
package kr.co.draledor.pops;

import android.app.Activity;
import android.os.Bundle;

public class RoulettegameguideActivity extends Activity {
	public static final String ACTION_ROULETTEGAMEGUIDE = "kr.co.draledor.pops.action.ROULETTEGAMEGUIDE";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_roulettegameguide);

	    
	}

}
