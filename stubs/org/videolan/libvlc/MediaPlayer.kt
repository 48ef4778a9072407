// Stand-in for LibVLC's MediaPlayer (not the real library), compiled for the tests only. It draws
// nothing: it opens the media's address on a thread of its own and reports what happens as
// LibVLC's events (Opening, Buffering, Playing, TimeChanged while it reads, EndReached when the
// stream ends, EncounteredError when it can't be read).
package org.videolan.libvlc

import org.videolan.libvlc.interfaces.AbstractVLCEvent
import org.videolan.libvlc.interfaces.ILibVLC
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.util.DisplayManager
import org.videolan.libvlc.util.VLCVideoLayout
import java.net.HttpURLConnection
import java.net.URL

class MediaPlayer(libVLC: ILibVLC) {
    class Event : AbstractVLCEvent {
        constructor(type: Int) : super(type)
        constructor(type: Int, value: Long) : super(type, value)
        constructor(type: Int, value: Float) : super(type, value)

        val buffering: Float get() = argf1
        val timeChanged: Long get() = arg1

        companion object {
            const val Opening = 0x102
            const val Buffering = 0x103
            const val Playing = 0x104
            const val Paused = 0x105
            const val Stopped = 0x106
            const val EndReached = 0x109
            const val EncounteredError = 0x10a
            const val TimeChanged = 0x10b
            const val PositionChanged = 0x10c
        }
    }

    interface EventListener : AbstractVLCEvent.Listener<Event>

    companion object {
        /** Every address a stand-in player was asked to play, in order. */
        val opened = java.util.concurrent.CopyOnWriteArrayList<String>()
    }

    class TrackDescription(@JvmField val id: Int, @JvmField val name: String)

    @Volatile private var listener: EventListener? = null
    @Volatile private var released = false
    private var media: Media? = null
    private var worker: Thread? = null

    /** The audio tracks the media lists; the stand-in lists none unless a test sets them. */
    var audioTracks: Array<TrackDescription>? = null
    var audioTrack: Int = -1
        private set

    fun setAudioTrack(index: Int): Boolean {
        if (audioTracks?.any { it.id == index } != true) return false
        audioTrack = index
        return true
    }

    fun setEventListener(listener: EventListener?) {
        this.listener = listener
    }

    fun setMedia(media: IMedia?) {
        this.media = media as Media?
    }

    fun attachViews(layout: VLCVideoLayout, displayManager: DisplayManager?, subtitles: Boolean, textureView: Boolean) = Unit

    fun detachViews() = Unit

    private fun emit(event: Event) {
        if (!released) listener?.onEvent(event)
    }

    fun play() {
        val address = media?.getUri()?.toString() ?: return
        opened += address
        worker = Thread {
            emit(Event(Event.Opening))
            val connection = runCatching { URL(address).openConnection() as HttpURLConnection }.getOrNull()
            try {
                val input = connection?.takeIf { it.responseCode in 200..299 }?.inputStream
                if (input == null) {
                    emit(Event(Event.EncounteredError))
                    return@Thread
                }
                emit(Event(Event.Buffering, 100f))
                emit(Event(Event.Playing))
                val buffer = ByteArray(4096)
                var timeMs = 0L
                input.use {
                    while (!released && it.read(buffer) >= 0) {
                        timeMs += 100
                        emit(Event(Event.TimeChanged, timeMs))
                        Thread.sleep(20)
                    }
                }
                emit(Event(Event.EndReached))
            } catch (e: Exception) {
                emit(Event(Event.EncounteredError))
            } finally {
                connection?.disconnect()
            }
        }.apply {
            isDaemon = true
            start()
        }
    }

    fun stop() {
        released = true
    }

    fun release() {
        released = true
        listener = null
    }
}
