/*
 * Orders episodes by number alone, ignoring season; a null argument throws.
 */
package com.obtetix.iptvplayer

class EpisodeNumberComparator : Comparator<Episode> {
    override fun compare(o1: Episode?, o2: Episode?): Int {
        return java.lang.Integer.compare(o1!!.number, o2!!.number)
    }
}
