/*
 * Draws the hero banner's secondary button content inside a Row: an info icon, a 4 dp gap and the
 * label, kept to one line.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class HeroBannerSecondaryContent(
    private val secondaryLabel: String,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // A null content description marks the icon as decorative, so accessibility services
        // announce only the label.
        Icon(Icons.Rounded.Info, null)
        Spacer(Modifier.width(4.dp))
        Text(secondaryLabel, maxLines = 1)
    }
}
