/*
 * The start of the app here: starts the Xtream and portal stand-ins on 127.0.0.1, points the app
 * at them (the portal address setting and one Xtream source), launches MainActivity under
 * Robolectric, idles its main looper, prints the texts on screen and saves target/screenshot.png.
 * Run it with: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.obtetix.iptvplayer.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obtetix.iptvplayer.MainActivity
import com.obtetix.iptvplayer.PairingStore
import com.obtetix.iptvplayer.Source
import com.obtetix.iptvplayer.Store
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun launch() {
        val xtream = XtreamStandIn().start()
        val portal = PortalStandIn().start()
        val app = RuntimeEnvironment.getApplication()
        PairingStore(app).portalUrl = portal.url
        Store(app).sources = listOf(Source("Demo provider", "xtream", xtream.url, xtream.username, xtream.password))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        val root = activity.window.decorView
        val texts = ArrayList<String>()
        fun collect(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) texts.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(root)
        println(texts.joinToString("\n"))
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screenshot.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${out.absolutePath}")
        xtream.stop()
        portal.stop()
    }
}
