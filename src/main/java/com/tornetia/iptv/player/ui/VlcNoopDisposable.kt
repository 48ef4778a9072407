/*
 * Dispose result that does nothing, for effects with nothing to release.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.DisposableEffectResult

private class VlcNoopDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
