/*
 * Picks an item's play address, "" when it is absent; for downloads, a missing address falls back
 * to the host path, where a null id reads as "null".
 */
package com.belledor.tikget.util

import com.belledor.tikget.data.linken.ItemLinkenInfo

fun getPlayUrl(video: ItemLinkenInfo.Video?): String = video?.playAddr ?: ""

// The item's play address, or the host's file for its id when it has none.
fun getDownloadUrl(id: String?, playAddr: String?): String =
    if (!playAddr.isNullOrEmpty()) playAddr
    else RemoteConfigHelper.getValueString("android_tikget_main_host") + "/video/$id.mp4"
