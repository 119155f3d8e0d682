/*
 * Makes blocking JSON-over-HTTP calls to the portal and turns the replies into pairing codes,
 * device codes, statuses, playlist sources or sync data. Each public method normalizes the base
 * URL through PairingLogic, builds the endpoint path and any URL-encoded query, and sends it
 * through request, which returns the status code and body text. A non-2xx reply becomes an
 * Exception carrying the message from errorOf, except for the 404 cases that fetchPlaylist and
 * pullSync handle themselves. register and requestPairCode put the secret in the JSON body, while
 * the other calls send it as a header.
 */
package com.obtetix.iptvplayer

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/** Blocking HTTP client for the portal. Call from a background thread. */
object PortalApi {

    /**
     * HTTP error statuses come back as a code with the error body instead of being thrown, so
     * callers choose how to treat them, but connection and I/O failures still propagate.
     */
    private fun request(
        method: String,
        urlStr: String,
        secret: String? = null,
        jsonBody: JSONObject? = null
    ): Pair<Int, String> {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("User-Agent", "SPlayer/1.12 (Android)")
        // The header is only added for a non-null secret, so register and requestPairCode send
        // none.
        if (secret != null) conn.setRequestProperty("X-Device-Secret", secret)
        try {
            if (jsonBody != null) {
                // The body is written before responseCode is read, because reading the code sends
                // the request.
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(jsonBody.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // Error replies are read from errorStream, and if that stream is null the text is
            // empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            return code to text
        } finally {
            // Runs after both a return and an exception, so the connection is released either way.
            conn.disconnect()
        }
    }

    /**
     * Copies every top-level key into a plain map for PairingLogic, and nested values stay as the
     * JSON types that opt returns.
     */
    private fun parseStatus(o: JSONObject): PortalStatus {
        val map = HashMap<String, Any?>()
        val keys = o.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            map[k] = o.opt(k)
        }
        return PairingLogic.portalStatusFromFields(map)
    }

    /**
     * For example, HTTP 400 with body {"error":"Bad MAC"} gives "Bad MAC", while a non-JSON body
     * or a missing or blank key gives "Portal error (HTTP 400)".
     */
    private fun errorOf(code: Int, text: String): String {
        val msg = try { JSONObject(text).optString("error") } catch (e: Exception) { "" }
        return msg.ifBlank { "Portal error (HTTP $code)" }
    }

    /** POST /api/register -> device code. */
    fun register(base: String, mac: String, secret: String): String? {
        val (code, text) = request(
            "POST", "${PairingLogic.normalizePortalUrl(base)}/api/register", null,
            JSONObject().put("mac", mac).put("secret", secret)
        )
        if (code !in 200..299) throw Exception(errorOf(code, text))
        // Returns null when the body is not JSON, otherwise whatever normalizeDeviceCode makes of
        // device_code.
        return try { PairingLogic.normalizeDeviceCode(JSONObject(text).opt("device_code")) } catch (e: Exception) { null }
    }

    /** POST /api/pair-code -> pairing code. */
    fun requestPairCode(base: String, mac: String, secret: String): PairCode {
        val (code, text) = request(
            "POST", "${PairingLogic.normalizePortalUrl(base)}/api/pair-code", null,
            JSONObject().put("mac", mac).put("secret", secret)
        )
        if (code !in 200..299) throw Exception(errorOf(code, text))
        val o = JSONObject(text)
        val paircode = o.optString("code")
        // A missing or blank code is an error, while a missing expires_at becomes 0.
        if (paircode.isBlank()) throw Exception("Portal did not return a pairing code.")
        return PairCode(paircode, o.optLong("expires_at", 0L))
    }

    /** GET /api/status -> PortalStatus. */
    fun status(base: String, mac: String, secret: String): PortalStatus {
        val (code, text) = request(
            "GET", "${PairingLogic.normalizePortalUrl(base)}/api/status?mac=${java.net.URLEncoder.encode(mac, "UTF-8")}",
            secret
        )
        if (code !in 200..299) throw Exception(errorOf(code, text))
        return parseStatus(JSONObject(text))
    }

    /** GET /api/playlist -> Pair(Source or null, PortalStatus). */
    fun fetchPlaylist(base: String, mac: String, secret: String): Pair<Source?, PortalStatus> {
        val (code, text) = request(
            "GET", "${PairingLogic.normalizePortalUrl(base)}/api/playlist?mac=${java.net.URLEncoder.encode(mac, "UTF-8")}",
            secret
        )
        // A 404 means no playlist is assigned, which is not treated as an error.
        if (code == 404) {
            // No playlist: use the status from the body if it parses, else an unpaired default.
            val status = try { parseStatus(JSONObject(text)) } catch (e: Exception) { PortalStatus(paired = false) }
            return null to status
        }
        if (code !in 200..299) throw Exception(errorOf(code, text))
        val o = JSONObject(text)
        val status = parseStatus(o)
        // A reply without a playlist object still returns the parsed status with a null source.
        val pl = o.optJSONObject("playlist") ?: return null to status
        // Only "m3u", which uses url, and "xtream", which uses host, username and password, give a
        // source, and any other type gives null.
        val source = when (pl.optString("type")) {
            "m3u" -> Source(PortalConfig.WEB_SOURCE_NAME, "m3u", pl.optString("url"))
            "xtream" -> Source(PortalConfig.WEB_SOURCE_NAME, "xtream",
                pl.optString("host"), pl.optString("username"), pl.optString("password"))
            else -> null
        }
        return source to status
    }

    /** POST /api/unpair. */
    fun unpair(base: String, mac: String, secret: String) {
        val (code, text) = request(
            "POST", "${PairingLogic.normalizePortalUrl(base)}/api/unpair", secret,
            JSONObject().put("mac", mac)
        )
        if (code !in 200..299) throw Exception(errorOf(code, text))
    }

    /** POST /api/sync -> upload the sync payload. */
    fun pushSync(base: String, mac: String, secret: String, payload: JSONObject) {
        val (code, text) = request(
            "POST", "${PairingLogic.normalizePortalUrl(base)}/api/sync", secret,
            JSONObject().put("mac", mac).put("data", payload)
        )
        if (code !in 200..299) throw Exception(errorOf(code, text))
    }

    /** GET /api/sync -> returns sync data payload, or null if not found (404). */
    fun pullSync(base: String, mac: String, secret: String, targetCode: String = ""): JSONObject? {
        var url = "${PairingLogic.normalizePortalUrl(base)}/api/sync?mac=${java.net.URLEncoder.encode(mac, "UTF-8")}"
        // The code parameter is added only when targetCode is not blank.
        if (targetCode.isNotBlank()) {
            url += "&code=${java.net.URLEncoder.encode(targetCode, "UTF-8")}"
        }
        val (code, text) = request("GET", url, secret)
        // Null means nothing is stored, and a 2xx reply without a data object also gives null.
        if (code == 404) return null
        if (code !in 200..299) throw Exception(errorOf(code, text))
        return JSONObject(text).optJSONObject("data")
    }
}
