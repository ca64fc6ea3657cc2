// Stand-in for androidx.appcompat's AppCompatActivity, written for this project from how its code calls it; not the real library.
package androidx.appcompat.app;

import android.app.Activity;

/** A plain framework Activity; callers use only Activity members. */
public class AppCompatActivity extends Activity {
    /**
     * Unlike androidx's AppCompatActivity, this adds nothing to Activity: no AppCompat delegate,
     * theming or action bar.
     */
    public AppCompatActivity() {
    }
}
