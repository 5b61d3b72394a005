/*
 * Thin access to the Firebase Remote Config singleton; a key with no default or fetched value
 * reads as "" or 0.
 */
package com.belledor.tikget.util

import android.content.Context
import com.belledor.tikget.R
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object RemoteConfigHelper {
    // The in-app defaults, served until a fetched value replaces them.
    fun init(context: Context) {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(context, R.xml.remote_config_defaults)
    }

    fun getValueString(key: String): String = FirebaseRemoteConfig.getInstance().getString(key)

    /**
     * toInt keeps the low 32 bits of the Long.
     */
    fun getValueInt(key: String): Int = FirebaseRemoteConfig.getInstance().getLong(key).toInt()
}
