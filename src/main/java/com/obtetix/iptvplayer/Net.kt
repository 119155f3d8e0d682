/*
 * Fetches a URL over HTTP, following redirects, with fixed timeouts and User-Agent, and returns
 * the whole body as UTF-8 text. The connection is disconnected whether reading succeeds or throws.
 */
package com.obtetix.iptvplayer

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

object Net {
    fun getText(urlStr: String): String {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.connectTimeout = 20000
        conn.readTimeout = 60000
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("User-Agent", "SPlayer/1.12 (Android)")
        try {
            val code = conn.responseCode
            // Any status outside 2xx, redirects included, fails before the body is read.
            if (code !in 200..299) throw Exception("HTTP $code")
            BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { return it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
