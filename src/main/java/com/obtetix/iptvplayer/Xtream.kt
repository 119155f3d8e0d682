/*
 * Builds Xtream player_api.php request URLs and direct playback URLs from a server, username and
 * password, and turns the JSON replies into Channel, SeriesItem, Episode, EpgProgram and UserInfo
 * values. Each fetch method gets the response text from Net.getText and parses it with org.json,
 * so malformed JSON surfaces as a JSONException. List fetches first load the matching category
 * table, so each item can carry a category name, falling back to "General". Missing optional
 * fields become placeholders or empty strings. Helpers at the end turn raw expiry and rating
 * values into display text.
 */
package com.obtetix.iptvplayer

import android.util.Base64
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

object Xtream {

    fun normalizeServer(server: String): String {
        var s = server.trim().trimEnd('/')
        if (!s.startsWith("http://", true) && !s.startsWith("https://", true)) {
            s = "http://$s"
        }
        return s
    }

    /**
     * Username, password and extra values are percent-encoded, so a space becomes "+". The action
     * and extra keys are inserted as given, so callers must pass URL-safe keys. Extra pairs follow
     * the map's iteration order.
     */
    fun apiUrl(server: String, user: String, pass: String, action: String, extra: Map<String, String> = emptyMap()): String {
        val base = normalizeServer(server)
        val u = URLEncoder.encode(user, "UTF-8")
        val p = URLEncoder.encode(pass, "UTF-8")
        val sb = StringBuilder("$base/player_api.php?username=$u&password=$p&action=$action")
        for ((k, v) in extra) sb.append("&$k=").append(URLEncoder.encode(v, "UTF-8"))
        return sb.toString()
    }

    /**
     * Builds a path of the form /live/user/pass/id.ext. User and pass are inserted as given, not
     * encoded. The extension defaults to ts.
     */
    fun streamUrl(server: String, user: String, pass: String, streamId: String, ext: String = "ts"): String =
        "${normalizeServer(server)}/live/$user/$pass/$streamId.$ext"

    fun movieUrl(server: String, user: String, pass: String, streamId: String, ext: String = "mp4"): String =
        "${normalizeServer(server)}/movie/$user/$pass/$streamId.$ext"

    fun episodeUrl(server: String, user: String, pass: String, episodeId: String, ext: String = "mp4"): String =
        "${normalizeServer(server)}/series/$user/$pass/$episodeId.$ext"

