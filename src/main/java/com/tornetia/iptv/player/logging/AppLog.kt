/*
 * Forwards info, warning and error messages to android.util.Log at the matching level, with an
 * optional throwable for errors.
 */
package com.tornetia.iptv.player.logging

import android.util.Log

/** The app's log, over android.util.Log. */
object AppLog {
    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun e(tag: String, message: String, error: Throwable? = null) {
        Log.e(tag, message, error)
    }
}
