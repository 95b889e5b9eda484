/*
 * Stand-in for androidx.core.app.ActivityCompat, which lives only in Google's Maven repository and
 * can't be fetched here. It holds the one method BeekeeWifi calls; an app supplies the real class.
 */
package androidx.core.app;

import android.content.Context;
import android.os.Process;

public class ActivityCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
