/*
 * Provides one shared object that wires ExoPlayer playback and offline downloads to an Android
 * context stored in static fields. Init must run first: it stores the context and fragment manager
 * and sets up Sentry error reporting with package and version tags. Most getters create their
 * object on first use and keep it: database provider, download directory, download cache,
 * notification helper, download manager and tracker. The download manager writes into the same
 * SimpleCache that buildDataSourceFactory reads from, so playback can use downloaded content.
 * ExoDownloadService obtains the manager and notification helper through getInstance.
 */
package br.com.alnevo.vvsplayer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import br.com.alnevo.vvsplayer.exoplayer.ExoDownloadTracker;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.offline.ActionFileUpgradeUtil;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import io.sentry.Sentry;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.Executor;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

public class VvsPlayerApplication {

    /**
     * Tag for the HTTP event log lines and the action-file upgrade error.
     */
    private static final String TAG = "DemoApplication";
    public static final String DOWNLOAD_NOTIFICATION_CHANNEL_ID = "download_channel";

    /**
     * Legacy action file names inside the download directory. initDownloadManager moves their
     * requests into the download index, adding the first file's downloads as not completed and the
     * second's as completed.
     */
    private static final String DOWNLOAD_ACTION_FILE = "actions";
    private static final String DOWNLOAD_TRACKER_ACTION_FILE = "tracked_actions";
    /**
     * Subdirectory of the download directory that holds the SimpleCache files.
     */
    private static final String DOWNLOAD_CONTENT_DIRECTORY = "downloads";

    /**
     * Base user agent. buildHttpDataSourceFactory extends it with app details only when a context
     * is set.
     */
    public static String userAgentName = "vvsplayer-acme-learning";

    private static VvsPlayerApplication instance;

    /**
     * Static and shared by all callers, set by Init or setContext. Directory, database, cache and
     * notification creation dereference it, so it must be set before any of them run.
     */
    private static Context context;
    private static FragmentManager supportFragmentManager;

    private DownloadManager downloadManager;
    private ExoDownloadTracker downloadTracker;
    private DownloadNotificationHelper downloadNotificationHelper;

    private DatabaseProvider databaseProvider;
    private File downloadDirectory;
    private Cache downloadCache;

    private VvsPlayerApplication() {
    }

    /**
     * Creates the single instance on the first call and returns that same object afterwards.
     */
    public static VvsPlayerApplication getInstance() {

        if (VvsPlayerApplication.instance == null)
            VvsPlayerApplication.instance = new VvsPlayerApplication();

        return VvsPlayerApplication.instance;
    }

