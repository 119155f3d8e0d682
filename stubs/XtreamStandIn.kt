/*
 * Stand-in for an Xtream-style IPTV provider, which cannot be had here. It serves the catalogue in
 * stubs/data/catalogue.json on 127.0.0.1: player_api.php for the actions Xtream.kt sends, get.php
 * with type=m3u_plus as an M3U of the same catalogue, and /logo.png as every logo. Replies are
 * built from the data and the request; a wrong username or password gets HTTP 401.
 */
package com.obtetix.iptvplayer.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class XtreamStandIn(dataDir: File = File("stubs/data")) {
    private val data = JSONObject(File(dataDir, "catalogue.json").readText())
    private val logo = File(dataDir, "logo.png").readBytes()
    private val account = data.getJSONObject("account")
    val username: String = account.getString("username")
    val password: String = account.getString("password")
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun m3uUrl(user: String = username, pass: String = password) = "$url/get.php?username=$user&password=$pass&type=m3u_plus"

    fun start(): XtreamStandIn {
        server.createContext("/") { ex ->
            try { handle(ex) } catch (e: Exception) { reply(ex, 500, e.toString()) }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun reply(ex: HttpExchange, code: Int, body: String, type: String = "application/json") =
        reply(ex, code, body.toByteArray(), type)

    private fun reply(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (path == "/logo.png") return reply(ex, 200, logo, "image/png")
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        // The stream, movie and episode paths that the M3U entries point at (/live/...,
        // /movie/..., /series/...) get 404 here, unlike an Xtream server, which serves the media
        // at them.
        if (path != "/player_api.php" && path != "/get.php") return reply(ex, 404, "{\"error\":\"Not found\"}")
        if (q["username"] != username || q["password"] != password) return reply(ex, 401, "{\"user_info\":{\"auth\":0}}")
        if (path == "/get.php") {
            if (q["type"] != "m3u_plus") return reply(ex, 400, "unknown type")
            return reply(ex, 200, m3u(), "audio/x-mpegurl")
        }
        val body: Any = when (val action = q["action"]) {
            null -> JSONObject().put("user_info", JSONObject(account.toString()).put("auth", 1))
                .put("server_info", JSONObject().put("url", "127.0.0.1").put("port", server.address.port.toString()))
            "get_live_categories" -> categories("live")
            "get_vod_categories" -> categories("vod")
            "get_series_categories" -> categories("series")
            "get_live_streams" -> list("live", "streams") { o ->
                JSONObject().put("stream_id", o.getString("id")).put("stream_icon", "$url/logo.png")
                    .put("container_extension", o.optString("extension", "ts"))
            }
            "get_vod_streams" -> list("vod", "streams") { o ->
                JSONObject().put("stream_id", o.getString("id")).put("stream_icon", "$url/logo.png")
                    .put("rating", o.getString("rating")).put("container_extension", o.optString("extension", "mp4"))
            }
            "get_series" -> list("series", "shows") { o ->
                JSONObject().put("series_id", o.getString("id")).put("cover", "$url/logo.png")
                    .put("plot", o.getString("plot")).put("rating", o.getString("rating"))
            }
            "get_series_info" -> seriesInfo(q["series_id"] ?: "") ?: return reply(ex, 200, "{\"episodes\":[]}")
            "get_vod_info" -> vodInfo(q["vod_id"] ?: "") ?: return reply(ex, 200, "[]")
            "get_short_epg" -> shortEpg(q["stream_id"] ?: "", q["limit"]?.toIntOrNull() ?: 4)
            else -> return reply(ex, 400, "{\"error\":\"Unknown action $action\"}")
        }
        reply(ex, 200, body.toString())
    }

    private fun items(section: String, key: String): List<JSONObject> =
        data.getJSONObject(section).getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun categories(section: String) = JSONArray(items(section, "categories").map {
        JSONObject().put("category_id", it.getString("id")).put("category_name", it.getString("name")).put("parent_id", 0)
    })

    private fun list(section: String, key: String, fields: (JSONObject) -> JSONObject) = JSONArray(items(section, key).map {
        fields(it).put("name", it.getString("name")).put("category_id", it.getString("category"))
    })

    private fun seriesInfo(id: String): JSONObject? {
        val show = items("series", "shows").firstOrNull { it.getString("id") == id } ?: return null
        val seasons = show.getJSONObject("seasons")
        val episodes = JSONObject()
        for (season in seasons.keys()) episodes.put(season, JSONArray(episodesOf(seasons, season).map {
            JSONObject().put("id", it.getString("id")).put("title", it.getString("title"))
                .put("episode_num", it.getInt("episode")).put("season", season.toInt()).put("container_extension", "mp4")
        }))
        return JSONObject().put("info", JSONObject().put("name", show.getString("name")).put("plot", show.getString("plot")))
            .put("episodes", episodes)
    }

    private fun episodesOf(seasons: JSONObject, season: String) =
        seasons.getJSONArray(season).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun vodInfo(id: String): JSONObject? {
        val movie = items("vod", "streams").firstOrNull { it.getString("id") == id } ?: return null
        val info = JSONObject()
        for (k in listOf("name", "plot", "genre", "releasedate", "rating")) info.put(k, movie.getString(k))
        return JSONObject().put("info", info)
            .put("movie_data", JSONObject().put("stream_id", id).put("container_extension", movie.optString("extension", "mp4")))
    }

    /**
     * Each channel's guide repeats its programme list from the start of yesterday; the listings
     * still running or to come are returned, at most limit of them.
     */
    private fun shortEpg(streamId: String, limit: Int): JSONObject {
        val listings = JSONArray()
        val programmes = items("live", "streams").firstOrNull { it.getString("id") == streamId }?.optJSONArray("epg")
        if (programmes != null && programmes.length() > 0) {
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val b64 = Base64.getEncoder()
            val now = System.currentTimeMillis()
            var t = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_MONTH, -1)
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            var i = 0
            while (listings.length() < limit) {
                val p = programmes.getJSONObject(i++ % programmes.length())
                val end = t + p.getInt("minutes") * 60_000L
                if (end > now) listings.put(JSONObject()
                    .put("epg_id", i).put("channel_id", streamId)
                    .put("title", b64.encodeToString(p.getString("title").toByteArray()))
                    .put("description", b64.encodeToString(p.getString("description").toByteArray()))
                    .put("start", fmt.format(Date(t))).put("end", fmt.format(Date(end))))
                t = end
            }
        }
        return JSONObject().put("epg_listings", listings)
    }

    /** The whole catalogue as an M3U whose URLs take the forms of Xtream.streamUrl, movieUrl and episodeUrl. */
    private fun m3u(): String {
        val sb = StringBuilder("#EXTM3U\n")
        fun entry(name: String, group: String, link: String) =
            sb.append("#EXTINF:-1 tvg-name=\"$name\" tvg-logo=\"$url/logo.png\" group-title=\"$group\",$name\n$link\n")
        fun group(section: String, id: String) = items(section, "categories").first { it.getString("id") == id }.getString("name")
        val creds = "$username/$password"
        for (o in items("live", "streams")) entry(o.getString("name"), group("live", o.getString("category")),
            "$url/live/$creds/${o.getString("id")}.${o.optString("extension", "ts")}")
        for (o in items("vod", "streams")) entry(o.getString("name"), group("vod", o.getString("category")),
            "$url/movie/$creds/${o.getString("id")}.${o.optString("extension", "mp4")}")
        for (show in items("series", "shows")) {
            val seasons = show.getJSONObject("seasons")
            for (season in seasons.keys()) for (e in episodesOf(seasons, season)) {
                val name = "%s S%02dE%02d %s".format(show.getString("name"), season.toInt(), e.getInt("episode"), e.getString("title"))
                entry(name, group("series", show.getString("category")), "$url/series/$creds/${e.getString("id")}.mp4")
            }
        }
        return sb.toString()
    }
}
