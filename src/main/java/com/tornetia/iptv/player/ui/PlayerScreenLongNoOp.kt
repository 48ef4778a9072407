/*
 * Shared Long callback that ignores its argument, for callers needing a no-op.
 */
package com.tornetia.iptv.player.ui

internal object PlayerScreenLongNoOp : (Long) -> Unit {
    override fun invoke(value: Long) = Unit
}
