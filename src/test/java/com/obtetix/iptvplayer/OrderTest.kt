/*
 * Checks ordering through the UI. The Sort button cycles through the modes and each section keeps
 * its own, My order moves items and categories and keeps them after a restart until Reset order,
 * favourites persist and lead in Favorites mode, and the chosen theme is restored on launch.
 * Persistence is tested by calling launch() with no sources, which restarts the activity on what
 * Store saved.
 */
package com.obtetix.iptvplayer

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OrderTest : AppHarness() {
    private val serverOrder = listOf("City News", "Business Today", "Late Desk")

    @Test
    fun sortModesOrderACategoryAndStayPerSection() {
        launch(xtreamSource())
        section("Live")
        assertEquals(serverOrder, gridNames())
        // Each click on the button labelled with the current mode moves to the next entry of
        // SortMode: Server order, then My order, then Name, so the grid ends up sorted by name.
        click("Sort: Server order")
        click("Sort: My order")
        assertEquals(listOf("Business Today", "City News", "Late Desk"), gridNames())
        launch()
        section("Live")
        // The Name mode chosen for Live came back after the restart, while Movies still has its
        // own default.
        assertTrue(texts().contains("Sort: Name"))
        section("Movies")
        assertTrue(texts().contains("Sort: Server order"))
    }

    @Test
    fun myOrderMovesItemsAndCategoriesUntilReset() {
        launch(xtreamSource())
        section("Live")
        // One click switches from Server order to My order; ◀ Move then shifts the picked item one
        // place earlier, Late Desk from third to second, and Sports from second to first among the
        // categories.
        click("Sort: Server order")
        clickItem("Late Desk")
        click("◀ Move")
        clickCategory("Sports")
        click("◀ Move")
        launch()
        section("Live")
        assertEquals(listOf("Sports", "News", "Kids"), categoryNames())
        clickCategory("News")
        assertEquals(listOf("City News", "Late Desk", "Business Today"), gridNames())
        // Reset order puts both the categories and the channels back in server order.
        click("Reset order")
        assertEquals(listOf("News", "Sports", "Kids"), categoryNames())
        assertEquals(serverOrder, gridNames())
    }

    @Test
    fun favoritesSurviveARestartAndLeadInFavoritesMode() {
        launch(xtreamSource())
        section("Live")
        // A long press on position 2, Late Desk, toggles it as a favourite.
        grid().onItemLongClickListener.onItemLongClick(grid(), null, 2, 2)
        assertEquals("Added to favorites", toast())
        launch()
        section("Live")
        assertEquals("♥ Late Desk", cardText(2))
        // Three clicks run Server order → My order → Name → Favorites first; the favourite leads,
        // and the other channels keep server order.
        click("Sort: Server order")
        click("Sort: My order")
        click("Sort: Name")
        assertEquals(listOf("Late Desk", "City News", "Business Today"), gridNames())
        // Unfavouriting the first card leaves no favourites, so the grid falls back to server
        // order.
        grid().onItemLongClickListener.onItemLongClick(grid(), null, 0, 0)
        assertEquals("Removed from favorites", toast())
        assertEquals(serverOrder, gridNames())
    }

    @Test
    fun chosenThemeIsShownAndRestored() {
        launch()
        click("Settings")
        click(Ui.AppTheme.CRIMSON_DARK.label)
        val chosen = views().filterIsInstance<Button>().single { it.text == Ui.AppTheme.CRIMSON_DARK.label }
        // The chosen theme's button is drawn in the accent text colour.
        assertEquals(Ui.accentText, chosen.currentTextColor)
        // A new process starts with the default theme in memory.
        Ui::class.java.getDeclaredField("currentTheme").apply { isAccessible = true }.set(null, Ui.AppTheme.NAVY_TEAL)
        launch()
        assertEquals(Ui.AppTheme.CRIMSON_DARK, Ui.currentTheme)
    }
}
