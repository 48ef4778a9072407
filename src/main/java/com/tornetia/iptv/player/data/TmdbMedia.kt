/*
 * Holds one film or show's metadata and its trailer list, and works out once at construction
 * whether any trailer exists and which one comes first.
 */
package com.tornetia.iptv.player.data

data class TmdbMedia(
    val tmdbId: Int,
    val mediaType: TmdbMediaType,
    val title: String,
    val originalTitle: String = "",
    val aliases: List<String> = emptyList(),
    val overview: String,
    val rating: Double,
    val year: String,
    val posterUrl: String,
    val backdropUrl: String,
    val genres: List<String>,
    val trailers: List<TmdbTrailer>
) {
    val hasTrailer: Boolean = trailers.isNotEmpty()

    /**
     * This is null when the trailer list is empty.
     */
    val primaryTrailer: TmdbTrailer? = trailers.firstOrNull()
}
