// Stand-in for ExoPlayer 2's media sources (see ../Player.kt): the video address to play.
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory

interface MediaSource

class ExtractorMediaSource(val uri: Uri) : MediaSource {
    class Factory(private val dataSourceFactory: CacheDataSourceFactory) {
        fun createMediaSource(uri: Uri) = ExtractorMediaSource(uri)
    }
}
