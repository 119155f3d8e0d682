/*
 * Turns M3U playlist text into Channel entries, sorts them into live, movie and series lists, and
 * gathers series entries into SeriesItem objects with ordered episodes. parse walks the text line
 * by line, holding the attributes of the latest #EXTINF (and any #EXTGRP) until a URL line turns
 * them into a Channel. split passes each channel's URL and group to classify, and then hands the
 * series entries to groupSeries. groupSeries uses parseEpisodeName to find the series name, season
 * and episode in each title.
 */
package com.obtetix.iptvplayer

object M3uParser {
    private val attrRegex = Regex("([\\w-]+)=\"([^\"]*)\"")
    /**
     * The lazy first group takes the shortest prefix before the first S/E marker, so "Show.S01E02
     * HD" gives "Show", 1 and 2.
     */
    private val epRegex = Regex("^(.*?)[\\s._-]*[Ss](\\d{1,2})[\\s._-]*[Ee](\\d{1,3})\\b.*$")
    private val epRegexLong = Regex("^(.*?)[\\s._-]*Season\\s*(\\d{1,2})[\\s._-]*Episode\\s*(\\d{1,3})\\b.*$", RegexOption.IGNORE_CASE)

    fun parse(text: String): List<Channel> {
        val out = ArrayList<Channel>()
        var pendingName = ""
        var pendingLogo = ""
        var pendingGroup = "General"
        var haveExtinf = false
        // Lets an #EXTGRP that comes before an #EXTINF supply that entry's group when its
        // group-title is blank.
        var lastExtgrp: String? = null

        for (rawLine in text.lineSequence()) {
            val line = rawLine.trim()
            if (line.startsWith("#EXTINF", ignoreCase = true)) {
                val attrs = attrRegex.findAll(line).associate { it.groupValues[1].lowercase() to it.groupValues[2] }
                pendingLogo = attrs["tvg-logo"] ?: ""
                val groupTitle = attrs["group-title"] ?: ""
                pendingGroup = groupTitle.ifBlank { lastExtgrp ?: "General" }
                // The title follows the first comma outside the attributes; if the line has no comma,
                // substringAfter returns the line without its attributes.
                pendingName = attrRegex.replace(line, "").substringAfter(',').trim()
                if (pendingName.isBlank()) pendingName = attrs["tvg-name"] ?: "Channel"
                haveExtinf = true
                continue
            }
            if (line.startsWith("#EXTGRP:", ignoreCase = true)) {
                lastExtgrp = line.substringAfter(':').trim().ifBlank { "General" }
                pendingGroup = lastExtgrp
                continue
            }
            // Other directives and blank lines are skipped and leave the pending state unchanged.
            if (line.isEmpty() || line.startsWith("#")) continue
            // A URL with no #EXTINF before it is dropped, but it still clears the pending state
            // below.
            if (haveExtinf) {
                out.add(Channel(name = pendingName, url = line, logo = pendingLogo, group = pendingGroup))
            }
            // Each URL line ends the current entry; all pending state starts over.
            haveExtinf = false
            pendingName = ""
            pendingLogo = ""
            pendingGroup = "General"
            lastExtgrp = null
        }
        return out
    }

    fun classify(url: String, group: String): String {
        val lowUrl = url.lowercase()
        // Drops the query string, so a "/movie/" that appears only in parameters does not count.
        val path = lowUrl.substringBefore('?')
        when {
            // The URL path is checked before the group, so ".../series/1.mp4" in group "VOD" is
            // classed as series.
            path.contains("/movie/") -> return "movie"
            path.contains("/series/") -> return "series"
        }
        val g = group.lowercase()
        when {
            // "vod" is tested first, so a group named "VOD Series" becomes movie.
            g.contains("vod") -> return "movie"
            g.contains("series") -> return "series"
        }
        return "live"
    }

    fun split(entries: List<Channel>): Triple<List<Channel>, List<Channel>, List<SeriesItem>> {
        val live = ArrayList<Channel>()
        val movies = ArrayList<Channel>()
        val seriesRaw = ArrayList<Channel>()
        for (e in entries) {
            when (classify(e.url, e.group)) {
                "movie" -> movies.add(e.copy(kind = "movie"))
                "series" -> seriesRaw.add(e.copy(kind = "episode"))
                else -> live.add(e.copy(kind = "live"))
            }
        }
        return Triple(live, movies, groupSeries(seriesRaw))
    }

    fun parseEpisodeName(name: String): Triple<String, Int, Int>? {
        // The short S/E form is tried before the long "Season … Episode" form.
        val match = epRegex.matchEntire(name.trim()) ?: epRegexLong.matchEntire(name.trim()) ?: return null
        val series = match.groupValues[1].trim().trim('-', '_', '.', ':', ' ')
        // A title such as "S01E02" alone leaves an empty series name and returns null.
        if (series.isBlank()) return null
        val season = match.groupValues[2].toIntOrNull() ?: return null
        val episode = match.groupValues[3].toIntOrNull() ?: return null
        return Triple(series, season, episode)
    }

    fun groupSeries(entries: List<Channel>): List<SeriesItem> {
        val buckets = LinkedHashMap<String, MutableList<Channel>>()
        // Keyed by URL, so when two entries share a URL, the later one's season and episode apply
        // to both.
        val meta = HashMap<String, Triple<Int, Int, String>>()
        for (e in entries) {
            val parsed = parseEpisodeName(e.name)
            if (parsed != null) {
                buckets.getOrPut(parsed.first) { ArrayList() }.add(e)
                meta[e.url] = Triple(parsed.second, parsed.third, parsed.first)
            } else {
                buckets.getOrPut(e.name) { ArrayList() }.add(e)
                // A title that cannot be parsed becomes its own series, keyed by the full name, as
                // season 1 episode 1.
                meta[e.url] = Triple(1, 1, e.name)
            }
        }
        return buckets.map { (seriesName, eps) ->
            val episodes = eps.map { ch ->
                val (s, n) = meta[ch.url] ?: Triple(1, 1, seriesName)
                Episode(ch.url, ch.name, s, n, ch.url)
            }.sortedWith(compareBy({ it.season }, { it.number }))
            SeriesItem(
                seriesName,
                name = seriesName,
                logo = eps.firstOrNull { it.logo.isNotBlank() }?.logo ?: "",
                group = eps.firstOrNull()?.group ?: "General",
                episodes = episodes
            )
        }.sortedBy { it.name.lowercase() }
    }
}
