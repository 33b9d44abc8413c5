/*
 * React Native bridge module, registered as VVSPlayer, that starts the video player activity and
 * drives media downloads through MediaDownloadedRepository. play passes the URL, subtitle language
 * and resume position to VvsPlayerViewActivity as intent extras. The download methods validate
 * input, remember the current URL and id, and delegate storage work to a fresh repository on each
 * call. Download progress and results come back through one static listener on the repository and
 * are forwarded to JavaScript as device events, while queries resolve with Gson JSON.
 */
package com.ralritor

import android.content.Context
import android.content.Intent

import androidx.fragment.app.FragmentManager

import br.com.alnevo.vvsplayer.IPlayerDownloadEvents
import br.com.alnevo.vvsplayer.MediaDownloadedRepository
import br.com.alnevo.vvsplayer.VvsPlayerApplication

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.google.gson.Gson

import java.io.IOException

class VVSPlayerModule(private var reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    /**
     * Set by downloadVideo and read by cancelCurrentDownload; both stay null until the first
     * download request, and each new request replaces them.
     */
    private var currentDownloadMediaId: String? = null
    private var currentMediaUrl: String? = null

    override fun getName(): String {
        return "VVSPlayer"
    }

    /**
     * Maps the app's locale codes to the player's language codes, e.g. pt_BR gives pt; any other
     * value throws, which play turns into a rejected promise.
     */
    private fun resolveSubtitleLanguage(language: String): String {
        return when (language) {
            "pt_BR" -> "pt"
            "en_US" -> "en"
            "es" -> "es"
            else -> throw java.lang.Error("$language language is not supported")
        }
    }

    /**
     * Both overloads emit on the JavaScript device event emitter; the String one sends a bare
     * media id, the map one structured payloads.
     */
    private fun sendEvent(eventName: String, params: WritableMap?) {
        reactContext.getJSModule(RCTDeviceEventEmitter::class.java)?.emit(eventName, params)
    }

    private fun sendEvent(eventName: String, params: String?) {
        reactContext.getJSModule(RCTDeviceEventEmitter::class.java)?.emit(eventName, params)
    }

    /**
     * Validates both ids, then starts the player activity in a new task; a null subtitleLanguage
     * falls back to pt_BR, and seekTime is truncated to whole seconds, so 12.9 becomes 12.
     */
    @ReactMethod
    fun play(mediaUrl: String, mediaId: String, seekTime: Double = 0.0, subtitleLanguage: String? = null, promise: Promise) {
        if (mediaUrl.isNullOrEmpty()) {
            promise.reject(Error("The media url is invalid"))
            return
        }

        if (mediaId.isNullOrEmpty()) {
            promise.reject(Error("The media id is invalid"))
            return
        }

        try {
            val mIntent = Intent(
              reactApplicationContext,
              VvsPlayerViewActivity::class.java
            )
            // Resolved before any extras are set, so an unsupported language rejects the promise
            // without starting the activity.
            val language = resolveSubtitleLanguage(subtitleLanguage ?: "pt_BR")
            // Stored on the activity's static field before the activity is launched.
            VvsPlayerViewActivity.reactContext = reactContext
            mIntent.putExtra(VvsPlayerViewActivity.VIDEO_URL, mediaUrl)
            mIntent.putExtra(VvsPlayerViewActivity.VIDEO_SUBTITLE_TEXT_LANGUAGE, language)
            mIntent.putExtra(VvsPlayerViewActivity.VIDEO_RESUME_POSITION_IN_SECONDS, seekTime.toLong())
            // required when starting an activity from a non-activity context
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactApplicationContext.startActivity(mIntent)
            promise.resolve(null);

        } catch (e: Throwable) {
            promise.reject(e);
        }
    }

    /**
     * Does nothing when VvsPlayerViewActivity currently holds no player fragment.
     */
    @ReactMethod
    fun pause() {
        VvsPlayerViewActivity.player_fragment?.Pause()
    }

    /**
     * Records the URL and id as the current download, makes sure the event listener exists, then
     * hands the request to the repository; the promise resolves right after that hand-off, and
     * progress arrives later as events.
     */
    @Throws(IOException::class)
    @ReactMethod
    fun downloadVideo(mediaUrl: String, mediaId: String, info: String?, promise: Promise) {
        if (mediaUrl.isNullOrEmpty()) {
            promise.reject(Error("The media url is invalid"))
            return
        }

        if (mediaId.isNullOrEmpty()) {
            promise.reject(Error("The media id is invalid"))
            return
        }

        currentMediaUrl = mediaUrl;
        currentDownloadMediaId = mediaId;
        VvsPlayerApplication.setContext(reactContext);
        AddPlayerDownloadEventsListener();

        // Concatenation turns a null info into the text "null" rather than passing null.
        MediaDownloadedRepository().add(mediaUrl, "" + info);

        promise.resolve(null);
    }

    /**
     * Stops the download whose URL was last passed to downloadVideo and emits onDownloadCancelled
     * with its media id; before any download request it does nothing.
     */
    @Throws(IOException::class)
    @ReactMethod
    fun cancelCurrentDownload() {
        currentMediaUrl?.let { id ->
            MediaDownloadedRepository().stopById(id);
            currentDownloadMediaId?.let { sendEvent("onDownloadCancelled", it); }
        }
    }

    /**
     * Gson serializes whatever getById returns; a null result resolves as the string "null".
     */
    @Throws(IOException::class)
    @ReactMethod
    fun getVideoDownloaded(mediaID: String, promise: Promise) {
        val media = MediaDownloadedRepository().getById(mediaID)
        val json = Gson().toJson(media)
        promise.resolve(json)
    }

    @Throws(IOException::class)
    @ReactMethod
    fun listDownloads(promise: Promise) {
        val mediaList = MediaDownloadedRepository().getAll()
        val json = Gson().toJson(mediaList)
        promise.resolve(json)
    }

    @ReactMethod
    fun deleteAllDownloadedVideos() {
        MediaDownloadedRepository().removeAll()
    }

    @Throws(IOException::class)
    @ReactMethod
    fun deleteDownloadedVideo(mediaId: String, promise: Promise) {
        MediaDownloadedRepository().removeById(mediaId)
        promise.resolve(null);
    }

    /**
     * Installs the repository's static listener only once, so later calls and later module
     * instances reuse the first one, which emits through the context captured when it was created.
     */
    private fun AddPlayerDownloadEventsListener(){
        if (MediaDownloadedRepository.PlayerDownloadEventsListener == null) {
            MediaDownloadedRepository.PlayerDownloadEventsListener = object : IPlayerDownloadEvents {
                override fun onDownloadProgress(percentage: Int, mediaId: String) {

                    val params = Arguments.createMap()
                    params.putInt("percentage", percentage)
                    params.putString("mediaId", mediaId)

                    sendEvent("onDownloadProgress", params)
                }

                override fun onDownloadStarted(mediaId: String) {
                    sendEvent("onDownloadStarted", mediaId)
                }

                override fun onDownloadRemoved(mediaId: String) {
                    sendEvent("onDownloadRemoved", mediaId)
                }

                override fun onDownloadCompleted(mediaId: String) {
                    sendEvent("onDownloadCompleted", mediaId)
                }

                // The event message holds the numeric reason as text, e.g. reason 5 gives name
                // DOWNLOAD_ERROR and message "5"; failureMessage is not forwarded. The null cast
                // for reason 1000 picks the WritableMap overload of sendEvent.
                override fun onDownloadFailure(mediaId: String, failureReason: Int, failureMessage: String) {
                    when (failureReason) {
                        // download already in progress
                        0 -> {
                            val error = Arguments.createMap()
                            error.putString("name", "DOWNLOAD_ALREADY_IN_PROGRESS")
                            error.putString("message", failureReason.toString())
                            sendEvent("onDownloadError", error)
                        }
                        // download cancelled
                        1000 -> sendEvent("onDownloadCancelled", null as WritableMap?)
                        else -> {
                            val error = Arguments.createMap()
                            error.putString("name", "DOWNLOAD_ERROR")
                            error.putString("message", failureReason.toString())
                            sendEvent("onDownloadError", error)
                        }
                    }
                }

            }
        }
    }

    /**
     * Static entry point that hands the context and fragment manager to VvsPlayerApplication.Init
     * without needing a module instance.
     */
    companion object {
        fun setup(supportFragmentManager: FragmentManager, context: Context) {
            VvsPlayerApplication.Init(context, supportFragmentManager);
        }
    }
}
