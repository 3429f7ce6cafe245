/*
 * Downloads one file at a time from the device in fixed 300 KB chunks, appending them under the
 * video folder. download records the file, works out the chunk count and, when a partial file
 * already exists, resumes from the index stored in SharedPreferences. downloadNext posts a
 * Cmd_03_03 request and onEventAsync receives each reply through EventBus, saving it, advancing
 * curIndex and requesting the next chunk until allCount is reached or pause was called. Progress
 * goes to the OnDownloadListener through handler messages, and a finished .jpeg name goes to the
 * OnImageLoadListener.
 */
package cc.mirovia.lexus.document.data;

import android.content.Context;
import android.content.SharedPreferences;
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

import org.videolan.vlc.WeakHandler;

public class Downloader {

    private static Downloader downloader;

    private static final String PREF_COUNT = "pref_count";
    private static final String PREF_LOADING = "pref_loading";

    /**
     * Set while a chunk chain runs; download refuses a new file while it is true, and it is
     * cleared on completion, pause or a failed save.
     */
    private boolean isDownloading;
    /**
     * Cleared by pause and checked only after a chunk is saved, so a request already posted still
     * completes before the chain stops.
     */
    private boolean isContinueDownload;

    private Cmd_03_01.FileInfo fileInfo;

    private String curName;
    private int curIndex;
    private int allCount;
    private final int UNIT_SIZE = 300 * 1024;  //300 * 1024


    /**
     * Maps a file name to its total chunk count while unfinished; the entry is removed once the
     * last chunk is saved.
     */
    private SharedPreferences countPreferences;

    /**
     * Maps a file name to the next chunk index to request, removed on completion.
     */
    private SharedPreferences indexPreferences;//保存视频信息

    private OnDownloadListener downloadListener;//下载监听

    public OnImageLoadListener imageLoadListener;

    /**
     * Message 0x00 reads curName, allCount and curIndex when handled, not when sent, so it may
     * show a later index than the chunk just saved; 0x01 carries the finished picture name in obj.
     */
    private WeakHandler<Downloader> handler = new WeakHandler<Downloader>(this) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0x00) {
                if (getOwner() != null) {
                    getOwner().notifyDownload(curName, allCount, curIndex);
                }
            } else if (msg.what == 0x01 && imageLoadListener != null) {
                imageLoadListener.onImageLoad(msg.obj.toString());
            }
        }
    };

    public static Downloader getInstance() {
        if (downloader == null) {
            downloader = new Downloader();
        }
        return downloader;
    }

    public void setOnDownloadListener(OnDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public void setOnImageLoadListener(OnImageLoadListener imageLoadListener) {
        this.imageLoadListener = imageLoadListener;
    }

    private Downloader() {//初始化
        countPreferences = LApplication.getInstance().getSharedPreferences(PREF_COUNT, Context.MODE_PRIVATE);
        indexPreferences = LApplication.getInstance().getSharedPreferences(PREF_LOADING, Context.MODE_PRIVATE);
        EventBus.getDefault().register(this);
        isContinueDownload = true;
    }

    public int getCount(String name) {
        return countPreferences.getInt(name, 0);
    }

    public int getIndex(String name) {
        return indexPreferences.getInt(name, 0);
    }

    //初始化要下载的内容
    public boolean download(Cmd_03_01.FileInfo fileInfo) {
        // fileInfo is stored even when a download is already running and the call returns false.
        this.fileInfo = fileInfo;
        if (!isDownloading) {
            isDownloading = true;
            isContinueDownload = true;
            curName = fileInfo.getName();
            curIndex = 0;
            // Example: 700 KB is 716800 bytes; 716800 / 307200 is 2 with remainder 102400, so
            // allCount becomes 3.
            allCount = (int) (fileInfo.getSize() / UNIT_SIZE);
            if (fileInfo.getSize() % UNIT_SIZE != 0) {
                allCount++;
            }
            // A stored index is used only while the partial file exists; without the file the
            // download starts at chunk 0.
            if (new File(Constant.DOCUMENT_VIDEO + curName).exists()) {
                curIndex = indexPreferences.getInt(curName, 0);
            }
            countPreferences.edit().putInt(curName, allCount).apply();
            downloadNext();
            return true;
        }
        return false;
    }

    public void pause() {
        isContinueDownload = false;
    }

    public void close() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * 再次启动
     */
    public void restart() {
        // Continues from curName and curIndex as they stand, re-requesting the chunk at curIndex,
        // so an earlier download call must have set curName.
        isDownloading = false;
        isContinueDownload = true;
        downloadNext();
    }

    private void downloadNext() {
        PostExecutor.getInstance().post(
                new Cmd_03_03().setName(curName).setSize(UNIT_SIZE).setIndex(curIndex));
        // Stores the index being requested, so a later download call for the same name resumes
        // from it while the partial file exists.
        indexPreferences.edit().putInt(curName, curIndex).apply();
    }

    /**
     * EventBus calls this on a background thread; replies for another name or a different index
     * are ignored, so a repeated chunk is not appended twice.
     */
    public void onEventAsync(Cmd_03_03 cmd) {
        if (cmd.name.equals(curName) && curIndex == cmd.index) {
            // A chunk that could not be written stops the download; its index stays stored.
            if (!save(curName, cmd.data)) {
                isDownloading = false;
                return;
            }
            handler.sendEmptyMessage(0x00);
            curIndex++;
            // Stored again once saved, so a pause resumes after this chunk.
            indexPreferences.edit().putInt(curName, curIndex).apply();
            if (curIndex < allCount) {//判断是否下载完成
                if (isContinueDownload) {//有原来状态判断是否允许继续下载
                    downloadNext();
                } else {
                    isDownloading = false;
                }
            } else {
                isDownloading = false;
                countPreferences.edit().remove(curName).apply();
                indexPreferences.edit().remove(curName).apply();
                if (curName.endsWith(".jpeg")) {
                    handler.sendMessage(handler.obtainMessage(0x01, curName));
                }
            }
        }
    }

    /**
     * Appends the chunk, so chunks must arrive in index order. Returns whether it was written.
     */
    private boolean save(String name, byte[] data) {
        File f = new File(Constant.DOCUMENT_VIDEO);
        if (!f.exists()) {
            f.mkdirs();
        }
        File file = new File(Constant.DOCUMENT_VIDEO + name);
        FileOutputStream fos = null;
        try {
            // A name whose canonical path falls outside the video folder, for example through ../
            // parts, is not written and counts as a failed save.
            if (!isInsideDir(f, file)) {
                return false;
            }
            fos = new FileOutputStream(file, true);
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
        // Appending the separator keeps a sibling folder whose name starts with the same text,
        // like videos2 next to videos, from passing the prefix test.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    private void notifyDownload(String name, int allCount, int curIndex) {
        if (downloadListener != null) {
            downloadListener.onDownload(name, allCount, curIndex);
        }
    }

    public interface OnDownloadListener {
        void onDownload(String name, int allCount, int curIndex);
    }


    public interface OnImageLoadListener {
        void onImageLoad(String name);
    }

}
