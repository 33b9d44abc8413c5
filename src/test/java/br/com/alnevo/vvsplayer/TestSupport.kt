/*
 * Shared harness for the Robolectric tests. It has a loopback HTTP server whose responses can be
 * held, generated silent MP3 bodies, a promise that records its outcome, and helpers that step the
 * main looper. Robolectric only records started activities and services, so
 * openStartedPlayerScreen and StartedServices build them from those records. runUntil and runFor
 * let player and download threads hand work back to the main thread. startHost resets the
 * library's static state so each test begins as a fresh process would.
 */
package br.com.alnevo.vvsplayer

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactApplicationContext
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.ralritor.VVSPlayerModule
import com.ralritor.VvsPlayerViewActivity
import com.sun.net.httpserver.HttpServer

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

import br.com.alnevo.vvsplayer.exoplayer.ExoDownloadService

import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

/** Serves media on loopback; a held path answers once its latch is released. */
class MediaServer : Closeable {
    private val bodies = ConcurrentHashMap<String, ByteArray>()
    private val holds = ConcurrentHashMap<String, CountDownLatch>()
    /**
     * Port 0 has the system choose a free port, which url reads back; a backlog of 0 means the
     * system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/") { exchange ->
            val body = bodies[exchange.requestURI.path]
            try {
                holds[exchange.requestURI.path]?.await()
                if (body == null) {
                    // A length of -1 sends the headers with no body.
                    exchange.sendResponseHeaders(404, -1)
                } else {
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.write(body)
                }
            } catch (e: IOException) {
                // The player closed the connection early.
            } finally {
                exchange.close()
            }
        }
        // A cached pool gives each request its own thread, so a held request blocks only itself.
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun serve(path: String, body: ByteArray, hold: CountDownLatch? = null): String {
        bodies[path] = body
        // A null hold leaves any latch set earlier for the path in place.
        hold?.let { holds[path] = it }
        return url(path)
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() {
        // Every latch is released first, so held handlers can finish before stop(0) closes the
        // server without waiting.
        holds.values.forEach { it.countDown() }
        server.stop(0)
    }
}

/** Constant-bitrate MP3 (MPEG-1 layer III, 32 kbit/s, 44.1 kHz) frames of silence. */
fun mp3(seconds: Int): ByteArray {
    val frameSize = 104
    // Frame count is seconds times 44100 over 1152, plus one. For 30 seconds, 1323000 / 1152 is
    // 1148 by integer division, so 1149 frames of 104 bytes give 119496 bytes.
    val frames = seconds * 44100 / 1152 + 1
    val bytes = ByteArray(frames * frameSize)
    // Only the first four bytes of each frame are set; the rest stay zero.
    for (i in 0 until frames) {
        bytes[i * frameSize] = 0xFF.toByte()
        bytes[i * frameSize + 1] = 0xFB.toByte()
        bytes[i * frameSize + 2] = 0x10
        bytes[i * frameSize + 3] = 0xC0.toByte()
    }
    return bytes
}

class RecordingPromise : Promise {
    /**
     * resolved tells a resolve with null apart from no resolve at all; reject only sets rejection.
     */
    var resolved = false
    var value: Any? = null
    var rejection: Throwable? = null

    override fun resolve(value: Any?) {
        resolved = true
        this.value = value
    }

    override fun reject(throwable: Throwable) {
        rejection = throwable
    }
}

/** Hands each intent that the app started to ExoDownloadService, as Android runs a started service. */
class StartedServices {
    /**
     * The controller is created for the first intent and reused afterwards, so every intent
     * reaches one service instance, as with a single running service.
     */
    var downloadService: ServiceController<ExoDownloadService>? = null
    private var startId = 0

    fun run() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            // Loops until Robolectric has no recorded service start left, then returns.
            val intent = shadowOf(app).nextStartedService ?: return
            val service = downloadService ?: Robolectric.buildService(ExoDownloadService::class.java, intent).create().also { downloadService = it }
            // Start ids count up from one across all intents handed over.
            service.withIntent(intent).startCommand(0, ++startId)
        }
    }
}

/** Opens the player screen that the app last asked Android to start. */
fun openStartedPlayerScreen(): ActivityController<VvsPlayerViewActivity> =
    Robolectric.buildActivity(VvsPlayerViewActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity).setup()

/** The player of the PlayerView under root. */
fun playerIn(root: View) = root.findViewById<PlayerView>(R.id.playerView).player as SimpleExoPlayer

/** The data of each event of that name, in the order JavaScript would get them. */
fun ReactContext.events(name: String) = emittedEvents.toList().filter { it.key == name }.map { it.value }

/** Runs the main looper, its clock 10 ms a step, until the condition holds. */
fun runUntil(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        // check throws IllegalStateException, with the timeout in its message, once wall time
        // passes the limit.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
        // The limit is wall-clock while the looper's clock moves 10 ms a step, so 3 seconds of
        // player time takes about 300 steps. The short real sleep gives the player's own threads
        // time to work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(2)
    }
}

/** Runs the main looper for that long on its clock. */
fun runFor(millis: Long) {
    val end = android.os.SystemClock.uptimeMillis() + millis
    // The wall-clock limit grows with the span: runFor(3_000) allows 3000 × 10 + 20000 = 50000 ms,
    // enough for 300 steps that each sleep at least 2 ms.
    runUntil(millis * 10 + 20_000) { android.os.SystemClock.uptimeMillis() >= end }
}

/** Puts the device on a validated Wi-Fi network, which downloads wait for. */
fun connectToWifi() {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val wifi = ShadowNetworkCapabilities.newInstance()
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    // The capabilities are attached to the network that is currently active, so that network reads
    // as validated Wi-Fi.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
}

/**
 * Does the host app's part, as a fresh process would: the library's singletons start empty, the
 * device is on a validated Wi-Fi network, then VVSPlayerModule.setup gets a host activity's
 * fragment manager and context.
 */
fun startHost(): ReactApplicationContext {
    // Reflection reaches VvsPlayerApplication's static instance. The old download manager and
    // cache are released before it is cleared, because a SimpleCache folder can't be opened by a
    // second instance while the first holds it.
    val field = VvsPlayerApplication::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as VvsPlayerApplication?)?.let { old ->
        fun <T> read(name: String) = VvsPlayerApplication::class.java.getDeclaredField(name).apply { isAccessible = true }.get(old) as T?
        read<DownloadManager>("downloadManager")?.release()
        read<SimpleCache>("downloadCache")?.release()
    }
    field.set(null, null)
    // DownloadService keeps its manager helpers in a static map keyed by service class. Clearing
    // it keeps a new ExoDownloadService from picking up the previous test's manager.
    DownloadService::class.java.getDeclaredField("downloadManagerHelpers").apply { isAccessible = true }.get(null).let { (it as MutableMap<*, *>).clear() }
    // These static listeners and the player screen's static context and fragment would otherwise
    // still point into the previous test.
    ExoDownloadService.PlayerDownloadEventsListener = null
    MediaDownloadedRepository.PlayerDownloadEventsListener = null
    VvsPlayerViewActivity.reactContext = null
    VvsPlayerViewActivity.player_fragment = null

    connectToWifi()

    val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    VVSPlayerModule.setup(host.supportFragmentManager, host)
    // The returned context is built on the application rather than the host activity; tests hand
    // it to VVSPlayerModule.
    return ReactApplicationContext(RuntimeEnvironment.getApplication())
}
