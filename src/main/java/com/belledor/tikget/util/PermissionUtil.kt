/*
 * Permission helpers; hasPermissions reads the context MainActivity sets in onCreate and throws
 * UninitializedPropertyAccessException if called before then.
 */
package com.belledor.tikget.util

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

object PermissionUtil {
    // The application context, set when the app starts.
    lateinit var context: Context

    fun hasPermissions(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun requestPermission(fragment: Fragment, permission: String, requestCode: Int) {
        // The answer arrives in the fragment's onRequestPermissionsResult with the same
        // requestCode.
        fragment.requestPermissions(arrayOf(permission), requestCode)
    }
}
