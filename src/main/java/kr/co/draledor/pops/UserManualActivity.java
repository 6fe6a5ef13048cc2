/*
 * Shows only the shared in_progress_activity layout, with no other behavior; ACTION_USER_MANUAL is
 * the intent action string declared for it.
 */
package kr.co.draledor.pops;

import android.app.Activity;
import android.os.Bundle;

public class UserManualActivity extends Activity {

    public static final String ACTION_USER_MANUAL = "kr.co.draledor.pops.action.USER_MANUAL";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.in_progress_activity);
    }
}
