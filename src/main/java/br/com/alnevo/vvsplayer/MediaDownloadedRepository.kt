/*
 * Manages offline media downloads through the application's download tracker, download manager and
 * ExoDownloadService. Queries read the download index into MediaDownloadedModel lists through
 * getAll. The lookup, removal and stop methods match an entry whose URL contains the given media
 * id, and pass that URL to the service as the download id. add copies the shared companion
 * listener into ExoDownloadService first, and can refuse a new download while another is running.
 * Each call that changes downloads records a Sentry breadcrumb.
 */
package br.com.alnevo.vvsplayer

import android.net.Uri
import android.webkit.MimeTypeMap

import br.com.alnevo.vvsplayer.exoplayer.ExoDownloadService
import br.com.alnevo.vvsplayer.exoplayer.ExoDownloadTracker
import br.com.alnevo.vvsplayer.models.MediaDownloadedModel

import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadService

import io.sentry.Breadcrumb
import io.sentry.Sentry

import kotlin.jvm.JvmStatic

class MediaDownloadedRepository {
    private var downloadTracker: ExoDownloadTracker? = null
    val TAG = "MediaDownloaded"

    fun add(uriString: String, extraData: String = ""){
        // The companion listener is handed to the service only when the service has none, so a
        // listener already set there is kept.
        if(ExoDownloadService.PlayerDownloadEventsListener == null && PlayerDownloadEventsListener != null){
            ExoDownloadService.PlayerDownloadEventsListener = PlayerDownloadEventsListener
        }

        // With no listener registered, the one-at-a-time rule is not checked and the download goes
        // ahead. A refusal reports failure reason 0 and returns before the tracker is called.
        if(ExoDownloadService.PlayerDownloadEventsListener != null && AllowOnlyOneDownloadAtaTime && this.IsDownloading())
        {
            ExoDownloadService.PlayerDownloadEventsListener?.onDownloadFailure(uriString, 0,"Por favor, aguarde o download finalizar para continuar!")
            return
        }

        val uri = Uri.parse(uriString)
        val extension = MimeTypeMap.getFileExtensionFromUrl(uriString)
        val renderersFactory = VvsPlayerApplication.getInstance().buildRenderersFactory(false)
        downloadTracker = VvsPlayerApplication.getInstance().getDownloadTracker()

        // The tracker receives the fragment manager, a fixed title, the parsed URI, the extension
        // taken from the URL and the caller's extraData.
        downloadTracker?.toggleDownload(
            VvsPlayerApplication.getSupportFragmentManager(),
            "Video",
            uri,
            extension,
            renderersFactory,
            extraData
        )

        //Sentry
        val breadcrumb = Breadcrumb()
        breadcrumb.message = "LOG:WiserPlayerFragment.MediaDownloadedRepository.add"
        breadcrumb.setData("uri", uri)
        breadcrumb.setData("extension", extension)
        breadcrumb.setData("extraData", extraData)
        Sentry.addBreadcrumb(breadcrumb)
    }

    fun getAll(onlyCompleted: Boolean = true): ArrayList<MediaDownloadedModel>{
        val videos = ArrayList<MediaDownloadedModel>()
        val downloadCursor = VvsPlayerApplication.getInstance().getDownloadManager().downloadIndex.getDownloads()

        // moveToFirst returns false on an empty index, which gives an empty list; the cursor is
        // still closed on that path.
        if (downloadCursor.moveToFirst()) {
            do {
                // With onlyCompleted set to false, every download is kept whatever its state.
                if (downloadCursor.download.state == Download.STATE_COMPLETED || !onlyCompleted)
                    videos.add(MediaDownloadedModel(downloadCursor.download))
            } while (downloadCursor.moveToNext())
        }
        downloadCursor.close()

        return videos
    }

    /**
     * Reads the whole download index on each call and stops at the first model whose stateCode is
     * the text STATE_DOWNLOADING.
     */
    fun IsDownloading(): Boolean{
        var hasDownload = false
        val downloads = getAll(false)
        for(download in downloads){
            if(download.stateCode == "STATE_DOWNLOADING"){
                hasDownload = true
                break
            }
        }

        return hasDownload
    }

    fun getById(mediaId: String): MediaDownloadedModel?{
        val downloads = getAll(true).filter {
            // The match is by substring, so an id such as 12 also matches a URL containing 123,
            // and the first match in index order wins. Only completed downloads are searched, so
            // one still in progress returns null.
            it.url!!.contains(mediaId)
        }

        return downloads.getOrNull(0)
    }

    fun removeById(mediaId: String){
        val download = getAll(true).filter {
            it.url!!.contains(mediaId)
        }

        val url = download.getOrNull(0)?.url
        // Nothing is sent when no completed download matches, but the breadcrumb below is still
        // recorded.
        url?.apply {
            DownloadService.sendRemoveDownload(
                VvsPlayerApplication.getContext(),
                ExoDownloadService::class.java,
                this,
                /* foreground= */ false
            )
        }

        val breadcrumb = Breadcrumb()
        breadcrumb.message = "LOG:WiserPlayerFragment.MediaDownloadedRepository.removeById"
        breadcrumb.setData("mediaId", mediaId)
        Sentry.addBreadcrumb(breadcrumb)
    }

    fun removeAll(){
        DownloadService.sendRemoveAllDownloads(
            VvsPlayerApplication.getContext(),
            ExoDownloadService::class.java,
            /* foreground= */ false
        )

        val breadcrumb = Breadcrumb()
        breadcrumb.message = "LOG:WiserPlayerFragment.MediaDownloadedRepository.removeAll"
        Sentry.addBreadcrumb(breadcrumb)
    }

    fun mediaIsDownloaded(mediaId: String): Boolean{
        return getById(mediaId) != null
    }

    fun stopById(mediaId: String){
        // Searches downloads in every state, so one that is still downloading is found.
        val download = getAll(false).filter {
            it.url!!.contains(mediaId)
        }

        val url = download.getOrNull(0)?.url
        DownloadService.sendSetStopReason(
            VvsPlayerApplication.getContext(),
            ExoDownloadService::class.java,
            url,
            Download.STATE_STOPPED,
            /* foreground= */ false)

        val breadcrumb = Breadcrumb()
        breadcrumb.message = "LOG:WiserPlayerFragment.MediaDownloadedRepository.stopById"
        breadcrumb.setData("mediaId", mediaId)
        Sentry.addBreadcrumb(breadcrumb)
    }

    companion object {
        /**
         * Shared by all instances; add copies it into ExoDownloadService when the service has
         * none.
         */
        var PlayerDownloadEventsListener: IPlayerDownloadEvents? = null
        /**
         * By default, a second download is refused while one is in progress.
         */
        var AllowOnlyOneDownloadAtaTime: Boolean = true

        private const val CHANNEL_ID = "download_channel"
        private const val FOREGROUND_NOTIFICATION_ID = 2

        /**
         * Builds a DownloadHelper for one URI from the application's data source factory and a new
         * DefaultRenderersFactory, without needing a repository instance.
         */
        @JvmStatic
        fun getDownloadHelper(uri: Uri): DownloadHelper {
            val application = VvsPlayerApplication.getInstance()
            val context = VvsPlayerApplication.getContext()
            val dataSourceFactory = application.buildDataSourceFactory()
            val renderersFactory: RenderersFactory = DefaultRenderersFactory(context)
            val mediaItem = MediaItem.fromUri(uri)
            return DownloadHelper.forMediaItem(context, mediaItem, renderersFactory, dataSourceFactory)
        }
    }

}
