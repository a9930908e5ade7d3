/*
 * Runs video downloads as a bound Android service. Each download is a row in the downloader
 * content provider, keyed by url, and each queued download is a Runnable in a six-thread pool
 * keyed by the same url. Clients bind through LocalBinder and then start, stop or toggle downloads
 * by url or id; every start path ends in downloadInternal, which queues work only while Wi-Fi is
 * connected. The worker's info and error callbacks write status, percent and rate back to the row,
 * broadcast each change and refresh the foreground notification. Any Wi-Fi state other than
 * enabled shuts the pool down, and the next download creates a new one.
 */
package com.tordevia.core.vdownloader.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.tordevia.core.log.Logger;
import com.tordevia.core.vdownloader.VDownloaderConfigHelper;
import com.tordevia.core.vdownloader.downloader.VideoDownloader;
import com.tordevia.core.vdownloader.provider.DownloaderProvider;
import com.tordevia.core.vdownloader.utils.Crypto;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This service is responsible for managing the downloads.
 * Status values: 0 complete, 1 loading, 2 stopped, 3 error, 4 waiting.
 */
public class DownloaderService extends Service {

    protected static final String TAG = "DownloaderService";

    public static final String BROADCAST_DOWNLOAD_ACTION = "com.yixia.vopen.download.broadcast";

    /**
     * Set in onCreate; delete and toggleNotification check it for null, but the other methods
     * assume onCreate has already run.
     */
    private ContentResolver mResolver;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Kept so that onDestroy unregisters the same instance that onCreate registered.
     */
    private WifiReceiver mReceiver;
    /**
     * Activity opened when the notification is tapped; starts as the configured default and is
     * read at the next toggleNotification.
     */
    private Class<?> mNotificationClass;
    /**
     * Extra string pairs copied into the notification intent; stays null until the first
     * setNotificationExtra call.
     */
    private HashMap<String, String> mNotificationExtras;
    /**
     * Null after stopAll; downloadInternal creates a new pool on the next download, and
     * toggleNotification treats null as nothing running.
     */
    private ThreadPool mThreadPool;

    @Override
    public void onCreate() {
        super.onCreate();
        DownloaderProvider.ensureDownloaderRoot();
        mReceiver = new WifiReceiver(this);
        // The receiver only ever stops downloads; nothing in it restarts them when Wi-Fi comes
        // back.
        registerReceiver(mReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        mResolver = getContentResolver();

        mNotificationClass = VDownloaderConfigHelper.NOTIFICATION_CLASS;
        mThreadPool = new ThreadPool();

        // Runs last because it needs mResolver; at this point the pool is new and empty, so any
        // row still marked loading has no worker behind it.
        prepare();
    }

    /**
     * For each url, cancels its task if the pool holds one and deletes its row; a null array does
     * nothing, and the notification is refreshed once after all urls.
     */
    public void delete(String... urls) {
        if (urls != null) {
            for (String url : urls) {
                if (mThreadPool != null) {
                    mThreadPool.remove(url);
                }

                if (mResolver != null) {
                    mResolver.delete(DownloaderProvider.CONTENT_URI, "url=?",
                            new String[]{url});
                }
            }

            toggleNotification();
        }
    }

    @Override
    public void onDestroy() {
        // Shuts the pool down and drops foreground state before the Wi-Fi receiver is released.
        stopAll();
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        boolean re = super.onUnbind(intent);
        // Stops the service only when no worker thread is executing. After stopAll the pool is
        // null, so isRunning() is false.
        if (!isRunning()) {
            Log.i(TAG, "onUnbind - stopSelf");
            stopSelf();
        }

        return re;
    }

    /**
     * Marks downloads left in the loading state as stopped.
     */
    private void prepare() {
        synchronized (this) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("status", 2);

            try {
                mResolver.update(DownloaderProvider.CONTENT_URI, contentValues, "status=1", null);
            } catch (Exception e) {
                Logger.e(e);
            }
        }
    }

    public boolean isRunning() {
        synchronized (this) {
            return mThreadPool != null && mThreadPool.isRunning();
        }
    }

