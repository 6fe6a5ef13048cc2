package kr.co.draledor.pops;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

/**
 * Only shows the group control number layout and its options menu, and keeps no state.
 */
public class GroupcontrolnumbersetActivity extends Activity {

	//인탠트필터용 엑션 스트링
	public static final String ACTION_GROUPCONTROLNUMBERSET = "kr.co.draledor.pops.action.GROUPCONTROLNUMBER";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_groupcontrolnumberset);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.groupcontrolnumberset, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

}
