/* Stand-in for AppCompat's ActionBarActivity: an Activity whose support action bar is the platform's. */
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

public class ActionBarActivity extends Activity {
    public ActionBar getSupportActionBar() {
        // Returns the platform ActionBar, not AppCompat's own ActionBar type.
        return getActionBar();
    }
}
