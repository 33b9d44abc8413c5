package com.ralritor

import br.com.alnevo.vvsplayer.MediaServer
import br.com.alnevo.vvsplayer.RecordingPromise
import br.com.alnevo.vvsplayer.mp3
import br.com.alnevo.vvsplayer.startHost

import com.galdetor.RalriTorNativeWiserPackage
import com.google.android.exoplayer2.ui.PlayerView

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReactPackagesTest {

    @Test
    fun thePackagesHandTheHostTheModulesByNameAndTheirCallsReachThePlayer() {
        val react = startHost()
        val modules = (VVSPlayerPackage().createNativeModules(react) + RalriTorNativeWiserPackage().createNativeModules(react)).associateBy { it.name }
        assertEquals(setOf("VVSPlayer", "RalriTorNativeWiser"), modules.keys)

        MediaServer().use { server ->
            val url = server.serve("/videos/abc.mp3", mp3(10))
            (modules["VVSPlayer"] as VVSPlayerModule).play(url, "abc", 0.0, null, RecordingPromise())
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            val activity = Robolectric.buildActivity(VvsPlayerViewActivity::class.java, intent).setup().get()
            assertEquals(url, activity.findViewById<PlayerView>(R.id.playerView).player!!.currentMediaItem!!.playbackProperties!!.uri.toString())
        }
    }
}
