/*
 * Drives the player module as a host app and its JavaScript would, in one Robolectric run. It sets
 * the module up on a host activity, builds the module map from both packages, and plays the given
 * URL, then pauses it. It then downloads, lists, reads and deletes the same media. Each step waits
 * on the main looper until the matching event appears among the React context's emitted events.
 * The download steps only progress because services.run hands the recorded service intents to
 * ExoDownloadService inside those waits.
 */
package com.ralritor.example

import androidx.fragment.app.FragmentActivity

import br.com.alnevo.vvsplayer.connectToWifi
import br.com.alnevo.vvsplayer.openStartedPlayerScreen
import br.com.alnevo.vvsplayer.StartedServices
import br.com.alnevo.vvsplayer.runFor
import br.com.alnevo.vvsplayer.runUntil

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.galdetor.RalriTorNativeWiserPackage
import com.ralritor.VVSPlayerModule
import com.ralritor.VVSPlayerPackage

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Does what a host app does with VVSPlayer: its MainActivity calls VVSPlayerModule.setup and lists
 * the packages, its JavaScript calls the module. React Native cannot run here, so Robolectric is
 * the Android host, starting the player screen and ExoDownloadService when the module asks for
 * them, and the stand-in context prints each event that JavaScript would receive.
 *
 * mvn -q test -Dtest=VVSPlayerExample -Durl=http://127.0.0.1:8000/videos/<id>.mp3
 */
@RunWith(RobolectricTestRunner::class)
class VVSPlayerExample {
    private val app = RuntimeEnvironment.getApplication()
    private val services = StartedServices()

    @Test
    fun run() {
        val url = System.getProperty("url") ?: error("Give the media URL: -Durl=http://127.0.0.1:8000/videos/<id>.mp3")
        val mediaId = url.split("/")[4].substringBefore(".")

        // The host's MainActivity.
        connectToWifi()
        val mainActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        VVSPlayerModule.setup(mainActivity.supportFragmentManager, mainActivity)
        val react = ReactApplicationContext(app)
        // Modules are keyed by their names, and associateBy keeps the last module of a given name.
        // The player calls below all go to the one named VVSPlayer.
        val modules = (VVSPlayerPackage().createNativeModules(react) + RalriTorNativeWiserPackage().createNativeModules(react)).associateBy { it.name }
        println("modules ${modules.keys}")
        val player = modules["VVSPlayer"] as VVSPlayerModule

        // JavaScript.
        player.play(url, mediaId, 0.0, "pt_BR", printing("play"))
        // Robolectric only records that play asked for the player screen, so the screen is built
        // here from that record before any playback event can arrive.
        val screen = openStartedPlayerScreen()
        runUntil { react.emittedEvents.any { it.key == "onIsPlayingChanged" || it.key == "onPlayerError" } }
        runFor(3_000)
        player.pause()
        // The wait ends once the count of onIsPlayingChanged events moves off one; after playback
        // started, that means the pause has been reported.
        runUntil { react.emittedEvents.count { it.key == "onIsPlayingChanged" } != 1 }
        screen.pause().stop().destroy()

        player.downloadVideo(url, mediaId, "{\"title\":\"$mediaId\"}", printing("downloadVideo"))
        // The download gets a 60 second budget. Each step drains pending service intents into
        // ExoDownloadService, without which the queued request would never reach the download
        // manager.
        runUntil(60_000) { services.run(); react.emittedEvents.any { it.key == "onDownloadCompleted" || it.key == "onDownloadError" } }
        player.listDownloads(printing("listDownloads"))
        player.getVideoDownloaded(mediaId, printing("getVideoDownloaded"))
        player.deleteDownloadedVideo(mediaId, printing("deleteDownloadedVideo"))
        runUntil { services.run(); react.emittedEvents.any { it.key == "onDownloadRemoved" } }
        player.listDownloads(printing("listDownloads"))
    }

    private fun printing(call: String) = object : Promise {
        override fun resolve(value: Any?) = println("$call resolved $value")

        override fun reject(throwable: Throwable) = println("$call rejected $throwable")
    }
}
