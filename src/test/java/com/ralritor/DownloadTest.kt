/*
 * Robolectric tests that drive VVSPlayerModule's download calls against a local MediaServer and
 * check the events the module emits through the host context, the JSON it answers with and the
 * notifications it posts. Each test starts downloads with download(), which expects the promise to
 * resolve at once, then polls with waitUntil, which runs the started services before every check
 * so the downloads can move on. A latch handed to the server holds a transfer open until the test
 * counts it down, which is how a test keeps one download in progress. Download state is also read
 * from freshly built MediaDownloadedRepository objects, which see what the module stored.
 */
package com.ralritor

import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager

import br.com.alnevo.vvsplayer.MediaDownloadedRepository
import br.com.alnevo.vvsplayer.MediaServer
import br.com.alnevo.vvsplayer.MediaSourceBuilder
import br.com.alnevo.vvsplayer.RecordingPromise
import br.com.alnevo.vvsplayer.StartedServices
import br.com.alnevo.vvsplayer.mp3
import br.com.alnevo.vvsplayer.events
import br.com.alnevo.vvsplayer.openStartedPlayerScreen
import br.com.alnevo.vvsplayer.playerIn
import br.com.alnevo.vvsplayer.runUntil
import br.com.alnevo.vvsplayer.startHost

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap

