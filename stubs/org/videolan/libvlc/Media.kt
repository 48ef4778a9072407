// Stand-in for LibVLC's Media (not the real library), compiled for the tests only: it only keeps
// the address that the stand-in MediaPlayer opens.
package org.videolan.libvlc

import android.net.Uri
import org.videolan.libvlc.interfaces.ILibVLC
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.interfaces.IMediaList

/**
 * Holds only the handle and address it is given, and getUri returns that address; every parse call
 * returns false and release does nothing, unlike LibVLC's Media, which counts references and frees
 * itself.
 */
class Media(private val libVLC: ILibVLC, private val address: Uri) : IMedia {
    override fun getUri(): Uri = address
    override fun retain() = true
    override fun release() = Unit
    override fun isReleased() = false
    override fun getLibVLC() = libVLC
    override fun getDuration() = -1L
    override fun getState() = 0
    override fun subItems(): IMediaList? = null
    override fun parse(flags: Int) = false
    override fun parse() = false
    override fun parseAsync(flags: Int, timeout: Int) = false
    override fun parseAsync(flags: Int) = false
    override fun parseAsync() = false
    override fun getType() = 0
    override fun getTrackCount() = 0
    override fun getTrack(index: Int): IMedia.Track? = null
    override fun getMeta(id: Int): String? = null
    override fun getMeta(id: Int, force: Boolean): String? = null
    override fun setHWDecoderEnabled(enabled: Boolean, force: Boolean) = Unit
    override fun setEventListener(listener: IMedia.EventListener?) = Unit
    override fun addOption(option: String) = Unit
    override fun addSlave(slave: IMedia.Slave) = Unit
    override fun clearSlaves() = Unit
    override fun getSlaves(): Array<IMedia.Slave>? = null
    override fun isParsed() = false
    override fun getStats(): IMedia.Stats? = null
    override fun setDefaultMediaPlayerOptions() = Unit
}
