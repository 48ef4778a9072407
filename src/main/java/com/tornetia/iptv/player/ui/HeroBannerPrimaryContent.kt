/*
 * Draws the hero banner's primary button content inside a Row: a play icon, a 4 dp gap and the
 * label, kept to one line.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class HeroBannerPrimaryContent(
    private val primaryLabel: String,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // A null content description marks the icon as decorative, so accessibility services
        // announce only the label.
        Icon(Icons.Rounded.PlayArrow, null)
        Spacer(Modifier.width(4.dp))
        Text(primaryLabel, maxLines = 1)
    }
}
