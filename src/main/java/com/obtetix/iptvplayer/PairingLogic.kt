package com.obtetix.iptvplayer

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Pure pairing/subscription helper logic.
 */
object PairingLogic {
    private val MAC_REGEX = Regex("^([0-9A-F]{2}:){5}[0-9A-F]{2}$")

    /**
     * Builds a colon-separated MAC from at least 6 random bytes.
     * Sets the locally-administered bit and clears the multicast bit on the
     * first octet (standard way to generate a synthetic reusable identity).
     */
    fun macFromBytes(bytes: ByteArray): String {
        require(bytes.size >= 6) { "need at least 6 bytes" }
        val b = bytes.copyOf(6)
        b[0] = ((b[0].toInt() and 0xFC) or 0x02).toByte()
        return b.joinToString(":") { "%02X".format(it.toInt() and 0xFF) }
    }

    fun isValidMac(mac: String): Boolean = MAC_REGEX.matches(mac.trim().uppercase())

    /** Returns a colon-separated MAC, or null if the cleaned input isn't 12 characters long. */
    fun normalizeMac(raw: String): String? {
        val clean = raw.trim().uppercase().replace(Regex("[^0-9A-F]"), "")
        if (clean.length != 12) return null
        return clean.chunked(2).joinToString(":")
    }

    fun normalizePortalUrl(raw: String): String {
        val base = raw.trim().trimEnd('/')
        if (base.isEmpty()) return "https://portal.example"
        val withProto = if (base.startsWith("http://", true) || base.startsWith("https://", true)) {
            base
        } else {
            "https://$base"
        }
        return withProto.trimEnd('/')
    }

    /** Saved portal URL (migrating the old host), else the built-in home URL. */
    fun resolvePortalUrl(saved: String?): String =
        if (saved.isNullOrBlank()) {
            "https://portal.example"
        } else {
            val normalized = normalizePortalUrl(saved)
            if (normalized.equals(PortalConfig.OLD_PLACEHOLDER_URL, true)) {
                PortalConfig.DEFAULT_BASE_URL
            } else {
                normalized
            }
        }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    fun pairUrl(base: String, mac: String, code: String): String =
        "${normalizePortalUrl(base)}/pair?mac=${enc(mac)}&code=${enc(code)}"

    fun payUrl(base: String, mac: String): String =
        "${normalizePortalUrl(base)}/pay?mac=${enc(mac)}"

    fun activationStatus(
        activatedUntil: Long,
        now: Long,
        lifetime: Boolean = false,
    ): String {
        if (lifetime) return "active"
        if (activatedUntil <= 0) return "none"
        return if (activatedUntil > now) "active" else "expired"
    }

    fun effectiveStatus(
        serverStatus: String,
        activatedUntil: Long,
        trialEndsAt: Long,
        lifetime: Boolean,
        now: Long,
    ): String {
        if (serverStatus == "suspended") return "suspended"
        if (lifetime) return "active"
        if (activatedUntil > 0) {
            return if (activatedUntil > now) "active" else "expired"
        }
        if (trialEndsAt > 0) {
            return if (now < trialEndsAt) "trial" else "trial_expired"
        }
        return if (serverStatus.isBlank()) "none" else serverStatus
    }

    fun trialDaysLeft(trialEndsAt: Long, now: Long, trialDays: Int = 7): Int {
        if (trialEndsAt <= now) return 0
        val ms = trialEndsAt - now
        val days = ((ms + 86_400_000L - 1) / 86_400_000L).toInt()
        val cap = if (trialDays > 0) trialDays else 7
        return days.coerceIn(0, cap)
    }

    fun isLocked(
        serverStatus: String,
        activatedUntil: Long,
        trialEndsAt: Long,
        lifetime: Boolean,
        gating: Boolean,
        hasCachedStatus: Boolean,
        now: Long,
    ): Boolean {
        if (!gating || !hasCachedStatus) return false
        val st = effectiveStatus(serverStatus, activatedUntil, trialEndsAt, lifetime, now)
        return st != "active" && st != "trial"
    }

    fun launchState(
        serverStatus: String,
        activatedUntil: Long,
        trialEndsAt: Long,
        lifetime: Boolean,
        gating: Boolean,
        hasCachedStatus: Boolean,
        now: Long,
    ): String {
        if (isLocked(serverStatus, activatedUntil, trialEndsAt, lifetime, gating, hasCachedStatus, now)) {
            return "locked"
        }
        if (!hasCachedStatus) return "checking"
        return when (effectiveStatus(serverStatus, activatedUntil, trialEndsAt, lifetime, now)) {
            "active" -> "active"
            "trial" -> "trial"
            else -> "continue"
        }
    }

    private fun fmtDate(ms: Long): String =
        if (ms > 0) SimpleDateFormat("MM-dd-yyyy", Locale.US).format(Date(ms)) else ""

