// Stand-in for ExoPlayer 2's cached data source factory (see ../../Player.kt); the stand-in player
// reads no data, so it holds nothing.
package com.google.android.exoplayer2.upstream.cache

class CacheDataSourceFactory
