package com.obtetix.iptvplayer

/** In-memory holder for the current channel list and position. */
object Playback {
    var channels: List<Channel> = emptyList()
    var index: Int = 0
}
