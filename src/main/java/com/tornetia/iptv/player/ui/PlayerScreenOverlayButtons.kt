/*
 * Builds the single action button shown with the source-down notice. With recommendations, a click
 * hides the notice and switches to the recommendations sheet, closing the channel and EPG sheets.
 * Without them, a click hides the notice and opens the channel sheet only for live playback. Both
 * paths that open a sheet also reveal overlay controls and bump the live overlay tick.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PlayerScreenOverlayButtons(
    private val recommendations: List<PlayerRecommendation>,
    private val showSourceDownNoticeState: MutableState<Boolean>,
    private val showRecommendationsSheetState: MutableState<Boolean>,
    private val showChannelsSheetState: MutableState<Boolean>,
    private val showEpgSheetState: MutableState<Boolean>,
    private val showOverlayControlsState: MutableState<Boolean>,
    private val liveOverlayTickState: MutableState<Int>,
    private val isLivePlayback: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Con recomendaciones disponibles se abre su panel; si no, se ofrece
        // la lista de canales (en directo) o cerrar el aviso.
        if (recommendations.isNotEmpty()) {
            // Clears both other sheets so the recommendations sheet is the only one requested
            // open.
            Button(
                onClick = {
                    showSourceDownNoticeState.value = false
                    showRecommendationsSheetState.value = true
                    showChannelsSheetState.value = false
                    showEpgSheetState.value = false
                    showOverlayControlsState.value = true
                    liveOverlayTickState.value = liveOverlayTickState.value + 1
                }
            ) {
                Text("Ver recomendaciones")
            }
        } else {
            Button(
                onClick = {
                    showSourceDownNoticeState.value = false
                    if (isLivePlayback) {
                        showChannelsSheetState.value = true
                        showOverlayControlsState.value = true
                        liveOverlayTickState.value = liveOverlayTickState.value + 1
                    }
                }
            ) {
                Text(if (isLivePlayback) "Canales" else "Cerrar")
            }
        }
    }
}