    fun activationLabel(
        status: String,
        activatedUntil: Long,
        planType: String = "",
        activatedAt: Long = 0,
        trialEndsAt: Long = 0,
        now: Long = 0,
        trialDays: Int = 7,
    ): String {
        val validThrough = fmtDate(activatedUntil)
        val since = fmtDate(activatedAt)
        val sinceNote = if (since.isNotEmpty()) ", since $since" else ""
        return when {
            status == "suspended" -> "Suspended — contact the seller to resume"
            status == "trial" -> {
                val left = if (now > 0) trialDaysLeft(trialEndsAt, now, trialDays) else 0
                if (left > 0) {
                    "Free trial — $left ${if (left == 1) "day" else "days"} left"
                } else {
                    "Free trial"
                }
            }
            status == "trial_expired" -> "Free trial ended — activate to continue"
            status == "active" && planType == "lifetime" -> "Active — Lifetime$sinceNote"
            status == "active" && planType == "year" -> "Active — 1 Year plan$sinceNote, expires $validThrough"
            status == "active" -> "Active$sinceNote until $validThrough"
            status == "expired" && planType == "year" -> "Expired — 1 Year plan ended $validThrough"
            status == "expired" -> "Expired on $validThrough"
            else -> "Not activated"
        }
    }

    fun shouldApplyPlaylist(playlistUpdatedAt: Long?, lastAppliedAt: Long?): Boolean =
        playlistUpdatedAt != null &&
            playlistUpdatedAt > 0 &&
            playlistUpdatedAt > (lastAppliedAt ?: 0L).coerceAtLeast(0L)

    fun parsePlaylistUpdatedAt(raw: Any?): Long? {
        return when (raw) {
            is Number -> raw.toLong().takeIf { it > 0 }
            is String -> raw.trim().toLongOrNull()?.takeIf { it > 0 }
                ?: raw.trim().toDoubleOrNull()?.toLong()?.takeIf { it > 0 }
            else -> null
        }
    }

    /**
     * Accepts a non-negative Number (zero-padded to 6 digits) or a non-blank string;
     * anything else yields null.
     */
    fun normalizeDeviceCode(raw: Any?): String? {
        return when (raw) {
            is Number -> raw.toLong().takeIf { it >= 0 }?.toString()?.padStart(6, '0')
            is String -> raw.trim().takeIf { it.isNotBlank() }
            else -> null
        }
    }

    fun deviceCodeLabel(raw: Any?): String? =
        normalizeDeviceCode(raw)?.let { "Device code: $it" }

    private fun fieldBool(fields: Map<String, Any?>, key: String, default: Boolean): Boolean =
        fields[key] as? Boolean ?: default

    private fun fieldString(fields: Map<String, Any?>, key: String): String =
        fields[key] as? String ?: ""

    private fun fieldLong(fields: Map<String, Any?>, key: String): Long {
        return when (val v = fields[key]) {
            is Number -> v.toLong()
            is String -> v.trim().toLongOrNull() ?: 0L
            else -> 0L
        }
    }

    /** Build portal status from a `fields` map (string/number/boolean values). */
    fun portalStatusFromFields(fields: Map<String, Any?>): PortalStatus =
        PortalStatus(
            paired = fieldBool(fields, "paired", false),
            playlistType = fieldString(fields, "playlist_type"),
            updatedAt = fieldLong(fields, "updated_at"),
            playlistUpdatedAt = parsePlaylistUpdatedAt(fields["playlist_updated_at"]),
            deviceCode = normalizeDeviceCode(fields["device_code"]),
            activationStatus = fieldString(fields, "activation_status").ifBlank { "none" },
            activatedUntil = fieldLong(fields, "activated_until"),
            planType = fieldString(fields, "plan_type"),
            lifetime = fieldBool(fields, "lifetime", false),
            activatedAt = fieldLong(fields, "activated_at"),
            trialEndsAt = fieldLong(fields, "trial_ends_at"),
            trialDays = (fields["trial_days"] as? Number)?.toInt() ?: 7,
            gating = fieldBool(fields, "gating", true),
            email = fieldString(fields, "email"),
        )

    fun homeStatusLabel(
        status: String,
        activatedUntil: Long,
        planType: String = "",
        trialEndsAt: Long = 0,
        now: Long = 0,
        trialDays: Int = 7,
    ): String {
        val until = fmtDate(activatedUntil)
        return when (status) {
            "suspended" -> "⏸ Subscription suspended — contact the seller"
            "active" -> {
                if (planType != "lifetime" && activatedUntil > 0) {
                    "✓ Active — expires $until"
                } else {
                    "✓ Active — Lifetime"
                }
            }
            "expired" -> "🔒 Subscription expired $until — renew to continue"
            "trial_expired" -> "🔒 Free trial ended — activate to continue"
            "trial" -> {
                val left = trialDaysLeft(trialEndsAt, now, trialDays)
                "🆓 Free trial — $left ${if (left == 1) "day" else "days"} left"
            }
            else -> "Not activated"
        }
    }
}
