/*
 * The app's saved state: sources and the current one in SharedPreferences, imported playlist text
 * as one file per source name, favourites as Channel JSON, saved orders under Ordering's keys, and
 * the sort mode of each section.
 */
package com.obtetix.iptvplayer

import android.content.Context
import java.io.File
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

class Store(private val ctx: Context) {
    private val prefs = ctx.getSharedPreferences("store", Context.MODE_PRIVATE)

    var sources: List<Source>
        get() = sourcesFromJson(JSONArray(prefs.getString("sources", "[]")))
        set(value) = prefs.edit().putString("sources", sourcesToJson(value).toString()).apply()

    var currentName: String?
        get() = prefs.getString("current", null)
        set(value) = prefs.edit().putString("current", value).apply()

    /** The chosen source, else the first saved one. */
    val current: Source?
        get() = sources.let { all -> all.firstOrNull { it.name == currentName } ?: all.firstOrNull() }

    var favorites: List<Channel>
        get() = JSONArray(prefs.getString("favorites", "[]")).let { a ->
            (0 until a.length()).map { Channel.fromJson(a.getJSONObject(it)) }
        }
        set(value) = prefs.edit().putString("favorites", JSONArray(value.map { it.toJson() }).toString()).apply()

    private fun importedFile(name: String) = File(ctx.filesDir, "imported_" + URLEncoder.encode(name, "UTF-8") + ".m3u")

    fun saveImported(name: String, text: String) = importedFile(name).writeText(text)

    fun loadImported(name: String): String? = importedFile(name).takeIf { it.exists() }?.readText()

    fun loadOrder(key: String): List<String> = Ordering.decodeKeys(prefs.getString(key, null))

    fun saveOrder(key: String, keys: List<String>) = prefs.edit().putString(key, Ordering.encodeKeys(keys)).apply()

    /** Removes every saved order whose key starts with prefix. */
    fun removeOrders(prefix: String) {
        val e = prefs.edit()
        prefs.all.keys.filter { it.startsWith(prefix) }.forEach { e.remove(it) }
        e.apply()
    }

    fun sortMode(section: String): SortMode =
        SortMode.entries.firstOrNull { it.name == prefs.getString("sort|$section", null) } ?: SortMode.SERVER

    fun setSortMode(section: String, mode: SortMode) = prefs.edit().putString("sort|$section", mode.name).apply()

    companion object {
        fun sourcesToJson(list: List<Source>) = JSONArray(list.map {
            JSONObject().put("name", it.name).put("type", it.type).put("url", it.url)
                .put("username", it.username).put("password", it.password)
        })

        fun sourcesFromJson(a: JSONArray): List<Source> = (0 until a.length()).map {
            val o = a.getJSONObject(it)
            Source(o.optString("name"), o.optString("type"), o.optString("url"), o.optString("username"), o.optString("password"))
        }
    }
}
