package com.obtetix.iptvplayer

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom

/**
 * Local state for portal pairing/subscription: the synthetic MAC, pairing flag, and
 * the subscription status last seen from the portal.
 */
class PairingStore(ctx: Context) {
    private val prefs: SharedPreferences =
        ctx.getSharedPreferences("pairing", Context.MODE_PRIVATE)
    private val random = SecureRandom()

    /** The synthetic MAC; a new one is generated and saved when no valid one is stored. */
    fun mac(): String {
        val saved = prefs.getString("mac", null)
        if (saved != null && PairingLogic.isValidMac(saved)) return saved
        val bytes = ByteArray(6)
        random.nextBytes(bytes)
        val generated = PairingLogic.macFromBytes(bytes)
        prefs.edit().putString("mac", generated).apply()
        return generated
    }

    /** Per-device secret built from 32 random bytes, regenerated when the stored one is too short. */
    fun secret(): String {
        val saved = prefs.getString("secret", null)
        if (saved != null && saved.length >= 32) return saved
        val bytes = ByteArray(32)
        random.nextBytes(bytes)
        val generated = bytes.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
        prefs.edit().putString("secret", generated).apply()
        return generated
    }

    /** Clears stored identity and subscription cache. */
    fun resetIdentity() {
        prefs.edit()
            .remove("mac")
            .remove("secret")
            .putBoolean("paired", false)
            .putBoolean("pairing_started", false)
            .remove("activation_status")
            .remove("activated_until")
            .remove("plan_type")
            .remove("lifetime")
            .remove("activated_at")
            .remove("trial_ends_at")
            .remove("trial_days")
            .remove("gating")
            .remove("email")
            .remove("device_code")
            .remove("last_applied_playlist_at")
            .remove("has_cached_status")
            .remove("status_fetched_at")
            .apply()
    }

    /** Portal server URL. Blank → built-in portal home. */
    var portalUrl: String
        get() = PairingLogic.resolvePortalUrl(prefs.getString("portal_url", null))
        set(value) = prefs.edit().putString("portal_url", PairingLogic.normalizePortalUrl(value)).apply()

    /** Whether the portal confirmed pairing at least once. */
    var paired: Boolean
        get() = prefs.getBoolean("paired", false)
        set(value) = prefs.edit().putBoolean("paired", value).apply()

    /** Whether we have started a pairing attempt. */
    var pairingStarted: Boolean
        get() = prefs.getBoolean("pairing_started", false)
        set(value) = prefs.edit().putBoolean("pairing_started", value).apply()

    /** Subscription state from the portal, cached. */
    var activationStatus: String
        get() = prefs.getString("activation_status", "none") ?: "none"
        set(value) = prefs.edit().putString("activation_status", value).apply()

    var activatedUntil: Long
        get() = prefs.getLong("activated_until", 0L)
        set(value) = prefs.edit().putLong("activated_until", value).apply()

    var planType: String
        get() = prefs.getString("plan_type", "") ?: ""
        set(value) = prefs.edit().putString("plan_type", value).apply()

    var lifetime: Boolean
        get() = prefs.getBoolean("lifetime", false)
        set(value) = prefs.edit().putBoolean("lifetime", value).apply()

    var activatedAt: Long
        get() = prefs.getLong("activated_at", 0L)
        set(value) = prefs.edit().putLong("activated_at", value).apply()

    var trialEndsAt: Long
        get() = prefs.getLong("trial_ends_at", 0L)
        set(value) = prefs.edit().putLong("trial_ends_at", value).apply()

    var trialDays: Int
        get() = prefs.getInt("trial_days", 7)
        set(value) = prefs.edit().putInt("trial_days", value).apply()

    var gating: Boolean
        get() = prefs.getBoolean("gating", true)
        set(value) = prefs.edit().putBoolean("gating", value).apply()

    var email: String
        get() = prefs.getString("email", "") ?: ""
        set(value) = prefs.edit().putString("email", value).apply()

    /** True after a pairing/status fetch has succeeded at least once. */
    var hasCachedStatus: Boolean
        get() = prefs.getBoolean("has_cached_status", false)
        set(value) = prefs.edit().putBoolean("has_cached_status", value).apply()

    /** Activation device code provided by the portal. */
    var deviceCode: String?
        get() = PairingLogic.normalizeDeviceCode(prefs.getString("device_code", null))
        set(value) {
            val n = PairingLogic.normalizeDeviceCode(value)
            if (n == null) prefs.edit().remove("device_code").apply()
            else prefs.edit().putString("device_code", n).apply()
        }

    /** Last `playlist_updated_at` ms applied locally; ignore older/equal portal pushes. */
    var lastAppliedPlaylistAt: Long
        get() = prefs.getLong("last_applied_playlist_at", 0L)
        set(value) = prefs.edit().putLong("last_applied_playlist_at", value).apply()

    /** Stores the latest subscription fields from a portal poll and marks them fresh. */
    fun saveStatus(status: PortalStatus) {
        paired = status.paired
        activationStatus = status.activationStatus
        activatedUntil = status.activatedUntil
        planType = status.planType
        lifetime = status.lifetime
        activatedAt = status.activatedAt
        trialEndsAt = status.trialEndsAt
        if (status.trialDays > 0) trialDays = status.trialDays
        gating = status.gating
        if (status.email.isNotEmpty()) email = status.email
        if (status.deviceCode != null) deviceCode = status.deviceCode
        hasCachedStatus = true
        prefs.edit().putLong("status_fetched_at", System.currentTimeMillis()).apply()
    }
}
