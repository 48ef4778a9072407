/*
 * Zeroes the shared drag total when a press starts, so each gesture is summed from zero; the press
 * offset is ignored.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref

private class DragResetOnPress(private val verticalDrag: Ref.FloatRef) : Function1<Offset, Unit> {
    override fun invoke(offset: Offset) {
        verticalDrag.element = 0f
    }
}
