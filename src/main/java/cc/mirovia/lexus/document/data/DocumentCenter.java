/*
 * Holds the device's file list, split into normal videos, emergency videos and pictures, and
 * deletes or caches those entries. requestFiles schedules fileRunnable on fileHandler, which posts
 * a Cmd_03_01 list request once Center reports document state. The reply arrives through EventBus
 * in onEventMainThread, which cancels the retry and hands the files to setFiles. setFiles rebuilds
 * the three lists and pushes them to whichever listeners are set, while each listener setter also
 * replays the current list at once, so a screen gets the data whichever comes first. register must
 * be called before replies can reach this object.
 */
package cc.mirovia.lexus.document.data;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import cc.mirovia.lexus.Center;
import cc.mirovia.lexus.cmd.Cmd_03_01;
import cc.mirovia.lexus.cmd.Cmd_03_01.FileInfo;
import cc.mirovia.lexus.cmd.Cmd_03_04;
import cc.mirovia.lexus.cmd.PostExecutor;
import cc.mirovia.lexus.util.Constant;
import cc.mirovia.lexus.util.FileInfoSerializer;
import cc.mirovia.lexus.util.O;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DocumentCenter {

    /**
     * Lazily created single instance returned by getInstance.
     */
    private static DocumentCenter cache;

    /**
     * The three lists stay null until setFiles gets a non-null list, and become null again after
     * clearAll; the listener setters and most delete methods check for that null.
     */
    private List<FileInfo> videos;
    private List<FileInfo> emergencies;
    private List<FileInfo> pictures;
    private List<FileInfo> mVideo;
    /**
     * Counts list requests sent by fileRunnable; it is reset to zero as soon as it is above zero,
     * and otherwise only appears in log output.
     */
    int requestCount = 0;

    private DocumentCenter() {
    }

    public static DocumentCenter getInstance() {
        if (cache == null) {
            cache = new DocumentCenter();
        }
        return cache;
    }

    public void register() {
        EventBus.getDefault().register(this);
    }

    public void unregister() {
        // Clears queued what-0 messages on the handler and then drops the handler reference.
        fileHandler.removeMessages(0);
        fileHandler = null;
        EventBus.getDefault().unregister(this);
    }

    /**
     * With a null list the existing lists are kept as they are, but the document root folder is
     * still created and the listeners still receive the current lists, which may be null.
     */
    public void setFiles(List<FileInfo> files) {
        if (files != null) {
            // Existing lists are cleared in place rather than replaced, so a listener that kept a
            // reference from an earlier callback sees the new contents.
            if (videos != null) {
                videos.clear();
            } else {
                videos = new ArrayList<>();
            }

            if (emergencies != null) {
                emergencies.clear();
            } else {
                emergencies = new ArrayList<>();
            }

            if (pictures != null) {
                pictures.clear();
            } else {
                pictures = new ArrayList<>();
            }

            for (FileInfo info : files) {
                // Anything whose type is not TYPE_VIDEO counts as a picture; among videos, only e
                // equal to Cmd_03_01.E goes to emergencies.
                if (info.getType() == Cmd_03_01.TYPE_VIDEO) {    // 视频
                    if (info.getE() == Cmd_03_01.E) {   // 紧急视频e=1
                        emergencies.add(info);
                    } else {                  // 普通视频
                        videos.add(info);
                    }
                } else {                     // 图片
                    pictures.add(info);
                }
            }
        }
        File file = new File(Constant.DOCUMENT_ROOT);
        if (!file.exists()) {
            file.mkdir();
        }
        if (videoListInitListener != null) {
            videoListInitListener.onVideoListInit(videos);
        }
        if (emergencyListInitListener != null) {
            emergencyListInitListener.onEmergencyListInit(emergencies);
        }
        if (pictureListInitListener != null) {
            pictureListInitListener.onPictureListInit(pictures);
        }
        // Reversed after the picture listener has run, so the callback sees the device order;
        // because the same list object was handed over, a listener that keeps it later sees it
        // reversed, as do saveImageInfo and delPicture.
        if (pictures != null) {
            Collections.reverse(pictures);
        }
    }

    public void saveVideoInfo() {
        File file = new File(Constant.DOCUMENT_VIDEO_CACHE);
        try {
            // An empty video list writes nothing, leaving any earlier cache file in place, while
            // the other two save methods write even an empty list.
            if (videos.size() > 0) {
                FileInfoSerializer.serializeToFile(file, videos);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveEmergencyVideoInfo() {
        File file = new File(Constant.DOCUMENT_EMERGENCIES_CACHE);
        try {
            FileInfoSerializer.serializeToFile(file, emergencies);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveImageInfo() {
        File file = new File(Constant.DOCUMENT_PICTURE_CACHE);
        try {
            FileInfoSerializer.serializeToFile(file, pictures);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestFiles() {
        // First attempt runs after 500 ms; fileRunnable then reschedules itself.
        fileHandler.postDelayed(fileRunnable, 500);
        O.o(requestCount + "---------------------star---------------------");
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates this instance.
     */
    private Handler fileHandler = new Handler() {
    };

    // Retries every 30 s until the file list request has been sent once.
    private Runnable fileRunnable = new Runnable() {
        public void run() {
            O.o(requestCount + "---------------------1---------------------");
            // The retry is scheduled before the state check, so attempts continue every 30 s while
            // the state is not document mode.
            fileHandler.postDelayed(this, 30000);
            O.o(requestCount + "---------------------2---------------------");
            if (Center.getInstance().getState() == Center.STATE_DOCUMENT) {
                requestCount++;
                PostExecutor.getInstance().post(new Cmd_03_01().setList(Cmd_03_01.VIDEO_LIST_ALL).setProtected(Cmd_03_01.VIDEO_ALL));
                O.o(requestCount + "---------------------3---------------------");
            }
            // Removing the callback cancels the 30 s retry posted at the start of this run, and
            // resetting the counter lets the next requestFiles chain behave the same way.
            if (requestCount > 0) {
                fileHandler.removeCallbacks(fileRunnable);
                requestCount = 0;
            }
        }
    };


    /**
     * Returns names of regular files directly in path ending in .mp4, compared after trimming and
     * lower-casing, so "A.MP4" matches; the folder is created when missing and subfolders are not
     * searched.
     */
    public List<String> getName(String path) {
        List<String> lst = new ArrayList<>();
        File f = new File(path);
        if (!f.exists()) {
            f.mkdirs();
        }
        File[] files = f.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (!files[i].isDirectory()) {
                String fileName = files[i].getName();
                if (fileName.trim().toLowerCase().endsWith(".mp4")) {
                    lst.add(fileName);
                }
            }
        }
        return lst;
    }

    /**
     * Deletes the local picture and video files, asks the device to delete via Cmd_03_04, then
     * drops the first matching entry from videos; the break right after remove stops the for-each
     * from continuing over the changed list.
     */
    public void delVideoAll(String name) {
        delVideoLocal(name);
        delVideoRemote(name);
        for (FileInfo info : videos) {
            if (name.equals(info.getName())) {
                videos.remove(info);
                new File(Constant.DOCUMENT_VIDEO + name).delete();
                break;
            }
        }
    }

    public void delVideoLocal(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        /*删除图片*/
        File filepicture = new File(Constant.DOCUMENT_PICTURE + name);
        if (filepicture.exists()) {
            filepicture.delete();
        }

        /*删除本地*/
        Log.i("localVideoName", name);
        File file = new File(Constant.DOCUMENT_VIDEO + name);
        if (file.exists()) {
            file.delete();
        }
        VideoDownloader.getInstance().removeCount(name);
        VideoDownloader.getInstance().removeIndex(name);
    }

    /**
     * The delete command is always sent; the local file and list entry are removed only when
     * VideoDownloader.getIndex returns a non-zero value for the name.
     */
    public void delVideoRemote(String name) {
        PostExecutor.getInstance().post(new Cmd_03_04().setName(name));
        // 删除未下载完成视频信息
        /*如果没有的视频不删除*/
        if (VideoDownloader.getInstance().getIndex(name) != 0) {
            File file = new File(Constant.DOCUMENT_VIDEO + name);
            file.delete();
            if (videos != null) {
                for (FileInfo info : videos) {
                    if (name.equals(info.getName())) {
                        videos.remove(info);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only the in-memory entry is removed; no file is deleted and the emergency cache is not
     * rewritten.
     */
    public void delEmergency(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        if (emergencies != null) {
            for (FileInfo info : emergencies) {
                if (name.equals(info.getName())) {
                    emergencies.remove(info);
                    break;
                }
            }
        }
    }

    /**
     * Deletes the picture file, removes its first list entry, then rewrites the picture cache from
     * the remaining list so the cache follows memory.
     */
    public void delPicture(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        new File(Constant.DOCUMENT_PICTURE + name).delete();

        if (pictures != null) {
            for (FileInfo info : pictures) {
                if (name.equals(info.getName())) {
                    pictures.remove(info);
                    break;
                }
            }
        }

        if (pictures != null) {
            new File(Constant.DOCUMENT_PICTURE_CACHE).delete();
            File file = new File(Constant.DOCUMENT_PICTURE_CACHE);
            try {
                FileInfoSerializer.serializeToFile(file, pictures);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * EventBus calls this on the main thread for each Cmd_03_01 event while registered; removing
     * fileRunnable stops the pending retry because the list has arrived.
     */
    public void onEventMainThread(Cmd_03_01 cmd) {
        fileHandler.removeCallbacks(fileRunnable);
        setFiles(cmd.getFiles());
    }

    private OnVideoListInitListener videoListInitListener;

    public interface OnVideoListInitListener {
        void onVideoListInit(List<FileInfo> videos);
    }

    /**
     * Calls the new listener at once when a list already exists, so a listener set after setFiles
     * still gets the data; passing null just clears it. The emergency and picture setters work the
     * same way.
     */
    public void setOnVideoListInitListener(OnVideoListInitListener videoListInitListener) {
        this.videoListInitListener = videoListInitListener;
        if (videos != null && videoListInitListener != null) {
            this.videoListInitListener.onVideoListInit(videos);
        }
    }

    private OnEmergencyListInitListener emergencyListInitListener;

    public interface OnEmergencyListInitListener {
        void onEmergencyListInit(List<FileInfo> videos);
    }

    public void setOnEmergencyListInitListener(OnEmergencyListInitListener emergencyListInitListener) {
        this.emergencyListInitListener = emergencyListInitListener;
        if (emergencies != null && emergencyListInitListener != null) {
            this.emergencyListInitListener.onEmergencyListInit(emergencies);
        }
    }

    private OnPictureListInitListener pictureListInitListener;

    public interface OnPictureListInitListener {
        void onPictureListInit(List<FileInfo> pictures);
    }

    public void setOnPictureListInitListener(OnPictureListInitListener pictureListInitListener) {
        this.pictureListInitListener = pictureListInitListener;
        if (pictures != null && pictureListInitListener != null) {
            this.pictureListInitListener.onPictureListInit(pictures);
        }
    }

    /**
     * Lists are emptied before being nulled, so listeners holding the list objects see them empty;
     * afterwards the setters replay nothing until setFiles runs again.
     */
    public void clearAll() {
        if (videos != null) {
            videos.clear();
            videos = null;
        }
        if (emergencies != null) {
            emergencies.clear();
            emergencies = null;
        }
        if (pictures != null) {
            pictures.clear();
            pictures = null;
        }
    }

}
