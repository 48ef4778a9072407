// Stand-in for LibVLC (not the real library), compiled for the tests only: LibVLC's native engine
// can't load on a JVM, so this class of the same name comes first on the test class path.
package org.videolan.libvlc

import android.content.Context
import org.videolan.libvlc.interfaces.ILibVLC

class LibVLC(private val context: Context, options: List<String>) : ILibVLC {
    @Volatile private var released = false

    override fun getAppContext(): Context = context
    override fun retain() = !released
    override fun release() {
        released = true
    }
    override fun isReleased() = released
    override fun getLibVLC(): ILibVLC = this
}
