/*
 * Stand-in for the EasyPermission runtime-permission helper (com.zyq.easypermission), which no
 * registry here serves: the members the app calls, on Android's own permission requests.
 */
package com.zyq.easypermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.zyq.easypermission.bean.PermissionAlertInfo;

import java.util.ArrayList;
import java.util.List;

public class EasyPermission {
    Activity activity;
    int requestCode;
    boolean autoOpenAppDetails;
    private String[] perms;
    private PermissionAlertInfo alertInfo;
    private EasyPermissionResult result;

    public static EasyPermission build() {
        return new EasyPermission();
    }

    public EasyPermission setContext(Activity activity) { this.activity = activity; return this; }

    public EasyPermission mRequestCode(int requestCode) { this.requestCode = requestCode; return this; }

    public EasyPermission mPerms(String... perms) { this.perms = perms; return this; }

    public EasyPermission setAutoOpenAppDetails(boolean autoOpen) { autoOpenAppDetails = autoOpen; return this; }

    public EasyPermission mAlertInfo(PermissionAlertInfo alertInfo) { this.alertInfo = alertInfo; return this; }

    public EasyPermission mResult(EasyPermissionResult result) { this.result = result; return this; }

    /** Reports access when every permission is granted; else explains and asks Android for them. */
    public void requestPermission() {
        if (refused().isEmpty()) {
            result.onPermissionsAccess(requestCode);
            return;
        }
        EasyPermissionHelper.getInstance().pending = this;
        // The explanation shows whenever any permission is missing and has only an OK button, so
        // Android is asked only after a tap, and a dialog dismissed any other way reports nothing.
        new AlertDialog.Builder(activity)
                .setTitle(alertInfo.title)
                .setMessage(alertInfo.message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.requestPermissions(perms, requestCode);
                    }
                })
                .show();
    }

    List<String> refused() {
        List<String> refused = new ArrayList<>();
        for (String perm : perms) {
            if (activity.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                refused.add(perm);
            }
        }
        return refused;
    }

    void report(List<String> refused) {
        if (refused.isEmpty()) {
            result.onPermissionsAccess(requestCode);
        } else {
            result.onPermissionsDismiss(requestCode, refused);
        }
    }
}
