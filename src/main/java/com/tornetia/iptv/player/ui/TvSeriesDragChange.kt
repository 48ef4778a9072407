/*
 * Drag-change callback that adds each horizontal drag amount to a shared Ref total and consumes
 * the change so other handlers do not act on it.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

internal class TvSeriesDragChange(
    private val horizontalDrag: Ref.FloatRef
) : Function2<PointerInputChange, Float, Unit> {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        horizontalDrag.element += dragAmount
        change.consume()
    }
}
