// Stand-in for org.wlf FileDownloader (org.wlf.filedownloader): a small working download manager.
// Files download over HttpURLConnection on a fixed pool of background threads into the configured
// folder (as name.temp until complete, resuming with a Range request); the records persist in
// SharedPreferences; listeners hear every status change on the main thread.
package org.wlf.filedownloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.wlf.filedownloader.listener.OnDeleteDownloadFileListener;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;
import org.wlf.filedownloader.listener.OnRetryableFileDownloadStatusListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.wlf.filedownloader.DownloadFileInfo.*;

/**
 * Only init and release, listener registration, the record lookups and single-URL start, pause,
 * reStart and delete exist in this stub, unlike the FileDownloader library, which also offers
 * calls such as detect, move and rename.
 */
public final class FileDownloader {
    private static final String TAG = "FileDownloader";
    private static final String PREFS_NAME = "org.wlf.filedownloader";
    private static final long NOTIFY_INTERVAL_MS = 500;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<OnFileDownloadStatusListener> LISTENERS = new CopyOnWriteArrayList<>();
    /** url -> record, and url -> the task running or queued for it; both guarded by FileDownloader.class. */
    private static final Map<String, DownloadFileInfo> FILES = new LinkedHashMap<>();
    private static final Map<String, Task> TASKS = new HashMap<>();

    private static FileDownloadConfiguration config;
    private static ExecutorService executor;
    private static SharedPreferences prefs;

    private FileDownloader() {
    }