    /**
     * Maps category_id to category_name, with blank names becoming "General". If an id appears
     * twice, the later entry wins. An entry without an id is stored under the empty key, because
     * optString returns "" for missing fields.
     */
    private fun fetchCategories(server: String, user: String, pass: String, action: String): Map<String, String> {
        val json = Net.getText(apiUrl(server, user, pass, action))
        val map = HashMap<String, String>()
        val arr = JSONArray(json)
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            map[o.optString("category_id")] = o.optString("category_name").ifBlank { "General" }
        }
        return map
    }

    /** Returns live channels. */
    fun fetchLive(server: String, user: String, pass: String): List<Channel> {
        // The category request runs before the stream request, so one call makes two network round
        // trips.
        val cats = fetchCategories(server, user, pass, "get_live_categories")
        val json = Net.getText(apiUrl(server, user, pass, "get_live_streams"))
        val arr = JSONArray(json)
        val out = ArrayList<Channel>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val sid = o.optString("stream_id")
            // Entries without a stream_id are skipped, because no playable URL can be built for
            // them.
            if (sid.isBlank()) continue
            val ext = o.optString("container_extension").ifBlank { "ts" }
            // When the stream's category_id is absent from cats, the group falls back to
            // "General".
            out.add(
                Channel(
                    name = o.optString("name").ifBlank { "Channel $sid" },
                    url = streamUrl(server, user, pass, sid, ext),
                    logo = o.optString("stream_icon"),
                    group = cats[o.optString("category_id")] ?: "General",
                    kind = "live",
                    streamId = sid
                )
            )
        }
        return out
    }

    /**
     * Follows the same flow as fetchLive, but builds movie URLs with a default mp4 extension and
     * also keeps the provider rating.
     */
    fun fetchVod(server: String, user: String, pass: String): List<Channel> {
        val cats = fetchCategories(server, user, pass, "get_vod_categories")
        val json = Net.getText(apiUrl(server, user, pass, "get_vod_streams"))
        val arr = JSONArray(json)
        val out = ArrayList<Channel>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val id = o.optString("stream_id")
            if (id.isBlank()) continue
            val ext = o.optString("container_extension").ifBlank { "mp4" }
            out.add(
                Channel(
                    name = o.optString("name").ifBlank { "Movie $id" },
                    url = movieUrl(server, user, pass, id, ext),
                    logo = o.optString("stream_icon"),
                    group = cats[o.optString("category_id")] ?: "General",
                    kind = "movie",
                    streamId = id,
                    rating = o.optString("rating")
                )
            )
        }
        return out
    }

    /**
     * Builds no playback URL. The seriesId is kept so that fetchSeriesInfo can later load the
     * episodes.
     */
    fun fetchSeries(server: String, user: String, pass: String): List<SeriesItem> {
        val cats = fetchCategories(server, user, pass, "get_series_categories")
        val json = Net.getText(apiUrl(server, user, pass, "get_series"))
        val arr = JSONArray(json)
        val out = ArrayList<SeriesItem>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val id = o.optString("series_id")
            if (id.isBlank()) continue
            out.add(
                SeriesItem(
                    name = o.optString("name").ifBlank { "Series $id" },
                    seriesId = id,
                    logo = o.optString("cover"),
                    group = cats[o.optString("category_id")] ?: "General",
                    plot = o.optString("plot"),
                    rating = o.optString("rating")
                )
            )
        }
        return out
    }

    /**
     * Accepts two response shapes for "episodes": an object keyed by season, or a flat array
     * treated as season 1.
     */
    fun fetchSeriesInfo(server: String, user: String, pass: String, seriesId: String): List<Episode> {
        val json = Net.getText(apiUrl(server, user, pass, "get_series_info", mapOf("series_id" to seriesId)))
        val root = JSONObject(json)
        val episodes = ArrayList<Episode>()
        val epObj = root.optJSONObject("episodes")
        if (epObj != null) {
            for (season in epObj.keys()) {
                // A season key that is not a number is filed as season 1.
                val sNum = season.toIntOrNull() ?: 1
                // A season key whose value is not an array is skipped.
                val arr = epObj.optJSONArray(season) ?: continue
                for (j in 0 until arr.length()) {
                    addEpisode(episodes, server, user, pass, arr.getJSONObject(j), sNum)
                }
            }
        } else {
            val arr = root.optJSONArray("episodes") // list form
            if (arr != null) {
                for (j in 0 until arr.length()) {
                    addEpisode(episodes, server, user, pass, arr.getJSONObject(j), 1)
                }
            }
        }
        // Orders episodes by season, then by episode number. sortedWith is stable, so ties keep
        // their parse order.
        return episodes.sortedWith(compareBy({ it.season }, { it.number }))
    }

    /**
     * An episode's own "season" field overrides the season taken from the key. A missing
     * episode_num becomes 0, so that episode sorts first in its season.
     */
    private fun addEpisode(
        out: ArrayList<Episode>, server: String, user: String, pass: String, o: JSONObject, defaultSeason: Int
    ) {
        val id = o.optString("id")
        if (id.isBlank()) return
        val ext = o.optString("container_extension").ifBlank { "mp4" }
        out.add(
            Episode(
                id = id,
                title = o.optString("title"),
                season = o.optInt("season", defaultSeason),
                number = o.optInt("episode_num", 0),
                url = episodeUrl(server, user, pass, id, ext)
            )
        )
    }

    /**
     * Fetches the full movie description from get_vod_info.
     * Returns plot text plus optional genre / release date / rating line.
     */
    fun fetchVodPlot(server: String, user: String, pass: String, vodId: String): String {
        val json = Net.getText(apiUrl(server, user, pass, "get_vod_info", mapOf("vod_id" to vodId)))
        // If the response has no "info" object, an empty string is returned instead of failing.
        val info = JSONObject(json).optJSONObject("info") ?: return ""
        val plot = info.optString("plot").ifBlank { info.optString("description") }
        val parts = listOf(
            info.optString("genre"),
            info.optString("releasedate").ifBlank { info.optString("releaseDate") },
            info.optString("rating").let { if (it.isNotBlank()) "★ $it" else "" }
        ).filter { it.isNotBlank() }
        // Example: genre "Drama" and rating "7" give "Drama  •  ★ 7", then a blank line, then the
        // plot. Blank parts are dropped, so no stray separator or empty paragraph appears.
        return listOf(parts.joinToString("  •  "), plot)
            .filter { it.isNotBlank() }.joinToString("\n\n")
    }

    /**
     * Fetches current + next programme from the short EPG endpoint.
     * Titles/descriptions are base64-decoded when possible.
     */
    fun fetchShortEpg(
        server: String, user: String, pass: String, streamId: String
    ): Pair<EpgProgram?, EpgProgram?> {
        // A blank id returns two nulls without making any request.
        if (streamId.isBlank()) return null to null
        val json = Net.getText(
            apiUrl(server, user, pass, "get_short_epg", mapOf("stream_id" to streamId, "limit" to "2"))
        )
        val listings = JSONObject(json).optJSONArray("epg_listings") ?: return null to null

        fun parseItem(i: Int): EpgProgram? {
            if (i >= listings.length()) return null
            val o = listings.getJSONObject(i)
            // If Base64.decode rejects the text, it throws, and the text is returned unchanged.
            fun dec(s: String): String = try {
                String(Base64.decode(s, Base64.DEFAULT), Charsets.UTF_8)
            } catch (_: Exception) { s }
            val title = dec(o.optString("title")).trim()
            if (title.isBlank()) return null
            // The start and end times keep only the first five characters after the first space.
            // For example, "day 20:30:00" becomes "20:30". A value with no space is cut from its
            // own start.
            return EpgProgram(
                title = title,
                start = o.optString("start").substringAfter(" ").take(5),
                end = o.optString("end").substringAfter(" ").take(5),
                description = dec(o.optString("description")).trim()
            )
        }
        // The request asks for only two listings. Either half of the pair is null when that
        // listing is missing or its title is blank.
        return parseItem(0) to parseItem(1)
    }

    /** Parses the user_info block of the account JSON. */
    fun parseUserInfo(json: String): UserInfo? {
        // The helper clean turns the literal text "null" into an empty string, so callers only have
        // to check for blank values.
        val o = JSONObject(json).optJSONObject("user_info") ?: return null
        fun clean(k: String): String {
            val v = o.optString(k).trim()
            return if (v.equals("null", true)) "" else v
        }
        return UserInfo(
            username = clean("username"),
            status = clean("status"),
            expDate = clean("exp_date"),
            maxConnections = clean("max_connections"),
            activeConnections = clean("active_cons"),
            isTrial = clean("is_trial"),
            createdAt = clean("created_at")
        )
    }

    /** Fetches user_info (exp date, status, connections). */
    fun fetchUserInfo(server: String, user: String, pass: String): UserInfo? {
        // Calls player_api.php with no action, which returns the account block that parseUserInfo
        // reads. The credentials are encoded the same way as in apiUrl.
        val base = normalizeServer(server)
        val u = URLEncoder.encode(user, "UTF-8")
        val p = URLEncoder.encode(pass, "UTF-8")
        return parseUserInfo(Net.getText("$base/player_api.php?username=$u&password=$p"))
    }

    /** Formats Xtream's exp_date epoch (seconds) as MM-dd-yyyy. */
    fun formatExpiry(expDate: String, timeZone: TimeZone = TimeZone.getDefault()): String? {
        // Input that is not a number, or is zero or negative, returns null.
        val secs = expDate.trim().toLongOrNull() ?: return null
        if (secs <= 0) return null
        // Example: "86400" in UTC becomes 01-02-1970. The value in seconds is multiplied by 1000
        // because Date takes milliseconds. Locale.US keeps ASCII digits.
        return SimpleDateFormat("MM-dd-yyyy", Locale.US)
            .apply { this.timeZone = timeZone }
            .format(Date(secs * 1000))
    }

    /** Compact rating display while preserving non-numeric provider values such as N/A. */
    fun formatRating(raw: String): String {
        val value = raw.trim()
        if (value.isEmpty() || value.equals("null", true)) return ""
        // Numeric text is shown with one decimal place, so "8" becomes "8.0" and "7.46" becomes
        // "7.5". Text that is not a number, such as "N/A", is returned as given.
        return value.toDoubleOrNull()?.let { String.format(Locale.US, "%.1f", it) } ?: value
    }
}
