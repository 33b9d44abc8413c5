/*
 * Checks that VVSPlayerPackage and RalriTorNativeWiserPackage together hand the host exactly two
 * modules, named VVSPlayer and RalriTorNativeWiser, and that a play call made through the module
 * found by name opens the player on the served URL.
 */
package com.ralritor

import br.com.alnevo.vvsplayer.MediaServer
import br.com.alnevo.vvsplayer.RecordingPromise
import br.com.alnevo.vvsplayer.mp3
import br.com.alnevo.vvsplayer.openStartedPlayerScreen
import br.com.alnevo.vvsplayer.playerIn
import br.com.alnevo.vvsplayer.startHost

import com.galdetor.RalriTorNativeWiserPackage

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReactPackagesTest {

    @Test
    fun thePackagesHandTheHostTheModulesByNameAndTheirCallsReachThePlayer() {
        val react = startHost()
        // associateBy keys each module by getName; two modules sharing a name would leave a single
        // key and fail the set check below.
        val modules = (VVSPlayerPackage().createNativeModules(react) + RalriTorNativeWiserPackage().createNativeModules(react)).associateBy { it.name }
        assertEquals(setOf("VVSPlayer", "RalriTorNativeWiser"), modules.keys)

        // use closes the server when the block ends, as this class has no @After.
        MediaServer().use { server ->
            val url = server.serve("/videos/abc.mp3", mp3(10))
            (modules["VVSPlayer"] as VVSPlayerModule).play(url, "abc", 0.0, null, RecordingPromise())
            val player = playerIn(openStartedPlayerScreen().get().window.decorView)
            assertEquals(url, player.currentMediaItem!!.playbackProperties!!.uri.toString())
        }
    }
}
