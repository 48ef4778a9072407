/*
 * Passes the offset straight to the given switcher and returns its Boolean result unchanged.
 */
package com.tornetia.iptv.player.ui

fun switchChannelByOffsetForTv(offset: Int, switchLiveChannelByOffset: (Int) -> Boolean): Boolean =
    switchLiveChannelByOffset(offset)
