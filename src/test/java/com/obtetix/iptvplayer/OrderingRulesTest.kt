/*
 * Unit checks of Ordering and of Channel's JSON form: how a saved manual order is applied, how
 * SERVER and FAVORITES sort, which moves are refused, how order keys survive encoding, and how
 * storage keys are prefixed by source and section. It extends AppHarness only to run under
 * Robolectric and launches no activity.
 */
package com.obtetix.iptvplayer

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OrderingRulesTest : AppHarness() {
    @Test
    fun manualOrderIgnoresRepeatedAndUnknownKeysAndKeepsDuplicatesTogether() {
        val items = listOf("a1", "b1", "c1", "a2")
        // Keys are taken from the first letter. "c" puts c1 first, unknown "x" and the repeated
        // "c" are ignored, "a" brings a1 and a2 together, and the unlisted b1 comes last.
        assertEquals(listOf("c1", "a1", "a2", "b1"),
            Ordering.applyManualOrder(items, listOf("c", "x", "a", "c"), { it.take(1) }))
        // SERVER keeps the incoming order and ignores the saved one.
        assertEquals(items, Ordering.sortItems(items, SortMode.SERVER, listOf("c"), { it.take(1) }, { it }))
        // a and b are favourites and c is not, so c comes last; among the favourites, b comes
        // before a, as in the saved order.
        assertEquals(listOf("b", "a", "c"), Ordering.sortItems(listOf("a", "b", "c"), SortMode.FAVORITES, listOf("b"), { it }, { it }, { it != "c" }))
    }

    @Test
    fun moveRefusesOutOfRangeAndStandingStill() {
        val list = listOf("a", "b", "c")
        // Moving index 0 to index 2 takes "a" out and puts it back last.
        assertEquals(listOf("b", "c", "a"), Ordering.move(list, 0, 2))
        // Null for a target past the end, for a negative source index and for a move onto itself.
        assertNull(Ordering.move(list, 0, 3))
        assertNull(Ordering.move(list, -1, 0))
        assertNull(Ordering.move(list, 1, 1))
    }

    @Test
    fun keysSurviveEncodingWithTheirEscapes() {
        // Keys containing a newline, a backslash, a literal backslash-n and an empty string must
        // all come back unchanged.
        val keys = listOf("plain", "two\nlines", "back\\slash", "literal\\n", "")
        assertEquals(keys, Ordering.decodeKeys(Ordering.encodeKeys(keys)))
        // In raw text, a backslash just before the line break and an unknown escape such as \x are
        // kept as they are.
        assertEquals(listOf("end\\", "odd\\x"), Ordering.decodeKeys("end\\\nodd\\x"))
        // A list holding only the empty key comes back empty, so this one list does not survive
        // the round trip.
        assertEquals(emptyList<String>(), Ordering.decodeKeys(Ordering.encodeKeys(listOf(""))))
    }

    @Test
    fun sectionPrefixCoversBothKeyKindsOfOneSourceAndSection() {
        // The prefix is built from the source key and the section; item and category keys for that
        // pair both match, while another user or another section does not.
        val prefix = Ordering.sectionPrefix("xtream|h|u", "Live")
        assertTrue(Ordering.itemsKey("xtream|h|u", "Live", "News").startsWith(prefix))
        assertTrue(Ordering.categoriesKey("xtream|h|u", "Live").startsWith(prefix))
        assertTrue(!Ordering.categoriesKey("xtream|h|v", "Live").startsWith(prefix))
        assertTrue(!Ordering.categoriesKey("xtream|h|u", "Movies").startsWith(prefix))
    }

    @Test
    fun channelJsonFallsBackToTheDefaults() {
        val c = Channel("N", "U", "L", "G", "movie", "7", "8")
        assertEquals(c, Channel.fromJson(c.toJson()))
        // A blank group and an empty kind fall back to the constructor defaults, so the result
        // equals Channel("", "").
        assertEquals(Channel("", ""), Channel.fromJson(JSONObject().put("group", " ").put("kind", "")))
    }
}
