/*
 * Effect result that, when disposed, puts a phone or tablet screen back into sensor-driven
 * portrait orientation.
 */
package com.tornetia.iptv.player.ui

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

internal class OrientationRestoreEffect(
    private val isTvDevice: Boolean,
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        // TV devices are left alone, and a context that is not an Activity is skipped by the safe
        // cast.
        if (!isTvDevice) {
            (context as? Activity)?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
        }
    }
}
