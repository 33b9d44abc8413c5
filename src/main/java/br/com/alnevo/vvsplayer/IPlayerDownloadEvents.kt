/*
 * Callbacks for download lifecycle events keyed by media id. The three-argument failure callback
 * forwards to the deprecated two-argument one by default.
 */
package br.com.alnevo.vvsplayer

interface IPlayerDownloadEvents{

    fun onDownloadStarted(mediaId: String)
    fun onDownloadProgress(percentage: Int, mediaId: String)
    fun onDownloadCompleted(mediaId: String)
    fun onDownloadRemoved(mediaId: String)

    @Deprecated(message = "Metodo desatualizado",
        replaceWith = ReplaceWith("IPlayerDownloadEvents.onDownloadFailure(mediaId: String,failureReason: Int, failureMessage: String)")
    )
    fun onDownloadFailure(mediaId: String, failureReason: Int) {
    }

    /**
     * Implementers that still override only the two-argument form keep receiving failures through
     * this default.
     */
    fun onDownloadFailure(mediaId: String, failureReason: Int, failureMessage: String){
        onDownloadFailure(mediaId, failureReason)
    }
}
