// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), a video renderer that no registry here
// serves in the version the app calls: a player that takes a media source, reports itself ready
// and keeps its settings, drawing no frames. Only the members the app calls.
package com.google.android.exoplayer2

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.source.MediaSource

interface Player {
    interface EventListener {
        fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}
    }

    companion object {
        const val STATE_READY = 3
        const val REPEAT_MODE_ALL = 2
    }
}

object ExoPlayerFactory {
    @JvmStatic
    fun newSimpleInstance(context: Context?): SimpleExoPlayer = SimpleExoPlayer()
}

class SimpleExoPlayer : Player {
    private val listeners = mutableListOf<Player.EventListener>()
    var volume = 1f
    var repeatMode = 0
    var playWhenReady = false
    private var mediaSource: MediaSource? = null

    fun addListener(listener: Player.EventListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Player.EventListener) {
        listeners.remove(listener)
    }

    /** Takes [source]; the player is ready on the main thread's next turn and tells its listeners. */
    fun prepare(source: MediaSource) {
        mediaSource = source
        Handler(Looper.getMainLooper()).post {
            if (mediaSource === source) listeners.toList().forEach { it.onPlayerStateChanged(playWhenReady, Player.STATE_READY) }
        }
    }

    fun release() {
        listeners.clear()
        mediaSource = null
    }
}
