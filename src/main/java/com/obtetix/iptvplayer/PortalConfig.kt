package com.obtetix.iptvplayer

/**
 * Portal integration settings.
 */
object PortalConfig {
    /** Default portal URL pre-filled in Settings. */
    const val DEFAULT_BASE_URL = "https://portal.example"

    /** Previously shipped placeholder URL. */
    const val OLD_PLACEHOLDER_URL = "https://portal-old.example"

    /** Show the blocking first-run activation screen. */
    const val REQUIRE_ACTIVATION = true

    /** Default number of trial days. */
    const val DEFAULT_TRIAL_DAYS = 7

    /** Name given to the source that holds the web-assigned playlist. */
    const val WEB_SOURCE_NAME = "My Playlist (Web)"
}
