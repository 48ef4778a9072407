// Stand-in for LibVLC (not the real library), compiled for the tests only: LibVLC's native engine
// can't load on a JVM, so this class of the same name comes first on the test class path.
package org.videolan.libvlc

import android.content.Context

class LibVLC(context: Context, options: List<String>) {
    @Volatile
    var isReleased = false
        private set

    fun release() {
        isReleased = true
    }
}
