/*
 * Unit checks of the parsers behind the sections: M3U parsing, sorting entries into live, movie
 * and series, and gathering series episodes, plus Xtream parsing of live lists, series info, VOD
 * info, the short EPG and the account, and the display helpers. The Xtream cases run against
 * fakeServer replies chosen by the action parameter, with "u" and "p" as the credentials; no
 * activity is launched.
 */
package com.obtetix.iptvplayer

import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ParsingRulesTest : AppHarness() {
    @Test
    fun m3uParseKeepsGroupsNamesAndDropsStrayUrls() {
        val list = M3uParser.parse("""
            #EXTM3U
            http://stray/0
            #EXTGRP:Early
            #EXTINF:-1 tvg-logo="L" group-title="",One
            #EXTVLCOPT:x

            http://a/1
            #EXTINF:-1 tvg-name="Named" group-title="News",
            http://a/2
            #EXTINF:-1,Three
            http://a/3
            #EXTINF:-1 group-title="Films, Old",Hello, Dolly!
            http://a/4
        """.trimIndent())
        // The URL before any EXTINF is dropped; EXTGRP fills an empty group-title; EXTVLCOPT and
        // blank lines are skipped; an empty name falls back to tvg-name; a comma inside a quoted
        // group-title does not split it, and the name after it keeps its own comma.
        assertEquals(listOf(Channel("One", "http://a/1", "L", "Early"), Channel("Named", "http://a/2", "", "News"),
            Channel("Three", "http://a/3"), Channel("Hello, Dolly!", "http://a/4", group = "Films, Old")), list)
    }

    @Test
    fun m3uClassifyLooksAtThePathBeforeTheGroup() {
        // A /series/ path wins over the group, /movie/ in the query string does not count, and for
        // a plain path "VOD Series" gives movie while "Kids Series" gives series.
        assertEquals("series", M3uParser.classify("http://h/series/1.mp4", "VOD"))
        assertEquals("live", M3uParser.classify("http://h/live?x=/movie/", "News"))
        assertEquals("movie", M3uParser.classify("http://h/1", "VOD Series"))
        assertEquals("series", M3uParser.classify("http://h/1", "Kids Series"))
    }

    @Test
    fun m3uGroupSeriesGathersEpisodesInOrder() {
        // "Zed.S02E01 HD" and "Zed S01E02" both go to Zed and "Abc Season 1 Episode 4" goes to
        // Abc; bare "S01E01" yields no show name, so it stands as a series of its own, and series
        // are listed by name.
        val (live, movies, series) = M3uParser.split(listOf(
            Channel("Zed.S02E01 HD", "http://h/series/3.mp4", group = "Shows"),
            Channel("Zed S01E02", "http://h/series/2.mp4", "logo", "Shows"),
            Channel("Abc Season 1 Episode 4", "http://h/series/4.mp4"),
            Channel("S01E01", "http://h/series/5.mp4"),
            Channel("Film", "http://h/movie/6.mp4"),
            Channel("News", "http://h/7")))
        assertEquals(listOf("News"), live.map { it.name })
        assertEquals("movie", movies.single().kind)
        assertEquals(listOf("Abc", "S01E01", "Zed"), series.map { it.name })
        val zed = series[2]
        // Zed's episodes are ordered by season and then number, and its logo and group come from
        // its episodes.
        assertEquals(listOf(1 to 2, 2 to 1), zed.episodes.map { it.season to it.number })
        assertEquals("logo", zed.logo)
        assertEquals("Shows", zed.group)
        assertEquals(1 to 4, series[0].episodes.single().let { it.season to it.number })
        assertNull(M3uParser.parseEpisodeName("S01E01"))
    }

    /**
     * The first reply whose action appears in the request URI is sent with 200; anything else gets
     * 404.
     */
    private fun serve(vararg replies: Pair<String, String>) =
        fakeServer { uri -> replies.firstOrNull { "action=${it.first}" in uri }?.let { 200 to it.second } ?: (404 to "") }

    @Test
    fun xtreamListsSkipEntriesWithoutIdsAndFallBack() {
        val s = serve("get_live_categories" to """[{"category_id":"1","category_name":""}]""",
            "get_live_streams" to """[{"stream_id":"7","category_id":"1"},{"name":"No id"},{"stream_id":"8","category_id":"9"}]""")
        // A stream without a name becomes "Channel <id>", an entry without stream_id is skipped,
        // and both an empty category name and the unknown category 9 give "General".
        assertEquals(listOf(Channel("Channel 7", Xtream.streamUrl(s, "u", "p", "7"), "", "General", "live", "7"), "General"),
            Xtream.fetchLive(s, "u", "p").let { listOf(it[0], it[1].group) })
    }

    @Test
    fun xtreamSeriesInfoReadsBothEpisodeShapes() {
        // In the map form, key "2" gives episode a season 2, b's own season 1 wins over its key,
        // the non-numeric key "x" gives c season 1 and number 0, and the entry without an id and
        // the non-list value are skipped; the result is sorted by season and then number.
        val byKey = serve("get_series_info" to """{"episodes":{"2":[{"id":"a","episode_num":2},{"id":"b","season":1,"episode_num":5}],
            "x":[{"id":"c"},{"title":"no id"}],"3":"not a list"}}""")
        assertEquals(listOf(Triple("c", 1, 0), Triple("b", 1, 5), Triple("a", 2, 2)),
            Xtream.fetchSeriesInfo(byKey, "u", "p", "1").map { Triple(it.id, it.season, it.number) })
        // In the list form, season defaults to 1, the title to empty, and container_extension goes
        // into the URL.
        val list = serve("get_series_info" to """{"episodes":[{"id":"d","episode_num":1,"container_extension":"mkv"}]}""")
        assertEquals(Episode("d", "", 1, 1, Xtream.episodeUrl(list, "u", "p", "d", "mkv")), Xtream.fetchSeriesInfo(list, "u", "p", "1").single())
    }

    @Test
    fun xtreamVodPlotJoinsItsParts() {
        // Non-blank parts are joined with "  •  ", the rating is shown raw after a star, and the
        // description follows a blank line; releaseDate is also accepted, and an empty reply gives
        // "".
        assertEquals("Drama  •  ★ 7\n\nPlot", Xtream.fetchVodPlot(serve("get_vod_info" to
            """{"info":{"genre":"Drama","releasedate":"","rating":"7","description":"Plot"}}"""), "u", "p", "1"))
        assertEquals("2020", Xtream.fetchVodPlot(serve("get_vod_info" to """{"info":{"releaseDate":"2020"}}"""), "u", "p", "1"))
        assertEquals("", Xtream.fetchVodPlot(serve("get_vod_info" to "{}"), "u", "p", "1"))
    }

    @Test
    fun xtreamShortEpgDecodesAndCutsTimes() {
        val s = serve("get_short_epg" to """{"epg_listings":[{"title":"TmV3cw==","description":"plain!","start":"2024-01-01 20:30:00",
            "end":"21:00:00"},{"title":""}]}""")
        // Times keep only hours and minutes, whether they came as a full date-time or as a time;
        // the listing with a blank title yields no next programme.
        assertEquals(EpgProgram("News", "20:30", "21:00", "plain!") to null, Xtream.fetchShortEpg(s, "u", "p", "1"))
        // An unreachable host gives null to null rather than throwing.
        assertEquals(null to null, Xtream.fetchShortEpg("http://127.0.0.1:1", "u", "p", ""))
    }

    @Test
    fun xtreamAccountAndDisplayRules() {
        // The username is trimmed, and both the text "null" and a JSON null become ""; a reply
        // without user_info gives null.
        val u = Xtream.parseUserInfo("""{"user_info":{"username":" me ","exp_date":"null","is_trial":null}}""")!!
        assertEquals(listOf("me", "", ""), listOf(u.username, u.expDate, u.isTrial))
        assertNull(Xtream.parseUserInfo("{}"))
        // 86400 seconds in UTC is the second day of 1970, so the format is month-day-year; "0" and
        // "" give null.
        assertEquals("01-02-1970", Xtream.formatExpiry("86400", TimeZone.getTimeZone("UTC")))
        assertNull(Xtream.formatExpiry("0"))
        assertNull(Xtream.formatExpiry(""))
        // Numbers get one decimal ("7.46" becomes "7.5"), "N/A" passes through, and " null "
        // becomes empty.
        assertEquals(listOf("8.0", "7.5", "N/A", ""), listOf("8", "7.46", "N/A", " null ").map(Xtream::formatRating))
        val eps = listOf(Episode("a", "", 2, 3, ""), Episode("b", "", 1, 1, ""), Episode("c", "", 3, 2, ""))
        // Episodes sort by season first and then by number.
        assertEquals(listOf("b", "c", "a"), eps.sortedWith(EpisodeNumberComparator()).map { it.id })
    }
}
