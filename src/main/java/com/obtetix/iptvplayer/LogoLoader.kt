/*
 * Shows a placeholder in an ImageView, then fills the view with a logo taken from an in-memory
 * cache or downloaded on a six-thread pool. Downloads follow redirects by hand and are decoded at
 * a reduced sample size. The bitmap is cached and posted back only if the view still wants that
 * url. Any error leaves the placeholder in place.
 */
package com.obtetix.iptvplayer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

object LogoLoader {
    /**
     * Holds up to 200 bitmaps, each counted as one entry, keyed by the trimmed url.
     */
    private val cache = LruCache<String, Bitmap>(200)
    private val pool = Executors.newFixedThreadPool(6)

    fun load(url: String, into: ImageView) {
        val u = url.trim()
        // The tag records the latest requested url, so a recycled view ignores results for an
        // earlier one.
        into.tag = u
        into.setImageResource(android.R.drawable.ic_menu_gallery)
        if (u.isBlank()) return
        cache.get(u)?.let { into.setImageBitmap(it); return }
        pool.execute {
            try {
                val bytes = downloadBytesWithRedirects(u) ?: return@execute

                // This first pass reads only the dimensions, so the sample size can be chosen
                // before any pixels are decoded.
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                opts.inSampleSize = calculateInSampleSize(opts, 400, 400)
                opts.inJustDecodeBounds = false
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return@execute

                cache.put(u, bmp)
                into.post { if (into.tag == u) into.setImageBitmap(bmp) }
            } catch (e: Exception) {}
        }
    }

    private fun downloadBytesWithRedirects(startUrl: String, maxRedirects: Int = 5): ByteArray? {
        var current = startUrl
        // Each pass makes one request; if no 2xx answer comes after five redirects, the result is
        // null.
        repeat(maxRedirects) {
            val conn = URL(current).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.instanceFollowRedirects = false
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36")
                conn.setRequestProperty("Accept", "image/webp,image/apng,image/*,*/*;q=0.8")

                when (conn.responseCode) {
                    in 300..399 -> {
                        val location = conn.getHeaderField("Location") ?: return null
                        // Resolves a relative Location against the current url.
                        current = URL(URL(current), location).toString()
                    }
                    in 200..299 -> {
                        return conn.inputStream.use { it.readBytes() }
                    }
                    else -> return null
                }
            } finally {
                conn.disconnect()
            }
        }
        return null
    }

    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            // Doubles while both halves stay at or above the target; e.g. 1600x1200 toward 400x400
            // gives 2, because 600/2=300 falls below 400.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }
}
