/*
 * Drag-start callback that zeroes the shared horizontal total, so each gesture is measured from
 * zero.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref

internal class TvSeriesDragReset(
    private val horizontalDrag: Ref.FloatRef
) : Function1<Offset, Unit> {
    override fun invoke(offset: Offset) {
        horizontalDrag.element = 0f
    }
}
