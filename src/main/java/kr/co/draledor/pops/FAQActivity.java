/*
 * Screen reached through ACTION_FAQ; it only shows the in_progress_activity layout and has no
 * other logic.
 */
package kr.co.draledor.pops;

import android.app.Activity;
import android.os.Bundle;

public class FAQActivity extends Activity {
    public static final String ACTION_FAQ = "kr.co.draledor.pops.action.FAQ";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.in_progress_activity);
    }

}
