/*
 * Runs ExoPlayer downloads as an Android foreground service and turns download state changes into
 * notifications and app callbacks. The service takes the shared DownloadManager from
 * VvsPlayerApplication and registers a listener on it. That listener reports start, progress,
 * completion, removal and failure to a static IPlayerDownloadEvents target. It derives a media id
 * from the request id and polls progress every 500 ms on a Timer while a download is running.
 * Completed and failed downloads also post a separate notification and record Sentry breadcrumbs;
 * failures additionally capture an exception.
 */
package br.com.alnevo.vvsplayer.exoplayer;

import android.app.Notification;
import android.content.Context;
import android.util.Log;

import br.com.alnevo.vvsplayer.IPlayerDownloadEvents;
import br.com.alnevo.vvsplayer.R;
import br.com.alnevo.vvsplayer.VvsPlayerApplication;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;
import com.google.android.exoplayer2.util.NotificationUtil;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ExoDownloadService extends DownloadService {

    private static final int JOB_ID = 1;
    /**
     * Id of the ongoing progress notification. Completed/failed notifications start at this value
     * plus one, so they never replace it.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 1;

    /**
     * Read when getDownloadManager builds the listener, so it must be assigned before the service
     * asks for its manager. Reassigning it later does not reach a listener that already exists.
     */
    public static IPlayerDownloadEvents PlayerDownloadEventsListener;

    public ExoDownloadService() {
        // Registers the notification channel with the shared channel id and name resource, and
        // uses the library's default progress update interval.
        super(
                FOREGROUND_NOTIFICATION_ID,
                DownloadService.DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
                VvsPlayerApplication.DOWNLOAD_NOTIFICATION_CHANNEL_ID,
                R.string.exo_download_notification_channel_name,
                0);
    }

    @Override
    protected DownloadManager getDownloadManager() {

        // Each call registers a new TerminalStateNotificationHelper on the shared manager, with
        // notification ids starting at 2.
        DownloadManager downloadManager = VvsPlayerApplication.getInstance().getDownloadManager();
        DownloadNotificationHelper downloadNotificationHelper = VvsPlayerApplication.getInstance().getDownloadNotificationHelper();
        downloadManager.addListener(new TerminalStateNotificationHelper(this, downloadNotificationHelper, FOREGROUND_NOTIFICATION_ID + 1, PlayerDownloadEventsListener));
        return downloadManager;
    }

    @Override
    protected PlatformScheduler getScheduler() {
        // Returning null means no scheduler restarts the service when download requirements are
        // met again.
        return null;
    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads) {
        // The text is "in progress" with no downloads. Three downloads give "3 in progress".
        String message = "in progress";
        if(downloads.size() > 0) {
            message = String.valueOf(downloads.size()) + " " + message;
        }
        return VvsPlayerApplication.getInstance().getDownloadNotificationHelper().buildProgressNotification(VvsPlayerApplication.getContext(), R.drawable.ic_download, null, message, downloads);
    }

    /**
     * Listener that maps each download state change to an optional notification and to calls on
     * the events target.
     */
    private static final class TerminalStateNotificationHelper implements DownloadManager.Listener {

        /**
         * May be null; the removed, completed and downloading paths check it before calling.
         */
        IPlayerDownloadEvents PlayerDownloadEvents = null;
        private final Context context;
        private final DownloadNotificationHelper notificationHelper;

        /**
         * Incremented after each posted notification, so each completed or failed download gets
         * its own notification.
         */
        private int nextNotificationId;

        /**
         * Static and shared by every helper instance, so only one progress timer runs at a time,
         * whichever download registered last.
         */
        private static Timer downloadProgressTimer;
        private static TimerTask downloadProgressTimerTask;

        public TerminalStateNotificationHelper(Context context, DownloadNotificationHelper notificationHelper, int firstNotificationId, IPlayerDownloadEvents PlayerDownloadEvents) {
            this.context = context.getApplicationContext();
            this.notificationHelper = notificationHelper;
            this.nextNotificationId = firstNotificationId;
            this.PlayerDownloadEvents = PlayerDownloadEvents;
        }

        private static void registerDownloadProgressTask(Download download, IPlayerDownloadEvents PlayerDownloadEvents) {

            // Stops any earlier timer first, so no two pollers report at once.
            cancelDownloadProgressTask();

            downloadProgressTimer = new Timer();
            downloadProgressTimerTask = new TimerTask() {
                @Override
                public void run() {

                    try {
                        // Runs on the Timer's background thread. Any Throwable, including the
                        // Error from extractMediaIdFromUrl or a null target, is only logged, and
                        // polling continues.
                        Float percent = download.getPercentDownloaded();
                        String mediaId = extractMediaIdFromUrl(download.request.id);
                        // intValue truncates; for example, 42.7 percent is reported as 42.
                        PlayerDownloadEvents.onDownloadProgress(percent.intValue(), mediaId);
                    }catch(Throwable e){
                        Log.i("DOWNLOAD PROGRESS ERROR", String.valueOf(e.getMessage()));
                    }
                }
            };

            // The first report runs immediately, then one runs every 500 ms until it is cancelled.
            downloadProgressTimer.scheduleAtFixedRate(downloadProgressTimerTask, 0, 500);

        }

        private static void cancelDownloadProgressTask() {
            // Timer.cancel also ends the timer's thread, so a new Timer is needed for the next
            // registration.
            if(downloadProgressTimerTask != null)
                downloadProgressTimerTask.cancel();
            if(downloadProgressTimer != null)
                downloadProgressTimer.cancel();
        }

        // The media id is the fifth path segment of the url, without its extension.
        private static String extractMediaIdFromUrl(String url) {

            String[] pathSegments = url.split("/");

            if(pathSegments.length < 5)
                throw new Error("Media id does not exist");

            String[] fileNameParts = pathSegments[4].split("\\.");

            if(fileNameParts.length < 1)
                throw new Error("Media id does not exist");

            String mediaId = fileNameParts[0];

            return mediaId;
        }

        @Override
        public void onDownloadRemoved(DownloadManager downloadManager, Download download) {

            // Polling stops even when there is no events target.
            cancelDownloadProgressTask();

            if(PlayerDownloadEvents == null)
                return;

            try {
                String mediaId = extractMediaIdFromUrl(download.request.id);
                PlayerDownloadEvents.onDownloadRemoved(mediaId);
            }catch(Throwable e){
                Log.i("ON DOWNLOAD REMOVED", String.valueOf(e.getMessage()));
            }

        }

        @Override
        public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception e) {

            // Every state change stops polling; only the downloading branch starts it again, so no
            // timer outlives a running download.
            cancelDownloadProgressTask();

            Notification notification = null;

            if (download.state == Download.STATE_DOWNLOADING) {

                if(PlayerDownloadEvents == null)
                    return;

                // A percentage of 0 or less treats the download as just starting. This callback
                // receives the raw request id, not the extracted media id.
                if(download.getPercentDownloaded() <= 0) {
                    PlayerDownloadEvents.onDownloadStarted(download.request.id);
                }

                registerDownloadProgressTask(download, PlayerDownloadEvents);
            } else if (download.state == Download.STATE_COMPLETED) {
                notification = notificationHelper.buildDownloadCompletedNotification(VvsPlayerApplication.getContext(), R.drawable.ic_download_done, null, "");

                if(PlayerDownloadEvents != null){

                    try {
                        String mediaId = extractMediaIdFromUrl(download.request.id);
                        // 100 is sent before the completion call, because polling stopped above
                        // and its last report may have been below 100.
                        PlayerDownloadEvents.onDownloadProgress(100, mediaId);
                        PlayerDownloadEvents.onDownloadCompleted(mediaId);
                    }catch(Throwable t){
                        Log.i("ON DOWNLOAD COMPLETED", String.valueOf(t.getMessage()));
                    }
                }

                // Attaches request details to later Sentry events; the mime type is added only
                // when it is present.
                Breadcrumb breadcrumb = new Breadcrumb();
                breadcrumb.setMessage("LOG:WiserPlayerFragment.ExoDownloadService.onDownloadChanged.STATE_COMPLETED");
                breadcrumb.setData("download.request.id", download.request.id);
                if(download.request.mimeType != null) breadcrumb.setData("download.request.mimeType", download.request.mimeType);
                breadcrumb.setData("download.request.uri", download.request.uri);
                breadcrumb.setData("download.getPercentDownloaded", download.getPercentDownloaded());
                breadcrumb.setData("download.contentLength", download.contentLength);
                Sentry.addBreadcrumb(breadcrumb);

            } else if (download.state == Download.STATE_FAILED) {
                notification = notificationHelper.buildDownloadFailedNotification(VvsPlayerApplication.getContext(), R.drawable.ic_download_done, null, "");

                if(PlayerDownloadEvents != null){
                    // Receives the raw request id and the library's failure reason. Unlike the
                    // other callbacks, this one is not inside a try block.
                    PlayerDownloadEvents.onDownloadFailure(download.request.id, download.failureReason, "Falha durante o download");
                }

                Breadcrumb breadcrumb = new Breadcrumb();
                breadcrumb.setMessage("LOG:WiserPlayerFragment.ExoDownloadService.onDownloadChanged.STATE_FAILED");
                breadcrumb.setData("download.request.id", download.request.id);
                if(download.request.mimeType != null) breadcrumb.setData("download.request.mimeType", download.request.mimeType);
                breadcrumb.setData("download.request.uri", download.request.uri);
                breadcrumb.setData("download.failureReason", download.failureReason);
                breadcrumb.setData("download.getPercentDownloaded", download.getPercentDownloaded());
                breadcrumb.setData("download.contentLength", download.contentLength);

                Sentry.addBreadcrumb(breadcrumb);

                Exception exception = new Exception("LOG:WiserPlayerFragment.ExoDownloadService.onDownloadChanged.STATE_FAILED");
                // Sends an event so the breadcrumb above reaches Sentry even though the download
                // failure itself threw nothing.
                Sentry.captureException(exception);

            } else {
                // Queued, stopped, removing and restarting states post no notification.
                return;
            }

            // Posts under the current id, then increments it. The first completed or failed
            // download uses id 2, the next uses id 3.
            NotificationUtil.setNotification(context, nextNotificationId++, notification);
        }

    }
}
