/*
 * Plain value types for a video's display details, a saved download's file name and path, and the
 * user's coin and VIP state.
 */
package com.belledor.tikget.data

data class VideoInfo(val description: String, val cover: String, val avatarThumb: String, val uniqueId: String)

data class VideoDownload(val name: String, val path: String, val info: VideoInfo)

data class User(val coin: Int, val isVip: Boolean)
