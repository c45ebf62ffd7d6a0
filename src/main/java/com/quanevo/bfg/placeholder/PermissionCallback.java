package com.quanevo.bfg.placeholder;

/** Outcome of Permission.getPermission. */
public interface PermissionCallback {
    void onPermissionsGranted();

    /** The user denied before; return true to ask again. */
    boolean onPermissionPreviouslyDenied(String permission);

    /** Denied for good; return true to open the app settings and ask again. */
    boolean onPermissionDisabled(String permission);
}
