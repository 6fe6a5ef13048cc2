/*
 * Shows the shared in_progress_activity layout and does nothing more; ACTION_WHOIS is the intent
 * action string declared for it.
 */
package kr.co.draledor.pops;

import android.app.Activity;
import android.os.Bundle;

public class WhoisActivity extends Activity {

    public static final String ACTION_WHOIS = "kr.co.draledor.pops.action.WHOIS";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.in_progress_activity);
    }
}
