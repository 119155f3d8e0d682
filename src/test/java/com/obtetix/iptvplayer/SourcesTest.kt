/*
 * Drives source handling through the app's screens: adding an Xtream login, an M3U link or an
 * imported file, choosing, refreshing and removing sources across relaunches, and turning failures
 * into toasts. catalogue() opens every category in the Live, Movies and Series sections and
 * records what the grid shows for each one. The provider serves one data set both through
 * player_api.php and as an M3U from get.php, so the two catalogues must come out equal. The file
 * tests rely on imported text being saved by source name, and they overwrite that text to test
 * loading and refreshing.
 */
package com.obtetix.iptvplayer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SourcesTest : AppHarness() {
    /** Each section's categories with their items' names. */
    private fun catalogue() = listOf("Live", "Movies", "Series").associateWith { s ->
        section(s)
        // Map equality ignores the order of categories, but each category's list of grid names is
        // compared in order.
        categoryNames().associateWith { c ->
            clickCategory(c)
            gridNames()
        }
    }

    @Test
    fun homeShowsItsSectionsAndAsksForASource() {
        launch()
        assertTrue(texts().containsAll(MainActivity.SECTIONS + "No source yet — add one in Settings."))
        // The status line starts with two spaces. Once a source is chosen, the line gains "  ·
        // Source: <name>".
        assertTrue(texts().contains("  Not activated"))
    }

    @Test
    fun xtreamLoginAndM3uLinkShowTheSameCatalogue() {
        launch()
        click("Settings")
        click("Add Xtream login")
        type("Name", "Provider")
        type("Server (http://host:port)", xtream.url)
        type("Username", xtream.username)
        type("Password", xtream.password)
        click("Log in")
        val viaXtream = catalogue()
        assertEquals(listOf("City News", "Business Today", "Late Desk"), viaXtream.getValue("Live").getValue("News"))
        assertEquals(listOf("Quiet Harbour"), viaXtream.getValue("Series").getValue("Mystery"))
        // catalogue() opens Series last, so the grid still shows the last series category. Each of
        // its cards shows the name, a star and the rating, for example "Sunday Kitchen ★ 7.0".
        assertEquals(listOf("Sunday Kitchen ★ 7.0"), gridNames().indices.map(::cardText))
        assertEquals(GridSizing.posterSpan(960), grid().numColumns)
        click("Settings")
        click("Add M3U link")
        type("Name", "Playlist")
        type("Playlist URL", xtream.m3uUrl())
        click("Save")
        assertTrue(texts().contains("  Not activated  ·  Source: Playlist"))
        // The M3U from get.php must give the same sections, categories and items as the
        // player_api.php login.
        assertEquals(viaXtream, catalogue())
    }

    private fun importFile(name: String, text: String) {
        click("Settings")
        click("Import M3U file")
        type("Name", name)
        click("Choose file")
        val pick = shadowOf(activity).nextStartedActivityForResult
        // Choosing a file must start an open-document request for a result. The test answers that
        // request itself.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        val file = File.createTempFile("playlist", ".m3u").apply { writeText(text) }
        // Delivers a temporary file's URI as if the user had picked it in the document picker.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
    }

    @Test
    fun importedFileListsItsEntries() {
        launch()
        importFile("Mine", "#EXTM3U\n#EXTINF:-1 group-title=\"Local\",Channel A\nhttp://a/1\n#EXTINF:-1,Channel B\nhttp://a/2\n")
        section("Live")
        // Channel B has no group-title, so it is listed under "General", after the group named in
        // the file.
        assertEquals(listOf("Local", "General"), categoryNames())
        assertEquals(listOf("Channel A"), gridNames())
        assertEquals("file", store.current!!.type)
    }

    @Test
    fun sourcesAreChosenRefreshedAndRemovedAcrossRestarts() {
        launch(xtreamSource("One"), xtreamSource("Two"))
        click("Settings")
        // "Use" makes Two the current source. After the relaunch the ● mark shows that the choice
        // was kept.
        click("Use")
        launch()
        click("Settings")
        assertTrue(texts().containsAll(listOf("One (xtream)", "● Two (xtream)")))
        store.saveImported("Two", "#EXTINF:-1,Changed\nhttp://a/9\n")
        // Two becomes a file source whose URI does not exist, yet its entries load. This shows
        // that file sources read the text saved under their name, not the URI.
        launch(store.sources[0], Source("Two", "file", "content://two"))
        section("Live")
        assertEquals(listOf("Changed"), gridNames())
        store.saveImported("Two", "#EXTINF:-1,Refreshed\nhttp://a/9\n")
        click("Settings")
        // Refresh reloads the text saved under the name, so the grid changes to the rewritten
        // entry.
        click("Refresh")
        waitFor("the refresh") { gridNames() == listOf("Refreshed") }
        click("Settings")
        // Two is removed, and One is left as the only source.
        click("Remove")
        assertEquals(listOf("One"), store.sources.map { it.name })
    }

    @Test
    fun mistakesAreShownAsMessages() {
        launch()
        click("Settings")
        // Each form is submitted empty. Each must show its message, then be closed before the next
        // form opens.
        for ((form, button, message) in listOf(
            Triple("Add M3U link", "Save", "Enter a name and a URL."),
            Triple("Add Xtream login", "Log in", "Enter a name, a server and a username."),
            Triple("Import M3U file", "Choose file", "Enter a name first.")
        )) {
            click(form)
            click(button)
            assertEquals(message, toast())
            click("Close")
        }
        // The provider answers a wrong password with HTTP 401, which the app shows as the toast
        // "HTTP 401".
        launch(xtreamSource().copy(password = "wrong"))
        waitFor("the 401") { toast() == "HTTP 401" }
        // Nothing listens on port 1 of the loopback address, so the connection is refused.
        launch(xtreamSource(url = "http://127.0.0.1:1"))
        waitFor("the refused connection") { toast().orEmpty().contains("refused", ignoreCase = true) }
        // No text was ever saved under "Lost", so loading this file source fails with the
        // re-import message.
        launch(Source("Lost", "file", "content://lost"))
        waitFor("the missing file") { toast() == "Imported file data not found. Please import it again." }
    }
}
