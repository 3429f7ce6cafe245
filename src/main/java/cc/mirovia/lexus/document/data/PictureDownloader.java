/*
 * Downloads queued pictures one after another in chunks, writing them under the picture folder.
 * download adds a Download to the queue and starts it when idle; downloadNext posts the first
 * request for the queue head. onEventAsync handles each .jpeg reply from EventBus, saving it,
 * advancing that Download's index and requesting the next chunk until getNextSize is 0, then
 * dropping it and moving on. continueSet holds the names still wanted, which cancelAll and close
 * empty. Progress is sent through handler to the listener with the picture's local path.
 */
package cc.mirovia.lexus.document.data;

import android.os.Handler;
import android.os.Message;

import cc.mirovia.lexus.cmd.Cmd_03_03;
import cc.mirovia.lexus.cmd.PostExecutor;
import cc.mirovia.lexus.util.Constant;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;

public class PictureDownloader {

    private static PictureDownloader downloader;

    private Queue<Download> downloadQueue;
    private boolean isDownloading;
    // Static, so the listener carries over to the instance that getInstance builds after close.
    private static OnDownloadListener downloadListener;

    /**
     * Names added by download and removed on a failed save or by cancelAll and close.
     */
    private HashSet<String> continueSet;

    /**
     * Every message, for a started, advanced or finished picture, calls onDownloadSucceed with the
     * local path, so the listener hears it several times per picture.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (downloadListener != null) {
                Download download = (Download) msg.obj;
                downloadListener.onDownloadSucceed(download.getName(), Constant.DOCUMENT_PICTURE + download.getName());
            }
        }
    };

    public static PictureDownloader getInstance() {
        if (downloader == null) {
            downloader = new PictureDownloader();
        }
        return downloader;
    }

    public void setOnDownloadListener(OnDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    protected PictureDownloader() {
        downloadQueue = new LinkedList<>();
        continueSet = new HashSet<>();
        EventBus.getDefault().register(this);
    }

    /**
     * Synchronized with the reply handler, so the queue and flags change under one lock; a second
     * Download with the same name is queued as well.
     */
    public synchronized void download(Download download) {
        continueSet.add(download.getName());
        downloadQueue.add(download);
        if (!isDownloading) {
            downloadNext();
        }
    }

    public synchronized void cancelAll() {
        continueSet.clear();
        downloadQueue.clear();
        isDownloading = false;
    }

    /**
     * Returns the first queued entry with that name, or null; downloadQueue.remove(null) then
     * removes nothing.
     */
    private Download getDownload(String name) {
        for (Download download : downloadQueue) {
            if (download.getName().equals(name)) {
                return download;
            }
        }
        return null;
    }

    public synchronized void onEventAsync(Cmd_03_03 cmd) {
        String name = cmd.name;
        // Only .jpeg replies are handled here. The data is saved even when the name was cancelled.
        // A chunk that could not be written ends that picture's download, and the next one starts.
        if (name.endsWith(".jpeg")) {
            if (!save(name, cmd.data, cmd.index)) {
                continueSet.remove(name);
                downloadQueue.remove(getDownload(name));
            }
            if (!continueSet.contains(name)) {
                isDownloading = false;
                downloadNext();
            } else {
                Download download = getDownload(name);
                if (download != null) {
                    // The reply's own index drives the next request, so chunk k+1 is asked for
                    // after chunk k arrives.
                    download.setNextIndex(cmd.index + 1);
                    // Example: with maxIndex 2 and lastSize 0, after chunk 1 nextIndex becomes 2,
                    // getNextSize returns 0 and the picture is finished.
                    if (download.getNextSize() > 0) {
                        PostExecutor.getInstance().post(download.getNextCmd());
                        handler.sendMessage(handler.obtainMessage(0x00, download));
                    } else {
                        isDownloading = false;
                        downloadQueue.remove(download);
                        handler.sendMessage(handler.obtainMessage(0x00, download));
                        downloadNext();
                    }
                } else {
                    isDownloading = false;
                    downloadNext();
                }
            }
        }
    }

    /**
     * Takes the head without removing it; it stays queued until its last chunk arrives so
     * getDownload can find it, and an empty queue leaves isDownloading as the caller set it.
     */
    private void downloadNext() {
        if (!downloadQueue.isEmpty()) {
            isDownloading = true;
            Download download = downloadQueue.peek();
            handler.sendMessage(handler.obtainMessage(0x00, download));
            PostExecutor.getInstance().post(download.getNextCmd());
        }
    }

    /**
     * Chunk 0 starts the file afresh; later chunks are appended. Returns whether it was written.
     */
    private boolean save(String name, byte[] data, int index) {
        File f = new File(Constant.DOCUMENT_PICTURE);
        if (!f.exists()) {
            f.mkdirs();
        }
        File file = new File(Constant.DOCUMENT_PICTURE + name);
        FileOutputStream fos = null;
        try {
            // A name that resolves outside the picture folder is not written and is reported as a
            // failed save.
            if (!isInsideDir(f, file)) {
                return false;
            }
            fos = new FileOutputStream(file, index != 0);
            fos.write(data);
            fos.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        // The separator keeps a sibling folder with the same name prefix from passing the test.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Also clears the static instance, so the next getInstance builds a fresh one that registers
     * with EventBus again.
     */
    public synchronized void close() {
        continueSet.clear();
        downloadQueue.clear();
        isDownloading = false;
        downloader = null;
        EventBus.getDefault().unregister(this);
    }

    public interface OnDownloadListener {
        void onDownloadSucceed(String name, String image);
    }

}
