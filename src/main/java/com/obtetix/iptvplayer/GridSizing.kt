/*
 * Works out how many grid columns fit beside the category list: the category width steps up with
 * screen width, and the remaining width, minus padding, is divided by a target card width.
 */
package com.obtetix.iptvplayer

import kotlin.math.roundToInt

// Column counts derived from the width left beside the category list.
object GridSizing {
    const val CONTENT_HORIZONTAL_PADDING_DP = 32
    private const val LIVE_TARGET_CARD_WIDTH_DP = 104
    private const val POSTER_TARGET_CARD_WIDTH_DP = 96
    private const val MIN_SPAN = 4
    private const val MAX_SPAN = 10
    private const val MIN_CONTENT_WIDTH_DP = 320

    fun contentWidthDp(screenWidthDp: Int): Int =
        (screenWidthDp - categoryWidthDp(screenWidthDp) - CONTENT_HORIZONTAL_PADDING_DP)
            .coerceAtLeast(MIN_CONTENT_WIDTH_DP)

    fun liveSpan(screenWidthDp: Int): Int =
        spanFor(contentWidthDp(screenWidthDp), LIVE_TARGET_CARD_WIDTH_DP)

    fun posterSpan(screenWidthDp: Int): Int =
        spanFor(contentWidthDp(screenWidthDp), POSTER_TARGET_CARD_WIDTH_DP)

    /**
     * Rounds to the nearest count and clamps it to 4..10; e.g. a 960 dp screen leaves
     * 960-260-32=668 dp, so 668/104≈6.4 gives 6 live columns and 668/96≈7.0 gives 7 poster
     * columns.
     */
    private fun spanFor(contentWidthDp: Int, targetCardWidthDp: Int): Int =
        (contentWidthDp.toFloat() / targetCardWidthDp)
            .roundToInt()
            .coerceIn(MIN_SPAN, MAX_SPAN)

    fun categoryWidthDp(screenWidthDp: Int): Int = when {
        screenWidthDp <= 760 -> 196
        screenWidthDp <= 920 -> 216
        else -> 260
    }
}
