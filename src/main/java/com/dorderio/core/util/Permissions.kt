package com.dorderio.core.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

object Permissions {

    object MediaPermissions {
        /**
         * Below API 33 one storage permission covers images, video and audio alike.
         */
        val imagesPermission = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.READ_EXTERNAL_STORAGE
        else
            Manifest.permission.READ_MEDIA_IMAGES

        val videoPermission = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.READ_EXTERNAL_STORAGE
        else
            Manifest.permission.READ_MEDIA_VIDEO

        val audioPermission = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.READ_EXTERNAL_STORAGE
        else
            Manifest.permission.READ_MEDIA_AUDIO
    }

}

/**
 * @return `true` if no permission is denied and `false` if at least one is denied, in which case the permissions are requested
 */
fun Activity.checkOrRequestPermissions(requestCode: Int, vararg permissions: String): Boolean {
    // Any single denied permission triggers a request for the whole list, granted ones included.
    val denialExists = permissions.any { isPermissionDenied(it) }

    if (denialExists)
        askPermissions(requestCode, permissions = permissions)

    return !denialExists
}

/**
 * @return `true` if no permission is denied and `false` if at least one is denied, in which case the permissions are requested
 */
fun Fragment.checkOrRequestPermissions(requestCode: Int, vararg permissions: String): Boolean {
    val denialExists = permissions.any { isPermissionDenied(it) }

    // Nothing is requested without an activity, but false is still returned since a detached
    // fragment counts as denied.
    if (denialExists && activity != null)
        askPermissions(requestCode, permissions = permissions)

    return !denialExists
}

/**
 * Results from a permission callback; an empty array counts as none denied.
 */
fun IntArray.anyDenied() = any { it != PackageManager.PERMISSION_GRANTED }

/**
 * Checks whether a permission is denied at the OS level.
 *
 * Always `false` for the external storage permissions on Android 13 (TIRAMISU) and later, and before Android 6.
 */
fun Context.isPermissionDenied(permission: String) =
        when {
            (permission == Manifest.permission.READ_EXTERNAL_STORAGE || permission == Manifest.permission.WRITE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT >= 33 -> false
            // Wraps the single result so the same denial check as for callback results applies.
            Build.VERSION.SDK_INT >= 23 -> intArrayOf(checkSelfPermission(permission)).anyDenied()
            else -> false
        }

/**
 * Checks whether a permission is denied at the OS level, treating a fragment without an activity as denied.
 */
fun Fragment.isPermissionDenied(permission: String) =
    activity?.isPermissionDenied(permission) != false

fun Fragment.askPermissions(requestCode: Int, vararg permissions: String) =
        cancelToastsFromFragment {
            requestPermissionsFromFragment(permissions, this, requestCode)
        }

fun Activity.askPermissions(requestCode: Int, vararg permissions: String) =
        cancelToastsOnUiThread {
            requestPermissionsFromActivity(permissions, this, requestCode)
        }

private fun requestPermissionsFromFragment(permissions: Array<out String>, requester: Fragment, requestCode: Int) {
    val requesting = permissions
        .let {
            // Removing these can empty the list; then no request is made at all and no result
            // callback follows.
            if (Build.VERSION.SDK_INT >= 33) // External storage permissions are not requested from Android 13 on
                (it.asSequence() - Manifest.permission.READ_EXTERNAL_STORAGE - Manifest.permission.WRITE_EXTERNAL_STORAGE).toList().toTypedArray()
            else
                it
        }

    // Requests go through the fragment so the result is delivered to the fragment rather than the
    // activity.
    if (requesting.isNotEmpty()) {
        requester.run {
            info("Requesting permissions from $nonNullName using request code $requestCode: ${requesting.joinToString()}")
            requestPermissions(requesting, requestCode)
        }
    }
}

private fun requestPermissionsFromActivity(permissions: Array<out String>, requester: Activity, requestCode: Int) {
    val requesting = permissions
        .let {
            if (Build.VERSION.SDK_INT >= 33) // External storage permissions are not requested from Android 13 on
                (it.asSequence() - Manifest.permission.READ_EXTERNAL_STORAGE - Manifest.permission.WRITE_EXTERNAL_STORAGE).toList().toTypedArray()
            else
                it
        }

    if (requesting.isNotEmpty()) {
        requester.run {
            info("Requesting permissions from ${javaClass.simpleName} using request code $requestCode: ${requesting.joinToString()}")
            ActivityCompat.requestPermissions(requester, requesting, requestCode)
        }
    }
}
