/*
 * Lets Picasso load still frames from local video files addressed by "video" URIs whose path holds
 * the file path and a millisecond offset, separated by a colon. load first asks VideoProvider for
 * a cached thumbnail. If there is none, it extracts a frame: MediaMetadataRetriever reads the
 * given time while holding MediaProvider.lock, and ThumbnailUtils makes a mini thumbnail when the
 * offset is zero or negative. Errors other than cancellation and IOException are wrapped in
 * IOException before they reach Picasso.
 */
package com.dorderio.core.util

import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.provider.MediaStore.Video
import com.squareup.picasso.Picasso
import com.squareup.picasso.Request
import com.squareup.picasso.RequestHandler
import okio.source
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Picasso video request handler
 */
open class VideoRequestHandler : RequestHandler() {
    /**
     * Takes everything before the first colon, so "/sdcard/a.mp4:1500" gives "/sdcard/a.mp4".
     */
    fun getVideoPath(request: Request) = request.uri.path!!.substringBefore(':')

    /**
     * "/sdcard/a.mp4:1500" gives 1500; with no colon the whole path is parsed and toLong throws,
     * and since load calls this before its try, that exception is not wrapped.
     */
    fun getFrameTimeMs(request: Request) = request.uri.path!!.substringAfter(':').toLong()

    override fun canHandleRequest(data: Request): Boolean = data.uri.scheme == "video"

    override fun load(request: Request, networkPolicy: Int): Result {
        val msec = getFrameTimeMs(request)
        val videoPath = getVideoPath(request)

        // A cache hit is returned straight away and no decoding happens.
        return VideoProvider.getCachedThumbnail(videoPath, msec)?.let {
            Result(it.source(), Picasso.LoadedFrom.DISK)
        } ?: try {
            // A null bitmap from either branch fails the !! check, and the catch below turns that
            // failure into an IOException.
            Result(
                (if (msec > 0L)
                    synchronized(MediaProvider.lock) {
                        MediaMetadataRetriever().run {
                            try {
                                setDataSource(videoPath)
                                // getFrameAtTime takes microseconds, so 1500 ms becomes 1500000.
                                getFrameAtTime(TimeUnit.MILLISECONDS.toMicros(msec))
                            } finally {
                                // Runs even when setDataSource throws, so the retriever is always
                                // released.
                                release()
                            }
                        }
                    }
                else
                    ThumbnailUtils.createVideoThumbnail(
                        videoPath, Video.Thumbnails.MINI_KIND
                    ))!!,
                Picasso.LoadedFrom.DISK
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown as it is, so it is not reported as a load failure.
            throw e
        } catch (e: IOException) {
            throw e
        } catch (e: Throwable) {
            throw IOException(e)
        }
    }
}
