/*
 * Callbacks for playback events; most pass the playback position in seconds, while errors pass a
 * message and stack trace, or an HTTP status code.
 */
package br.com.alnevo.vvsplayer

interface IPlayerEvents {

    fun onPeriodicTimeObserverUpdate(seconds: Int)
    fun onPlayerBeforeRelease(seconds: Int)
    fun onPlayerComplete()
    fun onPlayerError(errorMessage: String, errorStackTrace: String)
    fun onHttpStatusCodeError(code: Int)
    fun onPlayerDismiss(seconds: Int)
    fun onPlayerReachedTime(seconds: Int)
    fun onIsPlayingChanged(isPlaying: Boolean, seconds: Int)

}
