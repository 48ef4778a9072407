/*
 * Draws the panel shown while playback starts. It has a title, a status line and a progress
 * indicator. All three depend only on loadingPercent and on the playback state read from
 * vodPlaybackState. Once loadingPercent is above zero, the title changes to the loading text and
 * the indicator changes from a spinner to a determinate bar. The status line shows the percentage
 * only while the state is also buffering.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player

@Composable
internal fun PlayerLoadingContent(loadingPercent: Int, vodPlaybackState: MutableState<Int>) {
    Column(
        modifier = Modifier
            .widthIn(min = 240.dp, max = 420.dp)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Any loadingPercent above zero selects the loading title, whatever the playback state.
        Text(
            text = if (loadingPercent > 0) "Cargando contenido..." else "Preparando reproducción...",
            style = MaterialTheme.typography.titleMedium,
            color = Color.White,
        )
        Text(
            text =
                when {
                    // This branch must come before the plain buffering one. For example, buffering
                    // at 35 shows "Buffer inicial: 35%", while buffering at 0 falls through to the
                    // next line.
                    vodPlaybackState.value == Player.STATE_BUFFERING && loadingPercent > 0 -> "Buffer inicial: $loadingPercent%"
                    // Any state other than buffering reaches the else branch, even when
                    // loadingPercent is positive.
                    vodPlaybackState.value == Player.STATE_BUFFERING -> "Conectando con el servidor..."
                    else -> "Iniciando reproductor..."
                },
            style = MaterialTheme.typography.bodyMedium,
            color = Color(0xFFD7E3F4),
        )
        // Determinate bar once a buffer percentage is known, spinner until then.
        if (loadingPercent > 0) {
            // The percentage is scaled to the 0..1 progress range, so 45 becomes 0.45.
            LinearProgressIndicator(
                progress = { loadingPercent / 100f },
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFFF05A28),
                trackColor = Color(0x332C3E55),
            )
        } else {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = Color(0xFFF05A28),
                strokeWidth = 3.dp,
            )
        }
    }
}
