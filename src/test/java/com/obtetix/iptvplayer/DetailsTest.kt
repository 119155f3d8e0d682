package com.obtetix.iptvplayer

import android.view.KeyEvent
import android.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DetailsTest : AppHarness() {
    /**
     * single() fails unless exactly one VideoView is visible; the result is the URI the player was
     * given.
     */
    private fun playing() = shadowOf(views().filterIsInstance<VideoView>().single()).videoURIString

    @Test
    fun seriesOpensToItsSeasonsAndEpisodesInOrder() {
        launch(xtreamSource())
        section("Series")
        clickItem("Quiet Harbour")
        assertTrue(texts().containsAll(listOf("Season 1", "Season 2")))
        click("Season 2")
        // Episode rows are told apart from other texts by starting with "E" and containing two
        // spaces, as in "E1  Return".
        assertEquals(listOf("E1  Return", "E2  Storm"), texts().filter { it.startsWith("E") && "  " in it })
        click("E2  Storm")
        // The index counts within the chosen season, so E2 is 1.
        assertEquals(1, Playback.index)
        assertEquals(Xtream.episodeUrl(xtream.url, xtream.username, xtream.password, "50022"), playing())
    }

    @Test
    fun movieShowsItsPlotLineAndPlays() {
        launch(xtreamSource())
        section("Movies")
        clickItem("The Long Road")
        // The card shows the rating rounded to one decimal ("★ 7.5"), while the plot line shows
        // the raw rating ("★ 7.46") next to genre and release date, followed by the description
        // after a blank line.
        assertTrue(texts().containsAll(listOf("★ 7.5", "Drama  •  2019-04-12  •  ★ 7.46\n\nTwo brothers cross the country.")))
        click("▶ Play")
        assertEquals(Xtream.movieUrl(xtream.url, xtream.username, xtream.password, "1001", "mkv"), playing())
    }

    @Test
    fun playerMovesThroughTheChannelsAndShowsNowAndNext() {
        launch(xtreamSource())
        section("Live")
        clickItem("City News")
        val epg = texts().single { it.startsWith("Now: ") }
        // Any of three programme titles is accepted as Now, and the Next part must be on its own
        // line.
        assertTrue(epg, "\nNext: " in epg && listOf("Morning Headlines", "World Report", "Weather Hour").any { "Now: $it  " in epg })
        click("Next ▶")
        assertEquals(1, Playback.index)
        assertEquals(Xtream.streamUrl(xtream.url, xtream.username, xtream.password, "102"), playing())
        // DPAD_RIGHT moves from the second channel to the third, and the now/next line is expected
        // to be gone there.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null)
        settle()
        assertEquals("Late Desk", Playback.channels[Playback.index].name)
        assertFalse(texts().any { it.startsWith("Now: ") })
        // Channel up from index 2, the last of three channels, goes to index 0, so zapping wraps
        // around.
        activity.onKeyDown(KeyEvent.KEYCODE_CHANNEL_UP, null)
        assertEquals(0, Playback.index)
        // Simulates a player error with what = 1, and the toast must carry that code.
        shadowOf(views().filterIsInstance<VideoView>().single()).onErrorListener.onError(null, 1, 0)
        assertEquals("Cannot play this stream (error 1)", toast())
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(views().none { it is VideoView })
    }

    @Test
    fun accountShowsTheProviderAccount() {
        launch(xtreamSource())
        click("Account")
        waitFor("the account") { texts().any { it.startsWith("Username:") } }
        assertEquals("Username: demo\nStatus: Active\nExpires: ${Xtream.formatExpiry("1924992000")}\nConnections: 1 / 2\nTrial: no",
            texts().single { it.startsWith("Username:") })
        launch(Source("List", "m3u", xtream.m3uUrl()))
        click("Account")
        assertTrue(texts().contains("List is an M3U playlist: it has no account info."))
    }

    @Test
    fun failuresAreShownAndTheRestKeepsWorking() {
        // Replies are chosen by the text after "action=": series 9 has an empty episode map, movie
        // 8 has no vod-info reply and gets 500, and the account request has no action, so
        // substringAfter yields "" and also gets 500.
        val server = fakeServer { uri ->
            when (uri.substringAfter("action=", "")) {
                "get_series" -> 200 to """[{"series_id":"9","name":"Empty","category_id":"1"}]"""
                "get_series_info&series_id=9" -> 200 to """{"episodes":{}}"""
                "get_vod_streams" -> 200 to """[{"stream_id":"8","name":"Broken","category_id":"1"}]"""
                "get_series_categories", "get_vod_categories" -> 200 to "[]"
                else -> 500 to ""
            }
        }
        launch(xtreamSource(url = server))
        section("Series")
        clickItem("Empty")
        // An empty episode map produces a toast rather than a list of seasons.
        assertEquals("This series has no episodes.", toast())
        click("Close")
        section("Movies")
        clickItem("Broken")
        // The HTTP status of the failed fetch shows up in the message.
        assertTrue(texts().contains("No details: HTTP 500"))
        click("Close")
        click("Account")
        assertTrue(texts().contains("Account info unavailable: HTTP 500"))
    }
}
