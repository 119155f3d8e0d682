/*
 * One saved playlist source: an M3U link ("m3u"), an imported M3U file ("file", its text kept by
 * Store under the name) or an Xtream provider ("xtream", with username and password).
 */
package com.obtetix.iptvplayer

data class Source(
    val name: String,
    val type: String,
    val url: String,
    val username: String = "",
    val password: String = ""
)