import io.sentry.Sentry

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own server, host context,
     * module and services.
     */
    private val server = MediaServer()
    private val react: ReactApplicationContext = startHost()
    private val module = VVSPlayerModule(react)
    private val app = RuntimeEnvironment.getApplication()
    private val services = StartedServices()

    @After
    fun tearDown() = server.close()

    private fun events(name: String) = react.events(name)

    /**
     * Copies the data of the index-th event of that name into a HashMap so it compares with mapOf;
     * index 0 is the first one emitted, and an index past the end throws.
     */
    private fun eventMap(name: String, index: Int) = (events(name)[index] as WritableMap).toHashMap()

    /**
     * The id is cut from the path: "/videos/abc.mp3" gives "abc.mp3" after the last slash, then
     * "abc" before the dot. The info string is what listDownloads later returns as extraData, and
     * a non-null hold keeps the transfer from finishing until the test counts it down.
     */
    private fun download(path: String, hold: CountDownLatch? = null, info: String? = "{\"title\":\"A\"}"): String {
        val url = server.serve(path, mp3(10), hold)
        val promise = RecordingPromise()
        module.downloadVideo(url, path.substringAfterLast("/").substringBefore("."), info, promise)
        // Checked right after the call, so the promise must settle before the download itself
        // ends.
        assertTrue(promise.resolved)
        return url
    }

    /**
     * The condition is checked only after services.run(), so every poll also lets the started
     * services work; 30_000 is the limit handed to runUntil.
     */
    private fun waitUntil(condition: () -> Boolean) = runUntil(30_000) {
        services.run()
        condition()
    }

    private fun listDownloads(): JSONArray {
        val promise = RecordingPromise()
        module.listDownloads(promise)
        // The module answers with a JSON array as a string; anything else fails the cast or the
        // parse.
        return JSONArray(promise.value as String)
    }

    private fun getVideoDownloaded(id: String): String {
        val promise = RecordingPromise()
        module.getVideoDownloaded(id, promise)
        return promise.value as String
    }

    @Test
    fun downloadVideoReportsItsProgressAndTheDownloadStandsInTheListWithItsInfo() {
        val url = download("/videos/abc.mp3")

        waitUntil { events("onDownloadCompleted").isNotEmpty() }

        // Each change while nothing is downloaded yet tells of the start, by the download's URL.
        assertEquals(listOf(url), events("onDownloadStarted").distinct())
        // Only the last progress event is checked, as earlier ones may carry lower percentages;
        // mediaId is the id cut from the path.
        assertEquals(mapOf("percentage" to 100, "mediaId" to "abc"), eventMap("onDownloadProgress", events("onDownloadProgress").size - 1))
        assertEquals(listOf("abc"), events("onDownloadCompleted"))
        val listed = listDownloads().getJSONObject(0)
        assertEquals(url, listed.getString("url"))
        assertEquals("STATE_COMPLETED", listed.getString("stateCode"))
        assertEquals("{\"title\":\"A\"}", listed.getString("extraData"))
        // Parsing the answer and printing it again puts it in the same form as the listed entry,
        // so only its content has to match.
        assertEquals(listed.toString(), JSONObject(getVideoDownloaded("abc")).toString())
        // An unknown id resolves with the string "null" rather than rejecting.
        assertEquals("null", getVideoDownloaded("zzz"))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // Robolectric's notification manager shadow keeps every posted notification; one of them
        // must show the done icon.
        assertTrue(notifications.any { it.smallIcon.resId == br.com.alnevo.vvsplayer.R.drawable.ic_download_done })

        // Asked for again, a completed download is removed.
        download("/videos/abc.mp3")
        // The removal is seen through onDownloadRemoved carrying the id, with exactly one such
        // event.
        waitUntil { events("onDownloadRemoved") == listOf("abc") }
    }

    @Test
    fun downloadVideoRejectsAnEmptyUrlOrIdRefusesASecondDownloadAndReportsAFailedOne() {
        // The first pair has an empty URL, the second an empty id; server.url builds the address
        // without serving a file, which is enough when only the empty id is under test.
        for ((url, id) in listOf("" to "abc", server.url("/videos/abc.mp3") to "")) {
            val promise = RecordingPromise()
            module.downloadVideo(url, id, null, promise)
            assertTrue(promise.rejection != null)
        }

        // Counted down only after the second request, so abc stays in progress while that request
        // is made.
        val hold = CountDownLatch(1)
        download("/videos/abc.mp3", hold)
        // Waiting until a download is under way matters:
        // cancelCurrentDownloadStopsItAndTellsJavaScript asks for a second one before that point,
        // and there it queues instead of failing.
        waitUntil { MediaDownloadedRepository().IsDownloading() }
        download("/videos/def.mp3")
        // Index 0: the rejected calls above emitted no onDownloadError, so this refusal is the
        // first one.
        assertEquals(mapOf("name" to "DOWNLOAD_ALREADY_IN_PROGRESS", "message" to "0"), eventMap("onDownloadError", 0))

        hold.countDown()
        waitUntil { events("onDownloadCompleted").isNotEmpty() }
        val promise = RecordingPromise()
        // Nothing is served at this path, so the failed fetch becomes the second onDownloadError,
        // read at index 1.
        module.downloadVideo(server.url("/videos/missing.mp3"), "missing", null, promise)
        waitUntil { events("onDownloadError").size == 2 }
        assertEquals(mapOf("name" to "DOWNLOAD_ERROR", "message" to "1"), eventMap("onDownloadError", 1))
    }

    @Test
    fun cancelCurrentDownloadStopsItAndTellsJavaScript() {
        // This latch is never counted down, so abc stays unfinished through the whole test.
        download("/videos/abc.mp3", CountDownLatch(1))
        // Asked for before the first one starts, a second download queues behind it.
        download("/videos/def.mp3")
        waitUntil {
            // downloadService is null until the service has started, and Kotlin's toString on a
            // null CharSequence gives "null", so a missing service, notification or extra just
            // keeps the wait going.
            val progress = services.downloadService?.let { shadowOf(it.get()).lastForegroundNotification }
            progress?.extras?.getCharSequence(Notification.EXTRA_BIG_TEXT).toString() == "2 in progress"
        }

        module.cancelCurrentDownload()

        // Read without waiting, so the event has to be emitted within cancelCurrentDownload; the
        // current download here is def, the one asked for last.
        assertEquals(listOf("def"), events("onDownloadCancelled"))
        // Only the current download stops; the first one goes on.
        waitUntil { MediaDownloadedRepository().getAll(false).map { it.stateCode } == listOf("STATE_DOWNLOADING", "STATE_STOPPED") }
    }

    @Test
    fun deleteDownloadedVideoRemovesOneAndDeleteAllDownloadedVideosTheRest() {
        download("/videos/abc.mp3")
        // Each download is waited to completion before the next is asked for, so the second starts
        // only after the first has completed.
        waitUntil { events("onDownloadCompleted").size == 1 }
        download("/videos/def.mp3")
        waitUntil { events("onDownloadCompleted").size == 2 }

        val promise = RecordingPromise()
        // The promise is not checked; the removal is seen only through the event.
        module.deleteDownloadedVideo("abc", promise)
        waitUntil { events("onDownloadRemoved") == listOf("abc") }
        // The id is cut back out of the listed URL: ".../videos/def.mp3" gives "def".
        assertEquals("def", listDownloads().getJSONObject(0).getString("url").substringAfterLast("/").substringBefore("."))
        assertEquals(1, listDownloads().length())

        module.deleteAllDownloadedVideos()
        // Removed events accumulate across the test, so deleteAllDownloadedVideos adds only def,
        // abc being gone already.
        waitUntil { events("onDownloadRemoved") == listOf("abc", "def") }
        assertEquals(0, listDownloads().length())
    }

    @Test
    fun offlineTheDownloadedCopyPlaysAndOnlineTheUrlStreams() {
        // An HLS stream and a progressive MP3.
        server.serve("/videos/abc0.mp3", mp3(5))
        server.serve("/videos/abc1.mp3", mp3(5))
        // The segments are served before the playlist, whose entries name them relative to its own
        // address.
        val playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:5\n#EXTINF:5.0,\nabc0.mp3\n#EXTINF:5.0,\nabc1.mp3\n#EXT-X-ENDLIST\n"
        // The query string is appended after serve, so the module gets it while the path stays the
        // served one.
        val url = server.serve("/videos/abc.m3u8", playlist.toByteArray()) + "?token=secret"
        module.downloadVideo(url, "abc", null, RecordingPromise())
        waitUntil { events("onDownloadCompleted").isNotEmpty() }
        val mp3Url = download("/videos/def.mp3")
        waitUntil { events("onDownloadCompleted").size == 2 }
        // Online the built item has an empty mediaId; offline, below, it carries the URL, which
        // shows which way the builder went.
        assertEquals("", MediaSourceBuilder(app).build(url).mediaItem.mediaId)

        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Empty NetworkCapabilities on the active network make the device look offline, and
        // closing the server means any fetch would fail, so playback below can only come from the
        // downloaded copies.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())
        server.close()
        assertEquals(url, MediaSourceBuilder(app).build(url).mediaItem.mediaId)
        // The error reporter gets the address without its query, which may carry a token.
        var logged = ""
        // The last breadcrumb must hold videoUri as a string, or the cast throws.
        Sentry.configureScope { logged = it.breadcrumbs.last().data["videoUri"] as String }
        assertEquals(url.substringBefore("?"), logged)
        // Both the HLS download and the MP3 one are played offline, each on a newly opened player
        // screen.
        for ((mediaUrl, mediaId) in listOf(url to "abc", mp3Url to "def")) {
            module.play(mediaUrl, mediaId, 0.0, null, RecordingPromise())
            val player = playerIn(openStartedPlayerScreen().get().window.decorView)
            runUntil { player.isPlaying || events("onPlayerError").isNotEmpty() }
        }
        // The loop above also stops on an error, so any player error during either playback fails
        // the test here.
        assertEquals(listOf<Any?>(), events("onPlayerError"))
    }
}
