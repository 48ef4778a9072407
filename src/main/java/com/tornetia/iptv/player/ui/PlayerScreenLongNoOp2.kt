/*
 * A second no-op Long callback, with the same behavior as PlayerScreenLongNoOp.
 */
package com.tornetia.iptv.player.ui

internal object PlayerScreenLongNoOp2 : (Long) -> Unit {
    override fun invoke(value: Long) = Unit
}
