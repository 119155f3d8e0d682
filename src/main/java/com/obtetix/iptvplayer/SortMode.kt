/*
 * How a section's grid is ordered; Ordering.sortItems applies each mode.
 */
package com.obtetix.iptvplayer

enum class SortMode(val label: String) {
    SERVER("Server order"),
    MY_ORDER("My order"),
    NAME("Name"),
    FAVORITES("Favorites first")
}
