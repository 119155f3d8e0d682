/*
 * Holds the loaded lists for one source at a time; they count as valid only while the stored key
 * matches the current source.
 */
package com.obtetix.iptvplayer

object Content {
    @Volatile var live: List<Channel>? = null
    @Volatile var movies: List<Channel>? = null
    @Volatile var series: List<SeriesItem>? = null
    @Volatile var sourceKey: String? = null

    fun keyOf(s: Source) = s.type + "|" + s.url + "|" + s.username

    fun invalidate() { sourceKey = null; live = null; movies = null; series = null }

    fun ensureSource(s: Source) {
        if (sourceKey != keyOf(s)) { invalidate(); sourceKey = keyOf(s) }
    }
}
