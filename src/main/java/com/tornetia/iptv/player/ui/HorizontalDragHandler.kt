/*
 * Adds each horizontal drag delta to a shared float ref so the caller can read the running total,
 * and consumes the change.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

internal class HorizontalDragHandler(
    private val horizontalDrag: Ref.FloatRef,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        horizontalDrag.element += dragAmount
        change.consume()
    }

}
