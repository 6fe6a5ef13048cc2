/*
 * Shows the shared in_progress_activity layout and nothing else; ACTION_UCC is the intent action
 * string declared for it.
 */
package kr.co.draledor.pops;

import android.app.Activity;
import android.os.Bundle;

public class UCCActivity extends Activity {

    public static final String ACTION_UCC = "kr.co.draledor.pops.action.UCC";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.in_progress_activity);
    }
}
