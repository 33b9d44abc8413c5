package com.ralritor

import br.com.alnevo.vvsplayer.MediaServer
import br.com.alnevo.vvsplayer.RecordingPromise
import br.com.alnevo.vvsplayer.mp3
import br.com.alnevo.vvsplayer.runUntil
import br.com.alnevo.vvsplayer.startHost

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    private val server = MediaServer()

    @After
    fun tearDown() = server.close()

    @Test
    fun playOpensThePlayerOnTheUrlAtTheResumeSecondInTheMappedLanguage() {
        val react = startHost()
        val url = server.serve("/videos/abc.mp3", mp3(60))
        val promise = RecordingPromise()

        VVSPlayerModule(react).play(url, "abc", 12.9, "en_US", promise)

        assertTrue(promise.resolved)
        assertNull(promise.value)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val activity = Robolectric.buildActivity(VvsPlayerViewActivity::class.java, intent).setup().get()
        val player = activity.findViewById<PlayerView>(R.id.playerView).player as SimpleExoPlayer
        assertEquals(url, player.currentMediaItem!!.playbackProperties!!.uri.toString())
        assertEquals(listOf("en"), (player.trackSelector as DefaultTrackSelector).parameters.preferredTextLanguages)
        runUntil { player.playbackState == Player.STATE_READY && player.isPlaying }
        assertTrue(player.currentPosition >= 12_000)
    }
}
