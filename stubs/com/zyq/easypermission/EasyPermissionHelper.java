/*
 * Stand-in for EasyPermission's helper (see EasyPermission.java): takes the results that the
 * screens forward and reports them to the pending request.
 */
package com.zyq.easypermission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public class EasyPermissionHelper {
    private static final EasyPermissionHelper INSTANCE = new EasyPermissionHelper();
    EasyPermission pending;

    public static EasyPermissionHelper getInstance() {
        return INSTANCE;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Activity activity) {
        // Only the latest request is kept, so results that carry another request code are dropped
        // unreported.
        if (pending == null || pending.requestCode != requestCode) return;
        List<String> refused = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                refused.add(permissions[i]);
            }
        }
        pending.report(refused);
        if (!refused.isEmpty() && pending.autoOpenAppDetails) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /** Back from the app's details settings: checks again and reports. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (pending == null || pending.requestCode != requestCode) return;
        pending.report(pending.refused());
    }
}
