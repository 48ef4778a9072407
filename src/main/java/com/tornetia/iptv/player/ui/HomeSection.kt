/*
 * Enumerates exactly three section values, with ordinals Live 0, Movies 1, Series 2.
 */
package com.tornetia.iptv.player.ui

enum class HomeSection { Live, Movies, Series }
