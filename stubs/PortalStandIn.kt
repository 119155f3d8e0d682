/*
 * Plain stand-in for the device portal, which cannot be had here. It keeps devices in memory and
 * answers /api/register, /api/pair-code, /api/status, /api/playlist, /api/unpair and /api/sync, the
 * /pair page (an HTML form that pairs a device with a live code and assigns its playlist) and /pay
 * (payment is not available). It never activates a device or starts a trial: every status says
 * activation_status "none" and gating true.
 */
package com.obtetix.iptvplayer.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import org.json.JSONObject

class PortalStandIn {
    class Device(val secret: String, val code: String) {
        var paired = false
        var email = ""
        var playlist: JSONObject? = null
        var playlistUpdatedAt = 0L
        var updatedAt = System.currentTimeMillis()
        var sync: JSONObject? = null
    }

    private class PairCode(val mac: String, val expiresAt: Long)

    val devices = HashMap<String, Device>()
    private val codes = HashMap<String, PairCode>()
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): PortalStandIn {
        server.createContext("/") { ex ->
            try {
                synchronized(this) { handle(ex) }
            } catch (e: Exception) {
                reply(ex, 500, JSONObject().put("error", e.toString()).toString())
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun reply(ex: HttpExchange, code: Int, body: String, type: String = "application/json") {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun error(ex: HttpExchange, code: Int, msg: String) = reply(ex, code, JSONObject().put("error", msg).toString())

    private fun form(text: String) = text.split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun sixDigits() = "%06d".format(random.nextInt(1_000_000))

    private fun status(mac: String, d: Device) = JSONObject()
        .put("mac", mac).put("paired", d.paired).put("device_code", d.code).put("email", d.email)
        .put("updated_at", d.updatedAt).put("playlist_updated_at", d.playlistUpdatedAt)
        .put("playlist_type", d.playlist?.optString("type") ?: "")
        .put("activation_status", "none").put("gating", true)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = form(ex.requestURI.rawQuery ?: "")
        val text = ex.requestBody.bufferedReader().readText()
        val body = if (ex.requestMethod == "POST" && text.startsWith("{")) JSONObject(text) else JSONObject()
        val mac = (query["mac"] ?: body.optString("mac")).trim().uppercase()
        when (path) {
            "/pay" -> return reply(ex, 200, "Payment is not available on this portal.", "text/plain")
            "/pair" -> return pairPage(ex, query, text)
            "/api/register" -> {
                if (!Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}").matches(mac)) return error(ex, 400, "Bad MAC")
                val secret = body.optString("secret")
                if (secret.isBlank()) return error(ex, 400, "Missing secret")
                val d = devices[mac]
                if (d != null && d.secret != secret) return error(ex, 403, "This MAC is registered with another secret")
                val device = d ?: Device(secret, generateSequence { sixDigits() }.first { c -> devices.values.none { it.code == c } })
                devices[mac] = device
                return reply(ex, 200, JSONObject().put("device_code", device.code).toString())
            }
        }
        val d = devices[mac] ?: return error(ex, 404, "Unknown device")
        val secret = if (path == "/api/pair-code") body.optString("secret") else ex.requestHeaders.getFirst("X-Device-Secret")
        if (secret != d.secret) return error(ex, 403, "Wrong device secret")
        when (path) {
            "/api/pair-code" -> {
                val code = generateSequence { sixDigits() }.first { it !in codes }
                val expiresAt = System.currentTimeMillis() + 10 * 60_000L
                codes[code] = PairCode(mac, expiresAt)
                reply(ex, 200, JSONObject().put("code", code).put("expires_at", expiresAt).toString())
            }
            "/api/status" -> reply(ex, 200, status(mac, d).toString())
            "/api/playlist" -> {
                val playlist = d.playlist ?: return reply(ex, 404, status(mac, d).put("error", "No playlist assigned").toString())
                reply(ex, 200, status(mac, d).put("playlist", playlist).toString())
            }
            "/api/unpair" -> {
                d.paired = false
                d.email = ""
                d.playlist = null
                d.playlistUpdatedAt = 0L
                d.updatedAt = System.currentTimeMillis()
                reply(ex, 200, JSONObject().put("ok", true).toString())
            }
            "/api/sync" -> {
                if (ex.requestMethod == "POST") {
                    d.sync = body.optJSONObject("data") ?: return error(ex, 400, "Missing data")
                    return reply(ex, 200, JSONObject().put("ok", true).toString())
                }
                val code = query["code"]?.trim().orEmpty()
                val target = if (code.isEmpty()) d else devices.values.firstOrNull { it.code == code }
                val data = target?.sync ?: return error(ex, 404, "No saved settings")
                reply(ex, 200, JSONObject().put("data", data).toString())
            }
            else -> error(ex, 404, "Not found")
        }
    }

    /** GET shows the form; POST pairs the device behind a live code and assigns the playlist. */
    private fun pairPage(ex: HttpExchange, query: Map<String, String>, text: String) {
        if (ex.requestMethod != "POST") {
            val fields = listOf("code", "email", "m3u_url", "host", "username", "password").joinToString("") {
                "<p><label>$it <input name=\"$it\" value=\"${if (it == "code") query["code"].orEmpty() else ""}\"></label></p>"
            }
            return reply(ex, 200, "<html><body><h1>Pair a device</h1><form method=\"post\">$fields" +
                "<button>Pair</button></form></body></html>", "text/html")
        }
        val f = form(text)
        val pc = codes[f["code"].orEmpty().trim()]
        if (pc == null || pc.expiresAt < System.currentTimeMillis()) {
            return reply(ex, 400, "<html><body>The code is unknown or has expired.</body></html>", "text/html")
        }
        val playlist = if (!f["m3u_url"].isNullOrBlank()) JSONObject().put("type", "m3u").put("url", f["m3u_url"])
        else if (!f["host"].isNullOrBlank()) JSONObject().put("type", "xtream").put("host", f["host"])
            .put("username", f["username"].orEmpty()).put("password", f["password"].orEmpty())
        else return reply(ex, 400, "<html><body>Give an M3U link or an Xtream login.</body></html>", "text/html")
        codes.remove(f["code"]!!.trim())
        val d = devices.getValue(pc.mac)
        val now = System.currentTimeMillis()
        d.paired = true
        d.email = f["email"].orEmpty()
        d.playlist = playlist
        d.playlistUpdatedAt = now
        d.updatedAt = now
        reply(ex, 200, "<html><body>The device is paired.</body></html>", "text/html")
    }
}
