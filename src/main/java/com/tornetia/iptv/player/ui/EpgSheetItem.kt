/*
 * Returns a lazy-list item lambda that draws the program at each index as an EpgRow, passing the
 * TV style flag through.
 */
package com.tornetia.iptv.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.tornetia.iptv.player.data.EpgProgram

internal fun epgSheetItem(
    items: List<EpgProgram>,
    isTvStyle: Boolean
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    EpgRow(items[index], isTvStyle)
}
