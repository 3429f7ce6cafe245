/*
 * Fetches thumbnails one at a time. download queues a Download and, when none is outstanding,
 * posts the head's command through PostExecutor. The Cmd_03_02 reply arrives through EventBus in
 * onEventAsync, which decodes its H.264 I-frame, saves it as a JPEG under DOCUMENT_THUMB, drops
 * the entry and starts the next. isDownloading keeps a single request in flight. The listener is
 * told through a Handler when a request is posted, and again after its reply if the entry is still
 * queued.
 */
package cc.mirovia.lexus.document.data;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import cc.mirovia.lexus.cmd.Cmd_03_02;
import cc.mirovia.lexus.cmd.PostExecutor;
import cc.mirovia.lexus.util.Constant;

import com.soldanix.base.ffmpeg.H264Decoder;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

public class ThumbDownloader {
    private static ThumbDownloader downloader;

    private boolean isDownloading;
    private Queue<Download> downloadQueue = new LinkedList<Download>();

    public static ThumbDownloader getInstance() {
        if (downloader == null) {
            downloader = new ThumbDownloader();
        }

        return downloader;
    }

    public void setOnDownloadListener(OnDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    protected ThumbDownloader() {
        EventBus.getDefault().register(this);
    }

    /**
     * Any queued entry with the same name is removed first, so a name appears at most once. If
     * that entry was the one in flight, its reply is still saved but sends no notice.
     */
    public synchronized void download(Download download) {
        cancelDownload(download.getName());
        downloadQueue.add(download);
        if (!isDownloading) {
            downloadNext();
        }
    }

    private Download getDownload(String name) {
        for (Download download : downloadQueue) {
            if (download.getName().equals(name)) {
                return download;
            }
        }

        return null;
    }

    public synchronized void cancelDownload(String name) {
        for (Download download : downloadQueue) {
            if (download.getName().equals(name)) {
                downloadQueue.remove(download);
                break;
            }
        }
    }

    /**
     * A reply to a command already posted still arrives, is saved, and restarts the queue through
     * downloadNext.
     */
    public synchronized void cancelAll() {
        isDownloading = false;
        downloadQueue.clear();
    }

    private void downloadNext() {
        if (!downloadQueue.isEmpty()) {
            isDownloading = true;
            // The head stays queued until its reply, so getDownload can still find it then.
            final Download download = downloadQueue.peek();
            handler.sendMessage(handler.obtainMessage(0, download));
            PostExecutor.getInstance().post(download.getNextCmd());
        }
    }

    /**
     * EventBus calls onEventAsync methods on a background thread. A frame that doesn't decode
     * saves nothing but still advances the queue.
     */
    public synchronized void onEventAsync(Cmd_03_02 cmd) {
        Bitmap b = H264Decoder.imageWithH264IFrame(cmd.getImgData());
        if (b != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            save(cmd.getName(), stream.toByteArray());
        }

        Download download = getDownload(cmd.getName());
        if (download != null) {
            downloadQueue.remove(download);
            handler.sendMessage(handler.obtainMessage(0, download));
        }

        isDownloading = false;
        downloadNext();
        System.gc();
    }

    /**
     * Created with the instance, so it posts to the looper of the thread that first calls
     * getInstance, and the listener is called on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (downloadListener != null) {
                Download download = (Download) msg.obj;
                downloadListener.onDownloadSucceed(download.getName(), Constant.DOCUMENT_THUMB);
            }
        }
    };

    // Static, so the listener carries over to the instance that getInstance builds after close.
    private static OnDownloadListener downloadListener;

    public interface OnDownloadListener {
        void onDownloadSucceed(String name, String path);
    }

    private void save(String name, byte[] data) {
        File dir = new File(Constant.DOCUMENT_THUMB);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The name is appended straight to the directory path, so isInside rejects names that
        // resolve elsewhere; an existing thumbnail of the same name is overwritten.
        File imagePath = new File(Constant.DOCUMENT_THUMB+name);
        FileOutputStream fileOutputStream = null;
        try {
            if (!isInside(dir, imagePath)) {
                return;
            }
            fileOutputStream = new FileOutputStream(imagePath, false);
            fileOutputStream.write(data);
            fileOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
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
        // The trailing separator keeps a sibling with a longer name from passing: base /x/thumb/
        // accepts /x/thumb/a.jpg but not /x/thumbs/a.jpg.
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Nulls the singleton and unregisters from EventBus, so the next getInstance builds and
     * registers a fresh instance.
     */
    public synchronized void close() {
        downloadQueue.clear();
        isDownloading = false;
        downloader = null;

        EventBus.getDefault().unregister(this);
    }
}
