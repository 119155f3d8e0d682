/*
 * One series: its id (Xtream series_id, or the series name for M3U), name, cover, category and,
 * for M3U sources, the episodes gathered by M3uParser.groupSeries.
 */
package com.obtetix.iptvplayer

data class SeriesItem(
    val seriesId: String,
    val name: String,
    val logo: String = "",
    val group: String = "General",
    val plot: String = "",
    val rating: String = "",
    val episodes: List<Episode> = emptyList()
)
