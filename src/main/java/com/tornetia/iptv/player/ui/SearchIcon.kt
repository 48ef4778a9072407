/*
 * Draws the rounded Material search icon, tinted by the surrounding content color.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object SearchIcon {

    @Composable
    operator fun invoke() {
        // A null contentDescription marks the icon as decorative, so accessibility services skip
        // it.
        Icon(
            imageVector = Icons.Rounded.Search,
            contentDescription = null,
        )
    }
}
