/*
 * Turns a video URI string into an ExoPlayer MediaSource, choosing between a downloaded copy and
 * the network. build plays the stored download request only when the device has no usable
 * connection and the tracker holds a request for the URI. Otherwise it infers the stream format
 * from the URL extension and builds a DASH, SmoothStreaming, HLS or progressive source. Both paths
 * use the data source factory created with the builder and record a Sentry breadcrumb tagged Local
 * or Remote.
 */
package br.com.alnevo.vvsplayer

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.webkit.MimeTypeMap

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.Util

import io.sentry.Breadcrumb
import io.sentry.Sentry

class MediaSourceBuilder(private val _context: Context) {
    private val TAG = "MediaSourceBuilder"

    /**
     * Created once when the builder is constructed and reused for every source it builds.
     */
    val dataSourceFactory: DataSource.Factory = buildDataSourceFactory()

    fun build(videoUriString: String?): MediaSource {
        val videoUri = Uri.parse(videoUriString)
        val hasConnection = isNetworkAvailable()

        val downloadRequest = VvsPlayerApplication.getInstance().getDownloadTracker().getDownloadRequest(videoUri)

        // With a connection, the remote stream is used even when the media has been downloaded.
        if(!hasConnection && downloadRequest != null)
        {
            val breadcrumb = Breadcrumb()
            breadcrumb.message = "LOG:WiserPlayerFragment.MediaSourceBuilder"
            if (videoUriString != null) {
                // The query string, which may carry access tokens, is left out.
                breadcrumb.setData("videoUri", videoUriString.substringBefore("?"))
            }
            breadcrumb.setData("sourceFrom", "Local")
            Sentry.addBreadcrumb(breadcrumb)

            // The media item is rebuilt from the stored download request rather than from
            // videoUri.
            return DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(downloadRequest.toMediaItem())
        }

        val extension = MimeTypeMap.getFileExtensionFromUrl(videoUri.toString())

        val breadcrumb = Breadcrumb()
        breadcrumb.message = "LOG:WiserPlayerFragment.MediaSourceBuilder"
        if (videoUriString != null) {
            // Both values drop the query string, which may carry access tokens. Base64.DEFAULT adds
            // line breaks to long output.
            val videoUriWithoutQuery = videoUriString.substringBefore("?")
            breadcrumb.setData("videoUri", videoUriWithoutQuery)
            val videoUriStringBytes = videoUriWithoutQuery.toByteArray()
            breadcrumb.setData("videoUriEncoded", Base64.encodeToString(videoUriStringBytes, Base64.DEFAULT))
        }
        breadcrumb.setData("sourceFrom", "Remote")
        Sentry.addBreadcrumb(breadcrumb)

        return createLeafMediaSource(videoUri, extension)
    }

    private fun createLeafMediaSource(videoUri: Uri, extension: String): MediaSource {
        val createdType = Util.inferContentType(videoUri, extension)
        // Only these four content types produce a source; any other inferred type throws
        // IllegalStateException.
        when (createdType) {
            C.TYPE_DASH ->
                return DashMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri)
            C.TYPE_SS ->
                return SsMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri)
            C.TYPE_HLS ->
                return HlsMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri)
            C.TYPE_OTHER ->
                return ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri)
            else -> {
                throw IllegalStateException("Unsupported type: $createdType")
            }
        }
    }

    private fun buildDataSourceFactory(): DataSource.Factory {
        return VvsPlayerApplication.getInstance().buildDataSourceFactory()
    }

    private fun isNetworkAvailable(): Boolean {
        val ctx = VvsPlayerApplication.getContext()

        // A missing context counts as offline, which lets build pick a stored download.
        if (ctx == null) {
            return false
        }

        val connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // From Android Q on, the active network's transports are checked. No active network, or
        // one with none of cellular, Wi-Fi or Ethernet, falls through to false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val networkCapabilities =
                connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)

            networkCapabilities?.let {
                if(it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return  true
                }

                if(it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return true
                }

                if(it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return true
                }
            }
        } else {
            // Older releases use the NetworkInfo connection flag; a null active network gives
            // false.
            return connectivityManager.activeNetworkInfo?.isConnected  == true
        }

        return false
    }

}
