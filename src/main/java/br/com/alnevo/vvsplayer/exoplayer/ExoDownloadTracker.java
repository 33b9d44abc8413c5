/*
 * Adds and removes media downloads by URI over an ExoPlayer DownloadManager. A URI is looked up in
 * the manager's download index, and then either a removal is sent or a new request is prepared and
 * sent to ExoDownloadService. Preparation is asynchronous: the helper calls back with success or
 * failure, and the helper is released in both callbacks. A failed preparation reaches the app only
 * through ExoDownloadService's static listener, when one is set.
 */
package br.com.alnevo.vvsplayer.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import br.com.alnevo.vvsplayer.MediaDownloadedRepository;
import br.com.alnevo.vvsplayer.models.MediaDownloadedModel;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Starts and removes downloads through ExoDownloadService, and finds the completed download of a
 * URI for offline playback. A download's id is its URI, as DownloadHelper makes it.
 */
public class ExoDownloadTracker {

    private static final String TAG = "ExoDownloadTracker";

    private final Context context;
    private final DownloadManager downloadManager;

    /** Downloads are prepared with MediaDownloadedRepository's helper, which has its own factory. */
    public ExoDownloadTracker(Context context, DataSource.Factory dataSourceFactory, DownloadManager downloadManager) {
        this.context = context;
        this.downloadManager = downloadManager;
    }

    /** The request of the URI's completed download, or null when it has none. */
    @Nullable
    public DownloadRequest getDownloadRequest(Uri uri) {
        // A failed index read also gives null, so a caller can't tell it apart from a URI that was
        // never downloaded.
        Download download = getDownload(uri);
        return download != null && download.state == Download.STATE_COMPLETED ? download.request : null;
    }

    /**
     * Removes the URI's download when it is completed, queued or downloading; otherwise prepares it
     * and sends its request, with extraData kept in the request's data, to ExoDownloadService.
     */
    public void toggleDownload(@Nullable FragmentManager fragmentManager, String name, Uri uri, String extension, RenderersFactory renderersFactory, String extraData) {
        Download download = getDownload(uri);
        // Failed, stopped, removing and restarting downloads fall through to a fresh prepare and
        // add, so toggling a failed download adds it again instead of removing it.
        if (download != null && (download.state == Download.STATE_COMPLETED || download.state == Download.STATE_QUEUED || download.state == Download.STATE_DOWNLOADING)) {
            // The removal goes by the stored request's id rather than the URI passed in. With
            // foreground false, the service is not started in the foreground.
            DownloadService.sendRemoveDownload(context, ExoDownloadService.class, download.request.id, /* foreground= */ false);
            return;
        }

        DownloadHelper downloadHelper = MediaDownloadedRepository.getDownloadHelper(uri);
        downloadHelper.prepare(new DownloadHelper.Callback() {
            @Override
            public void onPrepared(DownloadHelper helper) {
                byte[] data;
                try {
                    // The request data is a UTF-8 JSON object holding extraData under
                    // MediaDownloadedModel.KEY_EXTRA_DATA, the form MediaDownloadedModel reads its
                    // extraData from. A JSONException is rethrown unchecked.
                    data = Util.getUtf8Bytes(new JSONObject().put(MediaDownloadedModel.KEY_EXTRA_DATA, extraData).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                // The request is built from the prepared helper before the helper is released.
                DownloadService.sendAddDownload(context, ExoDownloadService.class, helper.getDownloadRequest(data), /* foreground= */ false);
                helper.release();
            }

            @Override
            public void onPrepareError(DownloadHelper helper, IOException e) {
                // A prepare failure never reaches the download manager, so no download state
                // change reports it. The listener call below is the only notice, with the URI
                // string as the download id and an unknown failure reason.
                Log.e(TAG, "Failed to prepare the download of " + uri, e);
                helper.release();
                if (ExoDownloadService.PlayerDownloadEventsListener != null) {
                    ExoDownloadService.PlayerDownloadEventsListener.onDownloadFailure(uri.toString(), Download.FAILURE_REASON_UNKNOWN, "Falha durante o download");
                }
            }
        });
    }

    @Nullable
    private Download getDownload(Uri uri) {
        try {
            // The index is keyed by the URI's string. An IOException while reading it is logged
            // and treated as no download.
            return downloadManager.getDownloadIndex().getDownload(uri.toString());
        } catch (IOException e) {
            Log.w(TAG, "Failed to read the download index", e);
            return null;
        }
    }
}
