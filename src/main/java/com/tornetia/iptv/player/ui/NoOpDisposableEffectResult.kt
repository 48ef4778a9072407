/*
 * A disposable effect result whose dispose does nothing, for effects without cleanup.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.DisposableEffectResult

private class NoOpDisposableEffectResult : DisposableEffectResult {
    override fun dispose() = Unit
}
