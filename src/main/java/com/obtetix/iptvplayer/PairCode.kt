/*
 * Pairs a code string with the Long value at which it expires.
 */
package com.obtetix.iptvplayer

data class PairCode(val code: String, val expiresAt: Long)
