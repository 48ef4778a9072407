/*
 * Draws the rounded Material close icon, tinted by the surrounding content color.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object CloseIcon {

    @Composable
    operator fun invoke() {
        // Setting contentDescription to "Cerrar" lets screen readers announce this otherwise
        // textless icon.
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = "Cerrar",
        )
    }
}
