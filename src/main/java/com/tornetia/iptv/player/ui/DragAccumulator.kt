/*
 * Sums vertical drag deltas into a shared float box and consumes each pointer change, but only
 * while live channel navigation is allowed.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

internal class DragAccumulator(
    private val canHandleLiveChannelNavigation: Boolean,
    private val verticalDrag: Ref.FloatRef
) : Function2<PointerInputChange, Float, Unit> {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        if (!canHandleLiveChannelNavigation) return
        verticalDrag.element += dragAmount
        // Consuming the change keeps other pointer handlers from acting on the same movement; when
        // navigation is off, the change is left unconsumed.
        change.consume()
    }
}