    /**
     * Requeues every row that is neither loading (1) nor complete (0), so stopped, error and
     * waiting rows all start again; each one still needs Wi-Fi in downloadInternal.
     */
    public void startAll() {
        synchronized (this) {
            Cursor cursor = mResolver.query(DownloaderProvider.CONTENT_URI,
                    new String[]{"url", "_data"},
                    "status not in (1,0)", null, null);
            if (cursor.moveToFirst()) {
                do {
                    downloadInternal(cursor.getString(0), cursor.getString(1));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    public void stopAll() {
        synchronized (this) {
            if (mThreadPool != null) {
                mThreadPool.shutdown();
                toggleNotification();
            }

            mThreadPool = null;
        }
    }

    /**
     * Inserts and starts a new row when the url is unknown; otherwise falls back to
     * toggleDownload(url), which stops a loading download or requeues one in any other state.
     */
    public void toggleDownload(String title, String url, String thumb, String fileName, String fileDirectory, int external_id, int ext1) {
        if (!startDownload(title, url, thumb, fileName, fileDirectory, external_id, ext1)) {
            toggleDownload(url);
        }
    }

    /**
     * Ids of zero or below are ignored. The row is requeued unless it is loading (1), so a
     * complete row (0) is downloaded again.
     */
    public void startDownload(long id) {
        if (id > 0) {
            Cursor cursor = mResolver.query(ContentUris.withAppendedId(DownloaderProvider.CONTENT_URI, id), null, null, null, null);

            int state = -1;
            String dst = "";
            String url = "";

            if (cursor.moveToFirst()) {
                state = cursor.getInt(cursor.getColumnIndex("status"));
                dst = cursor.getString(cursor.getColumnIndex("_data"));
                url = cursor.getString(cursor.getColumnIndex("url"));
            }

            cursor.close();

            if (state != 1) {
                downloadInternal(url, dst);
            }
        }
    }

    public void toggleDownload(String url) {
        Cursor cursor = mResolver.query(DownloaderProvider.CONTENT_URI, null, "url=?",
                new String[]{url}, null);

        int state = -1;
        String dst = "";

        if (cursor.moveToFirst()) {
            state = cursor.getInt(cursor.getColumnIndex("status"));
            dst = cursor.getString(cursor.getColumnIndex("_data"));
        }

        cursor.close();

        // Only a loading row is stopped; every other state, including complete, is requeued with
        // the path stored in _data.
        if (state == 1) {
            stopDownload(url);
        } else {
            downloadInternal(url, dst);
        }
    }

    public void stopDownload(String url) {
        synchronized (this) {
            Cursor cursor = mResolver.query(DownloaderProvider.CONTENT_URI, null, "url=?",
                    new String[]{url}, null);
            boolean exist = cursor.moveToFirst();
            cursor.close();
            // The row becomes stopped (2) only if it exists and cancel(true) succeeds; an unknown
            // url, a finished task or an already cancelled task returns false and leaves the row
            // unchanged.
            if (exist && mThreadPool != null && mThreadPool.remove(url)) {
                Log.e(TAG, "stopDownload success!");
                ContentValues contentValues = new ContentValues();
                contentValues.put("status", 2);
                mResolver.update(DownloaderProvider.CONTENT_URI, contentValues, "url=?",
                        new String[]{url});
            }
        }
    }

    public void toggleDownload(String url, String fileName, String fileDirectory, ContentValues contentValues) {
        if (!startDownload(url, fileName, fileDirectory, contentValues)) {
            toggleDownload(url);
        }
    }

    public void startDownload(String title, String url, String thumb, int external_id, int ext1) {
        // The file name is Crypto.md5 of the url plus ".mv" in the downloader root, so one url
        // always maps to one file name.
        startDownload(title, url, thumb, Crypto.md5(url) + ".mv", DownloaderProvider.DOWLADER_ROOT, external_id, ext1);
    }

    /**
     * start download by the entity
     *
     * @param url           the url to download
     * @param fileName      the file name
     * @param fileDirectory the directory
     * @param contentValues the values to insert
     * @return the boolean flag which indicate the new download has started or not
     */
    public boolean startDownload(String url, String fileName, String fileDirectory, ContentValues contentValues) {
        // The caller's values are inserted as given. The computed dst is not added to them, so
        // they must already hold the url for the later url=? updates to find this row.
        synchronized (this) {
            Cursor cursor = mResolver.query(DownloaderProvider.CONTENT_URI, null, "url=?",
                    new String[]{url}, null);
            if (!cursor.moveToFirst()) {
                cursor.close();

                File dir = new File(fileDirectory);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File dstFile = new File(fileDirectory, fileName);
                String dst = dstFile.getPath();
                mResolver.insert(DownloaderProvider.CONTENT_URI, contentValues);
                downloadInternal(url, dst);
                return true;
            } else {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * start download by the given parameters
     *
     * @param title       the title
     * @param url         the url to download
     * @param thumb       the thumbnail
     * @param fileName    the file name
     * @param directory   the directory
     * @param external_id the external id
     * @param ext1        the extra value
     * @return the boolean flag which indicate the new download has started or not
     */
    public boolean startDownload(String title, String url, String thumb, String fileName, String directory, int external_id, int ext1) {
        // The duplicate check and the insert run under the service lock, so two concurrent calls
        // for the same url through these methods insert only one row.
        synchronized (this) {
            Cursor cursor = mResolver.query(DownloaderProvider.CONTENT_URI, null, "url=?",
                    new String[]{url}, null);
            if (!cursor.moveToFirst()) {
                cursor.close();

                File dir = new File(directory);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File dstFile = new File(directory, fileName);
                String dst = dstFile.getPath();
                ContentValues contentValues = new ContentValues();
                contentValues.put("title", title);
                contentValues.put("thumb", thumb);
                contentValues.put("url", url);
                contentValues.put("_data", dst);
                contentValues.put("_directory", directory);
                contentValues.put("external_id", external_id);
                contentValues.put("ext1", ext1);
                mResolver.insert(DownloaderProvider.CONTENT_URI, contentValues);
                downloadInternal(url, dst);
                return true;
            } else {
                cursor.close();
                return false;
            }
        }
    }

    /**
     * Builds the callbacks that tie the worker to this url's row, then marks the row waiting and
     * queues it. Without Wi-Fi nothing is queued, and the row, broadcasts and notification stay as
     * they were.
     */
    private void downloadInternal(final String url, final String path) {
        VideoDownloader.OnInfoListener onInfoListener = new VideoDownloader.OnInfoListener() {
            @Override
            public boolean onInfo(int what, long extra) {
                ContentValues contentValues = new ContentValues();
                Intent intent = new Intent(BROADCAST_DOWNLOAD_ACTION);
                intent.putExtra("ext", extra);
                intent.putExtra("url", url);
                intent.putExtra("inf", what);

                switch (what) {
                    case VideoDownloader.INF_PROGRESS:
                        // Progress writes only percent and leaves the row's status alone, although
                        // the broadcast reports loading.
                        contentValues.put("percent", extra);
                        intent.putExtra("status", 1);
                        break;
                    case VideoDownloader.INF_DOWNLOAD:
                        // A speed report writes download_rate and moves the row to loading (1);
                        // this is the step that ends the waiting state.
                        contentValues.put("download_rate", extra);
                        contentValues.put("status", 1);
                        intent.putExtra("status", 1);
                        break;
                    case VideoDownloader.INF_COMPLETE:
                        // The recursive call first stores percent 100 and broadcasts a progress
                        // event, so receivers see 100 before the completion broadcast.
                        onInfo(VideoDownloader.INF_PROGRESS, 100);
                        contentValues.put("status", 0);
                        synchronized (DownloaderService.this) {
                            if (mThreadPool != null) {
                                // Drops the url's Future so a later remove or stopDownload finds
                                // nothing to cancel for a finished download.
                                mThreadPool.complete(url);
                            }
                        }

                        intent.putExtra("status", 0);
                        break;
                }

                sendBroadcast(intent);
                mResolver.update(DownloaderProvider.CONTENT_URI, contentValues, "url=?",
                        new String[]{url});
                // The notification depends only on row counts by status, so it is refreshed on
                // completion but not on every progress or speed event.
                if (what == VideoDownloader.INF_COMPLETE) {
                    toggleNotification();
                }

                return true;
            }
        };

        VideoDownloader.OnErrorListener onErrorListener = new VideoDownloader.OnErrorListener() {
            @Override
            public boolean onError(int reason, long extra) {
                Log.e(TAG, "Downloader onError: " + reason + ", " + extra + ", " + url + ", " + path);
                Intent intent = new Intent(BROADCAST_DOWNLOAD_ACTION);
                intent.putExtra("ext", extra);
                intent.putExtra("url", url);

                ContentValues contentValues = new ContentValues();

                switch (reason) {
                    // Only ERR_INTERUPT maps to stopped (2). Every other reason maps to error (3),
                    // including ERR_IO_EXCEP from DownloaderThread.
                    case VideoDownloader.ERR_INTERUPT:
                        contentValues.put("status", 2);
                        break;
                    default:
                        contentValues.put("status", 3);
                        break;
                }

                // Taking the status from the values keeps the broadcast and the stored row in
                // agreement.
                intent.putExtra("status", contentValues.getAsInteger("status"));
                sendBroadcast(intent);

                synchronized (DownloaderService.this) {
                    if (mThreadPool != null) {
                        // remove only calls cancel(true) on the url's Future; the map entry stays
                        // until the url is queued again, completes or the pool shuts down.
                        mThreadPool.remove(url);
                    }
                }
                mResolver.update(DownloaderProvider.CONTENT_URI, contentValues, "url=?",
                        new String[]{url});

                toggleNotification();
                return true;
            }
        };

        // Each call creates a new Runnable, so every queued download gets its own VideoDownloader.
        DownloaderThread downloader = new DownloaderThread(url, path, onInfoListener, onErrorListener);

        // Replaces a pool dropped by stopAll or by the Wi-Fi receiver, so a start after either
        // still runs.
        if (mThreadPool == null) {
            mThreadPool = new ThreadPool();
        }
        if (isWifiAvailable()) {
            ContentValues contentValues = new ContentValues();
            // The row stays waiting (4) until the worker's first speed report (INF_DOWNLOAD) sets it
            // to loading (1).
            contentValues.put("status", 4);
            mResolver.update(DownloaderProvider.CONTENT_URI, contentValues, "url=?",
                    new String[]{url});

            // Queueing a url that already has an entry overwrites its Future in the map without
            // cancelling the old task.
            mThreadPool.queue(downloader, url);
            toggleNotification();
        }
    }

    private boolean isWifiAvailable() {
        // Only the Wi-Fi network counts; a connected mobile network leaves isWifiAvailable false.
        NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /**
     * One download job for a url and path, submitted through ThreadPool.queue and cancelled
     * through its Future.
     */
    private static class DownloaderThread implements Runnable {
        private String mUrl;
        private String mPath;
        private VideoDownloader.OnInfoListener mInfoListener;
        private VideoDownloader.OnErrorListener mErrorListener;
        private VideoDownloader mVideoDownloader = null;

        public DownloaderThread(String url, String path, VideoDownloader.OnInfoListener infoListener, VideoDownloader.OnErrorListener errorListener) {
            mUrl = url;
            mPath = path;
            mInfoListener = infoListener;
            mErrorListener = errorListener;
        }

        @Override
        public void run() {
            try {
                // Created lazily so the same Runnable reuses its downloader. A failure in create
                // or start is reported as ERR_IO_EXCEP.
                if (mVideoDownloader == null) {
                    mVideoDownloader = VideoDownloader.create(mUrl, mPath, mInfoListener, mErrorListener);
                }
                mVideoDownloader.start();
            } catch (Exception e) {
                // Extra is always 0 on this path, so the broadcast's ext carries no detail about
                // the exception.
                mErrorListener.onError(VideoDownloader.ERR_IO_EXCEP, 0);
                e.printStackTrace();
            }
        }
    }

    /**
     * A weak reference keeps the receiver from holding the service in memory; once the service is
     * gone, broadcasts are ignored.
     */
    private static class WifiReceiver extends BroadcastReceiver {
        private WeakReference<DownloaderService> mService;

        private WifiReceiver(DownloaderService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            DownloaderService service = mService.get();
            if (service != null) {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                // Only WIFI_STATE_ENABLED is ignored. Disabling, enabling, disabled, unknown and a
                // missing extra (which defaults to unknown) all stop every download.
                switch (state) {
                    case WifiManager.WIFI_STATE_ENABLED:
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                    default:
                        service.stopAll();
                        break;
                }
            }
        }
    }

    /**
     * Returned from onBind so an in-process client can call the service's public methods directly.
     */
    public class LocalBinder extends Binder {
        public DownloaderService getService() {
            return DownloaderService.this;
        }
    }

    public void setNotificationClass(Class<?> clz) {
        mNotificationClass = clz;
    }

    public void setNotificationExtra(String key, String value) {
        if (mNotificationExtras == null) {
            mNotificationExtras = new HashMap<String, String>();
        }
        mNotificationExtras.put(key, value);
    }

    /**
     * With no pool it always leaves foreground. Otherwise it stays foreground while any row's
     * status is not complete (0) and not error (3). Example: one stopped row and one complete row
     * give loading = 1, so the notification stays.
     */
    public void toggleNotification() {
        if (mThreadPool == null) {
            stopForeground(true);
        } else {
            int loading = 0;
            if (mResolver != null) {
                Cursor cursor = mResolver.query(DownloaderProvider.CONTENT_URI, new String[]{"_id"},
                        "status not in (0,3 )", null, null);
                if (cursor != null) {
                    loading = cursor.getCount();
                    cursor.close();
                }
            }

            if (loading > 0) {
                Intent notificationIntent = new Intent(this, mNotificationClass);
                notificationIntent.putExtra("from", TAG);
                if (mNotificationExtras != null) {
                    for (String key : mNotificationExtras.keySet()) {
                        notificationIntent.putExtra(key, mNotificationExtras.get(key));
                    }
                }
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
                builder.setSmallIcon(VDownloaderConfigHelper.NOTIFICATION_ICON);
                builder.setContentTitle(VDownloaderConfigHelper.NOTIFICATION_CONTENT_TITLE);
                builder.setContentText(VDownloaderConfigHelper.NOTIFICATION_CONTENT_TEXT);

                builder.setContentIntent(pendingIntent);

                Notification notification = builder.build();
                notification.flags |= Notification.FLAG_NO_CLEAR;
                notification.flags |= Notification.FLAG_ONGOING_EVENT;

                // The fixed id 1 makes each call replace the same notification instead of adding
                // another one.
                startForeground(1, notification);
            } else {
                stopForeground(true);
            }
        }
    }

    /**
     * Wraps a fixed pool of six threads with an unbounded queue, plus a url-to-Future map that is
     * guarded by this object's lock.
     */
    private static class ThreadPool {
        private static final ThreadFactory sThreadFactory = new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                // The factory is static, so thread numbers keep counting across every pool the
                // service creates.
                return new Thread(r, "DownloaderThread #" + mCount.getAndIncrement());
            }
        };

        private ThreadPoolExecutor mQueue;
        private HashMap<String, Future<Runnable>> mTasks;
        /**
         * Set once by shutdown; a stopped pool is never reused, and the service replaces it
         * instead.
         */
        private boolean mStopped = false;

        public ThreadPool() {
            mTasks = new HashMap<String, Future<Runnable>>(6);
            // Core and maximum sizes are both six, so extra downloads wait in the queue instead of
            // creating more threads.
            mQueue = new ThreadPoolExecutor(6, 6, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                    sThreadFactory);
        }

        public void queue(Runnable run, String url) {
            synchronized (this) {
                // submit(run, run) yields a Future whose result is the Runnable itself.
                mTasks.put(url, mQueue.submit(run, run));
            }
        }

        public void complete(String url) {
            synchronized (this) {
                if (mTasks.containsKey(url)) {
                    mTasks.remove(url);
                }
            }
        }

        public boolean remove(String url) {
            synchronized (this) {
                // Returns cancel's result: false for an unknown url or a task that is already done
                // or cancelled, true otherwise, interrupting the thread if the task is running.
                return mTasks.containsKey(url) ? mTasks.get(url).cancel(true) : false;
            }
        }

        public boolean isRunning() {
            synchronized (this) {
                // Counts only threads that are executing a task; tasks still waiting in the queue
                // do not make this true.
                return !mStopped && mQueue.getActiveCount() > 0;
            }
        }

        public void shutdown() {
            synchronized (this) {
                // Clears the map, then shutdownNow interrupts running workers and discards queued
                // tasks; later calls do nothing.
                if (!mStopped) {
                    mTasks.clear();
                    mQueue.shutdownNow();
                    mStopped = true;
                }
            }
        }
    }
}
