/*
 * Turns an ExoPlayer Download into a flat model: its URI as text, its state as a named string
 * code, and an optional extra-data value read from the request's JSON payload. Parsing errors are
 * kept in errorMessage instead of being thrown.
 */
package br.com.alnevo.vvsplayer.models

import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.util.Util

import org.json.JSONObject

class MediaDownloadedModel(downloadObject: Download) {
    /**
     * Declared before extraData so its null initializer runs first; getExtraData may then
     * overwrite it during construction.
     */
    var errorMessage: String? = null
    val url = downloadObject.request.uri.toString()
    var stateCode = getStateCode(downloadObject.state)
    var extraData = getExtraData(downloadObject.request.data)

    /**
     * Decodes the bytes as UTF-8 JSON and returns the extraData field, e.g. {"extraData":"abc"}
     * gives abc; empty bytes or a missing key give null.
     */
    private fun getExtraData(extraData: ByteArray): String? {
        try {
            if (extraData.isNotEmpty()) {
                val text = Util.fromUtf8Bytes(extraData)

                val json = JSONObject(text)
                if (json.has(KEY_EXTRA_DATA))
                    return json.getString(KEY_EXTRA_DATA)
            }
        } catch (e: Exception) {
            errorMessage = e.message
        }
        return null
    }

    private fun getStateCode(state: Int): String {
        return when (state) {
            Download.STATE_QUEUED -> STATE_QUEUED
            Download.STATE_FAILED -> STATE_FAILED
            Download.STATE_COMPLETED -> STATE_COMPLETED
            Download.STATE_DOWNLOADING -> STATE_DOWNLOADING
            Download.STATE_STOPPED -> STATE_STOPPED
            Download.STATE_REMOVING -> STATE_REMOVING
            Download.STATE_RESTARTING -> STATE_RESTARTING
            else -> {
                // Any state outside the seven mapped ones falls back to this code.
                STATE_UNKNOW
            }
        }
    }

    companion object {
        const val KEY_EXTRA_DATA = "extraData"
        const val STATE_COMPLETED = "STATE_COMPLETED"
        const val STATE_DOWNLOADING = "STATE_DOWNLOADING"
        const val STATE_FAILED = "STATE_FAILED"
        const val STATE_REMOVING = "STATE_REMOVING"
        const val STATE_RESTARTING = "STATE_RESTARTING"
        const val STATE_STOPPED = "STATE_STOPPED"
        const val STATE_QUEUED = "STATE_QUEUED"
        const val STATE_UNKNOW = "STATE_UNKNOW"
    }
}
