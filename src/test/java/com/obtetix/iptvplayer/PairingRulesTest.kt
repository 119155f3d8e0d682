package com.obtetix.iptvplayer

import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.ThreadPoolExecutor
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PairingRulesTest : AppHarness() {
    private val day = 86_400_000L
    /**
     * Passed as now wherever a rule accepts it, so those results do not depend on when the test
     * runs.
     */
    private val now = 1_700_000_000_000L

    @Test
    fun generatedMacIsValidAndKeptAndSecretHas64HexDigits() {
        val p = PairingStore(app)
        val mac = p.mac()
        assertTrue(mac, PairingLogic.isValidMac(mac))
        // The MAC and the secret must stay the same across calls; resetIdentity must produce a
        // different MAC.
        assertEquals(mac, p.mac())
        assertTrue(p.secret().matches(Regex("[0-9a-f]{64}")))
        assertEquals(p.secret(), p.secret())
        p.resetIdentity()
        assertNotEquals(mac, p.mac())
        // Normalising trims, uppercases and turns dashes into colons; a MAC with only three octets
        // gives null.
        assertEquals("AA:BB:CC:DD:EE:0F", PairingLogic.normalizeMac(" aa-bb-cc-dd-ee-0f "))
        assertNull(PairingLogic.normalizeMac("AA:BB:CC"))
    }

    @Test
    fun portalUrlsLoseTheirTrailingSlashAndTheOldPlaceholderResolvesToTheDefault() {
        // Surrounding spaces and every trailing slash are removed, and a bare host gets https.
        assertEquals("http://h:8080", PairingLogic.normalizePortalUrl(" http://h:8080// "))
        assertEquals("https://h.example", PairingLogic.normalizePortalUrl("h.example/"))
        // The old placeholder, even with a trailing slash, and a blank URL both resolve to the
        // default portal.
        assertEquals(PortalConfig.DEFAULT_BASE_URL, PairingLogic.resolvePortalUrl(PortalConfig.OLD_PLACEHOLDER_URL + "/"))
        assertEquals(PortalConfig.DEFAULT_BASE_URL, PairingLogic.resolvePortalUrl(" "))
        assertEquals("http://h", PairingLogic.resolvePortalUrl("http://h/"))
    }

    /**
     * The defaults describe a device with a cached status of "none" and gating on; each case below
     * overrides one argument.
     */
    private fun state(status: String = "none", until: Long = 0, trialEnds: Long = 0, lifetime: Boolean = false,
                      gating: Boolean = true, cached: Boolean = true) =
        PairingLogic.launchState(status, until, trialEnds, lifetime, gating, cached, now)

    @Test
    fun launchStateLocksEverythingButActiveAndTrialWhileGating() {
        // While gating, only a future until, lifetime or a future trial end unlock; no cached
        // status gives "checking", gating off gives "continue", and "suspended" stays locked even
        // with a future until.
        assertEquals("locked", state())
        assertEquals("checking", state(cached = false))
        assertEquals("continue", state(gating = false))
        assertEquals("active", state(until = now + day))
        assertEquals("locked", state(until = now - day))
        assertEquals("active", state(lifetime = true))
        assertEquals("trial", state(trialEnds = now + day))
        assertEquals("locked", state(trialEnds = now - day))
        assertEquals("locked", state("suspended", until = now + day))
        assertEquals("locked", state("pending"))
        assertEquals("pending", PairingLogic.effectiveStatus("pending", 0, 0, false, now))
        // With gating on but no cached status the device is not locked, which matches the
        // "checking" state.
        assertFalse(PairingLogic.isLocked("none", 0, 0, false, true, false, now))
    }

    @Test
    fun labelsFollowTheStatus() {
        assertEquals("Not activated", PairingLogic.activationLabel("none", 0))
        // Half a day left rounds up to "1 day left".
        assertEquals("Free trial — 1 day left", PairingLogic.activationLabel("trial", 0, trialEndsAt = now + day / 2, now = now))
        assertEquals("Free trial", PairingLogic.activationLabel("trial", 0, trialEndsAt = now + day))
        assertTrue(PairingLogic.activationLabel("active", now, "year", now - day).startsWith("Active — 1 Year plan, since "))
        assertTrue(PairingLogic.activationLabel("expired", now).startsWith("Expired on "))
        // "active" with an until of 0 reads as Lifetime, and an unknown status reads as Not
        // activated.
        assertEquals("✓ Active — Lifetime", PairingLogic.homeStatusLabel("active", 0))
        assertTrue(PairingLogic.homeStatusLabel("active", now, "year").startsWith("✓ Active — expires "))
        // Two days and one millisecond left round up to 3 days.
        assertEquals("🆓 Free trial — 3 days left", PairingLogic.homeStatusLabel("trial", 0, trialEndsAt = now + 2 * day + 1, now = now))
        assertEquals("Not activated", PairingLogic.homeStatusLabel("whatever", 0))
        assertEquals(0, PairingLogic.trialDaysLeft(now, now))
        // With 30 days to go the count is capped at the third argument, 3, or at 7 when that
        // argument is 0.
        assertEquals(7, PairingLogic.trialDaysLeft(now + 30 * day, now, 0))
        assertEquals(3, PairingLogic.trialDaysLeft(now + 30 * day, now, 3))
    }

    @Test
    fun playlistTimesDeviceCodesAndStatusFields() {
        // No remote time never applies; a remote time with no local time or a different one
        // applies; equal times do not.
        assertFalse(PairingLogic.shouldApplyPlaylist(null, 0))
        assertTrue(PairingLogic.shouldApplyPlaylist(5, null))
        assertTrue(PairingLogic.shouldApplyPlaylist(5, -9))
        assertFalse(PairingLogic.shouldApplyPlaylist(5, 5))
        // Text is trimmed and 12.7 truncated to 12; zero and a boolean give null.
        assertEquals(12L, PairingLogic.parsePlaylistUpdatedAt(" 12.7 "))
        assertNull(PairingLogic.parsePlaylistUpdatedAt(0))
        assertNull(PairingLogic.parsePlaylistUpdatedAt(true))
        // A number is zero-padded to six digits; a negative number or blank text gives null, and
        // the label trims the code.
        assertEquals("000042", PairingLogic.normalizeDeviceCode(42))
        assertNull(PairingLogic.normalizeDeviceCode(-1))
        assertNull(PairingLogic.normalizeDeviceCode(" "))
        assertEquals("Device code: 7", PairingLogic.deviceCodeLabel(" 7 "))
        assertEquals(PortalStatus(paired = false), PairingLogic.portalStatusFromFields(emptyMap()))
        // Numeric strings are trimmed, trial_days is read as a number, and the string "true" does
        // not set paired.
        val s = PairingLogic.portalStatusFromFields(mapOf("updated_at" to " 15 ", "paired" to "true", "trial_days" to 3))
        assertEquals(15L, s.updatedAt)
        assertFalse(s.paired)
        assertEquals(3, s.trialDays)
    }

    @Test
    fun portalApiTurnsErrorRepliesIntoMessagesAnd404IntoNothing() {
        val mac = "02:00:00:00:00:0A"
        val code = PortalApi.register(portal.url, mac, "s1")
        // Registering again with the same MAC and secret returns the same code, while a different
        // secret is refused with the portal's message.
        assertEquals(code, PortalApi.register(portal.url, mac, "s1"))
        assertEquals("This MAC is registered with another secret",
            runCatching { PortalApi.register(portal.url, mac, "s2") }.exceptionOrNull()!!.message)
        assertEquals("Wrong device secret", runCatching { PortalApi.status(portal.url, mac, "s2") }.exceptionOrNull()!!.message)
        // A registered but unpaired device gets no source, and its status carries the code that
        // register returned.
        val (source, status) = PortalApi.fetchPlaylist(portal.url, mac, "s1")
        assertNull(source)
        assertEquals(code, status.deviceCode)
        assertNull(PortalApi.pullSync(portal.url, mac, "s1"))
        // pair-code replies with a blank code and every other path replies 502, so both error
        // paths can be checked.
        val fake = fakeServer { uri -> if ("pair-code" in uri) 200 to """{"code":" "}""" else 502 to "Bad gateway" }
        // A non-2xx reply becomes "Portal error (HTTP n)".
        assertEquals("Portal error (HTTP 502)", runCatching { PortalApi.unpair(fake, mac, "s") }.exceptionOrNull()!!.message)
        assertEquals("Portal did not return a pairing code.",
            runCatching { PortalApi.requestPairCode(fake, mac, "s") }.exceptionOrNull()!!.message)
        val xtreamPlaylist = fakeServer { 200 to """{"paired":true,"playlist":{"type":"xtream","host":"h","username":"u","password":"p"}}""" }
        // An xtream playlist becomes a Source named WEB_SOURCE_NAME, with the host as its URL.
        assertEquals(Source(PortalConfig.WEB_SOURCE_NAME, "xtream", "h", "u", "p"), PortalApi.fetchPlaylist(xtreamPlaylist, mac, "s").first)
        assertNull(PortalApi.pullSync(fakeServer { 200 to "{}" }, mac, "s"))
    }

    @Test
    fun pairingPollEndsOnAChangedTokenAClosedOverlayOrAPassedDeadline() {
        val a = launch()
        val pool = a.io as ThreadPoolExecutor
        // Builds one poll step for the given token, deadline and status view; the other views are
        // throwaway.
        fun poll(token: Int, deadline: Long, status: TextView) = ShowAccountPoll(token, a, deadline, status, portal.url,
            a.pairingStore.mac(), a.pairingStore.secret(), Ref.LongRef(), TextView(a), LinearLayout(a), TextView(a), TextView(a))
        val status = TextView(a)
        // If the task count is unchanged afterwards, no poll step submitted new io work.
        val tasks = pool.taskCount
        a.overlayOpen = true
        // A stale token with the overlay open, then the current token with the overlay closed:
        // neither step may schedule another poll.
        poll(a.pairingToken + 1, Long.MAX_VALUE, status).run()
        a.overlayOpen = false
        poll(a.pairingToken, Long.MAX_VALUE, status).run()
        assertEquals(tasks, pool.taskCount)
        a.overlayOpen = true
        // A deadline 1 ms in the past writes the expiry message and schedules nothing more.
        poll(a.pairingToken, System.currentTimeMillis() - 1, status).run()
        assertEquals("Status: code expired — tap “New pairing code”", status.text.toString())
        assertEquals(tasks, pool.taskCount)
    }
}