    /**
     * Stores the context and fragment manager, then configures Sentry. An exception from
     * Sentry.init is printed and ignored, so the tag calls still run. If package info cannot be
     * found, only the stack trace is printed and the version tags stay unset.
     */
    public static void Init(Context context, FragmentManager supportFragmentManager) {

        VvsPlayerApplication.context = context;
        VvsPlayerApplication.supportFragmentManager = supportFragmentManager;

        try {
            Sentry.init(options -> {
                options.setEnvironment("release");
                options.setDebug(false);
                options.setDsn("https://SENTRY_PUBLIC_KEY@o0.ingest.sentry.io/0");
            });
        }catch (Exception e){
            e.printStackTrace();
        }

        String packageName = VvsPlayerApplication.context.getPackageName();
        Sentry.setTag("VVSPLAYER-CONTEXT", packageName);
        try {
            // Flag 0 asks for no optional package data; only versionCode and versionName are read.
            PackageInfo packageInfo = VvsPlayerApplication.context.getPackageManager().getPackageInfo(packageName, 0);
            Sentry.setTag("VVSPLAYER-VERSION_CODE", String.valueOf(packageInfo.versionCode));
            Sentry.setTag("VVSPLAYER-VERSION_NAME", packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }
    public static void setContext(Context context) {
        VvsPlayerApplication.context = context;
    }
    public static Context getContext() {
        return VvsPlayerApplication.context;
    }

    public static FragmentManager getSupportFragmentManager() {
        return VvsPlayerApplication.supportFragmentManager;
    }

    /**
     * DefaultDataSourceFactory serves local URIs itself and sends network URIs to the OkHttp
     * factory. That chain is wrapped so the download cache is read first and the network is used
     * for anything not cached.
     */
    public DataSource.Factory buildDataSourceFactory() {
        DataSource.Factory upstreamFactory =
                new DefaultDataSourceFactory(getContext(), buildHttpDataSourceFactory());
        return buildReadOnlyCacheDataSource(upstreamFactory, getDownloadCache());
    }

    public HttpDataSource.Factory buildHttpDataSourceFactory() {

        String userAgent = userAgentName;
        // With no context, the bare name is sent as the user agent.
        if(VvsPlayerApplication.context != null) {
            userAgent = Util.getUserAgent(VvsPlayerApplication.context, userAgent);
        }

        // Each call builds a new OkHttpClient. Its listener only logs the protocol of each
        // connection and any failed call; it does not change requests.
        final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .eventListener(
                        new EventListener() {
                            @Override
                            public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
                                Log.d(TAG, "okhttp connected protocol=" + protocol);
                            }
                            @Override
                            public void callFailed(Call call, IOException ioe) {
                                Log.e(TAG, "okhttp callFailed " + ioe);
                            }
                        })
                .build();
        // A null CacheControl adds no Cache-Control header to requests.
        HttpDataSource.Factory dataSourceFactory = new OkHttpDataSourceFactory(okHttpClient, userAgent, (CacheControl) null);
        return dataSourceFactory;
    }

    public boolean useExtensionRenderers() {
        return false;
    }

    public RenderersFactory buildRenderersFactory(boolean preferExtensionDecoders) {
        // useExtensionRenderers always returns false, so the mode is always
        // EXTENSION_RENDERER_MODE_OFF and preferExtensionDecoders has no effect.
        @DefaultRenderersFactory.ExtensionRendererMode
        int extensionRendererMode = useExtensionRenderers() ? (preferExtensionDecoders ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON) : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF;
        return new DefaultRenderersFactory(context).setExtensionRendererMode(extensionRendererMode);
    }


    public DownloadNotificationHelper getDownloadNotificationHelper() {
        // Created on first call for the download channel. ExoDownloadService uses it for both
        // progress and completed/failed notifications.
        if(downloadNotificationHelper == null) {
            downloadNotificationHelper = new DownloadNotificationHelper(context, DOWNLOAD_NOTIFICATION_CHANNEL_ID);
        }
        return downloadNotificationHelper;
    }

    public DownloadManager getDownloadManager() {
        // Both this getter and getDownloadTracker call initDownloadManager, so either may be
        // called first; the manager and tracker are always created together.
        initDownloadManager();
        return downloadManager;
    }

    public ExoDownloadTracker getDownloadTracker() {
        initDownloadManager();
        return downloadTracker;
    }

    protected synchronized Cache getDownloadCache() {

        // SimpleCache permits one instance per directory, so this lazy field under the instance
        // lock keeps a single one. NoOpCacheEvictor never evicts, so downloaded content stays
        // until it is removed.
        if (downloadCache == null) {
            File downloadContentDirectory = new File(getDownloadDirectory(), DOWNLOAD_CONTENT_DIRECTORY);
            downloadCache = new SimpleCache(downloadContentDirectory, new NoOpCacheEvictor(), getDatabaseProvider());
        }
        return downloadCache;
    }

    private synchronized void initDownloadManager() {
        // Guarded by the instance lock, so concurrent callers create only one manager and tracker.
        if(downloadManager == null) {

            final DefaultDownloadIndex downloadIndex = new DefaultDownloadIndex(getDatabaseProvider());
            // The legacy files are merged into the index before the DownloadManager is built, so
            // the migrated entries are already present when the manager reads the index.
            upgradeActionFile(DOWNLOAD_ACTION_FILE, downloadIndex, /* addNewDownloadsAsCompleted= */ false);
            upgradeActionFile(DOWNLOAD_TRACKER_ACTION_FILE, downloadIndex, /* addNewDownloadsAsCompleted= */ true);

            // Runs each submitted task directly on the thread that calls execute; no thread pool
            // is created.
            Executor downloadExecutor = new Executor() {
                @Override
                public void execute(Runnable command) {
                    command.run();
                }
            };

            // Shares its database provider and cache with getDownloadCache, so completed downloads
            // land in the cache that playback reads.
            downloadManager =
                    new DownloadManager(
                            getContext(),
                            getDatabaseProvider(),
                            getDownloadCache(),
                            buildDataSourceFactory(),
                            downloadExecutor);

            downloadTracker = new ExoDownloadTracker(VvsPlayerApplication.context, buildDataSourceFactory(), downloadManager);
            // Only one download runs at a time; the rest wait in the queue.
            downloadManager.setMaxParallelDownloads(1);
        }
    }

    /**
     * upgradeAndDelete reads the legacy file, writes its requests into the index and deletes the
     * file. deleteOnFailure removes the file even when parsing fails. An IOException is only
     * logged, so manager setup continues without that file's downloads.
     */
    private void upgradeActionFile(String fileName, DefaultDownloadIndex downloadIndex, boolean addNewDownloadsAsCompleted) {

        try {
            ActionFileUpgradeUtil.upgradeAndDelete(
                    new File(getDownloadDirectory(), fileName),
                    /* downloadIdProvider= */ null,
                    downloadIndex,
                    /* deleteOnFailure= */ true,
                    addNewDownloadsAsCompleted);
        } catch (IOException e) {
            com.google.android.exoplayer2.util.Log.e(TAG, "Failed to upgrade action file: " + fileName, e);
        }


    }

    /**
     * Only called from the synchronized getDownloadCache and initDownloadManager, so this lazy
     * creation runs under the instance lock.
     */
    private DatabaseProvider getDatabaseProvider() {

        if(databaseProvider == null) {
            databaseProvider = new ExoDatabaseProvider(getContext());
        }

        return databaseProvider;
    }

    private File getDownloadDirectory() {
        if (downloadDirectory == null) {
            // Prefers app-specific external storage. getExternalFilesDir returns null when that
            // storage is unavailable, so internal storage is used instead; the choice is kept for
            // later calls.
            downloadDirectory = VvsPlayerApplication.context.getApplicationContext().getExternalFilesDir(null);
            if (downloadDirectory == null) {
                downloadDirectory = VvsPlayerApplication.context.getApplicationContext().getFilesDir();
            }
        }
        return downloadDirectory;
    }

    /**
     * FileDataSource reads cached spans. The null sink factory makes the cache read-only here, and
     * FLAG_IGNORE_CACHE_ON_ERROR sends reads to upstream after a cache read error.
     */
    protected static CacheDataSourceFactory buildReadOnlyCacheDataSource(DataSource.Factory upstreamFactory, Cache cache) {
        return new CacheDataSourceFactory(
                cache,
                upstreamFactory,
                new FileDataSource.Factory(),
                /* cacheWriteDataSinkFactory= */ null,
                CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
                /* eventListener= */ null);
    }


}
