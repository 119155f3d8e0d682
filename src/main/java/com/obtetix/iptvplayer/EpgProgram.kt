/*
 * Holds one guide entry: title, start and end text, optional description.
 */
package com.obtetix.iptvplayer

data class EpgProgram(val title: String, val start: String, val end: String, val description: String = "")
