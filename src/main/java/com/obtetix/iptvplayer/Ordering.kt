/*
 * Reorders channel or category lists by a saved key list, by name, or favorites first, and builds
 * the storage keys for those saved orders. Saved orders are newline-joined strings with backslash
 * escapes, which encodeKeys writes and decodeKeys reads back. Each key embeds a 16-hex SHA-256
 * prefix of the source key, so each source gets its own orders.
 */
package com.obtetix.iptvplayer

import java.security.MessageDigest

/**
 * User-visible channel/category ordering. Keys:
 *  - "ord|<sourceHash16>|<section>|categories"
 *  - "ord|<sourceHash16>|<section>|items|<categoryId>"
 */
object Ordering {
    /** Saved order first (repeated saved keys are ignored), remaining items appended in list order. */
    fun <T> applyManualOrder(
        items: List<T>,
        savedKeys: List<String>,
        keyOf: (T) -> String,
    ): List<T> {
        if (savedKeys.isEmpty() || items.isEmpty()) return items
        // Items sharing a key queue up in list order, so duplicates stay together in their
        // original relative order.
        val byId = HashMap<String, ArrayDeque<T>>()
        for (it in items) {
            val id = keyOf(it)
            byId.getOrPut(id) { ArrayDeque() }.addLast(it)
        }
        val out = ArrayList<T>(items.size)
        val placed = HashSet<String>()
        for (id in savedKeys) {
            if (!placed.add(id)) continue
            val q = byId[id] ?: continue
            while (q.isNotEmpty()) out.add(q.removeFirst())
        }
        for (it in items) {
            val q = byId[keyOf(it)] ?: continue
            // The identity check adds each item once: saved keys have emptied queues, and for
            // repeated keys only the queue head is taken. Example: items a,b,c with saved keys c,a
            // gives c,a,b.
            if (q.isNotEmpty() && q.first() === it) {
                out.add(q.removeFirst())
            }
        }
        return out
    }

    fun <T> sortItems(
        items: List<T>,
        mode: SortMode,
        savedKeys: List<String>,
        keyOf: (T) -> String,
        titleOf: (T) -> String,
        isFavorite: (T) -> Boolean = { false },
    ): List<T> = when (mode) {
        SortMode.SERVER -> items
        SortMode.MY_ORDER -> applyManualOrder(items, savedKeys, keyOf)
        // Compares lowercased titles, and sortedBy is stable, so equal titles keep their incoming
        // order.
        SortMode.NAME -> items.sortedBy { titleOf(it).lowercase() }
        SortMode.FAVORITES -> {
            val ordered = applyManualOrder(items, savedKeys, keyOf)
            // Each group keeps the manual order, so favorites lead in saved order.
            ordered.filter { isFavorite(it) } + ordered.filter { !isFavorite(it) }
        }
    }

    /** Move element from index `from` to index `to`. Returns null if an index is out of range or both are equal. */
    fun <T> move(list: List<T>, from: Int, to: Int): List<T>? {
        if (from !in list.indices || to !in list.indices || from == to) return null
        val m = list.toMutableList()
        // Removal happens first, so to indexes the shortened list: moving 0 to 2 in a,b,c gives
        // b,c,a.
        m.add(to, m.removeAt(from))
        return m
    }

    fun encodeKeys(keys: List<String>): String =
        keys.joinToString("\n") {
            // Backslashes are doubled before newlines are escaped, so a key containing a literal
            // backslash followed by n decodes back unchanged.
            it.replace("\\", "\\\\").replace("\n", "\\n")
        }

    fun decodeKeys(raw: String?): List<String> {
        // A list holding only an empty key encodes to an empty string and so decodes as no keys.
        if (raw.isNullOrEmpty()) return emptyList()
        return raw.split("\n").map { line ->
            buildString(line.length) {
                var i = 0
                while (i < line.length) {
                    val c = line[i]
                    // A lone backslash at the end of a line has no following character and is kept
                    // as is.
                    if (c == '\\' && i + 1 < line.length) {
                        // Unknown escapes keep the backslash and continue with the next character
                        when (line[i + 1]) {
                            '\\' -> { append('\\'); i += 2 }
                            'n' -> { append('\n'); i += 2 }
                            else -> { append(c); i++ }
                        }
                    } else {
                        append(c)
                        i++
                    }
                }
            }
        }
    }

    /** Stable 16-hex SHA-256 prefix of the source key. */
    fun sourceHash(sourceKey: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(sourceKey.toByteArray(Charsets.UTF_8))
        // Each byte, negative ones included, becomes two lowercase hex digits, giving 64
        // characters of which 16 are kept.
        val hex = digest.joinToString("") { "%02x".format(it) }
        return hex.take(16)
    }

    fun itemsKey(sourceKey: String, section: String, categoryId: String): String =
        "ord|${sourceHash(sourceKey)}|$section|items|$categoryId"

    /**
     * Both this and itemsKey begin with the sectionPrefix for the same source and section.
     */
    fun categoriesKey(sourceKey: String, section: String): String =
        "ord|${sourceHash(sourceKey)}|$section|categories"

    /** "ord|<hash>|<section>|" — common prefix of all keys of one section. */
    fun sectionPrefix(sourceKey: String, section: String): String =
        "ord|${sourceHash(sourceKey)}|$section|"
}
