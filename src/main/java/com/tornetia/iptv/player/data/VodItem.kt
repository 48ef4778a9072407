/*
 * Builds a catalog movie entry from a JSON object, reading ids as text and filling some empty
 * fields with fallbacks.
 */
package com.tornetia.iptv.player.data

import org.json.JSONObject

data class VodItem(
    val streamId: String,
    val name: String,
    val categoryId: String,
    val streamIcon: String,
    val extension: String,
    val plot: String
) {
    /** The catalog grid reads a movie's id and metadata key; both are its streamId. */
    val id: String get() = streamId
    fun tmdbCacheKey(): String = streamId

    companion object {
        fun fromJson(obj: JSONObject): VodItem {
            val streamId = optAnyAsString(obj, "stream_id")
            val name = optStringSafe(obj, "name")
            val categoryId = optAnyAsString(obj, "category_id")
            val streamIcon = optStringSafe(obj, "stream_icon")
            // A blank container extension falls back to mp4.
            val extension = optStringSafe(obj, "container_extension").ifBlank { "mp4" }
            // When plot is blank, the description field is used instead; if both are blank, plot
            // stays blank.
            val plot = optStringSafe(obj, "plot").ifBlank { optStringSafe(obj, "description") }
            return VodItem(streamId, name, categoryId, streamIcon, extension, plot)
        }
    }
}
