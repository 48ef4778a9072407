/*
 * Renders a fixed Spanish error text as a composable function object, with channel wording for
 * live playback and generic content wording otherwise.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PlayerScreenErrorMessage(
    private val isLivePlayback: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            if (isLivePlayback) {
                "No se pudo cargar este canal ahora. Puedes abrir otro canal o ver recomendaciones."
            } else {
                "No se pudo cargar este contenido. Puedes intentar otra opción recomendada."
            }
        )
    }
}
