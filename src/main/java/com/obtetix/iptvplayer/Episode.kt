/*
 * Holds one series episode with its season, number and playable url.
 */
package com.obtetix.iptvplayer

data class Episode(val id: String, val title: String, val season: Int, val number: Int, val url: String)
