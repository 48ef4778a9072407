/*
 * Shows the fixed Spanish label "Ver trailer" as plain Text in the surrounding theme's default
 * style.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object WatchTrailerButtonLabel {

    @Composable
    operator fun invoke(scope: RowScope) {
        Text("Ver trailer")
    }
}
