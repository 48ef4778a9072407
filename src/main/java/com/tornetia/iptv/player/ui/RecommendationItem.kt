/*
 * Renders the recommendation at the given index as a row whose click opens that recommendation.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.RecommendationItem(
    items: List<PlayerRecommendation>,
    index: Int,
    onOpenRecommendation: (PlayerRecommendation) -> Unit,
) {
    val item = items[index]
    // Keyed on callback and item, so the same lambda is reused until either changes.
    val onClick = remember(onOpenRecommendation, item) {
        { onOpenRecommendation(item) }
    }
    RecommendationRow(item, onClick)
}
