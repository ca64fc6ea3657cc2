// Stand-in for androidx.core's ActivityCompat, written for this project from how its code calls it; not the real library.
package androidx.core.app;

import android.content.Context;
import android.os.Process;

/** Static helpers delegating to the framework. */
public class ActivityCompat {
    protected ActivityCompat() {
    }

    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
    public static int checkSelfPermission(Context context, String permission) {
        if (permission == null) {
            throw new NullPointerException("permission must be non-null");
        }
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
