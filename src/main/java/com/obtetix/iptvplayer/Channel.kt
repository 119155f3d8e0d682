/*
 * Describes one playable entry and converts it to and from a JSONObject with the same seven keys,
 * so a saved list can be restored field for field.
 */
package com.obtetix.iptvplayer

import org.json.JSONObject

// A single playable entry; "kind" tells which content section it belongs to.
data class Channel(
    val name: String,
    val url: String,
    val logo: String = "",
    val group: String = "General",
    val kind: String = "live",
    val streamId: String = "",
    val rating: String = ""
) {
    fun toJson(): JSONObject = JSONObject()
        .put("name", name).put("url", url).put("logo", logo)
        .put("group", group).put("kind", kind)
        .put("streamId", streamId).put("rating", rating)

    companion object {
        // Missing keys read as empty strings, and a blank group or kind falls back to "General" or
        // "live", matching the constructor defaults.
        fun fromJson(o: JSONObject): Channel = Channel(
            name = o.optString("name"),
            url = o.optString("url"),
            logo = o.optString("logo"),
            group = o.optString("group", "General").ifBlank { "General" },
            kind = o.optString("kind", "live").ifBlank { "live" },
            streamId = o.optString("streamId"),
            rating = o.optString("rating")
        )
    }
}
