// Stand-in for LibVLC's Media (not the real library), compiled for the tests only: it only keeps
// the address that the stand-in MediaPlayer opens.
package org.videolan.libvlc

import android.net.Uri
import org.videolan.libvlc.interfaces.ILibVLC

open class Media(libVLC: ILibVLC, val uri: Uri) {
    fun release() = Unit
}
