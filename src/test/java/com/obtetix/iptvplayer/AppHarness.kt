package com.obtetix.iptvplayer

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import com.obtetix.iptvplayer.stubs.PortalStandIn
import com.obtetix.iptvplayer.stubs.XtreamStandIn
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ThreadPoolExecutor
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Drives MainActivity as a user would, with the stand-ins of stubs/ started once. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
abstract class AppHarness {
    companion object {
        val xtream by lazy { XtreamStandIn().start() }
        val portal by lazy { PortalStandIn().start() }

        /** A canned HTTP server for rule tests: answers each request URI with a code and a body. */
        fun fakeServer(reply: (String) -> Pair<Int, String>): String {
            // Port 0 lets the system pick a free port, and the returned base URL carries that
            // port, so several fake servers can run side by side.
            val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            s.createContext("/") { ex ->
                val (code, body) = reply(ex.requestURI.toString())
                val bytes = body.toByteArray()
                // An empty body is sent with length -1, which HttpServer takes as "no response
                // body"; any other body is sent with its exact byte count.
                ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            s.start()
            return "http://127.0.0.1:${s.address.port}"
        }
    }

    /**
     * A fresh test instance starts with null, which is how launch tells a test's first launch
     * apart from a restart.
     */
    private var controller: ActivityController<MainActivity>? = null
    val activity: MainActivity get() = controller!!.get()
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * A new Store on every access; it reads the same preferences file as the activity, so it sees
     * whatever the app saved.
     */
    val store get() = Store(app)

    fun xtreamSource(name: String = "Provider", url: String = xtream.url) =
        Source(name, "xtream", url, xtream.username, xtream.password)

    /** Starts (or restarts) the app pointed at the portal stand-in, with these sources if any. */
    fun launch(vararg sources: Source): MainActivity {
        // The previous activity goes through pause, stop and destroy, so a relaunch behaves like a
        // restart and keeps only what was stored.
        controller?.pause()?.stop()?.destroy()
        if (controller == null) PairingStore(app).portalUrl = portal.url
        // With no sources the saved list is left as it is, so launch() with no arguments restarts
        // on the sources already saved.
        if (sources.isNotEmpty()) store.sources = sources.toList()
        Content.invalidate()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Lets the main looper and io run until io has nothing left. */
    fun settle() {
        // taskCount counts submitted tasks and completedTaskCount counts finished ones, so the two
        // are equal once nothing is queued or running.
        val pool = activity.io as ThreadPoolExecutor
        waitFor("io to finish") { pool.taskCount == pool.completedTaskCount }
        idle()
        // Idling the looper can run callbacks that submit more io work, so settle repeats until
        // the looper is idle and the pool is still quiet.
        if (pool.taskCount != pool.completedTaskCount) settle()
    }

    fun waitFor(what: String, cond: () -> Boolean) {
        // Gives up after 15 seconds, polling every 20 ms; each poll idles the looper first so that
        // results posted from background work land before cond is checked, and a timeout lists the
        // on-screen texts.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            idle()
            if (cond()) return
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what; on screen: ${texts()}")
            Thread.sleep(20)
        }
    }

    /** Every visible view, overlays (added last) coming last. */
    fun views(): List<View> {
        val out = ArrayList<View>()
        fun walk(v: View) {
            // A hidden or gone view is skipped together with all of its children.
            if (v.visibility != View.VISIBLE) return
            out.add(v)
            // Rows of lists and grids are not walked; gridNames and categoryNames read them
            // through the adapters instead.
            if (v is ViewGroup && v !is ListView && v !is GridView) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // Depth-first in child order from the decor view, so views added later, such as overlays,
        // come after the screen beneath them.
        walk(activity.window.decorView)
        return out
    }

    fun texts() = views().filterIsInstance<TextView>().map { it.text.toString() }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Clicks the topmost visible view showing exactly this text. */
    fun click(label: String) {
        // lastOrNull picks the topmost match, so a label that also shows under an overlay is
        // clicked on the overlay; fail throws, so v is never null here.
        val v = views().lastOrNull { it is TextView && it.text.toString() == label } ?: fail("No \"$label\" in ${texts()}")
        (v as View).performClick()
        settle()
    }

    fun type(hint: String, value: String) =
        (views().last { it is EditText && it.hint == hint } as EditText).setText(value)

    fun grid() = views().filterIsInstance<GridView>().first()

    fun categories() = views().filterIsInstance<ListView>().first()

    fun gridNames() = grid().let { g -> (0 until g.adapter.count).map { (g.adapter.getItem(it) as Channel).name } }

    fun categoryNames() = categories().let { l -> (0 until l.adapter.count).map { l.adapter.getItem(it) as String } }

    /** A card's name and rating line. */
    fun cardText(p: Int) = grid().let { g ->
        val card = g.adapter.getView(p, null, g) as ViewGroup
        "${(card.getChildAt(1) as TextView).text} ${(card.getChildAt(2) as TextView).text}".trim()
    }

    fun clickItem(name: String) {
        val g = grid()
        val p = gridNames().indexOf(name)
        // The card for the position is built and passed to performItemClick, so the grid's click
        // listener runs as it would for a tap.
        g.performItemClick(g.adapter.getView(p, null, g), p, p.toLong())
        settle()
    }

    fun clickCategory(name: String) {
        // The category list gets a null view, so only the position reaches its listener.
        categories().performItemClick(null, categoryNames().indexOf(name), 0)
        settle()
    }

    /** Opens a section and waits until its grid is loaded. */
    fun section(name: String) {
        click(name)
        // click already settles, and the wait then polls until a GridView is visible.
        waitFor("$name to load") { views().any { it is GridView } }
    }
}
