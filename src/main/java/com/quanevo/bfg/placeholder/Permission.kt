/*
 * Requests Android runtime permissions for an activity and reports the outcome through a
 * PermissionCallback. A request first checks the grant state, then sorts denied permissions into
 * three groups: those with a rationale, those never asked, and those the user blocked. Blocked and
 * never-asked permissions are told apart by a per-permission flag kept in the Permissions
 * preferences. The callback decides whether rationale and blocked cases are requested again.
 * System results must be passed to onRequestPermissionsResult, which repeats the check with the
 * stored callback.
 */
package com.quanevo.bfg.placeholder

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.PermissionChecker
import com.safedk.android.utils.Logger

class Permission(
    private val activity: Activity
) {
    companion object {
        private const val REQUEST_CODE_PERMISSIONS = 200
        private const val REQUEST_CODE_SETTINGS = 1

        // Logs the call and starts the activity unless the intent is missing.
        @JvmStatic
        fun safedk_Activity_startActivityForResult(
            activity: Activity,
            intent: Intent?,
            requestCode: Int
        ) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V")
            if (intent == null) return
            activity.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Holds only the latest callback; a new request replaces it, so results from an earlier
     * request go to the newer callback.
     */
    private var callback: PermissionCallback? = null

    /**
     * Stores one boolean per permission name: absent or true means never requested through this
     * class, false means a request was already made.
     */
    private val preferences = AsyncPreferences(activity, "Permissions", Context.MODE_PRIVATE)

    fun getPermission(permission: String, callback: PermissionCallback) {
        getPermissions(arrayListOf(permission), callback)
    }

    private fun getPermissions(permissions: List<String>, callback: PermissionCallback) {
        this.callback = callback

        val deniedPermissions = arrayListOf<String>()
        for (permission in permissions) {
            if (PermissionChecker.checkSelfPermission(
                    activity,
                    permission
                ) != PermissionChecker.PERMISSION_GRANTED
            )
                deniedPermissions.add(permission)
        }

        if (deniedPermissions.isEmpty())
            callback.onPermissionsGranted()
        else {
            // Passes the whole list, granted entries included.
            requestPermissions(permissions, callback)
        }
    }

    private fun requestPermissions(permissions: List<String>, callback: PermissionCallback) {
        val requestPermissions = arrayListOf<String>()

        var shouldOpenSettings = false

        val permissionsToCheckStatus = arrayListOf<String>()

        for (permission in permissions) {
            // A rationale means the user refused before but can still be asked; the callback's
            // answer decides whether to ask again.
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                if (callback.onPermissionPreviouslyDenied(permission)) requestPermissions.add(
                    permission
                )
            } else {
                // With no rationale, the permission was either never asked or blocked, and the
                // stored flag tells which.
                permissionsToCheckStatus.add(permission)
            }
        }

        // The values arrive asynchronously, so opening settings and the system request both happen
        // inside this block. For example, CAMERA requested for the first time has no stored value,
        // reads true, is requested and stored as false. If it is later refused with no rationale,
        // it reads false and goes to onPermissionDisabled.
        preferences.getBooleanValues(permissionsToCheckStatus, true) { permissionsStatus ->
            permissionsToCheckStatus.forEach { permission ->
                val permissionStatus = permissionsStatus[permission] ?: true
                if (permissionStatus) {
                    requestPermissions.add(permission)
                    preferences.putBoolean(permission, false)
                } else {
                    if (callback.onPermissionDisabled(permission)) {
                        // When the callback agrees, a blocked permission opens settings and is
                        // also added to the system request.
                        shouldOpenSettings = true
                        requestPermissions.add(permission)
                    }
                }
            }

            if (shouldOpenSettings) openAppSettings()

            if (requestPermissions.isNotEmpty()) requestSystemPermissions(requestPermissions)
        }
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Results for other request codes, and interrupted requests (no permissions), are ignored
        // here. Nothing runs if no request was made through this instance.
        if (requestCode == REQUEST_CODE_PERMISSIONS && permissions.isNotEmpty()) {
            // Rechecks the returned names: if all are granted now, onPermissionsGranted fires;
            // otherwise denial handling repeats, such as asking onPermissionPreviouslyDenied after
            // a first refusal.
            callback?.let { getPermissions(permissions.toList(), it) }
        }
    }

    private fun requestSystemPermissions(permissions: List<String>) {
        ActivityCompat.requestPermissions(
            activity,
            permissions.toTypedArray<String>(),
            REQUEST_CODE_PERMISSIONS
        )
    }

    private fun openAppSettings() {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + activity.packageName)
        )
        safedk_Activity_startActivityForResult(activity, intent, REQUEST_CODE_SETTINGS)
    }
}
