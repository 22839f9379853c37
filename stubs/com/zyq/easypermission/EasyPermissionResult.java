/*
 * Stand-in for EasyPermission's result callbacks (see EasyPermission.java), the base that the
 * screens override.
 */
package com.zyq.easypermission;

import java.util.List;

public class EasyPermissionResult {
    public void onPermissionsAccess(int requestCode) {
    }

    public void onPermissionsDismiss(int requestCode, List<String> refusedPermissions) {
    }
}
