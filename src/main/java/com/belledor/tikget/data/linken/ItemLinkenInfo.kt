/*
 * Gson model of one feed item; every JSON field is nullable, so readers such as getPlayUrl and
 * TrendingAdapter null-check each level.
 */
package com.belledor.tikget.data.linken

data class ItemLinkenInfo(val desc: String?, val author: Author?, val video: Video?) {
    // Download progress shown on the item; kept on the device, never read from JSON.
    @Transient
    var progress: Int = 0

    data class Author(val uniqueId: String?, val avatarThumb: String?)

    data class Video(val id: String?, val cover: String?, val originCover: String?, val playAddr: String?)
}
