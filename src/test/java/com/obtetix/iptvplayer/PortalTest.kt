/*
 * Drives the app's activity through the device-portal flows: registering at launch under the
 * activation gate, pairing by code through the portal's /pair form, uploading and downloading
 * settings, editing the portal address and device identity, and showing portal errors. Each test
 * works the app only through on-screen texts and buttons. It then checks both the screen and the
 * portal's in-memory device record, which it finds by the MAC the pairing store reports. The
 * pairing test posts the form from the test thread and then idles the main looper, so the app's
 * scheduled poll can pick up the new playlist.
 */
package com.obtetix.iptvplayer

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PortalTest : AppHarness() {
    /**
     * A getter is read on each access, so it always follows the activity the harness holds at that
     * moment, even after a relaunch.
     */
    private val pairing get() = activity.pairingStore
    /**
     * The record is looked up again on each call, so after an identity reset it finds the new
     * MAC's record. getValue throws if the MAC was never registered, which makes this a check that
     * registration happened.
     */
    private fun device() = portal.devices.getValue(pairing.mac())

    /** Submits the stand-in's /pair form as the website's user would. */
    private fun submitPairForm(code: String, playlistUrl: String): Int {
        val conn = URL("${portal.url}/pair").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        val form = "code=$code&email=me%40example.org&m3u_url=" + URLEncoder.encode(playlistUrl, "UTF-8")
        conn.outputStream.use { it.write(form.toByteArray()) }
        // Reading the response code sends the request. The portal answers 200 when it pairs the
        // device and 400 when the code is unknown or more than ten minutes old.
        return conn.responseCode
    }

    /** D-pad focus search from each button over the home never lands on the home, nor does it hold focus. */
    private fun assertHomeUnreachable() {
        // The first child of the content view's first child is taken to be the home screen that
        // sits beneath whatever overlay is open.
        val home = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)
        // Walks from v up through its parents. A null view gives an empty sequence and so counts
        // as outside home.
        fun inHome(v: View?) = generateSequence(v) { it.parent as? View }.any { it === home }
        // Touch mode would make D-pad focus searches meaningless, so the check requires that it is
        // off and that home does not already hold focus.
        assertFalse(home.isInTouchMode || home.hasFocus())
        for (b in views().filterIsInstance<Button>().filterNot { inHome(it) })
            // A focus search that returns null finds no view, which counts as not reaching home.
            for (d in listOf(View.FOCUS_UP, View.FOCUS_DOWN, View.FOCUS_LEFT, View.FOCUS_RIGHT)) assertFalse(inHome(b.focusSearch(d)))
    }

    @Test
    fun startRegistersTheDeviceAndTheGateLocksIt() {
        launch()
        assertEquals(device().code, pairing.deviceCode)
        val locked = listOf("Activate this device", "MAC: ${pairing.mac()}", "Device code: ${device().code}", "Not activated")
        assertTrue(texts().containsAll(locked))
        assertHomeUnreachable()
        // Back must not dismiss the gate, because the Re-check button is still clicked afterwards.
        @Suppress("DEPRECATION") activity.onBackPressed()
        click("Re-check")
        // The portal always reports activation_status "none", so a re-check can only say "Not
        // activated".
        assertEquals("Not activated", toast())
        click("Pay")
        val pay = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, pay.action)
        assertEquals(PairingLogic.payUrl(portal.url, pairing.mac()), pay.dataString)
        // A relaunch registers again with the same secret, and the gate still locks the device.
        launch()
        assertTrue(texts().containsAll(locked))
    }

    @Test
    fun pairingAppliesTheWebPlaylistAndStopsThePoll() {
        launch()
        click("Account")
        click("Pair with the website")
        click("New pairing code")
        // The pairing code is the only on-screen text made of exactly six digits. The portal
        // formats it with leading zeros, from 000000 to 999999.
        val code = texts().single { it.matches(Regex("\\d{6}")) }
        assertTrue(texts().contains("Open ${PairingLogic.pairUrl(portal.url, pairing.mac(), code)} and enter the code"))
        assertTrue(activity.overlayOpen)
        assertEquals(200, submitPairForm(code, xtream.m3uUrl()))
        // Moves the main looper's clock forward 10 seconds, so the app's scheduled status poll
        // runs and sees the paired playlist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        waitFor("the web playlist") { views().any { it is android.widget.GridView } }
        assertEquals(PortalConfig.WEB_SOURCE_NAME, store.current!!.name)
        // These three names are the same items the Xtream login shows in Live › News, because the
        // m3u_url points at that provider's get.php.
        assertEquals(listOf("City News", "Business Today", "Late Desk"), gridNames())
        assertHomeUnreachable()
        assertTrue(texts().containsAll(listOf("Status: Connected ✓", "Paired: me@example.org")))
        // A zero time means no task is left queued on the main looper, so pairing has stopped the
        // poll.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
        click("Close")
        assertFalse(activity.overlayOpen)
        click("Account")
        assertTrue(texts().contains("Paired with the website"))
        click("Unpair")
        assertEquals("Device unpaired", toast())
        assertTrue(texts().contains("Not paired"))
        // The portal's /api/unpair clears the paired flag, the email and the playlist.
        assertFalse(device().paired)
    }

    @Test
    fun settingsUploadAndDownloadByThisAndAnotherDevice() {
        launch(xtreamSource("Mine"))
        store.favorites = listOf(Channel("Fav", "http://f/1"))
        click("Settings")
        click("Download settings")
        // Before any upload the portal answers 404 "No saved settings", which the app shows as
        // this message.
        assertEquals("No saved settings found.", toast())
        click("Upload settings")
        assertEquals("Settings uploaded", toast())
        store.sources = emptyList()
        store.favorites = emptyList()
        click("Download settings")
        assertEquals("Settings downloaded", toast())
        assertEquals(listOf("Mine"), store.sources.map { it.name })
        assertEquals(listOf("Fav"), store.favorites.map { it.name })
        // A second device is registered directly. Its MAC fits the portal's pattern of six hex
        // pairs, and the call returns that device's six-digit code.
        val other = PortalApi.register(portal.url, "02:00:00:00:00:01", "other-secret")!!
        PortalApi.pushSync(portal.url, "02:00:00:00:00:01", "other-secret",
            JSONObject().put("sources", Store.sourcesToJson(listOf(Source("Theirs", "m3u", "http://t/list")))))
        // With a code entered, the download asks the portal for the saved settings of the device
        // that owns that code instead of its own.
        type("Other device's code (optional)", other)
        click("Download settings")
        assertEquals(listOf("Theirs"), store.sources.map { it.name })
        // The other device's data held only sources, and after the download the favorites are
        // empty, not kept from before.
        assertTrue(store.favorites.isEmpty())
    }

    @Test
    fun portalAddressAndIdentityAreSetInSettings() {
        launch()
        click("Settings")
        assertEquals(portal.url, views().filterIsInstance<android.widget.EditText>().first().text.toString())
        type("Portal address", " ")
        click("Save address")
        assertEquals("Enter the portal address.", toast())
        // The address with a trailing slash is saved without it, so it equals portal.url.
        type("Portal address", "${portal.url}/")
        click("Save address")
        assertEquals(portal.url, pairing.portalUrl)
        val mac = pairing.mac()
        click("Reset device identity")
        assertNotEquals(mac, pairing.mac())
        assertEquals("New device identity: ${pairing.mac()}", toast())
        // The new MAC has been registered, and the code stored on the device matches the portal's
        // new record.
        assertEquals(device().code, pairing.deviceCode)
    }

    @Test
    fun portalErrorsAreShown() {
        launch()
        // The record is replaced with one that has a different secret. The app's X-Device-Secret
        // no longer matches, so the portal returns 403 "Wrong device secret", and the app shows
        // that text unchanged as its toast.
        portal.devices[pairing.mac()] = com.obtetix.iptvplayer.stubs.PortalStandIn.Device("someone else", "000001")
        click("Account")
        click("Unpair")
        assertEquals("Wrong device secret", toast())
    }
}
