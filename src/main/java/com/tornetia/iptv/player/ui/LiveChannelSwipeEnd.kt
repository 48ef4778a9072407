/*
 * At drag end, checks the summed vertical drag against a threshold of 90 in either direction and
 * switches live channel by one.
 */
package com.tornetia.iptv.player.ui

import kotlin.jvm.internal.Ref

internal class LiveChannelSwipeEnd(
    private val canHandleLiveChannelNavigation: Boolean,
    private val verticalDrag: Ref.FloatRef,
    private val switchLiveChannelByOffset: (Int) -> Boolean
) : Function0<Unit> {
    override fun invoke() {
        if (!canHandleLiveChannelNavigation) return
        // For example, a total of -120 gives offset -1, 50 gives nothing, and exactly 90 gives +1;
        // the callback's Boolean result is ignored.
        if (verticalDrag.element <= -90f) {
            switchLiveChannelByOffset(-1)
        } else if (verticalDrag.element >= 90f) {
            switchLiveChannelByOffset(1)
        }
    }
}