    public static synchronized void init(FileDownloadConfiguration configuration) {
        if (executor != null) {
            release();
        }
        config = configuration;
        executor = Executors.newFixedThreadPool(configuration.downloadTaskSize);
        prefs = configuration.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        List<DownloadFileInfo> loaded = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            try {
                JSONObject json = new JSONObject((String) entry.getValue());
                DownloadFileInfo info = new DownloadFileInfo(entry.getKey(), json.getString("name"),
                        json.getString("dir"), json.getLong("created"));
                info.fileSize = json.getLong("size");
                info.downloadedSize = json.getLong("done");
                info.status = json.getInt("status");
                loaded.add(info);
            } catch (JSONException | ClassCastException e) {
                Log.e(TAG, "unreadable record " + entry.getKey(), e);
            }
        }
        Collections.sort(loaded, (a, b) -> Long.compare(a.createTime, b.createTime));
        FILES.clear();
        for (DownloadFileInfo info : loaded) {
            if (info.status == STATUS_COMPLETED && !new File(info.getFilePath()).exists()) {
                info.status = STATUS_FILE_NOT_EXIST;
            } else if (info.status != STATUS_COMPLETED && info.status != STATUS_ERROR
                    && info.status != STATUS_FILE_NOT_EXIST) {
                // The process ended while it was queued or running.
                info.status = STATUS_PAUSED;
            }
            FILES.put(info.url, info);
        }
    }

    /** Stops every download (they stay paused) and forgets the listeners; init starts again. */
    public static synchronized void release() {
        if (executor == null) {
            return;
        }
        for (Task task : TASKS.values()) {
            task.cancel();
            task.info.status = STATUS_PAUSED;
            save(task.info);
        }
        TASKS.clear();
        LISTENERS.clear();
        executor.shutdown();
        executor = null;
    }

    public static void registerDownloadStatusListener(OnFileDownloadStatusListener listener) {
        if (!LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    public static void unregisterDownloadStatusListener(OnFileDownloadStatusListener listener) {
        LISTENERS.remove(listener);
    }

    /** The records in the order they were first started. */
    public static synchronized List<DownloadFileInfo> getDownloadFiles() {
        checkInit();
        return new ArrayList<>(FILES.values());
    }

    public static synchronized DownloadFileInfo getDownloadFile(String url) {
        checkInit();
        return FILES.get(url);
    }

    /** Starts a new download of url, or resumes a paused or failed one. */
    public static synchronized void start(String url) {
        checkInit();
        if (TextUtils.isEmpty(url) || TASKS.containsKey(url)) {
            return;
        }
        DownloadFileInfo info = FILES.get(url);
        if (info == null) {
            info = new DownloadFileInfo(url, fileNameOf(url), config.fileDownloadDir, System.currentTimeMillis());
            FILES.put(url, info);
        } else if (info.status == STATUS_COMPLETED) {
            return;
        }
        Task task = new Task(info);
        TASKS.put(url, task);
        info.status = STATUS_WAITING;
        save(info);
        notifyStatus(info, null);
        task.future = executor.submit(task);
    }

    public static synchronized void pause(String url) {
        checkInit();
        Task task = TASKS.get(url);
        if (task == null) {
            return;
        }
        task.cancel();
        if (!task.started) {
            // It never began: nothing else will report it.
            TASKS.remove(url);
            task.info.status = STATUS_PAUSED;
            save(task.info);
            notifyStatus(task.info, null);
        }
    }

    /** Drops what was downloaded of url and downloads it again from the start. */
    public static synchronized void reStart(String url) {
        checkInit();
        DownloadFileInfo info = FILES.get(url);
        if (info == null) {
            start(url);
            return;
        }
        Task task = TASKS.remove(url);
        if (task != null) {
            task.cancel();
        }
        new File(info.getFilePath()).delete();
        tempFile(info).delete();
        info.downloadedSize = 0;
        info.fileSize = 0;
        info.status = STATUS_UNKNOWN;
        start(url);
    }

    /** Removes url's record, stopping its download; deleteDownloadedFile also removes the file. */
    public static void delete(String url, boolean deleteDownloadedFile, OnDeleteDownloadFileListener listener) {
        DownloadFileInfo info;
        String failure = null;
        synchronized (FileDownloader.class) {
            checkInit();
            info = FILES.get(url);
            if (info != null) {
                final DownloadFileInfo prepared = info;
                MAIN.post(() -> listener.onDeleteDownloadFilePrepared(prepared));
            }
            if (info == null) {
                failure = "no download of " + url;
            } else {
                File file = new File(info.getFilePath());
                if (deleteDownloadedFile && file.exists() && !file.delete()) {
                    failure = "cannot delete " + file;
                } else {
                    Task task = TASKS.remove(url);
                    if (task != null) {
                        task.cancel();
                    }
                    tempFile(info).delete();
                    FILES.remove(url);
                    prefs.edit().remove(url).apply();
                }
            }
        }
        final DownloadFileInfo deleted = info;
        final String reason = failure;
        MAIN.post(() -> {
            if (reason == null) {
                listener.onDeleteDownloadFileSuccess(deleted);
            } else {
                listener.onDeleteDownloadFileFailed(deleted,
                        new OnDeleteDownloadFileListener.DeleteDownloadFileFailReason(reason));
            }
        });
    }

    private static void checkInit() {
        if (executor == null) {
            throw new IllegalStateException("FileDownloader is not initialized: call FileDownloader.init first");
        }
    }

    private static String fileNameOf(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return TextUtils.isEmpty(name) ? "download_" + Integer.toHexString(url.hashCode()) : name;
    }

    private static File tempFile(DownloadFileInfo info) {
        return new File(info.fileDir, info.fileName + ".temp");
    }

    /** Persists the record, unless it was deleted meanwhile. */
    private static synchronized void save(DownloadFileInfo info) {
        if (FILES.get(info.url) != info || prefs == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject().put("name", info.fileName).put("dir", info.fileDir)
                    .put("created", info.createTime).put("size", info.fileSize)
                    .put("done", info.downloadedSize).put("status", info.status);
            prefs.edit().putString(info.url, json.toString()).apply();
        } catch (JSONException e) {
            Log.e(TAG, "cannot save " + info.url, e);
        }
    }

    /** Tells the listeners of info's current status; extra is the speed and time, the fail reason or the try count. */
    private static void notifyStatus(final DownloadFileInfo info, final Object[] extra) {
        final int status = info.status;
        MAIN.post(() -> {
            for (OnFileDownloadStatusListener l : LISTENERS) {
                switch (status) {
                    case STATUS_WAITING:
                        l.onFileDownloadStatusWaiting(info);
                        break;
                    case STATUS_PREPARING:
                        l.onFileDownloadStatusPreparing(info);
                        break;
                    case STATUS_PREPARED:
                        l.onFileDownloadStatusPrepared(info);
                        break;
                    case STATUS_DOWNLOADING:
                        l.onFileDownloadStatusDownloading(info, (Float) extra[0], (Long) extra[1]);
                        break;
                    case STATUS_PAUSED:
                        l.onFileDownloadStatusPaused(info);
                        break;
                    case STATUS_COMPLETED:
                        l.onFileDownloadStatusCompleted(info);
                        break;
                    case STATUS_ERROR:
                        l.onFileDownloadStatusFailed(info.url, info,
                                (OnFileDownloadStatusListener.FileDownloadStatusFailReason) extra[0]);
                        break;
                    case STATUS_RETRYING:
                        if (l instanceof OnRetryableFileDownloadStatusListener) {
                            ((OnRetryableFileDownloadStatusListener) l).onFileDownloadStatusRetrying(info, (Integer) extra[0]);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private static final class PausedException extends Exception {
    }

    /** One URL's download, run on the pool; tries again up to the configured number of times. */
    private static final class Task implements Runnable {
        final DownloadFileInfo info;
        Future<?> future;
        volatile boolean started;
        private volatile boolean cancelled;

        Task(DownloadFileInfo info) {
            this.info = info;
        }

        void cancel() {
            cancelled = true;
            if (future != null) {
                future.cancel(false);
            }
        }

        /** Sets the status and tells the listeners, unless this task was paused, restarted or deleted. */
        private boolean report(int status, Object... extra) {
            synchronized (FileDownloader.class) {
                if (TASKS.get(info.url) != this) {
                    return false;
                }
                if (status == STATUS_PAUSED || status == STATUS_COMPLETED || status == STATUS_ERROR) {
                    TASKS.remove(info.url);
                }
                info.status = status;
                save(info);
                notifyStatus(info, extra);
                return true;
            }
        }

        @Override
        public void run() {
            started = true;
            // One download of this record at a time: a restarted task waits for the old one to stop.
            synchronized (info) {
                int retries = 0;
                while (true) {
                    try {
                        download();
                        return;
                    } catch (PausedException e) {
                        report(STATUS_PAUSED);
                        return;
                    } catch (Exception e) {
                        if (cancelled) {
                            report(STATUS_PAUSED);
                            return;
                        }
                        if (retries >= config.retryDownloadTimes) {
                            report(STATUS_ERROR, new OnFileDownloadStatusListener.FileDownloadStatusFailReason(
                                    String.valueOf(e.getMessage()), e));
                            return;
                        }
                        retries++;
                        if (!report(STATUS_RETRYING, retries)) {
                            return;
                        }
                    }
                }
            }
        }

        private void download() throws Exception {
            if (cancelled || !report(STATUS_PREPARING)) {
                throw new PausedException();
            }
            File dir = new File(info.fileDir);
            if (!dir.exists() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            File temp = tempFile(info);
            long have = temp.exists() ? temp.length() : 0;
            HttpURLConnection conn = (HttpURLConnection) new URL(info.url).openConnection();
            try {
                conn.setConnectTimeout(config.connectTimeout);
                conn.setReadTimeout(config.connectTimeout);
                if (have > 0) {
                    conn.setRequestProperty("Range", "bytes=" + have + "-");
                }
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    have = 0;
                } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + code + " for " + info.url);
                }
                long length = parseLong(conn.getHeaderField("Content-Length"));
                info.fileSize = length < 0 ? 0 : have + length;
                info.downloadedSize = have;
                if (!report(STATUS_PREPARED)) {
                    throw new PausedException();
                }
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(temp, have > 0)) {
                    byte[] buf = new byte[8192];
                    long lastTime = System.currentTimeMillis();
                    long lastSize = have;
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        if (cancelled) {
                            throw new PausedException();
                        }
                        out.write(buf, 0, len);
                        info.downloadedSize += len;
                        long now = System.currentTimeMillis();
                        if (now - lastTime >= NOTIFY_INTERVAL_MS) {
                            float bytesPerSecond = (info.downloadedSize - lastSize) * 1000f / (now - lastTime);
                            long remaining = info.fileSize > 0 && bytesPerSecond > 0
                                    ? (long) ((info.fileSize - info.downloadedSize) / bytesPerSecond) : 0;
                            lastTime = now;
                            lastSize = info.downloadedSize;
                            if (!report(STATUS_DOWNLOADING, bytesPerSecond / 1024f, remaining)) {
                                throw new PausedException();
                            }
                        }
                    }
                }
            } finally {
                conn.disconnect();
            }
            if (info.fileSize > 0 && info.downloadedSize < info.fileSize) {
                throw new IOException("connection closed at " + info.downloadedSize + " of " + info.fileSize);
            }
            info.fileSize = info.downloadedSize;
            File file = new File(info.getFilePath());
            if (file.exists() && !file.delete() || !temp.renameTo(file)) {
                throw new IOException("cannot move " + temp + " to " + file);
            }
            report(STATUS_COMPLETED);
        }

        private static long parseLong(String value) {
            try {
                return value == null ? -1 : Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
    }
}
