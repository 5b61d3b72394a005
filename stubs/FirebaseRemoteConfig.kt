// Stand-in for Firebase Remote Config: nothing is fetched, so it serves the in-app defaults.
package com.google.firebase.remoteconfig

import android.content.Context
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, String>()

    // Reads a <defaultsMap> of <entry><key/><value/></entry> from res/xml.
    fun setDefaultsAsync(context: Context, resourceId: Int) {
        // Defaults are ready on return, whereas Firebase's setDefaultsAsync returns a Task and
        // applies them asynchronously.
        val parser = context.resources.getXml(resourceId)
        var tag = ""
        var key = ""
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.TEXT -> if (tag == "key") key = parser.text else if (tag == "value") defaults[key] = parser.text
            }
        }
    }

    fun getString(key: String) = defaults[key] ?: ""

    fun getLong(key: String) = defaults[key]?.toLongOrNull() ?: 0L

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}
