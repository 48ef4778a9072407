/*
 * Decides whether playback needs Exo by delegating entirely to detectShortSegmentHlsProfile.
 */
package com.tornetia.iptv.player.ui

internal suspend fun detectNeedsExo(
    activePlaybackUrl: String,
    userAgent: String,
): Boolean {
    return detectShortSegmentHlsProfile(activePlaybackUrl, userAgent)
}
