/*
 * Downloads videos chunk by chunk from a queue, with one request in flight. downloadNext posts the
 * head's next command through PostExecutor, and each Cmd_03_03 reply delivered by EventBus is
 * appended to a file under DOCUMENT_VIDEO before the next chunk is requested. Two
 * SharedPreferences stores keep per-name progress: the count store holds maxIndex from enqueue
 * until completion, and the index store holds the resume point. continueSet marks the names that
 * may keep requesting chunks. Registered listeners are called through a Handler when a download
 * starts, after each stored chunk and on completion.
 */
package cc.mirovia.lexus.document.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import cc.mirovia.lexus.LApplication;
import cc.mirovia.lexus.cmd.Cmd_03_01;
import cc.mirovia.lexus.cmd.Cmd_03_03;
import cc.mirovia.lexus.cmd.PostExecutor;
import cc.mirovia.lexus.util.Constant;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class VideoDownloader {
    private final static String PREF_COUNT = "pref_count";
    private final static String PREF_LOADING = "pref_loading";
    private static VideoDownloader downloader;

    /**
     * Keyed by video name; holds maxIndex, written in download and removed on completion or by
     * removeCount.
     */
    private SharedPreferences countPreferences;
    /**
     * Keyed by video name; holds the next chunk index, or 0 when absent, and it persists, so
     * getIndex can give a resume point later.
     */
    private SharedPreferences indexPreferences;
    private Queue<Download> downloadQueue;
    /**
     * Names allowed to keep requesting chunks: added in download, removed by cancelDownload,
     * cleared by close.
     */
    private HashSet<String> continueSet;
    private boolean isDownloading;
    private List<OnDownloadListener> downloadListeners;

    public static VideoDownloader getInstance() {
        if (downloader == null) {
            downloader = new VideoDownloader();
        }

        return downloader;
    }

    public void addOnDownloadListener(OnDownloadListener downloadListener) {
        if (downloadListener != null) {
            downloadListeners.add(downloadListener);
        }
    }

    public void removeOnDownloadListener(OnDownloadListener downloadListener) {
        downloadListeners.remove(downloadListener);
    }

    /**
     * Must run on a thread with a Looper, because the handler field binds to the constructing
     * thread's looper.
     */
    protected VideoDownloader() {
        downloadListeners = new ArrayList<OnDownloadListener>();
        countPreferences = LApplication.getInstance().getSharedPreferences(PREF_COUNT, Context.MODE_PRIVATE);
        indexPreferences = LApplication.getInstance().getSharedPreferences(PREF_LOADING, Context.MODE_PRIVATE);
        downloadQueue = new LinkedList<Download>();
        continueSet = new HashSet<String>();
        EventBus.getDefault().register(this);
    }

    public int getCount(String name) {
        return countPreferences.getInt(name, 0);
    }

    public void removeCount(String name) {
        countPreferences.edit().remove(name).apply();
    }

    public int getIndex(String name) {
        return indexPreferences.getInt(name, 0);
    }

    public void removeIndex(String name) {
        indexPreferences.edit().remove(name).apply();
    }

    /**
     * There is no check for an existing entry, so enqueueing a name twice gives two entries and
     * getDownload returns the first. The count preference is written even if the download never
     * starts.
     */
    public synchronized void download(Download download) {
        countPreferences.edit().putInt(download.getName(), download.getMaxIndex()).apply();
        continueSet.add(download.getName());
        downloadQueue.add(download);
        if (!isDownloading) {
            downloadNext();
        }
    }

    public synchronized boolean isDownloading() {
        return isDownloading;
    }

    /**
     * Covers the active download as well as waiting ones, since the active one stays at the head
     * until its last chunk.
     */
    public synchronized boolean isInDownload(String name) {
        boolean hasName = false;
        for (Download download : downloadQueue) {
            if (download.getName().equals(name)) {
                hasName = true;
                break;
            }
        }
        return hasName;
    }

    private Download getDownload(String name) {
        for (Download download : downloadQueue) {
            if (download.getName().equals(name)) {
                return download;
            }
        }

        return null;
    }

    /**
     * A reply still in flight for a cancelled name finds no queue entry, so it is dropped and the
     * next download starts unless one already runs. Cancelling a waiting video leaves the active
     * one running.
     */
    public synchronized void cancelDownload(String name) {
        // When name isn't queued, getDownload returns null; if the queue is also empty, peek is
        // null too and the flag is cleared.
        if (getDownload(name) == downloadQueue.peek()) {
            isDownloading = false;
        }
        continueSet.remove(name);
        for (Download download : downloadQueue) {
            if (download.getName().equals(name)) {
                downloadQueue.remove(download);
                break;
            }
        }
    }

    public synchronized void onEventAsync(Cmd_03_03 cmd) {
        final String name = cmd.name;
        final int index = cmd.index;
        // Replies for names not ending in mp4 are ignored, leaving isDownloading unchanged.
        if (name.endsWith("mp4")) {
            Download download = getDownload(name);
            if (download == null) {
                if (!isDownloading) {
                    downloadNext();
                }
            } else {
                // Chunks are appended, so they must arrive in order and once each. index + 1
                // becomes the resume point. A chunk that could not be written stops the download
                // there, as a cancel does.
                if (!save(name, cmd.data, index)) {
                    cancelDownload(name);
                    return;
                }
                // Example: when chunk 4 is written, save stores 4 and this line sets the next
                // index to 5. If data remains, the index store is overwritten with 5, listeners
                // are told, and chunk 5 is requested.
                download.setNextIndex(index + 1);
                if (download.getNextSize() > 0) {
                    indexPreferences.edit().putInt(download.getName(), download.getNextIndex()).apply();
                    handler.sendMessage(handler.obtainMessage(0, download));
                    if (continueSet.contains(name)) {
                        PostExecutor.getInstance().post(download.getNextCmd());
                    } else {
                        // Without a continueSet entry the request loop stops here, and
                        // downloadNext restarts from the queue head, which keeps its progress.
                        isDownloading = false;
                        downloadNext();
                    }
                } else {
                    isDownloading = false;
                    // On completion the entry leaves the queue and both preference entries are
                    // removed, so getCount and getIndex fall back to 0.
                    downloadQueue.remove(download);
                    // A size that is a whole number of chunks ends at maxIndex without the empty
                    // request past it; the last report still gives currentIndex == maxIndex.
                    download.setNextIndex(download.getMaxIndex() + 1);
                    countPreferences.edit().remove(name).apply();
                    indexPreferences.edit().remove(name).apply();
                    handler.sendMessage(handler.obtainMessage(0, download));
                    downloadNext();
                }
            }
        }
    }

    /**
     * Does not check isDownloading; each call posts the head's next command again.
     */
    public synchronized void downloadNext() {
        if (!downloadQueue.isEmpty()) {
            isDownloading = true;
            final Download download = downloadQueue.peek();
            handler.sendMessage(handler.obtainMessage(0, download));
            PostExecutor.getInstance().post(download.getNextCmd());
        }
    }

    /**
     * Listeners run on the looper of the thread that built the instance. currentIndex is read when
     * the message is handled, not when it is sent.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (downloadListeners != null) {
                Download download = (Download) msg.obj;
                for (OnDownloadListener listener : downloadListeners) {
                    listener.onDownloadSucceed(download.getName(), download.getMaxIndex(), download.getCurrentIndex(), download.fileInfo);
                }
            }
        }
    };

    public interface OnDownloadListener {
        void onDownloadSucceed(String name, int maxIndex, int currentIndex, Cmd_03_01.FileInfo fileInfo);
    }

    /**
     * The preference first holds the index just written. The caller overwrites it with index + 1
     * while chunks remain. Returns whether the chunk was written.
     */
    private boolean save(String name, byte[] data, int index) {
        File dir = new File(Constant.DOCUMENT_VIDEO);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File videoPath = new File(Constant.DOCUMENT_VIDEO + name);
        FileOutputStream fileOutputStream = null;
        try {
            // Names that resolve outside the video directory are not written, which stops the
            // download.
            if (!isInside(dir, videoPath)) {
                return false;
            }
            // Append mode: each chunk extends whatever earlier chunks wrote, including those kept
            // in the file from earlier runs.
            fileOutputStream = new FileOutputStream(videoPath, true);
            fileOutputStream.write(data);
            fileOutputStream.flush();
            indexPreferences.edit().putInt(name, index).apply();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static boolean isInside(File dir, File file) throws IOException {
        // Canonical paths resolve any .. parts; the trailing separator makes a sibling directory
        // that shares the prefix fail.
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Keeps the EventBus registration, the listeners and the stored preferences. A reply still in
     * flight finds no entry and is dropped.
     */
    public synchronized void close() {
        continueSet.clear();
        downloadQueue.clear();
        isDownloading = false;
    }

    /**
     * Also unregisters, clears listeners and nulls the singleton, so getInstance builds a new
     * instance that reads the same preference stores.
     */
    public void exit() {
        close();
        EventBus.getDefault().unregister(this);
        downloadListeners.clear();
        downloader = null;
    }
}
