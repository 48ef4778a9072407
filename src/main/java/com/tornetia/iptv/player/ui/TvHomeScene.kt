/*
 * Enumerates five scenes: live, movies, series, account and settings.
 */
package com.tornetia.iptv.player.ui

enum class TvHomeScene {
    Live,
    Movies,
    Series,
    Account,
    Settings,
}
