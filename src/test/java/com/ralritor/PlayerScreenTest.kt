/*
 * Robolectric tests of VVSPlayerModule.play and the player screen it starts. play() validates its
 * arguments and resolves with null, and the screen it asks for is then opened as Android would;
 * the ExoPlayer is found in that screen's view tree and checked for media, subtitle language and
 * position. Events emitted through the host context show what JavaScript would receive while
 * playing, after pause, on close and on error.
 */
package com.ralritor

import android.view.View
import android.widget.TextView

import br.com.alnevo.vvsplayer.MediaServer
import br.com.alnevo.vvsplayer.RecordingPromise
import br.com.alnevo.vvsplayer.mp3
import br.com.alnevo.vvsplayer.events
import br.com.alnevo.vvsplayer.openStartedPlayerScreen
import br.com.alnevo.vvsplayer.playerIn
import br.com.alnevo.vvsplayer.runFor
import br.com.alnevo.vvsplayer.runUntil
import br.com.alnevo.vvsplayer.startHost

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    private val server = MediaServer()
    private val react: ReactApplicationContext = startHost()
    private val module = VVSPlayerModule(react)

    @After
    fun tearDown() = server.close()

    /** Calls VVSPlayer.play and opens the screen that it asks for, as Android would. */
    private fun play(url: String, seconds: Double = 0.0, language: String? = null): ActivityController<VvsPlayerViewActivity> {
        val promise = RecordingPromise()
        module.play(url, "abc", seconds, language, promise)
        // Checked before the screen is opened, so a rejected call fails here instead of on a
        // screen that never started.
        assertTrue(promise.resolved)
        assertNull(promise.value)
        return openStartedPlayerScreen()
    }

    private fun player(activity: VvsPlayerViewActivity) = playerIn(activity.window.decorView)

    private fun events(name: String) = react.events(name)

    @Test
    fun playOpensThePlayerOnTheUrlAtTheResumeSecondInTheMappedLanguage() {
        val url = server.serve("/videos/abc.mp3", mp3(60))

        val player = player(play(url, 12.9, "en_US").get())

        assertEquals(url, player.currentMediaItem!!.playbackProperties!!.uri.toString())
        // The locale tag en_US reaches the track selector as the bare language code.
        assertEquals(listOf("en"), (player.trackSelector as DefaultTrackSelector).parameters.preferredTextLanguages)
        runUntil { player.playbackState == Player.STATE_READY && player.isPlaying }
        // 12.9 s was asked and only 12_000 ms is required, so the check holds whether the fraction
        // is kept or dropped.
        assertTrue(player.currentPosition >= 12_000)
    }

    @Test
    fun playRejectsAnEmptyUrlAnEmptyIdAndAnUnsupportedLanguageAndTakesPortugueseByDefault() {
        val url = server.url("/videos/abc.mp3")
        // es sits in the first two cases so that only the empty URL or id can cause their
        // rejection; fr is the unsupported language.
        for ((mediaUrl, mediaId, language) in listOf(Triple("", "abc", "es"), Triple(url, "", "es"), Triple(url, "abc", "fr"))) {
            val promise = RecordingPromise()
            module.play(mediaUrl, mediaId, 0.0, language, promise)
            assertFalse(promise.resolved)
            assertTrue(promise.rejection != null)
        }
        // None of the rejected calls started an activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)

        module.play(url, "abc", 0.0, null, RecordingPromise())
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // With a null language the intent carries "pt".
        assertEquals("pt", intent.getStringExtra(VvsPlayerViewActivity.VIDEO_SUBTITLE_TEXT_LANGUAGE))
    }

    @Test
    fun eventsReachJavaScriptWhilePlayingAndPauseStopsThePlayer() {
        // A 600 s file keeps it playing for the whole test; playback starts at 5 s.
        val controller = play(server.serve("/videos/abc.mp3", mp3(600)), 5.0)
        val player = player(controller.get())

        runUntil { events("onIsPlayingChanged").isNotEmpty() }
        assertEquals(true, (events("onIsPlayingChanged")[0] as WritableMap).toHashMap()["isPlaying"])
        // The first progress report is at least the 5 s it started at.
        assertTrue((events("onVideoProgress")[0] as Int) >= 5)
        // Ten seconds on, the progress timer reports the position again while it plays.
        runUntil(15_000) { events("onVideoProgress").size >= 2 }
        // Progress reports add no playing-changed events.
        assertEquals(1, events("onIsPlayingChanged").size)

        // A second module instance still reaches the open player, so pause does not depend on the
        // instance that called play.
        VVSPlayerModule(react).pause()
        runUntil { events("onIsPlayingChanged").size == 2 }
        assertEquals(false, (events("onIsPlayingChanged")[1] as WritableMap).toHashMap()["isPlaying"])
        assertFalse(player.playWhenReady)

        // Pausing, stopping and destroying the screen reports the position on close through both
        // onPlayerDismiss and onTimeUpdate, each at least the 5 s it started from.
        controller.pause().stop().destroy()
        assertTrue((events("onPlayerDismiss")[0] as Int) >= 5)
        assertTrue((events("onTimeUpdate")[0] as Int) >= 5)
        // The idle check that the close posted finds no view and returns.
        runFor(3_500)
    }

    @Test
    fun playerErrorsReachJavaScriptAndTheErrorView() {
        play(server.url("/videos/missing.mp3"))
        runUntil { events("onPlayerError").isNotEmpty() }
        // A 404 reaches JavaScript with this message and stack text.
        assertEquals(mapOf("errorMessage" to "VVSPlayer Android error code 404", "errorStackTrace" to "Error Code 404"), (events("onPlayerError")[0] as WritableMap).toHashMap())

        // Bytes that are not media give a second error, whose message the screen also shows in its
        // error view.
        val activity = play(server.serve("/videos/garbage.mp4", "not a video".toByteArray())).get()
        runUntil { events("onPlayerError").size == 2 }
        val error = (events("onPlayerError")[1] as WritableMap).toHashMap()
        assertTrue((error["errorStackTrace"] as String).isNotBlank())
        val errorView = activity.findViewById<TextView>(R.id.exo_error_message)
        assertEquals(error["errorMessage"], errorView.text.toString())
        assertEquals(View.VISIBLE, errorView.visibility)
    }
}
