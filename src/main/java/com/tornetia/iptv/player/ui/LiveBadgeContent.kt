/*
 * Renders the live badge text in bold with a fixed light color, sized by layout: 14 by 7 dp
 * padding with labelLarge on large TV layouts, and 10 by 5 dp with labelSmall otherwise.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class LiveBadgeContent(
    private val largeTvLayout: Boolean,
    private val liveBadge: String,
) {
    @Composable
    operator fun invoke() {
        // The text draws no background of its own, and its color stays the same whatever the
        // theme.
        Text(
            liveBadge,
            modifier = Modifier.padding(horizontal = if (largeTvLayout) 14.dp else 10.dp, vertical = if (largeTvLayout) 7.dp else 5.dp),
            color = Color(0xFFD7E3FF),
            fontWeight = FontWeight.Bold,
            style = if (largeTvLayout) MaterialTheme.typography.labelLarge else MaterialTheme.typography.labelSmall,
        )
    }
}
