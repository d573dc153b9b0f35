package app.codec;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionChecker2 {


    /**
     * Tells whether the app has been granted the given permission.
     *
     * @param app a context
     * @param permission the permission identifier, e.g. {@link android.Manifest.permission#BLUETOOTH}
     * @return true if permission granted, false otherwise.
     */
    @TargetApi(23)
    public static final boolean hasPermission(Context app, String permission) {

        return (Build.VERSION.SDK_INT >= 23) ? app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
                : app.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
