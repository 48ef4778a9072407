/*
 * Copies the new channel search text into the shared query state, with no trimming or filtering.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.runtime.MutableState

fun onChannelQueryChanged(query: String, channelQuery: MutableState<String>) {
    channelQuery.value = query
}
