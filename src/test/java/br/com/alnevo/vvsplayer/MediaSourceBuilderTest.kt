/*
 * Checks two parts of the library that need no playback. MediaSourceBuilder must pick the source
 * type from the URL and report the address to Sentry without its query. MediaDownloadedModel must
 * turn a download's request data into extraData, or into an error message. startHost runs first so
 * the builder sees a fresh library state.
 */
package br.com.alnevo.vvsplayer

import android.util.Base64

import br.com.alnevo.vvsplayer.models.MediaDownloadedModel

import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource

import io.sentry.Sentry

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MediaSourceBuilderTest {

    @Test
    fun buildPicksDashHlsSmoothStreamingOrProgressiveByTheUrl() {
        startHost()
        val builder = MediaSourceBuilder(RuntimeEnvironment.getApplication())

        assertTrue(builder.build("http://localhost/videos/abc.mpd") is DashMediaSource)
        assertTrue(builder.build("http://localhost/videos/abc.m3u8") is HlsMediaSource)
        // SmoothStreaming is recognized by the .ism/Manifest path rather than by a file extension.
        assertTrue(builder.build("http://localhost/videos/abc.ism/Manifest") is SsMediaSource)
        assertTrue(builder.build("http://localhost/videos/abc.mp4") is ProgressiveMediaSource)

        // The error reporter gets the address without its query, which may carry a token.
        builder.build("http://localhost/videos/abc.mp4?token=secret")
        var encoded = ""
        // The last breadcrumb in Sentry's current scope is the one the build call just left, with
        // the address Base64-encoded under videoUriEncoded.
        Sentry.configureScope { encoded = it.breadcrumbs.last().data["videoUriEncoded"] as String }
        assertEquals("http://localhost/videos/abc.mp4", String(Base64.decode(encoded, Base64.DEFAULT)))
    }

    @Test
    fun aDownloadWhoseDataIsNotTheExpectedJsonHasNoExtraDataAndSaysWhy() {
        // Each model wraps a download that is downloading, with all sizes and times zero; only the
        // request data changes between the cases.
        fun model(data: String): MediaDownloadedModel {
            val request = DownloadRequest.Builder("id", android.net.Uri.parse("http://localhost/videos/abc.mp4")).setData(data.toByteArray()).build()
            return MediaDownloadedModel(Download(request, Download.STATE_DOWNLOADING, 0, 0, 0, 0, 0))
        }

        // Empty data still yields a state code. A JSON object without the extra data key gives
        // null. Data that is not JSON gives null plus a non-empty error message.
        assertEquals("STATE_DOWNLOADING", model("").stateCode)
        assertNull(model("{\"other\":1}").extraData)
        val broken = model("not json")
        assertNull(broken.extraData)
        assertTrue(broken.errorMessage!!.isNotEmpty())
    }
}
