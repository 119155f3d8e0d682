/*
 * Polls the portal's pairing status every 10 seconds while one pairing session's overlay stays
 * open. The network call runs on activity.io, and its result is applied inside runOnUiThread.
 * There it saves the status, repaints the activation views, and then either fetches the playlist
 * and stops polling, or posts itself to pairingHandler again. token ties each run to one session,
 * so a changed pairingToken or a closed overlay quietly ends the chain. lastUpdatedAt is shared by
 * every run of this poll.
 */
package com.obtetix.iptvplayer

import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class ShowAccountPoll internal constructor(
    private val token: Int,
    private val activity: MainActivity,
    private val deadline: Long,
    private val statusText: TextView,
    private val base: String,
    private val mac: String,
    private val secret: String,
    private val lastUpdatedAt: Ref.LongRef,
    private val activationText: TextView,
    private val deviceCodeRow: LinearLayout,
    private val deviceCodeText: TextView,
    private val emailText: TextView,
) : Runnable {
    override fun run() {
        // Returns without rescheduling, which is the only way a stale poll ends.
        if (token != activity.pairingToken || !activity.overlayOpen) return
        // When the deadline has passed, this run shows the expiry message and schedules nothing
        // further.
        if (System.currentTimeMillis() > deadline) {
            statusText.text = "Status: code expired — tap “New pairing code”"
            return
        }
        activity.io.execute {
            try {
                // Re-read the linked status.
                val fresh = PortalApi.status(base, mac, secret)
                activity.runOnUiThread {
                    // Checked again because the session may have changed or the overlay closed
                    // during the network call.
                    if (token != activity.pairingToken || !activity.overlayOpen) return@runOnUiThread
                    activity.pairingStore.saveStatus(fresh)
                    showAccountPaintActivation(
                        activity,
                        activationText,
                        deviceCodeRow,
                        deviceCodeText,
                        emailText
                    )
                    if (fresh.paired) {
                        // With lastUpdatedAt at 100, a fresh updatedAt of 150 makes pushFresh
                        // false, so the playlist is applied at once. An updatedAt of 100 applies
                        // it only if shouldApplyPlaylist agrees.
                        val pushFresh = fresh.updatedAt <= lastUpdatedAt.element
                        val needApply = pushFresh && PairingLogic.shouldApplyPlaylist(
                            fresh.playlistUpdatedAt,
                            activity.pairingStore.lastAppliedPlaylistAt
                        )
                        if (!pushFresh || needApply) {
                            lastUpdatedAt.element = fresh.updatedAt
                            statusText.text = "Status: Connected ✓"
                            activity.fetchPortalPlaylist(true, false)
                            activity.toast("Playlist received from the website ✓")
                            activity.stopPairingPoll()
                            return@runOnUiThread
                        }
                    }
                    // Don't stop polling until the website actually delivers a playlist,
                    // not just "Connected". Keep going until the deadline.
                    activity.pairingHandler.postDelayed(this, 10_000L)
                }
            } catch (e: Exception) {
                // Failures are retried at the same interval, and the deadline check on the next
                // run still ends the poll.
                activity.runOnUiThread {
                    if (token != activity.pairingToken || !activity.overlayOpen) return@runOnUiThread
                    // Never stop on errors; keep polling.
                    activity.pairingHandler.postDelayed(this, 10_000L)
                }
            }
        }
    }
}
