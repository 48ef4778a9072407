/*
 * Renders the "Reintentar" text button for the source-down notice. A click always hides the
 * notice. For live playback with no recommendations, it also opens the channel sheet, shows
 * overlay controls and bumps the live overlay tick.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PlayerScreenRetryButton(
    private val isLivePlayback: Boolean,
    private val recommendations: List<PlayerRecommendation>,
    private val showSourceDownNoticeState: MutableState<Boolean>,
    private val showChannelsSheetState: MutableState<Boolean>,
    private val showOverlayControlsState: MutableState<Boolean>,
    private val liveOverlayTickState: MutableState<Int>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = {
                showSourceDownNoticeState.value = false
                // Solo abrir la lista de canales automáticamente si NO hay
                // recomendaciones.
                if (isLivePlayback && recommendations.isEmpty()) {
                    showChannelsSheetState.value = true
                    showOverlayControlsState.value = true
                    liveOverlayTickState.value = liveOverlayTickState.value + 1
                }
            }
        ) {
            Text("Reintentar")
        }
    }
}
