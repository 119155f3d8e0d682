/*
 * Holds the portal's view of one device: pairing, assigned playlist times, activation or plan, and
 * trial state.
 */
package com.obtetix.iptvplayer

/**
 * Only paired is required, and every other field falls back to its default when PairingLogic omits
 * it.
 */
data class PortalStatus(
    val paired: Boolean,
    val playlistType: String = "",
    val updatedAt: Long = 0L,
    val playlistUpdatedAt: Long? = null,
    val deviceCode: String? = null,
    // Activation fields.
    val activationStatus: String = "none",
    val activatedUntil: Long = 0L,
    val planType: String = "",
    val lifetime: Boolean = false,
    // Trial fields.
    val activatedAt: Long = 0L,
    val trialEndsAt: Long = 0L,
    val trialDays: Int = PortalConfig.DEFAULT_TRIAL_DAYS,
    val gating: Boolean = true,
    val email: String = "",
)
