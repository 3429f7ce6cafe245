/*
 * Puts video thumbnails into ImageViews, taking each one from an in-memory LruCache keyed by file
 * name, from a decoded file under DOCUMENT_THUMB, or by asking ThumbDownloader to fetch it.
 * Missing files are pushed onto a stack with a weakly held view, so the newest request is fetched
 * first. The ThumbDownloader listener set in the constructor shows a file on a view still tagged
 * with its name, then hands the next stacked file to the downloader. Because ThumbDownloader
 * notifies when a request starts and again when it finishes, each notice moves one more file into
 * its queue.
 */
package cc.mirovia.lexus.document.data;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import cc.mirovia.lexus.R;
import cc.mirovia.lexus.cmd.Cmd_03_01;
import cc.mirovia.lexus.util.Constant;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Stack;

public class ThumbLoader {
    private static ThumbLoader loader;

    /**
     * load calls showNext only while this is false; the listener resets it on every notice.
     */
    private boolean isInDownload;
    private Stack<Cmd_03_01.FileInfo> names = new Stack<Cmd_03_01.FileInfo>();
    private HashMap<String, WeakReference<ImageView>> imageViews = new HashMap<String, WeakReference<ImageView>>();
    private LruCache<String, Bitmap> videoImagesCache;

    public static ThumbLoader getInstance() {
        if (loader == null) {
            loader = new ThumbLoader();
        }

        return loader;
    }

    private ThumbLoader() {
        ThumbDownloader.getInstance().setOnDownloadListener(new ThumbDownloader.OnDownloadListener() {
            @Override
            public void onDownloadSucceed(final String name, final String path) {
                isInDownload = false;
                show(name, path);
                showNext();
            }
        });

        // A fifth of the heap the runtime has allocated, measured in bitmap bytes.
        videoImagesCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().totalMemory() / 5)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    /**
     * The view's context must be an Activity, since results are posted with runOnUiThread. The
     * imageName tag records the wanted name for show. The plain tag must hold the row position as
     * an Integer; it guards bitmaps decoded on the worker thread against the view having been
     * reused.
     */
    public void load(final ImageView imageView, final Cmd_03_01.FileInfo file, final int position) {
        final int index = names.indexOf(file);
        if (index != -1) {
            names.remove(index);
            imageViews.remove(file.getName());
        }

        imageView.setTag(R.id.imageName, file.getName());

        // A cache hit is set at once on the calling thread.
        Bitmap bitmap = videoImagesCache.get(file.getName());
        if (bitmap == null) {
            new Thread() {
                @Override
                public final void run() {
                    File thumbPath = new File(Constant.DOCUMENT_THUMB +file.getName());
                    // A file whose bounds can't be read decodes to null and leaves the view
                    // untouched.
                    if (thumbPath.exists()) {
                        final Bitmap b = decode(Constant.DOCUMENT_THUMB +file.getName());
                        if (file != null && b != null && file.getName() != null) {
                            videoImagesCache.put(file.getName(), b);
                            ((Activity) imageView.getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Integer viewPosition = (Integer) imageView.getTag();
                                    if (viewPosition == position) {
                                        imageView.setImageBitmap(b);
                                    }
                                }
                            });
                        }
                    } else {
                        ((Activity) imageView.getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing the image first keeps a reused view from showing
                                // another row's thumbnail while this one is fetched.
                                Integer viewPosition = (Integer) imageView.getTag();
                                if (viewPosition == position) {
                                    imageView.setImageBitmap(null);
                                }

                                names.push(file);
                                imageViews.put(file.getName(), new WeakReference<ImageView>(imageView));
                                // showNext pops the newest entry, which is this file unless
                                // another was pushed since.
                                if (!isInDownload) {
                                    showNext();
                                }
                            }
                        });
                    }
                }
            }.start();
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    private void showNext() {
        if (!names.isEmpty()) {
            // ThumbDownloader replaces any queued entry with the same name, so a repeated file is
            // not queued twice.
            Cmd_03_01.FileInfo fileInfo = names.pop();
            long size = fileInfo.getSize();
            ThumbDownloader.getInstance().download(new ThumbDownload(fileInfo.getName(), size, fileInfo));
        }
    }

    private void show(String name, String path) {
        // path is DOCUMENT_THUMB as sent by the downloader. On the start notice the file may not
        // exist yet; decode then returns null and nothing changes.
        Bitmap bitmap = decode(path + name);
        if (bitmap != null) {
            WeakReference<ImageView> imageViewWeakReference = imageViews.get(name);
            if (imageViewWeakReference != null && imageViewWeakReference.get() != null) {
                ImageView imageView = imageViewWeakReference.get();
                Object fileInfo = imageView.getTag(R.id.imageName);
                // The imageName tag holds the name string set in load, so equals matches only
                // while the view still wants this file.
                if (name.equals(fileInfo)) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    private Bitmap decode(String path) {
        // 获取图片大小
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        // 获取图片比例
        if (opts.outWidth != 0 && opts.outHeight != 0) {
            // An 800x600 image gives 4 and 3, so scale 4 and a 200x150 thumbnail. Under 200 on
            // both sides the scale is 0, which BitmapFactory treats as 1.
            final int scaleX = opts.outWidth / 200;
            final int scaleY = opts.outHeight / 200;
            int scale = Math.max(scaleX, scaleY);
            Log.i("size", scaleX + "" + scaleY);
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = scale;
            return BitmapFactory.decodeFile(path, opts);
        }

        return null;
    }
}
