/*
 * Returns each content list for a source, reusing what Content already holds and fetching only on
 * a miss. Xtream sources fetch each section separately, while playlist and file sources are parsed
 * once and fill all three lists together.
 */
package com.obtetix.iptvplayer

object Loader {
    fun live(source: Source, store: Store): List<Channel> {
        // Runs before the cache check so that lists from a different source are dropped instead of
        // returned.
        Content.ensureSource(source)
        Content.live?.let { return it }
        val list = if (source.type == "xtream")
            Xtream.fetchLive(source.url, source.username, source.password)
        else { loadM3u(source, store); Content.live ?: emptyList() }
        Content.live = list
        return list
    }

    fun movies(source: Source, store: Store): List<Channel> {
        Content.ensureSource(source)
        Content.movies?.let { return it }
        val list = if (source.type == "xtream")
            Xtream.fetchVod(source.url, source.username, source.password)
        else { loadM3u(source, store); Content.movies ?: emptyList() }
        Content.movies = list
        return list
    }

    fun series(source: Source, store: Store): List<SeriesItem> {
        Content.ensureSource(source)
        Content.series?.let { return it }
        val list = if (source.type == "xtream")
            Xtream.fetchSeries(source.url, source.username, source.password)
        else { loadM3u(source, store); Content.series ?: emptyList() }
        Content.series = list
        return list
    }

    private fun loadM3u(source: Source, store: Store) {
        // File sources are read from the copy kept in store under the source name; other sources
        // are downloaded from the url.
        val text = if (source.type == "file")
            store.loadImported(source.name) ?: throw Exception("Imported file data not found. Please import it again.")
        else Net.getText(source.url)
        val (l, m, s) = M3uParser.split(M3uParser.parse(text))
        Content.live = l; Content.movies = m; Content.series = s
    }
}
