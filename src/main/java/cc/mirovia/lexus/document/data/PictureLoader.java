/*
 * Shows full pictures in ImageViews by decoding local files under DOCUMENT_PICTURE, and fetches
 * missing ones through the PictureDownloader singleton. load tags the view with its FileInfo and
 * looks for the bitmap in three places in turn: an LruCache keyed by absolute path, the file
 * decoded on a worker thread, and finally PictureDownloader when the file is absent or can't be
 * decoded. The listener set in the constructor sends each finished download to show. show decodes
 * the file and sets it only on a view whose imageName tag still names that file. Pending requests
 * are kept in a stack and in a map from name to weakly held view.
 */
package cc.mirovia.lexus.document.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.LruCache;
import android.widget.ImageView;

import cc.mirovia.lexus.R;
import cc.mirovia.lexus.cmd.Cmd_03_01;
import cc.mirovia.lexus.util.Constant;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Stack;

public class PictureLoader {
    private static PictureLoader loader;

    private Stack<Cmd_03_01.FileInfo> names = new Stack<Cmd_03_01.FileInfo>();
    /**
     * Maps a file name to the view waiting for it; the weak reference lets a discarded view be
     * collected while its download is pending.
     */
    private HashMap<String, WeakReference<ImageView>> imageViews = new HashMap<String, WeakReference<ImageView>>();
    private LruCache<String, Bitmap> imagesCache;

    public static PictureLoader getInstance() {
        if (loader == null) {
            loader = new PictureLoader();
        }

        return loader;
    }

    private PictureLoader() {
        // Each completed download is routed to show by file name.
        PictureDownloader.getInstance().setOnDownloadListener(new PictureDownloader.OnDownloadListener() {
            @Override
            public void onDownloadSucceed(final String name, final String path) {
                show(name);
            }
        });

        // The budget is a fifth of the heap the runtime has allocated, counted in bytes because
        // sizeOf returns each bitmap's byte count; a 50 MB heap gives about 10 MB of bitmaps.
        imagesCache = new LruCache<String, Bitmap>((int) Runtime.getRuntime().totalMemory() / 5) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    /**
     * Must run on a thread with a Looper, since the Handler below binds to the calling thread and
     * delivers the worker thread's bitmap there. A pending entry with an equal FileInfo is dropped
     * from the stack and map first, so only the newest view waits for that file.
     */
    public synchronized void load(final ImageView imageView, final Cmd_03_01.FileInfo fileInfo, final int position) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // What 1 carries a decoded bitmap; it is applied only if the view's plain tag
                // still equals position, so a view reused for another row keeps its newer content.
                if (msg.what == 1) {
                    Bitmap bitmap = (Bitmap) msg.obj;
                    int index = (int) imageView.getTag();
                    if (index == position) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        };

        int index = names.indexOf(fileInfo);
        if (index != -1) {
            names.remove(index);
            imageViews.remove(fileInfo.getName());
        }

        imageView.setTag(R.id.imageName, fileInfo);
        final File imagePath = new File(Constant.DOCUMENT_PICTURE +fileInfo.getName());
        if (imagePath.exists()) {
            Bitmap bitmap = imagesCache.get(imagePath.getAbsolutePath());
            // On a cache miss, decoding runs off the calling thread. On success the bitmap is
            // cached under the same absolute-path key and posted back; on failure the file is
            // requested for download as if it were absent.
            if (bitmap == null) {
                new Thread() {
                    @Override
                    public final void run() {
                        Bitmap b = decode(Constant.DOCUMENT_PICTURE +fileInfo.getName());
                        if (b == null) {
                            addStack(imageView, fileInfo);
                        } else {
                            imagesCache.put(imagePath.getAbsolutePath(), b);
                            handler.sendMessage(handler.obtainMessage(1, b));
                        }
                    }
                }.start();
            } else {
                imageView.setImageBitmap(bitmap);
            }
        } else {
            addStack(imageView, fileInfo);
        }
    }

    /**
     * showNext pops the top of the stack, which is the entry just pushed, so each request goes to
     * PictureDownloader at once; the map entry stays so show can find the view.
     */
    private synchronized void addStack(ImageView imageView, Cmd_03_01.FileInfo fileInfo) {
        names.push(fileInfo);
        imageViews.put(fileInfo.getName(), new WeakReference<ImageView>(imageView));
        showNext();
    }

    private void showNext() {
        if (!names.isEmpty()) {
            Cmd_03_01.FileInfo fileInfo = names.pop();
            // The whole file size, narrowed to int, is passed both as size and as unitSize,
            // followed by 0.
            int unitSize = (int) fileInfo.getSize();
            FileDownload download = new FileDownload(fileInfo.getName(), fileInfo.getSize(), unitSize, 0, fileInfo);
            PictureDownloader.getInstance().download(download);
        }
    }

    private void show(String name) {
        Bitmap bitmap = decode(Constant.DOCUMENT_PICTURE +name);
        if (bitmap != null) {
            WeakReference<ImageView> imageViewWeakReference = imageViews.get(name);
            if (imageViewWeakReference != null && imageViewWeakReference.get() != null) {
                ImageView imageView = imageViewWeakReference.get();
                // The imageName tag holds the FileInfo set by load; comparing names skips a view
                // that has since been given another file.
                Cmd_03_01.FileInfo fileInfo = (Cmd_03_01.FileInfo) imageView.getTag(R.id.imageName);
                if (name.equals(fileInfo.getName())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    private Bitmap decode(String path) {
        // 获取图片大小
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the bounds, so no pixels are allocated.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        // 获取图片比例
        if (opts.outWidth != 0 && opts.outHeight != 0) {
            // Scale is the larger of width/400 and height/400 in whole numbers. A 1600x1200
            // picture gives 4 and 3, so scale 4 and a 400x300 bitmap. Below 400 on both sides the
            // scale is 0, which BitmapFactory treats like 1, decoding at full size.
            final int scaleX = opts.outWidth / 400;
            final int scaleY = opts.outHeight / 400;
            int scale = Math.max(scaleX, scaleY);
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = scale;
            return BitmapFactory.decodeFile(path, opts);
        }

        return null;
    }
}
