/*
 * Reports whether any of a set of runtime permissions is denied, checking each with ContextCompat
 * against the application context kept since construction.
 */
package kj.fiction.bq.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionChecker2 {

    private final Context context;

    public PermissionChecker2(Context context) {
        // Keeping the application context rather than the one passed in means a long-lived checker
        // does not hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Stops at the first denied permission; with no arguments the loop never runs and the answer
     * is false.
     */
    public boolean isAnyPermissionDenied(String... permissions) {
        for (String permission : permissions) {
            if (isPermissionDenied(permission)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPermissionDenied(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_DENIED;
    }

}
